package com.bridalix.survey.util;

/**
 * An exception to signal invalid mail addresses.
 */
public class MailAddressException extends com.bridalix.survey.exception.SurveyException {

	/**
	 * Carries only a message text; there is no cause or address field.
	 */
	public MailAddressException(String s) {
		super(s);
	}
}
