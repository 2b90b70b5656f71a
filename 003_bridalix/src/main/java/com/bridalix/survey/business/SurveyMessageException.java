package com.bridalix.survey.business;

import com.bridalix.survey.exception.SurveyException;

/** <P>
  * A SurveyMessageException is a SurveyException created from a single string.
  */

public class SurveyMessageException extends SurveyException
{
	/**
	 * Constructor for SurveyMessageException.
	 *
	 * @param key	The string passed on to the SurveyException.
	 */

	public SurveyMessageException( String key )
	{
		// The key is passed on unchanged; no level is set here.
		super( key );
	}

}
