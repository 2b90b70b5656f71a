/*
 * Describes one dropdown entry in a report: its text, rank, position, weight, ratio and count,
 * each set and read on its own with no link between them.
 */
package com.bridalix.survey.business.report.databean;

public class ReportDropdownItem implements Cloneable
{
	private String text;
	private int rank;
	private double ratio;
	private int position;
	private double weight;
	private int count;
	
	/**
	 * Every field is a primitive or an immutable String, so the shallow Object.clone already gives
	 * a fully independent copy, which ReportDropdownBean.clone relies on.
	 */
	public Object clone() throws CloneNotSupportedException
	{
	    return super.clone();
	}

	public void setText(String text)
	{
		this.text=text;
	}

	public void setRank(int rank)
	{
		this.rank=rank;
	}	

	public void setRatio(double ratio)
	{
		this.ratio=ratio;
	}

	public void setCount(int count)
	{
		this.count=count;
	}

	public int getCount()
	{
		return count;
	}


	public void setPosition(int position)
	{
		this.position=position;
	}

	public void setWeight(double weight)
	{
		this.weight=weight;
	}

	public String getText()
	{
		return text;
	}

	public int getPosition()
	{
		return position;
	}

	public double getWeight()
	{
		return weight;
	}

	public int getRank()
	{
		return rank;
	}

	public double getRatio()
	{
		return ratio;
	}

}
