package com.bridalix.survey.view.survey;
import strings.StringTable;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;

public class InvitationResponseStore implements ResponseStore {
  Respondent response;
  SurveyProxy survey;
  long invitationId;

  public InvitationResponseStore(long invitationId) {
    this.invitationId = invitationId;
  }
  
  /**
   * @return true if there is a valid response for the invitation.
   */
  public boolean exists() throws SurveyException {
    try {
      // A result of -1 always counts as an existing response.
      long interviewId = Invitation.countInvitees(invitationId);
      if (response == null) {
        return interviewId > 0 || interviewId == -1;
      }
      else {
        // With a response set, page responses stored and invitation anonymity 2, this never reports an existing
        // response.
        if (survey.getStorePageResponseOn() && survey.getInvitationsAnonymity() == 2)
          return false;
        // A value equal to the current response's respondent id does not count as another response.
        return interviewId > 0 && interviewId != response.getRespondentId()
            || interviewId == -1;
      }
    }
    catch(PersistenceException ex) {
      Utilities.logError(null, ex, StringTable.get(515512));
      throw new SurveyException(ex.getMessage(), StringTable.get(508428));
    }
  }
  
  /**
   * save and clear do nothing for invitation responses.
   */
  public void save() {
  }
  
  public void clear() {
  }
  
  public void setResponse(Respondent response) {
    this.response = response;
  }
  
  public void setSurvey(SurveyProxy survey) {
    this.survey = survey;
  }

}
