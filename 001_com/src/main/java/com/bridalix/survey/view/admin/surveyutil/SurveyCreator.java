/*
 * Creates a survey for a user and checks a candidate survey name for Struts forms. createSurvey
 * has the manager create the survey, applies form defaults in the user's language, saves them,
 * then releases the survey's lock before returning it. validateSurveyName reports problems as
 * messages rather than exceptions.
 */
package com.bridalix.survey.view.admin.surveyutil;
import app.strings.StringTable;
import app.exception.SurveyException;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Utility methods for survey creation.
 */
public class SurveyCreator {

    /**
     * Creates a new survey with the given name.
     */
    public static SurveyProxy createSurvey(final User2 user, final String name)
            throws SurveyException, Exception, BusinessException, AccessDeniedException, SurveyException {
        // The name must not be null, since it is trimmed before creation, which drops surrounding
        // whitespace.
        SurveyProxy survey = SurveyManager2.createSurvey(user, -2L,
                name.trim(), 3);
        ActionUtil.applyFormDefaults(survey, user.getPreferences().getLanguage());
        // The defaults reach storage only through this update, so it must follow
        // applyFormDefaults.
        SurveyManager2.updateSurvey(user, survey);

        // The lock is released only after the update, so the saved defaults are written first.
        survey.releaseLock();

        return survey;
    }

    public static ActionMessages validateSurveyName(final String name) {
        ActionMessages results = new ActionMessages();
        // Check for null or empty name
        if (Utilities.isNullOrEmpty(name)) {
            ActionMessage err = new ActionMessage(
                    StringTable.get(427538));
            // Both checks are exclusive and file under the same key, so at most one message is
            // returned.
            results.add(StringTable.get(427565), err);
        } else if (Util.containsHtmlCharacters(name)) {
            // Check if name contains illegal HTML characters
            ActionMessage err = new ActionMessage(
                    StringTable.get(413537));
            results.add(StringTable.get(427565), err);
        }
        // An empty result means the name passed both checks.
        return results;
    }
}
