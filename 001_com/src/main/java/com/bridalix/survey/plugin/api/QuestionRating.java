package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.EssayQuestion;

/**
 * Used for rating question.
 */
public class QuestionRating extends Question {


    /**
     * Rating settings are stored on an essay business question, and each setter notes the property
     * it maps to. The cache is set by keepBusinessObject; while it is null, each call loads the
     * question again.
     */
    private EssayQuestion businessQuestion = null;


    protected QuestionRating(long surveyId, int questionNo, int mode, com.bridalix.survey.business.User user) {
        super(surveyId, questionNo, mode, user);
    }


    /**
     * This method sets the minimum text field for the rating question.
     * 
     * @param minText The text displayed next to the 1 (or minimum rating value)
     * 
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * 
     * @exception SurveySystemException
     *                   
     */
    public void setMinText(String minText)
    	throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
        super.checkModifyAccess();
        // Min text is stored as the prompt, and getMinText reads the prompt back.
        getBusinessQuestion().setPrompt(minText);
    }


    /**
     * This methods sets the text in the maximum text field of the rating question.
     * 
     * @param maxText (maximum) The text displayed next to the last value of the rating question
     * 
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * 
     * @exception SurveySystemException
     *                   
     */
    public void setMaxText(String maxText)
        throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
        super.checkModifyAccess();

        // Max text is stored as the hint, and getMaxText reads the hint back.
        getBusinessQuestion().setHint(maxText);
    }


    /**
     * This method sets the rating level -- the number of points in the scale.
     * 
     * @param ratingLevel The integer number of points for this rating question
     * 
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * 
     * @exception SurveySystemException
     */
    public void setRatingLevel(int ratingLevel)
    	throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
        super.checkModifyAccess();

        // The number of rating points is stored as the row count. No range check is made here.
        getBusinessQuestion().setRows(ratingLevel);
    }


    /**
     * This method sets the visibility of the NA (Not Applicable) checkbox -- whether it is displayed on the question or not.
     * 
     * @param showNA Set to true if the NA checkbox should be added to the question
     * 
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * 
     * @exception SurveySystemException
     * 
     */
    public void setShowNA(boolean showNA)
    	throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {

        super.checkModifyAccess();

        // NA visibility is stored in the spell-check flag, and getShowNA reads the same flag.
        getBusinessQuestion().setSpellCheckOn(showNA);
    }


    /**
     * This method sets the text that will be displayed next to the NA (Not Applicable) check box.
     * 
     * @param naLabel The label of the NA checkbox
     * 
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * 
     * @exception SurveySystemException
     */
    public void setNALabel(String naLabel)
    	throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
        super.checkModifyAccess();

        // The NA label is stored as the default answer.
        getBusinessQuestion().setDefaultAnswer(naLabel);
    }


    /**
     * This method returns a string with the text associated with the first rating level.
     * 
     * @return the minimum (or 1) rating text
     * 
     * @exception SurveySystemException
     */
    public String getMinText()
        throws SurveySystemException {
        return requireBusinessQuestion().getPrompt();
    }


    /**
     * This method returns a string with the text associated with the last rating level.
     * 
     * @return the maximum (or last) rating text
     * 
     * @exception SurveySystemException
     */
    public String getMaxText()
        throws SurveySystemException {
        return requireBusinessQuestion().getHint();
    }


    /**
     * This method returns the rating level. This is the number of ratings on the rating question.
     * 
     * @return The number of ratings for this question
     * 
     * @exception SurveySystemException
     */
    public int getRatingLevel()
        throws SurveySystemException {
        return requireBusinessQuestion().getRows();
    }


    /**
     * This method gets an indication of whether or not the NA (Not Applicable) checkbox is visible.
     * 
     * @return True if the NA checkbox is visible on the question
	 *
	 * @exception SurveySystemException
     */
    public boolean getShowNA()
        throws SurveySystemException {
        
        return requireBusinessQuestion().getSpellCheckOn();
    }


    /**
     * This method returns the NA checkbox label.
     * 
     * @return The NA text label for the rating question
     * 
     * @exception SurveySystemException
     */
    public String getNALabel()
        throws SurveySystemException {
        return requireBusinessQuestion().getDefaultAnswer();
    }


    public void keepBusinessObject()
    	throws SurveySystemException {
        try {
            // Goes through getBusinessQuestion, so an existing cache is kept as is.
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
    private EssayQuestion getBusinessQuestion()
        throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {

        if (businessQuestion != null) {
            return businessQuestion;
        }

		try {
            return (EssayQuestion) SurveyManager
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
    private EssayQuestion requireBusinessQuestion()
        throws SurveySystemException {

        if (businessQuestion != null) {
            return businessQuestion;
        }

		try {
            return (EssayQuestion) SurveyManager
                .getBusinessSurvey(user, surveyId)
				.getQuestion(questionNo);
		}
		catch (Throwable ex) {
		    throw new SurveySystemException(ex);
		}
    }

}
