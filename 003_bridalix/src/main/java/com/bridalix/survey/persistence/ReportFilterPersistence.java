/*
 * Report filter records by report id, plus the selection steps. runDateSelect and
 * runQuestionSelect each return a HashMap for one filter or condition. Every method declares
 * PersistenceException.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.report.ReportFilter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The store operations that ReportFilterDB implements.
 */
public interface ReportFilterPersistence {
	void create(ReportFilter filter, long reportId) throws PersistenceException;
	void delete(ReportFilter filter) throws PersistenceException;
	void deleteAll(long reportId) throws PersistenceException;
	void update(ReportFilter filter) throws PersistenceException;
	ArrayList getFilters(long reportId) throws PersistenceException;
	HashMap runDateSelect(ReportFilter filter, long surveyId) throws PersistenceException;
	HashMap runQuestionSelect(Question question, QuestionCondition condition) throws PersistenceException;
	/**
	 * Takes the included and excluded maps with a required count, for one report and survey.
	 */
	void storeIncluded(HashMap included, int requiredCount, HashMap excluded, long reportId, long surveyId) throws PersistenceException;
}
