package com.bridalix.survey.business;

import com.bridalix.survey.util.RandomCodeGenerator;

/**
 * Holds information about a user that will receive
 * an invitation to take a survey or vote in a poll.
 */
public class Invitee {

	private String token;
	private String key;
	/**
	 * These "" defaults hold only in the no-argument constructor; the other constructors store
	 * whatever they are given, including null.
	 */
	private String name = "";
	private String email = "";
	private long recordId;
	private String note;
	
	/**
	 * Constructs an Invitee instance.
	 *
	 * @param token a respondent token.
	 * @param key the invitee key.
	 * @param name the name of this invitee.
	 * @param email the email of this invitee.
	 */
	public Invitee(String token, String key, String name, String email) {
		// Keeps the given token and key as they are and generates neither. The other two
		// constructors generate a token, but the key stays null until generateKey is called.
		this.token = token;
		this.key = key;
		this.name = name;
		this.email = email;
		// Every constructor starts recordId at -1, so -1 means no record id has been set.
		recordId = -1L;
	}
	
	public Invitee(String name, String email) {
		this.name = name;
		this.email = email;
		recordId = -1L;
		generateToken();
	}
	
	public Invitee() {
		recordId = -1L;
		generateToken();
	}
	
	/**
	 * Sets the value of the email property.
	 *
	 * @param email a String value.
	 */
	public void setEmail(String email) {
		this.email = email;
	}
	
	/**
	 * Sets the value of the token property.
	 *
	 * @param token a String value.
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Sets the value of the key property.
	 *
	 * @param key a String value.
	 */
	public void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * Sets the value of the note property.
	 *
	 * @param note a String value.
	 */
	public void setNote(String note) {
		this.note = note;
	}
	
	/**
	 * Sets the value of the name property.
	 *
	 * @param name a String value.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Sets the value of the recordId property.
	 * 
	 * @param recordId a long value.
	 */
	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}
	
	/**
	 * Returns the value of the email property.
	 *
	 * @return a String value.
	 */
	public String getEmail() {
		return email;
	}
	
	/**
	 * Returns the value of the token property.
	 *
	 * @return a String value.
	 */
	public String getToken() {
		return token;
	}
	
	/**
	 * Returns the value of the key property.
	 *
	 * @return a String value.
	 */
	public String getKey() {
		return key;
	}
	
	/**
	 * Returns the value of the note property.
	 *
	 * @return a String value.
	 */
	public String getNote() {
		return note;
	}

	/**
	 * Returns the value of the name property.
	 *
	 * @return a String value.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the value of the recordId property.
	 * 
	 * @return a long value. 
	 */
	public long getRecordId() {
		return recordId;
	}
	
	/**
	 * Overwrites any existing token with a new random code. Nothing here checks it against other
	 * invitees' tokens.
	 */
	public void generateToken() {
		token = RandomCodeGenerator.randomCode(6);
	}
	
	/**
	 * Overwrites any existing key with a new random code. Nothing here checks it against other
	 * invitees' keys.
	 */
	public void generateKey() {
		key = RandomCodeGenerator.randomCode(6);
	}
	
}
