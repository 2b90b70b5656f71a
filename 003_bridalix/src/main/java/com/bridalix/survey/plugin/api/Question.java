package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionTagFieldError;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorDropdown;
import com.bridalix.survey.business.ValidatorMultiple;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.ValidatorRating;
import com.bridalix.survey.business.ValidatorText;
import com.bridalix.survey.business.Dropdown;

import java.util.ArrayList;

/**
 * API wrapper for one survey question, found by survey ID and index (questionNo). When a business
 * object has been kept, every accessor uses it; otherwise each call fetches the question again
 * through getBusinessSurvey. createIntextField stores ESSAY_FIELD_* values, while the readers
 * compare against INTEXT_TYPE_*, so the two sets of constants must keep equal values.
 */
public class Question
{

    /**
     * A tag that starts an in-text element in the question text.
     */
    public static final String TAG_START = "<<#";

    /**
     * A tag that ends an in-text element in the question text. See {@link #TAG_START}.
     */
    public static final String TAG_END = "#>>";

    /**
     * Dropdown in-text type.
     */
    public static final int INTEXT_TYPE_DROPDOWN = 1;

    /**
     * Checkbox in-text type.
     */
    public static final int INTEXT_TYPE_CHECKBOX = 2;

    /**
     * Text in-text type.
     */
    public static final int INTEXT_TYPE_TEXT = 3;

    /**
     * Integer number in-text type.
     */
    public static final int INTEXT_TYPE_NUMERIC_INT = 4;

    /**
     * Decimal number in-text type.
     */
    public static final int INTEXT_TYPE_NUMERIC_DEC = 5;

    /**
     * Rating question type.
     */
    public static final int QUESTION_RATING = 1;

    /**
     * Numeric question type.
     */
    public static final int QUESTION_NUMERIC = 2;

    /**
     * Multiple choice question type.
     */
    public static final int QUESTION_MULTIPLE = 3;

    /**
     * Matrix question type.
     */
    public static final int QUESTION_MATRIX = 4;

    /**
     * Dropdown question type.
     */
    public static final int QUESTION_DROPDOWN = 5;

    /**
     * Indicates that the question type is undefined.
     */
    public static final int QUESTION_NO_TYPE = 0;

    /** Upload type 'none', used by getUploadType() and setUploadType(). */
    public static final int UPLOAD_NONE = 0;

    /** Upload type 'image', used by getUploadType() and setUploadType(). */
    public static final int UPLOAD_IMAGE = 1;

    // Dropdown tag field type.
    public static final int ESSAY_FIELD_DROPDOWN = 1;

    // Checkbox tag field type.
    public static final int ESSAY_FIELD_CHECKBOX = 2;

    // Text tag field type.
    public static final int ESSAY_FIELD_TEXT = 3;

    // Integer number tag field type.
    public static final int ESSAY_FIELD_NUMERIC_INT = 4;

    // Decimal number tag field type.
    public static final int ESSAY_FIELD_NUMERIC_DEC = 5;

    public static final int ESSAYFIELD_LENGTH = -1;

    /**
     * The survey user.
     */
    protected User2 user;

    /**
     * The access rights of the survey user.
     */
    private int access;

    /**
     * ID of the survey under which the question resides.
     */
    protected long surveyId;

    /**
     * Name of the database of the survey, or null for the default database.
     */
    private String dbName;

    /**
     * Index of the question in the business survey.
     */
    protected int questionNo;

    /**
     * The kept business object for the question, or null.
     */
    protected com.bridalix.survey.business.Question questionObject;

    /**
     * Constructor.
     * 
     * @param surveyId the business survey ID
     * @param questionNo the question number
     * @param access the access rights of the user
     * @param user the survey user
     */
    protected Question(long surveyId, int questionNo, int access, User2 user)
    {
        // Delegates with a null database name, which makes getBusinessSurvey use the overload
        // without a database.
        this(surveyId, questionNo, null, access, user);
    }

    /**
     * Constructor.
     * 
     * @param surveyId the business survey ID
     * @param questionNo the question number
     * @param dbName the database name of the survey
     * @param access the access rights of the user
     * @param user the survey user
     */
    protected Question(long surveyId, int questionNo, String dbName,
                int access, User2 user)
    {
        this.dbName = null;
        this.surveyId = surveyId;
        this.questionNo = questionNo;
        this.dbName = dbName;
        this.access = access;
        this.user = user;
    }

    /**
     * Updates the weight of the question.
     * <p>
     * 
     * @param weight the new question weight
     * @exception SurveySecurityException thrown if current user's access rights do not
     * permit survey modification; see {@link #getAccess()}
     */
    public void setWeight(int weight) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        // Every setter checks modify access first, so a rejected call changes nothing and fetches
        // nothing.
        checkModifyAccess();
        // Writes go to the kept object when there is one; otherwise the question is fetched from
        // the survey at questionNo and written there.
        if (questionObject != null)
            questionObject.setWeight(weight);
        else
            try {
                getBusinessSurvey().getQuestionAt(questionNo).setWeight(weight);
            } catch (Throwable t) {
                PluginUtil.getExceptionToThrow(t);
            }
    }

    /**
     * Updates the answer rotation status of the question.
     * <p>
     * 
     * @param answerRotation the answer rotation status, 'true' for on, 'false' for
     * off.
     * @exception SurveySecurityException thrown if current user's access rights do not
     * permit survey modification; see {@link #getAccess()}
     */
    public void setAnswerRotation(boolean answerRotation) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        if (questionObject != null)
            questionObject.setAnswerRotation(answerRotation);
        else
            try {
                getBusinessSurvey().getQuestionAt(questionNo).setAnswerRotation(
                                answerRotation);
            } catch (Throwable t) {
                PluginUtil.getExceptionToThrow(t);
            }

    }

    /**
     * Updates the hidden question status of the question.
     * <p>
     * 
     * @param hiddenQuestion the hidden question status, 'true' for on, 'false' for
     * off.
     * @exception SurveySecurityException thrown if current user's access rights do not
     * permit survey modification; see {@link #getAccess()}
     */
    public void setHiddenQuestion(boolean hiddenQuestion) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        if (questionObject != null)
            questionObject.setHiddenQuestion(hiddenQuestion);
        else
            try {
                getBusinessSurvey().getQuestionAt(questionNo).setHiddenQuestion(
                                hiddenQuestion);
            } catch (Throwable t) {
                PluginUtil.getExceptionToThrow(t);
            }

    }

    /**
     * Updates the displayed question number of the question.
     * <p>
     * 
     * @param displayNo the new display no of this question
     * @exception SurveySecurityException thrown if current user's access rights do not
     * permit survey modification; see {@link #getAccess()}
     */
    public void setDisplayNo(String displayNo) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        if (questionObject != null)
            questionObject.setDisplayNo(displayNo);
        else
            try {
                getBusinessSurvey().getQuestionAt(questionNo).setDisplayNo(displayNo);
            } catch (Throwable t) {
                PluginUtil.getExceptionToThrow(t);
            }

    }

    /**
     * Sets the upload type of the question.
     * 
     * @param uploadType the upload type, e.g. {@link #UPLOAD_NONE} or
     * {@link #UPLOAD_IMAGE}
     */
    public void setUploadType(int uploadType) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        if (questionObject != null)
            questionObject.setUploadType(uploadType);
        else {
            try {
                getBusinessSurvey().getQuestionAt(questionNo).setUploadType(uploadType);
            } catch (Throwable t) {
                PluginUtil.getExceptionToThrow(t);
            }
        }
    }

    /**
     * Updates/changes attribute value associated to question.
     * <p>
     * 
     * @param attribute the new attribute value for the question
     * @exception SurveySecurityException thrown if current user's access rights do not
     * permit survey modification; see {@link #getAccess()}
     */
    public void updateAttribute(String attribute) throws SurveySecurityException,
                    SurveySystemException
    {
        // This method writes through the survey by question index and does not use a kept business
        // object. Every failure is wrapped as SurveySystemException.
        checkModifyAccess();
        try {
            getBusinessSurvey().setOptionText(questionNo, attribute);
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
    }

    /**
     * Updates the number of free text field columns.
     * <p>
     * 
     * @param freetextColumns number of free text columns
     * @exception SurveySecurityException thrown if current user's access rights do not
     * permit survey modification; see {@link #getAccess()}
     */
    public void setFreeTextColumns(int freetextColumns) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        if (questionObject != null)
            questionObject.setFreeTextColumns(freetextColumns);
        else
            try {
                getBusinessSurvey().getQuestionAt(questionNo).setFreeTextColumns(
                                freetextColumns);
            } catch (Throwable t) {
                PluginUtil.getExceptionToThrow(t);
            }

    }

    /**
     * Updates the text of the label displayed next to free text field.
     * <p>
     * 
     * @param freetextLabel the free text label
     * @exception SurveySecurityException thrown if current user's access rights do not
     * permit survey modification; see {@link #getAccess()}
     */
    public void setFreeTextLabel(String freetextLabel) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        if (questionObject != null)
            questionObject.setFreeTextLabel(freetextLabel);
        else
            try {
                getBusinessSurvey().getQuestionAt(questionNo).setFreeTextLabel(
                                freetextLabel);
            } catch (Throwable t) {
                PluginUtil.getExceptionToThrow(t);
            }

    }

    /**
     * Updates the maximum allowed text length of the free text field.
     * <p>
     * 
     * @param freetextMaxLength the new maximum allowed text length of the free text
     * field.
     * @exception SurveySecurityException thrown if current user's access rights do not
     * permit survey modification; see {@link #getAccess()}
     */
    public void setFreeTextMaxLength(int freetextMaxLength) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        if (questionObject != null)
            questionObject.setFreeTextMaxLength(freetextMaxLength);
        else
            try {
                getBusinessSurvey().getQuestionAt(questionNo).setFreeTextMaxLength(
                                freetextMaxLength);
            } catch (Throwable t) {
                PluginUtil.getExceptionToThrow(t);
            }

    }

    /**
     * Updates the on/off value of the free text field.
     * <p>
     * 
     * @param onFreetext 'true' for on, 'false' for off.
     * @exception SurveySecurityException thrown if current user's access rights do not
     * permit survey modification; see {@link #getAccess()}
     */
    public void setFreeTextOn(boolean onFreetext) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        if (questionObject != null)
            questionObject.setFreeTextOn(onFreetext);
        else
            try {
                getBusinessSurvey().getQuestionAt(questionNo).setFreeTextOn(onFreetext);
            } catch (Throwable t) {
                PluginUtil.getExceptionToThrow(t);
            }

    }

    /**
     * Updates the number of free text field rows.
     * <p>
     * 
     * @param freetextRows number of free text rows
     * @exception SurveySecurityException thrown if current user's access rights do not
     * permit survey modification; see {@link #getAccess()}
     */
    public void setFreeTextRows(int freetextRows) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        if (questionObject != null)
            questionObject.setFreeTextRows(freetextRows);
        else
            try {
                getBusinessSurvey().getQuestionAt(questionNo).setFreeTextRows(
                                freetextRows);
            } catch (Throwable t) {
                PluginUtil.getExceptionToThrow(t);
            }

    }

    /**
     * Updates the layout text of the question. The existing layout is replaced by the new
     * one.
     * 
     * @param layout the question layout
     * @exception SurveySecurityException thrown if current user's access rights do not
     * permit survey modification; see {@link #getAccess()}
     */
    public void setQuestionLayout(String layout) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        if (questionObject != null)
            questionObject.setQuestionLayout(layout);
        else
            try {
                getBusinessSurvey().getQuestionAt(questionNo).setQuestionLayout(layout);
            } catch (Throwable t) {
                PluginUtil.getExceptionToThrow(t);
            }

    }

    /**
     * Updates the text of a survey question. The existing question text is replaced by a
     * new text.
     * 
     * @param questionText the question text
     * @exception SurveySecurityException thrown if current user's access rights do not
     * permit survey modification; see {@link #getAccess()}
     */
    public void setQuestionText(String questionText) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        if (questionObject != null)
            questionObject.setQuestionText(questionText);
        else
            try {
                getBusinessSurvey().getQuestionAt(questionNo).setQuestionText(
                                questionText);
            } catch (Throwable t) {
                PluginUtil.getExceptionToThrow(t);
            }

    }

    /**
     * Updates the text that is displayed after the question.
     * <p>
     * 
     * @param textAfter the text displayed after the question
     * @exception SurveySecurityException thrown if current user's access rights do not
     * permit survey modification; see {@link #getAccess()}
     */
    public void setTextAfter(String textAfter) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        if (questionObject != null)
            questionObject.setTextAfter(textAfter);
        else
            try {
                getBusinessSurvey().getQuestionAt(questionNo).setTextAfter(textAfter);
            } catch (Throwable t) {
                PluginUtil.getExceptionToThrow(t);
            }

    }

    /**
     * Updates the text that is displayed before the question.
     * <p>
     * 
     * @param textBefore the text displayed before the question
     * @exception SurveySecurityException thrown if current user's access rights do not
     * permit survey modification; see {@link #getAccess()}
     */
    public void setTextBefore(String textBefore) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        if (questionObject != null)
            questionObject.setTextBefore(textBefore);
        else
            try {
                getBusinessSurvey().getQuestionAt(questionNo).setTextBefore(textBefore);
            } catch (Throwable t) {
                PluginUtil.getExceptionToThrow(t);
            }

    }

    /**
     * Updates the question validator of given type if it exists. If not, creates the
     * validator and adds it to the question validator list.
     * <p>
     * 
     * @param validatorType the validator type
     * @param errorMessage the error message the validator generates for this rule
     * @param paramValue the validator parameter
     * @exception IllegalArgumentException thrown if the validator rule parameters are not
     * of the appropriate type (except errorMessage; it'll accept any String, even null).
     */
    public void setValidator(int validatorType, String errorMessage, String paramValue)
                    throws LockException, RespondentsExistException,
                    SurveySecurityException, SurveySystemException
    {

        // Access is checked before the question is fetched, so a caller without modify rights
        // never loads or touches it. The existing validator is looked up first; findValidator also
        // throws IllegalArgumentException when the type does not fit the question type, so a
        // mismatch is rejected before anything is created or changed.
        checkModifyAccess();
        com.bridalix.survey.business.Question question2 = getBusinessQuestion();
        Validator validator = findValidator(question2, validatorType);
        // Set only when a business validator is created in the switch. addValidator is called just
        // for new ones, so calling again with the same type updates the validator already in the
        // question instead of adding a second one.
        boolean newValidator = false;
        try {
            // 25 rating, 26-27 dropdown, 28-29 multiple choice, 30-33 numeric question
            switch (validatorType) {
                case 26:
                    // The check runs before a validator is created. Even when it runs later, the
                    // order still holds: the new validator is only added after the switch, so a
                    // failure anywhere in the switch leaves the question as it was.
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorDropdown(7, 2);
                    }
                    // Parsing happens after creation but before addValidator and before
                    // setErrorMessage. A bad value such as "abc" throws NumberFormatException, the
                    // new validator is dropped, and an existing one keeps both its old value and
                    // its old message.
                    validator.setLongValue1(Long.parseLong(paramValue));
                    break;
                case 27:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorDropdown(7, 3);
                    }
                    validator.setLongValue1(Long.parseLong(paramValue));
                    break;
                case 28:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorMultiple(3, 2);
                    }
                    validator.setLongValue1(Long.parseLong(paramValue));
                    break;
                case 29:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorMultiple(3, 3);
                    }
                    validator.setLongValue1(Long.parseLong(paramValue));
                    break;
                case 25:
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorRating(4, 1);
                    }
                    break;
                case 30:
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorNumeric(1, 1);
                    }
                    break;
                case 31:
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorNumeric(1, 5);
                    }
                    break;
                case 32:
                    checkValueNotEmpty(paramValue);
                    // The cast holds because findValidator has already rejected type 32 on any
                    // question whose type is not QUESTION_NUMERIC.
                    QuestionNumeric questionNumeric = (QuestionNumeric)question2;
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorNumeric(1, 13);
                    }
                    // The parameter is stored as a long when getNumericType() is 1 and as a double
                    // otherwise. "12" gives long 12 on the first kind and double 12.0 on the
                    // other; "12.5" on the first kind fails and becomes IllegalArgumentException.
                    if (questionNumeric.getNumericType() == 1)
                        validator.setLongValue1(Long.parseLong(paramValue));
                    else
                        validator.setDoubleValue1(Double.parseDouble(paramValue));
                    break;
                case 33:
                    checkValueNotEmpty(paramValue);
                    questionNumeric = (QuestionNumeric)question2;
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorNumeric(1, 9);
                    }
                    // Same long or double split as type 32, so getValidatorParameter must use the
                    // same test to read the value back.
                    if (questionNumeric.getNumericType() == 1)
                        validator.setLongValue1(Long.parseLong(paramValue));
                    else
                        validator.setDoubleValue1(Double.parseDouble(paramValue));
                    break;
                default:
                    throw new IllegalArgumentException("Invalid validator type: "
                                    + validatorType);
            }
            // The message is overwritten on every successful call, including updates, and may be
            // null; passing null clears an earlier message.
            validator.setErrorMessage(errorMessage);
            if (newValidator)
                question2.addValidator(validator);

        } catch (NumberFormatException nf) {
            throw new IllegalArgumentException("Invalid validator parameter "
                            + nf.getMessage());
        } catch (IllegalArgumentException ia) {
            throw ia;
        } catch (Throwable t) {
            throw new SurveySecurityException(t);
        }
    }

    /**
     * Shortcut to setting validator rule for an in-text element which position, i.e.
     * index starting from the begin of the question text, is known. This method then
     * finds the ID of in-text element, and calls setValidator(int,String,String,String)
     * with that ID.
     */
    public void setValidator(int validatorType, String errorMessage, String paramValue,
                    int tagElement) throws LockException, RespondentsExistException,
                    SurveySecurityException, SurveySystemException
    {

        // The check is made here as well as in the String overload, so a caller without rights
        // fails before the element is looked up by index.
        checkModifyAccess();
        com.bridalix.survey.business.Question question2 = getBusinessQuestion();
        QuestionTagField ele = question2.getTagFieldAt(tagElement);
        // The element's tag string is its ID. Index 0 is the element that getTagFieldAt(0)
        // returns, and its name becomes the validator target.
        setValidator(validatorType, errorMessage, paramValue, ele.getTagString());
    }

    /**
     * Updates the validator of given type for an in-text element if it exists. If not,
     * creates the validator and adds it to the question validator list.
     * <p>
     * 
     * @param validatorType the validator type
     * @param errorMessage the error message the validator generates for this rule
     * @param paramValue the validator parameter
     * @param inTextElementId the ID of the in-text element
     * @exception IllegalArgumentException thrown if the validator rule parameters are not
     * of the appropriate type (except errorMessage; it'll accept any String, even null).
     */
    public void setValidator(int validatorType, String errorMessage, String paramValue,
                    String inTextElementId) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        com.bridalix.survey.business.Question question2 = getBusinessQuestion();
        // findIntextValidator throws NullPointerException for a null ID and
        // IllegalArgumentException for an unknown ID or for a validator type that does not fit the
        // element type. All three happen before any change.
        Validator validator = findIntextValidator(question2, validatorType,
                        inTextElementId);
        boolean newValidator = false;
        // Make sure element exists
        if (inTextElementId == null
                        || question2.getTagFieldById(inTextElementId) == null)
            throw new IllegalArgumentException("Invalid in-text element position. Number of in-text elements: "
                            + question2.getTagFieldCount());
        try {
            // 1-7 text fields, 8-11 numeric fields, 12 dropdown
            switch (validatorType) {
                case 1:
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorText(2, 2);
                    }
                    break;
                case 2:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorText(2, 10);
                    }
                    validator.setLongValue1(Long.parseLong(paramValue));
                    break;
                case 3:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorText(2, 6);
                    }
                    validator.setLongValue1(Long.parseLong(paramValue));
                    break;
                case 4:
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorText(2, 15);
                    }
                    break;
                case 5:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorText(2, 19);
                    }
                    validator.setTextValue(paramValue);
                    break;
                case 6:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorText(2, 23);
                    }
                    validator.setTextValue(paramValue);
                    break;
                case 7:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorText(2, 27);
                    }
                    validator.setTextValue(paramValue);
                    break;
                case 8:
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorNumeric(1, 2);
                    }
                    break;
                case 9:
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorNumeric(1, 6);
                    }
                    break;
                case 10:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorNumeric(1, 14);
                    }
                    // An element of type INTEXT_TYPE_NUMERIC_INT stores the bound as a long;
                    // INTEXT_TYPE_NUMERIC_DEC stores it as a double.
                    // getValidatorParameter(int,String) reads it back with the same test.
                    if (question2.getTagFieldById(inTextElementId).getTagFieldType() == INTEXT_TYPE_NUMERIC_INT)
                        validator.setLongValue1(Long.parseLong(paramValue));
                    else
                        validator.setDoubleValue1(Double.parseDouble(paramValue));
                    break;
                case 11:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorNumeric(1, 10);
                    }
                    if (question2.getTagFieldById(inTextElementId).getTagFieldType() == INTEXT_TYPE_NUMERIC_INT)
                        validator.setLongValue1(Long.parseLong(paramValue));
                    else
                        validator.setDoubleValue1(Double.parseDouble(paramValue));
                    break;
                case 12:
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorDropdown(7, 5);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Invalid validator type: "
                                    + validatorType);
            }
            validator.setErrorMessage(errorMessage);
            // Only a new validator gets its target. The target ID is the element's tag string, and
            // findIntextValidator later finds the validator by that string. An existing validator
            // keeps the target it already has.
            if (newValidator) {
                validator.setTargetId(inTextElementId);
                question2.addValidator(validator);
            }
        } catch (NumberFormatException nf) {
            throw new IllegalArgumentException("Invalid validator parameter "
                            + nf.getMessage());
        } catch (IllegalArgumentException ia) {
            throw ia;
        } catch (Throwable t) {
            throw new SurveySecurityException(t);
        }
    }

    /**
     * Updates the validator for a matrix type question. Updates the validator of given
     * type if it exists. If not, creates the validator and adds it to the question
     * validator list.
     * <p>
     * 
     * @param validatorType the validator type
     * @param errorMessage the error message the validator generates for this rule
     * @param paramValue the validator parameter
     * @param column the index of validated matrix question column
     * @param row the index of validated matrix question row
     * @exception IllegalArgumentException thrown if the validator rule parameters are not
     * of the appropriate type (except errorMessage; it'll accept any String, even null).
     */
    public void setValidator(int validatorType, String errorMessage, String paramValue,
                    int column, int row) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        com.bridalix.survey.business.Question question2 = getBusinessQuestion();
        // Runs before the bounds check. It throws IllegalArgumentException when the question is
        // not QUESTION_MATRIX, so the cast on the next line holds whenever it is reached.
        Validator validator = findMatrixCellValidator(question2, validatorType, column,
                        row);
        // Loaded through the variant that wraps all failures as SurveySystemException.
        QuestionMatrix questionMatrix = (QuestionMatrix)getLoadedBusinessQuestion();
        boolean newValidator = false;
        // Make sure position exists
        if (column < 0 || column >= questionMatrix.getColumnCount() || row < 0
                        || row >= questionMatrix.getRowCount())
            throw new IllegalArgumentException("Invalid matrix cell position. Matrix size: "
                            + questionMatrix.getColumnCount()
                            + "x"
                            + questionMatrix.getRowCount());
        // Read after the bounds check, so getCell is never asked for a cell outside the matrix.
        // The value 6 is the integer cell type, as the cell-type list in findMatrixCellValidator
        // shows.
        int cellType = questionMatrix.getCell(column, row).getType();
        try {
            // 13-19 text cells, 20-23 numeric cells, 24 dropdown cells
            switch (validatorType) {
                case 13:
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorText(2, 4);
                    }
                    break;
                case 14:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorText(2, 13);
                    }
                    validator.setLongValue1(Long.parseLong(paramValue));
                    break;
                case 15:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorText(2, 8);
                    }
                    validator.setLongValue1(Long.parseLong(paramValue));
                    break;
                case 16:
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorText(2, 17);
                    }
                    break;
                case 17:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorText(2, 21);
                    }
                    validator.setTextValue(paramValue);
                    break;
                case 18:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorText(2, 25);
                    }
                    validator.setTextValue(paramValue);
                    break;
                case 19:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorText(2, 29);
                    }
                    validator.setTextValue(paramValue);
                    break;
                case 20:
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorNumeric(1, 3);
                    }
                    break;
                case 21:
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorNumeric(1, 7);
                    }
                    break;
                case 22:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorNumeric(1, 15);
                    }
                    // An integer cell (type 6) stores the bound as a long; a decimal cell (type 7)
                    // stores it as a double. For example, "3.5" is accepted only on a decimal
                    // cell.
                    if (cellType == 6)
                        validator.setLongValue1(Long.parseLong(paramValue));
                    else
                        validator.setDoubleValue1(Double.parseDouble(paramValue));
                    break;
                case 23:
                    checkValueNotEmpty(paramValue);
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorNumeric(1, 11);
                    }
                    if (cellType == 6)
                        validator.setLongValue1(Long.parseLong(paramValue));
                    else
                        validator.setDoubleValue1(Double.parseDouble(paramValue));
                    break;
                case 24:
                    if (validator == null) {
                        newValidator = true;
                        validator = new ValidatorDropdown(7, 6);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Invalid validator type: "
                                    + validatorType);
            }
            validator.setErrorMessage(errorMessage);
            // A new validator is bound to its cell through target index 1 (column) and target
            // index 2 (row). This is the same pair findMatrixCellValidator passes to the business
            // lookup.
            if (newValidator) {
                validator.setTargetIndex1(column);
                validator.setTargetIndex2(row);
                question2.addValidator(validator);
            }

        } catch (NumberFormatException nf) {
            throw new IllegalArgumentException("Invalid validator parameter "
                            + nf.getMessage());
        } catch (IllegalArgumentException ia) {
            throw ia;
        } catch (Throwable t) {
            throw new SurveySecurityException(t);
        }
    }

    /**
     * Returns the displayed number of the question.
     * <p>
     * 
     * @return displayed number of the question
     */
    public String getDisplayNo() throws SurveySystemException
    {

        // Reads follow the same rule as writes: kept object first, otherwise a fresh fetch. Any
        // failure in the fetch becomes SurveySystemException.
        if (questionObject != null)
            return questionObject.getDisplayNo();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getDisplayNo();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns number of in-text elements in question text.
     */
    public int getIntextCount() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.getTagFieldCount();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getTagFieldCount();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns the items of a dropdown typed in-text element. If the element is not a
     * dropdown, this method returns null.
     * 
     * @param tagElementIndex index of the in-text element in question text
     * @return a list of items
     */
    public String[] getIntextDropdownItems(int tagElementIndex)
                    throws SurveySystemException
    {

        try {
            QuestionTagField field = null;
            if (questionObject != null)
                field = questionObject.getTagFieldAt(tagElementIndex);
            else
                field = getBusinessSurvey().getQuestionAt(questionNo).getTagFieldAt(
                                tagElementIndex);
            // A non-dropdown element yields null instead of an exception. An index with no element
            // fails inside the try and is reported as SurveySystemException.
            if (field.getTagFieldType() != INTEXT_TYPE_DROPDOWN)
                return null;
            else
                return PluginUtil.convertDropdownItems(field.getDropdownOptions().getItems());
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
    }

    /**
     * Returns the dropdown label associated to dropdown type in-text element, or null if
     * the element is not a dropdown.
     * 
     * @param tagElementIndex index of the in-text element in question text
     * @return dropdown label associated to dropdown type in-text element
     */
    public String getIntextDropdownLabel(int tagElementIndex)
                    throws SurveySystemException
    {

        try {
            QuestionTagField field = null;
            if (questionObject != null)
                field = questionObject.getTagFieldAt(tagElementIndex);
            else
                field = getBusinessSurvey().getQuestionAt(questionNo).getTagFieldAt(
                                tagElementIndex);
            // A non-dropdown element gives null here, the same as in getIntextDropdownItems.
            if (field.getTagFieldType() != INTEXT_TYPE_DROPDOWN)
                return null;
            else
                return field.getDropdownOptions().getDropdownLabel();
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
    }

    /**
     * Returns the sorting on/off value of a dropdown in-text element, or false if the
     * element is not a dropdown.
     * <p>
     * 
     * @param tagElementIndex index of the in-text element
     * @return true if sorting is on, false if off.
     * @exception SurveySystemException thrown in case of internal system error
     */
    public boolean getIntextDropdownSortOn(int tagElementIndex)
                    throws SurveySystemException
    {

        try {
            QuestionTagField field = null;
            if (questionObject != null)
                field = questionObject.getTagFieldAt(tagElementIndex);
            else
                field = getBusinessSurvey().getQuestionAt(questionNo).getTagFieldAt(
                                tagElementIndex);
            // A non-dropdown element gives false, so the result cannot tell "not a dropdown" apart
            // from "sorting off".
            if (field.getTagFieldType() != INTEXT_TYPE_DROPDOWN)
                return false;
            else
                return field.getDropdownOptions().getSortOn();
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
    }

    /**
     * Returns the size of the in-text field.
     * 
     * @param tagElementIndex index of an in-text field
     */
    public int getIntextSize(int tagElementIndex) throws SurveySystemException
    {

        try {
            QuestionTagField field = null;
            if (questionObject != null)
                field = questionObject.getTagFieldAt(tagElementIndex);
            else
                field = getBusinessSurvey().getQuestionAt(questionNo).getTagFieldAt(
                                tagElementIndex);
            return field.getFieldSize();
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
    }

    /**
     * Returns the type of in-text element. Will return a value of static final int
     * variables like {@link #INTEXT_TYPE_CHECKBOX} and {@link #INTEXT_TYPE_DROPDOWN}
     * that define in-text type.
     * 
     * @param tagElementIndex index of in-text element
     */
    public int getIntextType(int tagElementIndex) throws SurveySystemException
    {

        try {
            com.bridalix.survey.business.QuestionTagField tagElement = null;
            if (questionObject != null)
                tagElement = questionObject.getTagFieldAt(tagElementIndex);
            else
                tagElement = getBusinessSurvey().getQuestionAt(questionNo).getTagFieldAt(
                                tagElementIndex);
            return tagElement.getTagFieldType();
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
    }

    /**
     * Returns the index of the in-text element with given name.
     * 
     * @param tagName the tag name
     */
    public int getIntextIndex(String tagName) throws SurveySystemException
    {

        try {
            if (questionObject != null)
                return questionObject.indexOfTagField(tagName);
            else
                return getBusinessSurvey().getQuestionAt(questionNo).indexOfTagField(
                                tagName);
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
    }

    /**
     * Returns name of the in-text element.
     * 
     * @param tagElementIndex index of in-text element
     * @return name of the element
     */
    public String getIntextName(int tagElementIndex) throws SurveySystemException
    {

        try {
            QuestionTagField field = null;
            if (questionObject != null)
                field = questionObject.getTagFieldAt(tagElementIndex);
            else
                field = getBusinessSurvey().getQuestionAt(questionNo).getTagFieldAt(
                                tagElementIndex);
            return field.getTagString();
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
    }

    /**
     * Returns the number of free text columns.
     * <p>
     * 
     * @return number of free text columns
     */
    public int getFreeTextColumns() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.getFreeTextColumns();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getFreeTextColumns();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns label for optional free text field.
     * <p>
     * 
     * @return label for optional free text field.
     */
    public String getFreeTextLabel() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.getFreeTextLabel();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getFreeTextLabel();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns question weight.
     * <p>
     * 
     * @return question weight
     * @exception SurveySystemException thrown in case of internal system error
     */
    public int getWeight() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.getWeight();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getWeight();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns the answer rotation status of the question.
     * <p>
     * 
     * @return the rotation status
     */
    public boolean getAnswerRotation() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.getAnswerRotation();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getAnswerRotation();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns the hidden question status of the question.
     * <p>
     * 
     * @return the hidden question status
     * @exception SurveySystemException thrown in case of internal system error
     */
    public boolean getHiddenQuestion() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.getHiddenQuestion();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getHiddenQuestion();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns maximum allowed text length in free text field.
     * <p>
     * 
     * @return maximum allowed length for text
     */
    public int getFreeTextMaxLength() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.getFreeTextMaxLength();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getFreeTextMaxLength();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns number of free text rows.
     * 
     * @return number of free text rows
     */
    public int getFreeTextRows() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.getFreeTextRows();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getFreeTextRows();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns ID of the question.
     * 
     * @return ID of the question
     */
    public long getQuestionId() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.getQuestionId();
        else {
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getQuestionId();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
        }
    }

    /**
     * Returns custom ID of the question.
     * 
     * @return The custom ID
     */
    public String getCustomId() throws SurveySystemException
    {
        if (questionObject != null)
            return questionObject.getCustomId();
        else {
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getCustomId();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
        }
    }

    /**
     * Returns the layout text of the question.
     * <p>
     * 
     * @return the question layout
     */
    public String getQuestionLayout() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.getQuestionLayout();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getQuestionLayout();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns the question text.
     * <p>
     * 
     * @return the question text
     * @see #setQuestionText(String)
     */
    public String getQuestionText() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.getQuestionText();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getQuestionText();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns question type, e.g. QUESTION_RATING, QUESTION_NUMERIC, QUESTION_MULTIPLE,
     * QUESTION_MATRIX or QUESTION_DROPDOWN.
     * 
     * @return the question type
     */
    public int getQuestionType() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.getQuestionType();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getQuestionType();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns the text that is displayed after the question.
     * <p>
     * 
     * @return the text displayed after the question
     * @see #setTextAfter(String)
     */
    public String getTextAfter() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.getTextAfter();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getTextAfter();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns the upload type. Values for type are UPLOAD_NONE and UPLOAD_IMAGE.
     */
    public int getUploadType() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.getUploadType();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getUploadType();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns the text that is displayed before the question.
     * <p>
     * 
     * @return the text displayed before the question
     * @see #setTextBefore(String)
     */
    public String getTextBefore() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.getTextBefore();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).getTextBefore();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns the error message associated to given validator. If the validator does
     * not exist, the method returns null.
     * 
     * @param validatorType the validator type
     * @return the error message generated when the rule is not satisfied
     * @exception IllegalArgumentException if the validator type does not fit the
     * question
     */
    public String getValidatorErrorMessage(int validatorType)
                    throws SurveySystemException
    {

        Validator validator = findValidator(getLoadedBusinessQuestion(), validatorType);
        if (validator != null)
            return validator.getErrorMessage();
        return null;
    }

    /**
     * Shortcut to getting validator rule for an in-text element which position, i.e.
     * index starting from the begin of the question text, is known. This method then
     * finds the ID of in-text element, and calls getValidatorErrorMessage(int,String)
     * with that ID.
     */
    public String getValidatorErrorMessage(int validatorType, int tagElement)
                    throws SurveySystemException
    {

        com.bridalix.survey.business.Question question2 = null;
        // getBusinessQuestion declares more exception types than this method, so its failures are
        // wrapped as SurveySystemException.
        try {
            question2 = getBusinessQuestion();
        } catch (Exception e) {
            throw new SurveySystemException(e);
        }

        QuestionTagField ele = question2.getTagFieldAt(tagElement);
        return getValidatorErrorMessage(validatorType, ele.getTagString());
    }

    /**
     * Returns the error message associated to given validator rule. If the validator
     * does not exist, the method returns null.
     * 
     * @param validatorType the validator type
     * @param inTextElementId the ID of in-text element whose validator is in question
     * @return the error message generated when the rule is not satisfied
     * @exception IllegalArgumentException thrown if the validator type does not fit the
     * in-text element
     */
    public String getValidatorErrorMessage(int validatorType, String inTextElementId)
                    throws SurveySystemException
    {

        Validator validator = findIntextValidator(getLoadedBusinessQuestion(),
                        validatorType, inTextElementId);
        if (validator != null) {
            return validator.getErrorMessage();
        }
        return null;
    }

    /**
     * Returns the error message associated to given validator rule. If the validator
     * does not exist, the method returns null.
     * 
     * @param validatorType the validator type
     * @param column the index of validated matrix question column
     * @param row the index of validated matrix question row
     * @return the error message generated when the rule is not satisfied
     * @exception IllegalArgumentException thrown if the validator type does not fit the
     * matrix cell
     */
    public String getValidatorErrorMessage(int validatorType, int column, int row)
                    throws SurveySystemException
    {

        Validator validator = findMatrixCellValidator(getLoadedBusinessQuestion(),
                        validatorType, column, row);
        if (validator != null) {
            return validator.getErrorMessage();
        }
        return null;
    }

    /**
     * Returns the parameter value associated to given validator. If the validator has no
     * parameter or does not exist, the method returns null.
     * <p>
     * 
     * @param validatorType the validator type
     * @return the parameter value for the validator
     */
    public String getValidatorParameter(int validatorType)
                    throws SurveySystemException
    {

        Validator validator = findValidator(getLoadedBusinessQuestion(), validatorType);
        if (validator == null)
            return null;

        // Only types that carry a parameter return a value. Types 25, 30 and 31 return null even
        // when the validator exists. findValidator has already rejected every number outside 25 to
        // 33, so the default branch is never reached.
        switch (validatorType) {
            case 26:
            case 27:
            case 28:
            case 29:
                return String.valueOf(validator.getLongValue1());
            case 25:
            case 30:
            case 31:
                return null;
            case 33:
                // Uses the same getNumericType() test as setValidator, so the text round-trips. A
                // stored double 12.0 comes back as "12.0".
                if (((QuestionNumeric)getLoadedBusinessQuestion()).getNumericType() == 1)
                    return String.valueOf(validator.getLongValue1());
                else
                    return String.valueOf(validator.getDoubleValue1());
            case 32:
                if (((QuestionNumeric)getLoadedBusinessQuestion()).getNumericType() == 1)
                    return String.valueOf(validator.getLongValue1());
                else
                    return String.valueOf(validator.getDoubleValue1());
            default:
                return null;
        }
    }

    /**
     * Shortcut to getting validator rule for an in-text element which position, i.e.
     * index starting from the begin of the question text, is known. This method then
     * finds the ID of in-text element, and calls getValidatorParameter(int,String) with
     * that ID.
     */
    public String getValidatorParameter(int validatorType, int tagElement)
                    throws SurveySystemException
    {

        QuestionTagField ele = getLoadedBusinessQuestion().getTagFieldAt(tagElement);
        return getValidatorParameter(validatorType, ele.getTagString());
    }

    /**
     * Returns the parameter value associated to given in-text element's validator.
     * <p>
     * 
     * @param validatorType the validator type
     * @param inTextElementId the ID of the in-text element
     * @return the parameter value for the validator
     */
    public String getValidatorParameter(int validatorType, String inTextElementId)
                    throws SurveySystemException
    {

        Validator validator = findIntextValidator(getLoadedBusinessQuestion(),
                        validatorType, inTextElementId);
        if (validator == null)
            return null;
        // Types 2 and 3 return a long as text, 5 to 7 return the stored text, and 10 and 11 return
        // a long or double according to the element type. The remaining types have no parameter.
        switch (validatorType) {
            case 1:
            case 4:
            case 8:
            case 9:
            case 12:
                return null;
            case 2:
            case 3:
                return String.valueOf(validator.getLongValue1());
            case 6:
            case 5:
            case 7:
                return validator.getTextValue();
            case 11:
            case 10:
                if (getLoadedBusinessQuestion().getTagFieldById(inTextElementId).getTagFieldType() == INTEXT_TYPE_NUMERIC_INT)
                    return String.valueOf(validator.getLongValue1());
                else
                    return String.valueOf(validator.getDoubleValue1());
            default:
                return null;
        }
    }

    /**
     * Returns the parameter value associated to given matrix cell's validator.
     * <p>
     * 
     * @param validatorType the validator type
     * @param column the index of validated matrix question column
     * @param row the index of validated matrix question row
     * @return the parameter value for the validator
     */
    public String getValidatorParameter(int validatorType, int column, int row)
                    throws SurveySystemException
    {

        Validator validator = findMatrixCellValidator(getLoadedBusinessQuestion(),
                        validatorType, column, row);
        if (validator == null)
            return null;
        switch (validatorType) {
            case 13:
            case 16:
            case 20:
            case 21:
            case 24:
                return null;
            case 14:
            case 15:
                return String.valueOf(validator.getLongValue1());
            case 18:
            case 17:
            case 19:
                return validator.getTextValue();
            case 23:
            case 22:
                // Reads the cell type again; 6 returns the long bound and any other numeric cell
                // returns the double bound.
                if (((QuestionMatrix)getLoadedBusinessQuestion()).getCell(column, row).getType() == 6)
                    return String.valueOf(validator.getLongValue1());
                else
                    return String.valueOf(validator.getDoubleValue1());
            default:
                return null;
        }
    }

    /**
     * Returns whether the free text field is on.
     */
    public boolean isFreeTextOn() throws SurveySystemException
    {

        if (questionObject != null)
            return questionObject.isFreeTextOn();
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo).isFreeTextOn();
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns whether the question validator exists or not.
     * <p>
     * 
     * @param validatorType the validator type
     * @return 'true' if validator exists, otherwise 'false'
     */
    public boolean isValidatorOn(int validatorType)
                    throws SurveySystemException
    {

        // A validator type that does not fit the question throws IllegalArgumentException from
        // findValidator instead of returning false.
        Validator validator = findValidator(getLoadedBusinessQuestion(), validatorType);
        if (validator != null)
            return true;
        else
            return false;
    }

    /**
     * Shortcut to getting validator rule for an in-text element which position, i.e.
     * index starting from the begin of the question text, is known. This method then
     * finds the ID of in-text element, and calls isValidatorOn(int,String) with that ID.
     */
    public boolean isValidatorOn(int validatorType, int tagElement)
                    throws SurveySystemException
    {

        QuestionTagField ele = getLoadedBusinessQuestion().getTagFieldAt(tagElement);
        return isValidatorOn(validatorType, ele.getTagString());
    }

    /**
     * Returns whether the in-text element's validator exists or not.
     * <p>
     * 
     * @param validatorType the validator type
     * @return 'true' if validator exists, otherwise 'false'
     */
    public boolean isValidatorOn(int validatorType, String inTextElementId)
                    throws SurveySystemException
    {

        Validator validator = findIntextValidator(getLoadedBusinessQuestion(),
                        validatorType, inTextElementId);
        if (validator != null)
            return true;
        else
            return false;
    }

    /**
     * Returns whether the matrix question cell's validator exists or not.
     * <p>
     * 
     * @param validatorType the validator type
     * @param column the index of validated matrix question column
     * @param row the index of validated matrix question row
     * @return 'true' if validator exists, otherwise 'false'
     */
    public boolean isValidatorOn(int validatorType, int column, int row)
                    throws SurveySystemException
    {

        Validator validator = findMatrixCellValidator(getLoadedBusinessQuestion(),
                        validatorType, column, row);
        if (validator != null)
            return true;
        else
            return false;
    }

    /**
     * Adds a new in-text checkbox at given position. The position is String index from
     * question text, and this points location where the in-text element tag is inserted.
     * <p>
     * 
     * @param position index in question text where the in-text is added
     * @param fieldName name for the in-text. Can not be null or empty.
     * @exception IllegalArgumentException position is out of text length, or fieldName is
     * null/empty, contains the end tag, or already exists.
     */
    public void addIntextCheckbox(int position, String fieldName)
                    throws LockException, RespondentsExistException,
                    SurveySecurityException, SurveySystemException
    {

        com.bridalix.survey.business.Question question2 = getBusinessQuestion();
        // createIntextField performs the access check for every add method, so the check is not
        // repeated here.
        createIntextField(question2, position, fieldName,
                        ESSAY_FIELD_CHECKBOX, null);
    }

    /**
     * Adds a new decimal number in-text field at given position, together with a numeric
     * validator that uses the given error message. The position is String index from
     * question text, and this points location where the in-text element tag is
     * inserted.
     * 
     * @param position index in question text where the in-text is added
     * @param fieldName name for the in-text. Can not be null or empty.
     * @param fieldSize size of the field
     * @param validatorErrorMessage error message that is associated to this in-text.
     * Can not be null or empty.
     */
    public void addIntextDecimal(int position, String fieldName, int fieldSize,
                    String validatorErrorMessage) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        // The message is checked before the business question is fetched, so a null or empty
        // message fails without touching the question.
        if (validatorErrorMessage == null || validatorErrorMessage.equals("")) {
            throw new IllegalArgumentException("Error message can't be null/empty.");
        }
        com.bridalix.survey.business.Question question2 = getBusinessQuestion();
        ArrayList validators = new ArrayList(1);
        try {
            // This is the same constructor pair as in-text validator type 8, the one
            // deleteValidator refuses to remove.
            Validator validator = new ValidatorNumeric(1, 2);
            validator.setErrorMessage(validatorErrorMessage);
            // The target index is the element count before the new field is added. With two
            // existing elements, the index is 2.
            validator.setTargetIndex1(getIntextCount());
            validators.add(validator);
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }

        QuestionTagField field = createIntextField(question2, position, fieldName,
                        ESSAY_FIELD_NUMERIC_DEC, validators);
        // The size is set after createIntextField, on the field object it returned.
        field.setFieldSize(fieldSize);
    }

    /**
     * Adds a new in-text dropdown at given position. The position is String index from
     * question text, and this points location where the in-text element tag is inserted.
     * <p>
     * 
     * @param position index in question text where the in-text is added
     * @param fieldName name for the in-text. Can not be null or empty.
     * @param item the dropdown label, e.g. 'select one'.
     * @param itemList dropdown option list, delimited by the system field separator.
     * @param sortOn 'true' to make the drop down options sorted, or 'false' to leave
     * them untouched.
     * @exception IllegalArgumentException position is out of text length, or fieldName is
     * null/empty, or already exists
     */
    public void addIntextDropdown(int position, String fieldName, String item,
                    String itemList, boolean sortOn) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        // Items in itemList are split on the system field separator, so a caller must join the
        // options with the same separator.
        String optionSeparator = SystemGlobals.getFieldSeparator();
        com.bridalix.survey.business.Question question2 = getBusinessQuestion();
        QuestionTagField field = createIntextField(question2, position, fieldName,
                        ESSAY_FIELD_DROPDOWN, null);
        try {
            Dropdown dropdownList = new Dropdown();
            dropdownList.setDropdownLabel(item);
            dropdownList.setSortOn(sortOn);
            // The dropdown is filled before it is attached to the field.
            dropdownList.setItemsFromText(itemList, optionSeparator);
            field.setDropdownOptions(dropdownList);
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
    }

    /**
     * Adds a new integer number in-text field at given position, together with a numeric
     * validator that uses the given error message. The position is String index from
     * question text, and this points location where the in-text element tag is
     * inserted.
     * 
     * @param position index in question text where the in-text is added
     * @param fieldName name for the in-text. Can not be null or empty.
     * @param fieldSize size of the field
     * @param validatorErrorMessage error message that is associated to this in-text.
     * Can not be null or empty.
     */
    public void addIntextInteger(int position, String fieldName, int fieldSize,
                    String validatorErrorMessage) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        if (validatorErrorMessage == null || validatorErrorMessage.equals("")) {
            throw new IllegalArgumentException("Error message can't be null/empty.");
        }
        com.bridalix.survey.business.Question question2 = getBusinessQuestion();
        ArrayList validators = new ArrayList(1);
        try {
            Validator validator = new ValidatorNumeric(1, 2);
            validator.setErrorMessage(validatorErrorMessage);
            validator.setTargetIndex1(getIntextCount());
            validators.add(validator);
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
        QuestionTagField field = createIntextField(question2, position, fieldName,
                        ESSAY_FIELD_NUMERIC_INT, validators);
        field.setFieldSize(fieldSize);
    }

    /**
     * Adds a new text in-text field at given position. The position is String index from
     * question text, and this points location where the in-text element tag is
     * inserted.
     * 
     * @param position index in question text where the in-text is added
     * @param fieldName name for the in-text. Can not be null or empty.
     * @param fieldSize size of the field
     */
    public void addIntextText(int position, String fieldName, int fieldSize)
                    throws LockException, RespondentsExistException,
                    SurveySecurityException, SurveySystemException
    {

        com.bridalix.survey.business.Question question2 = getBusinessQuestion();
        QuestionTagField field = createIntextField(question2, position, fieldName,
                        ESSAY_FIELD_TEXT, null);
        field.setFieldSize(fieldSize);
    }

    /**
     * Deletes an in-text element and the validators attached to it.
     * <p>
     * 
     * @param tagElementIndex index of an in-text field
     */
    public void deleteIntext(int tagElementIndex) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        com.bridalix.survey.business.Question question2 = null;
        // Fetched after the access check, so an unauthorised call never loads the question.
        question2 = getBusinessQuestion();
        try {
            // delete tag string from question text
            QuestionTagField field = question2.getTagFieldAt(tagElementIndex);
            String text = question2.getQuestionText();
            if (field == null)
                throw new IllegalArgumentException("no int-text element found at index "
                                + tagElementIndex);
            String name = field.getTagString();
            String tagKey = TAG_START + name + TAG_END;
            // Only the first occurrence of the tag is removed. For example, "Age? <<#age#>>years"
            // becomes "Age? years".
            int ix = text.indexOf(tagKey);
            question2.setQuestionText(text.substring(0, ix)
                            + text.substring(ix + tagKey.length()));
            // delete field from temp list, and clear the validator list
            question2.getTempTagFields().remove(tagElementIndex);
            question2.removeTempValidators(name);
            // make text & field lists coincide
            QuestionTagFieldError errors = question2.syncTagFieldsFromText();
            if (errors != null && !errors.isEmpty())
                throw new SurveySystemException("Question.createTagField(): "
                                + errors.toString());
        } catch (SurveySystemException e) {
            throw e;
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
    }

    /**
     * Removes the validator of given type. If validator does not exist with this type,
     * the method does nothing.
     * <p>
     * 
     * @param validatorType the validator type
     * @exception IllegalArgumentException thrown if given validator type is required and
     * can not be removed
     */
    public void deleteValidator(int validatorType) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        checkModifyAccess();
        com.bridalix.survey.business.Question question2 = getBusinessQuestion();
        Validator validator = findValidator(question2, validatorType);
        if (validator != null) {
            // Type 30 cannot be removed once it exists. When no validator of that type exists, the
            // call does nothing instead of throwing. A type that does not fit the question still
            // throws from findValidator.
            if (validatorType == 30)
                throw new IllegalArgumentException("The validator is required and can't be deleted. It converts text input to number.");
            question2.removeValidator(validator);
        }
    }

    /**
     * Shortcut to deleting a validator for an in-text element the position of which, i.e.
     * index starting from the begin of question text, is known. This method then finds
     * the ID of in-text element, and calls deleteValidator(int,String) with that ID.
     */
    public void deleteValidator(int validatorType, int tagElement)
                    throws LockException, RespondentsExistException,
                    SurveySecurityException, SurveySystemException
    {

        checkModifyAccess();
        // The element name is resolved here; the String overload then repeats the access check and
        // does the removal.
        QuestionTagField ele = getBusinessQuestion().getTagFieldAt(tagElement);
        deleteValidator(validatorType, ele.getTagString());
    }

    /**
     * Removes the validator of given type from an in-text element. If validator does not
     * exist with this type, the method does nothing.
     * <p>
     * 
     * @param validatorType the validator type
     * @exception IllegalArgumentException thrown if given validator type is required and
     * can not be removed
     */
    public void deleteValidator(int validatorType, String inTextElementId)
                    throws LockException, RespondentsExistException,
                    SurveySecurityException, SurveySystemException
    {

        checkModifyAccess();
        com.bridalix.survey.business.Question question2 = getBusinessQuestion();
        Validator validator = findIntextValidator(question2, validatorType,
                        inTextElementId);
        if (validator != null) {
            // Type 8, the in-text counterpart of 30, cannot be removed. addIntextDecimal and
            // addIntextInteger create a validator with the same constructor pair.
            if (validatorType == 8)
                throw new IllegalArgumentException("The validator is required and can't be deleted. It converts text input to number.");
            question2.removeValidator(validator);
        }
    }

    /**
     * Removes the validator of given type from a matrix cell. If validator does not
     * exist with this type, the method does nothing.
     * <p>
     * 
     * @param validatorType the validator type
     * @exception IllegalArgumentException thrown if given validator type is required and
     * can not be removed
     */
    public void deleteValidator(int validatorType, int column, int row)
                    throws LockException, RespondentsExistException,
                    SurveySecurityException, SurveySystemException
    {

        checkModifyAccess();
        com.bridalix.survey.business.Question question2 = getBusinessQuestion();
        Validator validator = findMatrixCellValidator(question2, validatorType,
                        column, row);
        if (validator != null) {
            // Type 20, the matrix-cell counterpart of 30, cannot be removed.
            if (validatorType == 20)
                throw new IllegalArgumentException("The validator is required and can't be deleted. It converts text input to number.");
            question2.removeValidator(validator);
        }
    }

    /**
     * Returns true if a business object is kept.
     */
    public boolean hasBusinessObject()
    {

        // True only while questionObject is set; keepBusinessObject sets it and
        // releaseBusinessObject clears it.
        if (questionObject == null)
            return false;
        else
            return true;
    }

    /**
     * Keeps the business object of the question within the Java object.
     */
    public void keepBusinessObject() throws SurveySystemException
    {

        try {
            // Fetches the question at the current questionNo once. Later changes to questionNo do
            // not replace the kept object.
            questionObject = getBusinessSurvey().getQuestionAt(questionNo);
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
    }

    /**
     * Discards a kept business object.
     */
    public void releaseBusinessObject()
    {

        questionObject = null;
    }

    /**
     * Validates answers for the question. Returns either 'true' or 'false' after
     * validation.
     * 
     * @param answers the response to the question
     */
    public boolean validate(Response answers) throws SurveySystemException
    {

        try {
            // A null answers argument fails inside the try and is reported as
            // SurveySystemException.
            if (questionObject != null)
                return questionObject.validate(answers.getResponseObject());
            else
                return getBusinessSurvey().getQuestionAt(questionNo).validate(
                                answers.getResponseObject());
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
    }

    /**
     * Sets survey user access.
     * <p>
     * 
     * @param access the new access rights
     */
    protected void setAccess(int access)
    {

        this.access = access;
    }

    /**
     * Sets the index of the question in the business survey.
     * <p>
     * 
     * @param questionNo the new business object index of the question
     */
    protected void setQuestionNo(int questionNo)
    {

        // The kept business object is not cleared here; while it is kept, the accessors keep using
        // it instead of the question at the new index.
        this.questionNo = questionNo;
    }

    /**
     * Sets a question business object. There is no check if the object is same as the one
     * identified by {@link #getQuestionNo}.
     * <p>
     * 
     * @param questionObject the new business object
     */
    protected void setQuestionObject(com.bridalix.survey.business.Question questionObject)
    {

        this.questionObject = questionObject;
    }

    /**
     * Sets survey ID.
     */
    protected void setSurveyId(long id)
    {

        surveyId = id;
    }

    /**
     * Returns current user access rights.
     * <p>
     * 
     * @return current user access rights
     */
    protected int getAccess()
    {

        return access;
    }

    /**
     * Returns the ID of the business survey.
     */
    protected long getBusinessSurveyId()
    {

        return surveyId;
    }

    /**
     * Returns business survey index for the question.
     * 
     * @return the question no
     */
    protected int getQuestionNo()
    {

        return questionNo;
    }

    /**
     * Throws an exception if user has no modification rights to the survey.
     * <p>
     * 
     * @exception SurveySecurityException thrown if current user's access rights do not
     * permit survey modification; see {@link #getAccess()}
     */
    protected void checkModifyAccess() throws SurveySecurityException
    {

        // Access values below 2 cannot modify the survey. Every mutating method calls this before
        // making any change.
        if (access < 2)
            throw new SurveySecurityException("You are not authorized to modify the survey.");
    }

    /**
     * Returns the validator for a matrix type of question. Returns null if the validator
     * does not exist. Can only be applied for matrix questions.
     * 
     * @param question the business question
     * @param validatorType the validator type
     * @param column the index of validated matrix question column
     * @param row the index of validated matrix question row
     * @return the validator
     * @exception IllegalArgumentException thrown if the question is not a matrix type, or
     * if the validator type is not compatible with the cell type.
     * @exception SurveySystemException thrown in case of internal system error
     */
    private Validator findMatrixCellValidator(com.bridalix.survey.business.Question question,
                    int validatorType, int column, int row)
                    throws SurveySystemException
    {

        int questionType = question.getQuestionType();
        Validator validator = null;
        try {
            if (questionType != QUESTION_MATRIX)
                throw new IllegalArgumentException("Question "
                                + questionNo
                                + " is not a matrix question. Invalid validator type.");
            QuestionMatrix questionMatrix = (QuestionMatrix)question;
            QuestionMatrixCell cell = questionMatrix.getCell(column, row);
            // When getCell returns null, metaValue stays 0. That matches none of the cell types,
            // so every validator type in the switch then throws IllegalArgumentException.
            int metaValue = 0;
            if (cell != null)
                metaValue = questionMatrix.getCell(column, row).getType();
            // cell types: 5 text, 6 integer, 7 decimal, 2 dropdown
            switch (validatorType) {
                case 13:
                    if (metaValue != 5)
                        throw new IllegalArgumentException("Matrix cell "
                                        + column
                                        + "x"
                                        + row
                                        + " in question "
                                        + questionNo
                                        + " is not a text field. Invalid validator type/field position.");
                    validator = questionMatrix.findValidator(2, 4, column, row);
                    break;
                case 14:
                    if (metaValue != 5)
                        throw new IllegalArgumentException("Matrix cell "
                                        + column
                                        + "x"
                                        + row
                                        + " in question "
                                        + questionNo
                                        + " is not a text field. Invalid validator type/field position.");
                    validator = questionMatrix.findValidator(2, 13, column, row);
                    break;
                case 15:
                    if (metaValue != 5)
                        throw new IllegalArgumentException("Matrix cell "
                                        + column
                                        + "x"
                                        + row
                                        + " in question "
                                        + questionNo
                                        + " is not a text field. Invalid validator type/field position.");
                    validator = questionMatrix.findValidator(2, 8, column, row);
                    break;
                case 16:
                    if (metaValue != 5)
                        throw new IllegalArgumentException("Matrix cell "
                                        + column
                                        + "x"
                                        + row
                                        + " in question "
                                        + questionNo
                                        + " is not a text field. Invalid validator type/field position.");
                    validator = questionMatrix.findValidator(2, 17, column, row);
                    break;
                case 17:
                    if (metaValue != 5)
                        throw new IllegalArgumentException("Matrix cell "
                                        + column
                                        + "x"
                                        + row
                                        + " in question "
                                        + questionNo
                                        + " is not a text field. Invalid validator type/field position.");
                    validator = questionMatrix.findValidator(2, 21, column, row);
                    break;
                case 18:
                    if (metaValue != 5)
                        throw new IllegalArgumentException("Matrix cell "
                                        + column
                                        + "x"
                                        + row
                                        + " in question "
                                        + questionNo
                                        + " is not a text field. Invalid validator type/field position.");
                    validator = questionMatrix.findValidator(2, 25, column, row);
                    break;
                case 19:
                    if (metaValue != 5)
                        throw new IllegalArgumentException("Matrix cell "
                                        + column
                                        + "x"
                                        + row
                                        + " in question "
                                        + questionNo
                                        + " is not a text field. Invalid validator type/field position.");
                    validator = questionMatrix.findValidator(2, 29, column, row);
                    break;
                // The numeric validator types accept both integer (6) and decimal (7) cells. The
                // text types accept only 5, and type 24 accepts only the dropdown type 2.
                case 20:
                    if (metaValue != 6
                                    && metaValue != 7)
                        throw new IllegalArgumentException("Matrix cell "
                                        + column
                                        + "x"
                                        + row
                                        + " in question "
                                        + questionNo
                                        + " is not a numeric field. Invalid validator type/field position.");
                    validator = questionMatrix.findValidator(1, 3, column, row);
                    break;
                case 21:
                    if (metaValue != 6
                                    && metaValue != 7)
                        throw new IllegalArgumentException("Matrix cell "
                                        + column
                                        + "x"
                                        + row
                                        + " in question "
                                        + questionNo
                                        + " is not a numeric field. Invalid validator type/field position.");
                    validator = questionMatrix.findValidator(1, 7, column, row);
                    break;
                case 22:
                    if (metaValue != 6
                                    && metaValue != 7)
                        throw new IllegalArgumentException("Matrix cell "
                                        + column
                                        + "x"
                                        + row
                                        + " in question "
                                        + questionNo
                                        + " is not a numeric field. Invalid validator type/field position.");
                    validator = questionMatrix.findValidator(1, 15, column, row);
                    break;
                case 23:
                    if (metaValue != 6
                                    && metaValue != 7)
                        throw new IllegalArgumentException("Matrix cell "
                                        + column
                                        + "x"
                                        + row
                                        + " in question "
                                        + questionNo
                                        + " is not a numeric field. Invalid validator type/field position.");
                    validator = questionMatrix.findValidator(1, 11, column, row);
                    break;
                case 24:
                    if (metaValue != 2)
                        throw new IllegalArgumentException("Matrix cell "
                                        + column
                                        + "x"
                                        + row
                                        + " in question "
                                        + questionNo
                                        + " is not a dropdown list. Invalid validator type/field position.");
                    validator = questionMatrix.findValidator(7, 6, column, row);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid validator type: "
                                    + validatorType);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
        return validator;
    }

    /**
     * Returns the validator for an intext field. Returns null if validator does not
     * exist.
     * <p>
     * 
     * @param question the business question
     * @param validatorType the validator type
     * @param tagId the ID of the in-text element
     * @return the validator
     * @exception IllegalArgumentException thrown if the in-text element is not found, or
     * if the validator type does not fit the in-text element type
     */
    private Validator findIntextValidator(com.bridalix.survey.business.Question question,
                    int validatorType, String tagId) throws SurveySystemException
    {

        // This is thrown before the try block, so a null ID reaches the caller as a plain
        // NullPointerException rather than being wrapped.
        if (tagId == null)
            throw new NullPointerException("tagId is null");
        Validator validator = null;
        try {
            QuestionTagField ele = question.getTagFieldById(tagId);
            if (ele == null)
                throw new IllegalArgumentException("In-text " + tagId
                                + " not found in the question.");
            // The element type decides which validator types are allowed. A mismatch throws
            // instead of returning null, so a null result always means a fitting type that has no
            // validator yet.
            int metaValue = ele.getTagFieldType();
            switch (validatorType) {
                case 1:
                    if (metaValue != INTEXT_TYPE_TEXT)
                        throw new IllegalArgumentException("In-text element "
                                        + tagId
                                        + " in question "
                                        + questionNo
                                        + " is not a text field. Invalid validator type or in-text element position.");
                    // The business lookup takes the constructor pair and the tag ID. The pair must
                    // match the one setValidator(int,String,String,String) creates for the same
                    // public type number.
                    validator = question.findValidator(2, 2, tagId);
                    break;
                case 2:
                    if (metaValue != INTEXT_TYPE_TEXT)
                        throw new IllegalArgumentException("In-text element  "
                                        + tagId
                                        + " in question "
                                        + questionNo
                                        + " is not a text field. Invalid validator type or in-text element position.");
                    validator = question.findValidator(2, 10, tagId);
                    break;
                case 3:
                    if (metaValue != INTEXT_TYPE_TEXT)
                        throw new IllegalArgumentException("In-text element "
                                        + tagId
                                        + " in question "
                                        + questionNo
                                        + " is not a text field. Invalid validator type or in-text element position.");
                    validator = question.findValidator(2, 6, tagId);
                    break;
                case 4:
                    if (metaValue != INTEXT_TYPE_TEXT)
                        throw new IllegalArgumentException("In-text element "
                                        + tagId
                                        + " in question "
                                        + questionNo
                                        + " is not a text field. Invalid validator type or in-text element position.");
                    validator = question.findValidator(2, 15, tagId);
                    break;
                case 5:
                    if (metaValue != INTEXT_TYPE_TEXT)
                        throw new IllegalArgumentException("In-text element "
                                        + tagId
                                        + " in question "
                                        + questionNo
                                        + " is not a text field. Invalid validator type or in-text element position.");
                    validator = question.findValidator(2, 19, tagId);
                    break;
                case 6:
                    if (metaValue != INTEXT_TYPE_TEXT)
                        throw new IllegalArgumentException("In-text element "
                                        + tagId
                                        + " in question "
                                        + questionNo
                                        + " is not a text field. Invalid validator type or in-text element position.");
                    validator = question.findValidator(2, 23, tagId);
                    break;
                case 7:
                    if (metaValue != INTEXT_TYPE_TEXT)
                        throw new IllegalArgumentException("In-text element "
                                        + tagId
                                        + " in question "
                                        + questionNo
                                        + " is not a text field. Invalid validator type or in-text element position.");
                    validator = question.findValidator(2, 27, tagId);
                    break;
                case 8:
                    if (metaValue != INTEXT_TYPE_NUMERIC_INT
                                    && metaValue != INTEXT_TYPE_NUMERIC_DEC)
                        throw new IllegalArgumentException("In-text element "
                                        + tagId
                                        + " in question "
                                        + questionNo
                                        + " is not a numeric field. Invalid validator type or in-text element position.");
                    validator = question.findValidator(1, 2, tagId);
                    break;
                case 9:
                    if (metaValue != INTEXT_TYPE_NUMERIC_INT
                                    && metaValue != INTEXT_TYPE_NUMERIC_DEC)
                        throw new IllegalArgumentException("In-text element "
                                        + tagId
                                        + " in question "
                                        + questionNo
                                        + " is not a numeric field. Invalid validator type or in-text element position.");
                    validator = question.findValidator(1, 6, tagId);
                    break;
                case 10:
                    if (metaValue != INTEXT_TYPE_NUMERIC_INT
                                    && metaValue != INTEXT_TYPE_NUMERIC_DEC)
                        throw new IllegalArgumentException("In-text element "
                                        + tagId
                                        + " in question "
                                        + questionNo
                                        + " is not a numeric field. Invalid validator type or in-text element position.");
                    validator = question.findValidator(1, 14, tagId);
                    break;
                case 11:
                    if (metaValue != INTEXT_TYPE_NUMERIC_INT
                                    && metaValue != INTEXT_TYPE_NUMERIC_DEC)
                        throw new IllegalArgumentException("In-text element "
                                        + tagId
                                        + " in question "
                                        + questionNo
                                        + " is not a numeric field. Invalid validator type or in-text element position.");
                    validator = question.findValidator(1, 10, tagId);
                    break;
                case 12:
                    if (metaValue != INTEXT_TYPE_DROPDOWN)
                        throw new IllegalArgumentException("In-text element "
                                        + tagId
                                        + " in question "
                                        + questionNo
                                        + " is not a dropdown list. Invalid validator type or in-text element position.");
                    validator = question.findValidator(7, 5, tagId);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid validator type: "
                                    + validatorType);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
        return validator;
    }

    /**
     * Returns a question business object either from kept in-state or an object retrieved
     * from the business survey.
     * <p>
     * 
     * @return the business object for question
     */
    private com.bridalix.survey.business.Question getBusinessQuestion()
                    throws LockException, RespondentsExistException,
                    SurveySecurityException, SurveySystemException
    {

        // Stays null only if the fetch fails and the failure is not thrown on.
        com.bridalix.survey.business.Question question2 = null;
        if (questionObject != null)
            question2 = questionObject;
        else
            try {
                question2 = getBusinessSurvey().getQuestionAt(questionNo);
            } catch (Throwable t) {
                PluginUtil.getExceptionToThrow(t);
            }
        return question2;
    }

    /**
     * Returns a question business object either from kept in-state or an object
     * retrieved from the business survey. Errors are thrown as SurveySystemException.
     * <p>
     * 
     * @return the business object for question
     * @exception SurveySystemException thrown in case of internal system error
     */
    private com.bridalix.survey.business.Question getLoadedBusinessQuestion()
                    throws SurveySystemException
    {

        // Used by read-only methods that declare only SurveySystemException; every fetch failure
        // is wrapped as that type.
        if (questionObject != null)
            return questionObject;
        else
            try {
                return getBusinessSurvey().getQuestionAt(questionNo);
            } catch (Throwable t) {
                throw new SurveySystemException(t);
            }
    }

    /**
     * Returns the question-level validator of given type. Returns null if validator not
     * defined.
     * 
     * @param question the business question
     * @param validatorType the validator type
     * @return the validator
     * @exception SurveySystemException thrown in case of error in internal state
     * @exception IllegalArgumentException thrown if the question type does not fit the
     * validator type
     */
    private Validator findValidator(com.bridalix.survey.business.Question question,
                    int validatorType) throws SurveySystemException
    {

        int questionType = question.getQuestionType();
        Validator validator = null;
        try {
            // Each type is first checked against the question type: 25 fits rating, 26 and 27
            // dropdown, 28 and 29 multiple choice, 30 to 33 numeric. Any other number is rejected,
            // so callers never see a null result for an unknown type.
            switch (validatorType) {
                case 26:
                    if (questionType != QUESTION_DROPDOWN)
                        throw new IllegalArgumentException("Question "
                                        + questionNo
                                        + " is not a dropdown question. Invalid validator type.");
                    validator = question.getValidatorByTypes(7, 2);
                    break;
                case 27:
                    if (questionType != QUESTION_DROPDOWN)
                        throw new IllegalArgumentException("Question "
                                        + questionNo
                                        + " is not a dropdown question. Invalid validator type.");
                    validator = question.getValidatorByTypes(7, 3);
                    break;
                case 28:
                    if (questionType != QUESTION_MULTIPLE)
                        throw new IllegalArgumentException("Question "
                                        + questionNo
                                        + " is not a multiple choice question. Invalid validator type.");
                    validator = question.getValidatorByTypes(3, 2);
                    break;
                case 29:
                    if (questionType != QUESTION_MULTIPLE)
                        throw new IllegalArgumentException("Question "
                                        + questionNo
                                        + " is not a multiple choice question. Invalid validator type.");
                    validator = question.getValidatorByTypes(3, 3);
                    break;
                case 25:
                    if (questionType != QUESTION_RATING)
                        throw new IllegalArgumentException("Question "
                                        + questionNo
                                        + " is not a rating question. Invalid validator type.");
                    validator = question.getValidatorByTypes(4, 1);
                    break;
                case 30:
                    if (questionType != QUESTION_NUMERIC)
                        throw new IllegalArgumentException("Question "
                                        + questionNo
                                        + " is not a numeric question. Invalid validator type.");
                    validator = question.getValidatorByTypes(1, 1);
                    break;
                case 31:
                    if (questionType != QUESTION_NUMERIC)
                        throw new IllegalArgumentException("Question "
                                        + questionNo
                                        + " is not a numeric question. Invalid validator type.");
                    validator = question.getValidatorByTypes(1, 5);
                    break;
                case 33:
                    if (questionType != QUESTION_NUMERIC)
                        throw new IllegalArgumentException("Question "
                                        + questionNo
                                        + " is not a numeric question. Invalid validator type.");
                    validator = question.getValidatorByTypes(1, 9);
                    break;
                case 32:
                    if (questionType != QUESTION_NUMERIC)
                        throw new IllegalArgumentException("Question "
                                        + questionNo
                                        + " is not a numeric question. Invalid validator type.");
                    validator = question.getValidatorByTypes(1, 13);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid validator type: "
                                    + validatorType);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Throwable t) {
            throw new SurveySystemException(t);
        }
        return validator;
    }

    /**
     * Common method used by all 'add in-text'-type methods.
     */
    private QuestionTagField createIntextField(com.bridalix.survey.business.Question question,
                    int position, String intextName, int type, ArrayList validators)
                    throws LockException, RespondentsExistException,
                    SurveySecurityException, SurveySystemException
    {

        checkModifyAccess();
        String text = question.getQuestionText();
        // The position must satisfy 0 <= position < text length, so a tag can never be appended
        // after the last character, and a question with empty text accepts no position. For "Age?"
        // (length 4), positions 0 to 3 are accepted and 4 is rejected.
        if (text.length() <= position || position < 0)
            throw new IllegalArgumentException("Illegal index "
                            + position
                            + ", question text length "
                            + text.length());
        // A name that is blank after trimming is rejected. The untrimmed name is what gets stored
        // and inserted.
        if (intextName == null || intextName.trim().equals(""))
            throw new IllegalArgumentException("Illegal in-text name: can't be null/empty.");
        // The name must not contain TAG_END, because the tag is written as TAG_START + name +
        // TAG_END into the question text.
        if (intextName.indexOf(TAG_END) >= 0)
            throw new IllegalArgumentException("Illegal in-text name: can't contain char sequence "
                            + TAG_END);
        // Duplicate names are rejected. This also catches an automatic "input_n" name that is
        // already in use.
        if (question.getTempTagField(intextName) != null)
            throw new IllegalArgumentException("Invalid in-text name: in-text with with name already exists.");
        QuestionTagFieldError state;
        QuestionTagField field;
        try {
            // The temp lists are refreshed first, and the new field and its validators are added
            // to them afterwards.
            question.refreshTempLists();
            field = new QuestionTagField();
            field.setTagFieldType(type);
            field.setTagString(intextName);
            // Validators are stored under the element name. deleteIntext removes them again with
            // removeTempValidators(name), so the key must stay the name.
            if (validators != null)
                question.putTempValidators(intextName, validators);
            question.addTempTagField(field);
            String newTag = TAG_START + intextName + TAG_END;
            // The tag goes in before the character at position. Inserting "age" at 5 into "Age?
            // years" gives "Age? <<#age#>>years".
            question.setQuestionText(text.substring(0, position) + newTag
                            + text.substring(position));
            // make text & field lists coincide
            state = question.syncTagFieldsFromText();
            if (state != null && !state.isEmpty())
                throw new SurveySystemException("Question.createTagField(): "
                                + state.toString());
        } catch (Throwable t) {
            PluginUtil.getExceptionToThrow(t);
            return null;
        }
        return field;
    }

    /**
     * Checks if given validator parameter string is null or empty String. This method is
     * a helper method to reduce code in setValidator methods.
     * 
     * @param value is possible new validator parameter
     * @exception IllegalArgumentException if value == null || value.equals("")
     */
    private void checkValueNotEmpty(String value)
    {

        // An all-blank string such as " " is not empty here and passes through to the parser or is
        // stored as text.
        if (value == null || value.equals(""))
            throw new IllegalArgumentException("Parameter for this validator type can not be null or empty.");
    }

    /**
     * Returns a name for in-text. This method is called from 'addEssay...'-type
     * functions that create names automatically in format 'input_0', 'input_1', etc.
     * <p>
     * 
     * @return a name for in-text to be created
     */
    private String getEssayFieldName() throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        com.bridalix.survey.business.Question question = getBusinessQuestion();
        // The name uses the current element count. With three elements the name is "input_3"; if
        // an element of that name already exists, createIntextField rejects it as a duplicate.
        int ix = question.getTagFieldCount();
        return "input_" + ix;
    }

    /**
     * Returns number of in-text elements in question text.
     */
    public int getEssayFieldCount() throws SurveySystemException
    {

        return getIntextCount();
    }

    /**
     * Returns the items of a dropdown typed in-text element; see
     * {@link #getIntextDropdownItems(int)}.
     * 
     * @param tagElementIndex index of the in-text element in question text
     * @return a list of items
     */
    public String[] getEssayFieldDropdownItems(int tagElementIndex)
                    throws SurveySystemException
    {

        return getIntextDropdownItems(tagElementIndex);
    }

    /**
     * Returns the dropdown label associated to dropdown type in-text element; see
     * {@link #getIntextDropdownLabel(int)}.
     * 
     * @param fieldPos index of the in-text element in question text
     * @return dropdown label associated to dropdown type in-text element
     */
    public String getEssayFieldDropdownLabel(int fieldPos)
                    throws SurveySystemException
    {

        return getIntextDropdownLabel(fieldPos);
    }

    /**
     * Adds a new decimal number in-text field at given position. This works like
     * addIntextDecimal but uses an automatically created name for the in-text element.
     * 
     * @param position index in question text where the in-text is added
     * @param fieldSize size of the field
     * @param errorMessage error message that is associated to field validator.
     */
    public void addEssayFieldDecimal(int position, int fieldSize,
                    String errorMessage) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        // The automatic name is computed before the add, from the element count at that moment.
        addIntextDecimal(position, getEssayFieldName(), fieldSize, errorMessage);
    }

    /**
     * Adds a new in-text checkbox at given position. This works like addIntextCheckbox
     * but uses an automatically created name for the in-text element.
     * <p>
     * 
     * @param position index in question text where the in-text is added
     */
    public void addEssayFieldCheckbox(int position) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        addIntextCheckbox(position, getEssayFieldName());
    }

    /**
     * Returns the sorting on/off value of a dropdown in-text element; see
     * {@link #getIntextDropdownSortOn(int)}.
     * <p>
     * 
     * @param tagElementIndex index of the in-text element
     * @return true if sorting is on, false if off.
     */
    public boolean getEssayFieldDropdownSortOn(int tagElementIndex)
                    throws SurveySystemException
    {

        return getIntextDropdownSortOn(tagElementIndex);
    }

    /**
     * Returns the size of the in-text field.
     * 
     * @param tagElementIndex index of an in-text field
     */
    public int getEssayFieldSize(int tagElementIndex) throws SurveySystemException
    {

        return getIntextSize(tagElementIndex);
    }

    /**
     * Returns the type of in-text element. Will return a value of static final int
     * variables like {@link #ESSAY_FIELD_CHECKBOX} and {@link #ESSAY_FIELD_DROPDOWN}
     * that define in-text type.
     * 
     * @param tagElementIndex index of in-text element
     */
    public int getEssayFieldType(int tagElementIndex)
                    throws SurveySystemException
    {

        return getIntextType(tagElementIndex);
    }

    /**
     * Adds a new in-text dropdown at given position. This works like addIntextDropdown
     * but uses an automatically created name for the in-text element.
     * <p>
     * 
     * @param position index in question text where the in-text is added
     * @param item the dropdown label, e.g. 'select one'.
     * @param itemList dropdown option list, delimited by the system field separator.
     * @param sortOn 'true' to make the drop down options sorted, or 'false' to leave
     * them untouched.
     */
    public void addEssayFieldDropdown(int position, String item, String itemList,
                    boolean sortOn) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        addIntextDropdown(position, getEssayFieldName(), item, itemList, sortOn);
    }

    /**
     * Adds a new integer in-text field at given position. This works like
     * addIntextInteger but uses an automatically created name for the in-text element.
     * <p>
     * 
     * @param position index in question text where the in-text is added
     * @param fieldSize size of the field
     * @param errorMessage error message that is associated to field validator.
     */
    public void addEssayFieldInteger(int position, int fieldSize,
                    String errorMessage) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        addIntextInteger(position, getEssayFieldName(), fieldSize, errorMessage);
    }

    /**
     * Adds a new text in-text field at given position. This works like addIntextText
     * but uses an automatically created name for the in-text element.
     * <p>
     * 
     * @param position index in question text where the in-text is added
     * @param fieldSize size of the field
     */
    public void addEssayFieldText(int position, int fieldSize)
                    throws LockException, RespondentsExistException,
                    SurveySecurityException, SurveySystemException
    {

        addIntextText(position, getEssayFieldName(), fieldSize);
    }

    /**
     * Deletes an in-text element; see {@link #deleteIntext(int)}.
     * 
     * @param elementPos index of the in-text element
     */
    public void deleteEssayField(int elementPos) throws LockException,
                    RespondentsExistException, SurveySecurityException,
                    SurveySystemException
    {

        deleteIntext(elementPos);
    }

    /**
     * A shortcut to {@link SurveyManager#getBusinessSurvey}, using the database name
     * when one is set. See that method for exceptions.
     * <p>
     * 
     * @return the business survey
     */
    private com.bridalix.survey.business.SurveyProxy getBusinessSurvey()
                    throws SurveySystemException
    {

        // A null database name selects the default-database overload; any other name is passed
        // through unchanged.
        if (dbName != null)
            return SurveyManager.getBusinessSurvey(user, surveyId, dbName);
        else
            return SurveyManager.getBusinessSurvey(user, surveyId);
    }

}
