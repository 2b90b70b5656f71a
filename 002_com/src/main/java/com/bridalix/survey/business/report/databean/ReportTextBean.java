/*
 * Holds two lists of ListItem entries, a text list and a URL list, for a text report element;
 * ReportMultipleBean keeps one of these. Clone builds new lists and clones each ListItem, so the
 * copy's lists can be changed without touching the original.
 */
package com.bridalix.survey.business.report.databean;

import com.bridalix.survey.business.ListItem;

import java.util.ArrayList;

public class ReportTextBean extends ReportBean implements Cloneable
{
	private ArrayList textArray;
	private ArrayList urlArray;

	public Object clone() throws CloneNotSupportedException
	{
		ReportTextBean tb=(ReportTextBean) super.clone();
		// Every element must be a ListItem or the cast throws ClassCastException; the two lists
		// are copied separately and may differ in length.
		if(this.textArray!=null) {
			tb.textArray=new ArrayList(this.textArray.size());
			for(int i=0; i<this.textArray.size(); i++) {
				tb.textArray.add(((ListItem) textArray.get(i)).clone());
			}
		}
		if(this.urlArray!=null) {
			tb.urlArray=new ArrayList(this.urlArray.size());
			for(int i=0; i<this.urlArray.size(); i++) {
				tb.urlArray.add(((ListItem) urlArray.get(i)).clone());
			}
		}
	    return tb;
	}
	
	public void setTextArray(ArrayList v) 
	{
		textArray = v;
	}

	public ArrayList getTextArray()
	{
		return textArray;
	}

	public void setUrlArray(ArrayList v) 
	{
		urlArray = v;
	}

	public ArrayList getUrlArray()
	{
		return urlArray;
	}
}
