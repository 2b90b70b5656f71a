package com.bridalix.survey.plugin.api;

import com.bridalix.survey.util.HashUtil;

/**
 * Represents the user object for the API. Most API calls will use this object at some point.
 */
public class User {
	/**
	 * The wrapped business user. Setters write straight through to it and to its preferences; nothing
	 * is copied.
	 */
	private com.bridalix.survey.business.User2 businessUser;

	/**
	 * Starts from a new business user.
	 */
	protected User() {
		businessUser = new com.bridalix.survey.business.User2();
	}

	/**
	 * The given object is shared, not copied, so changes made through either side are seen by
	 * both.
	 */
	public User(com.bridalix.survey.business.User2 businessUser) {
		this.businessUser = businessUser;
	}

	/**
	 * Adds the specified attribute to the user
	 * 
	 * @param attributeName
	 *            The name of the new attribute
	 * @param attributeValue
	 *            The value of the new attribute
	 */
	public void setAttribute(String attributeName, String attributeValue) {
		businessUser.getPreferences().setAttribute(attributeName, attributeValue);
	}

	/**
	 * Stores the specified name for this user
	 * 
	 * @param userName
	 *            The new name to store for this user
	 */
	public void setUserName(String userName) {
		businessUser.setUserName(userName);
	}

	/**
	 * Stores the specified language preference for this user; this will simply be the language code (e.g. en)
	 * 
	 * @param languageSpecification
	 *            The language code: (e.g. en)
	 */
	public void setLanguage(String languageSpecification) {
		businessUser.getPreferences().setLanguage(languageSpecification);
	}

	/**
	 * Stores the specified email address for this user
	 * 
	 * @param emailAddress
	 *            The new email address for this user
	 */
	public void setEmail(String emailAddress) {
		businessUser.getPreferences().setEmail(emailAddress);
	}

	/**
	 * A field for associating any kind of note with the user
	 * 
	 * @param userMemo
	 *            The memo to associate with the user
	 */
	public void setMemo(String userMemo) {
		businessUser.getPreferences().setMemo(userMemo);
	}

	/**
	 * Sets the login name for the user
	 * 
	 * @param login
	 *            The name of the login for the user
	 */
	public void setLogin(String login) {
		businessUser.setLogin(login);
	}

	/**
	 * Stores the hash of the specified password as the user's password.
	 * 
	 * @param password
	 *            The value to use in creating the hash
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 */
	public void setPassword(String password) throws SurveySystemException {
		try {
			// Only the digest from HashUtil.computeDigest is stored. Any failure while hashing is
			// reported as SurveySystemException.
			businessUser.setPassword(HashUtil.computeDigest(password));
		} catch (Throwable th) {
			throw new SurveySystemException(th);
		}
	}

	/**
	 * Stores a default folder to associate with the user.
	 * 
	 * @param defaultFolderId
	 *            The default folder ID to tie to the user
	 */
	public void setDefaultFolderId(long defaultFolderId) {
		businessUser.getPreferences().setModifiedDate(defaultFolderId);
	}

	/* Getter Operations */

	/**
	 * Returns the value associated with the specified attribute
	 * 
	 * @param attributeName
	 *            The name of the attribute to find
	 * @return The attribute value associated in the user object with the specified name
	 */
	public String getAttribute(String attributeName) {
		return businessUser.getPreferences().getAttribute(attributeName);
	}

	/**
	 * Returns the login name associated with this user object
	 * 
	 * @return The login name associated with this user object
	 */
	public String getLogin() {
		return businessUser.getLogin();
	}

	/**
	 * Returns the User ID associated with this user object
	 * 
	 * @return The user ID associated with this user object
	 */
	public long getUserId() {
		return businessUser.getUserId();
	}

	/**
	 * The user's real name for display purposes
	 * 
	 * @return The real name of the user
	 */
	public String getUserName() {
		return businessUser.getUserName();
	}

	/**
	 * Checks the given password against the stored password hash for the user
	 * 
	 * @param passwordHash
	 *            The value to use in the comparison
	 * @return <code>true</code> if the specified value matches the stored password hash of the user
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 */
	public boolean checkPassword(String passwordHash) throws SurveySystemException {
		try {
			// The stored digest is passed first and the argument second to HashUtil.verifyDigest.
			return HashUtil.verifyDigest(businessUser.getPassword(), passwordHash);
		} catch (Throwable th) {
			throw new SurveySystemException(th);
		}
	}

	/**
	 * Returns the language specification for the user
	 * 
	 * @return The language specification for the user
	 */
	public String getLanguage() {
		return businessUser.getPreferences().getLanguage();
	}

	/**
	 * The email address of the user
	 * 
	 * @return The email address of the user
	 */
	public String getEmail() {
		return businessUser.getPreferences().getEmail();
	}

	/**
	 * Returns the current memo field of the user
	 * 
	 * @return The current memo field of the user
	 */
	public String getMemo() {
		return businessUser.getPreferences().getMemo();
	}

	/**
	 * Returns the default folder ID associated for this user.
	 * 
	 * @return The ID of the default folder for the user
	 */
	public long getDefaultFolderId() {
		return businessUser.getPreferences().getModifiedDate();
	}

	/**
	 * Returns the actual user object in the SurveyManager system. That object should not be updated so its use should be limited to read
	 * only operations.
	 * 
	 * @return The actual user object in the SurveyManager system
	 */
	protected com.bridalix.survey.business.User2 getUserObject() {
		// Returns the live wrapped object rather than a copy, so any change made to it shows up in
		// this User.
		return businessUser;
	}

	/**
	 * Generates a string describing the user
	 * 
	 * @return A String representation of this object
	 */
	public String toString() {
		return businessUser.toString();
	}

}
