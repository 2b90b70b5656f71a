package com.bridalix.survey.business;

import text.StringTable;

/**
 * This class represents a range target used by questions with an internal range. A range target consists of a minimum and maximum long and decimal value, a search range, and a range
 * index. It is derived from the ChoiceSelection class.
 * 
 * @see com.bridalix.survey.business.ChoiceSelection
 */
public class RangeTarget extends ChoiceSelection {

	/**
	 * The mode is the inherited index. Bounds are inclusive; MODE_AT_MOST reads only the maximum
	 * and MODE_AT_LEAST only the minimum.
	 */
	public final static int MODE_AT_MOST = 0;
	public final static int MODE_AT_LEAST = 1;
	public final static int MODE_BETWEEN = 2;
	private long longValue;
	private long minLong;
	private long maxLong;
	private double minDouble;
	private double maxDouble;

	/**
	 * Clones this range target object.
	 * 
	 * @return the cloned range target
	 * @throws CloneNotSupportedException
	 * @see ChoiceSelection#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		// Only longValue is reset; the mode and the four bounds are kept as super.clone left them.
		RangeTarget target2 = (RangeTarget) super.clone();
		target2.longValue = 0;
		return target2;
	}

	/**
	 * Sets the minimum long value.
	 * 
	 * @param longValue1
	 *            the minimum long value
	 */
	public void setMinLong(long longValue1) {
		minLong = longValue1;
	}

	/**
	 * Sets the maximum long value.
	 * 
	 * @param longValue2
	 *            the maximum long value
	 */
	public void setMaxLong(long longValue2) {
		maxLong = longValue2;
	}

	/**
	 * Sets the long value.
	 * 
	 * @param longValue1
	 *            the long value
	 */
	public void setValue(long longValue1) {
		longValue = longValue1;
	}

	/**
	 * Sets the minimum double value.
	 * 
	 * @param doubleValue1
	 *            the minimum double value
	 */
	public void setMinDouble(double doubleValue1) {
		minDouble = doubleValue1;
	}

	/**
	 * Sets the maximum double value.
	 * 
	 * @param doubleValue2
	 *            the maximum double value
	 */
	public void setMaxDouble(double doubleValue2) {
		maxDouble = doubleValue2;
	}

	/**
	 * Returns the long value.
	 * 
	 * @return the long value
	 */
	public long getValue() {
		return longValue;
	}

	/**
	 * Returns the minimum long value.
	 * 
	 * @return the minimum long value
	 */
	public long getMinLong() {
		return minLong;
	}

	/**
	 * Returns the maximum long value.
	 * 
	 * @return the maximum long value
	 */
	public long getMaxLong() {
		return maxLong;
	}

	/**
	 * Returns the minimum double value.
	 * 
	 * @return the minimum double value
	 */
	public double getMinDouble() {
		return minDouble;
	}

	/**
	 * Returns the maximum double value.
	 * 
	 * @return the maximum double value
	 */
	public double getMaxDouble() {
		return maxDouble;
	}

	/**
	 * Returns true if the value is in range.
	 * 
	 * @param value
	 *            the long value
	 * @return true if in range; false otherwise
	 * @throws InvalidBranchException
	 */
	public boolean isLongInRange(long value) throws InvalidBranchException {
		// Long.MIN_VALUE marks an unset value and never matches
		if (value > Long.MIN_VALUE) {
			// Example for MODE_BETWEEN with minLong 10 and maxLong 20: 10 and 20 match, 9 and 21
			// do not. An unknown mode throws, but the marker value returns false before the mode
			// is read.
			switch (index) {
			case MODE_AT_MOST:
				if (value <= maxLong) {
					return true;
				}
				break;

			case MODE_AT_LEAST:
				if (value >= minLong) {
					return true;
				}
				break;

			case MODE_BETWEEN:
				if (value >= minLong && value <= maxLong) {
					return true;
				}
				break;

			default:
				throw new InvalidBranchException(StringTable.get(96406) + index + StringTable.get(68806));
			}
		}
		return false;
	}

	/**
	 * Returns true if the double data value is in range.
	 * 
	 * @param dataValue
	 *            the double data value
	 * @return true if the value is in range; false otherwise
	 * @throws InvalidBranchException
	 */
	public boolean isDoubleInRange(double dataValue) throws InvalidBranchException {
		// Double.MIN_VALUE is the smallest positive double, not the most negative, so only that
		// exact value is skipped; zero and negative values still go through the range test. NaN
		// fails every comparison and so never matches in a known mode.
		if (dataValue != Double.MIN_VALUE) {
			switch (index) {
			case MODE_AT_MOST:
				if (dataValue <= maxDouble) {
					return true;
				}
				break;

			case MODE_AT_LEAST:
				if (dataValue >= minDouble) {
					return true;
				}
				break;

			case MODE_BETWEEN:
				if (dataValue >= minDouble && dataValue <= maxDouble) {
					return true;
				}
				break;

			default:
				throw new InvalidBranchException(StringTable.get(96406) + index + StringTable.get(68806));
			}
		}
		return false;
	}
}
