/*
 * Keeps an ordered list of plugin components and delivers each event to them in the order they
 * were added, stopping once a component vetoes it. It also translates core events into their
 * plugin event counterparts through getPluginEvent. The componentList object is the lock guarding
 * both the list and the cached array. That array is a snapshot rebuilt lazily after any add or
 * remove, so send iterates a stable copy. A component that throws is logged and delivery moves on
 * to the next one.
 */
package com.bridalix.survey.plugin;

import strings.StringTable;

import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.events.AdminEvent;
import com.bridalix.survey.event.events.DisplayQuestionEvent;
import com.bridalix.survey.event.events.NewRespondentEvent;
import com.bridalix.survey.event.events.NewSurveyEvent;
import com.bridalix.survey.event.events.NewUserEvent;
import com.bridalix.survey.event.events.PreSurveyDeleteEvent;
import com.bridalix.survey.event.events.PreSurveyPageEvent;
import com.bridalix.survey.event.events.PreUserDeleteEvent;
import com.bridalix.survey.event.events.RespondentCompleteEvent;
import com.bridalix.survey.event.events.RespondentDataFoundEvent;
import com.bridalix.survey.event.events.ResponseEvent;
import com.bridalix.survey.event.events.SurveyDeletedEvent;
import com.bridalix.survey.event.events.SurveyEvent;
import com.bridalix.survey.event.events.SurveySaveEvent;
import com.bridalix.survey.event.events.UserDeletedEvent;
import com.bridalix.survey.plugin.event.PluginBusEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.Vector;

/**
 * Event bus class for plugins.
 */
public class PluginBus {

	//
	// Statics and constants.
	//

	private static final Logger logger = Logger.getLogger(StringTable.get(89059));

	//
	// Members.
	//

	private Vector componentList = new Vector();
	/**
	 * Snapshot of componentList in insertion order; null means it is stale and must be rebuilt.
	 * Every caller gets the same array instance until the next change, so callers only read it.
	 */
	private IPBComponent[] cachedComponents;

	//
	// Methods.
	//

	/**
	 * Get components list.
	 * 
	 * @return All components.
	 */
	public IPBComponent[] getComponents() {
		synchronized (componentList) {
			// Rebuilding happens only after a change, e.g. two addToBus calls followed by
			// getComponents copy both components into a new array of length 2; later calls return
			// that same array.
			if (cachedComponents == null) {
				cachedComponents = new IPBComponent[componentList.size()];
				componentList.copyInto(cachedComponents);
			}
			return cachedComponents;
		}
	}

	/**
	 * Add a component to the bus.
	 */
	public void addToBus(IPBComponent component) {
		synchronized (componentList) {
			componentList.addElement(component);
			// Clearing the snapshot inside the same lock makes the next getComponents see the new
			// component.
			cachedComponents = null;
		}
	}

	/**
	 * Remove a component from the bus.
	 */
	public void removeFromBus(IPBComponent component) {
		synchronized (componentList) {
			// Vector.removeElement removes only the first equal element, so a component added
			// twice stays once; removing an absent component changes nothing but still clears the
			// snapshot.
			componentList.removeElement(component);
			cachedComponents = null;
		}
	}

	/**
	 * Put an event into the bus. Stops at the first component that vetoes it.
	 */
	public void send(PluginBusEvent event) {
		// The snapshot is taken once, so components added or removed while this event is being
		// delivered do not change who receives it.
		IPBComponent[] c = getComponents();
		for (int i = 0; i < c.length; i++) {
			try {
				c[i].handleEvent(event);
				// The veto is checked after each component; with three components where the second
				// vetoes, the third never sees the event.
				if (event.isVetoed()) {
					break;
				}
			} catch (Throwable t) {
				// Catching Throwable also traps Errors; when a component throws, its veto check is
				// skipped and the loop continues with the next component.
				logger.error(StringTable.get(386056) + Utilities.getStackTraceAsString(t));
			}
		}
	}

	/**
	 * Converts a core event into the matching plugin event; an admin event with no more specific
	 * branch below gets the plain plugin admin event, and any other unmatched event gives null.
	 */
	protected static PluginBusEvent getPluginEvent(Event event) {
		// The admin conversion is held rather than returned, so an event that also matches one of
		// the more specific types below gets that type instead.
		PluginBusEvent adminEvent = null;
		if (event instanceof AdminEvent) {
			AdminEvent oe = (AdminEvent) event;
			com.bridalix.survey.plugin.event.AdminEvent e = new com.bridalix.survey.plugin.event.AdminEvent(
					null);
			e.setUserId(oe.getUserId());
			adminEvent = e;
		}
		// Each branch below builds the plugin event of the same simple name and copies only the
		// listed fields from the core event.
		if (event instanceof DisplayQuestionEvent) {
			DisplayQuestionEvent oe = (DisplayQuestionEvent) event;
			com.bridalix.survey.plugin.event.DisplayQuestionEvent e = new com.bridalix.survey.plugin.event.DisplayQuestionEvent(
					null);
			e.setQuestionNo(oe.getQuestionNo());
			e.setRespondentId(oe.getRespondentId());
			return e;
		}
		if (event instanceof NewRespondentEvent) {
			NewRespondentEvent oe = (NewRespondentEvent) event;
			com.bridalix.survey.plugin.event.NewRespondentEvent e = new com.bridalix.survey.plugin.event.NewRespondentEvent(
					null);
			e.setRespondentId(oe.getRespondentId());
			return e;
		}
		if (event instanceof NewSurveyEvent) {
			NewSurveyEvent oe = (NewSurveyEvent) event;
			com.bridalix.survey.plugin.event.NewSurveyEvent e = new com.bridalix.survey.plugin.event.NewSurveyEvent(
					null);
			e.setSurveyId(oe.getSurveyId());
			return e;
		}
		if (event instanceof NewUserEvent) {
			NewUserEvent oe = (NewUserEvent) event;
			com.bridalix.survey.plugin.event.NewUserEvent e = new com.bridalix.survey.plugin.event.NewUserEvent(
					null);
			e.setNewUserId(oe.getNewUserId());
			return e;
		}
		if (event instanceof PreSurveyDeleteEvent) {
			PreSurveyDeleteEvent oe = (PreSurveyDeleteEvent) event;
			com.bridalix.survey.plugin.event.PreSurveyDeleteEvent e = new com.bridalix.survey.plugin.event.PreSurveyDeleteEvent(
					null);
			e.setSurveyId(oe.getSurveyId());
			return e;
		}
		if (event instanceof PreSurveyPageEvent) {
			PreSurveyPageEvent oe = (PreSurveyPageEvent) event;
			com.bridalix.survey.plugin.event.PreSurveyPageEvent e = new com.bridalix.survey.plugin.event.PreSurveyPageEvent(
					null);
			// The resources object is handed over as returned by the core event, so both events
			// refer to the same resources.
			e.setResources(oe.getResources());
			e.setRespondentId(oe.getRespondentId());
			return e;
		}
		if (event instanceof PreUserDeleteEvent) {
			PreUserDeleteEvent oe = (PreUserDeleteEvent) event;
			com.bridalix.survey.plugin.event.PreUserDeleteEvent e = new com.bridalix.survey.plugin.event.PreUserDeleteEvent(
					null);
			e.setDeletedUserId(oe.getDeletedUserId());
			return e;
		}
		if (event instanceof RespondentCompleteEvent) {
			RespondentCompleteEvent oe = (RespondentCompleteEvent) event;
			com.bridalix.survey.plugin.event.RespondentCompleteEvent e = new com.bridalix.survey.plugin.event.RespondentCompleteEvent(
					null);
			e.setRespondentId(oe.getRespondentId());
			return e;
		}
		if (event instanceof RespondentDataFoundEvent) {
			RespondentDataFoundEvent oe = (RespondentDataFoundEvent) event;
			com.bridalix.survey.plugin.event.RespondentDataFoundEvent e = new com.bridalix.survey.plugin.event.RespondentDataFoundEvent(
					null);
			e.setRespondentId(oe.getRespondentId());
			return e;
		}
		if (event instanceof ResponseEvent) {
			ResponseEvent oe = (ResponseEvent) event;
			com.bridalix.survey.plugin.event.ResponseEvent e = new com.bridalix.survey.plugin.event.ResponseEvent(
					null);
			e.setQuestionNo(oe.getQuestionNo());
			e.setRespondentId(oe.getRespondentId());
			return e;
		}
		if (event instanceof SurveyDeletedEvent) {
			SurveyDeletedEvent oe = (SurveyDeletedEvent) event;
			com.bridalix.survey.plugin.event.SurveyDeletedEvent e = new com.bridalix.survey.plugin.event.SurveyDeletedEvent(
					null);
			e.setSurveyId(oe.getSurveyId());
			return e;
		}
		if (event instanceof SurveySaveEvent) {
			SurveySaveEvent oe = (SurveySaveEvent) event;
			com.bridalix.survey.plugin.event.SurveySaveEvent e = new com.bridalix.survey.plugin.event.SurveySaveEvent(
					null);
			e.setRespondentId(oe.getRespondentId());
			e.setSurveyReturnMessage(oe.getSurveyReturnMessage());
			return e;
		}
		// Every deleted-user detail is copied here, whereas PreUserDeleteEvent above carries only
		// the id.
		if (event instanceof UserDeletedEvent) {
			UserDeletedEvent oe = (UserDeletedEvent) event;
			com.bridalix.survey.plugin.event.UserDeletedEvent e = new com.bridalix.survey.plugin.event.UserDeletedEvent(
					null);
			e.setDeletedUserEmail(oe.getDeletedUserEmail());
			e.setDeletedUserId(oe.getDeletedUserId());
			e.setDeletedUserLogin(oe.getDeletedUserLogin());
			e.setDeletedUserMemo(oe.getDeletedUserMemo());
			e.setDeletedUserName(oe.getDeletedUserName());
			return e;
		}
		// A survey event with no more specific plugin event above gets the plain plugin survey event.
		if (event instanceof SurveyEvent) {
			SurveyEvent oe = (SurveyEvent) event;
			com.bridalix.survey.plugin.event.SurveyEvent e = new com.bridalix.survey.plugin.event.SurveyEvent(
					null);
			e.setSurveyId(oe.getSurveyId());
			return e;
		}
		// Reached only when no branch returned: this is the admin event built at the top, or null
		// for an event of none of these types.
		return adminEvent;
	}
}
