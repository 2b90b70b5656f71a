package com.bridalix.survey.business.report.reportfile;

/**
 * Holds a single question list by reference. The constructor and setter accept null, and the
 * getter returns that same instance.
 */
public class ReportDatasourceQuestionWrapper {
	
	private ReportDatasourceQuestionWrapperList questionList;
	
	public ReportDatasourceQuestionWrapper(ReportDatasourceQuestionWrapperList questionList) {
		this.questionList = questionList;
	}

	/**
	 * @return Returns the question list.
	 */
	public ReportDatasourceQuestionWrapperList getReportDatasourceQuestionWrapperList() {
		return questionList;
	}

	/**
	 * @param list The question list to set.
	 */
	public void setReportDatasourceQuestionWrapperList(ReportDatasourceQuestionWrapperList list) {
		this.questionList = list;
	}
	
}
