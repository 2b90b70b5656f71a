/*
 * Moves a survey's respondents into a paired trash survey on a daemon thread. run() pairs question
 * ids by position, then has RespondentDB move either all respondents (type 1) or only incomplete
 * ones (type 2). It adjusts the respondent counts held by both proxies, releases both locks and
 * sends a PostDeleteRespondentsEvent. The finally block releases any lock still held and, with
 * enterprise features, asks the cluster to drop the survey's respondents from cache.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.database.RespondentDB;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.PostDeleteRespondentsEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

/**
 * Thread for deleting survey respondents using the Trash function.
 *
 */
public class TrashRespondentsThread extends Thread {
	
	protected static Logger log = Logger.getLogger(
				"com.bridalix.survey.business.TrashRespondentsThread");

	SurveyProxy survey;
	SurveyProxy trashSurvey;
	int deletionType;
	boolean cancelled = false;
	User2 systemUser;
	User2 user;
	
	public TrashRespondentsThread(User2 user, SurveyProxy survey, SurveyProxy trashSurvey, int deletionType) {
		super();
		setName("DeleteRespondentsThread");
		setPriority(Thread.MIN_PRIORITY+1);
		setDaemon(true);
		this.survey = survey;
		this.trashSurvey = trashSurvey;
		this.deletionType = deletionType;
		this.user = user;
		this.systemUser = SystemGlobals.getSystemUser();
	}
	
	public void run() {
		
		try {
			RespondentDB surveyDB = new RespondentDB();
			long[][] questionIdPairs = buildQuestionPairs();
			
			log.debug("TrashRespondentsThread.run(): deletionType = " + deletionType);
			
			switch (deletionType) {
				case 1: {
					log.debug("TrashRespondentsThread.run(): respondentDB.trashRespondents");
					surveyDB.trashRespondents(survey.getSurveyId(), trashSurvey.getSurveyId(), questionIdPairs);
					// All counts move: with 40 stored and 30 completed, the trash survey gets 40
					// and 30 and the source survey drops to 0 and 0.
					trashSurvey.setStoredRespondentCount(survey.getStoredRespondentCount());
					trashSurvey.setCompletedRespondentCount(survey.getCompletedRespondentCount());
					survey.setStoredRespondentCount(0);
					survey.setCompletedRespondentCount(0);
					break;
				}
				case 2: {
					log.debug("TrashRespondentsThread.run():  respondentDB.trashIncompleteRespondents()");
					surveyDB.trashIncompleteRespondents(survey.getSurveyId(), trashSurvey.getSurveyId(), questionIdPairs);
					// Only incomplete respondents move: with 40 stored and 30 completed, the trash
					// survey's stored count is set to 10, overwriting its earlier value, and the
					// source keeps 30 stored and 30 completed.
					trashSurvey.setStoredRespondentCount(survey.getStoredRespondentCount() - survey.getCompletedRespondentCount());
					survey.setStoredRespondentCount(survey.getCompletedRespondentCount());
					break;
				}
				default: {
					log.warn("TrashRespondentsThread.run(): unknown deletion type: " + deletionType);
				}
			} // switch

			log.debug("TrashRespondentsThread.run():  done");
			
			// An unknown deletion type still reaches this point, so the locks are released and the
			// event is sent. After an exception, no event is sent and the finally block frees the
			// locks instead.
			trashSurvey.releaseLock();
			survey.releaseLock();
			
			// notify observers
			PostDeleteRespondentsEvent e = new PostDeleteRespondentsEvent(null);
			e.setUserId(user.getUserId());
			e.setSurveyId(survey.getSurveyId());
			e.setTrashedSurveyId(trashSurvey.getSurveyId());
			e.setDeletionType(deletionType);
			EventBusManager.instance().send(e, 4, 4, survey.getSurveyId());
			
		} catch (Exception e) {
			log.error("DeleteRespondentsThread.run():\n" + Utilities.getStackTraceAsString(e));
		} finally {
			if (trashSurvey.isLocked()) {
				trashSurvey.releaseLock();
			}
			if (survey.isLocked()) {
				survey.releaseLock();
			}
			// send cluster wide cache remove
			if (SystemGlobals.hasEnterpriseFeatures()) {
				ClusterMember.getInstance().sendRemoveRespondentsFromCache(survey.getSurveyId());
			}
		}
	}
	
	/**
	 * Row i-1 holds the source and trash question ids at 1-based position i, so a survey with 3
	 * questions gives a 3×2 array. The trash survey must have questions at every position the
	 * source survey has.
	 */
	private long[][] buildQuestionPairs() {
		long[][] questionIds = new long[survey.getQuestionCount()][2];
		Question source, trash;
		for (int i = 1; i <= survey.getQuestionCount(); i++) {
			source = survey.getQuestionAt(i);
			trash = trashSurvey.getQuestionAt(i);
			questionIds[i - 1][0] = source.getQuestionId();
			questionIds[i - 1][1] = trash.getQuestionId();
		}
		return questionIds;
	}
}
