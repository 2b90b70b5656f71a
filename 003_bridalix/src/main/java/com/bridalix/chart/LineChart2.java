package com.bridalix.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 The <code>LineChart2</code> class draws line charts, with per-series
 settings for line widths, dash patterns, markers, labels, filling,
 grouping and stacking.
 */
public class LineChart2 extends Chart {

	/** Use no point shape */
	public static final int SHAPE_NONE = 0;
	/** Use a square to render the points */
	public static final int SHAPE_SQUARE = 1;
	/** Use a circle to render the points */
	public static final int SHAPE_CIRCLE = 2;
	/** Use a triangle to render the points */
	public static final int SHAPE_TRIANGLE = 3;
	/** Use a diamond to render the points */
	public static final int SHAPE_DIAMOND = 4;
	/** Use a cross to render the points */
	public static final int SHAPE_CROSS = 5;
	/** Use a plus to render the points */
	public static final int SHAPE_PLUS = 6;
	/** Use a star to render the points */
	public static final int SHAPE_STAR = 7;
	/** Use custom drawing code to render the points */
	public static final int SHAPE_CUSTOM = 8;

	/** Align clusters at left side */
	public static final int ALIGN_LEFT = 0;
	/** Align clusters at right side */
	public static final int ALIGN_RIGHT = 1;

	public static final int STACK_ABSOLUTE = 0;
	public static final int STACK_PERCENT = 1;

	private boolean interactive;
	private int[] lineWidths;
	private double[] scales;
	private boolean[] seriesVisible;
	private float[][] dashPatterns;
	private int[] markerSizes;
	private boolean stacked;
	private int stackMode;
	private boolean[][] pointMask;
	private boolean[] seriesHidden;
	private int[] seriesGroups;
	private int[] seriesOffsets;
	private boolean[] seriesEnabled;
	private boolean[] seriesFilled;
	private String defaultLabel;
	private String[] seriesLabels;
	private String[][] pointLabels;
	private boolean autoScaled;

	private boolean animated;

	int[][] connections;
	Color[] seriesColors;
	Color[] fillColors;

	public LineChart2() {
		this(1, 5, 100);
	}

	/**
	 Simple constructor.
	 */
	public LineChart2(int nSeries, int nPoints, double max) {
		this(nSeries, nPoints, max, 0);
	}

	/**
	 Creates a line chart with the given number of series and points
	 and the given value range.
	 */
	public LineChart2(int nSeries, int nPoints, double max, double min) {
		super(nPoints);

		axis = new Axis(this);
		legendSettings = new LegendSettings();

		legend = new Legend(this);
		renderer = new BarChart2(this);

		chartType = "line";

		// Automatic repainting stays off until the end of the constructor, so the setters called
		// below each run without repainting a chart whose arrays are still being filled in.
		setAutoRepaint(false);
		pointMask = new boolean[nSeries][nPoints];
		seriesHidden = new boolean[nSeries];
		seriesGroups = new int[nSeries];
		seriesOffsets = new int[nSeries];
		seriesOffsets = new int[nSeries];
		seriesEnabled = new boolean[nSeries];
		seriesVisible = new boolean[nSeries];
		lineWidths = new int[nSeries];
		markerSizes = new int[nSeries];
		scales = new double[nSeries];
		dashPatterns = new float[nSeries][];
		// Per-series defaults are offset 6, enabled, visible, line width 2 and scale 1.0.
		// updateInternals gives series it adds the same values, so keep the two places in step.
		for (int i = 0; i < seriesOffsets.length; i++) {
			seriesOffsets[i] = 6;
			seriesEnabled[i] = true;
			seriesVisible[i] = true;
			lineWidths[i] = 2;
			scales[i] = 1.0;
		}
		pointLabels = new String[nSeries][nPoints];
		seriesLabels = new String[nSeries];
		seriesFilled = new boolean[nSeries];
		connections = null;
		seriesColors = null;

		setSeriesCount(nSeries);
		setRange(0, max);
		setLowerRange(0, min);
		setColors(null);
		lineStyle = 1;
		pointStyle = 2;
		displayStyle = 3;
		interactive = false;
		showValueLines = true;
		autoScaled = true;
		setAutoRepaint(true);
	}

	/**
	 Resets the chart back to its default state, including the
	 connections, series colors and fill colors.
	 */
	@Override
	public void reset() {
		super.reset();
		lineStyle = 1;
		pointStyle = 2;
		displayStyle = 3;
		interactive = false;
		showValueLines = true;
		connections = null;
		seriesColors = null;
		fillColors = null;
	}

	/**
	 Returns labels for the legend. The labels from the legend settings
	 are used if there are any, otherwise the chart's own labels.
	 @see LegendSettings
	 @see #getSeriesLabel
	 */
	@Override
	public String[] getLegendLabels() {
		String[] labels = legendSettings.getLabels();
		if (labels != null)
			return labels;
		return getDefaultLegendLabels();
	}

	/**
	 Returns highest maximum needed for the axis.
	 When using stack mode this function will return
	 sum of rows as maximum value.
	 */
	@Override
	protected double getRangeMaximum(int axis) {
		if (stacked) {
			// A stacked axis must reach the largest column total. For example, values 3, 4 and -2
			// at one point give 7, which is more than any single value.
			return Math.max(super.getRangeMaximum(axis), getMaxValue(-2));
		} else
			return super.getRangeMaximum(axis);
	}

	@Override
	public double getMaxValue(int axis) {
		// Only an axis below -1 with stacking on takes the stacked-total path; -1 and above use
		// the superclass maximum.
		if (axis < -1 && stacked) {
			// Largest sum of the positive values of all series at one point
			double max = 0, sum;
			DataPoint point;
			int xserie, groups = getSampleCount(), row;

			for (row = 0; row < groups; row++) {
				sum = 0;
				for (xserie = 0; xserie < getSeriesCount(); xserie++) {
					point = getDataPoint(xserie, row);
					// Null, NaN, zero and negative values add nothing, so a point with none of
					// them sums to 0 and the result is never below 0.
					if (point != null && point.value != null && !point.value.isNaN() && point.value > 0) {
						sum += point.value;
					}
				}
				max = Math.max(max, sum);
			}
			return max;
		} else {
			return super.getMaxValue(axis);
		}
	}

	/**
	 Assigns a new color set to the chart.
	 When a <code>null</code> argument is passed to this method,
	 it will assign the default color set to the chart.
	 */
	@Override
	public void setColors(Color[] newColors) {
		super.setColors(newColors);
		if (newColors == null) {
			// Only the default color set gets this replacement at index 2; a passed-in set is kept
			// as given.
			setColor(2, new Color(132, 255, 198));

		}
		repaintChart();
	}

	/**
	 Converts a value on the first value axis to a pixel position.
	 */
	public int valueToPixel(double value) {
		return axis.valueToPixel(0, value, getChartBounds());
	}

	/**
	 Returns points center coordinates.
	 @param group Point group
	 @param serie serie in group
	 @return the center point in pixels, or <code>null</code> if it isn't known.
	 */
	public Point pointAt(int group, int serie) {
		try {
			// The constructor sets renderer to a BarChart2, which this cast relies on. pointCoords
			// is indexed [group][serie] and holds x then y. Unknown indexes or coordinates not
			// computed yet land in the catch and give null.
			int px = ((BarChart2) renderer).pointCoords[group][serie][0];
			int py = ((BarChart2) renderer).pointCoords[group][serie][1];
			// Only x is shifted back by the chart area's left edge, and only when
			// offsetByChartArea is set; y is returned as stored.
			px = px - (offsetByChartArea ? renderer.chartArea.x : 0);

			return new Point(px, py);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 Determines whether the chart is interactive or not.
	 Default <code>false</code>.
	 <blockquote><pre>
	 chart.setInteractive(true);
	 </pre></blockquote>
	 */
	public void setInteractive(boolean interactive) {
		if (this.interactive != interactive) {
			this.interactive = interactive;
			needsRepaint = true;

			repaintChart();
		}
	}

	/**
	 Returns <code>true</code> if the graph is interactive; false
	 otherwise.
	 @see #setInteractive
	 */
	public boolean isInteractive() {
		return interactive;
	}

	/**
	 Sets multiple series on top of each other when set to <code>true</code>
	 */
	public void setStacked(boolean stacked) {
		if (this.stacked != stacked) {
			this.stacked = stacked;
			needsRepaint = true;
			// Stacking changes the axis maximum (see getRangeMaximum), so layout is redone and not
			// just the drawing.
			needsLayout = true;
			repaintChart();
		}
	}

	/**
	 Returns if the chart uses stacked multiple series or not.
	 */
	public boolean isStacked() {
		return stacked;
	}

	/**
	 Set width of all lines
	 @see #setLineWidth(int, int)
	 */
	public void setAllLineWidths(int width) {
		setLineWidth(-1, width);
	}

	/**
	 Set width on line using an integer.
	 If the serie is negative, all line widths will be changed.
	 */
	public void setLineWidth(int serie, int width) {
		// A negative serie sets every series. An index at or past the count changes nothing but
		// still triggers a repaint.
		if (serie >= 0 && serie < lineWidths.length) {
			lineWidths[serie] = width;
		} else if (serie < 0) {
			for (int i = 0; i < lineWidths.length; i++) {
				lineWidths[i] = width;
			}
		}
		needsRepaint = true;
		repaintChart();
	}

	/**
	 Returns the line width of the first serie.
	 */
	public int getDefaultLineWidth() {
		return getLineWidth(0);
	}

	/**
	 Returns line width for a serie.
	 */
	public int getLineWidth(int serie) {
		if (serie >= 0 && serie < lineWidths.length) {
			return lineWidths[serie];
		}
		// An out-of-range index falls back to the first series; with no series this throws.
		return lineWidths[0];
	}

	/**
	 Set marker size
	 */
	public void setMarkerSize(int serie, int size) {
		if (serie >= 0 && serie < markerSizes.length) {
			markerSizes[serie] = size;
		} else if (serie < 0) {
			for (int i = 0; i < markerSizes.length; i++) {
				markerSizes[i] = size;
			}
		}
		needsRepaint = true;
		repaintChart();
	}

	/**
	 Returns size of markers
	 @see #setMarkerSize(int, int)
	 */
	public int getMarkerSize(int serie) {
		if (serie >= 0 && serie < markerSizes.length) {
			return markerSizes[serie];
		}
		return markerSizes[0];
	}

	/**
	 Sets scale for marker size
	 @see #setMarkerSize(int, int)
	 */
	public void setScale(int serie, double scale) {
		if (serie >= 0 && serie < scales.length) {
			scales[serie] = scale;
		} else if (serie < 0) {
			for (int i = 0; i < scales.length; i++) {
				scales[i] = scale;
			}
		}
		needsRepaint = true;
		repaintChart();
	}

	/**
	 Returns scale for marker sizes
	 @see #setScale(int, double)
	 */
	public double getScale(int serie) {
		if (serie >= 0 && serie < lineWidths.length) {
			return scales[serie];
		}
		return scales[0];
	}

	public void setSeriesVisible(int serie, boolean visible) {
		if (serie >= 0) {
			if (seriesVisible[serie] != visible) {
				seriesVisible[serie] = visible;
				needsRepaint = true;
				repaintChart();
			}
		} else if (serie < 0) {
			for (int i = 0; i < seriesVisible.length; i++) {
				seriesVisible[i] = visible;
			}
			needsRepaint = true;
			repaintChart();
		}
	}

	public boolean isSeriesVisible(int serie) {
		return seriesVisible[serie];
	}

	/**
	 Sets dash pattern of a lines.
	 <blockquote><pre>
	 // Makes all lines to appear as dashed lines
	 float[] pattern = {10, 10, 5, 10};
	 setDashPattern(-1, pattern);
	 </pre></blockquote>
	 */
	public void setDashPattern(int serie, float[] pattern) {
		// Negative entries are stored as their absolute value, and an odd length gets one extra
		// slot, e.g. {10, 5, 3} becomes {10, 5, 3, 3}. A null or empty pattern throws.
		int length = pattern.length % 2 == 0 ? pattern.length : pattern.length + 1;
		if (serie >= 0 && serie < dashPatterns.length) {
			dashPatterns[serie] = new float[length];
			for (int i = 0; i < pattern.length; i++) {
				dashPatterns[serie][i] = Math.abs(pattern[i]);
			}
			// An odd pattern repeats its last entry to make the length even
			if (dashPatterns[serie][length - 1] == 0)
				dashPatterns[serie][length - 1] = dashPatterns[serie][length - 2];
		} else if (serie < 0) {
			for (int i = 0; i < dashPatterns.length; i++) {
				dashPatterns[i] = new float[length];
				for (int j = 0; j < pattern.length; j++) {
					dashPatterns[i][j] = Math.abs(pattern[j]);
				}
				// An odd pattern repeats its last entry to make the length even
				if (dashPatterns[i][length - 1] == 0)
					dashPatterns[i][length - 1] = dashPatterns[i][length - 2];
			}
		}
		needsRepaint = true;
		repaintChart();
	}

	/**
	 Returns dash pattern of a line.
	 @see #setDashPattern(int, float[])
	 */
	public float[] getDashPattern(int serie) {
		if (dashPatterns == null || dashPatterns.length == 0) {
			// A series that was never given a pattern returns null here, not {0}; {0} comes only
			// when there are no series.
			return new float[]{0};
		}

		if (serie >= 0 && serie < dashPatterns.length) {
			return dashPatterns[serie];
		} else {
			return dashPatterns[0];
		}
	}

	public void setStackMode(int mode) {
		// The mode is stored as given; layout is redone as for setStacked.
		stackMode = mode;
		needsRepaint = true;
		needsLayout = true;
		repaintChart();
	}

	public int getStackMode() {
		return stackMode;
	}

	public void setAllPointsVisible(boolean flag) {
		for (int i = 0; i < pointMask.length; i++) {
			// seriesHidden holds the whole-series flag that isSeriesPointsVisible returns; it is
			// set to the same value as every point flag.
			seriesHidden[i] = flag;
			for (int j = 0; j < pointMask[i].length; j++) {
				pointMask[i][j] = flag;
			}
		}
		needsRepaint = true;
		repaintChart();
	}

	public void setSeriesPointsVisible(int serie, boolean flag) {
		try {
			// A negative or too-large index is reported as IllegalArgumentException, thrown before
			// any flag changes.
			seriesHidden[serie] = flag;
			for (int i = 0; i < pointMask[serie].length; i++) {
				pointMask[serie][i] = flag;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Invalid series: " + serie);
		}
		needsRepaint = true;
		repaintChart();
	}

	public void setPointVisible(int serie, int index, boolean flag) {
		try {
			pointMask[serie][index] = flag;
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Invalid series or index: " + serie + ", " + index);
		}
		needsRepaint = true;
		repaintChart();
	}

	/**
	 Returns the points flag of a whole serie.
	 @see #setSeriesPointsVisible(int, boolean)
	 */
	@Override
	public boolean isSeriesPointsVisible(int serie) {
		try {
			return seriesHidden[serie];
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Invalid serie: , " + serie);
		}
	}

	/**
	 Returns true if a point is visible in a serie
	 */
	public boolean isPointVisible(int serie, int index) {
		// Indexes past the end read as not visible instead of throwing; a negative index still
		// throws.
		if (pointMask == null || serie >= pointMask.length || index >= pointMask[serie].length)
			return false;
		return pointMask[serie][index];
	}

	/**
	 Sets the same grouping and offset on all series.
	 @see #setSeriesGrouping(int, int, int)
	 */
	public void setAllSeriesGrouping(int groups, int offset) {
		for (int i = 0; i < seriesGroups.length; i++) {
			setSeriesGrouping(i, groups, offset);
		}
	}

	public void setSeriesGrouping(int serie, int groups, int offset) {
		// Negative offsets are clamped to 0, while groups is stored as given.
		seriesOffsets[serie] = Math.max(0, offset);
		seriesGroups[serie] = groups;
		needsRepaint = true;

		repaintChart();
	}

	public int getSeriesGroup(int serie) {
		try {
			return seriesGroups[serie];
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Invalid series: " + serie);
		}
	}

	public int getSeriesOffset(int serie) {
		try {
			return seriesOffsets[serie];
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Invalid series: " + serie);
		}
	}

	public void setLabel(int serie, int point, String newLabel) {
		// Series below -1 or from 1000 up, and points below -1, are ignored without a repaint.
		if (serie < -1 || serie >= 1000 || point < -1 || serie > 1000)
			return;
		if (serie == -1 && point == -1) {
			defaultLabel = newLabel;
		} else if (point == -1) {
			// Label of a whole serie
			int length = Math.max(pointLabels.length, serie + 1);
			if (serie >= seriesLabels.length) {
				String[] newLabels = new String[length];
				for (int i = 0; i < seriesLabels.length; i++) {
					newLabels[i] = seriesLabels[i];
				}
				seriesLabels = newLabels;
			}
			seriesLabels[serie] = newLabel;
		} else {
			// Label of a single point
			int length = Math.max(pointLabels.length, serie + 1);
			// Point labels stay rectangular, with row 0 giving the width. For example, 2x5 labels
			// and setLabel(3, 7, ...) give a 4x8 array with the old entries copied.
			int length2 = Math.max(pointLabels[0].length, point + 1);
			if (serie >= pointLabels.length || point >= pointLabels[0].length) {
				String[][] newPoints = new String[length][length2];
				for (int i = 0; i < pointLabels.length; i++) {
					for (int j = 0; j < pointLabels[0].length; j++) {
						newPoints[i][j] = pointLabels[i][j];
					}
				}
				pointLabels = newPoints;
			}
			pointLabels[serie][point] = newLabel;
		}
		needsRepaint = true;
		repaintChart();
	}

	public String getLabel(int serie, int point) {
		if (serie == -1 && point == -1) {
			return defaultLabel;
		} else if (serie >= 0 && serie < seriesLabels.length && point == -1) {
			return seriesLabels[serie];
		} else if (serie >= 0 && serie < pointLabels.length && point >= 0 && point < pointLabels[0].length) {
			return pointLabels[serie][point];
		}
		return null;
	}

	/**
	 Returns the series label from the chart, or else the one set with
	 <code>setLabel(serie, -1, label)</code>, or <code>null</code>.
	 @see #setLabel(int, int, String)
	 */
	@Override
	public String getSeriesLabel(int group) {
		// A label held by the chart takes precedence over one set with setLabel(serie, -1, label).
		String label = super.getSeriesLabel(group);
		if (label == null)
			label = getLabel(group, -1);
		return label;
	}

	public void setAllSeriesEnabled(boolean flag) {
		for (int i = 0; i < seriesEnabled.length; i++) {
			seriesEnabled[i] = flag;
		}
		needsRepaint = true;
		repaintChart();
	}

	public void setSeriesEnabled(int serie, boolean flag) {
		if (seriesEnabled[serie] != flag) {
			seriesEnabled[serie] = flag;
			needsRepaint = true;

			repaintChart();
		}
	}

	public boolean isSeriesEnabled(int serie) {
		// Series beyond the array count as enabled.
		if (seriesEnabled == null || serie >= seriesEnabled.length)
			return true;
		return seriesEnabled[serie];
	}

	/**
	 Seting filling on certain series.
	 */
	public void setSeriesFilled(int serie, boolean flag) {
		if (serie >= 0 && serie < seriesFilled.length) {
			seriesFilled[serie] = flag;
		} else if (serie == -1) {
			for (int i = 0; i < seriesFilled.length; i++) {
				seriesFilled[i] = flag;
			}
		}
		needsRepaint = true;
		repaintChart();
	}

	/**
	 With <code>-1</code>, returns whether any serie is filled.
	 */
	public boolean isSeriesFilled(int serie) {
		if (serie >= 0 && serie < seriesFilled.length)
			return seriesFilled[serie];
		if (serie == -1) {
			boolean ret = false;
			for (int i = 0; i < seriesFilled.length; i++) {
				if (seriesFilled[i])
					ret = true;
			}
			return ret;
		}
		return false;
	}

	/**
	 Connects two different series for a group.
	 @param group group to set for
	 @param point1 one serie
	 @param point2 other serie
	 @see #getConnection(int)
	 */
	public void setConnection(int group, int point1, int point2) {
		// Invalid or self-connections are dropped without a repaint; group itself is not checked,
		// so a negative group throws below.
		if (point1 < 0 || point2 < 0 || point1 >= getSeriesCount() || point2 >= getSeriesCount() || point1 == point2) {
			return;
		}
		if (connections == null) {
			// Create connections array
			connections = new int[group + 1][2];
			for (int i = 0; i < connections.length; i++) {
				connections[i][0] = -1;
				connections[i][1] = -1;
			}
		}
		if (group >= connections.length) {
			// Grow
			int[][] newConnections = new int[group + 1][2];
			System.arraycopy(connections, 0, newConnections, 0, connections.length);
			// The loop stops one short because the last new slot is assigned just below.
			for (int i = connections.length; i < newConnections.length - 1; i++) {
				newConnections[i][0] = -1;
				newConnections[i][1] = -1;
			}
			connections = newConnections;
		}
		connections[group][0] = point1;
		connections[group][1] = point2;
		needsRepaint = true;
		repaintChart();
	}

	/**
	 Returns the two series that are connected for a group.
	 @param group group to get for
	 @return Array of two items; <code>-1</code> means no connection is active.
	 @see #setConnection(int, int, int)
	 */
	public int[] getConnection(int group) {
		if (connections == null || group >= connections.length)
			return new int[]{-1, -1};
		// The stored row itself is returned, so writing to the result changes the connection.
		return connections[group];
	}

	public void setSeriesColor(int serie, Color color) {
		if (seriesColors == null) {
			// The color arrays grow to serie + 1 on demand. Unset slots stay null, which the
			// getter returns unchanged; a negative serie throws.
			seriesColors = new Color[serie + 1];
		}
		if (serie >= seriesColors.length) {
			// Grow
			Color[] newColors = new Color[serie + 1];
			System.arraycopy(seriesColors, 0, newColors, 0, seriesColors.length);
			seriesColors = newColors;
		}
		seriesColors[serie] = color;
		needsRepaint = true;
		repaintChart();
	}

	public Color getSeriesColor(int serie) {
		if (seriesColors == null || serie >= seriesColors.length)
			return null;
		return seriesColors[serie];
	}

	public void setFillColor(int serie, Color color) {
		if (fillColors == null) {
			fillColors = new Color[serie + 1];
		}
		if (serie >= fillColors.length) {
			// Grow
			Color[] newColors = new Color[serie + 1];
			System.arraycopy(fillColors, 0, newColors, 0, fillColors.length);
			fillColors = newColors;
		}
		fillColors[serie] = color;
		needsRepaint = true;
		repaintChart();
	}

	public Color getFillColor(int serie) {
		if (fillColors == null || serie >= fillColors.length)
			return null;
		return fillColors[serie];
	}

	/**
	 Determines whether axis will be drawn.
	 */
	public void setShowAxes(boolean flag) {
		axis.setEnabled(flag);
		// The layout is updated right away with the current layout settings, then flagged for a
		// later pass as well.
		updateLayout(layoutSettings[0], layoutSettings[1]);
		needsLayout = true;

		needsRepaint = true;
		repaintChart();
	}

	/**
	 Returns if axis will be shown.
	 @see #setShowAxes(boolean)
	 */
	public boolean isShowAxes() {
		return axis.isEnabled();
	}

	public boolean isAutoScaled() {
		return autoScaled;
	}

	public void setAutoScaled(boolean autoScaled) {
		this.autoScaled = autoScaled;
	}

	/**
	 Updates internals, resizing the per-series arrays when the number
	 of series or points has changed.
	 */
	@Override
	protected void updateInternals() {
		super.updateInternals();
		renderer.updateInternals();

		int nSeries = getSeriesCount();
		int nPoints = getSampleCount();
		// The point mask's size stands for all per-series arrays. Without a mask it counts as one
		// series with no points, which forces a rebuild in every other case.
		int pMSeries = pointMask != null ? pointMask.length : 1;
		// Row 0 is read only when a mask with at least one row exists.
		int pMPoints = pMSeries > 0 && pointMask != null ? pointMask[0].length : 0;
		if (nSeries != pMSeries || nPoints != pMPoints) {
			// Resize point mask array
			boolean[][] newPointMask = new boolean[nSeries][nPoints];
			boolean[] newSeriesHidden = new boolean[nSeries];
			for (int i = 0; i < nSeries; i++) {
				// Flags are copied where both the old and new sizes allow. Points added to an
				// existing series take its whole-series flag, e.g. growing from 5 to 8 points
				// fills points 5 to 7 with seriesHidden[i]. New series start false.
				if (i < pMSeries && seriesHidden != null) {
					try {
						newSeriesHidden[i] = seriesHidden[i];
					} catch (Exception e) {
					}

					for (int j = 0; j < nPoints; j++) {
						try {
							if (j < pMPoints) {
								newPointMask[i][j] = pointMask[i][j];
							} else {
								newPointMask[i][j] = seriesHidden[i];
							}
						} catch (Exception e) {
						}
					}
				}
			}
			pointMask = newPointMask;
			seriesHidden = newSeriesHidden;

			int[] newGroups = new int[nSeries];
			int[] newOffsets = new int[nSeries];
			boolean[] newEnabled = new boolean[nSeries];
			boolean[] newFilled = new boolean[nSeries];
			int[] newWidths = new int[nSeries];
			int[] newSizes = new int[nSeries];
			double[] newScales = new double[nSeries];
			float[][] newDashP = new float[nSeries][];
			boolean[] newVis = new boolean[nSeries];

			for (int i = 0; i < nSeries; i++) {
				// Existing series keep their settings only when every per-series array is present;
				// otherwise they get the constructor defaults.
				if (i < pMSeries && seriesGroups != null &&
						seriesOffsets != null && seriesEnabled != null
						&& seriesFilled != null && lineWidths != null && dashPatterns != null
						&& seriesVisible != null && scales != null && markerSizes != null) {
					newGroups[i] = seriesGroups[i];
					newOffsets[i] = seriesOffsets[i];
					newEnabled[i] = seriesEnabled[i];
					newFilled[i] = seriesFilled[i];
					newWidths[i] = lineWidths[i];
					newSizes[i] = markerSizes[i];
					newScales[i] = scales[i];
					newDashP[i] = dashPatterns[i];
					newVis[i] = seriesVisible[i];
				} else {
					newOffsets[i] = 6;
					newWidths[i] = 2;
					newScales[i] = 1.0;
					newEnabled[i] = true;
					newVis[i] = true;
				}
			}
			seriesGroups = newGroups;
			seriesOffsets = newOffsets;
			seriesEnabled = newEnabled;
			seriesFilled = newFilled;
			lineWidths = newWidths;
			markerSizes = newSizes;
			scales = newScales;
			dashPatterns = newDashP;
			seriesVisible = newVis;
			// Any resize forces a new layout.
			needsLayout = true;
		}
	}

	/**
	 Returns the data point at the given position, as found by the renderer.
	 */
	@Override
	public DataPoint getDataPointAt(Point p) {
		return renderer.getDataPointAt(p);
	}

	/**
	 Delegate draw bar rectangle method
	 */
	protected void drawBar(Graphics g, int row, Rectangle cube, Rectangle clip, Color color, boolean inFront) {
		((BarChart2) renderer).drawBar(g, row, cube, clip, color, inFront);
	}

	/**
	 Delegator line method
	 */
	protected void drawLine(Graphics g, int x1, int y1, int x2, int y2, int type, Color
			color, boolean dashed, boolean clipZone, boolean offset) {
		((BarChart2) renderer).drawLine(g, x1, y1, x2, y2, type, color, dashed, clipZone, offset);
	}

	protected void drawFilledRect(Graphics g, int x, int y, int width, int height, Color color) {
		((BarChart2) renderer).drawFilledRect(g, x, y, width, height, color);
	}

	public boolean isAnimated() {
		return animated;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}
}
