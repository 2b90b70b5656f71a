package com.bridalix.survey.view.survey;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import strings.StringTable;

/**
 * This class is responsible for setting and getting the cookies from the current
 * Servlet Request and Response objects.
 */
public class ServletCookieAccessor implements CookieStore {
	private static final Logger LOG = Logger.getLogger(StringTable.get(393614));

	private HttpServletRequest request;
	private HttpServletResponse response;

	// the interval for which the cookie will last
	private int cookieInterval = 100 * 24 * 60 * 60;

	public ServletCookieAccessor(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	/**
	 * Cookies last 100 * 24 * 60 * 60 = 8,640,000, which is 100 days if counted in seconds.
	 */
	public void setCookie(String key, String value) {
		try {
			HTMLSurveyUtils.setCookieWithMaxAge(response, key, value, cookieInterval);
		} catch (IllegalArgumentException ioe) {
			// A cookie too big to set is only logged, so the caller is never told that the cookie was not
			// set.
			LOG.warn(new StringBuffer()
					.append(StringTable.get(538869))
					.append(key)
					.append(StringTable.get(1953))
					.append(Utilities.getStackTraceAsString(ioe))
					.toString());
		}
	}

	public String getCookie(String key) {
		return com.bridalix.survey.view.util.Util.getCookieValue(request, key);
	}
}
