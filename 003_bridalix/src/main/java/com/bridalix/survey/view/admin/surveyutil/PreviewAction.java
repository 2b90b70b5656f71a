/*
 * Shows admin previews of a whole survey, a poll or a single question. execute turns on the simple
 * layout and sets the response content type with the system character encoding. Unless the survey
 * id is 0, it also checks survey access before handing over to the superclass. previewSurvey,
 * which the unspecified entry also calls, passes polls on to previewPoll. The survey path stores a
 * preview URL; the poll and question paths store ready HTML and the form width, and the question
 * path adds a style sheet. Each path ends by forwarding to its own screen name.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.RespondentInvite;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.survey.SurveyModifyAction;
import com.bridalix.survey.view.survey.HTMLSurveyUtils;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PreviewAction extends SurveyModifyAction {
	
	/**
	 * The question and survey screen names are public; the poll and not-supported names are
	 * private to this class.
	 */
	public static final String QUESTION_PREVIEW_SCREEN = "questionPreview";
	public static final String SURVEY_PREVIEW_SCREEN   = "surveyPreview";
	private static final String POLL_PREVIEW_SCREEN  = "pollPreview";
	private static final String NOT_SUPPORTED_SCREEN = "notSupported";

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		PreviewForm form = (PreviewForm)actionForm;
		
		// wizard attributes
		form.setIsSimpleLayout(true);
		
		// content type with the system character encoding
		response.setContentType("text/html; charset=" + SystemGlobals.getCharacterEncoding());
		
		// check access rights
		if (!((form.getSurveyId() == 0) || hasSurveyAccess(user, form.getSurveyId(), 1))){
			// An id of 0 skips the access check; any other id needs hasSurveyAccess at level 1.
			// For example, with id 42 and no access, the no-access page is returned and
			// super.execute never runs, with the layout flag and content type already set.
			return prepareNoAccessPage(mapping, request, response, form);		
		}
	   	return super.execute(mapping, actionForm, request, response);
	}

	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// With no named method, the survey preview runs, and it switches to the poll preview by
		// itself when the survey is a poll.
		return previewSurvey(mapping, form, request, response);
	}
	
	public ActionForward notSupported(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		PreviewForm form = (PreviewForm)actionForm;
		User2 user = ActionUtil.getUser(request);
		if (log.isInfoEnabled()) log.info(getLogStartText(user) + " is viewing preview not supported (id " + form.getSurveyId() + ")");
		// Only logs and forwards; no survey is loaded on this path.
		return prepareForward(mapping, request, NOT_SUPPORTED_SCREEN);
	}
		
	public ActionForward previewSurvey(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		PreviewForm form = (PreviewForm)actionForm;
		long id = form.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, id);
		// previewPoll loads the survey again from the same form id rather than receiving this
		// object.
		if (survey.isPoll()) return previewPoll (mapping, actionForm, request, response);

		// get preview url
		if (log.isInfoEnabled()) log.info(getLogStartText(user) + "is previewing survey '" + survey.getSurveyName() + "' (id " + id + ")");
		// The URL is built from the request, the survey and the form's language code; the survey
		// page itself is not rendered here.
		form.setSurveyUrl(Util.getPreviewSurveyURL(request, survey, form.getLanguageCode()));
		return prepareForward(mapping, request, SURVEY_PREVIEW_SCREEN);
	} // end previewSurvey

	
	public ActionForward previewPoll(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		PreviewForm form = (PreviewForm)actionForm;
		long id = form.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, id);
		String languageCode = form.getLanguageCode();
		// This label and the survey's custom id go into the poll source together with the id and
		// the language code.
		String label = RespondentManager.getSurveyLabel(survey);
		
		// get polling source
		String source = Util.getPollSource(request, id, survey.getCustomId(), label, languageCode);
		// The poll source is stored unchanged as the preview HTML.
		form.setPreviewHtml(source);
		form.setPreviewWidth(survey.getFormWidth()) ;  // preview width
		if (log.isInfoEnabled()) log.info(getLogStartText(user) + "is previewing poll '" + survey.getSurveyName() + 
				"' (id " + id + "), language " + languageCode);
		return prepareForward(mapping, request, POLL_PREVIEW_SCREEN);
	} // end previewPoll
	
	
	public ActionForward previewQuestion(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		PreviewForm form = (PreviewForm)actionForm;
		long id = form.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, id);
		
		// get question html
		String systemUrl = Util.getSystemUrl(request);
		int questionNo = form.getQuestionNo();
		// Builds the question's HTML with null in two arguments, a new RespondentInvite for this
		// survey and the user's language. questionNo comes straight from the form with no range
		// check here.
		StringBuffer html = HTMLSurveyUtils.getQuestionHTML(survey, null, systemUrl, questionNo, null, new RespondentInvite(survey), ActionUtil.getUserLanguage(request));
		StringBuffer css = new StringBuffer(); // style sheet for the question preview
		// appendStyleSheet writes into the buffer it is given, which starts empty, so previewStyle
		// holds only this survey's style sheet.
		HTMLSurveyUtils.appendStyleSheet(survey, css, true);
		form.setPreviewStyle(css.toString());
		// The question markup is wrapped in a form element named questionPreviewForm, so its
		// inputs sit inside a form on the preview page.
		form.setPreviewHtml("<form name=questionPreviewForm>" + html.toString() + "</form>");
		form.setPreviewWidth(survey.getFormWidth()) ;  // preview width
		if (log.isInfoEnabled()) log.info(getLogStartText(user) + "is previewing question " + questionNo + " in '" + 
				survey.getSurveyName() + "' (id " + id + ")");
		return prepareForward(mapping, request, QUESTION_PREVIEW_SCREEN);
	} // end previewQuestion
	
	
	/**
	 * Left empty, so any call to it adds nothing to the form.
	 */
	@Override
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
			HttpServletResponse response, int currentPage) {
		// left blank
	}
}
