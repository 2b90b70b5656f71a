/*
 * Declares Survey2 storage; load takes a root id beside the survey id, and update takes a language
 * code.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Survey2;

/**
 * The store operations that SurveyDB implements.
 */
public interface SurveyStore {
	void create(Survey2 survey) throws PersistenceException;
	Survey2 load(long rootId, long surveyId);
	void update(Survey2 survey, String langCode);
	void deleteSurvey(long surveyId) throws PersistenceException;
}
