package com.bridalix.survey.business.invitation;

import com.bridalix.survey.util.RandomTextGenerator;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;

/**
 * Represents a recipient, that gets assigned an invitation.
 */
public class Invitee {
  /**
   * These are the status codes understood by getMessage; any other value makes it return null.
   */
  public static final int TYPE_0 = 0;
  public static final int TYPE_1 = 1;
  public static final int TYPE_2 = 2;
  public static final int TYPE_3 = 3;
  public static final int TYPE_4 = 4;
  public static final int TYPE_5 = 5;

  public static final String PANELIST_ID_KEY = "panelistId";

  public long inviteeId;
  /** Numerical identifier of the invitation to which this recipient is attached. */
  private long invitationId;
  /** The e-mail address for this invitee. */
  private String email;
  /** Descriptive name text of the invitee. */
  private String name;
  /** Invite timestamp. */
  private long inviteTime;
  /** Token identifying the invitee. */
  private String token;
  /** Status type */
  private int status;
  /** Sending attempts count */
  private int attempts;
  /** Time of sending */
  private long sentTime;
  /** Locale of invitee */
  private String locale = "";

  /**
   * This map is never null, because setAttributes replaces null with an empty map. It is raw, and
   * getAttribute casts every value to String.
   */
  private HashMap attributes = new HashMap();

  public Invitee() {
  }

  public long getInviteeId() {
    return inviteeId;
  }

  public void setInviteeId(long inviteeId) {
    this.inviteeId = inviteeId;
  }

  /**
   * Allows setting the invitation identifier.
   *
   * @param invId the identifier.
   */
  public void setInvitationId(long invId) {
    invitationId = invId;
  }

  /**
   * Allows setting the invitation e-mail address for this invitee.
   *
   * @param add the e-mail address.
   */
  public void setEmail(String add) {
    email = add;
  }

  /**
   * Allows setting the descriptive name text of this invitee.
   *
   * @param name the name text.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Allows setting the invite timestamp of this invitee.
   * @param time the invite time.
   */
  public void setInviteTime(long time) {
    inviteTime = time;
  }

  /**
   * Sets a token string used to identify this invitee.
   *
   * @param token the token string.
   */
  public void setToken(String token) {
    this.token = token;
  }

  /**
   * The value is not checked against the TYPE_ constants; any int is kept as given.
   */
  public void setStatus(int status) {
    this.status = status;
  }

  public void setAttempts(int count) {
    attempts = count;
  }

  public void setSentTime(long time) {
    sentTime = time;
  }

  /**
   * Sets the locale for an invitee.
   *
   * @param locale the locale string.
   */
  public void setLocale(String locale) {
    this.locale = locale;
  }

  /**
   * Returns the numerical identifier of the invitation to which this invitee is associated with.
   *
   * @return the identifier.
   */
  public long getInvitationId() {
    return invitationId;
  }

  /**
   * Provides access to the contact e-mail address of this invitee.
   *
   * @return the e-mail address, or null if not available.
   */
  public String getEmail() {
    return email;
  }

  /**
   * Provides access to the name text for this invitee.
   *
   * @return the name.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the invite timestamp of this invitee.
   *
   * @return the time stamp.
   */
  public long getInviteTime() {
    return inviteTime;
  }

  /**
   * Returns the token string associated with this invitee.
   *
   * @return the token string.
   */
  public String getToken() {
    return token;
  }

  public int getStatus() {
    return status;
  }

  public int getAttempts() {
    return attempts;
  }

  public long getSentTime() {
    return sentTime;
  }

  /**
   * Returns the locale set for an invitee.
   *
   * @return the locale string.
   */
  public String getLocale() {
    return locale;
  }

  /**
   * A null key is ignored, while a null value is stored as given.
   */
  public void putAttribute(String key, String value) {
    if (key != null) {
      attributes.put(key, value);
    }
  }

  public void setAttributes(HashMap attributes) {
    if (attributes != null) {
      // The given map is kept by reference, not copied, so the caller's later changes show through
      // this invitee.
      this.attributes = attributes;
    }
    else {
      this.attributes = new HashMap();
    }
  }

  /**
   * Returns null for a null key, a missing key or a key mapped to null. A non-String value placed
   * through setAttributes fails the cast here.
   */
  public String getAttribute(String key) {
    if (key != null) {
      return (String) attributes.get(key);
    }
    return null;
  }

  /**
   * Returns the live map, so changes made by the caller affect this invitee.
   */
  public HashMap getAttributes() {
    return attributes;
  }

  public boolean hasAttributes() {
    return attributes.size() > 0;
  }

  /** Generates a random token of length four and assigns that to the invitee. */
  public void generateToken() {
    // Each call replaces the token with a new four-character one.
    token = RandomTextGenerator.generateText(4);
  }


  /**
   * Compiles and formats a message related to the status type.
   *
   * @param type the type number.
   * @param address the address the message is about.
   * @return a formatted message, or null if <i>type</i> is unknown.
   */
  public static String getMessage(int type, String address) {
    // Stays null for any type outside TYPE_0 to TYPE_5, so callers must handle null.
    String out = null;

    switch (type) {
      case TYPE_0:
        out = Utilities.formatMessage(I.I_2.I(107235), address);
        break;

      case TYPE_1:
        out = Utilities.formatMessage(I.I_2.I(107259), address);
        break;

      case TYPE_2:
        out = Utilities.formatMessage(I.I_2.I(107290), address);
        break;

      case TYPE_3:
        out = Utilities.formatMessage(I.I_2.I(107319), address);
        break;

      case TYPE_4:
        out = Utilities.formatMessage(I.I_2.I(107345), address);
        break;

      case TYPE_5:
        out = Utilities.formatMessage(I.I_2.I(107375), address);
      break;
    }

    return out;
  }
}
