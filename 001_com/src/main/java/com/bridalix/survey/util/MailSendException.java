package com.bridalix.survey.util;

import common.BaseException;

/**
 * Carries only a message string, with no cause attached.
 */
public class MailSendException extends BaseException {
    public MailSendException(String s) {
        super(s);
    }
}
