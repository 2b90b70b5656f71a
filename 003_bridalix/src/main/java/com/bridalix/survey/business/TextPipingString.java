/*
 * A SurveyException subtype that carries only a message.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.exception.SurveyException;

public class TextPipingString extends SurveyException {
	
	public TextPipingString(String m) {
		super(m);
	}
}
