/*
 * Builds random codes from a fixed table of single-character strings that leaves out easily
 * confused glyphs. Each character is drawn independently with a SecureRandom. The static block
 * fills the table once at class load, and randomCode only reads it.
 */
package com.bridalix.survey.util;

import java.security.SecureRandom;

/*
  generates a random N-characters long alphanumeric code that doesn't contain characters
  that might be confused in low-resolution characters.
  example: No zeroes, capital o's, capital i's or lowercase L's
*/
public class RandomCodeGenerator
{
	//alphabets without zero, capital O, capital I and lowercase l
	private static String[] alphabet = new String[59];
	
	/**
	 * Slots 0 to 23 hold 24 uppercase letters, 24 to 32 the nine digits and 33 to 57 the 25
	 * lowercase letters. Slot 58 of the 59-element array stays null and must stay outside the
	 * drawn range.
	 */
	static
	{
		//Uppercase letters without I and O, followed by the digits 1 to 9
		alphabet[0] = "A";
		alphabet[1] = "B";
		alphabet[2] = "C";
		alphabet[3] = "D";
		alphabet[4] = "E";
		alphabet[5] = "F";
		alphabet[6] = "G";
		alphabet[7] = "H";
		alphabet[8] = "J";
		alphabet[9] = "K";
		alphabet[10] = "L";
		alphabet[11] = "M";
		alphabet[12] = "N";
		alphabet[13] = "P";
		alphabet[14] = "Q";
		alphabet[15] = "R";
		alphabet[16] = "S";
		alphabet[17] = "T";
		alphabet[18] = "U";
		alphabet[19] = "V";
		alphabet[20] = "W";
		alphabet[21] = "X";
		alphabet[22] = "Y";
		alphabet[23] = "Z";
		alphabet[24] = "1";
		alphabet[25] = "2";
		alphabet[26] = "3";
		alphabet[27] = "4";
		alphabet[28] = "5";
		alphabet[29] = "6";
		alphabet[30] = "7";
		alphabet[31] = "8";
		alphabet[32] = "9";
		
		//Lowercase letters without l
		alphabet[33] = "a";
		alphabet[34] = "b";
		alphabet[35] = "c";
		alphabet[36] = "d";
		alphabet[37] = "e";
		alphabet[38] = "f";
		alphabet[39] = "g";
		alphabet[40] = "h";
		alphabet[41] = "i";
		alphabet[42] = "j";
		alphabet[43] = "k";
		alphabet[44] = "m";
		alphabet[45] = "n";
		alphabet[46] = "o";
		alphabet[47] = "p";
		alphabet[48] = "q";
		alphabet[49] = "r";
		alphabet[50] = "s";
		alphabet[51] = "t";
		alphabet[52] = "u";
		alphabet[53] = "v";
		alphabet[54] = "w";
		alphabet[55] = "x";
		alphabet[56] = "y";
		alphabet[57] = "z";
	}
	
	/**
	 * Generates a random code that contains capital and non-capital latin letters
	 * and the digits 1 to 9. The returned string will not contain
	 * zeroes (0), capital o's (O), capital i's (I) or lowercase L's (l)
	 * since those can be confused with other.
	 * @param len Length of the returned code string; at least one character is always generated
	 */
	public static synchronized String randomCode(int len)
	{
		StringBuffer out = new StringBuffer();
		// A new SecureRandom is made on every call, so no random state is kept between calls.
		SecureRandom r = new SecureRandom();
		
		int i = 0;
		// The loop test runs after the first append, so len 3 appends at i 0, 1 and 2 and stops
		// when ++i reaches 3.
		do
		{
			// pick a random index among the 58 filled entries of the array
			int val = r.nextInt(58);
			out.append(alphabet[val]);
			
		} while(++i < len);
		
		return out.toString();
	}
	
} // end of RandomCodeGenerator
