package com.bridalix.survey.view.admin.surveyutil;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.QuestionValidator;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.ValidationRule;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.FieldValidation;
import com.bridalix.survey.business.DropdownValidation;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Processes question essay field actions
 */
public class QuestionEssayAction extends QuestionFieldAction {

    /**
     * Forward name for the list screen
     */
    public static final String ESSAY_FIELD_LIST_SCREEN = "questionEssayList";

    /**
     * Forward name for the edit screen
     */
    public static final String ESSAY_FIELD_EDIT_SCREEN = "questionEssayEdit";

    /**
     * Forward name for the add field screen
     */
    public static final String ESSAY_FIELD_ADD_SCREEN = "questionEssayAdd";

    /**
     * Forward name for the copy tag screen
     */
    public static final String ESSAY_FIELD_COPY_TAG = "questionEssayCopyTag";

    private static final int DEFAULT_NUM_TYPE = 1;

    private static final int add = 2;


    /**
     * Checks access and prepares the survey before dispatching the action
     */
    public ActionForward execute(ActionMapping map,
                                 ActionForm form,
                                 HttpServletRequest req,
                                 HttpServletResponse res) throws Exception {

        // Retrieve the user
        User user = AdminViewUtils.getUser(req);

        // Forms
        QuestionFieldForm questionForm = (QuestionFieldForm)form;
        // Set before the checks so it holds even when one of them forwards elsewhere.
        questionForm.setIsSimpleLayout(true);

        // Check that the survey may be modified
        ActionForward chk = checkModifySurveyByContentType(map, questionForm, req, res, questionForm.getSurveyId(), false);
        // A non-null forward ends the request here. The feature checks and the survey start are
        // skipped.
        if (chk!=null) {
            return chk;
        }

        // Check that the user has the required access
        if (!AccessControl.hasFeatureAccess(user, 34)) {
            // Both feature checks must pass. A failure is logged and forwarded without dispatching
            // to the action method.
            AppLog.info(buildUserLabel(user) + StringTable.get(411295));
	    return forwardTertiary(map, req, res, questionForm);
        }

        if (!AccessControl.hasFeatureAccess(user, 35)) {
            AppLog.info(buildUserLabel(user) + StringTable.get(413943));
	    return forwardTertiary(map, req, res, questionForm);
        }

        Survey survey = SurveyManager.getSurvey(user, questionForm.getSurveyId());

        // Runs on every dispatched action, after the access checks and before the action method.
        survey.start();

        AdminViewUtils.hasBranching(user, survey);

        // Call the super class to do the rest
        return super.execute(map, form, req, res);
    }

    /**
     * Unspecified action displays the list of text field
     */
    public ActionForward unspecified(ActionMapping map,
                                     ActionForm form,
                                     HttpServletRequest req,
                                     HttpServletResponse res) throws Exception {

        return viewList(map, form, req, res);
    }

    /**
     * Displays the survey's current list of text field
     */
    public ActionForward viewList(ActionMapping map,
                                  ActionForm form,
                                  HttpServletRequest req,
                                  HttpServletResponse res) throws Exception {

        // Retrieve the user
        User user = AdminViewUtils.getUser(req);

        // Forms
        QuestionFieldForm questionForm = (QuestionFieldForm)form;

        // User
        String userLang = user.getUserInfo().getLanguage();

        // Retrieve the bean via the user
        long surveyId = questionForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        int questionNo = questionForm.getQuestionNo();
        Question question = survey.getQuestion(questionNo);
        // Prepared before the table and the field count are built, since both read the tag fields.
        question.prepareTagFields();

        // Table of current text fields
        TableBean essayTable = AdminTableBuilder.buildQuestionTagTable(question, userLang);

        // Build the data
        int numFields = question.getTagFields().size();
        // The count equals the number of tag fields, for example 3 for a question with three
        // fields.
        questionForm.setFieldCount(numFields);

        // Table of the current essay fields
        questionForm.setEssayFields(essayTable);

        // Stays empty unless the form carries an error key.
        ActionMessages messages = new ActionMessages();

        // Error messages exist so we should build the list page
        if (questionForm.getJsErrorKey()!=null) {
            // The keyed message always gets exactly two arguments, either of which may be null.
            String[] msgArgs = new String[2];
            msgArgs[0] = questionForm.getJsErrorParam1();
            msgArgs[1] = questionForm.getJsErrorParam2();
            addKeyedArrayMessage(messages, StringTable.get(407383), questionForm.getJsErrorKey(), msgArgs);
        }

        // Retrieve form data for superclass
        populateSuperForm(map, questionForm, req, res, -1);

        // The guard avoids building the concatenated log line when info logging is off.
        if (AppLog.isInfoEnabled()) {
            AppLog.info(
                buildUserLabel(user) +
                StringTable.get(413877) +
                survey.getSessionOwner() +
                StringTable.get(402707) +
                surveyId +
                StringTable.get(413817) +
                questionNo
            );
        }

        // Forward with any messages
        return forwardWithMessages(
            map,
            req,
            StringTable.get(413925),
            messages,
            null
        );
    }

    /**
     * Displays the page for adding a field to a question
     */
    public ActionForward viewAddField(ActionMapping map,
                                      ActionForm form,
                                      HttpServletRequest req,
                                      HttpServletResponse res) throws Exception {

        // Retrieve the user
        User user = AdminViewUtils.getUser(req);

        // Forms
        QuestionFieldForm questionForm = (QuestionFieldForm)form;

        // Retrieve the bean via the user
        long surveyId = questionForm.getSurveyId();
        int questionNo = questionForm.getQuestionNo();
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // Initialise the form with empty values
        populateFormEmpty(questionForm, user, survey);
        // copyReusableDropdown and the validation error path choose the add screen from this flag.
        questionForm.setIsNewField(true);

        // Moving away from the page, so save the populated form
        populateSuperForm(map, questionForm, req, res, -2);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(
                buildUserLabel(user) +
                StringTable.get(413830) +
                survey.getSessionOwner() +
                StringTable.get(402707) +
                surveyId +
                StringTable.get(413817) +
                questionNo
            );
        }

        return forwardTo(map, req, StringTable.get(413477));
    }

    /**
     * Displays the page for editing an existing field of a question
     */
    public ActionForward viewEditField(ActionMapping map,
                                       ActionForm form,
                                       HttpServletRequest req,
                                       HttpServletResponse res) throws Exception {

        // Retrieve the user
        User user = AdminViewUtils.getUser(req);

        // Forms
        QuestionFieldForm questionForm = (QuestionFieldForm)form;

        // Retrieve the bean via the user
        long surveyId = questionForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        int questionNo = questionForm.getQuestionNo();
        Question question = survey.getQuestion(questionNo);

        // Initialise the form
        populateFormEmpty(questionForm, user, survey);

        // Load the field into the form
        loadFieldIntoForm(questionForm, question);

        // Moving away from the page, so save the populated form
        populateSuperForm(map, questionForm, req, res, -3);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(
                buildUserLabel(user) +
                StringTable.get(413769) +
                survey.getSessionOwner() +
                StringTable.get(402707) +
                surveyId +
                StringTable.get(413817) +
                questionNo
            );
        }

        return forwardTo(map, req, StringTable.get(413494));
    }

    /**
     * Attempts to copy a reusable dropdown into text field
     */
    public ActionForward copyReusableDropdown(ActionMapping map,
                                              ActionForm form,
                                              HttpServletRequest req,
                                              HttpServletResponse res) throws Exception {

        // Retrieve the user
        User user = AdminViewUtils.getUser(req);

        // Forms
        QuestionFieldForm questionForm = (QuestionFieldForm)form;

        // If copyReusableDropdown fails, do a "hint" custom message
        if (!copyReusableDropdown(questionForm, user)) {
            addHintMessage(new ActionMessages(), StringTable.get(412244));
        }

        // Prepare the form for return
        prepareFormReturn(questionForm, user);

        // Moving away from the field page, so save the populated form
        populateSuperForm(map, questionForm, req, res, -3);


        // Returns to whichever screen the user came from, add or edit.
        return forwardTo(map, req, questionForm.getIsNewField() ? StringTable.get(413477) : StringTable.get(413494));
    }

    /**
     * Causes the form values to be added as a new field
     */
    public ActionForward addField(ActionMapping map,
                                  ActionForm form,
                                  HttpServletRequest req,
                                  HttpServletResponse res) throws Exception {

        // Retrieve the user
        User user = AdminViewUtils.getUser(req);

        // Forms
        QuestionFieldForm questionForm = (QuestionFieldForm)form;

        // Add the new field. Returns immediately if there are input errors.
        ActionForward validate = equalsIgnoreCase(map, questionForm, req, user);
        // Validation failed. The form goes back with messages and no tag is set.
        if (validate!=null) {
            return validate;
        }

        // Build the tag marking the position of the field
        String tag = StringTable.get(376058) + questionForm.getNewFieldName() + StringTable.get(375939);
        // Built after equalsIgnoreCase has already added the field to the question.
        questionForm.setTagToInsert(tag);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(
                buildUserLabel(user) +
                StringTable.get(413728) +
                questionForm.getTagToInsert() +
                StringTable.get(413755) +
                questionForm.getQuestionNo() +
                StringTable.get(413708) +
                questionForm.getSurveyId()
            );
        }

        // add, edit, insert and delete all forward to the same target.
        return forwardTo(map, req, StringTable.get(413628));
    }

    /**
     * Edits an existing field
     */
    public ActionForward editField(ActionMapping map,
                                   ActionForm form,
                                   HttpServletRequest req,
                                   HttpServletResponse res) throws Exception {

        // Retrieve the user
        User user = AdminViewUtils.getUser(req);

        // Forms
        QuestionFieldForm questionForm = (QuestionFieldForm)form;

        // Edit the field. Returns immediately if there are input errors.
        ActionForward validate = equalsIgnoreCase(map, questionForm, req, user);
        if (validate!=null) {
            return validate;
        }

        // Build the new and old tags marking the position of the field
        String tag = StringTable.get(376058) + questionForm.getNewFieldName() + StringTable.get(375939);
        // Built from the name before renaming. When the name is unchanged the old and new tags are
        // equal.
        String old = StringTable.get(376058) + questionForm.getOldFieldName() + StringTable.get(375939);
        questionForm.setTagToInsert(tag);
        questionForm.setOldTag(old);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(
                buildUserLabel(user) +
                StringTable.get(413679) +
                questionForm.getTagToInsert() +
                StringTable.get(184636) +
                questionForm.getQuestionNo() +
                StringTable.get(413708) +
                questionForm.getSurveyId()
            );
        }

        return forwardTo(map, req, StringTable.get(413628));
    }

    /**
     * Sets the tag of an existing field for insertion
     */
    public ActionForward insertField(ActionMapping map,
                                     ActionForm form,
                                     HttpServletRequest req,
                                     HttpServletResponse res) throws Exception {

        // Retrieve the user
        User user = AdminViewUtils.getUser(req);

        // Forms
        QuestionFieldForm questionForm = (QuestionFieldForm)form;

        // Retrieve the bean via the user
        Survey survey = SurveyManager.getSurvey(user, questionForm.getSurveyId());
        Question question = survey.getQuestion(questionForm.getQuestionNo());
        ArrayList fields = question.getTagFields();
        // The question itself is not changed here; only the tag of the chosen field is placed in
        // the form.
        QuestionTagField thisQuestionField = (QuestionTagField)fields.get(questionForm.getFieldIndex());
        String tagId = thisQuestionField.getTagId();

        // Build the tag marking the position of the field
        String tag = StringTable.get(376058) + tagId + StringTable.get(375939);
        questionForm.setTagToInsert(tag);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(
                buildUserLabel(user) +
                StringTable.get(413649) +
                questionForm.getTagToInsert() +
                StringTable.get(184636) +
                questionForm.getQuestionNo() +
                StringTable.get(411199) +
                survey.getSessionOwner() +
                StringTable.get(402707) +
                questionForm.getSurveyId() +
                StringTable.get(336143)
            );
        }

        return forwardTo(map, req, StringTable.get(413628));
    }

    /**
     * Removes a field from the question
     */
    public ActionForward deleteField(ActionMapping map,
                                     ActionForm form,
                                     HttpServletRequest req,
                                     HttpServletResponse res) throws Exception {

        // Retrieve the user
        User user = AdminViewUtils.getUser(req);

        // Forms
        QuestionFieldForm questionForm = (QuestionFieldForm)form;

        // Retrieve the bean via the user
        Survey survey = SurveyManager.getSurvey(user, questionForm.getSurveyId());

        // Get the fields for the question
        ArrayList fields = survey.getQuestion(questionForm.getQuestionNo()).getTagFields();
        // The tag id is read before removal. After fields.remove the same index points at the next
        // field.
        QuestionTagField thisQuestionField = (QuestionTagField)fields.get(questionForm.getFieldIndex());
        String tagId = thisQuestionField.getTagId();
        // An index outside the list throws IndexOutOfBoundsException, both here and in insertField
        // and loadFieldIntoForm.
        fields.remove(questionForm.getFieldIndex());

        // Nothing to insert; the old tag is the one of the removed field
        questionForm.setTagToInsert("");
        // The insert tag is empty and the old tag is the removed field's tag, bracketed by the
        // same two strings as every other tag.
        questionForm.setOldTag(StringTable.get(376058) + tagId + StringTable.get(375939));

        if (AppLog.isInfoEnabled()) {
            AppLog.info(
                buildUserLabel(user) +
                StringTable.get(413599) +
                questionForm.getOldTag() +
                StringTable.get(184636) +
                questionForm.getQuestionNo() +
                StringTable.get(411199) +
                survey.getSessionOwner() +
                StringTable.get(402707) +
                questionForm.getSurveyId() +
                StringTable.get(336143)
            );
        }

        return forwardTo(map, req, StringTable.get(413628));
    }

    /**
     * Copies the data from the question into the form
     */
    private void loadFieldIntoForm(QuestionFieldForm form, Question question)
    throws CloneNotSupportedException {

        // Set new as false - this field exists
        form.setIsNewField(false);

        // Retrieve the field
        ArrayList fields = question.getTagFields();
        QuestionTagField field = (QuestionTagField)fields.get(form.getFieldIndex());
        String fieldId = field.getTagId();
        // Old and new names start equal, so an unchanged edit passes the rename and duplicate
        // checks.
        form.setNewFieldName(Util.htmlEncode(fieldId));
        form.setOldFieldName(Util.htmlEncode(fieldId));

        // Retrieve the field's validations
        ArrayList thisFieldValidations = (ArrayList)question.getFieldValidations().get(fieldId);

        // Set all field types to off
        form.setIsText(false);
        // All four flags are cleared so that only the one set by the switch is on.
        // equalsIgnoreCase tests them in the order text, numeric, dropdown, checkbox.
        form.setIsNumeric(false);
        form.setIsDropdown(false);
        form.setIsCheckbox(false);

        // Type codes map to form flags as 1 dropdown, 2 checkbox, 3 text, 4 numeric with numType 1
        // and 5 numeric with numType 2. These are the same codes equalsIgnoreCase writes back. Any
        // other code leaves every flag off.
        switch (field.getTagFieldType()) {
            case 1:
                // Set the value
                checkForbiddenChars(form, field, thisFieldValidations);
                break;
            case 2:
                // Set the value
                form.setIsCheckbox(true);
                break;
            case 3:
                // Set the value
                add(form, field, thisFieldValidations);
                break;
            case 4:
                // Set the value
                append(form, field, thisFieldValidations, 1);
                break;
            case 5:
                // Set the value
                append(form, field, thisFieldValidations, 2);
                break;
        }
    }

    /**
     * Adds the text field to the form
     */
    private void add(QuestionFieldForm form, QuestionTagField field, ArrayList thisFieldValidations) {

        // Specify that this is a text field
        form.setIsText(true);

        // Set the text field size
        form.setTextFieldSize("" + field.getFieldSize());

        // No validations exist so there is nothing else to do
        if (thisFieldValidations == null) {
            // Without validations only the type flag and the size reach the form. The same holds
            // in append and checkForbiddenChars.
            return;
        }

        // Retrieve any relevant validations
        for (int i = 0; i < thisFieldValidations.size(); i++) {

            // Retrieve the field
            FieldValidation validation = (FieldValidation)thisFieldValidations.get(i);
            String errorMessage = Util.getEncodedString(validation.getErrorMessage());
            // Place any matching values into the form
            switch(validation.getDataType()) {
                // Codes not listed are ignored. Both the minimum and the maximum are read from
                // rangeEnd, matching how they are written.
                case 2:
                    form.setTextReq(true);
                    form.setTextReqError(errorMessage);
                   break;

                case 6:
                    form.setTextMaxOn(true);
                    form.setTextMaxError(errorMessage);
                    form.setTextMax("" + validation.getRangeEnd());
                    break;

                case 10:
                    form.setTextMinOn(true);
                    form.setTextMinError(errorMessage);
                    form.setTextMin("" + validation.getRangeEnd());
                    break;

                case 15:
                    form.setTextEmail(true);
                    form.setTextEmailError(errorMessage);
                    break;

                case 19:
                    form.setTextDate(true);
                    form.setTextDateError(errorMessage);
                    form.setDatePattern(Util.getEncodedString(validation.getTextValue()));
                    break;

                case 23:
                    form.setTextMCOn(true);
                    form.setTextMCError(errorMessage);
                    form.setTextMC(Util.getEncodedString(validation.getTextValue()));
                    break;

                case 27:
                    form.setTextREOn(true);
                    form.setTextREError(errorMessage);
                    form.setTextRE(Util.getEncodedString(validation.getTextValue()));
                    break;
            }
        }
    }

    /**
     * Adds the numeric field to the form
     */
    private void append(QuestionFieldForm form, QuestionTagField field, ArrayList thisFieldValidations, int numType) {

        // Specify that this is a numeric field
        form.setIsNumeric(true);
        form.setNumType(numType);

        // Set the numeric field size
        form.setNumFieldSize("" + field.getFieldSize());

        // No validations exist so there is nothing else to do
        if (thisFieldValidations == null) {
            return;
        }

        // Retrieve any relevant validations
        for (int i = 0; i < thisFieldValidations.size(); i++) {

            // Retrieve the field
            FieldValidation validation = (FieldValidation)thisFieldValidations.get(i);
            String errorText = Util.getEncodedString(validation.getErrorMessage());

            // Place any matching values into the form
            switch(validation.getDataType()) {
                // Code 2 carries only an error text and has no on flag, because every numeric
                // field is written with that validation.
                case 2:
                    form.setNumError(errorText);
                    break;

                case 6:
                    form.setNumReq(true);
                    form.setNumReqError(errorText);
                    break;

                case 10:
                    form.setNumMaxOn(true);
                    form.setNumMaxError(errorText);
                    // numType 1 reads the integer bound from rangeEnd; otherwise the decimal bound
                    // comes from lowerBound.
                    if (numType == 1) {
                        form.setNumMax("" + validation.getRangeEnd());
                    }
                    else {
                        form.setNumMax("" + validation.getLowerBound());
                    }
                    break;

                case 14:
                    form.setNumMinOn(true);
                    form.setNumMinError(errorText);
                    if (numType == 1) {
                        form.setNumMin("" + validation.getRangeEnd());
                    }
                    else {
                        form.setNumMin("" + validation.getLowerBound());
                    }
                    break;
            }
        }
    }

    /**
     * Adds the dropdown field to the form
     */
    private void checkForbiddenChars(QuestionFieldForm form, QuestionTagField field, ArrayList thisFieldValidations) {

        // Specify that this is a dropdown field
        form.setIsDropdown(true);

        // Set the dropdown sort on value
        Dropdown dropdown = field.getDropdown();
        // A type 1 field is expected to hold a dropdown; the getters here are called on it without
        // a null check.
        form.setDdSortOn(dropdown.getSortOn());
        form.setDdLabel(Util.getEncodedString(dropdown.getDropdownLabel()));
        form.setDdItems(Util.getEncodedString(dropdown.getDropdownItems(SystemGlobals.getLicenseFileName())));

        // No validations exist so there is nothing else to do
        if (thisFieldValidations == null) {
            return;
        }

        // Retrieve any relevant validations
        for (int i = 0; i < thisFieldValidations.size(); i++) {

            // Retrieve the field
            FieldValidation validation = (FieldValidation)thisFieldValidations.get(i);

            // Place any matching values into the form
            switch(validation.getDataType()) {
                // Only the required rule applies to dropdowns.
                case 5:
                    form.setDdReq(true);
                    form.setDdReqError(Util.getEncodedString(validation.getErrorMessage()));
                    break;
            }
        }
    }

    /**
     * Builds the text field's validations from the form
     */
    private void checkModifySurveyByContentType(QuestionFieldForm form, QuestionTagField field, ArrayList thisFieldValidations) {

        // Specify that this is a text field
        field.setTagFieldType(3);

        // Default field size is 10
        field.setFieldSize(Utilities.parseInt(form.getTextFieldSize(), 10));

        // Local pointer
        ValidationRule sampleValidation = null;

        // Is there anything to do?
        if ( form.getTextReq() ) {
            // The second numbers here (2, 10, 6, 15, 19, 23, 27) are the same ones add() switches
            // on when the field is reloaded. Each rule's format is the field's tag id.
            sampleValidation = new ValidationRule(2, 2);
            sampleValidation.setErrorText(form.getTextReqError());
            sampleValidation.setFormat(field.getTagId());
            thisFieldValidations.add(sampleValidation);
        }

        if ( form.getTextMinOn() ) {
            sampleValidation = new ValidationRule(2, 10);
            sampleValidation.setErrorText(form.getTextMinError());
            // Passes 0 as the default for the minimum, as line 712 does for the maximum.
            sampleValidation.setRangeEnd ( Utilities.parseInt(form.getTextMin(), 0) );
            sampleValidation.setFormat(field.getTagId());
            thisFieldValidations.add(sampleValidation);
        }

        if ( form.getTextMaxOn() ) {
            sampleValidation = new ValidationRule(2, 6);
            sampleValidation.setErrorText(form.getTextMaxError());
            sampleValidation.setRangeEnd ( Utilities.parseInt(form.getTextMax(), 0) );
            sampleValidation.setFormat(field.getTagId());
            thisFieldValidations.add(sampleValidation);
        }

        if ( form.getTextEmail() ) {
            sampleValidation = new ValidationRule(2, 15);
            sampleValidation.setErrorText(form.getTextEmailError());
            sampleValidation.setFormat(field.getTagId());
            thisFieldValidations.add(sampleValidation);
        }

        if ( form.getTextDate() ) {
            sampleValidation = new ValidationRule(2, 19);
            sampleValidation.setErrorText(form.getTextDateError());
            sampleValidation.setTextValue(form.getDatePattern());
            sampleValidation.setFormat(field.getTagId());
            thisFieldValidations.add(sampleValidation);
        }

        if ( form.getTextMCOn() ) {
            sampleValidation = new ValidationRule(2, 23);
            sampleValidation.setErrorText(form.getTextMCError());
            sampleValidation.setTextValue(form.getTextMC());
            sampleValidation.setFormat(field.getTagId());
            thisFieldValidations.add(sampleValidation);
        }

        if ( form.getTextREOn() ) {
            sampleValidation = new ValidationRule(2, 27);
            sampleValidation.setErrorText(form.getTextREError());
            sampleValidation.setTextValue(form.getTextRE());
            sampleValidation.setFormat(field.getTagId());
            thisFieldValidations.add(sampleValidation);
        }
    }

    /**
     * Builds the numeric field's validations from the form
     */
    private void containsHtmlCharacters(QuestionFieldForm form, QuestionTagField field, ArrayList thisFieldValidations) {

        // Integer or decimal number type
        int type = form.getNumType();

        // Default field size is 10
        field.setFieldSize( Utilities.parseInt(form.getNumFieldSize(), 10) );

        // Local pointer
        QuestionValidator sampleValidation = null;

        // numType 1 becomes type 4. Every other value becomes type 5, which append reads back with
        // numType 2.
        if (type == 1) {
            field.setTagFieldType(4);
        }
        else {
            field.setTagFieldType(5);
        }

        // Numeric fields always get a number format validation
        sampleValidation = new QuestionValidator(1, 2);
        sampleValidation.setErrorText(form.getNumError());
        sampleValidation.setFormat(field.getTagId());
        thisFieldValidations.add(sampleValidation);

        if ( form.getNumReq() ) {
            sampleValidation = new QuestionValidator(1, 6);
            sampleValidation.setErrorText(form.getNumReqError());
            sampleValidation.setFormat(field.getTagId());
            thisFieldValidations.add(sampleValidation);
        }

        if ( form.getNumMinOn() ) {
            sampleValidation = new QuestionValidator(1, 14);
            sampleValidation.setErrorText(form.getNumMinError());
            // Integer bounds go into rangeEnd as a long and decimal bounds into lowerBound as a
            // double. append reads each from the same place. For example, a minimum of "2.5" with
            // a decimal type is stored as lowerBound 2.5.
            if (type == 1) {
                sampleValidation.setRangeEnd( Utilities.parseLong(form.getNumMin(), 0L) );
            } else {
                sampleValidation.setLowerBound( Utilities.parseDouble(form.getNumMin(), 0.0) );
            }
            sampleValidation.setFormat(field.getTagId());
            thisFieldValidations.add(sampleValidation);
        }

        if ( form.getNumMaxOn() ) {
            sampleValidation = new QuestionValidator(1, 10);
            sampleValidation.setErrorText(form.getNumMaxError());
            if (type == 1) {
                sampleValidation.setRangeEnd( Utilities.parseLong(form.getNumMax(), 0L) );
            } else {
                sampleValidation.setLowerBound( Utilities.parseDouble(form.getNumMax(), 0.0));
            }
            sampleValidation.setFormat(field.getTagId());
            thisFieldValidations.add(sampleValidation);
        }
    }

    /**
     * Builds the dropdown and its validation from the form
     */
    private void copyReusableDropdown(QuestionFieldForm form, QuestionTagField field, ArrayList thisFieldValidations) {

        // The dropdown described by the form
        Dropdown dropdown = new Dropdown();
        dropdown.setSortOn( form.getDdSortOn() );
        dropdown.setDropdownLabel( form.getDdLabel() );
        dropdown.setDropdownItems( form.getDdItems(), SystemGlobals.getLicenseFileName() );

        // Specify that this is a dropdown field
        field.setTagFieldType(1);
        field.setDropdown(dropdown);

        // Local pointer
        FieldValidation sampleValidation = null;

        // Is there anything to do?
        if ( form.getDdReq() ) {
            // Code 5 is the only one checkForbiddenChars recognises when the field is reloaded.
            sampleValidation = new DropdownValidation(7, 5);
            sampleValidation.setErrorText(form.getDdReqError());
            sampleValidation.setFormat(field.getTagId());
            thisFieldValidations.add(sampleValidation);
        }
    }

    /**
     * Validates the input field name, including that it is unique
     */
    private ActionMessages equals(QuestionFieldForm form, Question question, String userLang)
    throws CloneNotSupportedException {

        // Perform the base class validation
        ActionMessages messages = super.validateFieldInput(form, question, userLang);

        // The field name must be given
        String newTagId = form.getNewFieldName();
        // An empty name skips the remaining checks and leaves the name in the form untouched.
        if (Utilities.isNullOrEmpty(newTagId)) {
            addUtilisedMessage(messages, StringTable.get(389472), StringTable.get(413512), StringTable.get(413524), userLang);
        }
        else {
            // Ensure the new field name doesn't include any html characters
            if (Util.containsHtmlCharacters(newTagId)) {
                addReversedMessage(messages, StringTable.get(413537), StringTable.get(413524));
            }
            else {
                // Check for forbidden characters
                checkForbiddenChars(messages, newTagId, StringTable.get(413524), userLang);
            }

            // Do checks required by a new field
            boolean fieldNameChanged = !newTagId.equalsIgnoreCase(form.getOldFieldName());
            // True when some field of the question already uses the name, ignoring case.
            // isIntextNameOpen is reached only with a non-empty name, so its equalsIgnoreCase call
            // never gets null.
            boolean field = !isIntextNameOpen(question, newTagId);

            // Field names cannot be the same as an existing field
            if (fieldNameChanged && field) {
                addReversedMessage(messages, StringTable.get(413575), StringTable.get(413524));
            }

            // Make sure no html characters are in here before it is put 
            // into the form. Allows form to be re-edited safely.
            if (hasAnyMessages(messages)) {
                form.setNewFieldName(Util.htmlEncode(newTagId.trim()));
            }
            else {
                form.setNewFieldName(newTagId.trim());
            }
        }

        return messages;
    }

    /**
     * Performs general validation checks on the form data. If any errors are
     * found, this method returns an appropriate forward to the error screen.
     */
    private ActionForward equalsIgnoreCase(ActionMapping map,
                                           QuestionFieldForm form,
                                           HttpServletRequest req,
                                           User user) throws Exception {

        // Retrieve the question to validate against
        Survey survey = SurveyManager.getSurvey(user, form.getSurveyId());
        Question question = survey.getQuestion( form.getQuestionNo() );
        ActionMessages messages = equals(form, question, user.getUserInfo().getLanguage());

        // Check if there were any errors
        if (hasAnyMessages(messages)) {

            // Prepare the form for return
            prepareFormReturn(form, user);

            // An error has occurred, so forward back with the messages
            return forwardWithMessages(
                map,
                req,
                form.getIsNewField() ? StringTable.get(413477) : StringTable.get(413494),
                null,
                messages
            );
        }

        // Old and new tag ids of the field
        String oldTagId = form.getOldFieldName().trim();
        String newTagId = form.getNewFieldName().trim();

        // Find the existing field or create a new one
        QuestionTagField field = question.getTagField(oldTagId);
        // No field carries the old name, so the new name is used to create a field, which is added
        // to the question. An existing field keeps its position in the list.
        if (field == null) {
          field = new QuestionTagField();
          field.setTagId(newTagId);
          question.addTagField(field);
        }
        else  {
          // If the field names don't match,
          // rename the field and discard the old tag id
          if ( !newTagId.equals(oldTagId) ) {
            field.setTagId(newTagId);
            question.removeFieldValidations( oldTagId );
          }
        }
        // A fresh list means the field's earlier validations are replaced, not merged. Unticked
        // options simply disappear. A checkbox, or a form with no type flag set, ends up with an
        // empty list.
        ArrayList validations = new ArrayList();

        // Retrieve all the form values, depending on the type of this field
        if (form.getIsText()) {
            checkModifySurveyByContentType(form, field, validations);
        } else if (form.getIsNumeric()) {
            containsHtmlCharacters(form, field, validations);
        } else if (form.getIsDropdown()) {
            copyReusableDropdown(form, field, validations);
        } else if (form.getIsCheckbox()) {
            field.setTagFieldType(2);
        }

        // Replace the field's validations
        question.setFieldValidations(newTagId, validations);

        // Copy the dropdown options to the library
        if (form.getIsDropdown()) {
            // Runs only after the question has been updated, and only for dropdown fields.
            saveReusableDropdown(form, user);
        }

        // Allow processing to continue
        return null;
    }

    /**
     * Returns true if no field of the question has the given name, ignoring case
     */
    public boolean isIntextNameOpen(Question question, String fieldName)
    throws CloneNotSupportedException {
        ArrayList fields = question.getTagFields();
        for (int i=0;i<fields.size();i++) {
            QuestionTagField field = (QuestionTagField)fields.get(i);
            // The name is matched case-insensitively against every tag id. A question with no
            // fields always returns true.
            if ( fieldName.equalsIgnoreCase(field.getTagId()) )
                return false;
        }
        return true;
    }
}
