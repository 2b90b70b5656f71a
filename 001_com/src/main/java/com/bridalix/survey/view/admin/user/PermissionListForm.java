package com.bridalix.survey.view.admin.user;

import strings.StringTable;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Form for the permission list page. It holds the target user, the from marker, the permission
 * table rows and their explanations.
 */
public final class PermissionListForm extends AdminActionForm
{

    /**
     * 0 until set. deletePerm reads the target user straight from this value.
     */
    private long userId;
    private String userName;
    /**
     * Defaults to a StringTable entry. populateSuperForm calls getFrom().equals(...), so this must
     * never be null when the page is built.
     */
    private String from = StringTable.get(374976);
    private ArrayList permissions;
    private ArrayList permissionExplanations;
    /**
     * Starts as an empty string, not null. append replaces it with translated text when the page
     * is viewed.
     */
    private String confirmDeleteMessage = "";

    /**
     * @param from The from to set.
     */
    public void setFrom(String from)
    {

        this.from = from;

    }

    /**
     * @param userName The userName to set.
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * @param userId The userId to set.
     */
    public void setUserId(long userId)
    {
        this.userId = userId;
    }

    /**
     * @return Returns the from.
     */
    public String getFrom()
    {

        return from;

    }

    /**
     * @return Returns the userName.
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * @return Returns the userId.
     */
    public long getUserId()
    {
        return userId;
    }

    /**
     * @param permissions The permissions to set.
     */
    public void setPermissions(ArrayList permissions)
    {
        this.permissions = permissions;
    }

    public ArrayList getPermissions()
    {
        return permissions;
    }

    public ArrayList getPermissionExplanations()
    {
        return permissionExplanations;
    }

    /**
     * @param permissionExplanations The permissionExplanations to set.
     */
    public void setPermissionExplanations(ArrayList permissionExplanations)
    {
        this.permissionExplanations = permissionExplanations;
    }

    /**
     * @return Returns the confirmDeleteMessage.
     */
    public String getConfirmDeleteMessage()
    {
        return confirmDeleteMessage;
    }

    /**
     * @param confirmDeleteMessage The confirmDeleteMessage to set.
     */
    public void setConfirmDeleteMessage(String confirmDeleteMessage)
    {
        this.confirmDeleteMessage = confirmDeleteMessage;
    }
}
