package com.bridalix.survey.business;

import com.bridalix.survey.exception.SurveyException;

/**
 * A subclass of SurveyException that indicates that respondents exist.
 *
 */
public class RespondentsExistException extends SurveyException {

    /**
     * Constructs a new RespondentsExistException with no detailed
     * message.
     */
    public RespondentsExistException() {
        
        // Both constructors share this message key. Here the detail is empty.
        super("exception.RespondentsExistException", "");
    }
    
    /**
     * Constructs a new RespondentsExistException with a detailed message.
     *
     * @param message the detailed message
     */
    public RespondentsExistException(String message) {
        
        super("exception.RespondentsExistException", message);
    }
}
