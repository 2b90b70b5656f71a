package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.business.LicenseInfo;
import com.bridalix.survey.business.SystemGlobals;

import java.util.Comparator;

import strings.StringTable;

/**
 * Comparator for license info entries. Entries of this host come first;
 * entries of the same host are ordered with the one matching the configured
 * install id first, followed by the rest in the order of the install id.
 */
class ItemOrderComparator implements Comparator {
	
	@Override
	public int compare(Object obj1, Object obj2) {
		LicenseInfo info1 = (LicenseInfo)obj1;
		LicenseInfo info2 = (LicenseInfo)obj2;
		
		// Read on every comparison; when null, the install id checks are skipped and entries of
		// equal hosts compare by install id or end equal.
		String installId = SystemGlobals.getProperty(StringTable.get(429163));
		
		if (info1.getHostId().equals(info2.getHostId())) {
			// Among entries of the same host, the one whose install id matches the configured one
			// sorts first; info1 is checked before info2.
			if ((installId != null) && installId.equals(info1.getInstallId())) {
				return -1;
			}
			if ((installId != null) && installId.equals(info2.getInstallId())) {
				return 1;
			}		
			
			// If either install id is null, this falls through to the host comparison, which
			// returns 0 because the hosts are equal.
			if ((info1.getInstallId() != null) && (info2.getInstallId() != null)) {
				return info1.getInstallId().compareToIgnoreCase(info2.getInstallId());
			}
		} else {
			// Entries of this host sort before any other host.
			if (info1.getHostId().equals(SystemGlobals.getHostId())) {
				return -1;
			}
			if (info2.getHostId().equals(SystemGlobals.getHostId())) {
				return 1;
			}
		}

		return info1.getHostId().compareToIgnoreCase(info2.getHostId());
	}
}
