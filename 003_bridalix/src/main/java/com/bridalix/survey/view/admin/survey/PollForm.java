/*
 * Carries the quick chart edit and poll-to-survey screen state: the survey id, the report heading,
 * the chart type code, and the chart width and height. Width and height are kept as strings so
 * that validateChartForm checks the raw input before it is stored as element attributes.
 * chartTypes holds the option list that loadChartSettings builds.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class PollForm extends AdminActionForm {
   
    /*==== Field names ====*/
    public static final String FIELD_CHART_WIDTH = "chartWidth";
    /**
     * Both FIELD_ names match the chartWidth and chartHeight properties, so validation errors
     * attach to those inputs.
     */
    public static final String FIELD_CHART_HEIGHT = "chartHeight";

    
    /*==== Bean fields ====*/
  
    long surveyId;

    String reportHeading;
    /**
     * Reads 0 until loadChartSettings or request binding sets it.
     */
    int chartType;
    String chartHeight,
        chartWidth;
    /**
     * A raw list that loadChartSettings fills with OptionBean entries.
     */
    ArrayList chartTypes;   // chart types list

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
