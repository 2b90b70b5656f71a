package com.bridalix.survey.plugin.interfaces;

/**
 * This interface allows control over the number of allowed users for this installation.
 * The method isMaxUsersReached is called to know if a new user can be created or not.
 */
public interface ICreateUserLimit {
	/**
	 * returns true if the user can't create a new user, false if he can
	 * @param userId the userId of the user requesting to create a new user
	 * @return true if user can't create a new user, false if he can
	 */
	public boolean isMaxUsersReached(long userId);
	
	/**
	 * The markup to show once isMaxUsersReached has returned true. It is returned as HTML, not
	 * plain text.
	 */
	public String getLimitReachedHTML();
}
