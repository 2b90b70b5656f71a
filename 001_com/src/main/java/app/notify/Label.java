/*
 * Pairs a display text with a code; the one-argument constructor uses the text as the code too,
 * e.g. new Label("Yes") has code "Yes".
 */
package app.notify;

public class Label {

	private String code;
	private String text;


	public Label() {
	}


	public Label(String text) {
		this.text = text;
		this.code = text;
	}


	public Label(String text, String code) {
		this.text = text;
		this.code = code;
	}


	public String getText() {
		return text;
	}


	public String getCode() {
		return code;
	}


	public void setText(String newText) {
		text = newText;
	}


	public void setCode(String newCode) {
		code = newCode;
	}

}
