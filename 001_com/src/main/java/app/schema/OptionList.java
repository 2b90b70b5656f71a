/*
 * Ordered list of Option objects in a raw ArrayList; getOption casts the stored element back and
 * indexes from zero.
 */
package app.schema;

import java.util.ArrayList;

public class OptionList {
	private ArrayList items = new ArrayList();

	public void addOption(Option option) {
		items.add(option);
	}

	public Option getOption(int index) {
		return (Option) items.get(index);
	}

	public int size() {
		return items.size();
	}
}
