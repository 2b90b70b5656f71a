/*
 * Lays out, paints and drives the range axes of a chart: it sizes the plot area, paints range
 * labels, grid lines, bands, range handles and a sample scrollbar, and turns mouse input into
 * zoom, pan and inset changes. layoutGraphBounds runs first. It caches orientation, 3D mode and
 * depth offset, computes graphBounds, and calls layoutRangeAxes to fill axisBounds. paintGraph
 * then draws everything from those rectangles, using computeStepSize for tick spacing and
 * paintLabel for each line and label. paintRangeTicks and paintScrollBar record handleBounds,
 * scrollBarBounds, thumbStart, thumbEnd and trackLength, which handleScrollEvent hit-tests on the
 * next mouse event. The mouse handlers edit leftRatio, rightRatio (the hidden share of the sample
 * axis on each side), the axis current min and max, or the insets, then flag the chart for
 * repaint.
 */
package com.bridalix.chart;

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
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

/**
 * Renderer and mouse controller for the range axes of one Chart; it is Runnable so that a
 * background thread can keep stepping the sample window while a scrollbar arrow stays hovered
 * after a press.
 */
public class RangeAxis extends TextRenderer implements Runnable {

    // STATIC CONSTANTS
    public static final int LEFT   = 0;
    /**
     * Side codes 0 to 3, together with LEFT above. They are used as label orders, as inset edge
     * selectors and as keys for getGraphInsetRatio. In a horizontal layout the code treats LEFT as
     * below the graph and RIGHT as above it.
     */
    public static final int RIGHT  = 1;
    public static final int TOP    = 2;
    public static final int BOTTOM = 3;

    /**
     * Compared with axis.alignment. VERTICAL means range values run up the y direction and samples
     * along x, so the scrollbar sits under the graph; HORIZONTAL swaps the two directions.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    // MEMBER VARIABLES
    Rectangle graphBounds;
    /**
     * Graph rectangle widened by the range axes on both sides; rebuilt on each getOuterBounds
     * call.
     */
    Rectangle outerBounds;
    /**
     * Virtual rectangle spanning the whole unzoomed sample axis, rewritten in place by
     * getZoomedBounds; the zoom handlers read whatever it held last.
     */
    Rectangle fullBounds;
    /**
     * One rectangle per range axis, sized by layoutRangeAxes and read by every paint and hit-test
     * method; resizeHandles keeps its length equal to axis.size().
     */
    Rectangle[] axisBounds;
    /**
     * Hit rectangles of the range handles, written only by paintRangeTicks, so hit tests use the
     * positions from the most recent paint.
     */
    Rectangle[] handleBounds;
    /**
     * Scrollbar rectangle recorded by paintScrollBar for hover and drag tests.
     */
    Rectangle scrollBarBounds;

    /**
     * Pixel position of the zero value for each axis, used by paintLabel for axis 0 at value 0.
     */
    int[] zeroLines;

    /**
     * Hidden fractions of the sample axis to the left (top) and right (bottom) of the visible
     * window; both stay at or above 0, and 0 and 0 means fully zoomed out.
     */
    double leftRatio;
    double rightRatio;
    /**
     * Scrollbar track length in pixels, excluding the two arrow buttons; divides pixel drags into
     * ratio changes.
     */
    int trackLength;
    /**
     * Pixel extent of the scrollbar thumb along the track, from the last paintScrollBar call.
     */
    int thumbStart;
    int thumbEnd;

    /**
     * Handle index under the mouse at press time; -1 when no handle was pressed.
     */
    int selectedIndex;
    /**
     * Mouse coordinate along the range direction at the previous drag step, so panning moves by
     * increments.
     */
    int dragOrigin;
    /**
     * Grip flags: "Down" marks an arrow button pressed until release, "Hover" marks the mouse over
     * an arrow on the current event; run() keeps stepping only while a Hover flag is set.
     */
    boolean leftGripDown;
    boolean rightGripDown;
    boolean leftGripHover;
    boolean rightGripHover;
    /**
     * Drag modes chosen at mouse press: an end of a range handle, the middle of a handle, a thumb
     * edge, or the thumb body. handleZoomEvent does nothing while any of these or a grip flag is
     * set.
     */
    boolean leftHandleDrag;
    boolean rightHandleDrag;
    boolean middleDrag;
    boolean scrollStartDrag;
    boolean scrollEndDrag;
    boolean scrollMiddleDrag;
    /**
     * Mouse coordinate across the range direction at the previous drag step, used for thumb drags.
     */
    int dragOriginCross;

    // STATE VARIABLES
    protected long lastPressTime;
    /**
     * Set when a press lands on the zoom-out button while the range is zoomed.
     */
    boolean zoomButtonPressed;
    /**
     * True from a zoom-out button press until release; it draws the button pressed and blocks
     * rubber-band selection.
     */
    private boolean panning;
    /**
     * Edge under the mouse for inset dragging (LEFT, RIGHT, TOP or BOTTOM), or -1 for none.
     */
    private int insetEdge;
    /**
     * Rubber-band selection in screen pixels; null when no selection is at least 3 pixels in each
     * direction.
     */
    private Rectangle zoomRect;
    /**
     * Press point for rubber-band zoom; -1 until the first press so drags before it are ignored.
     */
    private int pressX;
    private int pressY;

    /**
     * Thread that repeats grip steps; clearing it on release ends the run() loop, which checks it
     * against the current thread.
     */
    Thread animator;
    /**
     * Layout values cached by layoutGraphBounds (and depthOffset also by paintGraph); paint and
     * event code read these rather than asking the chart again.
     */
    private boolean is3D;
    private int orientation;
    private Point depthOffset;

    /**
     * Multipliers tried, within each power of ten, when rounding a raw step up to a readable tick
     * step.
     */
    static final double NICE_STEPS[] = { 1, 2, 2.5, 5 };
    static final float LIGHT_FACTOR = 1.25f;  // brighter
    static final float DARK_FACTOR = 0.75f;   // darker

    private static final int STATE_NONE = 0;
    private static final int STATE_ACTIVE = 1;

    /**
     * Chart that owns this axis; sizes, labels, series and the repaint flags are read from and
     * written to it.
     */
    Chart chart;

    /** No argument constructor. */
    public RangeAxis() {}

    /** Instantiate a default range axis.
     */
    public RangeAxis(Chart chart) {

        // The superclass receives the chart too; the text helpers used here (translate,
        // lookupFont, getTextSize, drawText and others) come from it.
        super(chart);
        this.chart = chart;

        // Starts with one entry and grows in computeZeroLines when the axis has more ranges.
        zeroLines = new int[1];

        fullBounds = new Rectangle();
        graphBounds = new Rectangle();
        outerBounds = new Rectangle();
        // No inset edge is hovered until a mouse move finds one.
        insetEdge = -1;

        // A single rectangle to begin with; layoutRangeAxes resizes it to the axis count.
        axisBounds = new Rectangle[1];
        axisBounds[0] = new Rectangle();

        // Handle rectangles start at two entries and are trimmed or grown along with axisBounds.
        handleBounds = new Rectangle[2];
        handleBounds[0] = new Rectangle();
        handleBounds[1] = new Rectangle();
        scrollBarBounds = new Rectangle();
        // Nothing is selected and no press point exists until the first mouse press.
        selectedIndex = -1;
        pressX = -1;
        pressY = -1;
    }

    /*************************************************************************
    * LAYOUT DETAILS *
    *************************************************************************/

    void layoutRangeAxes(Axis axis, Rectangle bounds) {

        // Determine the accumulated y-coord of the range axis bounds
        int len = axis.size();
        // Sizes each visible range axis, shrinks the graph bounds to make room for them, then
        // stacks the axes outward from the graph edges. bounds is changed in place. The arrays are
        // first matched to the axis count, keeping existing rectangles and adding empty ones.
        resizeHandles(axisBounds.length, len);

        // One flag per side and layout (d1 left vertical, d2 right vertical, d3 left horizontal,
        // d4 right horizontal). It stays true until the first visible axis on that side is sized.
        // Because the loop runs from the last axis down, the highest-index axis on a side gets no
        // gap and each lower one gets 15 px (vertical) or 10 px (horizontal) extra. With axes 0
        // and 1 both LEFT and vertical, axis 1 has no gap and axis 0 gains 15.
        boolean d1 = true, d2 = true, d3 = true, d4 = true;
        int alignment = axis.alignment;
        for (int i = len - 1 ; i >= 0 ; i--) {

            int lblOrder = axis.getLabelOrder(i);
            int lblSide  = axis.resolveLabelSide(i);
            boolean isAuto = axis.isAutoRange(i);

            if (axis.isVisible(i)) {

                // Thickness of the axis including ticks and labels
                int size = measureAxisThickness(axis, i, true, true);

                // Retrieve text and translate if necessary
                String rangeLabel = null;
                // Axis 0 reads the plain text key and axis i reads the key with suffix "_" +
                // (i+1), so axis 1 uses "_2"; a null translation means no title.
                int angle = 0;
                if (i == 0) {
                    rangeLabel = translate("rangeAxisLabel");
                    angle = getIntValue("rangeAxisLabelAngle");
                } else if (i > 0) {
                    rangeLabel = translate("rangeAxisLabel_" + (i+1));
                    angle = getIntValue("rangeAxisLabelAngle_" + (i+1));
                }

                // Titles of horizontal axes are never rotated; only vertical layouts use the
                // configured angle.
                angle = (alignment == RangeAxis.VERTICAL ? angle : 0);
                int labelWidth = 0;
                int labelHeight = 0;
                if (rangeLabel != null) {
                    Dimension tSize = getTextSize(rangeLabel,
                                                  fontMetrics(lookupFont("rangeAxisLabelFont")));
                    tSize = getRotatedSize(tSize, angle);
                    // Five pixels of padding separate the title from the tick labels.
                    labelWidth = tSize.width + 5;
                    labelHeight = tSize.height;
                }
                // Vertical LEFT axes get their full span from bounds now, while x (or y in
                // horizontal layouts) is set later by the stacking loop.
                if (lblOrder == RangeAxis.LEFT) {
                    if (alignment == RangeAxis.VERTICAL) {
                        axisBounds[i].y = bounds.y;
                        axisBounds[i].height = bounds.height;
                        // Width is thickness + 2 + title width, plus 6 for an auto-range handle on
                        // the label side, plus the gap. Example: thickness 30 and title 12 (+5 =
                        // 17) give 49; an auto handle makes it 55; a second left axis adds 15 to
                        // make 70.
                        axisBounds[i].width = size + 2 + labelWidth;
                        if (isAuto && lblSide == lblOrder)
                            axisBounds[i].width += 6;
                        axisBounds[i].width += (d1 ? 0 : 15);
                        d1 = false;
                    } else {
                        axisBounds[i].x = bounds.x;
                        axisBounds[i].width = bounds.width;
                        // In horizontal layouts LEFT axes sit below the graph, so their height
                        // takes the thickness plus the title's rotated height; the 6-pixel handle
                        // allowance adds to height.
                        axisBounds[i].height = size + 2 + labelHeight; 
                        if (isAuto && lblSide == lblOrder) {
                            axisBounds[i].y -= 6;
                            axisBounds[i].height += 6;
                        }
                        axisBounds[i].height += (d3 ? 0 : 10);
                        d3 = false;
                    }
                } else {
                    if (alignment == RangeAxis.VERTICAL) {
                        axisBounds[i].y = bounds.y;
                        axisBounds[i].height = bounds.height;
                        // A right-side axis with zero thickness gets no 2-pixel pad, so it takes
                        // only its title width.
                        axisBounds[i].width = (size > 0 ? size + 2 : 0) + labelWidth; // trim some space
                        if (isAuto && lblSide == lblOrder)
                            axisBounds[i].width += 6;
                        axisBounds[i].width += (d2 ? 0 : 15);
                        d2 = false;
                    } else {
                        axisBounds[i].x = bounds.x;
                        axisBounds[i].width = bounds.width;
                        axisBounds[i].height = size + 2 + labelHeight;
                        if (isAuto && lblSide == lblOrder)
                            axisBounds[i].height += 6;
                        axisBounds[i].height += (d4 ? 0 : 10);
                        d4 = false;
                    }
                }

                // Child charts that are not pie charts and have series mapped to axis i shorten
                // this axis to their own inset ratios. The loop over parent series runs only while
                // series j is not mapped to axis i, so if series 0 maps to axis i no child chart
                // is checked.
                if (chart instanceof Chart) {
                    // See if this axis has stacked sub charts.
                    for (int j = 0 ; j < chart.getSeriesCount() && chart.getSeriesRangeIndex(j) != i ; j++) {
                        // Look for a sub chart
                        for (int k = 0 ; k < chart.childCharts.size() ; k++) {
                            // Entries that are not charts are skipped.
                            if (!(chart.childCharts.elementAt(k) instanceof Chart))
                                continue;
                            Chart cChart = (Chart)chart.childCharts.elementAt(k);
                            // Pie children contribute no axis span.
                            if (cChart == null || cChart.chartType.equals("pie"))
                                continue;
                            for (int l = 0 ; l < cChart.getSeriesCount() ; l++) {
                                if (cChart.getSeriesRangeIndex(l) == i) {
                                    if (axis.getAlignment() == VERTICAL) {
                                        // Example: bounds height 400 with TOP ratio 0.1 and BOTTOM
                                        // ratio 0.25 gives start 40 and end 100, so the axis runs
                                        // from bounds.y + 40 with height 260.
                                        double start = bounds.height * cChart.getGraphInsetRatio(TOP);
                                        double end = bounds.height * cChart.getGraphInsetRatio(BOTTOM);
                                        axisBounds[i].y = bounds.y + (int)start;
                                        axisBounds[i].height = bounds.height - (int)start - (int)end;
                                    } else {
                                        double start = bounds.width * cChart.getGraphInsetRatio(LEFT);
                                        double end = bounds.width * cChart.getGraphInsetRatio(RIGHT);
                                        axisBounds[i].x = bounds.x + (int)start;
                                        axisBounds[i].width = bounds.width - (int)start - (int)end;
                                    }
                                }
                            }
                        }
                    }
                }

            }

        }

        // accum totals the thickness of RIGHT-order axes (vertical) or top axes (horizontal).
        // accum2 totals LEFT-order widths (vertical) or, as a negative number, bottom heights
        // (horizontal). Axes the chart reports as hidden are left out.
        int accum = 0;
        int accum2 = 0;
        for (int i = 0 ; i < axisBounds.length ; i++) {

            // Apply the accumulated bounds if axis is not null
            if (axisBounds[i] == null || !chart.isRangeAxisVisible(i))
                continue;

            int order = axis.getLabelOrder(i);
            if (alignment == RangeAxis.VERTICAL) {
                if (order == RangeAxis.LEFT)
                    accum2 += axisBounds[i].width;
                else { // RIGHT
                    accum += axisBounds[i].width;
                }
            } else {
                if (order == RangeAxis.LEFT)
                    accum2 -= axisBounds[i].height;
                else {
                    accum += axisBounds[i].height;
                }
            }

        }

        // Only adjust the sides whose insets are not set manually
        Insets insets = axis.getInsets();

        // An inset of -1 means that side is automatic; any other value is a fixed inset that the
        // range axes must not move.
        if (alignment == RangeAxis.VERTICAL) {

            if (insets.left == -1) {
                // Left space is the axis total + 10 px margin + 3D depth, less what bounds.x
                // already reserves. Example: accum2 60, depth 8, bounds.x 20 gives 58, so the
                // graph moves right 58 and narrows by 58. With a left legend the width is accum2 -
                // 10 instead. A result of zero or less changes nothing.
                int wid = accum2 + 10 + depthOffset.x - bounds.x;
                if (chart.isLegendOn() && chart.getLegendPosition() == RangeAxis.LEFT)
                    wid = accum2 - 10;
                if (wid > 0) {
                    bounds.x += wid;
                    bounds.width -= wid;
                }
            }
            if (insets.right == -1) {
                // Right space is the right-axis total + 10, or the bare total when the legend is
                // on the right.
                int wid = accum + 10;
                if (chart.isLegendOn() && chart.getLegendPosition() == RangeAxis.RIGHT)
                    wid = accum;
                if (wid > 0)
                    bounds.width -= wid;
            }

        } else {

            // btWidth is the current space below the graph. The bottom margin becomes the larger
            // of that space and the below-axis total plus 10, or that space plus the total when
            // the legend is at the bottom.
            int btWidth = chart.getSize().height - (bounds.y + bounds.height);
            int height = (chart.isLegendOn() && chart.getLegendPosition() == RangeAxis.BOTTOM ? 
                          btWidth - accum2 : Math.max(btWidth, -accum2 + 10));

            // The top edge moves down only if the top axes plus 10 px need more room than is
            // already reserved.
            if (insets.top == -1)
                bounds.y = Math.max(bounds.y, accum + 10);
            // The height is rebuilt from the chart height so the bottom margin equals the computed
            // height.
            if (insets.bottom == -1)
                bounds.height = chart.getSize().height - bounds.y - height;
        }

        // SPECIAL CASE: MOVE TOP RANGE UP TO ALLOW FOR BOTTOM RANGE
        if (axis.isAutoRange(0) && axis.getLabelOrder(0) == RangeAxis.LEFT &&
            axis.getDefaultLabelSide() == RangeAxis.RIGHT) {
            // A vertical layout with an automatic right inset loses 6 px of width. The else branch
            // runs whenever that test fails, including a vertical layout whose right inset is
            // fixed, and shifts the top down 6 px when the bottom inset is automatic.
            if (axis.getAlignment() == RangeAxis.VERTICAL && insets.right == -1)
                bounds.width -= 6;
            else if (insets.bottom == -1) {
                bounds.y += 6;
                bounds.height -= 6;
            }
        }

        // Determine the starting offsets on both sides of the graph
        int accumStart = bounds.x;
        // The two cursors start at the graph edges on the range-axis sides: left and right x for
        // vertical layouts, bottom and top y for horizontal ones.
        int accumEnd = bounds.x + bounds.width;
        if (alignment == RangeAxis.HORIZONTAL) {
            accumStart = bounds.y + bounds.height;
            accumEnd = bounds.y;
        }
        // Axes are placed in index order, so axis 0 is nearest the graph on its side. Unlike the
        // summing loop this one does not check visibility, so a hidden axis is placed with
        // whatever size its rectangle already holds (zero for a fresh one).
        for (int i = 0 ; i < axisBounds.length ; i++) {

            // Apply the accumulated bounds if axis is not null
            if (axisBounds[i] == null)
                continue;

            int order = axis.getLabelOrder(i);
            if (alignment == RangeAxis.VERTICAL) {
                if (order == RangeAxis.LEFT)  {
                    // Example: bounds.x 100, axis 0 LEFT of width 40 and axis 1 LEFT of width 55
                    // put axis 0 at x 60 and axis 1 at x 5.
                    accumStart -= axisBounds[i].width;
                    axisBounds[i].x = accumStart;
                } else { // RIGHT
                    axisBounds[i].x = accumEnd;
                    accumEnd += axisBounds[i].width;
                }
            } else {
                if (order == RangeAxis.LEFT) {
                    // Bottom axes stack downward from the graph's bottom edge, each one's y being
                    // its top after the cursor has moved past it.
                    accumStart += axisBounds[i].height;
                    axisBounds[i].y = accumStart - axisBounds[i].height;
                } else {
                    accumEnd -= axisBounds[i].height;
                    axisBounds[i].y = accumEnd;
                }
            }

        }


    }

    /** Determine the thickness of the specified range axis. */
    int measureAxisThickness(Axis axis, int i, boolean includeTicks, boolean includeLabels) {

        // Returns the pixel thickness of axis i across its direction: widest tick label for
        // vertical layouts, one text line for horizontal ones, optionally combined with series
        // label widths. With i == -1 only the series label measure is returned, taken over all
        // series.
        FontMetrics fontMetrics = fontMetrics(lookupFont("rangeLabelFont"));

        // With i == -1 the else branch reads keys with suffix "_0".
        String prefix = null;
        String postfix = null;

        // Retrieve text and translate if necessary
        if (i == 0) {
            prefix = translate("rangeLabelPrefix");
            postfix = translate("rangeLabelPostfix");
        } else {
            prefix = translate("rangeLabelPrefix_" + (i+1));
            postfix = translate("rangeLabelPostfix_" + (i+1));
        }

        // Tick labels are measured over the current (zoomed) range, but at the step size chosen
        // for a chart-sized rectangle rather than the axis's own.
        double max = axis.getCurrentMax(i);
        double min = axis.getCurrentMin(i);
        double stepSize = computeStepSize(axis, new Rectangle(0, 0, chart.getSize().width, chart.getSize().height),
                                          i, fontMetrics);

        // widest accumulates the largest label width found in the branches below.
        int widest = 0;
        int alignment = axis.alignment;
        // Only vertical layouts measure label widths; in horizontal ones labels sit side by side,
        // so the thickness is one line height.
        if (alignment == RangeAxis.VERTICAL) {

            // Truncate the max and min to the nearest stepSize unit 
            if (i >= 0 && i < axis.size() && includeTicks &&
                axis.isGridEnabled(i)) {

                // The same four walks as paintRangeAxis list the tick values. Example: min -25,
                // max 100, step 20: Java gives -25 % 20 = -5, so the upward walk starts at max(0,
                // 0) = 0, skips 0 and measures 20, 40, 60, 80; the downward walk below starts at
                // min(0, 80) = 0 and measures -20.
                if (max > min && max > 0)
                    for (double k = Math.max(0, min - min % stepSize + stepSize) ; k < max ; k += stepSize) {
                        // Zero is skipped because the zero line carries its own label.
                        if (k != 0)
                            widest = Math.max(fontMetrics.stringWidth(chart.formatRangeValue(i,k)), widest);
                    }

                else if (max < min && max < 0)
                    for (double k = Math.min(0, min - min % stepSize - stepSize) ; k > max ; k -= stepSize) {
                        // This walk serves a reversed range entirely below zero, stepping down
                        // toward max.
                        if (k != 0)
                            widest = Math.max(fontMetrics.stringWidth(chart.formatRangeValue(i,k)), widest);
                    }

                // Negative ticks of a normal range that crosses zero, stepping down from the last
                // multiple below max until min.
                if (max > min && min < 0)
                    for (double k = Math.min(0, max - max % stepSize - stepSize) ; k > min ; k -= stepSize) {
                        if (k != 0)
                            widest = Math.max(fontMetrics.stringWidth(chart.formatRangeValue(i,k)), widest);
                    }
                else if (max < min && min > 0)
                    for (double k = Math.max(0, max - max % stepSize + stepSize) ; k < min ; k += stepSize) {
                        if (k != 0)
                            widest = Math.max(fontMetrics.stringWidth(chart.formatRangeValue(i,k)), widest);
                    }
            }

            // The full range's end labels are always measured, even when ticks are off.
            String maxLabel = chart.formatRangeValue(i, axis.getMax(i));
            // The full min label competes with the widest tick label and the full max label.
            widest = Math.max(Math.max(widest, fontMetrics.stringWidth(chart.formatRangeValue(i,axis.getMin(i)))),
                              fontMetrics.stringWidth(maxLabel));

            // Add room for prefix and postfix
            widest += (prefix != null ? fontMetrics.stringWidth(prefix) : 0) +
                (postfix != null ? fontMetrics.stringWidth(postfix) : 0);

        } else {
            // Horizontal layouts take one line of the range label font.
            widest = fontMetrics.getHeight();
        }

        // Add the axis name or label
        if (i < axis.size() && includeLabels) {
            // Select labels to show just for this axis 
            int labelSide = axis.getLabelSide();
            // Axis 0 omits series labels when a default label side is set and differs from its own
            // side; those labels are then measured on the other side.
            if (i == 0 && axis.getLabelOrder(0) != labelSide && labelSide != -1)
                return widest;

            // For vertical layouts the widest series label is kept; for horizontal layouts any
            // labelled series sets this to one line height, without summing.
            int rangeNameWidest = 0;
            // rangeKeys lists series names; rangeAlignments maps each name to its axis index.
            for (Enumeration keys = axis.rangeKeys.keys() ; keys.hasMoreElements() ;) {
                String seriesName = (String)keys.nextElement();
                // Series bound to another axis are skipped, except when i == -1, which takes every
                // series.
                int j = ((Integer)axis.rangeAlignments.get(seriesName)).intValue();
                if (i != -1 && i != j) // not the requested axis number
                    continue;
                String seriesLabel = chart.getSeriesLabel(seriesName);
                // Null or empty labels take no space.
                if (seriesLabel == null || seriesLabel.length() <= 0)
                    continue;
                rangeNameWidest = (alignment == RangeAxis.VERTICAL ? 
                                   Math.max(rangeNameWidest, fontMetrics.stringWidth(seriesLabel)) :
                                   fontMetrics.getHeight());
                                          
            }
            // Callers passing -1 only want the series label size, with no tick label width.
            if (i == -1)
                return rangeNameWidest;
            // Vertical: the larger of tick and series label widths. Horizontal: the two heights
            // stack.
            widest = (alignment == RangeAxis.VERTICAL ?
                      Math.max(rangeNameWidest, widest) :
                      widest + rangeNameWidest);
        }
        return widest;
    }

    /** Determines the zero lines for this axis based on the current
        min and max of the axis. */
    void computeZeroLines(Axis axis, Rectangle bounds) {

        // Grows zeroLines to the axis count, keeping earlier entries.
        int len = axis.size();
        // The array is never shrunk, so it may hold more entries than the axis now has.
        if (len > zeroLines.length) {
            int[] tempInts = new int[len];
           System.arraycopy(zeroLines, 0, tempInts, 0, Math.min(zeroLines.length, len));
            zeroLines = tempInts;
        }

        // An axis whose current min equals its max keeps its previous zero line.
        for (int i = 0 ; i < zeroLines.length ; i++) {
            double max = axis.currentMax[i];
            double min = axis.currentMin[i];
            if ((max - min) != 0) {
                if (axis.alignment == VERTICAL) {
                    // max/(max-min) is how far down from the top zero falls. Example: max 100, min
                    // -50 gives 0.667; with height 300 that is 200, so the zero line is at
                    // bounds.y + 200.
                    double posPercent = max / (max - min);
                    int zeroLine = (int)Math.round(bounds.height * posPercent);
                    zeroLines[i] = bounds.y + zeroLine;
                } else {
                    // In horizontal layouts values grow to the right, so the same share is
                    // measured back from the right edge. Example: width 300, max 100, min -50
                    // gives bounds.x + 100.
                    double pcent = max / (max - min);
                    int zeroLine = (int)Math.round(bounds.width * pcent);
                    zeroLines[i] = bounds.x + bounds.width - zeroLine;
                }
            }
        }
    }

    /**
     * Rebuilds the full sample-axis rectangle from the visible graph and the hidden ratios. The
     * result is written into the shared fullBounds object and returned.
     */
    protected Rectangle getZoomedBounds(Axis axis) {

        // Layout must have run before zoom geometry is asked for.
        if (graphBounds == null)
            throw new IllegalArgumentException("graphBounds is NULL");

        // Only the sample direction is rescaled; the other direction stays equal to the graph.
        fullBounds.setBounds(graphBounds);
        // Visible share of the sample axis. Example: leftRatio 0.2 and rightRatio 0.3 leave 0.5.
        double totalPercent = 1 - leftRatio - rightRatio;

        if (axis.alignment == VERTICAL) {
            // Example: graph width 600 at visible share 0.5 gives full width 1200, and x moves
            // left by 0.2 × 1200 = 240.
            fullBounds.width = (int)Math.round(graphBounds.width / totalPercent);
            fullBounds.x -= (int)Math.round(leftRatio * fullBounds.width);
        } else {
            // Horizontal layouts put the samples along y, so height and y are scaled instead.
            fullBounds.height = (int)Math.round(graphBounds.height / totalPercent);
            fullBounds.y -= (int)Math.round(leftRatio * fullBounds.height);
        }

        return fullBounds;
    }

    /**
     * Returns the rectangle object last passed to layoutGraphBounds itself, not a copy.
     */
    protected Rectangle getGraphBounds() {
        return graphBounds;
    }

    /**
     * Turns bounds into the plot rectangle. On entry bounds holds the margins the chart already
     * reserves. The method adds room for title, scrollbar, sample axis title and edge labels,
     * applies any fixed insets, then lets layoutRangeAxes carve out the range axes. bounds itself
     * is stored as graphBounds.
     */
    void layoutGraphBounds(Axis axis, Rectangle bounds) {

        int len = axis.size();
        // These cached values are read by painting and by all the mouse handlers, so layout has to
        // precede them.
        depthOffset = chart.depthOffset;
        is3D = chart.is3DModeOn();

        orientation = axis.alignment;

        // Sets the size of the actual graphic and coordinate systems
        Dimension size = chart.getSize();

        // The incoming rectangle is turned into four margins: x and y give the left and top, and
        // the rest of the chart size gives the right and bottom.
        int reservedLeft = bounds.x;
        int reservedRight = size.width - bounds.width - bounds.x;

        int reservedTop = bounds.y;
        int reservedBottom = size.height - bounds.height - bounds.y;

        // Adjust top reserved space to factor in the chart title
        if (chart.isTitleOn()) {
            // The title's measured height is added to the top margin.
            Dimension titleSize = getTextSize(chart.getTitle(),
                                              fontMetrics(lookupFont("titleFont")));
            reservedTop += titleSize.height;
        }

        // Leave room for the scrollbar
        if (axis.isLabelsDisplayed()) {
            // Ten pixels for the scrollbar: under the graph in vertical layouts, left of it in
            // horizontal ones, where paintScrollBar draws it.
            if (orientation == VERTICAL)
                reservedBottom += 10;
            else
                reservedLeft += 10;
        }

        // Add the sample axis label
        String sampleLabelStr = translate("sampleAxisLabel");
        // The sample axis title adds its rotated height plus 3 below a vertical layout, or its
        // rotated width plus 5 to the left of a horizontal one.
        if (sampleLabelStr != null) {
            int angle = getIntValue("sampleAxisLabelAngle");
            // Only horizontal layouts rotate the sample axis title.
            angle = (orientation == HORIZONTAL ? angle : 0);
            Dimension tSize = getTextSize(sampleLabelStr,
                                          fontMetrics(lookupFont("sampleAxisLabelFont")));
            tSize = getRotatedSize(tSize, angle);
            if (orientation == VERTICAL)
                reservedBottom += tSize.height + 3;
            else {
                reservedLeft += tSize.width + 5;
            }
        }

        // Make room for half of the outermost range labels
        if (orientation == HORIZONTAL) {
            // In horizontal layouts range labels run along x, so the min label hangs half its
            // width past the left edge and the max label past the right edge.
            int widthFirst = 0;
            int widthLast = 0;
            for (int i = 0 ; i < len ; i++) {

                // Hidden axes and axes without grid labels need no overhang room.
                if (!axis.isVisible(i) || !axis.isGridEnabled(i))
                    continue;

                FontMetrics fontMetrics = fontMetrics(lookupFont("rangeLabelFont"));
                String prefix = null;
                String postfix = null;
                if (i == 0) {
                    prefix = translate("rangeLabelPrefix");
                    postfix = translate("rangeLabelPostfix"); 
                } else {
                    prefix = translate("rangeLabelPrefix_" + (i+1));
                    postfix = translate("rangeLabelPostfix_" + (i+1));
                }

                // The full range, not the zoomed one, is used so the margins do not change while
                // zooming.
                double max = axis.getMax(i);
                double min = axis.getMin(i);

                String maxLabel = chart.formatRangeValue(i,max);
                String minLabel = chart.formatRangeValue(i,min);
                // For a reversed range the labels swap so that maxLabel is always the larger
                // value, shown at the right.
                if (max < min) {
                    maxLabel = chart.formatRangeValue(i,min);
                    minLabel = chart.formatRangeValue(i,max);
                }
                
                // Prefix and postfix widen both labels just as they do when painted.
                if (prefix != null)
                    maxLabel = prefix + maxLabel;
                if (prefix != null)
                    minLabel = prefix + minLabel;
                if (postfix != null)
                    maxLabel += postfix;
                if (postfix != null)
                    minLabel += postfix;

                // Example: a widest min label of 40 px reserves at least 40/2 + 5 = 25 px on the
                // left.
                widthFirst = Math.max(fontMetrics.stringWidth(maxLabel), widthFirst);
                widthLast = Math.max(fontMetrics.stringWidth(minLabel), widthLast);
            }
            reservedLeft = Math.max(widthLast / 2 + 5, reservedLeft);
            reservedRight = Math.max(widthFirst / 2 + 5, reservedRight);
        }

        // In vertical layouts sample labels run along x, and their angle decides which end
        // overhangs the graph.
        if (orientation == VERTICAL) { // make room for the first and last sample labels

            String firstLabel = null;
            String lastLabel = null;
            try {
                // getHeight() - 1 and 0 index the last and first samples, getHeight() being the
                // value passed elsewhere here as the end of the full sample range. An
                // IllegalArgumentException leaves both labels null.
                firstLabel = chart.getSampleLabel(getHeight()-1);
                lastLabel = chart.getSampleLabel(0);
            } catch (IllegalArgumentException e) {}

            // width is not reset between the two blocks below, so an angle that matches no case
            // keeps the value from the first block.
            int width = 0;

            // Determine the angle of the sample labels
            FontMetrics metrics = fontMetrics(lookupFont("sampleLabelFont"));
            // Angles of exactly 90 or 270, or outside 0 to 359, match none of the cases below.
            int angle = getIntValue("sampleLabelAngle");

            // Make room for the last label on the right
            if (firstLabel != null) {
                // Upright or upside-down text hangs half its width past the edge. Angles between 0
                // and 90 or 180 and 270 push the last label fully to the right; the other
                // quadrants keep it inside.
                Dimension tSize = getRotatedSize(getTextSize(firstLabel, metrics), angle); 
                if (angle == 0 || angle == 180)
                    width = tSize.width / 2;
                else if (angle > 0 && angle < 90 || angle > 180 && angle < 270)
                    width = tSize.width;
                else if (angle > 90 && angle < 180 || angle > 270 && angle < 360)
                    width = 0;
            }
            // At least 5 px stay on the right whatever the label.
            reservedRight = Math.max(reservedRight, width + 5);

            // Make room for the first label on the left
            if (lastLabel != null) {
                Dimension tSize = getRotatedSize(getTextSize(lastLabel, metrics), angle);
                // The first label uses the mirror rule: the quadrants that push the last label
                // right keep this one inside, and the others push it fully left.
                if (angle == 0 || angle == 180)
                    width = tSize.width / 2;
                else if (angle > 0 && angle < 90 || angle > 180 && angle < 270)
                    width = 0;
                else if (angle > 90 && angle < 180 || angle > 270 && angle < 360)
                    width = tSize.width;
            }
            // The left margin also covers the 3D depth, since the back wall is drawn left of the
            // graph.
            reservedLeft = Math.max(reservedLeft, width + depthOffset.x + 5);
        }

        // Any side whose inset is not -1 ignores the computed margin and uses the fixed inset.
        Insets insets = axis.getInsets();
        // summary starts false and becomes true at the first visible axis, then stays true, so it
        // ends true exactly when some axis is visible.
        boolean summary = false;
        for (int i = 0 ; i < len ; i++) {
            summary = (!axis.isVisible(i) && !summary ? false : true);
        }

        // Left
        bounds.x = (insets.left != -1 ? insets.left : reservedLeft);

        // Right
        bounds.width = (insets.right != -1 ? size.width - bounds.x - insets.right -1 :
                        size.width - bounds.x - reservedRight - 1);

        // Top
        bounds.y = (insets.top != -1 ? insets.top : reservedTop);

        // Bottom
        bounds.height = (insets.bottom != -1 ? size.height - bounds.y - insets.bottom -1 :
                         size.height - bounds.y - reservedBottom - 1);


        // Range axes are laid out only if an axis is visible or range markers exist; otherwise the
        // graph keeps the full computed rectangle.
        if (summary || axis.rangeKeys.size() > 0)
            layoutRangeAxes(axis, bounds);
        // bounds is kept by reference; later edits by the caller show through getGraphBounds.
        graphBounds = bounds;
    }

    /** Returns the bounding rectangle for the series data including
        labels and range axes. */
    protected Rectangle getOuterBounds() {

        // Combines graphBounds with the thickness of the range axes on each side, so the result
        // covers the plot and its axes.
        Axis axis = chart.getAxis();

        // Totals of axis thickness on the LEFT and RIGHT sides, and the last index seen on each;
        // -1 means no axis on that side.
        int outerLeft = 0;
        int outerRight = 0;
        int lastL = -1;
        int lastR = -1;

        // Thickness is width in vertical layouts and height in horizontal ones.
        for (int i = axisBounds.length - 1 ; i >= 0 ; i--) {
            int order = axis.getLabelOrder(i);
            if (order == RangeAxis.LEFT) {
                lastL = i;
                outerLeft += (orientation == VERTICAL ? axisBounds[i].width : axisBounds[i].height);
            } else if (order == RangeAxis.RIGHT) {
                lastR = i;
                outerRight += (orientation == VERTICAL ? axisBounds[i].width : axisBounds[i].height);
            }
        }

        // When the default label side has no axis, the series labels on their own still need room
        // there.
        if (axis.getLabelSide() == RangeAxis.LEFT && lastL == -1)
            outerLeft += measureAxisThickness(axis, -1, false, true);
        else if (axis.getLabelSide() == RangeAxis.RIGHT && lastR == -1)
            outerRight += measureAxisThickness(axis, -1, false, true);
        // A lone visible auto-range axis whose labels sit on the other side needs the same 6 px
        // that layoutRangeAxes set aside.
        if (axis.size() == 1 && axis.isVisible(0) && axis.isAutoRange(0)) {
            if (axis.getLabelOrder(0) == RangeAxis.LEFT && axis.getDefaultLabelSide() == RangeAxis.RIGHT)
                outerRight += 6;
            else if (axis.getLabelOrder(0) == RangeAxis.RIGHT && axis.getDefaultLabelSide() == RangeAxis.LEFT)
                outerLeft += 6;
        }

        // A fresh copy, so the plot rectangle itself is left unchanged.
        outerBounds = new Rectangle(graphBounds);
        // Vertical layouts widen left and right. Horizontal layouts move the top up by the
        // right-side total and add both totals to the height.
        if (orientation == RangeAxis.VERTICAL) {
            outerBounds.x -= outerLeft;
            outerBounds.width += (outerLeft + outerRight);
        } else {
            outerBounds.y -= outerRight;
            outerBounds.height += (outerLeft + outerRight);
        }

        // Leave room for the scrollbar if appropriate
        if (axis.isLabelsDisplayed()) {
            // The scrollbar adds 10 px below (vertical) or to the width (horizontal).
            if (orientation == RangeAxis.VERTICAL)
                outerBounds.height += 10;
            else
                outerBounds.width += 10;
        }

        // The same object is kept in outerBounds until the next call replaces it.
        return outerBounds;
    }

    /*************************************************************************
    * PAINT METHODS *
    *************************************************************************/

    /** Paints the actual data graph. */
    void paintGraph(Graphics g, Axis axis, Rectangle bounds) {

        // Painting with no graphics or no rectangle does nothing.
        if (g == null || bounds == null)
            return;

        // Depth is read again here, since the chart may change it between layouts.
        depthOffset = chart.depthOffset;

        // Compute the left and bottom shapes of the 3D graph
        Polygon top = new Polygon();
        // In 3D mode, "top" is the back wall left of the graph and "side" is the floor under it,
        // each closed by repeating its first point. Example: bounds (100, 50, 400, 300) with depth
        // (10, 8) give wall points (100,50), (90,42), (90,342), (100,350) and floor points
        // (100,350), (90,342), (490,342), (500,350).
        Polygon side = new Polygon();

        // The wall's third point reuses the second point's coordinates, and the floor's second
        // point reuses the wall's third, so the two shapes share an edge.
        if (is3D) {
            top.addPoint(bounds.x, bounds.y);
            top.addPoint(bounds.x - depthOffset.x, bounds.y - depthOffset.y);
            top.addPoint(top.xpoints[1], top.ypoints[1] + bounds.height);
            top.addPoint(bounds.x, bounds.y + bounds.height);
            top.addPoint(bounds.x, bounds.y);

            side.addPoint(bounds.x, bounds.y + bounds.height);
            side.addPoint(top.xpoints[2], top.ypoints[2]);
            side.addPoint(side.xpoints[1] + bounds.width, side.ypoints[1]);
            side.addPoint(bounds.x + bounds.width, bounds.y + bounds.height);
            side.addPoint(side.xpoints[0], side.ypoints[0]);
        }

        // Chart background 
        Color front = chart.getGraphBackground();
        // A second background turns the fill into a vertical gradient with the second color at the
        // bottom and the first at the top; that path needs the Graphics to be a Graphics2D.
        Color back = chart.getSecondGraphBackground();
        g.setColor(front);
        if (back != null) {
            GradientPaint gradient = new GradientPaint(0, bounds.y + bounds.height, back,
                                                       0, bounds.y, front);
            ((Graphics2D)g).setPaint(gradient);
        } else {
            g.setColor(chart.getGraphBackground());
        }
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

        // Left and bottom shape of the graph
        if (is3D) {
            // The 3D back wall runs the gradient the other way, top to bottom.
            if (back != null) {
                GradientPaint gradient = new GradientPaint(0, bounds.y, front,
                                                           0, bounds.y + bounds.height, back);
                ((Graphics2D)g).setPaint(gradient);
            } else {
                // Without a gradient the wall is plain in vertical layouts and darkened in
                // horizontal ones; the floor below does the opposite.
                g.setColor((orientation == VERTICAL ? front : darken(front)));
            }
            g.fillPolygon(top);
            if (back != null) {
                // The floor gradient runs along x over twice the graph width, so only its first
                // half is visible.
                GradientPaint gradient = new GradientPaint(bounds.x, 0, back,
                                                           bounds.x + bounds.width * 2, 0, front);
                ((Graphics2D)g).setPaint(gradient);
            } else {
                g.setColor((orientation == HORIZONTAL ? front : darken(front)));
            }
            g.fillPolygon(side);
        }

        // Background image is selected, paint it inside bounds
        Dimension imgSize = getImageSize(chart.graphImage);
        // A background image is drawn only if it has a positive size; it is stretched to the
        // graph, with the chart as image observer.
        if (chart.graphImage != null && imgSize.height > 0 && imgSize.width > 0) {
            Image img = chart.loadImage(chart.graphImage);
            if (img != null)
                g.drawImage(img, bounds.x, bounds.y, bounds.width, bounds.height, chart);
        }

        // Plot the range axis
        for (int i = axis.size() - 1 ; i >= 0 ; i--)
            paintRangeAxis(g, axis, bounds, i);

        // Plot the graph outline
        g.setColor(chart.getGraphOutlineColor());
        // The outline goes on after the axis grid and bands so they do not cover it.
        if (is3D) {
            g.drawPolygon(top);
            g.drawPolygon(side);
        }
        g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);

        // Plot the range labels
        g.setFont(lookupFont("rangeLabelFont"));
        // Each series in rangeKeys draws one range marker in its own color. lookahead is true, so
        // the marker is drawn even where it would crowd other labels; for axis 0 it is aligned to
        // the graph edge.
        for (Enumeration keys = axis.rangeKeys.keys() ; keys.hasMoreElements() ;) {
            String seriesName = (String)keys.nextElement();
            // A marker whose axis index has no rectangle, or whose value is null, is skipped
            // below.
            int i = ((Integer)axis.rangeAlignments.get(seriesName)).intValue();
            String label = axis.buildRangeLabel(seriesName);
            Double value = (Double)axis.rangeValues.get(seriesName);
            Color color = (Color)axis.rangeColors.get(seriesName);
            // Don't plot null or invalid range markers 
            if (value == null || i >= axisBounds.length) 
                continue;
            // The marker's color is used for both the line and its label.
            paintLabel(g, axis, bounds, value.doubleValue(), color,
                       label, color, true, true, i, 0);
        }

        // Plot the sample labels ---------------------------------
        g.setColor(chart.getGraphOutlineColor());
        // The sample axis title and its placement only apply when that text is set.
        String l = translate("sampleAxisLabel");
        if (l != null) {

            String chartType = chart.chartType;
            Dimension sampleLabelSize = new Dimension();
            // Sample labels are counted when enabled with label style 2 or 4, or when a bar chart
            // shows bar labels; their measured size pushes the title clear of them.
            boolean showLabel = (chart.sampleLabelsOn &
                                 (chart.sampleLabelStyle == 2 || chart.sampleLabelStyle == 4)) |
                (chartType.equals("bar") && chart.barLabelsOn);

            if (showLabel) {
                Font font = chart.getFont();
                int angle = 0;
                // Bar charts measure with the bar label font and angle (or the sample angle when
                // bar labels are off), line charts with the sample label font and angle, and other
                // types with the chart font upright.
                if (chartType.equals("bar")) {
                    font = lookupFont("barLabelFont");
                    // Make room for the angled label
                    angle = (chart.barLabelsOn ? 
                             getIntValue("barLabelAngle") :
                             getIntValue("sampleLabelAngle"));
                } else if (chartType.equals("line")) {
                    font = lookupFont("sampleLabelFont");
                    // Make room for the angled label
                    angle = getIntValue("sampleLabelAngle");
                }

                // With no explicit sample labels, the chart's default labels are measured.
                String[] labels = (chart.sampleLabels != null ? chart.sampleLabels : chart.getDefaultSampleLabels());
                FontMetrics metrics = fontMetrics(font);
                for (int i = 0 ; i < labels.length ; i++) {
                    // The largest rotated width and height over all labels is kept; an angle that
                    // is not a multiple of 180 adds 3 more px of height.
                    Dimension tSize = getRotatedSize(getTextSize(labels[i], metrics), angle);
                    sampleLabelSize.width = Math.max(sampleLabelSize.width, tSize.width);
                    sampleLabelSize.height = Math.max(sampleLabelSize.height, tSize.height);
                }

                // Make room for the angled label(s)
                if (angle % 180 != 0)
                    sampleLabelSize.height += 3;
            }

            // Only horizontal layouts rotate the title, as in layoutGraphBounds.
            String sampleLabelStr = translate("sampleAxisLabel");
            Font font = lookupFont("sampleAxisLabelFont");
            FontMetrics metrics = fontMetrics(font);
            g.setFont(font);

            int angle = getIntValue("sampleAxisLabelAngle");
            angle = (orientation == HORIZONTAL ? angle : 0);
            // The unrotated size goes to drawText and the rotated size drives centering.
            Dimension textSize = getTextSize(sampleLabelStr, metrics);
            Dimension rotatedSize = getRotatedSize(textSize, angle);
            int horizStart = 0;
            int end = 0;
            // Vertical layouts center the title under the graph. Below the graph come 7 px, ascent
            // - 2 for upright text, the sample label height + 1, and 10 more when the scrollbar is
            // shown.
            if (orientation == VERTICAL) {
                horizStart = bounds.x + bounds.width / 2 - rotatedSize.width / 2;
                end = bounds.y + bounds.height + 7;
                if (angle % 180 == 0) // upright?
                    end += metrics.getMaxAscent() - 2;
                // In 3D mode the title moves with the floor, back and up by the depth.
                if (is3D) {
                    horizStart -= depthOffset.x;
                    end -= depthOffset.y;
                }
                end += sampleLabelSize.height + 1;
                if (axis.isLabelsDisplayed())
                    end += 10;

            } else {
                // Horizontal layouts put the title left of the graph, 5 px away, then farther left
                // past the sample labels, the depth and the scrollbar, and center it vertically.
                horizStart = bounds.x - rotatedSize.width - 5;
                end = bounds.y + bounds.height / 2 - rotatedSize.height / 2;
                if (angle % 180 == 0) // upright?
                    end += metrics.getAscent();
                if (showLabel)
                    horizStart -= (sampleLabelSize.width + 5);
                if (is3D) {
                    end -= depthOffset.y;
                    horizStart -= depthOffset.x;
                }
                if (axis.isLabelsDisplayed())
                    horizStart -= 10;
            }
            // Range handles and the scrollbar are painted after this, on top of the graph.
            drawText(g, sampleLabelStr, horizStart, end, textSize, 0, angle, false);

        }

        // Plot the range handles
        for (int i = 0 ; i < axis.size() ; i++)
            paintRangeTicks(g, axis, bounds, i);

        // Plot the scrollbar
        if (axis.isLabelsDisplayed()) paintScrollBar(g, bounds);

    }

    /**
     * Picks the tick spacing for axis i: it estimates how many labels fit in bounds, divides the
     * current span by that count, and rounds up to a readable step. When the axis sets a positive
     * step, the step is multiplied by the NICE_STEPS factors per power of ten. Otherwise
     * candidates from 1e-11 upward are tried. Example: span 120 in 10 divisions gives range 12;
     * the search passes 10 and picks 20.
     */
    private double computeStepSize(Axis axis, Rectangle bounds, int i, FontMetrics fontMetrics) {

        // precision bounds the step count to span × 10^precision + 1, so an integer axis spanning
        // 3 never gets more than 4 divisions.
        int precision = axis.getPrecision(i);
        double max = axis.getMax(i);
        double min = axis.getMin(i);
        double mMax = axis.getCurrentMax(i);
        double mMin = axis.getCurrentMin(i);
        // A step of 0 or less means no minimum step; the power-of-ten search is used.
        double minSize = axis.getStep(i);

        String prefix = null;
        String postfix = null;

        // Retrieve text and translate if necessary
        if (i == 0) {
            prefix = translate("rangeLabelPrefix");
            postfix = translate("rangeLabelPostfix");
        } else {
            prefix = translate("rangeLabelPrefix_" + (i+1));
            postfix = translate("rangeLabelPostfix_" + (i+1));
        }

        // Determine how many labels fit on the axis
        long maxSteps = 0;
        // Vertical layouts fit one label per text line height. Example: height 300 with a 15 px
        // font fits 20.
        if (orientation == VERTICAL) {
            double aHeight = fontMetrics.getHeight();
            maxSteps = (int)Math.round(bounds.height / aHeight);
        } else {
            // Horizontal layouts fit as many labels as the wider of the decorated min and max
            // labels allows across the width.
            String maxLab = chart.formatRangeValue(i,max);
            String minLab = chart.formatRangeValue(i,min);
            if (prefix != null && prefix.length() > 0) {
                maxLab = prefix + maxLab;
                minLab = prefix + minLab;
            }
            if (postfix != null && postfix.length() > 0) {
                maxLab = maxLab + postfix;
                minLab = minLab + postfix;
            }

            int widest = Math.max(fontMetrics.stringWidth(maxLab),
                                  fontMetrics.stringWidth(minLab));
            maxSteps = (int)Math.round((double)bounds.width / widest);
        }

        // Divisions = max(2, min(maxGridLines, maxSteps, span × 10^precision + 1)). Example: span
        // 120, maxSteps 20, maxGridLines 10 and precision 0 give min(10, 20, 121) = 10, so the raw
        // step is 12.
        double range = Math.abs((mMax - mMin) / Math.max(2, Math.min(Math.min(axis.maxGridLines, maxSteps),
                                                                                    Math.round(Math.abs(mMax - mMin) * Math.pow(10, precision)) + 1)));
        double stepSize = range;
        double mult = 10;
        // Example with a set step of 1 and range 12: the first pass tries 1, 2, 2.5, 5, all under
        // 12; the next pass at ×10 tries 10 and then takes 20. A set step of 5 takes 2.5 × 5 =
        // 12.5 on the first pass.
        if (i < axis.size() && minSize > 0) {
            stepSize = minSize;
            mult = 1;
            // Once a candidate reaches the raw range the break and the loop test end the search;
            // otherwise mult grows tenfold.
            while (stepSize < range) {
                for (int k = 0 ; k < NICE_STEPS.length ; k++) {
                    if ((NICE_STEPS[k] * mult * stepSize) >= range) {
                        stepSize = NICE_STEPS[k] * mult * stepSize;
                        break;
                    }
                }
                mult *= 10.0;
            }
        } else {
            // The search tries 1, 2, 2.5 and 5 times powers of ten from 1e-11 up, so the step is
            // the smallest such value at or above the raw range; if none is reached before the
            // cap, the raw range is returned.
            stepSize = range;
            boolean found = false;
            mult = 10;
            while (!found && (mult * 1E-12) < 100000000000000.0) {
                for (int k = 0 ; k < NICE_STEPS.length ; k++) {
                    if ((NICE_STEPS[k] * mult * 1E-12) >= range) {
                        stepSize = NICE_STEPS[k] * mult * 1E-12;
                        found = true;
                        break;
                    }
                }
                mult *= 10.0;
            }
        } 
        // Callers flip the sign for reversed ranges; the value returned here is never negative.
        return stepSize;
    }

    /** Plot the specified range axis. */
    private void paintRangeAxis(Graphics g, Axis axis, Rectangle bounds, int i) {

        // Negative indexes are treated as axis 0.
        i = Math.max(0, i);
        // Nothing is drawn for hidden axes or indexes without a layout rectangle.
        if (!axis.isVisible(i) || i >= axisBounds.length || axisBounds[i] == null)
            return;

        // Everything below uses the current (zoomed) range of this axis.
        int labelOrder = axis.getLabelOrder(i);
        double max = axis.getCurrentMax(i);
        double min = axis.getCurrentMin(i);
        boolean gridEnabled = axis.isGridEnabled(i);
        boolean reversed = axis.isReversed();
        boolean auto = axis.isAutoRange(i);
        double[] autoGridValues = axis.autoGridValues;
        double[] userGridValues = axis.getGridValues();
        Color autoGridColor = axis.gridColor;
        Color gridColor = axis.getDefaultGridColor();
        Color[] gridColors = axis.getGridColors();
        String prefix = null;
        String postfix = null;

        // Retrieve text and translate if necessary
        if (i == 0) {
            prefix = translate("rangeLabelPrefix");
            postfix = translate("rangeLabelPostfix");
        } else {
            prefix = translate("rangeLabelPrefix_" + (i+1));
            postfix = translate("rangeLabelPostfix_" + (i+1));
        }
        Font labelFont = lookupFont("rangeLabelFont");
        FontMetrics fontMetrics = fontMetrics(labelFont);
        g.setFont(labelFont);
        // The axis color paints the axis line, tick labels and title.
        Color labelColor = axis.getColor(i);
        g.setColor(labelColor);
        
        // Draw the range axis line unless it lies on the graph border
        Rectangle axisBound = axisBounds[i];
        // The axis line is drawn only when the axis is not flush with the graph edge, since the
        // graph outline already draws that edge. LEFT axes in 3D mode move back by the depth to
        // line up with the back wall.
        if (orientation == VERTICAL) {
            if (labelOrder == RangeAxis.LEFT && axisBound.x + axisBound.width != bounds.x) {
                int x = axisBound.x + axisBound.width - (is3D ? depthOffset.x : 0);
                int y = axisBound.y - (is3D ? depthOffset.y : 0);
                g.drawLine(x, y, x, y + axisBound.height);
            } else if (labelOrder == RangeAxis.RIGHT && axisBound.x
                       != bounds.x + bounds.width) {
                // Right axes are drawn at the left edge of their rectangle, facing the graph.
                g.drawLine(axisBound.x, axisBound.y, axisBound.x,
                           axisBound.y + axisBound.height);
            }
        } else {
            // Horizontal layouts draw a line along the top edge of a bottom axis, or along the
            // bottom edge of a top axis.
            if (labelOrder == RangeAxis.LEFT && axisBound.y != bounds.y + bounds.height
                - (is3D ? depthOffset.y : 0)) {
                int x = axisBound.x - (is3D ? depthOffset.x : 0);
                int y = axisBound.y - (is3D ? depthOffset.y : 0);
                g.drawLine(x, y, x + bounds.width, y);
            } else if (labelOrder == RangeAxis.RIGHT && axisBound.y + axisBound.height !=
                       bounds.y) {
                g.drawLine(axisBound.x, axisBound.y + axisBound.height, 
                           axisBound.x + axisBound.width,
                           axisBound.y + axisBound.height);
            }
        }

        // Steps are sized for this axis's own rectangle, not the chart.
        double stepSize = computeStepSize(axis, axisBound, i, fontMetrics);

        // Start marker point and paint major guide lines
        if (max < min) stepSize = -stepSize;
        // Bands begin at an odd multiple of the step at or near max, so the bands cover alternate
        // step intervals. Example: max 100, step 20 gives offset 5 and start 100, and bands fill
        // 80 to 100, 40 to 60 and 0 to 20; max 90 gives 4, raised to 5, and fillRangeBand clips
        // the first band to 80 to 90.
        int offset = (int)(max / stepSize);
        if (offset % 2 == 0) // make sure all bands start with a positive number
            offset++;

        double start = stepSize * offset;
        // Only axis 0 draws alternating bands, and only when a band color is set.
        if (i == 0 && chart.getRangeBandColor() != null) {
            for (double k = (start - stepSize), h = start ; (stepSize > 0 && h > min) || 
                     (stepSize < 0 && h < min) ; h -= (stepSize + stepSize),
                     k -= (stepSize + stepSize)) {
                // Each iteration moves down two steps, keeping every other interval empty.
                fillRangeBand(g, axis, bounds, h, k, i, 0);
            }
        }

        // Plot labeled axis
        double absStep = Math.abs(stepSize);
        // Tick labels use the same four walks as measureAxisThickness, so the measured width
        // matches what is drawn; a full grid line across the graph is drawn only for axis 0 of a
        // reversed axis, as drawTicks is false otherwise.
        if (max > min && max > 0)
            for (double k = Math.max(0, min - min % absStep + absStep) ; k < max ; k += absStep) {
                if (k == 0) continue;
                // With grid labels off no text is drawn; paintLabel then draws nothing unless
                // drawTicks is set.
                String txt = (gridEnabled ? chart.formatRangeValue(i,k) : null);
                if (txt != null && prefix != null)
                    txt = prefix + txt;
                if (txt != null && postfix != null)
                    txt = txt + postfix;
                // lookahead is false, so paintLabel drops any tick label that would collide with
                // the end labels.
                paintLabel(g, axis, bounds, k, gridColor, txt, labelColor,
                           (i == 0 && reversed), false, i, 0);
            }
        else if (max < min && max < 0)
            for (double k = Math.min(0, min - min % absStep - absStep) ; k > max ; k -= absStep) {
                if (k == 0) continue;
                String txt = (gridEnabled ? chart.formatRangeValue(i,k) : null);
                if (txt != null && prefix != null)
                    txt = prefix + txt;
                if (txt != null && postfix != null)
                    txt = txt + postfix;
                paintLabel(g, axis, bounds, k, gridColor, txt, labelColor,
                           (i == 0 && reversed), false, i, 0);
            }

        // Negative ticks of a range crossing zero; the positive walk above has already covered the
        // upper part.
        if (max > min && min < 0)
            for (double k = Math.min(0, max - max % absStep - absStep) ; k > min ; k -= absStep) {
                if (k == 0) continue;
                String txt = (gridEnabled ? chart.formatRangeValue(i,k) : null);
                if (txt != null && prefix != null)
                    txt = prefix + txt;
                if (txt != null && postfix != null)
                    txt = txt + postfix;
                paintLabel(g, axis, bounds, k, gridColor, txt, labelColor,
                           (i == 0 && reversed), false, i, 0);
            }
        else if (max < min && min > 0)
            for (double k = Math.max(0, max - max % absStep + absStep) ; k < min ; k += absStep) {
                if (k == 0) continue;
                String txt = (gridEnabled ? chart.formatRangeValue(i,k) : null);
                if (txt != null && prefix != null)
                    txt = prefix + txt;
                if (txt != null && postfix != null)
                    txt = txt + postfix;
                paintLabel(g, axis, bounds, k, gridColor, txt, labelColor,
                           (i == 0 && reversed), false, i, 0);
            }

        // Label the current max and min of the axis
        if (gridEnabled) {
            // The current max and min are always labelled when the grid is on; paintLabel draws
            // them even at the very edges, and axis 0 also draws them as outline-colored lines.
            String txt = chart.formatRangeValue(i,max);
            if (prefix != null)
                txt = prefix + txt;
            if (postfix != null)
                txt = txt + postfix;
            paintLabel(g, axis, bounds, max, chart.getGraphOutlineColor(), txt,
                       labelColor, (i == 0), false, i, 0);

            // This reuses txt, so the min label gets the same prefix and postfix treatment as the
            // max.
            txt = (gridEnabled ? chart.formatRangeValue(i,min) : null);
            if (prefix != null)
                txt = prefix + txt;
            if (postfix != null)
                txt = txt + postfix;
            paintLabel(g, axis, bounds, min, chart.getGraphOutlineColor(), txt,
                       labelColor, (i == 0), false, i, 0);
        }

        // Draw zero line if non-equal to either min or max
        if (gridEnabled && max != 0.0 && min != 0.0) {
            // A zero line is labelled only if 0 is neither bound; paintLabel's bounds test drops
            // it when 0 lies outside the current range.
            String txt = "0";
            if (prefix != null)
                txt = prefix + txt;
            if (postfix != null)
                txt = txt + postfix;
            // Axis 0 draws its zero line in the outline color, other axes in their label color.
            paintLabel(g, axis, bounds, 0, (i == 0 ? chart.getGraphOutlineColor() : labelColor), txt,
                       labelColor, true, false, i, 0);
        }

        // Draw an alternating background color within the clip bounds
        if (chart.getRangeBandColor() != null) {
            // Bands along the sample axis are clipped to the 3D floor strip under the graph; in
            // this mode fillRangeBand paints only the floor polygon, and only in 3D mode.
            Polygon p = new Polygon();
            p.addPoint(bounds.x, bounds.y + bounds.height);
            p.addPoint(bounds.x + bounds.width, bounds.y + bounds.height);
            p.addPoint(bounds.x + bounds.width - depthOffset.x, bounds.y + bounds.height - depthOffset.y);
            p.addPoint(bounds.x - depthOffset.x, bounds.y + bounds.height - depthOffset.y);
            g.setClip(p);
            // autoGridValues are taken in pairs as band edges; an odd last value is paired with
            // 100.
            for (int k = 0 ; autoGridValues != null && k < autoGridValues.length ; k += 2) {
                if (k < autoGridValues.length - 1)
                    fillRangeBand(g, axis, bounds, autoGridValues[k], autoGridValues[k + 1], 0, RangeAxis.VERTICAL);
                else
                    fillRangeBand(g, axis, bounds, autoGridValues[k], 100, 0, RangeAxis.VERTICAL);
            }
            // The clip is reset to a 32767-pixel square from the origin, so later drawing is not
            // clipped to the floor.
            g.setClip(0, 0, 32767, 32767);
        }

        // Every auto grid value draws an unlabeled line across the graph along the sample axis.
        for (int k = 0 ; autoGridValues != null && k < autoGridValues.length ; k++)
            paintLabel(g, axis, bounds, autoGridValues[k], autoGridColor, null, null, true, false, 0, RangeAxis.VERTICAL);

        // Draw the depth grid lines for line charts and flow bar charts
        if (chart instanceof BarChart && ((BarChart)chart).getBarType() != BarChart.TYPE_GROUPED) {
            // The depth line color is the auto grid color when auto grid values exist or the axis
            // is reversed, and the outline color otherwise.
            if (autoGridValues != null && autoGridValues.length > 0)
                g.setColor(autoGridColor);
            else if (reversed)
                g.setColor(autoGridColor);
            else
                g.setColor(chart.getGraphOutlineColor());
            // Each series draws one line along the bottom and one up the left side, moved back by
            // j/seriesCount of the depth. Example: depth (12, 9) with 3 series moves series 1 by
            // (4, 3).
            for (int j = 0 ; j < chart.getSeriesCount() ; j++) {
                if (chart.chartType == "line" || (chart.chartType == "bar" && ((BarChart)chart).getBarType() == BarChart.TYPE_STACKED)) {
                    int x1 = bounds.x - (int)((double)depthOffset.x / chart.getSeriesCount() * j);
                    int y1 = bounds.y + bounds.height - (int)((double)depthOffset.y / chart.getSeriesCount() * j);
                    int x2 = bounds.x + bounds.width - (int)((double)depthOffset.x / chart.getSeriesCount() * j);
                    g.drawLine(x1, y1, x2, y1);
                    g.drawLine(x1, bounds.y - (int)((double)depthOffset.y / chart.getSeriesCount() * j),
                               x1, bounds.y + bounds.height - (int)((double)depthOffset.y / chart.getSeriesCount() * j));
                }
            }
        }

        // User grid lines take the color at the same index when one is given, else the auto grid
        // color; lookahead is true so they are never dropped for crowding.
        for (int k = 0 ; userGridValues != null && k < userGridValues.length ; k++) {
            Color color = autoGridColor;
            if (gridColors != null && gridColors.length > k && gridColors[k] != null)
                color = gridColors[k];
            paintLabel(g, axis, bounds, userGridValues[k], color, null, null,
                       true, true, 0, RangeAxis.VERTICAL);
        }

        // Retrieve text and translate if necessary
        String l = null;
        // The axis title follows the same key scheme as the tick prefix, with "_" + (i+1) for axes
        // past 0.
        if (i == 0)
            l = translate("rangeAxisLabel");
        else if (i > 0)
            l = translate("rangeAxisLabel_" + (i+1));
        if (l != null) {
            Font rangeAxisFont = lookupFont("rangeAxisLabelFont");
            FontMetrics rangeAxisLabelMetrics = fontMetrics(rangeAxisFont);
            g.setFont(rangeAxisFont);
            g.setColor(labelColor);
            int angle = 0;
            if (i == 0)
                angle = getIntValue("rangeAxisLabelAngle");
            else
                angle = getIntValue("rangeAxisLabelAngle_" + (i+1));

            // Only vertical layouts rotate the axis title.
            angle = (orientation == VERTICAL ? angle : 0);
            Dimension labelSize = getTextSize(l, rangeAxisLabelMetrics);
            Dimension rotatedSize = getRotatedSize(labelSize, angle);

            int x = 0;
            int y = 0;
            if (orientation == VERTICAL) {
                // Make room for the range axis label
                if (labelOrder == LEFT) {
                    // A LEFT title is right-aligned 9 px outside the tick labels, 6 px more when
                    // an auto handle sits on that side, and moved back by the depth in 3D mode.
                    int addThickness = measureAxisThickness(axis, i, true, true);
                    x = axisBounds[i].x + axisBounds[i].width - rotatedSize.width - addThickness - 9;
                    if (auto && axis.resolveLabelSide(i) == labelOrder)
                        x -= 6;
                    if (is3D)
                        x -= depthOffset.x;
                } else {
                    int addThickness = measureAxisThickness(axis, i, true, true);
                    // A RIGHT title starts 9 px past the tick labels, 6 px more for an auto handle
                    // on its side.
                    x = axisBounds[i].x + addThickness + 9;
                    if (auto && axis.resolveLabelSide(i) == labelOrder)
                        x += 6;
                }
                // Center the label vertically always
                y = bounds.y + bounds.height / 2 - rotatedSize.height / 2;
                // Titles are centered on the graph height; upright text gets its ascent added
                // because drawText is given a baseline.
                if (angle % 180 == 0) // upright?
                    y += rangeAxisLabelMetrics.getAscent();
                if (is3D && labelOrder == LEFT)
                    y -= depthOffset.y;
            } else {
                // Horizontal layouts center the title across the graph and put it below a bottom
                // axis's labels or above a top axis's labels.
                x = bounds.x + bounds.width / 2 - rotatedSize.width / 2;
                if (labelOrder == LEFT) {
                    // Offset from the bottom
                    y = axisBounds[i].y +
                        5 + measureAxisThickness(axis, i, true, true) +
                        (angle % 180 == 0 ? rangeAxisLabelMetrics.getMaxAscent() - 3 : 0);
                    if (auto && axis.resolveLabelSide(i) == labelOrder)
                        y += 6;
                } else {
                    // The top axis title sits 7 px plus the thickness above the bottom of its
                    // rectangle, 6 px more with a handle on its side.
                    y = axisBounds[i].y + axisBounds[i].height - 7 - measureAxisThickness(axis, i, true, true);
                    if (auto && axis.resolveLabelSide(i) == labelOrder)
                        y -= 6;
                } if (is3D && labelOrder == LEFT) {
                    // In 3D mode only bottom titles move back by the depth.
                    y -= depthOffset.y;
                    x -= depthOffset.x;
                }
            }

            // The unrotated label size is passed with the angle, as for the sample title.
            drawText(g, l, x, y, labelSize, 0, angle, false);
        }
    }

    /**
     * Draws the range handle of an auto-range axis: a grooved track beside the axis and a beveled
     * thumb covering the current range as a share of the full range. It records the thumb
     * rectangle in handleBounds for handleScrollEvent.
     */
    private void paintRangeTicks(Graphics g, Axis axis, Rectangle bounds, int i) {

        // Negative indexes are treated as axis 0, and only visible auto-range axes with a layout
        // rectangle get a handle.
        i = Math.max(0, i);
        boolean isRequired = axis.isVisible(i);
        boolean isAuto = axis.isAutoRange(i);
        if (!isRequired || !isAuto || i >= axisBounds.length || axisBounds[i] == null)
            return;

        // A linked axis (not -1) supplies the range values, so two handles can show one range.
        int axnum = axis.getLinkedAxis(i);
        axnum = (axnum == -1 ? i : axnum);
        double max = axis.getMax(axnum);
        double min = axis.getMin(axnum);
        double currMax = axis.getCurrentMax(axnum);
        double currMin = axis.getCurrentMin(axnum);
        int labelOrder = axis.getLabelOrder(axnum);
        int labelSide = axis.getDefaultLabelSide();
        // Positions come from this axis's rectangle even when values come from a linked axis.
        Rectangle axisBound = axisBounds[i];
        // Vertical layout: a LEFT track sits 5 px inside the axis's right edge (moved back by
        // depth in 3D); a RIGHT track sits 5 px inside its left edge.
        if (orientation == VERTICAL) {

            // Paint the tick bar
            int x1 = axisBound.x;
            int y1 = axisBound.y;
            if (labelOrder == LEFT) {
                x1 = axisBound.x + axisBound.width - 5 - (is3D ? depthOffset.x : 0);
                y1 = axisBound.y - (is3D ? depthOffset.y : 0);
            } else {
                x1 = axisBound.x + 5;
            }

            // With more than two axes, the first axis follows the label order of axis 0
            if (axis.size() > 2)
                labelSide = axis.getLabelOrder(0);
            // Axis 0's track hugs the graph, 5 px outside the edge its label side points to.
            if (i == 0) {
                if (labelSide == LEFT) {
                    x1 = bounds.x - 5 - (is3D ? depthOffset.x : 0);
                    y1 = axisBound.y - (is3D ? depthOffset.y : 0);
                } else {
                    x1 = bounds.x + bounds.width + 5;
                    y1 = axisBound.y;
                }
            }

            // The groove is a darker line beside a brighter one, giving a sunken look against the
            // chart background.
            g.setColor(chart.getBackground().darker());
            g.drawLine(x1, y1, x1, y1 + axisBound.height);
            g.setColor(chart.getBackground().brighter());
            g.drawLine(x1 + 1, y1, x1 + 1, y1 + axisBound.height);

            double pos1 = 0, pos2 = 0;
            // A zero full range leaves both shares 0, so the thumb collapses at the bottom.
            if ((max - min) != 0) {
                pos1 = (currMax - min) / (max - min);
                pos2 = (currMin - min) / (max - min);
            }
            // Example: full 0 to 200, current 50 to 150 and track height 300 give shares 0.75 and
            // 0.25, so the thumb runs from y1 + 75 to y1 + 225, 150 px tall.
            int y = (int)Math.round(y1 + axisBound.height - pos1 * axisBound.height);
            int endy = (int)Math.round(y1 + axisBound.height - pos2 * axisBound.height);
            // The hit rectangle is one pixel wider than the painted bevel, 7 against 6.
            handleBounds[i].setBounds(x1-3, y, 7, endy-y);
            drawBevel(g, Color.lightGray, x1-3, y, 6, endy-y, false);

            // Grip lines sit 2 px inside each end of the thumb, gray at the max end and white at
            // the min end.
            g.setColor(Color.gray);
            g.drawLine(x1 - 2, y + 2, x1 + 2, y + 2);
            g.setColor(Color.white);
            g.drawLine(x1 - 2, endy - 2, x1 + 2, endy - 2);

        } else { // HORIZONTAL

            // Paint the tick bar
            int x1 = axisBound.x;
            int y1 = axisBound.y;
            // Horizontal layout: a bottom track sits 5 px below the axis top, and a top track 5 px
            // above the axis bottom.
            if (labelOrder == LEFT) {
                x1 = axisBound.x;
                y1 = axisBound.y + 5;
                x1 -= (is3D ? depthOffset.x : 0);
            } else {
                x1 = axisBound.x;
                y1 = axisBound.y + axisBound.height - 5;
            }

            // With more than two axes, the first axis follows the label order of axis 0
            if (axis.size() > 2)
                labelSide = axis.getLabelOrder(0);

            // As in the vertical case, axis 0's track sits just outside the graph on its label
            // side.
            if (i == 0) {
                if (labelSide == LEFT) {
                    x1 = axisBound.x - (is3D ? depthOffset.x : 0);
                    y1 = bounds.y + bounds.height + 5 - (is3D ? depthOffset.y : 0);
                } else {
                    x1 = axisBound.x;
                    y1 = bounds.y - 5;
                }
            }

            // The groove runs across the axis width, dark line over bright line.
            g.setColor(chart.getBackground().darker());
            g.drawLine(x1, y1, x1 + axisBound.width, y1);
            g.setColor(chart.getBackground().brighter());
            g.drawLine(x1, y1 + 1, x1 + axisBound.width, y1 + 1);

            double pos1 = 0, pos2 = 0;
            if ((max - min) != 0) {
                pos1 = (currMax - min) / (max - min);
                pos2 = (currMin - min) / (max - min);
            }

            // Draw the actual handle
            int x = (int)Math.round(x1 + pos2 * axisBound.width);
            int endx = (int)Math.round(x1 + pos1 * axisBound.width);
            // The hit rectangle is 7 px tall around the groove line.
            handleBounds[i].setBounds(x, y1 - 3, endx - x, 7);
            drawBevel(g, Color.lightGray, x, y1 - 3, endx - x, 6, false);

            g.setColor(Color.gray);
            g.drawLine(x + 2, y1 - 2, x + 2, y1 + 2);
            g.setColor(Color.white);
            g.drawLine(endx - 2, y1 - 2, endx - 2, y1 + 2);

        }
    }

    /** Plot the data scrollbar. */
    private void paintScrollBar(Graphics g, Rectangle bounds) {

        // Vertical layout: the scrollbar is an 8 px strip 1 px under the graph, moved back by the
        // depth in 3D mode.
        if (orientation == VERTICAL) {

            int x = bounds.x;
            int y = bounds.y + bounds.height + 1;
            if (is3D) {
                x -= depthOffset.x;
                y -= depthOffset.y;
            }

            // The rectangle is kept for the mouse handlers, which test against it on later events.
            scrollBarBounds.x = x;
            scrollBarBounds.y = y;
            scrollBarBounds.height = 8;
            scrollBarBounds.width = bounds.width;

            // The groove runs along the middle of the strip, darker then brighter.
            g.setColor(chart.getBackground().darker());
            g.drawLine(x, y + 4, x + scrollBarBounds.width, y + 4);
            g.setColor(chart.getBackground().brighter());
            g.drawLine(x, y + 5, x + scrollBarBounds.width, y + 5);

            // Draw the left arrow
            drawBevel(g, Color.lightGray, x, y, 8, 8, leftGripDown);
            // A pressed arrow button shifts its glyph by one pixel.
            x += (leftGripDown ? 1 : 0);
            g.setColor(Color.black);
            g.drawLine(x + 3, y + 4, x + 3, y + 4);
            g.drawLine(x + 4, y + 3, x + 4, y + 5);
            g.drawLine(x + 5, y + 2, x + 5, y + 6);

            // Draw the right arrow
            x = scrollBarBounds.x + scrollBarBounds.width - 8;
            drawBevel(g, Color.lightGray, x, y, 8, 8, rightGripDown);
            x += (rightGripDown ? 1 : 0);
            g.setColor(Color.black);
            g.drawLine(x + 3, y + 2, x + 3, y + 6);
            g.drawLine(x + 4, y + 3, x + 4, y + 5);
            g.drawLine(x + 5, y + 4, x + 5, y + 4);

            // Draw the thumbnail
            trackLength = scrollBarBounds.width - 18 - 8; // 2 * 8 + 2 for shadow
            // The thumb offset is the left ratio of the track, starting 9 px in past the left
            // arrow. Its length is the track + 8 less both hidden parts. Example: bar width 400
            // gives track 374; ratios 0.1 and 0.2 give offset 37 and right part 75, so the thumb
            // is 270 px long and starts at bounds.x + 46.
            int offset = (int)Math.round(leftRatio * trackLength);
            int tX = bounds.x + 9 + offset;
            if (is3D)
                tX -= depthOffset.x;
            int wid = (int)Math.round(rightRatio * trackLength);
            // With both ratios 0 the thumb spans track + 8 px, from the left arrow to the right
            // arrow.
            int tWid = trackLength + 8 - wid - offset;
            // These ends are what handleScrollEvent tests for edge and body drags.
            thumbStart = tX;
            thumbEnd = thumbStart + tWid;

            drawBevel(g, Color.lightGray, tX, y, tWid, 8, false);
            g.setColor(Color.gray);
            g.drawLine(tX + 2, y + 1, tX + 2, y + 7);
            g.setColor(Color.white);
            g.drawLine(tX + tWid - 2, y + 1, tX + tWid - 2, y + 7);

        } else { // HORIZONTAL -------------

            // Horizontal layout: the scrollbar is a vertical strip 10 px left of the graph, as
            // tall as the graph.
            int x = bounds.x - 10;
            int y = bounds.y;
            if (is3D) {
                x -= depthOffset.x;
                y -= depthOffset.y;
            }

            scrollBarBounds.x = x;
            scrollBarBounds.y = y;
            scrollBarBounds.height = bounds.height;
            scrollBarBounds.width = 7;

            g.setColor(chart.getBackground().darker());
            g.drawLine(x + 4, y, x + 4, y + scrollBarBounds.height);
            g.setColor(chart.getBackground().brighter());
            g.drawLine(x + 5, y, x + 5, y + scrollBarBounds.height);

            // Draw the top arrow
            drawBevel(g, Color.lightGray, x, y, 8, 8, leftGripDown);
            // Here the first arrow is at the top and the second at the bottom, each shifted down
            // one pixel when pressed.
            y += (leftGripDown ? 1 : 0);
            g.setColor(Color.black);
            g.drawLine(x + 4, y + 3, x + 4, y + 3);
            g.drawLine(x + 3, y + 4, x + 5, y + 4);
            g.drawLine(x + 2, y + 5, x + 6, y + 5);

            // Draw the bottom arrow
            y = scrollBarBounds.y + scrollBarBounds.height - 8;
            drawBevel(g, Color.lightGray, x, y, 8, 8, rightGripDown);
            y += (rightGripDown ? 1 : 0);
            g.setColor(Color.black);
            g.drawLine(x + 4, y + 5, x + 4, y + 5);
            g.drawLine(x + 3, y + 4, x + 5, y + 4);
            g.drawLine(x + 2, y + 3, x + 6, y + 3);

            // Draw the thumbnail
            trackLength = scrollBarBounds.height - 18 - 8; // 2 * 8 + 2 for shadow
            // The thumb geometry is the same as above but along y, offset from bounds.y.
            int offset = (int)Math.round(leftRatio * trackLength);
            int tY = bounds.y + 9 + offset;
            if (is3D)
                tY -= depthOffset.y;
            int hei = (int)Math.round(rightRatio * trackLength);
            // The thumb length follows the vertical case, with the hidden parts subtracted from
            // track + 8.
            int tHei = trackLength + 8 - hei - offset;
            thumbStart = tY;
            thumbEnd = thumbStart + tHei;
            drawBevel(g, Color.lightGray, x, tY, 8, tHei, false);

            g.setColor(Color.gray);
            g.drawLine(x + 1, tY + 2, x + 7, tY + 2);
            g.setColor(Color.white);
            g.drawLine(x + 1, tY + tHei - 2, x + 7, tY + tHei - 2);
        }
    }

    /**
     * Draws one line and/or label at value k. When orientation is HORIZONTAL, k is a range value
     * on axis axisNum; when it is VERTICAL, k is a position along the sample axis, scaled by
     * rangeMin and rangeMax. The parameter orientation is the value's direction and shadows the
     * field, which stays the layout direction (this.orientation). Labels that would crowd the axis
     * ends are skipped unless lookahead is set.
     */
    private void paintLabel(Graphics g, Axis axis, Rectangle bounds, double k, Color color,
                            String label, Color lColor, boolean drawTicks, boolean lookahead,
                            int axisNum, int orientation) {

        // xPct is k's share of the visible span along its direction.
        double xPct = 0.0;
        // Side, resolved label side and the default label side decide which side of the axis the
        // label goes on.
        int order  = axis.getLabelOrder(axisNum);
        int side = axis.resolveLabelSide(axisNum);
        int defaultSide = axis.getLabelSide();
        double min = axis.getCurrentMin(axisNum);
        double max = axis.getCurrentMax(axisNum);
        double mMax = axis.rangeMax;
        double mMin = axis.rangeMin;
        // The rectangle is fetched with the index as passed, before the clamp below.
        Rectangle axisBound = axisBounds[axisNum];
        if (orientation == RangeAxis.HORIZONTAL) {
            // The index is clamped into the axis count for the calls after this.
            axisNum = Math.max(0, Math.min(axis.size() - 1, axisNum));
            // A zero span puts every value at share 0.
            xPct = ((max - min) == 0 ? 0.0 : ((k - min) / (max - min)));
        } else if (orientation == RangeAxis.VERTICAL) {
            // Position along the sample axis of the zoomed graph
            Rectangle fBounds = getZoomedBounds(axis);
            // Sample positions are converted through the zoomed full rectangle: the visible graph
            // edges map to sample values start and end. Example: full x 40, width 1200, graph x
            // 280 and width 600, with rangeMin 0 and rangeMax 100, give start 20 and end 70, so k
            // 45 lands at share 0.5.
            double start;
            double end;
            if (this.orientation == VERTICAL) {
                start = (double)(bounds.x - fBounds.x) / fBounds.width * (mMax - mMin) + mMin;
                end = (double)(bounds.width + bounds.x - fBounds.x) / fBounds.width * (mMax - mMin) + mMin;
            } else {
                start = (double)(bounds.y - fBounds.y) / fBounds.height * (mMax - mMin) + mMin;
                end = (double)(bounds.height + bounds.y - fBounds.y) / fBounds.height * (mMax - mMin) + mMin;
            }
            xPct = (k - start) / (end - start);
        }

        // Text metrics come from the font already set on g by the caller.
        FontMetrics metrics = g.getFontMetrics();
        // thumbWidth is the text line height, used as a label's extent along the axis.
        int thumbWidth = metrics.getHeight();
        int descent = metrics.getDescent();
        int width = (label != null ? metrics.stringWidth(label) : 0);

        // The side of the label; the first axis may use the default side
        int alignSide = order;
        // Markers on axis 0 (lookahead) follow the default label side when one is set.
        if (lookahead && axisNum == 0 && defaultSide != -1)
            alignSide = defaultSide;

        // Draw the line first then the offsetted ticks title
        if ((this.orientation == VERTICAL && orientation == RangeAxis.HORIZONTAL) ||
            (this.orientation == HORIZONTAL && orientation == RangeAxis.VERTICAL)) {
            // This branch draws a horizontal line: range values in vertical layouts, or sample
            // positions in horizontal ones. y is measured up from the bottom of the axis
            // rectangle.
            int y = (int)Math.round(axisBound.y + axisBound.height - xPct * axisBound.height);
            // p0 means strictly inside the rectangle. p1 means the label clears both ends by half
            // a line height plus half the descent; a range value of 0 always passes. Example: axis
            // y 50, line height 14, descent 4 and tick at y 58 give 51 > 52, false, so the label
            // is dropped unless lookahead is set.
            boolean p0 = (y > axisBound.y && y < axisBound.y + axisBound.height);
            boolean p1 = (y - thumbWidth / 2 > axisBound.y + descent / 2) &
                (y + thumbWidth / 2 < axisBound.y + axisBound.height - descent / 2) |
                (orientation == HORIZONTAL && k == 0);
            // Sample positions in horizontal layouts run down the graph from its top, and any
            // point strictly inside the graph counts as clear.
            if (this.orientation == RangeAxis.HORIZONTAL) {
                y = (int)Math.round(bounds.y + xPct * bounds.height);
                p0 = (y > bounds.y && y < bounds.y + bounds.height);
                p1 = (y - thumbWidth / 2 > bounds.y + descent / 2) &
                    (y + thumbWidth / 2 < bounds.y + bounds.height - descent / 2) |
                    (y > bounds.y && y < bounds.y + bounds.height);
            }

            // A range value equal to the current min or max is drawn even on the edge, where p0
            // fails.
            if (p0 && (p1 || lookahead) || (orientation == HORIZONTAL && (k == min || k == max))) {
                // The grid line stops 1 px short of each graph edge so the outline stays intact,
                // and in 3D mode continues diagonally up the back wall.
                if (drawTicks) {
                    g.setColor(color);
                    g.drawLine(bounds.x + 1, y, bounds.x + bounds.width - 1, y);
                    if (is3D)
                        g.drawLine(bounds.x, y, bounds.x - depthOffset.x, y - depthOffset.y);
                }

                // Label the tick point
                if (label != null) {
                    // In 3D mode LEFT labels move up by the depth to line up with the back wall.
                    y -= (is3D && alignSide == LEFT ? depthOffset.y : 0);
                    g.setColor(lColor);
                    if (alignSide == LEFT) { // left

                        // The label mark starts at the right edge of the axis rectangle, or at the
                        // graph edge for axis 0 markers.
                        int x = axisBound.x + axisBound.width - (is3D ? depthOffset.x : 0);
                        if (lookahead && axisNum == 0) // align to the graph
                            x = bounds.x - (is3D ? depthOffset.x : 0);
                        // A 3 px mark, then right-aligned text ending 4 px left of it, 6 px
                        // farther when an auto handle shares the side.
                        g.drawLine(x, y, x - 3, y);
                        x = x - width - 4;
                        if (axis.isAutoRange(axisNum) && side == alignSide)
                            x -= 6;
                        // The clip is reset first so that text outside any earlier clip stays
                        // visible.
                        g.setClip(0, 0, 32767, 32767);

                        // The baseline sits line height - ascent + 1 below the tick position.
                        g.drawString(label, x, y + thumbWidth - metrics.getAscent() + 1);

                    } else { // right

                        // Right labels start at the axis rectangle's left edge, or at the graph's
                        // right edge for axis 0 markers.
                        int x = axisBound.x;
                        if (lookahead && axisNum == 0) // align to the graph
                            x = bounds.x + bounds.width;
                        g.drawLine(x, y, x + 2, y);
                        // Text starts 5 px past the mark. It moves 7 px more past an auto handle
                        // on this side, or, on axis 1, past axis 0's handle when that axis is
                        // auto-range with labels on the right.
                        x = x + 5;
                        if ((axisNum == 1 && axis.isAutoRange(0) && side == RangeAxis.RIGHT) ||
                            axis.isAutoRange(axisNum) && side == alignSide)
                            x += 7;
                        g.setClip(0, 0, 32767, 32767);
                        g.drawString(label, x, y + thumbWidth - metrics.getAscent() + 1);

                    }
                }
            }

        } else {

            // This branch draws a vertical line: range values in horizontal layouts, or sample
            // positions in vertical ones. The decorated min and max labels are built so that tick
            // labels can be kept clear of them.
            String prefix = null;
            String postfix = null;
            if (axisNum == 0) {
                prefix = translate("rangeLabelPrefix");
                postfix = translate("rangeLabelPostfix");
            } else {
                prefix = translate("rangeLabelPrefix_" + (axisNum+1));
                postfix = translate("rangeLabelPostfix_" + (axisNum+1));
            }
            // The full decorated end labels are the obstacles the p1 test below avoids.
            String maxLabel = chart.formatRangeValue(axisNum, max);
            String minLabel = chart.formatRangeValue(axisNum, min);
            if (prefix != null && prefix.length() > 0) {
                maxLabel = prefix + maxLabel;
                minLabel = prefix + minLabel;
            }
            if (postfix != null && postfix.length() > 0) {
                maxLabel = maxLabel + postfix;
                minLabel = minLabel + postfix;
            }

            // For axis 0 at value 0 the zero line from computeZeroLines is used instead of
            // rounding the share.
            int x = (int)(axisNum == 0 && k == 0 ? zeroLines[axisNum] :
                          Math.round(axisBound.x + xPct * axisBound.width));
            // p0 and p1 mirror the vertical case across the width, with half label widths in place
            // of half line heights.
            boolean p0 = (x > axisBound.x && x < axisBound.x + axisBound.width);
            boolean p1 = (x - width / 2 > axisBound.x + metrics.stringWidth(minLabel) / 2) &
                (x + width / 2 < axisBound.x + axisBound.width - metrics.stringWidth(maxLabel) / 2) |
                (orientation == HORIZONTAL && k == 0);

            // Sample positions are placed across the graph width, and any point strictly inside
            // counts as clear.
            if (orientation == RangeAxis.VERTICAL) {
                x = (int)Math.round(bounds.x + xPct * bounds.width);
                p0 = (x > bounds.x && x < bounds.x + bounds.width);
                p1 = (x - width / 2 > bounds.x + metrics.stringWidth(minLabel) / 2) &
                    (x + width / 2 < bounds.x + bounds.width - metrics.stringWidth(maxLabel) / 2) |
                    (x > bounds.x && x < bounds.x + bounds.width);
            }

            // As above, a range value at the current min or max is drawn even on the edge.
            if (p0 && (p1 || lookahead) || (orientation == HORIZONTAL && (k == min || k == max))) {
                if (drawTicks) {
                    g.setColor(color);
                    // The vertical grid line stops 1 px inside the graph, and in 3D mode adds a
                    // diagonal across the floor.
                    g.drawLine(x, bounds.y + 1, x, bounds.y + bounds.height - 1);
                    if (is3D)
                        g.drawLine(x, bounds.y + bounds.height, x - depthOffset.x,
                                   bounds.y + bounds.height - depthOffset.y);
                }

                // Label the tick point
                if (label != null) {
                    g.setColor(lColor);
                    // In 3D mode bottom labels move left by the depth to follow the floor.
                    x -= (is3D && alignSide == LEFT ? depthOffset.x : 0);
                    if (alignSide == LEFT) { // bottom
                        // Bottom labels hang under the axis rectangle's top, or under the graph
                        // for axis 0 markers, after a 3 px mark.
                        int y = axisBound.y - (is3D ? depthOffset.y : 0);
                        if (lookahead && axisNum == 0) // align to the graph
                            y = bounds.y + bounds.height - (is3D ? depthOffset.y : 0);
                        g.drawLine(x, y, x, y + 3);
                        // Text drops one line; one more when a lookahead marker's gridded axis
                        // shares its side, so it clears the tick labels; 6 px more with an auto
                        // handle there.
                        y += metrics.getHeight();

                        // Offset xaxis labels for righthand axis and auto
                        if (lookahead && axis.isGridEnabled(axisNum) && alignSide == axis.getLabelOrder(axisNum))
                            y += metrics.getHeight();
                        if (axis.isAutoRange(axisNum) && side == alignSide)
                            y += 6;
                        // Labels are centered on the line horizontally.
                        g.drawString(label, x - width / 2, y);

                    } else { // top

                        // Top labels sit above the axis rectangle's bottom, or above the graph for
                        // axis 0 markers, 5 px past a 3 px mark.
                        int y = axisBound.y + axisBound.height;
                        if (lookahead && axisNum == 0) // align to the graph
                            y = bounds.y;
                        g.drawLine(x, y, x, y - 3);
                        y = y - 5;

                        // Offset xaxis labels for righthand axis and auto
                        if (lookahead && axis.isGridEnabled(axisNum) && alignSide == axis.getLabelOrder(axisNum))
                            y -= metrics.getHeight();
                        // Top labels move up another 6 px past a handle, using the same axis-1
                        // rule as right labels.
                        if ((axisNum == 1 && axis.isAutoRange(0) && side == RangeAxis.RIGHT) ||
                            axis.isAutoRange(axisNum) && side == alignSide)
                            y -= 6;
                        g.drawString(label, x - width / 2, y);
                    }

                }
            }

        }

    }

    /**
     * Fills the band between values a and b in the band color. orientation HORIZONTAL means range
     * values on axis axisNum, painted as a strip across the graph; VERTICAL means sample
     * positions, painted only on the 3D floor. Either NaN bound skips the call.
     */
    private void fillRangeBand(Graphics g, Axis axis, Rectangle bounds, double a, double b,
                               int axisNum, int orientation) {

        if ((new Double(a)).isNaN() || (new Double(b)).isNaN())
            return;

        g.setColor(chart.getRangeBandColor());
        // Range bands are clipped to the current range first, with the bounds checked in the order
        // of a normal or reversed range.
        if (orientation == RangeAxis.HORIZONTAL) {
            Rectangle axisBound = axisBounds[axisNum];
            double max = axis.getCurrentMax(axisNum);
            double min = axis.getCurrentMin(axisNum);
            if (max > min) {
                a = Math.min(Math.max(a, min), max);
                b = Math.min(Math.max(b, min), max);
            } else {
                a = Math.min(Math.max(a, max), min);
                b = Math.min(Math.max(b, max), min);
            }
            // The band ends are turned into shares of the current span, like tick positions.
            double x1Pct = (a - min) / (max - min);
            if (this.orientation == RangeAxis.VERTICAL) {
                // Example: current 0 to 100 with axis y 50 and height 300 take a = 20 and b = 40
                // to y 290 and 230, so the fill covers y 230 to 290.
                int y1 = (int)Math.round(axisBound.y + axisBound.height - x1Pct * axisBound.height);
                int y2 = (int)Math.round(axisBound.y + axisBound.height - ((b - min) / (max - min)) * axisBound.height);
                g.fillRect(bounds.x, Math.min(y1, y2), bounds.width, Math.abs(y2 - y1));
                // In 3D mode the same band continues as a parallelogram on the back wall.
                if (chart.is3DModeOn()) {
                    Polygon p = new Polygon();
                    p.addPoint(bounds.x, y1);
                    p.addPoint(bounds.x, y2);
                    p.addPoint(bounds.x - depthOffset.x, y2 - depthOffset.y);
                    p.addPoint(bounds.x - depthOffset.x, y1 - depthOffset.y);
                    g.fillPolygon(p);
                }
            } else {
                // Horizontal layouts fill a vertical strip, with its 3D continuation on the floor.
                int x1 = (int)Math.round(axisBound.x + x1Pct * axisBound.width);
                int x2 = (int)Math.round(axisBound.x + ((b - min) / (max - min)) * axisBound.width);
                g.fillRect(Math.min(x1, x2), bounds.y, Math.abs(x2 - x1), bounds.height);
                if (chart.is3DModeOn()) {
                    Polygon p = new Polygon();
                    p.addPoint(x1, bounds.y + bounds.height);
                    p.addPoint(x2, bounds.y + bounds.height);
                    p.addPoint(x2 - depthOffset.x, bounds.y + bounds.height - depthOffset.y);
                    p.addPoint(x1 - depthOffset.x, bounds.y + bounds.height - depthOffset.y);
                    g.fillPolygon(p);
                }
            }

        } else { // along the sample axis
            // Sample bands turn their ends into shares between the sample values at the visible
            // graph edges, as paintLabel does.
            Rectangle fBounds = getZoomedBounds(axis);
            double mMax = axis.rangeMax;
            double mMin = axis.rangeMin;
            double min = 0.0;
            double max = 0.0;
            if (this.orientation == VERTICAL) {
                min = (double)(bounds.x - fBounds.x) / fBounds.width * (mMax - mMin) + mMin;
                max = (double)(bounds.width + bounds.x - fBounds.x) / fBounds.width * (mMax - mMin) + mMin;
            } else {
                min = (double)(bounds.y - fBounds.y) / fBounds.height * (mMax - mMin) + mMin;
                max = (double)(bounds.height + bounds.y - fBounds.y) / fBounds.height * (mMax - mMin) + mMin;
            }
            double aPercent = (a - min) / (max - min);
            double bPercent = (b - min) / (max - min);

            // Only the floor or wall parallelogram is filled, and only in 3D mode; in 2D this path
            // draws nothing.
            if (this.orientation == VERTICAL) {

                int x1 = (int)Math.round(bounds.x + aPercent * bounds.width);
                int x2 = (int)Math.round(bounds.x + bPercent * bounds.width);
                Polygon p = new Polygon();
                if (chart.is3DModeOn()) {
                    p.addPoint(x1, bounds.y + bounds.height);
                    p.addPoint(x2, bounds.y + bounds.height);
                    p.addPoint(x2 - depthOffset.x, bounds.y + bounds.height - depthOffset.y);
                    p.addPoint(x1 - depthOffset.x, bounds.y + bounds.height - depthOffset.y);
                    g.fillPolygon(p);
                }

            } else { // HORIZONTAL

                int y1 = (int)Math.round(bounds.y + aPercent * bounds.height);
                int y2 = (int)Math.round(bounds.y + bPercent * bounds.height);
                Polygon p = new Polygon();
                if (chart.is3DModeOn()) {
                    p.addPoint(bounds.x, y1);
                    p.addPoint(bounds.x, y2);
                    p.addPoint(bounds.x - depthOffset.x, y2 - depthOffset.y);
                    p.addPoint(bounds.x - depthOffset.x, y1 - depthOffset.y);
                    g.fillPolygon(p);
                }

            }

        }
    }

    /**
     * Draws the zoom-out button only while hasRangeChanged reports a zoom. It sits 8 px in from
     * the top-left corner (moved back by depth in 3D), or near the top-right corner in horizontal
     * layouts. handleZoomEvent's hit test uses the same spots.
     */
    protected void paintResizeGrip(Graphics g, Axis axis, Rectangle bounds) {

        // Draw the button if the range changed
        if (hasRangeChanged(axis)) {

            int x = bounds.x + 8;
            int y = bounds.y + 8;
            if (is3D) {
                x-= depthOffset.x;
                y-= depthOffset.y;
            }

            // Draw top right button 
            if (orientation == RangeAxis.HORIZONTAL) {
                // The horizontal placement ignores depth: 16 px in from the right and 8 px down.
                x = bounds.x + bounds.width - 16;
                y = bounds.y + 8;
            }

            // It is drawn pressed while panning and carries a minus-sign glyph.
            drawBevel(g, Color.lightGray, x, y, 8, 8, panning);
            g.setColor(Color.black);
            g.drawLine(x+3, y+4, x+5, y+4);

        }
    }

    /*************************************************************************
    * MOUSE AND KEYBOARD HANDLING *
    *************************************************************************/

    /** Handles mouse events on the range handles and the scrollbar. */
    void handleScrollEvent(Axis axis, AWTEvent event) {

        // With no auto-range axis and no scrollbar shown there is nothing to hit, so the event is
        // ignored.
        boolean hasAutoRange = false;
        for (int i = 0 ; i < axis.size() ; i++)
            if (axis.isAutoRange(i))
                hasAutoRange = true;
        if (!hasAutoRange && !axis.isLabelsDisplayed())
            return;

        boolean isOverHandle = false;
        boolean isOverEnd = false;
        boolean isOverMiddle = false;
        boolean isOverThumb = false;
        boolean isOverScrollStart = false;
        boolean isOverScrollEnd = false;
        // Hover flags are recomputed on every event; the grip thread reads them between events.
        leftGripHover = false;
        rightGripHover = false;
        int handleIndex = -1;
        // getHeight() serves as the sample count here: it turns ratios into sample indices and
        // steps one sample at a time.
        int objectHeight = getHeight();
        int len = axis.size();

        // The event must be a MouseEvent.
        int pctX = ((MouseEvent)event).getX();
        int pctY = ((MouseEvent)event).getY();

        // Find the range handle under the mouse
        if (orientation == VERTICAL) {
            // Vertical handles: the body test has 3 px of slack above and 1 below. isOverEnd is
            // the top 4 px (the current max end) and isOverMiddle the bottom 4 px (the current min
            // end). The first matching handle wins.
            for (int i = 0 ; i < handleBounds.length ; i++) {
                isOverHandle = (pctX >= handleBounds[i].x && pctX <= (handleBounds[i].x + handleBounds[i].width) &&
                                pctY >= handleBounds[i].y - 3 && pctY <= (handleBounds[i].y + handleBounds[i].height + 1));
                isOverEnd = (pctY >= handleBounds[i].y - 1 && pctY <= (handleBounds[i].y + 3) &&
                             pctX >= handleBounds[i].x && pctX <= (handleBounds[i].x + handleBounds[i].width));
                isOverMiddle = (pctY >= handleBounds[i].y + handleBounds[i].height - 3 && pctY <= (handleBounds[i].y + handleBounds[i].height + 1) &&
                                pctX >= handleBounds[i].x && pctX <= (handleBounds[i].x + handleBounds[i].width));

                if (isOverHandle || isOverEnd || isOverMiddle) {
                    handleIndex = i;
                    break;
                }
            }

        } else {
            // Horizontal handles: isOverMiddle is the left 4 px (the min end) and isOverEnd the
            // right 4 px (the max end), each with 1 px of slack outside.
            for (int i = 0 ; i < handleBounds.length ; i++) {
                isOverHandle = (pctY >= handleBounds[i].y && pctY <= handleBounds[i].y + handleBounds[i].height &&
                                pctX >= handleBounds[i].x - 1 && pctX <= (handleBounds[i].x + handleBounds[i].width + 1));
                isOverMiddle = (pctX >= handleBounds[i].x - 1 && pctX <= (handleBounds[i].x + 2) &&
                                pctY >= handleBounds[i].y && pctY <= (handleBounds[i].y + handleBounds[i].height));
                isOverEnd = (pctX >= handleBounds[i].x + handleBounds[i].width - 3 && pctX <= (handleBounds[i].x + handleBounds[i].width + 1) &&
                             pctY >= handleBounds[i].y && pctY <= (handleBounds[i].y + handleBounds[i].height));
                if (isOverHandle || isOverEnd || isOverMiddle) {
                    handleIndex = i;
                    break;
                }
            }
        }

        // The scrollbar is tested only when no handle body is under the mouse.
        if (!isOverHandle) {
            if (orientation == VERTICAL) {
                int x1 = scrollBarBounds.x;
                int x2 = scrollBarBounds.x + scrollBarBounds.width;
                // The strip test allows 1 px of slack along the bar. The 8 px arrow buttons sit at
                // each end, 3 px edge zones at each thumb end, and the rest of the thumb counts as
                // body.
                boolean isOverScrollbar = (pctY >= scrollBarBounds.y && pctY <= (scrollBarBounds.y + scrollBarBounds.height) &&
                                           pctX >= x1 - 1 && pctX <= (x2 + 1));
                leftGripHover = (isOverScrollbar && pctX >= x1 && pctX <= (x1 + 8));
                rightGripHover = (isOverScrollbar && pctX >= x2 - 8 && pctX <= x2);
                isOverScrollStart = (isOverScrollbar && pctX >= thumbStart && pctX <= (thumbStart + 2));
                isOverScrollEnd = (isOverScrollbar && pctX >= thumbEnd - 2 && pctX <= thumbEnd);
                isOverThumb = (isOverScrollbar && pctX > thumbStart + 2 && pctX < thumbEnd - 2);
            } else {
                int y1 = scrollBarBounds.y;
                int y2 = scrollBarBounds.y + scrollBarBounds.height;
                boolean isOverScrollbar = (pctX >= scrollBarBounds.x && pctX <= (scrollBarBounds.x + scrollBarBounds.width) &&
                                           pctY >= y1 - 1 && pctY <= (y2 + 1));
                leftGripHover = (isOverScrollbar && pctY >= y1 && pctY <= (y1 + 8));
                rightGripHover = (isOverScrollbar && pctY >= y2 - 8 && pctY <= y2);
                isOverScrollStart = (isOverScrollbar && pctY >= thumbStart && pctY <= (thumbStart + 2));
                isOverScrollEnd = (isOverScrollbar && pctY >= thumbEnd - 2 && pctY <= thumbEnd);
                isOverThumb = (isOverScrollbar && pctY > thumbStart + 2 && pctY < thumbEnd - 2);
            }
        }

        // Determine the appropriate cursor
        if ((isOverEnd || isOverMiddle) && isOverHandle) 
            chart.currentCursor = (orientation == VERTICAL ? northResizeCursor : eastResizeCursor);
        else if (isOverHandle)
            chart.currentCursor = handCursor;
        else if (isOverScrollStart || isOverScrollEnd)
            chart.currentCursor = (orientation == VERTICAL ? eastResizeCursor : northResizeCursor);
        else if (isOverThumb)
            chart.currentCursor = handCursor;

        // Press picks a drag mode, release clears it, and drag applies it; other event types only
        // update hover and cursor.
        switch (event.getID()) {
        case MouseEvent.MOUSE_PRESSED :
            {

                // The top or right end of a handle (isOverEnd) moves the current max, the bottom
                // or left end moves the current min, and the body pans.
                leftHandleDrag = (isOverEnd && isOverHandle);
                rightHandleDrag = (isOverMiddle && isOverHandle);
                middleDrag = (isOverHandle && !isOverEnd && !isOverMiddle);
                selectedIndex = handleIndex;
                // The linked axis of the pressed handle decides which axis the drag acts on; -1
                // means all axes.
                int axisNum = axis.getLinkedAxis(selectedIndex);

                // Scroll bar ops
                leftGripDown = (leftGripHover);
                rightGripDown = (rightGripHover);
                scrollStartDrag = (isOverScrollStart);
                scrollEndDrag = (isOverScrollEnd );
                scrollMiddleDrag = (isOverThumb && !isOverScrollStart && !isOverScrollEnd);
                // Both coordinates are kept: along the range direction for handle panning and
                // across it for thumb dragging.
                dragOrigin = (orientation == VERTICAL ? pctY : pctX);
                dragOriginCross = (orientation == VERTICAL ? pctX : pctY);

                // Double clicks are detected by comparing this time with lastPressTime, with a 350
                // ms window.
                long press = System.currentTimeMillis();
                // Any scrollbar or handle interaction switches the chart's auto-scroll off.
                if (leftGripHover || rightGripHover || isOverThumb || isOverHandle ||
                    isOverEnd || isOverMiddle ||
                    isOverScrollEnd || isOverScrollStart)
                    chart.autoScroll = false;

                // Step the visible range by one sample
                if (leftGripHover) {

                    // One sample's share of the full width. Example: full width 1200 and 100
                    // samples give 12/1200 = 0.01. The step is capped by leftRatio so the window
                    // stops at the start.
                    double val = (double)(fullBounds.width / objectHeight) / fullBounds.width;
                    if (orientation == HORIZONTAL)
                        val = (double)(fullBounds.height / objectHeight) / fullBounds.height;
                    double percent = Math.min(val, leftRatio);

                    // Moving the window left shifts the hidden share from left to right while the
                    // visible share stays the same.
                    leftRatio -= percent;
                    rightRatio += percent;

                    // After the first step a single grip thread is started; it keeps stepping
                    // while the arrow stays hovered.
                    if (animator == null) {
                        animator = new Thread(this);
                        animator.start();
                    }

                } else if (rightGripHover) {

                    double val = (double)(fullBounds.width / objectHeight) / fullBounds.width;
                    if (orientation == RangeAxis.HORIZONTAL)
                        val = (double)(fullBounds.height / objectHeight) / fullBounds.height;
                    // The right arrow mirrors the left, capped by rightRatio so the window stops
                    // at the end.
                    double percent = Math.min(val, rightRatio);

                    leftRatio += percent;
                    rightRatio -= percent;

                    if (animator == null) {
                        animator = new Thread(this);
                        animator.start();
                    }

                } else if (isOverThumb && !leftGripHover && !rightGripHover) {
                    
                    // Double-click on the thumb resets the zoom
                    if ((press - lastPressTime) < 350) {
                        // A quick second press on the thumb shows all samples again.
                        leftRatio = 0;
                        rightRatio = 0;
                    }
                
                } else if (isOverHandle && !isOverEnd && !isOverMiddle && (press - lastPressTime) < 350) {

                    // Double-click on the handle band
                    for (int i = 0 ; i < axis.size() ; i++) {
                        // A double click on a handle body restores the full range; with a linked
                        // axis the same axis is reset on every pass.
                        int j = (axisNum == -1 ? i : axisNum);
                        axis.setCurrentMax(j, axis.getMax(j));
                        axis.setCurrentMin(j, axis.getMin(j));
                    }
                }

                // Apply the same zoom to the insets
                if (!axis.enabled) {
                    // When axis.enabled is false the ratios become sample indices for the chart.
                    // Example: 100 samples with ratios 0.1 and 0.2 give start 10 and end round(100
                    // - 10 - 20 + 1) = 71.
                    int start = (int)Math.round(objectHeight * leftRatio);
                    int end = (int)Math.round(objectHeight - start - (objectHeight * rightRatio) + 1);
                    chart.setSampleRange(start, end, false);
                }

                // The chart is marked for redraw after every press, even one that hit nothing.
                chart.needsRedraw = true;
                chart.setDirty(true);
                chart.repaint();

            }
            break;
        case MouseEvent.MOUSE_RELEASED :
            {
                // Release ends every drag mode and clears the grip thread reference, which ends
                // its loop at the next check.
                middleDrag = false;
                rightHandleDrag = false;
                leftHandleDrag = false;
                selectedIndex = -1;
                rightGripDown = false;
                leftGripDown = false;
                scrollMiddleDrag = false;
                scrollEndDrag = false;
                scrollStartDrag = false;
                if (animator != null) animator = null;
                chart.needsRedraw = true;
                chart.setDirty(true);
                chart.repaint();
            }
            break;
        case MouseEvent.MOUSE_DRAGGED :
            {

                // Drags that did not start on a handle or the scrollbar are left for the other
                // handlers.
                if (!leftHandleDrag && !rightHandleDrag && !middleDrag &&
                    !scrollMiddleDrag && !leftGripDown && !rightGripDown &&
                    !scrollStartDrag && !scrollEndDrag)
                    break;

                // mouseOffset is the coordinate along the range direction: y in vertical layouts,
                // x in horizontal ones.
                int mouseOffset = ((MouseEvent)event).getY();
                if (orientation == HORIZONTAL)
                    mouseOffset = ((MouseEvent)event).getX();

                // With 3d, make room for the depth
                int defaultSide = axis.getDefaultLabelSide();
                // Handle geometry is read from the linked axis's rectangle, or axis 0's when there
                // is no link.
                int axisNum = axis.getLinkedAxis(selectedIndex);
                Rectangle axisBound = axisBounds[0];
                if (axisNum != -1)
                    axisBound = axisBounds[axisNum];

                if (leftHandleDrag) { // Handle drag

                    // aimed is the mouse position as a share of the axis from its low end.
                    // Example: axis y 50, height 300, mouse y 125 give 1 - 75/300 = 0.75, so a
                    // full range of 0 to 200 sets the max to 150. In 3D mode with left labels the
                    // depth is added back first.
                    double aimed = 0;
                    if (orientation == VERTICAL) {
                        chart.currentCursor = northResizeCursor;
                        aimed = mouseOffset - axisBound.y;
                        if (is3D && defaultSide == LEFT)
                            aimed += depthOffset.y;
                        aimed = 1 - (aimed / axisBound.height);
                    } else {
                        chart.currentCursor = eastResizeCursor;
                        aimed = mouseOffset - axisBound.x;
                        if (is3D && defaultSide == LEFT)
                            aimed += depthOffset.x;
                        aimed = aimed / axisBound.width;
                    }
                    // Without a linked axis every axis is rescaled by the same share.
                    if (axisNum == -1)
                        for (int i = 0 ; i < len ; i++) {
                            rescaleSeries(chart, axis, i, aimed, 0);
                        }
                    else
                        rescaleSeries(chart, axis, axisNum, aimed, 0);

                } else if (rightHandleDrag) {

                    double aimed = 0;
                    if (orientation == VERTICAL) {
                        chart.currentCursor = northResizeCursor;
                        aimed = mouseOffset - axisBound.y;
                        if (is3D && defaultSide == LEFT)
                            aimed += depthOffset.y;
                        aimed = 1 - (aimed / axisBound.height);
                    } else {
                        chart.currentCursor = eastResizeCursor;
                        aimed = mouseOffset - axisBound.x;
                        if (is3D && defaultSide == LEFT)
                            aimed += depthOffset.x;
                        aimed = aimed / axisBound.width;
                    }
                    if (axisNum == -1)
                        for (int i = 0 ; i < len ; i++) {
                            rescaleSeries(chart, axis, i, 0, aimed);
                        }
                    else
                        rescaleSeries(chart, axis, axisNum, 0, aimed);

                } else if (middleDrag) {

                    chart.currentCursor = handCursor;
                    // Panning uses the pixel movement since the last drag step as a share of the
                    // axis length; moving up (vertical) gives a positive share.
                    int offset = dragOrigin - mouseOffset;
                    double scrollAmt = 0;
                    if (orientation == VERTICAL)
                        scrollAmt = (double)offset / axisBound.height;
                    else
                        scrollAmt = (double)offset / axisBound.width;

                    if (axisNum == -1)
                        for (int i = 0 ; i < len ; i++) {
                            shiftSeries(chart, axis, i, scrollAmt);
                        }
                    else
                        shiftSeries(chart, axis, axisNum, scrollAmt);
                    // The origin moves to the current point so each step pans by its own
                    // increment.
                    dragOrigin = mouseOffset;

                } else if (scrollStartDrag) {

                    if (orientation == VERTICAL) {
                        chart.currentCursor = eastResizeCursor;
                        // The left thumb edge follows the mouse, clamped between the start of the
                        // track (8 px in) and 10 px before the thumb's far end. Example: bar at x
                        // 100, thumbEnd 400, mouse 150 and track 374 give (150 - 108)/374 ≈ 0.112.
                        int x1 = scrollBarBounds.x + 8;
                        leftRatio = (double)(Math.min(Math.max(((MouseEvent)event).getX(), x1), thumbEnd
                            - 10) - x1) / trackLength;
                    } else {
                        chart.currentCursor = northResizeCursor;
                        int y1 = scrollBarBounds.y + 8;
                        leftRatio = (double)(Math.min(Math.max(((MouseEvent)event).getY(), y1), thumbEnd
                            - 10) - y1) / trackLength;
                    }

                } else if (scrollEndDrag) {

                    if (orientation == VERTICAL) {
                        chart.currentCursor = eastResizeCursor;
                        // The right edge mirrors the left: rightRatio is the distance from the
                        // track end to the mouse, kept at least 10 px past thumbStart.
                        int x2 = scrollBarBounds.x + scrollBarBounds.width - 8;
                        rightRatio = (double)(x2 - Math.max(Math.min(((MouseEvent)event).getX(), x2), thumbStart
                            + 10)) / trackLength;
                    } else {
                        chart.currentCursor = northResizeCursor;
                        int y2 = scrollBarBounds.y + scrollBarBounds.height - 8;
                        rightRatio = (double)(y2 - Math.max(Math.min(((MouseEvent)event).getY(), y2), thumbStart
                            + 10)) / trackLength;
                    }

                } else if (scrollMiddleDrag) {

                    chart.currentCursor = handCursor;
                    // The thumb body moves by the cross-direction pixels since the last step, as a
                    // share of the track.
                    int offset = (orientation == VERTICAL ?
                                  pctX - dragOriginCross : pctY - dragOriginCross);
                    // The move is capped by the hidden share on the side it moves toward, so
                    // neither ratio goes below zero.
                    double drag = (double)offset / trackLength;

                    // Do not let the scrollbar go off the ends
                    if (offset > 0)
                        drag = Math.min(drag, rightRatio);
                    else
                        drag = -Math.min(-drag, leftRatio);

                    // The left and right shares change by the same amount, so the visible share is
                    // kept.
                    leftRatio += drag;
                    rightRatio -= drag;
                    dragOriginCross = (orientation == VERTICAL ? pctX : pctY);

                }

                // Apply the same zoom to the insets
                if (!axis.enabled) {
                    // Scroll changes are sent to the chart as a sample range the same way as on
                    // press.
                    int start = (int)Math.round(objectHeight * leftRatio);
                    int end = (int)Math.round(objectHeight - start - (objectHeight * rightRatio) + 1);
                    chart.setSampleRange(start, end, false);
                }

                chart.needsRedraw = true;
                chart.setDirty(true);
                chart.repaint();

                break;
            }
        default :
        }
    }

    /** Rescales the current range of the specified range axis. */
    private void rescaleSeries(Chart chart, Axis axis, int seriesNum, double uHigh, double uLow) {

        // uHigh and uLow are shares of the full range for the new max and new min; 0 means that
        // end is left alone, so a drag exactly onto the low end of the axis does nothing.
        double max = axis.getMax(seriesNum);
        double min = axis.getMin(seriesNum);
        double currMax = axis.getCurrentMax(seriesNum);
        double currMin = axis.getCurrentMin(seriesNum);

        if (uHigh != 0) {

            // A new max is accepted only if it stays beyond the current min, then it is clamped to
            // the full max. Example: full 0 to 200 with current min 60: share 0.2 gives 40, which
            // is not above 60, so the max stays put. Reversed ranges mirror the comparisons.
            double value = min + (uHigh * (max - min));
            if (max >= min) {
                if (value > currMin)
                    currMax = value;
                currMax = Math.min(currMax, max);
            } else if (max < min) {
                if (value < currMin)
                    currMax = value;
                currMax = Math.max(currMax, max);
            }
        }

        if (uLow != 0) {

            // A new min must stay short of the current max and is then clamped to the full min.
            double value = min + (uLow * (max - min));
            if (max >= min) {
                if (value < currMax)
                    currMin = value;
                currMin = Math.max(currMin, min);
            } else if (max < min) {
                if (value > currMax)
                    currMin = value;
                currMin = Math.min(currMin, min);
            }
        }

        // The results go through the chart, not the axis, so the chart applies its own handling of
        // range updates.
        chart.setCurrentRangeMax(seriesNum, currMax);
        chart.setCurrentRangeMin(seriesNum, currMin);

    }

    /** Shifts the current range of the specified range axis. */
    private void shiftSeries(Chart chart, Axis axis, int seriesNum, double offsetRatio) {

        // Compute the shift in the opposite orientation of the graph
        double max = axis.getMax(seriesNum);
        // Moves the current window by offsetRatio of the full span without changing its width,
        // stopping at the ends of the full range.
        double min = axis.getMin(seriesNum);
        double currMax = axis.getCurrentMax(seriesNum);
        double currMin = axis.getCurrentMin(seriesNum);

        double offset = (offsetRatio * (max - min));
        // Horizontal layouts negate the shift, since there values grow to the right while the drag
        // offset is computed as origin minus mouse.
        offset = (orientation == VERTICAL ? offset : -offset);

        // Example: full 0 to 200 and current 120 to 180 with share 0.2 give 40, capped at 200 -
        // 180 = 20, so the window becomes 140 to 200. Current 10 to 70 with offset -30 would pass
        // 0, so the offset becomes -10 and the window 0 to 60.
        if (max >= min) {
            if (offset >= 0)
                offset = Math.min(max - currMax, offset);
            else if (currMin + offset < min)
                offset = min - currMin;
        } else if (max < min) {
            // Reversed ranges use the mirror limits.
            if (offset <= 0)
                offset = Math.max(max - currMax, offset);
            else if (currMin + offset > min)
                offset = min - currMin;
        }

        // Both ends move by the same offset, so the span is kept.
        currMax += offset;
        currMin += offset;
        chart.setCurrentRangeMax(seriesNum, currMax);
        chart.setCurrentRangeMin(seriesNum, currMin);

    }

    /**
     * Handles rubber-band zoom, the zoom-out button and double-click reset inside the graph. Any
     * drag or grip already started by handleScrollEvent blocks this handler. Press records the
     * start point, drag updates zoomRect, and release applies the zoom.
     */
    void handleZoomEvent(Axis axis, AWTEvent event) {

        if (leftHandleDrag || rightHandleDrag || middleDrag ||
            scrollStartDrag || scrollEndDrag || scrollMiddleDrag ||
            leftGripDown || rightGripDown) return;
        int len = axis.size();
        int x = ((MouseEvent)event).getX();
        int y = ((MouseEvent)event).getY();

        // This press time is compared with lastPressTime for double clicks (under 350 ms) and for
        // a real drag on release (over 100 ms).
        long press = System.currentTimeMillis();
        switch (event.getID()) {
        case MouseEvent.MOUSE_PRESSED :
            {

                // The press point starts the rubber band; drags before any press are ignored
                // because it starts at -1.
                pressX = x;
                pressY = y;
                boolean isOverGrip = false;
                // The grip test matches paintResizeGrip: x and y 9 to 16 px in from the top-left
                // in vertical layouts, with the depth added back in 3D mode, or near the top-right
                // corner in horizontal ones.
                if (orientation == VERTICAL) {
                    int px = x;
                    int py = y;
                    if (is3D) {
                        px += depthOffset.x;
                        py += depthOffset.y;
                    }
                    isOverGrip = (px > (graphBounds.x + 8) &&
                                  px < (graphBounds.x + 17) &&
                                  py > (graphBounds.y + 8) &&
                                  py < (graphBounds.y + 17));
                } else {
                    isOverGrip = (x < (graphBounds.x + graphBounds.width - 7) &&
                                  x > (graphBounds.x + graphBounds.width - 16) &&
                                  y > (graphBounds.y + 8) &&
                                  y < (graphBounds.y + 17));
                }

                zoomButtonPressed = false;
                // The zoom-out button works only while something is zoomed.
                if (hasRangeChanged(axis) && isOverGrip) {

                    // Zoom out by 10 percent
                    zoomButtonPressed = true;
                    // Each zoomed axis widens by 10 percent of its full span. minShift holds the
                    // distance at the max end and maxShift at the min end; the widening is split
                    // in proportion. Example: full 0 to 200, current 50 to 150 give 50 and 50, and
                    // a 20 split evenly, so the window becomes 40 to 160.
                    for (int i = 0 ; i < len ; i++) {
                        double max = axis.getMax(i);
                        double min = axis.getMin(i);
                        double currMax = axis.getCurrentMax(i);
                        double currMin = axis.getCurrentMin(i);
                        double minShift = Math.abs(max - currMax);
                        double maxShift = Math.abs(min - currMin);
                        if (minShift > 0 || maxShift > 0) {
                            double shift = 0.10 * (max - min);
                            minShift = (shift * minShift / (minShift + maxShift));
                            maxShift = (shift - minShift);
                            currMax += minShift;
                            currMin -= maxShift;
                            axis.setCurrentMax(i, currMax);
                            axis.setCurrentMin(i, currMin);
                        }
                    }

                    // Apply the same zoom out to the sample range 
                    if (leftRatio > 0 || rightRatio > 0) {
                        // The sample window widens by 0.10 in total, split by the left share, with
                        // each side floored at 0. Example: ratios 0.3 and 0.1 give shift 0.075, so
                        // the ratios become 0.225 and 0.075.
                        double shift = 0.10 * leftRatio / (rightRatio + leftRatio);
                        leftRatio = Math.max(0, leftRatio - shift);
                        rightRatio = Math.max(0, rightRatio - (0.10 - shift));
                    }

                    // Apply the same zoom to the insets
                    if (!axis.enabled) {
                        // The new ratios go to the chart as sample indices when axis.enabled is
                        // false.
                        int objectHeight = getHeight();
                        int start = (int)Math.round(objectHeight * leftRatio);
                        int end = (int)Math.round(objectHeight - start - (objectHeight * rightRatio) + 1);
                        chart.setSampleRange(start, end, false);
                    }

                    // Panning stays true until release, which blocks rubber-band drags meanwhile.
                    panning = true;
                    chart.autoScroll = false;

                } else if ((press - lastPressTime) < 350) {

                    // Reset zoom when the mouse is double clicked
                    leftRatio = 0;
                    // A double click elsewhere resets ratios and every axis to the full range and
                    // shows all samples.
                    rightRatio = 0;
                    for (int i = 0 ; i < len ; i++) {
                        axis.setCurrentMax(i, axis.getMax(i));
                        axis.setCurrentMin(i, axis.getMin(i));
                    }
                    chart.autoScroll = false;
                    chart.setSampleRange(0, getHeight(), false);
                }

                // Every press marks zoom as changed, even without any change.
                chart.needsRedraw = true;
                chart.zoomChanged = true;
                chart.repaint();
                break;
            }
        case MouseEvent.MOUSE_RELEASED :
            {

                // Zoom into the selected rectangle
                if ((press - lastPressTime) > 100 && zoomRect != null) {

                    // The selection grows by 1 px on each side, and in 3D mode it moves by the
                    // depth to front-plane coordinates.
                    Rectangle bounds = new Rectangle(zoomRect.x - 1, zoomRect.y - 1,
                                                     zoomRect.width + 2, zoomRect.height + 2);
                    if (orientation == RangeAxis.HORIZONTAL)
                        bounds = new Rectangle(zoomRect.x - 1, zoomRect.y - 1,
                                               zoomRect.width + 2, zoomRect.height + 2);

                    if (is3D) {
                        bounds.x += depthOffset.x;
                        bounds.y += depthOffset.y;
                    }

                    // For each range axis, determine the scale offset for the
                    // current range specified by the zooming rectangle
                    for (int i = 0 ; i < len ; i++) {

                        // Convert the offset range from pixels to graph coordinates for this axis
                        double offset1 = (double)(bounds.y - fullBounds.y) / fullBounds.height;
                        // offset1 is the share of the full graph above the selection (in
                        // horizontal layouts, right of it); offset2 is the share below it (left of
                        // it).
                        if (orientation == RangeAxis.HORIZONTAL)
                            offset1 = (double)(fullBounds.x + fullBounds.width - bounds.x - bounds.width) / fullBounds.width;
                        double offset2 = (double)(fullBounds.y + fullBounds.height - bounds.y - bounds.height) / fullBounds.height;
                        if (orientation == RangeAxis.HORIZONTAL)
                            offset2 = (double)(bounds.x - fullBounds.x) / fullBounds.width;

                        double currMax = axis.getCurrentMax(i);
                        double currMin = axis.getCurrentMin(i);

                        // Adjust the current min and max to reflect the current operation
                        offset1 = offset1 * (currMax - currMin);
                        // The shares scale the current span. Example: full y 50, height 300,
                        // selection y 110, height 150 give 0.2 and 0.3, so a current 0 to 100
                        // becomes 30 to 80.
                        offset2 = offset2 * (currMax - currMin);
                        axis.setCurrentMax(i, currMax - offset1);
                        axis.setCurrentMin(i, currMin + offset2);

                    }

                    // Set the percentage taken for the left and right side of the plot
                    if (orientation == VERTICAL) {
                        // The sample ratios become the parts of the full rectangle outside the
                        // selection, across the sample direction.
                        leftRatio = (double)(bounds.x - fullBounds.x) / fullBounds.width;
                        rightRatio = (double)(fullBounds.x + fullBounds.width - bounds.x - bounds.width) / fullBounds.width;
                    } else {
                        leftRatio = (double)(bounds.y - fullBounds.y) / fullBounds.height;
                        rightRatio = (double)(fullBounds.y + fullBounds.height - bounds.y - bounds.height) / fullBounds.height;
                    }

                    // Apply the same zoom to the insets
                    if (!axis.enabled) {
                        int objectHeight = getHeight();
                        int start = (int)Math.round(objectHeight * leftRatio);
                        int end = (int)Math.round(objectHeight - start - (objectHeight * rightRatio) + 1);
                        chart.setSampleRange(start, end, false);
                    }

                    chart.autoScroll = false;
                }

                // Release always clears the selection and the button state and asks for a full
                // relayout.
                zoomRect = null;
                panning = false;
                chart.needsRedraw = true;
                chart.layoutChanged = true;
                chart.zoomChanged = true;
                chart.repaint();

            }
            break;
        case MouseEvent.MOUSE_DRAGGED :

            // Cursor in graph bounds and mouse down
            if (!panning && pressX >= 0 && pressY >= 0) {

                // Drag rebuilds the selection from the press point and the current point. Both are
                // clamped to the inside of the graph, 1 px in from each edge and moved back by the
                // depth in 3D mode; no selection is made while the zoom-out button is held.
                int depthX = 0;
                int depthY = 0;
                if (is3D) {
                    depthX = depthOffset.x;
                    depthY = depthOffset.y;
                }

                // Each corner is clamped to at least 1 px inside the top-left edge, then to at
                // most 1 px inside the bottom-right edge.
                int x1 = Math.max(graphBounds.x - depthX + 1, pressX);
                int y1 = Math.max(graphBounds.y - depthY + 1, pressY);
                int x2 = Math.min(graphBounds.x + graphBounds.width - depthX - 1, x1);
                int y2 = Math.min(graphBounds.y + graphBounds.height - depthY - 1, y1);

                int mx1 = Math.max(graphBounds.x - depthX + 1, x);
                int my1 = Math.max(graphBounds.y - depthY + 1, y);
                int mx2 = Math.min(graphBounds.x + graphBounds.width - depthX - 1, mx1);
                int my2 = Math.min(graphBounds.y + graphBounds.height - depthY - 1, my1);

                // Create a zooming rectangle based on the mouse press and drag points
                zoomRect = new Rectangle();
                // The rectangle runs between the two clamped points in either direction.
                zoomRect.x = Math.min(x2, mx2);
                zoomRect.y = Math.min(y2, my2);
                zoomRect.width = Math.abs(x2 - mx2);
                zoomRect.height = Math.abs(y2 - my2);
                // Selections thinner than 3 px in either direction are discarded, so a click does
                // not zoom.
                if (zoomRect.width < 3 || zoomRect.height < 3)
                    zoomRect = null;
                chart.repaint();
            }

            break;
        default :
        }
    }

    /**
     * Lets the user drag graph edges to fix the insets. Move picks the edge under the mouse, drag
     * writes that inset, and a double click on an edge sets it back to -1 (automatic). The insets
     * are written back to the axis after every event.
     */
    void handleInsetsEvent(Axis axis, AWTEvent event) {

        int top = 0;
        int left = 0;
        int right = 0;
        int bottom = 0;

        // Edges of the graph bounds
        if (graphBounds != null) {
            // Edge coordinates come from the last layout, moved back by the depth on the left and
            // bottom in 3D mode; without a layout they stay 0.
            top = graphBounds.y;
            left = graphBounds.x - (is3D ? depthOffset.x : 0);
            right = graphBounds.x + graphBounds.width;
            bottom = graphBounds.y + graphBounds.height - (is3D ? depthOffset.y : 0);
        }

        long press = System.currentTimeMillis();
        int x = ((MouseEvent)event).getX();
        int y = ((MouseEvent)event).getY();

        // The Insets object is edited in place and then passed to setInsets at the end.
        Insets insets = axis.getInsets();
        switch (event.getID()) {
        case MouseEvent.MOUSE_PRESSED :
            {
                pressX = x;
                pressY = y;
                // A quick second press on an edge resets just that side to automatic.
                if (insetEdge >= 0 && (press - lastPressTime) < 350) {

                    // Reset insets if the user double clicks on an edge
                    switch (insetEdge) {
                    case LEFT : insets.left = -1; break;
                    case RIGHT : insets.right = -1; break;
                    case TOP : insets.top = -1; break;
                    case BOTTOM : insets.bottom = -1; break;
                    default :
                    }
                    chart.needsRedraw = true;
                    chart.layoutChanged = true;
                    chart.zoomChanged = true;
                }
            }
            break;
        case MouseEvent.MOUSE_MOVED :
            { 
                // Each edge is hit within a 4 px band around it. The tests run in the order top,
                // left, bottom, right edge, and the first match wins.
                if (axis.isFlag(TOP) && x >= left && x <= right && y >= top - 1 && y <= top + 3) {
                    chart.currentCursor = northResizeCursor2;
                    insetEdge = TOP;
                } else if (axis.isFlag(LEFT) && x >= left - 1 && x <= left + 3 && y >= top && y <= bottom) {
                    chart.currentCursor = eastResizeCursor2;
                    insetEdge = LEFT;
                } else if (axis.isFlag(BOTTOM) && x >= left && x <= right && y >= (bottom - 3) && y <= (bottom + 1)) {
                    chart.currentCursor = northResizeCursor2;
                    insetEdge = BOTTOM;
                } else if (axis.isFlag(TOP) && x >= (right - 3) && x <= right + 1 && y >= top && y <= bottom) {
                    chart.currentCursor = eastResizeCursor2;
                    insetEdge = RIGHT;
                } else {
                    // Moving away from all edges clears the selection, so a later drag changes
                    // nothing.
                    insetEdge = -1;
                }
            } break;
        case MouseEvent.MOUSE_DRAGGED :
            {
                int depthX = 0;
                int depthY = 0;
                if (is3D) {
                    depthX = depthOffset.x;
                    depthY = depthOffset.y;
                }
                // Each inset is capped so the graph keeps at least 5 px. Example: chart width 800
                // and mouse x 700 give a right inset of 100.
                if (insetEdge >= 0) {
                    Dimension size = chart.getSize();
                    switch (insetEdge) {
                    case LEFT :
                        // The left inset adds the depth back so the front plane follows the mouse.
                        insets.left = Math.max(0, x) + depthX;
                        if (graphBounds != null)
                            insets.left = Math.min(insets.left, graphBounds.x + graphBounds.width - 5);
                        chart.currentCursor = eastResizeCursor2;
                        break;
                    case RIGHT :
                        insets.right = Math.max((size.width - x), 0);
                        if (graphBounds != null)
                            insets.right = Math.min(insets.right, size.width - graphBounds.x - 5);
                        chart.currentCursor = eastResizeCursor2;
                        break;
                    case TOP :
                        insets.top = Math.max(y, 0);
                        if (graphBounds != null)
                            insets.top = Math.min(insets.top, graphBounds.y + graphBounds.height - 5);
                        chart.currentCursor = northResizeCursor2;
                        break;
                    case BOTTOM :
                        // The bottom inset subtracts the depth, the mirror of the left edge.
                        insets.bottom = Math.max((size.height - y), 0) - depthY;
                        if (graphBounds != null)
                            insets.bottom = Math.min(insets.bottom, size.height - graphBounds.y - 5);
                        chart.currentCursor = northResizeCursor2;
                        break;
                    default :
                    }

                    // Set the insets and repaint
                    chart.needsRedraw = true;
                    // An inset drag needs a fresh layout, not just a repaint.
                    chart.setDirty(true);
                    chart.layoutChanged = true;
                    chart.repaint();
                }
            }
            break;
        default :
        }

        // This runs for every event type, moves included, writing back the current values.
        axis.setInsets(insets.top, insets.left, insets.bottom, insets.right);

    }

    /** Keeps scrolling while a scrollbar arrow is hovered. */
    @Override
    public void run() {

        // Runs on the animator thread. After 250 ms, so that a short click makes only the single
        // step the press already made, it steps the window one sample every 35 ms while an arrow
        // stays hovered. It stops once release clears animator.
        Thread thrd = Thread.currentThread();
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {}

        // The step is one sample's share of the full width, as in the press handler.
        int objectHeight = getHeight();
        double swatch = (double)(fullBounds.width / getHeight()) / fullBounds.width;

        // Comparing with the current thread lets a cleared or replaced animator end this loop.
        while (animator == thrd) {

            if (leftGripHover) {

                // Each step is capped by the share still hidden on that side, so the window stops
                // at the end; the capped value carries into later steps.
                swatch = Math.min(swatch, leftRatio);
                leftRatio -= swatch;
                rightRatio += swatch;

                // Apply the same zoom to the insets
                if (!chart.getAxis().enabled) {
                    int start = (int)Math.round(objectHeight * leftRatio);
                    int end = (int)Math.round(objectHeight - start - (objectHeight * rightRatio) + 1);
                    chart.setSampleRange(start, end, false);
                }
                chart.needsRedraw = true;
                chart.zoomChanged = true;
                chart.repaint();
            }

            // The right arrow steps the other way with the same cap and chart update.
            if (rightGripHover) {

                swatch = Math.min(swatch, rightRatio);
                leftRatio += swatch;
                rightRatio -= swatch;

                // Apply the same zoom to the insets
                if (!chart.getAxis().enabled) {
                    int start = (int)Math.round(objectHeight * leftRatio);
                    int end = (int)Math.round(objectHeight - start - (objectHeight * rightRatio) + 1);
                    chart.setSampleRange(start, end, false);
                }

                chart.needsRedraw = true;
                chart.zoomChanged = true;
                chart.repaint();
            }

            try {
                // A 35 ms pause gives about 28 steps a second.
                Thread.sleep(35);
            } catch (InterruptedException e) {}

        }

    }

    /** Checks if the current range of this axis differs from its full range. */
    boolean hasRangeChanged(Axis axis) {

        // Reports a zoom when any axis's current range differs from its full range, or when the
        // full sample extent differs from the visible graph along the sample direction.
        boolean dirty = false;
        for (int i = 0 ; i < axis.size() ; i++) {
            // The bitwise | evaluates every comparison; the result is the same as with ||.
            dirty = (dirty | axis.getMax(i) != axis.getCurrentMax(i) |
                     axis.getMin(i) != axis.getCurrentMin(i));
        }
        // fullBounds holds whatever the last getZoomedBounds call computed.
        if (orientation == RangeAxis.VERTICAL)
            dirty = dirty | fullBounds.width != graphBounds.width;
        else
            dirty = dirty | fullBounds.height != graphBounds.height;
        return dirty;
    }

    /** Resize handles to the specified size. */
    private void resizeHandles(int len, int size) {

        // Keeps up to min(len, size) existing rectangles and adds fresh ones from index len up to
        // size; shrinking drops the rest. Both arrays use the same len.
        Rectangle[] tempBounds = new Rectangle[size];
      System.arraycopy(axisBounds, 0, tempBounds, 0, Math.min(len, size));
        for (int i = len ; i < size ; i++)
            tempBounds[i] = new Rectangle();
        axisBounds = tempBounds;

        // handleBounds is rebuilt the same way, so both arrays end with one entry per axis.
        tempBounds = new Rectangle[size];
      System.arraycopy(handleBounds, 0, tempBounds, 0, Math.min(len, size));
        for (int i = len ; i < size ; i++)
            tempBounds[i] = new Rectangle();
        handleBounds = tempBounds;

    }

    /** Draws the rectangle marking the selected area. */
    protected void paintSelection(Graphics g) {

        // Draws the rubber-band selection as a dotted outline in the outline color; nothing is
        // drawn when there is no selection.
        g.setColor(chart.getGraphOutlineColor());
        if (zoomRect != null) {

            // Paint horizontal lines
            boolean skip = true;
            // Every other pixel along the top and bottom edges is lit; a drawLine with equal ends
            // draws one pixel.
            for (int x = zoomRect.x; x < zoomRect.x + zoomRect.width; x++){
                if (skip) {
                    g.drawLine(x, zoomRect.y, x, zoomRect.y);
                    g.drawLine(x, zoomRect.y + zoomRect.height,
                               x, zoomRect.y + zoomRect.height);
                }
                skip = !skip;
            }

            // Paint vertical lines
            skip = true;
            // The left and right edges use the same alternating pattern, starting again with a lit
            // pixel.
            for (int y = zoomRect.y; y < zoomRect.y + zoomRect.height; y++){
                if (skip) {
                    g.drawLine(zoomRect.x, y, zoomRect.x, y);
                    g.drawLine(zoomRect.x + zoomRect.width, y,
                               zoomRect.x + zoomRect.width, y);
                }
                skip = !skip;
            }

        }

    }

}
