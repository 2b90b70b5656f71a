package com.bridalix.survey.business.report.databean;

/**
 * Question value object
 */
public class ReportMultipleBean extends ReportQuestionBean implements Cloneable  {
	/**
	 * Total people who have selected (the options on page) for the question (including others answer).
	 * Since a question can multiple choice selected, the total people maybe grater than the total people selected on the page.
	 */
	private long totalSelectedCount;


	/**
	 * The text of "Other" answers
	 */
	private ReportTextBean multipleOtherBean ;


	/**
	 * The number of display options (not other options) on the page
	 * To calc each option percentage
	 */
	private int existingOptionCount;


	/**
	 * Override clone method
	 * multipleOtherBean will clone once
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone already copies the option array element by element, so only the "Other" text
		// bean is left to copy here.
		ReportMultipleBean cMultipleBean = (ReportMultipleBean) super.clone();

		// A null "Other" bean stays null in the copy. Without this copy, both beans would share
		// one ReportTextBean and its answer lists.
		if (multipleOtherBean != null) {
			cMultipleBean.multipleOtherBean = (ReportTextBean) multipleOtherBean.clone();
		}

		return cMultipleBean;
	}


	/**
	 * @param existingOptionCount The existingOptionCount to set.
	 */
	public void setExistingOptionCount(int existingOptionCount) {
		// This is the denominator for per-option percentages. "Other" options are not counted in
		// it.
		this.existingOptionCount = existingOptionCount;
	}


	/**
	 * @return Returns the existingOptionCount.
	 */
	public int getExistingOptionCount() {
		return existingOptionCount;
	}


	/**
	 * @return the multipleOtherBean
	 */
	public ReportTextBean getMultipleOtherBean() {
		return multipleOtherBean;
	}


	/**
	 * @param multipleOtherBean the multipleOtherBean to set
	 */
	public void setMultipleOtherBean(ReportTextBean multipleOtherBean) {
		this.multipleOtherBean = multipleOtherBean;
	}


	/**
	 * @return the totalSelectedCount
	 */
	public long getTotalSelectedCount() {
		return this.totalSelectedCount;
	}


	/**
	 * @param totalSelectedCount the totalSelectedCount to set
	 */
	public void setTotalSelectedCount(long totalSelectedCount) {
		this.totalSelectedCount = totalSelectedCount;
	}
}
