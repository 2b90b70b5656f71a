package com.bridalix.survey.plugin.api;

/**
 * This exception is thrown when the survey has at least one respondent.
 */
public class RespondentsExistException extends Exception {

    public RespondentsExistException(Throwable t) {
        super(t);
    }


    /**
     * This constructor sets no message and no cause.
     */
    public RespondentsExistException() {
    }


    public RespondentsExistException(String msg) {
        super(msg);
    }
}
