/*
 * Adds two counts and four ratios to the question bean data it extends; it is also the cell type
 * of cross-tab grids. Nothing here computes the ratios from the counts. Clone adds no copying of
 * its own because every field it declares is primitive.
 */
package com.bridalix.survey.business.report.databean;

public class ReportCountBean extends ReportQuestionBean implements Cloneable {

	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	private long count;
	private long count2;
	private double ratio;
	private double ratio2;
	private double ratio3;
	private double ratio4;
	/**
	 * Stays false unless set through setIsStandAloneCountBean.
	 */
	private boolean standAloneCountBean = false;

	public ReportCountBean() {
	}

	public ReportCountBean(long count) {
		this.count = count;
	}

	public long getCount() {
		return count;
	}

	public long getCount2() {
		return count2;
	}

	public double getRatio() {
		return ratio;
	}

	public double getRatio2() {
		return ratio2;
	}

	public double getRatio3() {
		return ratio3;
	}

	public double getRatio4() {
		return ratio4;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public void setCount2(long count2) {
		this.count2 = count2;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

	public void setRatio2(double ratio2) {
		this.ratio2 = ratio2;
	}

	public void setRatio3(double ratio3) {
		this.ratio3 = ratio3;
	}

	public void setRatio4(double ratio4) {
		this.ratio4 = ratio4;
	}

	/**
	 * Always true here, unlike the settable flag in ReportCrossTabBean.
	 */
	public boolean getMultipleOn() {
		return true;
	}

	public boolean isStandAloneCountBean() {
		return standAloneCountBean;
	}

	public void setIsStandAloneCountBean(boolean isStandAloneCountBean) {
		this.standAloneCountBean = isStandAloneCountBean;
	}
}
