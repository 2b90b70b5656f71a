/*
 * Holds menu entries in insertion order, with index access and in-place reversal. A boolean and
 * three strings can be attached to the whole menu, and none of the list operations read them.
 */
package com.bridalix.survey.view.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class MenuList implements Serializable {

	/**
	 * The field is declared raw, but add and set accept only MenuListItem, which is what lets get
	 * cast each element back.
	 */
	private ArrayList items;
	private boolean menuSwitch;
	private String attribute1, attribute2, attribute3;
	
	public MenuList() {
		this.items = new ArrayList<MenuListItem>();
	}
	
	public void add(MenuListItem item) {
		this.items.add(item);
	}
	
	/**
	 * This replaces an existing position only. ArrayList rejects an index outside 0 to size-1 with
	 * IndexOutOfBoundsException, and the same holds for get.
	 */
	public void set(int index, MenuListItem item) {
		this.items.set(index, item);
	}

	public MenuListItem get(int index) {
		return (MenuListItem)this.items.get(index);
	}
	
	public boolean isEmpty() {
		return this.items.isEmpty();
	}

	public int size() {
		return this.items.size();
	}
	
	public Iterator iterator() {
		return this.items.iterator();
	}

	/**
	 * Reverses the list in place, so later get and iterator calls see the last added item first.
	 */
	public void reverse() {
		Collections.reverse(this.items);
	}	
	
	public boolean getMenuSwitch() {
		return menuSwitch;
	}
	public void setMenuSwitch(boolean switch_) {
		this.menuSwitch = switch_;
	}
	
	/**
	 * @return Returns the attribute1.
	 */
	public String getAttribute1() {
		return attribute1;
	}
	
	/**
	 * @return Returns the attribute2.
	 */
	public String getAttribute2() {
		return attribute2;
	}
	
	/**
	 * @return Returns the attribute3.
	 */
	public String getAttribute3() {
		return attribute3;
	}	

	/**
	 * @param attribute1 The attribute1 to set.
	 */
	public void setAttribute1(String attribute1) {
		this.attribute1 = attribute1;
	}

	/**
	 * @param attribute2 The attribute2 to set.
	 */
	public void setAttribute2(String attribute2) {
		this.attribute2 = attribute2;
	}
	
	/**
	 * @param attribute3 The attribute3 to set.
	 */
	public void setAttribute3(String attribute3) {
		this.attribute3 = attribute3;
	}

}
