package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.TextQuestion;

/**
 * Used for Integer and decimal question types.
 */
public class QuestionNumeric extends Question {

    /**
     * Values for setNumericType and getNumericType. They are stored as the business question's
     * line type.
     */
    public  static final int INTEGER   = 1;
    public  static final int DECIMAL   = 2;


    /**
     * Cached text question, set by keepBusinessObject and cleared by releaseBusinessObject. While
     * it is null, each call loads the question again.
     */
    private TextQuestion businessQuestion = null;


    protected QuestionNumeric(long surveyId, int questionNo, int mode, com.bridalix.survey.business.User user) {
        super(surveyId, questionNo, mode, user);
    }


    /**
     * This methods sets the field size of an numeric question. The number of text spaces corresponds to number of decimal places, plus the decimal place
     * (for decimal questions), and a negative sign (-).
     * 
     * @param fieldSize The maximum number of number of digits allowed in the question
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * 
     * @exception SurveySystemException
     */
    public void setFieldSize(int fieldSize)
    	throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
        super.checkModifyAccess();
        // The field size is kept as the business question's maximum length. No range check is made
        // here.
        getBusinessQuestion().setMaxLength(fieldSize);
    }


    /**
     * This method determines whether or not the numeric question is a decimal or an integer question.
     * 
     * @param numericType Can be either QuestionNumeric.INTEGER or QuestionNumeric.DECIMAL
     * 
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * 
     * @exception SurveySystemException
     *                   
     */
    public void setNumericType(int numericType)
    	throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
        super.checkModifyAccess();
        // Stored as the line type without checking that it is INTEGER or DECIMAL, so any int is
        // accepted.
        getBusinessQuestion().setLineType(numericType);
    }


    /**
     * This method sets the postfix label of the numeric question. This is the text displayed after the number field.
     * 
     * @param postfixLabel The text label to display after the numeric field
     * 
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * 
     * @exception SurveySystemException
     *                   
     */
    public void setPostfixLabel(String postfixLabel)
    	throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
        super.checkModifyAccess();
        // The postfix label is the business question's secondary text. The prefix label is its
        // primary text.
        getBusinessQuestion().setSecondaryText(postfixLabel);
    }


    /**
     * This method sets the prefix label of a numeric question. This is the text that appears before the numeric field.
     * 
     * @param prefixLabel The prefix label text that will be displayed before the numeric field
     * 
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * 
     * @exception SurveySystemException
     * 
     */
     public void setPrefixLabel(String prefixLabel)
         throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {

        super.checkModifyAccess();

        getBusinessQuestion().setPrimaryText(prefixLabel);
    }


    /**
     * This method returns the field size. The size is the maximum number of digits to allow. This includes the decimal places and the negative sign (-) for
     * decimal types.
     * 
     * @return The maximum number of digits allowed in the question
     */
    public int getFieldSize()
        throws SurveySystemException {
        return requireBusinessQuestion().getMaxLength();
    }


    /**
     * This method will return if the numeric question is an integer or a decimal value. The value returns as either QuestionNumeric.INTEGER or QuestionNumeric.DECIMAL.
     * 
     * @return The numeric type of the question; which can be either QuestionNumeric.INTEGER or QuestionNumeric.DECIMAL
     * 
     * @exception SurveySystemException
     */
    public int getNumericType()
        throws SurveySystemException {
        return requireBusinessQuestion().getLineType();
    }


    /**
     * This method returns the postfix label of a numeric question. The postfix label is the text that appears after the numeric field.
     * 
     * @return The postfix label contains the text that will be displayed after the field
     * 
     * @exception SurveySystemException
     */
    public String getPostfixLabel()
        throws SurveySystemException {
        return requireBusinessQuestion().getSecondaryText();
    }


    /**
     * This method returns prefix label of a numeric question. The prefix label is the text that appears before the numeric field.
     * 
     * @return The prefix label display text
     * 
     * @exception SurveySystemException 
     */
    public String getPrefixLabel()
        throws SurveySystemException {
        return requireBusinessQuestion().getPrimaryText();
    }


    public void keepBusinessObject()
    	throws SurveySystemException {
    	try {
            // Goes through getBusinessQuestion, so an existing cache is kept as is. A null result
            // from it leaves the cache null.
            businessQuestion = getBusinessQuestion();
	        super.setQuestionObject(businessQuestion);
		}
		catch (Throwable ex) {
		    throw new SurveySystemException(ex);
		}
    }


    public void releaseBusinessObject() {
        businessQuestion = null;
        super.releaseBusinessObject();
    }



    /**
     * Used by setters. Exceptions are mapped by PluginUtil.getExceptionToThrow, and if that call
     * returns, the caller gets null.
     */
    private TextQuestion getBusinessQuestion()
        throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {

        if (businessQuestion != null) {
            return businessQuestion;
        }

		try {
            return (TextQuestion) SurveyManager
                .getBusinessSurvey(user, surveyId)
				.getQuestion(questionNo);
		}
		catch (Throwable ex) {
		    PluginUtil.getExceptionToThrow(ex);
		    return null;
		}
    }


    /**
     * Used by getters. Every failure is wrapped as SurveySystemException.
     */
    private TextQuestion requireBusinessQuestion()
        throws SurveySystemException {

        if (businessQuestion != null) {
            return businessQuestion;
        }

		try {
            return (TextQuestion) SurveyManager
                .getBusinessSurvey(user, surveyId)
				.getQuestion(questionNo);
		}
		catch (Throwable ex) {
		    throw new SurveySystemException(ex);
		}
    }

}
