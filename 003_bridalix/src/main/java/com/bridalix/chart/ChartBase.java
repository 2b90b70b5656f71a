/*
 * Holds the settings that the chart subclasses and their drawing helpers read back while painting.
 * Most settings go into the props table through put(), which deletes on null and then calls
 * changed(). Those settings are read back with typed getters that return a default when the key is
 * missing or holds the wrong type. Fonts and texts sit in tables keyed by lower-cased names,
 * images by exact name. Custom labels are spread over parallel tables keyed by label name, with
 * labelKeys keeping their order. Painting to an image temporarily resizes the component, calls
 * paint, and restores the old size, so no screen is needed.
 */
package com.bridalix.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Base of the chart components: the sample charts (Chart: bar, line, pie) and the plotter
 * (plot.ChartCanvas). It holds what the drawing helpers (BaseChart and its renderers, TextRenderer,
 * Legend, RangeAxis, Axis) ask their host for: fonts, images, texts, colors, insets, custom labels
 * and flags. Settings without a field of their own are kept in a property table. Images are drawn
 * off screen into BufferedImages, so charts also draw without a display.
 */
public abstract class ChartBase extends Component {

	/** Version of this chart implementation. */
	private static final String VERSION = "1.0";

	/** Scratch graphics for font metrics when there is no screen. */
	private static final Graphics2D metricsGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();

	/**
	 * Last fallback of lookupFont, used when no named font and no component font are set.
	 * getFontMetrics also uses it when it is passed null.
	 */
	protected static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 11);

	/**
	 * Starts empty. Nothing in this class reads or writes it afterwards.
	 */
	protected String chartType = "";

	// Repaint state flags; every drawing into an image draws the whole chart.
	protected boolean dirty = true;
	/**
	 * Nothing in this class sets or reads these flags or the fields down to previousCursor; only
	 * dirty is set here, by changed().
	 */
	protected boolean layoutChanged;
	protected boolean imageChanged;
	protected boolean sizeChanged;
	protected boolean repaintAll;
	protected boolean titleFlag;
	protected boolean chartPressed;
	protected boolean showUndefined;
	protected boolean[] seriesPressed = new boolean[0];
	protected boolean[] selectedLegends = new boolean[0];
	protected Point dragging;
	protected Cursor currentCursor;
	protected Cursor previousCursor;
	/**
	 * Time in milliseconds of the latest changed() call, which hasPendingUpdate compares against.
	 */
	private long lastUpdate;
	/**
	 * Read only by refresh(). When it is off, refresh() marks the chart changed but does not call
	 * repaint().
	 */
	private boolean repaintEnabled = true;

	/** Cache of text sizes used by TextRenderer. */
	protected Hashtable textSizeCache = new Hashtable();

	// Custom labels: name -> text, position (absolute pixels or relative 0..1), link, color
	protected String[] labelKeys = new String[0];
	/**
	 * Each of the following tables is keyed by the label name. labelKeys is rebuilt alongside them
	 * by setLabel.
	 */
	protected Hashtable labelTexts = new Hashtable();
	protected Hashtable labelX = new Hashtable();
	protected Hashtable labelY = new Hashtable();
	protected Hashtable labelRows = new Hashtable();
	protected Hashtable labelCols = new Hashtable();
	protected Hashtable labelLinks = new Hashtable();
	private Hashtable labelColors = new Hashtable();
	private Hashtable labelAngles = new Hashtable();
	private Hashtable labelSizes = new Hashtable();

	/** Draws series markers in the legend for charts that have them. */
	protected BaseChart markerRenderer;

	// Drawing helpers: the primary axis, the graph painter, the legend and its settings, the plot painter
	protected Axis axis;
	/**
	 * The getters at the end return these helper fields under crossed names: getGrid returns
	 * legendModel, getLegend returns model, getAxes returns interaction.
	 */
	protected RangeAxis model;
	protected Legend interaction;
	protected LegendSettings legendModel;
	protected BaseChart painter;

	/**
	 * Neither vector is read by the settings code in this class. itemListeners is changed only
	 * under the instance lock in addItemListener and removeItemListener.
	 */
	protected Vector childCharts = new Vector();
	private Vector itemListeners = new Vector();

	/**
	 * Backing store for put/get. Indexed entries live under "key#index", and "key#-1" serves as
	 * the default for every index.
	 */
	private Hashtable props = new Hashtable();
	private Hashtable fonts = new Hashtable();
	private Hashtable images = new Hashtable();
	private Hashtable texts = new Hashtable();
	/**
	 * A negative side means unset, and getPlotBounds then uses 10 pixels for that side. All four
	 * sides start out unset.
	 */
	private Insets margins = new Insets(-1, -1, -1, -1);
	/**
	 * Stored in the order left, right, top, bottom, which is the index order that getInset uses.
	 */
	private double[] overlayInsets = new double[4];
	/**
	 * Created lazily in formatNumber and cleared by setLocale, so the next call rebuilds it for
	 * the new locale.
	 */
	private NumberFormat numberFormat;

	public static String getVersion() {
		return VERSION;
	}

	// ---------------------------------------------------------------- settings table

	/** Stores a setting (null removes it) and marks the chart for redrawing. */
	protected void put(String key, Object value) {
		// Null means remove, so a lookup after put(key, null) returns the getter's default again.
		if (value == null)
			props.remove(key);
		else
			props.put(key, value);
		// Every stored setting marks the chart dirty and stamps lastUpdate, so any pending redraw
		// sees the new value.
		changed();
	}

	/**
	 * Builds the indexed key. For example, put("seriesColor", 2, c) stores the color under
	 * "seriesColor#2".
	 */
	protected void put(String key, int index, Object value) {
		put(key + "#" + index, value);
	}

	protected Object get(String key) {
		return props.get(key);
	}

	protected Object get(String key, int index) {
		// The specific index is looked up first. The "#-1" entry acts as a setting for all indices
		// that have no value of their own.
		Object o = props.get(key + "#" + index);
		// For example, if only "seriesImage#-1" is set, then get("seriesImage", 5) returns that
		// shared value.
		return o != null ? o : props.get(key + "#-1");
	}

	/**
	 * This and the following typed getters never throw on a wrong type. A value of another class
	 * yields the default, or null.
	 */
	protected boolean flag(String key, boolean def) {
		Object o = props.get(key);
		return o instanceof Boolean ? ((Boolean) o).booleanValue() : def;
	}

	protected int num(String key, int def) {
		Object o = props.get(key);
		return o instanceof Number ? ((Number) o).intValue() : def;
	}

	protected double dbl(String key, double def) {
		Object o = props.get(key);
		return o instanceof Number ? ((Number) o).doubleValue() : def;
	}

	protected Color color(String key) {
		Object o = props.get(key);
		return o instanceof Color ? (Color) o : null;
	}

	protected String text(String key) {
		Object o = props.get(key);
		return o != null ? o.toString() : null;
	}

	/** Marks the chart changed and repaints it when repainting is on. */
	protected void changed() {
		// changed() sets only these two fields. The repaint itself is requested by refresh().
		dirty = true;
		lastUpdate = System.currentTimeMillis();
	}

	/**
	 * Strictly greater, so a caller that stores the current time after drawing sees no pending
	 * update until a later changed() call.
	 */
	protected boolean hasPendingUpdate(long since) {
		return lastUpdate > since;
	}

	/**
	 * Kept in props under a "property." prefix so that these entries cannot clash with internal
	 * setting keys.
	 */
	public void setProperty(String key, String value) {
		put("property." + key, value);
	}

	public String getProperty(String key) {
		return text("property." + key);
	}

	/**
	 * Keys are lower-cased on both store and lookup, which makes them case-insensitive. Unlike
	 * put(), this does not call changed(), so new texts appear only on the next redraw triggered
	 * by something else.
	 */
	public void setTextProperty(String key, String value) {
		if (key == null)
			return;
		if (value == null)
			texts.remove(key.toLowerCase());
		else
			texts.put(key.toLowerCase(), value);
	}

	/** The text set for the key (any case) with setTextProperty, or null. */
	protected String textProperty(String key) {
		return key != null ? (String) texts.get(key.toLowerCase()) : null;
	}

	/** The text set for the key with setTextProperty, or the key itself. */
	protected String translate(String str) {
		Object t = textProperty(str);
		return t != null ? (String) t : str;
	}

	protected int getIntValue(String key) {
		return num(key, 0);
	}

	protected String getParameter(String name) {
		return text(name);
	}

	// ---------------------------------------------------------------- size, colors, fonts

	/** Number of data series, which the drawing helpers treat as the width of the data. */
	protected int getChartWidth() {
		return getSeriesCount();
	}

	/** Number of samples, which the drawing helpers treat as the height of the data. */
	protected int getChartHeight() {
		return getSampleCount();
	}

	public int getSeriesCount() {
		return 0;
	}

	public int getSeriesCount2() {
		return getSeriesCount();
	}

	public int getSampleCount() {
		return 0;
	}

	/**
	 * The AWT getter can return null when neither this component nor a parent has a background.
	 * White is used then, so drawing code never sets a null color. getForeground does the same
	 * with black.
	 */
	public Color getBackground() {
		Color c = super.getBackground();
		return c != null ? c : Color.white;
	}

	public Color getForeground() {
		Color c = super.getForeground();
		return c != null ? c : Color.black;
	}

	public void setBackgroundColorValue(Color c) {
		setBackground(c);
	}

	public Color getBackgroundColorValue() {
		return getBackground();
	}

	public void setForegroundColorValue(Color c) {
		setForeground(c);
	}

	public Color getForegroundColorValue() {
		return getForeground();
	}

	public void setPlotBackgroundColor(Color c) {
		put("plotBackground", c);
	}

	public void setSecondBackgroundColor(Color c) {
		put("secondBackground", c);
	}

	/** The second color of a background gradient, or null for a plain background. */
	protected Color getGradientColor() {
		return color("secondBackground");
	}

	public Color getInnerGradientColor() {
		return color("plotBackground");
	}

	protected Color getFrameColor() {
		return getForeground();
	}

	protected boolean isFrameVisible() {
		return flag("frameOn", false);
	}

	protected void paintFrame(Graphics g) {
		if (isFrameVisible()) {
			Dimension size = getSize();
			g.setColor(getFrameColor());
			// Width and height minus one keep the right and bottom edges of the frame inside the
			// component.
			g.drawRect(0, 0, size.width - 1, size.height - 1);
		}
	}

	public Color getSeriesColor(int series) {
		Color c = (Color) get("seriesColor", series);
		// Series without their own color, and without a "#-1" default, cycle through the palette.
		// Negative indices use their absolute value, so series -1 gets the same color as series 1.
		return c != null ? c : Chart.DEFAULT_COLORS[Math.abs(series) % Chart.DEFAULT_COLORS.length];
	}

	public Color getLegendColor(int index) {
		return getSeriesColor(index);
	}

	public void setLegendColors(Color[] colors) {
		put("legendColors", colors);
	}

	/** Sets the font for a name (any case), e.g. titleFont or legendFont. */
	public void setNamedFont(String name, Font font) {
		if (name == null)
			return;
		if (font == null)
			fonts.remove(name.toLowerCase());
		else
			fonts.put(name.toLowerCase(), font);
		// Cached text sizes were measured with the old fonts, so the cache is emptied before any
		// new measurement.
		textSizeCache.clear();
		changed();
	}

	/** The font set for the name (titleFont, legendFont, sampleLabelFont ...), else the component font. */
	public Font lookupFont(String name) {
		// Lookup order is the named font, then the component font, then DEFAULT_FONT, so this
		// method never returns null.
		Font f = name != null ? (Font) fonts.get(name.toLowerCase()) : null;
		if (f == null)
			f = super.getFont();
		return f != null ? f : DEFAULT_FONT;
	}

	public FontMetrics getFontMetrics(Font font) {
		// The scratch graphics is a single static object shared by every chart, so its use is
		// serialized. Metrics therefore come from an offscreen image, not from the screen device.
		synchronized (metricsGraphics) {
			return metricsGraphics.getFontMetrics(font != null ? font : DEFAULT_FONT);
		}
	}

	public int getTextAlignment() {
		// Returns -1 when no alignment has been stored.
		return num("multilineLabelAlignment", -1);
	}

	public int getLabelAlignment() {
		return getTextAlignment();
	}

	public String getLabelSeparator() {
		String s = text("complexLabelSeparator");
		return s != null ? s : ", ";
	}

	public void setAntialias(boolean on) {
		put("antialias", Boolean.valueOf(on));
	}

	protected boolean isAntialiased() {
		return flag("antialias", false);
	}

	protected boolean isAntialiasingEnabled() {
		return isAntialiased();
	}

	protected boolean isCacheDisabled() {
		return false;
	}

	public void setLocale(Locale locale) {
		super.setLocale(locale);
		// Drops the cached formatter so that the new locale's decimal symbols take effect on the
		// next format call.
		numberFormat = null;
	}

	public void setThousandsMode(int mode) {
		put("thousandsMode", new Integer(mode));
	}

	public int getThousandsMode() {
		return num("thousandsMode", 0);
	}

	public void setThousandsSeparator(String separator) {
		put("thousandsSeparator", separator);
	}

	public String getThousandsSeparator() {
		return text("thousandsSeparator");
	}

	/** Formats the number with the given count of decimals, grouped with the thousands separator if one is set. */
	public synchronized String formatNumber(double value, int decimals) {
		// The formatter is shared and its digits and grouping are reset on every call, which is
		// why the method is synchronized.
		if (numberFormat == null) {
			Locale locale = null;
			// Component.getLocale throws IllegalComponentStateException when neither the component
			// nor a parent has a locale. The catch turns that case into the default locale.
			try {
				locale = getLocale();
			} catch (Exception e) {
				// no parent and no locale: the default locale is used
			}
			numberFormat = NumberFormat.getNumberInstance(locale != null ? locale : Locale.getDefault());
		}
		// Negative decimal counts are treated as 0. Setting both the minimum and the maximum
		// forces exactly that many digits, so 2.5 with 2 decimals gives "2.50".
		decimals = Math.max(0, decimals);
		numberFormat.setMinimumFractionDigits(decimals);
		numberFormat.setMaximumFractionDigits(decimals);
		String sep = getThousandsSeparator();
		// An unset or empty separator turns grouping off completely, so 12345 prints as "12345".
		boolean grouped = sep != null && sep.length() > 0;
		numberFormat.setGroupingUsed(grouped);
		if (grouped && numberFormat instanceof DecimalFormat) {
			DecimalFormatSymbols symbols = ((DecimalFormat) numberFormat).getDecimalFormatSymbols();
			// Only the first character of the separator is used. With the separator " ", 1234567
			// with 0 decimals prints as "1 234 567".
			symbols.setGroupingSeparator(sep.charAt(0));
			((DecimalFormat) numberFormat).setDecimalFormatSymbols(symbols);
		}
		// Grouping stays switched on in the cached formatter only until the next call resets it.
		return numberFormat.format(value);
	}

	public String formatDecimals(double value, int decimals) {
		return formatNumber(value, decimals);
	}

	/** Text of a data value as the floating label shows it. */
	protected String formatValue(int series, int sample, int style, boolean withLabel, String format) {
		return "";
	}

	protected String formatLabel(int x, int y, int series, boolean showSeries, String format) {
		return formatValue(series, y, 0, showSeries, format);
	}

	// ---------------------------------------------------------------- title, legend, insets

	public void setTitle(String title) {
		put("title", title);
	}

	public String getTitle() {
		return text("title");
	}

	public void setTitleOn(boolean on) {
		put("titleOn", Boolean.valueOf(on));
	}

	public boolean isTitleOn() {
		return flag("titleOn", false);
	}

	public void setTitleVisible(boolean on) {
		setTitleOn(on);
	}

	public boolean isTitleVisible() {
		return isTitleOn();
	}

	public void setTitleBold(boolean bold) {
		put("titleBold", Boolean.valueOf(bold));
	}

	public boolean isTitleBold() {
		return flag("titleBold", false);
	}

	public void setFooter(String footer) {
		put("footer", footer);
	}

	public void setLegendOn(boolean on) {
		put("legendOn", Boolean.valueOf(on));
		// With no legend settings object present, only the flag is stored.
		if (getGrid() != null)
			getGrid().setDrawBorder(on);
	}

	public boolean isLegendOn() {
		return flag("legendOn", false);
	}

	protected boolean isLegendVisible() {
		return isLegendOn();
	}

	/**
	 * The position is stored only in the legend settings object. Without one, the call just marks
	 * the chart changed.
	 */
	public void setLegendPosition(int position) {
		if (getGrid() != null)
			getGrid().setPosition(position);
		changed();
	}

	public int getLegendPosition() {
		// Returns 1 when there is no legend settings object.
		return getGrid() != null ? getGrid().getPosition() : 1;
	}

	public void setLegendColumns(int columns) {
		if (getGrid() != null)
			getGrid().setSpacing(columns);
		changed();
	}

	public void setLegendLabels(String[] labels) {
		put("legendLabels", labels);
	}

	/** Labels of the legend items: those set, else the default ones. */
	public String[] getLegendLabels() {
		String[] labels = (String[]) get("legendLabels");
		// The stored array is returned as it is, without a copy. A caller that edits it changes
		// the stored labels.
		return labels != null ? labels : getDefaultLegendLabels();
	}

	protected String[] getDefaultLegendLabels() {
		// One label per series, built by getSeriesLabel. With zero series the result is an empty
		// array, never null.
		String[] labels = new String[getSeriesCount()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = getSeriesLabel(i);
		return labels;
	}

	public void setLegendImage(int index, String imageName) {
		if (getGrid() != null)
			getGrid().setLabel(index, imageName);
		changed();
	}

	public void setSeriesImage(int series, String imageName) {
		put("seriesImage", series, imageName);
	}

	public void setSeriesLabelVisible(int series, boolean visible) {
		put("seriesLabelVisible", series, Boolean.valueOf(visible));
	}

	public String getSeriesLabel(int series) {
		return "Series " + (series + 1);
	}

	public String getSeriesName(int series) {
		return getSeriesLabel(series);
	}

	public boolean isSeriesDisplayed(int series) {
		return true;
	}

	protected boolean isSeriesEmpty(int series) {
		return false;
	}

	protected boolean hasMarker(int series) {
		return false;
	}

	protected boolean isShowUndefined() {
		return showUndefined;
	}

	public void setChartInsets(int top, int left, int bottom, int right) {
		// The values are stored as given. Any negative side falls back to 10 pixels in
		// getPlotBounds.
		margins = new Insets(top, left, bottom, right);
		changed();
	}

	public Insets getChartInsets() {
		// Returns a copy, so callers cannot alter the margins through the result. getMargins hands
		// out the live object instead.
		return (Insets) margins.clone();
	}

	public void setInsets(int top, int left, int bottom, int right) {
		setChartInsets(top, left, bottom, right);
	}

	public Insets getInsets() {
		return getChartInsets();
	}

	protected Insets getMargins() {
		return margins;
	}

	public void setOverlayInsets(double left, double top, double right, double bottom) {
		// The parameters arrive as left, top, right, bottom, but they are stored as left, right,
		// top, bottom to match the index order of getInset.
		overlayInsets = new double[] {left, right, top, bottom};
		changed();
	}

	public void setOverlayInsets(int left, int top, int right, int bottom) {
		setOverlayInsets((double) left, (double) top, (double) right, (double) bottom);
	}

	/** Overlay inset as a fraction of the plot: 0 left, 1 right, 2 top, 3 bottom. */
	protected double getInset(int side) {
		// An index outside 0..3 yields 0 instead of throwing.
		return side >= 0 && side < overlayInsets.length ? overlayInsets[side] : 0;
	}

	/** The rectangle the data is drawn in. */
	protected Rectangle getPlotBounds() {
		Dimension size = getSize();
		Insets m = margins;
		// Each unset (negative) side falls back to 10 pixels independently, so an explicit 0 is
		// kept.
		int top = m.top >= 0 ? m.top : 10, left = m.left >= 0 ? m.left : 10;
		int bottom = m.bottom >= 0 ? m.bottom : 10, right = m.right >= 0 ? m.right : 10;
		// For example, a 400x300 chart with unset margins gives Rectangle(10, 10, 380, 280). A
		// component too small for its margins still gets a plot of at least 1x1.
		return new Rectangle(left, top, Math.max(1, size.width - left - right), Math.max(1, size.height - top - bottom));
	}

	protected Rectangle getGraphBounds() {
		return getPlotBounds();
	}

	public boolean isAxisVisible(int side) {
		return flag("axisVisible#" + side, true);
	}

	public int getXAxisCount() {
		return num("xAxisCount", -1);
	}

	public int getYAxisCount() {
		return num("yAxisCount", -1);
	}

	public void setRangeLabelValue(String key, String value) {
		put("rangeLabel." + key, value);
	}

	public void setFloatingLabelsOn(boolean on) {
		put("floatingLabelsOn", Boolean.valueOf(on));
	}

	protected Color getFloatingLabelColor() {
		Color c = color("floatingLabelColor");
		return c != null ? c : getForeground();
	}

	public void setFocusableFlag(boolean focusable) {
		setFocusable(focusable);
	}

	// ---------------------------------------------------------------- custom labels

	public void setLabel(String name, String text, int x, int y) {
		// Integer pixel positions are boxed as Double, just like relative ones. Both are told
		// apart only when read: a value of at most 1 counts as a fraction of the size.
		setLabel(name, text, new Double(x), new Double(y), null, null);
	}

	public void setRelativeLabel(String name, String text, double x, double y) {
		setLabel(name, text, new Double(x), new Double(y), null, null);
	}

	public void setSizedLabel(String name, String text, int x, int y, int height, int width) {
		setLabel(name, text, new Double(x), new Double(y), null, null);
		// The parameters come as height, width, while Dimension takes width, height. The size
		// entry is kept after the label text is removed.
		labelSizes.put(name, new Dimension(width, height));
	}

	public void setSizedRelativeLabel(String name, String text, double x, double y, int height, int width) {
		setLabel(name, text, new Double(x), new Double(y), null, null);
		labelSizes.put(name, new Dimension(width, height));
	}

	public void setCustomLabel(String name, String text, int x, int y) {
		setLabel(name, text, x, y);
	}

	public void setCustomLabelValue(String name, String text, double x, double y) {
		setRelativeLabel(name, text, x, y);
	}

	public void setCustomLabelSized(String name, String text, int x, int y, int height, int width) {
		setSizedLabel(name, text, x, y, height, width);
	}

	public void setCustomLabelSizedValue(String name, String text, double x, double y, int height, int width) {
		setSizedRelativeLabel(name, text, x, y, height, width);
	}

	public void setLabelPosition(String name, int x, int y) {
		// Only moves a label that already exists, so a position set for an unknown name is
		// ignored. Passing null row and col removes any earlier data-point placement.
		if (labelTexts.containsKey(name))
			setLabel(name, (String) labelTexts.get(name), new Double(x), new Double(y), null, null);
	}

	public void setRelativeLabelPosition(String name, double x, double y) {
		if (labelTexts.containsKey(name))
			setLabel(name, (String) labelTexts.get(name), new Double(x), new Double(y), null, null);
	}

	public void setCustomLabelPosition(String name, int x, int y) {
		setLabelPosition(name, x, y);
	}

	public void setCustomLabelPositionValue(String name, double x, double y) {
		setRelativeLabelPosition(name, x, y);
	}

	/** Adds or replaces a label; null text removes it. Rows and columns place a label at a data point. */
	protected void setLabel(String name, String text, Double x, Double y, Integer row, Integer col) {
		if (name == null)
			return;
		// The name is first removed from the order. If the text is not null, it is appended again
		// at the end, so a replaced label moves to the top of the drawing and hit order.
		Vector keys = new Vector();
		for (int i = 0; i < labelKeys.length; i++)
			if (!labelKeys[i].equals(name))
				keys.addElement(labelKeys[i]);
		Hashtable[] tables = {labelTexts, labelX, labelY, labelRows, labelCols};
		Object[] values = {text, x, y, row, col};
		for (int i = 0; i < tables.length; i++) {
			// A null text clears the label from all five tables. Otherwise only the null parts are
			// removed, so a label placed at a position loses any old row and column.
			if (text == null || values[i] == null)
				tables[i].remove(name);
			else
				tables[i].put(name, values[i]);
		}
		// Links, colors, angles and sizes are kept in separate tables that this method does not
		// touch.
		if (text != null)
			keys.addElement(name);
		labelKeys = new String[keys.size()];
		keys.copyInto(labelKeys);
		changed();
	}

	/** Name of the custom label drawn at the point, or null. */
	public String getLabelAt(int x, int y) {
		FontMetrics fm = getFontMetrics(lookupFont("labelFont"));
		Dimension size = getSize();
		// Labels are searched from last to first, so when labels overlap, the one added or
		// replaced most recently is hit.
		for (int i = labelKeys.length - 1; i >= 0; i--) {
			String name = labelKeys[i];
			Double lx = (Double) labelX.get(name), ly = (Double) labelY.get(name);
			if (lx == null || ly == null)
				continue;
			// A coordinate of at most 1, including 0 and 1, is read as a fraction of the
			// component. For example, x 0.25 on a 400-pixel-wide chart gives 100, while x 120.0
			// stays 120 pixels.
			int px = lx.doubleValue() <= 1 ? (int) (lx.doubleValue() * size.width) : lx.intValue();
			int py = ly.doubleValue() <= 1 ? (int) (ly.doubleValue() * size.height) : ly.intValue();
			String t = (String) labelTexts.get(name);
			// The hit box is the text's single-line box with y taken as the baseline. It ignores
			// any size, angle and row/column placement the label may have.
			Rectangle r = new Rectangle(px, py - fm.getAscent(), fm.stringWidth(t != null ? t : ""), fm.getHeight());
			if (r.contains(x, y))
				return name;
		}
		return null;
	}

	public void setLabelUrl(String name, String url) {
		if (url == null)
			labelLinks.remove(name);
		else
			labelLinks.put(name, url);
	}

	public void setLabelColor(String name, Color color) {
		if (color == null)
			labelColors.remove(name);
		else
			labelColors.put(name, color);
		changed();
	}

	protected Color getLabelColor(String name) {
		Color c = (Color) labelColors.get(name);
		return c != null ? c : getForeground();
	}

	public void setLabelAngle(String name, int angle) {
		labelAngles.put(name, new Integer(angle));
		changed();
	}

	public int getLabelAngle(String name) {
		Integer a = (Integer) labelAngles.get(name);
		return a != null ? a.intValue() : 0;
	}

	/** Bounds of a sized label, or null to size it by its text. */
	protected Rectangle getLabelBounds(String name) {
		Dimension d = (Dimension) labelSizes.get(name);
		return d != null ? new Rectangle(0, 0, d.width, d.height) : null;
	}

	// ---------------------------------------------------------------- images

	public void setImage(String label, Image image) {
		if (label == null)
			return;
		if (image == null)
			images.remove(label);
		else
			images.put(label, image);
		changed();
	}

	public Image getImage(String label) {
		return label != null ? (Image) images.get(label) : null;
	}

	/** An image set under the name, else one read from the name as a file or URL. */
	public Image loadImage(String label) {
		Image image = getImage(label);
		if (image == null && label != null) {
			try {
				// The name is tried as a local file path. If reading fails or the image format is
				// unknown, the result is null, and the image is not stored, so every call reads
				// the file again.
				image = javax.imageio.ImageIO.read(new java.io.File(label));
			} catch (Exception e) {
				image = null;
			}
		}
		return image;
	}

	protected Image lookupImage(String name) {
		return loadImage(name);
	}

	public Image createImage(int width, int height) {
		// Sizes below 1 are raised to 1, because BufferedImage rejects zero or negative sizes. The
		// ARGB type keeps transparency.
		return new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
	}

	protected Image createFallbackImage(int width, int height) {
		return createImage(width, height);
	}

	public Image createPlainImage(int width, int height) {
		return createImage(width, height);
	}

	/** Draws the chart at the given size into a new image. */
	public Image createScaledImage(int width, int height) {
		width = Math.max(1, width);
		height = Math.max(1, height);
		Dimension old = getSize();
		// An RGB image has no alpha channel, so areas that paint leaves undrawn come out black.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// The component is resized to the target size so that getSize-based layout such as
		// getPlotBounds fits the image. The old size is set back afterwards.
		setSize(width, height);
		if (isAntialiased())
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		paint(g);
		g.dispose();
		// Restored only after paint returns normally. An exception thrown inside paint leaves the
		// component at the image size.
		setSize(old);
		return image;
	}

	public void paintTo(Graphics g, Image image) {
		paint(g);
	}

	public void setPreferredSize(int width, int height) {
		setPreferredSize(new Dimension(width, height));
	}

	// ---------------------------------------------------------------- repainting

	public void setRepaintEnabled(boolean on) {
		repaintEnabled = on;
	}

	public boolean isRepaintEnabled() {
		return repaintEnabled;
	}

	public void refresh() {
		changed();
		// The chart is marked changed even while repainting is off, so a later repaint draws the
		// current settings.
		if (repaintEnabled)
			repaint();
	}

	public void update() {
		refresh();
	}

	public void reset() {
		// Clears settings, fonts, texts, cached sizes and the label texts, positions and links.
		// Images, insets, overlay insets, and the label colors, angles and sizes stay as they are.
		props.clear();
		fonts.clear();
		texts.clear();
		textSizeCache.clear();
		setLabelsCleared();
		changed();
	}

	private void setLabelsCleared() {
		labelKeys = new String[0];
		labelTexts.clear();
		labelX.clear();
		labelY.clear();
		labelRows.clear();
		labelCols.clear();
		labelLinks.clear();
	}

	public void setZoomEnabled(boolean on) {
		put("zoomOn", Boolean.valueOf(on));
	}

	public boolean isZoomEnabled() {
		return flag("zoomOn", false);
	}

	// ---------------------------------------------------------------- overlays, interaction

	protected boolean isOverlayVisible(int index) {
		return true;
	}

	protected boolean isOffsetAtEnd() {
		return false;
	}

	protected boolean isHalfOffset(int index) {
		return false;
	}

	protected boolean isHoverAllSeries() {
		return false;
	}

	protected boolean isScrollBarsHidden() {
		return true;
	}

	protected boolean isSelectionEnabled() {
		return false;
	}

	/** Overlay chart at the index; the base has none. */
	protected ChartBase getOverlay(int index) {
		return null;
	}

	protected Color getOverlayColor() {
		return getForeground();
	}

	protected double getMaxValue(int series) {
		return 0;
	}

	protected double getMinValue(int series) {
		return 0;
	}

	protected double getMaxLimit(int series) {
		return getMaxValue(series);
	}

	protected double getMinLimit(int series) {
		return getMinValue(series);
	}

	/** Handles an input event after the subclass has; the base does nothing more. */
	protected void handleEvent(java.awt.AWTEvent e) {
	}

	public void selectPoint(int series, int point, boolean select, boolean fromEvent, boolean notify) {
		// The reported item is a Point whose x is the series and whose y is the point index.
		// Without notify, the base does nothing.
		if (notify)
			fireItemEvent(new Point(series, point), select);
	}

	public synchronized void addItemListener(ItemListener listener) {
		// Null and already-registered listeners are ignored, so each listener gets every event
		// once.
		if (listener != null && !itemListeners.contains(listener))
			itemListeners.addElement(listener);
	}

	public synchronized void removeItemListener(ItemListener listener) {
		itemListeners.removeElement(listener);
	}

	protected void fireItemEvent(Object item, boolean selected) {
		// Events go out only when a subclass implements ItemSelectable, since the event source
		// must be of that type.
		if (!(this instanceof java.awt.ItemSelectable) || itemListeners.isEmpty())
			return;
		ItemEvent e = new ItemEvent((java.awt.ItemSelectable) this, ItemEvent.ITEM_STATE_CHANGED, item,
				selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
		// Listeners are called in the order they were added, on the thread that fired the event.
		for (int i = 0; i < itemListeners.size(); i++)
			((ItemListener) itemListeners.elementAt(i)).itemStateChanged(e);
	}

	// ---------------------------------------------------------------- drawing helpers

	public Axis getAxis() {
		return axis;
	}

	protected Axis getPrimaryAxis() {
		return axis;
	}

	public LegendSettings getGrid() {
		return legendModel;
	}

	public RangeAxis getLegend() {
		return model;
	}

	public Legend getAxes() {
		return interaction;
	}

	protected static Toolkit toolkit() {
		return Toolkit.getDefaultToolkit();
	}
}
