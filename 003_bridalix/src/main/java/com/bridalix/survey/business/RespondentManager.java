package com.bridalix.survey.business;

import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.database.RespondentDB;
import com.bridalix.survey.database.SequenceManager;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.NewRespondentEvent;
import com.bridalix.survey.event.events.PostDeleteRespondentsEvent;
import com.bridalix.survey.event.events.PreDeleteRespondentsEvent;
import com.bridalix.survey.event.events.QuotaValueUpdatedEvent;
import com.bridalix.survey.event.events.RespondentCompleteEvent;
import com.bridalix.survey.event.events.RespondentDataFoundEvent;
import com.bridalix.survey.event.events.RespondentDeletedEvent;
import com.bridalix.survey.event.events.RespondentReopenedEvent;
import com.bridalix.survey.event.events.RespondentStoreEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.RandomCodeGenerator;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.util.ArrayList;

/**
 * Respondent manager creates, loads and caches respondents, stores them into
 * persistence, deletes them and keeps the quota counters of surveys up to date.
 * <p>
 * Methods getRespondent() and getOrLoadRespondent() will return null, if the
 * respondent is not found in cache and cannot be loaded.
 * <p>
 * When an instance of Respondent is created it is immediately
 * stored in cache.
 */

public class RespondentManager implements IEventListener {
	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.RespondentManager");
	/**
	 * The instance is created when the class loads, so its event subscriptions exist before the
	 * first event.
	 */
	private static RespondentManager instance = new RespondentManager();
	private static final int defaultLimit = 5;

	public static RespondentManager getInstance() {
		return instance;
	}

	private RespondentManager() {
		EventBusManager bm = EventBusManager.instance();

		bm.addListener(this, 0, 3);
		bm.addListener(this, 0, 13);
		bm.addListener(this, 4, 4);
	}

	/**
	 * RespondentCompleteEvent - increment quota values.
	 * QuotaValueUpdatedEvent - apply a quota change that was not made locally.
	 * PostDeleteRespondentsEvent - clear the flags of all quota pages after respondents are deleted.
	 */
	@Override
	public void handleEvent(Event event) {
		RespondentCompleteEvent rce;
		QuotaValueUpdatedEvent qve;
		PostDeleteRespondentsEvent pdare;

		long surveyId = -1;
		long respondentId = -1;
		if (event instanceof RespondentCompleteEvent) {
			try {
				rce = (RespondentCompleteEvent) event;
				surveyId = rce.getSurveyId();

				// Polls and surveys without quota pages have no counters to update.
				SurveyProxy surveyProxy = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
				if (surveyProxy.isPoll()) {
					return;
				}
				QuestionGroupList pl = surveyProxy.getQuotaList();
				if (pl == null || pl.size() == 0) {
					return;
				}
				respondentId = rce.getRespondentId();
				// The respondent is loaded with branches prepared before its answers are followed
				// through the quota trees.
				Respondent respondent = getRespondent(surveyProxy, respondentId, true);
				updateQuotaValues(surveyProxy, respondent);
				// Survey state is reset after the counters change.
				surveyProxy.resetSurveyState();
			} catch(PersistenceException e) {
				log.error("RespondentManager.handleEvent() PersistenceException: " + "surveyId: " + surveyId + " respondentID: " + respondentId + e.getMessage());
				log.error(Utilities.getStackTraceAsString(e));
			} catch(ResponseException e) {
				log.error("RespondentManager.handleEvent() ResponseCreationException: " + "surveyId: " + surveyId + " respondentID: " + respondentId + e.getMessage());
				log.error(Utilities.getStackTraceAsString(e));
			}
		} else if (event instanceof QuotaValueUpdatedEvent) {
			long quotaId = 0;
			int changeValue = 0;
			try {
				qve = (QuotaValueUpdatedEvent) event;
				// updateQuotaValue bumps its own counter before it sends this event with the local
				// flag set. Applying a local event again would count the respondent twice, so only
				// changes from elsewhere are added here.
				if (!qve.isLocal()) {
					surveyId = qve.getSurveyId();
					quotaId = qve.getQuotaId();
					changeValue = qve.getChangeValue();
					SurveyProxy surveyProxy = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
					QuestionGroup g = surveyProxy.findQuota(quotaId);
					if (g == null) {
						log.error("RespondentManager.handleEvent(): quotaId not found. surveyId: "+surveyId+", quotaId: "+quotaId+", changeValue: "+changeValue);
						return;
					}
					// changeValue is added as is, so a negative value lowers the count. For
					// example, row number 40 and change +1 give 41.
					g.setRowNumber(g.getRowNumber() + changeValue);
					surveyProxy.resetSurveyState();
				}
			} catch(PersistenceException e) {
				log.error(
						"RespondentManager.handleEvent() PersistenceException: surveyId: " + surveyId + ", quotaId: " + quotaId + ", changeValue: " + changeValue);
				log.error(Utilities.getStackTraceAsString(e));
			}
		} else if (event instanceof PostDeleteRespondentsEvent) {
			try {
				pdare = (PostDeleteRespondentsEvent) event;
				surveyId = pdare.getSurveyId();
				SurveyProxy surveyProxy = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
				QuestionGroupList pl = surveyProxy.getQuotaList();
				if (pl != null) {
					for (int i = 0; i < pl.size(); i++) {
						// After respondents are deleted, the item flag of every quota page is
						// cleared.
						surveyProxy.updateQuota(pl.getGroup(i), false);
					}
				}
			} catch(PersistenceException e) {
				log.error("RespondentManager.handleEvent() PersistenceException: surveyId: " + surveyId);
				log.error(Utilities.getStackTraceAsString(e));
			}
		}
	}

	/**
	 * Returns next respondent Id from the database.
	 */
	public static long getNextRespondentId() {
		return SequenceManager.nextId(13);
	}

	/**
	 * The survey page sets the user data (u0, u1 ...) on the live respondent itself. The stores keep
	 * no column for it, so it stays with the cached respondent and the page's hidden fields, and
	 * nothing more is written here.
	 */
	public static void storeUserData(long respondentId, SurveyProxy surveyProxy) {
	}

	/**
	 * Creates a new respondent with the next respondent id and without
	 * invitee or panelist.
	 *
	 * @param surveyProxy
	 *            SurveyProxy
	 * @return Respondent
	 */
	public static Respondent createRespondentForSurvey(SurveyProxy surveyProxy) throws LockException {
		// Invitee id 0 and panelist id 0 mean the respondent has neither. updateInvitee ignores
		// ids of 0 or less.
		return createInvitedRespondent(surveyProxy, getNextRespondentId(), 0, 0);
	}

	/**
	 * returns an invited respondent for the surveyId and loads inviteeId and
	 * panelistId specified
	 *
	 * @param surveyProxy
	 *            SurveyProxy
	 * @param respondentId
	 *            long
	 * @param inviteeId
	 *            long
	 * @param panelistId
	 *            long
	 * @return Respondent
	 */
	public static Respondent createInvitedRespondent(SurveyProxy surveyProxy, long respondentId, long inviteeId,
			long panelistId) throws LockException {
		// A locked survey is refused before anything is created, so no respondent reaches the
		// cache.
		if (surveyProxy.isLocked()) {
			throw new LockException();
		}
		// createNewRespondent puts the respondent in the cache at once, before the invitee and
		// panelist ids are set.
		Respondent r = createNewRespondent(surveyProxy, respondentId, false);
		r.setInviteeId(inviteeId);
		r.setPanelistId(panelistId);

		sendNewRespondentEvent(surveyProxy, r);

		surveyProxy.incrementInProgressRespondentCount(); // Count the new respondent as in progress.
		log.debug("RespondentManager.createRespondent(): new respondent object is created, id " + respondentId);
		return r;
	}

	/**
	 * Creates a new Respondent object with test flag set.
	 *
	 * @param surveyProxy
	 *            SurveyProxy
	 * @param respondentId
	 *            long
	 * @return Respondent
	 */
	public static Respondent createTestRespondent(SurveyProxy surveyProxy, long respondentId) {
		Respondent r = createNewRespondent(surveyProxy, respondentId, false);
		r.setFlagged(true);

		log.debug("RespondentManager.createTestRespondent(): new test respondent object is created, id " + respondentId);
		return r;
	}

	/**
	 * Creates a new Respondent object with marked flag set.
	 *
	 * @param surveyProxy
	 *            SurveyProxy
	 * @param respondentId
	 *            long
	 * @return Respondent
	 */
	public static Respondent createPanelistSignupRespondent(SurveyProxy surveyProxy, long respondentId) {
		Respondent r = createNewRespondent(surveyProxy, respondentId, false);
		r.setMarked(true);

		log.debug("RespondentManager.createPanelistSignupRespondent(): new test respondent object is created, id " + respondentId);
		return r;
	}

	/**
	 * Returns a survey label built from the survey ID and name.
	 *
	 * @param surveyProxy
	 *            SurveyProxy
	 * @return String
	 */
	public static String getSurveyLabel(SurveyProxy surveyProxy) {
		return Utilities.formatSurveyLabel(surveyProxy.getSurveyId(), surveyProxy.getSurveyName());
	}

	/**
	 * Returns <b>loaded</b> instance of Respondent by given survey<br>
	 * and respondent ID. If the respondent cannot be found from cache<br>
	 * or database, null is returned.
	 *
	 * @param surveyProxy
	 *            SurveyProxy
	 * @param respondentId
	 *            long
	 * @param prepareBranch
	 *            boolean
	 * @return Respondent
	 */
	public static Respondent getRespondent(SurveyProxy surveyProxy, long respondentId, boolean prepareBranch) {
		return loadRespondent(respondentId, surveyProxy, prepareBranch, true);
	}

	/**
	 * Returns instance of Respondent by given respondent ID from cache.<br>
	 * If it is not cached, it is loaded from database and marked as partial.<br>
	 * If the respondent cannot be found, null is returned.
	 *
	 * @param surveyProxy
	 *            SurveyProxy
	 * @param respondentId
	 *            long
	 * @param prepareBranch
	 *            boolean
	 * @return Respondent
	 */
	public static Respondent getOrLoadRespondent(SurveyProxy surveyProxy, long respondentId, boolean prepareBranch) {
		Respondent respondent =  getCachedRespondent(respondentId);
		if (respondent == null) {
			respondent = loadRespondent(respondentId, surveyProxy, prepareBranch, false);
			if (respondent == null)
				return null;
			// A respondent loaded here is marked partial after loadRespondent has cleared the
			// flag. A later getRespondent then clears piping once for it. A respondent already in
			// the cache keeps its flag.
			respondent.setPartial(true);
		}

		if(!respondent.isSkipped()) {
			respondent.loadAllResponses(surveyProxy);
		}

		respondent.touch();
		return respondent;
	}

	public static Respondent getCachedRespondent(long respondentId) {
		return CacheManager.getRespondentById(respondentId);
	}

	/**
	 * Returns an instance of respondent bypassing cache. If the respondent is not
	 * found in the database, a new empty respondent is returned.
	 */
	public static Respondent getNotCachedRespondent(SurveyProxy surveyProxy, long respondentId) throws PersistenceException {
		try {
			// The survey's data is handed to the database load together with the true flag. A
			// missing record gives a fresh respondent with that id instead of null.
			Respondent respondent = new RespondentDB().loadRespondent(surveyProxy.getSurveyData(), respondentId, true);
			if (respondent == null) {
				respondent = new Respondent(respondentId, surveyProxy.getSurveyData());
			}
			return respondent;
		} catch(PersistenceException e) {
			e.addMethodCallTrace("RespondentManager.getNotCachedRespondent()");
			throw e;
		}
	}

	/**
	 * Returns a range of the stored respondents of the survey, starting at fromRow.
	 *
	 * @return ArrayList
	 */
	public static ArrayList getSingleResponses(User2 user, long surveyId, int fromRow, int range)
			throws SurveySecurityException, PersistenceException {
		// Access is checked before the survey is read.
		if (!SurveyManager2.hasSurveyAccess(user, surveyId, 11)) {
			throw new SurveySecurityException(
					"Access to respondent list is denied for user " + user.getLogin() + ", survey " + surveyId);
		}

		try {
			SurveyProxy surveyProxy = SurveyManager2.getSurvey(user, surveyId);
			boolean anonymRespondends = (surveyProxy.getInvitationsAnonymity() == 0);

			return new RespondentDB().loadList(surveyId, fromRow, range, anonymRespondends);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("RespondentManager.getSingleResponses()");
			throw e;
		}
	}

	public static ArrayList getResponses(User2 user, RespondentFilter filter) {
		try {
			if (!SurveyManager2.hasSurveyAccess(user, filter.getSurveyId(), 11)) {
				throw new SurveySecurityException(
						"Access to respondent list is denied for user " + user.getLogin() + ", survey " + filter.getSurveyId());
			}

			// Without criteria the request falls back to the plain range listing, which checks
			// access again.
			if (!filter.hasCriteria()) {
				return getSingleResponses(user, filter.getSurveyId(), filter.getFromRow(), filter.getRange());
			}

			try {
				SurveyProxy surveyProxy = SurveyManager2.getSurvey(user, filter.getSurveyId());
				filter.setNotified(surveyProxy.getInvitationsAnonymity() == 0);
				return new RespondentDB().loadFilteredList(filter);
			} catch(PersistenceException e) {
				e.addMethodCallTrace("RespondentManager.getSingleResponses()");
				throw e;
			}
		} catch(Throwable t) {
			// Checked exceptions leave this method unchanged through rethrow, although none is
			// declared.
			throw rethrow(t);
		}
	}

	public static long countResponses(RespondentFilter filter) {
		return new RespondentDB().countResponses(filter);
	}

	/**
	 * Returns list of respondentIds for specified survey.
	 *
	 * @param user
	 *            User2
	 * @param surveyId
	 *            long
	 * @param onlyLoaded
	 *            boolean
	 * @return LongList
	 * @throws SurveySecurityException
	 * @throws PersistenceException
	 */
	public static LongList getRespondentIds(User2 user, long surveyId, boolean onlyLoaded)
			throws SurveySecurityException, PersistenceException {
		if (!SurveyManager2.hasSurveyAccess(user, surveyId, 11)) {
			throw new SurveySecurityException(
					"Access to respondent id list is denied for user " + user.getLogin() + ", survey " + surveyId);
		}

		try {
			return new RespondentDB().loadSurveyRespondentIds(surveyId, onlyLoaded);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("RespondentManager.getRespondentIds()");
			throw e;
		}
	}

	public static int getTotalRespondentCount() {
		return new RespondentDB().getTotalRespondentCount();
	}

	/**
	 * Respondents started in the last hour. The system status screens (SystemStatusAction,
	 * SystemStatusActionAjax) show it as "started last hour".
	 */
	public static int getCompletedRespondentCount() {
		return new RespondentDB().getStartedLastHourCount();
	}

	/**
	 * Respondents completed in the last hour. The system status screens show it as "completed last
	 * hour".
	 */
	public static int getInProgressRespondentCount() {
		return new RespondentDB().getCompletedLastHourCount();
	}

	/**
	 * DELETE ALL COMPLETE AND INCOMPLETE RESPONDENTS
	 * Non blocking method to delete all respondents.
	 */
	public static void deleteAllRespondents(User2 user, SurveyProxy surveyProxy) {
		log.debug("RespondentManager.deleteAllRespondents()");
		deleteRespondents(user, surveyProxy, 1);
	}

	/**
	 * DELETE ALL INCOMPLETE RESPONDENTS
	 * Non blocking method to delete all incomplete respondents.
	 */
	public static void deleteIncompleteRespondents(User2 user, SurveyProxy surveyProxy) {
		log.debug("RespondentManager.deleteIncompleteRespondents()");
		deleteRespondents(user, surveyProxy, 2);
	}

	public static void evictRespondentFromCache(long respondentId) {
		CacheManager.removeRespondent(respondentId);
	}

	/**
	 * Deletes respondent from cache and database, updates the survey,
	 * fires off a RespondentDeletedEvent and removes the folder with
	 * the files uploaded by the respondent.
	 *
	 * @param user
	 *            User2
	 * @param surveyProxy
	 *            SurveyProxy
	 * @param respondentId
	 *            long
	 */
	public static void deleteRespondent(User2 user, SurveyProxy surveyProxy, long respondentId) {
		try {
			if (!SurveyManager2.hasSurveyAccess(user, surveyProxy.getSurveyId(), 7)) {
				throw new SurveySecurityException("Access to delete respondent method denied for user " + user.getLogin()
						+ ", survey " + surveyProxy.getSurveyId());
			}

			try {
				Respondent r = loadRespondent(respondentId, surveyProxy, true, false);
				if (r == null) {
					return;
				}
				// The respondent leaves the cache before its record is deleted, so the cache never
				// hands out a respondent whose row is gone.
				evictRespondentFromCache(respondentId);
				new RespondentDB().deleteRespondentRecord(r, surveyProxy);
				SurveyManager2.updateLastRespondentDeleteTime(surveyProxy.getSurveyData());

				// This branch reads r, so the respondent must exist in the cache or the database.
				if (r.getCompletedDate() > 0) {
					surveyProxy.decrementCompletedRespondentCount();
				} else {
					surveyProxy.decrementInProgressRespondentCount();
				}

				surveyProxy.decrementStoredRespondentCount();

				RespondentDeletedEvent e = new RespondentDeletedEvent(null);
				e.setUserId(user.getUserId());
				long surveyId = surveyProxy.getSurveyId();
				e.setSurveyId(surveyId);
				e.setRespondentId(respondentId);
				EventBusManager.instance().send(e, 4, 25, surveyId);

				// Uploaded files live under the system home at
				// upload/surveys/<surveyId>/<respondentId>. Failing to delete them only logs a
				// warning and does not fail the deletion.
				File hd = new File(SystemGlobals.getSystemHome());
				File uploadDir = new File(hd, "upload");
				File surveysDir = new File(uploadDir, "surveys");
				File surveyDir = new File(surveysDir, ""+surveyProxy.getSurveyId());
				File respondentDir = new File(surveyDir, ""+respondentId);
				if (!Utilities.deleteDirectory(respondentDir)) {
					log.warn("RespondentManager.deleteRespondent(): folder with uploaded files was not deleted: " + respondentDir.getAbsolutePath() + ". Please delete it manually.");
				}
			} catch(PersistenceException e) {
				e.addMethodCallTrace("RespondentManager.deleteRespondent()");
				throw e;
			} catch(ResponseException e) {
				e.addMethodCallTrace("RespondentManager.deleteRespondent()");
				throw e;
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Marks the respondent as not completed, gives it a new ticket, updates its info
	 * and fires off a RespondentReopenedEvent.
	 *
	 * @param user
	 *            User2
	 * @param surveyProxy
	 *            SurveyProxy
	 * @param r
	 *            Respondent
	 */
	public static void reopenRespondent(User2 user, SurveyProxy surveyProxy, Respondent r) {
		try {
			try {
				// Respondent is completed
				if (r.getCompletedDate() != 0) {
					r.setCompletedDate(0);
					surveyProxy.decrementCompletedRespondentCount();
				}

				r.setTicket(RandomCodeGenerator.randomCode(5));

				RespondentManager.updateRespondentInfo(r);

				RespondentReopenedEvent e = new RespondentReopenedEvent(null);
				e.setUserId(user.getUserId());
				long surveyId = surveyProxy.getSurveyId();
				e.setSurveyId(surveyId);
				EventBusManager.instance().send(e, 4, 26, surveyId);
			} catch(PersistenceException e) {
				e.addMethodCallTrace("RespondentManager.reopenRespondent()");
				throw e;
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Notify of new respondent found globally.
	 *
	 * @param respondentId
	 *            long
	 * @param surveyProxy
	 *            SurveyProxy
	 */
	public static void announceRespondentDataFound(long respondentId, SurveyProxy surveyProxy) {
		RespondentDataFoundEvent ev = new RespondentDataFoundEvent(null);
		ev.setSurveyId(surveyProxy.getSurveyId());
		ev.setRespondentId(respondentId);
		EventBusManager bm = EventBusManager.instance();
		bm.send(ev, 0, 4, surveyProxy.getSurveyId());
	}

	/**
	 * Saves respondent into persistence and notifies of completed respondent.
	 * @param surveyProxy
	 * @param r
	 * @throws PersistenceException
	 */
	public static void saveRespondent(SurveyProxy surveyProxy, Respondent r) throws PersistenceException {
		persistRespondent(surveyProxy, r);
		// The complete event is sent only when a completed date is set.
		if (0 < r.getCompletedDate()) {
			sendRespondentCompleteEvent(surveyProxy, r);
		}
	}

	/**
	 * Persists respondent into persistence and does not fire events.
	 *
	 * @param surveyProxy
	 *            SurveyProxy
	 * @param r
	 *            Respondent
	 * @throws PersistenceException
	 */
	public static void persistRespondent(SurveyProxy surveyProxy, Respondent r) throws PersistenceException {
		if (!surveyProxy.isLoaded()) {
			throw new IllegalArgumentException("RespondentManager.storeRespondent(): Could not store respondent. Survey "+surveyProxy.getSurveyId()+" is a child survey.");
		}
		try {
			Survey2 survey = surveyProxy.getSurveyData();
			new RespondentDB().storeRespondent(r, survey);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("RespondentManager.storeRespondent()");
			throw e;
		}
	}

	/**
	 * Copies the responses at the given indices and the completion info from one respondent
	 * to the other, then prepares the branch of the target respondent and stores it.
	 * @param fromRespondent source respondent
	 * @param toRespondent target respondent
	 * @param fromSurveyProxy source survey
	 * @param toSurveyProxy target survey
	 * @param fromIndices question indices in the source survey
	 * @param toIndices matching question indices in the target survey
	 */
	public static void storeRespondentWithNewId(Respondent fromRespondent, Respondent toRespondent, SurveyProxy fromSurveyProxy, SurveyProxy toSurveyProxy, int[] fromIndices, int[] toIndices)
			throws ResponseException, BranchException, PersistenceException {
		// Any null argument makes this a silent no-op.
		if (fromRespondent == null || toRespondent == null || fromIndices == null || toIndices == null) {
			return;
		}

		// toIndices is read in step with fromIndices, so it must be at least as long. Each source
		// question i goes to target question toIndices[i].
		for (int i = 0; i < fromIndices.length; i++) {
			Response fromResponse = fromRespondent.loadResponse(fromIndices[i], fromSurveyProxy);
			Response toResponse = toSurveyProxy.getResponse(toIndices[i]);
			Respondent.copyResponseValue(fromSurveyProxy, fromIndices[i], fromResponse, toResponse);
			toRespondent.setResponse(toIndices[i], toResponse);
		}
		// need to preserve completion info
		toRespondent.setEntryDate(fromRespondent.getEntryDate());
		toRespondent.setCompletedDate(fromRespondent.getCompletedDate());
		toRespondent.setLanguageCode(fromRespondent.getLanguageCode());

		// The completed count is raised only for a completed copy.
		if (toRespondent.getCompletedDate() != 0) {
			toSurveyProxy.incrementCompletedRespondentCount();
		}

		toSurveyProxy.incrementStoredRespondentCount();

		try {
			// Branches are prepared before the copy is stored.
			BranchEngine.prepareBranch(toSurveyProxy, toRespondent);
			persistRespondent(toSurveyProxy, toRespondent);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("RespondentManager.storeRespondentWithNewId()");
			throw e;
		} catch(BranchException e) {
			e.addMethodCallTrace("RespondentManager.storeRespondentWithNewId()");
			throw e;
		}
	}

	/**
	 * Stores respondent from HTTP session into DB.
	 *
	 * This method also fires off the RespondentStoreEvent.<br>
	 *
	 * In addition, in case the respondent completed the survey, the
	 * completed date is stored and the RespondentCompleteEvent is fired.
	 *
	 * @param surveyProxy
	 *            SurveyProxy
	 * @param respondentId
	 *            long
	 */
	public static void storeLiveRespondent(SurveyProxy surveyProxy, long respondentId) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("RespondentManager.storeLiveRespondent(): r = " + respondentId);
			}

			if (!surveyProxy.isLoaded()) {
				throw new IllegalArgumentException("RespondentManager.storeLiveRespondent(): Could not store respondent. Survey "+surveyProxy.getSurveyId()+" is a child survey.");
			}

			int opStarted = 0;
			Respondent r = null;
			boolean respondentWasPersisted = false;
			int isAlreadyPersisted = 0;
			try {
				// these flags change value within try/catch block only
				// keep default values to make compiler happy
				r = loadRespondent(respondentId, surveyProxy, false, false);
				r.touch();
				// Completion is decided from the state read before storing: the respondent has no
				// next question, is not locked or started, and clicked finish.
				opStarted = r.getNextQuestion() < 0 && !r.isLocked() && !r.isStarted() && r.getFinishClicked() ? 1 : 0;
				// Captured before the store, so the store event can report whether this was the
				// first store.
				respondentWasPersisted = r.isPersisted();
				RespondentDB db = new RespondentDB();
				persistRespondent(surveyProxy, r);

				// Record the invitee id unless invitations are fully anonymous
				long inviteeId = r.getInviteeId();
				// The invitee id is kept as an attribute unless invitations are fully anonymous
				// (mode 2).
				if (0 < inviteeId && surveyProxy.getInvitationsAnonymity() != 2) {
					r.setAttribute("Invitee Id", inviteeId + "");
				}

				if (log.isDebugEnabled()) {
					log.debug("RespondentManager.storeLiveRespondent(): respondent was stored. r = " + respondentId);
				}
				// The stored count is raised only on the first store. isAlreadyPersisted records that
				// this was done, so the catch block does not do it again.
				if (!respondentWasPersisted) {
					surveyProxy.incrementStoredRespondentCount();
					isAlreadyPersisted = 1;
				}
				if (opStarted == 1) {
					if (log.isDebugEnabled()) {
						log.debug("RespondentManager.storeLiveRespondent(): respondent is complete. Store completed date, and send RespondentCompleteEvent. r = " + respondentId);
					}

					// The completed date is set after the main store and written with a separate
					// info update.
					r.setCompletedDate(TimeUtil.getLongTime());

					db.updateRespondentInfo(r);

					surveyProxy.incrementCompletedRespondentCount();
					surveyProxy.decrementInProgressRespondentCount();
					sendRespondentCompleteEvent(surveyProxy, r);
				}

				// The invitee is updated only once the store has marked the respondent persisted.
				if (r.isPersisted()) {
					updateInvitee(surveyProxy, r);
				}

				sendRespondentStoreEvent(surveyProxy, r, respondentWasPersisted, true);

				// The completed respondent is dropped from the cache only after both events are
				// sent. recacheRespondent below then finds nothing to update.
				if (opStarted == 1) {
					evictRespondentFromCache(respondentId);
				}

				r.resetAnswered();
				recacheRespondent(r);
			} catch(ResponseException e) {
				throw new ResponseException("RespondentManager.storeLiveRespondent(), id " + respondentId + "\n " +
						Utilities.
						getStackTraceAsString(e));
			} catch(Exception e) {
				// The first store may have succeeded before the failure. In that case validation
				// is still cleared, as the success path would have done.
				if (isAlreadyPersisted == 0 && r != null && !respondentWasPersisted) {
					if (r.isPersisted()) {
						surveyProxy.incrementStoredRespondentCount();
					}
				}
				if (r != null) {
					// The page count grows with each failed store. The cache dump shows it as
					// storeAttempt.
					r.incrementPageCount();
				}

				if (e instanceof PersistenceException) {
					PersistenceException e1 = (PersistenceException) e;
					e1.addMethodCallTrace("RespondentManager.storeLiveRespondent(), respondentId = " + respondentId);
					throw e1;
				}

				throw new SurveyException("RespondentManager.storeLiveRespondent(): unable to store respondent " +
						respondentId + ", " + Utilities.getStackTraceAsString(e));
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Stores respondent from HTTP session into DB, if page responses are
	 * stored for the survey or the respondent reached the end.
	 *
	 * This method also fires off the RespondentStoreEvent.<br>
	 *
	 * In addition, in case the respondent completed the survey, the
	 * completed date is stored and the RespondentCompleteEvent is fired.
	 *
	 * @param r
	 *            Respondent
	 * @param surveyProxy
	 *            SurveyProxy
	 */
	public static void updateLiveRespondent(Respondent r, SurveyProxy surveyProxy) {
		try {
			if (!surveyProxy.isLoaded()) {
				throw new IllegalArgumentException(
						"RespondentManager.updateLiveRespondent(): Could not store respondent. Survey " + surveyProxy
								.getSurveyId() + " is a child survey.");
			}

			if (log.isDebugEnabled()) {
				log.debug("RespondentManager.updateLiveRespondent() " + r.getRespondentId());
			}

			boolean wasInStore = r.isPersisted();
			long respondentId = r.getRespondentId();

			int isAlreadyPersisted = 0;
			String opName = "start";

			try {
				Survey2 survey = surveyProxy.getSurveyData();

				boolean opStarted = false;
				boolean storeOn = survey.getStorePageResponseOn();

				// A respondent who reached the end is always stored, even when page responses are
				// not stored for the survey.
				if (r.getNextQuestion() < 0) { // Keep store page responese flag in case the respondent reached end.
					storeOn = true;
					if (!r.isLocked() && !r.isStarted() && r.getFinishClicked()) {
						log.debug("RespondentManager.updateLiveRespondent() respondent " + r.getRespondentId() + " complete");
						opStarted = true;
					}
				}

				// Anonymous respondents are treated as complete on every store. This only takes
				// effect when storing happens.
				if (r.isAnonymous()) {
					opStarted = true;
				}

				if (log.isDebugEnabled())
					log.debug("RespondentManager.updateLiveRespondent() storeOn = " + storeOn);

				if (storeOn) {
					r.setAccessTime(TimeUtil.getLongTime());

					RespondentDB db = new RespondentDB();
					opName = "RespondentDB.store()";

					if (log.isDebugEnabled())
						log.debug("RespondentManager.updateLiveRespondent() call db store " + r.getRespondentId());

					// Record the invitee id unless invitations are fully anonymous
					long inviteeId = r.getInviteeId();
					if (0 < inviteeId && surveyProxy.getInvitationsAnonymity() != 2) {
						r.setAttribute("Invitee Id", inviteeId + "");
					}

					db.storeRespondent(r, survey);
					if (!wasInStore) {
						surveyProxy.incrementStoredRespondentCount();
						isAlreadyPersisted = 1;
					}
					if (r.isPersisted()) {
						opName = "updateInvitee()";
						if (log.isDebugEnabled()) {
							log.debug("RespondentManager.updateLiveRespondent() set resp id in Invitee " + r.getRespondentId());
						}
						updateInvitee(surveyProxy, r);
					}
					sendRespondentStoreEvent(surveyProxy, r, wasInStore, false);

					r.resetAnswered();

					// Completion handling comes after the store event and resetAnswered, and
					// eviction comes after the complete event. The recache then does nothing for a
					// completed respondent.
					if (opStarted) {
						if (log.isDebugEnabled())
							log.debug("RespondentManager.updateLiveRespondent() completed!, set completed date" + r.getRespondentId());

						r.setCompletedDate(TimeUtil.getLongTime());
						opName = "RespondentDB.updateInfo()";
						db.updateRespondentInfo(r);

						survey.incrementCompletedRespondentCount();
						survey.decrementInProgressRespondentCount();

						if (log.isDebugEnabled()) {
							log.debug("RespondentManager.updateLiveRespondent() removeRespondentFromCache" + r.getRespondentId());
						}

						sendRespondentCompleteEvent(surveyProxy, r);
						evictRespondentFromCache(r.getRespondentId());
					}

					recacheRespondent(r);
				}
			} catch(Exception e) {
				if (isAlreadyPersisted == 0 && !wasInStore) {
					if (r.isPersisted()) {
						surveyProxy.incrementStoredRespondentCount();
					}
				}
				if (e instanceof PersistenceException) {
					PersistenceException e1 = (PersistenceException) e;
					e1.addMethodCallTrace("RespondentManager.updateLiveRespondent(), respondentId = " +
							respondentId + ", current action = " + opName);
					throw e1;
				}
				throw new SurveyException("RespondentManager.updateLiveRespondent(): unable to update respondent " +
						respondentId + ", current action = " + opName + ":" + Utilities.getStackTraceAsString(e));
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * This method updates all the info columns of existing
	 * respondent without touching responses
	 *
	 * This method does not fires off the RespondentStoreEvent.
	 *
	 * @param r
	 *            Respondent
	 */
	public static void updateRespondentInfo(Respondent r) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("RespondentManager.updateRespondentInfo(): r = " + (r != null ? "" + r.getRespondentId() : "null"));
			}

			try {
				// Only a respondent that is already stored can have its info updated. The access
				// time is refreshed on every update.
				if (!r.isPersisted()) {
					throw new IllegalArgumentException("Can't update respondent info: respondent is not yet stored. Respondent id " + r.getRespondentId());
				}
				r.setAccessTime(TimeUtil.getLongTime());
				new RespondentDB().updateRespondentInfo(r);
			} catch(PersistenceException e) {
				e.addMethodCallTrace("RespondentManager.updateRespondentInfo()");
				throw e;
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public static boolean isRespondentActive(Respondent respondent) {
		if (respondent == null) {
			return false;
		}

		// Test respondents are flagged and panelist sign-up respondents are marked. A respondent
		// with either flag, or a null one, is not active.
		if (!respondent.isFlagged() && !respondent.isMarked()) {
			return true;
		}

		return false;
	}

	public static boolean isStored(Respondent r) throws PersistenceException {
		return new RespondentDB().isStored(r);
	}

	/**
	 * Increments the quota counters along the path which the respondent's
	 * answers follow in each quota tree of the survey.
	 * @param surveyProxy this is the survey for which quota counters are evaluated and updated
	 * @param respondent
	 */
	public void updateQuotaValues(SurveyProxy surveyProxy, Respondent respondent) throws ResponseException, PersistenceException {
		// The page list must not be null. handleEvent checks this before calling.
		QuestionGroupList pl = surveyProxy.getQuotaList();

		for (int i = 0; i < pl.size(); i++) {
			updateQuotaValue(pl.getGroup(i), surveyProxy, respondent);
		}
	}

	/**
	 *
	 * Checks quota for the current respondent. Follows the path which current
	 * respondent takes through the quota trees and returns true if a quota
	 * on this path has reached its limit, and false otherwise.
	 * @param surveyProxy this is the survey for which quota counters are evaluated
	 * @param respondent
	 * @return
	 */
	public static boolean checkQuotaReached(SurveyProxy surveyProxy, Respondent respondent) throws ResponseException, PersistenceException {
		QuestionGroupList pl = surveyProxy.getQuotaList();

		// A survey without quota pages never blocks a respondent.
		if (pl == null || pl.size() == 0) {
			return false;
		}

		for (int i = 0; i < pl.size(); i++) {
			if (isQuotaNodeReached(pl.getGroup(i), surveyProxy, respondent)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Recursively follows the options selected by the respondent down the quota tree.
	 * On a leaf node the quota value is incremented and an event is sent to notify
	 * other listeners of the updated quota count.
	 *
	 * @param group QuestionGroup
	 * @param surveyProxy SurveyProxy
	 * @param respondent Respondent
	 */
	private void updateQuotaValue(QuestionGroup group, SurveyProxy surveyProxy, Respondent respondent) throws ResponseException, PersistenceException {
		// check children
		QuestionGroupList g = group.getSubGroups();
		if (g != null && 0 != g.size()) {
			QuestionGroup _group = null;
			int qIndex = group.getGroupSize();
			Question question;
			Response response;
			try {
				question = surveyProxy.getQuestionAt(qIndex);
				response = respondent.loadResponse(qIndex, surveyProxy);
				// An unanswered question stops counting for this branch.
				if (response == null) {
					return;
				}
				IntegerList indexes = collectSelectedIndexes(response, question);

				for (int i = 0; i < indexes.size(); i++) {
					int value = indexes.get(i);
					int zeroValue = -1;
					// Rating values map to subgroups differently depending on the start level.
					// With start level 0, value v goes to subgroup v + 1, so 0 goes to 1 and -1
					// goes to 0. With any other start level, -1 goes to 0 and every other value
					// goes to subgroup v.
					if (question.getQuestionType() == Question.QUESTION_RATING) { // rating question
						QuestionRating qr = (QuestionRating) question;
						zeroValue = qr.getRatingStartLevel();
						if (zeroValue == 0) {
							_group = g.getGroup(value + 1);
						} else if (value == -1) {
							_group = g.getGroup(0);
						} else {
							_group = g.getGroup(value);
						}
					} else {
						_group = g.getGroup(value);
					}

					if (_group != null) {
						if (_group.getParentId() != -1) {
							// When several selected options lead to subgroups with the same
							// parent, only the first one is followed. A parent node is then
							// counted once per respondent, not once per option.
							boolean skip = false;
							for (int j = 0; j < i; j++) {
								QuestionGroup earlierGroup = g.getGroup(indexes.get(j));
								if (earlierGroup != null && earlierGroup.getParentId() == _group.getParentId()) {
									skip = true;
									break;
								}
							}
							if (skip) {
								continue;
							}
							// A subgroup whose parent id differs from its level is replaced by the
							// sibling at index parentId. The option then counts toward that shared
							// node, not its own.
							if (_group.getParentId() != _group.getLevel()) {
								_group = g.getGroup(_group.getParentId());
							}
						}

						updateQuotaValue(_group, surveyProxy, respondent);
					}
				}
			} catch(PersistenceException e) {
				e.addMethodCallTrace("RespondentManager.updateCurrentQuotaValues(): ");
				throw e;
			} catch(ResponseException e) {
				e.addMethodCallTrace("RespondentManager.updateCurrentQuotaValues(): ");
				throw e;
			}

			return;
		}

		// Nodes with a zero value here are not counted
		if (group.getDisplayOrder() == 0) {
			return;
		}

		// The leaf counter is the row number and its limit is the display order. This increment
		// happens before the event is sent, which is why handleEvent skips local quota events.
		group.setRowNumber(group.getRowNumber() + 1);

		QuotaValueUpdatedEvent e = new QuotaValueUpdatedEvent(null);
		e.setSurveyId(surveyProxy.getSurveyId());
		e.setQuotaId(group.getQuotaId());
		e.setChangeValue(+1);
		e.setLocal(true);
		EventBusManager.instance().send(e, 0, 13, surveyProxy.getSurveyId());
	}

	/**
	 * For current quota node level, the question is pulled out, response is
	 * pulled from current respondent. Then for each selected option, traversing to the next level, doing the same.
	 * If a reached quota is found, true is returned. Otherwise returns false.
	 *
	 * @param group QuestionGroup
	 * @param surveyProxy SurveyProxy
	 * @param respondent Respondent
	 * @return boolean - is current quota reached for the respondent.
	 */
	private static boolean isQuotaNodeReached(QuestionGroup group, SurveyProxy surveyProxy, Respondent respondent) throws ResponseException, PersistenceException {
		// check children
		QuestionGroupList g = group.getSubGroups();
		if (g != null && 0 != g.size()) {
			QuestionGroup _group = null;
			// The group size of a node with subgroups is used as the index of the question whose
			// answer picks the branch.
			int qIndex = group.getGroupSize();
			try {
				Response response = respondent.loadResponse(qIndex, surveyProxy);
				// An unanswered question means this branch cannot be reached.
				if (response == null) {
					return false;
				}

				Question question = surveyProxy.getQuestionAt(qIndex);
				IntegerList indexes = collectSelectedIndexes(response, question);

				for (int i = 0; i < indexes.size(); i++) {
					int value = indexes.get(i);
					int zeroValue = -1;
					// This mapping must stay identical to the one in updateQuotaValue, or the path
					// checked would differ from the path counted.
					if (question.getQuestionType() == Question.QUESTION_RATING) { // rating question
						QuestionRating qr = (QuestionRating) question;
						zeroValue = qr.getRatingStartLevel();
						if (zeroValue == 0) {
							_group = g.getGroup(value + 1);
						} else if (value == -1) {
							_group = g.getGroup(0);
						} else {
							_group = g.getGroup(value);
						}
					} else {
						_group = g.getGroup(value);
					}

					if (_group != null) {
						if (_group.getParentId() != -1) {
							if (_group.getParentId() != _group.getLevel()) {
								_group = g.getGroup(_group.getParentId());
							}
						}

						if (isQuotaNodeReached(_group, surveyProxy, respondent)) {
							return true;
						}
					}
				}
			} catch(ResponseException e) {
				e.addMethodCallTrace("RespondentManager.checkQuotaReached(): ");
				throw e;

			} catch(PersistenceException e) {
				e.addMethodCallTrace("RespondentManager.checkQuotaReached(): ");
				throw e;

			}

			return false;
		}

		// Nodes with a zero value here are never reached
		if (group.getDisplayOrder() == 0) {
			return false;
		}

		// A leaf is reached once its count meets or passes its limit. For example, limit 50 with
		// 50 counted returns true, and 49 counted returns false.
		if (group.getDisplayOrder() <= group.getRowNumber()) {
			return true;
		}

		return false;
	}

	/**
	 * Gets indexes of the selected options for the question
	 * @param response
	 * @param question
	 * @return
	 */
	private static IntegerList collectSelectedIndexes(Response response, Question question) {
		// Question types other than multiple choice, rating and dropdown give an empty key. Their
		// quota nodes are then neither counted nor reached.
		IntegerList indexes = new IntegerList();
		boolean[] values;
		switch(question.getQuestionType()) {

			case Question.QUESTION_MULTIPLE: // multiple choice question
				MultipleResponse multipleR = (MultipleResponse) response;
				values = multipleR.getOptionValues();
				for (int k = 0; k < values.length; k++) {
					if (values[k]) {
						indexes.add(k);
					}
				}

				break;

			case Question.QUESTION_RATING: // rating question
				values = null;
				RatingResponse rr = (RatingResponse) response;

				int value = rr.getRatingValue();
				// Rating values below -1 add nothing, so such a response follows no branch of the
				// quota tree.
				if (-1 <= value) {
					indexes.add(value);
				}

				break;

			case Question.QUESTION_DROPDOWN: // dropdown question
				DropdownResponse dropdownR = (DropdownResponse) response;
				Dropdown dropdown = ((QuestionDropdown) question).getDropdown();
				ArrayList list = dropdownR.getSelectedValues();
				// One index is added for every selected dropdown value, in list order.
				for (int i = 0; i < list.size(); i++) {
					indexes.add(dropdown.indexOfValue((String) list.get(i)));
				}

				break;

		}

		return indexes;
	}

	private static Respondent createNewRespondent(SurveyProxy surveyProxy, long respondentId, boolean hasBranch) {
		// A survey that is not loaded is rejected with IllegalArgumentException.
		// persistRespondent, loadRespondent and the live store methods do the same.
		if (!surveyProxy.isLoaded()) {
			throw new IllegalArgumentException("RespondentManager.getRespondent(): Could not get a new respondent. Survey "+surveyProxy.getSurveyId()+" is a child survey.");
		}
		Survey2 survey = surveyProxy.getSurveyData();

		Respondent r = new Respondent(respondentId, survey);

		r.setAccessTime(TimeUtil.getLongTime());
		// Every new respondent is cached before it is returned, even if it is never stored.
		CacheManager.putRespondent(r);

		return r;
	}

	/**
	 * Non-blocking method for deleting respondents
	 * 1. Removes all cached respondents of the survey.
	 *
	 * 2. Copies current survey into the respondent trash folder of the user.
	 *    Copied survey gets attributes describing the deletion.
	 *
	 * 3. Starts a TrashRespondentsThread for the actual delete.
	 *
	 * @param user
	 *            User2
	 * @param realSurveyProxy
	 *            SurveyProxy
	 * @param deleteMode
	 *            int
	 */
	private static void deleteRespondents(User2 user, SurveyProxy realSurveyProxy, int deleteMode) {
		try {
			long surveyId = realSurveyProxy.getSurveyId();
			if (!SurveyManager2.hasSurveyAccess(user, surveyId, 7)) {
				throw new SurveySecurityException();
			}

			if (realSurveyProxy.getInProgressRespondentCount() == 0 && realSurveyProxy.getStoredRespondentCount() == 0) {
				log.debug("RespondentManager.deleteRespondents():  there are no respondents, return");
				return;
			}

			// When deleting only incomplete respondents, nothing is done if none are in progress
			// and every stored one is complete.
			if (deleteMode == 2
					&& realSurveyProxy.getInProgressRespondentCount() == 0
					&& realSurveyProxy.getStoredRespondentCount() == realSurveyProxy.getCompletedRespondentCount()) {
				log.debug("RespondentManager.deleteRespondents():  there are no incomplete respondents, return");
				return;
			}

			SurveyProxy specialSurveyProxy;
			User2 specialUser;

			specialUser = UserManager.createSpecialUser(-2, user.getPreferences().getLanguage());
			/**
			 * Lock the original survey with special user lock.
			 */
			specialSurveyProxy = SurveyManager2.lockSurveyForRespondentDeletion(user, -2, realSurveyProxy);

			try {
				log.debug("RespondentManager.deleteRespondents():  remove respondents from cache for survey " + surveyId);
				CacheManager.removeSurveyRespondents(surveyId);

				// The in-progress count is reset because every cached respondent of the survey was
				// just dropped.
				realSurveyProxy.setInProgressRespondentCount(0);

				// clean cache of other cluster members
				if(SystemGlobals.hasEnterpriseFeatures()) {
					ClusterMember.getInstance().sendRemoveRespondentsFromCache(surveyId);

				    QuestionGroupList pl = realSurveyProxy.getQuotaList();
				    if (pl != null && 0 < pl.size()) {
						ClusterMember.getInstance().sendRecalculateQuota(surveyId);
					}
				}

				// Counts are checked again after the cache purge, since only stored respondents
				// need a trash copy and a thread.
				if (realSurveyProxy.getStoredRespondentCount() == 0) {
					log.debug("RespondentManager.deleteRespondents():  there are no stored respondents, release lock and return");
					specialSurveyProxy.releaseLock();
					return;
				}

				if (deleteMode == 2 &&
						realSurveyProxy.getStoredRespondentCount() == realSurveyProxy.getCompletedRespondentCount()) {
					log.debug("RespondentManager.deleteRespondents():  cached respondents are removed, "
							+ "there are no incomplete respondents persisted, release lock and return");
					specialSurveyProxy.releaseLock();
					return;
				}

				log.debug("RespondentManager.deleteRespondents():  lock survey by the system");
				long elementId = RespondentManager.getRespondentTrashFolder(user.getLogin());

				log.debug("RespondentManager.deleteRespondents():  copy survey");

				SurveyProxy trashSurveyProxy = SurveyManager2.copySurvey(specialUser, surveyId,
																		 elementId,
																		 realSurveyProxy.getSurveyName(),
																		 3,
																		 false,
																		 6);

				log.debug("RespondentManager.deleteRespondents():  set trash survey attributes");
				// These attributes record who deleted, when, from which survey and in which mode
				// (1 all, 2 incomplete) on the trash copy.
				trashSurveyProxy.setAttribute("deletedBy", user.getLogin());
				trashSurveyProxy.setAttribute("deletedDate", "" + TimeUtil.getLongTime());
				trashSurveyProxy.setAttribute("originalSurveyId", "" + surveyId);
				trashSurveyProxy.setAttribute("deletionType", "" + deleteMode);
				SurveyManager2.updateSurvey(specialUser, trashSurveyProxy);

				log.debug("RespondentManager.deleteRespondents():  start trash respondents thread");

				// The pre-delete event is sent before the thread starts, so listeners run before
				// any respondent is removed.
				sendPreDeleteEvent(user, surveyId, deleteMode);

			    new TrashRespondentsThread(user, specialSurveyProxy, trashSurveyProxy, deleteMode).start();

			} catch(Throwable e) {
				log.debug("RespondentManager.deleteRespondents():  error has occurred, release system lock");
				specialSurveyProxy.releaseLock();

				// Any failure, including one from the thread start, releases the lock and is
				// rethrown with the stack trace as its message.
				throw new SurveyException(Utilities.getStackTraceAsString(e));
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	/** Refuses a respondent of another survey than the one asked for. */
	private static void checkSurvey(Respondent respondent, SurveyProxy surveyProxy) {
		if (respondent.getSurveyId() != surveyProxy.getSurveyId()) {
			throw new IllegalArgumentException("Requested respondent " + respondent.getRespondentId() +
											   " not found for survey " + surveyProxy.getSurveyId() +
											   ". The respondent must have been relocated or deleted.");
		}
	}

	private static Respondent loadRespondent(long respondentId, SurveyProxy surveyProxy, boolean prepareBranch, boolean countInProgress) {
		try {
			if(!surveyProxy.isLoaded()) {
				throw new IllegalArgumentException("RespondentManager.getRespondent(): Could not get respondent. Survey "+surveyProxy.getSurveyId()+" is a child survey.");
			}
			Survey2 survey = surveyProxy.getSurveyData();

			Respondent respondent = CacheManager.getRespondentById(respondentId);

			try {
				if(respondent == null) {
					RespondentDB rDB = new RespondentDB();
					if (log.isDebugEnabled()) {
						log.debug("RespondentManager.getRespondent(): load respondent " + respondentId + " from database..");
					}

					respondent = rDB.loadRespondent(survey, respondentId, prepareBranch);

					if(respondent == null) { // no respondent object is found
						if (log.isDebugEnabled()) {
							log.debug("RespondentManager.getRespondent(): respondent " + respondentId +
									  " was not found in deb. Exiting.");
						}
						return null;
					}
					if (log.isDebugEnabled()) {
						log.debug("RespondentManager.getRespondent(): respondent survey id=" +
								  respondent.getSurveyId() + ", surveyProxy surveyId=" + surveyProxy.getSurveyId());
					}

					// A record found under this id but belonging to another survey is rejected,
					// not returned.
					checkSurvey(respondent, surveyProxy);

					// Branches are prepared only for incomplete respondents.
					if(prepareBranch && respondent.getCompletedDate() == 0)
					{
						try
						{
							BranchEngine.prepareBranch(surveyProxy,	respondent);
						}
						catch(BranchException e)
						{
							log.error("RespondentManager.getRespondent(): BranchEngine.prepareBranch() failed: " + e.getMessage() + ", respondentId: " +
									  respondent.getRespondentId() + ", survey: " + survey.getSurveyId());
							e.addMethodCallTrace("RespondentManager.getRespondent()");
							// A branch failure is reported as a PersistenceException, so callers
							// handle a single failure type.
							throw new PersistenceException(2, "BranchException, throwing PersistenceException.");
						}

					}

					// The respondent is cached only after the survey check and branch preparation
					// succeed.
					CacheManager.putRespondent(respondent);
					if (respondent.getCompletedDate() == 0 && countInProgress) {
						surveyProxy.incrementInProgressRespondentCount();
					}
				}
				else {
					checkSurvey(respondent, surveyProxy);
					// On a cache hit, responses are loaded only when a branch is wanted. A skipped
					// respondent is never loaded.
					if (prepareBranch && !respondent.isSkipped()) {
						respondent.loadAllResponses(surveyProxy);
					}

					if (respondent.getCompletedDate() == 0) {
						if (countInProgress) {
							// The in-progress count is raised on a cache hit only for a respondent loaded
							// through getOrLoadRespondent. That flag is cleared just below, so
							// this happens once.
							if (respondent.isPartial()) {
								surveyProxy.incrementInProgressRespondentCount();

							}
						}
					}
				}
			}
			catch(PersistenceException e)
			{
				e.addMethodCallTrace("RespondentManager.getRespondent()");
				throw e;
			}
			catch(ResponseException e)
			{
				e.addMethodCallTrace("RespondentManager.getRespondent()");
				throw e;
			}

			if(respondent != null)
			{
				respondent.touch();
				// Every load through this method clears the partial flag, including a respondent
				// marked partial earlier.
				respondent.setPartial(false);
			}

			return respondent;
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * This method updates the Invitee object. Invitee id must be present in respondent object.
	 * If not, this method does nothing.
	 * The respondent id is set in the invitee object, or -1 if invitations are fully anonymous.
	 * @param surveyProxy
	 * @param respondent
	 */
	private static void updateInvitee(SurveyProxy surveyProxy, Respondent respondent) {
		long inviteeId = respondent.getInviteeId();

		if (inviteeId <= 0) {
			return;
		}

		Invitee inv = Invitation.getInvitee(inviteeId);
		if (inv == null) {
			return;
		}

		// If option was set to isAnonymous for respondents when it is stored respondent Id it was set to -1.
		// Otherwise the field is set to respondentId
		if (surveyProxy.getInvitationsAnonymity() == 2) {
			inv.setRespondentId(-1);
		} else {
			inv.setRespondentId(respondent.getRespondentId());

			respondent.setAttribute("Invitee Id", inv.getInviteeId() + "");
		}

		Invitation.updateInvitee(inv);
		if (log.isDebugEnabled()) {
			log.debug("RespondentManager.updateInvitee(): invitee " + inv.getInviteeId() + ", set respondentId " + respondent.getRespondentId());
		}
	}

	private static long getRespondentTrashFolder(String login) {
		User2 specialUser = SystemGlobals.getSystemUser();
		try {
			// user trash folders are children of folder -4; 0 means no such folder
			long parentId = SurveyManager2.getSurveyFolder(specialUser, -4L).getChildId(login);
			SurveyFolder f = null;
			if (parentId == 0) {
				log.info("Create trash folder for user "+login);
				f = SurveyManager2.createSurveyFolder(specialUser, -4L, login, null, 0);
				parentId = f.getId();
			} else {
				f = SurveyManager2.getSurveyFolder(specialUser, parentId);
			}

			long trashId = f.getChildId("respondents");
			if (trashId == 0) {
				log.info("Create respondent trash folder for user "+login);
				f = SurveyManager2.createSurveyFolder(specialUser, f.getId(), "respondents", null, 0);
				trashId = f.getId();
			}
			return trashId;
		} catch(Exception e) {
			Utilities.logException(null, e, "RespondentManager.getRespondentTrashFolder() create trash folder for user "+login);
			// On any failure the trash copy falls back to folder -4 itself.
			return -4L;
		}
	}

	public static String getCacheDump() {
		Object[] keys = CacheManager.getRespondentKeys().keySet().toArray();
		StringBuffer sb = new StringBuffer();
		sb.append("-------- Respondents in the cache ----------\n");

		for (int i = 0; i < keys.length; i++) {
			// Cache keys are respondent ids stored as strings.
			long r = Long.parseLong((String) keys[i]);
			// A respondent may leave the cache after the keys are read, and those are skipped.
			if (!CacheManager.isRespondentCached(r)) {
				continue;
			}
			final Respondent respondent = CacheManager.getRespondentById(r);
			sb.append("\nRespondent "+respondent.getRespondentId());
			sb.append("\n\t- loadedByAdmin="+respondent.isPartial());
			sb.append("\n\t- storeAttempt="+respondent.getPageCount());
			sb.append("\n\t- isPersisted="+respondent.isPersisted());
			sb.append("\n\t- completedDate="+respondent.getCompletedDate());
		}
		sb.append("\n------------------------------------------");

		return sb.toString();
	}

	/**
	 * NOTIFY EVENT LISTENERS
	 */
	private static void sendRespondentStoreEvent(SurveyProxy surveyProxy, Respondent respondent, boolean wasInStore, boolean wasOnClientSide) {
		RespondentStoreEvent ev = new RespondentStoreEvent(null);
		ev.setSurveyId(surveyProxy.getSurveyId());
		ev.setRespondentId(respondent.getRespondentId());
		ev.setWasFullyStored(wasOnClientSide);
		ev.setInitialStore(!wasInStore);
		EventBusManager bm = EventBusManager.instance();
		bm.send(ev, 0, 2, surveyProxy.getSurveyId());
	}

	/**
	 * This is pre-delete event for listeners
	 */
	private static void sendPreDeleteEvent(User2 user, long surveyId, int deleteType) {
		PreDeleteRespondentsEvent ev = new PreDeleteRespondentsEvent(null);
		ev.setUserId(user.getUserId());
		ev.setSurveyId(surveyId);
		ev.setDeletionType(deleteType);
		EventBusManager.instance().send(ev, 4, 3, surveyId);
	}

	private static void sendNewRespondentEvent(SurveyProxy surveyProxy, Respondent respondent) {
		NewRespondentEvent ev = new NewRespondentEvent(null);
		ev.setSurveyId(surveyProxy.getSurveyId());
		ev.setRespondentId(respondent.getRespondentId());
		EventBusManager bm = EventBusManager.instance();
		bm.send(ev, 0, 1, surveyProxy.getSurveyId());
	}

	private static void sendRespondentCompleteEvent(SurveyProxy surveyProxy, Respondent respondent) {
		RespondentCompleteEvent ev = new RespondentCompleteEvent(null);
		ev.setSurveyId(surveyProxy.getSurveyId());
		ev.setRespondentId(respondent.getRespondentId());
		EventBusManager bm = EventBusManager.instance();
		bm.send(ev, 0, 3, surveyProxy.getSurveyId());
	}

	private static void recacheRespondent(Respondent r) {

		// Only respondents still in the cache are updated. An evicted respondent is not put back.
		if (CacheManager.isRespondentCached(r.getRespondentId())) {
			if (log.isDebugEnabled()) {
				log.debug("RespondentManager.recacheRespondent() send event to all other members. r: " + r.getRespondentId());
			}

			CacheManager.updateRespondent(r);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable leaves unchanged,
		// checked or not, without being declared. The RuntimeException return type only lets
		// callers write "throw rethrow(t)" so the compiler sees the branch end. This method never
		// returns normally.
		throw (T) thrown;
	}

}
