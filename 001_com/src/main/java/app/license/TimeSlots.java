/*
 * Produces slot numbers from 1 to 1023, and converts a slot to and from a six-character code. A
 * slot comes from one of several sources: a directory's modification time, a hash of a system
 * property value, the timestamps of a marker file under the license base directory, or a hash of
 * the host address. computeSlot returns -1 instead of throwing. fromCode rebuilds the slot from
 * three code characters and checks the other three against it.
 */
package app.license;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import app.filter.Utils;
import app.strings.StringTable;

public class TimeSlots {
   /**
    * The 10-bit slot is spread over six characters: letters for bits 0–3 and 6–9, digits for bits
    * 0–2, 3–5, 4–6 and 7–9. Slot 100 becomes "EY5469". Out-of-range input returns a fixed
    * StringTable string instead of a code.
    */
   public static String toCode(int slotId) {
      if (slotId < 1 || slotId > 1023)
         return StringTable.get(366784);
      else {
         int a = (slotId) & 0x0F;
         int b = (slotId >>> 6) & 0x0F;
         int c = (slotId) & 0x07;
         int d = (slotId >>> 3) & 0x07;
         int e = (slotId >>> 4) & 0x07;
         int f = (slotId >>> 7) & 0x07;
         String result = "";
         result += (char)('A' + a);
         result += (char)('Z' - b);
         result += (char)('9' - c);
         result += (char)('0' + d);
         result += (char)('0' + e);
         result += (char)('9' - f);
         return result;
      }

   }

   /**
    * The slot is rebuilt from characters 3, 4 and 2, and characters 1, 5 and 6 must match it.
    * "EY5469" gives 4 + (4 << 3) + (1 << 6) = 100. The code must be non-null and exactly six
    * characters long.
    */
   public static int fromCode(String code) throws NumberFormatException {
      if (code.length() != 6)
         throw new NumberFormatException(StringTable.get(365467));
      int a = code.charAt(0) - 'A';
      int b = 'Z' - code.charAt(1);
      int c = '9' - code.charAt(2);
      int d = code.charAt(3) - '0';
      int e = code.charAt(4) - '0';
      int f = '9' - code.charAt(5);
      int slotId = c + (d << 3) + (b << 6);
      if (a != ((slotId) & 0x0F) || e != ((slotId >>> 4) & 0x07) || f != ((slotId >>> 7) & 0x07))
         throw new NumberFormatException(StringTable.get(365467));
      return slotId;
   }

   public static final int MODE_HOME_TIME = 0;
   public static final int MODE_HOME_SLOT = 1;
   public static final int MODE_TMP_TIME = 2;
   public static final int MODE_TMP_SLOT = 3;
   public static final int MODE_USER_TIME = 4;
   public static final int MODE_USER_SLOT = 5;
   public static final int MODE_BASE_DIR = 6;
   public static final int MODE_HOST_SLOT = 7;
   /**
    * Directory and marker-file names used by MODE_BASE_DIR under LicenseManager.getBaseDir().
    */
   private static String DIR_NAME = StringTable.get(363273);
   private static String FILE_NAME = StringTable.get(363277);

   /**
    * Every successful branch maps its value with % 1023 + 1 into the range 1 to 1023. An unknown
    * mode, a null host, or any exception yields -1, including a timestamp rejected by
    * fileTimestamp.
    */
   public static int computeSlot(int mode) {
      try {
         switch (mode) {
         case MODE_HOME_TIME:
            return (int)((fileTimestamp(new File(System.getProperty(StringTable.get(363282)))) / 1000) % 1023) + 1;
         case MODE_HOME_SLOT:
            int[] ids1 = SlotHasher.deriveIds(System.getProperty(StringTable.get(363282)));
            return ((ids1[0] + ids1[1] + ids1[2]) % 1023) + 1;
         case MODE_TMP_TIME:
            return (int)((fileTimestamp(new File(System.getProperty(StringTable.get(363292)))) / 1000) % 1023) + 1;
         case MODE_TMP_SLOT:
            int[] ids2 = SlotHasher.deriveIds(System.getProperty(StringTable.get(363292)));
            return ((ids2[0] + ids2[1] + ids2[2]) % 1023) + 1;
         case MODE_USER_TIME:
            return (int)((fileTimestamp(new File(System.getProperty(StringTable.get(363301)))) / 1000) % 1023) + 1;
         case MODE_USER_SLOT:
            int[] ids3 = SlotHasher.deriveIds(System.getProperty(StringTable.get(363301)));
            return ((ids3[0] + ids3[1] + ids3[2]) % 1023) + 1;
         case MODE_BASE_DIR:
            File base = LicenseManager.getBaseDir();
            File dir = new File(base, DIR_NAME);
            File file = new File(dir, FILE_NAME);
            // The marker file is written once, as UTF-16 characters holding a time-derived code
            // plus a newline. Later calls reuse it, and the slot then depends on the modification
            // seconds of the file plus those of its directory.
            if (!file.exists()) {
               dir.mkdirs();
               RandomAccessFile raf = new RandomAccessFile(file, StringTable.get(363311));
               raf.writeChars(toCode((int)((System.currentTimeMillis() / 1000) % 1023) + 1));
               raf.writeChar('\n');
               raf.close();
            }
            return (int)(((fileTimestamp(file) / 1000) + (fileTimestamp(dir) / 1000)) % 1023) + 1;
         case MODE_HOST_SLOT:
            String host = Utils.getLocalHostAddress();
            if (host == null)
               return -1;
            int[] ids4 = SlotHasher.deriveIds(host);
            return ((ids4[0] + ids4[1] + ids4[2]) % 1023) + 1;
         default:
            return -1;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * File.lastModified returns 0 for a missing path, so missing files and timestamps below the
    * threshold both raise IOException, which computeSlot turns into -1.
    */
   public static long fileTimestamp(File file) throws IOException {
      long fecha = 0;
      try {
         fecha = file.lastModified();
      } catch (Exception e) {
      }
      if (fecha < 900000000000L) {
         throw new IOException(); // fecha no valida
      }
      return fecha;
   }

}
