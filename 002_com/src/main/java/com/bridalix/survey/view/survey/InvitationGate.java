/*
 * Decides whether access through an invitation is blocked by comparing what
 * Invitation.countInvitees returns for the invitation id with the respondent given to
 * setInvitation. When a respondent is set, setSurvey must be called before isBlocked, because
 * survey is then read without a null check.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.util.Utilities;

public class InvitationGate implements AccessRule
{
   Respondent invitation;
   SurveyProxy survey;
   long invitationId;
   
   public InvitationGate(long invitationId)
   {
      this.invitationId = invitationId;
   }
   
   /**
    * With no respondent, any positive result or -1 blocks. With one, a survey that stores page
    * responses and uses anonymity mode 2 never blocks; otherwise -1 blocks, and so does a positive
    * value that differs from the respondent id, since && binds before ||.
    */
   public boolean isBlocked() throws SurveyException
   {
      try
      {
         long testId = Invitation.countInvitees(invitationId);
         
         if (invitation == null)
         {
            if (testId > 0L || testId == -1L)
            {
               return true;
            }
            else
            {
               return false;
            }
         }
         else
         {
            // invitation mode 2 is never blocked
            if (survey.getStorePageResponseOn() && survey.getInvitationsAnonymity() == 2)
            {
               return false;
            }
            else
            {
               if (testId > 0 && testId != invitation.getRespondentId() || testId == -1)
               {
                  return true;
               }
               else
               {
                  return false;
               }
            }
         }
      }
      catch (com.bridalix.survey.exception.SurveyException ex)
      {
         Utilities.logError(null, ex, Texts.StringTable.get(534592));
         throw new SurveyException(ex.getMessage(), Texts.StringTable.get(526697));
      }
   }
   
   public void reset() {}
   public void clear() {}
   
   public void setInvitation(Respondent invitation)
   {
      this.invitation = invitation;
   }
   
   public void setSurvey(SurveyProxy survey)
   {
      this.survey = survey;
   }
}
