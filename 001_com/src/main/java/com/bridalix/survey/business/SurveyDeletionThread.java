/*
 * Moves a survey's respondents into a trashed survey on a low-priority daemon thread, then
 * announces the move. run pairs each question of the survey with the question at the same position
 * in the trashed survey, asks RespondentDB to move all respondents or only incomplete ones
 * according to deletionType, adjusts the stored counts, and sends a PostDeleteRespondentsEvent.
 * Both surveys are expected to be locked before the thread starts, since run releases both locks
 * however it ends.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.PostDeleteRespondentsEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import errors.SurveyException;
import com.bridalix.survey.database.RespondentDB;

public  class SurveyDeletionThread extends Thread
{
	private static final Logger log = Logger.getLogger(Strings.StringTable.get(78471));

	SurveyProxy survey;
	SurveyProxy trashedSurvey = null;
	int deletionType;
	boolean running = false;
	User2 guestUser = null;
	User2 user;

	public SurveyDeletionThread(User2 user, SurveyProxy survey, SurveyProxy trashedSurvey, int deletionType)
	{
		super();
		setName(Strings.StringTable.get(235262));
		setPriority(2);
		setDaemon(true);
		this.survey = survey;
		this.trashedSurvey = trashedSurvey;
		this.deletionType = deletionType;

		this.user = user;
		this.guestUser = SystemGlobals.getSystemUser();
	}

	@Override  // extends Thread
	public void run()
	{
		try
		{
			RespondentDB respondentDao = new RespondentDB();

			long[][] questionKeys = collectQuestionKeys();

			log.debug(Strings.StringTable.get(234961) + deletionType);

			// Any deletionType other than 1 or 2 only logs a warning, and the event below is still
			// sent.
			switch (deletionType)
			{
				case 1 -> {
					log.debug(Strings.StringTable.get(235007));
					respondentDao.trashRespondents(
							survey.getSurveyId(),
							trashedSurvey.getSurveyId(),
							questionKeys);
					// Type 1 moves every respondent, so both counts go to the trashed survey and
					// the survey is left at zero.
					trashedSurvey.setStoredRespondentCount(survey.getStoredRespondentCount());
					trashedSurvey.setCompletedRespondentCount(survey.getCompletedRespondentCount());
					survey.setStoredRespondentCount(0);
					survey.setCompletedRespondentCount(0);

				}
				case 2 -> {
					log.debug(Strings.StringTable.get(235067));
					respondentDao.trashIncompleteRespondents(
							survey.getSurveyId(),
							trashedSurvey.getSurveyId(),
							questionKeys);
					// Type 2 keeps getCompletedRespondentCount() on the survey and moves only the
					// rest. For example, 100 and 30 give the trashed survey 70 and the survey 30.
					trashedSurvey.setStoredRespondentCount(survey.getStoredRespondentCount() - survey.getCompletedRespondentCount());
					survey.setStoredRespondentCount(survey.getCompletedRespondentCount());

				}
				default -> log.warn(Strings.StringTable.get(235140) + deletionType);
			}

			log.debug(Strings.StringTable.get(235194));

			final PostDeleteRespondentsEvent postDeleteRespondentsEvent = new PostDeleteRespondentsEvent(null);

			postDeleteRespondentsEvent.setUserId(user.getUserId());
			postDeleteRespondentsEvent.setSurveyId(survey.getSurveyId());
			postDeleteRespondentsEvent.setTrashedSurveyId(trashedSurvey.getSurveyId());
			postDeleteRespondentsEvent.setDeletionType(deletionType);

			EventBusManager.instance().send(postDeleteRespondentsEvent, 4,
					4, survey.getSurveyId());
		}
		catch (Exception e)
		{
			// Failures are only logged; the finally block still releases both locks and, with
			// enterprise features, notifies the cluster about the survey.
			log.error(Strings.StringTable.get(235230) + Utilities.getStackTraceAsString(e));
		}
		finally
		{
			trashedSurvey.releaseLock();
			survey.releaseLock();

			if (SystemGlobals.hasEnterpriseFeatures())
			{
				ClusterNotifier.getInstance().notifyClock(survey.getSurveyId());
			}

		}
	}

	/**
	 * Row i-1 holds {survey key, trashed key} for question i (1-based). trashedSurvey must have at
	 * least survey.getQuestionCount() questions.
	 */
	private long[][] collectQuestionKeys() throws SurveyException
	{
		// Sized by getQuestionCount while getQuestionAt is 1-based, so question i lands in row i -
		// 1; with no questions the array is empty.
		long[][] questionKeys = new long[survey.getQuestionCount()][2];
		for (int i = 1; i <= survey.getQuestionCount(); i++)
		{
			Question newQuestion = survey.getQuestionAt(i);
			Question oldQuestion = trashedSurvey.getQuestionAt(i);
			questionKeys[i - 1][0] = newQuestion.getQuestionId();
			questionKeys[i - 1][1] = oldQuestion.getQuestionId();
		}
		return questionKeys;
	}
}
