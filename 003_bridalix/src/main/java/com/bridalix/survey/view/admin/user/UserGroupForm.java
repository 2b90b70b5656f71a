/*
 * Form bean that carries user group screen data between UserGroupAction and its views: a group's
 * id, name and description, plus tables of current members, candidate members and all groups. The
 * action sets each table before forwarding to the view that shows it.
 */
package com.bridalix.survey.view.admin.user;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class UserGroupForm extends AdminActionForm
{
    private long userGroupId;
    private String name;
    private String description;
    private ArrayList users;
    private ArrayList possibleMembers;
    private ArrayList userGroups;

    /**
     * Field key that validation errors for the name input are attached to.
     */
    protected static final String FIELD_NAME = "name";
    
     // Sets
    public void setUserGroupId(long userGroupId) {
        this.userGroupId = userGroupId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    // Gets

    public long getUserGroupId() {
        return userGroupId;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }
    
    public void setPossibleMembers(ArrayList possibleMembers) {
        this.possibleMembers = possibleMembers;
    }

    public ArrayList getPossibleMembers() {
        return possibleMembers;
    }

    public int getMembersNo() {
        // Requires possibleMembers to have been set, as viewAddMembers does; otherwise size() is
        // called on null.
        return possibleMembers.size();
    }

    public void setUsers(ArrayList users) {
        this.users = users;
    }

    public ArrayList getUsers() {
        return users;
    }

    public int getUserNo() {
        // Requires users to have been set; viewAddUserGroup sets it to null.
        return users.size();
    }

    public ArrayList getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(ArrayList userGroups) {
        this.userGroups = userGroups;
    }

}
