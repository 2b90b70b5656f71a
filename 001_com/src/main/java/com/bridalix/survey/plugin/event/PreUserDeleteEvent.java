/*
 * Admin event carrying the id of a user about to be deleted; listeners read it and may call the
 * inherited veto.
 */
package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

public class PreUserDeleteEvent extends AdminEvent{
	
	private String deletedUserLogin;
	private long deletedUserId;
	
	public PreUserDeleteEvent(IPBComponent source) {
		super(source);
	}

	public void setDeletedUserId(long deletedUserId){
		this.deletedUserId = deletedUserId;
	}
	
	public long getDeletedUserId(){
		return this.deletedUserId;
	}
}
