/*
 * Three reads fill a ReportDropdownBean with raw answers: from a dropdown question, from one essay
 * field, or from one matrix cell at row and col. Each takes the partial and current-report flags
 * with a report id, as ReportCountBeanDB.fill does.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportDropdownBean;

/**
 * The store operations that ReportDropdownBeanDB implements.
 */
public interface ReportDropdownBeanPersistence {
	void getDropdownRawData(Question q, ReportDropdownBean bean, boolean partialIncluded, boolean isCurrentTaken, long reportId, long surveyId) throws PersistenceException;
	void getEssayRawData(Question q, ReportDropdownBean bean, int field, boolean partialIncluded, boolean isCurrentTaken, long reportId, long surveyId) throws PersistenceException;
	/**
	 * Unlike the other two reads, this one takes no survey id.
	 */
	void getMatrixRawData(Question q, ReportDropdownBean bean, int row, int col, boolean partialIncluded, boolean isCurrentTaken, long reportId) throws PersistenceException;
}
