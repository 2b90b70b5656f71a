package com.bridalix.survey.view.survey;
import strings.StringTable;
import com.bridalix.survey.business.Interview;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.util.Utilities;

/**
 * Response store that locates a response by a key.
 */
public class KeyedResponseStore implements ResponseStore {
  String key;
  Interview response;
  Survey survey;
  
  public KeyedResponseStore(String key) {
    this.key = key;
  }
  
  public void setResponse(Interview response) {
    this.response = response;
  }
  
  public void save() throws SurveyException {
    try { 
      // save stores the key in the response's redirect URL field; clear saves the same response
      // with that field set to null.
      response.setRedirectUrl(key);
      RespondentManager.saveResponse(response);
    }
    catch(app.exception.SurveyException ex) {
      Utilities.logError(null, ex, StringTable.get(517192));
      // Business failures are logged, then rethrown with the same message id used by the other
      // methods.
      throw new SurveyException(ex.getMessage(), StringTable.get(508428));
    }
  }
  
  public void clear() throws SurveyException {
    try {
      response.setRedirectUrl((String)null);
      RespondentManager.saveResponse(response);
    }
    catch(app.exception.SurveyException ex) {
      Utilities.logError(null, ex, StringTable.get(517155));
      throw new SurveyException(ex.getMessage(), StringTable.get(508428)); 
    }
  }
  
  public void setSurvey(Survey s) {
    survey = s; 
  }
  
  public String getKey() {
    return key;
  }

  /**
   * @return true if there is a valid response for the key.
   */
  public boolean exists() throws SurveyException {
    try {
      // setSurvey must be called first, since the lookup uses the survey's session id. Only a
      // positive id counts as existing.
      long id = SurveyManager.allocateId(survey.getSessionId(), key);
      return id > 0;
    }
    catch(app.exception.SurveyException ex) {
      Utilities.logError(null, ex, StringTable.get(517116));
      throw new SurveyException(ex.getMessage(), StringTable.get(508428)); 
    }
  }

}
