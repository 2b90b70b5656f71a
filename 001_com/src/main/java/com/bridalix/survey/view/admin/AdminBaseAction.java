/*
 * Serves as the Struts base for admin pages, wrapping each dispatch in shared setup and follow-up
 * work. execute sets rights and search-index flags on the form and turns message parameters
 * carried on a redirect into Struts messages. It then dispatches and afterwards records the last
 * GET path and fills in any empty menus. Subclasses use the helpers to build redirects, queue
 * messages under fixed property keys, and set crumbs, context guide and page actions. Those
 * setters also store their inputs in the session, so populateCrumbs can rebuild the same menus on
 * a later request from that shared state alone.
 */
package com.bridalix.survey.view.admin;


import errors.SurveyException;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.lucene.SearchIndexManager;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.util.FIFOMenuList;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

/**
 * Base class for administration actions.
 */
public abstract class AdminBaseAction extends BaseSurveyDispatchAction {

	/** Standard logger for all subclasses' use. */
	protected static Logger logger;
	
	// Initialize the logger.
	static {
		logger = Logger.getLogger(Strings.StringLookup.lookup(482932));
	}
	
	private static final String MSG_TYPE = "msgType";
	private static final String MSG_KEY = "msgKey";
	private static final String MSG_REP = "msgRep";

	protected static final int MINUS_ONE = -1;
	protected static final int MINUS_TWO = -2;
	protected static final int MINUS_THREE = -3;

	protected static final String NO_ACTIONS_AVAILABLE = "noActionsAvailable";

	public static final String AUTO_CLOSE = "autoClose";

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

    	// Any actions that are to be taken for all dispatch methods can be
    	// taken here before calling the super code.

    	AdminActionForm actionForm = (AdminActionForm) form;
    	
    	// All form flags are set before super.execute, so the dispatched method already sees
    	// rights and index state; with no user only the any-indexed flag is cleared and the others
    	// keep whatever the form held.
    	User2 user = ActionUtil.getUser(request);
    	if (user != null)
    	{
    		boolean isSystemAdmin = AccessControl.isSuperUser(user);
    		boolean canAdministerUsers = UserManager.hasUserGroups(user) || isSystemAdmin;
    		actionForm.setSuperUser(isSystemAdmin);
    		actionForm.setHasUserAdminRights(canAdministerUsers);
    		SearchIndexManager index = SearchIndexManager.getInstance();
    		actionForm.setSurveyIndexed(index.isSurveyIndexed());
    		actionForm.setFolderIndexed(index.isFolderIndexed());
    		// The user index is shown only when the user may administer users, but the any-indexed
    		// flag below still counts the raw user index, so it can be true when no single index
    		// flag is visible.
    		actionForm.setUserIndexed(index.isUserIndexed() && actionForm.getHasUserAdminRights());
    		actionForm.setAnyIndexed(index.isSurveyIndexed() || index.isFolderIndexed() || index.isUserIndexed());
    	}
    	else
    	{
    		actionForm.setAnyIndexed(false);
    	}
    	
    	actionForm.setPipingEnabled(Util.isPipingEnabled(null));

    	// Messages from the previous redirect's parameters must be queued before dispatch so the
    	// dispatched method's page can render them together with its own.
    	this.addRequestMessages(request);
    	ActionForward returnForward = super.execute(mapping, form, request, response);
    	
    	// A null forward means the response was written directly, so neither the last path nor the
    	// menu defaults are recorded.
    	if (returnForward == null) return null; 	

    	String fwardName = returnForward.getName();
		// Responses sent through the forward that forwardDefault also uses are not remembered as
		// the last path, so back never returns to them.
		if ((fwardName == null) || !fwardName.equals(Strings.StringLookup.lookup(468492)))
		{
			this.saveLastPath(form, request);
		}
		// Runs after dispatch so any menu the dispatched method left null gets a placeholder
		// instead of reaching the page as null.
		this.ensureMenuDefaults(request, actionForm);
    	return returnForward; 
    }

    public ActionForward KFQA(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// Ignores the form, request and response and only resolves the named forward.
    	return mapping.findForward(Strings.StringLookup.lookup(487277));
    }
    
	/**
	 * Back-forward here.
	 */
	protected ActionForward back(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception 
	{	            
			
	    // Reads the path saveLastPath stored for the current layout; simple and advanced layouts
	    // keep separate entries.
	    AdminActionForm actionForm = (AdminActionForm) form;
		String path = null;
		ActionForward forward = null;

		HttpSession session = request.getSession();

		if (actionForm.getIsSimpleLayout()){
			path = (String) session.getAttribute(Strings.StringLookup.lookup(483386));
		} else {
			path = (String) session.getAttribute(Strings.StringLookup.lookup(430031));
		}
		
		// With no stored path (first page in the session, or the entry was cleared) it falls back
		// to the path of a fixed forward, which must exist in the mapping or findForward yields
		// null.
		if (Utilities.isNullOrEmpty(path)){
			forward = mapping.findForward(Strings.StringLookup.lookup(430050));
			path = forward.getPath();
		}
		
		// A redirect rather than a forward, so the browser reissues the stored GET including its
		// saved query string.
		return new ActionRedirect(path);
	}

	/**
	 * Utility to build an actionRedirect with parameters.
	 *
	 * @return the ActionRedirect to Struts.
	 */
	protected ActionRedirect buildRedirect(ActionMapping mapping, HttpServletRequest request, String forwardName, String[][] forwardActionParams){
		ActionRedirect redirect = null;

		// The named forward is expected to exist in the mapping; the redirect copies its path.
		redirect = new ActionRedirect(mapping.findForward(forwardName));

		// Each inner array is a name/value pair and must hold at least two entries; extra entries
		// are ignored and a null outer array adds no parameters.
		if (forwardActionParams != null){
			for (int z = 0; z < forwardActionParams.length; z++){
				String[] parameter = forwardActionParams[z];
				redirect.addParameter(parameter[0], parameter[1]);
			}
		}

		Object attributeValue = request.getAttribute(Strings.StringLookup.lookup(487242));

		String expectedValue = Strings.StringLookup.lookup(68888);
		// When the request carries the matching attribute value, a fixed message type and key are
		// appended, and addRequestMessages turns them back into a message on the next request.
		if (expectedValue.equals(attributeValue)){

			String type = Strings.StringLookup.lookup(486884);
			String key = Strings.StringLookup.lookup(487255);

			addMessageParams(redirect, type, key);
		}

		return redirect;
	}

	/**
	 * Writes the same two parameter names that addRequestMessages reads, which is how a message
	 * survives a redirect.
	 */
	protected void addMessageParams(ActionRedirect redirect, String type, String key){
		redirect.addParameter(Strings.StringLookup.lookup(483185), type);
		redirect.addParameter(Strings.StringLookup.lookup(483193), key);
	}

	protected void addMessageParamsWithValue(ActionRedirect redirect,
			String type, String key, String value)
	{
		this.addMessageParams(redirect, type, key);
		// The third parameter becomes the message's replacement value when addRequestMessages
		// rebuilds it.
		redirect.addParameter(Strings.StringLookup.lookup(483200), value);
	}

	protected ActionForward forwardTo(ActionMapping mapping, HttpServletRequest request, String forwardName){
		return mapping.findForward(forwardName);
	}

	protected ActionForward forwardWithMessages(ActionMapping mapping, HttpServletRequest request,
			String forwardName, ActionMessages warnings, ActionMessages errors)
	{
		// Messages are stored before the forward so the target page can render them in the same
		// request.
		this.saveMessagesAndErrors(request, warnings, errors);
		// Saves a Struts transaction token so the page's next submission can be checked with
		// isTokenValid.
		this.saveToken(request);
		return mapping.findForward(forwardName);
	}

	protected void saveMessagesAndErrors(HttpServletRequest request, ActionMessages warnings, ActionMessages errors){
		// Null or empty collections are skipped, so messages already on the request are left as
		// they are.
		if ((warnings != null) && !warnings.isEmpty()){
			this.addMessages(request, warnings);
		}
		if ((errors != null) && !errors.isEmpty()){
			this.addErrors(request, errors);
		}
	}

	protected ActionForward forwardByLayout(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
			String advName, String simpleName)
	{
		// The simple layout picks simpleName; every other case picks advName.
		if (form.getIsSimpleLayout()){
			return this.forwardTo(mapping, request, simpleName);
		} else {
			return this.forwardTo(mapping, request, advName);
		}
	}

	protected ActionForward forwardByLayoutWithMessages(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
			String advName, String simpleName, ActionMessages warnings, ActionMessages errors)
	{
		if (form.getIsSimpleLayout()){
			return this.forwardWithMessages(mapping, request, simpleName, warnings, errors);
		} else {
			return this.forwardWithMessages(mapping, request, advName, warnings, errors);
		}
	}

	protected ActionForward forwardMain(
			ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
            AdminActionForm actionForm)
            	throws ViewException
    {
		return this.forwardTo(mapping, request, Strings.StringLookup.lookup(487226));
    }

	protected ActionForward forwardSecondary(
			ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			AdminActionForm actionForm)
	{
		return this.forwardTo(mapping, request, Strings.StringLookup.lookup(487206));
	}

	protected ActionForward forwardTertiary(
			ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
            AdminActionForm actionForm)
            	throws ViewException
	{
		return this.forwardTo(mapping, request, Strings.StringLookup.lookup(487194));
	}
	
	protected ActionRedirect redirectWithReturn(
			ActionMapping mapping, HttpServletRequest request, String returnVal)
	{		
		ActionRedirect redirect;
		
		// The flag is copied from this request, so the next page keeps its current setting;
		// appending it to an empty string yields "true" or "false".
		boolean flagValue = Util.getRequestBooleanValue(request, Strings.StringLookup.lookup(468510)); 
		
		// Set up forward parameters for redirect. 		
		String[][] forwardParams = new String[][] {
				{Strings.StringLookup.lookup(487014), returnVal},
				{Strings.StringLookup.lookup(487027), Strings.StringLookup.lookup(487166)},
				{Strings.StringLookup.lookup(487068), Strings.StringLookup.lookup(487149)},
				{Strings.StringLookup.lookup(468510), flagValue + ""}
			};
		// All the redirect helpers below target this same forward and differ only in the parameter
		// pairs they send.
		redirect = this.buildRedirect(mapping, request, Strings.StringLookup.lookup(487093), forwardParams);
		return redirect;
	}
	
	protected ActionRedirect redirectWithValue(
			ActionMapping mapping, HttpServletRequest request, String returnVal, String buildTab)
	{		
		ActionRedirect redirect;
		
		boolean flagValue = Util.getRequestBooleanValue(request, Strings.StringLookup.lookup(468510)); 
		
		// Set up forward parameters for redirect. 		
		String[][] forwardParams = new String[][] {
				{Strings.StringLookup.lookup(487014), returnVal},
				{Strings.StringLookup.lookup(487027), buildTab},
				{Strings.StringLookup.lookup(487068), Strings.StringLookup.lookup(487149)},
				{Strings.StringLookup.lookup(468510), flagValue + ""}
			};
		// Same as redirectWithReturn except that the caller chooses the tab value instead of a
		// fixed one.
		redirect = this.buildRedirect(mapping, request, Strings.StringLookup.lookup(487093), forwardParams);
		return redirect;
	}

	protected ActionRedirect redirectWithTwoValues(
			ActionMapping mapping, HttpServletRequest request, String returnVal, String buildTab, String simpleTab)
	{		
		ActionRedirect redirect;
		
		// Set up forward parameters for redirect. 		
		String[][] forwardParams = new String[][] {
				{Strings.StringLookup.lookup(487014), returnVal},
				{Strings.StringLookup.lookup(487027), buildTab},
				{Strings.StringLookup.lookup(487045), simpleTab},
				{Strings.StringLookup.lookup(487068), Strings.StringLookup.lookup(487149)}
			};
			
		// Adds the simple-layout tab and omits the request flag.
		redirect = this.buildRedirect(mapping, request, Strings.StringLookup.lookup(487093), forwardParams);
		return redirect;
	}

	protected ActionRedirect redirectWithFlagValues(
			ActionMapping mapping, HttpServletRequest request, String returnVal, String buildTab)
	{		
		ActionRedirect redirect;
		
		// Set up forward parameters for redirect. 		
		String[][] forwardParams = new String[][] {
				{Strings.StringLookup.lookup(487104), Strings.StringLookup.lookup(68888)},
				{Strings.StringLookup.lookup(487125), returnVal},
				{Strings.StringLookup.lookup(487027), buildTab},
				{Strings.StringLookup.lookup(487068), Strings.StringLookup.lookup(487149)},
				{Strings.StringLookup.lookup(468510), Strings.StringLookup.lookup(68888)}
			};
			
		// The return value goes under a different parameter name than in the other helpers, and
		// two flag parameters are both forced to the same fixed value instead of being copied from
		// the request.
		redirect = this.buildRedirect(mapping, request, Strings.StringLookup.lookup(487093), forwardParams);
		return redirect;
	}
	
	protected ActionRedirect redirectNoFlag(
			ActionMapping mapping, HttpServletRequest request, String returnVal, String buildTab)
	{		
		ActionRedirect redirect;
		
		// Set up forward parameters for redirect. 		
		String[][] forwardParams = new String[][] {
				{Strings.StringLookup.lookup(487014), returnVal},
				{Strings.StringLookup.lookup(487027), buildTab},
				{Strings.StringLookup.lookup(487068), Strings.StringLookup.lookup(487080)}
			};
			
		// Uses a different value for the third parameter than the helpers above and sends no flag
		// parameter.
		redirect = this.buildRedirect(mapping, request, Strings.StringLookup.lookup(487093), forwardParams);
		return redirect;
	}
	
	protected ActionRedirect redirectWithFlagTwo(
			ActionMapping mapping, HttpServletRequest request, String returnVal, String buildTab, String simpleTab)
	{		
		ActionRedirect redirect;
		
		// Set up forward parameters for redirect. 		
		String[][] forwardParams = new String[][] {
				{Strings.StringLookup.lookup(487014), returnVal},
				{Strings.StringLookup.lookup(487027), buildTab},
				{Strings.StringLookup.lookup(487045), simpleTab},
				{Strings.StringLookup.lookup(487068), Strings.StringLookup.lookup(487080)},
				{Strings.StringLookup.lookup(468510), Boolean.toString(true)}
			};

		// Like redirectWithTwoValues but with the alternate third value and the flag always sent
		// as "true".
		redirect = this.buildRedirect(mapping, request, Strings.StringLookup.lookup(487093), forwardParams);
		return redirect;
	}

	protected ActionForward forwardDefault(ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, AdminActionForm actionForm)
			throws ViewException
	{
		return this.forwardTo(
				mapping, request, Strings.StringLookup.lookup(468492));
	}

	/**
	 * Test whether a requesting user has permission to access a survey.
	 *
	 * @return true if the user is denied.
	 */
	protected boolean rejectIfDenied(HttpServletRequest request,
			User2 user, SurveyProxy survey)
	{
		// Returns true and queues a message on the request when the survey is locked for this
		// user; the caller must stop its own processing on true.
		boolean deny = false;

		if (ActionUtil.isLockedForUser(user, survey))
		{
			ActionMessages ams = new ActionMessages();
			this.addMessage(ams, Strings.StringLookup.lookup(116398));
			this.addMessages(request, ams);
			deny = true;
		}
		return deny;
	}

	/**
	 * Test whether a survey has respondents.
	 */
	protected boolean rejectIfRestricted(HttpServletRequest request,
			SurveyProxy survey)
	{
		boolean deny = false;

		// A survey with respondents is rejected; the caller must stop on true, and the message is
		// already on the request.
		if (survey.hasRespondents())
		{
			ActionMessages ams = new ActionMessages();
			this.addMessage(ams, Strings.StringLookup.lookup(486989));
			this.addMessages(request, ams);
			deny = true;
		}
		return deny;
	}

	/**
	 * Load crumbs, pageActions and contextGuide for the current page.
	 */
	protected void populateCrumbs(ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, AdminActionForm form)
	{
		try
		{
			HttpSession session = request.getSession();

			User2 user = ActionUtil.getUser(request);
			// Uses a fixed fallback language when no user is logged in.
			String language = Strings.StringLookup.lookup(84128);
			if (user != null) language = user.getPreferences().getLanguage();

			// Rebuilds crumbs from ids storeCrumbState saved earlier; a missing entry counts as 0.
			Long seriesId = (Long) session.getAttribute(Strings.StringLookup.lookup(483142));
			long sid = seriesId == null ? 0 : seriesId.longValue();
			Integer objClassId = (Integer) session.getAttribute(Strings.StringLookup.lookup(483154));
			int objClass = objClassId == null ? 0 : objClassId.intValue();
			Integer objSubTypeId = (Integer) session.getAttribute(Strings.StringLookup.lookup(483168));
			int objSubType = objSubTypeId == null ? 0 : objSubTypeId.intValue();
			form.setCrumbs(ActionMenuBuilder.getMenu(
					mapping, user, sid, objClass, objSubType));

			// The context guide and page actions are rebuilt from the parameters and roots that
			// setContextGuideWithFlag and setPageActions stored in the session.
			form.setContextGuideItems(this.buildContextGuide(
					mapping, request, session, language));

			form.setPageActionItems(AdminMenuBuilder.buildMenu(
					mapping,
					request,
					(String) session.getAttribute(Strings.StringLookup.lookup(483012)),
					(String[][]) session.getAttribute(Strings.StringLookup.lookup(482991)),
					language));
	
			// Plugin items are re-added only if a plugin location is still stored, which
			// storePageActionState clears each time page actions are set.
			String pluginLocation = (String) session.getAttribute(Strings.StringLookup.lookup(483031));
			if (!Utilities.isNullOrEmpty(pluginLocation))
				this.addPluginFunctions(request, response, form, pluginLocation);
		}
		catch (Exception e)
		{
			// Any failure while rebuilding leaves all three menus empty rather than failing the
			// page.
			logger.warn(Strings.StringLookup.lookup(486897) + Utilities.getStackTraceAsString(e));
			form.setCrumbs(new MenuList());
			form.setContextGuideItems(new MenuList());
			form.setPageActionItems(new MenuList());
		}
	}

	protected MenuList buildContextGuide(
			ActionMapping mapping, HttpServletRequest request, HttpSession session, String language)
				throws ViewException
	{
		MenuList contextGuideItems;

		String[][] contextParameters = (String[][]) session.getAttribute(Strings.StringLookup.lookup(483051));
		String root = (String) session.getAttribute(Strings.StringLookup.lookup(483093));
		Long sid = (Long) session.getAttribute(Strings.StringLookup.lookup(483074));
		String pgLabel = (String) session.getAttribute(Strings.StringLookup.lookup(483114));
		// The flag was stored as the text of a boolean by storeContextGuideState and is parsed
		// back here.
		boolean pageIsForm = Utilities.parseBoolean(pgLabel);

		contextGuideItems = null;

		// Without a stored id the guide is built by the switch variant; storeContextGuideState
		// saves an id only when it is nonzero, so a zero id never replaces one stored earlier.
		if (sid == null)
		{
			contextGuideItems = AdminMenuBuilder.buildMenuWithSwitch(
					mapping, request, root, contextParameters, language, pageIsForm);
		}
		else
		{
			contextGuideItems = AdminMenuBuilder.buildMenuWithId(
					mapping, request, root, sid.longValue(),
					contextParameters, language, pageIsForm);
		}

		return contextGuideItems;
	}

	/*
	 * Utility methods for forms to report errors/successes.
	 */

	protected void addMessage(ActionMessages messages, String resourceKey)
	{
		ActionMessage message = new ActionMessage(resourceKey);
		// Each of the add methods below files under its own fixed property key, and the matching
		// has method counts that same key.
		messages.add(Strings.StringLookup.lookup(486884), message);
	}

	protected void addMessageWithArg(ActionMessages messages, String resourceKey, String argument)
	{
		// A null argument falls back to the message with no replacement value instead of passing
		// null as an argument.
		if (argument == null)
		{
			this.addMessage(messages, resourceKey);
			return;
		}
		ActionMessage message = new ActionMessage(resourceKey, argument);
		messages.add(Strings.StringLookup.lookup(486884), message);
	}

	protected void addInfo(ActionMessages messages, String resourceKey)
	{
		ActionMessage message = new ActionMessage(resourceKey);
		messages.add(Strings.StringLookup.lookup(430386), message);
	}

	protected void addWarning(ActionMessages messages, String resourceKey)
	{
		ActionMessage message = new ActionMessage(resourceKey);
		messages.add(Strings.StringLookup.lookup(486873), message);
	}

	protected void addError(ActionMessages messages, String resourceKey)
	{
		ActionMessage message = new ActionMessage(resourceKey);
		messages.add(Strings.StringLookup.lookup(486858), message);
	}

	protected void addNotice(ActionMessages messages, String resourceKey)
	{
		ActionMessage message = new ActionMessage(resourceKey);
		messages.add(Strings.StringLookup.lookup(486843), message);
	}

	protected void addHint(ActionMessages messages, String resourceKey)
	{
		ActionMessage message = new ActionMessage(resourceKey);
		messages.add(Strings.StringLookup.lookup(486830), message);
	}

	protected void addMessageObj(ActionMessages messages, String msgArea,
			String resourceKey, Object objArg)
	{
		// Unlike the fixed-category helpers, the caller picks the property key; addRequestMessages
		// uses this with the type read from the request.
		messages.add(msgArea, new ActionMessage(resourceKey, objArg));
	}

	protected void addMessageArray(ActionMessages messages, String msgArea,
			String resourceKey, Object[] arrayArgs)
	{
		messages.add(msgArea, new ActionMessage(resourceKey, arrayArgs));
	}

	protected void addMessageToProperty(ActionMessages messages, String resourceKey, String propName)
	{
		messages.add(propName, new ActionMessage(resourceKey));
	}

	protected void addMessageObjToProperty(ActionMessages messages, String resourceKey,
			Object arg, String propName)
	{
		messages.add(propName, new ActionMessage(resourceKey, arg));
	}

	protected void addMessageArrayToProperty(ActionMessages messages, String resourceKey,
			Object[] args, String propName)
	{
		messages.add(propName, new ActionMessage(resourceKey, args));
	}

	protected void addFormattedMessage(ActionMessages messages, String resourceKey,
			String keyValPairs, String propName, String msgDelim)
	{
		// The key/value text is formatted by Utilities.getMessage with the given delimiter, and
		// the result is passed as the message's single argument.
		this.addMessageObjToProperty(messages, resourceKey,
				(Object) Utilities.getMessage(keyValPairs, msgDelim), propName);
	}

	protected boolean hasMessages(ActionMessages messages)
	{
		return messages.size(Strings.StringLookup.lookup(486884)) > 0;
	}

	protected boolean hasInfo(ActionMessages messages)
	{
		return messages.size(Strings.StringLookup.lookup(430386)) > 0;
	}

	protected boolean hasWarnings(ActionMessages messages)
	{
		return messages.size(Strings.StringLookup.lookup(486873)) > 0;
	}

	protected boolean hasErrors(ActionMessages messages)
	{
		return messages.size(Strings.StringLookup.lookup(486858)) > 0;
	}
	
	protected boolean hasNotices(ActionMessages messages)
	{
		return messages.size(Strings.StringLookup.lookup(486843)) > 0;
	}
	
	protected boolean hasHints(ActionMessages messages)
	{
		return messages.size(Strings.StringLookup.lookup(486830)) > 0;
	}

	protected boolean hasAny(ActionMessages messages)
	{
		// The only check here that accepts null, and it counts messages under every property key,
		// not just one category.
		return messages != null && messages.size() > 0;
	}

	protected void setPageHeader(AdminActionForm form, String pageIcon, String pageTitle, String resourceName)
	{
		form.setPageIcon(pageIcon);
		form.setPageTitleKey(pageTitle);
		
		// Limit the resource name shown in the crumb.
		if (resourceName != null && resourceName.length() > 100) {
			resourceName = resourceName.substring(0, 100) + Strings.StringLookup.lookup(398034);
		}
		
		form.setResourceName(resourceName);
	}
	
	protected void addRecentItem(
			ActionMapping mapping,
			HttpServletRequest request,
			String rootName,
			String classId,
			String itemName,
			String[][] parameters)
	{
		this.addMenuItem(request,
				Util.createRecentItem(
						mapping, request, rootName, classId, itemName, parameters));
	}
	
	protected void addMenuItem(HttpServletRequest request, MenuListItem item)
	{
		HttpSession session = request.getSession();		
		
		// The list under 483247 is created with capacity 10 here or by ensureMenuDefaults at the
		// end of each execute, whichever runs first.
		FIFOMenuList menuList = (FIFOMenuList) session.getAttribute(Strings.StringLookup.lookup(483247));
		if (menuList == null) menuList = new FIFOMenuList(10);
		menuList.add(item);
		// The list is written back so the session holds it even when it was newly created here.
		session.setAttribute(Strings.StringLookup.lookup(483247), menuList);
	}
	
	protected void removeMenuItem(HttpServletRequest request, int objClass, long objId)
	{
		HttpSession session = request.getSession();
		FIFOMenuList menuList = (FIFOMenuList) session.getAttribute(Strings.StringLookup.lookup(483247));
		// Without a list in the session there is nothing to remove, so no list is created.
		if (menuList == null) return;
		menuList.remove(objClass, objId);
	}
	
	protected void setPageActions(ActionMapping mapping, AdminActionForm adminForm, HttpServletRequest request,
			String pageActionRoot, String[][] pageActionParams) throws ViewException 
	{
		// Needs a logged-in user, since the language is read from the user's preferences.
		adminForm.setPageActionItems(
				AdminMenuBuilder.buildMenu(
						mapping, request, pageActionRoot, pageActionParams,
						ActionUtil.getUser(request).getPreferences().getLanguage()));
		// Stored so a later populateCrumbs can rebuild the same page actions; this also clears the
		// stored plugin location.
		this.storePageActionState(request, pageActionParams, pageActionRoot);
	}
	
	protected void setContextGuide(ActionMapping mapping, AdminActionForm adminForm,
			HttpServletRequest request, long objectId, String tabName,
			String[][] contextGuideParams) throws ViewException 
	{
		this.setContextGuideWithFlag(mapping, adminForm, request, objectId, tabName, contextGuideParams, false);
	}
	
	protected void setContextGuideWithFlag(ActionMapping mapping, AdminActionForm adminForm,
			HttpServletRequest request, long objectId, String tabName,
			String[][] contextGuideParams, boolean pageIsForm) throws ViewException 
	{
		// Requires a logged-in user for the language lookup; the same inputs are stored so
		// populateCrumbs can rebuild this guide.
		adminForm.setContextGuideItems(
				AdminMenuBuilder.buildMenuWithId(
						mapping, request, tabName, objectId, contextGuideParams,
						ActionUtil.getUser(request).getPreferences().getLanguage(),
						pageIsForm));
		this.storeContextGuideState(request, contextGuideParams, objectId, tabName, pageIsForm);
	}

	protected void setContextGuideForId(ActionMapping mapping, AdminActionForm adminForm,
			HttpServletRequest request, long surveyId)
		throws ViewException, AccessDeniedException, SurveyException 
	{
		String[][] contextGuideParams = new String[][] {
	    		{Strings.StringLookup.lookup(484862), surveyId+ ""}
			};

		User2 user = ActionUtil.getUser(request);
    	
		// The page counts as a form when the user holds either of two survey access levels.
		boolean pageIsForm = (SurveyManager2.hasSurveyAccess(user, surveyId, 2)
				|| SurveyManager2.hasSurveyAccess(user, surveyId, 12));
		
		// Go ahead and build and set the contexts...
		if (SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId).isPoll())
		{
			this.setContextGuideWithFlag(
					mapping, adminForm, request, surveyId, Strings.StringLookup.lookup(85180), contextGuideParams, pageIsForm);
		}
		else
		{
			this.setContextGuideWithFlag(
					mapping, adminForm, request, surveyId, Strings.StringLookup.lookup(85185), contextGuideParams, pageIsForm);
		}
	}
	
	protected void setPageActionsAndGuide(ActionMapping mapping, AdminActionForm adminForm,
			HttpServletRequest request, String pageActionRoot,
			String[][] pageActionParams) throws ViewException
	{
		// Builds the context guide, not page actions, with object id 0, so no id is stored and any
		// earlier stored id remains.
		this.setContextGuideWithFlag(
				mapping, adminForm, request, 0, pageActionRoot, pageActionParams, false);
	}

	protected void setPageActionsWithFlag(ActionMapping mapping, AdminActionForm adminForm,
			HttpServletRequest request, String pageActionRoot,
			String[][] pageActionParams, boolean pageIsForm) throws ViewException
	{
		// Same as setPageActionsAndGuide but passes the caller's form flag through.
		this.setContextGuideWithFlag(
				mapping, adminForm, request, 0, pageActionRoot, pageActionParams, pageIsForm);
	}

	protected void setCrumbsForClass(ActionMapping mapping, AdminActionForm adminForm,
			HttpServletRequest request, long seriesId, int objClass) throws ViewException
	{
		adminForm.setCrumbs(
				ActionMenuBuilder.getMenu(
						mapping,
						ActionUtil.getUser(request),
						seriesId, objClass));
		
		// Subtype is stored as 0 for this single-class variant.
		this.storeCrumbState(request, seriesId, objClass, 0);
	}

	protected void setCrumbsForClassPair(ActionMapping mapping, AdminActionForm adminForm,
			HttpServletRequest request, long seriesId, int objClass, int subType) throws ViewException
	{
		adminForm.setCrumbs(
				ActionMenuBuilder.getMenu(
						mapping,
						ActionUtil.getUser(request),
						seriesId, objClass, subType));
		
		this.storeCrumbState(request, seriesId, objClass, subType);
	}

	protected void setCrumbsFromList(AdminActionForm adminForm,
			HttpServletRequest request, MenuList crumbList, long seriesId, int objClass, int subType) throws ViewException
	{
		// The given list is shown now, but only the ids are stored, so a later populateCrumbs
		// rebuilds crumbs from those ids instead of this list.
		adminForm.setCrumbs(crumbList);		
		this.storeCrumbState(request, seriesId, objClass, subType);
	}	

	protected final void populateForm(HttpServletRequest request, ActionMapping mapping, ActionForm form)
	{
    	AdminActionForm actionForm = (AdminActionForm) form;
    	// The locale is taken from the session, so the labels follow the session's locale rather
    	// than the user's stored language.
    	Locale locale = (Locale) request.getSession().getAttribute(Strings.StringLookup.lookup(317154));
    	
    	// Set some text variables from our resource bundle...
    	actionForm.setConfirmExitMsg(
    			Util.htmlEncode(Utilities.getMessage(Strings.StringLookup.lookup(484144), locale)));
    	actionForm.setSimpleEditLabel(
    			Utilities.getMessage(Strings.StringLookup.lookup(484172), locale));
    	actionForm.setAdvancedEditLabel(
    			Utilities.getMessage(Strings.StringLookup.lookup(484196), locale));
    	    	
    	// Set the user-specific values...
    	User2 user = ActionUtil.getUser(request);
    	if (user != null)
        { 
    		actionForm.setLoginName(user.getLogin());
    		actionForm.setUserLanguage(user.getPreferences().getLanguage());
    		actionForm.setHelpLanguage(
    				Utilities.getMessage(Strings.StringLookup.lookup(484222), locale));
    		
    		// Popups are on when the attribute is unset.
    		String infoSwitch = user.getPreferences().getAttribute(Strings.StringLookup.lookup(484236));
    		String warnSwitch = user.getPreferences().getAttribute(Strings.StringLookup.lookup(484246));
    		// An unset preference or the one matching value turns popups on; any other value turns
    		// them off.
    		boolean isInfoOn = infoSwitch == null || infoSwitch.equals(Strings.StringLookup.lookup(437303));
    		boolean isWarnOn = warnSwitch == null || warnSwitch.equals(Strings.StringLookup.lookup(437303));
    		actionForm.setIsInfoPopupsOn(isInfoOn);
    		actionForm.setIsWarningPopupsOn(isWarnOn);
        }    	
	}

	protected abstract void populateSuperForm(ActionMapping mapping, AdminActionForm form,
			HttpServletRequest request, HttpServletResponse response, int layoutMode)
			throws Exception;

	protected void addPluginFunctions(HttpServletRequest request, HttpServletResponse response,
			AdminActionForm form, String location)
	{
		User2 user = ActionUtil.getUser(request);
		ArrayList activePlugins = PluginManager.getPluginsByInterface(location);
		// With no plugins for this location the menu and session are left untouched.
		if (activePlugins == null || activePlugins.size() == 0) return;

		HashMap props = Util.createPluginResources(request, response);

		// Plugin items are appended after any page actions already built, so this must run after
		// they are set.
		MenuList actions = form.getPageActionItems();
		if (actions == null)
		{
			actions = new MenuList();
			form.setPageActionItems(actions);
		}
		
		// One separator is added before all plugin items, even when the user can use none of the
		// functions.
		MenuListItem separator = AdminMenuBuilder.newSeparatorItem();
		actions.add(separator);

		for (int i = 0; i < activePlugins.size(); i++)
		{
			Plugin plugin = (Plugin) activePlugins.get(i);
			// Function numbers run from 1 through getFunctionCount inclusive; a count of 0 adds no
			// items.
			for (int j = 1; j <= plugin.getFunctionCount(); j++)
			{
				if (plugin.hasFunctionAccess(user.getUserId(), j, props))
				{
					String label = plugin.getFunctionLabel(j, props);
					String url = plugin.getFunctionUrl(j, props);
					String icon = plugin.getFunctionIconSmall(j, props);
					// A missing small icon gets a fixed default, and a missing label falls back to
					// the plugin's class name.
					if (icon == null) icon = Strings.StringLookup.lookup(483468);
					if (label == null) label = plugin.getClassName();
					MenuListItem menuItem = new MenuListItem();
					menuItem.setIcon(icon);
					menuItem.setLabel(label);
					// Plugin URLs are taken as relative and prefixed with the system URL.
					menuItem.setUrl(Util.getSystemUrl(request) + url);
					actions.add(menuItem);
				}
			}
		}

		// Remember the plugin location for this page.
		HttpSession session = request.getSession();
		// Stored so populateCrumbs re-adds these plugin items when it rebuilds the page-action
		// menu on a later request.
		session.setAttribute(Strings.StringLookup.lookup(483031), location);
	}
	
	protected String getLastPath(ActionForm form, HttpServletRequest request) 
	{
		HttpSession session = request.getSession();
		AdminActionForm actionForm = (AdminActionForm) form;
		// Returns the same per-layout session entry that back reads, and may be null.
		if (actionForm.getIsSimpleLayout()) return (String) session.getAttribute(Strings.StringLookup.lookup(483386));
		return (String) session.getAttribute(Strings.StringLookup.lookup(430031));
	}
	
	private void saveLastPath(ActionForm form, HttpServletRequest request) 
	{
		String requestType = request.getMethod();
    	
    	// Only requests whose method matches the one fixed value, compared in upper case, are
    	// remembered, since only those can be replayed by the redirect in back.
    	if (requestType != null && Strings.StringLookup.lookup(483263).equals(requestType.toUpperCase()))
    	{
    		String requestPath = request.getServletPath();
    		
    		// Paths that ActionUtil treats as unrestricted are never remembered.
    		if (requestPath != null && !ActionUtil.isUnrestrictedPath(requestPath))
    		{
    			HttpSession session = request.getSession();
		    	AdminActionForm actionForm = (AdminActionForm) form;
		    	
		    	String currentPath = requestPath;
		    	String queryString = request.getQueryString();
		    	// The query string is joined to the servlet path with a fixed separator, so the
		    	// redirect in back restores the same parameters.
		    	if (queryString != null) currentPath += Strings.StringLookup.lookup(3205) + queryString;
		    	
		    	if (actionForm.getIsSimpleLayout())
		    	{
		    		session.setAttribute(Strings.StringLookup.lookup(483386), currentPath);
		    	}
		    	else
		    	{
		    		// An advanced-layout page also drops the stored simple path, so the next
		    		// simple-layout back falls back to the default forward.
		    		session.setAttribute(Strings.StringLookup.lookup(430031), currentPath);
		    		if (session.getAttribute(Strings.StringLookup.lookup(483386)) != null)
		    		{
		    			session.removeAttribute(Strings.StringLookup.lookup(483386));
		    		}
		    	}
		    	logger.debug(Strings.StringLookup.lookup(483406) + currentPath);
    		}
    		else
    		{
    			logger.debug(Strings.StringLookup.lookup(483320) + requestPath);
    		}
    	}
    	else
    	{
    		logger.debug(Strings.StringLookup.lookup(483267) + requestType);
    	}
	}
	
	private void ensureMenuDefaults(HttpServletRequest request, AdminActionForm actionForm)
	{
		// The locale comes from a request attribute here, while populateForm reads it from the
		// session.
		Locale loc = (Locale) request.getAttribute(Strings.StringLookup.lookup(317154));
		
		// Crumb Menu
		if (actionForm.getCrumbs() == null) actionForm.setCrumbs(new MenuList()); 
		
		// Page Actions
		if (actionForm.getPageActionItems() == null)
		{
			MenuList pageActions = new MenuList();
			// The placeholder item has only a label and no URL or icon, so the page shows a
			// message instead of an empty menu.
			pageActions.add(new MenuListItem(
					null, Utilities.getMessage(Strings.StringLookup.lookup(304230), loc), null));
			actionForm.setPageActionItems(pageActions);
		}
		
		// Context Guide
		if (actionForm.getContextGuideItems() == null)
		{
			MenuList contextGuide = new MenuList();
			contextGuide.add(new MenuListItem(
					null, Utilities.getMessage(Strings.StringLookup.lookup(304230), loc), null));
			actionForm.setContextGuideItems(contextGuide);
		}
		
		HttpSession session = request.getSession();
		// Creates the recent-items list with the same capacity addMenuItem uses, so the session
		// always has one after execute.
		if (session.getAttribute(Strings.StringLookup.lookup(483247)) == null)
		{
			session.setAttribute(Strings.StringLookup.lookup(483247), new FIFOMenuList(10));
		}
	}
	
	private void addRequestMessages(HttpServletRequest request)
	{
		String type = request.getParameter(Strings.StringLookup.lookup(483185));
		String key = request.getParameter(Strings.StringLookup.lookup(483193));
		String message = request.getParameter(Strings.StringLookup.lookup(483200));
		// Both type and key must be present; the value is optional and becomes the argument,
		// possibly null.
		if (type != null && key != null)
		{
			ActionMessages tmpMsgs = new ActionMessages();
			this.addMessageObj(tmpMsgs, type, key, (Object) message);
			this.addMessages(request, tmpMsgs);
		}
	}
	
	private void storeCrumbState(HttpServletRequest request, 
			long seriesId, int objClass, int subType)
	{
		HttpSession session = request.getSession();
    	// The boxed types must match the Long and Integer casts in populateCrumbs.
    	session.setAttribute(Strings.StringLookup.lookup(483142), new Long(seriesId));
    	session.setAttribute(Strings.StringLookup.lookup(483154), new Integer(objClass));
		session.setAttribute(Strings.StringLookup.lookup(483168), new Integer(subType));
	}
	
	private void storeContextGuideState(HttpServletRequest request,
			String[][] contextParameters, long sid, String root, boolean pageIsForm)
	{
    	HttpSession session = request.getSession();
    	session.setAttribute(
    			Strings.StringLookup.lookup(483051),
    			contextParameters);
    	// A zero id is not stored, so the id saved earlier stays and buildContextGuide then takes
    	// the id-based variant.
    	if (sid != 0) session.setAttribute(Strings.StringLookup.lookup(483074), new Long(sid));
    	session.setAttribute(Strings.StringLookup.lookup(483093), root);	    	
    	// Stored as text and parsed back with Utilities.parseBoolean in buildContextGuide.
    	session.setAttribute(Strings.StringLookup.lookup(483114), "" + pageIsForm);		
	}
	
	private void storePageActionState(HttpServletRequest request, String[][] parameters, String root)
	{
		HttpSession session = request.getSession();
    	session.setAttribute(Strings.StringLookup.lookup(482991),
    			parameters);
    	session.setAttribute(Strings.StringLookup.lookup(483012), root);
    	// Setting a null value removes the attribute under the servlet API, which stops
    	// populateCrumbs from re-adding plugin items until addPluginFunctions stores a location
    	// again.
    	session.setAttribute(Strings.StringLookup.lookup(483031), null);
	}
}
