/*
 * Pairs a message with an error flag set at construction; only the message has a public setter.
 */
package com.bridalix.survey.plugin;

public class ProcessResult {
	
	boolean error;
	String message;
	
	public ProcessResult(String message, boolean error) {
		this.error = error;
		this.message = message;
	}
	
	public boolean isError() {
		return error;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
}
