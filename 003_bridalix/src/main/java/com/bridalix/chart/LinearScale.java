/*
 * Only marks an axis as linear; it adds no state or behaviour to Axis.
 */
package com.bridalix.chart;

/**
 * The axis of a plotter chart (plot.ChartCanvas) whose values map linearly to pixels, which is how
 * the plotter's painter (plot.ZoomablePlot) tells it from other axes.
 */
public class LinearScale extends Axis {

	public LinearScale(ChartBase chart) {
		super(chart);
	}
}
