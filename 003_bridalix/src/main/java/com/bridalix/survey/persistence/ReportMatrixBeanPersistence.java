/*
 * Declares one loading operation for a matrix question; it returns nothing, so any result can only
 * reach the caller through the ReportMatrixBean passed in.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;

/**
 * The store operations that ReportMatrixBeanDB implements.
 */
public interface ReportMatrixBeanPersistence {
	void loadMatrixRawCountData(Question q, ReportMatrixBean bean, boolean includeCellData, boolean includeIncompleteResponses, boolean groupsAlreadyDone, boolean useReportFilter, long reportId) throws PersistenceException;
}
