/*
 * Holds three mutable strings that are set through the constructor and then read or replaced one
 * at a time through getters and setters, with no other state or behaviour.
 */
package app.schema;

public class Cell {
	String label;
	String column;
	String text;

	public Cell(String label, String value, String text) {
		this.column = label;
		this.label = value;
		this.text = text;
	}

	public String getColumn() {
		return this.text;
	}

	public String getLabel() {
		return this.label;
	}

	public String getText() {
		return this.column;
	}

	public void setText(String text) {
		this.column = text;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setColumn(String column) {
		this.text = column;

	}

}
