package com.bridalix.survey.business;

import com.bridalix.survey.exception.SurveyException;

/** <P>
  * A SurveySecurityException can be thrown in situations where there might be a suspected security problem. 
  * The methods that throw the exception should check the identity of the user or the rights of the users before
  * performing any customizable operations. If the operation can not proceed, the method should throw the
  * SurveySecurityException.
  */

public class SurveySecurityException extends SurveyException
{
	/**
	 * Constructor for SurveySecurityException without additional parameters.
	 */

	 public SurveySecurityException()
	{
		// Both constructors use the same message key and level 3; this one passes an empty
		// parameter string.
		super( "exception.SurveySecurityException", "" );
		this.level = 3;
	}
	
	/**
	 * Constructor for SurveySecurityException.
	 *
	 * @param paramList	String to add to the text in the Message file.
	 */
	public SurveySecurityException( String paramList )
	{
		// paramList is passed on as given.
		super( "exception.SurveySecurityException", paramList );
		this.level = 3;
	}
}
