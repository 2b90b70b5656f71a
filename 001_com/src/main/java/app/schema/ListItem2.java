/*
 * Holds a column's name, optional definition and type level for the schema checks; there are no
 * setters, so all three keep their constructor values.
 */
package app.schema;

/**
 * One column of an ItemList used by the schema checks: its name and its type level (keys: 1
 * number, 2 text; values: 1 long, 2 string, 3 double). A column of a table to create also carries
 * its definition (label), the text written after its name.
 */
public class ListItem2 {
	private String title;
	private String label;
	private int level;

	/**
	 * label stays null here, so getLabel returns null for items built with this constructor.
	 */
	public ListItem2(String title, int level) {
		this.title = title;
		this.level = level;
	}

	public ListItem2(String title, String label, int level) {
		this.title = title;
		this.label = label;
		this.level = level;
	}

	public String getLabel() {
		return label;
	}

	public String getTitle() {
		return title;
	}

	public int getLevel() {
		return level;
	}
}
