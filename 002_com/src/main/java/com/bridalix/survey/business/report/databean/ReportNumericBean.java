/*
 * Holds numeric question results: a sum array, a total sum, a NumericIntervalSet of ranges, a
 * numeric type code and an unableToCalculate flag. All are stored as set, and getMultipleOn is
 * fixed to false.
 */
package com.bridalix.survey.business.report.databean;

import com.bridalix.survey.util.NumericIntervalSet;

public class ReportNumericBean extends ReportQuestionBean implements Cloneable
{
	// sum for each question
	private double[] sumArray;
	private double totalSum;
	
	private NumericIntervalSet intervalRangeNumberArray;

	private int numericType;
	
	private boolean unableToCalculate;
	
	public Object clone() throws CloneNotSupportedException
	{
	    // The interval set is copied through its own clone, but sumArray stays shared with the
	    // original, so changing one of its elements through either object changes both.
	    ReportNumericBean nb=(ReportNumericBean) super.clone();
	    if(this.intervalRangeNumberArray!=null) {
	        nb.intervalRangeNumberArray=(NumericIntervalSet) intervalRangeNumberArray.clone();
	    }
	    return nb;
	}

	

	/**
	 * Always false, overriding the inherited flag, so setMultipleOn does not change the result.
	 */
	public boolean getMultipleOn() {
		return false;
	}	
	
	public void setIntervalRangeNumberArray(NumericIntervalSet v)
	{
		intervalRangeNumberArray = v;
	}

	public void setNumericType(int v)
	{
		numericType = v;
	}

	public void setSumArray(double[] values)
	{
		sumArray = values;
	}
	
	public void setTotalSum(double v)
	{
		totalSum=v;
	}
	
	public void setUnableToCalculate(boolean v)
	{
		unableToCalculate=v;
	}
	
	public NumericIntervalSet getIntervalRangeNumberArray()
	{
		return intervalRangeNumberArray;
	}

	public int getNumericType()
	{
		return numericType;
	}

	public double[] getSumArray()
	{
		return sumArray;
	}
	
	public double getTotalSum()
	{
		return totalSum;
	}
	
	public boolean getUnableToCalculate()
	{
		return unableToCalculate;
	}
	

}
