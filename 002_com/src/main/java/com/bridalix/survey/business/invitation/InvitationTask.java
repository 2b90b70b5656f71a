/*
 * Turns a parameter string into a survey ID and an invitation ID, then sends that invitation by
 * loading the survey and invitation as the file-sender user and handing both to a QueryCursor. The
 * two IDs and the cursor are the shared state: parseParameters fills the IDs, executeTask reads
 * them, and stopTask halts the same cursor. The no-argument constructor leaves both IDs at zero,
 * so setParameters and parseParameters must run before executeTask. When run ends in one
 * particular status, it publishes an InvitationTaskCompletedEvent.
 */
package com.bridalix.survey.business.invitation;

import dataaccess.DataAccessException;
import error.CodedException;
import strings.StringTable;

import com.bridalix.survey.business.BaseTask;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.TaskException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.InvitationTaskCompletedEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.StringTokenizer;

/**
 * The task that sends an invitation of a survey to its invitees.
 */
public class InvitationTask extends BaseTask {

  private static final Logger LOG = Logger.getLogger(StringTable.get(111181));
  
  public static final int TASK_TYPE_NONE            = 0;
  
  

  /*
   * The ID of the invitation to send.
   */
  private long invitationId;

  /*
   * The survey attached to the invitation.
   */
  private long surveyId;
  
  /*
   * Sends the invitation to the invitees of the survey.
   */
  private QueryCursor queryCursor;

  
  /**
   * Constructs a new invitation task without parameters.
   */
  public InvitationTask() {
    LOG.debug(StringTable.get(344078));
    // Both constructors create the cursor, so executeTask and stopTask can use it without a null
    // check.
    queryCursor = new QueryCursor();
  }
  
  /**
   * Constructs a new invitation task.
   * @param parameters The survey ID and the invitation ID, separated by a delimiter.
   */
  public InvitationTask(String parameters) {
    // Parameters are stored first because parseParameters reads them back through getParameters.
    setParameters(parameters);
    parseParameters();
    InvitationManager im = InvitationManager.getInstance();
    try {
      // This lookup is only for logging; a CodedException is logged and construction still
      // completes.
      Invitation i = im.getInvitation(SystemGlobals.getFileSender(), invitationId);
      TaskLogger.log(i, StringTable.get(344078), LOG);
    } catch (CodedException e) {
      LOG.error(StringTable.get(344110) + e.getMessage());
    }
    queryCursor = new QueryCursor();
  } // Invitation Task
  
  
  /**
   * Expects at least two tokens, split on the same string-table entry as the default export
   * separator: the survey ID, then the invitation ID. For example, tokens "12" and "34" give
   * surveyId 12 and invitationId 34, and any further tokens are ignored. Zero tokens, one token, a
   * non-numeric token or a value of zero or less throws IllegalArgumentException.
   */
  public void parseParameters() {
    StringTokenizer st = null;
    String token1 = null, token2 = null;

    String parameters = getParameters();
    LOG.debug(StringTable.get(343949) + getTaskName()
        + StringTable.get(343966) + parameters);
    st = new StringTokenizer(parameters, StringTable.get(192321));
    if (st.hasMoreTokens()) {
      token1 = st.nextToken();
      if (st.hasMoreTokens()) {
        token2 = st.nextToken();
        try {
        	surveyId = Long.parseLong(token1);
        	// If only the second token fails to parse, surveyId has already been overwritten
        	// before the exception.
        	invitationId = Long.parseLong(token2);
        } catch (NumberFormatException e) {
          throw new IllegalArgumentException(StringTable.get(343985)
              + parameters);
        }
        // Zero or negative IDs are rejected after parsing, so a task never runs with an unset ID.
        if (surveyId <= 0 || invitationId <= 0) {
          throw new IllegalArgumentException(StringTable.get(343985)
              + parameters);
        }
      }
      else {
        throw new IllegalArgumentException(StringTable.get(343985)
            + parameters);
      }
    }
    else {
      throw new IllegalArgumentException(StringTable.get(343985)
          + parameters);
    }
    LOG.debug(StringTable.get(343949) + getTaskName()
        + StringTable.get(344033)
        + surveyId + StringTable.get(344062)
        + invitationId);
  } // parseParameters

  
  /**
   * Executes the sending of invitations.
   */
  protected void executeTask() throws TaskException {
    LOG.debug(StringTable.get(343583) + invitationId + StringTable.get(343634) + surveyId);

    // Both the survey and the invitation are read as this user.
    User user = SystemGlobals.getFileSender();
    Survey sv = null;
    try {
      // A data-access failure and a missing survey both become a TaskException naming the survey
      // ID.
      sv = SurveyManager.getSurvey(user,surveyId);
    } catch (DataAccessException dae) {
      throw new TaskException(StringTable.get(343648) + surveyId);
    }
    if (sv==null) 
      throw new TaskException(StringTable.get(343671) + surveyId);
    InvitationManager im = InvitationManager.getInstance();
    Invitation i = null;
    try {
      i = im.getInvitation(user, invitationId);
    } catch (CodedException e) {
      Utilities.logError(null,e, StringTable.get(343695) + taskName);
      throw new TaskException(StringTable.get(343735) + invitationId);
    }
    if (i == null)
      throw new TaskException(StringTable.get(343790) + invitationId);
    try {
      // The cursor does the actual sending; a failure is logged, then rethrown with the invitation
      // and task IDs.
      queryCursor.process(sv,i);
    } catch (DataAccessException e) {
      e.log(StringTable.get(343847));
      throw new TaskException(StringTable.get(343876) + invitationId + StringTable.get(343902)
        + taskId);
    }
    TaskLogger.log(i, StringTable.get(343914), LOG);
  }

  
  /**
   * Runs this task and, when it ends in the expected status, sends an
   * InvitationTaskCompletedEvent.
   */
  public void run() {
    super.run();
    // The event is sent only when the status equals this entry; any other status ends run
    // silently.
    if (getStatus().equals(StringTable.get(66024))) {
      InvitationManager im = InvitationManager.getInstance();
      Invitation i = null;
      try {
        // The invitation is reloaded only when debug logging is on, to log its state before and
        // after the event; lookup errors are logged and the event is still sent.
        if (LOG.isDebugEnabled()) {
          i = im.getInvitation(SystemGlobals.getFileSender(), invitationId);
          TaskLogger.log(i, StringTable.get(343480), LOG);
        }
      } catch (CodedException e) {
        LOG.error(StringTable.get(343537) + e.getMessage());
      }
      InvitationTaskCompletedEvent ev = 
          new InvitationTaskCompletedEvent(null);
      ev.setInvitationId(invitationId);
      ev.setSurveyId(surveyId);
      ev.setTaskId(taskId);
      // The event carries no user, and -1 fills that field.
      ev.setUserId(-1);
      EventBusManager.instance().send(ev, 3, 0);
      try {
        if (LOG.isDebugEnabled()) {
          i = im.getInvitation(SystemGlobals.getFileSender(), invitationId);
          TaskLogger.log(i, StringTable.get(343558), LOG);
        }
      } catch (CodedException e) {
        LOG.error(StringTable.get(343537) + e.getMessage());
      }
    }
  }

  /**
   * Stops this task and the sending of the invitation.
   */
  protected void stopTask() {
    // The base stop runs first, then the cursor is told to stop sending.
    super.stopTask();
    queryCursor.stop();
  }

}
