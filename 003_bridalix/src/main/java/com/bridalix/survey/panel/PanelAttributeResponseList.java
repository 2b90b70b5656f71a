package com.bridalix.survey.panel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The objects of type <tt>PanelAttributeResponseList</tt> represents array of panel attribute responses.
 *
 */
public class PanelAttributeResponseList implements Cloneable {

	private ArrayList responses;

	/**
	 * Constuctor.
	 */
	public PanelAttributeResponseList() {
		responses = new ArrayList();
	}

	/**
	 * Returns a clone with its own copy of the response list.
	 * @return Object -- the clone
	 * @throws CloneNotSupportedException
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies the field reference. Without the new list below, the clone and this
		// object would share one ArrayList.
		PanelAttributeResponseList clonePanelAttributeResponseList = (PanelAttributeResponseList) super.clone();
		if (responses != null) {
			ArrayList cloneResponses = new ArrayList(responses.size());
			for (int i = 0; i < responses.size(); i++) {
				// Elements are not cloned. Adding or removing in one list leaves the other alone,
				// but both hold the same PanelAttributeResponse objects.
				PanelAttributeResponse next = (PanelAttributeResponse) responses.get(i);
				cloneResponses.add(next);
			}
			clonePanelAttributeResponseList.responses = cloneResponses;
		}

		return clonePanelAttributeResponseList;
	}

	/** Add a PanelAttributeResponse to this list.
	 * @param response -- the PanelAttributeResponse to add.
	 */
	public void addResponse(PanelAttributeResponse response) {
		responses.add(response);
	}

	/** Replaces the PanelAttributeResponse at the given position in this list.
	 * @param index the index of the element to update
	 * @param response the new value of element at specified position
	 */
	public void setResponse(int index, PanelAttributeResponse response) {
		// Only replaces an existing slot, so index must be 0..size()-1. Use addResponse to append.
		responses.set(index, response);
	}

	/** Gets the PanelAttributeResponse in the list.
	 * @param index the index of the PanelAttributeResponse to get.
	 * @return PanelAttributeResponse -- the requested PanelAttributeResponse.
	 */
	public PanelAttributeResponse getResponse(int index) {
		return (PanelAttributeResponse) responses.get(index);
	}

	/**
	 * Returns true if this list contains no elements.
	 * @return true -- if this list contains no elements.
	 */
	public boolean isEmpty() {
		return responses.isEmpty();
	}

	/**
	 * Returns the number of elements in this list.
	 * @return int the number of elements in this list
	 */
	public int size() {
		return responses.size();
	}

	/**
	 * Returns an iterator over the elements in this list.
	 */
	public Iterator iterator() {
		// Removing through this iterator changes this list itself.
		return responses.iterator();
	}
}
