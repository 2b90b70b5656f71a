package com.bridalix.survey.view.survey;

import strings.StringTable;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stores and loads cookies using the HTTPServletRequest.
 */
public class ServletCookieStore implements CookieStore {
  private static final Logger LOG = Logger.getLogger(StringTable.get(379059));

  private HttpServletRequest request;
  
  private HttpServletResponse response;
  
  public ServletCookieStore(HttpServletRequest request, HttpServletResponse response) {
    this.request = request;
    this.response = response;
  }
  
  /*
   * @see com.bridalix.survey.view.survey.CookieStore#setCookie(java.lang.String, java.lang.String)
   */
  public void setCookie(String name, String value) {
    // 100 days
    final int cookieAge = 8640000;
    try {
      // The age is 8,640,000 seconds, which is 86,400 × 100, or 100 days.
      HTMLSurveyUtils.setCookieWithMaxAge(response, name, value, cookieAge);
    }
    catch (IllegalArgumentException e) {
      // A value too long for a cookie is only logged, and the caller is not told the cookie was not set.
      LOG.warn(StringTable.get(519806) + name + StringTable.get(811) 
          + Utilities.getStackTraceAsString(e));
    }
  }
  
  /*
   * @see com.bridalix.survey.view.survey.CookieStore#getCookie(java.lang.String)
   */
  public String getCookie(String name) {
    return com.bridalix.survey.view.util.Util.getCookieValue(request, name);
  }
}
