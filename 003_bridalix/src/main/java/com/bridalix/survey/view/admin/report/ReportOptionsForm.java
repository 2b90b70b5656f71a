/*
 * Carries report options between ReportOptionsAction and its page. The ids and names are set in
 * execute. The cache, recalculation period, incomplete responses, table of contents, drilldown,
 * security status and description values are filled from the report by loadReportOptions and
 * copied back by applyOptionsToReport. getAvailableForRespondents derives a flag from the security
 * status instead of storing one.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * Form for report options editing.
 * 
 */
public class ReportOptionsForm extends AdminActionForm {

	// Security status values.
	protected final static String SECURITY_STATUS_PUBLIC = "public";
	protected final static String SECURITY_STATUS_PRIVATE = "private";

	// The id of the survey this report belongs to.
	private long surveyId;
	private long reportId;
	private String surveyName;
	private String reportName;

	// Cache status.
	private long recalculatingPeriode;
	private boolean cacheOn;
	private boolean includeIncomplete;
	private boolean showTOC;

	// Whether drilldowns are enabled for the report.
	private boolean enableDrilldowns;

	// If drilldowns are disabled, this message is shown for the reasons.
	private String drilldownDisabledText;

	// Security status, SECURITY_STATUS_PUBLIC or SECURITY_STATUS_PRIVATE.
	private String securityStatus;

	// description of report
	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getReportId() {
		return reportId;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	public String getSurveyName() {
		return surveyName;
	}

	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	/**
	 * True only when the status equals public; equals is called on the constant, so a null status
	 * gives false rather than an exception.
	 */
	public boolean getAvailableForRespondents() {
		if (SECURITY_STATUS_PUBLIC.equals(securityStatus)) {
			return true;
		}
		return false;
	}

	public boolean getCacheOn() {
		return cacheOn;
	}

	public boolean getIncludeIncomplete() {
		return includeIncomplete;
	}

	/**
	 * May hold zero or a negative number from the page, since the replacement with 5 happens only
	 * in the action when saving.
	 */
	public long getRecalculatingPeriode() {
		return recalculatingPeriode;
	}

	public void setCacheOn(boolean useCache) {
		this.cacheOn = useCache;
	}

	public void setIncludeIncomplete(boolean includeIncomplete) {
		this.includeIncomplete = includeIncomplete;
	}

	public void setRecalculatingPeriode(long recalculatingPeriode) {
		this.recalculatingPeriode = recalculatingPeriode;
	}

	public boolean getEnableDrilldowns() {
		return enableDrilldowns;
	}

	public void setEnableDrilldowns(boolean enableDrilldowns) {
		this.enableDrilldowns = enableDrilldowns;
	}

	public String getSecurityStatus() {
		return securityStatus;
	}

	public void setSecurityStatus(String securityStatus) {
		this.securityStatus = securityStatus;
	}

	/**
	 * Only loadReportOptions sets this, on its branch where drilldowns are not permitted.
	 */
	public String getDrilldownDisabledText() {
		return drilldownDisabledText;
	}

	public void setDrilldownDisabledText(String drilldownDisabledText) {
		this.drilldownDisabledText = drilldownDisabledText;
	}

	public boolean getShowTOC() {
		return showTOC;
	}

	public void setShowTOC(boolean showTOC) {
		this.showTOC = showTOC;
	}

}
