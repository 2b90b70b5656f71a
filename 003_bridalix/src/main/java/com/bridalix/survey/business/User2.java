package com.bridalix.survey.business;

import com.bridalix.survey.util.PasswordEncrypter;
import com.bridalix.survey.util.StringList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Object representation of a user in the survey system.
 * A user has granted access to a set of system
 * resources, as well as a set of system wide attributes
 * which are held by the <code>User3</code> preferences object.
 * The user credentials are stored in the properties <code>userName</code>
 * and <code>login</code>.
 *
 */
public class User2 implements Serializable {

	private static final long serialVersionUID = -9202315747303212584L;

	private long userId;
	private String login;
	private String userName;
	private String password;
	private String passwordHistory;
	private int loginCount;
	private User3 preferences;
	private String lastLogin;
	
	// kept sorted by resource id
	private ArrayList resources;
	
	/**
	 * Constructs a <code>User2</code> instance.
	 */
	public User2() {
		// preferences must exist before setUserId is called, because setUserId forwards the id to
		// it.
		preferences = new User3();
		resources = new ArrayList();
	}
	
	/**
	 * Constructs a <code>User2</code> instance.
	 * 
	 * @param name the user name.
	 * @param password the password to set for this user.
	 */
	public User2(String name, String password) {
		setUserName(name);
		setPassword(password);
		// userId is still the field default of 0 here; a later setUserId updates the preferences
		// too.
		preferences = new User3(userId);
		resources = new ArrayList();
	}
	
	/**
	 * Sets the value of the lastLogin property.
	 * The last login is stored a string.
	 * 
	 * @param lastLogin a String value.
	 */
	public void setLastLogin(String lastLogin) {
		this.lastLogin = lastLogin;
	}
		
	/**
	 * Sets the login id for this user. This is a numeric
	 * value that uniquely identifies the user in the system.
	 *
	 * @param userId a long value uniquely identifying this user.
	 */
	public void setUserId(long userId) {
		this.userId = userId;
		preferences.setUserId(userId);
	}
	
	/**
	 * Sets the full name of this user.
	 *
	 * @param userName a String value.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * Sets the password for this user.
	 *
	 * @param password a String value.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Returns the passwordHistory property.
	 * 
	 * @return a String value.
	 */
	public String getPasswordHistory() {
		return passwordHistory;
	}
	
	/**
	 * Sets the passwordHistory property.
	 * 
	 * @param passwordHistory a String value.
	 */
	public void setPasswordHistory(String passwordHistory) {
		this.passwordHistory = passwordHistory;
	}
	
	/**
	 * Returns the limit of how many passwords that will
	 * be stored for each user account.
	 * 
	 * @return a int value.
	 */
	private int getPasswordHistoryLimit() {
		// Reads bridalix.login.passwordHistory and caps it at 50. A missing or non-numeric
		// value gives 0, which turns history off.
		int limit = 0;
		try {
			limit = Integer.parseInt(SystemGlobals.getProperty(
					"bridalix.login.passwordHistory"));
			limit = (50 < limit ? 50 : limit);
		} catch (NumberFormatException e) { }
		return limit;
	}
	
	/**
	 * Updates the password history.
	 */
	public void addPasswordToHistory() {
		
		// Stores the current password field as it is, so call this after the new password is set.
		// isPasswordInHistory compares encrypted text, so matches occur only when this field holds
		// that encrypted form.
		int limit = getPasswordHistoryLimit();
		if (limit == 0) return;
		
		StringList list = new StringList(getPasswordHistory(), ", ");
		
		list.add(password);
		
		// Only the oldest entry is dropped. After the limit is lowered, the history shrinks by one
		// per call; for example, limit 3 with 5 stored entries leaves 5 after the add.
		if (limit < list.size()) {
			list.remove(0);
		}
		
		this.passwordHistory = list.toString();
	}
	
	/**
	 * Checks if the given password is in the password history.
	 * 
	 * @param newPassword the new password string.
	 * @return true if the password is in the history.
	 */
	public boolean isPasswordInHistory(String newPassword) {
	    
	    int limit = getPasswordHistoryLimit();
	    // With no stored history or a limit of 0, this always reports false, even if entries were
	    // saved under an earlier limit.
	    if (passwordHistory == null || limit == 0) {
			return false;
		}
	    
	    String encrypted = PasswordEncrypter.encrypt(newPassword);
	    
		return (0 <= passwordHistory.indexOf(encrypted));
	}
	
	/**
	 * Sets the list of resources available
	 * to this user.
	 *
	 * @param accessRights a collection of <code>ResourcePermissions</code>
	 * objects.
	 */
	public void setResources(ArrayList accessRights) {
		// Sorts the given list in place and keeps a reference to it, so the caller's list is
		// reordered and later changes to it show here. findResource expects this order to be
		// ascending resource id.
		this.resources = accessRights;
		Collections.sort(accessRights);
	}
	
	/**
	 * Sets the login name for this user.
	 *
	 * @param login a String value
	 *
	 * @see #setLogin(String)
	 */
	public void setLogin(String login) {
		this.login = login;
	}
	
	/**
	 * Inserts a <code>ResourcePermissions</code> into this users
	 * resources collection. The <code>newRights</code>
	 * are merged with potential already existing
	 * <code>ResourcePermissions</code> instances.
	 * 
	 * @param newRights a <code>ResourcePermissions</code> value
	 */
	public void mergeResource(ResourcePermissions newRights) {

		// get existing rights of <code>newRights</code>
		ResourcePermissions oldRights = findResource(newRights.getResourceType(), newRights.getResourceId());

		// merge or insert new rights to this user
		if (oldRights == null) {

			insertResource(newRights);

		} else {
			// Permissions are added to the existing entry in place, so no second entry is created
			// for the same type and id.
			oldRights.addPermissions(newRights.getPermissions());
		}
	}
	
	/**
	 * Returns the last login
	 * of this user as a string.
	 * 
	 * @return a String value.
	 */
	public String getLastLogin() {
		return lastLogin;
	}
	
	/**
	 * Returns the <code>User3</code> instance of this user.
	 * The <code>User3</code> object holds user global
	 * preferences.
	 * 
	 * @return the <code>User3</code> object of this user.
	 */
	public User3 getPreferences() {
		return preferences;
	}
	
	/**
	 * Returns the login id for this user.
	 * 
	 * @return the name of this user.
	 */
	public String getLogin() {
		return login;
	}
		
	/**
	 * Returns the login count of this user, i e the
	 * numbers of times this user has logged
	 * in.
	 * 
	 * @return the login count value.
	 */
	public int getLoginCount() {
		return loginCount;
	}
	
	/**
	 * Sets the login count of this user, i e the
	 * numbers of times this user has logged
	 * in.
	 * 
	 * @param loginCount the login count value.
	 */
	public void setLoginCount(int loginCount) {
		this.loginCount = loginCount;
	}

	/**
	 * Returns the login id for this user.
	 *
	 * @return a long value uniquely identifying this user.
	 */
	public long getUserId() {
		return userId;
	}
	
	/**
	 * Returns the full name of this user.
	 *
	 * @return the name of this user.
	 */
	public String getUserName() {
		return userName;
	}
	
	/**
	 * Returns ths password for this user.
	 *
	 * @return a String value.
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Returns a collection of <code>ResourcePermissions</code> objects
	 * representing the resources this user
	 * has rights to access.
	 *
	 * @return a collection of <code>ResourcePermissions</code> objects.
	 */
	public ArrayList getResources() {
		return resources;
	}
	
	/**
	 * Returns the object rights of this user for the given object
	 * if this user is denied, granted or has no access
	 * at all to the given protected object.
	 * <p>
	 * The return value will be <code>null</code> if this user
	 * have <b>no</b><p> access rights to the given object.
	 * 
	 * @param resourceType the object type of the object to search for.
	 * @param resourceId the id of the object to find access rights for.
	 * @return the <code>ResourcePermissions</code> instance of this user
	 * for the given object, or <code>null</code>.
	 */
	public ResourcePermissions findResource(int resourceType, long resourceId) {
		
		// Finds the first entry with this id. Entries that share an id sit next to each other, so
		// the scan below walks forward only while the id still matches.
		int typeIndex = indexOfResource(resources, resourceId);
		if (typeIndex < 0)
			return null;
		
		boolean found = false;
		ResourcePermissions ace = ((ResourcePermissions)resources.get(typeIndex));
						
		if (ace.getResourceType() != resourceType) {
			// match not at index, search all resources with this id
			// to find out if typeIdx is a valid switch point
			found = false;
			ace = null;
			for (int i = typeIndex + 1; (!found) && (i < resources.size()); i++) {
				ace = ((ResourcePermissions)resources.get(i));
				
				if (ace.getResourceId() != resourceId)
					return null;  // not found, exit now
				
				if (ace.getResourceType() == resourceType) {
					found = true;
				}
			}
			
			if (!found)
				return null;
		}
				
		return ace;
	}
	
	/**
	 * Inserts an access right into the list of this
	 * users resources.
	 * 
	 * @param accessRight a ResourcePermissions instance.
	 */
	public void insertResource(ResourcePermissions accessRight) {
		resources.add(accessRight);
		Collections.sort(resources);
	}
	
	/**
	 * Removes a access right from the list of this
	 * users resources.
	 * 
	 * @param accessRightId the value matched against each resource's timestamp.
	 */
	public void removeResource(long accessRightId) {
		// If several entries share the timestamp, only the last one is removed. An unmatched value
		// removes nothing.
		int idx = -1;
		 for (int i = 0; i < resources.size(); i++) {
			 if (((ResourcePermissions)resources.get(i)).getTimestamp() == accessRightId) {
				 idx = i;
			 }
		 }
		 if (idx >= 0) {
			 resources.remove(idx);
		 }
		 Collections.sort(resources);
	}
	
	/**
	 * Returns the user login as the string representation 
	 * for this User instance.
	 * 
	 * @return a string representation of this User value.
	 */
	public String toString() {
        return "User " + login + ", id " + userId;
	}
	
	/**
	 * Binary search on ascending resource id. On a match it steps back to the first entry with
	 * that id; for example, ids [3, 5, 5, 5, 8] with target 5 return index 1. A null list or no
	 * match gives -1.
	 */
	private int indexOfResource(ArrayList list, long targetResourceId) {
		if (list == null) return -1;
		
		boolean found;
		
        int low = 0;
        int high = list.size() - 1;
        
        while (low <= high) {
            int mid = (low + high) >> 1;
            ResourcePermissions midValue = (ResourcePermissions)list.get(mid);
            long midResId = midValue.getResourceId();

            if (midResId < targetResourceId) {
                low = mid + 1;
            } else if (midResId > targetResourceId) {  
            	high = mid - 1;
            } else {
            	// resource id match, return first occurence
            	found = false;
            	while (!found) {
            		if (mid == 0)
            			return mid;
            		
            		if (((ResourcePermissions)list.get(mid - 1)).getResourceId() != targetResourceId) {
            			return mid;
            		}
            		
            		mid--;	
            	}
            	
            	return mid; // won't get here
            }
        }
        
        return -1;
	}

	public void incrementLoginCount() {
		loginCount++;
	}
	
	
	
}
