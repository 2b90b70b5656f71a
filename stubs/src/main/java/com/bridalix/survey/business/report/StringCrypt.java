package com.bridalix.survey.business.report;

/**
 * Stand-in for the program's missing string-hiding class com.bridalix.survey.business.report.StringCrypt
 * (callers also use its member StringTable): the real class turns a number into a hidden text and its
 * table is not in the tree. This stand-in decodes nothing; it returns the marker "#" + number.
 */
public class StringCrypt {
	public static String get(int n) { return "#" + n; }

	public static class StringTable {
		public static String get(int n) { return "#" + n; }
		public static String decode(int n) { return "#" + n; }
	}
}
