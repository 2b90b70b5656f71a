/*
 * Carries one cluster event between nodes as a Serializable object. It holds an int type taken
 * from the EVENT_TYPE constants, a status, a user id, a consumed flag and an attribute map whose
 * keys the string constants below name. Senders fill attributes with setAttribute and readers
 * fetch them with getAttribute. markConsumed sets the flag, and nothing here clears it again.
 */
package com.bridalix.survey.business;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

/**
 * ClusterEvent represents an event on a node in the cluster. It carries a type,
 * a status, a user id and a set of attributes.
 */
public class ClusterEvent implements Serializable {
    
    /**
     * Equals the number of EVENT_TYPE constants, so valid types run from 0 to EVENT_TYPE_COUNT -
     * 1.
     */
    public static final int EVENT_TYPE_COUNT = 27;
    
    public static final int EVENT_TYPE_0 = 0;
    public static final int EVENT_TYPE_1 = 1;
    public static final int EVENT_TYPE_2 = 2;
    public static final int EVENT_TYPE_3 = 3;
    public static final int EVENT_TYPE_4 = 4;
    public static final int EVENT_TYPE_5 = 5;  
    public static final int EVENT_TYPE_6 = 6; 
    public static final int EVENT_TYPE_7 = 7;
    public static final int EVENT_TYPE_8 = 8;
    public static final int EVENT_TYPE_9 = 9;
    public static final int EVENT_TYPE_10 = 10;
    public static final int EVENT_TYPE_11 = 11;
    public static final int EVENT_TYPE_12 = 12;
    public static final int EVENT_TYPE_13 = 13;
    public static final int EVENT_TYPE_14 = 14;
    public static final int EVENT_TYPE_15 = 15;
    public static final int EVENT_TYPE_16 = 16;
    public static final int EVENT_TYPE_17 = 17;
    public static final int EVENT_TYPE_18 = 18;
    public static final int EVENT_TYPE_19 = 19;
    public static final int EVENT_TYPE_20 = 20;
    public static final int EVENT_TYPE_21 = 21;
    public static final int EVENT_TYPE_22 = 22;
    public static final int EVENT_TYPE_23 = 23;
    public static final int EVENT_TYPE_24 = 24;
    public static final int EVENT_TYPE_25 = 25;
    public static final int EVENT_TYPE_26 = 26;

    /**
     * These reuse the values 1 and 0, so by value alone they cannot be told apart from
     * EVENT_TYPE_1 and EVENT_TYPE_0.
     */
    public static final int ALT_EVENT_TYPE_1 = 1;
    public static final int ALT_EVENT_TYPE_0 = 0;
    
    /**
     * The event does not check that an attribute key is one of these names.
     */
    public static final String USER_ID_KEY = "userId";
    public static final String CLIENT_ID_KEY = "clientId";
    public static final String SURVEY_ID_KEY = "surveyId";    
    public static final String USER_KEY = "user";
    public static final String TASK_ID_KEY = "taskId";
    public static final String PANEL_ID_KEY = "panelId";    
    public static final String ONLINE_USERS_KEY = "onlineUsers";
    public static final String MEMBER_JOINED_KEY = "memberJoined";    
    public static final String RESOURCE_ID_KEY = "resourceId";
    public static final String GUIDE_TYPE_KEY = "guideType";
    public static final String CACHE_KEY = "cache";
    public static final String CHECKSUM_KEY = "checksum";
    public static final String FILE_URL_KEY = "fileUrl";
    public static final String TIME_KEY = "time";
    public static final String TYPE_KEY = "type";
    public static final String FLAG_KEY = "flag";
    public static final String LOCK_ID_KEY = "lockId";
    public static final String QUOTA_ID_KEY = "quotaId";
    public static final String QUOTA_CHANGE_VALUE_KEY = "quotaChangeValue";
    public static final String IP_ADDRESS_KEY = "ipAddress";

    /**
     * Starts false, and only markConsumed changes it.
     */
    private boolean consumed;
    
    /**
     * Serializing the event also serializes this map, so every attribute value must be
     * Serializable for the event to be written out.
     */
    private HashMap attributes;
    private int status;
    private int type;  
    private long userId;
    
    /**
     * userId keeps its default of 0 and consumed stays false; only the type and an empty attribute
     * map are set.
     */
    public ClusterEvent(int type) {
        this.type = type;
        attributes = new HashMap();
        //status == 0
    }
    
    /**
     * Sets the status.
     */
    public void setStatus(int status) {
        this.status = status;
    }
    
    /**
     * Sets the user id.
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }
    
    public Object getAttribute(Object key) {
        return attributes.get(key);
    }
    
    /**
     * Returns the status.
     */
    public int getStatus() {
        return status;
    }
     
    /** Returns the event type. */
    public int getType() {
        return type;
    }    
    
    public long getUserId() {
        return userId;
    }

    /** Returns true if the event has been marked consumed. */
    public boolean isConsumed() {
        return consumed;
    }

    public void markConsumed() {
        this.consumed = true;
    }    
        
    // Attribute methods: 
   
    public void setAttribute(Object key, Object value) {
        // A second set with the same key replaces the earlier value. A null value is stored as is,
        // so getAttribute returns null both for it and for a missing key.
        attributes.put(key, value);
    }
        
    public void removeAttribute(Object key) {
        attributes.remove(key);
    }
                
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("ClusterEvent type ");
        sb.append(type).append("(");
        // The cast assumes every attribute key is a String; any other key type makes this loop
        // throw ClassCastException. Example output: ClusterEvent type 3(surveyId=[12] ), with
        // pairs in the map's iteration order.
        for(String key : (Set<String>) attributes.keySet()) {
            Object value = attributes.get(key);
            sb.append(key).append("=[").append(value) .append("] ");            
        }
        sb.append(")"); 
        return sb.toString();
    }
    
}
