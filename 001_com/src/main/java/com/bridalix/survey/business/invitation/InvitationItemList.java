/*
 * Wraps an ArrayList of Invitation items reached by index; an index out of range throws
 * IndexOutOfBoundsException from the list.
 */
package com.bridalix.survey.business.invitation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class InvitationItemList {

	private ArrayList items;
	
	public InvitationItemList() {
		items = new ArrayList();	
	}
	
	public void addItem(Invitation item) {
		items.add(item);
	}
	
	/**
	 * Later items shift down by one, so any index a caller holds past this point now names a
	 * different item.
	 */
	public void removeAt(int index) {
		items.remove(index);
	}

	public void setItem(int index, Invitation item) {
		items.set(index, item);
	}
	
	public Invitation getItem(int index) {
		return (Invitation)items.get(index);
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
	 * Reverses the order of the items in place.
	 */
	public void reverse() {
		Collections.reverse(items);
	}

}
