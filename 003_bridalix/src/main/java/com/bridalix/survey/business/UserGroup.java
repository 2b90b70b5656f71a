package com.bridalix.survey.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * User group object.
 */
public class UserGroup {

	private long userGroupId;
	private String name;
	private String description;
	/**
	 * Maps a Long list item id to its ListItem. It stays null until setItems is called, which
	 * addItem, removeItem and getSortedItems rely on.
	 */
	private Hashtable items;
	
	/**
	 * Sets the value of the userGroupId property.
	 * 
	 * @param userGroupId a long value.
	 */
	public void setUserGroupId(long userGroupId) {
		this.userGroupId = userGroupId;
	}
	
	/**
	 * Sets the value of the name property.
	 *
	 * @param name a String value.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Sets the value of the description property.
	 *
	 * @param description a String value.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Sets the value of the items property.
	 *
	 * @param items a Hashtable of <code>ListItem</code>
	 * objects.
	 */
	public void setItems(Hashtable items) {
		this.items = items;
	}
	
	/**
	 * Returns the value of the userGroupId property.
	 * 
	 * @return a long value.
	 */
	public long getUserGroupId() {
		return userGroupId;
	}
	
	/**
	 * Returns the value of the name property.
	 *
	 * @return a String value.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the value of the description property.
	 *
	 * @return a String value.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns this <code>UserGroup</code> item's
	 * sorted by the list item name.
	 * 
	 * @return an ArrayList of <code>ListItem</code> objects.
	 */
	public ArrayList getSortedItems() {
		// Copies the values into a new list, so sorting leaves the table untouched. Items with
		// equal names keep the table's iteration order, which Hashtable does not fix.
		ArrayList result = new ArrayList(items.values());
		Collections.sort(result, new ListItemNameComparator(this));
		return result;
	}
	
	/**
	 * Returns the value of the items property.
	 *
	 * @return an Hashtable of <code>ListItem</code> objects.
	 */
	public Hashtable getItems() {
		return items;
	}
	
	public void addItem(ListItem listItem) {
		// Keyed by the boxed id, so adding an item with an existing id replaces the old one.
		items.put(new Long(listItem.getListItemId()), listItem);
	}
	
	/**
	 * Removing an id that is not present does nothing.
	 */
	public void removeItem(long listItemId) {
		items.remove(new Long(listItemId));
	}

}
