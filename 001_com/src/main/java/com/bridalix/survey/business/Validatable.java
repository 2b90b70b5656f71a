package com.bridalix.survey.business;

/**
 * Interface for questions and sub-questions. Defines common functionality for
 * validating and performing other checks.
 */
public interface Validatable {

    /**
     * Returns the text of the validatable object.
     * 
     * @return The object's text
     */
    public String getText();

    /**
     * Validates the object.
     * 
     * @throws BusinessLockException
     *             If not valid
     */
    public void validate() throws BusinessLockException;

    /**
     * Resets the object.
     */
    public void reset();
}
