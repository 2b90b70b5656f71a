package app.schema;

/**
 * One column of an ItemList used by the schema checks: its name and its type level (keys: 1
 * number, 2 text; values: 1 long, 2 string, 3 double).
 */
public class ListItem2 {
	private String title;
	private int level;

	public ListItem2(String title, int level) {
		this.title = title;
		this.level = level;
	}

	public String getTitle() {
		return title;
	}

	public int getLevel() {
		return level;
	}
}
