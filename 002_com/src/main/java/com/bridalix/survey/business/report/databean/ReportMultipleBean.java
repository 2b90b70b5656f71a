/*
 * Adds to the inherited question data a count of existing options, a ReportTextBean with text
 * entries, and the total selection count. Clone copies the text bean through ReportTextBean.clone,
 * so the copy's text lists are independent of the original's.
 */
package com.bridalix.survey.business.report.databean;

public class ReportMultipleBean extends ReportQuestionBean implements Cloneable
{

	/**
	 * Stored as given; nothing here ties it to the length of the inherited options array.
	 */
	private int existingOptionCount;
	private ReportTextBean multipleOtherBean;
	
	// the total times selected, not rate
	private long totalSelectedCount;
	
	
	
	public Object clone() throws CloneNotSupportedException
	{
		ReportMultipleBean mb=(ReportMultipleBean) super.clone();
		if(multipleOtherBean!=null)
			mb.multipleOtherBean=(ReportTextBean) multipleOtherBean.clone();

		return mb;
	}
	
	
	
	public void setExistingOptionCount(int v)
	{
		existingOptionCount = v;
	}

	public int getExistingOptionCount()
	{
		return existingOptionCount;
	}

	public ReportTextBean getMultipleOtherBean()
	{
		return multipleOtherBean;
	}

	public void setMultipleOtherBean(ReportTextBean multipleOtherBean)
	{
		this.multipleOtherBean=multipleOtherBean;
	}

	/**
	 * @return Returns the totalSelectedCount.
	 */
	public long getTotalSelectedCount()
	{
		return totalSelectedCount;
	}
	/**
	 * @param totalSelectedCount The totalSelectedCount to set.
	 */
	public void setTotalSelectedCount(long totalSelectedCount)
	{
		this.totalSelectedCount = totalSelectedCount;
	}
}
