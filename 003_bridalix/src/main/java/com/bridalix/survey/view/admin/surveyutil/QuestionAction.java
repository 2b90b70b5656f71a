/*
 * Runs the admin question editor. execute rejects requests that fail the content-type or feature
 * checks and locks the survey; each public handler then works on one question of a SurveyProxy
 * fetched from SurveyManager2 by the form's surveyId. The navigation handlers (next, previous,
 * jump, move, finish, store, insert with save) first call saveQuestion. It copies the request into
 * the form and validates it, then either returns a forward back to the screen with field errors,
 * which the caller must return at once, or builds the Question and stores it. The matrix, option
 * and dropdown handlers check the Struts token, change the survey or form, and end in
 * refreshQuestion. refreshQuestion rebuilds the screen without saving the typed question. Screen
 * state comes from populateSuperForm, using a type from getQuestionScreenType, and the view and
 * refresh paths issue a fresh token with saveToken.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.MatrixCircularFormulaChecker;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionTagFieldError;
import com.bridalix.survey.business.QuestionGroupList;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.ValidationMessage;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.survey.SurveyModifyAction;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/** Question action handles everything concerning
 *  editing question. It handles adding, deleting, editing,
 *  simple skipping and jumping question, question saving,
 *  question moving up and down and so on.
 */
public class QuestionAction extends SurveyModifyAction {
    // Forward names of the question screens.
    public static final String QUESTION_ADD_SCREEN = "questionAdd";
    public static final String QUESTION_EDIT_SCREEN = "questionEdit";

    // Questions actions:
    private static final int surveyEditType = 1;
    private static final int surveyAddType = 2;
    private static final int pollEditType = 3;
    private static final int pollAddType = 4;
    private static final int libraryEditType = 5;
    private static final int libraryAddType = 6;

    // Menu names:
    private static final String surveyQuestionMenu = "surveyQuestion";
    private static final String pollQuestionMenu = "pollQuestion";
    private static final String libraryQuestionMenu = "libraryQuestion";

    // Colors:
    private final static String mainGroupColor = "#F4F4F4";
    /**
     * importanceGroupColor backs only the second group that createRatingMatrix builds;
     * mainGroupColor backs the first group there and the single group that initMatrix builds.
     */
    private final static String importanceGroupColor = "#E5E5E5";
    
    // limits:
    private static final int maxTextLength = 255;
    /**
     * Limit in characters for the display text and for the value of a single dropdown line.
     * validateDropdown stops at the first line that goes over it.
     */
    private static final int maxDropdownItemLength = 255;

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;

        // check that the survey may be modified for its content type
        ActionForward fwd = checkModifySurveyByContentType(mapping, frm, request, response, frm.getSurveyId(), false);
        // A non-null forward from the content-type check ends the request before the feature
        // check, the lock and the handler.
        if (fwd != null) return fwd;

        // Feature 34 is checked for every handler, because it runs before super.execute.
        // deleteQuestion also checks feature 33 on top of this one.
        if (!AccessControl.hasPluginFeatureAccess(user, 34)) {
            log.info(getLogStartText(user) + 
                     "does not have feature access to edit question screens");
            return prepareNoAccessPage(mapping, request, response, frm);
        }
        SurveyProxy survey = SurveyManager2.getSurvey(user, frm.getSurveyId());
        // The lock is taken only after both checks pass and before any handler touches the survey.
        survey.acquireLock();
        return super.execute(mapping, form, request, response);
    }

    /** Default action: go to the question list when no question is given,
     *  otherwise to the edit screen of the question.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        QuestionForm frm = (QuestionForm) form;
        long surveyId = frm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(ActionUtil.getUser(request), surveyId);
        // A number of 0 or less means no question is selected, so the question list opens. A
        // number past the end is clamped to the last question, e.g. 12 in a 10-question survey
        // becomes 10.
        int viewNo = frm.getQuestionNo();
        if (viewNo <= 0)
            return redirectToQuestionList(mapping, frm, request, survey);
        else if (viewNo > survey.getLastQuestionNo())
            frm.setQuestionNo(survey.getLastQuestionNo());
        return viewEditQuestion(mapping, frm, request, response);
    }

    /** View add question screen */
    public ActionForward viewAddQuestion(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;
        long id = frm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, id);
        String userLang = user.getPreferences().getLanguage();
        QuestionFormPopulate qPop = new QuestionFormPopulate();

        // The last flag is false on the view paths and true on every post-edit path.
        // populateDefaults then fills the blank question texts in the user's language.
        qPop.populateGlobalAttributes(request, frm, user, survey, false);
        qPop.populateDefaults(frm, userLang);
        // This must be set before populateSuperForm, so that getQuestionScreenType picks one of
        // the add screen types.
        frm.setIsNewQuestion(true);
        populateSuperForm(mapping, frm, request, response, getQuestionScreenType(frm, survey));
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "goes to add question screen for survey '" +
                     survey.getSurveyName() + "' (id " + id + "), question " + frm.getQuestionNo());
        }
        // The new token is what the token-checked handlers (matrix edits, option insert, dropdown
        // copy) test against on the next post.
        saveToken(request);

        return prepareForward(mapping, request, QUESTION_ADD_SCREEN);
    }

    /** View edit question screen
     */
    public ActionForward viewEditQuestion(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;
        long surveyId = frm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        int questionNo = frm.getQuestionNo();
        String lang = user.getPreferences().getLanguage();

        QuestionFormPopulate qPop = new QuestionFormPopulate();
        qPop.populateGlobalAttributes(request, frm, user, survey, false);
        // The form is filled from the stored question at questionNo, so nothing typed earlier in
        // the browser survives this view.
        qPop.populateFromQuestion(frm, survey, questionNo, lang);
        Question question = survey.getQuestionAt(questionNo);

        ActionMessages msgs = new ActionMessages();
        // Circular formulas only add an info message, and the edit screen is shown anyway. The
        // message list is local, so this is the only message saved here.
        checkCircularReferences(request, survey, question, frm.getQuestionNo(), msgs);
        populateSuperForm(mapping, frm, request, response, getQuestionScreenType(frm, survey));

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "goes to edit question screen for survey '" +
                     survey.getSurveyName() + "' (id " + surveyId + "), question " + frm.getQuestionNo());
        }

        saveToken(request);
        return prepareForward(mapping, request, QUESTION_EDIT_SCREEN);
    }

    /** Check if matrix question has any circular formulas
     */
    private void checkCircularReferences(HttpServletRequest request,
                                         SurveyProxy survey, Question question, int questionNo,
                                         ActionMessages msgs) {
        // Only matrix questions are examined, and the cast below depends on this type test.
        if (question.getQuestionType() == Question.QUESTION_MATRIX) {
            QuestionMatrix matrix = (QuestionMatrix)question;

            StringList errCells = MatrixCircularFormulaChecker.findCircularCells(survey, matrix, questionNo);

            // The cell names are joined through StringList.toString into a single message. When no
            // circular cell is found, no message is saved.
            if (errCells.size() > 0) {
                addUserInfoMessage(msgs, "matrix.error.circularReferences", errCells.toString());
                saveMessages(request, msgs);
            }
        }
    }

    /** Go to next question. If there is no next question, under
     *  additional check go to add question screen.
     */
    public ActionForward nextQuestion(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        QuestionForm frm = (QuestionForm) form;
        long surveyId = frm.getSurveyId();
        User2 user = ActionUtil.getUser(request);
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        // The target number is taken from the form before saveQuestion repopulates it from the
        // request.
        int nextQuestionNo = frm.getQuestionNo() + 1;

        // A non-null forward means validation failed and the screen is shown again. No insert,
        // copy or redirect happens in that case.
        ActionForward fwd = saveQuestion(mapping, frm, request, response);
        if (fwd != null)
                return fwd;
        // "Last" is judged after the save. If the form is on the last question, insertQuestion
        // is called with the number past it.
        boolean lastQuestionFlag = (frm.getQuestionNo() == survey.getLastQuestionNo());
        if (lastQuestionFlag) {
            survey.insertQuestion(nextQuestionNo);
        }

        // With copy-to-next on, the saved question overwrites the next number. On the last
        // question that number is the blank slot just inserted.
        boolean copyToNext = frm.getIsCopyToNextOn();
        if (copyToNext)
            copyQuestion(frm, user, frm.getQuestionNo(), frm.getQuestionNo() + 1);

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "goes to next question in survey '" +
                     survey.getSurveyName() + "' (id " + surveyId + "), question " + frm.getQuestionNo());
        }

        // Example: on question 10 of 10 with copy off, a blank question 11 is inserted and the add
        // screen opens for 11. With copy on, question 11 holds the copy and is opened through
        // redirectToQuestion with delta 1.
        if (lastQuestionFlag && !copyToNext) {
            // if this is the last question then go to new question:
            return redirectToAddQuestion(mapping, request, surveyId, nextQuestionNo);
        }

        return redirectToQuestion(mapping, form, request, 1, "");
    }

    /** Insert new question with save, this is new question
     *  before current one.
     */
    public ActionForward insertQuestionWithSave(ActionMapping mapping,
            ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;
        ActionForward fwd = saveQuestion(mapping, frm, request, response);
        if (fwd != null)
                return fwd;

        long surveyId = frm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        // The branch check is flagged after a successful save and before the insert changes the
        // numbering.
        setBranchCheckNeeded(user, surveyId);
        int index = frm.getQuestionNo();

        // According to the method description, the new question takes the current number and the
        // saved question moves down one place. The add screen then opens at index.
        survey.insertQuestion(index);

        // The copy runs the other way from nextQuestion: from questionNo + 1 into index, the
        // current number, after insertQuestion(index).
        if (frm.getIsCopyToNextOn())
            copyQuestion(frm, user, frm.getQuestionNo() + 1, index);

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has inserted new question (with save) in survey '" +
                     survey.getSurveyName() + "' (id " + surveyId + "), question " + frm.getQuestionNo());
        }

        // forward in such a way back to add question screen
        return redirectToAddQuestion(mapping, request, surveyId, index);
    }

    /** Insert new question to the list.
    */
    public ActionForward insertQuestion(ActionMapping mapping,
            ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;
        long surveyId = frm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        // Unlike insertQuestionWithSave, nothing typed in the form is saved and no branch check is
        // flagged before the insert.
        int index = frm.getQuestionNo();

        survey.insertQuestion(index);
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has inserted new question in survey '" +
                     survey.getSurveyName() + "' (id " + surveyId + "), question " + frm.getQuestionNo());
        }

        // forward in such a way back to add question screen
        return redirectToAddQuestion(mapping, request, surveyId, index);
    }

    /** Save the question and go to the previous question.
     */
    public ActionForward previousQuestion(ActionMapping mapping,
            ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        QuestionForm frm = (QuestionForm) form;
        long surveyId = frm.getSurveyId();
        User2 user = ActionUtil.getUser(request);
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        // The flag is set before saving, so it stays set even when validation fails and the screen
        // is shown again.
        setBranchCheckNeeded(user, surveyId);
        ActionForward fwd = saveQuestion(mapping, frm, request, response);
        if (fwd != null)
                return fwd;

        if (frm.getIsCopyToNextOn())
            copyQuestion(frm, user, frm.getQuestionNo(), frm.getQuestionNo() - 1);
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "goes to previous question in survey '" +
                     survey.getSurveyName() + "' (id " + surveyId + "), question " + frm.getQuestionNo());
        }

        // Delta -1 redirects to the preceding number, e.g. from 3 to 2. The redirect carries no
        // action parameter.
        return redirectToQuestion(mapping, form, request, -1, "");
    }

    /** Refresh question after we have gathered from web browser.
     *  We do not save question in survey then, only prepare it
     *  in order to reflect user changes.
     */
    public ActionForward refreshQuestion(ActionMapping mapping,
            ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;
        QuestionFormPopulate qPop = new QuestionFormPopulate();
        // Only the form is filled from the request. The survey is not written here, so any change
        // a caller made to the stored matrix is what gets shown.
        qPop.populateFromRequest(request, frm);
        SurveyProxy survey = SurveyManager2.getSurvey(user, frm.getSurveyId());

        Question question = survey.getQuestionAt(frm.getQuestionNo());

        // The matrix grid in the form is rebuilt from the stored question. The matrix handlers
        // change the survey directly and then end in this method, so the grid they produced
        // becomes visible this way.
        if (question.getQuestionType() == Question.QUESTION_MATRIX) {
            String lang = user.getPreferences().getLanguage();
            qPop.populateMatrix(frm, question, lang, true);
        }

        ActionMessages msgs = new ActionMessages();
        // report circular formulas in matrix questions
        checkCircularReferences(request, survey, question, frm.getQuestionNo(), msgs);

        // Global attributes are filled after the question data and with the flag true, as on the
        // other post-edit paths. The view handlers pass false instead.
        qPop.populateGlobalAttributes(request, frm, user, survey, true);
        populateSuperForm(mapping, frm, request, response, getQuestionScreenType(frm, survey));
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has refreshed question in survey '" +
                     survey.getSurveyName() + "' (id " + survey.getSurveyId() + "), question " + frm.getQuestionNo());
        }

        // Every refresh issues a new token, including the refreshes that follow a rejected token
        // in the matrix and option handlers.
        saveToken(request);

        // The add or the edit screen is chosen from the form's new-question flag.
        return forwardToQuestionScreen(mapping, request, frm);
    }

    /** This action is about multiple options inserting parsed options
     *  from user input into multiple options array.
    */
    public ActionForward insertMultipleOptions(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;
        QuestionFormPopulate qPop = new QuestionFormPopulate();

        // A token that fails the check, such as from a double submit, only refreshes the screen,
        // so the options are not inserted a second time.
        if (!isTokenValid(request))
            return refreshQuestion(mapping, frm, request, response);
        qPop.populateFromRequest(request, frm);
        // This call receives only the form. The inserted options reach the survey only when a
        // later saveQuestion builds the question.
        qPop.addMultOptionsAtInsertIndex(frm);

        SurveyProxy survey = SurveyManager2.getSurvey(user, frm.getSurveyId());
        qPop.populateGlobalAttributes(request, frm, user, survey, true);
        populateSuperForm(mapping, frm, request, response, getQuestionScreenType(frm, survey));
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has inserted new multiple options in question " +
                     frm.getQuestionNo() + " in survey '" + survey.getSurveyName()  +
                     "' (id " + survey.getSurveyId() + ").");
        }
        return forwardToQuestionScreen(mapping, request, frm);
    }

    /** Copy reusable dropdown action - go forward and populate
     *  dropdown with properties.
     */
    public ActionForward copyReusableDropdown(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;
        QuestionFormPopulate qPop = new QuestionFormPopulate();

        // The same token guard as the other in-form edits: a stale post only refreshes the screen.
        if (!isTokenValid(request))
            return refreshQuestion(mapping, frm, request, response);
        qPop.populateFromRequest(request, frm);

        // The boolean from populateDropdown decides whether the not-found warning key is added.
        boolean res = qPop.populateDropdown(frm, user);
        if (!res) {
            ActionMessages msgs = new ActionMessages();
            addSystemWarningMessage(msgs, "question.dropdown.notFound");
        }

        // The page state is rebuilt after the form change, as in insertMultipleOptions.
        SurveyProxy survey = SurveyManager2.getSurvey(user, frm.getSurveyId());
        qPop.populateGlobalAttributes(request, frm, user, survey, true);
        populateSuperForm(mapping, frm, request, response, getQuestionScreenType(frm, survey));
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has copied reusable dropdown from question " +
                     frm.getQuestionNo() + " in survey '" + survey.getSurveyName()  +
                     "' (id " + survey.getSurveyId()+ ").");
        }
        return forwardToQuestionScreen(mapping, request, frm);
    }

    /** Delete question. If the deleted question was the last one,
     *  move back one question, otherwise stay at the same number.
     */
    public ActionForward deleteQuestion(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm)form;
        // Deleting needs feature 33 in addition to feature 34, which execute already checked.
        if (!AccessControl.hasPluginFeatureAccess(user, 33)) {
            log.info(getLogStartText(user) + "does not have question delete access");
            return prepareNoAccessPage(mapping, request, response, frm);
        }

        long id = frm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, id);
        int questionNo = frm.getQuestionNo();
        Question question = survey.getQuestionAt(questionNo);
        // This must be evaluated before the delete, because afterwards the last number is smaller
        // and the test would no longer match.
        boolean lastQuestion = (survey.getLastQuestionNo() == questionNo);
        setBranchCheckNeeded(user, id);
        // A valid question is removed with deleteQuestion. Otherwise deleteOptionAt is called with
        // the same question number.
        if (question.isValid())
            survey.deleteQuestion(questionNo);
        else
            survey.deleteOptionAt(questionNo);

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has deleted question " + frm.getQuestionNo() +
                     " in survey  '" + survey.getSurveyName()  + "' (id " +
                     survey.getSurveyId() + ").");
        }

        // Example: deleting question 10 of 10 redirects to 9, while deleting question 4 of 10
        // redirects to number 4 again.
        int offset = lastQuestion ? -1 : 0;
        return redirectToQuestion(mapping, form, request, offset, "");
    }

    /** Finish saves the question and goes over to the question list
     *  screen; on validation errors the question screen is shown again.
     */
    public ActionForward finish(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm)form;
        // The branch check is flagged before the save, so it is set even when validation sends the
        // user back to the screen.
        setBranchCheckNeeded(user, frm.getSurveyId());
        ActionForward fwd = saveQuestion(mapping, frm, request, response);
        if (fwd != null)
                return fwd;
        SurveyProxy survey = SurveyManager2.getSurvey(user, frm.getSurveyId());
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has finished working with question " +
                     frm.getQuestionNo() + " in survey '" + survey.getSurveyName()  +
                     "' (id " + survey.getSurveyId() + ").");
        }

        // The list opens with an anchor named after this question number, as built in
        // redirectToQuestionList.
        return redirectToQuestionList(mapping, frm, request, survey);
    }

    /** Jump to question.
     */
    public ActionForward jumpToQuestion(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);

        QuestionForm frm = (QuestionForm)form;
        setBranchCheckNeeded(user, frm.getSurveyId());
        ActionForward fwd = saveQuestion(mapping, frm, request, response);
        if (fwd != null)
                return fwd;
        // copy to...
        if (frm.getIsCopyToNextOn())
            copyQuestion(frm, user, frm.getQuestionNo(), frm.getJumpToQuestionNo());

        SurveyProxy survey = SurveyManager2.getSurvey(user, frm.getSurveyId());
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "jumped to question " +
                     frm.getJumpToQuestionNo() + " in survey '" + survey.getSurveyName()  +
                     "' (id " + survey.getSurveyId() + "), from question " + frm.getQuestionNo());
        }
        // The target is passed as an offset: jumping from 3 to 8 gives delta 5, and
        // redirectToQuestion adds it back to 3.
        return redirectToQuestion(mapping, frm, request, frm.getJumpToQuestionNo() - frm.getQuestionNo(), "");
    }

    /** Move question up and down
     */
    public ActionForward moveQuestion(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm)form;
        // A move target or current number of 0 or less skips both the save and the move, and only
        // redisplays the posted form.
        if (frm.getMoveToQuestionNo() <= 0 || frm.getQuestionNo() <= 0)
            return refreshQuestion(mapping, frm, request, response);
        setBranchCheckNeeded(user, frm.getSurveyId());

        ActionForward fwd = saveQuestion(mapping, frm, request, response);
        if (fwd != null)
            return fwd;

        SurveyProxy survey = SurveyManager2.getSurvey(user, frm.getSurveyId());
        // The move uses the numbers from the form after the save. This is the only handler that
        // also calls SurveyManager2.updateSurvey.
        survey.moveQuestion(frm.getQuestionNo(), frm.getMoveToQuestionNo());
        SurveyManager2.updateSurvey(user, survey);
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "moved question " + frm.getQuestionNo() +
                     " to number " + frm.getMoveToQuestionNo() +
                     " in survey '" + survey.getSurveyName() + "' (id " + survey.getSurveyId() + ")");
        }

        // Delta 0 reopens the original number, which now holds whatever question the move placed
        // there.
        return redirectToQuestion(mapping, frm, request, 0, "");
    }

    /** Store question and go to previous screen
     */
    public ActionForward storeQuestion(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        QuestionForm frm = (QuestionForm)form;
        setBranchCheckNeeded(ActionUtil.getUser(request), frm.getSurveyId());
        ActionForward fwd = saveQuestion(mapping, frm, request, response);
        if (fwd != null)
                return fwd;

        // Redirects to the same question and passes popupCode along URL-encoded. No action
        // parameter is sent.
        return prepareRedirect(mapping, request, "question_do",
            new String[][] {
                {"surveyId", "" + frm.getSurveyId()},
                {"questionNo", "" + frm.getQuestionNo()},
                {"popupCode", Util.urlEncode(frm.getPopupCode())}
            });
    }

    /** Create matrix question
     */
    public ActionForward createMatrix(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;

        // check for duplication
        if (!isTokenValid(request))
            return refreshQuestion(mapping, frm, request, response);

        QuestionFormPopulate qPop = new QuestionFormPopulate();
        qPop.populateFromRequest(request, frm);

        // Each count uses 5 as the parseInt fallback, so blank fields give a 5 by 5 matrix with 5
        // visible rows.
        int colCount = Utilities.parseInt(frm.getMatrixNewColCount(), 5);
        int rowCount = Utilities.parseInt(frm.getMatrixNewRowCount(), 5);
        int visRowCount = Utilities.parseInt(frm.getMatrixNewVisibleRowCount(), 5);

        ActionMessages msgs = new ActionMessages();

        // The minimum size depends on the type. Type -10 needs at least 5 columns and 2 rows, type
        // 5 at least 1 by 1, and any other type at least 2 by 2. For example, type 3 with 1 column
        // is rejected.
        if (frm.getMatrixNewType() == -10) {
            if (colCount < 5 || rowCount < 2)
                addUserInfoMessage(msgs, "matrix.error.dualScale");
        } else if (frm.getMatrixNewType() == 5) {
            if (colCount < 1 || rowCount < 1)
                addUserInfoMessage(msgs, "matrix.error.size");
        } else {
            if (colCount < 2 || rowCount < 2)
                addUserInfoMessage(msgs, "matrix.error.sizeGroup");
        }

        // On a size error the survey is left unchanged. The messages are saved to the request and
        // the form is redisplayed.
        if (!msgs.isEmpty()) {
            saveMessages(request, msgs);
            return refreshQuestion(mapping, frm, request, response);
        }

        SurveyProxy survey = SurveyManager2.getSurvey(user, frm.getSurveyId());
        setBranchCheckNeeded(user, frm.getSurveyId());

        // changeQuestionType with 4 replaces the stored question with a matrix, and the returned
        // object is cast on that basis.
        QuestionMatrix matrix = (QuestionMatrix)survey.changeQuestionType(
            frm.getQuestionNo(), 4);

        // The size is set before initMatrix places cells and groups, which use positions up to
        // colCount - 1 and rowCount - 1.
        survey.setMatrixSize(matrix, colCount, rowCount);
        survey.setMatrixVisibleRows(matrix, visRowCount);

        initMatrix(user, survey, matrix, colCount, rowCount, frm.getMatrixNewType());
        // The finished matrix is stored back at its question number. Each matrix handler ends with
        // this call before refreshing.
        survey.setQuestionChecked(matrix, frm.getQuestionNo());
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has created matrix question " +
                     frm.getQuestionNo() + " in survey '" + survey.getSurveyName()  +
                     "' (id " + survey.getSurveyId() + ").");
        }

        // The anchor makes the refreshed page open at the question-type section.
        frm.setAnchor("questionTypeAnchor");
        return refreshQuestion(mapping, frm, request, response);
    }

    /** Delete matrix group from group properties page
     */
    public ActionForward deleteMatrixGroup(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;

        if (!isTokenValid(request))
            return refreshQuestion(mapping, frm, request, response);

        long surveyId = frm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        int questionNo = frm.getQuestionNo();
        QuestionMatrix matrix = (QuestionMatrix)survey.getQuestionAt(questionNo);

        long groupId = frm.getMatrixGroupId();
        QuestionMatrixGroup group = matrix.getGroup(groupId);
        // The group's name and bounds are read before the delete, because the radio-cell reset and
        // the log still need them afterwards.
        String groupName = group.getGroupName();

        survey.deleteMatrixGroup(matrix, groupId);
        // The cells inside the deleted group's rectangle, from (startx, starty) to (endx, endy),
        // are reset through ActionUtil.resetRadioCells.
        ActionUtil.resetRadioCells(survey, matrix, group.getStartx(), group.getStarty(),
            group.getEndx(), group.getEndy());
        survey.setQuestionChecked(matrix, questionNo);

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + ": edit question " + questionNo +
                     " in survey '" + survey.getSurveyName() + "' (id " + surveyId +
                     "). Cell group '" + groupName + "'(id " + groupId + ") has been deleted");
        }

        frm.setAnchor("questionTypeAnchor");
        return refreshQuestion(mapping, frm, request, response);
    }

    /** swap matrix cells
     */
    public ActionForward swapMatrixCells(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;

        if (!isTokenValid(request))
            return refreshQuestion(mapping, frm, request, response);

        long surveyId = frm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        int questionNo = frm.getQuestionNo();
        QuestionMatrix matrix = (QuestionMatrix)survey.getQuestionAt(questionNo);
        // validateMatrixSwap also performs the swap when it is allowed. It returns null on
        // success, which is why the test below checks for null first.
        ActionMessages msgs = validateMatrixSwap(frm, survey, matrix);

        if (msgs != null && !msgs.isEmpty()) {
            // The anchor is cleared on the error path, so the page does not jump to the
            // question-type section.
            frm.setAnchor("");

            QuestionFormPopulate qPop = new QuestionFormPopulate();
            qPop.populateGlobalAttributes(request, frm, user, survey, true);
            qPop.populateMatrix(frm, matrix, user.getPreferences().getLanguage(), true);
            populateSuperForm(mapping, frm, request, response, getQuestionScreenType(frm, survey));

            // A refused swap goes straight back to the edit screen with the error passed as the
            // first message argument, without issuing a new token.
            return prepareForward(mapping, request, QUESTION_EDIT_SCREEN, msgs, null);
        }

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + ": edit question " + questionNo +
                     " in survey '" + survey.getSurveyName() + "' (id " + surveyId +
                     "). Matrix cells have beed swapped.");
        }

        frm.setAnchor("questionTypeAnchor");
        return refreshQuestion(mapping, frm, request, response);
    }

    /** Resize matrix question
     */
    public ActionForward resizeMatrix(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;

        ActionMessages msgs = new ActionMessages();

        if (!isTokenValid(request))
            return refreshQuestion(mapping, frm, request, response);

        String colCountStr = frm.getMatrixNewColCount();
        String rowCountStr = frm.getMatrixNewRowCount();
        String visRowCountStr = frm.getMatrixNewVisibleRowCount();

        // Only the first invalid field among columns, rows and visible rows is reported.
        if (!Util.isPositiveInt(colCountStr, true))
            addFieldError(msgs, "matrix.error.resize", "matrixNewColCount");
        else if (!Util.isPositiveInt(rowCountStr, true))
            addFieldError(msgs, "matrix.error.resize", "matrixNewRowCount");
        else if (!Util.isPositiveInt(visRowCountStr, true))
            addFieldError(msgs, "matrix.error.resize", "matrixNewVisibleRowCount");

        // The survey and matrix are loaded even on the error path, because populateMatrix needs
        // the stored matrix to redisplay the grid.
        long surveyId = frm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        int questionNo = frm.getQuestionNo();
        QuestionMatrix matrix = (QuestionMatrix)survey.getQuestionAt(questionNo);

        if (fieldErrorsExist(msgs)) {
            frm.setAnchor("");

            QuestionFormPopulate qPop = new QuestionFormPopulate();
            qPop.populateGlobalAttributes(request, frm, user, survey, true);
            qPop.populateMatrix(frm, matrix, user.getPreferences().getLanguage(), true);
            populateSuperForm(mapping, frm, request, response, getQuestionScreenType(frm, survey));

            return prepareForward(mapping, request, QUESTION_EDIT_SCREEN, null, msgs);
        }

        // The counts fall back to 5 in parseInt, and the visible rows fall back to the new row
        // count.
        int colCount = Utilities.parseInt(colCountStr, 5);
        int rowCount = Utilities.parseInt(rowCountStr, 5);
        survey.setMatrixSize(matrix, colCount, rowCount);
        survey.setMatrixVisibleRows(matrix, Utilities.parseInt(visRowCountStr, rowCount));
        // The hidden-rows label setting is copied from the form directly onto the matrix object,
        // not through the survey proxy.
        matrix.setShowHiddenRowsLabel(frm.getMatrixShowHiddenRowsLabel());
        survey.setQuestionChecked(matrix, questionNo);
        matrix.hasDuplicateCellIds();

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + ": edit question " + questionNo +
                     " in survey '" + survey.getSurveyName() + "' (id " + surveyId +
                     "). Matrix question has been resized.");
        }

        frm.setAnchor("questionTypeAnchor");
        return refreshQuestion(mapping, frm, request, response);
    }

    /** Delete matrix question row
     */
    public ActionForward deleteMatrixRow(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;

        if (!isTokenValid(request))
            return refreshQuestion(mapping, frm, request, response);

        long surveyId = frm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        int questionNo = frm.getQuestionNo();
        QuestionMatrix matrix = (QuestionMatrix)survey.getQuestionAt(questionNo);
        // The edit index is the position of the row to remove, as chosen in the form.
        int editInd = frm.getMatrixEditIndex();

        survey.deleteMatrixRow(matrix, editInd);
        survey.setQuestionChecked(matrix, questionNo);

        // The new counts are written back to the form, so the size fields on the refreshed page
        // match the matrix.
        frm.setMatrixNewRowCount("" + matrix.getRowCount());
        frm.setMatrixNewVisibleRowCount("" + matrix.getVisibleRowCount());
        matrix.hasDuplicateCellIds();

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + ": edit question " + questionNo +
                     " in survey '" + survey.getSurveyName() + "' (id " + surveyId +
                     "). One row has been deleted. Position in the matrix: " +
                     editInd + ".");
        }

        frm.setAnchor("questionTypeAnchor");
        return refreshQuestion(mapping, frm, request, response);
    }

    /** Delete matrix question column
     */
    public ActionForward deleteMatrixCol(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;

        if (!isTokenValid(request))
            return refreshQuestion(mapping, frm, request, response);

        long surveyId = frm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        int questionNo = frm.getQuestionNo();
        QuestionMatrix matrix = (QuestionMatrix)survey.getQuestionAt(questionNo);
        // The edit index selects the column to remove.
        int editInd = frm.getMatrixEditIndex();

        survey.deleteMatrixColumn(matrix, editInd);
        survey.setQuestionChecked(matrix, questionNo);

        // Only the column count field changes here, because the rows are unaffected.
        frm.setMatrixNewColCount("" + matrix.getColumnCount());
        matrix.hasDuplicateCellIds();

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + ": edit question " + questionNo +
                     " in survey '" + survey.getSurveyName() + "' (id " + surveyId +
                     "). One column has been deleted. Position in the matrix: " +
                     editInd + ".");
        }

        frm.setAnchor("questionTypeAnchor");
        return refreshQuestion(mapping, frm, request, response);
    }

    /** Insert matrix column in matrix question
     */
    public ActionForward insertMatrixCol(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;

        if (!isTokenValid(request))
            return refreshQuestion(mapping, frm, request, response);

        long surveyId = frm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        int questionNo = frm.getQuestionNo();
        QuestionMatrix matrix = (QuestionMatrix)survey.getQuestionAt(questionNo);
        // The edit index is the position where the new column goes.
        int editInd = frm.getMatrixEditIndex();

        survey.insertMatrixColumn(matrix, editInd);
        survey.setQuestionChecked(matrix, questionNo);

        // The column count field is updated to the matrix's new size before the refresh.
        frm.setMatrixNewColCount("" + matrix.getColumnCount());
        matrix.hasDuplicateCellIds();

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + ": edit question " + questionNo +
                     " in survey '" + survey.getSurveyName() + "' (id " + surveyId +
                     "). New column has been inserted. Position in the matrix: " +
                     editInd + ".");
        }

        frm.setAnchor("questionTypeAnchor");
        return refreshQuestion(mapping, frm, request, response);
    }

    /** Insert matrix row in matrix question
     */
    public ActionForward insertMatrixRow(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionForm frm = (QuestionForm) form;

        if (!isTokenValid(request))
            return refreshQuestion(mapping, frm, request, response);

        long surveyId = frm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        int questionNo = frm.getQuestionNo();
        QuestionMatrix matrix = (QuestionMatrix)survey.getQuestionAt(questionNo);
        // The edit index is the position where the new row goes.
        int editInd = frm.getMatrixEditIndex();

        survey.insertMatrixRow(matrix, editInd);
        survey.setQuestionChecked(matrix, questionNo);

        // Both the row count and the visible row count are copied back, because the insert can
        // change either of them.
        frm.setMatrixNewRowCount("" + matrix.getRowCount());
        frm.setMatrixNewVisibleRowCount("" + matrix.getVisibleRowCount());
        matrix.hasDuplicateCellIds();

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + ": edit question " + questionNo +
                     " in survey '" + survey.getSurveyName() + "' (id " + surveyId +
                     "). New row has been inserted. Position in the matrix: " +
                     editInd + ".");
        }

        frm.setAnchor("questionTypeAnchor");
        return refreshQuestion(mapping, frm, request, response);
    }

    /** Setting super parameters for this action.
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
            HttpServletRequest request, HttpServletResponse response, int questionScreenType) {
        User2 user = ActionUtil.getUser(request);
        String lang = user.getPreferences().getLanguage();
        QuestionForm qForm = (QuestionForm) form;
        // Every question screen asks for confirmation before the user leaves it.
        qForm.setConfirmExit(true);
        long id = qForm.getSurveyId();
        int mainSurveyCrumb;
        int next;
        // Content type 1 uses breadcrumb 6 followed by 4; every other content type uses 2 followed
        // by 1.
        if (SurveyManager2.getSurvey(user, id).getContentType() == 1) {
            mainSurveyCrumb = 6;
            next = 4;
        } else {
            mainSurveyCrumb = 2;
            next = 1;
        }
        setCrumbs(mapping, form, request, id, mainSurveyCrumb, next);
        String paramName = getIdParamName(user, id);
        // An array holding one empty parameter list, passed to setContextGuide for the two library
        // screen types.
        String[][] paramKeysNull = { {} };
        String[][] questionParams = {
            {paramName, id + ""},
            {"questionNo", qForm.getQuestionNo() + ""},
        };

        // The title reads as the global.question text, the number, a slash and the count, e.g.
        // "<text> 3 / 12".
        String screenName = Utilities.getMessage("global.question", lang) + " " + qForm.getQuestionNo()
            + " / " + qForm.getQuestionCount();

        // The survey and poll types share setContextGuideSurvey and differ only in their menu. The
        // library types use fixed guide names. Add and edit differ in their icon and title key.
        switch (questionScreenType) {
            case surveyEditType:
                setContextGuideSurvey(mapping, form, request, id);
                setActionMenu(mapping, form, request, surveyQuestionMenu, questionParams);
                setPageAttributes(form, "images/big/question_edit_48_48.png",
                    "question.edit", screenName);
                break;

            case surveyAddType:
                setContextGuideSurvey(mapping, form, request, id);
                setActionMenu(mapping, form, request, surveyQuestionMenu, questionParams);
                setPageAttributes(form, "images/big/question_add_48_48.png",
                    "question.add", screenName);
                break;

            case pollEditType:
                setContextGuideSurvey(mapping, form, request, id);
                setActionMenu(mapping, form, request, pollQuestionMenu, questionParams);
                setPageAttributes(form, "images/big/question_edit_48_48.png",
                    "question.edit", screenName);
                break;

            case pollAddType:
                setContextGuideSurvey(mapping, form, request, id);
                setActionMenu(mapping, form, request, pollQuestionMenu, questionParams);
                setPageAttributes(form, "images/big/question_add_48_48.png",
                    "question.add", screenName);
                break;

            case libraryEditType:
                setContextGuide(mapping, form, request, id, "resourceQuestionLibraryQuestionEdit", paramKeysNull);
                setActionMenu(mapping, form, request, libraryQuestionMenu, questionParams);
                setPageAttributes(form, "images/big/question_edit_48_48.png",
                    "question.edit", screenName);
                break;

            case libraryAddType:
                setContextGuide(mapping, form, request, id, "resourceQuestionLibraryQuestionAdd", paramKeysNull);
                setActionMenu(mapping, form, request, libraryQuestionMenu, questionParams);
                setPageAttributes(form, "images/big/question_add_48_48.png",
                    "question.add", screenName);
                break;

            default:
                // An unknown type is only logged, so no guide, menu or page attributes are set for
                // it.
                log.warn("QuestionAction: unimplemented action type: " + questionScreenType);
                break;
        }
    }

    /** Get the right name of the parameter based on the type of
     *  the owner.
     */
    private String getIdParamName(User2 user, long id) {
        // Content type 1 is addressed with questionLibId in the menu parameters; every other
        // content type uses surveyId.
        if (SurveyManager2.getSurvey(user, id).getContentType() == 1)
            return "questionLibId";
        else
            return "surveyId";
    }

    /** Copy question from one number to another. This action makes
     *  question number contain everything from question at
     *  "fromNumber", except the question id.
     *  @param fromNumber question number to copy from
     *  @param toNumber question number to copy to
     */
    private void copyQuestion(QuestionForm form, User2 user, int fromNumber, int toNumber) {

        SurveyProxy survey = SurveyManager2.getSurvey(user, form.getSurveyId());
        // The source is cloned rather than stored itself at the target number. For example,
        // copying 3 to 4 leaves question 4 with the content of 3 and the question id of 4.
        Question question = (Question) survey.getQuestionAt(fromNumber).clone();

        // keep the id of the question being overwritten
        question.setQuestionId(survey.getQuestionAt(toNumber).getQuestionId());
        // A new random id is generated, so the copy does not reuse the source's random id.
        question.regenerateRandomId();

        // store the copy at the target number
        survey.setQuestionChecked(question, toNumber);
    }

    /** Save question called in the beginning of almost every action of
     *  question screen. This function uses other question populators in
     *  order to make code more readable and divide thing into smaller
     *  and easier managable pieces.
     *  @param form form of parameters
     *  @return forward back to the question screen on validation errors, otherwise null
     */
    private ActionForward saveQuestion(ActionMapping mapping, QuestionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        QuestionFormPopulate qPop = new QuestionFormPopulate();
        // Request values go into the form first, and validation then reads the form, not the
        // stored question.
        qPop.populateFromRequest(request, form);
        User2 user = ActionUtil.getUser(request);
        SurveyProxy survey = SurveyManager2.getSurvey(user, form.getSurveyId());
        ActionMessages msgs = validateQuestion(request, form, survey, ActionUtil.getUserLanguage(request));

        // Only field errors block the save. The stored question is left untouched, and the screen
        // is rebuilt from the posted form.
        if (fieldErrorsExist(msgs)) {
                Question q = survey.getQuestionAt(form.getQuestionNo());
                // For matrix questions the grid part of the form is filled from the stored
                // question before the screen is shown again.
                if (q.getQuestionType() == Question.QUESTION_MATRIX)
                    qPop.populateMatrix(form, q, user.getPreferences().getLanguage(), true);

                qPop.populateGlobalAttributes(request, form, user, survey, true);

                populateSuperForm(mapping, form, request, response, getQuestionScreenType(form, survey));
                // The add or edit screen follows the form's new-question flag. No new token is
                // issued on this path.
                return prepareForward(
                    mapping, request,
                    form.getIsNewQuestion() ? QUESTION_ADD_SCREEN : QUESTION_EDIT_SCREEN, null, msgs
                );
        }

        QuestionFormProcessor qProc = new QuestionFormProcessor();
        // buildQuestion turns the validated form into a Question, which is stored further down,
        // after the quota check.
        Question question = qProc.buildQuestion(form, request, survey);
        // A dropdown question is also offered for saving as a reusable dropdown.
        // saveReusableDropdown returns without doing anything when no save name is set.
        if (form.getIsDropdown())
            saveReusableDropdown(form, user);

        // If any quota group contains this question number, the request attribute quotaChanged is
        // set to "true". A missing or empty quota list skips the loop.
        QuestionGroupList qglist = survey.getQuotaList();
        if (qglist != null && 0 < qglist.size()) {
            int qno = form.getQuestionNo();
            for (int i = 0; i < qglist.size(); i++) {
                if (survey.hasQuestionGroupAt(qglist.getGroup(i), qno))
                    request.setAttribute("quotaChanged", "true");
            }
        }
        // The built question replaces the one at questionNo, and the survey data is then marked
        // modified.
        survey.setQuestionChecked(question, form.getQuestionNo());
        survey.getSurveyData().markModified();

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has saved question " + form.getQuestionNo() +
                    " in survey '" + survey.getSurveyName() + "' (id " + survey.getSurveyId() + ")");
        }

        // Null tells every caller to continue with its own copy, insert or redirect.
        return null;
    }

    /**
     * Validate form.
     */
    private ActionMessages validateQuestion(HttpServletRequest request,
            QuestionForm frm, SurveyProxy survey, String lang) {
        ActionMessages msgs = new ActionMessages();

        // The question text is required for every type, and its error is attached to the
        // questionText field.
        if (Utilities.isNullOrEmpty(frm.getQuestionText()))
            addFieldError(msgs, "question.error.textRequired", "questionText");
        if (frm.getIsFreeTextOn()) {
            if (!Util.isPositiveInt(frm.getFreeTextRows(), true))
                addFieldError(msgs, "global.error.invalidNumber", "freeTextRows");
            if (!Util.isPositiveInt(frm.getFreeTextColumns(), true))
                addFieldError(msgs, "global.error.invalidNumber", "freeTextColumns");
            // The length limit is checked only when it is switched on and a value is typed. The
            // value must pass isPositiveInt and also parse to more than 0, so "0" fails the second
            // test. A missing error text is reported with the freeTextMaxChars label as its
            // parameter.
            if (frm.getFreeTextMaxOn() && !Utilities.isNullOrEmpty(frm.getFreeTextMaxLength())) {
                if (!Util.isPositiveInt(frm.getFreeTextMaxLength(), false))
                    addFieldError(msgs, "global.error.invalidNumber", "freeTextMaxLength");
                else if (0 >= Utilities.parseInt(frm.getFreeTextMaxLength(), 0))
                    addFieldError(msgs, "global.error.invalidNumber", "freeTextMaxLength");

                if (Utilities.isNullOrEmpty(frm.getFreeTextMaxError()))
                    addFieldErrorKeyParam(msgs, "question.error.missingErrorMsg",
                            "question.freeTextMaxChars", "freeTextMaxError", lang);
            }
        }

        // Upload limits are checked only when at least one upload type is chosen. The count must
        // be a valid positive integer no greater than the
        // bridalix.files.uploadCountLimitPerQuestion property, which defaults to 5. With the
        // default, 6 is rejected and 5 is accepted.
        if (frm.getUploadTypes() != null && frm.getUploadTypes().size() > 0) {
        	if (!Util.isPositiveInt(frm.getUploadFileCountLimit(), true)) {
        		addFieldError(msgs, "global.error.invalidNumber", "uploadFileCountLimit");
        	} else {
        		int uploadFileCountLimit = Integer.parseInt(frm.getUploadFileCountLimit());
        		String maxUploadLimit = SystemGlobals.getStringProperty("bridalix.files.uploadCountLimitPerQuestion", "5");
        		int dest = Integer.parseInt(maxUploadLimit);
        		if (uploadFileCountLimit < 0 || dest < uploadFileCountLimit) {
        			addFieldError(msgs, "question.validation.uploadFileLimit", Integer.valueOf(dest), "uploadFileCountLimit");
        		}
        	}
        }

        // validate question text
        validateQuestionText(frm, msgs, survey);
        // rating questions
        if (frm.getIsRating())
            validateRating(frm, msgs);
        else if (frm.getIsMultiple())
            validateMultipleChoice(request, frm, msgs, lang);
        // numeric questions
        else if (frm.getIsNumeric())
            validateNumeric(frm, msgs, lang);
        // dropdown questions
        else if (frm.getIsDropdown())
            validateDropdown(frm, msgs, lang);
        // matrix questions
        else if (frm.getIsMatrix())
            validateMatrix(frm, msgs, lang);

        return msgs;
    }

    /** Validate question field with questionTextDiff function
     */
    private void validateQuestionText(QuestionForm frm, ActionMessages msgs,
                                      SurveyProxy survey) {
        // The posted text is compared with the tag fields of the stored question at this number. A
        // null result ends the check.
        QuestionTagFieldError topErr = (survey.getQuestionAt(frm.getQuestionNo())).getTagFieldDiff(frm.getQuestionText());
        if (topErr == null) return;

        // The undefined tags are joined with ", ", so tags a and b give "a, b". The list is
        // reported on questionText and also kept in the form through setUndefinedInTexts.
        ArrayList udefs = topErr.getUndefinedTags();
        if (udefs.size() > 0) {
            StringBuffer udefString = new StringBuffer();
            for (int i = 0; i < udefs.size(); i++) {
                if (i > 0)
                    udefString.append(", ");
                udefString.append(((String) udefs.get(i)));
            }
            addFieldError(msgs, "question.error.undefinedInTexts",
                udefString.toString(), "questionText");
            frm.setUndefinedInTexts(udefs);
        }
        // Unused tags are reported the same way, but they are not stored in the form.
        ArrayList undefs = topErr.getUnusedTags();
        if (undefs.size() > 0) {
            StringBuffer undefString = new StringBuffer();
            for (int i = 0; i < undefs.size(); i++) {
                if (i > 0)
                    undefString.append(", ");
                undefString.append(((String) undefs.get(i)));
            }
            addFieldError(msgs, "question.error.unusedInTexts", undefString.toString(),
                "questionText");
        }
    }

    /** Specific validation for rating questions
     */
    private void validateRating(QuestionForm frm, ActionMessages msgs) {
            // An error message is required only when the rating answer is required.
            if (frm.getRatingReq() && Utilities.isNullOrEmpty(frm.getRatingReqErrMsg()))
                addFieldError(msgs, "rating.error.requiredMsg", "ratingRequiredErrMsg");
    }

    /** Specific part of validation for numeric questions
     */
    private void validateNumeric(QuestionForm frm, ActionMessages msgs, String lang) {
        // The field size must always be a positive integer, and the not-numeric error text must
        // always be filled, whatever else is on.
        if (!Util.isPositiveInt(frm.getNumFieldSize(), true))
            addFieldError(msgs, "question.error.fieldSize", "numFieldSize");
        if (Utilities.isNullOrEmpty(frm.getNumError()))
            addFieldErrorKeyParam(
                msgs, "question.error.missingErrorMsg", "numeric.validationMsg.notNumeric", "numError", lang);
        if (frm.getNumReq() && Utilities.isNullOrEmpty(frm.getNumReqError()))
            addFieldErrorKeyParam(msgs, "question.error.missingErrorMsg", "global.required", "numReqError", lang);

        // Number type 1 requires whole numbers (Util.isLong) for min and max. Every other type
        // accepts decimals (Util.isDouble).
        int inpType = frm.getNumType();
        if (frm.getNumMinOn()) {
            String numMin = frm.getNumMin();
            if (Utilities.isNullOrEmpty(numMin))
                addFieldErrorKeyParam(
                    msgs, "question.error.missingComparingValue", "numeric.minValue", "numMin", lang);
            else {
                if (inpType == 1) {
                    if (!Util.isLong(numMin, true))
                        addFieldError(msgs, "question.error.invalidMinInt", "numMin");
                } else {
                    if (!Util.isDouble(numMin, true))
                        addFieldError(msgs, "question.error.invalidMinDec", "numMin");
                }
            }
            // The min error text is required whenever min is on, even when the min value itself is
            // missing.
            if (Utilities.isNullOrEmpty(frm.getNumMinError()))
                addFieldErrorKeyParam(
                    msgs, "question.error.missingErrorMsg", "numeric.minValue", "numMinError", lang);
        }
        if (frm.getNumMaxOn()) {
            String numMax = frm.getNumMax();
            if (Utilities.isNullOrEmpty(numMax))
                addFieldErrorKeyParam(
                    msgs, "question.error.missingComparingValue", "numeric.maxValue", "numMax", lang);
            else {
                if (inpType == 1) {
                    if (!Util.isLong(numMax, true))
                        addFieldError(msgs, "question.error.invalidMaxInt", "numMax");
                } else {
                    if (!Util.isDouble(numMax, true))
                        addFieldError(msgs, "question.error.invalidMaxDec", "numMaxError");
                }
            }

            // Like the min branch, the max error text is required whenever max is on.
            if (Utilities.isNullOrEmpty(frm.getNumMaxError()))
                addFieldErrorKeyParam(
                    msgs, "question.error.missingErrorMsg", "numeric.maxValue", "numMaxError", lang);
        }
    }

    /** Specific part of validation for multiple choice questions
     */
    private void validateMultipleChoice(
                                        HttpServletRequest request, QuestionForm frm, ActionMessages msgs, String lang) {
        ArrayList opts = frm.getMultOptions();
        int optCount = 0;
        // Only the first getMultOptCount entries are examined, and empty ones are not counted. For
        // example, options "a", "" and "c" give optCount 2.
        for (int i = 0; i < frm.getMultOptCount(); i++) {
            QuestionMultOptionBean qo = (QuestionMultOptionBean)opts.get(i);
            if (!qo.isEmpty())
                optCount++;
        }

        // With no non-empty option, the selection checks are skipped and the error is attached to
        // the first option field.
        if (optCount == 0) {
            addFieldError(msgs, "multiple.error.multipleOptionsRequired", "multOpt0");
        } else {
            boolean multOn = frm.getMultOn();
            long multMin = frm.getMultMin();
            if (multMin > 0) {
                if (Utilities.isNullOrEmpty(frm.getMultMinError()))
                    addFieldErrorKeyParam(
                        msgs, "question.error.missingErrorMsg",
                        "question.validation.selectRequired", "multMinError", lang);
                // With multiple selection on, min may be at most optCount; otherwise it may be at
                // most 1. For example, min 3 with 2 options, or min 2 with multiple off, is
                // rejected, and the method returns before the max checks.
                if (multMin > (multOn ? optCount : 1)) {
                    addFieldError(msgs, "question.error.reqSelectBiggerThanExist", "multMin");
                    return;
                }
            }
            long multMax = frm.getMultMax();
            // Max is checked only when multiple selection is on and max is positive. It must not
            // be below min and must not exceed optCount. For example, min 2 with max 1 fails, and
            // so does max 4 with 3 options.
            if (multOn && multMax > 0) {
                if (Utilities.isNullOrEmpty(frm.getMultMaxError()))
                    addFieldErrorKeyParam(
                        msgs, "question.error.missingErrorMsg",
                        "question.validation.selectAllowed", "multMaxError", lang);
                if (multMin > multMax)
                    addFieldError(msgs, "question.error.maxSelectionsLessThanMin", "multMinError");
                else if (multMax > optCount)
                    addFieldError(msgs, "question.error.reqSelectBiggerThanExist", "multMax");
            }
        }
    }

    /** Validate dropdown question params.
     */
    private void validateDropdown(QuestionForm frm, ActionMessages msgs, String lang) {
        // items:
        String itemText = frm.getDropdownItems();

        // validate items:
        if (itemText == null || itemText.trim().equals(""))
            addFieldError(msgs, "dropdown.error.itemsRequired", "dropdownItems");
        else {
            if (Util.containsHtmlCharacters(itemText))
                addFieldError(msgs, "dropdown.error.itemsContainHTMLCharacters", "dropdownItems");

            // Items are read one per line and blank lines are skipped. A line with the field
            // separator after its first character splits into text and value; otherwise both equal
            // the whole line. If the separator were "|", "Red | r" would give text "Red " and
            // value "r", while "|r" would stay whole.
            StringTokenizer st = new StringTokenizer(itemText, "\n");
            String fSep = SystemGlobals.getFieldSeparator();
            HashMap valueList = new HashMap();

            while (st.hasMoreTokens()) {
                String entry = st.nextToken().trim();

                if (entry.equals(""))
                    continue;

                String text, value;
                int idx = entry.indexOf(fSep);
                text = value = entry;

                if (idx > 0) {
                    text = entry.substring(0, idx);
                    value = entry.substring(idx + fSep.length()).trim();
                }

                // value must not be duplicated
                if ((String) valueList.get(value) != null) {
                    addFieldError(msgs, "global.error.duplicateEntries", "dropdownItems");
                    break;
                }
                valueList.put(value, value);

                // The text and the value are checked separately against the same limit, and the
                // message shows the offending string and the limit.
                if (text.length() > maxDropdownItemLength) {
                    String[] prms = new String[2];
                    prms[0] = text;
                    prms[1] = Integer.toString(maxDropdownItemLength);
                    addFieldError(msgs, "global.error.textLength", prms, "dropdownItems");
                    break;
                }
                if (value.length() > maxDropdownItemLength) {
                    String[] prms = new String[2];
                    prms[0] = value;
                    prms[1] = Integer.toString(maxDropdownItemLength);
                    addFieldError(msgs, "global.error.textLength", prms, "dropdownItems");
                    break;
                }
            }
        }

        // dropdown's name (if any)
        String name = frm.getDropdownSaveName();
        // A save name is optional, but a name that is given must not contain HTML characters.
        if (!Utilities.isNullOrEmpty(name) && Util.containsHtmlCharacters(name))
            addFieldError(msgs, "global.error.HTMLCharactersNotAllowed", "dropdownSaveName");

        // validate multiselection:
        boolean multiple = frm.getDropdownMultipleOn();
        // The item count used for the selection limits comes from the form, not from the lines
        // parsed above.
        int itemCount = frm.getDropdownItemCount();

        // minimal selections
        long min = frm.getDropdownMin();
        if (min > 0) {
            if (Utilities.isNullOrEmpty(frm.getDropdownMinError()))
                addFieldErrorKeyParam(msgs, "question.error.missingErrorMsg",
                        "question.validation.selectRequired", "dropdownMinError", lang);

            // As for multiple choice, min may be at most the item count when multiple selection is
            // on, and at most 1 when it is off. A failure returns before the max checks.
            if (min > (multiple ? itemCount : 1)) {
                addFieldError(msgs, "question.error.reqSelectBiggerThanExist", "dropdownMin");
                return;
            }
        }

        // maximal selection:
        long max = frm.getDropdownMax();
        // Max must be at least min and at most the item count. Its range error is attached to the
        // multMax field.
        if (multiple && max > 0) {
            if (Utilities.isNullOrEmpty(frm.getDropdownMaxError()))
                addFieldErrorKeyParam(msgs, "question.error.missingErrorMsg",
                        "question.validation.selectAllowed", "dropdownMaxError", lang);

            if (min > max) {
                addFieldError(msgs, "question.error.maxSelectionsLessThanMin", "dropdownMin");
            }
            else if (max > itemCount) {
                addFieldError(msgs, "question.error.reqSelectBiggerThanExist", "multMax");
            }
        }
    }

    /** Matrix questions have no extra validation here.
     */
    private void validateMatrix(QuestionForm frm, ActionMessages msgs, String lang) {
    }

    /** Redirect to question list screen.
     */
    private ActionForward redirectToQuestionList(ActionMapping mapping, QuestionForm frm,
            HttpServletRequest request, SurveyProxy survey) {
        int questionNo = frm.getQuestionNo();
        String redirectName, idName, action;

        // Content type 1 redirects to questionLibrary_do with the viewLibraryContent action and
        // questionLibId. Every other content type redirects to questionList_do with
        // viewQuestionList and surveyId.
        switch (survey.getContentType()) {
            case 1:
                idName = "questionLibId";
                redirectName = "questionLibrary_do";
                action = "viewLibraryContent";
                break;
            default:
                idName = "surveyId";
                redirectName = "questionList_do";
                action = "viewQuestionList";
                break;
        }

        // The anchor comes from ActionUtil.getQuestionName for the current number, so the list
        // opens at that question.
        return prepareRedirect(mapping, request,
            redirectName,
            new String[][] {
                {"action", action},
                {idName, survey.getSurveyId() + ""},
                {"anchor", ActionUtil.getQuestionName(questionNo)}
            });
    }

    /**
     * Stores the form's dropdown settings under the save name through ResourceManager, and does
     * nothing when no name is given. A failure does not undo or stop the question save: the
     * exception is logged, and a ValidationMessage with first argument 2, the dropdown.error.save
     * key and the name is sent to the user through UserManager.onUserEvent.
     */
    private void saveReusableDropdown(QuestionForm frm, User2 user) {
        String name = frm.getDropdownSaveName();
        if (Utilities.isNullOrEmpty(name))
            return;

        Dropdown dd = new Dropdown();
        dd.setSortOn(frm.getDropdownSortOn());
        // The items are parsed from the same text with the same field separator that
        // validateDropdown used.
        dd.setItemsFromText(frm.getDropdownItems(), SystemGlobals.getFieldSeparator());
        dd.setDropdownSize(frm.getDropdownSize());
        dd.setMultipleOn(frm.getDropdownMultipleOn());
        dd.setDropdownLabel(frm.getDropdownLabel());
        dd.setDirty(true);
        dd.setName(name);

        try {
            ResourceManager.getInstance().createDropdown(user, dd);
        } catch (Exception e) {
            Utilities.logError(user, e, "QuestionAction.saveReusableDropdown()");
            String[] params = {name};
            ValidationMessage msgUser = new ValidationMessage(
                    2, "dropdown.error.save", params);
            UserManager.onUserEvent(user.getUserId(), msgUser);
        }
    }

    /** Initiate matrix. This method creates all the necessary cells
     *  for the newly created matrix.
     *  @param type matrix type
     */
    private void initMatrix(User2 user, SurveyProxy survey, QuestionMatrix matrix,
            int colCount, int rowCount, int type) {
        String lang = user.getPreferences().getLanguage();
        // Type -10 hands everything to createRatingMatrix. Type 5 adds no group and no cells.
        // Every other type gets one main group covering everything except row 0 and column 0; for
        // example, 5 columns by 4 rows gives a group from (1,1) to (4,3).
        if (type == -10)
            createRatingMatrix(survey, matrix, colCount, rowCount, lang);
        else if (type != 5) {
            QuestionMatrixGroup group = survey.addMatrixGroup(matrix, 1, 1, colCount - 1, rowCount - 1);
            group.setGroupType(type);
            group.setGroupName(Utilities.getMessage("matrix.group.main", lang));
            group.setBackgroundColor(mainGroupColor);
            // The new group's flag is set to false through the survey, right after the group is
            // added.
            survey.setMatrixGroupFlag(matrix, group, false);

            // Cells fill columns 1 to colCount - 1 and rows 1 to rowCount - 1. Types 4 and 2 get
            // checkboxes and all other types get radio buttons.
            for (int i = 1; i < colCount; i++)
                for (int j = 1; j < rowCount; j++) {
                    QuestionMatrixCell cell = new QuestionMatrixCell();
                    if (type == 4 || type == 2)
                        cell.setMatrixCellType(QuestionMatrixCell.CHECKBOX);
                    else
                        cell.setMatrixCellType(QuestionMatrixCell.RADIO);
                    cell.setBackgroundColor("");
                    survey.setMatrixCell(matrix, cell, i, j);
                }
        }
        // The duplicate-id check runs once after all cells and groups are in place, for every
        // type.
        matrix.hasDuplicateCellIds();
        log.info(getLogStartText(user) + "Matrix question is created. Size " + colCount + "x" + rowCount);
    }

    /** This method creates matrix question with rating radio
     *  buttons in the inside. All the dimensions and labels are
     *  added automatically by default to the matrix.
     */
    private void createRatingMatrix(SurveyProxy survey, QuestionMatrix matrix,
            int cols, int rows, String lang) {
        // calculate points
        int mainGroupFirstRow = 1;
        // The *Row variables hold column numbers: they are bounded by cols and passed as the
        // column argument. Columns 1 to cols - 1 are split at (cols - 1) / 2. For example, cols 7
        // gives columns 1-3 and 4-6, and cols 8 gives 1-3 and 4-7, so an even count makes the
        // second group one column wider.
        int mainGroupLastRow = (cols - 1) / 2;
        int importanceGroupFirstRow = mainGroupLastRow + 1;
        int importanceGroupLastRow = cols -1;
        int currentRowNum;

        // Every inner cell becomes a radio button before the groups are added over them.
        for (int i = 1; i < cols; i++) {
            for (int j = 1; j < rows; j++) {
                QuestionMatrixCell cell = new QuestionMatrixCell();
                cell.setMatrixCellType(QuestionMatrixCell.RADIO);
                cell.setBackgroundColor("");
                survey.setMatrixCell(matrix, cell, i, j);
            }
        }

        // create groups here
        QuestionMatrixGroup groupMain = survey.addMatrixGroup(matrix, mainGroupFirstRow, 1, mainGroupLastRow, rows - 1);
        // Both groups cover rows 1 to rows - 1 and are set to group type 1 with a heading equal to
        // their name.
        groupMain.setGroupType(1);
        groupMain.setGroupName(Utilities.getMessage("matrix.group.rating", lang));
        groupMain.setHeading(Utilities.getMessage("matrix.group.rating", lang));
        groupMain.setBackgroundColor(mainGroupColor);
        survey.setMatrixGroupFlag(matrix, groupMain, false);

        QuestionMatrixGroup groupImportance = survey.addMatrixGroup(matrix, importanceGroupFirstRow, 1, importanceGroupLastRow, rows - 1);
        groupImportance.setGroupType(1);
        groupImportance.setGroupName(Utilities.getMessage("matrix.group.importance", lang));
        groupImportance.setHeading(Utilities.getMessage("matrix.group.importance", lang));
        groupImportance.setBackgroundColor(importanceGroupColor);
        survey.setMatrixGroupFlag(matrix, groupImportance, false);

        // labels of the rating group
        currentRowNum = 1;
        // Each column header in row 0 gets a number counted from 1 within its group, placed after
        // a <br>. The first and last columns of each group also get the good/bad or
        // important/notImportant text in front. For example, with cols 7 the first group's headers
        // are good, then 1; 2; bad, then 3.
        for (int i = mainGroupFirstRow; i <= mainGroupLastRow; i++) {
            String label = "";
            if (i == mainGroupFirstRow)
                label += Utilities.getMessage("matrix.group.ratingGood", lang);
            else if (i == mainGroupLastRow)
                label += Utilities.getMessage("matrix.group.ratingBad", lang);
            label += "<br>" + currentRowNum;
            addLabelCell(survey, matrix, label, i, 0);
            currentRowNum++;
        }

        // labels of the importance group
        currentRowNum = 1;
        for (int i = importanceGroupFirstRow; i <= importanceGroupLastRow; i++) {
            String label = "";
            if (i == importanceGroupFirstRow)
                label += Utilities.getMessage("matrix.group.important", lang);
            else if (i == importanceGroupLastRow)
                label += Utilities.getMessage("matrix.group.notImportant", lang);
            label += "<br>" + currentRowNum;
            addLabelCell(survey, matrix, label, i, 0);
            currentRowNum++;
        }

        // empty labels in the first column
        for (int i = 0; i <= rows - 1; i++)
            addLabelCell(survey, matrix, "", 0, i);
    }

    /** Insert the given text as new label cell.
     */
    private void addLabelCell(SurveyProxy survey, QuestionMatrix matrix,
                              String label, int col, int row) {
        // Label cells get an empty background and text color, which is the same empty background
        // that the inner cells receive.
        QuestionMatrixCell cell = new QuestionMatrixCell();
        cell.setMatrixCellType(QuestionMatrixCell.LABEL);
        cell.setLabel(label);
        cell.setBackgroundColor("");
        cell.setTextColor("");
        survey.setMatrixCell(matrix, cell, col, row);
    }

    /** Validation for matrix swap operation - we are checking here
     *  whether each cell's view type is allowed at the other cell's place.
     *  Swaps the cells when allowed.
     */
    private ActionMessages validateMatrixSwap(QuestionForm frm, SurveyProxy survey,
            QuestionMatrix matrix) {
        ActionMessages msgs = new ActionMessages();
        int fCol = frm.getMatrixCellFromCol();
        int fRow = frm.getMatrixCellFromRow();
        int tCol = frm.getMatrixCellToCol();
        int tRow = frm.getMatrixCellToRow();

        // From and to positions come straight from the form as column and row.
        QuestionMatrixCell cellF = matrix.getCell(fCol, fRow);
        QuestionMatrixCell cellT = matrix.getCell(tCol, tRow);

        int viewF = QuestionMatrixUtils.getViewType(cellF);
        int viewT = QuestionMatrixUtils.getViewType(cellT);

        // Each cell's view type must be among the allowed types of the group at the other
        // position. For example, a checkbox-view cell cannot move into a group whose allowed list
        // lacks that view.
        int[] arrF = QuestionMatrixUtils.getAllowedTypes(matrix.getGroupAt(fCol, fRow));
        int[] arrT = QuestionMatrixUtils.getAllowedTypes(matrix.getGroupAt(tCol, tRow));

        boolean fitTAtF = Utilities.contains(arrF, viewT);
        boolean fitFAtT = Utilities.contains(arrT, viewF);

        // The swap happens only when both directions fit. A refused swap returns the single error
        // message and leaves the matrix unchanged.
        if (fitFAtT && fitTAtF)
            survey.swapMatrixCells(matrix, fCol, fRow, tCol, tRow);
        else {
            addUserErrorMessage(msgs, "matrix.error.invalidSwap");
            return msgs;
        }

        return null;
    }

    /** Just redirect to QuestionAction with
     *  action viewAddQuestion and given params
     */
    private ActionForward redirectToAddQuestion(
            ActionMapping mapping, HttpServletRequest request,
            long id, int questionNo) {
        // The redirect always names surveyId, even for library content, and opens viewAddQuestion
        // at the given number.
        return prepareRedirect(mapping, request, "question_do", new String[][] {
            {"surveyId", "" + id},
            {"questionNo", "" + questionNo},
            {"action", "viewAddQuestion"}
        });
    }

    /** Redirect to the question at the given offset from
     *  the current question.
     */
    private ActionForward redirectToQuestion(ActionMapping mapping, ActionForm form, HttpServletRequest request, int delta, String anchor) {
        QuestionForm frm = (QuestionForm) form;
        // Delta is added to the form's current number, and the result is not range-checked here.
        int questionNo = frm.getQuestionNo() + delta;
        long id = frm.getSurveyId();

        return prepareRedirect(mapping, request, "question_do", new String[][] {
            {"surveyId", "" + id},
            {"questionNo", "" + questionNo},
            {"anchor", anchor}
        });
    }

    /**
     * Maps the form's new-question flag and the survey content type to one of the six screen
     * types: content type 1 gives a library type, 2 a poll type and any other value a survey type,
     * each in its add or edit form.
     */
    private int getQuestionScreenType(QuestionForm form, SurveyProxy survey) {
        if (form.getIsNewQuestion()) {
            switch (survey.getContentType()) {
            case 1:
                return libraryAddType;
            case 2:
                return pollAddType;
            default:
                return surveyAddType;
            }
        } else {
            switch (survey.getContentType()) {
            case 1:
                return libraryEditType;
            case 2:
                return pollEditType;
            default:
                return surveyEditType;
            }
        }
    }

    /**
     * Builds no page state of its own, so callers must populate the form and super form before
     * calling it.
     */
    private ActionForward forwardToQuestionScreen(ActionMapping mapping, HttpServletRequest request, QuestionForm form) {
        return prepareForward(mapping, request, form.getIsNewQuestion() ? QUESTION_ADD_SCREEN : QUESTION_EDIT_SCREEN);
    }

}
