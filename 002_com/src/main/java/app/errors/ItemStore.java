/*
 * Declares storage of ScheduledTask records. A record can be added with a name, looked up by name,
 * by id or in a full list, and read or written by id as a name and a value. Records can also be
 * updated against a column name, saved, renamed and deleted.
 */
package app.errors;

import com.bridalix.survey.business.ScheduledTask;

/**
 * Persistence contract for ScheduledTask items, addressed by id except where a name is given.
 */
public abstract interface ItemStore
{
	public abstract void addItem(ScheduledTask item, String itemName)
			throws DataAccessException;

	/**
	 * An array is returned, so a single name may match several tasks or none.
	 */
	public abstract ScheduledTask[] getItemsByName(String itemName)
			throws DataAccessException;

	public abstract ScheduledTask[] listItems() throws DataAccessException;

	public abstract void updateItem(ScheduledTask item, String columnName)
			throws DataAccessException;

	public abstract String getItemName(long itemId) throws DataAccessException;

	public abstract String getItemValue(long itemId) throws DataAccessException;

	public abstract void setItemValue(long itemId, String value)
			throws DataAccessException;

	public abstract void saveItem(ScheduledTask item) throws DataAccessException;

	public abstract void deleteItem(long itemId) throws DataAccessException;

	public abstract void renameItem(long itemId, String value)
			throws DataAccessException;

	public abstract ScheduledTask getItem(long itemId) throws DataAccessException;
}
