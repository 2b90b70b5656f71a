/*
 * Pairs one id with its listener list inside a ListenerList, ordered by id so the list can stay
 * sorted for binary search.
 */
package com.bridalix.survey.event;

public class EventListenerListNode implements Comparable{
	
	private ListenerArrayList listeners;
	private long id;

	protected ListenerArrayList getEventListeners() {
		return listeners;
	}

	protected void setEventListeners(ListenerArrayList listeners) {
		this.listeners = listeners;
	}

	protected long getId() {
		return id;
	}

	protected void setId(long id) {
		this.id = id;
	}

	/**
	 * Compares ids without subtracting them, so large long values can't overflow the int result.
	 */
	public int compareTo(Object o) {
		EventListenerListNode list = (EventListenerListNode)o;
		return (list.getId() < getId() ? 1 : (getId() < list.getId()) ? -1 : 0);			
	}
}
