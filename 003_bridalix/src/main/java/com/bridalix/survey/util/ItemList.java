/*
 * Keeps ValidationMessage objects in insertion order in a raw ArrayList and offers index access,
 * sorting and reversing.
 */
package com.bridalix.survey.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ItemList {
	private ArrayList items = new ArrayList();
	
	public boolean contains(ValidationMessage item) {
		return items.contains(item);
	}
	
	public void add(ValidationMessage item) {
		items.add(item);
	}

	public void set(int index, ValidationMessage item) {
		items.set(index, item);
	}
	
	public ValidationMessage get(int index) {
		return (ValidationMessage)items.get(index);
	}
	
	public boolean isEmpty() {
		return items.isEmpty();
	}
	
	public int size() {
		return items.size();
	}
	
	/**
	 * The iterator runs over the live list, so removing through it changes this list.
	 */
	public Iterator iterator() {
		return items.iterator();
	}
	
	/**
	 * Uses the elements' natural ordering, so every ValidationMessage must be comparable with the
	 * others, or this throws ClassCastException.
	 */
	public void sort() {
		Collections.sort(items);
	}
	
	public void reverse() {
		Collections.reverse(items);
	}
}
