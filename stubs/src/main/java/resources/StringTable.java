package resources;

/**
 * Stand-in for the program's missing string-hiding class resources.StringTable: the real class turns a
 * number into a hidden text and its table is not in the tree. This stand-in decodes nothing; it returns
 * the marker "#" + number.
 */
public class StringTable {
	public static String get(int n) { return "#" + n; }
}
