/*
 * Builds random strings by drawing entries from a fixed table of 58 strings loaded from
 * StringTable when the class loads. A single SecureRandom is created on first use and reused after
 * that. generateText holds the class lock, and that lock also guards the lazy creation in
 * currentRandom, since generateText is its only caller.
 */
package com.bridalix.survey.util;

import strings.StringTable;

import java.security.SecureRandom;
import java.util.Random;

public class RandomTextGenerator {
	/**
	 * Sized 59, but the static block fills only indices 0 to 57, which is the range generateText
	 * draws from.
	 */
	private static String[] alphabet = new String[59];

	private static Random cachedRandom = null;

	static {
		alphabet[0] = StringTable.get(149773);
		alphabet[1] = StringTable.get(149775);
		alphabet[2] = StringTable.get(149777);
		alphabet[3] = StringTable.get(149779);
		alphabet[4] = StringTable.get(149781);
		alphabet[5] = StringTable.get(149783);
		alphabet[6] = StringTable.get(149785);
		alphabet[7] = StringTable.get(149787);
		alphabet[8] = StringTable.get(149789);
		alphabet[9] = StringTable.get(149791);
		alphabet[10] = StringTable.get(149793);
		alphabet[11] = StringTable.get(149795);
		alphabet[12] = StringTable.get(149797);
		alphabet[13] = StringTable.get(149799);
		alphabet[14] = StringTable.get(149801);
		alphabet[15] = StringTable.get(149803);
		alphabet[16] = StringTable.get(149805);
		alphabet[17] = StringTable.get(149807);
		alphabet[18] = StringTable.get(15758);
		alphabet[19] = StringTable.get(149809);
		alphabet[20] = StringTable.get(149811);
		alphabet[21] = StringTable.get(149813);
		alphabet[22] = StringTable.get(149815);
		alphabet[23] = StringTable.get(149817);
		alphabet[24] = StringTable.get(426);
		alphabet[25] = StringTable.get(149819);
		alphabet[26] = StringTable.get(149821);
		alphabet[27] = StringTable.get(149823);
		alphabet[28] = StringTable.get(149825);
		alphabet[29] = StringTable.get(149827);
		alphabet[30] = StringTable.get(149829);
		alphabet[31] = StringTable.get(149831);
		alphabet[32] = StringTable.get(149833);
		alphabet[33] = StringTable.get(149835);
		alphabet[34] = StringTable.get(149837);
		alphabet[35] = StringTable.get(149839);
		alphabet[36] = StringTable.get(149841);
		alphabet[37] = StringTable.get(149843);
		alphabet[38] = StringTable.get(149845);
		alphabet[39] = StringTable.get(149847);
		alphabet[40] = StringTable.get(149849);
		alphabet[41] = StringTable.get(149851);
		alphabet[42] = StringTable.get(149853);
		alphabet[43] = StringTable.get(149855);
		alphabet[44] = StringTable.get(149857);
		alphabet[45] = StringTable.get(149859);
		alphabet[46] = StringTable.get(149861);
		alphabet[47] = StringTable.get(103000);
		alphabet[48] = StringTable.get(149863);
		alphabet[49] = StringTable.get(149865);
		alphabet[50] = StringTable.get(149867);
		alphabet[51] = StringTable.get(5832);
		alphabet[52] = StringTable.get(149869);
		alphabet[53] = StringTable.get(149871);
		alphabet[54] = StringTable.get(149873);
		alphabet[55] = StringTable.get(77204);
		alphabet[56] = StringTable.get(149875);
		alphabet[57] = StringTable.get(149877);
	}

	/**
	 * The length counts table entries appended, not characters, so the result has that many
	 * characters only if every entry is one character long.
	 */
	public static synchronized String generateText(int length) {
		StringBuffer buf = new StringBuffer();
		Random r = currentRandom();
		int i = 0;
		// The loop tests after appending, so a length of 0 or less still yields one entry.
		do {
			// nextInt(58) returns 0 to 57, which matches exactly the filled slots of alphabet.
			int num = r.nextInt(58);
			String c = alphabet[num];
			buf.append(c);
		} while (++i < length);

		return buf.toString();
	}

	/**
	 * Not synchronized itself; it relies on being called from generateText under the class lock.
	 */
	private static Random currentRandom() {
		if (cachedRandom == null) {
			// Created once and kept, so every later call reuses the same generator.
			cachedRandom = new SecureRandom();
		}

		return cachedRandom;
	}
}
