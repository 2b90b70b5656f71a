package com.bridalix.survey.view.admin.surveyutil;

import app.errors.DataAccessException;
import error.CodedException;
import i18n.StringTable;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class SurveyCreationUtil {

//=====================================================================  
// Public Methods
//===================================================================== 

  /**
   * Creates and saves a new survey.
   * @param user The surveys creator
   * @param title The surveys title
   * @throws CodedException
   * @throws Exception
   * @throws SurveyException
   * @throws AccessDeniedException
   * @throws DataAccessException
   */
  public static SurveyProxy createSurvey(User2 user, 
                                    String title)
      throws CodedException, Exception, SurveyException, AccessDeniedException,
      DataAccessException {

    // Title must not be null, since it is trimmed here; surrounding whitespace is never stored.
    SurveyProxy survey = SurveyManager2.createSurvey (user,
                                       -2L,
                                       title.trim(),
                                       3);

    // Default texts are set before the save so that they are stored together with the new survey,
    // in the creator's language.
    ActionUtil.applyFormDefaults (survey, user.getPreferences().getLanguage ());

    SurveyManager2.updateSurvey (user, survey);

    // The lock is released only after the default texts are saved.
    survey.releaseLock ();

    return survey;
  }

  /**
   * Validates a survey title
   * @param title The title to check
   * @return The validation errors, empty if the title is valid
   */
  public static ActionMessages validateTitle (String title) {
    ActionMessages messages = new ActionMessages ();

    // The two checks are exclusive, so at most one message is returned, under the same property
    // key.
    if (Utilities.isNullOrEmpty (title)) {
      ActionMessage message =
          new ActionMessage (StringTable.get (
                                                        442419));
      messages.add (StringTable.get (
                                   442446),
                    message);
    } else if (Util.containsHtmlCharacters (title)) {
      ActionMessage message =
          new ActionMessage (
                             StringTable.get (
                                            428213));
      messages.add (StringTable.get (
                                   442446),
                    message);
    }

    return messages;
  }
}
