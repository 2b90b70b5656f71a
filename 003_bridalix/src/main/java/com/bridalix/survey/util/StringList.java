/*
 * Holds an ordered list of strings that can be frozen with makeImmutable. After that, add, set,
 * remove, sort and reverse throw UnsupportedOperationException.
 */
package com.bridalix.survey.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class StringList implements Cloneable 
{
	private ArrayList items = new ArrayList();
	/**
	 * No method clears this flag, and clone carries it over to the copy.
	 */
	private boolean immutable;
	
	public StringList() {}
	
	/**
	 * String.split treats the delimiter as a regular expression and drops trailing empty strings;
	 * for example, "a,b,," split by "," gives [a, b], while "a,,b" gives [a, , b]. A null or empty
	 * string or delimiter leaves the list empty.
	 */
	public StringList(String str, String delimiter) {
		if (Utilities.isNullOrEmpty(str) || Utilities.isNullOrEmpty(delimiter))
			return;
		String[] s = str.split(delimiter);
		for (int i = 0; i < s.length; i++) {
			items.add(s[i]);
		}
	}
	
	/**
	 * super.clone would share the item list, so a new ArrayList is built and assigned; without it,
	 * changes to the clone would show up in the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		StringList cloned = (StringList)super.clone();
		if (this.items != null) {
			ArrayList alCloned = new ArrayList(this.items.size());
			for (int i = 0; i < this.items.size(); i++) {
				String o = (String)this.items.get(i);
				alCloned.add("" + o);
			}
			cloned.items = alCloned;
		}
		return cloned;
	}
	
	public boolean contains(String item) {
		return items.contains(item);
	}
	
	public void add(String item) {
		if (immutable)
			throw new UnsupportedOperationException("The list is immutable - you cannot add new items.");
		items.add(item);
	}
	
	public void set(int index, String item) {
		if (immutable)
			throw new UnsupportedOperationException("The list is immutable - you cannot update items.");
		items.set(index, item);
	}
	
	public void remove(int index) {
		if (immutable)
			throw new UnsupportedOperationException("The list is immutable - you cannot update items.");
		items.remove(index);
	}
	
	public String get(int index) {
		return (String)items.get(index);
	}
	
	public boolean isEmpty() {
		return items.isEmpty();
	}
	
	public int size() {
		return items.size();
	}
	
	public int indexOf(String s) {
		// A null argument returns -1 even if the list holds null entries; otherwise the index of
		// the first equal entry is returned.
		if (s == null) return -1;
		for (int i = 0; i < items.size(); i++) {
			if (s.equals(items.get(i)))
				return i;
		}
		return -1;
	}

	public void sort() {
		if (immutable)
			throw new UnsupportedOperationException("The list is immutable - you cannot change item positions.");
		Collections.sort(items);
	}
	
	public void reverse() {
		if (immutable)
			throw new UnsupportedOperationException("The list is immutable - you cannot change item positions.");
		Collections.reverse(items);
	}
	
	public Iterator iterator() {
		// A read-only view, so calling remove on the iterator throws UnsupportedOperationException
		// whether or not the list is immutable.
		return Collections.unmodifiableList(items).iterator();
	}
	
	public ArrayList toArray() {
		return items;
	}
	
	public void makeImmutable() {
		this.immutable = true;
	}
	
	/**
	 * Joins the entries with a comma and a space; for example, [a, b] gives "a, b".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size(); i++) {
			if (i > 0) sb.append(", ");
			sb.append(get(i));
		}
		return sb.toString();
	}
}
