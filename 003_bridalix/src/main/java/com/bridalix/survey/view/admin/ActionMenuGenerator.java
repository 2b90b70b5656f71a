/*
 * Loads menu definitions from the configured XML files and turns each menu entry into a positional
 * ArrayList, then builds MenuList objects from those lists on each request. Main menus and
 * administration menus are each parsed on first use from their own file plus the shared item file,
 * with includeItem and includeMenu entries resolved during that parse, and the result is kept in a
 * static cache. At render time an item's label comes from a literal value or a message key, and
 * its URL comes from a literal url or a Struts forward plus parameters filled from the caller's
 * params table. The survey variant also asks a context guide for each item's icon status and
 * warning flag.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.contextguide.ContextGuideManager;
import com.bridalix.survey.business.contextguide.GuideItem;
import com.bridalix.survey.business.contextguide.GuideNode;
import survey.xml.XmlErrorHandler;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *	Generates action menus from the menu XML files.
 */

public class ActionMenuGenerator
{
	// Menu placeholder pattern:
	//      ${whatever}
	private static final String PLACEHOLDER_PATTERN = "\\$\\{(.+?)\\}";

	// Log
	private static final Logger LOG = Logger.getLogger("global.views");


	// Menu item indexes:
	private static final int	NAME_INDEX            = 0;
	private static final int	HIDE_MENU_ITEM_INDEX  = 1;
	private static final int HIDE_SET_COMPLETED_INDEX = 2;
	private static final int	STYLE_INDEX           = 3;
	private static final int	ICON_INDEX            = 4;
	private static final int	LABEL_VALUE_INDEX     = 5;
	private static final int	LABEL_KEY_INDEX       = 6;
	private static final int	URL_INDEX             = 7;
	private static final int	FORWARD_INDEX         = 8;
	private static final int 	CONFIRM_EXIT_INDEX    = 9;
	private static final int 	ONCLICK_INDEX         = 10;
	/**
	 * Parameters start here and run to the end of the list as name/value pairs, so an item with
	 * two params has size 15, with names at 11 and 13 and values at 12 and 14.
	 */
	private static final int	PARAMS_INDEX          = 11;

	// XML Tag names:
	private static final String TAG_NAME            = "name";
	/**
	 * Tag names are matched exactly, and getElementsByTagName finds them at any depth under the
	 * element searched.
	 */
	private static final String TAG_MENU            = "menu";
	private static final String TAG_ITEM            = "item";
	private static final String TAG_INCLUDE_ITEM    = "includeItem";
	private static final String TAG_INCLUDE_MENU    = "includeMenu";
	private static final String TAG_HIDE_MENU_ITEM  = "hideMenuItem";
	private static final String TAG_HIDE_SET_COMPLETED = "hideSetCompleted";
	private static final String TAG_STYLE           = "style";
	private static final String TAG_ICON            = "icon";
	private static final String TAG_PATH            = "path";
	private static final String TAG_LABEL           = "label";
	private static final String TAG_VALUE           = "value";
	private static final String TAG_KEY             = "key";
	private static final String TAG_LINK            = "link";
	private static final String TAG_URL             = "url";
	private static final String TAG_CONFIRM_EXIT    = "confirmExit";
	private static final String TAG_ONCLICK         = "onclick";
	private static final String TAG_FORWARD_MAPPING = "forward-mapping";
	private static final String TAG_PARAM           = "param";
	private static final String TAG_DEFAULT         = "default";

	// File types
	private static final int MAIN_MENU_FILE  = 1;
	/**
	 * readMenuFile maps each of these to a configured path; any other value throws a
	 * ViewException.
	 */
	private static final int ADMIN_MENU_FILE = 2;
	private static final int ITEM_FILE       = 3;

	// Default style class
	private static final String DEFAULT_STYLE = "actionMenuItem";

	// Cached menus
	private static HashMap mainMenuCache  = null;
	/**
	 * Each cache stays null until its first successful parse; nothing here resets it, so menu file
	 * edits are not picked up while the class stays loaded.
	 */
	private static HashMap adminMenuCache = null;


	/**
	 *	Builds the named main menu.
	 */

	public static MenuList getMenu(ActionMapping mapping, HttpServletRequest request, String category,
		String[][] params, String locale)
	{
		// An unknown category makes get return null, and buildMenu then returns an empty MenuList.
		return buildMenu(mapping, request, (ArrayList) getMainMenus().get(category), params, locale);
	}


	/**
	 *	Builds the named administration menu with the context guide of the survey.
	 */

	public static MenuList getSurveyMenu(ActionMapping mapping, HttpServletRequest request, String category,
		long surveyId, String[][] params, String locale, boolean showSwitch)
	{
		// The survey id selects the context guide here and is later copied into the menu's second
		// attribute when the switch is shown.
		return buildSurveyMenu(mapping, request, (ArrayList) getAdminMenus().get(category),
			ContextGuideManager.getContextGuide(category, surveyId), surveyId, params, locale, showSwitch);
	}


	/**
	 *	Builds the named administration menu with the default context guide.
	 */

	public static MenuList getGuideMenu(ActionMapping mapping, HttpServletRequest request, String category,
		String[][] params, String locale, boolean showSwitch)
	{
		// 0L stands for the survey id because the default guide is not tied to a survey.
		return buildSurveyMenu(mapping, request, (ArrayList) getAdminMenus().get(category),
			ContextGuideManager.getDefaultContextGuide(category), 0L, params, locale, showSwitch);
	}


	public static String getItemLabel(String category, String actionName, String locale)
	{
		String label = null;
		ArrayList menuItems = (ArrayList) getAdminMenus().get(category);
		// The loop does not stop at a match, so if two items share the action name the label of
		// the later one is returned; null means no item matched.
		for (int i = 0; i < menuItems.size(); i++) {
			ArrayList actionMenuItem = (ArrayList) menuItems.get(i);

			if (((String) actionMenuItem.get(NAME_INDEX)).equals(actionName)) {
				label = getItemText(actionMenuItem, locale);
			}
		}

		return label;
	}

	public static boolean isSetCompletedHidden(String category, String actionName) {

		ArrayList menuItems = (ArrayList) getAdminMenus().get(category);
		for (int i = 0; i < menuItems.size(); i++) {
			ArrayList actionMenuItem = (ArrayList) menuItems.get(i);

			// Unlike getItemLabel, this returns on the first matching name, and false when none
			// match.
			if (((String) actionMenuItem.get(NAME_INDEX)).equals(actionName)) {
				String hideSetCompleted = (String) actionMenuItem.get(HIDE_SET_COMPLETED_INDEX);
				return Utilities.isTrue(hideSetCompleted);
			}
		}

		return false;
	}


	public static MenuListItem createDelimiterItem()
	{
		MenuListItem mi = new MenuListItem();
		// A delimiter carries only a style class, with no icon, label or URL.
		mi.setStyle("actionMenuItemDelimiter");

		return mi;
	}


	// Private - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -


	private static MenuList buildMenu(ActionMapping mapping, HttpServletRequest request,
		ArrayList menuItems, String[][] params, String locale)
	{
		MenuList ml = new MenuList();

		// If the menu is not found, return an empty menu.
		if (menuItems == null) {
			return ml;
		}

		for (int i = 0; i < menuItems.size(); i++) {

			ArrayList actionMenuItem = (ArrayList) menuItems.get(i);
			String style = getItemStyle(actionMenuItem, locale);
			// Main menus always use the icon stored under the "default" key, because no guide
			// status applies here.
			String iconPath = (String) ((HashMap) actionMenuItem.get(ICON_INDEX)).get(TAG_DEFAULT);
			String confirmExit = (String) actionMenuItem.get(CONFIRM_EXIT_INDEX);
			String onclick = resolveOnclick(actionMenuItem, params);
			String itemText = getItemText(actionMenuItem, locale);
			String url = buildItemUrl(mapping, request, actionMenuItem, params);

			// The highlight class is appended, so an active item keeps its own style as well.
			if (isActiveItem(mapping, request, style, url)) {
				style = style + " highlightMenuItem";
			}

			MenuListItem mi = new MenuListItem(iconPath, itemText, url);
			mi.setStyle(style);
			// Only the exact lowercase text "true" turns on exit confirmation; a missing value or
			// "TRUE" leaves it off.
			mi.setConfirmExit(Boolean.TRUE.toString().equals(confirmExit));
			mi.setOnclick(onclick);
			ml.add(mi);
		}
		return ml;
	}

	private static boolean isActiveItem(ActionMapping mapping, HttpServletRequest request, String style, String url)
	{
		boolean isActive = false;

		// Items with neither a url nor a forward have a null URL and are never highlighted.
		if (url == null) {
			return false;
		}

		// The current action's path only has to appear somewhere inside the item URL, not match it
		// whole.
		boolean matchesAction = -1 < url.indexOf(mapping.getPath());
		boolean matchesQueryString = matchesQuery(url, request.getQueryString());
		if (matchesAction && matchesQueryString) {
			isActive = true;
		}

		return isActive;
	}

	/**
	 *	True if every parameter of the URL is in the query string and both have as many parameters.
	 */

	private static boolean matchesQuery(String url, String queryString)
	{
		// Element 0 is the path and element 1 the item's query part.
		String[] params = url.split("\\?");

		// Neither the item URL nor the request has a query, so the paths alone decide.
		if (params != null && params.length < 2 && queryString == null) {
			return true;
		}

		if (queryString != null && params.length >= 2) {
			// Each name=value token of the URL must occur in the request query, tested by
			// substring so order does not matter. Example: "/x.do?a=1&b=2" against "b=2&a=1" finds
			// both tokens, giving i = 2.
			StringTokenizer st = new StringTokenizer(params[1], "&");
			int i = 0;

			while (st.hasMoreTokens()) {
				if (queryString.indexOf(st.nextToken()) == -1) {
					return false;
				}
				i++;
			}

			int j = 0;
			int index = 0;
			// Counts '=' characters in the request query as its parameter count; in the example
			// above j = 2 equals i, so it matches, while "a=1&b=2&c=3" gives j = 3 and fails.
			while (queryString != null && -1 < (index = queryString.indexOf('=', index))) {
				j++;
				index++;
			}

			if (j != i) {
				return false;
			}

			return true;
		}

		// Reached when only one of the two has a query string.
		return false;
	}

	private static String getItemStyle(ArrayList actionMenuItem, String locale)
	{
		String styleClass = (String) actionMenuItem.get(STYLE_INDEX);
		styleClass = (styleClass == null ? DEFAULT_STYLE : styleClass);

		return styleClass;
	}

	private static MenuList buildSurveyMenu(ActionMapping mapping, HttpServletRequest request, ArrayList menuItems,
		GuideNode contextGuide, long surveyId, String[][] params, String locale, boolean showSwitch)
	{
		MenuList ml = new MenuList();
		if (menuItems != null) {
			for (int i = 0; i < menuItems.size(); i++) {
				ArrayList actionMenuItem = (ArrayList) menuItems.get(i);
				GuideItem guideItem = null;
				boolean isItemActive = false;

				if (contextGuide != null) {
					// The guide is looked up by the item's name; items the guide does not know get
					// no warning and the default icon.
					guideItem = contextGuide.getItem((String) actionMenuItem.get(NAME_INDEX));
					if (guideItem != null) {
						isItemActive = guideItem.isActive();
					}
				}

				boolean hideMenuItem = Utilities.isTrue((String) actionMenuItem.get(HIDE_MENU_ITEM_INDEX));

				String iconPath = getIconPath(actionMenuItem, guideItem);
				String fullLabel = getItemText(actionMenuItem, locale);
				String url = buildItemUrl(mapping, request, actionMenuItem, params);

				// Survey menu items get their text through setFullLabel rather than the
				// constructor.
				MenuListItem mi = new MenuListItem(iconPath, url);
				mi.setFullLabel(fullLabel);
				mi.setHasWarning(isItemActive);
				mi.setHideMenuItem(hideMenuItem);
				ml.add(mi);
			}
		}

		// The switch and its two attributes are set only when a guide exists and the caller asked
		// for it; the id is stored as text, for example 0L becomes "0".
		if (contextGuide != null && showSwitch) {
			ml.setMenuSwitch(true);
			ml.setAttribute1(contextGuide.getGuideType());
			ml.setAttribute2("" + surveyId);
		}

		return ml;
	}


	/**
	 *	Returns the label value, or the message for the label key.
	 */

	private static String getItemText(ArrayList actionMenuItem, String locale)
	{
		String text = (String) actionMenuItem.get(LABEL_VALUE_INDEX);
		String key = (String) actionMenuItem.get(LABEL_KEY_INDEX);

		// parseItem stores a missing value as "", so this test falls through to the message key,
		// and an item with neither gets an empty label.
		if (Utilities.isNullOrEmpty(text)) {
			if (Utilities.isNullOrEmpty(key)) {
				return "";
			}
			text = Utilities.getMessage(key, locale);
		}

		return text;
	}


	/**
	 *	Item either has the URL, or has an action forward.
	 */

	private static String buildItemUrl(ActionMapping mapping, HttpServletRequest request, ArrayList actionMenuItem,
		String[][] params)
	{
		StringBuffer url = new StringBuffer();
		String menuItemUrl = (String) actionMenuItem.get(URL_INDEX);
		String forwardMapping = (String) actionMenuItem.get(FORWARD_INDEX);

		// A null URL tells callers the item has no link.
		if (Utilities.isNullOrEmpty(menuItemUrl) && Utilities.isNullOrEmpty(forwardMapping)) {
			return null;
		}

		// Build from the menu item entry.
		if (Utilities.isNullOrEmpty(menuItemUrl)) {
			ActionForward forward = mapping.findForward(forwardMapping);
			// A missing forward still yields a path. Example: forward "home" not in the mapping
			// with context path "/app" gives "/app_home_not_found".
			String forwardPath = forward == null ? "_" + forwardMapping + "_not_found" : forward.getPath();
			url.append(request.getContextPath() + forwardPath);
		} else {
			url.append(menuItemUrl);
		}

		// Walks the name/value pairs two at a time from PARAMS_INDEX; Util.addUrlParameter is
		// passed true only for the first pair and false for each later one.
		for (int i = PARAMS_INDEX; i < actionMenuItem.size(); i += 2) {

			String paramName = (String) actionMenuItem.get(i);
			String paramValue = (String) actionMenuItem.get(i + 1);

			// An empty value in the XML means the value is taken from the caller's params by name;
			// this can be null when no row matches.
			if (Utilities.isNullOrEmpty(paramValue)) {
				paramValue = lookupParam(params, paramName);
			}

			if (i == PARAMS_INDEX) {
				Util.addUrlParameter(url, paramName, paramValue, true);
			} else {
				Util.addUrlParameter(url, paramName, paramValue, false);
			}
		}

		return url.toString();
	}


	/**
	 *	Replaces the placeholders of the onclick script with the values of the params.
	 */

	private static String resolveOnclick(ArrayList actionMenuItem, String[][] params)
	{
		String onclick = (String)actionMenuItem.get(ONCLICK_INDEX);
		if (Utilities.isNullOrEmpty(onclick)) {
			return onclick;
		}

		// The reluctant group stops at the first closing brace, so "f('${a}','${b}')" yields the
		// two keys a and b rather than one long match.
		Pattern pattern = Pattern.compile(PLACEHOLDER_PATTERN);
		Matcher matcher = pattern.matcher(onclick);
		if (!matcher.find()) {
			return onclick;
		}
		// The find above moved the matcher forward, so it is reset before the replacement loop
		// starts again from the beginning.
		matcher.reset();

		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			String paramValue = lookupParam(params, matcher.group(1));
			// quoteReplacement makes '$' and '\' in a value literal; an unknown key becomes "".
			// Example: "open(${id})" with row {"id","42"} gives "open(42)".
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(paramValue == null ? "" : paramValue));
		}
		matcher.appendTail(buffer);

		return buffer.toString();
	}

	/**
	 *	@param guideItem   if null, return default icon
	 */

	private static String getIconPath(ArrayList actionMenuItem, GuideItem guideItem)
	{
		String status = TAG_DEFAULT;
		if (guideItem != null) {
			status = guideItem.getStatus();
		}

		// Returns null when the item defines no icon for the guide's status.
		return (String) ((HashMap) actionMenuItem.get(ICON_INDEX)).get(status);
	}


	/**
	 *	Note: ensure it handles the possible null params and keys.
	 */

	private static String lookupParam(String[][] params, String paramKey)
	{
		if (params == null || paramKey == null) {
			return null;
		}

		for (int i = 0; i < params.length; i++) {
			// The first row whose key equals paramKey wins; each row is read as key at index 0 and
			// value at index 1.
			if (params[i][0].equals(paramKey)) {
				return params[i][1];
			}
		}

		return null;
	}


	// Reading XML structures - - - - - - - - - - - - - - - - - - - - - - - - -


	/**
	 *	Reads and parses the menu file of the given type.
	 */

	private static Document readMenuFile(int fileType)
	{
		DocumentBuilderFactory factory = null;
		factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setIgnoringElementContentWhitespace(true);
		factory.setIgnoringComments(true);

		// Keep external entities and DTDs out of the menu files.
		try {
			// These features keep the parser from fetching external entities and external DTDs
			// named by the menu files.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// Parser without these features: keep its defaults.
		}

		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			LOG.fatal("ActionMenuGenerator.readMenuFile(): \n" + Utilities.getStackTraceAsString(e));
			// Every failure in this method is logged as fatal and rethrown as a ViewException, so
			// the method never returns null.
			throw new ViewException("view.error.menuFile", e.getMessage());
		}

		// Replace the default handler
		builder.setErrorHandler(new XmlErrorHandler());

		// Load the menu XML document
		//
		String fileName = null;
		// The path is read from SystemGlobals on every call.
		switch (fileType) {
			case MAIN_MENU_FILE:
				fileName = SystemGlobals.getActionMenusPath();
				break;
			case ADMIN_MENU_FILE:
				fileName = SystemGlobals.getContextGuidesPath();
				break;
			case ITEM_FILE:
				fileName = SystemGlobals.getMenuItemsPath();
				break;
			default:
				throw new ViewException("view.error.menuFile", "unexpected menu type");
		}

		FileInputStream fs = null;
		try {
			fs = new FileInputStream(fileName);
			return builder.parse(new InputSource(fs));
		} catch (FileNotFoundException fe) {
			String message = "ActionMenuGenerator.readMenuFile(): can't find the file " + fileName;
			LOG.fatal(message);
			throw new ViewException("view.error.menuFile", message);
		} catch (SAXException se) {
			LOG.fatal("ActionMenuGenerator.readMenuFile(): \n" + Utilities.getStackTraceAsString(se));
			throw new ViewException("view.error.menuFile", se.getMessage());
		} catch (IOException ie) {
			String message = "ActionMenuGenerator.readMenuFile(): can't read the file " + fileName;
			LOG.fatal(message);
			throw new ViewException("view.error.menuFile", ie.getMessage());
		}
	}


	/**
	 *	Parses master menu
	 */

	private static HashMap getMainMenus()
	{
		// A failed read throws before the cache is assigned, so it stays null and the next call
		// tries to parse the files again.
		if (mainMenuCache == null) {
			Document menuDoc = readMenuFile(MAIN_MENU_FILE);
			Document itemDoc = readMenuFile(ITEM_FILE);
			if (menuDoc == null) {
				return new HashMap();
			}
			mainMenuCache = parseMenus(menuDoc, itemDoc);
		}

		return mainMenuCache;

	}


	/**
	 *	Parses all administration menus
	 */

	private static HashMap getAdminMenus()
	{
		if (adminMenuCache == null) {
			Document menuDoc = readMenuFile(ADMIN_MENU_FILE);
			Document itemDoc = readMenuFile(ITEM_FILE);
			if (menuDoc == null) {
				return new HashMap();
			}
			adminMenuCache = parseMenus(menuDoc, itemDoc);
		}

		return adminMenuCache;

	}


	/**
	 *	Goes through all menus one by one, and returns a map of menu items ArrayLists, associated with
	 *  menu names.
	 */

	private static HashMap parseMenus(Document menuDoc, Document itemDoc)
	{
		// Parse through menus
		NodeList menus = menuDoc.getElementsByTagName(TAG_MENU);
		HashMap menuMap = new HashMap();

		for (int i = 0; i < menus.getLength(); i++) {
			Element menu = (Element) menus.item(i);

			// The key is the text of the first name element under the menu in document order, so
			// the menu's own name must come before its items; a later menu with the same name
			// replaces an earlier one.
			menuMap.put(menu.getElementsByTagName(TAG_NAME).item(0).getFirstChild().getNodeValue(),
						parseMenuItems(menu, menuDoc, itemDoc));
		}

		return menuMap;
	}


	/**
	 *	Retrieves all menu item entries and returns them as data structures.
	 */

	private static ArrayList parseMenuItems(Element menu, Document menuDoc, Document itemsDoc)
	{
		ArrayList menuItems = new ArrayList();
		NodeList menuChildren = menu.getChildNodes();

		// Read item entries
		for (int j = 0; j < menuChildren.getLength(); j++) {
			// Child nodes that are not elements, such as whitespace text, are skipped.
			if (menuChildren.item(j).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element menuItem = (Element) menuChildren.item(j);
			Element itemContent = null;
			// Tag names are trimmed before comparison; other element tags are ignored.
			if (menuItem.getTagName().trim().equals(TAG_ITEM)) {
				menuItems.add(parseItem(menuItem));
			} else if (menuItem.getTagName().trim().equals(TAG_INCLUDE_ITEM)) {
				// The element's text names an item in the item file; a name that is not found is
				// skipped without error.
				itemContent = findNamedElement(itemsDoc, TAG_ITEM, menuItem.getFirstChild().getNodeValue());
				if (itemContent != null) {
					menuItems.add(parseItem(itemContent));
				}
			} else if (menuItem.getTagName().trim().equals(TAG_INCLUDE_MENU)) {
				// An included menu is parsed recursively and its items are spliced in at this
				// position.
				Element menuContent = findNamedElement(menuDoc, TAG_MENU, menuItem.getFirstChild().getNodeValue());
				if (menuContent != null) {
					menuItems.addAll(parseMenuItems(menuContent, menuDoc, itemsDoc));
				}
			}
		}

		return menuItems;
	}


	/**
	 *	Returns the first element with the given tag whose name child has the expected name.
	 */

	private static Element findNamedElement(Document doc, String tagName, String expectedName)
	{
		NodeList iteemElems = doc.getElementsByTagName(tagName);
		for (int i = 0; i < iteemElems.getLength(); i++) {
			Element elem = (Element) iteemElems.item(i);
			// The stored name is trimmed but expectedName is not, so the include text must carry
			// no surrounding whitespace to match.
			if (elem.getElementsByTagName(TAG_NAME).item(0).getFirstChild().getNodeValue().trim().equals(expectedName)) {
				return elem;
			}
		}

		return null;
	}


	/**
	 *	Parses for all relevant values.
	 */

	private static ArrayList parseItem(Element itemContent)
	{
		ArrayList item = new ArrayList();

		// The order of these adds defines the index constants and must stay in step with them.
		item.add(getChildText(itemContent, TAG_NAME));				// 0
		item.add(getChildText(itemContent, TAG_HIDE_MENU_ITEM));	// 1
		item.add(getChildText(itemContent, TAG_HIDE_SET_COMPLETED));// 2

		String style = getChildText(itemContent, TAG_STYLE);		// 3
		// Defaulting here means the stored style is non-null for every parsed item.
		style = (style == null ? DEFAULT_STYLE : style);
		item.add(style);

		// Icons: build a map of icons to their status.
		HashMap iconMap = new HashMap();
		NodeList iconElems = itemContent.getElementsByTagName(TAG_ICON);
		// Each icon is keyed by its name, or by "default" when it has none; a repeated name keeps
		// the last path.
		for (int i = 0; i < iconElems.getLength(); i++) {
			Element iconElem = (Element) iconElems.item(i);
			if (iconElem != null) {
				String statusKey = getChildText(iconElem, TAG_NAME);
				String iconPath = getChildText(iconElem, TAG_PATH);
				statusKey = (statusKey == null ? TAG_DEFAULT : statusKey);
				iconMap.put(statusKey, iconPath);
			}
		}
		item.add(iconMap);											// 4

		// Labels
		Element labelsElem = findChild(itemContent, TAG_LABEL);
		String labelValue = getChildText(labelsElem, TAG_VALUE);
		// An absent value is stored as "" rather than null, which getItemText relies on.
		labelValue = (labelValue == null ? "" : labelValue);

		item.add(labelValue);										// 5
		item.add(getChildText(labelsElem, TAG_KEY));				// 6

		// Link
		String url = null;
		String forwardMapping = null;
		String onclick = null;
		String confirmExit = null;

		Element urlElem = findChild(itemContent, TAG_LINK);
		// Without a link element the url, forward, confirm and onclick slots all stay null.
		if (urlElem != null) {
			url = getChildText(urlElem, TAG_URL);
			forwardMapping = getChildText(urlElem, TAG_FORWARD_MAPPING);
			confirmExit = getChildText(urlElem, TAG_CONFIRM_EXIT);
			onclick = getChildText(urlElem, TAG_ONCLICK);
		}

		item.add(url);												// 7
		item.add(forwardMapping);									// 8
		item.add(confirmExit);										// 9
		item.add(onclick);											// 10

		// Params, if any.
		if (urlElem != null) {
			NodeList params = urlElem.getElementsByTagName(TAG_PARAM);
			// Each param always adds two entries, even when its name or value is null, so the
			// pairs stay aligned with PARAMS_INDEX.
			for (int j = 0; j < params.getLength(); j++) {
				Element paramElem = (Element) params.item(j);
				if (paramElem != null) {
					item.add(getChildText(paramElem, TAG_NAME));
					item.add(getChildText(paramElem, TAG_VALUE));
				}
			}
		}

		return item;
	}


	/**
	 *	Returns the first descendant element with the given tag.
	 */

	private static Element findChild(Element parent, String tagName)
	{
		// Searches all descendants, not only direct children, and returns null when no such
		// element exists.
		return (Element) parent.getElementsByTagName(tagName).item(0);

	}


	/**
	 *	Returns the text of the first descendant element with the given tag, or null.
	 */

	private static String getChildText(Element parent, String tagName)
	{
		NodeList nds = parent.getElementsByTagName(tagName);
		if (nds == null) return null;
		Node n = nds.item(0);
		if (n == null) return null;
		// Only the first child node is read, so the text must come first inside the element; an
		// empty element gives null.
		n = n.getFirstChild();
		if (n == null) return null;
		return n.getNodeValue();

	}


}
