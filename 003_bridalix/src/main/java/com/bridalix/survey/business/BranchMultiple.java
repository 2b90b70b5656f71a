package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

/**
 * Multiple-choice condition, type 2. options marks which answer positions count.
 */
public class BranchMultiple extends Condition {
	// --- Constants for BranchMultiple: ---
	protected static Logger log = Logger
			.getLogger("com.bridalix.survey.business.BranchMultiple");

	/** Selection may be any */
	public static final int AT_LEAST_ONE = 0;

	/** Selection may not be any */
	public static final int NONE = 1;

	/** Selection must be all */
	public static final int ALL = 2;

	// --- Variables: ---
	/** The array of options */
	private boolean[] options;

	/** The ID of this branch condition object. */
	private long branchMultipleId;

	// constructor
	public BranchMultiple() {
		options = new boolean[5];
	}

	/** Clones this branch condition. */
	public Object clone() throws CloneNotSupportedException {
		// Only the id is reset. The options array is shared with the original.
		BranchMultiple thisBranchCloneClone = (BranchMultiple) super.clone();
		thisBranchCloneClone.setBranchConditionId(0);
		return thisBranchCloneClone;
	}

	public BranchMultiple(int x) {
		options = new boolean[x];
	}

	// --- ********** START ACCESSOR SECTION ********** ---
	/**
	 * Sets for which options that should be considered.
	 * 
	 * @param value
	 *            The set of options that should be considered.
	 */
	public void setOptions(boolean[] value) {
		options = value;
	}

	/**
	 * Sets the ID of this branch condition object.
	 * 
	 * @param branchMultipleId
	 *            The ID to set.
	 */
	public void setBranchConditionId(long branchMultipleId) {
		this.branchMultipleId = branchMultipleId;
	}

	/**
	 * Gets for which options where selected are considered.
	 * 
	 * @return The options.
	 */
	public boolean[] getOptions() {
		return options;
	}

	/**
	 * Gets the type of problem the condition assigns to.
	 * 
	 * @return The problem type as a number.
	 */
	public int getType() {
		return 2;
	}

	/**
	 * Gets the ID of this branch condition object.
	 * 
	 * @return The branchMultipleId.
	 */
	public long getBranchConditionId() {
		return branchMultipleId;
	}

	// --- Methods ---
	/**
	 * Returns whether the selected values meet the condition for the
	 * considered options.
	 * 
	 * @param temp
	 *            Values to check
	 * @return whether condition is true.
	 */
	public boolean checkValue(boolean[] temp) throws BranchException {
		// A length mismatch only logs a warning, and checking goes on.
		if (temp.length != options.length) {
			// sizes differ: only warn, and compare the overlapping part
			log
			.warn("BranchMultiple.checkValue(): Number of options in response ("
					+ temp.length
					+ ") doesn't match number of options i "
					+ "conditionArray("
					+ options.length
					+ "). branchMultipleId = "
					+ branchMultipleId
					+ "\n");
		}

		// Only the shared length is compared. With 3 answers and 5 options, options 3 and 4 are
		// ignored, so ALL can be true while those options are unanswered.
		int maxIndex = temp.length < options.length ? temp.length
				: options.length;

		switch (branchType) {
		case AT_LEAST_ONE:
			for (int i = 0; i < maxIndex; i++) {
				if (options[i]) {
					if (temp[i]) {
						return true;
					}
				}
			}
			// When no option is marked within that length, AT_LEAST_ONE is false, while NONE and
			// ALL are true.
			return false;
		case NONE:
			for (int i = 0; i < maxIndex; i++) {
				if (options[i]) {
					if (temp[i]) {
						return false;
					}
				}
			}
			return true;
		case ALL:
			for (int i = 0; i < maxIndex; i++) {
				if (options[i]) {
					if (!temp[i]) {
						return false;
					}
				}
			}
			return true;
		default:
			throw new BranchException(
					"BranchMultiple.checkValue():illegal branchType: "
					+ branchType);
		}
	}
}
