/*
 * Keeps an ordered list of plugin components and hands out a cached array snapshot of it, rebuilt
 * lazily after any add or remove. All list and cache access is synchronized on the list itself.
 * send delivers one event to each component in registration order until a component vetoes it.
 * getPluginEvent turns a core system event into its plugin-event counterpart by copying the
 * relevant fields into a fresh object.
 */
package com.bridalix.survey.plugin;

import com.bridalix.survey.event.Event;
import com.bridalix.survey.plugin.event.PluginBusEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.Vector;

/**
 * Holds all currently registered plugin components. 
 */

public class PluginBus {
	// ======================================= Static fields
	private static final Logger log = Logger.getLogger("global.business.plugin");
	// ======================================= Instance Vars
	private Vector componentList = new Vector();	// IPBComponent[]
	/**
	 * Snapshot of componentList; null means stale and tells getComponents to rebuild it.
	 */
	private IPBComponent[] cachedComponents;
	// ======================================= Methods
	/**
	 * Returns all components currently registered on the bus.
	 */
	public IPBComponent[] getComponents() {
		// Locking on the list makes the null check and the copy atomic with respect to addToBus
		// and removeFromBus, so a snapshot never mixes states of the list.
		synchronized(componentList) {
			if (cachedComponents == null) {
				cachedComponents = new IPBComponent[componentList.size()];
				componentList.copyInto(cachedComponents);
			}
			// The same array instance is returned to every caller until the next add or remove
			// clears the cache.
			return cachedComponents;
		}
	}
		
	/**
	 * Adds a component to the bus.
	 */
	public void addToBus(IPBComponent pComp) {
		synchronized(componentList) {
			componentList.addElement(pComp);
			// Dropping the snapshot is what lets the new component receive events; without it,
			// send would keep using the old array.
			cachedComponents = null;
		}
	}
	
	/**
	 * Removes a component from the bus.
	 */
	public void removeFromBus(IPBComponent pComp) {
		synchronized(componentList) {
			componentList.removeElement(pComp);
			// As in addToBus, the next getComponents call copies the list again without the
			// removed component.
			cachedComponents = null;
		}		
	}
	
	/**
	 * Send the given plugin event to all plugins registered on this bus.
	 */
	public void send(PluginBusEvent pEvent) {
		// Delivery runs over the snapshot and outside the lock, so a handler may add or remove
		// components; the change takes effect from the next send, not this one.
		IPBComponent[] components = getComponents();
		for (int i = 0; i < components.length; i++) {
			try {
				components[i].handleEvent(pEvent);
				// Checked after each handler, so components later in the order never see a vetoed
				// event: with three components where the second vetoes, the third is never called.
				if (pEvent.isVetoed())
					return;
			} 
			catch (Throwable t) {
				// Throwable is caught per component, so an error or exception in one handler is
				// logged and delivery moves on to the next component.
				log.error("PluginBus.send(): " + Utilities.getStackTraceAsString(t));
			}
		}
	}
	
	// ======================================= Utilities
	protected static PluginBusEvent getPluginEvent(Event event) {
		// The admin event is held instead of returned, so the checks below still run; if the event
		// also matches one of them, that more specific event is returned. When nothing matches,
		// the method returns null.
		PluginBusEvent adminEvent = null;
		if (event instanceof com.bridalix.survey.event.events.AdminEvent) {
			com.bridalix.survey.event.events.AdminEvent e = (com.bridalix.survey.event.events.AdminEvent)event;
			// Each plugin event is built with a null argument and filled only through the setters
			// that follow; fields not copied keep their defaults.
			com.bridalix.survey.plugin.event.AdminEvent evt = new com.bridalix.survey.plugin.event.AdminEvent(null);
			evt.setUserId(e.getUserId());
			adminEvent = evt;
		}
		if (event instanceof com.bridalix.survey.event.events.DisplayQuestionEvent) {
			com.bridalix.survey.event.events.DisplayQuestionEvent e = (com.bridalix.survey.event.events.DisplayQuestionEvent)event;
			com.bridalix.survey.plugin.event.DisplayQuestionEvent evt = new com.bridalix.survey.plugin.event.DisplayQuestionEvent(null);
			evt.setQuestionNo(e.getQuestionNo()); 
			evt.setRespondentId(e.getRespondentId()); 
			return evt;
		}
		if (event instanceof com.bridalix.survey.event.events.NewRespondentEvent) {
			com.bridalix.survey.event.events.NewRespondentEvent e = (com.bridalix.survey.event.events.NewRespondentEvent)event;
			com.bridalix.survey.plugin.event.NewRespondentEvent evt = new com.bridalix.survey.plugin.event.NewRespondentEvent(null);
			evt.setRespondentId(e.getRespondentId()); 
			return evt;
		}
		if (event instanceof com.bridalix.survey.event.events.NewSurveyEvent) {
			com.bridalix.survey.event.events.NewSurveyEvent e = (com.bridalix.survey.event.events.NewSurveyEvent)event;
			com.bridalix.survey.plugin.event.NewSurveyEvent evt = new com.bridalix.survey.plugin.event.NewSurveyEvent(null);
			evt.setSurveyId(e.getSurveyId()); 
			return evt;
		}
		if (event instanceof com.bridalix.survey.event.events.NewUserEvent) {
			com.bridalix.survey.event.events.NewUserEvent e = (com.bridalix.survey.event.events.NewUserEvent)event;
			com.bridalix.survey.plugin.event.NewUserEvent evt = new com.bridalix.survey.plugin.event.NewUserEvent(null);
			evt.setNewUserId(e.getNewUserId()); 
			return evt;
		}
		if (event instanceof com.bridalix.survey.event.events.PreSurveyDeleteEvent) {
			com.bridalix.survey.event.events.PreSurveyDeleteEvent e = (com.bridalix.survey.event.events.PreSurveyDeleteEvent)event;
			com.bridalix.survey.plugin.event.PreSurveyDeleteEvent evt = new com.bridalix.survey.plugin.event.PreSurveyDeleteEvent(null);
			evt.setSurveyId(e.getSurveyId()); 
			return evt;
		}
		if (event instanceof com.bridalix.survey.event.events.PreSurveyPageEvent) {
			com.bridalix.survey.event.events.PreSurveyPageEvent e = (com.bridalix.survey.event.events.PreSurveyPageEvent)event;
			com.bridalix.survey.plugin.event.PreSurveyPageEvent evt = new com.bridalix.survey.plugin.event.PreSurveyPageEvent(null);
			evt.setResources(e.getResources()); 
			evt.setRespondentId(e.getRespondentId()); 
			return evt;
		}
		if (event instanceof com.bridalix.survey.event.events.PreUserDeleteEvent) {
			com.bridalix.survey.event.events.PreUserDeleteEvent e = (com.bridalix.survey.event.events.PreUserDeleteEvent)event;
			com.bridalix.survey.plugin.event.PreUserDeleteEvent evt = new com.bridalix.survey.plugin.event.PreUserDeleteEvent(null);
			evt.setDeletedUserId(e.getDeletedUserId()); 
			return evt;
		}
		if (event instanceof com.bridalix.survey.event.events.RespondentCompleteEvent) {
			com.bridalix.survey.event.events.RespondentCompleteEvent e = (com.bridalix.survey.event.events.RespondentCompleteEvent)event;
			com.bridalix.survey.plugin.event.RespondentCompleteEvent evt = new com.bridalix.survey.plugin.event.RespondentCompleteEvent(null);
			evt.setRespondentId(e.getRespondentId()); 
			return evt;
		}
		if (event instanceof com.bridalix.survey.event.events.RespondentDataFoundEvent) {
			com.bridalix.survey.event.events.RespondentDataFoundEvent e = (com.bridalix.survey.event.events.RespondentDataFoundEvent)event;
			com.bridalix.survey.plugin.event.RespondentDataFoundEvent evt = new com.bridalix.survey.plugin.event.RespondentDataFoundEvent(null);
			evt.setRespondentId(e.getRespondentId()); 
			return evt;
		}
		if (event instanceof com.bridalix.survey.event.events.ResponseEvent) {
			com.bridalix.survey.event.events.ResponseEvent e = (com.bridalix.survey.event.events.ResponseEvent)event;
			com.bridalix.survey.plugin.event.ResponseEvent evt = new com.bridalix.survey.plugin.event.ResponseEvent(null);
			evt.setQuestionNo(e.getQuestionNo()); 
			evt.setRespondentId(e.getRespondentId()); 
			return evt;
		}
		if (event instanceof com.bridalix.survey.event.events.SurveyDeletedEvent) {
			com.bridalix.survey.event.events.SurveyDeletedEvent e = (com.bridalix.survey.event.events.SurveyDeletedEvent)event;
			com.bridalix.survey.plugin.event.SurveyDeletedEvent evt = new com.bridalix.survey.plugin.event.SurveyDeletedEvent(null);
			evt.setSurveyId(e.getSurveyId()); 
			return evt;
		}
		if (event instanceof com.bridalix.survey.event.events.SurveySaveEvent) {
			com.bridalix.survey.event.events.SurveySaveEvent e = (com.bridalix.survey.event.events.SurveySaveEvent)event;
			com.bridalix.survey.plugin.event.SurveySaveEvent evt = new com.bridalix.survey.plugin.event.SurveySaveEvent(null);
			evt.setRespondentId(e.getRespondentId()); 
			evt.setSurveyReturnMessage(e.getSurveyReturnMessage()); 
			return evt;
		}
		if (event instanceof com.bridalix.survey.event.events.UserDeletedEvent) {
			com.bridalix.survey.event.events.UserDeletedEvent e = (com.bridalix.survey.event.events.UserDeletedEvent)event;
			com.bridalix.survey.plugin.event.UserDeletedEvent evt = new com.bridalix.survey.plugin.event.UserDeletedEvent(null);
			evt.setDeletedUserEmail(e.getDeletedUserEmail()); 
			evt.setDeletedUserId(e.getDeletedUserId()); 
			evt.setDeletedUserLogin(e.getDeletedUserLogin()); 
			evt.setDeletedUserMemo(e.getDeletedUserMemo()); 
			evt.setDeletedUserName(e.getDeletedUserName()); 
			return evt;
		}
		// A survey event with no more specific plugin event above gets the plain plugin survey event.
		if (event instanceof com.bridalix.survey.event.events.SurveyEvent) {
			// This check must stay after the specific ones: placed earlier, any of those types
			// that are also SurveyEvents would come out as a plain survey event carrying only the
			// survey id.
			com.bridalix.survey.event.events.SurveyEvent e = (com.bridalix.survey.event.events.SurveyEvent)event;
			com.bridalix.survey.plugin.event.SurveyEvent evt = new com.bridalix.survey.plugin.event.SurveyEvent(null);
			evt.setSurveyId(e.getSurveyId());
			return evt;
		}
		// An admin event with no more specific plugin event above gets the plain plugin admin event.
		return adminEvent;
	}

}
