package com.bridalix.survey.plugin.interfaces;

/**
 * A null result means no redirect. Any other value is the target URL for the respondent.
 */
public interface ILoginRedirect {
	/**
	 * returns the url that the system needs to redirect to when a respondent logs in to the survey
	 * @param loginName the login name used by the visitor to log in
	 * @return returns the new url to which the visitor should be redirected to, null if no redirect is needed
	 */
	public String getRedirectUrl(String loginName);
}
