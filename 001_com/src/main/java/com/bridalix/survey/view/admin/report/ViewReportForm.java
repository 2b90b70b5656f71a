/*
 * Holds the figures that an admin report page displays for a survey: identifiers, headings, dates,
 * counts of invitees, stored, ongoing and completed responses, and a response rate with a flag for
 * showing it. Every field is a plain property that is only set through its setter and read through
 * its getter, with no validation or derivation. For example, responseRate is not computed here
 * from inviteeCount and inviteeCountResponded, so whatever fills the form must set them in
 * agreement. The boolean getters use the get prefix, so their properties are read through those
 * methods.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * Bare form containing basic attributes needed to display admin report.
 */
public final class ViewReportForm extends AdminActionForm
{

	/**
	 * A free-form action string kept alongside the report data; this form sets and returns it but
	 * never checks it.
	 */
	private String action;

	/**
	 * The counts are kept as long values, while responseRate is an int that is stored as given,
	 * with no range applied.
	 */
	private boolean accessedByRespondents;
	private long completed;
	private String date;
	private long inviteeCount;
	private long inviteeCountResponded;
	private long ongoing;
	private String reportDescription;
	private String reportHeading;
	private long reportId;
	private int responseRate;
	/**
	 * Decides whether the page shows the rate; the rate is kept whether or not this is set.
	 */
	private boolean showResponseRate;
	/**
	 * Dates are kept as preformatted strings, so any formatting happens before the setter is
	 * called.
	 */
	private String startDate;
	private String stopDate;
	private long stored;
	private long surveyId;
	private String surveyName;

	// -------------------------------------------------------- Public Methods

	public void setAction(String action)
	{
		this.action = action;
	}

	public void setAccessedByRespondents(boolean accessedByRespondents)
	{
		this.accessedByRespondents = accessedByRespondents;
	}

	public void setCompleted(long completed)
	{
		this.completed = completed;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public void setInviteeCount(long inviteeCount)
	{
		this.inviteeCount = inviteeCount;
	}

	public void setInviteeCountResponded(long inviteeCountResponded)
	{
		this.inviteeCountResponded = inviteeCountResponded;
	}

	public void setOngoing(long ongoing)
	{
		this.ongoing = ongoing;
	}

	public void setReportDescription(String reportDescription)
	{
		this.reportDescription = reportDescription;
	}

	public void setReportHeading(String reportHeading)
	{
		this.reportHeading = reportHeading;
	}

	public void setReportId(long reportId)
	{
		this.reportId = reportId;
	}

	public void setResponseRate(int responseRate)
	{
		this.responseRate = responseRate;
	}

	public void setShowResponseRate(boolean showResponseRate)
	{
		this.showResponseRate = showResponseRate;
	}

	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}

	public void setStopDate(String stopDate)
	{
		this.stopDate = stopDate;
	}

	public void setStored(long stored)
	{
		this.stored = stored;
	}

	public void setSurveyId(long surveyId)
	{
		this.surveyId = surveyId;
	}

	public void setSurveyName(String surveyName)
	{
		this.surveyName = surveyName;
	}

	public String getAction()
	{
		return this.action;
	}

	public boolean getAccessedByRespondents()
	{
		return this.accessedByRespondents;
	}

	public long getCompleted()
	{
		return this.completed;
	}

	public String getDate()
	{
		return this.date;
	}

	public long getInviteeCount()
	{
		return this.inviteeCount;
	}

	public long getInviteeCountResponded()
	{
		return this.inviteeCountResponded;
	}

	public long getOngoing()
	{
		return this.ongoing;
	}

	public String getReportDescription()
	{
		return this.reportDescription;
	}

	public String getReportHeading()
	{
		return this.reportHeading;
	}

	public long getReportId()
	{
		return this.reportId;
	}

	public int getResponseRate()
	{
		return this.responseRate;
	}

	public boolean getShowResponseRate()
	{
		return this.showResponseRate;
	}

	public String getStartDate()
	{
		return this.startDate;
	}

	public String getStopDate()
	{
		return this.stopDate;
	}

	public long getStored()
	{
		return this.stored;
	}

	public long getSurveyId()
	{
		return this.surveyId;
	}

	public String getSurveyName()
	{
		return this.surveyName;
	}

}
