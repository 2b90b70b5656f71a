package Strings;

/**
 * Stand-in for the program's missing string-hiding class Strings.StringTable: the real class turns a
 * number into a hidden text. This stand-in decodes nothing; it returns the marker "#" + number.
 */
public class StringTable {
	public static String I(int n) { return "#" + n; }
	public static String get(int n) { return "#" + n; }
	public static String getString(int n) { return "#" + n; }
	public static String lookup(int n) { return "#" + n; }
	public static String text(int n) { return "#" + n; }
	public static String decode(int n) { return "#" + n; }
}
