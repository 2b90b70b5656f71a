/*
 * Handles the admin screens for editing one cell of a matrix question in a survey. Every request
 * first passes execute. It checks survey modification rights and a plugin feature, then locks the
 * survey and refreshes branching state before the inherited execute runs the requested handler.
 * viewEditCell loads an existing cell into the shared QuestionFieldForm, editCell validates that
 * form and writes it back, and copyReusableDropdown refills the dropdown fields. The form carries
 * the cell type as a set of boolean flags plus per-type fields. populateFormFromCell reads these
 * out of the cell and its validators, and saveCell turns them back into a cell and a fresh
 * validator list keyed by column and row.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorDropdown;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.ValidatorText;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class QuestionMatrixCellAction extends QuestionFieldAction {
    /**
     * Forward name of the cell edit screen; each handler here that stays on or returns to the edit
     * page forwards through it.
     */
    public static final String CELL_EDIT_SCREEN = "cellEdit";
    
    /**
     * Gate for every request to this action. A non-null forward from the modification check ends
     * the request, and users without the feature get the no-access page. Only otherwise is the
     * survey locked and the request handed to the inherited execute.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
                HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        
        QuestionFieldForm fieldForm = (QuestionFieldForm)form;
        // Set before the checks, so the flag is already on the form when any page returned below
        // is prepared, including the no-access page.
        fieldForm.setIsSimpleLayout(true);
        
        // A non-null result is a forward already prepared by the check and is returned unchanged.
        ActionForward forward = checkModifySurveyByContentType(mapping, fieldForm, request, response, fieldForm.getSurveyId(), false);
        if (forward != null) {
            return forward;
        }
        // 34: feature to edit question screens
        if (AccessControl.hasPluginFeatureAccess(user, 34)) {
            SurveyProxy survey = SurveyManager2.getSurvey(user, fieldForm.getSurveyId());
            
            // The lock and the branching update run before super.execute, so they are in place for
            // whichever handler method runs afterwards.
            survey.acquireLock();
            ActionUtil.updateBranchingState(user, survey);  
            
            return super.execute(mapping, form, request, response);
        }
        else {
            // Denied users are logged and sent to the no-access page without the survey being
            // loaded or locked.
            log.info(getLogStartText(user) + "does not have feature access to edit question screens");
            return prepareNoAccessPage(mapping, request, response, fieldForm);
        }
    }
    
    /**
     * Opens the edit screen for the cell at the form's column and row, inside the matrix question
     * at the form's question number.
     */
    public ActionForward viewEditCell(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
                HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        
        QuestionFieldForm fieldForm = (QuestionFieldForm)form;
        
        long surveyId = fieldForm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        
        int questionNo = fieldForm.getQuestionNo();
        
        // The cast requires the question at this position to be a matrix; any other question type
        // fails here with a ClassCastException.
        QuestionMatrix matrix = (QuestionMatrix)survey.getQuestionAt(questionNo);
        
        // Order matters: the form is first reset to empty values and then filled from the cell, so
        // fields the cell does not set stay at their empty values.
        populateFormEmpty(fieldForm, user, survey);
        populateFormFromCell(fieldForm, matrix);
        populateSuperForm(mapping, fieldForm, request, response, -3);
        // The title shows the row one-based, after the column name from getColumnName: rowPos 0
        // appears as 1 and rowPos 4 as 5.
        fieldForm.setResourceName(Utilities.getMessage("matrix.cell.title", user.getPreferences().getLanguage()) + " " + 
                Utilities.getColumnName(fieldForm.getColPos(), true) + (fieldForm.getRowPos() + 1));

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + 
                        "goes to edit matrix cell (col: " + fieldForm.getColPos() + ", row: " + fieldForm.getRowPos() + ") in question " + 
                        questionNo + " in survey " + survey.getSurveyName() + "' (id " + surveyId + ")");
        }
        
        return prepareForward(mapping, request, CELL_EDIT_SCREEN);
    }
    
    /**
     * Refills the dropdown fields from a reusable dropdown through the inherited overload of the
     * same name, then shows the cell screen again without saving anything.
     */
    public ActionForward copyReusableDropdown(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
                HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);

        QuestionFieldForm fieldForm = (QuestionFieldForm)form;
        
        if (!copyReusableDropdown(fieldForm, user)) {
            addSystemWarningMessage(new ActionMessages(), "question.dropdown.notFound");
        }
        
        // Re-marks the form as a matrix cell so the redisplayed screen stays in cell mode.
        fieldForm.setIsMatrixCell(true);
        prepareFormReturn(fieldForm, user);
        populateSuperForm(mapping, fieldForm, request, response, -3);

        return prepareForward(mapping, request, CELL_EDIT_SCREEN);
    }
    
    /**
     * Validates the submitted cell. On field errors the edit screen is shown again with the
     * messages. Otherwise the cell is saved, and the confirmation page runs a script that makes
     * the opening window submit 'refreshQuestion' and then closes this window.
     */
    public ActionForward editCell(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
                HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        
        QuestionFieldForm fieldForm = (QuestionFieldForm)form;
        
        long surveyId = fieldForm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        
        int questionNo = fieldForm.getQuestionNo();
        
        QuestionMatrix matrix = (QuestionMatrix)survey.getQuestionAt(questionNo);
        
        // Validation runs against the stored matrix before anything is saved.
        ActionMessages messages = validateCellInput(fieldForm, survey, matrix, user.getPreferences().getLanguage());
        if (fieldErrorsExist(messages)) {
            // Same preparation as in copyReusableDropdown, so the redisplayed form keeps cell mode
            // and shows the error messages.
            fieldForm.setIsMatrixCell(true);
            prepareFormReturn(fieldForm, user);
            return prepareForward(mapping, request, CELL_EDIT_SCREEN, null, messages);
        }
        else {
            saveCell(mapping, fieldForm, request, user, survey, matrix);
            
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + 
                            "has updated matrix cell (col: " + fieldForm.getColPos() + ", row: " + fieldForm.getRowPos() + ") in question " + 
                            questionNo + " in survey " + survey.getSurveyName() + "' (id " + surveyId + ")");
            }
    
            return prepareConfirmSavedWithClose(mapping, request, "opener.submitForm('refreshQuestion'); window.close()", 
                        "global.confirm.changesSaved");
        }       
    }

    /*
     * Validate the field input and, for numeric matrix cells, the formula.
     */
    private ActionMessages validateCellInput(QuestionFieldForm form, SurveyProxy survey, Question question, String lang) {
        // Starts from the inherited field checks; formula errors are added to the same message
        // set.
        ActionMessages messages = super.validateFieldInput(form, question, lang);
        
        // 4: matrix question
        if (question.getQuestionType() == Question.QUESTION_MATRIX) {
            QuestionMatrix matrix = (QuestionMatrix)question;
            
            int colPos = form.getColPos();
            int rowPos = form.getRowPos();
            
            // Only numeric cells with a non-empty formula are checked. setCellFormula returns a
            // code: 1 adds a circular-reference error on the formula field, 2 adds an
            // invalid-formula error, and any other value adds nothing.
            if (form.getIsNumeric() && !Utilities.isNullOrEmpty(form.getFormula())) {
                switch (QuestionMatrix.setCellFormula(survey, matrix, form.getQuestionNo(), form.getFormula(), colPos, rowPos)) {
                case 1:
                    addFieldError(messages, "matrix.cell.error.hasCircularReference", "formula");
                    break;
                case 2:
                    addFieldError(messages, "matrix.cell.error.invalidFormula", "formula");
                    break;
                }
            }
        }
        
        return messages;        
    }
    
    /**
     * Writes the form back to the matrix at (colPos, rowPos). An empty form removes the cell's
     * validators and stores a null cell there. Otherwise the cell is created or updated, and its
     * validators are rebuilt from scratch.
     */
    private void saveCell(ActionMapping mapping, QuestionFieldForm form, HttpServletRequest request, 
                User2 user, SurveyProxy survey, QuestionMatrix matrix) {
        int colPos = form.getColPos(); 
        int rowPos = form.getRowPos();
        
        if (form.getIsEmpty()) {
            // Drops every validator targeting this position before the null cell is stored, so no
            // rules remain for a position that has no cell.
            matrix.getValidators().removeAll(matrix.getValidators(colPos, rowPos));
            matrix.updateValidatorsPersistent(survey.getSurveyId());
            
            survey.addMatrixCell(matrix, null, colPos, rowPos);
        }
        else { // Create or modify the cell
            // An existing cell is updated in place; a new cell is made only when the position
            // holds none.
            QuestionMatrixCell cell = matrix.getCell(colPos, rowPos);
            if (cell == null) {
                cell = new QuestionMatrixCell();
            }

            // These fields are copied for every cell type; both colour values pass through
            // removeHtmlCharacters before they are stored.
            cell.setName(form.getNewFieldName());
            cell.setBackgroundColor(Util.removeHtmlCharacters(form.getBgColor()));
            cell.setHelpText(form.getHelpText());
            cell.setDataVar(form.getDataVar());
            
            // The old validators of this cell are removed before the new list is built, so options
            // switched off in the form disappear instead of staying beside the new ones.
            matrix.getValidators().removeAll(matrix.getValidators(colPos, rowPos));
            
            // Filled by the type-specific helpers below; each validator gets colPos and rowPos as
            // its two target indices.
            ArrayList list = new ArrayList();

            // Only the first matching branch runs, in this order. If no type flag is set, an
            // existing cell keeps its previous type and ends up with no validators.
            if (form.getIsText()) {
                addTextValidators(form, cell, list, colPos, rowPos);
            }
            else if (form.getIsNumeric()) {
                addNumericValidators(form, cell, list, colPos, rowPos);
            }
            else if (form.getIsDropdown()) {
                saveDropdownCell(form, user, cell, list, colPos, rowPos);
            }
            else if (form.getIsCheckbox()) {
                cell.setMatrixCellType(QuestionMatrixCell.CHECKBOX);
            }
            else if (form.getIsRadio()) {
                cell.setMatrixCellType(QuestionMatrixCell.RADIO);
            }
            else if (form.getIsLabel()) {
                cell.setMatrixCellType(QuestionMatrixCell.LABEL);
                cell.setLabel(form.getLabel());
                cell.setTextColor(Util.removeHtmlCharacters(form.getLabelColor()));
            }
            else if (form.getIsImage()) {
                cell.setMatrixCellType(QuestionMatrixCell.IMAGE);
                cell.setLabel(form.getImage());
            } 
            
            matrix.addValidators(list);
            survey.addMatrixCell(matrix, cell, colPos, rowPos);
            matrix.updateValidatorsPersistent(survey.getSurveyId());               
        }
    }
    
    /**
     * Reverse of saveCell. It sets the form's type flag and per-type fields from the cell at the
     * form's position and from that cell's validators, then hides type choices according to the
     * cell's group.
     */
    private void populateFormFromCell(QuestionFieldForm form, QuestionMatrix matrix) {
        int colPos = form.getColPos(); 
        int rowPos = form.getRowPos();
        
        // All type flags are cleared first so that only the one matched by the switch below ends
        // up true.
        form.setIsText(false);
        form.setIsNumeric(false);
        form.setIsDropdown(false);
        form.setIsCheckbox(false);
        form.setIsRadio(false);
        form.setIsLabel(false);
        form.setIsImage(false);
        form.setIsEmpty(false);
        form.setIsMatrixCell(true);
        
        QuestionMatrixCell cell = matrix.getCell(colPos, rowPos);
        QuestionMatrixGroup group = matrix.getGroupAt(colPos, rowPos);
        if (cell == null) {
            form.setIsEmpty(true);
        }
        else {                      
            // A missing colour, or the literal text "null", is shown as an empty field.
            form.setBgColor(cell.getBackgroundColor() == null || "null".equals(cell.getBackgroundColor()) ? "" : Util.getEncodedString(cell.getBackgroundColor()));
            form.setFieldId(cell.getCellId());
            form.setNewFieldName(Util.getEncodedString(cell.getName()));
            form.setHelpText(Util.getEncodedString(cell.getHelpText()));
            form.setDataVar(Util.getEncodedString(cell.getDataVar()));
            // The group type is copied onto the form; the group object read above separately
            // decides which inputs are hidden further down.
            form.setCellGroupType(matrix.getGroupType(colPos, rowPos));

            // Validators targeting this cell. The populate helpers accept null and then fill only
            // the fields taken from the cell itself.
            ArrayList list = matrix.getValidators(colPos, rowPos);
            
            // A cell type not listed here leaves every type flag false.
            switch (cell.getType()) {
            case QuestionMatrixCell.LABEL: // label
                form.setIsLabel(true);
                form.setLabel(Util.getEncodedString(cell.getLabel()));
                form.setLabelColor(Util.getEncodedString(cell.getTextColor()));
                break;
            case QuestionMatrixCell.DROPDOWN: // dropdown
                populateDropdownForm(form, cell, list);
                break;
            case QuestionMatrixCell.CHECKBOX: // checkbox
                form.setIsCheckbox(true);
                break;
            case QuestionMatrixCell.RADIO: // radio button
                form.setIsRadio(true);
                break;
            case QuestionMatrixCell.TEXT: // text
                populateTextForm(form, cell, list);
                break;
            case QuestionMatrixCell.NUMERIC_INT: // integer
                // The last argument is the numType that addNumericValidators reads back: 1 for
                // integer cells and 2 for decimal cells.
                populateNumericForm(form, cell, list, 1);
                break;
            case QuestionMatrixCell.NUMERIC_DEC: // decimal
                populateNumericForm(form, cell, list, 2);
                break;               
            case QuestionMatrixCell.IMAGE: // image
                form.setIsImage(true);
                form.setImage(Util.getEncodedString(cell.getLabel()));
                break;
            }   
        }   
        
        // Inputs are hidden by group. With no group, or group type 5, only radio is hidden. Group
        // types 2 and 4 hide radio and the input field types, and any other group type hides
        // checkbox and the input field types. For example, group type 3 hides checkbox, while
        // group type 4 hides radio.
        if (group != null && group.getGroupType() != 5) {
            if (group.getGroupType() != 2 && group.getGroupType() != 4) {
                form.setHideCheckbox(true);
                form.setHideInputFieldTypes(true);
            }
            else {
                form.setHideRadio(true);
                form.setHideInputFieldTypes(true);
            }
        }       
        else {
            form.setHideRadio(true);
        }
    }

    /**
     * Marks the form as a text cell and turns each text validator back into its on-flag, error
     * message and value. The type codes match the ones that addTextValidators creates.
     */
    private void populateTextForm(QuestionFieldForm form, QuestionMatrixCell cell, ArrayList list) {
        form.setIsText(true);
        // The field size is stored as a number on the cell and shown as text.
        form.setTextFieldSize("" + cell.getFieldSize());

        if (list == null) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            Validator v = (Validator)list.get(i);
            String error = Util.getEncodedString(v.getErrorMessage());
            
            switch (v.getValidatorType()) {
            case 17: // e-mail
                form.setTextEmail(true);
                form.setTextEmailError(error);                      
                break;
            case 13: // minimum characters
                form.setTextMinOn(true);
                form.setTextMinError(error);                    
                // Character limits are read from longValue1, the same slot addTextValidators
                // writes them to.
                form.setTextMin("" + v.getLongValue1());
                break;
            case 8: // maximum characters
                form.setTextMaxOn(true);
                form.setTextMaxError(error);                    
                form.setTextMax("" + v.getLongValue1());
                break;
            case 4: // required
                form.setTextReq(true);
                form.setTextReqError(error);
                break;
            case 29: // regular expression
                form.setTextREOn(true);
                form.setTextREError(error);
                form.setTextRE(Util.getEncodedString(v.getTextValue()));
                break;
            case 25: // match characters
                form.setTextMCOn(true);
                form.setTextMCError(error);
                form.setTextMC(Util.getEncodedString(v.getTextValue()));
                break;
            case 21: // date
                form.setTextDate(true);
                form.setTextDateError(error);
                form.setDatePattern(Util.getEncodedString(v.getTextValue()));
                break;
            }               
        }   
    }

    /**
     * numType decides how bounds are read: 1 reads longValue1 and any other value reads
     * doubleValue1, matching how addNumericValidators stores them.
     */
    private void populateNumericForm(QuestionFieldForm form, QuestionMatrixCell cell, ArrayList list, int numType) {
        form.setIsNumeric(true);
        form.setNumType(numType);
        form.setFormula(Utilities.getEmptyIfNull(cell.getFormula()));
        // The formula option is on only when the cell has a non-empty formula; a null formula is
        // shown as an empty string.
        form.setFormulaOn(!Utilities.isNullOrEmpty(cell.getFormula()));
        form.setNumFieldSize("" + cell.getFieldSize());

        if (list == null) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            Validator v = (Validator)list.get(i);
            String error = Util.getEncodedString(v.getErrorMessage());
            
            switch (v.getValidatorType()) {
            case 3: // number format
                // The number-format validator has no on-flag because addNumericValidators always
                // creates it; only its message is shown.
                form.setNumError(error);
                break;
            case 11: // maximum value
                form.setNumMaxOn(true);
                form.setNumMaxError(error);                 
                if (numType == 1) {
                    form.setNumMax("" + v.getLongValue1());
                }
                else {
                    form.setNumMax("" + v.getDoubleValue1());
                }
                break;
            case 15: // minimum value
                form.setNumMinOn(true);
                form.setNumMinError(error);
                if (numType == 1) {
                    form.setNumMin("" + v.getLongValue1());
                }
                else {
                    form.setNumMin("" + v.getDoubleValue1());
                }
                break;
            case 7: // required
                form.setNumReq(true);
                form.setNumReqError(error);
                break;
            }   
        }   
    }
    
    /**
     * Requires a dropdown cell to carry a Dropdown. Its items are joined into one text with the
     * system field separator, the same separator saveDropdownCell uses to split them again.
     */
    private void populateDropdownForm(QuestionFieldForm form, QuestionMatrixCell cell, ArrayList list) {
        form.setIsDropdown(true);
        
        Dropdown dropdown = cell.getDropdown();

        form.setDdSortOn(dropdown.getSortOn());
        form.setDdLabel(Util.getEncodedString(dropdown.getDropdownLabel()));
        form.setDdItems(Util.getEncodedString(dropdown.getItemsAsText(SystemGlobals.getFieldSeparator())));
        
        if (list == null) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            Validator v = (Validator)list.get(i);
            
            // Only the required validator (type 6) maps to form fields; other validator types are
            // ignored.
            switch (v.getValidatorType()) {
            case 6: // required
                form.setDdReq(true);
                form.setDdReqError(Util.getEncodedString(v.getErrorMessage()));
                break;
            }               
        }
    }   

    /* 
     * Add text field validation to a cell.
     */
    private void addTextValidators(QuestionFieldForm form, QuestionMatrixCell cell, ArrayList list, int targetIndex1, int targetIndex2) {                
        // The type is set before any validator is built, so the cell becomes a text cell even when
        // no text option is ticked.
        cell.setMatrixCellType(QuestionMatrixCell.TEXT);
        cell.setFieldSize(Utilities.parseInt(form.getTextFieldSize(), 10));
        
        Validator v = null;
        
        // The second constructor argument is the validator type code that populateTextForm
        // switches on, for example 4 for required and 13 for minimum characters. Each validator is
        // tied to the cell through its two target indices.
        if (form.getTextReq()) {
            v = new ValidatorText(2, 4);
            v.setErrorMessage(form.getTextReqError());
            v.setTargetIndex1(targetIndex1);
            v.setTargetIndex2(targetIndex2);
            list.add(v);
        }
        
        if (form.getTextMinOn()) {
            v = new ValidatorText(2, 13);
            v.setErrorMessage(form.getTextMinError());
            v.setLongValue1(Utilities.parseInt(form.getTextMin(), 0));
            v.setTargetIndex1(targetIndex1);
            v.setTargetIndex2(targetIndex2);
            list.add(v);
        }
        
        if (form.getTextMaxOn()) {
            v = new ValidatorText(2, 8);
            v.setErrorMessage(form.getTextMaxError());
            v.setLongValue1(Utilities.parseInt(form.getTextMax(), 0));
            v.setTargetIndex1(targetIndex1);
            v.setTargetIndex2(targetIndex2);
            list.add(v);
        }
        
        if (form.getTextEmail()) {
            v = new ValidatorText(2, 17);
            v.setErrorMessage(form.getTextEmailError());
            v.setTargetIndex1(targetIndex1);
            v.setTargetIndex2(targetIndex2);
            list.add(v);
        }

        if (form.getTextDate()) {
            v = new ValidatorText(2, 21);
            v.setErrorMessage(form.getTextDateError());
            // The date pattern and, below, the match text and regular expression are kept in
            // textValue, where populateTextForm reads them back.
            v.setTextValue(form.getDatePattern());
            v.setTargetIndex1(targetIndex1);
            v.setTargetIndex2(targetIndex2);
            list.add(v);
        }

        if (form.getTextMCOn()) {
            v = new ValidatorText(2, 25);
            v.setErrorMessage(form.getTextMCError());
            v.setTextValue(form.getTextMC());
            v.setTargetIndex1(targetIndex1);
            v.setTargetIndex2(targetIndex2);
            list.add(v);
        }
        
        if (form.getTextREOn()) {
            v = new ValidatorText(2, 29);
            v.setErrorMessage(form.getTextREError());
            v.setTextValue(form.getTextRE());
            v.setTargetIndex1(targetIndex1);
            v.setTargetIndex2(targetIndex2);
            list.add(v);
        }
    }
    
    /* 
     * Add numeric validation to a cell.
     */
    private void addNumericValidators(QuestionFieldForm form, QuestionMatrixCell cell, ArrayList list, int targetIndex1, int targetIndex2) {
        // 1 means integer; any other value makes a decimal cell.
        int numType = form.getNumType();
        
        cell.setFieldSize(Utilities.parseInt(form.getNumFieldSize(), 10));

        if (numType == 1) {
            cell.setMatrixCellType(QuestionMatrixCell.NUMERIC_INT);
        }
        else { // decimal
            cell.setMatrixCellType(QuestionMatrixCell.NUMERIC_DEC);
        }

        // Switching the formula off stores null, so an earlier formula does not stay on the cell.
        // A formula that is on is normalized before it is stored.
        if (form.getFormulaOn()) {
            cell.setFormula(Utilities.normalizeFormula(form.getFormula()));
        }
        else {
            cell.setFormula(null);
        }
        
        Validator v = null;
        
        // The number-format validator (type 3) is always added, so every numeric cell carries one
        // even with all options switched off.
        v = new ValidatorNumeric(1, 3);
        v.setErrorMessage(form.getNumError());
        v.setTargetIndex1(targetIndex1);
        v.setTargetIndex2(targetIndex2);
        list.add(v);

        if (form.getNumReq()) {
            v = new ValidatorNumeric(1, 7);
            v.setErrorMessage(form.getNumReqError());
            v.setTargetIndex1(targetIndex1);
            v.setTargetIndex2(targetIndex2);
            list.add(v);
        }
        
        if (form.getNumMinOn()) {
            v = new ValidatorNumeric(1, 15);
            v.setErrorMessage(form.getNumMinError());
            
            // Integer cells keep the bound in longValue1 and decimal cells in doubleValue1; the
            // same split applies to the maximum below.
            if (numType == 1) {
                v.setLongValue1(Utilities.parseLong(form.getNumMin(), 0L));
            }
            else {
                v.setDoubleValue1(Utilities.parseDouble(form.getNumMin(), 0.0));
            }
            
            v.setTargetIndex1(targetIndex1);
            v.setTargetIndex2(targetIndex2);
            
            list.add(v);
        }   
        
        if (form.getNumMaxOn()) {
            v = new ValidatorNumeric(1, 11);
            v.setErrorMessage(form.getNumMaxError());
            
            if (numType == 1) {
                v.setLongValue1(Utilities.parseLong(form.getNumMax(), 0L));
            }
            else {
                v.setDoubleValue1(Utilities.parseDouble(form.getNumMax(), 0.0));
            }
            
            v.setTargetIndex1(targetIndex1);
            v.setTargetIndex2(targetIndex2);
            
            list.add(v);
        }
    }
    
    /*
     * Save a dropdown cell.
     */
    private void saveDropdownCell(QuestionFieldForm form, User2 user, QuestionMatrixCell cell, ArrayList list, int targetIndex1, int targetIndex2) {      
        // A new Dropdown replaces any the cell had before; its items are split from the form text
        // with the system field separator.
        Dropdown dropdown = new Dropdown();
        
        dropdown.setSortOn(form.getDdSortOn());
        dropdown.setDropdownLabel(form.getDdLabel());
        dropdown.setItemsFromText(form.getDdItems(), SystemGlobals.getFieldSeparator());

        cell.setMatrixCellType(QuestionMatrixCell.DROPDOWN);
        cell.setDropdown(dropdown);
        
        Validator v = null;     

        if (form.getDdReq()) {
            // Type 6 is the required code that populateDropdownForm reads back.
            v = new ValidatorDropdown(7, 6);
            v.setErrorMessage(form.getDdReqError());
            v.setTargetIndex1(targetIndex1);
            v.setTargetIndex2(targetIndex2);
            list.add(v);
        }

        // Also stores the dropdown as reusable through the inherited saveReusableDropdown.
        if (form.getIsDropdown()) {
            saveReusableDropdown(form, user);
        }
    }   
}
