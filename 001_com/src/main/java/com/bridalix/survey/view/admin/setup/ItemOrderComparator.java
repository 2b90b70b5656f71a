package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.business.LicenseInfo;
import com.bridalix.survey.business.SystemGlobals;

import java.util.Comparator;

import strings.StringTable;

/**
 * Comparator for license info entries. Entries with the default name come
 * first; entries with the same name are ordered with the one matching the
 * configured e-mail first, followed by the rest in the order of the e-mail.
 */
class ItemOrderComparator implements Comparator {
	
	@Override
	public int compare(Object obj1, Object obj2) {
		LicenseInfo info1 = (LicenseInfo)obj1;
		LicenseInfo info2 = (LicenseInfo)obj2;
		
		// Read on every comparison; when null, the e-mail checks are skipped and entries with
		// equal names compare by e-mail or end equal.
		String licEmail = SystemGlobals.getProperty(StringTable.get(429163));
		
		if (info1.getName().equals(info2.getName())) {
			// Among entries with the same name, the one whose e-mail matches the configured one
			// sorts first; info1 is checked before info2.
			if ((licEmail != null) && licEmail.equals(info1.getEmail())) {
				return -1;
			}
			if ((licEmail != null) && licEmail.equals(info2.getEmail())) {
				return 1;
			}		
			
			// If either e-mail is null, this falls through to the name comparison, which returns 0
			// because the names are equal.
			if ((info1.getEmail() != null) && (info2.getEmail() != null)) {
				return info1.getEmail().compareToIgnoreCase(info2.getEmail());
			}
		} else {
			// Entries with the default name sort before any other name.
			if (info1.getName().equals(SystemGlobals.getDefaultName())) {
				return -1;
			}
			if (info2.getName().equals(SystemGlobals.getDefaultName())) {
				return 1;
			}
		}

		return info1.getName().compareToIgnoreCase(info2.getName());
	}
}
