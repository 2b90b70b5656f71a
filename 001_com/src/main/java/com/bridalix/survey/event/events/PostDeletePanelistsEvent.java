/*
 * Admin event sent with a panel id, a user id and a deletion type code.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class PostDeletePanelistsEvent extends AdminEvent {
	private long panelId;
	/**
	 * This class has its own userId field. Its getUserId and setUserId override AdminEvent's, so
	 * calls through either type read and write this field.
	 */
	private long userId;
	private int deletionType;
	
	public int getDeletionType() {
		return deletionType;
	}
	
	public long getPanelId() {
		return panelId;
	}

	public long getUserId() {
		return userId;
	}

	public void setDeletionType(int deletionType) {
		this.deletionType = deletionType;
	}

	public void setPanelId(long panelId) {
		this.panelId = panelId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public PostDeletePanelistsEvent(IEventListener listener) {
		super(listener);
	}
}
