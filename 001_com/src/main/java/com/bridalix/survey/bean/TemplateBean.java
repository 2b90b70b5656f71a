package com.bridalix.survey.bean;

/**
 * Listing data for one template: name, value, description and the URLs of the template, its
 * thumbnail and its preview. All fields are null until set and none is checked.
 */
public class TemplateBean {
	private String name;
	private String value;
	private String url;
	private String description;
	private String thumbUrl;
	private String previewUrl;
	
	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return Returns the previewUrl.
	 */
	public String getPreviewUrl() {
		return previewUrl;
	}
	/**
	 * @return Returns the thumbUrl.
	 */
	public String getThumbUrl() {
		return thumbUrl;
	}
	/**
	 * @return Returns the url.
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @param previewUrl The previewUrl to set.
	 */
	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}
	/**
	 * @param thumbUrl The thumbUrl to set.
	 */
	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
	/**
	 * @param url The url to set.
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * @return Returns the value.
	 */
	public String getValue() {
		return value;
	}
	/**
	 * @param value The value to set.
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
