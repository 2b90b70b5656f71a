package app.dialog;

import app.license.SimpleDate;

/**
 * Stand-in for the licence library's key parser as TrialState uses it (the same thing as
 * app.license.TokenParser under another name), whose key format is not part of this source. It
 * accepts no key: setCode keeps the text, and every check, field read, setKey, getCode, encrypt and
 * decrypt throw, so TrialState finds no valid key and every level stays baseValue.
 */
public class ChecksumStore {
	private String code;

	public void setCode(String code) {
		this.code = code;
	}

	public int validate() { throw noKey(); }

	public int getStatus() { throw noKey(); }

	public int getLength() { throw noKey(); }

	public int getValue(int idx) { throw noKey(); }

	public SimpleDate getDate(int idx) { throw noKey(); }

	public int getKind(int idx) { throw noKey(); }

	public int getAmount(int idx) { throw noKey(); }

	public void setKey(int key) { throw noKey(); }

	public String getCode() { throw noKey(); }

	public static String encrypt(String code) { throw noKey(); }

	public static String decrypt(String code) { throw noKey(); }

	private static IllegalArgumentException noKey() {
		return new IllegalArgumentException("no licence key format available");
	}
}
