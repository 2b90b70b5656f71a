/*
 * Declares the lifecycle of a Report keyed by a long id, plus a raw ArrayList listing per form id;
 * only create declares the checked PersistenceException.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.report.Report;
import java.util.ArrayList;

/**
 * The store operations that ReportDB implements.
 */
public interface ReportPersistence {
	void create(Report report) throws PersistenceException;
	Report load(long reportId);
	ArrayList loadReportList(long formId, boolean includeAll);
	void delete(long reportId);
	void update(Report report);
}
