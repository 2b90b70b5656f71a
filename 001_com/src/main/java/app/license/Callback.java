/*
 * A single action with no arguments, which LicenseManager runs after a slot-count confirmation
 * passes.
 */
package app.license;

public interface Callback {
	void run();
}
