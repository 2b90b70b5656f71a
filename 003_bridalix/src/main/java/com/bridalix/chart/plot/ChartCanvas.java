package com.bridalix.chart.plot;

import com.bridalix.chart.Chart;
import com.bridalix.chart.LinearScale;
import com.bridalix.chart.ChartBase;
import com.bridalix.chart.ChartElement;
import com.bridalix.chart.Axis;
import com.bridalix.chart.RangeAxis;
import com.bridalix.chart.LegendSettings;
import com.bridalix.chart.Legend;
import com.bridalix.chart.TextRenderer;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Plot chart component that draws data series of x/y points.
 */
public class ChartCanvas extends ChartBase implements ItemSelectable {

    //////////////////////////////////////
    // Public constants
    //

    public static final int LABEL_STYLE_NONE = 0;

    public static final int LABEL_STYLE_LINE = 1;

    public static final int LABEL_STYLE_BOX = 2;

    public static final int LABEL_STYLE_ROUND = 3;

    public static final int SERIES_TYPE_LINE = 0;

    public static final int SERIES_TYPE_POINT = 1;

    public static final int SERIES_TYPE_BAR = 2;

    public static final int SERIES_TYPE_AREA = 3;

    public static final int ALIGN_LEFT = 0;

    public static final int ALIGN_RIGHT = 1;

    public static final int MARK_NONE = 0;

    public static final int MARK_SQUARE = 1;

    public static final int MARK_CIRCLE = 2;

    public static final int MARK_TRIANGLE = 3;

    public static final int MARK_DIAMOND = 4;

    public static final int MARK_CROSS = 5;

    public static final int MARK_PLUS = 6;

    public static final int DASH_SOLID = 0;

    public static final int DASH_DOT = 1;

    public static final int DASH_DASH = 2;

    public static final int DASH_DASH_DOT = 3;

    public static final int DASH_LONG = 4;

    public static final int DASH_SHORT = 5;

    public static final int DASH_DOUBLE = 6;

    public static final int DASH_SPARSE = 7;

    public static final int DASH_DENSE = 8;

    //////////////////////////////////////
    // Private variables
    //

    /**
     * Stores the count of data series.
     */
    private int seriesCount;

    /**
     * Stores the visibility states of data series.
     */
    private boolean seriesVisible[];

    /**
     * Stores the data series as arrays of points, each containing <code>x</code>
     * and <code>y</code> values.
     */
    private double seriesData[][][];

    /**
     * Stores size values for all data points.
     */
    private int pointSizes[][];

    /**
     * Stores the base sizes of data series.
     */
    private int seriesSize[];

    /**
     * Stores the styles of the chart series.
     */
    private int seriesStyle[];

    /**
     * Stores the point labels of the series.
     */
    private String seriesLabels[][];

    /**
     * Stores the box style parameter.
     */
    private boolean boxStyle;

    /**
     * Stores the tick count value.
     */
    private int tickCount;

    /**
     * Stores the position of legend.
     */
    private int legendPosition;

    /**
     * Stores the labels along the x-axis keyed by <code>Double</code> values.
     */
    private Hashtable xLabels;

    /**
     * Stores the visibility states of axis labels.
     */
    private Hashtable xLabelVisible;

    /**
     * Stores the colors of the axis (along x-axis)
     * tick labels.
     */
    private Hashtable xLabelColors;

    /**
     * Stores the title color.
     */
    private Color titleColor;

    /**
     * Stores the colors of the series as java.awt.Color objects.
     */
    private Color seriesColors[];

    /**
     * Stores the model maximum of the x-axis.
     */
    private double xMax;

    /**
     * Stores the model minimum of the x-axis.
     */
    private double xMin;

    /**
     * Stores the model maximum of the y-axis.
     */
    private double yMax;

    /**
     * Stores the model minimum of the y-axis.
     */
    private double yMin;

    /**
     * Stores the (local) maximum of the x-axis.
     */
    private double xAxisMax;

    /**
     * Stores the (local) minimum of the x-axis.
     */
    private double xAxisMin;

    /**
     * Stores the (local) maximum of the y-axis.
     */
    private double yAxisMax;

    /**
     * Stores the (local) minimum of the y-axis.
     */
    private double yAxisMin;

    /**
     * Stores the value step size along the x-axis.
     */
    private double xAxisStep;

    /**
     * Stores the value step size along the y-axis.
     */
    private double yAxisStep;

    /**
     * Stores the number of decimals along the x-axis.
     */
    private int xDecimals;

    /**
     * Stores the number of decimals along the y-axis.
     */
    private int yDecimals;

    /**
     * Stores the maximum number of ticks shown along the x-axis.
     */
    private int xGridCount;

    /**
     * Stores the maximum number of ticks shown along the y-axis.
     */
    private int yGridCount;

    /**
     * Stores the x-axis visible flag.
     */
    private boolean xAxisVisible;

    /**
     * Stores the y-axis visible flag.
     */
    private boolean yAxisVisible;

    /**
     * Stores the x-axis grid visible flag.
     */
    private boolean xGridVisible;

    /**
     * Stores the y-axis grid visible flag.
     */
    private boolean yGridVisible;

    /**
     * Stores the grid color.
     */
    private Color gridColor;

    /**
     * Stores the axis color.
     */
    private Color axisColor;

    /**
     * Stores the x-axis color.
     */
    private Color xAxisColor;

    /**
     * Stores the y-axis color.
     */
    private Color yAxisColor;

    /**
     * Stores the visibilities of the axis grids and lines.
     */
    private boolean gridVisible[];

    /**
     * Stores the colors of the axes and grids.
     */
    private Color axisColors[];

    /**
     * Stores the keys for the range labels.
     */
    Hashtable rangeLabelKeys;

    /**
     * Stores the values for the range labels.
     */
    Hashtable rangeLabelValues;

    /**
     * Stores the colors for the range labels.
     */
    Hashtable rangeLabelColors;

    /**
     * Stores the styles for the range labels.
     */
    Hashtable rangeLabelStyles;

    /**
     * Stores order parameter for range label ordering. <code>0</code>
     * sets the key in front of value, <code>1</code> sets
     * the value in front of key.
     */
    private int rangeLabelOrder;

    /**
     * Stores the background color.
     */
    private Color backgroundColor;

    /**
     * Stores the foreground color.
     */
    private Color foregroundColor;

    /**
     * Stores the vertical grid line values.
     */
    private double verticalGridLines[];

    /**
     * Stores the vertical grid line colors.
     */
    private Color verticalGridColors[];

    /**
     * Stores the preferred size of this component.
     */
    private Dimension preferredSize;

    /**
     * Stores the repaint enabled flag used to disable
     * immediate repaints when setting new values.
     */
    private boolean repaintEnabled;

    /**
     * Stores the highlight flags of the series.
     */
    private boolean seriesHighlighted[];

    /**
     * Stores the line widths of series.
     */
    private int seriesWidth[];

    /**
     * Point index under the mouse cursor.
     */
    int hoverPoint;

    /**
     * Series index (or legend index) under the mouse cursor.
     */
    int hoverSeries;

    /**
     * Stores the java.util.Vector of item listeners.
     */
    private Vector itemListeners;

    /**
     * Stores the names for series.
     */
    private String seriesNames[];

    /**
     * Stores the legend colors for series.
     */
    private Color seriesColorsCustom[];

    /**
     * Stores the legend size parameter.
     */
    private int legendStyle;

    /**
     * Stores the series selectable flag.
     */
    private boolean seriesSelectable;

    /**
     * Stores the value label style parameter (default <code>0</code>).
     */
    private int valueLabelStyle;

    /**
     * Stores the x-axis value label visibility parameters.
     */
    private boolean valueLabelsX[];

    /**
     * Stores the y-axis value label visibility parameters.
     */
    private boolean valueLabelsY[];

    /**
     * Stores the x-axis value label decimal count parameters.
     */
    private int valueLabelDecimalsX[];

    /**
     * Stores the y-axis value label decimal count parameters.
     */
    private int valueLabelDecimalsY[];

    /**
     * Stores the named properties, keyed by lower case names.
     */
    private Hashtable properties;

    /**
     * Table that is only cleared on reset.
     */
    private Hashtable cursorMap;

    /**
     * Stores the label angles keyed by lower case label names.
     */
    private Hashtable angleMap;

    /**
     * Stores the title visible flag.
     */
    private boolean titleVisible;

    /**
     * Stores the title string.
     */
    private String title;

    /**
     * Stores the bold flag for the title.
     */
    private boolean titleBold;

    /**
     * Stores the images by their identifiers.
     */
    private Hashtable imageMap;

    /**
     * Stores the footer string.
     */
    private String footer;

    /**
     * Stores the label set with index <code>-1</code>.
     */
    private String xAxisLabel;

    /**
     * Stores the labels set with indexes from <code>0</code>.
     */
    private String yAxisLabels[];

    /**
     * Insets of this canvas.
     */
    private Insets insets;

    /**
     * Boolean flags for insets.
     */
    private boolean insetsSet[];

    /**
     * Stores locale of the chart component.
     */
    private Locale locale;

    /**
     * Stores the thousands separator character.
     */
    private String thousandsSeparator;

    /**
     * Stores the clickable image maps with pairs
     * of series and point indexes in the keys.
     */
    private Hashtable clickables;

    /**
     * Stores the legend flag for this chart.
     */
    private boolean legendEnabled;

    /**
     * Flags telling whether the points of a series are sorted by x.
     */
    private boolean seriesSorted[];

    /**
     * Stores the flag that passes mouse events to the zoom handling.
     */
    private boolean zoomEnabled;

    /**
     * Stores the x- and y-axis number formats of this canvas.
     */
    private NumberFormat numberFormats[];

    /**
     * Stores the fixed axis flags.
     */
    private boolean axisFixed[];

    /**
     * Stores <code>NumberFormat</code> object of this canvas that is used for localization.
     */
    private NumberFormat numberFormat;

    /**
     * Stores the last mouse location.
     */
    private Point mousePoint;

    /**
     * Stores the media tracker for loading images.
     */
    private MediaTracker mediaTracker;

    /**
     * Stores the selected series number.
     */
    private int selectedSeries;

    /**
     * Stores the selected point number.
     */
    private int selectedPoint;

    /**
     * Stores the series number of the last mouse hover event.
     */
    private int lastHoverSeries;

    /**
     * Stores the point number of the last mouse hover event.
     */
    private int lastHoverPoint;

    /**
     * Stores the hidden frame that is used to produce images
     * when the component itself cannot create them.
     */
    private Frame hiddenFrame;

    /**
     * Stores the license object.
     */
    private ChartElement license;

    /**
     * Holds default colors for series.
     */
    private static Color defaultColors[] = {
        new Color(0x84, 0x82, 0xff),
        new Color(0x84, 0x20, 0x63),
        new Color(0xa5, 0xe3, 0xe7),
        new Color(0x63, 0x00, 0x84),
        new Color(0xff, 0x82, 0x84),
        new Color(0x00, 0x82, 0xc6),
        new Color(0xc6, 0xc3, 0xff),
        new Color(0x00, 0x00, 0x84),
        new Color(0xff, 0x00, 0xff),
        new Color(0xff, 0xff, 0x00),
        new Color(0x00, 0xff, 0xff),
        new Color(0x84, 0x00, 0x84),
        new Color(0x84, 0x00, 0x00),
        new Color(0x00, 0x82, 0x84),
        new Color(0x00, 0x00, 0xff),
        new Color(0x00, 0xcf, 0xff),
        new Color(0x6b, 0xff, 0xff),
        new Color(0xce, 0xff, 0xce),
        new Color(0xff, 0xff, 0x9c),
        new Color(0xff, 0xff, 0xc6)
    };

    /**
     * Stores the class of buffered images.
     */
    private Class bufferedImageClass;

    /**
     * Stores the constructor of buffered images.
     */
    private Constructor bufferedImageConstructor;

    /**
     * Flag that indicates that buffered image class is already checked.
     */
    private boolean bufferedImageChecked;

    /**
     * Stores the buffered image type.
     */
    private int bufferedImageType;

    //////////////////////////////////////
    // Constructors of this class
    //

    /**
     * Creates a <code>ChartCanvas</code> object of one data series.
     */
    public ChartCanvas() {
        this(1);
    }

    /**
     * Creates a <code>ChartCanvas</code> object of <code>n</code>
     * data series.
     */
    public ChartCanvas(int n) {
        int i;

        axis = new LinearScale(this);
        model = new DatabaseQueries(this);
        painter = new ZoomablePlot(this);
        setName("plotter");
        numberFormat = NumberFormat.getInstance();
        previousCursor = null;
        currentCursor = TextRenderer.defaultCursor;
        setCursor(currentCursor);

        titleVisible = true;

        // Creating the license element is required: any failure, including an Error, aborts
        // construction with IllegalAccessError.
        try {
            license = new ChartElement();
            license.label = getVersion();
        } catch (Throwable e) {
            throw new IllegalAccessError("No valid license");
        }

        // These masks make AWT deliver component and mouse events to processEvent even when no
        // listener is registered.
        enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

        seriesVisible = new boolean[n];
        seriesData = new double[n][0][3];
        pointSizes = new int[n][0];
        seriesSize = new int[n];
        seriesStyle = new int[n];
        seriesLabels = new String[n][0];
        boxStyle = false;
        tickCount = 5;
        xLabels = new Hashtable();
        xLabelVisible = new Hashtable();
        xLabelColors = new Hashtable();
        legendPosition = 3;
        seriesHighlighted = new boolean[n];
        seriesWidth = new int[n];
        seriesSorted = new boolean[n];

        // Defaults for every series: visible, style 2, width 1, sorted by x.
        for (i = 0; i < n; i++) {
            seriesVisible[i] = true;
            seriesStyle[i] = 2;
            seriesWidth[i] = 1;
            seriesSorted[i] = true;
        }

        yAxisLabels = new String[n];
        setSeriesColors(null);
        seriesPressed = new boolean[n];
        properties = new Hashtable();
        cursorMap = new Hashtable();
        angleMap = new Hashtable();
        imageMap = new Hashtable();
        mediaTracker = new MediaTracker(this);
        // Insets of -1 mean "not set"; setChartInsets uses a negative value to tell that an inset
        // is ignored.
        insets = new Insets(-1, -1, -1, -1);
        insetsSet = new boolean[4];
        clickables = new Hashtable();
        legendEnabled = false;
        seriesNames = new String[n];
        seriesColorsCustom = new Color[n];
        valueLabelsX = new boolean[n];
        valueLabelsY = new boolean[n];
        valueLabelDecimalsX = new int[n];
        valueLabelDecimalsY = new int[n];
        preferredSize = new Dimension(300, 200);
        repaintEnabled = true;
        selectedSeries = -1;
        selectedPoint = -1;

        itemListeners = new Vector();
        hoverPoint = -1;
        hoverSeries = -1;
        xMax = 100.0;
        yMax = 100.0;
        xAxisMax = 100.0;
        yAxisMax = 100.0;
        xAxisVisible = true;
        yAxisVisible = true;
        // Of the four grids, only 0 and 3 start visible.
        gridVisible = new boolean[4];
        gridVisible[0] = true;
        gridVisible[3] = true;
        axisColors = new Color[4];
        numberFormats = new NumberFormat[2];
        // Integer.MAX_VALUE means an automatic tick count, which getXGridCount reports as -1.
        xGridCount = Integer.MAX_VALUE;
        yGridCount = Integer.MAX_VALUE;
        axisFixed = new boolean[4];
        xGridVisible = true;
        yGridVisible = true;
        rangeLabelKeys = new Hashtable();
        rangeLabelValues = new Hashtable();
        rangeLabelColors = new Hashtable();
        rangeLabelStyles = new Hashtable();
        mousePoint = new Point();

        setBackground(new Color(231, 221, 231));
        setFont(new Font("Arial", Font.PLAIN, 11));
        setNamedFont("titleFont", new Font("Arial", Font.BOLD, 14));
        setNamedFont("plotLabelFont", new Font("Arial", Font.PLAIN, 11));
        backgroundColor = Color.white;
        foregroundColor = new Color(128, 128, 128);

        setForeground(Color.black);
        setBackground(new Color(231, 221, 231));
        seriesCount = n;
        title = null;
        titleBold = false;

        setSize(300, 200);
    }

    @Override
    public void reset() {
        // Returns to a single series with default settings. Listeners registered earlier are
        // dropped because the vector is replaced, and the locale goes back to none.
        seriesCount = 1;
        seriesData = new double[seriesCount][0][3];
        pointSizes = new int[seriesCount][0];
        seriesSize = new int[seriesCount];
        seriesLabels = new String[seriesCount][0];
        boxStyle = false;
        tickCount = 5;
        xLabels.clear();
        xLabelVisible.clear();
        xLabelColors.clear();
        legendPosition = 3;
        seriesWidth = new int[1];
        seriesHighlighted = new boolean[1];
        seriesVisible = new boolean[1];
        seriesSorted = new boolean[1];
        seriesStyle = new int[seriesCount];
        seriesWidth[0] = 1;
        seriesVisible[0] = true;
        seriesSorted[0] = true;
        seriesStyle[0] = 2;
        yAxisLabels = new String[seriesCount];
        setSeriesColors(null);
        seriesPressed = new boolean[seriesCount];
        seriesNames = new String[seriesCount];
        titleVisible = true;
        titleFlag = false;
        imageMap.clear();
        mediaTracker = new MediaTracker(this);
        insets = new Insets(-1, -1, -1, -1);
        insetsSet = new boolean[4];
        preferredSize = new Dimension(300, 200);
        repaintEnabled = true;
        selectedSeries = -1;
        selectedPoint = -1;
        itemListeners = new Vector();
        properties.clear();
        cursorMap.clear();
        angleMap.clear();
        hoverPoint = -1;
        hoverSeries = -1;
        clickables.clear();
        legendEnabled = false;
        xMin = 0.0;
        yMin = 0.0;
        xAxisMin = 0.0;
        yAxisMin = 0.0;
        xMax = 100.0;
        yMax = 100.0;
        xAxisMax = 100.0;
        yAxisMax = 100.0;
        xAxisVisible = true;
        yAxisVisible = true;
        gridVisible = new boolean[4];
        gridVisible[0] = true;
        gridVisible[3] = true;
        axisColors = new Color[4];
        xGridCount = Integer.MAX_VALUE;
        yGridCount = Integer.MAX_VALUE;
        axisFixed = new boolean[4];
        xGridVisible = true;
        yGridVisible = true;
        rangeLabelKeys.clear();
        rangeLabelValues.clear();
        rangeLabelColors.clear();
        rangeLabelStyles.clear();
        verticalGridLines = null;
        verticalGridColors = null;
        seriesNames = new String[seriesCount];
        seriesColorsCustom = new Color[seriesCount];
        valueLabelsX = new boolean[seriesCount];
        valueLabelsY = new boolean[seriesCount];
        valueLabelDecimalsX = new int[seriesCount];
        valueLabelDecimalsY = new int[seriesCount];
        mousePoint = new Point();

        setBackground(new Color(231, 221, 231));
        setFont(new Font("Arial", Font.PLAIN, 11));
        setNamedFont("titleFont", new Font("Arial", Font.BOLD, 14));
        backgroundColor = Color.white;
        foregroundColor = new Color(96, 96, 96);

        setForeground(Color.black);
        setBackground(new Color(231, 221, 231));
        title = null;
        titleBold = false;
        locale = null;
    }

    //////////////////////////////////////////
    // Accessing component parameters
    //

    /**
     * Returns the renderer object of this canvas.
     *
     * @return the renderer object.
     */
    Axis getRenderer() {
        return axis;
    }

    RangeAxis getModel() {
        return model;
    }

    LegendSettings getLegendModel() {
        return legendModel;
    }

    Legend getInteraction() {
        return interaction;
    }

    /**
     * Sets the number of data series in the <code>ChartCanvas</code> object.
     *
     * @param n series count
     */
    public void setSeriesCount(int n) {
        int i;

        // The count is compared before it is clamped, and the new count is at least 1, so 0 or a
        // negative value leaves a single series. Existing per-series data is copied for indexes
        // that survive; higher indexes are dropped when shrinking.
        if (n != getSeriesCount()) {
            seriesCount = Math.max(1, n);
            double data[][][] = new double[seriesCount][][];

            for (i = 0; i < seriesCount; i++) {
                if (i < seriesData.length) {
                    // Only x and y are copied, so rows of kept or new series have two columns.
                    data[i] = new double[seriesData[i].length][2];

                    for (int k = 0; k < seriesData[i].length; k++) {
                        data[i][k][0] = seriesData[i][k][0];
                        data[i][k][1] = seriesData[i][k][1];
                    }
                } else {
                    data[i] = new double[0][2];
                }
            }

            seriesData = data;

            int p[][] = new int[seriesCount][];

            for (i = 0; i < seriesCount; i++) {
                if (i < pointSizes.length) {
                    p[i] = new int[pointSizes[i].length];
                    System.arraycopy(pointSizes[i], 0, p[i], 0, pointSizes[i].length);
                } else {
                    p[i] = new int[0];
                }
            }

            pointSizes = p;

            String s[][] = new String[seriesCount][];

            for (i = 0; i < seriesCount; i++) {
                if (i < seriesLabels.length) {
                    s[i] = new String[seriesLabels[i].length];
                    System.arraycopy(seriesLabels[i], 0, s[i], 0, seriesLabels[i].length);
                } else {
                    s[i] = new String[0];
                }
            }

            seriesLabels = s;

            boolean visible[] = new boolean[seriesCount];
            int size[] = new int[seriesCount];
            int width[] = new int[seriesCount];
            int style[] = new int[seriesCount];
            boolean highlighted[] = new boolean[seriesCount];
            boolean sorted[] = new boolean[seriesCount];
            String names[] = new String[seriesCount];
            Color colors[] = new Color[seriesCount];
            boolean xVisibles[] = new boolean[seriesCount];
            boolean yVisibles[] = new boolean[seriesCount];
            int xDecimals[] = new int[seriesCount];
            int yDecimals[] = new int[seriesCount];

            System.arraycopy(seriesVisible, 0, visible, 0, Math.min(seriesVisible.length, visible.length));
            System.arraycopy(seriesSize, 0, size, 0, Math.min(seriesSize.length, size.length));
            System.arraycopy(seriesStyle, 0, style, 0, Math.min(seriesStyle.length, style.length));
            System.arraycopy(seriesWidth, 0, width, 0, Math.min(seriesWidth.length, width.length));
            System.arraycopy(seriesHighlighted, 0, highlighted, 0, Math.min(seriesHighlighted.length, highlighted.length));
            System.arraycopy(seriesSorted, 0, sorted, 0, Math.min(seriesSorted.length, sorted.length));
            System.arraycopy(seriesNames, 0, names, 0, Math.min(seriesNames.length, names.length));
            System.arraycopy(seriesColorsCustom, 0, colors, 0, Math.min(seriesColorsCustom.length, colors.length));
            System.arraycopy(valueLabelsX, 0, xVisibles, 0, Math.min(valueLabelsX.length, xVisibles.length));
            System.arraycopy(valueLabelsY, 0, yVisibles, 0, Math.min(valueLabelsY.length, yVisibles.length));
            System.arraycopy(valueLabelDecimalsX, 0, xDecimals, 0, Math.min(valueLabelDecimalsX.length, xDecimals.length));
            System.arraycopy(valueLabelDecimalsY, 0, yDecimals, 0, Math.min(valueLabelDecimalsY.length, yDecimals.length));

            // Series added by growing get the constructor defaults: visible, sorted, style 2,
            // width 1 and base size 0. The loop starts at the old length, so it does nothing when
            // shrinking.
            for (i = seriesSize.length; i < size.length; i++) {
                visible[i] = true;
                sorted[i] = true;
                size[i] = 0;
                style[i] = 2;
                width[i] = 1;
            }

            seriesVisible = visible;
            seriesSize = size;
            seriesStyle = style;
            seriesWidth = width;
            seriesHighlighted = highlighted;
            seriesSorted = sorted;
            seriesNames = names;
            seriesColorsCustom = colors;
            valueLabelsX = xVisibles;
            valueLabelsY = yVisibles;
            valueLabelDecimalsX = xDecimals;
            valueLabelDecimalsY = yDecimals;

            // seriesPressed is sized by the legend labels, not by the series count. The legend
            // model may hold labels of its own, and getLegendLabels falls back to the series names
            // only when it has none.
            String legendLabels[] = getLegendLabels();

            if (seriesPressed.length != legendLabels.length) {
                boolean pressed[] = new boolean[legendLabels.length];
                System.arraycopy(seriesPressed, 0, pressed, 0, Math.min(seriesPressed.length, pressed.length));
                seriesPressed = pressed;
            }

            refresh();
        }
    }

    /**
     * Sets all data series visible or invisible at the time.
     */
    public void setAllSeriesVisible(boolean all) {
        for (int i = 0; i < seriesVisible.length; i++) {
            setSeriesVisible(i, all);
        }
    }

    /**
     * Sets the given data series visible or invisible.
     */
    public void setSeriesVisible(int n, boolean yes) {
        // An index out of range is reported as IllegalArgumentException instead of an array
        // exception.
        try {
            seriesVisible[n] = yes;
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series: " + n);
        }

        refresh();
    }

    /**
     * Returns the visibility state of the given data series.
     *
     * @param n the identifier of the data series.
     */
    public boolean isSeriesVisible(int n) {
        try {
            return seriesVisible[n];
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series: " + n);
        }
    }

    @Override
    public boolean isSeriesDisplayed(int n) {
        return false;
    }

    @Override
    protected String formatLabel(int x, int y, int series, boolean showSeries, String format) {
        // The label text comes entirely from the painter; showSeries and format are not used.
        return ((ZoomablePlot) painter).buildLabelText(x, y, series);
    }

    /**
     * Returns the <em>maximum limit</em> for data points.
     *
     * @param n the index of the data series.
     */
    @Override
    protected double getMaxLimit(int n) {
        return Double.MAX_VALUE;
    }

    /**
     * Returns the <em>minimum limit</em> for data points.
     *
     * @param n the index of the data series.
     */
    @Override
    protected double getMinLimit(int n) {
        return Double.MIN_VALUE;
    }

    /**
     * Sets the title of the chart plot into the given <code>String</code>.
     *
     * @param title the title of this plot
     */
    @Override
    public void setTitle(String title) {
        this.title = title;
        layoutChanged = true;
        refresh();
    }

    /**
     * Returns the title of the chart plot.
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Sets the <code>boolean</code> flag if the title is shown
     * in bold or plain style.
     *
     * @param yes boolean <code>true</code> for bold.
     */
    @Override
    public void setTitleBold(boolean yes) {
        if (yes != titleBold) {
            titleBold = yes;
            layoutChanged = true;
            refresh();
        }
    }

    /**
     * Returns the title bold setting of the chart plot.
     * <code>true</code> means bold.
     */
    @Override
    public boolean isTitleBold() {
        return titleBold;
    }

    /**
     * Returns the series count of this canvas.
     *
     * @return int the series count.
     */
    @Override
    public int getSeriesCount() {
        return seriesCount;
    }

    /**
     * Returns the largest data point count of all series.
     */
    @Override
    public int getSeriesCount2() {
        // The result is 0 when every series is empty.
        int n = 0;

        for (int i = 0; i < seriesData.length; i++) {
            n = Math.max(n, getPointCount(i));
        }

        return n;
    }

    /**
     * Returns the data point count of the given series.
     */
    public int getPointCount(int n) {
        // An index past the last series gives 0.
        if (n < seriesData.length) {
            return seriesData[n].length;
        }

        return 0;
    }

    /**
     * Sets the data series with the identifier <code>n</code>.
     *
     * @param n the identifier of the series.
     * @param data array of data points such as <code>new double[][]{{1, 12}, {2, 25}}</code>.
     */
    public void setSeriesData(int n, double[][] data) {
        setSeriesDataSize(n, data, 0);
    }

    /**
     * Sets the data series bound with the identifier <code>n</code>
     * together with the base size of the series.
     *
     * @param n index of the data series
     * @param data array of data points such as <code>new double[][]{{1, 12}, {2, 25}}</code>
     * @param size base size of the series
     */
    public void setSeriesDataSize(int n, double data[][], int size) {
        // All point sizes are zero, which getPointSize treats as unset, so every point uses the
        // base size stored below.
        int sizes[] = new int[data.length];

        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = 0;
        }

        setSeriesDataSizes(n, data, sizes);
        seriesSize[n] = size;
    }

    /**
     * Sets all data points bound with the identifier <code>n</code>
     * together with the given point <code>sizes</code>.
     *
     * @param n index of the data series
     * @param data array of data points such as <code>new double[][]{{1, 12}, {2, 25}}</code>
     * @param sizes associated size values
     */
    public void setSeriesDataSizes(int n, double data[][], int sizes[]) {
        // Null data or an index outside 0..seriesCount-1 is ignored silently instead of rejected.
        if ((data == null) || (n >= getSeriesCount()) || (n < 0)) {
            return;
        }

        // The third column carries each point's size, so the sort moves sizes together with their
        // points.
        double values[][] = new double[data.length][3];

        for (int i = 0; i < data.length; i++) {
            values[i][0] = data[i][0];
            values[i][1] = data[i][1];

            if (sizes != null && i < sizes.length) {
                values[i][2] = sizes[i];
            }
        }

        // Sorting also swaps the point labels of series n, so labels stay with their points.
        if (seriesSorted[n]) {
            sortSeries(n, values, 0, values.length - 1);
        }

        // Stored rows keep only x and y; the sizes go to pointSizes.
        seriesData[n] = new double[data.length][2];

        // pointSizes only grows and never shrinks, so it may hold more entries than there are
        // points. Entries past the new data keep their older values.
        if (data.length > pointSizes[n].length || (sizes != null && sizes.length > pointSizes[n].length)) {
            int currentSizes[] = new int[Math.max(data.length, sizes != null ? sizes.length : 0)];
            System.arraycopy(pointSizes[n], 0, currentSizes, 0, pointSizes[n].length);
            pointSizes[n] = currentSizes;
        }

        for (int i = 0; i < data.length; i++) {
            seriesData[n][i][0] = values[i][0];
            seriesData[n][i][1] = values[i][1];
        }

        // Only positive sizes are written. A size of zero or less leaves the entry as it was, and
        // getPointSize then returns that old value or the series base size.
        for (int i = 0; sizes != null && (i < sizes.length); i++) {
            if (values[i][2] > 0) {
                pointSizes[n][i] = (int) values[i][2];
            }
        }

        refresh();
    }

    /**
     * Returns the data points of series having the given index (non-copying).
     *
     * @param n index of the selected data series
     */
    public double[][] getSeriesData(int n) {
        // Returns the stored array itself. Changes made through it show at the next paint, bypass
        // sorting and trigger no refresh.
        if (seriesData == null) {
            return (double[][]) null;
        }

        try {
            return seriesData[n];
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series: " + n);
        }
    }

    /**
     * Adds a new point to data series bound with the identifier <code>n</code>.
     *
     * @param n identifier of the data series
     * @param x value to be used along the x-axis
     * @param y value to be used along the y-axis
     */
    public void addPoint(int n, double x, double y) {
        addPointWithSize(n, x, y, 0);
    }

    /**
     * Adds a new point to data series bound with the identifier <code>n</code>.
     * A point with the same x-value is replaced.
     *
     * @param n identifier of the data series
     * @param x value to be used along the x-axis
     * @param y value to be used along the y-axis
     * @param sz the size value to be used for the added point
     */
    public void addPointWithSize(int n, double x, double y, int sz) {
        // A null seriesData is ignored without an exception, but an index out of range is
        // rejected.
        if (seriesData == null) {
            return;
        }

        if (n >= seriesData.length || n < 0) {
            throw new IllegalArgumentException("Invalid series: " + n);
        }

        double data[][] = seriesData[n];
        int sizes[] = pointSizes[n];

        // Assumes the series is ascending in x and keeps it that way: the point goes before the
        // first larger x, so x values 1, 3 plus 2 give 1, 2, 3. An equal x replaces the y value
        // and size in place instead of adding a point.
        if (data.length != 0) {
            for (int i = 0; i < data.length; i++) {
                if (x < data[i][0]) {
                    double d[][] = new double[data.length + 1][2];
                    // Rows are copied by reference into an array one longer. The sizes array is
                    // widened at the same index, so each size stays with its point.
                    System.arraycopy(data, 0, d, 0, i);
                    d[i][0] = x;
                    d[i][1] = y;
                    System.arraycopy(data, i, d, i + 1, data.length - i);
                    data = d;
                    int s[] = new int[sizes.length + 1];
                    System.arraycopy(sizes, 0, s, 0, i);
                    s[i] = sz;
                    System.arraycopy(sizes, i, s, i + 1, sizes.length - i);
                    sizes = s;

                    break;
                } else if (x == data[i][0]) {
                    data[i][1] = y;
                    sizes[i] = sz;

                    break;
                }
            }

            // Appends when x lies beyond the last point. After an insert or a replace in the loop
            // this test is false, because the last x is still larger or equal, so a point is never
            // added twice.
            if (x > data[data.length - 1][0]) {
                double d[][] = new double[data.length + 1][2];
                System.arraycopy(data, 0, d, 0, data.length);
                d[data.length][0] = x;
                d[data.length][1] = y;
                data = d;
                int s[] = new int[Math.max(sizes.length, data.length)];
                System.arraycopy(sizes, 0, s, 0, sizes.length);
                s[data.length - 1] = sz;
                sizes = s;
            }
        } else {
            data = new double[1][2];
            sizes = new int[1];
            data[0][0] = x;
            data[0][1] = y;
            sizes[0] = sz;
        }

        seriesData[n] = data;
        pointSizes[n] = sizes;
        refresh();
    }

    /**
     * Sets the base size of the given data series.
     *
     * @param n the identifier number of series (<code>-1</code> sets for all series).
     * @param size the size value for the series.
     */
    public void setSeriesSize(int n, int size) {
        try {
            if (n == -1) {
                for (int i = 0; i < seriesSize.length; i++) {
                    seriesSize[i] = size;
                }
            } else {
                seriesSize[n] = size;
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series: " + n);
        }

        refresh();
    }

    /**
     * Sets the point sizes of series (<code>0</code> for the default and
     * positive value for the non-default setting).
     *
     * @param n the identifier of series (<code>-1</code> sets for all series).
     * @param sizes the array of sizes for series.
     */
    public void setPointSizes(int n, int sizes[]) {
        if (sizes == null) {
            return;
        }

        try {
            // With -1 the same sizes go to every series. The arrays only grow, and entries past
            // sizes.length keep their previous values.
            if (n == -1) {
                for (int i = 0; i < pointSizes.length; i++) {
                    if (sizes.length > pointSizes[i].length) {
                        pointSizes[i] = new int[sizes.length];
                    }

                    System.arraycopy(sizes, 0, pointSizes[i], 0, sizes.length);
                }
            } else {
                if (sizes.length > pointSizes[n].length) {
                    pointSizes[n] = new int[sizes.length];
                }

                System.arraycopy(sizes, 0, pointSizes[n], 0, sizes.length);
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series: " + n);
        }

        refresh();
    }

    /**
     * Returns the base size of the given data series.
     *
     * @param n the identifier number of series
     */
    public int getSeriesSize(int n) {
        try {
            return seriesSize[n];
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series: " + n);
        }
    }

    /**
     * Returns the actual size of the given data point.
     *
     * @param n the identifier number of series
     * @param i the identifier of data point
     */
    public int getPointSize(int n, int i) {
        // A missing entry or a size of 0 or less means the series base size.
        if (pointSizes == null || n >= pointSizes.length ||
            i >= pointSizes[n].length || pointSizes[n][i] <= 0) {
            return getSeriesSize(n);
        }

        return pointSizes[n][i];
    }

    /**
     * Sets the point labels of series.
     *
     * @param n the identifier of series
     * @param labels the array of point labels
     */
    public void setPointLabels(int n, String labels[]) {
        if (labels == null) {
            return;
        }

        // The label array only grows. A shorter array replaces just the first labels and keeps the
        // rest. The cache is cleared and the layout redone because the label text changes measured
        // sizes.
        try {
            if (labels.length > seriesLabels[n].length) {
                seriesLabels[n] = new String[labels.length];
            }

            System.arraycopy(labels, 0, seriesLabels[n], 0, labels.length);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series: " + n);
        }

        Chart.getLabelCache().clear();
        layoutChanged = true;
        refresh();
    }

    /**
     * Returns the point labels as String array.
     *
     * @param n the series identifier
     */
    public String[] getPointLabels(int n) {
        try {
            if (seriesLabels != null && seriesLabels[n] != null) {
                return seriesLabels[n];
            } else {
                return (new String[0]);
            }
        } catch (IndexOutOfBoundsException e) {
            return (new String[0]);
        }
    }

    /**
     * Sets whether the points of the series are sorted by x when set.
     *
     * @param n the index of series (negative for all series)
     * @param yes the sorting flag
     */
    public void setSeriesSorted(int n, boolean yes) {
        // A negative index applies to every series, and a too-large one is ignored. Only data set
        // later through setSeriesDataSizes is affected; addPointWithSize always inserts in x
        // order.
        if ((n >= 0) && (n < seriesSorted.length)) {
            seriesSorted[n] = yes;
        } else if (n < 0) {
            for (int i = 0; i < seriesSorted.length; i++) {
                seriesSorted[i] = yes;
            }
        }
    }

    /**
     * Tells whether the points of the series are sorted by x when set.
     *
     * @param n the index of series
     */
    public boolean isSeriesSorted(int n) {
        if ((n >= 0) && (n < seriesData.length)) {
            return seriesSorted[n];
        } else {
            return false;
        }
    }

    /**
     * Sets a new label for the axis at the given x-coordinate.
     *
     * @param x the x-coordinate of the axis label
     * @param label the label for the given x-coordinate (<code>null</code> removes the label).
     */
    public void setXLabel(double x, String label) {
        // Keys are Double objects, so a label is found only by an x exactly equal under
        // Double.equals. That comparison tells 0.0 from -0.0 and treats NaN as equal to NaN.
        Double d = new Double(x);
        xLabels.remove(d);

        if (label != null) {
            xLabels.put(new Double(x), label);
        }

        layoutChanged = true;
        refresh();
    }

    /**
     * Returns the label at the given x coordinate.
     *
     * @param x value of the selected x-coordinate
     */
    public String getXLabel(double x) {
        return (String) xLabels.get(new Double(x));
    }

    /**
     * Sets the visibility of the label at the given x-axis value <code>x</code>.
     *
     * @param visible boolean <code>true</code> for visible label
     */
    public void setXLabelVisible(double x, boolean visible) {
        Double d = new Double(x);
        xLabelVisible.remove(d);
        xLabelVisible.put(new Double(x), new Boolean(visible));
        refresh();
    }

    /**
     * Tells if the axis label at the given x is visible.
     *
     * @param x the x-coordinate of the label
     */
    public boolean isXLabelVisible(double x) {
        Boolean b = (Boolean) xLabelVisible.get(new Double(x));

        // A value with no entry is visible.
        if (b == null) {
            return true;
        } else {
            return b.booleanValue();
        }
    }

    /**
     * Sets the color for the axis label located at the given x-coordinate.
     *
     * @param x the x-coordinate of the axis label
     * @param color the color for the given x-coordinate (<code>null</code> removes the color).
     */
    public void setXLabelColor(double x, Color color) {
        Double d = new Double(x);
        xLabelColors.remove(d);

        if (color != null) {
            xLabelColors.put(new Double(x), color);
        }

        refresh();
    }

    /**
     * Returns the color for the axis label located at the given x-coordinate.
     *
     * @param x the x-coordinate of the label
     */
    public Color getXLabelColor(double x) {
        return (Color) xLabelColors.get(new Double(x));
    }

    /**
     * Sets the color of the title label.
     *
     * @param titleColor the color of the title label.
     */
    public void setTitleColor(Color titleColor) {
        this.titleColor = titleColor;
        refresh();
    }

    /**
     * Returns the color of the title label.
     */
    public Color getTitleColor() {
        // An unset title color follows the current foreground.
        return (titleColor != null) ? titleColor : getForeground();
    }

    /**
     * Sets the data labels (x-axis) for the data set.
     * Removes all labels if a <code>null</code> parameter
     * is given.
     *
     * @param x the x-coordinates for which the labels are set
     * @param labels the array of labels
     */
    public void setXLabels(double x[], String labels[]) {
        // A null argument clears every label but neither clears the label cache nor refreshes.
        if ((x == null) || (labels == null)) {
            xLabels.clear();

            return;
        }

        int n;

        // Pairs values and labels up to the shorter array and ignores the extra entries. A null
        // label removes the one at that x.
        for (n = 0; n < Math.min(x.length, labels.length); n++) {
            Double d = new Double(x[n]);
            xLabels.remove(d);

            if (labels[n] != null) {
                xLabels.put(d, labels[n]);
            }
        }

        Chart.getLabelCache().clear();
        layoutChanged = true;
        refresh();
    }

    /**
     * Returns the sorted x-values of the axis labels.
     */
    public double[] getXLabelValues() {
        // Hashtable keys come in no defined order, so the values are copied into point rows and
        // sorted with sortSeries. Passing -1 keeps the sort from touching any point labels.
        double temp[][] = new double[xLabels.size()][3];
        Enumeration e = xLabels.keys();

        for (int i = 0; e.hasMoreElements(); i++) {
            Double v = (Double) e.nextElement();
            temp[i][0] = v.doubleValue();
            temp[i][1] = v.doubleValue();
        }

        sortSeries(-1, temp, 0, temp.length - 1);

        double result[] = new double[temp.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = temp[i][0];
        }

        return result;
    }

    /**
     * Returns the axis labels as String array.
     */
    public String[] getXLabelNames() {
        // Names come in the table's enumeration order, not sorted by x, so a name's index need not
        // match its value's index in getXLabelValues.
        String names[] = new String[xLabels.size()];
        Enumeration e = xLabels.elements();
        int i = 0;

        while (e.hasMoreElements()) {
            names[i++] = (String) e.nextElement();
        }

        return names;
    }

    /**
     * Sets the visibility of the given x-axis label values.
     * Removes all visibility settings if a <code>null</code> parameter
     * is given.
     *
     * @param x the x-coordinate values for which the visibilities are set
     * @param visibles array of boolean visibility values corresponding to <code>x</code> array
     */
    public void setXLabelVisibles(double x[], boolean visibles[]) {
        if ((x == null) || (visibles == null)) {
            xLabelVisible.clear();

            return;
        }

        for (int n = 0; n < Math.min(x.length, visibles.length); n++) {
            Double d = new Double(x[n]);
            xLabelVisible.remove(d);
            xLabelVisible.put(d, new Boolean(visibles[n]));
        }

        refresh();
    }

    /**
     * Returns the array of visibility flags bound to x labels.
     */
    public boolean[] getXLabelVisibles() {
        // Flags come in the table's enumeration order, not tied to getXLabelValues.
        boolean visibles[] = new boolean[xLabelVisible.size()];
        Enumeration e = xLabelVisible.elements();
        int i = 0;

        while (e.hasMoreElements()) {
            Boolean v = (Boolean) e.nextElement();
            visibles[i++] = v.booleanValue();
        }

        return visibles;
    }

    /**
     * Sets the colors of the axis (along x-axis) tick labels.
     * Removes all colors if a <code>null</code> parameter is given.
     *
     * @param x the x-coordinate values for which the colors are set
     * @param colors array of colors corresponding to <code>x</code> array
     */
    public void setXLabelColors(double x[], Color colors[]) {
        if ((x == null) || (colors == null)) {
            xLabelColors.clear();

            return;
        }

        for (int n = 0; n < Math.min(x.length, colors.length); n++) {
            Double d = new Double(x[n]);
            xLabelColors.remove(d);

            if (colors[n] != null) {
                xLabelColors.put(d, colors[n]);
            }
        }

        refresh();
    }

    /**
     * Returns the colors of the axis labels as Color[] array.
     */
    public Color[] getXLabelColors() {
        // Colors come in the table's enumeration order, not tied to getXLabelValues.
        Color colors[] = new Color[xLabelColors.size()];
        Enumeration e = xLabelColors.elements();
        int i = 0;

        while (e.hasMoreElements()) {
            colors[i++] = (Color) e.nextElement();
        }

        return colors;
    }

    /**
     * Sets the legend position of this chart.
     */
    public void setLegendStyle(int style) {
        if (legendPosition != style) {
            legendPosition = style;
            layoutChanged = true;
            refresh();
        }
    }

    /**
     * Sets the flag if the legend is shown in the chart or not.
     *
     * @param yes the boolean flag for showing the legend
     */
    public void setLegendEnabled(boolean yes) {
        if (yes != legendEnabled) {
            legendEnabled = yes;
            refresh();
        }
    }

    /**
     * Returns the flag if the legend is shown in the chart or not.
     */
    public boolean isLegendEnabled() {
        return legendEnabled;
    }

    /**
     * Returns the legend style of this chart.
     */
    public int getLegendStyle() {
        return legendPosition;
    }

    /**
     * Sets the x-values of additional grid lines.
     * @param gridLines the array of <code>double</code> values to be shown as vertical lines
     */
    public void setVerticalGridLines(double gridLines[]) {
        verticalGridLines = gridLines;
        refresh();
    }

    /**
     * Returns the vertical grid line values set to the plot.
     * @return the array of doubles from this canvas
     */
    public double[] getVerticalGridLines() {
        return verticalGridLines;
    }

    /**
     * Sets the x-value of the vertical grid line indexed by <code>gridLineIndex</code>.
     * The array of lines grows as needed.
     * @param gridLineIndex the index of the vertical grid line
     * @param gridLine <code>double</code> value for the vertical grid line position
     */
    public void setVerticalGridLine(int gridLineIndex, double gridLine) {
        // A negative index is rejected. Unset slots hold Integer.MIN_VALUE, the same value
        // getVerticalGridLine returns for a missing line. Example: index 3 on an empty list gives
        // MIN, MIN, MIN, then the value.
        if (gridLineIndex < 0) {
            throw new IllegalArgumentException("Illegal vertical grid line index: " + gridLineIndex);
        } else if (verticalGridLines == null) {
            verticalGridLines = new double[gridLineIndex + 1];

            for (int i = 0; i < verticalGridLines.length; i++) {
                verticalGridLines[i] = Integer.MIN_VALUE;
            }
        }

        if (gridLineIndex >= verticalGridLines.length) {
            double t[] = new double[gridLineIndex + 1];
            System.arraycopy(verticalGridLines, 0, t, 0, verticalGridLines.length);

            // The last new slot is skipped because it is assigned right after the loop.
            for (int i = verticalGridLines.length; i < t.length - 1; i++) {
                t[i] = Integer.MIN_VALUE;
            }

            verticalGridLines = t;
        }

        verticalGridLines[gridLineIndex] = gridLine;
        refresh();
    }

    /**
     * Returns the value of the vertical line with the given index.
     * If no such line is set, the method returns <code>Integer.MIN_VALUE</code>.
     * @param index the vertical line index
     */
    public double getVerticalGridLine(int index) {
        if (verticalGridLines != null && index < verticalGridLines.length) {
            return verticalGridLines[index];
        } else {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Sets the color of all currently set vertical lines.
     *
     * @param c the color of the vertical lines
     */
    public void setVerticalGridColor(Color c) {
        // Colors only the lines that exist now. A line added later has no color until one is set,
        // and getVerticalGridLineColor then returns the foreground color.
        if (verticalGridLines != null) {
            Color verticalGridColors[] = new Color[verticalGridLines.length];

            for (int i = 0; i < verticalGridLines.length; i++) {
                verticalGridColors[i] = c;
            }

            setVerticalGridColors(verticalGridColors);
        }
    }

    /**
     * Sets the array of colors for the vertical grid lines.
     *
     * @param gridColors the array of colors for the grid lines.
     */
    public void setVerticalGridColors(Color gridColors[]) {
        verticalGridColors = gridColors;
        refresh();
    }

    /**
     * Returns the array of colors set for the vertical lines.
     *
     * @return the array of colors for the grid lines.
     */
    public Color[] getVerticalGridColors() {
        return verticalGridColors;
    }

    /**
     * Sets the color of the vertical line indexed by <code>index</code>.
     *
     * @param index the vertical line's index
     * @param c the color of the vertical line
     */
    public void setVerticalGridLineColor(int index, Color c) {
        if (index < 0) {
            throw new IllegalArgumentException("Illegal vertical grid line index: " + index);
        } else if (verticalGridColors == null) {
            // The color array grows on its own and may be shorter or longer than the line array.
            verticalGridColors = new Color[index + 1];
        }

        if (index >= verticalGridColors.length) {
            Color t[] = new Color[index + 1];
            System.arraycopy(verticalGridColors, 0, t, 0, verticalGridColors.length);
            verticalGridColors = t;
        }

        verticalGridColors[index] = c;
        refresh();
    }

    /**
     * Returns the color of the vertical line indexed by <code>index</code>.
     *
     * @param index the vertical line's index
     */
    public Color getVerticalGridLineColor(int index) {
        if (verticalGridColors != null && index < verticalGridColors.length) {
            return verticalGridColors[index];
        } else {
            return getForeground();
        }
    }

    /**
     * Returns the label set for given point of series identified
     * by series and point identifiers.
     *
     * @param n the identifier of series
     * @param i the identifier of point
     */
    public String getPointLabel(int n, int i) {
        try {
            return (seriesLabels == null || seriesLabels[n] == null) ? null : seriesLabels[n][i];
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Turns the box style on or off.
     */
    public void setBoxStyle(boolean boxStyle) {
        if (this.boxStyle != boxStyle) {
            this.boxStyle = boxStyle;
            refresh();
        }
    }

    /**
     * Returns the boxStyle value of this chart.
     */
    public boolean isBoxStyle() {
        return boxStyle;
    }

    /**
     * Returns the <code>boxStyle</code> flag of this chart.
     * @return <code>true</code> if boxstyle has been set.
     */
    public boolean isBoxStyleSet() {
        return boxStyle;
    }

    /**
     * Sets the tick count of the chart.
     *
     * @param tickCount the number of ticks
     */
    public void setTickCount(int tickCount) {
        if (this.tickCount != tickCount) {
            this.tickCount = tickCount;
            refresh();
        }
    }

    /**
     * Returns the tick count of the chart.
     */
    public int getTickCount() {
        return tickCount;
    }

    /**
     * Sets the highlight of the series.
     * @param n the index of the series (negative for all series)
     */
    public void setSeriesHighlighted(int n, boolean yes) {
        if ((n >= 0) && (n < seriesHighlighted.length)) {
            seriesHighlighted[n] = yes;
        } else if (n < 0) {
            for (int i = 0; i < seriesHighlighted.length; i++) {
                seriesHighlighted[i] = yes;
            }
        }

        refresh();
    }

    /**
     * Returns the highlight flag of the series.
     * @param n the index of the series
     */
    public boolean isSeriesHighlighted(int n) {
        if ((n >= 0) && (n < seriesData.length)) {
            return seriesHighlighted[n];
        } else {
            return false;
        }
    }

    /**
     * Sets the line widths of series.
     *
     * @param n the identifier of series (negative for all series).
     * @param width the width of line.
     */
    public void setSeriesWidth(int n, int width) {
        if ((n >= 0) && (n < seriesWidth.length)) {
            seriesWidth[n] = width;
        } else if (n < 0) {
            for (int i = 0; i < seriesWidth.length; i++) {
                seriesWidth[i] = width;
            }
        }

        refresh();
    }

    /**
     * Returns the line width of series.
     *
     * @param n the identifier of series.
     */
    public int getSeriesWidth(int n) {
        // An index out of range returns the width of series 0.
        if ((n >= 0) && (n < seriesWidth.length)) {
            return seriesWidth[n];
        } else {
            return seriesWidth[0];
        }
    }

    /**
     * Sets the given style for all data series.
     *
     * @param style the style number for all series
     */
    public void setSeriesStyleAll(int style) {
        for (int i = 0; i < seriesStyle.length; i++) {
            setSeriesStyle(i, style);
        }
    }

    /**
     * Sets the given style to the data series.
     *
     * @param n index of the data series
     * @param style the data series style
     */
    public void setSeriesStyle(int n, int style) {
        try {
            seriesStyle[n] = style;
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series: " + n);
        }

        refresh();
    }

    /**
     * Returns the style of the given data series.
     *
     * @param n identifier of the data series
     */
    public int getSeriesStyle(int n) {
        try {
            return seriesStyle[n];
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series: " + n);
        }
    }

    /**
     * Sets the axis label with the given index. Index <code>-1</code>
     * sets the x-axis label; indexes from <code>0</code> to <code>999</code>
     * set further labels, others are ignored.
     *
     * @param series the index of the label
     * @param label <code>String</code> value of the label.
     */
    public void setAxisLabel(int series, String label) {
        // Only -1 to 999 are accepted; other indexes are ignored. Labels from index 0 go into
        // yAxisLabels, which grows to series + 1 entries.
        if ((series < -1) || (series >= 1000)) {
            return;
        }

        if (series == -1) {
            xAxisLabel = label;
        } else {
            int size = Math.max(yAxisLabels.length, series + 1);

            if (series >= yAxisLabels.length) {
                String t[] = new String[size];

                for (int i = 0; i < yAxisLabels.length; i++) {
                    t[i] = yAxisLabels[i];
                }

                yAxisLabels = t;
            }

            yAxisLabels[series] = label;
        }

        refresh();
    }

    /**
     * Returns the axis label with the given index.
     *
     * @param series index of the label (<code>-1</code> for the x-axis label)
     */
    public String getAxisLabel(int series) {
        if (series == -1) {
            return xAxisLabel;
        } else {
            if ((series >= 0) && (series < yAxisLabels.length)) {
                return yAxisLabels[series];
            } else {
                return null;
            }
        }
    }

    /**
     * Sets the colors of the series as java.awt.Color objects
     * (<code>null</code> restores the default colors).
     *
     * @param colors array of colors to be used as series colors.
     */
    public void setSeriesColors(Color colors[]) {
        // The given array is stored as is, so later changes to it show in the chart. A null
        // argument installs a copy of the defaults, so setSeriesColor never changes defaultColors.
        if (colors != null) {
            seriesColors = colors;
        } else {
            seriesColors = new Color[defaultColors.length];
            System.arraycopy(defaultColors, 0, seriesColors, 0, seriesColors.length);
        }

        refresh();
    }

    /**
     * Returns the series colors of this chart as java.awt.Color objects.
     */
    public Color[] getSeriesColors() {
        return seriesColors;
    }

    /**
     * Sets the color of the series as java.awt.Color object.
     *
     * @param series the series index for the color
     * @param c the series color to be set to the chart
     */
    public void setSeriesColor(int series, Color c) {
        // Grows the array as needed. Slots created here are null and fall back to the defaults in
        // getDefaultSeriesColor.
        if (series < 0) {
            throw new IllegalArgumentException("Negative index");
        } else if (series >= seriesColors.length) {
            Color t[] = new Color[series + 1];
            System.arraycopy(seriesColors, 0, t, 0, seriesColors.length);
            seriesColors = t;
        }

        seriesColors[series] = c;
        refresh();
    }

    /**
     * Returns the color of the given series, falling back to the default colors.
     *
     * @param series index of the series
     */
    public Color getDefaultSeriesColor(int series) {
        // Indexes wrap around: with the twenty default colors, series 22 uses default 2. A custom
        // color array wraps by its own length. A null entry there falls back to default number
        // series % min(custom length, 20); e.g. series 5 with four custom colors, entry 1 null,
        // uses default 1.
        Color stdC = defaultColors[series % defaultColors.length];

        if (seriesColors != null && seriesColors.length > 0) {
            stdC = seriesColors[series % seriesColors.length];

            if (stdC == null) {
                int n = Math.min(seriesColors.length, defaultColors.length);
                stdC = defaultColors[series % n];
            }
        }

        return stdC;
    }

    /**
     * Sets a named property. An empty or <code>null</code> value removes it.
     *
     * @param key the name of the property
     * @param value the value of the property
     */
    @Override
    public void setProperty(String key, String value) {
        if ((key == null) || (key.length() <= 0)) {
            return;
        }

        // Keys are stored lower-cased and trimmed, so lookups ignore case and surrounding spaces.
        // An empty or null value removes the key.
        String lcKey = key.toLowerCase().trim();

        if (value != null && value.length() > 0) {
            properties.put(lcKey, value);
        } else {
            properties.remove(lcKey);
        }

        refresh();
    }

    /**
     * Returns the value of the named property.
     *
     * @param key the name of the property
     */
    @Override
    public String getProperty(String key) {
        if (key == null) {
            return null;
        } else {
            // Same key normalization as setProperty.
            key = key.toLowerCase().trim();

            return (String) properties.get(key);
        }
    }

    /**
     * Sets the angle of the given label in degrees.
     *
     * @param label the label name
     * @param value the angle (taken modulo 360)
     */
    @Override
    public void setLabelAngle(String label, int value) {
        if ((label == null) || (label.length() <= 0)) {
            return;
        }

        // Java's remainder keeps the sign: 400 becomes 40 and -450 becomes -90.
        value %= 360;
        String lcLabel = label.toLowerCase().trim();

        angleMap.put(lcLabel, new Integer(value));
        Chart.getLabelCache().clear();
        refresh();
    }

    /**
     * Returns the angle of the given label.
     *
     * @param label the label name
     */
    @Override
    public int getLabelAngle(String label) {
        if (label == null) {
            return 0;
        } else {
            label = label.toLowerCase().trim();

            if (angleMap.get(label) != null) {
                return ((Integer) angleMap.get(label)).intValue();
            } else {
                return 0;
            }
        }
    }

    /**
     * Sets array of names to be shown in the legend.
     * @param names the series names to be shown in the legend
     */
    public void setSeriesNames(String names[]) {
        for (int i = 0; i < seriesCount; i++) {
            if (names == null) {
                seriesNames[i] = null;
            } else if (i < names.length) {
                seriesNames[i] = names[i];
            } else {
                seriesNames[i] = null;
            }
        }

        Chart.getLabelCache().clear();
        refresh();
    }

    /**
     * Returns the series names to be shown in the legend.
     * @return String[] the series names to be shown in the legend
     */
    public String[] getSeriesNames() {
        return seriesNames;
    }

    /**
     * Sets a new series name at the given position.
     *
     * @param pos index of the series
     * @param name series name to be set
     */
    public void setSeriesName(int pos, String name) {
        try {
            seriesNames[pos] = name;
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series: " + pos);
        }

        refresh();
    }

    /**
     * Returns the series name at the given position.
     *
     * @param pos index of the series
     */
    public String getSeriesNameAt(int pos) {
        try {
            return seriesNames[pos];
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series: " + pos);
        }
    }

    /**
     * Sets the legend color of the given series.
     *
     * @param series the index of the series
     * @param c the legend color
     */
    public void setSeriesLegendColor(int series, Color c) {
        try {
            if (seriesColorsCustom[series] != c) {
                seriesColorsCustom[series] = c;
                refresh();
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series index: " + series);
        }

        // The legend model's alternative color is updated only when there is more than one series.
        if (getSeriesCount() > 1) {
            legendModel.setAltColor(series, c);
            System.out.println(series + " " + c);
        }
    }

    /**
     * Returns the legend color at the given position.
     *
     * @param series the index
     */
    public Color getSeriesLegendColor(int series) {
        if (series < seriesColorsCustom.length) {
            return seriesColorsCustom[series];
        }

        return null;
    }

    /**
     * Sets the selectability of series.
     *
     * @param yes the boolean <code>true</code> value to make the series selectable
     */
    public void setSeriesSelectable(boolean yes) {
        if (seriesSelectable != yes) {
            seriesSelectable = yes;
            refresh();
        }
    }

    /**
     * Returns the selectability of series.
     */
    public boolean isSeriesSelectable() {
        return seriesSelectable;
    }

    /**
     * Sets the size of the legend.
     * @param legendSize the size of the legend
     */
    public void setLegendSize(int legendSize) {
        if (this.legendStyle != legendSize) {
            this.legendStyle = legendSize;
            refresh();
        }
    }

    /**
     * Returns the size of the legend.
     */
    public int getLegendSize() {
        return legendStyle;
    }

    /**
     * Returns the legend labels of this chart, or the series
     * names if the legend has no labels.
     *
     * @return the set of legend labels.
     */
    @Override
    public String[] getLegendLabels() {
        String types[] = legendModel.getLabels();

        if (types != null) {
            return types;
        } else {
            return getSeriesNames();
        }
    }

    /**
    * Returns the AWT <code>Color</code> object for the given legend index.
    * If no legend color is set, the series color is returned.
    *
    * @param index the legend number for which the color is returned
    */
    @Override
    public Color getLegendColor(int index) {
        Color legendColors[] = legendModel.getColors();

        // A legend model color wins; a null or missing entry falls back to the series color.
        if (legendColors != null && (index >= 0) && (index < legendColors.length)) {
            if (legendColors[index] != null) {
                return legendColors[index];
            }
        }

        return getDefaultSeriesColor(index);
    }

    public void setValueLabelsX(boolean yes) {
        setValueLabelsXAt(-1, yes);
    }

    /**
     * Sets the x-value-label visibility of the set at the given
     * index. The index can be <code>-1</code> to set the value
     * label visibilities for all series.
     */
    public void setValueLabelsXAt(int n, boolean yes) {
        // Index -1 sets every series. Other indexes out of range are ignored, but the refresh
        // still runs.
        if ((n >= 0) && (n < valueLabelsX.length)) {
            valueLabelsX[n] = yes;
        } else if (n == -1) {
            for (int i = 0; i < valueLabelsX.length; i++) {
                valueLabelsX[i] = yes;
            }
        }

        Chart.getLabelCache().clear();
        refresh();
    }

    /**
     * Tells about the visibility of the x-axis value labels.
     */
    public boolean isValueLabelsX() {
        return isValueLabelsXAt(-1);
    }

    /**
     * Tells about the visibility of the given x-axis value labels
     * by series index. With index <code>-1</code> the method
     * returns <code>true</code> if any series has them visible.
     */
    public boolean isValueLabelsXAt(int n) {
        if ((n >= 0) && (n < valueLabelsX.length)) {
            return valueLabelsX[n];
        } else {
            // Index -1 asks whether any series shows them.
            if (n == -1) {
                for (int i = 0; i < valueLabelsX.length; i++) {
                    if (valueLabelsX[i]) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void setValueLabelsY(boolean yes) {
        setValueLabelsYAt(-1, yes);
    }

    /**
     * Sets the y-value-label visibility of the set at the given
     * index. The index can be <code>-1</code> to set the value
     * label visibilities for all series.
     */
    public void setValueLabelsYAt(int n, boolean yes) {
        if ((n >= 0) && (n < valueLabelsY.length)) {
            valueLabelsY[n] = yes;
        } else if (n == -1) {
            for (int i = 0; i < valueLabelsY.length; i++) {
                valueLabelsY[i] = yes;
            }
        }

        Chart.getLabelCache().clear();
        refresh();
    }

    /**
     * Tells about the visibility of the y-axis value labels.
     */
    public boolean isValueLabelsY() {
        return isValueLabelsYAt(-1);
    }

    /**
     * Tells about the visibility of the given y-axis value labels
     * by series index. With index <code>-1</code> the method
     * returns <code>true</code> if any series has them visible.
     */
    public boolean isValueLabelsYAt(int n) {
        if ((n >= 0) && (n < valueLabelsY.length)) {
            return valueLabelsY[n];
        } else {
            if (n == -1) {
                for (int i = 0; i < valueLabelsY.length; i++) {
                    if (valueLabelsY[i]) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sets the value label style of the chart.
     * @param style the value label style: <code>0</code>, <code>1</code>,
     * <code>2</code> or <code>4</code>.
     * @throws IllegalArgumentException for any other style.
     */
    public void setValueLabelStyle(int style) {
        // Only 0, 1, 2 and 4 are accepted; 3 and all other values throw.
        switch (style) {
        case 0:
        case 1:
        case 2:
        case 4:

            if (style != valueLabelStyle) {
                valueLabelStyle = style;
                refresh();
            }

            break;

        default:
            throw new IllegalArgumentException("Invalid valueLabelStyle: " + style);
        }
    }

    /**
     * Returns the value label style of the chart.
     * @return the value label style of the chart.
     */
    public int getValueLabelStyle() {
        return valueLabelStyle;
    }

    /**
     * Sets the flag if the title is shown or hidden.
     *
     * @param yes boolean <code>true</code> for the visible title.
     */
    @Override
    public void setTitleVisible(boolean yes) {
        titleVisible = yes;
        refresh();
    }

    /**
     * Returns the title visibility of this chart.
     *
     * @return boolean title visible flag.
     */
    @Override
    public boolean isTitleVisible() {
        return titleVisible;
    }

    public void setHover(int series, int point) {
        // Calls repaint directly, so it repaints even while repaintEnabled is false.
        hoverPoint = point;
        hoverSeries = series;
        repaint();
    }

    /**
     * Returns the location of the given point as
     * AWT point object.
     *
     * @param series Series index
     * @param point Point index
     */
    public Point getPointAt(int series, int point) {
        // toPoint takes the point index first and the series index second.
        return ((ZoomablePlot) painter).toPoint(point, series);
    }

    /**
     * Sets the axis maximum of the x-axis.
     *
     * @param max maximum of the x-axis.
     */
    public void setXMax(double max) {
        // reset is true when the new maximum lies on the other side of xMin than the old one, i.e.
        // the axis direction flips. The local window is then replaced instead of kept. Example:
        // with xMin 0 and xMax 100, setXMax(-10) flips the axis.
        boolean reset = (((xMax > xMin) && (max < xMin)) |
                ((xMax < xMin) && (max > xMin)));
        xMax = max;

        // Keeps the local maximum inside the new range: on an ascending axis it can only shrink,
        // on a descending one it can only grow. Example: xMin 0, xAxisMax 80; setXMax(50) gives
        // 50, while setXMax(200) keeps 80.
        if (xMax >= xMin) {
            xAxisMax = Math.min(xAxisMax, max);
        } else {
            xAxisMax = Math.max(xAxisMax, max);
        }

        // Unless the x-axis is fixed (axisFixed index 3), the local maximum follows the model
        // maximum, so setXMax(200) would give 200. A direction flip overrides the fixed flag.
        if (!axisFixed[3] || reset) {
            xAxisMax = max;
        }

        refresh();
    }

    public double getXMax() {
        return xMax;
    }

    public void setXMin(double min) {
        // Mirror of setXMax: reset is true when the new minimum moves past xMax and flips the axis
        // direction.
        boolean reset = (((xMin < xMax) && (min > xMax)) |
                ((xMin > xMax) && (min < xMax)));
        xMin = min;

        // Keeps the local minimum inside the new range. Example: xMax 100, xAxisMin 20;
        // setXMin(30) gives 30, and setXMin(-50) keeps 20 while the axis is fixed.
        if (xMax >= xMin) {
            xAxisMin = Math.max(xAxisMin, min);
        } else {
            xAxisMin = Math.min(xAxisMin, min);
        }

        // Unless the x-axis is fixed or the direction flipped, the local minimum follows the model
        // minimum.
        if (!axisFixed[3] || reset) {
            xAxisMin = min;
        }

        refresh();
    }

    public double getXMin() {
        return xMin;
    }

    /**
     * Sets the axis maximum of the y-axis.
     *
     * @param max maximum of the y-axis
     */
    public void setYMax(double max) {
        // Same rules as setXMax, applied to the y-axis, whose fixed flag is axisFixed index 1.
        boolean reset = (((yMax > yMin) && (max < yMin)) |
                ((yMax < yMin) && (max > yMin)));
        yMax = max;

        if (yMax >= yMin) {
            yAxisMax = Math.min(yAxisMax, max);
        } else {
            yAxisMax = Math.max(yAxisMax, max);
        }

        if (!axisFixed[1] || reset) {
            yAxisMax = max;
        }

        refresh();
    }

    public double getYMax() {
        return yMax;
    }

    public void setYMin(double min) {
        // Same rules as setXMin, applied to the y-axis.
        boolean reset = (((yMin < yMax) && (min > yMax)) |
                ((yMin > yMax) && (min < yMax)));
        yMin = min;

        if (yMax >= yMin) {
            yAxisMin = Math.max(yAxisMin, min);
        } else {
            yAxisMin = Math.min(yAxisMin, min);
        }

        if (!axisFixed[1] || reset) {
            yAxisMin = min;
        }

        refresh();
    }

    public double getYMin() {
        return yMin;
    }

    /**
     * Sets the step-size of the x-axis.
     *
     * @param step value of <code>double</code>
     */
    public void setXStep(double step) {
        xAxisStep = step;
        refresh();
    }

    public double getXStep() {
        return xAxisStep;
    }

    /**
     * Sets the step-size of the y-axis.
     *
     * @param step <code>double</code> value
     */
    public void setYStep(double step) {
        yAxisStep = step;
        refresh();
    }

    public double getYStep() {
        return yAxisStep;
    }

    /**
     * Sets the local maximum of the x-axis, limited by the axis range.
     *
     * @param max maximum of the x-axis
     */
    public void setXAxisMax(double max) {
        // Clamps the local maximum between the local minimum and the model maximum; on a
        // descending axis (xMax < xMin) the bounds swap. Example: xMin 0, xMax 100, xAxisMin 20;
        // 150 gives 100 and 10 gives 20.
        xAxisMax = (xMax >= xMin) ? Math.max(xAxisMin, Math.min(xMax, max))
                                  : Math.min(xAxisMin, Math.max(xMax, max));
        refresh();
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setXAxisMin(double min) {
        // Clamps the local minimum between the model minimum and the local maximum. Example: xMin
        // 0, xAxisMax 80; -5 gives 0 and 90 gives 80.
        xAxisMin = (xMax >= xMin) ? Math.min(xAxisMax, Math.max(xMin, min))
                                  : Math.max(xAxisMax, Math.min(xMin, min));
        refresh();
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setYAxisMax(double max) {
        // Same clamp as setXAxisMax, on the y-axis.
        yAxisMax = (yMax >= yMin) ? Math.max(yAxisMin, Math.min(yMax, max))
                                  : Math.min(yAxisMin, Math.max(yMax, max));
        refresh();
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setYAxisMin(double min) {
        // Same clamp as setXAxisMin, on the y-axis.
        yAxisMin = (yMax >= yMin) ? Math.min(yAxisMax, Math.max(yMin, min))
                                  : Math.max(yAxisMax, Math.min(yMin, min));
        refresh();
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    /**
     * Sets the number of decimals on x axis labels
     * (<code>-1</code> derives it from the axis range).
     */
    public void setXDecimals(int decs) {
        xDecimals = decs;
        layoutChanged = true;
        refresh();
    }

    public int getXDecimals() {
        int xDecimalsTemp = xDecimals;

        // The value -1 derives the count from the text of the model bounds. It counts the digits
        // after the last '.' in the double's string form, and a lone "0" counts as none. Example:
        // xMax 12.5 and xMin 0.0 give max(1, 0) = 1 decimal.
        if (xDecimalsTemp == -1) {
            String s1 = getXMax() + "";
            int position = s1.lastIndexOf(".");
            int dec1 = s1.length() - position - 1;

            if (dec1 == 1 && s1.charAt(position + 1) == '0') {
                dec1 = 0;
            }

            String s2 = getXMin() + "";
            position = s2.lastIndexOf(".");
            int dec2 = s2.length() - position - 1;

            if (dec2 == 1 && s2.charAt(position + 1) == '0') {
                dec2 = 0;
            }

            xDecimalsTemp = Math.max(dec1, dec2);

            // Adds one decimal when the range spans two units or less at that precision. Example:
            // xMax 1.0 and xMin 0.0 give 0 decimals and a range of 1, which is at most 2, so the
            // result is 1 decimal.
            if ((2 >= Math.abs((getXMax() - getXMin()) * Math.pow(10, xDecimalsTemp)))) {
                xDecimalsTemp++;
            }
        }

        return xDecimalsTemp;
    }

    public void setYDecimals(int decs) {
        yDecimals = decs;
        layoutChanged = true;
        refresh();
    }

    public int getYDecimals() {
        int yDecimalsTemp = yDecimals;

        // Same derivation as getXDecimals, using the y bounds.
        if (yDecimalsTemp == -1) {
            String s1 = getYMax() + "";
            int position = s1.lastIndexOf(".");
            int dec1 = s1.length() - position - 1;

            if (dec1 == 1 && s1.charAt(position + 1) == '0') {
                dec1 = 0;
            }

            String s2 = getYMin() + "";
            position = s2.lastIndexOf(".");
            int dec2 = s2.length() - position - 1;

            if (dec2 == 1 && s2.charAt(position + 1) == '0') {
                dec2 = 0;
            }

            yDecimalsTemp = Math.max(dec1, dec2);

            if ((2 >= Math.abs((getYMax() - getYMin()) * Math.pow(10, yDecimalsTemp)))) {
                yDecimalsTemp++;
            }
        }

        return yDecimalsTemp;
    }

    /**
     * Sets the x-axis visibility.
     *
     * @param yes boolean <code>true</code> value to show the x-axis.
     */
    public void setXAxisVisible(boolean yes) {
        xAxisVisible = yes;
        refresh();
    }

    /**
     * Returns the x-axis visibility.
     *
     * @return boolean <code>true</code> if the x-axis is visible.
     */
    public boolean isXAxisVisible() {
        return xAxisVisible;
    }

    /**
     * Sets the color of the x-axis.
     *
     * @param c x-axis color.
     */
    public void setXAxisColor(Color c) {
        xAxisColor = c;
        refresh();
    }

    /**
     * Returns the color of the x-axis
     *
     * @return java.awt.Color of the x-axis.
     */
    public Color getXAxisColor() {
        return xAxisColor;
    }

    /**
     * Sets the color of the y-axis.
     *
     * @param c y-axis color.
     */
    public void setYAxisColor(Color c) {
        yAxisColor = c;
        refresh();
    }

    /**
     * Returns the color of the y-axis
     *
     * @return java.awt.Color of the y-axis.
     */
    public Color getYAxisColor() {
        return yAxisColor;
    }

    /**
     * Sets the y-axis visibility.
     *
     * @param yes boolean <code>true</code> if the y-axis is visible.
     */
    public void setYAxisVisible(boolean yes) {
        yAxisVisible = yes;
        refresh();
    }

    /**
     * Returns the y-axis visibility.
     *
     * @return boolean <code>true</code> if the y-axis is visible.
     */
    public boolean isYAxisVisible() {
        return yAxisVisible;
    }

    /**
     * Sets the visibility of the given grid.
     *
     * @param grid grid number
     * @param visible the visibility of the given grid
     */
    public void setGridVisible(int grid, boolean visible) {
        if (grid < gridVisible.length) {
            gridVisible[grid] = visible;
            layoutChanged = true;
            refresh();
        }
    }

    /**
     * Returns the visible state of the given grid.
     * @param grid grid number to be checked
     */
    public boolean isGridVisible(int grid) {
        if (grid < gridVisible.length) {
            // A negative index reads grid 0.
            return gridVisible[Math.max(0, grid)];
        } else {
            return false;
        }
    }

    /**
     * Sets the color of the given axis or grid
     * (<code>null</code> uses the foreground color).
     *
     * @param index the axis index
     * @param c axis color
     */
    public void setAxisColor(int index, Color c) {
        // A negative index is clamped to 0. An index beyond 3 is ignored, but the refresh still
        // runs. A null color stores the foreground current at this call, so a later setForeground
        // does not change this axis.
        index = Math.max(0, index);

        if (index < axisColors.length) {
            axisColors[index] = (c != null) ? c : getForeground();
        }

        refresh();
    }

    /**
     * Returns the color of the given axis or grid.
     */
    public Color getAxisColor(int index) {
        // The index is clamped into 0..3. An unset entry follows the current foreground.
        index = Math.min(axisColors.length - 1, Math.max(0, index));

        return (axisColors[index] != null) ? axisColors[index] : getForeground();
    }

    /**
     * Sets the x-grid visibility to the given <code>boolean</code> value.
     *
     * @param yes boolean value of the x-grid visibility.
     */
    public void setXGridVisible(boolean yes) {
        xGridVisible = yes;
        refresh();
    }

    /**
     * Returns the x-grid visibility.
     *
     * @return boolean <code>true</code> if the x-axis grid is visible.
     */
    public boolean isXGridVisible() {
        return xGridVisible;
    }

    /**
     * Sets the y-grid visibility to the given <code>boolean</code> value.
     *
     * @param yes boolean value of the y-grid visibility.
     */
    public void setYGridVisible(boolean yes) {
        yGridVisible = yes;
        refresh();
    }

    /**
     * Returns the y-grid visibility.
     *
     * @return boolean <code>true</code> if the y-axis grid is visible.
     */
    public boolean isYGridVisible() {
        return yGridVisible;
    }

    /**
    * Sets the color of the grid.
    *
    * @param c the grid color.
    */
    public void setGridColor(Color c) {
        gridColor = c;
        refresh();
    }

    /**
     * Returns the color of the grid.
     */
    public Color getGridColor() {
        return (gridColor != null) ? gridColor : new Color(208, 208, 208);
    }

    /**
     * Sets the color of the axes.
     *
     * @param c the color of the axes
     */
    public void setAxisLineColor(Color c){
        axisColor = c;
        refresh();
    }

    /**
     * Returns the color of the axes.
     */
    public Color getAxisLineColor(){
        return (axisColor != null) ? axisColor : new Color(208, 208, 208);
    }

    /**
     * Sets the range label with the given key, value, color and style.
     * A <code>null</code> color removes the range label.
     *
     * @param key the key of the range label
     * @param y the value of the range label
     * @param color the color used for the given range label
     * @param style the style of the range label (LABEL_STYLE_NONE,
     * LABEL_STYLE_LINE, LABEL_STYLE_BOX, or LABEL_STYLE_ROUND)
     */
    public void setRangeLabel(String key, double y, Color color,
        int style) {
        // The four tables share the key and must stay in step, because formatRangeLabel unboxes
        // the style and value of a key without checking. A null color removes the key from all
        // four.
        if (color == null) {
            rangeLabelKeys.remove(key);
            rangeLabelValues.remove(key);
            rangeLabelColors.remove(key);
            rangeLabelStyles.remove(key);
        } else {
            rangeLabelKeys.put(key, key);
            rangeLabelValues.put(key, new Double(y));
            rangeLabelColors.put(key, color);
            rangeLabelStyles.put(key, new Integer(style));
        }

        layoutChanged = true;
        refresh();
    }

    String formatRangeLabel(String key) {
        String label = "";
        // The value is formatted as a y-axis value (index 1) with the y decimals. Prefix and
        // postfix come from the properties rangeLabelPrefix and rangeLabelPostfix, looked up
        // case-insensitively. Example: key "Goal", value 50 with 0 decimals, round style, order 0
        // gives "Goal 50".
        int style = ((Integer) rangeLabelStyles.get(key)).intValue();
        String value = formatValue(1,
                ((Double) rangeLabelValues.get(key)).doubleValue());

        if (getProperty("rangeLabelPrefix") != null) {
            value = getProperty("rangeLabelPrefix") + value;
        }

        if (getProperty("rangeLabelPostfix") != null) {
            value = value + getProperty("rangeLabelPostfix");
        }

        switch (style) {
        case LABEL_STYLE_NONE:
            label = "";

            break;

        case LABEL_STYLE_LINE:
            label = key;

            break;

        case LABEL_STYLE_BOX:
            label = value;

            break;

        case LABEL_STYLE_ROUND:

            if (rangeLabelOrder == 0) {
                label = key + " " + value;
            } else {
                label = value + " " + key;
            }

            break;

        default:
            break;
        }

        return label;
    }

    /**
     * Sets the order of key and value in range labels.
     * <code>0</code> sets the key in front of value,
     * <code>1</code> sets the value in front of key.
     * @param mode the order (clamped to 0 or 1)
     */
    public void setRangeLabelOrder(int mode) {
        // Values below 0 become 0 and values above 1 become 1.
        rangeLabelOrder = Math.min(1, Math.max(0, mode));

        layoutChanged = true;
        refresh();
    }

    /**
     * Returns the order of key and value in range labels.
     */
    public int getRangeLabelOrder() {
        return rangeLabelOrder;
    }

    /**
     * Sets the background color of the chart canvas.
     */
    @Override
    public void setBackground(Color c) {
        super.setBackground(c);
        refresh();
    }

    /**
     * Sets the foreground color of the chart canvas.
     */
    @Override
    public void setForeground(Color c) {
        super.setForeground(c);
        refresh();
    }

    /**
     * Sets the chart background color value of this canvas.
     */
    @Override
    public void setBackgroundColorValue(Color c) {
        backgroundColor = c;
        refresh();
    }

    /**
     * Returns the chart background color value of this canvas.
     */
    @Override
    public Color getBackgroundColorValue() {
        return backgroundColor;
    }

    /**
     * Sets the chart foreground color value of this canvas.
     */
    @Override
    public void setForegroundColorValue(Color c) {
        foregroundColor = c;
        refresh();
    }

    /**
     * Returns the chart foreground color value of this canvas.
     */
    @Override
    public Color getForegroundColorValue() {
        return foregroundColor;
    }

    /**
    * Sets the footer of the chart plot into the given <code>String</code>.
    *
    * @param footer the footer of this plot
    */
    @Override
    public void setFooter(String footer) {
        this.footer = footer;
        refresh();
    }

    /**
     * Returns the footer of the component.
     */
    public String getFooter() {
        return footer;
    }

    /**
    * Sets the maximum number of ticks along the x-axis
    * (<code>-1</code> for the automatic value).
    *
    * @param count the number of ticks along the x-axis
    */
    public void setXGridCount(int count) {
        if (count != xGridCount) {
            // A negative count stores Integer.MAX_VALUE, which means automatic; getXGridCount
            // turns it back into -1.
            if (count > -1) {
                xGridCount = count;
            } else {
                xGridCount = Integer.MAX_VALUE;
            }

            refresh();
        }
    }

    /**
     * Returns the number of ticks along the x-axis (<code>-1</code> for the
     * automatic value).
     */
    public int getXGridCount() {
        if (xGridCount != Integer.MAX_VALUE) {
            return xGridCount;
        } else {
            return -1;
        }
    }

    /**
    * Sets the maximum number of ticks along the y-axis
    * (<code>-1</code> for the automatic value).
    *
    * @param count the number of ticks along the y-axis
    */
    public void setYGridCount(int count) {
        if (count != yGridCount) {
            // Same encoding as setXGridCount.
            if (count > -1) {
                yGridCount = count;
            } else {
                yGridCount = Integer.MAX_VALUE;
            }

            refresh();
        }
    }

    /**
     * Returns the number of ticks along the y-axis (<code>-1</code> for the
     * automatic value).
     */
    public int getYGridCount() {
        if (yGridCount != Integer.MAX_VALUE) {
            return yGridCount;
        } else {
            return -1;
        }
    }

    /**
     * Sets the given axis to be fixed. Releasing index <code>1</code>
     * resets the local y range, releasing index <code>3</code>
     * resets the local x range.
     *
     * @param index the axis index
     * @param yes boolean flag for the fixed axis.
     */
    public void setAxisFixed(int index, boolean yes) {
        // The index is clamped into 0..3, so a negative index acts as 0 and a larger one as 3.
        index = Math.min(axisFixed.length - 1, Math.max(0, index));
        axisFixed[index] = yes;

        // Releasing the y-axis (1) or the x-axis (3) restores the local window to the full model
        // range. The maximum is set first because each setter clamps against the other local
        // bound. While the old local minimum is still at or below the model maximum, the maximum
        // can reach the model maximum, and the minimum then reaches the model minimum.
        if (!yes) {
            if (index == 1) {
                setYAxisMax(getYMax());
                setYAxisMin(getYMin());
            } else if (index == 3) {
                setXAxisMax(getXMax());
                setXAxisMin(getXMin());
            }
        }

        layoutChanged = true;
        refresh();
    }

    /**
     * Tells about the fixed axis flag.
     *
     * @param index the axis index
     */
    public boolean isAxisFixed(int index) {
        index = Math.min(axisFixed.length - 1, Math.max(0, index));

        return axisFixed[index];
    }

    /**
    * Sets whether mouse events are passed to the zoom handling.
    *
    * @param yes boolean flag to enable zooming.
    */
    @Override
    public void setZoomEnabled(final boolean yes) {
        this.zoomEnabled = yes;
        refresh();
    }

    /**
     * Returns the zoom enabled flag of the chart.
     */
    @Override
    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    /**
     * Sets the insets of this chart canvas. A negative value
     * tells that the inset should be ignored.
     *
     * @param top the top inset
     * @param left the left inset
     * @param bottom the bottom inset
     * @param right the right inset
     */
    @Override
    public void setChartInsets(int top, int left, int bottom, int right) {
        insets.top = top;
        insets.left = left;
        insets.bottom = bottom;
        insets.right = right;
        layoutChanged = true;
        refresh();
    }

    /**
     * Returns the insets of this canvas.
     *
     * @return the insets of this canvas.
     */
    @Override
    public Insets getChartInsets() {
        if (insets != null) {
            // Returns the stored Insets object itself, not a copy, so changing it changes the
            // canvas insets without a refresh.
            return insets;
        } else {
            return new Insets(-1, -1, -1, -1);
        }
    }

    /**
     * Sets the insets set flag.
     *
     * @param index the index (0 for the top, 1 for the left, 2
     * for the bottom, and 3 for the right).
     */
    public void setInsetSet(int index, boolean yes) {
        if ((index >= 0) && (index < insetsSet.length)) {
            insetsSet[index] = yes;
        }
    }

    /**
     * Tells about the insets set flag.
     *
     * @param index the index (0 for the top, 1 for the left, 2
     *  for the bottom, and 3 for the right).
     */
    public boolean isInsetSet(int index) {
        if ((index >= 0) && (index < insetsSet.length)) {
            return insetsSet[index];
        } else {
            return false;
        }
    }

    /**
     * Stores the image with the given identifier and waits until it is loaded.
     * A <code>null</code> image removes the identifier.
     * @param label identifier of the image.
     * @param bufferedImage the image to be stored.
     */
    @Override
    public void setImage(String label, Image bufferedImage) {
        if (label != null) {
            try {
                if (bufferedImage != null) {
                    imageMap.put(label, bufferedImage);
                    // Every stored image uses tracker ID 0, and waitForAll blocks the calling
                    // thread until all images added so far are loaded. If interrupted, the image
                    // stays in the map, possibly not fully loaded.
                    mediaTracker.addImage(bufferedImage, 0);
                    mediaTracker.waitForAll();
                } else {
                    imageMap.remove(label);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads an image from a given file path and waits until it is loaded.
     * @param imageLabel the <code>String</code> path to the image.
     * @return the loaded image.
     */
    @Override
    public Image loadImage(String imageLabel) {
        if (imageLabel == null) {
            return null;
        }

        Image image = Toolkit.getDefaultToolkit().getImage(imageLabel);
        // Each call uses a new tracker with a random ID and blocks until this image loads. The
        // image is returned even on interruption or a load error, never replaced by null.
        MediaTracker tracker = new MediaTracker(this);
        int id = (int) (Math.random() * Integer.MAX_VALUE);
        tracker.addImage(image, id);

        try {
            tracker.waitForID(id);
        } catch (InterruptedException ie) {
            System.out.println("Could not load image: " + imageLabel);
        }

        return image;
    }

    /**
     * Returns the image stored with the given identifier.
     *
     * @param label identifier of the image.
     */
    @Override
    public Image getImage(String label) {
        return (Image) imageMap.get(label);
    }

    /**
    * Sets the repaint enabled flag of this
    * class to disable repaints when setting new values.
    *
    * @param yes boolean flag for enabling repaints
    */
    @Override
    public void setRepaintEnabled(boolean yes) {
        this.repaintEnabled = yes;
    }

    /**
     * Returns the repaint enabled flag.
     *
     * @return boolean <code>true</code> if repaint is enabled.
     */
    @Override
    public boolean isRepaintEnabled() {
        return repaintEnabled;
    }

    public void setValueDecimalsX(int n, int decimals) {
        // Index -1 sets every series. A decimals value of -1 is stored and later means the derived
        // axis decimals.
        if (n == -1) {
            for (int i = 0; i < valueLabelDecimalsX.length; i++) {
                valueLabelDecimalsX[i] = decimals;
            }
        } else if (n >= 0 && n < valueLabelDecimalsX.length) {
            valueLabelDecimalsX[n] = decimals;
        }

        refresh();
    }

    public int getValueDecimalsX(int n) {
        // An index out of range gives 0; a stored -1 means the decimals derived for the axis.
        int decimals = 0;

        if (n >= 0 && n < valueLabelDecimalsX.length) {
            decimals = valueLabelDecimalsX[n];
        }

        if (decimals == -1) {
            decimals = getXDecimals();
        }

        return decimals;
    }

    public void setValueDecimalsY(int n, int decimals) {
        if (n == -1) {
            for (int i = 0; i < valueLabelDecimalsY.length; i++) {
                valueLabelDecimalsY[i] = decimals;
            }
        } else if (n >= 0 && n < valueLabelDecimalsY.length) {
            valueLabelDecimalsY[n] = decimals;
        }

        refresh();
    }

    public int getValueDecimalsY(int n) {
        int decimals = 0;

        if (n >= 0 && n < valueLabelDecimalsY.length) {
            decimals = valueLabelDecimalsY[n];
        }

        if (decimals == -1) {
            decimals = getYDecimals();
        }

        return decimals;
    }

    /**
     * Sets the number format for the axis indexed by <code>i</code>
     * (<code>0</code> to set for x axis and <code>1</code> for the y axis).
     */
    public void setNumberFormat(int i, NumberFormat n) {
        // Only indexes 0 (x) and 1 (y) exist. There is no refresh, so the change shows at the next
        // repaint.
        numberFormats[i] = n;
    }

    /**
    * Returns the number formats for the axis indexed by <code>i</code>
    * (<code>0</code> for x axis and <code>1</code> for the y axis).
    * @return the numberformat of the given axis
    */
    public NumberFormat getNumberFormat(int i) {
        if ((i >= 0) && (i < numberFormats.length)) {
            return numberFormats[i];
        } else {
            return null;
        }
    }

    /**
     * Registers the given <code>ItemListener</code> to this chart canvas.
     *
     * @param l the <code>ItemListener</code> to be set to this chart canvas.
     */
    @Override
    public void addItemListener(ItemListener l) {
        if (l != null) {
            // A null listener is ignored. Adding the same listener twice makes it receive each
            // event twice.
            itemListeners.addElement(l);
        }
    }

    /**
     * Removes the given <code>ItemListener</code> from
     * this chart canvas.
     *
     * @param l the <code>ItemListener</code> to be removed from this chart canvas.
     */
    @Override
    public void removeItemListener(ItemListener l) {
        if ((l != null) && (itemListeners != null)) {
            itemListeners.removeElement(l);
        }
    }

    /**
     * Returns the <code>java.util.Vector</code> of
     * item listeners.
     *
     * @return java.util.Vector of item listeners.
     */
    public Vector getItemListeners() {
        return itemListeners;
    }

    /**
     * Sets the <em>preferred</em> size of this component
     * (in pixels).
     *
     * @param w Width of the preferred size.
     * @param h Height of the preferred size.
     */
    @Override
    public void setPreferredSize(int w, int h) {
        preferredSize.width = w;
        preferredSize.height = h;
    }

    /**
     * Returns a copy of the preferred size set to this component.
     *
     * @return java.awt.Dimension Preferred size of this chart component.
     */
    @Override
    public Dimension getPreferredSize() {
        // Returns a copy, so callers cannot change the stored size through it.
        return new Dimension(preferredSize);
    }

    /**
     * Returns <code>Dimension</code> of the minimum size.
     */
    @Override
    public Dimension getMinimumSize() {
        return new Dimension(100, 70);
    }

    /**
     * Returns the chart painted into a <code>java.awt.Image</code> of
     * the given size.
     *
     * @param w Width of the image.
     * @param h Height of the image.
     */
    @Override
    public Image createScaledImage(int w, int h) {
        // Sizes below 1 become 1. The component is resized to w by h so that paint lays out for
        // the image, then the old size is restored. The restore runs even when no image or
        // graphics could be obtained.
        w = Math.max(1, w);
        h = Math.max(1, h);

        Dimension oldDim = getSize();
        Image image = createImage(w, h);

        if (image != null) {
            Graphics g = image.getGraphics();

            if (g != null) {
                setSize(w, h);
                paint(g);
            }
        }

        setSize(oldDim.width, oldDim.height);

        return image;
    }

    /**
     * Creates an image, using <code>java.awt.image.BufferedImage</code>
     * through reflection when it is available.
     */
    @Override
    public Image createImage(int w, int h) {
        // BufferedImage is looked up by reflection only once, and skipped when the runtime version
        // starts with "1.1". It is built with the (width, height, type) constructor and
        // TYPE_INT_RGB.
        boolean bufferedImageSupported = !(System.getProperty("java.version").startsWith("1.1"));

        if (bufferedImageSupported) {
            if (!bufferedImageChecked) {
                try {
                    bufferedImageClass = Class.forName("java.awt.image.BufferedImage");

                    Class ct[] = { Integer.TYPE, Integer.TYPE, Integer.TYPE };
                    bufferedImageConstructor = bufferedImageClass.getConstructor(ct);
                    bufferedImageType = bufferedImageClass.getField("TYPE_INT_RGB").getInt(null);
                } catch (ClassNotFoundException e) {
                } catch (NoSuchMethodException e) {
                    // Only a missing constructor clears the class, because newInstance cannot run
                    // without one.
                    bufferedImageClass = null;
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                }

                bufferedImageChecked = true;
            }
        } else {
            bufferedImageChecked = true;
        }

        w = Math.max(1, w);
        h = Math.max(1, h);

        Image image = null;

        if (bufferedImageClass != null) {
            try {
                Object args[] = {
                                    new Integer(w), new Integer(h),
                                    new Integer(bufferedImageType)
                                };
                image = (Image) bufferedImageConstructor.newInstance(args);
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

        // Component.createImage returns null while the component is not displayable. A hidden
        // Frame then gets a native peer through addNotify to create the image, and the peer is
        // released right after.
        if (image == null) {
            image = super.createImage(w, h);

            if (image == null) {
                if (hiddenFrame == null) {
                    hiddenFrame = new Frame();
                }

                hiddenFrame.addNotify();

                image = hiddenFrame.createImage(w, h);
                hiddenFrame.removeNotify();
            }
        }

        return image;
    }

    @Override
    public Image createPlainImage(int w, int h) {
        // Same fallback chain as createImage, without the BufferedImage path.
        w = Math.max(1, w);
        h = Math.max(1, h);

        Image image = super.createImage(w, h);

        if (image == null) {
            if (hiddenFrame == null) {
                hiddenFrame = new Frame();
            }

            hiddenFrame.addNotify();
            image = hiddenFrame.createImage(w, h);
            hiddenFrame.removeNotify();
        }

        return image;
    }

    /**
     * Returns the series (or legend) index at the given location
     * and sets the hoverSeries and hoverPoint values to reflect
     * the hit. Returns <code>-1</code> if nothing is hit.
     *
     * @param p the location to check
     */
    protected int findPoint(Point p) {
        // Hover state is cleared first, so hoverSeries and hoverPoint always describe the latest
        // hit or stay -1. The legend is tested before the data points, so a legend entry lying
        // over a point wins and leaves hoverPoint at -1.
        if (p == null || getGraphBounds() == null) {
            return -1;
        }

        hoverPoint = -1;
        hoverSeries = -1;

        int seriesCnt = getSeriesCount();

        // The legend is checked first
        int t = interaction.indexAt(p, legendModel);

        if (t >= 0) {
            hoverSeries = t;

            return t;
        }

        for (int s = 0; s < seriesCnt; s++) {
            for (int i = 0; i < seriesData[s].length; i++) {
                int sa = Math.max(1, seriesSize[s]);

                if (i < pointSizes[s].length) {
                    if (pointSizes[s][i] > 0) {
                        sa = pointSizes[s][i];
                    }
                }

                // The hit box is a square whose half-width is half the point size, at least 2
                // pixels. Example: size 10 gives plus or minus 5 (11 by 11); a base size of 0
                // gives max(1, 0) / 2 = 0, raised to 2. The first hit in series and point order
                // wins.
                int d = Math.max(sa / 2, 2);

                Point q = ((ZoomablePlot) painter).toScreenPoint(seriesData[s][i][0],
                        seriesData[s][i][1], getGraphBounds());

                if ((p.x >= (q.x - d) && p.x <= (q.x + d)) &
                        (p.y >= (q.y - d) && p.y <= (q.y + d))) {
                    hoverPoint = i;
                    hoverSeries = s;

                    return s;
                }
            }
        }

        return -1;
    }

    /**
     * Selects the series and point, fires the item events
     * to listeners if <code>notify</code> is set.
     */
    public void selectPoint(int series, int point, boolean select, boolean notify) {
        selectPoint(series, point, select, false, notify);
    }

    /**
     * Selects the series and point and fires the item events
     * to listeners.
     */
    public void selectPoint(int series, int point, boolean select) {
        selectPoint(series, point, select, false, true);
    }

    /**
     * Selects the series and point, fires the item events
     * to listeners if <code>notify</code> is set and marks the
     * selected series as pressed.
     */
    @Override
    public void selectPoint(int series, int point, boolean select,
        boolean fromEvent, boolean notify) {
        // Every pressed flag is cleared first, so at most one series is pressed afterwards.
        for (int i = 0; i < seriesPressed.length; i++) {
            seriesPressed[i] = false;
        }

        // Deselect if none selected
        if ((series == -1) && (point == -1) &&
                ((selectedSeries != -1) || (selectedPoint != -1))) {
            // The DESELECTED event carries the previous selection, not (-1, -1).
            if (notify) {
                fireItemEvent(this, ItemEvent.DESELECTED,
                    new int[] { selectedSeries, selectedPoint });
            }

            selectedPoint = -1;
            selectedSeries = -1;
        }
        else if ((point >= -1 || series >= -1) && select) {
            // When the selection moves to another series, listeners see DESELECTED for the old one
            // before SELECTED for the new one. Another point of the same series fires only
            // SELECTED.
            if (notify) {
                if ((selectedSeries != -1) && (selectedSeries != series)) {
                    fireItemEvent(this, ItemEvent.DESELECTED,
                        new int[] { selectedSeries, selectedPoint });
                }
            }

            if (notify) {
                fireItemEvent(this, ItemEvent.SELECTED,
                    new int[] { series, point });
            }

            selectedPoint = point;
            selectedSeries = series;
        }

        // With select false the selection is left unchanged, but the series is no longer pressed.
        if ((series >= 0) && (series < seriesPressed.length)) {
            seriesPressed[series] = select;
        }

        refresh();
    }

    /**
     * Returns the selected series.
     */
    public int getSelectedSeries() {
        return selectedSeries;
    }

    /**
     * Returns the selected point.
     */
    public int getSelectedPoint() {
        return selectedPoint;
    }

    /**
     * Tells if the given series is the selected one.
     */
    public boolean isSelectedSeries(int series) {
        return series >= 0 && (series == selectedSeries);
    }

    /**
     * Returns <code>null</code>; selections are reported through item events.
     */
    @Override
    public Object[] getSelectedObjects() {
        return null;
    }

    //////////////////////////////////////
    // Private/internal methods
    //

    /**
     * Splits the string by the delimiter (default ",") and returns
     * the trimmed parts. If <code>resource</code> is <code>null</code>
     * the method returns an empty array.
     *
     * @param resource the string to split
     * @param delim Delimiter that is used to split the string.
     * @return String[] Array of parts.
     */
    public static String[] splitString(String resource, String delim) {
        // A null delimiter means ",". A string that does not contain the delimiter comes back as a
        // single element and is not trimmed; otherwise each part is trimmed with trimString.
        if (delim == null) {
            delim = ",";
        }

        String returnValues[];

        if (resource == null) {
            returnValues = new String[0];
        } else if (resource.indexOf(delim) == -1) {
            returnValues = new String[] { resource };
        } else {
            int len = resource.length();
            int dLen = delim.length();
            int dCount = 1;
            int i = 0;

            // The first pass counts the parts: one, plus one per delimiter. A delimiter at the
            // very end still counts, so "a,b," gives three parts and the last one is empty.
            while (i >= 0) {
                i = resource.indexOf(delim, i);

                if ((i == -1) || (i == (len - dLen))) {
                    if (i == (len - dLen)) {
                        i = -1;
                        dCount++;
                    }
                } else {
                    i += dLen;
                    dCount++;
                }
            }

            returnValues = new String[dCount];
            i = 0;

            for (int j = 0; j < dCount; j++) {
                boolean emptyString = false;

                // A part that starts with the delimiter is an empty part, either between two
                // adjacent delimiters or at the start. Example: "a,,b" gives "a", "", "b", and
                // ",a" gives "", "a".
                if ((i < len) && (resource.charAt(i) == delim.charAt(0))) {
                    emptyString = true;

                    for (int k = 1; k < dLen; k++) {
                        if (resource.charAt(i + k) != delim.charAt(k)) {
                            emptyString = false;
                        }
                    }
                }

                if (emptyString) {
                    returnValues[j] = "";
                    i += dLen;
                } else {
                    // The search starts one past i because the character at i does not begin a
                    // delimiter here. When no delimiter is left, r is -1 and the rest of the
                    // string is the last part.
                    int r = resource.indexOf(delim, i + 1);

                    String temp = (r > 0) ? resource.substring(i, r) : resource.substring(i);
                    returnValues[j] = trimString(temp);
                    i = r + dLen;
                }
            }
        }

        return returnValues;
    }

    /**
     * Trims white space from the string. If the string contains line
     * breaks, line breaks at the ends are kept.
     * Returns <code>null</code> for a <code>null</code> string.
     *
     * @param inputS String to trim
     */
    static String trimString(String inputS) {
        if (inputS == null) {
            return null;
        }

        // Without a line break this is plain String.trim().
        if (inputS.indexOf("\n") == -1) {
            return inputS.trim();
        }

        int len = inputS.length();
        int st = 0;

        // Strips spaces and control characters from both ends but stops at a '\n', so "  a\n "
        // becomes "a\n". A '\r' is stripped like any other character below a space.
        while ((st < len) && (inputS.charAt(st) <= ' ') && (inputS.charAt(st) != '\n')) {
            st++;
        }

        while ((st < len) &&
                (inputS.charAt(len - 1) <= ' ') && (inputS.charAt(len - 1) != '\n')) {
            len--;
        }

        // The same instance is returned when nothing was removed.
        if ((st > 0) || len < inputS.length()) {
            return inputS.substring(st, len);
        } else {
            return inputS;
        }
    }

    @Override
    public void paintTo(Graphics g, Image i) {
        painter.attach(g, i);
        refresh();
    }

    @Override
    public void update() {
        painter.detach();
        refresh();
    }

    /**
     * Repaints the component if repainting is enabled.
     */
    @Override
    public void refresh() {
        // While repainting is disabled, changes are stored but not shown. Turning it back on does
        // not repaint by itself.
        if (repaintEnabled) {
            repaint();
        }
    }

    /**
     * Returns the size of the stored image with the given identifier.
     * @param label the identifier of the image
     */
    Dimension getImageSize(String label) {
        Dimension d = new Dimension(0, 0);

        if (label != null) {
            Image image = (Image) imageMap.get(label);

            if (image != null) {
                // Width and height stay -1 while AWT does not yet know them. The result is 0 by 0
                // when no image is stored under the label.
                d.width = image.getWidth(this);
                d.height = image.getHeight(this);
            }
        }

        return d;
    }

    /**
     * Sets the thousands separator character of this component. If
     * <code>null</code> is given, the default separator is used.
     * With the parameter "off" the thousands separator is disabled.
     * Longer strings are cut to their first character.
     */
    @Override
    public void setThousandsSeparator(String thousandsSeparator) {
        // Longer strings are cut to their first character unless they spell "off" in any case with
        // surrounding spaces; the second branch then normalizes them to "off". A single space is
        // kept as is because trimming would remove it. Example: ".," gives "." and " Off " gives
        // "off".
        this.thousandsSeparator = thousandsSeparator;

        if (this.thousandsSeparator != null &&
                this.thousandsSeparator.length() > 1 &&
                !this.thousandsSeparator.trim().equalsIgnoreCase("off")) {
            this.thousandsSeparator = this.thousandsSeparator.substring(0, 1);
        } else if (this.thousandsSeparator != null &&
                !this.thousandsSeparator.equals(" ")) {
            this.thousandsSeparator = this.thousandsSeparator.trim().toLowerCase();
        }

        refresh();
    }

    /**
     * Returns the thousands separator character of this component,
     * or <code>null</code> if none is set.
     */
    @Override
    public String getThousandsSeparator() {
        return thousandsSeparator;
    }

    /**
     * Sets the locale of this chart canvas.
     * @param locale locale for the numeric formatting.
     */
    @Override
    public void setLocale(Locale locale) {
        // Replaces the shared numberFormat. formatNumber uses it for all its formatting only while
        // a locale is set; with no locale the default-locale format is used only for grouping the
        // whole part.
        this.locale = locale;

        if (locale != null) {
            numberFormat = NumberFormat.getInstance(locale);
        } else {
            numberFormat = NumberFormat.getInstance();
        }
    }

    /**
     * Returns the locale of this chart canvas.
     */
    @Override
    public Locale getLocale() {
        if (locale != null) {
            return locale;
        } else {
            return Locale.getDefault();
        }
    }

    /**
     * Returns the value formatted for the given axis
     * (<code>0</code> for x, <code>1</code> for y).
     *
     * @return String Formatted number.
     * @param index the axis index
     * @param value Value of the number
     */
    public String formatValue(int index, double value) {
        // Uses the per-axis NumberFormat when one was given to setNumberFormat, otherwise
        // formatNumber. The decimal count comes from the axis, except that zero is always shown
        // without decimals. Any index other than 1 uses the x-axis decimals.
        String returnValue = null;
        NumberFormat nf = getNumberFormat(index);
        int decimals = (value != 0.0) ? getXDecimals() : 0;

        if (index == 1) {
            decimals = (value != 0.0) ? getYDecimals() : 0;
        }

        if (nf != null) {
            // Changes the fraction digits of the caller's NumberFormat object, so every other user
            // of that object gets these settings too.
            nf.setMaximumFractionDigits(decimals);
            nf.setMinimumFractionDigits(decimals);

            StringBuffer buffer = nf.format(value, new StringBuffer(),
                    new FieldPosition(NumberFormat.FRACTION_FIELD));

            if (buffer != null) {
                returnValue = buffer.toString();
            }
        }

        if (returnValue == null) {
            returnValue = formatNumber(value, decimals);
        }

        return returnValue;
    }

    /**
     * Returns the formatted string value of the given <code>double</code> value
     * with the given number of decimals. If a locale is set, the localized
     * number format is used. Otherwise the thousands separator set by
     * <code>setThousandsSeparator(String)</code> is used.
     *
     * @param value Value of the number
     * @param decimals Desired decimal places of the value
     * @return String Formatted number.
     */
    @Override
    public synchronized String formatNumber(double value, int decimals) {
        // Synchronized because every call changes the fraction digits or the grouping flag of the
        // shared numberFormat before using it. With a locale set, the localized format does all
        // the work and the thousands separator is not used.
        if (locale != null) {
            numberFormat.setMaximumFractionDigits(decimals);
            numberFormat.setMinimumFractionDigits(decimals);

            return numberFormat.format(value);
        }

        long roundValue;

        // Rounds half away from zero, so 2.5 becomes 3 and -2.5 becomes -3.
        if (value >= 0) {
            roundValue = (long) (value + 0.5);
        } else {
            roundValue = (long) (value - 0.5);
        }

        // Whole numbers that need no grouping take a shortcut. With zero decimals, any rounded
        // value strictly between -1000 and 1000 is returned as plain digits, e.g. 999.4 gives
        // "999".
        if (decimals == 0 && roundValue < (long) 1e3 &&
                roundValue > (long) -1e3) {
            return roundValue + "";
        }

        // Round to the given decimal count
        long decimalValue = (long) Math.pow(10, decimals);
        // temp holds the value scaled to a whole count of the smallest shown unit. Example: 3.05
        // with two decimals gives 305.
        long temp = (Math.round(value * decimalValue));

        // Adding decimalValue puts a leading 1 in front of the fraction digits, so their leading
        // zeros survive the string conversion. Example: 305 % 100 = 5, plus 100 gives 105, and
        // dropping the first character gives "05".
        long decimalsOnly = (Math.abs(temp) % decimalValue + decimalValue);

        // At a magnitude of one million or more the fraction digits are forced to zeros, so
        // 1234567.891 with two decimals ends in ".00".
        if ((value >= 1e6) || (value <= -1e6)) {
            decimalsOnly = decimalValue;
        }

        String returnValue = "";

        if (decimals > 0) {
            returnValue = "." + (decimalsOnly + "").substring(1);
        }

        // Integer division drops the fraction and leaves the whole part, e.g. 305 / 100 = 3.
        temp /= decimalValue;

        // A null separator uses the default grouping of numberFormat, and "off" turns grouping
        // off. Any other string is used by the hand-built grouping below.
        if (thousandsSeparator == null) {
            numberFormat.setGroupingUsed(true);
            returnValue = numberFormat.format(temp) + returnValue;
        } else if (thousandsSeparator.trim().equalsIgnoreCase("off")) {
            numberFormat.setGroupingUsed(false);
            returnValue = numberFormat.format(temp) + returnValue;
        } else {
            long rest = temp;

            // Builds groups of three digits from the right. Adding 1000 and dropping the first
            // digit pads each group with zeros. Example: 1234005 with separator "'" gives "'005",
            // then "'234", then the unpadded top group "1", which makes "1'234'005".
            if (rest > 0) {
                while (rest >= 1) {
                    long v0 = (rest % 1000);
                    long v1 = (v0 + 1000);

                    if (v1 < 1000 || rest < 1000) {
                        returnValue = (rest % 1000 + returnValue);
                    } else {
                        returnValue = (thousandsSeparator + (v1 + "").substring(1) +
                            returnValue);
                    }

                    rest /= 1000;
                }
            } else if (rest < 0) {
                while (rest <= -1) {
                    long v0 = (rest % 1000);
                    // For negative numbers the remainder is negative, so subtracting 1000 turns -5
                    // into -1005, and substring(2) skips both the sign and the guard digit to give
                    // "005". Only the top group keeps its minus sign, e.g. "-1'234'005".
                    long v1 = (v0 - 1000);

                    if (v1 > -1000 || rest > -1000) {
                        returnValue = (rest % 1000 + returnValue);
                    } else {
                        returnValue = (thousandsSeparator + (v1 + "").substring(2) +
                            returnValue);
                    }

                    rest /= 1000;
                }
            } else if (rest == 0) {
                returnValue = "0" + returnValue;
            }
        }

        // When the whole part rounds to zero its sign is lost. Example: -0.4 with one decimal
        // gives temp 0 and the fraction ".4", so the minus is added back to make "-0.4".
        if (value < 0 && temp == 0) {
            returnValue = "-" + returnValue;
        }

        return returnValue;
    }

    /**
     * Puts the clickable map for the given key.
     *
     * @param location the key of the clickable
     * @param map the clickable map
     */
    void putClickable(String location, String map) {
        clickables.put(location, map);
    }

    /**
     * Removes the clickable map with the given key.
     */
    void removeClickable(String location) {
        clickables.remove(location);
    }

    /**
     * Builds the key that binds a clickable map to a data point location,
     * appending the non-negative series and point indexes.
     *
     * @param p String value of the parameter (e.g. <code>url</code>)
     * @param s Index of the series
     * @param i Index of the point
     */
    private String buildKey(String p, int s, int i) {
        // Example: ("url", 2, 5) gives "url_2_5". Negative indexes are left out, so ("url", -1, 5)
        // gives "url_5", matching the lookups in processEvent.
        String k = p;

        if (s >= 0) {
            k += "_" + s;
        }

        if (i >= 0) {
            k += "_" + i;
        }

        return k;
    }

    /**
    * Sorts the points by x recursively using the QuickSort algorithm.
    * The point labels of the series are swapped along.
    *
    * @param n index of the series whose labels are swapped (<code>-1</code> for none)
    * @param s points to be sorted
    * @param left left bound of the range to sort
    * @param right right bound of the range to sort
    */
    private void sortSeries(int n, double[][] s, int left, int right) {
        // Sorts in place by x (column 0) with quicksort, partitioning around the middle element.
        // Arrays of 0 or 1 element return at once, which also covers an empty call with right =
        // -1. Column 2 travels with each point. Labels of series n are swapped only when n is not
        // -1 and both positions lie inside its label array.
        if (left < 0 || right < 0 || s == null || s.length <= 1) {
            return;
        }

        int i = left;
        int j = right;

        if (right > left) {
            double pivot = s[(left + right) / 2][0];

            while (i <= j) {
                while ((i < right) && (s[i][0] < pivot)) {
                    i++;
                }

                while ((j > left) && (s[j][0] > pivot)) {
                    j--;
                }

                if (i <= j) {
                    if (s[i][0] != s[j][0]) {
                        double tmpX = s[i][0];
                        s[i][0] = s[j][0];
                        s[j][0] = tmpX;
                        double tmpY = s[i][1];
                        s[i][1] = s[j][1];
                        s[j][1] = tmpY;
                        double tmpS = s[i][2];
                        s[i][2] = s[j][2];
                        s[j][2] = tmpS;

                        // Swap labels as well
                        if (((n != -1) && n < seriesData.length) &&
                                ((i < seriesLabels[n].length) &&
                                (j < seriesLabels[n].length))) {
                            String label = seriesLabels[n][i];
                            seriesLabels[n][i] = seriesLabels[n][j];
                            seriesLabels[n][j] = label;
                        }
                    }

                    i++;
                    j--;
                }
            }

            if (left < j) {
                sortSeries(n, s, left, j);
            }

            if (i < right) {
                sortSeries(n, s, i, right);
            }
        }
    }

    /**
    * Processes the component and mouse events: hover tracking,
    * point selection, link cursors and the license toggle.
    */
    @Override
    protected void processEvent(AWTEvent e) {
        if (e == null) {
            return;
        }

        // The location is stored first because findPoint and the corner test below read
        // mousePoint.
        if (e instanceof MouseEvent) {
            mousePoint.x = ((MouseEvent) e).getX();
            mousePoint.y = ((MouseEvent) e).getY();
        }

        if ( e instanceof MouseEvent) {
            // The cursor goes back to the default on every mouse event. A handler or the link
            // check below may change it, and setCursor runs only when it differs from the previous
            // cursor.
            previousCursor = currentCursor;
            currentCursor = TextRenderer.defaultCursor;
            // Axis dragging is handled only while an axis is fixed; zooming only when enabled and
            // no drag is in progress.
            if (axisFixed[1] || axisFixed[3]) {
                ((ZoomablePlot) painter).handleAxisDragMouse(e);
            }

            ((ZoomablePlot) painter).handleMarginDragMouse(e);

            if (interaction != null) {
                interaction.handleMouse(e);
            }

            if (zoomEnabled && dragging == null) {
                ((ZoomablePlot) painter).handleZoomMouse(e);
            }

            handleEvent(e);
        }

        Dimension d = getSize();

        switch (e.getID()) {
        case ComponentEvent.COMPONENT_RESIZED:
            // A resize invalidates the layout, the size and the cached image together.
            layoutChanged = true;
            sizeChanged = true;
            imageChanged = true;
            repaint();
            break;

        case MouseEvent.MOUSE_PRESSED:

            // Toggle license if it is enabled
            if (license.enabled) {
                license.enabled = false;
            }
            else {
                // Enable license on a press in the lower left corner
                if ((mousePoint.x > 0 && mousePoint.x < 11) &&
                    (mousePoint.y > (d.height - 11)) &&
                    (mousePoint.y < d.height)) {
                    // The hit area is x from 1 to 10 within the lowest ten pixel rows of the
                    // component.
                    license.enabled = true;
                }
            }

            ((ZoomablePlot) painter).lastClickTime = System.currentTimeMillis();
            break;

        case MouseEvent.MOUSE_RELEASED:

            // Releases before the plot has bounds are ignored.
            if (getGraphBounds() == null) {
                break;
            }

            int index = findPoint(mousePoint);

            // Hit without a point (legend)
            if (index >= 0 && hoverPoint == -1) {
                // An IllegalArgumentException from the selection is swallowed, so the event still
                // reaches super.processEvent.
                try {
                    selectPoint(index, hoverPoint, true, true, true);
                    repaint();
                } catch (IllegalArgumentException ex) {
                }
            }

            // Hit on a point
            else if (index >= 0 && hoverPoint >= 0) {
                try {
                    selectPoint(index, hoverPoint, true, true, true);
                    repaint();
                } catch (IllegalArgumentException ex) {
                }
            }

            // Deselect by releasing somewhere else
            else {
                // A release on empty space clears the selection and fires DESELECTED when
                // something was selected.
                selectPoint(-1, -1, false, true, true);
                repaint();
            }

            break;

        case MouseEvent.MOUSE_MOVED:
            findPoint(mousePoint);

            // Repaints only when the hover target changes, not on every move.
            if ((hoverSeries != lastHoverSeries) ||
                    (hoverPoint != lastHoverPoint)) {
                repaint();
                lastHoverSeries = hoverSeries;
                lastHoverPoint = hoverPoint;
            }

            // Find out if we have a link at the point
            if (clickables.size() > 0 && (hoverPoint > -1 ||
                    hoverSeries > -1)) {
                // Links are looked up by the exact key "url_<series>_<point>" first. Without one,
                // several series fall back to "url_<series>" and a single series to "url_<point>".
                // Example: series 1, point 4 tries "url_1_4", then "url_1".
                String searchable = buildKey("url", hoverSeries, hoverPoint);
                Object temp = clickables.get(searchable);

                if (temp == null) {
                    String t;

                    if (seriesCount > 1) {
                        t = buildKey("url", hoverSeries, -1);
                    } else {
                        t = buildKey("url", -1, hoverPoint);
                    }

                    temp = clickables.get(t);
                }

                if (temp != null) {
                    currentCursor = TextRenderer.handCursor;
                }
            }

            break;

        case MouseEvent.MOUSE_EXITED:
            hoverPoint = -1;
            hoverSeries = -1;
            repaint();
            break;

        default:
            break;
        }

        if (currentCursor != previousCursor) {
            setCursor(currentCursor);
        }

        // Called last, so listeners registered on the component see the event after the internal
        // state is updated.
        super.processEvent(e);
    }

    /**
     * Fires an <code>ItemEvent</code> to all item listeners.
     *
     * @param chartCanvas the source of the event
     * @param eventType the state change (selected or deselected)
     * @param seriesAndPoint the item, an array of series and point indexes
     */
    void fireItemEvent(final ChartCanvas chartCanvas, final int eventType,
        Object seriesAndPoint) {
        // Listeners run synchronously on the calling thread in registration order. The item is an
        // int array holding the series and point indexes.
        if (itemListeners != null) {
            final ItemEvent ie = new ItemEvent(chartCanvas, ItemEvent.ITEM_STATE_CHANGED,
                    seriesAndPoint, eventType);
            Enumeration el = itemListeners.elements();

            while (el.hasMoreElements()) {
                ItemListener il = ((ItemListener) el.nextElement());
                il.itemStateChanged(ie);
            }
        }
    }

    @Override
    public String toString() {
        if (title != null) {
            return getTitle();
        } else {
            return super.toString();
        }
    }

    void setCursorValue(Cursor cursor) {
        this.currentCursor = cursor;
    }

    public static String getVersion() {
        return "4.1.3";
    }
}
