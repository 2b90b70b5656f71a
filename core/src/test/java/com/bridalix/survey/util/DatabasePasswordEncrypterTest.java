/*
 * Checks a round trip through AesCipher: encrypting gives text other than the input, and
 * decrypting that text gives the input back exactly.
 */
package com.bridalix.survey.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * DatabasePasswordEncrypter.main exits the JVM on a wrong argument count, so this tests the method
 * it calls: the value it prints is what ConnectionPool2 decrypts with useEncryptedPassword=true.
 */
public class DatabasePasswordEncrypterTest {
	@Test
	public void encryptedPasswordDecryptsToTheClearText() {
		String encrypted = AesCipher.encrypt("bridalix");
		// This fails if encrypt returns its input unchanged, which the round trip alone would not
		// catch.
		assertNotEquals("bridalix", encrypted);
		assertEquals("bridalix", AesCipher.decrypt(encrypted));
	}
}
