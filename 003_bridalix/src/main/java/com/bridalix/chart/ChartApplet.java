/*
 * Embeds one chart in an applet and drives it entirely from applet parameters. The constructor
 * builds bar, line and pie charts, registers this applet as their item, mouse and motion listener,
 * and binds the active one to a ChartPropertySetter loader. init optionally merges "property =
 * value" lines from a data url, collects the parameters that matter for the current chart type
 * into a Hashtable, lets the loader apply them, and routes applet-level ones (chart type, urls,
 * images, refresh and data settings) through setParameter. setParameter can swap the visible
 * chart, building plotter or gauge components by reflection, and fills urlMap and urlTargets,
 * which the item and mouse handlers consult to open documents or call javascript. Overlays are
 * further ChartApplet instances that read prefixed parameters through this applet as their host,
 * and start and stop run the refresh threads.
 */
package com.bridalix.chart;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * An applet which displays a bar, line, pie, plotter or gauge chart.
 * The chart is configured via the applet parameters.
 *
 * @see BarChart
 * @see LineChart2
 * @see PieChart
 */

public class ChartApplet extends Applet implements ItemListener, MouseListener, MouseMotionListener {

   /*
    * Parameter names common to all chart types.
    */
   private static final String[] chartParameterNames = {
      "seriescount",
      "samplevalues",
      "charttitle",
      "samplecolors",
      "legendcolors",
      "valuedelimiter",
      "valuelabelson",
      "valuelabelangle",
      "valuelabelprefix",
      "valuelabelpostfix",
      "valuelabelstyle",
      "valuelabelfont",
      "valuelabelcolors",
      "legendon",
      "labeldelimiter",
      "samplelabels",
      "samplelabelcolors",
      "samplelabelson",
      "samplelabelstyle",
      "samplelabelfont",
      "serieslabels",
      "serieslabelson",
      "serieslabelstyle",
      "serieslabelcolors",
      "seriesLabelFont",
      "legendposition",
      "legendcolumns",
      "legendreverseon",
      "legendBoxSizeAsFont",
      "automaticrefreshtime",
      "background",
      "foreground",
      "gridimage",
      "chartforeground",
      "chartbackground",
      "alternatechartbackground",
      "titlefont",
      "font",
      "legendfont",
      "3dmodeon",
      "3ddepth",
      "gridoutline3don",
      "legendlabels",
      "graphinsets",
      "overlayinsets",
      "gridadjustmenton",
      "valuelineson",
      "maxvaluelineCount",
      "sampleaxisrange",
      "defaultgridlineson",
      "gridlines",
      "gridlinescolor",
      "defaultgridlinescolor",
      "gridlinecolors",
      "valuelinescolor",
      "rangelabelfont",
      "sampleaxislabel",
      "sampleaxislabelfont",
      "rangeaxislabelfont",
      "visiblesamples",
      "sampleaxislabelangle",
      "barlabelangle",
      "samplelabelangle",
      "rangeadjusterposition",
      "sampledecimalcount",
      "printasbitmap",
      "floatinglabelfont",
      "floatingonlegendoff",
      "urltarget",
      "exporturl",
      "label",
      "samplescrolleron",
      "zoomOn",
      "samplelabelselectioncolor",
      "targetlabelsposition",
      "singleclickurlon",
      "thousandsdelimeter",
      "thousandsdelimiter",
      "locale",
      "data",
      "datainterval",
      "displayversion",
      "format",
      "antialias",
      "complexLabelSeparator",
      "multilineLabelAlignment"};

   /*
    * List of properties used only by BarCharts. They are used in
    * collectParameters to decide which properties to store with the Chart.
    */
   private static final String[] barParameterNames = {"barLabels",
      "barLabelsOn",
      "barLabelStyle",
      "barLabelFont",
      "barLabelColors",
      "autoLabelSpacingOn",
      "multiColorOn",
      "multiSeriesOn",
      "barOutlineOff",
      "barOutlineColor",
      "barAlignment",
      "barType",
      "barShape",
      "barWidth"};

   /*
    * List of properties used only by LineCharts. They are used in
    * collectParameters to decide which properties to store with the Chart.
    */
   private static final String[] linePropertyNames = {"sampleDecimalCount",
      "autoLabelSpacingOn",
      "seriesLineOff",
      "connectedLinesOn",
      "lineWidth",
      "lineStroke",
      "lineStyle",
      "line3DLayout",
      "line3DDepth",
      "stackedOn",
      "outlineOff",
      "missingValuesInterpolated",
      "sampleHighlightOn",
      "sampleHighlightStyle",
      "sampleHighlightSize"};

   /*
    * List of properties used only by PieCharts. They are used in
    * collectParameters to decide which properties to store with the Chart.
    */
   private static final String[] piePropertyNames = {
      "angle",
      "depth",
      "percentLabelsOn",
      "percentLabelStyle",
      "pieLabelsOn",
      "percentDecimalCount",
      "sliceSeperatorOn",
      "sliceSeperatorColor",
      "selectionStyle",
      "startAngle",
      "pieLabelFont",
      "insideLabelFont",
      "outsideLabelFont",
      "pointingLabelFont",
      "detachedDistance",
      "pieRotationOn",
      "gradientSamplesOn"};

   /*
    * List of properties used only by TimeLines. They are used in
    * collectParameters to decide which properties to store with the Chart.
    */
   private static final String[] timeLineParameterNames = {"timeFormatInputLocale",
      "timeFormatInput",
      "timeFormatOutLocale",
      "timeFormatOut",
      "lowerTime",
      "upperTime",
      "timeScale",
      "autoTimeLabelsOn",
      "timeLabels"};

   /*
    * List of properties used only by PlotterChart. They are used in
    * collectParameters to decide which properties to store with the Chart.
    */
   private static final String[] plotterParameterNames = {"plots",
      "XUpperRange",
      "YUpperRange",
      "XLowerRange",
      "YLowerRange",
      "XRangeInterval",
      "YRangeInterval",
      "XRangeDecimalCount",
      "YRangeDecimalCount",
      "XAxisOn",
      "YAxisOn",
      "XAxisColor",
      "YAxisColor",
      "rangeOn",
      "rangeColor",
      "rangeAdjusterOn_right",
      "rangeAdjusterOn_bottom",
      "rangeAxisLabel_right",
      "rangeAxisLabel_left",
      "rangeAxisLabel_top",
      "rangeAxisLabel_bottom",
      "rangeAxisLabelAngle_right",
      "rangeAxisLabelAngle_left",
      "rangeAxisLabelAngle_top",
      "rangeAxisLabelAngle_bottom",
      "XRangeLabels",
      "XRangeLabelAngle",
      "XRangeLabelFont",
      "XValueLinesOn",
      "YValueLinesOn",
      "XValueLinesColor",
      "YValueLinesColor",
      "XMaxValueLineCount",
      "YMaxValueLineCount",
      "seriesOn",
      "plotSize",
      "plotStyle",
      "plotLabels",
      "autoLabelSpacingOn",
      "lineWidth",
      "connectedLinesOn",
      "legendOn",
      "legendLabels",
      "legendColors",
      "legendPosition",
      "legendColumns",
      "seriesColors",
      "XValueLabelsOn",
      "YValueLabelsOn",
      "valueLabelStyle",
      "seriesLabels",
      "seriesLabelsOn",
      "sereisLabelStyle",
      "seriesLabelColors",
      "XValueLabelPrefix",
      "XValueLabelPostfix",
      "YValueLabelPrefix",
      "YValueLabelPostfix",
      "XValueDecimalCount",
      "YValueDecimalCount",
      "floatingOnLegendOff",
      "chartTitle",
      "titleFont",
      "gridImage",
      "plotImage",
      "graphInsets",
      "gridAdjustmenton",
      "locale",
      "thousandsDelimiter",
      "rangelabelfont",
      "plotlabelangle",
      "plotlabelson",
      "plotlabelstyle",
      "plotlabelfont",
      "plotsortingon",
      "antialias"
   };

   /*
    * List of properties used only by GaugeCharts. They are used in
    * collectParameters to decide which properties to store with the Chart.
    */
   private static final String[] gaugeParameterNames = {
      "startangle",
      "endangle",
      "range",
      "lowerrange",
      "rangeinterval",
      "rangecolor",
      "rangelabelson",
      "rangelabelstyle",
      "rangelabelfont",
      "rangelabelcolor",
      "rangetickstyle",
      "rangeticksize",
      "rangeStartAngle",
      "rangeEndAngle",
      "floatinglabelson",
      "background",
      "foreground",
      "chartbackground",
      "chartforeground",
      "rangehighlight",
      "charttitle",
      "rangelabelprefix",
      "rangelabelpostfix",
      "legendon",
      "legendlabels",
      "legendcolors",
      "legendposition",
      "legendcolumns",
      "legendfont",
      "legendimage",
      "pointerLabelsOn",
      "pointerLabels",
      "edgeColor",
      "gaugeAlignment",
      "floatingLabelColor"
   };

   /*
    * Gauge properties which may also be given indexed, e.g. "pointer_1".
    */
   private static final String[] gaugePointerNames = {
      "pointer",
      "pointercolor",
      "pointerstyle",
      "pointersize",
      "sectorhighlight",
      "sectorcolor",
      "border",
      "bordercolor",
      "rangedecimalcount"
   };

   /*
    * Parameter name prefixes which are applied by the applet itself in
    * applyRefreshParameters.
    */
   private static final String[] refreshParameterNames = {
      "chart",
      "exporturl",
      "automaticrefreshtime",
      "urltarget",
      "url",
      "singleclickurlon",
      "legendimage_",
      "plotimage",
      "gridimage",
      "samplehighlightimage",
      "data",
      "datainterval"
   };

   /*
    * Names of properties that are indexed by series number.
    */
   private static final String [] indexedParameterPrefixes = {"samplevalues_", "valuelabelprefix_", "valuelabelpostfix_", "seriesrange_", "valuelabelson_", "sampledecimalcount_"};

   /*
    * Holds the posible property names for the range adjuster and the indexed
    * versions placed in an overlay.
    */
   private static final String [] rangeParameterNames = {
      "rangeon",
      "rangecolor",
      "rangeposition",
      "rangedecimalcount",
      "rangelabelsoff",
      "rangelabelprefix",
      "rangelabelpostfix",
      "rangeaxislabel",
      "rangeaxislabelangle",
      "rangeadjusted",
      "rangestep",
      "range",
      "lowerrange",
      "rangeinterval",
      "currentrange",
      "currentlowerrange",
      "rangeadjusteron"};

   /*
    * Public reference to the active chart.
    */
   public Chart currentChart;

   /*
    * Used as the graph object if the chart is a bar chart.
    */
   public BarChart barChart;

   /*
    * Used as the graph object if the chart is a line chart.
    */
   public LineChart2 lineChart;

   /*
    * Used as the graph object if the chart is a pie chart.
    */
   public PieChart pieChart;

   /*
    * The chart which is currently active, (ie, displayed and in use).
    */
   public Chart activeChart;

   /*
    * Used as the graph object if the chart is a plotter chart.
    */
   public ChartBase plotterChart;

   /*
    * Used as the graph object if the chart is a gauge chart.
    */
   public Component gaugeComponent;

   /*
    * The string that defines the type of the chart e.g., "bar", "line" or "pie".
    */
   String chartType;

   /*
    * The delimiter used to separate plots on a PlotterChart's plot string.
    */
   protected String plotDelimiter = ",";

   /*
    * The delimiter used to separate values on a ChartApplet's samplevalue string.
    */
   protected String sampleValueDelimiter = ",";

   /**
    * When set, getParameter, getAppletContext and getDocumentBase delegate to this applet instead
    * of answering themselves; overlays get their host here.
    */
   private Applet hostApplet;

   /**
    * Maps an overlay property name such as "overlay" or "overlay2" to the ChartApplet that
    * setParameter created for it; itemStateChanged searches it to find which applet owns a clicked
    * chart.
    */
   private Hashtable overlayCharts;

   /**
    * Holds the raw value of the "data" property as last given to setParameter.
    */
   String dataSource;

   /**
    * Seconds parsed from the first token of "dataInterval"; start launches the data interval
    * thread only when this is above zero, so setting it after start has no effect until the next
    * start.
    */
   int  dataIntervalSeconds;

   /**
    * True when the second token of "dataInterval" equals "reset", ignoring case; it keeps its
    * previous value when that token is missing.
    */
   boolean dataIntervalReset;

   /**
    * Created in start and cleared in stop; stop nulls the field before interrupting the thread.
    */
   Thread dataIntervalThread;

   /**
    * Created in start whenever automaticRefreshTime is above zero, and cleared in stop.
    */
   Thread refreshThread;

   /**
    * Type code passed to RefreshThread for the automatic refresh thread.
    */
   private static final int REFRESH_THREAD_TYPE = 0;

   /**
    * Type code passed to RefreshThread for the data interval thread.
    */
   private static final int DATA_INTERVAL_THREAD_TYPE = 1;

   /**
    * Shared hand cursor, shown over chart labels that carry a link and over the graph when a
    * default url exists.
    */
   private static Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);

   /**
    * Shared default cursor instance.
    */
   private static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

   /**
    * Recomputed by collectParameters: an explicit "sampleCount" wins, otherwise it is the length
    * of the longest parsed sample value or plot list, and it bounds the per-sample loops that
    * follow in that method.
    */
   protected int sampleCount;

   /**
    * Set by collectParameters from "seriescount"; stays 1 when the parameter is absent or not an
    * integer, and bounds every per-series loop there.
    */
   protected int seriesCount;

   /**
    * Prepended to every name looked up by getParameter; overlays get "overlayN_" here so a lookup
    * of "charttitle" becomes "overlay2_charttitle".
    */
   private String parameterPrefix;

   /**
    * Twenty-five slots that reset fills with -1.
    */
   private double sampleRangeValues[];

   /**
    * Milliseconds; starts at one hour (3,600,000) and setParameter never lets it drop below 100 or
    * become zero, so start always launches the refresh thread.
    */
   int automaticRefreshTime;

   /**
    * Lower-cased url property names such as "url_1_3" mapped either to a resolved URL or, for
    * javascript: urls and "url_default", to the raw String; findUrl returns either kind and
    * callers check which one they got.
    */
   private Hashtable urlMap;

   /**
    * Lower-cased urltarget property names mapped to window target names; construction and reset
    * put "_self" under plain "urltarget" as the fallback target.
    */
   private Hashtable urlTargets;

   /**
    * Properties read from the data url by loadParametersFromUrl; getParameter falls back to them
    * when the applet itself has no such parameter and no host is set.
    */
   private Hashtable initParameters;

   /**
    * Plot names found in "timeplots_N" values, key and value equal, used to look up per-plot url
    * and urltarget parameters for time line charts.
    */
   protected Hashtable timePlotNames;

   /**
    * When true, one selection or click opens a url; otherwise a double click within
    * DOUBLE_CLICK_MILLIS is required.
    */
   private boolean singleClickUrlOn;

   /**
    * Sample index of the previous SELECTED item event; -1 until the first one so the first
    * selection can never count as a double click.
    */
   private int lastClickSample;

   private int lastClickSeries;

   /**
    * Time of the previous SELECTED item event, compared against the next one to detect a double
    * click.
    */
   private long lastClickTime;

   /**
    * Time of the previous mouse click, used by mouseClicked for its own double-click timing,
    * separate from the item-event timing.
    */
   private long lastMouseClickTime;

   /**
    * Read once in init from "doubleBufferingOff"; when true the charts are added directly to the
    * applet, otherwise each sits in its own DoubleBufferPanel and visibility is switched on that
    * panel.
    */
   private boolean doubleBufferingOff;

   /**
    * Two selections or clicks less than 350 ms apart count as a double click.
    */
   private static final int DOUBLE_CLICK_MILLIS = 350;

   /**
    * Set when an explicit "sampleCount" parses; while set, collectParameters stops deriving the
    * count from the lengths of sample value lists. reset clears it.
    */
   private boolean sampleCountSet;

   /**
    * Set once itemStateChanged has handed a url to the applet context; while true, mouseClicked
    * does not open the default url.
    */
   private boolean urlOpened;

   /**
    * The loader that applies properties to the bound chart; setParameter replaces it with an
    * extension loader for time line, spline, plotter and gauge types.
    */
   public ChartPropertySetter chartDataLoader;

   /**
    * Created in init only in buffered mode, and released in destroy.
    */
   private DoubleBufferPanel barPanel;

   private DoubleBufferPanel linePanel;

   private DoubleBufferPanel piePanel;

   /**
    * The full parameter set gathered in init; mouseClicked appends it, plus width and height, to
    * the export url.
    */
   private Hashtable exportParameters;

   /**
    * Creates a ChartApplet. The Chart initially displays a bar chart.
    */
   public ChartApplet() {
      // Delegates with "bar", so a plain applet starts as a bar chart until the "chart" parameter
      // says otherwise.
      this("bar");
   }

   /**
    * Creates a ChartApplet which displays the given chart type.
    *
    * @param chartType "bar", "line", "pie", "time_line", "spline", "plotter" or "gauge".
    */
   public ChartApplet(String chartType ) {
      this.chartType = chartType;
      // Sized for 25 entries, matching the loop bound in reset.
      sampleRangeValues = new double[25];
      urlMap = new Hashtable();
      urlTargets = new Hashtable();
      urlTargets.put("urltarget", "_self");  // default behavior.
      initParameters = new Hashtable();
      overlayCharts = new Hashtable();
      timePlotNames = new Hashtable();
      // 1000 * 60 * 60 = 3,600,000 ms, one hour.
      automaticRefreshTime = 1000 * 60 * 60;
      // initialize defaults to avoid exceptions.
      lastClickSample = -1;
      // -1 for both indices means no previous selection, so the first click is never taken as the
      // second half of a double click.
      lastClickSeries = -1;
      // create all available charts for toggling between them.
      barChart = new BarChart();
      // All three charts exist from the start so that setParameter can switch types by toggling
      // visibility instead of creating components.
      lineChart = new LineChart2();
      pieChart = new PieChart();

      // Item events carry the selected data point and reach itemStateChanged, which opens the url
      // configured for it.
      barChart.addItemListener(this);
      lineChart.addItemListener(this);
      pieChart.addItemListener(this);

      // Mouse events reach mouseClicked, which handles label links and the default url.
      barChart.addMouseListener(this);
      lineChart.addMouseListener(this);
      pieChart.addMouseListener(this);

      // Motion events reach mouseMoved, which switches to the hand cursor over linked points and
      // labels.
      barChart.addMouseMotionListener(this);
      lineChart.addMouseMotionListener(this);
      pieChart.addMouseMotionListener(this);

      // the bar chart is the default and may not get reassigned if the
      // chartType isn't recgonized.
      activeChart = barChart;
      // Any type other than "line" or "pie", including "plotter" and "gauge", leaves the bar chart
      // active here; those types are built later when setParameter receives "chart".
      if (this.chartType.equals("line")) {
         activeChart = lineChart;
      }
      else if (this.chartType.equals("pie")) {
         activeChart = pieChart;
      }
      else if (this.chartType.equals("time_line")
       || this.chartType.equals("spline")
       || this.chartType.equals("plotter")
       || this.chartType.equals("gauge")) {
         // provide support for the advanced extension charts.
         chartDataLoader = createChartDataLoader();
      }
      // make sure we start assigned to the active chart.
      currentChart = activeChart;
      // if a style is set on the chart then distribute it to the other charts.
      ChartStyle theStyle = barChart.getStyle();
      // Copies the bar chart's style so that switching types keeps the same look.
      if (theStyle != null) {
         lineChart.setStyle(theStyle);
         pieChart.setStyle(theStyle);
      }

      // The loader gets all three charts so it can apply properties to whichever one is bound.
      chartDataLoader = new ChartPropertySetter();
      chartDataLoader.setChartType(this.chartType);
      chartDataLoader.barChart = barChart;
      chartDataLoader.lineChart = lineChart;
      chartDataLoader.pieChart = pieChart;

      // bindComponent returns the component the loader will drive; its result, cast to Chart,
      // becomes the active chart.
      activeChart = (Chart)chartDataLoader.bindComponent(activeChart);
      currentChart = activeChart;
      // No layout manager; doLayout and setParameter size the child components to the full applet
      // area themselves.
      setLayout(null);
   }

   /*
    * Synchronizes the chart's loader to this ChartApplet's members.
    */
   private void adoptLoader(ChartPropertySetter theLoader) {
      // Used for overlays: the overlay applet takes over the loader, chart objects and type that
      // the host's loader created for it, so both sides work on the same charts.
      chartDataLoader = theLoader;
      currentChart = activeChart = theLoader.chart;
      barChart = theLoader.barChart;
      lineChart = theLoader.lineChart;
      pieChart = theLoader.pieChart;
      chartType = theLoader.chartType;
   }

   /**
    * Resets the Applet to its preinitialized state.
    */
   public void reset() {
      // Clears the url tables, data-url parameters, time plot names and overlays before a fresh
      // parameter load; init calls it after the initial chart switch and before reading the data
      // url.
      urlMap.clear();
      urlTargets.clear();
      // Restores the "_self" fallback that itemStateChanged uses when no specific target matches.
      urlTargets.put("urltarget", "_self");  // default
      initParameters.clear();
      timePlotNames.clear();
      // initialize defaults to avoid exceptions.
      lastClickSample = -1;
      lastClickSeries = -1;
      overlayCharts.clear();
      sampleCountSet = false;
      // 25 matches the size given to sampleRangeValues in the constructor.
      for (int i = 0;i < 25; ++i) {
          sampleRangeValues[i] = -1;
      }
      plotDelimiter = ",";
      sampleValueDelimiter = ",";
      singleClickUrlOn = false;
      // Each chart and the loader reset their own state as well.
      barChart.reset();
      lineChart.reset();
      pieChart.reset();
      chartDataLoader.reset();
   }

   /**
    * Creates a bar, line, or pie chart from the given class name. The
    * class, specified by <i>chartClassName</i>, is a class which
    * implements a bar, line, or pie chart.
    * <P>The class name is case sensitive and must be supplied including its package name.
    *
    * @param theChartType  the type of chart, "bar", "line", or "pie".
    * @param chartClassName the name of the chart class to create.
    * @return a new chart of the specified chart type.
    */
   protected Chart createChart(String theChartType, String chartClassName) {
      // With no class name the existing chart of the requested type is returned after printing a
      // message.
      if (chartClassName == null || chartClassName.equals("")) {
         System.out.println("invalid chartClass parameter");
         if (theChartType.equals("bar")) {
            return barChart;
         }
         else if (theChartType.equals("line")) {
            return lineChart;
         }
         else if (theChartType.equals("pie")) {
            return pieChart;
         }
      }
      try {
         // Class.forName needs the fully qualified name, and newInstance needs an accessible
         // no-argument constructor; a class that does not extend the requested chart type fails
         // the cast and lands in the ClassCastException branch.
         Class chartClass = Class.forName(chartClassName);
         if (theChartType.equals("bar")) {
            return (BarChart)chartClass.newInstance();
         }
         else if (theChartType.equals("line")) {
            return (LineChart2)chartClass.newInstance();
         }
         else if (theChartType.equals("pie")) {
            return (PieChart)chartClass.newInstance();
         }
      }
      catch (ClassNotFoundException e) {
         System.out.println("Class not found: " + chartClassName);
      }
      catch (InstantiationException e) {
         System.out.println("Could not create an instance of the class: " + chartClassName);
      }
      catch (IllegalAccessException e) {
         System.out.println("Illegal access, could not create an instance of class: " + chartClassName);
      }
      catch (ClassCastException e) {
         // Picks the base class name for the message from the requested type, bar by default.
         String className = "com.bridalix.chart.BarChart";
         if (theChartType.equals("line")) {
            className = "com.bridalix.chart.LineChart";
         }
         else if (theChartType.equals("pie")) {
            className = "com.bridalix.chart.PieChart";
         }
         System.out.println("The class " + chartClassName
            + ", does not extend from " + className
            + " and therefore could not be used as a " +
            theChartType + " chart");
      }

      // if got to here then something went wrong, return the default chart.
      if (theChartType.equals("line")) {
         return lineChart;
      }
      else if (theChartType.equals("pie")) {
         return pieChart;
      }
      return barChart;
   }

   /**
    * Works like createChart for plotter charts; every failure path returns the current
    * plotterChart, which is null if none was created yet.
    */
   private ChartBase createPlotterChart(String chartClassName) {
      if (chartClassName == null || chartClassName.equals("")) {
         System.out.println("invalid chartClass parameter");
         return plotterChart;
      }
      try {
         Class chartClass = Class.forName(chartClassName);
         // A class that is not a ChartBase fails this cast and is reported by the
         // ClassCastException branch.
         return (ChartBase)chartClass.newInstance();
      }
      catch (ClassNotFoundException ex) {
         System.out.println("Class not found: " + chartClassName);
      }
      catch (InstantiationException ex) {
         System.out.println("Could not create an instance of the class: " + chartClassName);
      }
      catch (IllegalAccessException ex) {
         System.out.println("Illegal access, could not create an instance of class: " + chartClassName);
      }
      catch (ClassCastException e) {
         System.out.println("The class " + chartClassName
                          + ", does not extend from com.bridalix.chart.ext.PlotterChart"
                          + " and therefore could not be used as a plotter chart");
      }

      return plotterChart;
   }

   /**
    * Creates the extension data loader, or returns null if it is not available.
    */
   static ChartPropertySetter createChartDataLoader() {
      // Loads the extension loader class named here by reflection and returns it only if it is a
      // ChartPropertySetter; otherwise null is returned after a message.
      ChartPropertySetter loader = null;
      try {
         Class chartLoaderClass = Class.forName("com.bridalix.chart.a.a");
         if (chartLoaderClass != null) {
            Object obj = chartLoaderClass.newInstance();
            if (obj instanceof ChartPropertySetter) {
               loader = (ChartPropertySetter)obj;
            }
            else {
               // should not be possile.
               System.out.println("Could not create class com.bridalix.chart.ext.ChartDataLoaderExt");
            }
         }
      }
      catch (ClassNotFoundException e) {
         System.out.println("com.bridalix.chart.ext.ChartDataLoaderExt class not found.");
      }
      catch (InstantiationException e) {
         System.out.println("Could not instantiate com.bridalix.chart.ext.ChartDataLoaderExt.");
         System.out.println(e.getMessage());
      }
      catch (IllegalAccessException e) {
         System.out.println("Could not instantiate com.bridalix.chart.ext.ChartDataLoaderExt.");
         System.out.println(e.getMessage());
      }
      catch (Throwable e) {
         System.out.println("Could not create com.bridalix.chart.ext.ChartDataLoaderExt, we keep running anyway");
         System.out.println(e.getMessage());
      }
      return loader;
   }

   /**
    * Creates and initializes the Applet from its parameters.
    */
   public void init() {
      // The "chart" parameter wins; without it the type given to the constructor is used.
      String chartStr = getParameter("chart");
      if (chartStr == null) {
         chartStr = chartType;
      }
      String chartClass = getParameter("chartClass");
      // "chartClass" replaces the chart of whichever basic type is selected; the per-type
      // "chartClass_bar", "chartClass_line" and "chartClass_pie" parameters below override it for
      // their own type.
      if (chartClass != null) {
         if (chartStr.equals("bar")) {
            barChart = (BarChart)createChart("bar", chartClass);
         }
         else if (chartStr.equals("line")) {
            lineChart = (LineChart2)createChart("line", chartClass);
         }
         else if (chartStr.equals("pie")) {
            pieChart = (PieChart)createChart("pie", chartClass);
         }
      }
      chartClass = getParameter("chartClass_bar");
      if (chartClass != null) {
         barChart = (BarChart)createChart("bar", chartClass);
      }
      chartClass = getParameter("chartClass_line");
      if (chartClass != null) {
         lineChart = (LineChart2)createChart("line", chartClass);
      }
      chartClass = getParameter("chartClass_pie");
      if (chartClass != null) {
         pieChart = (PieChart)createChart("pie", chartClass);
      }
      chartClass = getParameter("chartClass_plotter");
      if (chartClass != null) {
         // The plotter chart only gets a mouse listener; item selection for plotters comes through
         // the loader instead.
         plotterChart = createPlotterChart(chartClass);
         plotterChart.addMouseListener(this);
      }
      // make sure the current Chart component is set to the initial chart.
      activeChart = barChart;
      if (chartType.equals("line")) {
         activeChart = lineChart;
      }
      else if (chartType.equals("pie")) {
         activeChart = pieChart;
      }
      currentChart = activeChart;
      // if a style is set on the chart then distribute it to the other charts.
      ChartStyle theStyle = barChart.getStyle();
      if (theStyle != null) {
         lineChart.setStyle(theStyle);
         pieChart.setStyle(theStyle);
      }
      String doubleBufferingStr = getParameter("doubleBufferingOff");
      // Only the exact string "true" turns buffering off.
      if (doubleBufferingStr != null && doubleBufferingStr.equals("true")) {
         doubleBufferingOff = true;
      }
      if (doubleBufferingOff) {
         add(barChart);
         add(lineChart);
         add(pieChart);
         barChart.setVisible(false);
         lineChart.setVisible(false);
         pieChart.setVisible(false);
         // All three charts are children of the applet, so visibility decides which one is drawn.
         activeChart.setVisible(true);  // show only the active chart.
      }
      else {
         // Each chart gets its own panel; setParameter and the lines below toggle the panel,
         // reached as the chart's parent, rather than the chart.
         barPanel = new DoubleBufferPanel(null);
         linePanel = new DoubleBufferPanel(null);
         piePanel = new DoubleBufferPanel(null);
         barPanel.add(barChart);
         linePanel.add(lineChart);
         piePanel.add(pieChart);
         add(barPanel);
         add(linePanel);
         add(piePanel);
         // show only the panel of the active chart.
         barChart.getParent().setVisible(false);
         lineChart.getParent().setVisible(false);
         pieChart.getParent().setVisible(false);
         activeChart.getParent().setVisible(true);
      }
      String chartGetStr = getParameter("chart");
      if (chartGetStr == null) {
         chartGetStr = chartType;
         // Clearing chartType makes the value differ from the current type inside setParameter, so
         // the switch to the constructor's type runs instead of being skipped as unchanged.
         chartType = null;
      }
      setParameter("chart", chartGetStr);
      // Repaint is suspended while hundreds of properties are applied and switched back on, with
      // one repaint, at the end.
      activeChart.setAutoRepaint(false);
      // reset empties initParameters, so it has to run before the data url is loaded into them.
      reset();
      if (getParameter("data") != null) {
         // Lines from the data url become fallback parameters that getParameter consults when the
         // applet tag lacks a name.
         loadParametersFromUrl(getParameter("data"), initParameters);
      }
      // Overlays are created and configured before this applet's own parameters are collected.
      applyOverlayParameters();
      exportParameters = new Hashtable();
      // Only a "data" entry inside the loaded data file is found here, because getParameter is not
      // consulted; it is copied into the export set so the export url carries it.
      String data = (String)initParameters.get("data");
      // collect the complete set of parameters, also used for the export url.
      collectParameters(exportParameters);
      if (data != null) {
         exportParameters.put("data", data);
      }
      // "chart" is taken out so the loader never receives it, and is applied again through
      // setParameter, which may switch the chart type once the parameters are known.
      if (exportParameters.get("chart") != null) {
         setParameter("chart", (String)exportParameters.remove("chart"));
      }
      exportParameters.keys();
      // The loader applies every collected property to the bound chart; applet-level ones are then
      // applied through setParameter.
      chartDataLoader.applyProperties(exportParameters);
      applyRefreshParameters(exportParameters);
      activeChart.setAutoRepaint(true);
      activeChart.repaint();
   }

   /*
    * Assigns property values from those in the overlay of appropriate name.
    */
   public void applyOverlayParameters() {
      // Three naming forms are recognised: "overlay", "overlay0", and "overlay1", "overlay2" and
      // so on until the first missing number, so with overlay1 and overlay3 but no overlay2,
      // overlay3 is ignored. setParameter creates the overlay applet, whose collectParameters then
      // reads "overlayN_"-prefixed names through this host, and the overlay's own loader applies
      // them.
      if (getParameter("overlay") != null) {
         setParameter("overlay", getParameter("overlay"));
         ChartApplet overlay = (ChartApplet)overlayCharts.get("overlay");
         if (overlay != null) {
            Hashtable overlayParameters = new Hashtable();
            overlay.collectParameters(overlayParameters);
            chartDataLoader.getOverlay("overlay").applyProperties(overlayParameters);
            overlay.applyRefreshParameters(overlayParameters);
         }
      }
      if (getParameter("overlay0") != null) {
         setParameter("overlay0", getParameter("overlay0"));
         ChartApplet overlay = (ChartApplet)overlayCharts.get("overlay0");
         if (overlay != null) {
            Hashtable overlayParameters = new Hashtable();
            overlay.collectParameters(overlayParameters);
            chartDataLoader.getOverlay("overlay0").applyProperties(overlayParameters);
            overlay.applyRefreshParameters(overlayParameters);
         }
      }
      int i = 1;
      while (getParameter("overlay" + i) != null) {
         setParameter("overlay" + i, getParameter("overlay" + i));
         ChartApplet overlay = (ChartApplet)overlayCharts.get("overlay" + i);
         if (overlay != null) {
            // delegate all parameter collection to the new ChartApplet instance.
            Hashtable overlayParameters = new Hashtable();
            overlay.collectParameters(overlayParameters);
            chartDataLoader.getOverlay("overlay" + i).applyProperties(overlayParameters);
            overlay.applyRefreshParameters(overlayParameters);
         }
         ++i;
      }
   }

   /**
    * Adds all relevant parameters to the given Hashtable.
    */
   public void collectParameters(Hashtable chartParams) {
      // Fills chartParams with the parameters relevant to chartType, under lower-case names for
      // the fixed name lists, and recomputes sampleCount and seriesCount on the way; later
      // sections depend on those counts, so the order of the sections matters.
      if (chartParams == null) {
         return;
      }
      if (getParameter("chart") != null) {
         chartParams.put("chart", getParameter("chart"));
      }
      // determine the number of samples.
      this.sampleCount = 0;
      if (getParameter("sampleCount") != null) {
         String paramValue = getParameter("sampleCount");
         try {
            this.sampleCount = Integer.parseInt(paramValue);
            sampleCountSet = true;
            chartParams.put("samplecount", paramValue);
         }
         catch (NumberFormatException e) {
            System.out.println("Invalid sampleCount: " + paramValue);
         }
      }
      // add all possible chart parameters.
      for (int i = 0;i < ChartApplet.chartParameterNames.length; ++i) {
         // Names are looked up and stored in lower case, which is the form the loader receives.
         String pn = chartParameterNames[i].toLowerCase();
         String paramValue = getParameter(pn);
         // Blank values are skipped, except a value consisting of exactly one tab, which is kept.
         if ((paramValue != null && paramValue.trim().length() > 0) ||
             (paramValue != null && paramValue.equals("\t"))) {
            chartParams.put(pn, paramValue);
            try {
               if (!sampleCountSet &&
                    pn.equalsIgnoreCase("sampleValues")) {
                  // Without an explicit count, the number of parsed sample values sets the count;
                  // a list that fails to parse leaves the count unchanged.
                  Double [] values = parseDoubles(paramValue, sampleValueDelimiter);
                  sampleCount = Math.max(values != null ? values.length : 0, sampleCount);
               }
            }
            catch (NumberFormatException e) {
            }
         }
      }
      this.seriesCount = 1;
      if (chartParams.containsKey("seriescount")) {
         try {
            this.seriesCount = Integer.parseInt((String)chartParams.get("seriescount"));
         }
         catch (NumberFormatException e) {
            // seriesCount stays 1.
         }
      }

      // Each indexed prefix is tried for series 0 to seriesCount - 1, so with seriescount 3 the
      // names samplevalues_0 to samplevalues_2 are read, and lists of 3 and 2 values give a
      // sampleCount of 3.
      for (int i = 0;i < ChartApplet.indexedParameterPrefixes.length; ++i) {
         for (int j = 0;j < seriesCount; ++j) {
            String pn = (indexedParameterPrefixes[i] + j).toLowerCase();
            String paramValue = getParameter(pn);
            if (paramValue != null && paramValue.trim().length() > 0) {
               chartParams.put(pn, paramValue);
               if (!sampleCountSet &&
                    pn.startsWith("samplevalues")) {
                  Double [] values = parseSampleValues(paramValue);
                  sampleCount = Math.max(values != null ? values.length : 0, sampleCount);
               }
            }
         }
      }

      // Reads targetvalueline_0, targetvalueline_1 and so on, stopping at the first missing or
      // empty one.
      int u = 0;
      String paramValue = getParameter("targetvalueline_" + u);
      while (paramValue != null && paramValue.length() > 0) {
         chartParams.put("targetvalueline_" + u, paramValue);
         ++u;
         paramValue = getParameter("targetvalueline_" + u);
      }

      // Legend images are probed at fixed indices 0 to 99 rather than by counting.
      for (int i = 0;i < 100; ++i) {
         String pn = "legendimage_" + i;
         if (getParameter(pn) != null) {
            chartParams.put(pn, getParameter(pn));
         }
      }

      // Labels are read in sequence from label_0 until the first missing or empty one; the values
      // for index l are fetched before the loop body and fetched again for l + 1 at its end.
      int l = 0;
      paramValue = getParameter("label_" + l);
      String urlStr = getParameter("labelurl_" + l);
      String urltargetStr = getParameter("labelurltarget_" + l);
      String labelAngle = getParameter("labelangle_" + l);
      String labelColor = getParameter("labelcolor_" + l);
      String labelFont = getParameter("labelfont_" + l);
      while (paramValue != null && paramValue.length() > 0) {
         chartParams.put("label_" + l, paramValue);
         if (urlStr != null && urlStr.length() > 0) {
            chartParams.put("labelurl_" + l, urlStr);
            // A target is kept only together with a label url, since it has no meaning on its own.
            if (urltargetStr != null && urltargetStr.length() > 0) {
               chartParams.put("labelurltarget_" + l, urltargetStr);
            }
         }
         if (labelAngle != null && labelAngle.length() > 0) {
            chartParams.put("labelangle_" + l, labelAngle);
         }
         if (labelColor != null && labelColor.length() > 0) {
            chartParams.put("labelcolor_" + l, labelColor);
         }
         if (labelFont != null && labelFont.length() > 0) {
            chartParams.put("labelfont_" + l, labelFont);
         }
         ++l;
         paramValue = getParameter("label_" + l);
         urlStr = getParameter("labelurl_" + l);
         urltargetStr = getParameter("labelurltarget_" + l);
         labelAngle = getParameter("labelangle_" + l);
         labelColor = getParameter("labelcolor_" + l);
         labelFont = getParameter("labelfont_" + l);
      }

      // These keys keep their mixed case, unlike the fixed name lists above.
      for (l = 0; l < seriesCount; l++) {
         String pn = "seriesLabelFont_" + l;
         if (getParameter(pn) != null) {
            chartParams.put(pn, getParameter(pn));
         }
      }

      // add properties specific to BarCharts.
      if (chartType.equals("bar") && chartParams != null) {
         int a = 0;
         for (a = 0;a < barParameterNames.length; a++) {
            String pn = barParameterNames[a].toLowerCase();
            String value = getParameter(pn);
            if (value != null && value.trim().length() > 0) {
               chartParams.put(pn, value);
            }
         }
      }
      // Line, time line and spline charts all take the line properties.
      boolean linearParams = (chartType.equals("line") ||
                              chartType.equals("time_line") ||
                              chartType.equals("spline")) ? true : false;
      if (linearParams && chartParams != null) {
         int a = 0;
         // add properties specific to LineCharts.
         for (a = 0;a < linePropertyNames.length; a++) {
            String pn = linePropertyNames[a].toLowerCase();
            String value = getParameter(pn);
            if (value != null && value.trim().length() > 0) {
               chartParams.put(pn, value);
            }
         }

         if (getParameter("sampleHighlightImage") != null) {
            // Stored under the lower-case key, whatever case the parameter name had.
            chartParams.put("samplehighlightimage", getParameter("samplehighlightimage"));
         }

         for (a = 0;a < seriesCount; ++a) {
            String pn = "sampleHighlightImage_" + a;
            if (getParameter(pn) != null) {
               chartParams.put(pn.toLowerCase(), getParameter(pn));
            }
         }

         // Uses the sampleCount found above, so one image can be given per series and sample, for
         // example sampleHighlightImage_1_4.
         for (a = 0;a < seriesCount; ++a) {
            for (int b = 0;b < sampleCount; ++b) {
               String pn = "sampleHighlightImage_" + a + "_" + b;
               if (getParameter(pn) != null) {
                  chartParams.put(pn.toLowerCase(), getParameter(pn));
               }
            }
         }

         // Areas are probed at fixed indices 0 to 24.
         for (a = 0; a < 25; a++) {
            String pn = "area_" + a;
            if (getParameter(pn) != null) {
               chartParams.put(pn.toLowerCase(), getParameter(pn));
            }
         }

         if (chartType.equals("time_line") && chartParams != null) {

            for (a = 0; a < timeLineParameterNames.length; a++) {
               String pn = timeLineParameterNames[a].toLowerCase();
               String value = getParameter(pn);
               if (value != null && value.trim().length() > 0) {
                  chartParams.put(pn, value);
               }
            }

            for (a = 0; a < seriesCount; a++) {
               String pn = "timeplots_" + a;
               String value = getParameter(pn);
               if (value != null) {
                  // collect plot names for future use for the urls.
                  String[] plotStrings = splitBy(value, ",");
                  for (int b = 0; b < plotStrings.length; b++) {
                     String[] plotParams = splitBy(plotStrings[b], "|");
                     if (!timePlotNames.containsKey(plotParams[0])) {
                        timePlotNames.put(plotParams[0], plotParams[0]);
                     }
                  }
                  chartParams.put(pn, value);
               }
            }

            // Plot names take the place of sample indices in url names, for example url_a and
            // urltarget_a.
            Enumeration e = timePlotNames.elements();
            while (e.hasMoreElements()) {
               String theplot = (String)e.nextElement();
               String url = "url_" + theplot;
               if (getParameter(url) != null) {
                  chartParams.put(url, getParameter(url));
               }
               String urlt = "urltarget_" + theplot;
               if (getParameter(urlt) != null) {
                  chartParams.put(urlt, getParameter(urlt));
               }
            }

            // Per-series forms such as url_0_a are also collected for each plot name.
            for (a = 0; a < seriesCount; a++) {
               e = timePlotNames.elements();
               while (e.hasMoreElements()) {
                  String theplot = (String)e.nextElement();
                  String url = "url_" + a + "_" + theplot;
                  if (getParameter(url) != null) {
                     chartParams.put(url, getParameter(url));
                  }
                  String urlt = "urltarget_" + a + "_" + theplot;
                  if (getParameter(urlt) != null) {
                     chartParams.put(urlt, getParameter(urlt));
                  }
               }
            }

         }

      }
      if (chartType.equals("pie")) {
         if (chartParams != null) {
            int a = 0;
            for (a = 0; a < piePropertyNames.length; a++) {
               String pn = piePropertyNames[a].toLowerCase();
               String value = getParameter(pn);
               if (value != null && value.trim().length() > 0) {
                  chartParams.put(pn, value);
               }
            }
         }
         if (getParameter("detachedSlices") != null) {
            chartParams.put("detachedslices", getParameter("detachedSlices"));
         }

         // With a single series only index 0 is probed; otherwise one index per sample, 0 to
         // sampleCount - 1.
         int n = seriesCount == 1 ? 1 : sampleCount;
         for (int m = 0; m < n; m++) {
            String pn = "detachedslices_" + m;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
         }
         // The plural name "insideLabelsColor" wins over "insidelabelcolor"; either way the value
         // is stored under the singular key. The outside and pointing colours below follow the
         // same rule.
         String insideLabelColor = getParameter("insideLabelsColor") != null
            ? getParameter("insideLabelsColor") : getParameter("insidelabelcolor");
         if (insideLabelColor != null) {
            chartParams.put("insidelabelcolor", insideLabelColor);
         }
         for (int m = 0; m < n; m++) {
            String pn = "insidelabelcolor_" + m;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
         }
         String outsideLabelColor = getParameter("outsideLabelsColor") != null
            ? getParameter("outsideLabelsColor") : getParameter("outsidelabelcolor");
         if (outsideLabelColor != null) {
            chartParams.put("outsidelabelcolor", outsideLabelColor);
         }
         for (int m = 0; m < n; m++) {
            String pn = "outsidelabelcolor_" + m;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
         }
         String pointingLabelColor = getParameter("pointingLabelsColor") != null
            ? getParameter("pointingLabelsColor") : getParameter("pointinglabelcolor");
         if (pointingLabelColor != null) {
            chartParams.put("pointinglabelcolor", pointingLabelColor);
         }
         for (int m = 0; m < n; m++) {
            String pn = "pointinglabelcolor_" + m;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
         }
      }
      // For plotter charts the sample count is the largest number of plots in any plot list, split
      // on plotDelimiter.
      if (chartType.equals("plotter")) {
         if (chartParams != null) {
            int a = 0;
            for (a = 0; a < plotterParameterNames.length; a++) {
               String pn = plotterParameterNames[a].toLowerCase();
               String value = getParameter(pn);
               if (value != null && value.trim().length() > 0) {
                  chartParams.put(pn, value);
                  // find the max plot id sampleCount.
                  if (pn.equalsIgnoreCase("plots")) {
                     String[] results = splitBy(value, plotDelimiter);
                     sampleCount = Math.max(results != null ? results.length : 0, sampleCount);
                  }
               }
            }
         }
         // plots_N gives the plots of series N.
         for (int i = 0; i < seriesCount; i++) {
            String pn = "plots_" + i;
            String value = getParameter(pn);
            if (value != null) {
               chartParams.put(pn, value);
               if (pn.startsWith("plots_")) {
                  // check to see if this sample id is longer then the other plots.
                  String[] results = splitBy(value, plotDelimiter);
                  sampleCount = Math.max(results != null ? results.length : 0, sampleCount);
               }
            }
            pn = "plotSize_" + i;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
            pn = "plotLabels_" + i;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
         }
         for (int i = 0; i < this.seriesCount; i++) {
            String pn = "XValueLabelPrefix_" + i;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
            pn = "XValueLabelPostfix_" + i;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
            pn = "YValueLabelPrefix_" + i;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
            pn = "YValueLabelPostfix_" + i;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
         }

         for (int i = 0; i < this.seriesCount; i++) {
            String pn = "XValueLabelsOn_" + i;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
            pn = "YValueLabelsOn_" + i;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
         }

         for (int i = 0; i < this.seriesCount; i++) {
            String pn = "XValueDecimalCount_" + i;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
            pn = "YValueDecimalCount_" + i;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
         }

         // Legend images are probed at fixed indices 0 to 99, as for the other chart types.
         for (int i = 0; i < 100; i++) {
            String pn = "legendimage_" + i;
            String value = getParameter(pn);
            if (value != null) {
               chartParams.put(pn, value);
            }
         }
         for (int i = 0; i < seriesCount; i++) {
            String pn = "plotimage_" + i;
            String value = getParameter(pn);
            if (value != null) {
               chartParams.put(pn, value);
            }
         }
      }

      if (chartType.equals("gauge")) {
         if (chartParams != null) {
            int a = 0;
            // Gauge names are lower-cased like the other lists.
            for (a = 0; a < gaugeParameterNames.length; a++) {
               String pn = gaugeParameterNames[a].toLowerCase();
               String value = getParameter(pn);
               if (value != null && value.trim().length() > 0) {
                  chartParams.put(pn, value);
               }
            }
         }
         if (chartParams != null) {
            int a = 0;
            // Each pointer property is read both plain and with suffixes _0 to _24, for example
            // pointer and pointer_3, and stored under the name as written.
            for (a = 0; a < gaugePointerNames.length; a++) {
               String value = getParameter(gaugePointerNames[a]);
               if (value != null && value.trim().length() > 0) {
                  chartParams.put(gaugePointerNames[a], value);
               }
               for (int b = 0; b < 25; b++) {
                  String pn = gaugePointerNames[a] + "_" + b;
                  String indexedValue = getParameter(pn);
                  if (indexedValue != null && indexedValue.trim().length() > 0) {
                     chartParams.put(pn, indexedValue);
                  }
               }
            }
         }
      }
      // add url params.
      if (getParameter("url") != null) {
         chartParams.put("url", getParameter("url"));
      }
      if (getParameter("urltarget") != null) {
         chartParams.put("urltarget", getParameter("urltarget"));
      }
      int c = 0;
      int d = 0;
      // Taking the larger count lets url_N cover both series and sample indices; with 2 series and
      // 5 samples, url_0 to url_4 are read.
      int z = Math.max(seriesCount, sampleCount);
      for (d = 0; d < z; d++) {
         String pn = "url_" + d;
         if (getParameter(pn) != null) {
            chartParams.put(pn, getParameter(pn));
         }
         pn = "urltarget_" + d;
         if (getParameter(pn) != null) {
            chartParams.put(pn, getParameter(pn));
         }
         pn = "url_x_" + d;
         if (getParameter(pn) != null) {
            chartParams.put(pn, getParameter(pn));
         }
      }
      // Point-specific urls url_series_sample cover every series and sample pair.
      for (c = 0; c < seriesCount; c++) {
         for (d = 0; d < sampleCount; d++) {
            String pn = "url_" + c + "_" + d;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
            pn = "urltarget_" + c + "_" + d;
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
         }
      }
      if (getParameter("url_default") != null) {
         chartParams.put("url_default", getParameter("url_default"));
      }
      if (getParameter("urltarget_default") != null) {
         chartParams.put("urltarget_default", getParameter("urltarget_default"));
      }
      // range adjuster properties, plain and indexed 1 to 25.
      for (int a = 0; a < rangeParameterNames.length; a++) {
         // Index 0 reads the plain name and 1 to 25 read the suffixed forms, for example rangeon,
         // then rangeon_1 up to rangeon_25.
         for (int i = 0; i <= 25; i++) {
            String pn = rangeParameterNames[a];
            if (i > 0) {
               pn += "_" + i;
            }
            if (getParameter(pn) != null) {
               chartParams.put(pn, getParameter(pn));
            }
         }
      }


   }

   /**
    * Loads "property = value" lines from the resource at <i>theUrl</i> into
    * <i>params</i>. Property names are trimmed and lower-cased. A relative url
    * is resolved against the document base.
    *
    * @param theUrl the url of the properties resource.
    * @param params the Hashtable receiving the properties.
    */
   public void loadParametersFromUrl(String theUrl, Hashtable params) {
      // Null or blank urls and a null table are ignored without a message.
      if (theUrl == null || theUrl.trim().length() == 0) {
         return;
      }
      if (params == null) {
         return;
      }
      // A relative url is resolved against the document base by resolveUrl; an unresolvable one
      // yields null and nothing is read.
      URL theURL = resolveUrl(theUrl);
      if (theURL != null) {
         try {
            URLConnection conn = theURL.openConnection();
            // Caching is disabled so each load fetches the current resource contents.
            conn.setUseCaches(false);
            // check for an encoding.
            String encoding = conn.getContentType();
            // expects something like:
            // "text/plain; charset=UTF-8"
            String charset = null;
            if (encoding != null) {
               int index = encoding.indexOf("charset=");
               if (index >= 0) {
                  // Takes everything after "charset=", which is 8 characters long, so "text/plain;
                  // charset=UTF-8" gives "UTF-8".
                  charset = encoding.substring(index + 8);
               }
            }
            InputStream is = conn.getInputStream();
            BufferedReader in;
            if (charset != null) {
               in = new BufferedReader(new InputStreamReader(is, charset));
            }
            else {
               in = new BufferedReader(new InputStreamReader(is));
            }
            String line;
            int equal;
            while ((line = in.readLine()) != null) {
               // Each line is split at its first '=', so values may contain '='; lines without '='
               // or starting with '=' are skipped, "Chart = pie" stores "chart" -> "pie", and a
               // repeated key keeps its last value.
               equal = line.indexOf("=");
               if (equal > 0) {
                  String key = line.substring(0, equal).trim().toLowerCase();
                  String value = line.substring(equal + 1).trim();
                  params.put(key, value);
               }
            }
            in.close();
            is.close();
            return;
         }
         catch (FileNotFoundException e) {
            System.out.println("Could not find resource: " + theURL.toExternalForm());
         }
         catch (IOException e) {
            System.out.println("Error reading from the URL resource: " + theURL.toExternalForm());
         }
         catch (SecurityException e) {
            System.out.println("Security exception reading from the URL resource: " + theURL.toExternalForm());
            e.printStackTrace();
         }
      }
   }

   /**
    * Applies, via <code>setParameter()</code>, those entries of <i>params</i>
    * whose names start with one of the applet's own parameter names
    * (chart type, urls, images, data source, refresh settings).
    */
   public void applyRefreshParameters(Hashtable params) {
      // Matching is by prefix, so "url_3" and "urltarget_2" qualify, and so do names like
      // "chartbackground", which setParameter passes on to the loader; the first matching prefix
      // ends the search, and every match leads to the same setParameter call.
      Enumeration names = params.keys();
      while (names.hasMoreElements()) {
         String key = (String)names.nextElement();
         String value =  (String)params.get(key);
         for (int i = 0; i < refreshParameterNames.length; i++) {
            if (key.startsWith(refreshParameterNames[i])) {
               setParameter(key, value);
               break;
            }
         }
      }
   }

   /**
    * Assigns the property to <i>value</i>.
    *
    * @param property the chart property to be set.
    * @param value the value to be assigned to the property
    */
   public void setParameter(String property, String value) {
      if (property == null) {
         return;
      }
      // set the text render angle cache size if it is present.
      if (getParameter("labelAngleCacheSize") != null) {
         String paramValue = getParameter("labelAngleCacheSize");
         if (paramValue != null && paramValue.trim().length() > 0 ) {
            try {
               TextRenderer.setCacheSize(Integer.parseInt(paramValue));
            }
            catch (NumberFormatException e) {
               System.out.println("Invalid labelAngleCacheSize: " + paramValue);
            }
         }
      }
      // Property names are handled case-insensitively from here on.
      String prop = property.toLowerCase();
      if (prop.equals("chart")) {
         // The switch runs only for a non-blank value that differs from the current type; the
         // comparison uses the value before trimming and lower-casing.
         if (value != null
          && !value.equals(chartType)
          && value.trim().length() > 0) {
            String val = value.trim().toLowerCase();
            Chart c = null;
            chartType = val;
            if (val.equals("line") || val.equals("time_line") || val.equals("spline")) {
               // c is still null at this point, so this branch runs whenever the type is time_line
               // or spline: a new extension loader is created and wraps the current chart through
               // bindComponent.
               if ((val.equals("time_line") || val.equals("spline")) && c != lineChart) {
                  chartDataLoader = createChartDataLoader();
                  chartDataLoader.setChartType(chartType);
                  if (!doubleBufferingOff) {
                     activeChart.getParent().setVisible(false);
                  }
                  // The component returned by bindComponent becomes the line chart and gets the
                  // same three listeners the constructor gave the original.
                  activeChart = currentChart = (Chart)
                                                 chartDataLoader.bindComponent(activeChart);
                  lineChart = (LineChart2) activeChart;
                  lineChart.addItemListener(this);
                  lineChart.addMouseListener(this);
                  lineChart.addMouseMotionListener(this);
                  if (doubleBufferingOff) {
                     // Unbuffered mode drops every child and adds only this chart; buffered mode
                     // replaces the contents of the line panel.
                     removeAll();
                     add(activeChart);
                     activeChart.setVisible(true);
                  }
                  else {
                     linePanel.removeAll();
                     linePanel.add(activeChart);
                     linePanel.setVisible(true);
                  }
               }
               // For time_line and spline, activeChart is already lineChart here, so the
               // visibility switch below is skipped for them.
               c = lineChart;
            }
            else if (val.equals("bar")) {
               chartType = "bar";
               c = barChart;
            }
            else if (val.equals("pie")) {
               chartType = "pie";
               c = pieChart;
            }
            else if (val.equals("plotter")) {
               // Plotter charts come from the extension loader's createOverlay, get bound and
               // sized to the whole applet, and replace every existing child component.
               chartDataLoader = createChartDataLoader();
               chartType = "plotter";
               plotterChart = chartDataLoader.createOverlay(chartType);
               chartDataLoader.setChartType(chartType);
               chartDataLoader.bindComponent(plotterChart);
               // add the necessary listeners.
               plotterChart.addMouseListener(this);
               // prepare the chart's drawing Component for visibility.
               removeAll();
               if (doubleBufferingOff) {
                  add(plotterChart);
                  plotterChart.setSize(getSize().width, getSize().height);
               }
               else {
                  DoubleBufferPanel p = new DoubleBufferPanel(null);
                  p.add(plotterChart);
                  add(p);
                  p.setSize(getSize().width, getSize().height);
                  plotterChart.setSize(getSize().width, getSize().height);
               }
               // The loader is attached to this applet after the component is in place.
               chartDataLoader.attach(this);
            }
            else if (val.equals("gauge")) {
               chartDataLoader = createChartDataLoader();
               // The gauge component is loaded by reflection; if that fails, gaugeComponent keeps
               // its previous value and the messages below are printed.
               try {
                  Class gaugeChartClass = Class.forName("com.bridalix.chart.a.b");
                  if (gaugeChartClass != null) {
                     Object obj = gaugeChartClass.newInstance();
                     if (obj instanceof Component) {
                        gaugeComponent = (Component)obj;
                     }
                     else {
                        // should not be possile.
                        System.out.println("Could not create class com.bridalix.chart.ext.GaugeChart");
                     }
                  }
               }
               catch (ClassNotFoundException e) {
                  System.out.println("com.bridalix.chart.ext.GaugeChart class not found.");
               }
               catch (InstantiationException e) {
                  System.out.println("Could not instantiate com.bridalix.chart.ext.GaugeChart.");
                  System.out.println(e.getMessage());
               }
               catch (IllegalAccessException e) {
                  System.out.println("Could not instantiate com.bridalix.chart.ext.GaugeChart.");
                  System.out.println(e.getMessage());
               }
               catch (Throwable e) {
                  System.out.println("Could not create com.bridalix.chart.ext.GaugeChart, we keep running anyway");
                  System.out.println(e.getMessage());
               }
               chartType = "gauge";
               chartDataLoader.setChartType(chartType);
               chartDataLoader.bindComponent(gaugeComponent);
               // prepare the chart's drawing Component for visibility.
               removeAll();
               if (doubleBufferingOff) {
                  add(gaugeComponent);
                  gaugeComponent.setSize(getSize().width, getSize().height);
               }
               else {
                  DoubleBufferPanel p = new DoubleBufferPanel(null);
                  p.add(gaugeComponent);
                  add(p);
                  p.setSize(getSize().width, getSize().height);
                  gaugeComponent.setSize(getSize().width, getSize().height);
               }
               chartDataLoader.attach(this);
            }
            else {
               System.out.println("invalid " + prop + " " + val);
            }
            // Only a basic chart that differs from the active one is switched: its panel, or
            // itself when unbuffered, is shown and the old one hidden, then it is bound to the
            // loader and resized by doLayout.
            if (c != null && c != activeChart) {
               // show the new chart, or its double buffer panel, and hide the old one.
               if (c.getParent() instanceof DoubleBufferPanel) {
                  c.getParent().setVisible(true);
                  activeChart.getParent().setVisible(false);
               }
               else {
                  c.setVisible(true);
                  activeChart.setVisible(false);
               }
               chartType = val;
               activeChart = c;
               currentChart = activeChart;
               chartDataLoader.setChartType(chartType);
               chartDataLoader.bindComponent(activeChart);
               doLayout();
            }
         }
      }
      else if (activeChart == null) {
         throw new IllegalStateException("theChart has not been set");
      }
      else if (prop.equals("width")) {
         if (value != null && value.trim().length() > 0 ) {
            try {
               int w = Integer.parseInt(value.trim());
               // Width keeps the chart's current height for both the applet and the chart; height
               // below keeps the current width.
               setSize(w, activeChart.getSize().height);
               activeChart.setSize(w, activeChart.getSize().height);
            }
            catch (NumberFormatException e) {
               System.out.println("Invalid width: " + value);
            }
         }
      }
      else if (prop.equals("height")) {
         if (value != null && value.trim().length() > 0 ) {
            try {
               int h = Integer.parseInt(value.trim());
               setSize(activeChart.getSize().width, h);
               activeChart.setSize(activeChart.getSize().width, h);
            }
            catch (NumberFormatException e) {
               System.out.println("Invalid height: " + value);
            }
         }
      }
      else if (prop.equals("automaticrefreshtime")) {
         try {
            if (value != null && value.trim().length() > 0) {
               // Values under 100 ms are raised to 100, so "50" gives 100; a blank or non-numeric
               // value restores one hour.
               automaticRefreshTime = Math.max(100, Integer.parseInt(value));
            }
            else {
               automaticRefreshTime = 1000 * 60 * 60;  // 1 hour
            }
         }
         catch (NumberFormatException e) {
            System.out.println("Invalid automaticRefreshTime: " + value);
            automaticRefreshTime = 1000 * 60 * 60;  // 1 hour
         }
      }
      else if (prop.startsWith("urltarget")) {
         if (value != null && value.trim().length() > 0) {
            urlTargets.put(prop, value);
         }
         else {
            // A blank plain "urltarget" restores "_self"; a blank indexed target is removed so
            // lookups fall through to broader names.
            if (prop.equals("urltarget")) {
               urlTargets.put(prop, "_self");  // default behavior.
            }
            else {
               urlTargets.remove(prop);
            }
         }
      }
      else if (prop.startsWith("url")) {
         if (value != null && value.trim().length() > 0) {
            // javascript: urls and "url_default" stay Strings because they are not resolved
            // against the document base; every other value is resolved, and an unresolvable one
            // leaves any previous entry in place.
            if (value.trim().toLowerCase().startsWith("javascript:")
             || prop.trim().toLowerCase().equals("url_default")) {
               // javascript urls and the default url are kept as strings.
               urlMap.put(prop, value);
            }
            else {
               URL u = resolveUrl(value);
               if (u != null) {
                  urlMap.put(prop, u);
               }
            }
         }
         else {
            urlMap.remove(prop);
         }
      }
      else if (prop.equals("singleclickurlon")) {
         // Only "true", ignoring case and surrounding blanks, turns single-click urls on.
         singleClickUrlOn = value != null && value.trim().equalsIgnoreCase("true") ? true : false;
      }
      else if (prop.startsWith("legendimage_") || prop.startsWith("plotimage")) {
         try {
            if (value != null && value.trim().length() > 0) {
               Image img = null;
               try {
                  // The image is resolved against the document base; outside a browser the
                  // NullPointerException is swallowed and the loader receives null.
                  img = getImage(getDocumentBase(), value);
               }
               catch (NullPointerException e) {
               }
               chartDataLoader.setImageProperty(prop, img);
            }
         }
         catch (SecurityException e) {
            System.out.println("Security exception, could not load image: " + value);
         }
      }
      else if (prop.equals("gridimage")) {
         try {
            if (value != null && value.trim().length() > 0) {
               Image img = null;
               try {
                  img = getImage(getDocumentBase(), value);
               }
               catch (NullPointerException e) {
               }
               chartDataLoader.setImageProperty("gridimage", img);
            }
         }
         catch (SecurityException e) {
            System.out.println("Security exception, could not load image: " + value);
         }
      }
      else if (prop.startsWith("overlay")) {
         // The loader records the overlay property first; getOverlay then returns the loader that
         // belongs to that overlay.
         chartDataLoader.setProperty(prop, value);
         ChartPropertySetter overlayLoader = chartDataLoader.getOverlay(prop);
         ChartApplet overlayChart;
         // Only names without '_' create an overlay, for example "overlay2"; "overlay2_charttitle"
         // is only forwarded to the loader above, and an overlay already registered under the name
         // is not recreated.
         if (prop.indexOf("_") == -1 && !overlayCharts.containsKey(prop)) {
            if (value != null) {
               String val = value.trim().toLowerCase();
               overlayChart = null;
               if (val != null) {
                  if (val.equals("bar") || val.equals("line") || val.equals("spline") || val.equals("time_line")|| val.equals("pie")|| val.equals("plotter")) {
                     overlayChart = new ChartApplet(val);
                  }
                  else {
                     System.out.println("Invalid overlay: " + prop + " " + val);
                  }
               }
               if (overlayChart != null) {
                  overlayChart.setHostApplet(this);
                  // the overlay reads its parameters with the "overlayN_" prefix.
                  overlayChart.setParameterPrefix(prop + "_");
                  overlayCharts.put(prop, overlayChart);
                  overlayChart.adoptLoader(overlayLoader);
               }
            }
            else {
               // A null value unregisters the overlay applet.
               overlayCharts.remove(prop);
            }
         }
      }
      else if (prop.startsWith("samplehighlightimage")) {
         if (value != null && value.trim().length() > 0) {
            Image img = null;
            try {
               img = getImage(getDocumentBase(), value);
            }
            catch (NullPointerException e) {
            }
            // Nothing is registered when the image cannot be loaded.
            if (img != null) {
               activeChart.setImage(prop, img);
               try {
                  // Index 21 is the length of "samplehighlightimage_", so "samplehighlightimage_3"
                  // passes 3 as the sample and "samplehighlightimage_3_1" passes 3 as the sample
                  // and 1 as the series; the plain name passes -1 for both.
                  if (prop.equals("samplehighlightimage")) {
                     lineChart.setLabel(-1, -1, prop);
                  }
                  else if (prop.indexOf('_', 21) == -1) {
                     int sample = Integer.parseInt(prop.substring(21));
                     lineChart.setLabel(sample, -1, prop);
                  }
                  else {
                     int sample = Integer.parseInt(prop.substring(21, prop.indexOf('_', 21)));
                     int series = Integer.parseInt(prop.substring(prop.indexOf('_', 21) + 1));
                     lineChart.setLabel(sample, series, prop);
                  }
               }
               catch (NumberFormatException e) {
                  System.out.println("Invalid index in insideLableColor_N parameter: " + prop);
               }
            }
         }
      }
      else if (prop.equalsIgnoreCase("data")) {
         //set the source
         dataSource = value;
      }
      else if (prop.equalsIgnoreCase("dataInterval")) {
         // parse the comma delimited string, (intervalInSeconds, mode), e.g,
         // "dataInterval = 30,reset".
         if (value != null && value.trim().length() > 0) {
            try {
               StringTokenizer st = new StringTokenizer(value, ",");
               // only if there are more tokens
               if (st.hasMoreTokens()) {
                  // "30,reset" gives 30 seconds with reset true; "30" alone leaves the reset flag
                  // as it was, and a bad number is printed and leaves the previous interval.
                  dataIntervalSeconds = Integer.parseInt(st.nextToken().trim());
               }
               if (st.hasMoreTokens()) {
                  dataIntervalReset = st.nextToken().trim().equalsIgnoreCase("reset");
               }
            }
            catch (NumberFormatException e) {
               System.out.println("Invalid " + prop + " " + value);
            }
         }
      }
      else if (prop.equalsIgnoreCase("exportURL")) {
         // The "export" label is placed 40 pixels from the right and 2 from the bottom of the
         // applet's current size, and its url is registered with the loader under the target
         // "export_window", which mouseClicked recognises.
         activeChart.addLabel("export", "export", getSize().width - 40, getSize().height - 2);
         activeChart.setLabelUrl("export",value.trim());
         // augment so it's included in the set of the label urls and targets.
         chartDataLoader.labelUrls.put("export", value.trim());
         chartDataLoader.labelUrlTargets.put("export", "export_window");
      }
      else {
         // delegate the rest to the property loader.
         chartDataLoader.setProperty(prop, value);
      }
   }

   /**
    * Creates a <CODE>Color</CODE> which is specified by <i>colorString</i>.
    *
    * @param 	colorString a string which specifies a <CODE>Color</CODE>
    * @return 	a <CODE>Color</CODE>
    */
   public static Color parseColor(String colorString) {
      // Parsing is done by the loader's static parseColor.
      return ChartPropertySetter.parseColor(colorString);
   }

   /**
    * Returns the <CODE>Font</CODE> parsed by the data loader from the given values.
    */
   public Font getFont(String name, String style, int size, int spacing) {
      // Font parsing is delegated to the current loader.
      return chartDataLoader.parseFont(name, style, size, spacing);
   }

   /**
    * Sets the applet which this chart uses for its parameters, document base
    * and applet context. If <i>hostApplet</i> is this chart itself, null is stored.
    *
    * @param hostApplet the host applet, or null if the chart is its own host.
    */
   public void setHostApplet(Applet hostApplet) {
      // Storing null instead of this keeps getParameter from calling itself forever through the
      // host.
      if (hostApplet == this) {
         hostApplet = null;
      }
      this.hostApplet = hostApplet;
   }

   /**
    * Returns the applet context of the host applet if one is set, otherwise
    * this applet's own.
    */
   public AppletContext getAppletContext() {
      // Overlays thus open documents in the host's browser context.
      if (hostApplet != null) {
         return hostApplet.getAppletContext();
      }
      return super.getAppletContext();
   }

   /**
    * Returns the document base of the host applet if one is set, otherwise
    * this applet's own.
    */
   public URL getDocumentBase() {
      // Overlays resolve relative urls and images against the host's page.
      if (hostApplet != null) {
         return hostApplet.getDocumentBase();
      }
      return super.getDocumentBase();
   }

   /**
    * Calls the javascript function given by the <i>url</i> in the browser.
    * The format of the url is "javascript:function_name(arguments...)".
    * Arguments are separated by commas; arguments in single quotes may
    * contain commas.
    */
   public void runJavascriptUrl(String url) {
      // Anything that is not a javascript: url is ignored.
      if (url == null || !url.trim().toLowerCase().startsWith("javascript:")) {
         return;
      }
      try {
         // The JSObject class is reached by reflection, so the applet still loads where it is
         // absent; getWindow is called with this applet and call receives the function name and an
         // Object array.
         Class jsObject = Class.forName("netscape.javascript.JSObject");
         Method getWindow = jsObject.getMethod("getWindow", Class.forName("java.applet.Applet"));
         Object win = getWindow.invoke(null, new Object []{this});
         Method call = jsObject.getMethod("call", "".getClass(), (new Object []{}).getClass());
         // extract the javascript function name and it's arguments.
         String functionCall = url.substring(url.indexOf(":") + 1);
         String javascriptFunctionName;
         String argumentString;
         int fbp = functionCall.indexOf("(");
         if (fbp >= 0) {
            javascriptFunctionName = functionCall.substring(0, fbp);
            argumentString = functionCall.substring(fbp + 1);
         }
         else {
            // no function signature found, just use the string.
            javascriptFunctionName = functionCall + "";
            argumentString = "";
         }
         // Both a trailing ");" and a trailing ")" are removed, leaving only the argument list.
         if (argumentString.length() > 0 && argumentString.endsWith(");")) {
            argumentString = argumentString.substring(0, argumentString.length() - 2);
         }
         else if (argumentString.length() > 0 && argumentString.endsWith(")")) {
            argumentString = argumentString.substring(0, argumentString.length() - 1);
         }
         // StringTokenizer skips empty tokens, so "f(a,,b)" passes only two arguments, and
         // arguments are not trimmed.
         StringTokenizer st = new StringTokenizer(argumentString, ",");
         Object [] javascriptArgs = new Object [st.countTokens()];
         int i = 0;
         String last = null;
         boolean quoted = false;
         while (st.hasMoreTokens()) {
            // Tokens inside single quotes are joined back with commas: "'a,b',2" gives tokens
            // "'a", "b'" and "2", which become the arguments "a,b" and "2", quotes removed.
            if (quoted && last != null) {
               last += "," + st.nextToken(); /* append */
            }
            else {
               last = st.nextToken(); /* set */
            }
            if (last.startsWith("'") && !quoted) {
               // don't include quotes, only used to enclose strings.
               last = last.substring(1);
               quoted = true;
            }
            if (last.endsWith("'")) {
               last = last.substring(0, last.length() - 1);
               quoted = false;
            }
            // A quoted argument is stored only once its closing quote has been seen.
            if (!quoted) {
               javascriptArgs[i++] = last;
            }
         }
         call.invoke(win, new Object[]{javascriptFunctionName, javascriptArgs});
      }
      catch (ClassNotFoundException e) {
         System.out.println("ERROR: javascript call failed, could not find required netscape.javascript.JSObject class");
      }
      catch (NoSuchMethodException e) {
         System.out.println("ERROR: javascript call failed, could not find JSObject.getWindow() method");
      }
      catch (SecurityException e) {
         System.out.println("ERROR. javascript call failed, security exception");
         e.printStackTrace();
      }
      catch (InvocationTargetException e) {
         System.out.println("ERROR: javascript call failed");
         Throwable t = e.getTargetException();
         t.printStackTrace();
      }
      catch (Throwable e) {
         System.out.println("ERROR: javascript url's not supported by browser");
         e.printStackTrace();
      }
   }

   /**
    * Returns the value of the given parameter. The parameter prefix, if set,
    * is put in front of the name. The value is taken from the host applet if
    * one is set, otherwise from this applet and then from the parameters
    * loaded from the data url.
    */
   public String getParameter(String name) {
      // The prefix is added before any lookup; when the host is itself a ChartApplet its override
      // runs, so its own prefix and data-url fallback apply on top.
      String answer = null;
      if (name != null) {
         if (parameterPrefix != null && parameterPrefix.length() > 0) {
            name = parameterPrefix + name;
         }
         if (hostApplet != null)  {
            answer = hostApplet.getParameter(name);
         }
         else {
            try {
               // super.getParameter fails with a NullPointerException when the applet has no stub,
               // as when it runs outside a browser; the lookup then continues with the data-url
               // parameters.
               answer = super.getParameter(name);
            }
            catch (NullPointerException e) {
            }
            if (answer == null && initParameters != null) {
               answer = (String)initParameters.get(name);
            }
         }
      }
      return answer;
   }

   /**
    * Sets the prefix put in front of every parameter name looked up.
    */
   public void setParameterPrefix(String value) {
      parameterPrefix = value;
   }

   /**
    * Returns the assigned prefix to this chart instances properties,
    * or null if none exist.
    */
   public String getParameterPrefix() {
      return parameterPrefix;
   }

   /**
    * Returns this chart component represented as a String.
    * This method is implemented as <CODE>activeChart.toString()</CODE>.
    *
    * @return 	the chart as a String.
    */
   public String toString() {
      // start also uses this string to name its threads.
      return activeChart.toString();
   }

   /**
    * Parses a String containing a list of delimited values and returns a Double array.
    */
   protected Double [] parseSampleValues(String values) {
      // Uses sampleValueDelimiter, which reset sets back to ",".
      return parseDoubles(values, this.sampleValueDelimiter);
   }

   /**
    * Parses a delimited string of double values <i>doubleValues</i> and returns the
    * values in an array.
    *
    * @param doubleValues the delimited String.
    * @param delimiter  the delimiter.
    * @return         a series of double values.
    */
   protected static Double [] parseDoubles(String doubleValues, String delimiter) {
      // Parsing is done by the loader's static parseDoubles.
      return ChartPropertySetter.parseDoubles(doubleValues, delimiter);
   }

   /*
    * Splits the provided String using the plot delimiter.
    */
   protected String[] splitByPlotDelimiter(String values) {
      return splitBy(values, plotDelimiter);
   }

   /**
    * Splits the provided String into many Strings using the given delimiter.
    */
   protected static String[] splitBy(String values, String delimiter) {
      // Splitting is done by Chart.splitString.
      return Chart.splitString(values, delimiter);
   }
   /**
    * Joining is done by the current loader.
    */
   public String joinInts(int[] in) {
      return chartDataLoader.joinInts(in);
   }
   /**
    * Colour list parsing is done by the current loader.
    */
   protected Color[] parseColors(String colorVals) {
      return chartDataLoader.parseColors(colorVals);
   }

   /**
    * Returns the URL object which is pointed to by the given <i>url</i> string.
    * A relative url is resolved against the document base.
    * This method may return null if <i>urlStr</i> is null or cannot be resolved
    * by the URL parser.
    */
   private URL resolveUrl(String urlStr) {
      // A url that parses as absolute is returned unchanged; otherwise, unless it is a javascript:
      // url, it is resolved against the document base, and null is returned when that also fails.
      if (urlStr == null) {
         return null;
      }
      URL theURL = null;
      try {
         theURL = new URL(urlStr);
      }
      catch (MalformedURLException e) {
         if (!urlStr.trim().toLowerCase().startsWith("javascript:")) {
            URL docURL = null;
            try {
               docURL = getDocumentBase();
            }
            catch (NullPointerException f) {
               // happens when NOT running as an applet.
               System.out.println("Not an applet, could not create url: " + urlStr);
            }
            String baseString = "";
            if (docURL != null) {
               baseString = docURL.toExternalForm();
            }
            // strip the query part of the document base.
            int pqi = baseString.lastIndexOf("?");
            if (pqi > -1) {
               baseString = baseString.substring(0, pqi);
            }
            if (urlStr.startsWith("/")) {
               // an absolute path starts from the host part of the document base.
               int firstSlash = baseString.indexOf("//");
               if (firstSlash >= 0) {
                  int secondSlash = baseString.indexOf("/", firstSlash + 2);
                  if (secondSlash >= 0) {
                     baseString = baseString.substring(0, secondSlash);
                  }
               }
            }
            else if (!baseString.endsWith("/")) {
               baseString = baseString.substring(0,
                                                 baseString.lastIndexOf("/") + 1);
            }
            if (baseString.startsWith("file:/\\")) {
               baseString = "file://" + baseString.substring(8);
            }
            try {
               theURL = new URL(baseString + urlStr);
            }
            catch (MalformedURLException f) {
               System.out.println("Invalid URL: " + baseString + urlStr);
            }
         }
      }
      return theURL;
   }

   static String normalizeKey(String v) {
      // Unescaping is done by the loader's static unescape.
      return ChartPropertySetter.unescape(v);
   }

   /**
    * Prints the active chart using the specified <CODE>Graphics</CODE>.
    *
    * @param graphics the Graphics to which the chart is rendered
    */
   public void print(Graphics graphics) {
      // Only the active chart is printed, not the applet's other children.
      activeChart.print(graphics);
   }

   /**
    * Lays out the components of this container.
    */
   public void doLayout() {
      // Plotter and gauge components are sized to the whole applet together with their buffer
      // panel; the basic charts resize the active chart and its panel.
      if (chartType.equals("plotter")) {
         if (plotterChart != null) {
            if (plotterChart.getParent() instanceof DoubleBufferPanel) {
               plotterChart.getParent().setSize(getSize().width, getSize().height);
            }
            plotterChart.setSize(getSize().width, getSize().height);
         }
      }
      else if (chartType.equals("gauge")) {
         if (gaugeComponent != null) {
            if (gaugeComponent.getParent() instanceof DoubleBufferPanel) {
               gaugeComponent.getParent().setSize(getSize().width, getSize().height);
            }
            gaugeComponent.setSize(getSize().width, getSize().height);
         }
      }
      else if (activeChart != null) {
         if (activeChart.getParent() instanceof DoubleBufferPanel) {
            activeChart.getParent().setSize(getSize().width, getSize().height);
         }
         activeChart.setSize(getSize().width, getSize().height);
      }
   }

   /**
    * Begins execution of the applet. Starts the automatic refresh thread if
    * automaticRefreshTime > 0, and the data interval thread if the data
    * interval is > 0.
    */
   public void start() {
      // automaticRefreshTime never drops to zero through setParameter, so the refresh thread is
      // always started; the data interval thread starts only once "dataInterval" has given a
      // positive number of seconds.
      if (automaticRefreshTime > 0) {
         refreshThread = new RefreshThread(this, REFRESH_THREAD_TYPE,
                                           this.toString() + ".THREAD_REFRESH");
         refreshThread.start();
      }
      if (this.dataIntervalSeconds > 0) {
         dataIntervalThread = new RefreshThread(this, DATA_INTERVAL_THREAD_TYPE,
                                                this.toString() + ".THREAD_DATA_INTERVAL");
         dataIntervalThread.start();
      }
   }

   /**
    * Stops the refresh and data interval threads.
    */
   public void stop() {
      if (refreshThread != null) {
         // The field is cleared before the interrupt, so a second stop finds nothing to do and the
         // next start creates new threads.
         Thread tmp = refreshThread;
         refreshThread = null;
         tmp.interrupt();
      }
      if (dataIntervalThread != null) {
         Thread tmp = dataIntervalThread;
         dataIntervalThread = null;
         tmp.interrupt();
      }
   }

   /**
    * Destroys the Applet.
    */
   public void destroy() {
      // Only the three panels built in init are released here.
      if (barPanel != null) {
         barPanel.releaseBuffer();
      }
      if (linePanel != null) {
         linePanel.releaseBuffer();
      }
      if (piePanel != null) {
         piePanel.releaseBuffer();
      }
   }

   /**
    * Repaints the chart.
    *
    * This repaints the chart, and not the Applet.
    */
   private void repaintChart() {
      activeChart.repaint();
   }

   /**
    * Opens the url of a selected data point on a double click, or on a single
    * click if singleClickUrlOn is set.
    */
   public void itemStateChanged(ItemEvent e) {
      int sample;
      int series;
      // Plotter item events carry an int array of series then sample; the other charts send a
      // DataPoint whose index is the sample and whose group is the series.
      if (chartType.equals("plotter")) {  // slightly different approach for normal plotters.
         int [] ps = (int [])e.getItem();
         if (ps == null || ps.length < 2) {
            return;
         }
         series = ps[0];
         sample = ps[1];
      }
      else {
         DataPoint p = (DataPoint)e.getItem();
         if (p == null) {
            return;
         }
         sample = p.getIndex(); // sample index.
         series = p.getGroup(); // series index.
      }

      Component chart = (Component)e.getSource();

      // Only selections with at least one index other than -1 are considered.
      if (e.getStateChange() == ItemEvent.SELECTED && chart != null
       && (series != -1 || sample != -1)) {
         long current = System.currentTimeMillis();

         // A double click means the same point selected twice less than 350 ms apart: selections
         // at 1000 and 1200 ms on one point open its url, while 1000 and 1400 ms do not.
         boolean isDoubleClick = (sample == lastClickSample && series == lastClickSeries);
         boolean process = singleClickUrlOn ? true : (isDoubleClick && current - lastClickTime < DOUBLE_CLICK_MILLIS);

         if (process) {
            ChartApplet pa = this;
            // use the urls of the overlay whose chart was clicked.
            if (!chartType.equals("plotter") && overlayCharts != null) {
               Enumeration oc = overlayCharts.elements();
               while (oc.hasMoreElements()) {
                  ChartApplet c = (ChartApplet)oc.nextElement();
                  if (c != null && c.activeChart == chart) {
                     pa = c;
                     break;
                  }
               }

            }
            // The series count passed is this applet's, even when the urls come from an overlay.
            Object url = pa.findUrl(seriesCount, series, sample);
            if (url != null && url instanceof URL) {
               String theUrl = "urltarget";
               // Target lookup mirrors findUrl: urltarget_series_sample first, then the
               // series-only form for several series or the sample-only form otherwise, and
               // finally plain "urltarget", which defaults to "_self".
               String urlStr = (String)pa.urlTargets.get(buildIndexedName(theUrl, series, sample));
               if (urlStr == null) {
                  if (seriesCount > 1) {
                     // try to match the target configured for the series.
                     urlStr = (String)pa.urlTargets.get(buildIndexedName(theUrl, series, -1));
                  }
                  else {
                     urlStr = (String)pa.urlTargets.get(buildIndexedName(theUrl, -1, sample));
                  }
               }

               if (urlStr == null) {
                  // fall back to the default target.
                  urlStr = (String)pa.urlTargets.get(theUrl);
               }

               try {
                  AppletContext context = getAppletContext();
                  if (context != null) {
                     context.showDocument((URL)url, urlStr);
                     // Recording that a url was opened stops mouseClicked from also opening the
                     // default url for the same click.
                     urlOpened = true;
                  }
               }
               catch (NullPointerException npe) {
                  System.out.println("Not an applet, could not open url " + url);
               }
            }
            else if (url != null && url instanceof String) {
               // String entries are javascript: urls or "url_default" and are run as javascript;
               // for "url_default" runJavascriptUrl ignores anything that does not start with
               // "javascript:".
               runJavascriptUrl((String)url);
            }
         }
         // Every selection is recorded, processed or not, so the next selection is timed against
         // it.
         lastClickSample = sample;
         lastClickSeries = series;
         lastClickTime = current;
      }
   }

   /**
    * Sets the hand cursor when the mouse is over something with a url.
    */
   public void mouseMoved(MouseEvent e) {
      // Without any urls there is nothing to link, so the cursor is left alone.
      if (urlMap == null || urlMap.size() == 0) {
         return;
      }
      Chart theChart = (Chart)e.getSource();
      Point pt = new Point(e.getX(), e.getY());
      DataPoint dp = theChart.getDataPointAt(pt);
      int seriesCount = theChart.getSeriesCount();
      Rectangle dataGraphBounds = new Rectangle(theChart.getGraphBounds());
      if (dataGraphBounds == null) {
         return;
      }
      // In 3D mode the bounds reach left by the depth offset and lose its height at the bottom,
      // matching the drawn depth.
      if (theChart.is3DModeOn()) {
         dataGraphBounds.x -= theChart.depthOffset.x;
         dataGraphBounds.width += theChart.depthOffset.x;
         dataGraphBounds.height -= theChart.depthOffset.y;
      }

      // With a default url the whole graph area, or the whole pie, shows the hand cursor, but only
      // if the chart currently shows the default cursor.
      if (urlMap.get("url_default") != null && (dataGraphBounds.contains(pt) || chartType.equals("pie"))) {
         if (theChart.currentCursor == TextRenderer.defaultCursor) {
            theChart.setCursor(handCursor);
         }
      }
      else if (dataGraphBounds.contains(pt) || chartType.equals("pie") || pt.y == -1) {
         Cursor curse = TextRenderer.defaultCursor;
         if (dp != null) {
            if (findUrl(seriesCount, dp.getGroup(), dp.getIndex()) != null) {
               curse = TextRenderer.handCursor;
            }
         }
         // now that we've looked at misses and hits for samples, lets check the labels.
         String id = theChart.getLabelAt(pt.x, pt.y);
         if (id != null) {
            if (theChart.labelLinks.get(id) != null) {
               curse = handCursor;
            }
         }
         theChart.setCursor(curse);
      }
      else {
         // Outside the graph the cursor is not changed; only the chart's record of it is cleared.
         theChart.currentCursor = null;
      }
   }

   /**
    * Does nothing.
    */
   public void mouseDragged(MouseEvent e) {
   }

   /**
    * Opens the url of a clicked label, or the default url.
    */
   public void mouseClicked(MouseEvent e) {
      int x = e.getX();
      int y = e.getY();
      ChartBase theChart = (ChartBase)e.getSource();
      Point pt = new Point(x, y);
      // A click on a label uses the label's url from the loader; anywhere else only the default
      // url is considered.
      String label = theChart.getLabelAt(x, y);

      String url = null;
      if (label != null) {
         url = (String)chartDataLoader.labelUrls.get(label);
      }
      else {

         // a click on the graph area, or anywhere on a pie, opens the default url.
         boolean isDoubleClick = !urlOpened;
         boolean process = singleClickUrlOn ? isDoubleClick : (isDoubleClick && (System.currentTimeMillis() - lastMouseClickTime) < DOUBLE_CLICK_MILLIS);

         if (process && (theChart.getGraphBounds().contains(pt) || chartType.equals("pie"))) {
            url = (String)urlMap.get("url_default");
         }
      }

      if (url != null) {
         if (url.trim().toLowerCase().startsWith("javascript:")) {
            runJavascriptUrl(url);
         }
         else {
            if (label != null && label.equals("export")) {

               // open the download document window using javascript.
               int xx = getSize().height + 20;
               int cc = getSize().width + 20;
               runJavascriptUrl("javascript:open('','export_window','height=" + xx + ",width=" + cc + "');");
               // Every export parameter, including the current width and height, is appended as
               // key=value&, with values URL-encoded in the platform default encoding, leaving a
               // trailing '&'.
               url += "?";
               // export params.
               exportParameters.put("width", getSize().width + "");
               exportParameters.put("height", getSize().height + "");
               Enumeration theKeys = exportParameters.keys();
               while (theKeys.hasMoreElements()) {
                  String theKey = (String)theKeys.nextElement();
                  String theValue = (String)exportParameters.get(theKey);
                  url += theKey + "=" + URLEncoder.encode(theValue) + "&";
               }

            }
            URL theUrl = resolveUrl(url);
            String theTarget = null;
            // A label uses its own target; otherwise "urltarget_default" is tried, and both fall
            // back to the loader's "urltarget" entry.
            if (label != null) {
               theTarget = (String)chartDataLoader.labelUrlTargets.get(label);
            }
            else {
               theTarget = (String)urlTargets.get("urltarget_default");
            }

            if (theTarget == null) {
               theTarget = (String)chartDataLoader.labelUrlTargets.get("urltarget");
            }
            try {
               AppletContext context = getAppletContext();
               if (context != null) {
                  context.showDocument(theUrl, theTarget);
               }
            }
            catch (NullPointerException npe) {
               System.out.println("Not an applet, could not open url " + theUrl);
            }

         }
      }
      // Every click is timed, so the next click's double-click test measures from it.
      lastMouseClickTime = System.currentTimeMillis();
   }

   /**
    * Does nothing.
    */
   public void mousePressed(MouseEvent e) {
   }

   /**
    * Does nothing.
    */
   public void mouseReleased(MouseEvent e) {
   }

   /**
    * Does nothing.
    */
   public void mouseEntered(MouseEvent e) {
   }

   /**
    * Does nothing.
    */
   public void mouseExited(MouseEvent e) {
   }

   /**
    * Finds the url associated to the given series and sample.
    *
    * @param seriesCount the total number of series.
    * @param series the plot's series id.
    * @param sample the plot id.
    */
   private Object findUrl(int seriesCount, int series, int sample) {
      // Lookup order, for series 1 and sample 4 on a chart with several series: url_1_4, then
      // url_1, then url_x_4, and finally url_x; for a single series it tries url_0_4, then url_4,
      // then url. Plain "url_default" is never matched here.
      if (urlMap == null) {
         return null;
      }
      String theURLStr = this.buildIndexedName("url", series, sample);
      Object theURL = urlMap.get(theURLStr);
      if (theURL == null) {
         // With several series the series-wide url is preferred and the sample form is tried only
         // when that is missing.
         if (seriesCount > 1) {
            // try to match url configured for the series,
            // then try to match a url from the current sample and series x.
            theURLStr = this.buildIndexedName("url", series, -1);
            if (urlMap.get(theURLStr) == null) {
               theURLStr = this.buildIndexedName("url", -1, sample);
            }
         }
         else {
            theURLStr = this.buildIndexedName("url", -1, sample);
         }
         theURL = urlMap.get(theURLStr);
      }

      if (theURL == null) {
         // test for default
         theURLStr = this.buildIndexedName("url", -1, -1);
         theURL = urlMap.get(theURLStr);
      }
      return theURL;
   }

   /**
    * Returns a String representing a indexed value, like "url_1_2", or
    * "url_1_timelabel" for time line charts.
    */
   private String buildIndexedName(String theUrl, int series, int sample) {
      // A series index adds "_N"; without one, "_x" is added when the active chart has more than
      // one series, so -1 with sample 2 gives "url_x_2" there and "url_2" on a single series
      // chart.
      String valueStr = theUrl;
      // here we need to account for indexes, no index, series and sample.
      if (series >= 0) {
         valueStr += "_" + series;
      }
      else if (this.activeChart.getSeriesCount() > 1) {
         valueStr += "_x";
      }

      // deal with sample label check;
      if (sample >= 0) {
         // Time line charts use the sample's time label in place of its index, obtained by
         // reflection from the extension class's createTimeLabelBySample method called on
         // lineChart.
         if (this.chartType.equals("time_line")) {
            String timeLabel = null;
            try {
               // ask the time line extension for the label of the sample.
               Class chartClass = Class.forName("com.bridalix.chart.a.i");
               Method method = chartClass.getMethod("createTimeLabelBySample", new Class[]{int.class});
               Object[] args = new Object[]{new Integer(sample)};
               timeLabel = (String)method.invoke(lineChart, args);
            }
            catch (ClassNotFoundException e) {
               System.out.println(e);
            }
            catch (NoSuchMethodException e) {
               System.out.println(e);
            }
            catch (IllegalAccessException e) {
               System.out.println(e);
            }
            catch (InvocationTargetException e) {
               System.out.println(e);
            }
            valueStr += "_" + timeLabel;
         }
         else {
            valueStr += "_" + sample;
         }
      }
      return valueStr;
   }
}
