package com.bridalix.survey.business.invitation;

import app.export.InvitationDao;
import db.DataStoreException;

import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.TaskException;
import com.bridalix.survey.business.FileStore;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TaskManager;
import com.bridalix.survey.business.User;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.InvitationTaskCompletedEvent;
import com.bridalix.survey.event.events.PreDeleteInvitationEvent;
import com.bridalix.survey.event.events.PreSurveyDeleteEvent;
import com.bridalix.survey.util.Clock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.InviteeQuery;
import com.bridalix.survey.util.ReferenceCounter;
import com.bridalix.survey.util.TimestampTable;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.IOException;

import error.DataAccessException;

/**
 * Manager for the Invitation business object.
 */
public class InvitationManager implements IEventListener, ImportListener, BinaryOutput {

    private static final Logger logger = Logger.getLogger(I.I_2.I(111181));
    /**
     * Created eagerly when the class loads, so the constructor's event bus registration happens
     * then as well.
     */
    private static final InvitationManager instance = new InvitationManager();
    private ReferenceCounter activeTasks;
    private ReferenceCounter inviteeCounts;
    private TimestampTable timestamps;

    /**
     * Hidden constructor.
     */
    private InvitationManager() {
        // The listener is registered before the counters and timestamp table are assigned.
        EventBusManager.instance().addListener(this, 3, 0);
        activeTasks = new ReferenceCounter();
        inviteeCounts = new ReferenceCounter();
        timestamps = new TimestampTable();
    }

    /**
     * Get the single instance of this class.
     *
     * @return instance
     */
    public static InvitationManager getInstance() {
        return instance;
    }

    /**
     * List all invitations for the given Survey. Will check for access to the survey.
     *
     * @param  user   the User we want to look up for.
     * @param  survey the Survey the invitations are for.
     * @return an InvitationList populated with the proper data.
     * @throws DataAccessException if access is denied or the data store fails.
     */
    public InvitationList listInvitations(User user, Survey survey) throws DataAccessException {
        long surveyId = survey.getId();

        try {
            SurveyManager.checkAccess(user, surveyId,
                    5);

            InvitationDao dao = new InvitationDao();
            return dao.listBySurvey(surveyId, null);
        } catch (DataStoreException ode) {
            // The same exception is rethrown with extra context, so callers see its original type.
            ode.addMessage(I.I_2.I(346811));
            throw ode;
        }
    }

    /**
     * Get an existing entry based on the given parameters. Will check for access to the
     * survey.
     *
     * @param  user         the User making the request.
     * @param  invitationId the database id of the Invitation in question.
     * @return the loaded Invitation.
     * @throws DataAccessException if access is denied or the data store fails.
     */
    public Invitation getInvitation(User user, long invitationId) throws DataAccessException {
        InvitationDao dao = new InvitationDao();
        Invitation invitation = null;

        try {
            // The invitation must be loaded before the access check, because the survey checked is
            // the one stored on the invitation.
            invitation = dao.load(invitationId);
        } catch (DataStoreException e) {
            e.addMessage(I.I_2.I(346762) + invitationId);
            throw e;
        }

        SurveyManager.checkAccess(user, invitation.getSurveyId(),
            5);

        return invitation;
    }

    /**
     * Returns the task status for the given Invitation. Will check for access to the
     * survey.
     *
     * @param  user       the User making the request.
     * @param  survey     the Survey we are handling.
     * @param  invitation the Invitation for which we want the task status.
     * @return a String with the status of the task.
     * @throws DataAccessException if access is denied or the data store fails.
     */
    public String getTaskStatus(User user, Survey survey, Invitation invitation)
            throws DataAccessException {
        TaskLogger.log(invitation, I.I_2.I(346718), logger);

        SurveyManager.checkAccess(user, survey.getId(),
                5);

        // An invitation with exclusions but no recipients gets the same status as a halted one,
        // and the task manager is not consulted. isSkipped compares against this status.
        if (0 < invitation.getExclusionCount() && 0 == invitation.getRecipientCount()) {
            return I.I_2.I(66024);
        }

        if (invitation == null) {
            return I.I_2.I(67449);
        }

        long taskId = invitation.getTaskId();

        // A task id of 0 or below means no task exists, so the task manager is not asked.
        if (taskId <= 0) {
            return I.I_2.I(253727);
        }

        String result = TaskManager.getTaskStatus(taskId);

        // A halted invitation reports the same status as line 128 unless its task is in the status
        // isCompleted treats as completed.
        if (!result.equals(I.I_2.I(67962)) && invitation.isHalted()) {
            return I.I_2.I(66024);
        }

        return result;
    }

    /**
     * Save a given Invitation object. Will check for access to the
     * survey.
     *
     * @param  user       the User making the request.
     * @param  survey     the Survey we are handling.
     * @param  invitation the Invitation to be stored in the data store
     * @throws DataAccessException if access is denied or the data store fails.
     */
    public void saveInvitation(User user, Survey survey, Invitation invitation)
    throws DataAccessException {
        SurveyManager.checkAccess(user, survey.getId(),
        5);

        InvitationDao dao = new InvitationDao();

        try {
            dao.insert(invitation, survey.getId());
            // The survey id is set on the invitation only after the insert succeeds.
            invitation.setSurveyId(survey.getId());
        } catch (DataStoreException e) {
            e.addMessage(I.I_2.I(346684));
            throw e;
        }
    }

    /**
     * Delete an existing Invitation by id. Will check for access to the
     * survey.
     *
     * @param  user         the User making the request.
     * @param  survey       the Survey we are handling.
     * @param  invitationId the id of the Invitation to delete.
     * @throws DataAccessException if access is denied or the data store fails.
     * @throws TaskException if the task could not be removed.
     */
    public void deleteInvitation(User user, Survey survey, long invitationId)
            throws TaskException,
            DataAccessException {
        SurveyManager.checkAccess(user, survey.getId(),
                5);

        try {
            // The event goes out before the invitation is loaded or anything is removed, so
            // listeners run while the invitation and its task still exist. They run even if the
            // load below then fails.
            PreDeleteInvitationEvent e = new PreDeleteInvitationEvent(null);
            e.setInvitationId(invitationId);
            e.setUserId(user.getUserId());
            EventBusManager.instance().send(e, 3, 4);

            Invitation invitation = getInvitation(user, invitationId);

            // A task id of 0 means no task is linked. This case is only logged, and the invitation
            // row is still deleted.
            if (invitation.getTaskId() == 0) {
                logger.warn(I.I_2.I(346541) + invitationId);
            } else {
                // The task is removed before the invitation row. If deleteTask throws, the row is
                // not deleted.
                TaskManager.deleteTask(invitation.getTaskId());
            }

            InvitationDao dao = new InvitationDao();
            dao.deleteInvitation(invitationId, null);
        } catch (DataStoreException e) {
            e.addMessage(I.I_2.I(346646) + invitationId);
            throw e;
        }
    }

    /**
     * Start processing. Will check for access to the
     * survey.
     *
     * @param  user         the User making the request.
     * @param  survey       the Survey we are handling.
     * @param  invitationId the id of the Invitation for which we should start a task.
     * @throws DataAccessException if any database calls cannot be made.
     */
    public void startInvitationTask(User user, Survey survey, long invitationId)
            throws DataAccessException {
        SurveyManager.checkAccess(user, survey.getId(),
                5);

        // getInvitation checks access again, against the survey stored on the invitation.
        Invitation invitation = getInvitation(user, invitationId);
        long surveyId = survey.getId();

        TaskLogger.log(invitation, I.I_2.I(346185), logger);

        String latestLis = invitation.getListIds();

        // This branch only picks the log level; it does not affect whether the task starts.
        if ((latestLis == null)
                || (latestLis.indexOf(I.I_2.I(342150)) >= 0)
                || (latestLis.indexOf(I.I_2.I(342153)) >= 0)) {
            logger.debug(I.I_2.I(346336) + invitation.getName()
                    + I.I_2.I(111110) + invitation.getId() + I.I_2.I(111116));
        } else {
            logger.warn(I.I_2.I(346232) + invitation.getName()
                    + I.I_2.I(111110) + invitation.getId() + I.I_2.I(111116));
        }

        InvitationTask task = null;
        long taskId = invitation.getTaskId();

        // An existing task in the status isCompleted treats as completed, or in the status
        // createTask gives new tasks, is not started again. The method returns after a warning.
        if (taskId > 0) {
            String status = TaskManager.getTaskStatus(taskId);

            if (I.I_2.I(67962).equals(status) || I.I_2.I(67215).equals(status)) {
                logger.warn(I.I_2.I(346412) + taskId + I.I_2.I(346470));
                return;
            } else {
                // Other statuses reuse the existing task. If the task manager returns null, a new
                // task is created below.
                task = (InvitationTask) TaskManager.getTask(taskId);
            }
        }

        if (task == null) {  // No task available, create it.
            task = createTask(user, survey, invitation);

            if (task != null) {
                invitation.setTaskId(task.getId());
                // retry is false here, so refreshTask only writes the new task id to the store and
                // creates nothing.
                refreshTask(user, survey, invitation, false);
            }
        }

        // createTask returns null when the invitation has no email body id. In that case nothing
        // is started.
        if (task == null) {
            return;
        }

        // The owner uses the same survey-separator-invitation format as the key built in
        // createTask. For example, survey 12 and invitation 34 give "12", the separator, then
        // "34".
        task.setOwner(surveyId + I.I_2.I(192321) + invitationId);
        task.parseParameters();
        TaskManager.startTask(task.getId());
        TaskLogger.log(invitation, I.I_2.I(346493), logger);
    }

    /**
     * Cancel processing. Will check for access to the
     * survey.
     *
     * @param  user         the User making the request.
     * @param  survey       the Survey we are handling.
     * @param  invitationId the id of the Invitation for which we want to cancel processing.
     * @throws DataAccessException if any database calls cannot be made.
     */
    public void cancelTask(User user, Survey survey, long invitationId)
            throws DataAccessException {
        SurveyManager.checkAccess(user, survey.getId(),
                5);

        Invitation invitation = getInvitation(user, invitationId);

        TaskLogger.log(invitation, I.I_2.I(346146), logger);

        // If no task is found for the stored id, the method returns without doing anything.
        InvitationTask task = (InvitationTask) TaskManager.getTask(invitation.getTaskId());

        if (task == null) {
            return;
        }

        TaskManager.cancelTask(task);
    }

    /**
     * Stores the given Invitation. If the retry flag is set and the Invitation is not
     * completed, a new task is created for it first.
     * Will check for access to the
     * survey.
     *
     * @param  user       the User making the request.
     * @param  survey     the Survey we are handling.
     * @param  invitation the Invitation which we should refresh.
     * @param  retry      a flag indicating whether a new task should be created.
     * @throws DataAccessException if any database update calls cannot be made.
     */
    public void refreshTask(User user, Survey survey, Invitation invitation, boolean retry)
            throws DataAccessException {
        SurveyManager.checkAccess(user, survey.getId(),
                5);

        long taskId = invitation.getTaskId();

        logger.debug(I.I_2.I(345815) + taskId);

        // isCompleted calls getTaskStatus, which repeats the access check made above.
        if (!isCompleted(user, survey, invitation) && retry) {
            // Before creating the new task, remove the old one.
            if (0 < taskId) {
                try {
                    // Failures while removing the old task are only logged, so a new task is still
                    // created below.
                    String status = getTaskStatus(user, survey, invitation);

                    if (!I.I_2.I(67449).equals(status)) {
                        InvitationTask task =
                                (InvitationTask) TaskManager.getTask(invitation.getTaskId());
                        TaskManager.cancelTask(task);
                        TaskManager.deleteTask(taskId);
                    }
                } catch (Exception e) {
                    logger.warn(I.I_2.I(345882) + taskId
                            + I.I_2.I(91740) + survey.getId()
                            + I.I_2.I(345957) + invitation.getId());
                }
            }

            // If createTask returns null, the invitation keeps its previous task id.
            InvitationTask task = createTask(user, survey, invitation);

            if (task != null) {
                invitation.setTaskId(task.getId());
            }
        }

        InvitationDao dao = new InvitationDao();
        // The invitation is written to the store on every call, whether or not a task was
        // replaced.
        dao.update(invitation);

        String lis = invitation.getListIds();

        if ((lis == null)
                || (lis.indexOf(I.I_2.I(342150)) >= 0)
                || (lis.indexOf(I.I_2.I(342153)) >= 0)) {
            logger.debug(I.I_2.I(346073) + invitation.getName()
                    + I.I_2.I(111110) + invitation.getId() + I.I_2.I(111116));
        } else {
            logger.warn(I.I_2.I(345972) + invitation.getName()
                    + I.I_2.I(111110) + invitation.getId() + I.I_2.I(111116));
        }
    }

    /**
     * Resets the task of the given Invitation for a retry and starts it again.
     *
     * @param  invitation the Invitation to be retried
     * @throws DataAccessException if the operation fails for any reason
     */
    public void retryTask(Invitation invitation) throws DataAccessException {
        TaskLogger.log(invitation, I.I_2.I(345588), logger);

        // Only halted invitations may be retried; any other state throws before the task manager
        // is touched.
        if (!invitation.isHalted()) {
            throw new DataAccessException(I.I_2.I(345631)
                    + invitation.getName() + I.I_2.I(345728)
                    + invitation.getId() + I.I_2.I(343201));
        }

        InvitationTask task = (InvitationTask) TaskManager.getTask(invitation.getTaskId());
    
        if (task != null) {
            // The retry count goes up by one (a new task starts at 1, so its first retry makes it
            // 2) and progress is reset to 0. The task is saved before it starts, so the run begins
            // from the reset values.
            task.setRetryCount(task.getRetryCount() + 1);
            task.setProgress(0L);
            TaskManager.updateTask(task);
            TaskManager.startTask(task.getId());
        } else {
            throw new TaskException(I.I_2.I(345732) + invitation.getTaskId()
                    + I.I_2.I(119306) + invitation.getName() + I.I_2.I(343199) + invitation.getId() + I.I_2.I(343201));
        }
    }

    /**
     * Sends the given Invitation.
     *
     * @param  survey       the Survey for which this Invitation should be sent.
     * @param  invitation   the Invitation to send
     * @param  cursorNo     passed on to the sender.
     * @param  bodyId       passed on to the sender.
     * @param  bodyMetaPath passed on to the sender.
     * @param  testHost     passed on to the sender.
     * @param  testSuffix   passed on to the sender.
     * @throws DataStoreException if the data store fails.
     */
    public void sendInvitation(Survey survey,
            Invitation invitation,
            String cursorNo,
            String bodyId,
            String bodyMetaPath,
            String testHost,
            String testSuffix)
    throws DataStoreException {
        TaskLogger.log(invitation, I.I_2.I(345588), logger);

        QueryCursor inviteeSender = new QueryCursor();

        try {
            inviteeSender.send(survey, invitation, testHost, testSuffix, cursorNo, bodyId, bodyMetaPath);
        } catch (DataStoreException ode) {
            ode.addMessage(I.I_2.I(345588));
            throw ode;
        }
    }

    /**
     * Resends the Invitation with the given id, using the settings stored in the Invitation.
     * Does nothing if no survey is found for the invitation.
     *
     * @param  invitationId the id of the Invitation we wish to resend.
     * @throws DataAccessException if access is denied or the data store fails.
     */
    public void resendInvitation(long invitationId)
    throws DataAccessException {
        InvitationDao dao = new InvitationDao();
        Survey survey = null;
        Invitation invitation = null;

        try {
            long surveyId = dao.findSurveyId(invitationId);

            // A survey id of 0 means no survey was found for the invitation. The method then
            // returns without sending.
            if (surveyId == 0) {
                return;
            }

            // The file-sender user is used for both lookups, so no caller's access is checked
            // here.
            User user = SystemGlobals.getFileSender();
            survey = SurveyManager.getSurvey(user, surveyId);
            invitation = getInvitation(
                    SystemGlobals.getFileSender(), invitationId);

            QueryCursor sender = new QueryCursor();
            sender.resend(survey, invitation, invitation.getSenderName(),
                    invitation.getSenderAddress(), invitation.getSubject(), invitation.getListIds(),
                    invitation.getFooter());
        } catch (DataStoreException ode) {
            ode.addMessage(I.I_2.I(345537));
            throw ode;
        }
    }

    /**
     * Loads the query for the given Invitation.
     *
     * @param  invitationId the id of the Invitation we are searching for.
     * @return the loaded InviteeQuery.
     * @throws DataStoreException in case an error occurred in the data store.
     */
    public InviteeQuery loadInvitation(long invitationId) throws DataStoreException {
        InvitationDao dao = new InvitationDao();
        InviteeQuery listIter = null;

        try {
            // Errors are logged here as well as rethrown, so callers should not log them a second
            // time.
            listIter = dao.listIds(invitationId, null);
        } catch (DataStoreException ode) {
            Utilities.logError(null, ode,
                I.I_2.I(345469) + invitationId);

            throw ode;
        }

        return listIter;
    }

    /**
     * Get the id of the Survey the given Invitation belongs to. This method is not protected
     * for user access.
     *
     * @param  invitationId the id of the Invitation.
     * @return the id of the Survey, or 0 if none is found.
     * @throws DataAccessException if there was an error retrieving the Survey id.
     */
    public long getSurveyId(long invitationId) throws DataAccessException {
        InvitationDao dao = new InvitationDao();

        return dao.findSurveyId(invitationId);
    }

    /**
     * Exports a list of Invitees to a file. The method checks that the given
     * user has access to the survey.
     *
     * @param  user          the User executing the method.
     * @param  survey        the Survey we are handling.
     * @param  invitationId  the id of the Invitation of the exported Invitees.
     * @param  type          the type of the exported Invitees.
     * @param  settings      the ExportSettings which will determine the formatting of the export.
     * @throws IOException   a file operation or output error occurs.
     * @throws DataAccessException a data access error occurs.
     */
    public void exportInvitees(User user,
                               Survey survey,
                               long invitationId,
                               int type,
                               ExportSettings settings)
            throws IOException, DataAccessException {
        SurveyManager.checkAccess(user, survey.getId(),
                5);

        Invitation invitation = getInvitation(user, invitationId);
        String invitationName = invitation.getName();

        // The header flag is always forced on, overriding whatever the caller set.
        settings.setIncludeHeader(true);
        String fileHeader = Utilities.formatMessage(I.I_2.I(290871),
                    invitationName, settings.getLanguage());

        String applicationHeaderField =
                Utilities.formatMessage(I.I_2.I(290898), invitationName, settings.getLanguage());

        String creatorField = Utilities.getMessage(I.I_2.I(345438),
                settings.getLanguage());

        String invitationTypeHeaderField = formatInviteeMessage(type, settings.getLanguage());

        // Uses the platform's line separator to separate the header lines.
        String newline = System.getProperty(I.I_2.I(2707));

        String headerField = (new StringBuffer()).append(applicationHeaderField)
                .append(newline).append(newline)
                .append(creatorField).append(I.I_2.I(1953))
                .append(invitationTypeHeaderField).toString();

        settings.setFileHeader(fileHeader);
        settings.setHeader(headerField);
        settings.setUserId(user.getUserId());

        File exportPath = FileStore.getFile(I.I_2.I(286743));
        InvitationInviteeReader reader = new InvitationInviteeReader(type);
        // Exports pass the current time as the exporter's first argument, while the import methods
        // pass the survey id in that position.
        long now = Clock.currentTime();

        InviteeCsvExporter exporter
                = new InviteeCsvExporter(now, exportPath, invitationId, reader, settings);

        // This manager receives the exporter's callbacks, which update activeTasks and
        // inviteeCounts.
        exporter.setListener(this);
        exporter.start();
    }

    /**
     * Schedules an import task for the given file; the task is retried.
     *
     * @param  user     the User which started the task, used for error reporting.
     * @param  objectId the id of the object we will be operating on.
     * @param  csvPath  a file descriptor for the CSV document to be processed.
     * @param  taskType a String describing the task to be executed.
     * @return a long uniquely identifying the task.
     * @throws DataAccessException if the task could not be scheduled.
     */
    public long scheduleTask(User user, long objectId, File csvPath, String taskType)
            throws DataAccessException {
        // Without an explicit flag, the task is started with retry enabled.
        return scheduleTask(user, objectId, csvPath, taskType, true);
    }

    /**
     * Schedules an import task for the given file.
     *
     * @param  user    the User which started the task, used for error reporting.
     * @param  invitationId the id of the object we will be operating on.
     * @param  csvPath the file to be processed.
     * @param  taskType a String describing the task to be executed.
     * @param  retry passed on to the started task.
     * @return a long uniquely identifying the task.
     * @throws DataAccessException if the task could not be scheduled.
     */
    public long scheduleTask(User user,
            long invitationId,
            File csvPath,
            String taskType,
            boolean retry)
    throws DataAccessException {
        long now = 0L;

        try {
            // The returned value is the millisecond timestamp reserved by nextUniqueTime.
            now = runTask(invitationId, csvPath, taskType, retry);
        } catch (IOException ioe) {
            Utilities.logError(user, ioe,
                    I.I_2.I(345340) + invitationId);

            // An IOException is logged with the user and then rethrown as a DataAccessException
            // that carries only its message.
            throw new DataAccessException(I.I_2.I(345413) + ioe.getMessage());
        }

        return now;
    }

    /**
     * Start the import of Panelists. Note that this is an asynchronous operation.
     *
     * @param  user         a User representing the person who issued the command.
     * @param  surveyId     the id of the Survey for which the panelist lists are imported.
     * @param  panelistIds  the ids of the panelist lists to import.
     * @throws IOException   a file operation or output error occurs.
     * @throws DataAccessException a data operation could not be completed
     */
    public void importPanelists(User user, long surveyId, long[] panelistIds)
            throws IOException, DataAccessException {
        for (int i = 0; i < panelistIds.length; ++i) {
            long invitationId = panelistIds[i];

            // The survey's pending count goes up before the export starts. If setup fails, the
            // catch below takes it back down; otherwise a completion callback decrements it. A
            // failure stops the loop, so lists already started keep running and later ids in the
            // array are never started.
            activeTasks.increment(new Long(surveyId));

            try {
                File exportPath = FileStore.getFile(I.I_2.I(286743));
                PanelistInviteeReader reader = new PanelistInviteeReader(user.getUserId());
                // prepareReader is inside the try, so if it fails the pending count is still taken
                // back down.
                reader.prepareReader(invitationId);

                InviteeCsvExporter exporter = new InviteeCsvExporter(
                        surveyId,
                        exportPath,
                        invitationId,
                        reader,
                        new ExportSettings());

                exporter.setListener(this);
                exporter.start();
            } catch (Exception e) {
                logger.error(
                        I.I_2.I(345202) + invitationId
                        + I.I_2.I(345151) + surveyId);

                activeTasks.decrement(new Long(surveyId));

                throw new DataAccessException(
                        I.I_2.I(345292)
                        + invitationId + I.I_2.I(345151)
                        + surveyId
                        + I.I_2.I(256483)
                        + Utilities.getStackTraceAsString(e));
            }
        }
    }

    /**
     * Start the import of InviteeList items. Note that this is an asynchronous operation.
     *
     * @param  user         a User representing the person who issued the command.
     * @param  surveyId     the id of the Survey for which the lists are imported.
     * @param  invitationIds the ids of the lists to import.
     * @throws IOException a file operation or output error occurs.
     * @throws DataAccessException a data operation could not be completed
     */
    public void importInviteeList(User user, long surveyId, long[] invitationIds)
            throws IOException, DataAccessException {
        for (int c = 0; c < invitationIds.length; ++c) {
            long invitationId = invitationIds[c];

            // Same pending-count rule as importPanelists. The catch below decrements it, or a
            // completion callback does.
            activeTasks.increment(new Long(surveyId));

            try {
                File exportPath = FileStore.getFile(I.I_2.I(286743));
                InviteeCsvExporter exporter = new InviteeCsvExporter(
                        surveyId,
                        exportPath,
                        invitationId,
                        new InviteeListInviteeReader(),
                        new ExportSettings());

                exporter.setListener(this);
                exporter.start();
            } catch (Exception e) {
                logger.error(
                        I.I_2.I(345082) + invitationId
                        + I.I_2.I(345151) + surveyId);

                activeTasks.decrement(new Long(surveyId));

                throw new DataAccessException(
                        I.I_2.I(345167)
                        + invitationId + I.I_2.I(345151)
                        + surveyId
                        + I.I_2.I(256483)
                        + Utilities.getStackTraceAsString(e));
            }
        }
    }

    /**
     * Increments the count of active tasks for the given batchId.
     *
     * @param  surveyId     the id of the Survey.
     * @param  batchId      the key whose count is incremented.
     * @param  importerName the name of the importer class.
     */
    public void recordInvitee(long surveyId,
            long batchId,
            String importerName) {
        // This increments under batchId, while the import methods increment under surveyId. Both
        // share the same activeTasks counter, so the keys must match for the counts to pair up.
        activeTasks.increment(new Long(batchId));
    }

    /**
     * Decrements the count of active tasks for the given batchId and releases the
     * timestamp reserved under the given surveyId.
     *
     * @param  surveyId     the reserved timestamp to release.
     * @param  batchId      the key whose count is decremented.
     * @param  importerName the name of the importer class.
     */
    public void onTaskDone(long surveyId,
            long batchId,
            String importerName) {
        this.activeTasks.decrement(new Long(batchId));
        // This releases the timestamp reserved by nextUniqueTime, so later imports can use that
        // millisecond again. Until this runs, that value cannot be handed out.
        this.timestamps.remove(surveyId);
    }

    /**
     * Called when a record was saved. Counts the record for the given batchId if it was
     * read by an {@code InvitationInviteeReader}.
     *
     * @param  surveyId     the id of the Survey.
     * @param  batchId      the key whose count is incremented.
     * @param  key          the token identifying this entry.
     * @param  importerName the name of the reader class that produced the record.
     */
    public void recordSuccess(long surveyId,
            long batchId,
            String key, String importerName) {
        // Only records from an InvitationInviteeReader are counted. importerName must not be null,
        // because equals is called on it.
        if (importerName.equals(InvitationInviteeReader.class.getName())) {
            this.inviteeCounts.increment(new Long(batchId));
        }
    }

    /**
     * Called when a reader has finished. For invitation readers the count of the batch is
     * decremented; for list and panelist readers an import task is scheduled for the
     * produced file.
     *
     * @param  surveyId     the id used for the import task and the active task count.
     * @param  batchId      the key whose count is decremented.
     * @param  taskCompletedKey the path of the produced file.
     * @param  importerName the name of the reader class.
     */
    public void onTaskResult(long surveyId,
            long batchId,
            String taskCompletedKey,
            String importerName) {
        // Without an importer name, the event is logged and both counters stay unchanged.
        if (importerName == null) {
            logger.error(I.I_2.I(344954));
            return;
        }

        boolean isInvitation = importerName.equals(InvitationInviteeReader.class.getName());
        boolean isList = importerName.equals(InviteeListInviteeReader.class.getName());
        boolean isPanelist = importerName.equals(PanelistInviteeReader.class.getName());
        long sId = 0L;
        
        // Invitation readers only lower the invitee count for the batch. The produced file is not
        // imported.
        if (isInvitation) {
            this.inviteeCounts.decrement(new Long(batchId));
            
            return;
        } else if (isList || isPanelist) {
            sId = surveyId;
            
            try {
                // The produced file is imported for the survey, with retry enabled.
                runTask(sId, new File(taskCompletedKey),
                        I.I_2.I(192321), true);
                
                return;
            } catch (Exception ex) {
                logger.error(I.I_2.I(345022) + sId + I.I_2.I(345056)
                        + importerName + I.I_2.I(1953)
                        + Utilities.getStackTraceAsString(ex));
            } finally {
                // This runs whether or not runTask succeeded, so each list or panelist import that
                // was counted in importPanelists or importInviteeList is decremented once here.
                // Readers of any other class never reach this block and leave the counters
                // unchanged.
                this.activeTasks.decrement(new Long(sId));
            }
        }
    }

    /**
     * Called with the result of a reader. For invitation readers the count of the batch is
     * decremented, otherwise the count of active tasks for the survey.
     *
     * @param  surveyId     the key of the active task count.
     * @param  batchId      the key of the invitee count.
     * @param  importerName the name of the importer.
     * @param  resultKey    the name of the reader class.
     */
    public void recordResult(long surveyId,
            long batchId,
            String importerName,
            String resultKey) {
        // resultKey must not be null, because equals is called on it.
        boolean isInvitation = resultKey.equals(InvitationInviteeReader.class.getName());
        boolean isList = resultKey.equals(InviteeListInviteeReader.class.getName());
        boolean isPanelist = resultKey.equals(PanelistInviteeReader.class.getName());

        if (isInvitation) {
            this.inviteeCounts.decrement(new Long(batchId));
        } else {
            // Any reader other than an invitation reader lowers the survey's pending count.
            this.activeTasks.decrement(new Long(surveyId));
        }
    }

    /**
     * Counts the number of active tasks for the requested key.
     *
     * @param  surveyId the key for which we require a count of active tasks.
     * @return the number of active tasks for this key.
     */
    public int countPending(long surveyId) {
        // Long compares by value, so a freshly boxed key finds the count stored under an earlier
        // one.
        return this.activeTasks.getCount(new Long(surveyId));
    }

    /**
     * Returns the current count of the recorded invitees for the requested key.
     *
     * @param  batchId the key for which we require a count.
     * @return the number of recorded invitees for this key.
     */
    public int countCompleted(long batchId) {
        return this.inviteeCounts.getCount(new Long(batchId));
    }

    /**
     * Returns the task value reported by the invitation store.
     *
     * @return the value reported by the invitation store
     * @throws DataAccessException if a data access error occurs
     */
    public static long nextId() throws DataAccessException {
        InvitationDao dao = new InvitationDao();

        // This returns the store's task count; nothing is reserved or advanced here.
        return dao.countTasks();
    }

    /**
     * Return the number of entries reported by the invitation store.
     *
     * @return the number of entries.
     * @throws DataAccessException if a data operation fails.
     */
    public static int getCount() throws DataAccessException {
        return new InvitationDao().countAll();
    }

    /**
     * IEventListener implementation. Removes the tasks of a survey's invitations before the
     * survey is deleted, and handles completed invitation tasks.
     *
     * @param bevt the Event to handle.
     */
    public void handleEvent(Event bevt) {
        if (bevt instanceof PreSurveyDeleteEvent) {
            PreSurveyDeleteEvent pse = (PreSurveyDeleteEvent) bevt;
            User admin = SystemGlobals.getFileSender();
            Survey survey = null;

            try {
                survey = SurveyManager.getSurvey(admin,
                        pse.getSurveyId());
            } catch (DataStoreException ode) {
                Utilities.logError(null, ode,
                        I.I_2.I(344528)
                        + pse.getSurveyId());

                return;
            }

            InvitationManager invitationManager = InvitationManager.getInstance();
            InvitationList invitations = null;

            try {
                invitations = invitationManager.listInvitations(admin, survey);
            } catch (DataAccessException fe) {
                Utilities.logError(null, fe,
                        I.I_2.I(344583) + survey.getId());

                return;
            }

            // Each task is removed on its own. A failure is logged and the loop continues, so one
            // bad task does not block the others.
            for (int counter = 0; counter < invitations.size(); ++counter) {
                Invitation invitation = invitations.get(counter);

                try {
                    TaskManager.deleteTask(invitation.getTaskId());
                } catch (TaskException lz) {
                    Utilities.logError(null, lz,
                            I.I_2.I(344658) + invitation.getName()
                            + I.I_2.I(88641) + survey.getId()
                            + I.I_2.I(344740) + invitation.getTaskId());
                }
            }
        }

        // This is a separate check, not an else, so both event types are tested on every call.
        if (bevt instanceof InvitationTaskCompletedEvent) {
            onTaskCompleted((InvitationTaskCompletedEvent) bevt);
        }
    }

    /**
     * Returns whether the task of the given Invitation has completed.
     *
     * @param  user         a User associated with the request; used for authentication purposes.
     * @param  survey       the Survey we are handling.
     * @param  invitation   the Invitation to check.
     * @return a boolean value indicating the current status of the invitation's associated task
     * @throws DataAccessException if a data operation fails.
     */
    public boolean isCompleted(User user, Survey survey, Invitation invitation)
            throws DataAccessException {
        String taskStatus = getTaskStatus(user, survey, invitation);

        // True only when the status string matches exactly.
        return I.I_2.I(67962).equals(taskStatus);
    }

    /**
     * Returns whether the given Invitation is skipped.
     *
     * @param  user         a User associated with the request; used for authentication purposes.
     * @param  survey       the Survey we are handling.
     * @param  invitation   the Invitation to check.
     * @return a boolean value indicating the current status of the invitation's associated task
     * @throws DataAccessException if a data operation fails.
     */
    public boolean isSkipped(User user, Survey survey, Invitation invitation)
            throws DataAccessException {
        // The same exclusion rule as in getTaskStatus. This path returns before the task status is
        // looked up.
        if (0 < invitation.getExclusionCount() && 0 == invitation.getRecipientCount()) {
            return true;
        }

        String taskStatus = getTaskStatus(user, survey, invitation);

        return I.I_2.I(66024).equals(taskStatus);
    }

    /**
     * Returns whether the given Invitation needs a retry.
     *
     * @param  user         a User associated with the request; used for authentication purposes.
     * @param  survey       the Survey we are handling.
     * @param  invitation   the Invitation to check.
     * @return a boolean value indicating the current status of the invitation's associated task
     * @throws DataAccessException if a data operation fails.
     */
    public boolean needsRetry(User user, Survey survey, Invitation invitation)
            throws DataAccessException {
        // An invitation with zero recipients never needs a retry, whatever its task status.
        if (invitation.getRecipientCount() == 0) {
            return false;
        }

        String taskStatus = getTaskStatus(user, survey, invitation);

        // True for the status createTask gives new tasks and for the status isCompleted treats as
        // completed.
        if (I.I_2.I(67215).equals(taskStatus) || I.I_2.I(67962).equals(taskStatus)) {
            return true;
        }

        return false;
    }

    /**
     * Retrieves the progress for the current Invitation task. Note that this does not check
     * access.
     *
     * @param invitation the Invitation for which we will be retrieving the task progress.
     *
     * @return the Invitation task progress, or 0 if there is no task.
     */
    public long getProgress(Invitation invitation) {
        // This method never throws. A null invitation, a lookup failure or a missing task all
        // yield 0.
        if (invitation == null) {
            return 0;
        }

        InvitationTask invitationTask = null;

        try {
            invitationTask = (InvitationTask) TaskManager.getTask(
                    invitation.getTaskId());
        } catch (TaskException e) {
            logger.error(I.I_2.I(344387) + invitation.getId());

            return 0;
        }

        if (invitationTask == null) {
            // The debug log is written only when a task id was set but no task was found.
            if (invitation.getTaskId() != 0) {
                logger.debug(I.I_2.I(344472) + invitation.getTaskId()
                        + I.I_2.I(66717));
            }

            return 0;
        }

        return invitationTask.getProgress();
    }

    /**
     * Creates a new task linked to a given Invitation. This task will be saved
     * to the TaskManager.
     *
     * @param  user       a User associated with the request.
     * @param  survey     the Survey we are handling.
     * @param  invitation the Invitation the task is for.
     * @return a new task, or null if the Invitation has no email body id.
     * @throws TaskException an error occurred when saving the task.
     * @throws DataStoreException if a data operation fails.
     */
    private InvitationTask createTask(User user,
            Survey survey,
            Invitation invitation)
    throws TaskException, DataStoreException {
        TaskLogger.log(invitation, I.I_2.I(344269), logger);

        // The task key has the same survey-separator-invitation format as the owner set in
        // startInvitationTask.
        InvitationTask invitationTask = new InvitationTask(
                survey.getId() + I.I_2.I(192321)
                + invitation.getId());

        String description = I.I_2.I(344319) + invitation.getId()
                + I.I_2.I(223792) + invitation.getName();

        // The description is cut to at most 50 characters; a 70-character text keeps its first 50.
        if (description.length() > 50) {
            description = description.substring(0, 50);
        }

        invitationTask.setDescription(description);
        invitationTask.setClassName(InvitationTask.class.getName());

        long emailBodyId = invitation.getEmailBodyId();

        // This check runs before addTask, so no task is registered when the email body id is 0.
        if (emailBodyId == 0) {
            return null;
        }

        invitationTask.setEmailBodyId(emailBodyId);
        invitationTask.setProgress(0L);
        invitationTask.setCategory(I.I_2.I(344332));
        // New tasks start with a retry count of 1 and progress 0, in the same status that
        // startInvitationTask refuses to start again.
        invitationTask.setRetryCount(1);
        invitationTask.setPriority(0);
        invitationTask.setStatus(I.I_2.I(67215));
        // All fields are set before addTask, so the saved task carries them.
        TaskManager.addTask(invitationTask);
        TaskLogger.log(invitation, I.I_2.I(344339), logger);

        return invitationTask;
    }

    /**
     * Returns a millisecond timestamp that is not yet in use and reserves it for the given
     * import stats.
     *
     * @return a long timestamp
     */
    private synchronized long nextUniqueTime(ImportStats importStats) {
        // Synchronized so the check and the reservation happen as one step on this instance. The
        // loop polls the clock every 5 ms until it reads a value not in the table. For example, if
        // 1000 is already reserved and the clock still reads 1000, the loop waits until the clock
        // moves on, say to 1005. The reserved value stays taken until onTaskDone removes it.
        long now = 0;

        /*
         * This is a busy loop - the function returns only when an unique id has been generated.
         */
        while (true) {
            now = System.currentTimeMillis();

            if (timestamps.contains(now)) {
                try {
                    // An interrupt is caught and ignored, so the loop keeps going until a free
                    // millisecond is found.
                    Thread.sleep(5);  // Wait for a very small time, try again.
                } catch (InterruptedException ite) {  }
            } else {
                break;
            }
        }

        timestamps.put(now, importStats);

        return now;
    }

    /**
     * Returns the localized text for the given Invitee type.
     *
     * @param  type the integer representing the Invitee type.
     * @param  userLang the code for the User language.
     *
     * @return the localized text.
     */
    private String formatInviteeMessage(int type, String userLang) {
        // Types 1 to 4 have their own message; any other value falls back to the default.
        switch (type) {
        case 1:
            return Utilities.getMessage(I.I_2.I(344149), userLang);
        case 2:
            return Utilities.getMessage(I.I_2.I(112096), userLang);
        case 3:
            return Utilities.getMessage(I.I_2.I(344179), userLang);
        case 4:
            return Utilities.getMessage(I.I_2.I(344215), userLang);
        default:
            return Utilities.getMessage(I.I_2.I(344254), userLang);
        }
    }

    /**
     * Runs an import task.
     *
     * @param  panelistId the id of the object the task is for.
     * @param  csvPath    the path to the CSV file we need to process.
     * @param  taskType   the type of the task we need to execute.
     * @param  retry      passed on to the started task.
     * @return a long specifying the task id that can be used to trace the task status.
     * @throws IOException if a file operation fails.
     * @throws DataStoreException if a data operation fails.
     */
    private long runTask(long panelistId, File csvPath, String taskType, boolean retry)
            throws IOException, DataStoreException {
        ListRecordWriter reader = new ListRecordWriter();

        ImportStats importStats = new ImportStats();
        importStats.setObjectId(panelistId);
        // The reserved timestamp serves as the import task's identity and is the value runTask
        // returns. Callers use it to trace the task, and onTaskDone releases it again.
        long now = nextUniqueTime(importStats);

        ImportTask job = new ImportTask(now, csvPath, taskType, panelistId, reader);

        job.setListener(this);
        job.start(retry);

        return now;
    }

    /**
     * Called when an InvitationTaskCompletedEvent is issued. The completed task is removed
     * and the Invitation is updated; if the Invitation has an email body id, a new task is
     * created and started for it.
     *
     * @param event the InvitationTaskCompletedEvent that should be processed by this method.
     */
    private void onTaskCompleted(InvitationTaskCompletedEvent event) {
        long surveyId = event.getSurveyId();
        long invitationId = event.getInvitationId();
        long taskId = event.getTaskId();

        // Events without a task id are ignored entirely; no invitation is loaded or updated.
        if (taskId == 0L) {
            return;
        }

        User admin = SystemGlobals.getFileSender();
        Survey survey = null;
        Invitation invitation = null;

        try {
            survey = SurveyManager.getSurvey(admin, surveyId);
            invitation = getInvitation(SystemGlobals.getFileSender(), invitationId);

            TaskLogger.log(invitation, I.I_2.I(341580), logger);

            InvitationTask invitationTask = (InvitationTask) TaskManager.getTask(invitation.getTaskId());

            // The null check looks up the invitation's stored task id, but the deletion uses the
            // task id carried by the event.
            if (invitationTask != null) {
                TaskManager.deleteTask(taskId);
            }

            long currentTime = System.currentTimeMillis();
            invitation.setLastSentTime(currentTime);
            invitation.setTaskId(0L);

            // The new send time and the cleared task id are stored first. If creating the
            // follow-up task fails, the invitation is left with no task rather than the finished
            // one.
            refreshTask(admin, survey, invitation, false);
        } catch (TaskException lz) {
            Utilities.logError(null, lz,
                I.I_2.I(341644) + taskId
                + I.I_2.I(341729) + surveyId
                + I.I_2.I(341743) + invitationId
                + I.I_2.I(224459)
                + lz.getMessage());

            return;
        } catch (DataAccessException i_) {
            Utilities.logError(null, i_,
                I.I_2.I(341760) + surveyId
                + I.I_2.I(341743) + invitationId
                + I.I_2.I(341826) + taskId
                + I.I_2.I(193264)
                + i_.getMessage());

            return;
        }

        // This is reached only when the removal and update above succeeded; each catch returns
        // first.
        TaskLogger.log(invitation, I.I_2.I(341837), logger);

        // Only invitations with a positive email body id get a follow-up task. createTask returns
        // null when the id is 0.
        if (0 < invitation.getEmailBodyId()) {
            try {
                InvitationTask cl = createTask(admin, survey, invitation);
                invitation.setTaskId(cl.getId());
                refreshTask(admin, survey, invitation, false);
                // startInvitationTask reloads the invitation from the store. It therefore only
                // sees the new task id because refreshTask has already written it.
                startInvitationTask(admin, survey, invitationId);
            } catch (TaskException lz) {
                Utilities.logError(null, lz,
                    I.I_2.I(341895) + surveyId
                    + I.I_2.I(341743) + invitationId
                    + I.I_2.I(224459)
                        + lz.getMessage());

                return;
            } catch (DataAccessException i_) {
                Utilities.logError(null, i_,
                    I.I_2.I(341996) + surveyId
                    + I.I_2.I(341743) + invitationId
                    + I.I_2.I(224459)
                        + i_.getMessage());

                return;
            }
        }

        TaskLogger.log(invitation, I.I_2.I(342092), logger);
    }

    /**
     * Return the number of invitations reported by the invitation store.
     *
     * @return the number of invitations.
     * @throws DataStoreException if a data operation fails.
     */
    public static int countAll() throws DataStoreException {
        int counter = 0;

        try {
            InvitationDao dao = new InvitationDao();

            // This uses countInvitations, whereas getCount uses the store's countAll.
            counter = dao.countInvitations();
        } catch (DataStoreException ode) {
            ode.addMessage(
                I.I_2.I(341536));

            throw ode;
        }

        return counter;
    }
}
