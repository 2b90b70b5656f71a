/*
 * Wraps a new business report filter and forwards setters to it. The constructor sets both start
 * and stop dates to 0L before any setter runs. addCondition unwraps a QuestionCondition, and
 * Report.addFilterPersistent uses getReportFilterObject to save the filter.
 */
package com.bridalix.survey.plugin.api;

public class ReportFilter {
	
	private com.bridalix.survey.business.report.ReportFilter filterBusiness;
	
	protected ReportFilter() {
		filterBusiness = new com.bridalix.survey.business.report.ReportFilter();
		filterBusiness.setStartDate(0L);
		filterBusiness.setStopDate(0L);
	}
	
	public void setFilterName(String name) {
		filterBusiness.setFilterName(name);
	}
	
	public void setFilterType(int type) {
		filterBusiness.setFilterType(type);
	}
	
	public void setValid(boolean valid) {
		filterBusiness.setValid(valid);
	}
	
	public void setLastNDays(int days) {
		filterBusiness.setLastNDays(days);
	}
	
	public void addCondition(QuestionCondition condition) {
		filterBusiness.addQuestion(condition.getQuestionConditionObject());
	}
	
	protected com.bridalix.survey.business.report.ReportFilter 
			getReportFilterObject() {
		return filterBusiness;
	}
}
