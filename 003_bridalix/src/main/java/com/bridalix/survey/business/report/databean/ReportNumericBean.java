package com.bridalix.survey.business.report.databean;

import com.bridalix.survey.util.DoubleRangeList;

/**
 * Question value object
 *
 */
public class ReportNumericBean extends ReportQuestionBean implements Cloneable {

	/**
	 * Start value - end value: the number of grouped interval
	 */
	private DoubleRangeList intervalRangeNumberArray;


	/**
	 * mathematmatical calculations are useless if the user inputs
	 * not only numbers, but characters also.
	 */
	private boolean unableToCalculate;

	/**
	 * numeric type defined in Question bean
	 */
	private int numericType;


	/**
	 * Sums of the values of each options
	 */
	private double[] sumArray;


	/**
	 * Sum of all values
	 */
	private double totalSum;



	@Override
	public Object clone() throws CloneNotSupportedException {
		// ReportQuestionBean.clone copies the options. The interval ranges get their own
		// DoubleRangeList copy, so changing one report's intervals leaves the other alone.
		ReportNumericBean cNumericBean = (ReportNumericBean) super.clone();

		if (intervalRangeNumberArray != null) {
			cNumericBean.intervalRangeNumberArray = (DoubleRangeList) intervalRangeNumberArray.clone();
		}

		return cNumericBean;
	}

	/**
	 * @param intervalRangeNumberArray The intervalRangeNumberArray to set.
	 */
	public void setIntervalRangeNumberArray(DoubleRangeList intervalRangeNumberArray) {
		this.intervalRangeNumberArray = intervalRangeNumberArray;
	}


	/**
	 * @param numericType The numericType to set.
	 */
	public void setNumericType(int numericType) {
		this.numericType = numericType;
	}


	/**
	 * @param sumArray The sumArray to set.
	 */
	public void setSumArray(double[] sumArray) {
		this.sumArray = sumArray;
	}


	/**
	 * @param totalSum The totalSum to set.
	 */
	public void setTotalSum(double totalSum) {
		this.totalSum = totalSum;
	}


	/**
	 * @param unableToCalculate The unableToCalculate to set.
	 */
	public void setUnableToCalculate(boolean unableToCalculate) {
		this.unableToCalculate = unableToCalculate;
	}


	/**
	 * @return Returns the intervalRangeNumberArray.
	 */
	public DoubleRangeList getIntervalRangeNumberArray() {
		return intervalRangeNumberArray;
	}


	/**
	 * @return Returns the numericType.
	 */
	public int getNumericType() {
		return numericType;
	}


	/**
	 * @return Returns the sumArray.
	 */
	public double[] getSumArray() {
		return sumArray;
	}


	/**
	 * @return Returns the totalSum.
	 */
	public double getTotalSum() {
		return totalSum;
	}


	/**
	 * @return Returns the unableToCalculate.
	 */
	public boolean getUnableToCalculate() {
		// When true, the sums and derived statistics do not describe the answers, because some
		// answers were not numbers.
		return unableToCalculate;
	}

	/**
	 * Numeric questions are always reported as single-choice, whatever setMultipleOn stored.
	 */
	@Override
	public boolean getMultipleOn() {
		return false;
	}

}
