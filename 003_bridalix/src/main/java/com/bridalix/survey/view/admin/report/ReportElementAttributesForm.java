/*
 * Holds the state of the chart attribute page for one report element, which is located by report,
 * survey, element id and element position. Chart height, width and label length are kept as
 * strings with defaults of 200, 300 and 15, so input is bound as typed. Three lists carry general,
 * bar chart and pie chart attributes, and a name/value pair holds one attribute being added. All
 * members are plain accessors with no checks or conversions.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * A form for report element chart attributes page
 *
 */
public class ReportElementAttributesForm extends AdminActionForm
{
   /**
    * The constant values equal the property names below, so they name the same request fields.
    */
   public static final String CHART_WIDTH_FIELD       = "chartWidth";
   public static final String CHART_HEIGHT_FIELD      = "chartHeight";
   public static final String CHART_LABEL_LENGTH_FIELD = "labelMaxLength";

   private long reportId;
   private long surveyId;
   /**
    * The element is identified both by id and by its position within the report.
    */
   private long elementId;
   private int elementPos;
   private String    surveyName;
   private String    reportName;
   private String  reportElementName;
   /**
    * Strings rather than numbers, so a non-numeric value is held as typed until something converts
    * it.
    */
   private String    chartHeight = "200";
   private String    chartWidth  = "300";
   private String    labelMaxLength = "15";
   private boolean   showRatioValues;
   /**
    * Name and value of a single attribute being added on the page.
    */
   private String    newAttributeName;
   private String   newAttributeValue;
   /**
    * Boolean flag bound from the page. Nothing in this form acts on it.
    */
   private boolean saveAsDefault;
   /**
    * Raw ArrayList fields. The setters store the given list reference without copying, so changes
    * by the caller show up in the form.
    */
   private ArrayList chartAttributes;
   private ArrayList barchartAttributes;
   private ArrayList piechartAttributes;
   
   
   public long getElementId()
   {
      return elementId;
   }
   
   public int getElementPos()
   {
      return elementPos;
   }
   
   public long getReportId()
   {
      return reportId;
   }
   
   public String getReportName()
   {
      return reportName;
   }
   
      public long getSurveyId()
   {
      return surveyId;
   }
   
   public String getSurveyName()
   {
      return surveyName;
   }

   public void setElementId(long elementId)
   {
      this.elementId = elementId;
   }
   
   public void setElementPos(int elementPos)
   {
      this.elementPos = elementPos;
   }

   public void setReportId(long reportId)
   {
      this.reportId = reportId;
   }
   
   public void setReportName(String reportName)
   {
      this.reportName = reportName;
   }
   
   public void setSurveyId(long surveyId)
   {
      this.surveyId = surveyId;
   }
   
   public void setSurveyName(String surveyName)
   {
      this.surveyName = surveyName;
   }
   
   public String getChartHeight()
   {
      return chartHeight;
   }
   
   public String getChartWidth()
   {
      return chartWidth;
   }
   
   public String getLabelMaxLength()
   {
      return labelMaxLength;
   }
   
   public String getNewAttributeName()
   {
      return newAttributeName;
   }
   
   public String getNewAttributeValue()
   {
      return newAttributeValue;
   }
   
   public String getReportElementName()
   {
      return reportElementName;
   }

   /**
    * Boolean getters use the get prefix, which the bean properties use for these fields.
    */
   public boolean getSaveAsDefault()
   {
      return saveAsDefault;
   }
   
   public boolean getShowRatioValues()
   {
      return showRatioValues;
   }
   
   public void setChartHeight(String chartHeight)
   {
      this.chartHeight = chartHeight;
   }
   
   public void setChartWidth(String chartWidth)
   {
      this.chartWidth = chartWidth;
   }
   
   public void setLabelMaxLength(String labelMaxLength)
   {
      this.labelMaxLength = labelMaxLength;
   }
   
   public void setNewAttributeName(String newAttributeName)
   {
      this.newAttributeName  = newAttributeName;    
   }
   
   public void setNewAttributeValue(String newAttributeValue)
   {
      this.newAttributeValue = newAttributeValue;   
   }

   public void setReportElementName(String reportElementName)
   {
      this.reportElementName = reportElementName;      
   }
   
   public void setSaveAsDefault(boolean saveAsDefault)
   {
      this.saveAsDefault = saveAsDefault;
   }
   
   public void setShowRatioValues(boolean showRatioValues)
   {
      this.showRatioValues = showRatioValues;
   }
   
   /**
    * @return the chartAttributes
    */
   public ArrayList getChartAttributes() {
      return chartAttributes;
   }

   /**
    * @param chartAttributes the chartAttributes to set
    */
   public void setChartAttributes(ArrayList chartAttributes) {
      this.chartAttributes = chartAttributes;
   }

   /**
    * @return the barchartAttributes
    */
   public ArrayList getBarchartAttributes() {
      return barchartAttributes;
   }

   /**
    * @param barchartAttributes the barchartAttributes to set
    */
   public void setBarchartAttributes(ArrayList barchartAttributes) {
      this.barchartAttributes = barchartAttributes;
   }

   /**
    * @return the piechartAttributes
    */
   public ArrayList getPiechartAttributes() {
      return piechartAttributes;
   }

   /**
    * @param piechartAttributes the piechartAttributes to set
    */
   public void setPiechartAttributes(ArrayList piechartAttributes) {
      this.piechartAttributes = piechartAttributes;
   }
}
