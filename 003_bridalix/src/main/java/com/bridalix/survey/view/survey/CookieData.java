/*
 * Stores and reads named string values as browser cookies, implementing ParameterStore over one
 * servlet request and response pair. Writes go to the response and reads come from the request, so
 * a value put during a request is seen by getParameter only on a later request that sends the
 * cookie back.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Used to store multiple restriction cookie data. 
 * 
 *
 */
public class CookieData implements ParameterStore {
	
	/*===========================================================================================
	 * Constants
	 *=========================================================================================*/

	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.survey.CookieData");
	
	/*===========================================================================================
	 * Data
	 *=========================================================================================*/
	
	private HttpServletRequest request;
	
	private HttpServletResponse response;
	
	/*===========================================================================================
	 * Constructors
	 *=========================================================================================*/
	
	public CookieData(HttpServletRequest request, HttpServletResponse response) {
		// The pair is kept for the object's lifetime, so an instance serves a single request.
		this.request = request;
		this.response = response;
	}
	
	/*===========================================================================================
	 * Methods
	 *=========================================================================================*/
	
	@Override
	public void putParameter(String name, String value) {
		// 60*60*24*100 = 8,640,000 seconds, passed as the cookie max age.
		int expirytime = 60*60*24*100; // 100 days
		try {
			HTMLSurveyUtils.setCookieWithMaxAge(response, name, value, expirytime);
		} catch (Exception e) { 
			// Failures are logged and swallowed, so callers get no signal that the value was not
			// stored.
			log.warn("CookieData.setData(): unable to set cookie " + name + ": " + Utilities.getStackTraceAsString(e));
		}		
	}

	@Override
	public String getParameter(String name) {
		return Util.getCookieValue(request, name);
	}
}
