/*
 * Hashes strings with one class-wide MessageDigest and turns each digest into text, either to
 * store it or to compare a raw value against a stored one. The digest is created lazily, and each
 * method holds the class lock while using it, because a MessageDigest carries state between calls.
 */
package com.bridalix.survey.util;

import strings.StringTable;

import java.security.MessageDigest;

public class HashUtil {
	/**
	 * Null until initDigest succeeds, then shared by every caller.
	 */
	static MessageDigest s_digest = null;

	public static synchronized void initDigest() throws MailSendException {
		if (s_digest == null) {
			try {
				s_digest = MessageDigest.getInstance(StringTable.get(207436));
			} catch (Exception ex) {
				throw new MailSendException(StringTable.get(207442) + ex.toString());
			}
		}
	}

	/**
	 * @param hash
	 *            The hashed reference value
	 * @param raw
	 *            The raw value that is hashed and compared to @param hash.
	 * @return True if the hashed value of @param raw matched @param hash,
	 *         otherwise false.
	 * @throws MailSendException
	 */
	public static synchronized boolean verifyDigest(String hash, String raw) throws MailSendException {
		if (hash == null)
			throw new MailSendException(StringTable.get(207330));

		if (raw == null)
			throw new MailSendException(StringTable.get(207384));

		if (s_digest == null)
			initDigest();

		try {
			s_digest.reset();
			byte[] hashed = s_digest.digest(raw.getBytes(StringTable.get(207292)));
			StringBuffer hbuf = new StringBuffer();
			for (int i = 0; i < hashed.length; i++) {
				// Appends each byte as a signed decimal with no separator, so bytes -1 and 16 give
				// "-116"; verifyDigest only matches stored strings that were built the same way.
				hbuf.append(hashed[i]);
			}
			return hash.equals(hbuf.toString());
		} catch (Exception ex) {
			throw new MailSendException(StringTable.get(207303) + ex.toString());
		}
	}

	public static synchronized String computeDigest(String raw) throws MailSendException {
		if (raw == null)
			throw new MailSendException(StringTable.get(207245));
		if (s_digest == null)
			initDigest();

		try {
			// Reset clears anything left in the digest by an earlier failed call before hashing
			// starts.
			s_digest.reset();
			byte[] hashed = s_digest.digest(raw.getBytes(StringTable.get(207292)));
			StringBuffer hbuf = new StringBuffer();
			for (int i = 0; i < hashed.length; i++) {
				hbuf.append(hashed[i]);
			}
			return hbuf.toString();
		} catch (Exception ex) {
			throw new MailSendException(StringTable.get(207303) + ex.toString());
		}
	}

}
