/*
 * Holds one value that is a String, a long or a double, tagged by which constructor made it. The
 * typed getters throw IllegalStateException with the tag number when asked for another type, while
 * asText renders any type as a String and isEmpty tests against per-type empty markers.
 */
package app.notify;

import app.strings.StringTable;
import com.bridalix.survey.util.Utilities;

public class TaggedValue implements Cloneable {

	private static final int STRING_TYPE = 1;
	private static final int LONG_TYPE = 2;
	private static final int DOUBLE_TYPE = 3;

	public static final long NULL_LONG = Long.MIN_VALUE;
	public static final double NULL_DOUBLE = Double.MIN_VALUE;

	String stringValue;
	long longValue;
	double doubleValue;
	int type;


	public TaggedValue(String value) {
		stringValue = value;
		type = STRING_TYPE;
	}


	public TaggedValue(long value) {
		longValue = value;
		type = LONG_TYPE;
	}


	public TaggedValue(double value) {
		doubleValue = value;
		type = DOUBLE_TYPE;
	}


	public double getDoubleValue() {
		if (type != DOUBLE_TYPE) {
			throw new IllegalStateException(StringTable.get(79206) + type);
		}
		return doubleValue;
	}


	public long getLongValue() {
		if (type != LONG_TYPE) {
			throw new IllegalStateException(StringTable.get(79133) + type);
		}
		return longValue;
	}


	public String getStringValue() {
		if (type != STRING_TYPE) {
			throw new IllegalStateException(StringTable.get(79060) + type);
		}
		return stringValue;
	}


	public String asText() {
		String val;
		switch (type) {
			case STRING_TYPE:
				val = stringValue;
				break;
			case LONG_TYPE:
				// Concatenation gives the decimal text, e.g. 42 becomes "42" and 2.5 becomes
				// "2.5".
				val = "" + longValue;
				break;
			case DOUBLE_TYPE:
				val = "" + doubleValue;
				break;
			default:
				val = null;
		}

		return val;
	}


	public boolean isEmpty() {
		boolean empty = false;
		switch (type) {
			case STRING_TYPE:
				empty = Utilities.isNullOrEmpty(stringValue);
				break;
			case LONG_TYPE:
				empty = (longValue == NULL_LONG);
				break;
			case DOUBLE_TYPE:
				// Double.MIN_VALUE is the smallest positive double, so only that exact value
				// counts as empty; 0.0 and negative values do not.
				empty = (doubleValue == NULL_DOUBLE);
				break;
		}
		return empty;
	}

}
