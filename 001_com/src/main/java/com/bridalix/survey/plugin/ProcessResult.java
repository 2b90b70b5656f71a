package com.bridalix.survey.plugin;

/**
 * Class that is used to return values from <code>
 * Plugin.processSetupHTML</code>.
 *
 * @see Plugin#processFunctionHTML(int, java.util.HashMap)
 * @see Plugin#processSetupHTML(java.util.HashMap)
 */
public class ProcessResult {

	/**
	 * A true error value marks failure. The fields are package-private, so code in this package
	 * may set them directly.
	 */
	boolean error;
	String message;

	/**
	 * Takes the message first and the error flag second.
	 */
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
