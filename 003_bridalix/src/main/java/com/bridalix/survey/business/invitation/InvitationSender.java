package com.bridalix.survey.business.invitation;

import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.RespondentInvite;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.PanelistInvitedEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Email;
import com.bridalix.survey.util.EmailCreationException;
import com.bridalix.survey.util.EmailException;
import com.bridalix.survey.util.EmailManager;
import com.bridalix.survey.util.EmailRecipient;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.survey.PipingProcessor;

/**
 * Sends invitation, reminder and custom emails one invitee at a time and saves each outcome on the
 * invitee. The start methods return at once and leave the work to an InvitationSenderThread, while
 * sendInvitations runs on the caller's thread.
 */
public class InvitationSender {

  /**
   * These markers are only searched for so the code can log. A message without them is still sent.
   */
  private static final String keyParamMarker = "&k";
  
   private static final String idParamMarker = "&i";

  protected static Logger log = Logger.getLogger("com.bridalix.survey.business.invitation.InvitationSender");

  //Send type
  static final int TYPE_CUSTOM = 1; // Emails generated based on the custom email message text
  static final int TYPE_INVITATION = 2; // Invitations
  static final int TYPE_REMINDER = 3; // Reminders

  //Send mode of a single invitee
  static final int MODE_REMINDER = 1; //Normal reminder
  static final int MODE_INVITE = 2; //Normal invite
  static final int MODE_LAST_REMINDER = 3; //Last reminder
  static final int MODE_SKIP = 4; //Skip - don't send anything

  /**
   * sendInvitations loads ids once with this value and iterates only what comes back.
   */
  private static final int INVITEE_BATCH_SIZE = 20; // how many invitee ids are loaded at once

  /**
   * stop() sets this and the loops read it between invitees. Nothing here resets it, so once a
   * sender is stopped, every later run on it ends at its first check.
   */
  boolean stopRequested = false;
  /**
   * One EmailManager is shared by every thread started from this sender.
   */
  EmailManager emailManager = new EmailManager(SystemGlobals.getCharacterEncoding());

  public InvitationSender() {
	// Empty
  }

  /**
   * Starts sending emails to the given invitees
   * 
   * @param invitation
   *          A reference to the invitation this invitees belong to.
   * @param invitees
   *          Ids of the invitees
   */
  public void startSendingToInvitees(SurveyProxy survey, Invitation invitation, long[] invitees,
      String bodyTemplate, String subjectTemplate, String fromTemplate, String message,
      String lastReminderTemplate) {
    InvitationSenderThread thread = new InvitationSenderThread(this, survey, invitees, bodyTemplate,
        subjectTemplate, fromTemplate, message, lastReminderTemplate);
    // The thread constructor already sets TYPE_CUSTOM and its own priority. These setters replace
    // both values, and they must run before start() so that run() sees them.
    thread.setSendType(InvitationSender.TYPE_CUSTOM);
    thread.setPriority(Thread.MIN_PRIORITY + 1);
    thread.setInvitation(invitation);
    thread.start();
  }

  /**
   * Starts sending reminder emails to all eligible invitees for an invitation
   * 
   * @param invitation
   * @param bodyTemplate
   * @param subjectTemplate
   * @param fromTemplate
   * @param message
   */
  public void startSendingReminders(SurveyProxy survey, Invitation invitation, String bodyTemplate,
      String subjectTemplate, String fromTemplate, String message, String lastReminderTemplate) {
    // A null id array means the thread looks up the reminder recipients itself.
    InvitationSenderThread thread = new InvitationSenderThread(this, survey, null, bodyTemplate,
        subjectTemplate, fromTemplate, message, lastReminderTemplate);
    thread.setSendType(InvitationSender.TYPE_REMINDER);
    thread.setPriority(Thread.MIN_PRIORITY + 1);
    thread.setInvitation(invitation);
    thread.start();
  }

  /**
   * Starts sending full invitation to all the invitation invitees that have not yet received it.
   * 
   * @param invitation
   * @param bodyTemplate
   * @param subjectTemplate
   * @param fromTemplate
   * @param message
   * @param lastReminderTemplate
   */
  public void startSendingInvitations(SurveyProxy survey, Invitation invitation, String bodyTemplate,
      String subjectTemplate, String fromTemplate, String message, String lastReminderTemplate) {
    // A null id array means the thread fetches the invitees whose status is "0".
    InvitationSenderThread thread = new InvitationSenderThread(this, survey, null, bodyTemplate,
        subjectTemplate, fromTemplate, message, lastReminderTemplate);
    thread.setSendType(InvitationSender.TYPE_INVITATION);
    thread.setPriority(Thread.MIN_PRIORITY + 1);
    thread.setInvitation(invitation);
    thread.start();
  }

  /**
   * Sends an e-mail invitation to all relevant invitees of this invitation.
   * 
   * @param invitation
   * @throws PersistenceException
   */
   public void sendInvitations(SurveyProxy survey, Invitation invitation) throws PersistenceException {
	  if (log.isDebugEnabled())
		  log.debug("InvitationSender.sendInvitations()");
	
	  // Ids are loaded once, before the loop. If a stop is requested, the loop ends between
	  // invitees and those already handled keep their saved state.
	  LongList inviteeIds = loadInviteeIds(invitation);
	  
	  String fromEmail = invitation.getFromEmail();
	  // In the order sendEmailToInvitee hands them to createEmail: sender name, subject, message.
	  PipingString subjectPiping = PipingString.createPipingString(invitation.getFromName());
	  PipingString bodyPiping = PipingString.createPipingString(invitation.getInvitationSubject());
	  PipingString fromNamePiping = PipingString.createPipingString(invitation.getInvitationMessage());
	
	  PipingString reminderSubjectPiping = PipingString.createPipingString(invitation.getReminderSubject());
	  PipingString reminderBodyPiping = PipingString.createPipingString(invitation.getReminderMessage());
	
	  PipingString lastReminderSubjectPiping = PipingString.createPipingString(invitation.getLastReminderSubject());
	  PipingString lastReminderBodyPiping = PipingString.createPipingString(invitation.getLastReminderMessage());
	  String contentType = invitation.getContentType();
	
	  // This only logs; missing &i or &k never blocks a send.
	  logMessageChecks(invitation, fromNamePiping, reminderBodyPiping, lastReminderBodyPiping);
	
	  for (int i = 0; i < inviteeIds.size(); i++) {
	
		 if (isStopped())
		  return;
	
		 Invitee inv = Invitation.loadInvitee(inviteeIds.get(i));
		 // MODE_SKIP invitees get no email and their record is not saved.
		 int sendMode = getSendMode(invitation, inv);
	
		  if (sendMode != InvitationSender.MODE_SKIP)
		  {
		  
			// A fresh piping context is built for each invitee, so the templates resolve for that
			// recipient.
			RespondentInvite irx = new RespondentInvite(survey, 0L, inv.getInviteeId());
			String subject = null;
			String body = null;
			String fromName = null;
	
			// Process the subject
			subject = PipingProcessor.processPiping(irx, subjectPiping);
	
			// Determine the appropriate message
			if (sendMode == InvitationSender.MODE_INVITE) {
			  body = PipingProcessor.processPiping(irx, bodyPiping);
			  fromName = PipingProcessor.processPiping(irx, fromNamePiping);
	
			}
			else if (sendMode == InvitationSender.MODE_REMINDER) {
			  body = PipingProcessor.processPiping(irx, reminderSubjectPiping);
			  fromName = PipingProcessor.processPiping(irx, reminderBodyPiping);
	
			} 
			else if (sendMode == InvitationSender.MODE_LAST_REMINDER) 
			{
			  body = PipingProcessor.processPiping(irx, lastReminderSubjectPiping);
			  fromName = PipingProcessor.processPiping(irx, lastReminderBodyPiping);
			}
	
			sendEmailToInvitee(survey.getSurveyId(), inv, subject, fromEmail, body, fromName, contentType, sendMode);
	
		  }
	  }

  }

  /**
   * Returns a check to determine what type of message (initial invitation, regular reminder or
   * final reminder) should we send to a specific invitee.
   * 
   * @param inv
   *          An invitee to check.
   * @param inx
   *          An invitaion obect
   * @return Returns a code of the type of message that we want to send (either
   *         InvitationSender.MODE_REMINDER, InvitationSender.MODE_INVITE,
   *         InvitationSender.MODE_LAST_REMINDER, or InvitationSender.MODE_SKIP)
   */
  private int getSendMode(Invitation inx, Invitee inv) {

	// Rules: a sentDate of 0 gives MODE_INVITE. Otherwise, maxReminders of 0 or less gives
	// MODE_SKIP. Otherwise the result is a last reminder when the invitee already has a reminder,
	// the invitation's count is above 1 and last reminders are enabled; if not, a normal reminder.
	// Example: sentDate set, maxReminders 2, invitee reminder count 0 gives MODE_REMINDER.
	int sendMode = InvitationSender.MODE_SKIP;
	int smax = inx.getMaxReminders();
	
	//Check the invitee for his status
	if (inv.getSentDate() != 0L) {
	
	  if (0 < smax) {
	    
	    boolean prevRem =  0 < inv.getReminderCount();
	    boolean lastRem = 1 < inx.getReminderCount();
	    
	    if (prevRem && lastRem && inx.isLastReminderEnabled()) {
	      sendMode = InvitationSender.MODE_LAST_REMINDER;
	      
	    } 
	    else {
	      sendMode = InvitationSender.MODE_REMINDER;
	    }
	  
	  }
	
	} 
	else {
	    sendMode = InvitationSender.MODE_INVITE;
	}
	
	return sendMode;

  }

  private LongList loadInviteeIds(Invitation invitation) throws PersistenceException {
	
	LongList inviteeIds = null;
	try {
	  inviteeIds = invitation.getInviteeIds(InvitationSender.INVITEE_BATCH_SIZE);
	} catch (PersistenceException e) {
	  // The invitation id is added to the trace, so the rethrown failure reaches the caller of
	  // sendInvitations with that context.
	  e.addMethodCallTrace("InvitationSender.getInviteeIds() invitationId: " + invitation.getInvitationId());
	  throw e;
	}
	return inviteeIds;
  }

  // Pipes the templates for each given invitee and sends the email in the given mode
  void sendToInvitees(SurveyProxy survey, long[] invitees, String bodyTemplate,
     String subjectTemplate, String fromTemplate, String message, String lastreminderTemplate, int mode) {

	// The pipings are built once and reused for every invitee in the array.
	PipingString bodyPiping = new PipingString(bodyTemplate);
	PipingString subjectPiping = new PipingString(fromTemplate);
	PipingString messagePiping = new PipingString(message);

	for (int i = 0; i < invitees.length; i++) {
  
	  if (isStopped())
		return;
  
	  long inviteeId = invitees[i];
  
	  // Ids of 0 or below are skipped without a log line.
	  if (inviteeId > 0) {
		Invitee invitee = null;

		try {
		  invitee = Invitation.loadInvitee(inviteeId);
  
		} catch (PersistenceException e) {
		  log.error("User " + survey.getUser().getLogin() + ": InvitationSender.send(): Error loading invitee "
			   + inviteeId);
		  // A failed load skips only this invitee; the rest of the array is still processed.
		  continue;
		}
  
		RespondentInvite irx = new RespondentInvite(survey, 0L, inviteeId);
		String subject = PipingProcessor.processPiping(irx, bodyPiping);
  		String body = PipingProcessor.processPiping(irx, subjectPiping);
  		String message1 = PipingProcessor.processPiping(irx, messagePiping);
  
  		sendEmailToInvitee(survey.getSurveyId(), invitee, subject, subjectTemplate, body, message1, 
   		    lastreminderTemplate, mode);
	  }
	}
  }

  /**
   * Sends an e-email to an invitee, on behalf of a particular auto reminder or an invitation
   * invitation
   * 
   * @param surveyId
   *          The id of the survey the invitation belongs to.
   * @param inv
   *          The reference to the invitee object
   * @param subject
   * @param fromEmail
   * @param body
   * @param message
   * @param contentType
   */
  private void sendEmailToInvitee(long surveyId, Invitee inv, String subject, String fromEmail,
      String body, String message, String contentType, int mode) {

    // Every failure below ends in the outer catch and is only logged, so one bad invitee never
    // stops a batch.
    try {

      // An invitee that already has a sentDate is left untouched in invite mode and is not saved
      // again.
      if (mode == InvitationSender.MODE_INVITE && inv.getSentDate() > 0) {
        log.debug("InvitationSernder.send() invitee " + inv.getInviteeEmail() + ". Invitee has already received "+" the invitation. Ignore.");
      	return;
      }
      	  
      String preparedMessage = null;

      preparedMessage = InvitationUtil.replaceKeys(message, inv);

      // HTML editing stores & as &amp;. Turning &amp;i=, &amp;k= and &amp;ro= back gives usable
      // query parameters in links. Other &amp; sequences stay as they are.
      preparedMessage = unescapeParams(preparedMessage);

      // Replace the [NAME] placeholder with the invitee name
      body = Utilities.replaceAll(body, "\\[NAME\\]", inv.getInviteeName());

      // Debug only: the check runs on the text after key replacement and unescaping.
      if (log.isDebugEnabled() && preparedMessage != null)
        if (preparedMessage.indexOf(idParamMarker) < 0 || preparedMessage.indexOf(keyParamMarker) < 0)
          log.debug("InvitationTask.sendInvitations():&i and &k are missing from the preparedMessage for invitee "
              + inv.getInviteeEmail());

      // If there was an error creating the e-mail, set a special status on the
      // invitee's invitation record.
      Email email = null;
      try {
        email = emailManager.createEmail(subject, fromEmail, body, preparedMessage, contentType);
      } catch (EmailCreationException p) {
        // A creation failure saves status 3 for an invite or 4 otherwise. sentDate and the
        // reminder count stay unchanged.
        if (mode == InvitationSender.MODE_INVITE)
          inv.setStatus(3);
        else
          inv.setStatus(4);

        Invitation.saveInvitee(inv);
        return;
      }

      // Create an email recipient.
      EmailRecipient er;
      try {
        er = new EmailRecipient(inv.getInviteeEmail(), inv.getInviteeName(), SystemGlobals
            .getCharacterEncoding());

      } catch (Exception e) {
        // Any exception while building the recipient saves status 5 and returns before anything
        // counts as sent.
        inv.setStatus(5);
        log.warn("InvitationSender.sendInvitations() error occured: invalid email recipient "
            + inv.getInviteeEmail() + " (" + e.getMessage() + ")");

        Invitation.saveInvitee(inv);
        return;
      } 

      email.addRecipient(er);

      try {
        emailManager.sendEmail(email);
      } catch (EmailException e) {
        inv.setStatus(3);
        Invitation.saveInvitee(inv);
        return;
      }

      if (er.getStatus() != 3)
        inv.setStatus(1);
      else
        inv.setStatus(3);

      // An invite stamps sentDate, which the guard above and getSendMode then treat as already
      // invited. Every other mode adds one to the reminder count.
      if (mode == InvitationSender.MODE_INVITE)
        inv.setSentDate(TimeUtil.getLongTime());
      else
        inv.setReminderCount(inv.getReminderCount() + 1);

      try {
        Invitation.saveInvitee(inv);
      } catch (PersistenceException e) {
        e.addMethodCallTrace("InvitationSender.send(), invitee " + inv.getInviteeEmail());
        // A rethrown save failure lands in the outer catch and is logged there. The panelist event
        // below is then not sent.
        throw e;
      }
      
	  //Panelist id, if the invitee is a panelist
	  long panelistId = Utilities.parseLong(inv.getAttribute("panelistId"), 
	      0L);

      // The event fires only in invite mode and only when the attribute yields a positive id; the
      // default of 0 skips it.
      if (0 < panelistId && mode == InvitationSender.MODE_INVITE) {
        
        //Notify that a panelist was invited
        PanelistInvitedEvent pie = new PanelistInvitedEvent(null);
        pie.setSurveyId(surveyId);
        pie.setInviteeId(inv.getInviteeId());
        pie.setInvitationId(inv.getInvitationId());
        pie.setPanelistId(panelistId);
        EventBusManager.instance().send(pie, 3, 3);
      }
      
    } 
    catch (Exception e) {
      log.error("InvitationSender.send() inviteee " + inv.getInviteeEmail() + ":" + Utilities.getStackTraceAsString(e));     
    }
  }

  /**
   * Replaces some escaped HTML parameter names in the message.
   * 
   * @param message
   * @return the message with the parameters unescaped
   */
  public String unescapeParams(String message) {

    // replaceAll takes a regex, and \\= matches a literal "=". message must not be null.
    return message.replaceAll("&amp;i\\=", "&i=").replaceAll("&amp;k\\=", "&k=").replaceAll(
        "&amp;ro\\=", "&ro=");
  }

  /**
   * Runs once per sendInvitations call on the raw templates, not per invitee. A non-empty template
   * lacking either marker logs a warning; empty templates are not checked.
   */
  private void logMessageChecks(Invitation invitation, PipingString message, PipingString reminderMessage,
      PipingString lastReminderMessage) {
    if (!PipingString.isEmpty(message)) {
      if (message.toString().indexOf(idParamMarker) >= 0
          && message.toString().indexOf(keyParamMarker) >= 0)
        log.debug("InvitationTask.sendInvitations(): &i and &k are present. Invitation "
            + invitation.getInvitationName() + " (id " + invitation.getInvitationId() + "). ");
      else
        log.warn("InvitationTask.sendInvitations():&i and &k are missing from the invitation message. Invitation "
            + invitation.getInvitationName() + " (id " + invitation.getInvitationId() + "). ");
    }

    if (!PipingString.isEmpty(reminderMessage)) {
      if (reminderMessage.toString().indexOf(idParamMarker) >= 0
          && reminderMessage.toString().indexOf(keyParamMarker) >= 0)
        log.debug("InvitationTask.sendInvitations(): &i and &k are present in reminders. Invitation "
            + invitation.getInvitationName() + " (id " + invitation.getInvitationId() + "). ");
      else
        log.warn("InvitationTask.sendInvitations():&i and &k are missing from the invitation reminders. Invitation "
            + invitation.getInvitationName() + " (id " + invitation.getInvitationId() + "). ");
    }

    if (!PipingString.isEmpty(lastReminderMessage)) {
      if (lastReminderMessage.toString().indexOf(idParamMarker) >= 0
          && lastReminderMessage.toString().indexOf(keyParamMarker) >= 0)
        log.debug("InvitationTask.sendInvitations(): &i and &k are present in last reminder message. Invitation "
            + invitation.getInvitationName() + " (id " + invitation.getInvitationId() + "). ");
      else
        log.warn("InvitationTask.sendInvitations():&i and &k are missing from the last invitation reminder. Invitation "
            + invitation.getInvitationName() + " (id " + invitation.getInvitationId() + "). ");
    }
  }

  /**
   * Checks if the stop() method has been invoked for this sender.
   * 
   * @return True if processing should stop, false otherwise.
   */
  protected boolean isStopped() {
    return stopRequested;
  }

  /**
   * Stops processing ASAP. If the processing has already ended or the stop()
   * method has already been invoked, calling the stop() method has no effect.
   */
  protected void stop() {
    // The stop is checked only between invitees, so the email in progress still completes.
    stopRequested = true;
  }
}
