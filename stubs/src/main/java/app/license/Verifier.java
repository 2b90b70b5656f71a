package app.license;

/**
 * Stand-in for the licence library's check of how many copies run under one key, which is not part
 * of this source. It refuses always: check throws, so LicenseManager takes the failed-check path.
 */
public class Verifier {
	public static int check(String title, int expectedSlots, MessageDialog dialog) {
		throw new IllegalStateException("licence copy check not available");
	}
}
