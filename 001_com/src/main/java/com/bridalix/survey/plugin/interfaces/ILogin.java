package com.bridalix.survey.plugin.interfaces;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * getUserId uses 0 to mean a failed login, so 0 must never be a valid user id. The servlet request
 * and response are given to the plugin through setters, not passed to getUserId.
 */
public interface ILogin {
	/**
	 * returns the userId if the login and password are correct, 0 otherwise 
	 * @param login login
	 * @param password password
	 * @return the userId if the login is successful, 0 otherwise
	 */
	public long getUserId(String login, String password);

	/**
	 * returns true if we could show the login provided by this plugin, false otherwise
	 * @return true if we could show the login provided by this plugin, false otherwise
	 */
	public boolean isLoginVisible();

    /**
     * Set the http response
     * @param response the http servlet response
     */
	public void setResponse(HttpServletResponse response);
    /**
     * Set the http request
     * @param request the http servlet request
     */
	public void setRequest(HttpServletRequest request);
}
