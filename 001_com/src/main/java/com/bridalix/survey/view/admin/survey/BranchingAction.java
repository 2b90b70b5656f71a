/*
 * Runs the survey branching admin screens: listing, adding, editing and deleting branch conditions
 * on questions, switching the branching type, and choosing which questions conditions may target.
 * execute first checks that the user may modify the survey and blocks surveys with no questions
 * (except for two actions), calls start() on the survey, then hands the request to the superclass.
 * View methods load the survey through SurveyManager.getSurvey, fill the BranchingForm and set the
 * page header through populateSuperForm before forwarding. Condition data moves through a
 * BranchingFormBean: readBranchingForm fills it from the request, validateCondition checks it,
 * applyBranchCondition writes it into the question's branch object, and populateBranchingForm
 * fills it for display. Survey-level changes are saved with SurveyManager.registerSurvey and end
 * in a redirect back to the branching view.
 */
package com.bridalix.survey.view.admin.survey;

import strings.StringTable;

import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.ChoiceSelection;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.EssayQuestion;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.RangeTarget;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.TableRow;
import com.bridalix.survey.business.TextQuestion;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import errors.SurveyException;

import java.util.ArrayList;
import java.util.BitSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * <p>Action handling the display of and modifying the branch conditions associated with a survey.</p>
 */
public class BranchingAction extends SurveyModifyAction {

    // Page names.
    private final static String BRANCHING_PAGE = "branching";
    private final static String BRANCHING_ADD_PAGE = "branchingAdd";
    private final static String BRANCHING_EDIT_PAGE = "branchingEdit";
    private final static String BRANCHING_EXCLUDE_PAGE = "branchingExclude";
    private final static String BRANCHING_CHANGE_PAGE = "branchingChange";
    private final static String VIEW_EDIT_BRANCHING_TYPE_PAGE = "viewEditBranchingType";
    private final static String EDIT_BRANCHING_TYPE_PAGE = "editBranchingType";
    private final static String BRANCHING_FORWARD = "branching";

    private static final int RATING_TYPE = 1;
    private static final int TEXT_TYPE = 2;

    /**
     * Number of question columns shown on one page of the condition grid; viewBranchConditions
     * uses it for the start, end and arrow arithmetic.
     */
    private static final int PAGE_SIZE = 15;
    private static final String START_FILTER_PARAM = "startFilter";

    /**
     * <p>Check that the user is allowed to modify the survey before attempting to execute the action. Also check
     * that the survey has at least one question to add branching to.</p>
     *
     * @param actionMapping Action mapping.
     * @param actionForm Action form.
     * @param request HTTP request.
     * @param response HTTP response.
     * @return Action forward.
     * @throws Exception If a problem occurs during the execution.
     */
    public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm,
                                 HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Runs before every branching request: the permission check comes first, then the
        // empty-survey check, then start() on the survey, and only then does the superclass
        // execute run.
        User currUser = AdminViewUtils.getCurrentUser(request);
        BranchingForm branchingForm = (BranchingForm) actionForm;
        // A non-null forward means the user may not modify this survey, so it is returned at once
        // and none of the steps below run.
        ActionForward actionForward = checkModifySurvey(actionMapping, branchingForm, request, response,
                branchingForm.getSurveyId(), true);
        if (actionForward != null) return actionForward;
        Survey sessionModel = SurveyManager.getSurvey(currUser, branchingForm.getSurveyId());

        // Requests whose action equals either of these two StringTable entries skip the
        // empty-survey check; every other action is blocked when the survey has no questions.
        if (!branchingForm.getAction().equals(StringTable.getString(449584)) &&
                !branchingForm.getAction().equals(StringTable.getString(449606))) {
            // With zero questions the form is flagged noQuestions, the main branching header
            // (position -1) is set up, and the grid forward is returned, so start() and the
            // superclass are never reached.
            if (sessionModel.getSessionCount() == 0) {
                if (AppLog.isInfoEnabled()) {
                    AppLog.info(buildUserLabel(currUser) + StringTable.getString(449624) +
                            sessionModel.getSessionOwner() + StringTable.getString(387533) + sessionModel.getSessionId() +
                            StringTable.getString(449654));
                }
                branchingForm.setNoQuestions(true);
                populateSuperForm(actionMapping, branchingForm, request, response, -1);
                return forwardTo(actionMapping, request, StringTable.getString(448672));
            }
        }
        // start() is called on the survey before the request reaches the superclass, so every
        // handler method that runs afterwards sees a started survey.
        sessionModel.start();

        return super.execute(actionMapping, actionForm, request, response);
    }

    /**
     * <p>Choice of executing correct branching mode if action has not been explicitly specified.</p>
     *
     * @param actionMapping Action mapping for the action.
     * @param actionForm Action form backing bean,
     * @param request HTTP request.
     * @param response HTTPresponse.
     * @return Action forward.
     * @throws Exception If a problem occurs processing the request.
     */
    public ActionForward unspecified(ActionMapping actionMapping, ActionForm actionForm,
                                     HttpServletRequest request, HttpServletResponse response) throws Exception {

        // With no named action the request falls through to the paged grid of branch conditions.
        return viewBranchConditions(actionMapping, actionForm, request, response);
    }

    /**
     * <p>Cancel operation, go back to branch conditions screen.</p>
     *
     * @param actionMapping Action mapping for the action.
     * @param actionForm Action form backing bean,
     * @param request HTTP request.
     * @param response HTTPresponse.
     * @return Action forward.
     * @throws Exception If a problem occurs processing the request.
     */
    public ActionForward cancelled(ActionMapping actionMapping, ActionForm actionForm,
                                   HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Cancelling discards the submitted form and rebuilds the grid from the survey as stored.
        return viewBranchConditions(actionMapping, actionForm, request, response);
    }

    /**
     * <p>Prepares the conditions screen where questions can be flagged as having branching conditions.</p>
     */
    public ActionForward viewBranchConditions(ActionMapping actionMapping, ActionForm actionForm,
                                              HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Builds the grid of questions against a window of question columns. The window starts at
        // the form's startFilter and is at most PAGE_SIZE wide, with arrows for paging back and
        // forward.
        ActionMessages messages = new ActionMessages();
        BranchingForm branchingForm = (BranchingForm) actionForm;
        User currUser = AdminViewUtils.getCurrentUser(request);
        Survey sessionModel = SurveyManager.getSurvey(currUser, branchingForm.getSurveyId());
        branchingForm.setSurveyName(sessionModel.getSessionOwner());
        int size = sessionModel.getSessionCount();
        // The question count is read before flushData(); the loop below and the paging arithmetic
        // all use this earlier size.
        sessionModel.flushData();

        // Set up the filtering as determined by the starting index specified.
        int start = branchingForm.getStartFilter();
        // Paging example with 40 questions: start 1 gives end 16 and 15 columns; start 31 gives
        // end 46, which is clamped to 41, so 10 columns. Clamping to size + 1 keeps end - start
        // equal to the number of questions left.
        int end = start + PAGE_SIZE;
        if (end > size) end = size + 1;
        branchingForm.setFilterCount(end - start);

        // The back arrow shows only when the window doesn't start at the first question. Its
        // target steps back one page and is clamped to 1; start 16 gives back 1, and start 10 also
        // gives 1.
        if (start > 1) {
            branchingForm.setShowLeftArrow(true);
            int back = start - PAGE_SIZE;
            if (back < 1) back = 1;
            branchingForm.setBackStartFilter(back);
        }
        // end <= size means questions remain past this window, so the next page starts at end; for
        // 40 questions, start 16 gives end 31 and the next page starts at 31.
        if (end <= size) {
            branchingForm.setShowRightArrow(true);
            branchingForm.setNextStartFilter(end);
        }

        branchingForm.setInitialSurveyFilterArray(sessionModel.getBitSet());
        branchingForm.setPageBreaks(sessionModel.getSessionBitSet());
        ArrayList questionConditions = new ArrayList();
        // The builder receives a clone of the survey's BitSet, so anything it does to that set
        // cannot reach the survey's own set. The form still holds the uncloned one set just above.
        BitSet sessionFilter = (BitSet) sessionModel.getBitSet().clone();

        // Question numbers are 1-based, so index i maps to question i + 1. Every question gets a
        // row; only the columns are limited to start through end.
        for (int i = 0; i < size; i++) {
            int no = i + 1;
            questionConditions.add(AdminTableBuilder.buildQuestionColumnsTable(
                    sessionModel, sessionModel.getQuestion(no), sessionFilter, no, start, end));
        }
        branchingForm.setQuestionConditions(questionConditions);

        setColumnTitles(branchingForm, start, end);
        // A count of 2 marks include-style branching; this same test is repeated in
        // viewEditExcludedQuestions and populateBranchingForm.
        branchingForm.setIsIncludeBranching(sessionModel.getCount() == 2);
        AdminViewUtils.addBranchingWarnings(messages, sessionModel);

        populateSuperForm(actionMapping, branchingForm, request, response, -1);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(currUser) + StringTable.getString(449535) + branchingForm.getSurveyName() +
                    StringTable.getString(402707) + branchingForm.getSurveyId() + StringTable.getString(387539));
        }

        return forwardWithMessages(actionMapping, request, StringTable.getString(448672), messages, null);
    }

    /**
     * <p>Add a new branch condition to a question.</p>
     */
    public ActionForward viewAddBranchCondition(ActionMapping actionMapping, ActionForm actionForm,
                                                HttpServletRequest request, HttpServletResponse response) throws Exception {

        BranchingForm branchingForm = (BranchingForm) actionForm;
        User currUser = AdminViewUtils.getCurrentUser(request);

        // A question without a question type can not get a branch condition.
        Survey sessionModel = SurveyManager.getSurvey(currUser, branchingForm.getSurveyId());
        // The question number comes from the request, and -1 is used when the parameter is
        // missing.
        int no = Util.getRequestIntValue(request, StringTable.getString(269513), -1);
        Question question = sessionModel.getQuestion(no);
        // Type 0 means the question has no type yet. The add page is shown with the noQuestionType
        // flag and the add header (-2) instead of a condition editor, because none of the per-type
        // paths apply.
        if (question.getType() == 0) {
            branchingForm.setNoQuestionType(true);
            branchingForm.setSurveyName(sessionModel.getSessionOwner());
            branchingForm.setResourceName(sessionModel.getSessionOwner());
            populateSuperForm(actionMapping, branchingForm, request, response, -2);
            return forwardTo(actionMapping, request, StringTable.getString(449162));
        }

        // isEdit must be set before populateBranchingForm, which reads it to decide whether to
        // take the filter, name and branch type from an existing condition.
        branchingForm.setIsEdit(false);
        populateBranchingForm(sessionModel, question, branchingForm, no, -1, currUser);

        populateSuperForm(actionMapping, branchingForm, request, response, -2);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(currUser) + StringTable.getString(449481) + branchingForm.getSurveyName() +
                    StringTable.getString(402707) + branchingForm.getSurveyId() + StringTable.getString(387539));
        }

        return forwardTo(actionMapping, request, StringTable.getString(449162));
    }

    /**
     * <p>Edit an existing branch condition.</p>
     */
    public ActionForward viewEditBranchCondition(ActionMapping actionMapping, ActionForm actionForm,
                                                 HttpServletRequest request, HttpServletResponse response) throws Exception {

        ActionMessages messages = new ActionMessages();
        BranchingForm branchingForm = (BranchingForm) actionForm;
        User currUser = AdminViewUtils.getCurrentUser(request);

        // A question without a question type can not have its branch condition edited.
        Survey sessionModel = SurveyManager.getSurvey(currUser, branchingForm.getSurveyId());
        // Same request keys as deleteBranchCondition: a question number here and a condition index
        // below, each falling back to -1.
        int no = Util.getRequestIntValue(request, StringTable.getString(269513), -1);
        Question question = sessionModel.getQuestion(no);
        if (question.getType() == 0) {
            branchingForm.setNoQuestionType(true);
            populateSuperForm(actionMapping, branchingForm, request, response, -3);
            return forwardTo(actionMapping, request, StringTable.getString(449074));
        }

        // The condition index is stored on the form, so that the later edit submit reads it from
        // the form rather than from the request.
        int condi = Util.getRequestIntValue(request, StringTable.getString(448863), -1);
        branchingForm.setConditionIndex(condi);
        // Must be true before populateBranchingForm so that the existing condition's selection,
        // name and branch type are loaded into the form.
        branchingForm.setIsEdit(true);
        ChoiceSelection branch = question.getBranch(branchingForm.getConditionIndex());
        String condiName = branch.getLabel();
        // A condition whose isCleared() is true still opens for editing, but with a warning
        // message; editBranchCondition repeats this warning if validation fails.
        if (branch.isCleared()) addWarningMessage(messages, StringTable.getString(449042));

        populateBranchingForm(sessionModel, question, branchingForm, no, condi, currUser);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(currUser) + StringTable.getString(449442) + condiName +
                    StringTable.getString(449122) + condi + StringTable.getString(449132) + no +
                    StringTable.getString(449148) + sessionModel.getSessionOwner() + StringTable.getString(402707) +
                    sessionModel.getSessionId() + StringTable.getString(387539));
        }

        populateSuperForm(actionMapping, branchingForm, request, response, -3);

        return forwardWithMessages(actionMapping, request, StringTable.getString(449074), messages, null);
    }

    /**
     * <p>Action that confirms converting branching to include or exclude mode. Can only be done if no branching
     * conditions exist.</p>
     */
    public ActionForward viewEditBranchingType(ActionMapping actionMapping, ActionForm actionForm,
                                               HttpServletRequest request, HttpServletResponse response) throws Exception {

        ActionMessages messages = new ActionMessages();
        BranchingForm branchingForm = (BranchingForm) actionForm;
        User currUser = AdminViewUtils.getCurrentUser(request);
        Survey sessionModel = SurveyManager.getSurvey(currUser, branchingForm.getSurveyId());

        branchingForm.setSurveyName(sessionModel.getSessionOwner());
        branchingForm.setBranchingType(sessionModel.getCount());

        // getOrder() is used as the count of existing conditions; any value above zero means
        // branching exists, and then the type cannot change (editBranchingType checks the same
        // thing).
        boolean branchingExists = (sessionModel.getOrder() > 0);
        if (branchingExists) {
            branchingForm.setBranchingExists(branchingExists);
            addPlainMessage(messages, StringTable.getString(449348));
        }
        // confirmExit is set on every screen that edits something: this one, the
        // excluded-questions screen and the condition editor.
        branchingForm.setConfirmExit(true);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(currUser) + StringTable.getString(449371) + branchingForm.getSurveyName() +
                    StringTable.getString(402707) + branchingForm.getSurveyId() + StringTable.getString(387539));
        }

        // Position 2 selects the branching-type header in populateSuperForm.
        populateSuperForm(actionMapping, branchingForm, request, response, 2);
        return forwardWithMessages(actionMapping, request, StringTable.getString(449426), messages, null);
    }

    /**
     * <p>Prepares the screen for changing the questions that can be selected when adding or removing
     * branching conditions.</p>
     */
    public ActionForward viewEditExcludedQuestions(ActionMapping actionMapping, ActionForm actionForm,
                                                   HttpServletRequest request, HttpServletResponse response) throws Exception {

        ActionMessages messages = new ActionMessages();
        BranchingForm branchingForm = (BranchingForm) actionForm;
        User currUser = AdminViewUtils.getCurrentUser(request);
        String locale = currUser.getUserInfo().getLanguage();
        Survey sessionModel = SurveyManager.getSurvey(currUser, branchingForm.getSurveyId());

        branchingForm.setSurveyName(sessionModel.getSessionOwner());
        // Outside include mode one message is added; in include mode a different message is added
        // when countSelectedQuestions finds one selected question or none.
        branchingForm.setIsIncludeBranching(sessionModel.getCount() == 2);
        if (!branchingForm.getIsIncludeBranching()) addPlainMessage(messages, StringTable.getString(449208));
        if (branchingForm.getIsIncludeBranching() && countSelectedQuestions(sessionModel) <= 1) {
            addPlainMessage(messages, StringTable.getString(449253));
        }

        // The selection table is built from the survey's stored BitSet. On a failed submit,
        // editExcludedQuestions rebuilds it from the submitted selection instead.
        branchingForm.setSelectQuestions(AdminTableBuilder.buildMatrixRowsTable(
                sessionModel, sessionModel.getBitSet(), locale));
        branchingForm.setConfirmExit(true);

        populateSuperForm(actionMapping, branchingForm, request, response, 1);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(currUser) + StringTable.getString(449297) + branchingForm.getSurveyName() +
                    StringTable.getString(402707) + branchingForm.getSurveyId() + StringTable.getString(387539));
        }

        return forwardWithMessages(actionMapping, request, StringTable.getString(448934), messages, null);
    }

    /**
     * <p>Adds a new branch condition to a question.</p>
     */
    public ActionForward addBranchCondition(ActionMapping actionMapping, ActionForm actionForm,
                                            HttpServletRequest request, HttpServletResponse response) throws Exception {

        BranchingForm branchingForm = (BranchingForm) actionForm;
        User currUser = AdminViewUtils.getCurrentUser(request);
        // The name is read from the form before the request is parsed, only for the log line after
        // saving.
        String name = branchingForm.getConditionName();
        Survey sessionModel = SurveyManager.getSurvey(currUser, branchingForm.getSurveyId());
        int no = branchingForm.getQuestionNo();
        Question question = sessionModel.getQuestion(no);
        // An index of -1 tells applyBranchCondition and populateBranchingForm that this is a new
        // condition; it is also what appears in the log.
        int condi = -1;

        // Read data from form into bean.
        readBranchingForm(request, question, branchingForm, sessionModel.getSessionCount());

        // Check that the data on the form actually is valid for new branching condition.
        ActionMessages errors = validateCondition(branchingForm, question);
        // validateCondition reads the BranchingFormBean that readBranchingForm has just replaced,
        // so the two calls must stay in this order.
        if (hasAnyMessages(errors)) {
            branchingForm.setIsEdit(false);
            // On failure the form is refilled with isEdit false. The bean from the request already
            // holds a filter, so the user's question selection is shown again rather than an empty
            // one.
            populateBranchingForm(sessionModel, question, branchingForm, no, condi, currUser);
            populateSuperForm(actionMapping, branchingForm, request, response, -2);
            return forwardWithMessages(actionMapping, request, StringTable.getString(449162), null, errors);
        }

        // If everything checks out save the current conditions for this question.
        applyBranchCondition(branchingForm, sessionModel, question);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(currUser) + StringTable.getString(449175) + name +
                    StringTable.getString(449122) + condi + StringTable.getString(449132) + no +
                    StringTable.getString(449148) + branchingForm.getSurveyName() +
                    StringTable.getString(402707) + branchingForm.getSurveyId() + StringTable.getString(387539));
        }
        // Every successful save redirects with the same two parameters: a fixed action value and
        // the survey id. The redirect drops the startFilter, unlike the one after a delete.
        String[][] params = {
                {StringTable.getString(256486), StringTable.getString(406306)},
                {StringTable.getString(-23318), "" + branchingForm.getSurveyId()}
        };
        String url = Util.createUrl(actionMapping, StringTable.getString(406293), params);
        return createSuccessRedirect(actionMapping, request, url);
    }

    /**
     * <p>Modifies an existing branch condition for a question.</p>
     */
    public ActionForward editBranchCondition(ActionMapping actionMapping, ActionForm actionForm,
                                             HttpServletRequest request, HttpServletResponse response) throws Exception {

        ActionMessages messages = new ActionMessages();
        BranchingForm branchingForm = (BranchingForm) actionForm;
        User currUser = AdminViewUtils.getCurrentUser(request);
        String name = branchingForm.getConditionName();
        Survey sessionModel = SurveyManager.getSurvey(currUser, branchingForm.getSurveyId());
        int no = branchingForm.getQuestionNo();
        Question question = sessionModel.getQuestion(no);
        // The index comes from the form field set by viewEditBranchCondition, not from the request
        // parameter.
        int condi = branchingForm.getConditionIndex();

        // Read data into form from request and perform initial checking of data.
        readBranchingForm(request, question, branchingForm, sessionModel.getSessionCount());
        // Same read-then-validate order as in addBranchCondition; on failure the condition editor
        // header (-3) is used.
        ActionMessages errors = validateCondition(branchingForm, question);
        if (hasAnyMessages(errors)) {
            branchingForm.setIsEdit(true);
            populateBranchingForm(sessionModel, question, branchingForm, no, condi, currUser);
            populateSuperForm(actionMapping, branchingForm, request, response, -3);

            // The cleared warning is added again because the redisplayed page is built from a new
            // messages object.
            if (question.getBranch(branchingForm.getConditionIndex()).isCleared()) {
                addWarningMessage(messages, StringTable.getString(449042));
            }
            return forwardWithMessages(actionMapping, request, StringTable.getString(449074), messages, errors);
        }

        // With a non-negative index the existing branch object is updated and put back at the same
        // position, and the order count is left unchanged.
        applyBranchCondition(branchingForm, sessionModel, question);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(currUser) + StringTable.getString(449088) + name +
                    StringTable.getString(449122) + condi + StringTable.getString(449132) + no +
                    StringTable.getString(449148) + branchingForm.getSurveyName() +
                    StringTable.getString(402707) + branchingForm.getSurveyId() + StringTable.getString(387539));
        }
        String[][] params = {
                {StringTable.getString(256486), StringTable.getString(406306)},
                {StringTable.getString(-23318), "" + branchingForm.getSurveyId()}
        };
        String url = Util.createUrl(actionMapping, StringTable.getString(406293), params);
        return createSuccessRedirect(actionMapping, request, url);
    }

    /**
     * <p>Action that changes the branching type of a survey. Not done if branching conditions exist.</p>
     */
    public ActionForward editBranchingType(ActionMapping actionMapping, ActionForm actionForm,
                                           HttpServletRequest request, HttpServletResponse response) throws Exception {

        BranchingForm branchingForm = (BranchingForm) actionForm;
        User currUser = AdminViewUtils.getCurrentUser(request);
        Survey sessionModel = SurveyManager.getSurvey(currUser, branchingForm.getSurveyId());

        // A request to change the type while conditions exist is refused by forwardTertiary, and
        // the survey is not touched.
        boolean branchingExists = (sessionModel.getOrder() > 0);
        if (branchingExists) return forwardTertiary(actionMapping, request, response, branchingForm);

        // The submitted type is stored through setCount and then persisted; a value of 2 makes the
        // views treat the survey as include branching.
        sessionModel.setCount(branchingForm.getBranchingType());
        SurveyManager.registerSurvey(currUser, sessionModel);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(currUser) + StringTable.getString(448999) + branchingForm.getSurveyName() +
                    StringTable.getString(402707) + branchingForm.getSurveyId() + StringTable.getString(387539));
        }

        String[][] params = {{StringTable.getString(256486), StringTable.getString(406306)},
                {StringTable.getString(-23318), "" + branchingForm.getSurveyId()}};
        String url = Util.createUrl(actionMapping, StringTable.getString(406293), params);
        return createSuccessRedirect(actionMapping, request, url);
    }

    /**
     * <p>Action that modifies the questions that are part of the survey.</p>
     */
    public ActionForward editExcludedQuestions(ActionMapping actionMapping, ActionForm actionForm,
                                               HttpServletRequest request, HttpServletResponse response) throws Exception {

        BranchingForm branchingForm = (BranchingForm) actionForm;
        User currUser = AdminViewUtils.getCurrentUser(request);
        String locale = currUser.getUserInfo().getLanguage();
        Survey sessionModel = SurveyManager.getSurvey(currUser, branchingForm.getSurveyId());

        int[] qNo = branchingForm.getSelectedQuestionNos();
        // The submitted question numbers become a BitSet sized to the question count before
        // validation, so a failed submit can redisplay exactly what the user chose.
        BitSet filterArray = Utilities.createBitSet(sessionModel.getSessionCount(), qNo, true);

        // Validation only reads qNo; an empty or missing selection passes and is saved as an empty
        // set.
        ActionMessages errors = validateSelectedQuestions(branchingForm, sessionModel, qNo);
        if (hasAnyMessages(errors)) {
            branchingForm.setConfirmExit(true);
            branchingForm.setSurveyName(sessionModel.getSessionOwner());
            branchingForm.setSelectQuestions(AdminTableBuilder.buildMatrixRowsTable(sessionModel, filterArray, locale));
            populateSuperForm(actionMapping, branchingForm, request, response, 1);
            return forwardWithMessages(actionMapping, request, StringTable.getString(448934), null, errors);
        }

        // The selection is saved as the string from BitSet.toString, in the form "{0, 2, 5}",
        // through setLocale.
        sessionModel.setLocale(filterArray.toString());
        SurveyManager.registerSurvey(currUser, sessionModel);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(currUser) + StringTable.getString(448951) + branchingForm.getSurveyName() +
                    StringTable.getString(402707) + branchingForm.getSurveyId() + StringTable.getString(387539));
        }

        String[][] params = {{StringTable.getString(256486), StringTable.getString(406306)},
                {StringTable.getString(-23318), "" + branchingForm.getSurveyId()}};
        String url = Util.createUrl(actionMapping, StringTable.getString(406293), params);
        return createSuccessRedirect(actionMapping, request, url);
    }

    /**
     * <p>Deletes a branch condition from a question.</p>
     */
    public ActionForward deleteBranchCondition(ActionMapping actionMapping, ActionForm actionForm,
                                               HttpServletRequest request, HttpServletResponse response) throws Exception {

        BranchingForm branchingForm = (BranchingForm) actionForm;
        User currUser = AdminViewUtils.getCurrentUser(request);
        // The condition index and the question number come from the request, with -1 for a missing
        // parameter, the same keys viewEditBranchCondition reads.
        int branchIndex = Util.getRequestIntValue(request, StringTable.getString(448863), -1);
        long surveyId = branchingForm.getSurveyId();
        Survey sessionModel = SurveyManager.getSurvey(currUser, surveyId);
        int no = Util.getRequestIntValue(request, StringTable.getString(269513), -1);
        Question question = sessionModel.getQuestion(no);

        // The question and the index are passed to setAnswerIndex on the survey; this method does
        // no removal itself.
        sessionModel.setAnswerIndex(question, branchIndex);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(currUser) + StringTable.getString(448878) + branchIndex +
                    StringTable.getString(448920) + branchingForm.getSurveyName() +
                    StringTable.getString(402707) + branchingForm.getSurveyId() + StringTable.getString(387539));
        }

        // Unlike the save paths, this redirect carries startFilter, so the grid reopens on the
        // page where the delete was made.
        return createFilteredForward(actionMapping, request, surveyId, branchingForm.getStartFilter());
    }

    /**
     * <p>Populate universal part of request.</p>
     */
    protected void populateSuperForm(ActionMapping actionMapping, AdminActionForm actionForm,
                                     HttpServletRequest request, HttpServletResponse response, int position) throws Exception {

        // Fills the parts shared by every page (object navigation, page actions, breadcrumbs) from
        // the form's survey id, then picks a header by position.
        BranchingForm branchingForm = (BranchingForm) actionForm;
        long sID = branchingForm.getSurveyId();

        loadObjectNavigation(actionMapping, actionForm, request, sID);
        String params[][] = {{StringTable.getString(-23318), sID + ""}};
        loadPageActions(actionMapping, actionForm, request, StringTable.getString(448672), params);
        // Loads breadcrumbs using the survey id and the fixed values 2 and 6.
        loadBreadcrumbsWithIndex(actionMapping, actionForm, request, sID, 2, 6);

        // Position codes as the callers use them: -3 condition edit, -2 condition add, -1 the main
        // grid, 1 the excluded-questions screen, 2 the branching-type screen. Any other value
        // leaves the header unset.
        switch (position) {
            case -3:
                setPageHeader(actionForm, StringTable.getString(448764), StringTable.getString(448800), branchingForm.getSurveyName());
                break;
            case -2:
                setPageHeader(actionForm, StringTable.getString(448729), StringTable.getString(447711), branchingForm.getSurveyName());
                break;
            case -1:
                setPageHeader(actionForm, StringTable.getString(448682), StringTable.getString(448713), branchingForm.getSurveyName());
                break;
            case 1:
                setPageHeader(actionForm, StringTable.getString(448682), StringTable.getString(448821), branchingForm.getSurveyName());
                break;
            case 2:
                setPageHeader(actionForm, StringTable.getString(448682), StringTable.getString(448836), branchingForm.getSurveyName());
                break;
            default:
                break;
        }
    }

    /**
     * <p>Populate the form containing branching conditions for a question.</p>
     */
    private void populateBranchingForm(Survey sessionModel, Question question, BranchingForm branchingForm,
                                       int qNo, int condi, User user) throws SurveyException, BusinessException {

        // Fills the condition editor for both add and edit: survey details, the question-selection
        // table, the per-type answer data and, when editing, the existing name and branch type.
        branchingForm.setConfirmExit(true);
        branchingForm.setSurveyName(sessionModel.getSessionOwner());
        branchingForm.setResourceName(sessionModel.getSessionOwner());
        branchingForm.setIsIncludeBranching(sessionModel.getCount() == 2);
        branchingForm.setBranchingType(sessionModel.getCount());
        BranchingFormBean branchingFormBean = branchingForm.getBranchingFormBean();

        // After readBranchingForm the form already holds a bean with the submitted values; a new
        // bean is made only on a first view.
        if (branchingFormBean == null) branchingFormBean = new BranchingFormBean();

        // Set the filter used for displaying and selecting allowed questions in matrix.
        BitSet filterArray = branchingFormBean.getFilterArray();
        // Filter precedence: a filter already in the bean (from a failed submit) wins; otherwise
        // editing uses the condition's stored selection, and adding starts with an empty BitSet
        // sized to the question count.
        if (filterArray == null) {
            if (branchingForm.getIsEdit()) {
                filterArray = question.getBranch(condi).getSelection();
            } else {
                filterArray = new BitSet(sessionModel.getSessionCount());
            }
        }
        branchingForm.setSelectQuestions(AdminTableBuilder.buildQuestionRowsTable(
                sessionModel, question, filterArray, qNo, condi, user.getUserInfo().getLanguage()));

        // The question number and condition index are written back so the page can submit them;
        // editBranchCondition reads both from the form.
        branchingForm.setQuestionNo(qNo);
        branchingForm.setConditionIndex(condi);

        // Store details of question in bean, and if a branching conditions already exist for this question
        // set values for this in the branching bean backing the form.
        branchingFormBean.setQuestionText(question.getText());
        // The type codes are 1 rating (EssayQuestion), 2 TextQuestion, 3 OptionQuestion, 4
        // MatrixQuestion and 5 DropdownQuestion, the same mapping as in validateCondition,
        // readBranchingForm and applyBranchCondition. Type 0 fills nothing.
        switch (question.getType()) {
            case 1:
                populateRatingBean((EssayQuestion) question, branchingFormBean, condi);
                break;
            case 2:
                populateTextBean((TextQuestion) question, branchingFormBean, condi);
                break;
            case 3:
                populateOptionBean((OptionQuestion) question, branchingFormBean, condi);
                break;
            case 4:
                populateMatrixBean((MatrixQuestion) question, branchingFormBean, condi);
                break;
            case 5:
                populateDropdownBean((DropdownQuestion) question, branchingFormBean, condi, user);
                break;
            default:
                break;
        }

        // In edit mode we want to use the old name as a place holder.
        if (branchingForm.getIsEdit()) {
            // Editing shows the stored label and branch type. This runs after the per-type fill,
            // so these values take precedence.
            ChoiceSelection branch = question.getBranch(condi);
            branchingForm.setConditionName(branch.getLabel());
            branchingFormBean.setBranchType(branch.getIndex());
        }
        // Needed when a new bean was created above; otherwise the form keeps no reference to it.
        branchingForm.setBranchingFormBean(branchingFormBean);
    }

    /**
     * <p>Check that a new branching condition created for a question is valid. Considered valid
     * if the name is not empty and contains no html characters, at least one question is selected
     * and the condition for the question type is set.</p>
     */
    private ActionMessages validateCondition(BranchingForm branchingForm, Question question) {

        // Collects every problem at once instead of stopping at the first: the name, then whether
        // any question is selected, then the type-specific check.
        ActionMessages errors = new ActionMessages();
        String nameStr = branchingForm.getConditionName();

        // Check that the title is valid and that it does not contain html.
        if (Utilities.isNullOrEmpty(nameStr)) {
            // An empty name and a name with HTML characters each add a reversed message paired
            // with the same second StringTable entry.
            addReversedMessage(errors, StringTable.getString(448564), StringTable.getString(448590));
        } else if (Util.containsHtmlCharacters(nameStr)) {
            addReversedMessage(errors, StringTable.getString(448604), StringTable.getString(448590));
        }

        BranchingFormBean branchingFormBean = branchingForm.getBranchingFormBean();
        // The filter array comes from the bean that readBranchingForm set, so this method is only
        // called after it.
        BitSet filterArrray = branchingFormBean.getFilterArray();

        // A filter with no set bits means no target question was chosen, which is reported as an
        // error.
        if (filterArrray.cardinality() == 0) addInfoMessage(errors, StringTable.getString(448644));
        switch (question.getType()) {
            case 1:
                validateRatingCondition(branchingFormBean, errors);
                break;
            case 2:
                validateTextCondition((TextQuestion) question, branchingFormBean, errors);
                break;
            case 3:
                validateMultipleCondition(branchingFormBean, errors);
                break;
            case 4:
                validateMatrixCondition(branchingFormBean, errors);
                break;
            case 5:
                validateDropdownCondition(branchingFormBean, errors);
                break;
            default:
                break;
        }

        return errors;
    }

    /**
     * <p>Validate that a rating question branching condition has at least one rating selected or
     * the not applicable option is chosen.</p>
     */
    private void validateRatingCondition(BranchingFormBean branchingFormBean,
                                         ActionMessages errors) {

        // Valid if any rating flag is set. N/A counts only when it is both shown and ticked; for
        // example, flags all false with N/A shown but unticked gives an error.
        boolean[] flags = branchingFormBean.getRatingConditionArray();
        boolean isEmpty = true;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) isEmpty = false;
        }
        if (branchingFormBean.getRatingShowNA() && branchingFormBean.getRatingNAOn()) isEmpty = false;
        if (isEmpty) addInfoMessage(errors, StringTable.getString(448464));
    }

    /**
     * <p>Validate that a matrix question branching condition has at least one cell selected.</p>
     */
    private void validateMatrixCondition(BranchingFormBean branchingFormBean,
                                         ActionMessages errors) {

        // Scans every row of the flag grid for a set cell; the break leaves only the inner loop,
        // and the outer loop goes on to the next row.
        boolean isEmpty = true;
        boolean[][] flags = branchingFormBean.getMatrixConditionArray();
        for (int i = 0; i < flags.length; i++) {
            for (int j = 0; j < flags[0].length; j++) {
                if (flags[i][j]) {
                    isEmpty = false;
                    break;
                }
            }
        }
        if (isEmpty) addInfoMessage(errors, StringTable.getString(448464));
    }

    /**
     * <p>Validate that a dropdown question branching condition has at least one item selected.</p>
     */
    private void validateDropdownCondition(BranchingFormBean branchingFormBean,
                                           ActionMessages errors) {

        // An empty list or a missing list both count as no item selected.
        boolean isEmpty = false;
        ArrayList items = branchingFormBean.getDdConditionArray();
        if (items == null || items.size() == 0) isEmpty = true;
        if (isEmpty) addInfoMessage(errors, StringTable.getString(448464));
    }

    /**
     * <p>Validate that a multiple question branching condition has at least one answer selected.</p>
     */
    private void validateMultipleCondition(BranchingFormBean branchingFormBean,
                                           ActionMessages errors) {

        // At least one option flag must be set. A zero-length flag array, from an option count of
        // 0, always fails.
        boolean isEmpty = true;
        boolean[] flags = branchingFormBean.getMultipleConditionArray();
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) isEmpty = false;
        }
        if (isEmpty) addInfoMessage(errors, StringTable.getString(448464));
    }

    /**
     * <p>Validate that a text question branching condition has a minimum or a maximum value, and
     * for the numeric line types that both values parse and the minimum is not above the maximum.</p>
     */
    private void validateTextCondition(TextQuestion question,
                                       BranchingFormBean branchingFormBean, ActionMessages errors) {

        // A field is missing when it is null or contains only spaces. Both missing means one error
        // and an early return.
        String minStr = branchingFormBean.getNumericMin();
        String maxStr = branchingFormBean.getNumericMax();
        boolean isMin = true;
        boolean isMax = true;

        if (minStr == null || minStr.trim().equals("")) isMin = false;
        if (maxStr == null || maxStr.trim().equals("")) isMax = false;
        if (!isMin && !isMax) {
            addInfoMessage(errors, StringTable.getString(448464));
            return;
        }

        try {
            // Numbers are parsed only when both bounds are present. Line type 1 parses as long and
            // line type 2 as double; for example min "10" and max "5" give the max-below-min
            // error, and other line types are not parsed.
            if (question.getLineType() == 1 && isMin && isMax) {
                long min = Long.parseLong(minStr);
                long max = Long.parseLong(maxStr);
                if (max < min) addInfoMessage(errors, StringTable.getString(448496));
            }
            if (question.getLineType() == 2 && isMin && isMax) {
                double min = Double.parseDouble(minStr);
                double max = Double.parseDouble(maxStr);
                if (max < min) addInfoMessage(errors, StringTable.getString(448496));
            }

        } catch (Exception ex) {
            // Any exception from parsing, such as a NumberFormatException for "abc", is reported
            // as one format error.
            addInfoMessage(errors, StringTable.getString(448534));
        }
    }

    /**
     * <p>Verify the selected questions. An error is added if the survey size is one, or if any
     * selected question number lies below the end index of the data at position 1 (or at
     * position 2 when the former is empty).</p>
     */
    private ActionMessages validateSelectedQuestions(BranchingForm branchingForm,
                                                     Survey sessionModel, int[] qNo) {

        // Returns an empty message set when the selection is acceptable. At most one error is
        // added, because each failing check returns at once.
        ActionMessages errors = new ActionMessages();

        // Sanity check.
        if (qNo == null || qNo.length == 0) return errors;

        // A survey whose session size is 1 gets the error no matter which questions are chosen.
        if (sessionModel.getSessionSize() == 1) {
            addInfoMessage(errors, StringTable.getString(448422));
            return errors;
        }

        // The limit is the end index of the data at position 1, or at position 2 when the first is
        // empty. Any selected number from 0 up to the limit fails; with limit 3 and qNo {2, 5},
        // the 2 trips it.
        TableRow tableRow = sessionModel.getDataAt(1);
        if (tableRow.isEmpty()) tableRow = sessionModel.getDataAt(2);
        int limit = tableRow.getEndIndex();
        for (int i = 0; i < limit; i++) {
            if (Util.isPresent(qNo, i)) {
                addInfoMessage(errors, StringTable.getString(448422));
                return errors;
            }
        }
        return errors;
    }

    /**
     * <p>Populates the branching bean that is a member of a branching form with
     * all the relevant details from the question and its possibly existing
     * branching conditions.</p>
     */
    private void populateOptionBean(OptionQuestion question,
                                    BranchingFormBean branchingBean, int condi) {

        // Stores type 3, the options and their count; the column layout is set only when there is
        // at least one option.
        branchingBean.setQuestionType(3);
        branchingBean.setOptions(question.getOptions());
        int optionCount = question.getOptionCount();
        branchingBean.setMultipleOptionCount(optionCount);
        if (optionCount > 0) branchingBean.setMultipleColumnsCount(question.getLayout());
        // An index of -1 (adding) loads no flags; in that case the array comes from the request
        // after a failed submit, or the bean has none.
        if (condi >= 0) {
            branchingBean.setMultipleConditionArray(((BranchMultiple) question.getBranch(condi)).getFlags());
        }
        // The all-condition type is offered only when the question has random order turned on.
        if (question.isRandomOrder()) {
            branchingBean.setShowConditionTypeAll(true);
        } else {
            branchingBean.setShowConditionTypeAll(false);
        }
    }

    /**
     * <p>Populates the branching bean that is a member of a branching form with
     * all the relevant details from the question and its possibly existing
     * branching conditions.</p>
     */
    private void populateMatrixBean(MatrixQuestion question,
                                    BranchingFormBean branchingBean, int condi) {

        // Stores type 4 with cells, groups and the dimensions: height becomes the row count and
        // width the column count.
        branchingBean.setQuestionType(4);
        branchingBean.setCells(question.getCells());
        branchingBean.setGroups(question.getGroups());
        branchingBean.setMatrixRowCount(question.getHeight());
        branchingBean.setMatrixColumnCount(question.getWidth());
        // When editing, the condition's cells array is loaded as the matrix condition flags.
        if (condi >= 0) {
            branchingBean.setMatrixConditionArray(((BranchMatrix) question.getBranch(condi)).getCells());
        }
    }

    /**
     * <p>Populates the branching bean that is a member of a branching form with
     * all the relevant details from the question and its possibly existing
     * branching conditions.</p>
     */
    private void populateDropdownBean(DropdownQuestion question,
                                      BranchingFormBean branchingBean,
                                      int condi, User user) {

        // Stores type 5 with the dropdown id, its items and the item count taken from the item
        // list's size.
        branchingBean.setQuestionType(5);

        Dropdown dropdown = question.getDropdown();
        ArrayList items = dropdown.getDropdownItems();
        branchingBean.setDropdownId(dropdown.getDropdownId());
        branchingBean.setDdItemCount(items.size());
        branchingBean.setDdItems(items);

        // When editing, the condition's stored items become the selected item list.
        if (condi >= 0) {
            branchingBean.setDdConditionArray(((BranchDropdown) question.getBranch(condi)).getItems());
        }
        // The all-condition type is offered only when the dropdown allows multiple selection.
        if (question.getDropdown().getMultipleOn()) {
            branchingBean.setShowConditionTypeAll(true);
        } else {
            branchingBean.setShowConditionTypeAll(false);
        }
    }

    /**
     * <p>Populates the branching bean that is a member of a branching form with
     * all the relevant details from the question and its possibly existing
     * branching conditions.</p>
     */
    private void populateTextBean(TextQuestion question,
                                  BranchingFormBean branchingBean, int condi) {

        // The mode says which bounds to show: 0 fills only max, 1 fills only min, and any other
        // mode fills both. Line type 1 shows the long values; every other line type shows the
        // double values.
        branchingBean.setQuestionType(2);
        if (condi >= 0) {
            RangeTarget branch = (RangeTarget) question.getBranch(condi);
            if (question.getLineType() == 1) {
                switch (branch.getMode()) {
                    case 0:
                        branchingBean.setNumericMax("" + branch.getMaxLong());
                        break;

                    case 1:
                        branchingBean.setNumericMin("" + branch.getMinLong());
                        break;

                    default:
                        branchingBean.setNumericMin("" + branch.getMinLong());
                        branchingBean.setNumericMax("" + branch.getMaxLong());
                        break;
                }
            } else {
                switch (branch.getMode()) {
                    case 0:
                        branchingBean.setNumericMax("" + branch.getMaxDouble());
                        break;

                    case 1:
                        branchingBean.setNumericMin("" + branch.getMinDouble());
                        break;

                    default:
                        branchingBean.setNumericMin("" + branch.getMinDouble());
                        branchingBean.setNumericMax("" + branch.getMaxDouble());
                        break;
                }
            }
        }
    }

    /**
     * <p>Populates the branching bean that is a member of a branching form with
     * all the relevant details from the question and its possibly existing
     * branching conditions.</p>
     */
    private void populateRatingBean(EssayQuestion question,
                                    BranchingFormBean branchingBean, int condi) {

        // Maps question fields onto the rating editor: getRows is the number of levels,
        // getSpellCheckOn whether N/A is shown, getDefaultAnswer the N/A label, getHint the max
        // label and getPrompt the min label.
        branchingBean.setQuestionType(1);
        branchingBean.setRatingLevel(question.getRows());
        branchingBean.setRatingShowNA(question.getSpellCheckOn());
        branchingBean.setRatingNALabel(question.getDefaultAnswer());
        branchingBean.setRatingMaxText(question.getHint());
        branchingBean.setRatingMinText(question.getPrompt());

        // When editing, the stored rating flags and the zero-value (N/A) state are loaded.
        if (condi >= 0) {
            BranchRating rating = (BranchRating) question.getBranch(condi);
            branchingBean.setRatingConditionArray(rating.getRatings());
            branchingBean.setRatingNAOn(rating.getZeroValue());
        }
    }

    /**
     * <p>Read from the request data about a branching condition for the
     * selected question.</p>
     */
    private void readBranchingForm(HttpServletRequest request, Question question,
                                   BranchingForm branchingForm, int qSize) {

        // A new bean is made on every submit, so nothing from an earlier request carries over;
        // only the fields for this question type are filled.
        BranchingFormBean branchingBean = new BranchingFormBean();
        // The selected question numbers become a BitSet sized to the question count passed in by
        // the caller.
        BitSet filterArray = Utilities.createBitSet(qSize, branchingForm.getSelectedQuestionNos(), true);
        branchingBean.setFilterArray(filterArray);

        // Each reader gets its bound from the question itself (rating rows, option count, matrix
        // height and width, dropdown item count), so counts sent in the request cannot exceed the
        // question's real size.
        switch (question.getType()) {
            case 1:
                readRatingRequest(request, branchingBean, ((EssayQuestion) question).getRows());
                break;
            case 2:
                readTextRequest(request, branchingBean);
                break;
            case 3:
                readMultipleRequest(request, branchingBean, ((OptionQuestion) question).getOptionCount());
                break;
            case 4:
                MatrixQuestion matrixQuestion = (MatrixQuestion) question;
                readMatrixRequest(request, branchingBean, matrixQuestion.getHeight(), matrixQuestion.getWidth());
                break;
            case 5:
                readDropdownRequest(request, branchingBean,
                        ((DropdownQuestion) question).getDropdown().getDropdownItems().size());
                break;
            default:
                break;
        }
        branchingForm.setBranchingFormBean(branchingBean);
    }

    /**
     * <p>Limit a count read from the request to the range from zero to the given maximum.</p>
     */
    private static int boundCount(int value, int max) {
        // Clamps a request count to the range 0 to max, treating a negative max as 0. For example
        // 7 with max 5 gives 5, -2 gives 0, and 3 with max -1 gives 0.
        if (value < 0) return 0;
        return Math.min(value, Math.max(max, 0));
    }

    /**
     * Reads the rating level (5 when absent, then bounded by the question's rows), the branch type
     * (0 when absent) and the N/A checkbox, then one checkbox per level, named by a fixed prefix
     * plus the index.
     */
    private void readRatingRequest(HttpServletRequest request, BranchingFormBean branchingBean, int maxLevel) {

        int ratingLevel = boundCount(Util.getRequestIntValue(request,
                StringTable.getString(448394), 5), maxLevel);
        branchingBean.setRatingLevel(ratingLevel);
        branchingBean.setBranchType(Util.getRequestIntValue(request, StringTable.getString(448301), 0));
        branchingBean.setRatingNAOn(Util.getRequestCheckBoxValue(request, StringTable.getString(448406)));

        // The flag array length equals the bounded level, so it matches the loop below; unticked
        // levels stay false.
        boolean[] flags = new boolean[ratingLevel];

        for (int i = 0; i < ratingLevel; i++) {
            if (Util.getRequestCheckBoxValue(request, StringTable.getString(448417) + i)) {
                flags[i] = true;
            }
        }
        branchingBean.setRatingConditionArray(flags);
    }

    /**
     * <p>Read details on a condition selected by the multiple question details.</p>
     */
    private void readMultipleRequest(HttpServletRequest request,
                                     BranchingFormBean branchingBean, int maxOptions) {

        // The option count defaults to 5 when absent and is bounded by the question's option
        // count. The flags array has that length, with one checkbox per option named by a prefix
        // plus the index.
        int optionCount = boundCount(Util.getRequestIntValue(request,
                StringTable.getString(448368), 5), maxOptions);
        branchingBean.setMultipleOptionCount(optionCount);
        branchingBean.setBranchType(Util.getRequestIntValue(request, StringTable.getString(448301), 0));
        boolean[] flags = new boolean[optionCount];
        for (int i = 0; i < optionCount; i++) {
            if (Util.getRequestCheckBoxValue(request, StringTable.getString(448388) + i)) flags[i] = true;
        }
        branchingBean.setMultipleConditionArray(flags);
    }

    /**
     * <p>Read details on a condition selected by the matrix question details.</p>
     */
    private void readMatrixRequest(HttpServletRequest request, BranchingFormBean branchingBean,
                                   int maxRows, int maxColumns) {

        // Both dimensions default to 5 and are bounded by the question's height (rows) and width
        // (columns).
        int rowCount = boundCount(Util.getRequestIntValue(request, StringTable.getString(448329), 5), maxRows);
        int columnCount = boundCount(Util.getRequestIntValue(request, StringTable.getString(448344), 5), maxColumns);
        branchingBean.setMatrixRowCount(rowCount);
        branchingBean.setMatrixColumnCount(columnCount);
        branchingBean.setBranchType(Util.getRequestIntValue(request, StringTable.getString(448301), 0));
        // The flags are indexed [column][row]; each checkbox name joins a prefix, the column
        // index, a separator and the row index. For example column 1, row 2 reads prefix + "1" +
        // separator + "2".
        boolean[][] flags = new boolean[columnCount][rowCount];
        for (int i = 0; i < columnCount; i++) {
            for (int j = 0; j < rowCount; j++) {
                if (Util.getRequestCheckBoxValue(request, StringTable.getString(448362) + i + StringTable.getString(340611) + j))
                    flags[i][j] = true;
            }
        }
        branchingBean.setMatrixConditionArray(flags);
    }

    /**
     * <p>Read details on a condition selected by the dropdown question details.</p>
     */
    private void readDropdownRequest(HttpServletRequest request,
                                     BranchingFormBean branchingBean, int maxItems) {

        // The item count is bounded and stored, and also sets the list's initial capacity. The
        // list itself takes every value of the multi-valued item parameter, in request order.
        int itemCount = boundCount(Util.getRequestIntValue(request, StringTable.getString(448289), 5), maxItems);
        branchingBean.setDdItemCount(itemCount);
        branchingBean.setBranchType(Util.getRequestIntValue(request, StringTable.getString(448301), 0));
        ArrayList items = new ArrayList(itemCount);
        // getParameterValues returns null when no item was ticked, which leaves the list empty,
        // and validateDropdownCondition then reports it.
        String[] cIds = request.getParameterValues(StringTable.getString(448312));
        if (cIds != null) {
            for (int j = 0; j < cIds.length; j++) {
                items.add(cIds[j]);
            }
        }
        branchingBean.setDdConditionArray(items);
    }

    /**
     * <p>Read details on a condition selected by the number range question details.</p>
     */
    private void readTextRequest(HttpServletRequest request, BranchingFormBean branchingBean) {
        // Stores the raw strings. getParameter returns null for an absent field, and
        // validateTextCondition treats null like blank.
        branchingBean.setNumericMin(request.getParameter(StringTable.getString(448267)));
        branchingBean.setNumericMax(request.getParameter(StringTable.getString(448278)));
    }

    /**
     * <p>Add the branching conditions described in the form to the question. If the condition index
     * is negative a new condition is added, otherwise the condition at that index is replaced.</p>
     */
    private void applyBranchCondition(BranchingForm branchingForm, Survey sessionModel,
                                      Question question) throws Exception {

        // Writes the validated bean into a branch object for the question. Adding creates the
        // object, calls addBranch and setQuestionResult; editing fetches the existing object and
        // calls setBranch and setQuestionAnswer.
        BranchingFormBean branchingFormBean = branchingForm.getBranchingFormBean();
        int condi = branchingForm.getConditionIndex();

        // Each case casts the question to the class its type code stands for, the same mapping
        // used when the form was read, so a mismatch would throw a ClassCastException.
        switch (question.getType()) {
            case 1:
                EssayQuestion ratingQuestion = (EssayQuestion) question;
                BranchRating rating = null;
                // When editing, the existing branch object is changed in place and then set back
                // at the same index.
                if (condi < 0) {
                    rating = new BranchRating();
                } else {
                    rating = (BranchRating) ratingQuestion.getBranch(condi);
                }
                boolean[] ratings = branchingFormBean.getRatingConditionArray();
                rating.setLabel(branchingForm.getConditionName());
                rating.setIndex(branchingFormBean.getBranchType());
                rating.setSelection(branchingFormBean.getFilterArray());
                rating.setRatings(ratings);
                rating.setZeroValue(branchingFormBean.getRatingNAOn());
                if (condi < 0) {
                    ratingQuestion.addBranch(rating);
                    sessionModel.setQuestionResult(ratingQuestion, rating);
                } else {
                    ratingQuestion.setBranch(condi, rating);
                    sessionModel.setQuestionAnswer(ratingQuestion, rating);
                }
                break;
            case 2:
                TextQuestion textQuestion = (TextQuestion) question;
                RangeTarget range = null;
                if (condi < 0) {
                    range = new RangeTarget();
                } else {
                    range = (RangeTarget) textQuestion.getBranch(condi);
                }
                // Range conditions use setName and setFilterArray where the other types use
                // setLabel and setSelection.
                range.setName(branchingForm.getConditionName());
                range.setFilterArray(branchingFormBean.getFilterArray());

                String minStr = branchingFormBean.getNumericMin();
                String maxStr = branchingFormBean.getNumericMax();
                boolean isMin = false;
                boolean isMax = false;
                if (!Utilities.isNullOrEmpty(minStr)) isMin = true;
                if (!Utilities.isNullOrEmpty(maxStr)) isMax = true;

                // Bounds are stored by line type: type 1 fills the long fields and zeroes both
                // doubles, every other type fills the doubles and zeroes both longs. A missing
                // bound is stored as 0; for example min "3" with no max on type 1 gives minLong 3
                // and maxLong 0.
                boolean isBoth = (isMin && isMax) ? true : false;
                if (textQuestion.getLineType() == 1) {
                    if (isBoth) {
                        range.setMinLong(Utilities.parseLongOrDefault(minStr, 0L));
                        range.setMaxLong(Utilities.parseLongOrDefault(maxStr, 0L));
                    } else if (isMin) {
                        range.setMinLong(Utilities.parseLongOrDefault(minStr, 0L));
                        range.setMaxLong(0L);
                    } else if (isMax) {
                        range.setMinLong(0L);
                        range.setMaxLong(Utilities.parseLongOrDefault(maxStr, 0L));
                    }
                    range.setMinDouble(0.0);
                    range.setMaxDouble(0.0);
                } else {
                    if (isBoth) {
                        range.setMinDouble(Utilities.parseDoubleOrDefault(minStr, 0.0));
                        range.setMaxDouble(Utilities.parseDoubleOrDefault(maxStr, 0.0));
                    } else if (isMin) {
                        range.setMinDouble(Utilities.parseDoubleOrDefault(minStr, 0.0));
                        range.setMaxDouble(0.0);
                    } else if (isMax) {
                        range.setMinDouble(0.0);
                        range.setMaxDouble(Utilities.parseDoubleOrDefault(maxStr, 0.0));
                    }
                    range.setMinLong(0L);
                    range.setMaxLong(0L);
                }
                // The mode records which bounds were given: 2 for both, 1 for min only, 0 for max
                // only. populateTextBean reads it back to choose which fields to redisplay.
                if (isBoth) {
                    range.setMode(2);
                } else if (isMin) {
                    range.setMode(1);
                } else if (isMax) {
                    range.setMode(0);

                }
                // Text ranges follow the same pattern as the other types: a new range is appended
                // and reported through setQuestionResult, an edited one is replaced and reported
                // through setQuestionAnswer.
                if (condi < 0) {
                    textQuestion.addBranch(range);
                    sessionModel.setQuestionResult(textQuestion, range);
                } else {
                    textQuestion.setBranch(condi, range);
                    sessionModel.setQuestionAnswer(textQuestion, range);
                }
                break;

            case 3:
                OptionQuestion multipleQuestion = (OptionQuestion) question;
                BranchMultiple multiple = null;
                if (condi < 0) {
                    multiple = new BranchMultiple();
                } else {
                    multiple = (BranchMultiple) multipleQuestion.getBranch(condi);
                }
                boolean[] options = branchingFormBean.getMultipleConditionArray();
                multiple.setLabel(branchingForm.getConditionName());
                multiple.setIndex(branchingFormBean.getBranchType());
                multiple.setSelection(branchingFormBean.getFilterArray());
                multiple.setFlags(options);
                if (condi < 0) {
                    multipleQuestion.addBranch(multiple);
                    sessionModel.setQuestionResult(multipleQuestion, multiple);
                } else {
                    multipleQuestion.setBranch(condi, multiple);
                    sessionModel.setQuestionAnswer(multipleQuestion, multiple);
                }
                break;
            case 4:
                MatrixQuestion matrixQuestion = (MatrixQuestion) question;
                BranchMatrix matrix = null;
                if (condi < 0) {
                    matrix = new BranchMatrix();
                } else {
                    matrix = (BranchMatrix) matrixQuestion.getBranch(condi);
                }
                boolean[][] cells = branchingFormBean.getMatrixConditionArray();
                matrix.setLabel(branchingForm.getConditionName());
                matrix.setIndex(branchingFormBean.getBranchType());
                matrix.setSelection(branchingFormBean.getFilterArray());
                matrix.setCells(cells);
                if (condi < 0) {
                    matrixQuestion.addBranch(matrix);
                    sessionModel.setQuestionResult(matrixQuestion, matrix);
                } else {
                    matrixQuestion.setBranch(condi, matrix);
                    sessionModel.setQuestionAnswer(matrixQuestion, matrix);
                }
                break;

            case 5:
                DropdownQuestion dropdownQuestion = (DropdownQuestion) question;
                BranchDropdown dropdown = null;
                if (condi < 0) {
                    dropdown = new BranchDropdown();
                } else {
                    dropdown = (BranchDropdown) dropdownQuestion.getBranch(condi);
                }
                ArrayList items = branchingFormBean.getDdConditionArray();
                dropdown.setLabel(branchingForm.getConditionName());
                dropdown.setIndex(branchingFormBean.getBranchType());
                dropdown.setSelection(branchingFormBean.getFilterArray());
                dropdown.setItems(items);

                if (condi < 0) {
                    dropdownQuestion.addBranch(dropdown);
                    sessionModel.setQuestionResult(dropdownQuestion, dropdown);
                } else {
                    dropdownQuestion.setBranch(condi, dropdown);
                    sessionModel.setQuestionAnswer(dropdownQuestion, dropdown);
                }
                break;
            default:
                break;
        }
        // Only additions raise the order count, which the type screens read to decide whether
        // branching exists.
        if (condi < 0) sessionModel.setOrder(sessionModel.getOrder() + 1);
    }

    /**
     * <p>Set up the column titles dependent on the appropriate slice of the
     * survey that is in view.</p>
     */
    private void setColumnTitles(BranchingForm branchingForm, int start, int end) {
        // Titles run from start to end inclusive, numbered from position 1; for example start 16
        // and end 31 give titles "16" through "31" at positions 1 to 16.
        int count = 1;
        for (int i = start; i <= end; i++) {
            branchingForm.setColumnTitle(i + "", count);
            count++;
        }
    }

    /**
     * <p>Calculate how many questions are currently selected.</p>
     */
    private int countSelectedQuestions(Survey sessionModel) {
        // Counts the set bits in getSessionBitSet among the first getSessionCount indexes; set
        // bits beyond that range are ignored.
        BitSet array = sessionModel.getSessionBitSet();
        int count = 0;
        for (int i = 0; i < sessionModel.getSessionCount(); i++) {
            if (array.get(i)) count++;
        }
        return count;
    }

    /**
     * <p>Redirect with the survey id and the start filter of the questions in view.</p>
     */
    private ActionForward createFilteredForward(ActionMapping actionMapping, HttpServletRequest request,
                                                long surveyId, int startFilter) {

        // Same two parameters as the save redirects, plus the start filter under its own
        // StringTable key, so the grid reopens on the same page.
        String params[][] = {
                {StringTable.getString(256486), StringTable.getString(406306)},
                {StringTable.getString(-23318), "" + surveyId},
                {StringTable.getString(448255), "" + startFilter}
        };
        return createRedirect(actionMapping, request, StringTable.getString(406293), params);
    }
}
// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
