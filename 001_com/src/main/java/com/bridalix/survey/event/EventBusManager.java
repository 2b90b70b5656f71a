/*
 * Provides one process-wide manager that owns an EventBus for each bus type from 0 to 6, plus its
 * own list of manager-level global listeners. The constructor creates every bus and registers its
 * event types, so later add and send calls work only for those bus and type pairs. Listener calls
 * are forwarded to the bus chosen by busType. A send first runs through the bus, from id listeners
 * to type listeners to bus globals. If the event is not vetoed, it then reaches the manager
 * globals and finally the event's own source.
 */
package com.bridalix.survey.event;

import strings.StringTable;

import com.bridalix.survey.util.Logger;

import gnu.trove.TIntObjectHashMap;

public class EventBusManager {
	/**
	 * Bus type numbers; they are the keys of busesByType, and getBus rejects any other value.
	 */
	public static final int BUS_TYPE_SURVEY = 0;
	public static final int BUS_TYPE_USER = 1;
	public static final int BUS_TYPE_REPORT = 2;
	public static final int BUS_TYPE_INVITATION = 3;
	public static final int BUS_TYPE_SURVEY_MANAGEMENT = 4;
	public static final int BUS_TYPE_SYSTEM_ADMIN = 5;
	public static final int BUS_TYPE_PANEL = 6;
	
	/**
	 * Integer.MAX_VALUE is the value EventBus.addListener(el, type) maps to a bus's global list.
	 * The event type numbers below start again at 0 in each group, so a number only has meaning
	 * together with a bus type: EVENT_TYPE_NEW_USER and EVENT_TYPE_PRE_SURVEY_PAGE are both 0.
	 */
	public static final int EVENT_TYPE_ALL = Integer.MAX_VALUE;
	
	// user events
	public static final int EVENT_TYPE_NEW_USER = 0;
	public static final int EVENT_TYPE_PRE_USER_DELETE = 1;
	public static final int EVENT_TYPE_USER_DELETED = 2;
	public static final int EVENT_TYPE_USER_UPDATE = 3;
	
	// survey events
	public static final int EVENT_TYPE_PRE_SURVEY_PAGE = 0;
	public static final int EVENT_TYPE_NEW_RESPONDENT = 1;
	public static final int EVENT_TYPE_RESPONDENT_STORE = 2;
	public static final int EVENT_TYPE_RESPONDENT_COMPLETE = 3;
	public static final int EVENT_TYPE_RESPONDENT_DATA_FOUND = 4;
	public static final int EVENT_TYPE_RESPONSE = 5;
	public static final int EVENT_TYPE_DISPLAY_QUESTION = 6;
	public static final int EVENT_TYPE_TRANSIENT_RESPONDENT_COMPLETE = 7;
	public static final int EVENT_TYPE_ABANDONED_SURVEY_EVENT = 8;
	public static final int EVENT_TYPE_SURVEY_SAVE = 9;
	public static final int EVENT_TYPE_NEW_LIVE_RESPONDENT = 10;
	public static final int EVENT_TYPE_POLL_IMPRESSION = 11;
	
	// survey management events
	public static final int EVENT_TYPE_NEW_SURVEY = 0;
	public static final int EVENT_TYPE_PRE_SURVEY_DELETE = 1;
	public static final int EVENT_TYPE_SURVEY_DELETED = 2;
	public static final int EVENT_TYPE_PRE_DELETE_RESPONDENTS = 3;
	public static final int EVENT_TYPE_POST_DELETE_RESPONDENTS = 4;
	public static final int EVENT_TYPE_IMPORTED_SURVEY = 5;
	public static final int EVENT_TYPE_PRE_SIGNUP_SURVEY_DELETE = 6;
	public static final int EVENT_TYPE_NEW_SIGNUP_SURVEY = 7;
	public static final int EVENT_TYPE_NEW_SURVEY_FOLDER = 8;
	public static final int EVENT_TYPE_PRE_SURVEY_FOLDER_DELETE = 9;
	public static final int EVENT_TYPE_SURVEY_FOLDER_DELETED = 10;
	public static final int EVENT_TYPE_NEW_QUESTION = 11;
	public static final int EVENT_TYPE_QUESTION_DELETED = 12;
	public static final int EVENT_TYPE_NEW_TRANSLATED_SURVEY = 13;
	public static final int EVENT_TYPE_TRANSLATED_SURVEY_DELETED = 14;
	public static final int EVENT_TYPE_NEW_REPORT = 15;
	public static final int EVENT_TYPE_REPORT_DELETED = 16;
	public static final int EVENT_TYPE_NEW_BRANCH_CONDITION = 17;
	public static final int EVENT_TYPE_BRANCH_CONDITION_DELETED = 18;
	public static final int EVENT_TYPE_LOAD_SURVEY = 19;
	public static final int EVENT_TYPE_RESPONDENTS_EXPORTED = 20;
	public static final int EVENT_TYPE_SURVEY_BEHAVIOR_UPDATED = 21;
	public static final int EVENT_TYPE_SURVEY_UPDATED = 22;
	
	// survey invitation events
	public static final int EVENT_TYPE_INVITATION_TASK_COMPLETE = 0;
	public static final int EVENT_TYPE_INVITATION_PRE_INVITEE_DELETE = 1;
	public static final int EVENT_TYPE_INVITATION_PRE_INVITEE_DELETE_ALL = 2;
	public static final int EVENT_TYPE_INVITATION_PANELIST_INVITED = 3;
	public static final int EVENT_TYPE_INVITATION_PRE_DELETE = 4;
	public static final int EVENT_TYPE_INVITEE_IMPORT = 5;
	
	// system administration settings
	public static final int EVENT_TYPE_SYSTEM_INFO_SAVED = 0;
	public static final int EVENT_TYPE_LICENSES_SAVED = 1;
	public static final int EVENT_TYPE_UPGRADE_FAILED = 2;
	
	public static final int EVENT_TYPE_POST_DELETE_PANELISTS = 0;	
	
	private static final Logger log = Logger.getLogger(StringTable.get(113798));

	/**
	 * Set by the constructor itself. instance() is synchronized, so concurrent first calls build
	 * one manager.
	 */
	private static EventBusManager singleton;
	
	/**
	 * Created lazily by the first createBus call, which happens in the constructor before any
	 * lookup.
	 */
	private TIntObjectHashMap busesByType;	
	/**
	 * Manager-level listeners. They receive events from every send method here, after the bus,
	 * unless a bus listener vetoed the event.
	 */
	private ListenerArrayList globalListeners;
	
	private EventBusManager() {
		log.debug(StringTable.get(114660));
		// The constructor is private and throws IllegalStateException if a manager exists, so
		// instance() is the only way to obtain one.
		if (singleton != null) throw new IllegalStateException(StringTable.get(114710));		
		singleton = this;
					
		globalListeners = new ListenerArrayList();

		// Every bus is created before any registerEventType call, because getBus throws
		// IllegalArgumentException for a bus type that does not exist yet.
		createBus(BUS_TYPE_SURVEY);
		createBus(BUS_TYPE_USER);
		createBus(BUS_TYPE_REPORT);
		createBus(BUS_TYPE_INVITATION);
		createBus(BUS_TYPE_SURVEY_MANAGEMENT);
		createBus(BUS_TYPE_SYSTEM_ADMIN);
		createBus(BUS_TYPE_PANEL);
		
		// survey events
		registerEventType(BUS_TYPE_SURVEY, EVENT_TYPE_NEW_USER);
		// Only the numbers count here. EVENT_TYPE_NEW_USER registers type 0 on the survey bus, the
		// same slot as EVENT_TYPE_PRE_SURVEY_PAGE. A number registered twice is ignored by
		// addEventType.
		registerEventType(BUS_TYPE_SURVEY, EVENT_TYPE_PRE_USER_DELETE);		
		registerEventType(BUS_TYPE_SURVEY, EVENT_TYPE_USER_UPDATE);		
		registerEventType(BUS_TYPE_SURVEY, EVENT_TYPE_TRANSIENT_RESPONDENT_COMPLETE);
		registerEventType(BUS_TYPE_SURVEY, EVENT_TYPE_RESPONDENT_DATA_FOUND);
		registerEventType(BUS_TYPE_SURVEY, EVENT_TYPE_RESPONSE);
		registerEventType(BUS_TYPE_SURVEY, EVENT_TYPE_DISPLAY_QUESTION);
		registerEventType(BUS_TYPE_SURVEY, EVENT_TYPE_USER_DELETED);		
		registerEventType(BUS_TYPE_SURVEY, EVENT_TYPE_NEW_SURVEY_FOLDER);
		registerEventType(BUS_TYPE_SURVEY, EVENT_TYPE_PRE_SURVEY_FOLDER_DELETE);
		registerEventType(BUS_TYPE_SURVEY, EVENT_TYPE_SURVEY_FOLDER_DELETED);		
		registerEventType(BUS_TYPE_SURVEY, EVENT_TYPE_POLL_IMPRESSION);

		// The user bus gets types 0 to 3.
		registerEventType(BUS_TYPE_USER, EVENT_TYPE_NEW_USER);
		registerEventType(BUS_TYPE_USER, EVENT_TYPE_PRE_USER_DELETE);
		registerEventType(BUS_TYPE_USER, EVENT_TYPE_USER_DELETED);
		registerEventType(BUS_TYPE_USER, EVENT_TYPE_USER_UPDATE);
		
		// survey management events
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_NEW_SURVEY);
		// The survey management bus gets types 0 to 22 from the management group.
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_PRE_SURVEY_DELETE);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_SURVEY_DELETED);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_SURVEY_BEHAVIOR_UPDATED);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_SURVEY_UPDATED);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_PRE_DELETE_RESPONDENTS);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_POST_DELETE_RESPONDENTS);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_IMPORTED_SURVEY);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_NEW_SIGNUP_SURVEY);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_PRE_SIGNUP_SURVEY_DELETE);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_NEW_SURVEY_FOLDER);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_PRE_SURVEY_FOLDER_DELETE);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_SURVEY_FOLDER_DELETED);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_NEW_QUESTION);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_QUESTION_DELETED);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_NEW_TRANSLATED_SURVEY);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_TRANSLATED_SURVEY_DELETED);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_NEW_REPORT);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_REPORT_DELETED);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_NEW_BRANCH_CONDITION);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_BRANCH_CONDITION_DELETED);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_LOAD_SURVEY);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, EVENT_TYPE_RESPONDENTS_EXPORTED);
		
		// invitation task manager events
		registerEventType(BUS_TYPE_INVITATION, EVENT_TYPE_INVITATION_TASK_COMPLETE);	
		// The invitation bus gets types 0 to 5.
		registerEventType(BUS_TYPE_INVITATION, EVENT_TYPE_INVITATION_PANELIST_INVITED);
		registerEventType(BUS_TYPE_INVITATION, EVENT_TYPE_INVITATION_PRE_INVITEE_DELETE);
		registerEventType(BUS_TYPE_INVITATION, EVENT_TYPE_INVITATION_PRE_INVITEE_DELETE_ALL);
		registerEventType(BUS_TYPE_INVITATION, EVENT_TYPE_INVITATION_PRE_DELETE);
		registerEventType(BUS_TYPE_INVITATION, EVENT_TYPE_INVITEE_IMPORT);
				
		// system administration
		registerEventType(BUS_TYPE_SYSTEM_ADMIN, EVENT_TYPE_SYSTEM_INFO_SAVED);		
		// The system admin bus gets types 0 to 2. Type 0 on the panel bus follows.
		registerEventType(BUS_TYPE_SYSTEM_ADMIN, EVENT_TYPE_LICENSES_SAVED);
		registerEventType(BUS_TYPE_SYSTEM_ADMIN, EVENT_TYPE_UPGRADE_FAILED);
		
		// panel events
		registerEventType(BUS_TYPE_PANEL, EVENT_TYPE_POST_DELETE_PANELISTS);

		// the types that the program's 003 events send and listen for under their numbers
		// (file, respondent and folder events on the survey bus, the admin login on the user bus,
		// the invitation and survey management events)
		registerEventType(BUS_TYPE_SURVEY, 12);
		registerEventType(BUS_TYPE_SURVEY, 13);
		registerEventType(BUS_TYPE_SURVEY, 14);
		registerEventType(BUS_TYPE_SURVEY, 15);
		registerEventType(BUS_TYPE_SURVEY, 16);
		registerEventType(BUS_TYPE_USER, 4);
		registerEventType(BUS_TYPE_USER, 5);
		registerEventType(BUS_TYPE_INVITATION, 6);
		registerEventType(BUS_TYPE_INVITATION, 7);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, 23);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, 24);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, 25);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, 26);
		registerEventType(BUS_TYPE_SURVEY_MANAGEMENT, 27);
		// the panelist events of PanelistManager (updated, new, deleted, history item saved)
		registerEventType(BUS_TYPE_PANEL, 1);
		registerEventType(BUS_TYPE_PANEL, 2);
		registerEventType(BUS_TYPE_PANEL, 3);
		registerEventType(BUS_TYPE_PANEL, 4);
	}
	
	/**
	 * Returns the existing manager or builds the first one. The constructor stores itself in
	 * singleton, so later calls get the same object.
	 */
	public static synchronized EventBusManager instance() {
		if (singleton != null) {
			return singleton;
		}
		return new EventBusManager();
	}
	
	/**
	 * Adds a manager-level listener that receives events sent with any bus type, and by send(e)
	 * without one.
	 */
	public void addListener(IEventListener el) {
		globalListeners.add(el);
	}
	
	/**
	 * Adds a listener to the chosen bus's global list, so it receives every event sent to that bus
	 * at any type or id. An unknown bus type throws.
	 */
	public void addListener(IEventListener el, int busType) {
		getBus(busType).addListener(el);
	}
	
	/**
	 * The event type must be registered on that bus. EVENT_TYPE_ALL instead adds the listener to
	 * the bus's global list.
	 */
	public void addListener(IEventListener el, int busType, int evtType) {
		getBus(busType).addListener(el, evtType);
	}
	
	/**
	 * Adds a listener for one id under a registered type; the id must be 1 or more.
	 */
	public void addListener(IEventListener el, int busType, int evtType, long id) {
		getBus(busType).addListener(el, evtType, id);		
	}
	
	public void removeListener(IEventListener el) {
		globalListeners.remove(el);
	}
	
	public void removeListener(IEventListener el, int busType) {
		getBus(busType).removeListener(el);
	}
	
	public void removeListener(IEventListener el, int busType, int evtType) {
		getBus(busType).removeListener(el, evtType);
	}
	
	public void removeListener(IEventListener el, int busType, int evtType, long id) {
		getBus(busType).removeListener(el, evtType, id);
	}
	
	/**
	 * No bus takes part. The source is called after the manager globals even when one of them
	 * vetoed the event.
	 */
	public void send(Event e) {
		EventUtils.sendEvent(e, globalListeners.toArray());
		EventUtils.sendToSource(e);
	}
	
	/**
	 * A veto on the bus ends the send here, so neither the manager globals nor the source is
	 * called.
	 */
	public void send(Event e, int busType) {
		getBus(busType).send(e);
		if (e.isVetoed()) {
			return;
		}
		EventUtils.sendEvent(e, globalListeners.toArray());
		EventUtils.sendToSource(e);
	}
	
	/**
	 * The order is: type listeners, bus globals, then, if not vetoed, manager globals and the
	 * source.
	 */
	public void send(Event e, int busType, int evtType) {
		getBus(busType).send(e, evtType);
		if (e.isVetoed()) {
			return;
		}
		EventUtils.sendEvent(e, globalListeners.toArray());
		EventUtils.sendToSource(e);
	}
		
	/**
	 * For example, send(e, BUS_TYPE_SURVEY, EVENT_TYPE_RESPONSE, 7) reaches id-7 listeners of type
	 * 5, type-5 listeners, survey bus globals, and then, if not vetoed, manager globals and the
	 * source.
	 */
	public void send(Event e, int busType, int evtType, long id) {
		getBus(busType).send(e, evtType, id);
		if (e.isVetoed()) {
			return;
		}
		EventUtils.sendEvent(e, globalListeners.toArray());
		EventUtils.sendToSource(e);
	}
	
	/**
	 * An existing bus is kept, so calling this twice for the same type never replaces listeners.
	 */
	private void createBus(int busType) {
		if (busesByType == null) {
			busesByType = new TIntObjectHashMap();
		}
		
		EventBus bus = (EventBus) busesByType.get(busType);		
		
		if (bus != null) return;
					
		bus = new EventBus();
		busesByType.put(busType, bus);
	}
	
	/**
	 * getBus throws for a bus type that was never created, so the bus must exist before this is
	 * called.
	 */
	private void registerEventType(int busType, int evtType) {
		EventBus bus = getBus(busType);
		if (bus == null) {
			createBus(busType);
			bus = getBus(busType);
		}
		bus.addEventType(evtType);
	}
	
	private EventBus getBus(int busType) {
		checkEventType(busType);
		EventBus bus = (EventBus) busesByType.get(busType);
		if (bus == null) {
			throw new IllegalArgumentException(StringTable.get(113867) + busType + StringTable.get(325));
		}
		return bus;
	}
	
	/**
	 * Tests busType against the created buses. For example, 7 throws IllegalArgumentException
	 * because only 0 to 6 are created.
	 */
	private void checkEventType(int busType) {
		if (busesByType.get(busType) == null) throw new IllegalArgumentException(StringTable.get(113811) + busType + StringTable.get(325));		
	}
}
