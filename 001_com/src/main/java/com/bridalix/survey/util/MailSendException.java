/*
 * Survey exception for mail sending errors that carries only a message.
 */
package com.bridalix.survey.util;

public class MailSendException extends com.bridalix.survey.exception.SurveyException {
    public MailSendException(String s) {
        super(s);
    }
}
