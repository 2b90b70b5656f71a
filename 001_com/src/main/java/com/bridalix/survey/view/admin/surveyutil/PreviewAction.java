/*
 * Struts action that previews a survey in three ways. execute first switches the form to simple
 * layout and requires that the user can manage the survey. previewSurvey, which is also the
 * default when no method is named, redirects to the respondent-facing survey URL in the form's
 * language; a survey reporting itself dirty is instead shown through previewPoll. previewPoll puts
 * generated poll source and the survey width into the form, and previewQuestion renders a single
 * question with the survey's page header as its style. Both of those forward to a preview screen.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.IdRange;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.User;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.survey.SurveyModifyAction;
import com.bridalix.survey.view.survey.QuestionHtmlBuilder;
import com.bridalix.survey.view.util.Util;
import strings.StringTable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;

/**
 * Manages the ability to preview a survey, question or poll.
 */
public class PreviewAction extends SurveyModifyAction {

    public static final String QUESTION_PREVIEW_SCREEN = "questionPreview";
    public static final String SURVEY_PREVIEW_SCREEN = "surveyPreview";
    private static final String POLL_PREVIEW_SCREEN = "pollPreview";

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        User currentUser = AdminViewUtils.getCurrentUser(request);
        PreviewForm previewForm = (PreviewForm)form;
        previewForm.setIsSimpleLayout(true);  // Use simple layout.

        // canManageObject is called with argument 1; if it fails, the tertiary forward is returned
        // and no preview method runs.
        if (! canManageObject(currentUser, previewForm.getSurveyId(), 1)) {
            return forwardTertiary(mapping, request, response, previewForm);
        }

        return super.execute(mapping, form, request, response);
    }
    
    /**
     * A request that names no method gets the full survey preview.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return previewSurvey(mapping, form, request, response);
    }

    public ActionForward previewSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        User currentUser = AdminViewUtils.getCurrentUser(request);
        PreviewForm previewForm = (PreviewForm)form;
        long surveyId = previewForm.getSurveyId();

        Survey survey = SurveyManager.getSurvey(currentUser, surveyId);
        if (survey.isDirty()) {
            // The survey is not previewed directly; show it as a poll preview instead.
            return previewPoll(mapping, form, request, response);
        }

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(currentUser) + StringTable.get(416726) + survey.getSessionOwner() + StringTable.get(402707) + surveyId + StringTable.get(336143));
        }

        // Redirect to the respondent version of the survey.
        String locale = previewForm.getLanguageCode();  // Use the language already being viewed.
        String previewSurveyURL = Util.getPreviewSurveyURL(request, survey, locale);
        // The redirect leaves this screen, so none of the form's preview fields are filled on this
        // path.
        return new ActionRedirect(previewSurveyURL);
    }

    public ActionForward previewPoll(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        User currentUser = AdminViewUtils.getCurrentUser(request);
        PreviewForm previewForm = (PreviewForm)form;
        long surveyId = previewForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(currentUser, surveyId);
        
        String locale = previewForm.getLanguageCode();
        // The respondent id is passed to getPollSource together with the survey's message and the
        // form's locale to build the embedded poll HTML.
        String respondentId = RespondentManager.getRespondentId(survey);
	    String previewHtml = Util.getPollSource(request, surveyId, survey.getMessage(), respondentId, locale);
	    previewForm.setPreviewHtml(previewHtml);
		previewForm.setPreviewWidth(survey.getWidth());

        if (AppLog.isInfoEnabled()) {
            // Unlike the other preview logs, this one includes the locale used.
            AppLog.info(buildUserLabel(currentUser) + StringTable.get(416680) + survey.getSessionOwner() + StringTable.get(402707) + surveyId + StringTable.get(416701) + locale);
        }

		return forwardTo(mapping, request, StringTable.get(416714));        
    }    

    public ActionForward previewQuestion(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        User currentUser = AdminViewUtils.getCurrentUser(request);        
        PreviewForm previewForm = (PreviewForm)form;
        long surveyId = previewForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(currentUser, surveyId);

        String rootURL = Util.getSystemUrl(request);
        int questionNo = previewForm.getQuestionNo();
        // Only the question at questionNo is rendered; the other two parameters get null, and a
        // new IdRange is built from the survey for each call.
        StringBuffer nested = QuestionHtmlBuilder.renderQuestion(survey, null, rootURL, questionNo, null, new IdRange(survey));
        
        // Page style for the preview.
        StringBuffer style = new StringBuffer();
        // The page header goes into a separate buffer, so the style and the question body are
        // stored in separate form fields.
        QuestionHtmlBuilder.appendPageHeader(survey, style);
        previewForm.setPreviewStyle(style.toString());
        
        // Render the actual form and HTML.
        String html = StringTable.get(416595) + nested.toString() + StringTable.get(416627);
        previewForm.setPreviewHtml(html);
        previewForm.setPreviewWidth(survey.getWidth());

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(currentUser) + StringTable.get(416635) + questionNo + StringTable.get(416658) + survey.getSessionOwner() + StringTable.get(402707) + surveyId + StringTable.get(336143));
        }

        return forwardTo(mapping, request, StringTable.get(416664));
    }    

    
    /**
     * Preview screens add nothing to the parent form's data, so this override does no work.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm adminActionForm, HttpServletRequest request, HttpServletResponse response, int errorScreenViewOrdinal) throws Exception {
        // Nothing to add.
    }     
}
