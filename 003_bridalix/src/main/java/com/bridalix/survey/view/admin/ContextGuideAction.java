/*
 * Handles the admin context-guide screens: a details view that lists the change history of guide
 * items, and two update actions that mark one item done or reset it. Each action reads guideType,
 * resourceId and, for the updates, guideItemType from ContextGuideForm, then loads the root
 * GuideNode for that type and resource through ContextGuideManager. The update actions store the
 * last valid URL on the form, change the item, log, and redirect back to viewDetails with the same
 * guideType and resourceId. viewDetails fills the form's contextGuideItemChanges list, which the
 * details screen then renders.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.contextguide.ContextGuideManager;
import com.bridalix.survey.business.contextguide.GuideNode;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.view.util.MenuListItem;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Survey Action for context guide management
 * 
 */
public class ContextGuideAction extends AdminViewDispatchAction {

    /**
     * Logger for this class
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin" + ".ContextGuideAction");

    /**
     * Screen to view details of a guide item.
     */
    public static final String CONTEXT_GUIDE_DETAILS_SCREEN = "details";

    /**
     * Shows the change history of the context guide items in the current context guide menu.
     */
    public ActionForward viewDetails(ActionMapping mapping, ActionForm form, HttpServletRequest reqest,
            HttpServletResponse response)
    {
        ContextGuideForm frm = (ContextGuideForm) form;
        User2 userInfo = ActionUtil.getUser(reqest);

        // The user's preferred language is needed because items are matched by their translated
        // labels, not by key.
        String language = userInfo.getPreferences().getLanguage();
        String guideType = frm.getGuideType();
        long resourceId = frm.getResourceId();

        // With no guide for this type and resource, the row building is skipped and the form's
        // change list keeps whatever it held before.
        GuideNode rootNode = ContextGuideManager.getContextGuide(guideType, resourceId);
        
        if (rootNode != null) {
            // The menu built for the user's last context guide decides which items appear and in
            // what order, so rows follow menu order rather than the order of the node's item keys.
            Iterator subNodes = getLastContextGuideMenu(mapping, reqest, reqest.getSession(), language).iterator();
            ArrayList tableRows = new ArrayList();
            ArrayList itemKeys = rootNode.getItemKeys();
            
            while (subNodes.hasNext()) {
                MenuListItem item = (MenuListItem) subNodes.next();
                String itemLabel = item.getLabel();
                // Every key is tried against every menu item by comparing localized labels. For
                // example, with a menu of labels A and B and keys k1 and k2, where k2 translates
                // to A, one row is produced for k2. A key whose label matches no menu item yields
                // no row, and two keys with the same label both yield rows.
                for (int i = 0; i < itemKeys.size(); i++) {
                    String key = (String) itemKeys.get(i);
                    String itemLabelFromKey = ActionMenuGenerator.getItemLabel(guideType, key, userInfo.getPreferences()
                            .getLanguage());
                    if (itemLabel.equals(itemLabelFromKey)) {
                        // One change-history row per match; the last argument passes whether the
                        // set-completed control is hidden for this key.
                        tableRows.add(TableListGenerator.getChangeHistory(userInfo, guideType, key,
                                resourceId, itemLabelFromKey,
                                ActionMenuGenerator.isSetCompletedHidden(guideType, key)));
                    }
                }
            }
            // Replaces the form's list only when a root node was found.
            frm.setContextGuideItemChanges(tableRows);
        }

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(userInfo) + "is viewing context guide details screen for '" + guideType
                    + "' with resource id " + resourceId);
        }
        return prepareForward(mapping, reqest, CONTEXT_GUIDE_DETAILS_SCREEN);
    }
    
    public ActionForward setCompleted(ActionMapping mapping, ActionForm form, HttpServletRequest reqest,
            HttpServletResponse response)
    {
        ContextGuideForm frm = (ContextGuideForm) form;
        User2 userInfo = ActionUtil.getUser(reqest);

        String guideType = frm.getGuideType();
        String guideItemType = frm.getGuideItemType();
        long resourceId = frm.getResourceId();
        
        // Captured before the update so the form keeps the URL to return to.
        frm.setWindowOpenerUrl(getLastValidUrl(frm, reqest));
        
        GuideNode rootNode = ContextGuideManager.getContextGuide(guideType, resourceId);
        // Marks the item with the status string "done" on behalf of the current user; the two
        // trailing arguments are passed as null.
        ContextGuideManager.updateContextGuideItem(rootNode, guideItemType, userInfo.getUserId(), "done", null, null);

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(userInfo) + "has set context guide item of guideType '" + guideType
                    + "' , itemType '" + guideItemType + "' and resourceId " + resourceId + " to be completed");
        }

        // Redirecting, rather than forwarding, means a browser refresh reloads the details view
        // instead of repeating the update. guideItemType is not passed on, since the details view
        // does not read it.
        return prepareRedirect(mapping, reqest, "contextguide_do", new String[][]
                 {{ "action", "viewDetails" }, { "guideType", guideType }, { "resourceId", "" + resourceId }});
    }
    
    public ActionForward reset(ActionMapping mapping, ActionForm form, HttpServletRequest reqest,
            HttpServletResponse response)
    {
        ContextGuideForm frm = (ContextGuideForm) form;
        User2 userInfo = ActionUtil.getUser(reqest);

        String guideType = frm.getGuideType();
        String guideItemType = frm.getGuideItemType();
        long resourceId = frm.getResourceId();
        
        frm.setWindowOpenerUrl(getLastValidUrl(frm, reqest));
        
        GuideNode rootNode = ContextGuideManager.getContextGuide(guideType, resourceId);
        // Same flow as setCompleted, but the item is reset instead of marked done.
        ContextGuideManager.resetContextGuideItem(rootNode, guideItemType, userInfo.getUserId());

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(userInfo) + "has reset changes for context guide item of guideType '" + guideType
                    + "', itemType '" + guideItemType + "' and resourceId " + resourceId);
        }

        return prepareRedirect(mapping, reqest, "contextguide_do", new String[][] 
                {{ "action", "viewDetails" }, { "guideType", guideType }, { "resourceId", "" + resourceId }});
    }
    
    /* (non-Javadoc)
     * @see com.bridalix.survey.view.admin.AdminViewDispatchAction#populateSuperForm(org.apache.struts.action.ActionMapping, com.bridalix.survey.view.admin.AdminActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int)
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
            HttpServletResponse response, int mode)
    {
        // All context guide screens share the last-valid population, so the mode argument is not
        // used here.
        populateSuperFormLastValid(mapping, request, response, form);
    }

}
