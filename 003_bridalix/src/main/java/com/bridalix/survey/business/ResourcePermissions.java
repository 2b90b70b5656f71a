/*
 * Stores which numbered permissions are granted on one resource, identified by a resource type and
 * id, together with a timestamp. Permissions live in a BitSet where bit n set means permission n
 * is held. Single bits are set, tested and cleared by index, and whole sets are replaced, ORed in
 * or cleared. setPermissionsFromString reads back the text form that BitSet.toString produces.
 * Objects sort by resourceId alone, so ordering ignores type, timestamp and permissions.
 */
package com.bridalix.survey.business;

import java.io.Serializable;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * The ResourcePermissions class stores the permissions on a resource.
 *
 */
public class ResourcePermissions implements Serializable, Comparable {
    /**
     * Bit indices 0 to 17 match PERMISSION_ZERO through PERMISSION_SEVENTEEN; the count only sizes
     * the BitSet at first, since a BitSet grows for larger indices.
     */
    public final static int PERMISSION_COUNT        = 18;
            
    public final static int PERMISSION_ZERO         = 0;    
    public final static int PERMISSION_ONE          = 1;
    public final static int PERMISSION_TWO          = 2;
    public final static int PERMISSION_THREE        = 3;
    public final static int PERMISSION_FOUR         = 4;
    public final static int PERMISSION_FIVE         = 5;
    public final static int PERMISSION_SIX          = 6;
    public final static int PERMISSION_SEVEN        = 7;
    public final static int PERMISSION_EIGHT        = 8;    
    public final static int PERMISSION_NINE         = 9;
    public final static int PERMISSION_TEN          = 10;
    public final static int PERMISSION_ELEVEN       = 11;
    public final static int PERMISSION_TWELVE       = 12;      
    public final static int PERMISSION_THIRTEEN     = 13;
    public final static int PERMISSION_FOURTEEN     = 14;
    public final static int PERMISSION_FIFTEEN      = 15;
    public final static int PERMISSION_SIXTEEN      = 16;
    public final static int PERMISSION_SEVENTEEN    = 17;
    
    public final static int NO_RESOURCE             = -1;  
    public final static int RESOURCE_TYPE_ZERO      = 0;    
    public final static int RESOURCE_TYPE_ONE       = 1;
    public final static int RESOURCE_TYPE_TWO       = 2;    
    public final static int RESOURCE_TYPE_FOUR      = 4;
    public final static int RESOURCE_TYPE_FIVE      = 5;
    public final static int RESOURCE_TYPE_SIX       = 6;
    public final static int RESOURCE_TYPE_SEVEN     = 7;
    public final static int RESOURCE_TYPE_EIGHT     = 8;    
    public final static int RESOURCE_TYPE_NINE      = 9;
    public final static int RESOURCE_TYPE_TEN       = 10;
    public final static int RESOURCE_TYPE_ELEVEN    = 11;
    public final static int RESOURCE_TYPE_TWELVE    = 12;   
    public final static int RESOURCE_TYPE_THIRTEEN  = 13;
    public final static int RESOURCE_TYPE_FOURTEEN  = 14;
    
    private long timestamp;
    private int resourceType;
    private long resourceId;
    /**
     * Every permission method reads and writes this one set; setPermissions keeps the caller's
     * BitSet reference and getPermissions returns it, so outside changes through either reference
     * alter this object.
     */
    private BitSet permissions;

    
    public ResourcePermissions() {
        permissions = new BitSet(PERMISSION_COUNT);
    }
    
    ///////////////////////////////////////////////////////////////
    //
    // Mutators
    //
    ///////////////////////////////////////////////////////////////

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setResourceType(int resourceType)
    {
        this.resourceType = resourceType;
    }

    public void setResourceId(long resourceId)
    {
        this.resourceId = resourceId;
    }

    public void setPermissions(BitSet permissions)
    {
        this.permissions = permissions;
    }
    
    /**
     * sets the permissions from the input string.
     * input string format is BitSet.toString()
     */
    public void setPermissionsFromString(String permissionsString) throws BusinessException
    {
        //remove first '{' and last '}'.
        String passedPermissions = permissionsString.substring(1, permissionsString.length() - 1);

        // Tokens split on comma and space, so "{0, 4, 17}" yields 0, 4 and 17 once the braces are
        // stripped; bits are only added, and any already set stay set.
        StringTokenizer st = new StringTokenizer(passedPermissions,", ");

        try {
            while (st.hasMoreTokens()) {
                String indexString = st.nextToken();
                // A non-numeric token throws NumberFormatException and a negative index makes
                // BitSet.set throw IndexOutOfBoundsException; both are wrapped below, and bits
                // parsed before the bad token remain set.
                int index = new Integer(indexString).intValue();
                permissions.set(index);
            }
        }
        catch (Exception e) {
            throw new BusinessException("ResourcePermissions.setPermissions():"
                    + "Can not parse permissionsString." + e.toString());
        }
    }

    ///////////////////////////////////////////////////////////////
    //
    // Modifiers
    //
    ///////////////////////////////////////////////////////////////
    
    public void addPermissions(BitSet permissions)
    {
        // Union: bits set in the argument are added and none are removed, so {1, 2} ORed with {2,
        // 5} gives {1, 2, 5}.
        this.permissions.or(permissions);
    }
    
    public void clearPermissions()
    {
        // Clears the shared set in place, so a BitSet obtained earlier from getPermissions also
        // becomes empty.
        this.permissions.clear();
    }
    
    /**
     * Add the permission to the set.
     */
    public void addPermission(int permission)
    {
        // Setting a bit that is already set has no effect; a negative index throws
        // IndexOutOfBoundsException.
        permissions.set(permission);
    }
   
    ///////////////////////////////////////////////////////////////
    //
    // Accessors
    //
    ///////////////////////////////////////////////////////////////

    public long getTimestamp()
    {
        return timestamp;
    }

    public int getResourceType()
    {
        return resourceType;
    }

    public long getResourceId()
    {
        return resourceId;
    }

    public BitSet getPermissions()
    {
        return permissions;
    }

    ///////////////////////////////////////////////////////////////
    //
    // Helpers
    //
    ///////////////////////////////////////////////////////////////
    /**
     * Returns whether the object has the permission. 
     */
    public boolean hasPermission(int permission)
    {
        // Indices past the highest set bit read as false; negative ones throw
        // IndexOutOfBoundsException.
        return permissions.get(permission);
    }

    /**
     * Removes the permission from the set.
     */
    public void removePermission(int permission)
    {
        permissions.set(permission, false);
    }

    /**
     * Specifies the natural ordering of ResourcePermissions objects
     *
     * @param o The object being compared against
     * @return Less than, equal, or greater than 0 depending on the result
     */
    @Override
    public int compareTo(Object o) {
        // Only resourceId decides the result, so entries with equal ids but different types or
        // permissions compare as 0; any other argument type fails this cast with
        // ClassCastException.
        ResourcePermissions rp = (ResourcePermissions) o;
        
        if(resourceId < rp.getResourceId()) {
            return -1;
        }else if(resourceId == rp.getResourceId()) {
            return 0;
        }else{
            return 1;
        }        
    }
}
