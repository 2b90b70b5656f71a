package com.bridalix.survey.business;

/**
 * Stand-in for the program's missing string-hiding class com.bridalix.survey.business.StringDecoder
 * (callers also use its member StringDecoder): the real class turns a number into a hidden text and its
 * table is not in the tree. This stand-in decodes nothing; it returns the marker "#" + number.
 */
public class StringDecoder {
	public static final StringDecoder StringDecoder = new StringDecoder();
	public static String getString(int n) { return "#" + n; }
	public static String decode(int n) { return "#" + n; }
}
