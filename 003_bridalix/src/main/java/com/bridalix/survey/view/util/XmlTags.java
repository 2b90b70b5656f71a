/*
 * Supplies fixed XML fragments that other code joins into documents: an XML declaration, item
 * lists with label and value entries, result blocks holding folders, surveys and polls, and CDATA
 * wrappers. Leading tabs in a fragment set its indentation level, and fragments that end a line
 * carry their own newline. The output is laid out correctly only if callers join the pieces in the
 * matching order.
 */
package com.bridalix.survey.view.util;

import com.bridalix.survey.business.SystemGlobals;

public class XmlTags {
		/**
		 * This is not a compile-time constant because it calls SystemGlobals, so the encoding is
		 * read once when this class is initialized. A later change to that setting does not show
		 * up in this header.
		 */
		public final static String xmlHeader = "<?xml version=\"1.0\" encoding=\"" + SystemGlobals.getCharacterEncoding() + "\" standalone=\"yes\"?>\n";
		public final static String itemsOpen = "<items>\n";
		public final static String itemsClose = "</items>\n";
		public final static String itemOpen = "\t<item>\n";
		public final static String labelOpen = "\t\t<label>";
		public final static String valueOpen = "\t\t<value>";
		public final static String labelClose = "</label>\n";
		public final static String valueClose = "</value>\n";
		public final static String itemClose = "\t</item>\n";
		public final static String infoOpen = "<info>";
		public final static String infoClose = "</info>";
		public final static String msgOpen = "<msg>";
		public final static String msgClose = "</msg>";
		public final static String iconOpen = "<icon>";
		public final static String iconClose = "</icon>";
		public final static String paramNameOpen = "<paramName>";
		public final static String paramNameClose = "</paramName>";
		public final static String paramValueOpen = "<paramValue>";
		public final static String paramValueClose = "</paramValue>";
		
		public final static String hash = "#";
		/**
		 * The # is part of the tag text as built, giving <value#> and </value#> with the same
		 * indentation and line ending as the plain value tags.
		 */
		public final static String valueHashOpen = "\t\t<value" + hash + ">";
		public final static String valueHashClose = "</value" + hash + ">\n";	
	
		public final static String resultOpen = "<result>";
		public final static String resultClose = "</result>";
		public final static String codeOpen = "\t<code>";
		public final static String codeClose = "</code>";	
		public final static String resultDetailOpen = "\t<resultDetail>";
		public final static String resultDetailClose = "</resultDetail>";	
		/**
		 * Indentation grows by one tab per level: data at one, folderContent at two, survey, poll
		 * and folder at three, and id and name at four.
		 */
		public final static String dataOpen = "\t<data>";
		public final static String dataClose = "\t</data>";	
		public final static String folderContentOpen = "\t\t<folderContent>";
		public final static String folderContentClose = "\t\t</folderContent>";	
		public final static String surveyOpen = "\t\t\t<survey>";
		public final static String surveyClose = "\t\t\t</survey>";
		public final static String pollOpen = "\t\t\t<poll>";
		public final static String pollClose = "\t\t\t</poll>";
		public final static String folderOpen = "\t\t\t<folder>";
		public final static String folderClose = "\t\t\t</folder>";
		public final static String idOpen = "\t\t\t\t<id>";
		public final static String idClose = "</id>";
		public final static String nameOpen = "\t\t\t\t<name>";
		public final static String nameClose = "</name>";	
		/**
		 * Text placed between these two needs no escaping of < or &. It must not itself contain
		 * ]]>, which would end the section early.
		 */
		public final static String cdataOpen = "<![CDATA[";
		public final static String cdataClose = "]]>";
		public final static String xmlUrlOpen = "\t<xmlUrl>";
		public final static String xmlUrlClose = "</xmlUrl>";
		/**
		 * These are declared as Object though they hold strings. Concatenation and append calls
		 * still produce the tag text, but passing them where a String is required needs a cast.
		 */
		public final static Object relativeXmlUrlOpen = "\t<relativeXmlUrl>";
		public final static Object relativeXmlUrlClose = "</relativeXmlUrl>";
		public final static String sizeOpen = "\t<size>";
		public final static String sizeClose = "</size>";
		
}
