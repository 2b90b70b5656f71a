package com.bridalix.survey.view.admin.reportportal;

import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.reportportal.ReportPortal;
import com.bridalix.survey.reportportal.ReportPortalItem;
import com.bridalix.survey.reportportal.ReportPortalManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * 
 * This action handles displaying the report portal item list, add an item, edit an item, and delete
 * an item.
 * 
 * <br>
 * Actions:
 * <ul>
 * <li>viewPortalItems (same as unspecified)</li>
 * <li>deleteItem</li>
 * <li>addPortalItem</li>
 * <li>moveItemUp</li>
 * <li>moveItemDown</li>
 * <li>editPortalItem</li>
 * <li>viewEditPortalItem</li>
 * <li>viewAddPortalItem</li>
 * </ul>
 * 
 */
public class ReportPortalItemAction extends AdminViewDispatchAction
{

    private static final String REPORT_PORTAL_ITEM_NAME = "reportPortalItem";

    public static final String REPORT_PORTAL_ITEM_LIST_SCREEN = "listPortalItems";

    private static final String ADD_PORTAL_ITEM_SCREEN = "addPortalItem";

    private static final String EDIT_PORTAL_ITEM_SCREEN = "editPortalItem";
    
    /**
     * populateSuperForm accepts -3 for edit, 1 (FLAG_LIST) for list and 4 for add. Callers pass
     * edit and add as literals. populateItemForm uses 2 for list instead.
     */
    private static final int FLAG_LIST = 1;
    
    private static final int FLAG_ADD = 2;
    
    private static final int FLAG_EDIT = 4;
    
    protected static Logger log = Logger
        .getLogger("com.bridalix.survey.view.admin.reportportal.ReportPortalItemAction");

    /**
     * Prepares the page and the steps that are done first before viewing and editing the report
     * portal items list.
     * 
     * <ol>
     * <li>Check if user has license to access the page.</li>
     * <li>Check if user has feature access to report portals.</li>
     * <li>Dispatch to the requested action.</li>
     * </ol>
     * 
     * @param mapping mapping to a jsp page
     * @param form passed from client for displaying the report portal items list
     * @param request client request
     * @param response servlet response
     * @return report portal items page
     */
    @Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, 
    		HttpServletRequest request, HttpServletResponse response) 
    {
		long portalId = ((ReportPortalItemForm)form).getPortalId();
		User2 user = ActionUtil.getUser(request);
		
		// check license
        if (!SystemGlobals.hasEdition(1))
        {
            // The edition check runs first and returns before the feature check. The name is
            // looked up only for the log message.
            String portalName = com.bridalix.survey.business.ResourceNameManager.getResourceName(13, portalId);
            if (log.isInfoEnabled())
            {
                log.info(getLogStartText(user) + "cannot access report portal '" + portalName
                        + "' (id " + portalId + "): limited edition.");
            }
            return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm)form);
        }

        if (!com.bridalix.survey.business.AccessControl.hasPluginFeatureAccess(user, 66))
        {
            log.info(getLogStartText(user) + "does not have feature access to report portals");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
        }
		
		// Dispatches on the action parameter to one of the methods below. Each of them still
		// checks edit access to the portal, since the portal id comes from the request.
		return super.execute(mapping, form, request, response); 
    }

	/**
     * Main method for handling the report portal item list displaying when no [Action] url
     * parameter is appended.
     * 
     * @param mapping mapping to a jsp page
     * @param form passed from client for displaying the report portal items list
     * @param request client request
     * @param response servlet response
     * @return report portal items list page
     * @see org.apache.struts.actions.DispatchAction#unspecified(org.apache.struts.action.ActionMapping,
     *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    protected ActionForward unspecified(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        // No action parameter means the item list.
        return viewPortalItems(mapping, form, request, response);
    }

    /**
     * Prepares the report portal items list page, called when [Action] url parameter is
     * &quot;viewPortalItems&quot; or when no [Action] parameter is passed.
     * 
     * @param mapping mapping to a jsp page
     * @param form passed from client for displaying the report portal items list
     * @param request client request
     * @param response servlet response
     * @return report portal items list page
     * @see com.bridalix.survey.view.admin.reportportal.ReportPortalItemForm
     */
    public ActionForward viewPortalItems(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        ReportPortalItemForm pform = (ReportPortalItemForm)form;

        long id = pform.getPortalId();
        // The same per-portal check opens every action method, because each one can be requested
        // directly by its action name. A refused request gets the no-access page and changes
        // nothing.
        if (!hasResourceAccess(user, 13, id, 2))
        {
            String name = ResourceNameManager.getResourceName(13, id);
            log.info(getLogStartText(user) + " cannot edit report portal '" + name + "'(id " + id
                + ") : permission denied.");
            return this.prepareNoAccessPage(mapping, request, response, pform);
        }

        if (log.isInfoEnabled())
        {
            log.info(getLogStartText(user) + "is accessing report portal item list.");
        }

        // Import data to form (item list mode)
        populateItemForm(request, pform, user, 2);

        // Prepare the page
        populateSuperForm(mapping, (AdminActionForm)form, request, response, FLAG_LIST);

        return prepareForward(mapping, request, REPORT_PORTAL_ITEM_LIST_SCREEN);
    }

    /**
     * Removes the selected item (only one item at a time via link) from the portal and report portal
     * items list.
     * 
     * @param mapping mapping to a jsp page
     * @param form passed from the JSP report portal item list for deleting a report portal item
     * @param request client request
     * @param response servlet response
     * @return report portal items list page again
     * @see com.bridalix.survey.view.admin.reportportal.ReportPortalItemForm
     */
    public ActionForward deleteItem(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        ReportPortalItemForm pform = (ReportPortalItemForm)form;

        long id = pform.getPortalId();
        if (!hasResourceAccess(user, 13, id, 2))
        {
            String name = ResourceNameManager.getResourceName(13, id);
            log.info(getLogStartText(user) + " cannot edit report portal '" + name + "'(id " + id
                + ") : permission denied.");
            return this.prepareNoAccessPage(mapping, request, response, pform);
        }

        int itemPos = pform.getItemPos();

        ReportPortalManager pm = ReportPortalManager.getInstance();
        // The item is addressed by its position in the portal's item list, as sent by the list
        // page.
        pm.removePortalItem(user, pm.getReportPortal(user, id), itemPos);

        log.info(getLogStartText(user) + " has deleted item from report portal (" + id + ").");

        // Calls viewPortalItems directly, so the access check and the item table are redone
        // against the changed portal.
        return viewPortalItems(mapping, form, request, response);
    }

    /**
     * When add is clicked, adds the report portal item or text to the portal and report portal items
     * list if no errors in the form, actions is displayed on screen.
     * 
     * @param mapping mapping to a jsp page
     * @param form passed from the JSP report portal item list for adding a report portal item
     * @param request client request
     * @param response servlet response
     * @return report portal items List page again if no input errors are present
     * @see com.bridalix.survey.view.admin.reportportal.ReportPortalItemForm
     */
    public ActionForward addPortalItem(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        ReportPortalItemForm pform = (ReportPortalItemForm)form;

        long id = pform.getPortalId();
        if (!hasResourceAccess(user, 13, id, 2))
        {
            String name = ResourceNameManager.getResourceName(13, id);
            log.info(getLogStartText(user) + " cannot edit report portal '" + name + "'(id " + id
                + ") : permission denied.");
            return this.prepareNoAccessPage(mapping, request, response, pform);
        }

        // validateItemForm returns at most one field error per submit.
        ActionMessages messages = validateItemForm(pform, user);

        if (fieldErrorsExist(messages))
        {
            // On errors the add screen is shown again with the entered values. The action is set
            // back to viewAddPortalItem, and mode 4 gives the add title.
            pform.setAction("viewAddPortalItem");
            populateSuperForm(mapping, pform, request, response, 4);

            return prepareForward(mapping, request, ADD_PORTAL_ITEM_SCREEN, null, messages);
        }

        ReportPortalManager pm = ReportPortalManager.getInstance();
        ReportPortal portal = pm.getReportPortal(user, id);

        ReportPortalItem item = ReportPortal.createItem();

        copyFormToItem(pform, item);

        int position = pform.getItemPos();

        // set zone no for item so it will be inserted in the correct zone
        int zoneNo = pform.getZoneNo();
        // Zone 0 means no zone was chosen on the form. In that case the zone is taken from the
        // item at or before the insert position.
        if (zoneNo == 0)
        {
            zoneNo = getZoneNoForPosition(portal, position);
        }
        item.setZoneNo(zoneNo);

        // insert item into portal
        pm.insertPortalItem(user, id, item, position);

        // Mode 2 matches none of populateSuperForm's cases, so only help and the action menu are
        // set here.
        populateSuperForm(mapping, (AdminActionForm)form, request, response, 2);

        log.info(getLogStartText(user) + " has created item in report portal (" + portal.getId() + ").");

        // Returns the list URL for this portal with a success message key, instead of rendering
        // the list directly as deleteItem does.
        return prepareConfirmSavedRedirect(
            mapping,
            request,
            Util.createUrl(mapping, "reportPortalItem_do",
                new String[][] { { "action", "viewPortalItems" }, { "portalId", portal.getId() + "" }, }),
            "global.confirm.operationSuccessful");
    }

    /**
     * Method called clicking on the Up arrow next to report and text to order the items by moving the
     * selected item up in the list above its current position.
     * 
     * @param mapping mapping to a jsp page
     * @param form passed from the JSP report portal item list for moving a report portal item up or
     *        down in order
     * @param request client request
     * @param response servlet response
     * @return report portal items list page
     * @see com.bridalix.survey.view.admin.reportportal.ReportPortalItemForm
     */
    public ActionForward moveItemUp(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        ReportPortalItemForm pform = (ReportPortalItemForm)form;

        long id = pform.getPortalId();
        if (!hasResourceAccess(user, 13, id, 2))
        {
            String name = ResourceNameManager.getResourceName(13, id);
            log.info(getLogStartText(user) + " cannot edit report portal '" + name + "'(id " + id
                + ") : permission denied.");
            return this.prepareNoAccessPage(mapping, request, response, pform);
        }

        int itemPos = pform.getItemPos();

        ReportPortalManager pm = ReportPortalManager.getInstance();
        ReportPortal portal = pm.getReportPortal(user, id);

        // The item is moved by the list position taken from the request, and the list is then
        // rebuilt by viewPortalItems.
        pm.moveItemUp(user, portal, itemPos);

        log.info(getLogStartText(user) + " has moved portal item up for portal " + portal.getId() + ".");

        return viewPortalItems(mapping, form, request, response);
    }

    /**
     * Method called clicking on the Down arrow next to report and text to order the items by moving
     * the selected item down in the list below its current position.
     * 
     * @param mapping mapping to a jsp page
     * @param form passed from the JSP report portal item list for moving a report portal item up or
     *        down in order
     * @param request client request
     * @param response servlet response
     * @return report portal items list page
     * @see com.bridalix.survey.view.admin.reportportal.ReportPortalItemForm
     */
    public ActionForward moveItemDown(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        ReportPortalItemForm pForm = (ReportPortalItemForm)form;

        long id = pForm.getPortalId();
        if (!hasResourceAccess(user, 13, id, 2))
        {
            String name = ResourceNameManager.getResourceName(13, id);
            log.info(getLogStartText(user) + " cannot edit report portal '" + name + "'(id " + id
                + ") : permission denied.");
            return this.prepareNoAccessPage(mapping, request, response, pForm);
        }

        int itemPos = pForm.getItemPos();

        ReportPortalManager pm = ReportPortalManager.getInstance();
        ReportPortal portal = pm.getReportPortal(user, id);

        pm.moveItemDown(user, portal, itemPos);

        log.info(getLogStartText(user) + " has moved portal item down for portal " + portal.getId() + ".");

        return viewPortalItems(mapping, form, request, response);
    }

    /**
     * You can edit the report or text item when Edit is clicked via link.
     * 
     * @param mapping mapping to a jsp page
     * @param form passed from the JSP report portal item list for editing the report portal item
     * @param request client request
     * @param response servlet response
     * @return report portal items list page
     * @see com.bridalix.survey.view.admin.reportportal.ReportPortalItemForm
     */
    public ActionForward editPortalItem(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        ReportPortalItemForm pForm = (ReportPortalItemForm)form;

        long id = pForm.getPortalId();
        if (!hasResourceAccess(user, 13, id, 2))
        {
            String name = ResourceNameManager.getResourceName(13, id);
            log.info(getLogStartText(user) + " cannot edit report portal '" + name + "'(id " + id
                + ") : permission denied.");
            return this.prepareNoAccessPage(mapping, request, response, pForm);
        }

        ActionMessages messages = validateItemForm(pForm, user);

        if (fieldErrorsExist(messages))
        {
            pForm.setAction("viewEditPortalItem");
            // Mode -3 is edit, so the edit screen comes back with the entered values and the
            // errors.
            populateSuperForm(mapping, pForm, request, response, -3);

            return prepareForward(mapping, request, EDIT_PORTAL_ITEM_SCREEN, null, messages);
        }

        ReportPortalManager pm = ReportPortalManager.getInstance();
        ReportPortal portal = pm.getReportPortal(user, id);
        // The stored item is changed in place by copyFormToItem and put back at the same position.
        // Only then is the whole portal passed to updateReportPortal.
        ReportPortalItem item = portal.getItem(pForm.getItemPos());

        // set item
        copyFormToItem(pForm, item);

        portal.replaceItem(item, pForm.getItemPos());
        pm.updateReportPortal(user, portal);

        populateSuperForm(mapping, (AdminActionForm)form, request, response, 2);

        log.info(getLogStartText(user) + " has edited item in report portal (" + portal.getId() + ").");

        return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping,
            "reportPortalItem_do", new String[][] { { "action", "viewPortalItems" },
                { "portalId", portal.getId() + "" }, }), "global.confirm.operationSuccessful");
    }

    /**
     * Edit screen for the selected report portal item, called via Edit (action=viewEditPortalItem).
     * 
     * @param mapping mapping to a jsp page
     * @param form passed from the JSP report portal item list
     * @param request client request
     * @param response servlet response
     * @return edit report portal item page
     * @see com.bridalix.survey.view.admin.reportportal.ReportPortalItemForm
     */
    public ActionForward viewEditPortalItem(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        ReportPortalItemForm pForm = (ReportPortalItemForm)form;

        long id = pForm.getPortalId();
        if (!hasResourceAccess(user, 13, id, 2))
        {
            String name = ResourceNameManager.getResourceName(13, id);
            log.info(getLogStartText(user) + " cannot edit report portal '" + name + "'(id " + id
                + ") : permission denied.");
            return this.prepareNoAccessPage(mapping, request, response, pForm);
        }

        populateItemForm(request, pForm, user, -3);

        // Prepare page
        populateSuperForm(mapping, (AdminActionForm)form, request, response, -3);

        log.info(getLogStartText(user) + " views edit item for report portal (" + pForm.getPortalId()
            + ").");

        return prepareForward(mapping, request, EDIT_PORTAL_ITEM_SCREEN);
    }

    /**
     * Add a report portal item or text screen for adding to the portal and report portal items list,
     * called via Add Text (action=viewAddPortalItem)
     * 
     * @param mapping mapping to a jsp page
     * @param form passed from the JSP report portal item list for adding a report portal item
     * @param request client request
     * @param response servlet response
     * @return add report portal item page
     * @see com.bridalix.survey.view.admin.reportportal.ReportPortalItemForm
     */
    public ActionForward viewAddPortalItem(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        ReportPortalItemForm pForm = (ReportPortalItemForm)form;

        long id = pForm.getPortalId();
        if (!hasResourceAccess(user, 13, id, 2))
        {
            String name = ResourceNameManager.getResourceName(13, id);
            log.info(getLogStartText(user) + " cannot edit report portal '" + name + "'(id " + id
                + ") : permission denied.");
            return this.prepareNoAccessPage(mapping, request, response, pForm);
        }

        populateItemForm(request, pForm, user, 4);

        // Prepare page
        populateSuperForm(mapping, (AdminActionForm)form, request, response, 4);

        log.info(getLogStartText(user) + " views create report portal item screen (" + id + ").");

        return prepareForward(mapping, request, ADD_PORTAL_ITEM_SCREEN);
    }

    /**
     * Sets the content of the forms actionmenu, contextguide, crumbs and page title. Changes page
     * title depending on whether listing, adding or editing items. Used by all actions that involve
     * the access of the report portal.
     * 
     * @param mapping mapping to a jsp page
     * @param form passed from the JSP report portal item list
     * @param request client request
     * @param response servlet response
     * @param mode item mode for the selected report portal item, either list, add, or edit
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
        HttpServletRequest request, HttpServletResponse response, int mode)
    {
        ReportPortalItemForm itemForm = (ReportPortalItemForm)form;
        long portalId = itemForm.getPortalId();

        // Set help
        form.setConfirmExit(true);
        setContextGuide(mapping, form, request, "reportPortalItems", (String[][])null, true);

        // Compose Page
        String[][] parts = { { "portalId", portalId + "" } };

        String portalName = ResourceNameManager.getResourceName(
            13, itemForm.getPortalId());
        // The portal name is HTML-encoded before it is used as a page-title parameter.
        String parts1 = Util.htmlEncode(portalName);
        // Mode -3 is edit, 1 is list and 4 is add. Any other value leaves the crumbs and page
        // title unset. All three modes use the same crumbs.
        setActionMenu(mapping, form, request, REPORT_PORTAL_ITEM_NAME, parts);

        // Set page header tile/name depending on mode
        switch (mode)
        {
        	// edit item
        	case -3:
        		setCrumbs(mapping, itemForm, request, portalId, 9, 9);
            	setPageAttributes(form, "images/big/element_edit_48_48.png", "reportPortal.itemEdit.pageTitle", parts1);
            	break;
        	
        	case FLAG_LIST:
        		setCrumbs(mapping, itemForm, request, portalId, 9, 9);
            	setPageAttributes(form, "images/big/report_portal_items_48_48.png", "reportPortal.itemlist.pageTitle", parts1);
            	break;
        	
        	// add item
        	case 4:
        		setCrumbs(mapping, itemForm, request, portalId, 9, 9);
            	// The add title takes no portal-name parameter.
            	setPageAttributes(form, "images/big/element_add_48_48.png", "reportPortal.itemAdd.pageTitle", null);
            	break;
        }

    }

    /**
     * Populate data into the report portal item form for viewing or editing depending on mode. This
     * method also prepare the portal item list table.
     * 
     * @param request client request
     * @param form passed from the JSP report portal item list
     * @param user current logged in user
     * @param mode item mode for the selected report portal item, either list, add, or edit
     */
    private void populateItemForm(HttpServletRequest request, ReportPortalItemForm form, User2 user,
        int mode)
    {
        long portalId = form.getPortalId();
        ReportPortal portal = ReportPortalManager.getInstance().getReportPortal(user, portalId);

        // Modes here are -3 for edit, 2 for list and 4 for add. List is 2 here, not FLAG_LIST as
        // in populateSuperForm. Any other value leaves the form unchanged.
        switch (mode)
        {
        	// edit item
        	case -3:
        	{
            	// Get item
                ReportPortalItem item = ReportPortalManager.getInstance().getReportPortal(user,
                    portalId).getItem(form.getItemPos());

                // Set type
                form.setItemType(item.getType());

                // The link is read for every item, text items included, so every item must carry a
                // LinkBean.
                LinkBean itemLink = item.getLink();

                // Set link
                form.setLinkIconUrl(itemLink.getIconLocation());
                form.setReportURL(itemLink.getLocation());

                // A report id is taken only from URLs that match the report pattern. Any other URL
                // gives 0.
                if (isReportUrl(itemLink.getLocation()))
                {
                    form.setReportId(getReportIdFromUrl(itemLink.getLocation()));
                }
                else
                {
                    form.setReportId(0);
                }
                
                form.setLinkTitle(itemLink.getTitle());

                // text item
                if (item.getType() == 0)
                {
                    // Set text
                    form.setLinkText(item.getText());
                    // Type 0 is a text item and 1 a link item. Only the matching flag is set true;
                    // the other is left as the form had it.
                    form.setIsText(true);
                }
                // link item
                if (item.getType() == 1)
                {
                    // set link return text
                    form.setLinkLabel(item.getText());
                    form.setIsLink(true);
                }
                break;
        	}
            // item list
            case 2:
            {
                buildPortalItemTable(request, form, user, portal);
                form.setItemCount(portal.getItemCount());
                break;
            }
            // add item
            case 4:
            {
                // Prepare empty form
                form.setPortalName("");
                // A new item starts as a text item.
                form.setIsText(true);
                break;
            }
        }
    }

    /**
     * Populates the report portal items lists table using TableListGenerator object
     * 
     * @param request client request
     * @param form passed from the JSP report portal item list
     * @param user current logged in user
     * @param portal report portal for current report portal items
     */
    private void buildPortalItemTable(HttpServletRequest request, ReportPortalItemForm form, User2 user, ReportPortal portal)
    {
        ArrayList rows = new ArrayList();
        // Zones are numbered from 1 to the layout's zone count inclusive. attribute1 holds a
        // running total of bean sizes, so sizes 2, 0 and 3 give "2", "2" and "5". attribute2 and
        // title hold the zone number.
        int zones = portal.getLayout().getZoneCount();
        int count = 0;
        for (int iZone = 1; iZone <= zones; iZone++)
        {
            TableBean bean = TableListGenerator.getResourceZones(user, portal, iZone, zones);
            count += bean.size();
            bean.setAttribute1(count + "");
            bean.setAttribute2(iZone + "");
            bean.setTitle(iZone + "");
            rows.add(bean);
        }

        form.setPortalItemTable(rows);
    }

    /**
     * Validates the report portal form input data, make sure report portals has valid inputs
     * 
     * @param form passed from the JSP report portal item list
     * @param user current logged in user
     * @return error messages (optional)
     */
    private ActionMessages validateItemForm(ReportPortalItemForm form, User2 user)
    {
    	// Messages are built in the user's language.
    	String ls = form.getUserLanguage();
        
    	ActionMessages messages = new ActionMessages();

        // Check if adding report portal item as text
        if (form.getIsText())
        {
            String text = form.getLinkText();
            // A lone "<br>" counts as empty, as do null and "". This returns at once, so the link
            // checks are skipped when the text fails.
            if (Utilities.isNullOrEmpty(text) || "<br>".equals(text))
            {
                addFieldErrorKeyParam(messages, "global.error.requiredInput", "global.text", "linkText", ls);
                return messages;
            }
        }
        
        // Check if adding report portal item as link
        if (form.getIsLink())
        {
            String url = form.getReportURL();
            // A link item needs a URL. URLs that do not match the report pattern are accepted
            // without further checks.
            if (Utilities.isNullOrEmpty(url))
            {
                // no report selected
                addFieldErrorKeyParam(messages, "global.error.requiredInput", "reportPortal.item.Report", "reportURL", ls);
                return messages;
            }                    
            else if (isReportUrl(url))
            {
                // check if report id is valid
                long reportId = getReportIdFromUrl(url);
                try
                {
                    // A null report means the id in the URL names no report.
                    if (ReportManager.getReport(user, reportId, 0) == null)
                    { 
                        addFieldError(messages, "reportPortal.error.itemReportNotFound", "reportURL");
                    }
                }
                // check if user has access to the selected report in the report URL
                catch (SurveySecurityException sse)
                {
                    // Caught before SurveyException, so lack of access gets its own message
                    // instead of the load-failure one.
                    addFieldError(messages, "reportPortal.error.itemReportNoAccess", "reportURL");
                }
                // check if the system can load the selected report
                catch (SurveyException e)
                {
                    log.error(getLogStartText(user)
                        + " ReportPortalItemAction.validate(): could not load report " + reportId);
                    addFieldError(messages, "reportPortal.error.itemReportNotLoaded", "reportURL");
                }
            }
        }

        return messages;
    }

    /**
     * Determines which zone number a new item inserted at the index position should get, depending
     * on the existing items.
     * 
     * @param portal current report portal with report portal items
     * @param index selected position in the item list where the new item will be inserted
     * @return new assigned zone number of the new item
     */
    private int getZoneNoForPosition(ReportPortal portal, int index)
    {
        // before an empty list, so first zone
        if (index == 0 || portal.getItemCount() == 0)
        {
            // Index 0 always maps to zone 1, even when the current first item sits in another
            // zone.
            return 1;
        }

        // before an existing item, give the new item zone of existing report portal item
        if (index < portal.getItemCount())
        {
            // Example with item zones [1, 1, 2]: index 2 gives 2, and index 3 or higher (past the
            // end) gives 2, taken from the last item.
            return portal.getItem(index).getZoneNo();
        }

        ReportPortalItem lastItem = portal.getItem(portal.getItemCount() - 1);

        // after the last item -> use the zone of the last item, never make a new zone
        return lastItem.getZoneNo();
    }

    /**
     * Copies the content of the form, if link, url, texts, etc. to the report portal item. If it is
     * made from link then the type of the report portal item will be link, else it will be text. 
     * 
     * 
     * @param form passed from the JSP report portal item list
     * @param item report portal item the form content is copied into
     */
    private void copyFormToItem(ReportPortalItemForm form, ReportPortalItem item)
    {
        // Text is handled first and link second. If both flags are set, the item ends up as a link
        // item (type 1) whose text is the link label.
        if (form.getIsText())
        {
            item.setText(form.getLinkText());
            // text item
            item.setType(0);
        }

        if (form.getIsLink())
        {
            item.setText(form.getLinkLabel());

            LinkBean itemLink = item.getLink();
            itemLink.setIconLocation(form.getLinkIconUrl());
            itemLink.setTitle(form.getLinkTitle());
            // An empty link label falls back to the URL as the visible text.
            if (Utilities.isNullOrEmpty(item.getText()))
            {
                item.setText(form.getReportURL());
            }

            // The previous location is saved before it is overwritten, so a changed URL can be
            // detected below.
            String prevURL = itemLink.getLocation();
            itemLink.setLocation(form.getReportURL());

            long reportId = form.getReportId();
            boolean reportIdChanged = false;
            String currentURL = form.getReportURL();
            if (isReportUrl(currentURL))
            {
                // The report id from the form is kept unless the URL changed and the form id still
                // equals the stored one; then it is parsed from the new URL. Example: with a
                // stored id of 5, a form id of 5 and a new URL containing rid=7, the result is 7.
                // With a form id of 9 the result is 9.
                reportIdChanged = (form.getReportId() != item.getReportId());
                
                if (currentURL != null && !currentURL.equals(prevURL) && !reportIdChanged)
                {
                    reportId = getReportIdFromUrl(currentURL);
                }
            }
            else
            {
                // A URL that is not a report URL clears the report id to 0.
                reportId = 0;
            }
            
            item.setReportId(reportId);
            // link item
            item.setType(1);
        }
    }

    /**
     * Extract the report id from the url string. Look for rid=[reportid] in the url to get the report
     * id.
     * 
     * @param url url link for the report
     * @return the report id from the report url string, or 0 if the report id cannot be found.
     */
    private long getReportIdFromUrl(String url)
    {
        if (!isReportUrl(url))
        {
            return 0;
        }
        
        // Only the text between the first and second "?" is searched. Example:
        // "rpt.do?a=rpt&rid=42" gives 42.
        String[] queryParts = url.split("\\?");
        if (queryParts.length < 2)
        {
            return 0;
        }
        
        String[] nameValuePairs = queryParts[1].split("&");
        for (int i = 0; i < nameValuePairs.length; i++)
        {
            String[] parts = nameValuePairs[i].split("=");
            // The first rid pair with exactly one "=" decides the result. A pair such as "rid=5=6"
            // is skipped.
            if (parts != null && parts.length == 2 && parts[0].equals("rid"))
            {
                try
                {
                    // isReportUrl guarantees digits here, but a value too long for a long, such as
                    // 20 digits, throws and gives 0.
                    return Long.parseLong(parts[1]);
                }
                catch (NumberFormatException e)
                {
                    return 0;
                }
            }
        }
        return 0;
    }
    
    private boolean isReportUrl(String url)
    {
        if (url == null)
        {
            return false;
        }    
        else if (!url.matches("^.*rpt\\.do\\?.*"))
        {
            return false;
        }
        else if (!url.matches("^.*rid=[0-9]+.*") || !url.matches("^.*a=rpt.*"))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

}
