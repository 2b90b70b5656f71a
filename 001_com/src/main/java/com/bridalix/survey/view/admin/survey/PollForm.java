/*
 * Holds the quick chart edit values for PollAction. Width and height are kept as strings so
 * validateChartSettings checks the raw text. chartType is the flag index set on the chart, and
 * chartTypes is the option list that loadChartSettings fills.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class PollForm extends AdminActionForm {

	/**
	 * Each constant equals the name of the property it labels, chartWidth and chartHeight.
	 */
	public static final String FIELD_CHART_WIDTH = "chartWidth";
	public static final String FIELD_CHART_HEIGHT = "chartHeight";

	long surveyId;
	String reportHeading;
	int chartType;
	String chartWidth;
	String chartHeight;
	ArrayList chartTypes;

	public ArrayList getChartTypes() {
		return chartTypes;
	}

	public void setChartTypes(ArrayList chartTypes) {
		this.chartTypes = chartTypes;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	public int getChartType() {
		return chartType;
	}

	public void setChartType(int chartType) {
		this.chartType = chartType;
	}

	public String getReportHeading() {
		return reportHeading;
	}

	public void setReportHeading(String reportHeading) {
		this.reportHeading = reportHeading;
	}

	public String getChartHeight() {
		return chartHeight;
	}

	public void setChartHeight(String chartHeight) {
		this.chartHeight = chartHeight;
	}

	public String getChartWidth() {
		return chartWidth;
	}

	public void setChartWidth(String chartWidth) {
		this.chartWidth = chartWidth;
	}

}
