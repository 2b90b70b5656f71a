/*
 * Declares a single void operation taking a question, a ReportMultipleBean, two flags and report
 * and survey ids; any result can only come back through the bean.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportMultipleBean;

/**
 * The store operations that ReportMultipleBeanDB implements.
 */
public interface ReportMultipleBeanPersistence {
	void loadMultipleRawData(Question question, ReportMultipleBean bean, boolean includeIncompleteResponses, boolean useReportFilter, long reportId, long surveyId) throws PersistenceException;
}
