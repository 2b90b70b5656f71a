/*
 * Carries one cell's counts and ratios in a report, on top of the option and frequency data
 * inherited from ReportQuestionBean; ReportCrossTabBean keeps a grid of these and clones each one.
 */
package com.bridalix.survey.business.report.databean;

public class ReportCountBean extends ReportQuestionBean implements Cloneable
{
	private long count;
	private double ratio;
	
	private long count2;
	private double ratio2;
	private double ratio3;
	private double ratio4;
	
	private boolean standAloneCountBean = false;
	
	/**
	 * Goes through ReportQuestionBean.clone, so the options array is copied item by item while the
	 * count and ratio fields are copied by value.
	 */
	public Object clone() throws CloneNotSupportedException
	{
	    return super.clone();
	}

	public ReportCountBean()
	{
	}

	/**
	 * Sets only count; the second count, all ratios and the stand-alone flag keep their defaults
	 * of zero and false.
	 */
	public ReportCountBean(long c)
	{
		count = c;
	}

	public long getCount() 
	{
		return count;
	}

	public long getCount2() 
	{
		return count2;
	}

	public double getRatio() 
	{
		return ratio;
	}

	public double getRatio2() 
	{
		return ratio2;
	}

	public double getRatio3() 
	{
		return ratio3;
	}

	public double getRatio4() 
	{
		return ratio4;
	}

	public void setCount(long v) 
	{
		count=v;
	}

	public void setCount2(long v) 
	{
		count2=v;
	}

	public void setRatio(double v) 
	{
		ratio=v;
	}

	public void setRatio2(double v) 
	{
		ratio2=v;
	}

	public void setRatio3(double v) 
	{
		ratio3=v;
	}

	public void setRatio4(double v) 
	{
		ratio4=v;
	}
	
	/**
	 * Always true, overriding the inherited flag, so setMultipleOn has no effect on what this
	 * returns.
	 */
	public boolean getMultipleOn() 
	{
		return true;
	}
	
	
	public boolean isStandAloneCountBean() {
		return standAloneCountBean;
	}
	
	public void setIsStandAloneCountBean(boolean v) {
		standAloneCountBean = v;
	}
}
