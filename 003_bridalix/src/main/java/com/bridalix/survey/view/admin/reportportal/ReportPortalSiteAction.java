/*
 * Serves the public report-portal pages as a Struts dispatch action: unspecified falls through to
 * viewReportPortal, and logout clears the portal session keys. viewReportPortal loads the portal
 * from the form's p value and calls checkLogin. A non-null result sends the visitor to a login or
 * no-access forward. Otherwise startPortalSession stores a User2 holding a resource for every
 * linked report, and the form is filled with the title, base URL, logout link and one list of item
 * beans per layout zone. Any exception on that path ends at the message forward with a generic
 * loading error.
 */
package com.bridalix.survey.view.admin.reportportal;

import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.reportportal.ReportPortal;
import com.bridalix.survey.reportportal.ReportPortalItem;
import com.bridalix.survey.reportportal.ReportPortalItemList;
import com.bridalix.survey.reportportal.ReportPortalManager;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IReportPortalLogin;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.PortalTemplate;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class ReportPortalSiteAction extends DispatchAction
{

    protected static Logger log = Logger
            .getLogger("com.bridalix.survey.view.admin.reportportal.ReportPortalSiteAction");

    /**
     * These forward names must match forwards defined in the Struts mapping; checkLogin and the
     * error paths return them by name.
     */
    private static final String noAccessForward = "portalNoAccess";
    private static final String messageForward = "portalMessage";
    private static final String loginForward = "portalLogin";

    public ActionForward unspecified(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    {
        return this.viewReportPortal(mapping, form, request, response);
    }

    public ActionForward viewReportPortal(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    {

        ReportPortal portal = null;
        ReportPortalSiteForm f = (ReportPortalSiteForm) form;

        // The encoding is set on the form and the request before the try block, so the error page
        // also receives it.
        f.setSystemEncoding(SystemGlobals.getCharacterEncoding());

        // set character encoding used as request attribute
        //
        request.setAttribute("characterEncoding", SystemGlobals
                .getCharacterEncoding());

        try
        {

            // -- load portal
            long id = f.getP();

            ReportPortalManager manager = ReportPortalManager.getInstance();

            // The portal is fetched as the system user; the visitor's access is decided afterwards
            // by checkLogin.
            portal = manager.getReportPortal(SystemGlobals.getSystemUser(), id);

            String loginForwardPath = checkLogin(request, f, portal);
            if (loginForwardPath != null)
            {
                // The layout is not consulted on this branch, so the base URL falls back to the
                // fixed reportportal path, and the current request URI is recorded as loginUrl.
                f.setBaseUrl(Util.getSystemUrl(request) + "/"
                        + "reportportal" + "/");
                f.setLoginUrl(request.getRequestURI());

                return mapping.findForward(loginForwardPath);
            }

            // This runs on every successful view and replaces any REPORT_PORTAL_USER already in
            // the session with a freshly built one.
            startPortalSession(request, portal);

            PortalTemplate layout = portal.getLayout();

            String forward = layout.getUrl();

            f.setPortalTitle(portal.getHeading());

            f.setBaseUrl(Util.getSystemUrl(request) + "/" + layout.getPath()
                    + "/");

            addLogoutLink(request, f, portal);
            
            // -- set items
            //
            for (int n = 1; n <= layout.getZoneCount(); n++)
            {
                // Zones are numbered from 1 up to the layout's zone count. The form only has slots
                // 1 to 10, so a count above 10 would throw and end on the error page.
                f.setZoneItems(buildItemBeans(request, portal.getItemsByZone(n)), n);
            }

            // The layout URL is used directly as the forward path instead of a named mapping
            // forward.
            return new ActionForward(forward);

        }
        catch (Exception e)
        {
            // The layout may not have loaded before the failure, so the fixed reportportal base
            // URL is used.
            f
                    .setBaseUrl(Util.getSystemUrl(request) + "/"
                            + "reportportal" + "/");

            f.setMessage(Utilities.getMessage("global.error.whileLoading",
                    request.getLocale()));

            Utilities.logException(null, e,
                    "ReportPortalSiteAction.execute()");

            return mapping.findForward(messageForward);
        }
    }

    public ActionForward logout(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    {
        ReportPortalSiteForm f = (ReportPortalSiteForm) form;
        HttpSession session = request.getSession();

        // Once these keys are gone, the next view request runs checkLogin again.
        session.removeAttribute("REPORT_PORTAL_USER");
        session.removeAttribute("REPORT_PORTAL_ID");

        f.setBaseUrl(Util.getSystemUrl(request) + "/"
                + "reportportal" + "/");
        f.setMessage(Utilities.getMessage("global.ajax.errorLogin", request
                .getLocale()));

        return mapping.findForward(messageForward);
    }

    private void addLogoutLink(HttpServletRequest request,
            ReportPortalSiteForm f, ReportPortal portal)
    {
        // Authentication types 1 and 0 get an empty logout link. For any other type, a link to
        // rptp.do with action=logout is built.
        if ((portal.getAuthenticationType() == 1)
                || (portal.getAuthenticationType() == 0))
        {
            f.setLogoutLink("");
            return;
        }

        StringBuffer link = new StringBuffer();
        link.append("<a class=logout href=\"");
        link.append(Util.getSystemUrl(request));
        link.append("/rptp.do");
        Util.addUrlParameter(link, "action", "logout", true);
        link.append("\">");

        try
        {
            // The user language is URL-encoded with the system encoding before the message lookup.
            // If that encoding is unsupported, the raw language string is used instead.
            link
                    .append(Utilities.getMessage("menu.logout", URLEncoder
                            .encode(f.getUserLanguage(), SystemGlobals
                                    .getCharacterEncoding())));
        }
        catch (UnsupportedEncodingException e)
        {
            link.append(Utilities.getMessage("menu.logout", f.getUserLanguage()));
        }

        link.append("</a>");

        f.setLogoutLink(link.toString());

    }

    private void startPortalSession(HttpServletRequest request,
            ReportPortal portal)
    {
        HttpSession session = request.getSession();

        // The portal user has empty name and password strings. The portal id goes into its
        // preferences as a string, for example 42 becomes "42".
        User2 user = new User2("", "");
        user.getPreferences().setAttribute("REPORT_PORTAL_ID",
                portal.getId() + "");

        ReportPortalItemList items = portal.getItems();

        // adds all reports to report portal user's resources
        for (int n = 0; n < items.size(); n++)
        {
            ReportPortalItem item = items.getItem(n);
            // Only items with a positive report id become resources. Each receives the same fixed
            // resource type and permission codes.
            if (item.getReportId() > 0)
            {
                ResourcePermissions resource = new ResourcePermissions();
                resource.setResourceType(4);
                resource.setResourceId(item.getReportId());
                resource.addPermission(1);

                user.insertResource(resource);
            }
        }

        session.setAttribute("REPORT_PORTAL_USER", user);

        log.info("Report portal user has logged in, with session id "
                + session.getId() + ", portal: " + portal.getId());

    }

    /**
     * Check the access to the report portal. If login is required, do the login
     * check.
     * 
     * @param request
     * @param portal
     * @return name of action forward used by calling action. returns null if no
     *         login is required
     */
    private String checkLogin(HttpServletRequest request,
            ReportPortalSiteForm f, ReportPortal portal)
    {
        // The checks run in a set order. Type 1 passes at once. Next, a logged-in user with access
        // to this portal passes for every other type, including 0. Then type 2 needs an exact
        // password match, type 0 is refused, and type 3 is checked by the plugin. Any other type
        // value reaches the final return null.
        int authType = portal.getAuthenticationType();

        // This is cleared first so that only a rejected plugin login in this call sets it.
        f.setLoginFailed(false);

        if (authType == 1)
        {
            // no login required for public
            return null;
        }

        // check if a user is already logged in an has access to the report
        // portal
        User2 user = ActionUtil.getUser(request);
        if (user != null)
        {
            boolean access = AccessControl.hasAccess(user,
                    13,
                    portal.getId(), 1);

            if (access)
            {
                return null;
            }
        }

        // - login is always required.

        if (authType == 2)
        {
            String password = f.getLoginPassword();
            // A missing password, or one that differs from the portal's password (compared
            // case-sensitively with equals), shows the login page again.
            if (password == null
                    || !password.equals(portal.getAuthenticationPassword()))
            {
                return loginForward;
            }
        }

        if (authType == 0)
        {
            return noAccessForward;
        }

        // -- user / password access

        if (authType == 3)
        {

            String loginPassword = f.getLoginPassword();
            String loginUsername = f.getLoginUsername();

            String pluginClass = portal.getAuthenticationPlugin();
            // With no plugin class configured, type 3 denies access rather than falling through to
            // the final return null.
            if (pluginClass == null)
            {
                log
                        .warn("ReportPortalSiteAction.checkLogin(): plugin is enabled, but don't have a class. "
                                + "Access is denied.");

                return noAccessForward;
            }

            Plugin plugin = PluginManager.getPlugin(pluginClass);
            if (plugin == null || !(plugin instanceof IReportPortalLogin))
            {
                log.warn("ReportPortalSiteAction.checkLogin(): plugin could " +
                		"not be loaded. Access is denied.");

                return noAccessForward;
            }

            IReportPortalLogin loginPlugin = (IReportPortalLogin) plugin;

            // When either credential is missing, as on a first visit, the login page asks for a
            // username without marking a failure. Only credentials rejected by the plugin also set
            // loginFailed.
            if (loginPassword == null || loginUsername == null)
            {
                f.setRequireLoginUsername(true);

                return loginForward;
            }
            else if (!loginPlugin.checkLogin(portal.getId(), loginUsername,
                    loginPassword))
            {
                f.setLoginFailed(true);
                f.setRequireLoginUsername(true);

                return loginForward;
            }
        }

        return null;
    }
    
    /**
     * Builds one bean per item, in list order. Each item must have a non-null link, because its
     * icon, name and title are read unconditionally.
     */
    private ArrayList buildItemBeans(HttpServletRequest request, ReportPortalItemList itemList)
    {
        ArrayList result = new ArrayList();
        
        for (int n = 0; n < itemList.size(); n++)
        {
            ReportPortalItem item = itemList.getItem(n);
            LinkBean link = item.getLink();
            
            ReportPortalItemBean bean = new ReportPortalItemBean();
            bean.setType(item.getType());
            bean.setText(item.getText());
            
            bean.setIcon(link.getIconLocation());
            
            bean.setIconAlt(link.getName());
            bean.setIconTitle(link.getTitle());
            
            String l = link.getLocation();
            
            // The link starts empty, so a null location produces "" rather than null.
            bean.setLink("");
            
            if (l != null)
            {
                if (l.toLowerCase().startsWith("http://") || l.toLowerCase().startsWith("https://"))
                {
                    bean.setLink(link.getLocation());
                }
                else
                {
                    bean.setLink(Util.getSystemUrl(request) + "/" + link.getLocation());
                }
            }
            
            result.add(bean);
        }
        
        return result;
    }

}
