package com.bridalix.survey.panel;

import com.bridalix.survey.util.Utilities;

/**
 * The objects of type <tt>PanelAttributeResponse</tt> represents values of Panel Attributes.
 *
 */
public class PanelAttributeResponse implements Cloneable {

	private static final int TYPE_TEXT = 1;
	private static final int TYPE_LONG = 2;
	private static final int TYPE_DECIMAL = 3;

	/** Constant for representing the empty long.*/
	public static final long EMPTY_LONG = Long.MIN_VALUE;

	/** Constant for representing the empty double.*/
	public static final double EMPTY_DECIMAL = Double.MIN_VALUE;

	String textValue;
	long longValue;
	double decValue;
	/**
	 * Fixed by the constructor used. Only the getter for that type succeeds; the other two throw
	 * IllegalStateException.
	 */
	int type;

	/**
	 * Constuctor.
	 * @param val -- the text value
	 */
	public PanelAttributeResponse(String val) {
		textValue = val;
		type = TYPE_TEXT;
	}

	/**
	 * Constuctor.
	 * @param val -- the decimal value
	 */
	public PanelAttributeResponse(double val) {
		decValue = val;
		type = TYPE_DECIMAL;
	}

	/**
	 * Constuctor.
	 * @param val -- the long value
	 */
	public PanelAttributeResponse(long val) {
		longValue = val;
		type = TYPE_LONG;
	}

	/**
	 * Gets the decimal value of PanelAttributeResponse.
	 *
	 * @return double
	 */
	public double getDecValue() {
		if (type != TYPE_DECIMAL) {
			throw new IllegalStateException("PanelAttributeResponse.getDecValue(): response is not of type decimal, but " + type);
		}
		return decValue;
	}

	/**
	 * Gets the long value of PanelAttributeResponse.
	 *
	 * @return long
	 */
	public long getLongValue() {
		if (type != TYPE_LONG) {
			throw new IllegalStateException("PanelAttributeResponse.getLongValue(): response is not of type long, but " + type);
		}
		return longValue;
	}

	/**
	 * Returns the textValue.
	 * @return String
	 */
	public String getTextValue() {
		if (type != TYPE_TEXT) {
			throw new IllegalStateException("PanelAttributeResponse.getDecValue(): response is not of type text, but " + type);
		}
		return textValue;
	}

	/**
	 * Get Value as String
	 *
	 */
	public String getValueAsString() {
		switch (type) {
		case TYPE_TEXT:
			return textValue;
		case TYPE_LONG:
			return "" + longValue;
		case TYPE_DECIMAL:
			return "" + decValue;
		}
		return null;
	}

	/**
	 * Check if this response has been left empty. Default answer is false. All responses with value types text, long, and decimal are
	 * checked for an empty or non-existing value.
	 *
	 * @return boolean
	 */
	public boolean isEmpty() {
		switch (type) {
		case TYPE_TEXT:
			return Utilities.isNullOrEmpty(textValue);
		case TYPE_LONG:
			// A long response built from Long.MIN_VALUE counts as empty, yet getValueAsString
			// still returns "-9223372036854775808".
			return longValue == EMPTY_LONG;
		case TYPE_DECIMAL:
			// Double.MIN_VALUE is the smallest positive double (about 4.9E-324), not the most
			// negative one, so a stored 0.0 or a negative value is not empty.
			return decValue == EMPTY_DECIMAL;
		}
		return false;
	}
	
}
