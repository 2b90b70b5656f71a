/*
 * Holds a matrix question's report as a two-dimensional grid of ReportBean cells indexed [x][y],
 * plus a list of ReportMatrixGroupBean groups and respondent totals. Cells may be any ReportBean
 * subclass. Clone dispatches to each cell's own clone, so each cell type decides how deeply it is
 * copied.
 */
package com.bridalix.survey.business.report.databean;

import java.util.ArrayList;

public class ReportMatrixBean extends ReportBean implements Cloneable
{
	private ReportBean[][] cellReportBeans;

	private long totalRespondentCountQuestion;
	// for multiple be counted only once
	private long totalRespondentCountSurvey;
	
	private ArrayList groupBeans;
	
	
	public Object clone() throws CloneNotSupportedException
	{
	    ReportMatrixBean mb=(ReportMatrixBean) super.clone();
	    if(this.cellReportBeans!=null) {
	        // Every row of the copy gets the first row's length, so the grid must have at least
	        // one row and be rectangular.
	        mb.cellReportBeans=new ReportBean[this.cellReportBeans.length][this.cellReportBeans[0].length];
	        for(int i=0; i<this.cellReportBeans.length; i++)
	        {
	        	for(int j=0; j<this.cellReportBeans[0].length; j++)
	        	{
		        	ReportBean cb=this.cellReportBeans[i][j];
		        	// Null cells are allowed and stay null in the copy.
		        	if(cb!=null)
		        		mb.cellReportBeans[i][j]=(ReportBean) cb.clone();
	            }
	        }
	    }
	    if(this.groupBeans!=null) {
	        mb.groupBeans=new ArrayList(this.groupBeans.size());
	        for(int i=0; i<this.groupBeans.size(); i++) {
	        	// Each group must be a ReportMatrixGroupBean, whose own clone then copies its
	        	// rating beans and table.
	        	mb.groupBeans.add(((ReportMatrixGroupBean) groupBeans.get(i)).clone());
	        }
	    }
	    return mb;
	}
	
	public void setTotalRespondentCountQuestion(int v)
	{
		totalRespondentCountQuestion = v;
	}
	
	public long getTotalRespondentCountQuestion() 
	{
		return totalRespondentCountQuestion;
	}

	public void setCellReportBeans(ReportBean[][] values)
	{
		this.cellReportBeans = values;
	}

	public ReportBean[][] getCellReportBeans()
	{
		return cellReportBeans;
	}
	
	/**
	 * There is no bounds or null check: the grid must already be set, and an out-of-range index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void setCellReportBean(int x, int y, ReportBean v)
	{
		cellReportBeans[x][y] = v;
	}

	public ReportBean getCellReportBean(int x, int y)
	{
		return cellReportBeans[x][y];
	}
	
	
	public long getTotalRespondentCountSurvey() 
	{
		return totalRespondentCountSurvey;
	}
	
	public void setTotalRespondentCountSurvey(long v)
	{
		totalRespondentCountSurvey = v;
	}

	public ArrayList getGroupBeans()
	{
		return groupBeans;
	}

	public void setGroupBeans(ArrayList groupBeans)
	{
		this.groupBeans=groupBeans;
	}
}
