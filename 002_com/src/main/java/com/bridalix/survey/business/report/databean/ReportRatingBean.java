/*
 * Adds rating scale settings to the question data: a rating level, texts for the two ends of the
 * scale, and whether and under what label an N/A choice is shown. getMultipleOn is fixed to false.
 */
package com.bridalix.survey.business.report.databean;

public class ReportRatingBean extends ReportQuestionBean implements Cloneable
{
	private int ratingLevel;
	private String minText;
	private String maxText;
	private boolean showNA;
	private String naLabel;

	/**
	 * Adds nothing to ReportQuestionBean.clone, because the fields here are primitives and
	 * immutable Strings.
	 */
	public Object clone() throws CloneNotSupportedException
	{
	    return super.clone();		
	}
	
	public void setShowNA(boolean v)
	{
		showNA = v;
	}
	
	public void setNALabel(String v)
	{
		naLabel = v;
	}

	public void setMinText(String v)
	{
		minText = v;
	}
	
	public void setMaxText(String v)
	{
		maxText = v;
	}
	
	public void setRatingLevel(int v)
	{
		ratingLevel = v;
	}
	
	public boolean getShowNA()
	{
		return showNA;
	}

	public String getNALabel()
	{
		return naLabel;	}
	
	public String getMinText()
	{
		return minText;
	}
	
	public String getMaxText()
	{
		return maxText;
	}
	
	public int getRatingLevel()
	{
		return ratingLevel;
	}


	public boolean getMultipleOn() {
		return false;
	}
}
