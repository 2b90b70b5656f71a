package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;

/**
 * This class implements the parameter-based multiple retake restriction.
 */
public class InvitationMultipleRestriction implements MultipleRestriction {

   Respondent response; 
   SurveyProxy survey;
   long invitationId;

   public InvitationMultipleRestriction(long invitationId) {
      this.invitationId = invitationId;
   }

   /**
    * The decision depends on the respondent id tied to the invitation: -1 always blocks, an id of
    * 0 or below otherwise allows, and a positive id allows only its own respondent.
    */
   public boolean checkMultiple() throws SurveyException {
      try {
         long invRespondentId = Invitation.getCompletedRespondentId(invitationId);
         
         // With no respondent set, the survey is never read; an id above 0, or -1, blocks.
         if (response == null) {
            // if poll is "store poll responses" anonymously then
            // return true.
            if (invRespondentId > 0 || invRespondentId == -1) {
               return true;
            }
            return false;
         }
         else {
            // if invitations do not require identification, and responses are stored
            // anonymously, then return false.
            if (survey.getStorePageResponseOn() && survey.getInvitationsAnonymity() 
                         == 2) {
               return false;
            }
            
            // if parameter respondent not equals invitation respondent return false
            // as the invitation is for some other user.
            // However, if respondent is authenticated, then remove the restriction
            // the user should be able to fill out the invitation before they authenticate!
            if ((invRespondentId <= 0 || 
                 invRespondentId == response.getRespondentId()) &&
                 invRespondentId != -1) {
               // Reached for ids of 0 or below other than -1, or an id equal to this respondent's;
               // for example, 7 with respondent 7 is allowed.
               return false;
            }
            // Reached for -1, or for a positive id belonging to another respondent; for example, 7
            // with respondent 9 is blocked.
            return true;
         }
      }
      catch (PersistenceException e) {
         Utilities.logError(null, e, "InvitationMultipleRestriction.checkMultiple() ");
         throw new SurveyException(e.getMessage(), "survey.PersistenceException");
      }
   }

   /**
    * Set any additional status information about the user to prevent
    * further multiple submissions of the poll.
    */
   public void setStatus() {
   }

   /**
    * Reset any additional status information about the user.
    */
   public void resetStatus() {
   }

   /**
    * Set the response object.
    */
   public void setResponse(Respondent response) {
      this.response = response;
   }

   /**
    * Set the Survey object.
    */
   public void setSurvey(SurveyProxy survey) {
      this.survey = survey;
   }
}
