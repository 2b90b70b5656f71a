package com.bridalix.survey.business;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Represents an user of the system.
 */
public class User implements Serializable {

    /** ID of the user. */
    private long userId;
    
    /** <b>Unique</b> user login. */
    private String login;
    
    /** Name of the user. */
    private String userName;
    
    /** User password. */
    private String password;

    /** Extra info about the user. */
    private UserInfo userInfo;
    
    /** Encryption key for passwords. */
    private String encryptionKey;

    /** Permissions on objects in the system. */
    private ArrayList resourcePermissionsList;


    /**
     * Creates an empty User.
     */
    public User() {
        userInfo = new UserInfo();
        resourcePermissionsList = new ArrayList();
    }


    /**
     * userId is still 0 at this point, so UserInfo starts with 0 until setUserId is called.
     */
    public User(String userName, String password) {
        setUserName(userName);
        setPassword(password);
        userInfo = new UserInfo(userId);
        resourcePermissionsList = new ArrayList();
    }
    
    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }
    
    /**
     * This keeps userInfo's ID in step with the user.
     */
    public void setUserId(long userId) {
        this.userId = userId;
        userInfo.setUserId(userId);
    }
    
    
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    
    /**
     * The caller's list is kept and sorted in place. findResourceIndex binary-searches by resource
     * ID, which relies on that ordering.
     */
    public void setResourcePermissionsList(ArrayList resourcePermissionsList) {
        this.resourcePermissionsList = resourcePermissionsList;
        Collections.sort(resourcePermissionsList);
    }

    public void setLogin(String login) {
        this.login = login;
    }

    
    /**
     * The new permissions merge into an existing entry with the same type and ID instead of adding
     * a duplicate.
     */
    public void setResourcePermissions(ResourcePermissions resourcePerm) {
        ResourcePermissions found = getResourcePermissions(
            resourcePerm.getResourceType(), resourcePerm.getResourceId());
        if (found == null)
            addResourcePermissions(resourcePerm);
        else
            found.addPermissions(resourcePerm.getPermissions());
    }
    
    
    public String getEncryptionKey() {
        return encryptionKey;
    }
    
    
    public UserInfo getUserInfo() {
        return userInfo;
    }
    
    
    public String getLogin() {
        return login;
    }
    
    
    public long getUserId() {
        return userId;
    }
    
    
    public String getUserName() {
        return userName;
    }
    
    
    public String getPassword() {
        return password;
    }
    
    
    public ArrayList getResourcePermissionsList() {
        return resourcePermissionsList;
    }
    
    
    /**
     * Returns permissions on a resource. If more than one entry exists for
     * the resource ID, the first one with the given resource type is returned.
     * 
     * @param resourceId    the system object ID to get permissions on
     * @param resourceType  the type of permissions to get
     * @return  permissions for the system object or null
     *          if permissions do not exist
     */
    public ResourcePermissions getResourcePermissions(int resourceType, long resourceId)
    {
        boolean found = false;
        ResourcePermissions resPerm = null;
        // This is the index of the first entry with the ID, or -1.
        int idx = findResourceIndex(resourcePermissionsList, resourceId);
        
        if (idx < 0)
            return null; 
        
        resPerm  = (ResourcePermissions)resourcePermissionsList.get(idx);
        if (resPerm.getResourceType() == resourceType)
            return resPerm;
        
        // multiple matches of resourceId; use resourceType to get the correct one
        resPerm = null;
        // Entries with one ID sit together, so the scan stops at the first different ID. For
        // example, with IDs [5,7,7,9] and types a,b on the 7s, asking for (b,7) checks index 1,
        // then matches at index 2.
        for(idx++ ; !found && idx < resourcePermissionsList.size(); idx++) {
            resPerm = (ResourcePermissions)resourcePermissionsList.get(idx);
            if (resPerm.getResourceId() != resourceId)
                return null;
            if (resPerm.getResourceType() == resourceType)
                found = true;
        }
        if (found)
            return resPerm;
        return null;
    }
    
    
    public void addResourcePermissions(ResourcePermissions resourcePermissions)
    {
        resourcePermissionsList.add(resourcePermissions);
        Collections.sort(resourcePermissionsList);
    }

    
    public void deleteResourcePermissions(long resPermId) {
        int idx = -1;
        // Every entry is scanned, so if IDs repeat, the last match is removed.
        for(int i = 0; i < resourcePermissionsList.size(); i++) {
            ResourcePermissions resPerm = (ResourcePermissions)resourcePermissionsList.get(i);
            if (resPerm.getTimestamp() == resPermId) {
                idx = i;
            }
        }
        if (idx >= 0)
            resourcePermissionsList.remove(idx);
        Collections.sort(resourcePermissionsList);
    }
    
    
    public String toString() {
        return I.I_2.I(76390) + login + I.I_2.I(-1354) + userId; //$NON-NLS-1$
    }
    
    
    /* 
     * Finds element in a sorted list of resource IDs. Returns -1 if
     * not found.
     */
    private int findResourceIndex(ArrayList aTable, long aValue) {
        if (aTable == null)
            return -1;
        
        // This is a binary search over a list sorted by resource ID. For example, low 0 and high 6
        // give mid 3.
        int low = 0, high = aTable.size() - 1;
        while (low <= high) {
            int mid = (low + high) >> 1;
            long midVal = ((ResourcePermissions)aTable.get(mid)).getResourceId();

            if (midVal < aValue)
                low = mid + 1;
            else
            if (midVal > aValue)
                high = mid - 1;
            else {
                // Make sure this is the first element
                boolean done = false;
                // The search steps back so that the first of several equal IDs is returned.
                while (!done){
                    if (mid == 0)
                        return mid;
                    // step back while the previous element has the same ID
                    if (((ResourcePermissions)aTable.get(mid-1)).getResourceId() != aValue)
                        return mid;
                    mid--;
                }
                return mid; // key found
            }
        }
        return -1; // key not found
    }
}
