/*
 * Collects the per-item results of a dropdown question as a list of ReportDropdownItem objects
 * plus a total selection count, on top of the question data from ReportQuestionBean.
 */
package com.bridalix.survey.business.report.databean;

import java.util.ArrayList;

public class ReportDropdownBean extends ReportQuestionBean implements Cloneable
{ 
	// list of ReportDropdownItem entries
	ArrayList dataArray;

	long totalSelectedCount;
	
	/**
	 * Builds a new list and clones each entry, so every element must be a ReportDropdownItem or
	 * the cast throws ClassCastException.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		ReportDropdownBean rb=(ReportDropdownBean) super.clone();
		if(dataArray!=null)
		{
			rb.dataArray=new ArrayList(dataArray.size());
			for(int i=0; i<dataArray.size(); i++)
				rb.dataArray.add(((ReportDropdownItem) dataArray.get(i)).clone());
		}
		return rb;
	}

	public void setDataArray(ArrayList dataArray)
	{
		this.dataArray=dataArray;
	}

	public void setTotalSelectedCount(long totalSelectedCount)
	{
		this.totalSelectedCount=totalSelectedCount;
	}

	public ArrayList getDataArray()
	{
		return dataArray;
	}
		
	public long getTotalSelectedCount()
	{
		return totalSelectedCount;
	}
}
