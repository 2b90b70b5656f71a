package com.bridalix.survey.business.invitation;

import com.bridalix.survey.exception.SurveyException;

import strings.StringTable;
import com.bridalix.survey.database.InviteeDao;

import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.PreInviteeDeleteAllEvent;
import com.bridalix.survey.event.events.PreInviteeDeleteEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.SystemClock;

import java.util.ArrayList;

/**
 * A business object storing a single invitation.
 */
public class Invitation {

	protected static final Logger LOGGER = Logger.getLogger(StringTable.get(1698)); //$NON-NLS-1$

	/*
	 * Field names used for substitution.
	 */
	public static final String PIPING_KEY = "[KEY]"; //$NON-NLS-1$
	public static final String PIPING_ID = "[ID]"; //$NON-NLS-1$
	public static final String PIPING_REOPEN = "[REOPEN]"; //$NON-NLS-1$
	public static final String PIPING_PID = "[PID]"; //$NON-NLS-1$

	/**
	 * An internal state for an invitation which is not yet dispatched.
	 */
	public static final int STATE_ONE = 1;

	/**
	 * An internal state for an open invitation.
	 */
	public static final int STATE_TWO = 2;

	/**
	 * The internal state for an invitation which is closed.
	 */
	public static final int STATE_THREE = 3;

	/**
	 * An internal state for an invitation which has been closed but is now re-opened.
	 */
	public static final int STATE_FOUR = 4;

	/**
	 * The maximum number of time slots for reminders and the initial delivery.
	 */
	private static final int SLOT_COUNT = 6;

	/**
	 * The highest slot index: 0 is the initial delivery, 1 to 5 are the reminders.
	 */
	public static final int MAX_SLOT_INDEX = SLOT_COUNT  - 1;

	/**
	 * The Id of this invitation.
	 */
	private long invitationId;

	/**
	 * A name for a new invitation.
	 */
	private String name;

	/**
	 * This invitation's name, if it contains any piping.
	 */
	private PipingString namePiping;

	/**
	 * A value for the subject header, for e-mail invitations .
	 */
	private String subject;

	private String label = StringTable.get(114791);

	//
	// The following fields store time when each of the invitations in the sequence is to be sent. Will be 0, if that invitation is not active.
	//

	/**
	 * The initial invitation's send time.
	 */
	private long initialSendTime;

	/**
	 * The reminders send times.
	 */
	private long reminder1SendTime;
	private long reminder2SendTime;
	private long reminder3SendTime;
	private long reminder4SendTime;
	private long reminder5SendTime;

	/**
	 * The invitation done times - contains time when the system has sent out or otherwise completed the corresponding action.
	 */
	private long initialDoneTime;
	/**
	 * A done time of 0 means the slot is not completed. isFinished, countUnsentSlots and
	 * getNextReminderTime all depend on this.
	 */
	private long reminder1DoneTime;
	private long reminder2DoneTime;
	private long reminder3DoneTime;
	private long reminder4DoneTime;
	private long reminder5DoneTime;

	/** The time when the initial invitation was dispatched. */
	private long dispatchTime;

	private long closeTime;

	/* The invitation's current status, as one of : STATE_ONE,STATE_TWO,STATE_THREE and STATE_FOUR */
	private int status;

	/** The body, if it contains any piping. */
	private PipingString bodyPiping;

	/** The footer text for e-mails, if it contains any piping. */
	private PipingString footerPiping;

	/** A value for the subject of e-mail invitations. */
	private PipingString headerPiping;

	/** A reply to address for this invitation, if it contains any piping. */
	private PipingString replyToPiping;

	/** A blind carbon copies for this invitation, if they contains any piping. */
	private PipingString bccPiping;

	/**
	 * The carbon copies for this invitation, if they contains any piping.
	 */
	private PipingString ccPiping;

	/**
	 * The last time this invitation was processed.
	 */
	private long lastProcessedTime;

	/** The point of time, when the invitation was processed. */
	private long checkpointTime;

	/**
	 * Set the invitation's id.
	 * @param invitationId
	 */
	public void setInvitationId(long invitationId) {
		this.invitationId = invitationId;
	}

	/**
	 * Set the invitation's name.
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Set the invitation's name piping string.
	 * @param namePipingText
	 */
	public void setNamePiping(String namePipingText) {
		this.namePiping = PipingString.createPipingString(namePipingText);
	}

	/**
	 * Set the invitation's subject, as a string.
	 * @param subject
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Sets the initial sending time.
	 * 
	 * @param initialSendTime
	 */
	public void setInitialSendTime(long initialSendTime) {
		this.initialSendTime = initialSendTime;
	}

	/**
	 * Sets the time when the invitation was sent.
	 * 
	 * @param dispatchTime
	 */
	public void setDispatchTime(long dispatchTime) {
		this.dispatchTime = dispatchTime;
	}

	/**
	 * Set the invitation's close time.
	 * @param closeTime The close time as a long value.
	 */
	public void setCloseTime(long closeTime) {
		this.closeTime = closeTime;
	}

	/**
	 * Set the invitations state.
	 * 
	 * @param status The status, as one of : STATE_ONE, STATE_TWO, STATE_THREE and STATE_FOUR.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Set the displayed name of this invitation. */

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Set the body as a piping string.
	 * 
	 * @param bodyPipingText
	 */
	public void setBodyPiping(String bodyPipingText) {
		this.bodyPiping = PipingString.createPipingString(bodyPipingText);
	}

	/**
	 * Set the footer string.
	 * 
	 * @param footerPipingText
	 */
	public void setFooterPiping(String footerPipingText) {
		this.footerPiping = PipingString.createPipingString(footerPipingText);
	}

	/**
	 * Set the header piping string, which is currently used as the e-mail subject for e-mail invitations.
	 * 
	 * @param headerPipingText
	 */
	public void setHeaderPiping(String headerPipingText) {
		this.headerPiping = PipingString.createPipingString(headerPipingText);
	}

	/**
	 * Set the BCC e-mail address field.
	 * @param bccPipingText
	 */
	public void setBccPiping(String bccPipingText) {
		this.bccPiping = PipingString.createPipingString(bccPipingText);
	}

	/**
	 * Set the CC e-mail address field.
	 * @param ccPipingText
	 */
	public void setCcPiping(String ccPipingText) {
		this.ccPiping = PipingString.createPipingString(ccPipingText);
	}

	/**
	 * Sets the reply to address for this invitation.
	 * 
	 * @param replyToPipingText A reply to value for this invitation, which is used in the outbound messages' reply to field.
	 */
	public void setReplyToPiping(String replyToPipingText) {
		this.replyToPiping = PipingString.createPipingString(replyToPipingText);
	}

	/**
	 * Set the invitation's last processed time.
	 * @param lastProcessedTime The processed time.
	 */
	public void setLastProcessedTime(long lastProcessedTime) {
		this.lastProcessedTime = lastProcessedTime;
	}

	/**
	 * Gets the invitation's identifier, if it has been persisted to the store.
	 * 
	 * @return The invitation's identifier or 0, if no invitation record has been saved in the store.
	 */
	public long getInvitationId() {
		return invitationId;
	}

	/**
	 * Get the name of this invitation used internally.
	 * @return invitation name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the respondents name piping string, as text.
	 * 
	 * @return A name string for respondents, which may contain piping placeholders
	 */
	public String getNamePipingText() {
		return PipingString.toString(namePiping);
	}

	/**
	 * Get the respondents name piping string.
	 * 
	 * @return A name string for respondents, which may contain piping placeholders.
	 */
	public PipingString getNamePiping() {
		return namePiping;
	}

	/**
	 * Get the subject of this invitation.
	 * @return subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Get the time when the initial invitation is to be send.
	 * @return the initial invitation's send time.
	 */
	public long getInitialSendTime() {
		return initialSendTime;
	}

	/**
	 * Get the time when the invitation was dispatched.
	 * @return The dispatch time.
	 */
	public long getDispatchTime() {
		return dispatchTime;
	}

	/**
	 * Get this invitation's close time.
	 * 
	 * @return The closing time.
	 */
	public long getCloseTime() {
		return closeTime;
	}

	/**
	 * Get the invitation's current status.
	 * @return the invitation's status, as one of : STATE_ONE, STATE_TWO, STATE_THREE and STATE_FOUR.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Get the number of reminders for this invitation.
	 * 
	 * @return The number of reminders an invitation has.
	 */
	public int getCurrentSlot() {
		// Returns the highest reminder index that has a send time, not a count. With reminders 1
		// and 3 set and 2 unset, the result is 3. The initial slot is not looked at, so 0 means no
		// reminder is scheduled.
		int reminderCount = 0;
		if (0L < getReminder1SendTime()) {
			reminderCount = 1;
		}
		if (0L < getReminder2SendTime()) {
			reminderCount = 2;
		}
		if (0L < getReminder3SendTime()) {
			reminderCount = 3;
		}
		if (0L < getReminder4SendTime()) {
			reminderCount = 4;
		}
		if (0L < getReminder5SendTime()) {
			reminderCount = 5;
		}
		return reminderCount;
	}

	/**
	 * Get this invitation's displayed label.
	 * @return invitation label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Get this invitation's body content text.
	 * @return body text
	 */
	public String getBodyText() {
		return PipingString.toString(bodyPiping);
	}

	/**
	 * Get this invitation's body piping string.
	 * @return body piping string
	 */
	public PipingString getBodyPiping() {
		return bodyPiping;
	}

	/**
	 * Get this invitation's footer text.
	 * 
	 * @return A footer text as string.
	 */
	public String getFooterText() {
		return PipingString.toString(footerPiping);
	}

	/**
	 * Get this invitation's footer piping string.
	 * 
	 * @return A footer piping string.
	 */
	public PipingString getFooterPiping() {
		return footerPiping;
	}

	/**
	 * Get this invitation's header text.
	 * 
	 * @return The text for this invitation's header.
	 */
	public String getHeaderText() {
		return PipingString.toString(headerPiping);
	}

	/**
	 * Get this invitation's header piping string.
	 * 
	 * @return The piping string for this invitation's header.
	 */
	public PipingString getHeaderPiping() {
		return headerPiping;
	}

	/**
	 * Get this invitation's reply to piping text.
	 * 
	 * @return A reply to text piping string.
	 */
	public String getReplyToPipingText() {
		return PipingString.toString(replyToPiping);
	}

	/**
	 * Get this invitation's reply to piping string.
	 * 
	 * @return A reply to piping string.
	 */
	public PipingString getReplyToPiping() {
		return replyToPiping;
	}

	/**
	 * Get invitation's most recent processing time.
	 */
	public long getLastProcessedTime() {
		return lastProcessedTime;
	}

	//
	// Some utility methods for operating with the storage engine
	//

	/**
	 * Deletes all invitees from this invitation's list.
	 * @throws SurveyException if the operation fails due to a problem in handling the list of invitees.
	 */
	public void deleteAllInvitees() throws SurveyException {
		// The pre-delete event is sent before the store is touched. Moving it after the delete
		// would announce invitees that are already gone.
		PreInviteeDeleteAllEvent e = new PreInviteeDeleteAllEvent(null);
		e.setInvitationId(invitationId);
		EventBusManager.instance().send(e, 3, 2);

		// Unlike deleteInvitees, this runs even when invitationId is 0 or less.
		new InviteeDao().deleteAll(invitationId);
	}

	/**
	 * Deletes invitees from this invitation's list.
	 * @throws SurveyException if the operation fails due to a problem in handling the list of invitees.
	 */
	public void deleteInvitees(long[] inviteeIdList) throws SurveyException {
		// Before the invitation has a stored id, nothing is deleted and no events are sent.
		if (invitationId <= 0)
			return;
		// Each invitee gets its own event just before its entry is reset. If a reset throws,
		// invitees earlier in the array stay reset and later ones are untouched. An empty array
		// does nothing, and ids of invitees of another invitation are skipped.
		for (int i = 0; i < inviteeIdList.length; i++) {
			if (loadInvitation(inviteeIdList[i]).getInvitationId() != invitationId)
				continue;
			PreInviteeDeleteEvent e = new PreInviteeDeleteEvent(null);
			e.setInvitationId(invitationId);
			e.setInviteeId(inviteeIdList[i]);
			EventBusManager.instance().send(e, 3, 1);

			new InviteeDao().delete(inviteeIdList[i]);
		}
	}

	/**
	 * Saves the given invitee to the storage engine.
	 * @param invitee
	 * @throws SurveyException
	 */
	public static void saveInvitation(Invitee invitee) throws SurveyException {
		new InviteeDao().update(invitee);
	}

	/**
	 * Loads an invitee with the given id.
	 * @param inviteId
	 * @throws SurveyException
	 */
	public static Invitee loadInvitation(long inviteId) throws SurveyException {
		return new InviteeDao().load(inviteId);
	}

	/**
	 * Loads an invitee with the given key.
	 * @param surveyId
	 * @param invitationKey
	 * @return The invitees identified by the two arguments, or a null, if none is found.
	 * @throws SurveyException
	 */
	public static Invitee loadInvitee(long surveyId, long invitationKey) throws SurveyException {
		return new InviteeDao().loadForSurvey(surveyId, invitationKey);
	}

	/**
	 * Gets the number of invitees.
	 * @param invitationId
	 * @return The number of invitees.
	 */
	public static long countInvitees(long invitationId) throws SurveyException {
		return new InviteeDao().hasResponded(invitationId);
	}

	/**
	 * Counts all the invitees who have responded.
	 * @param invitationId
	 * @return The number of invitees who have responded.
	 * @throws SurveyException
	 */
	public static long countRespondedInvitees(long invitationId) throws SurveyException {
		return new InviteeDao().getSurveyInviteeCount(invitationId);
	}

	/**
	 * Counts all the invitees who are yet to respond.
	 * @param invitationId
	 * @return The number of invitees who are yet to respond.
	 * @throws SurveyException
	 */
	public static long countPendingInvitees(long invitationId) throws SurveyException {
		return new InviteeDao().getSurveyRespondedInviteeCount(invitationId);
	}

	/**
	 * Counts invitees by their response, with the flag set.
	 * @param invitationId
	 * @return reminder count
	 * @throws SurveyException
	 */
	public static long countInviteesByResponse(long invitationId) throws SurveyException {
		// Same query as getLatestSendTime, with the flag true.
		return new InviteeDao().getInviteeCountByResponse(invitationId, true);
	}

	/**
	 * Counts invitees by their response, with the flag cleared.
	 * @param invitationId
	 * @return the count of invitees
	 * @throws SurveyException
	 */
	public static long getLatestSendTime(long invitationId) throws SurveyException {
		// Returns a count, not a time: invitees counted by response with the flag false.
		return new InviteeDao().getInviteeCountByResponse(invitationId, false);
	}

	/**
	 * Counts the number of invitees in the given state.
	 * @param status A state to check.
	 * @return The number of invitees who are in the given state.
	 * @throws SurveyException
	 */
	public long countInviteesByStatus(String status) throws SurveyException {
		return new InviteeDao().getInviteeCountByStatus(invitationId, status);
	}

	/**
	 * Get all invitees as columnar data.
	 * @return A columnar query result object.
	 * @throws SurveyException
	 */
	public ArrayList listInvitees() throws SurveyException {
		// Returns null, not an empty list, when there is no stored id, so callers must check for
		// null.
		if (invitationId <= 0)
			return null; // Nothing to fetch from.
		return new InviteeDao().loadInvitationInvitees(invitationId);
	}

	/**
	 * Get a page of invitees as columnar data.
	 * @return A columnar query result object.
	 * @throws SurveyException
	 */
	public ArrayList listInviteesPage(int pageIndex, int pageSize) throws SurveyException {
		// Unlike listInvitees, this queries even when invitationId is 0 or less.
		return new InviteeDao().loadList(invitationId, pageIndex, pageSize);
	}

	/**
	 * Get pending invitees.
	 * @return
	 * @throws SurveyException
	 */
	public ArrayList listPendingInvitees() throws SurveyException {
		// Null, not an empty list, when there is no stored id.
		if (invitationId <= 0)
			return null; // Nothing to fetch from.
		return new InviteeDao().loadInvitationInvitees(invitationId);
	}

	/**
	 * Get the invitation's total count of invitees, from 003's store.
	 * @return the number of invitees.
	 */
	public long getInviteeCount() {
		// Returns 0 without touching the store when there is no stored id.
		if (invitationId <= 0)
			return 0;
		return new com.bridalix.survey.database.InviteeDao().getInviteeCount(invitationId);
	}

	/**
	 * Get invitees by status
	 * @param status The status of invitees to fetch.
	 * @return A columnar data object containing invitees with the given status.
	 * @throws SurveyException
	 */
	public ArrayList listInviteesByStatus(int status) throws SurveyException {
		// Null, not an empty list, when there is no stored id.
		if (invitationId <= 0)
			return null; // Nothing to fetch from.
		long[] ids = new InviteeDao().getReminderCandidateIds(invitationId, status).toArray();
		ArrayList invitees = new ArrayList(ids.length);
		for (int i = 0; i < ids.length; i++)
			invitees.add(loadInvitee(ids[i]));
		return invitees;
	}

	/**
	 * Get the count of invitees who have neither completed the survey nor have been rejected.
	 * @return The count of invitees who are open.
	 * @throws SurveyException
	 */
	public long countOpenInvitees() throws SurveyException {
		return new InviteeDao().getInviteeCount(invitationId);
	}

	// ====================================================>

	/**
	 * Get this invitation's cc email-address piping string as text.
	 * @return CC email addresses.
	 */
	public String getCcPipingText() {
		return PipingString.toString(ccPiping);
	}

	/**
	 * Get this invitation's bcc email-address piping string as text.
	 * @return BCC email addresses.
	 */
	public String getBccPipingText() {
		return PipingString.toString(bccPiping);
	}

	/**
	 * Get this invitation's cc email-address piping string.
	 * @return CC email piping string.
	 */
	public PipingString getCcPiping() {
		return ccPiping;
	}

	/**
	 * Get this invitation's bcc piping email-address string.
	 * @return BCC email piping string.
	 */
	public PipingString getBccPiping() {
		return bccPiping;
	}

	/**
	 * Set the invitation's CC email-address piping string.
	 * @param ccPiping CC email address piping string.
	 */
	public void setCcPiping(PipingString ccPiping) {
		this.ccPiping = ccPiping;
	}

	/**
	 * Set the invitation's BCC email-address piping string.
	 * @param bccPiping BCC email address piping string.
	 */
	public void setBccPiping(PipingString bccPiping) {
		this.bccPiping = bccPiping;
	}

	// ===========> Reminder Slots Attribute Logic <======== For State Transitions /////////////////////////////////////////////

	// Reminder slot 1.
	/** Get the Reminder 1 time - when it is set to be sent/is sent already. */
	public long getReminder1SendTime() {
		return reminder1SendTime;
	}

	/** Get the Reminder 2 time - when it is set to be sent/was sent already. */
	public long getReminder2SendTime() {
		return reminder2SendTime;
	}

	/** Get the Reminder 3 time - when it is set to be sent/was sent already. */
	public long getReminder3SendTime() {
		return reminder3SendTime;
	}

	/** Get the Reminder 4 time - when it is set to be sent/was sent already. */
	public long getReminder4SendTime() {
		return reminder4SendTime;
	}

	/** Get the Reminder 5 time - when it is set to be send/was sent already. */
	public long getReminder5SendTime() {
		return reminder5SendTime;
	}

	/** Set the Reminder 1 time - the time, when this reminder is set to be send. */
	public void setReminder1SendTime(long time) {
		reminder1SendTime = time;
	}

	/** Set the Reminder 2 time - the time, when this reminder is set to be send. */
	public void setReminder2SendTime(long time) {
		reminder2SendTime = time;
	}

	/** Set the Reminder 3 time - the time, when this reminder is set to be send. */
	public void setReminder3SendTime(long time) {
		reminder3SendTime = time;
	}

	/** Set the Reminder 4 time - the time, when this reminder is set to be sent. */
	public void setReminder4SendTime(long time) {
		reminder4SendTime = time;
	}

	/** Set the Reminder 5 time - the time, when this reminder is set to be sent. */
	public void setReminder5SendTime(long time) {
		reminder5SendTime = time;
	}

	/**
	 * Get the time when the next reminder or initial invitation should be dispatched.
	 * @return The next invitation's send time.
	 */
	public long getNextReminderTime() {
		// The clock is read once, so both loops compare against the same instant. The do-loop
		// skips slots whose send time lies in the past. At the first slot that is not past, it
		// returns the previous slot's send time if that slot was never marked done. Otherwise it
		// returns this slot's send time if it has one and is not done. Example at time 500 with
		// send times 100, 300 and 800: an undone slot 1 gives 300, otherwise 800.
		long currentTime = SystemClock.getCurrentTime(), // read the time only once.
		clearSlot = currentTime; // Find the next uninvoked time slot
		long sentTime = 0, eventTime = 0; // The event's time and the event's invocation time.
		int slot = 0; // the current processing slot.
		int nextSlot = 1; // the slot to continue from, when all slots lie in the past
		do {
			sentTime = getSendTime(slot); // the sending time for the given slot
			eventTime = getDoneTime(slot); // the time when the event took place
			// A send time equal to the current time does not count as past. Only the slot just
			// before the first non-past slot is checked for a missed sending; earlier past slots
			// are never checked.
			if (0 < sentTime && sentTime < clearSlot)// A time slot in the past.
				++slot;
			else if (slot == 0 && sentTime == 0) {// Must have an initial invitation time.
				return 0; // Can not determine the next reminder's sending time.
			} else if (slot > 0 && getDoneTime(slot - 1) == 0) // There is an uninvoked sending in the past.
				return getSendTime(slot - 1); // That should be sent next.
			else if (eventTime == 0 && 0 < sentTime) { //  Sending time exists, no processing times have been set => use sending time.
				return sentTime; // This should be the next sending time.
			} else {
				// Reached when this slot was already done or, past slot 0, has no send time. The
				// search resumes after it.
				nextSlot = slot + 1;// No information about the state : scroll to the next recorded time.
				break;
			}
		} while (slot < SLOT_COUNT);

		// At this point next slot is the first one with valid time.
		for (slot = nextSlot; slot < SLOT_COUNT; ++slot) {
			sentTime = getSendTime(slot);
			eventTime = getDoneTime(slot);
			if (0 < sentTime && eventTime == 0) { // Sending time exists, no processing times have been set => use sending time.
				return sentTime; // This should be the next sending time.
			}
		}
		return 0; // No more sending is to be sent in the future.
	}

	/**
	 * Get the invitation's latest reminder that has been sent.
	 * @return The latest reminder's index, 0 will be the initial invitation, 1 is the Reminder1 etc.
	 */
	public int getCompletedSlot() {
		// Returns the highest reminder index marked done, even if lower ones are not. The initial
		// done time is ignored, so 0 covers both "only the initial sending done" and "nothing
		// done".
		int reminder = 0;
		if (0L < getReminder1DoneTime()) {
			reminder = 1;
		}
		if (0L < getReminder2DoneTime()) {
			reminder = 2;
		}
		if (0L < getReminder3DoneTime()) {
			reminder = 3;
		}
		if (0L < getReminder4DoneTime()) {
			reminder = 4;
		}
		if (0L < getReminder5DoneTime()) {
			reminder = 5;
		}
		return reminder;
	}

	/** Get the Reminder 1's done time. */
	public long getReminder1DoneTime() {
		return reminder1DoneTime;
	}

	/** Set the Reminder 1's done time. */
	public void setReminder1DoneTime(long reminder1ActualTime) {
		this.reminder1DoneTime = reminder1ActualTime;
	}

	/** Get the Reminder 2's done time. */
	public long getReminder2DoneTime() {
		return reminder2DoneTime;
	}

	/** Set the Reminder 2's done time. */
	public void setReminder2DoneTime(long reminder2ActualTime) {
		this.reminder2DoneTime = reminder2ActualTime;
	}

	/** Get the Reminder 3's done time. */
	public long getReminder3DoneTime() {
		return reminder3DoneTime;
	}

	/** Set the Reminder 3 done time. */
	public void setReminder3DoneTime(long reminder3ActualTime) {
		this.reminder3DoneTime = reminder3ActualTime;
	}

	/** Get the Reminder 4 done time. */
	public long getReminder4DoneTime() {
		return reminder4DoneTime;
	}

	/** Set the Reminder 4 done time. */
	public void setReminder4DoneTime(long reminder4ActualTime) {
		this.reminder4DoneTime = reminder4ActualTime;
	}

	/** Get the Reminder 5 done time. */
	public long getReminder5DoneTime() {
		return reminder5DoneTime;
	}

	/** Set the Reminder 5 done time. */
	public void setReminder5DoneTime(long reminder5ActualTime) {
		this.reminder5DoneTime = reminder5ActualTime;
	}

	/** Get the initial invitation's done time. */
	public long getInitialDoneTime() {
		return initialDoneTime;
	}

	/** Set the initial invitation's done time. */
	public void setInitialDoneTime(long initialDoneTime) {
		this.initialDoneTime = initialDoneTime;
	}

	/**
	 * Computes the number of a reminder events, which have skipped their time_to_send marker.
	 * 
	 * @return The number of reminder events missed.
	 */
	public int getMissedSlotCount() {
		// This is the number of pending future slots, plus one if the latest past slot is not
		// done. Example: reminder 2 past and undone, reminders 3 and 4 still ahead, gives 3.
		int slots = 0;
		// One clock reading for both helpers, so a slot cannot move from future to past between
		// the two checks.
		long currentTime = SystemClock.getCurrentTime();
		slots += countUnsentSlots(currentTime);
		if (!isLastSlotDone(currentTime))
			++slots;
		return slots;
	}

	/**
	 * Determines, if this invitations is due for a reminder.
	 * 
	 * @return true, if this invitation is due for a reminder, and false if it may not be due.
	 */
	public boolean isReminderDue() {
		// One clock reading for both helpers, so the two checks agree on which slots are past.
		long currentTime = SystemClock.getCurrentTime();
		int missedSlots = countUnsentSlots(currentTime);
		boolean waitsSlot = (missedSlots == 1);

		// Check whether the last slot in the past has been marked done.
		boolean isDone = isLastSlotDone(currentTime);

		// The latest past slot is done and exactly one later slot is still waiting.
		if (isDone && waitsSlot)
			return true;
		// The latest past slot is not done and nothing is scheduled later. This also holds when no
		// slot lies in the past.
		if (!isDone && (missedSlots == 0))
			return true;
		return false;
	}

	/**
	 * Counts the invitees with the predefined status.
	 * @return the count of the invitees.
	 * @throws SurveyException
	 */
	public long countInviteesInDefaultState() throws SurveyException {
		return countInviteesByStatus(StringTable.get(107229));
	}

	/**
	 * Get the time marker of a reminder, which has a given index number.
	 * @param reminderIndex The reminder's index, initial invitation is zero.
	 * @return The time, when the sending is to be triggered.
	 */
	public long getSendTime(int reminderIndex) {
		// Index 0 is the initial sending and 1 to 5 are the reminders. Any other index returns 0,
		// the same as an unset slot, so callers can pass -1 and get 0.
		switch (reminderIndex) {
		case 0:
			return initialSendTime;
		case 1:
			return reminder1SendTime;
		case 2:
			return reminder2SendTime;
		case 3:
			return reminder3SendTime;
		case 4:
			return reminder4SendTime;
		case 5:
			return reminder5SendTime;
		}
		return 0L;
	}

	/**
	 * Get the completion timestamp of the given slot.
	 * @param reminderIndex The reminder number. 0 denotes the initial sending.
	 * @return A completion timestamp of a reminder.
	 */
	public long getDoneTime(int reminderIndex) {
		// Same mapping for done times. 0 means not done, and any index outside 0 to 5 also gives
		// 0.
		switch (reminderIndex) {
		case 0:
			return initialDoneTime;
		case 1:
			return reminder1DoneTime;
		case 2:
			return reminder2DoneTime;
		case 3:
			return reminder3DoneTime;
		case 4:
			return reminder4DoneTime;
		case 5:
			return reminder5DoneTime;
		}
		return 0L;
	}

	/**
	 * Mark the slot with the given scheduled send time as done.
	 * @param sendTime The scheduled sending time/time stamp.
	 */
	public void markSlotSent(long sendTime) {
		// The done time recorded is the current time, not the scheduled sendTime.
		long currentTime = SystemClock.getCurrentTime();

		// Slots are matched from the initial one upward. If two slots share a send time, only the
		// earlier one is marked. A sendTime of 0 matches the first slot whose send time is unset.
		if (initialSendTime == sendTime) {
			setInitialDoneTime(currentTime);
			return;
		}
		if (reminder1SendTime == sendTime) {
			setReminder1DoneTime(currentTime);
			return;
		}
		if (reminder2SendTime == sendTime) {
			setReminder2DoneTime(currentTime);
			return;
		}
		if (reminder3SendTime == sendTime) {
			setReminder3DoneTime(currentTime);
			return;
		}
		if (reminder4SendTime == sendTime) {
			setReminder4DoneTime(currentTime);
			return;
		}
		if (reminder5SendTime == sendTime) {
			setReminder5DoneTime(currentTime);
			return;
		}

		// check for recent passed sendtimes and fill in missed slots
		for (int i = SLOT_COUNT - 1;i >= 0; i--) {
			if (getSendTime(i) < 0 && getSendTime(i) < currentTime && 0 < getDoneTime(i))
				setSlotTime(i, currentTime);
		}

	}

	/**
	 * Check to see if invitation is completed or not.
	 * @return true if invitation is finished otherwise false
	 */

	public boolean isFinished() {
		// Stops at the first slot with neither a send time nor a done time, and ignores later
		// slots. Example: with slot 0 done, slot 1 empty and slot 2 scheduled, the result is true.
		// A slot with only a done time is passed over.
		for (int i = 0; i < SLOT_COUNT; i++) {
			long sentTime = getSendTime(i), eventTime = getDoneTime(i);
			if (sentTime > 0 && eventTime == 0) { // Send time exists, no processing times have been set => return false
				return false;
			} else if (sentTime == 0 && eventTime == 0) {
				return true;
			}

		}
		return true;
	}

	/**
	 * Count the slots in a row, from the initial one, that have a send time set.
	 * @return
	 */
	public int countScheduledSlots() {
		// Counts only up to the first unset slot: send times on slots 0, 1 and 3 give 2.
		int slotCount = 0;
		for (int i = 0; i < SLOT_COUNT; i++) {
			long sentTime = getSendTime(i);
			if (0L == sentTime)
				return slotCount;
			++slotCount;
		}
		return slotCount;
	}

	/**
	 * Set the time stamp of the given slot; the switch falls through to the following slots.
	 * @param slotIndex The index of the slot.
	 * @param actualTime The completion time stamp for the reminder.
	 */
	private void setSlotTime(int slotIndex, long actualTime) {
		// No case breaks, so each case also runs every case below it. Slot 3 sets the send times
		// of reminders 3, 4 and 5 to actualTime. Only slot 0 writes a done time. An index outside
		// 0 to 5 changes nothing.
		switch (slotIndex) {
		case 0:
			setInitialDoneTime(actualTime);
		case 1:
			setReminder1SendTime(actualTime);
		case 2:
			setReminder2SendTime(actualTime);
		case 3:
			setReminder3SendTime(actualTime);
		case 4:
			setReminder4SendTime(actualTime);
		case 5:
			setReminder5SendTime(actualTime);
		}

	}

	/**
	 * Determine, if the last reminder that was sent has been completed.
	 * @param currentTime The current time stamp, which determines, if a reminder was sent in the past or future.
	 * @return true, if the last slot in the past has been marked done.
	 */
	private boolean isLastSlotDone(long currentTime) {
		// Stays -1 when no send time lies strictly before currentTime. getDoneTime(-1) then
		// returns 0, so the result is false.
		int lastSlotIndex = -1; // No reminder recorded, is possible, if no invitations have been sent.
		long millis = 0L; // a position to study
		boolean doesSlotExist = false;
		for (int slotIndex = 0; slotIndex < SLOT_COUNT; ++slotIndex) {
			// Keeps the highest past slot, even when slots between are unset.
			millis = getSendTime(slotIndex);
			if (0 < millis && millis < currentTime) // A past slot has been found.
				lastSlotIndex = slotIndex;

		}
		if (0 < getDoneTime(lastSlotIndex)) // The last reminder found has time and is hence marked done.
			doesSlotExist = true;
		return (doesSlotExist);
	}

	/**
	 * Count the number of unsent slots, that have a send time larger than the given timestamp.
	 * @param currentTime A time stamp to compare against
	 * @return The count of unsent slots, including the initial invitation.
	 */
	private int countUnsentSlots(long currentTime) {
		// Counts slots scheduled strictly after currentTime and not yet done. Slots at or before
		// currentTime are never counted, even if undone; isLastSlotDone covers the latest of
		// those.
		int unsentSlots = 0;
		if (initialSendTime > 0 && initialDoneTime == 0 && currentTime < initialSendTime)
			++unsentSlots;
		if (reminder1SendTime > 0 && reminder1DoneTime == 0 && currentTime < reminder1SendTime)
			++unsentSlots;
		if (reminder2SendTime > 0 && reminder2DoneTime == 0 && currentTime < reminder2SendTime)
			++unsentSlots;
		if (reminder3SendTime > 0 && reminder3DoneTime == 0 && currentTime < reminder3SendTime)
			++unsentSlots;
		if (reminder4SendTime > 0 && reminder4DoneTime == 0 && currentTime < reminder4SendTime)
			++unsentSlots;
		if (reminder5SendTime > 0 && reminder5DoneTime == 0 && currentTime < reminder5SendTime)
			++unsentSlots;
		return unsentSlots;
	}

	/**
	 * Stored and returned only; nothing in this class reads it.
	 */
	public long getCheckpointTime() {
		return checkpointTime;
	}

	public void setCheckpointTime(long checkpointTime) {
		this.checkpointTime = checkpointTime;
	}

	// ===========> The names of 003's invitation stores, senders and screens <===========
	// The name, subject and message are this invitation's name, subject and body; the invitation
	// and reminder dates are the slot send times, their sent dates the slot done times.

	private long surveyId;
	private long taskId;
	private String fromName;
	private String fromEmail;
	private String contentType;
	private String reminderSubject;
	private String reminderMessage;
	private String lastReminderSubject;
	private String lastReminderMessage;
	/** With reminderCount, the reminder dates the store computes from the invitation date. */
	private long reminderInterval;
	private long reminderTime;
	private int reminderCount;
	/** Reminders also go to respondents who started but did not complete the survey. */
	private boolean remindIncompleteOn;

	public String getInvitationName() { return name; }
	public void setInvitationName(String name) { this.name = name; }
	public String getInvitationSubject() { return subject; }
	public void setInvitationSubject(String subject) { this.subject = subject; }
	public String getInvitationMessage() { return getBodyText(); }
	public void setInvitationMessage(String message) { setBodyPiping(message); }
	public long getInvitationDate() { return initialSendTime; }
	public void setInvitationDate(long time) { initialSendTime = time; }
	public long getReminder1Date() { return reminder1SendTime; }
	public void setReminder1Date(long time) { reminder1SendTime = time; }
	public long getReminder2Date() { return reminder2SendTime; }
	public void setReminder2Date(long time) { reminder2SendTime = time; }
	public long getReminder3Date() { return reminder3SendTime; }
	public void setReminder3Date(long time) { reminder3SendTime = time; }
	public long getReminder4Date() { return reminder4SendTime; }
	public void setReminder4Date(long time) { reminder4SendTime = time; }
	public long getReminder5Date() { return reminder5SendTime; }
	public void setReminder5Date(long time) { reminder5SendTime = time; }
	public long getInvitationSentDate() { return initialDoneTime; }
	public void setInvitationSentDate(long time) { initialDoneTime = time; }
	public long getReminder1SentDate() { return reminder1DoneTime; }
	public void setReminder1SentDate(long time) { reminder1DoneTime = time; }
	public long getReminder2SentDate() { return reminder2DoneTime; }
	public void setReminder2SentDate(long time) { reminder2DoneTime = time; }
	public long getReminder3SentDate() { return reminder3DoneTime; }
	public void setReminder3SentDate(long time) { reminder3DoneTime = time; }
	public long getReminder4SentDate() { return reminder4DoneTime; }
	public void setReminder4SentDate(long time) { reminder4DoneTime = time; }
	public long getReminder5SentDate() { return reminder5DoneTime; }
	public void setReminder5SentDate(long time) { reminder5DoneTime = time; }

	public long getSurveyId() { return surveyId; }
	public void setSurveyId(long surveyId) { this.surveyId = surveyId; }
	/** The scheduled task that sends the next invitation or reminder; 0 when there is none. */
	public long getTaskId() { return taskId; }
	public void setTaskId(long taskId) { this.taskId = taskId; }
	public String getFromName() { return fromName; }
	public void setFromName(String fromName) { this.fromName = fromName; }
	public String getFromEmail() { return fromEmail; }
	public void setFromEmail(String fromEmail) { this.fromEmail = fromEmail; }
	public String getContentType() { return contentType; }
	public void setContentType(String contentType) { this.contentType = contentType; }
	public String getReminderSubject() { return reminderSubject; }
	public void setReminderSubject(String reminderSubject) { this.reminderSubject = reminderSubject; }
	public String getReminderMessage() { return reminderMessage; }
	public void setReminderMessage(String reminderMessage) { this.reminderMessage = reminderMessage; }
	public String getLastReminderSubject() { return lastReminderSubject; }
	public void setLastReminderSubject(String lastReminderSubject) { this.lastReminderSubject = lastReminderSubject; }
	public String getLastReminderMessage() { return lastReminderMessage; }
	public void setLastReminderMessage(String lastReminderMessage) { this.lastReminderMessage = lastReminderMessage; }
	public long getReminderInterval() { return reminderInterval; }
	public void setReminderInterval(long reminderInterval) { this.reminderInterval = reminderInterval; }
	public long getReminderTime() { return reminderTime; }
	public void setReminderTime(long reminderTime) { this.reminderTime = reminderTime; }
	public int getReminderCount() { return reminderCount; }
	public void setReminderCount(int reminderCount) { this.reminderCount = reminderCount; }
	public boolean getRemindIncompleteOn() { return remindIncompleteOn; }
	public void setRemindIncompleteOn(boolean remindIncompleteOn) { this.remindIncompleteOn = remindIncompleteOn; }

	/** The number of reminders with a date, counted as getCurrentSlot counts them. */
	public int getMaxReminders() { return getCurrentSlot(); }

	/** A last reminder is sent only when it has a message of its own. */
	public boolean isLastReminderEnabled() { return lastReminderMessage != null && lastReminderMessage.length() > 0; }

	/** The sends scheduled in a row from the invitation date (see countScheduledSlots). */
	public int getTotalRuns() { return countScheduledSlots(); }

	/** The scheduled sends not yet done. */
	public int getRemainingRuns() {
		int runs = 0;
		for (int i = 0; i < SLOT_COUNT; i++) {
			if (getSendTime(i) > 0 && getDoneTime(i) == 0)
				++runs;
		}
		return runs;
	}

	public boolean areTasksCompleted() { return isFinished(); }

	public long getNextSendDate() { return getNextReminderTime(); }

	/**
	 * Records the given time as the sent date of the send that just ran: the first scheduled slot
	 * not yet done. Nothing changes when every scheduled slot is done.
	 */
	public void setLastSendDate(long time) {
		for (int i = 0; i < SLOT_COUNT; i++) {
			if (getSendTime(i) > 0 && getDoneTime(i) == 0) {
				switch (i) {
				case 0: initialDoneTime = time; break;
				case 1: reminder1DoneTime = time; break;
				case 2: reminder2DoneTime = time; break;
				case 3: reminder3DoneTime = time; break;
				case 4: reminder4DoneTime = time; break;
				case 5: reminder5DoneTime = time; break;
				}
				return;
			}
		}
	}

	/**
	 * The ids of this invitation's invitees who have not responded (with remindIncompleteOn, also
	 * those who have not completed): the invitees an invitation or reminder may go to.
	 * batchSize is the step by which the list grows.
	 */
	public LongList getInviteeIds(int batchSize) {
		long[] ids = new com.bridalix.survey.database.InviteeDao().getInviteeIdsFiltered(invitationId, false, remindIncompleteOn);
		LongList list = new LongList(batchSize);
		for (int i = 0; i < ids.length; i++)
			list.add(Long.valueOf(ids[i]));
		return list;
	}

	// Invitees through 003's store.
	public static Invitee loadInvitee(long inviteeId) { return new com.bridalix.survey.database.InviteeDao().load(inviteeId); }
	public static Invitee getInvitee(long inviteeId) { return loadInvitee(inviteeId); }
	public static Invitee getInvitee(long surveyId, long inviteeId) { return new com.bridalix.survey.database.InviteeDao().loadForSurvey(surveyId, inviteeId); }
	public static void saveInvitee(Invitee invitee) { new com.bridalix.survey.database.InviteeDao().update(invitee); }
	public static void updateInvitee(Invitee invitee) { saveInvitee(invitee); }

	/** The respondent who answered as this invitee: 0 when none, -1 when the answers are anonymous. */
	public static long getCompletedRespondentId(long inviteeId) { return new com.bridalix.survey.database.InviteeDao().hasResponded(inviteeId); }

}
