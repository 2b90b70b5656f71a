package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.BitSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Handles creating and editing the piping elements of a survey or poll.
 */

public class PipingAction extends AdminViewDispatchAction {

    /**
     * Selects the icon and title text used by populateSuperForm.
     */
    private static final int ACTION_NEW = 1;
    private static final int ACTION_EDIT = 2;

    private static final String PIPING_SOURCE_NEW_SIMPLE_VIEW = "pipingSourceNewSimple";
    private static final String PIPING_SOURCE_EDIT_SIMPLE_VIEW = "pipingSourceEditSimple";
    private static final String PIPING_QUESTION_NEW_SIMPLE_VIEW = "pipingQuestionNewSimple";
    private static final String PIPING_QUESTION_EDIT_SIMPLE_VIEW = "pipingQuestionEditSimple";
    private static final String PIPING_QUESTION_TYPE_NEW_SIMPLE_VIEW = "pipingQuestionTypeNewSimple";
    private static final String PIPING_QUESTION_TYPE_EDIT_SIMPLE_VIEW = "pipingQuestionTypeEditSimple";
    private static final String PIPING_INVITEE_DATA_TYPE_NEW_SIMPLE_VIEW = "pipingInviteeDataTypeNewSimple";
    private static final String PIPING_INVITEE_DATA_TYPE_EDIT_SIMPLE_VIEW = "pipingInviteeDataTypeEditSimple";
    private static final String PIPING_SOURCE_NEW_VIEW = "pipingSourceNew";
    private static final String PIPING_SOURCE_EDIT_VIEW = "pipingSourceEdit";
    private static final String PIPING_QUESTION_NEW_VIEW = "pipingQuestionNew";
    private static final String PIPING_QUESTION_EDIT_VIEW = "pipingQuestionEdit";
    private static final String PIPING_QUESTION_TYPE_NEW_VIEW = "pipingQuestionTypeNew";
    private static final String PIPING_QUESTION_TYPE_EDIT_VIEW = "pipingQuestionTypeEdit";
    private static final String PIPING_INVITEE_DATA_TYPE_NEW_VIEW = "pipingInviteeDataTypeNew";
    private static final String PIPING_INVITEE_DATA_TYPE_EDIT_VIEW = "pipingInviteeDataTypeEdit";

    // Prefix for intext elements source of question type selection
    private static final String INTEXT_SOURCE_PREFIX = "intext";
    /**
     * Values stored in the form's question source selection and decoded by getSourceTypeCode.
     */
    private static final String FREE_TEXT_SOURCE = "freeText";
    private static final String QUESTION_TYPE_SOURCE = "qType";
    private static final String MULTIPLE_OTHER_SOURCE = "multOther";


    @Override
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) {

        // Retrieve user
        User2 user = ActionUtil.getUser(request);
        PipingForm pipingForm = (PipingForm) form;
        long surveyId = pipingForm.getSurveyId();

        // Access control
        if (!AccessControl.hasPluginFeatureAccess(user, 61)) {
            // Access to piping feature denied
            log.info(getLogStartText(user) + "does not have piping feature access");
            return prepareNoAccessPage(mapping, request, response, pipingForm);
        }

        // Limited Edition check
        if (!(SystemGlobals.hasEdition(2))) {
            return prepareLimitedEditionPage(mapping, request, response, pipingForm);
        }

        // Check if user has access to the current survey
        if (!(hasSurveyAccess(user, surveyId, 2))) {
            String surveyName = ResourceNameManager.getResourceName(3, surveyId);
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + "cannot modify piping for survey '"
                    + surveyName + "'(id " + surveyId + "): permission denied.");
            }
            return prepareNoAccessPage(mapping, request, response, pipingForm);
        }

        // Load the current survey
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        // Survey locked check
        if (ActionUtil.isLockedForUser(user, survey)) {
            return prepareSurveyLockedPage(mapping, request, response, pipingForm);
        }

        // Lock the survey
        survey.acquireLock();

        // Enable the exit confirm script in the Javascript library
        pipingForm.setConfirmExit(true);

        // Indicate if the menu links should use Polls or Surveys
        pipingForm.setIsPoll(survey.isPoll());

        // Dispatch to the requested method in the super class
        return super.execute(mapping, form, request, response);
    }


    /**
     * Redirects to the piping list
     */
    public ActionForward unspecified(ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response) {
        return redirectToPipingList(mapping, request, (PipingForm) form);
    }


    public ActionForward cancelled(ActionMapping mapping,
                                   ActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response) {
        return redirectToPipingList(mapping, request, (PipingForm) form);
    }


    /**
     * Displays the Edit Piping screen.
     */
    public ActionForward viewEditPiping(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response) {
        PipingForm pipingForm = (PipingForm) form;

        // Load piping data and populate form
        User2 user = ActionUtil.getUser(request);
        SurveyProxy survey = SurveyManager2.getSurvey(user, pipingForm.getSurveyId());
        loadPipingIntoForm(pipingForm, survey);

        // Mark the mode as Edit
        pipingForm.setIsNewPiping(false);

        // Choose the edit path to proceed
        return viewSelectPipingSource(mapping, form, request, response);
    }


    /**
     * Displays the screen to select the source for the piping
     */
    public ActionForward viewSelectPipingSource(ActionMapping mapping,
                                                ActionForm forwardForm,
                                                HttpServletRequest request,
                                                HttpServletResponse response) {
        PipingForm form = (PipingForm) forwardForm;
        User2 user = ActionUtil.getUser(request);

        // Retrieve the survey
        long surveyId = form.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        form.setIsPoll(survey.isPoll());

        // Assign the CrumbsTable, ActionMenu Table and page attributes
        if (form.getIsNewPiping()) {
            // If new piping
            applyDefaultSourceSettings(form);
            populateSuperForm(mapping, form, request, response, ACTION_NEW);
            log.info(getLogStartText(user) + "goes to select piping source screen for "
                + "new piping, survey '" + survey.getSurveyName() + "' (id "
                + surveyId + ")");
        }
        else {
            // If editing piping
            populateSuperForm(mapping, form, request, response, ACTION_EDIT);
            log.info(getLogStartText(user) + "goes to edit piping source "
                + "(select piping source), piping '" + form.getPipingName()
                + "', survey '" + survey.getSurveyName() + "' (id "
                + surveyId + ")");
        }

        // Forward by selected screen type
        String forwardViewName = null;
        if (form.getIsSimpleLayout()) {
            forwardViewName = form.getIsNewPiping() ? PIPING_SOURCE_NEW_SIMPLE_VIEW : PIPING_SOURCE_EDIT_SIMPLE_VIEW;
        }
        else {
            forwardViewName = form.getIsNewPiping() ? PIPING_SOURCE_NEW_VIEW : PIPING_SOURCE_EDIT_VIEW;
        }
        return prepareForward(mapping, request, forwardViewName);
    }


    /**
     * Process submission of the piping element source selection.
     */
    public ActionForward processSelectPipingSource(ActionMapping mapping,
                                                   ActionForm forwardForm,
                                                   HttpServletRequest request,
                                                   HttpServletResponse response) {
        PipingForm form = (PipingForm) forwardForm;
        User2 user = ActionUtil.getUser(request);
        SurveyProxy survey = SurveyManager2.getSurvey(user, form.getSurveyId());

        // Validate the form and forward if failed
        if (form.getIsNewPiping()) {
            // The name is checked only for new piping; edits keep the existing name.
            ActionMessages errors = PipingValidator.validatePipingName(survey,
                "pipingName", form.getPipingName(), true, user.getPreferences().getLanguage());
            if (fieldErrorsExist(errors)) {
                populateSuperForm(mapping, form, request, response, form.getIsNewPiping()
                    ? ACTION_NEW : ACTION_EDIT);
                String forwardViewName = null;
                if (form.getIsSimpleLayout()) {
                    forwardViewName = form.getIsNewPiping()
                        ? PIPING_SOURCE_NEW_SIMPLE_VIEW : PIPING_SOURCE_EDIT_SIMPLE_VIEW;
                }
                else {
                    forwardViewName = form.getIsNewPiping()
                        ? PIPING_SOURCE_NEW_VIEW : PIPING_SOURCE_EDIT_VIEW;
                }
                return prepareForward(mapping, request, forwardViewName,
                    null, errors);
            }
        }

        // Forward according to the piping source type
        populateSuperForm(mapping, form, request, response, ACTION_NEW);
        log.info(getLogStartText(user) + "has selected source for the piping, "
            + "survey '" + survey.getSurveyName() + "' (id " + form.getSurveyId() + ")");
        // Forward based on the Piping source selection value
        ActionForward redirectForward = null;
        // Sources 2 and 4 need no further screen and are saved directly. 1 continues to question
        // selection, 3 to invitee data, and anything else goes to the exception page.
        switch (form.getPipingSourceType()) {
            case 1:
                redirectForward = viewSelectQuestion(mapping, forwardForm, request, response);
                break;
            case 2:
            case 4:
                redirectForward = savePiping(mapping, forwardForm, request, response);
                break;
            case 3:
                redirectForward = viewSelectInviteeDataType(mapping, forwardForm, request, response);
                break;
            default:
                log.warn(getLogStartText(user) + " is has selected unsupported piping source "
                    + form.getPipingSourceType() + ", survey '" + survey.getSurveyName() + "'(id "
                    + form.getSurveyId() + ")");
                redirectForward = prepareForward(mapping, request, "exception_do");
                break;
        }
        return redirectForward;
    }


    /**
     * Initialize the list of the questions for the select question screen
     */
    public ActionForward viewSelectQuestion(ActionMapping mapping,
                                            ActionForm forwardForm,
                                            HttpServletRequest request,
                                            HttpServletResponse response) {
        PipingForm form = (PipingForm) forwardForm;
        User2 user = ActionUtil.getUser(request);
        SurveyProxy survey = SurveyManager2.getSurvey(user, form.getSurveyId());

        // List all questions in the survey and select the selected one, if it exists
        BitSet selectedQuestions = new BitSet();
        if (form.getQuestionNo() > 0) {
            // Question numbers start at 1 but BitSet indexes start at 0. Question 3 sets bit 2,
            // and 0 means none selected.
            selectedQuestions.set(form.getQuestionNo() - 1);
        }
        setSelectQuestionsTable(form, survey, selectedQuestions);

        // Assign the CrumbsTable, ActionMenu Table and page attributes
        populateSuperForm(mapping, form, request, response,
            form.getIsNewPiping() ? ACTION_NEW : ACTION_EDIT);

        log.info(getLogStartText(user) + "goes to select piping question screen, "
            + "piping '" + form.getPipingName() + "', survey '"
            + survey.getSurveyName() + "' (id " + form.getSurveyId() + ")");
        String forwardViewName = null;
        if (form.getIsSimpleLayout()) {
            forwardViewName = form.getIsNewPiping()
                ? PIPING_QUESTION_NEW_SIMPLE_VIEW : PIPING_QUESTION_EDIT_SIMPLE_VIEW;
        }
        else {
            forwardViewName = form.getIsNewPiping()
                ? PIPING_QUESTION_NEW_VIEW : PIPING_QUESTION_EDIT_VIEW;
        }
        return prepareForward(mapping, request, forwardViewName);
    }


    /**
     * Initialize the list of the question types for the select question type
     */
    public ActionForward viewSelectQuestionType(ActionMapping mapping,
                                                ActionForm forwardForm,
                                                HttpServletRequest request,
                                                HttpServletResponse response) {
        PipingForm form = (PipingForm) forwardForm;
        User2 user = ActionUtil.getUser(request);
        SurveyProxy survey = SurveyManager2.getSurvey(user, form.getSurveyId());

        // Populate the select question types list
        ArrayList selectOptions = buildSelectQuestionTypes(form, survey);
        form.setSelectQuestionTypeList(selectOptions);
        form.setSelectQuestionTypeListSize(selectOptions.size());
        // Select the first or only option and reset the selected column and row,
        // if a question change was detected or the new piping mode
        updateQuestionSourceType(form, selectOptions);
        // Select union radio button if the flag is true and select first radio button
        // if there is only one option
        boolean selectFirstRadio = selectOptions.size() == 1;
        // Read after buildSelectQuestionTypes, which overwrites this flag on the form for the
        // current question.
        boolean selectUnionRadio = form.getShowMultipleValueDelimiter();
        Question question = survey.getQuestionAt(form.getQuestionNo());
        // Initialize matrix cells for selection
        if (question.getQuestionType() == Question.QUESTION_MATRIX) {
            form.setMatrixCells(ActionUtil.buildMatrixCellBeans((QuestionMatrix) question, form.getUserLanguage()));
        }
        // Save the question nr for future detection of the changes
        form.setQuestionNoPrevSelected(form.getQuestionNo());

        // Assign the CrumbsTable, ActionMenu Table and page attributes
        populateSuperForm(mapping, form, request, response,
            form.getIsNewPiping() ? ACTION_NEW : ACTION_EDIT);

        log.info(getLogStartText(user) + "goes to select piping question type screen, "
            + "piping '" + form.getPipingName() + "', survey '"
            + survey.getSurveyName() + "' (id " + form.getSurveyId() + ")");
        String forwardViewName = null;
        if (form.getIsSimpleLayout()) {
            forwardViewName = form.getIsNewPiping()
                ? PIPING_QUESTION_TYPE_NEW_SIMPLE_VIEW : PIPING_QUESTION_TYPE_EDIT_SIMPLE_VIEW;
        }
        else {
            forwardViewName = form.getIsNewPiping()
                ? PIPING_QUESTION_TYPE_NEW_VIEW : PIPING_QUESTION_TYPE_EDIT_VIEW;
        }
        return prepareForward(mapping, request, forwardViewName);
    }


    /**
     * Initialize the list of the invitee data types for the select invitee data type
     */
    public ActionForward viewSelectInviteeDataType(ActionMapping mapping,
                                                   ActionForm forwardForm,
                                                   HttpServletRequest request,
                                                   HttpServletResponse response) {
        PipingForm form = (PipingForm) forwardForm;
        User2 user = ActionUtil.getUser(request);

        // Select the first invitee data type by default
        if (form.getInviteeDataType() == 0) {
            form.setInviteeDataType(1);
        }
        SurveyProxy survey = SurveyManager2.getSurvey(user, form.getSurveyId());

        log.info(getLogStartText(user) + "goes to select invitee data type screen, "
            + "piping '" + form.getPipingName() + "', survey '"
            + survey.getSurveyName() + "' (id " + form.getSurveyId() + ")");
        String forwardViewName = null;
        if (form.getIsSimpleLayout()) {
            forwardViewName = form.getIsNewPiping()
                ? PIPING_INVITEE_DATA_TYPE_NEW_SIMPLE_VIEW : PIPING_INVITEE_DATA_TYPE_EDIT_SIMPLE_VIEW;
        }
        else {
            forwardViewName = form.getIsNewPiping()
                ? PIPING_INVITEE_DATA_TYPE_NEW_VIEW : PIPING_INVITEE_DATA_TYPE_EDIT_VIEW;
        }
        return prepareForward(mapping, request, forwardViewName);
    }


    /**
     * Save the Piping instance
     */
    public ActionForward savePiping(ActionMapping mapping,
                                    ActionForm forwardForm,
                                    HttpServletRequest request,
                                    HttpServletResponse response) {
        PipingForm form = (PipingForm) forwardForm;
        User2 user = ActionUtil.getUser(request);
        SurveyProxy survey = SurveyManager2.getSurvey(user, form.getSurveyId());

        // Validation
        ActionMessages errors = validatePipingForm(form, survey);
        // On errors nothing is saved and the screen for the current source type is shown again
        // with the messages.
        if (fieldErrorsExist(errors)) {
            addMessages(request, null, errors);
            // Forward according to the source type
            return forwardBySourceType(mapping, form, request, response);
        }

        PipingDetails details = null;
        // For new piping, copyFormToDetails later replaces this name with getPipingName(), so that
        // value is what gets saved.
        if (form.getIsNewPiping()) {
            details = new PipingDetails();
            // Populate the name of the new Piping
            details.setPipingName(form.getNewPipingName());
        }
        else {
            details = survey.getPipingDetailsByKey(form.getPipingName());
        }

        // Copy form data to Piping instance
        copyFormToDetails(form, survey, details);

        survey.setPipingDetails(details);

        log.info(getLogStartText(user) + "has saved piping element '"
            + form.getPipingName() + "', survey '" + survey.getSurveyName() + "' (id "
            + form.getSurveyId() + ")");

        // Prepare the confirmation page
        return prepareConfirmSavedPage(mapping, request, form);
    }


    @Override
    protected void populateSuperForm(ActionMapping mapping,
                                     AdminActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response,
                                     int action) {
        PipingForm pipingForm = (PipingForm) form;

        // If this is a Simple screen then return with no menus
        if (pipingForm.getIsSimpleLayout()) {
            return;
        }
        long surveyId = pipingForm.getSurveyId();
        // Loaded with the system user rather than the request user. Only the name, poll flag and
        // id are read here for menus and the title.
        SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
        String surveyName = survey.getSurveyName();

        // Create Action menu
        String[][] actionMenuElems = new String[1][2];
        actionMenuElems[0][0] = "surveyId";
        actionMenuElems[0][1] = "" + surveyId;
        setActionMenu(mapping, form, request,
            survey.isPoll() ? "pollPiping"
                : "surveyPiping",
            actionMenuElems);

        // Create Crumbs Table
        setCrumbs(mapping, form, request, surveyId,
            2, 10);

        // Create ContextGuide
        setContextGuideSurvey(mapping, form, request, surveyId);

        // Create the page title data
        switch (action) {
            case ACTION_NEW:
                // Create page
                setPageAttributes(form, "images/big/piping_add_48_48.png",
                    "piping.new", surveyName);
                break;
            case ACTION_EDIT:
                // Edit page
                setPageAttributes(form, "images/big/piping_edit_48_48.png",
                    "piping.editNoParam", pipingForm.getPipingName());
                break;
            // An unknown action leaves the page title unset and only logs a warning.
            default:
                log.warn("PipingAction.populateSuperForm(): Unknown action type: " + action);
                break;
        }
    }


    // -------------------------------------------------------- Private Methods


    /**
     * Load the existing piping element and populate the form with the data
     */
    private void loadPipingIntoForm(PipingForm form, SurveyProxy survey) {
        PipingDetails details = survey.getPipingDetailsByKey(form.getPipingName());

        // Here something is wrong, return
        if (details == null) {
            return;
        }

        // Copy data from loaded details to the form
        form.setPipingSourceType(details.getPipingSourceType());
        form.setQuestionNo(Utilities.getQuestionNo(survey, details.getQuestionId()));
        // Setting the previous number equal to the loaded one keeps updateQuestionSourceType from
        // treating the first question-type screen as a question change. Otherwise that would reset
        // the matrix cell to -1 and, with several options, replace the stored source selection.
        form.setQuestionNoPrevSelected(form.getQuestionNo());
        form.setIntextElementName(details.getIntextElementName());
        form.setMatrixCellCol(details.getMatrixCellCol());
        form.setMatrixCellRow(details.getMatrixCellRow());
        form.setURLParamName(details.getURLParamName());
        form.setInviteeDataType(details.getInviteeDataType());
        form.setInviteeDataName(details.getInviteeDataName());
        form.setFixedValue(details.getFixedValue());
        form.setResourceName(details.getPipingName());
        if (details.getPipingSourceType() == 1) {
            int questionSourceTypeCode = details.getQuestionSourceType();
            form.setMultipleValueDelimiter(details.getMultipleValueDelimiter());
            // Reverses getSourceTypeCode: 1 becomes "intext" plus the element name, 2 becomes
            // "qType", 3 "multOther", 4 "freeText". Any other code leaves the form's question
            // source selection unchanged.
            switch (questionSourceTypeCode) {
                case 1:
                    form.setQuestionSourceType(INTEXT_SOURCE_PREFIX + details.getIntextElementName());
                    break;
                case 2:
                    form.setQuestionSourceType(QUESTION_TYPE_SOURCE);
                    break;
                case 3:
                    form.setQuestionSourceType(MULTIPLE_OTHER_SOURCE);
                    break;
                case 4:
                    form.setQuestionSourceType(FREE_TEXT_SOURCE);
                    break;
                default: {
                    break;
                }
            }
        }
    }


    /**
     * Copy data from form to piping details.
     * If details are new (piping name won't be set yet) then copy the piping name
     */
    private void copyFormToDetails(PipingForm form, SurveyProxy survey, PipingDetails details) {
        // Only the fields of the chosen source type are written. On an edit, fields of other
        // source types keep their earlier values in the loaded details.
        details.setPipingSourceType(form.getPipingSourceType());
        if (form.getIsNewPiping()) {
            // Set piping name
            details.setPipingName(form.getPipingName());
        }
        switch (form.getPipingSourceType()) {
            case 1:
                // Set the question id of the question for the selected question no
                details.setQuestionId(survey.getQuestionAt(form.getQuestionNo()).getQuestionId());
                // Set the source type
                details.setQuestionSourceType(getSourceTypeCode(form));
                // Set the selected intext element name
                details.setIntextElementName(getIntextElementName(form));
                // Set the col and row of the (possible) matrix cell
                details.setMatrixCellCol(form.getMatrixCellCol());
                details.setMatrixCellRow(form.getMatrixCellRow());
                // Set the multiple value delimiter
                details.setMultipleValueDelimiter(form.getMultipleValueDelimiter());
                break;
            case 2:
                details.setURLParamName(form.getURLParamName());
                break;
            case 3:
                details.setInviteeDataType(form.getInviteeDataType());
                details.setInviteeDataName(form.getInviteeDataName());
                break;
            // Falls through to the empty default, which only ends the switch.
            case 4:
                details.setFixedValue(form.getFixedValue());
            default: {
                break;
            }
        }
    }


    /**
     * Generate the table of questions and set the table to the form
     */
    private void setSelectQuestionsTable(PipingForm form,
                                         SurveyProxy survey,
                                         BitSet selectedQuestions) {
        TableBean table = TableListGenerator.buildQuestionRows(survey,
            selectedQuestions, false, false, form.getUserLanguage());
        // Set the action to be invoked on the select question type screen
        table.setAttribute2("viewSelectQuestionType");
        form.setSelectQuestions(table);
    }


    /**
     * Redirects to the piping list with the saved confirmation
     *
     * @return ActionForward redirect to Piping list page
     */
    private ActionForward prepareConfirmSavedPage(ActionMapping mapping,
                                                  HttpServletRequest request,
                                                  PipingForm form) {
        // Carries the survey id and layout so the list reopens in the same layout with the saved
        // message.
        return prepareConfirmSavedRedirect(mapping, request,
            Util.createUrl(mapping, "pipingList_do", new String[][]{
                {"surveyId", "" + form.getSurveyId()},
                {"isSimpleLayout", form.getIsSimpleLayout() + ""}}),
            "piping.confirm");
    }


    /**
     * Redirect the user to the Piping list page
     *
     * @return ActionForward redirect to Piping list page
     */
    private ActionForward redirectToPipingList(ActionMapping mapping,
                                               HttpServletRequest request,
                                               PipingForm form) {
        // Keeps the survey id and layout when returning to the list.
        return prepareRedirect(mapping, request, "pipingList_do",
            new String[][]{
                {"surveyId", "" + form.getSurveyId()},
                {"isSimpleLayout", form.getIsSimpleLayout() + ""}});
    }


    /**
     * Builds and returns ArrayList of the PipingSelectBeans that corresponds to the
     * available Question source types for the selected question.
     *
     * @return Built list of PipingSelectBeans
     */
    private ArrayList buildSelectQuestionTypes(PipingForm form, SurveyProxy survey) {
        String language = form.getUserLanguage();
        // Prepare the list to be filled into the form
        ArrayList selectList = new ArrayList();
        // Get selected question
        Question question = survey.getQuestionAt(form.getQuestionNo());

        // Scan the question for the tag field elements in the Question text
        ArrayList tags = question.getTagFields();
        if ((tags != null) && (tags.size() > 0)) {
            String prefix = Utilities.getMessage(
                "global.inTextElement", language) + ":" + " ";
            for (int i = 0; i < tags.size(); i++) {
                QuestionTagField field = (QuestionTagField) tags.get(i);
                selectList.add(new PipingSelectBean(
                    prefix + field.getTagString(), "intext" + field.getTagString()));
            }
        }

        // Check if the question has free text on
        if (question.isFreeTextOn()) {
            String text = Utilities.getMessage("question.freeText", language);
            selectList.add(new PipingSelectBean(text, FREE_TEXT_SOURCE));
        }

        // Check matrix, multiple, other, dropdown options
        boolean showMultipleValueDelimiter = false;
        String text;
        switch (question.getQuestionType()) {
            case Question.QUESTION_RATING:
                text = Utilities.getMessage("piping.question.rating", language);
                selectList.add(new PipingSelectBean(text, QUESTION_TYPE_SOURCE));
                break;
            case Question.QUESTION_MATRIX:
                text = Utilities.getMessage("piping.question.matrix", language);
                selectList.add(new PipingSelectBean(text, QUESTION_TYPE_SOURCE));
                break;
            case Question.QUESTION_MULTIPLE:
                // set selection for the union option
                showMultipleValueDelimiter = ((QuestionMultiple) question).getMultipleOn();
                text = Utilities.getMessage("piping.question.multiple", language);
                selectList.add(new PipingSelectBean(text, QUESTION_TYPE_SOURCE,
                    showMultipleValueDelimiter));
                // Check for the other option
                QuestionMultiple questionMultiple = (QuestionMultiple) question;
                if (questionMultiple.hasOtherOption()) {
                    text = Utilities.getMessage("piping.question.multipleOther", language);
                    selectList.add(new PipingSelectBean(text, MULTIPLE_OTHER_SOURCE));
                }
                break;
            case Question.QUESTION_DROPDOWN:
                // Set selection for multiple/union option
                Dropdown dropdown = ((QuestionDropdown) question).getDropdown();
                // A dropdown question with no dropdown object is treated as single-valued.
                showMultipleValueDelimiter = (dropdown != null) && (dropdown.getMultipleOn());
                text = Utilities.getMessage("piping.question.dropdown", language);
                selectList.add(new PipingSelectBean(text, QUESTION_TYPE_SOURCE,
                    showMultipleValueDelimiter));
                break;
            // Type 2 adds its option and falls into the empty default. Types not listed contribute
            // only tags and free text, so the list may be empty.
            case Question.QUESTION_NUMERIC:
                text = Utilities.getMessage("piping.question.numeric", language);
                selectList.add(new PipingSelectBean(text, QUESTION_TYPE_SOURCE));
            default: {
                // Do nothing
            }
        }

        // set the ShowMultipleValueDelimiter flag
        form.setShowMultipleValueDelimiter(showMultipleValueDelimiter);

        return selectList;
    }


    /**
     * Returns the question source type code according to the selected
     * question source type.
     *
     * @return source type code
     */
    private int getSourceTypeCode(PipingForm form) {
        String sourceSelection = form.getQuestionSourceType();
        // A null or unrecognised selection falls back to 2, the question's own answer. Example:
        // "freeText" gives 4, "multOther" gives 3, "intextcity" gives 1.
        if (sourceSelection == null) {
            return 2;
        }
        else if (sourceSelection.equals(FREE_TEXT_SOURCE)) {
            return 4;
        }
        else if (sourceSelection.equals(MULTIPLE_OTHER_SOURCE)) {
            return 3;
        }
        else if (sourceSelection.startsWith(INTEXT_SOURCE_PREFIX)) {
            return 1;
        }
        return 2;
    }


    /**
     * Returns the name of intext element selected if available.
     *
     * @return intext element name or null
     */
    private String getIntextElementName(PipingForm form) {
        String sourceSelection = form.getQuestionSourceType();
        if (sourceSelection == null) {
            return null;
        }

        if (!(sourceSelection.startsWith(INTEXT_SOURCE_PREFIX))) {
            return null;
        }

        // Strips the prefix so that, for example, "intextcity" yields "city". Any value without
        // the prefix gives null, so only intext selections carry an element name.
        return sourceSelection.substring((INTEXT_SOURCE_PREFIX).length());
    }


    private void updateQuestionSourceType(PipingForm form, ArrayList selectOptions) {
        // if no options there -- return
        int optionsSize = selectOptions.size();
        // With no options the stored selection and the matrix cell are both left as they are.
        if (optionsSize == 0) {
            return;
        }

        // first option when new piping, only one option, or the question changed
        boolean showUpdated = form.getIsNewPiping() || (optionsSize == 1) ||
            (form.getQuestionNo() != form.getQuestionNoPrevSelected());
        if (showUpdated) {
            // set questionSourceType field with first(zero index) option.
            PipingSelectBean optionValue = (PipingSelectBean) selectOptions.get(0);
            form.setQuestionSourceType(optionValue.getValue());
        }

        // Reset the selected col and row
        if (form.getQuestionNo() != form.getQuestionNoPrevSelected()) {
            // -1 means no cell chosen. validatePipingForm requires both values to be at least 0
            // for a matrix question's own answer.
            form.setMatrixCellCol(-1);
            form.setMatrixCellRow(-1);
        }
    }


    private void applyDefaultSourceSettings(PipingForm form) {
        // Relies on isPoll having been set from the survey just before this call. Polls default to
        // 4 and surveys to 1.
        if (form.isPoll) {
            form.setPipingSourceType(4);
        }
        else {
            form.setPipingSourceType(1);
        }
        // Default separator used to join several selected values when the question allows more
        // than one.
        form.setMultipleValueDelimiter(", ");
        // Set default cols and rows for possible matrix question
        form.setMatrixCellCol(-1);
        form.setMatrixCellRow(-1);
    }


    /**
     * Validates all the fields in the Piping form depending on the selected
     * source type for the piping
     */
    private ActionMessages validatePipingForm(PipingForm form, SurveyProxy survey) {
        String language = form.getUserLanguage();

        ActionMessages actionMessages = new ActionMessages();

        // Name validation
        if (-1 < StringUtils.indexOfAny(form.getPipingName(), "#\\%<>+&\";")) {
            addFieldError(actionMessages, "global.error.charactersNotAllowed",
                "#, \\, %, <, >, +, &, \", ;", "pipingName");
        }

        switch (form.getPipingSourceType()) {
            case 1:
                // Check if the column and row are selected if required
                boolean isMatrix = (survey.getQuestionAt(form.getQuestionNo())
                    .getQuestionType() == Question.QUESTION_MATRIX);

                // A matrix cell is required only when piping the question's own answer, not its
                // in-text elements or free text.
                boolean questionSource = (getSourceTypeCode(form) == 2);

                boolean cellSelected = ((form.getMatrixCellCol() >= 0) && (form.getMatrixCellRow() >= 0));
                // Check if the required cell is selected
                if (isMatrix && questionSource && !cellSelected) {
                    addFieldError(actionMessages, "piping.error.matrixCellRequired", "notSpesified");
                }
                break;

            case 2:
                // URL parameter name validation
                ActionUtil.validateRequired(actionMessages, "URLParamName",
                    form.getURLParamName(), "piping.url", language);
                break;

            case 3:
                // The attribute name is checked only for invitee data type 3.
                if (form.getInviteeDataType() == 3) {
                    // Invitee data name validation
                    ActionUtil.validateRequired(actionMessages, "inviteeDataName",
                        form.getInviteeDataName(), "piping.invitee.attName", language);
                }
                break;
            // Falls through to the empty default after validating the fixed value.
            case 4:
                // Fixed value validation
                ActionUtil.validateRequired(actionMessages, "fixedValue",
                    form.getFixedValue(), "piping.type.fixedValue", language);

            default: {

                break;
            }
        }

        return actionMessages;
    }


    /**
     * Forwards according to the selected piping source type
     */
    private ActionForward forwardBySourceType(ActionMapping mapping,
                                              PipingForm pipingForm,
                                              HttpServletRequest request,
                                              HttpServletResponse response) {
        ActionForward forward;
        String forwardName;
        switch (pipingForm.getPipingSourceType()) {
            case 1:
                forward = viewSelectQuestionType(
                    mapping, pipingForm, request, response);
                break;
            case 2:
            case 4:
                // Sources 2 and 4 enter their values on the source screen, so validation errors
                // return there.
                int actionType = pipingForm.getIsNewPiping() ? ACTION_NEW : ACTION_EDIT;
                if (pipingForm.getIsSimpleLayout()) {
                    forwardName = pipingForm.getIsNewPiping() ? PIPING_SOURCE_NEW_SIMPLE_VIEW : PIPING_SOURCE_EDIT_SIMPLE_VIEW;
                }
                else {
                    forwardName = pipingForm.getIsNewPiping() ? PIPING_SOURCE_NEW_VIEW : PIPING_SOURCE_EDIT_VIEW;
                }
                populateSuperForm(mapping, pipingForm, request, response, actionType);
                forward = prepareForward(mapping, request, forwardName);
                break;
            case 3:
                forward = viewSelectInviteeDataType(
                    mapping, pipingForm, request, response);
                break;
            // Unknown source types return to the piping list.
            default:
                forward = redirectToPipingList(
                    mapping, request, pipingForm);
        }

        return forward;
    }

}
