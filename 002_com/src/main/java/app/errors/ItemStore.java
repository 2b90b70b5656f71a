package app.errors;

import com.bridalix.survey.business.BaseTask;

/**
 * Persistence contract for BaseTask items, addressed by id except where a name is given.
 */
public abstract interface ItemStore
{
	public abstract void addItem(BaseTask item, String itemName)
			throws DataAccessException;

	/**
	 * Returns an array, so a name is not treated as unique.
	 */
	public abstract BaseTask[] getItemsByName(String itemName)
			throws DataAccessException;

	public abstract BaseTask[] listItems() throws DataAccessException;

	public abstract void updateItem(BaseTask item, String columnName)
			throws DataAccessException;

	public abstract String getItemName(long itemId) throws DataAccessException;

	public abstract String getItemValue(long itemId) throws DataAccessException;

	public abstract void setItemValue(long itemId, String value)
			throws DataAccessException;

	public abstract void saveItem(BaseTask item) throws DataAccessException;

	public abstract void deleteItem(long itemId) throws DataAccessException;

	public abstract void renameItem(long itemId, String value)
			throws DataAccessException;

	public abstract BaseTask getItem(long itemId) throws DataAccessException;
}
