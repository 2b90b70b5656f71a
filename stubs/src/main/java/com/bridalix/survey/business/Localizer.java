package com.bridalix.survey.business;

/**
 * Stand-in for the program's missing string-hiding class com.bridalix.survey.business.Localizer
 * (callers use its members MessageCatalog and messageCatalog): the real class turns a number into a
 * hidden text and its table is not in the tree. This stand-in decodes nothing; it returns the marker
 * "#" + number.
 */
public class Localizer {
	public static final MessageCatalog messageCatalog = new MessageCatalog();

	public static class MessageCatalog {
		public static String get(int n) { return "#" + n; }
		public static String getMessage(int n) { return "#" + n; }
		public static String getString(int n) { return "#" + n; }
		public static String message(int n) { return "#" + n; }
	}
}
