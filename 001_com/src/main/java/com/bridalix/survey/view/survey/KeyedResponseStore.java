package com.bridalix.survey.view.survey;
import strings.StringTable;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;

/**
 * Response store that locates a response by a key.
 */
public class KeyedResponseStore implements ResponseStore {
  String key;
  Respondent response;
  SurveyProxy survey;
  
  public KeyedResponseStore(String key) {
    this.key = key;
  }
  
  public void setResponse(Respondent response) {
    this.response = response;
  }
  
  public void save() throws SurveyException {
    try { 
      // save stores the key in the response's IP address field; clear saves the same response
      // with that field set to null.
      response.setIpAddress(key);
      RespondentManager.updateRespondentInfo(response);
    }
    catch(PersistenceException ex) {
      Utilities.logError(null, ex, StringTable.get(517192));
      // Store failures are logged, then rethrown with the same message id used by the other
      // methods.
      throw new SurveyException(ex.getMessage(), StringTable.get(508428));
    }
  }
  
  public void clear() throws SurveyException {
    try {
      response.setIpAddress((String)null);
      RespondentManager.updateRespondentInfo(response);
    }
    catch(PersistenceException ex) {
      Utilities.logError(null, ex, StringTable.get(517155));
      throw new SurveyException(ex.getMessage(), StringTable.get(508428)); 
    }
  }
  
  public void setSurvey(SurveyProxy s) {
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
      // setSurvey must be called first, since the lookup uses the survey's id. Only a
      // positive count counts as existing.
      long id = SurveyManager2.getIpAddressCount(survey.getSurveyId(), key);
      return id > 0;
    }
    catch(PersistenceException ex) {
      Utilities.logError(null, ex, StringTable.get(517116));
      throw new SurveyException(ex.getMessage(), StringTable.get(508428)); 
    }
  }

}
