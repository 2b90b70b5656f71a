package com.bridalix.survey.util;

/**
 * Encrypting or decrypting a value failed.
 */
public class CryptoException extends Exception {
	public CryptoException(String message) {
		super(message);
	}
}
