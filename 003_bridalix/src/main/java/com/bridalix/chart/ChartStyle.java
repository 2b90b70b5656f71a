package com.bridalix.chart;

/**
 * A look shared by several charts: ChartApplet hands the style of its bar chart on to its line and
 * pie charts, which keep it (Chart.setStyle / getStyle).
 */
public class ChartStyle {
}
