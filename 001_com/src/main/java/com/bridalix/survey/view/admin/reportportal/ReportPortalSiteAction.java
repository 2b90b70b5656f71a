/*
 * Serves a report portal page built from a menu. viewReportPortal loads the menu whose id the form
 * carries and lets checkPortalAccess decide whether the visitor may see it. If so, it stores
 * per-item read permissions in the session and fills the form's title, base URL, logout link and
 * numbered zones for the view named by the menu resource's footer. Any exception on that path ends
 * on a message page with a localized error. logout removes the session entries that
 * grantMenuAccess writes and shows a message page. The menu modes tested here as literals equal
 * the form's AUTH_TYPE constants: 0 private, 1 public, 2 password.
 */
package com.bridalix.survey.view.admin.reportportal;

import app.menu.Menu;
import app.menu.MenuItem;
import app.menu.MenuItemList;
import app.menu.MenuManager;
import strings.StringTable;

import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.ChartSettings;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Action that renders the report portal site.
 */
public class ReportPortalSiteAction extends DispatchAction {

    private static final Logger logger = Logger
            .getLogger(StringTable.get(244419));

    private static final String NO_ACCESS_FORWARD = "portalNoAccess";
    private static final String MESSAGE_FORWARD = "portalMessage";
    private static final String LOGIN_FORWARD = "portalLogin";

    public ActionForward unspecified(
        ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // A request with no dispatch parameter gets the portal view.
        return viewReportPortal(mapping, form, request, response);
    }

    public ActionForward viewReportPortal(ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response) throws Exception {
        String forward = null;

        // generate the site page from the menu
        ReportPortalSiteForm siteForm = (ReportPortalSiteForm)form;
        // Ensure the system character encoding is available in the form.
        siteForm.setSystemEncoding(SystemGlobals.getCharacterEncoding());
        // The encoding is set before the try, so it is also present on the message and error
        // pages.
        request.setAttribute(StringTable.get(462750), SystemGlobals
                .getCharacterEncoding());
        try {
            // Struts fills this from the property p of the request; it is the id of the menu that
            // defines the portal.
            long menuId = siteForm.getP();

            // load menu with guest user
            Menu menu = MenuManager.getInstance().loadMenu(
                    SystemGlobals.getGuestUser(), menuId);

            // check access rights
            String messageForward = checkPortalAccess(request, siteForm, menu);
            // A non-null result is the name of the forward to show instead of the portal; null
            // means rendering continues.
            if (messageForward != null) {
                // The portal's legend is read only after the access check, so a refused visitor
                // gets a base URL built from the fixed string-table segment instead.
                siteForm.setBaseUrl(Util.getSystemUrl(request)
                        + StringTable.get(340595)
                        + StringTable.get(462700)
                        + StringTable.get(340595));
                // The current request URI is kept so the page shown can submit back to this same
                // action.
                siteForm.setLoginUrl(request.getRequestURI());
                return mapping.findForward(messageForward);
            }

            // record rights to access menu items
            grantMenuAccess(request, menu);

            // The menu's resource holds the portal layout: the footer is the view path used as the
            // forward, the legend is the base-URL segment, and the precision is the number of
            // zones to fill.
            ChartSettings portal = menu.getResource();
            forward = portal.getFooter();

            siteForm.setPortalTitle(menu.getDescription());
            siteForm.setBaseUrl(Util.getSystemUrl(request)
                    + StringTable.get(340595) + portal.getLegend()
                    + StringTable.get(340595));
            buildLogoutLink(request, siteForm, menu);
            // Zones are numbered from 1 to match getZone1Items to getZone10Items. A precision
            // above 10 makes setZoneItems throw IndexOutOfBoundsException, which the catch turns
            // into the error page. Zones past the precision keep whatever list the form already
            // held.
            for (int i = 1; i <= portal.getPrecision(); i++) {
                siteForm.setZoneItems(toPortalItems(request, menu
                        .getItemsAtLevel(i)), i);
            }
        } catch (Exception e) {
            // Uses the same fallback base URL as the refused-access branch, since the failure may
            // come before the legend is read.
            siteForm.setBaseUrl(Util.getSystemUrl(request)
                    + StringTable.get(340595) + StringTable.get(462700)
                    + StringTable.get(340595));
            siteForm.setMessage(Utilities
                    .getMessage(StringTable.get(394558), request
                            .getLocale()));
            Utilities.logError(null, e, StringTable.get(462768));
            // Every exception from menu loading to zone building ends here, so the portal view is
            // not reached with a partly filled form.
            return mapping.findForward(StringTable.get(462736));
        }

        // The footer string is used directly as the forward path, not looked up in the mapping.
        return new ActionForward(forward);
    }

    /**
     * Ends a portal visit by removing the user object grantMenuAccess stored, plus the session
     * entry under the key grantMenuAccess uses for its user-info attribute, then shows a localized
     * message.
     */
    public ActionForward logout(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ReportPortalSiteForm portalForm = (ReportPortalSiteForm) form;
        HttpSession session = request.getSession();
        session.removeAttribute(StringTable.get(389499));
        session.removeAttribute(StringTable.get(462597));
        portalForm.setBaseUrl(Util.getSystemUrl(request)
                + StringTable.get(340595) + StringTable.get(462700)
                + StringTable.get(340595));
        portalForm.setMessage(Utilities.getMessage(StringTable
                .get(462713), request.getLocale()));
        return mapping.findForward(StringTable.get(462736));
    }

    /**
     * The link is empty for modes 0 and 1. For any other mode, such as 2, it is built from the
     * system URL, a dispatch parameter and a label in the form's user language.
     */
    private void buildLogoutLink(HttpServletRequest request,
    		ReportPortalSiteForm siteForm, Menu menu) {
    	int mode = menu.getMode();
        if (mode == 1 || mode == 0) {
            siteForm.setLogoutLink("");
            return;
        }
        StringBuffer link = new StringBuffer();
        link.append(StringTable.get(462658));
        link.append(Util.getSystemUrl(request));
        link.append(StringTable.get(388976));
        Util.addUrlParameter(link, StringTable.get(256486), StringTable.get(462681), true);
        link.append(StringTable.get(267090));
        link.append(Utilities.getLanguageText(StringTable.get(462688), siteForm
        		.getUserLanguage()));
        link.append(StringTable.get(246241));
        siteForm.setLogoutLink(link.toString());
    }

    /**
     * Builds an unnamed User that holds the menu's resource id as a user-info attribute. For each
     * item whose getOrder value is positive, it adds permission 1 on resource type 4, using that
     * value as the resource id; items with 0 or below get nothing. The user is then stored in the
     * session, replacing any object already under that key.
     */
    private void grantMenuAccess(HttpServletRequest request, Menu menu) {
        HttpSession session = request.getSession();
        User user = new User("", "");
        user.getUserInfo().setAttribute(StringTable.get(462597),
                menu.getResourceId() + "");
        MenuItemList items = menu.getItems();
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = items.get(i);
            long resId = item.getOrder();
            if (resId > 0L) {
                ResourcePermissions perms = new ResourcePermissions();
                perms.setResourceType(4);
                perms.setResourceId(resId);
                perms.setPermission(1);
                user.addResourcePermissions(perms);
            }
        }
        session.setAttribute(StringTable.get(389499), user);
        logger.info(StringTable.get(462614)
                + session.getId());
    }

    /**
     * Returns null to allow the page, or a forward name to refuse it. Mode 1 always passes. For
     * other modes, a current user holding permission 1 on the menu resource (type 13) passes
     * first. In mode 2, anyone else must enter a password equal to the menu's name, or one forward
     * name is returned. In mode 0, anyone else gets the other forward name. Any other mode passes.
     */
    private String checkPortalAccess(HttpServletRequest request, ReportPortalSiteForm form,
            Menu menu) {
        int mode = menu.getMode();
        if (mode != 1) {
            User user = com.bridalix.survey.view.admin.AdminViewUtils.getCurrentUser(request);
            if (user != null
                    && AccessControl.hasPermission(user,
                            13,
                            menu.getResourceId(),
                            1)) {
                return null;
            }
            if (mode == 2) {
                String enteredPhrase = form.getLoginPassword();
                if (enteredPhrase == null
                        || !enteredPhrase.equals(menu.getName())) {
                    return StringTable.get(462570);
                }
            }
            if (mode == 0) {
                return StringTable.get(462582);
            }
        }
        return null;
    }

    /**
     * Converts menu items to portal beans in the same order, one bean per item.
     */
    private ArrayList toPortalItems(HttpServletRequest request, MenuItemList menuItems) {
        ArrayList portalItems = new ArrayList();
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem menuItem = menuItems.get(i);
            LinkBean linkBean = menuItem.getLink();
            ReportPortalItemBean item = new ReportPortalItemBean();

            item.setType(menuItem.getType());
            item.setText(menuItem.getLabel());
            item.setIcon(linkBean.getIconLocation());
            item.setIconAlt(linkBean.getName());
            item.setIconTitle(linkBean.getTitle());
            String linkLocation = linkBean.getLocation();

            // The link starts empty, so an item with no location gets an empty link rather than
            // null.
            item.setLink("");
            if (linkLocation != null) {
                // check for url links
                if (linkLocation.toLowerCase().startsWith(StringTable.get(246597))) {
                    // if so take original location
                    item.setLink(linkBean.getLocation());
                } else {
                    item.setLink(Util.getSystemUrl(request)
                            + StringTable.get(340595)
                            + linkBean.getLocation());
                }
            }
            portalItems.add(item);
        }
        return portalItems;
    }
}
