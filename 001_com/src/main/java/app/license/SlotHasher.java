/*
 * Hashes a string into three separate ids, starting in the bands 15000, 30000 and 45000. The
 * input, cut or padded to 64 characters, becomes 16 32-bit words. Each id mixes these words into
 * its own fresh, all-zero state over three rounds of sixteen steps, and each uses different
 * padding.
 */
package app.license;

import app.strings.StringTable;

public class SlotHasher {
   /**
    * The order in which each round reads the 16 message words: in sequence, then by columns with a
    * stride of 4, then in bit-reversed index order.
    */
   private static int[] MSG_INDEX = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15, 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
   /**
    * Rotation amounts, four per round, chosen by step index modulo 4.
    */
   private static int[] SHIFTS = { 3, 7, 11, 19, 3, 9, 11, 15, 3, 5, 9, 13 };
   /**
    * One additive constant per round, in round order.
    */
   private static long[] ROUND_CONSTANTS = { 0, 1329931785, 1961659147 };

   /**
    * Takes each bit from y where x has a 1 and from z where x has a 0. Longs carry unsigned 32-bit
    * words, so every result is masked to 32 bits.
    */
   private static long ch(long x, long y, long z) {
      return ((x & y) | ((~x & 4294967295L) & z)) & 4294967295L;
   }

   private static long maj(long x, long y, long z) {
      return (x & y | x & z | y & z) & 4294967295L;
   }

   private static long parity(long x, long y, long z) {
      return ((x ^ y ^ z) & 4294967295L);
   }

   /**
    * Rotates a 32-bit word left; i must be between 1 and 31. For example, rotl(0x80000000, 3)
    * gives 4.
    */
   private static long rotl(long x, int i) {
      return (((x << i) & 4294967295L) | (x & 4294967295L) >>> (32 - i)) & 4294967295L;
   }

   // Three rounds of sixteen steps over the message words; the result is added to the state
   private static void mix(long[] state, long[] msg) {
      long[] tmp = new long[4];
      int i;

      for (i = 0; i < 4; i++)
         tmp[i] = state[i];
      for (i = 0; i < 16; i++) {
         // Each step rewrites one of the four working words, cycling through them with i % 4 and
         // mixing in the other three.
         long temp = (tmp[i % 4] + ch(tmp[(i + 1) % 4], tmp[(i + 2) % 4], tmp[(i + 3) % 4]));
         tmp[i % 4] = rotl(temp + msg[MSG_INDEX[0 + i]] + ROUND_CONSTANTS[0], SHIFTS[0 * 4 + i % 4]);
      }
      for (i = 0; i < 16; i++) {
         long temp = (tmp[i % 4] + maj(tmp[(i + 1) % 4], tmp[(i + 2) % 4], tmp[(i + 3) % 4]));
         tmp[i % 4] = rotl(temp + msg[MSG_INDEX[16 + i]] + ROUND_CONSTANTS[1], SHIFTS[1 * 4 + i % 4]);
      }

      for (i = 0; i < 16; i++) {
         long temp = (tmp[i % 4] + parity(tmp[(i + 1) % 4], tmp[(i + 2) % 4], tmp[(i + 3) % 4]));
         tmp[i % 4] = rotl(temp + msg[MSG_INDEX[32 + i]] + ROUND_CONSTANTS[2], SHIFTS[2 * 4 + i % 4]);
      }

      for (i = 0; i < 4; i++)
         state[i] += tmp[i];
   }

   private static int digest(char[] msg, long[] state) {
      long[] msgLong = new long[16];
      int i;

      for (i = 0; i < msgLong.length; i++)
         msgLong[i] = 0;
      // Packs four characters per word in little-endian order, using only the low byte of each
      // character. msg must hold at least 64 characters.
      for (i = 0; i < msgLong.length; i++)
         msgLong[i] = (msg[i * 4] & 255L) + ((msg[i * 4 + 1] & 255L) << 8) + ((msg[i * 4 + 2] & 255L) << 16) + ((msg[i * 4 + 3] & 255L) << 24);

      mix(state, msgLong);

      // The state words are non-negative and fit in 32 bits, so the sum modulo 15000 falls between
      // 0 and 14999.
      return (int)((state[0] + state[1] + state[2] + state[3]) % 15000L);
   }

   public static int[] deriveIds(String str) {
      int[] ids = new int[] { 0, 0, 0 };
      long[] digest;
      char[] buffer = new char[64];
      int i, length = 0, remaining = 0;

      // A null input is handled like an empty one: the whole 64-character buffer then comes from
      // padding.
      if (str != null)
         length = str.length();
      if (length > 64)
         length = 64;
      remaining = 64 - length;
      digest = new long[] { 0L, 0L, 0L, 0L };
      for (i = 0; i < length; i++)
         buffer[i] = str.charAt(i);
      if (remaining > 0) {
         String tmp = StringTable.get(366589);
         for (i = 0; i < remaining; i++)
            buffer[length + i] = tmp.charAt(i);
      }

      // Each id refills only the padded tail with a different StringTable string and starts from a
      // new zero state, so the three hashes differ even for the same input.
      ids[0] = digest(buffer, digest) + 15000;
      if (remaining > 0) {
         String tmp = StringTable.get(366654);
         for (i = 0; i < remaining; i++)
            buffer[length + i] = tmp.charAt(i);
      }
      digest = new long[] { 0L, 0L, 0L, 0L };
      ids[1] = digest(buffer, digest) + 30000;

      // Steps of 13 keep the ids distinct, and the loop repeats until ids[2] matches neither
      // earlier id.
      if (ids[1] == ids[0])
         ids[1] = ids[1] + 13;

      if (remaining > 0) {
         String tmp = StringTable.get(366719);
         for (i = 0; i < remaining; i++)
            buffer[length + i] = tmp.charAt(i);
      }
      digest = new long[] { 0L, 0L, 0L, 0L };
      ids[2] = digest(buffer, digest) + 45000;

      while (ids[2] == ids[0] || ids[2] == ids[1])
         ids[2] = ids[2] + 13;

      return ids;
   }
}
