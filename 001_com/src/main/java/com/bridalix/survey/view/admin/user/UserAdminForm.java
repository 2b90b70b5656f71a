/*
 * Holds the state of the paged user list between UserAdminAction requests: the position, page
 * size, total, current page of users, online/all choice, pagination menu, a search string and two
 * translated delete-confirmation messages. UserAdminAction fills it in loadUserList, and later
 * reads from, range and total back to page the list and build its redirect.
 */
package com.bridalix.survey.view.admin.user;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.MenuList;

import java.util.ArrayList;

/**
 *  Form support for user administration page
 */

public class UserAdminForm extends AdminActionForm
{

    /**
     * Starts at 1; loadUserList passes from minus one to the pager, so 1 means the first entity.
     */
    private int from = 1;				// start position of entity within entire collection
    private int range = 50;			// number of entities to show on a single page
    private int total = 0;			// total number of entities
    private ArrayList users;		// collection of entities
    private boolean showOnline = false;	// whether to show only online users, or all users
    private MenuList pages;																// MenuList of pages

    private String confirmDeleteUsersMessage;
    private String confirmDeleteWithPanelistMessage;
    /**
     * Passed unchanged to AdminTableBuilder.buildUserTable when the user list is built.
     */
    private String searchString;

    public void setFrom( int value )
    {
        from = value;
    }

    public void setRange( int rangeValue )
    {

        range = rangeValue;
    }

    public void setShowOnline( boolean value )
    {
        showOnline = value;
    }

    public void setTotal( int value )
    {
        total = value;
    }

    public int getFrom()
    {
        return from;
    }

    public int getRange()
    {
        return range;
    }

    public boolean getShowOnline()
    {
        return showOnline;
    }

    public int getTotal()
    {
        return total;
    }

    public ArrayList getUsers()
    {
        return users;
    }


    public void setUsers( ArrayList arrayValue )
    {
        users = arrayValue;
    }


    public MenuList getPages()
    {
        return pages;
    }

    /**
     * Needs setPages to have run first, otherwise pages is null and this throws
     * NullPointerException; an empty menu gives -1.
     */
    public int getLastPageIndex()
    {
        return pages.size() - 1;
    }

    public void setPages( MenuList menuListValue )
    {
        pages = menuListValue;
    }

    public String getConfirmDeleteUsersMessage()
    {
        return confirmDeleteUsersMessage;
    }

    public void setConfirmDeleteUsersMessage( String confirmDeleteUsersMessage )
    {
        this.confirmDeleteUsersMessage = confirmDeleteUsersMessage;
    }

    public String getConfirmDeleteWithPanelistMessage()
    {
        return confirmDeleteWithPanelistMessage;
    }

    public void setConfirmDeleteWithPanelistMessage( String confirmDeleteWithPanelistMessage )
    {
        this.confirmDeleteWithPanelistMessage = confirmDeleteWithPanelistMessage;
    }

    public String getSearchString()
    {
        return searchString;
    }

    public void setSearchString( String searchString )
    {
        this.searchString = searchString;
    }
}
