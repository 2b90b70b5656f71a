package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.LockManager;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.invitation.InvalidInviteeFileException;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.business.invitation.InvitationUtil;
import com.bridalix.survey.database.InviteeDao;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An Invitation object represents a survey's invitation.
 */
public class Invitation
{
  private User2 user;
  /**
   * Public placeholder tokens; nothing in this class reads or substitutes them.
   */
  public final static String KEY_PLACE_HOLDER = "[KEY]";
  public final static String ID_PLACE_HOLDER = "[ID]";
  public final static String REOPEN_PLACE_HOLDER = "[REOPEN]";
  public final static String PANELIST_ID_PLACE_HOLDER = "[PID]";

  private long surveyId;
  private long invitationId;
  private String invitationName;
  private String fromName;
  private String fromEmail;
  private String contentType;
  private long invitationDate;
  private long reminder1Date;
  private long reminder2Date;
  private long reminder3Date;
  private long reminder4Date;
  private long reminder5Date;
  private long invitationSentDate;
  private long reminder1SentDate;
  private long reminder2SentDate;
  private long reminder3SentDate;
  private long reminder4SentDate;
  private long reminder5SentDate;
  private String invitationSubject;
  private String invitationMessage;
  private String reminderSubject; // Reminders subject

  private String reminderMessage; // Reminders content


  private String lastReminderSubject; // Last reminder subject

  private String lastReminderMessage; // The last reminder content
  

  /**
   * Constructor for a new invitation.
   */
  public Invitation(String invitationName, User2 user) {
  	// Both constructors default the content type to text/html; setContentType overrides it.
  	this.contentType = "text/html";
    this.invitationName = invitationName;
    this.user = user;
  }

  /**
   * Sets the IDs that the invitee, lock and task-status methods use to find stored data.
   */
  protected Invitation(long surveyId, long invitationId, User2 user) {
  	this.contentType = "text/html";
    this.surveyId = surveyId;
    this.invitationId = invitationId;
    this.user = user;
  }

  protected void setInvitationId(long invitationId) {
  	this.invitationId = invitationId;
  }

  public void setInvitationName(String invitationName) {
    this.invitationName = invitationName;
  }
  
  protected void setInvitationSentDate(long invitationSentDate) {
  	this.invitationSentDate = invitationSentDate;
  }
  
  protected void setReminder1SentDate(long reminder1SentDate) {
  	this.reminder1SentDate = reminder1SentDate;
  }
  
  protected void setReminder2SentDate(long reminder2SentDate) {
  	this.reminder2SentDate = reminder2SentDate;
  }
  
  protected void setReminder3SentDate(long reminder3SentDate) {
  	this.reminder3SentDate = reminder3SentDate;
  }
  
  protected void setReminder4SentDate(long reminder4SentDate) {
  	this.reminder4SentDate = reminder4SentDate;
  }
  
  protected void setReminder5SentDate(long reminder5SentDate) {
  	this.reminder5SentDate = reminder5SentDate;
  }
  
  public void setFromName(String fromName) {
  	this.fromName = fromName;
  }
  
  public void setFromEmail(String fromEmail) {
  	// An invalid address throws and leaves the previous fromEmail in place.
  	if (!Utilities.isValidEmail(fromEmail)) {
  		throw new IllegalArgumentException("Invalid email address: " + fromEmail);
  	}
  	this.fromEmail = fromEmail;
  }
  
  public void setInvitationDate(long invitationDate) {
  	this.invitationDate = invitationDate;
  }
  
  /**
   * Sets the mail content type. Default: text/html.
   */
  public void setContentType(String contentType) {
    this.contentType = contentType;
  }
  
  /**
   * Sets the invitation email's subject.
   */
  public void setInvitationSubject(String invitationSubject) {
    this.invitationSubject = invitationSubject;
  }
  
  /**
   * Sets the invitation email's content.
   */
  public void setInvitationMessage(String invitationMessage) {
    this.invitationMessage = invitationMessage;
  }
  
  /**
   * Sets the reminder email's subject.
   */
  public void setReminderSubject(String reminderSubject) {
    this.reminderSubject = reminderSubject;
  }
  
  /**
   * Sets the reminder email's content.
   */
  public void setReminderMessage(String reminderMessage) {
    this.reminderMessage = reminderMessage;
  }
  
  /**
   * Returns the invitationId.
   */
  public long getInvitationId() {
    return invitationId;
  }

  /**
   * Returns the invitation name.
   */
  public String getInvitationName() {
    return invitationName;
  }

  /**
   * Returns the from name.
   */
  public String getFromName() {
    return fromName;
  }

  /**
   * Returns the from email.
   */
  public String getFromEmail() {
    return fromEmail;
  }

  /**
   * Returns the initial invitation send date.
   */
  public long getInvitationDate() {
    return invitationDate;
  }

  /**
   * Returns the total number of reminders.
   */
  public int getReminderCount() {
    // Gives the highest-numbered reminder whose date is above zero, not how many dates are set.
    // With only reminder3Date > 0 the result is 3, and reminders 1 and 2 count even though their
    // dates are 0.
    int count = 0;
    if (0 < reminder1Date) {
      count = 1;
    }
    if (0 < reminder2Date) {
      count = 2;
    }
    if (0 < reminder3Date) {
      count = 3;
    }
    if (0 < reminder4Date) {
      count = 4;
    }
    if (0 < reminder5Date) {
      count = 5;
    }
    return count;
  }

  /**
   * Returns the mail's content type.
   */
  public String getContentType() {
    return contentType;
  }

  /**
   * Returns the invitation email's subject.
   */
  public String getInvitationSubject() {
    return invitationSubject;
  }
  
  /**
   * Returns the invitation email's content.
   */
  public String getInvitationMessage() {
    return invitationMessage;
  }

  /**
   * Returns the reminder email's subject.
   */
  public String getReminderSubject() {
    return reminderSubject;
  }
  
  /**
   * Returns the reminder email's content.
   */
  public String getReminderMessage() {
    return reminderMessage;
  }
  
  /**
   * @return Returns the lastReminderMessage.
   */
  public String getLastReminderMessage() {
  	return lastReminderMessage;
  }
  
  /**
   * @param lastReminderMessage The lastReminderMessage to set.
   */
  public void setLastReminderMessage(String lastReminderMessage) {
  	this.lastReminderMessage = lastReminderMessage;
  }
  
  /**
   * @return Returns the lastReminderSubject.
   */
  public String getLastReminderSubject() {
  	return lastReminderSubject;
  }
  
  /**
   * @param lastReminderSubject The lastReminderSubject to set.
   */
  public void setLastReminderSubject(String lastReminderSubject) {
  	this.lastReminderSubject = lastReminderSubject;
  }
  
  /**
   * Returns an array with the send dates of the reminders in chronological order.
   * The first item in the returned array will always be the invitation send date.
   * The 2nd the first reminder, etc.
   */
  public long[] getSendDates() {
    int reminderCount = getReminderCount();
    // The length is 1 plus the reminder count. With reminders 1 and 3 set it is 4: [invitation,
    // r1, 0, r3], so an unset date inside the range stays 0.
    long[] dates = new long[1 + getReminderCount()];
    dates[0] = invitationDate;
    if (reminderCount > 0) {
      dates[1] = reminder1Date;
    }
    if (reminderCount > 1) {
      dates[2] = reminder2Date;
    }
    if (reminderCount > 2) {
      dates[3] = reminder3Date;
    }
    if (reminderCount > 3) {
      dates[4] = reminder4Date;
    }
    if (reminderCount > 4) {
      dates[5] = reminder5Date;
    }
    return dates;
  }

  /**
   * Sets the send dates for the reminders in chronological order.
   * The max number of dates is 6 (including the invitation's send date).
   */
  public void setSendDates(long[] dates) {
    // Accepts 1 to 6 dates: index 0 is the invitation date, 1 to 5 are reminders. A shorter array
    // does not clear the later reminders. Passing 2 dates after 4 reminders were set keeps
    // reminders 2 to 4.
    if (dates == null || dates.length < 1 || dates.length > 6) {
      throw new IllegalArgumentException("invalid dates.");
    }
    invitationDate = dates[0];
    if (dates.length > 1) {
      reminder1Date = dates[1];
    }
    if (dates.length > 2) {
      reminder2Date = dates[2];
    }
    if (dates.length > 3) {
      reminder3Date = dates[3];
    }
    if (dates.length > 4) {
      reminder4Date = dates[4];
    }
    if (dates.length > 5) {
      reminder5Date = dates[5];
    }
  }
  
  /**
   * Returns the first reminder's send date.
   */
  public long getReminder1Date() {
    return reminder1Date;
  }

  /**
   * Sets the first reminder's send date.
   */
  public void setReminder1Date(long reminder1Date) {
    this.reminder1Date = reminder1Date;
  }

  /**
   * Returns the second reminder's send date.
   */
  public long getReminder2Date() {
    return reminder2Date;
  }

  /**
   * Sets the second reminder's send date.
   */
  public void setReminder2Date(long reminder2Date) {
    this.reminder2Date = reminder2Date;
  }

  /**
   * Returns the third reminder's send date.
   */
  public long getReminder3Date() {
    return reminder3Date;
  }

  /**
   * Sets the third reminder's send date.
   */
  public void setReminder3Date(long reminder3Date) {
    this.reminder3Date = reminder3Date;
  }

  /**
   * Returns the owning surveyId.
   */
  public long getSurveyId() {
    return surveyId;
  }

  protected void setSurveyId(long surveyId) {
    this.surveyId = surveyId;
  }

  /**
   * Returns the fourth reminder's send date.
   */
  public long getReminder4Date() {
    return reminder4Date;
  }

  /**
   * Sets the fourth reminder's send date.
   */
  public void setReminder4Date(long Reminder4Date) {
    this.reminder4Date = Reminder4Date;
  }

  /**
   * Returns the fifth reminder's send date.
   */
  public long getReminder5Date() {
    return reminder5Date;
  }

  /**
   * Sets the fifth reminder's send date.
   */
  public void setReminder5Date(long Reminder5Date) {
    this.reminder5Date = Reminder5Date;
  }

  /**
   * Returns the date the initial invitation was sent.
   */
  public long getInvitationSentDate() {
    return invitationSentDate;
  }

  /**
   * Returns the date the first reminder was sent.
   */
  public long getReminder1SentDate() {
    return reminder1SentDate;
  }

  /**
   * Returns the date the second reminder was sent.
   */
  public long getReminder2SentDate() {
    return reminder2SentDate;
  }

  /**
   * Returns the date the third reminder was sent.
   */
  public long getReminder3SentDate() {
    return reminder3SentDate;
  }

  /**
   * Returns the date the fourth reminder was sent.
   */
  public long getReminder4SentDate() {
    return reminder4SentDate;
  }

  /**
   * Returns the date the fifth reminder was sent.
   */
  public long getReminder5SentDate() {
    return reminder5SentDate;
  }

  /**
   * Adds invitees from the given file to the invitation.
   * The file is validated and copied to a temporary file before it is imported.
   */
  public void addInvitees(User user, File file, String fileFormat) throws InvalidInviteeFileException, LockException, SurveySystemException {
  	// The import reads the validated temporary copy, not the caller's file. Any failure during the
  	// import, including runtime errors, becomes a SurveySystemException.
  	File preparedFile = prepareInviteesFile(user, file, fileFormat);
  	try {
  		InvitationManager.getInstance().addInvitees(user.getUserObject(), invitationId, preparedFile, fileFormat, false);
  	}
  	catch (Throwable t) {
  		throw new SurveySystemException(t);
  	}
  }

  /**
   * Same as {@link #addInvitees(User, File, String)}, but runs the import in a separate thread.
   */
  public long addInviteesInThread(User user, File file, String fileFormat) throws InvalidInviteeFileException, LockException, SurveySystemException {
  	File preparedFile = prepareInviteesFile(user, file, fileFormat);
  	try {
  		// The final true asks InvitationManager to run the import in its own thread. Its long
  		// result is returned unchanged.
  		return InvitationManager.getInstance().addInvitees(user.getUserObject(), invitationId, preparedFile, fileFormat, true);
  	}
  	catch (Throwable t) {
  		throw new SurveySystemException(t);
  	}
  }

  private File prepareInviteesFile(User user, File file, String fileFormat) throws InvalidInviteeFileException, LockException, SurveySystemException {
  	// The lock is checked first, so a survey locked by another user fails before the file is
  	// validated or copied.
  	checkSurveyLock();
  	String errMsg = null;
  	try {
  		// A non-null result is a validation message. Validation errors are reported in English.
  		errMsg = InvitationUtil.validateImport(file, fileFormat, "en");
  	}
  	catch (Throwable t) {
  		throw new SurveySystemException(t);
  	}
  	if (errMsg != null) {
  		// Thrown outside the try, so it reaches the caller as an InvalidInviteeFileException
  		// rather than being wrapped.
  		throw new InvalidInviteeFileException(errMsg);
  	}
  	try {
  		// The copy leaves the caller's file untouched and owned by the caller.
  		File tempFile = FileManager.createTempFile();
  		FileManager.copyFile(file, tempFile);
  		return tempFile;
  	}
  	catch (Throwable t) {
  		throw new SurveySystemException(t);
  	}
  }

  /**
   * Adds an invitee to the invitation.
   */
  public void addInvitee(String inviteeEmail, String inviteeName, HashMap attributes) throws LockException, SurveySystemException {
    // The email and ID checks run before the lock check, so bad input throws
    // IllegalArgumentException even when the survey is locked. Only a negative invitationId is
    // rejected.
    if (!Utilities.isValidEmail(inviteeEmail)) {
      throw new IllegalArgumentException("Invalid email address: " + inviteeEmail);
    }
    if (invitationId < 0) {
      throw new IllegalArgumentException("invitationId not set");
    }
    checkSurveyLock();
    try {
      com.bridalix.survey.business.invitation.Invitee invitee = new com.bridalix.survey.business.invitation.Invitee();
      invitee.setInviteeName(inviteeName);
      invitee.setInviteeEmail(inviteeEmail);
      invitee.setAttributes(attributes);
      // The ID key is generated before the invitee is passed to create.
      invitee.generateIdKey();
      invitee.setInvitationId(invitationId);
      new InviteeDao().create(invitee, invitationId);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Deletes all invitees from this invitation.
   */
  public void deleteInvitees() throws LockException, SurveySystemException {
    checkSurveyLock();
    try {
      loadBusinessInvitation().deleteAllInvitees();
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Deletes the invitees with the given IDs from this invitation.
   */
  public void deleteInvitees(long[] inviteeIds) throws LockException, SurveySystemException {
    checkSurveyLock();
    try {
      loadBusinessInvitation().deleteInvitees(inviteeIds);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Updates the name and email properties of an invitee.
   */
  public void updateInvitee(long inviteeId, String inviteeName, String inviteeEmail) throws SurveySystemException {
    // Unlike the add and delete methods, this does not call checkSurveyLock.
    if (!Utilities.isValidEmail(inviteeEmail)) {
      throw new IllegalArgumentException("Invalid email address: " + inviteeEmail);
    }
    try {
      com.bridalix.survey.business.invitation.Invitee invitee = com.bridalix.survey.business.invitation.Invitation.loadInvitee(inviteeId);
      invitee.setInviteeName(inviteeName);
      invitee.setInviteeEmail(inviteeEmail);
      com.bridalix.survey.business.invitation.Invitation.saveInvitee(invitee);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Sets an attribute on an invitee.
   */
  public void setInviteeProperty(long inviteeId, String name, String value) throws SurveySystemException {
    try {
      // A null name is ignored by Invitee.setAttribute, but the invitee is still saved.
      com.bridalix.survey.business.invitation.Invitee invitee = com.bridalix.survey.business.invitation.Invitation.loadInvitee(inviteeId);
      invitee.setAttribute(name, value);
      com.bridalix.survey.business.invitation.Invitation.saveInvitee(invitee);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Returns the invitee with the given ID, or null if none is found.
   */
  public Invitee getInvitee(long inviteeId) throws SurveySystemException {
	  try {
		  // Looked up by survey and invitee ID. A missing invitee returns null instead of
		  // throwing.
		  com.bridalix.survey.business.invitation.Invitee invitee = com.bridalix.survey.business.invitation.Invitation.getInvitee(surveyId, inviteeId);
		  if (invitee == null) {
			  return null;
		  }
		  Invitee inv = new Invitee(surveyId, invitationId, inviteeId);
		  // copy overwrites the invitationId given above with the stored invitee's own value.
		  inv.copy(invitee);
		  return inv;
	  }
	  catch (Throwable t) {
		  throw new SurveySystemException(t);
	  }
  }
  
  /**
   * Returns an array with the IDs of all invitees associated with this invitation.
   * @exception SurveySystemException The operation failed.
   */
  public long[] getInviteeIds() throws SurveySystemException {
  	try {
  		// The invitation is reloaded on each call. No invitees gives an empty array.
  		ArrayList invitees = new InviteeDao().loadInvitationInvitees(loadBusinessInvitation().getInvitationId());
  		long[] inviteeIds = new long[invitees.size()];
  		for (int i = 0; i < invitees.size(); i++) {
  			inviteeIds[i] = ((com.bridalix.survey.business.invitation.Invitee)invitees.get(i)).getInviteeId();
  		}
  		return inviteeIds;
  	}
  	catch (Throwable t) {
  		throw new SurveySystemException(t);
  	}
  }
  
  /**
   * Returns the number of invitees associated with this invitation.
   * @exception SurveySystemException The operation failed.
   */
  public long getInviteeCount() throws SurveySystemException {		
  	try {
  		return loadBusinessInvitation().getInviteeCount();
  	}
  	catch (Throwable t) {
  		throw new SurveySystemException(t);
  	}
  }
  
  /**
   * Returns a status description of the invitation's task.
   * @exception SurveySystemException The operation failed.
   */
  public String getTaskStatus() throws SurveySystemException {
  	// These two lookups run outside the try, so their own exceptions are not wrapped here.
  	com.bridalix.survey.business.invitation.Invitation businessInvitation = loadBusinessInvitation();
  	SurveyProxy businessSurvey = SurveyManager.getBusinessSurvey(user, surveyId);
  	try {
  		return InvitationManager.getInstance().getInvitationTaskStatus(user, businessSurvey, businessInvitation);
  	}
  	catch (Throwable t) {
  		throw new SurveySystemException(t);
  	}
  }
  
  /**
   * Does nothing.
   */
  public void keepBusinessObject() {
  }

  /**
   * Does nothing.
   */
  public void releaseBusinessObject() {
  }
  
  /**
   * Always returns false; no business object is kept.
   */
  public boolean hasBusinessObject() {
    // Nothing is cached, which is why the keep and release methods do nothing. Each operation
    // reloads through loadBusinessInvitation.
    return false;
  }
  
  /**
   * Passes when there is no lock or the lock belongs to this user, compared by user ID. Other
   * failures, including lookup errors, become a SurveySystemException.
   */
  private void checkSurveyLock() throws LockException, SurveySystemException {
  	SurveyProxy businessSurvey = null;
  	try {
  		businessSurvey = SurveyManager.getBusinessSurvey(user, surveyId);
  		User2 lockUser = LockManager.getInstance().getLock(businessSurvey.getLockId());
  		if (lockUser != null && lockUser.getUserId() != user.getUserId()) {
  			throw new LockException("Unable to update invitation " + invitationId + ". Survey " + surveyId + " is locked by another user.");
  		}
  	}
    catch (LockException e) {
      throw e;
    }
  	catch (Throwable t) {
  		throw new SurveySystemException(t);
  	}
  }
  
  /**
   * Loads a fresh business invitation for the user on every call.
   */
  private com.bridalix.survey.business.invitation.Invitation loadBusinessInvitation() throws SurveySystemException {
  	com.bridalix.survey.business.invitation.Invitation businessInvitation = null;
  	try {
  		businessInvitation = InvitationManager.getInstance().getInvitation(user, invitationId);
  		return businessInvitation;
  	}
  	catch (Throwable t) {
  		throw new SurveySystemException(t);
  	}
  }
}
