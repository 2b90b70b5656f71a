package com.bridalix.survey.view.survey;

/**
 * Interface for saving and retrieving cookies.
 */
public interface CookieStore {
  
  /**
   * Stores a cookie.
   * @param name name and identifier of cookie
   * @param value value of cookie
   */
  public void setCookie(String name, String value);
  
  /**
   * Retrieves a cookie. 
   * @param name name of cookie
   * @return value
   */
  public String getCookie(String name);

}
