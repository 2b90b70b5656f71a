/*
 * One call fills the bean with data crossing two questions; excludeIncomplete, and andReportFilter
 * with reportId, narrow which respondents count.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;

/**
 * The store operations that ReportCrossTabBeanDB implements.
 */
public interface ReportCrossTabPersistence {
	void getCrossTabData(Question firstQ, Question secondQ, ReportCrossTabBean bean, boolean excludeIncomplete, boolean andReportFilter, long reportId) throws PersistenceException;
}
