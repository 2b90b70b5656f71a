package com.bridalix.survey.plugin.interfaces;

import java.util.HashMap;

/**
 * This class should be implemented by any validator that wants to include its own question editing and display
 */
public interface IPluginValidator {

    /**
     * Type flag for custom validator questions.
     */
    public static final int CUSTOM_VALIDATOR_QUESTION = 1;
    
	/**
	 * Returns true if this plugin can validate the question type passed as argument
	 *  
	 * @param questionType the type of the question
	 * @return true if this plugin can validate this question type, false otherwise
	 */
	public boolean canValidate(int questionType);
	
	/**
	 * Validates the values entered for a question.
	 * 
	 * @param surveyId id of the survey
	 * @param questionType type of the question
	 * @param questionId id of the question that we are validating
	 * @param values the values entered by the user
	 * @return true if the validation succeeded, false if the question needs to be redisplayed
	 */
	public boolean validate(long surveyId, int questionType, long questionId, HashMap values);
	
	/**
	 * The simple HTML used to edit the question
	 * @return the simple HTML used to edit the question
	 */
	public String getSimpleHTML(HashMap params);

	/**
	 * The advanced HTML used to edit the question
	 * @return the advanced HTML used to edit the question
	 */
	public String getAdvancedHTML(HashMap params);


	/**
	 * The text of the error message to display on wrong answer.
	 * @return a String with the text of the error message to display on a problem
	 */
	public String getErrorMessage(HashMap params);
	
	/**
	 * The JavaScript call that runs the validation of the question.
	 * @return a string with the JavaScript call used to validate the question
	 */
	public String getJavaScriptFunctionCall(int questionId, HashMap params);
	
	/**
	 * The JavaScript function that validates the question. */
	public String getJavaScriptFunction(int questionId, HashMap params);
}
