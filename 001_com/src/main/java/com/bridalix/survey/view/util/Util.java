package com.bridalix.survey.view.util;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * A collection of static utility methods.
 *
 */
public class Util {

    static final Logger LOG = Logger.getLogger(I.I_2.I(244419));

    private static final char AMPERSAND = '&';

    /**
     * Used by containsHtmlCharacters and removeHtmlCharacters. This set is narrower than what
     * htmlEncode replaces, which also covers the ampersand and the single quote.
     */
    private static final char[] HTML_SPECIAL_CHARS = new char[] { '<', '>', '"' };
    
    private static final char[] HEADER_CHARS = new char[] { '<', '>', '"', '\t', '\n', ' ' };
    /**
     * Entries are parallel to HEADER_CHARS by index, because nowrap looks up the escape at the
     * same index as the matched character. Tab, newline and space share one escape string.
     */
    private static final String[] HEADER_ESCAPES = new String[] {
    		I.I_2.I(244432),
    		I.I_2.I(244436),
    		I.I_2.I(244440),
    		I.I_2.I(244446),
    		I.I_2.I(244446),
    		I.I_2.I(244446)
    };

    /**
     * Returns the selected attribute string if the specified condition is true, otherwise, it returns an empty string.
     * 
     * @param condition the condition
     * @return the selected attribute string if the specified condition is true, otherwise, an empty string.
     */
    public static String getSelected(boolean condition) {
        return condition ? I.I_2.I(247246) : "";
    }

    public static String getSelected(int first, int second) {
        return (first == second) ? I.I_2.I(247246) : "";
    }

    /**
     * Returns the checked attribute string if the specified condition is true, otherwise, it returns an empty string.
     * 
     * @param condition the condition
     * @return the checked attribute string if the specified condition is true, otherwise, an empty string.
     */
    public static String getChecked(boolean condition) {
        return condition ? I.I_2.I(247236) : "";
    }

    /**
     * Returns the localized display name of the specified language code or null if the language code is null.
     * 
     * @param languageCode the language code.
     * @param displayLanguage the language in which to return the language code.
     * @return the display language name.
     */
    public static String getLanguageDisplayName(String languageCode, String displayLanguage) {
        if (languageCode == null) {
            return null;
        } else {
            Locale displayLocale = new Locale(displayLanguage);
            Locale locale = null;
            // One part gives a language-only locale, and two parts give language and country.
            // Three or more parts use the first and third, so the second is skipped. An empty code
            // gives one empty part.
            String[] parts = languageCode.split(I.I_2.I(76405));
            if (parts.length < 2) {
                locale = new Locale(languageCode);
            }
            if (parts.length == 2) {
                locale = new Locale(parts[0], parts[1]);
            }
            if (parts.length > 2) {
                locale = new Locale(parts[0], parts[2]);
            }
            return locale.getDisplayName(displayLocale);
        }
    }

    /**
     * Returns the boolean value of the request parameter with the specified name.
     * 
     * @param req the servlet request.
     * @param name the name of the servlet request parameter.
     * @return the boolean value of the request parameter with the specified name.
     */
    public static boolean getRequestBooleanValue(HttpServletRequest req, String name) {
        String strValue = req.getParameter(name);
        // Only two values, after trimming, count as true. Anything else, including a missing
        // parameter, gives false.
        return (strValue != null) && ((strValue.trim().equals(I.I_2.I(71044))) || strValue.trim().equals(I.I_2.I(247233)));
    }

    /**
     * Returns the integer value of the request parameter with the specified name, or the default value if the value cannot be read or parsed as a Integer.
     * 
     * @param req the servlet request.
     * @param name the name of the servlet request parameter.
     * @param defaultValue the default value.
     * @return the integer value of the request parameter with the specified name.
     */
    public static int getRequestIntValue(HttpServletRequest req, String name, int defaultValue) {
        String strValue = (String) req.getParameter(name);
        if (strValue == null) {
            return defaultValue;
        }
        try {
            // The value is not trimmed. Surrounding whitespace and values outside int range, such
            // as "2147483648", both fall back to the default.
            return new Integer(strValue).intValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the long integer value of the request parameter with the specified name, or the default value if the value cannot be read or parsed as a 'long'.
     * 
     * @param req the servlet request.
     * @param name the name of the servlet request parameter.
     * @param defaultValue the default value.
     * @return the long integer value of the request parameter with the specified name.
     */
    public static long getRequestLongValue(HttpServletRequest req, String name, long defaultValue) {
        String strValue = (String) req.getParameter(name);
        if (strValue == null) {
            return defaultValue;
        }
        try {
            // The value is not trimmed. Surrounding whitespace and values outside long range, such
            // as "9223372036854775808", fall back to the default.
            return new Long(strValue).longValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the double value of the request parameter with the specified name, or the default value if the value cannot be read or parsed as a double.
     * 
     * @param req the servlet request.
     * @param name the name of the servlet request parameter.
     * @param defaultValue the default value.
     * @return the double value of the request parameter with the specified name.
     */
    public static double getRequestDoubleValue(HttpServletRequest req, String name, double defaultValue) {
        String strValue = req.getParameter(name);
        try {
            if (strValue == null) {
                return defaultValue;
            }
            // Unlike the int and long readers, double parsing ignores surrounding whitespace and
            // accepts NaN and Infinity.
            return new Double(strValue).doubleValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the string value of the request parameter with the specified name, or the default value if the value is null;
     * 
     * @param req the servlet request.
     * @param name the name of the servlet request parameter.
     * @param defaultValue the default value.
     * @return the string value of the request parameter with the specified name.
     */
    public static String getRequestStringValue(HttpServletRequest req, String name, String defaultValue) {
        String strValue = req.getParameter(name);
        return (strValue == null) ? defaultValue : strValue;
    }

    /**
     * Returns true if the check box with the specified name has been selected, otherwise, false is returned.
     * 
     * @param req the servlet request.
     * @param name the name of the servlet request parameter.
     * @return true if the check box has been selected, otherwise, false.
     */
    public static boolean getRequestCheckBoxValue(HttpServletRequest req, String name) {
        // Presence alone counts, so an empty value still gives true.
        return (req.getParameter(name) == null ? false : true);
    }

    /**
     * Returns the select options for a list of matrix group types.
     * 
     * @param promptName the choose-all label or null if no no choose-all label is required.
     * @param selectedValue The selected value.
     * @param showAny true if the additional option with the value -10 should be included.
     * @param locale The locale to use.
     * @return The select options of the drop down.
     */
    public static String getMatrixGroupTypesOptions(String promptName, int selectedValue, boolean showAny, Locale locale) {
        StringBuffer sb = new StringBuffer();

        if (promptName != null) {
            sb.append(I.I_2.I(246887)).append(promptName).append(I.I_2.I(246905));
        }
        // Options are written for values 1 to 4, then -10 when showAny is set, then 5.
        // getSelected(int, int) marks only the option equal to selectedValue.
        sb.append(I.I_2.I(246986));
        sb.append(Util.getSelected(1, selectedValue));
        sb.append(I.I_2.I(1728)).append(Utilities.getMessage(I.I_2.I(247004), locale));
        sb.append(I.I_2.I(246905));
        sb.append(I.I_2.I(247026));
        sb.append(Util.getSelected(2, selectedValue));
        sb.append(I.I_2.I(1728)).append(Utilities.getMessage(I.I_2.I(247044), locale));
        sb.append(I.I_2.I(246905));
        sb.append(I.I_2.I(247069));
        sb.append(Util.getSelected(3, selectedValue));
        sb.append(I.I_2.I(1728)).append(Utilities.getMessage(I.I_2.I(247087), locale));
        sb.append(I.I_2.I(246905));
        sb.append(I.I_2.I(247112));
        sb.append(Util.getSelected(4, selectedValue));
        sb.append(I.I_2.I(1728)).append(Utilities.getMessage(I.I_2.I(247130), locale));
        sb.append(I.I_2.I(246905));
        if (showAny) {
            sb.append(I.I_2.I(247150));
            sb.append(Util.getSelected(-10, selectedValue));
            sb.append(I.I_2.I(1728)).append(Utilities.getMessage(I.I_2.I(247170), locale));
            sb.append(I.I_2.I(246905));
        }
        sb.append(I.I_2.I(247192));
        sb.append(Util.getSelected(5, selectedValue));
        sb.append(I.I_2.I(1728)).append(Utilities.getMessage(I.I_2.I(247210), locale));
        sb.append(I.I_2.I(246905));

        return sb.toString();
    }

    /**
     * Returns true if some of the characters in the specified string are neither a letter nor a digit, otherwise, false is returned.
     * <p>
     * For example, as the string "abX4754" would return false while the string "abX *!4754" would return true.
     * 
     * @param s the string for which to check.
     * @return true if some of the characters in the specified string are neither a letter nor a digit.
     */
    public static boolean hasNonAlphaNumericChars(String s) {
        if (s != null) {
            char[] c = s.toCharArray();
            // Letters and digits are judged by Unicode, so accented letters and non-Latin digits
            // do not count as special. Null and empty input give false.
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isDigit(c[i])) {
                    if (!Character.isLetter(c[i])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the opening select tag without any options.
     * 
     * @param name the value of the name attribute.
     * @param id the value of the id attribute or null if no id attribute should be included.
     * @param style the style value or null if none should be included.
     * @param size the value of the size attribute or 0 if no size attribute should be included.
     * @param onChange the string to use as on change attribute value.
     * @return the opening select tag without any options.
     */
    public static String htmlSelectTagStart(String name, String id, String style, int size, String onChange) {
        StringBuffer sbStart = new StringBuffer(I.I_2.I(246828));
        sbStart.append(I.I_2.I(246836)).append(name).append(I.I_2.I(185709));
        if (id != null) {
            sbStart.append(I.I_2.I(246844)).append(id)
                    .append(I.I_2.I(185709));
        }
        if (style != null) {
            sbStart.append(I.I_2.I(246965)).append(style)
                    .append(I.I_2.I(185709));
        }
        // Zero and negative sizes leave the attribute out.
        if (size > 0) {
            sbStart.append(I.I_2.I(246974)).append(size)
                    .append(I.I_2.I(185709));
        }
        if (onChange != null) {
            sbStart.append(I.I_2.I(246852)).append(onChange)
                    .append(I.I_2.I(185709));
        }
        sbStart.append(I.I_2.I(1728));
        return sbStart.toString();
    }

    /**
     * Returns the options elements with the specified option values (from and to, inclusive).
     * 
     * @param promptName the choose-all label or null if no no choose-all label is required.
     * @param fromValue from value.
     * @param toValue to value.
     * @param selectedValue the selected value.
     * @return the options elements as a string.
     */
    public static String htmlSelectTagOptions(String promptName, int fromValue, int toValue, int selectedValue) {

        StringBuffer sb = new StringBuffer();

        if (promptName != null) {
            sb.append(I.I_2.I(246887)).append(promptName).append(I.I_2.I(246905));
        }

        // Both bounds are inclusive, and each option uses its number as both value and label: 1 to
        // 3 gives three options. If fromValue exceeds toValue, only the prompt is written.
        for (int i = fromValue; i <= toValue; i++) {
            String value = new Integer(i).toString();
            sb.append(I.I_2.I(246950)).append(value);
            sb.append(Util.getSelected(i == selectedValue));
            sb.append(I.I_2.I(1728)).append(value).append(I.I_2.I(246905));
        }
        return sb.toString();
    }

    /**
     * Returns the options elements for the specified list items.
     * 
     * @param promptName the choose-all label or null if no no choose-all label is required.
     * @param listItems the list of the {@link ListItem} objects.
     * @param selectedValue the selected value.
     * @return the options elements as a string.
     */
    public static String htmlSelectTagOptions(String promptName, ArrayList listItems, long selectedValue) {
        StringBuffer sb = new StringBuffer();

        if (promptName != null) {
            sb.append(I.I_2.I(246931)).append(promptName).append(I.I_2.I(246905));
        }
        // A null list still returns the prompt option if one was requested.
        if (listItems == null) {
            return sb.toString();
        }
        ListItem listItem;
        // Every element must be a ListItem. Ids are compared as longs, so the int selectedValue
        // passed by htmlListItemsSelectTag is widened.
        for (int i = 0; i < listItems.size(); i++) {
            listItem = (ListItem) listItems.get(i);
            sb.append(I.I_2.I(246915)).append(listItem.getListItemId()).append(I.I_2.I(185709));
            sb.append(Util.getSelected(listItem.getListItemId() == selectedValue));
            sb.append(I.I_2.I(1728))
                    .append(listItem.getListItemName()).append(I.I_2.I(246905));
        }
        return sb.toString();
    }

    /**
     * Returns an HTML select tag matching the specified parameters.
     * 
     * @param name the value of the name attribute.
     * @param promptName the prompt name.
     * @param id the value of the id attribute or null if no id attribute should be included.
     * @param fromValue the from value.
     * @param toValue the to value.
     * @param selectedValue the value of the item in the list which should be selected.
     * @return an HTML select tag matching the specified parameters.
     */
    public static String htmlSelectTag(String name, String promptName, String id, int fromValue, int toValue, int selectedValue) {
        StringBuffer sb = new StringBuffer();
        sb.append(htmlSelectTagStart(name, id, null, 0, null));
        sb.append(htmlSelectTagOptions(promptName, fromValue, toValue, selectedValue));
        sb.append(I.I_2.I(246877));
        return sb.toString();
    }

    /**
     * Returns an HTML select tag matching the specified parameters.
     * 
     * @param name the value of the name attribute.
     * @param promptName the prompt name.
     * @param id the value of the id attribute or null if no id attribute should be included.
     * @param onChange the onchange value to be assigned or null if none
     * @param fromValue the from value.
     * @param toValue the to value.
     * @param selectedValue the value of the item in the list which should be selected.
     * @return an HTML select tag matching the specified parameters.
     */
    public static String htmlSelectTag(String name, String promptName, String id, String onChange, int fromValue, int toValue, int selectedValue) {
        StringBuffer sb = new StringBuffer();
        sb.append(htmlSelectTagStart(name, id, null, 0, onChange));
        sb.append(htmlSelectTagOptions(promptName, fromValue, toValue, selectedValue));
        sb.append(I.I_2.I(246877));
        return sb.toString();
    }

    /**
     * Returns the HTML option elements for the specified option beans, preceded by an optional prompt option.
     * 
     * @param promptName name of the prompt option or null for no prompt option.
     * @param optionBeans a list of {@link OptionBean} values to include in the dropdown box.
     * @param selectedValue the value of the item in the list which should be selected.
     * @return the HTML option elements.
     */
    public static String htmlOptionBeansOptions(String promptName, ArrayList optionBeans, String selectedValue) {
        StringBuffer sb = new StringBuffer();

        if (promptName != null) {
            sb.append(I.I_2.I(246887)).append(promptName).append(I.I_2.I(246905));
        }

        if (optionBeans == null) {
            return sb.toString();
        }

        OptionBean ob;
        for (int i = 0; i < optionBeans.size(); i++) {
            ob = (OptionBean) optionBeans.get(i);
            sb.append(I.I_2.I(246915)).append(ob.getValue()).append(I.I_2.I(185709));
            // equals is called on the bean value, so each bean's value must be non-null. A null
            // selectedValue selects nothing.
            sb.append(Util.getSelected(ob.getValue().equals(selectedValue)));
            sb.append(I.I_2.I(1728))
                    .append(ob.getLabel()).append(I.I_2.I(246905));
        }
        return sb.toString();
    }

    /**
     * Returns an HTML select tag with the specified prompt and listItems.
     * 
     * @param name the value of the name attribute.
     * @param prompt the prompt option label or null if no prompt option should be included.
     * @param id the value of the id attribute or null if no id attribute should be included.
     * @param onChange the onchange value or null if none.
     * @param listItems the list of list item beans.
     * @param selectedValue the value of the item in the list which should be selected.
     * @return an HTML select tag with the specified prompt and listItems.
     */
    public static String htmlListItemsSelectTag(String name, String prompt, String id, String onChange, ArrayList listItems, int selectedValue) {
        StringBuffer sb = new StringBuffer();
        sb.append(htmlSelectTagStart(name, id, null, 0, onChange));
        sb.append(htmlSelectTagOptions(prompt, listItems, selectedValue));
        sb.append(I.I_2.I(246877));
        return sb.toString();
    }

    /**
     * Returns an HTML select tag with the specified prompt and listItems.
     * 
     * @param name the value of the name attribute.
     * @param prompt the prompt option label or null if no prompt option should be included.
     * @param id the value of the id attribute or null if no id attribute should be included.
     * @param multiple if true then multiple items may be selected
     * @param onChange the onchange value or null if none.
     * @param listItems the list of list item beans.
     * @param selectedValue the value of the item in the list which should be selected.
     * @return an HTML select tag with the specified prompt and listItems.
     */
    public static String htmlListItemsSelectTag(String name, String prompt, String id, boolean multiple, String onChange, ArrayList listItems, int selectedValue) {
        // The start tag is built here instead of through htmlSelectTagStart so the multiple
        // attribute can be added. No style or size is written.
        StringBuffer sb = new StringBuffer(I.I_2.I(246828));
        sb.append(I.I_2.I(246836)).append(name).append(I.I_2.I(185709));
        if (id != null) {
            sb.append(I.I_2.I(246844)).append(id)
                    .append(I.I_2.I(185709));
        }
        if (onChange != null) {
            sb.append(I.I_2.I(246852)).append(onChange)
                    .append(I.I_2.I(185709));
        }
        if (multiple) {
            sb.append(I.I_2.I(246864));
        }
        sb.append(I.I_2.I(246874));
        sb.append(htmlSelectTagOptions(prompt, listItems, selectedValue));
        sb.append(I.I_2.I(246877));
        return sb.toString();
    }

    /**
     * Returns the specified string with some HTML special characters translated to "safe", unique codes.
     * 
     * @param s the given string.
     * @return the specified string with some HTML special characters translated to "safe", unique codes.
     */
    public static String htmlEncode(String s) {
        // Null and empty input come back unchanged, so null stays null here. getEncodedString maps
        // null to an empty string instead.
        if (s == null || s.length() == 0) {
            return s;
        }

        StringBuffer encoded = null;
        String replacement = null;
        // The buffer is created only at the first character that needs replacing. Until then
        // nothing is copied, and a string that needs no change is returned as the same instance.
        for (int i = 0; i < s.length(); ++i) {
            switch (s.charAt(i)) {
                case '<':
                    replacement = I.I_2.I(246799);
                    break;
                case '>':
                    replacement = I.I_2.I(246804);
                    break;
                case '&':
                    replacement = I.I_2.I(246809);
                    break;
                case '"':
                    replacement = I.I_2.I(246815);
                    break;
                case '\'':
                    replacement = I.I_2.I(246822);
                    break;
                default:
                    replacement = null;
            }
            if (encoded == null) {
                if (replacement != null) {
                    // On the first replacement, the unchanged prefix before index i is copied in.
                    // The extra 50 characters of capacity leave room for a few replacements before
                    // the buffer grows.
                    encoded = new StringBuffer(s.length() + 50);
                    if (i > 0) {
                        encoded.append(s.substring(0, i));
                    }
                    encoded.append(replacement);
                }
            } else if (replacement == null) {
                encoded.append(s.charAt(i));
            } else {
                encoded.append(replacement);
            }
        }
        return (encoded == null) ? s : encoded.toString();
    }

    /**
     * Returns a JavaScript safe string by HTML encoding the specified string and then replacing a character sequence in it.
     * 
     * @param s the string.
     * @return a JavaScript safe version of the specified string.
     */
    public static String prepareForJavaScript(String s) {
        return Utilities.replaceString(htmlEncode(s), I.I_2.I(246787), I.I_2.I(246795));
    }

    /**
     * Returns true if the given string contains any of the 'HTML_SPECIAL_CHARS' characters, otherwise, false is returned.
     * 
     * @param s the string.
     * @return true if the given string contains any of the 'HTML_SPECIAL_CHARS' characters, otherwise, false.
     */
    public static boolean containsHtmlCharacters(String s) {
        if (Utilities.isNullOrEmpty(s)) {
            return false;
        }

        char[] htmlChars = HTML_SPECIAL_CHARS;
        for (int si = 0; si < s.length(); si++) {
            char ch = s.charAt(si);
            for (int hi = 0; hi < htmlChars.length; hi++) {
                if (ch == htmlChars[hi]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the specified string with the '<', '>', and '"' characters removed.
     * 
     * @param s the string.
     * @return the specified string with the '<', '>', and '"' characters removed.
     */
    public static String removeHtmlCharacters(String s) {
        if ((s == null) || (s.equals(""))) {
            return s;
        }

        boolean foundHtml = false;
        char[] htmlChars = HTML_SPECIAL_CHARS;
        int si = 0;
        // The first pass only locates the first special character. A string without any is
        // returned as the same instance.
        for (; si < s.length(); si++) {
            char ch = s.charAt(si);
            for (int hi = 0; hi < htmlChars.length; hi++) {
                if (ch == htmlChars[hi]) {
                    foundHtml = true;
                    break;
                }
            }
            if (foundHtml) {
                break;
            }
        }

        if (foundHtml) {
            StringBuffer sb = new StringBuffer(s);
            // Resumes at the first match, since the characters before it are already known to be
            // clean.
            for (; si < sb.length(); si++) {
                char ch = sb.charAt(si);
                for (int hi = 0; hi < htmlChars.length; hi++) {
                    if (ch == htmlChars[hi]) {
                        // After a deletion the next character moves into index si, so si steps
                        // back and the loop's increment checks that index again. Example: "a<<b"
                        // deletes at 1, checks index 1 again (the second '<'), deletes it and
                        // yields "ab".
                        sb.deleteCharAt(si);
                        si--;
                    }
                }
            }
            s = sb.toString();
        }

        return s;
    }

    /**
     * Replaces each '<', '>', '"', tab, newline and space character with an '&' followed by the corresponding escape sequence.
     * 
     * @param s the text.
     * @return the text with the characters replaced, or null if the text is null.
     */
    public static String nowrap(String s) {
        if (s == null) return null;
        char[] headerChars = HEADER_CHARS;
        String[] chars = HEADER_ESCAPES;
        boolean foundHtml = false;
        int si = 0;
        // The first pass only finds the first character that needs replacing. If there is none,
        // the input instance is returned unchanged and no buffer is allocated.
        for (; si < s.length(); si++) {
            char ch = s.charAt(si);
            for (int hi = 0; hi < headerChars.length; hi++) {
                if (ch == headerChars[hi]) {
                    foundHtml = true;
                    break;
                }
            }
            if (foundHtml) {
                break;
            }
        }
        if (foundHtml) {
            StringBuffer sb = new StringBuffer(s);
            // Resumes at the first match, since everything before it contains none of the
            // characters.
            for (; si < sb.length(); si++) {
                char ch = sb.charAt(si);
                for (int j = 0; j < headerChars.length; j++) {
                    if (ch == headerChars[j]) {
                        // The matched character becomes the ampersand and its escape is inserted
                        // after it. si then skips the inserted text, so escape characters are
                        // never rescanned. Example: in "a b" the space at index 1 becomes the
                        // ampersand, the escape goes in at index 2, and scanning resumes at "b".
                        sb.setCharAt(si, AMPERSAND);
                        sb.insert(si + 1, chars[j]);
                        si += chars[j].length();
                    }
                }
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Returns the localized string message for the specified key and from the localized string bundle for the locale cached in the session with the specified PageContext.
     * 
     * @param pageContext the page context.
     * @param key the string key.
     * @return the localized string message.
     */
    public static String getMessage(PageContext pageContext, String key) {
        HttpSession session = pageContext.getSession();
        // The session must hold this attribute; without it, locale.toString() throws
        // NullPointerException.
        Locale locale = (Locale) session.getAttribute(I.I_2.I(246755));
        return Utilities.getLocalizedMessage(key, locale.toString());
    }

    /**
     * Returns the localized string message for the specified key and with the specified params and from the localized string bundle for the locale cached in the session with the specified PageContext.
     * <p>
     * The params are strings.
     * 
     * @param pageContext the page context.
     * @param key the message key.
     * @param params the message parameters.
     * @return the localized string message.
     */
    public static String getMessage(PageContext pageContext, String key, Object[] params) {
        HttpSession session = pageContext.getSession();
        Locale locale = (Locale) session.getAttribute(I.I_2.I(246755));
        String language = (locale == null) ? null : locale.toString();
        // The cast needs an array whose runtime type is String[]. An Object[] that merely holds
        // strings throws ClassCastException.
        String message = Utilities.getParameterizedMessage(key, (String[]) params, language);
        return message;
    }

    /**
     * Return a general string message in the language of the requesting user session.
     * 
     * @param pageContext the page context.
     * @param key the key to the general message.
     * @param param the param to one message place holder.
     * @return the message.
     */
    public static String getMessage(PageContext pageContext, String key, String param) {
        HttpSession session = pageContext.getSession();
        Locale locale = (Locale) session.getAttribute(I.I_2.I(246755));
        String language = (locale == null) ? null : locale.toString();
        return Utilities.getMessageWithParameter(key, language, param);
    }

    /**
     * Returns the specified long time as a formatted date and time string using the locale of the specified session.
     * 
     * @param date a long time.
     * @param session the session in which the locale is cached.
     * @return the specified long time as a formatted date and time string with the locale of the specified session.
     */
    public static String formatDate(long date, HttpSession session) {
        // Zero stands for no date and gives an empty string, so the epoch instant itself cannot be
        // shown.
        if (date == 0) {
            return "";
        } else {
            Locale locale = (Locale) session.getAttribute(I.I_2.I(246755));
            DateFormat df;
            df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT, locale);
            Date d = new Date(date);
            return df.format(d);
        }
    }

    /**
     * Returns the survey URL for the specified survey ID, or, if provided, the survey alias.
     * 
     * @param req the HTTP request.
     * @param surveyId the surveyId.
     * @param surveyAlias the surveyAlias, which may be null.
     * @return the survey URL.
     */
    public static String getSurveyUrl(HttpServletRequest req, long surveyId, String surveyAlias) {
        String url = new StringBuffer().append(getSystemUrl(req)).append(I.I_2.I(1716)).append(getSurveyServletMapping()).append(I.I_2.I(1722)).append(getSurveyServletMapping()).append(I.I_2.I(1646)).toString();
        // A non-empty alias replaces the numeric id as the last part of the URL.
        if (surveyAlias == null || surveyAlias.equals("")) {
            url = new StringBuffer().append(url).append(surveyId).toString();
        } else {
            url = new StringBuffer().append(url).append(surveyAlias).toString();
        }

        return url;
    }

    /**
     * Returns the poll URL for the specified poll ID, or, if provided, the poll alias.
     * 
     * @param req the HTTP request.
     * @param pollId the poll ID.
     * @param pollAlias the poll alias, which may be null.
     * @return the poll URL.
     */
    public static String getPollUrl(HttpServletRequest req, long pollId, String pollAlias) {
        // Same layout as getSurveyUrl, except that the first mapping is the poll mapping.
        String url = new StringBuffer().append(getSystemUrl(req)).append(I.I_2.I(1716)).append(getPollServletMapping()).append(I.I_2.I(1722)).append(getSurveyServletMapping()).append(I.I_2.I(1646)).toString();
        if (pollAlias == null || pollAlias.equals("")) {
            url = new StringBuffer().append(url).append(pollId).toString();
        } else {
            url = new StringBuffer().append(url).append(pollAlias).toString();
        }

        return url;
    }

    /**
     * Returns the poll Javascript source for the specified poll ID, or, if provided, the poll alias.
     * 
     * @param req the HTTP request.
     * @param pollId the pollId.
     * @param pollAlias the poll alias, which may be null.
     * @param surveyPassword the password, which may be null or empty.
     * @param randomCode the random code, which may be null.
     * @return the poll source.
     */
    public static String getPollSource(HttpServletRequest req, long pollId, String pollAlias, String surveyPassword, String randomCode) {
        String systemUrl = getSystemUrl(req);
        String url;
        if (Utilities.isNullOrEmpty(pollAlias)) {
            url = new StringBuffer().append("").append(pollId).toString();
        } else {
            url = pollAlias;
        }

        StringBuffer sb = new StringBuffer(new StringBuffer().append(systemUrl).append(I.I_2.I(1716)).append(getPollServletMapping()).toString());
        // The poll id or alias always comes first, so it takes the first-parameter separator.
        addUrlParameter(sb, I.I_2.I(149867), url, true);
        // An empty random code is still added; only null leaves it out. The password, by contrast,
        // is left out when empty.
        if (randomCode != null) {
            addUrlParameter(sb, I.I_2.I(244626), randomCode, false);
        }
        if (!Utilities.isNullOrEmpty(surveyPassword)) {
            addUrlParameter(sb, I.I_2.I(244631), surveyPassword, false);
        }

        StringBuffer src = new StringBuffer(I.I_2.I(246637)).append(systemUrl).append(I.I_2.I(246651));
        src.append(I.I_2.I(246704)).append(sb).append(I.I_2.I(246719));
        return src.toString();
    }

    public static String getSurveyServletMapping() {
        // The same string is used as the first parameter name in getPollSource.
        String serveletMapping = I.I_2.I(149867);
        return serveletMapping;
    }

    public static String getPollServletMapping() {
        String serveletMapping = I.I_2.I(246634);
        return serveletMapping;
    }

    public static String getChartServletMapping() {
        String servletMapping = I.I_2.I(246628);
        return servletMapping;
    }

    /**
     * Returns the web URL for the specified report ID and report type.
     * 
     * @param reportId the report ID.
     * @param reportType the report type.
     * @return the web URL for the specified report ID and report type.
     */
    public static String getReportUrl(HttpServletRequest req, long reportId, int reportType) {
        return new StringBuffer().append(getSystemUrl(req)).append(I.I_2.I(1716)).append(getRelativeReportFileUrl(reportId, reportType)).toString();
    }

    /**
     * Returns the relative URL for the specified report ID and report type.
     * 
     * @param reportId the report ID.
     * @param reportType the report type.
     * @return the relative URL for the specified report ID and report type.
     */
    public static String getRelativeReportFileUrl(long reportId, int reportType) {
        return new StringBuffer().append(I.I_2.I(246605)).append(reportId).append(I.I_2.I(74144)).append(I.I_2.I(246623)).append(reportType).toString();
    }

    /**
     * Returns the system URL, either the configured one or one built from the protocol, server name, port and context path of the request.
     * 
     * @param req the Http servlet request.
     * @return the system URL.
     */
    public static String getSystemUrl(HttpServletRequest req) {
        String systemUrl = SystemGlobals.getApplicationUrl();
        // A configured URL wins unless it is null or only whitespace. It is returned as
        // configured, not trimmed.
        if ((systemUrl != null) && (!systemUrl.trim().equals(""))) {
            return systemUrl;
        }

        String protocol = req.isSecure() ? I.I_2.I(246588)
                : I.I_2.I(246597);
        int p = req.getServerPort();
        // Only port 80 is left out, whatever the protocol. A secure request on 443 gets the port
        // appended; a plain one on 80 does not.
        String port = (p == 80) ? "" : new StringBuffer().append(I.I_2.I(1718)).append(p).toString();
        systemUrl = new StringBuffer().append(protocol).append(req.getServerName()).append(port).append(req.getContextPath()).toString();

        return systemUrl;
    }

    /**
     * Returns a message corresponding to the specified task status for the resource with the specified name.
     * 
     * @param resourceName the string name of the resource.
     * @param taskStatus the task status.
     * @return a message corresponding to the specified task status for the resource with the specified name.
     */
    public static String getTaskStatusMessage(String resourceName, String taskStatus) {
        // Null, the two statuses here and the last status below all map to the same message key.
        // An unknown status gives an empty string.
        if (taskStatus == null || taskStatus.equals(I.I_2.I(246509))
                || taskStatus.equals(I.I_2.I(-147))) {
            return Utilities.getLocalizedMessage(I.I_2.I(246523), resourceName);
        }
        if (taskStatus.equals(I.I_2.I(65902))) {
            return Utilities.getLocalizedMessage(I.I_2.I(246536), resourceName);
        }
        if (taskStatus.equals(I.I_2.I(-381))) {
            return Utilities.getLocalizedMessage(I.I_2.I(246549), resourceName);
        }
        if (taskStatus.equals(I.I_2.I(-1296))) {
            return Utilities.getLocalizedMessage(I.I_2.I(246562), resourceName);
        }
        if (taskStatus.equals(I.I_2.I(-1302))) {
            return Utilities.getLocalizedMessage(I.I_2.I(246577), resourceName);
        }
        if (taskStatus.equals(I.I_2.I(-1310))) {
            return Utilities.getLocalizedMessage(I.I_2.I(246523), resourceName);
        }
        return "";
    }

    /**
     * Returns the HTML page navigation links with one link per page.
     * 
     * @param chosenPage the index of the first item of the current page (starting from 1).
     * @param maxRows maximum number of items per page.
     * @param itemCount the number of items in the list.
     * @param pageContext the page context.
     * @return the page navigation links.
     */
    public static String getPages2(int chosenPage, int maxRows, long itemCount, PageContext pageContext) {
        StringBuffer sb = new StringBuffer();

        // Same rounding up as in getPages; a maxRows of 0 throws ArithmeticException.
        long pages = itemCount / maxRows;
        if (itemCount % maxRows > 0) {
            pages++;
        }
        // chosenPage is the 1-based first item index: 21 with 10 rows per page is page 3.
        int page = (chosenPage - 1) / maxRows + 1;
        int i = 1;

        sb.append(I.I_2.I(246046));
        sb.append(Util.getMessage(pageContext, I.I_2.I(246103)));
        sb.append(I.I_2.I(246124));

        if (chosenPage > 1) {
            sb.append(I.I_2.I(246420));
            sb.append(I.I_2.I(246452));
        }

        // With no items, no page links are written, only this fixed text.
        if (pages == 0L) {
            sb.append(I.I_2.I(246462));
        }
        for (int counter = 0; counter < pages; counter++) {
            // First row of page counter + 1: counter 2 with 10 rows gives 21.
            int showRow = (maxRows * counter) + 1; // where the first row
            // should be
            if (counter + 1 == page) {
                sb.append(I.I_2.I(186519)).append(counter + 1).append(I.I_2.I(186521));
            } else {
                sb.append(I.I_2.I(246246)).append(showRow).append(I.I_2.I(246466));
                sb.append(counter + 1).append(I.I_2.I(246241));
            }
            sb.append(I.I_2.I(1594));
        }
        // The forward link appears only when the current page is not the last. The backward link
        // above depends on chosenPage instead.
        if (page < pages) {
            sb.append(I.I_2.I(246470));
            sb.append(I.I_2.I(246501));
        }

        sb.append(I.I_2.I(246401));
        return sb.toString();
    }

    /**
     * Returns the HTML page navigation links for up to ten pages around the current page, with links that jump
     * by ten, hundred, thousand and ten thousand pages.
     * 
     * @param chosenPage the index of the first item of the current page (starting from 1).
     * @param maxRows maximum number of items per page.
     * @param itemCount the number of items in the list.
     * @param pageContext the page context.
     * @return the page navigation links.
     */
    public static String getPages(int chosenPage, int maxRows, long itemCount, PageContext pageContext) {
        StringBuffer sb = new StringBuffer();
        String segmentEnd = I.I_2.I(245988);
        String linkPart = I.I_2.I(246001);

        // The page count rounds up: 25 items at 10 rows per page give 2 full pages plus 1 partial
        // page, so 3. A maxRows of 0 throws ArithmeticException.
        long pages = itemCount / maxRows;
        if (itemCount % maxRows > 0) {
            pages++;
        }
        // chosenPage is the 1-based index of the first item shown, so with 10 rows per page an
        // index of 21 maps to page 3.
        int page = (chosenPage - 1) / maxRows + 1;

        long pagesDone = 0;
        // Counts the pages after the current one. The forward jumps of 100, 1000 and 10000 pages
        // appear only when at least that many pages remain.
        long pagesLeft = pages - page;

        // The numbered links cover the block of ten that the page falls in. Page 23 gives
        // firstPage 20 and an exclusive lastPage of 30, so pages 20 to 29 are listed. Block zero
        // starts at page 1 instead of 0 (see startPage below).
        long first = page / 10;
        long firstPage = first * 10;
        long lastPage = (first + 1) * 10;

        // Caps the exclusive upper bound at the last page. With 25 pages and page 23, lastPage
        // becomes 26 and the list ends at 25.
        if (pages < lastPage) {
            lastPage = pages + 1;
        }

        sb.append(I.I_2.I(246046));
        sb.append(Util.getMessage(pageContext, I.I_2.I(246103)));
        sb.append(I.I_2.I(246124));

        // These values only decide whether each backward jump link appears. A page of 10000 or
        // higher enables the 10000 jump, and so on down.
        long p10000 = (long) (page / 10000);
        long p1000 = (long) (page / 1000);
        long p100 = (long) (page / 100);
        long p10 = (long) (page / 10);
        if (page >= 10) {
            sb.append(I.I_2.I(246181)).append(linkPart).append(I.I_2.I(1728));
            sb.append(Util.getMessage(pageContext, I.I_2.I(246214))).append(I.I_2.I(246241)).append(segmentEnd);
        }
        if (p10000 > 0) {
            sb.append(I.I_2.I(246246));
            // Link targets are first-row indices, not page numbers. (firstPage - 10000) * maxRows
            // - maxRows + 1 is the first row of page firstPage - 10000: firstPage 10020 with 10
            // rows gives 191, the first row of page 20. A negative result is clamped to row 1.
            pagesDone = (firstPage - 10000) * maxRows - maxRows + 1;
            if (pagesDone < 0) {
                pagesDone = 1;
            }
            sb.append(pagesDone).append(I.I_2.I(246276)).append(linkPart).append(I.I_2.I(246280)).append(segmentEnd);
        }
        if (p1000 > 0) {
            sb.append(I.I_2.I(246246));
            // Same pattern as the 10000 jump, targeting the first row of page firstPage - 1000.
            pagesDone = (firstPage - 1000) * maxRows - maxRows + 1;
            if (pagesDone < 0) {
                pagesDone = 1;
            }
            sb.append(pagesDone).append(I.I_2.I(246293)).append(linkPart).append(I.I_2.I(246296)).append(segmentEnd);
        }
        if (p100 > 0) {
            sb.append(I.I_2.I(246246));
            // Same pattern, targeting the first row of page firstPage - 100.
            pagesDone = (firstPage - 100) * maxRows - maxRows + 1;
            if (pagesDone < 0) {
                pagesDone = 1;
            }
            sb.append(pagesDone).append(I.I_2.I(246293)).append(linkPart).append(I.I_2.I(246308)).append(segmentEnd);
        }
        if (p10 > 0) {
            sb.append(I.I_2.I(246246));
            // This is the first row of page firstPage - 1, the last page of the previous block.
            // firstPage 20 with 10 rows gives 20 * 10 - 20 + 1 = 181, the first row of page 19. No
            // clamp is needed because the link appears only when page is at least 10.
            pagesDone = (firstPage) * maxRows - maxRows * 2 + 1;
            sb.append(pagesDone).append(I.I_2.I(246293)).append(linkPart).append(I.I_2.I(246319)).append(segmentEnd);
        }

        sb.append(segmentEnd);
        pagesDone = 1;
        long startPage = firstPage;
        if (startPage == 0) {
            startPage = 1;
        }
        // lastPage is 1 only when there are no pages, since pages 0 makes the cap pages + 1 = 1.
        // In that case the current page number is printed alone, without links.
        if (lastPage == 1) {
            sb.append(I.I_2.I(186519)).append(page).append(I.I_2.I(186521));
        } else {
            for (long counter = startPage; counter < lastPage; counter++) {
                // First row of page counter: page 3 with 10 rows gives row 21.
                long showRow = (maxRows * (counter - 1)) + 1; // where the first
                // row
                // should be

                if (counter == page) {
                    sb.append(I.I_2.I(186519)).append(page).append(I.I_2.I(186521));
                } else {
                    sb.append(I.I_2.I(246246)).append(showRow).append(I.I_2.I(246293)).append(linkPart).append(I.I_2.I(1728));
                    sb.append(counter).append(I.I_2.I(246241));
                }
                sb.append(I.I_2.I(1594));
            }
        }

        sb.append(segmentEnd);
        sb.append(segmentEnd);

        p10000 = pagesLeft / 10000;
        p1000 = pagesLeft / 1000;
        p100 = pagesLeft / 100;
        // Unlike the other forward values, the ten-page jump counts pages from the start of the
        // current block, not from the current page.
        long p10_ = (pages - firstPage) / 10;

        if (p10_ > 0) {
            sb.append(I.I_2.I(246246));
            // First row of page lastPage, the start of the next block: lastPage 30 with 10 rows
            // gives 291.
            pagesDone = (lastPage) * maxRows - maxRows + 1;
            sb.append(pagesDone).append(I.I_2.I(246293)).append(linkPart).append(I.I_2.I(246329)).append(segmentEnd);
        }

        if (p100 > 0) {
            sb.append(I.I_2.I(246246));
            // (lastPage + 91) * maxRows - 2 * maxRows + 1 is the first row of page lastPage + 90.
            // lastPage 30 with 10 rows gives 1191, the first row of page 120. The 1000 and 10000
            // jumps below follow the same pattern with 990 and 9990.
            pagesDone = (lastPage + 91) * maxRows - maxRows * 2 + 1;
            sb.append(pagesDone).append(I.I_2.I(246293)).append(linkPart).append(I.I_2.I(246339)).append(segmentEnd);
        }
        if (p1000 > 0) {
            sb.append(I.I_2.I(246246));
            pagesDone = (lastPage + 991) * maxRows - maxRows * 2 + 1;
            sb.append(pagesDone).append(I.I_2.I(246293)).append(linkPart).append(I.I_2.I(246350)).append(segmentEnd);
        }
        if (p10000 > 0) {
            sb.append(I.I_2.I(246246));
            pagesDone = (lastPage + 9991) * maxRows - maxRows * 2 + 1;
            sb.append(pagesDone).append(I.I_2.I(246293)).append(linkPart).append(I.I_2.I(246362)).append(segmentEnd);
        }
        // The link to the last page appears only while the current page is at least five pages
        // before it. It targets that page's first row: 50 pages of 10 rows give 491.
        if (page <= pages - 5) {
            sb.append(I.I_2.I(246246)).append(pages * maxRows - maxRows + 1).append(I.I_2.I(246293)).append(linkPart).append(I.I_2.I(1728));
            sb.append(Util.getMessage(pageContext, I.I_2.I(246375))).append(I.I_2.I(246241)).append(segmentEnd);
        }

        sb.append(I.I_2.I(246401));
        return sb.toString();
    }

    /**
     * Applies displayAllLineBreaks to the text outside each section delimited by the two marker
     * strings. Each delimited section, markers included, is copied unchanged.
     */
    public static String displayLineBreaks(String s) {
        if (s == null || s.equals("")) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;

        while (i < s.length()) {
            int startPre = s.indexOf(I.I_2.I(245975), i);
            int endPre = s.indexOf(I.I_2.I(245981), i);

            String spaceSkip = "";
            if (startPre >= 0 && endPre >= 0) {
                // endPre + 6 steps past the end marker, so it assumes that marker is six
                // characters long. Both uses of 6 must follow the marker's length.
                spaceSkip = s.substring(startPre, endPre + 6);
            } else {
                // Without a complete marker pair, the rest of the string is converted and i moves
                // past the end, which ends the loop.
                startPre = s.length();
                endPre = s.length();
            }

            sb.append(Util.displayAllLineBreaks(s.substring(i, startPre)));
            sb.append(spaceSkip);
            i = endPre + 6;
        }
        return sb.toString();
    }

    /**
     * Replaces every occurrence of the break string with the replacement string. Null or empty
     * input gives an empty string, and a string with no break is returned as the same instance.
     */
    public static String displayAllLineBreaks(String s) {
        if (s == null || s.equals("")) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        int lastBreak = 0;

        boolean hasLineBreaks = false;
        boolean searching = true;
        while (searching) {
            int nextBreak = s.indexOf(I.I_2.I(68806), lastBreak);
            if (nextBreak < 0) {
                if (hasLineBreaks) {
                    appendRange(s, lastBreak, s.length(), sb);
                    searching = false;
                    continue;
                }
                return s;
            }
            // Stepping by one assumes the break string is a single character. The copy then stops
            // just before it.
            nextBreak = nextBreak + 1;
            // Copy text
            appendRange(s, lastBreak, nextBreak - 1, sb);
            sb.append(I.I_2.I(89003));
            lastBreak = nextBreak;
            hasLineBreaks = true;
        }
        return sb.toString();
    }

    /**
     * Returns the specified string split into chunks of the specified number of characters, with a separator appended after each full chunk.
     * 
     * @param s the input string.
     * @param chars the number of characters per line for the output string.
     * @return The output string with wrapped lines.
     */
    public static String wrapLines(String s, int chars) {
        int length = s.length();
        // chars must be positive (0 throws ArithmeticException) and s must be non-null. Example:
        // "abcdefg" with 3 gives "abc", separator, "def", separator, "g". A length that is an
        // exact multiple of chars leaves a separator with nothing after it.
        int numberOfLines = length / chars;

        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < numberOfLines; j++) {
            sb.append(s.substring(j * chars, (j + 1) * chars));
            sb.append(I.I_2.I(89003));
        }
        sb.append(s.substring(numberOfLines * chars, length));

        return sb.toString();
    }

    /**
     * Copies s from start up to but not including stop. An empty range appends nothing.
     */
    private static void appendRange(String s, int start, int stop, StringBuffer sb) {
        // Copy text
        for (int i = start; i < stop; i++) {
            sb.append(s.charAt(i));
        }
    }

    /**
     * Returns the string with the HTML tags removed.
     * @param str string with HTML tags.
     * @return string with HTML tags removed.
     */
    public static String removeHTMLTags(String str) {
        if (str == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        int lastBreak = 0;

        boolean hasHTMLTags = false;
        boolean searching = true;
        int strLength = str.length();
        // Each opening string that has a closing string after it drops the whole span through that
        // closing string. An opening string without a closing one is kept, and the scan continues
        // after it. Text after the last tag is copied by the branch that ends the loop.
        while (searching) {
            int startBracket = str.indexOf(I.I_2.I(1726), lastBreak);
            if (startBracket < 0) {
                appendRange(str, lastBreak, strLength, sb);
                searching = false;
                continue;
            }
            int endBracket = str.indexOf(I.I_2.I(1728), startBracket + 1);

            // The search starts at startBracket + 1, so any match is above 0 and this test is the
            // same as a found check.
            if (endBracket > 0) {
                endBracket = endBracket + 1;

                appendRange(str, lastBreak, startBracket, sb);
                lastBreak = endBracket;
                hasHTMLTags = true;
            } else {
                appendRange(str, lastBreak, startBracket + 1, sb);
                lastBreak = startBracket + 1;
            }
        }

        return sb.toString();
    }

    /**
     * Returns the long integer request attribute value with the specified name, if it exists, otherwise the request parameter value or the default value.
     * 
     * @param request the request.
     * @param name the name of the attribute.
     * @param defaultValue the default value.
     * @return the long integer value with the specified name, or the default value.
     */
    public static long retrieveLongValue(HttpServletRequest request, String name, long defaultValue) {
        long l = defaultValue;
        try {
            // A request attribute takes precedence over a parameter. An attribute of another type
            // makes the cast fail, and the catch then returns the default.
            Long ll = (Long) request.getAttribute(name);
            if (ll == null) {
                l = getRequestLongValue(request, name, defaultValue);
            } else {
                l = ll.longValue();
            }
        } catch (Exception e) {
            // ignore
        }
        return l;
    }

    /**
     * Returns the string request attribute value with the specified name, if it exists, otherwise the non-empty request parameter value or the default value.
     * 
     * @param request the request.
     * @param name the name of the attribute.
     * @param defaultValue the default value.
     * @return the string value with the specified name, or the default value.
     */
    public static String retrieveStringValue(HttpServletRequest request, String name, String defaultValue) {
        String s = defaultValue;
        try {
            String attribute = (String) request.getAttribute(name);
            if (attribute == null) {
                String parameter = request.getParameter(name);
                // An empty parameter falls back to the default, but an empty attribute is returned
                // as it is.
                if (!Utilities.isNullOrEmpty(parameter)) {
                    s = parameter;
                }
            } else {
                s = attribute;
            }
        } catch (Exception e) {
            // ignore
        }
        return s;
    }

    /**
     * Returns the URL corresponding to the specified URL mapping of the specified action mapping.
     * 
     * @param actionMapping the action mapping.
     * @param forwardKey the forward key.
     * @param parameters the array of parameter name and value string mappings.
     * @return the URL corresponding to the specified URL mapping of the specified action mapping.
     */
    public static String createUrl(ActionMapping actionMapping, String forwardKey, String[][] parameters) {
        ActionForward actionForward = actionMapping.findForward(forwardKey);
        StringBuffer sb = new StringBuffer(actionForward.getPath());
        String name, value;
        boolean isFirstParameter;
        // A null array yields the bare forward path. Each row must hold at least a name and a
        // value, and only the first row takes the first-parameter separator.
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                isFirstParameter = (i == 0);
                name = parameters[i][0];
                value = parameters[i][1];
                addUrlParameter(sb, name, value, isFirstParameter);
            }
        }
        return sb.toString();
    }

    /**
     * Adds the specified parameter name and value strings to the specified string buffer, which is assumed to contain a URL.
     * <p>
     * URL encodes the parameter value.
     * 
     * @param sb the string buffer containing a URL.
     * @param name the parameter name.
     * @param value the parameter value.
     * @param isFirstParameter true if it is the first parameter in this URL, otherwise, false.
     */
    public static void addUrlParameter(StringBuffer sb, String name, String value, boolean isFirstParameter) {
        if (isFirstParameter) {
            sb.append(I.I_2.I(1722));
        } else {
            sb.append(I.I_2.I(74144));
        }
        // The name is appended as given; only the value is URL-encoded, using the system character
        // encoding.
        sb.append(name).append(I.I_2.I(1646));
        if (value == null) {
            // A null value still writes the name and the separator, followed by an empty value.
            sb.append("");
        } else {
            try {
                String encodedValue = URLEncoder.encode(value, SystemGlobals.getCharacterEncoding());
                sb.append(encodedValue);
            } catch (UnsupportedEncodingException e) {
                // If the encoding is not supported, the raw value is used and a warning is logged,
                // so the URL is still produced.
                sb.append(value);
                LOG.warn(new StringBuffer().append(I.I_2.I(245864)).append(name).append(I.I_2.I(245916)).toString());
            }
        }
    }

    /**
     * Writes all the HTTP request parameters except reserved parameters as hidden parameters to the specified page.
     * 
     * @param request the http request.
     * @param out the page writer.
     * @throws Exception if it fails to print the parameters.
     */
    public static void printHiddenParameters(HttpServletRequest request, JspWriter out) throws Exception {
        String name, htmlEncodedValue;
        String[] values;
        for (Enumeration parameters = request.getParameterNames(); parameters.hasMoreElements();) {
            name = (String) parameters.nextElement();
            // Skips one exact name and every name that starts with one of four prefixes.
            if ((name.equals(I.I_2.I(245754))) || (name.startsWith(I.I_2.I(245761))) || (name.startsWith(I.I_2.I(245767))) || (name.startsWith(I.I_2.I(245780))) || (name.startsWith(I.I_2.I(245788)))) {
                continue;
            }
            values = request.getParameterValues(name);
            // A parameter with several values produces one field per value. The name and each
            // value are both HTML-encoded.
            for (int i = 0; i < values.length; i++) {
                htmlEncodedValue = Util.htmlEncode(values[i]);
                String parameter = new StringBuffer().append(I.I_2.I(245824)).append(Util.htmlEncode(name)).append(I.I_2.I(245850))
                        .append(htmlEncodedValue).append(I.I_2.I(245860)).toString();
                out.print(parameter);
            }
        }
    }

    /**
     * Creates a menu list item linking to the specified forward with the specified URL parameters.
     * 
     * @param mapping the action mapping.
     * @param request the request object.
     * @param displayName the name to display.
     * @param iconName the icon name.
     * @param forwardName the forward name.
     * @param parameters the forward parameters.
     * @return the menu list item.
     */
    public static MenuListItem createRecentItem(ActionMapping mapping, HttpServletRequest request, String displayName, String iconName, String forwardName, String[][] parameters) {

        // Find the requested view URL
        ActionForward forward = mapping.findForward(forwardName);
        StringBuffer sb = new StringBuffer(forward.getPath());

        // Append URL parameters
        String name, value;
        boolean isFirstParameter;
        // Unlike createUrl, there is no null check here, so parameters must not be null.
        for (int i = 0; i < parameters.length; i++) {
            isFirstParameter = (i == 0);
            name = parameters[i][0];
            value = parameters[i][1];
            addUrlParameter(sb, name, value, isFirstParameter);
        }
        MenuListItem MenuListItem = new MenuListItem(displayName, iconName, sb.toString());

        return MenuListItem;
    }

    /**
     * Returns true if the specified file name has an XML file extension, otherwise false.
     * 
     * @param fileName the file name.
     * @return true if the specified file name has an XML file extension, otherwise false.
     */
    public static boolean isXmlFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        // endsWith is case-sensitive, so a suffix that differs only in case does not match.
        return fileName.endsWith(I.I_2.I(245723));
    }

    /**
     * Returns true if the specified file name has a ZIP file extension, otherwise false.
     * 
     * @param fileName the file name.
     * @return true if the specified file name has a ZIP file extension, otherwise false.
     */
    public static boolean isZipFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        return fileName.endsWith(I.I_2.I(245718));
    }

    /**
     * Starts the download of the specified file with the specified file name and the mimeType using the specified HttpServletResponse.
     * 
     * @param response the response to which a file response is added.
     * @param filepath Absolute path of file to download.
     * @param filename the client-side file name.
     * @throws FileNotFoundException
     */
    public static void setDownloadFile(HttpServletResponse response, String filepath, String filename) throws FileNotFoundException, IOException {
        // The file stream opened here is closed by the overload it is passed to. A missing file
        // throws FileNotFoundException before any header is set.
        setDownloadFile(response, new BufferedInputStream(new FileInputStream(filepath)), filename, FileTypeChecker.getInstance().getMimeType(filename), I.I_2.I(244935));
    }

    /**
     * Sets the specified input stream as the content output to the specified response using the specified filename and mime type.
     * 
     * @param response the response to which a file response is added.
     * @param in the data input stream.
     * @param filename the client-side file name.
     * @param mimeType the response mime type.
     * @param attachment the prefix of the content disposition header value.
     */
    public static void setDownloadFile(HttpServletResponse response, InputStream in, String filename, String mimeType, String attachment) throws IOException {

        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuffer().append(I.I_2.I(244734)).append(filename).append(I.I_2.I(244769)).append(mimeType).toString());
        }

        // Headers are added before getOutputStream and before any body is written. Once the body
        // starts the response can be committed, and later headers would be ignored.
        String encodedFilename = encodeFileName(filename);
        response.addHeader(I.I_2.I(244786), new StringBuffer().append(attachment).append(I.I_2.I(244806)).append(encodedFilename).append(I.I_2.I(185709)).toString());
        response.addHeader(I.I_2.I(238598), mimeType);
        response.addHeader(I.I_2.I(244818), I.I_2.I(244844));

        OutputStream out = response.getOutputStream();
        if (LOG.isDebugEnabled()) {
            LOG.debug(I.I_2.I(244851));
        }

        // The finally block closes both streams whether or not copying succeeds. This method
        // therefore owns the input stream passed in, and callers must not reuse it. Copying in
        // 4096-byte chunks keeps memory use fixed regardless of file size.
        try {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            out.close();
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(I.I_2.I(244893));
        }
    }

    /**
     * A null name and any failure both fall back to the same fixed name, so a header value is
     * always produced. The name is rewritten by a regular expression before URL encoding.
     */
    private static String encodeFileName(String filename) {
        String encodedFileName;
        if (filename != null) {
            try {
                encodedFileName = URLEncoder.encode(filename.replaceAll(I.I_2.I(244694), I.I_2.I(76405)), SystemGlobals.getCharacterEncoding());
            } catch (Exception e) {
                LOG.warn(new StringBuffer().append(I.I_2.I(244706)).append(filename).toString());
                encodedFileName = I.I_2.I(1749);
            }
        } else {
            encodedFileName = I.I_2.I(1749);
        }
        return encodedFileName;
    }

    /**
     * Returns a list with all time zones.
     * 
     * @return the list of time zones.
     */
    public static ArrayList getTimeZones(User user) {
        Date dateNow = new Date();
        // The user must have user info with a language.
        Locale locale = new Locale(user.getUserInfo().getLanguage());
        ArrayList results = new ArrayList();
        TimeZone baseTimeZone = TimeZone.getTimeZone(I.I_2.I(244690));
        // The short name is taken once from the base zone. Every entry's title therefore shows
        // that same name, followed by the zone's own offset.
        String timeZoneName = baseTimeZone.getDisplayName(baseTimeZone.inDaylightTime(dateNow), TimeZone.SHORT, locale);

        String[] ids = TimeZone.getAvailableIDs();

        for (int i = 0; i < ids.length; i++) {
            final String id = ids[i];
            TimeZone tz = TimeZone.getTimeZone(id);
            // The raw offset ignores daylight saving. Hours truncate toward zero and minutes are
            // taken as an absolute value: -12600000 ms gives -3 and 30. Minutes are not
            // zero-padded.
            int offset = tz.getRawOffset();
            long hours = offset / (60 * 60 * 1000);
            long minutes = Math.abs(offset / (60 * 1000)) % 60;
            String optionTitle = I.I_2.I(317) + timeZoneName + I.I_2.I(1594) + hours + I.I_2.I(1718) + minutes + I.I_2.I(204423) + id;
            results.add(new OptionBean(optionTitle, id));
        }
        return results;
    }

    public static HashMap createPluginResources(HttpServletRequest req, HttpServletResponse resp) {
        // A new map is created on each call, holding the request and the response under two fixed
        // keys.
        HashMap pluginResources = new HashMap();
        pluginResources.put(I.I_2.I(244665), req);
        pluginResources.put(I.I_2.I(244677), resp);
        return pluginResources;
    }

    public static String getFieldClass(HttpServletRequest req, String errorName, String defaultClass, String invalidInputClass) {
        ActionMessages errorMessages = (ActionMessages) req.getAttribute(I.I_2.I(244634));
        if (errorMessages == null) {
            return defaultClass;
        }
        Iterator messages = errorMessages.get(errorName);
        if (messages == null) {
            return defaultClass;
        }
        // Only the presence of a message for this field matters, not how many there are.
        if (messages.hasNext()) {
            return new StringBuffer().append(defaultClass).append(I.I_2.I(1594)).append(invalidInputClass).toString();
        }
        return defaultClass;
    }

    /**
     * Returns true if the specified value is present in the specified array of string values.
     * 
     * @param strArray the array of string values.
     * @param value param.
     * @return true if the specified value is present in the specified array of string values.
     */
    public static boolean isPresent(String[] strArray, String value) {
        if (strArray == null || value == null) {
            return false;
        }
        for (int i = 0; i < strArray.length; i++) {
            // Array elements must be non-null; a null element throws NullPointerException when
            // reached.
            if (strArray[i].equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the specified value is present in the specified array of int values.
     * 
     * @param intArray the array of int values.
     * @param value param.
     * @return true if the specified value is present in the specified array of int values.
     */
    public static boolean isPresent(int[] intArray, int value) {
        if (intArray == null) {
            return false;
        }
        for (int i = 0; i < intArray.length; i++) {
            if (intArray[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the specified list of strings contains the specified string.
     * 
     * @param array the list of strings.
     * @param object the string to look for.
     * @return true if the specified list of strings contains the specified string.
     */
    public static boolean isPresent(ArrayList array, String object) {
        if (array == null || object == null) {
            return false;
        }
        for (int i = 0; i < array.size(); i++) {
            // Elements must be non-null Strings, or the cast or equals call throws.
            String objectTmp = (String) array.get(i);
            if (objectTmp.equals(object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the specified value is an integer of at least zero value.
     * 
     * @param value the string value to check.
     * @param require if true, then a value must be provided, otherwise, an empty value may be provided.
     * @return true if the specified value is an integer of at least zero value.
     */
    public static boolean isPositiveInt(String value, boolean require) {
        // Null and empty count as absent. Zero passes; values outside int range fail.
        if (Utilities.isNullOrEmpty(value)) {
            return !require;
        }
        try {
            int intValue = Integer.parseInt(value);
            if (intValue < 0) {
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns true if the specified string is a long integer.
     * 
     * @param value string value.
     * @param require if value is required.
     * @return true if the specified string is a long integer.
     */
    public static boolean isLong(String value, boolean require) {
        // Only null counts as absent here. An empty string fails to parse and gives false even
        // when a value is not required.
        if (value == null) {
            return !require;
        }
        try {
            long l = Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns true if the specified string is a double number.
     * 
     * @param value string value.
     * @param require if value is required.
     * @return true if the specified string is a double number.
     */
    public static boolean isDouble(String value, boolean require) {
        if (value == null) {
            return !require;
        }
        try {
            // Surrounding whitespace is ignored, and NaN and Infinity are accepted.
            double d = Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the HTML encoded localized message string with the specified key and value.
     * 
     * @param key the message key.
     * @param value the message value.
     * @return the HTML encoded localized message string with the specified key and value.
     */
    public static String getEncodedMessage(String key, String value) {
        return htmlEncode(Utilities.getLocalizedMessage(key, value));
    }

    /**
     * Returns the HTML encoded localized message string with the specified key and locale.
     * 
     * @param key the message key.
     * @param locale the locale.
     * @return the HTML encoded localized message string with the specified key and locale.
     */
    public static String getEncodedMessage(String key, Locale locale) {
        return htmlEncode(Utilities.getMessage(key, locale));
    }

    /**
     * Returns the HTML encoded string with the specified value.
     * 
     * @param value the string value.
     * @return the HTML encoded string with the specified value.
     */
    public static String getEncodedString(String value) {
        if (value == null) {
            return "";
        }
        return htmlEncode(value);
    }

    /**
     * Returns the number of set bits in the specified bit set.
     * 
     * @param bs the bit set.
     * @return the number of set bits in the specified bit set.
     */
    public static int getBitsSetNo(BitSet bs) {
        int sum = 0;
        // Walks from one set bit to the next, giving the same count as BitSet.cardinality().
        for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1)) {
            sum++;
        }
        return sum;
    }

    /**
     * Returns the preview survey URL for the specified survey and random code.
     * 
     * @param req the HTTP request object.
     * @param s the survey.
     * @param randomCode the random code.
     * @return the preview survey URL for the specified survey and random code.
     */
    public static String getPreviewSurveyURL(HttpServletRequest req, Survey s, String randomCode) {
        long surveyId = s.getSurveyId();
        StringBuffer url = new StringBuffer();
        url.append(getSurveyUrl(req, surveyId, s.getAlias()));
        if (!Utilities.isNullOrEmpty(randomCode)) {
            // Both parameters are added as non-first because the survey URL already carries a
            // parameter.
            addUrlParameter(url, I.I_2.I(244626), randomCode, false);
        }
        // The password parameter is always added; a null code becomes an empty value.
        String previewPassword = RespondentManager.getRespondentCode(s);
        addUrlParameter(url, I.I_2.I(244631), previewPassword, false);
        return url.toString();
    }

    /**
     * Returns true if piping is enabled for the specified survey, otherwise, false is returned.
     * 
     * @param s the survey or null.
     * @return true if piping is enabled for the specified survey, otherwise, false.
     */
    public static boolean isPipingEnabled(Survey s) {
        // The license check comes first. With a null survey, only the license decides.
        if (!SystemGlobals.hasLicenseLevel(2)) {
            return false;
        }

        if (s != null) {
            if (s.getSurveyType() == 1) {
                return false;
            }

            if (!AccessControl.hasFeatureAccess(s.getOwner(), 61)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the array list of list items into an array of option beans.
     * 
     * @param lis an array list of list items or null.
     * @return the array of option beans or null if the specified list is null.
     */
    public static OptionBean[] toOptionBeans(ArrayList lis) {
        if (lis == null) {
            return null;
        }
        // Keeps the list order, using the item name as label and the id, as a decimal string, as
        // value. An empty list gives an empty array.
        OptionBean[] beans = new OptionBean[lis.size()];
        ListItem li;
        OptionBean b;
        for (int i = 0; i < lis.size(); i++) {
            li = (ListItem) lis.get(i);
            b = new OptionBean(li.getListItemName(), new StringBuffer().append("").append(li.getListItemId()).toString());
            beans[i] = b;
        }
        return beans;
    }

    /**
     * Sets the response HTTP headers to disable any HTTP caching by clients or HTTP proxy servers.
     * 
     * @param resp the HTTP servlet response.
     */
    public static void setResponseHeaderNoCache(HttpServletResponse resp) {
        resp.setHeader(I.I_2.I(244497), I.I_2.I(244505));
        // setHeader replaces earlier values of this header, and addHeader then adds a second
        // value, so the order of these two calls matters.
        resp.setHeader(I.I_2.I(244534), I.I_2.I(244548));
        resp.addHeader(I.I_2.I(244534), I.I_2.I(244584));
        resp.setHeader(I.I_2.I(244610), I.I_2.I(244617));
    }

    /**
     * Returns true if the specified string matches the ASCII check pattern.
     * 
     * @param str string to be tested.
     * @return true if the specified string matches, or false otherwise
     */
    public static boolean isAnsii(String str) {
        // matches() requires the whole string to match, not just part of it. A null string throws
        // NullPointerException. The pattern is compiled on every call.
        Pattern p = Pattern.compile(I.I_2.I(244486));
        Matcher match = p.matcher(str);
        return match.matches();
    }

    /**
     * Returns String of the specified int value.
     * 
     * @param value int value to convert to string
     * @return String of the specified int value.
     */
    public static String toString(int value) {
        return new StringBuffer().append("").append(value).toString();
    }

    public static String getClusterIPIfEnabled() {
        String isClusterEnabled = SystemGlobals.lookupProperty(I.I_2.I(244452));
        // Returns an empty string unless the property reads as true. A missing root URL is treated
        // as an empty string before being wrapped.
        if (!Utilities.isTrue(isClusterEnabled)) {
            return "";
        }
        String rootUrl = SystemGlobals.getRootUrl();
        if (rootUrl == null) rootUrl = "";
        rootUrl = new StringBuffer().append(I.I_2.I(92506)).append(rootUrl).append(I.I_2.I(325)).toString();
        return rootUrl;

    }

}
