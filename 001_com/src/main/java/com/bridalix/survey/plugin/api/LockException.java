package com.bridalix.survey.plugin.api;

/**
 * LockException is thrown when a lock prevents an operation on a survey.
 */
public class LockException extends Exception {

    /**
     * Constructs a LockException with the specified Throwable object.
     * @param x Throwable object that caused the exception to be generated
     */    
    public LockException(Throwable x) {
        // Keeps the business-layer cause so callers can reach the original lock failure through
        // getCause().
        super(x);
    }

    /**
     * Constructs a LockException without a message.
     */        
    public LockException() {}

    /**
     * Constructs a LockException with the specified message.
     * @param message a reason for the exception
     */    
    public LockException(String message) {
        super(message);
    }
    
}
