package com.bridalix.survey.view.admin.report;

import strings.StringTable;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * Controller helper of user edit report options request.
 *
 */
public class ReportOptionsForm extends AdminActionForm{

	/**
	 * @ see securityStatus
	 */
	protected static final String SECURITY_STATUS_PUBLIC = "public";
	protected static final String SECURITY_STATUS_PRIVATE = "private";

	private long surveyId;
	private long reportId;
	private String surveyName;
	private String reportName;
	/**
	 * The report's stored value. On save, zero or negative values are replaced with 5.
	 */
	private long recalculatingPeriode;
	private boolean cacheOn;
	private boolean includeIncomplete;
	private boolean enableDrilldowns;
	/**
	 * Set only when drilldowns are unavailable. Otherwise it keeps its previous value, null on a
	 * fresh form.
	 */
	private String drilldownDisabledText;

	/**
	 * Holds one of the two string table values the action writes. getAvailableForRespondents tests
	 * for the first one.
	 */
	private String securityStatus;
	private String description;
	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return Returns the reportId.
	 */
	public long getReportId() {
		return reportId;
	}

	/**
	 * @return Returns the surveyId.
	 */
	public long getSurveyId() {
		return surveyId;
	}

	/**
	 * @param reportId The reportId to set.
	 */
	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	/**
	 * @param surveyId The surveyId to set.
	 */
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	/**
	 * @return Returns the surveyName.
	 */
	public String getSurveyName() {
		return surveyName;
	}

	/**
	 * @param surveyName The surveyName to set.
	 */
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}

	/**
	 * @return Returns the reportName.
	 */
	public String getReportName() {
		return reportName;
	}

	/**
	 * @param reportName The reportName to set.
	 */
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}


	/**
	 * @return true if report is available for respondents
	 */
    public boolean getAvailableForRespondents() {
    	// equals is called on the string table value, so a null status returns false instead of
    	// throwing.
    	if(StringTable.get(469296).equals(this.securityStatus))
    		return(true);
    	return(false);
    }

    /**
	 * @return Returns the cacheOn.
	 */
	public boolean getCacheOn() {
		return cacheOn;
	}

	/**
	 * Copied to and from the report's required flag.
	 */
	public boolean getIncludeIncomplete() {
		return includeIncomplete;
	}

	/**
	 * @return Returns the recalculatingPeriode.
	 */
	public long getRecalculatingPeriode() {
		return recalculatingPeriode;
	}

	/**
	 * @param cacheOn The cacheOn to set.
	 */
	public void setCacheOn(boolean cacheOn) {
		this.cacheOn = cacheOn;
	}

	/**
	 * @param includeIncomplete The include incomplete to set.
	 */
	public void setIncludeIncomplete(boolean includeIncomplete) {
		this.includeIncomplete = includeIncomplete;
	}	/**
	 * @param recalculatingPeriode The recalculatingPeriode to set.
	 */
	public void setRecalculatingPeriode(long recalculatingPeriode) {
		this.recalculatingPeriode = recalculatingPeriode;
	}

	/**
	 * @return Returns the allow drilldown.
	 */
	public boolean getEnableDrilldowns() {
		return enableDrilldowns;
	}

	/**
	 * The action forces this to false when the licence level or feature access is missing,
	 * whatever the report holds.
	 */
	public void setEnableDrilldowns(boolean enableDrilldowns) {
		this.enableDrilldowns = enableDrilldowns;
	}

	/**
	 * @return the security status public or private
	 */
	public String getSecurityStatus() {
		return securityStatus;
	}

    /**
	 * @param status The securityStatus to set.
	 */
	public void setSecurityStatus(String status) {
		securityStatus = status;
	}

	/**
	 * @return Returns the drilldownDisabledText.
	 */
	public String getDrilldownDisabledText() {
		return drilldownDisabledText;
	}

	/**
	 * @param drilldownDisabledText The drilldownDisabledText to set.
	 */
	public void setDrilldownDisabledText(String drilldownDisabledText) {
		this.drilldownDisabledText = drilldownDisabledText;
	}



}
