/*
 * A mutable bean of template facts in which several getters alias one field: getNameKey,
 * getTemplateKey, getTemplateName and getTemplateFile all return nameKey, and getCss and getFolder
 * both return the style sheet URL.
 */
package com.bridalix.survey.util;

import java.util.Properties;

/**
 * A look-and-feel template of a report, report portal, survey or poll: a folder of the common
 * template folder. It has a name (the folder name), message keys for its name and description
 * (the name key, "report.template.<name>.name", is what reports store), URLs of its main file,
 * thumbnail, preview and style sheet, the zones of a portal layout and further properties (such as
 * chart settings) from its template.properties.
 */
public class PortalTemplate implements Cloneable {
	private String name;

	private String nameKey;

	private String descriptionKey;

	private String path;

	private String url;

	private String thumbUrl;

	private String previewUrl;

	private String styleCssUrl;

	/**
	 * Starts as an empty array, so getZoneCount is 0 before setZones; setZones stores the caller's
	 * array as is, and after setZones(null) getZoneCount throws NullPointerException.
	 */
	private String[] zones = new String[0];

	/**
	 * No member here replaces it; setProperty writes into it and getProperties returns this same
	 * object, so changes through either are seen by the other.
	 */
	private Properties properties = new Properties();

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public String getNameKey() { return nameKey; }

	public String getTemplateKey() { return nameKey; }

	public String getTemplateName() { return nameKey; }

	public String getTemplateFile() { return nameKey; }

	public void setNameKey(String nameKey) { this.nameKey = nameKey; }

	public String getDescriptionKey() { return descriptionKey; }

	public void setDescriptionKey(String descriptionKey) { this.descriptionKey = descriptionKey; }

	/** The folder of the template on disk. */
	public String getPath() { return path; }

	public void setPath(String path) { this.path = path; }

	/** The URL of the template's main file. */
	public String getUrl() { return url; }

	public void setUrl(String url) { this.url = url; }

	public String getThumbnailUrl() { return thumbUrl; }

	/**
	 * The setter is named setThumbUrl while the getter is getThumbnailUrl; both act on thumbUrl.
	 */
	public void setThumbUrl(String thumbUrl) { this.thumbUrl = thumbUrl; }

	public String getPreviewUrl() { return previewUrl; }

	public void setPreviewUrl(String previewUrl) { this.previewUrl = previewUrl; }

	/** The URL of the template's style.css (what a survey stores as its CSS). */
	public String getCss() { return styleCssUrl; }

	public String getFolder() { return styleCssUrl; }

	public void setStyleCssUrl(String styleCssUrl) { this.styleCssUrl = styleCssUrl; }

	public int getZoneCount() { return zones.length; }

	public void setZones(String[] zones) { this.zones = zones; }

	public Properties getProperties() { return properties; }

	public void setProperty(String key, String value) { properties.setProperty(key, value); }

	/** A copy sharing the zones and properties (a report portal keeps its own copy of its layout). */
	@Override
	public Object clone() throws CloneNotSupportedException { return super.clone(); }
}
