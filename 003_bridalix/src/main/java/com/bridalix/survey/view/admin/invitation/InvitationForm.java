package com.bridalix.survey.view.admin.invitation;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Form bean class for java invitation related screen.
 */

public class InvitationForm extends AdminActionForm
{

  private long surveyId;
  private String surveyName = "";
  private long invitationId;
  private String invitationName = "";

  private String fromName = "";
  private String fromEmail = "";

  /**
   * Schedule dates are kept as text and start null, unlike the names, subjects and messages, which
   * start as empty strings. The five reminders repeat the invitation's fields, and the same digit
   * ties them together: planned date, sent date, millisecond value, enabled flag and date-range
   * message.
   */
  private String invitationDate;
  private String reminder1Date;
  private String reminder2Date;
  private String reminder3Date;
  private String reminder4Date;
  private String reminder5Date;

  // next invitation entities
  private String invitationSentDate;
  private String reminder1SentDate;
  private String reminder2SentDate;
  private String reminder3SentDate;
  private String reminder4SentDate;
  private String reminder5SentDate;

  /**
   * Millisecond counterparts of the schedule dates. As long fields they read 0 until set, so an
   * unset value looks the same as an explicit zero time.
   */
  private long localInvDateMillisec;
  private long localRem1DateMillisec;
  private long localRem2DateMillisec;
  private long localRem3DateMillisec;
  private long localRem4DateMillisec;
  private long localRem5DateMillisec;
   

  /**
   * Every date starts enabled, so on a fresh form all six dates can be edited until a setter turns
   * one off.
   */
  private boolean invitationDateEnabled = true;
  private boolean reminder1DateEnabled = true;
  private boolean reminder2DateEnabled = true;
  private boolean reminder3DateEnabled = true;
  private boolean reminder4DateEnabled = true;
  private boolean reminder5DateEnabled = true;

  /**
   * One date-range message per schedule date. Each stays null until it is set.
   */
  private String invitationDateInDateRangeMsg;
  private String reminder1DateInDateRangeMsg;
  private String reminder2DateInDateRangeMsg;
  private String reminder3DateInDateRangeMsg;
  private String reminder4DateInDateRangeMsg;
  private String reminder5DateInDateRangeMsg;

  /**
   * Starts false until set.
   */
  private boolean remindIncompleteOn;

  private String invitationSubject = "";

  private String invitationMessage = "";
  private String reminderSubject = "";
  private String reminderMessage = "";
  private String lastReminderSubject = "";
  private String lastReminderMessage = "";
  private String contentType = "";
  private long taskId;
  private String datePattern;
  private String calendarDateFormat;
  private String status;
  private String customId;
  /**
   * Paging defaults are 50 rows per page from offset 0. InviteeForm starts its from value at 1
   * instead, so the two forms do not share a first value.
   */
  private int range = 50;
  private int from = 0;
  private long total;
  private boolean disableAllFields;
  /**
   * The constructor fills this list with two fixed entries.
   */
  private ArrayList contentTypeList;
  TableBean invitationTable;

  // warning texts

  private String warningInvitationText;
  private String warningReminderText;
  private String warningLastReminderText;
  private String warningContinue1;
  private String warningContinue2;

  /**
   * Nothing here keeps inviteesResponded or inviteesWithError at or below inviteesTotal. The
   * setters store whatever value they are given.
   */
  private long inviteesTotal;
  private long inviteesResponded;
  private long inviteesWithError;
  private int importThreadsActive;

  private String statusImage;
  private String statusImageAlt;
  private String statusText;
  private String statusLink;

  private String nextScreen;

  private String statusLock;
  private boolean isLockedByAnotherUser;
  private boolean isStatusUnlockEnabled;
  private String statusLockedBy;

  /**
   * These flags start true, so a fresh form reports the survey id and every placeholder as
   * present. Anything that reacts to a false value only sees it after a setter has cleared the
   * flag.
   */
  private boolean hasSurveyIdInInvitationMessageURL = true;
  private boolean hasSurveyIdInReminderMessageURL = true;
  private boolean hasSurveyIdInLastReminderMessageURL = true;
  private boolean hasKeyPlaceholderInInvitationMessage = true;
  private boolean hasKeyPlaceholderInReminderMessage = true;
  private boolean hasKeyPlaceholderInLastReminderMessage = true;
  private boolean hasIdPlaceholderInInvitationMessage = true;
  private boolean hasIdPlaceholderInReminderMessage = true;
  private boolean hasIdPlaceholderInLastReminderMessage = true;

  /**
   * Because the getter is named getIs..., the bean property is isLockedByAnotherUser, "is" prefix
   * included. Page references must use that full name, and the same holds for
   * isStatusUnlockEnabled below.
   */
  public boolean getIsLockedByAnotherUser()
  {
    return isLockedByAnotherUser;
  }

  public void setIsLockedByAnotherUser(boolean isLockedByAnot)
  {
    isLockedByAnotherUser = isLockedByAnot;
  }

  public boolean getIsStatusUnlockEnabled()
  {
    return isStatusUnlockEnabled;
  }

  public void setIsStatusUnlockEnabled(boolean isUnEnabled)
  {
    isStatusUnlockEnabled = isUnEnabled;
  }

  public String getStatusLockedBy()
  {
    return statusLockedBy;
  }

  public void setStatusLockedBy(String statusLBy)
  {
    statusLockedBy = statusLBy;
  }

  public String getStatusLock()
  {
    return statusLock;
  }

  public void setStatusLock(String statusL)
  {
    statusLock = statusL;
  }

  /**
   * Holds "surveyId" and "invitationId" as decimal strings; for example, setSurveyId(42) stores
   * "42". The map starts empty, so neither key exists until its setter runs, even though the long
   * fields already read 0.
   */
  private Map urlParams = new HashMap();

  /**
   * Getter for the map holding the surveyId and invitationId parameters.
   * 
   * @return Map of surveyId and invitationId.
   * 
   */
  public Map getSurveyInvitationId()
  {

    // Returns the live map, not a copy, so changes made through it reach this form.
    return urlParams;
  }


  public void setSurveyInvitationId(Map invitationId)
  {

    // The given map replaces the current one without being copied. Entries written earlier by
    // setSurveyId or setInvitationId are lost unless the new map already holds them. Later setter
    // calls write into the caller's map. If null is passed, those setters then throw
    // NullPointerException.
    urlParams = invitationId;
  }


  /**
   * Getter for property statusImage.
   * 
   * @return Value of property statusImage.
   */
  public String getStatusImage()
  {

    return this.statusImage;
  }


  /**
   * Setter for property statusImage.
   * 
   * @param status The statusImage to set.
   */
  public void setStatusImage(String status)
  {

    this.statusImage = status;
  }


  /**
   * Getter for property statusLink.
   * 
   * @return Value of property statusLink.
   */
  public String getStatusLink()
  {

    return this.statusLink;
  }


  /**
   * Setter for property statusLink.
   * 
   * @param link The statusLink to set.
   */
  public void setStatusLink(String link)
  {

    this.statusLink = link;
  }


  /**
   * Getter for property statusText.
   * 
   * @return Value of property statusText.
   */
  public String getStatusText()
  {

    return this.statusText;
  }


  /**
   * Setter for property statusText.
   * 
   * @param text The statusText to set.
   */
  public void setStatusText(String text)
  {

    this.statusText = text;
  }


  /**
   * Constructor
   */
  public InvitationForm()
  {
    // Two content-type choices in a fixed order, plain text first, then HTML. contentType itself
    // starts as "" and matches neither until it is set.
    contentTypeList = new ArrayList();

    ResourceBean bean = new ResourceBean();
    bean.setResourceName("text/plain");
    contentTypeList.add(bean);

    ResourceBean bean1 = new ResourceBean();
    bean1.setResourceName("text/html");
    contentTypeList.add(bean1);
  }


  /**
   * Getter for property contentType.
   * 
   * @return Value of property contentType.
   */
  public String getContentType()
  {

    return this.contentType;
  }


  /**
   * Getter for property customId.
   * 
   * @return Value of property customId.
   */
  public String getCustomId()
  {

    return this.customId;
  }


  /**
   * Getter for property datePattern.
   * 
   * @return Value of property datePattern.
   */
  public String getDatePattern()
  {

    return this.datePattern;
  }


  /**
   * Getter for property from.
   * 
   * @return Value of property from.
   */
  public int getFrom()
  {

    return this.from;
  }


  /**
   * Getter for property fromEmail.
   * 
   * @return Value of property fromEmail.
   */
  public String getFromEmail()
  {

    return this.fromEmail;
  }


  /**
   * Getter for property fromName.
   * 
   * @return Value of property fromName.
   */
  public String getFromName()
  {

    return this.fromName;
  }


  /**
   * Getter for property invitationDate.
   * 
   * @return Value of property invitationDate.
   */
  public String getInvitationDate()
  {

    return this.invitationDate;
  }


  /**
   * Getter for property invitationId.
   * 
   * @return Value of property invitationId.
   */
  public long getInvitationId()
  {

    return this.invitationId;
  }


  /**
   * Getter for property invitationMessage.
   * 
   * @return Value of property invitationMessage.
   */
  public String getInvitationMessage()
  {

    return this.invitationMessage;
  }


  /**
   * Getter for property invitationName.
   * 
   * @return Value of property invitationName.
   */
  public String getInvitationName()
  {

    return this.invitationName;
  }


  /**
   * Getter for property invitationSubject.
   * 
   * @return Value of property invitationSubject.
   */
  public String getInvitationSubject()
  {

    return this.invitationSubject;
  }


  /**
   * Getter for property range.
   * 
   * @return Value of property range.
   */
  public int getRange()
  {

    return this.range;
  }


  /**
   * Getter for property reminderMessage.
   * 
   * @return Value of property reminderMessage.
   */
  public String getReminderMessage()
  {

    return this.reminderMessage;
  }


  /**
   * Getter for property reminderSubject.
   * 
   * @return Value of property reminderSubject.
   */
  public String getReminderSubject()
  {

    return this.reminderSubject;
  }


  /**
   * Getter for property status.
   * 
   * @return Value of property status.
   */
  public String getStatus()
  {

    return this.status;
  }


  /**
   * Getter for property surveyId.
   * 
   * @return Value of property surveyId.
   */
  public long getSurveyId()
  {

    return this.surveyId;
  }


  /**
   * Getter for property surveyName.
   * 
   * @return Value of property surveyName.
   */
  public String getSurveyName()
  {

    return this.surveyName;
  }


  /**
   * Getter for property taskId.
   * 
   * @return Value of property taskId.
   */
  public long getTaskId()
  {

    return this.taskId;
  }


  /**
   * Getter for property total.
   * 
   * @return Value of property total.
   */
  public long getTotal()
  {

    return this.total;
  }


  /**
   * Setter for property contentType.
   * 
   * @param contentType The contentType to set.
   */
  public void setContentType(String contentType)
  {

    this.contentType = contentType;
  }


  /**
   * Setter for property customId.
   * 
   * @param customId The customId to set.
   */
  public void setCustomId(String customId)
  {

    this.customId = customId;
  }


  /**
   * Setter for property datePattern.
   * 
   * @param datePattern The datePattern to set.
   */
  public void setDatePattern(String datePattern)
  {

    this.datePattern = datePattern;
  }


  /**
   * Setter for property from.
   * 
   * @param from The from to set.
   */
  public void setFrom(int from)
  {

    this.from = from;
  }


  /**
   * Setter for property fromEmail.
   * 
   * @param fromEmail The fromEmail to set.
   */
  public void setFromEmail(String fromEmail)
  {

    this.fromEmail = fromEmail;
  }


  /**
   * Setter for property fromName.
   * 
   * @param fromName The fromName to set.
   */
  public void setFromName(String fromName)
  {

    this.fromName = fromName;
  }


  /**
   * Setter for property invitationDate.
   * 
   * @param invitationDate The invitationDate to set.
   */
  public void setInvitationDate(String invitationDate)
  {

    this.invitationDate = invitationDate;
  }


  /**
   * Setter for property invitationId.
   * 
   * @param invitationId The invitationId to set.
   */
  public void setInvitationId(long invitationId)
  {

    this.invitationId = invitationId;
    // Keeps the map in step with the field. "" + invitationId renders the long in decimal: 1234
    // becomes "1234" and -1 becomes "-1". The key is overwritten on each call, so only the latest
    // id is kept.
    this.urlParams.put("invitationId", "" + invitationId);
  }


  /**
   * Setter for property invitationMessage.
   * 
   * @param invitationMessage The invitationMessage to set.
   */
  public void setInvitationMessage(String invitationMessage)
  {

    this.invitationMessage = invitationMessage;
  }


  /**
   * Setter for property invitationName.
   * 
   * @param invitationName The invitationName to set.
   */
  public void setInvitationName(String invitationName)
  {

    this.invitationName = invitationName;
  }


  /**
   * Setter for property invitationSubject.
   * 
   * @param invitationSubject The invitationSubject to set.
   */
  public void setInvitationSubject(String invitationSubject)
  {

    this.invitationSubject = invitationSubject;
  }


  /**
   * Setter for property range.
   * 
   * @param range The range to set.
   */
  public void setRange(int range)
  {

    this.range = range;
  }


  /**
   * Getter for property lastReminderMessage.
   * 
   * @return Value of property lastReminderMessage.
   */
  public String getLastReminderMessage()
  {

    return this.lastReminderMessage;
  }


  /**
   * Getter for property lastReminderSubject.
   * 
   * @return Value of property lastReminderSubject.
   */
  public String getLastReminderSubject()
  {

    return this.lastReminderSubject;
  }


  /**
   * Setter for property lastReminderMessage.
   * 
   * @param lastReminderMessage New value of property lastReminderMessage.
   */
  public void setLastReminderMessage(String lastReminderMessage)
  {

    this.lastReminderMessage = lastReminderMessage;
  }


  /**
   * Setter for property lastReminderSubject.
   * 
   * @param lastReminderSubject New value of property lastReminderSubject.
   */
  public void setLastReminderSubject(String lastReminderSubject)
  {

    this.lastReminderSubject = lastReminderSubject;
  }


  /**
   * Setter for property reminderMessage.
   * 
   * @param reminderMessage The reminderMessage to set.
   */
  public void setReminderMessage(String reminderMessage)
  {

    this.reminderMessage = reminderMessage;
  }


  /**
   * Setter for property reminderSubject.
   * 
   * @param reminderSubject The reminderSubject to set.
   */
  public void setReminderSubject(String reminderSubject)
  {

    this.reminderSubject = reminderSubject;
  }


  /**
   * Setter for property status.
   * 
   * @param status The status to set.
   */
  public void setStatus(String status)
  {

    this.status = status;
  }


  /**
   * Setter for property surveyId.
   * 
   * @param surveyId The surveyId to set.
   */
  public void setSurveyId(long surveyId)
  {

    this.surveyId = surveyId;
    // Mirrors surveyId into the map the same way. A later setSurveyInvitationId call swaps the
    // map, and this entry is gone from the new map unless that map already has it.
    this.urlParams.put("surveyId", "" + surveyId);
  }


  /**
   * Setter for property surveyName.
   * 
   * @param surveyName The surveyName to set.
   */
  public void setSurveyName(String surveyName)
  {

    this.surveyName = surveyName;
  }


  /**
   * Setter for property taskId.
   * 
   * @param taskId The taskId to set.
   */
  public void setTaskId(long taskId)
  {

    this.taskId = taskId;
  }


  /**
   * Setter for property total.
   * 
   * @param total The total to set.
   */
  public void setTotal(long total)
  {

    this.total = total;
  }


  /**
   * Getter for property invitationTable.
   * 
   * @return Value of property invitationTable.
   */
  public TableBean getInvitationTable()
  {

    return this.invitationTable;
  }


  /**
   * Setter for property invitationTable.
   * 
   * @param invitationTable The invitationTable to set.
   */
  public void setInvitationTable(TableBean invitationTable)
  {

    this.invitationTable = invitationTable;
  }


  /**
   * Getter for property reminder1Date.
   * 
   * @return Value of property reminder1Date.
   */
  public String getReminder1Date()
  {

    return this.reminder1Date;
  }


  /**
   * Getter for property reminder2Date.
   * 
   * @return Value of property reminder2Date.
   */
  public String getReminder2Date()
  {

    return this.reminder2Date;
  }


  /**
   * Getter for property reminder3Date.
   * 
   * @return Value of property reminder3Date.
   */
  public String getReminder3Date()
  {

    return this.reminder3Date;
  }


  /**
   * Getter for property reminder4Date.
   * 
   * @return Value of property reminder4Date.
   */
  public String getReminder4Date()
  {

    return this.reminder4Date;
  }


  /**
   * Setter for property reminder1Date.
   * 
   * @param reminder1Date The reminder1Date to set.
   */
  public void setReminder1Date(String reminder1Date)
  {

    this.reminder1Date = reminder1Date;
  }


  /**
   * Setter for property reminder2Date.
   * 
   * @param reminder2Date The reminder2Date to set.
   */
  public void setReminder2Date(String reminder2Date)
  {

    this.reminder2Date = reminder2Date;
  }


  /**
   * Setter for property reminder3Date.
   * 
   * @param reminder3Date The reminder3Date to set.
   */
  public void setReminder3Date(String reminder3Date)
  {

    this.reminder3Date = reminder3Date;
  }


  /**
   * Setter for property reminder4Date.
   * 
   * @param reminder4Date The reminder4Date to set.
   */
  public void setReminder4Date(String reminder4Date)
  {

    this.reminder4Date = reminder4Date;
  }


  /**
   * Getter for property contentTypeList.
   * 
   * @return Value of property contentTypeList.
   */
  public ArrayList getContentTypeList()
  {

    // Returns the live list. Adding to or removing from it changes the choices this form offers.
    return this.contentTypeList;
  }


  /**
   * Getter for property disableAllFields.
   * 
   * @return Value of property disableAllFields.
   */
  public boolean isDisableAllFields()
  {

    return this.disableAllFields;
  }


  /**
   * Setter for property contentTypeList.
   * 
   * @param contentTypeList New value of property contentTypeList.
   */
  public void setContentTypeList(ArrayList contentTypeList)
  {

    // Replaces the constructor's two entries entirely. Null is stored as given.
    this.contentTypeList = contentTypeList;
  }


  /**
   * Setter for property disableAllFields.
   * 
   * @param disableAllFields New value of property disableAllFields.
   */
  public void setDisableAllFields(boolean disableAllFields)
  {

    this.disableAllFields = disableAllFields;
  }


  /**
   * Getter for property calendarDateFormat
   * 
   * @return Value of property calendarDateFormat
   */
  public String getCalendarDateFormat()
  {

    return this.calendarDateFormat;
  }


  /**
   * Setter for property calendarDateFormat
   * 
   * @param calendarDateFormat The calendarDateFormat to set.
   */
  public void setCalendarDateFormat(String calendarDateFormat)
  {

    this.calendarDateFormat = calendarDateFormat;
  }


  /**
   * Getter for property reminder5Date
   * 
   * @return Value of property reminder5Date
   */
  public String getReminder5Date()
  {

    return this.reminder5Date;
  }


  /**
   * Setter for property reminder5Date
   * 
   * @param reminder5Date The reminder5Date to set.
   */
  public void setReminder5Date(String reminder5Date)
  {

    this.reminder5Date = reminder5Date;
  }


  /**
   * @return Returns the warningContinue1.
   */
  public String getWarningContinue1()
  {

    return this.warningContinue1;
  }


  /**
   * @return Returns the warningContinue2.
   */
  public String getWarningContinue2()
  {

    return this.warningContinue2;
  }


  /**
   * @return Returns the warningInvitationText.
   */
  public String getWarningInvitationText()
  {

    return this.warningInvitationText;
  }


  /**
   * @return Returns the warningReminderText.
   */
  public String getWarningReminderText()
  {

    return this.warningReminderText;
  }


  /**
   * @param warningContinue1 The warningContinue1 to set.
   */
  public void setWarningContinue1(String warningContinue1)
  {

    this.warningContinue1 = warningContinue1;
  }


  /**
   * @param warningContinue2 The warningContinue2 to set.
   */
  public void setWarningContinue2(String warningContinue2)
  {

    this.warningContinue2 = warningContinue2;
  }


  /**
   * @param warningInvitationText The warningInvitationText to set.
   */
  public void setWarningInvitationText(String warningInvitationText)
  {

    this.warningInvitationText = warningInvitationText;
  }


  /**
   * @param warningReminderText The warningReminderText to set.
   */
  public void setWarningReminderText(String warningReminderText)
  {

    this.warningReminderText = warningReminderText;
  }


  public String getWarningLastReminderText()
  {

    return warningLastReminderText;
  }


  public void setWarningLastReminderText(String warningLastRemText)
  {

    warningLastReminderText = warningLastRemText;
  }


  public int getImportThreadsActive()
  {

    return importThreadsActive;
  }


  public long getInviteesResponded()
  {

    return inviteesResponded;
  }


  public long getInviteesTotal()
  {

    return inviteesTotal;
  }


  public long getInviteesWithError()
  {

    return inviteesWithError;
  }


  public void setImportThreadsActive(int importThreadsActive)
  {

    this.importThreadsActive = importThreadsActive;
  }


  public void setInviteesResponded(long inviteesResponded)
  {

    this.inviteesResponded = inviteesResponded;
  }


  public void setInviteesTotal(long inviteesTotal)
  {

    this.inviteesTotal = inviteesTotal;
  }


  public void setInviteesWithError(long inviteesWithError)
  {

    this.inviteesWithError = inviteesWithError;
  }


  public String getReminder1DateInDateRangeMsg()
  {

    return reminder1DateInDateRangeMsg;
  }


  public String getReminder2DateInDateRangeMsg()
  {

    return reminder2DateInDateRangeMsg;
  }


  public String getReminder3DateInDateRangeMsg()
  {

    return reminder3DateInDateRangeMsg;
  }


  public String getReminder4DateInDateRangeMsg()
  {

    return reminder4DateInDateRangeMsg;
  }


  public String getReminder5DateInDateRangeMsg()
  {

    return reminder5DateInDateRangeMsg;
  }


  public void setReminder1DateInDateRangeMsg(String reminder1DateInDateRangeMsg)
  {

    this.reminder1DateInDateRangeMsg = reminder1DateInDateRangeMsg;
  }


  public void setReminder2DateInDateRangeMsg(String reminder2DateInDateRangeMsg)
  {

    this.reminder2DateInDateRangeMsg = reminder2DateInDateRangeMsg;
  }


  public void setReminder3DateInDateRangeMsg(String reminder3DateInDateRangeMsg)
  {

    this.reminder3DateInDateRangeMsg = reminder3DateInDateRangeMsg;
  }


  public void setReminder4DateInDateRangeMsg(String reminder4DateInDateRangeMsg)
  {

    this.reminder4DateInDateRangeMsg = reminder4DateInDateRangeMsg;
  }


  public void setReminder5DateInDateRangeMsg(String reminder5DateInDateRangeMsg)
  {

    this.reminder5DateInDateRangeMsg = reminder5DateInDateRangeMsg;
  }


  /**
   * @return Returns the invitationDateInDateRangeMsg.
   */
  public String getInvitationDateInDateRangeMsg()
  {

    return this.invitationDateInDateRangeMsg;
  }


  /**
   * @param invitationDateInDateRange The invitationDateInDateRangeMsg to set.
   */
  public void setInvitationDateInDateRangeMsg(String invitationDateInDateRange)
  {

    this.invitationDateInDateRangeMsg = invitationDateInDateRange;
  }


  /**
   * @return Returns the invitationDateEnabled.
   */
  public boolean getInvitationDateEnabled()
  {

    return this.invitationDateEnabled;
  }


  /**
   * @param invitationDateEnabled The invitationDateEnabled to set.
   */
  public void setInvitationDateEnabled(boolean invitationDateEnabled)
  {

    this.invitationDateEnabled = invitationDateEnabled;
  }


  /**
   * @return Returns the reminder1DateEnabled.
   */
  public boolean getReminder1DateEnabled()
  {

    return this.reminder1DateEnabled;
  }


  /**
   * @param reminder1DateEnabled The reminder1DateEnabled to set.
   */
  public void setReminder1DateEnabled(boolean reminder1DateEnabled)
  {

    this.reminder1DateEnabled = reminder1DateEnabled;
  }


  /**
   * @return Returns the reminder2DateEnabled.
   */
  public boolean getReminder2DateEnabled()
  {

    return this.reminder2DateEnabled;
  }


  /**
   * @param reminder2DateEnabled The reminder2DateEnabled to set.
   */
  public void setReminder2DateEnabled(boolean reminder2DateEnabled)
  {

    this.reminder2DateEnabled = reminder2DateEnabled;
  }


  /**
   * @return Returns the reminder3DateEnabled.
   */
  public boolean getReminder3DateEnabled()
  {

    return this.reminder3DateEnabled;
  }


  /**
   * @param reminder3DateEnabled The reminder3DateEnabled to set.
   */
  public void setReminder3DateEnabled(boolean reminder3DateEnabled)
  {

    this.reminder3DateEnabled = reminder3DateEnabled;
  }


  /**
   * @return Returns the reminder4DateEnabled.
   */
  public boolean getReminder4DateEnabled()
  {

    return this.reminder4DateEnabled;
  }


  /**
   * @param reminder4DateEnabled The reminder4DateEnabled to set.
   */
  public void setReminder4DateEnabled(boolean reminder4DateEnabled)
  {

    this.reminder4DateEnabled = reminder4DateEnabled;
  }


  /**
   * @return Returns the reminder5DateEnabled.
   */
  public boolean getReminder5DateEnabled()
  {

    return this.reminder5DateEnabled;
  }


  /**
   * @param reminder5DateEnabled The reminder5DateEnabled to set.
   */
  public void setReminder5DateEnabled(boolean reminder5DateEnabled)
  {

    this.reminder5DateEnabled = reminder5DateEnabled;
  }


  /**
   * @return Returns the statusImageAlt.
   */
  public String getStatusImageAlt()
  {

    return this.statusImageAlt;
  }


  /**
   * @param statusImageAlt The statusImageAlt to set.
   */
  public void setStatusImageAlt(String statusImageAlt)
  {

    this.statusImageAlt = statusImageAlt;
  }


  /**
   * @return Returns the invitationSentDate.
   */
  public String getInvitationSentDate()
  {

    return this.invitationSentDate;
  }


  /**
   * @param invitationSentDate The invitationSentDate to set.
   */
  public void setInvitationSentDate(String invitationSentDate)
  {

    this.invitationSentDate = invitationSentDate;
  }


  /**
   * @return Returns the reminder1SentDate.
   */
  public String getReminder1SentDate()
  {

    return this.reminder1SentDate;
  }


  /**
   * @param reminder1SentDate The reminder1SentDate to set.
   */
  public void setReminder1SentDate(String reminder1SentDate)
  {

    this.reminder1SentDate = reminder1SentDate;
  }


  public String getReminder2SentDate()
  {

    return this.reminder2SentDate;
  }


  public void setReminder2SentDate(String reminder2SentDate)
  {

    this.reminder2SentDate = reminder2SentDate;
  }


  public String getReminder3SentDate()
  {

    return this.reminder3SentDate;
  }


  public void setReminder3SentDate(String reminder3SentDate)
  {

    this.reminder3SentDate = reminder3SentDate;
  }


  public String getReminder4SentDate()
  {

    return this.reminder4SentDate;
  }


  public void setReminder4SentDate(String reminder4SentDate)
  {

    this.reminder4SentDate = reminder4SentDate;
  }


  public String getReminder5SentDate()
  {

    return this.reminder5SentDate;
  }


  public void setReminder5SentDate(String reminder5SentDate)
  {

    this.reminder5SentDate = reminder5SentDate;
  }


  /**
   * @return Returns the nextScreen.
   */
  public String getNextScreen()
  {

    return this.nextScreen;
  }


  /**
   * @param nextScreen The nextScreen to set.
   */
  public void setNextScreen(String nextScreen)
  {

    this.nextScreen = nextScreen;
  }


  /**
   * @return Returns the localInvDateMillisec.
   */
  public long getLocalInvDateMillisec()
  {

    return this.localInvDateMillisec;
  }


  /**
   * @param localInvDateMillisec The localInvDateMillisec to set.
   */
  public void setLocalInvDateMillisec(long localInvDateMillisec)
  {

    this.localInvDateMillisec = localInvDateMillisec;
  }


  /**
   * @return Returns the localRem1DateMillisec.
   */
  public long getLocalRem1DateMillisec()
  {

    return this.localRem1DateMillisec;
  }


  /**
   * @param localRem1DateMillisec The localRem1DateMillisec to set.
   */
  public void setLocalRem1DateMillisec(long localRem1DateMillisec)
  {

    this.localRem1DateMillisec = localRem1DateMillisec;
  }


  public long getLocalRem2DateMillisec()
  {

    return localRem2DateMillisec;
  }


  public void setLocalRem2DateMillisec(long localRem2DateMillisec)
  {

    this.localRem2DateMillisec = localRem2DateMillisec;
  }


  public long getLocalRem3DateMillisec()
  {

    return localRem3DateMillisec;
  }


  public void setLocalRem3DateMillisec(long localRem3DateMillisec)
  {

    this.localRem3DateMillisec = localRem3DateMillisec;
  }


  public long getLocalRem4DateMillisec()
  {

    return localRem4DateMillisec;
  }


  public void setLocalRem4DateMillisec(long localRem4DateMillisec)
  {

    this.localRem4DateMillisec = localRem4DateMillisec;
  }


  public long getLocalRem5DateMillisec()
  {
    return localRem5DateMillisec;
  }


  public void setLocalRem5DateMillisec(long localRem5DateMillisec)
  {
    this.localRem5DateMillisec = localRem5DateMillisec;
  }


  /**
   * @return Returns the remindIncompleteOn.
   */
  public boolean getRemindIncompleteOn()
  {

    return this.remindIncompleteOn;
  }


  /**
   * @param remindIncompleteOn The remindIncompleteOn to set.
   */
  public void setRemindIncompleteOn(boolean remindIncompleteOn)
  {

    this.remindIncompleteOn = remindIncompleteOn;
  }


  public boolean getHasSurveyIdInInvitationMessageURL()
  {

    return hasSurveyIdInInvitationMessageURL;
  }


  public void setHasSurveyIdInInvitationMessageURL(boolean hasSurveyIdInInvitationMessageURL)
  {

    this.hasSurveyIdInInvitationMessageURL = hasSurveyIdInInvitationMessageURL;
  }


  public boolean getHasSurveyIdInReminderMessageURL()
  {

    return hasSurveyIdInReminderMessageURL;
  }


  public void setHasSurveyIdInReminderMessageURL(boolean hasSurveyIdInReminderMessageURL)
  {

    this.hasSurveyIdInReminderMessageURL = hasSurveyIdInReminderMessageURL;
  }


  public boolean getHasSurveyIdInLastReminderMessageURL()
  {

    return hasSurveyIdInLastReminderMessageURL;
  }


  public void setHasSurveyIdInLastReminderMessageURL(boolean hasSurveyIdInLastReminderMessageURL)
  {

    this.hasSurveyIdInLastReminderMessageURL = hasSurveyIdInLastReminderMessageURL;
  }


  public boolean getHasKeyPlaceholderInInvitationMessage()
  {

    return hasKeyPlaceholderInInvitationMessage;
  }


  public void setHasKeyPlaceholderInInvitationMessage(boolean hasKeyPlaceholderInInvitationMessage)
  {

    this.hasKeyPlaceholderInInvitationMessage = hasKeyPlaceholderInInvitationMessage;
  }


  public boolean getHasKeyPlaceholderInReminderMessage()
  {

    return hasKeyPlaceholderInReminderMessage;
  }


  public void setHasKeyPlaceholderInReminderMessage(boolean hasKeyPlaceholderInReminderMessage)
  {

    this.hasKeyPlaceholderInReminderMessage = hasKeyPlaceholderInReminderMessage;
  }


  public boolean getHasKeyPlaceholderInLastReminderMessage()
  {

    return hasKeyPlaceholderInLastReminderMessage;
  }


  public void setHasKeyPlaceholderInLastReminderMessage(boolean hasKeyPlaceholderInLastReminderMessage)
  {

    this.hasKeyPlaceholderInLastReminderMessage = hasKeyPlaceholderInLastReminderMessage;
  }


  public boolean getHasIdPlaceholderInInvitationMessage()
  {

    return hasIdPlaceholderInInvitationMessage;
  }


  public void setHasIdPlaceholderInInvitationMessage(boolean hasIdPlaceholderInInvitationMessage)
  {

    this.hasIdPlaceholderInInvitationMessage = hasIdPlaceholderInInvitationMessage;
  }


  public boolean getHasIdPlaceholderInReminderMessage()
  {

    return hasIdPlaceholderInReminderMessage;
  }


  public void setHasIdPlaceholderInReminderMessage(boolean hasIdPlaceholderInReminderMessage)
  {

    this.hasIdPlaceholderInReminderMessage = hasIdPlaceholderInReminderMessage;
  }


  public boolean getHasIdPlaceholderInLastReminderMessage()
  {

    return hasIdPlaceholderInLastReminderMessage;
  }


  public void setHasIdPlaceholderInLastReminderMessage(boolean hasIdPlaceholderInLastReminderMessage)
  {

    this.hasIdPlaceholderInLastReminderMessage = hasIdPlaceholderInLastReminderMessage;
  }

}
