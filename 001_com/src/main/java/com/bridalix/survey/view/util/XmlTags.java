/*
 * Holds fixed strings that callers join to build XML replies: an XML declaration, paired start and
 * end tags for item lists, info and result messages, folder listings, and CDATA sections. Start
 * strings carry leading tabs that match their nesting depth. Some end strings add a newline, while
 * others leave line breaks to the caller.
 */
package com.bridalix.survey.view.util;

import com.bridalix.survey.business.SystemGlobals;

import strings.Strings;

/**
 * Class containing Strings used when building XML messages.
 */
public class XmlTags {
	
   	/**
   	 * This is built once when the class initializes, with SystemGlobals.getCharacterEncoding()
   	 * placed between two fixed strings. A later change to that encoding is therefore not reflected
   	 * here.
   	 */
   	public static final String xmlDeclaration = Strings.get(537527)
   		+ SystemGlobals.getCharacterEncoding() + Strings.get(537558)
   		+ Strings.get(398556);

   	public static final String itemsStart = "<items>\n";
	
	public static final String itemsEnd = "</items>\n";
	
	/**
	 * Tabs mark depth: items at zero, item at one, and label and value at two. labelEnd and
	 * valueEnd carry no tabs because they follow the content on the same line.
	 */
	public static final String itemStart = "\t<item>\n";
	
	public static final String labelStart = "\t\t<label>";
	
	public static final String valueStart = "\t\t<value>";

	public static final String labelEnd = "</label>\n";
	
	public static final String valueEnd = "</value>\n";
	
	public static final String itemEnd = "\t</item>\n";

	public static final String infoStart = "<info>";
	
	public static final String infoEnd = "</info>";
	
	public static final String msgStart = "<msg>";
	
	public static final String msgEnd = "</msg>";
	
	public static final String iconStart = "<icon>";
	
	public static final String iconEnd = "</icon>";

	public static final String paramNameStart = "<paramName>";
	
	public static final String paramNameEnd = "</paramName>";
	
	public static final String paramValueStart = "<paramValue>";
	
	public static final String paramValueEnd = "</paramValue>";

	public static final String hashMark = "#";

	/**
	 * The tag name is composed from hashMark, so the start and end strings change with it.
	 */
	public static final String valueHashStart = "\t\t<value" + hashMark + ">";
	
	public static final String valueHashEnd = "</value" + hashMark + ">\n";

	public static final String resultStart = "<result>";
	
	public static final String resultEnd = "</result>";
	
	public static final String codeStart = "\t<code>";
	
	public static final String codeEnd = "</code>";
	
	public static final String resultDetailStart = "\t<resultDetail>";
	
	public static final String resultDetailEnd = "</resultDetail>";
	
	public static final String dataStart = "\t<data>";
	
	public static final String dataEnd = "\t</data>";
	
	public static final String folderContentStart = "\t\t<folderContent>";
	
	public static final String folderContentEnd = "\t\t</folderContent>";
	
	/**
	 * Survey, poll and folder entries sit at depth three inside folderContent at depth two, with
	 * id and name at depth four.
	 */
	public static final String surveyStart = "\t\t\t<survey>";
	
	public static final String surveyEnd = "\t\t\t</survey>";
	
	public static final String pollStart = "\t\t\t<poll>";
	
	public static final String pollEnd = "\t\t\t</poll>";
	
	public static final String folderStart = "\t\t\t<folder>";
	
	public static final String folderEnd = "\t\t\t</folder>";
	
	public static final String idStart = "\t\t\t\t<id>";
	
	public static final String idEnd = "</id>";
	
	public static final String nameStart = "\t\t\t\t<name>";
	
	public static final String nameEnd = "</name>";
	
	/**
	 * Text between these two strings is not parsed as markup. Under the XML standard, a "]]>"
	 * inside the content ends the section early.
	 */
	public static final String cdataStart = "<![CDATA[";
	
	public static final String cdataEnd = "]]>";
	
	public static final String xmlUrlStart = "\t<xmlUrl>";
	
	public static final String xmlUrlEnd = "</xmlUrl>";
	
	/**
	 * These are declared as Object, so callers need a cast or string concatenation to use them as
	 * text.
	 */
	public static final Object extraTagOne = Strings.get(537579);

	public static final Object extraTagTwo = Strings.get(537597);

	public static final String sizeStart = "\t<size>";

	public static final String sizeEnd = "</size>";
	
	
}
