/*
 * Pairs an option label with an optional URL; ReportQuestionBean keeps an array of these and
 * clones each one.
 */
package com.bridalix.survey.business.report.databean;

public class ReportOption implements Cloneable
{
	private String label;
	private String url;
	
	/**
	 * Both fields are immutable Strings, so the shallow copy is fully independent.
	 */
	public Object clone() throws CloneNotSupportedException
	{
	    return super.clone();
	}

	/**
	 * Leaves url null.
	 */
	public ReportOption(String label)
	{
		this.label=label;
	}

	public ReportOption(String label, String url)
	{
		this.label=label;
		this.url=url;
	}
	
	public String getLabel()
	{
		return label;
	}

	public String getUrl()
	{
		return url;
	}
	

	public void setLabel(String v)
	{
		label=v;
	}

	public void setUrl(String v)
	{
		url=v;
	}

}
