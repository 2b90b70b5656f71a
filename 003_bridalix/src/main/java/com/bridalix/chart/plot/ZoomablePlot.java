/*
 * Draws an XY chart of point series inside a ChartCanvas and turns mouse input into new visible
 * axis ranges and insets on that canvas. layoutPlot shrinks the given bounds by margins measured
 * from fonts, labels and insets, and keeps the result as graphBounds. Painting then fills the
 * background and draws ticks, grid, axes, lines, markers and labels, each placed by toScreenPoint
 * against the model's current axis limits. Painting also records the drag handle rectangles that
 * handleAxisDragMouse hit-tests, so hit tests use the positions from the last paint. The three
 * mouse handlers share the press point, the drag flags and marginDragIndex, and handleZoomMouse
 * does nothing while a margin or axis drag is active.
 */
package com.bridalix.chart.plot;

import com.bridalix.chart.Axis;
import com.bridalix.chart.BaseChart;
import com.bridalix.chart.DataPoint;
import com.bridalix.chart.LinearScale;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

/**
 * Plot with zoomable and draggable axes, adjustable margins and labelled
 * data points.
 */

public class ZoomablePlot extends BaseChart {

	/** Axis positions. */
	public static final int AXIS_LEFT = 0;

	/**
	 * These side indexes, 0 to 3 for left, right, top and bottom, are shared by the model's axis
	 * queries, handleBounds, marginDragIndex and the inset switches. In paintAxisTicks and
	 * drawTickLabel, AXIS_RIGHT stands for Y values and AXIS_LEFT for X values. In zoomAxis,
	 * panAxis and dragAxis, AXIS_RIGHT stands for the X range and AXIS_BOTTOM for the Y range.
	 */
	public static final int AXIS_RIGHT = 1;

	public static final int AXIS_TOP = 2;

	public static final int AXIS_BOTTOM = 3;

	/**
	 * Drag modes for the axis handles, set together on MOUSE_PRESSED in handleAxisDragMouse and
	 * cleared together on MOUSE_RELEASED. The first edge moves the visible maximum, the second
	 * edge moves the minimum, and the body pans. While any of them is true, handleZoomMouse
	 * ignores events.
	 */
	private boolean draggingFirstEdge;

	private boolean draggingSecondEdge;

	private boolean draggingBody;

	/**
	 * Last mouse coordinate along the dragged handle: y for the Y handle, x for the X handle. Body
	 * panning rewrites it after every step, so each pan applies only the movement since the
	 * previous drag event.
	 */
	private int dragOrigin;

	/**
	 * Which range a handle drag changes: -1 before any press. AXIS_BOTTOM means the vertical
	 * handle beside the right edge (Y range), and AXIS_RIGHT means the horizontal handle under the
	 * plot (X range). A press outside both handles sets it back to -1.
	 */
	private int dragAxis;

	/**
	 * Hit rectangles of the two axis handles, indexed by side; only the slots AXIS_RIGHT and
	 * AXIS_BOTTOM are allocated. paintAxisTicks overwrites them in place each time it draws a
	 * fixed-axis handle, and handleAxisDragMouse reads them.
	 */
	private Rectangle[] handleBounds;

	/**
	 * Rubber-band zoom rectangle in component pixels, kept one pixel inside graphBounds. It is
	 * null when no drag is under way or the drag spans under 3 pixels in either direction.
	 * MOUSE_RELEASED turns it into new axis ranges and then clears it.
	 */
	private Rectangle selectionRect;

	/**
	 * True from a press on the zoom reset button until release. It blocks rubber-band selection
	 * during that gesture and makes paintZoomResetButton draw the bevel as pressed.
	 */
	private boolean zoomDragging;

	/**
	 * Press position, or -1 when no press is active; MOUSE_DRAGGED builds a selection only while
	 * both values are non-negative.
	 */
	private int pressX;

	private int pressY;

	/**
	 * Pixel rectangle of the data area. layoutPlot and layoutAt replace it with the rectangle they
	 * receive, not a copy, so later changes to that object show here too. Mouse handlers,
	 * computeViewBounds and toPoint read it.
	 */
	private Rectangle graphBounds;

	/**
	 * Rectangle that toScreenPoint uses for the X coordinate when the model's axis is not a
	 * LinearScale; only layoutAt sets it.
	 */
	Rectangle plotBounds;

	private int marginDragIndex;

	/** Helper for double click */
	long lastClickTime;

	/**
	 * Canvas that supplies the data, the full and visible axis ranges, insets, colours and label
	 * settings. Every repaint and cursor change made here goes to it.
	 */
	protected ChartCanvas model;

	/**
	 * Copies grid, legend and axes from the canvas into inherited fields and allocates the two
	 * handle rectangles, so paintAxisTicks can call setBounds on them without a null check.
	 */
	public ZoomablePlot(ChartCanvas model) {
		super(model);
		this.model = model;
		this.grid = model.getGrid();
		this.legend = model.getLegend();
		this.axes = model.getAxes();
		handleBounds = new Rectangle[4];
		handleBounds[1] = new Rectangle();
		handleBounds[3] = new Rectangle();
		dragAxis = -1;
		pressX = -1;
		pressY = -1;
	}

	@Override
	public void reset() {
		handleBounds = new Rectangle[4];
		handleBounds[1] = new Rectangle();
		handleBounds[3] = new Rectangle();
		dragAxis = -1;
		pressX = -1;
		pressY = -1;
	}

	@Override
	protected void layoutPlot(Rectangle bounds) {
		axes.layout(grid, bounds);
		int left = 0;
		int right = 0;
		int top = 0;
		int bottom = 0;

		fontMetrics(lookupFont("rangeLabelFont"));
		top += getAxisSpace(AXIS_TOP, true);
		bottom += getAxisSpace(AXIS_BOTTOM, true);
		left += getAxisSpace(AXIS_LEFT, true);
		right += getAxisSpace(AXIS_RIGHT, true);

		// Ensure enough space for axis values at ends of non-used axes.
		if (model.isAxisVisible(AXIS_TOP) || model.isAxisVisible(AXIS_BOTTOM) && !model.isAxisVisible(AXIS_RIGHT)) {
			// Because && binds tighter than ||, each of these four tests reads "opposite axis
			// visible, or adjacent axis visible and this side hidden". For example, the right side
			// gets 5 px when the top axis shows, or when the bottom axis shows and the right axis
			// is hidden.
			right += 5;
		}
		if (model.isAxisVisible(AXIS_TOP) || model.isAxisVisible(AXIS_BOTTOM) && !model.isAxisVisible(AXIS_LEFT)) {
			left += 5;
		}
		if (model.isAxisVisible(AXIS_RIGHT) || model.isAxisVisible(AXIS_LEFT) && !model.isAxisVisible(AXIS_TOP)) {
			top += 5;
		}
		if (model.isAxisVisible(AXIS_RIGHT) || model.isAxisVisible(AXIS_LEFT) && !model.isAxisVisible(AXIS_BOTTOM)) {
			bottom += 5;
		}

		// Reserves room under the plot for point labels and x range labels, as measured by
		// getXLabelHeight.
		bottom += getXLabelHeight();

		// Right
		String label = translate("rangeAxisLabel_right");
		FontMetrics fmRangeAxisLabel = fontMetrics(
				lookupFont("rangeAxisLabelFont"));
		int angle = getIntValue("rangeAxisLabelAngle_right");
		Dimension size = getRotatedSize(getTextSize(label, fmRangeAxisLabel),
				angle);

		// Side titles add their rotated width and top or bottom titles their rotated height, plus
		// fixed gaps of 15 and 5 pixels. A side with no translated title adds nothing.
		if (label != null) {
			right += size.width + 15;
		}
		// Left
		label = translate("rangeAxisLabel_left");
		if (label != null) {
			angle = getIntValue("rangeAxisLabelAngle_left");
			size = getRotatedSize(getTextSize(label, fmRangeAxisLabel), angle);
			left += size.width + 15;
		}
		// Top
		label = translate("rangeAxisLabel_top");
		if (label != null) {
			angle = getIntValue("rangeAxisLabelAngle_top");
			size = getRotatedSize(getTextSize(label, fmRangeAxisLabel), angle);
			top += size.height + 5;
		}
		// Bottom
		label = translate("rangeAxisLabel_bottom");
		if (label != null) {
			angle = getIntValue("rangeAxisLabelAngle_bottom");
			size = getRotatedSize(getTextSize(label, fmRangeAxisLabel), angle);
			bottom += size.height + 5;
		}

		// Make room for title
		if (model.isTitleBold()) {
			// Title space is added only when the title is bold, as its text height less 5 pixels.
			top += getTextSize(model.getTitle(),
							fontMetrics(lookupFont("titleFont"))).height - 5;
		}

		// Horizontal axis values are centred on their ticks, so the smallest value hangs half its
		// width past the left edge and the largest hangs past the right. The margins grow to half
		// those widths plus 2 when that is more; for example, a 40 px largest label forces a right
		// margin of at least 22. The swap keeps maxString on the larger full-range value when the
		// axis is reversed.
		if (model.isAxisVisible(AXIS_TOP) || model.isAxisVisible(AXIS_BOTTOM)) {
			FontMetrics fmAxisLabel = fontMetrics(lookupFont("rangeLabelFont"));
			String prefix = translate("rangeLabelPrefix");
			String postfix = translate("rangeLabelPostfix");
			model.getXDecimals();
			String maxString = model.formatValue(0, model.getXMax());
			String minString = model.formatValue(0, model.getXMin());
			if (model.getXMax() < model.getXMin()) {
				maxString = model.formatValue(0, model.getXMin());
				minString = model.formatValue(0, model.getXMax());
			}
			if (prefix != null) {
				maxString = prefix + maxString;
				minString = prefix + minString;
			}
			if (postfix != null) {
				maxString = maxString + postfix;
				minString = minString + postfix;
			}
			int endLabelsWidth = fmAxisLabel.stringWidth(maxString);
			int lRange = fmAxisLabel.stringWidth(minString) / 2 + 2;
			left = Math.max(lRange, left);
			right = Math.max(endLabelsWidth / 2 + 2, right);
		}

		// An inset of -1 selects the computed margin. Any other value is a fixed margin: x and y
		// shift 5 pixels less than the inset, and the right and bottom take 9 pixels less. For
		// example, a computed left margin of 50 gives x += 50 and width -= 50, while a fixed left
		// inset of 40 gives x += 35 and width -= 40.
		Insets insets = model.getInsets();

		// Set the insets
		bounds.x += insets.left == -1 ? left : insets.left - 5;
		bounds.width -= (insets.left == -1 ? left : insets.left);
		bounds.width -= (insets.right == -1 ? right : insets.right - 9);
		bounds.y += (insets.top == -1 ? top : insets.top - 5);
		bounds.height -= (insets.top == -1 ? top : insets.top);
		bounds.height -= (insets.bottom == -1 ? bottom : insets.bottom - 9);
		// bounds was changed in place, so afterwards the caller's rectangle and graphBounds are
		// the same object.
		graphBounds = bounds;
	}

	@Override
	protected void refresh() {
	}

	@Override
	protected void layoutAt(Rectangle graph, Rectangle plot) {
		// Keeps both rectangles by reference; only the non-linear branch of toScreenPoint reads
		// plotBounds.
		graphBounds = graph;
		plotBounds = plot;
	}

	@Override
	protected DataPoint findItemAt(Point screen) {
		// findPoint's result becomes the group and hoverSeries becomes the index. There is no item
		// only when both are -1, so either one may still be -1 in the returned point.
		int seriesNum = model.findPoint(screen);
		int index = model.hoverSeries;

		if (seriesNum == -1 && index == -1) {
			return null;
		}

		DataPoint point = new DataPoint(index);
		point.setGroup(seriesNum);
		return point;
	}

	/**
	 * Returns the stored rectangle itself, or null before the first layout.
	 */
	Rectangle getGraphBounds() {
		return graphBounds;
	}

	/**
	 * Computes the bounds the full data range would cover at the current
	 * axis zoom, by extending the graph rectangle accordingly.
	 */
	protected Rectangle computeViewBounds(Axis axes) {

		// Refuses to run before layout, because the result is derived from graphBounds.
		if (graphBounds == null) {
			throw new IllegalArgumentException("graphBounds is NULL");
		}
		Rectangle viewBounds = new Rectangle(graphBounds);

		double xMin;
		double xStart;
		double yMin;
		double yStart;
		// xMin and yMin hold the fraction of the full range hidden beyond the visible maximum;
		// xStart and yStart hold the fraction hidden below the visible minimum. For example, full
		// X 0..100 with visible 25..75 gives 0.25 for both.
		xMin = (model.getXMax() - model.getXAxisMax())
				/ (model.getXMax() - model.getXMin());
		xStart = (model.getXAxisMin() - model.getXMin())
				/ (model.getXMax() - model.getXMin());
		yMin = (model.getYMax() - model.getYAxisMax())
				/ (model.getYMax() - model.getYMin());
		yStart = (model.getYAxisMin() - model.getYMin())
				/ (model.getYMax() - model.getYMin());

		// The graph shows 1 minus the hidden fractions of the full range, so dividing by that
		// scales it up to the full range. For example, 200 px showing half the range becomes 400
		// px, and x moves left by 0.25 * 400 = 100 px. Y shifts up by the part hidden above the
		// maximum, because screen y grows downward.
		double xWidth = Math.round(graphBounds.width / (1 - xMin - xStart));
		double yHeight = Math.round(graphBounds.height / (1 - yMin - yStart));

		viewBounds.width = (int) xWidth;
		viewBounds.x = (int) (graphBounds.x - Math.round(xStart * xWidth));
		viewBounds.height = (int) yHeight;
		viewBounds.y = (int) (graphBounds.y - Math.round(yMin * yHeight));
		return viewBounds;
	}

	@Override
	protected void drawPlot(Graphics g, Rectangle bounds, Rectangle oldBounds) {
		// Only bounds is used: series are clipped to it and mapped into it.
		paintSeries(g, bounds);
	}	

	@Override
	public void paintBody(Graphics g) {
		// Paints through the inherited paint method with its flag set to true.
		paint(g, true);
	}

	protected void paintOverlay(Graphics g) {
	}


	/**
	 * For each visible series, draws the line only when the series is highlighted, then a marker
	 * for each point inside bounds, then its text labels. The selected series is drawn a second
	 * time afterwards, so its line and markers sit over every other series. Series indices run up
	 * to getWidth(). At the end, the clip is set to a large fixed rectangle rather than restored
	 * to what the caller had.
	 */
	public void paintSeries(Graphics g, Rectangle bounds) {

		// Turn clipping on
		g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);

		// Cycle series
		for (int i = 0; i < getWidth(); i++) {
			if (!model.isSeriesVisible(i)) continue;
			Color color = model.getDefaultSeriesColor(i);

			// Series line
			if (model.isSeriesHighlighted(i)) {
				drawSeriesLine(g, i, color, bounds);
			}

			// Draw points
			double[][] dataPoints = model.getSeriesData(i);
			for (int j = 0; dataPoints != null && j < dataPoints.length; j++) {
				Point pt = toScreenPoint(dataPoints[j][0], dataPoints[j][1], bounds);
				// Skips points outside bounds, allowing one extra pixel past the right edge;
				// paintSeriesLabels uses the same test, so markers and labels agree.
				if (pt.y < bounds.y || pt.y > bounds.y + bounds.height
						|| pt.x < bounds.x
						|| pt.x > bounds.x + bounds.width + 1) {
					continue; // Skip these (outside bounds due to auto scale/zoom)
				}
				drawDataMarker(g, i, j, pt.x, pt.y, color);
			}
			paintSeriesLabels(g, i, bounds, bounds);
		}

		// Paint the selected series again on top
		int i = model.getSelectedSeries();
		// A selected index of -1, or one at or beyond the series count, skips the redraw.
		if (i >= 0 && i < getWidth() && model.isSeriesVisible(i)) {
			Color color = model.getDefaultSeriesColor(i);
			// Series line
			if (model.isSeriesHighlighted(i)) {
				drawSeriesLine(g, i, color, bounds);
			}

			// Draw points
			double[][] dataPoints = model.getSeriesData(i);
			for (int j = 0; dataPoints != null && j < dataPoints.length; j++) {
				Point pt = toScreenPoint(dataPoints[j][0], dataPoints[j][1], bounds);
				if (pt.y < bounds.y || pt.y > bounds.y + bounds.height
						|| pt.x < bounds.x || pt.x > bounds.x + bounds.width + 1) {
					continue; // Skip these (outside bounds due to auto scale/zoom)
				}
				drawDataMarker(g, i, j, pt.x, pt.y, color);
			}
			paintSeriesLabels(g, i, bounds, bounds);
		}

		// Turn clipping off
		g.setClip(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);
	}

	/**
	 * Draws point labels under the plot at each point's x, only in box style with getTickCount 3
	 * or 5. A series whose labels array is null ends the method, so later series get no labels
	 * here.
	 */
	private void paintPlotLabels(Graphics g, Rectangle bounds) {

		// Setup font and related
		Font labelFont = lookupFont("plotLabelFont");
		FontMetrics fMetrics = fontMetrics(labelFont);
		g.setFont(labelFont);
		int angle = getIntValue("plotLabelAngle");

		// Cycle series
		for (int i = 0; i < getWidth(); i++) {

			String[] labels = model.getPointLabels(i);
			if (labels == null) {
				return;
			}

			// Right end of the last label placed, reset for each series. When the legend is
			// enabled, labels starting at or before it are skipped, so overlap is avoided only
			// within a series.
			int lastX2 = Integer.MIN_VALUE;
			// Cycle group labels
			for (int j = 0; j < Math.min(labels.length,
					model.getSeriesData(i).length); j++) {
				String text = labels[j];

				Dimension size = getTextSize(text, fMetrics);
				Dimension rotated = getRotatedSize(size, angle);

				if (model.isBoxStyle() && (model.getTickCount()
						== 3 || model.getTickCount()
								== 5)) {
					// Eight extra pixels clear the handle drawn below a fixed bottom axis. y2
					// holds the left edge and x2 the right edge. Labels whose x falls outside
					// them, or whose text is null or empty, are skipped.
					int extra = model.isAxisFixed(AXIS_BOTTOM) ? 8 : 0;
					int y = bounds.y + bounds.height + extra;
					int y2 = bounds.x;
					int x2 = bounds.x + bounds.width;
					int x = toScreenPoint(model.getSeriesData(i)[j][0],
							model.getSeriesData(i)[j][1], bounds).x;
					if (text == null || text.length() <= 0
							|| x < y2 || x > x2 + 1) {
						continue;
					}
					int y3 = y + getAxisSpace(AXIS_BOTTOM, false) + 4 - extra;
					// Level or upside-down text (angle a multiple of 180) is centred under the
					// tick, with its baseline pushed down by the max ascent. Angles in (90, 180)
					// mod 360, or above 270, end at the tick; other angles start at it. Each is
					// nudged by half the ascent: 90 starts half an ascent left of the tick, and
					// 135 ends half an ascent right of it.
					if (angle % 180 == 0) {
						y3 += fMetrics.getMaxAscent();
					}
					int labelX;
					if (angle % 180 == 0) {
						labelX = x - rotated.width / 2;
					} else if (angle % 360 > 90 && angle % 360 < 180
							|| angle % 360 > 270) {
						labelX = x - rotated.width + fMetrics.getAscent() / 2;
					} else {
						labelX = x - fMetrics.getAscent() / 2;
					}
					// Avoid overwrite if legend enabled
					g.setColor(model.getForeground());
					if (labelX <= lastX2 && j != 0 && model.isLegendEnabled()) {
						continue;
					}

					// Draw the text
					if (text.trim().length() > 0) {
						// Blank text draws neither tick nor label, yet still advances lastX2 by
						// its measured width.
						g.drawLine(Math.round(x), y, Math.round(x), y + 3);
						drawText(g, text, labelX, y3, size, 0, angle, false);
					}
					lastX2 = labelX + rotated.width;
				}
			}
		}
	}

	/**
	 * Draws the X labels from getXLabelValues. Legend style 4 draws none. Style 6 clips to the
	 * plot's horizontal span and puts labels at the plot top; other styles put them under the
	 * bottom axis. Styles 3 and 5 add a 3-pixel tick, and a value that isXLabelVisible reports as
	 * visible adds a dotted grid line.
	 */
	private void paintXRangeLabels(Graphics g, Rectangle bounds) {
		int style = model.getLegendStyle();
		if (style == 4) {
			return;
		}
		if (style == 6) {
			g.setClip(new Rectangle(bounds.x, 0, bounds.width, Integer.MAX_VALUE));
		}

		Font labelFont = lookupFont("xrangelabelfont");
		FontMetrics fMetrics = fontMetrics(labelFont);
		int angle = getIntValue("xrangelabelangle");

		// Cycle group labels
		int lastX2 = Integer.MIN_VALUE;
		double[] values = model.getXLabelValues();
		for (int j = 0; j < values.length; j++) {
			String text = model.getXLabel(values[j]);
			Dimension size = getTextSize(text, fMetrics);
			Dimension rotated = getRotatedSize(size, angle);
			boolean gridX = model.isXLabelVisible(values[j]);

			int extra = model.isAxisFixed(AXIS_BOTTOM) ? 8 : 0;
			int y = bounds.y + bounds.height + extra;
			int y2 = bounds.x;
			int x2 = bounds.x + bounds.width;
			// Only the x of the mapped point is used, so the 0 passed for y has no effect.
			int x = toScreenPoint(values[j], 0, bounds).x;
			if (text == null || text.length() <= 0
					|| x < y2 || x > x2 + 1) {
				continue;
			}
			int labelX;
			int labelY;
			// In style 6 the text sits just right of its value's position inside the plot, instead
			// of being centred under the axis.
			if (model.getLegendStyle() == 6) {
				labelY = bounds.y;
				if (angle % 180 == 0) {
					labelX = x + 3;
				} else if (angle % 360 > 90 && angle % 360 < 180
						|| angle % 360 > 270) {
					labelX = x + fMetrics.getAscent() / 2;
				} else {
					labelX = x + 1;
				}
			} else {
				labelY = y + getAxisSpace(AXIS_BOTTOM, false) + 4 - extra;
				if (angle % 180 == 0) {
					labelY += fMetrics.getMaxAscent();
				}

				// Position
				if (angle % 180 == 0) {
					labelX = x - rotated.width / 2;
				} else if (angle % 360 > 90 && angle % 360 < 180
						|| angle % 360 > 270) {
					labelX = x - rotated.width + fMetrics.getAscent() / 2;
				} else {
					labelX = x - fMetrics.getAscent() / 2;
				}
			}

			// Draw the text
			g.setFont(labelFont);
			// A null per-value colour falls back to the title colour.
			Color fg = model.getXLabelColor(values[j]);
			if (fg == null) {
				fg = model.getTitleColor();
			}
			g.setColor(fg);
			// Overlap is checked only when the legend is enabled, and the first label always
			// passes that check.
			if ((labelX > lastX2 || j == 0 || !model.isLegendEnabled())
					&& text != null && text.trim().length() > 0) {
				drawText(g, text, labelX, labelY, size, 0, angle, false);
				if (style == 3 || style == 5) {
					g.drawLine(Math.round(x), y, Math.round(x), y + 3);
				}
				// Draw gridline if turned on
				if (gridX) {
					g.setColor(fg);
					// Draws a dotted line of 3-pixel dashes every 6 pixels, cutting the last dash
					// at the bottom edge. For example, a height of 10 starting at y 0 gives dashes
					// 0-3 and 6-9.
					for (int k = bounds.y; k < bounds.y + bounds.height; k
							+= 6) {
						g.drawLine(x, k, x, k + Math.min(3,
								bounds.y + bounds.height - k));
					}
				}

				lastX2 = labelX + rotated.width;
			}
		}
		// The style-6 clip, or any other, is replaced here by a large fixed rectangle.
		g.setClip(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);
	}

	/**
	 * Draws segments between consecutive points in data order, widened when the series width is
	 * above 1. For a selected series with no selected point, it also draws an offset dark edge
	 * line. With fewer than two points, nothing is drawn.
	 */
	protected void drawSeriesLine(Graphics g, int series, Color color,
			Rectangle bounds) {

		double[][] dataPoints = model.getSeriesData(series);
		for (int j = 0; dataPoints != null && j < dataPoints.length - 1; j++) {
			Point pt1 = toScreenPoint(dataPoints[j][0], dataPoints[j][1], bounds);
			Point pt2 = toScreenPoint(dataPoints[j + 1][0],
					dataPoints[j + 1][1], bounds);
			// A segment is drawn if either end lies inside bounds, if it runs from at or left of
			// the left edge to at or right of the right edge, or if it runs from top to bottom in
			// either direction. The non-short-circuit | evaluates every test.
			if (bounds.contains(pt1) | bounds.contains(pt2)
					| (pt1.x <= bounds.x && pt2.x >= bounds.x + bounds.width)
					| (pt1.y <= bounds.y && pt2.y >= bounds.y + bounds.height)
					| (pt1.y >= bounds.y + bounds.height && pt2.y <= bounds.y)) {
				g.setColor(color);
				g.drawLine(pt1.x, pt1.y, pt2.x, pt2.y);
				// Extra strokes alternate sides with a growing shift: width 4 adds shifts 1, -1
				// and 2. Lines with a slope magnitude up to 1 are shifted vertically and steeper
				// ones horizontally, so the stroke thickens across the line.
				if (model.getSeriesWidth(series) > 1) {
					int n = 1;
					double grad = 0;
					if (pt2.x - pt1.x != 0) {
						grad = Math.abs((double) (pt2.y - pt1.y)
										/ (double) (pt2.x - pt1.x));
					}
					// Thicken flat lines vertically
					for (int i = 2; i <= model.getSeriesWidth(series); i++) {
						int shift = (i / 2) * n;
						if (grad <= 1) {
							g.drawLine(pt1.x, pt1.y + shift, pt2.x, pt2.y + shift);
						} // Else thicken steep lines horizontally
						else {
							g.drawLine(pt1.x - shift, pt1.y, pt2.x - shift, pt2.y);
						}
						n = -n;
					}
				}
			}
			// This edge line is drawn outside the visibility test above, for every segment. Its
			// offset is width/2 + 1, always on the same side, in the series colour darkened twice;
			// for example, width 3 gives a 2-pixel offset.
			if (series == model.getSelectedSeries()
					&& model.getSelectedPoint() == -1) {
				int n = 1;
				double grad = 0;
				if (pt2.x - pt1.x != 0) {
					grad = Math.abs((double) (pt2.y - pt1.y) / (double) (pt2.x - pt1.x));
				}
				int shift = (model.getSeriesWidth(series) / 2 + 1) * n;
				g.setColor(darken(darken(color)));
				// Offset flat lines vertically
				if (grad <= 1) {
					g.drawLine(pt1.x, pt1.y + shift, pt2.x, pt2.y + shift);
				} // Else offset steep lines horizontally
				else {
					g.drawLine(pt1.x - shift, pt1.y, pt2.x - shift, pt2.y);
				}
			}
		}
	}

	/**
	 * Draws one marker centred at (xIn, yIn). It uses an image when the series resolves to a name
	 * with a positive image size, otherwise a circle, square or diamond chosen by getSeriesStyle.
	 * The clip is lifted while drawing and restored on both exit paths.
	 */
	protected void drawDataMarker(Graphics g, int series, int index,
			int xIn, int yIn, Color color) {
		int x = xIn;
		int y = yIn;

		Shape clip = g.getClip();
		g.setClip(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);
		// A marker is highlighted when this series is selected and either this point or no single
		// point is selected.
		boolean highlighted = series == model.getSelectedSeries()
				&& (model.getSelectedPoint() == index
				|| model.getSelectedPoint() == -1);

		// Name lookup falls back to the name for series -1 and then to the series label whenever
		// the earlier lookups give null.
		String name = model.getSeriesName(series);
		if (name == null) {
			name = model.getSeriesName(series);
		}
		if (name == null) {
			name = model.getSeriesName(-1);
		}
		if (name == null) {
			name = model.getSeriesLabel(series);
		}
		Dimension d = getImageSize(name);
		// An image that fails to load draws nothing, and no shape is drawn in its place.
		if (name != null && d.width > 0 && d.height > 0) {
			Image img = model.loadImage(name);
			if (img != null) {
				g.drawImage(img, x - d.width / 2, y - d.height / 2, model);
			}
		} else {
			// A point size of 0 means the default of 3 pixels; a negative size hides the marker.
			int size = model.getPointSize(series, index);
			if (size == 0) {
				size = 3;
			} else if (size < 0) {
				g.setClip(clip);
				return;
			}
			int style = model.getSeriesStyle(series);

			int width = 0;
			int height = 0;
			int[] xPoints;
			int[] yPoints;
			Color pointColor = model.getBackgroundColorValue();

			g.setColor(color);
			// Styles 0-2 are circles, 3-5 squares and 6-8 diamonds. In each group the first style
			// is an outline, the second is filled with the background colour and outlined, and the
			// third is filled with the series colour. Any other style value draws no shape.
			switch (style) {
			case 0:
			case 1:
			case 2:
				width = size;
				height = size;
				// Draw circle
				if (style == 0) {
					g.drawOval(x - width / 2, y - height / 2, width, height);
				} else if (style == 2) {
					if (width == 2) { // If 2 then fill round
						width++;
						height++;
					}
					g.fillOval(x - width / 2, y - height / 2, width, height);
				} else if (style == 1) {
					g.setColor(pointColor);
					g.fillOval(x - width / 2, y - height / 2, width + 1, height
							+ 1);
					g.setColor(color);
					g.drawOval(x - width / 2, y - height / 2, width, height);
				}
				// The highlight ring repeats the outline in the twice-darkened colour, one pixel
				// smaller for filled circles. Widths below 2 also get a single pixel so the point
				// stays visible.
				if (highlighted) {
					// Draw highlight circle
					g.setColor(darken(darken(color)));
					if (style == 2) {
						g.drawOval(x - width / 2, y - height / 2, width - 1,
								height - 1);
					} else {
						g.drawOval(x - width / 2, y - height / 2, width, height);
					}
					if (width == 0 || width == 1) { // Ensure tiny points show
						g.drawLine(x, y, x, y);
					}
				}
				break;

			case 3:
			case 4:
			case 5:
				width = size;
				height = size;
				// Draw outer square
				if (style == 3) {
					g.drawRect(x - width / 2, y - height / 2, width, height);
				} else if (style == 5) {
					g.fillRect(x - width / 2, y - height / 2, width + 1, height
							+ 1);
				} else if (style == 4) {
					g.setColor(pointColor);
					g.fillRect(x - width / 2, y - height / 2, width + 1, height
							+ 1);
					g.setColor(color);
					g.drawRect(x - width / 2, y - height / 2, width, height);
				}
				if (highlighted) {
					g.setColor(darken(darken(color)));
					// The highlight square is one pixel larger than the marker on every side.
					g.drawRect(x - width / 2 - 1, y - height / 2 - 1, width + 2, height
							+ 2);
				}
				break;

			case 6:
			case 7:
			case 8:
				width = size;
				height = size;
				// Vertices run top, right, bottom, left; for example, size 6 at (10,10) gives
				// (10,7), (13,10), (10,13), (7,10). The highlight moves each vertex one pixel
				// outward.
				xPoints = new int[4];
				xPoints[2] = x;
				xPoints[0] = x;
				xPoints[1] = x + width / 2;
				xPoints[3] = x - width / 2;
				yPoints = new int[4];
				yPoints[0] = y - height / 2;
				yPoints[2] = y + height / 2;
				yPoints[3] = y;
				yPoints[1] = y;

				if (style == 7) {
					g.setColor(pointColor);
					g.fillPolygon(xPoints, yPoints, 4);
				} else if (style == 8) {
					g.setColor(color);
					g.fillPolygon(xPoints, yPoints, 4);
				}
				// Draw outline
				g.setColor(color);
				g.drawPolygon(xPoints, yPoints, 4);
				if (highlighted) {
					xPoints[1]++;
					xPoints[3]--;
					yPoints[0]--;
					yPoints[2]++;
					g.setColor(darken(darken(color)));
					g.drawPolygon(xPoints, yPoints, 4);
				}
				break;
			}
		}
		g.setClip(clip);
	}

	/**
	 * Paints everything beneath and around the series in a fixed order, so later steps cover
	 * earlier ones. The order is: background, footer image, Y then X ticks and grid, percentage
	 * lines, range labels, border, zero axes with arrows, then point labels and X range labels.
	 */
	@Override
	protected void paintExtras(Graphics g, Axis axes, Rectangle bounds) {

		// Paint background
		Color bg = model.getBackgroundColorValue();
		Color innerGradient = model.getInnerGradientColor();
		g.setColor(bg);
		if (innerGradient != null) {
			// The gradient runs from the inner gradient colour at the bottom edge to the
			// background colour at the top; this branch casts g to Graphics2D.
			GradientPaint gp = new GradientPaint(0f, bounds.y + bounds.height, innerGradient, 0f,
					bounds.y, bg);
			((Graphics2D) g).setPaint(gp);
		} else {
			g.setColor(model.getBackgroundColorValue());
		}
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

		// Get the zero point
		Point zero = toScreenPoint(0, 0, bounds);

		// Paint image if applicable
		Dimension d = getImageSize(model.getFooter());
		// A footer name with a positive image size is loaded and stretched over the whole plot
		// area.
		if (model.getFooter() != null && d.height > 0 && d.width > 0) {
			Image img = model.loadImage(model.getFooter());
			if (img != null) {
				g.drawImage(img, bounds.x, bounds.y, bounds.width,
						bounds.height, model);
			}
		}

		// Paint range label line
		if (model.isAxisVisible(AXIS_LEFT) || model.isAxisVisible(AXIS_RIGHT)
				|| model.isYGridVisible()) {
			// Index AXIS_RIGHT makes paintAxisTicks handle Y values and AXIS_LEFT makes it handle
			// X values. Each call also draws the handles and axis titles, so those are drawn twice
			// when both calls happen.
			paintAxisTicks(g, bounds, AXIS_RIGHT);
		}
		// ..and domain label line
		if (model.isAxisVisible(AXIS_TOP) || model.isAxisVisible(AXIS_BOTTOM) || model.isXGridVisible()) {
			paintAxisTicks(g, bounds, AXIS_LEFT);
		}		
		// Vertical percentage grid lines
		if (model.getVerticalGridLines() != null) {
			paintPercentLines(g, bounds);
		}

		// Paint range labels
		Font rFont = lookupFont("rangeLabelFont");
		FontMetrics fmRangeLabel = fontMetrics(rFont);
		g.setFont(rFont);

		// Range labels come from three tables keyed alike: the text through formatRangeLabel, and
		// the value and colour by key. A label is drawn only when its value lies within the
		// visible Y range, checked for either axis direction. It gets a dashed line across the
		// whole plot.
		Enumeration keys = model.rangeLabelKeys.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String label = model.formatRangeLabel(key);
			Double value = (Double) model.rangeLabelValues.get(key);
			Color color = (Color) model.rangeLabelColors.get(key);
			if (value != null) {
				double domainValue = value.doubleValue();
				if ((domainValue >= model.getYAxisMin()
						&& domainValue <= model.getYAxisMax())
						|| (domainValue <= model.getYAxisMin()
						&& domainValue >= model.getYAxisMax())) {

					drawTickLabel(g, label, domainValue, color, bounds,
							fmRangeLabel, true, AXIS_RIGHT);
				}
			}
		}

		// The border and both zero axes are drawn after the grid and labels, so they sit on top of
		// them.
		g.setColor(model.getForegroundColorValue());
		// Draw border
		g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
		// Draw horizontal axis
		Color axColor = model.getXAxisColor();
		if (model.getXAxisColor() == null) {
			axColor = model.getForegroundColorValue().darker().darker();
		}
		g.setColor(axColor);

		// zero is the screen position of data (0,0). The X axis line is drawn through it only when
		// it falls inside bounds. Each end lying more than 20 pixels from zero gets a 7-by-3 pixel
		// arrowhead.
		if (model.isXAxisVisible()
				&& (zero.y >= bounds.y && zero.y <= bounds.y + bounds.height)) {
			g.drawLine(bounds.x, zero.y, bounds.x + bounds.width, zero.y);
			if (zero.x - bounds.x > 20) {
				g.drawLine(bounds.x, zero.y, bounds.x + 7, zero.y + 3);
				g.drawLine(bounds.x, zero.y, bounds.x + 7, zero.y - 3);
			}
			if (bounds.x + bounds.width - zero.x > 20) {
				g.drawLine(bounds.x + bounds.width, zero.y, bounds.x + bounds.width - 7,
						zero.y + 3);
				g.drawLine(bounds.x + bounds.width, zero.y, bounds.x + bounds.width - 7,
						zero.y - 3);
			}
		}

		// Draw vertical axis
		Color lineColor = model.getYAxisColor();
		if (model.getYAxisColor() == null) {
			lineColor = model.getForegroundColorValue().darker().darker();
		}
		// The Y axis follows the same rules: a line through zero's x when inside bounds, and
		// arrowheads at ends more than 20 pixels from zero.
		if (model.isYAxisVisible() && (zero.x >= bounds.x
				&& zero.x <= bounds.x + bounds.width)) {
			g.setColor(lineColor);
			g.drawLine(zero.x, bounds.y, zero.x, bounds.y + bounds.height);
			if (zero.y - bounds.y > 20) {
				g.drawLine(zero.x, bounds.y, zero.x + 3, bounds.y + 7);
				g.drawLine(zero.x, bounds.y, zero.x - 3, bounds.y + 7);
			}
			if (bounds.y + bounds.height - zero.y > 20) {
				g.drawLine(zero.x, bounds.y + bounds.height, zero.x + 3, bounds.y
						+ bounds.height - 7);
				g.drawLine(zero.x, bounds.y + bounds.height, zero.x - 3, bounds.y
						+ bounds.height - 7);
			}
		}

		// Paint plot labels
		paintPlotLabels(g, bounds);
		// Paint x range labels
		paintXRangeLabels(g, bounds);
	}

	// Paint the ticks, axis handles and axis labels.
	private void paintAxisTicks(Graphics g, Rectangle bounds, int index) {
		// Setup
		Font labelFont = lookupFont("rangeLabelFont");
		FontMetrics fMetrics = fontMetrics(labelFont);
		g.setFont(labelFont);

		// For Y values, the zero label is added only when the visible range straddles zero, and
		// both ends are always passed for labelling. Ticks then step outward from zero in
		// multiples of inc, upward and downward separately, so they line up with zero whatever the
		// axis ends are.
		if (index == AXIS_RIGHT) {
			// Add start point tick, etc
			String startValue = model.formatValue(1, 0);
			// Only do the start value if in the middle
			if (model.getYAxisMax() > 0 && model.getYAxisMin() < 0 || model.getYAxisMax() < 0 && model.getYAxisMin() > 0) {
				this.drawTickLabel(g, startValue, 0, null, bounds, fMetrics, false, AXIS_RIGHT);
			}
			this.drawTickLabel(g, model.formatValue(1, model.getYAxisMax()), model.getYAxisMax(), null, bounds, fMetrics, false, AXIS_RIGHT);
			this.drawTickLabel(g, model.formatValue(1, model.getYAxisMin()),model.getYAxisMin(), null, bounds, fMetrics, false, AXIS_RIGHT);
			// Calculate normal ticks together with edge ticks.
			double inc = computeTickStep(model.getYAxisMax() - model.getYAxisMin(), model.getYStep(), bounds.height, fMetrics, false);
			if (model.getYAxisMax() > model.getYAxisMin()) {
				// Add ticks from zero and up. Check because might cross zero in the middle.
				double startAt = Math.max(0, model.getYAxisMin() - (model.getYAxisMin() % inc));
				// Java's % keeps the dividend's sign, so min - min % inc rounds toward zero to a
				// multiple of inc. For example, min -7, max 23 and inc 5 give start 0 and labels
				// 5, 10, 15, 20 upward, then -5 downward, in addition to 0, -7 and 23.
				for (double tick = startAt; tick < model.getYAxisMax(); tick += inc) {
					// Only positive
					if (tick > 0 && tick > model.getYAxisMin()) {
						this.drawTickLabel(g, model.formatValue(1, tick), tick, null, bounds, fMetrics, false, AXIS_RIGHT);
					}
				}
				startAt = Math.min(0, model.getYAxisMax() - (model.getYAxisMax() % inc));
				for (double tick = startAt; tick > model.getYAxisMin(); tick -= inc) {
					// Only negative
					if (tick < 0 && tick < model.getYAxisMax()) {
						this.drawTickLabel(g, model.formatValue(1, tick), tick, null, bounds, fMetrics, false, AXIS_RIGHT);
					}
				}
			} // Other way
			else {
				// Add ticks from zero and DOWN. Check because might cross zero in the middle.
				double startAt = Math.min(0, model.getYAxisMin() - (model.getYAxisMin() % inc));
				// For a reversed Y axis (maximum below minimum), the same walk runs with the roles
				// of the two ends swapped.
				for (double tick = startAt; tick > model.getYAxisMax(); tick -= inc) {
					// Only negative
					if (tick < 0 && tick < model.getYAxisMin()) {
						this.drawTickLabel(g, model.formatValue(1, tick), tick, null, bounds, fMetrics, false, AXIS_RIGHT);
					}
				}
				startAt = Math.max(0, model.getYAxisMax() - (model.getYAxisMax() % inc));
				for (double tick = startAt; tick < model.getYAxisMin(); tick += inc) {
					// Only positive
					if (tick > 0 && tick > model.getYAxisMax()) {
						this.drawTickLabel(g, model.formatValue(1, tick), tick, null, bounds, fMetrics, false, AXIS_RIGHT);
					}
				}
			}
		} else if (index == AXIS_LEFT) {
			// X values use formatValue with first argument 0 where the Y branch uses 1. They
			// follow the same zero-aligned walk, with inc from computeTickStep sized by label
			// widths.
			String startValue = model.formatValue(0, 0);
			double max = model.getXAxisMax();
			double min = model.getXAxisMin();
			model.getXDecimals();
			// Only do the start value if in the middle
			if (max > 0 && min < 0 || max < 0 && min > 0) {
				this.drawTickLabel(g, startValue, 0, null, bounds, fMetrics, false, AXIS_LEFT);
			}
			this.drawTickLabel(g, model.formatValue(0, max), max, null, bounds, fMetrics, false, AXIS_LEFT);
			this.drawTickLabel(g, model.formatValue(0, min), min, null, bounds, fMetrics, false, AXIS_LEFT);
			// Compute a good interval
			double inc = computeTickStep(max - min, model.getXStep(), bounds.width, fMetrics, true);
			// Which direction?
			if (max >= min) {
				double startAt = Math.max(0, model.getXAxisMin() - (model.getXAxisMin() % inc));
				for (double tick = startAt; tick < max; tick += inc) {
					// Only positive
					if (tick > 0 && tick > min) {
						this.drawTickLabel(g, model.formatValue(0, tick), tick, null, bounds, fMetrics, false, AXIS_LEFT);
					}
				}
				startAt = Math.min(0, model.getXAxisMax() - (model.getXAxisMax() % inc));
				for (double tick = startAt; tick > min; tick -= inc) {
					// Only negative
					if (tick < 0 && tick < max) {
						this.drawTickLabel(g, model.formatValue(0, tick), tick, null, bounds, fMetrics, false, AXIS_LEFT);
					}
				}
				}// other way
			else {
				// Add ticks from zero and DOWN. Check because might cross zero in the middle.
				double startAt = Math.min(0, model.getXAxisMin() - (model.getXAxisMin() % inc));
				for (double tick = startAt; tick > max; tick -= inc) {
					// Only negative
					if (tick < 0 && tick < min) {
						this.drawTickLabel(g, model.formatValue(0, tick), tick, null, bounds, fMetrics, false, AXIS_LEFT);
					}
				}
				startAt = Math.max(0, model.getXAxisMax() - (model.getXAxisMax() % inc));
				for (double tick = startAt; tick < min; tick += inc) {
					// Only positive
					if (tick > 0 && tick > max) {
						this.drawTickLabel(g, model.formatValue(0, tick), tick, null, bounds, fMetrics, false, AXIS_LEFT);
					}
				}
			}
		}

		// Paint fixed axis handle for right axis
		if (model.isAxisFixed(AXIS_RIGHT)) {
			// A fixed right axis gets a grooved track 5 px right of the plot and a handle spanning
			// the visible part of the full Y range. For example, full 0..100, visible 20..60, and
			// height 200 at y 10 give fractions 0.6 and 0.2, so y1 is 90, y2 is 170, and the
			// handle is 80 px tall. A zero full range gives a zero-height handle at the bottom.
			int x = bounds.x + bounds.width + 5;
			int y = bounds.y;
			g.setColor(model.getBackground().darker());
			g.drawLine(x, y, x, y + bounds.height);
			g.setColor(model.getBackground().brighter());
			g.drawLine(x + 1, y, x + 1, y + bounds.height);

			double x1 = 0;
			double x2 = 0;
			double yMax = model.getYMax();
			double yMin = model.getYMin();
			if (yMax - yMin != 0) {
				x1 = (model.getYAxisMax() - yMin) / (yMax - yMin);
				x2 = (model.getYAxisMin() - yMin) / (yMax - yMin);
			}
			int y1 = (int) Math.round(y + bounds.height - x1 * bounds.height);
			int y2 = (int) Math.round(y + bounds.height - x2 * bounds.height);
			handleBounds[1].setBounds(x - 3, y1, 7, y2 - y1);

			drawBevel(g, Color.lightGray, x - 3, y1, 6, y2 - y1, false);
			g.setColor(Color.gray);
			g.drawLine(x - 2, y1 + 2, x + 2, y1 + 2);
			g.setColor(Color.white);
			g.drawLine(x - 2, y2 - 2, x + 2, y2 - 2);
		}

		// Paint fixed axis handle for bottom axis
		if (model.isAxisFixed(AXIS_BOTTOM)) {
			// A fixed bottom axis gets the same kind of track 4 px below the plot. Its handle runs
			// from the visible minimum's fraction of the full X range (x1pos) to the visible
			// maximum's (x2pos), with a grey mark near the minimum end and a white mark near the
			// maximum end.
			int x = bounds.x;
			int y = bounds.y + bounds.height + 4;
			g.setColor(model.getBackground().darker());
			g.drawLine(x, y, x + bounds.width, y);
			g.setColor(model.getBackground().brighter());
			g.drawLine(x, y + 1, x + bounds.width, y + 1);

			double x1 = 0;
			double x2 = 0;
			if (model.getXMax() - model.getXMin() != 0) {
				x1 = (model.getXAxisMax() - model.getXMin()) / (model.getXMax() - model.getXMin());
				x2 = (model.getXAxisMin() - model.getXMin()) / (model.getXMax() - model.getXMin());
			}
			int x1pos = (int) Math.round(x + x2 * bounds.width);
			int x2pos = (int) Math.round(x + x1 * bounds.width);
			handleBounds[3].setBounds(x1pos, y - 3, x2pos - x1pos, 7);
			drawBevel(g, Color.lightGray, x1pos, y - 3, x2pos - x1pos, 6, false);
			g.setColor(Color.gray);
			g.drawLine(x1pos + 2, y - 2, x1pos + 2, y + 2);
			g.setColor(Color.white);
			g.drawLine(x2pos - 2, y - 2, x2pos - 2, y + 2);
		}

		// Paint axis labels
		String[] labelNames = {"right", "left", "top", "bottom"};
		// Titles for all four sides come from translation keys, and a missing translation skips
		// that side. Each title goes outside that side's axis space, with the bottom one also
		// below the x labels. Level text has its baseline moved down by the ascent, so the
		// computed y is its top.
		Font aFont = lookupFont("rangeAxisLabelFont");
		FontMetrics fmAxisLabel = fontMetrics(aFont);
		g.setFont(aFont);
		g.setColor(model.getForeground());
		// Cycle the positions
		for (int i = 0; i < labelNames.length; i++) {
			String label = translate("rangeAxisLabel_" + labelNames[i]);
			if (label != null) {
				int angle = getIntValue("rangeAxisLabelAngle_" + labelNames[i]);
				Dimension size = getTextSize(label, fmAxisLabel);
				Dimension rotated = getRotatedSize(size, angle);

				int x = -100;
				int y = -100;
				Color color = model.getForeground();
				// Right axis
				if (labelNames[i].equals("right")) {
					x = bounds.x + bounds.width + getAxisSpace(AXIS_RIGHT, true) + 10;					
					y = bounds.y + bounds.height / 2 - rotated.height / 2;
					color = model.getAxisColor(AXIS_RIGHT);
				} else if (labelNames[i].equals("left")) {
					x = bounds.x - rotated.width - getAxisSpace(AXIS_LEFT, true) - 10;
					y = bounds.y + bounds.height / 2 - rotated.height / 2;
					color = model.getAxisColor(AXIS_LEFT);
				} // Top
				else if (labelNames[i].equals("top")) {
					x = bounds.x + bounds.width / 2 - rotated.width / 2;
					y = bounds.y - rotated.height - getAxisSpace(AXIS_TOP, true) - 5;
					color = model.getAxisColor(AXIS_TOP);
				} else if (labelNames[i].equals("bottom")) {
					x = bounds.x + bounds.width / 2 - rotated.width / 2;
					y = bounds.y + bounds.height + getAxisSpace(AXIS_BOTTOM, true) + 5 + getXLabelHeight();
					color = model.getAxisColor(AXIS_BOTTOM);
				}
				if (angle % 180 == 0) {
					y += fmAxisLabel.getAscent();
				}

				g.setColor(color);
				drawText(g, label, x, y, size, 0, angle, false);
			}
		}
	}

	/**
	 * Draws one tick. Index AXIS_LEFT treats value as an X value, with a vertical grid line and
	 * labels at top and bottom. AXIS_RIGHT treats it as a Y value, with a horizontal line and
	 * labels at left and right. drawVerticalLine forces the line; for Y it also switches to the
	 * dashed style and a single-side label.
	 */
	private void drawTickLabel(Graphics g,
			String label, double value,
			Color gridColor, Rectangle bounds, FontMetrics fontMetrics,
			boolean drawVerticalLine, int index) {
		if (index == AXIS_LEFT) {
			Point p = this.toScreenPoint(value, model.getYAxisMax(), bounds);
			// The vertical dotted line uses the given colour, or the grid colour when none is
			// given, and is drawn when the X grid is on or a line is forced.
			if (model.isXGridVisible() || drawVerticalLine) {
				if (gridColor != null) {
					g.setColor(gridColor);
				} else {
					g.setColor(model.getGridColor());
				}
				// Draw dotted line
				for (int i = bounds.y; i < bounds.y + bounds.height; i
						+= 6) {
					g.drawLine(p.x, i, p.x,
							i + Math.min(3, bounds.y + bounds.height - i));
				}
			}
			// Filter out the overcrowd
			Boolean drawLabel = true;
			// A label is dropped when its point lies within its own width, measured with a leading
			// minus, of either side. For example, plot x 50, width 300 and a 20 px string keep
			// labels only for x in (70, 330). Values exactly equal to the visible minimum or
			// maximum always keep their label.
			int stringSpace = fontMetrics.stringWidth("-" + label);
			drawLabel = p.x > (bounds.x + stringSpace) && p.x < (bounds.x + bounds.width
					- stringSpace);
			// Always draw labels at the axis ends
			drawLabel = drawLabel | value == model.getXAxisMin()
					| value == model.getXAxisMax();

			if (drawLabel) {
				if (model.isAxisVisible(AXIS_TOP)) {
					g.setColor(model.getAxisColor(AXIS_TOP));
					g.drawLine(p.x, p.y, p.x, p.y - 3);
					g.drawString(label,
							p.x - fontMetrics.stringWidth(label) / 2
							+ 1, p.y - 5);
				}
				if (model.isAxisVisible(AXIS_BOTTOM)) {
					g.setColor(model.getAxisColor(AXIS_BOTTOM));
					Point p2 = this.toScreenPoint(value, model.getYAxisMin(), bounds);
					// Top labels sit 5 px above the plot top. Labels under a fixed bottom axis
					// move down 8 px to clear its handle, with the baseline one font height below
					// the tick.
					if (model.isAxisFixed(AXIS_BOTTOM)) {
						p2.y += 8;
					}
					g.drawLine(p2.x, p2.y, p2.x, p2.y + 3);
					int labelHeight = p2.y + fontMetrics.getHeight();
					g.drawString(label,
							p2.x - fontMetrics.stringWidth(label)
							/ 2 + 1, labelHeight);
				}
			}
		} else if (index == AXIS_RIGHT) {
			Point p = this.toScreenPoint(model.getXAxisMin(), value,
					bounds);
			// The line colour falls back to the axis line colour. Forced lines are 9-pixel dashes
			// every 12 px; the ordinary Y grid is 3-pixel dots every 6 px in the axis line colour.
			Color gColor = gridColor;
			if (gColor == null) {
				gColor = model.getAxisLineColor();
			}
			if (drawVerticalLine) {
				g.setColor(gColor);

				for (int x = bounds.x; x < bounds.x + bounds.width; x += 12) {
					g.drawLine(x, p.y, x + Math.min(9,
							bounds.x + bounds.width - x), p.y);
				}
			} else if (model.isYGridVisible()) {
				g.setColor(model.getAxisLineColor());
				for (int x = bounds.x; x < bounds.x + bounds.width; x += 6) {
					g.drawLine(x, p.y, x + Math.min(3,
							bounds.x + bounds.width - x), p.y);
				}
			}

			Boolean drawLabel = true;
			// This is the vertical version of the crowding filter: the point must be more than one
			// ascent from the top and the bottom, unless it is an axis end.
			int stringHeight = fontMetrics.getAscent();
			drawLabel = p.y > bounds.y + stringHeight && p.y < bounds.y + bounds.height - stringHeight;
			// Always draw if max and min
			drawLabel = drawLabel | value == model.getYAxisMax()
					| value == model.getYAxisMin();
			if (drawLabel) {
				if (drawVerticalLine) {
					g.setColor(gColor);
					// Range labels go on the left when getThousandsMode equals AXIS_LEFT and on
					// the right otherwise, the same test getAxisSpace uses to widen a side for
					// them.
					if (model.getThousandsMode() == AXIS_LEFT) {
						g.drawLine(p.x, p.y, p.x - 3, p.y);
						int labelHeight = p.y + fontMetrics.getHeight()
								- fontMetrics.getAscent() + 1;
						g.drawString(label,
								p.x - fontMetrics.stringWidth(label) - 4,
								labelHeight);
					} else {
						Point p2 = this.toScreenPoint(model.getXAxisMax(), value,
								bounds);
						g.drawLine(p2.x, p2.y, p2.x + 3, p2.y);
						int labelHeight2 = p2.y + fontMetrics.getHeight()
								- fontMetrics.getAscent() + 1;
						int x2 = p2.x + 6;
						// Right-side labels move 6 more pixels out when the right axis is fixed,
						// clearing its handle.
						if (model.isAxisFixed(AXIS_RIGHT)) {
							x2 += 6;
						}
						g.drawString(label, x2,
								labelHeight2);

					}
				} else {
					// Ordinary Y ticks are drawn on each visible side in that side's axis colour.
					// Labels end 4 px left of the left tick or start 6 px right of the right one.
					if (model.isAxisVisible(AXIS_LEFT)) {
						g.setColor(model.getAxisColor(AXIS_LEFT));
						g.drawLine(p.x, p.y, p.x - 3, p.y);
						int labelHeight = p.y + fontMetrics.getHeight()
								- fontMetrics.getAscent() + 1;
						g.drawString(label,
								p.x - fontMetrics.stringWidth(label) - 4,
								labelHeight);
					}
					if (model.isAxisVisible(AXIS_RIGHT)) {
						g.setColor(model.getAxisColor(AXIS_RIGHT));
						Point p2 = this.toScreenPoint(model.getXAxisMax(), value,
								bounds);
						g.drawLine(p2.x, p2.y, p2.x + 3, p2.y);
						int labelHeight2 = p2.y + fontMetrics.getHeight()
								- fontMetrics.getAscent() + 1;
						int x2 = p2.x + 6;
						if (model.isAxisFixed(AXIS_RIGHT)) {
							x2 += 6;
						}
						g.drawString(label, x2,
								labelHeight2);

					}
				}
			}
		}
	}

	/**
	 * Draws the middle, above and below texts of one series' points, using label positions 0, 1
	 * and 2 of buildLabelText, for points inside bounds. The clip is lifted so text may extend
	 * past the plot, then restored.
	 */
	private void paintSeriesLabels(Graphics g, int series, Rectangle bounds,
			Rectangle graphBounds) {

		// Ensure big enough to paint all
		Shape clip = g.getClip();
		g.setClip(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);

		double[][] dataPoints = model.getSeriesData(series);
		for (int j = 0; dataPoints != null && j < dataPoints.length; j++) {
			Point pt1 = toScreenPoint(dataPoints[j][0], dataPoints[j][1], bounds);
			// Only paint points within bounds
			Boolean paint = pt1.y >= bounds.y && pt1.y <= bounds.y + bounds.height;
			paint &= pt1.x >= bounds.x && pt1.x <= bounds.x + bounds.width + 1;
			if (paint) {
				// Color and font
				Color color = model.getSeriesLegendColor(series);
				if (color == null) {
					color = model.getForeground();
				}
				g.setColor(color);
				// The per-series font is used unless the lookup returns the very same object as
				// the canvas font (a reference comparison). In that case the shared series label
				// font applies.
				Font font = lookupFont("seriesLabelFont_" + series);
				if (font == model.getFont()) {
					font = lookupFont("seriesLabelFont");
				}
				g.setFont(font);

				// Draw any middle
				String middle = buildLabelText(series, j, 0);
				// Middle text is centred on the point. Above text sits 3 px above the marker and
				// below text starts under it, both offset by half the point size.
				if (middle.length() > 0) {
					Dimension size = getTextSize(middle,
							g.getFontMetrics());
					drawText(g, middle, pt1.x - size.width / 2
							+ 1, pt1.y + size.height / 2, size, 0, 0, false);
				}

				// Draw any above
				String above = buildLabelText(series, j, 1);
				// The size is floored at 1, so a negative, hidden marker size does not pull the
				// text onto the point.
				int pointSize = Math.max(1, model.getPointSize(series, j));
				if (above.length() > 0) {
					Dimension size = getTextSize(above,
							g.getFontMetrics());
					drawText(g, above, pt1.x - size.width / 2
							+ 1, pt1.y - pointSize / 2 - 3, size, 0, 0, false);
				}

				// Draw any below
				String below = buildLabelText(series, j, 2);
				if (below.length() > 0) {
					Dimension size = getTextSize(below,
							g.getFontMetrics());
					drawText(g, below, pt1.x - size.width / 2
							+ 1, pt1.y + size.height + pointSize / 2, size, 0,
							0, false);
				}
			}
		}

		// Reset clip
		g.setClip(clip);
	}

	// Draw % lines
	private void paintPercentLines(Graphics g, Rectangle bounds) {
		Font rFont = lookupFont("rangeLabelFont");
		FontMetrics fmRangeLabel = fontMetrics(rFont);
		g.setFont(rFont);

		double[] gridLines = model.getVerticalGridLines();
		for (int i = 0; i < gridLines.length; i++) {
			// Only entries in (0, 100] are used, as percentages of the full X range rather than
			// the visible one: with full X 0..200, 25 maps to 50. Each becomes a forced vertical
			// line in its own colour with an empty label, so only the line and any tick marks
			// appear.
			if (gridLines[i] > 0 && gridLines[i] <= 100) {
				String label = "";
				double domainValue = model.getXMin() + ((model.getXMax() - model.getXMin()) / 100d
						* gridLines[i]);
				drawTickLabel(g, label, domainValue, model.getVerticalGridLineColor(i), bounds,
						fmRangeLabel, true, AXIS_LEFT);
			}
		}
	}

	/**
	 * Decides whether hover tooltips apply, meaning box style or any label source configured for
	 * position 4, and draws them. hoverPoint is passed as the series and hoverSeries as the point
	 * index. When both are set, one tooltip is drawn. A focusable canvas with hoverSeries -1 gets
	 * one tooltip for each point of the series. The method returns true in those two cases.
	 */
	@Override
	protected boolean paintFloatingLabel(Graphics g, Rectangle forSeries) {
		// Horizontal bar charts
		Boolean floatingLabel = model.isBoxStyle();
		// XY values labels
		floatingLabel |= model.isValueLabelsXAt(-1)
				&& model.getValueLabelStyle() == 4;
		floatingLabel |= model.isValueLabelsYAt(-1)
				&& model.getValueLabelStyle() == 4;
		// Selectable series
		floatingLabel |= model.isSeriesSelectable() && model.getLegendSize()
				== 4;

		int x = model.hoverPoint;
		int y = model.hoverSeries;

		// When y is -1, this test guarantees x is at least 0, so getSeriesData(x) below receives a
		// real series index.
		if (floatingLabel && (x > -1 || y > -1)) {
			// Set up passed series only
			Font labelFont = lookupFont("floatingLabelFont");
			FontMetrics fMetrics = fontMetrics(labelFont);
			g.setFont(labelFont);
			// Just this label
			if (x >= 0 && y >= 0) {
				String text = this.buildLabelText(x, y, 4);
				drawFloatingText(g, text, forSeries, y, x, labelFont,
						fMetrics);
				return true;
			}
			// One series label, but hotspot everywhere
			if (model.isFocusable() && y == -1) {
				for (int i = 0; i < model.getSeriesData(x).length; i++) {
					String text = this.buildLabelText(x, i, 4);
					drawFloatingText(g, text, forSeries, i, x, labelFont,
							fMetrics);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws one tooltip above a point inside bounds. It is centred over the marker, kept 3 px
	 * inside the canvas horizontally and within it vertically, on a pale box bordered in the
	 * darkened series colour. Empty text, or a point outside bounds, draws nothing.
	 */
	@Override
	protected void drawFloatingText(Graphics g, String s, Rectangle bounds,
			int index, int x, Font labelFont, FontMetrics fMetrics) {
		// Top left position for text
		if (s == null || s.equals("")) {
			return;
		}

		double[][] dataPoints = model.getSeriesData(x);
		Point pt = toScreenPoint(dataPoints[index][0], dataPoints[index][1], bounds);
		// Only paint points within bounds
		Boolean paint = pt.x >= bounds.x && pt.x <= bounds.x + bounds.width;
		paint &= pt.y >= bounds.y && pt.y <= bounds.y + bounds.height;
		if (!paint) {
			return;
		}

		// Dimension of multiline string
		Dimension r = getTextSize(s, fMetrics);
		// Size of markers
		int s1 = Math.max(1, model.getPointSize(x, index));
		// Position
		pt.x -= r.width / 2;
		// The tooltip is shifted up by half its height plus half the marker. Clamping example:
		// canvas width 400, text 80 wide, and a point at x 380 give 340, then min(340, 317) = 317.
		pt.y -= r.height / 2 + s1 / 2;
		pt.x = Math.max(pt.x, 3);
		pt.x = Math.min(pt.x, model.getSize().width - r.width - 3);
		pt.y = Math.max(pt.y, fMetrics.getAscent());
		pt.y = Math.min(pt.y, model.getSize().height - r.height + fMetrics.getAscent() - 1);

		// Draw background
		final int PADDING = 2;
		int height = fMetrics.getHeight();
		int descent = fMetrics.getDescent();
		g.setColor(new Color(255, 255, 231));
		g.fillRect(pt.x - PADDING, pt.y - height
				+ descent * 2 - PADDING,
				r.width + PADDING * 2 + 1, r.height);
		// Draw border
		g.setColor(darken(model.getDefaultSeriesColor(x)));
		g.drawRect(pt.x - PADDING - 1, pt.y - height
				+ descent * 2 - PADDING - 1,
				r.width + PADDING * 2 + 1, r.height + 1);
		// Draw text		
		g.setColor(Color.black);
		drawText(g, s, pt.x, pt.y, r, model.getLabelAlignment(), 0,
				false);
	}

	// Builds the label text of a point for the given label position
	protected String buildLabelText(int series, int index, int position) {

		// Checks
		if (series < 0 || series >= getWidth() || index < 0 || index >= model.getSeriesData(series).length) {
			// Out-of-range series or point indices give an empty string, which both callers here
			// treat as no label.
			return "";
		}

		// Common data
		int style = model.getTickCount();
		int legendSize = model.getLegendSize();
		boolean ySeries = model.isBoxStyle() && (style == position
				|| style == 5 && position == 4);
		boolean select = model.isSeriesSelectable()
				&& legendSize == position;
		boolean xAbove = model.isValueLabelsXAt(series)
				&& model.getValueLabelStyle() == position;
		boolean yAbove = model.isValueLabelsYAt(series)
				&& model.getValueLabelStyle() == position;

		// Common separator
		String sep = model.getLabelSeparator();
		// Without a configured separator, position 3 uses " : " and every other position ":"; the
		// callers here pass 0, 1, 2 and 4.
		if (sep == null) {
			sep = position == AXIS_BOTTOM ? " : " : ":";
		}

		// Assemble
		String name = "";
		// Series name
		if (select) {
			String s = model.getSeriesNameAt(series);
			if (s != null) {
				name += s;
				// A separator follows a part only when another part comes after it and the part
				// does not end in a newline, so a trailing newline splits parts onto lines
				// instead. For example, name "A" with X and Y values gives "A", ":", the formatted
				// X, " , " and the formatted Y.
				if (!s.endsWith("\n") && (ySeries && model.getPointLabel(series, index) != null
						|| xAbove || yAbove)) {
					name += sep;
				}
			}
		}
		// Hot spot label
		if (ySeries) {
			String s = model.getPointLabel(series, index);
			if (s != null) {
				name += s;
				if (!s.endsWith("\n") && (xAbove || yAbove)) {
					name += sep;
				}
			}
		}
		// X value
		if (xAbove) {
			// Prefix and postfix use the per-series translation key first, then the shared key;
			// null adds nothing.
			String prefix = translate("XValueLabelPrefix_" + series);
			if (prefix == null) {
				prefix = translate("XValueLabelPrefix");
			}
			String postfix = translate("XValueLabelPostfix_" + series);
			if (postfix == null) {
				postfix = translate("XValueLabelPostfix");
			}
			String s = model.formatDecimals(model.getSeriesData(series)[index][0],
					model.getValueDecimalsX(series));
			if (prefix != null) {
				s = prefix + s;
			}
			if (postfix != null) {
				s = s + postfix;
			}
			name += s;
			if (yAbove) {
				name += " , ";
			}
		}
		// Y value		
		if (yAbove) {
			String prefix = translate("YValueLabelPrefix_" + series);
			if (prefix == null) {
				prefix = translate("YValueLabelPrefix");
			}
			String postfix = translate("YValueLabelPostfix_" + series);
			if (postfix == null) {
				postfix = translate("YValueLabelPostfix");
			}
			String s = model.formatDecimals(model.getSeriesData(series)[index][1],
					model.getValueDecimalsY(series));
			if (prefix != null) {
				s = prefix + s;
			}
			if (postfix != null) {
				s = s + postfix;
			}
			name += s;
		}

		return name;
	}	
	
	/**
	 * Picks a tick spacing for a range of the given length across the given pixels. The tick count
	 * is at most as many labels as fit, capped by any user tick count and by the decimals shown.
	 * The spacing is then rounded up to 1, 2, 2.5 or 5 times a power of ten, or grown from a
	 * forced step. vertical is true for the X axis, where label widths decide the space.
	 */
	private double computeTickStep(double length, double step, int pixels,
			FontMetrics fontMetrics, boolean vertical) {

		final double[] INTS = new double[]{1, 2, 2.5, 5};

		// A zero-length range returns the absolute visible maximum of the matching axis.
		if (length == 0) {
			if (vertical) {
				return Math.abs(model.getXAxisMax());
			}
			return Math.abs(model.getYAxisMax());
		}
		int maxTicks = 0;
		int minLabelSpace = 0;
		if (vertical) {
			String max = model.formatValue(0, model.getXAxisMax());
			String min = model.formatValue(0, model.getXAxisMin());
			minLabelSpace = Math.max(fontMetrics.stringWidth(max),
					fontMetrics.stringWidth(min));
			minLabelSpace += 4; // Padding
		} else {
			minLabelSpace = fontMetrics.getHeight() + 4;
		}
		// For example, 200 px of height with a 12 px font gives 16 px per label and round(12.5) =
		// 13 ticks.
		maxTicks = (int) Math.round((double) pixels / minLabelSpace);
		// Decimal limit		
		int decimalTicks;
		if (vertical) {
			// Force user number	
			if (model.getXAxisCount() != -1) {
				maxTicks = Math.min(model.getXAxisCount(), maxTicks);
			}
			// Steps possible with the number of decimals
			decimalTicks = (int) Math.round(Math.abs(model.getXAxisMax()
					- model.getXAxisMin()) * Math.pow(10, model.getXDecimals()));
		} else {
			// Force user number		
			if (model.getYAxisCount() != -1) {
				maxTicks = Math.min(model.getYAxisCount(), maxTicks);
			}
			// Steps possible with the number of decimals
			decimalTicks = (int) Math.round(Math.abs(model.getYAxisMax()
					- model.getYAxisMin()) * Math.pow(10, model.getYDecimals()));
		}
		// The decimalTicks + 1 cap keeps steps no finer than the last shown decimal: a range of 30
		// with 0 decimals allows at most 31 ticks. At least one tick is always kept.
		maxTicks = Math.max(1, Math.min(maxTicks, decimalTicks + 1));
		// Avoid crowding
		double inc, tStep;
		tStep = 0;
		// With range 30 and 13 ticks, inc is about 2.31, and the automatic search below returns
		// 2.5.
		inc = Math.abs(length / maxTicks);
		// Step forced?
		if (step > 0) {
			// A forced step smaller than inc is multiplied by 1, 2, 2.5 or 5 times growing powers
			// of ten until it reaches inc, and the product carries over between rounds. For
			// example, step 1 with inc 3 gives 5, and with inc 7 gives 10 on the second round.
			tStep = step;
			double mult = 1;
			while (tStep < inc) {
				for (int i = 0; i < INTS.length; i++) {
					if (INTS[i] * mult * tStep >= inc) {
						tStep = INTS[i] * mult * tStep;
						break;
					}
				}
				mult *= 10;
			}
		} else {
			// Get smallest good
			tStep = inc;
			// Automatic mode takes the smallest value of 1, 2, 2.5 or 5 times a power of ten,
			// starting from 1e-11, that is at least inc. Once the search passes 1e14, the raw inc
			// is kept.
			Boolean done = false;
			double m = 10.0;
			while (!done && m * 1e-12 < 1E14) {
				for (int i = 0; i < INTS.length; i++) {
					if (INTS[i] * m * 1e-12 >= inc) {
						tStep = INTS[i] * m * 1e-12;
						done = true;
						break;
					}
				}
				m *= 10;
			}
		}
		return tStep;
	}	
	
	/**
	 * Shows an 8 px bevelled button with a short horizontal bar near the top-left corner whenever
	 * any visible limit differs from its full data limit; it looks pressed while zoomDragging.
	 * handleZoomMouse hit-tests the same spot, with x and y strictly between 8 and 17 px from the
	 * corner.
	 */
	void paintZoomResetButton(Graphics g, Rectangle bounds) {

		if (model.getXMax() != model.getXAxisMax()
				| model.getXMin() != model.getXAxisMin()
				| model.getYMax() != model.getYAxisMax()
				| model.getYMin() != model.getYAxisMin()) {
			int x = bounds.x + 8;
			int y = bounds.y + 8;
			drawBevel(g, Color.lightGray, x, y, 8, 8, zoomDragging);
			g.setColor(Color.black);
			g.drawLine(x + 3, y + 4, x + 5, y + 4);
		}
	}

	/**
	 * Draws the dotted selection outline one pixel at a time, every other pixel along each side;
	 * the colour is set even when there is no selection.
	 */
	void paintSelection(Graphics g) {
		g.setColor(model.getForeground());
		if (selectionRect == null) {
			return;
		}

		// Horizontal lines
		boolean on = true;
		for (int i = selectionRect.x; i < selectionRect.x
				+ selectionRect.width; i++) {
			if (on) {
				g.drawLine(i, selectionRect.y, i, selectionRect.y);
				g.drawLine(i, selectionRect.y + selectionRect.height, i,
						selectionRect.y + selectionRect.height);
			}
			on = !on;
		}

		// Vertical
		on = true;
		for (int i = selectionRect.y; i < selectionRect.y
				+ selectionRect.height; i++) {
			if (on) {
				g.drawLine(selectionRect.x, i, selectionRect.x, i);
				g.drawLine(selectionRect.x + selectionRect.width, i, selectionRect.x
						+ selectionRect.width, i);
			}
			on = !on;
		}
	}

	// Compute spacing around graph for various parts
	private int getAxisSpace(int axis, boolean includeLine) {
		// Side indexes are clamped to 0-3. A visible left or right axis reserves the width of the
		// wider formatted full Y minimum or maximum, and a visible top or bottom axis reserves the
		// font height less 5. With includeLine, the side chosen by getThousandsMode may widen to
		// the longest range label. Fixed right or bottom axes add 6 for the handle, and 4 is
		// always added; for example, values 24 and 30 px wide give 34.
		int index = Math.min(3, Math.max(0, axis));
		FontMetrics fMetrics = fontMetrics(lookupFont("rangeLabelFont"));
		int space = 0;
		if (model.isAxisVisible(index)) {
			// Horizontal axis, add value
			if (index == AXIS_RIGHT || index == AXIS_LEFT) {
				int sizeUpper = fMetrics.stringWidth(model.formatValue(1, model.getYMax()));
				int sizeLower = fMetrics.stringWidth(model.formatValue(1, model.getYMin()));
				space = Math.max(sizeLower, sizeUpper);
			}
			// Pure vertical axis
			if (index == AXIS_TOP || index == AXIS_BOTTOM) {
				space += fMetrics.getHeight() - 5;
			}
		}
		// Extra space for range labels on the side they are drawn
		if (includeLine && (index == AXIS_RIGHT || index == AXIS_LEFT) && model.getThousandsMode() == index) {
			int max = 0;
			Enumeration keys = model.rangeLabelKeys.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String label = model.formatRangeLabel(key);
				if (label != null && label.length() > 0) {
					max = Math.max(max, fMetrics.stringWidth(label));
				}
			}
			space = Math.max(max, space);
		}
		// Fixed axis handles
		if (index == AXIS_RIGHT || index == AXIS_BOTTOM) {
			if (model.isAxisFixed(index)) {
				space += 6;
			}
		}

		return space + 4; // Breathing space
	}

	/**
	 * Returns the height of the tallest rotated label under the plot. Candidates are point labels
	 * in box style with getTickCount 3 or 5, and X label names in legend styles 3 or 5. The angle
	 * and metrics of whichever label is tallest decide whether the max descent is subtracted.
	 */
	private int getXLabelHeight() {
		int height = 0;
		int angle = getIntValue("plotLabelAngle");
		FontMetrics maxfm = fontMetrics(lookupFont("plotLabelFont"));
		FontMetrics fm = maxfm;

		if (model.isBoxStyle()) {
			if (model.getTickCount() == 3 || model.getTickCount() == 5) {
				for (int j = 0; j < getWidth(); j++) {
					String[] labels = model.getPointLabels(j);
					for (int i = 0; i < labels.length; i++) {
						Dimension size = getTextSize(labels[i], maxfm);
						Dimension rotated = getRotatedSize(size, angle);
						height = Math.max(rotated.height, height);
					}
				}
			}
		}

		int xRangeStyle = model.getLegendStyle();
		if (model.getXLabelNames() != null && (xRangeStyle == 3
				|| xRangeStyle == 5)) {
			int rangeAngle = getIntValue("xrangelabelangle");
			FontMetrics rfm = fontMetrics(lookupFont("xrangelabelfont"));
			String[] labels = model.getXLabelNames();
			for (int i = 0; i < labels.length; i++) {
				Dimension size = getTextSize(labels[i], rfm);
				Dimension rotated = getRotatedSize(size, rangeAngle);
				if (rotated.height > height) {
					height = rotated.height;
					angle = rangeAngle;
					fm = rfm;
				}
			}
		}
		// Unrotated text does not need its descent
		if (angle % 180 == 0) {
			height -= fm.getMaxDescent();
		}

		return height;
	}

	/**
	 * Maps data values to pixels. With a LinearScale axis, both coordinates scale linearly over
	 * the visible range, with y inverted. For example, visible X 0..10 in x 50, width 200 puts 5
	 * at 150, and visible Y 0..100 in y 20, height 100 puts 25 at 95. Otherwise, x scales over the
	 * full X range inside plotBounds (truncated), and y uses the axis's current range for index 0.
	 */
	Point toScreenPoint(double xIn, double yIn, Rectangle graphBounds) {
		// Null bounds give (-1, -1). A missing plotBounds gives Integer.MIN_VALUE coordinates,
		// which fall outside every bounds test in this class.
		if (graphBounds == null) {
			return new Point(-1, -1);
		}

		int x;
		int y;
		Axis axes = model.getAxis();

		// normal two axes
		if (axes instanceof LinearScale) {
			double xPosition = (xIn - model.getXAxisMin()) / (model.getXAxisMax() - model.getXAxisMin());
			x = (int) Math.round(graphBounds.x + graphBounds.width * xPosition);
			double yPosition = (yIn - model.getYAxisMin()) / (model.getYAxisMax() - model.getYAxisMin());
			y = (int) Math.round(graphBounds.y + graphBounds.height - graphBounds.height * yPosition);
		} else {
			if (plotBounds == null) {
				return new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
			}
			x = (int) (plotBounds.width * (xIn - model.getXMin()) /
					(model.getXMax() - model.getXMin())) + plotBounds.x;
			double s = (yIn - axes.getCurrentMin(0)) / (axes.getCurrentMax(0) - axes.getCurrentMin(0));
			y = (int) Math.round(graphBounds.y + graphBounds.height - graphBounds.height * s);
		}

		return new Point(x, y);
	}

	@Override
	protected Point toPoint(int x, int series) {
		// x is the point index within the series. The mapping uses graphBounds, so the result
		// depends on the last layout.
		double[][] dataPoints = model.getSeriesData(series);
		return toScreenPoint(dataPoints[x][0], dataPoints[x][1], graphBounds);
	}

	/**
	 * Handles rubber-band zoom. A press records the start point or hits the reset button, drags
	 * grow selectionRect, and release converts the selection into new visible X and Y ranges.
	 * Double-click timing is measured against the field lastClickTime.
	 */
	void handleZoomMouse(AWTEvent e) {
		// Don't if dragging margins or axes
		if (this.marginDragIndex != -1 || this.draggingFirstEdge || this.draggingSecondEdge || this.draggingBody) {
			return;
		}
		int x = ((MouseEvent) e).getX();
		int y = ((MouseEvent) e).getY();
		long doubleClickTime = System.currentTimeMillis() - lastClickTime;
		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			pressX = x;
			pressY = y;
			// Drag point if pressed on drag handle
			boolean dragDot = false;
			// Check if moving or double clicking on zoom start point
			dragDot = model.getXMax() != model.getXAxisMax();
			dragDot |= model.getXMin() != model.getXAxisMin();
			dragDot |= model.getYMax() != model.getYAxisMax();
			dragDot |= model.getYMin() != model.getYAxisMin();
			// The reset button hit test applies only when zoomed, the same condition under which
			// paintZoomResetButton draws it.
			dragDot &= x > graphBounds.x + 8 && x < graphBounds.x + 17;
			dragDot &= y > graphBounds.y + 8 && y < graphBounds.y + 17;
			// Zoom out on the reset button
			if (dragDot) {
				// Zooms out by 10% of the full range on each axis, shared between the ends in
				// proportion to how far each end is from its full limit. For example, full 0..100
				// and visible 20..90 give deltas 10 and 20, so the maximum gains 3.33 and the
				// minimum loses 6.67, giving 13.33..93.33.
				double xMaxDelta = Math.abs(model.getXMax() - model.getXAxisMax());
				double xMinDelta = Math.abs(model.getXMin() - model.getXAxisMin());
				if (xMaxDelta > 0 | xMinDelta > 0) {
					double start = .1 * (model.getXMax() - model.getXMin());
					double maxUpdate = start * xMaxDelta / (xMaxDelta + xMinDelta);
					model.setXAxisMax(model.getXAxisMax() + maxUpdate);
					model.setXAxisMin(model.getXAxisMin()
							- (start - maxUpdate));
				}
				double yMaxDelta = Math.abs(model.getYMax() - model.getYAxisMax());
				double yMinDelta = Math.abs(model.getYMin() - model.getYAxisMin());
				if (yMaxDelta > 0 | yMinDelta > 0) {
					double start = .1 * (model.getYMax() - model.getYMin());
					double maxUpdate = start * yMaxDelta / (yMaxDelta + yMinDelta);
					model.setYAxisMax(model.getYAxisMax() + maxUpdate);
					model.setYAxisMin(model.getYAxisMin()
							- (start - maxUpdate));
				}
				zoomDragging = true;
			} // Recover to whole graph if double click
			else if (doubleClickTime < 350) {
				// A second press within 350 ms restores the full range on both axes.
				model.setXAxisMax(model.getXMax());
				model.setXAxisMin(model.getXMin());
				model.setYAxisMax(model.getYMax());
				model.setYAxisMin(model.getYMin());
			}
			model.repaint();
			break;
		
		case MouseEvent.MOUSE_RELEASED:
			// A release less than 100 ms after the last click does not zoom. Otherwise, the
			// selection grows by one pixel on each side before conversion.
			pressX = -1;
			pressY = -1;
			// Make sure user was dragging not double clicking
			if (doubleClickTime > 100 && null != selectionRect) {
				// Set the min/max real values of the axes
				Rectangle rect = new Rectangle(
						selectionRect.x - 1, selectionRect.y - 1,
						selectionRect.width + 2, selectionRect.height + 2);

				// X axis				
				double left = rect.x - graphBounds.x;
				// The gaps from each graph edge become fractions trimmed off the current visible
				// range. For example, graph x 0, width 200, visible 0..100 and an expanded
				// rectangle from 49 to 151 give a left gap of 49, so the minimum becomes 24.5, and
				// a right gap of 49, so the maximum becomes 75.5. A span below a thousandth of the
				// full range leaves that axis unchanged.
				double right = graphBounds.x + graphBounds.width - rect.x - rect.width;
				double xRatioMin = left / graphBounds.width;
				double xRatioWidth = right / graphBounds.width;
				double xMin = model.getXAxisMin() + xRatioMin * (model.getXAxisMax() - model.getXAxisMin());
				double xWidth = model.getXAxisMax() - xRatioWidth * (model.getXAxisMax() - model.getXAxisMin());
				// Set if at least 1/1000 of range
				if (Math.abs(xWidth - xMin) >= Math.abs(model.getXMax() - model.getXMin()) / 1000) {
					model.setXAxisMin(xMin);
					model.setXAxisMax(xWidth);
				}
				// Same for Y axis
				double bottom = graphBounds.y + graphBounds.height - rect.y - rect.height;
				// For Y, the bottom gap raises the minimum and the top gap lowers the maximum,
				// because screen y grows downward.
				double top = rect.y - graphBounds.y;
				double yRatioMin = bottom / graphBounds.height;
				double yRatioWidth = top / graphBounds.height;
				double yMin = model.getYAxisMin() + yRatioMin * (model.getYAxisMax() - model.getYAxisMin());
				double yWidth = model.getYAxisMax() - yRatioWidth * (model.getYAxisMax() - model.getYAxisMin());
				// Set if at least 1/1000 of range
				if (Math.abs(yWidth - yMin) >= Math.abs(model.getYMax() - model.getYMin()) / 1000) {
					model.setYAxisMin(yMin);
					model.setYAxisMax(yWidth);
				}
			}
			selectionRect = null;
			zoomDragging = false;
			model.repaint();
			break;
		
		case MouseEvent.MOUSE_DRAGGED:

			// Both the press point and the current point are clamped one pixel inside graphBounds,
			// so the selection stays within the plot. A press on the reset button blocks selection
			// until release.
			if (!zoomDragging && pressX >= 0 && pressY >= 0) {

				// Clamp the press point
				int x1 = Math.max(graphBounds.x + 1, pressX);
				int y1 = Math.max(graphBounds.y + 1, pressY);
				// Maximum
				x1 = Math.min(graphBounds.x + graphBounds.width - 1, x1);
				y1 = Math.min(graphBounds.y + graphBounds.height - 1, y1);
				// Clamp the current point
				int x2 = Math.max(graphBounds.x + 1, x);
				int y2 = Math.max(graphBounds.y + 1, y);
				// Maximum
				x2 = Math.min(graphBounds.x + graphBounds.width - 1, x2);
				y2 = Math.min(graphBounds.y + graphBounds.height - 1, y2);

				// Build the selection rect
				selectionRect = new Rectangle();
				selectionRect.x = Math.min(x1, x2);
				selectionRect.y = Math.min(y1, y2);
				selectionRect.width = Math.abs(x1 - x2);
				selectionRect.height = Math.abs(y1 - y2);

				// Selections thinner than 3 px in either direction are dropped, so a plain click
				// does not zoom.
				if (selectionRect.width < 3 || selectionRect.height < 3) {
					selectionRect = null;
				}
				model.repaint();
			}
			break;
		
		default:
			break;
		}

	}

	// Axis dragging/zooming
	void handleAxisDragMouse(AWTEvent e) {
		// Handles
		boolean onBody = false;
		boolean onFirstEdge = false;
		boolean onSecondEdge = false;
		int index = -1;
		int x = ((MouseEvent) e).getX();
		int y = ((MouseEvent) e).getY();
		// Hit-tests the two handles recorded by paintAxisTicks. The right-edge handle yields index
		// AXIS_BOTTOM (Y range), with its top strip as first edge and its bottom strip as second.
		// The bottom handle yields AXIS_RIGHT (X range), with its right strip as first edge and
		// its left strip as second. An edge counts only together with the body and gives a resize
		// cursor; the body alone gives a hand cursor.
		Rectangle handle = handleBounds[AXIS_RIGHT];

		// Right axis handle?
		if (model.isAxisFixed(AXIS_RIGHT) && handle != null) {
			onBody = x >= handle.x && x <= handle.x + handle.width;
			onBody &= y >= handle.y - 3 && y <= handle.y + handle.height + 1;
			onFirstEdge = y >= handle.y - 1 && y <= handle.y + 3;
			onFirstEdge &= x >= handle.x && x <= handle.x + handle.width;
			onSecondEdge = y >= handle.y + handle.height - 3 && y <= handle.y + handle.height + 1;
			onSecondEdge &= x >= handle.x && x <= handle.x + handle.width;
			if (onBody || onFirstEdge || onSecondEdge) {
				index = AXIS_BOTTOM;
			}
		}
		// Bottom axis handle?
		if (index == -1 && model.isAxisFixed(AXIS_BOTTOM) && handle != null) {
			handle = handleBounds[AXIS_BOTTOM];
			onBody = y >= handle.y && y <= handle.y + handle.height;
			onBody &= x >= handle.x - 1 && x <= handle.x + handle.width + 1;
			onSecondEdge = x >= handle.x - 1 && x <= handle.x + 2;
			onSecondEdge &= y >= handle.y && y <= handle.y + handle.height;
			onFirstEdge = x >= handle.x + handle.width - 3 && x <= handle.x + handle.width + 1;
			onFirstEdge &= y >= handle.y && y <= handle.y + handle.height;
			if (onBody || onFirstEdge || onSecondEdge) {
				index = AXIS_RIGHT;
			}
		}

		// Set the cursor
		if ((onFirstEdge || onSecondEdge) && onBody) {
			if (index == AXIS_BOTTOM) {
				model.setCursorValue(northResizeCursor);
			} else if (index == AXIS_RIGHT) {
				model.setCursorValue(eastResizeCursor);
			}
		} else if (onBody) {
			model.setCursorValue(handCursor);
		}
		// Do the dragging
		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			// The flags are set even when nothing was hit, which clears any previous drag. A
			// double click on a handle body restores that axis's full range.
			draggingFirstEdge = onFirstEdge && onBody;
			draggingSecondEdge = onSecondEdge && onBody;
			draggingBody = onBody && !onFirstEdge && !onSecondEdge;
			dragAxis = index;
			dragOrigin = ((MouseEvent) e).getY();
			if (dragAxis == AXIS_RIGHT) {
				dragOrigin = ((MouseEvent) e).getX();
			}
			long doubleClickTime = System.currentTimeMillis() - lastClickTime;
			// Reset
			if ((onBody && !onFirstEdge && !onSecondEdge) && doubleClickTime < 350) {
				if (index == AXIS_BOTTOM) {
					model.setYAxisMax(model.getYMax());
					model.setYAxisMin(model.getYMin());
				} else if (index == AXIS_RIGHT) {
					model.setXAxisMax(model.getXMax());
					model.setXAxisMin(model.getXMin());
				}
			}
			model.repaint();
			break;
		
		case MouseEvent.MOUSE_RELEASED:
			draggingBody = false;
			draggingSecondEdge = false;
			draggingFirstEdge = false;
			model.repaint();
			break;
		
		case MouseEvent.MOUSE_DRAGGED:
			// Current position along the dragged axis
			int v = ((MouseEvent) e).getY();
			if (dragAxis == AXIS_RIGHT) {
				v = ((MouseEvent) e).getX();
			}
			Rectangle bounds = graphBounds;
			if (dragAxis == AXIS_BOTTOM) {
				if (draggingFirstEdge) {
					// v is the mouse position along the dragged handle. Edge drags on the Y handle
					// turn it into a fraction of the full range measured from the bottom; the
					// first edge sets the Y maximum and the second the minimum. For example, top
					// 10, height 200 and v 60 give 0.75.
					int height = bounds.y;
					// Position of move as ratio of total
					double ratio = 1.0 - (v - height) / (double) bounds.height;
					model.setCursorValue(northResizeCursor);
					zoomAxis(AXIS_BOTTOM, ratio, 0);
				} else if (draggingSecondEdge) {
					int height = bounds.y;
					double ratio = 1.0 - (v - height) / (double) bounds.height;
					model.setCursorValue(northResizeCursor);
					zoomAxis(AXIS_BOTTOM, 0, ratio);
				} else if (draggingBody) {
					model.setCursorValue(handCursor);
					// Body drags pan by the movement since the last event as a fraction of the
					// height, with upward movement positive. For example, 20 px up on a 200 px
					// plot pans by 0.1 of the full range.
					double ratio = (double) (dragOrigin - v) / (double) bounds.height;
					panAxis(AXIS_BOTTOM, ratio);
					dragOrigin = v;
				}
			} else if (dragAxis == AXIS_RIGHT) {
				if (draggingFirstEdge) {
					int width = bounds.x;
					// The X handle measures fractions from the left edge, and rightward movement
					// pans positively.
					double ratio = (v - width) / (double) bounds.width;
					model.setCursorValue(eastResizeCursor);
					zoomAxis(AXIS_RIGHT, ratio, 0);
				} else if (draggingSecondEdge) {
					int width = bounds.x;
					double ratio = (v - width) / (double) bounds.width;
					model.setCursorValue(eastResizeCursor);
					zoomAxis(AXIS_RIGHT, 0, ratio);
				} else if (draggingBody) {
					model.setCursorValue(handCursor);
					double ratio = (double) (v - dragOrigin) / (double) bounds.width;
					panAxis(AXIS_RIGHT, ratio);
					dragOrigin = v;
				}
			}
			model.repaint();
			break;
		
		default:
			break;
		}
	}

	// Handle margin dragging
	void handleMarginDragMouse(AWTEvent e) {
		// Current graph edges
		int top = 0;
		int left = 0;
		int right = 0;
		int bottom = 0;
		if (graphBounds != null) {
			// Edges of the data area in component pixels, with any inherited offset removed from
			// the left and bottom; all stay 0 before the first layout.
			top = graphBounds.y;
			left = graphBounds.x - (offsetEnabled ? offset.x : 0);
			right = graphBounds.x + graphBounds.width;
			bottom = graphBounds.y + graphBounds.height - (offsetEnabled ? offset.y : 0);
		}

		long doubleClickTime = System.currentTimeMillis() - lastClickTime;
		int x = ((MouseEvent) e).getX();
		int y = ((MouseEvent) e).getY();
		Insets insets = model.getInsets();
		switch (e.getID()) {
		
		case MouseEvent.MOUSE_PRESSED:
			pressX = x;
			pressY = y;
			// A double click on a margin edge sets that inset to -1, handing it back to the
			// computed margin in layoutPlot.
			if (marginDragIndex >= 0 && doubleClickTime < 350) {
				switch (marginDragIndex) {
				case 0:
					insets.left = -1;
					break;
				case 1:
					insets.right = -1;
					break;
				case 2:
					insets.top = -1;
					break;
				case 3:
					insets.bottom = -1;
					break;
				}
			}
			break;
		
		// Edges are tested top, left, bottom, right, and the first match wins. Each needs
		// isInsetSet for that side and uses a band of about 4 px around the edge.
		case MouseEvent.MOUSE_MOVED:
			// Top		
			if (model.isInsetSet(2) && x >= left && x <= right && y >= top - 1 && y <= top + 3) {
				model.setCursorValue(northResizeCursor2);
				marginDragIndex = AXIS_TOP;
			} // Left
			else if (model.isInsetSet(0) && x >= left - 1 && x <= left + 3 && y >= top && y <= bottom) {
				model.setCursorValue(eastResizeCursor2);
				marginDragIndex = AXIS_LEFT;
			} // Bottom
			else if (model.isInsetSet(3) && x >= left && x <= right && y >= bottom - 3 && y <= bottom + 1) {
				model.setCursorValue(northResizeCursor2);
				marginDragIndex = AXIS_BOTTOM;
			} // Right
			else if (model.isInsetSet(1) && x >= right - 3 && x <= right + 1 && y >= top && y <= bottom) {
				model.setCursorValue(eastResizeCursor2);
				marginDragIndex = AXIS_RIGHT;
			} else {
				marginDragIndex = -1;
			}
			break;
		
		case MouseEvent.MOUSE_DRAGGED:

			int xOffset = 0;
			int yOffset = 0;
			if (this.offsetEnabled) {
				xOffset = offset.x;
				yOffset = offset.y;
			}
			if (marginDragIndex >= 0) {
				Dimension size = model.getSize();
				switch (marginDragIndex) {
				case AXIS_LEFT:
					// Each inset becomes the mouse distance from that side of the canvas, at least
					// 0, adjusted by any offset. It is then limited against the current graph
					// bounds, so the dragged edge stays at least 5 px short of the opposite side.
					insets.left = Math.max(0, x) + xOffset;
					if (graphBounds != null) {
						insets.left = Math.min(insets.left, graphBounds.x
								+ graphBounds.width - 5);
					}
					model.setCursorValue(eastResizeCursor2);
					break;
				
				case AXIS_RIGHT:
					insets.right = Math.max(size.width - x, 0);
					if (graphBounds != null) {
						insets.right = Math.min(insets.right, size.width
								- graphBounds.x - 5);
					}
					model.setCursorValue(eastResizeCursor2);
					break;
				
				case AXIS_TOP:
					insets.top = Math.max(y, 0);
					if (graphBounds != null) {
						insets.top = Math.min(insets.top, graphBounds.y
								+ graphBounds.height - 5);
					}
					model.setCursorValue(northResizeCursor2);
					break;
				
				case AXIS_BOTTOM:
					insets.bottom = Math.max(size.height - y, 0) - yOffset;
					if (graphBounds != null) {
						insets.bottom = Math.min(insets.bottom, size.height
								- graphBounds.y - 5);
					}
					model.setCursorValue(northResizeCursor2);
					break;
				
				default:
					break;
				}
				model.repaint();
			}
			break;
		
		default:
			break;
		}
		// Insets are written back on every event, whether or not they changed.
		model.setInsets(insets.top, insets.left, insets.bottom, insets.right);
	}

	/**
	 * Zoom axis based on incoming values with float of [0-1] for start/end.
	 *
	 */
	private void zoomAxis(int axis, double start, double end) {

		// AXIS_RIGHT zooms the X range and AXIS_BOTTOM the Y range. A non-zero start sets the
		// visible maximum at that fraction of the full range, and a non-zero end sets the visible
		// minimum, so a fraction of exactly 0 changes nothing. A new value is taken only if it
		// stays on the correct side of the other end, and is then clamped to the full limit. For
		// example, with full 0..100 and visible minimum 20, start 0.5 sets the maximum to 50, 0.1
		// is ignored, and 1.2 becomes 100.
		if (axis == AXIS_RIGHT) {
			if (start != 0) {
				// Restrict max > min
				double value = model.getXMin() + start
						* (model.getXMax() - model.getXMin());
				if (model.getXMax() >= model.getXMin()) {
					if (value > model.getXAxisMin()) {
						model.setXAxisMax(value);
					}
					// Avoid going too far
					model.setXAxisMax(Math.min(model.getXAxisMax(),
							model.getXMax()));
				} else if (model.getXMax() < model.getXMin()) {
					if (value < model.getXAxisMin()) {
						model.setXAxisMax(value);
					}
					// Avoid going too far
					model.setXAxisMax(Math.max(model.getXAxisMax(),
							model.getXMax()));
				}
			}
			if (end != 0) {
				double value = model.getXMin() + end
						* (model.getXMax() - model.getXMin());
				if (model.getXMax() >= model.getXMin()) {
					if (value < model.getXAxisMax()) {
						model.setXAxisMin(value);
					}
					// Avoid going too far
					model.setXAxisMin(Math.max(model.getXAxisMin(),
							model.getXMin()));
				} else if (model.getXMax() < model.getXMin()) {
					if (value > model.getXAxisMax()) {
						model.setXAxisMin(value);
					}
					// Avoid going too far
					model.setXAxisMin(Math.min(model.getXAxisMin(),
							model.getXMin()));
				}
			}
		} else if (axis == AXIS_BOTTOM) {
			// The Y range follows the same rules, using the full Y limits.
			if (start != 0) {
				// Restrict max > min
				double value = model.getYMin() + start
						* (model.getYMax() - model.getYMin());
				if (model.getYMax() >= model.getYMin()) {
					if (value > model.getYAxisMin()) {
						model.setYAxisMax(value);
					}
					// Avoid going too far
					model.setYAxisMax(Math.min(model.getYAxisMax(),
							model.getYMax()));
				} else if (model.getYMax() < model.getYMin()) {
					if (value < model.getYAxisMin()) {
						model.setYAxisMax(value);
					}
					// Avoid going too far
					model.setYAxisMax(Math.max(model.getYAxisMax(),
							model.getYMax()));
				}
			}
			if (end != 0) {
				double value = model.getYMin() + end
						* (model.getYMax() - model.getYMin());
				if (model.getYMax() >= model.getYMin()) {
					if (value < model.getYAxisMax()) {
						model.setYAxisMin(value);
					}
					// Avoid going too far
					model.setYAxisMin(Math.max(model.getYAxisMin(),
							model.getYMin()));
				} else if (model.getYMax() < model.getYMin()) {
					if (value > model.getYAxisMax()) {
						model.setYAxisMin(value);
					}
					// Avoid going too far
					model.setYAxisMin(Math.min(model.getYAxisMin(),
							model.getYMin()));
				}
			}
		}
	}

	/**
	 * Shifts both visible ends by size times the full span, cut short so the window stays inside
	 * the full range. For example, full 0..100, visible 70..90 and size 0.2 give a diff of 20, cut
	 * to 10, for 80..100. Visible 5..25 with size -0.1 is cut to -5, for 0..20. Reversed ranges
	 * use the mirrored tests.
	 */
	private void panAxis(int axis, double size) {

		if (axis == AXIS_RIGHT) {
			// Allow pan but restrict to bounds
			double diff = size * (model.getXMax() - model.getXMin());
			if (model.getXMax() >= model.getXMin()) {
				if (diff >= 0) {
					diff = Math.min(model.getXMax() - model.getXAxisMax(), diff);
				} else if (model.getXAxisMin() + diff < model.getXMin()) {
					diff = model.getXMin() - model.getXAxisMin();
				}
			} else if (model.getXMax() < model.getXMin()) {
				if (diff <= 0) {
					diff = Math.max(model.getXMax() - model.getXAxisMax(), diff);
				} else if (model.getXAxisMin() + diff > model.getXMin()) {
					diff = model.getXMin() - model.getXAxisMin();
				}
			}
			// Update
			model.setXAxisMax(model.getXAxisMax() + diff);
			model.setXAxisMin(model.getXAxisMin() + diff);
		} else if (axis == AXIS_BOTTOM) {
			// Allow pan but restrict to bounds
			double diff = size * (model.getYMax() - model.getYMin());
			if (model.getYMax() >= model.getYMin()) {
				if (diff >= 0) {
					diff = Math.min(model.getYMax() - model.getYAxisMax(), diff);
				} else if (model.getYAxisMin() + diff < model.getYMin()) {
					diff = model.getYMin() - model.getYAxisMin();
				}
			} else if (model.getYMax() < model.getYMin()) {
				if (diff <= 0) {
					diff = Math.max(model.getYMax() - model.getYAxisMax(), diff);
				} else if (model.getYAxisMin() + diff > model.getYMin()) {
					diff = model.getYMin() - model.getYAxisMin();
				}
			}
			// Update
			model.setYAxisMax(model.getYAxisMax() + diff);
			model.setYAxisMin(model.getYAxisMin() + diff);
		}
	}

	/**
	 * Tells whether points of the given series show a floating label.
	 */
	@Override
	public boolean hasFloatingLabel(int pt) {
		// Returns true when any label source for series pt uses the tooltip position 4. The
		// sources are X or Y value labels with value label style 4, box style set with
		// getTickCount 4 or 5, and selectable series with getLegendSize 4.
		int tips = model.getValueLabelStyle();
		int seriesAlso = model.getTickCount();
		int slices = model.getLegendSize();
		boolean itemlabels = model.isValueLabelsXAt(pt) || model.isValueLabelsYAt(pt);
		boolean focus =  itemlabels && tips == 4;
		focus |= model.isBoxStyleSet() && (seriesAlso == 4 || seriesAlso == 5);
		focus |= model.isSeriesSelectable() && slices == 4;
		return focus;
	}

}
