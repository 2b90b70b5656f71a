/*
 * Stores a chart's data as DataPoints in a [series][sample] array that the setters resize in
 * place. Most display options are kept as keyed properties through put and get, and the value
 * ranges live on its Axis. paint holds the chart's lock, calls prepare to recompute the automatic
 * ranges and the 3D depth, then draws the background, title, legend and finally the renderer's
 * plot. The data setters are synchronized on the same lock, so values cannot change halfway
 * through a drawing. Without a renderer, only the background, title, legend and frame are drawn.
 */
package com.bridalix.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A chart of samples in one or more series: the base of BarChart, LineChart2 and PieChart. It keeps
 * the values (DataPoints by series and sample), the sample, series and legend labels, the colors,
 * the value ranges (on its Axis) and the display settings, and draws itself into an image:
 * background, title, legend (Legend) and the data through its renderer (a BaseChart).
 */
public abstract class Chart extends ChartBase {

	/** Colors of samples and series that have none set. */
	static final Color[] DEFAULT_COLORS = {
		new Color(0x5B8FF9), new Color(0xF6BD16), new Color(0x5AD8A6), new Color(0xE8684A),
		new Color(0x6DC8EC), new Color(0x9270CA), new Color(0xFF9D4D), new Color(0x269A99),
		new Color(0xFF99C3), new Color(0x5D7092)
	};

	/** Draws the data; set by each kind of chart. */
	protected BaseChart renderer;
	/**
	 * The Legend drawn by paint. The constructor also makes it the interaction object, and getAxes
	 * returns it.
	 */
	protected Legend legend;
	/**
	 * The legend's drawing options. getGrid returns them, and setLegendColors and
	 * setLegendReverseOn pass settings on to them.
	 */
	protected LegendSettings legendSettings;

	/**
	 * After setSeriesCount this equals data.length and seriesRanges.length.
	 */
	private int seriesCount;
	/**
	 * The length of every row of data.
	 */
	private int sampleCount;
	/**
	 * Indexed [series][sample]. A null entry means the sample has no value, and it reads as NaN.
	 */
	private DataPoint[][] data;
	/**
	 * The range index of each series, 0 for a series never assigned one.
	 */
	private int[] seriesRanges = new int[0];

	/**
	 * Once setSampleLabels runs, both fields hold the same array. The getters read labels.
	 */
	protected String[] sampleLabels;
	protected String[] labels;
	private String[] seriesLabels;
	/**
	 * Grown on demand by setSampleColor. Null entries fall back to DEFAULT_COLORS.
	 */
	private Color[] sampleColors = new Color[0];
	private Color[] secondaryColors = new Color[0];

	/** 3D depth of the data, shared with the renderer's offset. */
	protected Point depthOffset = new Point();
	protected String graphImage;

	// Display settings read by the drawing helpers and the subclasses
	protected boolean legendVisible;
	protected boolean flipped;
	protected boolean autoRange = true;
	protected int orientation;
	protected int horizontalOrientation;
	protected int verticalOrientation;
	protected boolean sampleLabelsOn = true;
	protected boolean valueLabelsOn;
	protected boolean barLabelsOn;
	protected int sampleLabelStyle = 2;
	protected int seriesLabelStyle;
	protected int valueLabelStyle;
	protected int displayStyle;
	protected int lineStyle;
	protected int pointStyle;
	protected boolean showValueLines;
	/**
	 * The two values last given to updateLayout.
	 */
	protected int[] layoutSettings = new int[2];
	protected boolean offsetByChartArea;
	protected boolean autoScroll;
	protected boolean displayVersion;
	/**
	 * When false, requestUpdate only marks the chart changed and does not repaint.
	 */
	private boolean autoRepaint = true;

	// Change flags under the names the subclasses use
	protected boolean dirtyLabels;
	protected boolean dirtyLayout;
	protected boolean needsRepaint;
	/**
	 * Set by updateLayout.
	 */
	protected boolean needsLayout;
	protected boolean needsRedraw;
	protected boolean chartChanged;
	protected boolean zoomChanged;

	public Chart() {
		this(1, 0);
	}

	public Chart(int sampleCount) {
		this(1, sampleCount);
	}

	/**
	 * The axis, legend, settings and model are created before the counts are set. setSeriesCount
	 * must come first because it creates data, which setSampleCount then walks.
	 */
	public Chart(int seriesCount, int sampleCount) {
		axis = new Axis(this);
		legend = new Legend(this);
		legendSettings = new LegendSettings();
		model = new RangeAxis(this);
		interaction = legend;
		legendModel = legendSettings;
		setSeriesCount(seriesCount);
		setSampleCount(sampleCount);
	}

	// ---------------------------------------------------------------- data

	public synchronized void setSeriesCount(int count) {
		// Negative counts become 0. Rows up to the smaller count are copied, so going from 3
		// series to 2 drops series 2, and new series start with every sample null. The DataPoint
		// objects are shared between the old and new rows, not copied.
		count = Math.max(0, count);
		DataPoint[][] d = new DataPoint[count][sampleCount];
		for (int i = 0; data != null && i < Math.min(count, data.length); i++)
			System.arraycopy(data[i], 0, d[i], 0, Math.min(sampleCount, data[i].length));
		data = d;
		seriesCount = count;
		int[] r = new int[count];
		// Range indexes follow the same rule: surviving series keep theirs, and new series get 0.
		System.arraycopy(seriesRanges, 0, r, 0, Math.min(count, seriesRanges.length));
		seriesRanges = r;
		changed();
	}

	public int getSeriesCount() {
		return seriesCount;
	}

	/** Sets the number of samples of every series; values beyond the new count are dropped. */
	public synchronized void setSampleCount(int count) {
		count = Math.max(0, count);
		// data is never null here, because the constructor's setSeriesCount has already created
		// it. Going from 5 samples to 3 keeps samples 0 to 2 of every series; growing leaves the
		// new samples null.
		for (int i = 0; i < data.length; i++) {
			DataPoint[] d = new DataPoint[count];
			System.arraycopy(data[i], 0, d, 0, Math.min(count, data[i].length));
			data[i] = d;
		}
		sampleCount = count;
		changed();
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public int getDataSampleCount() {
		return sampleCount;
	}

	/** Sets the points of a series in array order, growing the sample count to fit. */
	public synchronized void setSamples(int series, DataPoint[] points) {
		// Unlike setSampleValue and setSampleValues, a bad series here throws instead of being
		// ignored.
		if (series < 0 || series >= seriesCount)
			throw new IllegalArgumentException("Invalid series: " + series);
		// A longer array grows every series. A shorter array, or null, leaves the remaining
		// samples without values. The given DataPoints are stored as they are.
		if (points != null && points.length > sampleCount)
			setSampleCount(points.length);
		for (int i = 0; i < sampleCount; i++)
			data[series][i] = points != null && i < points.length ? points[i] : null;
		changed();
	}

	public synchronized void setSampleValue(int series, int sample, double value) {
		// A negative sample or a bad series is ignored. A sample past the end grows all series to
		// sample + 1.
		if (series < 0 || series >= seriesCount || sample < 0)
			return;
		if (sample >= sampleCount)
			setSampleCount(sample + 1);
		// An existing point is changed through setValue rather than replaced.
		if (data[series][sample] == null)
			data[series][sample] = new DataPoint(sample, value);
		else
			data[series][sample].setValue(value);
		changed();
	}

	public synchronized void setSampleValues(int series, double[] values) {
		if (series < 0 || series >= seriesCount)
			return;
		// Never grows the sample count. Values past sampleCount are dropped, and samples past the
		// end of the array become null.
		for (int i = 0; i < sampleCount; i++)
			data[series][i] = values != null && i < values.length ? new DataPoint(i, values[i]) : null;
		changed();
	}

	/** The values of a series; a sample without a value gives 0. */
	public double[] getSampleValues(int series) {
		double[] v = new double[sampleCount];
		for (int i = 0; i < sampleCount; i++) {
			double d = getSampleValue(series, i);
			v[i] = Double.isNaN(d) ? 0 : d;
		}
		return v;
	}

	/** The value of a sample, or NaN if it has none. */
	public double getSampleValue(int series, int sample) {
		DataPoint dp = getDataPoint(series, sample);
		// A point whose value is null counts as missing, just like a null point.
		return dp != null && dp.value != null ? dp.value.doubleValue() : Double.NaN;
	}

	public DataPoint getDataPoint(int series, int sample) {
		// Out-of-range indexes give null, so callers can probe without checking bounds.
		if (series < 0 || series >= seriesCount || sample < 0 || sample >= sampleCount)
			return null;
		return data[series][sample];
	}

	public DataPoint getSample(int series, int sample) {
		return getDataPoint(series, sample);
	}

	public DataPoint[] getSeriesPoints(int series) {
		// Returns a new array of sampleCount entries holding the same DataPoints. For a bad series
		// every entry is null.
		DataPoint[] d = new DataPoint[sampleCount];
		if (series >= 0 && series < seriesCount)
			System.arraycopy(data[series], 0, d, 0, sampleCount);
		return d;
	}

	protected boolean isSeriesEmpty(int series) {
		// A series with no samples counts as empty.
		for (int i = 0; i < sampleCount; i++)
			if (!Double.isNaN(getSampleValue(series, i)))
				return false;
		return true;
	}

	public void setSeriesRange(int series, int rangeIndex) {
		// A series outside the array is skipped, but changed() still runs. Negative range indexes
		// become 0.
		if (series >= 0 && series < seriesRanges.length)
			seriesRanges[series] = Math.max(0, rangeIndex);
		changed();
	}

	/** The range (value axis) a series is drawn against. */
	public int getSeriesRangeIndex(int series) {
		return series >= 0 && series < seriesRanges.length ? seriesRanges[series] : 0;
	}

	protected int getSeriesAlignment(int series) {
		return getSeriesRangeIndex(series);
	}

	/** Largest value of the series drawn against the range (any range for -1 or less). */
	protected double getMaxValue(int range) {
		double max = Double.NaN;
		// With ranges [0, 1, 0], range 0 looks only at series 0 and 2. NaN means nothing has been
		// seen yet, and no values at all give 0.
		for (int s = 0; s < seriesCount; s++)
			if (range < 0 || getSeriesRangeIndex(s) == range)
				for (int i = 0; i < sampleCount; i++) {
					double v = getSampleValue(s, i);
					if (!Double.isNaN(v) && (Double.isNaN(max) || v > max))
						max = v;
				}
		return Double.isNaN(max) ? 0 : max;
	}

	protected double getMinValue(int range) {
		// Walks the data the same way as getMaxValue but keeps the smallest value.
		double min = Double.NaN;
		for (int s = 0; s < seriesCount; s++)
			if (range < 0 || getSeriesRangeIndex(s) == range)
				for (int i = 0; i < sampleCount; i++) {
					double v = getSampleValue(s, i);
					if (!Double.isNaN(v) && (Double.isNaN(min) || v < min))
						min = v;
				}
		return Double.isNaN(min) ? 0 : min;
	}

	// ---------------------------------------------------------------- labels

	public void setSampleLabels(String[] labels) {
		// The caller's array is kept, not copied, so later changes to it show in the chart.
		sampleLabels = this.labels = labels;
		dirtyLabels = true;
		changed();
	}

	/** The sample labels set, else the default ones. */
	public String[] getSampleLabels() {
		// Once labels are set, the array comes back as given, even if it is shorter or holds
		// nulls. The defaults apply only when no labels are set.
		return labels != null ? labels : getDefaultSampleLabels();
	}

	public String getSampleLabel(int sample) {
		String[] l = getSampleLabels();
		// Valid up to the larger of the label count and sampleCount. With 3 labels and 5 samples,
		// samples 3 and 4 give null and sample 5 throws.
		if (sample < 0 || sample >= Math.max(l.length, sampleCount))
			throw new IllegalArgumentException("Invalid sample: " + sample);
		return sample < l.length ? l[sample] : null;
	}

	/** Sample labels of the samples that have none: their numbers from 1. */
	public String[] getDefaultSampleLabels() {
		String[] l = new String[sampleCount];
		for (int i = 0; i < l.length; i++)
			l[i] = labels != null && i < labels.length && labels[i] != null ? labels[i] : String.valueOf(i + 1);
		return l;
	}

	public void setSampleLabelsOn(boolean on) {
		sampleLabelsOn = on;
		changed();
	}

	public void setSampleLabelStyle(int style) {
		sampleLabelStyle = style;
		changed();
	}

	public void setSeriesLabels(String[] labels) {
		seriesLabels = labels;
		changed();
	}

	public String[] getSeriesLabels() {
		String[] l = new String[seriesCount];
		for (int i = 0; i < l.length; i++)
			l[i] = getSeriesLabel(i);
		return l;
	}

	public String getSeriesLabel(int series) {
		if (seriesLabels != null && series >= 0 && series < seriesLabels.length && seriesLabels[series] != null)
			return seriesLabels[series];
		// A set label wins. A missing or null one falls back to the superclass's label.
		return super.getSeriesLabel(series);
	}

	/** The label of the series with the given name ("series" and its number, from 1), else the name. */
	public String getSeriesLabel(String seriesName) {
		try {
			// Takes the digits after the last s, so "series3" gives series index 2. For "totals"
			// an empty string is left, the parse fails and the name itself is returned.
			return getSeriesLabel(Integer.parseInt(seriesName.substring(seriesName.lastIndexOf('s') + 1)) - 1);
		} catch (RuntimeException e) {
			return seriesName;
		}
	}

	public void setSeriesLabelsOn(boolean on) {
		put("seriesLabelsOn", Boolean.valueOf(on));
	}

	/**
	 * One flag covers every series; the argument does not pick one.
	 */
	public boolean isSeriesLabelsOn(int series) {
		return flag("seriesLabelsOn", false);
	}

	public void setSeriesLabelStyle(int style) {
		seriesLabelStyle = style;
		changed();
	}

	public void setSeriesLabelColor(int series, Color color) {
		put("seriesLabelColor", series, color);
	}

	public void setSampleLabelColor(int sample, Color color) {
		put("sampleLabelColor", sample, color);
	}

	public void setSampleLabelSelectionColor(Color color) {
		put("sampleLabelSelectionColor", color);
	}

	/** Legend items are the series for several series, else the samples. */
	protected String[] getDefaultLegendLabels() {
		// With 3 series the legend lists the series; with a single series it lists the samples.
		return seriesCount > 1 ? getSeriesLabels() : getSampleLabels();
	}

	public String[] getValueAxisLabels() {
		return (String[]) get("valueAxisLabels");
	}

	public void setValueLabelsOn(int series, boolean on) {
		// A negative series also sets the default that isValueLabelsOn falls back to for series
		// without their own setting.
		if (series < 0)
			valueLabelsOn = on;
		put("valueLabelsOn", series, Boolean.valueOf(on));
	}

	public boolean isValueLabelsOn(int series) {
		Object o = get("valueLabelsOn", series);
		return o instanceof Boolean ? ((Boolean) o).booleanValue() : valueLabelsOn;
	}

	public void setValueLabelStyle(int style) {
		valueLabelStyle = style;
		changed();
	}

	public void setValueLabelColor(int series, Color color) {
		put("valueLabelColor", series, color);
	}

	public void setSampleDecimalCount(int series, int count) {
		put("sampleDecimalCount", series, new Integer(count));
	}

	/** Decimals of the values of a series (0 when none are set). */
	public int getSampleDecimalCount(int series) {
		Object o = get("sampleDecimalCount", series);
		// A missing or negative count gives 0 decimals.
		return o instanceof Integer && ((Integer) o).intValue() >= 0 ? ((Integer) o).intValue() : 0;
	}

	public void addLabel(String name, String text, int x, int y) {
		setLabel(name, text, x, y);
	}

	// ---------------------------------------------------------------- colors

	public synchronized void setSampleColor(int sample, Color color) {
		if (sample < 0)
			return;
		// The array grows to sample + 1 entries. The slots in between stay null and take default
		// colors.
		if (sample >= sampleColors.length) {
			Color[] c = new Color[sample + 1];
			System.arraycopy(sampleColors, 0, c, 0, sampleColors.length);
			sampleColors = c;
		}
		sampleColors[sample] = color;
		changed();
	}

	/** The color of a sample: the one set, else a default one. */
	public Color getSampleColor(int sample) {
		if (sample >= 0 && sample < sampleColors.length && sampleColors[sample] != null)
			return sampleColors[sample];
		// The defaults cycle, so sample 12 gets DEFAULT_COLORS[2]. abs keeps a negative index
		// within the array.
		return DEFAULT_COLORS[Math.abs(sample) % DEFAULT_COLORS.length];
	}

	public synchronized void setSampleSecondaryColor(int sample, Color color) {
		if (sample < 0)
			return;
		if (sample >= secondaryColors.length) {
			Color[] c = new Color[sample + 1];
			System.arraycopy(secondaryColors, 0, c, 0, secondaryColors.length);
			secondaryColors = c;
		}
		secondaryColors[sample] = color;
		changed();
	}

	/** The second (gradient) color of a sample, or null. */
	public Color getGradientColor(int sample) {
		return sample >= 0 && sample < secondaryColors.length ? secondaryColors[sample] : null;
	}

	public void setColors(Color[] colors) {
		for (int i = 0; colors != null && i < colors.length; i++)
			setColor(i, colors[i]);
	}

	public void setColor(int series, Color color) {
		put("seriesColor", series, color);
	}

	public void setMultiColorOn(boolean on) {
		put("multiColorOn", Boolean.valueOf(on));
	}

	/** Bars of one series take a color per sample when multi-color is on. */
	public boolean isMultiColorOn() {
		return flag("multiColorOn", false);
	}

	/** Color of a data item: per sample for multi-color single series, else per series. */
	public Color getItemColor(int series, int sample) {
		// A single series with multi-color on, or any pie, is colored by sample. Otherwise a set
		// series color wins, and failing that series k takes the k-th default color.
		if (seriesCount <= 1 && (isMultiColorOn() || this instanceof PieChart))
			return getSampleColor(sample);
		Color c = (Color) get("seriesColor", series);
		return c != null ? c : getSampleColor(series);
	}

	public Color getSeriesColor(int series) {
		return getItemColor(series, series);
	}

	public void setChartBackground(Color color) {
		put("chartBackground", color);
	}

	public Color getChartBackground() {
		Color c = color("chartBackground");
		return c != null ? c : getBackground();
	}

	public void setSecondaryChartBackground(Color color) {
		put("secondaryChartBackground", color);
	}

	public void setAlternateChartBackground(Color color) {
		put("alternateChartBackground", color);
	}

	public Color getGraphBackground() {
		return getChartBackground();
	}

	public Color getSecondGraphBackground() {
		Color c = color("alternateChartBackground");
		// The alternate color wins over the secondary one, and both may be null.
		return c != null ? c : color("secondaryChartBackground");
	}

	public void setChartForeground(Color color) {
		put("chartForeground", color);
	}

	public Color getChartForeground() {
		Color c = color("chartForeground");
		return c != null ? c : getForeground();
	}

	public Color getGraphOutlineColor() {
		return getChartForeground();
	}

	public void setSecondaryBackground(Color color) {
		setSecondBackgroundColor(color);
	}

	public void setLegendColors(Color[] colors) {
		super.setLegendColors(colors);
		// The colors go to the superclass and also to the legend settings when they exist.
		if (legendSettings != null)
			legendSettings.setColors(colors);
	}

	public Color getRangeBandColor() {
		return color("rangeBandColor");
	}

	public Color getTargetLineColor() {
		Color c = color("targetLineColor");
		return c != null ? c : Color.red;
	}

	public void setValueLinesOn(boolean on) {
		showValueLines = on;
		changed();
	}

	public void setValueLinesColor(Color color) {
		put("valueLinesColor", color);
	}

	public Color getValueLinesColor() {
		Color c = color("valueLinesColor");
		return c != null ? c : Color.lightGray;
	}

	public void setDefaultGridLinesOn(boolean on) {
		put("defaultGridLinesOn", Boolean.valueOf(on));
	}

	public void setDefaultGridLines(boolean on, double major, double minor) {
		setDefaultGridLinesOn(on);
		put("gridMajor", new Double(major));
		put("gridMinor", new Double(minor));
	}

	public void setDefaultGridLinesColor(Color color) {
		// null stands for light gray, here and in setGridLinesColor.
		axis.setDefaultGridColor(color != null ? color : Color.lightGray);
		changed();
	}

	public void setGridLines(double[] values) {
		axis.setGridValues(values);
		changed();
	}

	public void setGridLinesColor(Color color) {
		axis.setGridColor(color != null ? color : Color.lightGray);
		changed();
	}

	public void setGridLineColors(Color[] colors) {
		axis.setGridColors(colors);
		changed();
	}

	public void setGridImage(String imageName) {
		graphImage = imageName;
		changed();
	}

	public void setGridOutline3DOn(boolean on) {
		put("gridOutline3DOn", Boolean.valueOf(on));
	}

	public void setGridAdjustmentOn(int range, boolean on) {
		put("gridAdjustmentOn", range, Boolean.valueOf(on));
	}

	public void setMaxValueLineCount(int count) {
		// A count of zero or less removes the limit.
		axis.setMaxGridLines(count > 0 ? count : Integer.MAX_VALUE);
		changed();
	}

	// ---------------------------------------------------------------- ranges

	public boolean hasRange(int index) {
		// Ranges 0 to 24 exist, whatever the axis currently holds.
		return index >= 0 && index < 25;
	}

	/** Sets the upper end of a value range; automatic ranging is off for it from then on. */
	public void setRange(int index, double max) {
		// Negative indexes become 0. The rangeSet mark keeps prepare from recomputing this end
		// until resetUpperRange clears it.
		index = Math.max(0, index);
		axis.setMax(index, max);
		axis.setCurrentMax(index, max);
		put("rangeSet", index, Boolean.TRUE);
	}

	public void setLowerRange(int index, double min) {
		index = Math.max(0, index);
		axis.setMin(index, min);
		axis.setCurrentMin(index, min);
		put("lowerRangeSet", index, Boolean.TRUE);
	}

	public void setCurrentRange(int index, double max) {
		axis.setCurrentMax(Math.max(0, index), max);
		changed();
	}

	public void setCurrentLowerRange(int index, double min) {
		axis.setCurrentMin(Math.max(0, index), min);
		changed();
	}

	public void setCurrentRangeMax(int index, double max) {
		setCurrentRange(index, max);
	}

	public void setCurrentRangeMin(int index, double min) {
		setCurrentLowerRange(index, min);
	}

	public void resetUpperRange(int index, double ratio) {
		// Removing the mark hands this end back to prepare, after recomputing it from the data
		// now.
		put("rangeSet", Math.max(0, index), null);
		adjustUpperRange(index, ratio, -1);
	}

	public void resetLowerRange(int index, double ratio) {
		put("lowerRangeSet", Math.max(0, index), null);
		adjustLowerRange(index, ratio, -1);
	}

	public void resetRanges(double ratio) {
		// Resets both ends of every range the axis holds.
		for (int i = 0; i < axis.size(); i++) {
			resetUpperRange(i, ratio);
			resetLowerRange(i, ratio);
		}
	}

	/** Sets the upper end of the range from the data: the largest value times the ratio, rounded up to the step. */
	public void adjustUpperRange(int index, double ratio, double step) {
		index = Math.max(0, index);
		// With values up to 87, ratio 1 and no step set, niceStep(87) is 20, so the end becomes
		// ceil(87 / 20) * 20 = 100. The sign of the ratio is ignored.
		double max = getMaxValue(index) * Math.abs(ratio);
		if (step <= 0)
			step = axis.getStep(index);
		if (step <= 0)
			step = niceStep(max - Math.min(0, getMinValue(index)));
		max = step > 0 ? Math.ceil(max / step) * step : max;
		// Keeps the top above the bottom. With no values both ends are 0 and the step is 1, so the
		// range becomes 0 to 1.
		if (max <= Math.min(0, getMinValue(index)))
			max = Math.min(0, getMinValue(index)) + (step > 0 ? step : 1);
		axis.setMax(index, max);
		axis.setCurrentMax(index, max);
	}

	public void adjustLowerRange(int index, double ratio, double step) {
		index = Math.max(0, index);
		// The lower end never rises above 0. It is rounded down to the axis step only when one is
		// set: -13 with step 5 gives -15.
		double min = Math.min(0, getMinValue(index) * Math.abs(ratio));
		if (step <= 0)
			step = axis.getStep(index);
		min = step > 0 ? Math.floor(min / step) * step : min;
		axis.setMin(index, min);
		axis.setCurrentMin(index, min);
	}

	/** A step of 1, 2 or 5 times a power of ten giving about five steps over the span. */
	static double niceStep(double span) {
		if (span <= 0)
			return 1;
		// For a span of 87: raw 17.4, power 10, factor 1.74, which rounds up to 2, so the step is
		// 20. A factor above 5 becomes 10 times the power.
		double raw = span / 5, pow = Math.pow(10, Math.floor(Math.log10(raw))), f = raw / pow;
		return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * pow;
	}

	public void setRangeInterval(int index, double step) {
		axis.setStep(Math.max(0, index), step);
		changed();
	}

	public void setRangeOn(int index, boolean on) {
		axis.setVisible(Math.max(0, index), on);
		changed();
	}

	public boolean isRangeAxisVisible(int index) {
		// False for any index the axis does not hold.
		return index >= 0 && index < axis.size() && axis.isVisible(index);
	}

	public void setRangeLabelsOn(int index, boolean on) {
		put("rangeLabelsOn", index, Boolean.valueOf(on));
	}

	public void setRangeColor(int index, Color color) {
		axis.setColor(Math.max(0, index), color);
		changed();
	}

	public void setRangeDecimalCount(int index, int count) {
		axis.setPrecision(Math.max(0, index), count);
		changed();
	}

	public void setRangePosition(int index, int position) {
		axis.setLabelOrder(Math.max(0, index), position);
		changed();
	}

	public void setRangeAdjusterOn(int index, boolean on) {
		put("rangeAdjusterOn", index, Boolean.valueOf(on));
	}

	public void setRangeAdjusterPosition(int position) {
		put("rangeAdjusterPosition", new Integer(position));
	}

	public void setRangeAdjusted(int index, int adjusted) {
		put("rangeAdjusted", index, new Integer(adjusted));
	}

	/** Upper end of a range as drawn. */
	protected double getRangeMaximum(int index) {
		return axis.getCurrentMax(index);
	}

	public String formatRangeValue(int index, double value) {
		int decimals = axis.getPrecision(index);
		String prefix = textProperty("rangeLabelPrefix"), postfix = textProperty("rangeLabelPostfix");
		// A negative decimal count is treated as 0.
		return (prefix != null ? prefix : "") + formatNumber(value, Math.max(0, decimals)) + (postfix != null ? postfix : "");
	}

	protected String formatValue(int series, int sample, int style, boolean withLabel, String format) {
		double v = getSampleValue(series, sample);
		// A missing value prints as an empty string, without prefix or postfix.
		if (Double.isNaN(v))
			return "";
		String prefix = textProperty("valueLabelPrefix"), postfix = textProperty("valueLabelPostfix");
		String s = (prefix != null ? prefix : "") + formatNumber(v, getSampleDecimalCount(series)) + (postfix != null ? postfix : "");
		// withLabel puts the sample's label and the separator in front of the value, when that
		// label exists.
		if (withLabel && sample < getSampleLabels().length && getSampleLabels()[sample] != null)
			s = getSampleLabels()[sample] + getLabelSeparator() + s;
		return s;
	}

	/** A value of the series as its labels show it. */
	public String formatValue(int series, double value) {
		return formatNumber(value, getSampleDecimalCount(series));
	}

	/** Whether the points of the series are marked. */
	public boolean isSeriesPointsVisible(int series) {
		return true;
	}

	/** Whether any labels are drawn for the series or pie. */
	public boolean isLabelShown(int index) {
		return sampleLabelsOn || isValueLabelsOn(index);
	}

	public void setSampleAxisRange(double start, double end) {
		put("sampleAxisStart", new Double(start));
		put("sampleAxisEnd", new Double(end));
	}

	public void setSampleAxisRange(int start, int end) {
		setSampleAxisRange((double) start, (double) end);
	}

	public void setSampleRange(int start, int end, boolean notify) {
		// notify is not read; the call only stores the visible range.
		setVisibleSamples(start, end);
	}

	public void setVisibleSamples(int start, int end) {
		put("visibleStart", new Integer(start));
		put("visibleEnd", new Integer(end));
	}

	// ---------------------------------------------------------------- other settings

	public void set3DModeOn(boolean on) {
		put("3DModeOn", Boolean.valueOf(on));
	}

	public boolean is3DModeOn() {
		return flag("3DModeOn", false);
	}

	/** Depth of the 3D effect in pixels; -1 gives the default. */
	public void set3DDepth(int depth) {
		put("3DDepth", new Integer(depth));
	}

	protected int get3DDepth() {
		// An unset or negative depth gives 10 pixels.
		int d = num("3DDepth", -1);
		return d >= 0 ? d : 10;
	}

	public void setAntialiasOn(boolean on) {
		setAntialias(on);
	}

	public void setAutoRepaint(boolean on) {
		autoRepaint = on;
	}

	public boolean isAutoRepaint() {
		return autoRepaint;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setFlipped(boolean flip) {
		flipped = flip;
		changed();
	}

	public boolean isFlipped() {
		return flipped;
	}

	public void setFont(String name, Font font) {
		setNamedFont(name, font);
	}

	public Font getFont(String name) {
		return lookupFont(name);
	}

	/** Size of the text with the metrics; lines are split at \n. */
	public Dimension getLabelSize(String text, FontMetrics fm) {
		Dimension d = new Dimension();
		// "ab\ncde" is two lines, so the size is the width of the wider line by twice the font
		// height.
		String[] lines = splitString(text != null ? text : "", "\n");
		for (int i = 0; i < lines.length; i++)
			d.width = Math.max(d.width, fm.stringWidth(lines[i]));
		d.height = lines.length * fm.getHeight();
		return d;
	}

	public void setLegendReverseOn(boolean on) {
		if (legendSettings != null)
			legendSettings.setDrawBox(on);
		changed();
	}

	public void setLegendBoxSizeAsFont(boolean on) {
		put("legendBoxSizeAsFont", Boolean.valueOf(on));
	}

	public void setFloatingOnLegendOn(boolean on) {
		put("floatingOnLegendOn", Boolean.valueOf(on));
	}

	public void setMultilineLabelAlignment(int alignment) {
		put("multilineLabelAlignment", new Integer(alignment));
	}

	public void setComplexLabelSeparator(String separator) {
		put("complexLabelSeparator", separator);
	}

	public void setThousandsDelimiter(String delimiter) {
		setThousandsSeparator(delimiter);
	}

	public void setGraphInsets(int left, int top, int right, int bottom) {
		// The arguments are reordered for setChartInsets, which takes top, left, bottom, right.
		setChartInsets(top, left, bottom, right);
	}

	public void setPrintAsBitmap(boolean on) {
		put("printAsBitmap", Boolean.valueOf(on));
	}

	public void setSampleScrollerOn(boolean on) {
		put("sampleScrollerOn", Boolean.valueOf(on));
	}

	public void setZoomOn(boolean on) {
		setZoomEnabled(on);
	}

	public void setTargetLabelsPosition(int position) {
		put("targetLabelsPosition", new Integer(position));
	}

	/** A horizontal line at the value, named so it can be replaced; a null color removes it. */
	public void setTargetValueLine(String name, double value, Color color, int style) {
		axis.putRange(name, value, color, style, 0);
		changed();
	}

	public void setTargetValueLineOnRange(String name, double value, Color color, int style, int range) {
		axis.putRange(name, value, color, style, range);
		changed();
	}

	public void addOverlay(ChartBase overlay) {
		if (overlay != null) {
			// The overlay's renderer joins this chart's renderer only when both exist. A null
			// overlay still triggers changed().
			childCharts.addElement(overlay);
			if (renderer != null && overlay instanceof Chart && ((Chart) overlay).renderer != null)
				renderer.addOverlay(((Chart) overlay).renderer);
		}
		changed();
	}

	protected ChartBase getOverlay(int index) {
		// An index out of range gives null.
		return index >= 0 && index < childCharts.size() ? (ChartBase) childCharts.elementAt(index) : null;
	}

	public ChartStyle getStyle() {
		return (ChartStyle) get("style");
	}

	public void setStyle(ChartStyle style) {
		put("style", style);
	}

	public LegendSettings getGrid() {
		// getGrid, getAxes and getLegend return the legend settings, the Legend and the RangeAxis
		// model respectively. BarChart2's constructor reads all three.
		return legendSettings;
	}

	public Legend getAxes() {
		return legend;
	}

	public RangeAxis getLegend() {
		return model;
	}

	// ---------------------------------------------------------------- bar settings

	public void setBarLabelsOn(boolean on) {
		barLabelsOn = on;
		changed();
	}

	/** Texts drawn at the bars in place of their values. */
	public void setBarLabels(String[] labels) {
		put("barLabels", labels);
	}

	public void setBarLabelColor(int sample, Color color) {
		put("valueLabelColor", sample, color);
	}

	public void setMultiSeriesOn(boolean on) {
		put("multiSeriesOn", Boolean.valueOf(on));
	}

	public void setBarOutlineOn(boolean on) {
		put("barOutlineOn", Boolean.valueOf(on));
	}

	public boolean isBarOutlineOn() {
		return flag("barOutlineOn", true);
	}

	public void setBarOutlineColor(Color color) {
		put("barOutlineColor", color);
	}

	public Color getBarOutlineColor() {
		Color c = color("barOutlineColor");
		return c != null ? c : Color.darkGray;
	}

	/** 0 for horizontal bars, 1 for vertical ones. */
	public void setBarAlignment(int alignment) {
		put("barAlignment", new Integer(alignment));
	}

	public boolean isHorizontal() {
		// The alignment defaults to 1, so bars are vertical until it is set to 0.
		return num("barAlignment", 1) == 0;
	}

	public void setAutoLabelSpacingOn(boolean on) {
		put("autoLabelSpacingOn", Boolean.valueOf(on));
	}

	// ---------------------------------------------------------------- line settings

	public void setSeriesLinesOn(boolean on) {
		// The -1 key holds the setting for all series.
		put("seriesLineOn", -1, Boolean.valueOf(on));
	}

	public void setSeriesLineOn(int series, boolean on) {
		put("seriesLineOn", series, Boolean.valueOf(on));
	}

	public void setConnectedLinesOn(int series, boolean on) {
		put("connectedLinesOn", series, Boolean.valueOf(on));
	}

	public void setLineStyle(int series, int style) {
		put("lineStyle", series, new Integer(style));
	}

	public void setLine3DDepth(int series, double depth) {
		put("line3DDepth", series, new Double(depth));
	}

	public void setLine3DLayout(int layout) {
		put("line3DLayout", new Integer(layout));
	}

	public void setOutlineOn(int series, boolean on) {
		put("outlineOn", series, Boolean.valueOf(on));
	}

	public void setMissingValuesInterpolated(boolean on) {
		put("missingValuesInterpolated", Boolean.valueOf(on));
	}

	/** Marks the samples from start to end of a series as an area. */
	public void setArea(int series, int start, int end) {
		put("area", series, new int[] {start, end});
	}

	public void setAreaBackground(int series, Color color) {
		put("areaBackground", series, color);
	}

	public void setAreaForeground(int series, Color color) {
		put("areaForeground", series, color);
	}

	public void setSampleHighlightOn(int series, boolean on) {
		put("sampleHighlightOn", series, Boolean.valueOf(on));
	}

	public void setSampleHighlight(int series, int style, int size) {
		put("sampleHighlightStyle", series, new Integer(style));
		put("sampleHighlightSize", series, new Integer(size));
	}

	public int getSampleHighlightStyle(int series) {
		Object o = get("sampleHighlightStyle", series);
		return o instanceof Integer ? ((Integer) o).intValue() : 0;
	}

	public int getSampleHighlightSize(int series) {
		Object o = get("sampleHighlightSize", series);
		// Highlights are 6 pixels when no size is set.
		return o instanceof Integer ? ((Integer) o).intValue() : 6;
	}

	public void setSampleHighlightImage(int series, int sample, String imageName) {
		// The key carries the series number, so each series keeps its own images by sample.
		put("sampleHighlightImage#" + series, sample, imageName);
	}

	/** Inset of the graph on a side (RangeAxis.TOP ...) as a fraction of its size. */
	public double getGraphInsetRatio(int side) {
		return dbl("graphInsetRatio#" + side, 0);
	}

	/** Stores the layout of the chart parts and marks it for a new layout. */
	protected void updateLayout(int first, int second) {
		layoutSettings = new int[] {first, second};
		needsLayout = true;
		changed();
	}

	/** Keeps per-sample arrays in step with the sample count; the data is kept by setSampleCount. */
	protected void resizeSliceArrays() {
	}

	// ---------------------------------------------------------------- pie settings

	public void setAngle(int angle) {
		put("angle", new Integer(angle));
	}

	public void setDepth(float depth) {
		put("depth", new Float(depth));
	}

	public void setPercentLabelsOn(boolean on) {
		put("percentLabelsOn", Boolean.valueOf(on));
	}

	public void setPercentLabelStyle(int style) {
		put("percentLabelStyle", new Integer(style));
	}

	public void setPercentDecimalCount(int count) {
		put("percentDecimalCount", new Integer(count));
	}

	public void setPieLabelsOn(boolean on) {
		put("pieLabelsOn", Boolean.valueOf(on));
	}

	public void setDetachedDistance(double distance) {
		put("detachedDistance", new Double(distance));
	}

	public double getDetachedDistance() {
		return dbl("detachedDistance", 0.1);
	}

	/** How far a slice stands out from its pie, as a fraction of the radius. */
	public void setDetachedAmount(int pie, int slice, double amount) {
		put("detached#" + pie, slice, new Double(amount));
	}

	public void setDetachedAmount(int pie, int slice, int amount) {
		// Widened to a double and stored as the double version stores it.
		setDetachedAmount(pie, slice, (double) amount);
	}

	protected double getDetachedAmount(int pie, int slice) {
		Object o = get("detached#" + pie, slice);
		// A slice with no amount set stays in place.
		return o instanceof Number ? ((Number) o).doubleValue() : 0;
	}

	public void setGradientSamplesOn(boolean on) {
		put("gradientSamplesOn", Boolean.valueOf(on));
	}

	public void setInsideLabelColor(int slice, Color color) {
		put("insideLabelColor", slice, color);
	}

	public void setOutsideLabelColor(int slice, Color color) {
		put("outsideLabelColor", slice, color);
	}

	public void setPointingLabelColor(int slice, Color color) {
		put("pointingLabelColor", slice, color);
	}

	public void setRotationOn(boolean on) {
		put("rotationOn", Boolean.valueOf(on));
	}

	public void setSelectionStyle(int style) {
		put("selectionStyle", new Integer(style));
	}

	public void setSliceSeparatorOn(boolean on) {
		put("sliceSeparatorOn", Boolean.valueOf(on));
	}

	public void setSliceSeparatorColor(Color color) {
		put("sliceSeparatorColor", color);
	}

	// ---------------------------------------------------------------- repainting and drawing

	public void requestUpdate() {
		changed();
		// Without auto repaint the change is only recorded, and the next paint draws it.
		if (autoRepaint)
			repaint();
	}

	public void repaintChart() {
		requestUpdate();
	}

	public void refresh() {
		requestUpdate();
	}

	public void reset() {
		super.reset();
		// Clears colors and labels and resets the renderer. The data and the counts are not
		// touched here.
		sampleColors = new Color[0];
		secondaryColors = new Color[0];
		sampleLabels = labels = null;
		seriesLabels = null;
		if (renderer != null)
			renderer.reset();
	}

	/** Brings the derived state up to date before drawing: automatic ranges and the 3D depth. */
	protected void prepare() {
		// Runs at least once even when the axis holds no ranges, so range 0 is always prepared.
		// Ends marked by setRange or setLowerRange are left alone.
		for (int i = 0; i < Math.max(1, axis.size()); i++) {
			if (get("rangeSet", i) == null)
				adjustUpperRange(i, 1.0, -1);
			if (get("lowerRangeSet", i) == null)
				adjustLowerRange(i, 1.0, -1);
		}
		// With 3D off the depth is 0. The renderer gets this same Point, so it follows later
		// setLocation calls, and it draws with an offset only when the depth is above 0.
		int depth = is3DModeOn() ? get3DDepth() : 0;
		depthOffset.setLocation(depth, depth);
		if (renderer != null) {
			renderer.offset = depthOffset;
			renderer.offsetEnabled = depth > 0;
		}
	}

	protected void updateInternals() {
		prepare();
	}

	/** The rectangle of the data: the component less insets, title and legend. */
	public Rectangle getChartBounds() {
		Rectangle r = super.getPlotBounds();
		if (isTitleOn() && getTitle() != null) {
			// Reserves the title's line height plus 6, matching paint, which sets the title's
			// baseline 6 pixels plus the ascent from the top.
			int h = getFontMetrics(lookupFont("titleFont")).getHeight() + 6;
			r.y += h;
			r.height -= h;
		}
		if (isLegendVisible() && legend != null && legendSettings != null) {
			// The legend is laid out within the space left after the title.
			legendSettings.setDrawBorder(true);
			legend.layout(legendSettings, r);
		}
		return r;
	}

	protected Rectangle getPlotBounds() {
		return getChartBounds();
	}

	public Rectangle getPlotArea() {
		return getPlotBounds();
	}

	protected Rectangle getGraphBounds() {
		return getPlotBounds();
	}

	public DataPoint getDataPointAt(Point p) {
		return renderer != null ? renderer.findItemAt(p) : null;
	}

	public DataPoint getSliceAt(Point p) {
		return getDataPointAt(p);
	}

	/** Draws the chart at the given size into a new image. */
	public Image getImage(int width, int height) {
		// Sizes below 1 become 1. Setting the component's size makes getSize and getPlotBounds
		// match the image. The image has no alpha channel, and paint's background fill covers all
		// of it.
		width = Math.max(1, width);
		height = Math.max(1, height);
		setSize(width, height);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		paint(g);
		g.dispose();
		return image;
	}

	/** Draws background, title, legend and data. */
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// The hints are set on the caller's Graphics before locking, so the copies made below
		// inherit them.
		if (isAntialiased()) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		// Holding the chart's lock keeps the synchronized data setters out until drawing is done.
		// prepare runs first so the ranges and depth match the data.
		synchronized (this) {
			prepare();
			Dimension size = getSize();
			g2.setColor(getBackground());
			g2.fillRect(0, 0, size.width, size.height);
			Rectangle bounds = getPlotBounds();
			String title = getTitle();
			if (isTitleOn() && title != null) {
				g2.setFont(lookupFont("titleFont"));
				FontMetrics fm = g2.getFontMetrics();
				g2.setColor(getForeground());
				g2.drawString(title, (size.width - fm.stringWidth(title)) / 2, 6 + fm.getAscent());
			}
			if (isLegendVisible() && legend != null) {
				// The legend and the renderer each draw on their own copy of the Graphics, and the
				// renderer gets copies of bounds, so neither can change what the other sees.
				Graphics lg = g2.create();
				legend.paint(lg, legendSettings, bounds, getLegendLabels());
				lg.dispose();
			}
			if (renderer != null) {
				Graphics pg = g2.create();
				renderer.drawPlot(pg, new Rectangle(bounds), new Rectangle(bounds));
				pg.dispose();
			}
			paintFrame(g2);
			// Marks the chart as drawn.
			dirty = false;
		}
	}

	public void update(Graphics g) {
		paint(g);
	}

	// ---------------------------------------------------------------- helpers

	/** Splits the text at every occurrence of the delimiter, keeping empty parts. */
	public static String[] splitString(String text, String delimiter) {
		// Null text gives null.
		if (text == null)
			return null;
		Vector parts = new Vector();
		int start = 0, pos;
		// Empty parts are kept: "a,,b" split at "," gives {"a", "", "b"}, and a trailing delimiter
		// adds a final empty part. A null or empty delimiter returns the whole text as one part.
		while (delimiter != null && delimiter.length() > 0 && (pos = text.indexOf(delimiter, start)) >= 0) {
			parts.addElement(text.substring(start, pos));
			start = pos + delimiter.length();
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static String[] split(String text, String delimiter) {
		return splitString(text, delimiter);
	}

	/** The cache of rotated label images shared by all charts. */
	public static java.util.Hashtable getLabelCache() {
		return TextRenderer.getImageCache();
	}
}
