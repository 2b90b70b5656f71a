package com.bridalix.survey.view.admin.surveyutil;

import app.strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionValidator;
import com.bridalix.survey.business.QuestionValidator2;
import com.bridalix.survey.business.QuestionValidator3;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TextValidator;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * This action edits or creates a cell in a matrix question.
 */
public class QuestionMatrixCellAction extends QuestionFieldAction {
    public static final String CELL_EDIT_SCREEN = "cellEdit";

    /**
     * Process the specified HTTP request, and create the corresponding HTTP
     * response (or forward to another web component that will create it). Return
     * an {@link ActionForward} instance describing where and how control should
     * be forwarded, or <code>null</code> if the response has already been
     * completed.
     * <p>
     * A different execute function depending on the parameter passed in.
     * 
     * @param mapping
     *            the {@link ActionMapping} used to select this instance
     * @param actionForm
     *            the optional {@link ActionForm} bean for this request (if any)
     * @param request
     *            the HTTP request we are processing
     * @param response
     *            the HTTP response we are creating
     * 
     * @return an {@link ActionForward} instance describing where and how control
     *         should be forwarded.
     * @throws Exception
     */
    public ActionForward execute(ActionMapping mapping, ActionForm actionForm,
                                 HttpServletRequest request, HttpServletResponse response)
                                 throws Exception {
        
        // Runs before the named sub-method is dispatched in super.execute, so the checks below
        // guard every sub-method of this action.
        User user = AdminViewUtils.getCurrentUser(request);
        QuestionFieldForm questionForm = (QuestionFieldForm) actionForm;
        questionForm.setIsSimpleLayout(true);
        
        // A non-null forward means the content-type check has already chosen where the request
        // goes, so nothing below runs.
        ActionForward relatedSurvey = checkModifySurveyByContentType(mapping, questionForm, request, response,
                questionForm.getSurveyId(), false);
        if (relatedSurvey != null) {
            // If we reached here, then a sub action was performed
            return relatedSurvey;
        }               
        
        // Users without feature 34 are logged and sent to the tertiary forward; the survey is
        // never loaded or started for them.
        if (!AccessControl.hasFeatureAccess(user, 34)) {
            logger.info(buildUserLabel(user) + StringTable.get(411295));
            return forwardTertiary(mapping, request, response, questionForm);
        }      
        
        // The survey is loaded, started and checked for responses before any sub-method runs.
        Survey survey = SurveyManager.getSurvey(user, questionForm.getSurveyId());        
        survey.start();        
        AdminViewUtils.hasBranching(user, survey);        
        return super.execute(mapping, actionForm, request, response);
    }

    /**
     * Prepares the questionForm with the existing data of the selected cell
     * and shows the section that allows the user to edit the selected cell.
     * 
     * @param mapping
     *            the {@link ActionMapping} used to select this instance
     * @param actionForm
     *            the optional {@link ActionForm} bean for this request (if any)
     * @param request
     *            the HTTP request we are processing
     * @param response
     *            the HTTP response we are creating
     * 
     * @return an {@link ActionForward} instance describing where and how control
     *         should be forwarded.
     * @throws Exception
     */
    public ActionForward viewEditCell(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
                                      HttpServletResponse response)
                                      throws Exception {
        // Setup Up variables
        User user = AdminViewUtils.getCurrentUser(request);
        // The cast below assumes the question at questionNo is a matrix question; any other type
        // throws ClassCastException.
        QuestionFieldForm questionForm = (QuestionFieldForm) actionForm;
        long surveyId = questionForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        int questionNo = questionForm.getQuestionNo();        
        MatrixQuestion question = (MatrixQuestion) survey.getQuestion(questionNo);

        // Placing existing data into the UI
        super.populateFormEmpty(questionForm, user, survey);
        // Runs after populateFormEmpty, so the cell's own values replace anything that call set
        // for the same fields.
        populateCellForm(questionForm, question);
        populateSuperForm(mapping, questionForm, request, response, -3);

        // The guard skips building the message, with its six StringTable lookups, when info
        // logging is off.
        if (logger.isInfoEnabled())
            logger.info(buildUserLabel(user) + StringTable.get(412271)
                            + questionForm.getColPos() + StringTable.get(412167)
                            + questionForm.getRowPos() + StringTable.get(412175)
                            + questionNo + StringTable.get(146032)
                            + survey.getSessionOwner() + StringTable.get(402707)
                            + surveyId + StringTable.get(336143));

        // This is the same screen key used by copyReusableDropdown and by the validation-failure
        // path in editCell.
        return forwardTo(mapping, request, StringTable.get(412127));
    }

    /**
     * Copy the reusable dropdown selected to this cell and show it in edit mode.
     * 
     * @param mapping
     *            the {@link ActionMapping} used to select this instance
     * @param actionForm
     *            the optional {@link ActionForm} bean for this request (if any)
     * @param request
     *            the HTTP request we are processing
     * @param response
     *            the HTTP response we are creating
     * 
     * @return an {@link ActionForward} instance describing where and how control
     *         should be forwarded.
     * @throws Exception
     */
    public ActionForward copyReusableDropdown(ActionMapping mapping, ActionForm actionForm,
                                              HttpServletRequest request, HttpServletResponse response)
                                              throws Exception {
        // Set up variables
        User user = AdminViewUtils.getCurrentUser(request);
        QuestionFieldForm questionForm = (QuestionFieldForm) actionForm;
        
        // The form is prepared and the same screen is shown whether or not the copy succeeded.
        if (!super.copyReusableDropdown(questionForm, user)) {
            ActionMessages messages = new ActionMessages();
            addHintMessage(messages, StringTable.get(412244));
        }
        prepareFormReturn(questionForm, user);
        populateSuperForm(mapping, questionForm, request, response, -3);

        return forwardTo(mapping, request, StringTable.get(412127));
    }

    /**
     * The button for editing a cell method was pressed. Create or edit the cell
     * and its properties that the user selected and then forward the user on.
     * 
     * @param mapping
     *            the {@link ActionMapping} used to select this instance
     * @param actionForm
     *            the optional {@link ActionForm} bean for this request (if any)
     * @param request
     *            the HTTP request we are processing
     * @param response
     *            the HTTP response we are creating
     * 
     * @return an {@link ActionForward} instance describing where and how control
     *         should be forwarded.
     * @throws Exception
     */
    public ActionForward editCell(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {
        // Set up variables
        User user = AdminViewUtils.getCurrentUser(request);
        QuestionFieldForm questionForm = (QuestionFieldForm) actionForm;
        long surveyId = questionForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        int questionNo = questionForm.getQuestionNo();        
        MatrixQuestion question = (MatrixQuestion) survey.getQuestion(questionNo);
        // Validation messages are produced in the user's language.
        String language = user.getUserInfo().getLanguage();        
        
        // Validation of possible user input errors
        ActionMessages errors = validateCellInput(questionForm, question, language);
        // On any error nothing is saved; the form is refilled and the edit screen is shown again
        // with the messages.
        if (hasAnyMessages(errors)) {
            prepareFormReturn(questionForm, user);
            return forwardWithMessages(mapping, request, StringTable.get(412127), null, errors);
        }

        // No user errors so add the cell or edit existing cell that the user created.
        saveCell(mapping, questionForm, request, user, survey, question);

        if (logger.isInfoEnabled())
            logger.info(buildUserLabel(user)
                            + StringTable.get(412136)
                            + questionForm.getColPos() + StringTable.get(412167)
                            + questionForm.getRowPos() + StringTable.get(412175)
                            + questionNo + StringTable.get(146032)
                            + survey.getSessionOwner() + StringTable.get(402707)
                            + surveyId + StringTable.get(336143));

        return createRedirectWithFlags(mapping, request, StringTable.get(412190), StringTable.get(407715));
    }

    /**
     * Validate this question form to determine if we have any errors in the
     * user's input.
     * 
     * @param questionForm
     *            The questionForm that was posted to the server for validation
     * @param question
     *            The question
     * @param language
     *            The users current language
     * @return Errors if any were found.
     */
    private ActionMessages validateCellInput(QuestionFieldForm questionForm, Question question,
                                             String language) {

        // No cell-specific checks are made; the result is exactly what validateFieldInput returns
        // for the posted fields.
        return super.validateFieldInput(questionForm, question, language);
    }

    /**
     * Add the field into this matrix question based upon the field type that the
     * user selected.
     * 
     * @throws Exception
     */
    private void saveCell(ActionMapping mapping, QuestionFieldForm questionForm, HttpServletRequest request, User user,
                     Survey survey, MatrixQuestion question)
                     throws Exception {

        // Validators are tied to a cell only by position: the add methods below store colPos in
        // minCount and rowPos in maxCount.
        int colPos = questionForm.getColPos();
        int rowPos = questionForm.getRowPos();

        // An empty cell loses all validators at its position, and the position is cleared by
        // passing a null cell.
        if (questionForm.getIsEmpty()) {
            question.getValidators().removeAll(question.getItemsAt(colPos, rowPos));
            question.setSessionId(survey.getSessionId());
            survey.setMatrixCellChecked(question, null, colPos, rowPos);
            return;
        }

        // Setup
        QuestionMatrixCell cell = question.getCell(colPos, rowPos); //Does the field exist?
        ArrayList items = null; //Items for the validators
        // An existing cell object is reused, so it keeps its id and any property not set below.
        if (cell == null) {
            cell = new QuestionMatrixCell();
        }
        cell.setName(questionForm.getNewFieldName());
        // Colours are stripped of HTML characters when saved and encoded again by getEncodedString
        // when shown.
        cell.setBackgroundColor(Util.removeHtmlCharacters(questionForm.getBgColor()));
        // Old validators at this position are removed before the new set is built; without this,
        // every save would add another copy of each rule.
        question.getValidators().removeAll(question.getItemsAt(colPos, rowPos));
        // items starts empty on each save, so checkbox, radio, label and image cells end with no
        // validators. If no type flag is set, the cell keeps its previous type but still loses its
        // rules.
        items = new ArrayList();

        // Add validation to multiple items from standard field types
        if (questionForm.getIsText()) {
            addTextValidators(questionForm, cell, items, colPos, rowPos);
        } else if (questionForm.getIsNumeric()) {
            addNumericValidators(questionForm, cell, items, colPos, rowPos);
        } else if (questionForm.getIsDropdown()) {
            addDropdown(questionForm, user, cell, items, colPos, rowPos);
        } else if (questionForm.getIsCheckbox()) {
            // These type codes must match the cases in populateCellForm: 3 checkbox, 4 radio, 1
            // label, 8 image. The helpers set 5, 6, 7 and 2.
            cell.changeType(3);
        } else if (questionForm.getIsRadio()) {
            cell.changeType(4);
        } else if (questionForm.getIsLabel()) {
            cell.changeType(1);
            cell.setLabel(questionForm.getLabel()); //The label text
            cell.setTextColor(Util.removeHtmlCharacters(questionForm.getLabelColor())); //The text color of the label
        } else if (questionForm.getIsImage()) {
            cell.changeType(8);
            cell.setLabel(questionForm.getImage()); //The image file name
        }

        // Add the saved validations to the question
        question.addValidators(items);        
        survey.setMatrixCellChecked(question, cell, colPos, rowPos);        
        question.setSessionId(survey.getSessionId());        
    }

    /**
     * Convert a field into a questionForm so we can display all of its data.
     * 
     * @param questionForm
     *            The questionForm data.
     * @param question
     *            The question
     */
    private void populateCellForm(QuestionFieldForm questionForm, MatrixQuestion question) {

        int colPos = questionForm.getColPos();
        int rowPos = questionForm.getRowPos();
        // Every type flag is cleared first so that at most one is true after the switch. An
        // unknown cell type leaves all of them false.
        questionForm.setIsText(false); //Textbox
        questionForm.setIsNumeric(false); //Numeric
        questionForm.setIsDropdown(false); 
        questionForm.setIsCheckbox(false);
        questionForm.setIsRadio(false);
        questionForm.setIsLabel(false);
        questionForm.setIsImage(false);
        questionForm.setIsEmpty(false);

        // Variables needed for this method
        QuestionMatrixCell cell = question.getCell(colPos, rowPos); //The cell
        // Either of these may be null; a position can have no cell or no group.
        QuestionMatrixGroup group = question.getGroupAt(colPos, rowPos); //The group

        // Check if we have a cell in this position
        if (cell == null) {
            // With no cell, only the empty flag is set, and the group rules below still apply.
            questionForm.setIsEmpty(true);
        } else
        {
            
            // Get all the cell data
            questionForm.setBgColor(Util.getEncodedString(cell.getBackgroundColor())); //The background color of the cell
            questionForm.setFieldId(cell.getQuestionMatrixCellId());
            questionForm.setNewFieldName(Util.getEncodedString(cell.getName()));
            // May be null; each populate method returns early in that case.
            final ArrayList items = question.getItemsAt(colPos, rowPos); //The validation to this cell            

            // Fill out the questionForm to the required fields that we need to display
            switch (cell.getType()) {
                // Type 5 is a text cell, as set by addTextValidators.
                case 5:
                    populateTextForm(questionForm, cell, items);
                    break;

                // Type 7 is the non-integer numeric cell. addNumericValidators uses it for any
                // numType other than 1, so it reads back as 2.
                case 7: //Numeric field
                    populateNumericForm(questionForm, cell, items, 2);
                    break;

                // Type 6 is the integer numeric cell, numType 1.
                case 6: //Numeric field
                    populateNumericForm(questionForm, cell, items, 1);
                    break;

                case 1:
                    questionForm.setIsLabel(true); //Question to be a label
                    questionForm.setLabel(Util.getEncodedString(cell.getLabel())); //The label text
                    questionForm.setLabelColor(Util.getEncodedString(cell.getTextColor())); //The text color of the label
                    break;

                case 2: //A reusable dropdown
                    populateDropdownForm(questionForm, cell, items);
                    break;

                case 4:
                    questionForm.setIsRadio(true);
                    break;

                case 3:
                    questionForm.setIsCheckbox(true);
                    break;
                    
                case 8:
                    questionForm.setIsImage(true);
                    questionForm.setImage(Util.getEncodedString(cell.getLabel())); //The image file name
                    break;
            }
        }

        // Group types 2 and 4 hide radio and the input field types. Any other group type except 5
        // hides checkbox and the input types. No group, or type 5, hides only radio. These flags
        // are only ever set to true here.
        if (group != null && group.getGroupType() != 5) {
            if (group.getGroupType() == 2 || group.getGroupType() == 4) {
                questionForm.setHideRadio(true);
                questionForm.setHideInputFieldTypes(true);
            } else {
                questionForm.setHideCheckbox(true);
                questionForm.setHideInputFieldTypes(true);
            }
        } else {
            questionForm.setHideRadio(true);
        }
    }

    /**
     * Converts a field into a questionForm so we can display all of its data of
     * type text.
     * 
     * @param questionForm
     *            The questionForm data.
     * @param cell
     *            The question matrix cell
     * @param items
     *            The question validators
     */
    private void populateTextForm(QuestionFieldForm questionForm, QuestionMatrixCell cell, ArrayList items) {
        QuestionValidator2 item;

        questionForm.setIsText(true);
        questionForm.setTextFieldSize(cell.getFieldSize() + "");

        // No validators so can exit now
        if (items == null) {
            return;
        }

        // Go through the validators and fill out the questionForm with them
        for (int i = 0; i < items.size(); i++) {
            // The cast assumes every validator at this position is a QuestionValidator2.
            item = (QuestionValidator2) items.get(i);
            String msg = Util.getEncodedString(item.getErrorMessage());
            switch (item.getDataType()) {
                case 4:
                    questionForm.setTextReq(true);
                    questionForm.setTextReqError(msg);
                    break;

                case 13:
                    questionForm.setTextMinOn(true);
                    questionForm.setTextMinError(msg);
                    // Minimum and maximum length both live in rangeEnd; data type 13 or 8 tells
                    // them apart, as stored by addTextValidators.
                    questionForm.setTextMin(item.getRangeEnd() + "");
                    break;

                case 8:
                    questionForm.setTextMaxOn(true);
                    questionForm.setTextMaxError(msg);
                    questionForm.setTextMax(item.getRangeEnd() + "");
                    break;

                case 17:
                    questionForm.setTextEmail(true);
                    questionForm.setTextEmailError(msg);
                    break;

                case 21:
                    questionForm.setTextDate(true);
                    questionForm.setTextDateError(msg);
                    questionForm.setDatePattern(Util.getEncodedString(item.getTextValue()));
                    break;

                case 25:
                    questionForm.setTextMCOn(true);
                    questionForm.setTextMCError(msg);
                    questionForm.setTextMC(Util.getEncodedString(item.getTextValue()));
                    break;

                case 29:
                    questionForm.setTextREOn(true);
                    questionForm.setTextREError(msg);
                    questionForm.setTextRE(Util.getEncodedString(item.getTextValue()));
                    break;
            }
        }
    }

    /**
     * Converts a field into a questionForm so we can display all of its data of
     * type numeric.
     * 
     * @param questionForm
     *            The questionForm data.
     * @param cell
     *            The question matrix cell
     * @param items
     *            The question validators
     * @param numType
     *            The type of numeric decimal or integer
     */
    private void populateNumericForm(QuestionFieldForm questionForm, QuestionMatrixCell cell, ArrayList items,
                                                int numType) {
        questionForm.setIsNumeric(true);
        questionForm.setNumType(numType);
        questionForm.setNumFieldSize(cell.getFieldSize() + "");

        // No validators so can exit now
        if (items == null) {
            return;
        }
        
        // All is good so get all of the validators
        QuestionValidator2 item;
        for (int i = 0; i < items.size(); i++) {
            item = (QuestionValidator2) items.get(i);
            String msg = Util.getEncodedString(item.getErrorMessage());

            // Fill out the questionForm with each validator
            switch (item.getDataType()) {
                // Case 3 is the must-be-a-number rule that addNumericValidators always adds, so
                // only its message is restored.
                case 3:
                    questionForm.setNumError(msg);
                    break;

                case 7:
                    questionForm.setNumReq(true);
                    questionForm.setNumReqError(msg);
                    break;

                case 11:
                    questionForm.setNumMaxOn(true);
                    questionForm.setNumMaxError(msg);
                    // Integer limits are read from rangeEnd and decimal limits from lowerBound,
                    // for both maximum and minimum, mirroring how addNumericValidators stores
                    // them.
                    if (numType == 1) {
                        questionForm.setNumMax(item.getRangeEnd() + "");
                    } else {
                        questionForm.setNumMax(item.getLowerBound() + "");
                    }
                    break;

                case 15:
                    questionForm.setNumMinOn(true);
                    questionForm.setNumMinError(msg);
                    if (numType == 1) {
                        questionForm.setNumMin(item.getRangeEnd() + "");
                    } else {
                        questionForm.setNumMin(item.getLowerBound() + "");
                    }
                    break;
            }
        }
    }

    /**
     * Fills the dropdown fields from the cell's Dropdown, which is dereferenced without a null
     * check, and restores the required flag from data type 6.
     */
    private void populateDropdownForm(QuestionFieldForm questionForm, QuestionMatrixCell cell, ArrayList items) {

        // Convert and save the reusable dropdown
        questionForm.setIsDropdown(true);        
        Dropdown dropdown = cell.getDropdown();
        questionForm.setDdSortOn(dropdown.getSortOn());
        questionForm.setDdLabel(Util.getEncodedString(dropdown.getDropdownLabel()));
        // Items are read with the same SystemGlobals.getStartTime() argument they were written
        // with in addDropdown.
        questionForm.setDdItems(Util.getEncodedString(dropdown.getDropdownItems(SystemGlobals.getStartTime())));

        // No validators so can exit now
        if (items == null) {            
            return;
        }
        
        // All is good so get all of the validators
        QuestionValidator2 item;
        for (int i = 0; i < items.size(); i++) {
            item = (QuestionValidator2) items.get(i);

            // Fill out the questionForm with each validator
            switch (item.getDataType()) {
                case 6:
                    questionForm.setDdReq(true);
                    questionForm.setDdReqError(Util.getEncodedString(item.getErrorMessage()));
                    break;
            }
        }
    }

    /**
     * Turns the cell into a text cell and adds the validators posted in the
     * questionForm.
     * 
     * @param questionForm
     *            The questionForm data.
     * @param cell
     *            The question matrix cell
     * @param items
     *            The question validators
     * @param colPos
     *            This cell's column position in the question
     * @param rowPos
     *            This cell's row position in the question
     */
    private void addTextValidators(QuestionFieldForm questionForm, QuestionMatrixCell cell, ArrayList items, int colPos,
                            int rowPos) {
        
        // Replace this cell with a text cell
        cell.changeType(5);
        // Utilities.toInt is given 10 as the default size, the same as for numeric cells.
        cell.setFieldSize(Utilities.toInt(questionForm.getTextFieldSize(), 10));
        QuestionValidator2 qv = null; //Used to validate every item

        // Add all the posted validators
        if (questionForm.getTextReq()) {
            // Each data type used here (4, 13, 8, 17, 21, 25, 29) must match a case in
            // populateTextForm, or the rule will not show when the cell is edited again.
            qv = new TextValidator(2, 4);
            qv.setErrorText(questionForm.getTextReqError());
            qv.setMinCount(colPos);
            qv.setMaxCount(rowPos);
            items.add(qv);
        }
        if (questionForm.getTextMinOn()) {
            qv = new TextValidator(2, 13);
            qv.setErrorText(questionForm.getTextMinError());
            // Minimum and maximum length are both kept in rangeEnd, with 0 as the default.
            qv.setRangeEnd(Utilities.toInt(questionForm.getTextMin(), 0));
            qv.setMinCount(colPos);
            qv.setMaxCount(rowPos);
            items.add(qv);
        }
        if (questionForm.getTextMaxOn()) {
            qv = new TextValidator(2, 8);
            qv.setErrorText(questionForm.getTextMaxError());
            qv.setRangeEnd(Utilities.toInt(questionForm.getTextMax(), 0));
            qv.setMinCount(colPos);
            qv.setMaxCount(rowPos);
            items.add(qv);
        }
        if (questionForm.getTextEmail()) {
            qv = new TextValidator(2, 17);
            qv.setErrorText(questionForm.getTextEmailError());
            qv.setMinCount(colPos);
            qv.setMaxCount(rowPos);
            items.add(qv);
        }
        if (questionForm.getTextDate()) {
            qv = new TextValidator(2, 21);
            qv.setErrorText(questionForm.getTextDateError());
            qv.setTextValue(questionForm.getDatePattern());
            qv.setMinCount(colPos);
            qv.setMaxCount(rowPos);
            items.add(qv);
        }
        if (questionForm.getTextMCOn()) {
            qv = new TextValidator(2, 25);
            qv.setErrorText(questionForm.getTextMCError());
            qv.setTextValue(questionForm.getTextMC());
            qv.setMinCount(colPos);
            qv.setMaxCount(rowPos);
            items.add(qv);
        }
        if (questionForm.getTextREOn()) { //REGEX
            qv = new TextValidator(2, 29);
            qv.setErrorText(questionForm.getTextREError());
            qv.setTextValue(questionForm.getTextRE());
            qv.setMinCount(colPos);
            qv.setMaxCount(rowPos);
            items.add(qv);
        }
        
    }

    /**
     * Turns the cell into a numeric cell and adds the validators posted in the
     * questionForm.
     * 
     * @param questionForm
     *            The questionForm data.
     * @param cell
     *            The question matrix cell
     * @param items
     *            The question validators
     * @param colPos
     *            This cell's column position in the question
     * @param rowPos
     *            This cell's row position in the question
     */
    private void addNumericValidators(QuestionFieldForm questionForm, QuestionMatrixCell cell, ArrayList items, int colPos, int rowPos) {
        
        // Replace this cell with a number cell
        int numType = questionForm.getNumType();
        cell.setFieldSize(Utilities.toInt(questionForm.getNumFieldSize(), 10));
        // numType 1 maps to cell type 6 and any other value to 7, so the form reads a decimal cell
        // back as numType 2.
        if (numType == 1) {
            cell.changeType(6);
        } else {
            cell.changeType(7);
        }
        QuestionValidator2 qv = null; //Used to validate every item

        // Add all the posted validators
        qv = new QuestionValidator(1, 3); //All numeric fields must be a number
        qv.setErrorText(questionForm.getNumError());
        qv.setMinCount(colPos);
        qv.setMaxCount(rowPos);
        items.add(qv);
        if (questionForm.getNumReq()) {
            qv = new QuestionValidator(1, 7);
            qv.setErrorText(questionForm.getNumReqError());
            qv.setMinCount(colPos);
            qv.setMaxCount(rowPos);
            items.add(qv);
        }
        if (questionForm.getNumMinOn()) {
            qv = new QuestionValidator(1, 15);
            qv.setErrorText(questionForm.getNumMinError());            
            // Integer bounds go in rangeEnd as a long and decimal bounds in lowerBound as a
            // double, for both minimum and maximum; populateNumericForm reads them the same way.
            if (numType == 1) {
                qv.setRangeEnd(Utilities.toLong(questionForm.getNumMin(), 0L));
            } else {
                qv.setLowerBound(Utilities.toDouble(questionForm.getNumMin(), 0.0));
            }
            qv.setMinCount(colPos);
            qv.setMaxCount(rowPos);
            items.add(qv);
        }
        if (questionForm.getNumMaxOn()) {
            qv = new QuestionValidator(1, 11);
            qv.setErrorText(questionForm.getNumMaxError());
            if (numType == 1) {
                qv.setRangeEnd(Utilities.toLong(questionForm.getNumMax(), 0L));
            } else {
                qv.setLowerBound(Utilities.toDouble(questionForm.getNumMax(), 0.0));
            }
            qv.setMinCount(colPos);
            qv.setMaxCount(rowPos);
            items.add(qv);
        }
        
    }

    /**
     * Convert this field into a dropdown.
     * 
     * @param questionForm
     *            The questionForm data.
     * @param user
     *            The current user
     * @param cell
     *            The question matrix cell
     * @param items
     *            The question validators
     * @param colPos
     *            This cell's column position in the question
     * @param rowPos
     *            This cell's row position in the question
     */
    private void addDropdown(QuestionFieldForm questionForm, User user, QuestionMatrixCell cell,
                            ArrayList items, int colPos, int rowPos) {
        
        // A new Dropdown is built on every save and replaces any the cell already had.
        Dropdown dd = new Dropdown();
        dd.setSortOn(questionForm.getDdSortOn());
        dd.setDropdownLabel(questionForm.getDdLabel());
        dd.setDropdownItems(questionForm.getDdItems(), SystemGlobals.getStartTime());

        // Turn this cell into a dropdown
        cell.changeType(2);
        cell.setDropdown(dd);
        QuestionValidator2 qv = null; //Used to validate every item

        // Add all the posted validators to the field
        if (questionForm.getDdReq()) {
            // Data type 6 is the one populateDropdownForm looks for when restoring the required
            // flag.
            qv = new QuestionValidator3(7, 6);
            qv.setErrorText(questionForm.getDdReqError());
            qv.setMinCount(colPos);
            qv.setMaxCount(rowPos);
            items.add(qv);
        }
        
        // Save this dropdown to be used by other fields
        if (questionForm.getIsDropdown()) {            
            saveReusableDropdown(questionForm, user);            
        }
    }
    
}
