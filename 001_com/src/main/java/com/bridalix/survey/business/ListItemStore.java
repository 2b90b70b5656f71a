package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 *   Store all items of a list.
 */
public class ListItemStore 
{
	/**
	 * The logger name comes from the shared string table.
	 */
	private static final Logger log = Logger.getLogger (StringTable.getString(1698)); 
	private long listId;                // ID of this list
	private String label;               // List label
	private long itemId;                // ID of the current item
	private int sortOrder;              // Sort order of the list
	private long version;				// Version of the list 
	private String title;               // List title
	/**
	 * Both tables are keyed by a Long built from the item's list item ID.
	 */
	private Hashtable itemsById = new Hashtable();   // Table of items by item ID
	private Hashtable itemsByKey = new Hashtable();  // Table of items by key
	private long nextId;                         // Next item ID to use

	/**
	 * Set the list ID.
	 *
	 * @param listId list Id
	 */
	public void setListId (long listId)
	{
		this.listId = listId;
	}

	/**
	 * Set the label of the list.
	 *
	 * @param aLabel list label
	 */
	public void setLabel (String aLabel)
	{
		this.label = aLabel;
	}

	/**
	 * Set the version of the list.
	 *
	 * @param version list version
	 */
	public void setVersion (long version)
	{
		this.version = version;
	}

	/**
	 * Set the item ID that is currently selected.
	 *
	 * @param aId item Id
	 */
	public void setItemId (long aId)
	{
		// An ID of 0 is only logged, never rejected. The value is stored either way.
		if( aId == 0 && version >= 0)
		{
			log.warn( StringTable.getString(161409) + title + StringTable.getString(-1354) + version);
		}
		this.itemId = aId;
	}

	/**
	 * Set the sort order of this list.
	 *
	 * @param aSort sort order
	 */
	public void setSortOrder (int aSort)
	{
		this.sortOrder = aSort;
	}

	/**
	 * Set the title of the list.
	 *
	 * @param aTitle list title
	 */
	public void setTitle (String aTitle)
	{
		this.title = aTitle;
	}

	/**
	 * Set the next available list item ID that can be assigned to a new item.
	 *
	 * @param aId item Id
	 */
	public void setNextId (long aId)
	{
		this.nextId = aId;
	}

	/**
	 * Get an item by ID from this table.
	 *
	 * @param id item Id
	 */
	public ListItem getItemById (long id)
	throws SurveyException
	{
		// Returns null when no item has this ID. Long keys compare by value, so a fresh Long finds
		// the stored entry.
		return (ListItem)itemsById.get (new Long(id));
	}

	/**
	 * Get the items stored by ID, sorted according to the list's sort order.
	 *
	 * @return - the list of items with sortOrder
	 */
	public ArrayList getItemsSortedById ()
	{
		// Copies the values into a new list, so sorting or changing it leaves the table untouched.
		ArrayList vec = new ArrayList(itemsById.values());
		Utilities.sortList(vec, sortOrder);
		return vec;
	}

	/**
	 * Get the list ID.
	 *
	 * @return - the list ID
	 */
	public long getListId ()
	{
		return listId;
	}

	/**
	 * Get the label of the list.
	 *
	 * @return - list label
	 */
	public String getLabel ()
	{
		return label;
	}

	/**
	 * Get the item ID that is currently selected.
	 *
	 * @return - Item Id
	 */
	public long getItemId ()
	{
		return itemId;
	}

	/**
	 * Get the capacity.
	 *
	 * @return Capacity
	 */

	public int getCapacity()
	{
		// Fixed at 5 * 1024 = 5120, whatever the number of items.
		return 5*1024;
	}

	/**
	 * Get the sort order of this list.
	 *
	 * @return - sort order
	 */
	public int getSortOrder ()
	{
		return sortOrder;
	}

	/**
	 * Get an item by key from this table.
	 *
	 * @param key ID
	 * @see getItemById
	 */
	public ListItem getItemByKey (long key)
	throws SurveyException
	{
		return (ListItem)itemsByKey.get (new Long(key));
	}

	/**
	 * Get the version of the list.
	 *
	 * @return - list version
	 */
	public long getVersion ()
	{
		return version;
	}

	/**
	 * Get the title of the list.
	 *
	 * @return - list title
	 */
	public String getTitle ()
	{
		return title;
	}

	/**
	 * Get the items stored by key, sorted according to the list's sort order.
	 *
	 * @return - table with key
	 */
	public ArrayList getItemsSortedByKey ()
	{
		ArrayList vec = new ArrayList( itemsByKey.values());
		Utilities.sortList(vec, sortOrder);
		return vec;
	}

	/**
	 * Get the next available list item ID that can be assigned for a new item.
	 *
	 * @return - next item ID
	 */
	public long getNextId ()
	{
		return nextId;
	}

	/**
	 * Add an item to this table (by item ID).
	 *
	 * @param anItem item
	 */
	public void addItemById (ListItem anItem)
	{
		// An item with an ID already present replaces the earlier one.
		itemsById.put (new Long(anItem.getListItemId()), anItem);
	}

	/**
	 * Add an item to this table (by key).
	 *
	 * @param anItem item
	 */
	public void addItemByKey (ListItem anItem)
	{
		// The key stored here is the item's list item ID, the same value addItemById uses.
		itemsByKey.put (new Long(anItem.getListItemId()), anItem);
	}

	/**
	 * Remove an item from this table (by its ID).
	 *
	 * @param id item Id
	 */
	public void removeItemById (long id)
	{
		// Removing an ID that is not present does nothing.
		itemsById.remove (new Long(id));
	}

	/**
	 * Remove an item from this table (by its key).
	 *
	 * @param key item Id
	 */
	public void removeItemByKey (long key)
	{
		itemsByKey.remove (new Long (key));
	}

	/**
	 * Find the listItemId from the item's name.
	 *
	 * @param str item name
	 */
	public long findItemIdByName (String str)
	{
		// A null name gives 0, the same result as no match, so callers cannot tell the two apart.
		if (str == null)
		{
			return 0;
		}

		long listItemId = 0;

		// Only the by-ID table is searched. Hashtable order is unspecified, so if two items share
		// a name, either ID may come back.
		Iterator iterator = itemsById.values().iterator();
		while (iterator.hasNext())
		{
			ListItem listItem = (ListItem) iterator.next();
			
			if ( str.equals( listItem.getListItemName()))
			{
				listItemId = listItem.getListItemId();
				break;
			}
		}

		return listItemId;
	}
	
	/**
	 * Check whether this store holds no items.
	 */
	public boolean isEmpty() {
		// True only when both tables are empty. The sorted copies are used just for their sizes
		// and are never null.
		ArrayList iK= getItemsSortedByKey();
		ArrayList iI= getItemsSortedById();
		if(iK != null && 0 < iK.size())
		{
			return false;
		}
		if(iI != null && 0 < iI.size())
		{
			return false;
		}
		return true;
	}
}
