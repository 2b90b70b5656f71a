package app.menu;

import com.bridalix.survey.util.ChartSettings;
import com.bridalix.survey.util.SystemClock;
import strings.StringTable;

import java.util.HashMap;

/**
 * A menu and its list of menu items.
 */
public class Menu implements Cloneable
{
  public static final String NAME_KEY = "name";

  public static final String HEADING_KEY = "heading";

  public static final String AUTH_PW_KEY = "auth pw";

  public static final String AUTH_PLUGIN_KEY = "auth plugin";

  public static final String AUTH_TYPE_KEY = "auth type";

  public static final String TEMPLATE_NAME_KEY = "template name";

  /**
   * The top level in the menu hierarchy.
   */
  public static final int LEVEL_TOP = 0;

  /**
   * The second level in the menu hierarchy, the lowest level an added item may have.
   */
  public static final int LEVEL_SECOND = LEVEL_TOP + 1;

  /**
   * The third level in the menu hierarchy.
   */
  public static final int LEVEL_THIRD = LEVEL_SECOND + 1;

  /**
   * The fourth level in the menu hierarchy.
   */
  public static final int LEVEL_FOURTH = LEVEL_THIRD + 1;

  /**
   * The value stored for each key in the errors map.
   */
  private static final Boolean TRUE_VALUE = new Boolean(true);

  /**
   * Changes are tracked two ways. folderId, version and resourceId set the modified flag, while
   * name, heading, mode, description, template and resource add keys to errors. updateMenu writes
   * when either shows a change.
   */
  private String name;
  
  private String heading;
  
  private int mode;

  private long folderId;

  private long version;

  private String description;

  private long resourceId;

  /**
   * The menu items as a collection.
   */
  private MenuItemList items;

  private long lockedBy;

  private long lockTime;

  private String template;

  /**
   * The underlying resource data.
   */
  private ChartSettings resource;

  private boolean modified;

  /**
   * True if the menu items have been added, replaced, inserted or removed.
   */
  private boolean orderChanged;

  /**
   * Keys of changed properties, each mapped to TRUE_VALUE. Only the keys are checked.
   */
  private HashMap errors;

  /**
   * Creates a new Menu object.
   */
  public Menu(ChartSettings settings)
  {
    resource = settings;
    items = new MenuItemList();

    errors = new HashMap();
  }

  /**
   * Returns the name of this menu.
   * 
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * Returns the heading of this menu.
   * 
   * @return the heading
   */
  public String getHeading()
  {
    return heading;
  }

  /**
   * Returns the mode of the display.
   * 
   * @return the mode of the display
   */
  public int getMode()
  {
    return mode;
  }

  /**
   * Returns the folder ID.
   * 
   * @return the folderId
   */
  public long getFolderId()
  {
    return folderId;
  }

  /**
   * Returns the version.
   * 
   * @return the version
   */
  public long getVersion()
  {
    return version;
  }

  /**
   * Returns the description.
   * 
   * @return the description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * Returns the resource ID of this menu.
   * 
   * @return the resourceId
   */
  public long getResourceId()
  {
    return resourceId;
  }

  /**
   * Returns a single menu item.
   * 
   * @param index the index of the selected menu item
   * @return the menu item
   */
  public MenuItem getItem(int index)
  {
    return items.get(index);
  }

  /**
   * Returns the items on this menu.
   * 
   * @return the items
   */
  public MenuItemList getItems()
  {
    return items;
  }

  /**
   * Returns the menu items at specified level. When the level equals the resource precision, the
   * deeper items are included as well.
   * 
   * @param level the level
   * @return a MenuItemList containing the items at the specified level
   */
  public MenuItemList getItemsAtLevel(int level)
  {
    // Example with precision 2 and items at levels 1, 2, 3, 2: asking for level 2 returns the
    // items at levels 2, 3 and 2 in list order, and level 1 returns only the first.
    MenuItemList levelItems = new MenuItemList();
    for (int i = 0; i < items.size(); i++) {
      MenuItem item = items.get(i);
      if (item.getLevel() == level)
        levelItems.add(item);

      // This is evaluated for every item, so the resource must be set whenever the menu has items.
      if (level == getResource().getPrecision())
        if (level < item.getLevel())
          levelItems.add(item);
    }
    return levelItems;
  }

  /**
   * Returns the user ID of the user who has currently locked this menu.
   * 
   * @return the lockedBy
   */
  public long getLockedBy()
  {
    return lockedBy;
  }

  /**
   * Returns the lock time.
   * 
   * @return the lockTime
   */
  public long getLockTime()
  {
    return lockTime;
  }

  /**
   * Returns the template name.
   * 
   * @return the template
   */
  public String getTemplate()
  {
    return template;
  }

  /**
   * Returns the resource of this menu.
   * 
   * @return the resource
   */
  public ChartSettings getResource()
  {
    return resource;
  }

  /**
   * Returns the number of menu items, 0 if there is no item list.
   * 
   * @return the number of menu items
   */
  public int getItemCount()
  {
    if (items == null)
      return 0;

    return items.size();
  }

  /**
   * Returns the errors.
   * 
   * @return the errors
   */
  public HashMap getErrors()
  {
    return errors;
  }

  /**
   * Sets the name of this menu.
   * 
   * @param name the name to set
   */
  public void setName(String name)
  {
    if (differs(this.name, name))
      addError(StringTable.getString(79489));

    this.name = name;
  }

  /**
   * Sets the heading of this menu.
   * 
   * @param heading the heading to set
   */
  public void setHeading(String heading)
  {
    if (differs(this.heading, heading))
      addError(StringTable.getString(79477));

    this.heading = heading;
  }

  /**
   * Sets the mode of this menu.
   * 
   * @param mode the new mode
   */
  public void setMode(int mode)
  {
    if (this.mode != mode)
      addError(StringTable.getString(79467));

    this.mode = mode;
  }

  /**
   * Sets the folder ID.
   * 
   * @param folderId the folder ID to set
   */
  public void setFolderId(long folderId)
  {
    // A raised modified flag stays raised; an unchanged folder id only renews the lock time.
    setModified(this.modified || this.folderId != folderId);

    this.folderId = folderId;
  }

  /**
   * Sets the version.
   * 
   * @param version the version to set
   */
  public void setVersion(long version)
  {
    // As in setFolderId, an unchanged version leaves the modified flag as it was.
    setModified(this.modified || this.version != version);

    this.version = version;
  }

  /**
   * Sets the description.
   * 
   * @param description the description to set
   */
  public void setDescription(String description)
  {
    if (differs(this.description, description))
      addError(StringTable.getString(79459));

    this.description = description;
  }

  /**
   * Sets the resource ID of this menu.
   * 
   * @param resourceId the resourceId to set
   */
  public void setResourceId(long resourceId)
  {
    // Always raises the modified flag, even when the id is unchanged.
    setModified(true);

    this.resourceId = resourceId;
  }

  /**
   * Adds the menu item to this menu. Null is ignored. An item with level 0 takes the level of the
   * last item, or stays 0 in an empty menu.
   * 
   * @param item the menu item to add
   */
  public void addItem(MenuItem item)
  {
    // Null returns here, before validateItem, which would otherwise throw.
    if (item == null)
      return;

    // Only level 0 is filled in; negative levels reach validateItem and are rejected. Example:
    // last item at level 2, so the new item gets 2. In an empty menu validateItem then throws.
    if (item.getLevel() == 0) {
      int level = 0;
      if (0 < getItemCount())
        level = getItem(getItemCount() - 1).getLevel();
      item.setLevel(level);
    }

    validateItem(item);

    setOrderChanged(true);

    items.add(item);
  }

  /**
   * Replaces the item on this menu.
   * 
   * @param item the menu item to set
   * @param index the index of the selected item
   */
  public void setItem(MenuItem item, int index)
  {
    // Validation runs before the flag and the list change, so a rejected item leaves the menu as
    // it was.
    validateItem(item);
    setOrderChanged(true);

    items.set(index, item);
  }

  /**
   * Inserts the menu item to this menu at specific index.
   * 
   * @param item the item to insert
   * @param index the index
   */
  public void insertItem(MenuItem item, int index)
  {
    // There is no validateItem call here, so a null item or any level is inserted as given.
    setOrderChanged(true);

    items.insert(item, index);
  }

  /**
   * Sets the user ID of the user who has currently locked this menu.
   * 
   * @param lockedBy the lockedBy to set
   */
  public void setLockedBy(long lockedBy)
  {
    this.lockedBy = lockedBy;
  }

  /**
   * Sets the lock time.
   * 
   * @param lockTime the lockTime to set
   */
  public void setLockTime(long lockTime)
  {
    this.lockTime = lockTime;
  }

  /**
   * Sets the template name.
   * 
   * @param template the template name to set
   */
  public void setTemplate(String template)
  {
    if (differs(this.template, template))
      addError(StringTable.getString(79454));

    this.template = template;
  }

  /**
   * Sets the resource; always recorded as a change.
   * 
   * @param resource the new resource
   */
  public void setResource(ChartSettings resource)
  {
    // Always recorded, even when the same object is set again.
    addError(StringTable.getString(79440));
    this.resource = resource;
  }

  /**
   * Returns true if the menu has an item with the given order value.
   * 
   * @param itemId the order value checked
   * @return true if such an item is part of this menu
   */
  public boolean hasItem(long itemId)
  {
    // Compares getOrder, not getId, and skips null entries.
    for (int i = 0; i < items.size(); i++) {
      MenuItem item = items.get(i);
      if (item != null)
        if (item.getOrder() == itemId)
          return true;
    }
    return false;
  }

  /**
   * Returns the modified flag.
   * 
   * @return the modified
   */
  public boolean isModified()
  {
    return modified;
  }

  /**
   * Returns true if any property has been recorded as changed.
   * 
   * @return true if the errors map has elements
   */
  public boolean hasErrors()
  {
    return ! errors.isEmpty();
  }

  /**
   * Returns true if the items have changed.
   * 
   * @return the orderChanged
   */
  public boolean isOrderChanged()
  {
    return orderChanged;
  }

  /**
   * Sets the flag that tells that the items of this menu have changed, and updates the lock time.
   * 
   * @param orderChanged true if the items have changed
   */
  public void setOrderChanged(boolean orderChanged)
  {
    this.orderChanged = orderChanged;
    setLockTime(SystemClock.getCurrentTime());
  }

  /**
   * Removes a menu item from this menu.
   * 
   * @param index the index of the selected item
   */
  public void removeItem(int index)
  {
    // An invalid index throws before the flag is set.
    items.remove(index);
    setOrderChanged(true);
  }

  /**
   * Return a new menu item without adding it to the menu.
   * 
   * @return the new menu item
   */
  public static MenuItem createItem()
  {
    return new MenuItem();
  }

  protected void clearItems()
  {
    // Leaves orderChanged and the lock time unchanged.
    items.clear();
  }

  protected void moveItem(int item1Index, int item2Index)
  {
    // Remove, then insert, so item2Index counts positions after the removal. Example with A, B, C:
    // moving 0 to 1 gives B, A, C, and moving 2 to 0 gives C, A, B.
    MenuItem item = getItem(item1Index);
    removeItem(item1Index);

    insertItem(item, item2Index);
  }

  /**
   * Clones this menu; the copy has no resource ID.
   */
  public Object clone() throws CloneNotSupportedException
  {
    Menu other = (Menu) super.clone();
    other.resourceId = 0;

    // super.clone copies the items reference, so it is replaced with a list of cloned items.
    other.items = (MenuItemList) items.clone();

    ChartSettings settings = getResource();
    if (settings != null)
      other.resource = (ChartSettings) settings.clone();

    // errors is not replaced, so the copy and the original share one map. The modified and
    // orderChanged flags are copied as they are.
    return other;
  }

  /**
   * Validates the menu item.
   */
  private void validateItem(MenuItem item)
  {
    if (item == null)
      throw new IllegalArgumentException(StringTable.getString(79289));

    if (item.getLevel() < LEVEL_SECOND)
      throw new IllegalArgumentException(StringTable.getString(79316));
  }

  /**
   * Checks the equality of two strings.
   * 
   * @param s1 the first to check
   * @param s2 the second to check
   * @return true if strings differ: one is null and other not, or they're both not null but not equal
   */
  private boolean differs(String s1, String s2)
  {
    // Two nulls count as equal. Otherwise String.equals decides, so case matters.
    if (s1 == null && s2 != null)
      return true;

    if (s1 == null && s2 == null)
      return false;

    // s1 is not null here.
    return ! s1.equals(s2);
  }

  /**
   * Sets the modified flag and updates the lock time.
   * 
   * @param modified the new flag value
   */
  private void setModified(boolean modified)
  {
    this.modified = modified;
    setLockTime(SystemClock.getCurrentTime());
  }

  /**
   * Records a changed property.
   * 
   * @param key the key of the property
   */
  private void addError(String key)
  {
    // A repeated key replaces its value, so the map keeps one entry per property.
    errors.put(key, TRUE_VALUE);
  }
}
