/*
 * Static helpers for the survey web layer. They read typed values from servlet requests with
 * fallbacks, and they build HTML fragments as strings: select options, paging bars, hidden inputs
 * and script tags. They also clean or escape user text and build survey, poll and report URLs. The
 * absolute URL builders start from getSystemUrl, which prefers the configured base URL, and add
 * query pairs through addUrlParameter, whose boolean chooses between '?' and '&'. The
 * character-rewriting helpers nowrap and removeHtmlCharacters first scan for a target character
 * and only copy into a buffer from the first hit onward. Other helpers format sizes, durations and
 * dates through localized message keys, stream file downloads and load the recent-items menu.
 */
package com.bridalix.survey.view.util;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.database.RecentItemDB;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.ILogin;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.StringCharacterIterator;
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
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;

/**
 * Every member is static, so the class is used without an instance and keeps no per-request data
 * between calls.
 */
public class Util
{
	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.util.Util");

	/**
	 * Safelist of HTML elements for HTML sanitation.
	 */
	public static PolicyFactory SANITATION_POLICY = new HtmlPolicyBuilder()
		// allow these:
		.allowElements(
			"a",
			"span",
			"pre",
			"sup",
			"img",
			"video",
			"table",
			"colgroup",
			"caption",
			"thead",
			"tbody",
			"tfoot",
			"th",
			"tr",
			"td")

		// allow these protocols:
		.allowStandardUrlProtocols()
		.allowCommonBlockElements()
		.allowStandardUrlProtocols()
		.allowCommonInlineFormattingElements()
		
		// allow these globally allowed attributes:
		.allowStyling()
		.allowAttributes("title", "class", "dir", "title", "id").globally()

		// allow span without any further attributes:
		.allowWithoutAttributes("span")

		// allow these attributes on these elements:
		.allowAttributes("align", "valign").onElements(
			"table",
			"colgroup",
			"caption",
			"thead",
			"tbody",
			"tfoot",
			"th",
			"tr",
			"td")

		.allowAttributes("href", "target")
		.onElements("a")

		// support for images:
		.allowAttributes("src", "width", "height").onElements("img")
		
		// support for video:
		.allowAttributes("src", "width", "height", "autoplay", "preload", "controls", "loop", "poster").onElements("video")
		
		.allowAttributes("colspan").onElements("td")
		.allowAttributes("rowspan").onElements("tr")

		// require rel="nofollow" on links:
		.requireRelNofollowOnLinks()

		// allow lang attribute for all white listed elements, but only with letter codes:
		.allowAttributes("lang").matching(Pattern.compile("[a-zA-Z]{2,20}"))
		.globally()

		// allow specific align values only on p elements
		.allowAttributes("align")
		.matching(true, "center", "left", "right", "justify", "char")
		.onElements("p")

		// making it a PolicyFactory
		.toFactory();

	/**
	 * Only the exact strings "true" and "on" count, after trimming. A checked HTML checkbox with
	 * no value attribute sends "on", so it gives true, while "TRUE", "1", a missing parameter or
	 * any other text gives false.
	 */
	public static boolean getRequestBooleanValue(
		HttpServletRequest request, String paramName)
	{
		boolean value = false;
		String valueStr = request.getParameter(paramName);

		if(valueStr != null && (valueStr.trim().equals("true") ||
			valueStr.trim().equals("on")))
		{
			value = true;
		}

		return value;
	}

	/**
	 * Returns defaultValue when the parameter is absent or is not a valid int. The text is not
	 * trimmed, so " 5", "5.0" or an out-of-range value such as "3000000000" all fall back to the
	 * default.
	 */
	public static int getRequestIntValue(HttpServletRequest request, String paramName, int defaultValue)
	{
		int value = defaultValue;
		String valueStr = request.getParameter(paramName);

		if(valueStr == null)
			return value;

		try
		{
			value = new Integer(valueStr).intValue();
		}
		catch(NumberFormatException nfe)
		{
			return defaultValue;
		}

		return value;
	}

	/**
	 * Follows the same rule as getRequestIntValue, but for long: absent, untrimmed or out-of-range
	 * text yields defaultValue. retrieveLongValue falls back to this method when no request
	 * attribute is set.
	 */
	public static long getRequestLongValue(HttpServletRequest request, String paramName, long defaultValue)
	{
		long value = defaultValue;
		String valueStr = request.getParameter(paramName);

		if(valueStr == null)
			return value;

		try
		{
			value = new Long(valueStr).longValue();
		}
		catch(NumberFormatException nfe)
		{
			return defaultValue;
		}

		return value;
	}

	/**
	 * Absent or unparsable text returns defaultValue. Unlike the int and long readers, Double
	 * parsing trims surrounding whitespace and accepts forms such as "1e3" or "NaN".
	 */
	public static double getRequestDoubleValue(HttpServletRequest request, String paramName,
		double defaultValue)
	{
		String valueStr = request.getParameter(paramName);

		try
		{
			if(valueStr == null)
				return defaultValue;

			return new Double(valueStr).doubleValue();
		}
		catch(NumberFormatException nfe)
		{
			return defaultValue;
		}
	}

	/**
	 * An empty parameter is returned as "" rather than the default; only a missing parameter gives
	 * defalultValue.
	 */
	public static String getRequestStringValue(HttpServletRequest request, String paramName, String defalultValue)
	{
		String valueStr = request.getParameter(paramName);

		if(valueStr == null)
			return defalultValue;

		return valueStr;
	}

	/**
	 * Presence alone decides. Any submitted value, even "false" or "", gives true, because
	 * browsers leave unchecked checkboxes out of the request.
	 */
	public static boolean getRequestCheckBoxValue(HttpServletRequest request, String paramName)
	{
		if(request.getParameter(paramName) == null)
			return false;

		return true;
	}

	/**
	 * The getSelected forms and getChecked return text with a leading space, so it can be appended
	 * straight after a tag's other attributes. false yields "", so nothing is added.
	 */
	public static String getSelected(boolean bool)
	{
		if(bool)
			return " selected";

		return "";
	}

	public static String getSelected(int value1, int value2)
	{
		if(value1 == value2)
			return " selected";

		return "";
	}

	public static String getChecked(boolean bool)
	{
		if(bool)
			return " checked ";

		return "";
	}

	/**
	 * Builds the option list for matrix group types: values 1 to 4, then -10 only when dualScale
	 * is true, then 5, with each label looked up by message key in locale. The optional first
	 * option has an empty value, so a form can tell that nothing was picked. Labels and
	 * pleaseSelectLabel are inserted without HTML escaping. Example: selectedValue 3 marks only
	 * the third option as selected.
	 */
	public static String getMatrixGroupTypesOptions(String pleaseSelectLabel, int selectedValue, boolean dualScale,
		Locale locale)
	{
		StringBuffer sb = new StringBuffer();

		if(pleaseSelectLabel != null)
			sb.append("<option value=\"\">").append(pleaseSelectLabel).append("</option>");

		sb.append("<option value=\"1\"");
		sb.append(getSelected(1, selectedValue));
		sb.append(">").append(Utilities.getMessage(
			"matrix.type.onePerRow", locale));
		sb.append("</option>");

		sb.append("<option value=\"2\"");
		sb.append(getSelected(2, selectedValue));
		sb.append(">").append(Utilities.getMessage(
			"matrix.type.onePerColumn", locale));
		sb.append("</option>");

		sb.append("<option value=\"3\"");
		sb.append(getSelected(3, selectedValue));
		sb.append(">").append(Utilities.getMessage(
			"matrix.type.intersection", locale));
		sb.append("</option>");

		sb.append("<option value=\"4\"");
		sb.append(getSelected(4, selectedValue));
		sb.append(">").append(Utilities.getMessage(
			"matrix.type.anyCell", locale));
		sb.append("</option>");

		// The dual-scale option sits before the customized one, so enabling it moves value 5 down
		// the list without changing its value.
		if(dualScale)
		{
			sb.append("<option value=\"-10\"");
			sb.append(getSelected(-10, selectedValue));
			sb.append(">").append(Utilities.getMessage(
				"matrix.type.dualScale", locale));
			sb.append("</option>");
		}

		sb.append("<option value=\"5\"");
		sb.append(getSelected(5, selectedValue));
		sb.append(">").append(Utilities.getMessage(
			"matrix.type.customized", locale));
		sb.append("</option>");

		return sb.toString();
	}

	/**
	 * Splits language on '_', builds a Locale from the parts and names it in displayLanguage.
	 * Example: "de_AT" shown in "en" gives language de and country AT, displayed as "German
	 * (Austria)". With three or more parts, the first and third are used as language and country
	 * and the middle part is ignored. A null language returns null.
	 */
	public static String getLanguageDisplayName(String language, String displayLanguage)
	{
		if(language == null)
		{
			return null;
		}

		Locale dislayLocale = new Locale(displayLanguage);
		Locale locale = null;
		String[] items = language.split("_");

		if(items.length < 2)
		{
			locale = new Locale(language);
		}

		if(items.length == 2)
		{
			locale = new Locale(items[0], items[1]);
		}

		if(items.length > 2)
		{
			locale = new Locale(items[0], items[2]);
		}

		return locale.getDisplayName(dislayLocale);
	}

	/**
	 * Uses Character.isLetter and isDigit, so accented and other Unicode letters count as
	 * alphanumeric, while spaces, punctuation and '_' make it return true. Null and "" return
	 * false.
	 */
	public static boolean hasNonAlphaNumericChars(String str)
	{
		if(str != null)
		{
			char[] chars = str.toCharArray();

			for(int i = 0; i < str.length(); i++)
			{
				if(!Character.isDigit(chars[i]) && !Character.isLetter(chars[i]))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Writes only the opening select tag, with name filling both the name and id attributes. A
	 * null size, classStyle or onChange, or a tabIndex of 0 or less, leaves that attribute out.
	 * Values are inserted as given, so callers pass text that is already valid inside a quoted
	 * attribute. The caller appends the options and the closing tag, as htmlSelectTag does.
	 */
	public static String htmlSelectTagStart(String name, String size, String classStyle,
		int tabIndex, String onChange)
	{
		StringBuffer b = new StringBuffer("<select");
		b.append(" name=\"").append(name).append("\"");
		b.append(" id=\"").append(name).append("\"");

		if(size != null)
		{
			b.append(" size=\"").append(size).append("\"");
		}

		if(classStyle != null)
		{
			b.append(" class=\"").append(classStyle).append("\"");
		}

		if(tabIndex > 0)
		{
			b.append(" tabIndex=\"").append(tabIndex).append("\"");
		}

		if(onChange != null)
		{
			b.append(" onChange=\"").append(onChange).append("\"");
		}

		b.append(">");

		return b.toString();
	}

	/**
	 * Emits one option per integer from from to to inclusive, with the number as both value and
	 * label. If from is greater than to, only the optional placeholder is written, and its value
	 * is empty. Example: from 1, to 3, selectedValue 2 gives three options with only "2" selected.
	 * The value attribute is unquoted, which works only because every value is a plain integer.
	 */
	public static String htmlSelectTagOptions(String param, int from, int to,
		int selectedValue)
	{
		StringBuffer sb = new StringBuffer();

		if(param != null)
		{
			sb.append("<option value=\"\">").append(param).append("</option>");
		}

		for(int i = from; i <= to; i++)
		{
			Integer in = new Integer(i);
			String value = in.toString();
			sb.append("<option value=").append(value);
			sb.append(getSelected(i == selectedValue)).append(">");
			sb.append(value).append("</option>");
		}

		return sb.toString();
	}

	/**
	 * Overload for ListItem lists: each option's value is getListItemId and its label is
	 * getListItemName, unescaped. Its placeholder differs from the numeric overload: it is written
	 * only when param is non-empty and it carries value "0", so a form reading the field as a
	 * number sees 0 when nothing is chosen. A null list returns just the placeholder, and an
	 * element that is not a ListItem fails with ClassCastException.
	 */
	public static String htmlSelectTagOptions(String param, ArrayList items,
		long selectedValue)
	{
		StringBuffer sb = new StringBuffer();

		if(param != null && !param.equals(""))
		{
			sb.append("<option value=\"0\">").append(param).append("</option>");
		}

		if(items == null)
		{
			return sb.toString();
		}
 
		for(int i = 0; i < items.size(); i++)
		{
			ListItem item = (ListItem) items.get(i);
			sb.append("<option value=\"").append(item.getListItemId()).append("\"");
			sb.append(getSelected(item.getListItemId() == selectedValue));
			sb.append(">");
			sb.append(item.getListItemName());
			sb.append("</option>");
		}

		return sb.toString();
	}

	/**
	 * Returns html code for a select tag with numeric options,
	 * including the opening and closing select tags.
	 */
	public static String htmlSelectTag(String name, String pleaseSelectParam,
		String size, int from, int to, int selectedValue)
	{
		StringBuffer sb = new StringBuffer();
		// This variant writes no class, tabIndex or onChange attribute; the overload below adds
		// onChange.
		sb.append(htmlSelectTagStart(name, size, null, 0, null));
		sb.append(htmlSelectTagOptions(pleaseSelectParam, from, to, selectedValue));
		sb.append("</select>");

		return sb.toString();
	}

	/**
	 * Returns html code for a select tag with numeric options,
	 * including the opening and closing select tags.
	 */
	public static String htmlSelectTag(String name, String pleaseSelectParam,
		String size, String onChange, int from, int to, int selectedValue)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(htmlSelectTagStart(name, size, null, 0, onChange));
		sb.append(htmlSelectTagOptions(pleaseSelectParam, from, to, selectedValue));
		sb.append("</select>");

		return sb.toString();
	}

	/**
	 * Returns html code for the option tags of the given beans.
	 * Does not include opening and closing select tags.
	 * 
	 */
	public static String htmlOptionBeansOptions(String pleaseSelectParam,
		ArrayList beans, String selectedValue)
	{
		StringBuffer sb = new StringBuffer();
		OptionBean bean;

		if(pleaseSelectParam != null)
		{
			sb.append("<option value=\"\">").append(pleaseSelectParam).append("</option>");
		}

		if(beans == null)
		{
			return sb.toString();
		}

		for(int i = 0; i < beans.size(); i++)
		{
			bean = (OptionBean) beans.get(i);
			sb.append("<option value=\"").append(bean.getValue()).append("\"");
			// Matching uses string equality, so selectedValue must use the same text form as the
			// bean values, for example "5" and not "05". A bean with a null value fails here with
			// NullPointerException.
			sb.append(getSelected(bean.getValue().equals(selectedValue)));
			sb.append(">");
			sb.append(bean.getLabel());
			sb.append("</option>");
		}

		return sb.toString();
	}

	/**
	 * Combines htmlSelectTagStart, the ListItem options and a closing tag. The int selectedValue
	 * is widened to long for comparison with the list item ids.
	 */
	public static String htmlListItemsSelectTag(String name,
		String pleaseSelectParam, String size, String onChange,
		ArrayList items, int selectedValue)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(htmlSelectTagStart(name, size, null, 0, onChange));
		sb.append(htmlSelectTagOptions(pleaseSelectParam, items, selectedValue));
		sb.append("</select>");

		return sb.toString();
	}

	/**
	 * Builds its own opening tag instead of calling htmlSelectTagStart, so this variant writes no
	 * id attribute but can add multiple. Even with multiple set, only the single selectedValue is
	 * marked as selected.
	 */
	public static String htmlListItemsSelectTag(String name,
		String pleaseSelectParam, String size, boolean multiple, String onChange,
		ArrayList items, int selectedValue)
	{
		StringBuffer b = new StringBuffer("<select");
		b.append(" name=\"").append(name).append("\"");

		if(size != null)
		{
			b.append(" size=\"").append(size).append("\"");
		}

		if(onChange != null)
		{
			b.append(" onChange=\"").append(onChange).append("\"");
		}

		if(multiple)
		{
			b.append(" multiple");
		}

		b.append(" >");
		b.append(htmlSelectTagOptions(pleaseSelectParam, items, selectedValue));
		b.append("</select>");

		return b.toString();
	}

	/**
	 * Sanitize html to prevent XSS-attacks and script injection as well as filter out unsupported html tags.
	 * 
	 * Sanitize html (in case it is used in html unescaped)
	 * 
	 * @param  html string to sanitize
	 * @return sanitized string
	 */
	public static String sanitizeXSS(String html)
	{
		// Always applies SANITATION_POLICY, whatever the sanitizeSurveyTexts setting says;
		// sanitizeXSSifEnabled is the variant that checks the setting.
		return SANITATION_POLICY.sanitize(html);
	}

	/**
	 * Sanitize html if the system is configured to sanitize html, otherwise return the original html string.
	 *
	 * @param html text to sanitize
	 * @param keepPlaceholders Set true to sanitize text containing pipe placeholders
	 * 
	 * @return sanitized string
	 */
	public static String sanitizeXSSifEnabled(String html, boolean keepPlaceholders) {

		if ( html == null )	return null;
		
		// Only the exact property value "true" turns sanitizing on. Any other value, including a
		// missing property, returns html unchanged, and null returns null before the property is
		// read.
		if ( "true".equals( SystemGlobals.getProperty( "bridalix.survey.sanitizeSurveyTexts" ) ) ) {

			if ( keepPlaceholders ) {
				
				// The placeholder markers <<# and #>> are escaped first, so the policy receives
				// them as text and not as the start of a tag. After sanitizing, the escapes are
				// turned back into the markers, so "Hi <<#name#>>" still contains its placeholder
				// afterwards.
				html = html
						.replaceAll( "<<#", "&lt;&lt;#" )
						.replaceAll( "#>>", "#&gt;&gt;" );
				
				html = SANITATION_POLICY.sanitize( html );

				return ( null == html ? null : 
					html
					.replaceAll( "&lt;&lt;#", "<<#" )
					.replaceAll( "#&gt;&gt;", "#>>" )
				);
			}

			return SANITATION_POLICY.sanitize( html );
		}
		return html;
	}

	/**
	 * Html encode a string.
	 *
	 * @param aText
	 * @return the escaped string
	 */
	public static String htmlEncode(String aText)
	{
		// escapeHtml4 turns <, >, &, double quotes and characters that have HTML 4 entity names
		// (such as é) into entities, and returns null for null input.
		return StringEscapeUtils.escapeHtml4( aText );
	}

	/**
	 * Only '<' is replaced. Unlike htmlEncode, it leaves '>', '&' and quotes unchanged, and null
	 * is returned as is.
	 */
	public static String escapeHtmlTags( String aText ) {

		return ( null == aText ? aText : aText.replaceAll( "<", "&lt;" ) );
	}

	/**
	 * Uses form-style encoding: a space becomes "+" and other characters become UTF-8 percent
	 * escapes, so "a b&c" gives "a+b%26c". Every Java runtime supports UTF-8, so the branch that
	 * returns the raw text is not expected to run.
	 */
	public static String urlEncode(String text)
	{
		try
		{
			return URLEncoder.encode(text, StandardCharsets.UTF_8.toString());
		}
		catch(UnsupportedEncodingException e)
		{
			log.error("Util.urlEncode(): " + Utilities.getStackTraceAsString(e));
			return text;
		}
	}

	/**
	 * Returns the value of parameter <code>param</code> in <code>url</code>, or null if not found.
	 */
	public static String getUrlParamValue(String url, String param)
	{
		try
		{
			// param goes into the regex unquoted, so regex metacharacters in it act as syntax, and
			// an invalid pattern returns null through the catch. The lookbehind starts the value
			// right after "param=", and the lazy match stops at the next '&' or the end. Example:
			// "x.do?a=1&lang=de" with "lang" gives "de", and "x.do?lang=&a=1" gives "".
			Matcher matcher = Pattern.compile("(?<=" + param + "=).*?(?=&|$)").matcher(url);

			if(!matcher.find())
				return null;

			return matcher.group();
		}
		catch(PatternSyntaxException e)
		{
			return null;
		}
	}

	public static String replaceUrlParamValue(String url, String param, String value)
	{
		// Replaces every "param=" that is followed by one or more non-'&' characters. A parameter
		// whose value is already empty is not touched, because [^&]+ needs at least one character.
		// value is read as replacement syntax, so a '$' or a backslash in it has special meaning.
		// Example: ("a.do?rid=5&x=1", "rid", "9") gives "a.do?rid=9&x=1".
		return url.replaceAll(param + "=[^&]+", param + "=" + value);
	}

	public static String prepareForJavaScript(String text)
	{
		// escapeHtml4 leaves the apostrophe as it is, so both a literal "'" and "&#39;" are turned
		// into \' for single-quoted JavaScript strings.
		return Utilities.replaceRegex(htmlEncode(text), "'|&#39;", "\\\\'");
	}

	/**
	 * nowrap writes this over each special character before inserting the entity name.
	 */
	private static final char AMPERSAND_CHAR = '&';
	/**
	 * The characters tested by containsHtmlCharacters and deleted by removeHtmlCharacters; '&' is
	 * not among them.
	 */
	private static final char[] HTML_SPECIAL_CHARS = { '<', '>', '\"' };
	/**
	 *  Checks whether the string contains html characters. 
	 *  @return true if the string contains at least one of "<" , ">" or '"', otherwise false
	 */
	public static boolean containsHtmlCharacters(String strText)
	{
		if(Utilities.isNullOrEmpty(strText))
			return false;

		char ch;
		char[] sourcechars = HTML_SPECIAL_CHARS;
		boolean result = false;

		for(int ii = 0; ii < strText.length(); ii++)
		{
			ch = strText.charAt(ii);
			for(int i = 0; i < sourcechars.length; i++)
			{
				char sourcechar = sourcechars[i];
				if(ch == sourcechar)
				{
					return true;
				}
			}
		}

		return result;
	}

	/**
	 * Deletes every '<', '>' and double-quote character. A first scan stops at the first match,
	 * and the copy into a StringBuffer starts from that index, so text with no special characters
	 * is returned as the same instance. Example: a<b>"c" gives abc. Null and "" are returned
	 * unchanged.
	 */
	public static String removeHtmlCharacters(String strText)
	{
		if(strText == null || strText.equals(""))
		    return strText;

		// check first if the string contains html special characters
		// so avoid unnecessary storing in String Buffer because
		// it is expensive operation.

		boolean containsHtmlChars = false;
		char ch;
		char[] sourcechars = HTML_SPECIAL_CHARS;
	
		int ii = 0;
		while(ii < strText.length())
		{
			ch = strText.charAt(ii);
			boolean charFound = false;

			for(int i = 0; i < sourcechars.length; i++)
			{
				char sourcechar = sourcechars[i];
				if(ch == sourcechar)
				{
					charFound = true;
					break;
				}
			}

			if(charFound)
			{
				containsHtmlChars = true;
				break;
			}

			ii++;
		}


		if(containsHtmlChars)
		{
			// some special characters were found
			// perform remove of chars
			StringBuffer buf = new StringBuffer( strText );

			// start from the index where a special char was found
			while(ii < buf.length())
			{
				ch = buf.charAt( ii );
				for(int i = 0; i < sourcechars.length; i++)
				{
					char sourcechar = sourcechars[i];
					if(ch == sourcechar)
					{
						// After a deletion, ii steps back so that the ii++ below revisits the same
						// index, which now holds the next character. Without the step back, a run
						// such as "<<" would keep its second '<'.
						buf.deleteCharAt( ii );
						ii--;
					}
				}
				ii++;
			}

			return buf.toString();
		}
		else 
		{
			   return strText;        
		}
	}    

	/**
	 * Entries are matched by index with NOWRAP_ENTITIES, so both arrays must keep the same order
	 * and length. Tab, newline and space all become &nbsp;.
	 */
	private static final char[] NOWRAP_BREAK_CHARS = { '<', '>', '\"', '\t', '\n', ' ' };

	private static final String[] NOWRAP_ENTITIES = { "lt;", "gt;", "quot;", "nbsp;", "nbsp;", "nbsp;" };

	/**
	 * Replaces '<', '>' and double quotes with their entities, and tab, newline and space with
	 * &nbsp;, so the browser keeps the text on one line. Like removeHtmlCharacters, it scans first
	 * and builds a buffer only from the first hit onward. Example: "<b> x" gives
	 * "&lt;b&gt;&nbsp;x". A '&' in the input is left as it is, and null returns null.
	 */
	public static String nowrap(String aText)
	{
		if(aText == null)
			return null;

		int i = 0;
		char start = 0x0000;
		char[] sourcechars = NOWRAP_BREAK_CHARS;
		String[] entities = NOWRAP_ENTITIES;
	    
		// check first if the string contains characters for nowrap
		// so avoid unnecessary storing in String Buffer because
		// it is expensive operation.

		boolean containsChars = false;
		int ii = 0;
		while(true)
		{

			if(ii < aText.length())
			{
				start = aText.charAt( ii );
			}
			else
			{
				break;
			}

			boolean charFound = false;

			for(i = 0; i < sourcechars.length; i++)
			{
				char sourcechar = sourcechars[i];
				if(start == sourcechar)
				{
					charFound = true;
					break;
				}
			}

			if(charFound)
			{
				containsChars = true;
				break;
			}

			ii++;
		}

		

		if(containsChars)
		{
			// some special characters found
			// perform wrap
			StringBuffer buf = new StringBuffer( aText );
			while(true)
			{
				if(ii < buf.length())
				{
					start = buf.charAt( ii );
				}
				else
				{
					break;
				}
				for(i = 0; i < sourcechars.length; i++)
				{
					char sourcechar = sourcechars[i];
					if(start == sourcechar)
					{
						// The special character is overwritten with '&' and its entity name is
						// inserted after it. ii then skips the inserted text, so with the ii++
						// below it lands just past the entity. For example, "a b" becomes
						// "a&nbsp;b".
						buf.setCharAt( ii, AMPERSAND_CHAR );
						buf.insert( ii + 1, entities[i] );
						ii = ii + entities[i].length();
					}
				}
				ii++;
			}
			return buf.toString();
		}
	    else 
		{
			return aText;
		}
	}


	
	// *****************************************************    
	// utils for getting a translation for a given key
	// *****************************************************    

	public static String getMessage(PageContext pageContext, String key)
	{
		// Needs the Struts locale in the session. Unlike the overloads below, a missing locale
		// fails here with a NullPointerException instead of passing a null language on.
		Locale locale = (Locale) pageContext.getSession()
			.getAttribute(Globals.LOCALE_KEY);

		return Utilities.getMessage(key, locale.toString());
	}

	public static String getMessage(PageContext pageContext, String key, Object[] args)
	{
		Object locale = pageContext.getSession().getAttribute(Globals.LOCALE_KEY);
		String language = locale == null ? null : locale.toString();

		// args must really be a String[], since the cast fails for any other Object[] array. A
		// missing session locale passes a null language to Utilities.getMessage.
		return Utilities.getMessage(key, (String[]) args, language);
	}

	public static String getMessage(PageContext pageContext, String key, String param)
	{
		Object locale = pageContext.getSession().getAttribute(Globals.LOCALE_KEY);
		String language = locale == null ? null : locale.toString();

		// Here Utilities.getMessage takes the language before param, which is the reverse of the
		// order in the args overload.
		return Utilities.getMessage(key, language, param);    
	}

	/**
	 * 0 is treated as "no date" and gives "". Any other value is formatted with a medium date
	 * style and a short time style in the session's Struts locale.
	 */
	public static String formatDate(long dateInMillis, HttpSession session)
	{
		if(dateInMillis == 0)
			return "";
		Locale locale = (Locale) session
            	.getAttribute(Globals.LOCALE_KEY);
			        		
		return DateFormat.getDateTimeInstance(
			DateFormat.MEDIUM, DateFormat.SHORT, locale).format(
				new Date(dateInMillis));
	}

	public static String getSurveyUrl(HttpServletRequest request, long surveyId, String customId)
	{
		StringBuffer url = new StringBuffer( getSystemUrl(request) + "/" +
			getSurveyServletMapping() + "?" + getSurveyServletMapping() + "=");

		if (customId != null && !customId.equals("")) {
			url.append(customId);
		}
		else {
			url.append(surveyId);
		}
		return url.toString();
	}
	
	/**
	 * Works like getSurveyUrl, but the path is the poll mapping "ps" while the parameter name
	 * stays "s", giving for example ".../ps?s=42".
	 */
	public static String getPollUrl( HttpServletRequest request, long surveyId, String customId ) {
		
		StringBuffer url = new StringBuffer( getSystemUrl(request) + "/" +
				getPollServletMapping() + "?" + getSurveyServletMapping() + "=");

		if (customId != null && !customId.equals("")) {
			url.append(customId);
		}
		else {
			url.append(surveyId);
		}
		return url.toString();
	}

	/**
	 * Returns an HTML snippet of three script tags for embedding a poll. The first two load jQuery
	 * and survey.js from the system URL. The third calls the poll servlet with s set to customId,
	 * or to the numeric id if customId is empty, plus lang and tr when they are given. Example: id
	 * 42, no customId, lang "de" and no tracking id give a last src of "<system
	 * url>/ps?s=42&lang=de".
	 */
	public static String getPollSource(HttpServletRequest request, long surveyId, String customId,
			String trackingId, String lang) {
		
		String systemURL = getSystemUrl(request);
		String surveyIdentifier = (Utilities.isNullOrEmpty(customId) ? "" + surveyId : customId);
		
		StringBuffer url = new StringBuffer( systemURL + "/" +
				getPollServletMapping());

		Util.addUrlParameter(url, "s", surveyIdentifier, true );
		if( lang != null ) Util.addUrlParameter(url, "lang", lang, false );
		if ( !Utilities.isNullOrEmpty( trackingId ) ) {

			Util.addUrlParameter(url, "tr", trackingId, false );
		}

		String scriptJs = "<script type=\"text/javascript\" src=\"include/jquery/js/jquery-3.5.1.min.js\"></script>";
		// Turns the relative "include/..." path of the jQuery tag into an absolute one under
		// systemURL by replacing the first "include" in the tag.
		scriptJs = scriptJs.replaceFirst("include", "" + systemURL + "/include");
		
		return new StringBuffer(scriptJs).append("\n<script src='" ).
		append( systemURL ).append( "/include/survey.js' type=\"text/javascript\"></script>\n")
		.append("<script src='" ).
		append( url ).append( "' type=\"text/javascript\"></script>\n" ).toString(); 
	}
	
	/**
	 * The same "s" serves as the survey servlet path and as the survey-id parameter name in
	 * getSurveyUrl and getPollUrl.
	 */
	public static String getSurveyServletMapping()
	{
		return "s";
	}
	
	public static String getPollServletMapping() {
		
		return "ps"; 
	}

	public static String getChartServletMapping()
	{
		return "chart"; 
	}
                                          
	/**
	 * Example: reportId 7 and format 2 give "<system url>/rpt.do?a=rpt&rid=7&rft=2".
	 */
	public static String getReportUrl(HttpServletRequest request, long reportId, int format)
	{
		return getSystemUrl(request) + "/" + getRelativeReportFileUrl(reportId, format);
	}

	/**
	 * The path has no leading slash, which is why getReportUrl inserts "/" before it.
	 */
	public static String getRelativeReportFileUrl(long reportId, int format)
	{
		return "rpt.do?a=rpt&rid=" + reportId + "&rft=" + format;
	}

	public static String getSystemUrl(HttpServletRequest request)
	{
		String systemBaseUrl = SystemGlobals.getSystemBaseUrl();
 		
		if( systemBaseUrl != null && !systemBaseUrl.trim().equals("") ) {

			return systemBaseUrl;
		}
		else {

			String protocol = "http://";

			if ( request.isSecure() )
				protocol = "https://";

			int port = request.getServerPort();
			String portString;

			if ( port == 80 )
				portString = "";
			else
				portString = ":" + port;

			return protocol + request.getServerName() + portString +
					request.getContextPath();
		}
	}

	/**
	 * Maps task status strings to message keys. Null, "NOT SCHEDULED", "NOT_FOUND" and "STOPPED"
	 * all give the stopped text, and any status not listed gives "".
	 */
	public static String getTaskStatusMessage(String language, String status)
	{
		String sOut = "";

		if(status == null || status.equals("NOT SCHEDULED") || status.equals("NOT_FOUND"))
		{
			sOut = Utilities.getMessage("task.stopped", language);
		}
		else if(status.equals("RUNNING"))
		{
			sOut = Utilities.getMessage("task.running", language);
		}
		else if(status.equals("PENDING"))
		{
			sOut = Utilities.getMessage("task.pending", language);
		}
		else if(status.equals("COMPLETED"))
		{
			sOut = Utilities.getMessage("task.completed", language);
		}
		else if(status.equals("ERROR"))
		{
			sOut = Utilities.getMessage("task.error", language);
		}
		else if(status.equals("STOPPED"))
		{
			sOut = Utilities.getMessage("task.stopped", language);
		}

		return sOut;
	}

	/**
	 * Generate page navigation html using only >> << signs and numbers
	 */
	public static String getPages2(int startRow, int rsPerPage,
		long total, PageContext pageContext)
	{
		StringBuffer sb = new StringBuffer();
		// The page count is total divided by rsPerPage, rounded up, and startRow is 1-based.
		// Example: total 45 and rsPerPage 10 give 5 pages, and startRow 21 gives currentPage 3.
		// rsPerPage must not be zero. The links call the JavaScript functions goDir and goToPage,
		// which the page containing this HTML has to define.
		long pages = total/rsPerPage;

		if((total % rsPerPage) > 0)
			pages++;

		int currentPage = ((startRow -1)/ rsPerPage) + 1;

		sb.append("<table width=\"100%\"><tr><td valign=top width=\"1%\"><nobr>");
		sb.append(Util.getMessage(pageContext, "respondentList.pages")).append("&nbsp;</nobr></td>");
		sb.append("<td valign=top align=left width=\"99%\">");

		if(startRow > 1)
		{
			sb.append("<a href=\"javascript:goDir(-1)\">");
			sb.append(" <<</a>  ");
		}

		// With no rows the loop below draws nothing, so a lone [1] is shown instead.
		if(pages == 0)
		{
			sb.append("[").append(1).append("]");
		}

		for(int i = 0; i < pages; i++)
		{
			int pageStartRow = (rsPerPage * i) + 1;

			if((i + 1) == currentPage)
			{
				sb.append("[").append(i + 1).append("]");
			}
			else
			{
				sb.append("<a href=\"javascript:goToPage(");
				sb.append(pageStartRow).append(")\">");
				sb.append(i + 1).append("</a>");
			}

			sb.append(" ");
		}

		if(currentPage < pages)
		{
			sb.append("<a href=\"javascript:goDir(1)\">");
			sb.append(" >></a>");
		}

		sb.append("</td></tr></table>");
		return sb.toString();
	}

	/**
	 * Generate Page navigation html
	 */
	public static String getPages(int startRow, int rsPerPage,
		long total, PageContext pageContext)
	{
		StringBuffer sb = new StringBuffer();

		String doubleSp = "&nbsp;&nbsp;";
		String fontSt = " style=\" font-family:Verdana;font-size:7pt\" ";

		// Lists the numbered pages of the current decade and adds jump links of 10, 100, 1000 and
		// 10000 pages in each direction, plus first and last links. Trace with rsPerPage 10, total
		// 450 and startRow 371: pages is 45 and currentPage is 38. The decade runs from page 30 up
		// to 40, so pages 30 to 39 are listed with [38]. "<<10" goes to row 281 (page 29), "10>>"
		// to row 391 (page 40) and "last" to row 441.
		long pages = total/rsPerPage;

		if((total % rsPerPage) > 0)
			pages++;

		// currentPage: the current page number
		// e.g 3
		int currentPage = ((startRow -1)/ rsPerPage) + 1;

		// remainingPages: number of pages between the current page and
		// the last page (e.g. 2345)
		long remainingPages = pages - currentPage;

		// decade: is the current decade (e.g. 3 if the current page
		// is 37)
		long decade = currentPage/10;

		// decadeStart: is the lower limit for the current decade
		// e.g. 30 in case the current page is 37
		long decadeStart = decade * 10;

		// decadeEnd: the high limit for the current decade
		// e.g. 40 in case the current page is 37
		long decadeEnd = (decade + 1) * 10;

		// limit the decade end to the last page
		if(pages < decadeEnd)
		{ 
			// decadeEnd is exclusive in the loop below, so pages + 1 keeps the last page listed.
			// With 0 pages, decadeEnd becomes 1 and only the current page is shown.
			decadeEnd = pages + 1;
		}

		sb.append("<table width=\"100%\"><tr><td valign=top width=\"1%\"><nobr>");
		sb.append(Util.getMessage(pageContext, "respondentList.pages")).append("&nbsp;</nobr></td>");
		sb.append("<td valign=top align=left width=\"99%\">");

		// thousandDecades: 1000s for current page no. Example: if the current page is 3487
		// the value for thousandDecades will be 3
		long tenThousandDecades = currentPage/10000;
		long thousandDecades = currentPage/1000;
		long hundredDecades = currentPage/100;
		long tenDecades = currentPage/10;

		// link to the first page when past the first decade
		if(currentPage >= 10)
		{
			sb.append("<a href=\"javascript:goToPage(1)\"").append(fontSt).append(">");
			sb.append(Util.getMessage(pageContext, "respondentList.pages.first")).append("</a>").append(doubleSp);
		}

		if(tenThousandDecades > 0)
		{
			sb.append("<a href=\"javascript:goToPage(");
			long startRow1 =(decadeStart - 10000) * rsPerPage - rsPerPage + 1;
			// A jump back past the first page gives a negative row, so the row is clamped to 1.
			if(startRow1 < 0)
				startRow1 = 1;
			sb.append(startRow1).append(")\" ").append(fontSt);
			sb.append("><<").append("10000</a>").append(doubleSp);
		}

		if(thousandDecades > 0)
		{
			sb.append("<a href=\"javascript:goToPage(");
			long startRow1 =(decadeStart - 1000) * rsPerPage - rsPerPage + 1;
			if(startRow1 < 0)
				startRow1 = 1;
			sb.append(startRow1).append(")\"").append(fontSt);
			sb.append("><<").append("1000</a>").append(doubleSp);
		}
    
	    if(hundredDecades > 0)
		{
			sb.append("<a href=\"javascript:goToPage(");
			long startRow1 =(decadeStart - 100) * rsPerPage - rsPerPage + 1;
			if(startRow1 < 0)
				startRow1 = 1;
			sb.append(startRow1).append(")\"").append(fontSt);
			sb.append("><<").append("100</a>").append(doubleSp);
		}
    
    
		if(tenDecades > 0)
		{
			sb.append("<a href=\"javascript:goToPage(");
			// start row of the page before the current decade
			sb.append((decadeStart * rsPerPage) - (rsPerPage * 2) + 1);
			sb.append(")\"").append(fontSt);
			sb.append("><<").append("10</a>").append(doubleSp);
		}
        

		sb.append(doubleSp);

		long startWith;

		// The first decade starts at page 1 because there is no page 0; later decades start at
		// their round number, such as 30.
		if(decadeStart == 0)
		{
			startWith = 1;
		}
		else
		{
			startWith = decadeStart;
		}

		if(decadeEnd == 1)
		{
			sb.append("[").append(currentPage).append("]");
		}
		else
		{
			// Each listed page links to its own start row, rsPerPage * (i - 1) + 1; for example,
			// page 32 with 10 rows per page starts at row 311.
			for(long i = startWith; i < decadeEnd; i++)
			{
				long startRow1 = rsPerPage *(i - 1) + 1;
				if(i == currentPage)
				{
					sb.append("[").append(currentPage).append("]");
				}
				else
				{
					sb.append("<a href=\"javascript:goToPage(").append(startRow1).append(")\"");
					sb.append(fontSt).append(">");
					sb.append(i).append("</a>");
				}
				sb.append(" ");
			}
		}

		sb.append(doubleSp).append(doubleSp);

		long remainingTenThousand =(remainingPages/10000);
		long remainingThousand =(remainingPages/1000);
		long remainingHundred =(remainingPages/100);
		// remainingTen counts from decadeStart, not from currentPage, so "10>>" appears whenever
		// the next decade has at least one page. The larger jumps count remainingPages from the
		// current page.
		long remainingTen =(pages - decadeStart)/10;

		if(remainingTen > 0)
		{
			sb.append("<a href=\"javascript:goToPage(");
			sb.append((decadeEnd * rsPerPage) - rsPerPage + 1).append(")\"");
			sb.append(fontSt).append(">10>></a>");
			sb.append(doubleSp);
		}

		if(remainingHundred > 0)
		{
			sb.append("<a href=\"javascript:goToPage(");
			// Targets the start row of page decadeEnd + 90, for example page 130 when decadeEnd is
			// 40. The 1000 and 10000 jumps below use the same formula with 990 and 9990.
			long start = (decadeEnd + 91) * rsPerPage - rsPerPage * 2 + 1;
			sb.append(start).append(")\"").append(fontSt).append(">100>></a>");
			sb.append(doubleSp);
		}
   
		if(remainingThousand > 0)
		{
			sb.append("<a href=\"javascript:goToPage(");
			long start = (decadeEnd + 991) * rsPerPage - rsPerPage * 2 + 1;
			sb.append(start).append(")\"").append(fontSt).append(">1000>></a>");
			sb.append(doubleSp);
		}
    
		if(remainingTenThousand > 0)
		{
			sb.append("<a href=\"javascript:goToPage(");
			long start = (decadeEnd + 9991) * rsPerPage - rsPerPage * 2 + 1;
			sb.append(start).append(")\"").append(fontSt).append(">10000>></a>");
			sb.append(doubleSp);
		}

		// The last-page link is shown only while the current page is at least five pages before
		// the end.
		if(currentPage <= pages - 5)
		{
			sb.append("<a href=\"javascript:goToPage(")
			  .append((pages * rsPerPage) - rsPerPage + 1).append(")\"").append(fontSt).append(">");
			sb.append(Util.getMessage(pageContext, "respondentList.pages.last") )
			  .append("</a>").append(doubleSp);
		}
    
		sb.append("</td></tr></table>");

		return sb.toString();
	}


	/**
	 * Converts line breaks to &lt;br&gt; outside of &lt;pre&gt; blocks, leaving script content untouched.
	 */
	public static String displayLineBreaks(String text)
	{
		if(text == null || text.equals(""))
			return "";

		// Only the first script block is protected. Its text, from "<script " (a space must follow
		// the name) through the first "</script>", is swapped for a marker and put back at the
		// end, so its newlines stay unchanged. Any later script block is converted like ordinary
		// text. Null and "" return "".
		int jooxPo = text.toLowerCase().indexOf("<script ");
		int jooxPc = text.toLowerCase().indexOf("</script>");
		String s = "";
		String substituteStr = "###opinioTempJsText###";

		if (jooxPo > -1 && jooxPc > 0) {
			
			s = text.substring(jooxPo, jooxPc+9);
			String text1 = text.substring(0, jooxPo );
			String text2 = text.substring(jooxPc+9, text.length() );
			
			String tt = text1.concat( substituteStr );
			
			text = tt + text2;

		}
		
	    StringBuffer sb = new StringBuffer();   
	    int i = 0; 
	    
	    // Each round converts the text up to the next <pre>, copies the <pre>...</pre> block
	    // unchanged and jumps past its closing tag. When no complete pair remains, p1 and p2 are
	    // set to the text length, so the rest is converted and i moves beyond the end. The search
	    // is case-sensitive and only matches a bare "<pre>". Example: "a\nb<pre>c\nd</pre>" gives
	    // "a<br>b<pre>c\nd</pre>".
	    while ( i < text.length()) {
	    	
	    	int p1 =text.indexOf("<pre>", i); 
	    	int p2 =text.indexOf("</pre>", i); 
	    	String pre = "";
	    		   
	    	if (p1>=0 && p2>=0)
	    	{
	    		pre = text.substring(p1,p2+6);   // get <pre>..</pre>	  	    		    		
	    	} else {
	    		
	    		p1 = text.length();    // set everything to outside of the string length
	    		p2 = text.length();
   		}
	    	   	
	    		// all text before <pre>
	    	sb.append(displayAllLineBreaks(text.substring(i, p1)));
	    	sb.append(pre); // append text of <pre></pre>
	    	   	    	
	    	i = p2 + 6; // tag length = 6 </pre> 
	    }	
	    
	    String ret = sb.toString();
	    
	    // re-insert the javascript text, which was substituted above.
	    int substPo = ret.indexOf( substituteStr );

	    if (substPo > -1) {
	    	String text1 = ret.substring( 0, substPo );
	    	String text2 = ret.substring( substPo + substituteStr.length(), ret.length() );
	    	
	    	String tt = text1.concat( s );
			
	    	ret = tt + text2;
	    }

	    return ret;   
	}

	/**
	 * Replaces each "\n" with "<br>" and drops the newline itself; a "\r" before it is kept. Text
	 * with no newline is returned unchanged. Example: "a\nb\n" gives "a<br>b<br>".
	 */
	public static String displayAllLineBreaks(String text)
	{
		if(text == null || text.equals(""))
			return "";

		StringBuffer sb = new StringBuffer();

		int i = 0, pos = 0;
		boolean br = false;

		while(true)
		{ 
			int p =text.indexOf("\n", pos); 

			if(p >= 0)
			{
				br = true;                        
			}
			else
			{
				if(br)
				{
					appendRange(text, pos, text.length(), sb);
					break;
				}
				return text;
			}

			pos = p + 1;
			appendRange(text, i, p, sb);
			sb.append("<br>");
			i = pos;
		}

		return sb.toString();
	}

	/**
	 * Cuts text into chunks of exactly length characters joined by "<br>", with the remainder
	 * last. Example: "abcdefg" with length 3 gives "abc<br>def<br>g". When length divides the text
	 * evenly, as with "abcdef", the result ends with a trailing "<br>". length must be positive
	 * and text must not be null.
	 */
	public static String wrapLines(String text, int length)
	{
		int nlines = text.length() / length;

		StringBuffer sb = new StringBuffer();

		for(int i = 0; i < nlines; i++)
		{
			sb.append(text.substring(length * i, length *(i + 1)));
			sb.append("<br>");
		}

		sb.append(text.substring(length * nlines, text.length()));
		 
		return sb.toString();
	}

	/**
	 * Copies the characters of source from start (inclusive) to end (exclusive) into sb.
	 */
	private static void appendRange(String source,
		int start,
		int end,
		StringBuffer sb)
	{
		for(int i = start; i < end; i++)
			sb.append(source.charAt(i));
	}


	/**
	 * Drops everything from each '<' through the next '>'. A '<' with no later '>' is kept and
	 * scanning resumes after it, so "a<b>c" gives "ac" while "a<b" stays "a<b". When no '>' is
	 * found, indexOf returns -1, and adding 1 makes p1 zero, which selects the branch that keeps
	 * the '<'.
	 */
	public static String removeHTMLTags(String html)
	{
		if(html == null)
			return null;

		StringBuffer sb = new StringBuffer();
		int p, p1, pos = 0, leng;

		leng = html.length();

		while(true)
		{ 
			p = html.indexOf("<", pos);

			if(p < 0)
			{
				appendRange(html, pos, leng, sb);
				break;
			}

			p1 = html.indexOf(">", p + 1);
			p1 += 1;

			if(p1 > 0)
			{
				appendRange(html, pos, p, sb);
				pos = p1;
			}
			else
			{
				appendRange(html, pos, p + 1, sb);
				pos = p + 1;
			}
		}

		return sb.toString();
	} 

	public static String removeJavascriptTags(String html)
	{
		// Removes whole script elements, including the opening tag, the content and the closing
		// tag, and matches the tag name in any letter case. The lazy content match stops at the
		// first closing tag, so two blocks are removed separately and the text between them is
		// kept. A null input throws NullPointerException.
		html = html.replaceAll("<[sS][cC][rR][iI][pP][tT]\\b[^>]*>([\\s\\S]*?)<\\/[sS][cC][rR][iI][pP][tT]>",
			"");
		return html; 
	}

	/**
	 * Replaces each opening or closing script tag with one space and keeps the code between them
	 * as text, so "<script>x()</script>" becomes " x() ". The pattern is case-sensitive, so
	 * "<SCRIPT>" is not matched. Null is returned as null.
	 */
	public static String removeScriptTagsButLeaveContent(String input)
	{
		String regex = "<(/)?[ ]*script[^>]*>";

		Pattern pattern = Pattern.compile(regex);

		if(input != null)
		{
			Matcher matcher = pattern.matcher(input);
			StringBuffer sb = new StringBuffer( input.length() );
			while(matcher.find())
			{
				String replacement = " ";
				// quoteReplacement keeps the replacement literal, and appendReplacement copies the
				// text before each match ahead of it.
				matcher.appendReplacement(sb,
					Matcher.quoteReplacement( replacement ) );
			}
			matcher.appendTail(sb);
			input = sb.toString();
		}

		return input;
	}

	public static long retrieveLongValue(HttpServletRequest request,
		String paramName, long defaultValue)
	{
		// A request attribute takes precedence over the parameter of the same name, and the
		// attribute must be a Long. Any exception, such as a ClassCastException for an Integer
		// attribute, is swallowed and defaultValue is returned.
		long value = defaultValue;

		try
		{
			Long tmpValue =(Long) request.getAttribute(paramName);

			if(tmpValue == null)
			{
				value = getRequestLongValue(request, paramName, defaultValue);
			}
			else
			{
				value = tmpValue.longValue();
			}
		}
		catch(Exception e)
		{
		}

		return value;
	}

	public static String retrieveStringValue(HttpServletRequest request,
		String paramName,
		String defalultValue)
	{
		// The attribute is checked first, then the parameter. An empty parameter counts as missing
		// and gives defalultValue, but an empty attribute is returned as "". A non-String
		// attribute makes the cast fail, and the default is returned.
		String value = defalultValue;

		try
		{
			String requestValue = (String) request.getAttribute(paramName);

			if(requestValue == null)
			{
				requestValue = request.getParameter(paramName);

				if(!Utilities.isNullOrEmpty(requestValue))
				{
					value = requestValue;
				}
			}
			else
			{
				value = requestValue;
			}
		}
		catch(Exception e)
		{
		}

		return value;
	}

	/**
	 * Create url based on an ActionForward found in struts-config.xml
	 * 
	 * @parameter actionMapping
	 * @parameter forwardName
	 * @parameter getParameters: example: getParameters[0][0] = param1, getParameters[0][1] = value1,
	                                      getParameters[1][0] = param2, getParameters[1][1] = value2
	 */
	public static String createUrl(ActionMapping actionMapping,
		String forwardName,
		String[][] getParameters)
	{
		// The forward must exist, because a null result from findForward fails on getPath. Only
		// the first pair gets "?", so the forward path must not already contain a query. Example:
		// path "/list.do" with {{"sid","5"},{"q","a b"}} gives "/list.do?sid=5&q=a+b".
		ActionForward af = actionMapping.findForward(forwardName);
		StringBuffer url = new StringBuffer(af.getPath());

		if(getParameters != null)
		{
			for(int i = 0; i < getParameters.length; i++)
			{
				boolean firstParamIsSent = false;
				if(i == 0)
				{
					firstParamIsSent = true;
				}

				String[] param = getParameters[i];
				addUrlParameter(url, param[0], param[1], firstParamIsSent );
			}
		}

		return url.toString();
	}

	/**
	 * Appends "?" when firstParamIsSet is true, meaning this is the first parameter, and "&"
	 * otherwise, then "param=value". The name is written raw, and the value is URL-encoded with
	 * the system character encoding. A null value leaves "param=" with nothing after it. If the
	 * encoding name is not supported, the value is appended raw and a warning is logged.
	 */
	public static void addUrlParameter(StringBuffer url, String param, String value, 
			boolean firstParamIsSet) {

		if (firstParamIsSet)
			url.append("?");
		else
			url.append("&");
		
		url.append(param);
		url.append("=");

		if (value == null)
			url.append("");
		else {
			try {
				url.append(URLEncoder.encode( value, SystemGlobals.getCharacterEncoding()));
			} catch (UnsupportedEncodingException e) {
				url.append(value);
				log.warn( "Util.addUrlParameter(): unable to encode parameter "+param+" (UnsupportedEncodingException). Attach without encoding. " );
			}
		}
	}

	/**
	 * Writes the current request's parameters as hidden inputs, one per value. Names equal to
	 * "submit", and names starting with login, changePassword, sendPassword, confirm or the Struts
	 * token name, are left out. Names and values go through getEncodedString, so quotes and angle
	 * brackets are written as entities.
	 */
	public static void printHiddenParameters(HttpServletRequest req, JspWriter writer)
	{
		Enumeration params = req.getParameterNames();
		String paramName;
		String[] values;

		while(params.hasMoreElements())
		{
			paramName =(String) params.nextElement();

			if(!paramName.equals("submit") && !paramName.startsWith("login") &&
				!paramName.startsWith("changePassword") && !paramName.startsWith("sendPassword") &&
				!paramName.startsWith("confirm") &&
				!paramName.startsWith("org.apache.struts.taglib.html.TOKEN"))
			{
				values = req.getParameterValues(paramName);
	
				for(int i = 0; i < values.length; i++)
				{
					try
					{
						writer.print("<input type=hidden name=\"" +
							getEncodedString(paramName) + "\" value=\"" +
							getEncodedString(values[i])  + "\">\n");
					}
					catch(java.io.IOException ioe)
					{
						// An IOException from the JspWriter is rethrown unchanged, without a
						// throws clause.
						throw rethrow(ioe);
					}		 
				}
			}
		}
	}

	/**
	 * Builds the URL the way createUrl does and wraps it with name and listLabel in a
	 * MenuListItem. Here getParameters must not be null, and req is not read.
	 */
	public static MenuListItem createRecentItem(ActionMapping actionMapping,
		HttpServletRequest req, String name, String listLabel,
		String forwardName, String[][] getParameters)
	{
		ActionForward af = actionMapping.findForward(forwardName);
		StringBuffer url = new StringBuffer(af.getPath());

		for(int i = 0; i < getParameters.length; i++)
		{
			boolean firstParamIsSent = false;
			if(i == 0)
			{
				firstParamIsSent = true;
			}

			String[] param = getParameters[i];
			addUrlParameter(url, param[0], param[1],  firstParamIsSent);
		}

		return new MenuListItem(name, listLabel, url.toString());
	}

	/**
	 * The suffix check is case-sensitive, so "DATA.XML" is not treated as XML; isZipFile follows
	 * the same rule.
	 */
	public static boolean isXmlFile(String fileName)
	{
		if(fileName == null)
			return false;

		return fileName.endsWith(".xml");
	}

	/*Function return true if the file has Zip(i.e .zip) Extension*/
	public static boolean isZipFile(String fileName)
	{
		if(fileName == null)
			return false;

		return fileName.endsWith(".zip");
	}


	/**
	 * Set download file on HttpServletResponse
	 *
	 * @param response
	 * @param filePath
	 * @param fileName
	 */
	public static void setDownloadFile(HttpServletResponse response, String filePath, String fileName)
	{

		try
		{
			// The content type is guessed from fileName, not from the file's bytes, and the
			// disposition is always attachment. The other overload closes the stream opened here.
			setDownloadFile(response, new BufferedInputStream(new FileInputStream(filePath)),
				fileName, FileTypeManager.getInstance().guessContentType(fileName),
				"attachment");
		}
		catch(Throwable t)
		{
			throw rethrow(t);
		}        
	}

	/**
	 * Set download file on HttpServletResponse
	 *
	 * @param response
	 * @param in
	 * @param fileName
	 */
	public static void setDownloadFile(HttpServletResponse response, InputStream in,
		String fileName, String mimeType, String disposition)
	{
		try
		{
			if (log.isDebugEnabled())
				log.debug("Util.setDownloadFile() fileName = " +
					fileName + ", contentType = " + mimeType);

			// The name is rewritten and URL-encoded before it goes into the quoted filename
			// parameter.
			fileName = encodeFileName(fileName);

			// Headers must be added before the first byte is written, because a committed response
			// ignores later header changes.
			response.addHeader("Content-Disposition", disposition + ";filename=\"" + fileName + "\"");
			response.addHeader("Content-Type", mimeType);
			response.addHeader("Content-Transfer-Encoding", "binary");

			OutputStream out = response.getOutputStream();

			if (log.isDebugEnabled())
				log.debug("Util.setDownloadFile() write to stream.. ");
			try
			{
				// Copies in 4096-byte chunks until read returns -1, and the finally block closes
				// both streams even when a write fails.
				byte[] bytes = new byte[4096];
				int index = 0;
				while((index = in.read(bytes)) != -1)
				{
					out.write(bytes, 0, index);
				}
			}
			finally
			{
				if(in != null)
					in.close();

				out.close();
			}

			if (log.isDebugEnabled())
				log.debug("Util.setDownloadFile() writing complete. ");
		}
		catch(Throwable t)
		{
			// Any Throwable, checked or not, reaches the caller unchanged through rethrow.
			throw rethrow(t);
		}
	}

	/**
	 * Rewrite <code>fileName</code> replacing characters not accepted in file names and URL-encode it.
	 * <br/>
	 * Not accepted characters : <code>[\/:*"<>| ]</code>
	 * 
	 * @param fileName
	 * @return rewritten file name, or "file" if it is null or can not be encoded
	 */
	private static String encodeFileName(String fileName) {
		
		String encodedName = "file";

        if (fileName != null) {
        	// The regex replaces '/', ':', '*', double quote, '<', '>', '|' and space with '_'
        	// before encoding, so a space never turns into "+". Example: "my report:1.pdf" becomes
        	// "my_report_1.pdf".
        	try {
        		// Not accepted characters : [\/:*"<>| ]
        		encodedName = URLEncoder.encode(fileName.replaceAll("[\\/:*\"<>| ]", "_"), SystemGlobals.getCharacterEncoding());
        	}
        	catch (Exception e) {

        		log.warn("Unable to encode file name " + fileName);
        	}	
        }

        return encodedName;
	}
	
	/**
	 * Lists every time zone id known to the runtime as an OptionBean whose value is the id. The
	 * label shows the raw offset after the short GMT name in the user's language. Hours come from
	 * integer division and minutes from the absolute remainder, so -3.5 hours shows as "-3:30" and
	 * a whole-hour zone as "1:0". Daylight saving is not included in the offset.
	 */
	public static ArrayList getTimeZones(User2 user)
	{
		Date now = new Date();
		Locale locale = new Locale(user.getPreferences().getLanguage());
		ArrayList list = new ArrayList();

		// find GMT display
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		String gnt = gmt.getDisplayName(gmt.inDaylightTime(now),
			TimeZone.SHORT, locale);

		String[] timeZones = TimeZone.getAvailableIDs();

		for(int i = 0; i < timeZones.length; i++)
		{
			String id = timeZones[i];
			TimeZone tTimeZone = TimeZone.getTimeZone(id);
			int roff = tTimeZone.getRawOffset();
			long hours = roff /(60 * 60 * 1000);
			long min = Math.abs(roff /(60 * 1000L)) % 60;
			String label = "(" + gnt + " " + hours + ":" + min + ") " + id;
			OptionBean bean = new OptionBean(label, id);
			list.add(bean);
		}

		return list;
	}
	
	/**
	 * The keys are fixed strings, so any reader of the map must use "HttpRequest" and
	 * "HttpResponse" exactly.
	 */
	public static HashMap createPluginResources( HttpServletRequest req, HttpServletResponse resp)
	{
		HashMap resources = new HashMap();
		resources.put( "HttpRequest", req );
		resources.put( "HttpResponse", resp );

		return resources;
	}

	/**
	 * Return <code>classVal</code>, with <code>errorClassVal</code> added if the request
	 * holds any errors for <code>attribute</code>.
	 * 
	 * @param req			Request object holding the error structure
	 * @param attribute		The attribute to find errors for in error structure of <code>req</code>
	 * @param classVal		Normal style class name(s) of a form HTML field 
	 * @param errorClassVal	One or several error style class names to be added to <code>classVal</code>
	 * name if any errors are found for the <code>attribute</code>
	 * @return	<code>classVal</code> if no errors are found, otherwise <code>classVal</code>
	 * followed by <code>errorClassVal</code>
	 */
	public static String getFieldClass(HttpServletRequest req, String attribute, String classVal, String errorClassVal)
	{
		ActionMessages errors = (ActionMessages) req.getAttribute(Globals.ERROR_KEY);

		if(errors == null)
		{
			return classVal;
		}
	
	    Iterator iterator = errors.get(attribute);
	    
	    if(iterator != null && iterator.hasNext())
	    {
	    	return classVal + " " + errorClassVal;
	    }
	    else
	    {
	    	return classVal;
	    }	
	}


	/**
	 * This is a linear search with equals. A null array or val gives false, but a null element
	 * inside the array throws NullPointerException.
	 */
	public static boolean isPresent(String[] array, String val)
	{
		if(array == null || val == null)
		{ 
			return false;
		}

		for(int i = 0; i < array.length; i++)
		{
			if(array[i].equals(val))
			{
				return true;
			}
		}

		return false;
	}

	public static boolean isPresent(int[] array, int val )
	{
		if(array == null)
			return false;

		for(int i = 0; i < array.length; i++)
		{
			if(array[i] == val)
				return true;
		}

		return false;
	}

	/**
	 * Elements must be Strings; any other element fails the cast.
	 */
	public static boolean isPresent(ArrayList list, String val)
	{
		if(list == null || val == null)
		{ 
			return false;
		}

		for(int i = 0; i < list.size(); i++)
		{
			String str = (String) list.get(i);

			if(str.equals(val))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * @param defaultValue If true, a null or empty input <code>num</code> is rejected.
	 * @see java.lang.Integer#parseInt(String)
	 */
	public static boolean isPositiveInt(String num, boolean defaultValue)
	{
		if(Utilities.isNullOrEmpty(num))
			return !defaultValue;

		try
		{
			// Zero is accepted as well, because the test is >= 0, and values outside the int range
			// fail parsing and give false. Example: ("", false) gives true and ("-1", true) gives
			// false.
			return ((Integer.parseInt(num) >= 0) ? true : false);
		}
		catch(NumberFormatException nfe)
		{
			return false;
		}
	}

	/**
	 * @param defaultValue If true, a null input <code>num</code> is rejected.
	 * @see java.lang.Long#parseLong(String)
	 */
	public static boolean isLong(String num, boolean defaultValue)
	{
		if(num == null)
			return !defaultValue;

		// An empty string is not null, so it reaches parseLong and gives false whatever
		// defaultValue is.
		try
		{
			Long.parseLong(num);
		}
		catch(NumberFormatException nfe)
		{
			return false;
		}

		return true;
	}

	/**
	 * @param defaultValue If true, a null input <code>num</code> is rejected.
	 * @see java.lang.Double#parseDouble(String)
	 */
	public static boolean isDouble(String num, boolean defaultValue)
	{
		if(num == null)
			return !defaultValue;

		// parseDouble trims whitespace and accepts forms such as "1e3", "NaN" and "Infinity", and
		// all of these count as valid.
		try
		{
			Double.parseDouble(num);
		}
		catch(NumberFormatException nfe)
		{
			return false;
		}

		return true;
	}

	/**
	 * Returns true only when every character is in the 7-bit ASCII range. "" matches and gives
	 * true, and null throws.
	 */
	public static boolean isAnsii(String string)
	{
		Pattern p = Pattern.compile("\\p{ASCII}*");
		Matcher m = p.matcher(string);

		return m.matches();
	}

	
	/**
	 * The looked-up message is HTML-escaped. The Locale overload below differs only in how the
	 * language is passed.
	 */
	public static String getEncodedMessage(String key, String locale) {
		String mess = Utilities.getMessage(key, locale);
		
		return htmlEncode( mess );
	}
	
	public static String getEncodedMessage(String key, Locale locale) {
		String mess = Utilities.getMessage(key, locale);
		
		return htmlEncode( mess );
	}

	/**
	 * Null becomes "", so callers always get a string; printHiddenParameters relies on this for
	 * names and values.
	 */
	public static String getEncodedString( String str ) {
		
		if ( str == null) str = "";
		
		return htmlEncode( str );
	}

	/**
	 * Returns the number of bits set in <code>bits</code>.
	 */
	public static int getBitsSetNo(BitSet bits)
	{
		int count = 0;

		for(int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1))
		{
			count++;
		}

		return count;
	}

	/**
	 * Starts from getSurveyUrl, whose query already holds s, so lang, the current request's dt
	 * parameter when present, and tr are all joined with "&". tr always comes last and holds the
	 * label from RespondentManager.getSurveyLabel.
	 */
	public static String getPreviewSurveyURL(HttpServletRequest request, SurveyProxy survey, String lang)
	{
		long surveyId = survey.getSurveyId();
		StringBuffer url = new StringBuffer();
		url.append(getSurveyUrl(request, surveyId, survey.getCustomId()));

		if(!Utilities.isNullOrEmpty(lang))
		{
			addUrlParameter(url, "lang", lang, false);
		}

		String dt = getRequestStringValue(request, "dt", null);

		if(!Utilities.isNullOrEmpty(dt))
		{
			addUrlParameter(url, "dt", dt, false);
		}

		addUrlParameter(url, "tr", RespondentManager.getSurveyLabel(survey), false);

		return url.toString();
	}

	/**
	 * Piping is off when the edition check fails. When a survey is given, it is also off for
	 * content type 1 or when the survey's user lacks plugin feature access 61. A null survey only
	 * needs the edition check.
	 */
	public static boolean isPipingEnabled(SurveyProxy survey)
	{
		if(!SystemGlobals.hasEdition(2))
			return false;

		if(survey != null)
		{
			if(survey.getContentType() == 1)
				return false;

			if(!AccessControl.hasPluginFeatureAccess(survey.getUser(), 61))
				return false;
		}

		return true;
	}

	/**
	 * Converts ListItems to OptionBeans, with the name as label and the id as a string value. A
	 * null list returns null rather than an empty array.
	 */
	public static OptionBean[] toOptionBeans(ArrayList items)
	{
		if(items == null)
			return null;

		OptionBean[] beans = new OptionBean[items.size()];

		for(int i = 0; i < items.size(); i++)
		{
			ListItem item = (ListItem) items.get(i);
			beans[i] = new OptionBean(item.getListItemName(), "" + item.getListItemId());
		}

		return beans;
	}

	/**
	 * Sets an Expires value in the past and no-store and no-cache directives. The second
	 * Cache-Control value uses addHeader, so it is added alongside the first instead of replacing
	 * it.
	 */
	public static void setResponseHeaderNoCache(HttpServletResponse response)
	{
		response.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		response.addHeader("Cache-Control", "post-check=0, pre-check=0");
		response.setHeader("Pragma", "no-cache");
	}

	public static String toString( int value ) {

		return "" + value;
	}

	public static String getClusterIPIfEnabled() {

		// Returns "" unless Utilities.isTrue accepts the showClusterId property; otherwise it
		// returns " (key)", and a null system key shows as empty parentheses.
		if ( !Utilities.isTrue( SystemGlobals.getProperty( "bridalix.survey.showClusterId" ) ) ) {
			return "";
		}

		String clusterId = SystemGlobals.getSystemKey();

		if ( clusterId == null ) {
			clusterId = "";
		}
		
	    return " (" + clusterId + ")";
	}
	
	/**
	 * Uses binary units and at most one fraction digit, formatted for the locale. The test is
	 * strictly greater than 1024, so 1024 prints "1024 B" while 1536 prints "1.5 KB" ("1,5" in a
	 * comma-decimal locale). 1024*1024*1024 is 1073741824, which still fits in an int, and zero or
	 * negative sizes are printed in B.
	 */
	public static String formatBytes( long size, Locale locale ){
		NumberFormat nf = NumberFormat.getInstance( locale );
		nf.setMaximumFractionDigits(1);
		if ( size > 1024) {
			if (size < 1024*1024) {
				return nf.format(size/1024f) + " " + "KB";
			} else if (size < 1024*1024*1024) {
				return nf.format(size/(1024*1024f)) + " " + "MB";
			} else {
				return nf.format(size/(1024*1024*1024f)) + " " + "GB";
			}
		}
		return size+" " + "B";
	}


	/**
	 * Format a <code>time</code> in millisecond to a string
	 * of days, hours, minutes and seconds.
	 *
	 * @param time Time in millisecond to format
	 * @param locale
	 * @return String of days, hours, minutes and seconds
	 */
	public static String formatElapsedTime(long time, Locale locale) {

		long s, m, h, d;
		
		// All four units are always printed, including zeros, and each uses the singular message
		// key only when its count is exactly 1. Example: 90061000 ms is 1 day, 1 hour, 1 minute
		// and 1 second. Milliseconds below one second are dropped.
		s = (time / 1000) % 60;
		m = (time / (60 * 1000)) % 60;
		h = (time / (60 * 60 * 1000)) % 24;
		d = (time / (24 * 60 * 60 * 1000));
		
		String sDay = (d == 1) ? Utilities.getMessage("global.day", locale) : Utilities.getMessage("global.days", locale);
		String sHour = (h == 1) ? Utilities.getMessage("global.hour", locale) : Utilities.getMessage("global.hours", locale);
		String sMinute = (m == 1) ? Utilities.getMessage("global.minute", locale) : Utilities.getMessage("global.minutes", locale);
		String sSec = (s == 1) ? Utilities.getMessage("global.second", locale) : Utilities.getMessage("global.seconds", locale);

		return d + " " + sDay + " " +
				h + " " + sHour + " " +
				m + " " +  sMinute + " " +
				s + " " + sSec;
	}
	
	public static String formatElapsedTimeMillis(long time, String language, boolean short_format) {
		
		// 0 and -1 both mean "never". Only non-zero days, hours, minutes and seconds are printed,
		// separated by single spaces, but milliseconds are always appended. The short format uses
		// d, h, m, s and ms with no space before the unit, so 3723004 gives "1h 2m 3s 4ms" and
		// 5000 gives "5s 0ms".
		if (time == 0 || time == -1)
			return Utilities.getMessage( "global.never", language );
		
		StringBuilder timestamp = new StringBuilder();
	    long sec, min, hours, days, ms;
	    String v = short_format ? "" : " ";

	    days = (time/(24*60*60*1000));
	    String dtxt = short_format ? "d" : days == 1 ? Utilities.getMessage("global.day", language) : Utilities.getMessage("global.days", language);
	    if (0 < days) {
	    	timestamp.append(days).append(v).append(dtxt);
	    }
	    hours = (time / (60 * 60 * 1000)) % 24;
	    String horatxt = short_format ? "h" : hours == 1 ? Utilities.getMessage("global.hour", language) : Utilities.getMessage("global.hours", language);
	    if (0 < hours) {
		    timestamp.append( ( 0 < timestamp.length() ? " " : "" ));
		    timestamp.append(hours).append(v).append(horatxt);
	    }
	    min = (time / (60 * 1000)) % 60;
	    String minuten = short_format ? "m" : min == 1 ? Utilities.getMessage("global.minute", language) : Utilities.getMessage("global.minutes", language);
	    if (0 < min) {
		    timestamp.append( ( 0 < timestamp.length() ? " " : "" ));
		    timestamp.append(min).append(v).append(minuten);
	    }
	    sec = (time / 1000) % 60;
	    String sekunden = short_format ? "s" : sec == 1 ? Utilities.getMessage("global.second", language) : Utilities.getMessage("global.seconds", language);
	    if (0 < sec) {
		    timestamp.append( ( 0 < timestamp.length() ? " " : "" ));
		    timestamp.append(sec).append(v).append(sekunden);
	    }
	    ms = time % 1000;
	    String millisekunden = short_format ? "ms" : ms == 1 ? Utilities.getMessage("global.millisecond", language) : Utilities.getMessage("global.milliseconds", language);
	    timestamp.append( ( 0 < timestamp.length() ? " " : "" ));
	    timestamp.append(ms).append(v).append(millisekunden);
	    
		return timestamp.toString();
	}

	/**
	 * Returns a human-readable string of bytes according to SI standard.
	 * 
	 * @param bytes size
	 * @return string with readable digits according to SI standard
	 */
	public static String humanReadableByteCountSI( long bytes ) {
		// Values below 1000 in magnitude are printed as plain bytes. Each loop pass divides by
		// 1000 and moves to the next prefix, starting at k. The 999_950 bound moves a value that
		// would round up to "1000.0" on to the next unit, so 999950 gives "1.0 MB" and not "1000.0
		// kB". Example: 1500 gives "1.5 kB", with the decimal separator taken from the default
		// locale.
		if (-1000 < bytes && bytes < 1000) {
		    return bytes + " B";
		}
		CharacterIterator ci = new StringCharacterIterator("kMGTPE");
		while (bytes <= -999_950 || bytes >= 999_950) {
			bytes /= 1000;
		    ci.next();
		}
		return String.format("%.1f %cB", bytes / 1000.0, ci.current());
	}

	/**
	 * Returns a human-readable string of bytes according to ‘IEC standard for binary prefixes’.
	 * 
	 * @param bytes size
	 * @return string with readable digits according to ‘IEC standard for binary prefixes’
	 */
	public static String humanReadableByteCountBin(long bytes) {
	    // Math.abs cannot negate Long.MIN_VALUE, so that one value is mapped to Long.MAX_VALUE
	    // first. Values below 1024 bytes are printed as they are. Example: 2048 gives "2.0 KiB"
	    // and 1536 gives "1.5 KiB". The input's sign is restored before formatting.
	    long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
	    if (absB < 1024) {
	        return bytes + " B";
	    }
	    long value = absB;
	    CharacterIterator ci = new StringCharacterIterator("KMGTPE");
	    for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
	        value >>= 10;
	        ci.next();
	    }
	    value *= Long.signum(bytes);
	    return String.format("%.1f %ciB", value / 1024.0, ci.current());
	}

	public static String convertFromISOtoUTF( String isoString ){
		
		String out = null;
	    // Re-reads the string's ISO-8859-1 bytes in the system character encoding; with UTF-8 as
	    // that encoding, "Ã©" becomes "é". Characters above U+00FF cannot be encoded in ISO-8859-1
	    // and turn into '?'. Null and "" are returned unchanged.
	    if (null != isoString && !isoString.equals(""))
	    {
	    	try
	    	{
	    		// get back to bytes:
	    		byte[] bytes = isoString.getBytes("ISO-8859-1");
	    		// decode to Unicode
	    		 out = new String(bytes, SystemGlobals.getCharacterEncoding());
	    	}
	    	catch(java.io.UnsupportedEncodingException ex)
	    	{
	    		throw new RuntimeException(ex);
	    	}
	    } else {
	    	out = isoString;
	    }
	    
	    return out;
	}


	/**
	 * Convert from ISO-8859-1 to cp1252
	 *
	 * @param isoString	String in ISO-8859-1
	 *
	 * @return String in cp1252 
	 */
	public static String convertFromISOtoCP1252( String isoString ){
		
		// Does nothing unless the system encoding is exactly "ISO-8859-1". In that case the
		// Latin-1 bytes are re-read as windows-1252, so bytes 0x80 to 0x9F become printable
		// characters such as the euro sign instead of control codes.
		if ( !SystemGlobals.getCharacterEncoding().equals( "ISO-8859-1" ) ) {

			return isoString;
		}

		String out = null;
	    if (null != isoString && !isoString.equals(""))
	    {
	    	try
	    	{
	    		// get back to bytes:
	    		byte[] bytes = isoString.getBytes("ISO-8859-1");
	    		// decode to Unicode
	    		 out = new String(bytes, "CP1252" );
	    	}
	    	catch(java.io.UnsupportedEncodingException ex)
	    	{
	    		throw new RuntimeException(ex);
	    	}
	    } else {
	    	out = isoString;
	    }
	    
	    return out;
	}

	/**
	 * Takes the first plugin registered for ILogin and gives it the current response and request
	 * before returning it. With none registered, the result is null.
	 */
	public static ILogin getLoginPlugin( HttpServletRequest request, HttpServletResponse response ) {

		ILogin plugin = null;
		ArrayList loginPlugins = PluginManager.getPluginsByInterface( ILogin.class.getName() );
		if ( loginPlugins != null && loginPlugins.size() != 0 ) {

			plugin = ( ILogin ) loginPlugins.get( 0 );
			plugin.setResponse( response );
			plugin.setRequest( request );
		}
		return plugin;
	}

	/**
	 * Creates a FIFOMenuList with argument 10 and fills it from RecentItemDB rows, walking the
	 * list from its last row to its first. Each row is a String array of name, label, url,
	 * resource id and resource type. The id and type are parsed, and a non-numeric value there
	 * throws out of this method. A database failure is logged and leaves the menu empty, but the
	 * menu still gets userId as its id.
	 */
	public static FIFOMenuList loadRecentItems( long userId ) {

		FIFOMenuList items = new FIFOMenuList( 10 );
		ArrayList list = null;
		try {

			list = new RecentItemDB().loadRecentItems( userId );
		}
		catch ( Exception e ) {

			Utilities.logException( null, e, "LoginAction.loadRecentItems() user " + userId );
		}

		if ( list != null ) {

			String[] arr;
			String name;
			String label;
			String url;
			long rId;
			int rType;

			for ( int i = list.size() - 1; i >= 0; i-- ) {

				arr = ( String[] )list.get( i );
				name = arr[0];
				label = arr[1];
				url = arr[2];
				rId = Long.parseLong( arr[3] );
				rType = Integer.parseInt( arr[4] );

				MenuListItem item = new MenuListItem( name, label, url );
				item.setResourceId( rId );
				item.setResourceType( rType );

				items.add( item );
			}
		}
		items.setId( userId );
		return items;
	}
	
	/**
	 * Returns the value of the first cookie with exactly this name. No cookies, a null or empty
	 * name, or no match all give null.
	 */
	public static String getCookieValue(HttpServletRequest request, String cookieName) {
		
		Cookie[] cookies = request.getCookies();
		if ( cookies != null && cookieName != null && cookieName.length() != 0) {

	    	for (int i=0; i< cookies.length; i++) {

	    		if ( cookies[i].getName().equals( cookieName ) ) {
	    			return cookies[i].getValue();
	    		}
	    	}
		}
		
		return null;
	}

	/**
	 * Rethrows <code>thrown</code> without declaring it as a checked exception.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Type erasure turns the cast into a no-op, so a checked exception passes through without
		// the compiler requiring a throws clause. The method never returns normally; the
		// RuntimeException return type lets callers write "throw rethrow(t)" so the compiler sees
		// that branch end.
		throw (T) thrown;
	}
}
