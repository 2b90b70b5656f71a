/*
 * Holds nine flags: three checks (survey id in the URL, an [ID] placeholder, a [KEY] placeholder)
 * for each of three messages. A checker clears a flag with the matching setter, and
 * hasInvalidMessages combines them all. Because isComplete is the same test, a caller going
 * through several invitations can stop at the first invitation that fails a check.
 */
package com.bridalix.survey.business.invitation;

/**
 * What InvitationUtil.checkMessages found in the messages of an invitation: for the invitation, the
 * reminder and the last reminder message, whether the survey URL in it carries this survey's id and
 * whether it holds the [ID] and [KEY] placeholders. Every check starts as passed, so a status no
 * invitation was checked against reports no invalid message.
 */
public class InvitationTextStatus {
	/**
	 * All flags start true, so a message that was never checked counts as valid.
	 */
	private boolean invitationSurveyIdCorrect = true;

	private boolean reminderSurveyIdCorrect = true;

	private boolean lastReminderSurveyIdCorrect = true;

	private boolean invitationIdTag = true;

	private boolean reminderIdTag = true;

	private boolean lastReminderIdTag = true;

	private boolean invitationKeyTag = true;

	private boolean reminderKeyTag = true;

	private boolean lastReminderKeyTag = true;

	/**
	 * Each setter overwrites its flag, so a later check can set a flag back to true; checking a
	 * second invitation with the same status replaces the first one's results.
	 */
	public void setHasSurveyIdInInvitationMessageURL(boolean b) { invitationSurveyIdCorrect = b; }

	public void setHasSurveyIdInReminderMessageURL(boolean b) { reminderSurveyIdCorrect = b; }

	public void setHasSurveyIdInLastReminderMessageURL(boolean b) { lastReminderSurveyIdCorrect = b; }

	public void setHasIdPlaceholderInInvitationMessage(boolean b) { invitationIdTag = b; }

	public void setHasIdPlaceholderInReminderMessage(boolean b) { reminderIdTag = b; }

	public void setHasIdPlaceholderInLastReminderMessage(boolean b) { lastReminderIdTag = b; }

	public void setHasKeyPlaceholderInInvitationMessage(boolean b) { invitationKeyTag = b; }

	public void setHasKeyPlaceholderInReminderMessage(boolean b) { reminderKeyTag = b; }

	public void setHasKeyPlaceholderInLastReminderMessage(boolean b) { lastReminderKeyTag = b; }

	public boolean isInvitationSurveyIdCorrect() { return invitationSurveyIdCorrect; }

	public boolean isReminderSurveyIdCorrect() { return reminderSurveyIdCorrect; }

	public boolean isLastReminderSurveyIdCorrect() { return lastReminderSurveyIdCorrect; }

	public boolean hasInvitationIdTag() { return invitationIdTag; }

	public boolean hasReminderIdTag() { return reminderIdTag; }

	public boolean hasLastReminderIdTag() { return lastReminderIdTag; }

	public boolean hasInvitationKeyTag() { return invitationKeyTag; }

	public boolean hasReminderKeyTag() { return reminderKeyTag; }

	public boolean hasLastReminderKeyTag() { return lastReminderKeyTag; }

	/** True when a check failed for the messages last checked. */
	public boolean hasInvalidMessages() {
		// A single false flag is enough; for example, a reminder without [KEY] makes this return
		// true even if every other check passed.
		return !(invitationSurveyIdCorrect && reminderSurveyIdCorrect && lastReminderSurveyIdCorrect && invitationIdTag
				&& reminderIdTag && lastReminderIdTag && invitationKeyTag && reminderKeyTag && lastReminderKeyTag);
	}

	/** The search over a survey's invitations is complete once an invalid message is found. */
	public boolean isComplete() {
		// It returns the same value as hasInvalidMessages, so the search ends as soon as the flags
		// show a failed check.
		return hasInvalidMessages();
	}
}
