/*
 * Turns a password into a fixed string by hashing its ISO-8859-1 bytes with one shared SHA-1
 * MessageDigest and writing each digest byte as a signed decimal number. encrypt produces the
 * stored form, and check rebuilds it for plain string equality, so both must keep identical
 * encoding and formatting. All methods are static and synchronized on the class because the single
 * digest holds state between reset and digest.
 */
package com.bridalix.survey.util;

import java.security.MessageDigest;

/**************************************************************************
 * Hashes passwords with SHA-1 so that an entered password can be compared
 * with a stored one without decrypting the stored password.
 **************************************************************************/
public class PasswordEncrypter
{
	/**
	 * Created lazily and shared by every call; null until the first init, check or encrypt.
	 */
	static MessageDigest digest = null;
	
	/**************************************************************************
	 * Initializes the SHA-1 message digest.
	 **************************************************************************/
	public static synchronized void init() throws CryptoException
	{
		// The null test makes repeated init calls harmless, and a failing getInstance leaves
		// digest null so the next call tries again.
		if (digest == null)
		{
			try
			{ digest = MessageDigest.getInstance("SHA-1"); }
			catch(Exception ex)
			{
				throw new CryptoException("PasswordEncrypter.getInstance()\n" + ex.toString());
			}
		}
	}
	
	/**************************************************************************
	 * Checks that the given encrypted password equals the password encryption
	 * of the given new password.
	 *
	 * @param encryptedPassword				Encrypted password string matched against
	 *										the enteredPassword encrypted in the same manner.
	 * @param enteredPassword				String version of the plain password.
	 **************************************************************************/
	public static synchronized boolean check(String encryptedPassword, String enteredPassword)
	{
		try
		{
			// A null argument becomes a CryptoException, which the outer catch rethrows through
			// sneakyThrow instead of returning false.
			if (encryptedPassword == null)
				throw new CryptoException("PasswordEncrypter.check(): encryptedPassword is null\n");
			if (enteredPassword == null)
				throw new CryptoException("PasswordEncrypter.check(): enteredPassword is null\n");
			
			if (digest == null) init();
			
			try
			{
				digest.reset();
				byte[] out = digest.digest(enteredPassword.getBytes("ISO-8859-1"));
				
				StringBuffer bff = new StringBuffer();
				// Bytes are appended as signed decimals with no separator or padding, so bytes
				// -16, 5 and 100 give "-165100" and the string length varies.
				for (int i = 0; i < out.length; i++)
					bff.append(out[i]);
				
				boolean matches = encryptedPassword.equals(bff.toString());
				bff = null;
				
				return matches;
			}
			catch(Exception ex)
			{
				throw new CryptoException("PasswordEncrypter.check()\n" + ex.toString());
			}
		}
		catch(Throwable t)
		{
			// Rethrows unchecked so the method needs no throws clause; callers still receive the
			// original exception object.
			throw sneakyThrow(t);
		}
	}
	
	/**************************************************************************
	 * Encrypts the given password string with SHA-1.
	 *
	 * @param password						Password in string form.
	 **************************************************************************/
	public static synchronized String encrypt(String password)
	{
		try
		{
			if (password == null)
				throw new CryptoException("PasswordEncrypter.encrypt(): password is null\n");
			
			if (digest == null) init();
			
			try
			{
				digest.reset();
				byte[] out = digest.digest(password.getBytes("ISO-8859-1"));
				
				StringBuffer bff = new StringBuffer();
				for (int i = 0; i < out.length; i++)
					bff.append(out[i]);
				
				String encrypted = bff.toString();
				bff = null;
				
				return encrypted;
			}
			catch(Exception ex)
			{
				throw new CryptoException("PasswordEncrypter.check()\n" + ex.toString());
			}
		}
		catch(Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	
	// rethrows the given throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased at runtime, so the original throwable is thrown unchanged and
		// the method never returns.
		throw (T) thrown;
	}
}
