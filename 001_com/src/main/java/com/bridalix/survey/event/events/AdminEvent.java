/*
 * Base for admin-side events: holds the acting user's id and login beside the listener handed to
 * Event. Both stay at their defaults, zero and null, until their setters run.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.IEventListener;

public class AdminEvent extends Event {
	private long userId;

	public AdminEvent(IEventListener listener) {
		super(listener);
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getUserId() {
		return userId;
	}

	/** The login of the acting user; null unless set. */
	private String login;

	public void setLogin(String login) {
		this.login = login;
	}

	public String getLogin() {
		return login;
	}
}
