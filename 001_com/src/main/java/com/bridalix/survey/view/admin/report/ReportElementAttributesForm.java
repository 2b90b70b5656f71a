/*
 * Form bean for editing one element of a report. It identifies the element by report, survey,
 * element id and position. It also carries the chart settings (width, height, label length, ratio
 * display), a new attribute name and value, a save-as-default choice, and lists of chart,
 * bar-chart and pie-chart attributes. It only holds values: every method is a plain getter or
 * setter.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

import strings.StringTable;

public class ReportElementAttributesForm extends AdminActionForm
{
	/**
	 * Public field-name constants, each equal to the name of the matching property below.
	 */
	public static final String CHART_WIDTH_FIELD = "chartWidth";
	public static final String CHART_HEIGHT_FIELD = "chartHeight";
	public static final String CHART_LABEL_LENGTH_FIELD = "labelMaxLength";

	/**
	 * The element is identified by the ids of its report, its survey and itself. elementPos is an
	 * int position held beside the id.
	 */
	private long		reportId;
	private long 		surveyId;
	private long		elementId;
	private int			elementPos;

	private String		surveyName;
	private String		reportName;
	private String		reportElementName;

	/**
	 * Chart size and label length are kept as strings and start from string-table values when the
	 * form is created. No number parsing happens in this class.
	 */
	private String		chartHeight	= StringTable.getString(184972);
	private String		chartWidth	= StringTable.getString(184991);
	private String		labelMaxLength = StringTable.getString(185014);
	/**
	 * The boolean options start false and are set only through their setters.
	 */
	private boolean		showRatioValues;
	private String		newAttributeName;
	private String		newAttributeValue;
	private boolean		saveAsDefault;
	/**
	 * The three attribute lists stay null until a setter supplies them.
	 */
	private ArrayList	chartAttributes;
	private ArrayList	barchartAttributes;
	private ArrayList	piechartAttributes;


	public long getElementId()
	{
		return this.elementId;
	}

	public int getElementPos()
	{
		return this.elementPos;
	}

	public long getReportId()
	{
		return this.reportId;
	}

	public String getReportName()
	{
		return this.reportName;
	}

	public long getSurveyId()
	{
		return this.surveyId;
	}

	public String getSurveyName()
	{
		return this.surveyName;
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
		this.newAttributeName = newAttributeName;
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

	public ArrayList getChartAttributes()
	{
		return chartAttributes;
	}

	public void setChartAttributes(ArrayList chartAttributes)
	{
		this.chartAttributes = chartAttributes;
	}

	public ArrayList getBarchartAttributes()
	{
		return barchartAttributes;
	}

	public void setBarchartAttributes(ArrayList barchartAttributes)
	{
		this.barchartAttributes = barchartAttributes;
	}

	public ArrayList getPiechartAttributes()
	{
		return piechartAttributes;
	}

	public void setPiechartAttributes(ArrayList piechartAttributes)
	{
		this.piechartAttributes = piechartAttributes;
	}

}
