/*
 * Holds a survey's descriptive fields, timing values, contact and host details, status and session
 * id, plus a map from long page id to ValueList. Pages go in through putPage and come out through
 * getPage, or the whole map can be read, replaced or cleared. No field is checked against another,
 * so status need not match the STATE_ values and the times need not be ordered.
 */
package app.notify;

import com.bridalix.survey.util.LongKeyMap;

public class SurveyInfo {


	public static int STATE_OPEN = 0;
	public static int STATE_CLOSED = 1;


	public static final int DEFAULT_PAGE_LIMIT = 6;
	private String code;
	private long ownerId;

	private String label;
	private long openTime;
	private long closeTime;
	private long lastModified;
	private long duration;
	private long deadline;
	/**
	 * Starts as an empty map; getPages hands out this same object, so changes through the returned
	 * map, or clearPages, are seen by every holder of it.
	 */
	private LongKeyMap pages = new LongKeyMap();
	private String email;
	private String url;
	private String host;
	private int status;
	private long sessionId;


	public long getSessionId() {
		return sessionId;
	}


	public void setSessionId(long newSessionId) {
		sessionId = newSessionId;
	}


	public String getLabel() {
		return label;
	}


	public long getOwnerId() {
		return ownerId;
	}


	public String getCode() {
		return code;
	}


	public void setLabel(String newLabel) {
		label = newLabel;
	}


	public void setOwnerId(long newOwnerId) {
		ownerId = newOwnerId;
	}


	public void setCode(String newCode) {
		code = newCode;
	}


	public void putPage(long id, ValueList page) {
		pages.put(id, page);
	}


	public ValueList getPage(long id) {
		// Casts whatever the map holds for the id to ValueList; putPage only ever stores
		// ValueList, but a map installed through setPages is not checked.
		return (ValueList) pages.get(id);
	}


	public long getCloseTime() {
		return closeTime;
	}


	public long getDuration() {
		return duration;
	}


	public long getDeadline() {
		return deadline;
	}


	public long getLastModified() {
		return lastModified;
	}


	public LongKeyMap getPages() {
		return pages;
	}


	public void clearPages() {
		pages.clear();
	}


	public long getOpenTime() {
		return openTime;
	}


	public void setCloseTime(long newCloseTime) {
		closeTime = newCloseTime;
	}


	public void setDuration(long newDuration) {
		duration = newDuration;
	}


	public void setDeadline(long newDeadline) {
		deadline = newDeadline;
	}


	public void setLastModified(long newLastModified) {
		lastModified = newLastModified;
	}


	public void setPages(LongKeyMap newPages) {
		pages = newPages;
	}


	public void setOpenTime(long newOpenTime) {
		openTime = newOpenTime;
	}


	public String getEmail() {
		return email;
	}


	public void setEmail(String newEmail) {
		email = newEmail;
	}


	public String getUrl() {
		return url;
	}


	public void setUrl(String newUrl) {
		url = newUrl;
	}


	public String getHost() {
		return host;
	}


	public void setHost(String newHost) {
		host = newHost;
	}


	public int getStatus() {
		return status;
	}


	public void setStatus(int newStatus) {
		status = newStatus;
	}

}
