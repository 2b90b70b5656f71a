/*
 * Stored report files keyed by report id and a string type. getTimestamp returns a FileVersionBean
 * for one file, and deleteAllForReport takes only the report id.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.bean.FileVersionBean;
import com.bridalix.survey.business.report.Report;

/**
 * The store operations that ReportFileDB implements.
 */
public interface ReportFilePersistence {
	void create(Report r, String type) throws PersistenceException;
	void delete(long reportId, String type) throws PersistenceException;
	FileVersionBean getTimestamp(long reportId, String type) throws PersistenceException;
	void deleteAllForReport(long reportId) throws PersistenceException;
}
