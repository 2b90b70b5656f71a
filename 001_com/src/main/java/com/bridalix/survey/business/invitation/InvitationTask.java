package com.bridalix.survey.business.invitation;

import com.bridalix.survey.business.ScheduledTask;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TaskException;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.InvitationTaskCompletedEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import com.bridalix.survey.exception.SurveyException;

import java.util.StringTokenizer;

/**
 * InvitationTask is a scheduled task for running invitation jobs. The job itself is performed by
 * an InvitationSender instance.
 *
 * @see InvitationSender
 */
public class InvitationTask extends ScheduledTask {
   private static final Logger LOGGER = Logger.getLogger(I.I_2.I(1698));

   /** Identifier of the invitation to send. */
   private long invitationId;
   /** Identifier of the survey the invitation belongs to. */
   private long surveyId;
   /** The object doing the actual sending of the invitations. */
   private InvitationSender instance;


   public static final int TASK_TYPE_NONE = 0;


   /** Constructor creates an empty invitation task, which still needs parameters. */
   public InvitationTask() {
      // Created here so stopTask can always forward a stop request, even on a task whose
      // parameters are not yet set.
      instance = new InvitationSender();
   }


   /**
    * Constructor for creating a task object from serialized state.
    *
    * @param data the serialized data about the task.
    */
   public InvitationTask(String data) {
      // The parameters must be stored before parsing, because parseParameters reads them back
      // through getParameters.
      setParameters(data);
      parseParameters();
      instance = new InvitationSender();
   }


   /**
    * Parses task parameters from the serialized state data.
    *
    * @throws NullPointerException if the serialized data is null.
    * @throws IllegalArgumentException if the serialized data was malformed.
    */
   public void parseParameters() {
      String statusText = getParameters();
      LOGGER.debug(I.I_2.I(336655) + getTaskName() + I.I_2.I(336672) + statusText);

      // The text must hold the survey id first and the invitation id second; any tokens after the
      // second are ignored.
      StringTokenizer st = new StringTokenizer(statusText, I.I_2.I(336691));

      // Empty status text gives no tokens and is rejected like any other malformed text.
      if (st.hasMoreTokens()) {
         String surveyToken = st.nextToken(); //The surveyId
         
         if (st.hasMoreTokens()) {
            String invitationToken = st.nextToken(); //The invitationId

            // A non-numeric token is reported as IllegalArgumentException carrying the whole
            // status text, not as NumberFormatException.
            try {
               surveyId = Long.parseLong(surveyToken);
               invitationId = Long.parseLong(invitationToken);
            }
            catch (NumberFormatException nfe) {
               throw new IllegalArgumentException(I.I_2.I(336693) + statusText);
            }

            // Zero or negative ids are rejected as well, so survey 12 with invitation 0 fails.
            if (surveyId > 0 && invitationId > 0) {
               LOGGER.debug(I.I_2.I(336655) + getTaskName() + I.I_2.I(336741) + surveyId + I.I_2.I(336770) + invitationId);
            }
            else {
               throw new IllegalArgumentException(I.I_2.I(336693) + statusText);
            }
         }
         else {
            throw new IllegalArgumentException(I.I_2.I(336693) + statusText);
         }
      }
      else {
         throw new IllegalArgumentException(I.I_2.I(336693) + statusText);
      }
   }


   /**
    * Executes the invitation task: loads the survey and the invitation and sends the invitations.
    *
    * @throws TaskException if the survey or the invitation is not available, or sending fails.
    */
   protected void executeTask() throws TaskException {
      // Both the survey and the invitation are loaded as the system user.
      User2 user = SystemGlobals.getSystemUser();
      SurveyProxy survey = null;
      Invitation invitation = null;

      // Every failure here ends in a TaskException: a lookup error, a null survey, a null
      // invitation or a failed send.
      try {
         survey = SurveyManager2.getSurvey(user, surveyId);

      }
      catch (SurveyException ex) {
         throw new TaskException(I.I_2.I(336389) + surveyId);
      }

      if (survey != null) {
         InvitationManager manager = InvitationManager.getInstance();

         try {
            invitation = manager.getInvitation(user, invitationId);

         }
         catch (SurveyException ex) {
            Utilities.logException(null, ex, I.I_2.I(336436) + taskName);
            throw new TaskException(I.I_2.I(336476) + invitationId);
         }

         if (invitation != null) {
            try {
               instance.sendInvitations(survey, invitation);

            }
            catch (SurveyException ex) {
               ex.addMethodCallTrace(I.I_2.I(336588));
               throw new TaskException(I.I_2.I(336617) + invitationId + I.I_2.I(336643) + scheduledTaskId);
            }
         }
         else {
            throw new TaskException(I.I_2.I(336531) + invitationId);
         }
      }
      else {
         throw new TaskException(I.I_2.I(336412) + surveyId);
      }
   }


   /**
    * Runs the task and, once it has completed, publishes an InvitationTaskCompletedEvent.
    */
   public void run() {
      super.run();

      // Only a completed status publishes the event; any other outcome of super.run() publishes
      // nothing.
      if (getStatus().equals(I.I_2.I(-1296))) {
         //The task has been marked as completed. Let others know this.
         InvitationTaskCompletedEvent evt = new InvitationTaskCompletedEvent(null);
         evt.setInvitationId(invitationId);
         evt.setSurveyId(surveyId);
         evt.setTaskId(scheduledTaskId);
         // The event carries user id -1 and no source object.
         evt.setUserId(-1L);
         EventBusManager.instance().send(evt, 3, 0);
      }
   }


   /** Stops the task execution. */
   protected void stopTask() {
      super.stopTask();
      // The base task is stopped first, then the stop request is passed on to the sender doing the
      // actual work.
      instance.stop();
   }
}
