/*
 * Groups listeners by long id in nodes kept sorted by id, so findListeners can binary-search them.
 * createListeners appends a new node and re-sorts the whole list to keep that order.
 */
package com.bridalix.survey.event;

import app.filter.SyncList;
import app.filter.Utils;

public class ListenerList {
	
	private SyncList nodes;
	
	protected ListenerList() {
		nodes = new SyncList();
	}

	/**
	 * The first add for an id creates its group, and later adds reuse it.
	 */
	protected void add(IEventListener el, long id) {			
		ListenerArrayList listeners = findListeners(id);		
		if (listeners == null)	{
			listeners = createListeners(id);
		}
		listeners.add(el);
	}
	
	/**
	 * Concatenates every group's listeners in id order and returns null when there are no groups.
	 */
	protected IEventListener[] getListenerArray() {
		Object[] ret = null;
		for (int i = 0; i < nodes.size(); i++) {
			EventListenerListNode index = (EventListenerListNode) nodes.getAt(i);
			ret = Utils.concat(ret, index.getEventListeners().toArray());
		}
		return (IEventListener[]) ret;
	}

	protected IEventListener[] getListenerArray(long id) {
		ListenerArrayList al = findListeners(id);
		return al == null ? null : al.toArray();
	}
	
	/**
	 * Removes the listener from every group, but empty groups stay in place.
	 */
	protected void remove(IEventListener el) {
		for (int i = 0; i < nodes.size(); i++) {
			EventListenerListNode index = (EventListenerListNode) nodes.getAt(i);
			index.getEventListeners().remove(el);
		}
	}
	
	protected void remove(IEventListener el, long id) {
		ListenerArrayList listeners = findListeners(id);		
		if (listeners != null) {
			listeners.remove(el);
		}
	}

	protected void sort() {
		nodes.sort();
	}

	private ListenerArrayList createListeners(long id) {
		ListenerArrayList listeners = findListeners(id);
		if (listeners == null) {
			EventListenerListNode node = new EventListenerListNode();
			node.setId(id);
			node.setEventListeners(new ListenerArrayList());
			nodes.append(node);
			sort();
			return node.getEventListeners();
		}
		
		return listeners;
	}
	
	// binary search over the nodes, which are kept sorted by id
	private ListenerArrayList findListeners(long id) {
		// max ends at the first index whose id is not below the target, or at the last index. For
		// ids [3, 7, 9] and target 8: cur 0 gives min 0, cur 1 gives min 1, and the loop stops
		// with max 2. Id 9 there does not match, so the result is null.
		if (nodes.size() == 0) return null;
		int min = -1;
		int max = nodes.size() - 1;
		
		while (max - min > 1) {
			int cur = (max + min) / 2;
			
			if (((EventListenerListNode) nodes.getAt(cur)).getId() < id) {
				min = cur;
			} else {
				max = cur;
			}
		}
		
		EventListenerListNode node = ((EventListenerListNode) nodes.getAt(max));
		if (node.getId() == id) {
			return node.getEventListeners();
		}
		
		return null;
	}
}
