/*
 * Dispatches the plugin administration requests: listing plugins, showing a plugin's setup page or
 * one of its functions, and processing the posted setup or function data. Each handler first
 * resolves the current user and checks access, then looks the plugin up in PluginRegistry by class
 * name. createUrl fills the shared PluginForm with the plugin's HTML, title, help link and mode
 * flags, and populateSuperForm then adds page actions, breadcrumbs, header and history for the
 * chosen mode. A failed process result forwards back to the same view with an error message, while
 * success redirects and passes any result message along.
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.business.User;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.ProcessResult;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import strings.StringTable;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

/**
 * Controller class for the plugin setup and function execution.
 */
public final class PluginAction extends AdminDispatchAction {
	public static final String EDIT_SETUP_SCREEN = "editSystemSettings";
	public static final String PLUGINS_SCREEN = "plugins";
	public static final String PLUGIN_SETUP_SCREEN = "pluginSetup";
	public static final String PLUGIN_FUNCTION_SCREEN = "pluginFunction";
	public static final String PLUGIN_SETUP_SCREEN_OLD = "pluginSetupOld";

	public static final String PARAM_NAME_CONFIRM_MSG = "confirmMsg";

	/** Indicates that the a plugin is invoked for setup */
	private static final int SETUP_MODE = 1;

	/** Indicates that the a plugin is invoked for function execution */
	private static final int FUNCTION_MODE = 2;

	/**
	 * Used when the request names no dispatch method, so the plugin list is the default page.
	 */
	public ActionForward unspecified(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		return viewPlugins(mapping, form, request, response);
	}

	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		return super.execute(mapping, form, request, response);
	}

	/**
	 * Users without system access are sent through forwardTertiary before the plugin table is
	 * built.
	 */
	public ActionForward viewPlugins(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		PluginForm pluginForm = (PluginForm) form;
		
		User user = AdminViewUtils.getCurrentUser(request);
		if (!hasSystemAccess(user)) {
			logger.info(buildUserLabel(user) + StringTable.get(452685));
			return forwardTertiary(mapping, request, response, pluginForm);
		}

		//Create the plugin table
		pluginForm.setPlugins(AdminTableBuilder.buildPluginTable(user));

		logger.info(buildUserLabel(user) + StringTable.get(453053));

		// -1 selects the list branch of populateSuperForm, which has no named constant.
		populateSuperForm(mapping, pluginForm, request, response, -1);
		return forwardTo(mapping, request, StringTable.get(452446));
	}

	public ActionForward viewPluginSetup(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		PluginForm pluginForm = (PluginForm) form;

		User user = AdminViewUtils.getCurrentUser(request);
		if (!hasSystemAccess(user)) {
			logger.info(buildUserLabel(user) + StringTable.get(452685));
			return forwardTertiary(mapping, request, response, pluginForm);
		}

		Plugin plugin = PluginRegistry.findPlugin(pluginForm.getPluginClassName());
		// Must run before populateSuperForm, because the setup header and history title read the
		// plugin title that createUrl sets here.
		createUrl(request, response, pluginForm, plugin, user.getUserInfo().getLanguage());

		logger.info(
			buildUserLabel(user) + StringTable.get(453015) + pluginForm.getPluginTitle() + StringTable.get(452873));

		populateSuperForm(mapping, pluginForm, request, response, SETUP_MODE);
		pluginForm.setAction(StringTable.get(453045));

		// createUrl set this flag from whether the plugin implements the resource-based setup
		// page, so the chosen view matches the HTML just generated.
		if (pluginForm.getIsOldProcessSetup()) {
			//Old method
			return forwardTo(mapping, request, StringTable.get(452815));
		} else {
			//New method
			return forwardTo(mapping, request, StringTable.get(452830));
		}
	}

	/**
	 * Access is decided by the plugin itself for the requested function number, rather than by the
	 * system-access check used for setup.
	 */
	public ActionForward viewPluginFunction(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		PluginForm pluginForm = (PluginForm) form;

		User user = AdminViewUtils.getCurrentUser(request);
		Plugin plugin = PluginRegistry.findPlugin(pluginForm.getPluginClassName());
		if (!plugin.hasFunctionAccess(user.getUserId(), pluginForm.getFunctionNo(), Util.createPluginResources(request, response))) {
			logger.info(buildUserLabel(user) + StringTable.get(452685));
			return forwardTertiary(mapping, request, response, pluginForm);
		}

		createUrl(request, response, pluginForm, plugin, user.getUserInfo().getLanguage());

		logger.info(
			buildUserLabel(user)
				+ StringTable.get(452966)
				+ pluginForm.getPluginTitle()
				+ StringTable.get(452873));

		populateSuperForm(mapping, pluginForm, request, response, FUNCTION_MODE);
		pluginForm.setAction(StringTable.get(452999));
		return forwardTo(mapping, request, StringTable.get(452888));
	}

	/**
	 * Runs a plugin function on posted data, then either re-renders the function page with an
	 * error or redirects back with the original query string.
	 */
	public ActionForward processFunction(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		PluginForm pluginForm = (PluginForm) form;

		User user = AdminViewUtils.getCurrentUser(request);
		Plugin plugin = PluginRegistry.findPlugin(pluginForm.getPluginClassName());
		if (!plugin.hasFunctionAccess(user.getUserId(), pluginForm.getFunctionNo(), Util.createPluginResources(request, response))) {
			logger.info(buildUserLabel(user) + StringTable.get(452685));
			return forwardTertiary(mapping, request, response, pluginForm);
		}

		// A fresh resource map is built for the call; uploaded files are added under a fixed key
		// only when the function declares multipart data.
		HashMap params = Util.createPluginResources(request, response);
		if (pluginForm.getIsMultipartForm()) {
			params.put(StringTable.get(452876), pluginForm.getPlugin_uploadFiles());
		}

		ProcessResult result = plugin.processFunctionHTML(pluginForm.getFunctionNo(), params);
		if (result != null && result.isError()) {
			//Go back to the create form to enter correct data
			ActionMessages errors = new ActionMessages();

			addKeyedMessage(errors, StringTable.get(407383), StringTable.get(423554), (Object) result.getMessage());
			// createUrl and populateSuperForm run again because the function page is rendered anew
			// from this form and needs its HTML, labels and navigation.
			createUrl(request, response, pluginForm, plugin, user.getUserInfo().getLanguage());
			populateSuperForm(mapping, pluginForm, request, response, FUNCTION_MODE);
			return forwardWithMessages(mapping, request, StringTable.get(452888), null, errors);
		}

		logger.info(
			buildUserLabel(user)
				+ StringTable.get(452903)
				+ pluginForm.getFunctionNo()
				+ StringTable.get(452927)
				+ pluginForm.getPluginClassName()
				+ StringTable.get(452873));

		String[][] args = { { StringTable.get(256486), StringTable.get(452947) }};

		// Both branches redirect to the same target with the pair separator and the original query
		// string appended, so the function page's context survives the redirect; only a non-null
		// result adds its message.
		if (result != null) {
			String url = Util.createUrl(mapping, StringTable.get(452543), args);
			return createRedirectWithThreeParams(mapping, request,
				url + StringTable.get(74144) + pluginForm.getOrigQueryString(),
				StringTable.get(423554),
				result.getMessage());
		} else {
			ActionRedirect redi = createRedirect(mapping, request, StringTable.get(452543), args);
			String url = redi.getPath() + StringTable.get(74144) + pluginForm.getOrigQueryString();
			return new ActionRedirect(url);
		}
	}

	/**
	 * Handles a posted setup page, choosing between the map-based setup call and the
	 * resource-based one.
	 */
	public ActionForward process(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		PluginForm pluginForm = (PluginForm) form;

		User user = AdminViewUtils.getCurrentUser(request);
		if (!hasSystemAccess(user)) {
			logger.info(buildUserLabel(user) + StringTable.get(452685));
			return forwardTertiary(mapping, request, response, pluginForm);
		}

		String pluginClassName = pluginForm.getPluginClassName();

		String newSetup = request.getParameter(StringTable.get(452738));
		// The mode comes from a request parameter, not from the form: a missing value, or one
		// equal to the StringTable value, selects the map-based setup.
		boolean isOldProcessSetup = ((newSetup == null || newSetup.equals(StringTable.get(71044))) ? true : false);

		if (Utilities.isNullOrEmpty(pluginClassName)) {
			//Try once more, if the form was not instantiated
			pluginClassName = request.getParameter(StringTable.get(452756));
			// Falls back to the raw request parameter when the bound form holds no class name, and
			// stores it so createUrl can read it on the error path.
			pluginForm.setPluginClassName(pluginClassName);
		}

		Plugin plugin = PluginRegistry.findPlugin(pluginClassName);
		if (plugin == null)
			logger.error(StringTable.get(452767) + pluginClassName);

		ProcessResult result = null;
		if (isOldProcessSetup) {
			result = createPluginResources(mapping, request, pluginForm, plugin);
		} else {
			// The resource-based setup gets a freshly built resource map instead of the raw
			// parameter map.
			result = plugin.processSetupHTML(Util.createPluginResources(request, response));
		}

		if (result != null && result.isError()) {
			//Go back to the create form to enter correct data
			ActionMessages errors = new ActionMessages();

			addKeyedMessage(errors, StringTable.get(407383), StringTable.get(423554), (Object) result.getMessage());
			// The error page is the same setup view, so its HTML and page chrome are rebuilt
			// before forwarding, with the view chosen by the same mode flag.
			createUrl(request, response, pluginForm, plugin, user.getUserInfo().getLanguage());

			populateSuperForm(mapping, pluginForm, request, response, SETUP_MODE);

			if (isOldProcessSetup) {
				return forwardWithMessages(mapping, request, StringTable.get(452815), null, errors);
			} else {
				return forwardWithMessages(mapping, request, StringTable.get(452830), null, errors);
			}
		}

		logger.info(
			buildUserLabel(user)
				+ StringTable.get(452842)
				+ pluginForm.getPluginTitle()
				+ StringTable.get(452873));

		// Unlike processFunction, no original query string is appended after a setup.
		String[][] args = { { StringTable.get(256486), StringTable.get(452531) } };
		if (result != null) {
			return createRedirectWithThreeParams(mapping, request, Util.createUrl(mapping, StringTable.get(452543), args),
			            StringTable.get(423554),
			            result.getMessage());
		} else {
			return createRedirect(mapping, request, StringTable.get(452543), args);
		}
	}

	/**
	 * Rebuilds the request parameters as one string and skips the parameter named by the same key
	 * that the redirect args set, so only the remaining parameters are carried on. Each name keeps
	 * only its first value, values are not encoded, and append parses exactly this format.
	 */
	private String buildQueryString(HttpServletRequest request) {
		String query = "";
		Enumeration enumer = request.getParameterNames();
		boolean firstParam = true;

		while (enumer.hasMoreElements()) {
			String name = (String) enumer.nextElement();
			if (name.equals(StringTable.get(256486))) {
				continue;
			}

			// The separator goes before every pair except the first: three kept parameters give
			// two separators.
			if (!firstParam) {
				query += StringTable.get(74144);
			}

			query += name + StringTable.get(1646) + request.getParameter(name);
			firstParam = false;
		}

		return query;
	}

	/**
	 * Turns the stored query string into one HTML fragment per parameter, wrapping the
	 * HTML-encoded name and value in fixed StringTable markup. A null or empty input yields an
	 * empty string.
	 */
	private String append(String query) {
		if (Utilities.isNullOrEmpty(query)) {
			return "";
		}

		StringBuffer str = new StringBuffer();

		StringTokenizer tokenizer = new StringTokenizer(query, StringTable.get(74144));
		while (tokenizer.hasMoreTokens()) {
			String param = tokenizer.nextToken();
			// Splits each pair at the first name/value separator, so a value that itself contains
			// that separator stays whole.
			int index = param.indexOf(StringTable.get(1646));
			String name = param.substring(0, index);
			String value = param.substring(index + 1);

			// Pairs equal to one fixed entry or starting with a fixed prefix are left out of the
			// output.
			if (param.equals(StringTable.get(245754)) || param.startsWith(StringTable.get(245761))) {
				continue;
			}

			str.append(StringTable.get(245824) + Util.htmlEncode(name) + StringTable.get(245850) + Util.htmlEncode(value) + StringTable.get(245860));
		}

		return str.toString();
	}

	/**
	 * Runs the map-based setup call and turns its outcome into a ProcessResult. The plugin's error
	 * message is cleared beforehand, so an error left from an earlier call is not mistaken for
	 * this one.
	 */
	private ProcessResult createPluginResources(
		ActionMapping mapping,
		HttpServletRequest request,
		PluginForm pluginForm,
		Plugin plugin) {
		//Old setup
		//Reset error message on plugin, if used by plugin
		plugin.setErrorMsg(null);

		Map mapRequest = request.getParameterMap();

		String confirmMedg = null;
		confirmMedg = plugin.processSetup(mapRequest);
		String errorMsg = plugin.getErrorMsg();
		// A non-empty error wins over any confirmation. For example, a confirmation of "Saved"
		// with a null error gives a non-error result carrying "Saved", and null for both gives
		// null, which process treats as a plain redirect.
		if (confirmMedg != null || errorMsg != null)
			if (!Utilities.isNullOrEmpty(errorMsg)) {
				return new ProcessResult(errorMsg, true);
			} else {
				return new ProcessResult(confirmMedg, false);
			}

		return null;
	}

	/**
	 * Prepares the form for rendering. With no plugin, only a localized message naming the class
	 * is set and the method returns early; otherwise it sets the title, HTML and mode data, then
	 * the help link.
	 */
	private void createUrl(HttpServletRequest request, HttpServletResponse response, PluginForm pluginForm, Plugin plugin, String language) {
		String pluginClassName = pluginForm.getPluginClassName();

		if (plugin == null) {
			pluginForm.setHtml(
				Utilities.getLocalizedMessage(StringTable.get(452623), pluginClassName, language));
			return;
		}

		pluginForm.setPluginClassName(pluginClassName);
		pluginForm.setPluginTitle(Utilities.getDisplayName(pluginClassName, StringTable.get(404268)));

		HashMap resources = Util.createPluginResources(request, response);

		// A function number of zero or less means the setup page; any positive number selects that
		// function.
		if (pluginForm.getFunctionNo() <= 0) {
			//Setup

			//Call new method. If not implemented, call previous.
			String newMethod = plugin.getSetupHTML(resources);

			// The resource-based call returns a fixed marker when a plugin does not implement it.
			// That switches to the no-argument setup HTML and records old mode, which drives both
			// the view choice and, on error, the re-render.
			if (StringTable.get(91851).equals(newMethod)) {
				//Call deprecated method
				pluginForm.setHtml(plugin.getSetupHTML());
				pluginForm.setIsOldProcessSetup(true);
			} else {
				pluginForm.setHtml(newMethod);
				pluginForm.setIsOldProcessSetup(false);
			}
		} else {
			//Function
			pluginForm.setHtml(plugin.getFunctionHTML(pluginForm.getFunctionNo(), resources));
			pluginForm.setFunctionName(plugin.getFunctionLabel(pluginForm.getFunctionNo(), resources));
			pluginForm.setIsMultipartForm(plugin.isMultipartFunctionData(pluginForm.getFunctionNo(), resources));
			String pageIcon = plugin.getFunctionIconBig(pluginForm.getFunctionNo(), resources);
			// A fixed icon is used when the plugin supplies none.
			pluginForm.setPageIcon(pageIcon != null ? pageIcon : StringTable.get(452473));

			//Remember the original query parameters and pass them on to the function page
			if (Utilities.isNullOrEmpty(pluginForm.getOrigQueryString())) {
				// Built only when the form holds no query string yet, so a value already carried
				// in the form is kept rather than replaced by the current request's parameters.
				pluginForm.setOrigQueryString(buildQueryString(request));
			}

			String appendedQuery = append(pluginForm.getOrigQueryString());
			// The function view reads the rendered fragments from this request attribute.
			request.setAttribute(StringTable.get(452639), appendedQuery);
		}

		String helpURL = plugin.getHelpURL();
		// A null or blank plugin help URL is replaced by a link built around a localized fragment,
		// so the form always receives a non-null help URL.
		if (helpURL == null || helpURL.trim().equals("")) {
			helpURL =
				StringTable.get(452652)
					+ Utilities.getLocalizedString(StringTable.get(452658), language)
					+ StringTable.get(452672);
		}

		pluginForm.setHelpUrl(helpURL);
	}

	/**
	 * Adds the page chrome for the mode the caller passes: -1 for the list, SETUP_MODE for a setup
	 * page and FUNCTION_MODE for a function page. Any other value leaves the form unchanged.
	 */
	protected void populateSuperForm(
		ActionMapping mapping,
		AdminActionForm superForm,
		HttpServletRequest request,
		HttpServletResponse response,
		int dispatchMethod)
		throws Exception {
		PluginForm form = (PluginForm) superForm;

		String language = AdminViewUtils.getUserLanguage(request);
		String title = null;

		switch (dispatchMethod) {
			case -1 :
				{
					loadPageActionsForAll(mapping, superForm, request, StringTable.get(452446), (String[][]) null);
					loadPageActions(mapping, superForm, request, StringTable.get(452454), (String[][]) null);
					loadBreadcrumbs(mapping, superForm, request, 0L, 4);
					setPageHeader(superForm, StringTable.get(452473), StringTable.get(452507), null);

					//Add item to history stack
					String[][] args = { { StringTable.get(256486), StringTable.get(452531) }};
					title = Utilities.getLocalizedString(StringTable.get(452507), language);
					// The list's history entry uses the same target and args as the redirect after
					// a successful setup.
					pushRecentItem(
						mapping,
						request,
						StringTable.get(404219),
						title,
						StringTable.get(452543),
						args);
					break;
				}
			case SETUP_MODE :
				{
					String pluginTitle = form.getPluginTitle();

					loadPageActionsForAll(mapping, superForm, request, StringTable.get(452553), (String[][]) null);
					loadPageActions(mapping, superForm, request, StringTable.get(452454), (String[][]) null);
					loadBreadcrumbs(mapping, superForm, request, 0L, 4);
					setPageHeader(superForm, StringTable.get(452473), StringTable.get(452507), pluginTitle);

					//Add item to history stack
					String[][] args =
						{
							{ StringTable.get(256486), StringTable.get(452566) },
							{ StringTable.get(452582), form.getPluginClassName() }
						};
					// The setup history entry also carries the plugin class name, so choosing it
					// reopens this plugin's setup. Its title joins a localized prefix, a separator
					// and the plugin title.
					title = Utilities.getLocalizedString(StringTable.get(452598), language);
					title += StringTable.get(1594) + pluginTitle;
					pushRecentItem(
						mapping,
						request,
						StringTable.get(404219),
						title,
						StringTable.get(452543),
						args);
					break;
				}
			case FUNCTION_MODE :
				{
					// Function pages use the general navigation instead of page actions and
					// breadcrumbs, and nothing is pushed onto the history stack.
					loadNavigation(mapping, request, response, superForm);
					superForm.setPageTitle(Utilities.getLocalizedMessage(StringTable.get(423554), form.getFunctionName(), language));
					superForm.setResourceName(form.getPluginTitle());
					break;
				}
			default :
				break;
		}
	}
}
