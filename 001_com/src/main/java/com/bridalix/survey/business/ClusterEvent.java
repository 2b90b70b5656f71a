/*
 * Carries one cluster event: an int type code taken from the constants 0 to 20, a status, a user
 * id, a cancelled flag and a map of extra data. A sender creates it with its type and fills the
 * map through putData or setAttribute. A handler reads the map with getData or getAttribute and
 * can call cancel or markConsumed, which set the one flag that isCancelled and isConsumed both
 * read. The class is Serializable, so the whole event, map included, can be written as one object.
 */
package com.bridalix.survey.business;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class ClusterEvent implements Serializable {
	// ======================================== STATIC VARIABLES
	public final static int EVENT_TYPE_COUNT = 21;
	public final static int EVENT_UPDATE_SYSTEM_INFO = 0;
	public final static int EVENT_STOP_TASK = 1;
	public final static int EVENT_START_TASKS = 2;
	public final static int SET_TIME = 3;
	public final static int SET_LOCK = 4;
	public final static int RELEASE_LOCK = 5;
	public final static int RELEASE_LOCKS = 6;
	public final static int UPLOAD_FILE = 7;
	public final static int SET_LOCK_CACHE = 8;
	public final static int GET_LOCK_CACHE = 9;
	public final static int ADD_TO_ONLINE_USERS = 10;
	public final static int REMOVE_FROM_ONLINE_USERS = 11;
	public final static int SET_ONLINE_USERS = 12;
	public final static int GET_ONLINE_USERS = 13;
	public final static int SET_COMMENTS_AVAILABLE_FLAG = 14;
	public final static int REMOVE_RESPONDENTS_FROM_CACHE = 15;
	public final static int CONTEXT_GUIDE_CHANGED = 16;
	public final static int CONTEXT_GUIDE_REMOVED = 17;
	public final static int EVENT_UPDATE_REPORT_LIST = 18;
	public final static int DELETE_FILE_EVENT = 19;
	public final static int EVENT_UPDATE_PANELIST_COUNT = 20;
	
	
	public final static int STATUS_NOK = 1;
	public final static int STATUS_OK = 0;
	
	/**
	 * Keys for the data map; toString casts every key to String, so data should be stored under
	 * String keys such as these.
	 */
	public final static String EVENT_DATA_USER_ID = "userId";
	public final static String EVENT_DATA_CLIENT_ID = "clientId";
	public final static String EVENT_DATA_RESOURCE_ID = "resourceId";
	public final static String EVENT_DATA_SURVEY_ID = "surveyId";
	public final static String EVENT_DATA_USER = "user";
	public final static String EVENT_DATA_GUIDE_TYPE = "guideType";
	public final static String EVENT_DATA_CACHE = "cache";	
	public final static String EVENT_DATA_CHECKSUM = "checksum";
	public final static String EVENT_DATA_FILE_URL = "fileUrl";
	public final static String EVENT_DATA_TIME = "time";
	public final static String EVENT_DATA_TYPE = "type";
	public static final String EVENT_DATA_FLAG = "flag";
	public static final String EVENT_DATA_LOCK_ID = "lockId";
	public static final String EVENT_DATA_TASK_ID = "taskId";
	public static final String EVENT_DATA_PANEL_ID = "panelId";
	
	/**
	 * Set only by cancel, which markConsumed calls; nothing here clears it, so a cancelled event
	 * stays cancelled.
	 */
	private boolean cancelled;
	/**
	 * For the event to serialize, every value stored in this map must itself be serializable.
	 */
	private HashMap eventData;
	/**
	 * Defaults to 0, which is STATUS_OK, so a new event reports STATUS_OK until setStatus is
	 * called.
	 */
	private int status; 
	private int type;
	private long userId;

	/**
	 * The map starts empty; status and userId start at 0 and cancelled at false.
	 */
	public ClusterEvent(int type) {
		this.type = type;
		eventData = new HashMap();
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}

	public Object getData(Object key) {
		
		// Returns null both when the key is absent and when null was stored under it; HashMap.get
		// does not tell these apart.
		return eventData.get(key);
	}
	
	public int getStatus() {
		return status;
	}
	
	public int getType() {
		return type;
	}
	
	public long getUserId() {
		return userId;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	public void putData(Object key, Object value) {
		// A second put under the same key replaces the earlier value.
		eventData.put(key, value);
	}

	public void removeData(Object key) {
		eventData.remove(key);
	}

	// The names 003's cluster code uses for the same event data and flag.
	public Object getAttribute(Object key) {
		return getData(key);
	}

	public void setAttribute(Object key, Object value) {
		putData(key, value);
	}

	public boolean isConsumed() {
		return isCancelled();
	}

	public void markConsumed() {
		cancel();
	}

	public String toString() {
		// Renders the type and then each key and value, joined by StringTable text; entries follow
		// HashMap iteration order, which is not fixed.
		StringBuffer b = new StringBuffer(StringTable.getString( 298 ));
		b.append(type).append( StringTable.getString( 317 ));
		for (Iterator iter = eventData.keySet().iterator(); iter.hasNext();) {
			// Every key must be a String here, or the cast throws ClassCastException.
			String key = (String) iter.next();
			Object v = eventData.get(key);
			b.append(key).append( StringTable.getString( 319 )).append(
					v).append( StringTable.getString( 322 ));
		}
		b.append( StringTable.getString( 325 ));
		return b.toString();
	}

}
