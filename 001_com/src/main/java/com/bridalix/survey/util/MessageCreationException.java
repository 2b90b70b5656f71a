package com.bridalix.survey.util;

import common.BaseException;

/**
 * Thrown by createMessage(). send() catches it and stores the raw fields instead.
 */
public class MessageCreationException extends BaseException {
    private Throwable cause = null;

    public MessageCreationException(String err) {
        super(err);
    }
}
