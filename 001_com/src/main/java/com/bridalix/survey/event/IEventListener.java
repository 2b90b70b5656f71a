/*
 * Callback that every bus, list and source delivery invokes with the event.
 */
package com.bridalix.survey.event;

public interface IEventListener {
	public void handleEvent(Event e);
}
