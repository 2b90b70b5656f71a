package com.bridalix.survey.view.admin.user;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.MenuList;

import java.util.ArrayList;

/**
 * Backing form for the user list. It holds paging state, the online/all flag, and the confirmation
 * texts shown before deletion.
 */
public class UserAdminForm extends AdminActionForm 
{
  /** search string */
  private String searchString;
  /** Listing start index */
  private int from = 1;
  /** Maximum item to be listed */
  private int range = 50;
  /** Total count of users */
  private int total = 0;
  /** list of users */
  private ArrayList users;  
  /** display flag, true = online, false = all*/
  private boolean showOnline = false;  
  /** MenuList pages. */
  private MenuList pages;
  
  /** text to confirm deletion of users. */
  private String confirmDeleteUsersMessage;
  /** text to confirm deletion of users with panelists. */
  private String confirmDeleteWithPanelistMessage;
  
  // setter methods
  public void setFrom( int from ) {
	  // loadUserList overwrites this from the "from" request parameter on each load, keeping the
	  // current value when the parameter is absent.
	  this.from = from;
  }
  
  public void setRange( int range ) {
	  this.range = range;
  }
  
  public void setShowOnline( boolean showOnline ) {
	  this.showOnline = showOnline;
  }
  
  /**
   * Set to 1 for every view except a super user's unfiltered all-users list.
   */
  public void setTotal( int newVal ) {
	  this.total = newVal;
  }
  
  public void setSearchString( String newVal ) {
	  this.searchString = newVal;
  }
  
  // getter methods
  public int getFrom() {
	  return this.from;
  }
  
  public int getRange() { 
	  return this.range;
  }
  
  public boolean getShowOnline() {
	  return this.showOnline;
  }
  
  public int getTotal() {
	  return this.total;
  }
  
  public String getSearchString() {
	  return this.searchString;
  }
  
  public ArrayList getUsers()
  {
    return this.users;
  }
  
  public void setUsers( ArrayList users )
  {
    // Receives the TableBean built in UserAdminAction.loadUserList.
    this.users = users;
  }
  
  public MenuList getPages() { 
	  return pages; 
  }
  
  /** Returns the pages.size() - 1 */
  public int getLastPageIndex() {
	  // Requires setPages first; while pages is null this throws NullPointerException. An empty
	  // menu gives -1.
	  return pages.size() - 1;
  }
  
  public void setPages( MenuList pages ) { 
	  this.pages = pages; 
  }  

  public String getConfirmDeleteUsersMessage() {
	  return confirmDeleteUsersMessage;
  }
  
  public void setConfirmDeleteUsersMessage( String newVal ) {
	  this.confirmDeleteUsersMessage = newVal;
  }
  
  public String getConfirmDeleteWithPanelistMessage() {
	  return confirmDeleteWithPanelistMessage;
  }

  public void setConfirmDeleteWithPanelistMessage( String newVal ) {
	  this.confirmDeleteWithPanelistMessage = newVal;
  }
}
