package com.bridalix.survey.panel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Class <tt>PanelistBeanList</tt> represents a list of PanelistBean objects.
 *
 */
public class PanelistBeanList {

	private ArrayList beans;

	/**
	 * Constructor <tt>PanelistBeanList</tt> creates an instance of this class.
	 */
	public PanelistBeanList() {
		beans = new ArrayList();
	}

	/**
	 * Constructor <tt>PanelistBeanList</tt> creates an instance of this class with the given size.
	 * @param size -- the wanted initial size of the list.
	 */
	public PanelistBeanList(int size) {
		// size is only the initial capacity. The list still starts empty and size() returns 0.
		beans = new ArrayList(size);
	}

	public void addBean(PanelistBean newBean) {
		beans.add(newBean);
	}

	public void setBean(int index, PanelistBean bean) {
		beans.set(index, bean);
	}

	public PanelistBean getBean(int index) {
		return (PanelistBean) beans.get(index);
	}

	public boolean isEmpty() {
		return beans.isEmpty();
	}

	public int size() {
		return beans.size();
	}

	public Iterator iterator() {
		return beans.iterator();
	}

	/**
	 * Sorts the PanelistBeans in the list in ascending order.
	 * The order is based on the compareValue field of the PanelistBean.
	 */
	public void sort() {
		// Collections.sort is stable, so beans with equal compareValue keep their insertion order.
		Collections.sort(beans);
	}

	/**
	 * Calling this after sort gives descending order, with the order of ties reversed as well.
	 */
	public void reverse() {
		Collections.reverse(beans);
	}

}
