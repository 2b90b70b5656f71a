/*
 * Orders LicenseInfo entries so that the current host comes first and the other hosts follow by
 * host id, ignoring case. Within one host id, the install matching the hostId.uniqueId property
 * comes first, and the rest sort by install id.
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.LicenseInfo;

import java.util.Comparator;

class HostComparator implements Comparator {
   
   @Override
   public int compare(Object o1, Object o2) {
      LicenseInfo first = (LicenseInfo)o1;
      LicenseInfo second = (LicenseInfo)o2;
      String installId = SystemGlobals.getProperty("hostId.uniqueId");
      if (first.getHostId().equals(second.getHostId())) {
         if (installId != null && installId.equals(first.getInstallId())) {
            return -1;
         }
         else if (installId != null && installId.equals(second.getInstallId())) {
            return 1;
         }
         else if (first.getInstallId() != null && second.getInstallId() != null) {
            return first.getInstallId().compareToIgnoreCase(second.getInstallId());
         }
      }
      else if (first.getHostId().equals(SystemGlobals.getHostId())) {
         return -1;
      }
      else if (second.getHostId().equals(SystemGlobals.getHostId())) {
         return 1;
      }
      // This line is also reached for equal host ids when no install id matches the property and
      // one of them is null; comparing equal host ids then returns 0.
      return first.getHostId().compareToIgnoreCase(second.getHostId());
   }
}
