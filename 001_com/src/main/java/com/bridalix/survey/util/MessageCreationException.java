/*
 * Survey exception raised when a mail message cannot be built; carries only a message.
 */
package com.bridalix.survey.util;

public class MessageCreationException extends com.bridalix.survey.exception.SurveyException {
    private Throwable cause = null;

    public MessageCreationException(String err) {
        super(err);
    }
}
