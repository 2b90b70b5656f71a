/*
 * Handles the Struts dispatch actions of the user administration screen: listing users, opening
 * the new-permission screen for chosen users, and deleting chosen users. Each action first checks
 * the current user's plugin feature access and goes to the no-access page when it is missing.
 * Listing goes through loadUserList, which fills the UserAdminForm with table, title, total and
 * pagination. populateSuperForm then adds crumbs, guide, recent item and action menu. The
 * permission and delete actions read user ids from request parameter names with a fixed prefix and
 * check access to that list. With an empty selection they fall back to viewUserAdmin.
 */
package com.bridalix.survey.view.admin.user;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class UserAdminAction extends AdminViewDispatchAction 
{
  protected static Logger log = Logger.getLogger( "com.bridalix.survey.view.admin.user.UserAdminAction" );

  /**
   * Besides naming a forward, its length plus one is used in getNewPermissionUsers to strip the
   * "newPermission_" parameter prefix, so changing this value changes how ids are parsed.
   */
  public static final String NEW_PERMISSIONS_SCREEN = "newPermission";
  public static final String USER_ADMIN_SCREEN = "userAdmin";
  public static final String USER_CONFIRM_DELETE_SCREEN = "deleteUsersConfirm";
  public static final String USER_LIST_ADMIN_SCREEN = "userListAdmin";
  public static final String USER_LIST_SCREEN = "userList";
  public static final String USER_ADMIN_ALL_SCREEN = "userAdminAll";
  public static final String USER_ADMIN_ONLINE_SCREEN = "userAdminOnline";
	

  /** Shows the user admin view. */
  public ActionForward unspecified( ActionMapping mapping, ActionForm form,
		  HttpServletRequest request, HttpServletResponse response)
  {
  	( ( UserAdminForm ) form ).setAction( "viewUserAdmin" );
    // The action is set first so the form carries the same action name as an explicit
    // viewUserAdmin request.
    return viewUserAdmin( mapping, form, request, response );
  }

  /** Shows the list of users the current user can administrate. */
  public ActionForward viewUserAdmin(ActionMapping mapping, ActionForm form,
		  HttpServletRequest request, HttpServletResponse response)
  {
    UserAdminForm userForm = ( UserAdminForm ) form;
	ActionMessages actionErrors = new ActionMessages();
  	User2 user = ActionUtil.getUser( request );
    	
  	// Users without any user groups are refused before the feature check is made.
  	if( ! UserManager.hasUserGroups( user ) ) {
  		return prepareNoAccessPage( mapping, request, response, userForm );
  	}

  	// 56: view users feature
  	if( ! AccessControl.hasPluginFeatureAccess( user, 56 ) ) {
      log.info( getLogStartText( user ) + 
    		  "does not have view users feature access" );
      return prepareNoAccessPage( mapping, request, response, userForm );
    }
    // only to inform user that no new users can be added.
    if( UserManager.getTotalUserCount() >= SystemGlobals.getMaxUsers() )
      addMessage( actionErrors, "userWarnings", "userAdmin.error.maxUsersReached", Integer.toString( SystemGlobals.getMaxUsers() ) );

    // Must run before the log branch and populateSuperForm, because it stores the resolved online
    // flag in the form that both read.
    loadUserList( request, userForm, user );
    
    if( userForm.getShowOnline() )
      log.info( getLogStartText( user ) + 
    		  "is viewing the list of online users he/she can administrate." );
    else
      log.info( getLogStartText( user ) + 
    		  "is viewing the list of all users he/she can administrate." );

    // -1 selects the only action-menu case, which chooses the admin or plain user list menu.
    populateSuperForm( mapping, userForm, request, response, -1 );
    
    // actionErrors holds at most the max-users warning, so the list page still renders when that
    // warning is present.
    return prepareForward( mapping, request, USER_ADMIN_SCREEN, actionErrors, null );
  }

  /** Goes to the new permission screen for the selected users.
   */
  public ActionForward viewAddPermissions( ActionMapping mapping, ActionForm form,
		  HttpServletRequest request, HttpServletResponse response)
  {
    UserAdminForm userForm = ( UserAdminForm ) form;
  	User2 user = ActionUtil.getUser( request );

  	// 36: create permission feature
  	if( ! AccessControl.hasPluginFeatureAccess( user, 36 ) ) {
      log.info( getLogStartText( user ) + 
    		  "does not have create permission feature access" );
      return prepareNoAccessPage( mapping, request, response, userForm );
    }

    // Empty when no request parameter starts with "newPermission_"; the list view is then shown
    // instead.
    ArrayList users = getNewPermissionUsers( request );
    if( users.size() > 0 )
    {
    	// The chosen list is checked before any request attribute is set or any forward is
    	// prepared.
    	if( ! hasUserListAccess( user, users, 0 ) )
    		return prepareNoAccessPage( mapping, request, response, userForm );
    	
    	request.setAttribute( "forUsers", users );
    	// Concatenating with "" stores the paging start index as a String attribute.
    	request.setAttribute( "from", userForm.getFrom() + "" );
      
        log.info( getLogStartText( user ) + 
        		"goes to 'create new permission'- screen. " + users.size() + " users are chosen." );
        
     	return prepareForward( mapping, request, NEW_PERMISSIONS_SCREEN );
    }
    else
      return viewUserAdmin( mapping, form, request, response );
  }
  
  /**
   * Deletes the selected users.
   */
  public ActionForward deleteUsers(ActionMapping mapping, ActionForm form,
		  HttpServletRequest request, HttpServletResponse response)
  {
    UserAdminForm userForm = ( UserAdminForm ) form;
    User2 user = ActionUtil.getUser( request );

    // 54: delete user feature
    if( ! AccessControl.hasPluginFeatureAccess( user, 54 ) ) {
      log.info( getLogStartText( user ) + 
    		  "does not have delete user feature access" );
      return prepareNoAccessPage( mapping, request, response, userForm );
    }
    // Built from "delete_<id>" parameters, with each login looked up; this happens before the
    // access check below.
    ArrayList toBeDeleted = getUsersToDelete( user, request );
    int from = 0;
    
  	if( toBeDeleted.size() <= 0 )
  		return viewUserAdmin( mapping, form, request, response );
  	

	// Checked before any deletion, so a refused list deletes no user.
	if( ! hasUserListAccess( user, toBeDeleted, 0 ) )
		return prepareNoAccessPage( mapping, request, response, userForm );
    from = userForm.getFrom();

    int deleted = deleteListedUsers( request, user, toBeDeleted );
		
    // Moves back one page when the start index lies beyond the reduced total. For example, with
    // total 51, range 50 and from 51, deleting one user gives newTotal 50; since 51 > 50, from
    // becomes 1. If newTotal is 0, the index is kept.
    long newTotal = userForm.getTotal() - deleted;
    if( from > newTotal && newTotal > 0 ) from-=userForm.getRange();

    if( deleted < 1 )
      return viewUserAdmin( mapping, form, request, response );
    else
    {
      boolean showOnline = userForm.getShowOnline();
      String showOnlineStr = "";
      if( showOnline ) 
    	  showOnlineStr = "true";
      
      // Redirecting rather than rendering means a browser reload repeats the listing, not the
      // delete. showOnline is sent as "true" or as an empty string.
      return prepareRedirect( mapping, request, "userAdmin_do", new String[][] { { "action", "viewUserAdmin" }, { "showOnline", showOnlineStr }, { "from", from + "" } } );
    }
  }

  @Override
  protected void populateSuperForm( ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
		  					  HttpServletResponse response, int action )
  {
    UserAdminForm userForm = ( UserAdminForm )form;
    User2 user = ActionUtil.getUser( request );
    
    //--- Bread crumbs
    setCrumbs( mapping, form, request, 0L, 3, 1 );

    //--- Contextual Guide
    boolean offlineMode = isOnlineView( userForm, request );
    String[][] noGuideSteps = new String[][] { { } };
    // Super users get the multiple-license guide variant, and only in the all-users view.
    boolean multipleLicense = isSuperUser( user );

    // offlineMode holds isOnlineView's result; when it is true the "userOnline" guide is used and
    // the license flag is passed as false.
    if( offlineMode )
      setContextGuide( mapping, form, request, "userOnline", noGuideSteps, false );
    else 
    	setContextGuide( mapping, form, request, "user", noGuideSteps, multipleLicense );
    
    //--- Recent Item
    String [][] addParams = new String[][] { { "action", "viewUserAdmin" } };
    setRecentItem( mapping, request, "images/medium/box_content/user_group_16_16.gif", 
    		Utilities.getMessage( "userAdmin.title", userForm.getUserLanguage() ), 
    				"userAdmin_do", addParams );

    setPageAttributes( form, "images/big/users_48_48.png", "userAdmin.title", userForm.getResourceName() ); //current tab

    //--- Action Menu
    String[][] nullArgs = new String[][] { };
    // Only -1 is handled; any other action value leaves the action menu unset.
    switch( action )
    {
      case -1:
      {
        if( isSuperUser( user ) )
          setActionMenu( mapping, form, request, USER_LIST_ADMIN_SCREEN, nullArgs );
        else
          setActionMenu( mapping, form, request, USER_LIST_SCREEN, nullArgs );
        break;
      }
    }
  }
	
  /**
   * Fills the form for the list page: user table, title, online flag, start index, total,
   * pagination and confirm texts. viewUserAdmin calls it before populateSuperForm.
   */
  private void loadUserList( HttpServletRequest request, UserAdminForm form, User2 user )
  {
  	boolean offlineMode = isOnlineView( form, request );
  	String lang = form.getUserLanguage();
  	String searchName = form.getSearchString();
 
    // Fetched with the form's start index as it stands before the "from" request parameter is
    // applied below.
    TableBean tb = TableListGenerator.getUserList( user, searchName, offlineMode, form.getFrom(), form.getRange() );

    if( offlineMode ) 
    	form.setResourceName( Utilities.getMessage( "userAdmin.showOnlineTitle", lang ) );
    else 
    	form.setResourceName( Utilities.getMessage( "userAdmin.showAllLink", lang ) );

    // Stores the resolved flag so that a showOnline=true parameter carries over into the form for
    // later checks.
    form.setShowOnline( offlineMode );
    // The "from" parameter, with the current value passed as default, sets the start index used
    // for pagination.
    form.setFrom( Util.getRequestIntValue( request, "from", form.getFrom() ) );
    form.setUsers( tb );
    
    // The real total is used only for a super user in the unfiltered all-users view. Otherwise
    // total is 1, and the pagination menu is built from that.
    if( isSuperUser( user ) && ! offlineMode && Utilities.isNullOrEmpty( searchName ) ) {
    	form.setTotal( UserManager.getTotalUserCount() );
    }
    else 
    	form.setTotal( 1 );
   
    // sets up the page link buttons.
    form.setPages( ActionUtil.buildPaginationMenu( form.getFrom(), form.getRange(), form.getTotal(), lang ) );
    
	form.setConfirmDeleteUsersMessage( Utilities.getMessage( "confirm.deleteUsers", lang ) );
	form.setConfirmDeleteWithPanelistMessage( Utilities.getMessage( "confirm.deleteUsersWithPanelists", lang ) );
  }
	
  /**
   * Deletes each listed user in list order and removes it from the recent items. Returns the
   * number of deletions issued, which equals the list size when no call throws.
   */
  private int deleteListedUsers( HttpServletRequest request, User2 user, ArrayList usersToDelete )
  {
    int count = 0;
    
    for( int i = 0; i < usersToDelete.size(); i++ )
    {
      ListItem li = ( ListItem )usersToDelete.get( i );

      long userId = li.getListItemId();
      String userLogin = li.getListItemName();
      
      UserManager.deleteUser( user, userId );
      count ++;
      // 12: user box in the recent items
      removeRecentItem( request, 12, userId );
			
      log.info( getLogStartText( user ) + 
    		  "has deleted user '" + userLogin + "' (id " + userId + "). " );
    }
    return count;
  }
  
  /**
   * True if the request has showOnline=true or the form flag is already set; a "false" parameter
   * cannot clear a form flag that is already set.
   */
  private boolean isOnlineView( UserAdminForm userForm, HttpServletRequest request )
  {
    String online = request.getParameter( "showOnline" );
    boolean showOnlineUsers = userForm.getShowOnline(); //default showOnline flag is set from UserAdminForm

    if( (online != null && online.equals( "true" )) || showOnlineUsers ) 
      return true;
    else 
    	return false; 
  }

  /**
   * Collects one ListItem per parameter named "newPermission_<id>", using the parameter value as
   * the name. Items follow the request's parameter enumeration order. A non-numeric suffix makes
   * Long.parseLong throw NumberFormatException.
   */
  private ArrayList getNewPermissionUsers( HttpServletRequest request )
  {
    Enumeration e = request.getParameterNames();
    ArrayList al = new ArrayList();
    long userId = 0;
    
    while( e.hasMoreElements() )
    {
      String param = ( String )e.nextElement();
      if( param.startsWith( "newPermission_" ) )
      {
        String userName = request.getParameter( param );
        // The prefix length is 13 + 1 = 14, so "newPermission_42" yields id 42.
        userId = Long.parseLong( param.substring( NEW_PERMISSIONS_SCREEN.length() + 1) );
		al.add( new ListItem( userId, userName ) );
      }
    }
    return al;
  }
  
  /**
   * Works like getNewPermissionUsers but with the "delete_" prefix, and takes the name from a
   * lookup of each user instead of the parameter value.
   */
  private ArrayList getUsersToDelete( User2 user, HttpServletRequest request )
  {
	  ArrayList users = new ArrayList();
	    
	  Enumeration userIds = request.getParameterNames();
	  while( userIds.hasMoreElements() )
	  {
		  String userStr = ( String )userIds.nextElement();

		  if( userStr.startsWith( "delete_" ) )
		  {
			  long userId = Long.parseLong( userStr.substring( "delete_".length() ) );
			  // The lookup runs as the current user, and getLogin is called on its result
			  // directly, so every id must resolve to a user.
			  String userName = UserManager.getUserById( user, userId ).getLogin();
			  users.add( new ListItem( userId, userName ) );
		  }
	  }
	  return users;
  }
}
