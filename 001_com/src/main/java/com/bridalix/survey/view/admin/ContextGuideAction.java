/*
 * Shows and changes a user's progress through a context guide for one resource. The guide is a
 * PageGroup fetched from CacheEventListener by guide type and resource id. viewDetails builds a
 * report table for every page in the group whose menu label matches an item in the context guide
 * menu. setCompleted and reset mark one guide item done or remove the user's entry for it. Both
 * then redirect back with the guide type and resource id so the details can be shown again.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.view.util.MenuListItem;
import survey.cache.CacheEventListener;
import survey.cache.PageGroup;
import text.StringTable;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Performs surveys context guide changes.  
 * 
 */
public class ContextGuideAction extends AdminDispatchAction {
	private static final Logger logger3 =
		Logger.getLogger(StringTable.getString(244419));

	public static final String CONTEXT_GUIDE_DETAILS_SCREEN = "details";

	public ContextGuideAction() {
	}

    
	public ActionForward viewDetails(ActionMapping mapping,
									 ActionForm form,
									 HttpServletRequest request,
									 HttpServletResponse response)
							  throws Exception {
		ContextGuideForm contextGuideForm = (ContextGuideForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		// A current user is needed, since getUserInfo is called without a null check.
		String lang = user.getUserInfo().getLanguage();
		String guideType = contextGuideForm.getGuideType();
		long resourceId = contextGuideForm.getResourceId();
		
		// When no page group is cached for this type and id, the item list is never set, and the
		// form keeps its earlier value, which starts as null.
		PageGroup pageGroup = CacheEventListener.getCacheById(guideType, resourceId); 
		if (pageGroup != null) {
			Iterator contextGuideMessages = buildContextGuide(
				mapping, request, request.getSession(), lang).iterator();
			ArrayList items = new ArrayList();
			
			ArrayList pages = pageGroup.listPages();
			// Results follow the order of the guide menu, not the order of the pages. A page is
			// added once for each menu item whose label equals the page's label in the user's
			// language.
			while (contextGuideMessages.hasNext()) {
				String contextMessage = 
					((MenuListItem) contextGuideMessages.next()).getLabel();
				for (int i = 0; i < pages.size(); i++) {
					String pageName = (String) pages.get(i);
					String pageLabel =
						AdminMenuBuilder.getItemLabel(
							guideType, pageName, user.getUserInfo().getLanguage());
					if (contextMessage.equals(pageLabel)) {
						items.add(
							AdminTableBuilder.buildReportResultsTable(
								user, guideType, pageName, resourceId, pageLabel, 
								AdminMenuBuilder.isItemHidden(guideType, pageName)));
					}
				}
			}
			contextGuideForm.setContextGuideItemChanges(items);
		}

		if (logger3.isInfoEnabled()) {
			logger3.info(buildUserLabel(user) + 
				StringTable.getString(499237) + guideType + 
				StringTable.getString(499283) +
				resourceId);
		}
		// Navigation is loaded after the items are set, and the breadcrumb value -1 is ignored by
		// this class.
		populateSuperForm(mapping, (AdminActionForm)form, request, response, -1);
		return forwardTo(mapping, request, StringTable.getString(499303));
	}
	
	public ActionForward setCompleted(ActionMapping mapping,
									  ActionForm form,
									  HttpServletRequest request,
									  HttpServletResponse response)
							  throws Exception {
		ContextGuideForm contextGuideForm = (ContextGuideForm)form;
		User user = AdminViewUtils.getCurrentUser(request);
		String guideType = contextGuideForm.getGuideType(); 
		String guideItemType = contextGuideForm.getGuideItemType();
		long resourceId = contextGuideForm.getResourceId();
		
		// The opener URL is captured before the cache changes so the calling window can later be
		// pointed back to the page the user came from.
		contextGuideForm.setWindowOpenerUrl(getLastUrl(contextGuideForm, request));
		
		PageGroup pageGroup = CacheEventListener.getCacheById(guideType, resourceId); 
		// Records the current user's entry for this guide item with the fixed status entry 499160
		// and two null trailing values. The page group is passed on even when the lookup found
		// none.
		CacheEventListener.updateEntry(
			pageGroup, guideItemType, 
			user.getUserId(), StringTable.getString(499160), null, null);

		if (logger3.isInfoEnabled()) {
			logger3.info(buildUserLabel(user) + 
			StringTable.getString(499165) + guideType + StringTable.getString(3343) + 
			StringTable.getString(499207) + guideItemType +
			StringTable.getString(73411) + resourceId + StringTable.getString(499220));
		}

		// The first pair is fixed, and the other two carry the guide type and the resource id,
		// turned into a string by concatenation. For example, id 42 becomes "42".
		String parameters[][] = {
			{ StringTable.getString(480859), StringTable.getString(499132) },
			{ StringTable.getString(73429), guideType },
			{ StringTable.getString(73439), "" + resourceId}};		

		// A redirect, not a forward, so the browser makes a new request for the target page with
		// these parameters.
		return createRedirect(mapping, request, StringTable.getString(499144), parameters);	
	}

	public ActionForward reset(ActionMapping mapping,
							   ActionForm form,
							   HttpServletRequest request,
							   HttpServletResponse response)
					    throws Exception {
		ContextGuideForm contextGuideForm = (ContextGuideForm)form;
		User user = AdminViewUtils.getCurrentUser(request);
		String guideType     = contextGuideForm.getGuideType();
		String guideItemType = contextGuideForm.getGuideItemType();
		long resourceId      = contextGuideForm.getResourceId();
		
		contextGuideForm.setWindowOpenerUrl(getLastUrl(contextGuideForm, request));
		
		// Removes only the current user's entry for this guide item; other users' entries stay as
		// they are.
		CacheEventListener.removeEntry(
			CacheEventListener.getCacheById(guideType, resourceId),
			guideItemType, user.getUserId());

		if (logger3.isInfoEnabled()) {
			logger3.info(buildUserLabel(user) + 
			StringTable.getString(499076) + guideType + StringTable.getString(400082) +
			guideItemType + StringTable.getString(73411) + resourceId);
		}

		String parameters[][] = {
			{ StringTable.getString(480859), StringTable.getString(499132) },
			{ StringTable.getString(73429), guideType },
			{ StringTable.getString(73439), "" + resourceId}};		
			
		return createRedirect(mapping, request, StringTable.getString(499144), parameters);	
	}

	
	/**
	 * Only navigation is loaded; no page header is set, and the breadcrumb is ignored.
	 */
	protected void populateSuperForm(ActionMapping mapping,
									 AdminActionForm contextGuideForm,
									 HttpServletRequest request,
									 HttpServletResponse response,
									 int breadcrumb)
						      throws Exception {

		loadNavigation(mapping, request, response, contextGuideForm);
	}


}
