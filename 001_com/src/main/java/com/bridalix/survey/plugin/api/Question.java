package com.bridalix.survey.plugin.api;

import strings.StringTable;

import com.bridalix.survey.business.CheckboxCountValidator;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownValidator;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.NonNegativeValidator;
import com.bridalix.survey.business.NumericQuestion;
import com.bridalix.survey.business.NumericValidator;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionValidator;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TextValidator;
import com.bridalix.survey.business.ValidationResult;

import java.util.ArrayList;

/**
 * Plugin API view of a survey question. Works either on a kept business
 * question object or looks the question up from its survey on each call.
 */
public class Question {

	/**
	 * Intext field types as returned by getTagFieldType. add() and the intext setValidator compare
	 * against these to decide which validator types a field accepts and whether a numeric
	 * parameter is a whole number or a decimal.
	 */
	public final static int INTEXT_TYPE_DROPDOWN = 1;
	public final static int INTEXT_TYPE_CHECKBOX = 2;
	public final static int INTEXT_TYPE_TEXT = 3;
	public final static int INTEXT_TYPE_NUMERIC_INT = 4;
	public final static int INTEXT_TYPE_NUMERIC_DEC = 5;

	/**
	 * Question types compared with the business question's getType in the validator lookups. Each
	 * question level validator type fits exactly one of these.
	 */
	public final static int QUESTION_NO_TYPE = 0;
	public final static int QUESTION_RATING = 1;
	public final static int QUESTION_NUMERIC = 2;
	public final static int QUESTION_MULTIPLE = 3;
	public final static int QUESTION_MATRIX = 4;
	public final static int QUESTION_DROPDOWN = 5;
	
	public final static String TAG_START = "<<#";
	public final static String TAG_END = "#>>";	
	
	public static final int UPLOAD_NONE = 0;
	public static final int UPLOAD_IMAGE = 1;	

	/**
	 * ESSAY_FIELD_DROPDOWN through ESSAY_FIELD_NUMERIC_DEC hold the same values as
	 * INTEXT_TYPE_DROPDOWN through INTEXT_TYPE_NUMERIC_DEC, so a result of getEssayFieldType can
	 * be compared against either set.
	 */
	public static final int ESSAYFIELD_LENGTH = -1;
	public static final int ESSAY_FIELD_DROPDOWN = 1;
	public static final int ESSAY_FIELD_CHECKBOX = 2;
	public static final int ESSAY_FIELD_TEXT = 3;
	public static final int ESSAY_FIELD_NUMERIC_INT = 4;
	public static final int ESSAY_FIELD_NUMERIC_DEC = 5;
		
	protected com.bridalix.survey.business.User user;	
	protected long surveyId;
	protected int questionNo;

	/**
	 * When not null, every accessor works on this object and the survey is not consulted. When
	 * null, each call fetches the question again by surveyId and questionNo.
	 */
	protected com.bridalix.survey.business.Question questionObject;

	/**
	 * Read by checkModifyAccess; levels of 2 and above allow changes.
	 */
	private int accessLevel;

	/**
	 * No business object is kept at first; questionObject stays null until keepBusinessObject or
	 * setQuestionObject is called.
	 */
	protected Question(long surveyId, int questionNo, 
					   int accessLevel, com.bridalix.survey.business.User user) 
	{
		this.surveyId = surveyId;
		this.questionNo = questionNo;
		this.accessLevel = accessLevel;
		this.user = user;
	}

	/**
	 * Sets the <b>free text</b> field on if true. 
	 *
	 * @param on	true for on, false for off
	 */
	public void setFreeTextOn(boolean on) throws 
		LockException, RespondentsExistException, SurveySecurityException, 
		SurveySystemException 
	{
		// Access is checked before the question is fetched, so a caller without write access gets
		// SurveySecurityException even when the question cannot be found.
		checkModifyAccess();
				
		if(questionObject != null) {
			questionObject.setFreeTextOn(on);
		} else {			
			try {
				com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q.setFreeTextOn(on);
			} catch(Throwable t) { 
				PluginUtil.getExceptionToThrow(t);
			}
		}	
	}

	/**
	 * Sets the <b>free text</b> field rows.
	 *
	 * @param rows
	 */
	public void setFreeTextRows(int rows) throws 
		LockException, RespondentsExistException, SurveySecurityException, 
		SurveySystemException 
	{
		checkModifyAccess();
		
		if(questionObject != null) {
			questionObject.setFreeTextRows(rows);
		} else {			
			try {
				com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q.setFreeTextRows(rows);
			} catch(Throwable t) { 
				PluginUtil.getExceptionToThrow(t);
			}
		}
	}	

	/**
	 * Sets the <b>free text</b> field columns.
	 *
	 * @param columns
	 */
	public void setFreeTextColumns(int columns) throws 
		LockException, RespondentsExistException, SurveySecurityException, 
		SurveySystemException 
	{
		checkModifyAccess();

		if(questionObject != null) {
			questionObject.setFreeTextColumns(columns);
		} else {			
			try {
				com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q.setFreeTextColumns(columns);
			} catch(Throwable t) { 
				PluginUtil.getExceptionToThrow(t);
			}
		}
	}

	/**
	 * Sets the <b>free text</b> field maxlength.
	 *
	 * @param max	max characters for the free text field
	 */
	public void setFreeTextMaxLength(int max) throws 
		LockException, RespondentsExistException, SurveySecurityException, 
		SurveySystemException 
	{
		checkModifyAccess();
				
		if(questionObject != null) {
			questionObject.setFreeTextMaxLength(max);
		} else {			
			try {
				com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q.setFreeTextMaxLength(max);
			} catch(Throwable t) { 
				PluginUtil.getExceptionToThrow(t);
			}
		}	
	}
	
	/**
	 * Sets the <b>free text</b> field label string.
	 *
	 * @param label		text label
	 */
	public void setFreeTextLabel(String label) throws 
		LockException, RespondentsExistException, SurveySecurityException, 
		SurveySystemException 
	{
		checkModifyAccess();		
		
		if(questionObject != null) {
			questionObject.setFreeTextLabel(label);
		} else {			
			try {
				com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q.setFreeTextLabel(label);
			} catch(Throwable t) {
				PluginUtil.getExceptionToThrow(t);
			}
		}	
	}
	
	/**
	 * Updates the question attribute.
	 *
	 * @param	attribute
	 */
	public void updateAttribute(String attribute) throws
		LockException, SurveySecurityException, SurveySystemException 		
	{
		checkModifyAccess();
		
		try {
			// Goes through the survey by questionNo even while a business object is kept. Any
			// failure surfaces as SurveySystemException.
			SurveyManager.getBusinessSurvey(user, surveyId).updateAttribute(questionNo, attribute);
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}
	}	

	/**
	 * Sets the <b>upload</b> type for the question. See {@link #UPLOAD_NONE}.
	 *
	 * @param	type		UPLOAD_NONE, UPLOAD_IMAGE
	 */
	public void setUploadType(int type) throws
		LockException, RespondentsExistException, SurveySecurityException, 
		SurveySystemException 	
	{
		checkModifyAccess();
				
		if(questionObject != null) {
			questionObject.setUploadType(type);
		} else {			
			try {
				com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q.setUploadType(type);
			} catch(Throwable t) { 
				PluginUtil.getExceptionToThrow(t);
			}
		}		
	}	
	
	/**
	 * Sets the question displayed number string.
	 *
	 * @param	displayNo		displayed number
	 */
	public void setDisplayNo(String displayNo) throws
		LockException, RespondentsExistException, SurveySecurityException, 
		SurveySystemException 	
	{
		checkModifyAccess();
		
		if(questionObject != null) {
			questionObject.setDisplayNo(displayNo);
		} else {
			try {
				com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q.setDisplayNo(displayNo);
			} catch(Throwable t) { 
				PluginUtil.getExceptionToThrow(t);
			}
		}		
	}

	/**
	 * Sets the question answer rotation.
	 *
	 * @param	rotation		true for answer rotation, false otherwise
	 */
	public void setAnswerRotation(boolean rotation) throws
		LockException, RespondentsExistException, SurveySecurityException, 
		SurveySystemException 	
	{
		checkModifyAccess();
				
		if(questionObject != null) {
			questionObject.setAnswerRotation(rotation);
		} else {			
			try {
				com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q.setAnswerRotation(rotation);
			} catch(Throwable t) { 
				PluginUtil.getExceptionToThrow(t);
			}
		}		
	}	
	
	/**
	 * Sets the question weight.
	 *
	 * @param	weighting		weighting of the question
	 */
	public void setWeight(int weighting) throws
		LockException, RespondentsExistException, SurveySecurityException, 
		SurveySystemException 	
	{
		checkModifyAccess();
		
		if(questionObject != null) {
			questionObject.setWeight(weighting);
		} else {
			try {
				com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q.setWeight(weighting);
			} catch(Throwable t) { 
				PluginUtil.getExceptionToThrow(t);
			}
		}		
	}

	/**
	 * Sets the layout string of the question.
	 *
	 * @param layout		layout string
	 */	
	public void setQuestionLayout(String layout) throws 
		LockException, RespondentsExistException, SurveySecurityException, 
		SurveySystemException 
	{
		checkModifyAccess();
		
		if(questionObject != null) {
			questionObject.setQuestionLayout(layout);
		} else {			
			try {
				com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q.setQuestionLayout(layout);
			} catch(Throwable t) { 
				PluginUtil.getExceptionToThrow(t);
			}
		}		
	}	
			
	/**
	 * Sets the question text, the question in words.
	 *
	 * @param questionText		question text
	 */	
	public void setQuestionText(String questionText) throws 
		LockException, RespondentsExistException, SurveySecurityException, 
		SurveySystemException 
	{
		checkModifyAccess();
			
		if(questionObject != null) {
			questionObject.setQuestionText(questionText);
		} else {
			try {
				com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q.setQuestionText(questionText);
			} catch(Throwable t) { 
				PluginUtil.getExceptionToThrow(t);
			}
		}		
	}

	/**
	 * Sets the question <b>after</b> text.
	 *
	 * @param textAfter		text string
	 */
	public void setTextAfter(String textAfter) throws 
		LockException, RespondentsExistException, SurveySecurityException, 
		SurveySystemException 
	{
		checkModifyAccess();
				
		if(questionObject != null) {
			questionObject.setTextAfter(textAfter);
		} else {			
			try {
				com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q.setTextAfter(textAfter);
			} catch(Throwable t) { 
				PluginUtil.getExceptionToThrow(t);
			}
		}		
	}

	/**
	 * Sets the question <b>before</b> text.
	 *
	 * @param textBefore	text string
	 */
	public void setTextBefore(String textBefore) throws 
		LockException, RespondentsExistException, SurveySecurityException, 
		SurveySystemException 
	{
		checkModifyAccess();
				
		if(questionObject != null) {
			questionObject.setTextBefore(textBefore);
		} else {			
			try {
				com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q.setTextBefore(textBefore);
			} catch(Throwable t) { 
				PluginUtil.getExceptionToThrow(t);
			}
		}		
	}	

	/**
	 * Returns the question displayed number.
	 *
	 * @return	string displayNo
	 */
	public String getDisplayNo() throws SurveySystemException {
		// Readers wrap every lookup failure in SurveySystemException.
		if(questionObject != null) return questionObject.getDisplayNo();

		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.getDisplayNo();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}			
	}	
	
	/**
	 * If true, free response field is activated for the question.
	 *
	 * @return	true if freetext is on, false otherwise
	 */
	public boolean isFreeTextOn() throws SurveySystemException {
		if(questionObject != null) return questionObject.isFreeTextOn();

		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.isFreeTextOn();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}			
	}

	/**
	 * Returns the question free text field rows.
	 * 
	 * @return	free text field rows
	 */
	public int getFreeTextRows() throws SurveySystemException {
		if(questionObject != null) return questionObject.getRows();

		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.getRows();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}			
	}	

	/**
	 * Returns the question free text field columns.
	 * 
	 * @return	free text field columns
	 */
	public int getFreeTextColumns() throws SurveySystemException {
		if(questionObject != null) return questionObject.getColumns();

		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.getColumns();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}			
	}	

	/**
	 * Returns the question free text field maxlength.
	 *
	 * @return	char count
	 */
	public int getFreeTextMaxLength() throws SurveySystemException {
		if(questionObject != null) return questionObject.getMaxLength();

		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.getMaxLength();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}			
	}	

	/**
	 * Returns the question free text field label.
	 *
	 * @return	label string
	 */
	public String getFreeTextLabel() throws SurveySystemException {
		if(questionObject != null) return questionObject.getLabel();

		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.getLabel();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}			
	}	

	/**
	 * Returns the question weight.
	 *
	 * @return	weighting
	 */
	public int getWeight() throws SurveySystemException {
		if(questionObject != null) return questionObject.getWeight();

		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.getWeight();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}			
	}	
	
	/**
	 * Returns the question answer rotation.
	 * 
	 * @return		answer rotation, true or false
	 */
	public boolean getAnswerRotation() throws SurveySystemException {
		if(questionObject != null) return questionObject.isAnswerRotation();

		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.isAnswerRotation();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}			
	}

	/**
	 * Returns the question id.
	 * 
	 * @return		question id
	 */
	public long getQuestionId() throws SurveySystemException {
		if(questionObject != null) return questionObject.getId();

		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.getId();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}			
	}

	/**
	 * Returns the question customId.
	 *
	 * @return		customId string
	 */
	public String getCustomId() throws SurveySystemException {
		if(questionObject != null) return questionObject.getCustomId();

		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.getCustomId();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}			
	}

	/**
	 * Returns the layout string of the question.
	 * 
	 * @return		layout string
	 */
	public String getQuestionLayout() throws SurveySystemException {
		if(questionObject != null) return questionObject.getLayout();

		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.getLayout();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}			
	}
				
	/**
	 * Returns the text of the question.
	 * 
	 * @return		question text
	 */
	public String getQuestionText() throws SurveySystemException {
		if(questionObject != null) return questionObject.getText();

		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.getText();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}			
	}

	/**
	 * Returns the type of the question. 
	 * 
	 * @return		type of the question
	 */
	public int getQuestionType() throws SurveySystemException {
		if(questionObject != null) return questionObject.getType();

		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.getType();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}	
	}
	
	/**
	 * Returns the text after the question.
	 *
	 * @return
	 */	
	public String getTextAfter() throws SurveySystemException {
		if(questionObject != null) return questionObject.getTextAfter();
		
		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.getTextAfter();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}			
	}

	/**
	 * Returns the upload type associated with this question.
	 *
	 * @return	type
	 */
	public int getUploadType() throws SurveySystemException {
		if(questionObject != null) return questionObject.getUploadType();
		
		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.getUploadType();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}				
	}	
	
	/**
	 * Returns the text before the question.
	 *
	 * @return
	 */	
	public String getTextBefore() throws SurveySystemException {
		if(questionObject != null) return questionObject.getTextBefore();

		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.getTextBefore();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}			
	}

	/**
	 * Sets a question level validation. Validator types 25 to 33 apply
	 * here; 1 to 12 apply to intext fields and 13 to 24 to matrix cells.
	 *	  
	 * @param validatorType		type of the validation
	 * @param errorText			text to display if this validation fails
	 * @param optionalValue		validation parameter value
	 *
	 * @exception	IllegalArgumentException		validation type not used, or if value parameter is invalid
	 */
	public void setValidator(int validatorType, String errorText, 
							 String optionalValue) throws LockException, 
							 RespondentsExistException, 
							 SurveySecurityException, 
							 SurveySystemException, 
							 IllegalArgumentException 
	{
		// Write access is checked first, so nothing is looked up or parsed for a caller that may
		// not modify the survey.
		checkModifyAccess();		
		
		com.bridalix.survey.business.Question businessObject = addIntextCheckbox();

		// Throws IllegalArgumentException before any change when the type is outside 25 to 33 or
		// does not fit the question type, such as 28 on a question that is not QUESTION_MULTIPLE.
		QuestionValidator currentValidator = 
			addIntextDropdown(businessObject, validatorType);
			
		// If validation already exists, just change it
		boolean add = (currentValidator == null);
		
		try{
			// Each case builds its validator with the same two numbers that addIntextDropdown uses
			// for the lookup; for example, 26 is (7, 2) in both places. If they differ, an
			// existing validator is never found and a new one is attached on every call.
			switch(validatorType){
				case 25:
					if(currentValidator == null)
						currentValidator = new NonNegativeValidator(4, 1);

					break;
					
				case 26:
					// A null or empty parameter is rejected with IllegalArgumentException before
					// the validator is created or changed.
					addIntextText(optionalValue);	
					if(currentValidator == null)
						currentValidator = new DropdownValidator(7, 2);

					// A non-integer parameter such as "5.5" throws NumberFormatException here,
					// which is reported as IllegalArgumentException below.
					currentValidator.setRangeEnd(
						Long.parseLong(optionalValue));

					break;
				
				case 27:
					addIntextText(optionalValue);
					if(currentValidator == null) 
						currentValidator = new DropdownValidator(7, 3);

					currentValidator.setRangeEnd(
						Long.parseLong(optionalValue));

					break;
					
				case 28:
					addIntextText(optionalValue);
					if(currentValidator == null)
						currentValidator = new CheckboxCountValidator(3, 2);

					currentValidator.setRangeEnd(
						Long.parseLong(optionalValue));
						
					break;
					
				case 29:
					addIntextText(optionalValue);
					if(currentValidator == null)
						currentValidator = new CheckboxCountValidator(3, 3);
							
					currentValidator.setRangeEnd(
						Long.parseLong(optionalValue));
						
					break;
					
				case 30:
					if(currentValidator == null)
						currentValidator = new NumericValidator(1, 1);

					break;

				case 31:
					if(currentValidator == null)
						currentValidator = new NumericValidator(1, 5);
							
					break;
					
				case 32:
				{
					addIntextText(optionalValue);
					
					// Type 32 is only accepted for QUESTION_NUMERIC, so this cast holds once
					// addIntextDropdown has passed.
					NumericQuestion q = (NumericQuestion)businessObject;

					if(currentValidator == null)
						currentValidator = new NumericValidator(1, 13);

					// Numeric type 1 stores the parameter as a whole number in rangeEnd, and any
					// other type stores it as a decimal in lowerBound. "10" gives rangeEnd 10,
					// "2.5" gives lowerBound 2.5, and "2.5" on type 1 fails to parse.
					// getValidatorParameter reads the value back by the same rule.
					if(q.getNumericType() == 1) {
						currentValidator.setRangeEnd(
							Long.parseLong(optionalValue));
					} else {
						currentValidator.setLowerBound(
							Double.parseDouble(optionalValue));
					}					

					break;
				}
					
				case 33:
				{
					addIntextText(optionalValue);
					
					NumericQuestion q2 = (NumericQuestion)businessObject;

					if(currentValidator == null)
						currentValidator = new NumericValidator(1, 9);
							
					if(q2.getNumericType() == 1) {
						currentValidator.setRangeEnd(
							Long.parseLong(optionalValue));
					} else {
						currentValidator.setLowerBound(
							Double.parseDouble(optionalValue));
					}					

					break;
				}
				
				default:				
					throw new IllegalArgumentException(
						StringTable.getString(376316) + validatorType);
			}
		
			// The error text is also updated on an existing validator. Only a new one is attached,
			// so repeated calls edit the same validator.
			currentValidator.setErrorText(errorText);
			if(add) {
				businessObject.attachValidator(currentValidator);
			}
		} catch(NumberFormatException nfe1) {
			// This catch must stay ahead of the IllegalArgumentException one, because
			// NumberFormatException is its subclass. Java rejects the reverse order.
			throw new 
				IllegalArgumentException(StringTable.getString(377165) + 
					nfe1.getMessage());
		} catch(IllegalArgumentException iae1) {
			throw iae1;
		} catch(Throwable t) {
			// Any other failure while building or attaching the validator is reported as
			// SurveySecurityException.
			throw new SurveySecurityException(t);
		}
	}

	/**
	 * Sets this question's validation to the intext field at <code>
	 * intextIndex</code>.
	 *
	 * @param	validatorType		type of the validation
	 * @param	errorText			text to display if this validator fails
	 * @param	optionalValue		validator parameter
	 * @param	intextIndex			affected intext field
	 *
	 * @exception	IllegalArgumentException		if intextIndex, validatorType or optionalValue parameter is invalid
	 */
	public void setValidator(int validatorType, String errorText, 
							 String optionalValue,
							 int intextIndex) throws LockException, 
							 RespondentsExistException, 
							 SurveySecurityException, 
							 SurveySystemException, 
							 IllegalArgumentException {

		checkModifyAccess();							 
		
		// The index is resolved to a field name and the name overload does the work, so its rules
		// apply.
		com.bridalix.survey.business.Question q = addIntextCheckbox();
		setValidator(validatorType, 
					 errorText, 
					 optionalValue, 
					 q.getFieldAt(intextIndex).getTagId());
	}

	/**
	 * Sets this question's validation to the intext field with <code>
	 * intextName</code>.
	 *
	 * @param	validatorType		type of the validation
	 * @param	errorText			text to display if this validator fails
	 * @param	optionalValue		validator parameter
	 * @param	intextName			affected intext field
	 *
	 * @exception	IllegalArgumentException		if intextName, validatorType or optionalValue parameter is invalid
	 */
	public void setValidator(int validatorType, 
							 String errorText, 
							 String optionalValue,
							 String intextName) throws LockException, 
							 RespondentsExistException, 
							 SurveySecurityException, 
							 SurveySystemException, 
							 IllegalArgumentException {

		checkModifyAccess();
								 
		com.bridalix.survey.business.Question businessObject = addIntextCheckbox();		

		// A null name raises NullPointerException inside this lookup. An unknown name, or a field
		// type that does not fit the validator type, raises IllegalArgumentException, also before
		// the check below.
		QuestionValidator currentValidator = 
			add(businessObject, validatorType, intextName);
			
		// Add new validation if one does not yet exist
		boolean add = (currentValidator == null);

		if(intextName == null || businessObject.getTagField(intextName) == null)
			throw new IllegalArgumentException(
				StringTable.getString(377194) + businessObject.getIntextCount());

		try{		
			// Each constructor uses the same pair as add() does for the lookup; for example, 5 is
			// (2, 19) in both.
			switch(validatorType){
				case 1:
					if(currentValidator == null)
						currentValidator = new TextValidator(2, 2);
					
					break;
				
				case 2:
					addIntextText(optionalValue); // throws illegalArg if opt. value missing
					if(currentValidator == null)
						currentValidator = new TextValidator(2, 10);

					currentValidator.setRangeEnd(
						Long.parseLong(optionalValue));

					break;
				
				case 3:
					addIntextText(optionalValue);
					if(currentValidator == null)
						currentValidator = new TextValidator(2, 6);

					currentValidator.setRangeEnd(
						Long.parseLong(optionalValue));

					break;
				
				case 4:
					if(currentValidator == null) 
						currentValidator = new TextValidator(2, 15);
						
					break;
				
				case 5:
					// Text value validators keep the parameter string as given, without parsing.
					addIntextText(optionalValue);
					if(currentValidator == null)
						currentValidator = new TextValidator(2, 19);
							 
					currentValidator.setTextValue(optionalValue);

					break;
					
				case 6:
					addIntextText(optionalValue);
					if(currentValidator == null)
						currentValidator = new TextValidator(2, 23);

					currentValidator.setTextValue(optionalValue);

					break;

				case 7:
					addIntextText(optionalValue);
					if(currentValidator == null)
						currentValidator = new TextValidator(2, 27);

					currentValidator.setTextValue(optionalValue);
					
					break;
					
				case 8:
					if(currentValidator == null)
						currentValidator = new NumericValidator(1, 2);

					break;

				case 9:
					if(currentValidator == null)
						currentValidator = new NumericValidator(1, 6);

					break;

				case 10:
					addIntextText(optionalValue);
					if(currentValidator == null)
						currentValidator = new NumericValidator(1, 14);
							
					// Integer fields keep a whole number in rangeEnd, and decimal fields keep a
					// decimal in lowerBound. "3" gives rangeEnd 3 on an integer field and
					// lowerBound 3.0 on a decimal one.
					if(businessObject.getTagField(intextName)
						.getTagFieldType() == INTEXT_TYPE_NUMERIC_INT) {
						
						currentValidator.setRangeEnd(
							Long.parseLong(optionalValue));
					} else {
						currentValidator.setLowerBound(
							Double.parseDouble(optionalValue));
					}					

					break;
					
				case 11:
					addIntextText(optionalValue);
					if(currentValidator == null)
						currentValidator = new NumericValidator(1, 10);

					if(businessObject.getTagField(intextName)
						.getTagFieldType() == INTEXT_TYPE_NUMERIC_INT) {

						currentValidator
							.setRangeEnd(Long.parseLong(optionalValue));
					} else {
						currentValidator
							.setLowerBound(
							Double.parseDouble(optionalValue));
					}					

					break;

				case 12:
					if(currentValidator == null)
						currentValidator = new DropdownValidator(7, 5);

					break;

				default:
					throw new IllegalArgumentException(
						StringTable.getString(376316) + validatorType);
			}
			
			currentValidator.setErrorText(errorText);
			if(add) {
				// setFormat carries the field name and ties a new validator to this field; an
				// existing validator already has it.
				currentValidator.setFormat(intextName);
				businessObject.attachValidator(currentValidator);
			}
			
		}catch(NumberFormatException nfe2){
			throw new 
				IllegalArgumentException(StringTable.getString(377165) + 
					nfe2.getMessage());
		}catch(IllegalArgumentException iae2){
			throw iae2;
		}catch(Throwable t){
			throw new SurveySecurityException(t);
		}
	}

	/**
	 * Sets a validation on a matrix question cell.
	 *
	 * @param	validatorType
	 * @param	errorText
	 * @param	optionalValue
	 * @param	row
	 * @param	col
	 *
	 * @exception	IllegalArgumentException		if row, col or validatorType parameter is invalid
	 */
	public void setValidator(
		int validatorType, 
		String errorText,
		String optionalValue, 
		int row, int col) throws 
			LockException, RespondentsExistException,
				SurveySecurityException, SurveySystemException, 
					IllegalArgumentException {					

		checkModifyAccess();
								 
		com.bridalix.survey.business.Question businessObject = addIntextCheckbox();
		
		// This throws IllegalArgumentException when the question is not a matrix or the cell type
		// does not fit the validator type, before the bounds check below runs.
		QuestionValidator currentValidator = 
			matrixValidator(businessObject, validatorType, row, col);

		boolean add = (currentValidator == null);
		
		// This is a second fetch of the question for reading. When no object is kept, it is a
		// separate lookup from businessObject.
		com.bridalix.survey.business.Question q = addIntextDecimal();

		// row must be below getWidth and col below getHeight. With width 3 and height 2, rows 0 to
		// 2 and columns 0 to 1 pass.
		if(row < 0 || row >= ((MatrixQuestion)q).getWidth() || 
				col < 0 || 
					col >= ((MatrixQuestion)q).getHeight()) {

			throw new IllegalArgumentException(
			StringTable.getString(377121) 
				+ ((MatrixQuestion)q).getWidth() 
					+ StringTable.getString(77204) 
						+ ((MatrixQuestion)q).getHeight());
		}

		// The cell type decides how numeric parameters are parsed below; type 6 takes a whole
		// number.
		int type = ((MatrixQuestion)q).getCell(row,col).getType();

		try{
			switch(validatorType){
				// Matrix types are 13 to 24. Each constructor uses the same pair as findElement in
				// matrixValidator; for example, 22 is (1, 15).
				case 13:
					if(currentValidator == null)
						currentValidator = new TextValidator(2, 4);

					break;
				
				case 14:
					addIntextText(optionalValue);
					if(currentValidator==null)
						currentValidator = new TextValidator(2, 13);

					currentValidator.setRangeEnd(
						Long.parseLong(optionalValue));

					break;
					
				case 15:
					addIntextText(optionalValue);
					if(currentValidator == null)
						currentValidator = new TextValidator(2, 8);

					currentValidator.setRangeEnd(
						Long.parseLong(optionalValue));
						
					break;
				
				case 16:
					if(currentValidator == null)
						currentValidator = new TextValidator(2, 17);

					break;

				case 17:
					addIntextText(optionalValue);
					if(currentValidator == null)
						currentValidator = new TextValidator(2, 21);

					currentValidator.setTextValue(optionalValue);
						
					break;
					
				case 18:
					addIntextText(optionalValue);
					if(currentValidator == null)
						currentValidator = new TextValidator(2, 25);

					currentValidator.setTextValue(optionalValue);
						
					break;

				case 19:
					addIntextText(optionalValue);
					if(currentValidator == null)
						currentValidator = new TextValidator(2, 29);
							
					currentValidator.setTextValue(optionalValue);
						
					break;
					
				case 20:
					if(currentValidator == null)
						currentValidator = new NumericValidator(1, 3);
						
					break;
					
				case 21:
					if(currentValidator == null)
						currentValidator = new NumericValidator(1, 7);
						
					break;

				case 22:
					addIntextText(optionalValue);
					if(currentValidator == null)
						currentValidator = new NumericValidator(1, 15);

					// Integer cells take a whole number, others a decimal
					if(type == 6) {
						currentValidator.setRangeEnd(
							Long.parseLong(optionalValue));
					} else {
						currentValidator.setLowerBound(
							Double.parseDouble(optionalValue));
					}

					break;
					
				case 23:
					addIntextText(optionalValue);
					if(currentValidator == null)
						currentValidator = new NumericValidator(1, 11);

					if(type == 6) {
						currentValidator.setRangeEnd(
							Long.parseLong(optionalValue));
					} else {
						currentValidator.setLowerBound(
							Double.parseDouble(optionalValue));
					}
						
					break;
				
				case 24:
					if(currentValidator == null)
						currentValidator = new DropdownValidator(7, 6);
						
					break;
				
				default:
					throw new IllegalArgumentException(
						StringTable
							.getString(376316) + (validatorType));
			}
			
			currentValidator.setErrorText(errorText);
			if(add) {
				// A new cell validator carries the cell position: the row in maxCount and the
				// column in minCount.
				currentValidator.setMaxCount(row);							
				currentValidator.setMinCount(col);
				businessObject.attachValidator(currentValidator);
			}
		}catch(NumberFormatException nfe3){
			throw new 
				IllegalArgumentException(StringTable.getString(377165) + 
					nfe3.getMessage());
		}catch(IllegalArgumentException iae3){
			throw iae3;	
		}catch(Throwable t){
			throw new SurveySecurityException(t);
		}
	}

	/**
	 * Get the question error message for the given <code>
	 * validatorType</code>.
	 *
	 * @param	type	type of the validation
	 *
	 * @return	error message
	 *
	 * @exception	IllegalArgumentException	validatorType is not valid for the question
	 */
	public String getValidatorErrorMessage(int type) throws SurveySystemException,
													IllegalArgumentException
	{
		// Returns null when no validator of this type is set. An unknown type, or one that does
		// not fit the question, throws IllegalArgumentException instead.
		QuestionValidator v = addIntextDropdown(addIntextDecimal(), type);
		if(v != null) return v.getErrorMessage();

		return null;	
	}

	/**
	 * Get the intext field error message for the given <code>
	 * validatorType</code>.
	 *
	 * @param	type				type of the validation
	 * @param	intextIndex			intext field index
	 *
	 * @return	error message
	 *
	 * @exception	IllegalArgumentException	is thrown when intextIndex or validatorType is not valid	
	 */
	public String getValidatorErrorMessage(int type, int intextIndex) throws SurveySystemException, 
															 IllegalArgumentException
	{
		com.bridalix.survey.business.Question q; 
												
		try {
			// The lookup for changes declares checked exceptions that this method does not, so
			// they are wrapped in SurveySystemException.
			q = addIntextCheckbox();
		} catch(Exception e) {
			throw new SurveySystemException(e);
		}
		
		// The index is resolved to a field name and the name overload is used.
		return getValidatorErrorMessage(type, q.getFieldAt(intextIndex).getTagId());
	}
	
	/**
	 * Get the intext field error message for the given <code>
	 * validatorType</code>.
	 *
	 * @param	validatorType		type of the validation
	 * @param	intextName			intext field name string
	 *
	 * @return	error message
	 *
	 * @exception	IllegalArgumentException	is thrown when intextName or validatorType is not valid	
	 */
	public String getValidatorErrorMessage(int validatorType, 
						   String intextName) throws SurveySystemException,
												 IllegalArgumentException
	{
		QuestionValidator v = add(addIntextDecimal(), validatorType, intextName);
		if(v != null) return v.getErrorMessage();
		
		return null;
	}
	
	/**
	 * Get the matrix question error message for the given <code>
	 * validatorType</code>.
	 *
	 * @param	validatorType		type of the validation
	 * @param	row					row index
	 * @param	col					column index
	 *
	 * @return	error message
	 *
	 * @exception	IllegalArgumentException	is thrown when validatorType or row or col is not valid
	 */
	public String getValidatorErrorMessage(int validatorType, int row, int col) 
												throws SurveySystemException,
													IllegalArgumentException
	{
		QuestionValidator v = matrixValidator(addIntextDecimal(), 
											  validatorType, 
											  row, 
											  col);
								
		if(v != null) return v.getErrorMessage();

		return null;	
	}
	

	/**
	 * Returns an optional parameter for a given <code>validatorType
	 * </code>.
	 *
	 * @param	type		type of the validation
	 *
	 * @return	parameter string, or null if there is no parameter value
	 *
	 * @exception	IllegalArgumentException		if the given validatorType is not found
	 */
	public String getValidatorParameter(int type)
		throws SurveySystemException, IllegalArgumentException
	{
		com.bridalix.survey.business.Question businessObject = addIntextDecimal();

		QuestionValidator currentValidator = 
			addIntextDropdown(businessObject, type);

		// null is returned both when no validator is set and, below, for types that take no
		// parameter, so null alone does not tell the two apart.
		if(currentValidator == null) return null;
		
		switch(type){
			case 25:
			case 30:
			case 31:
				return null;

			case 26:
			case 27:
			case 28:
			case 29:
				// Dropdown and checkbox count limits are whole numbers; rangeEnd 3 returns "3".
				return String.valueOf(currentValidator.getRangeEnd());

			case 32:
			case 33:
				// This must follow the same rule as setValidator for types 32 and 33, or a stored
				// value is read from the wrong field.
				if(((NumericQuestion)addIntextDecimal())
					.getNumericType() == 1) {

					return String.valueOf(currentValidator.getRangeEnd());
				}
				// String.valueOf on a double, so 2.5 gives "2.5" and 3 gives "3.0".
				return String.valueOf(currentValidator.getLowerBound());
				
			default:
				return null;
		}
	}

	/**
	 * Returns an optional parameter for a given <code>validatorType
	 * </code>.
	 *
	 * @param	validatorType		type of the validation
	 * @param   intextIndex			intext field index
	 *
	 * @return	parameter string, or null if there is no parameter value
	 *
	 * @exception	IllegalArgumentException		if the given validatorType is not found
	 */
	public String getValidatorParameter(int validatorType, int intextIndex)
		throws SurveySystemException, IllegalArgumentException
	{	
		return getValidatorParameter(validatorType, addIntextDecimal().getFieldAt(intextIndex).getTagId());
	}

	/**
	 * Returns an optional parameter for a given <code>validatorType
	 * </code>.
	 *
	 * @param	validatorType		type of the validation
	 * @param	intextName			intext field name string
	 *
	 * @return	parameter string, or null if there is no parameter value
	 *
	 * @exception	IllegalArgumentException		if the given validatorType is not found
	 */
	public String getValidatorParameter(int validatorType, String intextName) 
		throws SurveySystemException, IllegalArgumentException
	{
		com.bridalix.survey.business.Question businessObject = addIntextDecimal();
		
		QuestionValidator currentValidator = 
			add(businessObject, validatorType, intextName);

		if(currentValidator == null) return null;
		
		switch(validatorType){
			case 1:
			case 4:
			case 8:
			case 9:
			case 12:
				return null;

			case 2:
			case 3:
				return String.valueOf(currentValidator.getRangeEnd());
				
			case 5:
			case 6:
			case 7:
				return currentValidator.getTextValue();
				
			case 10:
			case 11:
				// Same field type rule as the intext setValidator uses for types 10 and 11.
				if(addIntextDecimal().getTagField(intextName)
					.getTagFieldType() == INTEXT_TYPE_NUMERIC_INT) {

					return String.valueOf(currentValidator.getRangeEnd());
				}
				return String.valueOf(currentValidator.getLowerBound());
				
			default:
				return null;
		}
	}

	/**
	 * Returns an optional parameter for a given <code>validatorType
	 * </code>.
	 *
	 * @param	validatorType		type of the validation
	 * @param	row					row index
	 * @param	col					column index
	 *
	 * @return	parameter string, or null if there is no parameter value
	 *
	 * @exception	IllegalArgumentException		if the given validatorType is not found and
	 * 												if the given row and col combination is wrong type
	 */
	public String getValidatorParameter(int validatorType, int row, int col) 
		throws SurveySystemException, IllegalArgumentException 
	{
		com.bridalix.survey.business.Question businessObject = addIntextDecimal();
		
		QuestionValidator currentValidator = 
			matrixValidator(businessObject, validatorType, row, col);

		if(currentValidator == null) return null;
		
		switch(validatorType){ 			
			case 13:
			case 16:
			case 20:
			case 21:
			case 24:
				return null;

			case 14:
			case 15:
				return String.valueOf(currentValidator.getRangeEnd());

			case 17:
			case 18:
			case 19:
				return currentValidator.getTextValue();
			
			case 22:
			case 23:
				// Same cell type rule as the matrix setValidator: type 6 reads rangeEnd.
				if(((MatrixQuestion)addIntextDecimal()).getCell(row,col).getType() == 6)
					return String.valueOf(currentValidator.getRangeEnd());
				
				return String.valueOf(currentValidator.getLowerBound());					
				
			default:
				return null;
		}
	}	

	/**
	 * Returns true if a question level validation of the given type is set.
	 */
	public boolean isValidatorOn(int validatorType)
		throws SurveySystemException, IllegalArgumentException
	{
		// True only when the lookup finds a validator. Unsuitable or unknown types throw rather
		// than return false.
		return addIntextDropdown(addIntextDecimal(), validatorType) != null;
	}

	/**
	 * Returns true if a validation of the given type is set on the intext
	 * field at <code>intextIndex</code>.
	 */
	public boolean isValidatorOn(int validatorType, int intextIndex)
		throws SurveySystemException, IllegalArgumentException
	{
		return isValidatorOn(validatorType, addIntextDecimal().getFieldAt(intextIndex).getTagId());
	}

	/**
	 * Returns true if a validation of the given type is set on the intext
	 * field named <code>intextName</code>.
	 */
	public boolean isValidatorOn(int validatorType, String intextName)
		throws SurveySystemException, IllegalArgumentException
	{
		return add(addIntextDecimal(), validatorType, intextName) != null;
	}

	/**
	 * Returns true if a validation of the given type is set on the matrix
	 * cell at row, col.
	 */
	public boolean isValidatorOn(int validatorType, int row, int col)
		throws SurveySystemException, IllegalArgumentException
	{
		return matrixValidator(addIntextDecimal(), validatorType, row, col) != null;
	}

	/**
	 * The essay field methods pass straight through to the intext methods, with the same index
	 * meaning.
	 */
	public int getEssayFieldCount() throws SurveySystemException
	{
		return getIntextCount();
	}
	public String[] getEssayFieldDropdownItems(int index) throws SurveySystemException
	{
		return getIntextDropdownItems(index);
	}
	public String getEssayFieldDropdownLabel(int index) throws SurveySystemException
	{
		return getIntextDropdownLabel(index);
	}
	public boolean getEssayFieldDropdownSortOn(int index) throws SurveySystemException 
	{
		return getIntextDropdownSortOn(index);
	}
	public int getEssayFieldSize(int index) throws SurveySystemException
	{
		return getIntextSize(index);
	}
	public int getEssayFieldType(int index) throws SurveySystemException
	{
		return getIntextType(index);
	}
	
	/**
	 * Returns how many intext fields there are in the question.
	 * 
	 * @return	int fieldCount
	 */
	public int getIntextCount() throws SurveySystemException {
		if(questionObject != null) return questionObject.getIntextCount();

		try {
			com.bridalix.survey.business.Question q = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
			return q.getIntextCount();
		} catch(Throwable t) { 
			throw new SurveySystemException(t);
		}	
	}		
	
	/**
	 * If the intext field is not a dropdown, returns null.
	 *
	 * @param index
	 */
	public String[] getIntextDropdownItems(int index) throws SurveySystemException{
		// Any failure, including an index with no field, ends as SurveySystemException.
		QuestionTagField q = null;
		
		try {
			if(questionObject != null) {
				q = questionObject.getFieldAt(index);	
			} else {
				com.bridalix.survey.business.Question question = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q = question.getFieldAt(index);
			}
			
			// Non-dropdown fields give null rather than an error.
			if(q.getTagFieldType() != INTEXT_TYPE_DROPDOWN) return null;
			
			return PluginUtil.convertDropdownItems(
				q.getDropdown().getDropdownItems());
		} catch(Throwable t) { throw new SurveySystemException(t); }
	}

	public String getIntextDropdownLabel(int index) throws SurveySystemException {
		QuestionTagField q = null;
		
		try {
			if(questionObject != null) {
				q = questionObject.getFieldAt(index);
			} else {
				com.bridalix.survey.business.Question question = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q = question.getFieldAt(index);
			}
			if(q.getTagFieldType() != INTEXT_TYPE_DROPDOWN) return null;
			
			return q.getDropdown().getDropdownLabel();
		} catch(Throwable t) { throw new SurveySystemException(t); }	
	}

	public boolean getIntextDropdownSortOn(int index) throws SurveySystemException {
		QuestionTagField q = null;
		
		try {
			if(questionObject != null) {
				q = questionObject.getFieldAt(index);
			} else {
				com.bridalix.survey.business.Question question = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q = question.getFieldAt(index);
			}
			// Non-dropdown fields give false, the same result as a dropdown with sorting off.
			if(q.getTagFieldType() != INTEXT_TYPE_DROPDOWN) return false;
			
			return q.getDropdown().getSortOn();
		} catch(Throwable t) { throw new SurveySystemException(t); }
	}
	
	/**
	 * Returns the intext field size.
	 * 
	 * @param	index				intext index
	 *
	 * @return	field size
	 */
	public int getIntextSize(int index) throws SurveySystemException {
		QuestionTagField q = null;
		
		try {
			if(questionObject != null) {
				q = questionObject.getFieldAt(index);
			} else {
				com.bridalix.survey.business.Question question = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q = question.getFieldAt(index);
			}
			
			return q.getFieldSize();
		} catch(Throwable t) { throw new SurveySystemException(t); }
	}	

	/**
	 * Returns the intext type.
	 *	 
	 * @param	index			intext index
	 *	 
	 * @return	field type
	 */
	public int getIntextType(int index) throws SurveySystemException {
		QuestionTagField q = null;
		
		try { 
			if(questionObject != null) {
				q = questionObject.getFieldAt(index);
			} else {
				com.bridalix.survey.business.Question question = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q = question.getFieldAt(index);
			}
			
			return q.getTagFieldType();
		} catch(Throwable t) { throw new SurveySystemException(t); }
	}	

	/**
	 * Returns the intext name.
	 * @param	index			intext index
	 *	 
	 * @return	field name
	 */
	public String getIntextName(int index) throws SurveySystemException {
		QuestionTagField q = null;

		try {
			if(questionObject != null) {
				q = questionObject.getFieldAt(index);
			} else {
				com.bridalix.survey.business.Question question = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
				q = question.getFieldAt(index);
			}
			
			return q.getTagId();
		} catch(Throwable t) { 
			throw new SurveySystemException(t); 
		}			
	}	

	/**
	 * Returns true for valid response.
	 * 
	 * @param responseObject		response to validate
	 */
	public boolean validate(Response responseObject) 
		throws SurveySystemException 
	{
		// A null responseObject fails inside the try and is reported as SurveySystemException.
		try{
			if(questionObject != null)
				return questionObject
					.validate(responseObject.getResponseObject());
			
			com.bridalix.survey.business.Question q = 
				SurveyManager.getBusinessSurvey(user, surveyId)
					.getQuestion(questionNo);
				
			return q.validate(responseObject.getResponseObject());
			
		} catch(Throwable t) {
			throw new SurveySystemException(t);
		}
	}
	
	/**
	 * From here on, all calls use the fetched object until releaseBusinessObject. A failed lookup
	 * leaves the previous value in place.
	 */
	public void keepBusinessObject() throws SurveySystemException {
		try {		
			questionObject = SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
		} catch(Throwable t) {
			throw new SurveySystemException(t);
		}	
	}
	
	/**
	 * Calls go back to fetching the question from its survey on each call.
	 */
	public void releaseBusinessObject() {
		questionObject = null;
	}
	
	/**
	 * Returns true if the business question object is kept.
	 */
	public boolean hasBusinessObject() {
		if(questionObject == null) return false;		
		return true;
	}
	
	protected void setAccess(int access) {
		this.accessLevel = access;
	}
	
	/**
	 * Only lookups use this number. A kept questionObject keeps being used regardless of it.
	 */
	protected void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}
	
	protected void setQuestionObject(com.bridalix.survey.business.Question question) {
		questionObject = question;
	}
	
	protected void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
	
	protected int getAccess() {
		return accessLevel;
	}
	
	protected long getBusinessSurveyId() {
		return surveyId;
	}
	
	protected int getQuestionNo() {
		return questionNo;
	}

	/**
	 * Checks the write access of the survey. 
	 *
	 * @exception SurveySecurityException		if there is no write access
	 */
	protected void checkModifyAccess()
		throws SurveySecurityException 
	{
		// Levels below 2 are read only: 1 throws and 2 passes.
		if(this.accessLevel < 2) {
			throw new SurveySecurityException(StringTable.getString(375683));
		}
	}

	/**
	 * Returns the validator of the given type set on the matrix cell at
	 * row, col, or null if none is set. Throws IllegalArgumentException if
	 * the question is not a matrix, the cell type does not fit the
	 * validator type, or the validator type is unknown.
	 */
	private QuestionValidator matrixValidator(com.bridalix.survey.business.Question businessObject,
												int validatorType,
												int row,
												int col)
		throws SurveySystemException, IllegalArgumentException 
	{
		QuestionValidator currentVal = null;
		// getType is called outside the try, so a failure there is not wrapped.
		int questionType = businessObject.getType();

		try {
			if(questionType != QUESTION_MATRIX)
				throw new IllegalArgumentException(
					StringTable.getString(376090)
						+ questionNo 
							+ StringTable.getString(376655));
			
			MatrixQuestion q = (MatrixQuestion)businessObject;
			QuestionMatrixCell cell = q.getCell(row, col);
			
			// A missing cell leaves type 0, which no case accepts, so an empty cell always ends in
			// IllegalArgumentException.
			int type = 0;
			
			if(cell != null) {
				type = q.getCell(row, col).getType();
			}

			// Text validators 13 to 19 need cell type 5, numeric ones 20 to 23 need cell type 6 or
			// 7, and dropdown 24 needs cell type 2.
			switch(validatorType){
				case 13:
					if(type != 5)
						throw new
							IllegalArgumentException(
								StringTable.getString(376706) 
									+ (row) 
										+ StringTable.getString(77204) 
											+ (col) 
												+ StringTable.getString(184636) + questionNo 
													+ StringTable
														.getString(376719));

					// The pair passed to findElement must match the one the matrix setValidator
					// passes to its constructor; changing one side alone breaks the match.
					currentVal = q.findElement(2, 4, row, col);
					break;

				case 14:
					if(type != 5)
						throw new
							IllegalArgumentException(
								StringTable.getString(376706) 
									+ (row) 
										+ StringTable.getString(77204) 
											+ (col) 
												+ StringTable.getString(184636) + questionNo 
													+ StringTable
														.getString(376719));
					
					currentVal = q.findElement(2, 13, row, col);
					break;

				case 15:
					if(type != 5)
						throw new
							IllegalArgumentException(
								StringTable.getString(376706) 
									+ (row) 
										+ StringTable.getString(77204) 
											+ (col) 
												+ StringTable.getString(184636) + questionNo 
													+ StringTable
														.getString(376719));
					
					currentVal = q.findElement(2, 8, row, col);
					break;
					
				case 16:
					if(type != 5)
						throw new
							IllegalArgumentException(
								StringTable.getString(376706) 
									+ (row) 
										+ StringTable.getString(77204) 
											+ (col) 
												+ StringTable.getString(184636) + questionNo 
													+ StringTable
														.getString(376719));

					currentVal = q.findElement(2, 17, row, col);
					break;

				case 17:
					if(type != 5)
						throw new
							IllegalArgumentException(
								StringTable.getString(376706) 
									+ (row) 
										+ StringTable.getString(77204) 
											+ (col) 
												+ StringTable.getString(184636) + questionNo 
													+ StringTable
														.getString(376719));
						
					currentVal = q.findElement(2, 21, row, col);
					break;

				case 18:
					if(type != 5)
						throw new
							IllegalArgumentException(
								StringTable.getString(376706) 
									+ (row) 
										+ StringTable.getString(77204) 
											+ (col) 
												+ StringTable.getString(184636) + questionNo 
													+ StringTable
														.getString(376719));

					currentVal = q.findElement(2, 25, row, col);
					break;

				case 19:
					if(type != 5)
						throw new
							IllegalArgumentException(
								StringTable.getString(376706) 
									+ (row) 
										+ StringTable.getString(77204) 
											+ (col) 
												+ StringTable.getString(184636) + questionNo 
													+ StringTable
														.getString(376719));

					currentVal = q.findElement(2, 29, row, col);
					break;
					
				case 20:
					if(type != 6 && type != 7) {
						throw new
							IllegalArgumentException(
								StringTable.getString(376706) 
									+ (row) 
										+ StringTable.getString(77204) 
											+ (col) 
												+ StringTable.getString(184636) + questionNo 
													+ StringTable
														.getString(376780));
					}
						
					currentVal = q.findElement(1, 3, row, col);
					break;
					
				case 21:
					if(type != 6 && type != 7) {
						throw new
							IllegalArgumentException(
								StringTable.getString(376706) 
									+ (row) 
										+ StringTable.getString(77204) 
											+ (col) 
												+ StringTable.getString(184636) + questionNo 
													+ StringTable.getString(376780));
					}
					
					currentVal = q.findElement(1, 7, row, col);
					break;

				case 22:
					if(type != 6 && type != 7)
						throw new
							IllegalArgumentException(
								StringTable.getString(376706) 
									+ (row) 
										+ StringTable.getString(77204) 
											+ (col) 
												+ StringTable.getString(184636) + questionNo 
													+ StringTable.getString(376780));

					currentVal = q.findElement(1, 15, row, col);
					break;

				case 23:
					if(type != 6 && type != 7)
						throw new
							IllegalArgumentException(
								StringTable.getString(376706) + 
									(row) + StringTable.getString(77204) 
										+ (col) 
											+ StringTable.getString(184636) 
												+ questionNo + StringTable.getString(376780));
					
					currentVal = q.findElement(1, 11, row, col);
					break;
				
				case 24:
					if(type != 2)
						throw new
							IllegalArgumentException(
								StringTable.getString(376706) 
									+ (row) 
										+ StringTable.getString(77204) 
											+ (col) 
												+ StringTable.getString(184636) 
													+ questionNo + StringTable
														.getString(376844));

					currentVal = q.findElement(7, 6, row, col);
					break;
				
				default:
					throw new IllegalArgumentException(
						StringTable.getString(376316) + validatorType);
			}
		} catch(IllegalArgumentException iae) {
			// IllegalArgumentException passes through unwrapped; everything else becomes
			// SurveySystemException.
			throw iae;
		} catch(Throwable t) {
			throw new SurveySystemException(t);
		}
		
		return currentVal;
	}

	/**
	 * Returns the validator of the given type set on the intext field named
	 * runningNumber, or null if none is set. Throws IllegalArgumentException
	 * if the field is missing, its type does not fit the validator type, or
	 * the validator type is unknown.
	 */
	private QuestionValidator add(com.bridalix.survey.business.Question businessObject,
						int validatorType,
						String runningNumber) 
		throws SurveySystemException, IllegalArgumentException 
	{
		// A null name raises NullPointerException, not IllegalArgumentException, and it reaches
		// callers unwrapped.
		if(runningNumber == null)
			throw new NullPointerException(StringTable.getString(376341));

		QuestionValidator currentVal = null;
		QuestionTagField q = null;
		int type = 0;
		
		try {		
			// Fields are found by name, and an unknown name throws IllegalArgumentException.
			q = businessObject.getTagField(runningNumber);
			if(q == null) {
				throw new IllegalArgumentException(
				StringTable.getString(376355) 
					+ runningNumber 
						+ StringTable
							.getString(376364));
			}

			type = q.getTagFieldType();

			// Types 1 to 7 need a text field, 8 to 11 an integer or decimal field, and 12 a
			// dropdown field.
			switch(validatorType){
				case 1:
					if(type != INTEXT_TYPE_TEXT)
						throw new IllegalArgumentException(
							StringTable.getString(376392) 
								+ runningNumber 
									+ StringTable.getString(184636)
										+ questionNo 
										+ StringTable.getString(376409));
					
					currentVal = 
						businessObject.addValidatorForTag(2, 2, runningNumber);
							
					break;
					
				case 2:
					if(type != INTEXT_TYPE_TEXT)
						throw new IllegalArgumentException(
							StringTable.getString(376483)
								+ runningNumber 
									+ StringTable.getString(184636)
										+ questionNo 
											+ StringTable.getString(376409));
					
					currentVal = 
						businessObject.addValidatorForTag(2, 10, runningNumber);

					break;
				
				case 3:
					if(type != INTEXT_TYPE_TEXT)
						throw new IllegalArgumentException(
							StringTable.getString(376392) 
								+ runningNumber 
									+ StringTable.getString(184636)
										+ questionNo 
											+ StringTable.getString(376409));
											
					currentVal = 
						businessObject.addValidatorForTag(2, 6, runningNumber);
							
					break;
					
				case 4:
					if(type != INTEXT_TYPE_TEXT)
						throw new IllegalArgumentException(
							StringTable.getString(376392) 
								+ runningNumber 
									+ StringTable.getString(184636)
										+ questionNo 
											+ StringTable.getString(376409));

					currentVal = 
						businessObject.addValidatorForTag(2, 15, runningNumber);

					break;
				
				case 5:
					if(type != INTEXT_TYPE_TEXT)
						throw new IllegalArgumentException(
							StringTable.getString(376392) 
								+ runningNumber 
									+ StringTable.getString(184636)
										+ questionNo 
											+ StringTable.getString(376409));

					currentVal = 
						businessObject.addValidatorForTag(2, 19, runningNumber);

					break;
					
				case 6:
					if(type != INTEXT_TYPE_TEXT)
						throw new IllegalArgumentException(
							StringTable.getString(376392) 
								+ runningNumber 
									+ StringTable.getString(184636)
										+ questionNo 
										+ StringTable.getString(376409));

					currentVal = 
						businessObject.addValidatorForTag(2, 23, runningNumber);

					break;

				case 7:
					if(type != INTEXT_TYPE_TEXT)
						throw new IllegalArgumentException(
							StringTable.getString(376392) 
								+ runningNumber 
									+ StringTable.getString(184636)
										+ questionNo 
											+ StringTable.getString(376409));

					currentVal =
						businessObject.addValidatorForTag(2, 27, runningNumber);
							
					break;
					
				case 8:
					if(type != INTEXT_TYPE_NUMERIC_INT
						&& type != INTEXT_TYPE_NUMERIC_DEC)
						throw new IllegalArgumentException(
							StringTable.getString(376392) 
								+ runningNumber 
									+ StringTable.getString(184636)
										+ questionNo 
											+ StringTable.getString(376501));

					// Type 8 uses the pair (1, 2), the same as the validator that addIntextDecimal
					// and addIntextInteger attach to every numeric field. deleteValidator refuses
					// to remove type 8.
					currentVal = 
						businessObject.addValidatorForTag(1, 2, runningNumber);

					break;
				
				case 9:
					if(type != INTEXT_TYPE_NUMERIC_INT
						&& type != INTEXT_TYPE_NUMERIC_DEC)
						throw new IllegalArgumentException(
							StringTable.getString(376392) 
								+ runningNumber 
									+ StringTable.getString(184636)
										+ questionNo 
											+ StringTable.getString(376501));

					currentVal = 
						businessObject.addValidatorForTag(1, 6, runningNumber);

					break;
					
				case 10:
					if(type != INTEXT_TYPE_NUMERIC_INT
						&& type != INTEXT_TYPE_NUMERIC_DEC)
						throw new IllegalArgumentException(
							StringTable.getString(376392) 
								+ runningNumber 
									+ StringTable.getString(184636)
										+ questionNo 
											+ StringTable.getString(376501));

					currentVal = 
						businessObject.addValidatorForTag(1, 14, runningNumber);

					break;
					
				case 11:
					if(type != INTEXT_TYPE_NUMERIC_INT
						&& type != INTEXT_TYPE_NUMERIC_DEC) {
							
						throw new IllegalArgumentException(StringTable.getString(376392) 
								+ runningNumber 
									+ StringTable.getString(184636)
										+ questionNo 
											+ StringTable.getString(376501));
					}

					currentVal = 
						businessObject.addValidatorForTag(1, 10, runningNumber);

					break;
					
				case 12:
					if(type != INTEXT_TYPE_DROPDOWN)
						throw new IllegalArgumentException(
							StringTable.getString(376392) 
								+ runningNumber 
									+ StringTable.getString(184636)
										+ questionNo 
											+ StringTable.getString(376578));

					currentVal = 
						businessObject.addValidatorForTag(7, 5, runningNumber);

					break;
					
				default:
					throw new IllegalArgumentException(
						StringTable.getString(376316) + validatorType);
			}
		} catch(IllegalArgumentException iae) {
			throw iae;
		} catch(Throwable t) {
			throw new SurveySystemException(t);
		}
	
		return currentVal;
	}

	/**
	 * Returns the business question for modification.
	 */
	private com.bridalix.survey.business.Question addIntextCheckbox() 
		throws LockException, RespondentsExistException, 
			SurveySecurityException, SurveySystemException 
	{
		// The kept object if there is one, otherwise a fresh lookup; used on every path that
		// changes the question.
		if(questionObject != null) return questionObject;

		try {
			return SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
		} catch(Throwable t) {
			PluginUtil.getExceptionToThrow(t);
			return null;
		}
	}

	/**
	 * Returns the business question for reading.
	 */
	private com.bridalix.survey.business.Question addIntextDecimal() 
		throws SurveySystemException 
	{
		// Read path: any lookup failure becomes SurveySystemException.
		if(questionObject != null) return questionObject;

		try {
			return SurveyManager.getBusinessSurvey(user, surveyId).getQuestion(questionNo);
		} catch(Throwable t) {
			throw new SurveySystemException(t);
		}
	}

	/**
	 * Returns the question level validator of the given type, or null if
	 * none is set. Throws IllegalArgumentException if the type does not fit
	 * the question type or is unknown.
	 *
	 * @param businessObject 		business object
	 * @param validatorType
	 *
	 * @return
	 */
	private QuestionValidator addIntextDropdown(com.bridalix.survey.business.Question businessObject,
							   int validatorType) 
		throws SurveySystemException, IllegalArgumentException 
	{
		QuestionValidator currentValidator = null;
		// getType is called outside the try, so a failure there is not wrapped.
		int questionType = businessObject.getType();

		try {
			// Type 25 needs QUESTION_RATING, 26 and 27 need QUESTION_DROPDOWN, 28 and 29 need
			// QUESTION_MULTIPLE, and 30 to 33 need QUESTION_NUMERIC.
			switch(validatorType){
				case 25:
					if(questionType != QUESTION_RATING)
						throw new IllegalArgumentException(
							StringTable.getString(376090) 
								+ questionNo 
									+ StringTable.getString(376100));

					currentValidator = 
						businessObject.addValidator(4, 1);

					break;
					
				case 26:
					if(questionType != QUESTION_DROPDOWN)
						throw new IllegalArgumentException(
							StringTable.getString(376090) 
								+ questionNo 
									+ StringTable.getString(376151));

					currentValidator = 
						businessObject.addValidator(7, 2);

					break;
					
				case 27:
					if(questionType != QUESTION_DROPDOWN)
						throw new IllegalArgumentException(
							StringTable.getString(376090) 
								+ questionNo 
									+ StringTable.getString(376151));

					currentValidator = 
						businessObject.addValidator(7, 3);

					break;
					
				case 28:
					if(questionType != QUESTION_MULTIPLE)
						throw new IllegalArgumentException(
							StringTable.getString(376090) 
								+ questionNo 
									+ StringTable.getString(376204));

					currentValidator = 
						businessObject.addValidator(3, 2);

					break;
					
				case 29:
					if(questionType != QUESTION_MULTIPLE)
						throw new IllegalArgumentException(
							StringTable.getString(376090) 
								+ questionNo 
									+ StringTable.getString(376204));
					
					currentValidator = 
						businessObject.addValidator(3, 3);

					break;
					
				case 30:
					if(questionType != QUESTION_NUMERIC)
						throw new IllegalArgumentException(
							StringTable.getString(376090) 
								+ questionNo 
									+ StringTable.getString(376264));
					
					currentValidator = 
						businessObject.addValidator(1, 1);

					break;	

				case 31:
					if(questionType != QUESTION_NUMERIC)
						throw new IllegalArgumentException(
							StringTable.getString(376090) 
								+ questionNo 
									+ StringTable.getString(376264));
					
					currentValidator = 
						businessObject.addValidator(1, 5);

					break;					
					
				case 32:
					if(questionType != QUESTION_NUMERIC)
						throw new IllegalArgumentException(
							StringTable.getString(376090) 
								+ questionNo 
									+ StringTable.getString(376264));
					
					currentValidator = 
						businessObject.addValidator(1, 13);

					break;
					
				case 33:
					if(questionType != QUESTION_NUMERIC)
						throw new IllegalArgumentException(
							StringTable.getString(376090) 
								+ questionNo 
									+ StringTable.getString(376264));
					
					currentValidator = 
						businessObject.addValidator(1, 9);

					break;
					
				default:
					throw new IllegalArgumentException(
						StringTable.getString(376316) + validatorType);
			}
		} catch(IllegalArgumentException iae) {
			throw iae;
		} catch(Throwable t) {
			throw new SurveySystemException(t);
		}
		
		return currentValidator;
	}

	/**
	 * Inserts the tag of a new intext field of the given type into the
	 * question text at textIndex and registers the field with the question.
	 * 
	 * @param businessObject
	 * @param textIndex
	 * @param runningNumber
	 * @param type
	 * @param options			validators for the new field, or null
	 * 
	 * @return	the new field
	 */
	private QuestionTagField addIntextInteger(com.bridalix.survey.business.Question businessObject,
						  int textIndex,
						  String runningNumber,
						  int type,
						  ArrayList options) throws LockException, RespondentsExistException, SurveySecurityException,
						  SurveySystemException, IllegalArgumentException 
	{
		// The public add methods reach this only after fetching the question, so access is checked
		// here, before anything is changed.
		checkModifyAccess();

		String oldText = businessObject.getText();

		// textIndex must lie in 0 to length - 1. For a 4 character text, 0 to 3 pass and 4 fails,
		// so a tag cannot be placed after the last character. A question with empty text accepts
		// no field at all.
		if(oldText.length() <= textIndex || textIndex < 0) {
			throw new IllegalArgumentException(StringTable.getString(375857) 
				+ textIndex
					+ StringTable.getString(375872)
						+ oldText.length());
		}
		
		// Blank names, including whitespace only, are rejected.
		if(runningNumber == null || runningNumber.trim().equals(""))
			throw new IllegalArgumentException(StringTable.getString(375896));
					
		// The name may not contain the string that ends the tag built below.
		if(runningNumber.indexOf(StringTable.getString(375939)) >= 0) {
			throw new IllegalArgumentException(StringTable.getString(375943));
		}
		
		// same runningNo cannot be used twice in the same text
		if(businessObject.findTagField(runningNumber) != null)
			throw new IllegalArgumentException(StringTable.getString(375997));

		try {	
			businessObject.prepareForTag();
			
			QuestionTagField tagField = new QuestionTagField();
			tagField.setTagFieldType(type);
			tagField.setTagId(runningNumber);
			
			// Options are stored under the name before the field is registered.
			if(options != null) {
				businessObject.setTagOptions(runningNumber, options);	
			}
	
			businessObject.addTagField(tagField);
			
			// The tag is the opening table string, the name, then the ending table string.
			// deleteIntext rebuilds it the same way to find it in the text, so both places must
			// change together.
			StringBuffer buffer = new StringBuffer(StringTable.getString(376058));
			buffer.append(runningNumber);
			buffer.append(StringTable.getString(375939));

			String tag = buffer.toString();
			
			// The tag goes in before the character at textIndex: "Age?" with index 3 gives "Age" +
			// tag + "?".
			String newText = 
				oldText.substring(0,textIndex) + tag + oldText.substring(textIndex);

			businessObject.setQuestionText(newText);

			// A non-empty validation result after the new text is set ends the call with
			// SurveySystemException that lists the result.
			ValidationResult validation = businessObject.getValidationResult();
			if(validation != null && !validation.isEmpty()) {
				throw new 
					SurveySystemException(
						StringTable.getString(376062) + validation.toString());
			}	

			return tagField;
		} catch(Throwable t) { 
			PluginUtil.getExceptionToThrow(t);
			return null;
		}
	}

	/**
	 * Adds checkbox intext field to the question.
	 *
	 * @param	textIndex			text index
	 * @param	runningNumber		running number
	 *
	 * @exception	IllegalArgumentException		if runningNumber or textIndex parameter is invalid
	 */
	public void addIntextCheckbox(int textIndex, String runningNumber) 
		throws LockException, SurveySystemException, 
			SurveySecurityException, RespondentsExistException, 
			IllegalArgumentException 
	{	
		com.bridalix.survey.business.Question businessObject = addIntextCheckbox();

		addIntextInteger(businessObject,
						 textIndex,
						 runningNumber,
						 INTEXT_TYPE_CHECKBOX,
						 null);	
	}

	/**
	 * Adds an intext decimal field to the question text.
	 *
	 * @param	textIndex			text index
	 * @param	runningNumber		running number
	 * @param	fieldSize			field size
	 * @param	errorText			error message
	 *
	 * @exception IllegalArgumentException		if errorText is empty or another parameter is invalid
	 */
	public void addIntextDecimal(int textIndex,
								 String runningNumber,
								 int fieldSize,
								 String errorText)									  
		throws LockException, SurveySystemException, 
			SurveySecurityException, RespondentsExistException, 
			IllegalArgumentException 
	{
		com.bridalix.survey.business.Question businessObject = null;
		// An empty error text is rejected before the question is fetched.
		if(errorText == null || errorText.equals("")) 
			throw new IllegalArgumentException(StringTable.getString(377086));
	
		businessObject = addIntextCheckbox();
		
		QuestionTagField tagField = null;
		QuestionValidator validator = null;
		
		ArrayList list = new ArrayList(1);
		
		try {
			// Every numeric field gets a pair (1, 2) validator, intext type 8, carrying this error
			// text.
			validator = new NumericValidator(1, 2);

			validator.setErrorText(errorText);
			// maxCount is the field count before the new field is added; for example, 2 existing
			// fields give 2.
			validator.setMaxCount(getIntextCount());

			list.add(validator);
		} catch(Throwable t) {
			throw new SurveySystemException(t);
		}

		tagField = addIntextInteger(businessObject,
									textIndex,
									runningNumber,
									INTEXT_TYPE_NUMERIC_DEC,
									list);
				
		// The size is set on the field object after it has been registered with the question.
		tagField.setFieldSize(fieldSize);
	}

	/**
	 * Adds a dropdown field to the question.
	 *
	 * @param	textIndex			textIndex
	 * @param	runningNumber		running number
	 * @param	dropdownLabel		dropdown label string
	 * @param	dropdownItems		dropdown items string
	 * @param	dropdownSort		dropdown sort on
	 */
	public void addIntextDropdown(int textIndex,
								  String runningNumber,
								  String dropdownLabel,
								  String dropdownItems,
								  boolean dropdownSort) 
		throws LockException, SurveySecurityException, 
			RespondentsExistException, SurveySystemException 
	{
		com.bridalix.survey.business.Question businessObject = null;
		QuestionTagField tagField = null;

		// Read before the field is added, then passed on to setDropdownItems.
		String licenseFileName = SystemGlobals.getLicenseFileName();

		businessObject = addIntextCheckbox();
		
		tagField = addIntextInteger(businessObject, 
										 textIndex,
										 runningNumber,
										 INTEXT_TYPE_DROPDOWN,
										 null);
													
		try {
			Dropdown dropdown = new Dropdown();
			dropdown.setDropdownLabel(dropdownLabel);
			dropdown.setSortOn(dropdownSort);
			dropdown.setDropdownItems(dropdownItems, licenseFileName);
			
			tagField.setDropdown(dropdown);
		} catch(Throwable t) {
			throw new SurveySystemException(t);
		}
	}


	/**
	 * Adds a numeric (integer) field to the question text.
	 *
	 * @param	textIndex			text index
	 * @param	runningNumber		running number
	 * @param	fieldSize			field size
	 * @param	errorText			error message
	 *
	 * @exception IllegalArgumentException		if errorText is empty or another parameter is invalid
	 */
	public void addIntextInteger(int textIndex,
										String runningNumber,
										int fieldSize,
										String errorText)									  
		throws LockException, SurveySecurityException, 
			RespondentsExistException, SurveySystemException, 
				IllegalArgumentException 
	{
		com.bridalix.survey.business.Question businessObject = null;
		
		if(errorText == null || errorText.equals("")) 
			throw new IllegalArgumentException(StringTable.getString(377086));

		businessObject = addIntextCheckbox();
		
		QuestionTagField tagField = null;
		QuestionValidator validator = null;

		ArrayList list = new ArrayList(1);
		
		try {
			validator = new NumericValidator(1, 2);

			validator.setErrorText(errorText);
			validator.setMaxCount(getIntextCount());

			list.add(validator);
		} catch(Throwable t) {
			throw new SurveySystemException(t);
		}

		tagField = addIntextInteger(businessObject,
										 textIndex,
										 runningNumber,
										 INTEXT_TYPE_NUMERIC_INT,
										 list);	
													
		tagField.setFieldSize(fieldSize);
	}

	/**
	 * Adds a text intext field to the question text.
	 *
	 * @param	textIndex			textIndex
	 * @param	runningNumber		running number
	 * @param	fieldSize			field size
	 *
	 * @exception IllegalArgumentException		if one of the parameters is invalid
	 */
	public void addIntextText(int textIndex,
								     String runningNumber,
									 int fieldSize)									  
		throws LockException, SurveySecurityException, 
			RespondentsExistException, SurveySystemException, 
				IllegalArgumentException 
	{
		com.bridalix.survey.business.Question businessObject = null;
		
		businessObject = addIntextCheckbox();
		
		QuestionTagField tagField = null;

		tagField = addIntextInteger(businessObject,
										textIndex,
										runningNumber,
										INTEXT_TYPE_TEXT,
										null);
													
		tagField.setFieldSize(fieldSize);
	}

	/**
	 * Only null and "" are rejected. A string of spaces passes here and then fails Long.parseLong
	 * for numeric types.
	 */
	private void addIntextText(String errorText) 
		throws IllegalArgumentException
	{
		if(errorText == null || errorText.equals("")) {
			throw new IllegalArgumentException(StringTable.getString(375797));
		}
	}


	/**
	 * Adds an intext decimal field with a generated name.
	 *
	 * @param	index			text index
	 * @param	fieldSize		field size
	 * @param	errorText		error message
	 */
	public void addEssayFieldDecimal(int index, 
											int fieldSize, 
											String errorText) 
											throws LockException, 
												SurveySystemException, 
												SurveySecurityException, 
												RespondentsExistException, 
												IllegalArgumentException 
	{
		addIntextDecimal(index, append(), fieldSize, errorText);
	}
	
	/**
	 * Adds an intext checkbox field with a generated name.
	 */
	public void addEssayFieldCheckbox(int index) 
		throws LockException, SurveySystemException, 
			SurveySecurityException, RespondentsExistException, 
				IllegalArgumentException 
	{	
		addIntextCheckbox(index, append());
	}
	
	/**
	 * Adds an intext dropdown field with a generated name.
	 */	
	public void addEssayFieldDropdown(int index,
											 String dropdownLabel,
									 		 String dropdownItems,
									 		 boolean dropdownSort) 
											 throws LockException, 
											 	SurveySecurityException, 
												RespondentsExistException, 
												SurveySystemException 
	{
		addIntextDropdown(index, append(), dropdownLabel, 
							   						 dropdownItems, 
							   						 dropdownSort);

	}	

	/**
	 * Adds an intext integer field with a generated name.
	 *
	 * @param	fieldSize		field size
	 * @param	errorText		error message
	 */	
	public void addEssayFieldInteger(int index, 
											int fieldSize, 
											String errorText)
											throws LockException, 
												SurveySecurityException, 
												RespondentsExistException, 
												SurveySystemException, 
												IllegalArgumentException 
	{
		addIntextInteger(index, append(), fieldSize, 
						errorText);
	}
	
	/**
	 * Adds an intext text field with a generated name.
	 *
	 * @param	fieldSize		field size
	 */	
	public void addEssayFieldText(int index, int fieldSize) 
		throws LockException, SurveySecurityException, 
			RespondentsExistException, SurveySystemException, 
				IllegalArgumentException 
	{
		addIntextText(index, append(), fieldSize);
	}
	
	/**
	 * Builds an intext field name from the current intext field count.
	 */
	private String append() throws LockException, RespondentsExistException, 
									SurveySecurityException, SurveySystemException 
	{
		// The generated name is a fixed table string followed by the current field count; a count
		// of 3 gives that string plus "3". Say three fields were made this way (counts 0, 1, 2)
		// and the one at index 0 is later deleted. The count is then 2 again, matching a name
		// still in use, and addIntextInteger rejects it as a duplicate.
		com.bridalix.survey.business.Question businessObject = addIntextCheckbox();		
		
		StringBuffer buffer = 
			new StringBuffer(StringTable.getString(375790));
		
		buffer.append(businessObject.getIntextCount());
		return buffer.toString();
	}
	
	/**
	 * Deletes the intext field at <code>index</code> and removes its tag
	 * from the question text.
	 *
	 * @param	index		intext index
	 */
	public void deleteIntext(int index)
		throws LockException, SurveySecurityException, 
			RespondentsExistException, SurveySystemException 
	{
		com.bridalix.survey.business.Question businessObject = null;		

		businessObject = addIntextCheckbox();

		// Access is checked after the fetch, so a failed lookup is reported before a missing
		// permission.
		checkModifyAccess();

		try {
			QuestionTagField tag = businessObject.getFieldAt(index);
			String currentText = businessObject.getText();
			
			// This is thrown inside the try, so a missing field reaches the caller as
			// SurveySystemException, not IllegalArgumentException.
			if(tag == null) {
				throw
				new IllegalArgumentException(
					StringTable
						.getString(377050) +index);
			}
			
			String tagId = tag.getTagId();

			StringBuffer buffer = 
				new StringBuffer(StringTable.getString(376058));
			buffer.append(tagId);
			buffer.append(StringTable.getString(375939));

			String intextCode = buffer.toString();	
			
			int codeIndex = currentText.indexOf(intextCode);
			
			String newText = 
				currentText.substring(0,codeIndex)
					+ currentText.substring(codeIndex + intextCode.length());
			
			businessObject.setQuestionText(newText);
			// The field is removed by position from the field list and by name through
			// removeTagField.
			businessObject.getTagFields().remove(index);
			businessObject.removeTagField(tagId);

			ValidationResult result = 
				businessObject.getValidationResult();

			if(result != null && !result.isEmpty()){
						throw new 
							SurveySystemException( StringTable
								.getString(376062) + result.toString());
			}
		}catch(SurveySystemException sse){
			// A SurveySystemException from the validation check passes through as is.
			throw sse;
		}catch(Throwable t){
			throw new SurveySystemException(t);
		}	
	}
	
	public void deleteEssayField(int index) 
		throws LockException, SurveySecurityException, 
			RespondentsExistException, SurveySystemException 
	{
		deleteIntext(index);
	}

	/**
	 * Deletes the question validator for the given type. Validator type 30
	 * cannot be deleted.
	 *
	 * @param	type		validator type
	 */
	public void deleteValidator(int type)
		throws LockException, RespondentsExistException, 
				SurveySystemException, SurveySecurityException, 
					IllegalArgumentException 
	{
		com.bridalix.survey.business.Question businessObject = addIntextCheckbox();

		QuestionValidator v = 
			addIntextDropdown(businessObject, type);
		// Access is only checked when a validator exists, so deleting an absent validator returns
		// quietly even without write access.
		if(v != null){
			checkModifyAccess();
			// Type 30 is refused only after the access check has passed.
			if(type == 30){
				throw new IllegalArgumentException(
					StringTable.getString(376968));
			}	
			businessObject.removeValidator(v);
		}
	}

	/**
	 * Deletes the intext validator for the given <code>validatorType</code>.
	 *
	 * @param	validatorType		validator type
	 * @param	intextIndex			intext index
	 */
	public void deleteValidator(int validatorType, int intextIndex)
		throws LockException, RespondentsExistException, 
				SurveySystemException, SurveySecurityException, 
					IllegalArgumentException 
	{
		com.bridalix.survey.business.Question businessObject = addIntextCheckbox();
		// The index is resolved to a field name and the name overload does the work, including its
		// refusal of type 8.
		deleteValidator(validatorType, businessObject.getFieldAt(intextIndex).getTagId());	
	}

	/**
	 * Deletes the intext validator for the given <code>validatorType</code>.
	 * Validator type 8 cannot be deleted.
	 *
	 * @param	validatorType		validator type
	 * @param	intextName			intext name
	 */
	public void deleteValidator(int validatorType, String intextName)
		throws LockException, RespondentsExistException, 
				SurveySystemException, SurveySecurityException, 
					IllegalArgumentException 
	{
		com.bridalix.survey.business.Question businessObject = addIntextCheckbox();		
		QuestionValidator v = add(businessObject, validatorType, intextName);
		
		if(v != null){
			checkModifyAccess();
			if(validatorType == 8){
				throw new IllegalArgumentException(
					StringTable.getString(376968));
			}	
			
			businessObject.removeValidator(v);
		}
	}
	
	/**
	 * Deletes the matrix cell validator for the given <code>validatorType</code>.
	 * Validator type 20 cannot be deleted.
	 *
	 * @param	validatorType		validator type
	 * @param	row					row
	 * @param	col					col
	 */
	public void deleteValidator(int validatorType,
						  int row,
						  int col)
		throws LockException, RespondentsExistException, 
				SurveySystemException, SurveySecurityException, 
					IllegalArgumentException 
	{
		com.bridalix.survey.business.Question businessObject = addIntextCheckbox();		
		QuestionValidator v = 
			matrixValidator(businessObject, 
							validatorType, 
							row, 
							col);
		
		if(v != null){
			checkModifyAccess();
			// Matrix type 20 is refused here in the same way as question type 30 and intext type
			// 8.
			if(validatorType == 20){
				throw new IllegalArgumentException(
					StringTable.getString(376968));
			}	
			
			businessObject.removeValidator(v);
		}
	}
}
