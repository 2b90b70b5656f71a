package com.bridalix.license;

import java.io.File;
import java.net.InetAddress;

/**
 * Stand-in for the licence library's host id generator, whose algorithm is not part of this
 * source. The host id is a positive number made from the local host name (the method argument is
 * not used); ids print in base 36. It unlocks nothing: the LicenseKey stand-in accepts no key.
 */
public class IdGenerator {
	public static int generate(int method) {
		String name;
		try {
			name = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			name = "localhost";
		}
		int id = name.hashCode() & 0x7fffffff;
		return id == 0 ? 1 : id;
	}

	public static int generateId(int method) { return generate(method); }

	public static int computeHostId(int method) { return generate(method); }

	/** The id of a printed host id. */
	public static int computeHostId(String hostId) { return parseId(hostId); }

	public static String formatId(int id) { return Integer.toString(id, 36).toUpperCase(); }

	public static String encode(int id) { return formatId(id); }

	public static int parseId(String id) { return Integer.parseInt(id.trim(), 36); }

	public static long getFileTime(File file) { return file.lastModified(); }
}
