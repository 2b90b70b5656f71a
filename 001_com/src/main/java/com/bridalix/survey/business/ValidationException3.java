/*
 * Validation error that QuestionValidator3.validate throws when its data type matches no known
 * case.
 */
package com.bridalix.survey.business;

public class ValidationException3 extends SurveyException
{
	/**
	 * ValidationException3
	 * 
	 * @param message Message
	 */
	public ValidationException3(String message)
	{
		super(message);
	}

}
