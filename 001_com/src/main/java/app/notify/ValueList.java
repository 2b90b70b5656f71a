/*
 * Keeps an ordered list of TaggedValue objects with indexed get and set, append, size and a live
 * iterator, and can be cloned.
 */
package app.notify;

import java.util.ArrayList;
import java.util.Iterator;

public class ValueList implements Cloneable {

	private ArrayList items;


	public ValueList() {
		items = new ArrayList();
	}


	/**
	 * Adding, removing or setting in either list afterwards leaves the other unchanged, while each
	 * TaggedValue object is shared by both.
	 */
	public Object clone()
			throws CloneNotSupportedException {

		ValueList cloned = (ValueList) super.clone();

		// give the clone its own list holding the same values
		if (this.items != null) {
			ArrayList newList = new ArrayList(this.items.size());
			for (int i = 0; i < this.items.size(); i++) {
				TaggedValue tv = (TaggedValue) this.items.get(i);
				newList.add(tv);
			}
			cloned.items = newList;
		}

		return cloned;
	}


	public void addValue(TaggedValue value) {
		items.add(value);
	}


	public void setValue(int i, TaggedValue newValue) {
		// Replaces an existing slot only; i equal to size throws, so use addValue to append.
		items.set(i, newValue);
	}


	public TaggedValue getValue(int i) {
		return (TaggedValue) items.get(i);
	}


	public boolean isEmpty() {
		return items.isEmpty();
	}


	public int size() {
		return items.size();
	}


	public Iterator iterator() {
		return items.iterator();
	}
}
