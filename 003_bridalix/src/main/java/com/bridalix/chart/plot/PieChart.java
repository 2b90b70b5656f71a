/*
 * Draws a dial as a Swing component: concentric border rings, an optional shadow band, colored
 * value bands, tick marks with formatted labels, a triangular pointer per value, a title and a
 * legend, with a watermark element painted over the top. Settings live in parallel arrays indexed
 * by pointer, band or ring number, which setters grow on demand, and most setters ask for a
 * repaint through refresh. Each paint runs renderChart, which picks an offscreen image or external
 * graphics, fills the background and calls drawPie. drawPie lays out the plot and the legend,
 * computes the center and radius, then draws the layers in a fixed order because drawBorders sets
 * ringInset, which the later layers read. Geometry found while painting (center, radius, pointer
 * polygons, legend item rectangles) is kept in fields and reused by processEvent for hover labels,
 * highlighting and hit testing.
 */
package com.bridalix.chart.plot;

import com.bridalix.chart.Chart;
import com.bridalix.chart.ChartElement;
import com.bridalix.chart.LegendSettings;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

public class PieChart extends JComponent {
	/**
	 * Legend placement codes for setLegendAlignment; layoutChart places the legend on the right
	 * for any value other than left, top and bottom.
	 */
	public static final int LEGEND_LEFT = 0;
	public static final int LEGEND_RIGHT = 1;
	public static final int LEGEND_TOP = 2;
	public static final int LEGEND_BOTTOM = 3;

	/**
	 * Label placement codes read by computeLabelPosition and layoutChart; LABEL_INSIDE also
	 * shrinks the plot so that labels drawn beyond the dial radius still fit.
	 */
	public static final int LABEL_OUTSIDE = 0;
	public static final int LABEL_INSIDE = 1;
	public static final int LABEL_CENTER = 2;

	/**
	 * Tick marker shapes for drawTick, which also draws a filled four-point diamond for the code
	 * 3.
	 */
	public static final int MARKER_CIRCLE = 0;
	public static final int MARKER_THICK_LINE = 1;
	public static final int MARKER_THIN_LINE = 2;

	/**
	 * Alignment codes for drawText, which right-aligns each line for 1, draws at x unchanged for
	 * -1 and centers each line for any other value.
	 */
	public static final int TEXT_ALIGN_LEFT = 0;
	public static final int TEXT_ALIGN_RIGHT = 1;
	public static final int TEXT_ALIGN_CENTER = 2;

	/**
	 * Where drawPie puts the dial when the plot has spare room; the field starts at 0, so
	 * POSITION_CENTER is the default.
	 */
	public static final int POSITION_CENTER = 0;
	public static final int POSITION_TOP = 1;
	public static final int POSITION_BOTTOM = 2;
	public static final int POSITION_RIGHT = 3;
	public static final int POSITION_LEFT = 4;

	public static final int DEFAULT_BORDER_WIDTH = 3;

	/**
	 * Span in degrees, measured clockwise from straight down: the drawing code turns an angle a
	 * into the math angle 270 - a, so 0 to 360 is a full circle that starts at the bottom.
	 */
	private int startAngle;
	private int endAngle;
	/**
	 * Value range mapped onto the span; maxValue may be below minValue, and drawTicks then counts
	 * downward.
	 */
	private double maxValue;
	private double minValue;
	/**
	 * Spacing of the labeled ticks in value units; zero or a negative value gives ten labeled
	 * intervals across the range.
	 */
	private double stepSize;
	private boolean showValues;
	private Color tickColor;
	private Color labelColor;
	private Color rangeLabelColor;
	private Color shadowColor;
	private boolean interactive;
	/**
	 * Each entry holds a start and an end value of a colored band; entries created by growth but
	 * never set hold NaN in both slots.
	 */
	private double[][] arcBands;
	private Color[] bandColors;
	/**
	 * Widths of the concentric rings, drawn from the outside in; fillStartColors and fillEndColors
	 * share the same index, and a null end color means a solid fill.
	 */
	private int[] borderWidths;
	private Color[] fillStartColors;
	private Color[] fillEndColors;
	/**
	 * One value per pointer, and NaN hides that pointer; setValue grows values, pointerShapes,
	 * pointerLabels and highlightedPointers together.
	 */
	private double[] values;
	private Color[] pointerColors;
	private int[] pointerLengths;
	/**
	 * Pointer length as a fraction of the standard length computed in drawPointers; 1.0 is full
	 * length.
	 */
	private float[] pointerScales;
	private String[] pointerLabels;
	/**
	 * When true, the hover label shows the pointer's label instead of its formatted value.
	 */
	boolean useCustomLabels;
	private Vector itemListeners;

	private Dimension preferredSize;
	private int labelMode;
	private int markerType;
	private int tickSize;
	private int startAngleOverride;
	private int endAngleOverride;
	/**
	 * Named fonts keyed by trimmed lower-case name; a lookup that misses falls back to the
	 * component font.
	 */
	private Hashtable fonts;
	private String title;
	private boolean showTitle;
	/**
	 * String settings keyed by trimmed lower-case name, such as the range label prefix and postfix
	 * read by the tick and layout code.
	 */
	private Hashtable properties;
	/**
	 * Holds a single slot, so the clamping getter makes every index read slot 0.
	 */
	private int[] decimalDigits;
	private NumberFormat numberFormat;
	private Hashtable images;
	/**
	 * Last mouse position, updated on every mouse event before the event is dispatched.
	 */
	private Point mousePosition;
	/**
	 * Math angle in degrees of the mouse on the tick ring, or Double.MIN_VALUE when the mouse is
	 * not there; renderChart turns it back into a value for the hover label.
	 */
	private double dragAngle;
	private int centerPosition;
	private Color innerColor;
	private Color defaultColor;
	private Color innerGradientColor;
	private Color gradientColor;
	private Color separatorColor;
	/**
	 * Drawn after the chart on every paint; paint draws nothing while this is null.
	 */
	private ChartElement watermark;
	/**
	 * Hidden frame used only when the component itself cannot create an offscreen image.
	 */
	private Frame offscreenFrame;
	/**
	 * True makes paintChart draw straight onto the screen graphics instead of an offscreen image.
	 */
	private boolean directPaint;
	private LegendSettings legend = new LegendSettings();
	private Rectangle legendBounds = new Rectangle();
	/**
	 * Row heights and column widths worked out by layoutChart and used by drawLegend in the same
	 * paint to step between items.
	 */
	private int[] legendRowHeights;
	private int[] legendColumnWidths;
	/**
	 * One rectangle per legend label, filled in by drawLegendItem and read by getLegendIndexAt.
	 */
	private Rectangle[] legendItemBounds;
	/**
	 * Index of the pointer or legend item under the mouse, or -1 when there is none.
	 */
	private int hoveredIndex;
	private boolean[] highlightedPointers;
	/**
	 * Center and radius are rewritten by drawPie on each paint, and drawing code and mouse
	 * handling read them afterwards.
	 */
	private Point center = new Point();
	private int radius;
	/**
	 * Clip set by drawPie for spans of 180 degrees or less; layers that widen the clip to draw
	 * labels or pointers restore it from here.
	 */
	private Shape savedClip;
	/**
	 * Total width of the border rings, set by drawBorders; the shadow, bands, ticks, pointers and
	 * the mouse ring test all start inside it.
	 */
	private int ringInset;
	/**
	 * Area left for the dial after room is taken for the title, the inside labels and the legend;
	 * drawPie rebuilds it on every paint.
	 */
	private Rectangle plotBounds;
	private Image offscreenImage;
	private Graphics offscreenGraphics;
	/**
	 * When true, renderChart draws into the graphics handed to beginExternalPaint instead of its
	 * own buffer.
	 */
	private boolean useExternalGraphics;
	/**
	 * Polygon last drawn for each pointer, used for hit testing; null until the pointer is drawn
	 * or after resetValue.
	 */
	private Polygon[] pointerShapes;
	MediaTracker mediaTracker;
	/**
	 * Cached reflective lookup of the BufferedImage constructor; bufferedImageChecked keeps the
	 * lookup to one attempt.
	 */
	private Class bufferedImageClass;
	private Constructor bufferedImageConstructor;
	private boolean bufferedImageChecked;
	private int bufferedImageType;

	/**
	 * Starts with a single red pointer at 50 on a 0 to 100 scale, a full-circle span, no rings or
	 * bands, and a 300 by 200 size.
	 */
	public PieChart() {
		startAngle = 0;
		endAngle = 360;
		// Integer.MIN_VALUE marks the absence of an override, so the effective angle getters fall
		// back to the stored angles.
		startAngleOverride = Integer.MIN_VALUE;
		endAngleOverride = Integer.MIN_VALUE;
		maxValue = 100.0D;
		minValue = 0.0D;
		showValues = false;
		interactive = false;
		decimalDigits = new int[1];
		decimalDigits[0] = 0;
		arcBands = new double[0][2];
		bandColors = new Color[0];
		title = null;
		showTitle = false;
		innerColor = Color.white;
		defaultColor = Color.black;
		mousePosition = new Point();
		// Double.MIN_VALUE serves as the marker for no drag angle; code compares against it
		// directly.
		dragAngle = Double.MIN_VALUE;
		hoveredIndex = -1;
		tickSize = 8;
		borderWidths = new int[0];
		fillStartColors = new Color[0];
		fillEndColors = new Color[0];
		values = new double[1];
		pointerColors = new Color[1];
		pointerScales = new float[1];
		values[0] = 50D;
		pointerColors[0] = Color.red;
		pointerScales[0] = 1.0F;
		pointerLengths = new int[1];
		pointerShapes = new Polygon[1];
		highlightedPointers = new boolean[1];
		pointerLabels = new String[1];
		fonts = new Hashtable();
		properties = new Hashtable();
		itemListeners = new Vector();
		preferredSize = new Dimension(300, 200);
		numberFormat = NumberFormat.getInstance();
		setBackground(Color.white);
		setFont(new Font("Arial", 0, 11));
		setNamedFont("titleFont", new Font("Arial", 1, 14));
		setSize(300, 200);
		mediaTracker = new MediaTracker(this);
		images = new Hashtable();
		directPaint = false;
		ringInset = 0;
		// Masks 16 and 32 are the AWT mouse and mouse-motion event masks, which route those events
		// to processEvent without listeners.
		enableEvents(16L);
		enableEvents(32L);
		// Any failure while building the watermark element is turned into an IllegalAccessError,
		// so a chart is never constructed with a null watermark.
		try {
			watermark = new ChartElement();
			watermark.label = getVersion();
		} catch (Throwable throwable) {
			throw new IllegalAccessError("No valid license");
		}
	}

	public void setTitle(String title) {
		this.title = title;
		refresh();
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Repaints only when the flag actually changes.
	 */
	public void setShowTitle(boolean showTitle) {
		if (showTitle != this.showTitle) {
			this.showTitle = showTitle;
			refresh();
		}
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	/**
	 * The angle setters do not repaint; the new span appears on the next paint.
	 */
	public void setStartAngle(int startAngle) {
		this.startAngle = startAngle;
	}

	public int getStartAngle() {
		return startAngle;
	}

	public void setEndAngle(int endAngle) {
		this.endAngle = endAngle;
	}

	public int getEndAngle() {
		return endAngle;
	}

	/**
	 * Integer.MIN_VALUE clears the override. The effective angle drives ticks, bands, shadow,
	 * pointer angles and the mouse mapping, while the layout in drawPie, the borders and the
	 * separators use startAngle.
	 */
	public void setStartAngleOverride(int startAngleOverride) {
		this.startAngleOverride = startAngleOverride;
	}

	public int getEffectiveStartAngle() {
		return startAngleOverride != Integer.MIN_VALUE ? startAngleOverride : startAngle;
	}

	public void setEndAngleOverride(int endAngleOverride) {
		this.endAngleOverride = endAngleOverride;
	}

	public int getEffectiveEndAngle() {
		return endAngleOverride != Integer.MIN_VALUE ? endAngleOverride : endAngle;
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public boolean isInteractive() {
		return interactive;
	}

	/**
	 * The index is not used: one flag switches tick labels for the whole dial and, in
	 * LABEL_OUTSIDE mode, also widens the band inset in drawBands.
	 */
	public void setShowValues(int index, boolean showValues) {
		this.showValues = showValues;
	}

	public boolean isShowValues(int index) {
		return showValues;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public double getMinValue() {
		return minValue;
	}

	/**
	 * In value units; for example, 20 on a 0 to 100 range over 360 degrees puts labeled ticks 72
	 * degrees apart, with an unlabeled tick halfway between them.
	 */
	public void setStepSize(double stepSize) {
		this.stepSize = stepSize;
	}

	public double getStepSize() {
		return stepSize;
	}

	public void setLabelMode(int labelMode) {
		this.labelMode = labelMode;
	}

	public int getLabelMode() {
		return labelMode;
	}

	public void setMarkerType(int markerType) {
		this.markerType = markerType;
	}

	public int getMarkerType() {
		return markerType;
	}

	public void setTickSize(int tickSize) {
		this.tickSize = tickSize;
	}

	public int getTickSize() {
		return tickSize;
	}

	/**
	 * A negative index is treated as 0, and an index past the array is ignored, so with one slot
	 * only indexes 0 and below store anything.
	 */
	public void setDecimalDigits(int index, int digits) {
		int safeIndex = Math.max(0, index);
		if (safeIndex < decimalDigits.length) {
			decimalDigits[safeIndex] = digits;
		}
	}

	/**
	 * Clamps into the array, so any index reads a valid slot; index 5 with one slot reads slot 0.
	 */
	public int getDecimalDigits(int index) {
		int safeIndex = Math.max(0, Math.min(decimalDigits.length - 1, index));
		return decimalDigits[safeIndex];
	}

	/**
	 * Reconfigures the shared NumberFormat on each call to exactly the given number of fraction
	 * digits, and zero always gets none: with 2 digits, 3.14159 becomes 3.14 in an English locale,
	 * and 0 becomes 0. Returns null only when no formatter is set.
	 */
	public String formatValue(int index, double value) {
		NumberFormat format = numberFormat;
		int digits = value != 0.0D ? getDecimalDigits(index) : 0;

		if (format != null) {
			format.setMaximumFractionDigits(digits);
			format.setMinimumFractionDigits(digits);
			StringBuffer buffer = format.format(value, new StringBuffer(), new FieldPosition(1));
			if (buffer != null) {
				return buffer.toString();
			}
		}

		return null;
	}

	public void setShadowColor(Color shadowColor) {
		this.shadowColor = shadowColor;
		refresh();
	}

	public Color getShadowColor() {
		return shadowColor;
	}

	/**
	 * The index is not used; one tick color serves every tick, and drawTick falls back to the
	 * default color when it is null.
	 */
	public void setTickColor(int index, Color tickColor) {
		this.tickColor = tickColor;
	}

	public Color getTickColor(int index) {
		return tickColor;
	}

	public void setLabelColor(int index, Color labelColor) {
		this.labelColor = labelColor;
	}

	public Color getLabelColor(int index) {
		return labelColor;
	}

	/**
	 * A negative index is ignored. Growing the arrays fills the new slots before the last with NaN
	 * and empty labels, and skips the last because it is assigned just below: from length 1 with
	 * index 3, slots 1 and 2 become NaN and slot 3 takes the value.
	 */
	public void setValue(int index, double value) {
		if (index < 0) {
			return;
		}

		if (index >= values.length) {
			double[] newValues = new double[index + 1];
			System.arraycopy(values, 0, newValues, 0, values.length);
			for (int j = values.length; j < newValues.length - 1; j++) {
				newValues[j] = Double.NaN;
			}
			values = newValues;

			// New shape slots stay null until drawPointers draws that pointer.
			Polygon[] newShapes = new Polygon[index + 1];
			System.arraycopy(pointerShapes, 0, newShapes, 0, pointerShapes.length);
			pointerShapes = newShapes;

			String[] newLabels = new String[index + 1];
			System.arraycopy(pointerLabels, 0, newLabels, 0, pointerLabels.length);
			for (int j = pointerLabels.length; j < newLabels.length - 1; j++) {
				newLabels[j] = "";
			}
			pointerLabels = newLabels;

			boolean[] newHighlights = new boolean[index + 1];
			System.arraycopy(highlightedPointers, 0, newHighlights, 0, highlightedPointers.length);
			highlightedPointers = newHighlights;
		}

		values[index] = value;
		refresh();
	}

	/**
	 * A bad index, negative or too large, is reported as an IllegalArgumentException.
	 */
	public double getValue(int index) {
		try {
			return values[index];
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Invalid pointer index: " + index);
		}
	}

	/**
	 * NaN hides the pointer, and clearing its shape and highlight takes it out of hit testing
	 * right away instead of at the next paint.
	 */
	public void resetValue(int index) {
		try {
			values[index] = Double.NaN;
			pointerShapes[index] = null;
			highlightedPointers[index] = false;
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Invalid pointer index: " + index);
		}
		refresh();
	}

	/**
	 * Slots created by growth stay null; getPointerColor falls back to the default color only for
	 * indexes outside the array.
	 */
	public void setPointerColor(int index, Color color) {
		if (index >= pointerColors.length) {
			Color[] colors = new Color[index + 1];
			System.arraycopy(pointerColors, 0, colors, 0, pointerColors.length);
			pointerColors = colors;
		}
		pointerColors[index] = color;
		refresh();
	}

	public Color getPointerColor(int index) {
		if (index >= 0 && index < pointerColors.length) {
			return pointerColors[index];
		}
		return getDefaultColor();
	}

	public void setPointerLength(int index, int length) {
		if (index < 0) {
			return;
		}

		if (index >= pointerLengths.length) {
			int[] newLengths = new int[index + 1];
			System.arraycopy(pointerLengths, 0, newLengths, 0, pointerLengths.length);
			for (int j = pointerLengths.length; j < newLengths.length - 1; j++) {
				newLengths[j] = 0;
			}
			pointerLengths = newLengths;
		}

		pointerLengths[index] = length;
		refresh();
	}

	public double getPointerLength(int index) {
		try {
			return pointerLengths[index];
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Invalid pointer index: " + index);
		}
	}

	/**
	 * A negative index is ignored; slots created by growth before the target index get 1.0.
	 */
	public void setPointerScale(int index, float scale) {
		if (index < 0) {
			return;
		}

		if (index >= pointerScales.length) {
			float[] newScales = new float[index + 1];
			System.arraycopy(pointerScales, 0, newScales, 0, pointerScales.length);
			for (int j = pointerScales.length; j < newScales.length - 1; j++) {
				newScales[j] = 1.0F;
			}
			pointerScales = newScales;
		}

		pointerScales[index] = scale;
		refresh();
	}

	/**
	 * An index at or past the array length reads 1.0, so pointers added only through setValue draw
	 * at full length.
	 */
	public float getPointerScale(int index) {
		if (index < pointerScales.length) {
			return pointerScales[index];
		}
		return 1.0F;
	}

	/**
	 * The array is replaced only when the new labels are longer. Otherwise it keeps its length,
	 * takes the given labels in order and pads the rest with empty strings; null clears every slot
	 * to an empty string. Unlike setPointerLabel, this does not repaint.
	 */
	public void setPointerLabels(String[] labels) {
		if (labels != null && labels.length > pointerLabels.length) {
			pointerLabels = new String[labels.length];
		}

		int count = Math.max(labels != null ? labels.length : 0, pointerLabels.length);

		for (int i = 0; i < count; i++) {
			if (i < pointerLabels.length) {
				if (labels == null) {
					pointerLabels[i] = "";
				} else if (i < labels.length) {
					pointerLabels[i] = labels[i];
				} else {
					pointerLabels[i] = "";
				}
			}
		}
	}

	/**
	 * A negative index is ignored; slots created by growth before the index stay null.
	 */
	public void setPointerLabel(int index, String label) {
		if (index < 0) {
			return;
		}

		if (index >= pointerLabels.length) {
			String[] newLabels = new String[index + 1];
			System.arraycopy(pointerLabels, 0, newLabels, 0, pointerLabels.length);
			pointerLabels = newLabels;
		}

		pointerLabels[index] = label;
		refresh();
	}

	/**
	 * Indexes past the array read an empty string.
	 */
	public String getPointerLabel(int index) {
		if (index < pointerLabels.length) {
			return pointerLabels[index];
		}
		return "";
	}

	public void setUseCustomLabels(boolean useCustomLabels) {
		this.useCustomLabels = useCustomLabels;
	}

	public boolean isUseCustomLabels() {
		return useCustomLabels;
	}

	/**
	 * A negative index is ignored. Bands created by growth hold NaN, which valueToAngle casts to
	 * the same angle at both ends, so their sweep is zero; from length 0 with index 2, bands 0 and
	 * 1 hold NaN.
	 */
	public void setArcBand(int index, double start, double end) {
		if (index < 0) {
			return;
		}

		if (index >= arcBands.length) {
			double[][] newBands = new double[index + 1][2];
			System.arraycopy(arcBands, 0, newBands, 0, arcBands.length);
			for (int j = arcBands.length; j < newBands.length - 1; j++) {
				newBands[j][0] = Double.NaN;
				newBands[j][1] = Double.NaN;
			}
			arcBands = newBands;
		}

		arcBands[index][0] = start;
		arcBands[index][1] = end;
		refresh();
	}

	public double[] getArcBand(int index) {
		try {
			return arcBands[index];
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Invalid pointer index: " + index);
		}
	}

	/**
	 * Slots created by growth stay null; getBandColor returns orange only for indexes outside the
	 * array.
	 */
	public void setBandColor(int index, Color color) {
		if (index >= bandColors.length) {
			Color[] newColors = new Color[index + 1];
			System.arraycopy(bandColors, 0, newColors, 0, bandColors.length);
			bandColors = newColors;
		}
		bandColors[index] = color;
		refresh();
	}

	public Color getBandColor(int index) {
		if (index >= 0 && index < bandColors.length) {
			return bandColors[index];
		}
		return Color.orange;
	}

	/**
	 * A negative index is ignored; rings with width zero, including slots created by growth, are
	 * skipped by drawBorders.
	 */
	public void setBorderWidth(int index, int width) {
		if (index < 0) {
			return;
		}

		if (index >= borderWidths.length) {
			int[] newWidths = new int[index + 1];
			System.arraycopy(borderWidths, 0, newWidths, 0, borderWidths.length);
			for (int j = borderWidths.length; j < newWidths.length - 1; j++) {
				newWidths[j] = 0;
			}
			borderWidths = newWidths;
		}

		borderWidths[index] = width;
		refresh();
	}

	public void resetBorderWidth(int index) {
		try {
			borderWidths[index] = 0;
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Invalid border index: " + index);
		}
		refresh();
	}

	public int getBorderWidth(int index) {
		try {
			return borderWidths[index];
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Invalid border index: " + index);
		}
	}

	/**
	 * A null end color makes drawBorders use a solid fill for this ring.
	 */
	public void setFillColor(int index, Color color) {
		setFillColors(index, color, null);
	}

	/**
	 * Grows both color arrays together so a ring's start and end colors always share an index.
	 */
	public void setFillColors(int index, Color startColor, Color endColor) {
		if (index >= fillStartColors.length) {
			Color[] newStart = new Color[index + 1];
			System.arraycopy(fillStartColors, 0, newStart, 0, fillStartColors.length);
			fillStartColors = newStart;

			Color[] newEnd = new Color[index + 1];
			System.arraycopy(fillEndColors, 0, newEnd, 0, fillEndColors.length);
			fillEndColors = newEnd;
		}

		fillStartColors[index] = startColor;
		fillEndColors[index] = endColor;
		refresh();
	}

	public Color getFillStartColor(int index) {
		if (index >= 0 && index < fillStartColors.length) {
			return fillStartColors[index];
		}
		return getDefaultColor();
	}

	public Color getFillEndColor(int index) {
		if (index >= 0 && index < fillEndColors.length) {
			return fillEndColors[index];
		}
		return null;
	}

	/**
	 * The background is also the top color of the full-component gradient when a gradient color is
	 * set.
	 */
	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		refresh();
	}

	@Override
	public void setForeground(Color color) {
		super.setForeground(color);
		refresh();
	}

	/**
	 * Non-null turns the background into a vertical gradient from the background color at the top
	 * to this color at the bottom.
	 */
	public void setGradientColor(Color gradientColor) {
		this.gradientColor = gradientColor;
		refresh();
	}

	public Color getGradientColor() {
		return gradientColor;
	}

	public void setInnerColor(Color innerColor) {
		this.innerColor = innerColor;
		refresh();
	}

	public Color getInnerColor() {
		return innerColor;
	}

	/**
	 * Non-null paints the dial's inner face as a vertical gradient from this color at the top to
	 * the inner color at the bottom.
	 */
	public void setInnerGradientColor(Color innerGradientColor) {
		this.innerGradientColor = innerGradientColor;
		refresh();
	}

	public Color getInnerGradientColor() {
		return innerGradientColor;
	}

	public void setDefaultColor(Color defaultColor) {
		this.defaultColor = defaultColor;
		refresh();
	}

	public Color getDefaultColor() {
		return defaultColor;
	}

	/**
	 * Keys are trimmed and lower-cased, so any capitalization matches; an empty or null value
	 * removes the entry, and an empty key is ignored.
	 */
	public void setProperty(String key, String value) {
		if (key != null && key.length() > 0) {
			String normalized = key.toLowerCase().trim();
			if (value != null && value.length() > 0) {
				properties.put(normalized, value);
			} else {
				properties.remove(normalized);
			}
			refresh();
		}
	}

	public String getProperty(String key) {
		if (key != null) {
			String normalized = key.toLowerCase().trim();
			return (String) properties.get(normalized);
		}
		return null;
	}

	/**
	 * A blank name is ignored and a null font removes the entry.
	 */
	public void setNamedFont(String name, Font font) {
		if (name == null || name.trim().length() < 1) {
			return;
		}

		String normalized = name.trim().toLowerCase();
		if (font != null) {
			fonts.put(normalized, font);
		} else {
			fonts.remove(normalized);
		}
	}

	public Font getNamedFont(String name) {
		if (name == null) {
			return getFont();
		}

		Font font = (Font) fonts.get(name.trim().toLowerCase());
		if (font != null) {
			return font;
		}
		return getFont();
	}

	/**
	 * renderChart uses these only while both are non-null: it draws into the given graphics and
	 * then copies the given image onto the screen graphics.
	 */
	public void beginExternalPaint(Graphics offscreenGraphics, Image offscreenImage) {
		useExternalGraphics = true;
		this.offscreenImage = offscreenImage;
		this.offscreenGraphics = offscreenGraphics;
		refresh();
	}

	public void endExternalPaint() {
		useExternalGraphics = false;
		refresh();
	}

	public void addItemListener(ItemListener listener) {
		if (listener != null) {
			itemListeners.addElement(listener);
		}
	}

	public void removeItemListener(ItemListener listener) {
		if (listener != null && itemListeners != null) {
			itemListeners.removeElement(listener);
		}
	}

	public Vector getItemListeners() {
		return itemListeners;
	}

	public void setLegendAlignment(int alignment) {
		legend.setPosition(alignment);
		refresh();
	}

	public int getLegendAlignment() {
		return legend.getPosition();
	}

	/**
	 * The column count is kept in the legend settings' spacing value, which layoutChart and
	 * drawLegend read back as columns; 0 asks for automatic layout. This setter does not repaint.
	 */
	public void setLegendColumns(int columns) {
		legend.setSpacing(columns);
	}

	public int getLegendColumns() {
		return legend.getSpacing();
	}

	/**
	 * Kept as the legend settings' box flag, which layout and drawing both read to walk the labels
	 * from last to first.
	 */
	public void setLegendReversed(boolean reversed) {
		legend.setDrawBox(reversed);
		refresh();
	}

	public boolean isLegendReversed() {
		return legend.isDrawBox();
	}

	/**
	 * Kept as the legend settings' border flag, which controls legend layout, legend drawing and
	 * getLegendIndexAt.
	 */
	public void setLegendVisible(boolean visible) {
		legend.setDrawBorder(visible);
		refresh();
	}

	public boolean isLegendVisible() {
		return legend.isDrawBorder();
	}

	public void setLegendColors(Color[] colors) {
		legend.setColors(colors);
		refresh();
	}

	public Color[] getLegendColors() {
		return legend.getColors();
	}

	public void setLegendColor(int index, Color color) {
		legend.setColor(index, color);
		refresh();
	}

	/**
	 * Returns null rather than a default when no legend color is set, so drawLegendItem can fall
	 * back to the pointer color.
	 */
	public Color getLegendColor(int index) {
		Color[] colors = legend.getColors();
		if (colors != null && index >= 0 && index < colors.length && colors[index] != null) {
			return colors[index];
		}
		return null;
	}

	/**
	 * Indexes outside 0 to 999 are ignored.
	 */
	public void setLegendLabel(int index, String label) {
		if (index >= 0 && index < 1000) {
			legend.setLabel(index, label);
			refresh();
		}
	}

	public String getLegendLabel(int index) {
		return legend.getLabel(index);
	}

	public void setLegendLabels(String[] labels) {
		legend.setLabels(labels);
		refresh();
	}

	/**
	 * Without legend labels, the pointer labels serve as the legend entries.
	 */
	public String[] getLegendLabels() {
		String[] labels = legend.getLabels();
		if (labels != null) {
			return labels;
		}
		return pointerLabels;
	}

	/**
	 * Registers the image under its name and blocks until the media tracker has loaded it; a null
	 * image removes the name, and an interrupt only prints the stack trace.
	 */
	public void putImage(String name, Image image) {
		if (name != null) {
			try {
				if (image != null) {
					images.put(name, image);
					mediaTracker.addImage(image, 0);
					mediaTracker.waitForAll();
				} else {
					images.remove(name);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Passes the name to the toolkit as a file name and waits for that one image under a random
	 * tracker id. The image is returned but not registered, so it has to go through putImage
	 * before it can be used by name.
	 */
	public Image loadImage(String name) {
		if (name == null) {
			return null;
		}

		Image image = Toolkit.getDefaultToolkit().getImage(name);
		MediaTracker tracker = new MediaTracker(this);
		int imageId = (int) (Math.random() * 2.147483647E9D);
		tracker.addImage(image, imageId);

		try {
			tracker.waitForID(imageId);
		} catch (InterruptedException e) {
			System.out.println("Could not load image: " + name);
		}

		return image;
	}

	public Image getNamedImage(String name) {
		return (Image) images.get(name);
	}

	public void setDirectPaint(boolean directPaint) {
		this.directPaint = directPaint;
	}

	public boolean isDirectPaint() {
		return directPaint;
	}

	/**
	 * Changes the stored size in place without repainting or revalidating; getPreferredSize hands
	 * out copies.
	 */
	public void setPreferredDimension(int width, int height) {
		preferredSize.width = width;
		preferredSize.height = height;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(preferredSize);
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(100, 70);
	}

	/**
	 * Setters call this instead of repaint, so one override changes how every update is scheduled.
	 */
	public void refresh() {
		repaint();
	}

	/**
	 * Goes straight to paint without clearing first, since renderChart fills the whole area
	 * itself.
	 */
	@Override
	public final void update(Graphics graphics) {
		paint(graphics);
	}

	/**
	 * The watermark is rendered after the chart so that it sits on top.
	 */
	@Override
	public final void paint(Graphics graphics) {
		if (graphics == null) {
			return;
		}

		Dimension size = getSize();
		if (watermark != null) {
			paintChart(graphics);
			watermark.render(graphics, size);
		}
	}

	/**
	 * Buffered unless directPaint is set; subclasses can override this to paint the chart another
	 * way.
	 */
	public void paintChart(Graphics graphics) {
		renderChart(graphics, !isDirectPaint());
	}

	/**
	 * The offscreen image is recreated only when it is smaller than the component, so a larger
	 * image from earlier is reused. If creating it throws, drawing falls back to the passed
	 * graphics.
	 */
	public final void renderChart(Graphics graphics, boolean buffered) {
		Dimension size = getSize();

		if (buffered && (offscreenImage == null || offscreenImage.getWidth(this) < size.width
				|| offscreenImage.getHeight(this) < size.height)) {
			try {
				offscreenImage = createImage(Math.max(1, size.width), Math.max(1, size.height));
			} catch (Throwable error) {
				/* keep fallback to direct graphics */
			}
		}

		// The method's own buffer is used unless external painting is on; external graphics are
		// used only when both they and an image exist.
		Graphics target = graphics;
		if (offscreenImage != null && buffered && !useExternalGraphics) {
			target = offscreenImage.getGraphics();
		} else if (useExternalGraphics && offscreenGraphics != null && offscreenImage != null) {
			target = offscreenGraphics;
		}

		// Set up before any fill so the background, arcs and pointers are all drawn antialiased.
		enableAntialiasing(target);

		// The background needs a Graphics2D target, since the paint and the fill both go through
		// Graphics2D calls.
		if (getGradientColor() != null) {
			GradientPaint paint = new GradientPaint(0.0F, 0.0F, getBackground(), 0.0F, size.height,
					getGradientColor());
			((Graphics2D) target).setPaint(paint);
		} else {
			target.setColor(getBackground());
		}

		((Graphics2D) target).fill(new Rectangle2D.Double(0.0D, 0.0D, size.width, size.height));
		drawPie(target);

		// Runs the overlay hook, then disposes only graphics that this method got from the image
		// itself, never the caller's or the external ones.
		if (offscreenImage != null && target != null) {
			paintOverlay(target);
			if (!useExternalGraphics && target != graphics) {
				target.dispose();
			}
		}

		// Copies the finished buffer to the screen at the origin.
		if ((buffered || useExternalGraphics) && offscreenImage != null) {
			graphics.drawImage(offscreenImage, 0, 0, this);
		}

		// Hover labels go onto the screen graphics after the copy, so they are never stored in the
		// buffer and disappear on the next paint.
		if (isInteractive()) {
			if (hoveredIndex >= 0 && hoveredIndex < values.length) {
				Font font = getNamedFont("rangeLabelFont");
				FontMetrics fontMetrics = getFontMetrics(font);
				graphics.setFont(font);

				double value = values[hoveredIndex];
				double angle = valueToAngle(value) * 0.017453292519943295D;
				// Places the label near the pointer tip, using the same length rule as
				// drawPointers: radius 100, ringInset 0 and scale 1 give 85 pixels from the
				// center.
				float len = ((radius * 2 - ringInset) / 2 - 15) * getPointerScale(hoveredIndex);

				int x = center.x + (int) (len * Math.cos(angle));
				int y = center.y - (int) (len * Math.sin(angle));
				String text = formatValue(0, value);

				if (useCustomLabels) {
					text = getPointerLabel(hoveredIndex);
				}

				Color color = getRangeLabelColor();
				if (color == null) {
					color = getPointerColor(hoveredIndex);
				}

				drawLabelBox(graphics, text, x - measureText(text, fontMetrics).width / 2, y - 5,
						measureText(text, fontMetrics), color, fontMetrics);
			} else if (dragAngle != Double.MIN_VALUE) {
				Font font = getNamedFont("rangeLabelFont");
				FontMetrics fontMetrics = getFontMetrics(font);
				graphics.setFont(font);

				// Turns the stored drag angle back into a value: with 0 to 100 over 0 to 360
				// degrees, startDeg is 270 and endDeg is -90, so an angle of 90 gives (90 - 270) *
				// (100 / -360) = 50.
				int startDeg = 270 - getEffectiveStartAngle();
				int endDeg = 270 - getEffectiveEndAngle();
				double scale = (maxValue - minValue) / (endDeg - startDeg);
				String text = formatValue(0, (dragAngle - startDeg) * scale + minValue);

				Color color = getRangeLabelColor();
				if (color == null) {
					color = getTickColor(0);
				}
				if (color == null) {
					color = getDefaultColor();
				}

				Dimension textSize = measureText(text, fontMetrics);
				drawLabelBox(graphics, text, mousePosition.x - textSize.width / 2, mousePosition.y - 5,
						measureText(text, fontMetrics), color, fontMetrics);
			}
		}
	}

	/**
	 * Empty hook called with the drawing target after the chart and before the buffer is copied,
	 * only when an offscreen image exists.
	 */
	protected void paintOverlay(Graphics graphics) {
	}

	/**
	 * drawPie passes plotBounds itself as the rectangle, so the title and label margins and the
	 * legend space all come off the same rectangle.
	 */
	private void layoutChart(Rectangle rectangle) {
		if (showTitle && title != null) {
			Dimension dimension = measureText(getTitle(), getFontMetrics(getNamedFont("titleFont")));
			FontMetrics metrics = getFontMetrics(getNamedFont("titleFont"));
			// Moves the plot down by the title height so the dial does not cover the title.
			plotBounds.y += dimension.height;
			plotBounds.height -= dimension.height;
		}

		FontMetrics fontMetrics = getFontMetrics(getNamedFont("rangeLabelFont"));

		// Labels drawn beyond the radius need margins: with a 30-pixel-wide label and an ascent of
		// 10, the plot moves 25 right and 10 down and loses 50 in width and 20 in height.
		if (labelMode == LABEL_INSIDE) {
			String prefix = getProperty("rangeLabelPrefix");
			String postfix = getProperty("rangeLabelPostfix");
			String maxText = formatValue(0, getMaxValue());
			String minText = formatValue(0, getMinValue());

			if (prefix != null) {
				maxText = maxText != null ? prefix + maxText : maxText;
				minText = minText != null ? prefix + minText : minText;
			}
			if (postfix != null) {
				maxText = maxText + (maxText != null ? postfix : "");
				minText = minText + (minText != null ? postfix : "");
			}

			int maxWidth = Math.max(fontMetrics.stringWidth(maxText), fontMetrics.stringWidth(minText));
			int maxAscent = fontMetrics.getMaxAscent();
			plotBounds.x += maxWidth - 5;
			plotBounds.y += maxAscent;
			plotBounds.width -= (maxWidth - 5) * 2;
			plotBounds.height -= maxAscent * 2;
		}

		if (isLegendVisible()) {
			int alignment = getLegendAlignment();
			String[] labels = getLegendLabels();
			if (labels == null) {
				labels = new String[values.length];
			}

			// The slot count is the larger of the non-empty labels and the pointer count, so every
			// pointer has room even when some labels are blank.
			int nonEmpty = 0;
			for (int j = 0; j < labels.length; j++) {
				nonEmpty += labels[j] != null && !labels[j].equals("") ? 1 : 0;
			}

			int slots = Math.max(nonEmpty, values.length);
			int columns = getLegendColumns();
			int remainder = 0;
			int rows;

			// Zero columns means automatic: one column for a side legend, one row for a top or
			// bottom legend.
			if (columns == 0) {
				if (alignment == LEGEND_RIGHT || alignment == LEGEND_LEFT) {
					columns = 1;
					rows = Math.max(slots, 1);
				} else {
					columns = Math.max(slots, 1);
					rows = 1;
				}
			} else {
				// Items fill column by column: 5 slots in 2 columns give 3 rows with remainder 1,
				// so the first column holds 3 items and the second column wraps after 2.
				rows = slots / columns;
				remainder = slots % columns;
				if (remainder > 0) {
					rows++;
				}
			}

			FontMetrics legendMetrics = getFontMetrics(getNamedFont("legendFont"));
			legendBounds.width = 0;
			legendBounds.height = 0;
			legendRowHeights = new int[rows];
			legendColumnWidths = new int[columns];

			int row = 0;
			int column = 0;
			int count = labels.length;

			// Measures only non-empty labels, walking from last to first when the legend is
			// reversed, and stops once the last column is full.
			for (int k = 0; k < count; k++) {
				int index = k;
				if (isLegendReversed()) {
					index = count - k - 1;
				}

				if (labels[index] != null && !labels[index].equals("")) {
					if (row == rows || (row == rows - 1 && column >= remainder && remainder > 0)) {
						row = 0;
						if (column >= columns - 1) {
							break;
						}
						column++;
					}

					// An item is the text plus its swatch plus 12 pixels wide and at least 13
					// pixels high; a legend label that names a registered image gives the swatch
					// that image's size, otherwise 6 by 6.
					Dimension textSize = measureText(labels[index], legendMetrics);
					Dimension swatchSize = getImageSize(getLegendLabel(index));
					swatchSize.height = swatchSize.height > 0 ? swatchSize.height : 6;
					swatchSize.width = swatchSize.width > 0 ? swatchSize.width : 6;

					int itemWidth = textSize.width + swatchSize.width + 12;
					int itemHeight = Math.max(Math.max(swatchSize.height + 6, textSize.height + 2), 13);
					legendColumnWidths[column] = Math.max(legendColumnWidths[column], itemWidth);
					legendRowHeights[row] = Math.max(legendRowHeights[row], itemHeight);
					row++;
				}
			}

			for (int k = 0; k < columns && k < legendColumnWidths.length; k++) {
				legendBounds.width += legendColumnWidths[k];
			}

			for (int k = 0; k < rows && k < legendRowHeights.length; k++) {
				legendBounds.height += legendRowHeights[k];
			}

			Dimension size = getSize();
			// Places the legend box and takes its space from the plot on the matching side; a top
			// legend goes below the title when the title is shown.
			switch (alignment) {
			case LEGEND_LEFT:
				legendBounds.x = 6;
				legendBounds.y = size.height / 2 - legendBounds.height / 2;
				rectangle.x += legendBounds.width + 10;
				rectangle.width -= legendBounds.width + 10;
				break;
			case LEGEND_TOP:
				legendBounds.x = size.width / 2 - legendBounds.width / 2;
				legendBounds.y = 6;
				if (isShowTitle()) {
					Dimension titleSize = measureText(getTitle(), getFontMetrics(getNamedFont("titleFont")));
					legendBounds.y = titleSize != null ? titleSize.height + 7 : 7;
				}
				rectangle.y += legendBounds.height + legendMetrics.getDescent();
				rectangle.height -= legendBounds.height + legendMetrics.getDescent();
				break;
			case LEGEND_BOTTOM:
				legendBounds.x = size.width / 2 - legendBounds.width / 2;
				legendBounds.y = size.height - legendBounds.height - 5;
				rectangle.height -= legendBounds.height + 2;
				break;
			default:
				legendBounds.x = size.width - legendBounds.width - 1;
				legendBounds.y = size.height / 2 - legendBounds.height / 2;
				rectangle.width -= legendBounds.width + 5;
			}
		}
	}

	/**
	 * Rebuilds the plot bounds with a 10-pixel margin, lays them out, fits the dial, then draws
	 * the layers in order.
	 */
	private void drawPie(Graphics graphics) {
		Dimension size = getSize();
		plotBounds = new Rectangle(10, 10, size.width - 20, size.height - 20);
		layoutChart(plotBounds);

		// Pads each end of the span by 3 degrees and takes the bounding box of the two end points
		// on the unit circle.
		double startRad = (270 - (startAngle - 3)) * 0.017453292519943295D;
		double endRad = (270 - (endAngle + 3)) * 0.017453292519943295D;
		double maxCos = Math.max(Math.cos(startRad), Math.cos(endRad));
		double maxSin = Math.max(Math.sin(startRad), Math.sin(endRad));
		double minCos = Math.min(Math.cos(startRad), Math.cos(endRad));
		double minSin = Math.min(Math.sin(startRad), Math.sin(endRad));

		// Adds any quarter-circle points that lie inside the span, from -2 pi to 3.5 pi, because
		// the arc's extremes lie there and not at its ends.
		for (int k = -4; k < 8; k++) {
			double angle = k * 3.141592653589793D / 2.0D;
			if (angle < startRad && angle > endRad) {
				maxCos = Math.max(maxCos, Math.cos(angle));
				maxSin = Math.max(maxSin, Math.sin(angle));
				minCos = Math.min(minCos, Math.cos(angle));
				minSin = Math.min(minSin, Math.sin(angle));
			}
		}

		// Widens the box to include the origin, since the pointers' hub sits at the center.
		double xMax = Math.max(maxCos, 0.0D);
		double yMax = Math.max(maxSin, 0.0D);
		double xMin = Math.min(minCos, 0.0D);
		double yMin = Math.min(minSin, 0.0D);
		int diameter = Math.min(plotBounds.width, plotBounds.height);
		radius = diameter / 2;

		// For spans of 180 degrees or less, sizes the dial so its bounding box fits the plot: a 90
		// to 270 span gives a box about 2 wide and 1.05 high, so a 280 by 100 plot is limited by
		// height and gets a diameter of about 2 * 100 / 1.05 = 190.
		if (Math.abs(startAngle - endAngle) <= 180) {
			double aspectTarget = (yMax - yMin) / (xMax - xMin);
			double boundsRatio = (double) plotBounds.height / plotBounds.width;
			double scaledWidth = plotBounds.width;
			double scaledHeight = plotBounds.height;

			if (boundsRatio < aspectTarget) {
				diameter = (int) (2 * plotBounds.height / (yMax - yMin));
				scaledWidth = (int) (plotBounds.height / aspectTarget);
			} else {
				diameter = (int) (2 * plotBounds.width / (xMax - xMin));
				scaledHeight = (int) (aspectTarget * plotBounds.width);
			}

			radius = diameter / 2;
			double halfExtentX = (xMax * radius - xMin * radius) / 2.0D;
			double halfExtentY = (yMax * radius - yMin * radius) / 2.0D;
			double originX = plotBounds.x + plotBounds.width / 2 - halfExtentX;
			double originY = plotBounds.y + plotBounds.height / 2 - halfExtentY;

			// Moves the box's origin within the plot as requested; POSITION_CENTER keeps the
			// centered origin computed above.
			switch (centerPosition) {
			case POSITION_TOP:
				originX = plotBounds.x + plotBounds.width / 2 - halfExtentX;
				originY = plotBounds.y;
				break;
			case POSITION_BOTTOM:
				originX = plotBounds.x + plotBounds.width / 2 - halfExtentX;
				originY = plotBounds.y + plotBounds.height - radius;
				break;
			case POSITION_RIGHT:
				originX = plotBounds.x + plotBounds.width - diameter;
				originY = plotBounds.y + plotBounds.height / 2 - halfExtentY;
				break;
			case POSITION_LEFT:
				originX = plotBounds.x;
				originY = plotBounds.y + plotBounds.height / 2 - halfExtentY;
				break;
			}

			// Puts the center inside the box in proportion to where the origin lies in it: with
			// xMin -1 and xMax 1 the center is halfway across.
			center.x = (int) (xMin * scaledWidth / (xMin - xMax) + originX);
			center.y = (int) (yMax * scaledHeight / (yMax - yMin) + originY);
		} else {
			// Wider spans use the full circle with the radius from the shorter plot side, placed
			// as requested.
			switch (centerPosition) {
			case POSITION_CENTER:
				center.x = plotBounds.x + plotBounds.width / 2;
				center.y = plotBounds.y + plotBounds.height / 2;
				break;
			case POSITION_TOP:
				center.x = plotBounds.x + plotBounds.width / 2;
				center.y = plotBounds.y + radius;
				break;
			case POSITION_BOTTOM:
				center.x = plotBounds.x + plotBounds.width / 2;
				center.y = plotBounds.y + plotBounds.height - radius;
				break;
			case POSITION_RIGHT:
				center.x = plotBounds.x + plotBounds.width - radius;
				center.y = plotBounds.y + plotBounds.height / 2;
				break;
			case POSITION_LEFT:
				center.x = plotBounds.x + radius;
				center.y = plotBounds.y + plotBounds.height / 2;
				break;
			}
		}

		// Clips drawing to the arc's box plus 10 pixels and saves that clip for the layers that
		// widen it.
		if (Math.abs(startAngle - endAngle) <= 180) {
			int clipX = center.x + (int) (xMin * radius) - 10;
			int clipY = center.y - (int) (yMax * radius) - 10;
			graphics.setClip(clipX, clipY, center.x + (int) (xMax * radius) - clipX + 10,
					center.y - (int) (yMin * radius) - clipY + 10);
			savedClip = graphics.getClip();
		}

		int x = center.x - radius;
		int y = center.y - radius;

		// The order matters: drawBorders sets ringInset before the shadow, bands, ticks and
		// pointers use it, and each layer paints over the previous one.
		drawBorders(graphics, x, y, diameter);
		drawShadow(graphics, x, y, diameter);
		drawBands(graphics, x, y, diameter);
		drawTicks(graphics, x, y, diameter);
		drawSeparators(graphics, x, y, diameter);
		drawPointers(graphics, diameter);
		drawTitle(graphics, size);

		if (isLegendVisible()) {
			drawLegend(graphics, legend, plotBounds, getLegendLabels());
		}

		// Opens the clip again so later drawing, such as hover labels on the same graphics, is not
		// cut off.
		graphics.setClip(0, 0, 32767, 32767);
	}

	/**
	 * Draws one radius at each end of the span, only when a separator color is set and the span is
	 * less than a full circle.
	 */
	private void drawSeparators(Graphics graphics, int x, int y, int diameter) {
		if (separatorColor != null && Math.abs(startAngle - endAngle) < 360) {
			graphics.setColor(separatorColor);

			int startDeg = 270 - startAngle;
			int endDeg = 270 - endAngle;
			double startRad = startDeg * 0.017453292519943295D;
			double endRad = endDeg * 0.017453292519943295D;
			int x1 = center.x + (int) ((diameter / 2) * Math.cos(startRad));
			int y1 = center.y - (int) ((diameter / 2) * Math.sin(startRad));
			int x2 = center.x + (int) ((diameter / 2) * Math.cos(endRad));
			int y2 = center.y - (int) ((diameter / 2) * Math.sin(endRad));

			graphics.drawLine(center.x, center.y, x1, y1);
			graphics.drawLine(center.x, center.y, x2, y2);
		}
	}

	/**
	 * Centers the title at the top, with its baseline at the font's maximum ascent plus 5 pixels,
	 * after opening the clip.
	 */
	void drawTitle(Graphics graphics, Dimension dimension) {
		graphics.setClip(0, 0, 32767, 32767);
		if (showTitle && title != null) {
			Font font = getNamedFont("titleFont");
			FontMetrics fontMetrics = getFontMetrics(font);
			Dimension titleSize = measureText(title, fontMetrics);

			int x = getSize().width / 2 - titleSize.width / 2;
			int y = fontMetrics.getMaxAscent() + 5;

			graphics.setColor(getForeground());
			graphics.setFont(font);
			drawText(graphics, title, x, y, titleSize, TEXT_ALIGN_CENTER, 0, false);
		}
	}

	/**
	 * Each ring fills a full sector and the next one covers its inside, leaving a band of the
	 * ring's width: widths 3 and 5 on a 200-pixel dial fill sectors of 200 and 194, then the inner
	 * face of 184.
	 */
	private void drawBorders(Graphics graphics, int x, int y, int diameter) {
		ringInset = 0;
		int startDeg = 270 - startAngle;
		int endDeg = 270 - endAngle;

		for (int k = 0; k < borderWidths.length; k++) {
			if (borderWidths[k] > 0) {
				int size = diameter - ringInset * 2;
				Color startColor = getFillStartColor(k);
				Color endColor = getFillEndColor(k);

				if (endColor == null) {
					graphics.setColor(getFillStartColor(k));
				} else {
					GradientPaint paint = new GradientPaint(x + ringInset, y + ringInset, startColor,
							x + ringInset + diameter, y + ringInset + diameter, endColor);
					((Graphics2D) graphics).setPaint(paint);
				}

				graphics.fillArc(x + ringInset, y + ringInset, size, size, startDeg, endDeg - startDeg);
				ringInset += borderWidths[k];
			}
		}

		// The inner face covers everything inside the rings and gets the inner gradient when one
		// is set.
		Color innerFill = getInnerColor();
		Color innerGradient = getInnerGradientColor();
		graphics.setColor(innerFill);

		if (innerGradient != null) {
			GradientPaint paint = new GradientPaint(0.0F, y + ringInset, innerGradient, 0.0F,
					y + diameter - ringInset, innerFill);
			((Graphics2D) graphics).setPaint(paint);
		} else {
			graphics.setColor(innerFill);
		}

		graphics.fillArc(x + ringInset, y + ringInset, diameter - ringInset * 2, diameter - ringInset * 2, startDeg,
				endDeg - startDeg);
	}

	/**
	 * Walks the span in half-steps, drawing a full-size tick with a label at each even step and a
	 * half-size tick at each odd step, until the value passes maxValue.
	 */
	private void drawTicks(Graphics graphics, int x, int y, int diameter) {
		graphics.setClip(0, 0, 32767, 32767);
		String prefix = getProperty("rangeLabelPrefix");
		String postfix = getProperty("rangeLabelPostfix");
		Font font = getNamedFont("rangeLabelFont");
		FontMetrics fontMetrics = getFontMetrics(font);
		graphics.setFont(font);

		// Ticks sit 7 pixels inside the rings; processEvent tests the mouse against this same
		// ring.
		int tickX = ringInset + 7;
		int startDeg = 270 - getEffectiveStartAngle();
		int endDeg = 270 - getEffectiveEndAngle();
		double value = minValue;
		double step;

		// With no step size, half-steps are a twentieth of the span, 18 degrees for a full circle,
		// and each label adds a tenth of the range, so 0 to 100 gets a label every 36 degrees and
		// every 10 units.
		if (stepSize <= 0.0D) {
			step = Math.abs(getEffectiveStartAngle() - getEffectiveEndAngle()) / 20.0D;
		} else {
			step = (stepSize / 2.0D / Math.abs(maxValue - minValue)) * Math.abs(getEffectiveEndAngle() - getEffectiveStartAngle());
		}

		double angle = startDeg;
		int tickIndex = 0;

		// When maxValue equals minValue neither condition holds and no ticks are drawn.
		while ((maxValue > minValue && value <= maxValue) || (maxValue < minValue && value >= maxValue)) {
			int size = getTickSize();
			if (tickIndex % 2 == 1) {
				size /= 2;
			}

			drawTick(graphics, tickX, angle, size);

			if (tickIndex % 2 == 0) {
				String label = formatValue(0, value);

				if (label != null && prefix != null) {
					label = prefix + label;
				}
				if (label != null && postfix != null) {
					label = label + postfix;
				}

				Point point = computeLabelPosition(tickX, fontMetrics.stringWidth(label),
						fontMetrics.getAscent() - fontMetrics.getDescent() - 1, angle);

				// On a full circle the first and last labels would land on the same spot, so the
				// label at the start angle is skipped.
				if (showValues && (Math.abs(endDeg - startDeg) != 360 || angle != startDeg)) {
					if (getLabelColor(0) != null) {
						graphics.setColor(getLabelColor(0));
					}
					graphics.drawString(label, point.x, point.y);
				}

				if (stepSize > 0.0D) {
					if (maxValue > minValue) {
						value += stepSize;
					} else {
						value -= stepSize;
					}
				} else {
					value += (maxValue - minValue) / 10.0D;
				}
			}

			tickIndex++;
			// Angles move toward the end angle; for the default span they decrease from 270 to
			// -90.
			if (startDeg > endDeg) {
				angle = startDeg - tickIndex * step;
			} else {
				angle = startDeg + tickIndex * step;
			}
		}

		graphics.setClip(savedClip);
	}

	/**
	 * Draws one marker at the given angle, offset pixels in from the radius; size is the marker's
	 * diameter or length.
	 */
	private void drawTick(Graphics graphics, int offset, double angle, int size) {
		Color color = getTickColor(0);
		if (color == null) {
			color = getDefaultColor();
		}

		double radians = angle * 0.017453292519943295D;
		graphics.setColor(color);

		if (getMarkerType() == MARKER_CIRCLE) {
			int x = center.x + (int) ((radius - offset) * Math.cos(radians)) - 1;
			int y = center.y - (int) ((radius - offset) * Math.sin(radians));
			graphics.fillArc(x - size / 2, y - size / 2, size, size, 0, 360);
		} else if (getMarkerType() == MARKER_THIN_LINE) {
			int x = center.x + (int) ((radius - offset - size) * Math.cos(radians));
			int y = center.y - (int) ((radius - offset - size) * Math.sin(radians));
			int x2 = center.x + (int) ((radius - offset) * Math.cos(radians));
			int y2 = center.y - (int) ((radius - offset) * Math.sin(radians));
			((Graphics2D) graphics).setStroke(new BasicStroke(1.0F));
			graphics.drawLine(x, y, x2, y2);
		} else if (getMarkerType() == MARKER_THICK_LINE) {
			int x = center.x + (int) ((radius - offset - size) * Math.cos(radians));
			int y = center.y - (int) ((radius - offset - size) * Math.sin(radians));
			int x2 = center.x + (int) ((radius - offset) * Math.cos(radians));
			int y2 = center.y - (int) ((radius - offset) * Math.sin(radians));
			((Graphics2D) graphics).setStroke(new BasicStroke(2.0F));
			graphics.drawLine(x, y, x2, y2);
		} else if (getMarkerType() == 3) {
			int x = center.x + (int) Math.round((radius - offset - size) * Math.cos(radians));
			int y = center.y - (int) Math.round((radius - offset - size) * Math.sin(radians));
			double half = radius - offset - size / 2;
			double dist = Math.sqrt(half * half + size / 4 * (size / 4));
			double spread = Math.acos(half / dist);
			double a1 = radians + spread;
			double a2 = radians - spread;
			int x2 = center.x + (int) Math.round(dist * Math.cos(a1));
			int y2 = center.y - (int) Math.round(dist * Math.sin(a1));
			int x3 = center.x + (int) Math.round((radius - offset) * Math.cos(radians));
			int y3 = center.y - (int) Math.round((radius - offset) * Math.sin(radians));
			int x4 = center.x + (int) Math.round(dist * Math.cos(a2));
			int y4 = center.y - (int) Math.round(dist * Math.sin(a2));
			int[] xs = { x, x2, x3, x4 };
			int[] ys = { y, y2, y3, y4 };
			graphics.fillPolygon(new Polygon(xs, ys, 4));
		}
	}

	/**
	 * Bands start 17 pixels inside the rings and, when outside labels are shown, move further in
	 * by the wider min or max label plus 5, measured from the plain double text of the values.
	 */
	private void drawBands(Graphics graphics, int x, int y, int diameter) {
		int bandInset = ringInset + 17;

		// Outside labels take room between the ring and the bands.
		if (showValues && labelMode == LABEL_OUTSIDE) {
			String prefix = getProperty("rangeLabelPrefix");
			if (prefix == null) {
				prefix = "";
			}
			String postfix = getProperty("rangeLabelPostfix");
			if (postfix == null) {
				postfix = "";
			}
			FontMetrics fontMetrics = getFontMetrics(getNamedFont("rangeLabelFont"));
			bandInset += Math.max(fontMetrics.stringWidth(prefix + minValue + postfix),
					fontMetrics.stringWidth(prefix + maxValue + postfix)) + 5;
		}

		graphics.setClip(0, 0, 32767, 32767);

		// Each band is a sector from its start value's angle to its end value's angle; the inner
		// face drawn next covers its center and leaves a 16-pixel arc.
		for (int k = 0; k < arcBands.length; k++) {
			double[] band = arcBands[k];
			int startDeg = valueToAngle(band[0]);
			int sweep = valueToAngle(band[1]) - startDeg;
			graphics.setColor(getBandColor(k));
			graphics.fillArc(x + bandInset, y + bandInset, diameter - bandInset * 2, diameter - bandInset * 2,
					startDeg, sweep);
		}

		// The cover is 2 pixels larger than the band inset, so it overlaps the band edge by one
		// pixel on each side.
		bandInset += 16;
		int startDeg = 270 - getEffectiveStartAngle();
		int endDeg = 270 - getEffectiveEndAngle();
		Dimension size = getSize();

		if (getGradientColor() != null) {
			GradientPaint paint = new GradientPaint(0.0F, 0.0F, getBackground(), 0.0F, size.height,
					getGradientColor());
			((Graphics2D) graphics).setPaint(paint);
		} else {
			graphics.setColor(getBackground());
		}

		Color innerFill = getInnerColor();
		Color innerGradient = getInnerGradientColor();
		graphics.setColor(innerFill);

		if (innerGradient != null) {
			GradientPaint paint = new GradientPaint(0.0F, y + ringInset, innerGradient, 0.0F, y + diameter - ringInset,
					innerFill);
			((Graphics2D) graphics).setPaint(paint);
		} else {
			graphics.setColor(getInnerColor());
		}

		if (Math.abs(getEffectiveStartAngle() - getEffectiveEndAngle()) <= 180) {
			if (startDeg > endDeg) {
				graphics.fillArc(x + bandInset - 1, y + bandInset - 1, diameter - bandInset * 2 + 2,
						diameter - bandInset * 2 + 2, startDeg, endDeg - startDeg);
			} else {
				graphics.fillArc(x + bandInset - 1, y + bandInset - 1, diameter - bandInset * 2 + 2,
						diameter - bandInset * 2 + 2, startDeg, endDeg - startDeg);
			}
		} else {
			graphics.fillArc(x + bandInset - 1, y + bandInset - 1, diameter - bandInset * 2 + 2,
					diameter - bandInset * 2 + 2, startDeg, endDeg - startDeg);
		}

		graphics.setClip(savedClip);
	}

	/**
	 * Fills the whole sector inside the rings with the shadow color, then covers all but a band
	 * about 16 pixels wide with the background and then the inner face.
	 */
	private void drawShadow(Graphics graphics, int x, int y, int diameter) {
		if (shadowColor != null) {
			int startDeg = 270 - getEffectiveStartAngle();
			int endDeg = 270 - getEffectiveEndAngle();
			int innerSize = diameter - ringInset * 2;
			graphics.setColor(shadowColor);

			if (startDeg > endDeg) {
				graphics.fillArc(x + ringInset, y + ringInset, innerSize, innerSize, startDeg, endDeg - startDeg);
			} else {
				graphics.fillArc(x + ringInset, y + ringInset, innerSize, innerSize, startDeg, endDeg - startDeg);
			}

			Dimension size = getSize();
			if (getGradientColor() != null) {
				GradientPaint paint = new GradientPaint(0.0F, 0.0F, getBackground(), 0.0F, size.height,
						getGradientColor());
				((Graphics2D) graphics).setPaint(paint);
			} else {
				graphics.setColor(getBackground());
			}

			graphics.fillArc(x + ringInset + 16, y + ringInset + 16, innerSize - 32, innerSize - 32, startDeg,
					endDeg - startDeg);

			Color innerFill = getInnerColor();
			Color innerGradient = getInnerGradientColor();
			graphics.setColor(innerFill);

			if (innerGradient != null) {
				GradientPaint paint = new GradientPaint(0.0F, y + ringInset, innerGradient, 0.0F, y + diameter - ringInset,
						innerFill);
				((Graphics2D) graphics).setPaint(paint);
			} else {
				graphics.setColor(getInnerColor());
			}

			if (Math.abs(getEffectiveStartAngle() - getEffectiveEndAngle()) <= 180) {
				if (startDeg > endDeg) {
					graphics.fillArc(x + ringInset + 16, y + ringInset + 16, innerSize - 32, innerSize - 32, startDeg,
							endDeg - startDeg);
				} else {
					graphics.fillArc(x + ringInset + 16, y + ringInset + 16, innerSize - 32, innerSize - 32, startDeg,
							endDeg - startDeg);
				}
			} else {
				graphics.fillArc(x + ringInset + 15, y + ringInset + 15, innerSize - 30, innerSize - 30, startDeg,
						endDeg - startDeg);
			}
		}
	}

	/**
	 * Starts from a point offset plus 15 pixels inside the radius, then shifts the text by its
	 * size in 45-degree sectors so it sits clear of the ticks.
	 */
	private Point computeLabelPosition(int offset, int textWidth, int textHeight, double angle) {
		double radians = angle * 0.017453292519943295D;
		int x = center.x + (int) ((radius - (offset + 15)) * Math.cos(radians)) - 1;
		int y = center.y - (int) ((radius - (offset + 15)) * Math.sin(radians));
		double normalized = (angle + 360.0D) % 360.0D;

		// LABEL_OUTSIDE moves the text toward the center: at 0 degrees, on the right, it shifts
		// left by the full width and down by half the height.
		if (labelMode == LABEL_OUTSIDE) {
			if (normalized > 247.5D && normalized <= 292.5D) {
				x -= textWidth / 2;
			} else if (normalized > 157.5D && normalized <= 202.5D) {
				y += textHeight / 2;
			} else if (normalized > 112.5D && normalized <= 157.5D) {
				y += textHeight;
			} else if (normalized > 67.5D && normalized <= 112.5D) {
				y += textHeight;
				x -= textWidth / 2;
			} else if ((normalized > 22.5D && normalized <= 67.5D)) {
				x -= textWidth;
				y += textHeight;
			} else if ((normalized > -22.5D && normalized <= 22.5D) || (normalized > 337.5D && normalized <= 382.5D)) {
				x -= textWidth;
				y += textHeight / 2;
			} else if ((normalized > -67.5D && normalized <= -22.5D) || (normalized > 292.5D && normalized <= 337.5D)) {
				x -= textWidth;
			} else if (normalized > -112.5D && normalized <= -67.5D) {
				x -= textWidth / 2;
			}
		} else if (labelMode == LABEL_INSIDE) {
			// LABEL_INSIDE anchors 5 pixels beyond the radius, outside the dial, and shifts the
			// text away from it.
			x = center.x + (int) ((radius + 5) * Math.cos(radians)) - 1;
			y = center.y - (int) ((radius + 5) * Math.sin(radians)) + textHeight / 2;

			if (normalized > 247.5D && normalized <= 292.5D) {
				x -= textWidth / 2;
				y += textHeight / 2;
			} else if (normalized > 202.5D && normalized <= 247.5D) {
				x -= textWidth;
			} else if (normalized > 157.5D && normalized <= 202.5D) {
				x -= textWidth;
			} else if (normalized > 112.5D && normalized <= 157.5D) {
				x -= textWidth;
			} else if (normalized > 67.5D && normalized <= 112.5D) {
				x -= textWidth / 2;
				y -= textHeight / 2;
			} else if (normalized > -112.5D && normalized <= -67.5D) {
				x -= textWidth / 2;
				y += textHeight / 2;
			}
		} else if (labelMode == LABEL_CENTER) {
			// LABEL_CENTER centers the text half a ring width inside the radius.
			x = center.x + (int) ((radius - ringInset / 2) * Math.cos(radians)) - textWidth / 2;
			y = center.y - (int) ((radius - ringInset / 2) * Math.sin(radians)) + textHeight / 2;
		}

		return new Point(x, y);
	}

	/**
	 * Each pointer is a triangle with its base across the center and its tip along the value's
	 * angle: a 200-pixel dial with no rings gets a hub radius of 8, base corners about 2.7 pixels
	 * off the center and a length of 85.
	 */
	private void drawPointers(Graphics graphics, int diameter) {
		graphics.setClip(0, 0, 32767, 32767);
		int hubRadius = diameter / 25;
		int length = (diameter - ringInset) / 2 - 15;

		for (int k = 0; k < values.length; k++) {
			float scaledLength = length * getPointerScale(k);
			double value = values[k];

			// NaN values are skipped, so their shapes are left unchanged.
			if (!new Double(value).isNaN()) {
				double radians = valueToAngle(value) * 0.017453292519943295D;
				int x1 = (int) (center.x + Math.sin(radians) * hubRadius / 3.0D);
				int y1 = (int) (center.y + Math.cos(radians) * hubRadius / 3.0D);
				int x2 = (int) (center.x - Math.sin(radians) * hubRadius / 3.0D);
				int y2 = (int) (center.y - Math.cos(radians) * hubRadius / 3.0D);
				int tipX = center.x + (int) (scaledLength * Math.cos(radians));
				int tipY = center.y - (int) (scaledLength * Math.sin(radians));
				int[] xs = { x1, x2, tipX };
				int[] ys = { y1, y2, tipY };
				Polygon polygon = new Polygon(xs, ys, 3);
				polygon.ypoints[0]--;
				polygon.ypoints[2]--;
				polygon.xpoints[0]--;
				polygon.xpoints[2]--;

				if (highlightedPointers[k]) {
					graphics.setColor(getPointerColor(k).darker());
				} else {
					graphics.setColor(getPointerColor(k));
				}

				graphics.fillPolygon(polygon);
				// Stores the polygon so that mouse hit testing matches what was drawn.
				pointerShapes[k] = polygon;
			}
		}

		// The gray hub, one pixel smaller, is drawn last so that it covers the pointers' bases.
		hubRadius--;
		graphics.setColor(Color.lightGray);
		graphics.fillArc(center.x - hubRadius, center.y - hubRadius, hubRadius * 2, hubRadius * 2, 0, 360);
		graphics.setClip(savedClip);
	}

	/**
	 * Repeats the wrap rules of layoutChart and steps by the widths and heights it found, so items
	 * land where their space was reserved.
	 */
	protected void drawLegend(Graphics graphics, LegendSettings settings, Rectangle rectangle, String[] labels) {
		if (graphics != null && rectangle != null && labels != null) {
			// The hit rectangles are rebuilt only when the label count changes; drawLegendItem
			// overwrites their contents.
			if (legendItemBounds == null || legendItemBounds.length != labels.length) {
				legendItemBounds = new Rectangle[labels.length];
				for (int k = 0; k < legendItemBounds.length; k++) {
					legendItemBounds[k] = new Rectangle();
				}
			}

			FontMetrics fontMetrics = getFontMetrics(getNamedFont("legendFont"));
			int nonEmpty = 0;
			for (int k = 0; k < labels.length; k++) {
				nonEmpty += labels[k] != null && !labels[k].equals("") ? 1 : 0;
			}
			int slots = Math.max(nonEmpty, values.length);
			int columns = settings.getSpacing();
			int alignment = settings.getPosition();
			int remainder = 0;
			int rows;

			if (columns == 0) {
				if (alignment != LEGEND_RIGHT && alignment != LEGEND_LEFT) {
					columns = slots;
					rows = 1;
				} else {
					columns = 1;
					rows = slots;
				}
			} else {
				rows = slots / columns;
				remainder = slots % columns;
				if (remainder > 0) {
					rows++;
				}
			}

			graphics.setFont(getNamedFont("legendFont"));
			int x = legendBounds.x;
			int y = legendBounds.y + 1;
			int row = 0;
			int column = 0;
			int count = labels.length;

			for (int k = 0; k < count; k++) {
				int index = k;
				if (settings.isDrawBox()) {
					index = count - k - 1;
				}

				if (labels[index] != null && !labels[index].equals("")) {
					if (row == rows || (row == rows - 1 && column >= remainder && remainder > 0)) {
						if (legendColumnWidths != null && column < legendColumnWidths.length) {
							x += legendColumnWidths[column];
						}
						y = legendBounds.y + 1;
						row = 0;
						if (column >= columns - 1) {
							break;
						}
						column++;
					}

					((Graphics2D) graphics).setStroke(new BasicStroke(1.0F));
					drawLegendItem(graphics, settings, index, x, y, labels[index], fontMetrics);
					if (legendRowHeights != null) {
						y += legendRowHeights[row];
					}
					row++;
				}
			}

			graphics.setClip(0, 0, 32767, 32767);
		}
	}

	/**
	 * A legend label that names a registered image is drawn as that image; otherwise a 6-pixel
	 * square in the legend color, or the pointer color, with a black outline.
	 */
	protected void drawLegendItem(Graphics graphics, LegendSettings settings, int index, int x, int y, String label,
			FontMetrics metrics) {
		int swatch = 6;
		String imageName = settings.getLabel(index);
		Dimension imageSize = getImageSize(imageName);
		imageSize.height = imageSize.height > 0 ? imageSize.height : swatch;
		imageSize.width = imageSize.width > 0 ? imageSize.width : swatch;
		int swatchY = y + 3;

		Dimension rawImageSize = getImageSize(imageName);
		if (imageName != null && rawImageSize.height > 0 && rawImageSize.width > 0) {
			Image image = getNamedImage(imageName);
			if (image != null) {
				graphics.drawImage(image, x, swatchY, this);
			}
		} else {
			Color color = getLegendColor(index);
			if (color == null && index < pointerColors.length) {
				color = pointerColors[index];
			}
			if (color == null) {
				graphics.setColor(getInnerColor());
			}
			graphics.setColor(color);
			graphics.fillRect(x, swatchY, swatch, swatch);
			graphics.setColor(Color.black);
			graphics.drawRect(x, swatchY, swatch, swatch);
		}

		graphics.setColor(getForeground());
		// A per-item color from the legend settings overrides the foreground for the text.
		Color textColor = settings.getAltColor(index);
		if (textColor != null) {
			graphics.setColor(textColor);
		}

		Dimension textSize = measureText(label, metrics);
		int iconHeight = imageSize.height > 0 ? imageSize.height : 6;
		// When the icon is shorter than the text body, the text moves up by its descent plus one
		// pixel to line up with the icon.
		int textY = y + metrics.getMaxAscent() + 3
				- (iconHeight < metrics.getMaxAscent() - metrics.getDescent() ? metrics.getDescent() + 1 : 0);
		int textX = x + imageSize.width + 6;
		drawText(graphics, label, textX, textY, textSize, -1, 0, false);

		// Remember the item area for hit testing.
		Rectangle bounds = legendItemBounds[index];
		bounds.x = x - 3;
		bounds.y = iconHeight < metrics.getMaxAscent() - metrics.getDescent() ? swatchY - 4 : swatchY - 3;
		bounds.width = textSize.width + textX - x + 6;
		bounds.height = Math.max(imageSize.height + 5, textSize.height + 2);
		bounds.height = Math.max(bounds.height, swatch + 6);

		if (index >= 0 && index < highlightedPointers.length && highlightedPointers[index]) {
			graphics.setColor(getForeground());
			graphics.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}
	}

	/**
	 * Only mode 0 draws. Lines split on newline are drawn one below another, each moving down by
	 * the maximum ascent plus one.
	 */
	protected void drawText(Graphics graphics, String text, int x, int y, Dimension dimension, int alignment,
			int mode, boolean underline) {
		FontMetrics fontMetrics = graphics.getFontMetrics();
		if (text != null && mode == 0) {
			String[] lines = Chart.split(text, "\n");
			for (int k = 0; lines != null && k < lines.length; k++) {
				if (lines[k] != null && !lines[k].equals("\n")) {
					int lineX = x;
					int lineY = y;
					if (alignment != -1) {
						if (alignment == 1) {
							lineX = x + dimension.width - fontMetrics.stringWidth(lines[k]);
						} else {
							lineX = x + dimension.width / 2 - fontMetrics.stringWidth(lines[k]) / 2;
						}
					}
					graphics.drawString(lines[k], lineX, lineY);
					if (underline) {
						graphics.drawLine(lineX, lineY + 1, lineX + fontMetrics.stringWidth(lines[k]) - 2, lineY + 1);
					}
				}
				y += fontMetrics.getMaxAscent() + 1;
			}
		}
	}

	/**
	 * Clamps the box inside the component with a 3-pixel margin, fills it with a fixed light color
	 * and outlines it in the given color.
	 */
	void drawLabelBox(Graphics graphics, String text, int x, int y, Dimension dimension, Color color,
			FontMetrics metrics) {
		Dimension size = getSize();
		int boxX = Math.min(Math.max(x, 3), size.width - dimension.width - 3);
		int boxY = Math.min(Math.max(y, metrics.getAscent()), size.height - dimension.height + metrics.getAscent() - 1);
		int height = metrics.getHeight();
		int descent = metrics.getDescent();
		graphics.setColor(new Color(255, 255, 231));
		graphics.fillRect(boxX - 2, boxY - height + descent * 2 - 1, dimension.width + 5, dimension.height);
		graphics.setColor(color);
		graphics.drawRect(boxX - 3, boxY - height + descent * 2 - 2, dimension.width + 5, dimension.height + 1);
		drawText(graphics, text, boxX, boxY, dimension, 0, 0, false);
	}

	// Maps a value to its angle in degrees between the effective start and end angles.
	private int valueToAngle(double value) {
		// With 0 to 100 over 0 to 360 degrees, 0 maps to 270 (straight down), 50 to 90 (straight
		// up) and 100 to -90.
		double fraction = (value - minValue) / (maxValue - minValue);
		return 270 - (int) ((getEffectiveEndAngle() - getEffectiveStartAngle()) * fraction + getEffectiveStartAngle());
	}

	/**
	 * Checks legend items first, then pointer polygons, and returns the first index hit; nothing
	 * is hit while the legend is hidden.
	 */
	public int getLegendIndexAt(Point point, LegendSettings settings) {
		if (legendItemBounds != null && settings.isDrawBorder()) {
			for (int k = 0; k < legendItemBounds.length; k++) {
				if (legendItemBounds[k] != null && legendItemBounds[k].contains(point)) {
					return k;
				}
			}
			for (int k = 0; k < pointerShapes.length; k++) {
				if (pointerShapes[k] != null && pointerShapes[k].contains(point)) {
					return k;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Looks up BufferedImage through reflection once and builds an RGB image with it; when that
	 * fails it falls back to the component's own createImage.
	 */
	@Override
	public Image createImage(int width, int height) {
		if (!System.getProperty("java.version").startsWith("1.1")) {
			if (!bufferedImageChecked) {
				try {
					bufferedImageClass = Class.forName("java.awt.image.BufferedImage");
					Class[] parameterTypes = { int.class, int.class, int.class };
					bufferedImageConstructor = bufferedImageClass.getConstructor(parameterTypes);
					bufferedImageType = bufferedImageClass.getField("TYPE_INT_RGB").getInt(null);
				} catch (ClassNotFoundException e) {
				} catch (NoSuchMethodException e) {
					bufferedImageClass = null;
				} catch (NoSuchFieldException | IllegalAccessException e) {
				}
				bufferedImageChecked = true;
			}
		} else {
			bufferedImageChecked = true;
		}

		// Sizes are clamped to at least 1 because images cannot be zero-sized.
		int safeWidth = Math.max(1, width);
		int safeHeight = Math.max(1, height);
		Image image = null;

		if (bufferedImageClass != null) {
			try {
				Object[] args = { new Integer(safeWidth), new Integer(safeHeight), new Integer(bufferedImageType) };
				image = (Image) bufferedImageConstructor.newInstance(args);
			} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
			}
		}

		if (image == null) {
			image = super.createImage(safeWidth, safeHeight);
			// A component without a native peer returns null here, so a hidden frame is attached
			// just long enough to create the image.
			if (image == null) {
				if (offscreenFrame == null) {
					offscreenFrame = new Frame();
				}
				offscreenFrame.addNotify();
				image = offscreenFrame.createImage(safeWidth, safeHeight);
				offscreenFrame.removeNotify();
			}
		}

		return image;
	}

	/**
	 * Switches antialiasing on through reflection, which does the same as a direct
	 * setRenderingHint call; any lookup or call failure is ignored and drawing continues without
	 * it.
	 */
	void enableAntialiasing(Graphics graphics) {
		try {
			Class graphicsClass = Class.forName("java.awt.Graphics2D");
			Class hintsClass = Class.forName("java.awt.RenderingHints");
			Class keyClass = Class.forName("java.awt.RenderingHints$Key");
			Class objectClass = Class.forName("java.lang.Object");
			Method method = graphicsClass.getMethod("setRenderingHint", keyClass, objectClass);
			Field keyField = hintsClass.getField("KEY_ANTIALIASING");
			Field valueField = hintsClass.getField("VALUE_ANTIALIAS_ON");
			method.invoke(graphics, keyField.get(null), valueField.get(null));
		} catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException
				| InvocationTargetException e) {
		}
	}

	/**
	 * Clears the hover index, then sets it to whatever legend item or pointer lies under the
	 * point.
	 */
	protected int updateHoveredIndex(Point point) {
		if (point == null) {
			return -1;
		}

		hoveredIndex = -1;
		int index = getLegendIndexAt(point, legend);
		if (index >= 0) {
			hoveredIndex = index;
			return index;
		}
		return -1;
	}

	public static String getVersion() {
		return "4.1.3";
	}

	/**
	 * Records the mouse position, handles presses and moves, then passes every event on to the
	 * superclass so listeners still receive it.
	 */
	@Override
	protected void processEvent(AWTEvent event) {
		int x = 0;
		int y = 0;

		if (event instanceof MouseEvent) {
			mousePosition.x = x = ((MouseEvent) event).getX();
			mousePosition.y = y = ((MouseEvent) event).getY();
		}

		switch (event.getID()) {
		case MouseEvent.MOUSE_PRESSED: {
			Dimension size = getSize();
			int hit = updateHoveredIndex(mousePosition);
			// Clears every highlight and marks only the item hit by the press, if there is one.
			for (int k = 0; k < highlightedPointers.length; k++) {
				highlightedPointers[k] = false;
				if (hit >= 0 && hit < highlightedPointers.length) {
					highlightedPointers[hit] = true;
				}
			}

			// A click in the bottom-left corner toggles the info display.
			if (watermark.infoVisible) {
				watermark.infoVisible = false;
			} else if (x > 0 && x < 11 && y > size.height - 11 && y < size.height) {
				watermark.infoVisible = true;
			}
			repaint();
			break;
		}
		case MouseEvent.MOUSE_MOVED:
			if (isInteractive()) {
				int previousHovered = hoveredIndex;
				updateHoveredIndex(mousePosition);

				double dx = x - center.x;
				double dy = y - center.y;
				double distance = Math.sqrt(dx * dx + dy * dy);
				// Screen y grows downward, so the angle is negated below the center; at the exact
				// center the distance is zero and the angle is NaN, which fails every check that
				// follows.
				double angle = Math.acos(dx / distance);
				if (dy > 0.0D) {
					angle = -angle;
				}

				// Show the value under the mouse when it is near the tick ring.
				if (distance > radius - ringInset - 7 - 5 && distance < radius - ringInset - 7 + 5) {
					int startDeg = 270 - getEffectiveStartAngle();
					int endDeg = 270 - getEffectiveEndAngle();
					double degrees = angle * 180.0D / 3.141592653589793D;
					// Moves angles below -90 up by 360 so they fall in -90 to 270, the same range
					// as the default span from 270 down to -90.
					if (degrees < -90.0D) {
						degrees += 360.0D;
					}
					if (degrees <= startDeg && degrees >= endDeg) {
						dragAngle = degrees;
						repaint();
						break;
					}
				}

				// Leaving the ring clears an active drag label and repaints once.
				if (dragAngle != Double.MIN_VALUE) {
					dragAngle = Double.MIN_VALUE;
					repaint();
					break;
				}

				if (previousHovered != hoveredIndex) {
					repaint();
				}
			}
			break;
		default:
			break;
		}

		super.processEvent(event);
	}

	/**
	 * Single lines measure the text width plus 2 by the maximum ascent plus 2; multi-line text
	 * takes the widest line plus 2 and the ascent plus 1 per line plus 1, so two lines at ascent
	 * 10 are 23 pixels high.
	 */
	private Dimension measureText(String text, FontMetrics metrics) {
		if (text != null && metrics != null) {
			Dimension dimension = new Dimension(0, 0);
			if (text.indexOf("\n") == -1) {
				dimension.width = metrics.stringWidth(text) + 2;
				dimension.height = metrics.getMaxAscent() + 2;
			} else {
				String[] lines = Chart.split(text, "\n");
				for (int k = 0; lines != null && k < lines.length; k++) {
					dimension.height += metrics.getMaxAscent() + 1;
					if (lines[k] != null) {
						dimension.width = Math.max(dimension.width, metrics.stringWidth(lines[k]) + 2);
					}
				}
				dimension.height++;
			}
			dimension.height = Math.max(dimension.height, metrics.getMaxAscent());
			if (dimension != null) {
				return dimension;
			}
			return new Dimension(0, 0);
		}
		return new Dimension(0, 0);
	}

	/**
	 * Image sizes can read -1 while loading; callers treat anything not above zero as no image and
	 * fall back to a 6-pixel swatch.
	 */
	protected Dimension getImageSize(String name) {
		Dimension dimension = new Dimension(0, 0);
		if (name != null) {
			Image image = getNamedImage(name);
			if (image != null) {
				dimension.width = image.getWidth(this);
				dimension.height = image.getHeight(this);
			}
		}
		return dimension;
	}

	public void setSeparatorColor(Color separatorColor) {
		this.separatorColor = separatorColor;
	}

	public Color getSeparatorColor() {
		return separatorColor;
	}

	/**
	 * Read by drawPie on each paint; the setter does not repaint.
	 */
	public void setCenterPosition(int centerPosition) {
		this.centerPosition = centerPosition;
	}

	public int getCenterPosition() {
		return centerPosition;
	}

	/**
	 * When null, hover labels use the pointer color, and drag labels use the tick color or the
	 * default color.
	 */
	public void setRangeLabelColor(Color rangeLabelColor) {
		this.rangeLabelColor = rangeLabelColor;
	}

	public Color getRangeLabelColor() {
		return rangeLabelColor;
	}
}
