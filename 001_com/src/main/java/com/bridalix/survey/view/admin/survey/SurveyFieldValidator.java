package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Contains routines that validate Survey data submitted by users.
 */
public class SurveyFieldValidator
{
   // Maximum length of survey names.
   private static final int MAX_NAME_LENGTH = 100;
   
   public static final String SURVEY_PIPING = "surveyPiping";
   public static final String POLL_PIPING = "pollPiping";

   
   
   /**
    * Checks that a name is given, is not too long and contains no HTML characters. For piping
    * names it also checks that the name is not already used in the survey.
    *
    * @param survey survey in which piping names are looked up
    * @param fieldId property under which any validation errors are collected
    * @param name the name to check
    * @param isPiping whether the name is a piping name that must not already be in use
    * @param pipeLayoutName layout name passed on to the required and length checks
    * @return the validation errors found
    */
	protected static ActionMessages validateName
     (SurveyProxy survey, String fieldId, String name, boolean isPiping, String pipeLayoutName)
	{
        ActionMessages errors = new ActionMessages();
        
	   // Require a value for the name field.
	   if (ActionUtil.validateRequired
		 (errors, fieldId, name, StringTable.Strings.get(429594), pipeLayoutName))
	   {
		  // Check for piping name conflict.
		  if (isPiping &&
             survey.getPipingDetailsByKey(name) != null)
		  {
              errors.add(fieldId, new ActionMessage(StringTable.Strings.get(429606)));
		  }

          // Errors accumulate in the same collection, so a long name with HTML characters reports
          // both problems under fieldId.
          ActionUtil.validateTextLength
    		  (errors, fieldId, name, StringTable.Strings.get(429594), MAX_NAME_LENGTH, pipeLayoutName); 
          
          // Check for illegal characters only if the requirement
	      // constraint is satisfied.
		  if (Util.containsHtmlCharacters(name))
		  {
            errors.add(fieldId, new ActionMessage(StringTable.Strings.get(413537)));
		  }          
       }
       
       // An empty or missing name yields only the required-field error, since the other checks run
       // inside that branch.
       return errors;

	}


}
