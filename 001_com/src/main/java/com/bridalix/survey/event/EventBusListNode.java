/*
 * Holds, for one registered event type, the type-wide listener list and the id-keyed ListenerList;
 * EventBus.addEventType sets both.
 */
package com.bridalix.survey.event;

public class EventBusListNode {
	
	private ListenerArrayList listeners;
	private ListenerList listenerLists;
	
	public ListenerArrayList getListenerList() {
		return listeners;
	}
	
	public ListenerList getListenerLists() {
		return listenerLists;
	}
	
	public void setListenerList(ListenerArrayList list) {
		this.listeners = list;
	}
	
	public void setListenerLists(ListenerList lists) {
		this.listenerLists = lists;
	}
}
