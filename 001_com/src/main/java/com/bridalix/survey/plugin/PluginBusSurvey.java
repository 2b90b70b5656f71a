package com.bridalix.survey.plugin;

import strings.StringTable;

import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.SurveyEvent;
import com.bridalix.survey.plugin.event.PluginBusEvent;

import java.util.HashMap;

/**
 * 
 * Event bus singleton for passing events to plugins.
 * 
 * Global components can be added by giving
 * the survey id 0 to <code>addToBus()</code> method.
 * Events sent with <code>send()</code> are forwarded to all of these components.
 */
public class PluginBusSurvey implements IEventListener {

	//
	// Members.
	//

	private static HashMap busesBySurveyId = new HashMap();
	// Single instance of this class.
	private static PluginBusSurvey instance;

	//
	// Constructor.
	//

	public PluginBusSurvey() {
		// Check if the instance exits already.
		if (instance == null) {
			// The first construction becomes the singleton; any later construction throws.
			instance = this;
		} else {
			throw new IllegalStateException(StringTable.get(386075));
		}
	}

	//
	// Methods.
	//
	
	public PluginBusSurvey instance() {
		return instance;
	}

	/**
	 * Returns null, not an empty array, when no bus exists for the survey.
	 */
	public static IPBComponent[] getComponents(long surveyId) {
		IPBComponent[] components = null;
		PluginBus bus = getBus(surveyId);
		if (bus != null) {
			components = bus.getComponents();
		}
		return components;
	}

	public static void addToBus(IPBComponent component, long surveyId) {
		PluginBus bus = getBus(surveyId);
		if (bus == null) {
			bus = new PluginBus();
			// Buses are created on first add and stay in the map after their last component is
			// removed.
			busesBySurveyId.put(new Long(surveyId), bus);
			EventBusManager.instance().addListener(instance, 4);
		}
		bus.addToBus(component);
	}

	public static void removeFromBus(IPBComponent component, long surveyId) {
		PluginBus bus = getBus(surveyId);
		if (bus != null) {
			bus.removeFromBus(component);
		}
	}

	/**
	 * Survey components are served first, then the global ones under id 0. A veto on the survey
	 * bus does not stop global delivery, and with surveyId 0 the global bus gets the event twice.
	 */
	public static void send(PluginBusEvent event, long surveyId) {
		PluginBus bus = getBus(surveyId);
		if (bus != null) {
			bus.send(event);
		}
		// Send also to the global components.
		bus = getBus(0);
		if (bus != null) {
			bus.send(event);
		}
	}

	private static PluginBus getBus(long surveyId) {
		// Long keys compare by value, so a new box finds the stored bus.
		return (PluginBus) busesBySurveyId.get(new Long(surveyId));
	}

	@Override
	public void handleEvent(Event event) {
		PluginBusEvent pEvent = PluginBus.getPluginEvent(event);
		// Send only the events that have survey ids.
		if (event instanceof SurveyEvent) {
			PluginBus bus = getBus(((SurveyEvent) event).getSurveyId());
			if (bus != null)
				bus.send(pEvent);
		}
	}
}
