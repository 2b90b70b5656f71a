/*
 * Admin event naming a user whose record was changed, by id and login, while the inherited user id
 * names who acted.
 */
package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

public class UserUpdatedEvent extends AdminEvent{
	
	/**
	 * Stays zero unless setUpdatedUserId is called, since the constructor sets only the source.
	 */
	private long updatedUserId;
	private String updatedUserLogin;

	public long getUpdatedUserId() {
		return updatedUserId;
	}

	public void setUpdatedUserId(long updatedUserId) {
		this.updatedUserId = updatedUserId;
	}

	/**
	 * Constructor
	 * @param source the plugin generating the event
	 */
	public UserUpdatedEvent(IPBComponent source) {
		super(source);
	}

	public String getUpdatedUserLogin() {
		return updatedUserLogin;
	}

	public void setUpdatedUserLogin(String updatedUserLogin) {
		this.updatedUserLogin = updatedUserLogin;
	}

}
