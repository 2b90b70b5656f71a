/*
 * Keeps listeners in a synchronized list with a cached array snapshot. Each change clears the
 * cache, and toArray rebuilds it lazily, so a sender iterating an earlier array is unaffected by
 * later adds or removes.
 */
package com.bridalix.survey.event;

import app.filter.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class ListenerArrayList {
	
	private ArrayList items;
	private IEventListener[] array;
	
	public ListenerArrayList() {
		items = new ArrayList();
	}
	
	public Object get(int index) {
		synchronized (items) {
			return items.get(index);	
		}
	}

	public void add(Object o) {
		synchronized (items) {
			items.add(o);
			array = null;
		}
	}

	public void add(int index, Object o) {
		synchronized (items) {
			items.add(index, o);
			array = null;
		}
	}

	public void set(int index, Object o) {
		synchronized (items) {
			items.set(index, o);
			array = null;
		}
	}
	
	public int size() {
		synchronized (items) {
			return items.size();
		}
	}
	
	public IEventListener[] toArray() {
		synchronized(items) {
			if (array == null) {
				Object[] a = items.toArray();
				array = new IEventListener[a.length];
				Utils.copyInto(a, array);
			}
			return array;
		}
	}
	
	/**
	 * Pads the list with null entries until it reaches size. For example, a list of 2 with size 5
	 * gains 3 nulls, while sizes of 2 or less do nothing.
	 */
	public void ensureListSize(int size) {
		if (size <= size() || size <= 0) return;
		
		int s = size();
		
		while (size() < size) {
			add(null);
			s++;
		}
	}

	public void remove(Object o) {
		synchronized (items) {
			items.remove(o);
			array = null;
		}
	}

	/**
	 * Collections.sort needs every element to be Comparable, or it throws ClassCastException.
	 */
	public void sort() {
		synchronized (items) {
			Collections.sort(items);
			array = null;
		}
	}
}
