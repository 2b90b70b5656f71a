/*
 * Delivers an event to arrays of listeners and to the event's source. Any Throwable a listener
 * throws is logged and swallowed, so one failure doesn't stop the rest.
 */
package com.bridalix.survey.event;

import strings.StringTable;

import app.filter.Utils;

import com.bridalix.survey.util.Logger;

public class EventUtils {

	private static final Logger log = Logger.getLogger(StringTable.get(485));
	
	public static void sendEvent(Event e, ListenerList listenerList) {
		// A null array, which ListenerList returns when it has no groups, means nothing is sent.
		IEventListener[] listeners = listenerList.getListenerArray();
		if (listeners != null) {
			sendEvent(e, listeners);
		}
	}
	
	public static void sendEvent(Event e, IEventListener[] listeners) {		
		for (int i = 0; i < listeners.length; i++) {
			try {
				// The veto is checked before each listener, so once one listener vetoes, the rest
				// of this array is skipped.
				if (e.isVetoed()) return;
				listeners[i].handleEvent(e);
			}
			catch (Throwable ex) {
				log.error(StringTable.get(114393) + Utils.stackTraceToString(ex));
			}
		}
	}
	
	public static void sendToSource(Event e) {
		IEventListener source = e.getSource();
		if (source == null) return;
		
		try {
			source.handleEvent(e);
		}
		catch (Throwable ex) {
			log.error(StringTable.get(114039) + Utils.stackTraceToString(ex));
		}
	}
}
