/*
 * Shared string literals referred to by name across the program: punctuation, separators, size
 * units, the spellings of true, false and null, and a lowercase alphabet. Each is a compile-time
 * constant, so its value is copied into every class that uses it, and changing one means
 * recompiling those classes.
 */
package com.bridalix.survey.constants;

public class StringConstants {
	// Generic strings
	public static final String SPACE = " ";
	public static final String AMPERSAND = "&";
	public static final String EQUALS = "=";
	public static final String COLON = ":";
	public static final String SEMICOLON = ";";
	public static final String DASH = "-";
	public static final String SPACED_DASH = " - ";
	/**
	 * These match the text String.valueOf(boolean) produces, so equals checks against a converted
	 * boolean agree.
	 */
	public static final String TRUE_STRING = "true";
	public static final String FALSE_STRING = "false";
	public static final String NULL_STRING = "null";
	public static final String QUOTE = "\"";
	public static final String COMMA = ",";
	public static final String DOT = ".";
	public static final String ELLIPSIS = "...";
	public static final String SLASH = "/";
	public static final String BACKSLASH = "\\";
	public static final String EMPTY = "";
	public static final String NEWLINE = "\n";
	public static final String OPEN_PAREN = "(";
	public static final String SPACE_OPEN_PAREN = " (";
	public static final String CLOSE_PAREN = ")";
	public static final String CLOSE_PAREN_SPACE = ") ";
	public static final String QUESTION_MARK = "?";
	public static final String BR_TAG = "<br>";
	public static final String TAB = "\t";
	public static final String ON = "on";
	public static final String UNDERSCORE = "_";
	public static final String BYTE_UNIT = "B";
	public static final String KB_UNIT = "KB";
	public static final String MB_UNIT = "MB";
	public static final String GB_UNIT = "GB";
	public static final String NOT_AVAILABLE = "na";
	/**
	 * Branch.nextFormulaId looks up the last letter's index here and takes the next one, so "b" at
	 * index 1 gives "c" at index 2. The order must stay a to z; 'z' is handled before the lookup,
	 * so index 26 is never read.
	 */
	public static final String LOWERCASE_ALPHABET  = "abcdefghijklmnopqrstuvwxyz";
	public static final String HASH_AT_MARKER = "#@";
}
