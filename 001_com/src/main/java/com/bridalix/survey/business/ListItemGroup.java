/*
 * Holds one named list and its items in a Hashtable keyed by each item's id as a Long; the caller
 * must supply the table through setItems before addItem, removeItem or getSortedItems are used.
 */
package com.bridalix.survey.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class ListItemGroup {

	private long listId;
	private String name;
	private String description;
	private Hashtable items; // list items keyed by their id

	public void setListId(long id) {
		this.listId = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setItems(Hashtable items) {
		this.items = items;
	}

	public long getListId() {
		return listId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Get List Items sorted alphabetically by name.
	 * 
	 * @return sorted List Items
	 */
	public ArrayList getSortedItems() {
		// Copies the values, so sorting never reorders or changes the table; names compare with
		// String.compareTo, so uppercase sorts before lowercase and a null name throws.
		ArrayList list = new ArrayList(items.values());
		Collections.sort(list, new Comparator() {
			public int compare(Object obj1, Object obj2) {
				ListItem item1 = (ListItem) obj1;
				ListItem item2 = (ListItem) obj2;
				return item1.getListItemName().compareTo(item2.getListItemName());
			}
		});
		return list;
	}

	public Hashtable getItems() {
		return items;
	}

	public void addItem(ListItem item) {
		// An item whose id is already present replaces the old entry, because the Long keys are
		// equal.
		items.put(new Long(item.getListItemId()), item);
	}

	public void removeItem(long id) {
		items.remove(new Long(id));
	}

}
