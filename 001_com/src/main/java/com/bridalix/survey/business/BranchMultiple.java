/*
 * Decides whether a multiple-choice selection satisfies a branch condition by comparing a
 * per-choice flag array with the respondent's per-choice selection array. The inherited index
 * field chooses whether at least one, none, or all of the flagged choices must be selected, and
 * matches reads only the positions that both arrays share.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

import strings.StringTable;

public class BranchMultiple extends ChoiceSelection {
	Logger log = Logger.getLogger(StringTable.get(1698));
	public static final int AT_LEAST_ONE = 0;
	public static final int NONE = 1;
	public static final int ALL = 2;
	
	private boolean[] flags;
	private long value;
	
	public BranchMultiple() {
		flags = new boolean[5];
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		BranchMultiple cloned = (BranchMultiple) super.clone();
		cloned.value = 0;
		return cloned;
	}

	public BranchMultiple(int maxChoices) {
		flags = new boolean[maxChoices];
	}
	
	public void setFlags(boolean[] values) {
		this.flags = values;
	}
	
	public void setValue(long value) {
		this.value = value;
	}
	
	public boolean[] getFlags() {
		return flags;
	}
	
	public long getValue() {
		return value;
	}
	
	/**
	 * A length mismatch is logged but not fatal: with flags of length 5 and a selection of length
	 * 3, only positions 0 to 2 take part. NONE is the exact negation of AT_LEAST_ONE, and ALL
	 * ignores unflagged positions.
	 */
	public boolean matches(boolean[] selection) throws InvalidBranchException {
		if (selection.length != flags.length) {
			log.warn(
					StringTable.get(96454) + selection.length + 
					StringTable.get(96515) +
					StringTable.get(96532) + flags.length + 
					StringTable.get(96568) + value +
					StringTable.get(68806));
		}
			
		int max = (selection.length < flags.length ? selection.length : flags.length);
		
		switch (index) {
			case AT_LEAST_ONE: {
				for (int i =0; i < max; i++) {
					if (flags[i] == true && selection[i] == true)
						return true;
				}
					
				return false;
			}
				
			case NONE: {
				for (int i =0; i < max; i++) {
					if (flags[i] == true && selection[i] == true)
						return false;
				}
					
				return true;
			}
				
			case ALL: {
				for (int i =0; i < max; i++) {
					if (flags[i] == true && selection[i] == false)
						return false;
				}
				
				return true;
			}
				
			default:
				throw new InvalidBranchException(StringTable.get(96591) + index);
			}
	}
}
