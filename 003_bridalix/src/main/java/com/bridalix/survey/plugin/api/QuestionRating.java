package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.User2;

/**
 * Represents a rating question.
 */
public class QuestionRating extends Question {

	/** Business object reference. */
	private com.bridalix.survey.business.QuestionRating ratingBusiness = null;

	/**
	 * Creates a QuestionRating object from a business rating object.
	 * .
	 * @param	surveyId		Id of survey.
	 * @param	questionNo		Index position of question in survey.
	 * @param	questionType	One of question types defined.
	 */	
	protected QuestionRating(long surveyId, int questionNo, int questionType,
			User2 user) { 
		super(surveyId, questionNo, questionType, user);
	}
	
	/**
	 * Creates a QuestionRating object from a business rating object.
	 * .
	 * @param	surveyId		Id of survey.
	 * @param	questionNo		Index position of question in survey.
	 * @param	questionName	Token naming question used in expressions.
	 * @param	questionType	One of question types defined.
	 */	
	protected QuestionRating(long surveyId, int questionNo, 
			String questionName, int questionType, User2 user) {
		super(surveyId, questionNo, questionName, questionType, user);
	}
	
	/**
	 * Sets the minimum-point explanation text of the guide labels below the rating
	 * slide bar, e.g. "Poor" or "I dislike".
	 * .
	 * @param minText	Label at minimum point of guide.
	 */
	public void setMinText(String minText) 
			throws LockException, RespondentsExistException, SurveySecurityException,
					SurveySystemException {
		// Access is checked before the fetch, so a rejected caller leaves the rating untouched.
		checkModifyAccess();
		fetchRatingForModify().setMinText(minText);
	}
	
	/**
	 * Sets the maximum-point explanation text of the guide labels below the rating
	 * slide bar, e.g. "Excellent" or "I like". 
	 * .
	 * @param maxText	Label at maximum point of guide.
	 */
	public void setMaxText(String maxText) 
			throws LockException, RespondentsExistException, SurveySecurityException,
					SurveySystemException {
		checkModifyAccess();
		fetchRatingForModify().setMaxText(maxText);
	}
	
	/**
	 * Sets the number of levels displayed in a rating question.
	 * .
	 * @param ratingLevel	Number of levels in rating.
	 */
	public void setRatingLevel(int ratingLevel) 
			throws LockException, RespondentsExistException, SurveySecurityException,
					SurveySystemException {
		checkModifyAccess();
		// The level count is passed through without a range check.
		fetchRatingForModify().setRatingLevel(ratingLevel);
	}
	
	/**
	 * Sets the level number of the rating that is first shown as active, with the
	 * slider locked at this point.
	 * .
	 * @param ratingStartLevel	Point at which rating is first shown as chosen.
	 */
	public void setRatingStartLevel(int ratingStartLevel) 
			throws LockException, RespondentsExistException, SurveySecurityException,
					SurveySystemException {
		checkModifyAccess();
		// No check against the rating level is made here; the start level is passed as given.
		fetchRatingForModify().setRatingStartLevel(ratingStartLevel);
	}
	
	/**
	 * Sets whether a "not applicable"-checkbox in the question's level guide should
	 * be shown.
	 * .
	 * @param showNA	True if checkbox should be shown, false otherwise.
	 */
	public void setShowNA(boolean showNA) 
			throws LockException, RespondentsExistException, SurveySecurityException,
					SurveySystemException {
		checkModifyAccess();
		fetchRatingForModify().setShowNA(showNA);
	}
	
	/**
	 * Sets the label of a "not applicable"-checkbox that appears below the rating
	 * statistics line, e.g. "I haven't seen movie".
	 * .
	 * @param naLabel	Label of checkbox.
	 */
	public void setNALabel(String naLabel) 
			throws LockException, RespondentsExistException, SurveySecurityException,
					SurveySystemException {
		checkModifyAccess();
		fetchRatingForModify().setNALabel(naLabel);
	}
	
	// -----------------------------------------------------------
	//		Get methods.
	// -----------------------------------------------------------
	
	/**
	 * Returns the minimum-point explanation text of the guide labels below the rating
	 * slide bar, e.g. "Poor" or "I dislike".
	 * .
	 * @return	Label at minimum point of guide.
	 */
	public String getMinText()  throws SurveySystemException {
		return fetchRatingForRead().getMinText();
	}
	
	/**
	 * Returns the maximum-point explanation text of the guide labels below the rating
	 * slide bar, e.g. "Excellent" or "I like". 
	 * .
	 * @return	Label at maximum point of guide.
	 */
	public String getMaxText()  throws SurveySystemException {
		return fetchRatingForRead().getMaxText();
	}
	
	/**
	 * Returns the number of levels displayed in a rating question.
	 * .
	 * @return	Number of levels in rating.
	 */
	public int getRatingLevel()  throws SurveySystemException {
		return fetchRatingForRead().getRatingLevel();
	}
	
	/**
	 * Returns the level number of the rating that is first shown as active, with the
	 * slider locked at this point.
	 * .
	 * @return	Point at which rating is first shown as chosen.
	 */
	public int getRatingStartLevel()  throws SurveySystemException {
		return fetchRatingForRead().getRatingStartLevel();
	}
	
	/**
	 * Returns whether a "not applicable"-checkbox in the question's level guide is
	 * shown.
	 * .
	 * @return	True if checkbox is shown, false otherwise.
	 */
	public boolean getShowNA()  throws SurveySystemException {
		return fetchRatingForRead().getShowNA();
	}
	
	/**
	 * Returns the label of a "not applicable"-checkbox that appears below the rating
	 * statistics line, e.g. "I haven't seen movie".
	 * .
	 * @return	Label of checkbox.
	 */
	public String getNALabel()  throws SurveySystemException {
		return fetchRatingForRead().getNALabel();
	}
	
	// -----------------------------------------------------------
	//		Routines to support interface Question.
	// -----------------------------------------------------------

	/**
	 * Keeps a reference to the business method rating object used in all updates.
	 */
	@Override
	public void keepBusinessObject()  throws SurveySystemException {
		try {
			// If an object is already kept, the same one is returned and registered again. Any
			// exception from the lookup is rewrapped as SurveySystemException.
			ratingBusiness = fetchRatingForModify();	
			super.setQuestionObject(ratingBusiness);
		}
		catch(Throwable t) {
			throw new SurveySystemException(t);
		}
	}
	
	/**
	 * Overrides method in base class to clear business method rating object.
	 */
	@Override
	public void releaseBusinessObject() {
		// After release each call fetches the question again by survey id and position.
		ratingBusiness = null;
		super.releaseBusinessObject();
		
	}
	
	// -----------------------------------------------------------
	//		Private routines.
	// -----------------------------------------------------------

	/**
	 * Fetches rating business object for modification.
	 * .
	 * @return					Rating business object.
	 */
	private com.bridalix.survey.business.QuestionRating 
	fetchRatingForModify() 
			throws LockException, RespondentsExistException, 
			SurveySecurityException, SurveySystemException {
		// The kept object takes precedence; without it every call performs its own lookup.
		if (ratingBusiness != null) return ratingBusiness;
		try {
			return (com.bridalix.survey.business.QuestionRating)SurveyManager
					.getBusinessSurvey(user, surveyId).getQuestionAt(questionNo);
		}
		catch(Throwable e) {
			PluginUtil.getExceptionToThrow(e);
		}
		return null;
	}
	
	/**
	 * Fetches rating business object for reading.
	 * .
	 * @return					Rating business object.
	 */
	private com.bridalix.survey.business.QuestionRating 
					fetchRatingForRead()  throws SurveySystemException {
		if (ratingBusiness != null) return ratingBusiness;
		try {
			// The cast fails if the question at questionNo is not a rating one; that surfaces as
			// SurveySystemException.
			return (com.bridalix.survey.business.QuestionRating)SurveyManager
					.getBusinessSurvey(user, surveyId).getQuestionAt(questionNo);
		}
		catch(Throwable e) {
			throw new SurveySystemException(e);
		}
	}
}
