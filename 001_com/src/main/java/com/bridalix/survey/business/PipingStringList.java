/*
 * Holds an ordered list of PipingString entries, which may include nulls, by wrapping an untyped
 * ArrayList with typed add, insert, set, get and remove calls. clone gives the copy its own list
 * of new PipingString objects. append only shares the other list's element references. toStrings
 * turns the entries into plain strings index by index.
 */
package com.bridalix.survey.business;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Korvausmerkkijonojen taulukkoesitys.
 */
public class PipingStringList implements Cloneable {
	/**
	 * Untyped list: every read casts to PipingString, so only PipingString or null may be stored
	 * here.
	 */
	private ArrayList items;

	/**
	 * Constructor for PipingStringList.
	 */
	public PipingStringList(int initialCapacity) {
		super();
		this.items = new ArrayList(initialCapacity);
	}

	public PipingStringList() {
		super();
		this.items = new ArrayList();
	}

	/** Clones. */
	public Object clone() throws CloneNotSupportedException {
		PipingStringList l2 = (PipingStringList) super.clone();

		// super.clone copies only the items reference, so without a new list both objects would
		// share one list; each entry is rebuilt from its text and nulls keep their place, e.g. [a,
		// null] becomes [copy of a, null].
		if (this.items != null) {
			ArrayList l = new ArrayList(this.items.size());

			for (int i = 0; i < items.size(); i++) {
				PipingString ps = (PipingString) items.get(i);
				if (ps != null) {
					l.add(new PipingString(ps.toString()));
				} else {
					l.add(null);
				}
			}

			l2.items = l;
		}

		return l2;
	}

	public boolean contains(PipingString ps) {
		return items.contains(ps);
	}

	/** Lisää korvausmerkkijono. */
	public void add(PipingString ps) {
		this.items.add(ps);
	}

	/** Lisää korvausmerkkijono. */
	public void insert(int index, PipingString ps) {
		this.items.add(index, ps);
	}

	/** Lisää listan korvausmerkkijonoja. */
	public void append(PipingStringList piping) {
		// Copies references, so a PipingString appended this way is shared by both lists; piping
		// must not be null.
		this.items.addAll(piping.items);
	}

	/** Muuttaa arvoa. */
	public void set(int index, PipingString ps) {
		this.items.set(index, ps);
	}

	public void removeAt(int index) {
		this.items.remove(index);
	}

	public PipingString get(int index) {
		return (PipingString) items.get(index);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public int size() {
		return items.size();
	}

	/**
	 * Iterates the live list, so the iterator's remove changes this object.
	 */
	public Iterator iterator() {
		return this.items.iterator();
	}

	/** Palauttaa korvausmerkkijonot merkkijonoilistana. */
	public ArrayList toStrings() {
		ArrayList l = new ArrayList(this.items.size());

		for (int i = 0; i < this.items.size(); i++) {
			PipingString st = (PipingString) items.get(i);
			l.add(PipingString.toString(st));
		}

		return l;
	}
}
