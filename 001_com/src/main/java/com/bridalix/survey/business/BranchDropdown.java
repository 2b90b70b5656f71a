package com.bridalix.survey.business;

import text.StringTable;

import java.util.ArrayList;

/**
 * This class represents a branch dropdown used by the dropdown question type. It is derived from ChoiceSelection target.
 * 
 * @see com.bridalix.survey.business.ChoiceSelection
 */
public class BranchDropdown extends ChoiceSelection {

	/**
	 * The mode is the inherited index. Item texts are compared with equalsIgnoreCase.
	 */
	public static final int AT_LEAST_ONE = 0;
	public static final int NONE = 1;
	public static final int ALL = 2;

	/**
	 * Must hold only Strings, since matchesSelection casts every element of both lists. A null
	 * entry here throws NullPointerException, while a null in the selection just never matches.
	 */
	private ArrayList items = new ArrayList(2);
	private long value;

	/**
	 * Clones this branch dropdown object.
	 * 
	 * @return the cloned branch dropdown
	 * @throws CloneNotSupportedException
	 * @see ChoiceSelection#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		BranchDropdown target2 = (BranchDropdown) super.clone();
		target2.value = 0;
		// ArrayList.clone is shallow: the copy gets its own list holding the same String elements,
		// so adding or removing items on one does not affect the other. setItems, by contrast,
		// keeps the caller's list.
		target2.items = (ArrayList) items.clone();
		return target2;
	}

	/**
	 * Sets an ArrayList of dropdown items.
	 * 
	 * @param items
	 *            the ArrayList of dropdown items
	 */
	public void setItems(ArrayList items) {
		this.items = items;
	}

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            the value
	 */
	public void setValue(long value) {
		this.value = value;
	}

	/**
	 * Returns an ArrayList of dropdown items.
	 * 
	 * @return an ArrayList of dropdown items
	 */
	public ArrayList getItems() {
		return items;
	}

	/**
	 * Returns the dropdown item value.
	 * 
	 * @return the value of the item
	 */
	public long getValue() {
		return value;
	}

	/**
	 * Checks if this dropdown branch indexed target and ArrayList are a match. Items are compared ignoring case. The index can follow 3 types of dropdown matching: <br>
	 * AT_LEAST_ONE: At least a single item in the ArrayList must match the dropdown target <br>
	 * NONE: No items from the ArrayList must match the dropdown target <br>
	 * ALL: Every item of the dropdown target must be present in the ArrayList, in any order
	 * 
	 * @param list
	 *            The ArrayList
	 * @return true if they match; false otherwise
	 * @throws InvalidBranchException
	 */
	public boolean matchesSelection(ArrayList list) throws InvalidBranchException {
		// Example with items [Red, Blue] and selection [blue]: AT_LEAST_ONE gives true, NONE
		// false, ALL false. With no items, AT_LEAST_ONE is false while NONE and ALL are true.
		switch (index) {
		case AT_LEAST_ONE: {
			for (int i = 0; i < items.size(); i++) {
				String item1 = (String) items.get(i);
				for (int j = 0; j < list.size(); j++) {
					String item2 = (String) list.get(j);
					if (item1.equalsIgnoreCase(item2)) {
						return true;
					}
				}
			}
			return false;
		}
		case NONE: {
			for (int i = 0; i < items.size(); i++) {
				String item1 = (String) items.get(i);
				for (int j = 0; j < list.size(); j++) {
					String item2 = (String) list.get(j);
					if (item1.equalsIgnoreCase(item2)) {
						return false;
					}
				}
			}
			return true;
		}
		case ALL: {
			for (int i = 0; i < items.size(); i++) {
				boolean matchFound = false;
				String item1 = (String) items.get(i);
				// Scanning continues after a match, so duplicates in the selection count once and
				// order does not matter.
				for (int j = 0; j < list.size(); j++) {
					String item2 = (String) list.get(j);
					if (item1.equalsIgnoreCase(item2)) {
						matchFound = true;
					}
				}
				if (matchFound == false) {
					return false;
				}
			}
			return true;
		}
		default:
			throw new InvalidBranchException(StringTable.get(96357) + index);
		}
	}
}
