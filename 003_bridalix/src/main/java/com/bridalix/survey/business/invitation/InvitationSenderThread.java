/*
 * Sends one batch of invitation emails on a background thread. InvitationSender's start methods
 * build the thread, set its send type and invitation, and then start it. run() picks the invitee
 * ids, posts an event when the type calls for one, and hands the ids back to the owner's
 * sendToInvitees with a fixed mode. Any exception inside run() ends in a single error log, so an
 * id lookup failure ends the batch before any email is sent.
 */
package com.bridalix.survey.business.invitation;

import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.database.InviteeDao;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.InvitationSentManuallyEvent;
import com.bridalix.survey.event.events.PreSendCustomInvitationMessageEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;

/**
 * In this thread we do the actual transmission of emails.
 */
public class InvitationSenderThread extends Thread {

  /**
   * Receives every send request from run(), and its stop flag is checked before each invitee in
   * sendToInvitees.
   */
  final InvitationSender owner;
  SurveyProxy survey;
  Invitation invitation;
  User2 user;
  int sendType;
  /**
   * Ids supplied by the caller for custom sends. The invitation and reminder types load their own
   * ids instead, and the invitation case hides this field behind a local of the same name.
   */
  long[] invitees;
  String bodyTemplate;
  String subjectTemplate;
  String fromTemplate;
  String message;
  String lastReminderTemplate;

  /**
   * Daemon, so a running batch does not keep the JVM alive. The priority set here is replaced by
   * the MIN_PRIORITY + 1 that InvitationSender's start methods set before start().
   */
  private InvitationSenderThread(InvitationSender owner) {
    this.owner = owner;
    super.setName("InvitationSenderThread");
    super.setDaemon(true);
    super.setPriority(Thread.NORM_PRIORITY - 1);
  }

  public InvitationSenderThread(InvitationSender owner, SurveyProxy survey, long[] invitees, String bodyTemplate,
      String subjectTemplate, String fromTemplate, String message, String lastReminderTemplate) {
    this(owner);
    this.invitees = invitees;
    this.bodyTemplate = bodyTemplate;
    this.subjectTemplate = subjectTemplate;
    this.fromTemplate = fromTemplate;
    this.message = message;
    this.lastReminderTemplate = lastReminderTemplate;
    this.survey = survey;

    // Defaults to custom, and the start methods call setSendType before start() to choose the
    // actual type.
    this.sendType = InvitationSender.TYPE_CUSTOM;
  }

  public void run() {
    // Each send type reads invitation, so setInvitation must run before start(). Without it the
    // NullPointerException is only logged by the catch below.
    try {

      if (InvitationSender.log.isDebugEnabled()) {
        String type = sendType == InvitationSender.TYPE_INVITATION ? "invitation"
            : sendType == InvitationSender.TYPE_REMINDER ? "reminder" : "custom";
        InvitationSender.log.debug("InvitationSender.InvitationSenderThread.run(): survey=" + 
            survey.getSurveyId() + ", invitation: " +  invitation.getInvitationId() + " [" + 
            invitation.getInvitationName() + "], type=" + type);
      }
      InviteeDao iDao = new InviteeDao();
      switch (sendType) {
        case InvitationSender.TYPE_INVITATION: {
          long[] invitees = null;
          try {
            // The event below carries exactly this id array, so listeners see the same invitees
            // the loop will try. sendEmailToInvitee still skips any invitee that already has a
            // sent date.
            invitees = iDao.getInviteeIdsByStatus(invitation.getInvitationId(), "0");
          } catch (PersistenceException e) {
            e.addMethodCallTrace("InvitationSender.sendInvitation()");
            // Rethrown to the outer catch, which logs it, so no event is posted and nothing is
            // sent.
            throw e;
          }
          //Notify that the invitations are sent manually
          InvitationSentManuallyEvent pie = new InvitationSentManuallyEvent(null);
          pie.setInvitationId(invitation.getInvitationId());
          pie.setSurveyId(survey.getSurveyId());
          pie.setUserId(-1L);
          pie.setInvitees(invitees);
          if (InvitationSender.log.isDebugEnabled() && invitees != null) {
            InvitationSender.log.debug("InvitationSender.InvitationSenderThread.run(): inviteesArray.length: " + invitees.length +
                ", survey=" + survey.getSurveyId() + ", invitation: " +  invitation.getInvitationId() + " [" + 
                invitation.getInvitationName() + "]");
          }
          EventBusManager.instance().send(pie, 3, 7);
          InvitationSender.log.debug("InvitationSenderThread.run(): InvitationSentManuallyEvent was sent");
          
          this.owner.sendToInvitees(survey, invitees, bodyTemplate, subjectTemplate, fromTemplate,
              message, lastReminderTemplate, InvitationSender.MODE_INVITE);
          break;
        }

        case InvitationSender.TYPE_REMINDER:
          long[] reminders = null;
          try {
            // Unlike the invitation case, no event is posted before these reminders go out.
            reminders = iDao.getInviteeIdsFiltered(invitation.getInvitationId(), false, invitation
                .getRemindIncompleteOn());
          } catch (PersistenceException e) {
            e.addMethodCallTrace("InvitationSender.sendInvitation()");
            throw e;
          }

          this.owner.sendToInvitees(survey, reminders, bodyTemplate, subjectTemplate, fromTemplate,
              message, lastReminderTemplate, InvitationSender.MODE_REMINDER);
          break;

        case InvitationSender.TYPE_CUSTOM:
          
          PreSendCustomInvitationMessageEvent prsend = new PreSendCustomInvitationMessageEvent(null);
          prsend.setInvitationId(invitation.getInvitationId());
          prsend.setSurveyId(survey.getSurveyId());
          prsend.setUserId(-1L);
          prsend.setInvitees(invitees);
          
          if (InvitationSender.log.isDebugEnabled() && invitees != null) {
            InvitationSender.log.debug("InvitationSender.InvitationSenderThread.run(): invitees.length: " + invitees.length +
                ", survey=" + survey.getSurveyId() + ", invitation: " +  invitation.getInvitationId() + " [" + 
                invitation.getInvitationName() + "]");
          }
          
          EventBusManager.instance().send(prsend, 3, 6);

          // sendEmailToInvitee compares mode only with MODE_INVITE, so these sends take the
          // non-invite path and raise the invitee's reminder count on success.
          this.owner.sendToInvitees(survey, invitees, bodyTemplate, subjectTemplate, fromTemplate,
              message, lastReminderTemplate, InvitationSender.MODE_SKIP);
          break;

        default:
          InvitationSender.log.warn("TrashRespondentsThread.run(): unknown deletion type: ");
      }
    } catch (Exception e) {
      InvitationSender.log.error("InvitationSenderThread run(): \n" + Utilities.getStackTraceAsString(e));
    }
  }

  protected int getSendType() {
    return this.sendType;
  }

  protected void setSendType(int sendType) {
    this.sendType = sendType;
  }

  /**
   * run() sees a value set before start(), as Thread.start guarantees, but a value set afterwards
   * may not be seen.
   */
  final void setInvitation(Invitation value) {
    invitation = value;
  }
}
