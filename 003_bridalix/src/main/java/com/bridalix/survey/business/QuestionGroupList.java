package com.bridalix.survey.business;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A wrapper for ArrayList of {@link com.bridalix.survey.business.QuestionGroup}
 * objects 
 *
 */
public class QuestionGroupList implements Serializable, Cloneable {

	ArrayList groups;

	/**
	 * Filled with size nulls, because ArrayList.set only accepts existing indexes. setGroup can
	 * then fill slots 0..size-1 in any order.
	 */
	public QuestionGroupList(int size) {
			this.groups = new ArrayList(size);
			for (int i = 0; i < size; i++) {
				this.groups.add(null);
			}
	}
	
	public QuestionGroupList() {
		this.groups = new ArrayList();
	}

	/**
	 * Deep copy: each group is cloned, and null slots stay null at the same index.
	 */
	public Object clone() throws CloneNotSupportedException {
		QuestionGroupList qgl = (QuestionGroupList) super.clone();
		
		if (this.groups != null) {
			ArrayList newGroups = new ArrayList(this.groups.size());
			
			for (int i = 0; i < this.groups.size(); i++) {
				QuestionGroup g = (QuestionGroup) this.groups.get(i);
				if (g != null) {
					newGroups.add(g.clone());
				} else {
					newGroups.add(null);
				}
			}
			
			qgl.groups = newGroups;
		}
		
		return qgl;
	}
	
	/**
	 * Add a new group to the list of subGroups
	 * @param newGroup
	 */
	public void addGroup(QuestionGroup newGroup) {
		this.groups.add(newGroup);
	}
	
	/**
	 * Add group to what is essentially an array list (init with size)
	 * @param item
	 * @param newGroup
	 */
	public void setGroup(int item, QuestionGroup newGroup) {
		// Throws IndexOutOfBoundsException for an index at or beyond size(). Use addGroup to grow
		// the list.
		this.groups.set(item, newGroup);
	}
		
	public QuestionGroup getGroup(int item) {
		return (QuestionGroup) this.groups.get(item);
	}

	public boolean isEmpty() {
		return this.groups.isEmpty();
	}
	
	public int size() {
		return this.groups.size();
	}

	public Iterator iterator() {
			return this.groups.iterator();
	}

	/**
	 * Returns the live list; changes made through it alter this object.
	 */
	public ArrayList getGroups() {
		return this.groups;
	}
	
	/**
	 * Null slots are skipped.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int q = 0; q < this.size(); q++) {
			QuestionGroup g = this.getGroup(q);
			if (g != null) {
				sb.append(g.toString());
			}
		}
		return sb.toString();
	}

	/**
	 * Remove the member at the designated index
	 * 
	 * @param item the index to remove
	 */
	public void remove(int item) {
		// Later groups shift down by one, and each one's level drops by 1. For example, levels
		// [0,1,2,3] with index 1 removed become [0,1,2].
		this.groups.remove(item);
		// Decrease the level of all following groups
		for (int q = item; q < this.size(); q++) {
			QuestionGroup gn = this.getGroup(q);
			if (gn != null) {
				gn.setLevel(gn.getLevel() - 1);
			}
		}
	}
	
	/**
	 * Unlike remove, this leaves the levels of the following groups unchanged.
	 */
	public void removeGroupAt(int index) {
		this.groups.remove(index);
	}
	
	public void removeNullGroups() {
		// Runs from the end so that each removal does not shift an unvisited element into the
		// current index.
		for (int i = this.groups.size() - 1; 0 <= i; i--) {
			if (this.groups.get(i) == null) {
				this.groups.remove(i);
			}
		}
	}
	
	public void clear() {
		this.groups.clear();
	}
}
