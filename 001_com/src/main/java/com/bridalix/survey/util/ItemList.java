package com.bridalix.survey.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The ItemList class is a simple container class that is used to build
 * sortable lists of items.
 */
public class ItemList {
	/**
	 * Items keep insertion order until sort or reverse reorders them.
	 */
	private ArrayList items = new ArrayList();

	public boolean containsItem(SortableItem i) {
		return items.contains(i);
	}

	public void addItem(SortableItem i) {
		items.add(i);
	}

	public void setItem(int i, SortableItem item) {
		items.set(i, item);
	}

	public SortableItem getItem(int i) {
		return (SortableItem) items.get(i);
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

	/**
	 * Collections.sort needs all items mutually comparable, else it throws ClassCastException;
	 * equal items keep their order.
	 */
	public void sort() {
		Collections.sort(items);
	}

	public void reverse() {
		Collections.reverse(items);
	}

}
