package com.bridalix.survey.view.admin.user;

import strings.StringTable;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.MenuList;

import java.util.ArrayList;

/**
 * Form for managing permission related screens.
 */
public final class PermissionForm extends AdminActionForm
{
    //collection fields
    private ArrayList users;
    private ArrayList resourceList;
    private ArrayList resourceList2;
    private ArrayList resourceList3;
    private String[] accessTypesNames;
    private String[] accessTypesNames2;
    private String[] accessTypesNames3;
    private String[] accessTypesValues;
    private String[] accessTypesValues2;
    private String[] accessTypesValues3;

    // parameter fields
    private long folderId = 0;
    private long surveyId = 0;
    private long userToShowId;
    private String userToShowName;

    private MenuList subCrumbs;
    private ArrayList permissionExplanations;
    /**
     * Defaults to a StringTable entry, so getFrom returns a value even when no caller sets it.
     * Only setFrom(null) makes it null.
     */
    private String from = StringTable.get(374976);
    private String noSelectedPermMessage;

    private ArrayList allResourceTypes;
    private int pageSize = 40;
    /**
     * False until a caller sets it through setIsSingleUserAction.
     */
    private boolean isSingleUserAction = false;
    private long resourceId;
    private int size;

    /**
     * @return Returns the allResourceTypes.
     */
    public ArrayList getAllResourceTypes()
    {
        return allResourceTypes;
    }
    /**
     * @param allResourceTypes The allResourceTypes to set.
     */
    public void setAllResourceTypes(ArrayList allResourceTypes)
    {
        this.allResourceTypes = allResourceTypes;
    }
    /**
     * @return Returns the userToShowId.
     */
    public long getUserToShowId()
    {
        return userToShowId;
    }
    /**
     * @return Returns the userToShowName.
     */
    public String getUserToShowName()
    {
        return userToShowName;
    }
    /**
     * @param userToEditId The userToShowId to set.
     */
    public void setUserToShowId(long userToEditId)
    {
        this.userToShowId = userToEditId;
    }
    /**
     * @param userToEditName The userToShowName to set.
     */
    public void setUserToShowName(String userToEditName)
    {
        this.userToShowName = userToEditName;
    }
    /**
     * The resource type is kept in the field named size. setResourceType and getResourceType read
     * and write that one value.
     */
    public void setResourceType(int newResourceType) {
        size = newResourceType;
    }
    public void setSurveyId(long newSurveyId) {
        surveyId = newSurveyId;
    }
    /**
     * @return surveyId
     */
    public long getSurveyId() {
        return surveyId;
    }
    public int getResourceType()
    {
        return size;
    }

    public void setResourceList(ArrayList list) {
        resourceList = list;
    }
    public ArrayList getResourceList()
    {
        return resourceList;
    }

    /**
     * @return Returns the resourceList2.
     */
    public ArrayList getResourceList2() {
        return resourceList2;
    }
    /**
     * @param resourceList The resourceList2 to set.
     */
    public void setResourceList2(ArrayList resourceList) {
        this.resourceList2 = resourceList;
    }
    public ArrayList getResourceList3()
    {
        return resourceList3;
    }
    /**
     * @param list The resourceList3 to set.
     */
    public void setResourceList3(ArrayList list) {
        this.resourceList3 = list;
    }

    /**
     * The array is stored as given, not copied. Later changes to the caller's array show up in
     * this form.
     */
    public void setAccessTypesNames(String[] accessTypesNames) {
        this.accessTypesNames = accessTypesNames;
    }
    public String[] getAccessTypesNames()
    {
        return accessTypesNames;
    }
    /**
     * @return Returns the accessTypesNames2.
     */
    public String[] getAccessTypesNames2() {
        return accessTypesNames2;
    }
    /**
     * @param accessTypesNames2 The accessTypesNames2 to set.
     */
    public void setAccessTypesNames2(String[] accessTypesNames2) {
        this.accessTypesNames2 = accessTypesNames2;
    }
    public void setUsers(ArrayList users) {
        this.users = users;
    }
    public ArrayList getUsers()
    {
        return users;
    }
    /**
     * Returns users.size() - 1. Three users give 2, an empty list gives -1. It throws
     * NullPointerException if setUsers was never called.
     */
    public int getLastUserIndex() {
        return users.size() - 1;
    }

    /**
     * Counts the names array, not the values array. It throws NullPointerException until
     * setAccessTypesNames has run. The 2 and 3 variants behave the same for their own arrays.
     */
    public int getAccessTypesNo() {
        return accessTypesNames.length;
    }

    public int getAccessTypes2No() {
        return accessTypesNames2.length;
    }
   public int getAccessTypes3No() {
       return accessTypesNames3.length;
   }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public void setSubCrumbs(MenuList crumbs)
    {
        subCrumbs = crumbs;
    }

    public MenuList getSubCrumbs()
    {
        return subCrumbs;
    }

    /**
     * Returns subCrumbs.size() - 1, so an empty menu gives -1. It needs setSubCrumbs to have been
     * called first.
     */
    public int getLastSubCrumbIndex() {
        return subCrumbs.size() - 1;
    }

   public void setPermissionExplanations(ArrayList permissionExplanations)
   {
       this.permissionExplanations = permissionExplanations;
   }

  public ArrayList getPermissionExplanations()
  {
      return permissionExplanations;
  }
    /**
     *
     * @return the column width in the permissions table
     */
    public int getAccessTypesColumnWidth() {
        // Always 45, however many access types the set contains. The 2 and 3 variants return the
        // same width.
        return 45;
    }


    /**
     *
     * @return the column width in the permissions table
     */
    public int getAccessTypes2ColumnWidth() {
        return 45;
    }
    /**
     *
     * @return the column width in the permissions table
     */
    public int getAccessTypes3ColumnWidth() {
        return 45;
    }
    public String[] getAccessTypesNames3() {
        return accessTypesNames3;
    }
    /**
     * @param accessTypesNames The accessTypesNames3 to set.
     */
    public void setAccessTypesNames3(String[] accessTypesNames) {
        this.accessTypesNames3 = accessTypesNames;
    }
    /**
     * @return Returns the resourceId.
     */
    public long getResourceId() {
        return resourceId;
    }
    /**
     * @param dependentId The resourceId to set.
     */
    public void setResourceId(long dependentId) {
        this.resourceId = dependentId;
    }


    public boolean getIsSingleUserAction()
    {
        return isSingleUserAction;
    }

    public void setIsSingleUserAction(boolean isSingleUserAction)
    {
        this.isSingleUserAction = isSingleUserAction;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it change this form's state.
     */
    public String[] getAccessTypesValues() {
        return accessTypesValues;
    }

    public String[] getAccessTypesValues2() {
        return accessTypesValues2;
    }

    public String[] getAccessTypesValues3() {
        return accessTypesValues3;
    }

    /**
     * @param accessTypesValues The accessTypesValues to set.
     */
    public void setAccessTypesValues(String[] accessTypesValues) {
        this.accessTypesValues = accessTypesValues;
    }

    /**
     * @param accessTypesValues2 The accessTypesValues2 to set.
     */
    public void setAccessTypesValues2(String[] accessTypesValues2) {
        this.accessTypesValues2 = accessTypesValues2;
    }

    /**
     * @param accessTypesValues3 The accessTypesValues3 to set.
     */
    public void setAccessTypesValues3(String[] accessTypesValues3) {
        this.accessTypesValues3 = accessTypesValues3;
    }

    /**
     * @return the message shown when no permissions have been selected
     */
    public String getNoSelectedPermMessage() {
        return noSelectedPermMessage;
    }

    /**
     * Sets the message to be displayed if no permissions have been selected
     * @param noSelectedPermMessage
     */
    public void setNoSelectedPermMessage(String noSelectedPermMessage) {
        this.noSelectedPermMessage = noSelectedPermMessage;
    }



    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

}
