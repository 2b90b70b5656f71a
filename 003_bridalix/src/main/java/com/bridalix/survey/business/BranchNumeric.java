/*
 * A type-3 condition that BranchEngine.check uses for numeric questions. It holds its own id and
 * two pairs of inclusive bounds, and checkValue chooses the bounds by the inherited branchType.
 * Several differently named getters and setters read and write the same four bound fields, so a
 * value set through any name is what all the others return.
 */
package com.bridalix.survey.business;

/**
 * Numeric condition, type 3: the answer must lie within bounds. The branch type tells which bounds
 * apply: MAX_ONLY (answer <= max), MIN_ONLY (answer >= min) or BOTH (min <= answer <= max); all
 * bounds are inclusive. Whole-number questions use the integer bounds, decimal questions the
 * decimal ones.
 */
public class BranchNumeric extends Condition {
	/**
	 * The three values of branchType; any other value makes both checkValue methods throw.
	 */
	public static final int MAX_ONLY = 0;

	public static final int MIN_ONLY = 1;

	public static final int BOTH = 2;

	/**
	 * The id behind getBranchConditionId and setBranchConditionId.
	 */
	private long branchNumericId;

	private long integerMin;

	private long integerMax;

	private double decimalMin;

	private double decimalMax;

	/** Clones this branch condition; the copy has no id yet. */
	public Object clone() throws CloneNotSupportedException {
		// This class's own fields are primitives, so the copy gets its own bounds; only the id is
		// reset to 0.
		BranchNumeric copy = (BranchNumeric) super.clone();
		copy.setBranchConditionId(0);
		return copy;
	}

	/**
	 * Type 3 selects the numeric path in BranchEngine.check.
	 */
	public int getType() { return 3; }

	public long getBranchConditionId() { return branchNumericId; }

	public void setBranchConditionId(long id) { branchNumericId = id; }

	public long getIntegerMin() { return integerMin; }

	public long getMinLong() { return integerMin; }

	public long getMinLongValue() { return integerMin; }

	public long getMinInteger() { return integerMin; }

	public void setIntegerMin(long min) { integerMin = min; }

	public void setMinLong(long min) { integerMin = min; }

	public void setMinLongValue(long min) { integerMin = min; }

	public long getIntegerMax() { return integerMax; }

	public long getMaxLong() { return integerMax; }

	public long getMaxLongValue() { return integerMax; }

	public long getMaxInteger() { return integerMax; }

	public void setIntegerMax(long max) { integerMax = max; }

	public void setMaxLong(long max) { integerMax = max; }

	public void setMaxLongValue(long max) { integerMax = max; }

	public double getDecimalMin() { return decimalMin; }

	public double getMinDouble() { return decimalMin; }

	public double getMinDoubleValue() { return decimalMin; }

	public double getMinReal() { return decimalMin; }

	public void setDecimalMin(double min) { decimalMin = min; }

	public void setMinDouble(double min) { decimalMin = min; }

	public void setMinDoubleValue(double min) { decimalMin = min; }

	public double getDecimalMax() { return decimalMax; }

	public double getMaxDouble() { return decimalMax; }

	public double getMaxDoubleValue() { return decimalMax; }

	public double getMaxReal() { return decimalMax; }

	public void setDecimalMax(double max) { decimalMax = max; }

	public void setMaxDouble(double max) { decimalMax = max; }

	public void setMaxDoubleValue(double max) { decimalMax = max; }

	/**
	 * Whether a whole-number answer meets the condition. Long.MIN_VALUE (no answer) never does.
	 */
	public boolean checkValue(long value) throws BranchException {
		// Example: with MIN_ONLY and integerMin 18, 18 meets the condition and 17 does not.
		if (value == Long.MIN_VALUE)
			return false;
		switch (branchType) {
		case MAX_ONLY:
			return value <= integerMax;
		case MIN_ONLY:
			return value >= integerMin;
		case BOTH:
			// Example: BOTH with bounds 1..5 accepts 5 and rejects 6; if min is above max, no
			// value passes.
			return value >= integerMin && value <= integerMax;
		default:
			throw new BranchException("BranchNumeric.checkValue(): illegal branchType: " + branchType);
		}
	}

	/**
	 * Whether a decimal answer meets the condition. Double.MIN_VALUE (no answer) never does.
	 */
	public boolean checkValue(double value) throws BranchException {
		// Double.MIN_VALUE is the smallest positive double, so only that exact value is treated as
		// no answer, while negative answers are compared normally. NaN fails every comparison and
		// so never meets the condition.
		if (value == Double.MIN_VALUE)
			return false;
		switch (branchType) {
		case MAX_ONLY:
			return value <= decimalMax;
		case MIN_ONLY:
			return value >= decimalMin;
		case BOTH:
			// Example: bounds 0.5..2.5 accept 2.5 and reject 2.51.
			return value >= decimalMin && value <= decimalMax;
		default:
			throw new BranchException("BranchNumeric.checkValue(): illegal branchType: " + branchType);
		}
	}
}
