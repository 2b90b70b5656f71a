package com.bridalix.survey.bean;

/**
 * Display data for one link: name, icon, target location, title and onclick handler text. All are
 * null until set.
 */
public class LinkBean implements Cloneable{
	private String name;
	private String iconLocation;
	private String location;
	private String title;
	private String onclick;
	/**
	 * @return Returns the onclick.
	 */
	public String getOnclick() {
		return onclick;
	}
	/**
	 * @param onclick The onclick to set.
	 */
	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}
	/**
	 * @return Returns the iconLocation.
	 */
	public String getIconLocation() {
		return iconLocation;
	}
	/**
	 * @return Returns the location.
	 */
	public String getLocation() {
		return location;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return Returns the title.
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param iconLocation The iconLocation to set.
	 */
	public void setIconLocation(String iconLocation) {
		this.iconLocation = iconLocation;
	}
	/**
	 * @param location The location to set.
	 */
	public void setLocation(String location) {
		this.location = location;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @param title The title to set.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Shallow copy through Object.clone. Every field is an immutable String, so the copy and the
	 * original can then be changed independently. The declared exception cannot occur here because
	 * the class implements Cloneable.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
