package com.bridalix.survey.plugin.api;

import java.util.HashMap;
import java.util.Iterator;

/**
 * An Invitee object represents an invitee
 */
public class Invitee
{
  /**
   * Status values returned by getStatus.
   */
  public final static int INVITATION_PENDING = 0;
  public final static int INVITATION_SENT = 1;
  public final static int REMINDER_SENT = 2;
  public final static int INVITATION_SEND_ERROR = 3;
  public final static int REMINDER_ERROR = 4;
  public final static int INVALID_EMAIL_ADDRESS = 5;

  private long invitationId;
  private long surveyId;
  private long inviteeId;
  private String inviteeName;
  private String inviteeEmail;
  private long sentDate;
  private int reminderCount;
  private int status;
  private long respondentId;
  private String idKey;
  private HashMap attributes;


  protected Invitee(long surveyId, long inviteeId) {
    this.surveyId = surveyId;
    this.inviteeId = inviteeId;
    attributes = new HashMap();
  }

  protected Invitee(long surveyId, long invitationId, long inviteeId) {
    this.surveyId = surveyId;
    this.invitationId = invitationId;
    this.inviteeId = inviteeId;
    attributes = new HashMap();
  }

  protected Invitee(long surveyId, long invitationId, long inviteeId, String inviteeName, String inviteeEmail) {
    this.surveyId = surveyId;
    this.invitationId = invitationId;
    this.inviteeId = inviteeId;
    this.inviteeName = inviteeName;
    this.inviteeEmail = inviteeEmail;
    attributes = new HashMap();
  }

  protected void setInviteeName(String inviteeName) {
    this.inviteeName = inviteeName;
  }

  protected void setInviteeEmail(String inviteeEmail) {
    this.inviteeEmail = inviteeEmail;
  }

  /**
   * Returns the invitee's ID key.
   */
  public String getIdKey() {
    return idKey;
  }

  /**
   * Returns the invitationId.
   */
  public long getInvitationId() {
    return invitationId;
  }

  /**
   * Returns the Id of the survey that owns this invitee.
   */
  public long getSurveyId() {
    return surveyId;
  }

  /**
   * Returns the inviteeId.
   */
  public long getInviteeId() {
    return inviteeId;
  }

  /**
   * Returns the Invitee name.
   */
  public String getInviteeName() {
    return inviteeName;
  }

  /**
   * Returns the Invitee Email.
   */
  public String getInviteeEmail() {
    return inviteeEmail;
  }

  /**
   * Returns latest invitation mail send date.
   */
  public long getSentDate() {
    return sentDate;
  }

  /**
   * Returns the current number of the reminders sent to this invitee.
   */
  public int getReminderCount() {
    return reminderCount;
  }

  /**
   * The current status of the invitee, one of INVITATION_PENDING, INVITATION_SENT,
   * REMINDER_SENT, INVITATION_SEND_ERROR, REMINDER_ERROR or INVALID_EMAIL_ADDRESS.
   */
  public int getStatus() {
    return status;
  }

  /**
   * Returns the ID of the respondent associated with this invitee.
   */
  public long getRespondentId() {
    return respondentId;
  }

  /**
   * Sets an attribute on this object.
   * @param name
   * @param value
   */
  protected void setAttribute(String name, String value) {
    // A null name is silently ignored. A null value is stored.
    if (name != null) {
      attributes.put(name, value);
    }
  }

  /**
   * Returns the attribute with the given name, or null if the name is null.
   */
  public String getAttribute(String name) {
    if (name != null) {
      return (String) attributes.get(name);
    }
    return null;
  }

  /**
   * Returns a HashMap with all attribute names mapped to their values.
   */
  public HashMap getAttributes() {
    // Returns the internal map itself, so changes to it change this invitee.
    return attributes;
  }

  /**
   * surveyId and inviteeId keep their constructor values. Attributes are added to the existing map
   * and never cleared. idKey is replaced only when the source has one.
   */
  protected void copy(com.bridalix.survey.business.invitation.Invitee invitee) {
    invitationId = invitee.getInvitationId();
    inviteeName = copyString(invitee.getInviteeName());
    inviteeEmail = copyString(invitee.getInviteeEmail());
    sentDate = invitee.getSentDate();
    reminderCount = invitee.getReminderCount();
    status = invitee.getStatus();
    respondentId = invitee.getRespondentId();
    if (invitee.getIdKey() != null) {
      idKey = copyString(invitee.getIdKey());
    }
    if (invitee.getAttributesExist()) {
      HashMap attrs = invitee.getAttributes();
      Iterator i = attrs.keySet().iterator();
      while (i.hasNext()) {
        String key = (String) i.next();
        attributes.put(copyString(key), copyString((String) attrs.get(key)));
      }
    }
  }

  /**
   * Makes a new String instance so this object shares no string objects with the business invitee.
   */
  private String copyString(String s) {
    if (s == null) {
      return null;
    }
    return new String(s);
  }
}
