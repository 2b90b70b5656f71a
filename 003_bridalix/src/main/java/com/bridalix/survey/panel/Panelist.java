/*
 * Holds one panelist's data for a panel: identity, email and password fields, a status code,
 * counters, long-valued dates and per-attribute responses. The responses live in a LongKeyMap
 * keyed by attribute id, and each value is a PanelAttributeResponseList. The constructor creates
 * an empty map, so putAttributeResponses and getAttributeResponses work without a prior
 * setAttributeMap call. Apart from the map methods and incrementLoginCount, each member reads or
 * writes one field without validation.
 */
package com.bridalix.survey.panel;

import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.Logger;

/**
 * Class <tt>Panelist</tt> represents a panelist.
 *
 */
public class Panelist {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.panel.Panelist"); 
	
	/**
	 * These are panelist status values used by the system.
	 */
	public static final int STATUS_INACTIVE = 0;
	/**
	 * The status codes do not form a contiguous range: inactive is 0, active 1, pending 3 and
	 * locked 8. setStatus accepts any int without checking it against these values.
	 */
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_LOCKED = 8;
	/**
	 * Status of a panelist who is pending.
	 */
	public static final int STATUS_PENDING = 3;

	private String name;
	private long panelistId;
	private String email;
	private long panelId;
	private long createdDate;
	private long modifiedDate;
	private long verificationDate;
	private long passwordChangeDate;
	private long profileDate;
	private String pwChangeRequestKey;
	private int loginCount;
	private long lastSurveyDate;
	private long lastInviteDate;
	private String profileTicket;
	private String password;
	private String requestedEmail;
	private int status;
	/**
	 * Maps an attribute id to that attribute's PanelAttributeResponseList. It must be non-null for
	 * putAttributeResponses, getAttributeResponses and clearAttributes to work.
	 */
	private LongKeyMap attributeMap;
	private long loginTime;

	public long getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	/**
	 * Constructor <tt>Panelist</tt> creates an instance of this class.
	 */
	public Panelist() {
		attributeMap = new LongKeyMap();
	}

	public String getEmail() {
		return email;
	}

	public long getId() {
		return panelistId;
	}

	public String getName() {
		return name;
	}

	public void setEmail(String newEmail) {
		email = newEmail;
	}

	public void setId(long newPanelistId) {
		panelistId = newPanelistId;
	}

	public void setName(String newName) {
		name = newName;
	}

	public void putAttributeResponses(long attrId, PanelAttributeResponseList responses) {
		attributeMap.put(attrId, responses);
	}

	public PanelAttributeResponseList getAttributeResponses(long attrId) {
		// The stored value is cast back to PanelAttributeResponseList, so every value in the map
		// must be of that type. An object of another type put through getAttributeMap makes this
		// cast throw ClassCastException.
		return (PanelAttributeResponseList) attributeMap.get(attrId);
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public long getVerificationDate() {
		return verificationDate;
	}

	public long getPasswordChangeDate() {
		return passwordChangeDate;
	}

	public long getProfileDate() {
		return profileDate;
	}

	public long getModifiedDate() {
		return modifiedDate;
	}

	public LongKeyMap getAttributeMap() {
		// Returns the live map, not a copy, so changes made through it change this panelist's
		// responses.
		return attributeMap;
	}

	public void clearAttributes() {
		// Empties the current map in place, so code that got it earlier from getAttributeMap also
		// sees it empty.
		attributeMap.clear();
	}

	public long getPanelId() {
		return panelId;
	}

	public void setCreatedDate(long newCreatedDate) {
		createdDate = newCreatedDate;
	}

	public void setVerificationDate(long newVerificationDate) {
		verificationDate = newVerificationDate;
	}

	public void setPasswordChangeDate(long newPasswordChangeDate) {
		passwordChangeDate = newPasswordChangeDate;
	}

	public void setModifiedDate(long newModifiedDate) {
		modifiedDate = newModifiedDate;
	}

	public void setProfileDate(long newProfileDate) {
		profileDate = newProfileDate;
	}

	public void setAttributeMap(LongKeyMap newAttributeMap) {
		// Replaces the map outright; the previous map's entries no longer belong to this panelist.
		attributeMap = newAttributeMap;
	}

	public void setPanelId(long newPanelId) {
		panelId = newPanelId;
	}

	public String getProfileTicket() {
		return profileTicket;
	}

	public void setProfileTicket(String newProfileTicket) {
		profileTicket = newProfileTicket;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String newPassword) {
		password = newPassword;
	}

	public String getRequestedEmail() {
		return requestedEmail;
	}

	public void setRequestedEmail(String newRequestedEmail) {
		requestedEmail = newRequestedEmail;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int newStatus) {
		status = newStatus;
	}

	public String getPwChangeRequestKey() {
		return pwChangeRequestKey;
	}

	public void setPwChangeRequestKey(String pwChangeRequestKey) {
		this.pwChangeRequestKey = pwChangeRequestKey;
	}

	public int getLoginCount() {
		return loginCount;
	}

	public void setLoginCount(int loginCount) {
		this.loginCount = loginCount;
	}

	public void incrementLoginCount() {
		// This is plain int arithmetic, so once the count reaches Integer.MAX_VALUE the next call
		// wraps it to Integer.MIN_VALUE.
		this.loginCount++;
	}

	public long getLastSurveyDate() {
		return lastSurveyDate;
	}

	public void setLastSurveyDate(long lastSurveyDate) {
		this.lastSurveyDate = lastSurveyDate;
	}
	
	public long getLastInviteDate() {
		return lastInviteDate;
	}

	public void setLastInviteDate(long lastInviteDate) {
		this.lastInviteDate = lastInviteDate;
	}
}
