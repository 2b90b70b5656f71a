package com.bridalix.survey.business.report.databean;

/**
 * This is a Question Option value object.
 * placement is one option.
 */
public class ReportOption2 implements Cloneable {

	/**
	 * Label
	 */
	private String label;


	/**
	 * Total people responded to the question
	 */
	private int total;


	/**
	 * Count of people who selected this option
	 */
	private int count;

	/**
	 * Selected ratio. count / Total
	 */
	private double ratio;


	/**
	 * Position
	 */
	private int position;


	/**
	 * weight for this placement
	 */
	private double weight;


	@Override
	public Object clone() throws CloneNotSupportedException {
		// All fields are primitives or an immutable String, so the shallow copy is already fully
		// independent.
		return (ReportOption2) super.clone();
	}

	/**
	 * @param label the label to set.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @param count The count to set.
	 */
	public void setCount(int count) {
		this.count = count;
	}


	/**
	 * @param ratio The ratio to set.
	 */
	public void setRatio(double ratio) {
		// The ratio is stored as given and is not kept in step with count and total. For 3 of 12
		// respondents it is expected to be 0.25.
		this.ratio = ratio;
	}


	/**
	 * @param total The total to set.
	 */
	public void setTotal(int total) {
		// Setting the total does not recompute the ratio.
		this.total = total;
	}


	/**
	 * @return Returns total.
	 */
	public int getTotal() {
		return total;
	}


	/**
	 * @param position The position to set.
	 */
	public void setPosition(int position) {
		this.position = position;
	}


	/**
	 * @param weight The weight to set.
	 */
	public void setWeight(double weight) {
		this.weight = weight;
	}


	/**
	 * @return Returns the label.
	 */
	public String getLabel() {
		return label;
	}


	/**
	 * @return Returns the position.
	 */
	public int getPosition() {
		return position;
	}


	/**
	 * @return Returns the weight.
	 */
	public double getWeight() {
		return weight;
	}


	/**
	 * @return Returns the count.
	 */
	public int getCount() {
		return count;
	}


	/**
	 * @return Returns the ratio.
	 */
	public double getRatio() {
		return ratio;
	}

}
