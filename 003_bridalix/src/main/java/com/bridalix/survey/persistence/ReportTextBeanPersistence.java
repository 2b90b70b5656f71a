/*
 * Declares four void operations that feed a ReportTextBean, each taking the question, a position
 * where needed, the incomplete and report-filter flags and a report id.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportTextBean;

/**
 * The store operations that ReportTextBeanDB implements.
 */
public interface ReportTextBeanPersistence {
	/**
	 * Only this one also takes a survey id, and its index comes before the bean rather than after
	 * it.
	 */
	void getEssayRawData(Question question, int responseIndex, ReportTextBean reportText, boolean incompleteFlag, boolean isFilterByReport, long reportId, long surveyId) throws PersistenceException;
	void getFreeTextRawData(Question question, ReportTextBean reportText, boolean incompleteFlag, boolean isFilterByReport, long reportId) throws PersistenceException;
	/**
	 * Column precedes row; both are int, so a swapped pair still compiles.
	 */
	void getMatrixRawData(Question question, int columnPosition, int rowPosition, ReportTextBean reportText, boolean incompleteFlag, boolean isFilterByReport, long reportId) throws PersistenceException;
	void getMultipleRawData(Question question, int multipleOptionPosition, ReportTextBean reportText, boolean incompleteFlag, boolean isFilterByReport, long reportId) throws PersistenceException;
}
