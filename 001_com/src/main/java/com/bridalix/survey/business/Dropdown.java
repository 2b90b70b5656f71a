package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

/**
 * A dropdown's label, items and display options. When sortOn is set, items are kept ordered by
 * name each time the item list is replaced.
 */
public class Dropdown implements Cloneable, Serializable
{
	private static final Logger logger = Logger.getLogger(Strings.StringTable.get(1698));

	/**
	 * Create a deep copy of this dropdown
	 */
	public Object clone()
	{
		Dropdown c;
		try
		{
			c = (Dropdown) super.clone();
			// The copy gets id 0 instead of sharing the source's id.
			c.dropdownId = 0;

			if (dropdownItems != null)
			{
				// Both the list and each item are cloned, so adding, removing or renaming items on the
				// copy leaves the source's items unchanged.
				ArrayList clonedItems = (ArrayList) dropdownItems.clone();
				for (int i = 0; i < clonedItems.size(); i++)
				{
					DropdownItem item = (DropdownItem) clonedItems.get(i);
					clonedItems.set(i, item.clone());
				}
				c.dropdownItems = clonedItems;
			}
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e); // Dropdown and DropdownItem are Cloneable
		}
		return c;
	}

	public final static int TYPE_DROPDOWN_ESSAY = 1;
	public final static int TYPE_DROPDOWN_MATRIX_CELL = 2;
	public final static int TYPE_DROPDOWN_QUESTION = 3;

	private final static int INITIAL_ITEM_CAPACITY = 30;

	private long dropdownId; // ID of dropdown
	private ArrayList dropdownItems; // Items for dropdown
	private String dropdownName = Strings.StringTable.get(168475); // Name of dropdown
	private PipingString dropdownLabel = new PipingString(Strings.StringTable.get(168488)); // Label for dropdown
	private boolean multipleOn = false; // True if multiple select
	private int dropdownSize = 1; // Size of dropdown
	private boolean sortOn = true; // True if sort on
	private boolean inBank;

	public Dropdown()
	{
		dropdownItems = new ArrayList(INITIAL_ITEM_CAPACITY);
		inBank = false;
	}

	public Dropdown(String theName)
	{
		this();
		dropdownName = theName;
	}

	public Dropdown(long theId)
	{
		this();
		dropdownId = theId;
	}

	public Dropdown(long theId, String theName)
	{
		this(theName);
		dropdownId = theId;
	}

	/**
	 * Copy all the label and item texts from an equivalent dropdown to the current dropdown. For all such items that
	 * exist in the current dropdown, replace the current text with the found text
	 */
	public void compareAndKeepText(Dropdown dropdown1)
	{
		/* Base label or question text */
		if (getDropdownLabel() != null && !getDropdownLabel().equals("")
				&& (dropdown1.getDropdownLabel() != null && !dropdown1.getDropdownLabel().equals("")))
		{
			// The label is replaced only when both this label and the other label are non-empty.
			setDropdownLabel(dropdown1.getDropdownLabel());
		}

		/* item texts */

		ArrayList itemList = getDropdownItems();
		ArrayList itemList1 = dropdown1.getDropdownItems();

		for (int i = 0; i < itemList.size(); i++)
		{

			DropdownItem item = (DropdownItem) itemList.get(i);
			String itemValue = item.getItemValue();

			for (int j = 0; j < itemList1.size(); j++)
			{
				DropdownItem item1 = (DropdownItem) itemList1.get(j);
				// Items are matched by value. If several items in the other dropdown share a
				// value, the last one with a non-empty name wins.
				if (item1.getItemValue().equals(itemValue))
				{
					String itemName = item1.getItemName();

					if (itemName != null && !itemName.equals(""))
					{
						item.setItemName(itemName);
						itemList.set(i, item);
					}
				}
			}
		}
		// Names may have changed, so the list is set again to re-sort it.
		setDropdownItems(itemList);
	}

	/**
	 * Set all labels and item texts to the same value.
	 */
	public void setAllTexts(Dropdown dropdown1, String newText)
	{

		/* Base label or question text */

		if (dropdown1.getDropdownLabel() != null && !dropdown1.getDropdownLabel().equals(""))
		{
			setDropdownLabel(newText);
		}

		/* item texts */

		ArrayList itemList1 = dropdown1.getDropdownItems();
		ArrayList itemList = getDropdownItems();

		for (int i = 0; i < itemList.size(); i++)
		{

			// Items are paired by position, so dropdown1 must have at least as many items as this
			// dropdown.
			DropdownItem item1 = (DropdownItem) itemList1.get(i);
			String itemValue1 = item1.getItemValue();
			String itemName1 = item1.getItemName();

			DropdownItem item = (DropdownItem) itemList.get(i);

			// When the source item has no value, its name becomes the value.
			if (itemValue1 == null || itemValue1.equals(""))
				item.setItemValue(itemName1);
			else
				item.setItemValue(itemValue1);

			if (itemName1 != null && !itemName1.equals(""))
			{
				item.setItemName(newText);
			}
		}
	}

	/**
	 * Is this Dropdown equivalent to the given Dropdown?
	 */
	public boolean isEquivalent(Dropdown dropdown2)
	{
		/* dropdown name doesn't really matter in equivalency */

		/* label */

		if (!(dropdownLabel == null && dropdown2.getDropdownLabel() == null))
		{
			// Labels count as compatible when both are null, or when both are empty or both are
			// non-empty. The label text itself is never compared.
			if (!(getDropdownLabel() == null && dropdown2.getDropdownLabel() != null)
					&& !(getDropdownLabel() != null && dropdown2.getDropdownLabel() == null)
					&& !(getDropdownLabel().trim().equals("") && !dropdown2.getDropdownLabel().trim().equals(""))
					&& !(!getDropdownLabel().trim().equals("") && dropdown2.getDropdownLabel().trim().equals("")))
			{
				/* labels are compatible */
			}
			else
			{
				logger.debug(Strings.StringTable.get(168281) + dropdownLabel + Strings.StringTable.get(168337)
						+ dropdown2.getDropdownLabel() + Strings.StringTable.get(4822));

				return false;
			}
		}

		/* dropdown items */

		if (dropdownItems.size() != dropdown2.getDropdownItems().size())
		{
			// Only the item counts are compared. Item names and values are not.
			logger.debug(Strings.StringTable.get(168352));
			return false;
		}

		/* dropdown properties */

		if (multipleOn != dropdown2.getMultipleOn() || dropdownSize != dropdown2.getDropdownSize()
				|| sortOn != dropdown2.getSortOn())
		{
			logger.debug(Strings.StringTable.get(168405));
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Make a copy of a dropdown.
	 */
	public static Dropdown copy(Dropdown d)
	{
		Dropdown newDropdown;

		if (d == null)
			return null;

		// Unlike clone(), sortOn is not copied. The new dropdown keeps the default true, so its
		// items come out sorted by name.
		newDropdown = new Dropdown();

		newDropdown.setDropdownId(0);
		newDropdown.setDropdownName("");

		newDropdown.setDropdownLabel(new String(d.getDropdownLabel()));
		newDropdown.setDropdownSize(d.getDropdownSize());
		newDropdown.setMultipleOn(d.getMultipleOn());

		ArrayList dropdownItems = d.getDropdownItems();
		ArrayList newDropdownItems = new ArrayList(dropdownItems.size());

		DropdownItem dropdownItem;
		for (int i = 0; i < dropdownItems.size(); i++)
		{
			dropdownItem = (DropdownItem) dropdownItems.get(i);
			newDropdownItems.add(new DropdownItem(new String(dropdownItem.getItemName()), new String(dropdownItem
					.getItemValue())));
		}

		newDropdown.setDropdownItems(newDropdownItems);
		return newDropdown;
	}

	public void setDropdownId(long theId)
	{
		dropdownId = theId;
	}

	public void setDropdownItems(ArrayList theItems)
	{
		dropdownItems = theItems;
		// The given list becomes this dropdown's list, not a copy, and it is sorted in place when
		// sortOn is set.
		sortItems();
	}

	public void setInBank(boolean inBank)
	{
		this.inBank = inBank;
	}

	public void setDropdownLabel(String theLabel)
	{
		dropdownLabel = PipingString.createPipingString(theLabel);
	}

	public void setMultipleOn(boolean multi)
	{
		multipleOn = multi;
	}

	public void setDropdownSize(int theSize)
	{
		dropdownSize = theSize;
	}

	public void setSortOn(boolean theSort)
	{
		// Items already held are not re-sorted. The flag only takes effect on the next
		// setDropdownItems call.
		sortOn = theSort;
	}

	public void setDropdownName(String theName)
	{
		dropdownName = theName;
	}

	/**
	 * Builds items from text split on the looked-up separator characters. Tokens are trimmed and
	 * empty ones are skipped. With "=" as valueDelimiter, "Red = 1" gives name "Red " and value
	 * "1". "=1" and "Red" each give the same name and value. An empty delimiter is found at index
	 * 0, so it never splits a token.
	 */
	public void setDropdownItems(String itemsText, String valueDelimiter)
	{
		ArrayList dropdownItems = new ArrayList(5);
		StringTokenizer tokenizer = new StringTokenizer(itemsText, Strings.StringTable.get(68806));

		String str;
		String name;
		String value;
		int sep;
		while (tokenizer.hasMoreTokens())
		{
			str = tokenizer.nextToken().trim();
			if (!str.equals(""))
			{

				// default: same name as value
				name = str;
				value = str;

				// is there a separate value?
				sep = str.indexOf(valueDelimiter);
				if (sep > 0)
				{
					name = str.substring(0, sep);
					value = str.substring(sep + valueDelimiter.length()).trim();
				}

				dropdownItems.add(new DropdownItem(name, value));
			}
		}
		this.setDropdownItems(dropdownItems);
		sortItems();
	}

	public boolean getInBank()
	{
		return inBank;
	}

	public long getDropdownId()
	{
		return dropdownId;
	}

	public ArrayList getDropdownItems()
	{
		return this.dropdownItems;
	}

	public String getDropdownLabel()
	{
		return PipingString.toString(dropdownLabel);
	}

	public PipingString getDropdownLabelAsPipingString()
	{
		return dropdownLabel;
	}

	public boolean getMultipleOn()
	{
		return multipleOn;
	}

	public int getDropdownSize()
	{
		return dropdownSize;
	}

	public boolean getSortOn()
	{
		return sortOn;
	}

	public String getDropdownName()
	{
		return dropdownName;
	}

	public int getSize()
	{
		// A fixed 4096, whatever the content.
		return 4096;
	}

	/**
	 * Return all the item values
	 */
	public String[] getItemValuesAsStringArray()
	{
		DropdownItem item;
		String[] results = new String[dropdownItems.size()];
		for (int i = 0; i < this.dropdownItems.size(); i++)
		{
			item = (DropdownItem) dropdownItems.get(i);
			results[i] = item.getItemValue();
		}
		return results;
	}

	/**
	 * Inverse of setDropdownItems(String, String). An item whose name equals its value is written
	 * once. Every entry, including the last, is followed by the looked-up separator.
	 */
	public String getDropdownItems(String valueDelimiter)
	{
		StringBuffer itemStr = new StringBuffer();

		for (int i = 0; i < dropdownItems.size(); i++)
		{
			String name = ((DropdownItem) dropdownItems.get(i)).getItemName();
			String value = ((DropdownItem) dropdownItems.get(i)).getItemValue();
			if (name.equals(value))
				itemStr.append(name);
			else
				itemStr.append(name).append(valueDelimiter).append(value);
			itemStr.append(Strings.StringTable.get(68806));
		}
		return itemStr.toString();
	}

	// ===== The names 003's callers use for the same items, name, label and texts.

	public ArrayList getItems() { return getDropdownItems(); }

	public void setItems(ArrayList theItems) { setDropdownItems(theItems); }

	/** As 003's copy reads the items: one per line, "name<valueDelimiter>value" or the name alone. */
	public void setItemsFromText(String itemsText, String valueDelimiter)
	{
		ArrayList items = new ArrayList(5);
		StringTokenizer lines = new StringTokenizer(itemsText, "\n");
		while (lines.hasMoreTokens())
		{
			String str = lines.nextToken().trim();
			int sep = str.indexOf(valueDelimiter);
			if (sep > 0)
				items.add(new DropdownItem(str.substring(0, sep), str.substring(sep + valueDelimiter.length()).trim()));
			else if (!str.equals(""))
				items.add(new DropdownItem(str, str));
		}
		setDropdownItems(items);
	}

	/** As 003's copy writes the items: each on a line of its own, read back by setItemsFromText. */
	public String getItemsAsText(String valueDelimiter)
	{
		StringBuffer itemStr = new StringBuffer();
		for (int i = 0; i < dropdownItems.size(); i++)
		{
			DropdownItem item = (DropdownItem) dropdownItems.get(i);
			itemStr.append(item.getItemName());
			if (!item.getItemName().equals(item.getItemValue()))
				itemStr.append(valueDelimiter).append(item.getItemValue());
			itemStr.append("\n");
		}
		return itemStr.toString();
	}

	public String getName() { return getDropdownName(); }

	public void setName(String theName) { setDropdownName(theName); }

	public PipingString getLabelPiping() { return getDropdownLabelAsPipingString(); }

	public String[] getValues() { return getItemValuesAsStringArray(); }

	public void merge(Dropdown dropdown1) { compareAndKeepText(dropdown1); }

	public void copyValues(Dropdown dropdown1, String newText) { setAllTexts(dropdown1, newText); }

	/** Label, item count and display options, as isEquivalent compares them. */
	public boolean isEquivalentSettings(Dropdown dropdown2) { return isEquivalent(dropdown2); }

	/** The index of the first item with the value, or -1. */
	public int indexOfValue(String value)
	{
		for (int i = 0; i < dropdownItems.size(); i++)
		{
			if (value.equals(((DropdownItem) dropdownItems.get(i)).getItemValue()))
				return i;
		}
		return -1;
	}

	/** Valid when every item pairs a name with a value. */
	public boolean isValid()
	{
		for (int i = 0; i < dropdownItems.size(); i++)
		{
			DropdownItem item = (DropdownItem) dropdownItems.get(i);
			if (item.getItemName() == null || item.getItemValue() == null)
				return false;
		}
		return true;
	}

	/** Set by the store: a dropdown of its own (not a question's) counts as changed. Nothing here reads it. */
	private boolean dirty;

	public void setDirty(boolean dirty) { this.dirty = dirty; }

	private void sortItems()
	{
		if (sortOn)
		{
			// String.compareTo is case-sensitive and orders by character code, so "B" sorts before
			// "a".
			Collections.sort(dropdownItems, new Comparator()
			{
				public int compare(Object obj1, Object obj2)
				{
					DropdownItem di1 = (DropdownItem) obj1;
					DropdownItem di2 = (DropdownItem) obj2;
					return di1.getItemName().compareTo(di2.getItemName());
				}
			});
		}
	}

	/**
	 * The name of the first item with the given value, or the value itself when no item has it.
	 */
	public String getItemNameByValue(String value) {
		for (int i = 0; i < dropdownItems.size(); i++) {
			DropdownItem item = (DropdownItem) dropdownItems.get(i);
			if (value.equals(item.getValue()))
				return item.getItemName();
		}
		return value;
	}

	/**
	 * The items' data variables, one line per item in list order (read back by setDropdownDataVars).
	 */
	public String getDropdownDataVars() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < dropdownItems.size(); i++) {
			DropdownItem item = (DropdownItem) dropdownItems.get(i);
			buffer.append(item.getDataVar() == null ? "" : item.getDataVar()).append("\n");
		}
		return buffer.toString();
	}

	/**
	 * Sets the items' data variables by line position; blank lines leave that item's unchanged.
	 */
	public void setDropdownDataVars(String text) {
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length && i < dropdownItems.size(); i++) {
			if (!lines[i].trim().equals(""))
				((DropdownItem) dropdownItems.get(i)).setDataVar(lines[i].trim());
		}
	}

}
