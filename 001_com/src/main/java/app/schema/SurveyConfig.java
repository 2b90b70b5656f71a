/*
 * Mutable holder for a name, note, title, base path, three ints, an enabled flag and option, cell
 * and item lists, with isComplete reporting whether enough of it is set. The ints start at -1 so
 * that a value never set fails the non-negative checks in isComplete.
 */
package app.schema;

import com.bridalix.survey.util.Utilities;

public class SurveyConfig {

	private String name;
	private String note;
	private String title;
	private int index = -1;
	private String basePath;
	private int count = -1;
	private int limit = -1;
	private boolean enabled;
	private OptionList options;
	private CellList cells;
	private ItemList items;

	public boolean isEnabled() {
		return enabled;
	}

	public String getBasePath() {
		return basePath;
	}

	public String getTitle() {
		return title;
	}

	public int getIndex() {
		return index;
	}

	public OptionList getOptions() {
		return options;
	}

	public CellList getCells() {
		return cells;
	}

	public int getLimit() {
		return limit;
	}

	public int getCount() {
		return count;
	}

	public String getName() {
		return name;
	}

	public String getNote() {
		return note;
	}

	public ItemList getItems() {
		return items;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public void setBasePath(String value) {
		this.basePath = value;
	}

	public void setIndex(int value) {
		this.index = value;
	}

	public void setOptions(OptionList value) {
		this.options = value;
	}

	public void setCells(CellList value) {
		this.cells = value;
	}

	public void setItems(ItemList value) {
		this.items = value;
	}

	public void setLimit(int value) {
		this.limit = value;
	}

	public void setCount(int value) {
		this.count = value;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setNote(String value) {
		this.note = value;
	}

	/**
	 * Returns false at the first failing check. Name, title and basePath must not be rejected by
	 * Utilities.isNullOrEmpty, and index, count and limit must be zero or more, so a limit of 0
	 * passes but the default -1 fails. Items must be non-null with at least one entry, while
	 * options and cells need only be non-null and may be empty. Note and enabled are not checked.
	 */
	public boolean isComplete() {
		if (Utilities.isNullOrEmpty(name)) {
			return false;
		}
		if (Utilities.isNullOrEmpty(title)) {
			return false;
		}
		if (index < 0) {
			return false;
		}
		if (Utilities.isNullOrEmpty(basePath)) {
			return false;
		}
		if (count < 0) {
			return false;
		}
		if (limit < 0) {
			return false;
		}
		if ((items == null) || items.size() == 0) {
			return false;
		}
		if ((options == null) || (cells == null)) {
			return false;
		}
		return true;
	}
}
