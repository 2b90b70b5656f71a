/*
 * Struts action behind the survey admin's branching screens. It shows each question's branches in
 * a paged overview, and it serves and saves the add and edit branch forms. It also changes the
 * branching type, saves the excluded questions and deletes branches. A save runs in a fixed order:
 * readBranchingFormBeans turns request parameters into condition beans, validateBranchForm checks
 * them, and saveBranch turns them into Branch conditions on the survey proxy. When validation
 * fails, populateBranchingForm refills the form, and because it only fills fields that are still
 * null, the submitted values survive. Each page path calls populateSuperForm with a view-page code
 * before it forwards, and each successful save redirects to viewBranchConditions.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.Branch;
import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchNumeric;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.Condition;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * The action names compared in execute match method names in this class, and execute hands every
 * accepted request to the superclass. Every public method that returns an ActionForward is one
 * branching screen or one save step.
 */
public class BranchingAction extends SurveyModifyAction {
	private static final String BRANCHING_PAGE = "branching";

	private static final String BRANCHING_ADD_PAGE = "branchingAdd";

	private static final String BRANCHING_EDIT_PAGE = "branchingEdit";

	private static final String BRANCHING_EXCLUDE_PAGE = "branchingExclude";

	private static final String BRANCHING_CHANGE_PAGE = "branchingChange";

	private static final String VIEW_EDIT_BRANCHING_TYPE_ACTION = "viewEditBranchingType";

	private static final String EDIT_BRANCHING_TYPE_ACTION = "editBranchingType";

	private static final String BRANCHING_FORWARD = "branching";

	/**
	 * Positive view-page code for the exclude-questions screen, read by populateSuperForm. The
	 * overview, new-branch and edit-branch screens use the inline codes -1, -2 and -3.
	 */
	private static final int EXCLUDE_PAGE_ID = 1;

	/**
	 * Positive view-page code for the change-branching-type screen, read by populateSuperForm to
	 * pick its title.
	 */
	private static final int CHANGE_TYPE_PAGE_ID = 2;

	/**
	 * Number of questions in one window of the overview. viewBranchConditions uses it both to move
	 * the window forward and to move it back.
	 */
	private static final int FILTER_PAGE_SIZE = 15;

	/**
	 * Request parameter that carries the overview window start through a redirect, so a delete
	 * returns the user to the same window of questions.
	 */
	private static final String START_FILTER_PARAM = "startFilter";

	@Override
	public ActionForward execute(final ActionMapping map,
			final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse resp) {
		// The user is needed to load the survey proxy and to build the log prefix.
		final User2 user = ActionUtil.getUser(req);
		final BranchingForm theForm = (BranchingForm) form;

		ActionForward f;

		// A non-null forward from the modify check ends the request with that forward, and nothing
		// below it runs.
		f = checkModifySurvey(map, theForm, req, resp, theForm.getSurveyId(),
				true);
		if (f != null)
			return f;

		/*
		 * Branching can only be modified when the survey has questions; the
		 * branching type pages are always available.
		 */
		final SurveyProxy sProxy = SurveyManager2.getSurvey(user, theForm
				.getSurveyId());
		// The two branching-type actions always pass. Every other action passes only when the
		// survey has at least one question.
		if (theForm.getAction().equals(VIEW_EDIT_BRANCHING_TYPE_ACTION)
				|| theForm.getAction().equals(EDIT_BRANCHING_TYPE_ACTION)
				|| sProxy.getQuestionCount() != 0) {
			// The lock is taken on every path that reaches the dispatch, before the matching
			// action method runs.
			sProxy.acquireLock();

			return super.execute(map, form, req, resp);
		}

		if (log.isInfoEnabled())
			log.info(getLogStartText(user) + "cannot modify branching for '"
					+ sProxy.getSurveyName() + "'(id " + sProxy.getSurveyId()
					+ "): no questions exist.");

		// Without questions, the request never reaches dispatch. The overview is rendered with
		// only the no-questions flag and the page header, and no branch lists are built.
		theForm.setNoQuestions(true);
		this.populateSuperForm(map, theForm, req, resp, -1);
		return this.prepareForward(map, req, BRANCHING_PAGE);
	}

	public ActionForward unspecified(final ActionMapping map,
			final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse resp) {
		// A request with no action value shows the branching overview.
		return viewBranchConditions(map, form, req, resp);
	}

	/**
	 * Cancelling returns to the branching overview page.
	 */
	public ActionForward cancelled(final ActionMapping map,
			final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse resp) {

		// The overview is rebuilt from the proxy, so any values posted with the cancel are
		// discarded.
		return viewBranchConditions(map, form, req, resp);
	}

	/**
	 * Builds the overview: one branch list per question, the current window of question columns
	 * and the arrows to move it, the page ranges, the condition question list and any branch
	 * warnings.
	 */
	public ActionForward viewBranchConditions(final ActionMapping map,
			final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse resp) {
		final ActionMessages aErrors = new ActionMessages();
		final BranchingForm branchForm = (BranchingForm) form;
		final User2 user = ActionUtil.getUser(req);
		final String language = user.getPreferences().getLanguage();

		SurveyProxy sProxy;
		int qCount;

		sProxy = SurveyManager2.getSurvey(user, branchForm.getSurveyId());
		branchForm.setSurveyName(sProxy.getSurveyName());

		qCount = sProxy.getQuestionCount();
		// Recalculates the layout before page breaks and page ranges are read below, so that they
		// reflect the survey's current questions.
		sProxy.recalculateLayout();

		String pageRanges;

		// Filter on branches.
		int filterStart = branchForm.getStartFilter();
		// filterEnd is one past the last question in the window. With startFilter 1 and 20
		// questions it is 16, so the window holds 15 questions.
		int filterEnd = filterStart + FILTER_PAGE_SIZE;

		if (filterEnd > qCount) {
			// Clamps the end to one past the last question. With startFilter 16 and 20 questions,
			// 31 becomes 21, and the count below becomes 5.
			filterEnd = qCount + 1;
		}

		branchForm.setFilterCount(filterEnd - filterStart);

		// Shows the left arrow for any window that does not start at question 1. The back start
		// drops by one page size but never below 1, so a window at 10 goes back to 1.
		if (filterStart > 1) {
			branchForm.setShowLeftArrow(true);

			int backFilterStart = filterStart - FILTER_PAGE_SIZE;
			if (backFilterStart < 1)
				backFilterStart = 1;

			branchForm.setBackStartFilter(backFilterStart);
		}
		// The right arrow appears only when questions remain after the window. After clamping,
		// filterEnd is qCount + 1 and this test fails. In the first example, the next window
		// starts at 16.
		if (filterEnd <= qCount) {
			branchForm.setShowRightArrow(true);
			branchForm.setNextStartFilter(filterEnd);
		}

		branchForm.setInitialSurveyFilterArray(sProxy.getFilterArray());

		branchForm.setPageBreaks(sProxy.getPageBreaks());

		final ArrayList aQuesBrchList = new ArrayList();
		// A clone of the survey filter array is shared by all the per-question calls in the loop
		// below, so the proxy's own BitSet is never passed to them.
		final BitSet allQuestions = (BitSet) sProxy.getFilterArray().clone();
		Question q;

		// qNo counts from 0, but questions are fetched and numbered from 1, so qNo + 1 is passed
		// on as the question number.
		for (int qNo = 0; qNo < qCount; qNo++) {

			q = sProxy.getQuestionAt(qNo + 1);

			// Each entry holds one question's branches, limited to the columns between filterStart
			// and filterEnd.
			aQuesBrchList.add(TableListGenerator.getQuestionBranches(sProxy, q,
					allQuestions, (qNo + 1), filterStart, filterEnd, language));
		}
		branchForm.setQuestionConditions(aQuesBrchList);

		// The same range string feeds both the pages field and the condition question list, so the
		// two always agree.
		pageRanges = buildPageRanges(sProxy);

		branchForm.setPages(pageRanges);

		branchForm.setQuestionTextList(buildQuestionTextList(sProxy,
				pageRanges));

		// Branching type 2 is the one treated as include branching, and the overview uses it to
		// switch its display.
		final boolean isIncludeBranching = sProxy.getBranchingType() == 2;
		branchForm.setIsIncludeBranching(isIncludeBranching);

		// The warnings come from the proxy's branches and reach the page through aErrors in the
		// forward below.
		ActionUtil.addBranchWarnings(aErrors, sProxy);

		this.populateSuperForm(map, branchForm, req, resp, -1);
		if (log.isInfoEnabled())
			log.info(getLogStartText(user) + "is viewing the branching "
					+ "overview for survey '" + branchForm.getSurveyName()
					+ "' (id " + branchForm.getSurveyId() + ").");

		// aErrors holds only the warnings from addBranchWarnings, so the overview always renders,
		// with those messages.
		return prepareForward(map, req, BRANCHING_PAGE, aErrors, null);
	}

	/**
	 * Shows the empty add form for the question given by the questionNo request parameter. That
	 * question becomes the single first condition.
	 */
	public ActionForward viewAddBranchCondition(final ActionMapping map,
			final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse resp) {

		final BranchingForm branchForm = (BranchingForm) form;
		final User2 user = ActionUtil.getUser(req);
		final SurveyProxy sProxy = SurveyManager2.getSurvey(user, branchForm
				.getSurveyId());
		ActionForward forward;
		// If the questionNo parameter is missing, -1 is passed to getQuestionAt.
		final int questionNo = Util
				.getRequestIntValue(req, "questionNo", -1);
		Question q;

		/*
		 * Questions of type 0 cannot be used as branch conditions.
		 */
		q = sProxy.getQuestionAt(questionNo);

		// A type-0 question cannot be a condition, so the page is shown with the noQuestionType
		// flag and the form is not populated. All other types fall through.
		switch (q.getQuestionType()) {
		case 0:
			branchForm.setNoQuestionType(true);
			branchForm.setSurveyName(sProxy.getSurveyName());
			branchForm.setResourceName(sProxy.getSurveyName());

			this.populateSuperForm(map, branchForm, req, resp, -2);
			forward = prepareForward(map, req, BRANCHING_ADD_PAGE);
			return (forward);

		}

		// Must be set before populateBranchingForm, which only loads title, formula, filter and
		// conditions from an existing branch when isEdit is true.
		branchForm.setIsEdit(false);

		// Branch id 0 and condition id 0 mark a new branch, so the form gets an empty title and
		// formula, an all-clear filter array and one condition bean labelled a.
		populateBranchingForm(sProxy, branchForm, questionNo, 0, 0, user);

		this.populateSuperForm(map, branchForm, req, resp, -2);
		if (log.isInfoEnabled())
			log.info(getLogStartText(user) + "is viewing the add branch "
					+ "condition page for survey '"
					+ branchForm.getSurveyName() + "' (id "
					+ branchForm.getSurveyId() + ").");
		return this.prepareForward(map, req, BRANCHING_ADD_PAGE);
	}

	/**
	 * Shows the edit form for the branch given by branchId. The form is loaded from the stored
	 * branch, and a warning is added when that branch is flagged for condition checking.
	 */
	public ActionForward viewEditBranchCondition(final ActionMapping map,
			final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse resp) {
		final ActionMessages aErrors = new ActionMessages();
		BranchingForm branchForm = (BranchingForm) form;
		final User2 user = ActionUtil.getUser(req);
		final SurveyProxy sProxy = SurveyManager2.getSurvey(user, branchForm
				.getSurveyId());
		int questionNo;
		long branchId, branchConditionId;
		String branchTitle;
		ActionForward aForward;
		Question q;
		Branch b;

		questionNo = Util.getRequestIntValue(req, "questionNo", -1);
		q = sProxy.getQuestionAt(questionNo);

		// Same guard as the add page: when the clicked question is of type 0, the edit page shows
		// the noQuestionType flag instead of the branch.
		switch (q.getQuestionType()) {
		case 0:
			branchForm.setNoQuestionType(true);
			this.populateSuperForm(map, branchForm, req, resp, -3);
			aForward = prepareForward(map, req, BRANCHING_EDIT_PAGE);
			return (aForward);

		}

		// Both ids default to 0 when the parameter is missing. An id of 0 makes
		// populateBranchingForm skip every branch lookup that depends on isEdit.
		branchId = Util.getRequestLongValue(req, "branchId", 0);
		branchConditionId = Util.getRequestLongValue(req,
				"branchConditionId", 0);

		b = sProxy.getBranchById(branchId);
		// The title is read here, before the form is populated, because it is only used for the
		// log line below.
		branchTitle = b.getBranchTitle();

		// isVerifyConditions flags a branch whose conditions need checking again. The user sees a
		// warning, but the edit page still opens.
		if (b.isVerifyConditions()) {
			this.addUserWarningMessage(aErrors,
					"branch.message.invalidCondition");
		}

		// isEdit must be true before populateBranchingForm runs, or it would treat the branch as
		// new and skip loading its stored values.
		branchForm.setIsEdit(true);

		populateBranchingForm(sProxy, branchForm, questionNo, branchId,
				branchConditionId, user);
		if (log.isInfoEnabled())
			log.info(getLogStartText(user)
					+ "is viewing the edit branch page "
					+ "for the branch '" + branchTitle + "' in  survey '"
					+ sProxy.getSurveyName() + "' (id " + sProxy.getSurveyId()
					+ ").");

		this.populateSuperForm(map, branchForm, req, resp, -3);

		return this.prepareForward(map, req, BRANCHING_EDIT_PAGE, aErrors,
				null);
	}

	/**
	 * Shows the branching-type page. The page always opens, but when branches exist an info
	 * message and a flag are added, because editBranchingType refuses the change while any branch
	 * exists.
	 */
	public ActionForward viewEditBranchingType(final ActionMapping map,
			final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse resp) {
		final ActionMessages aErrors = new ActionMessages();
		final BranchingForm branchForm = (BranchingForm) form;
		final User2 user = ActionUtil.getUser(req);
		final SurveyProxy sProxy = SurveyManager2.getSurvey(user, branchForm
				.getSurveyId());
		ActionForward aForward;
		boolean branchingExists = false;

		branchForm.setSurveyName(sProxy.getSurveyName());
		branchForm.setBranchingType(sProxy.getBranchingType());

		// An empty branch list is the only state in which the type can be changed.
		branchingExists = sProxy.getBranchList().size() > 0;

		if (branchingExists) {
			branchForm.setBranchingExists(branchingExists);

			this.addUserInfoMessage(aErrors, "branch.branchingExists");
		}

		// The confirm-exit flag is set on every editing page of this action. Its effect on the
		// page is not defined here.
		branchForm.setConfirmExit(true);

		if (log.isInfoEnabled())
			log.info(getLogStartText(user) + "is viewing the change branching"
					+ " type page for survey '" + branchForm.getSurveyName()
					+ "' (id " + branchForm.getSurveyId() + ").");

		this.populateSuperForm(map, branchForm, req, resp, CHANGE_TYPE_PAGE_ID);

		aForward = prepareForward(map, req, BRANCHING_CHANGE_PAGE, aErrors,
				null);

		return aForward;
	}

	/**
	 * Shows the exclude-questions page, preselecting the questions currently set in the survey
	 * filter array.
	 */
	public ActionForward viewEditExcludedQuestions(final ActionMapping map,
			final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse resp) {
		final ActionMessages aErrors = new ActionMessages();
		final BranchingForm branchForm = (BranchingForm) form;
		final User2 user = ActionUtil.getUser(req);
		final String language = user.getPreferences().getLanguage();
		final SurveyProxy sProxy = SurveyManager2.getSurvey(user, branchForm
				.getSurveyId());

		branchForm.setSurveyName(sProxy.getSurveyName());
		branchForm.setIsIncludeBranching(sProxy.getBranchingType() == 2);

		// Outside include branching (type 2), the user only gets an info message, and the question
		// list is still shown.
		if (!branchForm.getIsIncludeBranching()) {
			this.addUserInfoMessage(aErrors,
					"branch.message.excludeQuestionsBranchingType");
		}

		// With include branching and at most one page break within the question count, a different
		// info message is added.
		if (branchForm.getIsIncludeBranching()
				&& countPageBreaks(sProxy) <= 1) {

			this.addUserInfoMessage(aErrors,
					"branch.message.excludeQuestionsFirstSection");
		}
		// The question list is preselected from the proxy's stored filter array, not from any
		// posted selection.
		branchForm.setSelectQuestions(TableListGenerator.getQuestionList(
				sProxy, sProxy.getFilterArray(), language));

		branchForm.setConfirmExit(true);

		this.populateSuperForm(map, branchForm, req, resp, EXCLUDE_PAGE_ID);

		if (log.isInfoEnabled())
			log.info(getLogStartText(user)
					+ "is viewing the exclude questions "
					+ "page for survey '" + branchForm.getSurveyName()
					+ "' (id " + branchForm.getSurveyId() + ").");

		return this.prepareForward(map, req, BRANCHING_EXCLUDE_PAGE, aErrors,
				null);
	}

	/**
	 * Saves a new branch. The filter selection is rebuilt, the condition beans are read, and the
	 * form is validated, in that order, before anything is written to the proxy.
	 */
	public ActionForward addBranchCondition(final ActionMapping map,
			final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse resp) {

		BranchingForm branchForm;
		SurveyProxy sProxy;
		int qNo;
		String bTitle;
		User2 user;

		branchForm = (BranchingForm) form;

		user = ActionUtil.getUser(req);
		bTitle = branchForm.getBranchTitle();

		sProxy = SurveyManager2.getSurvey(user, branchForm.getSurveyId());

		qNo = branchForm.getQuestionNo();

		// The filter array must be set before validation, because validateBranchForm rejects a
		// filter array with no set bits.
		branchForm.setFilterArray(Utilities.toBitSet(sProxy.getQuestionCount(),
				branchForm.getSelectedQuestionNos(), true));

		// Read the conditions from the request.
		readBranchingFormBeans(req, sProxy, branchForm);

		ActionMessages bErrors = null;

		// On any field error, the add page is shown again. Because the filter array and beans are
		// already on the form, populateBranchingForm keeps them instead of resetting them. If the
		// form's conditions list is still null, however, it clears the beans and rebuilds the
		// single question-a bean.
		bErrors = validateBranchForm(req, sProxy, branchForm);
		if (fieldErrorsExist(bErrors)) {
			branchForm.setIsEdit(false);

			populateBranchingForm(sProxy, branchForm, qNo, 0, 0, user);

			this.populateSuperForm(map, (AdminActionForm) form, req, resp, -2);

			return prepareForward(map, req, BRANCHING_ADD_PAGE, null,
					bErrors);
		}

		// Only reached with no field errors, so saveBranch can rely on a non-empty title and at
		// least one selected filter question.
		saveBranch(req, sProxy, branchForm);

		if (log.isInfoEnabled())
			log.info(getLogStartText(user) + "has added the " + "branch '"
					+ bTitle + "' in " + " survey '"
					+ branchForm.getSurveyName() + "' (id "
					+ branchForm.getSurveyId() + ").");

		// Redirects to the overview after a save, so reloading the result page does not post the
		// branch a second time.
		return prepareConfirmSavedRedirect(map, req, Util.createUrl(map,
				"branching_do", new String[][] {
						new String[] { "action", "viewBranchConditions" },
						new String[] { "surveyId", branchForm.getSurveyId()
								+ "" } }));
	}

	/**
	 * Saves an edited branch by the same steps as addBranchCondition. The branch and condition ids
	 * come from form fields instead of request parameters.
	 */
	public ActionForward editBranchCondition(final ActionMapping map,
			final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse resp) {
		final ActionMessages aErrors = new ActionMessages(), bErrors;
		final BranchingForm branchForm = (BranchingForm) form;
		int qNo;
		long branchId, branchConditionId;
		String bTitle;
		final User2 user = ActionUtil.getUser(req);
		final SurveyProxy sProxy = SurveyManager2.getSurvey(user, branchForm
				.getSurveyId());

		qNo = branchForm.getQuestionNo();

		bTitle = branchForm.getBranchTitle();

		branchId = branchForm.getBranchId();
		branchConditionId = branchForm.getBranchConditionId();
		// Built from the posted selection before validation, for the same reason as in
		// addBranchCondition.
		branchForm.setFilterArray(Utilities.toBitSet(sProxy.getQuestionCount(),
				branchForm.getSelectedQuestionNos(), true));

		// Read the conditions from the request.
		readBranchingFormBeans(req, sProxy, branchForm);

		bErrors = validateBranchForm(req, sProxy, branchForm);

		// On errors, the edit page is rebuilt with isEdit true, and the flagged-conditions warning
		// is repeated. Field errors and warnings go to the forward as separate message lists.
		if (fieldErrorsExist(bErrors)) {
			branchForm.setIsEdit(true);

			populateBranchingForm(sProxy, branchForm, qNo, branchId,
					branchConditionId, user);

			this.populateSuperForm(map, (AdminActionForm) form, req, resp, -3);

			if (sProxy.getBranchById(branchId).isVerifyConditions()) {
				addUserWarningMessage(aErrors,
						"branch.message.invalidCondition");
			}

			return prepareForward(map, req, BRANCHING_EDIT_PAGE, aErrors,
					bErrors);
		}

		// saveBranch sees a nonzero branch id, so it clears the stored branch's conditions and
		// rebuilds them from the beans.
		saveBranch(req, sProxy, branchForm);

		if (log.isInfoEnabled())
			log.info(getLogStartText(user) + "has edited the " + "branch '"
					+ bTitle + "' in " + " survey '"
					+ branchForm.getSurveyName() + "' (id "
					+ branchForm.getSurveyId() + ").");

		return prepareConfirmSavedRedirect(map, req, Util.createUrl(map,
				"branching_do", new String[][] {
						new String[] { "action", "viewBranchConditions" },
						new String[] { "surveyId", branchForm.getSurveyId()
								+ "" } }));

	}

	/**
	 * Changes the survey's branching type and persists the survey through SurveyManager2.
	 */
	public ActionForward editBranchingType(final ActionMapping map,
			final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse resp) {

		final BranchingForm theForm = (BranchingForm) form;
		final User2 user = ActionUtil.getUser(req);
		SurveyProxy proxy;

		proxy = SurveyManager2.getSurvey(user, theForm.getSurveyId());

		boolean branchingExists = false;
		branchingExists = proxy.getBranchList().size() > 0;
		// The check is repeated here, not just on the view page, so a type change posted while
		// branches exist goes to the no-access page and nothing is saved.
		if (branchingExists) {
			// The branching type cannot be changed while branches exist.
			return prepareNoAccessPage(map, req, resp, theForm);
		}

		// The posted type is stored as received. updateSurvey then writes the proxy.
		proxy.setBranchingType(theForm.getBranchingType());

		SurveyManager2.updateSurvey(user, proxy);

		if (log.isInfoEnabled())
			log.info(getLogStartText(user)
					+ "has edited the branching type for " + "survey '"
					+ theForm.getSurveyName() + "' (id "
					+ theForm.getSurveyId() + ").");

		return prepareConfirmSavedRedirect(map, req, Util.createUrl(map,
				"branching_do", new String[][] {
						new String[] { "action", "viewBranchConditions" },
						new String[] { "surveyId", theForm.getSurveyId() + "" } }));
	}

	/**
	 * Validates and stores the questions excluded from branching, then redirects to the overview.
	 */
	public ActionForward editExcludedQuestions(final ActionMapping map,
			final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse resp) {
		final BranchingForm branchingForm = (BranchingForm) form;
		final User2 user = ActionUtil.getUser(req);
		final String language = user.getPreferences().getLanguage();

		final SurveyProxy sProxy = SurveyManager2.getSurvey(user,
				branchingForm.getSurveyId());

		final int[] selectedQuestionNos = branchingForm
				.getSelectedQuestionNos();
		// The BitSet covers the survey's question count. Its last argument is true here, as in
		// every other call to toBitSet in this class.
		final BitSet selectedQuestions = Utilities.toBitSet(sProxy
				.getQuestionCount(), selectedQuestionNos, true);

		final ActionMessages bErrors = validateExcludedQuestions(
				branchingForm, sProxy, selectedQuestionNos);
		// On errors, the page is shown again with the submitted selection, not the stored one, so
		// the user's choices survive.
		if (fieldErrorsExist(bErrors)) {
			branchingForm.setConfirmExit(true);
			branchingForm.setSurveyName(sProxy.getSurveyName());
			branchingForm.setSelectQuestions(TableListGenerator
					.getQuestionList(sProxy, selectedQuestions, language));

			populateSuperForm(map, branchingForm, req, resp, EXCLUDE_PAGE_ID);

			return prepareForward(map, req, BRANCHING_EXCLUDE_PAGE, null,
					bErrors);
		}

		// Stores java.util.BitSet's toString form, a set of indices in braces, for example {2, 5},
		// as the survey filter array.
		sProxy.setFilterArray(selectedQuestions.toString());

		SurveyManager2.updateSurvey(user, sProxy);

		if (log.isInfoEnabled())
			log.info(getLogStartText(user)
					+ "has excluded questions "
					+ "(branching) for survey '"
					+ branchingForm.getSurveyName() + "' (id "
					+ branchingForm.getSurveyId() + ").");

		return prepareConfirmSavedRedirect(map, req, Util.createUrl(map,
				"branching_do", new String[][] {
						new String[] { "action", "viewBranchConditions" },
						new String[] { "surveyId",
								branchingForm.getSurveyId() + "" } }));
	}

	/**
	 * Removes the branch named by the form's branch id from the proxy, then redirects to the
	 * overview at the form's current window start.
	 */
	public ActionForward deleteBranchCondition(final ActionMapping map,
			final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse resp) {
		final BranchingForm branchForm = (BranchingForm) form;
		final User2 user = ActionUtil.getUser(req);

		final long surveyId = branchForm.getSurveyId();
		final SurveyProxy sProxy = SurveyManager2.getSurvey(user, surveyId);
		final long branchId = branchForm.getBranchId();

		sProxy.removeBranchById(branchId);

		if (log.isInfoEnabled())
			log.info(getLogStartText(user) + "has deleted branch "
					+ branchForm.getBranchTitle() + " (id "
					+ branchForm.getBranchId() + ") for survey '"
					+ branchForm.getSurveyName() + "' (id "
					+ branchForm.getSurveyId() + ").");

		// The redirect carries startFilter, so the overview reopens at the same window of question
		// columns.
		return redirectToBranchConditions(map, req, surveyId, branchForm
				.getStartFilter());
	}

	/*
	 * viewPage selects the page icon and title.
	 */
	@Override
	protected void populateSuperForm(final ActionMapping mapping,
			final AdminActionForm superForm, final HttpServletRequest req,
			final HttpServletResponse resp, final int viewPage) {
		// Every page of this action uses a BranchingForm, so the cast holds for all calls made
		// from this class.
		final BranchingForm f = (BranchingForm) superForm;
		final long surveyId = f.getSurveyId();

		// Context guide, action menu and crumbs are set for every viewPage. Only the icon and
		// title depend on the code below.
		setContextGuideSurvey(mapping, superForm, req, surveyId);
		setActionMenu(mapping, superForm, req, BRANCHING_PAGE,
				new String[][] { new String[] { "surveyId", surveyId + "" } });

		setCrumbs(mapping, superForm, req,
				surveyId, 2, 6);

		// -3 is the edit branch page, -2 the new branch page, -1 the overview, 1 the exclude page
		// and 2 the change-type page. Any other code keeps the header with no icon or title.
		switch (viewPage) {
		case -3: // edit branch page
			setPageAttributes(superForm,
					"images/big/branching_edit_48_48.png",
					"branch.editBranch", f.getSurveyName());
			break;
		case -2: // new branch page
			setPageAttributes(superForm,
					"images/big/branching_add_48_48.png",
					"branch.newBranch", f.getSurveyName());
			break;
		case -1: // overview
			setPageAttributes(superForm, "images/big/branching_48_48.png",
					"branch.overview", f.getSurveyName());
			break;
		case EXCLUDE_PAGE_ID: // edit excluded questions page
			setPageAttributes(superForm,
					"images/big/branching_48_48.png", "branch.exclude", f
							.getSurveyName());
			break;
		case CHANGE_TYPE_PAGE_ID: // edit branching type page
			setPageAttributes(superForm,
					"images/big/branching_48_48.png",
					"branch.changeBranchingType", f.getSurveyName());
			break;
		default:
			break;
		}

	}

	/**
	 * Fills the branch form from the survey and, when isEdit is true and branchId is not 0, from
	 * the stored branch. Title, formula, filter array and conditions are filled only while still
	 * null on the form, so values from a failed submit are kept.
	 */
	public static void populateBranchingForm(final SurveyProxy sProxy,
			final BranchingForm bForm, final int questionNo,
			final long branchId, final long branchConditionId, final User2 user) {

		final Branch b;
		String bTitle;
		String readableFormula;

		b = sProxy.getBranchById(branchId);

		// Set on every call, so the add and edit pages both get the exit confirmation.
		bForm.setConfirmExit(true);

		bForm.setSurveyName(sProxy.getSurveyName());
		bForm.setResourceName(sProxy.getSurveyName());
		bForm.setCustomId(sProxy.getCustomId());
		bForm.setIsIncludeBranching(sProxy.getBranchingType() == 2);
		bForm.setBranchingType(sProxy.getBranchingType());

		bForm.setBranchId(branchId);
		// The ids are copied back onto the form so that the next submit carries them to
		// editBranchCondition and saveBranch.
		bForm.setBranchConditionId(branchConditionId);

		final String pageRanges = buildPageRanges(sProxy);

		bForm.setPages(pageRanges);

		// Action type 1 maps to redirect type 0, type 2 to redirect type 1, and anything else is a
		// filter branch. saveBranch applies the reverse mapping.
		if (b != null) {
			if (b.getActionType() == 1) {
				bForm.setIsFilterType(false);
				bForm.setIsRedirectType(true);
				bForm.setRedirectType(0);
			} else if (b.getActionType() == 2) {
				bForm.setIsFilterType(false);
				bForm.setIsRedirectType(true);
				bForm.setRedirectType(1);
			} else {
				bForm.setIsFilterType(true);
				bForm.setIsRedirectType(false);
			}
			bForm.setRedirectAddress(b.getRedirectAddress());
		} else {
			// Without a stored branch, only the filter flag is set, and the redirect flag and
			// address are left unchanged.
			bForm.setIsFilterType(true);
		}

		bForm.setQuestionTextList(buildQuestionTextList(sProxy, pageRanges));

		// Branch title.
		if (bForm.getBranchTitle() == null) {
			bTitle = "";
			// A new branch gets an empty title. Only an edit with a nonzero id takes the stored
			// title.
			if (bForm.getIsEdit() && branchId != 0) {
				bTitle = b.getBranchTitle();
			}
			bForm.setBranchTitle(bTitle);
		}

		// The formula.
		if (bForm.getReadableFormula() == null) {
			readableFormula = "";
			if (bForm.getIsEdit() && branchId != 0) {
				int formulaType;
				final String actual;
				String autoGenAndFormula, autoGenOrFormula;

				// The stored formula is compared against the generated "and" formula (0) and the
				// generated "or" formula (1). Any other text is type 3, a formula the user wrote.
				actual = readableFormula = b.getReadableFormula();
				b.getConditions().size();

				autoGenAndFormula = b.buildFormulaString(0)
						.toString();
				autoGenOrFormula = b.buildFormulaString(1)
						.toString();

				// 0: generated "and" formula, 1: generated "or" formula, 3: custom formula
				if (actual.equals(autoGenAndFormula))
					formulaType = 0;
				else if (actual.equals(autoGenOrFormula))
					formulaType = 1;
				else
					formulaType = 3;

				bForm.setFormulaType(formulaType);
			}
			bForm.setReadableFormula(readableFormula);
		}

		// Filter array.
		BitSet filterArray;
		filterArray = bForm.getFilterArray();
		if (filterArray == null) {
			if (bForm.getIsEdit() && branchId != 0) {
				// For an edit, the stored branch's own BitSet is placed on the form.
				filterArray = b.getFilterArray();
			} else {
				// The count passed here is only an initial size hint, so every bit is clear. That
				// gives a new branch no selected filter questions.
				filterArray = new BitSet(sProxy.getQuestionCount());
			}
			bForm.setFilterArray(filterArray);
		}

		// Must run before the new-branch case below, which reads the question number back from the
		// form.
		bForm.setQuestionNo(questionNo);

		// Branch beans / conditions
		BranchingFormBean bbean;
		ArrayList bbeans;
		bbeans = bForm.getBranchingFormBeans();

		if (bbeans == null) {
			bbeans = new ArrayList();
			bForm.setBranchingFormBeans(bbeans);
		}

		// Conditions are rebuilt only when the form has no conditions list yet. In that case any
		// existing beans are cleared first, so beans are never duplicated.
		if (bForm.getConditionsList() == null) {
			final ArrayList conditionsList;
			Condition condition;
			int thisQNo;
			Question q;

			int lastQuestionNo;

			lastQuestionNo = -1;

			bbeans.clear();

			if (bForm.getIsEdit() && branchId != 0) {
				// Conditions are reordered by formula label (a, b, c ...) so the beans appear in
				// formula order.
				conditionsList = sortBranchesByFormulaId(b.getConditions());

				for (int i = 0; i < conditionsList.size(); i++) {
					condition = (Condition) conditionsList.get(i);
					thisQNo = condition.getQuestionNo();
					q = sProxy.getQuestionAt(thisQNo);

					// lastQuestionNo ends as the highest question number used by any condition,
					// whatever the formula order.
					if (lastQuestionNo < thisQNo) {
						lastQuestionNo = thisQNo;
					}

					bbean = new BranchingFormBean();

					bbean.setBranchType(condition.getBranchType());
					bbean.setFormulaId(condition.getFormulaId());
					bbean.setBranchConditionId(condition
							.getBranchConditionId());

					bbean.setQuestionNo(thisQNo);
					bbean.setQuestionText(Util.removeJavascriptTags(q
							.getQuestionText()));

					// Fills the type-specific fields of the bean and copies the stored selections
					// from the condition.
					populateBeanFromQuestion(q, bbean, condition);

					bbeans.add(bbean);
				}

			} else {
				// A new branch starts with a single condition labelled "a".
				conditionsList = new ArrayList();

				bbean = new BranchingFormBean();

				thisQNo = bForm.getQuestionNo();
				q = sProxy.getQuestionAt(thisQNo);

				lastQuestionNo = thisQNo;

				bbean.setFormulaId("a");

				bbean.setQuestionNo(bForm.getQuestionNo());
				bbean.setQuestionText(Util.removeJavascriptTags(q
						.getQuestionText()));

				// A null condition fills only the question's own layout fields and leaves all
				// selections empty.
				populateBeanFromQuestion(q, bbean, null);

				bbeans.add(bbean);
			}

			bForm.setConditionsList(conditionsList);
			bForm.setLastQuestionNo(lastQuestionNo);
		}

		// The question list is built from the form's filter array, so a failed submit shows the
		// user's own selection again.
		bForm.setSelectQuestions(TableListGenerator.getPageQuestions(sProxy,
				filterArray, 1, user.getPreferences().getLanguage()));
	}

	/**
	 * Builds the page ranges as "from-to" pairs separated by commas, e.g.
	 * "1-3,4-7".
	 */
	private static String buildPageRanges(final SurveyProxy sProxy) {
		// A set bit r marks a page break after question r + 1. Each set bit closes the current
		// range at r + 1 and, unless it is the highest set bit, opens the next range at r + 2.
		final BitSet pBreaks = sProxy.getPageBreaks();
		final StringBuffer sb = new StringBuffer("1-");

		// Trace: with bits 2 and 6 set, length() is 7. Bit 2 appends 3 and then ",4-", and bit 6
		// appends 7, giving "1-3,4-7". The highest set bit ends the string, so no range follows
		// it.
		for (int r = 0; r < pBreaks.length(); r++) {
			if (pBreaks.get(r)) {
				sb.append(r + 1);
				if (r < pBreaks.length() - 1) {
					sb.append("," + (r + 2) + "-");
				}
			}
		}

		String s = sb.toString();
		// With no set bits, the loop adds nothing, and the single range runs to the question
		// count. For 5 questions this gives "1-5".
		if (s.equals("1-")) {
			s += sProxy.getQuestionCount();
		}
		return s;
	}

	/**
	 * Lists the questions before the last page that can be used as
	 * conditions, as "number_text" entries.
	 */
	private static ArrayList buildQuestionTextList(final SurveyProxy sProxy,
			final String rangeString) {
		String txt;
		Question q;
		boolean isQText, isQMatrix;
		final String[] aSplitRange;
		aSplitRange = rangeString.split(",");
		// Only the last range matters: its first question number is the lower limit for excluded
		// questions. For "1-3,4-7" that number is 4.
		final String pagePosition = aSplitRange[aSplitRange.length - 1];

		final String[] posData = pagePosition.split("-");
		// Integer.parseInt throws if the range string does not start with a number, so callers
		// must pass output of buildPageRanges.
		final int minimumQuestionListed = Integer.parseInt(posData[0]);

		final int qCount = sProxy.getQuestionCount();
		final ArrayList aQuesList = new ArrayList();
		for (int i = 1; i <= qCount; i++) {

			q = sProxy.getQuestionAt(i);

			txt = Util.removeJavascriptTags(q
					.getQuestionText());

			// Tags are stripped twice, scripts first and then HTML, so only the plain text goes
			// into the entry.
			txt = Util.removeHTMLTags(txt);

			isQText = q.getQuestionType() == 0;
			isQMatrix = q.getQuestionType() == Question.QUESTION_MATRIX;

			// Skips type-0 questions, any question numbered at or after the limit, and matrix
			// questions without choice cells. The && binds first, so the cell check applies to
			// matrix questions only.
			if (isQText || minimumQuestionListed <= i
					|| isQMatrix
					&& !((QuestionMatrix) q).hasChoiceCells()) {
				continue;
			}

			// Entries look like "2_Question text", with the question number before the underscore.
			aQuesList.add(i + "_" + txt);

		}
		return aQuesList;
	}

	/**
	 * Maps each condition by formula id, then reads them back in label order for indexes 0 to
	 * count - 1. An id outside those labels leaves a null in that slot, and when two conditions
	 * share an id only the last one is kept.
	 */
	private static ArrayList sortBranchesByFormulaId(
			final ArrayList b_conditions) {
		final HashMap tempBranchHashMap = new HashMap();
		final ArrayList sortedConditions;
		Condition condition;
		int count, i;

		for (i = 0, count = b_conditions.size(); i < count; i++) {
			condition = (Condition) b_conditions.get(i);
			tempBranchHashMap.put(condition.getFormulaId(), condition);
		}

		sortedConditions = new ArrayList();
		for (i = 0; i < count; i++) {
			sortedConditions.add(tempBranchHashMap.get(uniqueFormulaLabel(i)));
		}

		return sortedConditions;

	}

	/**
	 * The letter is i mod 26, and a prefix is added when i is 26 or more. Examples: 0 gives a, 25
	 * gives z, 26 gives aa, 27 gives ab and 52 gives ba.
	 */
	private static String formulaLabel(final int i) {
		final String[] alphabet = { "a", "b", "c", "d", "e", "f", "g", "h",
				"i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t",
				"u", "v", "w", "x", "y", "z"};
		final int alphabetLength = alphabet.length;

		String l;

		int n;

		n = i % alphabet.length;

		l = "" + alphabet[n];

		int r;

		// r is the number of complete alphabets below i. Up to 26, r picks the single letter
		// prefix alphabet[r - 1].
		r = i / alphabetLength;

		if (r > 0) {

			if (r > alphabetLength) {
				// From i = 702 the prefix comes from a recursive call. For 702, r is 27 and the
				// prefix is the label for 26, "aa", giving "aaa".
				l = uniqueFormulaLabel(r - 1) + l;
			} else {
				l = alphabet[r - 1] + l;
			}
		}

		return l;
	}

	private static String uniqueFormulaLabel(final int i) {
		String l;
		int nextIndex;

		l = formulaLabel(i);
		nextIndex = i;

		// Advances nextIndex and builds the next label while the comparison against the operator
		// words and, or, xor or not holds.
		while (l == "and" || l == "or" || l == "xor" || l == "not") {
			nextIndex += 1;
			l = formulaLabel(nextIndex);
		}
		return l;
	}

	private static void populateBeanFromQuestion(final Question q,
			final BranchingFormBean bean, final Condition condition) {
		// Question types not listed here leave the bean with only the fields its caller set.
		switch (q.getQuestionType()) {

		case Question.QUESTION_RATING:
			populateRatingBean((QuestionRating) q, bean, condition);
			break;
		case Question.QUESTION_NUMERIC:
			populateNumericBean((QuestionNumeric) q, bean, condition);
			break;
		case Question.QUESTION_MULTIPLE:
			populateMultipleBean((QuestionMultiple) q, bean, condition);
			break;
		case Question.QUESTION_MATRIX:
			populateMatrixBean((QuestionMatrix) q, bean, condition);
			break;
		case Question.QUESTION_DROPDOWN:
			populateDropdownBean((QuestionDropdown) q, bean, condition);
			break;
		}
	}

	/**
	 * Collects every error instead of stopping at the first, so the user sees all of them at once.
	 * Callers decide with fieldErrorsExist whether to re-render the page.
	 */
	private ActionMessages validateBranchForm(final HttpServletRequest req,
			final SurveyProxy sProxy, final BranchingForm branchForm) {

		ActionMessages bErrors;
		String branchTitle;

		bErrors = new ActionMessages();

		branchTitle = branchForm.getBranchTitle();
		// The title is checked for emptiness before the HTML check, so an empty title gets exactly
		// one message.
		if (Utilities.isNullOrEmpty(branchTitle)) {
			this.addUserErrorMessage(bErrors, "branch.error.nameRequired");
		} else if (Util.containsHtmlCharacters(branchTitle)) {
			this.addUserErrorMessage(bErrors,
					"branch.error.nameContainsHTMLCharacters");
		}

		// At least one question must be selected in the branch's filter array.
		if (branchForm.getFilterArray().cardinality() == 0) {
			this.addUserErrorMessage(bErrors, "branch.error.filterRequired");
		}

		final ArrayList bBeans = branchForm.getBranchingFormBeans();
		BranchingFormBean bbean;
		int i;
		Question q;
		for (i = 0; i < bBeans.size(); i++) {
			bbean = (BranchingFormBean) bBeans.get(i);
			// Each bean is validated by the type of its question, fetched again from the proxy,
			// not by the type stored on the bean.
			q = sProxy.getQuestionAt(bbean.getQuestionNo());
			switch (q.getQuestionType()) {
			case Question.QUESTION_RATING:
				validateRatingConditions(bbean, bErrors);
				break;
			case Question.QUESTION_DROPDOWN:
				validateDropdownConditions(bbean, bErrors);
				break;
			case Question.QUESTION_MATRIX:
				validateMatrixConditions(bbean, bErrors);
				break;
			case Question.QUESTION_NUMERIC:
				validateNumericCondition((QuestionNumeric) q, bbean, bErrors);
				break;
			case Question.QUESTION_MULTIPLE:
				validateMultipleConditions(bbean, bErrors);
				break;
			}

		}

		return bErrors;

	}

	private void validateRatingConditions(final BranchingFormBean bbean,
			final ActionMessages bErrors) {
		final boolean[] ratingConditionArray = bbean
				.getRatingConditionArray();
		// anyMarked stays true only while no rating box is checked. It then triggers the
		// conditions-required error.
		boolean anyMarked = true;
		for (int i = 0; i < ratingConditionArray.length; i++) {
			if (ratingConditionArray[i]) {
				anyMarked = false;
			}
		}
		// The NA choice counts as a selection only when the question shows NA and NA is checked.
		if (bbean.getRatingShowNA() && bbean.getRatingNAOn()) {
			anyMarked = false;
		}
		if (anyMarked) {
			this.addUserErrorMessage(bErrors, "branch.error.conditionsRequired");
		}
	}

	private void validateMatrixConditions(final BranchingFormBean bbean,
			final ActionMessages bErrors) {
		final boolean[][] matrixConditionArray = bbean.getMatrixConditionArray();
		boolean anyMarked = true;
		for (int i = 0; i < matrixConditionArray.length; i++) {
			// Every row is read with the length of the first one. The break leaves only the inner
			// loop, so later outer iterations still run.
			for (int u = 0; u < matrixConditionArray[0].length; u++) {
				if (matrixConditionArray[i][u]) {
					anyMarked = false;
					break;
				}
			}
		}
		if (anyMarked) {
			this.addUserErrorMessage(bErrors, "branch.error.conditionsRequired");
		}
	}

	private void validateDropdownConditions(final BranchingFormBean bbean,
			final ActionMessages bErrors) {

		final ArrayList dropdownItems = bbean.getDdConditionArray();
		// A null list and an empty list count the same way: no dropdown value was chosen.
		boolean nullOrEmpty = dropdownItems == null || dropdownItems.size() == 0;

		if (nullOrEmpty) {
			this.addUserErrorMessage(bErrors, "branch.error.conditionsRequired");
		}
	}

	private void validateMultipleConditions(final BranchingFormBean bbean,
			final ActionMessages bErrors) {

		final boolean[] multipleConditionArray = bbean
				.getMultipleConditionArray();
		// As in the rating check, the flag is true only when no option is checked.
		boolean anyMarked = true;
		for (int i = 0; i < multipleConditionArray.length; i++) {
			if (multipleConditionArray[i]) {
				anyMarked = false;
			}
		}
		if (anyMarked) {
			this.addUserErrorMessage(bErrors, "branch.error.conditionsRequired");
		}
	}

	private void validateNumericCondition(final QuestionNumeric q,
			final BranchingFormBean bbean, final ActionMessages bErrors) {
		final String numericMin = bbean.getNumericMin();
		final String numericMax = bbean.getNumericMax();
		boolean minPresent = true;
		boolean maxPresent = true;

		// Bounds that are blank or contain only spaces count as missing.
		if (numericMin == null || numericMin.trim().equals("")) {
			minPresent = false;
		}

		if (numericMax == null || numericMax.trim().equals("")) {
			maxPresent = false;
		}

		// At least one bound is required, but a single bound is never parsed here.
		if (!minPresent && !maxPresent) {
			this.addUserErrorMessage(bErrors, "branch.error.conditionsRequired");
		}

		else { // compare the values only if both min and max are filled out
			try {
				// Parsing and comparison happen only when both bounds are present. For an integer
				// question, min 10 and max 5 give the max-greater-than-min error.
				if (q.getNumericType() == QuestionNumeric.INTEGER_TYPE
						&& minPresent && maxPresent) {
					if (Long.parseLong(numericMax) < Long.parseLong(numericMin))
						this.addUserErrorMessage(bErrors,
								"branch.error.numericMaxGreaterThanMin");
				}
				if (q.getNumericType() == QuestionNumeric.DECIMAL_TYPE
						&& minPresent && maxPresent) {
					if (Double.parseDouble(numericMax) < Double
							.parseDouble(numericMin))
						this.addUserErrorMessage(bErrors,
								"branch.error.numericMaxGreaterThanMin");
				}

			} catch (final Exception e) {
				this.addUserErrorMessage(bErrors,
						"branch.error.numericCondition");
			}
		}
	}

	/**
	 * Questions of the first question section cannot be excluded.
	 */
	private ActionMessages validateExcludedQuestions(
			final BranchingForm branchingForm, final SurveyProxy sProxy,
			final int[] selectedQuestionNos) {

		final ActionMessages bErrors = new ActionMessages();

		// Clearing every exclusion is always allowed.
		if (selectedQuestionNos == null
				|| selectedQuestionNos.length == 0) {
			return bErrors;
		}

		// only one section
		if (sProxy.getSurveySectionCount() == 1) {
			this.addUserErrorMessage(bErrors,
					"branch.error.excludeQuestionsFirstSection");
			return bErrors;
		}

		SurveySection s = sProxy.getSectionAt(1);
		// An intro section is skipped, so the first real section is the second one.
		if (s.isIntroSection()) {
			s = sProxy.getSectionAt(2);
		}

		final int fromQuestion = s.getToQuestion();
		// Any selected question numbered up to the first section's last question is rejected. If
		// that section ends at question 4, selecting question 3 fails with a single error.
		for (int i = 1; i <= fromQuestion; i++) {
			if (Util.isPresent(selectedQuestionNos, i)) {
				this.addUserErrorMessage(bErrors,
						"branch.error.excludeQuestionsFirstSection");
				return bErrors;
			}

		}

		return bErrors;
	}

	private static void populateMultipleBean(final QuestionMultiple q,
			final BranchingFormBean bean, final Condition condition) {
		bean.setQuestionType(3);
		bean.setOptions(q.getOptions());

		// The column count is copied only when the question has at least one option.
		final int optionsCount = q.getOptionCount();
		bean.setMultipleOptionCount(optionsCount);
		if (optionsCount > 0) {
			bean.setMultipleColumnsCount(q.getColumnCount());
		}

		if (condition != null) {
			bean.setMultipleConditionArray(((BranchMultiple) condition)
					.getOptions());
		}

		// The all-condition-type choice is offered only when the question allows multiple answers.
		if (q.getMultipleOn()) {
			bean.setShowConditionTypeAll(true);
		} else {
			bean.setShowConditionTypeAll(false);
		}
	}

	private static void populateMatrixBean(final QuestionMatrix q,
			final BranchingFormBean bean, final Condition condition) {
		bean.setQuestionType(4);
		bean.setCells(q.getCells());
		bean.setGroups(q.getGroups());
		bean.setMatrixRowCount(q.getRowCount());
		bean.setMatrixColumnCount(q.getColumnCount());

		if (condition != null) {
			// The stored matrix is copied as is. readMatrixConditions builds the posted matrix as
			// [column][row].
			bean.setMatrixConditionArray(((BranchMatrix) condition).getMatrix());
		}
	}

	private static void populateDropdownBean(final QuestionDropdown q,
			final BranchingFormBean bean, final Condition condition) {

		bean.setQuestionType(5);
		final Dropdown d = q.getDropdown();
		final ArrayList items = d.getItems();

		bean.setDropdownId(d.getDropdownId());
		bean.setDdItemCount(items.size());
		bean.setDdItems(items);

		// The selected dropdown values are copied only for an existing condition. The item list
		// always comes from the question's dropdown.
		if (condition != null) {
			bean.setDdConditionArray(((BranchDropdown) condition)
					.getSelectedValues());
		}

		// As with multiple-choice questions, the all choice depends on whether the dropdown allows
		// several selections.
		if (q.getDropdown().getMultipleOn()) {
			bean.setShowConditionTypeAll(true);
		} else {
			bean.setShowConditionTypeAll(false);
		}
	}

	private static void populateNumericBean(final QuestionNumeric q,
			final BranchingFormBean bean, final Condition condition) {
		bean.setQuestionType(2);
		BranchNumeric brNumeric;

		// Without a condition, only the type code is set and both bounds stay unset.
		if (condition != null) {
			brNumeric = (BranchNumeric) condition;
			// branch type 0: max only, 1: min only, otherwise both
			if (q.getNumericType() == QuestionNumeric.INTEGER_TYPE) {
				bean.setNumericType("integer");

				switch (brNumeric.getBranchType()) {
				case 0:
					bean.setNumericMax("" + brNumeric.getIntegerMax());
					break;
				case 1:
					bean.setNumericMin("" + brNumeric.getIntegerMin());
					break;
				default:
					bean.setNumericMin("" + brNumeric.getIntegerMin());
					bean.setNumericMax("" + brNumeric.getIntegerMax());
					break;
				}

			} else {
				// Every numeric type other than integer is shown as decimal.
				bean.setNumericType("decimal");
				switch (brNumeric.getBranchType()) {
				case 0:
					bean.setNumericMax("" + brNumeric.getDecimalMax());
					break;
				case 1:
					bean.setNumericMin("" + brNumeric.getDecimalMin());
					break;
				default:
					bean.setNumericMin("" + brNumeric.getDecimalMin());
					bean.setNumericMax("" + brNumeric.getDecimalMax());
				}
			}
		}
	}

	/**
	 * Copies the rating scale and its labels from the question. For an existing condition it also
	 * copies the checked levels and the NA selection.
	 */
	private static void populateRatingBean(final QuestionRating q,
			final BranchingFormBean bean, final Condition condition) {
		bean.setQuestionType(1);
		bean.setRatingStartLevel(q.getRatingStartLevel());
		bean.setRatingLevel(q.getRatingLevel());
		bean.setRatingShowNA(q.getShowNA());
		bean.setRatingNALabel(q.getNALabel());
		bean.setRatingMaxText(q.getMaxText());
		bean.setRatingMinText(q.getMinText());
		bean.setRatingLabels(q.getRatingLabelStrings());

		if (condition != null) {
			BranchRating branchRating;

			branchRating = (BranchRating) condition;
			bean.setRatingConditionArray(branchRating.getOptions());
			bean.setRatingNAOn(branchRating.isNoneSelected());
		}
	}

	/**
	 * Rebuilds all condition beans from the request. It reads conditionQNo0 to conditionQNo(n-1),
	 * with n taken from conditionCount (default 1), and replaces the form's bean list.
	 */
	private void readBranchingFormBeans(final HttpServletRequest req,
			final SurveyProxy sProxy, final BranchingForm bForm) {
		BranchingFormBean bbean;
		final ArrayList bBeans;
		bBeans = new ArrayList();

		int lastQuestionNo;
		int conditionCount;
		int qNo;
		Question q;
		String formulaId;

		// A missing conditionCount reads one condition, and a missing conditionQNo parameter falls
		// back to question 0.
		conditionCount = Util.getRequestIntValue(req, "conditionCount", 1);

		formulaId = "";

		lastQuestionNo = -1;

		for (int i = 0; i < conditionCount; i++) {
			qNo = Util.getRequestIntValue(req, "conditionQNo" + i, 0);
			q = sProxy.getQuestionAt(qNo);

			if (lastQuestionNo < qNo) {
				lastQuestionNo = qNo;
			}
			// Formula ids come from Branch.nextFormulaId, starting from the empty string, so the
			// ids follow the order of the request parameters.
			formulaId = Branch.nextFormulaId(formulaId);
			bbean = new BranchingFormBean();
			bbean.setQuestionNo(qNo);
			bbean.setQuestionText(Util.removeJavascriptTags(q.getQuestionText()));
			bbean.setQuestionType(q.getQuestionType());
			bbean.setFormulaId(formulaId);

			// Type-specific parameter names carry no condition index, so two conditions of the
			// same type in one request read the same values.
			switch (q.getQuestionType()) {
			case Question.QUESTION_RATING:
				readRatingConditions(req, bbean);
				break;
			case Question.QUESTION_DROPDOWN:
				readDropdownConditions(req, bbean);
				break;
			case Question.QUESTION_MATRIX:
				readMatrixConditions(req, bbean);
				break;
			case Question.QUESTION_NUMERIC:
				readNumericConditions(req, bbean);
				break;
			case Question.QUESTION_MULTIPLE:
				readMultipleConditions(req, bbean);
				break;
			}

			bBeans.add(bbean);

		}

		bForm.setBranchingFormBeans(bBeans);
		bForm.setLastQuestionNo(lastQuestionNo);
	}

	/**
	 * Reads the rating scale and the checked levels. With start level 1 and level 5, levelCount is
	 * 5, and checkboxes cond0 to cond4 fill array positions 0 to 4.
	 */
	private void readRatingConditions(final HttpServletRequest req,
			final BranchingFormBean bbean) {

		final int ratingStartLevel = Util.getRequestIntValue(req,
				"ratingStartLevel", 1);
		final int ratingLevel = Util.getRequestIntValue(req, "ratingLevel", 5);

		bbean.setRatingStartLevel(ratingStartLevel);
		bbean.setRatingLevel(ratingLevel);

		bbean.setBranchType(Util.getRequestIntValue(req, "branchType", 0));
		bbean.setRatingNAOn(Util.getRequestCheckBoxValue(req, "ratingNAOn"));

		// cond* -> ratingConditionArray
		final int levelCount = ratingLevel - ratingStartLevel + 1;

		final boolean[] ratingConditionArray = new boolean[levelCount];

		for (int u = 0; u < levelCount; u++) {
			if (Util.getRequestCheckBoxValue(req, "cond" + u)) {
				ratingConditionArray[u] = true;
			}
		}

		bbean.setRatingConditionArray(ratingConditionArray);
	}

	private void readMultipleConditions(final HttpServletRequest req,
			final BranchingFormBean bbean) {
		// Defaults to 5 options when the count parameter is missing, and reads checkboxes mcond0
		// to mcond(n-1).
		final int multipleOptionCount = Util.getRequestIntValue(req,
				"multipleOptionCount", 5);
		bbean.setMultipleOptionCount(multipleOptionCount);

		bbean.setBranchType(Util.getRequestIntValue(req, "branchType", 0));

		final boolean[] multipleConditionArray = new boolean[multipleOptionCount];

		for (int u = 0; u < multipleOptionCount; u++) {
			if (Util.getRequestCheckBoxValue(req, "mcond" + u)) {
				multipleConditionArray[u] = true;
			}
		}
		bbean.setMultipleConditionArray(multipleConditionArray);
	}

	private void readMatrixConditions(final HttpServletRequest req,
			final BranchingFormBean bbean) {
		final int matrixRowCount = Util.getRequestIntValue(req,
				"matrixRowCount", 5);
		final int matrixColumnCount = Util.getRequestIntValue(req,
				"matrixColumnCount", 5);

		bbean.setMatrixRowCount(matrixRowCount);
		bbean.setMatrixColumnCount(matrixColumnCount);

		bbean.setBranchType(Util.getRequestIntValue(req, "branchType", 0));
		// The array is indexed [column][row], filled from checkboxes named matop<column>_<row>.
		// The default size is 5 by 5.
		final boolean[][] matrixConditionArray = new boolean[matrixColumnCount][matrixRowCount];

		for (int u = 0; u < matrixColumnCount; u++) {
			for (int j = 0; j < matrixRowCount; j++) {
				if (Util.getRequestCheckBoxValue(req, "matop" + u + "_" + j)) {
					matrixConditionArray[u][j] = true;
				}
			}
		}
		bbean.setMatrixConditionArray(matrixConditionArray);
	}

	private void readDropdownConditions(final HttpServletRequest req,
			final BranchingFormBean bbean) {

		final int ddItemCount = Util.getRequestIntValue(req, "ddItemCount", 5);

		bbean.setDdItemCount(ddItemCount);

		bbean.setBranchType(Util.getRequestIntValue(req, "branchType", 0));

		// ddItemCount only sizes the list, and the values come from the multi-valued
		// ddConditionArray parameter. When it is absent the list stays empty, which validation
		// rejects.
		final ArrayList ddConditionArray = new ArrayList(ddItemCount);

		final String[] ddItems = req.getParameterValues("ddConditionArray");
		if (ddItems != null) {
			for (int i = 0; i < ddItems.length; i++) {
				ddConditionArray.add(ddItems[i]);
			}
		}
		bbean.setDdConditionArray(ddConditionArray);
	}

	private void readNumericConditions(final HttpServletRequest req,
			final BranchingFormBean bbean) {
		// The raw strings are stored and may be null. Blank checks and parsing happen in
		// validateNumericCondition and saveBranch.
		bbean.setNumericMin(req.getParameter("numericMin"));
		bbean.setNumericMax(req.getParameter("numericMax"));
	}

	/**
	 * Builds the branch from the form and its condition beans and stores it in
	 * the survey.
	 */
	private Branch saveBranch(final HttpServletRequest req,
			final SurveyProxy sProxy, final BranchingForm bForm) {

		long branchId;

		Branch branch;
		BranchNumeric brNumeric;
		BranchMatrix brMatrix;
		BranchDropdown brDropdown;
		BranchMultiple brMultiple;
		BranchRating brRating;
		Question q;
		int qNo;

		branch = null;
		branchId = bForm.getBranchId();
		// A branch id of 0 creates a new branch. Any other id reuses the stored branch and clears
		// its conditions, so the beans replace them completely.
		if (branchId == 0) {
			branch = new Branch();
		} else {
			branch = sProxy.getBranchById(branchId);
			branch.clearConditions();
		}

		branch.setBranchTitle(bForm.getBranchTitle());
		branch.setFilterArray(bForm.getFilterArray());
		// Only a customized formula is copied from the form. Every other formula type is generated
		// after the conditions are added.
		if (bForm.getFormulaType() == Branch.FORMULA_TYPE_CUSTOMIZED)
			branch.setReadableFormula(bForm.getReadableFormula());
		// action type 0: filter, 1: redirect type 0, 2: redirect type 1
		if (bForm.getIsFilterType()) {
			branch.setActionType(0);
		} else {

			if (bForm.getRedirectType() == 0) {
				branch.setActionType(1);
			} else {
				branch.setActionType(2);
			}

		}
		// The redirect address is copied for every action type, including filter branches.
		branch.setRedirectAddress(bForm.getRedirectAddress());

		final ArrayList bBeans = bForm.getBranchingFormBeans();
		final int n = bBeans.size();
		for (int i = 0; i < n; i++) {
			final BranchingFormBean bbean = (BranchingFormBean) bBeans.get(i);
			qNo = bbean.getQuestionNo();
			q = sProxy.getQuestionAt(qNo);

			// Each bean becomes one condition of the type of its question. Beans for other
			// question types add nothing.
			switch (q.getQuestionType()) {
			case Question.QUESTION_RATING:
				final boolean[] ratingConditionArray = bbean
						.getRatingConditionArray();
				brRating = new BranchRating();
				brRating.setBranchType(bbean.getBranchType());
				brRating.setQuestionNo(qNo);
				brRating.setOptions(ratingConditionArray);
				brRating.setNoneSelected(bbean.getRatingNAOn());

				branch.addBranchCondition(brRating);
				break;
			case Question.QUESTION_NUMERIC:
				final QuestionNumeric numeric = (QuestionNumeric) q;
				brNumeric = new BranchNumeric();
				brNumeric.setQuestionNo(qNo);

				boolean numericMinValueProvided, numericMaxValueProvided, numericBothValueProvided;
				String iNumericMax, iNumericMin;

				iNumericMin = bbean.getNumericMin();
				iNumericMax = bbean.getNumericMax();

				numericMinValueProvided = !Utilities
						.isNullOrEmpty(iNumericMin);
				numericMaxValueProvided = !Utilities
						.isNullOrEmpty(iNumericMax);

				numericBothValueProvided = numericMaxValueProvided
						&& numericMinValueProvided;

				// branch type 2: both, 1: min only, 0: max only
				if (numericBothValueProvided) {
					brNumeric
							.setBranchType(2);
				} else if (numericMinValueProvided) {
					brNumeric
							.setBranchType(1);
				} else if (numericMaxValueProvided) {
					brNumeric
							.setBranchType(0);
				}
				// A missing bound is stored as 0. For example, min "3" and an empty max on an
				// integer question give type 1, integerMin 3 and integerMax 0.
				if (numeric.getNumericType() == QuestionNumeric.INTEGER_TYPE) {

					if (numericBothValueProvided) {
						brNumeric.setIntegerMin(Utilities.toLong(iNumericMin,
								0L));
						brNumeric.setIntegerMax(Utilities.toLong(iNumericMax,
								0L));
					} else if (numericMinValueProvided) {
						brNumeric.setIntegerMin(Utilities.toLong(iNumericMin,
								0L));
						brNumeric.setIntegerMax(0L);
					} else if (numericMaxValueProvided) {
						brNumeric.setIntegerMin(0L);
						brNumeric.setIntegerMax(Utilities.toLong(iNumericMax,
								0L));
					}

					// The decimal fields are zeroed for integer questions, and the integer fields
					// for decimal ones, so only the fields of one kind carry values.
					brNumeric.setDecimalMin(0.0);
					brNumeric.setDecimalMax(0.0);

				} else { // decimal
					if (numericBothValueProvided) {
						brNumeric.setDecimalMin((Utilities
								.toDouble(iNumericMin, 0.0)));
						brNumeric.setDecimalMax((Utilities
								.toDouble(iNumericMax, 0.0)));
					} else if (numericMinValueProvided) {
						brNumeric.setDecimalMin((Utilities
								.toDouble(iNumericMin, 0.0)));
						brNumeric.setDecimalMax(0.0);
					} else if (numericMaxValueProvided) {
						brNumeric.setDecimalMin(0.0);
						brNumeric.setDecimalMax((Utilities
								.toDouble(iNumericMax, 0.0)));
					}

					brNumeric.setIntegerMin(0L);
					brNumeric.setIntegerMax(0L);
				}

				branch.addBranchCondition(brNumeric);
				break;
			case Question.QUESTION_MATRIX:
				brMatrix = new BranchMatrix();
				brMatrix.setQuestionNo(qNo);
				brMatrix.setBranchType(bbean.getBranchType());
				brMatrix.setMatrix(bbean.getMatrixConditionArray());
				branch.addBranchCondition(brMatrix);
				break;
			case Question.QUESTION_MULTIPLE:
				brMultiple = new BranchMultiple();
				brMultiple.setQuestionNo(qNo);
				brMultiple.setBranchType(bbean.getBranchType());
				brMultiple.setOptions(bbean
						.getMultipleConditionArray());
				branch.addBranchCondition(brMultiple);
				break;
			case Question.QUESTION_DROPDOWN:
				brDropdown = new BranchDropdown();
				brDropdown.setQuestionNo(qNo);
				brDropdown.setBranchType(bbean.getBranchType());
				brDropdown.setSelectedValues(bbean
						.getDdConditionArray());
				branch.addBranchCondition(brDropdown);
				break;
			}

		}
		// Runs after every condition has been added, so the generated formula sees the full
		// condition list.
		if (bForm.getFormulaType() != Branch.FORMULA_TYPE_CUSTOMIZED)
			branch.setFormulaByType(bForm.getFormulaType());

		// A new branch is handed to the proxy with setBranch. An existing one is marked with
		// setBranchFlag(branch, true).
		if (branchId == 0) {
			sProxy.setBranch(branch);
		} else {
			sProxy.setBranchFlag(branch, true);
		}

		return branch;
	}

	/**
	 * Counts set page-break bits among indexes 0 to questionCount - 1. Bits at or beyond the
	 * question count are ignored.
	 */
	private int countPageBreaks(final SurveyProxy sProxy) {
		final BitSet pageBreaks = sProxy.getPageBreaks();

		int count = 0;

		for (int i = 0; i < sProxy.getQuestionCount(); i++) {
			if (pageBreaks.get(i)) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Redirects to the overview with the survey id and the window start, the same parameter names
	 * used by viewBranchConditions.
	 */
	private ActionForward redirectToBranchConditions(final ActionMapping map,
			final HttpServletRequest req, final long surveyId, final int startFilter) {
		return prepareRedirect(map, req, "branching_do",
				new String[][] {
						new String[] { "action", "viewBranchConditions" },
						new String[] { "surveyId", "" + surveyId },
						new String[] {START_FILTER_PARAM, "" + startFilter } });
	}

}
