package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

/**
 * Base for events raised by administrative actions. The acting user's id stays 0 until setUserId
 * is called.
 */
public class AdminEvent extends PluginBusEvent {
	
	private long userId;
	
	/**
	 * Constructor
	 * @param source the plugin that is the source of the event
	 */
	public AdminEvent(IPBComponent source) {
		super(source);
	}
	
	/**
	 * sets the id of the user that triggered the event
	 * @param userId the id of the user that triggered the event
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	/**
	 * gets the id of the user that triggered the event
	 * @return the id of the user that triggered the event
	 */
	public long getUserId() {
		return userId;
	}
}
