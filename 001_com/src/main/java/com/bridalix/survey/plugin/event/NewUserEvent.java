package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

public class NewUserEvent extends AdminEvent{
	
	/**
	 * This is the id of the created user. The inherited getUserId is the user who triggered the
	 * creation.
	 */
	private long newUserId;
	
	/**
	 * Constructor
	 * @param source the plugin that is the source of the event
	 */
	public NewUserEvent(IPBComponent source) {
		super(source);
	}

	/**
	 * sets the userId of the newly created user
	 * @param newUserId the userId of the newly created user
	 */
	public void setNewUserId(long newUserId) {
		this.newUserId = newUserId;
	}

	/**
	 * gets the userId of the newly created user
	 * @return the userId of the newly created user
	 */
	public long getNewUserId() {
		return this.newUserId;
	}
}
