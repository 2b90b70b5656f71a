/*
 * Wraps a business-layer report object and forwards each setter and getter to it. The wrapped
 * object either comes from a caller, as in ReportManager.getReport, or is made new and empty by
 * the no-argument constructor, as in ReportManager.createCommentReport. getReportObject lets
 * classes in this package pass the wrapped object on to the business managers.
 */
package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.persistence.PersistenceException;

/**
 * Represents a report.
 */
public class Report {

	private com.bridalix.survey.business.report.Report reportBusiness;
	
	/**
	 * Stores the given business report by reference, so every later setter call changes that same
	 * instance.
	 */
	protected Report(com.bridalix.survey.business.report.Report rep) {
		reportBusiness = rep;
	}
	
	/**
	 * Starts from a new business report that exists only in memory until a manager such as
	 * ReportManager.createReport is given it.
	 */
	protected Report() {
		reportBusiness = new com.bridalix.survey.business.report.Report();
	}
	
	public void setName(String name) {
		reportBusiness.setName(name);
	}
	
	public void setHeading(String heading) {
		reportBusiness.setHeading(heading);
	}
	
	public void setCreatedBy(long createdBy) {
		reportBusiness.setCreatedBy(createdBy);
	}
	
	public void setCreatedDate(long createdDate) {
		reportBusiness.setCreatedDate(createdDate);
	}
	
	public void setSurveyId(long surveyId) {
		reportBusiness.setSurveyId(surveyId);
	}
	
	public void setValid(boolean valid) {
		reportBusiness.setValid(valid);
	}
	
	public void addElement(ReportElement element) {
		reportBusiness.addElement(element);
	}
	
	public long getReportId() {
		return reportBusiness.getReportId();
	}

	public String getName() {
		return reportBusiness.getName();	
	}
	
	public void setIncludeIncomplete(boolean incIncomplete) {
		reportBusiness.setIncludeIncomplete(incIncomplete);
	}
	
	public void setShowTOC(boolean showTOC) { 
		reportBusiness.setShowTOC(showTOC);
	}
	
	/**
	 * Unwraps the filter and hands it to saveNewFilter on the business report; only
	 * PersistenceException is turned into SurveySystemException.
	 */
	public void addFilterPersistent(ReportFilter filter) 
					throws SurveySystemException {
		try {
			reportBusiness.saveNewFilter(filter.getReportFilterObject());
		}
		catch(PersistenceException e) {
			throw new SurveySystemException(e);
		}
	}
	
	protected com.bridalix.survey.business.report.Report getReportObject() {
		return reportBusiness;
	}
}
