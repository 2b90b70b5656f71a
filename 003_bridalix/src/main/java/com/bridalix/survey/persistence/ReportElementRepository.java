/*
 * Report elements are read as a list by report id, and create and delete also carry a sortValue
 * position. Only getElements and deleteAll declare PersistenceException.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.report.ReportElement;
import java.util.ArrayList;

/**
 * The store operations that ReportElementDB implements.
 */
public interface ReportElementRepository {
	ArrayList getElements(long reportId) throws PersistenceException;
	void create(ReportElement report, int sortValue, long reportId);
	void delete(ReportElement report, int sortValue, long reportId);
	void deleteAll(long reportId) throws PersistenceException;
	void update(ReportElement report, long reportId);
	/**
	 * Takes two element ids, one named to go up and one to go down.
	 */
	void move(long elementUp, long elementDown);
}
