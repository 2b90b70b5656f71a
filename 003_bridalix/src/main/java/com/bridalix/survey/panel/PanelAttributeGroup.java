/*
 * Holds an ordered list of panel attributes together with a group id and name. Callers append with
 * addAttribute or place an attribute at an index with insertAttribute or addAttributeAt, then read
 * attributes back by position with getAttribute and getAttributeCount.
 */
package com.bridalix.survey.panel;

import java.util.ArrayList;

/**
 * Class <tt>PanelAttributeGroup</tt> represents a list of panel attributes.
 *
 */
public class PanelAttributeGroup {

	private long id;
	private String name;
	private ArrayList attributes;

	/**
	 * Constructor <tt>PanelAttributeGroup</tt> creates an instance of this class.
	 */
	public PanelAttributeGroup() {
		attributes = new ArrayList();
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setId(long newId) {
		id = newId;
	}

	public void setName(String newName) {
		name = newName;
	}
	
	public void addAttribute(PanelAttribute newAttribute) {
		attributes.add(newAttribute);
	}

	/**
	 * Inserting at idx shifts the attribute already there, and every later one, up by one index.
	 * An idx of getAttributeCount() appends.
	 */
	public void insertAttribute(int idx, PanelAttribute newAttribute) {
		attributes.add(idx, newAttribute);
	}

	/**
	 * Removing shifts every later attribute down one index, so any index a caller saved for those
	 * attributes now points one place too far.
	 */
	public void removeAttribute(int idx) {
		attributes.remove(idx);
}

	public PanelAttribute getAttribute(int index) {
		return (PanelAttribute) attributes.get(index);
	}

	public void addAttributeAt(int idx, PanelAttribute newAttribute) {
		attributes.add(idx, newAttribute);
	}

	public int getAttributeCount() {
		return attributes.size();
	}
}
