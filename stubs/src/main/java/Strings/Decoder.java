package Strings;

/**
 * Stand-in for the program's missing string-hiding class Strings.Decoder: the real class turns a
 * number into a hidden text. This stand-in decodes nothing; it returns the marker "#" + number.
 */
public class Decoder {
	public static String decode(int n) { return "#" + n; }
}
