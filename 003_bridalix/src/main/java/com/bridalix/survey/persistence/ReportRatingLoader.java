/*
 * Declares one void operation for rating data; its only output path is the ReportRatingBean
 * argument, and it may throw PersistenceException.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportRatingBean;

/**
 * The store operations that ReportRatingBeanDB implements.
 */
public interface ReportRatingLoader {
	void getRatingRawData(Question question, ReportRatingBean bean, boolean includeUncompleted, boolean scoped, long reportId) throws PersistenceException;
}
