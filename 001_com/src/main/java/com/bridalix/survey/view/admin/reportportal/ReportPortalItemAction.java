/*
 * Struts admin action for the entries of one report portal menu. It lists them by level, adds,
 * edits and moves them up or down, and runs the item operation behind deleteItem. execute checks
 * the license level, then feature access, and only then hands the request to the parent's execute.
 * Each handler repeats a role check on the portal and works on the menu that MenuManager loads for
 * the form's portal ID. It then either returns to the item list through viewPortalItems or builds
 * a redirect. prepareForm copies menu data into the form, applyItemForm copies form data back into
 * a MenuItem, and validateItemForm guards adds and edits.
 */
package com.bridalix.survey.view.admin.reportportal;

import app.report.ReportManager;

import strings.StringTable;

import exception.SystemException;

import app.menu.Menu;
import app.menu.MenuItem;
import app.menu.MenuManager;

import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class ReportPortalItemAction extends AdminDispatchAction {

    private static final String REPORT_PORTAL_ITEM_FORM_NAME = "reportPortalItem";
    public static final String REPORT_PORTAL_ITEM_LIST_SCREEN = "listPortalItems";

    private static final String ADD_ACTION_PATH = "addPortalItem";
    private static final String EDIT_ACTION_PATH = "editPortalItem";

    /**
     * Mode codes shared by prepareForm and populateSuperForm; the edit screens use the literal -3
     * instead. The same code can mean different work in each method: MODE_SAVE builds the item
     * list in prepareForm but matches no case in populateSuperForm.
     */
    private static final int MODE_VIEW = 1;
    private static final int MODE_SAVE = 2;
    private static final int MODE_ADD = 4;

    private static final Logger LOG = Logger.getLogger(
            StringTable.get(244419));

    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        // The portal ID is read before any check so that the license denial log line can name the
        // portal.
        long portalId =  ((ReportPortalItemForm)form).getPortalId();
        User user = AdminViewUtils.getCurrentUser(request);

        // Check the license level
        if (!SystemGlobals.hasLicenseLevel(1)) {
            // The portal name is looked up only to build the log message.
            String portalName = LookupCache.lookup(13, portalId);
            if (LOG.isInfoEnabled()) {
                LOG.info(buildUserLabel(user) + StringTable.get(463753) + portalName + StringTable.get(402707)
                        + portalId + StringTable.get(463783));
            }
            // A failed license check ends here with the alternate forward, so no handler method
            // runs.
            return forwardAlternate(mapping, request, response, (AdminActionForm)form);
        }

        // Check feature access
        if (!AccessControl.hasFeatureAccess(user, 66)) {
            LOG.info(buildUserLabel(user) + StringTable.get(463803));
            // Without feature access the request ends with the tertiary forward, again before any
            // dispatch.
            return forwardTertiary(mapping, request, response, (AdminActionForm)form);
        }

        // Delegate execution to the appropriate method
        return super.execute(mapping, form, request, response);
    }

    protected ActionForward unspecified(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        // With no method chosen, the request falls back to the item list.
        return viewPortalItems(mapping, form, request, response);
    }

    public ActionForward viewPortalItems(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);

        ReportPortalItemForm rForm = (ReportPortalItemForm)form;
        long portalId = rForm.getPortalId();
        // Every handler repeats this same role check on the portal before it touches the menu, so
        // calling any handler directly is guarded too. Denied users get the tertiary forward.
        if(!checkRole(user, 13, portalId, 2)) {
            String portalName = LookupCache.lookup(13, portalId);
            LOG.info(buildUserLabel(user) + StringTable.get(463299) + portalName + StringTable.get(387533)
                    + portalId + StringTable.get(418901));

            return forwardTertiary(mapping, request, response, rForm);
        }

        if (LOG.isInfoEnabled()) {
            LOG.info(buildUserLabel(user) + StringTable.get(463699));
        }

        // prepareForm with MODE_SAVE builds the per-level item table and the item count.
        // populateSuperForm with MODE_VIEW sets the list page's breadcrumbs and a header that
        // names the portal.
        prepareForm(request, rForm, user, MODE_SAVE);
        populateSuperForm(mapping, (AdminActionForm)form, request, response, MODE_VIEW);
        return forwardTo(mapping, request, StringTable.get(463737));
    }


    public ActionForward deleteItem(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);

        ReportPortalItemForm rForm = (ReportPortalItemForm)form;
        long portalId = rForm.getPortalId();
        if(!checkRole(user, 13, portalId, 2)) {
            String portalName = LookupCache.lookup(13, portalId);
            LOG.info(buildUserLabel(user) + StringTable.get(463299) + portalName + StringTable.get(387533)
                    + portalId + StringTable.get(418901));

            return forwardTertiary(mapping, request, response, rForm);
        }

        int itemPos = rForm.getItemPos();

        MenuManager mgr = MenuManager.getInstance();
        // The freshly loaded menu and the form's item position go to refreshItem. The list is then
        // shown by re-running viewPortalItems, which loads the menu again so the page shows the
        // result.
        mgr.refreshItem(user, mgr.loadMenu(user, portalId), itemPos);

        LOG.info(buildUserLabel(user) + StringTable.get(463660) + portalId
                + StringTable.get(387539));

        return viewPortalItems(mapping, form, request, response);
    }

    public ActionForward addPortalItem(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);

        ReportPortalItemForm rForm = (ReportPortalItemForm)form;
        long portalId = rForm.getPortalId();
        if(!checkRole(user, 13, portalId, 2)) {
            String portalName = LookupCache.lookup(13, portalId);
            LOG.info(buildUserLabel(user) + StringTable.get(463299) + portalName + StringTable.get(387533)
                    + portalId + StringTable.get(418901));

            return forwardTertiary(mapping, request, response, rForm);
        }

        // Validate form
        ActionMessages msgs = validateItemForm(rForm, user);
        // Any validation message sends the user back to the add page with the action name reset
        // and the messages attached; nothing is inserted.
        if (hasAnyMessages(msgs)) {
            rForm.setAction(StringTable.get(463605));
            populateSuperForm(mapping, rForm, request, response, MODE_ADD);
            return forwardWithMessages(mapping, request, StringTable.get(463370), null, msgs);
        }

        MenuManager mgr = MenuManager.getInstance();
        Menu menu = mgr.loadMenu(user, portalId);
        // The new item is filled from the form before its zone is known, because applyItemForm
        // does not set the level.
        MenuItem item = Menu.createItem();
        applyItemForm(rForm, item);

        int itemPos = rForm.getItemPos();

        int zoneNo = rForm.getZoneNo();
        // A zoneNo of 0 means no zone was chosen, so the new item takes a level from the item at
        // or before itemPos (see resolveZoneNo).
        if (zoneNo == 0) {
            zoneNo = resolveZoneNo(menu, itemPos);
        }
        item.setLevel(zoneNo);

        // insertItem takes the portal ID rather than the loaded menu. The loaded menu is still
        // needed afterwards for its resource ID in the log line and the redirect parameters.
        mgr.insertItem(user, portalId, item, itemPos);

        // MODE_SAVE matches no case in populateSuperForm, so only the exit confirmation and the
        // page actions are set before the redirect.
        populateSuperForm(mapping, (AdminActionForm)form, request, response, MODE_SAVE);
        LOG.info(buildUserLabel(user) + StringTable.get(463623)
                + menu.getResourceId() + StringTable.get(387539));

        // Two name/value pairs go into the URL; the second carries the menu's resource ID.
        String[][] params = { {StringTable.get(256486), StringTable.get(463491)},
                {StringTable.get(407109), menu.getResourceId() + ""} };
        return createRedirectWithTwoParams(mapping, request,
                Util.createUrl(mapping, StringTable.get(463507), params), StringTable.get(425441));
    }

    public ActionForward moveItemUp(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);

        ReportPortalItemForm rForm = (ReportPortalItemForm)form;
        long portalId = rForm.getPortalId();
        if(!checkRole(user, 13, portalId, 2)) {
            String portalName = LookupCache.lookup(13, portalId);
            LOG.info(buildUserLabel(user) + StringTable.get(463299) + portalName + StringTable.get(387533)
                    + portalId + StringTable.get(418901));

            return forwardTertiary(mapping, request, response, rForm);
        }

        int itemPos = rForm.getItemPos();

        MenuManager mgr = MenuManager.getInstance();
        Menu menu = mgr.loadMenu(user, portalId);
        // The move works on the loaded menu object. viewPortalItems then rebuilds the list from a
        // fresh load.
        mgr.moveItemUp(user, menu, itemPos);

        LOG.info(buildUserLabel(user) + StringTable.get(463567) + menu.getResourceId()
                + StringTable.get(340613));
        return viewPortalItems(mapping, form, request, response);
    }

    public ActionForward moveItemDown(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);

        ReportPortalItemForm rForm = (ReportPortalItemForm)form;
        long portalId = rForm.getPortalId();
        if(!checkRole(user, 13, portalId, 2)) {
            String portalName = LookupCache.lookup(13, portalId);
            LOG.info(buildUserLabel(user) + StringTable.get(463299) + portalName + StringTable.get(387533)
                    + portalId + StringTable.get(418901));

            return forwardTertiary(mapping, request, response, rForm);
        }

        int itemPos = rForm.getItemPos();

        MenuManager mgr = MenuManager.getInstance();
        Menu menu = mgr.loadMenu(user, portalId);
        // Same flow as moveItemUp, moving the other way.
        mgr.moveItemDown(user, menu, itemPos);

        LOG.info(buildUserLabel(user) + StringTable.get(463527) + menu.getResourceId()
                + StringTable.get(340613));
        return viewPortalItems(mapping, form, request, response);
    }

    public ActionForward editPortalItem(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);

        ReportPortalItemForm rForm = (ReportPortalItemForm)form;
        long portalId = rForm.getPortalId();
        if(!checkRole(user, 13, portalId, 2)) {
            String portalName = LookupCache.lookup(13, portalId);
            LOG.info(buildUserLabel(user) + StringTable.get(463299) + portalName + StringTable.get(387533)
                    + portalId + StringTable.get(418901));

            return forwardTertiary(mapping, request, response, rForm);
        }

        // Validate form
        ActionMessages msgs = validateItemForm(rForm, user);
        if (hasAnyMessages(msgs)) {
            rForm.setAction(StringTable.get(463436));
            // -3 is the edit mode, so the edit page is shown again with the entered values and the
            // messages.
            populateSuperForm(mapping, rForm, request, response, -3);
            return forwardWithMessages(mapping, request, StringTable.get(463421), null, msgs);
        }

        MenuManager mgr = MenuManager.getInstance();
        Menu menu = mgr.loadMenu(user, portalId);
        // The existing item at itemPos is fetched and overwritten from the form. It is written
        // back at the same position, and then the whole menu is saved through updateMenu.
        MenuItem item = menu.getItem(rForm.getItemPos());

        applyItemForm(rForm, item);

        menu.setItem(item, rForm.getItemPos());
        mgr.updateMenu(user, menu);

        populateSuperForm(mapping, (AdminActionForm)form, request, response, MODE_SAVE);
        LOG.info(buildUserLabel(user) + StringTable.get(463455)
                + menu.getResourceId() + StringTable.get(387539));

        String[][] params = { {StringTable.get(256486), StringTable.get(463491)},
                {StringTable.get(407109), menu.getResourceId() + ""} };
        return createRedirectWithTwoParams(mapping, request,
                Util.createUrl(mapping, StringTable.get(463507), params), StringTable.get(425441));
    }

    public ActionForward viewEditPortalItem(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);

        ReportPortalItemForm rForm = (ReportPortalItemForm)form;
        long portalId = rForm.getPortalId();
        if(!checkRole(user, 13, portalId, 2)) {
            String portalName = LookupCache.lookup(13, portalId);
            LOG.info(buildUserLabel(user) + StringTable.get(463299) + portalName + StringTable.get(387533)
                    + portalId + StringTable.get(418901));

            return forwardTertiary(mapping, request, response, rForm);
        }

        // Mode -3 copies the stored item into the form so the edit page opens already filled in.
        prepareForm(request, rForm, user, -3);
        populateSuperForm(mapping, (AdminActionForm)form, request, response, -3);
        LOG.info(buildUserLabel(user) + StringTable.get(463384) + rForm.getPortalId()
                + StringTable.get(387539));

        return forwardTo(mapping, request, StringTable.get(463421));
    }

    public ActionForward viewAddPortalItem(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);

        ReportPortalItemForm rForm = (ReportPortalItemForm)form;
        long portalId = rForm.getPortalId();
        if(!checkRole(user, 13, portalId, 2)) {
            String portalName = LookupCache.lookup(13, portalId);
            LOG.info(buildUserLabel(user) + StringTable.get(463299) + portalName + StringTable.get(387533)
                    + portalId + StringTable.get(418901));

            return forwardTertiary(mapping, request, response, rForm);
        }

        // MODE_ADD starts the form with an empty portal name and the text kind selected.
        prepareForm(request, rForm, user, MODE_ADD);
        populateSuperForm(mapping, (AdminActionForm)form, request, response, MODE_ADD);
        LOG.info(buildUserLabel(user) + StringTable.get(463328) + portalId
                + StringTable.get(387539));

        return forwardTo(mapping, request, StringTable.get(463370));
    }

    /**
     * Sets the shared page frame for this action: exit confirmation, two groups of page actions
     * and, for the view, add and edit modes, breadcrumbs and a page header. The second group of
     * actions gets the portal ID as a parameter. All three modes use the same breadcrumb call and
     * differ only in the header strings; the add header passes null where the others pass the
     * portal name. Any other mode, MODE_SAVE among them, leaves breadcrumbs and header unset.
     */
    protected void populateSuperForm(
            ActionMapping mapping,
            AdminActionForm form,
            HttpServletRequest request,
            HttpServletResponse response,
            int actionMode)
            throws Exception {

        ReportPortalItemForm rForm = (ReportPortalItemForm)form;
        long portalId =  rForm.getPortalId();
        form.setConfirmExit(true);

        // Set the page actions
        loadPageActionsWithFlag(mapping, form, request, StringTable.get(463061), (String[][])null, true);

        String[][] params = { {StringTable.get(407109), portalId + ""} };
        String portalName = LookupCache.lookup(13, rForm.getPortalId());
        loadPageActions(mapping, form, request, StringTable.get(463079), params);

        // Create breadcrumb and set the page header and sub header
        switch (actionMode) {

            case MODE_VIEW:
                loadBreadcrumbsWithIndex(mapping, form, request, portalId, 9, 9);
                setPageHeader(form, StringTable.get(463096),
                        StringTable.get(463137), portalName);
                break;

            case MODE_ADD:
                loadBreadcrumbsWithIndex(mapping, form, request, portalId, 9, 9);
                setPageHeader(form, StringTable.get(463169),
                        StringTable.get(463202), null);
                break;

            case -3:
                loadBreadcrumbsWithIndex(mapping, form, request, portalId, 9, 9);
                setPageHeader(form, StringTable.get(463233),
                        StringTable.get(463267), portalName);
                break;

            default:
                break;
        }
    }


    /**
     * Fills the form from the portal's menu according to mode. Modes other than -3, MODE_SAVE and
     * MODE_ADD only load the menu and change nothing in the form.
     */
    private void prepareForm(HttpServletRequest request,
            ReportPortalItemForm rForm, User user, int mode)
                    throws SystemException {
        long portalId = rForm.getPortalId();
        Menu menu = MenuManager.getInstance().loadMenu(user, portalId);

        switch (mode) {
        case -3 :
            // Edit mode: the item at itemPos supplies the type, the link fields and the label.
            // reportId is parsed from the stored location only when that location passes
            // isReportUrl; otherwise it is 0.
            MenuItem item = MenuManager.getInstance().loadMenu(user, portalId)
            .getItem(rForm.getItemPos());
            rForm.setItemType(item.getType());

            LinkBean link = item.getLink();
            rForm.setLinkIconUrl(link.getIconLocation());
            rForm.setReportURL(link.getLocation());
            if (isReportUrl(link.getLocation())) {
                rForm.setReportId(extractReportId(link.getLocation()));
            } else {
                rForm.setReportId(0);
            }
            rForm.setLinkTitle(link.getTitle());

            // Type 0 is a text item and type 1 a link. The label goes to linkText or linkLabel to
            // match, and the matching flag is set. Any other type leaves both flags as they
            // already were on the form.
            if (item.getType() == 0) {
                rForm.setLinkText(item.getLabel());
                rForm.setIsText(true);
            }

            if (item.getType() == 1) {
                rForm.setLinkLabel(item.getLabel());
                rForm.setIsLink(true);
            }

            break;

        case MODE_SAVE :
            buildPortalItemTable(request, rForm, user, menu);
            rForm.setItemCount(menu.getItemCount());
            break;

        case MODE_ADD :
            rForm.setPortalName("");
            rForm.setIsText(true);
            break;
        }
    }


    /**
     * Builds one TableBean per menu level, from 1 up to the heading's level count. attribute1
     * holds the running total of rows up to and including that level, and attribute2 and the title
     * hold the level number. For example, two levels with 2 and 3 rows give attribute1 values "2"
     * and "5". A heading with zero levels leaves an empty list.
     */
    private void buildPortalItemTable(HttpServletRequest request,
            ReportPortalItemForm rForm, User user, Menu menu)
                    throws SystemException {

        ArrayList table = new ArrayList();

        int noOfLevels = menu.getHeading().getLevelCount();

        TableBean tableBean;
        int counter = 0;
        for (int level = 1; level <= noOfLevels; level++) {
            tableBean = AdminTableBuilder.buildResourceEntryRows(user, menu,
                    level, noOfLevels);
            counter += tableBean.size();
            tableBean.setAttribute1(counter + "");
            tableBean.setAttribute2(level + "");
            tableBean.setTitle(level + "");
            table.add(tableBean);
        }

        // Store the table in the form
        rForm.setPortalItemTable(table);
    }

    /**
     * Checks the fields for the chosen item kind and returns at the first problem, so the result
     * holds at most one message and an empty result means valid. Text items need link text that is
     * neither null, empty nor equal to one fixed string from the string table. Link items need a
     * URL. When that URL is a report URL, the report ID parsed from it must open through
     * ReportManager. URLs that fail isReportUrl pass without further checks. When both flags are
     * set, the text check runs first.
     */
    private ActionMessages validateItemForm(
            ReportPortalItemForm rForm, User user) {

        String language = rForm.getUserLanguage();

        ActionMessages msgs = new ActionMessages();
        if (rForm.getIsText()) {
            String linkText = rForm.getLinkText();
            if (Utilities.isNullOrEmpty(linkText)
                    || StringTable.get(89003).equals(linkText)) {
                addUtilisedMessage(msgs, StringTable.get(389472), StringTable.get(362397), StringTable.get(462843),
                        language);
                return msgs;
            }
        }

        if (rForm.getIsLink()) {
            String reportURL = rForm.getReportURL();
            if (Utilities.isNullOrEmpty(reportURL)) {
                addUtilisedMessage(msgs, StringTable.get(389472), StringTable.get(462852), StringTable.get(462877),
                        language);
                return msgs;
            }

            if (isReportUrl(reportURL)) {
                // extractReportId returns 0 when no usable ID is found, so openReport is then
                // called with 0.
                long reportId = extractReportId(reportURL);
                try {
                    // A null report, a SurveyException and a SystemException each add a different
                    // message. Only the SystemException case is also logged as an error, together
                    // with the report ID.
                    if (ReportManager.openReport(user, reportId, 0) == null) {
                        addReversedMessage(msgs, StringTable.get(462887), StringTable.get(462877));
                        return msgs;
                    }
                } catch (SurveyException e) {
                    addReversedMessage(msgs, StringTable.get(462925), StringTable.get(462877));
                    return msgs;
                } catch (SystemException e) {
                    LOG.error(buildUserLabel(user) + StringTable.get(462963)
                            + reportId);
                    addReversedMessage(msgs, StringTable.get(463022), StringTable.get(462877));
                    return msgs;
                }
            }
        }
        return msgs;
    }

    /**
     * Picks a level for a new item. Position 0 or an empty menu gives level 1. A position inside
     * the menu takes the level of the item now at that position, and a position at or past the end
     * takes the last item's level. For example, with three items, itemPos 1 gives item 1's level
     * and itemPos 5 gives item 2's level.
     */
    private int resolveZoneNo(Menu menu, int itemPos) {
        if (itemPos == 0 || menu.getItemCount() == 0) {
            return 1;
        }

        return itemPos < menu.getItemCount() ? menu.getItem(itemPos).getLevel() :
            menu.getItem(menu.getItemCount() - 1).getLevel();
    }

    /**
     * Copies the form into a menu item. The text branch sets the label from linkText and type 0.
     * The link branch sets label, icon, title and location, uses the URL as label when the label
     * is empty, stores a report ID in the item's order field and sets type 1. If both flags are
     * set, the link branch runs last and its label and type win.
     */
    private void applyItemForm(ReportPortalItemForm rForm, MenuItem item) {

        if (rForm.getIsText()) {
            item.setLabel(rForm.getLinkText());
            item.setType(0);
        }

        if (rForm.getIsLink()) {
            item.setLabel(rForm.getLinkLabel());
            LinkBean link = item.getLink();
            link.setIconLocation(rForm.getLinkIconUrl());
            link.setTitle(rForm.getLinkTitle());

            if (Utilities.isNullOrEmpty(item.getLabel())) {
                item.setLabel(rForm.getReportURL());
            }

            // The previous location is kept before it is overwritten, so the code below can tell
            // whether the URL changed.
            String origReportUrl = link.getLocation();
            link.setLocation(rForm.getReportURL());
            long reportId = rForm.getReportId();
            String reportUrlForm = rForm.getReportURL();
            if (isReportUrl(reportUrlForm)) {
                // incorrectId is true when the form's reportId differs from the ID stored in the
                // item's order. Example: with item order 42, form reportId 42 and a changed URL,
                // the ID is parsed from the new URL. Form reportId 7 keeps 7, and an unchanged URL
                // keeps the form's value.
                boolean incorrectId = rForm.getReportId() != item.getOrder();
                // When the URL differs from the original and the form's ID matches the item's,
                // take the ID from the new URL.
                if (reportUrlForm != null
                        && !reportUrlForm.equals(origReportUrl)
                        && !incorrectId) {
                    reportId = extractReportId(reportUrlForm);
                }
            } else {
                // A location that fails isReportUrl always stores 0 as the order.
                reportId = 0;
            }
            item.setOrder(reportId);
            item.setType(1);
        }
    }

    /**
     * Returns the numeric value of one named parameter in a report URL. It returns 0 when the URL
     * fails isReportUrl, when the first split leaves no second piece, when the parameter is
     * missing, or when Long.parseLong rejects the value. Each separator comes from the string
     * table, and String.split treats it as a regular expression.
     */
    private long extractReportId(String reportUrl) {
        if (!isReportUrl(reportUrl)) {
            return 0;
        }

        // Only the part after the first separator is searched
        String[] params = reportUrl.split(StringTable.get(80302));
        if (params.length < 2) {
            return 0;
        }

        String[] attribs = params[1].split(StringTable.get(74144));

        for (int i = 0; i < attribs.length; i++) {
            // Only pieces that split into exactly a name and a value count. The first one whose
            // name matches decides the result, even when its value cannot be parsed.
            String[] reportParam = attribs[i].split(StringTable.get(1646));
            if (reportParam != null
                    && reportParam.length == 2
                    && reportParam[0].equals(StringTable.get(310267))) {
                try {
                    return Long.parseLong(reportParam[1]);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * True only for a non-null URL that matches all three patterns. String.matches requires each
     * pattern to cover the whole string, not just a part of it.
     */
    private boolean isReportUrl(String reportUrl) {
        if (reportUrl == null) {
            return false;
        }

        if (!reportUrl.matches(StringTable.get(462801))) {
            return false;
        }

        if (!reportUrl.matches(StringTable.get(462816))
                || !reportUrl.matches(StringTable.get(462832))) {
            return false;
        }

        return true;
    }
}
