package com.bridalix.survey.view.admin;

/**
 * Used by SendPasswordAction.
 */
public final class SendPasswordForm extends AdminActionForm {

	/**
	 * This is null until setLoginUrl is called.
	 */
	private String loginUrl;

	//
	//- GETS AND SETS FOR BEAN PROPERTIES
	//

	/**
	 * Returns the URL of the login page.
	 */
	public String getLoginUrl() {
		return loginUrl;
	}

	/**
	 * Sets the URL of the login page.
	 */
	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

}
