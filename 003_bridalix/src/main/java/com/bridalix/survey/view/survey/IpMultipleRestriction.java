/*
 * Enforces a one-submission-per-address rule for a survey. checkMultiple counts stored responses
 * for the survey that carry the address given to the constructor and reports a repeat when any
 * exist; setStatus stamps that address on the current respondent and persists it, and resetStatus
 * clears and persists it. setSurvey must be called before checkMultiple, and setResponse before
 * setStatus or resetStatus, because those methods dereference the fields. Persistence failures are
 * logged and rethrown as SurveyException with the key "survey.PersistenceException".
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;

/**
 * This class implements an IP-based multiple retake restriction.
 */
public class IpMultipleRestriction implements MultipleRestriction {

   /**
    * Fixed at construction; the same value is used both for counting and for stamping the
    * respondent.
    */
   String ipAddress;
   Respondent response; 
   SurveyProxy survey;
   
   public IpMultipleRestriction(String ipAddress) {
      this.ipAddress = ipAddress;
   }
   
   public void setResponse(Respondent response) {
      this.response = response;
   } 
   
   public void setStatus() throws SurveyException {
      try {
         // The address is set on the in-memory respondent first so that the following update
         // writes it to the stored record.
         response.setIpAddress(ipAddress);
   
         RespondentManager.updateRespondentInfo(response);
      }
      catch (PersistenceException e) {
         Utilities.logError(null, e, "IPMultipleRestriction.setStatus() ");
         throw new SurveyException(e.getMessage(), "survey.PersistenceException");
      }
   }
   
   public void resetStatus() throws SurveyException {
      try {
         // Clearing the address and then persisting undoes the stamp written by setStatus.
         response.setIpAddress(null);
         RespondentManager.updateRespondentInfo(response);
      }
      catch (PersistenceException e) {
         Utilities.logError(null, e, "IPMultipleRestriction.resetStatus() ");
         throw new SurveyException(e.getMessage(), "survey.PersistenceException");
      }
   }
   
   public void setSurvey(SurveyProxy survey) {
      this.survey = survey;
   }
   
   public String getIpAddress() {
      return ipAddress;
   }
   
   public boolean checkMultiple() throws SurveyException {
      try {
         // Example: a count of 1 for this survey and address returns true, meaning the user has
         // already submitted.
         long count = SurveyManager2.getIpAddressCount(survey.getSurveyId(), ipAddress);
         return (count > 0);
      }
      catch (PersistenceException e) {
         Utilities.logError(null, e, "IPMultipleRestriction.checkMultiple() ");
         throw new SurveyException(e.getMessage(), "survey.PersistenceException");
      }
   }
}
