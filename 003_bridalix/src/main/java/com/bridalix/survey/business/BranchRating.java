package com.bridalix.survey.business;

/**
 * Rating condition, type 1. options is indexed directly by the rating, and -1 means no rating was
 * given.
 */
public class BranchRating extends Condition {
	// --- Constants for BranchRating: ---
	/** Selection must be one of the options */
	public static final int ONE = 0;

	/** Selection may not be any */
	public static final int NONE = 1;

	// --- Variables: ---
	/** The array of options */
	private boolean[] options;

	/** Whether "no rating" is among the considered answers */
	private boolean noneSelected;

	/** The ID of this branch condition object. */
	private long branchRatingId;

	/** The start level of the rating */
	private int ratingStartLevel;

	// constructor
	public BranchRating() {
		options = new boolean[5];
	}

	/** Clones this branch condition. */
	public Object clone() throws CloneNotSupportedException {
		// Only the id is reset. The options array is shared with the original, while noneSelected
		// and ratingStartLevel are copied.
		BranchRating thisBranchCloneClone = (BranchRating) super.clone();
		thisBranchCloneClone.setBranchConditionId(0);
		return thisBranchCloneClone;
	}

	public BranchRating(int x) {
		options = new boolean[x];
	}

	// --- ********** START ACCESSOR SECTION ********** ---
	/**
	 * Sets for which option that should be considered.
	 * 
	 * @param value
	 *            The The options that should be considered.
	 */
	public void setOptions(boolean[] value) {
		options = value;
	}

	/**
	 * Sets the ID of this branch condition object.
	 * 
	 * @param branchRatingId
	 *            The ID to set.
	 */
	public void setBranchConditionId(long branchRatingId) {
		this.branchRatingId = branchRatingId;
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
		return 1;
	}

	/**
	 * Gets the ID of this branch condition object.
	 * 
	 * @return The branchRatingId.
	 */
	public long getBranchConditionId() {
		return branchRatingId;
	}

	/**
	 * Sets whether "no rating" is among the considered answers.
	 * 
	 * @param noneSelected
	 *            True if "no rating" is considered.
	 */
	public void setNoneSelected(boolean noneSelected) {
		this.noneSelected = noneSelected;
	}

	/**
	 * Returns whether "no rating" is among the considered answers.
	 * 
	 * @return True if "no rating" is considered.
	 */
	public boolean isNoneSelected() {
		return noneSelected;
	}

	/**
	 * Gets the rating start level.
	 * 
	 * @return the ratingStartLevel.
	 */
	public int getRatingStartLevel() {
		return ratingStartLevel;
	}

	/**
	 * Sets the rating start level.
	 * 
	 * @param ratingStartLevel
	 *            the rating start level.
	 */
	public void setRatingStartLevel(int ratingStartLevel) {
		this.ratingStartLevel = ratingStartLevel;
	}

	// --- Methods ---
	/**
	 * Returns true if the condition is met. Rating option -1 means no rating
	 * selected.
	 * 
	 * @param rating
	 *            The selected rating level.
	 * @return whether condition is true.
	 */
	public boolean checkValue(int rating) throws BranchException {
		// Values below -1 are false for both ONE and NONE.
		if (rating < -1) {
			// invalid rating:
			return false;
		}
		// The rating is used as the index unchanged; ratingStartLevel plays no part here.
		int index = rating;
		// A rating past the options is false even for NONE. With 5 options, rating 5 gives false
		// either way.
		if (index >= options.length) {
			// level outside the options, return false.
			return false;
		}

		switch (branchType) {
		case ONE:
			// whether it is one of the selected options:
			if (rating == -1) {
				// no rating: true if "no rating" is considered.
				return noneSelected;
			} else {
				return options[index];
			}
		case NONE:
			// whether it is none of the selected options:
			if (rating == -1) {
				// no rating: true if "no rating" is not considered.
				return !noneSelected;
			} else {
				return !options[index];
			}
		default:
			throw new BranchException(
					"BranchRating.checkValue(): illegal branchType: "
					+ branchType);
		}
	}
}
