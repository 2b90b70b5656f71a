/*
 * Drives a Struts wizard that creates or edits one piping definition on a survey, keeping every
 * wizard value in the PipingForm between requests and reloading the survey from SurveyManager on
 * each step. execute gates each request, then the superclass runs the requested step. An edit
 * starts in viewEditPiping, which loads stored details into the form. Both new and edited piping
 * then pass through source selection, which branches by source type: question (1) goes through
 * question and question-type steps, invitee data (3) through an invitee-data step, and URL
 * parameter (2) or fixed value (4) save at once. savePiping validates, writes the form into a
 * PipingDetails stored on the survey, and redirects back.
 */
package com.bridalix.survey.view.admin.survey;

import errors.SurveyException;

import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.BitSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Implements Actions for the piping wizard.
 *
 */
public class PipingAction extends AdminDispatchAction {

    /**
     * Forward to the source view for a new piping object, simple layout.
     */
    private static final String FORWARD_SOURCE_NEW_SIMPLE = "pipingSourceNewSimple";

    /**
     * Forward to the source view for an existing piping object, simple layout.
     */
    private static final String FORWARD_SOURCE_EDIT_SIMPLE = "pipingSourceEditSimple";

    /**
     * Forward to the question view for a new piping object, simple layout.
     */
    private static final String FORWARD_QUESTION_NEW_SIMPLE = "pipingQuestionNewSimple";

    /**
     * Forward to the question view for an existing piping object, simple layout.
     */
    private static final String FORWARD_QUESTION_EDIT_SIMPLE = "pipingQuestionEditSimple";

    /**
     * Forward to the question type view for a new piping object, simple layout.
     */
    private static final String FORWARD_QUESTION_TYPE_NEW_SIMPLE = "pipingQuestionTypeNewSimple";

    /**
     * Forward to the question type view for an existing piping object, simple layout.
     */
    private static final String FORWARD_QUESTION_TYPE_EDIT_SIMPLE = "pipingQuestionTypeEditSimple";

    /**
     * Forward to the invitee data type view for a new piping object, simple layout.
     */
    private static final String FORWARD_INVITEE_DATA_TYPE_NEW_SIMPLE = "pipingInviteeDataTypeNewSimple";

    /**
     * Forward to the invitee data type view for an existing piping object, simple layout.
     */
    private static final String FORWARD_INVITEE_DATA_TYPE_EDIT_SIMPLE = "pipingInviteeDataTypeEditSimple";

    /**
     * Forward to the source view for a new piping object.
     */
    private static final String FORWARD_SOURCE_NEW = "pipingSourceNew";

    /**
     * Forward to the source view for an existing piping object.
     */
    private static final String FORWARD_SOURCE_EDIT = "pipingSourceEdit";

    /**
     * Forward to the question view for a new piping object.
     */
    private static final String FORWARD_QUESTION_NEW = "pipingQuestionNew";

    /**
     * Forward to the question view for an existing piping object.
     */
    private static final String FORWARD_QUESTION_EDIT = "pipingQuestionEdit";

    /**
     * Forward to the question type view for a new piping object.
     */
    private static final String FORWARD_QUESTION_TYPE_NEW = "pipingQuestionTypeNew";

    /**
     * Forward to the question type view for an existing piping object.
     */
    private static final String FORWARD_QUESTION_TYPE_EDIT = "pipingQuestionTypeEdit";

    /**
     * Forward to the invitee data type view for a new piping object.
     */
    private static final String FORWARD_INVITEE_DATA_TYPE_NEW = "pipingInviteeDataTypeNew";

    /**
     * Forward to the invitee data type view for an existing piping object.
     */
    private static final String FORWARD_INVITEE_DATA_TYPE_EDIT = "pipingInviteeDataTypeEdit";

    /**
     * Flag for new piping object.
     */
    private static final int MODE_NEW = 1;

    /**
     * Flag for existing piping object.
     */
    private static final int MODE_EDIT = 2;

    private static final String INTEXT_ELEMENT = "intext";

    private static final String FREE_TEXT = "freeText";
    private static final String QUESTION_TYPE_PARAM = "qType";
    private static final String MULT_OTHER = "multOther";

    /**
     * Runs four checks in order, each ending the request early: feature access, then edition, then
     * manage rights on the survey id, then the per-survey access test. Only a request that passes
     * all four starts the survey, sets the form flags and reaches the step method, so every step
     * can assume the user may edit this survey.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        PipingForm pipingForm = (PipingForm)form;
        long surveyId = pipingForm.getSurveyId();

        // Check if access is allowed to feature
        if (!AccessControl.hasFeatureAccess(user, 61)) {
            logger.info(buildUserLabel(user) + I.I_2.I(430924));
            return forwardTertiary(mapping, request, response, pipingForm);
        }

        // Check if at the appropriate level of Global Control
        if (!SystemGlobals.hasEdition(2)) {
            return forwardAlternate(mapping, request, response, pipingForm);
        }

        // Check if user can view it
        if (!canManageObject(user, surveyId, 2)) {
            // The survey name is looked up only to make the denial log line readable.
            String surveyName = LookupCache.lookup(3, surveyId);
            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + I.I_2.I(430960) + surveyName + I.I_2.I(387533) + surveyId + I.I_2.I(411481));
            }
            return forwardTertiary(mapping, request, response, pipingForm);
        }

        // Check that the user has rights to modify this survey
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        if (AdminViewUtils.isAccessDenied(user, survey)) {
            return forwardPrimary(mapping, request, response, pipingForm);
        }

        survey.start();

        pipingForm.setConfirmExit(true);

        // The form's isPoll flag copies survey.isDirty(); setDefaultSourceType later reads it to
        // choose fixed value as the default source.
        pipingForm.setIsPoll(survey.isDirty());

        return super.execute(mapping, form, request, response);
    }

    /**
     * Leaves the wizard with a redirect built from the survey id and layout flag; cancelled does
     * the same, so nothing in the form is saved.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        PipingForm pipingForm = (PipingForm)form;
        return createUrl(mapping, request, pipingForm);
    }

    public ActionForward cancelled(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        PipingForm pipingForm = (PipingForm)form;
        return createUrl(mapping, request, pipingForm);
    }

    /**
     * Loads the stored piping named in the form, then marks the form as an edit so
     * viewSelectPipingSource keeps the loaded source type instead of resetting it to the default.
     */
    public ActionForward viewEditPiping(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        PipingForm pipingForm = (PipingForm)form;
        User user = AdminViewUtils.getCurrentUser(request);
        Survey survey = SurveyManager.getSurvey(user, pipingForm.getSurveyId());

        fillFormFromPiping(pipingForm, survey);

        pipingForm.setIsNewPiping(false);

        return viewSelectPipingSource(mapping, form, request, response);
    }

    /**
     * Shows the source step. A new piping gets default source type, delimiter and unset matrix
     * cells first; an edit keeps the values already in the form. The view is one of four, chosen
     * by simple layout and by new or edit.
     */
    public ActionForward viewSelectPipingSource(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        PipingForm pipingForm = (PipingForm)form;
        User user = AdminViewUtils.getCurrentUser(request);
        long surveyId = pipingForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // Recomputed here because this step can be reached without viewEditPiping, and
        // setDefaultSourceType below depends on it.
        pipingForm.setIsPoll(survey.isDirty());

        // If this is a new piping source
        String view;
        if (pipingForm.getIsNewPiping()) {
            setDefaultSourceType(pipingForm);
            populateSuperForm(mapping, pipingForm, request, response, MODE_NEW);
            logger.info(buildUserLabel(user) + I.I_2.I(430803) + survey.getSessionOwner() + I.I_2.I(402707) + surveyId + I.I_2.I(336143));
        } else {
            // Editing existing piping source
            populateSuperForm(mapping, pipingForm, request, response, MODE_EDIT);
            logger.info(buildUserLabel(user) + I.I_2.I(430864) + pipingForm.getPipingName() + I.I_2.I(429481) + survey.getSessionOwner() + I.I_2.I(402707) + surveyId + I.I_2.I(336143));
        }

        // Each later step picks its view with the same layout-then-new/edit pattern, so a new
        // layout needs matching forwards in every step.
        view = null;
        if (pipingForm.getIsSimpleLayout()) {
            view = pipingForm.getIsNewPiping() ? I.I_2.I(430656) : I.I_2.I(430678);
        } else {
            view = pipingForm.getIsNewPiping() ? I.I_2.I(429817) : I.I_2.I(429833);
        }

        return forwardTo(mapping, request, view);
    }

    /**
     * Handles the submitted source step. For a new piping the name is validated first, and on
     * failure the source step is shown again with the messages. Otherwise the source type decides
     * the next step.
     */
    public ActionForward processSelectPipingSource(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        PipingForm pipingForm = (PipingForm)form;
        User user = AdminViewUtils.getCurrentUser(request);
        Survey survey = SurveyManager.getSurvey(user, pipingForm.getSurveyId());

        // If this is a new piping source, ensure the name is valid
        if (pipingForm.getIsNewPiping()) {
            // Name validation is skipped for edits, whose name already exists on the survey.
            ActionMessages newErrs = SurveyFieldValidator.validateName(survey, I.I_2.I(430645), pipingForm.getPipingName(), true, user.getUserInfo().getLanguage());
            if (hasAnyMessages(newErrs)) {
                populateSuperForm(mapping, pipingForm, request, response, pipingForm.getIsNewPiping() ? MODE_NEW : MODE_EDIT);
                String view = null;
                if (pipingForm.getIsSimpleLayout()) {
                    view = pipingForm.getIsNewPiping() ? I.I_2.I(430656) : I.I_2.I(430678);
                } else {
                    view = pipingForm.getIsNewPiping() ? I.I_2.I(429817) : I.I_2.I(429833);
                }

                return forwardWithMessages(mapping, request, view, null, newErrs);
            }
        }

        populateSuperForm(mapping, pipingForm, request, response, MODE_NEW);
        logger.info(buildUserLabel(user) + I.I_2.I(430701) + survey.getSessionOwner() + I.I_2.I(402707) + pipingForm.getSurveyId() + I.I_2.I(336143));

        // URL parameter and fixed value need no further input, so they go straight to savePiping,
        // which validates the single field and may send the user back. An unknown type only logs a
        // warning and forwards to a fixed view.
        switch (pipingForm.getPipingSourceType()) {
            case 1: // question
                return viewSelectQuestion(mapping, form, request, response);
            case 3: // invitee data
                return viewSelectInviteeDataType(mapping, form, request, response);
            case 4: // fixed value
            case 2: // URL parameter
                return savePiping(mapping, form, request, response);
            default:
                logger.warn(buildUserLabel(user) + I.I_2.I(430746) + pipingForm.getPipingSourceType() + I.I_2.I(427038) + survey.getSessionOwner() + I.I_2.I(387533) + pipingForm.getSurveyId() + I.I_2.I(336143));
                return forwardTo(mapping, request, I.I_2.I(430790));
        }
    }

    /**
     * Shows the list of survey questions, with the question already chosen in the form
     * pre-selected.
     */
    public ActionForward viewSelectQuestion(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        PipingForm pipingForm = (PipingForm)form;
        User user = AdminViewUtils.getCurrentUser(request);
        Survey survey = SurveyManager.getSurvey(user, pipingForm.getSurveyId());

        // Initialize select set
        BitSet selectSet = new BitSet();
        // questionNo is one-based and 0 means none chosen, while BitSet is zero-based. For
        // example, question 3 sets bit 2, and 0 leaves the set empty.
        if (pipingForm.getQuestionNo() > 0) {
            selectSet.set(pipingForm.getQuestionNo() - 1);
        }
        addSelectQuestions(pipingForm, survey, selectSet);

        // Populate super form. No matter doing new piping or edit piping.
        populateSuperForm(mapping, pipingForm, request, response, (pipingForm.getIsNewPiping()) ? MODE_NEW : MODE_EDIT);

        logger.info(buildUserLabel(user) + I.I_2.I(430511) + pipingForm.getPipingName() + I.I_2.I(429481) + survey.getSessionOwner() + I.I_2.I(402707) + pipingForm.getSurveyId() + I.I_2.I(336143));

        // Forward to appropriate view
        String view = null;
        if (pipingForm.getIsSimpleLayout()) {
            view = pipingForm.getIsNewPiping() ? I.I_2.I(430559) : I.I_2.I(430583);
        } else {
            view = pipingForm.getIsNewPiping() ? I.I_2.I(430608) : I.I_2.I(430626);
        }
        return forwardTo(mapping, request, view);
    }

    /**
     * Builds the source choices offered for the chosen question, picks a default among them, adds
     * matrix cells for a matrix question and shows the question-type step.
     */
    public ActionForward viewSelectQuestionType(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        PipingForm pipingForm = (PipingForm)form;
        User user = AdminViewUtils.getCurrentUser(request);
        Survey survey = SurveyManager.getSurvey(user, pipingForm.getSurveyId());

        ArrayList selectQuestionTypes = buildSelectQuestionTypes(pipingForm, survey);
        pipingForm.setSelectQuestionTypeList(selectQuestionTypes);
        pipingForm.setSelectQuestionTypeListSize(selectQuestionTypes.size());
        // Must run before questionNoPrevSelected is updated below, because it compares the current
        // question with the one chosen on the previous pass to decide whether to reset the source
        // choice and matrix cells.
        applyDefaultQuestionSource(pipingForm, selectQuestionTypes);

        // Save matrix cells if this is a matrix question
        Question question = survey.getQuestion(pipingForm.getQuestionNo());
        boolean isMultiOption = selectQuestionTypes.size() == 1;
        boolean isMatrix = question.getType() == 4;
        boolean showDelimiter = pipingForm.getShowMultipleValueDelimiter();
        if (isMatrix) {
            // Type 4 is treated as matrix here and in validatePiping, which then requires a cell.
            pipingForm.setMatrixCells(AdminViewUtils.buildMatrixCells((MatrixQuestion)question, pipingForm.getUserLanguage()));
        }

        // Records the question now shown so that a later pass can tell whether the user picked a
        // different question.
        pipingForm.setQuestionNoPrevSelected(pipingForm.getQuestionNo());

        // Populate super form.
        populateSuperForm(mapping, pipingForm, request, response, (pipingForm.getIsNewPiping()) ? MODE_NEW : MODE_EDIT);

        logger.info(buildUserLabel(user) + I.I_2.I(430356) + pipingForm.getPipingName() + I.I_2.I(429481) + survey.getSessionOwner() + I.I_2.I(402707) + pipingForm.getSurveyId() + I.I_2.I(336143));

        // Forward to appropriate view
        String view = null;
        if (pipingForm.getIsSimpleLayout()) {
            view = pipingForm.getIsNewPiping() ? I.I_2.I(430409) : I.I_2.I(430437);
        } else {
            view = pipingForm.getIsNewPiping() ? I.I_2.I(430466) : I.I_2.I(430488);
        }
        return forwardTo(mapping, request, view);
    }

    /**
     * An invitee data type of 0 means not yet chosen, so it defaults to 1. Any stored type is
     * kept.
     */
    public ActionForward viewSelectInviteeDataType(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        PipingForm pipingForm = (PipingForm)form;
        User user = AdminViewUtils.getCurrentUser(request);
        if (pipingForm.getInviteeDataType() == 0) {
            pipingForm.setInviteeDataType(1);
        }

        // Get the survey just for logging purpose
        Survey survey = SurveyManager.getSurvey(user, pipingForm.getSurveyId());
        logger.info(buildUserLabel(user) + I.I_2.I(430192) + pipingForm.getPipingName() + I.I_2.I(429481) + survey.getSessionOwner() + I.I_2.I(402707) + pipingForm.getSurveyId() + I.I_2.I(336143));

        String view = null;
        if (pipingForm.getIsSimpleLayout()) {
            view = pipingForm.getIsNewPiping() ? I.I_2.I(430242) : I.I_2.I(430273);
        } else {
            view = pipingForm.getIsNewPiping() ? I.I_2.I(430305) : I.I_2.I(430330);
        }

        return forwardTo(mapping, request, view);
    }

    /**
     * Validates only the fields of the chosen source type. On errors it saves the messages and
     * re-shows the step for that type. Otherwise it builds or fetches the details, copies the form
     * into them, stores them on the survey and redirects.
     */
    public ActionForward savePiping(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        PipingForm pipingForm = (PipingForm)form;
        User user = AdminViewUtils.getCurrentUser(request);
        Survey survey = SurveyManager.getSurvey(user, pipingForm.getSurveyId());

        ActionMessages errors = validatePiping(pipingForm, survey);
        if (hasAnyMessages(errors)) {
            saveMessages2(request, null, errors);
            return forwardBySourceType(mapping, pipingForm, request, response);
        }

        PipingDetails piping = null;
        // New piping gets a fresh details object. An edit updates the object already stored under
        // the form's piping name, so fields of other source types keep their old values.
        if (pipingForm.getIsNewPiping()) {
            piping = new PipingDetails();
            piping.setSourceName(pipingForm.getNewPipingName());
        } else {
            piping = survey.getPipingDetails(pipingForm.getPipingName());
        }

        copyFormToDetails(pipingForm, survey, piping);

        // Storing on the survey happens only after the copy, so a SurveyException from
        // copyFormToDetails leaves the survey without the new details.
        survey.setPipingDetails(piping);
        logger.info(buildUserLabel(user) + I.I_2.I(430165) + pipingForm.getPipingName() + I.I_2.I(429481) + survey.getSessionOwner() + I.I_2.I(402707) + pipingForm.getSurveyId() + I.I_2.I(336143));

        return createSurveyRedirect(mapping, request, pipingForm);
    }

    /**
     * Fills page actions, breadcrumbs, object navigation and header for the full layout. For the
     * simple layout it returns before touching anything.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int mode) throws Exception {

        // If it is the simple interface, do nothing
        PipingForm pipingForm = (PipingForm)form;
        if (pipingForm.getIsSimpleLayout()) {
            return;
        }

        String title = null, description = null;

        long surveyId = pipingForm.getSurveyId();
        // The survey is loaded as the guest user, not the current user, only to read its owner
        // name and dirty flag for the page.
        Survey survey = SurveyManager.getSurvey(SystemGlobals.getGuestUser(), surveyId);
        String theName = survey.getSessionOwner();
        String[][] params = { {I.I_2.I(-23318), surveyId + ""} };
        // The page-action set differs by the survey's dirty flag.
        loadPageActions(mapping, form, request, survey.isDirty() ? I.I_2.I(429990) : I.I_2.I(430001), params);
        loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 2, 10);
        loadObjectNavigation(mapping, form, request, surveyId);

        // A new piping titles the page with the survey owner name, and an edit with the piping
        // name. An unknown mode only logs, leaving the header unset.
        switch (mode) {
            case MODE_NEW:
                title = I.I_2.I(430014);
                description = I.I_2.I(430046);
                setPageHeader(form, title, description, theName);
                break;
            case MODE_EDIT:
                title = I.I_2.I(430057);
                description = I.I_2.I(430090);
                setPageHeader(form, title, description, pipingForm.getPipingName());
                break;
            default:
                logger.warn(I.I_2.I(430109) + mode);
        }
    }

    /**
     * Reverses copyFormToDetails: each PipingDetails field reused for another purpose is read back
     * into the matching form field. Both methods must change together. If no details exist under
     * the name, the form is left untouched.
     */
    private void fillFormFromPiping(PipingForm form, Survey survey) {
        PipingDetails piping = survey.getPipingDetails(form.getPipingName());
        if (piping == null) {
            return;
        }

        form.setPipingSourceType(piping.getSourceType());
        form.setQuestionNo(Utilities.getQuestionIndex(survey, piping.getQuestionId()));
        form.setQuestionNoPrevSelected(form.getQuestionNo());

        form.setIntextElementName(piping.getText());
        // Start and end index hold the matrix column and row, set to -1 when no cell is chosen.
        form.setMatrixCellCol(piping.getStartIndex());
        form.setMatrixCellRow(piping.getEndIndex());

        // For a URL parameter source the parameter name is kept in the default value field.
        // Likewise order and format hold invitee data type and name, and fallback holds the fixed
        // value.
        form.setURLParamName(piping.getDefaultValue());

        form.setInviteeDataType(piping.getOrder());
        form.setInviteeDataName(piping.getFormat());

        form.setFixedValue(piping.getFallback());

        form.setResourceName(piping.getSourceName());

        // The stored index is turned back into the combo value that resolveSourceKind reads. Kind
        // 1 appends the stored text to the prefix, so index 1 with text "T7" becomes prefix plus
        // "T7", which resolveSourceKind maps to 1 and getQuestionSourceId to "T7". An index
        // outside 1 to 4 leaves the combo value unchanged.
        if (piping.getSourceType() == 1) {
            int start = piping.getIndex();
            form.setMultipleValueDelimiter(piping.getListSeparator());
            switch (start) {
                case 1:
                    form.setQuestionSourceType(I.I_2.I(429935) + piping.getText());
                    break;
                case 2:
                    form.setQuestionSourceType(I.I_2.I(429961));
                    break;
                case 3:
                    form.setQuestionSourceType(I.I_2.I(429951));
                    break;
                case 4:
                    form.setQuestionSourceType(I.I_2.I(429942));
                    break;
            }
        }
    }

    /**
     * Copies the form values into the piping details.
     *
     * @param form Struts form.
     * @param survey Survey the piping belongs to.
     * @param piping Piping object to save.
     * @throws SurveyException If copying from the form fails.
     */
    private void copyFormToDetails(PipingForm form, Survey survey, PipingDetails piping) throws SurveyException {
        // Only the fields of the chosen source type are written, using the same field reuse that
        // fillFormFromPiping reads.
        piping.setSourceType(form.getPipingSourceType());

        if (form.getIsNewPiping()) {
            piping.setSourceName(form.getPipingName());
        }

        switch (form.getPipingSourceType()) {
            case 1: // question
                // Stores the question's id rather than its position, and fillFormFromPiping
                // converts it back to a position, so the piping still points at the same question
                // after reordering.
                piping.setQuestionId(survey.getQuestion(form.getQuestionNo()).getId());
                piping.setIndex(resolveSourceKind(form));
                piping.setText(getQuestionSourceId(form));
                piping.setStartIndex(form.getMatrixCellCol());
                piping.setEndIndex(form.getMatrixCellRow());
                piping.setListSeparator(form.getMultipleValueDelimiter());
                break;
            case 2: // URL parameter
                piping.setDefaultValue(form.getURLParamName());
                break;
            case 3: // invitee data
                piping.setOrder(form.getInviteeDataType());
                piping.setFormat(form.getInviteeDataName());
                break;
            case 4: // fixed value
                piping.setFallback(form.getFixedValue());
                break;
        }
    }

    /**
     * The bit set marks which row of the question table starts selected.
     */
    private void addSelectQuestions(PipingForm form, Survey survey, BitSet selectSet) {
        TableBean selectQuestions = AdminTableBuilder.buildOptionRowsTable(survey, selectSet, false, false, form.getUserLanguage());
        selectQuestions.setAttribute2(I.I_2.I(429967));
        form.setSelectQuestions(selectQuestions);
    }

    /**
     * Builds the same survey id and layout parameters as createUrl but returns through
     * createRedirectWithTwoParams with an extra key, used after a successful save.
     */
    private ActionForward createSurveyRedirect(ActionMapping mapping, HttpServletRequest request, PipingForm form) {
        String[][] params = { { I.I_2.I(-23318), form.getSurveyId() + "" }, { I.I_2.I(386316), form.getIsSimpleLayout() + "" } };
        String url = Util.createUrl(mapping, I.I_2.I(406521), params);
        return createRedirectWithTwoParams(mapping, request, url, I.I_2.I(429579));
    }

    private ActionForward createUrl(ActionMapping mapping, HttpServletRequest request, PipingForm form) {
        String[][] params = { { I.I_2.I(-23318), form.getSurveyId() + "" }, { I.I_2.I(386316), form.getIsSimpleLayout() + "" } };
        return createRedirect(mapping, request, I.I_2.I(406521), params);
    }

    /**
     * Builds the source choices in a fixed order: one entry per tag field, then fixed value if the
     * question has one, then one type-specific entry. Option questions (type 3) with an other
     * option get one more entry. Because applyDefaultQuestionSource defaults to the first entry, a
     * question with tag fields defaults to its first tag. Types other than 1 to 5 add no
     * type-specific entry.
     */
    private ArrayList buildSelectQuestionTypes(PipingForm form, Survey survey) throws Exception {
        String language = form.getUserLanguage();
        ArrayList options = new ArrayList();
        Question question = survey.getQuestion(form.getQuestionNo());

        // Adding the tag fields of the question.
        ArrayList tagFields = question.getTagFields();
        if (tagFields != null && tagFields.size() > 0) {
            String name = Utilities.translate(I.I_2.I(203310), language) + I.I_2.I(1718) + I.I_2.I(1594);
            for (int i = 0; i < tagFields.size(); i++) {
                QuestionTagField tagBean = (QuestionTagField)tagFields.get(i);
                // The value is the prefix plus the tag id, the form that resolveSourceKind maps to
                // kind 1 and getQuestionSourceId strips back to the id.
                options.add(new PipingSelectBean(name + tagBean.getTagId(), I.I_2.I(429935) + tagBean.getTagId()));
            }
        }

        // Adding default value(fixed value) if question has
        if (question.hasFixedValue()) {
            String name = Utilities.translate(I.I_2.I(391593), language);
            options.add(new PipingSelectBean(name, I.I_2.I(429942)));
        }

        // Stays false unless an option question reports random order or a dropdown has multiple
        // selection on. The result is stored on the form so the view shows the delimiter field
        // only then.
        boolean showDelimiter = false;
        // Adding different data types according to question type
        switch (question.getType()) {
            case 1:
                String name = Utilities.translate(I.I_2.I(391442), language);
                options.add(new PipingSelectBean(name, I.I_2.I(429961)));
                break;
            case 2:
                name = Utilities.translate(I.I_2.I(391465), language);
                options.add(new PipingSelectBean(name, I.I_2.I(429961)));
                break;
            case 3:
                OptionQuestion os = (OptionQuestion)question;
                showDelimiter = os.isRandomOrder();
                name = Utilities.translate(I.I_2.I(391489), language);
                options.add(new PipingSelectBean(name, I.I_2.I(429961), showDelimiter));

                if (os.hasOtherOption()) {
                    name = Utilities.translate(I.I_2.I(391611), language);
                    options.add(new PipingSelectBean(name, I.I_2.I(429951)));
                }
                break;
            case 4: // matrix
                name = Utilities.translate(I.I_2.I(391539), language);
                options.add(new PipingSelectBean(name, I.I_2.I(429961)));
                break;
            case 5: // dropdown
                DropdownQuestion dropdownQuestion = (DropdownQuestion)question;
                Dropdown dropdown = dropdownQuestion.getDropdown();
                // Decided if the multi-select drop down
                showDelimiter = dropdown != null && dropdown.getMultipleOn();
                name = Utilities.translate(I.I_2.I(391514), language);
                options.add(new PipingSelectBean(name, I.I_2.I(429961), showDelimiter));
                break;
        }
        form.setShowMultipleValueDelimiter(showDelimiter);

        return options;
    }

    /**
     * Convert the question source combo from text to a known int value.
     * @return Value for the question source.
     */
    private int resolveSourceKind(PipingForm form) {
        String sourceType = form.getQuestionSourceType();

        if (sourceType == null) {
            return 2;
        } else if (sourceType.equals(I.I_2.I(429942))) {
            return 4;
        } else if (sourceType.equals(I.I_2.I(429951))) {
            return 3;
        } else if (sourceType.startsWith(I.I_2.I(429935))) {
            return 1;
        }
        return 2;
    }

    /**
     * Extract the question source text from the combo source value.
     * @return Question source text.
     */
    private String getQuestionSourceId(PipingForm form) {
        String sourceType = form.getQuestionSourceType();

        if (sourceType == null) {
            return null;
        } else if (!sourceType.startsWith(I.I_2.I(429935))) {
            return null;
        }
        return sourceType.substring(I.I_2.I(429935).length());
    }

    /**
     * Defaults the source choice to the first entry when the piping is new, when only one choice
     * exists, or when the question changed since the last pass; otherwise the user's earlier
     * choice is kept. An empty list leaves the form unchanged. Matrix cells reset to -1 only on a
     * question change, since cells of another question would not apply.
     */
    private void applyDefaultQuestionSource(PipingForm form, ArrayList selectQuestionTypes) {
        int listSize = selectQuestionTypes.size();
        if (listSize == 0) {
            return;
        }

        // Set default value for select question type
        boolean isNewPiping = form.getIsNewPiping();
        boolean isOnlyOneOption = (listSize == 1);
        boolean isNewQuestionSelected = form.getQuestionNo() != form.getQuestionNoPrevSelected();

        boolean defaultSourceType = isNewPiping || isOnlyOneOption || isNewQuestionSelected;
        if (defaultSourceType) {
            form.setQuestionSourceType(((PipingSelectBean)selectQuestionTypes.get(0)).getValue());
        }

        // Default matrix cell
        if (isNewQuestionSelected) {
            form.setMatrixCellCol(-1);
            form.setMatrixCellRow(-1);
        }
    }

    /**
     * Used only for new piping. A form whose poll flag is set defaults to fixed value (4) and any
     * other to question (1). The -1 cells count as not chosen in validatePiping.
     */
    private void setDefaultSourceType(PipingForm form) {
        if (form.isPoll) {
            form.setPipingSourceType(4);
        } else {
            form.setPipingSourceType(1);
        }
        // Set default form field for MX question type. Put -1 to indicate
        // that the values are not initialized.
        form.setMultipleValueDelimiter(I.I_2.I(186523));
        form.setMatrixCellCol(-1);
        form.setMatrixCellRow(-1);
    }

    /*
     * Validates the form fields required by the selected piping source type.
     */
    private ActionMessages validatePiping(PipingForm form, Survey survey) throws SurveyException {
        String language = form.getUserLanguage();
        ActionMessages errors = new ActionMessages();
        switch (form.getPipingSourceType()) {
            case 1:
                // A cell is required if the question is a matrix and the
                // source kind is 2.
                boolean isMX = survey.getQuestion(form.getQuestionNo()).getType() == 4;
                int qSource = resolveSourceKind(form);
                boolean isOptionText = qSource == 2;
                boolean isCellSelected = (form.getMatrixCellCol() >= 0 && form.getMatrixCellRow() >= 0);
                if (isMX && isOptionText && !isCellSelected) {
                    addReversedMessage(errors, I.I_2.I(429850), I.I_2.I(429882));
                }
                break;
            case 2:
                AdminViewUtils.validateRequired(errors, I.I_2.I(429922), form.getURLParamName(), I.I_2.I(392386), language);
                break;
            case 3:
                // The invitee data name is required only for invitee data type 3.
                if (form.getInviteeDataType() == 3) {
                    AdminViewUtils.validateRequired(errors, I.I_2.I(429895), form.getInviteeDataName(), I.I_2.I(391893), language);
                }
                break;
            case 4:
                AdminViewUtils.validateRequired(errors, I.I_2.I(429911), form.getFixedValue(), I.I_2.I(392460), language);
                break;
        }
        return errors;
    }

    /**
     * Re-shows the step where a failed save's fields were entered. Question sources return to the
     * question-type step, URL parameter and fixed value return to the source step, and invitee
     * data returns to its own step. Any other type leaves the wizard through createUrl.
     */
    private ActionForward forwardBySourceType(ActionMapping mapping, PipingForm pipingForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        switch (pipingForm.getPipingSourceType()) {
            case 1:
                return viewSelectQuestionType(mapping, pipingForm, request, response);
            case 2:
            case 4: {
                int modes = pipingForm.getIsNewPiping() ? MODE_NEW : MODE_EDIT;
                String viewName = pipingForm.getIsNewPiping() ? I.I_2.I(429817) : I.I_2.I(429833);
                populateSuperForm(mapping, pipingForm, request, response, modes);
                return forwardTo(mapping, request, viewName);
            }
            case 3:
                return viewSelectInviteeDataType(mapping, pipingForm, request, response);
        }
        return createUrl(mapping, request, pipingForm);
    }
}
