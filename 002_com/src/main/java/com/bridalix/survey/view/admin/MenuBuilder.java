package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;
import com.bridalix.survey.business.contextguide.ContextGuideManager;
import com.bridalix.survey.business.contextguide.GuideItem;
import com.bridalix.survey.business.contextguide.GuideNode;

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
import survey.xml.XmlErrorHandler;

/**
 * Class that handles input from an XML file for layout and looks of menu.
 */


public class MenuBuilder {

    private static final String PLACEHOLDER_PATTERN = "\\$\\{(.+?)\\}";

	/** The logger instance for this class. */
    private static final Logger LOG = Logger.getLogger(I.I_2.I(251522));

    /* Positions in a parsed menu entry */
    private static final int NAME_INDEX = 0;
    private static final int HIDE_MENU_ITEM_INDEX = 1;
    private static final int FORWARD_FLAG_INDEX = 2;
    private static final int STYLE_INDEX = 3;
    private static final int LABELS_INDEX = 4;
    private static final int LABEL_INDEX = 5;
    private static final int LABEL_TEXT_INDEX = 6;
    private static final int ACTION_PATH_INDEX = 7;
    private static final int FORWARD_NAME_INDEX = 8;
    private static final int CONFIRM_EXIT_INDEX = 9;
    private static final int ONCLICK_INDEX = 10;
    /**
     * Entries are positional lists built by parseEntry in this index order. From PARAMS_INDEX on,
     * they hold name/value pairs, so an entry with k params has size 11 + 2k.
     */
    private static final int PARAMS_INDEX = 11;

    /* XML identifiers */
    private static final String NAME_ATTR = "name";
    private static final String MENU_TAG = "menu";
    private static final String ITEM_TAG = "item";
    private static final String INCLUDE_ITEM_TAG = "includeItem";
    private static final String INCLUDE_MENU_TAG = "includeMenu";
    private static final String HIDE_MENU_ITEM_TAG = "hideMenuItem";
    private static final String HIDE_SET_COMPLETED_TAG = "hideSetCompleted";
    private static final String STYLE_TAG = "style";
    private static final String ICON_TAG = "icon";
    private static final String PATH_TAG = "path";
    private static final String LABEL_TAG = "label";
    private static final String VALUE_TAG = "value";
    private static final String KEY_TAG = "key";
    private static final String LINK_TAG = "link";
    private static final String URL_TAG = "url";
    private static final String CONFIRM_EXIT_TAG = "confirmExit";

    private static final String ONCLICK_TAG = "onclick";
    
    private static final String FORWARD_MAPPING_TAG = "forward-mapping";
    private static final String PARAM_TAG = "param";

    private static final String DEFAULT_TAG = "default";
    /* Configuration file types */
    private static final int MENU_TYPE = 1;
    private static final int FORWARD_TYPE = 2;
    private static final int INCLUDE_TYPE = 3;
    private static final String ACTION_MENU_ITEM_TAG = "actionMenuItem";

    /** cache for menus */
    private static HashMap menuCache;

    /** cache for forwards */
    private static HashMap forwardCache;

    /* -------- Public methods -------- */

    /**
     * Public interface for creating a menu array.
     * 
     * @param mapping
     *            the mapping to the definition file.
     * @param request
     *            the servlet request.
     * @param menuName
     *            the name of the menu.
     * @param params
     *            the parameter name value pairs.
     * @param lang
     *            the language it should be shown in.
     * @return the menu array.
     */
    public static MenuList buildMenu(
                                     ActionMapping mapping, 
                                     HttpServletRequest request, 
                                     String menuName, 
                                     String[][] params, 
                                     String lang) throws ViewException {
        return buildMenuItems(
                mapping, 
                request, 
                (ArrayList) getMenus().get(menuName), 
                params, 
                lang);
    }

    /**
     * Public interface for creating an array with forward menu with parameter
     * tags.
     * 
     * @param mapping
     *            the mapping to the definition file.
     * @param request
     *            the servlet request.
     * @param forwardName
     *            the name of the forward.
     * @param entityId
     *            the entity id of the object.
     * @param params
     *            the parameter name value pairs.
     * @param lang
     *            the language it should be shown in.
     * @return the menu array.
     */
    public static MenuList buildForwardMenuWithParam(
                                                     ActionMapping mapping, 
                                                     HttpServletRequest request, 
                                                     String forwardName, 
                                                     long entityId, 
                                                     String[][] params, 
                                                     String lang, 
                                                     boolean menuSwitch) throws ViewException {
        return buildForwardMenuItems(
                mapping, 
                request, 
                (ArrayList) getForwards().get(forwardName), 
                ContextGuideManager.getContextGuide(forwardName, entityId), 
                entityId, 
                params, 
                lang, 
                menuSwitch);
    }

    /**
     * Public interface for creating an array with forward menu.
     * 
     * @param mapping
     *            the mapping to the definition file.
     * @param request
     *            the servlet request.
     * @param forwardName
     *            the name of the forward.
     * @param params
     *            the parameter name value pairs.
     * @param lang
     *            the language it should be shown in.
     * @return the menu array.
     */
    public static MenuList buildForwardMenu(
                                            ActionMapping mapping, 
                                            HttpServletRequest request, 
                                            String forwardName, 
                                            String[][] params, 
                                            String lang, 
                                            boolean menuSwitch) throws ViewException {
        return buildForwardMenuItems(
                mapping, 
                request, 
                (ArrayList) getForwards().get(forwardName), 
                ContextGuideManager.getDefaultContextGuide(forwardName), 
                0, 
                params, 
                lang, 
                menuSwitch);
    }

    /**
     * Method that returns the label for a forward path.
     * 
     * @param menuName
     *            the name of the menu.
     * @param path
     *            the path to look up the label for.
     * @param lang
     *            the language.
     * @return the label as a string.
     */
    public static String findForwardPath(String menuName, String path, String lang) throws ViewException {
        String result = null;
        // menuName must name a loaded forward menu. Every entry is scanned, so the last entry with
        // this path sets the label.
        ArrayList entries = (ArrayList) getForwards().get(menuName);
        for (int i = 0; i < entries.size(); i++) {
            ArrayList entry = (ArrayList) entries.get(i);
            if (((String) entry.get(0)).equals(path)) { // find forward path 
                result = getLabel(entry, lang);
            }
        }
        return result;
    }

    /**
     * Method that returns the warning flag for a forward path.
     * 
     * @param menuName
     *            the name of the menu.
     * @param path
     *            the path to look up.
     * @return true if the flag of the path is set.
     */
    public static boolean hasForwardFlag(String menuName, String path) throws ViewException {
        ArrayList entries = (ArrayList) getForwards().get(menuName);
        for (int i = 0; i < entries.size(); i++) {
            ArrayList entry = (ArrayList) entries.get(i);
            // Unlike findForwardPath, the first entry with this path decides.
            if (((String) entry.get(0)).equals(path)) {
                // The flag is the value at FORWARD_FLAG_INDEX.
                return Utilities.isTrue((String) entry.get(2));
            }
        }
        return false;
    }

    /**
     * Creates an empty menu item with a preset style.
     * 
     * @return the menu item.
     */
    public static MenuListItem createStyledItem() {
        MenuListItem item = new MenuListItem();
        // Every item from here gets the same fixed style.
        item.setStyle(I.I_2.I(419448));
        return item;
    }

    /*-------- Private methods -------- */

    /**
     * Method that builds the menu, comes here after the menus was loaded.
     * 
     * @param mapping
     *            the mapping to the definition file.
     * @param request
     *            the servlet request.
     * @param entries
     *            the array containing the menu items.
     * @param params
     *            the parameter name value pairs.
     * @param lang
     *            the language it should be shown in.
     * @return the menu array.
     */
    private static MenuList buildMenuItems(
                                     ActionMapping mapping, 
                                     HttpServletRequest request, 
                                     ArrayList entries, 
                                     String[][] params, 
                                     String lang) {
        MenuList menu = new MenuList();
        // An unknown menu name gives a null list and an empty menu, not an error.
        if (entries == null) {
            return menu;
        }
        for (int i = 0; i < entries.size(); i++) {
            ArrayList entry = (ArrayList) entries.get(i);
            String style = getItemStyle(entry, lang);
            // The item path is the label stored under the default key of the labels map.
            String path = (String) ((HashMap) entry.get(4)).get(I.I_2.I(418978));
            String confirmExit = (String) entry.get(9);
            String onclick = resolveOnclick(entry, params);
            String label = getLabel(entry, lang);
            String url = buildUrl(mapping, request, entry, params);
            // A matching item keeps its style and gets two more strings appended to it.
            if (isActive(mapping, request, style, url)) {
                style = style + I.I_2.I(369123) + I.I_2.I(419430);
            }
            MenuListItem item = new MenuListItem(path, label, url);
            item.setStyle(style);
            // Only the exact lowercase text "true" turns on the exit confirmation.
            item.setConfirmExit(Boolean.TRUE.toString().equals(confirmExit));
            item.setOnclick(onclick);
            menu.add(item);
        }       
        return menu;
    }

    /**
     * Convenience method that tests if a menuitem has the same path and query
     * as the current request. Being thus, it is used to set curent menu
     * highlighting.
     * 
     * @param mapping
     *            the current action mapping.
     * @param request
     *            the current request.
     * @param style
     *            the style of the menu item.
     * @param url
     *            the URL of the menu item.
     * @return true if the menu item matches the request.
     */
    private static boolean isActive(ActionMapping mapping, HttpServletRequest request, String style, String url) {
        if (url == null) {
            return false;
        }
        
        // The action path only has to occur somewhere in the item URL. The query must match too.
        boolean urlIsMatch = -1 < url.indexOf(mapping.getPath());
        boolean paramIsMatch = matchesQuery(url, request.getQueryString());
        
        if (urlIsMatch && paramIsMatch) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method for testing if the the constructed URL in a menuItem 
     * matches the request's query.
     * 
     * @param url
     *            the URL of the menu item.
     * @param query
     *            the query string of the request.
     * @return true if the parameters of the URL match the query.
     */
    private static boolean matchesQuery(String url, String query) {
        String[] split = url.split(I.I_2.I(83252));
        // With no query part on either side the URL counts as a match. A query on only one side
        // never matches.
        if (split != null && split.length < 2 && query == null) {
            return true;
        } else if (query != null && split.length >= 2) {            
            // Only the part after the first separator is tokenized. With more than one separator,
            // the parts after the second are ignored.
            StringTokenizer tt = new StringTokenizer(split[1], I.I_2.I(76333));
        	int limit = 0;
        	while (tt.hasMoreTokens()) {
                // Tokens are matched by substring against the whole query, not parameter by
                // parameter.
                if (query.indexOf(tt.nextToken()) == -1) {
        			return false;
        		}
                limit++;
        	}
            int count = 0;
            int offset = 0;
            // Every token matched, so the token count must also equal the number of '=' signs in
            // the query. For example, two URL tokens match a query with both of them and exactly
            // two '=' signs, but not one with three.
            while (query != null && -1 < query.indexOf('=', offset)) {
                count++;
                offset = query.indexOf('=', offset) + 1;
            }
            if (count != limit) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Method that returns ths CSS style for the menu item.
     * 
     * @param entry the array.
     * @param lang the language.
     * @return the CSS style.
     */
    private static String getItemStyle(ArrayList entry, String lang) {
        String style = (String) entry.get(3);
        // Falls back to the same default style that parseEntry uses. lang does not affect the
        // result.
        if (style == null) {
            return I.I_2.I(418953);
        } 
        return style;
    }

    /**
     * Method that builds the forward menu, comes here after the forwards menu
     * was loaded.
     * 
     * @param mapping
     *            the mapping to the definition file.
     * @param request
     *            the servlet request.
     * @param entries
     *            the array.
     * @param config
     *            the menu configuration, may be null.
     * @param entityId
     *            the entity id of the object.
     * @param params
     *            the parameter name value pairs.
     * @param lang
     *            the language it should be shown in.
     * @return the menu array.
     */
    private static MenuList buildForwardMenuItems(
                                        ActionMapping mapping, 
                                        HttpServletRequest request, 
                                        ArrayList entries, 
                                        GuideNode config,
                                        long entityId, 
                                        String[][] params, 
                                        String lang, 
                                        boolean menuSwitch) {
        MenuList menu = new MenuList();
        if (entries != null) {
	        for (int i = 0; i < entries.size(); i++) {
	            ArrayList entry = (ArrayList) entries.get(i);
	            boolean showWarning = false;
                GuideItem forwardItem = null;
	            if (config != null) {
	                // Forward entries are matched to the configuration by name. An unmatched entry
	                // shows no warning.
	                forwardItem = config.getItem((String) entry.get(0));
	                if (forwardItem != null) {
	                    showWarning = forwardItem.isActive();
	                }
	            }
	            boolean hideMenuItem = Utilities.isTrue((String) entry.get(1));
	            // The label key comes from the configured item when there is one, otherwise from
	            // the default key.
	            String path = lookupLabel(entry, forwardItem);
	            String label = getLabel(entry, lang);
	            String url = buildUrl(mapping, request, entry, params);
	            MenuListItem item = new MenuListItem(path, url);
	            item.setFullLabel(label);
	            item.setHasWarning(showWarning);
	            item.setHideMenuItem(hideMenuItem);
	            menu.add(item);
	        }
        }
        // The switch data is set even when the forward list is missing, as long as a configuration
        // exists. Attribute2 is the entity id as text, which is 0 from buildForwardMenu.
        if ((config != null) && menuSwitch) {
            menu.setMenuSwitch(true);
            menu.setAttribute1(config.getGuideType());
            menu.setAttribute2("" + entityId);
        }
        return menu;
    }

    /**
     * Method that builds a menu label string depending on the position.
     * 
     * @param entry
     *            the menu entry.
     * @param lang
     *            the language.
     * @return the label as a string.
     */
    private static String getLabel(ArrayList entry, String lang) {
        String label = (String) entry.get(5);
        String basic = (String) entry.get(6);
        // An explicit label wins. Otherwise the label text is formatted for the language, and with
        // neither, the result is an empty string, never null.
        if (Utilities.isNullOrEmpty(label)) {
            if (Utilities.isNullOrEmpty(basic)) {
                label = "";
            } else {
                label = Utilities.getMessage(basic, lang);
            }
        }
        return label;
    }

    /**
     * Method that builds the URL of a menu entry.
     * 
     * @param mapping
     *            the current action mapping.
     * @param request
     *            the servlet request.
     * @param entry
     *            the menu entry.
     * @param params
     *            the parameter name value pairs.
     * @return the URL as a string.
     */
    private static String buildUrl(
                                ActionMapping mapping, 
                                HttpServletRequest request, 
                                ArrayList entry, 
                                String[][] params) {

        StringBuffer url = new StringBuffer();
        String actionPath = (String) entry.get(7);
        String forwardName = (String) entry.get(8);
        // A null URL means the item has no link, and isActive treats it as inactive.
        if (Utilities.isNullOrEmpty(actionPath) && Utilities.isNullOrEmpty(forwardName)) {
            return null;
        }
        // An explicit action path is used as given. A forward path is prefixed with the context
        // path.
        if (Utilities.isNullOrEmpty(actionPath)) {
            ActionForward forward = mapping.findForward(forwardName);
            String forwardPath;
            if (forward == null) {
                // An unknown forward still yields a path built around the forward name instead of
                // failing.
                forwardPath = I.I_2.I(354741) + forwardName + I.I_2.I(419419);
            } else {
                forwardPath = forward.getPath();
            }
            url.append(request.getContextPath() + forwardPath);
        } else {
            url.append(actionPath);
        }
        // Pairs start at PARAMS_INDEX and step by two. For an entry of size 15, the pairs are
        // 11/12 and 13/14, and only the first is added as the first URL parameter.
        for (int i = PARAMS_INDEX; i < entry.size(); i += 2) {
            String name = (String) entry.get(i);
            String value = (String) entry.get(i + 1);
            // A value left empty in the configuration is filled from the caller's params by name.
            if (Utilities.isNullOrEmpty(value)) {
                value = lookupParamValue(params, name);
            }
            if (i == PARAMS_INDEX) {
                Util.addUrlParameter(url, name, value, true);
            } else {
                Util.addUrlParameter(url, name, value, false);
            }
        }
        return url.toString();
    }

    /**
     * Method that rewrites the onclick attribute of a menu entry.
     * 
     * @param entry
     *            the menu entry.
     * @param params
     *            the params to rewrite.
     * 
     * @return the rewritten onclick attribute of the menu entry.
     */
    private static String resolveOnclick(ArrayList entry, String[][] params) {
        
        String onclick = (String) entry.get(10);
        
        // Null or empty onclick is returned as is.
        if(Utilities.isNullOrEmpty(onclick)){
        	return onclick;
        }
        
        Pattern pattern = Pattern.compile(I.I_2.I(419407));
        Matcher matcher = pattern.matcher(onclick);
        
        if(!(matcher.find())){
        	return onclick;
        }
        
        // The first find() only tests for a placeholder and moves the matcher. Without the reset
        // the loop would start after the first match and leave it unreplaced.
        matcher.reset();
        
        StringBuffer buf = new StringBuffer();
        
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = lookupParamValue(params, key);
            // The value is quoted so '$' and '\' inside it are inserted literally. A missing value
            // leaves the placeholder empty.
            matcher.appendReplacement(buf, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(buf);
        
        return buf.toString();
     
    }

    /**
     * Finds the label for the path of the menu item.
     * 
     * @param entry
     *            the menu entry.
     * @param item
     *            the Menu item
     * 
     * @return the label for the path.
     */
    private static String lookupLabel(ArrayList entry, GuideItem item) {
        // Default key, the same one parseEntry uses for labels without a key.
        String keyName = I.I_2.I(418978);
        if (item != null) {
            keyName = item.getStatus();
        }
        HashMap map = (HashMap) entry.get(4); 
        return (String) map.get(keyName);
    }

    /**
     * Method that looks up the parameter value for the value name.
     * 
     * @param params the parameters name value pairs array.
     * @param name the value name.
     * @return the value string.
     */
    private static String lookupParamValue(String[][] params, String name) {
        // A null params array or name gives null, which leaves the value empty in the URL or
        // onclick.
        if (params == null || name == null) {
            return null;
        }
        // The first row with the name wins. Each row must have at least two elements.
        for (int i = 0; i < params.length; i++) {
            if (params[i][0].equals(name)) {
                return params[i][1];
            }
        }
        return null;
    }

    /**
     * Method that loads the document and returns it.
     * 
     * @return the document.
     */
    private static Document loadDocument(int type) throws ViewException {
        // Each failure is logged as fatal and rethrown as ViewException, so callers never receive
        // a partly loaded document.
        FileInputStream stream = null;
        DocumentBuilderFactory factory;
        DocumentBuilder builder;
        factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        factory.setIgnoringElementContentWhitespace(true);
        factory.setIgnoringComments(true);
        // keep external entities out of the parsed configuration
        disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
        disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
        builder = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            LOG.fatal(I.I_2.I(419087) + Utilities.getStackTraceAsString(e));
            throw new ViewException(I.I_2.I(419125), e.getMessage());
        }
        builder.setErrorHandler(new XmlErrorHandler());
        String filePath = null;
        // Any type other than the three constants is rejected before a file is opened.
        switch (type) {
        case MENU_TYPE: 
            filePath = SystemGlobals.getActionMenusPath(); break;
        case FORWARD_TYPE: 
            filePath = SystemGlobals.getContextGuidesPath(); break;
        case INCLUDE_TYPE: 
            filePath = SystemGlobals.getMenuItemsPath(); break;
        default:
            throw new ViewException(
                    I.I_2.I(419125),
                    I.I_2.I(419145));
        }
        Document document;
        try {
            stream = new FileInputStream(filePath);
            document = builder.parse(new InputSource(stream));
        } catch (FileNotFoundException e) {
            String message = I.I_2.I(419166) + filePath;
            LOG.fatal(message);
            throw new ViewException(I.I_2.I(419125), message);
        } catch (SAXException e) {
            LOG.fatal(I.I_2.I(419087) + Utilities.getStackTraceAsString(e));
            throw new ViewException(I.I_2.I(419125), e.getMessage());
        } catch (IOException e) {
            String message = I.I_2.I(419223) + filePath;
            LOG.fatal(message);
            throw new ViewException(I.I_2.I(419125), e.getMessage());
        }
        return document;
    }

    /**
     * Turns off a parser feature if the parser supports it.
     * 
     * @param factory the factory to configure.
     * @param feature the feature name.
     */
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            // the parser does not know the feature
        }
    }

    /* ------------ Cache operations ------------ */

    /**
     * Method that gets the menus.
     * 
     * @return the menus in a map.
     * @exception ViewException 
     *                if the document was not found.
     */
    private static HashMap getMenus() throws ViewException {
        // Loaded once and kept for the life of the class. Later changes to the files are not seen.
        // The include document is read again for each cache.
        if (menuCache == null) {
            Document document = loadDocument(MENU_TYPE);
            Document includeDoc = loadDocument(INCLUDE_TYPE);
            if (document == null) {
                return new HashMap();
            }
            menuCache = parseMenus(document, includeDoc);
        }
        return menuCache;
    }

    /**
     * Method that gets the forwards.
     * 
     * @return the forwards in a map.
     * @exception ViewException 
     *                if the document was not found.
     */
    private static HashMap getForwards() throws ViewException {
        // Same lazy, load-once rule as getMenus, kept in a separate cache from the forward
        // configuration file.
        if (forwardCache == null) {
            Document document = loadDocument(FORWARD_TYPE);
            Document includeDoc = loadDocument(INCLUDE_TYPE);
            if (document == null) {
                return new HashMap();
            }
            forwardCache = parseMenus(document, includeDoc);
        }
        return forwardCache;
    }

    /**
     * Method that parses the menus.
     * 
     * @param document the document to parse.
     * @param includeDoc the document with the included items.
     * @return a hash map with the values.
     */
    private static HashMap parseMenus(Document document, Document includeDoc) {
        // Menus are keyed by the text of the first name-tag descendant. getElementsByTagName
        // searches in document order, so a menu's own name element must come before any nested
        // item's name. A later menu with the same name replaces the earlier one.
        NodeList nodes = document.getElementsByTagName(I.I_2.I(419082));
        Element menuElement;
        HashMap Map = new HashMap();
        for (int i = 0; i < nodes.getLength(); i++) {
            menuElement = (Element) nodes.item(i);
            Map.put(menuElement.getElementsByTagName(I.I_2.I(418912)).item(0).getFirstChild().getNodeValue(), 
                    parseEntries(menuElement, document, includeDoc));
        }
        return Map;
    }

    /**
     * Method that parses the entries in a document.
     * 
     * @param temp Element to parse.
     * @param document the document to parse.
     * @param includeDoc includes to parse.
     * 
     * @return the entries as an array.
     */
    private static ArrayList parseEntries(Element temp, Document document, Document includeDoc) {
        ArrayList entries = new ArrayList();
        Element element;
        NodeList elements;
        elements = temp.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            if (elements.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            element = (Element) elements.item(i);
            temp = null;
            // Tag names are trimmed before comparison. Other child tags are ignored.
            if ((element.getTagName().trim()).equals(I.I_2.I(419053))) {
                entries.add(parseEntry(element));
            } else if ((element.getTagName().trim()).equals(I.I_2.I(419058))) {
				String includeName = element.getFirstChild().getNodeValue();
				// An included item is looked up by name in the include document. An unresolved
				// name is skipped without error.
				temp = findNamedElement(includeDoc, I.I_2.I(419053), includeName);
				if (temp != null) {
					entries.add(parseEntry(temp));
				}
            } else if ((element.getTagName().trim()).equals(I.I_2.I(419070))) {
				String menuName = element.getFirstChild().getNodeValue();
				// An included menu is expanded in place from the same document, so its entries
				// keep their position in the list.
				temp = findNamedElement(document, I.I_2.I(419082), menuName);
				if (temp != null) {
					entries.addAll(parseEntries(temp, document, includeDoc));
				}
			}

        }
        return entries;
    }


	
    /**
	 * Method that searches an element in a document for a specific tag and name.
	 * 
	 * @param document
	 *            the document to search in.
	 * @param tag
	 *            the tag to look for.
	 * @param name
	 *            the name to look for.
	 * @return the element.
	 */
	private static Element findNamedElement(Document document, String tag,
			String name) {
		NodeList list = document.getElementsByTagName(tag);
		Element element;
		for (int i = 0; i < list.getLength(); i++) {
			element = (Element) list.item(i);
			// The found name is trimmed but the searched name is not. The first match in document
			// order wins.
			if (element.getElementsByTagName(I.I_2.I(418912)).item(0)
					.getFirstChild().getNodeValue().trim().equals(name)) {
				return element;
			}
		}
		return null;
	}
    /**
     * Parses a single entry in a document.
     * 
     * @param entryElement the element to parse.
     * @return the entry as an array.
     */
    private static ArrayList parseEntry(Element entryElement) {
        Element element;
        ArrayList entry = new ArrayList();
        // The order of these adds must match the index constants: name, hide flag, forward flag,
        // style, labels map, label, label text, action path, forward name, confirm exit, onclick,
        // then param pairs.
        entry.add(getElementText(entryElement, I.I_2.I(418912)));
        entry.add(getElementText(entryElement, I.I_2.I(418917)));
        entry.add(getElementText(entryElement, I.I_2.I(418930)));
        String style = getElementText(entryElement, I.I_2.I(418947));
        if (style == null) {
            style = I.I_2.I(418953);
        }
        entry.add(style);
        HashMap Map = new HashMap();
        NodeList list = entryElement.getElementsByTagName(I.I_2.I(418968));
        for (int i = 0; i < list.getLength(); i++) {
            element = (Element) list.item(i);
            if (element != null) {
                String key = getElementText(element, I.I_2.I(418912));
                String value = getElementText(element, I.I_2.I(418973));
                if (key == null) {
                    // A label without a key is stored under the same default key that
                    // buildMenuItems and lookupLabel read.
                    key = I.I_2.I(418978);
                }
                Map.put(key, value);
            }
        }
        entry.add(Map);
        element = getFirstChildElement(entryElement, I.I_2.I(418986));
        String path = getElementText(element, I.I_2.I(418992));
        // The label at LABEL_INDEX is never null, only empty. getLabel then falls back to the
        // label text.
        if (path == null) {
            path = "";
        }
        entry.add(path); 
        entry.add(getElementText(element, I.I_2.I(418998)));
        element = getFirstChildElement(entryElement, I.I_2.I(419002));
        String actionPath = null;
        String forwardName = null;
        String onclick = null;
        String confirmExit = null;
        // Without a link element, action path, forward name, confirm exit and onclick stay null
        // and no params are added.
        if (element != null) {
            actionPath = getElementText(element, I.I_2.I(419007)); 
            forwardName = getElementText(element, I.I_2.I(419011));
            confirmExit = getElementText(element, I.I_2.I(419027));
            onclick = getElementText(element, I.I_2.I(419039));
        }
        entry.add(actionPath);
        entry.add(forwardName);
        entry.add(confirmExit);
        entry.add(onclick);
        if (element != null) {
            list = element.getElementsByTagName(I.I_2.I(419047));
            for (int i = 0; i < list.getLength(); i++) {
                element = (Element) list.item(i);
                if (element != null) {
                    // Each param adds its name and then its value, keeping the pair layout
                    // buildUrl walks.
                    entry.add(getElementText(element, I.I_2.I(418912)));
                    String value = getElementText(element, I.I_2.I(418992));
                    entry.add(value);
                }
            }
        }
        return entry;
    }

    /**
     * Convenience method. Shorthand that returns the first occurrence of a
     * specific List tag.
     *  
     * @param el, the parent element 
     * @param tag, the tag name
     * @return the first child of type tag given as param
     */
    private static Element getFirstChildElement(Element el, String tag) {
        // Searches all descendants, not only direct children. Returns null when there is none.
        return (Element) el.getElementsByTagName(tag).item(0);
    }

    /**
     * Method that gets the text from a node.
     * 
     * @param el the element to look in.
     * @param name the name to look for.
     * 
     * @return the word in the node.
     */
    private static String getElementText(Element el, String name) {
        // Searches all descendants, so a nested element with the same tag can be the one read. An
        // empty element yields null.
        NodeList elementsByTagname = el.getElementsByTagName(name);
        if (elementsByTagname == null) {
            return null;
        } 
        Node item = elementsByTagname.item(0);
        if (item == null) {
            return null;
        } 
        Node node = item.getFirstChild();
        if (node == null) {
            return null;
        } 
        return node.getNodeValue();
    }
}
