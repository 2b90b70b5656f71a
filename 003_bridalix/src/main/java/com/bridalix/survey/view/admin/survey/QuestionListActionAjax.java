/*
 * Ajax handler that saves a survey's intro text. It reads surveyId and introText from the request,
 * defaulting to 0 and the empty string. The text is sanitized when XSS filtering is enabled, then
 * stored on the survey and persisted, and a JSON result object is written back.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminAjaxDispatchAction;
import com.bridalix.survey.view.json.JsonUtil;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class QuestionListActionAjax extends AdminAjaxDispatchAction {
	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.survey.QuestionListActionAjax");
	private static final String INTRO_TEXT_PARAM = "introText";

	public void saveIntroText(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		User2 user = ActionUtil.getUser(request);
		long surveyId = Util.getRequestLongValue(request, "surveyId", 0L);
		String introText = Util.getRequestStringValue(request, INTRO_TEXT_PARAM, "");
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		String sanitizedData = Util.sanitizeXSSifEnabled(introText,false);//avoid security issues
		survey.setSurveyIntro(sanitizedData);
		SurveyManager2.updateSurvey(user, survey);
		if(log.isInfoEnabled()) {
			log.info(getLogStartText(user) + "is saving intro text to '" + introText + "' with Ajax" +
					" for survey: '" + survey.getSurveyName() + "' (id " + surveyId + ").");
		}
		
		// The response echoes the intro as read back from the survey after the update, so the page
		// receives the sanitized value rather than the raw input.
		PrintWriter out = response.getWriter();
		JSONObject json = JsonUtil.createResultObject(0, null,null);
		json.put("surveyIntro", survey.getSurveyIntro());
		out.print(json.toJSONString());
	}
	
}
