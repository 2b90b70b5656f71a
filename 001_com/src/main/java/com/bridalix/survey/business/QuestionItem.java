package com.bridalix.survey.business;

import app.exception.SurveyException;

/**
 * Exception thrown when an item operation fails.
 * 
 */
public class QuestionItem extends SurveyException {
    /**
     * Creates the exception with an empty message.
     */
    public QuestionItem() {
        // Both constructors pass the same string-table entry as the first argument. Only the
        // message differs.
        super(Strings.StringTable.get(180492), "");
    }

    /**
     * Creates the exception with the given message.
     * 
     * @param msg The message
     */
    public QuestionItem(String msg) {
        super(Strings.StringTable.get(180492), msg);
    }
}
