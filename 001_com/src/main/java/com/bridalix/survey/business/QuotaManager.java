package com.bridalix.survey.business;

import app.survey.store.RespondentDao;
import app.survey.store.SequenceGenerator;

import com.bridalix.survey.business.invitation.InvitationRecord;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.NewRespondentEvent;
import com.bridalix.survey.event.events.PostDeleteRespondentsEvent;
import com.bridalix.survey.event.events.PreDeleteRespondentsEvent;
import com.bridalix.survey.event.events.QuotaValueUpdatedEvent;
import com.bridalix.survey.event.events.RecipientEvent;
import com.bridalix.survey.event.events.RespondentCompleteEvent;
import com.bridalix.survey.event.events.RespondentDataFoundEvent;
import com.bridalix.survey.event.events.RespondentStoreEvent;
import com.bridalix.survey.event.events.UserAccountEvent;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import errors.SurveyException;
import com.bridalix.survey.business.report.ReportException;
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

	private static QuotaManager instance = new QuotaManager();

	public static QuotaManager getInstance() {
		return instance;
	}

	private QuotaManager() {
		// Listeners are registered once, because the single instance is built when the class
		// loads.
		EventBusManager eventBusManager = EventBusManager.instance();
		eventBusManager.addListener(this, 0, 3);
		eventBusManager
				.addListener(this, 0, 13);
		eventBusManager.addListener(this, 4, 4);
	}

	@Override
	public void handleEvent(Event event) {
		long surveyId = -1;
		long respondentId = -1;
		// Each completed respondent is counted into every quota. Quotas are saved only after all
		// of them are updated.
		if (event instanceof RespondentCompleteEvent) {
			try {
				RespondentCompleteEvent rcEvent = (RespondentCompleteEvent) event;
				surveyId = rcEvent.getSurveyId();
				Survey survey = SurveyService.getSurvey(SystemGlobals.getSystemUser(),
						surveyId);
				// Quota-exempt surveys never change the counts.
				if (survey.isQuotaExempt()) {
					return;
				}
				QuotaList quotas = survey.getQuotas();
				// if there are no quotas defined, we do nothing
				if (quotas == null || quotas.size() == 0)
					return;

				respondentId = rcEvent.getRespondentId();
				// Load respondent and submit to all quotas
				Respondent respondent = loadRespondent(survey, respondentId,
						true);
				addToQuotas(survey, respondent);
				survey.saveQuotas();
			} catch (SurveyException de) {
				logger.error(Localizer.MessageCatalog.get(314633) 
						+ surveyId + Localizer.MessageCatalog.get(314698) + respondentId + de.getMessage());
				logger.error(Utilities.getStackTraceAsString(de));
			} catch (ReportException e) {
				logger.error(Localizer.MessageCatalog.get(314714) 
						+ surveyId + Localizer.MessageCatalog.get(314698) + respondentId + e.getMessage());
				logger.error(Utilities.getStackTraceAsString(e));
			}
		} else if (event instanceof QuotaValueUpdatedEvent) {
			long quotaId = 0;
			int changeValue = 0;
			try {
				QuotaValueUpdatedEvent quotaUpdateEvent = (QuotaValueUpdatedEvent) event;
				// Local events have already been counted by this instance
				if (!quotaUpdateEvent.isLocal()) {
					surveyId = quotaUpdateEvent.getSurveyId();
					quotaId = quotaUpdateEvent.getQuotaId();
					changeValue = quotaUpdateEvent.getChangeValue();
					Survey survey = SurveyService.getSurvey(
							SystemGlobals.getSystemUser(), surveyId);
					Quota quota = survey.getQuota(quotaId);
					// A quota missing on this side is logged and the change is dropped. The count
					// is then not adjusted here.
					if (quota == null) {
						logger.error(Localizer.MessageCatalog.get(314784)
								+ surveyId + Localizer.MessageCatalog.get(84100) + quotaId + Localizer.MessageCatalog.get(84112) + changeValue);
						return;
					}
					// The change comes from another cluster member's count. Only a nonlocal event
					// is applied, and it is added to the current value rather than replacing it.
					quota.setCurrentQuotaValue(quota.getCurrentQuotaValue()
							+ changeValue);
					survey.saveQuotas();
				}
			} catch (SurveyException de) {
				logger.error(Localizer.MessageCatalog.get(314633) 
						+ surveyId + Localizer.MessageCatalog.get(84100) 
						+ quotaId + Localizer.MessageCatalog.get(84112) + changeValue);
				logger.error(Utilities.getStackTraceAsString(de));
			}
		} else if (event instanceof PostDeleteRespondentsEvent) {
			try {
				PostDeleteRespondentsEvent deletionEvent = (PostDeleteRespondentsEvent) event;
				surveyId = deletionEvent.getSurveyId();
				Survey survey = SurveyService.getSurvey(SystemGlobals.getSystemUser(),
						surveyId);
				QuotaList quotaList = survey.getQuotas();
				if (quotaList != null) {
					// After respondents are deleted, each top-level quota is refreshed from the
					// remaining data.
					for (int i = 0; i < quotaList.size(); i++) {
						Quota quota = quotaList.get(i);
						survey.refreshQuota(quota, false);
					}
				}
			} catch (SurveyException de) {
				logger.error(Localizer.MessageCatalog.get(314633)
						+ surveyId);
				logger.error(Utilities.getStackTraceAsString(de));
			}
		}
	}

	public static long getDefaultId() throws SurveyException {
		return SequenceGenerator.nextId(13);
	}

	public static Respondent createRespondent(Survey survey)
			throws BusinessLockException, SurveyException {
		long respondentId = SequenceGenerator
				.nextId(13);
		return createRespondentWithData(survey, respondentId, 0, 0);
	}

	/**
	 * Creates a new respondent, puts it into the cache and announces it.
	 */
	public static Respondent createRespondentWithData(Survey survey,
			long respondentId, long activeId, long passiveId)
			throws BusinessLockException, IllegalArgumentException {
		// The lock is checked before anything is cached or announced, so a locked survey gets no
		// new respondent.
		if (survey.isLocked()) {
			throw new BusinessLockException();
		}
		Respondent respondent = newCachedRespondent(survey, respondentId, false);
		respondent.setActiveId(activeId);
		respondent.setPassiveId(passiveId);
		// The announcement comes before the partial count is raised.
		fireNewRespondent(survey, respondent);
		survey.incrementPartialCount();
		logger.debug(Localizer.MessageCatalog.get(314557) + respondentId);
		return respondent;
	}

	public static Respondent createFinishedRespondent(Survey survey,
			long respondentId) throws BusinessLockException,
			IllegalArgumentException {
		Respondent respondent = newCachedRespondent(survey, respondentId, false);
		respondent.setFinished(true);
		logger.debug(Localizer.MessageCatalog.get(314472) + respondentId);
		return respondent;
	}

	public static Respondent createTerminatedRespondent(Survey survey,
			long respondentId) throws BusinessLockException,
			IllegalArgumentException {
		Respondent respondent = newCachedRespondent(survey, respondentId, false);
		respondent.setTerminated(true);
		logger.debug(Localizer.MessageCatalog.get(314377) + respondentId);
		return respondent;
	}

	public static String describeSurvey(Survey survey) {
		return Utilities.formatSurvey(survey.getId(), survey.getName());
	}

	public static Respondent loadRespondent(Survey survey,
			long respondentId, boolean evaluateQuestions)
			throws SurveyException, ReportException {
		return getRespondent(respondentId, survey, evaluateQuestions, true);
	}

	/**
	 * Checks the cache first, and loads the respondent if it is not cached.
	 */
	public static Respondent findOrLoadRespondent(Survey survey,
			long respondentId, boolean evaluateQuestions)
			throws SurveyException, ReportException {
		Respondent respondent = getCachedRespondent(respondentId);
		if (respondent == null) {
			respondent = getRespondent(respondentId, survey, evaluateQuestions, false);
			if (respondent == null) {
				return null;
			}
			// A respondent loaded here rather than found in the cache is marked transient. This
			// happens after getRespondent, which clears the flag.
			respondent.setTransient(true);
		}
		if (!respondent.isEvaluated()) {
			respondent.evaluate(survey);
		}
		respondent.refresh();
		return respondent;
	}

	/**
	 * Gets a respondent from the cache, or null if it is not cached.
	 */
	public static Respondent getCachedRespondent(long respondentId) {
		return ReportRepository.getRespondent(respondentId);
	}

	public static Respondent fetchRespondent(Survey survey,
			long respondentId) throws SurveyException {
		RespondentDao ra = new RespondentDao();
		try {

			Respondent respondent;
			boolean loadPartialMultipleAnswers = true;
			respondent = ra.loadRespondent(survey.getSurvey2(), respondentId,
					loadPartialMultipleAnswers);
			// A respondent not found in storage comes back as a new empty one, so this never
			// returns null.
			if (respondent == null) {
				respondent = new Respondent(respondentId, survey.getSurvey2());
			}
			return respondent;
		} catch (SurveyException e) {
			e.addMessage(Localizer.MessageCatalog.get(314334));
			throw e;
		}
	}

	public static ArrayList getRespondentPage(User user, long surveyId,
			int from, int rows) throws SurveyException,
			AccessDeniedException {
		if (!SurveyService.canAccess(user, surveyId, 11)) {
			throw new AccessDeniedException(Localizer.MessageCatalog.get(314249)
					+ user.getUserName() + Localizer.MessageCatalog.get(101619) + surveyId);
		}
		try {
			Survey survey = SurveyService.getSurvey(user, surveyId);
			// Partial respondents are listed only in survey mode 0.
			boolean includePartialRespondents = survey.getMode() == 0;
			RespondentDao ra = new RespondentDao();
			return ra.listRespondentBeans(surveyId, from, rows,
					includePartialRespondents);
		} catch (SurveyException e) {
			e.addMessage(Localizer.MessageCatalog.get(314295));
			throw e;
		}
	}

	public static com.bridalix.survey.util.IdTable getRespondentData(User user,
			long surveyId, boolean includeIncomplete)
			throws SurveyException, AccessDeniedException {

		if (!SurveyService.canAccess(user, surveyId, 11)) {
			throw new AccessDeniedException(Localizer.MessageCatalog.get(314163)
					+ user.getUserName() + Localizer.MessageCatalog.get(101619) + surveyId);
		}
		try {
			RespondentDao ra = new RespondentDao();
			return ra.listRespondentIds(surveyId, includeIncomplete);
		} catch (SurveyException e) {
			e.addMessage(Localizer.MessageCatalog.get(314212));
			throw e;
		}
	}

	public static int getRespondentCount() throws SurveyException {
		RespondentDao ra = new RespondentDao();
		return ra.countEnteredLastHour();
	}

	public static int getCompletedCount() throws SurveyException {
		RespondentDao ra = new RespondentDao();
		return ra.countPendingRespondents();
	}

	public static int getPartialCount() throws SurveyException {
		RespondentDao ra = new RespondentDao();
		return ra.countCompletedLastHour();
	}

	/**
	 * Refreshes the quotas of the survey in a background thread.
	 */
	public static void refreshQuotas(User user, Survey survey)
			throws SurveyException, AccessDeniedException,
			BusinessLockException, app.exception.SurveyException {
		logger.debug(Localizer.MessageCatalog.get(314122));
		startQuotaUpdate(user, survey, 1);
	}

	/**
	 * Rebuilds the quotas of the survey in a background thread.
	 */
	public static void rebuildQuotas(User user, Survey survey)
			throws AccessDeniedException, SurveyException,
			BusinessLockException, app.exception.SurveyException {
		logger.debug(Localizer.MessageCatalog.get(314074));
		startQuotaUpdate(user, survey, 2);
	}

	/**
	 * Removes a respondent from the cache.
	 */
	public static void evictCachedRespondent(long respondentId) {
		ReportRepository.removeRespondent(respondentId);
	}

	public static void deleteRespondent(User user, Survey survey,
			long respondentId) throws SurveyException,
			ReportException, AccessDeniedException {
		if (!SurveyService.canAccess(user, survey.getId(),
				7))
			throw new AccessDeniedException(Localizer.MessageCatalog.get(313902)
					+ user.getUserName() + Localizer.MessageCatalog.get(101619) + survey.getId());
		try {
			Respondent respondent = getRespondent(respondentId, survey, true, false);
			
			// The respondent is loaded before eviction, so the count change below can read its
			// completed time. Loading it passes false, so the partial count is not raised first.
			evictCachedRespondent(respondentId);

			RespondentDao ra = new RespondentDao();
			ra.resetRespondent(respondent, survey);

			SurveyService.stampSurvey(survey.getSurvey2());

			// A respondent with a completed time counts as completed, and any other as partial.
			// Exactly one of the two counts is lowered.
			if (respondent.getCompletedDate() > 0)
				survey.decrementCompletedCount();
			else
				survey.decrementPartialCount();
			survey.updateCounts();

			RecipientEvent event = new RecipientEvent(null);
			event.setUserId(user.getId());
			event.setSurveyId(survey.getId());
			EventBusManager.instance().send(event, 4, 25,
					survey.getId());

			// Remove the files stored for the respondent
			File surveyData = new File(SystemGlobals.getDataDirectory());
			File climber = new File(surveyData, Localizer.MessageCatalog.get(3336));
			File pathIndexDir = new File(climber, Localizer.MessageCatalog.get(180287));
			File partsDir = new File(pathIndexDir, survey.getId() + "");
			File respondentDir = new File(partsDir, respondentId + "");
			if (!Utilities.deleteDirectory(respondentDir)) {
				logger.warn(Localizer.MessageCatalog.get(313954)
						+ respondentDir.getAbsolutePath() + Localizer.MessageCatalog.get(180370));
			}

		} catch (SurveyException de) {
			de.addMessage(Localizer.MessageCatalog.get(314037));
			throw de;

		} catch (ReportException ree) {
			ree.addMessage(Localizer.MessageCatalog.get(314037));
			throw ree;
		}
	}

	/**
	 * Completes a respondent and stores it through finishRespondentData.
	 */
	public static void completeRespondent(User user, Survey survey,
			Respondent respondent) throws SurveyException {
		try {
			// An earlier completion is cleared and taken off the completed count before storing
			// again.
			if (respondent.getCompletedDate() != 0) {
				respondent.setCompletedTime(0L);
				survey.decrementCompletedCount();
			}
			respondent.setModifiedTime(com.bridalix.survey.util.KeyGenerator.generate(5));
			finishRespondentData(respondent);

			UserAccountEvent event = new UserAccountEvent(null);
			event.setUserId(user.getId());
			event.setSurveyId(survey.getId());
			EventBusManager.instance().send(event, 4,
					26, survey.getId());
		} catch (SurveyException de) {
			de.addMessage(Localizer.MessageCatalog.get(313865));
			throw de;
		}
	}

	public static void fireDataFound(long respondentId, Survey survey) {
		RespondentDataFoundEvent ceEvent = new RespondentDataFoundEvent(null);
		ceEvent.setSurveyId(survey.getId());
		ceEvent.setRespondentId(respondentId);
		EventBusManager.instance().send(ceEvent,
				0, 4,
				survey.getId());
	}

	/**
	 * Stores the respondent data and announces the respondent as complete if
	 * it has been completed.
	 */
	public static void saveRespondent(Survey survey, Respondent respondent)
			throws SurveyException {
		storeRespondentData(survey, respondent);
		// The completion event, and with it the quota counting, fires only for a positive
		// completed time.
		if (0 < respondent.getCompletedDate()) {
			fireRespondentComplete(survey, respondent);
		}
	}

	/**
	 * Stores the data of the respondent.
	 */
	public static void storeRespondentData(Survey survey,
			Respondent respondent) throws SurveyException {
		// The survey must be loaded. Otherwise this throws an unchecked IllegalArgumentException
		// before anything is stored.
		if (!survey.isLoaded())
			throw new IllegalArgumentException(Localizer.MessageCatalog.get(313756)
					+ survey.getId() + Localizer.MessageCatalog.get(310464));
		
		try {
			Survey2 survey2 = survey.getSurvey2();
			RespondentDao ra = new RespondentDao();
			ra.saveRespondent(respondent, survey2);
		} catch (SurveyException e) {
			e.addMessage(Localizer.MessageCatalog.get(313829));
			throw e;
		}
	}

	/**
	 * Copies the answers of the given questions from one respondent to the
	 * other and stores the new respondent.
	 */
	public static void copyRespondentAnswers(Respondent oldRespondent,
			Respondent newRespondent, Survey originalSurvey,
			Survey newSurvey, int[] originalIndexes, int[] newIndexes)
			throws SurveyException, BusinessLockException,
			ReportException, BranchException {

		// If any argument is null, nothing is copied or stored. The two index arrays are paired by
		// position, so newIndexes must be at least as long as originalIndexes.
		if (oldRespondent != null && newRespondent != null
				&& originalIndexes != null && newIndexes != null) {
			for (int i = 0; i < originalIndexes.length; i++) {
				ItemContainer itemContainer = oldRespondent.getItemContainer(originalIndexes[i],
						originalSurvey);
				ItemContainer newItemContainer = newSurvey.createItemContainer(newIndexes[i]);
				Respondent.copyItem(originalSurvey, originalIndexes[i],
						itemContainer, newItemContainer);
				newRespondent.setItemContainer(newIndexes[i], newItemContainer);
			}

			newRespondent.copyValue(oldRespondent.getStartTime());
			newRespondent.setCompletedTime(oldRespondent.getCompletedDate());
			newRespondent.copyValue(oldRespondent.getSource());

			// The counts are changed before branch evaluation and storing.
			if (newRespondent.getCompletedDate() != 0) {
				newSurvey.incrementCompletedCount();
			}
			newSurvey.addStoredRespondent();

			try {
				// Evaluate the branches before storing
				BranchEvaluator.evaluate(newSurvey, newRespondent);
				storeRespondentData(newSurvey, newRespondent);

			} catch (SurveyException de) {
				de.addMessage(Localizer.MessageCatalog.get(313711));
				throw de;
			} catch (BranchException e) {
				e.addMessage(Localizer.MessageCatalog.get(313711));
				throw e;
			}
		}

	}

	/**
	 * Stores the respondent again, overwriting its data. On failure the
	 * changes to the respondent are rolled back.
	 */
	public static void updateRespondent(Survey survey, long respondentId)
			throws app.exception.SurveyException {
		
		if (logger.isDebugEnabled()) {
			logger.debug(Localizer.MessageCatalog.get(313222) + respondentId);
		}
		if (!survey.isLoaded())
			throw new IllegalArgumentException(Localizer.MessageCatalog.get(313268)
					+ survey.getId() + Localizer.MessageCatalog.get(310464));
		
		boolean storedCountUpdated = false;
		Respondent rr = null;
		boolean respondentIsNew = false;
		boolean attemptToRemoveFromCache = false;
		try {
			rr = getRespondent(respondentId, survey, false, false);
			rr.refresh();
			// This is decided before storing, from the page index and answer state. Only an
			// answered respondent past the last page that is not discarded or disqualified is
			// completed below.
			attemptToRemoveFromCache = rr.getPageIndex() < 0 && !rr.isDiscarded()
					&& !rr.isDisqualified() && rr.hasAnswers();
			// The name respondentIsNew holds isStored() as it was before this store. The stored
			// count is raised only when the respondent was not stored yet.
			respondentIsNew = rr.isStored();
			
			RespondentDao ra = new RespondentDao();
			storeRespondentData(survey, rr);
			
			if (logger.isDebugEnabled()) {
				logger.debug(Localizer.MessageCatalog.get(313345) + respondentId);
			}
			if (!respondentIsNew) {
				survey.addStoredRespondent();
				storedCountUpdated = true;
			}
			if (attemptToRemoveFromCache) {
				if (logger.isDebugEnabled()) {
					logger.debug(Localizer.MessageCatalog.get(313414) + respondentId);
				}
				// Completion moves the respondent from the partial count to the completed count.
				// The completion event then feeds the quota counts in handleEvent.
				rr.setCompletedTime(SystemClock.getCurrentTime());
				ra.insertRespondent(rr);
				survey.incrementCompletedCount();
				survey.decrementPartialCount();

				fireRespondentComplete(survey, rr);
			}
			if (rr.isStored()) {
				updateInvitation(survey, rr);
			}
			fireRespondentStore(survey, rr, respondentIsNew, true);

			// Eviction comes after the store event, so listeners still find the respondent cached.
			if (attemptToRemoveFromCache) {
				evictCachedRespondent(respondentId);
			}

			rr.commit();
			releaseFromCache(rr);

		} catch (ReportException ree) {
			throw new ReportException(Localizer.MessageCatalog.get(313540)
					+ respondentId + Localizer.MessageCatalog.get(175466) + Utilities.getStackTraceAsString(ree));

		} catch (Exception ex) {
			// The stored count was not updated although the respondent got
			// stored
			if (!storedCountUpdated && rr != null
					&& !respondentIsNew && rr.isStored()) {
				survey.addStoredRespondent();
			}
			if (rr != null) {
				rr.rollback();
			}
			if (ex instanceof SurveyException) {
				SurveyException se = (SurveyException) ex;
				se.addMessage(Localizer.MessageCatalog.get(313585)
						+ respondentId);
				throw se;
			} else {
				throw new app.exception.SurveyException(
						Localizer.MessageCatalog.get(313642) + respondentId
								+ Localizer.MessageCatalog.get(186235) + Utilities.getStackTraceAsString(ex));
			}
		}
	}

	/**
	 * Writes out an answered respondent.
	 */
	public static void finalizeRespondent(Respondent respondent,
			Survey survey) throws IllegalArgumentException,
			app.exception.SurveyException {
		if (!survey.isLoaded())
			throw new IllegalArgumentException(Localizer.MessageCatalog.get(312515)
					+ survey.getId() + Localizer.MessageCatalog.get(310464));
		
		if (logger.isDebugEnabled()) {
			logger.debug(Localizer.MessageCatalog.get(312593) + respondent.getRespondentId());
		}
		boolean respondentIsNew = respondent.isStored();
		long activeId = respondent.getRespondentId();
		boolean storedCountUpdated = false;
		boolean attemptToRemoveFromCache = false;
		// This holds the step reached so far, so an error message names where the failure
		// happened.
		String whereIWasWhenTheErrorHappened = Localizer.MessageCatalog.get(258963);
		try {
			Survey2 survey2 = survey.getSurvey2();
			// Nothing is written unless the survey is active or the respondent has passed the last
			// page.
			boolean cacheRemoval = survey2.isActive();
			if (respondent.getPageIndex() < 0) {
				cacheRemoval = true;
				if (!respondent.isDiscarded()
						&& !respondent.isDisqualified() && respondent.hasAnswers()) {
					attemptToRemoveFromCache = true;
					logger.debug(Localizer.MessageCatalog.get(312635) + respondent.getRespondentId()
							+ Localizer.MessageCatalog.get(312688));
				}
			}
			// A finish action forces the completion step, but only inside the write block below.
			if (respondent.getFinishAction() != null) {
				attemptToRemoveFromCache = true;
			}

			if (logger.isDebugEnabled()) {
				logger.debug(Localizer.MessageCatalog.get(312698) + cacheRemoval);
			}

			if (cacheRemoval) {

				respondent.setModifiedTime(
						SystemClock.getCurrentTime());
				RespondentDao ra = new RespondentDao();
				whereIWasWhenTheErrorHappened = Localizer.MessageCatalog.get(312750);
				if (logger.isDebugEnabled()) {
					logger.debug(Localizer.MessageCatalog.get(312771)
							+ respondent.getRespondentId());
				}
				ra.saveRespondent(respondent, survey2);

				if (!respondentIsNew) {
					survey.addStoredRespondent();
					storedCountUpdated = true;
				}

				if (respondent.isStored()) {
					whereIWasWhenTheErrorHappened = Localizer.MessageCatalog.get(312827);
					if (logger.isDebugEnabled()) {
						logger.debug(Localizer.MessageCatalog.get(312843)
								+ respondent.getRespondentId());
					}
					updateInvitation(survey, respondent);
				}
				fireRespondentStore(survey, respondent, respondentIsNew, false);

				// Here the commit comes before the completion step, unlike in updateRespondent.
				respondent.commit();
				if (attemptToRemoveFromCache) {
					if (logger.isDebugEnabled()) {
						logger.debug(Localizer.MessageCatalog.get(312908)
								+ respondent.getRespondentId());
					}
					respondent.setCompletedTime(
							SystemClock.getCurrentTime());
					whereIWasWhenTheErrorHappened = Localizer.MessageCatalog.get(312980);
					ra.insertRespondent(respondent);
					survey2.bumpMatrixGroupVersion();
					survey2.decrementSize();
					if (logger.isDebugEnabled()) {
						logger.debug(Localizer.MessageCatalog.get(313006)
								+ respondent.getRespondentId());
					}
					fireRespondentComplete(survey, respondent);
					evictCachedRespondent(respondent.getRespondentId());
				}
				releaseFromCache(respondent);
			}

		} catch (Exception ex) {
			// The stored count was not updated although the respondent got
			// stored
			if (!storedCountUpdated && !respondentIsNew
					&& respondent.isStored()) {
				survey.addStoredRespondent();
			}
			if (ex instanceof SurveyException) {
				SurveyException se = (SurveyException) ex;
				se.addMessage(Localizer.MessageCatalog.get(313073)
						+ activeId
						+ Localizer.MessageCatalog.get(313131) + whereIWasWhenTheErrorHappened);
				throw se;
			} else {
				throw new app.exception.SurveyException(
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
			throws SurveyException {
	
		if (logger.isDebugEnabled()) {
			logger.debug(Localizer.MessageCatalog.get(312352) 
			+ (respondent != null ? respondent.getRespondentId() : Localizer.MessageCatalog.get(3266)));
		}
	
		try {
			// This throws IllegalArgumentException for a respondent never stored. It is not
			// wrapped, because only storage exceptions are caught.
			if (!respondent.isStored()) {
				throw new IllegalArgumentException(Localizer.MessageCatalog.get(312399)
						+ respondent.getRespondentId());
			}
	
			respondent.setModifiedTime(SystemClock
					.getTime());
			RespondentDao ra = new RespondentDao();
			ra.insertRespondent(respondent);
		} catch (SurveyException de) {
			de.addMessage(Localizer.MessageCatalog.get(312474));
			throw de;
		}
	}

	public static boolean isActiveRespondent(Respondent respondent) {
		// A null respondent is not active. Neither is one that has finished or terminated.
		if (respondent == null) {
			return false;
		} else if (respondent.isFinished() || respondent.isTerminated()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Checks if a respondent is stored.
	 */
	public static boolean isRespondentStored(Respondent respondent)
			throws SurveyException {
		RespondentDao ra = new RespondentDao();
		return ra.existsMatchingRespondent(respondent);
	}

	public void addToQuotas(Survey survey, Respondent respondent)
			throws SurveyException, ReportException {
		QuotaList quotas = survey.getQuotas();
		for (int i = 0; i < quotas.size(); i++) {
			addToQuota(quotas.get(i), survey, respondent);
		}
	}

	/**
	 * Adds the respondent to the cells of a single quota that match its
	 * answers.
	 */
	private void addToQuota(Quota quota, Survey survey, Respondent respondent)
			throws SurveyException, ReportException {
		// We check to see if the quota has children, else we evaluate at the
		// leaf.
		QuotaList quotas = quota.getQuotaList();
		if (quotas == null || 0 == quotas.size()) {
			// A leaf with limit 0 is never counted, and isQuotaFull never reports it as full.
			if (quota.getQuotaLimit() == 0)
				return;
			// The count is raised here before the event is sent. Receivers in this instance skip
			// it because it is marked local, so the value is not raised twice.
			quota.setCurrentQuotaValue(quota.getCurrentQuotaValue() + 1);
			QuotaValueUpdatedEvent qvuEvent = new QuotaValueUpdatedEvent(null);
			qvuEvent.setSurveyId(survey.getId());
			qvuEvent.setQuotaId(quota.getQuotaId());
			qvuEvent.setChangeValue(1);
			// The QuotaManager in this java instance has counted the value
			// already, so this is only for other quota managers in the cluster.
			qvuEvent.setLocal(true);
			EventBusManager.instance().send(qvuEvent,
					0, 13,
					survey.getId());
			return;
		}

		int itemIndex = quota.getQuestionNumber();
		try {
			Question question = survey.getQuestion(itemIndex);
			ItemContainer itemContainer = respondent.getItemContainer(itemIndex, survey);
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
				Quota subQuota;
				// The option index is mapped to a child quota by position. When the scale's lowest
				// value is 0, everything shifts by one, so a rating value of 2 selects child 3 and
				// -1 selects child 0. Otherwise -1 selects child 0 and any other value selects the
				// child at that same index.
				if (question.getGetItemName() == 1) {
					QuestionRating rq = (QuestionRating) question;
					if (rq.getLowestValue() == 0)
						subQuota = quotas.get(index + 1);
					else {
						if (index == -1)
							subQuota = quotas.get(0);
						else
							subQuota = quotas.get(index);
					}
				} else {
					subQuota = quotas.get(index);
				}

				// Question might not be linked to the quota, so subquota can be
				// null
				if (subQuota != null) {
					// A group index of -1 means the cell belongs to no rollup. Otherwise each
					// rollup is counted once per respondent. For example, if the answers hit cells
					// 2 and 3 and both have group index 1, cell 1 is counted on the first hit and
					// the second hit is skipped.
					if (subQuota.getGroupIndex() != -1) {
						// Check if rollup item already submitted
						boolean rollupFound = false;
						// Only the answers handled earlier in this loop are compared, so the first
						// answer of a group always wins. This lookup uses the raw answer index,
						// without the rating shift applied above.
						for (int a = 0; a < i; a++) {
							Quota toCheck = quotas.get(indexes.get(a));
							if (toCheck != null
									&& toCheck.getGroupIndex() == subQuota
											.getGroupIndex()) {
								rollupFound = true;
								break;
							}
						}
						if (rollupFound) {
							continue;
						} else {
							// Rollup item was not found, so we add the parent
							if (subQuota.getGroupIndex() != subQuota
									.getQuotaIndex()) { // Check that subQuota
														// is not a rollup
								subQuota = quotas.get(subQuota.getGroupIndex());
							}
							addToQuota(subQuota, survey, respondent);
							continue;
						}
					}

					// Subquota is linked to respondent. Recurse into the method
					addToQuota(subQuota, survey, respondent);
				}
			}

		} catch (SurveyException de) {
			de.addMessage(Localizer.MessageCatalog.get(312305));
			throw de;
		} catch (ReportException re) {
			re.addMessage(Localizer.MessageCatalog.get(312305));
			throw re;
		}
	}

	/**
	 * Checks the respondent data against the quotas of the survey to see if
	 * one of the cells where this respondent belongs is full.
	 * 
	 * @see #isQuotaFull(Quota, Survey, Respondent)
	 * @param respondent
	 *            used know which quota cells to check
	 * @return true if at least one quota cell where this respondent belongs is
	 *         full, false otherwise.
	 */
	public static boolean isAnyQuotaFull(Survey survey, Respondent respondent)
			throws ReportException, SurveyException {

		QuotaList quotas = survey.getQuotas();
		if (quotas == null || quotas.size() == 0) {
			// There are no quotas for this survey
			return false;
		}
		// This stops at the first top-level quota that reports a full cell.
		for (int i = 0; i < quotas.size(); i++) {
			if (isQuotaFull(quotas.get(i), survey, respondent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the respondent data against a single quota, comparing the counts
	 * with the limits.
	 * 
	 * @see #isAnyQuotaFull(Survey, Respondent)
	 * @return true if the quota cell where this respondent belongs is full,
	 *         false otherwise
	 */
	private static boolean isQuotaFull(Quota quota, Survey survey,
			Respondent respondent) throws ReportException,
			SurveyException {

		QuotaList quotas = quota.getQuotaList();
		if (quotas == null || 0 == quotas.size()) {
			// No sub quotas
			if (quota.getQuotaLimit() == 0) {
				return false;
			} else {
				// A cell is full when its count has reached its limit. With limit 50, a count of
				// 50 is already full.
				return quota.getQuotaLimit() <= quota.getCurrentQuotaValue();
			}
		} else {
			int qn = quota.getQuestionNumber();
			try {
				ItemContainer itemContainer = respondent.getItemContainer(qn, survey);
				// An unanswered question never makes the respondent hit a full cell.
				if (itemContainer == null) {
					return false;
				}
				Question question = survey.getQuestion(qn);

				IntList indexes = getAnswerIndexes(itemContainer, question);
				for (int i = 0; i < indexes.size(); i++) {
					int index = indexes.get(i);
					Quota subQuota;
					if (question.getGetItemName() == 1) {
						QuestionRating rq = (QuestionRating) question;
						if (rq.getLowestValue() == 0)
							subQuota = quotas.get(index + 1);
						else {
							if (index == -1)
								subQuota = quotas.get(0);
							else
								subQuota = quotas.get(index);
						}
					} else {
						subQuota = quotas.get(index);
					}
					// Question might not be linked to the quota, so subquota
					// can be null
					if (subQuota != null) {
						// A member of a rollup is judged by its parent's count rather than its
						// own.
						if (subQuota.getGroupIndex() != -1
								&& subQuota.getGroupIndex() != subQuota
										.getQuotaIndex()) {
							// this answer is linked to a rollup item, lets load
							// the parent
							subQuota = quotas.get(subQuota.getGroupIndex());
						}

						if (isQuotaFull(subQuota, survey, respondent)) {
							return true;
						}
					}
				}
				return false;
			} catch (ReportException re) {
				re.addMessage(Localizer.MessageCatalog.get(312265));
				throw re;
			} catch (SurveyException de) {
				de.addMessage(Localizer.MessageCatalog.get(312265));
				throw de;
			}
		}
	}

	// Returns the indexes of the options chosen in the answer to a rating (1),
	// choice (3) or dropdown (5) question. Other question types give an empty
	// list.
	private static IntList getAnswerIndexes(ItemContainer itemContainer, Question question) {
		IntList indexes = new IntList();
		switch (question.getGetItemName()) {

		case 1: {
			int index = ((RatingAnswer) itemContainer).getValue();
			// A value of -1 is kept because the rating mapping gives it its own cell. Anything
			// below -1 adds nothing.
			if (-1 <= index)
				indexes.add(index);
			break;
		}
		case 3: {
			boolean[] values = ((ChoiceAnswer) itemContainer).getFlags();
			for (int i = 0; i < values.length; i++)
				if (values[i])
					indexes.add(i);
			break;
		}
		case 5: {
			DropdownAnswer answer = (DropdownAnswer) itemContainer;
			Dropdown dp = ((DropdownQuestion) question).getDropdown();
			ArrayList items = answer.getItems2();
			for (int i = 0; i < items.size(); i++) {
				// Each selected dropdown value adds one index, so duplicate values give duplicate
				// indexes.
				indexes.add(dp.getIndexForValue((String) items.get(i)));
			}
			break;
		}
		// Other question types give no indexes, so the quota is never counted or full for them.
		default: {
			break;
		}
		}
		return indexes;
	}

	/**
	 * Creates an empty respondent and puts it into the cache.
	 */
	private static Respondent newCachedRespondent(Survey survey, long id,
			boolean modifiable) throws BusinessLockException,
			IllegalArgumentException {
		if (!survey.isLoaded())
			throw new IllegalArgumentException(Localizer.MessageCatalog.get(312190)
					+ survey.getId() + Localizer.MessageCatalog.get(310464));
		
		Respondent respondent = new Respondent(id, survey.getSurvey2());
		respondent.setModifiedTime(SystemClock.getCurrentTime());
		// The new respondent is cached before it is returned, so callers can find it by id at
		// once.
		ReportRepository.putRespondent(respondent);
		return respondent;
	}

	/**
	 * Starts a thread that refreshes (mode 1) or rebuilds (mode 2) the quotas
	 * of the survey, working on a copy of the survey.
	 */
	private static void startQuotaUpdate(User user, Survey survey, int quotaRefreshMode)
			throws SurveyException, AccessDeniedException,
			BusinessLockException, app.exception.SurveyException {

		long surveyId = survey.getId();
		// Check that user has access to delete respondent information
		if (!SurveyService.canAccess(user, surveyId,
				7)) {
			throw new AccessDeniedException();
		}

		// With no active and no stored respondents there is nothing to refresh or rebuild.
		if (survey.getActiveCount() == 0 && survey.getRespondentCount() == 0) {
			logger.debug(Localizer.MessageCatalog.get(310995));
			return;
		}
		// A rebuild is skipped when every stored respondent is already counted in the quotas.
		if (quotaRefreshMode == 2
				&& survey.getActiveCount() == 0
				&& survey.getRespondentCount() == survey.getQuotaRespondentCount()) {
			logger.debug(Localizer.MessageCatalog.get(311068));
			return;
		}

		User systemUser = UserManager.getUser(-2, user.getLocale()
				.getLanguage());
		// The language survey is made before the try block so that any failure inside it can
		// delete it again.
		Survey languageSurvey = SurveyService.createLanguageSurvey(user, -2,
				survey);
		try {
			logger.debug(Localizer.MessageCatalog.get(311152) + surveyId);
			// The survey is removed from the repository and its lock cleared before the copy is
			// made. In a cluster, the other members reset it and its quotas too.
			ReportRepository.removeSurvey(surveyId);
			survey.setLock(0L);

			if (SystemGlobals.hasEnterpriseFeatures()) {
				ClusterManager clusterManager = ClusterManager.getInstance();
				clusterManager.resetSurvey(surveyId);
				QuotaList quotaList = survey.getQuotas();
				if (quotaList != null && 0 < quotaList.size()) {
					clusterManager.resetQuotas(surveyId);
				}
			}
			if (survey.getRespondentCount() == 0) {
				logger.debug(Localizer.MessageCatalog.get(311234));
				languageSurvey.delete();
				return;
			}
			if (quotaRefreshMode == 2
					&& survey.getRespondentCount() == survey.getQuotaRespondentCount()) {
				logger.debug(Localizer.MessageCatalog.get(311331));
				languageSurvey.delete();
				return;
			}
			logger.debug(Localizer.MessageCatalog.get(311474));

			// This passes the user name. When the folder cannot be found or made, the copy goes to
			// folder -4.
			long folderId = QuotaManager
					.getQuotaFolderId(user.getUserName());

			logger.debug(Localizer.MessageCatalog.get(311540));

			Survey newSurvey = SurveyService
					.copySurveyWithLayout(systemUser, surveyId, folderId,
							survey.getName(), 3, false,
							6);

			logger.debug(Localizer.MessageCatalog.get(311592));

			newSurvey.setProperty(
					Localizer.MessageCatalog.get(311660),
					user.getUserName());
			newSurvey.setProperty(Localizer.MessageCatalog.get(311670),
					SystemClock.getCurrentTime()
							+ "");
			newSurvey.setProperty(Localizer.MessageCatalog.get(311682), surveyId + "");
			newSurvey.setProperty(Localizer.MessageCatalog.get(311699), 
					quotaRefreshMode + "");
			SurveyService.saveSurvey(systemUser, newSurvey);
			logger.debug(Localizer.MessageCatalog.get(311712));

			// The event is sent before the thread starts, so listeners see it before any
			// respondent is processed.
			firePreDeleteRespondents(user, surveyId, quotaRefreshMode);

			SurveyDeletionThread t = new SurveyDeletionThread(user, languageSurvey,
					newSurvey, quotaRefreshMode);
			t.start();
		} catch (Throwable t) {
			logger.debug(Localizer.MessageCatalog.get(311783));
			// Delete the language survey
			languageSurvey.delete();
			throw new app.exception.SurveyException(
					Utilities.getStackTraceAsString(t));
		}
	}

	private static Respondent getRespondent(long respondentId,
			Survey survey, boolean evaluateQuestions, boolean lockTarget)
			throws SurveyException, ReportException, IllegalArgumentException {
		if (!survey.isLoaded()) {
			throw new IllegalArgumentException(Localizer.MessageCatalog.get(310395) + survey.getId() 
			+ Localizer.MessageCatalog.get(310464));
		}
		Survey2 survey2 = survey.getSurvey2();
		Respondent respondent = ReportRepository.getRespondent(respondentId);
		try {
			// If the respondent is not cached, load it from the database.
			if (respondent == null) {
				RespondentDao ra = new RespondentDao();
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
							+ survey.getId());
				}
				// A respondent stored under another survey is rejected, and it is not put into the
				// cache.
				if (respondent.getSurveyId() != survey
						.getId()) {
					throw new IllegalArgumentException(Localizer.MessageCatalog.get(310713)
							+ respondentId + Localizer.MessageCatalog.get(310735)
							+ survey.getId() + Localizer.MessageCatalog.get(310758));
				}
				try {
					// Branches are evaluated only for respondents not yet completed. A completed
					// respondent is cached as it was stored.
					if (evaluateQuestions && respondent.getCompletedDate() == 0) {
						BranchEvaluator.evaluate(survey, respondent);
					}
				} catch (BranchException be) {
					logger.error(Localizer.MessageCatalog.get(310812)
							+ be.getMessage() + Localizer.MessageCatalog.get(310885) + respondent.getRespondentId()
							+ Localizer.MessageCatalog.get(310902) + survey2.getName());
					// A branch failure is rethrown as a storage exception so callers only deal
					// with the declared exceptions. The branch message is only logged.
					be.addMessage(Localizer.MessageCatalog.get(310913));
					throw new SurveyException(
							2,
							Localizer.MessageCatalog.get(310947));
				}
				ReportRepository.putRespondent(respondent);
				// A loaded incomplete respondent counts as partial only when the caller asked for
				// it. Deletion and updates pass false so the count does not rise.
				if (respondent.getCompletedDate() == 0 && lockTarget) {
					survey.incrementPartialCount();
				}
			} else {
				if (evaluateQuestions && !respondent.isEvaluated()) {
					respondent.evaluate(survey);
				}

				// A respondent that is already cached raises the partial count only while its
				// count is still pending.
				if (respondent.getCompletedDate() == 0 && lockTarget && respondent.isCountPending()) {
					survey.incrementPartialCount();
				}
			}
		} catch (SurveyException de) {
			de.addMessage(Localizer.MessageCatalog.get(310913));
			throw de;
		} catch (ReportException re) {
			re.addMessage(Localizer.MessageCatalog.get(310913));
			throw re;
		}
		if (respondent != null) {
			respondent.refresh();
			// Every respondent returned from here is marked nontransient. findOrLoadRespondent
			// sets the flag again afterwards, so that order must stay.
			respondent.setTransient(false);
		}
		return respondent;
	}

	/**
	 * Links the invitation the respondent came from to the respondent.
	 */
	private static void updateInvitation(Survey rsurvey, Respondent person)
			throws SurveyException {
		long invitationId = person.getInvitationId();
		// Ids of 0 or below mean there is no invitation to link.
		if (invitationId <= 0) {
			// The respondent did not come from an invitation
			return;
		}

		Invitee invitationRecord = InvitationRecord.loadInvitation(invitationId);
		if (invitationRecord == null) {
			return;
		}
		// In survey mode 2 the invitation is given -1 instead of the respondent id.
		if (rsurvey.getMode() == 2) {
			invitationRecord.setRespondentId(-1L);
		} else {
			invitationRecord.setRespondentId(person.getRespondentId());
		}
		InvitationRecord.saveInvitation(invitationRecord);
		if (logger.isDebugEnabled()) {
			logger.debug(Localizer.MessageCatalog.get(310331)
					+ invitationRecord.getId() 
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
		User user = SystemGlobals.getSystemUser();
		try {

			Folder rf, pf;
			long folderId = SurveyService.getFolder(user,
					-4L).findFolder(surveyName);
			// A result of 0 means not found. Two levels are used: a folder named after the
			// argument under folder -4, and a fixed subfolder inside it.
			if (folderId == 0) {
				logger.info(Localizer.MessageCatalog.get(310173) + surveyName);
				rf = SurveyService.createFolder(user, -4L,
						surveyName, null, 0);
				rf.getId();
			} else {
				rf = SurveyService.getFolder(user, folderId);
			}
			folderId = rf.findFolder(Localizer.MessageCatalog.get(310203));
			if (folderId == 0) {
				logger.info(Localizer.MessageCatalog.get(310215) + surveyName);
				pf = SurveyService.createFolder(user, rf.getId(),
						Localizer.MessageCatalog.get(310203), null, 0);

				folderId = pf.getId();
			}
			return folderId;
		} catch (Exception e) {
			Utilities.logException(null,e, Localizer.MessageCatalog.get(310256) + surveyName);
		}
		// Any failure while finding or creating the folders is logged, and -4 is returned instead.
		return -4L;
	}

	/**
	 * Describes the respondents held in the cache.
	 */
	public static String describeCache() {
		Iterator iterator = ReportRepository.getRespondents().keySet()
				.iterator();
		StringBuffer sb = new StringBuffer();
		sb.append(Localizer.MessageCatalog.get(309997));
		while (iterator.hasNext()) {
			// Cache keys are strings. Only entries still cached when reached are described.
			long respondentId = Long.parseLong((String) iterator.next());
			if (ReportRepository.contains(respondentId)) {
				Respondent r = ReportRepository.getRespondent(respondentId);
				sb.append(Localizer.MessageCatalog.get(310043) + r.getRespondentId());
				sb.append(Localizer.MessageCatalog.get(310056) + r.isCountPending());
				sb.append(Localizer.MessageCatalog.get(310075) + r.getState());
				sb.append(Localizer.MessageCatalog.get(310093) + r.isStored());
				sb.append(Localizer.MessageCatalog.get(310110) + r.getCompletedDate());
			}
		}
		sb.append(Localizer.MessageCatalog.get(310129));
		return sb.toString();

	}

	/**
	 * Announces that a respondent has been stored.
	 */
	private static void fireRespondentStore(Survey rsurvey, Respondent nhr,
			boolean respondentIsNew, boolean setLookup) {

		RespondentStoreEvent event = new RespondentStoreEvent(null);
		event.setSurveyId(rsurvey.getId());
		event.setRespondentId(nhr.getRespondentId());
		event.setWasFullyStored(setLookup);
		// The event's initial-store flag is the opposite of respondentIsNew. updateRespondent
		// marks the store as full, and finalizeRespondent does not.
		event.setInitialStore(!respondentIsNew);
		EventBusManager.instance().send(event,
				0, 2,
				rsurvey.getId());
		
	}

	/**
	 * Announces that the respondents of the survey are about to be processed
	 * by a quota refresh or rebuild.
	 */
	private static void firePreDeleteRespondents(User user, long surveyId,
			int quotaRefreshMode) {
		PreDeleteRespondentsEvent event = new PreDeleteRespondentsEvent(null);
		event.setUserId(user.getId());
		event.setSurveyId(surveyId);
		event.setDeletionType(quotaRefreshMode);
		EventBusManager.instance().send(event,
				4, 3,
				surveyId);
	}

	private static void fireNewRespondent(Survey rsurvey, Respondent nhr) {
		NewRespondentEvent event = new NewRespondentEvent(null);
		event.setSurveyId(rsurvey.getId());
		event.setRespondentId(nhr.getRespondentId());
		EventBusManager.instance().send(event,
				0, 1,
				rsurvey.getId());
	}

	private static void fireRespondentComplete(Survey rsurvey, Respondent nhr) {
		RespondentCompleteEvent ceEvent = new RespondentCompleteEvent(null);
		ceEvent.setSurveyId(rsurvey.getId());
		ceEvent.setRespondentId(nhr.getRespondentId());
		EventBusManager.instance().send(ceEvent,
				0, 3,
				rsurvey.getId());
	}

	/**
	 * Releases the respondent from the cache if it is cached.
	 */
	private static void releaseFromCache(Respondent respondent) {
		// A respondent no longer in the cache is left alone.
		if (ReportRepository.contains(respondent.getRespondentId())) {
			if (logger.isDebugEnabled()) {
				logger.debug(Localizer.MessageCatalog.get(91279) + respondent.getRespondentId());
			}
			ReportRepository.releaseRespondent(respondent);
		}
	}

}
