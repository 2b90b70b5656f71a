/*
 * Checks that indexAt, given the horizontal middle of each bar from barBounds, returns that bar's
 * sample index once getImage has drawn the chart at 400 by 300.
 */
package com.bridalix.chart;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;

import org.junit.Test;

public class BarChartTest {

	@Test
	public void indexAtGivesTheSampleOfTheBarUnderTheCoordinate() {
		BarChart chart = new BarChart(4);
		chart.setSampleValues(0, new double[] {10, 40, 70, 90});
		chart.getImage(400, 300);
		for (int i = 0; i < 4; i++) {
			Rectangle bar = chart.barBounds(0, i);
			assertEquals(i, chart.indexAt(bar.x + bar.width / 2));
		}
	}
}
