package com.bridalix.survey.view.admin.survey;

/**
 * Stand-in for the program's missing string-hiding class
 * com.bridalix.survey.view.admin.survey.LookupStrings (callers use its member MessageTable): the real
 * class turns a number into a hidden text and its table is not in the tree. This stand-in decodes
 * nothing; it returns the marker "#" + number.
 */
public class LookupStrings {
	public static class MessageTable {
		public static String lookup(int n) { return "#" + n; }
		public static String decode(int n) { return "#" + n; }
	}
}
