/*
 * Answers the questions SplineRenderer asks about fills, stacking, markers, gaps, depth and each
 * series' value range. Most answers pass through LineChart2 settings; the rest are fixed values.
 */
package com.bridalix.chart;

import java.awt.Color;
import java.awt.Rectangle;

import com.bridalix.chart.plot.SplineRenderer;

/**
 * A line chart whose series are drawn as smooth curves (plot.SplineRenderer), optionally filled as
 * areas or bands between series.
 */
public class SplineChart extends LineChart2 {

	public SplineChart() {
		super();
		// The renderer is handed this chart, so it reads everything below from it.
		renderer = new SplineRenderer(this);
		chartType = "spline";
	}

	/** The part of the bounds the curves are drawn in. */
	public Rectangle getPlotBounds(Rectangle bounds) {
		return bounds;
	}

	/** Second color of the band (area) below a series, the series color when none is set. */
	public Color getBandColor(int series) {
		Color c = getFillColor(series);
		return c != null ? c : getSeriesColor(series);
	}

	/** 0 when the series share the 3D depth, 1 when each has it in full. */
	public int getOrientation() {
		// Defaults to 0 when splineOrientation is not set.
		return num("splineOrientation", 0);
	}

	public boolean isStackedArea() {
		return isStacked();
	}

	/** Share of the 3D depth a series is drawn at (0..1). */
	public double getDepthRatio(int series) {
		// Every series is drawn at the full depth.
		return 1.0;
	}

	public boolean isMarkerVisible(int series, int sample) {
		return isPointVisible(series, sample);
	}

	public boolean isConnectingGaps(int series) {
		return flag("connectingGaps", false);
	}

	public boolean isVertical(int series) {
		return false;
	}

	public boolean isThreeDimensional() {
		return is3DModeOn();
	}

	public boolean isFilled(int series) {
		return isSeriesFilled(series);
	}

	public boolean isOutlined(int series) {
		return true;
	}

	/** The series drawn at the position; series are drawn in their own order. */
	public int getZOrderedSeries(int position) {
		return position;
	}

	public double getRangeMin(int series) {
		// Each series is scaled by the current range of its own axis range, so series on different
		// ranges scale independently.
		return getAxis().getCurrentMin(getSeriesRangeIndex(series));
	}

	public double getRangeMax(int series) {
		return getAxis().getCurrentMax(getSeriesRangeIndex(series));
	}

	/**
	 * The group is ignored; either every series is stacked or none is.
	 */
	public boolean isSeriesStacked(int series, int group) {
		return isStacked();
	}
}
