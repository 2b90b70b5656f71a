/*
 * Holds per-session survey state in mutable fields with plain getters and setters and no checks.
 * The only constructor sets nine fields; the rest start at Java defaults (null, 0, false) until a
 * setter is called. Maps are stored and returned as the same references, so a caller changing a
 * returned map changes this state.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.User;

import java.util.HashMap;
import java.util.Map;

import strings.StringTable;

public class SurveySessionState {
	/**
	 * This initial value and the ones for properties, language, position, active, enabled,
	 * visible, finished and timestamp are always replaced by the constructor.
	 */
	private int index = -1;
	private HashMap properties = new HashMap();
	private int count;
	private Respondent entry;
	private boolean visible = false;
	private String url;
	private SurveyProxy page;
	private String label;
	private String description;
	private String title;
	private long startTime;
	private long endTime;
	private String language = StringTable.get(518879);
	private long size;
	private boolean active = true;
	private int position = -1;
	private User user;
	private Map values;
	private boolean enabled = false;
	private HashMap answers;
	private String token;
	private boolean finished = false;
	private long timestamp = 0L;
	private CookieStore cookieStore;

	/**
	 * A null properties argument is stored as is, replacing the field's empty map.
	 */
	public SurveySessionState(int index, HashMap properties, long timestamp, boolean enabled, boolean visible,
			String language, int position, boolean active, boolean finished) {
		this.index = index;
		this.properties = properties;
		this.timestamp = timestamp;
		this.enabled = enabled;
		this.visible = visible;
		this.language = language;
		this.position = position;
		this.active = active;
		this.finished = finished;
	}

	/**
	 * Stays null until setValues is called.
	 */
	public Map getValues() {
		return this.values;
	}

	public void setValues(Map values) {
		this.values = values;
	}

	public int getIndex() {
		return this.index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Returns the stored map itself, not a copy.
	 */
	public HashMap getProperties() {
		return this.properties;
	}

	public void setProperties(HashMap properties) {
		this.properties = properties;
	}

	public int getCount() {
		return this.count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Respondent getEntry() {
		return this.entry;
	}

	public void setEntry(Respondent entry) {
		this.entry = entry;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public long getEndTime() {
		return this.endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getSize() {
		return this.size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getLanguage() {
		return this.language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public SurveyProxy getPage() {
		return this.page;
	}

	public void setPage(SurveyProxy page) {
		this.page = page;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public User getUser() {
		return this.user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getPosition() {
		return this.position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isFinished() {
		return this.finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	/**
	 * Null until setAnswers is called.
	 */
	public HashMap getAnswers() {
		return this.answers;
	}

	public void setAnswers(HashMap answers) {
		this.answers = answers;
	}

	public String getToken() {
		return this.token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Null until a store is set; callers that read or write cookies through it need setCookieStore
	 * first.
	 */
	public CookieStore getCookieStore() {
		return this.cookieStore;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}
}
