/*
 * Holds a license's details and derives its status, edition, user limit and expiry from the key
 * through LicenseManager. A new object starts with status 3, days until expiration -1, one user
 * and both flags false. checkLicense runs applyLicense only for a non-blank key and otherwise
 * resets the status to 3.
 */
package com.bridalix.survey.business;

import com.bridalix.license.IdGenerator;
import com.bridalix.license.LicenseManager;

public class LicenseInfo {
   //~ Static fields/initializers ---------------------------------------------

   public static final int EDITION_0 = 0;

   public static final int EDITION_1 = 1;

   public static final int EDITION_2 = 2;

   public static final int LICENSE_STATUS_0 = 0;

   public static final int LICENSE_STATUS_1 = 1;

   public static final int LICENSE_STATUS_2 = 2;

   public static final int LICENSE_STATUS_3 = 3;

   //~ Instance fields --------------------------------------------------------

   private String organization;

   private String owner;

   private int edition;

   private int daysUntilExpiration;

   private String installId;

   private String hostId;

   private String licenseKey;

   /**
    * This default is the same value that checkLicense sets when the key is missing or blank.
    */
   private int status = LICENSE_STATUS_3;

   private int maxUsers;

   private boolean valid;

   private boolean free;

   //~ Constructors -----------------------------------------------------------

   public LicenseInfo() {
      super();

      daysUntilExpiration = -1;
      valid = false;
      free = false;
      maxUsers = 1;
   }

   //~ Methods ----------------------------------------------------------------

   public void setOwner(String owner) {
      this.owner = owner;
   }

   public void setDaysUntilExpiration(int daysUntilExpiration) {
      this.daysUntilExpiration = daysUntilExpiration;
   }

   public void setInstallId(String installId) {
      this.installId = installId;
   }

   public void setHostId(String hostId) {
      this.hostId = hostId;
   }

   public void setOrganization(String organization) {
      this.organization = organization;
   }

   public void setLicenseKey(String licenseKey) {
      this.licenseKey = licenseKey;
   }

   public void setEdition(int edition) {
      this.edition = edition;
   }

   public void setStatus(int status) {
      this.status = status;
   }

   public void setMaxUsers(int maxUsers) {
      this.maxUsers = maxUsers;
   }

   public void setValid(boolean validity) {
      valid = validity;
   }

   public boolean isFree() {
      return free;
   }

   public void setFree(boolean validity) {
      free = validity;
   }

   public String getOwner() {
      return owner;
   }

   public int getDaysUntilExpiration() {
      return daysUntilExpiration;
   }

   public String getInstallId() {
      return installId;
   }

   public String getHostId() {
      return hostId;
   }

   public String getOrganization() {
      return organization;
   }

   public String getLicenseKey() {
      return licenseKey;
   }

   public int getEdition() {
      return edition;
   }

   public int getStatus() {
      return status;
   }

   public int getMaxUsers() {
      return maxUsers;
   }

   public boolean isValid() {
      return valid;
   }

   public void checkLicense() {
      if (licenseKey != null && !licenseKey.trim().equals("")) {
         applyLicense(this);
      } else {
         status = LICENSE_STATUS_3;
      }
   }

   /**
    * Both ids null match, and one null never matches. Otherwise the ids must be exactly equal and
    * the other id must not be blank after trimming.
    */
   public boolean matchesInstallId(String otherId) {
      // if both are null then they do match.
      if (otherId == null && installId == null) {
         return true;
      }

      if ((otherId != null) && (installId != null)) {
         if (!otherId.trim().equals("") && (otherId.equals(installId))) {
            return true;
         }
      }

      return false;
   }

   public static void applyLicense(LicenseInfo licenseInfo) {
      try {
         String licenseKey = licenseInfo.getLicenseKey();
         String hostId = licenseInfo.getHostId();
         // Module 0 carries the expiry: its key value is read as the number of days left.
         int moduleCode = 0;

         licenseInfo.setStatus(LICENSE_STATUS_0);

         // If module 0 is not valid, status stays 0 and days until expiration keeps its prior
         // value.
         if (LicenseManager.isModuleValid (licenseKey, moduleCode)) {
            int daysLeft = LicenseManager.getKeyModuleValue (licenseKey, moduleCode);

            // Zero or negative days sets status 2 and leaves the expiry field unchanged. For
            // example, 30 days stores 30 and keeps status 0.
            if (daysLeft <= 0) {
               licenseInfo.setStatus(LICENSE_STATUS_2);
            } else {
               licenseInfo.setDaysUntilExpiration(daysLeft);
            }
         }

         // Edition is reset to 0 and then raised by the two module checks. When both match, the
         // later check wins and edition ends as 2.
         licenseInfo.setEdition(EDITION_0);

         if (LicenseManager.moduleStatus0 == LicenseManager.fullCode) {
            licenseInfo.setEdition(EDITION_1);
         }

         if (LicenseManager.moduleStatus2 == LicenseManager.fullCode) {
            licenseInfo.setEdition(EDITION_2);
         }

         // These values are read whatever the status became above. Valid comes from module 1 being
         // full, and free comes from module 3.
         licenseInfo.setMaxUsers(LicenseManager.getUserLimit (licenseKey));
         licenseInfo.setValid(LicenseManager.isModuleFull (licenseKey, 1));
         licenseInfo.setFree(LicenseManager.isModuleFull (licenseKey, 3));
         int expectedHostId = LicenseManager.getHostId (licenseKey);
         int keyLevel = LicenseManager.getLevel (licenseKey);
         int actualHostId = IdGenerator.computeHostId (hostId);

         // If there is host specific level in the key, then the current host id must match, or the key is void
         if ((expectedHostId != 0) && (expectedHostId != actualHostId)) {
            licenseInfo.setStatus(LICENSE_STATUS_1);
            licenseInfo.setDaysUntilExpiration (0);
         }

         // Require security level 7 or higher
         if (keyLevel < 7) {
            licenseInfo.setStatus(LICENSE_STATUS_1);
            licenseInfo.setDaysUntilExpiration (0);
         }
      } catch (Exception e) {
         licenseInfo.setStatus(LICENSE_STATUS_1);
         licenseInfo.setDaysUntilExpiration (0);
      }
   }
}
