/*
 * Handles an admin AJAX call that sets a survey's introduction text: it reads the survey id and
 * text from the request, loads the survey for the current user, stores the new text and saves the
 * survey, then logs the change and writes a JSON reply.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.view.admin.AdminAjaxDispatchAction;
import com.bridalix.survey.view.admin.AdminRequestHelper;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import json.JsonResponses;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

import strings.StringTable;

public class QuestionListActionAjax extends AdminAjaxDispatchAction {
	protected static Logger log = Logger.getLogger(StringTable.get(509152));

	private static final String INTRO_TEXT = "introText";

	/**
	 * Saves the introduction text of a survey.
	 */
	public void saveIntroText(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		User user = AdminRequestHelper.getUser(request);

		// A missing id falls back to 0 and a missing text to the empty string, so a request
		// without the text parameter stores an empty introduction.
		long surveyId = Util.getRequestLongValue(request, StringTable.get(484862), 0L);
		String introText = Util.getRequestStringValue(request, StringTable.get(509217), "");
		Survey s = SurveyService.getSurvey(user, surveyId);
		s.setIntroText(introText);
		SurveyService.saveSurvey(user, s);
		// Checking first skips building the long concatenated message when info logging is off.
		if (log.isInfoEnabled()) {
			log.info(describeSurvey(user) + StringTable.get(509227)
					+ introText + StringTable.get(509253)
					+ s.getName() + StringTable.get(481906) +
					surveyId + StringTable.get(431167));
		}
		// Reached only if loading and saving threw nothing, since exceptions propagate out of the
		// method.
		response.getWriter().print(JsonResponses.buildResponse(0, null, null).toJSONString());
	}

}
