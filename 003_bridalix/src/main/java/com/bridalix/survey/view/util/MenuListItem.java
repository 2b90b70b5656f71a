/*
 * Describes one menu entry: icon, display label, target URL, onclick script, CSS style, display
 * flags, and the resource type and id it points to. Labels given through the three-argument
 * constructor or setLabel are cut to a fixed width, while setFullLabel and the two-argument
 * constructor keep them whole. Equality depends only on the URL, which is what lets FIFOMenuList
 * find and move a repeated entry. Every constructor and the onclick setter keep onclick non-null.
 */
package com.bridalix.survey.view.util;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MenuListItem implements Serializable {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.util.MenuListItem");
	/**
	 * Labels of this length or longer are shortened; truncateLabel holds the arithmetic.
	 */
	private static final int MAX_LABEL_LENGTH = 28;
	private String style, icon, label, url, onclick;
	private boolean hasWarning, confirmExit, hideMenuItem, highlightMenuItem;
	private int resourceType;
	private long resourceId;

	public MenuListItem() {
		this.onclick = "";
	}
	
	/**
	 * The label must be non-null here, because truncateLabel calls length on it.
	 */
	public MenuListItem(String icon, String label, String url) {
		this.icon = icon;
		this.label = truncateLabel(label);
		this.url = url;
		this.onclick = "";
		this.hasWarning = false;
	}	
	
	// Does not truncate otherwise same as min-constructor above.
	public MenuListItem(String icon, String url) {
		this.icon = icon;
		this.url = url;
		this.onclick = "";
		this.hasWarning = false;
	}
		
	public String getOnclick() {
			return onclick;
	}
	public void setOnclick(String onclick) {
		// Maps null to an empty string, keeping the field non-null as the constructors do.
		if (onclick == null)
			this.onclick="";
		else
			this.onclick = onclick;
	}
	public String getIcon() {
		return this.icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getLabel() {
		return this.label;
	}
	public void setLabel(String label) {
		this.label = truncateLabel(label);
	}
	public void setFullLabel(String label) {
		this.label = label;
	}
	public String getUrl() {
		return this.url;
	}
	/**
	 * Encodes with the application-wide character encoding from SystemGlobals. If that encoding is
	 * not supported, the failure is logged with its stack trace and the raw URL is returned.
	 */
	public String getEncodedUrl() {		
		try {
			return URLEncoder.encode(url, SystemGlobals.getCharacterEncoding());
		} 
		catch (UnsupportedEncodingException uee) {
			log.warn("Unable to encode URL: " + url + ": " + Utilities.getStackTraceAsString(uee));
			return url;
		}		
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public boolean getHasWarning() {
		return this.hasWarning;
	}
	public void setHasWarning(boolean warn) {
		this.hasWarning = warn;
	}
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MenuListItem)) {
			return false;
		}
		
		MenuListItem o = (MenuListItem) obj;
		// Only the URL takes part in the comparison; icon, label and resource fields are ignored,
		// so two items with the same URL are equal.
		if (this.url.equals(o.getUrl())) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * @return Returns the resourceId.
	 */
	public long getResourceId() {
		return resourceId;
	}

	/**
	 * @return Returns the resourceType.
	 */
	public int getResourceType() {
		return resourceType;
	}
	
	/**
	 * @param resourceId The resourceId to set.
	 */
	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * @param resourceType The resourceType to set.
	 */
	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}	
	
	/**
	 * Labels shorter than 28 characters pass unchanged. Longer ones keep their first 26 characters
	 * plus "..", so the result is exactly 28 characters. A 30-character label becomes 26
	 * characters followed by "..", and a 28-character label is cut the same way.
	 */
	private String truncateLabel(String label) {
		if (label.length() < MAX_LABEL_LENGTH) {
			return label;
		}
		else {
			String shortenedLabel = label.substring(0, MAX_LABEL_LENGTH - 2);
			return shortenedLabel + "..";
		}
	}

	public boolean getConfirmExit() {
		return confirmExit;
	}
	public void setConfirmExit(boolean confirmExit) {
		this.confirmExit = confirmExit;
	}

	public boolean getHideMenuItem() {
		return hideMenuItem;
	}
	public void setHideMenuItem(boolean hideMenuItem) {
		this.hideMenuItem = hideMenuItem;
	}
	
	public void setStyle(String style) {
		this.style = style;
	}
	public String getStyle() {
		return style;
	}

	/**
	 * @param highlightMenuItem the highlightMenuItem to set
	 */
	public void setHighlightMenuItem(boolean highlightMenuItem) {
		this.highlightMenuItem = highlightMenuItem;
	}

	/**
	 * @return the highlightMenuItem
	 */
	public boolean getHighlightMenuItem() {
		return highlightMenuItem;
	}
}
