/*
 * Holds the display data shared by every report element: two titles, a data type code, a content
 * reference, paths to four chart images, a list of plugin results and a response ratio. Each
 * subclass builds on it. Its clone relies on Object.clone, which copies every field by reference
 * and returns an object of the runtime class. Subclass clone methods can therefore cast the result
 * and then replace the fields they want copied deeply.
 */
package com.bridalix.survey.business.report.databean;

import java.util.ArrayList;

public class ReportBean implements Cloneable
{
	private String elementTitle;

	// title of a second element on the same page
	private String elementTitle2;
	
  private int dataType;	
	private String contentReference;

	private String pieChartImagePath;
	private String horizontalBarChartImagePath;
	private String verticalBarChartImagePath;
	private String behindBarChartImagePath;

	/**
	 * Stored and returned as the same list instance, and clone shares it between the copy and the
	 * original, so changing its contents through either one affects both.
	 */
	private ArrayList pluginResults;
	/**
	 * Protected, so subclasses may read or write it directly instead of going through the
	 * accessors.
	 */
	protected int responseRatio;

    public ReportBean()
    {
    }

	/**
	 * Shallow copy only: the String fields are immutable, but the pluginResults list is shared
	 * with the original.
	 */
	public Object clone() throws CloneNotSupportedException
	{
	    return super.clone();
	}

	public String getElementTitle2()
	{
		return elementTitle2;
	}

	public void setElementTitle2(String elementTitle2) 
	{
		this.elementTitle2=elementTitle2;
	}

	public String getElementTitle() {
		return elementTitle;
	}
	
	public void setElementTitle(String title) {
		elementTitle = title;
	}
	
	public void setResponseRatio(int v)
	{
		this.responseRatio=v;
	}

	public int getResponseRatio()
	{
		return responseRatio;
	}

    /**
     * Returns a fixed 1024 no matter what the fields hold.
     */
    public int getSize() {
            int size = 1024;
            return size;
    }
	
    public int getDataType() {
        return dataType;
    }
    
    public void setDataType(int v)
    {
        this.dataType=v;
    }
	
    public String getContentReference() {
        return contentReference;
    }

    public void setContentReference(String url) {
        this.contentReference = url;
    }

	/**
	 * @return Returns the pieChartImagePath.
	 */
	public String getPieChartImagePath()
	{
		return pieChartImagePath;
	}

	/**
	 * @param pieChartImagePath The pieChartImagePath to set.
	 */
	public void setPieChartImagePath(String pieChartImagePath)
	{
		this.pieChartImagePath = pieChartImagePath;
	}

	/**
	 * @return Returns the horizontalBarChartImagePath.
	 */
	public String getHorizontalBarChartImagePath()
	{
		return horizontalBarChartImagePath;
	}

	/**
	 * @param horizontalBarChartImagePath The horizontalBarChartImagePath to set.
	 */
	public void setHorizontalBarChartImagePath(String horizontalBarChartImagePath)
	{
		this.horizontalBarChartImagePath = horizontalBarChartImagePath;
	}

	/**
	 * @return Returns the verticalBarChartImagePath.
	 */
	public String getVerticalBarChartImagePath()
	{
		return verticalBarChartImagePath;
	}

	/**
	 * @param verticalBarChartImagePath The verticalBarChartImagePath to set.
	 */
	public void setVerticalBarChartImagePath(String verticalBarChartImagePath)
	{
		this.verticalBarChartImagePath = verticalBarChartImagePath;
	}

	/**
	 * @return Returns the behindBarChartImagePath.
	 */
	public String getBehindBarChartImagePath()
	{
		return behindBarChartImagePath;
	}

	/**
	 * @param behindBarChartImagePath The behindBarChartImagePath to set.
	 */
	public void setBehindBarChartImagePath(String behindBarChartImagePath)
	{
		this.behindBarChartImagePath = behindBarChartImagePath;
	}
	
	public ArrayList getPluginResults() {
		return pluginResults;
	}
	
	public void setPluginResults(ArrayList pluginResults) {
		this.pluginResults = pluginResults;
	}
}
