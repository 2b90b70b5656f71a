/*
 * Lays out and draws a line plot for a Chart host. drawPlot draws the value grid through
 * LineChart, computes each point's pixel position into two fresh arrays, publishes them, then
 * draws the series from back to front. getDataPointAt, toPoint and drawSeriesLine read those
 * arrays, so they reflect the last drawPlot; before any drawing they are empty. With a 3D offset
 * enabled, adjustX and adjustY shift each series by its share of the depth, both when drawing and
 * when testing hits.
 */
package com.bridalix.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * Draws the series of a LineChart2 as lines through their samples, with point markers, over the
 * value grid. The point positions stay available by series (positions) and by sample (pointCoords)
 * for hit tests and for subclasses that draw the series differently (plot.SplineRenderer).
 */
public class BarChart2 extends BaseChart {

	/** Pixel position of each point as last drawn: [series][sample][x, y]. */
	protected int[][][] positions = new int[0][0][2];

	/** The same positions by sample: [sample][series][x, y]. */
	public int[][][] pointCoords = new int[0][0][2];

	/**
	 * For a Chart host, getGrid returns its LegendSettings, getLegend its RangeAxis and getAxes
	 * its Legend. So grid gets the settings, legend gets the RangeAxis and axes gets the Legend.
	 */
	public BarChart2(ChartBase host) {
		super(host);
		this.grid = host.getGrid();
		this.legend = host.getLegend();
		this.axes = host.getAxes();
	}

	/**
	 * The host must be a Chart. Any other ChartBase fails here with a ClassCastException.
	 */
	protected Chart chart() {
		return (Chart) host;
	}

	protected int getSeriesCount() {
		return host.getSeriesCount();
	}

	protected int getSampleCount() {
		return host.getSampleCount();
	}

	/** x of a point of the series as drawn, with the series' share of the 3D depth. */
	protected int adjustX(int x, int series) {
		// With 3 series and offset.x 12, series 0 moves 12 * 2 / 3 = 8, series 1 moves 4 and
		// series 2 does not move. Multiplying before dividing keeps precision, and max(1, ...)
		// avoids dividing by zero when there are no series.
		return offsetEnabled ? x + offset.x * (getSeriesCount() - 1 - series) / Math.max(1, getSeriesCount()) : x;
	}

	protected int adjustY(int y, int series) {
		return offsetEnabled ? y - offset.y * (getSeriesCount() - 1 - series) / Math.max(1, getSeriesCount()) : y;
	}

	public DataPoint getDataPointAt(Point pt) {
		// The array is read once, so a drawPlot that replaces it meanwhile cannot mix two layouts.
		// A point within 4 pixels in both directions is a hit, and the lowest series index is
		// checked first.
		int[][][] pos = positions;
		for (int s = 0; s < pos.length; s++)
			for (int i = 0; i < pos[s].length; i++)
				if (Math.abs(adjustX(pos[s][i][0], s) - pt.x) <= 4 && Math.abs(adjustY(pos[s][i][1], s) - pt.y) <= 4)
					return chart().getDataPoint(s, i);
		return null;
	}

	protected void layoutPlot(Rectangle bounds) {
	}

	protected void layoutAt(Rectangle bounds, Rectangle layoutBounds) {
	}

	protected Point toPoint(int sample, int series) {
		int[][][] pc = pointCoords;
		// Returns the unshifted position of a point. An index outside the last drawing gives (0,
		// 0).
		return sample >= 0 && sample < pc.length && series >= 0 && series < pc[sample].length
				? new Point(pc[sample][series][0], pc[sample][series][1]) : new Point();
	}

	protected void refresh() {
		host.refresh();
	}

	protected void paintBody(Graphics g) {
		Rectangle r = host.getPlotBounds();
		drawPlot(g, r, r);
	}

	protected void drawFloatingText(Graphics g, String text, Rectangle bounds, int hoverIndex, int hoverSeries, Font font, FontMetrics fm) {
		Point p = toPoint(hoverIndex, hoverSeries);
		g.setFont(font);
		g.setColor(host.getForeground());
		// Centres the text horizontally on the point and puts its baseline 6 pixels above it.
		g.drawString(text, p.x - fm.stringWidth(text) / 2, p.y - 6);
	}

	protected void drawPlot(Graphics g0, Rectangle bounds, Rectangle layoutBounds) {
		Chart c = chart();
		Graphics2D g = (Graphics2D) g0;
		Rectangle area = LineChart.drawValueGrid(this, g, c, bounds, false, c.getSampleLabels(), false);
		chartArea = new Rectangle(area);
		int series = getSeriesCount(), samples = getSampleCount();
		int[][][] pos = new int[series][samples][2];
		int[][][] pc = new int[samples][series][2];
		// Spreads the samples over the full width: width 300 and 4 samples give step 100 and x
		// offsets 0, 100, 200 and 300. A single sample sits in the middle.
		double step = area.width / (double) Math.max(1, samples - 1);
		for (int s = 0; s < series; s++)
			for (int i = 0; i < samples; i++) {
				double v = c.getSampleValue(s, i);
				pos[s][i][0] = pc[i][s][0] = area.x + (int) Math.round(samples > 1 ? step * i : area.width / 2.0);
				// A missing value is placed at 0 so the arrays stay filled. drawSeries and
				// drawSeriesLine skip it through hasValue.
				pos[s][i][1] = pc[i][s][1] = LineChart.valueToPixel(c, Double.isNaN(v) ? 0 : v, area, false);
			}
		// The arrays are published only when complete, so readers see either the old layout or the
		// new one, whole.
		positions = pos;
		pointCoords = pc;
		drawAllSeries(g, series, area, bounds);
	}

	/** Draws the series from the last to the first, so the first is on top. */
	protected void drawAllSeries(Graphics2D g, int seriesCount, Rectangle bounds, Rectangle ar) {
		// drawPlot passes the value area as bounds and its own bounds as ar. Each series' color
		// comes from getItemColor, with the series number as both arguments.
		for (int s = seriesCount - 1; s >= 0; s--)
			drawSeries(g, s, bounds, ar, chart().getItemColor(s, s), false);
	}

	/** Draws the line and the point markers of a series. */
	protected void drawSeries(Graphics g0, int series, Rectangle bounds, Rectangle ar, Color color, boolean stacked) {
		Graphics2D g = (Graphics2D) g0;
		DataPoint[] dp = chart().getSeriesPoints(series);
		fillSeries(g, dp, series, bounds, ar, color, stacked, false);
		drawSeriesLine(g, dp, series, bounds, ar, color, false);
		// Markers are 7 by 7 squares centred on the shifted point, 3 pixels to each side. The loop
		// stops at the shorter of the points array and the positions array.
		for (int i = 0; i < dp.length && i < positions[series].length; i++)
			if (dp[i] != null && dp[i].hasValue())
				paintMarker(g, adjustX(positions[series][i][0], series) - 3, adjustY(positions[series][i][1], series) - 3, 7, 7, color);
	}

	/** Fills the area under a series; lines are not filled here. */
	protected void fillSeries(Graphics2D g, DataPoint[] dp, int series, Rectangle bounds, Rectangle ar, Color color, boolean stacked, boolean curve) {
	}

	/** Connects the points of a series that have values. */
	protected void drawSeriesLine(Graphics2D g, DataPoint[] dp, int series, Rectangle bounds, Rectangle ar, Color color, boolean curve) {
		Stroke old = g.getStroke();
		g.setStroke(new BasicStroke(2f));
		g.setColor(color);
		int lastX = 0, lastY = 0;
		boolean last = false;
		for (int i = 0; i < dp.length && i < positions[series].length; i++) {
			// A missing value breaks the line. With values only at samples 0, 1 and 3, sample 0
			// joins sample 1, and sample 3 stands alone with its marker.
			if (dp[i] == null || !dp[i].hasValue()) {
				last = false;
				continue;
			}
			int x = adjustX(positions[series][i][0], series), y = adjustY(positions[series][i][1], series);
			if (last)
				g.drawLine(lastX, lastY, x, y);
			lastX = x;
			lastY = y;
			last = true;
		}
		// Restores the caller's stroke, since g is also used for the markers and for later series.
		g.setStroke(old);
	}

	/** Fills the band between two series; nothing for plain lines. */
	protected void fillBand(Graphics2D g, int series, int series2, int series3, Rectangle bounds, Rectangle ar, Color color, boolean stacked) {
	}

	protected void paintMarker(Graphics g, int x, int y, int width, int height, Color color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	/** Draws a bar (its front and, with a depth, its top and side faces). */
	public void drawBar(Graphics g, int row, Rectangle cube, Rectangle clip, Color color, boolean inFront) {
		// Works on a copy so the clip ends with dispose. Unless inFront is set, the top face is
		// filled brighter and the right face darker, both before the front rectangle.
		Graphics2D g2 = (Graphics2D) g.create();
		if (clip != null)
			g2.clip(clip);
		if (offsetEnabled && !inFront) {
			g2.setColor(brighten(color));
			g2.fillPolygon(new Polygon(new int[] {cube.x, cube.x + offset.x, cube.x + cube.width + offset.x, cube.x + cube.width},
					new int[] {cube.y, cube.y - offset.y, cube.y - offset.y, cube.y}, 4));
			g2.setColor(darken(color));
			g2.fillPolygon(new Polygon(new int[] {cube.x + cube.width, cube.x + cube.width + offset.x, cube.x + cube.width + offset.x, cube.x + cube.width},
					new int[] {cube.y, cube.y - offset.y, cube.y + cube.height - offset.y, cube.y + cube.height}, 4));
		}
		g2.setColor(color);
		g2.fillRect(cube.x, cube.y, cube.width, cube.height);
		g2.dispose();
	}

	/** Draws a line, dashed if asked, shifted back by the depth when offset is set. */
	public void drawLine(Graphics g, int x1, int y1, int x2, int y2, int type, Color color, boolean dashed, boolean clipZone, boolean offset) {
		Graphics2D g2 = (Graphics2D) g.create();
		// Dashes are 4 pixels on and 4 pixels off.
		if (dashed)
			g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {4f, 4f}, 0f));
		if (clipZone && chartArea != null)
			g2.clip(chartArea);
		// With offset set, both ends move right by the depth and up by it.
		int dx = offset ? this.offset.x : 0, dy = offset ? this.offset.y : 0;
		g2.setColor(color);
		g2.drawLine(x1 + dx, y1 - dy, x2 + dx, y2 - dy);
		g2.dispose();
	}

	public void drawFilledRect(Graphics g, int x, int y, int width, int height, Color color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}
}
