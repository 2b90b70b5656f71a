package com.bridalix.survey.view;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.LockManager;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.ClusterMember;
import com.bridalix.survey.database.RecentItemDB;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.FIFOMenuList;
import com.bridalix.survey.view.util.MenuListItem;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

/**
 * Tracks online users through session attribute changes and stores the
 * recent items of a user when they are removed from the session.
 */
public class OnlineSessionListener implements HttpSessionAttributeListener
{
    /**
     * Reacts only to the "USER", "recentItemsList" and "panelistId" session attributes.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.OnlineSessionListener");


    /**
     * Registers a user as online when the user is added to the session.
     *
     * @param se HttpSessionBindingEvent
     */
    public void attributeAdded(final HttpSessionBindingEvent se)
    {
        String aString = se.getName();
        final HttpSession session = se.getSession();

        // Only count those interested in:
        if (aString != null && (aString.equals("USER")))
        {
            // Assumes the "USER" attribute holds a User2. The user id is mapped to this session
            // id.
            User2 user = (User2)session.getAttribute("USER");
            // user login is logged in onlineManager for easy retrieval
            UserManager.cacheLogin(user.getUserId(), session.getId());
            log.info("User " + user.getLogin() + " is added to online users.");
        }
    }


    /**
     * Handles removal of the user, the recent items list or the panelist id
     * from the session.
     *
     * @param se HttpSessionBindingEvent
     */
    public void attributeRemoved(HttpSessionBindingEvent se)
    {
        String aString = se.getName();
        if (aString == null)
        {
            return;
        }
        if (aString.equals("USER"))
        {
            // Logging out removes "recentItemsList", which re-enters this method and stores the
            // items before the session is invalidated.
            handleUserLogout(se);
        }
        else if (aString != null && (aString.equals("recentItemsList")))
        {
            handleRecentItemsRemoved(se);
        }
        else if (aString.equals("panelistId"))
        {
            handlePanelistRemoved(se);
        }
    }

    /**
     * Called when a session attribute is replaced; a different user in the
     * session logs out the previous one.
     *
     * @param se HttpSessionBindingEvent
     */
    public void attributeReplaced(HttpSessionBindingEvent se)
    {
        String aString = se.getName();
        final HttpSession session = se.getSession();

        // Only count those interested in:
        if (aString != null && (aString.equals("USER")))
        {
            // For a replaced attribute, getValue() is the old user and the session holds the new
            // one. Users with the same login are treated as unchanged, and no logout happens.
            User2 user = (User2)se.getValue();
            User2 currentUser = (User2)session.getAttribute("USER");
            if (!(user.getLogin().equals(currentUser.getLogin())))
            {
                // logout user which was in the session before and is being
                // replaced by a different user object
                UserManager.logoutUser(user.getUserId());
                LockManager.getInstance().releaseUserLocks(user);

                // put new user in cache
                UserManager.cacheLogin(currentUser.getUserId(), session.getId());

                log.info("User " + user.getLogin() + " is removed from online users.");
                if (log.isDebugEnabled())
                {
                    log.debug("OnlineSessionListener.attributeReplaced(): " + Utilities.getDebugInfo());
                }

                log.info("User " + currentUser.getLogin() + " is added to online users.");
            }
        }
    }

    private void handleUserLogout(HttpSessionBindingEvent se)
    {
        User2 sessUser = (User2)se.getValue();
        long userId = sessUser.getUserId();

        log.debug("OnlineSessionListener.attributeRemoved(): About to remove online user " + userId + " from session");
        UserManager.logoutUser(userId);
        LockManager.getInstance().releaseUserLocks(sessUser);
        try
        {
            // IllegalStateException means the session is already invalidated, for example when
            // this removal comes from invalidation itself; logout still completes.
            se.getSession().removeAttribute("recentItemsList");
        }
        catch (IllegalStateException ise)
        {
        }

        try
        {
            se.getSession().removeAttribute("REPORT_PORTAL_USER");
            se.getSession().invalidate();
        }
        catch (IllegalStateException ise)
        {
        }

        if (log.isDebugEnabled())
        {
            log.debug("OnlineSessionListener.handleUserLogout(): " + Utilities.getDebugInfo());
        }
        log.info("User " + sessUser.getLogin() + " is removed from online users.");
    }

    private void handlePanelistRemoved(HttpSessionBindingEvent se)
    {
        // Assumes the attribute holds a Long.
        Long panelistId = (Long)se.getValue();
        if (log.isInfoEnabled())
        {
            log.info("Panelist " + panelistId + " is removed from online users.");
        }
    }

    private void handleRecentItemsRemoved(HttpSessionBindingEvent se)
    {
        log.debug("OnlineSessionListener.attributeRemoved(): About to remove recent items for user from session");

        boolean isClustered = SystemGlobals.hasEnterpriseFeatures();

        // only the cluster controller stores recent items in a cluster
        if (!isClustered || ClusterMember.getInstance().isClusterController())
        {
            // Store failures are logged, not thrown, so the session removal goes on.
            FIFOMenuList recentItems = (FIFOMenuList)se.getValue();
            try
            {
                storeRecentItems(recentItems);
            }
            catch (Exception e)
            {
                Utilities.logException(null, e, "OnlineSessionListener.attributeRemoved()");
            }
        }
        log.debug("OnlineSessionListener.attributeRemoved(): RecentItems was removed from session");
    }

    private void storeRecentItems(FIFOMenuList recentItems)
    {
        ArrayList itemsList = new ArrayList();
        MenuListItem item = null;

        for (Iterator iter = recentItems.iterator(); iter.hasNext();)
        {
            item = (MenuListItem)iter.next();

            String icon = item.getIcon();
            String label = item.getLabel();
            String url = item.getUrl();

            String resourceId = "" + item.getResourceId();
            String resourceType = "" + item.getResourceType();

            // The order is fixed: icon, label, url, resourceId, resourceType. The ids become
            // decimal strings, for example 42 becomes "42".
            itemsList.add(new String[]{icon, label, url, resourceId, resourceType});
        }

        // The list carries its owner's user id.
        long userId = recentItems.getId();

        try
        {
            new RecentItemDB().storeRecentItems(userId, itemsList);
            log.debug("OnlineSessionListener.storeRecentItems(): RecentItems was successfully stored for user " + userId);
        }
        catch (Exception e)
        {
            Utilities.logException(null, e, "OnlineSessionListener.storeRecentItems(): Could not store recent items for user " + userId);
        }
    }
}
