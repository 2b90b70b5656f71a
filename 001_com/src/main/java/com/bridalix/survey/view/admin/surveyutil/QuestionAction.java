/*
 * Handles the administrator's question editor for a survey. Each public method is a request
 * handler that reads the QuestionForm, works on the Survey that SurveyManager returns for the
 * current user, and ends in a forward or a redirect. Handlers that leave the page first call
 * validateAndSaveQuestion, which reads the request into the form, validates it by question kind
 * and writes the question back into its survey position; a non-null result from it means
 * validation failed and the page was already re-rendered. Matrix and option edits are guarded by
 * the Struts transaction token and end in refreshQuestion, which reloads the form data and shows
 * the add or edit screen that the form's new-question flag selects. populateSuperForm and
 * getScreenType use the survey code and that flag to pick breadcrumbs, page actions and the page
 * header.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SurveyResourceService;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.ValidationResult;
import com.bridalix.survey.util.Notification;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.survey.SurveyModifyAction;
import com.bridalix.survey.view.util.Util;

import strings.StringTable;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Relies on the parent's checkModifySurveyByContentType, forwardTertiary, breadcrumb, message and
 * redirect helpers. The value of Survey.getCode() decides in several places whether the code-1
 * keys, screens and breadcrumb indexes are used or the general ones.
 */
public class QuestionAction extends SurveyModifyAction {

  private static final String POLL_QUESTION_SCREEN = "pollQuestion";
  private static final String SURVEY_QUESTION_SCREEN = "surveyQuestion";
  private static final String LIBRARY_QUESTION_SCREEN = "libraryQuestion";
  public static final String QUESTION_ADD_SCREEN = "questionAdd";
  public static final String QUESTION_EDIT_SCREEN = "questionEdit";
  private static final String GROUP_BACK_COLOR_LIGHT = "#E9E9E9";
  private static final String GROUP_BACK_COLOR_DARK = "#E0E0E0";
  /**
   * Checked per dropdown item in validateDropdown. A label or value part longer than 255
   * characters adds one error and ends the item scan.
   */
  private static final int MAX_DROPDOWN_LABEL_LENGTH = 255;
  private static final int MAX_DROPDOWN_VALUE_LENGTH = 255;

  /**
   * Screen kinds that getScreenType returns and the switch in populateSuperForm handles. Each odd
   * code is the edit screen for a survey code, and the even code after it is the add screen for
   * the same survey code.
   */
  private static final int SCREEN_TYPE_CODE_SURVEY = 1;
  private static final int SCREEN_TYPE_CODE_SURVEY_NEW = 2;
  private static final int SCREEN_TYPE_CODE_PUBLIC = 3;
  private static final int SCREEN_TYPE_CODE_PUBLIC_NEW = 4;
  private static final int SCREEN_TYPE_CODE_POLL = 5;
  private static final int SCREEN_TYPE_CODE_POLL_NEW = 6;

  /**
   * Runs shared checks before the superclass handles the request: first the survey-modify check,
   * then feature access, then the survey is loaded and started. super.execute is reached only
   * after both checks pass.
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;

    // A non-null forward is returned unchanged, so the feature check, the survey start and
    // super.execute are all skipped.
    ActionForward forward = checkModifySurveyByContentType(mapping, questionForm,
        request, response, questionForm.getSurveyId(), false);
    if (forward != null) {
      return forward;
    }
    // A user without feature 34 is logged and sent to the tertiary forward instead of the
    // requested action.
    if (!AccessControl.hasFeatureAccess(user, 34)) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(411295));
      return forwardTertiary(mapping, request, response, questionForm);
    }
    Survey survey = SurveyManager.getSurvey(user, questionForm.getSurveyId());
    // start() runs before the code check and before super.execute, so whatever it sets up is in
    // place when the branching check and the handlers run.
    survey.start();
    // hasBranching is called only for codes 0 and 2.
    if (survey.getCode() == 0 || survey.getCode() == 2) {
      AdminViewUtils.hasBranching(user, survey);
    }
    return super.execute(mapping, form, request, response);
  }

  /**
   * Opens the editor for the form's question number. A non-positive number shows the question list
   * instead; any other number is clamped into range and the edit view is shown.
   */
  public ActionForward unspecified(ActionMapping mapping, ActionForm form,
                                   HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    QuestionForm questionForm = (QuestionForm) form;
    User user = AdminViewUtils.getCurrentUser(request);
    Survey survey = SurveyManager.getSurvey(user, questionForm.getSurveyId());
    int questionNo = questionForm.getQuestionNo();
    if (questionNo <= 0) {
      return forwardToQuestionList(mapping, questionForm, request, survey);
    }
    // Clamps an out-of-range number to the last question. For example, 12 in a survey with 8
    // questions becomes 8.
    if (questionNo > survey.getQuestionCount()) {
      questionForm.setQuestionNo(survey.getQuestionCount());
    }
    return viewEditQuestion(mapping, questionForm, request, response);
  }

  /**
   * Shows the add screen for a new question at the form's position. Survey data is loaded first,
   * and then initNewQuestion fills in the defaults in the user's language.
   */
  public ActionForward viewAddQuestion(ActionMapping mapping,
                                       ActionForm form, HttpServletRequest request,
                                       HttpServletResponse response)
      throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    long surveyId = questionForm.getSurveyId();
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    String language = user.getUserInfo().getLanguage();
    // load the question form
    QuestionFormLoader formLoader = new QuestionFormLoader();
    formLoader.loadSurveyData(request, questionForm, user, survey, false);
    formLoader.initNewQuestion(questionForm, language);
    // Must be set before populateSuperForm, because getScreenType reads this flag to choose a
    // *_NEW screen type and its add-screen header.
    questionForm.setIsNewQuestion(true);
    populateSuperForm(mapping, questionForm, request, response,
                      getScreenType(questionForm, survey));
    // The log text is built only when info logging is on, which avoids the string concatenation
    // otherwise; the other handlers use the same guard.
    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(416554)
                  + survey.getSessionOwner() + StringTable.get(402707)
                  + surveyId + StringTable.get(413817) +
                  questionForm.getQuestionNo());
    }
    // Stores a fresh Struts transaction token in the session. The matrix and option handlers check
    // the submitted token against it with isTokenValid and apply their change only when it
    // matches.
    this.saveToken(request);
    return forwardTo(mapping, request, StringTable.get(413999));
  }

  /**
   * Shows the edit screen for an existing question. It loads survey data, copies question q into
   * the form in the user's language, stores a token and forwards to the edit view. The form's
   * number is used directly as the survey position.
   */
  public ActionForward viewEditQuestion(ActionMapping mapping,
                                        ActionForm form, HttpServletRequest request,
                                        HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    long surveyId = questionForm.getSurveyId();
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    Question q = survey.getQuestion(questionForm.getQuestionNo());
    String language = user.getUserInfo().getLanguage();

    //Load question Form
    QuestionFormLoader formLoader = new QuestionFormLoader();
    formLoader.loadSurveyData(request, questionForm, user, survey, false);
    formLoader.loadQuestion(questionForm, q, language);

    populateSuperForm(mapping, questionForm, request, response,
                      getScreenType(questionForm, survey));
    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(416512)
                  + survey.getSessionOwner() + StringTable.get(402707) + surveyId
                  + StringTable.get(413817) +
                  questionForm.getQuestionNo());
    }
    this.saveToken(request);
    return forwardTo(mapping, request, StringTable.get(414011));
  }

  /**
   * Move the display to the next question...
   */
  public ActionForward nextQuestion(ActionMapping mapping,
                                    ActionForm form, HttpServletRequest request,
                                    HttpServletResponse response) throws Exception {
    // Saves the current question and moves one position forward. At the last question, with
    // copy-forward off, it opens the add screen for a new question instead.
    QuestionForm questionForm = (QuestionForm) form;
    long surveyId = questionForm.getSurveyId();
    User user = AdminViewUtils.getCurrentUser(request);
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    // The target number is computed before the save. For questionNo 5 it is 6, which the
    // new-question redirect uses.
    int qno = questionForm.getQuestionNo() + 1;

    // Returns the re-rendered form if validation fails. The question is saved, and the page is
    // left, only when this returns null.
    ActionForward forward = validateAndSaveQuestion(mapping, questionForm,
        request, response);
    if (forward != null) {
      return forward;
    }
    // Compared after the save against the current count. For example, questionNo 5 in a survey
    // with 5 questions counts as the last page.
    boolean atLastPage = questionForm.getQuestionNo() == survey.getQuestionCount();
    if (atLastPage) {
      survey.getCodeAt(qno);
    }
    // With copy-forward on, the question just saved is copied onto the next position (questionNo
    // to questionNo + 1) before the redirect goes there.
    boolean copyToNext = questionForm.getIsCopyToNextOn();
    if (copyToNext) {
      copyQuestion(questionForm, user, questionForm.getQuestionNo(),
                          questionForm.getQuestionNo() + 1);
    }

    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(416478)
                  + survey.getSessionOwner() + StringTable.get(402707) + surveyId
                  + StringTable.get(413817) +
                  questionForm.getQuestionNo());
    }

    // At the last page without copying, this redirects to the add screen for qno. Otherwise it
    // redirects to the edit view for questionNo + 1.
    if (atLastPage && !copyToNext) {
      return redirectToNewQuestion(mapping, request, surveyId, qno);
    }
    else {
      return redirectToQuestion(mapping, form, request, 1, "");
    }
  }

  /**
   * Saves the current question, then opens the add screen for the same position. Validation
   * failure stops it at the re-rendered form, as in nextQuestion.
   */
  public ActionForward insertQuestionWithSave(ActionMapping mapping,
      ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    ActionForward forward = validateAndSaveQuestion(mapping, questionForm,
        request, response);
    if (forward != null) {
      return forward;
    }
    long surveyId = questionForm.getSurveyId();
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    int index = questionForm.getQuestionNo();
    survey.getCodeAt(index);
    boolean copyToNext = questionForm.getIsCopyToNextOn();
    if (copyToNext) {
      // With copy-forward on, the question at the following position is copied onto the current
      // position, keeping the key of the question at the current position.
      copyQuestion(questionForm, user, questionForm.getQuestionNo() + 1, index);
    }
    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(416428)
                  + survey.getSessionOwner() + StringTable.get(402707) + surveyId
                  + StringTable.get(413817) +
                  questionForm.getQuestionNo());
    }
    return redirectToNewQuestion(mapping, request, surveyId, index);
  }

  /**
   * Works like insertQuestionWithSave, but the submitted form is neither read nor validated, so
   * edits on the current page are not stored before the add screen opens.
   */
  public ActionForward insertQuestion(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    long surveyId = questionForm.getSurveyId();
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    int index = questionForm.getQuestionNo();
    survey.getCodeAt(index);
    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(416390)
                  + survey.getSessionOwner() + StringTable.get(402707) + surveyId
                  + StringTable.get(413817) +
                  questionForm.getQuestionNo());
    }
    return redirectToNewQuestion(mapping, request, surveyId, index);
  }

  /**
   * Saves the current question and redirects to the one before it. Copy-forward first copies the
   * saved question onto questionNo - 1.
   */
  public ActionForward previousQuestion(ActionMapping mapping,
                                        ActionForm form, HttpServletRequest request,
                                        HttpServletResponse response)
      throws Exception {
    QuestionForm questionForm = (QuestionForm) form;
    long surveyId = questionForm.getSurveyId();
    User user = AdminViewUtils.getCurrentUser(request);
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    ActionForward forward = validateAndSaveQuestion(mapping, questionForm,
        request, response);
    if (forward != null) {
      return forward;
    }
    boolean copyToNext = questionForm.getIsCopyToNextOn();
    if (copyToNext) {
      copyQuestion(questionForm, user, questionForm.getQuestionNo(),
                          questionForm.getQuestionNo() - 1);
    }

    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(416352)
                  + survey.getSessionOwner() + StringTable.get(402707) + surveyId
                  + StringTable.get(413817) +
                  questionForm.getQuestionNo());
    }
    // Redirects to questionNo - 1, for example from 4 to 3.
    return redirectToQuestion(mapping, form, request, -1, "");
  }

  /**
   * Re-renders the current screen from the submitted values without saving the question. The
   * request is read into the form, the matrix is reloaded for type-4 questions, survey data is
   * reloaded and a new token is stored. Many handlers end here after they change the survey, so
   * the page shows the new state.
   */
  public ActionForward refreshQuestion(ActionMapping mapping,
                                       ActionForm form, HttpServletRequest request,
                                       HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    QuestionFormLoader formLoader = new QuestionFormLoader();
    // Reading the request first keeps the user's unsaved entries on the re-rendered page.
    formLoader.readRequest(request, questionForm);

    Survey survey = SurveyManager.getSurvey(user, questionForm.getSurveyId());
    Question q = survey.getQuestion(questionForm.getQuestionNo());
    // Type 4 is the type that createMatrix installs as a MatrixQuestion. For it, the matrix layout
    // is loaded into the form before the survey data.
    if (q.getType() == 4) {
      String language = user.getUserInfo().getLanguage();
      formLoader.loadMatrix(questionForm, q, language, true);
      formLoader.loadSurveyData(request, questionForm, user, survey, true);
    }
    else {
      formLoader.loadSurveyData(request, questionForm, user, survey, true);
    }
    populateSuperForm(mapping, questionForm, request, response,
                      getScreenType(questionForm, survey));
    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(416317)
                  + survey.getSessionOwner() + StringTable.get(402707) +
                  survey.getSessionId()
                  + StringTable.get(413817) + questionForm.getQuestionNo());
    }
    this.saveToken(request);
    return forwardToQuestionScreen(mapping, request, questionForm);
  }

  /**
   * Adds the option lines given in the request to the form and re-renders. The question itself is
   * stored only by a saving handler such as nextQuestion or finish.
   */
  public ActionForward insertMultipleOptions(ActionMapping mapping,
                                             ActionForm form, HttpServletRequest request,
                                             HttpServletResponse response)
      throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    QuestionFormLoader formLoader = new QuestionFormLoader();
    // A stale or reused token skips the change and only re-renders, so a resubmitted page does not
    // add the options a second time.
    if (!this.isTokenValid(request)) {
      return refreshQuestion(mapping, questionForm, request, response);
    }
    formLoader.readRequest(request, questionForm);
    formLoader.addMultipleOptions(questionForm);

    Survey survey = SurveyManager.getSurvey(user, questionForm.getSurveyId());

    formLoader.loadSurveyData(request, questionForm, user, survey, true);
    populateSuperForm(mapping, questionForm, request, response,
                      getScreenType(questionForm, survey));

    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(416270)
                  + questionForm.getQuestionNo() +
                  StringTable.get(411199)
                  + survey.getSessionOwner() + StringTable.get(402707) +
                  survey.getSessionId()
                  + StringTable.get(387539));
    }
    return forwardToQuestionScreen(mapping, request, questionForm);
  }

  /**
   * Copies a saved reusable dropdown into the form through the loader, then re-renders the current
   * screen without saving the question.
   */
  public ActionForward copyReusableDropdown(ActionMapping mapping,
                                            ActionForm form, HttpServletRequest request,
                                            HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);

    QuestionForm questionForm = (QuestionForm) form;
    QuestionFormLoader formLoader = new QuestionFormLoader();
    if (!this.isTokenValid(request)) {
      return refreshQuestion(mapping, questionForm, request, response);
    }
    formLoader.readRequest(request, questionForm);
    if (!formLoader.copyReusableDropdown(questionForm, user)) {
      ActionMessages messages = new ActionMessages();
      addHintMessage(messages,
                  StringTable.get(412244));
    }
    Survey survey = SurveyManager.getSurvey(user, questionForm.getSurveyId());
    formLoader.loadSurveyData(request, questionForm, user, survey, true);
    populateSuperForm(mapping, questionForm, request, response,
                      getScreenType(questionForm, survey));
    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(416226)
                  + questionForm.getQuestionNo() +
                  StringTable.get(411199)
                  + survey.getSessionOwner() +
                  StringTable.get(402707) + survey.getSessionId()
                  + StringTable.get(387539));
    }
    return forwardToQuestionScreen(mapping, request, questionForm);
  }

  /**
   * Changes the survey at the form position after a separate check for feature 33, then redirects
   * to the position that should be shown next.
   */
  public ActionForward deleteQuestion(ActionMapping mapping,
                                      ActionForm form, HttpServletRequest request,
                                      HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    if (!AccessControl.hasFeatureAccess(user, 33)) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(416153));
      return forwardTertiary(mapping, request, response, questionForm);
    }
    Survey survey = SurveyManager.getSurvey(user, questionForm.getSurveyId());
    int index = questionForm.getQuestionNo();
    Question question = survey.getQuestion(index);
    // Computed before the survey is changed, because the count can differ afterwards.
    boolean isLastQuestion = survey.getQuestionCount() == index;
    // A question with pending changes goes through removeColumn; any other question goes through
    // setLockedIndex.
    boolean pendingChanges = question.hasPendingChanges();
    if (pendingChanges) {
      survey.removeColumn(index);
    }
    else {
      survey.setLockedIndex(index);
    }

    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(416190)
                  + questionForm.getQuestionNo()
                  + StringTable.get(416212) + survey.getSessionOwner()
                  +
                  StringTable.get(402707) + survey.getSessionId()
                  + StringTable.get(387539));
    }

    // Deleting the last question steps back one position, so deleting question 5 of 5 redirects to
    // 4. Any other deletion keeps the same number.
    int diff = isLastQuestion ? -1 : 0;

    return redirectToQuestion(mapping, form, request, diff, "");
  }

  /**
   * Saves the current question and, if it is valid, redirects to the survey's question list with
   * the current number passed along.
   */
  public ActionForward finish(ActionMapping mapping, ActionForm form,
                              HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    ActionForward forward = validateAndSaveQuestion(mapping, questionForm,
        request, response);
    if (forward != null) {
      return forward;
    }
    Survey survey = SurveyManager.getSurvey(user, questionForm.getSurveyId());
    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(416117)
                  + questionForm.getQuestionNo()
                  + StringTable.get(411199) + survey.getSessionOwner()
                  + StringTable.get(402707) + survey.getSessionId()
                  + StringTable.get(387539));
    }
    return forwardToQuestionList(mapping, questionForm, request, survey);
  }

  /**
   * Saves the current question, copies it onto the jump target if copy-forward is on, and
   * redirects to the target number.
   */
  public ActionForward jumpToQuestion(ActionMapping mapping,
                                      ActionForm form, HttpServletRequest request,
                                      HttpServletResponse response)
      throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    ActionForward forward = validateAndSaveQuestion(mapping, questionForm,
        request, response);
    if (forward != null) {
      return forward;
    }
    boolean copyToNext = questionForm.getIsCopyToNextOn();
    if (copyToNext) {
      copyQuestion(questionForm, user, questionForm.getQuestionNo(),
                          questionForm.getJumpToQuestionNo());
    }

    Survey survey = SurveyManager.getSurvey(user, questionForm.getSurveyId());
    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(416079)
                  + questionForm.getJumpToQuestionNo() +
                  StringTable.get(411199)
                  + survey.getSessionOwner() + StringTable.get(402707) +
                  survey.getSessionId()
                  + StringTable.get(416099) + questionForm.getQuestionNo());
    }
    // redirectToQuestion adds this offset to questionNo, so the redirect lands on the target. For
    // example, current 3 and jump 7 give diff 4, and 3 + 4 = 7.
    int diff = questionForm.getJumpToQuestionNo() - questionForm.getQuestionNo();
    return redirectToQuestion(mapping, questionForm, request, diff, "");
  }

  /**
   * Saves the current question, moves it to another position with setPair2, and registers the
   * survey again with SurveyManager. If either number is invalid, it only re-renders.
   */
  public ActionForward moveQuestion(ActionMapping mapping,
                                    ActionForm form, HttpServletRequest request,
                                    HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    // Both numbers must be positive. A value of 0 or below for either one skips the save and
    // re-renders through refreshQuestion.
    if (questionForm.getMoveToQuestionNo() > 0 &&
        questionForm.getQuestionNo() > 0) {
      ActionForward forward = validateAndSaveQuestion(mapping, questionForm,
          request, response);
      if (forward != null) {
        return forward;
      }
      Survey survey = SurveyManager.getSurvey(user, questionForm.getSurveyId());
      survey.setPair2(questionForm.getQuestionNo(),
                     questionForm.getMoveToQuestionNo());
      // After the move, the changed survey is registered again for the user.
      SurveyManager.registerSurvey(user, survey);

      if (AppLog.isInfoEnabled()) {
        AppLog.info(buildUserLabel(user)
                    + StringTable.get(416051)
                    + questionForm.getQuestionNo()
                    + StringTable.get(416067) +
                    questionForm.getMoveToQuestionNo()
                    + StringTable.get(411199) + survey.getSessionOwner()
                    + StringTable.get(402707) + survey.getSessionId()
                    + StringTable.get(336143));
      }

      // An offset of 0 keeps the form's original question number in the redirect, not the number
      // the question was moved to.
      int diff = 0;
      return redirectToQuestion(mapping, questionForm, request, diff, "");
    }
    else {
      return refreshQuestion(mapping, questionForm, request, response);
    }
  }

  /**
   * Saves the current question and redirects with its popup code.
   */
  public ActionForward storeQuestion(ActionMapping mapping,
                                     ActionForm form, HttpServletRequest request,
                                     HttpServletResponse response) throws Exception {
    QuestionForm questionForm = (QuestionForm) form;
    ActionForward forward = validateAndSaveQuestion(mapping, questionForm,
                                                    request, response);
    if (forward != null) {
      return forward;
    }
    // Redirect parameters as key/value rows: survey id, question number and the form's popup code.
    // redirectToQuestion uses the same first two keys.
    String[][] confParam = {
        {StringTable.get(-23318), "" + questionForm.getSurveyId()},
        {StringTable.get(269513), "" + questionForm.getQuestionNo()},
        {StringTable.get(416041), questionForm.getPopupCode()}
    };
    return createRedirect(mapping, request, StringTable.get(414031), confParam);
  }

  /**
   * Turns the current question into a matrix. It reads the requested size and kind, checks the
   * minimum size for that kind, converts the slot to a MatrixQuestion, sizes the grid, fills the
   * starting cells and groups, stores the question and re-renders.
   */
  public ActionForward createMatrix(ActionMapping mapping,
                                    ActionForm form, HttpServletRequest request,
                                    HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    if (!this.isTokenValid(request)) {
      return refreshQuestion(mapping, questionForm, request, response);
    }
    QuestionFormLoader formLoader = new QuestionFormLoader();
    formLoader.readRequest(request, questionForm);
    // 5 is passed as the fallback value when each count is parsed.
    int cols = Utilities.parseInt(questionForm.getMatrixNewColCount(), 5);
    int rows = Utilities.parseInt(questionForm.getMatrixNewRowCount(), 5);

    ActionMessages messages = new ActionMessages();
    // The minimum size depends on the kind: -10 needs at least 5 columns and 2 rows, 5 needs at
    // least 1 of each, and any other kind needs at least 2 of each. For example, 1 column fails
    // for kind 3 but passes for kind 5.
    if (questionForm.getMatrixNewType() == -10) {
      if (cols < 5 || rows < 2) {
        addPlainMessage(messages,
                     StringTable.get(415948));
      }
    }
    else if (questionForm.getMatrixNewType() == 5) {
      if (cols < 1 || rows < 1) {
        addPlainMessage(messages,
                     StringTable.get(415971));
      }
    }
    else {
      if (cols < 2 || rows < 2) {
        addPlainMessage(messages,
                     StringTable.get(415989));
      }
    }
    // On a size error, the messages are saved to the request and the page is re-rendered; the
    // survey is left unchanged.
    if (!messages.isEmpty()) {
      saveMessages(request, messages);
      return refreshQuestion(mapping, questionForm, request, response);
    }
    Survey survey = SurveyManager.getSurvey(user, questionForm.getSurveyId());
    // setPairIfNotLocked with type 4 returns the question object at this position, cast to
    // MatrixQuestion. The cell and group setup below all works on that object.
    MatrixQuestion matrixQuestion = (MatrixQuestion) survey.setPairIfNotLocked(
        questionForm.getQuestionNo(), 4);

    // The grid is sized first, so the positions that initMatrixCells fills (columns 1 to cols-1,
    // rows 1 to rows-1) exist.
    survey.setGridCell(matrixQuestion, cols, rows);
    initMatrixCells(user, survey, matrixQuestion, cols, rows,
                         questionForm.getMatrixNewType());

    // Writes the built matrix back into the survey at the form position before the page reloads
    // it.
    survey.setAnswer(matrixQuestion, questionForm.getQuestionNo());

    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user) +
                  StringTable.get(416012) +
                  questionForm.getQuestionNo() +
                  StringTable.get(411199) +
                  survey.getSessionOwner() +
                  StringTable.get(402707) + survey.getSessionId()
                  + StringTable.get(387539));
    }
    questionForm.setAnchor(StringTable.get(415615));
    return refreshQuestion(mapping, questionForm, request, response);
  }

  /**
   * Removes one group from a matrix question. It reads the group's name and bounds, removes the
   * group with setMatrixLong, marks the cells it covered through markInputCells, and stores the
   * question.
   */
  public ActionForward deleteMatrixGroup(ActionMapping mapping,
                                         ActionForm form, HttpServletRequest request,
                                         HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    if (!this.isTokenValid(request)) {
      return refreshQuestion(mapping, questionForm, request, response);
    }

    long surveyId  = questionForm.getSurveyId();

    Survey survey = SurveyManager.getSurvey(user, surveyId);
    int questionNo = questionForm.getQuestionNo();
    MatrixQuestion matrixQuestion = (MatrixQuestion) survey.getQuestion(questionNo);
    long groupId  = questionForm.getMatrixGroupId();
    QuestionMatrixGroup matrixGroup = matrixQuestion.getGroup(groupId);
    // The name and bounds are read from the group object before setMatrixLong runs, and are used
    // afterwards for marking and logging.
    String groupName = matrixGroup.getGroupName();
    survey.setMatrixLong(matrixQuestion, groupId);
    AdminViewUtils.markInputCells(survey, matrixQuestion, matrixGroup.getStartx(),
                            matrixGroup.getStarty(), matrixGroup.getEndx(),
                            matrixGroup.getEndy());
    survey.setAnswer(matrixQuestion, questionNo);

    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(415543)
                  + questionNo + StringTable.get(411199) +
                  survey.getSessionOwner() +
                  StringTable.get(402707) + surveyId
                  + StringTable.get(415913) + groupName
                  + StringTable.get(387533) + groupId + StringTable.get(415929));
    }
    questionForm.setAnchor(StringTable.get(415615));
    return refreshQuestion(mapping, questionForm, request, response);
  }

  /**
   * Swaps two matrix cells chosen in the form. On success it re-renders; otherwise it shows the
   * edit screen with the reason.
   */
  public ActionForward swapMatrixCells(ActionMapping mapping,
                                       ActionForm form, HttpServletRequest request,
                                       HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    if (!this.isTokenValid(request)) {
      return refreshQuestion(mapping, questionForm, request, response);
    }

    long surveyId = questionForm.getSurveyId();

    Survey survey = SurveyManager.getSurvey(user, surveyId);
    int questionNo = questionForm.getQuestionNo();
    MatrixQuestion matrixQuestion = (MatrixQuestion) survey.getQuestion(questionNo);
    //Get the datatype check the selected cells for same datatype

    ActionMessages messages = null;
    // swapCells returns null when the swap was made and a non-empty message list when it was
    // refused, so null or empty both count as success here.
    messages = swapCells(questionForm, survey, matrixQuestion);
    if (messages == null || messages.isEmpty()) {
      // the cells were swapped
      if (AppLog.isInfoEnabled()) {
        AppLog.info(buildUserLabel(user)
                    + StringTable.get(415543)
                    + questionNo + StringTable.get(411199) +
                    survey.getSessionOwner()
                    + StringTable.get(402707) + surveyId +
                    StringTable.get(415878));
      }
      questionForm.setAnchor(StringTable.get(415615));
      return refreshQuestion(mapping, questionForm, request, response);
    }
    // On refusal the page is rebuilt here rather than through refreshQuestion, because the
    // messages must be passed to the forward; the anchor is cleared.
    questionForm.setAnchor("");

    QuestionFormLoader formLoader = new QuestionFormLoader();
    formLoader.loadSurveyData(request, questionForm, user, survey, true);
    formLoader.loadMatrix(questionForm, matrixQuestion,
                                            user.getUserInfo().getLanguage(), true);

    populateSuperForm(mapping, questionForm, request, response,
                      getScreenType(questionForm, survey));
    return forwardWithMessages(mapping, request, StringTable.get(414011),
                               messages, null);
  }

  /**
   * Changes the size of a matrix grid to the requested column and row counts, after checking that
   * both are positive integers.
   */
  public ActionForward resizeMatrix(ActionMapping mapping,
                                    ActionForm form, HttpServletRequest request,
                                    HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    ActionMessages messages = new ActionMessages();

    if (!this.isTokenValid(request)) {
      return refreshQuestion(mapping, questionForm, request, response);
    }

    String colcount  = questionForm.getMatrixNewColCount();
    String rowcount  = questionForm.getMatrixNewRowCount();

    // Only one error is added even if both counts are bad, because the row check runs only when
    // the column check passes.
    if (!Util.isPositiveInt(colcount, true)) {
      addReversedMessage(messages, StringTable.get(415803), StringTable.get(415823));
    }
    else if (!Util.isPositiveInt(rowcount, true)) {
      addReversedMessage(messages, StringTable.get(415803), StringTable.get(415823));
    }

    // The survey and matrix are fetched before the error check, because the error path needs them
    // to reload the form.
    long surveyId = questionForm.getSurveyId();
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    int questionNo = questionForm.getQuestionNo();
    MatrixQuestion matrixQuestion = (MatrixQuestion) survey.getQuestion(questionNo);

    if (hasAnyMessages(messages)) {
      questionForm.setAnchor("");
      QuestionFormLoader formLoader = new QuestionFormLoader();
      formLoader.loadSurveyData(request, questionForm, user, survey, true);
      formLoader.loadMatrix(questionForm, matrixQuestion,
                                              user.getUserInfo().getLanguage(), true);
      populateSuperForm(mapping, questionForm, request, response,
                        getScreenType(questionForm, survey));
      return forwardWithMessages(mapping, request, StringTable.get(414011),
                                       null, messages);
    }
    survey.setGridCell(matrixQuestion, Utilities.parseInt(colcount, 5),
                       Utilities.parseInt(rowcount, 5));
    survey.setAnswer(matrixQuestion, questionNo);
    // Called after each structural change to the matrix, here and in the row and column handlers
    // below, before the page is reloaded.
    matrixQuestion.hasDuplicateIds();

    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(415543)
                  + questionNo + StringTable.get(411199) + survey.getSessionOwner()
                  +
                  StringTable.get(402707) + surveyId
                  + StringTable.get(415841));
    }
    questionForm.setAnchor(StringTable.get(415615));
    return refreshQuestion(mapping, questionForm, request, response);
  }

  /**
   * Applies a row edit at getMatrixEditIndex through setGridRow, stores the question and
   * re-renders. The three handlers after this one follow the same steps with setGridRowValue,
   * setMatrixFlag and setMatrixChecked.
   */
  public ActionForward deleteMatrixRow(ActionMapping mapping,
                                       ActionForm form, HttpServletRequest request,
                                       HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    if (!this.isTokenValid(request)) {
      return refreshQuestion(mapping, questionForm, request, response);
    }

    long surveyId = questionForm.getSurveyId();

    Survey survey = SurveyManager.getSurvey(user, surveyId);
    int questionNo = questionForm.getQuestionNo();
    MatrixQuestion matrixQuestion = (MatrixQuestion) survey.getQuestion(questionNo);
    int row = questionForm.getMatrixEditIndex();
    survey.setGridRow(matrixQuestion, row);

    survey.setAnswer(matrixQuestion, questionNo);
    matrixQuestion.hasDuplicateIds();

    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(415543)
                  + questionNo + StringTable.get(411199) + survey.getSessionOwner()
                  +
                  StringTable.get(402707) + surveyId + StringTable.get(415749) +
                  row + StringTable.get(340613));
    }
    questionForm.setAnchor(StringTable.get(415615));
    return refreshQuestion(mapping, questionForm, request, response);
  }

  /**
   * Column counterpart of deleteMatrixRow. The index comes from the same form field,
   * getMatrixEditIndex, and goes to setGridRowValue.
   */
  public ActionForward deleteMatrixCol(ActionMapping mapping,
                                       ActionForm form, HttpServletRequest request,
                                       HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    if (!this.isTokenValid(request)) {
      return refreshQuestion(mapping, questionForm, request, response);
    }

    long surveyId = questionForm.getSurveyId();

    Survey survey = SurveyManager.getSurvey(user, surveyId);
    int questionNo = questionForm.getQuestionNo();
    MatrixQuestion matrixQuestion = (MatrixQuestion) survey.getQuestion(questionNo);
    int col = questionForm.getMatrixEditIndex();
    survey.setGridRowValue(matrixQuestion, col);

    survey.setAnswer(matrixQuestion, questionNo);
    matrixQuestion.hasDuplicateIds();

    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(415543)
                  + questionNo + StringTable.get(411199) + survey.getSessionOwner()
                  +
                  StringTable.get(402707) + surveyId + StringTable.get(415692) +
                  col + StringTable.get(340613));
    }
    questionForm.setAnchor(StringTable.get(415615));
    return refreshQuestion(mapping, questionForm, request, response);
  }

  /**
   * Same sequence as the other row and column handlers, passing the form's edit index to
   * setMatrixFlag.
   */
  public ActionForward insertMatrixCol(ActionMapping mapping,
                                       ActionForm form, HttpServletRequest request,
                                       HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    if (!this.isTokenValid(request)) {
      return refreshQuestion(mapping, questionForm, request, response);
    }

    long surveyId = questionForm.getSurveyId();
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    int questionNo = questionForm.getQuestionNo();
    MatrixQuestion matrixQuestion = (MatrixQuestion) survey.getQuestion(questionNo);
    int col = questionForm.getMatrixEditIndex();
    survey.setMatrixFlag(matrixQuestion, col);

    survey.setAnswer(matrixQuestion, questionNo);
    matrixQuestion.hasDuplicateIds();

    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(415543)
                  + questionNo + StringTable.get(411199) + survey.getSessionOwner()
                  +
                  StringTable.get(402707) + surveyId + StringTable.get(415634) +
                  col + StringTable.get(340613));
    }
    questionForm.setAnchor(StringTable.get(415615));
    return refreshQuestion(mapping, questionForm, request, response);
  }

  /**
   * Same sequence again, passing the edit index to setMatrixChecked, and logging it as a row.
   */
  public ActionForward insertMatrixRow(ActionMapping mapping,
                                       ActionForm form, HttpServletRequest request,
                                       HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    QuestionForm questionForm = (QuestionForm) form;
    if (!this.isTokenValid(request)) {
      return refreshQuestion(mapping, questionForm, request, response);
    }

    long surveyId = questionForm.getSurveyId();
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    int questionNo = questionForm.getQuestionNo();
    MatrixQuestion matrixQuestion = (MatrixQuestion) survey.getQuestion(questionNo);
    int row = questionForm.getMatrixEditIndex();
    survey.setMatrixChecked(matrixQuestion, row);

    survey.setAnswer(matrixQuestion, questionNo);
    matrixQuestion.hasDuplicateIds();

    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(415543)
                  + questionNo + StringTable.get(411199) + survey.getSessionOwner()
                  +
                  StringTable.get(402707) + surveyId + StringTable.get(415560) +
                  row + StringTable.get(340613));
    }
    questionForm.setAnchor(StringTable.get(415615));
    return refreshQuestion(mapping, questionForm, request, response);
  }

  /**
   * Fills in the page framing for the question screens. It sets exit confirmation, loads
   * breadcrumbs for the survey code, builds the page-action parameters and the question counter
   * text, and then loads navigation or a context guide and a header for the screen type.
   */
  protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response,
                                   int screenType) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    String language = user.getUserInfo().getLanguage();
    QuestionForm questionForm = (QuestionForm) form;
    questionForm.setConfirmExit(true);
    long surveyId = questionForm.getSurveyId();
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    // Code 1 uses breadcrumb indexes 6 and 4; any other code uses 2 and 1.
    if (survey.getCode() == 1) {
      loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 6, 4);
    } else {
      loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 2, 1);
    }

    // The key for the survey-id parameter depends on the survey code; getSurveyTypeCode picks it.
    String siteType = getSurveyTypeCode(user, surveyId);
    String[][] contextHelpParams = {
        {}
    };
    String[][] confParam = {
        {siteType, surveyId + ""},
        {StringTable.get(269513), questionForm.getQuestionNo() + ""}
    };
    // Counter text: a localized label, a separator, the position, another separator and the form's
    // question count. For example, position 3 with a count of 10.
    String number = Utilities.getText(StringTable.get(203294), language) + StringTable.get(1594)
                    + questionForm.getQuestionNo()
                    + StringTable.get(415284) + questionForm.getQuestionCount();

    // The two poll types load a context guide instead of object navigation. The *_NEW types use
    // the add-screen header strings and the others use the edit-screen strings. The survey and
    // public types differ only in the page-actions key.
    switch (screenType) {
      case SCREEN_TYPE_CODE_SURVEY:
        loadObjectNavigation(mapping, form, request, surveyId);
        loadPageActions(mapping, form, request, StringTable.get(415288),
                        confParam);
        setPageHeader(form, StringTable.get(415350),
                      StringTable.get(415385),
                      number);
        break;
      case SCREEN_TYPE_CODE_SURVEY_NEW:
        loadObjectNavigation(mapping, form, request, surveyId);
        loadPageActions(mapping, form, request, StringTable.get(415288),
                        confParam);
        setPageHeader(form, StringTable.get(415303),
                                    StringTable.get(415337),
                      number);
        break;
      case SCREEN_TYPE_CODE_PUBLIC:
        loadObjectNavigation(mapping, form, request, surveyId);
        loadPageActions(mapping, form, request, StringTable.get(415399),
                        confParam);
        setPageHeader(form, StringTable.get(415350),
                      StringTable.get(415385),
                      number);
        break;
      case SCREEN_TYPE_CODE_PUBLIC_NEW:
        loadObjectNavigation(mapping, form, request, surveyId);
        loadPageActions(mapping, form, request, StringTable.get(415399),
                        confParam);
        setPageHeader(form, StringTable.get(415303),
                                    StringTable.get(415337),
                      number);
        break;
      case SCREEN_TYPE_CODE_POLL:
        loadContextGuideFor(mapping, form, request, surveyId,
                            StringTable.get(415463),
                            contextHelpParams);
        loadPageActions(mapping, form, request, StringTable.get(415447),
                        confParam);
        setPageHeader(form, StringTable.get(415350),
                      StringTable.get(415385),
                      number);
        break;
      case SCREEN_TYPE_CODE_POLL_NEW:
        loadContextGuideFor(mapping, form, request, surveyId,
                            StringTable.get(415412),
                            contextHelpParams);
        loadPageActions(mapping, form, request, StringTable.get(415447),
                        confParam);
        setPageHeader(form, StringTable.get(415303),
                                         StringTable.get(415337),
                                         number);
        break;
      default:
        // An unknown screen type is only logged. Breadcrumbs and exit confirmation are already
        // set, but no page actions or header are loaded.
        AppLog.warn(StringTable.get(415499) + screenType);
    }
  }

  /**
   * Returns the survey-id parameter key: one key for code 1 and another for every other code.
   * forwardToQuestionList uses the same pair of keys as its guide key.
   */
  private String getSurveyTypeCode(User user, long surveyId)
      throws Exception {
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    if (survey.getCode() == 1) {
      return StringTable.get(405177);
    }
    return StringTable.get(-23318);
  }

  /**
   * Copies the question at fromQno to toQno, keeping the key of the question at toQno.
   */
  private void copyQuestion(QuestionForm fm, User user, int fromQno, int toQno)
      throws Exception {
    // The source question is copied, so the object at fromQno is not changed.
    Survey survey = SurveyManager.getSurvey(user, fm.getSurveyId());
    Question fromQ = (Question) survey.getQuestion(fromQno).copy();
    Question toQ = survey.getQuestion(toQno);
    // The copy takes the target question's key, so the position it overwrites keeps its key.
    fromQ.setKey(toQ.getKey());
    survey.setAnswer(fromQ, toQno);
  }

  /**
   * Shared save step for the navigation handlers. It returns null after a successful save, or a
   * forward back to the add or edit screen with validation messages. Callers must stop and return
   * any non-null result.
   */
  private ActionForward validateAndSaveQuestion(ActionMapping mapping,
      QuestionForm questionForm, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    QuestionFormLoader formLoader = new QuestionFormLoader();
    // The submitted values are read into the form first, so validation and saving see the user's
    // input.
    formLoader.readRequest(request, questionForm);

    User user = AdminViewUtils.getCurrentUser(request);
    Survey survey = SurveyManager.getSurvey(user,
                                                  questionForm.getSurveyId());
    // The guide word from the request is passed on to the per-kind checks for use in their message
    // texts.
    ActionMessages messages = validateQuestion(request,
        questionForm, survey, AdminViewUtils.getGuideWord(request));
    // On failure the form keeps the submitted values, and only the matrix layout and survey data
    // are reloaded around them. Nothing is written to the survey.
    if (hasAnyMessages(messages)) {
      //populate the values back to action form and go back to jsp...
      Question question = survey.getQuestion(questionForm.getQuestionNo());
      if (question.getType() == 4) {
        formLoader.loadMatrix(questionForm, question,
                                                user.getUserInfo().getLanguage(), true);
      }
      formLoader.loadSurveyData(request, questionForm, user, survey, true);
      populateSuperForm(mapping, questionForm, request, response,
                        getScreenType(questionForm, survey));
      return forwardWithMessages(mapping, request,
                                 questionForm.getIsNewQuestion() ?
                                 StringTable.get(413999) :
                                 StringTable.get(414011),
                                 null, messages);
    }
    // The processor builds the question from the form. The question is then stored at the form
    // position and the survey's target is updated.
    QuestionFormProcessor formProcessor = new QuestionFormProcessor();
    Question question = formProcessor.saveQuestion(questionForm, request,
        survey);
    // A dropdown question can also be saved as a reusable dropdown. Failures there are handled
    // inside saveReusableDropdown and do not stop the question save.
    if (questionForm.getIsDropdown()) {
      saveReusableDropdown(questionForm, user);
    }
    survey.setAnswer(question, questionForm.getQuestionNo());
    survey.getTarget().update();

    if (AppLog.isInfoEnabled()) {
      AppLog.info(buildUserLabel(user)
                  + StringTable.get(414831)
                  + questionForm.getQuestionNo() +
                  StringTable.get(411199)
                  + survey.getSessionOwner() + StringTable.get(402707) +
                  survey.getSessionId()
                  + StringTable.get(336143));
    }
    // null tells the caller that the save succeeded and it may continue.
    return null;

  }

  /**
   * Collects all messages in one list: question text presence, free-text sizes when free text is
   * on, text warnings and errors, and then the checks for the first kind flag that is set in the
   * chain below.
   */
  private ActionMessages validateQuestion(HttpServletRequest request,
                                          QuestionForm questionForm, Survey survey,
                                          String guideWord) throws Exception {
    ActionMessages messages = new ActionMessages();
    String questionText = questionForm.getQuestionText();
    if (Utilities.isNullOrEmpty(questionText)) {
      addReversedMessage(messages, StringTable.get(414729),
                   StringTable.get(414687));
    }
    // Rows and columns are required and must be positive integers. Max length is optional.
    if (questionForm.getIsFreeTextOn()) {
      String lineCount = questionForm.getFreeTextRows();
      if (!Util.isPositiveInt(lineCount, true)) {
        addReversedMessage(messages, StringTable.get(414757),
                     StringTable.get(414784));
      }
      String charCount = questionForm.getFreeTextColumns();
      if (!Util.isPositiveInt(charCount, true)){
        addReversedMessage(messages, StringTable.get(414757),
                     StringTable.get(414797));
      }
      // An empty max length is accepted. A non-empty one must pass isPositiveInt and also parse to
      // more than 0, so "0" is rejected here even if isPositiveInt allowed it.
      String maxInputLength = questionForm.getFreeTextMaxLength();
      if (!Utilities.isNullOrEmpty(maxInputLength)) {
        if (!Util.isPositiveInt(maxInputLength, false)) {
          addReversedMessage(messages, StringTable.get(414757),
                       StringTable.get(414813));
        }
        else if (0 >= Utilities.parseInt(maxInputLength, 0)) {
          addReversedMessage(messages, StringTable.get(414757),
                       StringTable.get(414813));
        }
      }
    }
    // Runs for every kind of question and adds its warnings and errors to the same list.
    validateQuestionText(questionForm, messages, survey);
    // Only the first flag set, in this order, is checked. For example, a form flagged as both
    // rating and dropdown gets only the rating check.
    if (questionForm.getIsRating()) {
      validateRating(questionForm, messages);
    }
    else if (questionForm.getIsMultiple()) {
      validateMultiple(request, questionForm, messages, guideWord);
    }
    else if (questionForm.getIsNumeric()) {
      validateNumeric(questionForm, messages, guideWord);
    }
    else if (questionForm.getIsDropdown()) {
      validateDropdown(questionForm, messages,
                                        guideWord);
    }
    else if (questionForm.getIsMatrix()) {
      validateMatrix(questionForm, messages, guideWord);
    }
    return messages;
  }

  /**
   * Adds the warnings and errors found in the question text.
   */
  private void validateQuestionText(QuestionForm qForm, ActionMessages errors, Survey survey) throws Exception {
    // Validates the submitted text against the question currently stored at the position.
    Question q = survey.getQuestion(qForm.getQuestionNo());
    ValidationResult top = q.validateText(qForm.getQuestionText());
    // A null result means there are no text problems, and neither list is read.
    if (top == null) {
      return;
    }
    // Warnings are joined with a separator into one keyed message; for example, warnings A and B
    // become A, separator, B. The raw warning list is also stored on the form.
    ArrayList list = top.getWarnings();
    if (list.size() > 0) {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < list.size(); i++) {
        if (i > 0) {
          buf.append(StringTable.get(186523));
        }
        String t = (String)list.get(i);
        buf.append(t);
      }
      addKeyedMessage(errors, StringTable.get(414655), buf.toString(), StringTable.get(414687));

      // set the undefined name list into the form
      qForm.setUndefinedInTexts(list);
    }
    // Errors are joined the same way and added under their own key.
    ArrayList errs = top.getErrors();
    if (errs.size() > 0) {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < errs.size(); i++) {
        if (i > 0) {
          buf.append(StringTable.get(186523));
        }
        String t = (String)errs.get(i);
        buf.append(t);
      }
      addKeyedMessage(errors, StringTable.get(414700), buf.toString(), StringTable.get(414687));
    }
  }

  /**
   * A required rating must have its required-error text; if that text is empty, an error is added.
   */
  private void validateRating(QuestionForm qForm, ActionMessages messages) {
    if (qForm.getRatingReq() && Utilities.isNullOrEmpty(qForm.getRatingReqErrMsg())) {
      addReversedMessage(messages, StringTable.get(414609),
                         StringTable.get(414634));
    }
  }

  /**
   * Checks the numeric field settings. The field size must be a positive integer, the general
   * error text must be set, and a required field needs its own text. Each enabled min or max needs
   * a value of the right type and its own error text.
   */
  private void validateNumeric(QuestionForm qForm, ActionMessages messages, String guideWord) {
    if (!Util.isPositiveInt(qForm.getNumFieldSize(), true)) {
      addReversedMessage(messages, StringTable.get(412616),
                         StringTable.get(414537));
    }
    if (Utilities.isNullOrEmpty(qForm.getNumError())) {
      addUtilisedMessage(messages, StringTable.get(411739),
                   StringTable.get(411101),
                   StringTable.get(414550),
                   guideWord);
    }
    if (qForm.getNumReq() && Utilities.isNullOrEmpty(qForm.getNumReqError())) {
      addUtilisedMessage(messages, StringTable.get(411739),
                   StringTable.get(391077),
                   StringTable.get(414559),
                   guideWord);
    }

    // Bounds are checked with isLong when the type is 1 and with isDouble for any other type.
    int type = qForm.getNumType();
    if (qForm.getNumMinOn()) {
      String minValue = qForm.getNumMin();
      // An empty bound adds a missing-value message and skips the type check, but the error-text
      // check further down still runs.
      if (Utilities.isNullOrEmpty(minValue)) {
        addUtilisedMessage(messages, StringTable.get(412675),
                     StringTable.get(391245),
                     StringTable.get(414571),
                     guideWord);
      }
      else {
        if (type == 1) {
          if (!Util.isLong(minValue, true)) {
            addReversedMessage(messages, StringTable.get(412719),
                               StringTable.get(414571));
          }
        }
        else {
          if (!Util.isDouble(minValue, true)) {
            addReversedMessage(messages, StringTable.get(412748),
                               StringTable.get(414571));
          }
        }
      }
      if (Utilities.isNullOrEmpty(qForm.getNumMinError())) {
        addUtilisedMessage(messages, StringTable.get(411739),
                     StringTable.get(391245),
                     StringTable.get(414578),
                     guideWord);
      }
    }
    if (qForm.getNumMaxOn()) {
      String maxValue = qForm.getNumMax();
      if (Utilities.isNullOrEmpty(maxValue)) {
        addUtilisedMessage(messages, StringTable.get(412675),
                     StringTable.get(391262),
                     StringTable.get(414590),
                     guideWord);
      }
      else {
        if (type == 1) {
          if (!Util.isLong(maxValue, true)) {
            addReversedMessage(messages, StringTable.get(412796),
                               StringTable.get(414590));
          }
        }
        else {
          if (!Util.isDouble(maxValue, true)) {
            addReversedMessage(messages, StringTable.get(412825),
                               StringTable.get(414597));
          }
        }
      }
      if (Utilities.isNullOrEmpty(qForm.getNumMaxError())) {
        addUtilisedMessage(messages, StringTable.get(411739),
                     StringTable.get(391262),
                     StringTable.get(414597),
                     guideWord);
      }
    }
  }

  /**
   * Counts the non-empty options, then checks the min and max selection counts against that count.
   * It stops at the first range error.
   */
  private void validateMultiple(HttpServletRequest request, QuestionForm qForm,
                                ActionMessages messages, String guideWord) {
    ArrayList dropdownItems = qForm.getMultOptions();
    int itemCount = 0;

    // The loop runs to getMultOptCount, not to the list size, so the list must hold at least that
    // many beans.
    for (int i = 0; i < qForm.getMultOptCount(); i++) {
      QuestionMultOptionBean bean = (QuestionMultOptionBean)dropdownItems.
          get(i);
      if (!bean.isEmpty()) {
        itemCount++;
      }
    }
    // With no non-empty options, only this error is reported and min and max are not checked.
    if (itemCount == 0) {
      addReversedMessage(messages, StringTable.get(414455),
                         StringTable.get(414494));
      return;
    }

    boolean multOn = qForm.getMultOn();
    long multMin = qForm.getMultMin();
    if (multMin > 0) {
      if (Utilities.isNullOrEmpty(qForm.getMultMinError())) {
        addUtilisedMessage(messages, StringTable.get(411739),
                     StringTable.get(411818),
                     StringTable.get(414503),
                     guideWord);
      }
      // Without multiple selection at most one option can be chosen, so the limit is 1. For
      // example, 3 options, single select and min 2 give an error; with multiple selection on, the
      // limit is 3.
      int acceptableMax = multOn ? itemCount : 1;
      if (multMin > acceptableMax) {
        addReversedMessage(messages, StringTable.get(414378),
                           StringTable.get(414516));
        return;
      }
    }
    long multMax = qForm.getMultMax();
    // Max is checked only when multiple selection is on and max is above 0. For example, min 3
    // with max 2 fails the first check, and min 1 with max 4 and 3 options fails the second.
    if (multOn && multMax > 0) {
      if (Utilities.isNullOrEmpty(qForm.getMultMaxError())) {
        addUtilisedMessage(messages, StringTable.get(411739),
                     StringTable.get(411770),
                     StringTable.get(414524),
                     guideWord);
      }
      if (multMin > multMax) {
        addReversedMessage(messages, StringTable.get(411867),
                           StringTable.get(414503));
        return;
      }

      if (multMax > itemCount) {
        addReversedMessage(messages, StringTable.get(414378),
                           StringTable.get(414447));
        return;
      }
    }
  }

  /**
   * Checks the dropdown item text for presence, HTML characters and item lengths, and the save
   * name for HTML characters. It then checks the min and max selection counts the same way
   * validateMultiple does, using getDropdownItemCount as the count.
   */
  private void validateDropdown(QuestionForm qForm, ActionMessages messages,
                                String guideWord) {

    String dropdownItems = qForm.getDropdownItems();
    // A null or whitespace-only item text adds one error and skips the item scan.
    if (dropdownItems == null || dropdownItems.trim().equals("")) {
      addReversedMessage(messages, StringTable.get(412467),
                         StringTable.get(414330));
    }
    else {
      if (Util.containsHtmlCharacters(dropdownItems)) {
        addReversedMessage(messages, StringTable.get(412510),
                           StringTable.get(414330));
      }
      // StringTokenizer treats a run of delimiters as one, and items that are blank after trimming
      // are skipped.
      StringTokenizer token = new StringTokenizer(dropdownItems, StringTable.get(68806));
      // saveReusableDropdown passes the same separator when it stores the items, so both split
      // label and value the same way.
      String keySeparator = SystemGlobals.getFieldSeparator();
      while (token.hasMoreTokens()) {
        String curItem = token.nextToken().trim();
        if (!curItem.equals("")) {
          String label = curItem;
          String value = curItem;

          // split the label/value pair
          int markerIndex = curItem.indexOf(keySeparator);
          // Index 0 is excluded, so an item that starts with the separator keeps its whole text as
          // both label and value. Only the value is trimmed again: with "=" as separator, "Red =r"
          // gives label "Red " and value "r".
          if (markerIndex > 0) {
            label = curItem.substring(0, markerIndex);
            value = curItem.substring(markerIndex + keySeparator.length()).trim();
          }

          // The break ends the whole scan, so at most one length error is reported and later items
          // are not checked.
          if (label.length() > MAX_DROPDOWN_LABEL_LENGTH) {
            addKeyedArrayMessage(messages, StringTable.get(280244),
                                 new String[] {label, StringTable.get(280268)},
                                 StringTable.get(414330));
            break;
          }
          if (value.length() > MAX_DROPDOWN_VALUE_LENGTH) {
            addKeyedArrayMessage(messages, StringTable.get(280244),
                                 new String[] {value, StringTable.get(280268)},
                                 StringTable.get(414330));
            break;
          }
        }
      }
    }
    // An empty save name skips this check; saveReusableDropdown also treats an empty name as "do
    // not save".
    String saveName = qForm.getDropdownSaveName();
    if (!Utilities.isNullOrEmpty(saveName) && Util.containsHtmlCharacters(saveName)) {
      addReversedMessage(messages, StringTable.get(413537),
                   StringTable.get(414344));
    }

    boolean multOn = qForm.getDropdownMultipleOn();
    // The item count comes from the form, not from the tokens scanned above.
    int itemCount = qForm.getDropdownItemCount();

    long multMin = qForm.getDropdownMin();
    if (multMin > 0) {
      if (Utilities.isNullOrEmpty(qForm.getDropdownMinError())) {
        addUtilisedMessage(messages, StringTable.get(411739),
                     StringTable.get(411818),
                     StringTable.get(414361),
                     guideWord);
      }
      int acceptableMax = multOn ? itemCount : 1;
      if (multMin > acceptableMax) {
        addReversedMessage(messages, StringTable.get(414378),
                           StringTable.get(414418));
        return;
      }
    }
    long multMax = qForm.getDropdownMax();
    if (multOn && multMax > 0) {
      if (Utilities.isNullOrEmpty(qForm.getDropdownMaxError())) {
        addUtilisedMessage(messages, StringTable.get(411739),
                     StringTable.get(411770),
                     StringTable.get(414430),
                     guideWord);
      }
      if (multMin > multMax) {
        addReversedMessage(messages, StringTable.get(411867),
                           StringTable.get(414418));
        return;
      }

      if (multMax > itemCount) {
        addReversedMessage(messages, StringTable.get(414378),
                           StringTable.get(414447));
        return;
      }
    }
  }

  private void validateMatrix(QuestionForm qForm, ActionMessages messages,
                              String guideWord) {
  }

  /**
   * Redirects to the survey's question list with the current number in the form toIdUrl gives.
   * Code-1 surveys use one set of target and parameter keys; all other codes use another.
   */
  private ActionForward forwardToQuestionList(ActionMapping mapping, QuestionForm qForm,
                                              HttpServletRequest request, Survey survey) {
    int qno = qForm.getQuestionNo();
    String guide = null;
    String siteType = null;
    String mapping0 = null;
    switch (survey.getCode()) {
      case 1:
        guide = StringTable.get(405177);
        siteType = StringTable.get(405139);
        mapping0 = StringTable.get(405158);
        break;
      default:
        guide = StringTable.get(-23318);
        siteType = StringTable.get(405632);
        mapping0 = StringTable.get(405648);
    }

    return createRedirect(mapping, request, siteType,
                          new String[][]{
        {StringTable.get(256486), mapping0},
        {guide, "" + survey.getSessionId()},
        {StringTable.get(414024), AdminViewUtils.toIdUrl(qno)}});
  }

  /**
   * Stores the form's dropdown settings as a bank entry under the save name; without a name it
   * does nothing. Errors are logged and reported to the user as a notification instead of being
   * rethrown.
   */
  private void saveReusableDropdown(QuestionForm qForm, User user) {
    String saveName = qForm.getDropdownSaveName();
    if (Utilities.isNullOrEmpty(saveName)) {
      return;
    }
    Dropdown bean = new Dropdown();
    bean.setSortOn(qForm.getDropdownSortOn());
    bean.setDropdownItems(qForm.getDropdownItems(), SystemGlobals.getFieldSeparator());
    bean.setDropdownSize(qForm.getDropdownSize());
    bean.setMultipleOn(qForm.getDropdownMultipleOn());
    bean.setDropdownLabel(qForm.getDropdownLabel());
    bean.setInBank(true);
    bean.setDropdownName(saveName);
    // If adding fails, the error is logged for the user, and a notification with type 2 and the
    // save name as its argument is passed to UserManager.onListItemChanged for the user's id.
    try {
      SurveyResourceService.getInstance().addDropdown(user, bean);
    }
    catch (Exception ex) {
      Utilities.logError(user, ex, StringTable.get(414292));
      String[] args = {saveName};
      Notification event = new Notification(2,
                                       StringTable.get(412422), args);
      UserManager.onListItemChanged(user.getUserId(), event);
    }
  }

  /**
   * Fills a newly sized matrix according to its kind. Kind -10 builds the paired layout, kind 5
   * gets no group and no cells, and any other kind gets one group over the inner grid whose cells
   * all share one type.
   */
  private void initMatrixCells(User user, Survey survey, MatrixQuestion matrixQuestion,
                               int cols, int rows, int newType) throws Exception {
    String language = user.getUserInfo().getLanguage();
    if (newType == -10) {
      initChooserPairMatrix(survey, matrixQuestion, cols, rows, language);
    }
    else if (newType != 5){
      // The group spans columns 1 to cols-1 and rows 1 to rows-1, leaving out row 0 and column 0.
      // For example, cols 3 and rows 4 give a group from (1,1) to (2,3) with six cells.
      QuestionMatrixGroup matrixGroup = survey.setGridRegionChecked(matrixQuestion, 1, 1,
          cols - 1, rows - 1);
      matrixGroup.setGroupType(newType);
      String groupName = Utilities.getText(StringTable.get(414240), language);
      matrixGroup.setGroupName(groupName);
      matrixGroup.setBackColor(StringTable.get(414104));
      survey.setMatrixGroupChecked(matrixQuestion, matrixGroup);
      for (int col = 1; col < cols; col++) {
        for (int row = 1; row < rows; row++) {
          QuestionMatrixCell matrixCell = new QuestionMatrixCell();
          // Kinds 4 and 2 get cell type 3; any other kind gets cell type 4.
          if (newType == 4 ||
              newType == 2) {
            matrixCell.setMatrixCellType(3);
          }
          else {
            matrixCell.setMatrixCellType(4);
          }
          matrixCell.setBackgroundColor("");
          survey.setMatrixCell(matrixQuestion, matrixCell, col, row);
        }
      }
    }
    matrixQuestion.hasDuplicateIds();
    AppLog.info(buildUserLabel(user)
                + StringTable.get(414258)
                + cols + StringTable.get(77204) + rows);
  }

  /**
   * Builds two groups side by side over the inner grid, split at midCol, each with its own name,
   * heading and color. It then writes header labels into row 0 and empty labels down column 0.
   */
  private void initChooserPairMatrix(Survey survey, MatrixQuestion matrixQuestion,
                                     int cols, int rows, String language) throws Exception {
    // Split point: cols 5 gives midCol 2, with the left group on columns 1 to 2 and the right on 3
    // to 4; cols 6 gives left 1 to 2 and right 3 to 5. createMatrix requires at least 5 columns
    // for this kind, so each side has at least 2 columns.
    int midCol = (cols - 1) / 2;
    //left table group area
    int ltStartx = 1;
    int ltStarty = 1;
    int ltEndx = midCol;
    int ltEndy = rows - 1;
    //right table group area
    int rtStartx = midCol + 1;
    int rtStarty = 1;
    int rtEndx = cols - 1;
    int rtEndy = rows - 1;
    // Every inner cell is created with type 4 before the two groups are laid over them.
    for (int col = 1; col < cols; col++) {
      for (int row = 1; row < rows; row++) {
        QuestionMatrixCell matrixCell = new QuestionMatrixCell();
        matrixCell.setMatrixCellType(4);
        matrixCell.setBackgroundColor("");
        survey.setMatrixCell(matrixQuestion, matrixCell, col, row);
      }
    }
    QuestionMatrixGroup matrixGroup = survey.setGridRegionChecked(matrixQuestion,
        ltStartx, ltStarty, ltEndx, ltEndy);
    matrixGroup.setGroupType(1);
    matrixGroup.setGroupName(Utilities.getText(StringTable.get(414084), language));
    matrixGroup.setHeading(Utilities.getText(StringTable.get(414084), language));
    matrixGroup.setBackColor(StringTable.get(414104));
    survey.setMatrixGroupChecked(matrixQuestion, matrixGroup);

    matrixGroup = survey.setGridRegionChecked(matrixQuestion,
        rtStartx, rtStarty, rtEndx, rtEndy);
    matrixGroup.setGroupType(1);
    matrixGroup.setGroupName(Utilities.getText(StringTable.get(414112), language));
    matrixGroup.setHeading(Utilities.getText(StringTable.get(414112), language));
    matrixGroup.setBackColor(StringTable.get(414136));
    survey.setMatrixGroupChecked(matrixQuestion, matrixGroup);

    // header labels of the left group
    int ltRow = 1;
    // Row 0 label for each left column: the first column gets the start text, the last gets the
    // end text and middle columns get neither, and each is followed by a separator and a running
    // number. For example, columns 1 and 2 get start+sep+1 and end+sep+2. The counter is named
    // ltRow but counts columns.
    for (int col = ltStartx; col <= ltEndx; col++) {
      String linex0 = "";
      if (col == ltStartx) {
        linex0 = Utilities.getText(StringTable.get(414144), language) + linex0;
      }
      else if (col == ltEndx) {
        linex0 = Utilities.getText(StringTable.get(414168), language) + linex0;
      }
      setLabelCell(survey, matrixQuestion, linex0
                         + StringTable.get(89003) + ltRow, col, 0);
      ltRow++;
    }

    // header labels of the right group
    int rtRow = 1;
    // Same pattern for the right group, numbering again from 1. With cols 6, columns 3, 4 and 5
    // get numbers 1, 2 and 3, and the middle one has only the separator and its number.
    for (int col = rtStartx; col <= rtEndx; col++) {
      String linex0 = "";
      if (col == rtStartx) {
        linex0 = Utilities.getText(StringTable.get(414191), language) + linex0;
      }
      else if (col == rtEndx) {
        linex0 = Utilities.getText(StringTable.get(414214), language) + linex0;
      }
      setLabelCell(survey, matrixQuestion,
                                                   linex0 + StringTable.get(89003) +
                                                   rtRow, col, 0);
      rtRow++;
    }
    // Column 0 gets empty label cells from row 0 to rows-1, including the corner cell.
    for (int row = 0; row <= ltEndy; row++) {
      setLabelCell(survey, matrixQuestion, "", 0, row);
    }
  }

  /**
   * Writes a label cell of type 1 at (col, row) with the given text and blank background and text
   * colors.
   */
  private void setLabelCell(Survey survey, MatrixQuestion matrixQuestion,
      String label,
      int col, int row) throws Exception {
    QuestionMatrixCell matrixCell = new QuestionMatrixCell();
    matrixCell.setMatrixCellType(1);
    matrixCell.setLabel(label);
    matrixCell.setBackgroundColor("");
    matrixCell.setTextColor("");
    survey.setMatrixCell(matrixQuestion, matrixCell, col, row);
  }

  /**
   * Swaps the two selected cells if each cell type is allowed at the other position;
   * otherwise returns the messages explaining why not.
   */
  private ActionMessages swapCells(QuestionForm questionForm, Survey survey,
      MatrixQuestion matrixQuestion) throws
      errors.SurveyException,
      IllegalArgumentException,
      SurveyException,
      app.exception.SurveyException {
    ActionMessages messages = new ActionMessages();
    int startx = questionForm.getMatrixCellFromCol();
    int starty = questionForm.getMatrixCellFromRow();
    int endx = questionForm.getMatrixCellToCol();
    int endy = questionForm.getMatrixCellToRow();

    // The two cells come from the form's from-column/row and to-column/row pairs.
    QuestionMatrixCell cell1 = matrixQuestion.getCell(startx, starty);
    QuestionMatrixCell cell2 = matrixQuestion.getCell(endx, endy);

    // The swap is allowed only if each cell's view type is among the types allowed by the group at
    // the other cell's position. For example, a cell of type A moving into a group whose allowed
    // types exclude A is refused, even if the reverse move would be fine.
    int fromType = QuestionMatrixUtils.getViewType(cell1);
    int toType = QuestionMatrixUtils.getViewType(cell2);
    int[] allowedFromType = QuestionMatrixUtils.getAllowedTypes(matrixQuestion.
        getGroupAt(startx,
        starty));
    int[] allowedToType = QuestionMatrixUtils.getAllowedTypes(matrixQuestion.
        getGroupAt(endx,
        endy));
    boolean toTypeIsOK = Utilities.contains(allowedToType, fromType);
    boolean fromTypeIsOK = Utilities.contains(allowedFromType, toType
        );
    if (!(toTypeIsOK && fromTypeIsOK)) {
      addInfoMessage(messages,
                           StringTable.get(414059));
      return messages;
    }
    // The two cells are exchanged through setGridRegion, and null then tells swapMatrixCells that
    // the swap succeeded.
    survey.setGridRegion(matrixQuestion, startx, starty, endx, endy);
    return null;
  }

  /**
   * Redirects to the question page with the add-screen action for position qno, using the same
   * survey and question keys as redirectToQuestion.
   */
  private ActionForward redirectToNewQuestion(ActionMapping mapping,
                                              HttpServletRequest request, long surveyId,
                                              int qno) {
    String[][] confParam = {
        {StringTable.get(-23318), "" + surveyId},
        {StringTable.get(269513), "" + qno},
        {StringTable.get(256486), StringTable.get(414043)}
    };
    return createRedirect(mapping, request, StringTable.get(414031), confParam);
  }

  /**
   * Redirects to the question page at questionNo plus diff, for example 4 + (-1) = 3. topic is
   * sent as the third parameter and is empty in every call in this class.
   */
  private ActionForward redirectToQuestion(ActionMapping mapping,
                                           ActionForm form, HttpServletRequest request,
                                           int diff, String topic) {
    QuestionForm questionForm = (QuestionForm) form;
    int qno = questionForm.getQuestionNo() + diff;
    long surveyId = questionForm.getSurveyId();
    String[][] confParam = {
        {StringTable.get(-23318), "" + surveyId},
        {StringTable.get(269513), "" + qno},
        {StringTable.get(414024), topic}
    };
    return createRedirect(mapping, request, StringTable.get(414031), confParam);
  }

  /**
   * Code 1 maps to the poll types, code 2 to the public types and any other code to the survey
   * types; the new-question flag picks the *_NEW variant. For example, code 2 while adding gives
   * 4.
   */
  private int getScreenType(QuestionForm form, Survey survey) {
    if (form.getIsNewQuestion()) {
      switch (survey.getCode()) {
        case 1:
          return SCREEN_TYPE_CODE_POLL_NEW;
        case 2:
          return SCREEN_TYPE_CODE_PUBLIC_NEW;
        default:
          return SCREEN_TYPE_CODE_SURVEY_NEW;
      }
    }
    else {
      switch (survey.getCode()) {
        case 1:
          return SCREEN_TYPE_CODE_POLL;
        case 2:
          return SCREEN_TYPE_CODE_PUBLIC;
        default:
          return SCREEN_TYPE_CODE_SURVEY;
      }
    }
  }

  /**
   * Picks the add or edit view from the form's new-question flag, the same choice
   * validateAndSaveQuestion makes on failure.
   */
  private ActionForward forwardToQuestionScreen(ActionMapping mapping, HttpServletRequest request,
                                                QuestionForm questionForm) {
    return forwardTo(mapping, request, questionForm.getIsNewQuestion() ?
        StringTable.get(413999)
                     : StringTable.get(414011));
  }

}
