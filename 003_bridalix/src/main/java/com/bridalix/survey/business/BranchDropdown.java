package com.bridalix.survey.business;

import java.util.ArrayList;

/**
 * Dropdown condition, type 4. Values are compared as strings, ignoring case, with the inherited
 * branchType choosing the rule.
 */
public class BranchDropdown extends Condition {
	// --- Constants for BranchDropdown: ---
	/** Selection may be any */
	public static final int AT_LEAST_ONE = 0;

	/** Selection may not be any */
	public static final int NONE = 1;

	/** Selection must be all */
	public static final int ALL = 2;

	// --- Variables: ---
	/** The list of selected values */
	private ArrayList selectedValues = new ArrayList(2);

	/** The ID of this branch condition object. */
	private long branchConditionId;

	/** Clones this branch condition. */
	public Object clone() throws CloneNotSupportedException {
		// The id is reset to 0 and the list is copied, while the value strings themselves are
		// shared.
		BranchDropdown thisBranchCloneClone = (BranchDropdown) super.clone();
		thisBranchCloneClone.setBranchConditionId(0);
		ArrayList selectedValuesClone = new ArrayList();
		for (int i = 0; i < selectedValues.size(); i++) {
			selectedValuesClone.add(selectedValues.get(i));
		}
		thisBranchCloneClone.setSelectedValues(selectedValuesClone);
		return thisBranchCloneClone;
	}

	/**
	 * Sets the selected values.
	 * 
	 * @param value
	 *            List of selected values.
	 */
	public void setSelectedValues(ArrayList value) {
		// The list passed in is kept as it is, so later changes by the caller affect this
		// condition.
		selectedValues = value;
	}

	/**
	 * Sets the ID of this branch condition object.
	 * 
	 * @param branchDropdownId
	 *            The ID to set.
	 */
	public void setBranchConditionId(long branchDropdownId) {
		this.branchConditionId = branchDropdownId;
	}

	/** Gets the selected values. */
	public ArrayList getSelectedValues() {
		return selectedValues;
	}

	/**
	 * Gets the type of problem the condition assigns to.
	 * 
	 * @return The problem type as a number.
	 */
	public int getType() {
		return 4;
	}

	/**
	 * Gets the ID of this branch condition object.
	 * 
	 * @return The branchDropdownId.
	 */
	public long getBranchConditionId() {
		return branchConditionId;
	}

	// --- Methods ---
	/**
	 * Returns true if the passed value representing the selected values in the
	 * dropdown contain the ones this branch condition has.
	 * 
	 * @param values
	 *            The values to check.
	 * @return True if it is included.
	 */
	public boolean checkValue(ArrayList values) throws BranchException {
		int i, j;
		String target;

		// With selected [Red, Blue] and values [blue]: AT_LEAST_ONE is true, NONE is false, ALL is
		// false. A null selected value fails with an exception.
		switch (branchType) {
		case AT_LEAST_ONE:
			for (i = 0; i < selectedValues.size(); i++) {
				target = (String) selectedValues.get(i);
				for (j = 0; j < values.size(); j++) {
					if ((target).equalsIgnoreCase((String) values.get(j))) {
						return true;
					}
				}
			}
			// With no selected values, AT_LEAST_ONE is false, while NONE and ALL are true.
			return false;
		case NONE:
			for (i = 0; i < selectedValues.size(); i++) {
				target = (String) selectedValues.get(i);
				for (j = 0; j < values.size(); j++) {
					if ((target).equalsIgnoreCase((String) values.get(j))) {
						return false;
					}
				}
			}
			return true;
		case ALL:
			boolean found;
			for (i = 0; i < selectedValues.size(); i++) {
				found = false;
				target = (String) selectedValues.get(i);
				for (j = 0; j < values.size(); j++) {
					if (target.equalsIgnoreCase((String) values.get(j))) {
						found = true;
					}
				}
				if (!found) {
					return false;
				}
			}
			return true;
		default:
			throw new BranchException(
					"BranchDropdown.checkValue():illegal branchType: "
							+ branchType);
		}
	}
}
