/*
 * Stores up to three kinds of value side by side, with a type tag deciding which one
 * getValueAsString and isEmpty look at; the typed constructors and setters set that tag. The
 * number fields start at their no-number markers, so a value tagged as a number before any number
 * is set reads as empty. getValue returns a field-by-field clone.
 */
package com.bridalix.survey.business;

/**
 * One value of a response (free text, an in-text field, an option text, a matrix cell). The type
 * tells which value is set: 0 none, 1 text, 2 whole number, 3 decimal. Long.MIN_VALUE and
 * Double.MIN_VALUE mark "no number set". Validation marks the value invalid with a message.
 */
public class ResponseValue implements Cloneable {
	private int type = 0;

	private String textValue;

	private long longValue = Long.MIN_VALUE;

	private double doubleValue = Double.MIN_VALUE;

	/**
	 * Starts true and changes only through setValid; the message is stored separately through the
	 * error text setters.
	 */
	private boolean valid = true;

	private PipingString errorText;

	public ResponseValue() {
	}

	public ResponseValue(String value) {
		setTextValue(value);
	}

	public ResponseValue(long value) {
		setLongValue(value);
	}

	public ResponseValue(double value) {
		setDoubleValue(value);
	}

	public int getType() { return type; }

	/** Changes only the type tag; the stored values stay as they are. */
	public void setType(int type) { this.type = type; }

	public String getTextValue() { return textValue; }

	public String getText() { return textValue; }

	/** Each setter also sets the type, so the last one called decides what the value is. */
	public void setTextValue(String value) {
		textValue = value;
		type = 1;
	}

	public long getLongValue() { return longValue; }

	public long getIntegerValue() { return longValue; }

	public void setLongValue(long value) {
		longValue = value;
		type = 2;
	}

	public double getDoubleValue() { return doubleValue; }

	public double getDecimalValue() { return doubleValue; }

	public double getDecValue() { return doubleValue; }

	public void setDoubleValue(double value) {
		doubleValue = value;
		type = 3;
	}

	public void setDecimalValue(double value) { setDoubleValue(value); }

	public void setDecValue(double value) { setDoubleValue(value); }

	public boolean getValid() { return valid; }

	public void setValid(boolean valid) { this.valid = valid; }

	public PipingString getErrorText() { return errorText; }

	public PipingString getValidationMessage() { return errorText; }

	public void setErrorText(PipingString errorText) { this.errorText = errorText; }

	public void setErrorMessage(PipingString errorText) { this.errorText = errorText; }

	public void setErrorMessageText(PipingString errorText) { this.errorText = errorText; }

	/**
	 * The score of a calculated (summation) matrix cell, as text. Nothing in this program stores a
	 * score on a value, so it is always null and such cells are written as 0.
	 */
	public String getScore() { return null; }

	/**
	 * The value as text: the number for a number type when one is set, else the text value.
	 */
	public String getValueAsString() {
		// A number is printed only when the type matches and the number is not its marker. Type 2
		// holding 42 gives "42", while type 2 still at Long.MIN_VALUE falls back to the text,
		// which may be null.
		if (type == 2 && longValue != Long.MIN_VALUE)
			return "" + longValue;
		if (type == 3 && doubleValue != Double.MIN_VALUE)
			return "" + doubleValue;
		return textValue;
	}

	/**
	 * Type 0 never counts as empty (a checked box has no value of its own). Text is empty when null
	 * or "", a number when it holds its marker.
	 */
	public boolean isEmpty() {
		switch (type) {
		case 1:
			return textValue == null || textValue.equals("");
		case 2:
			return longValue == Long.MIN_VALUE;
		case 3:
			return doubleValue == Double.MIN_VALUE;
		default:
			return false;
		}
	}

	/** A copy of this value, for copying answers from one response to another. */
	public ResponseValue getValue() {
		try {
			// Object.clone copies each field, so the copy's type, numbers and valid flag are
			// independent, while textValue and errorText refer to the same objects. The exception
			// cannot occur, because the class implements Cloneable.
			return (ResponseValue) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
