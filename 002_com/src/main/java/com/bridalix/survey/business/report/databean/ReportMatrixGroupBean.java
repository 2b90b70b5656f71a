/*
 * Describes one group within a matrix report: a list of ReportRatingBean results, a
 * ReportCrossTabBean with the group's table, and start and end X and Y coordinates.
 * ReportMatrixBean.clone clones each group. This clone copies the rating list item by item and
 * copies the table through ReportCrossTabBean.clone.
 */
package com.bridalix.survey.business.report.databean;

import java.util.ArrayList;

public class ReportMatrixGroupBean extends ReportBean implements Cloneable
{
	private ArrayList ratingBeans;
	// contain the matrix table calculating results
	private ReportCrossTabBean matrixTableBean;
	
	/**
	 * All four coordinates stay -1 until their setters are called.
	 */
	private int startX = -1;
	private int startY = -1;
	private int endX = -1;
	private int endY = -1;
	
	public Object clone() throws CloneNotSupportedException
	{
		ReportMatrixGroupBean rb=(ReportMatrixGroupBean) super.clone();
		if(ratingBeans!=null)
		{
			rb.ratingBeans=new ArrayList(ratingBeans.size());
			// Each element must be a ReportRatingBean or the cast throws ClassCastException.
			for(int i=0; i<ratingBeans.size(); i++)
				rb.ratingBeans.add(((ReportRatingBean) ratingBeans.get(i)).clone());
		}
		
		if(matrixTableBean!=null)
		{
			rb.matrixTableBean=(ReportCrossTabBean) matrixTableBean.clone();
		}
		return rb;
	}
	
	public ReportCrossTabBean getMatrixTableBean()
	{
		return matrixTableBean;
	}
	
	public ArrayList getRatingBeans()
	{
		return ratingBeans;
	}

	public void setMatrixTableBean(ReportCrossTabBean ratingBean)
	{
		this.matrixTableBean=ratingBean;
	}

	public void setRatingBeans(ArrayList rbs)
	{
		this.ratingBeans=rbs;
	}
	
	/**
	 * @return Returns the startX.
	 */
	public int getStartX()
	{
		return startX;
	}
	
	public int getStartY()
	{
		return startY;
	}
	
	public void setStartX(int x)
	{
		startX=x;
	}
	
	public void setStartY(int y)
	{
		startY=y;
	}
	
	public int getEndX()
	{
		return endX;
	}

	public int getEndY()
	{
		return endY;
	}
	
	public void setEndX(int x)
	{
		endX=x;
	}
	
	public void setEndY(int y)
	{
		endY=y;
	}

}
