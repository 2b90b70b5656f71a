/*
 * Forwards reads and writes to a ListItemStore and, through start and stop, registers and
 * unregisters a user under a key. The key is fixed in the constructor from a table string followed
 * by the store's version. Because of that, start and stop use the same key even if the store's
 * version changes in between. Most store accesses first pass through ensureEditable, which
 * currently checks nothing.
 */
package com.bridalix.survey.business;

import java.util.ArrayList;

import strings.StringTable;

/**
 * Wraps a list item store for a user and registers the user in the
 * user registry under a key made from the store.
 */
public class SurveyWrapper implements Lifecycle
{
	private String key;
	private UserRegistry userRegistry;

	private ListItemStore listItemStore;
	
	private User user;
	
	public SurveyWrapper(User user, ListItemStore listItemStore)
	{
		this.user = user;
		this.listItemStore = listItemStore;
		this.key = StringTable.getString(206914) + listItemStore.getVersion();
		this.userRegistry = UserRegistry.getInstance();
	}
	
	/**
	 * Sets the store's list id, the value getListId reads back.
	 */
	public void setCurrentIndex(long val) {
		listItemStore.setListId(val);		
	}
	
	/**
	 * Sets the store's label, which getDescription returns.
	 */
	public void addText(String val) throws SurveyException {
		ensureEditable();
		listItemStore.setLabel(val);
	}
	
	/**
	 * Registers the user under this wrapper's key.
	 */
	public void start() throws RegistrationException
	{
		this.userRegistry.registerUser(key, user);
	}

	/**
	 * Sets the store's item id, the value getVersion reads back.
	 */
	public void setPosition(long val) {
		listItemStore.setItemId(val);
	}
	
	public void addNumber(int val) throws SurveyException {
		ensureEditable();
		listItemStore.setSortOrder(val);
	}
	
	public void setTitle(String title) throws SurveyException {
		ensureEditable();
		listItemStore.setTitle(title);
	}
	
	/**
	 * Sets the store's next id, the value getCurrentId returns.
	 */
	public void setLimit(long limit) {
		listItemStore.setNextId(limit);
	}

	/**
	 * Looks up by id, while getItemAt looks up by key; getItems and getAllItems likewise return
	 * the items sorted by id and by key.
	 */
	public ListItem getItem(long id) throws SurveyException {
		ensureEditable();
		return listItemStore.getItemById(id);
	}
	
	public ArrayList getItems() throws SurveyException {
		ensureEditable();
		return listItemStore.getItemsSortedById();
	}
	
	public long getListId() {
		return listItemStore.getListId();		
	}
	
	public String getDescription() {
		return listItemStore.getLabel();		
	}
	
	public String getName2() {
		return key;
	}
	
	public long getVersion() {
		return listItemStore.getItemId();	
	}
	
	public int getSize() throws SurveyException
	{
		this.ensureEditable();
		return listItemStore.getSortOrder();
	}
	
	public ListItem getItemAt(long index) throws SurveyException {
		ensureEditable();
		return listItemStore.getItemByKey(index);
	}

	public long getTotal() {
		return listItemStore.getVersion();
	}
	
	public ListItemStore getData() throws SurveyException {
		ensureEditable();
		return listItemStore;
	}
	
	public String getName() {
		return listItemStore.getTitle();
	}
	
	public ArrayList getAllItems() throws SurveyException {
		ensureEditable();
		return listItemStore.getItemsSortedByKey();
	}

	public long getCurrentId() {
		return listItemStore.getNextId();
	}
	
	public void addItem(ListItem item) throws SurveyException {
		ensureEditable();
		listItemStore.addItemById(item);
	}

	public void removeItem(ListItem item) throws SurveyException {
		ensureEditable();
		listItemStore.addItemByKey(item);
	}

	/**
	 * Removes the user registered under this wrapper's key.
	 */
	public void stop() {
		userRegistry.unregisterLogin(key);
	}

	public void setSortOrder(long sortOrder) throws SurveyException {
		ensureEditable();
		listItemStore.removeItemById(sortOrder);
	}

	public void setRange(long range) throws SurveyException {
		ensureEditable();
		listItemStore.removeItemByKey(range);
	}

	/**
	 * Hook for state checks before the store is used; currently none.
	 * @throws SurveyException
	 */
	private void ensureEditable() throws SurveyException
	{		
	}

	public boolean isReady() {
		return listItemStore.isEmpty();
	}


	/**
	 * Returns the store's result for the name as is; the wrapper adds no handling of its own for a
	 * name that is not found.
	 */
	public long findIndex(String name) {
		return listItemStore.findItemIdByName(name);
	}
}
