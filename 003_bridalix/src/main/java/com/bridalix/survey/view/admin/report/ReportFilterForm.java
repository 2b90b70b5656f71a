/*
 * Holds the state of the report filter page: the report and survey being filtered, the list of
 * existing filters, and the one filter being edited by name, type and position. Separate booleans
 * mark the filter kinds: last N days, date range, response language, question responses and
 * invitations. Their inputs are kept as strings, with date pattern, calendar format and language
 * choices alongside. Start and stop dates exist both as text and as local millisecond values, and
 * these two forms are set independently. All members are plain accessors with no checks or
 * conversions.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * A form for filter attributes
 *
 */
public class ReportFilterForm extends AdminActionForm
{
   /**
    * The constant values match the property names, so they name the same request fields.
    */
   public static final String FIELD_NAME = "filterName";
   public static final String FIELD_START_DATE = "startDate";
   public static final String FIELD_STOP_DATE = "stopDate";
   public static final String FIELD_NO_OF_DAYS = "noOfDays";
   public static final String FIELD_SELECTED_LANGUAGES = "selectedLanguages";

   private long surveyId;
   private long reportId;
   private String reportName;
   private String surveyName;
   /**
    * Kept so the page can carry the action it came from.
    */
   private String previousAction;
   private ArrayList filterList;
   private String filterName;
   private String filterType;
   /**
    * The filter being edited is identified by name, type and its position in filterList.
    */
   private int filterPos;
   /**
    * Independent flags. Nothing in this form prevents several being true at once.
    */
   private boolean lastNDays;
   private boolean dateRange;
   private boolean responseLanguage;
   private boolean questionResponses;
   private boolean invitations;
   /**
    * Dates as typed text. The millisecond fields below are not derived from them here and stay 0
    * until set.
    */
   private String  startDate;
   private String  stopDate;
   private long    localStartDateMillisec;
   private long    localStopDateMillisec;
   /**
    * Pattern text for dates and for the calendar widget. The form itself parses nothing with them.
    */
   private String datePattern;
   private String calendarDateFormat;
   /**
    * A string, so non-numeric day counts are held as typed.
    */
   private String noOfDays;
   /**
    * Markup for the question condition, stored and returned unchanged.
    */
   private String questionConditionHTML;
   private ArrayList surveyLanguages;
   /**
    * Null until set. The getter returns the array itself, so changes through it alter the form.
    */
   private String[] selectedLanguages;
   /**
    * The list of reusable filters offered, next to the single choice bound in reusableFilter.
    */
   private ArrayList reusableFilters;
   private String reusableFilter;
   /**
    * Warning text held for display when saving.
    */
   private String saveWarning;
   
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
      return reportId;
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

   public ArrayList getFilterList()
   {
      return filterList;
   }
   
   public void setFilterList(ArrayList filterList)
   {
      this.filterList = filterList;
   }

   public String getReportName()
   {
      return reportName;
   }
   
   public String getSurveyName()
   {
      return surveyName;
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
      return noOfDays;
   }

   public void setNoOfDays(String noOfDays)
   {
      this.noOfDays = noOfDays;
   }

   public ArrayList getSurveyLanguages()
   {
      return surveyLanguages;
   }

   public void setSurveyLanguages(ArrayList surveyLanguages)
   {
      this.surveyLanguages = surveyLanguages;
   }

   public String[] getSelectedLanguages()
   {
      return selectedLanguages;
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
   
   /**
    * @return the localStartDateMillisec
    */
   public long getLocalStartDateMillisec() {
      // Holds the start date as local milliseconds. It is 0 until set and is not kept in step with
      // startDate.
      return localStartDateMillisec;
   }


   /**
    * @param localStartDateMillisec the localStartDateMillisec to set
    */
   public void setLocalStartDateMillisec(long localStartDateMillisec) {
      this.localStartDateMillisec = localStartDateMillisec;
   }


   /**
    * @return the localStopDateMillisec
    */
   public long getLocalStopDateMillisec() {
      // Holds the stop date as local milliseconds. It is 0 until set and is not kept in step with
      // stopDate.
      return localStopDateMillisec;
   }


   /**
    * @param localStopDateMillisec the localStopDateMillisec to set
    */
   public void setLocalStopDateMillisec(long localStopDateMillisec) {
      this.localStopDateMillisec = localStopDateMillisec;
   }

}
