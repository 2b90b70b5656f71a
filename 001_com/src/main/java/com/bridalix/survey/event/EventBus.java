/*
 * Routes events within one bus. The bus has a global listener list, and each event type registered
 * with addEventType gets a node holding a flat type-wide list and an id-keyed ListenerList. Event
 * types must be registered before listeners or sends use them, because checkEventType throws
 * IllegalArgumentException for any unknown type. Sends run from narrow to broad: send(e, type, id)
 * reaches that id's listeners, then calls send(e, type), which reaches that type's listeners and
 * then calls send(e) for the bus globals. Each stage stops at the first listener that finds the
 * event vetoed.
 */
package com.bridalix.survey.event;

import strings.StringTable;

import com.bridalix.survey.util.Logger;

import gnu.trove.TIntObjectHashMap;

public class EventBus {
	
	private static final Logger log = Logger.getLogger(StringTable.get(113798));
	
	private ListenerArrayList globalListeners;
	private TIntObjectHashMap nodesByType;

	protected EventBus() {
		this.globalListeners = new ListenerArrayList();	
		nodesByType = new TIntObjectHashMap();		
	}
		
	protected void addEventType(int type) {		
		if (log.isDebugEnabled()) log.debug(StringTable.get(114623) + type);
				
		// Registering a type a second time returns early, so the node and any listeners already
		// attached to it are kept.
		if (nodesByType.get(type) != null) {
			return;
		}
		
		EventBusListNode node = new EventBusListNode();
		node.setListenerList(new ListenerArrayList());
		node.setListenerLists(new ListenerList());
		nodesByType.put(type, node);
	}
	
	protected void addListener(IEventListener el) {
		if (el == null) {
			throw new NullPointerException(StringTable.get(114490));
		}
		
		globalListeners.add(el);
	}

	protected void addListener(IEventListener el, int evtType) {
		if (el == null) throw new NullPointerException(StringTable.get(114490));
		if (evtType < 0) throw new IllegalArgumentException(StringTable.get(114513) + evtType + StringTable.get(325));
		
		// Integer.MAX_VALUE is handled before any registration check and means the bus-wide global
		// list, not a per-type list.
		if (evtType == Integer.MAX_VALUE) {
			addListener(el);
			return;
		}
				
		ListenerArrayList listeners = getListeners(evtType);
		// A null list from getListeners is reported as an IllegalArgumentException naming the
		// type.
		if (listeners == null) throw new IllegalArgumentException(StringTable.get(114561) + evtType + StringTable.get(325));
		listeners.add(el);		
	}
	
	/**
	 * Id-keyed listeners need a registered type and an id of at least 1. Integer.MAX_VALUE is
	 * refused because the global list has no per-id lists.
	 */
	protected void addListener(IEventListener el, int type, long id) {
		if (el == null) {
			throw new NullPointerException(StringTable.get(114490));
		}
		
		checkEventType(type);
		checkId(id);
		
		if (type == Integer.MAX_VALUE) throw new IllegalArgumentException(StringTable.get(114513) + type + StringTable.get(325));
		
		ListenerList listenerLists = getListenerLists(type);
		if (listenerLists == null) throw new IllegalArgumentException(StringTable.get(114561) + type + StringTable.get(325));
		
		listenerLists.add(el, id);
	}
	
	/**
	 * Removing a listener that was never added leaves the list unchanged.
	 */
	protected void removeListener(IEventListener el) {
		globalListeners.remove(el);		
	}
	
	protected void removeListener(IEventListener el, int eventType) {
		ListenerArrayList listenerList = getListeners(eventType);
		if (listenerList != null) {
			listenerList.remove(el);
		}
	}
	
	protected void removeListener(IEventListener el, int type, long id) {
		ListenerList listenerLists = getListenerLists(type);
		if (listenerLists != null) {
			listenerLists.remove(el, id);
		}
	}
		
	protected void send(Event e) {	
		if (log.isDebugEnabled()) log.debug(StringTable.get(114460));
		
		EventUtils.sendEvent(e, globalListeners.toArray());
		
		if (log.isDebugEnabled()) log.debug(StringTable.get(114460));
	}
	
	/**
	 * Type listeners run before the bus globals, so a veto from a type listener keeps the event
	 * from every global listener.
	 */
	protected void send(Event e, int type) {
		checkEventType(type);
		
		if (log.isDebugEnabled()) log.debug(StringTable.get(113962) + type);
		
		ListenerArrayList listeners = getListeners(type);
		
		if (listeners == null) {
			throw new IllegalArgumentException(StringTable.get(114418) + type + StringTable.get(325));
		}

		EventUtils.sendEvent(e, listeners.toArray());
		
		send(e);
		
		if (log.isDebugEnabled()) log.debug(StringTable.get(113962) + type);
	}
	
	/**
	 * Unlike the other sends, a missing id group is skipped, not an error. For example, send(e, 5,
	 * 42) reaches the listeners for id 42 under type 5, then the type-5 listeners, then the bus
	 * globals.
	 */
	protected void send(Event e, int type, long id) {
		checkEventType(type);
		checkId(id);
		
		if (log.isDebugEnabled()) log.debug(StringTable.get(113962) + type + StringTable.get(113999) + id);
		
		ListenerList listenerLists = getListenerLists(type);
		
		if (listenerLists != null) {
			IEventListener[] listeners = listenerLists.getListenerArray(id);
			if (listeners != null){
				EventUtils.sendEvent(e, listeners);
			}
		}
		 				
		send(e, type);
		
		if (log.isDebugEnabled()) log.debug(StringTable.get(114005) + type + StringTable.get(113999) + id);
	}
	
	private ListenerArrayList getListeners(int eventType) {
		checkEventType(eventType);
		
		if (eventType == Integer.MAX_VALUE) {
			return globalListeners;
		}
		
		if (nodesByType == null || nodesByType.size() < eventType) return null;
		
		EventBusListNode node = (EventBusListNode) nodesByType.get(eventType);		
		return node.getListenerList();
	}
	
	private void checkEventType(int type) {
		if (nodesByType.get(type) == null) throw new IllegalArgumentException(StringTable.get(113941) + type + StringTable.get(325));
	}
	
	private void checkId(long id) {
		// Ids 0 and below are rejected, so valid ids start at 1.
		if (id < 1) throw new IllegalArgumentException(StringTable.get(113919) + id + StringTable.get(325));
	}
	
	/**
	 * checkEventType throws first for an unregistered type, so a node exists for the get that
	 * follows.
	 */
	private ListenerList getListenerLists(int type) {
		checkEventType(type);
				
		EventBusListNode node = (EventBusListNode) nodesByType.get(type);
		
		return node.getListenerLists();
	}
}
