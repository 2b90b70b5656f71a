/*
 * Builds XML fragments as StringBuffers for a dropdown list and for a header or footer item. Every
 * line starts with the caller's indent string and ends with CRLF, and free-text fields are wrapped
 * in CDATA sections. Header and footer data come from ResourceManager under the system user, and a
 * lookup failure is logged instead of thrown.
 */
package com.bridalix.survey.business.xml;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.ItemDescriptor;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

public class XmlResourceWriter {

	/**
	 * A null dropdown returns an empty buffer. Child elements get one tab beyond the indent, and
	 * item fields get two.
	 */
	static public StringBuffer buildDropdownXml(Dropdown dropdown,
			String indent) {
		StringBuffer sbuf = new StringBuffer();

		if (dropdown != null) {

			sbuf.append(indent + "<dropdownList>\r\n");

			sbuf.append(indent + "\t<dropdownName><![CDATA[");
			sbuf.append(dropdown.getName());
			sbuf.append("]]></dropdownName>\r\n");

			sbuf.append(indent + "\t<dropdownMultipleOn>");
			sbuf.append(dropdown.getMultipleOn());
			sbuf.append("</dropdownMultipleOn>\r\n");

			sbuf.append(indent + "\t<sortOn>");
			sbuf.append(dropdown.getSortOn());
			sbuf.append("</sortOn>\r\n");

			sbuf.append(indent + "\t<dropdownSize>");
			sbuf.append(dropdown.getDropdownSize());
			sbuf.append("</dropdownSize>\r\n");

			String dropdownLabel = dropdown.getDropdownLabel();
			// The label element is left out when the label is null or empty.
			if (dropdownLabel != null && !dropdownLabel.equals("")) {
				sbuf.append(indent + "\t<dropdownLabel><![CDATA[");
				sbuf.append(dropdownLabel);
				sbuf.append("]]></dropdownLabel>\r\n");
			}

			ArrayList items = dropdown.getItems();
			for (int i = 0; i < items.size(); i++) {
				DropdownItem item = (DropdownItem) items.get(i);
				sbuf.append(indent + "\t<item>\r\n");
				sbuf.append(indent + "\t\t<itemPosition>");
				// The position is the zero-based list index, not a stored value, so the third item
				// is written as 2.
				sbuf.append(i);
				sbuf.append("</itemPosition>\r\n");
				sbuf.append(indent + "\t\t<itemName><![CDATA[");
				sbuf.append(item.getItemName());
				sbuf.append("]]></itemName>\r\n");
				String valueS = item.getValue();
				// The value element is written only when it adds information. For an item named
				// "Red" with value "Red", it is omitted, so a reader must fall back to itemName.
				if (valueS != null && !valueS.equals("")
						&& !valueS.equals(item.getItemName())) {
					sbuf.append(indent + "\t\t<itemValue><![CDATA[");
					sbuf.append(item.getValue());
					sbuf.append("]]></itemValue>\r\n");
				}
				// Likewise, dataVar appears only when it is non-empty.
				if (!Utilities.isNullOrEmpty(item.getDataVar())) {
					sbuf.append(indent + "\t\t<dataVar><![CDATA[");
					sbuf.append(item.getDataVar());
					sbuf.append("]]></dataVar>\r\n");
				}
				sbuf.append(indent + "\t</item>\r\n");
			}
			sbuf.append(indent + "</dropdownList>\r\n");
		}
		return sbuf;
	}

	// type 1 writes the header, type 2 the footer
	static protected StringBuffer buildHeaderFooterXml(long id, String indent,
			int type) {
		StringBuffer sbuf = new StringBuffer();

		// The lookups run as the system user, not as any calling user.
		User2 user = SystemGlobals.getSystemUser();

		try {
			// A type other than 1 or 2, or an id with no matching header or footer, returns an
			// empty buffer.
			if (type == 1) {
				ItemDescriptor header = ResourceManager.getInstance().getHeader(
						user, id);
				if (header != null) {
					sbuf.append(indent).append("<header>\r\n");
					sbuf.append(indent).append("\t<headerId>");
					sbuf.append(header.getId());
					sbuf.append("</headerId>\r\n");
					sbuf.append(indent).append("\t<headerName><![CDATA[");
					sbuf.append(header.getName());
					sbuf.append("]]></headerName>\r\n");
					String headerText = header.getText();
					if (headerText != null && !headerText.equals("")) {
						sbuf.append(indent).append("\t<headerText><![CDATA[");
						sbuf.append(headerText);
						sbuf.append("]]></headerText>\r\n");
					}
					sbuf.append(indent).append("</header>\r\n");
				}
			}

			if (type == 2) {
				ItemDescriptor footer = ResourceManager.getInstance().getFooter(
						user, id);
				if (footer != null) {
					sbuf.append(indent).append("<footer>\r\n");
					sbuf.append(indent).append("\t<footerId>");
					sbuf.append(footer.getId());
					sbuf.append("</footerId>\r\n");
					sbuf.append(indent).append("\t<footerName><![CDATA[");
					sbuf.append(footer.getName());
					sbuf.append("]]></footerName>\r\n");
					String footerText = footer.getText();
					if (footerText != null && !footerText.equals("")) {
						sbuf.append(indent).append("\t<footerText><![CDATA[");
						sbuf.append(footerText);
						sbuf.append("]]></footerText>\r\n");
					}
					sbuf.append(indent).append("</footer>\r\n");
				}
			}
		} catch (Exception e) {
			// If getText or a later step throws, the buffer keeps whatever was appended before the
			// failure and is still returned, possibly with unclosed tags.
			Utilities.logException(user, e, "XMLResourceWriter.getHeaderFooter()");
		}
		return sbuf;
	}

}
