package com.bridalix.chart;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * This class represents charts with one or more pies or donuts. A pie chart contains exactly one
 * series with N values each associated with separate pies. Such a pie chart we sometimes call a
 * <I>normal</I> or <I>single series pie chart</I>. A pie chart can also contain more than one series
 * with N values in each series. Consecutive values from each series will be used to compose separate
 * pies. We call this a <I>multiple series pie chart</I>. Each pie chart slice is called a <I>data 
 * point</I>.
 */
public class PieChart extends Chart {

    // Label positions
    public final static int LABEL_INSIDE = 0;
    public final static int LABEL_OUTSIDE = 1;
    public final static int LABEL_HIDDEN = 2;

    private int gap;                      // angle gap between pies in a multiple pie chart.
    private double donutRatio;            // ratio between outer and inner pie radia
    private boolean showPercent;
    private boolean labelOutside;
    private int percentDecimals;
    private int labelDistance;
    private boolean showLabels;
    private Color outlineColor;           // color of pie graph outline
    private double explodeRatio;          // radius gap between the pie and exploded slices
    private Hashtable explicitValues;     // The explicitly specified slice values
    private int labelPosition;            // position of the slice labels

    private Color defaultSliceColor;
    private Color[] sliceColors;
    private Color defaultShadowColor;
    private Color[] shadowColors;
    private Color defaultLabelColor;
    private Color[] labelColors; 

    private boolean showSliceNames;
    
    // Start Angles/rotation for pies
    int[] startAngles;

    // Enables mouse interactivity
    private boolean interactive;

	/**
     * Creates a pie chart object.
     */
    public PieChart() {
        // One series with one sample.
        this(1);
    }

    /**
     * Creates a pie chart object for a given number of samples.
     *
     * @param samples number of samples
     */
    public PieChart(int samples) {
        // A single series: each sample becomes one slice of one pie.
        this(1, samples);
    }

    /**
     * Creates a pie chart object for a given number of series and samples.
     *
     * @param series number of series
     * @param samples number of samples
     */
    public PieChart(int series, int samples) {
        super(series, samples);
        renderer = new PieRenderer(this);
        chartType = "pie";
        // The per-slice arrays start at the sample count. resizeSliceArrays keeps them in step
        // when the count changes.
        sliceColors = new Color[samples];
        shadowColors = new Color[samples];
        labelColors = new Color[samples];
        // All entries start at 0, meaning no rotation for any pie.
        startAngles = new int[samples];
        explicitValues = new Hashtable();
        gap = 20;
        // 0.4f is a float literal widened to double. The stored ratio is therefore the float
        // nearest 0.4, not the double 0.4, so setDonutRatio(0.4) counts as a change.
        donutRatio = 0.4f;
        valueLabelsOn = false;
        showPercent = false;
        labelOutside = false;
        percentDecimals = 0;
        labelDistance = 0;
        showLabels = true;
        outlineColor = null;
        explodeRatio = 0.1;
        // 3 is the shared default for the label position and all three label styles.
        labelPosition = 3;
        seriesLabelStyle = 3;
        valueLabelStyle = 3;
        sampleLabelStyle = 3;
    }

    /**
     * Reset all chart options to initial/default values.
     */
    @Override
    public void reset() {
        super.reset();
        gap = 20;
        donutRatio = 0.4f;
        showPercent = false;
        labelOutside = false;
        percentDecimals = 0;
        labelDistance = 0;
        showLabels = true;
        outlineColor = null;
        explodeRatio = 0.1;
        showSliceNames = true;
        // Explicit slice values are cleared too, so getSliceValue returns 0 for every slice
        // afterwards.
        if (explicitValues != null) {
            explicitValues.clear();
        }
        interactive = false;
        labelPosition = 3;
        seriesLabelStyle = 3;
        valueLabelStyle = 3;
        sampleLabelStyle = 3;
    }

    /**
     * Returns the width of the specified pie slice as a percentage value.
     * @return a percent value between 0-100
     */
    public double getSlicePercent(int series, int sample) {
        // The index checks come first, so the sums below never read outside the data.
        if (series < 0 || series >= getSeriesCount()) {
            throw new IllegalArgumentException("Invalid series index: " + series);
        }
        if (sample < 0 || sample >= getSampleCount()) {
            throw new IllegalArgumentException("Invalid sample index: " + sample);
        }
        int seriesCount = getSeriesCount();
        double sum = 0.0D;
        // With one series, each sample is a slice of the single pie, so the total runs over
        // samples. With several series, the total for this sample runs over all series.
        if (seriesCount == 1) {
            // Only use positive values if only one series is present
            int sampleCount = getSampleCount();
            for (int i = 0; i < sampleCount; i++) {
                double d = getSampleValue(0, i);
                // Zero and negative values are left out of the total. Example: values 2, 3, -1, 5
                // give sum 10, so sample 1 gets 30.0.
                if (d > 0.0D) {
                    sum += d;
                }
            }
            double d = getSampleValue(0, sample);
            // Zero and negative values fall through to the final return of 0.
            if (d > 0.0D) {
                return d / sum * 100.0D;
            }
        } else {
            // Use positive values for all the series in a specific sample
            for (int i = 0; i < seriesCount; i++) {
                double d = getSampleValue(i, sample);
                if (d > 0.0D) {
                    sum += d;
                }
            }
            double d = getSampleValue(series, sample);
            // As in the single series case, zero and negative values fall through to 0 here.
            if (d > 0.0D) {
                return d / sum * 100.0D;
            }
        }
        return 0.0D;
    }

    /**
     * Specifies the angle in degrees between pies of a multiple series pie chart.
     *
     * @param angle angle gap between pies
     */
    public void setGap(int angle) {
        // Setters do nothing when the value is unchanged. Those that move pies, slices or labels
        // also set layoutChanged. Text-only options such as percent decimals set only
        // chartChanged.
        if (gap != angle) {
            gap = angle;
            chartChanged = true;
            layoutChanged = true;
            refresh();
        }
    }

    /**
     * Returns the angle in degrees between pies of a multiple series pie chart.
     *
     * @return angle gap between pies
     */
    public int getGap() {
        return gap;
    }

    /**
     * Specifies the starting angle in degrees for the first pie slice. By default, this angle is
     * 0 degrees.
     *
     * @param angle angle in degrees for slice
     */
    public void setStartAngle(int angle) {
        setStartAngle(0, angle);
    }

    /**
     * Specifies the starting angle in degrees for the first slice of a pie in a multiple series
     * pie chart. By default, these angles are 0 degrees. A negative pie index sets the angle
     * for all pies.
     *
     * @param pie index of the pie (0 for the first pie)
     * @param angle angle in degrees for slice
     */
    public void setStartAngle(int pie, int angle) {
        // Only the upper bound is checked, because any negative index means all pies.
        if (pie >= this.getSampleCount()) {
            throw new IllegalArgumentException("Invalid pie index: " + pie);
        }
        // Stored negated and reduced to a single turn
        Integer a;
        // The stored value always lies in -359..0, so getStartAngle returns 0..359. For example,
        // 450 gives v = 90 and is stored as -90. An angle of -90 gives v = -90 and is stored as
        // -360 - (-90) = -270, which reads back as 270.
        int v = angle % 360;
        if (v < 0) {
            a = new Integer(-360 - v);
        } else {
            a = new Integer(-v);
        }
        // A negative index writes the same angle into every pie's slot.
        if (pie < 0) {
            for (int i = 0; i < this.getSampleCount(); i++) {
                startAngles[i] = a.intValue(); 
            }
        } else {
            startAngles[pie] = a.intValue(); 
        }
        chartChanged = true;
        layoutChanged = true;
        refresh();
    }

    /**
     * Returns the starting angle in degrees for the first slice of a pie in a multiple series
     * pie chart.
     *
     * @param pie index of the pie (0 for the first pie)
     * @return start angle in degrees
     */
    public int getStartAngle(int pie) {
        // Undoes the negation applied by setStartAngle. An index outside startAngles throws
        // ArrayIndexOutOfBoundsException, not the IllegalArgumentException used by the color
        // getters.
        return -startAngles[pie];
    }

    /**
     * Specifies the ratio between the inner and the outer pie radia. Default is 0.4.
     *
     * @param ratio ratio between the inner and the outer radia
     */
    public void setDonutRatio(double ratio) {
        if (donutRatio != ratio) {
            donutRatio = ratio;
            chartChanged = true;
            layoutChanged = true;
            refresh();
        }
    }

    /**
     * Returns the ratio between the inner and the outer pie radia.
     *
     * @return ratio between the inner and the outer radia
     */
    public float getDonutRatio() {
        // Narrowed to float, so the value read back may differ slightly from the one set.
        return (float)donutRatio;
    }

    /**
     * Specifies the number of decimals used when the percentage is displayed. Default is 0 decimals.
     * @param percentDecimals The number of decimals used when the percentage is written to
     * the slice label.
     */
    public void setPercentDecimals(int percentDecimals) {
        if (this.percentDecimals != percentDecimals) {
            this.percentDecimals = percentDecimals;
            chartChanged = true;
            refresh();
        }
    }

    /**
     * Returns the number of decimals used when a percentage is displayed as a slice label.
     *
     * @return the number of decimals used when the percentage is displayed
     */
    public int getPercentDecimals() {
        return percentDecimals;
    }

    /**
     * If true, percentage values will be shown as the labels of the slices.
     * @param showPercent True, if percent values should be displayed on the slice label.
     */
    public void setShowPercent(boolean showPercent) {
        if (this.showPercent != showPercent) {
            this.showPercent = showPercent;
            chartChanged = true;
            refresh();
        }
    }

    /**
     * Returns true, if a percent value is displayed as a slice label.
     *
     * @return true if slice percentage value is shown
     */
    public boolean isShowPercent() {
        return showPercent;
    }

    /**
     * Specifies the position of the percentage labels. Values other than LABEL_INSIDE,
     * LABEL_OUTSIDE and 5 fall back to the default position 3.
     *
     * @param position label position
     */
    public void setLabelPosition(int position) {
        // Nothing happens when the position equals the current one. Otherwise the position is
        // first reset to 3 and then replaced only by LABEL_INSIDE, LABEL_OUTSIDE or 5.
        // LABEL_HIDDEN (2) and any other value leave it at 3. An unsupported value passed while
        // the position is already 3 causes no refresh.
        if (labelPosition != position) {
            labelPosition = 3;
            
            if (position == LABEL_INSIDE || position == LABEL_OUTSIDE || position == 5) {
                labelPosition = position; 
            }
            chartChanged = true;
            refresh();
        }
    }

    /**
     * Returns position of chart labels.
     *
     * @return the label position
     */
    public int getLabelPosition() {
        return labelPosition;
    }

    /**
     * If true, labels will be shown outside the pie slices.
     *
     * @param labelOutside True, if labels should be displayed outside the pie slices.
     */
    public void setLabelOutside(boolean labelOutside) {
        if (this.labelOutside != labelOutside) {
            this.labelOutside = labelOutside;
            chartChanged = true;
            layoutChanged = true;
            refresh();
        }
    }

    /**
     * Returns true, if the slice labels are shown outside the slices.
     *
     * @return true if labels are shown outside slices
     */
    public boolean isLabelOutside() {
        return labelOutside;
    }

    /**
     * Specifies the color for each slice. You can specify a default color for all slices by
     * using a negative value for the index.
     *
     * @param index the slice index. Use -1 to set the default color.
     * @param color the slice color
     */
    public void setSliceColor(int index, Color color) {
        // A non-negative index grows the array to index + 1 when needed and keeps existing
        // entries. Any negative index sets the default color instead. Only the per-slice branch
        // calls refresh.
        if (index >= 0) {
            if (index >= sliceColors.length) {
                // Resize array, ensure a minimum length
                Color[] minColors = new Color[index + 1];
                System.arraycopy(sliceColors, 0, minColors, 0, sliceColors.length);
                sliceColors = minColors;
            }
            sliceColors[index] = color;
            refresh();
        } else {
            defaultSliceColor = color;
        }
    }

    /**
     * Returns the color for the specified slice or the default slice color. Use -1 to get the 
     * default slice color.
     *
     * @param index the slice index or -1
     * @return the slice color (or default color)
     */
    public Color getSliceColor(int index) {
    	// Only -1 selects the default. Other negative indexes, like indexes past the end, are
    	// reported as IllegalArgumentException. A slot that was never set returns null.
    	if (index == -1) {
    		return defaultSliceColor;
    	} else {
	        try {
	            return sliceColors[index];
	        } catch (IndexOutOfBoundsException e) {
	            throw new IllegalArgumentException("Invalid pie index: " + index);
	        }
    	}
    }

    /**
     * Specifies the shadow color for each pie slice. A negative index sets the default
     * shadow color.
	 */
    public void setShadowColor(int index, Color color) {
        // Same growth and default rules as setSliceColor.
        if (index >= 0) {
	        if (index >= shadowColors.length) {
	            // Resize array, ensure a minimum length
	            Color[] minColors = new Color[index + 1];
	            System.arraycopy(shadowColors, 0, minColors, 0, shadowColors.length);
	            shadowColors = minColors;
	        }
	        shadowColors[index] = color;
	        refresh();
        } else {
        	defaultShadowColor = color;
        }
    }

    /**
     * Returns the shadow color for the specified slice.
     *
     * @param index the slice index or -1
     * @return the slice shadow color (or default shadow color)
     */
    public Color getShadowColor(int index) {
    	// Only -1 selects the default; other out-of-range indexes throw IllegalArgumentException.
    	if (index == -1) {
    		return defaultShadowColor;
    	} else {
	        try {
	            return shadowColors[index];
	        } catch (IndexOutOfBoundsException e) {
	            throw new IllegalArgumentException("Invalid pie index: " + index);
	        }
    	}
    }

    /**
     * Specifies the color of slice labels and percentages.
     * 
     * @param index the slice index or -1
     * @param color the label color
     */
    public void setLabelColor(int index, Color color) {
        // Same growth and default rules as setSliceColor.
        if (index >= 0) {
	        if (index >= labelColors.length) {
	            // Resize array, ensure a minimum length
	            Color[] minColors = new Color[index + 1];
	            System.arraycopy(labelColors, 0, minColors, 0, labelColors.length);
	            labelColors = minColors;
	        }
	        labelColors[index] = color;
	        refresh();
        } else {
        	defaultLabelColor = color;
        }
    }

    /**
     * Returns the color of slice labels and percentages.
     *
     * @param index the slice index or -1 to get the default label color.
     * @return the label color
     */
    public Color getLabelColor(int index) {
    	// Only -1 selects the default; other out-of-range indexes throw IllegalArgumentException.
    	if (index == -1) {
    		return defaultLabelColor;
    	} else {
	        try {
	            return labelColors[index];
	        } catch (IndexOutOfBoundsException e) {
	            throw new IllegalArgumentException("Invalid pie index: " + index);
	        }
    	}
    }

    /**
     * Specifies a named font.
     *
     * @param fontName the font name
     * @param font the font
     */
    @Override
    public void setFont(String fontName, Font font) {
    	super.setFont(fontName, font);
    }

    /**
     * Specifies the gap between slice labels and its pie slices.
     *
     * @param distance distance between labels and pie slices.
     */
    public void setLabelDistance(int distance) {
        if (labelDistance != distance) {
            labelDistance = distance;
            chartChanged = true;
            layoutChanged = true;
            refresh();
        }
    }

    /**
     * Returns the gap between slice labels and its pie slices.
     *
     * @return distance between labels and pie slices.
     */
    public int getLabelDistance() {
        return labelDistance;
    }

    /**
     * Specifies the gap between pie slices and exploded slices as a ratio of the pie's radius.
     * Default is 0.1 which means that the gap is 10% of the radius.
     *
     * @param ratio gap between exploded slices
     */
    public void setExplodeRatio(double ratio) {
        if (explodeRatio != ratio) {
            explodeRatio = ratio;
            chartChanged = true;
            layoutChanged = true;
            refresh();
        }
    }

    /**
     * Returns the gap between pie slices and exploded slices.
     *
     * @return the gap between exploded slices
     */
    public double getExplodeRatio() {
        return explodeRatio;
    }

    /**
     * Explicitly specifies the value of a slice. Specifying a 0 value removes the explicit
     * value.
     *
     * @param pie the index of the pie (0 for the first pie)
     * @param slice the slice number (0 for the first slice)
     * @param value the slice value
     */
    public void setSliceValue(int pie, int slice, double value) {
        // The pie and slice pair is packed into one key: pie 2, slice 5 gives 2000005.0. Keys stay
        // distinct only while slice is below 1,000,000. getSliceValue must build the key with the
        // same formula.
        Double key = new Double(pie * 1000000 + slice);
        // Zero is the "not set" marker. Storing it would look the same as having no entry, so the
        // key is removed instead.
        if (value != 0) {
            explicitValues.put(key, new Double(value));
        } else {
            explicitValues.remove(key);
        }
        chartChanged = true;
        layoutChanged = true;
        refresh();
    }

    /**
     * Returns the explicit value of a slice. If the slice value has not been explicitly set using
     * setSliceValue, 0 is returned to indicate that the value is not explicitly set.
     *
     * @param pie The index of the pie (0 for the first pie)
     * @param slice The slice number (0 for the first slice)
     * @return The explicit slice width or 0.
     */
    public double getSliceValue(int pie, int slice) {
        // Must build the key exactly as setSliceValue does, or the lookup misses.
        Double key = new Double(pie * 1000000 + slice);
        Double value = (Double)explicitValues.get(key);
        if (value != null) {
            return value.doubleValue();
        }
        return 0;
    }

    /**
     * If true, labels will be shown on the pie chart.
     *
     * @param showLabels True, if labels should be displayed.
     */
    public void setShowLabels(boolean showLabels) {
        if (this.showLabels != showLabels) {
            this.showLabels = showLabels;
            chartChanged = true;
            refresh();
        }
    }

    /**
     * Returns true, if slice labels are shown on the pie chart.
     *
     * @return true if labels are shown
     */
    public boolean isShowLabels() {
        return showLabels;
    }

    /**
     * Specifies the color used to draw the pie chart outline.
     *
     * @param color Pie chart outline color
     */
    public void setOutlineColor(Color color) {
        // Compared by reference, so an equal but distinct Color instance still triggers a refresh.
        if (outlineColor != color) {
            outlineColor = color;
            chartChanged = true;
            refresh();
        }
    }

    /**
     * Returns the color used to draw the pie chart outline.
     *
     * @return Pie chart outline color
     */
    public Color getOutlineColor() {
        return outlineColor;
    }

    /**
     * Specifies whether to show the slice names in the labels.
     *
     * @param show whether to show slice names
     */
    public void setShowSliceNames(boolean show) {
        // Unlike most setters, no change flag is set and no refresh is requested.
        showSliceNames = show;
    }

    /**
     * Returns whether slice names are shown in the slice labels.
     *
     * @return whether slice names are shown
     */
    public boolean isShowSliceNames() {
        return showSliceNames;
    }

    /**
     * Enables pie slices to be clickable for initiating actions.
     *
     * @param interactive whether slices are clickable
     */
    public void setInteractive(boolean interactive) {
        // No refresh is requested. processEvent reads this flag for each event.
        this.interactive = interactive;
    }

    /**
     * Returns whether interactive mode is enabled.
     *
     * @return whether slices are clickable
     */
    public boolean isInteractive() {
        return interactive;
    }

    /**
     * Returns the polygon for the specified slice.
     *
     * @param pie the index of the pie (0 for the first pie)
     * @param slice the slice number (0 for the first slice)
     * @return the polygon for the slice
     */
    public Polygon getSlicePolygon(int pie, int slice) {
        // The cast holds because the constructor assigns a PieRenderer.
        return ((PieRenderer)renderer).getSlicePolygon(pie, slice);
    }

    // template method that returns the bounds of the chart
    @Override
    protected Rectangle getPlotBounds() {
        // The whole chart area serves as the plot area.
        return getChartBounds();
    }

    /** Resizes the sample specific color and start angle arrays to the current number of
     * samples.
     */
    @Override
    protected void resizeSliceArrays() {
        // The superclass and the renderer are resized first. Each array is then truncated or
        // padded to the sample count. New color slots are null, and new start angles are 0.
        super.resizeSliceArrays();
        renderer.resizeArrays();
        int sampleCount = getSampleCount();
        if (sliceColors != null && sampleCount != sliceColors.length) {
            Color[] minColors = new Color[sampleCount];
            int len = Math.min(sampleCount, sliceColors.length);
            System.arraycopy(sliceColors, 0, minColors, 0, len);
            sliceColors = minColors;
        }
        if (shadowColors != null && sampleCount != shadowColors.length) {
            Color[] minColors = new Color[sampleCount];
            int len = Math.min(sampleCount, shadowColors.length);
            System.arraycopy(shadowColors, 0, minColors, 0, len);
            shadowColors = minColors;
        }
        if (labelColors != null && sampleCount != labelColors.length) {
            Color[] minColors = new Color[sampleCount];
            int len = Math.min(sampleCount, labelColors.length);
            System.arraycopy(labelColors, 0, minColors, 0, len);
            labelColors = minColors;
        }
        if (startAngles != null && sampleCount != startAngles.length) {
            int[] minAngles = new int[sampleCount];
            int len = Math.min(sampleCount, startAngles.length);
            System.arraycopy(startAngles, 0, minAngles, 0, len);
            startAngles = minAngles;
        }
    }
	
    // Format the label for a slice. Uses the slice percentage as label when percentages are
    // shown at the given position.
    @Override
    protected String formatLabel(int pie, int slice, int position, boolean appendVal, String s) {
    	// The pie >= 0 check keeps getSlicePercent from throwing on a negative index. The
    	// percentage replaces s only at the position matching labelPosition, and the result still
    	// goes through the superclass formatting.
    	if (showPercent && labelPosition == position && pie >= 0) {
			s = formatNumber(getSlicePercent(pie, slice),getPercentDecimals()) + "%";			
    	}
        return super.formatLabel(pie, slice, position, appendVal, s);
    }

    /**
     * Checks if the labels for the specified pie or slice should be displayed.
     */
    @Override
    public boolean isLabelShown(int pieIndex) {
        // Every label kind is tested against style 3, which is also the default set in the
        // constructor and in reset. The non-short-circuit | means isSeriesLabelsOn(pieIndex) is
        // called every time.
        return (valueLabelsOn && valueLabelStyle == 3) |
	           (sampleLabelsOn && sampleLabelStyle == 3) |
               (isSeriesLabelsOn(pieIndex) && seriesLabelStyle == 3) |
               (showPercent && labelPosition == 3);
    }
	
    /**
     * Provided to make pie slices clickable.
     *
     * @param evt the AWT event
     */
    @Override
    protected void processEvent(AWTEvent evt) {
        // The renderer sees the event before the superclass, and only in interactive mode. The
        // superclass always receives the event.
        if (interactive) {
            ((PieRenderer)renderer).handleEvent(evt);
        }
    	super.processEvent(evt);
    }

	/**
	 * Returns the data point at the specified coordinates.
     *
	 * @param cord The pixel coordinates of the slice point.
     * @return The slice data point
	 */
	@Override
	public DataPoint getSliceAt(Point cord) {
		return renderer.getDataPointAt(cord);
	}    

}
