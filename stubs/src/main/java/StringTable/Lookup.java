package StringTable;

/**
 * Stand-in for the program's missing string-hiding class StringTable.Lookup: the real class turns a
 * number into a hidden text and its table is not in the tree. This stand-in decodes nothing; it returns
 * the marker "#" + number.
 */
public class Lookup {
	public static String getString(int n) { return "#" + n; }
}
