package com.bridalix.survey.business;

/**
 * Stand-in for the program's missing string-hiding class com.bridalix.survey.business.StringTable
 * (callers also use its members Lookup, Decoder and StringTable): the real class turns a number into a hidden
 * text and its table is not in the tree. This stand-in decodes nothing; it returns the marker "#" + number.
 */
public class StringTable {
	public static final Lookup StringTable = new Lookup();
	public static String getString(int n) { return "#" + n; }

	public static class Decoder {
		public static String decode(int n) { return "#" + n; }
	}

	public static class Lookup {
		public static String get(int n) { return "#" + n; }
	}
}
