/*
 * Holds a matrix question's report: a grid of per-cell ReportBeans, a list of
 * ReportMatrixGroupBeans, and respondent totals for the question and for the survey. clone
 * deep-copies both the grid and the groups.
 */
package com.bridalix.survey.business.report.databean;

import java.util.ArrayList;

public class ReportMatrixBean extends ReportBean implements Cloneable {
	
	
	
	public Object clone() throws CloneNotSupportedException {
		ReportMatrixBean bean = (ReportMatrixBean)super.clone();
		
		if (cellReportBeans != null) {
			// The width comes from row 0, so the grid must be non-empty and rectangular; null
			// cells stay null in the copy.
			bean.cellReportBeans = new ReportBean[cellReportBeans.length][cellReportBeans[0].length];
			for (int i=0; i<cellReportBeans.length; i++) {
				for (int j=0; j<cellReportBeans[0].length; j++) {
					ReportBean rb = cellReportBeans[i][j];
					if (rb != null) {
						bean.cellReportBeans[i][j] = (ReportBean)(rb.clone());
					}
					
				}
			}
		}
		
		if (groupBeans != null) {
			bean.groupBeans = new ArrayList(groupBeans.size());
			for (int i=0; i<groupBeans.size(); i++) {
				// Every group entry must be a ReportMatrixGroupBean, whose own clone copies its
				// rating beans and table.
				bean.groupBeans.add(((ReportMatrixGroupBean)groupBeans.get(i)).clone());
			}
		}
		
		return bean;
	}
	
	

	private long totalRespondentCountQuestion;
	private long totalRespondentCountSurvey;
	private ReportBean[][] cellReportBeans;
	private ArrayList groupBeans;

	public ReportMatrixBean() {
	}

	/**
	 * Takes an int and widens it into the long field.
	 */
	public void setTotalRespondentCountQuestion(int n) {
		totalRespondentCountQuestion = n;
	}

	public long getTotalRespondentCountQuestion() {
		return totalRespondentCountQuestion;
	}

	public void setCellReportBeans(ReportBean[][] arr) {
		this.cellReportBeans = arr;
	}

	public ReportBean[][] getCellReportBeans() {
		return cellReportBeans;
	}

	/**
	 * The grid must already be set; x is the first index.
	 */
	public void setCellReportBean(int x, int y, ReportBean bean) {
		cellReportBeans[x][y] = bean;
	}

	public ReportBean getCellReportBean(int x, int y) {
		return cellReportBeans[x][y];
	}

	public long getTotalRespondentCountSurvey() {
		return totalRespondentCountSurvey;
	}

	public void setTotalRespondentCountSurvey(long l) {
		totalRespondentCountSurvey = l;
	}

	public ArrayList getGroupBeans() {
		return groupBeans;
	}

	public void setGroupBeans(ArrayList groupBeans) {
		this.groupBeans = groupBeans;
	}
}
