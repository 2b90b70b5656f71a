/*
 * Adds a dropdown question's per-item data list and its total number of selections to the question
 * bean.
 */
package com.bridalix.survey.business.report.databean;

import java.util.ArrayList;

public class ReportDropdownBean extends ReportQuestionBean implements Cloneable {

	
	/**
	 * Replaces the list with clones of its entries. Each entry must be a ReportOption2, or the
	 * cast throws ClassCastException.
	 */
	public Object clone() throws CloneNotSupportedException{
		ReportDropdownBean bean = (ReportDropdownBean)super.clone();
		if (dataArray != null) {
			bean.dataArray = new ArrayList(dataArray.size());
			for(int i=0; i<dataArray.size(); i++){
				bean.dataArray.add(((ReportOption2)dataArray.get(i)).clone());
			}
		}
		return bean;
	}
	
	
	
	ArrayList dataArray;
	long totalSelectedCount;
	
	public void setDataArray(ArrayList dataArray) {
		this.dataArray = dataArray;
	}

	public void setTotalSelectedCount(long totalSelectedCount) {
		this.totalSelectedCount = totalSelectedCount;
	}

	public ArrayList getDataArray() {
		return dataArray;
	}

	public long getTotalSelectedCount() {
		return totalSelectedCount;
	}
}
