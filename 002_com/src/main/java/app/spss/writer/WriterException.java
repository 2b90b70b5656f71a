/*
 * Checked exception declared by the header and record writing methods.
 */
package app.spss.writer;

public class WriterException extends Exception {
	public WriterException() {
	}

	public WriterException(String message) {
		super(message);
	}
}
