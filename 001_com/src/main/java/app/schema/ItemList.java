/*
 * Ordered, zero-indexed list of ListItem2 objects in a raw ArrayList; addItem passes back the
 * ArrayList's add result, which is always true.
 */
package app.schema;

import java.util.ArrayList;

public class ItemList {
	private ArrayList items = new ArrayList();

	public boolean addItem(ListItem2 item) {
		return items.add(item);
	}

	public ListItem2 getItem(int index) {
		return (ListItem2) items.get(index);
	}

	public int size() {
		return items.size();
	}
}
