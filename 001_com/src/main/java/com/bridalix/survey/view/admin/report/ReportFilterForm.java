/*
 * Form bean for defining report filters. It carries the report and survey ids and names, the list
 * of filters, and the fields of the filter being edited: its name, type and position. It also
 * holds one flag per filter kind (last N days, date range, response language, question responses,
 * invitations), the date inputs with separate millisecond values, a day count, language choices
 * and reusable filters. All members are plain fields with getters and setters, so no checking or
 * conversion happens here.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class ReportFilterForm extends AdminActionForm
{
	/**
	 * Public field-name constants, each equal to the name of the matching property: filterName,
	 * startDate, stopDate, noOfDays and selectedLanguages.
	 */
	public static final String FIELD_NAME = "filterName";
	public static final String FIELD_START_DATE  = "startDate";
	public static final String FIELD_STOP_DATE = "stopDate";
	public static final String FIELD_NO_OF_DAYS = "noOfDays";
	public static final String FIELD_SELECTED_LANGUAGES = "selectedLanguages";


	private long		surveyId;
	private long		reportId;

	private String		reportName;
	private String		surveyName;
	/**
	 * previousAction is a plain string that the form stores and returns unchanged.
	 */
	private String		previousAction;

	/**
	 * filterList stays null until a setter supplies it.
	 */
	private ArrayList	filterList;

	private String		filterName;
	private String		filterType;
	private int			filterPos;

	/**
	 * One boolean per filter kind, all starting false. This class does nothing to keep them
	 * exclusive, so more than one can be true at once.
	 */
	private boolean		lastNDays;
	private boolean		dateRange;
	private boolean		responseLanguage;
	private boolean		questionResponses;
	private boolean		invitations;

	/**
	 * Start and stop dates are held as entered text.
	 */
	private String		startDate;
	private String		stopDate;

	/**
	 * The millisecond values are set through their own setters and are not derived from the date
	 * strings inside this class.
	 */
	private long		localStartDateMillisec;
	private long		localStopDateMillisec;
	/**
	 * datePattern and calendarDateFormat are plain strings set from outside and are not applied
	 * here.
	 */
	private String		datePattern;
	private String		calendarDateFormat;


	/**
	 * The day count stays a string, and nothing in this class parses or range-checks it.
	 */
	private String		noOfDays;

	private String		questionConditionHTML;
	/**
	 * surveyLanguages is the list on offer, and selectedLanguages holds the chosen values as an
	 * array that stays null until set.
	 */
	private ArrayList	surveyLanguages;
	private String[]	selectedLanguages;
	
	/**
	 * reusableFilters is the list of choices, and reusableFilter holds a single selected value.
	 */
	private ArrayList	reusableFilters;
	private String		reusableFilter;
	
	private String		saveWarning;


	public String getStartDate()
	{
		return startDate;
	}

	public String getStopDate()
	{
		return stopDate;
	}

	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}

	public void setStopDate(String stopDate)
	{
		this.stopDate = stopDate;
	}

	/**
	 * The boolean getters use the get prefix, so the exposed property names are dateRange,
	 * lastNDays and so on.
	 */
	public boolean getDateRange()
	{
		return dateRange;
	}

	public boolean getLastNDays()
	{
		return lastNDays;
	}

	public boolean getQuestionResponses()
	{
		return questionResponses;
	}

	public boolean getResponseLanguage()
	{
		return responseLanguage;
	}

	public void setDateRange(boolean dateRange)
	{
		this.dateRange = dateRange;
	}

	public void setLastNDays(boolean lastNDays)
	{
		this.lastNDays = lastNDays;
	}

	public void setQuestionResponses(boolean questionResponses)
	{
		this.questionResponses = questionResponses;
	}

	public void setResponseLanguage(boolean responseLanguage)
	{
		this.responseLanguage = responseLanguage;
	}

	public long getReportId()
	{
		return this.reportId;
	}

	public long getSurveyId()
	{
		return this.surveyId;
	}

	public void setReportId(long reportId)
	{
		this.reportId = reportId;
	}

	public void setSurveyId(long surveyId)
	{
		this.surveyId = surveyId;
	}

	public ArrayList getFilterList()
	{
		return this.filterList;
	}

	public void setFilterList(ArrayList filterList)
	{
		this.filterList = filterList;
	}

	public String getReportName()
	{
		return this.reportName;
	}

	public String getSurveyName()
	{
		return this.surveyName;
	}

	public void setReportName(String reportName)
	{
		this.reportName = reportName;
	}

	public void setSurveyName(String surveyName)
	{
		this.surveyName = surveyName;
	}


	public String getFilterName()
	{
		return filterName;
	}

	public void setFilterName(String filterName)
	{
		this.filterName = filterName;
	}

	public String getFilterType()
	{
		return filterType;
	}

	public void setFilterType(String filterType)
	{
		this.filterType = filterType;
	}

	public boolean getInvitations()
	{
		return invitations;
	}

	public void setInvitations(boolean invitations)
	{
		this.invitations = invitations;
	}

	public int getFilterPos()
	{
		return filterPos;
	}

	public void setFilterPos(int filterPos)
	{
		this.filterPos = filterPos;
	}

	public String getQuestionConditionHTML()
	{
		return questionConditionHTML;
	}

	public void setQuestionConditionHTML(String questionConditionHTML)
	{
		this.questionConditionHTML = questionConditionHTML;
	}

	public String getNoOfDays()
	{
		return this.noOfDays;
	}

	public void setNoOfDays(String noOfDays)
	{
		this.noOfDays = noOfDays;
	}

	public ArrayList getSurveyLanguages()
	{
		return this.surveyLanguages;
	}

	public void setSurveyLanguages(ArrayList surveyLanguages)
	{
		this.surveyLanguages = surveyLanguages;
	}

	public String[] getSelectedLanguages()
	{
		return this.selectedLanguages;
	}

	public void setSelectedLanguages(String[] selectedLanguages)
	{
		this.selectedLanguages = selectedLanguages;
	}

	public ArrayList getReusableFilters()
	{
		return reusableFilters;
	}

	public void setReusableFilters(ArrayList reusableFilters)
	{
		this.reusableFilters = reusableFilters;
	}

	public String getReusableFilter()
	{
		return reusableFilter;
	}

	public void setReusableFilter(String reusableFilter)
	{
		this.reusableFilter = reusableFilter;
	}

	public String getDatePattern()
	{
		return datePattern;
	}

	public void setDatePattern(String datePattern)
	{
		this.datePattern = datePattern;
	}

	public String getCalendarDateFormat()
	{
		return calendarDateFormat;
	}

	public void setCalendarDateFormat(String calendarDateFormat)
	{
		this.calendarDateFormat = calendarDateFormat;
	}

	public String getSaveWarning()
	{
		return saveWarning;
	}

	public void setSaveWarning(String saveWarning)
	{
		this.saveWarning = saveWarning;
	}

	public String getPreviousAction()
	{
		return previousAction;
	}

	public void setPreviousAction(String previousAction)
	{
		this.previousAction = previousAction;
	}

	public long getLocalStartDateMillisec()
	{
		return this.localStartDateMillisec;
	}

	public void setLocalStartDateMillisec(long localStartDateMillisec)
	{
		this.localStartDateMillisec = localStartDateMillisec;
	}

	public long getLocalStopDateMillisec()
	{
		return this.localStopDateMillisec;
	}

	public void setLocalStopDateMillisec(long localStopDateMillisec)
	{
		this.localStopDateMillisec =  localStopDateMillisec;
	}


}
