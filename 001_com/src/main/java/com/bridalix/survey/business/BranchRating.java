/*
 * Decides whether a rating answer satisfies a branch condition, using one flag per rating value
 * plus a separate flag for a rating of zero. The inherited index chooses whether the given rating
 * must be flagged or must not be.
 */
package com.bridalix.survey.business;

import strings.StringTable;

public class BranchRating extends ChoiceSelection {
	public static final int ONE = 0;
	public static final int NONE = 1;
	
	private boolean[] ratings;
	private boolean zeroValue;
	private long branchId;
	
	public BranchRating() {
		ratings = new boolean[5];
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		BranchRating cloned = (BranchRating) super.clone();
		cloned.branchId = 0;
		return cloned;
	}
	
	public BranchRating(int numRatings) {
		ratings = new boolean[numRatings];
	}
	
	public void setRatings(boolean[] values) {
		ratings = values;
	}
	
	public void setValue(long value) {
		this.branchId = value;
	}

	public void setZeroValue(boolean value) {
		zeroValue = value;
	}
	
	public boolean getZeroValue() {
		return zeroValue;
	}
	
	public boolean[] getRatings() {
		return ratings;
	}
	
	public long getValue() {
		return branchId;
	}	

	/**
	 * Ratings start at 1, so rating n reads ratings[n-1] and rating 0 reads zeroValue. A negative
	 * rating, or one past the end of the array (6 with five flags), returns false in either mode,
	 * before the mode is checked.
	 */
	public boolean evaluate(int value) throws InvalidBranchException {
		if (value < 0)
			return false;
		
		int ix = value -1;
		if (ix >= ratings.length)
			return false;
		
		switch (index) {
			case ONE: {
				if (value == 0)
					return zeroValue;
				else
					return ratings[ix];
			}
				
			case NONE: {
				if (value == 0)
					return !zeroValue;
				else
					return !ratings[ix];
			}
				
			default:
				throw new InvalidBranchException(StringTable.get(96640) + index);
		}
	}
	
}
