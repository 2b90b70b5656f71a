/*
 * Static helpers for question libraries: one creates and saves an empty library, the other checks
 * a proposed name. The two share no state.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Работа с библиотеками вопросов: создание пустой библиотеки и валидация имени.
 */
public class QuestionLibraryUtil {

    public static SurveyProxy createQuestionLibrary(User2 user, String name) {
        // The name is trimmed here, so it must not be null. The new survey receives form defaults
        // in the user's language, is saved, and has its lock released before it is returned.
        SurveyProxy cSurvey = SurveyManager2.createSurvey(user, -2L,
                name.trim(), 3);
        ActionUtil.applyFormDefaults(cSurvey, user.getPreferences().getLanguage());
        SurveyManager2.updateSurvey(user, cSurvey);
        cSurvey.releaseLock();
        return cSurvey;
    }

    public static ActionMessages validateLibraryName(String name) {
        // An empty message set means the name is accepted. A missing name is checked before HTML
        // characters, and both errors are filed under the questionLibName key.
        ActionMessages errors = new ActionMessages();
        if (Utilities.isNullOrEmpty(name)) {
            errors.add("questionLibName",
                    new ActionMessage("library.error.nameRequired"));
        } else if (Util.containsHtmlCharacters(name)) {
            errors.add("questionLibName",
                    new ActionMessage("global.error.HTMLCharactersNotAllowed"));
        }
        return errors;
    }
}
