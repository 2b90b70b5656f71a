package com.bridalix.survey.plugin.api;

/**
 * ParsingException is thrown when a parser encounters an invalid
 * expression in the input string.
 */
public class ParsingException extends Exception {

    /**
     * Constructs a ParsingException without a detail message.
     */
    public ParsingException() {}

    /**
     * Constructs a ParsingException with the specified detail message.
     * @param message a reason for the exception
     */
    public ParsingException(String message) {
        // Only a message is kept, so the text itself must say what part of the input failed.
        super(message);
    }
}
