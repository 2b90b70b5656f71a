/*
 * Form bean that ReportAction reads and fills for the create-report and view-report pages. On
 * create it carries the survey id, report name and description that buildReportDefinition copies
 * into a new report. On view, populateReportForm sets the display values: the formatted creation
 * date, creator login, template name, language display name, public flag, survey languages and
 * report file table. Every method is a plain getter or setter.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class ReportForm extends AdminActionForm
{
	/**
	 * Field-name constant whose value equals the reportName property name.
	 */
	public static final String FIELD_ELEMENT_NAME = "reportName";

	private long	surveyId;
	private long 	reportId;

	/**
	 * createdDate holds text already formatted by populateReportForm, or its placeholder.
	 * lastRecalculated keeps the report's checkpoint as a raw long.
	 */
	private String	createdDate;
	private long	lastRecalculated;

	private String	reportName;
	private String	surveyName;
	private String	reportLanguage;
	/**
	 * languageCode is set in viewCreateReport from the survey's getSize value. reportLanguage
	 * holds a display name, not a code.
	 */
	private	String	languageCode;

	ArrayList		surveyLanguages;

	private String	description;
	private String	createdBy;
	private String	templateName;
	/**
	 * reportFileTable receives the list built by AdminTableBuilder when a report is viewed.
	 */
	private ArrayList	reportFileTable;

	/**
	 * isPublic is filled from the report's getDecimal value. Its getter is getIsPublic, so the
	 * property name is isPublic.
	 */
	private boolean isPublic;



	public boolean getIsPublic()
	{
		return isPublic;
	}

	public void setIsPublic(boolean isPublic)
	{
		this.isPublic = isPublic;
	}

	public ArrayList getSurveyLanguages()
	{
		return this.surveyLanguages;
	}

	public void setSurveyLanguages(ArrayList surveyLanguages)
	{
		this.surveyLanguages = surveyLanguages;
	}

	public String getReportLanguage()
	{
		return reportLanguage;
	}

	public String getReportName()
	{
		return this.reportName;
	}

	public void setReportLanguage(String reportLanguage)
	{
		this.reportLanguage = reportLanguage;
	}

	public void setReportName(String reportName)
	{
		this.reportName = reportName;
	}


	public long getReportId()
	{
		return this.reportId;
	}

	public long getSurveyId()
	{
		return surveyId;
	}

	public void setReportId(long reportId)
	{
		this.reportId = reportId;
	}

	public void setSurveyId(long surveyId)
	{
		this.surveyId = surveyId;
	}

	public String getSurveyName()
	{
		return this.surveyName;
	}

	public void setSurveyName(String surveyName)
	{
		this.surveyName = surveyName;
	}

	public String getCreatedBy()
	{
		return this.createdBy;
	}

	public String getCreatedDate()
	{
		return this.createdDate;
	}

	public String getDescription()
	{
		return this.description;
	}

	public long getLastRecalculated()
	{
		return this.lastRecalculated;
	}

	public void setCreatedBy(String createdBy)
	{
		this.createdBy = createdBy;
	}

	public void setCreatedDate(String createdDate)
	{
		this.createdDate = createdDate;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setLastRecalculated(long lastRecalucated)
	{
		this.lastRecalculated = lastRecalucated;
	}

	public ArrayList getReportFileTable()
	{
		return this.reportFileTable;
	}

	public void setReportFileTable(ArrayList reportFileTable)
	{
		this.reportFileTable = reportFileTable;
	}

	public String getLanguageCode()
	{
		return this.languageCode;
	}

	public void setLanguageCode(String pollLanguage)
	{
		this.languageCode = pollLanguage;
	}

	public String getTemplateName()
	{
		return this.templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}


}
