/*
 * Holds five mutable strings: key, code, text, hint and value. The constructor assigns each
 * parameter to the field of the same name, and each getter and setter reads or replaces just that
 * one field.
 */
package app.schema;

public class Option {
	String key;
	String code;
	String text;
	String hint;
	String value;

	public Option(String key, String code, String text, String hint, String value) {
		this.text = text;
		this.key = key;
		this.value = value;
		this.hint = hint;
		this.code = code;
	}

	public String getText() {
		return text;
	}

	public String getKey() {
		return this.key;
	}

	public String getValue() {
		return this.value;
	}

	public String getHint() {
		return this.hint;
	}

	public String getCode() {
		return this.code;
	}

	public void setText(String value) {
		this.text = value;
	}

	public void setKey(String value) {
		this.key = value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setHint(String value) {
		this.hint = value;
	}

	public void setCode(String value) {
		this.code = value;
	}

}
