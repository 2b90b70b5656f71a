package com.bridalix.survey.util;

/**
 * Stand-in for the program's missing string-hiding class com.bridalix.survey.util.StringTable: the real class turns a
 * number into a hidden text and its table is not in the tree. This stand-in decodes nothing; it returns
 * the marker "#" + number.
 */
public class StringTable {
	public static String getString(int n) { return "#" + n; }
}
