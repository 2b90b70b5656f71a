/*
 * Manages survey invitations: checks a user's permission on the owning survey, loads and saves
 * invitations through InvitationDao, and ties each invitation to a scheduled InvitationTask run by
 * TaskManager. A single instance registers on the event bus when it is built. On survey deletion
 * it deletes the survey's invitation tasks; on task completion it marks a slot sent and schedules
 * the next reminder. Invitee exports and imports run with this object as progress listener, and
 * those callbacks move two per-key counters that getPendingCount and getCompletedCount read.
 * Imports are keyed by a millisecond timestamp that allocateTimestamp keeps unique in the
 * timestamps map until onInviteeAdded removes it.
 */
package com.bridalix.survey.business.invitation;

import errors.DataException;
import exception.SurveyException;
import store.InvitationDao;

import com.bridalix.survey.business.FileStorage;
import com.bridalix.survey.business.StateException;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TaskManager;
import com.bridalix.survey.business.User;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.InvitationTaskCompletedEvent;
import com.bridalix.survey.event.events.PreDeleteInvitationEvent;
import com.bridalix.survey.event.events.PreSurveyDeleteEvent;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.ObjectCounter;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.IOException;

/**
 * Implements three listener interfaces so one instance receives both event-bus events and the
 * progress callbacks of exporters and importers.
 */
public class InvitationManager implements IEventListener, InvitationListener, InvitationEventListener {
  private static final Logger log = Logger.getLogger(I.I_2.I(1698));
  /**
   * Created when the class initializes, so the constructor's event-bus registration runs once.
   */
  private static final InvitationManager instance = new InvitationManager();
  
  // Counts of pending list operations and of pending sends, keyed by id
  private ObjectCounter pendingCounts;
  /**
   * Raised by failures and lowered by sends or skips, but only for callbacks from the class cached
   * in invitationInviteeReaderClass; keyed by the callback's timestamp.
   */
  private ObjectCounter completedCounts;
  // Import holders by their allocated timestamp
  private LongKeyMap timestamps;
  
  private InvitationManager() {
    // Registers this instance for all events; handleEvent filters them by type.
    EventBusManager.instance().addListener(this, 3, 0);
    pendingCounts = new ObjectCounter();
    completedCounts = new ObjectCounter();
    timestamps = new LongKeyMap();
  }
  
  public static InvitationManager getInstance() {
    return instance;
  }

  
  // Get the list of invitations for a survey
  public InvitationItemList listInvitations(User user, Survey survey) throws SurveyException {
    // The survey's session id serves as the survey id for permission checks and DAO lookups
    // throughout this class.
    long surveyId = survey.getSessionId();
    
    try {
      // Every permission check in this class passes level 5.
      SurveyManager.checkPermission(user, surveyId, 5);
      InvitationDao dao = new InvitationDao();
      InvitationItemList list = dao.loadInvitationStatus(surveyId, null);
      return list;
    } catch (DataException e) {
      // DataException gets context appended and is rethrown, not wrapped, so callers still see the
      // original type.
      e.appendDetail(I.I_2.I(339390));
      throw e;
    }
  }
  
  
  /**
   * Retrieve an Invitation by its ID, but only if this user has permission to see it.
   */
  public Invitation getInvitation(User user, long invitationId) throws SurveyException {
    InvitationDao dao = new InvitationDao();
    Invitation invitation = null;
    
    try {
      // The lookup must come before the permission check, because the survey id to check is read
      // from the invitation itself.
      invitation = dao.findInvitation(invitationId);
    } catch (DataException e) {
      e.appendDetail(I.I_2.I(339341) + invitationId);
      throw e;
    }
    
    // Check permission on the survey of this invitation
    SurveyManager.checkPermission(user, invitation.getCheckpointTime(), 5);
    
    return invitation;
  }
  
  
  /**
   * Determine the status of the specified Invitation from its task.
   */
  public String getStatus(User user, Survey survey, Invitation invitation)
      throws SurveyException {
    // Permission is checked against the survey passed in, not against the invitation's own stored
    // survey.
    SurveyManager.checkPermission(user, survey.getSessionId(), 5);
    
    // A null invitation yields a fixed status string, which updateInvitation compares against
    // before cancelling a task.
    if (null == invitation) {
      return I.I_2.I(-147);
    }
    
    // Scheduled slots with none missed give the same status that isStopped tests for, without
    // consulting any task.
    if (0 < invitation.countScheduledSlots() && 0 == invitation.getMissedSlotCount()) {
      return I.I_2.I(-1296);
    }
    
    long taskId = invitation.getTaskId();
    // A task id of zero or less means no task is attached, which gives a third fixed status.
    if (taskId <= 0) {
      return I.I_2.I(246509);
    }
    
    String status = TaskManager.getTaskStatus(taskId);
    // A finished invitation whose task has any status other than the one isCompleted tests for is
    // reported with the stopped status; a completed task status is kept as is.
    if (!status.equals(I.I_2.I(65902))
        && invitation.isFinished()) {
      status = I.I_2.I(-1296);
    }
    
    return status;
  }
  
  
  /**
   * Save an Invitation for the survey.
   */
  public void saveInvitation(User user, Survey survey, Invitation invitation)
      throws SurveyException {
    SurveyManager.checkPermission(user, survey.getSessionId(), 5);
    
    InvitationDao dao = new InvitationDao();
    
    try {
      // The DAO assigns the invitation to the survey first; only if that succeeds is the session
      // id copied into the checkpoint-time field that getInvitation checks permission against.
      dao.assignInvitation(invitation, survey.getSessionId());
      invitation.setCheckpointTime(survey.getSessionId());
    } catch (DataException e) {
      e.appendDetail(I.I_2.I(339307));
      throw e;
    }
  }

  
  /**
   * Delete an Invitation and remove all data associated with it.
   */
  public void deleteInvitation(User user, Survey survey, long invitationId)
      throws StateException, SurveyException {
    SurveyManager.checkPermission(user, survey.getSessionId(), 5);
    
    // Let other listeners know that this invitation is about to be deleted
    try {
      // getInvitation repeats the permission check, this time against the invitation's own stored
      // survey.
      Invitation invitation = getInvitation(user, invitationId);
      PreDeleteInvitationEvent deleteEvent = new PreDeleteInvitationEvent(null);
      deleteEvent.setInvitationId(invitationId);
      deleteEvent.setUserId(user.getUserId());
      // The pre-delete event goes out before the task and row are removed.
      EventBusManager.instance().send(deleteEvent, 3, 4);
      
      // A task id of zero leaves no task to delete; this is only logged, and the row is still
      // removed.
      if (invitation.getTaskId() == 0L) {
        log.warn(I.I_2.I(339164) + invitationId);
      } else {
        TaskManager.deleteTask(invitation.getTaskId());
      }
      
      InvitationDao dao = new InvitationDao();
      
      // Row removal comes last; a DataException from any step is annotated with the invitation id
      // and rethrown.
      dao.removeInvitation(invitationId, null);
    } catch (DataException e) {
      e.appendDetail(I.I_2.I(339269) + invitationId);
      throw e;
    }
  }
  
  
  /**
   * Activate sending by starting or restarting a task.
   */
  public void startSending(User user, Survey survey, long invitationId) throws SurveyException {
    SurveyManager.checkPermission(user, survey.getSessionId(), 5);
    InvitationTask task = null;
    Invitation invitation = getInvitation(user, invitationId);
    long surveyId = survey.getSessionId();
    
    String footerText = invitation.getFooterText();
    // The footer check only chooses the log level; the footer is not changed and sending continues
    // either way.
    if (footerText == null || footerText.indexOf(I.I_2.I(335092)) >= 0
        || footerText.indexOf(I.I_2.I(335095)) >= 0) {
      log.debug(I.I_2.I(339007) + invitation.getName()
          + I.I_2.I(107158) + invitation.getInvitationId()
          + I.I_2.I(107164));
    } else {
      log.warn(I.I_2.I(338903) + invitation.getName() + I.I_2.I(107158)
          + invitation.getInvitationId() + I.I_2.I(107164));
    }
    
    // Leave the task alone when its status is one of these two
    long taskId = invitation.getTaskId();
    if (taskId > 0) {
      String status = TaskManager.getTaskStatus(taskId);
      // One of these statuses is the completed value isCompleted tests; the other is the last
      // status createInvitationTask gives a new task. Either one returns without rescheduling.
      if (I.I_2.I(65902).equals(status)
          || I.I_2.I(-381).equals(status)) {
        log.warn(I.I_2.I(339083) + taskId + I.I_2.I(339141));
        return;
      }
      
      // The cast assumes any task attached to an invitation is an InvitationTask.
      task = (InvitationTask) TaskManager.getTask(taskId);
    }
    
    // Reached when the invitation has no task id or TaskManager returns no task for it.
    if (null == task) {
      task = createInvitationTask(user, survey, invitation);
      
      // No task is created when there is no next reminder time
      if (null != task) {
        // The new task's id is stored through setLastProcessedTime, and updateInvitation with
        // reschedule false saves it without creating a second task.
        invitation.setLastProcessedTime(task.getTaskId());
        this.updateInvitation(user, survey, invitation, false);
      } else {
        return;
      }
    }
    
    // Status text gets the same survey-separator-invitation string that createInvitationTask
    // passes to the InvitationTask constructor.
    task.setStatusText(surveyId + I.I_2.I(336691) + invitationId);
    task.parseParameters();
    
    // Let the task system run the task
    TaskManager.rescheduleTask(task.getTaskId());
  }

  
  /**
   * Cancel sending of invitations (short of re-using the Invitation, or deleting it.)
   */
  public void cancelSending(User user, Survey survey, long invitationId) throws SurveyException {
    SurveyManager.checkPermission(user, survey.getSessionId(), 5);
    Invitation invitation = getInvitation(user, invitationId);
    // When TaskManager has no task for the stored id the method does nothing; the invitation
    // itself is never changed here.
    InvitationTask task = (InvitationTask) TaskManager.getTask(invitation.getTaskId());
    if (null == task) {
      return;
    }
    
    TaskManager.cancelTask(task);
  }
  
  
  /**
   * Save changes to an Invitation, optionally replacing its task.
   */
  public void updateInvitation(User user, Survey survey, Invitation invitation, boolean reschedule)
      throws SurveyException {
    SurveyManager.checkPermission(user, survey.getSessionId(), 5);
    long taskId = invitation.getTaskId();
    log.debug(I.I_2.I(338662) + taskId);
    
    // Rescheduling happens only when requested and the task is not in the completed status;
    // isCompleted also re-checks permission.
    if (!isCompleted(user, survey, invitation) && reschedule) {
      long nextReminderTime = invitation.getNextReminderTime();
      
      // An old task is replaced only when one exists and a next reminder time is set; otherwise a
      // new task may still be created below.
      if (0 < taskId && 0 < nextReminderTime) {
        try {
          String status = getStatus(user, survey, invitation);
          
          // Cancel and delete the existing task
          if (!I.I_2.I(-147).equals(status)) {
            TaskManager.cancelTask((InvitationTask) TaskManager.getTask(invitation.getTaskId()));
            TaskManager.deleteTask(taskId);
          }
        } catch (Exception e) {
          // ignored
        }
      }
      
      // Runs even when no old task was replaced; createInvitationTask returns null only when the
      // next reminder time is exactly zero.
      InvitationTask task = createInvitationTask(user, survey, invitation);
      
      // No task is created when there is no next reminder time
      if (null != task) {
        invitation.setLastProcessedTime(task.getTaskId());
      }
    }
    
    // Carry out the actual update
    InvitationDao dao = new InvitationDao();
    // The save runs whether or not rescheduling happened; a DataException here is not caught.
    dao.saveInvitation(invitation);
    
    String footerText = invitation.getFooterText();
    // Same footer test as in startSending; it only selects debug or warn logging.
    if (footerText == null || footerText.indexOf(I.I_2.I(335092)) >= 0
        || footerText.indexOf(I.I_2.I(335095)) >= 0) {
      log.debug(I.I_2.I(338830) + invitation.getName() + I.I_2.I(107158)
          + invitation.getInvitationId() + I.I_2.I(107164));
    } else {
      log.warn(I.I_2.I(338729) + invitation.getName() + I.I_2.I(107158)
          + invitation.getInvitationId() + I.I_2.I(107164));
    }
  }
  
  
  /**
   * Retry a finished Invitation by searching for its task and running that task once more.
   */
  public void retry(Invitation invitation) throws SurveyException {
    // Only finished invitations can be retried; any other raises SurveyException naming the
    // invitation.
    if (!invitation.isFinished()) {
      throw new SurveyException(I.I_2.I(338478) + invitation.getName() + I.I_2.I(338575)
          + invitation.getInvitationId() + I.I_2.I(336143));
    }
    
    InvitationTask task = (InvitationTask) TaskManager.getTask(invitation.getTaskId());
    
    if (task != null) {
      // Raising max runs by one permits one more run than before; start time 0 is the value
      // createInvitationTask gives a new task.
      task.setMaxRuns(task.getMaxRuns() + 1);
      task.setStartTime(0);
      // The changed task is stored first, then rescheduled by its id.
      TaskManager.updateTask(task);
      TaskManager.rescheduleTask(task.getTaskId());
    } else {
      // A missing task is reported as a StateException carrying the task id, name and invitation
      // id.
      throw new StateException(I.I_2.I(338579) + invitation.getTaskId() + I.I_2.I(113662)
          + invitation.getName() + I.I_2.I(336141) + invitation.getInvitationId()
          + I.I_2.I(336143));
    }
  }
  
  
  /**
   * Send an Invitation, or reminder to the survey invitees.
   */
  public void queueMessage(Survey survey, Invitation invitation, String panelistName, String onTimeText, String url,
      String question, String answer) throws DataException {
    InvitationSender sender = new InvitationSender();
    try {
      // Argument order differs from this method's own: question and answer go before panelistName,
      // onTimeText and url.
      sender.sendToSurveyInvitees(survey, invitation, question, answer, panelistName, onTimeText, url);
    } catch (DataException e) {
      e.appendDetail(I.I_2.I(338435));
      throw e;
    }
  }

  
  /**
   * Sends an invitation by key as the guest user, using sessionId both to find the owning survey
   * and as the invitation id. A survey id of zero returns quietly without sending. The sender gets
   * the invitation's name-piping text, subject, body, footer and label.
   */
  public void processInvitation(long sessionId) throws SurveyException {
    InvitationDao dao = new InvitationDao();
    Invitation invitation = null;
    Survey survey = null;
    
    try {
      long surveyId = dao.findSurveyId(sessionId);
      if (surveyId == 0L) {
        return;
      }
      survey = SurveyManager.getSurvey(SystemGlobals.getGuestUser(), surveyId);
  
      invitation = getInvitation(SystemGlobals.getGuestUser(), sessionId);
    
      InvitationSender sender = new InvitationSender();
      sender.sendToSurveyByKey(survey, invitation, invitation.getNamePipingText(),
          invitation.getSubject(), invitation.getBodyText(), invitation.getFooterText(),
          invitation.getLabel());
    } catch (DataException e) {
      e.appendDetail(I.I_2.I(338384));
      throw e;
    }
  }
  

  /**
   * Returns the id list from findInvitationIds with a null second argument; on DataException it
   * logs with no user and rethrows.
   */
  public LongList loadPreview(long invitationId) throws DataException {
    InvitationDao dao = new InvitationDao();
    LongList list = null;
    
    try {
      list = dao.findInvitationIds(invitationId, null);
    } catch (DataException e) {
      Utilities.logException(null, e, I.I_2.I(338316) + invitationId);
      throw e;
    }
    
    return list;
  }
  
  
  /**
   * Export invitees to the specified destination.  The ExportSettings object carries important
   * information regarding the actual export.
   */
  public void exportInvitees(User user, Survey survey, long invitationId, int file, ExportSettings settings)
      throws IOException, SurveyException {
    SurveyManager.checkPermission(user, survey.getSessionId(), 5);
    Invitation invitation = getInvitation(user, invitationId);
    String name = invitation.getName();
    // Export settings are filled in before the exporter reads them: sending email is forced on,
    // and sender email, subject and survey id are set below.
    settings.setSendEmail(true);
    
    String senderEmail = Utilities.format(I.I_2.I(284514), name, settings.getFileName());
    
    String body = Utilities.format(I.I_2.I(284541), name, settings.getFileName());
    
    String subject = Utilities.format(I.I_2.I(338285), settings.getFileName());
    String toAppend = formatForType(file, settings.getFileName());
    String property = System.getProperty(I.I_2.I(1565));
    // The system property value is placed twice between the formatted body and subject, and the
    // text from formatForType follows a separator.
    subject = body + property + property + subject + I.I_2.I(811) + toAppend;
    
    settings.setSenderEmail(senderEmail);
    settings.setSubject(subject);
    settings.setSurveyId(survey.getSessionId());
    
    File exportFile = FileStorage.createUniqueFile(I.I_2.I(279272));
    InvitationInviteeReader reader = new InvitationInviteeReader(file);
    // Unlike sendToPanelists and sendToInvitees, this export is keyed by the current SystemClock
    // time rather than the survey id, and pendingCounts is not raised.
    long timestamp = SystemClock.getCurrentTime();
    
    InviteeListExporter exporter = new InviteeListExporter(timestamp, exportFile, invitationId, reader, settings);
    // This manager receives the exporter's progress callbacks.
    exporter.setProgressListener(this);
    exporter.export();
  }
  
  
  /**
   * Imports a file for the survey with importAll set to true and returns the import's timestamp
   * key.
   */
  public long createTask(User user, long surveyId, File inputFile, String label) throws SurveyException {
    return createTaskForUser(user, surveyId, inputFile, label, true);
  }
  
  
  /**
   * Import an invitee list file for the specified survey.
   * 
   * @return A unique identifier for the generated import task.  It is based on the current time.
   */
  public long createTaskForUser(User user, long surveyId, File inputFile, String label, boolean importAll)
      throws SurveyException {
    long timestamp = 0L;
    
    try {
      // The timestamp from startImport identifies the import; IOException is logged and rethrown
      // as SurveyException with its message, while other exceptions propagate.
      timestamp = startImport(surveyId, inputFile, label, importAll);
    } catch (IOException e) {
      Utilities.logException(user, e, I.I_2.I(338187) + surveyId);
      throw new SurveyException(I.I_2.I(338260) + e.getMessage());
    }
    
    return timestamp;
  }

  
  /**
   * Send an invitation to the invitee list for one or more panelists.
   */
  public void sendToPanelists(User user, long surveyId, long[] invitationIds) throws IOException, SurveyException {
    for (int i = 0; i < invitationIds.length; i++) {
      long invitationId = invitationIds[i];
      // Keyed by survey id and raised once per invitation before its export starts; the catch
      // lowers it again so a failed export does not stay counted.
      pendingCounts.increment(new Long(surveyId));
      
      try {
        File exportFile = FileStorage.createUniqueFile(I.I_2.I(279272));
        // The reader is built for the calling user and prepared with the invitation id before
        // export.
        PanelistInviteeReader reader = new PanelistInviteeReader(user.getUserId());
        reader.prepareReader(invitationId);
        // The survey id goes in the exporter's first constructor argument, with default
        // ExportSettings.
        InviteeListExporter exporter = new InviteeListExporter(surveyId, exportFile, invitationId, reader, new ExportSettings());
        exporter.setProgressListener(this);
        exporter.export();
      } catch (Exception e) {
        log.error(I.I_2.I(338049) + invitationId + I.I_2.I(337998) + surveyId);
        pendingCounts.decrement(new Long(surveyId));
        // The first failure aborts the loop; later invitations in the array are not exported, and
        // earlier ones keep their counts.
        throw new SurveyException(I.I_2.I(338139) + invitationId + I.I_2.I(337998) + surveyId + I.I_2.I(249265)
            + Utilities.getStackTraceAsString(e));
      }
    }
  }
  
  
  /**
   * Same flow as sendToPanelists but with an InviteeListInviteeReader that needs no preparation;
   * counts are keyed by survey id, and the first failure stops the loop.
   */
  public void sendToInvitees(User user, long surveyId, long[] invitationIds)
      throws IOException, SurveyException {
    for (int i = 0; i < invitationIds.length; i++) {
      long invitationId = invitationIds[i];
      pendingCounts.increment(new Long(surveyId));
      
      try {
        File exportFile = FileStorage.createUniqueFile(I.I_2.I(279272));
        InviteeListInviteeReader reader = new InviteeListInviteeReader();
        InviteeListExporter exporter = new InviteeListExporter(surveyId, exportFile, invitationId, reader, new ExportSettings());
        exporter.setProgressListener(this);
        exporter.export();
      } catch (Exception e) {
        log.error(I.I_2.I(337929) + invitationId + I.I_2.I(337998) + surveyId);
        pendingCounts.decrement(new Long(surveyId));
        throw new SurveyException(I.I_2.I(338014) + invitationId + I.I_2.I(337998) + surveyId + I.I_2.I(249265)
            + Utilities.getStackTraceAsString(e));
      }
    }
  }

  
  // ************
  // * Listener *
  // ************
  
  public void onInviteeRemoved(long invitationId, long timestamp, String source) {
    // Raises the pending count under the callback's timestamp key.
    pendingCounts.increment(new Long(timestamp));
  }
  
  
  public void onInviteeAdded(long invitationId, long timestamp, String source) {
    // Lowers the pending count under the timestamp key and drops the holder allocateTimestamp
    // stored, which frees that timestamp for a later import.
    pendingCounts.decrement(new Long(timestamp));
    timestamps.remove(timestamp);
  }
  
  
  public void onInvitationFailed(long invitationId, long timestamp, String email, String className) {
    // The reader class is loaded by name on first use and cached in a static field; only callbacks
    // from that class raise completedCounts, under the timestamp key.
    if (className.equals((invitationInviteeReaderClass == null ? (invitationInviteeReaderClass = loadClass(I.I_2.I(337598))) : invitationInviteeReaderClass).getName())) {
      completedCounts.increment(new Long(timestamp));
    }
  }
  
  
  public void onInvitationSent(long invitationId, long timestamp, String email, String className) {
    // A null class name is logged and ignored before any class lookup.
    if (null == className) {
      log.error(I.I_2.I(337801));
      return;
    }
    
    // Each of the three reader classes is loaded lazily and cached; the flags compare the
    // callback's class name with each one.
    boolean isInvitationInvitee = className.equals((invitationInviteeReaderClass == null ? (invitationInviteeReaderClass = loadClass(I.I_2.I(337598))) : invitationInviteeReaderClass).getName());
    boolean isInviteeListInvitee = className.equals((inviteeListInviteeReaderClass == null ? (inviteeListInviteeReaderClass = loadClass(I.I_2.I(337666))) : inviteeListInviteeReaderClass).getName());
    boolean isPanelistInvitee = className.equals((panelistInviteeReaderClass == null ? (panelistInviteeReaderClass = loadClass(I.I_2.I(337735))) : panelistInviteeReaderClass).getName());
    
    // For the invitation reader, a sent message lowers the completed count that a failure raises.
    if (isInvitationInvitee) {
      completedCounts.decrement(new Long(timestamp));

    } else if (isInviteeListInvitee || isPanelistInvitee) {
      try {
        // For list and panelist readers, the email argument is used as a file path and imported
        // with invitationId in the survey-id position and importAll true.
        startImport(invitationId, new File(email), I.I_2.I(336691), true);
      } catch (Exception e) {
        log.error(I.I_2.I(337869) + invitationId
            + I.I_2.I(337903) + className
            + I.I_2.I(811) + Utilities.getStackTraceAsString(e));
        
      } finally {
        // Runs in finally, so the pending count under invitationId is lowered even when the import
        // fails; such failures are logged, not rethrown.
        pendingCounts.decrement(new Long(invitationId));
      }
    }
  }
  
  
  public void onInvitationSkipped(long invitationId, long timestamp, String email, String className) {
    boolean isInvitationInvitee = className.equals((invitationInviteeReaderClass == null ?  (invitationInviteeReaderClass = loadClass(I.I_2.I(337598))) : invitationInviteeReaderClass).getName());
    boolean isInviteeListInvitee = className.equals((inviteeListInviteeReaderClass == null ? (inviteeListInviteeReaderClass = loadClass(I.I_2.I(337666))) : inviteeListInviteeReaderClass).getName());
    boolean isPanelistInvitee = className.equals((panelistInviteeReaderClass == null ? (panelistInviteeReaderClass = loadClass(I.I_2.I(337735))) : panelistInviteeReaderClass).getName());
    
    // Skips from the invitation reader lower completedCounts under the timestamp key.
    if (isInvitationInvitee) {
      completedCounts.decrement(new Long(timestamp));
      
    } else {
      // The list isn't pending anymore, whatever reader it came from
      pendingCounts.decrement(new Long(invitationId));
    }
  }
  
  
  /**
   * The argument is used directly as the counter key, so callers must pass the same kind of value
   * the count was raised under.
   */
  public int getPendingCount(long invitationId) {
    return pendingCounts.getCount(new Long(invitationId));
  }
  
  
  /**
   * completedCounts is keyed by the timestamps delivered in progress callbacks.
   */
  public int getCompletedCount(long invitationId) {
    return completedCounts.getCount(new Long(invitationId));
  }

  
  public void handleEvent(Event event) {
    if (event instanceof PreSurveyDeleteEvent) {
      PreSurveyDeleteEvent deleteEvent = (PreSurveyDeleteEvent) event;
      // Survey deletion is handled as the guest user, so the permission check inside
      // listInvitations applies to that user.
      User user = SystemGlobals.getGuestUser();
      Survey survey = null;
      
      try {
        survey = SurveyManager.getSurvey(user, deleteEvent.getSurveyId());
      } catch (DataException e1) {
        Utilities.logException(null, e1, I.I_2.I(337375) + deleteEvent.getSurveyId());
        // A survey that cannot be loaded ends the cleanup with only a log entry.
        return;
      }
      
      InvitationManager invitationManager = InvitationManager.getInstance();
      InvitationItemList list = null;
      
      try {
        list = invitationManager.listInvitations(user, survey);
      } catch (SurveyException e) {
        Utilities.logException(null, e, I.I_2.I(337430) + survey.getSessionId());
        return;
      }
      
      // Each invitation's task is deleted separately; a StateException for one is logged and the
      // loop continues.
      for (int i = 0; i < list.size(); i++) {
        Invitation invitation = list.getItem(i);
        
        try {
          TaskManager.deleteTask(invitation.getTaskId());
        } catch (StateException e) {
          Utilities.logException(null, e, I.I_2.I(337505) + invitation.getName()
              + I.I_2.I(85691) + survey.getSessionId() + I.I_2.I(337587)
              + invitation.getTaskId());
        }
      }
    }
    
    if (event instanceof InvitationTaskCompletedEvent) {
      // Task completion is handled in handleTaskCompleted.
      handleTaskCompleted((InvitationTaskCompletedEvent) event);
    }
  }
  
  
  /**
   * Create and store the task for this Invitation's next reminder, and return it.  If the Invitation
   * has no next reminder time, then return "null."
   */
  private InvitationTask createInvitationTask(User user, Survey survey, Invitation invitation)
      throws StateException, DataException {
    // The constructor argument is survey session id, a separator and invitation id, the same
    // string startSending later sets as status text.
    InvitationTask task = new InvitationTask(survey.getSessionId() + I.I_2.I(336691)
        + invitation.getInvitationId());
    String name = I.I_2.I(337296) + invitation.getInvitationId() + I.I_2.I(216723) + invitation.getName();
    
    // Limit the task name to 50 characters
    if (name.length() > 50) {
      // A name longer than 50 characters keeps only its first 50.
      name = name.substring(0, 50);
    }
    
    task.setTaskName(name);
    // The description is the name of a class loaded once by name and cached in
    // invitationTaskClass.
    task.setDescription(invitationTaskClass == null ? (invitationTaskClass = loadClass(I.I_2.I(337309))).getName() : invitationTaskClass.getName());
    
    long nextReminderTime = invitation.getNextReminderTime();
    // Checked after the object is built but before storeTask, so a null return leaves nothing
    // stored in TaskManager.
    if (nextReminderTime == 0L) {
      return null;
    }
    // The next reminder time is kept as the repeat interval; getTaskTime and handleTaskCompleted
    // read it back from there.
    task.setRepeatInterval(nextReminderTime);
    
    task.setStartTime(0);
    task.setOwnerName(I.I_2.I(337368));
    // One allowed run and none done so far; retry raises the limit by one to permit another.
    task.setMaxRuns(1);
    task.setRunCount(0);
    task.setLastStatus(I.I_2.I(-381));
    // Stored before returning, so the caller can record its task id on the invitation.
    TaskManager.storeTask(task);
    
    return task;
  }
  
  
  /**
   * Codes 1 through 4 each pick a format pattern for the file name; any other value, including 0
   * or negatives, falls through to a default pattern.
   */
  private String formatForType(int file, String fileName) {
    switch (file) {
    case 1:
      return Utilities.format(I.I_2.I(337176), fileName);
    case 2:
      return Utilities.format(I.I_2.I(280212), fileName);
    case 3:
      return Utilities.format(I.I_2.I(337206), fileName);
    case 4:
      return Utilities.format(I.I_2.I(337242), fileName);
    }
    return Utilities.format(I.I_2.I(337281), fileName);
  }
  
  
  private void handleTaskCompleted(InvitationTaskCompletedEvent event) {
    long surveyId = event.getSurveyId();
    long invitationId = event.getInvitationId();
    long taskId = event.getTaskId();
    Invitation invitation = null;
        
    // An event without a task id is ignored.
    if (taskId == 0L) {
      return;
    }
    
    User user = SystemGlobals.getGuestUser();
    Survey survey = null;
    
    try {
      survey = SurveyManager.getSurvey(user, surveyId);
      invitation = getInvitation(SystemGlobals.getGuestUser(), invitationId);
      
      // The task is found through the invitation's stored id, while deletion below uses the
      // event's task id.
      InvitationTask task = (InvitationTask) TaskManager.getTask(invitation.getTaskId());
      if (null != task) {
        // The slot is marked at the task's repeat interval, which holds the reminder time
        // createInvitationTask set; with no task, the current clock time is used instead.
        invitation.markSlotSent(task.getRepeatInterval());
        TaskManager.deleteTask(taskId);
      } else {
        invitation.markSlotSent(SystemClock.getCurrentTime());
      }
      
      // Saved without rescheduling, so no task is created by this call.
      this.updateInvitation(user, survey, invitation, false);
    } catch (StateException e) {
      Utilities.logException(null, e, I.I_2.I(336786) + taskId + I.I_2.I(336871) + surveyId + I.I_2.I(336885) + invitationId + I.I_2.I(217390) + e.getMessage());
      return;
    } catch (SurveyException e) {
      Utilities.logException(null, e, I.I_2.I(336902) + surveyId + I.I_2.I(336885) + invitationId + I.I_2.I(336968) + taskId + I.I_2.I(186523) + e.getMessage());
      return;
    }
    
    // Read after markSlotSent and the save; a value of zero or less ends the reminder chain.
    long nextReminderTime = invitation.getNextReminderTime();
    if (0 < nextReminderTime) {
      try {
        // createInvitationTask returns null only for a zero reminder time, which the check above
        // excludes, so task is non-null here.
        InvitationTask task = createInvitationTask(user, survey, invitation);
        invitation.setLastProcessedTime(task.getTaskId());
        
        this.updateInvitation(user, survey, invitation, false);
        // startSending looks up this new task through the stored id and reschedules it.
        this.startSending(user, survey, invitationId);
      } catch (StateException e) {
        Utilities.logException(null, e, I.I_2.I(336979) + surveyId
            + I.I_2.I(336885) + invitationId + I.I_2.I(217390) + e.getMessage());
        return;
      } catch (SurveyException e) {
        Utilities.logException(null, e, I.I_2.I(337080) + surveyId
            + I.I_2.I(336885) + invitationId + I.I_2.I(217390) + e.getMessage());
        return;
      }
    }
  }
  
  
  /**
   * Whether the status of the invitation's task marks it as completed.
   */
  public boolean isCompleted(User user, Survey survey, Invitation invitation)
      throws SurveyException {
    String status = getStatus(user, survey, invitation);
    // True only when getStatus returns the status that startSending skips and that getStatus keeps
    // for finished invitations.
    return I.I_2.I(65902).equals(status);
  }
  
  
  /**
   * An invitation is stopped when it has scheduled slots and no missed slots, or when its status
   * says so.
   */
  public boolean isStopped(User user, Survey survey, Invitation invitation)
      throws SurveyException {
    // Returning here skips the permission check that getStatus would make.
    if (0 < invitation.countScheduledSlots() && 0 == invitation.getMissedSlotCount()) {
      return true;
    }
    
    String status = getStatus(user, survey, invitation);
    return I.I_2.I(-1296).equals(status);
  }
  
  
  /**
   * Return "true" only when the invitation has missed slots and its status is one of two
   * task statuses.
   */
  public boolean isActive(User user, Survey survey, Invitation invitation) throws SurveyException {
    // An invitation with no missed slots is never active, whatever its task status.
    if (invitation.getMissedSlotCount() == 0) {
      return false;
    }
    
    String status = getStatus(user, survey, invitation);
    // The two accepted statuses are a new task's initial last status and the completed status.
    if (!I.I_2.I(-381).equals(status)
        && !I.I_2.I(65902).equals(status)) {
      return false;
    }
    
    return true;
  }
  
  
  /**
   * Returns the repeat interval of the invitation's task, which createInvitationTask sets from the
   * next reminder time; it returns 0 for a null invitation, a lookup error or a missing task.
   */
  public long getTaskTime(Invitation invitation) {
    if (null == invitation) {
      return 0L;
    }
    
    InvitationTask task = null;
    try {
      task = (InvitationTask) TaskManager.getTask(invitation.getTaskId());
    } catch (StateException e) {
      log.error(I.I_2.I(334951) + invitation.getInvitationId());
      return 0L;
    }
    
    if (null == task) {
      // Only a non-zero task id with no task is logged; a zero id returns 0 without logging.
      if (invitation.getTaskId() != 0L) {
        log.debug(I.I_2.I(335036) + invitation.getTaskId() + I.I_2.I(-679));
      }
      return 0L;
    }
    
    long time = task.getRepeatInterval();
    return time;
  }
  
  
  /**
   * Wraps the survey id in an IdHolder and allocates a unique timestamp for it before the import
   * starts, so callbacks such as onInviteeAdded can find this import by that key.
   */
  private long startImport(long surveyId, File inputFile, String label, boolean importAll)
      throws IOException, DataException {
    InviteeListWriter writer = new InviteeListWriter();
    IdHolder holder = new IdHolder();
    holder.setId(surveyId);
    long timestamp = allocateTimestamp(holder);
    InviteeImporter importer = new InviteeImporter(timestamp, inputFile, label, surveyId, writer);
    importer.setProgressListener(this);
    importer.importInvitees(importAll);
    
    return timestamp;
  }
  
  
  /**
   * Synchronized so two imports starting in the same millisecond cannot both claim it. A taken
   * value makes the thread sleep 5 ms and read the clock again. Example: if 1000 is already a key,
   * the loop sleeps, rereads, say, 1005, and stores the holder under 1005.
   */
  private synchronized long allocateTimestamp(IdHolder holder) {
    long timestamp = 0;
    
    // Wait until the current time is not yet in use as a key
    do {
      timestamp = System.currentTimeMillis();
      
      if (timestamps.containsKey2(timestamp)) {
        try {
          // Interruption is swallowed and the loop keeps retrying.
          Thread.sleep(5);
        } catch (InterruptedException e) {}
      }
    } while (timestamps.containsKey2(timestamp));
    
    // The holder stays in the map until onInviteeAdded removes its key.
    timestamps.put(timestamp, holder);
    return timestamp;
  }
  
  
  /**
   * Retrieve the owning survey ID, given an Invitation ID.
   */
  public long getSurveyId(long invitationId) throws SurveyException {
    InvitationDao dao = new InvitationDao();
    // Returns whatever findSurveyId gives; processInvitation treats 0 as not found.
    return dao.findSurveyId(invitationId);
  }
  
  /**
   * These reader classes are resolved by name on first use in the progress callbacks and cached
   * here.
   */
  static Class invitationInviteeReaderClass;
  static Class inviteeListInviteeReaderClass;
  static Class panelistInviteeReaderClass;
  
  static Class loadClass(String className) {
    try {
      // A missing class becomes a NoClassDefFoundError with the ClassNotFoundException as its
      // cause, an unchecked error that callers need not declare.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  /**
   * Filled on first use in createInvitationTask.
   */
  static Class invitationTaskClass;
}
