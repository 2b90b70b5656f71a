package com.bridalix.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Abstract implementation for a chart that can appear as a stand-alone chart
 * or as one of the overlays to a chart type.
 */
public abstract class BaseChart extends TextRenderer {
    
    /**
     * Indicator for x-axis direction.
     */
    public static final int DIRECTION_X = 0;

    /**
     * Indicator for y-axis direction.
     */
    public static final int DIRECTION_Y = 1;

    /**
     * Left alignment.
     */
    public static final int ALIGN_LEFT = 0;

    /**
     * Right alignment.
     */
    public static final int ALIGN_RIGHT = 1;

    /**
     * Top alignment.
     */
    public static final int ALIGN_TOP = 2;

    /**
     * Bottom alignment.
     */
    public static final int ALIGN_BOTTOM = 3;

    /**
     * Center alignment.
     */
    public static final int ALIGN_CENTER = 4;

    /**
     * Fill alignment.
     */
    public static final int ALIGN_FILL = 5;

    /**
     * Settings passed to the axes when painting the legend.
     */
    protected LegendSettings grid;

    /**
     * Paints the legend.
     */
    protected Legend axes;

    /**
     * Provides the layout bounds and paints the selection decorations.
     */
    protected RangeAxis legend;

    /**
     * Overlay charts.
     */
    protected Vector overlays;

    /**
     * The chart this chart is an overlay of, or <code>null</code>.
     */
    protected BaseChart parentChart;

    /**
     * Stores the chart the mouse is hovering over after a call to findItemAt()
     */
    ChartBase hitChart;

    /**
     * External graphics context.
     */
    Graphics graphics;

    /**
     * Flags whether an externally managed offscreen buffer is being used and this
     * chart should draw in it instead of its own buffer. 
     * @see #attach(Graphics, Image)
     */
    boolean drawing;

    /**
     * Chart buffer for flicker free update
     */
    Image buffer;

    /**
     * Properties of the chart.
     */
    Hashtable properties;

    /**
     * The timestamp of the last update.
     */
    protected long lastPaintTime;

    /**
     * Index of the hovered data point, or -1.
     */
    int hoverIndex;

    /**
     * Index of the hovered series, or -1.
     */
    int hoverSeries;

    /**
     * Pointer location.
     */
    Point pointer;

    /**
     * Flag for enabling/disabling the offset.
     */
    protected boolean offsetEnabled;  

    /**
     * The current offset.
     */
    protected Point offset;

    /**
     * Scaling factor above one.
     */
    static final float LARGE_SCALE = 1.25f; 

    /**
     * Scaling factor below one.
     */
    static final float SMALL_SCALE = 0.75f;

    /**
     * The area the data was last drawn in.
     */
    protected Rectangle chartArea = new Rectangle();

    /**
     * Creates an empty chart.
     */
    public BaseChart() {
    }
    
   /**
    * Creates a new <code>BaseChart</code> 
    * @param host the container chart
    */
    public BaseChart(ChartBase host) {
        super(host);
        this.host = host;

        this.properties = new Hashtable();
        this.pointer = new Point();
        this.offset = new Point();
        this.overlays = new Vector();
        // -1 in both hover fields means nothing is hovered; paintFloatingLabel only draws when one
        // of them is above -1.
        this.hoverIndex = -1;
        this.hoverSeries = -1;
    }

    /**
     * An overlay chart can reset itself to its initial state.
     */
    public void reset() {
        overlays.removeAllElements();
        // With drawing cleared, the next paint draws into this chart's own buffer rather than the
        // attached graphics.
        this.drawing = false;
        this.hoverIndex = -1;
        this.hoverSeries = -1;
    }

    /**
     * Adds an overlay to the chart.
     * @param overlay the chart overlaying this chart
     * @return the index to the overlay chart
     */
    public int addOverlay(BaseChart overlay) {
        if (overlay != null) {
            overlay.parentChart = this;
            overlays.addElement(overlay);
            // lastIndexOf finds the copy just appended, even if the same overlay was already in
            // the list. A null overlay is not added and 0 is returned.
            return overlays.lastIndexOf(overlay);
        }
        return 0;
    }

    /**
     * Sets the overlay at the given index, appending it when the index equals
     * the number of overlays.
     * @param index the index to the specific overlay                 
     * @param overlay the chart overlaying this chart
     */
    public void insertOverlay(int index, BaseChart overlay) {
        if (overlay != null) {
            // parentChart is set before the index check, so an out-of-range index throws but still
            // leaves the overlay pointing at this chart. A null overlay is ignored without any
            // check.
            overlay.parentChart = this;
            int size = overlays.size();
            // Valid indexes run from 0 to size inclusive. With 3 overlays, 0 to 2 replace an entry
            // in place without shifting, and 3 appends.
            if (index < 0 || index > size) {
                throw new IllegalArgumentException("Invalid index for overlay chart: " + index);
            }
            if (index == size) {
                overlays.addElement(overlay);
            } else {
                overlays.setElementAt(overlay, index);
            }
        }
    }

    /**
     * Returns a reference to an overlay on this chart.
     * @param index the index of the overlay
     * @return the overlay
     */
    public BaseChart getOverlay(int index) {
        // An out-of-range index returns null instead of throwing.
        if (index >= 0 && index < overlays.size()) {
            return (BaseChart) overlays.elementAt(index);
        }
        return null;
    }

    /**
     * Called to indicate that external graphics and buffer are to be used.
     * @param g external graphics context to be used
     * @param bufferImage external buffer to be used
     */
    public void attach(Graphics g, Image bufferImage) {
        // While drawing is set, paint renders into g and flips bufferImage instead of using or
        // recreating its own image.
        this.drawing = true;
        this.buffer = bufferImage;
        this.graphics = g;
    }
    
    /**
     * Called to indicate that external graphics and buffer are no longer used.
     */
    public void detach() {
        // Only the flag is cleared. The attached image stays in buffer, so later flipped paints
        // draw into it as long as it is large enough.
        this.drawing = false;
    }

    /**
     * Enables anti-aliasing on the graphics context via reflection.
     * @param g graphics context to be used
     */
    void enableAntialiasing(Graphics g) {
        try {
            // Everything is reached through reflection so this runs without Java 2D classes. A
            // missing class, method or field leaves g unchanged.
            Class graphics2DClass = Class.forName("java.awt.Graphics2D");
            Class renderingHintsClass = Class.forName("java.awt.RenderingHints");
            Class keyClass = Class.forName("java.awt.RenderingHints$Key");
            Class objectClass = Class.forName("java.lang.Object");
            Method render = graphics2DClass.getMethod("setRenderingHint", new Class[] { keyClass, objectClass });
            Field antialiasKey = renderingHintsClass.getField("KEY_ANTIALIASING");
            Field antialiasValue = renderingHintsClass.getField("VALUE_ANTIALIAS_ON");
            // The rendering-hint constants are static fields, so they are read with a null
            // instance.
            render.invoke(g, new Object[] { antialiasKey.get(null), antialiasValue.get(null) });
        } catch (ClassNotFoundException e) {
            // Expected behavior for non Java2D systems
        } catch (NoSuchMethodException e) {
            // Expected behavior for non Java2D systems
        } catch (NoSuchFieldException e) {
            // Expected behavior for non Java2D systems
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Returns the data point at the given location.
     * @param pt the location to get the data point at
     * @return the data point or <code>null</code> if none found
     */
    protected DataPoint findItemAt(Point pt) {
        int width = host.getWidth();
        // If the host reports a zero width or height, null is returned and the previous hover
        // state is kept.
        if (host.getHeight() <= 0 || width <= 0) {
            return null;
        }

        // Hover state is cleared before the search, so a miss leaves nothing hovered.
        hoverIndex = -1;
        hoverSeries = -1;
        hitChart = null;

        DataPoint foundItem = null;

        if (overlays != null) {
            // Overlays are searched from last to first because later overlays are painted on top.
            // Only the first hit is kept.
            for (int i = overlays.size() - 1; i >= 0; i--) {
                BaseChart overlay = (BaseChart) overlays.elementAt(i);
                if (overlay != null && foundItem == null) {
                    foundItem = overlay.findItemAt(pt);
                    if (foundItem != null) {
                        // hitChart records the overlay's host, not the overlay itself.
                        hitChart = overlay.host;
                    }
                }
            }
        }

        return foundItem;
    }
    
    /**
     * Calculates the layout portion of an overlay.
     * @param bounds The bounds of the plotted data points of this chart
     */
    protected abstract void layoutPlot(Rectangle bounds);

    /**
     * Converts a row and column into a coordinate point on the chart.
     * @param row the row
     * @param col the column
     * @return the point
     */
    protected abstract Point toPoint(int row, int col);

    /**
     * Refreshes the chart.
     */
    protected abstract void refresh();
    
    /**
     * Calculates the layout of the chart.
     * @param bounds boundaries for the plot data points to be inside of
     * @param layoutBounds boundaries for the entire chart area
     */
    protected abstract void layoutAt(Rectangle bounds, Rectangle layoutBounds);

    /**
     * Draws the data portion of the chart.
     * @param g the graphics context to draw to
     * @param bounds the bounds of the plotted data points of this chart
     * @param layoutBounds the bounds of the entire chart 
     */
    protected abstract void drawPlot(Graphics g, Rectangle bounds, Rectangle layoutBounds);
    
    /**
     * Paints any remaining decorations for the chart.
     * @param g the graphics context to draw to
     * @param primaryAxis the primary axis which can be used for layout calculations
     * @param bounds the bounds of the overlay chart drawn on
     */
    protected void paintExtras(Graphics g, Axis primaryAxis, Rectangle bounds) {
        // Completely empty
    }

    /**
     * Returns true if the chart supports hovering.
     * @return false
     */
    protected boolean supportsHover() {
        return false;
    }

    /**
     * Paints decorations; does nothing here.
     * @param g graphics context to decorate
     * @param bounds boundaries of the area to draw on
     */   
    void paintDecorations(Graphics g, Rectangle bounds) {
        // Completely empty
    }

    /**
     * Returns the area to draw the chart in.
     * @param bounds the initial area for the drawable area of the chart
     * @return the adjusted drawable area 
     */
    protected Rectangle adjustArea(Rectangle bounds) {
        return bounds;        
    }

    /**
     * Adjust the boundaries of overlay elements based on the offset settings.
     * @param overlay the overlay chart
     * @param overlayIndex the index of the overlay chart
     * @param bounds the bounds of the data points of this chart
     * @param layoutBounds the bounds of the entire chart
     */
    protected void adjustBounds(BaseChart overlay, int overlayIndex, Rectangle bounds, Rectangle layoutBounds) {
        // bounds and layoutBounds are the caller's copies, so shifting them here does not affect
        // the chart's own bounds.
        if (offsetEnabled) {
            // Remove (any existing) x y offset if enabled
            bounds.x -= offset.x;
            bounds.y -= offset.y;
            layoutBounds.x -= offset.x;
            layoutBounds.y -= offset.y;
        }

        if (overlay instanceof BarChart2) {
            // If an override returns a different Rectangle, the steps below edit that one. The
            // caller's layout rectangle then keeps only the offset removal.
            layoutBounds = adjustArea(layoutBounds);
        }

        boolean affectedByOffset = false;
        if (overlay instanceof BarChart2) {
            affectedByOffset = true;
        } else if (overlay instanceof LineChart && ((BarChart) overlay.host).getBarType() != 2) {
            affectedByOffset = true;
        }

        int width = host.getWidth();
        if (affectedByOffset) {
            // Adjust for x y offset
            int backOff = Math.min(overlays.size() - overlayIndex, width) - 1;
            float newIndex = backOff;
            if (overlay.host.isOffsetAtEnd()) {
                newIndex = backOff + 1;
            } else if (!overlay.host.isOffsetAtEnd() && host.isHalfOffset(backOff)) {
                newIndex = (float) (backOff + 0.5);
            }

            // The shift is offset times newIndex divided by width. For offset.x 20, newIndex 2 and
            // width 10, the x shift is 4 pixels.
            double fractionX = this.offset.x * newIndex / width;
            double fractionY = this.offset.y * newIndex / width;
            bounds.x += (int) Math.round(fractionX);
            bounds.y += (int) Math.round(fractionY);
            layoutBounds.x += (int) Math.round(fractionX);
            layoutBounds.y += (int) Math.round(fractionY);
        }

        // Insets are fractions of the layout size, indexed 0 to 3 as left, right, top, bottom.
        // With width 400, left 0.1 and right 0.05, x moves by 40 and the width shrinks by 60.
        double insetLeft = layoutBounds.width * overlay.host.getInset(0);
        double insetRight = layoutBounds.width * overlay.host.getInset(1);
        double insetTop = layoutBounds.height * overlay.host.getInset(2);
        double insetBottom = layoutBounds.height * overlay.host.getInset(3);

        layoutBounds.x += Math.round(insetLeft);
        layoutBounds.y += Math.round(insetTop);
        layoutBounds.width -= Math.round(insetLeft + insetRight);
        layoutBounds.height -= Math.round(insetTop + insetBottom);

        // Only one direction of the plot bounds follows the inset layout: the vertical extent for
        // alignment 1, otherwise the horizontal. The other direction keeps the offset-shifted plot
        // bounds.
        if (this.host.getPrimaryAxis().getAlignment() == 1) {
            bounds.y = layoutBounds.y;        
            bounds.height = layoutBounds.height;        
        } else {
            bounds.x = layoutBounds.x;        
            bounds.width = layoutBounds.width;        
        }
    }

    /**
     * Paints the body of the chart in the calculated area.
     * @param g graphics context to draw to
     */
    protected abstract void paintBody(Graphics g);
    
    /**
     * Paints the data and axes.
     * 
     * @param g the graphics context to render to
     * @param flip flag for drawing through the offscreen buffer
     */
    protected void paint(Graphics g, boolean flip) {
        Dimension size = this.host.getSize();

        Rectangle bounds = this.host.getPlotBounds();
        Rectangle layoutBounds = this.legend.getZoomedBounds(this.host.getPrimaryAxis());

        // The main layout is done first because overlays start from the bounds it produces.
        this.layoutAt(bounds, layoutBounds);

        // The time is taken before drawing so that an update arriving mid-paint keeps the host
        // dirty (see hasPendingUpdate below).
        this.lastPaintTime = System.currentTimeMillis();

        for (int i = 0; i < this.overlays.size(); i++) {
            BaseChart overlay = (BaseChart) this.overlays.elementAt(i);
            if (overlay != null) {  
                // Each overlay gets fresh copies because adjustBounds mutates them. Hidden
                // overlays are laid out too.
                Rectangle tmpBounds = new Rectangle(bounds);
                Rectangle tmpLayoutBounds = new Rectangle(layoutBounds);
                adjustBounds(overlay, i, tmpBounds, tmpLayoutBounds);
                overlay.layoutAt(tmpBounds, tmpLayoutBounds);        
            }
        }

        // The buffer is only recreated when it is missing or too small. A larger buffer is reused.
        if (flip && (this.buffer == null 
                     || (this.buffer.getWidth(this.host) < size.width  || this.buffer.getHeight(this.host) < size.height))) {

            try {
                // The size is clamped to at least 1x1 so a zero-sized host still asks for an
                // image. createImage may return null, and then drawing falls back to g.
                this.buffer = this.host.createImage(Math.max(1, size.width), Math.max(1, size.height));
            } catch (Throwable exception) {
                // Image creation failed; clear the renderer cache
                TextRenderer.clearCache();
            }
            // The buffer may be new or unchanged after a failure, so its contents are not trusted
            // and a full redraw is forced.
            this.host.dirty = true;
        }

        // Selection, floating labels and labels are later drawn straight onto g, so g needs the
        // hint as well as the buffer graphics.
        if (this.host.isAntialiased()) {
            enableAntialiasing(g);
        }

        // Content is redrawn only when painting directly, when the host is dirty, or when there is
        // no buffer. Otherwise the existing buffer is just flipped.
        if (!flip || this.host.dirty || this.buffer == null) {
            Graphics bg = g;
            // Target choice: the own buffer when flipping unattached, the attached graphics when
            // attached, else g itself.
            if (this.buffer != null && flip && !this.drawing) {
                bg = this.buffer.getGraphics();
            } else if (this.drawing && this.graphics != null && this.buffer != null) {
                bg = this.graphics;
            }

            if (this.host.isAntialiased()) {
                enableAntialiasing(bg);
            }
            // Background, extras, title, legend and the main plot are drawn while holding this
            // chart's monitor. Overlays and the frame are drawn outside it.
            synchronized (this) {

                // Clear the area when the background is translucent
                if (this.host.getBackground().getAlpha() < 255) {
                    // Filling with a translucent color would blend with the previous frame in a
                    // reused buffer, so the area is cleared first.
                    clearArea(bg, size);
                }
                
                // The gradient runs top to bottom over the full height, from the background color
                // to the gradient color.
                if (host.getGradientColor() != null) {
                    GradientPaint paint
                            = new GradientPaint(0, 0, this.host.getBackground(),
                                                0, size.height, this.host.getGradientColor());
                    ((Graphics2D) bg).setPaint(paint);
                } else {                
                    bg.setColor(this.host.getBackground());
                }
                ((Graphics2D) bg).fill(new Rectangle2D.Double(0, 0, size.width, size.height));

                // Extras are painted first so the title, legend and plot cover them.
                paintExtras(bg, this.host.getPrimaryAxis(), bounds);

                // Paint the title
                drawTitle(bg, size);
                
                if (this.host.isLegendVisible()) {
                    this.axes.paint(bg, this.grid, bounds, this.host.getLegendLabels());
                }
    
                // Draw the body of the chart
                drawPlot(bg, bounds, layoutBounds);
            }

            // Overlays are painted in index order after the main plot, so later ones end up on
            // top. This matches the reverse hit-test order in findItemAt.
            for (int i = 0; i < this.overlays.size(); i++) {
                BaseChart overlay = (BaseChart) this.overlays.elementAt(i);
                if (overlay != null && this.host.isOverlayVisible(i)) {
                    Rectangle tmpBounds = new Rectangle(bounds);
                    Rectangle tmpLayoutBounds = new Rectangle(layoutBounds);
                    adjustBounds(overlay, i, tmpBounds, tmpLayoutBounds);
                    overlay.drawPlot(bg, tmpBounds, tmpLayoutBounds);
                }
            }

            // Draw the frame
            if (this.host.isFrameVisible()) {                
                bg.setColor(brighten(this.host.getFrameColor()));
                // The top and right plot edges are drawn shifted back by the offset, plus a
                // diagonal from the back top-right corner to the front one. With a zero offset the
                // diagonal is a single point.
                bg.drawLine(bounds.x - offset.x, bounds.y - offset.y, bounds.x + bounds.width - offset.x, bounds.y - offset.y);
                bg.drawLine(bounds.x + bounds.width - offset.x, bounds.y - offset.y, bounds.x + bounds.width - offset.x, bounds.y + bounds.height - offset.y);
                bg.drawLine(bounds.x + bounds.width - offset.x, bounds.y - offset.y, bounds.x + bounds.width, bounds.y);
            }

            // Only graphics created here are disposed. g belongs to the caller and the attached
            // graphics to whoever attached them.
            if (!drawing && bg != g) {
                bg.dispose();
            }

            // dirty is cleared only if no update was requested after lastPaintTime. Otherwise the
            // next paint redraws again.
            if (!this.host.hasPendingUpdate(this.lastPaintTime)) {
                this.host.dirty = false;
            }
        }

        if (this.buffer != null) {
            // The host frame is painted onto the buffer on every paint, even when the content was
            // not redrawn.
            Graphics bufferGraphics = this.buffer.getGraphics();
            if (this.drawing && this.graphics != null) {
                bufferGraphics = this.graphics;
            }
            // Paint any decorations onto buffer
            if (bufferGraphics != null) {
                this.host.paintFrame(bufferGraphics);
                if (!drawing && bufferGraphics != g) {
                    bufferGraphics.dispose();
                }
            }
        }

        // Flip buffer to screen
        if ((flip || drawing) && this.buffer != null) {
            // Attached drawing flips as well, even when flip is false.
            g.drawImage(this.buffer, 0, 0, this.host);
        }

        // Draw any selection decorations
        if (this.host.isSelectionEnabled()) {
            // Selection marks are drawn onto g after the flip so they are never stored in the
            // buffer and disappear on the next paint.
            this.legend.paintResizeGrip(g, this.host.getPrimaryAxis(), bounds);
            this.legend.paintSelection(g);
        }

        // Draw any floating data label after the buffer
        paintFloatingLabel(g, bounds);

        // Labels and the floating label are drawn after the flip, so hovering does not require
        // redrawing the buffered chart.
        drawLabels(g, bounds);
    }
        
    /**
     * Paints the title of the chart.
     * @param g the graphics context to draw to
     * @param size the dimension of the graphics area 
     */
    void drawTitle(Graphics g, Dimension size) {
        String title = this.host.getTitle();    

        if (this.host.isTitleVisible() && title != null) {
            java.awt.Font font = lookupFont("titleFont");
            FontMetrics fm = fontMetrics(font);        
            Dimension textSize = getTextSize(title, fm);
            // The title is centred horizontally. With width 400 and text width 120, x is 140. The
            // baseline sits max ascent plus 2 below the top.
            int x = size.width / 2 - textSize.width / 2;
            int y = fm.getMaxAscent() + 2;
            g.setColor(this.host.getForeground());                
            g.setFont(font);
            drawText(g, title, x, y, textSize, 2, 0, false);
        }        
    }

    /**
     * Draws all the labels and non-anchored labels for markers
     */
    void drawLabels(Graphics g, Rectangle r) {
        Color lc = this.host.getForeground();
        
        for (int i = 0; i < this.host.labelKeys.length; i++) {
            String labelName = this.host.labelKeys[i];
            String labelText = (String) this.host.labelTexts.get(labelName);
            Double labelX = (Double) this.host.labelX.get(labelName);
            Double labelY = (Double) this.host.labelY.get(labelName);
            Integer row = (Integer) this.host.labelRows.get(labelName);
            Integer col = (Integer) this.host.labelCols.get(labelName);
            String link = (String) this.host.labelLinks.get(labelName);

            int rotation = getIntValue(labelName);

            java.awt.Font font = lookupFont(labelName);
            if (font == null) {
                font = lookupFont("font");
            }
                    
            FontMetrics fm = fontMetrics(font);
            g.setFont(font);
            
            // Skip labels without a name or position
            if (labelName == null || labelX == null || labelY == null) {
                continue;
            }
            
            Dimension ss = getTextSize(labelText, fm);
            // The label is placed by getLabelBounds. labelX and labelY are only checked for
            // presence.
            Rectangle labelBounds = this.host.getLabelBounds(labelName);
            int bw = labelBounds.width;
            int bh = labelBounds.height;
            int bx = labelBounds.x + 2;
            int by = labelBounds.y + 1;

            // Only text rotated by a multiple of 180 degrees moves its y down by the ascent from
            // the box top.
            if (rotation % 180 == 0) {
                by += fm.getAscent();
            }


            // Without a row and column the label is drawn without a marker box
            if (row == null || col == null) {
                if (link != null && link.length() > 0) {
                    g.setColor(Color.blue);
                } else {
                    g.setColor(this.host.getLabelColor(labelName));
                }
                drawText(g, labelText, bx, by, ss, 0, rotation, link != null && link.length() > 0);
                continue;
            }

            Rectangle label = new Rectangle(labelBounds.x, labelBounds.y, bw,
                    bh);

            // If toPoint returns null, the label is skipped entirely, including its text.
            Point pt = toPoint(row.intValue(), col.intValue());
            if (pt == null) {
                continue;
            }

            // Calculate the pointer from the label to the data point,
            // unless the point lies inside the label.
            Polygon pointer = new Polygon();
            // The pointer is a triangle whose base is the middle 40% to 60% of the box side facing
            // the point, with its apex at the point. The bottom or top side is used when the point
            // lies within the 45-degree cone below or above the box; otherwise the left or right
            // side is used.
            if (!label.contains(pt)) {
                // Decide on the exit point of the label line
                if (label.y + label.height < pt.y 
                        && label.x - pt.x < pt.y - (label.y + label.height)
                        && pt.x - (label.x + label.width) < pt.y - (label.y + label.height)) {

                    // Box x 100, width 50, bottom 30 and point (120, 80) give a base from (120,
                    // 30) to (130, 30).
                    pointer.addPoint(label.x + (int) (label.width * 0.4), label.y + label.height);                        
                    pointer.addPoint(label.x + (int) (label.width * 0.6), label.y + label.height);

                } else if (label.y > pt.y && label.x - pt.x < label.y - pt.y
                        && pt.x - (label.x + label.width) < label.y - pt.y) {

                    pointer.addPoint(label.x + (int) (label.width * 0.4), label.y);
                    pointer.addPoint(label.x + (int) (label.width * 0.6), label.y);

                } else if (label.x > pt.x) {
                    pointer.addPoint(label.x, label.y + (int) (label.height * 0.4));                        
                    pointer.addPoint(label.x, label.y + (int) (label.height * 0.6));
                } else if (label.x + label.width < pt.x) {
                    pointer.addPoint(label.x + label.width, label.y + (int) (label.height * 0.4));
                    pointer.addPoint(label.x + label.width, label.y + (int) (label.height * 0.6));
                }
                // If no side matched, only the apex is added, npoints stays 1 and no pointer is
                // drawn.
                pointer.addPoint(pt.x, pt.y);
            }

            // Finally draw the marker
            g.setColor(new Color(255, 255, 231));
            g.fillRect(label.x, label.y, label.width, label.height);
            g.setColor(lc);
            g.drawRect(label.x, label.y, label.width, label.height);

            if (pointer.npoints == 3) {
                g.setColor(new Color(255, 255, 231));
                g.fillPolygon(pointer);
                // The base is redrawn in the fill color to erase the box border where the pointer
                // joins it. Only the two slanted sides get the outline color.
                g.drawLine(pointer.xpoints[0], pointer.ypoints[0],
                        pointer.xpoints[1], pointer.ypoints[1]);
                g.setColor(lc);
                g.drawLine(pointer.xpoints[0], pointer.ypoints[0],
                        pointer.xpoints[2], pointer.ypoints[2]);
                g.drawLine(pointer.xpoints[1], pointer.ypoints[1],
                        pointer.xpoints[2], pointer.ypoints[2]);
            }

            if (link != null && link.length() > 0) {
                g.setColor(Color.blue);
            } else {
                g.setColor(this.host.getLabelColor(labelName));
            }
            drawText(g, labelText, bx, by, ss, 0, rotation, link != null && link.length() > 0);
        }
    }

    /**
     * Shows floating text for the hovered data point or series.
     */
    protected boolean paintFloatingLabel(Graphics g, Rectangle bounds) {
        boolean found = false;
        
        // Adjusted bounds for hit test...
        Rectangle r = new Rectangle();
        r.x = bounds.x;
        r.width = bounds.width;
        r.y = bounds.y;
        r.height = bounds.height;

        // With the offset on, the area passed to overlays starts offset.x further left, is that
        // much wider, and is offset.y shorter with y unchanged. This chart's own text still uses
        // the original bounds.
        if (offsetEnabled) {
            r.x -= this.offset.x;
            r.width += this.offset.x;
            r.height -= this.offset.y;
        }

        // Give the chart overlays, if any, first crack at drawing a floating
        // label
        for (int i = overlays.size() - 1; i >= 0; i--) {
            // The topmost visible overlay gets the first chance. The search stops at the first
            // overlay that reports it drew a label.
            BaseChart overlay = (BaseChart) overlays.elementAt(i);
            if (overlay != null && this.host.isOverlayVisible(i)
                    && overlay.paintFloatingLabel(g, r)) {
                found = true;
                break;
            }
        }

        if (found) {
            return true;
        } else if ((this.hoverSeries > -1 || this.hoverIndex > -1)
                && hasFloatingLabel(this.hoverSeries)) {

            // hasFloatingLabel returns false here, so this branch draws nothing unless a subclass
            // overrides it.
            java.awt.Font font = lookupFont("floatingLabelFont");
            FontMetrics fm = fontMetrics(font);
            g.setFont(font);

            if (this.hoverSeries >= 0 && this.hoverIndex >= 0) {
                // An index beyond the host's height draws nothing and returns false.
                if (this.hoverIndex >= this.host.getHeight()) {
                    return false;
                }
                String text = this.host.formatValue(hoverSeries, hoverIndex,
                        3, true, null);

                drawFloatingText(g, text, bounds, hoverIndex, hoverSeries,
                        font, fm);
                return true;
            } else if (this.host.isHoverAllSeries() && this.hoverIndex == -1
                    && this.hoverSeries < this.getWidth()) {
                // Label every data point of the hovered series
                int rows = this.host.getHeight();
                // This branch and the next draw text but return false. A parent therefore keeps
                // offering the label to lower overlays.
                for (int i = 0; i < rows; i++) {
                    String text = this.host.formatValue(hoverSeries, i, 3,
                            true, null);
                    drawFloatingText(g, text, bounds, i, hoverSeries, font, fm);
                }
            } else if (this.host.isHoverAllSeries() && this.hoverSeries == -1) {
                // With no series hovered, the value is taken from series 0.
                String text = this.host.formatValue(0, this.hoverIndex,
                        3, true, null);
                drawFloatingText(g, text, bounds, this.hoverIndex, 0, font, fm);
            }
        }

        return false;
    }
    
    /**
     * Draws a floating text for a data point.
     * @param g the graphics context to draw to
     * @param text the text to draw
     * @param bounds the bounds of the area to draw
     * @param hoverIndex the index of the data point 
     * @param hoverSeries the index of the data series
     * @param font the font to draw the text in
     * @param fm the font metrics
     */
    protected abstract void drawFloatingText(Graphics g, String text, Rectangle bounds, int hoverIndex, int hoverSeries, java.awt.Font font,
            FontMetrics fm);

    /**
     * Draws a marker box for the given text at the given location.
     * @param g the graphics context to draw to 
     * @param text the text to place inside the marker box
     * @param x the x location of the marker box
     * @param y the y location of the marker box
     * @param textSize the dimension of the text in the font in the graphics
     * @param color the color of the marker box rectangle
     * @param fm the font metrics of the font in the graphics
     */
    void drawLabelBox(Graphics g, String text, int x, int y, Dimension textSize,
            Color color, FontMetrics fm) {
        Dimension size = this.host.getSize();
        // px is kept 3 pixels inside both edges. With width 300 and text width 100, px lies
        // between 3 and 197. Text wider than the host yields a px below 3 because min is applied
        // last.
        int px = Math.min(Math.max(x, 3), size.width - textSize.width - 3);
        // py is kept between the ascent and the lowest baseline at which the text still fits, 1
        // pixel above the bottom.
        int py = Math.min(Math.max(y, fm.getAscent()), size.height
                - textSize.height + fm.getAscent() - 1);

        int height = fm.getHeight();
        int descent = fm.getDescent();

        g.setColor(new Color(255, 255, 231));
        g.fillRect(px - 2, py - height + descent * 2 - 2, textSize.width + 5,
                textSize.height);

        g.setColor(color);
        g.drawRect(px - 3, py - height + descent * 2 - 3, textSize.width + 5,
                textSize.height + 1);

        g.setColor(this.host.getFloatingLabelColor());
        drawText(g, text, px, py, textSize, -1,
                0, false);
    }

    /**
     * Paints a marker at the given coordinates; does nothing here.
     * @param g the graphics context to draw the marker in
     * @param x the x coordinate
     * @param y the y coordinate
     * @param width the width of the marker
     * @param height the height of the marker
     * @param color the color of the marker
     */
    protected void paintMarker(Graphics g, int x, int y, int width, int height,
            Color color) {
        // Does nothing
    }

    /**
     * Returns whether a floating label is shown for the given series.
     * @param index the index of the hovered series
     * @return false
     */
    protected boolean hasFloatingLabel(int index) {
        return false;
    }

    /**
     * Brings the renderer up to date with its host before drawing; nothing to do here.
     */
    protected void prepare() {
    }

    /**
     * Called when the host's internal state changed; nothing to do here.
     */
    protected void updateInternals() {
    }

    /**
     * Resizes the per-sample arrays to the host's sample count; nothing to do here.
     */
    protected void resizeArrays() {
    }

    /**
     * Returns the data point at the given location.
     */
    public DataPoint getDataPointAt(Point pt) {
        return findItemAt(pt);
    }

    /**
     * Draws the marker of a series (for the legend) at the given position.
     */
    protected void drawMarker(Graphics g, int series, int sample, int x, int y, Color color) {
        paintMarker(g, x - 3, y - 3, 7, 7, color);
    }
}
