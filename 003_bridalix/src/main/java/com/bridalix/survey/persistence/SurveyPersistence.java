/*
 * Declares section storage keyed by survey id and section number; the shift operations take the
 * same pair, and only loadSections receives a Connection from the caller.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.SurveySection;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * The store operations that SurveySectionDB implements.
 */
public interface SurveyPersistence {
	void create(SurveySection section, int sectionNo, long surveyId);
	void delete(long sectionId);
	void deleteAll(long surveyId);
	void update(SurveySection section, int sectionNo, long surveyId);
	void updateRow(SurveySection section, int sectionNo, long surveyId);
	void shiftQuestionsBack(int sectionNo, long surveyId);
	void shiftQuestionsForward(int sectionNo, long surveyId);
	void shiftPageNumbersBack(int sectionNo, long surveyId);
	/**
	 * Of the four shift operations only this one declares PersistenceException, so callers must
	 * handle it here alone.
	 */
	void shiftPageNumbersForward(int sectionNo, long surveyId) throws PersistenceException;
	/**
	 * Returns a typed list, while saveAll takes a raw one.
	 */
	ArrayList<SurveySection> loadSections(long surveyId, Connection connection) throws PersistenceException;
	void saveAll(ArrayList sections, long surveyId);
	void updateAttribute(SurveySection section, String attributeName, long surveyId) throws PersistenceException;
}
