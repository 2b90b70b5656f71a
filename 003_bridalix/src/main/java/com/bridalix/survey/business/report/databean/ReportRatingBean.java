package com.bridalix.survey.business.report.databean;

/**
 * Question value object
 *
 */
public class ReportRatingBean extends ReportQuestionBean implements Cloneable {
	/**
	 * minimum rating value
	 */
	private int ratingStartLevel;

	/**
	 * maximum rating value
	 */
	private int ratingLevel;

	/**
	 * User can choose "N/A" when this property is true
	 */
	private boolean showNA;

	/**
	 * N/A label.
	 */
	private String naLabel;


	/**
	 * label of Minimum value
	 * ex) worst
	 */
	private String minText;


	/**
	 * label of Maximum value
	 * ex) best
	 */
	private String maxText;

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The fields added here are ints, a boolean and immutable Strings, so a shallow copy is
		// enough. The options are still copied by ReportQuestionBean.clone.
		return super.clone();
	}

	/**
	 * @param showNA The showNA to set.
	 */
	public void setShowNA(boolean showNA) {
		this.showNA = showNA;
	}


	/**
	 * @param label the naLabel to set
	 */
	public void setNALabel(String label) {
		this.naLabel = label;
	}


	/**
	 * @param minText The minText to set.
	 */
	public void setMinText(String minText) {
		this.minText = minText;
	}


	/**
	 * @param maxText The maxText to set.
	 */
	public void setMaxText(String maxText) {
		this.maxText = maxText;
	}


	/**
	 * @param ratingLevel The ratingLevel to set.
	 */
	public void setRatingLevel(int ratingLevel) {
		this.ratingLevel = ratingLevel;
	}


	/**
	 * @return Returns the ratingStartLevel.
	 */
	public int getRatingStartLevel() {
		// This is the lower end of the scale; ratingLevel holds the upper end.
		return ratingStartLevel;
	}


	/**
	 * @param ratingStartLevel The ratingStartLevel to set.
	 */
	public void setRatingStartLevel(int ratingStartLevel) {
		this.ratingStartLevel = ratingStartLevel;
	}


	/**
	 * @return Returns the showNA.
	 */
	public boolean getShowNA() {
		return showNA;
	}


	/**
	 * @return the naLabel
	 */
	public String getNALabel() {
		return naLabel;
	}


	/**
	 * @return Returns the minText.
	 */
	public String getMinText() {
		return minText;
	}


	/**
	 * @return Returns the maxText.
	 */
	public String getMaxText() {
		return maxText;
	}

	/**
	 * @return Returns the ratingLevel.
	 */
	public int getRatingLevel() {
		return ratingLevel;
	}

	@Override
	public boolean getMultipleOn() {
		// Rating questions are always reported as single-choice, whatever setMultipleOn stored.
		return false;
	}
}
