package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SurveyProxy;

/**
 * This interface defines how responses are stored and located.
 */
public interface ResponseStore {
  /**
   * @return true if there is a valid response.
   */
  public boolean exists() throws SurveyException;
  /**
   * Saves the response.
   */
  public void save() throws SurveyException;
  /**
   * Removes the response from this ResponseStore.
   */
  public void clear() throws SurveyException;
  /**
   * Implementations keep the response and survey for later exists, save and clear calls, so set
   * them first.
   */
  public void setResponse(Respondent response);
  public void setSurvey(SurveyProxy survey);

}
