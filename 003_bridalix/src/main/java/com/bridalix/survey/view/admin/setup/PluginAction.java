/*
 * Struts dispatch action that lists installed plugins, shows and saves a plugin's setup page, and
 * shows and runs a plugin's numbered functions. Each public handler reads the PluginForm and
 * checks access first: the list and setup need a super user, while functions use the plugin's own
 * hasFunctionAccess. Rendering goes through prepareSetupForm, which fills the form with the
 * plugin's HTML and flags, and then populateSuperForm, which sets the page frame for screen type
 * -1 (list), 1 (setup) or 2 (function). That order matters because populateSuperForm reads the
 * plugin title and function name that prepareSetupForm stores. Saving goes through process or
 * processFunction, which re-render with an error or redirect back with an optional message.
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.business.User2;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.ProcessResult;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.Util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

/**
 * A view dispatch action for the plugin viewing and setup.
 */
public final class PluginAction extends AdminViewDispatchAction 
{	
	public static final String EDIT_SETUP_SCREEN = "editSystemSettings";	
	public static final String PLUGINS_SCREEN = "plugins";
	public static final String PLUGIN_SETUP_SCREEN = "pluginSetup";
	public static final String PLUGIN_FUNCTION_SCREEN = "pluginFunction";
	public static final String PLUGIN_SETUP_SCREEN_OLD = "pluginSetupOld";
	public static final String PARAM_NAME_CONFIRM_MSG = "confirmMsg"; 
	//screen type
	private static final int SETUP_MODE = 1;
	/**
	 * SETUP_MODE and this constant are passed to populateSuperForm, whose switch matches them as
	 * the literals 1 and 2; -1 is used for the plugin list.
	 */
	private static final int FUNCTION_MODE = 2;

	/**
	 * Default function: view plugins.
	 */
	public ActionForward unspecified(ActionMapping actionMapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) {
	    // Delegates to viewPlugins, so this path gets the same super-user check and list screen.
	    return viewPlugins(actionMapping, form, req, res);
	}
	
	/**
	 * Entry function: proxy to super class
	 */
	@Override
	public ActionForward execute(ActionMapping actionMapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) {
	    return super.execute(actionMapping, form, req, res);
	}
	
	/**
	 * View the list of plugins.
	 */
	public ActionForward viewPlugins(ActionMapping actionMapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) {
		PluginForm actionForm = (PluginForm) form;
		User2 user = ActionUtil.getUser(req);
		
		//add access check, super user only		
		if (!isSuperUser(user)) {
			log.info(getLogStartText(user) + "cannot view plugins/plugin setup: permission denied.");
			return prepareNoAccessPage(actionMapping, req, res, actionForm);
		}
		
		// The list is built for this user and stored on the form before the page frame is set with
		// screen type -1.
		actionForm.setPlugins(TableListGenerator.getPluginList(user));
		log.info(getLogStartText(user) + "is viewing the list of plugins.");
		populateSuperForm(actionMapping, actionForm, req, res, -1);
		
		return prepareForward(actionMapping, req, PLUGINS_SCREEN);
	}

	/**
	 * Open plugin setup.
	 */
	public ActionForward viewPluginSetup(ActionMapping actionMapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) {
		PluginForm actionForm = (PluginForm) form;	
		User2 user = ActionUtil.getUser(req);
		
		//add access check, super user only		
		if (!isSuperUser(user)) {
			log.info(getLogStartText(user) + "cannot view plugins/plugin setup: permission denied.");
			return prepareNoAccessPage(actionMapping, req, res, actionForm);
		}
		
		//set setup html
		prepareSetupForm(req, res, actionForm, PluginManager.getPlugin(actionForm.getPluginClassName()), user.getPreferences().getLanguage());
		// The title logged here was just set by prepareSetupForm, which has to run before
		// populateSuperForm reads it.
		log.info(getLogStartText(user) + "is viewing setup for plugin '" + actionForm.getPluginTitle() + "'.");
		//admin form level settings
		populateSuperForm(actionMapping, actionForm, req, res, SETUP_MODE);
		//action method for the form		
		actionForm.setAction("process");
		
		// prepareSetupForm set this flag: it is true when the plugin only offers the older setup
		// page, which needs its own screen.
		if (actionForm.getIsOldProcessSetup()) {
			return prepareForward(actionMapping, req, PLUGIN_SETUP_SCREEN_OLD);
		} else {
			return prepareForward(actionMapping, req, PLUGIN_SETUP_SCREEN);
		}
	}
	/**
	 * Open plugin function screen.
	 */
	public ActionForward viewPluginFunction(ActionMapping actionMapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) {
		PluginForm actionForm = (PluginForm) form;	
		User2 user = ActionUtil.getUser(req);
		
		// The plugin is looked up by the class name in the form, and its own hasFunctionAccess
		// decides access for this user and function number instead of the super-user rule.
		Plugin plugin = PluginManager.getPlugin(actionForm.getPluginClassName()) ;

		//add access check
		if (!plugin.hasFunctionAccess(user.getUserId(),actionForm.getFunctionNo() , Util.createPluginResources(req,res))) {
			log.info(getLogStartText(user) + "cannot view plugins/plugin setup: permission denied.");
			return prepareNoAccessPage(actionMapping, req, res, actionForm);
		}
		
		//set setup html
		prepareSetupForm(req, res, actionForm, plugin, user.getPreferences().getLanguage());
		log.info(getLogStartText(user) + "is viewing function for plugin '" + actionForm.getPluginTitle() + "'.");
		//admin form level settings
		populateSuperForm(actionMapping, actionForm, req, res, FUNCTION_MODE);
		//action method for the form		
		actionForm.setAction("processFunction");
		
		return prepareForward(actionMapping, req, PLUGIN_FUNCTION_SCREEN);
	}
	
	
	
	/**
	 * process plugin function
	 */
	public ActionForward processFunction(ActionMapping actionMapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) {
		PluginForm actionForm = (PluginForm) form;			
		User2 user = ActionUtil.getUser(req);
		Plugin plugin = PluginManager.getPlugin(actionForm.getPluginClassName()) ;
		
		// Check if plugin has access to the target funtion
		if (!plugin.hasFunctionAccess(user.getUserId(),actionForm.getFunctionNo() , Util.createPluginResources(req,res))) {
			log.info(getLogStartText(user) + "cannot view plugins/plugin setup: permission denied.");
			return prepareNoAccessPage(actionMapping, req, res, actionForm);
		}
		// A fresh resource map is built for the processing call, and the upload entries are added
		// only when the function's form is multipart.
		HashMap resources = Util.createPluginResources(req,res);
		
		//if form is multipart, set FormFiles for incoming files
		if (actionForm.getIsMultipartForm()) {
			resources.put("uploadFiles", actionForm.getPlugin_uploadFiles());
			resources.put("plugin_uploadFile", actionForm.getPlugin_uploadFile());
		}
		
		//call processFunctionHTML
		
		ProcessResult result = plugin.processFunctionHTML(actionForm.getFunctionNo() , resources);

		
		//error exist
		if (result!=null && result.isError()) {
			// On an error result the message is put under systemErrors, and the function screen is
			// rebuilt and forwarded to rather than redirected, so the message reaches the page.
			ActionMessages errors = new ActionMessages();
			addMessage(errors, "systemErrors", "global.blankWithParameterOnly", result.getMessage());
			//reload form
			prepareSetupForm(req, res, actionForm, plugin, user.getPreferences().getLanguage());
			//admin form level settings
			populateSuperForm(actionMapping, actionForm, req, res, FUNCTION_MODE);
			return prepareForward(actionMapping, req, PLUGIN_FUNCTION_SCREEN, null, errors);
		}		
		
		log.info(getLogStartText(user) + "has processed function "+actionForm.getFunctionNo() +" setup for plugin '" + actionForm.getPluginClassName() + "'.");
				
		
		// A non-null result carries a message shown after the redirect, while a null result
		// redirects with no message. Both append the original query string, so viewPluginFunction
		// gets the same plugin and function parameters again.
		if (result!=null) {
			String[][] pathArgs = new String[][] { { "action", "viewPluginFunction" } };
			String theURL = Util.createUrl(actionMapping, "plugin_do", pathArgs);
			return prepareConfirmSavedRedirect(actionMapping, req, theURL + "&" + actionForm.getOrigQueryString(), "global.blankWithParameterOnly", result.getMessage());
		}
		else {
			ActionRedirect redir = prepareRedirect(actionMapping, req, "plugin_do", new String[][] { { "action", "viewPluginFunction" } });
			String theURL =redir.getPath() + "&" + actionForm.getOrigQueryString() ;		
			return new ActionRedirect(theURL);
		}
		
		
	}
	
	/**
	 * Process plugin setup.
	 */
	public ActionForward process(ActionMapping actionMapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) {
		PluginForm actionForm = (PluginForm) form;	
		User2 user = ActionUtil.getUser(req);
		
		if (!isSuperUser(user)) {
			log.info(getLogStartText(user) + "cannot view plugins/plugin setup: permission denied.");
			return prepareNoAccessPage(actionMapping, req, res, actionForm);
		}
		
		String pluginClassName = actionForm.getPluginClassName();		
		
		// A missing parameter counts as old setup: null or "true" gives true, while "false" or any
		// other text gives false.
		String oldSetup = req.getParameter("isOldProcessSetup");
		boolean isOldProcessSetup = (oldSetup == null || oldSetup.equals("true")) ? true : false;

		// When the form has no class name, the pluginName request parameter is used and written
		// back to the form, so the reload and later steps see it.
		if (Utilities.isNullOrEmpty(pluginClassName)) {
			//if plugin is not specified in form, take it from the request parameter
			pluginClassName = req.getParameter("pluginName");
			actionForm.setPluginClassName(pluginClassName);
		}
		
		Plugin plugin = PluginManager.getPlugin(pluginClassName);
		// An unknown plugin is logged and the setup view is shown instead; prepareSetupForm then
		// puts a not-found message into the form's HTML.
		if (plugin == null) {
			log.error("Can not process plugin. It is not found. Name: " + pluginClassName);
			return viewPluginSetup(actionMapping, actionForm, req, res);
		}

		// The old path goes through runSetup with the raw parameter map. The new path passes the
		// plugin the resource map and gets a ProcessResult back directly.
		ProcessResult resultNew = null;
		if (isOldProcessSetup) {
			resultNew = runSetup(actionMapping, req, actionForm, plugin);
		} else {
			resultNew = plugin.processSetupHTML(Util.createPluginResources(req, res));			
		}
		
		
		if (resultNew!=null && resultNew.isError()) {		
			ActionMessages errors = new ActionMessages();
			addMessage(errors, "systemErrors", "global.blankWithParameterOnly", resultNew.getMessage());
			//reload form
			prepareSetupForm(req, res, actionForm, plugin, user.getPreferences().getLanguage());
			//admin form level settings
			populateSuperForm(actionMapping, actionForm, req, res, SETUP_MODE);
			// The error reload uses the same screen variant, old or new, that this request
			// reported.
			if (isOldProcessSetup)
				return prepareForward(actionMapping, req, PLUGIN_SETUP_SCREEN_OLD, null, errors);
			else
				return prepareForward(actionMapping, req, PLUGIN_SETUP_SCREEN, null, errors);
		}		
		
		log.info(getLogStartText(user) + "has updated setup for plugin '" + actionForm.getPluginTitle() + "'.");
				
		
		// As in processFunction, a result with a message goes through a confirm redirect to the
		// plugin list, and a null result redirects without one.
		if (resultNew!=null) {
			String[][] pathArgs = new String[][] { { "action", "viewPlugins" } };
			String theURL = Util.createUrl(actionMapping, "plugin_do", pathArgs);
			return prepareConfirmSavedRedirect(actionMapping, req, theURL, "global.blankWithParameterOnly", resultNew.getMessage());
		}
		else {
			return prepareRedirect(actionMapping, req, "plugin_do", new String[][] { { "action", "viewPlugins" } });
		}
	}
	
	/**
	 * Rebuilds a query string from every request parameter except action, joining name=value pairs
	 * with &. Only the first value of each parameter is used, through getParameter. For example,
	 * action=x, pluginClassName=P and functionNo=2 give "pluginClassName=P&functionNo=2", in
	 * whatever order the enumeration returns them.
	 */
	private String buildQueryString(HttpServletRequest req) {
		Enumeration paramNames = req.getParameterNames();
		String qs = "";
		String paramName;
		boolean first = true;
		while (paramNames.hasMoreElements()) {
			paramName = (String) paramNames.nextElement();
			if (!paramName.equals("action")) {
				if (!first) {
					qs = qs + "&";
				}
				qs = qs + paramName + "=" + req.getParameter(paramName);
				first = false;
			}
		}
		return qs;
	}
	
	/**
	 * Turns a query string into hidden input tags with the name and value HTML-encoded. Tokens
	 * without "=" are skipped, as are a parameter named submit and any token starting with
	 * "login". For example, "a=1&submit=Go&x" yields a single hidden input for a with the value 1,
	 * and a null or empty string gives "".
	 */
	private String toHiddenInputs(String queryString) {
		if (Utilities.isNullOrEmpty(queryString)) return "";
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(queryString, "&");
		String token;
		int equalPos;
		String paramName;
		String paramValue;
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			equalPos = token.indexOf("=");
			if (equalPos==-1) continue;
			paramName = token.substring(0, equalPos);
			paramValue = token.substring(equalPos+1);
			if (!paramName.equals("submit") && !token.startsWith("login")) {
				sb.append("<input type=hidden name=\"" + Util.htmlEncode(paramName) + "\" value=\"" + Util.htmlEncode(paramValue) + "\">\n");
			}
		}
		return sb.toString();
	}
		
	private ProcessResult runSetup(ActionMapping actionMapping, HttpServletRequest req, PluginForm actionForm, Plugin plugin) {
		// Clears any earlier error first, so getErrorMsg after processSetup reflects only this
		// call.
		plugin.setErrorMsg(null);
		//call processSetup
		String res = plugin.processSetup(req.getParameterMap());
		String errMsg = plugin.getErrorMsg();
		// Both values null gives null, meaning there is nothing to show. A non-empty error gives
		// an error result; otherwise the returned text becomes a plain message, so "Saved" with no
		// error becomes ProcessResult("Saved", false).
		if (res==null && errMsg==null) {
			return null;
		} 
		if (!Utilities.isNullOrEmpty(errMsg)) {
			return new ProcessResult(errMsg, true);
		} else {
			return new ProcessResult(res, false);			
		}
	}
	
	private void prepareSetupForm(HttpServletRequest req, HttpServletResponse res, PluginForm actionForm, Plugin plugin, String locale) {
		String pluginClassName = actionForm.getPluginClassName();
		// With no plugin, only the HTML-encoded not-found message is set and the rest of the form
		// is left as it was.
		if (plugin==null) {
			actionForm.setHtml(Util.htmlEncode(Utilities.getMessage("plugin.notFound", pluginClassName, locale)));
			return;
		}
		actionForm.setPluginClassName(pluginClassName);
		actionForm.setPluginTitle(Utilities.getPluginProperty(pluginClassName, "name"));
		
		String html;
		HashMap resources = Util.createPluginResources(req, res);
		// A functionNo of zero or below selects the setup page; a positive number selects that
		// function's screen.
		if (actionForm.getFunctionNo() <=0) {
			html = plugin.getSetupHTML(resources);
			
			//if no setup screen is defined, use the old api to get setup html
			if ("No setup screen is defined.".equals(html)) {
				// When the plugin answers the resource-based call with exactly "No setup screen is
				// defined.", the no-argument getSetupHTML is used instead. The flag then records
				// that the submit must go through the older processSetup path.
				html = plugin.getSetupHTML();
				actionForm.setHtml(html);
				actionForm.setIsOldProcessSetup(true);
			} else {
				actionForm.setHtml(html);
				actionForm.setIsOldProcessSetup(false);
			}
		} else {
			actionForm.setHtml(plugin.getFunctionHTML(actionForm.getFunctionNo(), resources));
			actionForm.setFunctionName(plugin.getFunctionLabel(actionForm.getFunctionNo(), resources));
			actionForm.setIsMultipartForm(plugin.isMultipartFunctionData(actionForm.getFunctionNo(), resources));
			String icon = plugin.getFunctionIconBig(actionForm.getFunctionNo(), resources);
			// The default big icon is used when the plugin returns none.
			if (icon==null) {
				actionForm.setPageIcon("images/big/plugin_setup_48_48.png");
			} else {				
				actionForm.setPageIcon(icon);
			}
			
			// The query string is captured only once, so after a post the value carried in the
			// form is kept rather than the post's own parameters; the page gets it back as hidden
			// fields.
			if (Utilities.isNullOrEmpty(actionForm.getOrigQueryString())) {
				actionForm.setOrigQueryString(buildQueryString(req));
			}
			req.setAttribute("hiddenFields", toHiddenInputs(actionForm.getOrigQueryString()));
		}
		//help URL
		String helpUrl = plugin.getHelpURL();
		// A missing or blank help URL falls back to a page per language: "help/" plus the
		// help.language message plus "/plugin.html".
		if (helpUrl==null || helpUrl.trim().equals("")) {
			helpUrl = "help/" + Utilities.getMessage("help.language", locale) + "/plugin.html";
		}
		actionForm.setHelpUrl(helpUrl);
	}	

	@Override
	protected void populateSuperForm(ActionMapping actionMapping, AdminActionForm baseForm, HttpServletRequest req, HttpServletResponse res, int screenType) {
		PluginForm form = (PluginForm) baseForm;
		String locale = ActionUtil.getUserLanguage(req);
		
		// Any screenType other than -1, 1 or 2 matches no case and leaves the page frame unset.
		switch (screenType) {
		case -1 :
			//CONTEXT GUIDE
			setContextGuide(actionMapping, baseForm, req, PLUGINS_SCREEN, (String[][]) null);
			//ACTION MENU
			setActionMenu(actionMapping, baseForm, req, EDIT_SETUP_SCREEN, (String[][]) null);
			//CRUMBS
			setCrumbs(actionMapping, baseForm, req, 0L, 4);
			
			//PAGE Attributes
			setPageAttributes(baseForm, "images/big/plugin_setup_48_48.png", "systemInfo.plugin.title", null);
			
			setRecentItem(actionMapping, req, "images/medium/box_content/plugin_setup_16_16.gif", Utilities.getMessage("systemInfo.plugin.title", locale), "plugin_do", new String[][] { { "action", "viewPlugins" } });
			
			break;
		case 1:
			String pname = form.getPluginTitle();
			//CONTEXT GUIDE
			setContextGuide(actionMapping, baseForm, req, "pluginsSetup", (String[][]) null);
			//ACTION MENU
			setActionMenu(actionMapping, baseForm, req, EDIT_SETUP_SCREEN, (String[][]) null);
			//CRUMBS
			setCrumbs(actionMapping, baseForm, req, 0L, 4);
			
			//PAGE Attributes
			setPageAttributes(baseForm, "images/big/plugin_setup_48_48.png", "systemInfo.plugin.title", pname);
			
			setRecentItem(actionMapping, req, "images/medium/box_content/plugin_setup_16_16.gif", Utilities.getMessage("systemInfo.plugin.plugin", locale) + " " + pname, "plugin_do", new String[][] { { "action", "viewPluginSetup" },{"pluginClassName",  form.getPluginClassName()}});
			break;
		// Function screens call populateSuperFormLastValid and then set only the page title, built
		// from the function name through global.blankWithParameterOnly, and the resource name.
		case 2:
		    	populateSuperFormLastValid(actionMapping, req, res, baseForm);
			//PAGE Attributes
			baseForm.setPageTitle(Utilities.getMessage("global.blankWithParameterOnly", form.getFunctionName(), locale));
			baseForm.setResourceName(form.getPluginTitle());
			//plugin function screens get no action menu or crumbs
		}
		
	}
	
	

}
