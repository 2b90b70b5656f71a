/*
 * Static entry points that act on reports as the system user from SystemGlobals and turn
 * business-layer exceptions into this API's SurveySystemException or SurveySecurityException.
 * getReport and createCommentReport return Report wrappers. applyReportFilters,
 * applyAllReportFilters, updateReport and updateFiltersExist pass work on to the business
 * ReportManager or to ReportFilterProcessor. createReportFilter and
 * createDropdownQuestionCondition only build objects in memory, which callers combine through
 * ReportFilter.addCondition and Report.addFilterPersistent.
 */
package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportFilterProcessor;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.TimeUtil;

public class ReportManager {

	/**
	 * Loads the report as the system user, with a third argument of 0 passed as it stands. Any
	 * Throwable, runtime errors included, is rethrown as SurveySystemException.
	 */
	public static Report getReport(long reportId) throws SurveySystemException {
		try {
			return new Report(com.bridalix.survey.business.report.ReportManager
								.getReport(SystemGlobals.getSystemUser(), reportId, 0));
		}
		catch(Throwable t) {
			throw new SurveySystemException(t);		
		}
	}
	
	/**
	 * Applies the filters of a specified report.
	 * .
	 * @param	report		Report.
	 * @param   surveyId	Id of report's survey.
	 * @throws SurveySystemException
	 */
	public static void applyReportFilters(Report report, long surveyId) 
							throws SurveySystemException {
		try {
			// The survey is looked up from the surveyId argument, not from the report, so the
			// caller must pass the id of the report's own survey.
			SurveyProxy surveyProxy = SurveyManager2.getSurvey(
					SystemGlobals.getSystemUser(), surveyId);
			ReportFilterProcessor.getInstance().applyReportFilters(report.getReportObject(),
					surveyProxy);
		}
		catch(PersistenceException e) {
			throw new SurveySystemException(e);		
		}
	}
	
	/**
	 * Applies the report filters of all reports of a survey.
	 * .
	 * @param	surveyId	Id of report's survey.
	 * @throws SurveySecurityException
	 * @throws SurveySystemException
	 */
	public static void applyAllReportFilters(long surveyId) 
							throws SurveySecurityException, SurveySystemException {
		try {
			SurveyProxy surveyProxy = SurveyManager2.getSurvey(
					SystemGlobals.getSystemUser(), surveyId);
			// Refreshes every report of the survey in a single business call made as the system
			// user.
			com.bridalix.survey.business.report.ReportManager.refreshAllReports(
					SystemGlobals.getSystemUser(), surveyProxy);
		}		
		catch(PersistenceException e) {
			throw new SurveySystemException(e);		
		}
		catch(com.bridalix.survey.business.SurveySecurityException e) {
			throw new SurveySecurityException(e);
		}
		catch(SurveyException e) {
			// Any other SurveyException is rethrown as SurveySecurityException too, so persistence
			// failures are the only case that reaches callers as SurveySystemException.
			throw new SurveySecurityException(e);
		}
	}
	
	/**
	 * Builds the report in memory with the system user as creator and TimeUtil.getLongTime() as
	 * creation time, adds one element that covers all questions, and saves it through the business
	 * ReportManager. It returns the saved report, or null after printing the stack trace if either
	 * caught exception occurs, so callers must check for null.
	 */
	public static Report createCommentReport(long surveyId, String name, 
				String heading) {
		Report report = new Report();
		report.setSurveyId(surveyId);
		report.setName(name);
		report.setHeading(heading);
		report.setCreatedBy(SystemGlobals.getSystemUser().getUserId());
		report.setCreatedDate(TimeUtil.getLongTime());
		
		ReportElement reportElement = new ReportElement();
		reportElement.setName("Main element");
		reportElement.setAllQuestions(true);
		// Each call switches one numbered report type on or off for the element, and the numbers
		// go to ReportElement exactly as written.
		reportElement.setReportType(1, true);
		reportElement.setReportType(7, true);
		reportElement.setReportType(4, true);
		reportElement.setReportType(6, true);
		reportElement.setReportType(5, true);
		reportElement.setReportType(8, true);
		reportElement.setReportType(13, true);
		reportElement.setReportType(14, false);
		reportElement.setReportType(15, true);
		reportElement.setReportType(16, true);
		reportElement.setReportType(17, false);
		reportElement.setReportType(18, true);
		
		// The element is added before createReport so that it is part of the object handed to the
		// business manager.
		report.addElement(reportElement);
		report.setIncludeIncomplete(true);
		
		try {
			com.bridalix.survey.business.report.ReportManager.createReport(
					SystemGlobals.getSystemUser(), report.getReportObject());
			// Mark the element valid once the report is created.
			reportElement.setValid(true);
			return report;
		} catch (PersistenceException e) {
			e.printStackTrace();
		} catch (com.bridalix.survey.business.SurveySecurityException e) {
			e.printStackTrace();
		}
		
		// Reached only when createReport threw one of the two caught exceptions.
		return null;		
	}
	
	/**
	 * Updates the "filters exist" flags of a report's elements.
	 * .
	 * @param	reportId	Id of report to update element "filters exist" flags for.
	 * @throws SurveySystemException
	 */
	public static void updateFiltersExist(long reportId) throws SurveySystemException {
		try {
			// Only SurveyException is caught here, and it is rethrown as SurveySystemException.
			com.bridalix.survey.business.report.ReportManager.updateFiltersExist(reportId);
		} catch (SurveyException e) {
			throw new SurveySystemException(e);
		}
	}
	
	public static void updateReport(Report report) throws SurveySecurityException,
							SurveySystemException {
		try {
			// Passes the unwrapped business report to be updated as the system user.
			com.bridalix.survey.business.report.ReportManager.updateReport(
					SystemGlobals.getSystemUser(), report.getReportObject());
		} 
		catch(PersistenceException e) {
			throw new SurveySystemException(e);
		}
		catch(com.bridalix.survey.business.SurveySecurityException e) {
			throw new SurveySecurityException(e);
		}
	}
	
	public static ReportFilter createReportFilter(String name, 
			int filterType, int nDays) {
		// The filter is not stored anywhere until it is passed to Report.addFilterPersistent, and
		// its start and stop dates are already 0 from the ReportFilter constructor.
		ReportFilter filter = new ReportFilter();
		filter.setFilterName(name);
		filter.setFilterType(filterType);
		filter.setLastNDays(nDays);
		
		return filter;
	}
	
	public static QuestionCondition createDropdownQuestionCondition(
			String questionTokenName, String textValue) {
		
		// Builds a condition named by the question token with exactly one option that carries
		// textValue, and passes condition type 0 as it stands.
		QuestionCondition dCondition = new QuestionCondition();
		QuestionConditionOption opt = new QuestionConditionOption();
		opt.setTextValue(textValue);
		dCondition.setConditionName(questionTokenName);
		dCondition.setConditionType(0);
		dCondition.addOption(opt);
		
		return dCondition;
	}
}
