/*
 * Holds the scale settings of one chart axis. Per-series values such as bounds, visible window,
 * step, precision, color, format and grid switch sit in parallel arrays indexed by series.
 * Axis-wide settings cover grid lines, range markers, label placement and insets. Any setter that
 * touches a higher series grows every parallel array together through ensureCapacity, so the
 * arrays share one length, while getters clamp the index into range. Bounds are set directly or
 * derived from the chart's data by autoMax, autoMin, setMaxRange and setMinRange. The current max
 * and min then define the visible window that valueToPixel and automatic precision use.
 */
package com.bridalix.chart;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.Serializable;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;

//  Class:		Axis
//
//  Description:        Describes the properties of an axis in the Chart.
//
//***********************************************************************************

public class Axis implements Serializable {
    
    // Alignments
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    
    // Label sides
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;
    
    /**
     * Source of data extremes, overlays, series count, chart type and label parameters for the
     * auto-range and grid methods.
     */
    ChartBase chart;
    
    /**
     * Each of these arrays is indexed by series and is replaced by a longer copy in
     * ensureCapacity, so all of them keep the same length.
     */
    boolean[] visible;
    /**
     * maxBound and minBound are the outer limits of a series, while currentMax and currentMin are
     * the visible window clamped inside them by setCurrentMax and setCurrentMin.
     */
    double[] maxBound;
    double[] minBound;
    double[] currentMax;
    double[] currentMin;
    double[] steps;
    int[]    labelOrder;
    Color[]  colors;
    boolean[] gridEnabled;
    
    /**
     * Span used by setGridLines to place automatic grid lines; setRange requires min strictly
     * below max.
     */
    double rangeMin;
    double rangeMax;
    boolean reversed;
    Color defaultGridColor;
    /**
     * Integer.MAX_VALUE stands for no limit and is reported as -1 by getMaxGridLines.
     */
    int maxGridLines;
    /**
     * Exclusive upper limit on the indices accepted by setGridLine and setGridColor(int, Color).
     */
    int maxGridLineIndex;
    
    double[] gridValues;      // Grid line values as set by the user
    double[] autoGridValues;  // Grid line values computed by setGridLines
    
    Color gridColor;
    Color[] gridColors;
    /**
     * A precision of -1 asks getPrecision to derive the digit count from the current range.
     */
    int[] precisions;
    int alignment;
    boolean enabled;
    /**
     * Four general-purpose switches; setFlag and isFlag ignore indices outside 0 to 3.
     */
    private boolean[] flags;
    Insets insets;

    /**
     * Range markers keyed by id; putRange adds or removes an id in all five tables together, so
     * they share one key set.
     */
    Hashtable rangeKeys;
    Hashtable rangeValues;
    Hashtable rangeColors;
    Hashtable rangeStyles;
    Hashtable rangeAlignments;

    /**
     * -1 or a side clamped to at most RIGHT by setLabelSide.
     */
    int labelSide;
    private NumberFormat[] formats;

    boolean[] autoRange;
    
    int defaultLabelSide;
    /**
     * Per series, the series whose window is reset when auto-range is switched off; -1 means every
     * series, and new slots default to their own index.
     */
    int[] linkedAxes;
    boolean labelsDisplayed;
    
    /**
     * Starts with a single series slot (index 0) whose bounds and window are 0 to 100 and whose
     * grid is enabled.
     */
    public Axis(ChartBase chart) {
        this.chart = chart;
        
        // Range option
        this.rangeKeys = new Hashtable ();
        this.rangeValues = new Hashtable ();
        this.rangeColors = new Hashtable ();
        this.rangeStyles = new Hashtable ();
        this.rangeAlignments = new Hashtable ();
        this.labelSide = -1;
        visible = new boolean[1];
        steps = new double[1];
        labelOrder = new int[1];
        maxBound = new double[1];
        minBound = new double[1];
        currentMax = new double[1];
        currentMin = new double[1];
        precisions = new int[1];
        colors = new Color[1];
        gridEnabled = new boolean[1];
        autoRange = new boolean[1];
        linkedAxes = new int[1];
        flags = new boolean[4];
        
        alignment = VERTICAL;
        maxGridLines = Integer.MAX_VALUE;
        maxGridLineIndex = 10000;
        rangeMin = 0;
        rangeMax = 100;
        reversed = false;
        defaultGridColor = Color.lightGray;
        visible[0] = true;
        precisions[0] = 0;
        gridEnabled[0] = true;
        autoRange[0] = false;
        labelsDisplayed = false;
        maxBound[0] = 100;
        minBound[0] = 0;
        currentMax[0] = 100;
        currentMin[0] = 0;
        defaultLabelSide = RIGHT;
        labelOrder[0] = 0;
        linkedAxes[0] = 0;
        gridValues = null;
        autoGridValues= null;
        gridColor = Color.lightGray;
        gridColors = null;
        
        rangeMin = 0;
        rangeMax = 100.0;

        // -1 on every side marks insets that have not been set.
        insets = new Insets (-1, -1, -1, -1);
        formats = new NumberFormat[1];
    }
    
    /**
     * Restores the defaults of the constructor, but only slot 0 of the per-series arrays is reset;
     * higher series, colors, steps, formats, flags and enabled keep their values, and array
     * lengths do not shrink.
     */
    public void reset () {
        alignment = VERTICAL;
        maxGridLines = Integer.MAX_VALUE;
        maxGridLineIndex = 10000;
        rangeMin = 0;
        rangeMax = 100;
        reversed = false;
        defaultGridColor = Color.lightGray;
        visible[0] = true;
        precisions[0] = 0;
        
        gridEnabled[0] = true;
        
        rangeKeys.clear ();
        rangeValues.clear ();
        rangeColors.clear ();
        rangeStyles.clear ();
        rangeAlignments.clear ();
        
        this.labelSide = -1;
        
        autoRange[0] = false;
        labelsDisplayed = false;
        maxBound[0] = 100;
        minBound[0] = 0;
        currentMax[0] = 100;
        currentMin[0] = 0;
        defaultLabelSide = RIGHT;
        labelOrder[0] = 0;
        linkedAxes[0] = 0;
        gridValues = null;
        autoGridValues= null;
        gridColor = Color.lightGray;
        gridColors = null;
        
        rangeMin = 0;
        rangeMax = 100.0;

        insets = new Insets (-1, -1, -1, -1);
    }
    
    /**
     * Number of series slots; visible has the same length as every other per-series array.
     */
    public int size () {
        return visible.length;
    }
    
    /**
     * A negative series is treated as series 0, and arrays grow to fit higher ones.
     */
    public void setMax (int series, double newMax) {
        series = Math.max (0, series);
        ensureCapacity (visible.length, series+1);
        maxBound[series] = newMax;
        // The window is pulled down to the new bound but never raised, e.g. currentMax 100 with
        // newMax 80 gives 80, with newMax 120 stays 100; when auto-range is off the window follows
        // the new bound exactly.
        this.currentMax[series] = Math.min (currentMax[series], newMax); 
        if (this.autoRange[series] == false)
            this.currentMax[series] = newMax;
    }
    
    public double getMax (int series) {
        // Out-of-range indices read the nearest slot, e.g. series 5 with two slots reads slot 1.
        return maxBound[Math.min(maxBound.length-1, Math.max(0, series))];
    }

    public void autoMax (double maxBufferRatio) {
        autoMax (0, maxBufferRatio);
    }
    
    /**
     * Takes the series maximum from the chart and from overlays 0 to 9, plus the range marker
     * values for series 0.
     */
    void autoMax (int series, double maxBufferRatio) {
        series = Math.max (0, series);
        ensureCapacity (maxBound.length, series+1);
        double max = chart.getMaxValue (series);
        double min = chart.getMinValue (series);
        
        // Check overlays
        ChartBase overlay;
        for (int i = 0; i < 10; i++) {
            overlay = chart.getOverlay (i);
            if (overlay != null) {
                max = Math.max (max, overlay.getMaxValue (series));
                min = Math.min (min, overlay.getMinValue (series));
            }
        }

        // Check range values
        if (series == 0) {
            Enumeration en = rangeValues.elements ();
            double val;
            while (en.hasMoreElements ()) {
                val = ((Double) en.nextElement()).doubleValue ();
                max = Math.max (val, max);
            }
        }
        
        // A positive maximum is scaled by the absolute ratio, e.g. max 80 and ratio 1.1 give 88;
        // all-zero data gives 100 and a non-positive maximum otherwise gives 0.
        if (max > 0) {
            setMax (series, max * Math.abs(maxBufferRatio));  
        }
        else if (max == 0 && min == 0)
            setMax (series, 100);
        else  {
            setMax (series, 0);
        }
    }

    public void setMaxRange (double maxBufferRatio, double roundBufferRatio) {
        setMaxRange (0, maxBufferRatio, roundBufferRatio);
    }
    
    /**
     * Like autoMax but rounds the scaled maximum upward; overlays are not consulted here.
     */
    public void setMaxRange (int series, double maxBufferRatio, double roundBufferRatio) {
        double max, min;
        series = Math.max (0, series);
        ensureCapacity (maxBound.length, series+1);
        max = chart.getMaxValue (series);
        min = chart.getMinValue (series);
        
        // Check range values
        if (series == 0) {
            Enumeration en = rangeValues.elements ();
            double rangeValue;
            while (en.hasMoreElements ()) {
                rangeValue = ((Double) en.nextElement()).doubleValue ();
                max = Math.max (rangeValue, max);
            }
        }
        
        if (max > 0) {
            roundBufferRatio = Math.abs (roundBufferRatio);
            maxBufferRatio = max * Math.abs(maxBufferRatio);  
            // Whole-number steps round up to the next multiple, e.g. max 80, ratio 1.1, step 25:
            // 88 % 25 = 13, so 88 - 13 + 25 = 100; an exact multiple is kept.
            if (roundBufferRatio % 1 == 0) {
                if ((maxBufferRatio % roundBufferRatio) == 0) 
                    setMax (series, maxBufferRatio);
                else 
                    setMax (series, maxBufferRatio - (maxBufferRatio % roundBufferRatio) + roundBufferRatio);
            }
            else {
                // Fractional steps are added from 0 until the target is reached, e.g. target 1.3
                // with step 0.5 gives 1.5.
                double value = 0;
                while (value < maxBufferRatio) {
                    value += roundBufferRatio;
                }
                setMax (series, value);
            }
        }
        else if (max == 0 && min == 0)
            setMax (series, 100);
        else  {
            setMax (series, 0);
        }
    }
    
    /**
     * Mirror of setMax: the window is raised to the new lower bound but never lowered, and follows
     * it exactly when auto-range is off.
     */
    public void setMin (int series, double newMin) {
        series = Math.max (0, series);
        ensureCapacity (minBound.length, series+1);
        minBound[series] = newMin;
        currentMin[series] = Math.max (currentMin[series], newMin);
        if (this.autoRange[series] == false)
            this.currentMin[series] = newMin;
    }
    
    public double getMin (int series) {
        return minBound[Math.min(minBound.length-1, Math.max(0, series))];
    }

    public void autoMin (double minBufferRatio) {
        autoMin (0, minBufferRatio);
    }
    
    /**
     * Uses only the chart's series minimum and, for series 0, range marker values; a negative
     * minimum is scaled, e.g. -40 with ratio 1.1 gives -44, anything else gives 0.
     */
    void autoMin (int series, double minBufferRatio) {
        series = Math.max (0, series);
        ensureCapacity (minBound.length, series+1);
        double min = chart.getMinValue (series);

        // Check range values
        if (series == 0) {
            Enumeration en = rangeValues.elements ();
            double val;
            while (en.hasMoreElements ()) {
                val = ((Double) en.nextElement()).doubleValue ();
                min = Math.min (val, min);
            }
        }

        // Set min bound
        if (min < 0) {
            setMin (series, min * Math.abs(minBufferRatio));
        }
        else {
            setMin (series, 0);
        }
    }
    
    public void setMinRange (double minBufferRatio, double roundBufferRatio) {
        setMinRange (0, minBufferRatio, roundBufferRatio);
    }

    /**
     * Like autoMin but rounds the scaled minimum downward to a step.
     */
    public void setMinRange (int series, double minBufferRatio, double roundBufferRatio) {
        double min;
        series = Math.max (0, series);
        ensureCapacity (minBound.length, series+1);
        min = chart.getMinValue (series);
        
        // Check range values
        if (series == 0) {
            Enumeration en = rangeValues.elements ();
            double rangeValue;
            while (en.hasMoreElements ()) {
                rangeValue = ((Double) en.nextElement()).doubleValue ();
                min = Math.min (rangeValue, min);
            }
        }
        
        if (min < 0) {
            roundBufferRatio = Math.abs (roundBufferRatio);
            minBufferRatio = min * Math.abs(minBufferRatio);  
            // Java's % keeps the sign of the dividend, so with -44 and step 25: -44 % 25 = -19,
            // and -44 + 19 - 25 = -50.
            if (roundBufferRatio % 1 == 0) {
                if ((minBufferRatio % roundBufferRatio) == 0) 
                    setMin (series, minBufferRatio);
                else 
                    setMin (series, minBufferRatio - (minBufferRatio % roundBufferRatio) - roundBufferRatio);
            }
            else {
                // Fractional steps are subtracted from 0 until the value is at or below the
                // target.
                double value = 0;
                while (value > minBufferRatio) {
                    value -= roundBufferRatio;
                }
                setMin (series, value);
            }
        }
        else  {
            setMin (series, 0);
        }
    }
    
    /**
     * With ascending bounds the value is clamped into currentMin..maxBound, e.g. bounds 0..100,
     * currentMin 20: 150 gives 100, 10 gives 20; with bounds not ascending the comparisons are
     * inverted.
     */
    public void setCurrentMax (int series, double value) {
        ensureCapacity (currentMax.length, series+1);
        if (maxBound[series] > minBound[series]) {
            value = Math.min (maxBound[series], value);
            currentMax[series] = Math.max (currentMin[series], value);
        }
        else {
            value = Math.max (maxBound[series], value);
            currentMax[series] = Math.min (currentMin[series], value);
        }
    }
    
    public double getCurrentMax (int series) {
        series = Math.min (currentMax.length-1, Math.max (0, series));
        return currentMax[series];
    }
    
    /**
     * Mirror of setCurrentMax: the value is clamped into minBound..currentMax for ascending
     * bounds.
     */
    public void setCurrentMin (int series, double value) {
        series = Math.max (0, series);
        ensureCapacity (currentMin.length, series+1);
        if (maxBound[series] > minBound[series]) {
            value = Math.max (minBound[series], value);
            currentMin[series] = Math.min (currentMax[series], value);
        }
        else {
            value = Math.min (minBound[series], value);
            currentMin[series] = Math.max (currentMax[series], value);
        }
    }
    
    public double getCurrentMin (int series) {
        series = Math.min (currentMin.length-1, Math.max (0, series));
        return currentMin[series];
    }
    
    /**
     * Stored only; nothing in this class reads steps except getStep.
     */
    public void setStep (int series, double newStep) {
        ensureCapacity (steps.length, series+1);
        steps[series] = newStep;
    }
    
    public double getStep (int series) {
        return steps[Math.min(steps.length-1, Math.max(0, series))];
    }
    
    public void setVisible (int series, boolean visible) {
        series = Math.max (0, series);
        ensureCapacity (this.visible.length, series+1);
        this.visible[series] = visible;
    }
    
    /**
     * Series beyond the last slot report false, and a negative series reads slot 0.
     */
    public boolean isVisible (int series) {
        if (series < visible.length) 
            return visible[Math.max(0, series)];
        else 
            return false;
    }
    
    public void setLabelOrder (int series, int order) {
        series = Math.max (0, series);
        ensureCapacity (labelOrder.length, series+1);
        // Order is forced to 0 or 1, e.g. 5 becomes 1.
        labelOrder[series] = Math.min (1, Math.max (0, order));
    }
    
    public int getLabelOrder (int series) {
        return labelOrder[Math.min(labelOrder.length-1, Math.max(0,series))];
    }
    
    public void setColor (int series, Color color) {
        series = Math.max (0, series);
        ensureCapacity (colors.length, series+1);
        colors[series] = color;
    }
    
    public Color getColor (int series) {
        series = Math.min (colors.length-1, Math.max(0,series));
        // An unset series color falls back to the chart's overlay color.
        return colors[series] != null ? colors[series] : chart.getOverlayColor ();
    }
    
    public void setPrecision (int series, int fractionDigits) {
        series = Math.max (0, series);
        ensureCapacity (this.precisions.length, series+1);
        precisions[series] = fractionDigits;
    }
    
    public int getPrecision (int series) {
        int precision;
        series = Math.max (0, Math.min(precisions.length-1, series));
        precision = precisions[series];
        // Automatic precision counts digits until range times 10^precision reaches 10, e.g. range
        // 0.5: 0.5, then 5, then 50, giving 2; a range of 100 or 0 gives 0.
        if (precision == -1) {
            // Automatic: add fraction digits until the scaled range reaches 10
            double range = Math.abs (getCurrentMax (series) - getCurrentMin (series));
            precision = 0;
            for (double value = range; range > 0 && value < (double)10; value = range * Math.pow (10, precision)) {
                precision++;
            }
        }

        // Results are capped at 18 digits.
        return Math.min (precision, 18);
    }
    
    public void setReversed (boolean reversed) {
        if (reversed != this.reversed) {
            this.reversed = reversed;
        }
    }
    
    public boolean isReversed () {
        return reversed;
    }
    
    /**
     * Any negative count means unlimited.
     */
    public void setMaxGridLines (int count) {
        if (count != maxGridLines) {
            if (count > -1)
                maxGridLines = count;
            else
                maxGridLines = Integer.MAX_VALUE;
        }
    }
    
    public int getMaxGridLines () {
        return (maxGridLines != Integer.MAX_VALUE ? maxGridLines : -1);
    }

    public void setAutoGridLines (boolean enabled) {
        // Passing -1 for both values selects the count-based branch of setGridLines.
        setGridLines (enabled, -1, -1);
    }
    
    public void setGridLines (boolean enabled, double firstLine, double lineWidth) {
        // Cleared first, so disabling leaves no automatic grid lines.
        autoGridValues= null;
        if (enabled) {
            // A non-positive first line with a positive width starts one width above zero.
            if (firstLine <= 0 && lineWidth > 0) 
                firstLine = lineWidth;
            // Without a width, lines split rangeMin..rangeMax evenly, one fewer than the series
            // count for bar charts and two fewer for line charts, e.g. range 0..100 with 5 bar
            // series gives 20, 40, 60, 80; other chart types give an empty array.
            if (lineWidth <= 0) {
                int seriesCount = chart.getSeriesCount ();
                int count = 0;
                if (chart.chartType.equals ("bar"))
                    count = seriesCount - 1;
                else if (chart.chartType.equals ("line"))
                    count = seriesCount - 2;
                if (count >= 0) {
                    double step = (this.rangeMax - this.rangeMin) / (count+1);
                    autoGridValues= new double [count];
                    for (int i = 0; i < autoGridValues.length; i++)
                        autoGridValues[i] = this.rangeMin + (step * (i+1));
                }
            }
            else {
                // With a width, lines run from firstLine upward, e.g. rangeMax 100, first 10,
                // width 25: ceil(3.6) = 4 lines at 10, 35, 60, 85.
                autoGridValues= new double [(int) Math.ceil ((this.rangeMax - firstLine) / lineWidth)];
                for (int i = 0; i < autoGridValues.length; i++)
                    autoGridValues[i] = firstLine + (lineWidth * i);
            }
        }
    }
    
    /**
     * True whenever setGridLines built an array, even an empty one.
     */
    public boolean hasGridLines () {
        return autoGridValues!= null;
    }

    public void setGridValues (double[] values) {
        // The caller's array itself is kept, so later changes to it show through getGridValues.
        gridValues = values;
    }
    
    public double[] getGridValues () {
        return this.gridValues;
    }
    
    /**
     * Index must lie in 0 up to maxGridLineIndex; gaps are filled with Integer.MIN_VALUE, the same
     * marker getGridLine returns for an unset line.
     */
    public void setGridLine (int lineIndex, double value) {
        if (lineIndex < maxGridLineIndex && lineIndex >= 0) {
            if (gridValues == null) {
                gridValues = new double [lineIndex+1];
                for (int i = 0; i < gridValues.length; i++)
                    gridValues[i] = Integer.MIN_VALUE;
            }
            if (lineIndex >= gridValues.length) {
                double[] newArray = new double [lineIndex+1];
                System.arraycopy (gridValues, 0, newArray, 0, gridValues.length);
                // The loop stops one short because the last slot receives the value below, e.g.
                // length 2 and index 4 fill slots 2 and 3.
                for (int i = gridValues.length; i < newArray.length-1; i++)
                    newArray[i] = Integer.MIN_VALUE;
                gridValues = newArray;
            }    
            gridValues[lineIndex] = value;
        }
        else 
            throw new IllegalArgumentException ("Illegal vertical grid line index: " + lineIndex);
    }
    
    public double getGridLine (int lineIndex) {
        if (this.gridValues != null && lineIndex < gridValues.length)
            return gridValues[lineIndex];
        else
            return Integer.MIN_VALUE;
    }

    /**
     * Equal values are rejected as well.
     */
    public void setRange (double min, double max) {
        if (min >= max)
            throw new IllegalArgumentException ("Min is more or equal than max: " + min + ", " + max);
        else {
            rangeMin = min;
            rangeMax = max;
        }
    }

    /**
     * Null falls back to light gray; this single color is separate from the per-line gridColors.
     */
    public void setGridColor (Color color) {
        this.gridColor = color;
        if (this.gridColor == null)
            this.gridColor = Color.lightGray;
    }
    
    /**
     * Applies one color per user-set grid value and does nothing when no grid values are set.
     */
    public void setAllGridColors (Color color) {
        if (gridValues != null) {
            Color[] colors = new Color [gridValues.length];
            for (int i = 0; i < gridValues.length; i++)
                colors[i] = color;
            setGridColors (colors);
        }
    }

    public void setGridColors (Color[] colors) {
        gridColors = colors;
    }
    
    public Color[] getGridColors () {
        return gridColors;
    }
    
    /**
     * Grows the color array as needed; slots skipped over stay null and getGridColor returns that
     * null.
     */
    public void setGridColor (int series, Color color) {
        if (series < maxGridLineIndex && series >= 0) {
            if (gridColors == null) {
                gridColors = new Color [series+1];
            }
            if (series >= gridColors.length) {
                Color[] newArray = new Color [series+1];
                System.arraycopy (gridColors, 0, newArray, 0, gridColors.length);
                gridColors = newArray;
            }    
            gridColors[series] = color;
        }
        else 
            throw new IllegalArgumentException ("Illegal vertical grid line index: " + series);
    }
    
    /**
     * Only indices past the end of the array fall back to the default grid color.
     */
    public Color getGridColor (int series) {
        if (gridColors != null && series < gridColors.length)
            return gridColors[series];
        else
            return getDefaultGridColor ();
    }
    
    /**
     * Null falls back to light gray.
     */
    public void setDefaultGridColor (Color color) {
        defaultGridColor = color;
        if (defaultGridColor == null)
            defaultGridColor = Color.lightGray;
    }
    
    public Color getDefaultGridColor () {
        return defaultGridColor;
    }
    
    public void setGridEnabled (int series, boolean enabled) {
        // Any negative series becomes -1, which switches every existing slot.
        series = Math.max (-1, series);
  
        if (series == -1) {
            for (int i = 0; i < gridEnabled.length; i++)
                gridEnabled[i] = enabled;
        }
        else {
            ensureCapacity (gridEnabled.length, series+1);
            gridEnabled[series] = enabled;
        }
    }

    public boolean isGridEnabled (int series) {
        // Out-of-range indices read the nearest slot.
        series = Math.min(gridEnabled.length-1, Math.max(0, series));
        return gridEnabled[series];
    }

    public void putRange (String id, double value, Color color, int labelType, int alignment) {
        // A null color deletes the id from all five tables; otherwise each entry for the id is
        // overwritten.
        if (color == null) {
            rangeKeys.remove (id);
            rangeValues.remove (id);
            rangeColors.remove (id);
            rangeStyles.remove (id);
            rangeAlignments.remove (id);
        }
        else {
            rangeKeys.put (id, id);
            rangeValues.put (id, new Double (value));
            rangeColors.put (id, color);
            rangeStyles.put (id, new Integer (labelType));
            rangeAlignments.put (id, new Integer (alignment));
        }
    }
     
    /**
     * The key must exist in the tables, since each lookup is unboxed directly; the value is
     * formatted through the chart's series 0 format.
     */
    String buildRangeLabel (String key) {
        String label = "";
        int style = ((Integer)rangeStyles.get (key)).intValue ();
        int alignment = ((Integer)rangeAlignments.get (key)).intValue ();
        double value = ((Double) rangeValues.get (key)).doubleValue ();
        String valueStr = ((Chart)chart).formatValue (0, value);
        String prefix = chart.getParameter ("rangeLabelPrefix");
        String postfix = chart.getParameter ("rangeLabelPostfix");
        
        // Prefix and postfix chart parameters wrap the value only when present.
        if (prefix != null)
            valueStr = prefix + valueStr;
        if (postfix != null)
            valueStr = valueStr + postfix;
        
        switch (style) {
            case 0: // no label
                label = "";
                break; 
            case 1: // id only
                label = key;
                break; 
            case 2: // value only
                label = valueStr;
                break; 
            case 3: // id and value
                // Before or after
                if (labelOrder[alignment] == 0)
                    label = key + " " + valueStr;
                else 
                    label = valueStr + " " + key;
                break; 
        }
        return label;
    }
    
    public double getRangeValue (String id) {
        // Unknown ids give 0.
        if (rangeValues.get (id) != null)
            return ((Double) rangeValues.get (id)).doubleValue ();
        else
            return 0;
    }
    
    
    public void setLabelSide (int side) {
        // Clamped to -1 through RIGHT, so TOP and BOTTOM (2 and 3) become RIGHT.
        labelSide = Math.min (RIGHT, Math.max (-1, side));
    }
    
    public int getLabelSide () {
        return labelSide;
    }
    
    public void setAutoRange (int series, boolean autoRange) {
        // The index is clamped, not grown, so series beyond the last slot change the last slot.
        series = Math.min (this.autoRange.length-1, Math.max (0, series));
        this.autoRange[series] = autoRange;
        
        // Switching auto-range off resets the window of the linked series to its full bounds, or
        // of every series when the link is -1; e.g. series 1 linked to 0 resets series 0.
        if (autoRange == false) {
            series = linkedAxes[series];
            if (series == -1) {
                for (int i = 0; i < visible.length; i++) {
                    setCurrentMax (i, getMax (i));
                    setCurrentMin (i, getMin (i));
                }
            }
            else {
                setCurrentMax (series, getMax (series));
                setCurrentMin (series, getMin (series));
            }
        }
    }
    
    public boolean isAutoRange (int series) {
        series = Math.min (this.autoRange.length-1, Math.max (0, series));
        return autoRange[series];
    }
    
    public void setDefaultLabelSide (int defaultLabelSide) {
        // Only LEFT or RIGHT (0 or 1) are kept.
        this.defaultLabelSide = Math.min (1, Math.max (0, defaultLabelSide));
    }
    
    public int getDefaultLabelSide () {
        return defaultLabelSide;
    }
    
    /**
     * With at most two series slots, series 0 follows the default side; otherwise the per-series
     * label order decides.
     */
    int resolveLabelSide (int series) {
        if (visible.length <= 2 && series == 0)
            return this.defaultLabelSide;
        else
            return labelOrder[series];
    }
    
    public void setLinkedAxis (int series, int linkedAxis) {
        // Both values are clamped to -1 through the last slot; a target of -1 makes setAutoRange
        // reset all series.
        series = Math.min (autoRange.length - 1, Math.max (-1, series));
        linkedAxis = Math.min (autoRange.length - 1, Math.max (-1, linkedAxis));
        linkedAxes[series] = linkedAxis;
    }

    public int getLinkedAxis (int series) {
        series = Math.min (autoRange.length - 1, Math.max (0, series));
        return linkedAxes[series];
    }
    
    public void setLabelsDisplayed (boolean displayed) {
        if (displayed != labelsDisplayed) {
            labelsDisplayed = displayed;
        }
    }
    
    public boolean isLabelsDisplayed () {
        return labelsDisplayed;
    }
    
	/**
	* Set to true if this axis should be displayed, false
	* to hide it from the view.
	*/
	public void setEnabled ( boolean enabled ) {
        this.enabled = enabled;
	}
    
	/**
	* Return true if this axis should be displayed or not.
	*/
    public boolean isEnabled () {
        return enabled;
    }
    
    public void setAlignment (int alignment) {
        // Invalid values are rejected only when they differ from the current alignment.
        if (alignment != this.alignment) {
            if (alignment != HORIZONTAL && alignment != VERTICAL)
                throw new IllegalArgumentException ("Alignment must be HORIZONTAL or VERTICAL");
            this.alignment = alignment;
        }
    }
    
    public int getAlignment () {
        return alignment;
    }
    
    /**
     * Mutates the Insets object that getInsets hands out, so callers holding it see the change.
     */
    public void setInsets (int top, int left, int bottom, int right) {
        insets.top = top;
        insets.left = left;
        insets.bottom = bottom;
        insets.right = right;
    }
    
    public Insets getInsets () {
        if (insets != null)
            return insets;
        else
            return new Insets (-1, -1, -1, -1);
    }
    
    public void setFlag (int flag, boolean enabled) {
        // Out-of-range flags are silently ignored.
        if (flag >= 0 && flag < flags.length) 
            flags[flag] = enabled;
    }
    
    public boolean isFlag (int flag) {
        if (flag >= 0 && flag < flags.length) 
            return flags[flag];
        else
            return false;
    }
    
    
    public void setFormat (int series, NumberFormat format) {
        // Grows through the shared length, so the formats array gains the slot along with the
        // rest.
        ensureCapacity (this.visible.length, series+1);
        formats[series] = format;
    }
    
    public NumberFormat getFormat (int series) {
        // Null means no format was set for this series or the index is out of range.
        if (series >= 0 && series < formats.length)
            return formats[series]; 
        else
            // Means it is not set
            return null;
    }
    
    /**
     * Zero is always shown with no fraction digits; other values use getPrecision.
     */
    public String formatValue (int series, double value) {
        NumberFormat format = getFormat (series);
        int fractionDigits;
        fractionDigits = value != 0 ? getPrecision (series) : 0;
        if (format != null) {
            // e.g. user set format
            format.setMaximumFractionDigits (fractionDigits);
            format.setMinimumFractionDigits (fractionDigits);
            StringBuffer sb = format.format (value, new StringBuffer (), new FieldPosition (NumberFormat.FRACTION_FIELD));
            if (sb != null) 
                return sb.toString ();
        }
        // Without a format for the series the result is null, which callers must handle.
        return null;
    }
    
    
    /**
     * When capacity exceeds the given length, every per-series array is replaced by a copy of that
     * size; new slots get visible false, bounds and window 0 to 100, grid enabled, label order 0,
     * and each link pointing at its own index.
     */
    private void ensureCapacity (int length, int capacity) {
        if (capacity > length) {
            boolean[] visibleTmp = new boolean [capacity];
            System.arraycopy (this.visible, 0, visibleTmp, 0, this.visible.length);
            this.visible = visibleTmp;
            int[] labelSpaceTmp = new int [capacity];
            System.arraycopy (this.labelOrder, 0, labelSpaceTmp, 0, this.labelOrder.length);
            this.labelOrder = labelSpaceTmp;
            // Growing from a single slot places series 1 labels on the right.
            if (length == 1)
                labelOrder[1] = RIGHT;
            double[] maxTmp = new double [capacity];
            System.arraycopy (this.maxBound, 0, maxTmp, 0, this.maxBound.length);
            for (int i = this.maxBound.length; i < maxTmp.length; i++) 
                maxTmp[i] = 100;
            this.maxBound = maxTmp;
            double[] minTmp = new double [capacity];
            System.arraycopy (this.minBound, 0, minTmp, 0, this.minBound.length);
            this.minBound = minTmp;
            double[] currentMaxTmp = new double [capacity];
            System.arraycopy (this.currentMax, 0, currentMaxTmp, 0, this.currentMax.length);
            for (int i = this.currentMax.length; i < currentMaxTmp.length; i++) 
                currentMaxTmp[i] = 100;
            this.currentMax = currentMaxTmp;
            double[] currentMinTmp = new double [capacity];
            System.arraycopy (this.currentMin, 0, currentMinTmp, 0, this.currentMin.length);
            this.currentMin = currentMinTmp;
            double[] stepTmp = new double [capacity];
            System.arraycopy (this.steps, 0, stepTmp, 0, this.steps.length);
            this.steps = stepTmp;
            int[] precisionsTmp = new int [capacity];
            System.arraycopy (this.precisions, 0, precisionsTmp, 0, this.precisions.length);
            this.precisions = precisionsTmp;
            boolean[] autorangeTmp = new boolean [capacity];
            System.arraycopy (this.autoRange, 0, autorangeTmp, 0, this.autoRange.length);
            this.autoRange = autorangeTmp;
            int[] linkedAxesTmp = new int [capacity];
            System.arraycopy (this.linkedAxes, 0, linkedAxesTmp, 0, this.linkedAxes.length);
            for (int i = this.linkedAxes.length; i < linkedAxesTmp.length; i++) 
                linkedAxesTmp[i] = i;
            this.linkedAxes = linkedAxesTmp;
            Color[] colorsTmp = new Color [capacity];
            System.arraycopy (this.colors, 0, colorsTmp, 0, this.colors.length);
            this.colors = colorsTmp;
            boolean[] gridEnabledTmp = new boolean [capacity];
            System.arraycopy (this.gridEnabled, 0, gridEnabledTmp, 0, this.gridEnabled.length);
            for (int i = this.gridEnabled.length; i < gridEnabledTmp.length; i++) 
                gridEnabledTmp[i] = true;
            this.gridEnabled = gridEnabledTmp;
            NumberFormat[] formatsTmp = new NumberFormat [capacity];
            System.arraycopy (this.formats, 0, formatsTmp, 0, this.formats.length);
            this.formats = formatsTmp;
        }
    }
    
    
    
    /**
     * First finds the pixel of value zero within the window, then offsets by the value's share of
     * the window span.
     */
    int valueToPixel (int series, double value, Rectangle area) {
        int result1 = 0;
        int result2 = 0;
        series = Math.min (this.maxBound.length-1, Math.max (0, series));
        
        if (alignment == VERTICAL) { 
            if (currentMax[series] - currentMin[series] != 0)
                result1 = (int) ((area.height) * (currentMax[series] / (currentMax[series] - currentMin[series])));
            result1 = area.y + result1;
        }
        else {
            if (currentMax[series] - currentMin[series] != 0)
                result1 = (int) ((area.width) * (currentMax[series] / (currentMax[series] - currentMin[series])));
            // Horizontal example: window 0..100, x 0 and width 300 give a zero point at 0, and
            // value 50 maps to 150.
            result1 = area.x + area.width - result1;
        }
         
        if (currentMax[series] - currentMin[series] != 0) {
            if (alignment == VERTICAL) 
                result2 = (int) (result1 - (area.height) * (value /(currentMax[series] - currentMin[series])));
            else
                result2 = (int) (result1 + (area.width) * (value /(currentMax[series] - currentMin[series])));
        }
        // An empty window, where currentMax equals currentMin, maps every value to 0.
        return result2;
    }
}
