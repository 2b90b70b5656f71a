/*
 * Holds the access rights to one resource, named by a resource type and id, as a BitSet where bit
 * n is set when access type n is granted. Bits are set one at a time, merged from another BitSet
 * or parsed from a bracketed string. AccessControl treats the ACCESSTYPE_ADMIN bit as granting any
 * requested type, and an entry for RESOURCE_ALL with id 0 as marking an admin user.
 */
package com.bridalix.survey.business;

import java.io.Serializable;
import java.util.BitSet;
import java.util.StringTokenizer;

import strings.StringTable;

/**
 *<P>A class to store access rights to a resource.</P>
 */
public class ResourcePermissions implements Comparable, Serializable {

    /**
     * Used only as the starting size of the permissions BitSet, which is indexed by access type;
     * BitSet grows as needed.
     */
    public static final int NUMBER_OF_RESOURCE_TYPES = 16;

    // resource types:
    public static final int RESOURCE_ALL = 0;
    public static final int RESOURCE_USERGROUP = 1;
    public static final int RESOURCE_SURVEYFOLDER = 2;
    public static final int RESOURCE_SURVEY = 3;
    public static final int RESOURCE_REPORT = 4;
    public static final int RESOURCE_DROPDOWN = 5;
    public static final int RESOURCE_HEADER = 6;
    public static final int RESOURCE_FOOTER = 7;
    public static final int RESOURCE_PLUGIN = 8;
    public static final int RESOURCE_INVITEE_LIST = 9;
    public static final int RESOURCE_QUESTION_LIBRARY = 10;
    public static final int RESOURCE_POLL = 11;
    public static final int RESOURCE_USER = 12;
    public static final int RESOURCE_REPORT_PORTAL = 13;
    public static final int RESOURCE_INVITATION = 14;
    public static final int RESOURCE_SAMPLE_DEFINITION = 15;

    // access types:
    public static final int ACCESSTYPE_NONE = -1; // no access
    public static final int ACCESSTYPE_ADMIN = 0; // super user / all permissions
    public static final int ACCESSTYPE_READ = 1; // access to all read/view functionality
    public static final int ACCESSTYPE_MODIFY = 2; // access to all modify functionality
    public static final int ACCESSTYPE_CREATE = 4; // access to all create functionality

    // survey specific permissions:
    public static final int ACCESSTYPE_SURVEY_INVITATION = 5;
    public static final int ACCESSTYPE_SURVEY_CREATE_REPORT = 6;
    public static final int ACCESSTYPE_SURVEY_DELETERESPONDENT = 7;
    // survey group specific permissions:
    public static final int ACCESSTYPE_SURVEYGROUP_ADDSURVEY = 8;
    public static final int ACCESSTYPE_SURVEYGROUP_ADDGROUP = 9;
    // user group specific permissions:
    public static final int ACCESSTYPE_USERGROUP_ADMIN = 10;
    // survey specific permissions:
    public static final int ACCESSTYPE_SURVEY_VIEW_RESPONDENT = 11;
    public static final int ACCESSTYPE_SURVEY_MODIFY_BY_LIBRARY = 12;
    // question library specifc permissions:
    public static final int ACCESSTYPE_QUESTION_LIBRARY_ADDLIBRARY = 13;
    // survey specific permissons:
    public static final int ACCESSTYPE_SURVEY_TRANSLATIONS = 14;

    private long resourcePermissionsId;
    private int resourceType;
    private long resourceId;
    private BitSet permissions = new BitSet(NUMBER_OF_RESOURCE_TYPES);

    public void setResourcePermissionsId(long resourcePermissionsId) {
        this.resourcePermissionsId = resourcePermissionsId;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public void setPermissions(BitSet permissions) {
        this.permissions = permissions;
    }

    /**
     * The first and last characters are dropped without checking that they are brackets, and each
     * inner token adds a bit without clearing the bits already set; for example "[1" + d + "5]",
     * with d the table delimiter, sets bits 1 and 5. A null or too-short string fails in substring
     * before the try, so it is not wrapped.
     */
    public void setPermissions(String permissions) throws InvalidDataException {

        // remove the leading and trailing bracket
        permissions = permissions.substring(1, permissions.length() - 1);

        // get the tokens
        StringTokenizer st = new StringTokenizer(permissions, StringTable.get(4158));

        try {

            // add the integers to the bitset
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                int i = new Integer(s).intValue();
                this.permissions.set(i);
            }
        } catch (Exception e) {
            // A token that is not an integer, or a negative one that BitSet.set rejects, ends
            // parsing here; bits set from earlier tokens stay set.
            throw new InvalidDataException(StringTable.get(76320) + e.toString());
        }
    }

    public void addPermissions(BitSet permissions) {
        // Union with the given bits, so nothing already granted is removed.
        this.permissions.or(permissions);
    }

    public void clearPermissions() {
        this.permissions.clear();
    }

    public void setPermission(int accessType) {
        permissions.set(accessType);
    }

    public long getResourcePermissionsId() {
        return resourcePermissionsId;
    }

    public int getResourceType() {
        return resourceType;
    }

    public long getResourceId() {
        return resourceId;
    }

    public BitSet getPermissions() {
        // Returns the stored set itself, so changes made by the caller alter this object's rights.
        return permissions;
    }

    public boolean getPermission(int accessType) {
        // accessType must be non-negative, since BitSet.get throws for negative values; bits never
        // set read as false.
        return permissions.get(accessType);
    }

    public void deletePermission(int accessType) {
        permissions.set(accessType, false);
    }

    public int compareTo(Object object) {
        // Only resourceId is compared, so entries of different types with the same id compare as
        // equal; the explicit comparisons give, for example, -1 for id 3 against 7, without the
        // overflow that subtracting long ids could cause.
        ResourcePermissions resourcePermissions = (ResourcePermissions) object;
        if (this.resourceId < resourcePermissions.getResourceId()) {
            return -1;
        } else if (this.resourceId == resourcePermissions.getResourceId()) {
            return 0;
        } else {
            return 1;
        }
    }

}
