/*
 * Holds one recipient of an invitation: ids, name, email, the key used in links, the sent date,
 * the reminder count, a status code and free-form string attributes. InvitationUtil.replaceKeys
 * reads the id, key, name, email and reopen parameter to fill message placeholders.
 * getStatusMessage turns a status code into a localized label.
 */
package com.bridalix.survey.business.invitation;

import com.bridalix.survey.util.RandomCodeGenerator;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;

public class Invitee
{
   /**
    * Status codes kept in status; getStatusMessage maps 0 to 5 to message keys and returns null
    * for any other value.
    */
   public static final int STATUS_PENDING = 0;
   public static final int STATUS_INVITATION_SENT = 1;
   public static final int STATUS_REMINDER_SENT = 2;
   public static final int STATUS_SEND_ERROR = 3;
   public static final int STATUS_REMINDER_ERROR = 4;
   public static final int STATUS_INVALID_EMAIL = 5;
   /**
    * Attribute name for storing a panelist id through setAttribute and getAttribute.
    */
   public static final String PANELIST_ID_ATTRIBUTE = "panelistId";
   public long invitationId;
   private long inviteeId;
   private String inviteeName;
   private String inviteeEmail;
   private long sentDate;
   private String idKey;
   private int reminderCount;
   private int status;
   private long respondentId;
   private long inviteeListId;
   /**
    * Starts as an empty string, so it is non-null unless set to null.
    */
   private String reopenParam;
   /**
    * Never null: the constructor creates it, and setAttributes(null) replaces it with an empty
    * map.
    */
   private HashMap attributes;

   public Invitee()
   {
      reopenParam = "";
      attributes = new HashMap();
   }

   public long getInvitationId()
   {
      return invitationId;
   }

   public void setInvitationId(long invitationId)
   {
      this.invitationId = invitationId;
   }

   public void setInviteeId(long inviteeId)
   {
      this.inviteeId = inviteeId;
   }

   public void setInviteeName(String inviteeName)
   {
      this.inviteeName = inviteeName;
   }

   public void setInviteeEmail(String inviteeEmail)
   {
      this.inviteeEmail = inviteeEmail;
   }

   public void setSentDate(long sentDate)
   {
      this.sentDate = sentDate;
   }

   public void setIdKey(String idKey)
   {
      this.idKey = idKey;
   }

   public void setReminderCount(int reminderCount)
   {
      this.reminderCount = reminderCount;
   }

   public void setStatus(int status)
   {
      this.status = status;
   }

   public void setRespondentId(long respondentId)
   {
      this.respondentId = respondentId;
   }

   public void setReopenParam(String reopenParam)
   {
      this.reopenParam = reopenParam;
   }

   public long getInviteeId()
   {
      return inviteeId;
   }

   public String getInviteeName()
   {
      return inviteeName;
   }

   public String getInviteeEmail()
   {
      return inviteeEmail;
   }

   public long getSentDate()
   {
      return sentDate;
   }

   public String getIdKey()
   {
      return idKey;
   }

   public int getReminderCount()
   {
      return reminderCount;
   }

   public int getStatus()
   {
      return status;
   }

   public long getRespondentId()
   {
      return respondentId;
   }

   public long getInviteeListId()
   {
      return inviteeListId;
   }

   public void setInviteeListId(long inviteeListId)
   {
      this.inviteeListId = inviteeListId;
   }

   public String getReopenParam()
   {
      return reopenParam;
   }

   public void setAttribute(String name, String value)
   {
      // A null name is ignored; a null value is stored under the name.
      if(name != null)
         attributes.put(name, value);
   }

   public void setAttributes(HashMap attributes)
   {
      // Keeps the given map itself, so later changes the caller makes to it show up here.
      if(attributes != null)
         this.attributes = attributes;
      else
         this.attributes = new HashMap();
   }

   public String getAttribute(String name)
   {
      if(name != null)
         return (String)attributes.get(name);
      else
         return null;
   }

   /**
    * Returns the live map, not a copy; changes made by callers affect this invitee.
    */
   public HashMap getAttributes()
   {
      return attributes;
   }

   /**
    * True once any entry exists, including one stored with a null value.
    */
   public boolean getAttributesExist()
   {
      return attributes.size() > 0;
   }

   /**
    * Replaces the key with a new value from RandomCodeGenerator.randomCode(4); replaceKeys puts
    * this key into [KEY].
    */
   public void generateIdKey()
   {
      idKey = RandomCodeGenerator.randomCode(4);
   }

   public static String getStatusMessage(int status, String locale)
   {
      String retVal = null;
      switch(status)
      {
      case 0:
         retVal = Utilities.getMessage("invitees.status.pending", locale);
         break;

      case 1:
         retVal = Utilities.getMessage("invitees.status.invitationSent", locale);
         break;

      case 2:
         retVal = Utilities.getMessage("invitees.status.reminderSent", locale);
         break;

      case 3:
         retVal = Utilities.getMessage("invitees.status.sendError", locale);
         break;

      case 4:
         retVal = Utilities.getMessage("invitees.status.reminderError", locale);
         break;

      case 5:
         retVal = Utilities.getMessage("invitees.status.invalidEmail", locale);
         break;

      default:
         retVal = null;
         break;
      }
      return retVal;
   }
}
