package com.bridalix.survey.business.invitation;

import com.bridalix.survey.util.RandomStringUtil;
import com.bridalix.survey.util.Utilities;
import strings.StringTable;

import java.util.HashMap;

/**
 * A representation of an invitee.
 * 
 */
public class Invitee {

  /**
   * Invitee attribute ID.
   */
  public static final int ATTRIBUTE_ID = 0;
  
  /**
   * Invitee attribute first name.
   */
  public static final int ATTRIBUTE_FIRST_NAME = 1;
  
  /**
   * Invitee attribute email.
   */
  public static final int ATTRIBUTE_EMAIL = 2;
  
  /**
   * Invitee attribute group.
   */
  public static final int ATTRIBUTE_GROUP = 3;
  
  /**
   * Invitee attribute type.
   */
  public static final int ATTRIBUTE_TYPE = 4;
  
  /**
   * Invitee attribute status.
   */
  public static final int ATTRIBUTE_STATUS = 5;
  
  /**
   * Attribute key for the panelist ID.
   */
  public static final String PANELIST_ID_KEY = "panelistId";
  
  // ID of invitee.
  public long inviteeId;
  
  // ID of panelist group.
  private long groupId;
 
  // Invitee's email address.
  private String email;

  // Invitee's first name.
  private String firstName;

  // Invitee's panel ID.
  private long panelId;

  // Invitee's survey code.
  private String surveyCode;

  // Status of invitation for this invitee.
  private int status;

  // Type of the invitee.
  private int type;

  // Time of last update
  private long timestamp;

  // Last error message after failed attempt.
  private String lastError = "";
  
  // Additional invitee attributes.
  private HashMap attributes = new HashMap();

  /**
   * Numeric fields start at 0, email, first name and survey code at null, lastError at "", and
   * attributes as an empty map.
   */
  public Invitee() {
  }

  public long getInviteeId() {
    return inviteeId;
  }

  public void setInviteeId(long i) {
    inviteeId = i;
  }
  
  public void setGroupId(long i) {
    groupId = i;
  }
  
  public void setEmail(String i) {
    email = i;
  }

  public void setFirstName(String s) {
    firstName = s;
  }

  public void setPanelId(long p) {
    panelId = p;
  }

  public void setSurveyCode(String c) {
    surveyCode = c;
  }

  public void setStatus(int s) {
    status = s;
  }

  public void setType(int s) {
    type = s;
  }

  public void setTimestamp(long l) {
    timestamp = l;
  }

  public void setLastError(String s) {
    lastError = s;
  }

  public long getGroupId() {
    return groupId;
  }
  
  public String getEmail() {
    return email;
  }

  public String getFirstName() {
    return firstName;
  }

  public long getPanelId() {
    return panelId;
  }

  public String getSurveyCode() {
    return surveyCode;
  }

  public int getStatus() {
    return status;
  }

  public int getType() {
    return type;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getLastError() {
    return lastError;
  }

  /**
   * A null key is ignored. A null value is stored.
   */
  public void putAttribute(String key, String value) {
  	if (key != null)
      attributes.put(key, value);
  }
  
  /**
   * The given map is kept as is, so later changes by the caller show up here. A null argument
   * resets to an empty map, so attributes is never null.
   */
  public void setAttributes(HashMap map) {
  	if (map != null)
      attributes = map;
    else
    	attributes = new HashMap();
  }

  /**
   * A null key returns null. Values are cast to String, so a non-String value placed through
   * setAttributes throws ClassCastException here.
   */
  public String getAttribute(String key) {
    if (key != null)
      return (String)attributes.get(key);
    else 
      return null;
  }
  
  /**
   * Returns the live map, not a copy.
   */
  public HashMap getAttributes() {
    return attributes;
  }
  
  public boolean hasAttributes() {
  	return attributes.size() > 0;
  }
  
  /**
   * Generates and sets a new random survey code.
   */
  public void generateSurveyCode() {
    // Replaces any existing code. Nothing here checks the new code against other invitees.
    surveyCode = RandomStringUtil.generate(4);
  }

  /**
   * Returns the attribute (column) name of the invitee attribute as a string.
   * The attribute name is a localized string.
   * @param attribute The attribute number (see constants in this class)
   * @param locale The locale to use.
   * @return The name of the attribute depending on the locale.
   */
  public static String getAttributeName(int attribute, String locale) {
    // An attribute number outside the ATTRIBUTE_ constants matches no case and returns null.
    String attr = null;
    switch (attribute) {
      case Invitee.ATTRIBUTE_ID:
        attr = Utilities.getLocalizedString(StringTable.get(111397), locale);
        break;
      case Invitee.ATTRIBUTE_FIRST_NAME:
        attr = Utilities.getLocalizedString(StringTable.get(111421), locale);
        break;
      case Invitee.ATTRIBUTE_EMAIL:
        attr = Utilities.getLocalizedString(StringTable.get(111452), locale);
        break;
      case Invitee.ATTRIBUTE_GROUP:
        attr = Utilities.getLocalizedString(StringTable.get(111481), locale);
        break;
      case Invitee.ATTRIBUTE_TYPE:
        attr = Utilities.getLocalizedString(StringTable.get(111507), locale);
        break;
      case Invitee.ATTRIBUTE_STATUS:
        attr = Utilities.getLocalizedString(StringTable.get(111537), locale);
        break;
    }
    return attr;
  }

  
}
