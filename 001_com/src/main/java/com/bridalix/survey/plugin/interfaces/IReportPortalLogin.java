package com.bridalix.survey.plugin.interfaces;

/**
 * Checks the login of a visitor to a report portal that names this plugin as its authentication
 * plugin.
 */
public interface IReportPortalLogin {
	/**
	 * returns true if the user name and password open the given report portal
	 */
	public boolean checkLogin(long portalId, String username, String password);
}
