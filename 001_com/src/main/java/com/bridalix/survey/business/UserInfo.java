/*
 * Serializable holder for one user's account data: id, language, timestamps, memo, email, default
 * poll style and folder, default chart attributes, a password key and a map of string attributes.
 * Both constructors seed the map with one entry whose value is the JVM's default time zone ID. So
 * getAttributesExist returns true after construction unless a caller removes entries through the
 * map that getAttributes returns.
 */
package com.bridalix.survey.business;

import java.io.Serializable;
import java.util.HashMap;
import java.util.TimeZone;

public class UserInfo implements Serializable {
	/** Käyttäjän attribuutit. */
	private HashMap attributes = new HashMap();

	/** Käyttäjän id. */
	private long userId;

	/** Kotoistus. */
	private String language = Text.StringTable.lookup(74851);

	/** Luontipäivämäärä (aikaleima). */
	private long createdDate;

	/** Viimeisin kirjautumisaika (aikaleima). */
	private long lastLogin;

	/** Memo-kenttä. */
	private String memo;

	/** Sähköpostiosoite. */
	private String email;

	/** Tutkimusten esitystyyli... */
	private String defaultPollStyle;

	/** Oletuskansio. */
	private long defaultFolder;

	/**
	 * The caller's map is stored and returned without a copy, and it stays null until set.
	 */
	private HashMap defaultChartAttributes;

	private String passwordKey;

	public UserInfo() {
		// The key comes from the string table; the zone is read once at creation, so later changes
		// to the default zone are not seen.
		this.attributes.put(
				Text.StringTable.lookup(76396),
				TimeZone.getDefault().getID());
	}

	public UserInfo(long id) {
		// Runs the no-argument constructor first so that the time zone attribute is present.
		this();

		this.userId = id;
		this.language = Text.StringTable.lookup(74851);
	}

	/** Asettaa arvon attribuutille. */
	public void setAttribute(String key, String value) {
		// Null keys are ignored; a null value is stored, and getAttribute then returns null just
		// as it does for a missing key.
		if (key != null) {
			this.attributes.put(key, value);
		}
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	public void setDefaultChartAttributes(HashMap defchartAttributes) {
		this.defaultChartAttributes = defchartAttributes;
	}

	public void setDefaultFolder(long defaultFolder) {
		this.defaultFolder = defaultFolder;
	}

	public void setDefaultPollStyle(String defaultPollStyle) {
		this.defaultPollStyle = defaultPollStyle;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLastLogin(long lastLogin) {
		this.lastLogin = lastLogin;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	/** Palauttaa attribuutin arvon. */
	public String getAttribute(String key) {
		if (key != null) {
			return (String) this.attributes.get(key);
		}

		return null;
	}

	/** Palauttaa kaikki attribuutit. */
	public HashMap getAttributes() {
		// Returns the live map, so any change a caller makes there changes this user.
		return this.attributes;
	}

	public boolean getAttributesExist() {
		return this.attributes.size() > 0;
	}

	public long getCreatedDate() {
		return this.createdDate;
	}

	public HashMap getDefaultChartAttributes() {
		return this.defaultChartAttributes;
	}

	public long getDefaultFolder() {
		return this.defaultFolder;
	}

	public String getDefaultPollStyle() {
		return this.defaultPollStyle;
	}

	public String getEmail() {
		return this.email;
	}

	public String getLanguage() {
		return this.language;
	}

	public long getLastLogin() {
		return this.lastLogin;
	}

	public String getMemo() {
		return this.memo;
	}

	public void setPasswordKey(String passwordKey) {
		this.passwordKey = passwordKey;
	}

	public String getPasswordKey() {
		return this.passwordKey;
	}


}
