package com.bridalix.survey.view.util;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

/**
 * Methods for building generated Xml responses.
 */
public class XmlResponses {

	/**
	 * Return an Item xml string with embedded resources.
	 * 
	 * @param resources
	 * @param noItemsFoundKey
	 *            When the resources is empty this is passed as parameter to the
	 *            "no items in list" message.
	 */
	public static StringBuffer buildItemsXml(ArrayList resources, String noItemsFoundKey) {
		StringBuffer itemXml = new StringBuffer();

		itemXml.append(XmlTags.xmlHeader );
		itemXml.append("<items>\n");

		// A null or empty list still produces an items document. It holds one item whose label is
		// the "no items in list" message, with noItemsFoundKey as its parameter.
		if (resources == null || resources.size() <= 0) {
			ResourceBean resource = new ResourceBean();
			resource.setResourceName(Utilities.getMessage("global.noItemsInList", noItemsFoundKey));
			appendResourceItem(itemXml, resource);
		} else {
			for (int i = 0; i < resources.size(); i++) {
				// Every element must be a ResourceBean; any other type throws ClassCastException
				// here.
				appendResourceItem(itemXml, (ResourceBean) resources.get(i));
			} // end of for
		}
		itemXml.append("</items>\n");

		return itemXml;
	}

	/**
	 * Use this method to generate the xml for a single item.
	 */
	public static StringBuffer buildSingleItemXml(String itemLabel) {
		StringBuffer itemXml = new StringBuffer();
		itemXml.append(XmlTags.xmlHeader);
		itemXml.append("<items>\n");
		ResourceBean resource = new ResourceBean();
		resource.setResourceName(itemLabel);
		appendResourceItem(itemXml, resource);
		itemXml.append("</items>\n");
		return itemXml;
	}

	/**
	 * Appends 1 item to the xml string buffer for the specified resource.
	 * 
	 * @param sb
	 * @param resource
	 */
	public static void appendResourceItem(StringBuffer sb, ResourceBean resource) {
		sb.append("\t<item>\n");
		sb.append("\t\t<label>");
		sb.append("<![CDATA[");
		// The label is HTML-encoded first and then wrapped in CDATA.
		sb.append(Util.htmlEncode(resource.getResourceName()));
		sb.append("]]>");
		sb.append("</label>\n");
		sb.append("\t\t<value>");
		sb.append(resource.getResourceId());
		sb.append("</value>\n");
		sb.append("\t</item>\n");
	}

	public static void appendLabelValueItem(StringBuffer sb, String label, String value) {
		sb.append("\t<item>\n");
		sb.append("\t\t<label>");
		sb.append("<![CDATA[");
		sb.append(Util.htmlEncode(label));
		sb.append("]]>");
		sb.append("</label>\n");
		sb.append("\t\t<value>");
		sb.append("<![CDATA[");
		sb.append(Util.htmlEncode(value));
		sb.append("]]>");
		sb.append("</value>\n");
		sb.append("\t</item>\n");
	}

	/**
	 * Appends 1 item with numbered value tags (value0, value1, ...).
	 * 
	 * @param label
	 * @param values
	 */
	public static void appendListValueItem(StringBuffer sb, String label, StringList values) {
		sb.append("\t<item>\n");
		sb.append("\t\t<label>");
		sb.append("<![CDATA[");
		sb.append(Util.htmlEncode(label));
		sb.append("]]>");
		sb.append("</label>\n");

		for (int i = 0; values != null && i < values.size(); i++) {
			// Builds the numbered tag from the index, e.g. i = 2 gives "\t\t<value2>". A null or
			// empty list gives an item with only a label.
			String valueTagOpen = "\t\t<value#>".replaceAll("#", "" + i);
			sb.append(valueTagOpen);
			sb.append("<![CDATA[").append(Util.htmlEncode(values.get(i))).append("]]>");
			String valueTagClose = "</value#>\n".replaceAll("#", "" + i);
			sb.append(valueTagClose);
		}

		sb.append("\t</item>\n");
	}

	/*************************** Info ****************************/
	/**
	 * 
	 * Create the message and icon Xml for the passed in message key.
	 * 
	 * @param messageKey  key used to load the message from resource
	 * @param iconUrl
	 * @param messageParam
	 */
	public static String messageInfoXml(String messageKey, String iconUrl, String messageParam) {
		StringBuffer sb = new StringBuffer();
		sb.append(XmlTags.xmlHeader);
		sb.append("<info>");
		sb.append("<msg>");
		sb.append("<![CDATA[");
		// The message is loaded from messageKey with messageParam, HTML-encoded and wrapped in
		// CDATA.
		sb.append(Util.htmlEncode(Utilities.getMessage(messageKey, messageParam)));
		sb.append("]]>");
		sb.append("</msg>");
		sb.append("<icon>");
		sb.append(iconUrl);
		sb.append("</icon>");
		sb.append("</info>");
		return sb.toString();
	}

	/**
	 * Uses messageKey and messageParam to retrieve message which is used for
	 * resultDetail in generated xml.
	 * <p>
	 * Calls method buildResultXml();
	 * 
	 * @param code
	 * @param messageKey
	 * @param messageParam
	 * @param extraXml
	 */
	public static String resultXmlFromMessage(int code, String messageKey, String messageParam, String extraXml) {
		String detail = Utilities.getMessage(messageKey, messageParam);
		return buildResultXml(code, detail, extraXml);
	}

	/**
	 * Create a very simple "wrapper" Xml string for the passed info.
	 * 
	 * @param detail
	 * @param extraXml
	 */
	public static String buildResultXml(int code, String detail, String extraXml) {
		StringBuffer sb = new StringBuffer();
		sb.append(XmlTags.xmlHeader);
		sb.append("<result>").append("\n");
		sb.append("\t<code>").append(code).append("</code>").append("\n");
		// The resultDetail element is left out when detail is null or empty; the code element is
		// always written.
		if (!Utilities.isNullOrEmpty(detail)) {
			sb.append("\t<resultDetail>").append(detail).append("</resultDetail>").append("\n");
		}
		if (!Utilities.isNullOrEmpty(extraXml)) {
			// extraXml is inserted verbatim inside the result element, so the caller must pass
			// well-formed XML.
			sb.append(extraXml);
		}
		sb.append("</result>");
		return sb.toString();
	}

	/**
	 * Builds the folder content xml for the passed surveys, polls and folders.
	 */
	public static String folderContentXml(ArrayList surveys, ArrayList polls, ArrayList folders) {
		// Returns a fragment without the XML header, to be placed inside a larger document.
		StringBuffer sb = new StringBuffer();

		sb.append("\t<data>").append("\n");
		{
			final String contentOpen = "\t\t<folderContent>";
			final String contentClose = "\t\t</folderContent>";
			sb.append(contentOpen).append("\n");

			String modOpen = "\t\t\t<survey>";
			String modClose = "\t\t\t</survey>";
			// Entries are always written in this order: surveys, then polls, then folders.
			appendFolderEntries(surveys, modOpen, modClose, sb);

			modOpen = "\t\t\t<poll>";
			modClose = "\t\t\t</poll>";
			appendFolderEntries(polls, modOpen, modClose, sb);

			modOpen = "\t\t\t<folder>";
			modClose = "\t\t\t</folder>";
			appendFolderEntries(folders, modOpen, modClose, sb);

			sb.append(contentClose).append("\n");
		}
		sb.append("\t</data>").append("\n");
		return sb.toString();
	}

	private static void appendFolderEntries(ArrayList resources, String modOpen, String modClose, StringBuffer sb) {
		// A null or empty list adds nothing, so folderContent may be empty.
		if (resources != null && resources.size() > 0) {
			for (int i = 0; i < resources.size(); i++) {
				// Every element must be a ListItem.
				ListItem li = (ListItem) resources.get(i);
				final long id = li.getListItemId();
				final String name = li.getListItemName();
				sb.append(modOpen).append("\n");
				sb.append("\t\t\t\t<id>").append(id).append("</id>").append("\n");
				sb.append("\t\t\t\t<name>").append("<![CDATA[").append(name).append("]]>").append("</name>")
						.append("\n");
				sb.append(modClose).append("\n");
			}
		}
	}

	/**
	 * 
	 * Create the message and icon Xml for the passed in message key, with the
	 * displaySearch parameter set to true.
	 * 
	 * @param messageKey  key used to load the message from resource
	 * @param iconUrl
	 * @param messageParam
	 */
	public static String searchInfoXml(String messageKey, String iconUrl, String messageParam) {
		StringBuffer sb = new StringBuffer();
		sb.append(XmlTags.xmlHeader);
		sb.append("<info>");
		sb.append("<msg>");
		sb.append(Util.htmlEncode(Utilities.getMessage(messageKey, messageParam)));
		sb.append("</msg>");
		sb.append("<icon>");
		sb.append(iconUrl);
		sb.append("</icon>");
		sb.append("<paramName>");
		// Tells the client to set the displaySearch parameter to true alongside the message.
		sb.append("displaySearch");
		sb.append("</paramName>");
		sb.append("<paramValue>");
		sb.append("true");
		sb.append("</paramValue>");
		sb.append("</info>");
		return sb.toString();
	}

	public static String urlSizeXml(String url, long size) {
		// Fragment without header or root element; the caller places it inside its own element.
		StringBuffer sb = new StringBuffer();
		sb.append("\t<xmlUrl>");
		sb.append("<![CDATA[");
		sb.append(url);
		sb.append("]]>");

		sb.append("</xmlUrl>").append("\n");
		sb.append("\t<size>");
		sb.append(size);
		sb.append("</size>").append("\n");
		return sb.toString();
	}

	/**
	 * Wrapper method for wrapping the url in CDATA
	 * 
	 * @param url
	 */
	public static String wrapCData(String url) {
		StringBuffer sb = new StringBuffer();
		// The url is placed in CDATA between the relative-url tags taken from XmlTags.
		sb.append(XmlTags.relativeXmlUrlOpen);
		sb.append("<![CDATA[");
		sb.append(url);
		sb.append("]]>");
		sb.append(XmlTags.relativeXmlUrlClose).append("\n");
		return sb.toString();
	}

}
