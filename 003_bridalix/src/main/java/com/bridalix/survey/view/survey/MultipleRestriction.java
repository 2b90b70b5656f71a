package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SurveyProxy;

/**
 * This interface is used to customize the MULTIPLE restriction.
 */
public interface MultipleRestriction {

   /**
    * Check if on entry the user has already participated in taking the
    * poll.
    * 
    * @return True if the user has posted already, otherwise false
    */
   public boolean checkMultiple() throws SurveyException;

   /**
    * Set any additional status information about the user to prevent 
    * further multiple submissions of the poll. 
    */
   public void setStatus() throws SurveyException;
   
   /**
    * Reset any additional status information about the user.
    */
   public void resetStatus() throws SurveyException;

   /**
    * Set the response object. 
    */
   public void setResponse(Respondent response);
   
   
   /**
    * Set the Survey object.
    */
   public void setSurvey(SurveyProxy survey);

}
