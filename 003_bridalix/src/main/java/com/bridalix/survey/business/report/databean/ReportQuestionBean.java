package com.bridalix.survey.business.report.databean;

/**
 * Question value object
 */
public class ReportQuestionBean extends ReportBean implements Cloneable  {

	/**
	 * Absolute frequency of each option
	 */
	private int[] absoluteFrequencyArray;

	/**
	 * Cumulative absolute frequency of each option
	 */
	private int[] cumulativeAbsoluteFrequencyArray;


	/**
	 * Relative frequency of each option
	 */
	private double[] relativeFrequencyArray;

	/**
	 * Relative frequency of each option which is calculated by choice
	 */
	private double[] relativeFrequencyByChoiceArray;


	/**
	 * Cumulative realtive frequency of each option
	 */
	private double[] cumulativeRelativeFrequencyArray;


	/**
	 * Adjusted relative frequency of each option
	 */
	private double[] adjustedRelativeFrequencyArray;


	/**
	 * Adjusted cumulative realtive frequency of each option
	 */
	private double[] cumulativeAdjustedRelativeFrequencyArray;


	/**
	 * Reports of options
	 */
	private ReportOption[] options;

	/**
	 * Avarage from sorce weight of all options.
	 */
	private Double average;

	/**
	 * Median has to do with the order of the distribution of the options.
	 * It's based on the sorce weight of all options.
	 * In other words, it is the middle option in the sorted options. If there
	 * are two middle options in the collection, the median is the average of the
	 * two.The median is an ordinal statistic, so it doesn't make sense to
	 * calculate the median if the question does not allow multiple choices and
	 * make choices sorted(dropdown listor radio buttons show results in order).
	 */
	private Double median;

	/**
	 * Lowest sorce weight of all options.
	 */
	private Double min;

	/**
	 * Highest sorce weight of all options.
	 */
	private Double max;

	/**
	 * Variance
	 */
	private Double variance;

	/**
	 * Standard deviation of the scores.
	 * The standard deviation is the most common measure of statistical dispersion, measuring how widely
	 * values are spread around the mean.
	 */
	private Double stdDeviation;


	/**
	 * Total count of respondents where the result record numbers except skipped not-applicable respondents
	 * the selected percentage should based on
	 */
	private long totalRespondentCountQuestion;


	/**
	 * total respondent count in this survey
	 */
	private long totalRespondentCountSurvey;


	/**
	 * true if the question allow multiple-selection , false if not
	 */
	private boolean multipleOn;


	/**
	 * Override clone method
	 * options will clone once
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the frequency arrays and Double statistics are
		// shared with the copy. Sharing is harmless for the Doubles because they are immutable. If
		// the copies must differ, replace an array through its setter rather than editing it in
		// place.
		ReportQuestionBean cQuestionBean = (ReportQuestionBean) super.clone();

		if (options != null) {
			// A fresh array is needed here. Copying the reference would let both beans edit the
			// same ReportOption objects.
			cQuestionBean.options = new ReportOption[options.length];
			for (int i=0; i<options.length ; i++) {
				// Every element must be non-null, or this throws NullPointerException.
				cQuestionBean.options[i] = (ReportOption) options[i].clone();
			}
		}

		return cQuestionBean;
	}


	/**
	 * @return Returns the absoluteFrequencyArray.
	 */
	public int[] getAbsoluteFrequencyArray() {
		return absoluteFrequencyArray;
	}


	/**
	 * @return Returns the adjustedRelativeFrequencyArray.
	 */
	public double[] getAdjustedRelativeFrequencyArray() {
		return adjustedRelativeFrequencyArray;
	}


	/**
	 * @return Returns the cumulativeAbsoluteFrequencyArray.
	 */
	public int[] getCumulativeAbsoluteFrequencyArray() {
		return cumulativeAbsoluteFrequencyArray;
	}


	/**
	 * @return Returns the cumulativeAdjustedRelativeFrequencyArray.
	 */
	public double[] getCumulativeAdjustedRelativeFrequencyArray() {
		return cumulativeAdjustedRelativeFrequencyArray;
	}


	/**
	 * @return Returns the cumulativeRelativeFrequencyArray.
	 */
	public double[] getCumulativeRelativeFrequencyArray() {
		return cumulativeRelativeFrequencyArray;
	}


	/**
	 * @return Returns the optionsCount.
	 */
	public int getOptionCount() {
		// A question with no options set counts as 0 rather than failing.
		if (options != null) {
			return options.length;
		} else {
			return 0;
		}
	}


	/**
	 * @return Returns the options.
	 */
	public ReportOption[] getOptions() {
		// The live array is returned, not a copy, so edits by the caller change this bean.
		return options;
	}


	/**
	 * @return Returns the relativeFrequencyArray.
	 */
	public double[] getRelativeFrequencyArray() {
		return relativeFrequencyArray;
	}


	/**
	 * @return Returns the relativeFrequencyByChoiceArray.
	 */
	public double[] getRelativeFrequencyByChoiceArray() {
		return relativeFrequencyByChoiceArray;
	}


	/**
	 * @return Returns the totalRespondentCountQuestion.
	 */
	public long getTotalRespondentCountQuestion() {
		// This total leaves out respondents skipped as not applicable, so it can be lower than the
		// survey total. Percentages for this question are based on it.
		return totalRespondentCountQuestion;
	}


	/**
	 * @return Returns the totalRespondentCountSurvey.
	 */
	public long getTotalRespondentCountSurvey() {
		return totalRespondentCountSurvey;
	}


	/**
	 * @param absoluteFrequencyArray The absoluteFrequencyArray to set.
	 */
	public void setAbsoluteFrequencyArray(int[] absoluteFrequencyArray) {
		this.absoluteFrequencyArray = absoluteFrequencyArray;
	}


	/**
	 * @param adjustedRelativeFrequencyArray The adjustedRelativeFrequencyArray to set.
	 */
	public void setAdjustedRelativeFrequencyArray(
			double[] adjustedRelativeFrequencyArray) {
		this.adjustedRelativeFrequencyArray = adjustedRelativeFrequencyArray;
	}


	/**
	 * @param cumulativeAbsoluteFrequencyArray The cumulativeAbsoluteFrequencyArray to set.
	 */
	public void setCumulativeAbsoluteFrequencyArray(
			int[] cumulativeAbsoluteFrequencyArray) {
		this.cumulativeAbsoluteFrequencyArray = cumulativeAbsoluteFrequencyArray;
	}


	/**
	 * @param cumulativeAdjustedRelativeFrequencyArray The cumulativeAdjustedRelativeFrequencyArray to set.
	 */
	public void setCumulativeAdjustedRelativeFrequencyArray(
			double[] cumulativeAdjustedRelativeFrequencyArray) {
		this.cumulativeAdjustedRelativeFrequencyArray = cumulativeAdjustedRelativeFrequencyArray;
	}


	/**
	 * @param cumulativeRelativeFrequencyArray The cumulativeRelativeFrequencyArray to set.
	 */
	public void setCumulativeRelativeFrequencyArray(
			double[] cumulativeRelativeFrequencyArray) {
		this.cumulativeRelativeFrequencyArray = cumulativeRelativeFrequencyArray;
	}


	/**
	 * @param options The options to set.
	 */
	public void setOptions(ReportOption[] options) {
		// The array is stored as given, not copied, and getOptionCount follows its length.
		this.options = options;
	}


	/**
	 * @param relativeFrequencyArray The relativeFrequencyArray to set.
	 */
	public void setRelativeFrequencyArray(double[] relativeFrequencyArray) {
		this.relativeFrequencyArray = relativeFrequencyArray;
	}


	/**
	 * @param relativeFrequencyByChoiceArray The relativeFrequencyByChoiceArray to set.
	 */
	public void setRelativeFrequencyByChoiceArray(
			double[] relativeFrequencyByChoiceArray) {
		this.relativeFrequencyByChoiceArray = relativeFrequencyByChoiceArray;
	}


	/**
	 * @param totalRespondentCountQuestion The totalRespondentCountQuestion to set.
	 */
	public void setTotalRespondentCountQuestion(long totalRespondentCountQuestion) {
		this.totalRespondentCountQuestion = totalRespondentCountQuestion;
	}


	/**
	 * @param totalRespondentCountSurvey The totalRespondentCountSurvey to set.
	 */
	public void setTotalRespondentCountSurvey(long totalRespondentCountSurvey) {
		this.totalRespondentCountSurvey = totalRespondentCountSurvey;
	}


	/**
	 * @return the multipleOn
	 */
	public boolean getMultipleOn() {
		// ReportNumericBean and ReportRatingBean override this to always return false.
		return multipleOn;
	}


	/**
	 * @param multipleOn True if allows multiple-choice, false if not
	 */
	public void setMultipleOn(boolean multipleOn) {
		this.multipleOn = multipleOn;
	}


	/**
	 * @return the average
	 */
	public Double getAverage() {
		// Each statistic is a Double that stays null until set, so callers can tell "not computed"
		// from 0.
		return average;
	}


	/**
	 * @return the max
	 */
	public Double getMax() {
		return max;
	}


	/**
	 * @return the median
	 */
	public Double getMedian() {
		return median;
	}


	/**
	 * @return the min
	 */
	public Double getMin() {
		return min;
	}


	/**
	 * @return the stdDeviation
	 */
	public Double getStdDeviation() {
		return stdDeviation;
	}


	/**
	 * @return the variance
	 */
	public Double getVariance() {
		return variance;
	}


	/**
	 * @param average the average to set
	 */
	public void setAverage(Double average) {
		this.average = average;
	}


	/**
	 * @param max the max to set
	 */
	public void setMax(Double max) {
		this.max = max;
	}


	/**
	 * @param median the median to set
	 */
	public void setMedian(Double median) {
		this.median = median;
	}


	/**
	 * @param min the min to set
	 */
	public void setMin(Double min) {
		this.min = min;
	}


	/**
	 * @param stdDeviation the stdDeviation to set
	 */
	public void setStdDeviation(Double stdDeviation) {
		this.stdDeviation = stdDeviation;
	}


	/**
	 * @param variance the variance to set
	 */
	public void setVariance(Double variance) {
		this.variance = variance;
	}
}
