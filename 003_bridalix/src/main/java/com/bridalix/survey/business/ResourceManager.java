package com.bridalix.survey.business;

import com.bridalix.survey.business.invitation.InviteeListInviteeReader;
import com.bridalix.survey.business.invitation.ReferenceEventListener;
import com.bridalix.survey.business.invitation.ReferenceListener;
import com.bridalix.survey.business.invitation.InviteeExportOptions;
import com.bridalix.survey.business.invitation.InviteeExporter;
import com.bridalix.survey.business.invitation.InviteeImportTracker;
import com.bridalix.survey.business.invitation.InviteeImporter;
import com.bridalix.survey.business.invitation.InviteeList;
import com.bridalix.survey.database.DropdownDB;
import com.bridalix.survey.database.HeaderFooterDB;
import com.bridalix.survey.database.InviteeListDb;
import com.bridalix.survey.database.ReportPortalDB;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.ItemList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.ReferenceCounter;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.util.ArrayList;

/**
 * This class contains supplementary "resource" functionality. 
 */
public class ResourceManager implements ReferenceListener, ReferenceEventListener {
	
    protected static Logger log = Logger.getLogger("com.bridalix.survey.business.ResourceManager");

    /**
     * Single shared instance; only the private constructor sets it, and a second construction is
     * refused.
     */
    private static ResourceManager instance;
    
    /**
     * This counter keeps count of how many references each list has.
     */
    private ReferenceCounter listReferences;
    
    /**
     * This counter keeps count of how many references each invitee has.
     */
    private ReferenceCounter inviteeReferences;
    
	/**
	 * Initialize the ResourceManager
	 */
	private ResourceManager() {
		// A second construction throws IllegalStateException, so getInstance is the way in. Both
		// counters start empty and are filled only by the reference callbacks below.
		if (instance == null) {
			instance = this;
			listReferences = new ReferenceCounter();
			inviteeReferences = new ReferenceCounter();
		} else
			throw new IllegalStateException("A ResourceManager instance is already created");
		
	}

	/**
	 * Returns the one and only instance of the ResourceManager
	 */
	public static ResourceManager getInstance() {
		// On the first call the constructor stores the new object in instance itself.
		if (instance != null)
			return instance;
		else
			return new ResourceManager();
	}

	/**
	 * Returns the Dropdown with given id.
	 * 
	 * @param user the user who wants the dropdown.
	 * @param dropdownId id of the dropdown to be returned.
	 * @return the Dropdown
	 * @throws NullPointerException is thrown if dropdown does not exist.
	 * @throws SurveySecurityException is thrown if user does not have view access to the dropdown or if the dropdown
	 * is not valid.
	 * @throws SurveyException is thrown if db problems.
	 */
	public Dropdown getDropdown(User2 user, long dropdownId) {
		try {
			Dropdown dropdown;

			// Access is checked before any cache or database lookup, so a denied user never causes
			// a load. Level 1 is the view level named in the javadoc.
			AccessControl.checkAccess(user, 5, dropdownId, 1);
			try { 
				dropdown = CacheManager.getDropdown(dropdownId); 
				// On a cache miss the dropdown is loaded from the database and cached. Caching
				// happens before the validity check, so an invalid dropdown stays cached and is
				// rejected again on every call.
				if (dropdown == null) {
					dropdown = (new DropdownDB()).load(dropdownId, null);
					CacheManager.putDropdown(dropdown);
				}
			}
			catch (PersistenceException e) {
				e.addMethodCallTrace("ResourceManager.getDropdown()");
				throw (e);
			}
			//a dropdown with wrongly paired items is not valid
			if (!dropdown.isValid())
				throw new SurveySecurityException();

			return dropdown;
		}
		catch (Throwable t) {
			// Every Throwable, checked ones included, leaves this method unchanged and without a
			// throws clause.
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Get a list of Dropdowns
	 *
	 * @return ArrayList containing ListItem's of Dropdowns.
	 */
	public ArrayList getDropdownList(User2 user, int permission) {
		// Super users get the full list from the database. Everyone else gets one ListItem per
		// accessible id, named from the name cache, and that name may be null when none is known.
		if (AccessControl.isSuperUser(user))
			return new DropdownDB().loadList();

		ArrayList ids = AccessControl.listAccessibleResourceIds(user, 5, permission);
		ArrayList list = new ArrayList(ids.size());
		Long id;
		for (int a = 0; a < ids.size(); a++) {
			id = (Long)ids.get(a);
			list.add(new ListItem(id.longValue(), ResourceNameManager.getResourceName(5, id)));
		}
		return list;
	}
	
	/**
	 * Get number of dropdowns user is able to access.
	 * 
	 * @return number of dropdowns user is able to access.
	 */
	public int getDropdownCount(User2 user, int permission) {
		// For super users the count is the size of the type 5 name cache, not a database count, so
		// it matches whatever the cache holds.
		if (AccessControl.isSuperUser(user))
			return CacheManager.getResourceCacheSize(5);
		
		return AccessControl.listAccessibleResourceIds(user, 5, permission).size();
		
	}

	/**
	 * Returns the HeaderFooter with given id.
	 */
	public ItemDescriptor getHeader(User2 user, long headerId) {
		try {
			AccessControl.checkAccess(user, 6, headerId, 1);
			try {
				return (new HeaderFooterDB()).load(headerId);
			}
			catch (PersistenceException e) {
				e.addMethodCallTrace("ResourceManager.getHeader()");
				throw (e);
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

    /**
     * Returns the tablet header with given id.
     */
    public ItemDescriptor getTabletHeader(User2 user, long headerId) throws PersistenceException {
        // Unlike getHeader, this method declares PersistenceException and does not use
        // rethrowUnchecked. Failures from checkAccess propagate as they are.
        AccessControl.checkAccess(user, 16, headerId, 1);
        try {
            return (new HeaderFooterDB()).load(headerId);
        }
        catch (PersistenceException e) {
            e.addMethodCallTrace("ResourceManager.getTabletHeader()");
            throw (e);
        }
    }

    /**
     * Returns the mobile header with given id.
     */
    public ItemDescriptor getMobileHeader(User2 user, long headerId) throws PersistenceException {
        AccessControl.checkAccess(user, 17, headerId, 1);
        try {
            return (new HeaderFooterDB()).load(headerId);
        }
        catch (PersistenceException e) {
            e.addMethodCallTrace("ResourceManager.getMobileHeader()");
            throw (e);
        }
    }

	/**
	 * Get a list of Headers
	 *
	 * @return ArrayList containing ListItem's of Headers.
	 */
	public ArrayList getHeaderList(User2 user, int permission) {
		// Super users get HeaderFooterDB list kind 1. The tablet, mobile and footer lists below do
		// the same with kinds 3, 5 and 2.
		if (AccessControl.isSuperUser(user))
			return (new HeaderFooterDB()).loadList(1);

		ArrayList ids = AccessControl.listAccessibleResourceIds(user, 6, permission);
		ArrayList list = new ArrayList(ids.size());
		Long id;
		for (int a = 0; a < ids.size(); a++) {
			id = (Long)ids.get(a);
			list.add(new ListItem(id.longValue(), ResourceNameManager.getResourceName(6, id)));
		}
		return list;
	}

    /**
     * Get a list of tablet headers
     *
     * @return ArrayList containing ListItem's of tablet headers.
     */
    public ArrayList getTabletHeaderList(User2 user, int permission) {
        if (AccessControl.isSuperUser(user))
            return (new HeaderFooterDB()).loadList(3);

        ArrayList ids = AccessControl.listAccessibleResourceIds(user, 16, permission);
        ArrayList list = new ArrayList(ids.size());
        Long id;
        for (int a = 0; a < ids.size(); a++) {
            id = (Long)ids.get(a);
            list.add(new ListItem(id.longValue(), ResourceNameManager.getResourceName(16, id)));
        }
        return list;
    }

    /**
     * Get a list of mobile headers
     *
     * @return ArrayList containing ListItem's of mobile headers.
     */
    public ArrayList getMobileHeaderList(User2 user, int permission) {
        if (AccessControl.isSuperUser(user))
            return (new HeaderFooterDB()).loadList(5);

        ArrayList ids = AccessControl.listAccessibleResourceIds(user, 17, permission);
        ArrayList list = new ArrayList(ids.size());
        Long id;
        for (int a = 0; a < ids.size(); a++) {
            id = (Long)ids.get(a);
            list.add(new ListItem(id.longValue(), ResourceNameManager.getResourceName(17, id)));
        }
        return list;
    }

	/**
	 * Get number of headers user is able to access.
	 * 
	 * @return number of headers user is able to access.
	 */
	public int getHeaderCount(User2 user, int permission) {
		if (AccessControl.isSuperUser(user))
			return CacheManager.getResourceCacheSize(6);
		
		return AccessControl.listAccessibleResourceIds(user, 6, permission).size();
		
	}

	/**
	 * Get number of tablet headers user is able to access.
	 * 
	 * @return number of tablet headers user is able to access.
	 */
	public int getTabletHeaderCount(User2 user, int permission) {
		if (AccessControl.isSuperUser(user))
			return CacheManager.getResourceCacheSize(16);
		return AccessControl.listAccessibleResourceIds(user, 16, permission).size();
	}

    /**
     * Get number of mobile headers user is able to access.
     * 
     * @return number of mobile headers user is able to access.
     */
    public int getMobileHeaderCount(User2 user, int permission) {
        if (AccessControl.isSuperUser(user))
            return CacheManager.getResourceCacheSize(17);
        return AccessControl.listAccessibleResourceIds(user, 17, permission).size();
    }

	/**
	 * Returns the Footer with given id.
	 */
	public ItemDescriptor getFooter(User2 user, long footerId) {
		try {
			AccessControl.checkAccess(user, 7, footerId, 1);
			try {	
				return (new HeaderFooterDB()).load(footerId);
			}
			catch (PersistenceException e) {
				e.addMethodCallTrace("ResourceManager.getFooter()");
				throw (e);
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Get a list of Footers
	 *
	 * @return ArrayList containing ListItem's of Footers.
	 */
	public ArrayList getFooterList(User2 user, int permission) {
		if (AccessControl.isSuperUser(user))
			return (new HeaderFooterDB()).loadList(2);

		ArrayList ids = AccessControl.listAccessibleResourceIds(user, 7, permission);
		ArrayList list = new ArrayList(ids.size());
		Long id;
		for (int a = 0; a < ids.size(); a++) {
			id = (Long)ids.get(a);
			list.add(new ListItem(id.longValue(), ResourceNameManager.getResourceName(7, id)));
		}
		return list;
	}

	/**
	 * Get number of footers user is able to access.
	 * 
	 * @return number of footers user is able to access.
	 */
	public int getFooterCount(User2 user, int permission) {
		if (AccessControl.isSuperUser(user))
			return CacheManager.getResourceCacheSize(7);
		
		return AccessControl.listAccessibleResourceIds(user, 7, permission).size();
		
	}
	
	/**
	 * Returns the InviteeList with given id. The inviteeList returned does not contain any invitees.
	 * 
	 * @param inviteeListId editor uses this id to retrieve inviteeList.
	 * @return the InviteeList.
	 */
	public InviteeList getInviteeList(User2 user, long inviteeListId){
		try {
			try {
				// The access check sits inside the persistence try, so only persistence failures
				// get this method's trace. The returned list holds no invitees.
				AccessControl.checkAccess(user, 9, inviteeListId, 1);
				return (new InviteeListDb()).loadList(inviteeListId);
			}
			catch (PersistenceException e) {
				e.addMethodCallTrace("ResourceManager.getInviteeList()");
				throw (e);
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}
	
	/**
	 * Returns a list of ListItems containing name and id of all inviteeLists user has access to. Please
	 * note the InviteeListItems are not actual inviteeLists but ListItems!
	 */
	public ArrayList getInviteeLists(User2 user, int permission) {
		if (AccessControl.isSuperUser(user))
			return (new InviteeListDb()).loadListItems();
		
		ArrayList ids = AccessControl.listAccessibleResourceIds(user, 9, permission);
		ArrayList list = new ArrayList(ids.size());
		Long id;
		for (int a = 0; a < ids.size(); a++) {
			id = (Long)ids.get(a);
			list.add(new ListItem(id.longValue(), ResourceNameManager.getResourceName(9, id)));
		}
		return list;
	}

	/**
	 * Get number of inviteeLists user is able to access.
	 * 
	 * @return number of inviteeLists user is able to access.
	 */
	public int getInviteeListCount(User2 user, int permission) {
		if (AccessControl.isSuperUser(user))
			return CacheManager.getResourceCacheSize(9);
		
		return AccessControl.listAccessibleResourceIds(user, 9, permission).size();
		
	}
	
	/**
	 * Get number of invitees in an inviteeList.
	 * 
	 * @param inviteeListId id of the inviteeList
	 * @return number of invitees in given inviteeList
	 */
	public int getInviteeCount(User2 user, long inviteeListId) {
		// There is no try block here, so whatever checkAccess or the database count throws
		// propagates directly.
		AccessControl.checkAccess(user, 9, inviteeListId, 1);
		return new InviteeListDb().getInviteeCount(inviteeListId);
	}
	
	/**
	 * Returns a list of ListItems containing name and id of all surveys user has access to. Please
	 * note these are not actual surveys but ListItems!
	 */
	public ArrayList getAccessibleSurveys(User2 user, int permission) {
		// Folder -2 supplies the surveys, and each one is then filtered by access on resource type
		// 10. Super users are filtered as well, unlike in getAccessibleSurveyCount.
		ArrayList all = SurveyManager2.getSurveyFolder(user, -2L).getSurveys();
		ArrayList accessible = new ArrayList();
		ListItem li;
		for (int i = 0; i < all.size(); i++) {
			li = (ListItem)all.get(i);
			if (AccessControl.hasAccess(user, 10, li.getListItemId(), permission))
				accessible.add(li);
		}
		return accessible;
	}

	/**
	 * Returns number of surveys user has access to.
	 */
	public int getAccessibleSurveyCount(User2 user, int permission) {
		ArrayList all = SurveyManager2.getSurveyFolder(user, -2L).getSurveys();
		int result = 0;
		
		// Super users skip the per-survey check and count every survey in the folder.
		if (AccessControl.isSuperUser(user))
			return all.size();
		
		ListItem li;
		for (int i = 0; i < all.size(); i++) {
			li = (ListItem)all.get(i);
			if (AccessControl.hasAccess(user, 10, li.getListItemId(), permission))
				result++;
		}
		return result;
	}

    /**
     * Get a list of Portal pages
     *
     * @return ArrayList containing ListItem's of Portal pages.
     */
    public ArrayList getResourceList(User2 user, int permission, int maxRows, int sorting) {
        // maxRows and sorting only affect the super user path. The filtered path returns every
        // accessible id in the order AccessControl gives.
        if (AccessControl.isSuperUser(user))
            return new ReportPortalDB().loadList(maxRows, sorting);

        ArrayList ids = AccessControl.listAccessibleResourceIds(user, 13, permission);
        ArrayList list = new ArrayList(ids.size());
        Long id;
        for (int a = 0; a < ids.size(); a++) {
            id = (Long)ids.get(a);
            list.add(new ListItem(id.longValue(), ResourceNameManager.getResourceName(13, id)));
        }
        return list;
    }

    /**
     * Get number of portal pages user is able to access.
     * 
     * @return number of portal pages user is able to access.
     */
    public int getResourceCount(User2 user, int permission) {
        if (AccessControl.isSuperUser(user)) {
            return new ReportPortalDB().getCount();
        }

        ArrayList ids = AccessControl.listAccessibleResourceIds(user, 13, permission);
        // Here a null id list counts as zero. The other count methods call size() without this
        // guard.
        if (ids == null) {
            return 0;
        }

        return ids.size();
    }
    
    /**
	 * After this method is called the dropdown is saved with the next id in sequence and given the user
	 * full access to it.
	 * @param user the user who created the dropdown.
	 * @param dropdown a dropdown object converted from DropdownItem
	 * @throws SurveyException is thrown if a database problem
	 */
	public void createDropdown(User2 user, Dropdown dropdown) {
		try {
			try {
				(new DropdownDB()).create(dropdown);
				// The database create assigns the id, so every step below reads getDropdownId()
				// only after it. If a later step throws, the stored dropdown stays; nothing here
				// undoes it.
				CacheManager.putDropdown(dropdown);
					
				//give full access permissions to user to the newly created dropdown
	            ResourcePermissions rp = new ResourcePermissions();
	            // Permission 0 is the full access the javadoc promises. It is also the level
	            // deleteDropdown requires, so the creator may later delete it.
	            rp.setResourceType(5);
	            rp.setResourceId(dropdown.getDropdownId());
	            rp.addPermission(0);
	            // The grant is persisted by saving the user with the system user as the acting
	            // user.
	            user.insertResource(rp);
				
				//save user
				UserManager.updateUser(SystemGlobals.getSystemUser(), user, false, 0L);

	            //cache name
	            ResourceNameManager.setResourceName(5,
	                    dropdown.getDropdownId(), dropdown.getName());
			}
			catch (PersistenceException e) {
				e.addMethodCallTrace("ResourceManager.createDropdown()");
				throw e;
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}
	
	/**
	 * Creates a new Header or a Footer.
	 */
	public void createHeaderFooter(User2 user, ItemDescriptor headerFooter){
		try {
			try {
				
				HeaderFooterDB db = new HeaderFooterDB();
				db.create(headerFooter);
				
				// Item type 2 is registered as footer resource 7. Every other type is registered
				// as header resource 6.
				int resourceType = 6;
				if (headerFooter.getType() == 2)
					resourceType = 7;
					
				//give full access permissions to user to the newly created header or footer
	            ResourcePermissions rp = new ResourcePermissions();
	            rp.setResourceType(resourceType);
	            rp.setResourceId(headerFooter.getId());
	            rp.addPermission(0);
	            user.insertResource(rp);
					
				//save user	
				UserManager.updateUser(SystemGlobals.getSystemUser(), user, false, 0L);
					
	            //cache name
	            ResourceNameManager.setResourceName(resourceType,
	                    headerFooter.getId(), headerFooter.getName());
			}
			catch (PersistenceException e) {
				e.addMethodCallTrace("ResourceManager.createHeaderFooter()");
				throw e;
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}
	
	/**
	 * After this method is called the inviteeList is saved with the next id in sequence and given the user
	 * full access to it.
	 * @param user the user who created the inviteeList.
	 * @param inviteeList inviteeList containing name of the inviteeList.
	 * @throws SurveyException is thrown if a database problem
	 */
	public void createInviteeList(User2 user, InviteeList inviteeList){
		try {
			try {
	            // createList gives the list its id, which the permission and the name cache below
	            // rely on.
	            new InviteeListDb().createList(inviteeList);

	            //give full access permissions to user to the newly created inviteeList
	            ResourcePermissions rp = new ResourcePermissions();
	            rp.setResourceType(9);
	            rp.setResourceId(inviteeList.getInviteeListId());
	            rp.addPermission(0);
	            user.insertResource(rp);
	            //save user
	            UserManager.updateUser(SystemGlobals.getSystemUser(), user, false, 0L);

	            //cache name
	            ResourceNameManager.setResourceName(9,
	                    inviteeList.getInviteeListId(), inviteeList.getName());
			}
			catch (PersistenceException e) {
				e.addMethodCallTrace("ResourceManager.createinviteeList()");
				throw e;
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Deletes the dropdown from the database and revokes all accesses to it.
	 * @param user the user who wants this deletion to happen.
	 * @param dropdownId id of the dropdown to be deleted.
	 * @throws SurveyException is thrown if db problems
	 * @throws SurveySecurityException is thrown if user does not have access to delete the dropdown
	 */
	public void deleteDropdown(User2 user, long dropdownId) {
		try {
			AccessControl.checkAccess(user, 5, dropdownId, 0);
			try {
				// The cached dropdown is dropped before the database delete. If the delete fails,
				// the cache is merely empty and the next getDropdown reloads it.
				CacheManager.removeDropdown(dropdownId);
				(new DropdownDB()).delete(dropdownId, null);
	            // The name is removed and access revoked only after the database delete has
	            // succeeded.
	            ResourceNameManager.removeResourceName(5, dropdownId);
				AccessControl.revokeAccess(user, 5, dropdownId, false);
			}
			catch (PersistenceException e) {
				e.addMethodCallTrace("ResourceManager.deleteDropdown()");
				throw e;
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Deletes the header or footer from the database and revokes all accesses to it.
	 * @param user the user who wants this deletion to happen.
	 * @param headerFooterId id of the header or footer to be deleted.
	 * @param type the type of the item to be deleted.
	 * @throws SurveyException is thrown if db problems
	 * @throws SurveySecurityException is thrown if user does not have access to delete the item
	 */
	public void deleteHeaderFooter(User2 user, long headerFooterId, int type) {
		try {
			// Type 2 is checked and revoked as footer resource 7, every other type as header
			// resource 6. HeaderFooterDB.delete receives the raw type.
			int resourceType = 6;
			if (type == 2)
				resourceType = 7;	
				
			AccessControl.checkAccess(user, resourceType, headerFooterId, 0);
			try {
				(new HeaderFooterDB()).delete(headerFooterId, type);
	            ResourceNameManager.removeResourceName(resourceType, headerFooterId);
				AccessControl.revokeAccess(user, resourceType, headerFooterId, false);
			}
			catch (PersistenceException e) {
				e.addMethodCallTrace("ResourceManager.deleteHeaderFooter()");
				throw e;
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Deletes the inviteeList from the database and revokes all accesses to it.
	 * @param user the user who wants this deletion to happen.
	 * @param inviteeListId id of the inviteeList to be deleted.
	 * @throws SurveyException is thrown if db problems
	 * @throws SurveySecurityException is thrown if user does not have access to delete the inviteeList
	 */
	public void deleteInviteeList(User2 user, long inviteeListId) {
		try {
			AccessControl.checkAccess(user, 9, inviteeListId, 0);
			try {
				(new InviteeListDb()).deleteList(inviteeListId);
	            ResourceNameManager.removeResourceName(9, inviteeListId);
				AccessControl.revokeAccess(user, 9, inviteeListId, false);
			}
			catch (PersistenceException e) {
				e.addMethodCallTrace("ResourceManager.deleteInviteeList()");
				throw e;
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Deletes all invitees from an inviteeList.
	 * @param user the user who wants this deletion to happen.
	 * @param inviteeListId id of the inviteeList whose invitees are to be deleted.
	 * @throws SurveyException is thrown if db problems
	 * @throws SurveySecurityException is thrown if user does not have access to delete from the inviteeList
	 */
	public void deleteInvitees(User2 user, long inviteeListId) {
		try {
			// Emptying a list needs level 0, the same level as deleting the whole list.
			AccessControl.checkAccess(user, 9, inviteeListId, 0);
			try {
				(new InviteeListDb()).deleteInvitees(inviteeListId);
			}
			catch (PersistenceException e) {
				e.addMethodCallTrace("ResourceManager.deleteInvitees()");
				throw e;
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Replaces an old Dropdown with a new one. The user must have edit access to the dropdown.
	 * @param user the user who wants to update Dropdowns.
	 * @param dropdown the dropdown with new information.
	 * @throws SurveyException if database exception occurs.
	 * @throws SurveySecurityException if user has no edit access to the dropdown.
	 */
	public void updateDropdown(User2 user, Dropdown dropdown) {
		try {
			long dropdownId = dropdown.getDropdownId();
				
			// Level 2 is the edit level named in the javadoc.
			AccessControl.checkAccess(user, 5, dropdownId, 2);
			try {
				(new DropdownDB()).update(dropdown, null);

	            //update names
	            CacheManager.removeDropdown(dropdownId);
	            // The cached dropdown was removed rather than replaced, so the next getDropdown
	            // reloads the saved version from the database.
	            ResourceNameManager.setResourceName(5,
	                    dropdownId, dropdown.getName());
			}
			catch (PersistenceException e) {
				e.addMethodCallTrace("ResourceManager.updateDropdown()");
				throw e;
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Replaces an old InviteeList with a new one. The user must have edit access to the inviteeList.
	 * @param user the user who wants to update inviteeLists.
	 * @param inviteeList the inviteeList with new information.
	 * @throws SurveyException if database exception occurs.
	 * @throws SurveySecurityException if user has no edit access to the inviteeList.
	 */
	public void updateInviteeList(User2 user, InviteeList inviteeList) {
		try {
			long inviteeListId = inviteeList.getInviteeListId();
				
			AccessControl.checkAccess(user, 9, inviteeListId, 2);
			try {
				(new InviteeListDb()).updateList(inviteeList);
	                
	            // The cached name follows the saved one, so ListItems built from the cache show
	            // the new name.
	            ResourceNameManager.setResourceName(9,
	                    inviteeListId, inviteeList.getName());
			}
			catch (PersistenceException e) {
				e.addMethodCallTrace("ResourceManager.updateinviteeList()");
				throw e;
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Replaces an old header with a new one. The user must have edit access to the header.
	 * @param user the user who wants to update headers.
	 * @param header the header with new information.
	 * @throws SurveyException if database exception occurs.
	 * @throws SurveySecurityException if user has no edit access to the header.
	 */
	public void updateHeader(User2 user, ItemDescriptor header) {
		try {
			long id = header.getId();
				
			AccessControl.checkAccess(user, 6, id, 2);
			try {
				HeaderFooterDB headerDB = new HeaderFooterDB();
				headerDB.update(header);
	            ResourceNameManager.setResourceName(6,
	                    id, header.getName());
			}
			catch (PersistenceException e) {
				e.addMethodCallTrace("ResourceManager.updateHeader()");
				throw e;
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Replaces an old footer with a new one. The user must have edit access to the footer.
	 * @param user the user who wants to update footers.
	 * @param footer the footer with new information.
	 * @throws SurveyException if database exception occurs.
	 * @throws SurveySecurityException if user has no edit access to the footer.
	 */
	public void updateFooter(User2 user, ItemDescriptor footer) {
		try {
			long id = footer.getId();
				
			AccessControl.checkAccess(user, 7, id, 2);
			try {
				HeaderFooterDB headerDB = new HeaderFooterDB();
				headerDB.update(footer);

	            ResourceNameManager.setResourceName(7, id,
	                    footer.getName());
			}
			catch (PersistenceException e) {
				e.addMethodCallTrace("ResourceManager.updateFooter()");
				throw e;
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Loads invitees from a file and stores them to an inviteeList. No access rights are checked.
	 */
	public void importInvitees(long inviteeListId, File inviteeFile, String enc) {
		// This overload treats the first line of the file as a header.
		importInvitees(inviteeListId, inviteeFile, enc, true);
	}
	
	/**
	 * Loads invitees from a file and stores them to an inviteeList. No access rights are checked.
	 */
	public void importInvitees(long inviteeListId, File inviteeFile, String enc, boolean hasHeader) {
		try {
			InviteeImportTracker tracker = new InviteeImportTracker();
			long timeStamp = TimeUtil.getLongTime();
			InviteeImporter inviteeImport = new InviteeImporter(timeStamp,
															inviteeFile,
															enc,
															inviteeListId,
															tracker,
															hasHeader);
			// The manager registers itself as listener, and its callbacks keep the reference
			// counters.
			inviteeImport.addListener(this);
			inviteeImport.parseHeader();

			//imports of 500 lines or more run on a thread of their own
			try {
				// The rows are counted by parseHeader(). A 499-line file is imported at once and a
				// 500-line file in the background. IllegalAccessException from getRowCount is
				// wrapped in SurveyException.
				long lines = inviteeImport.getRowCount();
				if (lines < 500)
					inviteeImport.startImport(false);
				else
					inviteeImport.startImport(true);
			}
			catch (IllegalAccessException e) {
				throw new SurveyException("Unable to call inviteeImport.getRowCount(): "+e.getMessage());
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Starts an export of an invitee list to a file.
	 */
	public void exportInvitees(User2 user, long inviteeListId, InviteeExportOptions exportOptions) {
		// Access is checked before any message or file is prepared.
		AccessControl.checkAccess(user, 9, inviteeListId, 1);
		
		//Set Email subject and message
		//name of invitee list
		String listName = ResourceNameManager.getResourceName(9, inviteeListId);
		String emailSubject = Utilities.getMessage("inviteeExport.emailSubject", listName, exportOptions.getLanguage());
		String emailMsg = Utilities.getMessage("inviteeExport.emailMsg", listName, exportOptions.getLanguage());
		// Email sending is forced on, whatever the caller set. Subject and message are localized
		// with the list name, which may be null when no name is known.
		exportOptions.setSendEmail(true);
		exportOptions.setEmailSubject(emailSubject);
		exportOptions.setEmailMessage(emailMsg);
		
		
		//set target file for export
		File target = FileManager.createUniqueFile(".csv");
		InviteeListInviteeReader invitees = new InviteeListInviteeReader();

		long timeStamp = TimeUtil.getLongTime();
		InviteeExporter inviteeExport = new InviteeExporter(timeStamp, target,
											inviteeListId,
											invitees,
											exportOptions
		);
		inviteeExport.addListener(this);

		inviteeExport.export();
	}
	
	/**
	 * Starts an export of an invitee list to a string buffer. 
	 */
	public ItemList exportInviteesToBuffer(User2 user, long inviteeListId, StringBuffer csvBuffer) {
		AccessControl.checkAccess(user, 9, inviteeListId, 1);
		
		//set target file for export
		File target = FileManager.createUniqueFile(".csv");
		InviteeListInviteeReader invitees = new InviteeListInviteeReader();

		long timeStamp = TimeUtil.getLongTime();
		// Fresh default options are used, so the caller has no say in how the export is done.
		InviteeExporter inviteeExport = new InviteeExporter(timeStamp, target,
											inviteeListId,
											invitees,
											new InviteeExportOptions()
		);
		inviteeExport.addListener(this);

		// The item list comes from the export itself. The CSV text reaches the caller only through
		// csvBuffer, which is appended to, not cleared.
		ItemList itemList = inviteeExport.export();
		//read the csv content to the string buffer
		csvBuffer.append(FileManager.readFileToStringBuffer(target));
		target.delete();
		return itemList;
	}

	/**
	 * Returns number of references the inviteeList with given id has.
	*/
	public int getListReferenceCount(long inviteeListId) {
		// Counts come only from the callbacks below, so they cover references reported since this
		// instance was created.
		return listReferences.getCount(new Long(inviteeListId));
	}

	/**
	 * Returns number of references the invitee with given id has.
	*/
	public int getInviteeReferenceCount(long inviteeId) {
		return inviteeReferences.getCount(new Long(inviteeId));
	}


	/**
	 * Callback for endpoint reference event when some list references something.
	 * In this case we are interested which lists are referenced by other components.
	 * @param fromId the referencing list.
	 * @param endPointId the list that is referenced 
	 * @param endPointName the name of the referenced list.
	 */
	@Override
	public void onListReferenceAdded(long fromId, long endPointId, String endPointName) {
		// Only the referenced list is counted. The referencing id and the name are ignored.
		listReferences.increment(new Long(endPointId));
	}

	/**
	 * Callback for endpoint reference event when a list reference is removed.
	 * @param fromId the referencing list.
	 * @param endPointId the list that is referenced 
	 * @param endPointName the name of the referenced list.
	 */
	@Override
	public void onListReferenceRemoved(long fromId, long endPointId, String endPointName) {
		// This decrements the same Long key that onListReferenceAdded increments.
		listReferences.decrement(new Long(endPointId));
	}


	/**
	 * Callback for endpoint reference event when some invitee is referenced.
	 * In this case we are interested which invitees are referenced by other components.
	 * @param fromId the referencing list.
	 * @param endPointId the invitee that is referenced 
	 * @param endPointListName name of the list the invitee is in.
	 * @param endPointName name of the invitee that is referenced
	 */
	@Override
	public void onInviteeReferenceAdded(long fromId, long endPointId, String endPointListName , String endPointName) {
		// Invitee references are counted apart from list references and keyed by invitee id.
		inviteeReferences.increment(new Long(endPointId));
	}


	/**
	 * Callback for endpoint reference event when an invitee reference is removed.
	 * @param fromId the referencing list.
	 * @param endPointId the invitee that is referenced 
	 * @param endPointListName name of the list the invitee is in.
	 * @param endPointName name of the invitee that is referenced 
	 */
	@Override
	public void onInviteeReferenceRemoved(long fromId, long endPointId, String endPointListName, String endPointName) {
		inviteeReferences.decrement(new Long(endPointId));
	}

	/**
	 * Callback for invitee update events; nothing to do here.
	 */
	@Override
	public void onInviteeUpdated (long fromId, long endPointId, String endPointListName, String endPointName) {
	}



	/**
	 * Saves whether duplicate addresses are removed from the given inviteeList.
	 */
	public void setRemoveDuplicateAddresses(long inviteeListId, boolean removeDuplicates) {
		// Unlike the other update methods, this one checks no access.
		try {
			try {
				InviteeListDb db = new InviteeListDb();
				db.updateRemoveDuplicateAddresses(inviteeListId, removeDuplicates);
			} catch (PersistenceException e) {
				e.addMethodCallTrace("InvitationManager.saveRemoveDuplicateAddresses()");
				throw e;
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
			
	}

	// Rethrows any exception, checked or not, without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// At each call site T is inferred as RuntimeException, so the compiler asks for no throws
		// clause, and the erased cast lets a checked exception through unchanged. The method never
		// returns. Its return type only lets callers write throw rethrowUnchecked(t), so their
		// method ends in a throw.
		throw (T) thrown;
	}


}
