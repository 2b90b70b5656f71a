/*
 * Base for question reports: an array of ReportOption choices, six frequency arrays, an items
 * label, six boxed statistics, respondent totals and a multiple flag. The count, dropdown,
 * multiple, numeric and rating subclasses add their own fields and call this clone first.
 * ReportCountBean, ReportNumericBean and ReportRatingBean override getMultipleOn with a fixed
 * value. The setters store arrays as given and check nothing, so the code that fills them must
 * keep the frequency arrays aligned with the options.
 */
package com.bridalix.survey.business.report.databean;

public class ReportQuestionBean extends ReportBean implements Cloneable
{
	/**
	 * Null until setOptions is called; getOptionCount reports 0 in that case instead of throwing.
	 */
	private ReportOption[] options;

	// option frequency
	private int[] absoluteFrequencyArray;
	/**
	 * Every frequency array is stored and returned by reference, so a caller that changes an
	 * element of a returned array changes this bean's data.
	 */
	private int[] cumulativeAbsoluteFrequencyArray;
	private double[] relativeFrequencyArray;
	private double[] cumulativeRelativeFrequencyArray;
	private double[] adjustedRelativeFrequencyArray;
	private double[] cumulativeAdjustedRelativeFrequencyArray;

	private String itemsLabel;
	
	// statistics are boxed so that they may be absent (null)
	private Double average;
	private Double median;
	private Double min;
	private Double max;
	private Double variance;
	private Double stdDeviation;
	
	/**
	 * Stored as set; neither total is computed from the frequency arrays.
	 */
	private long totalRespondentCountQuestion;
	// for multiple be counted only once
	private long totalRespondentCountSurvey;

	/**
	 * Read through getMultipleOn only by this class and by subclasses that do not override that
	 * method.
	 */
	private boolean multipleOn=false;
	
	public Object clone() throws CloneNotSupportedException
	{
		ReportQuestionBean qb=(ReportQuestionBean) super.clone();
		
		// Only options is copied element by element, and each option must be non-null. The
		// frequency arrays stay shared with the original through the shallow super.clone, while
		// the Double and String fields are immutable, so sharing them has no effect.
		if(options!=null) {
			qb.options=new ReportOption[options.length];
			for(int i=0; i<options.length; i++) {
				qb.options[i]=(ReportOption) options[i].clone();
			}
		}
		return qb;
	}

	public int[] getAbsoluteFrequencyArray()
	{
		return absoluteFrequencyArray;
	}

	public double[] getAdjustedRelativeFrequencyArray()
	{
		return adjustedRelativeFrequencyArray;
	}

	public int[] getCumulativeAbsoluteFrequencyArray()
	{
		return cumulativeAbsoluteFrequencyArray;
	}

	public double[] getCumulativeAdjustedRelativeFrequencyArray()
	{
		return cumulativeAdjustedRelativeFrequencyArray;
	}

	public double[] getCumulativeRelativeFrequencyArray()
	{
		return cumulativeRelativeFrequencyArray;
	}

	/**
	 * For example, an options array of length 4 gives 4, while both a null array and an empty
	 * array give 0.
	 */
	public int getOptionCount()
	{
		if(options!=null)
			return options.length;
		else
			return 0;
	}

	public ReportOption[] getOptions()
	{
		return options;
	}

	public double[] getRelativeFrequencyArray()
	{
		return relativeFrequencyArray;
	}

	public long getTotalRespondentCountQuestion()
	{
		return totalRespondentCountQuestion;
	}

	public long getTotalRespondentCountSurvey()
	{
		return totalRespondentCountSurvey;
	}

	public void setAbsoluteFrequencyArray(int[] absoluteFrequencyArray)
	{
		this.absoluteFrequencyArray = absoluteFrequencyArray;
	}

	public void setAdjustedRelativeFrequencyArray(double[] adjustedRelativeFrequencyArray)
	{
		this.adjustedRelativeFrequencyArray = adjustedRelativeFrequencyArray;
	}

	public void setCumulativeAbsoluteFrequencyArray(int[] cumulativeAbsoluteFrequencyArray)
	{
		this.cumulativeAbsoluteFrequencyArray = cumulativeAbsoluteFrequencyArray;
	}

	public void setCumulativeAdjustedRelativeFrequencyArray(double[] cumulativeAdjustedRelativeFrequencyArray)
	{
		this.cumulativeAdjustedRelativeFrequencyArray = cumulativeAdjustedRelativeFrequencyArray;
	}

	public void setCumulativeRelativeFrequencyArray(double[] cumulativeRelativeFrequencyArray)
	{
		this.cumulativeRelativeFrequencyArray = cumulativeRelativeFrequencyArray;
	}

	public void setOptions(ReportOption[] options)
	{
		this.options = options;
	}

	public void setRelativeFrequencyArray(double[] relativeFrequencyArray)
	{
		this.relativeFrequencyArray = relativeFrequencyArray;
	}

	public void setTotalRespondentCountQuestion(long totalRespondentCountQuestion)
	{
		this.totalRespondentCountQuestion = totalRespondentCountQuestion;
	}

	public void setTotalRespondentCountSurvey(long totalRespondentCountSurvey)
	{
		this.totalRespondentCountSurvey = totalRespondentCountSurvey;
	}

	public boolean getMultipleOn()
	{
		return multipleOn;
	}

	public void setMultipleOn(boolean multipleOn)
	{
		this.multipleOn=multipleOn;
	}

	/**
	 * Returns null when no average was set, so callers must check before unboxing; the same holds
	 * for the other five statistics.
	 */
	public Double getAverage()
	{
		return average;
	}

	public Double getMax()
	{
		return max;
	}

	public Double getMedian()
	{
		return median;
	}

	public Double getMin()
	{
		return min;
	}

	public Double getStdDeviation()
	{
		return stdDeviation;
	}

	public Double getVariance()
	{
		return variance;
	}

	public void setAverage(Double average)
	{
		this.average=average;
	}

	public void setMax(Double max)
	{
		this.max=max;
	}

	public void setMedian(Double median)
	{
		this.median=median;
	}

	public void setMin(Double min)
	{
		this.min=min;
	}

	public void setStdDeviation(Double stdDeviation)
	{
		this.stdDeviation=stdDeviation;
	}

	public void setVariance(Double variance)
	{
		this.variance=variance;
	}
	/**
	 * @return Returns the items label.
	 */
	public String getItemsLabel()
	{
		return itemsLabel;
	}
	/**
	 * @param v The items label to set.
	 */
	public void setItemsLabel(String v)
	{
		itemsLabel=v;
	}
	
	
}
