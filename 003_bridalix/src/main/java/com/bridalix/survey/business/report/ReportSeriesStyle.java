/*
 * Holds the display flags and colour for one report series. The constructor derives seven flags
 * from two switches: percentages turn on percent, title and border; either switch turns on labels,
 * values and legend; "show all" turns on series. countEnabledFlags counts those same seven flags,
 * and clearFlags resets them. The grid, axis and frame flags are left out of both, so they change
 * only through their setters.
 */
package com.bridalix.survey.business.report;

import java.awt.Color;

/**
 * @stereotype value-object
 */
public class ReportSeriesStyle {

	boolean showLabels;

	boolean showValues;

	boolean showLegend;

	boolean showPercent;
	
	boolean showTitle;
	
	boolean showBorder;
	
	boolean showSeries;
	
 	boolean showGrid;
	
	boolean showAxis;

	boolean showFrame;

	Color color;

	/**
	 * For example, percentages off with showAll on gives labels, values, legend and series, so
	 * countEnabledFlags returns 4; both switches on give 7. color is stored as passed, possibly
	 * null.
	 */
	public ReportSeriesStyle(boolean showInPercentages, boolean showAll, Color color) {

		if (showInPercentages || showAll) {
			showLabels = true;
			showValues = true;
			showLegend = true;
		}
		else {
			showLabels = false;
			showValues = false;
			showLegend = false;
		}
		this.showPercent = showInPercentages; 
		this.showTitle = showInPercentages; 
		this.showBorder = showInPercentages; 
		this.showSeries = showAll;
		this.color=color;
	}

	/**
	 * Each of the seven flags adds 1 when it is true, so the result is between 0 and 7.
	 */
	public int countEnabledFlags() {
		return (toBit(showLabels) + toBit(showValues) + toBit(showLegend) + toBit(showPercent) + toBit(showTitle) + toBit(showBorder) + toBit(showSeries));
	}

	private int toBit(boolean flag) {
        return (flag? 1: 0);
    }

    public boolean getShowLabels() {
		return showLabels;
	}

	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}

	public boolean getShowValues() {
		return showValues;
	}

	public void setShowValues(boolean showValues) {
		this.showValues = showValues;
	}

	public boolean getShowLegend() {
		return showLegend;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public boolean getShowPercent() {
		return showPercent;
	}

	public void setShowPercent(boolean showPercent) {
		this.showPercent = showPercent;
	}

	public boolean getShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public boolean getShowBorder() {
		return showBorder;
	}

	public void setShowBorder(boolean showBorder) {
		this.showBorder = showBorder;
	}

	public boolean getShowSeries() {
		return showSeries;
	}

	public void setShowSeries(boolean showSeries) {
		this.showSeries = showSeries;
	}


	public boolean getShowGrid() {
		return showAxis;
	}

	public void setShowGrid(boolean showAxis) {
		this.showAxis = showAxis;
	}

	public boolean getShowAxis() {
		return showFrame;
	}

	public void setShowAxis(boolean showFrame) {
		this.showFrame = showFrame;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public boolean getShowFrame() {
		return showGrid;
	}

	public void setShowFrame(boolean showGrid) {
		this.showGrid = showGrid;
	}

	/**
	 * The grid, axis and frame flags and the colour are left as they are.
	 */
	public void clearFlags(){
		setShowLabels(false);
		setShowValues(false);
		setShowLegend(false);
		setShowSeries(false);
		setShowPercent(false);
		setShowTitle(false);
		setShowBorder(false);

    }
	

}
