package com.bridalix.license;

/**
 * Stand-in for the licence library's registration key, whose format is not part of this source.
 * It accepts no key: parse keeps the text, and every field read, encode and decode throw, so
 * LicenseManager finds no valid key and every module status stays zero (the Lite edition).
 */
public class LicenseKey {
	private String keyString;

	public void parse(String key) {
		keyString = key;
	}

	public String getKeyString() {
		return keyString;
	}

	public int getMaxUsers() { throw noKey(); }

	public int getHostId() { throw noKey(); }

	public void setHostId(int hostId) { throw noKey(); }

	public int getLevel() { throw noKey(); }

	public int getExpiryIndex(int module) { throw noKey(); }

	public ExpiryDate getExpiryDate(int index) { throw noKey(); }

	public int getModuleType(int module) { throw noKey(); }

	public int getModuleValue(int index) { throw noKey(); }

	public static String encode(String key) { throw noKey(); }

	public static String decode(String key) { throw noKey(); }

	private static IllegalArgumentException noKey() {
		return new IllegalArgumentException("no licence key format available");
	}
}
