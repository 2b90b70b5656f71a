/*
 * Holds one invitation's settings and a six-stage send schedule, and passes invitee storage and
 * counting to InviteeDao. Each stage i has a planned date and a done time. Zero means unset or not
 * done, and getStageDate and getStageDone map an index onto them. nextPendingDate, countStages,
 * isDueNow, advanceStage and isFinished all read the schedule through those two lookups, and only
 * advanceStage writes to it, by recording a done time. The delete methods send a pre-delete event
 * on EventBusManager before each DAO delete, so listeners run while the rows still exist.
 */
package com.bridalix.survey.business.invitation;

import com.bridalix.survey.database.InviteeDao;

import errors.SurveyException;

import strings.StringTable;

import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.PreInviteeDeleteAllEvent;
import com.bridalix.survey.event.events.PreInviteeDeleteEvent;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class InvitationRecord {

	protected static Logger logger = Logger.getLogger(StringTable.lookup(205794));

	public static final String KEY_MARKER = "[KEY]";
	public static final String ID_MARKER = "[ID]";
	public static final String REOPEN_MARKER = "[REOPEN]";
	public static final String PID_MARKER = "[PID]";

	public static final int ACTION_1 = 1;
	public static final int ACTION_2 = 2;
	public static final int ACTION_3 = 3;
	public static final int ACTION_4 = 4;
	public static final int ACTION_5 = 5;
	public static final int ACTION_6 = 6;

	private long invitationId;
	
	
	private String warning;

	private PipingString keyPiping;
	private String pid;
	/**
	 * The key starts as a string-table value rather than null, so getKey returns that value until
	 * setKey is called.
	 */
	private String key = StringTable.lookup(150409);
	/**
	 * Planned send time for each stage, in the same millisecond scale as
	 * SystemClock.getCurrentTime; every stage check treats a value of zero or less as "no stage
	 * here".
	 */
	private long stage0Date, stage1Date, stage2Date, stage3Date, stage4Date, stage5Date;
	/**
	 * Time each stage was carried out; zero means still pending, and only advanceStage (via
	 * setStageDone) sets these apart from the plain setters.
	 */
	private long stage0Done, stage1Done, stage2Done, stage3Done, stage4Done, stage5Done;
	private long sentDate;
	private long closedDate;
	private int reminderCount;
	private PipingString titlePiping;
	private PipingString bodyPiping;
	private PipingString footerPiping;
	private PipingString signaturePiping;
	private PipingString urlPiping;
	private PipingString linkPiping;
	private long expiryDate;
	private long lastCheck;
	private boolean enabled;
	

	public void setInvitationId(long inviationId) {
		this.invitationId = inviationId;
	}

	public void setWarning(String warning) {
		this.warning = warning;
	}

	public void setKeyPiping(String value) {
		keyPiping = PipingString.createPipingString(value);
	}

	public void setPid(String value) {
		this.pid = value;
	}

	public void setStage0Date(long l) {
		stage0Date = l;
	}

	public void setSentDate(long l) {
		sentDate = l;
	}

	public void setClosedDate(long l) {
		closedDate = l;
	}

	public void setReminderCount(int i) {
		reminderCount = i;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setTitlePiping(String title) {
		titlePiping = PipingString.createPipingString(title);
	}

	public void setBodyPiping(String text) {
		bodyPiping = PipingString.createPipingString(text);
	}

	public void setFooterPiping(String text) {
		footerPiping = PipingString.createPipingString(text);
	}

	public void setUrlPiping(String url) {
		urlPiping = PipingString.createPipingString(url);
	}

	public void setLinkPiping(String text) {
		linkPiping = PipingString.createPipingString(text);
	}

	public void setSignaturePiping(String sig) {
		signaturePiping = PipingString.createPipingString(sig);
	}

	public void setExpiryDate(long l) {
		expiryDate = l;
	}

	public long getInvitationId() {
		return invitationId;
	}

	public String getWarning() {
		return warning;
	}

	public String getKeyText() {
		return PipingString.toString(keyPiping);
	}

	public PipingString getKeyPiping() {
		return keyPiping;
	}

	public String getPid() {
		return pid;
	}

	public long getStage0Date() {
		return stage0Date;
	}

	public long getSentDate() {
		return sentDate;
	}

	public long getClosedDate() {
		return closedDate;
	}

	public int getReminderCount() {
		return reminderCount;
	}
	/**
	 * Returns the highest index from 1 to 5 whose date is positive, checked independently, so gaps
	 * don't stop it. For example, dates {100, 0, 0, 400, 0, 0} give 3; stage 0's date is never
	 * checked, so no dates beyond stage 0 gives 0.
	 */
	public int getStageIndex() {
		int i = 0;
		if (0l < getStage1Date()) {
			i = 1;
		}
		if (0l < getStage2Date()) {
			i = 2;
		}
		if (0l < getStage3Date()) {
			i = 3;
		}
		if (0l < getStage4Date()) {
			i = 4;
		}
		if (0l < getStage5Date()) {
			i = 5;
		}
		return i;
	}

	public String getKey() {
		return key;
	}

	public String getTitleText() {
		return PipingString.toString(titlePiping);
	}

	public PipingString getTitlePiping() {
		return titlePiping;
	}

	public String getBodyText() {
		return PipingString.toString(bodyPiping);
	}

	public PipingString getBodyPiping() {
		return bodyPiping;
	}

	public String getFooterText() {
		return PipingString.toString(footerPiping);
	}

	public PipingString getFooterPiping() {
		return footerPiping;
	}

	public String getSignatureText() {
		return PipingString.toString(signaturePiping);
	}

	public PipingString getSignaturePiping() {
		return signaturePiping;
	}

	public long getExpiryDate() {
		return expiryDate;
	}

	/**
	 * Sends the pre-delete-all event first, then deletes every invitee of this invitation. Unlike
	 * deleteInvitees, it runs whatever the value of invitationId.
	 */
	public void deleteAllInvitees() throws SurveyException {

		PreInviteeDeleteAllEvent ev = new PreInviteeDeleteAllEvent(null);
		ev.setInvitationId(invitationId);
		EventBusManager.instance().send(ev, 3, 2);

		new InviteeDao().deleteAll(invitationId);
	}

	/**
	 * Nothing happens unless invitationId is positive. Each id gets its own event and then its own
	 * delete, so a SurveyException part-way leaves the earlier ids deleted; an empty array does
	 * nothing.
	 */
	public void deleteInvitees(long[] ids) throws SurveyException {

		if (invitationId <= 0) {
			return;
		}

		for (int i = 0; i < ids.length; i++) {
			PreInviteeDeleteEvent ev = new PreInviteeDeleteEvent(null);
			ev.setInvitationId(invitationId);
			ev.setInviteeId(ids[i]);
			EventBusManager.instance().send(ev, 3, 1);
			new InviteeDao().delete(ids[i]);
		}

	}

	public static void saveEntry(Invitee newInvitee) throws SurveyException {
		new InviteeDao().update(newInvitee);
	}

	public static Invitee loadInvitation(long id) throws SurveyException {
		return new InviteeDao().load(id);
	}

	public static Invitee loadRange(long start, long limit) throws SurveyException {
		return new InviteeDao().loadForSurvey(start, limit);
	}

	/**
	 * Returns InviteeDao.hasResponded for the survey as a count.
	 */
	public static long countEntries(long surveyId) throws SurveyException {
		return new InviteeDao().hasResponded(surveyId);
	}
	
	/**
	 * Returns the DAO's total invitee count for the survey.
	 */
	public static long computeNext(long surveyId) throws SurveyException {
		return new InviteeDao().getSurveyInviteeCount(surveyId);
	}

	/**
	 * Returns the DAO's count of invitees in the survey who responded.
	 */
	public static long findPrevious(long surveyId) throws SurveyException {
		return new InviteeDao().getSurveyRespondedInviteeCount(surveyId);
	}

	/**
	 * Same DAO response count as fetchTimestampNoCache; only the boolean flag passed differs, true
	 * here and false there.
	 */
	public static long fetchTimestamp(long surveyId) throws SurveyException {
		return new InviteeDao().getInviteeCountByResponse(surveyId, true);
	}

	public static long fetchTimestampNoCache(long surveyId) throws SurveyException {
		return new InviteeDao().getInviteeCountByResponse(surveyId, false);
	}
	
	public long countInviteesByStatus(String statusTerm) throws SurveyException {
		return new InviteeDao().getInviteeCountByStatus(invitationId, statusTerm);
	}
	
	/**
	 * Returns null rather than an empty list when invitationId is not positive, so callers must
	 * check for null.
	 */
	public ArrayList loadInvitees() throws SurveyException {

		if (invitationId <= 0) {
			return null;
		}

		return new InviteeDao().loadInvitationInvitees(invitationId);
	}

	/**
	 * No invitationId guard here; the page and size are passed straight to InviteeDao.loadList.
	 */
	public ArrayList loadInviteesPage(int page, int size) throws SurveyException {
		
		return new InviteeDao().loadList(invitationId, page, size);
		
	}
	/**
	 * Returns 0 without touching the database when invitationId is not positive; getRecordCount
	 * makes the same DAO call without that guard.
	 */
	public long countInvitees() throws SurveyException {

		if (invitationId <= 0) {
			return 0l;
		}
		return new InviteeDao().getInviteeCount(invitationId);
	}

	/**
	 * Logs the id and lastCheck, then returns null for a non-positive id. Otherwise it asks the
	 * DAO for at most limit invitee ids, passing the enabled flag along.
	 */
	public com.bridalix.survey.util.LongList loadRecords(int limit) throws SurveyException {

		logger.debug(StringTable.lookup(213161) + invitationId + StringTable.lookup(213211) + lastCheck);
		if (invitationId <= 0) {
			return null;
		}

		return new InviteeDao().getReminderInviteeIds(invitationId, limit, isEnabled());
	}

	public long getRecordCount() throws SurveyException {
		return new InviteeDao().getInviteeCount(invitationId);
	}

	public String getLinkText() {
		return PipingString.toString(linkPiping);
	}

	public String getUrlText() {
		return PipingString.toString(urlPiping);
	}

	public PipingString getLinkPiping() {
		return linkPiping;
	}

	public PipingString getUrlPiping() {
		return urlPiping;
	}

	/**
	 * These overloads store the given PipingString as is, whereas the String versions build one
	 * with createPipingString.
	 */
	public void setLinkPiping(PipingString linkPiping) {
		this.linkPiping = linkPiping;
	}

	public void setUrlPiping(PipingString urlPiping) {
		this.urlPiping = urlPiping;
	}

	public long getStage1Date() {
		return stage1Date;
	}

	public void setStage1Date(long stage1Date) {
		this.stage1Date = stage1Date;
	}

	public long getStage2Date() {
		return stage2Date;
	}

	public void setStage2Date(long stage2Date) {
		this.stage2Date = stage2Date;
	}

	public long getStage3Date() {
		return stage3Date;
	}

	public void setStage3Date(long stage3Date) {
		this.stage3Date = stage3Date;
	}

	public long getStage4Date() {
		return stage4Date;
	}

	public void setStage4Date(long stage4Date) {
		this.stage4Date = stage4Date;
	}

	public long getStage5Date() {
		return stage5Date;
	}

	public void setStage5Date(long stage5Date) {
		this.stage5Date = stage5Date;
	}

	/**
	 * Finds the highest stage already done, then returns the date of the latest later stage whose
	 * date is positive and already past. If none is past, it returns the next stage's date, which
	 * may be in the future or zero. It returns 0 when stage 5 is done. Example: dates {100, 200,
	 * 300}, nothing done, now 250 gives 200.
	 */
	public long nextPendingDate() {

		if (logger.isDebugEnabled()) {
			InviteeFileParser.logInvitationDetails(this, StringTable.lookup(206344), logger);
		}
		long timestamp = SystemClock.getCurrentTime();
		int nextStage = -1;
		
		int lastDoneStage = -1;
		// Scanning downward means a done stage 3 wins even if stages 1 or 2 were never marked; -1
		// means none are done.
		for (int i = 5; 0 <= i; --i) {
			if (0l < getStageDone(i)) {
				lastDoneStage = i;
				break;
			}
		}
		if (lastDoneStage == 5) {
			return 0l;
		}
		
		// The loop doesn't break, so a later past stage overwrites an earlier one and the latest
		// past date is kept.
		for (int k = lastDoneStage + 1; k < 6; k++) {
			if ((getStageDate(k) < timestamp) && (0l < getStageDate(k))) {
				nextStage = k;
			}
		}
		if (nextStage == -1) {
			// lastDoneStage is at most 4 here, so the index is 0 to 5.
			return getStageDate(lastDoneStage + 1);
		}
		return getStageDate(nextStage);
	}
	
	public long getStage1Done() {
		return stage1Done;
	}

	public void setStage1Done(long stage1Done) {
		this.stage1Done = stage1Done;
	}

	public long getStage2Done() {
		return stage2Done;
	}

	public void setStage2Done(long stage2Done) {
		this.stage2Done =  stage2Done;
	}

	public long getStage3Done() {
		return stage3Done;
	}

	public void setStage3Done(long stage3Done) {
		this.stage3Done = stage3Done;
	}

	public long getStage4Done() {
		return stage4Done;
	}

	public void setStage4Done(long stage4Done) {
		this.stage4Done = stage4Done;
	}

	public long getStage5Done() {
		return stage5Done;
	}

	public void setStage5Done(long stage5Done) {
		this.stage5Done = stage5Done;
	}

	public long getStage0Done() {
		return stage0Done;
	}

	public void setStage0Done(long stage0Done) {
		this.stage0Done = stage0Done;
	}

	/**
	 * Counts the stages after the last done one that have a date, treating a stage whose date
	 * equals the previous stage's as the same send. Example: dates {100, 100, 300}, nothing done,
	 * gives 2. The i == 0 test stops stage 0 from being compared with a stage -1.
	 */
	public int countStages() {
		
		if (logger.isDebugEnabled()) {
			InviteeFileParser.logInvitationDetails(this, StringTable.lookup(206268), logger);
		}
		
		int ret = 0;
		int lastDoneStage = -1;
		for (int i = 5; 0 <= i; --i) {
			if (0l < getStageDone(i)) {
				lastDoneStage = i;
				break;
			}
		}
		for (int i = lastDoneStage + 1; i < 6; i++) {
			if ((0l < getStageDate(i)) && ((0 >= i) || (getStageDate(i - 1) != getStageDate(i)))) {
				ret++;
			}
		}

		logger.debug(StringTable.lookup(206298) + ret);
		return ret;
	}

	/**
	 * Returns true in two cases. The first is when the latest past stage is done and exactly one
	 * upcoming stage remains. The second is when the latest past stage is not done and no upcoming
	 * stage remains. Example: dates {100, 300}, now 200, stage 0 done: one upcoming stage (stage
	 * 1), so true. If stage 0 is not done instead, the count is 1 and the result is false.
	 */
	public boolean isDueNow() {
		
		if (logger.isDebugEnabled()) {
			InviteeFileParser.logInvitationDetails(this, StringTable.lookup(206172), logger);
		}
		
		boolean multiStage = false;
		long timestamp = SystemClock.getCurrentTime();
		
		int dueStageCount = countDueStages(timestamp);
		if (dueStageCount == 1) {
			multiStage = true;
		}
		boolean lastStageDone = isLastStageDone(timestamp);
		if (lastStageDone && multiStage) {
			logger.debug(StringTable.lookup(206199) );
			return true;
		} else if (!lastStageDone && dueStageCount == 0) {
			logger.debug(StringTable.lookup(206199) );
			return true;
		}
		logger.debug(StringTable.lookup(206233) );
		return false;
	}

	/**
	 * Counts this invitation's invitees with the status term from the string table.
	 */
	public long appendDefault() throws SurveyException {

		return countInviteesByStatus(StringTable.lookup(206166));

	}

	/**
	 * Any index outside 0 to 5 returns 0, which the callers rely on (isLastStageDone can pass -1).
	 */
	public long getStageDate(int stage) {

		switch (stage) {
			case 0:
				return stage0Date;
			case 1:
				return stage1Date;
			case 2:
				return stage2Date;
			case 3:
				return stage3Date;
			case 4:
				return stage4Date;
			case 5:
				return stage5Date;
		}
		return 0l;
	}

	public long getStageDone(int stage) {

		switch (stage) {
			case 0:
				return stage0Done;
			case 1:
				return stage1Done;
			case 2:
				return stage2Done;
			case 3:
				return stage3Done;
			case 4:
				return stage4Done;
			case 5:
				return stage5Done;
		}
		return 0l;
	}

	/**
	 * Walks from stage 5 down and stamps time on the first stage that has a date at or before time
	 * and no done time. The walk stops at the first stage already done, so a stage below a done
	 * one is never stamped. Example: dates {100, 200, 300}, stage 0 done, time 250 stamps stage 1.
	 * When nothing qualifies, it only logs a warning.
	 */
	public void advanceStage(long time) {

		if (logger.isDebugEnabled()) {
			InviteeFileParser.logInvitationDetails(this, StringTable.lookup(206068) + time, logger);
		}
		
		for (int i = 5; i >= 0; i--) {

			boolean dateNonZero = 0l < getStageDate(i);
			boolean lessThanTime = getStageDate(i) <= time;
			// True when the stage has no done time yet.
			boolean nonZero = 0l == getStageDone(i);

			// a stage that is already done stops the search; earlier stages do not qualify
			if (!nonZero) {
				return;
			}

			if (dateNonZero && lessThanTime && nonZero) {
				setStageDone(i, time);
				return;
			}
		}

		logger.warn(StringTable.lookup(206111) );

	}

	/**
	 * Walks upward: the first stage with a date but no done time makes it false, and the first
	 * stage with neither ends the walk as true, so stages after a gap are ignored. A stage with no
	 * date but a done time is skipped.
	 */
	public boolean isFinished() {
		for (int i = 0; i < 6; i++) {

			long default_date = getStageDate(i);
			long action_date = getStageDone(i);

			if ((default_date > 0) && (action_date == 0l)) {
				return false;
			} else if ((default_date == 0) && (action_date == 0l)) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Counts consecutive dated stages from stage 0 and stops at the first zero, so dates {100, 0,
	 * 300} give 1.
	 */
	public int countFilledStages() {
		int ret = 0;
		for (int i = 0; i < 6; i++) {
			if (0l == getStageDate(i)) {
				break;
			}
			ret++;
		}

		return ret;
	}

	/**
	 * An index outside 0 to 5 changes nothing and only logs a warning with the index and
	 * invitation id.
	 */
	private void setStageDone(int index, long set) {

		switch (index) {
			case 0:
				setStage0Done(set);
				break;
			case 1:
				setStage1Done(set);
				break;
			case 2:
				setStage2Done(set);
				break;
			case 3:
				setStage3Done(set);
				break;
			case 4:
				setStage4Done(set);
				break;
			case 5:
				setStage5Done(set);
				break;
			default:
				logger.warn(StringTable.lookup(206012)
				+ index + StringTable.lookup(206054) + getInvitationId());
		}

	}

	/**
	 * Picks the highest stage whose date is positive and before timestamp and reports whether it
	 * is done. With no such stage, last stays -1, getStageDone(-1) returns 0, and the result is
	 * false.
	 */
	private boolean isLastStageDone(long timestamp) {
		int last = -1;

		for (int i = 0; i < 6; i++) {

			long stageDate = getStageDate(i);
			if ((0l < stageDate) && (stageDate < timestamp)) {
				last = i;
			}
		}
		
		if (0l < getStageDone(last)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Counts stages that have a date, are not done and are still after timestamp. For stages 1 to
	 * 5 the date must also be strictly later than the stage before, so a repeated date is not
	 * counted twice. Stage 0 has no such comparison.
	 */
	private int countDueStages(long timestamp) {

		int ret = 0;

		if (stage0Date > 0 && stage0Done == 0 && timestamp < stage0Date
		) {
			ret++;
		}

		if ((stage1Date > 0) && (stage1Done == 0) && (timestamp < stage1Date) && (stage0Date < stage1Date)) {
			ret++;
		}

		if ((stage2Date > 0) && (stage2Done == 0) && (timestamp < stage2Date) && (stage1Date < stage2Date)) {
			ret++;
		}

		if ((stage3Date > 0) && (stage3Done == 0) && (timestamp < stage3Date) && (stage2Date < stage3Date)) {
			ret++;
		}

		if ((stage4Date > 0) && (stage4Done == 0) && (timestamp < stage4Date) && (stage3Date < stage4Date)) {
			ret++;
		}

		if ((stage5Date > 0) && (stage5Done == 0) && (timestamp < stage5Date) && (stage4Date < stage5Date)) {
			ret++;
		}

		if (logger.isDebugEnabled()) {
			InviteeFileParser.logInvitationDetails(this, StringTable.lookup(205970) + ret, logger);
		}
		
		return ret;

	}

	public long getLastCheck() {
		return lastCheck;
	}

	public void setLastCheck(long l) {
		lastCheck = l;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	/**
	 * Builds one labelled entry per stage date and done time with a fresh SimpleDateFormat, so no
	 * formatter is shared between calls. Stage 0's date is formatted even when it is zero; every
	 * other value prints as empty when zero.
	 */
	public String toReport() {
		SimpleDateFormat format = new SimpleDateFormat(StringTable.lookup(205849));
		StringBuffer buff = new StringBuffer();
		
		buff.append(StringTable.lookup(205862))
		.append(format.format(new Date(getStage0Date())))
		.append(StringTable.lookup(205869));
		
		buff.append(StringTable.lookup(205873))
		.append(getStage0Done() == 0 ? "" : format.format(new Date(getStage0Done())))
		.append(StringTable.lookup(205869));
		
		buff.append(StringTable.lookup(205880))
		.append(getStage1Date() == 0 ? "" : format.format(new Date(getStage1Date())))
		.append(StringTable.lookup(205869));
		
		buff.append(StringTable.lookup(205887))
		.append(getStage1Done() == 0 ? "" : format.format(new Date(getStage1Done())))
		.append(StringTable.lookup(205869));
			
		buff.append(StringTable.lookup(205898))
		.append(getStage2Date() == 0 ? "" : format.format(new Date(getStage2Date())))
		.append(StringTable.lookup(205869));
		
		buff.append(StringTable.lookup(205905))
		.append(getStage2Done() == 0 ? "" : format.format(new Date(getStage2Done())))
		.append(StringTable.lookup(205869));
		
		buff.append(StringTable.lookup(205916))
		.append(getStage3Date() == 0 ? "" : format.format(new Date(getStage3Date())))
		.append(StringTable.lookup(205869));

		buff.append(StringTable.lookup(205923))
		.append(getStage3Done() == 0 ? "" : format.format(new Date(getStage3Done())))
		.append(StringTable.lookup(205869));
		
		buff.append(StringTable.lookup(205934))
		.append(getStage4Date() == 0 ? "" : format.format(new Date(getStage4Date())))
		.append(StringTable.lookup(205869));
		
		buff.append(StringTable.lookup(205941))
		.append(getStage4Done() == 0 ? "" : format.format(new Date(getStage4Done())))
		.append(StringTable.lookup(205869));
		
		buff.append(StringTable.lookup(205952))
		.append(getStage5Date() == 0 ? "" : format.format(new Date(getStage5Date())))
		.append(StringTable.lookup(205869));
		
		buff.append(StringTable.lookup(205959))
		.append(getStage5Done() == 0 ? "" : format.format(new Date(getStage5Done())))
		.append(StringTable.lookup(205869));

		return buff.toString();

	}
}
