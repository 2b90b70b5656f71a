package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import strings.StringTable;
import com.bridalix.survey.business.contextguide.ContextGuideManager;
import com.bridalix.survey.business.contextguide.GuideItem;
import com.bridalix.survey.business.contextguide.GuideNode;
import survey.xml.XmlErrorHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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

public class AdminMenuBuilder {

    private static final String VARIABLE_PATTERN = "\\$\\{(.+?)\\}";

    private static final Logger log = Logger.getLogger(StringTable.get(244419));
    /**
     * Positions in the item list built by readItem. OPTION_1 and OPTION_2 also serve as the offset
     * and step of the parameter loop in buildUrl.
     */
    private static final int OPTION_0 = 0;
    private static final int OPTION_1 = 1;
    private static final int OPTION_2 = 2;
    private static final int OPTION_3 = 3;
    private static final int OPTION_4 = 4;
    private static final int OPTION_5 = 5;
    private static final int OPTION_6 = 6;
    private static final int OPTION_7 = 7;
    private static final int OPTION_8 = 8;
    private static final int OPTION_9 = 9;
    private static final int OPTION_10 = 10;
    private static final int OPTION_11 = 11;

    private static final String TAG_NAME = "name";
    private static final String TAG_MENU = "menu";
    private static final String TAG_ITEM = "item";
    private static final String TAG_INCLUDE_ITEM = "includeItem";
    private static final String TAG_INCLUDE_MENU = "includeMenu";
    
    private static final String TAG_HIDE_MENU_ITEM = "hideMenuItem";
    
    private static final String TAG_HIDE_SET_COMPLETED = "hideSetCompleted";
    private static final String TAG_STYLE = "style";
    private static final String TAG_ICON = "icon";
    private static final String TAG_PATH = "path";
    private static final String TAG_LABEL = "label";
    private static final String TAG_VALUE = "value";
    private static final String TAG_KEY = "key";
    private static final String TAG_LINK = "link";
    private static final String TAG_URL = "url";
    private static final String TAG_CONFIRM_EXIT = "confirmExit";
    private static final String TAG_ONCLICK = "onclick";
    private static final String TAG_FORWARD_MAPPING = "forward-mapping";
    private static final String TAG_PARAM = "param";

    private static final String TAG_DEFAULT = "default";

    /**
     * Select the file parsed by parseDocument: 1 standard menus, 2 warning menus, 3 shared items.
     */
    private static final int VARIANT_1 = 1;
    private static final int VARIANT_2 = 2;
    private static final int VARIANT_3 = 3;

    private static final String TAG_ACTION_MENU_ITEM = "actionMenuItem";

    private static HashMap menuCache = null;
    private static HashMap warningMenuCache = null;
    
    // =========================================================================
    // PUBLIC METHODS
    // =========================================================================
    /**
     * Creates a menu of the specified variant from the standard menu file.
     *
     * @param mapping The struts <code>ActionMapping</code>
     * @param request The <code>HttpServletRequest</code>
     * @param variant The menu variant
     * @param params Parameters to be passed to all menu items
     * @param l10n The locale bundle to use for localization
     * @throws ViewException when application exceptions occur and go all the
     * way up here
     *
     */
    public static MenuList buildMenu(
            ActionMapping mapping,
            HttpServletRequest request,
            String variant,
            String[][] params,
            String l10n)
            throws ViewException {

        // An unknown variant yields null here, which buildMenuList turns into an empty menu.
        final ArrayList items = (ArrayList) getStandardMenus().get(variant);

        return buildMenuList(mapping, request, items, params, l10n);
    }

    /**
     * Creates a menu of the specified variant from the warning menu file,
     * using the page group found for the variant and key.
     *
     * @throws ViewException
     */
    public static MenuList buildMenuWithId(ActionMapping mapping,
            HttpServletRequest request, String variant, long key,
            String[][] params, String l10n, boolean active) throws ViewException {

        // Unknown variants give null items and are handled by buildMenuItems. The page group may
        // also be null, which disables warnings and the switch.
        final ArrayList items = (ArrayList) getWarningMenus().get(variant);
        final GuideNode group = ContextGuideManager.getContextGuide(variant, key);

        return buildMenuItems(
                mapping, request, items, group, key, params, l10n, active);
    }

    /**
     * Creates a menu of the specified variant from the warning menu file,
     * using the page group found for the name.
     *
     * @throws ViewException
     */
    public static MenuList buildMenuWithSwitch(ActionMapping mapping,
            HttpServletRequest request, String name, String[][] params,
            String l10n, boolean active) throws ViewException {

        final ArrayList items = (ArrayList) getWarningMenus().get(name);
        final GuideNode group = ContextGuideManager.getDefaultContextGuide(name);

        return buildMenuItems(
                mapping, request, items, group, 0, params, l10n, active);
    }
    
    /**
     * Returns the label for the indicated menu item.
     * 
     * @param menuVariant The name/variant of the menu
     * @param itemName The name of the menu item
     * @param l10n The locale bundle to use for localization
     * @return The label
     * @throws ViewException
     */
    public static String getItemLabel(String menuVariant, String itemName, String l10n)
                throws ViewException {
        
        final HashMap menus = getWarningMenus();
        final ArrayList menuItems = (ArrayList) menus.get(menuVariant);
        
        String itemLabel = null;
        
        // The loop does not stop at a match. When several items share the name, the label of the
        // last one is returned.
        for (int i=0; i<menuItems.size(); i++) {
            final ArrayList menuItem = (ArrayList) menuItems.get(i);
            
            if (((String) menuItem.get(OPTION_0)).equals(itemName)) {
                itemLabel = resolveLabel(menuItem, l10n);
            }
        }
        
        return itemLabel;
    }
    
    /**
     * Returns the visibility setting for the indicated menu item.
     * 
     * @param menuVariant The name/variant of the menu
     * @param itemName The name of the menu item
     * @return The visibility setting for the indicated menu item.
     * @throws ViewException
     */
    public static boolean isItemHidden(String menuVariant, String itemName)
            throws ViewException {
        
        final HashMap menus = getWarningMenus();
        final ArrayList menuItems = (ArrayList) menus.get(menuVariant);
        
        // Returns on the first match, so with duplicate names the first item decides. This reads
        // the hidden flag at index 2, not the flag at index 1 used by buildMenuItems.
        for (int i=0; i<menuItems.size(); i++) {
            final ArrayList menuItem = (ArrayList) menuItems.get(i);
            
            if (((String) menuItem.get(OPTION_0)).equals(itemName)) {
                return Utilities.parseBoolean((String) menuItem.get(OPTION_2));
            }
        }
        
        return false;
    }

    /**
     * Creates a menu separator, which can be added to a traditional menu
     * (or list) via the <code>MenuList.add</code> method.
     *
     * @return The menu separator
     */
    public static MenuListItem newSeparatorItem() {
        final MenuListItem menuSeparator = new MenuListItem();

        menuSeparator.setStyle(StringTable.get(404786));

        return menuSeparator;
    }

    /**
     * Creates the MenuList that represents the menu indicated by the items
     * array.
     *
     * @return The MenuList
     */
    private static MenuList buildMenuList(ActionMapping mapping,
            HttpServletRequest request, ArrayList items,
            String[][] params, String l10n) {

        final MenuList menuList = new MenuList();

        // If no such list of items is found, simply return an empty
        // menu list.
        if (items == null) {
            return menuList;
        }

        for (int i=0; i<items.size(); i++) {
            final ArrayList item = (ArrayList) items.get(i);

            // Extract values from item 
            final String style = resolveStyle(item, l10n);
            // Plain menus always use the label stored under the default key. The page-dependent
            // key is used only by buildMenuItems.
            final String mappedLabel = (String) ((HashMap) item.get(OPTION_4)).get(StringTable.get(404334));
            final String confirmExit = (String) (item.get(OPTION_9));
            final String onclick = resolveOnclick(item, params);

            // Resolve label
            final String label = resolveLabel(item, l10n);

            // Resolve target url
            final String url = buildUrl(mapping, request, item, params);

            // Add item to menu
            final MenuListItem menuListItem = new MenuListItem(mappedLabel, label, url);

            menuListItem.setStyle(style);
            // Only the exact text "true" turns on the exit confirmation. Any other value,
            // including null, leaves it off.
            menuListItem.setConfirmExit(Boolean.TRUE.toString().equals(confirmExit));
            menuListItem.setOnclick(onclick);

            menuList.add(menuListItem);
        }

        return menuList;
    }

    /**
     * Resolves and returns the style to use for the menu item.
     *
     * @param item The menu item
     * @param l10n The locale bundle to use for localization
     * @return The style to use
     */
    private static String resolveStyle(ArrayList item, String l10n) {
        final String style = (String) item.get(OPTION_3);

        if (style == null) {
            return StringTable.get(404309);
        }

        return style;
    }

    /**
     * Creates a menu from the items, marking the items that have a warning in
     * the given page group. When a page group is given and active is set, the
     * menu switch is turned on and the menu attributes are set to the group's
     * guide type and the key.
     *
     * @return The MenuList
     */
    private static MenuList buildMenuItems(ActionMapping mapping,
            HttpServletRequest request, ArrayList items,
            GuideNode warnings, long key, String[][] params, String l10n,
            boolean active) {

        final MenuList menuList = new MenuList();

        if (items != null) {
            // Create menu list from items
            for (int i=0; i<items.size(); i++) {
                final ArrayList item = (ArrayList) items.get(i);
                boolean warning = false;
                GuideItem pageItem = null;

                if (warnings != null) {
                    // A warning is shown only when the group has a page named like the item and
                    // that page is active. Without such a page, the mapped label falls back to
                    // the default key.
                    pageItem = warnings.getItem((String) item.get(OPTION_0));

                    if (pageItem != null) {
                        warning = pageItem.isActive();
                    }
                }

                // Hiding this menu item?
                final boolean visible = Utilities.parseBoolean((String) item.get(OPTION_1));

                // Get the value mapped to the page's status
                final String mappedLabel = resolveMappedLabel(item, pageItem);
                final String label = resolveLabel(item, l10n);
                final String url = buildUrl(mapping, request, item, params);

                final MenuListItem menuListItem = new MenuListItem(mappedLabel, url);

                menuListItem.setFullLabel(label);
                menuListItem.setHasWarning(warning);
                // The flag at index 1 is what goes to setHideMenuItem, whatever the local's name
                // suggests.
                menuListItem.setHideMenuItem(visible);

                menuList.add(menuListItem);
            }
        }

        // The switch is set only when a page group was found and active is true. attribute2
        // carries the key in decimal, which is always 0 when called from buildMenuWithSwitch.
        if ((warnings != null) && active) {
            menuList.setMenuSwitch(true);
            menuList.setAttribute1(warnings.getGuideType());
            menuList.setAttribute2("" + key);
        }

        return menuList;
    }

    /**
     * Resolves the localized label to present to the user.
     *
     * @param item The menu item
     * @param l10n The locale to use for localization
     * @return The label
     */
    private static String resolveLabel(ArrayList item, String l10n) {
        String resolvedLabel = (String) item.get(OPTION_5);

        if (Utilities.isNullOrEmpty(resolvedLabel)) {

            final String localeKey = (String) item.get(OPTION_6);

            // With neither a label nor a label key, an empty string is returned rather than null.
            if (Utilities.isNullOrEmpty(localeKey)) {
                return "";
            }

            resolvedLabel = Utilities.localize(localeKey, l10n);
        }

        return resolvedLabel;
    }

    /**
     * Builds url for menu item.
     *
     * @return The url, or <code>null</code> if the item has neither a url nor
     * a forward
     */
    private static String buildUrl(ActionMapping mapping,
            HttpServletRequest request, ArrayList item, String[][] params) {

        String value = null;
        final StringBuffer buf = new StringBuffer();
        final String url = (String) item.get(OPTION_7);
        final String path = (String) item.get(OPTION_8);

        // No URL mapped to the menu item?
        if (Utilities.isNullOrEmpty(url) && Utilities.isNullOrEmpty(path)) {
            return null;
        }

        // A url takes precedence over a forward name. The context path is prepended only to
        // forward paths, so a url is used exactly as written.
        if (Utilities.isNullOrEmpty(url) && !Utilities.isNullOrEmpty(path)) {

            // Use the path of the action forward...
            final ActionForward forward = mapping.findForward(path);

            // An unknown forward name does not fail. The path is wrapped in fixed strings and
            // still used as the link target.
            if (forward == null) {
                value = StringTable.get(340611) + path + StringTable.get(404775);
            } else {
                value = forward.getPath();
            }

            buf.append(request.getContextPath() + value);
        } else {
            buf.append(url);
        }

        // If there are any url mapped parameters, have them added
        for (int i=OPTION_11; i<item.size(); i+=OPTION_2) {
            final String name = (String) item.get(i);
            value = (String) item.get(i + OPTION_1);

            // If no value is specified, look it up in the passed params.
            if (Utilities.isNullOrEmpty(value)) {
                value = findParam(params, name);
            }

            // Only the first pair is added with the flag set to true; every later pair passes
            // false.
            if (i == OPTION_11) {
                Util.addUrlParameter(buf, name, value, true);
            } else {
                Util.addUrlParameter(buf, name, value, false);
            }
        }

        return buf.toString();
    }

    /**
     * Resolves the onclick event handler function call.
     *
     * @param item The menu item
     * @return the onclick handler
     */
    private static String resolveOnclick(ArrayList item, String[][] params) {

        final String onclick = (String) item.get(OPTION_10);

        if (Utilities.isNullOrEmpty(onclick)) {
            return onclick;
        }

        final Matcher matcher = Pattern.compile(StringTable.get(404763)).matcher(onclick);

        if (!matcher.find()) {
            // Hasn't found any variables to resolve...
            return onclick;
        }

        // Start searching once more from the beginning
        matcher.reset();

        final StringBuffer buf = new StringBuffer();

        // As long as variables are found in onclick call, replace them
        // with their corresponding value.
        while (matcher.find()) {
            // Retrieve parameter value matching variable in original call
            final String paramValue = findParam(params, matcher.group(1));
            // The variable name captured by group 1 is looked up in params, and the first row with
            // that name supplies the value.
            matcher.appendReplacement(buf, Matcher.quoteReplacement(paramValue == null ? "" : paramValue));
        }

        // Complete the onclick call
        matcher.appendTail(buf);

        // Return new onclick call
        return buf.toString();
    }

    /**
     * Resolves the mapped label.
     *
     * @param item The menu item
     * @param pageItem The page whose status selects the label, or
     * <code>null</code> for the default key
     * @return The mapped label
     */
    private static String resolveMappedLabel(ArrayList item, GuideItem pageItem) {

        String lastKey = StringTable.get(404334);

        if (pageItem != null) {
            lastKey = pageItem.getStatus();
        }

        // Returns null when the item has no label for the key, including a last key with no
        // mapping.
        return (String) ((HashMap) item.get(OPTION_4)).get(lastKey);
    }

    /**
     * Tries to find a special parameter specified in the XML file by looking it
     * up in the passed params array.
     *
     * @return The parameter value, or <code>null</code> if not found
     */
    private static String findParam(String[][] params, String name) {

        if ((params == null) || (name == null)) {
            return null;
        }

        for (int i=0; i<params.length; i++) {
            // Every row must have at least two entries and a non-null name at position 0. The
            // first row with a matching name wins.
            if (params[i][0].equals(name)) {
                return params[i][1];
            }
        }

        return null;
    }

    /**
     * Parses the XML config file and returns the appropriate document.
     *
     * @param variant 1 for the standard menu file, 2 for the warning menu
     * file, 3 for the file of shared items
     * @return The document object containing the xml file
     * @throws ViewException
     */
    private static Document parseDocument(int variant)
            throws ViewException {

        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        dbf.setValidating(false);
        dbf.setIgnoringElementContentWhitespace(true);
        dbf.setIgnoringComments(true);

        try {
            // Do not resolve external entities in the menu files
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException pce) {
            // The parser does not support these features; keep its defaults
        }

        DocumentBuilder db = null;

        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            log.fatal(StringTable.get(404443)
                    + Utilities.getStackTraceAsString(pce));

            throw new ViewException(
                    StringTable.get(404481), pce.getMessage());
        }

        db.setErrorHandler(new XmlErrorHandler());

        FileInputStream stream = null;
        String menuFilePath = null;

        // Any variant other than 1, 2 or 3 is rejected before a file is opened.
        switch (variant) {
            case VARIANT_1:
                // The standard menu file
                menuFilePath = SystemGlobals.getActionMenusPath();
                break;
            case VARIANT_2:
                // The warning menu file
                menuFilePath = SystemGlobals.getContextGuidesPath();
                break;
            case VARIANT_3:
                // The file of shared items
                menuFilePath = SystemGlobals.getMenuItemsPath();
                break;
            default:
                throw new ViewException(
                        StringTable.get(404481),
                        StringTable.get(404501));
        }

        try {
            stream = new FileInputStream(menuFilePath);

            return db.parse(new InputSource(stream));
        } catch (java.io.FileNotFoundException fnfe) {
            final String msg = StringTable.get(404522)
                    + menuFilePath;

            log.fatal(msg);

            throw new ViewException(StringTable.get(404481), msg);
        } catch (SAXException saxe) {
            log.fatal(StringTable.get(404443)
                    + Utilities.getStackTraceAsString(saxe));

            throw new ViewException(StringTable.get(404481), saxe.getMessage());
        } catch (IOException ioe) {
            final String msg = StringTable.get(404579)
                    + menuFilePath;

            log.fatal(msg);

            throw new ViewException(StringTable.get(404481), ioe.getMessage());
        }
    }

    /**
     * Creates a map consisting of the menu elements located in the standard
     * menu file.
     *
     * @return A map consisting of all menu entries in the standard menu file
     * (the map is cached).
     * @throws ViewException
     */
    private static HashMap getStandardMenus()
            throws ViewException {

        // Built once on first use and never cleared in this class, so later edits to the menu
        // files are not seen while the class stays loaded. Both caches parse the shared items file
        // as the auxiliary document. The null branch returns an empty map without caching it, so
        // the next call parses again.
        if (menuCache == null) {

            final org.w3c.dom.Document mainDocument = parseDocument(VARIANT_1);
            final org.w3c.dom.Document auxDocument = parseDocument(VARIANT_3);

            if (mainDocument == null) {
                return new HashMap();
            }

            menuCache = buildMenuMap(mainDocument, auxDocument);
        }

        return menuCache;
    }

    /**
     * Creates a map consisting of the menu elements located in the warning
     * menu file.
     *
     * @return A map consisting of all menu entries in the warning menu file
     * (the map is cached).
     * @throws ViewException
     */
    private static HashMap getWarningMenus()
            throws ViewException {

        if (warningMenuCache == null) {

            final org.w3c.dom.Document mainDocument = parseDocument(VARIANT_2);
            final org.w3c.dom.Document auxDocument = parseDocument(VARIANT_3);

            // Same caching rules as getStandardMenus, for the warning menu file.
            if (mainDocument == null) {
                return new HashMap();
            }

            warningMenuCache = buildMenuMap(mainDocument, auxDocument);
        }

        return warningMenuCache;
    }

    /**
     * Builds up a map of menu item arrays given the document of menu items.
     *
     * @return The map of menu item lists by menu variant
     */
    private static HashMap buildMenuMap(Document mainDocument,
            Document auxDocument) {

        final NodeList selectedMenu = mainDocument.getElementsByTagName(StringTable.get(404438));
        final HashMap menuMap = new HashMap();

        for (int i=0; i<selectedMenu.getLength(); i++) {

            final Element menuElement = (Element) selectedMenu.item(i);

            // Add items to map, keyed by the text of the menu's first
            // matching child element.
            menuMap.put(
                    menuElement.getElementsByTagName(StringTable.get(404268)).item(0).getFirstChild().getNodeValue(),
                    collectItems(menuElement, mainDocument, auxDocument));
        }

        return menuMap;
    }

    /**
     * Creates a menu item (as an ArrayList as described at readItem) for each
     * child element of the menu element. Items may also be included from the
     * auxiliary document, or complete menus from the main document, by the
     * text of the child element. Included items or menus that cannot be found
     * are skipped.<br />
     * <br />
     * The method is called recursively for all included menus.
     *
     * @return The list of menu items
     */
    private static ArrayList collectItems(Element menuElement,
            Document mainDocument, Document auxDocument) {

        final ArrayList menuItems = new ArrayList();
        final NodeList items = menuElement.getChildNodes();

        for (int i=0; i<items.getLength(); i++) {

            Element foundElement = null;

            // Child nodes that are not elements, such as whitespace text, are skipped.
            if (items.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            final Element item = (Element) items.item(i);

            // If the item is defined in the menu itself, use it.
            if (item.getTagName().trim().equals(StringTable.get(404409))) {
                menuItems.add(readItem(item));
            } // Otherwise if the item is included from the auxiliary
            // document, then find the included element.
            else if (item.getTagName().trim().equals(StringTable.get(404414))) {
                final String ref = item.getFirstChild().getNodeValue();

                // First retrieve the item on which to base the menu item.
                foundElement = findElement(auxDocument, StringTable.get(404409), ref);

                if (foundElement != null) {
                    // Build and add the found item.
                    menuItems.add(readItem(foundElement));
                }
            } // Or if another menu is referred, then include the
            // corresponding menu items as well.
            else if (item.getTagName().trim().equals(StringTable.get(404426))) {
                final String ref = item.getFirstChild().getNodeValue();

                // First retrieve the menu element on which to base the new
                // set of menu items.
                foundElement = findElement(mainDocument, StringTable.get(404438), ref);

                if (foundElement != null) {
                    // Build the items for the included menu and add them to
                    // the current list.
                    menuItems.addAll(collectItems(foundElement, mainDocument, auxDocument));
                }
            }
        }

        return menuItems;
    }

    /**
     * Finds and returns the indicated menu or item element from the referred
     * document.
     *
     * @param doc The document
     * @param elemName Indicates whether a menu or an item is being searched.
     * @param ref The reference name (the text of the element's first
     * matching child element)
     * @return The found element or <code>null</code> if the element cannot be
     * found.
     */
    private static Element findElement(Document doc, String elemName,
            String ref) {

        final NodeList entries = doc.getElementsByTagName(elemName);

        for (int i=0; i<entries.getLength(); i++) {

            final Element foundElement = (Element) entries.item(i);

            // Only the element text is trimmed, not ref, so a ref with surrounding whitespace
            // never matches. The first element in document order wins.
            if (foundElement.getElementsByTagName(StringTable.get(404268)).item(0).getFirstChild().getNodeValue().trim().equals(ref)) {
                return foundElement;
            }
        }

        return null;
    }

    /**
     * Reads an item from the referred element and adds its content into the
     * ArrayList that is to be returned.<br />
     * <br />
     * The entries in this list are:<br />
     * <ul>
     *   <li>name</li>
     *   <li>hide menu item flag</li>
     *   <li>hidden flag</li>
     *   <li>style</li>
     *   <li>labels mapped by key (map)</li>
     *   <li>label</li>
     *   <li>label key</li>
     *   <li>url</li>
     *   <li>forward name</li>
     *   <li>confirmExit</li>
     *   <li>onclick</li>
     *   <li>url parameters (as param name, param value pairs)</li>
     * </ul>
     *
     * @return The menu item list
     */
    private static ArrayList readItem(Element item) {

        // The order of the add calls below is the item layout that the OPTION_ constants index
        // into: 0 name, 1 hide menu item flag, 2 hidden flag, 3 style, 4 label map, 5 label, 6
        // label key, 7 url, 8 forward name, 9 confirmExit, 10 onclick, then name/value pairs from
        // 11. Adding, dropping or reordering an entry shifts every later index and breaks every
        // reader.
        final ArrayList menuItem = new ArrayList();
        final String name = getElementText(item, StringTable.get(404268));
        menuItem.add(name);
        menuItem.add(getElementText(item, StringTable.get(404273)));

        menuItem.add(getElementText(item, StringTable.get(404286)));

        // Indicates which style to apply to this menu item
        String style = getElementText(item, StringTable.get(404303));

        // Items read here always carry a style, so the same default in resolveStyle only matters
        // for lists built elsewhere.
        if (style == null) {
            style = StringTable.get(404309);
        }

        menuItem.add(style);

        // Read the labels mapped by key for the menu item.
        final HashMap mappedLabels = new HashMap();
        final NodeList mappingNodes = item.getElementsByTagName(StringTable.get(404324));

        for (int j=0; j<mappingNodes.getLength(); j++) {
            final Element mappingNode = (Element) mappingNodes.item(j);

            if (mappingNode != null) {

                String mapKey = getElementText(mappingNode, StringTable.get(404268));
                final String mapValue = getElementText(mappingNode, StringTable.get(404329));

                if (mapKey == null) {
                    mapKey = StringTable.get(404334);
                }

                // A mapping without a key is stored under the same default key that buildMenuList
                // and resolveMappedLabel read, so it serves as the fallback label. A repeated key
                // overwrites the earlier value.
                mappedLabels.put(mapKey, mapValue);
            }
        }

        menuItem.add(mappedLabels);

        // Resolve the label and label key of the menu item
        final Element labelElement = getChildElement(item, StringTable.get(404342));
        String label = getElementText(labelElement, StringTable.get(404348));

        // The stored label is never null. resolveLabel therefore falls back to the label key only
        // when this text is empty.
        if (label == null) {
            label = "";
        }

        menuItem.add(label);

        menuItem.add(getElementText(labelElement, StringTable.get(404354)));

        // Resolve extra attributes
        final Element attributesElement = getChildElement(item, StringTable.get(404358));

        String forwardName = null;
        String url = null;
        String confirmExit = null;
        String onclick = null;

        if (attributesElement != null) {
            url = getElementText(attributesElement, StringTable.get(404363));
            forwardName = getElementText(attributesElement, StringTable.get(404367));
            confirmExit = getElementText(attributesElement, StringTable.get(404383));
            onclick = getElementText(attributesElement, StringTable.get(404395));
        }

        menuItem.add(url);
        menuItem.add(forwardName);
        menuItem.add(confirmExit);
        menuItem.add(onclick);

        // Resolve the url parameters as name/value pairs
        if (attributesElement != null) {
            final NodeList paramNodes = attributesElement.getElementsByTagName(StringTable.get(404403));
            String key = null;
            String value = null;

            for (int j=0; j<paramNodes.getLength(); j++) {
                final Element paramNode = (Element) paramNodes.item(j);

                if (paramNode != null) {
                    key = getElementText(paramNode, StringTable.get(404268));

                    value = getElementText(paramNode, StringTable.get(404348));

                    menuItem.add(key);
                    menuItem.add(value);
                }
            }
        }

        return menuItem;
    }

    /**
     * Returns the first defined child element with the specified name.
     *
     * @param parentElement The parent element
     * @param elementName The name of the child to find
     * @return The first defined child with given name
     */
    private static Element getChildElement(Element parentElement, String elementName) {
        // getElementsByTagName searches all descendants, not only direct children. This returns
        // the first match at any depth in document order, and getElementText behaves the same way.
        return (Element) parentElement.getElementsByTagName(elementName).item(0);
    }

    /**
     * Returns the text content associated with the element with the indicated
     * element name. If no such element is found, <code>null</code> is
     * returned.
     *
     * @param parentElement The parent element
     * @param elementName The element name of which to return text content
     * @return The text content of indicated element name (or <code>null</code>
     * if no such element exists)
     */
    private static String getElementText(Element parentElement, String elementName) {

        final NodeList validationNodes = parentElement.getElementsByTagName(elementName);

        if (validationNodes == null) {
            return null;
        }

        final Node node = validationNodes.item(0);

        if (node == null) {
            return null;
        }

        final Node innerNode = node.getFirstChild();

        if (innerNode == null) {
            return null;
        }

        // Only the first child node is read. An element with no content yields null, and text
        // split into several nodes returns just its first part.
        return innerNode.getNodeValue();
    }

}
