/*
 * Serves an admin page where each question of a survey can get an optional custom number. execute
 * first refuses users who lack both of two permissions or are denied access to the survey, calls
 * start on the survey, then hands off to the parent dispatch; a request naming no method falls to
 * unspecified, which shows the view. The view and the save both call populateSuperForm for the
 * page chrome and populateQuestionBeans for one input bean per question. The save reads back
 * inputs whose names use the same prefix and 1-based index the beans were given.
 */
package com.bridalix.survey.view.admin.survey;

import errors.SurveyException;

import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.FormElementListBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CustomQuestionNumbersAction extends AdminDispatchAction {

	private static final Logger logger = Logger.getLogger(StringTable.Strings.get(244419));

    private static final String SURVEY_QUESTION_LIST_SCREEN = "surveyQuestionList";
    private static final String POLL_QUESTION_LIST_SCREEN = "pollQuestionList";
	public static final String CUSTOM_QUESTION_NUMBERS_SCREEN = "customQuestionNumbers";

	/**
	 * The only mode populateSuperForm acts on; any other value skips the page actions.
	 */
	private static final int VIEW_MODE = 1;

	public ActionForward execute(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

		CustomQuestionNumbersForm step = (CustomQuestionNumbersForm) form;
		long surveyId = step.getSurveyId();

		User user = AdminViewUtils.getCurrentUser(request);

		// Access is refused only when the user has neither permission code; holding either one is
		// enough to continue.
		if (!hasPermission(user, surveyId, 2) && !hasPermission(user, surveyId, 12)) {
			String strSurveyName = LookupCache.lookup(3, surveyId);
			if (logger.isInfoEnabled()) {
				logger.info(buildUserLabel(user)
				    + StringTable.Strings.get(446227)
				    + strSurveyName
				    + StringTable.Strings.get(402707)
				    + surveyId
				    + StringTable.Strings.get(411481));
			}
			// Refused requests return here without reaching super.execute, so no dispatched method
			// runs.
			return forwardTertiary(mapping, request, response, step);
		}

		Survey survey = SurveyManager.getSurvey(user, surveyId);
		if (AdminViewUtils.isAccessDenied(user, survey)) {
			return forwardPrimary(mapping, request, response, step);
		}
        // Runs for every request that passes both checks, before the dispatched method fetches the
        // survey again.
        survey.start();
		return super.execute(mapping, form, request, response);
	}

	protected ActionForward unspecified(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

		return this.viewCustomQuestionNumbers(mapping, form, request, response);
	}

	/**
	 * Loads the survey, builds the question beans and page chrome, then forwards to a named view.
	 */
	public ActionForward viewCustomQuestionNumbers(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

		User user = AdminViewUtils.getCurrentUser(request);

		CustomQuestionNumbersForm oForm = (CustomQuestionNumbersForm) form;

		long surveyId = oForm.getSurveyId();
		if (logger.isInfoEnabled()) {
			logger.info(buildUserLabel(user)
			+ StringTable.Strings.get(446148)
			+ oForm.getSurveyName()
			+ StringTable.Strings.get(402707)
			+ surveyId
			+ StringTable.Strings.get(387539));
		}
		Survey survey = SurveyManager.getSurvey(user, surveyId);

		populateQuestionBeans(request, oForm, user, survey);
		populateSuperForm(mapping, (AdminActionForm) form, request, response, VIEW_MODE);
		return forwardTo(mapping, request, StringTable.Strings.get(446205));

	}



	/**
	 * Writes submitted custom numbers onto the survey's questions, then redirects with the survey
	 * id instead of rendering a page.
	 */
	public ActionForward saveCustomQuestionNumbers(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

		User user = AdminViewUtils.getCurrentUser(request);
		CustomQuestionNumbersForm oForm = (CustomQuestionNumbersForm) form;
		long surveyId = oForm.getSurveyId();
		String surveyName = LookupCache.lookup(3, surveyId);

		Survey survey = SurveyManager.getSurvey(user, surveyId);
		populateSuperForm(mapping, (AdminActionForm) form, request, response, VIEW_MODE);

		ArrayList questionList = survey.getSessionList();

		// Input names are the shared prefix plus the 1-based position i, matching the names
		// populateQuestionBeans gives its beans, so list entry i - 1 pairs with input i.
		for (int i = 1; i <= questionList.size(); i++) {

			Question question = (Question) questionList.get(i - 1);
			String sQuestionCustomNumber = request.getParameter(StringTable.Strings.get(445999) + i);

			// Only a change reaches setAnswer: stored "3a" with submitted "3a" does nothing, and
			// submitted "4" sets and stores it. An empty or absent input clears a stored number to
			// null and leaves an already empty one alone.
			if (!Utilities.isNullOrEmpty(sQuestionCustomNumber)) {
				if (!sQuestionCustomNumber.equals(question.getCustomNumber())) {
					question.setCustomNumber(sQuestionCustomNumber);
					survey.setAnswer(question, i);
				}
			} else {
				if (!Utilities.isNullOrEmpty(question.getCustomNumber())) {
					question.setCustomNumber((String) null);
				    survey.setAnswer(question, i);
				}
			}

		}

		if (logger.isInfoEnabled()) {
			logger.info(buildUserLabel(user)
			+ StringTable.Strings.get(446099)
			+ surveyName
			+ StringTable.Strings.get(387533)
			+ surveyId
			+ StringTable.Strings.get(387539));
		}

		populateQuestionBeans(request, oForm, user, survey);

		// Redirect query pairs; the second carries the survey id under the same key
		// populateSuperForm uses for its page actions.
		String[][] parameters = {
            {StringTable.Strings.get(256486), StringTable.Strings.get(405559)},
            {StringTable.Strings.get(-23318), surveyId + ""}};
		return createSuccessRedirect(mapping, request, Util.createUrl(mapping, StringTable.Strings.get(405544), parameters));
	}


    /**
     * Fills the shared admin chrome: breadcrumbs, object navigation, a header with the survey name
     * and an exit confirmation, plus page actions in VIEW_MODE.
     */
    protected void populateSuperForm(ActionMapping mapping,
                                    AdminActionForm form,
                                    HttpServletRequest request,
                                    HttpServletResponse response,
                                    int mode) throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        CustomQuestionNumbersForm oForm = (CustomQuestionNumbersForm) form;
        long surveyId = oForm.getSurveyId();

        Survey survey = SurveyManager.getSurvey(user, surveyId);

        loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 2, 5);

        loadObjectNavigation(mapping, form, request, surveyId);

		String[][] parameters = {
            {StringTable.Strings.get(-23318), surveyId + ""}};

        setPageHeader(form, StringTable.Strings.get(446002), StringTable.Strings.get(446040), oForm.getSurveyName());
        form.setConfirmExit(true);
        switch (mode) {
            case VIEW_MODE:
                // The page actions offered depend on whether the survey reports unsaved changes
                // through isDirty.
                loadPageActions(mapping, form, request,
                                           (survey.isDirty() ? StringTable.Strings.get(446063) : StringTable.Strings.get(446080)),
                                           parameters);
                break;
            default:
        }
    }


	private void populateQuestionBeans(HttpServletRequest request,
								CustomQuestionNumbersForm oForm,
								User user,
								Survey survey)
								throws SurveyException {

		// The form's survey name is taken from the survey's session owner, replacing whatever the
		// request bound.
		oForm.setSurveyName(survey.getSessionOwner());

		int questionCount = survey.getSessionCount();
		ArrayList lstQuestions = new ArrayList();
		for (int i = 1; i <= questionCount; i++) {

			Question question = survey.getQuestion(i);
			String sCustomNumber = question.getCustomNumber();

			FormElementListBean qNumberBean = new FormElementListBean(StringTable.Strings.get(445999) + i);
			qNumberBean.setValue(sCustomNumber);

			String questionLabel = question.getQuestionText();

			// Labels over 71 characters keep their first 70 plus a suffix: a 72-character text
			// becomes 70 characters plus the suffix, while a 71-character text stays whole.
			if (questionLabel.length() > 71) {
				questionLabel = questionLabel.substring(0, 70) + StringTable.Strings.get(362325);
			}

			qNumberBean.setLabel(questionLabel);
			qNumberBean.setIndex(i + "");

			lstQuestions.add(qNumberBean);
		}

		oForm.setCustomQuestionNumberBeans(lstQuestions);
		// The count is stored both as text and as an int for the page.
		oForm.setQuestionCount(questionCount + "");
		oForm.setQuestionCountInt(questionCount);

	}
}
