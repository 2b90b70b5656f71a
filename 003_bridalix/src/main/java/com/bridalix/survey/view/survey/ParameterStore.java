/*
 * Contract for storing string parameters by key and reading them back.
 */
package com.bridalix.survey.view.survey;

public interface ParameterStore {

   public void   putParameter(String key, String value);
   public String getParameter(String key);

}
