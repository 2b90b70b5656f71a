package com.bridalix.survey.plugin.api;


/**
 * API wrapper over a com.bridalix.survey.business.UserGroup. Setters change the wrapped object directly, and the public
 * constructor starts from a new com.bridalix.survey.business.UserGroup.
 */
public class UserGroup {
	private com.bridalix.survey.business.UserGroup businessGroup;

	public UserGroup() {
		businessGroup = new com.bridalix.survey.business.UserGroup();
	}

	/**
	 * The given group is shared, not copied.
	 */
	protected UserGroup(com.bridalix.survey.business.UserGroup businessGroup) {
		this.businessGroup = businessGroup;
	}

	/**
	 * Returns a description for the group
	 * 
	 * @return a description for the group
	 */
	public String getDescription() {
		return businessGroup.getDescription();
	}

	/**
	 * Sets a new description for the group
	 * 
	 * @param description
	 *            Should be set to a meaningful description
	 */
	public void setDescription(String description) {
		businessGroup.setDescription(description);
	}

	/**
	 * Returns the name of the group
	 * 
	 * @return the name of the group
	 */
	public String getName() {
		return businessGroup.getName();
	}

	/**
	 * Sets a new name for the group
	 * 
	 * @param name
	 *            Should be set to a identifiable name for the group
	 */
	public void setName(String name) {
		businessGroup.setName(name);
	}

	/**
	 * Returns the unique ID for the group
	 * 
	 * @return the unique ID for the group
	 */
	public long getUserGroupId() {
		// The group ID is the wrapped group's ID.
		return businessGroup.getUserGroupId();
	}

	protected com.bridalix.survey.business.UserGroup getUserGroupObject() {
		return businessGroup;
	}
}
