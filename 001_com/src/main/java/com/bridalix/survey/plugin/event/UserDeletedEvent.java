package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

/**
 * Carries a snapshot of the deleted user's details. The inherited userId is the user who performed
 * the deletion.
 */
public class UserDeletedEvent extends AdminEvent{
	
	/**
	 * Every string field is null until its setter is called. The id stays 0 until setDeletedUserId
	 * is called. Listeners must not assume any field was filled in.
	 */
	private String deletedUserEmail;
	private long deletedUserId;
	private String deletedUserLogin;
	private String deletedUserMemo;
	private String deletedUserName;
	
	/**
	 * Constructor
	 * @param source the plugin that is the source of the event
	 */
	public UserDeletedEvent(IPBComponent source) {
		super(source);
	}

	/**
	 * sets the email of the user that was deleted
	 * @param deletedUserEmail the email of the user that was deleted
	 */
	public void setDeletedUserEmail(String deletedUserEmail) {
		this.deletedUserEmail = deletedUserEmail;
	}

	/**
	 * sets the id of the user that was deleted
	 * @param deletedUserId the id of the user that was deleted
	 */
	public void setDeletedUserId(long deletedUserId) {
		this.deletedUserId = deletedUserId;
	}
	
	/**
	 * sets the login of the user that was deleted
	 * @param deletedUserLogin the login of the user that was deleted
	 */
	public void setDeletedUserLogin(String deletedUserLogin) {
		this.deletedUserLogin = deletedUserLogin;
	}

	/**
	 * sets the memo of the user that was deleted
	 * @param deletedUserMemo the memo of the user that was deleted
	 */
	public void setDeletedUserMemo(String deletedUserMemo) {
		this.deletedUserMemo = deletedUserMemo;
	}
	
	/**
	 * sets the name of the user that was deleted
	 * @param deletedUserName the name of the user that was deleted
	 */
	public void setDeletedUserName(String deletedUserName) {
		this.deletedUserName = deletedUserName;
	}
	
	/**
	 * gets the email of the user that was deleted
	 * @return the email of the user that was deleted
	 */
	public String getDeletedUserEmail() {
		return this.deletedUserEmail;
	}

	/**
	 * gets the id of the user that was deleted
	 * @return the id of the user that was deleted
	 */
	public long getDeletedUserId() {
		return this.deletedUserId;
	}
	
	/**
	 * gets the login of the user that was deleted
	 * @return the login of the user that was deleted
	 */
	public String getDeletedUserLogin() {
		return this.deletedUserLogin;
	}

	/**
	 * gets the memo of the user that was deleted
	 * @return the memo of the user that was deleted
	 */
	public String getDeletedUserMemo() {
		return this.deletedUserMemo;
	}
	
	/**
	 * gets the name of the user that was deleted
	 * @return the name of the user that was deleted
	 */
	public String getDeletedUserName() {
		return this.deletedUserName;
	}
}
