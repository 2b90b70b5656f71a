package com.bridalix.survey.business;

import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.NewRespondentEvent;
import com.bridalix.survey.event.events.PreDeleteRespondentsEvent;
import com.bridalix.survey.event.events.RespondentCompleteEvent;
import com.bridalix.survey.event.events.RespondentDataFoundEvent;
import com.bridalix.survey.event.events.RespondentStoreEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.RandomTextGenerator;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import db.DataAccessException;
import exception.SurveyException;
import app.survey.store.RespondentDao;
import app.survey.store.SequenceIdAllocator;
import strings.StringTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Creates, loads, stores and deletes survey respondents. Active interviews are kept
 * in the {@link CacheRegistry}.
 */
public class RespondentManager
{
    private static final int MAX_BATCH = 5;
    static final Logger LOG = Logger.getLogger(StringTable.get(232912));
    /**
     * Created eagerly. Every operation is static, and the instance holds no state.
     */
    private static RespondentManager instance = new RespondentManager();

  
    /**
     * Gives the singleton instance.
     * @return RespondentManager the single instance
     */
    public static RespondentManager getInstance()
    {
        return instance;
    }


    /**
     * Asks a new sequential identifier for a respondent.
     * @return long the new sequence number
     * @throws DataAccessException when allocating the id fails
     */
    public static long nextRespondentId()
        throws DataAccessException
    {
        return SequenceIdAllocator.nextId(13);
    }
   
    /**
     * Creates a new respondent with a newly allocated id and no save time or elapsed time.
     * @param survey Survey to create respondent for
     * @return Interview as a new instance
     * @throws SurveyLockedException when survey is locked
     */
    public static Interview createInterview(Survey survey)
        throws SurveyLockedException, DataAccessException
    {
        long id = nextRespondentId();
        return createInterview(survey, id, 0, 0L);
    }

    /**
     * Creates a new respondent with the given id, save time and elapsed time and fires
     * a {@link NewRespondentEvent}.
     * @param survey Survey to create respondent for
     * @return Interview as a new instance
     * @throws IllegalArgumentException if survey is not locked
     * @throws SurveyLockedException when survey is locked for the user
     */
    public static Interview createInterview(Survey survey, long id, long saveTime, long elapsed)
        throws SurveyLockedException, IllegalArgumentException
    {
        // A survey locked for the user gives SurveyLockedException here. One for which
        // isLockedByOther is false gives IllegalArgumentException in newInterview.
        if (survey.isLockedForUser())
            throw new SurveyLockedException();
        Interview resp = newInterview(survey, id, false);
        resp.setSaveTime(saveTime);
        resp.setElapsed(elapsed);

        // The interview is already in the cache when the event is sent.
        fireNewRespondentEvent(survey, resp);
        survey.clearTags();
        LOG.debug(StringTable.get(237263) + id);
        return resp;
    }

    /**
     * Creates a new interview that is marked as timed out.
     * @param survey Survey associated to the session
     * @param id respondent id
     * @return the new interview
     * @throws IllegalArgumentException when survey is not locked
     */
    public static Interview startInterview(Survey survey, long id)
        throws SurveyLockedException, IllegalArgumentException
    {
        // Unlike createInterview, there is no SurveyLockedException check and no
        // NewRespondentEvent here.
        Interview interview = newInterview(survey, id, false);
        interview.setTimedOut(true);
        LOG.debug(StringTable.get(237178) + id);
        return interview;
    }

  
    /**
     * Creates a new interview that is marked as flagged.
     * @param survey Survey to build view
     * @param id long
     * @return a new flagged interview
     * @throws IllegalArgumentException if survey is not locked
     */
    public static Interview flagInterview(
            Survey survey, long id)
        throws SurveyLockedException, IllegalArgumentException
    {
        Interview answer = newInterview(survey, id, false);
        answer.setFlagged(true);
        LOG.debug(StringTable.get(237083) + id);
        return answer;
    }

 

    /**
     * Builds a label for the survey.
     * @return the given survey's label as string
     */
    public static String getSurveyLabel(Survey session)
    {
        return Utilities.formatLabel(session.getId(), session.getName());
    }

  
    /**
     * Gets one respondent from the cache or the database.
     * @param survey Survey of the respondent
     * @param id respondent id
     * @return Interview, or null if not found
     * @throws IllegalArgumentException if survey is not locked
     * @throws DataAccessException if accessing the database fails
     * @throws PipingException when piping fails
     */
    public static Interview loadInterview(Survey session, long id, boolean processEnd)
        throws DataAccessException, PipingException
    {
         // Passes addTracker true, so loading a respondent that has not started clears the
         // survey's tags.
         return resolveInterview(id, session, processEnd, true);
    }

    /**
     * Gets one respondent from the cache, or loads it from the database and marks it as ended.
     *
     * @param session survey to get respondent for
     * @param id respondent id
     * @param processEnd if ending is processed
     * @return the interview, or null if not found
     * @throws DataAccessException if loading fails
     * @throws PipingException when piping fails
     */
    public static Interview getOrLoadInterview(
            Survey session, long id, boolean processEnd)
        throws DataAccessException, PipingException
    {
        // A cache hit skips resolveInterview entirely: there is no lock check, and the cached
        // interview's ended flag is left as it is.
        Interview result = findCachedInterview(id);
        if ((result == null))
        {
            result = resolveInterview(id, session, processEnd, false);
            if (result == null)
                return null;
            // Set after resolveInterview has cleared the flag, so only interviews loaded here end
            // up marked as ended.
            result.setEnded(true);
        }

        // Runs for cached and loaded interviews alike, whatever processEnd is, unless the
        // interview is being reviewed.
        if (!result.getReviewing())
            result.process(session);
        result.resetTimer();
        return result;
    }
   

    /**
     * Finds a cached interview without going to the database.
     * @param id interview's id
     * @return interview if found
     */
    public static Interview findCachedInterview(long id)
    {
        return CacheRegistry.getList(id);
    }

    /**
     * Loads a respondent from the database, or creates a new instance if it is not found there.
     * @param session Survey
     * @param id long
     * @throws DataAccessException if loading fails
     */
    public static Interview fetchInterview(Survey session, long id)
        throws DataAccessException
    {
        try
        {
            // Neither checks the survey id of the loaded respondent nor adds it to the cache. The
            // result is never null.
            Interview recovered = (new RespondentDao()).loadRespondent(
                session.getTarget(), id, true);
            if (recovered == null)
                recovered = new Interview(id, session.getTarget());
            return recovered;
        }
        catch(DataAccessException ae)
        {
            ae.appendDetail(StringTable.get(237040));
            throw ae;
        }
    }

   
    /**
     * Lists the respondent ids of a survey.
     * @param user User asking for the list
     * @param surveyId long
     * @param filtered passed on to the database query
     * @return a LongList of respondent ids
     * @throws DataAccessException if operation fails
     * @throws PermissionException if the user has no access to the survey
     */
    public static LongList listRespondentIds(
            User user, long surveyId, boolean filtered)
        throws DataAccessException, PermissionException
    {
        if (!SurveyManager.hasPermission(user, surveyId, 11))
        {
            throw new PermissionException(StringTable.get(236869) +
                user.getLogin() + StringTable.get(85691) +
                surveyId);
        }
        try
        {
            return (new RespondentDao()).listAllRespondentIds(surveyId, filtered);
        }
        catch(DataAccessException ae)
        {
            ae.appendDetail(StringTable.get(236918));
            throw ae;
        }
    }

    /**
     * Lists the respondents of a survey.
     * @param user User asking for the list
     * @param surveyId long
     * @param start of the target interval
     * @param count of interviews to include in the list
     * @throws DataAccessException if operation fails
     * @throws PermissionException if the user has no access to the survey
     */
    public static ArrayList listRespondents(
            User user, long surveyId, int start, int count)
        throws DataAccessException, PermissionException
    {
        if (!SurveyManager.hasPermission(user, surveyId, 11))
        {
            throw new PermissionException(StringTable.get(236955) +
                user.getLogin() + StringTable.get(85691) +
                surveyId);
        }
        try
        {
            // A survey height of 0 asks the database for a sorted list.
            boolean sorted = (SurveyManager.getSurvey(user, surveyId).getHeight() == 0);
            return (new RespondentDao()).listRespondents(
                surveyId, start, count, sorted);
        }
        catch(DataAccessException ae)
        {
            ae.appendDetail(StringTable.get(237001));
            throw ae;
        }
    }

    /**
     * Deletes all respondents in the background with deletion type 1 and returns once the thread
     * has started or nothing needs deleting.
     */
    public static void purgeSurvey(User reader, Survey surveys)
        throws DataAccessException, PermissionException,
        SurveyLockedException, SurveyException
    {
        LOG.debug(StringTable.get(236828));
        scheduleDeletion(reader, surveys, 1);
    }

    /**
     * Same as purgeSurvey with deletion type 2, which also returns early when the survey's session
     * start equals its number.
     */
    public static void resetSurvey(User reader, Survey survey)
        throws PermissionException, DataAccessException, SurveyLockedException, SurveyException
    {
        LOG.debug(StringTable.get(236780));
        scheduleDeletion(reader, survey, 2);
    }


    /**
     * Removes the given interview from the cache.
     * @param sessionId long
     */
    public static void clearCachedList(long sessionId)
    {
        CacheRegistry.removeList(sessionId);
    }

    /**
     * Deletes one respondent of a survey, including its files.
     * @param session Survey of the respondent
     * @param id long
     * @throws DataAccessException if database transaction fails
     * @throws PipingException when piping fails
     * @throws PermissionException if the user has no access to the survey
     */
    public static void deleteRespondent(
            User user, Survey session, long id)
        throws DataAccessException, PipingException, PermissionException
    {
        if (!SurveyManager.hasPermission(user, session.getId(), 7))
        {
            throw new PermissionException(StringTable.get(236571) +
                user.getLogin() + StringTable.get(85691) +
                session.getId());
        }
        try
        {
            Interview resp2 = resolveInterview(id, session, true, false);
            if (resp2 == null)
                return;

            // Removed from the cache before the responses are replaced, so later lookups load from
            // the database.
            clearCachedList(id);
            (new RespondentDao()).replaceResponses(
                resp2, session);

            SurveyManager.clearCache(session.getTarget());
            // A started respondent (start time above 0) clears the survey's pages, otherwise its
            // answers.
            if (resp2.getStartedAt() > 0)
                session.clearPages();
            else
                session.clearAnswers();
            session.resetState();

            // Files live under the data path, two fixed folder names, the survey id and the
            // respondent id. A directory that cannot be deleted is only logged, and the database
            // change is kept.
            File dir = new File(SystemGlobals.getDataPath());
            dir = new File(dir, StringTable.get(1783));
            dir = new File(dir, StringTable.get(236623));
            dir = new File(dir, session.getId() + "");
            dir = new File(dir, id + "");
            if (!Utilities.deleteDirectory(dir))
                LOG.warn(StringTable.get(236631) + dir.getAbsolutePath() + StringTable.get(236714));
        }
        catch(DataAccessException ae)
        {
            ae.appendDetail(StringTable.get(236743));
            throw ae;
        }
        catch(PipingException ce)
        {
            ce.appendDetail(StringTable.get(236743));
            throw ce;
        }
    }


    /**
     * Saves the state of an unfinished interview with a new random access code.
     * @param s Survey of the interview
     * @param r Interview to store
     * @throws DataAccessException if write fails
     */
    public static void saveRespondentState(
            Survey s, Interview r)
        throws DataAccessException
    {
        try
        {
            // A nonzero start time is reset to 0 and the survey's pages cleared, so the saved
            // interview reads as not started when loaded again.
            if (r.getStartedAt() != 0)
            {
                r.setStartedAt(0);
                s.clearPages();
            }
            // Every save issues a new five-character access code, replacing the previous one.
            r.setAccessCode(RandomTextGenerator.generate(5));
            // updateRespondent throws IllegalArgumentException for an unmodified interview, and
            // that exception passes through this catch unchanged.
            updateRespondent(r);
        }
        catch(DataAccessException ae)
        {
            ae.appendDetail(StringTable.get(236534));
            throw ae;
        }
    }

    /**
     * Fires a {@link com.bridalix.survey.event.events.RespondentDataFoundEvent
     * RespondentDataFoundEvent} for the given respondent.
     */
    public static void notifyDataFound(long id, Survey session)
    {
        RespondentDataFoundEvent event = new RespondentDataFoundEvent(null);
        event.setSurveyId(session.getId());
        event.setRespondentId(id);
        EventBusManager.instance().send(event, 0, 4, session.getId());
    }

    /**
     * Saves the interview's record to the database.
     * @param s Survey of the interview
     * @param r Interview instance about to be stored to the database
     * @throws DataAccessException if write fails
     * @throws IllegalArgumentException when the survey is not locked
     */
    public static void saveRespondentRecord(
            Survey s, Interview r)
        throws DataAccessException
    {
        // Checked before any database access, so an unlocked survey never reaches the DAO.
        if (!s.isLockedByOther())
            throw new IllegalArgumentException(StringTable.get(236425) +
                    s.getId() + StringTable.get(233483));
        try
        {
            Survey2 surveyData = s.getTarget();
            RespondentDao dao = new RespondentDao();
            dao.saveRespondent(r, surveyData);
        }
        catch(DataAccessException ae)
        {
            ae.appendDetail(StringTable.get(236498));
            throw ae;
        }
    }
   
    /**
     * Stores the given respondent. If the interview has just been finished, it is also
     * marked as completed and removed from the cache.
     * @param s Survey of the respondent
     * @param id respondent id
     * @throws IllegalArgumentException if survey is not locked
     * @throws SurveyException if storing fails
     */
    public static void finishRespondent(Survey s, long id)
        throws SurveyException
    {
        if (!s.isLockedByOther())
        {
            throw new IllegalArgumentException(
                StringTable.get(236174) + s.getId() +
                StringTable.get(233483));
        }

        boolean complete = false;
        Interview r = null;
        boolean modified = false;
        boolean dataSaved = false;
        try
        {
            // A respondent that is not found leaves r null. The next call then throws, and the
            // catch below reports it as a SurveyException without touching r.
            r = resolveInterview(id, s, false, false);
            r.resetTimer();
            // Counts as newly complete only when the last index is below 0 and the interview is
            // finished, not yet completed and not in add mode.
            if (r.getLastIndex() < 0)
            {
                if (!r.getCompleted() && !r.getAddMode())
                {
                    if (r.getFinished())
                        complete = true;
                }
            }
            // Read before the save, so the store event and the error path see the value from
            // before saving.
            modified = r.getModified();
            RespondentDao dao = new RespondentDao();
            // Rechecks the lock and saves the record whether or not the interview is complete.
            saveRespondentRecord(s, r);
            if (!modified)
            {
                s.clearSkips();
                dataSaved = true;
            }
            // Completion stamps the start time, updates the record, clears flags and answers,
            // fires the complete event and drops the interview from the cache, in that order.
            if (complete)
            {
                r.setStartedAt(SystemClock.getCurrentTime());
                dao.updateRespondentRecord(r);
                s.clearFlags();
                s.clearAnswers();
                fireCompleteEvent(s, r);
                clearCachedList(id);
            }
            if (r.getModified())
                linkInvitee(s, r);
            
            fireStoreEvent(s, r, modified, true);
            r.resetRange();
            // A completed interview was removed from the cache above, so it is not refreshed here.
            evictIfCached(r);
        }
        catch(PipingException ce)
        {
            // Caught before the general handler, so a piping failure neither clears skips nor
            // stops the interview.
            throw new PipingException(
                StringTable.get(236251) + id +
                StringTable.get(236296) +
                Utilities.getStackTraceAsString(ce));
        }
        catch(Exception ex)
        {
            // On failure, skips are cleared only if the save had not cleared them and the
            // interview went from unmodified to modified.
            if (!dataSaved && r != null && !modified && r.getModified())
                s.clearSkips();
            // Any failure other than piping stops the interview.
            if (r != null)
                r.stop();
            if (ex instanceof DataAccessException)
            {
                DataAccessException ae = (DataAccessException) ex;
                ae.appendDetail(
                    StringTable.get(236299) +
                    id);
                throw ae;
            }
            else
            {
                throw new SurveyException(
                    StringTable.get(236356) + id +
                    StringTable.get(186523) +
                    Utilities.getStackTraceAsString(ex));
            }
        }
    }
    
    /**
     * Stores the interview if the survey requires it or the interview has reached its end.
     * An interview that has just been finished is also marked as completed and removed from the cache.
     * @param r Interview to store into the database
     * @param s Survey owning the session
     * @throws SurveyException if storing fails
     * @throws IllegalArgumentException if survey is not locked
     */
    public static void storeRespondent(Interview r, Survey s)
        throws IllegalArgumentException, SurveyException
    {
        if (!s.isLockedByOther())
        {
            throw new IllegalArgumentException(
                StringTable.get(235477) + s.getId() +
                StringTable.get(233483));
        }
        LOG.debug(StringTable.get(235555) + r.getInterviewId() );
        boolean saved = false;
        boolean modified = r.getModified();
        long id = r.getInterviewId();

        // describes the current step for the error message
        String phase = StringTable.get(88229);
        try
        {
            Survey2 surveyData = s.getTarget();
            boolean newSubmit = false;
            // Starts from the survey's done state, and a negative last index forces it true. When
            // it stays false, nothing below runs and nothing is stored.
            boolean complete = surveyData.isDone();
            if (r.getLastIndex() < 0)
            {
                complete = true;
                if (!r.getCompleted() && !r.getAddMode())
                {
                    if (r.getFinished())
                    {
                        LOG.debug(StringTable.get(235597) + r.getInterviewId() + StringTable.get(235650));
                        newSubmit = true;
                    }
                }
            }

            LOG.debug(StringTable.get(235660) + complete);
            if (complete)
            {
                r.setTimerStart(SystemClock.getCurrentTime());
                RespondentDao dao = new RespondentDao();
                // Each step sets phase first, so an error message names the step that failed.
                phase = StringTable.get(235712);
                LOG.debug(StringTable.get(235733));
                dao.saveRespondent(r, surveyData);
               
                if (!modified)
                {
                    s.clearSkips();
                    saved = true;
                }
                if (r.getModified())
                {
                    phase = StringTable.get(235789);
                    LOG.debug(StringTable.get(235805));
                    linkInvitee(s, r);
                }

                // Passes wasDraft false where finishRespondent passes true. Both pass the modified
                // value from before the save.
                fireStoreEvent(s, r, modified, false);
                r.resetRange();
                
                // Only a newly finished submission updates the survey's counters, fires the
                // complete event and leaves the cache.
                if (newSubmit)
                {
                    LOG.debug(StringTable.get(235860));
                    r.setStartedAt(SystemClock.getCurrentTime());
                    phase = StringTable.get(235932);
                    dao.updateRespondentRecord(r);
                    surveyData.incrementStatus();

                    surveyData.decrementCounter();
                    LOG.debug(StringTable.get(235958));
                    fireCompleteEvent(s, r);
                    clearCachedList(r.getInterviewId());
                }
                // A new submission was removed from the cache above and is not refreshed. Other
                // interviews still in the cache are refreshed with the stored copy.
                evictIfCached(r);
            }
        }
        catch(Exception ex2)
        {
            // Same skip-clearing rule as in finishRespondent, but here the interview is not
            // stopped on failure.
            if (!saved && !modified && r.getModified())
                s.clearSkips();
            if (ex2 instanceof DataAccessException)
            {
                DataAccessException ae = (DataAccessException) ex2;
                ae.appendDetail(
                    StringTable.get(236025) + id +
                    StringTable.get(236083) +
                    phase);
                throw ae;
            }
            else
            {
                throw new SurveyException(
                    StringTable.get(236103) + id +
                    StringTable.get(236083) +
                    phase + StringTable.get(1718) +
                    Utilities.getStackTraceAsString(ex2));
            }
        }
    }
   

    /**
     * Updates the record of a modified interview and its time stamp.
     * @param interview Interview instance
     * @throws DataAccessException if saving fails
     * @throws IllegalArgumentException if the interview is not modified
     */
    public static void updateRespondent(Interview interview)
        throws DataAccessException
    {
        try
        {
            // Callers must mark the interview modified first. This IllegalArgumentException is not
            // wrapped by the catch below.
            if (!interview.getModified())
            {
                throw new IllegalArgumentException(
                    StringTable.get(235361) + interview.getInterviewId());
            }
            // Set to now before writing, so the stored time stamp is the time of this update.
            interview.setTimerStart(SystemClock.getCurrentTime());
            new RespondentDao().updateRespondentRecord(interview);
        }
        catch(DataAccessException ae)
        {
            ae.appendDetail(StringTable.get(235436));
            throw ae;
        }
    }


    /**
     * Tells if the interview is neither timed out nor flagged.
     * @param ip Interview to ask (may be null)
     * @return <i>true</i> if the interview is live
     */
    public static boolean isLiveInterview(Interview ip)
    {
        if (ip == null)
            return false;
        if (ip.getTimedOut() || ip.getFlagged())
            return false;
        return true;
    }

    /**
     * Creates a new interview and adds it to the cache.
     * @param survey Survey of the interview
     * @param id respondent id
     * @param flagged not used
     * @return Interview the new instance created by the call
     * @throws IllegalArgumentException if survey is not locked
     */
    private static Interview newInterview(Survey survey, long id, boolean flagged)
        throws SurveyLockedException, IllegalArgumentException
    {
        if (!survey.isLockedByOther())
            throw new IllegalArgumentException(
                StringTable.get(235286) + survey.getId() +
                StringTable.get(233483));

        Interview interview = new Interview(id, survey.getTarget());
        interview.setTimerStart(SystemClock.getCurrentTime());
        // Cached right after creation, before callers set flags or times on it.
        CacheRegistry.putList(interview);

        // A survey width of 0 clears the survey's matrices on each new interview.
        if (survey.getWidth() == 0)
            survey.clearMatrices();
        return interview;
    }

    /**
     * Starts the deletion of the respondents of a survey in a {@link SurveyDeletionThread}.
     * @param deleter User deleting
     * @param session Survey to delete respondents from
     * @param type 1 to purge, 2 to reset
     * @throws DataAccessException if purging fails
     * @throws PermissionException if the user has no access to the survey
     * @throws SurveyException if preparing the deletion fails
     */
    private static void scheduleDeletion(
            User deleter, Survey session, int type)
        throws DataAccessException, PermissionException,
        SurveyLockedException, SurveyException
    {
        long seq = session.getId();
        // Permission is checked first, so even a survey with nothing to delete throws for a user
        // without it.
        if (!SurveyManager.hasPermission(deleter, seq, 7))
            throw new PermissionException();

        // Returns before any lock is taken when there is nothing to delete. A reset also returns
        // when width is 0 and the session start equals the number.
        if (session.getWidth() == 0L && session.getSessionStart() == 0L)
        {
            LOG.debug(StringTable.get(234093));
            return;
        }
        else if (
                type == 2 && session.getWidth() == 0L &&
                session.getSessionStart() == session.getNumber())
        {
            LOG.debug(StringTable.get(234166));
            return;
        }

        User root = UserManager.createSystemUser(-2, deleter.getUserInfo().getLanguage());
        // From here on, every exit either stops rootSession or hands it to the deletion thread.
        Survey rootSession = SurveyManager.acquireLock(deleter, -2, session);
        try
        {
            LOG.debug(StringTable.get(234250) + seq);
            // The cache removal and the duration reset happen even if the checks below then return
            // without deleting.
            CacheRegistry.removeListsByOwner(seq);
            session.setDuration(0L);
            if (SystemGlobals.isClustered())
                ClusterNotifier.getInstance().notifyClock(seq);

            // The start checks from above are repeated here without the width condition, after the
            // lock is taken.
            if (session.getSessionStart() == 0L)
            {
                LOG.debug(StringTable.get(234332));
                rootSession.stop();
                return;
            }
            else if (
                    type == 2 && session.getSessionStart() == session.getNumber())
            {
                LOG.debug(StringTable.get(234429));
                rootSession.stop();
                return;
            }

            LOG.debug(StringTable.get(234572));
            // Gives -4 when the folder cannot be resolved, and the deletion survey is then created
            // with that id.
            long descId = resolveLanguageId(deleter.getLogin());
            LOG.debug(StringTable.get(234638));
            Survey antenna = SurveyManager.createSurvey(
                    root, seq, descId, session.getName(), 3, false, 6);
            LOG.debug(StringTable.get(234690));
            // Records the deleting login, the request time, the survey id and the deletion type on
            // the new survey.
            antenna.setProperty(StringTable.get(234758), deleter.getLogin());
            antenna.setProperty(StringTable.get(234768),
                SystemClock.getCurrentTime() + "");
            antenna.setProperty(StringTable.get(234780), seq + "");
            antenna.setProperty(StringTable.get(234797), type + "");
            SurveyManager.saveSurvey(root, antenna);
            LOG.debug(StringTable.get(234810));

            // The pre-delete event is sent before the thread starts.
            fireDeleteEvent(deleter, seq, type);

            new SurveyDeletionThread(
                deleter, rootSession, antenna, type).start();
        }
        catch(Throwable ce)
        {
            LOG.debug(StringTable.get(234881));
            rootSession.stop();
            throw new SurveyException(Utilities.getStackTraceAsString(ce));
        }
    }

    /**
     * Gets an interview from the cache, or loads it from the database and adds it to the cache.
     * @param interviewId long interview database ID
     * @param session Survey of the interview
     * @param processEnd if the interview is processed
     * @param addTracker if the survey's tags are cleared for an interview that has not started
     * @return the interview, or null if not found
     * @throws DataAccessException if loading fails
     * @throws PipingException when piping fails
     */
    private static Interview resolveInterview(
            long interviewId, Survey session, boolean processEnd, boolean addTracker)
        throws DataAccessException, PipingException, IllegalArgumentException
    {
        // The lock is required for every lookup, including cache hits.
        if (!session.isLockedByOther())
        {
            throw new IllegalArgumentException(
                StringTable.get(233414) + session.getId() +
                StringTable.get(233483));
        }
        Survey2 sessData = session.getTarget();
        // The cache is checked first. Every interview is checked against the survey id, and only
        // cache misses get branches applied.
        Interview interview = CacheRegistry.getList(interviewId);
        try
        {
            if (interview == null)
            {
                RespondentDao dao = new RespondentDao();
                interview = dao.loadRespondent(
                    sessData, interviewId, processEnd);
                if (interview == null)
                    return null;

                LOG.debug(StringTable.get(233503));
                LOG.debug(StringTable.get(233568) +
                          interview.getSurveyId() +
                          StringTable.get(233625) + session.getId());
                // A respondent of another survey is rejected before it can enter the cache.
                if (interview.getSurveyId() != session.getId())
                {
                    throw new IllegalArgumentException(
                        StringTable.get(233649) + interviewId +
                        StringTable.get(233671) + session.getId() +
                        StringTable.get(233694));
                }
                // Branches are applied only to respondents loaded with processEnd that have not
                // started (start time 0).
                if (processEnd && interview.getStartedAt() == 0L)
                {
                    try
                    {
                        BranchApplier.apply(session,
                                                    interview);
                    }
                    catch(InvalidBranchException ie)
                    {
                        LOG.error(
                            StringTable.get(233748) +
                            ie.getMessage() + StringTable.get(233815) +
                            interview.getInterviewId() +
                            StringTable.get(233832) +
                            sessData.getLabel());
                        ie.appendDetail(StringTable.get(233843));
                        // The branch error is logged and reported as a DataAccessException, so
                        // callers only handle the declared exception types.
                        throw new DataAccessException(2,
                            StringTable.get(233877));
                    }
                }
                // Cached only after the checks above pass, so a failure leaves the cache
                // unchanged.
                CacheRegistry.putList(interview);
                if (interview.getStartedAt() == 0L && addTracker)
                    session.clearTags();
            }
            else
            {
                if (interview.getSurveyId() != session.getId())
                {
                    throw new IllegalArgumentException(
                        StringTable.get(233649) + interviewId +
                        StringTable.get(233671) + session.getId() +
                        StringTable.get(233694));
                }
                // A cached interview is processed instead of having branches applied.
                if (processEnd && !interview.getReviewing())
                    interview.process(session);
                  
               // For a cached interview, tags are cleared only if it is also marked as ended.
               if (interview.getStartedAt() == 0L &&
                    addTracker && interview.getEnded())
                {
                    session.clearTags();
                }
            }
        }
        catch(DataAccessException ae)
        {
            ae.appendDetail(StringTable.get(233843));
            throw ae;
        }
        catch(PipingException ce)
        {
            ce.appendDetail(StringTable.get(233843));
            throw ce;
        }
        // Every returned interview has its timer reset and its ended flag cleared.
        // getOrLoadInterview sets the flag again afterwards, but only for interviews it loaded.
        if (interview != null)
        {
            interview.resetTimer();
            interview.setEnded(false);
        }
        return interview;
    }

  
    /**
     * Links the interview's invitation to the respondent and saves the invitation.
     * @param r respondent to link the invitation for
     * @throws DataAccessException when loading or saving the invitation fails
     */
    private static void linkInvitee(Survey s, Interview r)
        throws DataAccessException
    {
        // The invitation id is read from the interview's save time. A value of 0 or less means
        // there is no invitation, as for respondents made by createInterview(Survey).
        long invId = r.getSaveTime();
        if (invId <= 0L)
            return;
        Invitee invitee = Invitation.loadInvitation(invId);
        if (invitee == null)
            return;

        // A survey height of 2 stores -1 as the sent time instead of the respondent id.
        if (s.getHeight() == 2)
            invitee.setSentTime(-1L);
        else
            invitee.setSentTime(r.getInterviewId());
        Invitation.saveInvitation(invitee);
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(233350) +
                invitee.getInvitationId() +
                StringTable.get(233394) +
                r.getInterviewId());
        }
    }

    /**
     * Resolves the id of the folder for the given login, creating the missing folders.
     * @param label the login to resolve the folder for
     * @return the folder id, or -4 on failure
     */
    private static long resolveLanguageId(String label)
    {
       User main = SystemGlobals.getSystemUser();
       try
       {
           // The login folder is looked up under folder -4 and created there when missing (child
           // id 0).
           long catId = SurveyManager.getFolder(
               main, -4L).findChildId(label);
           SurveyWrapper cat = null;
           if (catId == 0L)
           {
               LOG.info(
                   StringTable.get(233192) +
                   label);
               cat = SurveyManager.createFolder(main,
                   -4L, label, null,
                   0);
               cat.store();
           }
           else
               cat = SurveyManager.getFolder(main, catId);
           // Inside the login folder, a fixed-name child folder is found or created, and its id is
           // the result.
           long descId = cat.findChildId(
               StringTable.get(233222));
           if (descId == 0L)
           {
               LOG.info(StringTable.get(233234) + label);
               // cat.store() supplies the parent folder's id, also for a folder that already
               // existed.
               SurveyWrapper sw = SurveyManager.createFolder(main, cat.store(),
                   StringTable.get(233222), null, 0);
               descId = sw.store();
           }
           return descId;
       }
       catch(Exception ex)
       {
           // Any failure is logged and ends in -4 instead of an exception.
           Utilities.logException(null, ex,
               StringTable.get(233275) + label);
       }
       return -4L;
    }

    /**
     * Lists the currently cached respondents as text.
     */
    private static String describeCache()
    {
        Object listCopy[] = null;
        // Cache keys are strings holding ids, so a key that is not a number throws
        // NumberFormatException.
        Iterator list = CacheRegistry.getListKeys().keySet().iterator();
        StringBuffer store = new StringBuffer();
        store.append(StringTable.get(233016));         
        for(; list.hasNext(); )
        { 
            long id = Long.parseLong((String) list.next());
            // Keys without a cached interview are skipped.
            if (CacheRegistry.hasList(id))
            {
                Interview r = CacheRegistry.getList(id);
                store.append(StringTable.get(233062) + r.getInterviewId());
                store.append(StringTable.get(233075) + r.getEnded());
                store.append(StringTable.get(233094) + r.getPageNumber());
                store.append(StringTable.get(233112) + r.getModified());
                store.append(StringTable.get(233129) + r.getStartedAt());
            }
        }    
        store.append(StringTable.get(233148));
        return store.toString();
    }

    /**
     * Fires a {@link RespondentStoreEvent}.
     * @param survey Survey source of the event
     * @param r Interview that was stored
     * @param wasInitialSave whether the interview was modified before storing
     * @param wasDraft whether the interview was fully stored
     */
    private static void fireStoreEvent(
            Survey survey, Interview r, boolean wasInitialSave, boolean wasDraft)
    {
        RespondentStoreEvent e = new RespondentStoreEvent(null);
        e.setSurveyId(survey.getId());
        e.setRespondentId(r.getInterviewId());
        e.setWasFullyStored(wasDraft);
        // Initial store is the inverse of wasInitialSave, which callers fill with the modified
        // flag from before the save. For example, an unmodified interview gives initialStore true.
        e.setInitialStore(!wasInitialSave);
        EventBusManager.instance().send(e, 0, 2, survey.getId());
      }

    /**
     * Fires a {@link PreDeleteRespondentsEvent}.
     */
    private static void fireDeleteEvent(User del, long id, int type)
    {
        PreDeleteRespondentsEvent e = new PreDeleteRespondentsEvent(null);
        e.setUserId(del.getUserId());
        e.setSurveyId(id);

        // 1=purge all, 2=reset
        e.setDeletionType(type);
        EventBusManager.instance().send(e, 4, 3, id);
    }

    /**
     * Fires a {@link NewRespondentEvent}.
     */
    private static void fireNewRespondentEvent(Survey survey, Interview r)
    {
        NewRespondentEvent event = new NewRespondentEvent(null);
        event.setSurveyId(survey.getId());
        event.setRespondentId(r.getInterviewId());
        EventBusManager.instance().send(event, 0, 1, survey.getId());
    }


    /**
     * Fires a {@link RespondentCompleteEvent}.
     * @param survey Survey owning the respondent
     * @param r Interview that was completed
     */
    private static void fireCompleteEvent(Survey survey, Interview r)
    {
        RespondentCompleteEvent event = new RespondentCompleteEvent(null);
        event.setSurveyId(survey.getId());
        event.setRespondentId(r.getInterviewId());
        EventBusManager.instance().send(event, 0, 3, survey.getId());
    }

    /**
     * Refreshes the cached copy of the interview, if there is one.
     */
    private static void evictIfCached(Interview r)
    {
        // Only an interview still in the cache is refreshed, and nothing is added.
        if (CacheRegistry.hasList(r.getInterviewId()))
        {
            LOG.debug(StringTable.get(232946));
            CacheRegistry.refreshList(r);
        }
    }

    /**
     * Clears the survey's tags unless told not to.
     * @param s Survey 
     * @param j <i>false</i> to clear
     */
    private static void clearTagsUnless(Survey s, boolean j)
    {
        if (j)
            return;
        s.clearTags();
    }

}
