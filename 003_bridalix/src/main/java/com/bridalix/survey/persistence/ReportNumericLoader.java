/*
 * Declares three void operations for numeric report statistics that share one leading parameter
 * list of report, element, bean, question and two flags, and differ only in the int indexes they
 * add.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.databean.ReportNumericBean;

/**
 * The store operations that ReportNumericBeanDB implements.
 */
public interface ReportNumericLoader {
	/**
	 * The base form, with no field or cell index after the shared parameters.
	 */
	void loadNumericStats(Report report, ReportElement reel, ReportNumericBean bean, Question question, boolean includeIncomplete, boolean isFiltered) throws PersistenceException;
	/**
	 * Adds one int, fieldNum, after the shared parameters.
	 */
	void loadNumericStatsByField(Report report, ReportElement reel, ReportNumericBean bean, Question question, boolean includeIncomplete, boolean isFiltered, int fieldNum) throws PersistenceException;
	/**
	 * Column comes before row; both are int, so a swapped pair still compiles.
	 */
	void loadMatrixNumericStats(Report report, ReportElement reel, ReportNumericBean bean, Question question, boolean includeIncomplete, boolean isFiltered, int col, int row) throws PersistenceException;
}
