package com.bridalix.license;

/**
 * Stand-in for the licence library's message box. A server has no screen, so the message goes to
 * standard error and the first option (0) is the answer.
 */
public class MessageBox {
	public static int show(String title, String message, int type, String[] options) {
		System.err.println(title + ": " + message);
		return 0;
	}
}
