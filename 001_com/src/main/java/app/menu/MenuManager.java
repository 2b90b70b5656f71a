package app.menu;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.CacheRegistry;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SurveyResourceService;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TemplateRegistry;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.ChartSettings;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.TemplateList;
import com.bridalix.survey.util.Utilities;
import app.exception.SurveyException;
import app.survey.store.ReportPortalDao;
import strings.StringTable;

import java.util.ArrayList;

/**
 * MenuManager - creates, reads, updates and deletes menus. Most methods check the user's
 * permissions on the menu before doing their work.
 */
public class MenuManager
{
  /**
   * Logging.
   */
  protected static final Logger LOG = Logger.getLogger(StringTable.getString(184930));

  /**
   * The singleton instance.
   */
  private static MenuManager instance;

  /**
   * Returns instance of this class.
   * 
   * @return the instance.
   */
  public static MenuManager getInstance()
  {
    // The first call builds the instance, and the constructor stores it. Later calls return that
    // same object.
    if (instance != null)
      return instance;

    return new MenuManager();
  }

  /**
   * Private constructor enforces creating new instances via factory method. If an instance exists,
   * throws exception.
   */
  private MenuManager()
  {
    // A second construction throws, so getInstance is the only way to get a MenuManager.
    if (instance != null)
      throw new IllegalStateException(StringTable.getString(247560));

    instance = this;
  }

  /**
   * Loads a menu based on resource id, from the cache if it is there.
   * 
   * @param user the current user
   * @param resourceId the id of the menu to load
   * @return the loaded menu
   * @throws AccessDeniedException if the permission check fails
   * @throws SurveyException if loading fails
   */
  public Menu loadMenu(User2 user, long resourceId) throws AccessDeniedException, SurveyException
  {
    // The permission check runs before the cache lookup, so cached menus are checked as well.
    AccessControl.checkAccess(user, 13, resourceId, 1);

    Menu menu = CacheRegistry.getDropdownEntry(resourceId);
    if (menu != null)
      return menu;

    menu = new Menu(new ChartSettings());
    menu.setResourceId(resourceId);

    ReportPortalDao portalStore = new ReportPortalDao();
    try {
      portalStore.loadPortal(menu);
    } catch (errors.SurveyException se) {
      // The store error is rethrown with context appended and keeps its original type.
      se.appendDetail(StringTable.getString(393223));
      throw se;
    }

    // When the store gave no resource, the root template entry is used instead. setResource
    // records this as a change, so hasErrors becomes true.
    if (menu.getResource() == null)
      menu.setResource(TemplateRegistry.getInstance().getRootEntry(user, 2));

    // The menu is cached only after loading and the resource fallback are done.
    CacheRegistry.putDropdownEntry(menu);

    return menu;
  }

  /**
   * Lists resources as beans.
   * 
   * @param user the current user
   * @param resourceType the resource type
   * @param includeFolders passed on to the resource listing
   * @param selectType passed on to the resource listing
   * @return the listed resources
   * @throws SurveyException if there is a problem while retrieving the requested items
   */
  public ResourceBeanList listResourceBeans(User2 user, int resourceType, int includeFolders, int selectType) throws SurveyException
  {
    SurveyResourceService srService = SurveyResourceService.getInstance();
    try {
      return toResourceBeanList(srService.listResourceItems(user, resourceType, includeFolders, selectType));
    } catch (errors.SurveyException se) {
      se.appendDetail(StringTable.getString(393264));
      throw se;
    }
  }

  /**
   * Keeps the item order. An empty input list gives an empty ResourceBeanList.
   */
  private ResourceBeanList toResourceBeanList(ArrayList items)
  {
    ResourceBeanList beans = new ResourceBeanList();
    for (int i = 0; i < items.size(); i++) {
      beans.add(ResourceBean.convertToResourceBean((ListItem) items.get(i)));
    }
    return beans;
  }

  /**
   * Searches for resources whose name contains the search pattern.
   * 
   * @param user the user
   * @param type the resource type
   * @param pattern the pattern
   * @return the found resources (empty if none found)
   * @throws SurveyException if the search fails
   */
  public ResourceBeanList searchResources(User2 user, int type, String pattern) throws SurveyException
  {
    // On the admin path the type argument is not used; only the pattern reaches the store search.
    if (AccessControl.isSuperUser(user)) {
      // The administrator can see all data.
      ReportPortalDao dao = new ReportPortalDao();
      return toResourceBeanList(dao.searchPortals(pattern));
    }
    
    // Keep only the resources whose name contains the pattern.
    ResourceBeanList all = listResourceBeans(user, type, 0, Integer.MAX_VALUE);
    ResourceBeanList found = new ResourceBeanList();
    for (int i = 0; i < all.size(); i++) {
      ResourceBean resource = all.get(i);
      String name = resource.getResourceName();
      if (name != null) {
        // Plain substring match, so case matters. An empty pattern matches every resource that has
        // a name. Resources with a null name never match.
        if (name.indexOf(pattern) >= 0)
          found.add(resource);
      }
    }
    
    return found;
  }

  /**
   * Adds a menu.
   * 
   * @param user the current user
   * @param menu the menu to add
   * @throws IllegalArgumentException if the menu is null or its resourceId is already assigned
   * @throws SurveyException if storing fails
   */
  public void addMenu(User2 user, Menu menu) throws SurveyException
  {
    if (menu == null)
      throw new IllegalArgumentException(StringTable.getString(393117));

    // A positive resource id marks a menu that is already stored, such as one read by loadMenu.
    // Clones have id 0 and pass this check.
    if (menu.getResourceId() > 0L)
      throw new IllegalArgumentException(StringTable.getString(393165));

    // The lock holder and the version both start as the creating user's id.
    menu.setLockedBy(user.getUserId());
    menu.setVersion(user.getUserId());

    ReportPortalDao portalStore = new ReportPortalDao();
    try {
      // The insert runs first because the permission entry and both caches below read the resource
      // id after it.
      portalStore.insertPortal(menu);
    } catch (errors.SurveyException se) {
      se.appendDetail(StringTable.getString(393223));
      throw se;
    }

    // Non-admins get permission level 0 on the new menu, which is the level deleteMenu asks for.
    // Their user record is updated with it.
    if (!AccessControl.isSuperUser(user)) {
      ResourcePermissions permissions = new ResourcePermissions();
      permissions.setResourceType(13);
      permissions.setResourceId(menu.getResourceId());
      permissions.addPermission(0);

      user.insertResource(permissions);
      UserManager.updateUser(SystemGlobals.getSystemUser(), user, false, 0L);
    }

    LookupCache.store(13, menu.getResourceId(), menu.getTemplate());

    CacheRegistry.putDropdownEntry(menu);
  }

  /**
   * Creates and adds a new menu.
   * 
   * @param user the current user
   * @param templateName the template name
   * @return the newly created menu
   * @throws SurveyException if adding the menu fails
   */
  public Menu createMenu(User2 user, String templateName) throws SurveyException
  {
    ChartSettings settings = TemplateRegistry.getInstance().getRootEntry(user, 2);

    Menu menu = new Menu(settings);
    menu.setTemplate(templateName);
    // Sets the folder id to the current time, which also sets the modified flag.
    menu.setFolderId(SystemClock.getCurrentTime());

    addMenu(user, menu);

    return menu;
  }

  /**
   * Copies an existing menu.
   * 
   * @param user the current user
   * @param resourceId the resource id of the menu to copy
   * @param name the name of the copy to add
   * @return the added copy
   * @throws SurveyException if loading, cloning or adding fails
   */
  public Menu copyMenu(User2 user, long resourceId, String name) throws SurveyException
  {
    // Permission is checked here and again in loadMenu; both ask for level 1.
    AccessControl.checkAccess(user, 13, resourceId, 1);

    Menu copy = null;
    try {
      Menu menu = loadMenu(user, resourceId);
      // The clone has resource id 0 and its own items and resource, so addMenu stores it as a new
      // menu.
      copy = (Menu) menu.clone();

      // A null or empty name leaves the original's template name on the copy.
      if (!Utilities.isNullOrEmpty(name))
        copy.setTemplate(name);

      addMenu(user, copy);
    } catch (SurveyException se) {
      se.appendDetail(StringTable.getString(393073) + resourceId + StringTable.getString(336143));
      throw se;
    } catch (CloneNotSupportedException e) {
      // Wrapped so callers only see SurveyException, keeping the clone failure's message.
      SurveyException se = new SurveyException(e.getMessage());
      se.appendDetail(StringTable.getString(393073) + resourceId + StringTable.getString(336143));
      throw se;
    }

    return copy;
  }

  /**
   * Stores the menu if it has been modified or its item order has changed.
   * 
   * @param user the current user
   * @param menu the updated Menu object
   * @throws SurveyException if the menu has no resource id or storing fails
   */
  public void updateMenu(User2 user, Menu menu) throws SurveyException
  {
    // The permission check runs before the resource id check.
    AccessControl.checkAccess(user, 13, menu.getResourceId(), 2);

    if (menu.getResourceId() <= 0) {
      SurveyException se = new SurveyException(StringTable.getString(393043));
      se.appendDetail(StringTable.getString(393002));
      throw se;
    }

    ReportPortalDao portalStore = new ReportPortalDao();

    try {
      // The two blocks are independent. A menu that is both changed and reordered gets its
      // properties written and then all its items, with a cache refresh after each.
      if (menu.isModified() || menu.hasErrors()) {
        // With false, saveMenu only sets the lock fields and refreshes the cache. The store write
        // is updatePortal on the next line.
        saveMenu(user, menu, false);
        portalStore.updatePortal(menu);
        LookupCache.store(13, menu.getResourceId(), menu.getTemplate());
        CacheRegistry.refreshDropdownEntry(menu.getResourceId());
      }

      if (menu.isOrderChanged()) {
        saveMenu(user, menu, false);
        portalStore.insertAllItems(menu);
        CacheRegistry.refreshDropdownEntry(menu.getResourceId());
      }
    } catch (errors.SurveyException se) {
      se.appendDetail(StringTable.getString(393002));
      throw se;
    }
  }

  /**
   * Removes a menu and related permissions.
   * 
   * @param user the current user
   * @param resourceId the menu resource ID
   * @throws AccessDeniedException if the permission check fails
   * @throws SurveyException if removing fails
   */
  public void deleteMenu(User2 user, long resourceId) throws AccessDeniedException, SurveyException
  {
    // Deleting asks for level 0, the level addMenu grants to a non-admin creator.
    AccessControl.checkAccess(user, 13, resourceId, 0);

    ReportPortalDao portalStore = new ReportPortalDao();
    try {
      portalStore.deletePortal(resourceId);
      LookupCache.remove(13, resourceId);
      AccessControl.revokeAccess(user, 13, resourceId, false);
    } catch (errors.SurveyException se) {
      se.appendDetail(StringTable.getString(393002));
      throw se;
    }

    // Reached only when all store steps succeed. A errors.SurveyException leaves the cache entry in place.
    CacheRegistry.removeDropdownEntry(resourceId);
  }

  /**
   * Returns the templates available for user.
   * 
   * @return the templates
   */
  public TemplateList getTemplates(User2 user)
  {
    return TemplateRegistry.getInstance().getCache(user, 2);
  }

  /**
   * Adds a menu item to the end of a menu. An item without a valid level takes the level of the
   * last item, or LEVEL_SECOND in an empty menu.
   * 
   * @param user the current user
   * @param resourceId the resource id of the menu
   * @param item the menu item to add
   * @throws AccessDeniedException if the permission check fails
   * @throws SurveyException if the menu cannot be loaded or stored
   */
  public void addItem(User2 user, long resourceId, MenuItem item) throws AccessDeniedException, SurveyException
  {
    AccessControl.checkAccess(user, 13, resourceId, 2);

    try {
      Menu menu = loadMenu(user, resourceId);
      // Levels below LEVEL_SECOND are filled in here because Menu.addItem would reject them.
      // Example: last item at level 3, new item at level 0, so the new item gets level 3.
      if (item.getLevel() < Menu.LEVEL_SECOND) {
        if (menu.getItemCount() > 0) {
          item.setLevel(menu.getItem(menu.getItemCount() - 1).getLevel());
        } else {
          item.setLevel(Menu.LEVEL_SECOND);
        }
      }
      menu.addItem(item);

      ReportPortalDao portalStore = new ReportPortalDao();
      // After menu.addItem the new item is last, so its store index is itemCount - 1.
      portalStore.replaceItem(resourceId, item, menu.getItemCount() - 1);

      saveMenu(user, menu, true);
    } catch (errors.SurveyException se) {
      se.appendDetail(StringTable.getString(392851));
      throw se;
    } catch (AccessDeniedException pe) {
      pe.appendDetail(StringTable.getString(392851));
      throw pe;
    } catch (SurveyException se) {
      se.appendDetail(StringTable.getString(392851));
      throw se;
    }
  }

  /**
   * Inserts a menu item to a menu at the specified position, or adds it to the end if the position
   * is past the last item.
   * 
   * @param user the current user
   * @param resourceId the resource id of the menu
   * @param item the menu item to insert
   * @param insertAt the position at which to insert the item
   * @throws SurveyException if the menu cannot be loaded or stored
   */
  public void insertItem(User2 user, long resourceId, MenuItem item, int insertAt) throws SurveyException
  {
    try {
      Menu menu = loadMenu(user, resourceId);
      // Positions at or past the end go through addItem, which checks permission itself and fills
      // in the level.
      if (menu.getItemCount() <= insertAt) {
        addItem(user, resourceId, item);
        return;
      }

      AccessControl.checkAccess(user, 13, resourceId, 2);

      ReportPortalDao portalStore = new ReportPortalDao();
      // Written to the store before the in-memory insert. Menu.insertItem does not validate, so
      // the item's level is used as given.
      portalStore.replaceItem(resourceId, item, insertAt);
      menu.insertItem(item, insertAt);

      saveMenu(user, menu, true);
    } catch (SurveyException se) {
      se.appendDetail(StringTable.getString(392963));
      throw se;
    }
  }

  /**
   * Removes a menu item from a menu.
   * 
   * @param user the current user
   * @param menu the menu
   * @param itemIndex the index of the menu item to remove
   * @throws SurveyException if storing fails
   */
  public void refreshItem(User2 user, Menu menu, int itemIndex) throws SurveyException
  {
    AccessControl.checkAccess(user, 13, menu.getResourceId(), 2);

    ReportPortalDao portalStore = new ReportPortalDao();
    try {
      // The item id is read before removal, because removing shifts later items down one place.
      portalStore.updateItemIndex(menu.getResourceId(), menu.getItem(itemIndex).getId(), itemIndex);
      menu.removeItem(itemIndex);
      saveMenu(user, menu, true);
    } catch (SurveyException se) {
      se.appendDetail(StringTable.getString(392924));
      throw se;
    }
  }

  /**
   * Moves the item up in the menu.
   * 
   * @param user the current user
   * @param menu the menu
   * @param itemIndex the index of the selected item
   */
  public void moveItemUp(User2 user, Menu menu, int itemIndex) throws SurveyException
  {
    MenuItem item = menu.getItem(itemIndex);

    // The first item cannot move up, so it rises one level instead, never going below
    // LEVEL_SECOND. Example: level 3 becomes 2.
    if (itemIndex < 1) {
      if (item.getLevel() > Menu.LEVEL_SECOND) {
        item.setLevel(item.getLevel() - 1);
        updateMenu(user, menu);
      }

      return;
    }

    MenuItem before = menu.getItem(itemIndex - 1);
    // An item deeper than the one above first takes that item's level and stays in place. It swaps
    // only when its level is equal to or smaller than the one above. Example: above at level 1,
    // item at level 3, so the item becomes level 1.
    if (before.getLevel() < item.getLevel()) {
      item.setLevel(before.getLevel());
      updateMenu(user, menu);
    } else {
      swapItems(user, menu, itemIndex, itemIndex - 1);
    }
  }

  /**
   * Moves the item down in the menu.
   * 
   * @param user the current user
   * @param menu the menu
   * @param itemIndex the index of the selected item
   */
  public void moveItemDown(User2 user, Menu menu, int itemIndex) throws SurveyException
  {
    MenuItem item = menu.getItem(itemIndex);

    // The last item cannot move down, so it goes one level deeper instead, up to the resource
    // precision. The resource must be set for this.
    if (itemIndex >= (menu.getItemCount() - 1)) {
      if (item.getLevel() < menu.getResource().getPrecision()) {
        item.setLevel(item.getLevel() + 1);
        updateMenu(user, menu);
      }

      return;
    }

    MenuItem after = menu.getItem(itemIndex + 1);
    // If the next item is deeper, this item takes its level and stays in place; otherwise the two
    // swap. Example: item at level 1, next at level 2, so the item becomes level 2.
    if (item.getLevel() < after.getLevel()) {
      item.setLevel(after.getLevel());
      updateMenu(user, menu);
    } else {
      swapItems(user, menu, itemIndex, itemIndex + 1);
    }
  }

  /**
   * Moves the item at the first position to the second position.
   * 
   * @param user the current user
   * @param menu the menu
   * @param item1Index the position of the item to move
   * @param item2Index the position to move the item to
   */
  public void swapItems(User2 user, Menu menu, int item1Index, int item2Index) throws SurveyException
  {
    AccessControl.checkAccess(user, 13, menu.getResourceId(), 2);

    if (0L <= menu.getResourceId()) {
      // The exception is built but not thrown.
      new SurveyException(StringTable.getString(392887)).appendDetail(StringTable.getString(258458));
    }

    try {
      // saveMenu runs before the move. The in-memory move follows the store move, so a
      // errors.SurveyException from moveItem leaves the item list as it was.
      saveMenu(user, menu, true);

      ReportPortalDao portalStore = new ReportPortalDao();
      portalStore.moveItem(menu, item1Index, item2Index);
      menu.moveItem(item1Index, item2Index);
    } catch (errors.SurveyException se) {
      se.appendDetail(StringTable.getString(258458));
      throw se;
    }
  }

  /**
   * Removes all items from the menu.
   * 
   * @param user the current user
   * @param menu the menu
   * @throws SurveyException if storing fails
   */
  public void clearMenuItems(User2 user, Menu menu) throws SurveyException
  {
    AccessControl.checkAccess(user, 13, menu.getResourceId(), 2);

    try {
      ReportPortalDao portalStore = new ReportPortalDao();
      // The store items are cleared first. Menu.clearItems does not set orderChanged, and saveMenu
      // below writes the menu.
      portalStore.clearItems(menu.getResourceId());

      menu.clearItems();
      saveMenu(user, menu, true);
    } catch (errors.SurveyException se) {
      se.appendDetail(StringTable.getString(258458));
      throw se;
    }
  }

  private void saveMenu(User2 user, Menu menu, boolean checkPermissions) throws SurveyException
  {
    // The lock fields are set before any store call.
    menu.setLockedBy(user.getUserId());
    menu.setLockTime(SystemClock.getCurrentTime());

    try {
      // Only true leads to updatePortal. False just refreshes the cache entry and leaves the store
      // write to the caller.
      if (checkPermissions) {
        ReportPortalDao portalStore = new ReportPortalDao();
        portalStore.updatePortal(menu);
      }

      CacheRegistry.refreshDropdownEntry(menu.getResourceId());
    } catch (errors.SurveyException se) {
      se.appendDetail(StringTable.getString(392799));
      throw se;
    }
  }
}
