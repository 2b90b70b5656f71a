package app.survey.text;

/**
 * Stand-in for the program's missing string-hiding class app.survey.text.StringTable: the real class turns a
 * number into a hidden text and its table is not in the tree. This stand-in decodes nothing; it returns
 * the marker "#" + number.
 */
public class StringTable {
	public static String decode(int n) { return "#" + n; }
	public static String getString(int n) { return "#" + n; }
	public static String get(int n) { return "#" + n; }
}
