/*
 * Draws the pies of a PieChart and remembers each slice's outline so that clicks and floating text
 * can find slices later. drawPlot splits the plot into equal-width cells, one per pie, sizes each
 * pie to its cell and calls drawPie. drawPie works out the slice angles, paints the rim layers and
 * then the top faces, and stores each slice's polygon in a fresh slices array. drawPlot then
 * places the labels at each slice's middle angle. Hit testing (getDataPointAt, handleEvent) and
 * toPoint only read slices, so they find nothing until a drawPlot has run, or after resizeArrays
 * has cleared the array.
 */
package com.bridalix.chart;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;

/**
 * Draws the pies of a PieChart: one pie per series, a slice per sample, flat or tilted with a
 * visible rim (3D mode, at the chart's angle), with the labels the chart has switched on (sample
 * label, value, percent) outside or inside the slices.
 */
public class PieRenderer extends BaseChart {

	/** Outline of each slice as last drawn, by pie and slice. */
	private Polygon[][] slices = new Polygon[0][0];

	/**
	 * Points the inherited grid, legend and axes fields at the host chart's own objects.
	 */
	public PieRenderer(ChartBase host) {
		super(host);
		this.grid = host.getGrid();
		this.legend = host.getLegend();
		this.axes = host.getAxes();
	}

	/**
	 * Every drawing and lookup path casts the host, so the host must be a PieChart or these calls
	 * throw ClassCastException.
	 */
	private PieChart chart() {
		return (PieChart) host;
	}

	public Polygon getSlicePolygon(int pie, int slice) {
		// The array is copied to a local so the bounds checks and the access use the same array
		// even if drawPlot swaps in a new one. Out-of-range indexes and slices never drawn (zero
		// extent, or no drawing yet) give null.
		Polygon[][] s = slices;
		return pie >= 0 && pie < s.length && slice >= 0 && slice < s[pie].length ? s[pie][slice] : null;
	}

	public DataPoint getDataPointAt(Point pt) {
		Polygon[][] s = slices;
		// Pies are scanned in order and then slices in order, so where outlines overlap (for
		// example with detached slices) the lowest pie and slice index wins.
		for (int p = 0; p < s.length; p++)
			for (int i = 0; i < s[p].length; i++)
				if (s[p][i] != null && s[p][i].contains(pt))
					return chart().getDataPoint(s.length > 1 ? p : 0, i);
		// Also the result before the first drawing, when slices is empty.
		return null;
	}

	/** Selects the slice clicked on. */
	protected void handleEvent(AWTEvent evt) {
		// Only presses select a slice; a press outside every slice fires nothing.
		if (evt.getID() == MouseEvent.MOUSE_PRESSED) {
			DataPoint dp = getDataPointAt(((MouseEvent) evt).getPoint());
			if (dp != null)
				host.fireItemEvent(dp, true);
		}
	}

	protected void resizeArrays() {
		// Drops all outlines, so hit tests return null and toPoint returns the origin until the
		// next drawPlot.
		slices = new Polygon[0][0];
	}

	/**
	 * Does nothing; drawPlot cuts the pie cells from the bounds it is handed.
	 */
	protected void layoutPlot(Rectangle bounds) {
	}

	protected void layoutAt(Rectangle bounds, Rectangle layoutBounds) {
	}

	protected Point toPoint(int pie, int slice) {
		// Returns the centre of the slice's bounding box, not of the arc; an unknown or undrawn
		// slice gives (0, 0).
		Polygon p = getSlicePolygon(pie, slice);
		if (p == null)
			return new Point();
		Rectangle r = p.getBounds();
		return new Point(r.x + r.width / 2, r.y + r.height / 2);
	}

	protected void refresh() {
		host.refresh();
	}

	protected void paintBody(Graphics g) {
		// The plot bounds serve as both arguments; drawPlot sizes its cells from the first one
		// only.
		Rectangle r = host.getPlotBounds();
		drawPlot(g, r, r);
	}

	protected void drawFloatingText(Graphics g, String text, Rectangle bounds, int hoverIndex, int hoverSeries, Font font, FontMetrics fm) {
		// toPoint takes the pie first and the slice second, so the series goes before the index
		// here. The text is centred horizontally on that point, with its baseline on it.
		Point p = toPoint(hoverSeries, hoverIndex);
		g.setFont(font);
		g.setColor(host.getForeground());
		g.drawString(text, p.x - fm.stringWidth(text) / 2, p.y);
	}

	protected void drawPlot(Graphics g0, Rectangle bounds, Rectangle layoutBounds) {
		PieChart c = chart();
		Graphics2D g = (Graphics2D) g0;
		int sampleCount = c.getSampleCount();
		// One pie of all samples for one series, else one pie per series
		int pies = c.getSeriesCount() == 1 ? 1 : c.getSeriesCount();
		// The new array is published before any slice is drawn, so stale outlines from an earlier
		// paint never survive, even when this returns early.
		Polygon[][] s = new Polygon[pies][sampleCount];
		slices = s;
		// With no series, pies is 0; with no samples, the rows are empty; either way nothing is
		// drawn.
		if (sampleCount == 0 || pies == 0)
			return;
		Font font = lookupFont("sampleLabelFont");
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		// percentLabelStyle defaults to 1, so labels go outside unless that setting is present
		// with another value and none of the other tests holds.
		boolean outside = c.isLabelOutside() || c.num("percentLabelStyle", 1) == 1 || c.sampleLabelStyle == 1 || c.valueLabelStyle == 1;
		int labelWidth = 0;
		// The widest label is measured on the first pie's labels, and only for outside labels; it
		// becomes the margin kept on each side of a pie.
		for (int i = 0; outside && i < sampleCount; i++)
			labelWidth = Math.max(labelWidth, fm.stringWidth(sliceLabel(c, 0, i)));
		boolean tilted = c.is3DModeOn();
		// The tilt is clamped to 10..80 degrees and defaults to 30; at 30, sin gives 0.5, so the
		// vertical radius is half the horizontal one.
		double angle = Math.toRadians(Math.max(10, Math.min(80, c.num("angle", 30))));
		// Integer division, so leftover pixels stay unused at the right; for example 500 pixels
		// for 3 pies gives 166-pixel cells and 2 spare pixels.
		int cellWidth = bounds.width / pies;
		for (int p = 0; p < pies; p++) {
			Rectangle cell = new Rectangle(bounds.x + p * cellWidth, bounds.y, cellWidth, bounds.height);
			int margin = outside && labelWidth > 0 ? labelWidth + 10 : 6;
			// The radius must fit the width less both margins and the half height less one text
			// line and 4 px, and it is never below 4. Example: a 200x300 cell with margin 6 and a
			// 14 px font gives min(94, 132) = 94.
			double rx = Math.max(4, Math.min((cell.width - 2 * margin) / 2.0, cell.height / 2.0 - fm.getHeight() - 4));
			double ry = tilted ? rx * Math.sin(angle) : rx;
			// The rim is at least 4 px thick; for example rx 94 at 30 degrees gives 94 * 0.25 *
			// 0.866, about 20 px, before any Float depth setting scales it.
			double rim = tilted ? Math.max(4, rx * 0.25 * Math.cos(angle) * (c.get("depth") instanceof Float ? ((Float) c.get("depth")).floatValue() / 0.4 : 1)) : 0;
			// The pie is raised by half the rim, so the top face and the rim together sit centred
			// in the cell.
			double cx = cell.x + cell.width / 2.0, cy = cell.y + (cell.height - rim) / 2.0;
			drawPie(g, c, p, pies, cx, cy, rx, ry, rim, s[p]);
			for (int i = 0; i < sampleCount; i++) {
				String text = sliceLabel(c, pies > 1 ? p : 0, i);
				// Slices with zero, negative or NaN values get empty text, and undrawn slices have
				// no outline; both are skipped.
				if (text.length() == 0 || s[p][i] == null)
					continue;
				double mid = Math.toRadians(midAngle(c, p, pies, i));
				// Outside labels are anchored 8 px beyond the ellipse, inside labels at 60% of the
				// radii.
				double lx = cx + Math.cos(mid) * (outside ? rx + 8 : rx * 0.6), ly = cy - Math.sin(mid) * (outside ? ry + 8 : ry * 0.6);
				// On the lower half (sin below 0) outside labels are pushed down by the rim so
				// they clear it.
				if (outside && Math.sin(mid) < 0)
					ly += rim;
				int w = fm.stringWidth(text);
				// Outside labels on the right start at the anchor and those on the left end at it;
				// inside labels are centred on it.
				int x = outside ? (Math.cos(mid) >= 0 ? (int) lx : (int) lx - w) : (int) lx - w / 2;
				g.setColor(c.getChartForeground());
				// The baseline is dropped half an ascent so the text sits roughly centred on the
				// anchor.
				g.drawString(text, x, (int) ly + fm.getAscent() / 2);
			}
		}
	}

	/** Draws one pie; its slices go clockwise from the top. */
	private void drawPie(Graphics2D g, PieChart c, int p, int pies, double cx, double cy, double rx, double ry, double rim, Polygon[] out) {
		int n = c.getSampleCount();
		double[] start = new double[n], extent = new double[n];
		double total = 0;
		// Negative and NaN values count as zero, so they get no share of the pie.
		for (int i = 0; i < n; i++)
			total += Math.max(0, value(c, p, pies, i));
		// When every value is zero or less, nothing is drawn and the pie's outlines stay null.
		if (total <= 0)
			return;
		// Arc2D angles run counterclockwise from three o'clock, so 90 is the top and negative
		// extents go clockwise. Example: values 1 and 3 with start angle 0 give slice 0 from 90
		// with extent -90, and slice 1 from 0 with extent -270.
		double a = 90 + c.getStartAngle(p);
		for (int i = 0; i < n; i++) {
			extent[i] = -360 * Math.max(0, value(c, p, pies, i)) / total;
			start[i] = a;
			a += extent[i];
		}
		// the rim: the lower half of the pie repeated downwards in darker colors
		for (int d = (int) Math.round(rim); d > 0; d--)
			for (int i = 0; i < n; i++) {
				if (extent[i] == 0)
					continue;
				// The rim layers use the same detach offset as the top face, so the rim moves with
				// a detached slice.
				Point off = detach(c, p, i, start[i] + extent[i] / 2, rx, ry);
				g.setColor(darken(c.getItemColor(0, i)));
				// Layers are painted from the deepest offset upward, each d pixels lower, and the
				// top faces painted afterwards cover all but the visible band.
				g.fill(new Arc2D.Double(cx - rx + off.x, cy - ry + d + off.y, 2 * rx, 2 * ry, start[i], extent[i], Arc2D.PIE));
			}
		// Separators are on unless the setting turns them off.
		boolean separators = c.flag("sliceSeparatorOn", true);
		Color separator = c.color("sliceSeparatorColor");
		for (int i = 0; i < n; i++) {
			if (extent[i] == 0)
				continue;
			Point off = detach(c, p, i, start[i] + extent[i] / 2, rx, ry);
			Arc2D arc = new Arc2D.Double(cx - rx + off.x, cy - ry + off.y, 2 * rx, 2 * ry, start[i], extent[i], Arc2D.PIE);
			Color color = c.getItemColor(0, i), second = c.getGradientColor(i);
			// A gradient needs both a second color and the gradientSamplesOn flag; it runs
			// horizontally across the pie's width.
			if (second != null && c.flag("gradientSamplesOn", false))
				g.setPaint(new GradientPaint((float) (cx - rx), 0, color, (float) (cx + rx), 0, second));
			else
				g.setColor(color);
			g.fill(arc);
			if (separators) {
				// Without a separator color, the chart background is used.
				g.setColor(separator != null ? separator : c.getBackground());
				g.draw(arc);
			}
			// Only slices with a non-zero extent get an outline, so zero slices stay null for hit
			// tests and labels.
			out[i] = toPolygon(arc);
		}
	}

	private static Polygon toPolygon(Arc2D arc) {
		Polygon poly = new Polygon();
		double[] pt = new double[6];
		// The arc is flattened to line segments within 1 pixel, and its points are rounded to
		// integers.
		for (java.awt.geom.PathIterator it = arc.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
			int type = it.currentSegment(pt);
			// SEG_CLOSE carries no coordinates and is skipped; a Polygon closes itself.
			if (type != java.awt.geom.PathIterator.SEG_CLOSE)
				poly.addPoint((int) Math.round(pt[0]), (int) Math.round(pt[1]));
		}
		return poly;
	}

	/** How far a detached slice is moved out along its middle angle. */
	private static Point detach(PieChart c, int p, int slice, double mid, double rx, double ry) {
		double amount = c.getDetachedAmount(p, slice);
		// A zero or negative amount leaves the slice in place.
		if (amount <= 0)
			return new Point();
		double r = Math.toRadians(mid);
		// The amount is a fraction of the radii, and y is negated because screen y grows downward.
		// Example: amount 0.1 with rx 100 and ry 50 gives (10, 0) at mid 0 and (0, -5) at mid 90.
		return new Point((int) Math.round(Math.cos(r) * rx * amount), (int) Math.round(-Math.sin(r) * ry * amount));
	}

	private static double value(PieChart c, int p, int pies, int i) {
		// A single pie reads series 0, and NaN reads as zero.
		double v = c.getSampleValue(pies > 1 ? p : 0, i);
		return Double.isNaN(v) ? 0 : v;
	}

	private static double midAngle(PieChart c, int p, int pies, int slice) {
		// Repeats drawPie's summing to find a slice's middle angle. Example: values 1 and 3 with
		// start angle 0 put slice 1's middle at 90 - 360 * 2.5 / 4 = -135; an empty pie gives 90,
		// the top.
		double total = 0, before = 0;
		for (int i = 0; i < c.getSampleCount(); i++) {
			double v = Math.max(0, value(c, p, pies, i));
			total += v;
			if (i < slice)
				before += v;
		}
		double v = Math.max(0, value(c, p, pies, slice));
		return total > 0 ? 90 + c.getStartAngle(p) - 360 * (before + v / 2) / total : 90;
	}

	/** The text drawn at a slice: its label, value and percent as switched on; empty for empty slices. */
	private static String sliceLabel(PieChart c, int series, int slice) {
		double v = c.getSampleValue(series, slice);
		// Zero, negative and NaN values get no label at all.
		if (Double.isNaN(v) || v <= 0)
			return "";
		StringBuffer b = new StringBuffer();
		String[] labels = c.getSampleLabels();
		// The sample label is left out while the legend is visible, and newlines in it become
		// spaces.
		if (c.sampleLabelsOn && !c.isLegendVisible() && slice < labels.length && labels[slice] != null)
			b.append(labels[slice].replace('\n', ' '));
		// The parts are joined with single spaces, for example label, value and percent in that
		// order.
		if (c.valueLabelsOn || c.isValueLabelsOn(series))
			b.append(b.length() > 0 ? " " : "").append(c.formatValue(series, slice, 0, false, null));
		if (c.isShowPercent() || c.flag("percentLabelsOn", false)) {
			// The percentDecimalCount setting overrides the chart's percent decimals.
			int decimals = c.num("percentDecimalCount", c.getPercentDecimals());
			b.append(b.length() > 0 ? " " : "").append(c.formatNumber(c.getSlicePercent(series, slice), decimals)).append('%');
		}
		return b.toString();
	}
}
