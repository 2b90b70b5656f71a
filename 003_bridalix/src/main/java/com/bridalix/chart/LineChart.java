/*
 * Draws a BarChart's bars into its plot area. drawPlot first calls drawValueGrid, which reserves
 * label margins, paints the background, grid and labels, and returns the shrunken data area. It
 * then maps each value to pixels with valueToPixel, paints each bar and stores its rectangle in
 * bars, and finally adds value labels. getBarBounds, getDataPointAt and toPoint read only those
 * stored rectangles, so they reflect the most recent paint. The host must be a BarChart, or
 * chart() throws ClassCastException.
 */
package com.bridalix.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Draws the bars of a BarChart: the value grid with its labels, the bars (flat or 3D; side by side,
 * stacked, or behind each other), their value labels and the sample labels. It also draws the value
 * grid for the line renderer (BarChart2).
 */
public class LineChart extends BaseChart {

	/** Bounds of each bar as last drawn, by series and sample. */
	private Rectangle[][] bars = new Rectangle[0][0];

	/**
	 * The grid, legend and axes are taken from the host once, here, and not fetched again by this
	 * class.
	 */
	public LineChart(ChartBase host) {
		super(host);
		this.grid = host.getGrid();
		this.legend = host.getLegend();
		this.axes = host.getAxes();
	}

	private BarChart chart() {
		return (BarChart) host;
	}

	/** The bounds of the bar of the series and sample as last drawn, or null. */
	public Rectangle getBarBounds(int series, int sample) {
		// The field is read once into a local so the bounds checks and the lookup use the same
		// array, even if drawPlot replaces bars meanwhile; any index out of range yields null.
		Rectangle[][] b = bars;
		return series >= 0 && series < b.length && sample >= 0 && sample < b[series].length ? b[series][sample] : null;
	}

	public DataPoint getDataPointAt(Point pt) {
		// Series are searched from the highest index down, so where bars overlap, the
		// highest-numbered series containing the point wins.
		Rectangle[][] b = bars;
		for (int s = b.length - 1; s >= 0; s--)
			for (int i = 0; i < b[s].length; i++)
				if (b[s][i] != null && b[s][i].contains(pt))
					return chart().getDataPoint(s, i);
		return null;
	}

	protected void layoutPlot(Rectangle bounds) {
	}

	protected void layoutAt(Rectangle bounds, Rectangle layoutBounds) {
	}

	protected Point toPoint(int series, int sample) {
		Rectangle r = getBarBounds(series, sample);
		// The anchor is the middle of the bar's top edge; with no bar drawn it falls back to
		// (0,0).
		return r != null ? new Point(r.x + r.width / 2, r.y) : new Point();
	}

	protected void refresh() {
		host.refresh();
	}

	protected void paintBody(Graphics g) {
		// The same plot rectangle serves as both the drawing bounds and the layout bounds.
		Rectangle r = host.getPlotBounds();
		drawPlot(g, r, r);
	}

	protected void drawFloatingText(Graphics g, String text, Rectangle bounds, int hoverIndex, int hoverSeries, Font font, FontMetrics fm) {
		Point p = toPoint(hoverSeries, hoverIndex);
		g.setFont(font);
		g.setColor(host.getForeground());
		// The text is centred on the anchor and its baseline sits 4 pixels above it.
		g.drawString(text, p.x - fm.stringWidth(text) / 2, p.y - 4);
	}

	protected void drawPlot(Graphics g0, Rectangle bounds, Rectangle layoutBounds) {
		BarChart c = chart();
		Graphics2D g = (Graphics2D) g0;
		int seriesCount = c.getSeriesCount(), sampleCount = c.getSampleCount();
		boolean horizontal = c.isHorizontal();
		Rectangle area = drawValueGrid(this, g, c, bounds, horizontal, c.getSampleLabels(), true);
		chartArea = new Rectangle(area);
		// A fresh array is stored even when there is nothing to draw, so rectangles from an
		// earlier paint never answer hit tests.
		Rectangle[][] b = new Rectangle[seriesCount][sampleCount];
		if (sampleCount == 0 || seriesCount == 0) {
			bars = b;
			return;
		}
		int type = c.getBarType();
		// With a single series both flags are false, so every bar type draws as plain bars
		// spanning zero to the value.
		boolean sideBySide = type == BarChart.TYPE_SINGLE && seriesCount > 1;
		boolean stacked = type == BarChart.TYPE_GROUPED && seriesCount > 1;
		double slot = (horizontal ? area.height : area.width) / (double) sampleCount;
		// For an area 400 wide with 8 samples, the slot is 50; a bar width of 0 falls back to 0.4,
		// giving width 20. Side by side with 2 series, each bar gets 10. The factor never drops
		// below 0.05.
		double width = slot * Math.max(0.05, c.getBarWidth() > 0 ? c.getBarWidth() : 0.4);
		double barWidth = sideBySide ? width / seriesCount : width;
		Point depth = c.depthOffset;
		// Positive and negative totals are kept apart so negative values stack downward from zero.
		// For values 3, -2 and 4 in one sample, the bars span 0→3, 0→-2 and 3→7.
		double[] posSum = new double[sampleCount], negSum = new double[sampleCount];
		// Behind each other: the last series is drawn first, so series 0 is in front
		for (int k = 0; k < seriesCount; k++) {
			// Only TYPE_STACKED reverses the drawing order; hit testing still scans from the
			// highest series.
			int s = type == BarChart.TYPE_STACKED ? seriesCount - 1 - k : k;
			for (int i = 0; i < sampleCount; i++) {
				double v = c.getSampleValue(s, i);
				// A NaN value leaves a null rectangle, so that point gets no bar, no label and no
				// hit.
				if (Double.isNaN(v))
					continue;
				double from = 0, to = v;
				if (stacked) {
					from = v >= 0 ? posSum[i] : negSum[i];
					to = from + v;
					if (v >= 0)
						posSum[i] = to;
					else
						negSum[i] = to;
				}
				// The bar is centred in its slot and offset by its series. With slot 50, width 20,
				// barWidth 10, sample 2 and series 1, this gives 100 + 15 + 10 = 125.
				double start = slot * i + (slot - width) / 2 + (sideBySide ? barWidth * s : 0);
				int p0 = valueToPixel(c, from, area, horizontal), p1 = valueToPixel(c, to, area, horizontal);
				Rectangle r;
				if (horizontal)
					r = new Rectangle(Math.min(p0, p1), area.y + (int) Math.round(start), Math.max(1, Math.abs(p1 - p0)), Math.max(1, (int) Math.round(barWidth)));
				else
					r = new Rectangle(area.x + (int) Math.round(start), Math.min(p0, p1), Math.max(1, (int) Math.round(barWidth)), Math.max(1, Math.abs(p1 - p0)));
				b[s][i] = r;
				Color color = c.getItemColor(s, i);
				// With several series the gradient colour is chosen by series, otherwise by
				// sample.
				drawBar(g, r, color, c.getGradientColor(seriesCount > 1 ? s : i), depth, c.isBarOutlineOn() ? c.getBarOutlineColor() : null);
			}
		}
		// The bars are stored before the labels are drawn, because the labels only read the local
		// array.
		bars = b;
		// Value labels above (or right of) the bars
		g.setFont(lookupFont("barLabelFont"));
		FontMetrics fm = g.getFontMetrics();
		for (int s = 0; s < seriesCount; s++) {
			// Labels appear when the chart-wide flag or this series' own flag is on.
			if (!(c.barLabelsOn || c.isValueLabelsOn(s)))
				continue;
			for (int i = 0; i < sampleCount; i++) {
				Rectangle r = b[s][i];
				if (r == null)
					continue;
				String text = c.formatValue(s, i, 0, false, null);
				Color lc = (Color) c.get("valueLabelColor", s);
				g.setColor(lc != null ? lc : c.getChartForeground());
				// Horizontal bars get labels past their right end and depth. Stacked bars get them
				// centred inside. All other bars get them above the top face.
				if (horizontal)
					g.drawString(text, r.x + r.width + depth.x + 3, r.y + (r.height + fm.getAscent()) / 2 - depth.y / 2);
				else if (stacked)
					g.drawString(text, r.x + (r.width - fm.stringWidth(text)) / 2, r.y + (r.height + fm.getAscent()) / 2);
				else
					g.drawString(text, r.x + (r.width - fm.stringWidth(text)) / 2 + depth.x / 2, r.y - depth.y - 3);
			}
		}
	}

	/** Draws one bar, with its top and side faces when there is a 3D depth. */
	private void drawBar(Graphics2D g, Rectangle r, Color color, Color second, Point depth, Color outline) {
		// The top face and right face are parallelograms shifted up and right by the depth, drawn
		// before the front so the front covers their shared edges.
		if (depth.x > 0 || depth.y > 0) {
			Polygon top = new Polygon(new int[] {r.x, r.x + depth.x, r.x + r.width + depth.x, r.x + r.width},
					new int[] {r.y, r.y - depth.y, r.y - depth.y, r.y}, 4);
			Polygon side = new Polygon(new int[] {r.x + r.width, r.x + r.width + depth.x, r.x + r.width + depth.x, r.x + r.width},
					new int[] {r.y, r.y - depth.y, r.y + r.height - depth.y, r.y + r.height}, 4);
			// the top face lighter: a third of the way to white
			g.setColor(new Color((2 * color.getRed() + 255) / 3, (2 * color.getGreen() + 255) / 3, (2 * color.getBlue() + 255) / 3));
			g.fillPolygon(top);
			g.setColor(darken(color));
			g.fillPolygon(side);
		}
		// The gradient runs left to right across the bar's width.
		if (second != null)
			g.setPaint(new GradientPaint(r.x, 0, color, r.x + r.width, 0, second));
		else
			g.setColor(color);
		g.fillRect(r.x, r.y, r.width, r.height);
		if (outline != null) {
			g.setColor(outline);
			g.drawRect(r.x, r.y, r.width, r.height);
		}
	}

	/** Pixel of a value on the value axis of the area. */
	static int valueToPixel(Chart c, double value, Rectangle area, boolean horizontal) {
		// Only axis 0 is consulted. With min 0, max 50 and value 20, f is 0.4; a vertical area at
		// y 10 and height 200 gives 10 + 200 - 80 = 130. When min equals max, every value maps to
		// the bottom or left edge.
		double min = c.getAxis().getCurrentMin(0), max = c.getAxis().getCurrentMax(0);
		double f = max != min ? (value - min) / (max - min) : 0;
		return horizontal ? area.x + (int) Math.round(f * area.width) : area.y + area.height - (int) Math.round(f * area.height);
	}

	/**
	 * Draws the data background, the value grid lines with their labels and the sample labels, and
	 * returns the area left for the data. With between set, sample labels go under the middle of
	 * each sample's slot, else under each sample's point.
	 */
	static Rectangle drawValueGrid(BaseChart r, Graphics2D g, Chart c, Rectangle bounds, boolean horizontal, String[] sampleLabels, boolean between) {
		Axis axis = c.getAxis();
		double min = axis.getCurrentMin(0), max = axis.getCurrentMax(0);
		double step = axis.getStep(0);
		// The step is replaced by Chart.niceStep when it is not positive or would produce more
		// than 100 intervals.
		if (step <= 0 || (max - min) / step > 100)
			step = Chart.niceStep(max - min);
		int n = c.getSampleCount();
		Font rangeFont = r.lookupFont("rangeLabelFont"), sampleFont = r.lookupFont("sampleLabelFont");
		FontMetrics rfm = r.fontMetrics(rangeFont), sfm = r.fontMetrics(sampleFont);
		boolean rangeLabels = c.isRangeAxisVisible(0);
		// The epsilon keeps float error from losing the last tick. With min 0, max 0.3 and step
		// 0.1, the division yields 2.9999999999999996, which would otherwise floor to 2 instead of
		// giving 4 ticks.
		int tickCount = max > min ? (int) Math.floor((max - min) / step + 1e-9) + 1 : 1;
		String[] ticks = new String[tickCount];
		int tickWidth = 0;
		for (int t = 0; t < tickCount; t++) {
			ticks[t] = c.formatRangeValue(0, min + t * step);
			tickWidth = Math.max(tickWidth, rfm.stringWidth(ticks[t]));
		}
		boolean labelsOn = c.sampleLabelsOn && sampleLabels != null;
		int labelLines = 1, labelWidth = 0;
		// Only labels that have a matching sample are measured.
		for (int i = 0; labelsOn && i < Math.min(n, sampleLabels.length); i++) {
			Dimension0 d = textBlock(sampleLabels[i], sfm);
			labelLines = Math.max(labelLines, d.lines);
			labelWidth = Math.max(labelWidth, d.width);
		}
		Point depth = c.depthOffset;
		Rectangle area = new Rectangle(bounds);
		// Horizontal charts reserve the left side for sample labels and the bottom for range
		// labels, plus half a tick label's width on the right so the last label fits.
		if (horizontal) {
			int left = labelsOn ? labelWidth + 6 : 0;
			area.x += left;
			area.width -= left + depth.x + (rangeLabels ? tickWidth / 2 : 0);
			area.height -= rangeLabels ? rfm.getHeight() + 4 : 0;
		} else {
			int left = rangeLabels ? tickWidth + 6 : 0;
			area.x += left;
			area.width -= left + depth.x;
			area.height -= labelsOn ? labelLines * sfm.getHeight() + 4 : 0;
		}
		// The top is lowered by the depth and half a label ascent so the 3D faces and the highest
		// tick label stay inside the bounds.
		area.y += depth.y + rfm.getAscent() / 2;
		area.height -= depth.y + rfm.getAscent() / 2;
		// In a degenerate area nothing is drawn, and a rectangle of at least 1×1 is returned so
		// callers can still divide by its size.
		if (area.width < 1 || area.height < 1)
			return new Rectangle(area.x, area.y, Math.max(1, area.width), Math.max(1, area.height));

		// background of the data, in bands between the grid lines when there is a second color
		Color back = c.getGraphBackground(), back2 = c.getSecondGraphBackground();
		if (back != null) {
			g.setColor(back);
			// The background is drawn on the back plane, shifted by the depth.
			g.fillRect(area.x + depth.x, area.y - depth.y, area.width, area.height);
		}
		for (int t = 0; t < tickCount; t++) {
			int p = valueToPixel(c, min + t * step, area, horizontal);
			// Bands fill every other interval, from tick t to t+1. Vertically p - q is used
			// because pixels decrease as values rise.
			if (back2 != null && t % 2 == 0 && t + 1 < tickCount) {
				int q = valueToPixel(c, min + (t + 1) * step, area, horizontal);
				g.setColor(back2);
				if (horizontal)
					g.fillRect(p + depth.x, area.y - depth.y, q - p, area.height);
				else
					g.fillRect(area.x + depth.x, q - depth.y, area.width, p - q);
			}
		}
		g.setFont(rangeFont);
		for (int t = 0; t < tickCount; t++) {
			int p = valueToPixel(c, min + t * step, area, horizontal);
			// Each grid line lies on the back plane, and a short diagonal joins it to the front
			// edge.
			if (c.showValueLines) {
				g.setColor(c.getValueLinesColor());
				if (horizontal) {
					g.drawLine(p + depth.x, area.y - depth.y, p + depth.x, area.y + area.height - depth.y);
					g.drawLine(p, area.y + area.height, p + depth.x, area.y + area.height - depth.y);
				} else {
					g.drawLine(area.x + depth.x, p - depth.y, area.x + area.width + depth.x, p - depth.y);
					g.drawLine(area.x, p, area.x + depth.x, p - depth.y);
				}
			}
			if (rangeLabels) {
				g.setColor(c.getChartForeground());
				if (horizontal)
					g.drawString(ticks[t], p - rfm.stringWidth(ticks[t]) / 2, area.y + area.height + rfm.getAscent() + 2);
				else
					g.drawString(ticks[t], area.x - 6 - rfm.stringWidth(ticks[t]), p + rfm.getAscent() / 2 - 1);
			}
		}
		// axis lines
		g.setColor(c.getGraphOutlineColor());
		// The zero line is clamped into the range, so with min 10 and max 50 it lies on the min
		// edge.
		int zero = valueToPixel(c, Math.max(min, Math.min(max, 0)), area, horizontal);
		if (horizontal) {
			g.drawLine(area.x, area.y, area.x, area.y + area.height);
			g.drawLine(zero, area.y, zero, area.y + area.height);
		} else {
			g.drawLine(area.x, area.y + area.height, area.x + area.width, area.y + area.height);
			g.drawLine(area.x, area.y, area.x, area.y + area.height);
			g.drawLine(area.x, zero, area.x + area.width, zero);
		}
		// sample labels
		if (labelsOn && n > 0) {
			g.setFont(sampleFont);
			// With between, n equal slots are used; otherwise n - 1 gaps place the first and last
			// points at the ends. Math.max guards n = 1.
			double slot = (horizontal ? area.height : area.width) / (double) (between ? n : Math.max(1, n - 1));
			for (int i = 0; i < Math.min(n, sampleLabels.length); i++) {
				if (sampleLabels[i] == null)
					continue;
				Color lc = (Color) c.get("sampleLabelColor", i);
				g.setColor(lc != null ? lc : c.getChartForeground());
				String[] lines = Chart.splitString(sampleLabels[i], "\n");
				double center = slot * i + (between ? slot / 2 : 0);
				for (int l = 0; l < lines.length; l++) {
					if (horizontal) {
						// Multi-line labels are centred vertically as a block around the slot
						// centre.
						int y = area.y + (int) center - lines.length * sfm.getHeight() / 2 + l * sfm.getHeight() + sfm.getAscent();
						g.drawString(lines[l], area.x - 6 - sfm.stringWidth(lines[l]), y);
					} else {
						int x = area.x + (int) center - sfm.stringWidth(lines[l]) / 2;
						g.drawString(lines[l], x, area.y + area.height + 2 + sfm.getAscent() + l * sfm.getHeight());
					}
				}
			}
		}
		return area;
	}

	private static Dimension0 textBlock(String text, FontMetrics fm) {
		Dimension0 d = new Dimension0();
		// A null label is measured as an empty string.
		String[] lines = Chart.splitString(text != null ? text : "", "\n");
		d.lines = lines.length;
		for (int i = 0; i < lines.length; i++)
			d.width = Math.max(d.width, fm.stringWidth(lines[i]));
		return d;
	}

	/** Width and line count of a block of text. */
	private static class Dimension0 {
		int width;
		int lines;
	}
}
