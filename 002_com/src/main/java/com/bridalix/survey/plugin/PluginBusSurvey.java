package com.bridalix.survey.plugin;

import encoder.StringTable;

import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.SurveyEvent;
import com.bridalix.survey.plugin.event.PluginBusEvent;

import java.util.HashMap;

/**
 * Keeps one PluginBus per survey id and relays survey events from the EventBusManager to the
 * matching bus. Buses are created on first use and are never removed.
 */
public class PluginBusSurvey implements IEventListener {
	/**
	 * The plugin buses, keyed by survey id.
	 */
	private static HashMap buses = new HashMap();
	private static PluginBusSurvey instance;

	/**
	 * Registers this object as the singleton instance.
	 */
	public PluginBusSurvey() {
		// A second construction throws, so instance always refers to the first object built.
		if( instance == null ) 
			instance = this;
		else 
			// singleton constructor called more than once!
			throw new IllegalStateException(StringTable.get(400662));
	}

	public PluginBusSurvey instance()
	{
		return instance;
	}


	
	/**
	 * Get an array of all components that are on the bus for the specified surveyId.
	 * @param surveyId
	 * @return The components, or null if there is no bus for the surveyId.
	 */
	public static IPBComponent[] getComponents(long surveyId) {
		PluginBus bus = getBus(surveyId); 
		
		return bus!=null ? bus.getComponents() : null;
	}
	
	/**
	 * Add a component to this pluginBus for the specified surveyId.
	 * @param component
	 * @param surveyId
	 */
	public static void addToBus(IPBComponent component, long surveyId) {
		PluginBus bus = getBus(surveyId);
		
		if( bus==null ) {
			bus = new PluginBus();
			// The key is a Long, so lookups in getBus match by value.
			buses.put(new Long(surveyId), bus);
			
			// ensure we are registered with the EventBusManager
			EventBusManager.instance().addListener(instance, 4);
		}

		bus.addToBus(component);
	}

	/**
	 * Remove a component from this pluginBus for the specified surveyId.
	 * @param component
	 * @param surveyId
	 */
	public static void removeFromBus(IPBComponent component, long surveyId) {
		PluginBus bus = getBus(surveyId);
		
		if( bus!=null ) {
			bus.removeFromBus(component);
		}
	}
	
	/**
	 * Send an event for the specified surveyId.
	 * @param pe
	 * @param surveyId
	 */
	public static void send(PluginBusEvent pe, long surveyId) {
		// send to plugins for the specific survey
		PluginBus bus = getBus(surveyId);
		if( bus!=null ) 
			bus.send(pe);
		
		// also send to plugins for the default (0) survey
			bus = getBus(0);
			if( bus!=null )
				bus.send(pe);
	}
	
	/**
	 * Get the bus for the survey. 
	 * @param surveyId
	 * @return The bus for the surveyId. Returns null if no bus exists for the surveyId.
	 */
	private static PluginBus getBus(long surveyId) {
		return (PluginBus)buses.get(new Long(surveyId));
	}
	
	/**
	 * Handle events. Creates a PluginBusEvent from the event and, if it is a SurveyEvent,
	 * sends it to the plugin bus of that survey.
	 */
	public void handleEvent(Event event) {
		PluginBusEvent pe = PluginBus.getPluginEvent(event);
		// Only SurveyEvents are forwarded. Unlike send, this does not notify the bus for survey 0.
		if( event instanceof SurveyEvent ) {
			PluginBus bus = getBus(((SurveyEvent)event).getSurveyId());
			if( bus!=null ) 
				bus.send(pe);
		}
	}
}
