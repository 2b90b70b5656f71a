package app.license;

/**
 * Stand-in for the licence library's key parser (the older form of com.bridalix.license.LicenseKey),
 * whose key format is not part of this source. It accepts no key: load keeps the text, and every
 * field read, toKey, scramble and unscramble throw, so LicenseManager finds no valid key and every
 * slot stays baseToken (no licensed feature).
 */
public class TokenParser {
	private String key;

	public void load(String key) {
		this.key = key;
	}

	public int getSizeCode() { throw noKey(); }

	public int getCode() { throw noKey(); }

	public void setCode(int code) { throw noKey(); }

	public int getLevel() { throw noKey(); }

	public int getExpiryIndex(int idx) { throw noKey(); }

	public SimpleDate getExpiryDate(int idx) { throw noKey(); }

	public int getFeatureState(int idx) { throw noKey(); }

	public int getField(int field) { throw noKey(); }

	public String toKey() { throw noKey(); }

	public static String scramble(String key) { throw noKey(); }

	public static String unscramble(String key) { throw noKey(); }

	private static IllegalArgumentException noKey() {
		return new IllegalArgumentException("no licence key format available");
	}
}
