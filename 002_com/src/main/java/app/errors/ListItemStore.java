package app.errors;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ListItemGroup;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * List entries are stored as ListItemGroup records keyed by permissionId. Links between a
 * list item and an item are added and removed on their own.
 */
public abstract interface ListItemStore
{
	public abstract Hashtable getListItems(long itemId)
			throws DataAccessException;

	public abstract void addListEntry(ListItemGroup permission)
			throws DataAccessException;

	public abstract ListItemGroup getListEntry(long permissionId)
			throws DataAccessException;

	public abstract ListItem getListItem(long permissionId)
			throws DataAccessException;

	public abstract ArrayList listAllEntries() throws DataAccessException;

	public abstract void deleteListEntry(long permissionId)
			throws DataAccessException;

	public abstract void updateListEntry(ListItemGroup permission)
			throws DataAccessException;

	public abstract void addListItemLink(long listItemId, long itemId)
			throws DataAccessException;

	public abstract void removeListItemLink(long listItemId, long itemId)
			throws DataAccessException;
}
