/*
 * Encrypts strings with AES and returns Base64 text, and decrypt reverses that. Both methods use
 * the same static 16-byte key. Any failure, whether in encoding, key setup or the cipher, is
 * rethrown as a CryptoException that carries the stack trace text.
 */
package com.bridalix.survey.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

/**
 * Encrypts Strings using AES cipher.
 *
 */
public class AesCipher
{
	// placeholder: set the 16-byte AES key here
	private static byte[] secretKey = new byte[16];

	/**
	 * Encrypts a String using AES cipher. 
	 * 
	 * @param input Input String to be encrypted
	 * 
	 * @return Encrypted String
	 */
	public static String encrypt(String input)
	{
		try
		{
			// Create key and cipher
			Key aesKey = new SecretKeySpec(secretKey, "AES");
			// Only the algorithm is named, so the provider's default mode and padding apply;
			// decrypt requests the same string so the two stay matched.
			Cipher cipher = Cipher.getInstance("AES");

			// encrypt the text
			cipher.init(Cipher.ENCRYPT_MODE, aesKey);
			// UTF-8 is used here and again in decrypt, so non-ASCII text survives the round trip.
			byte[] encryptingText = cipher.doFinal(input.getBytes("UTF8"));
			
			// Returning the whole thing
			return Base64.getEncoder().encodeToString(encryptingText);
		}
		catch(Exception exception)
		{
			// throw crypto exception if anything happen
			throw new CryptoException(Utilities.getStackTraceAsString(exception));
		}
	}

	/**
	 * Decrypts a String using AES cipher. 
	 * 
	 * @param input Input String to be decrypted
	 * 
	 * @return Decrypted String
	 */
	public static String decrypt(String input)
	{
		try
		{
			// The MIME decoder ignores line separators, so it accepts both the unwrapped output of
			// encrypt and wrapped Base64.
			byte[] encodedEncryptingText = Base64.getMimeDecoder().decode(input);
			
			// Create key and cipher
			Key aesKey = new SecretKeySpec(secretKey, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			
			// decrypt the text
			cipher.init(Cipher.DECRYPT_MODE, aesKey);
			byte[] clearText = cipher.doFinal(encodedEncryptingText);
			
			// Returning the whole thing
			return  new String(clearText,"UTF8");
		}
		catch(Exception exception)
		{
			// throw crypto exception if anything happen
			throw new CryptoException(Utilities.getStackTraceAsString(exception));
		}
	}
}
