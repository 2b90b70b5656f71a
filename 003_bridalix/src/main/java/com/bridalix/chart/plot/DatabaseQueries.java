package com.bridalix.chart.plot;

import com.bridalix.chart.RangeAxis;

/**
 * The range axes of a plotter chart (ChartCanvas). The plotter draws its own axes with its painter
 * (ZoomablePlot), so this one keeps no sample chart of its own.
 */
public class DatabaseQueries extends RangeAxis {

	public DatabaseQueries(ChartCanvas canvas) {
		super();
	}
}
