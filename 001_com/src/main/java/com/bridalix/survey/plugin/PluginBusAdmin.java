package com.bridalix.survey.plugin;

import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.plugin.event.PluginBusEvent;

/**
 * Single global plugin bus. Listens to the event bus and passes the events on
 * to the plugin components.
 */
public class PluginBusAdmin implements IEventListener {

	//
	// Members.
	//

	private static PluginBus bus = new PluginBus();

	//
	// Constructor.
	//

	public PluginBusAdmin() {
		// The bus is static, so every instance registers itself and forwards into the same shared
		// bus.
		EventBusManager manager = EventBusManager.instance();
		manager.addListener(this, 4);
		manager.addListener(this, 1);
	}

	//
	// Methods.
	//

	public static IPBComponent[] getComponents() {
		return bus.getComponents();
	}

	public static void addToBus(IPBComponent component) {
		bus.addToBus(component);
	}

	public static void removeFromBus(IPBComponent component) {
		bus.removeFromBus(component);
	}

	public static void send(PluginBusEvent event) {
		bus.send(event);
	}

	@Override
	public void handleEvent(Event event) {
		// The converted event may be null for unmapped event types.
		send(PluginBus.getPluginEvent(event));
	}
}
