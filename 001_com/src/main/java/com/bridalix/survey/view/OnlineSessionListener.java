package com.bridalix.survey.view;

import app.survey.store.RecentItemStore;

import strings.StringTable;

import com.bridalix.survey.business.ClusterNotifier;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.UserRegistry;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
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
 * Listens to the session events
 */

public class OnlineSessionListener implements HttpSessionAttributeListener {

    private static final Logger log        = Logger.getLogger(StringTable.get(244419));
    private static final Logger sessionLog = Logger.getLogger(StringTable.get(212525));

    /**
     * This method is called by the servlet container when new attribute is added to the session.
     * <br/>Check if the session contains valid User object. If yes register its session ID.
     */
    public void attributeAdded(HttpSessionBindingEvent event) {
        String attName = event.getName();

        HttpSession session = event.getSession();
        // Whatever is stored under this name must be a User, or the cast throws.
        if (attName != null && attName.equals(StringTable.get(528561))) {
            User listUser = (User) session.getAttribute(StringTable.get(528561));
            // Maps the user id to this session id. The removal paths undo it by user id.
            UserManager.putListItemName(listUser.getUserId(), session.getId());
            log.info(StringTable.get(76390) + listUser.getLogin() + StringTable.get(528566));
        }
    }

    /**
     * This method is called by the servlet container when attribute is removed from the session.
     * <br/>Check if the event corresponds to the user object removed. Remove the user object from the UserRegistry.
     */
    public void attributeRemoved(HttpSessionBindingEvent event) {
        // The later null check on the name is always true from here on.
        String attName = event.getName();
        if (attName == null)
            return;
        if (attName.equals(StringTable.get(528561))) {
            onUserSessionRemoved(event);
            return;
        }
        if (attName != null && attName.equals(StringTable.get(528545))) {
            onMenuListRemoved(event);
            return;
        }
        if (attName.equals(StringTable.get(480928))) {
            logSessionValue(event);
            return;
        }
    }

    /**
     * This method is called by the servlet container when attribute is replaced in the session.
     * <br/>Check if the event corresponds to the user object replaced. Remove the old user from the UserRegistry
     * and register the new user's session.
     */
    public void attributeReplaced(HttpSessionBindingEvent event) {
        String attName = event.getName();

        HttpSession session = event.getSession();
        if (attName != null && attName.equals(StringTable.get(528561))) {
            // On replace, getValue returns the old value and the session already holds the new
            // one.
            User oldListUser = (User) event.getValue();
            User newListUser = (User) session.getAttribute(StringTable.get(528561));
            // Users with the same login keep their registry entry and session mapping. Only a
            // change of login swaps them.
            if (!oldListUser.getLogin().equals(newListUser.getLogin())) {
                UserManager.removeListItemName(oldListUser.getUserId());
                // Remove the old user
                UserRegistry.getInstance().removeUser(oldListUser);
                UserManager.putListItemName(newListUser.getUserId(), session.getId());
                log.info(StringTable.get(76390) + oldListUser.getLogin() + StringTable.get(528429));
                log.info(StringTable.get(76390) + newListUser.getLogin() + StringTable.get(528566));
            }
        }
    }

    /**
     * Removes the User Session from the UserRegistry.
     */
    private void onUserSessionRemoved(HttpSessionBindingEvent event) {
        User listUser = (User) event.getValue();
        long listUserId = listUser.getUserId();
        log.debug(StringTable.get(528460) + listUserId + StringTable.get(528531));
        UserManager.removeListItemName(listUserId);
        // Remove the old user
        UserRegistry.getInstance().removeUser(listUser);
        // Remove the related session attributes, ignoring an already invalidated session
        try {
            // Removing the menu list here fires attributeRemoved again for that name, which saves
            // the recent items through onMenuListRemoved.
            event.getSession().removeAttribute(StringTable.get(528545));
        }
        catch (IllegalStateException e) { }

        try {
            event.getSession().removeAttribute(StringTable.get(389499));
        }
        catch (IllegalStateException e) { }

        log.info(StringTable.get(76390) + listUser.getLogin() + StringTable.get(528429));
    }

    /**
     * Logs the removed session value
     */
    private void logSessionValue(HttpSessionBindingEvent event) {
        // The value stored under this name must be a Long, or the cast throws.
        Long sessionValue = (Long) event.getValue();
        // Checked first so the message is built only when info output is on.
        if (sessionLog.isInfoEnabled()) {
            sessionLog.info(StringTable.get(481232) + sessionValue + StringTable.get(528429));
        }
    }

    /**
     * Removes the menu list from the session.
     * The items stored in the menu list are saved
     * only if this is the master node (if the cluster exists).
     */
    private void onMenuListRemoved(HttpSessionBindingEvent event) {
        log.debug(StringTable.get(528216));
        // Without a cluster every node saves. With a cluster only the coordinator saves, so the
        // items are written once.
        if (!SystemGlobals.isClusterEnabled() || ClusterNotifier.getInstance().isCoordinator()) {
            FIFOMenuList oldMenuList = (FIFOMenuList) event.getValue();
            // Errors are logged and not rethrown, so attribute removal and session invalidation go
            // on.
            try {
                saveMenuItems(oldMenuList);
            } catch (Exception e) {
                Utilities.logException(null, e, StringTable.get(528309));
            }
        }
        log.debug(StringTable.get(528350));
    } // onMenuListRemoved

    /**
     * Saves the menu items
     *
     * @param menuList ml
     */
    private void saveMenuItems(FIFOMenuList menuList) {
        ArrayList<String[]> items = new ArrayList<String[]>();
        Iterator it = menuList.iterator();
        while (it.hasNext()) {
            MenuListItem item = (MenuListItem) it.next();
            String icon = item.getIcon();
            String label = item.getLabel();
            String url = item.getUrl();
            // Concatenating with "" turns the numbers into decimal strings. Each row keeps the
            // order icon, label, url, id, type.
            String rid = "" + item.getResourceId();
            String rt = "" + item.getResourceType();
            items.add(new String[]{icon, label, url, rid, rt});
        }

        long rootId = menuList.getId();
        try {
            // Store failures are caught here, so the caller's catch sees only errors from reading
            // the menu list.
            new RecentItemStore().saveRecentItems(rootId, items);
            log.debug(StringTable.get(528047) + rootId);
        } catch (Exception e) {
            Utilities.logException(null, e, StringTable.get(528135) + rootId);
        }
    }

} // OnlineSessionListener

// eof
