package I;

/**
 * Stand-in for the program's missing string-hiding class I.I_2: the real class turns a number
 * into a hidden text. This stand-in decodes nothing; it returns the marker "#" + number.
 */
public class I_2 {
	public static String I(int n) { return "#" + n; }
}
