package com.bridalix.survey.view.admin.surveyutil;

import errors.SurveyException;
import resources.MessageResources;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class SurveyCreationHelper {

	/**
	 * Creates a new survey with the given name.
	 * <p>
	 * Input parameters are not validated, which the caller must do, probably
	 * using {@link #validateSurveyName(String)} before calling this method.
	 * 
	 * @param user
	 *            a User instance
	 * @param surveyName
	 *            the name of the survey to create
	 * @return the newly created survey instance
	 */
	public static SurveyProxy createSurvey(User2 user, String surveyName)
			throws app.exception.SurveyException, AccessDeniedException,
			SurveyException, Exception, BusinessException {
		// The name is trimmed here, while validateSurveyName checks the untrimmed value.
		SurveyProxy survey = SurveyManager2.createSurvey(user,
				-2L,
				surveyName.trim(),
				3);
		// Localization uses the creating user's language and runs before saving, so whatever it
		// changes is part of what gets saved.
		ActionUtil.applyFormDefaults(survey, user.getPreferences()
				.getLanguage());
		SurveyManager2.updateSurvey(user, survey);
		// Reached only if saveSurvey returns normally; an exception from it leaves the survey
		// uncommitted.
		survey.releaseLock();
		return survey;
	}

	/**
	 * Checks that the survey name is not empty and contains no HTML characters.
	 */
	public static ActionMessages validateSurveyName(String surveyName) {
		// An empty result means the name passed. At most one message is added, and both checks
		// report under the same property key.
		ActionMessages errors = new ActionMessages();
		if (Utilities.isNullOrEmpty(surveyName)) {
			ActionMessage errorMessage = new ActionMessage(
					MessageResources.getString(425841));
			errors.add(MessageResources.getString(425868), errorMessage);
		}
		else if (Util.containsHtmlCharacters(surveyName)) {
			ActionMessage errorMessage = new ActionMessage(
					MessageResources.getString(411880));
			errors.add(MessageResources.getString(425868), errorMessage);
		}
		return errors;
	}

}
