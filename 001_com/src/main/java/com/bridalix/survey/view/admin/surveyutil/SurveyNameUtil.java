package com.bridalix.survey.view.admin.surveyutil;

import errors.SurveyException;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.BusinessLockException;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * A utility class that builds a new survey and also validates the survey name.
 * 
 */
public class SurveyNameUtil
{

   /**
    * Creates a new survey.
    * 
    * @param user the current user.
    * @param surveyName a string.
    * @return the newly created survey.
    */
   public static SurveyProxy createSurvey(User2 user, String surveyName) throws app.exception.SurveyException, Exception,
         BusinessLockException, AccessDeniedException, SurveyException
   {
      // The name is trimmed before the survey is created, so leading and trailing spaces never
      // reach the stored name. A null name throws here, because trim is called on it directly.
      SurveyProxy survey = SurveyManager2.createSurvey(user, -2L, surveyName.trim(), 3);

      // Sets the language of the new survey to the language of the user.
      ActionUtil.applyFormDefaults(survey, user.getPreferences().getLanguage());

      // The language is set after creation, so this save is what persists it. The lock is released
      // after the save.
      SurveyManager2.updateSurvey(user, survey);
      survey.releaseLock();
      return survey;
   }

   /**
    * Checks whether the survey name is valid.
    * 
    * @param surveyName a string.
    * @return an empty ActionMessages if the survey name is valid, or an
    * ActionMessages that describes the error of validation.
    */
   public static ActionMessages validateSurveyName(String surveyName)
   {
      ActionMessages errors = new ActionMessages();
      // The checks exclude each other. An empty name reports only that error and skips the HTML
      // check. Both errors use the same property key, so at most one message is returned.
      if (Utilities.isNullOrEmpty(surveyName))
      {
         ActionMessage errorMessage = new ActionMessage(I.I_2.I(510336));
         errors.add(I.I_2.I(510363), errorMessage);
      } else if (Util.containsHtmlCharacters(surveyName))
      {
         ActionMessage errorMessage = new ActionMessage(I.I_2.I(493585));
         errors.add(I.I_2.I(510363), errorMessage);
      }
      return errors;
   }
}
