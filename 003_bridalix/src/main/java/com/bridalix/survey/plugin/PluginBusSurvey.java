package com.bridalix.survey.plugin;

import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.plugin.event.PluginBusEvent;

import java.util.HashMap;

/**
 * Holds all currently registered plugin components for certain surveys. 
 */

public class PluginBusSurvey implements IEventListener {
	// ======================================= Static variables
	private static HashMap busesById = new HashMap();
	private static PluginBusSurvey instance;
	// ======================================= Instance variables
	// ======================================= Constructors
	public PluginBusSurvey() {
		// Only one instance may be constructed; a second throws. addToBus registers this instance
		// as a listener, so it should exist before the first addToBus.
		if (instance == null)
			instance = this;
		else
			throw new IllegalStateException("A PluginBusSurvey instance is already created");
	}
	// ======================================= Methods
	public PluginBusSurvey instance() {
		return instance;		
	}
	
	/**
	 * Returns all components currently registered on the bus.
	 */
	public static IPBComponent[] getComponents(long surveyId) {
		PluginBus bus = getBus(surveyId);
		return bus == null ? null : bus.getComponents();
	}
		
	/**
	 * Adds a component to the bus.
	 */
	public static void addToBus(IPBComponent pComp, long surveyId) {
		PluginBus bus = getBus(surveyId);
		if (bus == null) {
			bus = new PluginBus();
			// Buses are keyed by boxed survey id. They are created on first add and never removed,
			// even when empty.
			busesById.put(new Long(surveyId), bus);
			// A listener registration is made each time a new survey bus is created.
			EventBusManager.instance().addListener(instance, 4);
		}
		bus.addToBus(pComp);
	}
	
	/**
	 * Removes a component from the bus.
	 */
	public static void removeFromBus(IPBComponent pComp, long surveyId) {
		PluginBus bus = getBus(surveyId);
		if (bus != null)
			bus.removeFromBus(pComp);
	}
	
	/**
	 * Send the given plugin event to all plugins registered on this bus.
	 */
	public static void send(PluginBusEvent pEvent, long surveyId) {
		PluginBus bus = getBus(surveyId);
		if (bus != null)
			bus.send(pEvent);
		
		// Bus 0 gets every survey's events after that survey's own bus. A veto there does not stop
		// bus 0 delivery, and surveyId 0 is delivered to bus 0 twice.
		bus = getBus(0);
		if (bus != null) {			
			bus.send(pEvent);
		}
	}

	// ======================================= Utils
	private static PluginBus getBus(long surveyId) {
		return (PluginBus)busesById.get(new Long(surveyId));		
	}
	
	// ======================================= Interface IEventListener
	@Override
	public void handleEvent(Event evt) {
		PluginBusEvent pEvent = PluginBus.getPluginEvent(evt);

		// Only core SurveyEvents are routed, and only to that survey's bus, not to bus 0.
		if (evt instanceof com.bridalix.survey.event.events.SurveyEvent) {
			PluginBus bus = getBus(((com.bridalix.survey.event.events.SurveyEvent)evt).getSurveyId());
			if (bus != null)
				bus.send(pEvent);
		}
	}
}
