package com.bridalix.survey.business.invitation;

import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TaskException;
import com.bridalix.survey.business.TaskManager;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.database.InvitationDB;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.InvitationTaskCompletedEvent;
import com.bridalix.survey.event.events.PreDeleteInvitationEvent;
import com.bridalix.survey.event.events.PreSurveyDeleteEvent;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.ReferenceCounter;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.IOException;

/**
 * The invitation manager takes care of working with invitations.
 */
public class InvitationManager implements ReferenceListener, ReferenceEventListener, IEventListener {
	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.invitation.InvitationManager");

	// singleton instance
	private static final InvitationManager instance = new InvitationManager();

	private ReferenceCounter importCounters;

	private ReferenceCounter exportCounters;

	// Will hold timestamp values and requests for currently processed reference
	// numbers
	// to avoid giving the same reference number to more than one importer
	private LongKeyMap timestampSource;

	// CTOR - private for singleton
	private InvitationManager() {
		// The manager subscribes to the event bus once, when the singleton is built. handleEvent
		// then receives survey deletions and task completions for every invitation.
		EventBusManager.instance().addListener(this, 3, 0);

		importCounters = new ReferenceCounter();
		exportCounters = new ReferenceCounter();
		timestampSource = new LongKeyMap();
		// Duplicate address removal is on by default for all later file imports.
		removeDuplicateAddresses = true;
	}

	// return singleton instance
	public static InvitationManager getInstance() {
		return instance;
	}

	/**
	 * Gets a list of all invitations that have been created for this survey.
	 * 
	 * @param user
	 * @param surveyProxy
	 * @return InvitationList
	 */
	public InvitationList getInvitationList(User2 user, SurveyProxy surveyProxy) {
		long surveyId = surveyProxy.getSurveyId();

		try {
			SurveyManager2.checkSurveyAccess(user, surveyId, 5);

			InvitationDB db = new InvitationDB();

			return db.getInvitations(surveyId, null);
		} catch (PersistenceException e) { 
			e.addMethodCallTrace("InvitationManager.getInvitationList()");
			throw e;
		}
	}

	/**
	 * The record has to be loaded before the access check, because the survey id comes from the
	 * loaded invitation.
	 */
	public Invitation getInvitation(User2 user, long invitationId) {
		InvitationDB db = new InvitationDB();

		Invitation inv = null;
		try {
			inv = db.load(invitationId);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("InvitationManager.getInvitation() invitationId: " + invitationId);
			throw e;
		}

		SurveyManager2.checkSurveyAccess(user, inv.getSurveyId(), 5);
		return inv;
	}

	/**
	 * Retrieves the status of an invitation task. If the invitation has never been run (there
	 * is no task id attached to it), "NOT SCHEDULED" is returned (as a string). 
	 * 
	 * @param invitation
	 * @return scheduled task status
	 */
	public String getInvitationTaskStatus(User2 user, SurveyProxy surveyProxy, Invitation invitation) {
		InvitationUtil.logInvitation(invitation, "InvitationManager.getInvitationTaskStatus()", log);

		SurveyManager2.checkSurveyAccess(user, surveyProxy.getSurveyId(), 5);

		// The run counters are checked before the scheduler. An invitation whose runs are all used
		// up reports COMPLETED even if its task no longer exists.
		if (0 < invitation.getTotalRuns() && 0 == invitation.getRemainingRuns())
			return "COMPLETED";

		if (invitation == null)
			return "NOT_FOUND";

		long taskId = invitation.getTaskId();
		// A task id of 0 or less means no task was ever attached.
		if (taskId <= 0)
			return "NOT SCHEDULED";

		// A finished task reports COMPLETED only when the invitation agrees its tasks are done. A
		// RUNNING status is always passed through unchanged.
		String taskStatus = TaskManager.getTaskStatus(taskId);
		if (!taskStatus.equals("RUNNING") && invitation.areTasksCompleted())
			taskStatus = "COMPLETED";
		return taskStatus;
	}

	/**
	 * Adds an invitation to the survey and stores it in the database.
	 *
	 * @param invitation
	 *            - Invitation object to add
	 * @param surveyProxy
	 *            - the survey to add the invitation to
	 */
	public void addInvitation(User2 user, SurveyProxy surveyProxy, Invitation invitation) {
		SurveyManager2.checkSurveyAccess(user, surveyProxy.getSurveyId(), 5);

		InvitationDB db = new InvitationDB();

		try {
			db.create(invitation, surveyProxy.getSurveyId());
			invitation.setSurveyId(surveyProxy.getSurveyId());
		} catch (PersistenceException e) {
			e.addMethodCallTrace("InvitationManager.addInvitation()");
			throw e;
		}
	}

	/**
	 * Removes an invitation and its scheduled task.
	 *
	 * @param invitationId
	 *            - id of the invitation to delete
	 */
	public void deleteInvitation(User2 user, SurveyProxy surveyProxy, long invitationId) {
		SurveyManager2.checkSurveyAccess(user, surveyProxy.getSurveyId(), 5);

		try {
			// The pre-delete event goes out after the access check on the invitation's survey and
			// before it is removed, so listeners still see the invitation in the database.
			Invitation invitation = getInvitation(user, invitationId);
			PreDeleteInvitationEvent event = new PreDeleteInvitationEvent(null);
			event.setInvitationId(invitationId);
			event.setUserId(user.getUserId());
			EventBusManager.instance().send(event, 3, 4);

			// A task id of 0 means no task was ever scheduled. The invitation row is deleted
			// anyway.
			if (invitation.getTaskId() == 0)
				log.warn("InvitationManager.deleteInvitation(): invitation task doesn't exist. Continue delete invitation with id " + invitationId);
			else
				TaskManager.deleteTask(invitation.getTaskId());

			InvitationDB db = new InvitationDB();
			db.delete(invitationId, null);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("InvitationManager.deleteInvitation() " + invitationId);
			throw e;
		}
	}

	/**
	 * Start the scheduled task of an invitation.
	 */
	public void startInvitationTask(User2 user, SurveyProxy surveyProxy, long invitationId) {
		SurveyManager2.checkSurveyAccess(user, surveyProxy.getSurveyId(), 5);

		InvitationTask invitationTask = null;

		Invitation invitation = getInvitation(user, invitationId);

		long surveyId = surveyProxy.getSurveyId();
		InvitationUtil.logInvitation(invitation, "InvitationManager.startInvitationTask() START ", log);

		String message = invitation.getInvitationMessage();
		// This check only chooses the log level. A null message is logged as if &i and &k were
		// present, and sending is never blocked here.
		if (message == null || (message.indexOf("&i")>-1 || message.indexOf("&k")>-1)) 
			log.debug("InvitationManager.startInvitationTask(): &i and &k are present. Invitation " + invitation.getInvitationName() + " (id " + invitation.getInvitationId() + "). ");
		else
			log.warn("InvitationManager.startInvitationTask(): &i and &k are missing from the invitation message. Invitation " + invitation.getInvitationName() + " (id " + invitation.getInvitationId() + "). ");
		
		// A task that is RUNNING or PENDING is left untouched, so a second start does not schedule
		// a duplicate. A task with any other status is reused rather than recreated.
		long taskId = invitation.getTaskId();
		if (0 < taskId) {
			String status = TaskManager.getTaskStatus(taskId);
			if ("RUNNING".equals(status) || "PENDING".equals(status)) {
				log.warn("InvitationManager.startInvitationTask(): Invitation task " + taskId + " is already scheduled.");
				return;
			}

			invitationTask = (InvitationTask) TaskManager.getTask(taskId);
		}

		// Create new task if necessary
		if (null == invitationTask) {
			invitationTask = createNewInvitationTask(user, surveyProxy, invitation);

			if (null != invitationTask) {
				invitation.setTaskId(invitationTask.getScheduledTaskId());

				updateInvitation(user, surveyProxy, invitation, false);
			}
		}

		if (invitationTask == null)
            return; // Nothing to be done

		// The task's parameters could have been changed from the web page
		invitationTask.setParameters(surveyId + "," + invitationId);
		invitationTask.parseParameters();

		TaskManager.startTask(invitationTask.getScheduledTaskId());

		InvitationUtil.logInvitation(invitation, "InvitationManager.startInvitationTask() FINISH ", log);
	}

	/**
	 * Stop the invitation scheduled task. Will do nothing if not running.
	 */
	public void stopInvitationTask(User2 user, SurveyProxy surveyProxy, long invitationId) {
		SurveyManager2.checkSurveyAccess(user, surveyProxy.getSurveyId(), 5);

		Invitation invitation = getInvitation(user, invitationId);
		InvitationUtil.logInvitation(invitation, "InvitationManager.stopInvitationTask()", log);

		InvitationTask invitationTask = (InvitationTask) TaskManager.getTask(invitation.getTaskId());
		if (invitationTask == null) {
			log.warn("InvitationManager.stopInvitationTask(): Invitation task not found for invitation " + invitationId);
			return;
		}

		TaskManager.stopTask(invitationTask);
	}

	/**
	 * Update an invitation in the database. If createNew is set and the task is not
	 * running, the old task is stopped and deleted and a new one is created.
	 * 
	 * @param invitation
	 * @param createNew
	 */
	public void updateInvitation(User2 user, SurveyProxy surveyProxy, Invitation invitation, boolean createNew) {
		SurveyManager2.checkSurveyAccess(user, surveyProxy.getSurveyId(), 5);

		long taskId = invitation.getTaskId();

		log.debug("Survey.updateInvitation(): About to update invitation with taskId " + taskId);

		// A task is replaced only when createNew is set and the current task is not RUNNING. A
		// running task is left alone, and only the invitation row is updated.
		if (!isTaskRunning(user, surveyProxy, invitation) && createNew) {
			try {
				// Failure to stop or delete the old task is logged and not rethrown. A replacement
				// task is still created and the invitation is still saved.
				boolean isTask = (0 < taskId);

				if (isTask) {
					String taskStatus = getInvitationTaskStatus(user, surveyProxy, invitation);
					if (!"NOT_FOUND".equals(taskStatus)) {
						InvitationTask task = (InvitationTask)TaskManager.getTask(invitation.getTaskId());
						TaskManager.stopTask(task);
						TaskManager.deleteTask(taskId);
					}
				}
			} catch (Exception e) {
				log.warn("InvitationManager.updateInvitation() - Could not stop and/or delete task: " + taskId + 
						", survey id: "+ surveyProxy.getSurveyId() +", invitation: "+invitation.getInvitationId());
			}

			InvitationTask invitationTask = createNewInvitationTask(user, surveyProxy, invitation);
			if (null != invitationTask)
				invitation.setTaskId(invitationTask.getScheduledTaskId());
		}

		// The row is written in every case, so a task id set above is persisted here.
		InvitationDB db = new InvitationDB();
		db.update(invitation);

		String message = invitation.getInvitationMessage();
		if (message == null || (message.indexOf("&i")>-1 || message.indexOf("&k")>-1)) 
			log.debug("InvitationManager.updateInvitation(): &i and &k are present. Invitation " + invitation.getInvitationName() + " (id " + invitation.getInvitationId() + "). ");
		else
			log.debug("InvitationManager.updateInvitation(): &i and &k are missing from the invitation message. Invitation " + invitation.getInvitationName() + " (id " + invitation.getInvitationId() + "). ");
	}

	/**
	 * Start sending additional reminders immediately for this invitation
	 * 
	 * @param invitation
	 * @throws SurveyException 
	 */
	public void sendAdditionalReminder(Invitation invitation) throws SurveyException {
		InvitationUtil.logInvitation(invitation, "InvitationManager.sendAdditionalReminder()", log);

		// A reminder can only be added after earlier sends have finished.
		if (!invitation.areTasksCompleted()) {
			throw new SurveyException("InvitationManager.sendAdditionalReminder(): Invitation tasks are not yet completed: invitation '" 
					+ invitation.getInvitationName() + "' (" + invitation.getInvitationId() + ")");
		}

		InvitationTask invitationTask = (InvitationTask) TaskManager.getTask(invitation.getTaskId());

		if (invitationTask != null) {
			// The task gets one more run with period 0. It is saved before it is started, so the
			// stored run count matches what the scheduler executes.
			invitationTask.setTotalRuns(invitationTask.getTotalRuns() + 1);		
			invitationTask.setPeriod(0);
			TaskManager.updateTaskPersistent(invitationTask);
			TaskManager.startTask(invitationTask.getScheduledTaskId());
		}
		else {
			throw new TaskException("InvitationManager.sendAdditionalReminder(): Invitation task is not found: " +
					" taskId " + invitation.getTaskId() + ", invitation " + invitation.getInvitationName() + "(" + invitation.getInvitationId() + ")");
		}
	}

	/**
	 * Starts sending reminders for this invitation.
	 * 
	 * @param surveyProxy
	 * @param invitation
	 * @param senderName
	 * @param senderEmail
	 * @param subject
	 * @param message
	 * @param filePath
	 */
	public void sendInvitation(SurveyProxy surveyProxy, Invitation invitation,
			String senderName, String senderEmail, String subject, String message, String filePath) { 
		InvitationUtil.logInvitation(invitation, "InvitationManager.sendAdditionalReminder()", log);

		InvitationSender sender = new InvitationSender();
		try {
			sender.startSendingReminders(surveyProxy, invitation, message, filePath, senderName, senderEmail, subject);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("InvitationManager.sendAdditionalReminder()");
			throw e;
		}
	}

	/**
	 * Send the current invitation for this survey immediately, without going
	 * through the batch scheduling task.
	 */
	public void sendInvitationsOnlyImmediately(long invitationId) {
		InvitationDB db = new InvitationDB();
		long surveyId = 0;

		try {
			surveyId = db.getSurveyId(invitationId);

			// A survey id of 0 means no survey owns this invitation, so nothing is sent.
			if (surveyId == 0)
				return;

			// Sending runs as the system user, because there is no caller to check access for.
			SurveyProxy surveyProxy = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);

			Invitation invitation = getInvitation(SystemGlobals.getSystemUser(), invitationId);
			InvitationSender sender = new InvitationSender();
			sender.startSendingInvitations(surveyProxy, invitation, invitation.getFromName(), 
					invitation.getFromEmail(), invitation.getInvitationSubject(), 
					invitation.getInvitationMessage(), invitation.getContentType());
		} catch (PersistenceException e) {
			e.addMethodCallTrace("InvitationManager.sendInvitationsOnlyImmediately()");
			throw e;
		}
	}

	/**
	 * Returns a list of ids which represent each invitation row in the database for
	 * a particular survey id.
	 * @param surveyId
	 * @return LongList
	 * @throws PersistenceException
	 */
	public LongList getInvitationIds(long surveyId) throws PersistenceException {
		InvitationDB db = new InvitationDB();
		LongList ids = null;

		try {
			ids = db.loadInvitationIds(surveyId, null);
		} catch (PersistenceException e) {
			Utilities.logException(null, e, "InvitationManager.getInvitationIds(): could not get ids for survey " + surveyId);
			throw e;
		}

		return ids;
	}

	/**
	 * Returns the id of the survey for a particular invitation.
	 * @param invitationId
	 * @return long a survey id
	 */
	public long getSurveyIdByInvitation(long invitationId) {
		InvitationDB db = new InvitationDB();

		long surveyId = db.getSurveyId(invitationId);

		return surveyId;
	}

	private String getExportDescription(int exportType, String lang) {
		String desc = null;

		// Export type codes: 1 all, 2 error, 3 responded, 4 not responded. Any other value maps to
		// the generic "unknown" message.
		switch (exportType) {
		case 3:
			desc = Utilities.getMessage("invitation.exportInvitees.responded", lang);
			break;
		case 4:
			desc = Utilities.getMessage("invitation.exportInvitees.notResponded", lang);
			break;
		case 1:
			desc = Utilities.getMessage("invitation.exportInvitees.all", lang);
			break;
		case 2:
			desc = Utilities.getMessage("invitation.exportInvitees.error", lang);
			break;
		default:
			desc = Utilities.getMessage("global.unknown", lang);
			break;
		}
		return desc;
	}

	/**
	 * Export invitees for this invitation, in the format specified.
	 * 
	 * @param invitationId
	 * @param exportType
	 * @param userExportOptions
	 */
	public void exportInvitees(
			User2 user,
			SurveyProxy surveyProxy,
			long invitationId, 
			int exportType, 
			InviteeExportOptions userExportOptions) {
		SurveyManager2.checkSurveyAccess(user, surveyProxy.getSurveyId(), 5);

		String invitationName = getInvitation(user, invitationId).getInvitationName();

		// export to email
		userExportOptions.setExportToEmail(true);
		// default email subject and message
		String subject = Utilities.getMessage("inviteeExport.emailSubject", invitationName, userExportOptions.getLanguage());
		String msg = Utilities.getMessage("inviteeExport.emailMsg", invitationName, userExportOptions.getLanguage());
		String exportTypeStr = Utilities.getMessage("invitation.exportInvitees.type", userExportOptions.getLanguage());
		String exportParameter = getExportDescription(exportType, userExportOptions.getLanguage());
		String nlSeparaator = System.getProperty("line.separator");
		msg = msg + nlSeparaator + nlSeparaator + exportTypeStr + ": " + exportParameter;
		userExportOptions.setEmailSubject(subject);
		userExportOptions.setEmailMessage(msg);
		userExportOptions.setUserId(user.getUserId());

		File toFile = FileManager.createUniqueFile(".csv");

		// set the proper reader
		InvitationInviteeReader reader = new InvitationInviteeReader(exportType);

		// get a timestamp key
		long timestamp = TimeUtil.getLongTime();

		InviteeExporter exporter = new InviteeExporter(timestamp, toFile, invitationId, reader, userExportOptions);

		exporter.addListener(this);

		exporter.startExport();
	}

	/**
	 * The shortest overload replaces existing invitees and treats the file as CSV.
	 */
	public long addInvitees(User2 user, long invitationId, File invitees,
			String delimiter) {
		boolean deleteExisting = true;
		return addInvitees(user, invitationId, invitees, delimiter, deleteExisting);
	}

	public long addInvitees(User2 user, long invitationId, File invitees,
			String delimiter, boolean deleteExisting) {
		boolean isCsvFile = true;
		return addInvitees(user, invitationId, invitees, delimiter, deleteExisting, isCsvFile);
	}
	
	/**
	 * Reads invitees from a file and import them into the database.
	 *
	 * @param invitationId
	 * @param invitees
	 *            - File object from which the invitees should be read
	 * @return long - a reference number for this invitee upload
	 */
	public long addInvitees(User2 user, long invitationId, File invitees, String delimiter, boolean deleteExisting, boolean isCsvFile) {
		// Only IOException is turned into a SurveyException here. Any other exception from the
		// import passes through unchanged, so -1 is never actually returned.
		long ret = -1;

		try {
			ret = performInviteeImport(invitationId, invitees, delimiter, deleteExisting, isCsvFile);
		} catch (IOException e) {
			Utilities.logException(user, e, "InvitationManager.addInvitees(): Unable to add invitees for invitation: " + invitationId);
			throw new SurveyException("Unable to add invitees. " + e.getMessage());
		}

		return ret;
	}

	/**
	 * Add invitees to invitation from a panel sample defined in the panel.
	 * 
	 * @param invitationId
	 * @param sampleDefinitionIds
	 */
	public void addInviteesFromPanel(User2 user, long invitationId, long[] sampleDefinitionIds) {
		// The import count is raised before each exporter starts, so getImportCount already
		// reports work for this invitation while the export is pending. If any step fails, that
		// increment is undone and the loop stops. Exporters already started for earlier samples
		// keep running.
		for (long sampleDefId : sampleDefinitionIds) {
			importCounters.increment(new Long(invitationId));

			try {
				File toFile = FileManager.createUniqueFile(".csv");

				// set the proper reader
				PanelistInviteeReader reader = new PanelistInviteeReader(user.getUserId());
				reader.prepareReader(sampleDefId);

				InviteeExporter exporter = new InviteeExporter(invitationId, toFile, sampleDefId, reader, new InviteeExportOptions());

				exporter.addListener(this);

				exporter.startExport();
			} catch (Exception e) {
				// failure in process
				log.error("InvitationManager.addInviteesFromPanel(): unable to add panelists from sample definition " + sampleDefId + " to invitation " + invitationId);
				importCounters.decrement(new Long(invitationId));
				throw new SurveyException("Unable to add panelists from sample definition " + sampleDefId + " to invitation " + invitationId + ": \n" + Utilities.getStackTraceAsString(e));
			}
		}
	}

	/**
	 * Copy invitees from InviteeLists to the invitation.
	 * 
	 * @param inviteeListIds
	 */
	public void copyInvitees(User2 user, long invitationId, long[] inviteeListIds) {
		// Same counting as addInviteesFromPanel. Each list gets its own exporter and temporary CSV
		// file, and a failure stops the loop at that list.
		for (long inviteeListId : inviteeListIds) {
			importCounters.increment(new Long(invitationId));

			try {
				File toFile = FileManager.createUniqueFile(".csv");

				InviteeExporter exporter = new InviteeExporter(invitationId, toFile, inviteeListId, new InviteeListInviteeReader(), new InviteeExportOptions());

				exporter.addListener(this);

				exporter.startExport();
			} catch (Exception e) {
				// failure in process
				log.error("InvitationManager.copyInvitees(): unable to copy invitees from list " + inviteeListId + " to invitation " + invitationId);
				importCounters.decrement(new Long(invitationId));
				throw new SurveyException("Unable to copy invitees from list " + inviteeListId + " to invitation " + invitationId + ": \n" + Utilities.getStackTraceAsString(e));
			}
		}
	}

	// implements the ReferenceListener interface

	/**
	 * This method is called by the InviteeExporter in order to notify the calling object that the export process has started
	 * @param referenceId, the timestamp identifier that was handed out for the process
	 * @param objectId, the id of the object for which this process is running
	 * @param descr, a string allowing the recipient to identify the calling object
	 */
	@Override
	public void referenceStarted(long referenceId, long objectId, String descr) {
		// Called when an exporter or importer begins. The count is kept per object id.
		importCounters.increment(new Long(objectId));
	}

	/**
	 * This method is called by the InviteeExporter in order to notify the calling object that the export process has completed
	 * @param referenceId, the timestamp identifier that was handed out for the process
	 * @param objectId, the id of the object for which this process is running
	 * @param descr, a string allowing the recipient to identify the calling object
	 */
	@Override
	public void referenceCompleted(long referenceId, long objectId, String descr) {
		// Completion releases both the count and the reserved reference number, which makes that
		// timestamp available again.
		importCounters.decrement(new Long(objectId));
		timestampSource.remove(referenceId);
	}

	/**
	 * This method is called by the InviteeExporter in order to notify the calling object that an export process has started
	 * with a specific reader.
	 * @param referenceId, the timestamp identifier that was handed out for the process
	 * @param objectId, the id of the object for which this process is running
	 * @param filePath, the full path to invitees.csv
	 * @param readerClassName, the class name of the reader which the exporter is about to run
	 */
	@Override
	public void inviteeExportStarted(long referenceId, long objectId, String filePath, String readerClassName) {
		// Only exports of an invitation's own invitees count toward getExportCount. List and panel
		// exports feed imports and are tracked in importCounters instead.
		boolean isInvitationReader = readerClassName.equals(InvitationInviteeReader.class.getName());

		if (isInvitationReader)
			exportCounters.increment(new Long(objectId));
	}

	/**
	 * This method is called by the InviteeExporter in order to notify the calling object that an export process has completed
	 * with a specific reader.
	 * @param referenceId, the timestamp identifier that was handed out for the process
	 * @param objectId, the id of the object for which this process is running
	 * @param filePath, the full path to invitees.csv
	 * @param readerClassName, the class name of the reader which the exporter is about to run
	 */
	@Override
	public void inviteeExportComplete(long referenceId, long objectId, String filePath, String readerClassName) {
		// With no reader name, the exporter type cannot be identified, so neither counter is
		// decremented.
		if (null == readerClassName) {
			log.error("InvitationManager.inviteeExportComplete(): readerClassName is null ");
			return;
		}

		boolean isInvitationReader = readerClassName.equals(InvitationInviteeReader.class.getName());
		boolean isInviteeListReader = readerClassName.equals(InviteeListInviteeReader.class.getName());
		boolean isPanelistReader = readerClassName.equals(PanelistInviteeReader.class.getName());

		if (isInvitationReader) {
			exportCounters.decrement(new Long(objectId));
		}
		else if (isInviteeListReader || isPanelistReader) {
			// These types need to be imported in order to complete the process

			// for list and panel exports the reference id is the invitation id
			long id = referenceId;

			try {
				performInviteeImport(id, new File(filePath), ",", true, true);
			} catch (Exception e) {
				// failure in process
				log.error("Import of invitees to invitation " + id + " failed. readerClassName " + readerClassName + ": " + Utilities.getStackTraceAsString(e));
			}
			finally {
				// remove the reference
				importCounters.decrement(new Long(id));
			}
		}
	}

	/**
	 * This method is called by the InviteeExporter in order to notify the calling object that an export process has completed in error
	 * with a specific reader.
	 * @param referenceId, the timestamp identifier that was handed out for the process
	 * @param objectId, the id of the object for which this process is running
	 * @param filePath, the full path to invitees.csv
	 * @param readerClassName, the class name of the reader which the exporter is about to run
	 */
	@Override
	public void inviteeExportFailed(long referenceId, long objectId, String filePath, String readerClassName) {
		boolean isInvitationReader = readerClassName.equals(InvitationInviteeReader.class.getName());
		boolean isInviteeListReader = readerClassName.equals(InviteeListInviteeReader.class.getName());
		boolean isPanelistReader = readerClassName.equals(PanelistInviteeReader.class.getName());

		// After a failure, a non-invitation job releases its import count under referenceId. For
		// list and panel jobs, that value is the invitation id.
		if (isInvitationReader) {
			// an error happened, so we remove the export counters
			exportCounters.decrement(new Long(objectId));
		} else {
			// an error has happened, let's remove the references
			importCounters.decrement(new Long(referenceId));
		}
	}

	// methods for the reference counters
	/**
	 * Returns the number of threads importing invitees with this invitation id
	 * @param invitationId
	 */
	public int getImportCount(long invitationId) {
		return importCounters.getCount(new Long(invitationId));
	}

	/**
	 * Returns the number of threads exporting invitees with this invitation id
	 * @param invitationId
	 */
	public int getExportCount(long invitationId) {
		return exportCounters.getCount(new Long(invitationId));
	}

	/**
	 * Returns the start date of the next pending invitation task (the system status page shows it
	 * as the next scheduled invitation).
	 */
	public static long getTotalInviteeCount() {
		InvitationDB db = new InvitationDB();

		long count = db.getNextScheduledInvitationDate();

		return count;
	}

	// the number of pending or running invitation tasks (the status page's running invitations)
	public static int getInvitationRecordCount() {
		InvitationDB db = new InvitationDB();

		int count = db.getRunningInvitationsCount();

		return count;
	}

	/**
	 * Deletes the tasks associated with a survey when a PreSurveyDeleteEvent is received,
	 * and handles completed invitation tasks.
	 * @param evt the received event
	 */
	@Override
	public void handleEvent(Event evt) {
		// Tasks are removed before the survey is deleted. This runs as the system user, because
		// the event carries no user.
		if (evt instanceof PreSurveyDeleteEvent) {
			PreSurveyDeleteEvent psde = (PreSurveyDeleteEvent) evt;

			User2 sysUser = SystemGlobals.getSystemUser();
			SurveyProxy surveyProxy = null;
			try {
				surveyProxy = SurveyManager2.getSurvey(sysUser, psde.getSurveyId());
			} catch (PersistenceException pe) {
				String message = "InvitationManager.handleEvent(): Could not get survey " + psde.getSurveyId();
				Utilities.logException(null, pe, message);
				return;
			}

			InvitationManager mgr = InvitationManager.getInstance();

			InvitationList invlist = null;
			try {
				invlist = mgr.getInvitationList(sysUser, surveyProxy);
			} catch (SurveyException se) {
				String message = "InvitationManager.handleEvent(): Could not get invitation list for survey " + surveyProxy.getSurveyId();
				Utilities.logException(null, se, message);
				return;
			}

			for (int i = 0; i < invlist.size(); i++) {
				Invitation inv = invlist.getInvitation(i);
				// Each invitation is handled on its own. A task that cannot be deleted is logged
				// and the loop moves on to the next invitation.
				try {
					TaskManager.deleteTask(inv.getTaskId());
				}
				catch (TaskException te) {
					String msg = "InvitationManager.deleteSurvey(): Could not delete scheduled task for invitation "
						+inv.getInvitationName()+", survey "+surveyProxy.getSurveyId()+", task id "+inv.getTaskId(); 
					Utilities.logException(null, te, msg);
				}
			}
		}
		// This check is separate from the one above, not an else branch. Each event type is tested
		// independently.
		if (evt instanceof InvitationTaskCompletedEvent) {
			InvitationTaskCompletedEvent itce = (InvitationTaskCompletedEvent) evt;

			handleInvitationTaskCompleted(itce);
		}
	}

	public boolean isTaskRunning(User2 user, SurveyProxy surveyProxy, Invitation invitation) {
		String status = getInvitationTaskStatus(user, surveyProxy, invitation);

		return "RUNNING".equals(status);
	}

	/**
	 * Returns true only if the invitation tasks have been completed
	 */
	public boolean isInvitationCompleted(User2 user, SurveyProxy surveyProxy, Invitation invitation) {
		// Same run-counter shortcut as getInvitationTaskStatus, so exhausted runs count as
		// completed without asking the scheduler.
		if (0 < invitation.getTotalRuns() && 0 == invitation.getRemainingRuns())
			return true;

		String status = getInvitationTaskStatus(user, surveyProxy, invitation);

		return "COMPLETED".equals(status);
	}

	/**
	 * Returns true if there is a scheduled invitation task that will still be running
	 */
	public boolean isTaskActive(User2 user, SurveyProxy surveyProxy, Invitation invitation) {
		// When no runs remain, the task cannot become active again, so the scheduler is not asked.
		if (invitation.getRemainingRuns() == 0) {
			return false;
		}

		String status = getInvitationTaskStatus(user, surveyProxy, invitation);

		boolean isPendingOrRunning = "PENDING".equals(status) 
			|| "RUNNING".equals(status);
		
		return isPendingOrRunning;
	}

	/**
	 * Returns the next send date of this invitation in milliseconds, taken from the running task,
	 * or 0 if there is no task.
	 */
	public long getRunningInvitationSendDate(Invitation invitation) {
		// Returns 0 for a null invitation, for a failed task lookup, or when no task exists. A
		// missing task is logged only when a task id was actually set.
		if (invitation == null) {
			return 0;
		}

		InvitationTask invitationTask;
		try {
			invitationTask = (InvitationTask)TaskManager.getTask(invitation.getTaskId());
		} catch (TaskException e) {
			log.error("InvitationManager.getRunningInvitationSendDate(): error getting task for invitation " + invitation.getInvitationId());
			return 0;
		}
		if (invitationTask == null) {
			if (invitation.getTaskId() != 0)
				log.debug("InvitationManager.getRunningInvitationSendDate(): task " + invitation.getTaskId() + " not found.");
			return 0;
		}
		return invitationTask.getStartDate();
	}

	/**
	 * The task is created only when the invitation has a non-zero next send date. Otherwise null
	 * is returned and nothing is persisted. Each task covers exactly one send: period 0 and one
	 * total run.
	 */
	private InvitationTask createNewInvitationTask(User2 user, SurveyProxy surveyProxy, Invitation invitation) {
		InvitationUtil.logInvitation(invitation, "InvitationManager.createNewInvitationTask() START", log);

		InvitationTask invitationTask = new InvitationTask(surveyProxy.getSurveyId() + "," + invitation.getInvitationId());
		String taskName = "Invitation (" + invitation.getInvitationId() + "): " + invitation.getInvitationName();
		// Task names are cut to 50 characters. Example: for invitation 12, the prefix "Invitation
		// (12): " takes 17 characters, which leaves 33 for the invitation name.
		if (taskName.length() > 50) {
			taskName = taskName.substring(0, 50);
		}
		invitationTask.setTaskName(taskName);
		invitationTask.setClassName(InvitationTask.class.getName());

		// Get start date
		long sendDate = invitation.getNextSendDate();
		if (sendDate == 0) {
			return null;
		}

		invitationTask.setStartDate(sendDate);
		invitationTask.setPeriod(0);   // Only one-timers

		invitationTask.setTaskType("system");
		invitationTask.setTotalRuns(1);   // Only one-timers
		invitationTask.setRunCounter(0);
		invitationTask.setStatus("PENDING");
		TaskManager.createTask(invitationTask);

		InvitationUtil.logInvitation(invitation, "InvitationManager.createNewInvitationTask() END", log);

		return invitationTask;
	}

	// Generates a unique reference number (timestamp) that will be handed out
	// to objects which are starting an import process
	// @param inviteeRequest, the request stored under the reserved timestamp
	// @return a timestamp, generated on the system time
	// @modifies timestampSource
	private synchronized long reserveUniqueTimestamp(InviteeRequest inviteeRequest) {

		// Reference numbers come from the wall clock. The method is synchronized so that two
		// importers cannot check and claim the same millisecond at once. If the current
		// millisecond is already held, it waits 5 ms and tries again until it finds a free value.
		// The request stays stored under that value until referenceCompleted removes it.
		long timestamp = 0;

		while (true) {
			timestamp = System.currentTimeMillis();

			if (!timestampSource.containsKey(timestamp)) {
				break;
			}

			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}

		timestampSource.put(timestamp, inviteeRequest);

		return timestamp;
	}

	/**
	 * This flag applies to the whole manager and affects every later import.
	 * hasRemoveDuplicateAddresses instead reads the value stored for each invitation.
	 */
	private boolean removeDuplicateAddresses;

	/**
	 * Returns the duplicate email address removal flag. The flag will be used
	 * by all file imports that take place hereafter.
	 */
	public boolean getRemoveDuplicateAddresses() {
		return removeDuplicateAddresses;
	}

	/**
	 * Sets the duplicate email address removal flag. If set to true, all
	 * duplicate email addresses will be removed from any lists that enter the
	 * system. The flag only affects file imports that take place hereafter.
	 * @param b
	 */
	public void setRemoveDuplicateAddresses(boolean b) {
		removeDuplicateAddresses = b;	
	}

	/**
	 * Saves the duplicate email address removal flag to the database for the 
	 * specific invitation
	 * 
	 * @param invitationId
	 * @param b
	 */
	public void saveRemoveDuplicateAddresses(long invitationId, boolean b) {
		try {
			InvitationDB db = new InvitationDB();

			db.updateRemoveDuplicateAddresses(invitationId, b);
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("InvitationManager.saveRemoveDuplicateAddresses()");
			throw e;
		}
	}

	/**
	 * Returns true if duplicate email addresses should be removed from the 
	 * invitees list for the specific invitation id; false otherwise.
	 * @param invitationId
	 */
	public boolean hasRemoveDuplicateAddresses(long invitationId){
		// Reads the value stored per invitation, independent of the manager-wide flag.
		try {
			InvitationDB db = new InvitationDB();

			return db.getRemoveDuplicateAddresses(invitationId);
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("InvitationManager.saveRemoveDuplicateAddresses()");
			throw e;
		}
	}

	/**
	 * Performs the actual import of the file to the database and returns the 
	 * reference number that was handed out to this process.
	 * @param invitationId
	 * @param invitees
	 * @param delimiter
	 * @param deleteExisting
	 * @param isCsvFile
	 * @return the reference number
	 * @throws PersistenceException
	 * @throws IOException
	 */
	private long performInviteeImport(long invitationId, File invitees, String delimiter, boolean deleteExisting, boolean isCsvFile) throws PersistenceException, IOException {
		ImportProgress importProgress = new ImportProgress();
		InviteeRequest request = new InviteeRequest();
		request.setInviteeId(invitationId);

		// The timestamp returned here is both the importer's key and the reference number given
		// back to the caller. It is unique only among imports that have not yet completed.
		long timestamp = reserveUniqueTimestamp(request);

		InviteeImporter importer = new InviteeImporter(timestamp, invitees, delimiter, invitationId, importProgress, isCsvFile);

		// If the survey id cannot be looked up, the import still runs. The importer then keeps
		// whatever survey id it already had.
		try {
			importer.setSurveyId(getSurveyIdByInvitation(invitationId));
		} catch (SurveyException se) {
			// ignore
		}

		if (log.isDebugEnabled()) {
			log.debug("InvitationManager.performInviteeImport(): import from file is about to start. Survey: " + importer.getSurveyId() + ", invitation: " + invitationId);
		}

		importer.addListener(this);
		importer.startImport(deleteExisting);

		return timestamp;
	}

	/**
	 * Called when an invitation task completes. 
	 * 
	 * @param itce
	 */
	private void handleInvitationTaskCompleted(InvitationTaskCompletedEvent itce) {
		// Events without a task id carry nothing to clean up and are ignored.
		long surveyId = itce.getSurveyId();
		long invitationId = itce.getInvitationId();
		long taskId = itce.getTaskId();

		if (taskId == 0)
			return;

		User2 sysUser = SystemGlobals.getSystemUser();
		SurveyProxy surveyProxy = null;
		Invitation invitation = null;
		InvitationTask invitationTask = null;

		try {
			surveyProxy = SurveyManager2.getSurvey(sysUser, surveyId);
			invitation = getInvitation(SystemGlobals.getSystemUser(), invitationId);
			InvitationUtil.logInvitation(invitation, "InvitationManager.handleInvitationTaskCompleteEvent() BEGINNING", log);

			// Delete the task
			invitationTask = (InvitationTask) TaskManager.getTask(invitation.getTaskId());
			if (invitationTask != null)
				TaskManager.deleteTask(taskId);

			invitation.setLastSendDate(System.currentTimeMillis());
			invitation.setTaskId(0);
			// createNew is false here, so this save only records the cleared task id and last send
			// date. It does not schedule anything.
			updateInvitation(sysUser, surveyProxy, invitation, false);
		} 
		catch (TaskException e) {
			Utilities.logException(null, e, "InvitationManager.handleInvitationTaskCompleteEvent(): "
					+"exception when deleting task " + taskId + ": " 
					+ " surveyId: " + surveyId + ", invitationId: " + invitationId + ". " + e.getMessage());
			return;
		} 
		catch (SurveyException e) {
			Utilities.logException(null, e, "InvitationManager.handleInvitationTaskCompleteEvent(): "
					+ "surveyId: " + surveyId + ", invitationId: " + invitationId + ", taskId: " + taskId + ", " + e.getMessage());
			return;
		}

		InvitationUtil.logInvitation(invitation, "InvitationManager.handleInvitationTaskCompleteEvent() MID", log);

		// A follow-up send is scheduled only when one is due. Because of this check,
		// createNewInvitationTask does not hit its zero-date null return.
		if (0 < invitation.getNextSendDate()) {
			try {
				// Create a new InvitationTask if necessary
				invitationTask = createNewInvitationTask(sysUser, surveyProxy, invitation);
				invitation.setTaskId(invitationTask.getScheduledTaskId());

				// createNew is false: the task was just created, so this save only stores its id.
				updateInvitation(sysUser, surveyProxy, invitation, false);

				startInvitationTask(sysUser, surveyProxy, invitationId);
			} 
			catch (TaskException e) {
				Utilities.logException(null, e, "InvitationManager.handleInvitationTaskCompleteEvent(): Task exception starting new task: "
						+ " surveyId: " + surveyId + ", invitationId: " + invitationId + ". " + e.getMessage());
				return;
			}
			catch (SurveyException se) {
				Utilities.logException(null, se, "InvitationManager.handleInvitationTaskCompleteEvent(): "
						+"exception creating new task: "
						+ " surveyId: " + surveyId + ", invitationId: " + invitationId + ". " + se.getMessage());
				return;
			}
		}

		InvitationUtil.logInvitation(invitation, "InvitationManager.handleInvitationTaskCompleteEvent() END", log);
	}

	/**
	 * Returns the total count of invitations.
	 */
	public static int getTotalInvitationCount() {
		try {
			InvitationDB db = new InvitationDB();
			return db.getTotalInvitationCount();
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("InvitationManager.getTotalInvitationCount()");
			throw e;
		}
	}

}
