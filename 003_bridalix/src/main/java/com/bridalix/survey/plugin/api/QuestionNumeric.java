package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.User2;

/**
 * Represents a numeric question.
 */
public class QuestionNumeric extends Question {
	
	/** Numeric type: integer. */
	public static final int INTEGER = 1;
	
	/** Numeric type: decimal. */
	public static final int DECIMAL = 2;
	
	/** Business object reference. */
	private com.bridalix.survey.business.QuestionNumeric numericBusiness = null;
		
	/**
	 * Creates a QuestionNumeric object from a business numeric object.
	 * .
	 * @param	surveyId		Id of survey.
	 * @param	questionNo		Index position of question in survey.
	 * @param	questionType	One of question types defined.
	 */ 
	protected QuestionNumeric(long surveyId, int questionNo, int questionType,
			User2 user) { 
		super(surveyId, questionNo, questionType, user);
	}
	
	/**
	 * Creates a QuestionNumeric object from a business numeric object.
	 * .
	 * @param	surveyId		Id of survey.
	 * @param	questionNo		Index position of question in survey.
	 * @param	questionName	Token naming question used in expressions.
	 * @param	questionType	One of question types defined.
	 */ 
	protected QuestionNumeric(long surveyId, int questionNo, 
			String questionName, int questionType, User2 user) {
		super(surveyId, questionNo, questionName, questionType, user);
	}
	
	/**
	 * Sets the length of the type-in field width.
	 * .
	 * @param	fieldSize	Length of the field.
	 */
	public void setFieldSize(int fieldSize) 
			throws LockException, RespondentsExistException, SurveySecurityException,
					SurveySystemException  {
		// Each setter checks modify access before fetching the business object, so nothing changes
		// when that check throws.
		checkModifyAccess();
		com.bridalix.survey.business.QuestionNumeric b = 
				fetchNumericForModify();
		b.setFieldSize(fieldSize);
	}
	
	/**
	 * Sets the numeric type of this question. It can be one of INTEGER or DECIMAL.
	 * .
	 * @param numericType	Type of numeric.
	 */
	public void setNumericType(int numericType)
			throws LockException, RespondentsExistException, SurveySecurityException,
					SurveySystemException {
		checkModifyAccess();
		com.bridalix.survey.business.QuestionNumeric b = 
				fetchNumericForModify();
		// The value is passed through as given; INTEGER and DECIMAL are the types defined here.
		b.setNumericType(numericType);	
	}
	
	/**
	 * Sets the label appearing to the right of the type-in field. If this is a
	 * currency field, then this is normally the currency symbol.
	 * .
	 * @param postfixLabel	Label right of field.
	 */
	public void setPostfixLabel(String postfixLabel) 
			throws LockException, RespondentsExistException, SurveySecurityException,
					SurveySystemException {
		checkModifyAccess();
		com.bridalix.survey.business.QuestionNumeric b = 
				fetchNumericForModify();
		b.setPostfixLabel(postfixLabel);
	}
	
	/**
	 * Sets the label appearing to the left of the type-in field. If this is a
	 * currency field, then this is normally the currency symbol.
	 * .
	 * @param prefixLabel	Label toleft of field.
	 */
	public void setPrefixLabel(String prefixLabel) 
			throws LockException, RespondentsExistException, SurveySecurityException,
					SurveySystemException {
		checkModifyAccess();
		com.bridalix.survey.business.QuestionNumeric b = 
				fetchNumericForModify();
		b.setPrefixLabel(prefixLabel);
	}
	
	// -----------------------------------------------------------
	//		Get methods.
	// -----------------------------------------------------------
	
	/**
	 * Returns the length of the type-in field width.
	 * .
	 * @return	Length of the field.
	 */
	public int getFieldSize() throws SurveySystemException {
		return fetchNumericForRead().getFieldSize();
	}
	
	/**
	 * Returns the numeric type of this question. It can be one of INTEGER or DECIMAL.
	 * .
	 * @return	Type of numeric.
	 */
	public int getNumericType()  throws SurveySystemException {
		return fetchNumericForRead().getNumericType();
	}
	
	/**
	 * Returns the label appearing to the right of the type-in field. If this is a
	 * currency field, then this is normally the currency symbol.
	 * .
	 * @return	Label right of field.
	 */
	public String getPostfixLabel()  throws SurveySystemException {
		return fetchNumericForRead().getPostfixLabel();
	}
	
	/**
	 * Returns the label appearing to the left of the type-in field. If this is a
	 * currency field, then this is normally the currency symbol.
	 * .
	 * @return	Label left of field.
	 */
	public String getPrefixLabel()  throws SurveySystemException {
		return fetchNumericForRead().getPrefixLabel();
	}
		
	// -----------------------------------------------------------
	//		Routines to support interface Question.
	// -----------------------------------------------------------

	/**
	 * Keeps a reference to the business method numeric object used in all updates.
	 */
	@Override
	public void keepBusinessObject()  throws SurveySystemException {
		try {
			// Goes through fetchNumericForModify, so an object already kept is returned unchanged.
			// Any exception raised, the declared lock and security ones included, is rewrapped as
			// SurveySystemException.
			numericBusiness = fetchNumericForModify();
			super.setQuestionObject(numericBusiness);
		}
		catch(Throwable t) {
			throw new SurveySystemException(t);
		}
	}
	
	/**
	 * Overrides method in base class to clear business method numeric object.
	 */
	@Override
	public void releaseBusinessObject() {
		// After release each call fetches the question again by survey id and position.
		numericBusiness = null;
		super.releaseBusinessObject();
	}
	
	// -----------------------------------------------------------
	//		Private routines.
	// -----------------------------------------------------------

	/**
	 * Fetches numeric business object for modification.
	 * .
	 * @return					Numeric business object.
	 */
	private com.bridalix.survey.business.QuestionNumeric 
					fetchNumericForModify() 
							throws LockException, RespondentsExistException, 
							SurveySecurityException, SurveySystemException {
		// The kept object takes precedence; without it every call performs its own lookup.
		if (numericBusiness != null) return numericBusiness;
		try {
			return (com.bridalix.survey.business.QuestionNumeric)SurveyManager
					.getBusinessSurvey(user, surveyId).getQuestionAt(questionNo);
		}
		catch(Throwable e) {
			PluginUtil.getExceptionToThrow(e);
		}
		return null;
	}
	
	/**
	 * Fetches numeric business object for reading.
	 * .
	 * @return					Numeric business object.
	 */
	private com.bridalix.survey.business.QuestionNumeric 
					fetchNumericForRead()  throws SurveySystemException {
		if (numericBusiness != null) return numericBusiness;
		try {
			// The cast fails if the question at questionNo is not numeric; that surfaces as
			// SurveySystemException.
			return (com.bridalix.survey.business.QuestionNumeric)SurveyManager
					.getBusinessSurvey(user, surveyId).getQuestionAt(questionNo);
		}
		catch(Throwable e) {
			throw new SurveySystemException(e);
		}
	}
}
