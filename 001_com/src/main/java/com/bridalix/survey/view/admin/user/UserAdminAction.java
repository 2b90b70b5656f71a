/*
 * Handles the user administration page: it lists users with paging and an online/all toggle,
 * forwards a selection of users to a permissions screen, and deletes selected users. Each handler
 * that lists, forwards or deletes first reads the current user from the request and checks a
 * feature permission, and it falls back to forwardTertiary when the check fails. viewUserAdmin is
 * the shared end point: unspecified, viewAddPermissions and deleteUsers call it when there is
 * nothing to act on. It fills the UserAdminForm through loadUserList and then populateSuperForm
 * before forwarding. Selections arrive as request parameters whose names carry a prefix followed
 * by the user id.
 */
package com.bridalix.survey.view.admin.user;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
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

public class UserAdminAction extends AdminDispatchAction
{

    // -- Logger
    private static final Logger log = Logger.getLogger( StringTable.getString( 244419 ) );

    public static final String NEW_PERMISSIONS_SCREEN = "newPermission";
    public static final String USER_ADMIN_SCREEN = "userAdmin";
    public static final String USER_CONFIRM_DELETE_SCREEN = "deleteUsersConfirm";
    public static final String USER_LIST_ADMIN_SCREEN = "userListAdmin";

    public static final String USER_LIST_SCREEN = "userList";
    public static final String USER_ADMIN_ALL_SCREEN = "userAdminAll";
    public static final String USER_ADMIN_ONLINE_SCREEN = "userAdminOnline";

    /**
     * Default dispatch entry. It stamps the form's action with the same table value that
     * deleteUsers and populateSuperForm put in their redirect and recent-item parameters, then
     * renders the list as viewUserAdmin does.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        ((UserAdminForm) form).setAction( StringTable.getString( 407977 ) );
        return viewUserAdmin( mapping, form, request, response );
    }

    /**
     * Users with no list items, or without feature 56, go to forwardTertiary before any list is
     * loaded. Reaching the user limit does not block the page; it only adds a keyed message
     * carrying the limit, which is passed to forwardWithMessages with the list. populateSuperForm
     * must run after loadUserList because the page header reads the resource name that
     * loadUserList sets.
     */
    public ActionForward viewUserAdmin(ActionMapping ap, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {

        UserAdminForm uaForm = (UserAdminForm) form;
        ActionMessages msgs = new ActionMessages();
        User user = AdminViewUtils.getCurrentUser( request );


        if (!UserManager.hasListItems( user ))
            return forwardTertiary( ap, request, response, uaForm );

        // is current user authorized to view/administer users?
        if (!AccessControl.hasFeatureAccess( user, 56 ))
            {
                log.info( buildUserLabel( user ) + StringTable.getString( 408199 ) );
                return forwardTertiary( ap, request, response, uaForm );
            }

        // has the number of users reached the allowed maximum?
        if (UserManager.countUsers() >= SystemGlobals.getFeatureLevel())
            {
                addKeyedMessage( msgs, StringTable.getString( 386758 ), StringTable.getString( 408239 ), (Object) ( "" + SystemGlobals.getFeatureLevel() ) );
            }


        // build userList
        loadUserList( request, uaForm, user );

        if ((uaForm.getShowOnline()) == true)
            {
                log.info( buildUserLabel( user ) + StringTable.getString( 408271 ) );
            }
        else
            {
                log.info( buildUserLabel( user ) + StringTable.getString( 408332 ) );
            }

        // -1 selects the branch in populateSuperForm that loads page actions; any other value
        // leaves the page with no actions.
        populateSuperForm( ap, uaForm, request, response, -1 );

        String successVal = StringTable.getString( 408390 );
        return forwardWithMessages( ap, request, successVal, msgs, null );
    }

    /**
     * Puts the checked users and the form's current from value, as a string, into request
     * attributes and forwards to the permissions screen. If hasAccessToAll returns false, the
     * whole request goes to forwardTertiary and nothing is forwarded. An empty selection
     * re-renders the list instead.
     */
    public ActionForward viewAddPermissions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {

        UserAdminForm uaForm = (UserAdminForm) form;
        User user = AdminViewUtils.getCurrentUser( request );

        if (!AccessControl.hasFeatureAccess( user, 36 ))
            {
                // If insufficient privileges, log it and return the page.
                log.info( buildUserLabel( user ) + StringTable.getString( 408082 ) );
                return forwardTertiary( mapping, request, response, uaForm );
            }

        ArrayList userSet = collectSelectedItems( request );

        if (userSet.size() > 0)
            {
                if (!hasAccessToAll( user, userSet, 0 ))
                    return forwardTertiary( mapping, request, response, uaForm );

                request.setAttribute( StringTable.getString( 408129 ), userSet );
                request.setAttribute( StringTable.getString( 407908 ), ( uaForm.getFrom() ) + "" );

                log.info( buildUserLabel( user ) + StringTable.getString( 408138 ) + userSet.size() + StringTable.getString( 408180 ) );
                return forwardTo( mapping, request, StringTable.getString( 407816 ) );
            }

        return viewUserAdmin( mapping, form, request, response );

    }

    /**
     * Logins are looked up while the selection is collected, so an exception from
     * UserManager.getUser stops the request before any user is deleted. Deletion ends with
     * createRedirect back to the list rather than a forward.
     */
    public ActionForward deleteUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {

        int numDeleted;
        UserAdminForm uaForm = (UserAdminForm) form;

        // check that current user has DeleteUser permissions.
        User user = AdminViewUtils.getCurrentUser( request );

        if (!AccessControl.hasFeatureAccess( user, 54 ))
            {
                log.info( buildUserLabel( user ) + StringTable.getString( 408041 ) );
                return forwardTertiary( mapping, request, response, uaForm );
            }

        ArrayList userSet = collectUsersToDelete( user, request );

        // If no users were selected, just return the usersList page
        if (userSet.size() <= 0)
            return viewUserAdmin( mapping, form, request, response );

        // check that current user has access to delete chosen users
        if (!hasAccessToAll( user, userSet, 0 ))
            return forwardTertiary( mapping, request, response, uaForm );

        numDeleted = deleteSelectedUsers( request, user, userSet );


        // step back one page if the current page no longer exists
        long total = uaForm.getTotal() - numDeleted;
        int newFrom = uaForm.getFrom();
        if (newFrom > total && total > 0)
            newFrom -= uaForm.getRange();

        if (numDeleted < 1)
            {
                return viewUserAdmin( mapping, form, request, response );
            }

        boolean bShowOnLine = uaForm.getShowOnline();
        String showOnlineVal = "";
        if (bShowOnLine)
            showOnlineVal = StringTable.getString( 71044 );

        // The online parameter name and value, and the from parameter name, are the ones
        // isShowOnline and loadUserList read on the next request. An empty online value means the
        // redirected request does not ask for the online view.
        String[][] parameters = new String[][]{{StringTable.getString( 256486 ), StringTable.getString( 407977 ) }, {StringTable.getString( 407830 ), showOnlineVal }, {StringTable.getString( 407908 ), ( newFrom ) + "" } };
        return createRedirect( mapping, request, StringTable.getString( 406777 ), parameters );

    }

    /**
     * Sets the page's breadcrumbs, context guide, recently viewed entry, header and page actions
     * for the list page. The header label is the resource name already stored on the form.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm uaForm, HttpServletRequest request, HttpServletResponse response, int menuSelected)
            throws Exception
    {

        UserAdminForm userAdminForm = (UserAdminForm) uaForm;
        User user = AdminViewUtils.getCurrentUser( request );

        loadBreadcrumbsWithIndex( mapping, uaForm, request, 0L, 3, 1 );

        // Re-reads the flag rather than trusting the form alone, so an online request parameter
        // also switches the context guide.
        boolean showOnLine = isShowOnline( userAdminForm, request );

        // Load context guide
        String[][] cgArgs0 = {{} };


        // The online view's context guide never gets the create link; the full view gets it only
        // when the user has system access.
        boolean enableCreateOnlineLink = hasSystemAccess( user );
        if (showOnLine)
            {
                loadContextGuide( mapping, uaForm, request, StringTable.getString( 407966 ), cgArgs0, false );
            }
        else
            {
                loadContextGuide( mapping, uaForm, request, StringTable.getString( 71418 ), cgArgs0, enableCreateOnlineLink );
            }

        // Push onto recently viewed stack
        String[][] recentItemParams = new String[][]{{StringTable.getString( 256486 ), StringTable.getString( 407977 ) } };
        // The description is translated into the form's language before it is pushed onto the
        // recently viewed stack.
        String description = Utilities.translate( StringTable.getString( 406761 ), userAdminForm.getUserLanguage() );
        pushRecentItem( mapping, request, StringTable.getString( 402775 ), description, StringTable.getString( 406777 ), recentItemParams );


        String displayName = StringTable.getString( 407991 );

        String type = StringTable.getString( 406761 );

        String currentLabel = userAdminForm.getResourceName();

        setPageHeader( uaForm, displayName, type, currentLabel );


        // pageActions
        String[][] pageActionsArgs = new String[0][];

        switch (menuSelected)
            {

                case -1:
                    // populate page Actions based on user's permissions.

                    if (hasSystemAccess( user ))
                        {
                            loadPageActions( mapping, uaForm, request, StringTable.getString( 408018 ), pageActionsArgs );
                            break;
                        }

                    loadPageActions( mapping, uaForm, request, StringTable.getString( 408032 ), pageActionsArgs );
                    break;

                default:
                    break;
            }

    } // end populateSuperForm


    /**
     * Deletes in list order and counts each deletion. If deleteUser throws, the users earlier in
     * the list stay deleted, the loop stops and the exception propagates, so the caller gets no
     * count.
     */
    private int deleteSelectedUsers(HttpServletRequest request, User user, ArrayList deleteList) throws errors.SurveyException, SurveyException
    {
        // delete each selected user and remove it from the menu history

        int numDeleted = 0;
        for (int i = 0; i < deleteList.size(); i++)
            {
                ListItem item = (ListItem) deleteList.get( i );
                long userId = item.getListItemId();
                String userName = item.getListItemName();

                UserManager.deleteUser( user, userId );

                numDeleted += 1;

                removeMenuHistory( request, 12, userId );


                log.info( buildUserLabel( user ) + StringTable.getString( 407841 ) + userName + StringTable.getString( 402707 ) + userId + StringTable.getString( 107164 ) );
            } // end for loop

        return numDeleted;
    }

    /**
     * Loads the paged user list, its resource name and confirmation messages
     * into the form, based on the 'showOnline' setting.
     */
    private void loadUserList(HttpServletRequest request, UserAdminForm adminForm, User user)
            throws errors.SurveyException, SurveyException
    {

        // The merged flag from the form and the request is written back to the form below, so
        // populateSuperForm and the view see the same choice.
        boolean bShowOnline = isShowOnline( adminForm, request );
        String userLanguage = adminForm.getUserLanguage();

        // The table holds every matching user; the total is taken from it before it is cut down to
        // one page.
        TableBean resultTB = AdminTableBuilder.buildUserTable( user, adminForm.getSearchString(), bShowOnline );

        String resource = null;
        if (bShowOnline)
            {
                resource = Utilities.translate( StringTable.getString( 407860 ), userLanguage );
            }
        else
            {
                resource = Utilities.translate( StringTable.getString( 407886 ), userLanguage );
            }
        adminForm.setResourceName( resource );

        adminForm.setShowOnline( bShowOnline );

        // A from request parameter overrides the form's value; without one, the form keeps its
        // previous position.
        int newFrom = Util.getRequestIntValue( request, StringTable.getString( 407908 ), adminForm.getFrom() );

        adminForm.setFrom( newFrom );

        // from is 1-based (the form default is 1), and pageOf receives it minus one. For example,
        // from 51 with range 50 passes 50 and 50.
        adminForm.setUsers( Utilities.pageOf( resultTB, newFrom - 1, adminForm.getRange() ) );

        adminForm.setTotal( resultTB.size() );

        // buildPagination reads from, range and total back from the form, so the setters above
        // must run before it.
        adminForm.setPages( AdminViewUtils.buildPagination( adminForm.getFrom(), adminForm.getRange(), adminForm.getTotal(), userLanguage ) );

        String msgText = Utilities.translate( StringTable.getString( 407913 ), userLanguage );
        adminForm.setConfirmDeleteUsersMessage( msgText );

        msgText = Utilities.translate( StringTable.getString( 407933 ), userLanguage );
        adminForm.setConfirmDeleteWithPanelistMessage( msgText );

    } // end loadUserList


    /**
     * Returns true when the request parameter equals the online value or the form flag is already
     * set. A request can turn the flag on here but not off: once the form holds true, an absent or
     * different parameter keeps it true.
     */
    private boolean isShowOnline(UserAdminForm adminForm, HttpServletRequest request)
    {
        String showOnline = request.getParameter( StringTable.getString( 407830 ) );
        boolean formShowOnline = adminForm.getShowOnline();

        if ((showOnline != null && showOnline.equals( StringTable.getString( 71044 ) )) || formShowOnline)
            return true;
        return false;
    }

    /**
     * Builds one ListItem per request parameter whose name starts with the selection prefix. The
     * parameter value becomes the display name, and the id is parsed from the tail of the name.
     * The order follows getParameterNames. A tail that is not a number throws
     * NumberFormatException and aborts the request.
     */
    private ArrayList collectSelectedItems(HttpServletRequest request)
    {
        Enumeration params = request.getParameterNames();
        ArrayList userSet = new ArrayList();

        while (params.hasMoreElements())
            {
                String paramName = (String) params.nextElement();
                if (paramName.startsWith( StringTable.getString( 407801 ) ))
                    {
                        String userName = request.getParameter( paramName );
                        long userId = Long.parseLong( paramName.substring( ( StringTable.getString( 407816 ) ).length() + 1 ) );
                        userSet.add( new ListItem( userId, userName ) );
                    }
            }

        return userSet;
    }

    /**
     * Uses the same scan as the selection, but the id is the parameter name after its first seven
     * characters. The label is the login fetched from UserManager for each id, not the parameter
     * value.
     */
    private ArrayList collectUsersToDelete(User currentUser, HttpServletRequest req)
            throws errors.SurveyException, SurveyException
    {

        Enumeration parameters = req.getParameterNames();
        String paramName;
        long userId;
        ArrayList deleteUserList = new ArrayList();

        while (parameters.hasMoreElements())
            {
                paramName = (String) parameters.nextElement();
                if (paramName.startsWith( StringTable.getString( 402651 ) ))
                    {
                        userId = Long.parseLong( paramName.substring( 7 ) );
                        String login = UserManager.getUser( currentUser, userId ).getLogin();

                        deleteUserList.add( new ListItem( userId, login ) );
                    }
            }   // end while loop

        return deleteUserList;
    }
}
