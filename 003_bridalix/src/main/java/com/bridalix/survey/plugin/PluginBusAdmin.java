package com.bridalix.survey.plugin;

import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.plugin.event.PluginBusEvent;

/**
 * Represents the bus used to notify plugins about administrative or global
 * events in the system.
 */
public class PluginBusAdmin implements IEventListener {
	// ======================================= Instance Vars
	private static PluginBus bus;
	// ======================================= Methods
	static {
		// One bus shared by all instances, created at class load so the static methods work before
		// any instance exists.
		bus = new PluginBus();
	}	

	public PluginBusAdmin() {
		EventBusManager manager = EventBusManager.instance();		
		// Registers this instance with the global event manager on both channels 4 and 1.
		manager.addListener(this, 4);
		manager.addListener(this, 1);
	}
	
	/**
	 * Returns all components currently registered on the bus.
	 */
	public static IPBComponent[] getComponents() {
		return bus.getComponents();
	}
		
	/**
	 * Adds a component to the bus.
	 */
	public static void addToBus(IPBComponent pComp) {
		bus.addToBus(pComp);
	}
	
	/**
	 * Removes a component from the bus.
	 */
	public static void removeFromBus(IPBComponent pComp) {
		bus.removeFromBus(pComp);
	}
	
	/**
	 * Send the given plugin event to all plugins registered on this bus.
	 */
	public static void send(PluginBusEvent pEvent) {
		bus.send(pEvent);
	}
	
	// ======================================= Interface IEventListener
	@Override
	public void handleEvent(Event evt) {
		// The mapped event is passed to send unchanged, including a null result.
		PluginBusEvent pEvent = PluginBus.getPluginEvent(evt);
		send(pEvent);
	}
}
