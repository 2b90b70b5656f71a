/*
 * Each call to next returns the following number, zero-padded to the width of the size given at
 * construction.
 */
package app.filter;

/**
 * Hands out the numbers 1, 2, 3 ... of a list of known length, padded with leading zeros to the
 * width of the largest number, so that numbered labels line up (1 to 12: "01" ... "12").
 */
public class SequenceCounter {
	private int count;
	private int width;

	public SequenceCounter(int size) {
		// Math.max turns a size of 0 or a negative size into width 1, so no padding is ever added
		// in that case.
		width = String.valueOf(Math.max(size, 1)).length();
	}

	public String next() {
		String number = String.valueOf(++count);
		// Numbers past size grow wider than width and are returned unpadded: with size 9, the
		// tenth call gives "10".
		while (number.length() < width)
			number = "0" + number;
		return number;
	}
}
