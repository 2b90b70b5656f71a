/*
 * Holds one cell of a cross tab: the row and column items, a long absolute count, and four doubles
 * named for relative frequency by column, by row, by total and an adjusted total; nothing is
 * computed here, so callers set every value.
 */
package com.bridalix.survey.business.report.reportfile;

public class CrossTabTableColumnRowBean {
	private long absoluteFrequency;
	private double adjustedRelativeFrequencyTotal;
	private String columnItem;
	private double relativeFrequencyColumn;
	private double relativeFrequencyRow;
	private double relativeFrequencyTotal;
	private String rowItem;
	/**
	 * Numeric fields default to zero and the items to null until set; countable alone starts true,
	 * through the constructor.
	 */
	private boolean countable;

    public CrossTabTableColumnRowBean() {
    	this.countable = true;
    }

	public long getAbsoluteFrequency() {
		return absoluteFrequency;
	}

	public double getAdjustedRelativeFrequencyTotal() {
		return adjustedRelativeFrequencyTotal;
	}

	public String getColumnItem() {
		return columnItem;
	}

	public double getRelativeFrequencyColumn() {
		return relativeFrequencyColumn;
	}

	public double getRelativeFrequencyRow() {
		return relativeFrequencyRow;
	}

	public double getRelativeFrequencyTotal() {
		return relativeFrequencyTotal;
	}

	public String getRowItem() {
		return rowItem;
	}

	public void setAbsoluteFrequency(long part) {
		this.absoluteFrequency = part;
	}

	public void setAdjustedRelativeFrequencyTotal(double frequencyTotal) {
		this.adjustedRelativeFrequencyTotal = frequencyTotal;
	}

	public void setColumnItem(String columnItem) {
		this.columnItem = columnItem;
	}

	public void setRelativeFrequencyColumn(double frequencyColumn) {
		this.relativeFrequencyColumn = frequencyColumn;
	}

	public void setRelativeFrequencyRow(double frequencyRow) {
		this.relativeFrequencyRow = frequencyRow;
	}

	public void setRelativeFrequencyTotal(double frequencyTotal) {
		this.relativeFrequencyTotal = frequencyTotal;
	}

	public void setRowItem(String rowItem) {
		this.rowItem = rowItem;
	}
	
	/**
	 * The get/set pair with the Is prefix makes JavaBeans introspection see a property named
	 * isCountable, not countable.
	 */
	public boolean getIsCountable() {
		return countable;
	}
	
	public void setIsCountable(boolean countable) {
		this.countable = countable;
	}

}
