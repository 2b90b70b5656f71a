/*
 * An unchecked exception holding only a message; the constructor takes no cause to chain.
 */
package com.bridalix.survey.util;

/**
 * Encrypting or decrypting a value failed. Unchecked: AesCipher and PasswordEncrypter throw it from
 * methods that declare nothing.
 */
public class CryptoException extends RuntimeException {
	public CryptoException(String message) {
		super(message);
	}
}
