/*
 * Carries the report screens' state between the view step and the submit step: survey and report
 * ids, current and new report names, the auto-create prefix and base report, plus the built report
 * table and the report options for display. Accessors only store and return values, with no
 * validation.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.OptionBean;

import java.util.ArrayList;

public class ReportListForm extends AdminActionForm {
    /**
     * Equals the name of the newReportName property.
     */
    public static final String FIELD_ELEMENT_NEW_NAME = "newReportName";

    /**
     * Stays 0 until a handler sets it; populateSuperForm reloads the survey from this value.
     */
    private long surveyId;
    /**
     * Holds the TableBean built by populateReportTable, so the setter takes any ArrayList.
     */
    private ArrayList reportTable;
    private long reportId;
    private String reportName;
    private OptionBean[] reportBeans;
    /**
     * Passed unchanged to ReportJob as the base report for automatic creation.
     */
    private long baseReportId;
    private String autoReportPrefix;
    /**
     * Filled with a default name by the copy and rename views, then checked by validateReportName
     * when the form is submitted.
     */
    private String newReportName;

    
    public String getNewReportName() {
        return newReportName;
    }

    
    
    public void setNewReportName(String newReportName) {
        this.newReportName = newReportName;
    }

    public long getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    public ArrayList getReportTable() {
        return reportTable;
    }

    public void setReportTable(ArrayList list) {
        this.reportTable = list;
    }

    public long getReportId() {
        return reportId;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public OptionBean[] getReportBeans() {
        return reportBeans;
    }

    public void setReportBeans(OptionBean[] beans) {
        reportBeans = beans;
    }

    public long getBaseReportId() {
        return baseReportId;
    }

    public void setBaseReportId(long baseReportId) {
        this.baseReportId = baseReportId;
    }

    public String getAutoReportPrefix() {
        return autoReportPrefix;
    }

    public void setAutoReportPrefix(String autoReportPrefix) {
        this.autoReportPrefix = autoReportPrefix;
    }
}
