/*
 * Keeps quota cell counts in step with completed respondents, and handles the life cycle of
 * respondents: creating them into the cache, loading them through the cache or the database,
 * storing, finishing, deleting, and starting quota refreshes. One instance is built when the class
 * initializes and registers itself on the event bus. Its handleEvent adds completed respondents to
 * quota cells, applies count changes sent by other cluster members, and updates every quota after
 * respondents are deleted. The static methods share the respondent cache in CacheManager and the
 * survey's in-progress, stored and completed counters, which storing, completing and deleting move
 * in pairs. Quotas form trees that are walked recursively. Each inner node names a question whose
 * chosen options pick the sub-quota. Each leaf holds a limit in its display order and a count in
 * its row number.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.NewRespondentEvent;
import com.bridalix.survey.event.events.PostDeleteRespondentsEvent;
import com.bridalix.survey.event.events.PreDeleteRespondentsEvent;
import com.bridalix.survey.event.events.QuotaValueUpdatedEvent;
import com.bridalix.survey.event.events.RespondentDeletedEvent;
import com.bridalix.survey.event.events.RespondentCompleteEvent;
import com.bridalix.survey.event.events.RespondentDataFoundEvent;
import com.bridalix.survey.event.events.RespondentStoreEvent;
import com.bridalix.survey.event.events.RespondentReopenedEvent;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.database.RespondentDB;
import com.bridalix.survey.database.SequenceManager;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.util.RandomCodeGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import com.bridalix.survey.util.SystemClock;

/**
 * A listener to respondent events that keeps the quota counts up to date. It
 * also creates, loads, stores and deletes respondents. There is only one
 * instance of this class.
 */
public class QuotaManager implements IEventListener {

	protected static Logger logger = Logger
			.getLogger(Localizer.MessageCatalog.get(91228));

	private static final int MAX_QUOTA_DEPTH = 5;

	/**
	 * Built eagerly, so the constructor's listener registration has already happened by the time
	 * any code can reach getInstance.
	 */
	private static QuotaManager instance = new QuotaManager();

	public static QuotaManager getInstance() {
		return instance;
	}

	/**
	 * Registers this object three times with the event bus, using the numeric arguments as
	 * written. handleEvent picks its work by event class, so any other event type that reaches it
	 * is ignored.
	 */
	private QuotaManager() {
		EventBusManager eventBusManager = EventBusManager.instance();
		eventBusManager.addListener(this, 0, 3);
		eventBusManager
				.addListener(this, 0, 13);
		eventBusManager.addListener(this, 4, 4);
	}

	/**
	 * Errors in every branch are logged and swallowed, so a failing survey or respondent lookup
	 * never propagates back into the event bus.
	 */
	@Override
	public void handleEvent(Event event) {
		// The -1 defaults stay in the log text when loading fails before the ids are read.
		long surveyId = -1;
		long respondentId = -1;
		if (event instanceof RespondentCompleteEvent) {
			try {
				RespondentCompleteEvent rcEvent = (RespondentCompleteEvent) event;
				surveyId = rcEvent.getSurveyId();
				SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(),
						surveyId);
				// Polls are never counted against quotas, even when quotas are defined.
				if (survey.isPoll()) {
					return;
				}
				QuestionGroupList quotas = survey.getQuotaList();
				// if there are no quotas defined, we do nothing
				if (quotas == null || quotas.size() == 0)
					return;

				// loadRespondent looks in the cache first. A respondent still cached after
				// finalizeRespondent is therefore counted as it is in memory, without being read
				// again from the database.
				respondentId = rcEvent.getRespondentId();
				// Load respondent and submit to all quotas
				Respondent respondent = loadRespondent(survey, respondentId,
						true);
				// Each leaf cell the respondent falls into goes up by one here. A local
				// QuotaValueUpdatedEvent is sent for each one, and the next branch ignores that
				// event on this instance.
				addToQuotas(survey, respondent);
				survey.resetSurveyState();
			} catch (PersistenceException de) {
				logger.error(Localizer.MessageCatalog.get(314633) 
						+ surveyId + Localizer.MessageCatalog.get(314698) + respondentId + de.getMessage());
				logger.error(Utilities.getStackTraceAsString(de));
			} catch (ResponseException e) {
				logger.error(Localizer.MessageCatalog.get(314714) 
						+ surveyId + Localizer.MessageCatalog.get(314698) + respondentId + e.getMessage());
				logger.error(Utilities.getStackTraceAsString(e));
			}
		} else if (event instanceof QuotaValueUpdatedEvent) {
			// Both stay 0 in the error log when the failure happens before the event fields are
			// read.
			long quotaId = 0;
			int changeValue = 0;
			try {
				QuotaValueUpdatedEvent quotaUpdateEvent = (QuotaValueUpdatedEvent) event;
				// Local events have already been counted by this instance
				if (!quotaUpdateEvent.isLocal()) {
					surveyId = quotaUpdateEvent.getSurveyId();
					quotaId = quotaUpdateEvent.getQuotaId();
					changeValue = quotaUpdateEvent.getChangeValue();
					SurveyProxy survey = SurveyManager2.getSurvey(
							SystemGlobals.getSystemUser(), surveyId);
					// A quota id not found in this survey is logged and the change is dropped, so
					// the survey's other counts are left alone.
					QuestionGroup quota = survey.findQuota(quotaId);
					if (quota == null) {
						logger.error(Localizer.MessageCatalog.get(314784)
								+ surveyId + Localizer.MessageCatalog.get(84100) + quotaId + Localizer.MessageCatalog.get(84112) + changeValue);
						return;
					}
					// Applies a remote delta to the local count. For example, a count of 7 with a
					// change value of 1 becomes 8, and a negative change value lowers it.
					quota.setRowNumber(quota.getRowNumber()
							+ changeValue);
					survey.resetSurveyState();
				}
			} catch (PersistenceException de) {
				logger.error(Localizer.MessageCatalog.get(314633) 
						+ surveyId + Localizer.MessageCatalog.get(84100) 
						+ quotaId + Localizer.MessageCatalog.get(84112) + changeValue);
				logger.error(Utilities.getStackTraceAsString(de));
			}
		} else if (event instanceof PostDeleteRespondentsEvent) {
			try {
				PostDeleteRespondentsEvent deletionEvent = (PostDeleteRespondentsEvent) event;
				surveyId = deletionEvent.getSurveyId();
				SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(),
						surveyId);
				QuestionGroupList quotaList = survey.getQuotaList();
				if (quotaList != null) {
					for (int i = 0; i < quotaList.size(); i++) {
						QuestionGroup quota = quotaList.getGroup(i);
						survey.updateQuota(quota, false);
					}
				}
			} catch (PersistenceException de) {
				logger.error(Localizer.MessageCatalog.get(314633)
						+ surveyId);
				logger.error(Utilities.getStackTraceAsString(de));
			}
		}
	}

	/**
	 * Draws from the same sequence as createRespondent, so ids from the two methods do not
	 * collide.
	 */
	public static long getDefaultId() throws PersistenceException {
		return SequenceManager.nextId(13);
	}

	/**
	 * A fresh id from the sequence, with invitee and panelist ids of 0, which means no invitation
	 * and no panelist.
	 */
	public static Respondent createRespondent(SurveyProxy survey)
			throws LockException, PersistenceException {
		long respondentId = SequenceManager
				.nextId(13);
		return createRespondentWithData(survey, respondentId, 0, 0);
	}

	/**
	 * Creates a new respondent, puts it into the cache and announces it.
	 */
	public static Respondent createRespondentWithData(SurveyProxy survey,
			long respondentId, long activeId, long passiveId)
			throws LockException, IllegalArgumentException {
		// A locked survey is refused before anything is cached, so a LockException leaves no
		// respondent behind.
		if (survey.isLocked()) {
			throw new LockException();
		}
		// Order matters here. The respondent is cached before the NewRespondentEvent is sent, so
		// listeners that look it up by id find it. The in-progress counter is raised only once
		// creation has succeeded.
		Respondent respondent = newCachedRespondent(survey, respondentId, false);
		respondent.setInviteeId(activeId);
		respondent.setPanelistId(passiveId);
		fireNewRespondent(survey, respondent);
		survey.incrementInProgressRespondentCount();
		logger.debug(Localizer.MessageCatalog.get(314557) + respondentId);
		return respondent;
	}

	/**
	 * Unlike createRespondentWithData, this checks no lock, sends no event and changes no counter.
	 * It only caches a flagged respondent, which isActiveRespondent then reports as inactive.
	 */
	public static Respondent createFinishedRespondent(SurveyProxy survey,
			long respondentId) throws LockException,
			IllegalArgumentException {
		Respondent respondent = newCachedRespondent(survey, respondentId, false);
		respondent.setFlagged(true);
		logger.debug(Localizer.MessageCatalog.get(314472) + respondentId);
		return respondent;
	}

	/**
	 * Same as createFinishedRespondent, but the respondent is marked instead of flagged.
	 * isActiveRespondent also treats marked respondents as inactive.
	 */
	public static Respondent createTerminatedRespondent(SurveyProxy survey,
			long respondentId) throws LockException,
			IllegalArgumentException {
		Respondent respondent = newCachedRespondent(survey, respondentId, false);
		respondent.setMarked(true);
		logger.debug(Localizer.MessageCatalog.get(314377) + respondentId);
		return respondent;
	}

	public static String describeSurvey(SurveyProxy survey) {
		return Utilities.formatSurveyLabel(survey.getSurveyId(), survey.getSurveyName());
	}

	/**
	 * Passes lockTarget as true, so an incomplete respondent read from the database, or a cached
	 * one still marked partial, adds one to the survey's in-progress count.
	 */
	public static Respondent loadRespondent(SurveyProxy survey,
			long respondentId, boolean evaluateQuestions)
			throws PersistenceException, ResponseException {
		return getRespondent(respondentId, survey, evaluateQuestions, true);
	}

	/**
	 * Checks the cache first, and loads the respondent if it is not cached.
	 */
	public static Respondent findOrLoadRespondent(SurveyProxy survey,
			long respondentId, boolean evaluateQuestions)
			throws PersistenceException, ResponseException {
		// On a cache miss the respondent is loaded with lockTarget false, so the in-progress count
		// is not touched. It is then marked partial, after getRespondent has cleared that flag. A
		// later loadRespondent on the cached copy adds it to the count once.
		Respondent respondent = getCachedRespondent(respondentId);
		if (respondent == null) {
			respondent = getRespondent(respondentId, survey, evaluateQuestions, false);
			if (respondent == null) {
				return null;
			}
			respondent.setPartial(true);
		}
		// Skipped respondents keep whatever responses they already hold. Others get every response
		// loaded into memory.
		if (!respondent.isSkipped()) {
			respondent.loadAllResponses(survey);
		}
		respondent.touch();
		return respondent;
	}

	/**
	 * Gets a respondent from the cache, or null if it is not cached.
	 */
	public static Respondent getCachedRespondent(long respondentId) {
		return CacheManager.getRespondentById(respondentId);
	}

	/**
	 * Bypasses the cache and never returns null. A respondent that is not stored comes back as a
	 * new empty Respondent for the survey, and it is not put into the cache.
	 */
	public static Respondent fetchRespondent(SurveyProxy survey,
			long respondentId) throws PersistenceException {
		RespondentDB ra = new RespondentDB();
		try {

			Respondent respondent;
			boolean loadPartialMultipleAnswers = true;
			respondent = ra.loadRespondent(survey.getSurveyData(), respondentId,
					loadPartialMultipleAnswers);
			if (respondent == null) {
				respondent = new Respondent(respondentId, survey.getSurveyData());
			}
			return respondent;
		} catch (PersistenceException e) {
			e.addMethodCallTrace(Localizer.MessageCatalog.get(314334));
			throw e;
		}
	}

	public static ArrayList getRespondentPage(User2 user, long surveyId,
			int from, int rows) throws PersistenceException,
			SurveySecurityException {
		// The access check comes before the survey is loaded, so a user without access gets
		// SurveySecurityException and no data is read.
		if (!SurveyManager2.hasSurveyAccess(user, surveyId, 11)) {
			throw new SurveySecurityException(Localizer.MessageCatalog.get(314249)
					+ user.getLogin() + Localizer.MessageCatalog.get(101619) + surveyId);
		}
		try {
			SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
			// Partial respondents are listed only when the survey's invitation anonymity setting
			// is 0.
			boolean includePartialRespondents = survey.getInvitationsAnonymity() == 0;
			RespondentDB ra = new RespondentDB();
			return ra.loadList(surveyId, from, rows,
					includePartialRespondents);
		} catch (PersistenceException e) {
			e.addMethodCallTrace(Localizer.MessageCatalog.get(314295));
			throw e;
		}
	}

	/**
	 * Reads the respondent ids straight from the database after the same access check as
	 * getRespondentPage. includeIncomplete decides whether unfinished respondents are included.
	 */
	public static com.bridalix.survey.util.LongList getRespondentData(User2 user,
			long surveyId, boolean includeIncomplete)
			throws PersistenceException, SurveySecurityException {

		if (!SurveyManager2.hasSurveyAccess(user, surveyId, 11)) {
			throw new SurveySecurityException(Localizer.MessageCatalog.get(314163)
					+ user.getLogin() + Localizer.MessageCatalog.get(101619) + surveyId);
		}
		try {
			RespondentDB ra = new RespondentDB();
			return ra.loadSurveyRespondentIds(surveyId, includeIncomplete);
		} catch (PersistenceException e) {
			e.addMethodCallTrace(Localizer.MessageCatalog.get(314212));
			throw e;
		}
	}

	/**
	 * These three counters come straight from the database on every call, with no caching.
	 */
	public static int getRespondentCount() throws PersistenceException {
		RespondentDB ra = new RespondentDB();
		return ra.getTotalRespondentCount();
	}

	public static int getCompletedCount() throws PersistenceException {
		RespondentDB ra = new RespondentDB();
		return ra.getCompletedLastHourCount();
	}

	public static int getPartialCount() throws PersistenceException {
		RespondentDB ra = new RespondentDB();
		return ra.getStartedLastHourCount();
	}

	/**
	 * Refreshes the quotas of the survey in a background thread.
	 */
	public static void refreshQuotas(User2 user, SurveyProxy survey)
			throws PersistenceException, SurveySecurityException,
			LockException, SurveyException {
		logger.debug(Localizer.MessageCatalog.get(314122));
		// Mode 1 selects a refresh. rebuildQuotas passes mode 2, which startQuotaUpdate skips when
		// every stored respondent is already complete.
		startQuotaUpdate(user, survey, 1);
	}

	/**
	 * Rebuilds the quotas of the survey in a background thread.
	 */
	public static void rebuildQuotas(User2 user, SurveyProxy survey)
			throws SurveySecurityException, PersistenceException,
			LockException, SurveyException {
		logger.debug(Localizer.MessageCatalog.get(314074));
		startQuotaUpdate(user, survey, 2);
	}

	/**
	 * Removes a respondent from the cache.
	 */
	public static void evictCachedRespondent(long respondentId) {
		CacheManager.removeRespondent(respondentId);
	}

	/**
	 * Deletes one respondent: it loads it without counting it as in progress, evicts it from the
	 * cache, deletes the record, records the delete time, adjusts the counters, announces the
	 * deletion, and finally removes its files. An unknown id returns quietly without doing
	 * anything.
	 */
	public static void deleteRespondent(User2 user, SurveyProxy survey,
			long respondentId) throws PersistenceException,
			ResponseException, SurveySecurityException {
		if (!SurveyManager2.hasSurveyAccess(user, survey.getSurveyId(),
				7))
			throw new SurveySecurityException(Localizer.MessageCatalog.get(313902)
					+ user.getLogin() + Localizer.MessageCatalog.get(101619) + survey.getSurveyId());
		try {
			Respondent respondent = getRespondent(respondentId, survey, true, false);
			if (respondent == null) {
				return;
			}
			
			// Evicted before the record is deleted, so the cache does not keep handing out a
			// respondent that no longer exists in the database.
			evictCachedRespondent(respondentId);

			RespondentDB ra = new RespondentDB();
			ra.deleteRespondentRecord(respondent, survey);

			SurveyManager2.updateLastRespondentDeleteTime(survey.getSurveyData());

			// A respondent with a positive completed date leaves the completed count, and any
			// other leaves the in-progress count. The stored count always goes down by one.
			if (respondent.getCompletedDate() > 0)
				survey.decrementCompletedRespondentCount();
			else
				survey.decrementInProgressRespondentCount();
			survey.decrementStoredRespondentCount();

			RespondentDeletedEvent event = new RespondentDeletedEvent(null);
			event.setUserId(user.getUserId());
			event.setSurveyId(survey.getSurveyId());
			EventBusManager.instance().send(event, 4, 25,
					survey.getSurveyId());

			// Remove the files stored for the respondent
			File surveyData = new File(SystemGlobals.getSystemHome());
			File climber = new File(surveyData, Localizer.MessageCatalog.get(3336));
			File pathIndexDir = new File(climber, Localizer.MessageCatalog.get(180287));
			File partsDir = new File(pathIndexDir, survey.getSurveyId() + "");
			File respondentDir = new File(partsDir, respondentId + "");
			if (!Utilities.deleteDirectory(respondentDir)) {
				logger.warn(Localizer.MessageCatalog.get(313954)
						+ respondentDir.getAbsolutePath() + Localizer.MessageCatalog.get(180370));
			}

		} catch (PersistenceException de) {
			de.addMethodCallTrace(Localizer.MessageCatalog.get(314037));
			throw de;

		} catch (ResponseException ree) {
			ree.addMethodCallTrace(Localizer.MessageCatalog.get(314037));
			throw ree;
		}
	}

	/**
	 * Completes a respondent and stores it through finishRespondentData.
	 */
	public static void completeRespondent(User2 user, SurveyProxy survey,
			Respondent respondent) throws PersistenceException {
		try {
			if (respondent.getCompletedDate() != 0) {
				respondent.setCompletedDate(0L);
				survey.decrementCompletedRespondentCount();
			}
			respondent.setTicket(RandomCodeGenerator.randomCode(5));
			finishRespondentData(respondent);

			RespondentReopenedEvent event = new RespondentReopenedEvent(null);
			event.setUserId(user.getUserId());
			event.setSurveyId(survey.getSurveyId());
			EventBusManager.instance().send(event, 4,
					26, survey.getSurveyId());
		} catch (PersistenceException de) {
			de.addMethodCallTrace(Localizer.MessageCatalog.get(313865));
			throw de;
		}
	}

	/**
	 * Announces that stored data was found for a respondent. No state in this class changes.
	 */
	public static void fireDataFound(long respondentId, SurveyProxy survey) {
		RespondentDataFoundEvent ceEvent = new RespondentDataFoundEvent(null);
		ceEvent.setSurveyId(survey.getSurveyId());
		ceEvent.setRespondentId(respondentId);
		EventBusManager.instance().send(ceEvent,
				0, 4,
				survey.getSurveyId());
	}

	/**
	 * Stores the respondent data and announces the respondent as complete if
	 * it has been completed.
	 */
	public static void saveRespondent(SurveyProxy survey, Respondent respondent)
			throws PersistenceException {
		// storeRespondentData throws the unchecked IllegalArgumentException when the survey is not
		// loaded. In that case the completion event is not sent.
		storeRespondentData(survey, respondent);
		// The completion event goes only to respondents with a positive completed date, and that
		// event is the one handleEvent uses to add them to quotas.
		if (0 < respondent.getCompletedDate()) {
			fireRespondentComplete(survey, respondent);
		}
	}

	/**
	 * Stores the data of the respondent.
	 */
	public static void storeRespondentData(SurveyProxy survey,
			Respondent respondent) throws PersistenceException {
		if (!survey.isLoaded())
			throw new IllegalArgumentException(Localizer.MessageCatalog.get(313756)
					+ survey.getSurveyId() + Localizer.MessageCatalog.get(310464));
		
		try {
			Survey2 survey2 = survey.getSurveyData();
			RespondentDB ra = new RespondentDB();
			ra.storeRespondent(respondent, survey2);
		} catch (PersistenceException e) {
			e.addMethodCallTrace(Localizer.MessageCatalog.get(313829));
			throw e;
		}
	}

	/**
	 * Copies the answers of the given questions from one respondent to the
	 * other and stores the new respondent.
	 */
	public static void copyRespondentAnswers(Respondent oldRespondent,
			Respondent newRespondent, SurveyProxy originalSurvey,
			SurveyProxy newSurvey, int[] originalIndexes, int[] newIndexes)
			throws PersistenceException, LockException,
			ResponseException, BranchException {

		// If any argument is null, the method does nothing and does not report it. The two index
		// arrays are paired by position, so newIndexes must be at least as long as
		// originalIndexes.
		if (oldRespondent != null && newRespondent != null
				&& originalIndexes != null && newIndexes != null) {
			for (int i = 0; i < originalIndexes.length; i++) {
				Response itemContainer = oldRespondent.loadResponse(originalIndexes[i],
						originalSurvey);
				Response newItemContainer = newSurvey.getResponse(newIndexes[i]);
				Respondent.copyResponseValue(originalSurvey, originalIndexes[i],
						itemContainer, newItemContainer);
				newRespondent.setResponse(newIndexes[i], newItemContainer);
			}

			// Dates and language are copied along with the answers, so a completed respondent
			// stays completed in the new survey and is counted as completed there.
			newRespondent.setEntryDate(oldRespondent.getEntryDate());
			newRespondent.setCompletedDate(oldRespondent.getCompletedDate());
			newRespondent.setLanguageCode(oldRespondent.getLanguageCode());

			if (newRespondent.getCompletedDate() != 0) {
				newSurvey.incrementCompletedRespondentCount();
			}
			newSurvey.incrementStoredRespondentCount();

			try {
				// Evaluate the branches before storing
				BranchEngine.prepareBranch(newSurvey, newRespondent);
				storeRespondentData(newSurvey, newRespondent);

			} catch (PersistenceException de) {
				de.addMethodCallTrace(Localizer.MessageCatalog.get(313711));
				throw de;
			} catch (BranchException e) {
				e.addMethodCallTrace(Localizer.MessageCatalog.get(313711));
				throw e;
			}
		}

	}

	/**
	 * Stores the respondent again, overwriting its data. On failure the
	 * changes to the respondent are rolled back.
	 */
	public static void updateRespondent(SurveyProxy survey, long respondentId)
			throws SurveyException {
		
		if (logger.isDebugEnabled()) {
			logger.debug(Localizer.MessageCatalog.get(313222) + respondentId);
		}
		if (!survey.isLoaded())
			throw new IllegalArgumentException(Localizer.MessageCatalog.get(313268)
					+ survey.getSurveyId() + Localizer.MessageCatalog.get(310464));
		
		boolean storedCountUpdated = false;
		Respondent rr = null;
		boolean respondentIsNew = false;
		boolean attemptToRemoveFromCache = false;
		try {
			rr = getRespondent(respondentId, survey, false, false);
			rr.touch();
			// A negative next question means no page remains. All four conditions must hold before
			// the respondent is completed and evicted.
			attemptToRemoveFromCache = rr.getNextQuestion() < 0 && !rr.isLocked()
					&& !rr.isStarted() && rr.getFinishClicked();
			// Read before the store. Only a respondent that was not yet persisted raises the
			// stored count, so storing the same respondent again does not count it twice.
			respondentIsNew = rr.isPersisted();
			
			RespondentDB ra = new RespondentDB();
			storeRespondentData(survey, rr);
			
			if (logger.isDebugEnabled()) {
				logger.debug(Localizer.MessageCatalog.get(313345) + respondentId);
			}
			if (!respondentIsNew) {
				survey.incrementStoredRespondentCount();
				storedCountUpdated = true;
			}
			if (attemptToRemoveFromCache) {
				if (logger.isDebugEnabled()) {
					logger.debug(Localizer.MessageCatalog.get(313414) + respondentId);
				}
				// Completion is written with updateRespondentInfo after the full store, and the
				// completion event that feeds quotas is sent before the store event.
				rr.setCompletedDate(SystemClock.getCurrentTime());
				ra.updateRespondentInfo(rr);
				survey.incrementCompletedRespondentCount();
				survey.decrementInProgressRespondentCount();

				fireRespondentComplete(survey, rr);
			}
			// The invitation is linked only once the respondent is persisted.
			if (rr.isPersisted()) {
				updateInvitation(survey, rr);
			}
			// Passes true as the fully-stored flag. finalizeRespondent passes false.
			fireRespondentStore(survey, rr, respondentIsNew, true);

			if (attemptToRemoveFromCache) {
				evictCachedRespondent(respondentId);
			}

			// releaseFromCache writes the respondent back only if it is still cached, so a
			// respondent evicted just above is not put back.
			rr.resetAnswered();
			releaseFromCache(rr);

		} catch (ResponseException ree) {
			throw new ResponseException(Localizer.MessageCatalog.get(313540)
					+ respondentId + Localizer.MessageCatalog.get(175466) + Utilities.getStackTraceAsString(ree));

		} catch (Exception ex) {
			// The stored count was not updated although the respondent got
			// stored
			if (!storedCountUpdated && rr != null
					&& !respondentIsNew && rr.isPersisted()) {
				survey.incrementStoredRespondentCount();
			}
			// Raises the page count on every failure other than a ResponseException.
			if (rr != null) {
				rr.incrementPageCount();
			}
			// A persistence failure keeps its type and gains a trace entry. Anything else becomes
			// a SurveyException that includes the stack text.
			if (ex instanceof PersistenceException) {
				PersistenceException se = (PersistenceException) ex;
				se.addMethodCallTrace(Localizer.MessageCatalog.get(313585)
						+ respondentId);
				throw se;
			} else {
				throw new SurveyException(
						Localizer.MessageCatalog.get(313642) + respondentId
								+ Localizer.MessageCatalog.get(186235) + Utilities.getStackTraceAsString(ex));
			}
		}
	}

	/**
	 * Writes out an answered respondent.
	 */
	public static void finalizeRespondent(Respondent respondent,
			SurveyProxy survey) throws IllegalArgumentException,
			SurveyException {
		// Writes a respondent only when the survey is active or the respondent has no next
		// question. Otherwise the call leaves the database, counters and cache unchanged.
		if (!survey.isLoaded())
			throw new IllegalArgumentException(Localizer.MessageCatalog.get(312515)
					+ survey.getSurveyId() + Localizer.MessageCatalog.get(310464));
		
		if (logger.isDebugEnabled()) {
			logger.debug(Localizer.MessageCatalog.get(312593) + respondent.getRespondentId());
		}
		boolean respondentIsNew = respondent.isPersisted();
		long activeId = respondent.getRespondentId();
		boolean storedCountUpdated = false;
		boolean attemptToRemoveFromCache = false;
		// Updated before each risky step, so the error message says which stage failed: the store,
		// the invitation update, or the completion update.
		String whereIWasWhenTheErrorHappened = Localizer.MessageCatalog.get(258963);
		try {
			Survey2 survey2 = survey.getSurveyData();
			boolean cacheRemoval = survey2.isActive();
			// With no next question, the respondent is stored even when the survey is not active.
			// It is completed only if it is also not locked, not started, and has clicked finish.
			if (respondent.getNextQuestion() < 0) {
				cacheRemoval = true;
				if (!respondent.isLocked()
						&& !respondent.isStarted() && respondent.getFinishClicked()) {
					attemptToRemoveFromCache = true;
					logger.debug(Localizer.MessageCatalog.get(312635) + respondent.getRespondentId()
							+ Localizer.MessageCatalog.get(312688));
				}
			}
			// Anonymous respondents are always completed and evicted whenever they are stored
			// here, including in an active survey where pages still remain.
			if (respondent.isAnonymous()) {
				attemptToRemoveFromCache = true;
			}

			if (logger.isDebugEnabled()) {
				logger.debug(Localizer.MessageCatalog.get(312698) + cacheRemoval);
			}

			if (cacheRemoval) {

				// The access time is set before the store, so the stored row carries the time of
				// this write.
				respondent.setAccessTime(
						SystemClock.getCurrentTime());
				RespondentDB ra = new RespondentDB();
				whereIWasWhenTheErrorHappened = Localizer.MessageCatalog.get(312750);
				if (logger.isDebugEnabled()) {
					logger.debug(Localizer.MessageCatalog.get(312771)
							+ respondent.getRespondentId());
				}
				ra.storeRespondent(respondent, survey2);

				// Raises the stored count only when the respondent was not persisted before this
				// store, as in updateRespondent.
				if (!respondentIsNew) {
					survey.incrementStoredRespondentCount();
					storedCountUpdated = true;
				}

				if (respondent.isPersisted()) {
					whereIWasWhenTheErrorHappened = Localizer.MessageCatalog.get(312827);
					if (logger.isDebugEnabled()) {
						logger.debug(Localizer.MessageCatalog.get(312843)
								+ respondent.getRespondentId());
					}
					updateInvitation(survey, respondent);
				}
				// Here the store event is sent before the completion event. updateRespondent sends
				// them in the opposite order.
				fireRespondentStore(survey, respondent, respondentIsNew, false);

				respondent.resetAnswered();
				if (attemptToRemoveFromCache) {
					if (logger.isDebugEnabled()) {
						logger.debug(Localizer.MessageCatalog.get(312908)
								+ respondent.getRespondentId());
					}
					respondent.setCompletedDate(
							SystemClock.getCurrentTime());
					whereIWasWhenTheErrorHappened = Localizer.MessageCatalog.get(312980);
					ra.updateRespondentInfo(respondent);
					// These counters are changed on the survey data from getSurveyData, while the
					// stored count above is changed on the proxy.
					survey2.incrementCompletedRespondentCount();
					survey2.decrementInProgressRespondentCount();
					if (logger.isDebugEnabled()) {
						logger.debug(Localizer.MessageCatalog.get(313006)
								+ respondent.getRespondentId());
					}
					fireRespondentComplete(survey, respondent);
					// Eviction follows the completion event. releaseFromCache then finds no cached
					// copy and writes nothing back.
					evictCachedRespondent(respondent.getRespondentId());
				}
				releaseFromCache(respondent);
			}

		} catch (Exception ex) {
			// The stored count was not updated although the respondent got
			// stored
			if (!storedCountUpdated && !respondentIsNew
					&& respondent.isPersisted()) {
				survey.incrementStoredRespondentCount();
			}
			if (ex instanceof PersistenceException) {
				PersistenceException se = (PersistenceException) ex;
				se.addMethodCallTrace(Localizer.MessageCatalog.get(313073)
						+ activeId
						+ Localizer.MessageCatalog.get(313131) + whereIWasWhenTheErrorHappened);
				throw se;
			} else {
				throw new SurveyException(
						Localizer.MessageCatalog.get(313151) + activeId
								+ Localizer.MessageCatalog.get(313131) + whereIWasWhenTheErrorHappened + Localizer.MessageCatalog.get(3201) + Utilities
								.getStackTraceAsString(ex));
			}
		}
	}

	/**
	 * Stores a respondent that has already been stored once, with a new
	 * modification time.
	 */
	public static void finishRespondentData(Respondent respondent)
			throws PersistenceException {
	
		if (logger.isDebugEnabled()) {
			logger.debug(Localizer.MessageCatalog.get(312352) 
			+ (respondent != null ? respondent.getRespondentId() : Localizer.MessageCatalog.get(3266)));
		}
	
		try {
			// Requires a respondent that has been stored before. Otherwise it throws the unchecked
			// IllegalArgumentException, which is not caught here.
			if (!respondent.isPersisted()) {
				throw new IllegalArgumentException(Localizer.MessageCatalog.get(312399)
						+ respondent.getRespondentId());
			}
	
			// Only the access time and the info record are rewritten. Responses are not stored
			// again.
			respondent.setAccessTime(SystemClock.getCurrentTime());
			RespondentDB ra = new RespondentDB();
			ra.updateRespondentInfo(respondent);
		} catch (PersistenceException de) {
			de.addMethodCallTrace(Localizer.MessageCatalog.get(312474));
			throw de;
		}
	}

	/**
	 * Null, flagged (see createFinishedRespondent) and marked (see createTerminatedRespondent)
	 * respondents are inactive. Every other respondent is active.
	 */
	public static boolean isActiveRespondent(Respondent respondent) {
		if (respondent == null) {
			return false;
		} else if (respondent.isFlagged() || respondent.isMarked()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Checks if a respondent is stored.
	 */
	public static boolean isRespondentStored(Respondent respondent)
			throws PersistenceException {
		RespondentDB ra = new RespondentDB();
		return ra.isStored(respondent);
	}

	/**
	 * Expects a non-null quota list. handleEvent checks for null and empty lists before calling,
	 * and other callers must do the same.
	 */
	public void addToQuotas(SurveyProxy survey, Respondent respondent)
			throws PersistenceException, ResponseException {
		QuestionGroupList quotas = survey.getQuotaList();
		for (int i = 0; i < quotas.size(); i++) {
			addToQuota(quotas.getGroup(i), survey, respondent);
		}
	}

	/**
	 * Adds the respondent to the cells of a single quota that match its
	 * answers.
	 */
	private void addToQuota(QuestionGroup quota, SurveyProxy survey, Respondent respondent)
			throws PersistenceException, ResponseException {
		// We check to see if the quota has children, else we evaluate at the
		// leaf.
		QuestionGroupList quotas = quota.getSubGroups();
		// A leaf with display order 0 has no limit and is not counted. Any other leaf goes up by
		// one and broadcasts a change of 1.
		if (quotas == null || 0 == quotas.size()) {
			if (quota.getDisplayOrder() == 0)
				return;
			quota.setRowNumber(quota.getRowNumber() + 1);
			QuotaValueUpdatedEvent qvuEvent = new QuotaValueUpdatedEvent(null);
			qvuEvent.setSurveyId(survey.getSurveyId());
			qvuEvent.setQuotaId(quota.getQuotaId());
			qvuEvent.setChangeValue(1);
			// The QuotaManager in this java instance has counted the value
			// already, so this is only for other quota managers in the cluster.
			qvuEvent.setLocal(true);
			EventBusManager.instance().send(qvuEvent,
					0, 13,
					survey.getSurveyId());
			return;
		}

		// For an inner quota, the group size holds the index of the question whose answer chooses
		// among the sub-quotas.
		int itemIndex = quota.getGroupSize();
		try {
			Question question = survey.getQuestionAt(itemIndex);
			Response itemContainer = respondent.loadResponse(itemIndex, survey);
			if (itemContainer == null) {
				// The question has not been answered, so this quota is not
				// applicable.
				return;
			}

			IntList indexes = getAnswerIndexes(itemContainer, question);
			// We add the respondent to each cell that he matches. If there was
			// more than one, we check to see if the cell shares its rollup
			// with a cell previously selected.
			for (int i = 0; i < indexes.size(); i++) {
				int index = indexes.get(i);
				QuestionGroup subQuota;
				// For rating questions whose start level is 0, the value is shifted by one. For
				// example, a rating value of 0 selects sub-quota 1, a value of 2 selects sub-quota
				// 3, and -1 selects sub-quota 0. For other start levels, -1 maps to sub-quota 0
				// and every other value maps to the sub-quota with the same index.
				if (question.getQuestionType() == Question.QUESTION_RATING) {
					QuestionRating rq = (QuestionRating) question;
					if (rq.getRatingStartLevel() == 0)
						subQuota = quotas.getGroup(index + 1);
					else {
						if (index == -1)
							subQuota = quotas.getGroup(0);
						else
							subQuota = quotas.getGroup(index);
					}
				} else {
					subQuota = quotas.getGroup(index);
				}

				// Question might not be linked to the quota, so subquota can be
				// null
				if (subQuota != null) {
					// A parent id other than -1 marks a cell that belongs to a rollup. For
					// example, if answers 1 and 2 both have parent 5, answer 1 counts the rollup,
					// and answer 2 finds the earlier answer with the same parent and is skipped.
					// The rollup is therefore counted once.
					if (subQuota.getParentId() != -1) {
						// Check if rollup item already submitted
						boolean rollupFound = false;
						for (int a = 0; a < i; a++) {
							QuestionGroup toCheck = quotas.getGroup(indexes.get(a));
							if (toCheck != null
									&& toCheck.getParentId() == subQuota
											.getParentId()) {
								rollupFound = true;
								break;
							}
						}
						if (rollupFound) {
							continue;
						} else {
							// Rollup item was not found, so we add the parent
							if (subQuota.getParentId() != subQuota
									.getLevel()) { // Check that subQuota
														// is not a rollup
								subQuota = quotas.getGroup(subQuota.getParentId());
							}
							// continue stops the cell itself from also being counted after its
							// rollup has been.
							addToQuota(subQuota, survey, respondent);
							continue;
						}
					}

					// Subquota is linked to respondent. Recurse into the method
					addToQuota(subQuota, survey, respondent);
				}
			}

		} catch (PersistenceException de) {
			de.addMethodCallTrace(Localizer.MessageCatalog.get(312305));
			throw de;
		} catch (ResponseException re) {
			re.addMethodCallTrace(Localizer.MessageCatalog.get(312305));
			throw re;
		}
	}

	/**
	 * Checks the respondent data against the quotas of the survey to see if
	 * one of the cells where this respondent belongs is full.
	 * 
	 * @see #isQuotaFull(QuestionGroup, SurveyProxy, Respondent)
	 * @param respondent
	 *            used know which quota cells to check
	 * @return true if at least one quota cell where this respondent belongs is
	 *         full, false otherwise.
	 */
	public static boolean isAnyQuotaFull(SurveyProxy survey, Respondent respondent)
			throws ResponseException, PersistenceException {

		QuestionGroupList quotas = survey.getQuotaList();
		if (quotas == null || quotas.size() == 0) {
			// There are no quotas for this survey
			return false;
		}
		// Stops at the first full quota. The remaining quotas are not evaluated.
		for (int i = 0; i < quotas.size(); i++) {
			if (isQuotaFull(quotas.getGroup(i), survey, respondent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the respondent data against a single quota, comparing the counts
	 * with the limits.
	 * 
	 * @see #isAnyQuotaFull(SurveyProxy, Respondent)
	 * @return true if the quota cell where this respondent belongs is full,
	 *         false otherwise
	 */
	private static boolean isQuotaFull(QuestionGroup quota, SurveyProxy survey,
			Respondent respondent) throws ResponseException,
			PersistenceException {

		QuestionGroupList quotas = quota.getSubGroups();
		// A leaf with display order 0 is never full. Otherwise it is full once the count reaches
		// the limit. For example, a limit of 50 is full at a count of 50 and not at 49.
		if (quotas == null || 0 == quotas.size()) {
			// No sub quotas
			if (quota.getDisplayOrder() == 0) {
				return false;
			} else {
				return quota.getDisplayOrder() <= quota.getRowNumber();
			}
		} else {
			int qn = quota.getGroupSize();
			try {
				Response itemContainer = respondent.loadResponse(qn, survey);
				// An unanswered splitting question means the respondent falls into no cell of this
				// quota, so the quota is not full for it.
				if (itemContainer == null) {
					return false;
				}
				Question question = survey.getQuestionAt(qn);

				IntList indexes = getAnswerIndexes(itemContainer, question);
				for (int i = 0; i < indexes.size(); i++) {
					int index = indexes.get(i);
					QuestionGroup subQuota;
					if (question.getQuestionType() == Question.QUESTION_RATING) {
						QuestionRating rq = (QuestionRating) question;
						if (rq.getRatingStartLevel() == 0)
							subQuota = quotas.getGroup(index + 1);
						else {
							if (index == -1)
								subQuota = quotas.getGroup(0);
							else
								subQuota = quotas.getGroup(index);
						}
					} else {
						subQuota = quotas.getGroup(index);
					}
					// Question might not be linked to the quota, so subquota
					// can be null
					if (subQuota != null) {
						// An answer inside a rollup is checked against the rollup's limit rather
						// than the cell's own limit. No duplicate check is needed, because the
						// loop returns as soon as anything is full.
						if (subQuota.getParentId() != -1
								&& subQuota.getParentId() != subQuota
										.getLevel()) {
							// this answer is linked to a rollup item, lets load
							// the parent
							subQuota = quotas.getGroup(subQuota.getParentId());
						}

						if (isQuotaFull(subQuota, survey, respondent)) {
							return true;
						}
					}
				}
				return false;
			} catch (ResponseException re) {
				re.addMethodCallTrace(Localizer.MessageCatalog.get(312265));
				throw re;
			} catch (PersistenceException de) {
				de.addMethodCallTrace(Localizer.MessageCatalog.get(312265));
				throw de;
			}
		}
	}

	// Returns the indexes of the options chosen in the answer to a rating (1),
	// choice (3) or dropdown (5) question. Other question types give an empty
	// list.
	private static IntList getAnswerIndexes(Response itemContainer, Question question) {
		// For a choice answer, the index of every true option is added. For example, values false,
		// true, true give 1 and 2.
		IntList indexes = new IntList();
		switch (question.getQuestionType()) {

		case 1: {
			int index = ((RatingResponse) itemContainer).getRatingValue();
			// A rating value of -1 is kept, and the quota walkers map it specially. Values below
			// -1 add nothing.
			if (-1 <= index)
				indexes.add(index);
			break;
		}
		case 3: {
			boolean[] values = ((MultipleResponse) itemContainer).getOptionValues();
			for (int i = 0; i < values.length; i++)
				if (values[i])
					indexes.add(i);
			break;
		}
		case 5: {
			DropdownResponse answer = (DropdownResponse) itemContainer;
			Dropdown dp = ((QuestionDropdown) question).getDropdown();
			ArrayList items = answer.getSelectedValues();
			for (int i = 0; i < items.size(); i++) {
				// Dropdown selections are turned back into option indexes through the question's
				// own dropdown. The result of indexOfValue is added unchanged.
				indexes.add(dp.indexOfValue((String) items.get(i)));
			}
			break;
		}
		default: {
			break;
		}
		}
		return indexes;
	}

	/**
	 * Creates an empty respondent and puts it into the cache.
	 */
	private static Respondent newCachedRespondent(SurveyProxy survey, long id,
			boolean modifiable) throws LockException,
			IllegalArgumentException {
		// An unloaded survey is refused before a respondent is built, so nothing is cached on
		// failure.
		if (!survey.isLoaded())
			throw new IllegalArgumentException(Localizer.MessageCatalog.get(312190)
					+ survey.getSurveyId() + Localizer.MessageCatalog.get(310464));
		
		Respondent respondent = new Respondent(id, survey.getSurveyData());
		respondent.setAccessTime(SystemClock.getCurrentTime());
		// Cached at once, so the new respondent can be found by id before it is ever stored.
		CacheManager.putRespondent(respondent);
		return respondent;
	}

	/**
	 * Starts a thread that refreshes (mode 1) or rebuilds (mode 2) the quotas
	 * of the survey, working on a copy of the survey.
	 */
	private static void startQuotaUpdate(User2 user, SurveyProxy survey, int quotaRefreshMode)
			throws PersistenceException, SurveySecurityException,
			LockException, SurveyException {

		// Both modes require the access level used for deleting respondents. Without it, the
		// method throws before any state changes.
		long surveyId = survey.getSurveyId();
		// Check that user has access to delete respondent information
		if (!SurveyManager2.hasSurveyAccess(user, surveyId,
				7)) {
			throw new SurveySecurityException();
		}

		// A survey with no in-progress and no stored respondents has nothing to update, for
		// example 0 and 0.
		if (survey.getInProgressRespondentCount() == 0 && survey.getStoredRespondentCount() == 0) {
			logger.debug(Localizer.MessageCatalog.get(310995));
			return;
		}
		// Mode 2 is skipped when nothing is in progress and every stored respondent is complete,
		// for example 10 stored and 10 completed.
		if (quotaRefreshMode == 2
				&& survey.getInProgressRespondentCount() == 0
				&& survey.getStoredRespondentCount() == survey.getCompletedRespondentCount()) {
			logger.debug(Localizer.MessageCatalog.get(311068));
			return;
		}

		User2 systemUser = UserManager.createSpecialUser(-2, user.getPreferences()
				.getLanguage());
		// The survey is locked from here on. Both early returns and the error handler release the
		// lock. On success the lock passes to SurveyDeletionThread.
		SurveyProxy languageSurvey = SurveyManager2.lockSurveyForRespondentDeletion(user, -2,
				survey);
		try {
			logger.debug(Localizer.MessageCatalog.get(311152) + surveyId);
			// Clearing the cached respondents drops all in-progress work, so the in-progress
			// counter is set to 0 to match.
			CacheManager.removeSurveyRespondents(surveyId);
			survey.setInProgressRespondentCount(0);

			// With enterprise features on, other cluster members are also told to drop their
			// cached respondents. They are asked to recalculate quotas only when the survey has
			// quotas.
			if (SystemGlobals.hasEnterpriseFeatures()) {
				ClusterMember clusterManager = ClusterMember.getInstance();
				clusterManager.sendRemoveRespondentsFromCache(surveyId);
				QuestionGroupList quotaList = survey.getQuotaList();
				if (quotaList != null && 0 < quotaList.size()) {
					clusterManager.sendRecalculateQuota(surveyId);
				}
			}
			// Checked again after the in-progress count was cleared, because a survey with only
			// in-progress respondents now has nothing left to process.
			if (survey.getStoredRespondentCount() == 0) {
				logger.debug(Localizer.MessageCatalog.get(311234));
				languageSurvey.releaseLock();
				return;
			}
			if (quotaRefreshMode == 2
					&& survey.getStoredRespondentCount() == survey.getCompletedRespondentCount()) {
				logger.debug(Localizer.MessageCatalog.get(311331));
				languageSurvey.releaseLock();
				return;
			}
			logger.debug(Localizer.MessageCatalog.get(311474));

			// The folder is named after the requesting user's login, which is passed into the
			// surveyName parameter. On failure, getQuotaFolderId returns -4, and that value is
			// used as the folder id.
			long folderId = QuotaManager
					.getQuotaFolderId(user.getLogin());

			logger.debug(Localizer.MessageCatalog.get(311540));

			SurveyProxy newSurvey = SurveyManager2
					.copySurvey(systemUser, surveyId, folderId,
							survey.getSurveyName(), 3, false,
							6);

			logger.debug(Localizer.MessageCatalog.get(311592));

			// The copy records who asked, when, the source survey id and the mode, so the
			// background thread and later readers can tell what the copy is for.
			newSurvey.setAttribute(
					Localizer.MessageCatalog.get(311660),
					user.getLogin());
			newSurvey.setAttribute(Localizer.MessageCatalog.get(311670),
					SystemClock.getCurrentTime()
							+ "");
			newSurvey.setAttribute(Localizer.MessageCatalog.get(311682), surveyId + "");
			newSurvey.setAttribute(Localizer.MessageCatalog.get(311699), 
					quotaRefreshMode + "");
			SurveyManager2.updateSurvey(systemUser, newSurvey);
			logger.debug(Localizer.MessageCatalog.get(311712));

			// Listeners are told of the coming deletion before the thread starts, so the event
			// always arrives before the background work begins.
			firePreDeleteRespondents(user, surveyId, quotaRefreshMode);

			SurveyDeletionThread t = new SurveyDeletionThread(user, languageSurvey,
					newSurvey, quotaRefreshMode);
			t.start();
		} catch (Throwable t) {
			logger.debug(Localizer.MessageCatalog.get(311783));
			// Delete the language survey
			languageSurvey.releaseLock();
			throw new SurveyException(
					Utilities.getStackTraceAsString(t));
		}
	}

	/**
	 * Central lookup for a respondent. It uses the cache first and falls back to the database. On
	 * a database hit it checks the survey, prepares branching for incomplete respondents, caches
	 * the result, and counts it as in progress when lockTarget is set. It returns null only when
	 * the respondent is found in neither place.
	 */
	private static Respondent getRespondent(long respondentId,
			SurveyProxy survey, boolean evaluateQuestions, boolean lockTarget)
			throws PersistenceException, ResponseException, IllegalArgumentException {
		if (!survey.isLoaded()) {
			throw new IllegalArgumentException(Localizer.MessageCatalog.get(310395) + survey.getSurveyId() 
			+ Localizer.MessageCatalog.get(310464));
		}
		Survey2 survey2 = survey.getSurveyData();
		Respondent respondent = CacheManager.getRespondentById(respondentId);
		try {
			// If the respondent is not cached, load it from the database.
			if (respondent == null) {
				RespondentDB ra = new RespondentDB();
				if (logger.isDebugEnabled()) {
					logger.debug(Localizer.MessageCatalog.get(310484) 
							+ respondentId + Localizer.MessageCatalog.get(310536));
				}
				respondent = ra.loadRespondent(survey2, respondentId,
						evaluateQuestions);

				if (respondent == null) {
					if (logger.isDebugEnabled()) {
						logger.debug(Localizer.MessageCatalog.get(310553) 
								+ respondentId + Localizer.MessageCatalog.get(310600));
					}
					return null;
				}
				if (logger.isDebugEnabled()) {
					logger.debug(Localizer.MessageCatalog.get(310632)
							+ respondent.getSurveyId() + Localizer.MessageCatalog.get(310689)
							+ survey.getSurveyId());
				}
				// A respondent belonging to another survey is refused before it is cached, so it
				// never enters the cache under the wrong survey.
				if (respondent.getSurveyId() != survey
						.getSurveyId()) {
					throw new IllegalArgumentException(Localizer.MessageCatalog.get(310713)
							+ respondentId + Localizer.MessageCatalog.get(310735)
							+ survey.getSurveyId() + Localizer.MessageCatalog.get(310758));
				}
				// Branching runs only for incomplete respondents when evaluateQuestions is set. A
				// BranchException is logged and turned into a PersistenceException, so callers see
				// only the declared exception types.
				try {
					if (evaluateQuestions && respondent.getCompletedDate() == 0) {
						BranchEngine.prepareBranch(survey, respondent);
					}
				} catch (BranchException be) {
					logger.error(Localizer.MessageCatalog.get(310812)
							+ be.getMessage() + Localizer.MessageCatalog.get(310885) + respondent.getRespondentId()
							+ Localizer.MessageCatalog.get(310902) + survey2.getSurveyName());
					be.addMethodCallTrace(Localizer.MessageCatalog.get(310913));
					throw new PersistenceException(
							2,
							Localizer.MessageCatalog.get(310947));
				}
				CacheManager.putRespondent(respondent);
				if (respondent.getCompletedDate() == 0 && lockTarget) {
					survey.incrementInProgressRespondentCount();
				}
			} else {
				if (respondent.getSurveyId() != survey.getSurveyId()) {
					throw new IllegalArgumentException(Localizer.MessageCatalog.get(310713)
							+ respondentId + Localizer.MessageCatalog.get(310735)
							+ survey.getSurveyId() + Localizer.MessageCatalog.get(310758));
				}
				if (evaluateQuestions && !respondent.isSkipped()) {
					respondent.loadAllResponses(survey);
				}

				// A cached respondent is counted as in progress only if it is still partial. For
				// example, after findOrLoadRespondent caches an incomplete respondent as partial,
				// the first loadRespondent adds one to the count. The partial flag is then
				// cleared, so later calls do not count it again.
				if (respondent.getCompletedDate() == 0 && lockTarget && respondent.isPartial()) {
					survey.incrementInProgressRespondentCount();
				}
			}
		} catch (PersistenceException de) {
			de.addMethodCallTrace(Localizer.MessageCatalog.get(310913));
			throw de;
		} catch (ResponseException re) {
			re.addMethodCallTrace(Localizer.MessageCatalog.get(310913));
			throw re;
		}
		if (respondent != null) {
			respondent.touch();
			// Clearing the partial flag on every successful lookup is what keeps the in-progress
			// count from growing on repeated loads.
			respondent.setPartial(false);
		}
		return respondent;
	}

	/**
	 * Links the invitation the respondent came from to the respondent.
	 */
	private static void updateInvitation(SurveyProxy rsurvey, Respondent person)
			throws PersistenceException {
		long invitationId = person.getInviteeId();
		// Invitee ids of 0 or less mean the respondent did not come through an invitation.
		if (invitationId <= 0) {
			// The respondent did not come from an invitation
			return;
		}

		Invitee invitationRecord = Invitation.getInvitee(invitationId);
		if (invitationRecord == null) {
			return;
		}
		// With an invitation anonymity setting of 2, the invitee gets -1 instead of the real
		// respondent id, so the invitation is not linked to the respondent.
		if (rsurvey.getInvitationsAnonymity() == 2) {
			invitationRecord.setRespondentId(-1L);
		} else {
			invitationRecord.setRespondentId(person.getRespondentId());
		}
		Invitation.updateInvitee(invitationRecord);
		if (logger.isDebugEnabled()) {
			logger.debug(Localizer.MessageCatalog.get(310331)
					+ invitationRecord.getInviteeId() 
					+ Localizer.MessageCatalog.get(310375) + person.getRespondentId());
		}
	}

	/**
	 * Gets the id of the folder that holds the survey copies used for quota
	 * updates, creating the folders when they are missing.
	 * 
	 * @return the folder id, or -4 if it could not be found or created
	 */
	private static long getQuotaFolderId(String surveyName) {
		User2 user = SystemGlobals.getSystemUser();
		try {

			SurveyFolder rf, pf;
			// Looks for a child named after the given name under folder -4 and creates it when
			// getChildId returns 0. Inside it, a second child with a fixed catalog name is found
			// or created in the same way.
			long folderId = SurveyManager2.getSurveyFolder(user,
					-4L).getChildId(surveyName);
			if (folderId == 0) {
				logger.info(Localizer.MessageCatalog.get(310173) + surveyName);
				rf = SurveyManager2.createSurveyFolder(user, -4L,
						surveyName, null, 0);
				rf.getId();
			} else {
				rf = SurveyManager2.getSurveyFolder(user, folderId);
			}
			folderId = rf.getChildId(Localizer.MessageCatalog.get(310203));
			if (folderId == 0) {
				logger.info(Localizer.MessageCatalog.get(310215) + surveyName);
				pf = SurveyManager2.createSurveyFolder(user, rf.getId(),
						Localizer.MessageCatalog.get(310203), null, 0);

				folderId = pf.getId();
			}
			return folderId;
		} catch (Exception e) {
			Utilities.logException(null,e, Localizer.MessageCatalog.get(310256) + surveyName);
		}
		return -4L;
	}

	/**
	 * Describes the respondents held in the cache.
	 */
	public static String describeCache() {
		// Cache keys are strings holding respondent ids, and Long.parseLong throws
		// NumberFormatException on any key that is not numeric.
		Iterator iterator = CacheManager.getRespondentKeys().keySet()
				.iterator();
		StringBuffer sb = new StringBuffer();
		sb.append(Localizer.MessageCatalog.get(309997));
		while (iterator.hasNext()) {
			long respondentId = Long.parseLong((String) iterator.next());
			// Each key is checked again, so a key whose respondent is no longer cached adds
			// nothing to the text.
			if (CacheManager.isRespondentCached(respondentId)) {
				Respondent r = CacheManager.getRespondentById(respondentId);
				sb.append(Localizer.MessageCatalog.get(310043) + r.getRespondentId());
				sb.append(Localizer.MessageCatalog.get(310056) + r.isPartial());
				sb.append(Localizer.MessageCatalog.get(310075) + r.getPageCount());
				sb.append(Localizer.MessageCatalog.get(310093) + r.isPersisted());
				sb.append(Localizer.MessageCatalog.get(310110) + r.getCompletedDate());
			}
		}
		sb.append(Localizer.MessageCatalog.get(310129));
		return sb.toString();

	}

	/**
	 * Announces that a respondent has been stored.
	 */
	private static void fireRespondentStore(SurveyProxy rsurvey, Respondent nhr,
			boolean respondentIsNew, boolean setLookup) {

		RespondentStoreEvent event = new RespondentStoreEvent(null);
		event.setSurveyId(rsurvey.getSurveyId());
		event.setRespondentId(nhr.getRespondentId());
		// setLookup becomes the fully-stored flag. The event is marked as an initial store when
		// the respondent was not persisted before this write.
		event.setWasFullyStored(setLookup);
		event.setInitialStore(!respondentIsNew);
		EventBusManager.instance().send(event,
				0, 2,
				rsurvey.getSurveyId());
		
	}

	/**
	 * Announces that the respondents of the survey are about to be processed
	 * by a quota refresh or rebuild.
	 */
	private static void firePreDeleteRespondents(User2 user, long surveyId,
			int quotaRefreshMode) {
		PreDeleteRespondentsEvent event = new PreDeleteRespondentsEvent(null);
		event.setUserId(user.getUserId());
		event.setSurveyId(surveyId);
		// The deletion type carries the quota mode, 1 for refresh or 2 for rebuild.
		event.setDeletionType(quotaRefreshMode);
		EventBusManager.instance().send(event,
				4, 3,
				surveyId);
	}

	private static void fireNewRespondent(SurveyProxy rsurvey, Respondent nhr) {
		NewRespondentEvent event = new NewRespondentEvent(null);
		event.setSurveyId(rsurvey.getSurveyId());
		event.setRespondentId(nhr.getRespondentId());
		EventBusManager.instance().send(event,
				0, 1,
				rsurvey.getSurveyId());
	}

	/**
	 * The event built here is the one handleEvent consumes to add a completed respondent to the
	 * quotas.
	 */
	private static void fireRespondentComplete(SurveyProxy rsurvey, Respondent nhr) {
		RespondentCompleteEvent ceEvent = new RespondentCompleteEvent(null);
		ceEvent.setSurveyId(rsurvey.getSurveyId());
		ceEvent.setRespondentId(nhr.getRespondentId());
		EventBusManager.instance().send(ceEvent,
				0, 3,
				rsurvey.getSurveyId());
	}

	/**
	 * Releases the respondent from the cache if it is cached.
	 */
	private static void releaseFromCache(Respondent respondent) {
		// Updates only a respondent that is still cached, so a respondent evicted earlier is not
		// written back into the cache.
		if (CacheManager.isRespondentCached(respondent.getRespondentId())) {
			if (logger.isDebugEnabled()) {
				logger.debug(Localizer.MessageCatalog.get(91279) + respondent.getRespondentId());
			}
			CacheManager.updateRespondent(respondent);
		}
	}

}
