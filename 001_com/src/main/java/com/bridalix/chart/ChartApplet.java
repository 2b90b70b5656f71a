/*
 * Hosts bar, line and pie charts, and optionally a generic chart or a component created by
 * reflection, inside an applet, and configures them from applet parameters. init chooses the chart
 * classes and places the charts in the applet. It then gathers page and remote parameters into one
 * table with collectParameters, hands that table to ChartSettings.applyProperties, and passes a
 * filtered subset through applyParameters into setParameter. Sub applets created for sub-applet
 * keys read their parameters through this applet with a key prefix. Item and mouse events look up
 * per-series and per-sample handlers in actionUrls and either open a URL or run an action by
 * reflection. start and stop control a repaint thread and a refresh thread that reloads parameters
 * from a data source.
 */
package com.bridalix.chart;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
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

import strings.StringTable;

/**
 * Registers itself as item, mouse and mouse-motion listener on the charts it creates, so
 * selections, clicks and moves on any chart come back to this instance. Those handlers read the
 * shared tables kept here: actionUrls, defaults, subApplets and the settings label maps.
 */
public class ChartApplet
    extends Applet
    implements ItemListener, MouseListener, MouseMotionListener
{
    // Parameter names read for every chart type.
    private static final String[] baseKeys =
    {
      StringTable.get(346677),
      StringTable.get(346603),
      StringTable.get(347716),
      StringTable.get(345680),
      StringTable.get(346664),
      StringTable.get(347374),
      StringTable.get(347444),
      StringTable.get(347524),
      StringTable.get(347541),
      StringTable.get(347508),
      StringTable.get(349656),
      StringTable.get(347491),
      StringTable.get(347727),
      StringTable.get(347134),
      StringTable.get(347253),
      StringTable.get(347281),
      StringTable.get(347266),
      StringTable.get(347299),
      StringTable.get(349671),
      StringTable.get(347149),
      StringTable.get(347180),
      StringTable.get(347195),
      StringTable.get(347162),
      StringTable.get(344734),
      StringTable.get(347736),
      StringTable.get(347788),
      StringTable.get(347826),
      StringTable.get(349687),
      StringTable.get(185128),
      StringTable.get(345829),
      StringTable.get(346327),
      StringTable.get(347893),
      StringTable.get(347909),
      StringTable.get(347925),
      StringTable.get(347966),
      StringTable.get(102762),
      StringTable.get(349708),
      StringTable.get(347842),
      StringTable.get(347851),
      StringTable.get(347877),
      StringTable.get(347361),
      StringTable.get(347983),
      StringTable.get(346468),
      StringTable.get(348017),
      StringTable.get(348034),
      StringTable.get(349719),
      StringTable.get(348311),
      StringTable.get(348093),
      StringTable.get(348134),
      StringTable.get(348144),
      StringTable.get(348112),
      StringTable.get(348159),
      StringTable.get(348174),
      StringTable.get(349737),
      StringTable.get(348205),
      StringTable.get(349752),
      StringTable.get(349772),
      StringTable.get(348327),
      StringTable.get(347423),
      StringTable.get(347477),
      StringTable.get(347460),
      StringTable.get(346998),
      StringTable.get(347559),
      StringTable.get(348367),
      StringTable.get(349791),
      StringTable.get(348381),
      StringTable.get(348574),
      StringTable.get(348691),
      StringTable.get(270475),
      StringTable.get(348287),
      StringTable.get(349809),
      StringTable.get(347335),
      StringTable.get(348481),
      StringTable.get(348708),
      StringTable.get(349816),
      StringTable.get(349835),
      StringTable.get(347701),
      StringTable.get(348669),
      StringTable.get(348674),
      StringTable.get(349854),
      StringTable.get(348701),
      StringTable.get(345590)
    };

    // Parameter names read for bar charts.
    private static final String[] chartTypeKeys =
    {
    	StringTable.get(349869),
    	StringTable.get(185037),
    	StringTable.get(349879),
    	StringTable.get(185049),
    	StringTable.get(349893),
    	StringTable.get(185093),
    	StringTable.get(345600),
    	StringTable.get(349908),
    	StringTable.get(345666),
    	StringTable.get(349922),
    	StringTable.get(349938),
    	StringTable.get(185112),
    	StringTable.get(345693),
    	StringTable.get(349951)
    };

    // Parameter names read for the line based chart types.
    private static final String[] imageKeys =
    {
    	StringTable.get(345647),
    	StringTable.get(185093),
    	StringTable.get(349960),
    	StringTable.get(349974),
    	StringTable.get(349991),
    	StringTable.get(350001),
    	StringTable.get(350012),
    	StringTable.get(350022),
    	StringTable.get(350035),
    	StringTable.get(350047),
    	StringTable.get(350057),
    	StringTable.get(350068),
    	StringTable.get(350086),
    	StringTable.get(350107)
    };

    // Parameter names read for pie charts.
    private static final String[] itemListenerKeys =
    {
      StringTable.get(185145),
      StringTable.get(185154),
      StringTable.get(185202),
      StringTable.get(345911),
      StringTable.get(345945),
      StringTable.get(345891),
      StringTable.get(350127),
      StringTable.get(350144),
      StringTable.get(350164),
      StringTable.get(350179),
      StringTable.get(350192),
      StringTable.get(350208),
      StringTable.get(350225),
      StringTable.get(350243),
      StringTable.get(350260)
    };

    // Additional parameter names read for one of the line based chart types.
    private static final String[] appendKeys =
    {
      StringTable.get(350274),
      StringTable.get(350296),
      StringTable.get(350312),
      StringTable.get(350326),
      StringTable.get(350336),
      StringTable.get(350346),
      StringTable.get(350356),
      StringTable.get(350373),
    };

    // Parameter names read for the generic chart type.
    private static final String[] selectionKeys =
    {
      StringTable.get(350384),
      StringTable.get(350390),
      StringTable.get(350402),
      StringTable.get(350414),
      StringTable.get(350426),
      StringTable.get(350438),
      StringTable.get(350453),
      StringTable.get(350468),
      StringTable.get(350487),
      StringTable.get(350506),
      StringTable.get(350514),
      StringTable.get(350522),
      StringTable.get(350533),
      StringTable.get(350544),
      StringTable.get(350552),
      StringTable.get(350563),
      StringTable.get(350585),
      StringTable.get(350608),
      StringTable.get(350629),
      StringTable.get(350649),
      StringTable.get(350668),
      StringTable.get(350690),
      StringTable.get(350716),
      StringTable.get(350741),
      StringTable.get(350765),
      StringTable.get(350792),
      StringTable.get(350805),
      StringTable.get(350822),
      StringTable.get(350838),
      StringTable.get(350852),
      StringTable.get(350866),
      StringTable.get(350883),
      StringTable.get(350900),
      StringTable.get(350919),
      StringTable.get(350938),
      StringTable.get(350947),
      StringTable.get(350956),
      StringTable.get(350966),
      StringTable.get(185093),
      StringTable.get(349991),
      StringTable.get(349974),
      StringTable.get(185164),
      StringTable.get(350977),
      StringTable.get(350990),
      StringTable.get(351003),
      StringTable.get(345620),
      StringTable.get(351018),
      StringTable.get(351031),
      StringTable.get(351046),
      StringTable.get(345929),
      StringTable.get(351061),
      StringTable.get(345873),
      StringTable.get(351074),
      StringTable.get(351091),
      StringTable.get(351109),
      StringTable.get(351127),
      StringTable.get(351146),
      StringTable.get(351164),
      StringTable.get(351183),
      StringTable.get(351202),
      StringTable.get(351221),
      StringTable.get(351241),
      StringTable.get(122453),
      StringTable.get(351252),
      StringTable.get(351262),
      StringTable.get(351272),
      StringTable.get(351284),
      StringTable.get(347701),
      StringTable.get(347598),
      StringTable.get(349737),
      StringTable.get(351301),
      StringTable.get(351316),
      StringTable.get(351329),
      StringTable.get(351344),
      StringTable.get(351358),
      StringTable.get(345590)
    };

    // Parameter names read for the component chart type.
    private static final String[] clearKeys =
    {
      StringTable.get(351372),
      StringTable.get(351383),
      StringTable.get(346776),
      StringTable.get(346805),
      StringTable.get(346947),
      StringTable.get(351392),
      StringTable.get(351406),
      StringTable.get(349737),
      StringTable.get(351422),
      StringTable.get(185128),
      StringTable.get(345829),
      StringTable.get(347909),
      StringTable.get(347893),
      StringTable.get(351438),
      StringTable.get(351241),
      StringTable.get(348252),
      StringTable.get(348269)
    };

    // Parameter names read for the component chart type, as they are and
    // with an indexed suffix.
    private static final String[] closeKeys =
    {
        StringTable.get(351453),
        StringTable.get(351461),
        StringTable.get(351474),
        StringTable.get(351487),
        StringTable.get(351503),
        StringTable.get(351515),
        StringTable.get(351522),
        StringTable.get(347111)
  };

    // Prefixes of the parameters that applyParameters passes on to setParameter.
    private static final String[] dataKeys =
    {
            StringTable.get(348691),
            StringTable.get(349687),
            StringTable.get(348574),
            StringTable.get(348687),
            StringTable.get(348708),
            StringTable.get(346337),
            StringTable.get(351534),
            StringTable.get(346327),
            StringTable.get(346373),
            StringTable.get(348669),
            StringTable.get(348674)
    };

    // Prefixes of the parameters that are read once for every series.
    private static final String[] seriesPrefixes =
    {
      StringTable.get(346616),
      StringTable.get(351544),
      StringTable.get(351562),
      StringTable.get(346711),
      StringTable.get(347388),
      StringTable.get(347578)
    };

    // Parameter names read as they are and with up to 25 indexed suffixes.
    private static final String[] countKeys =
    {
      StringTable.get(346939),
      StringTable.get(346947),
      StringTable.get(346958),
      StringTable.get(347111),
      StringTable.get(348190),
      StringTable.get(348252),
      StringTable.get(348269),
      StringTable.get(348221),
      StringTable.get(347403),
      StringTable.get(347082),
      StringTable.get(346746),
      StringTable.get(346776),
      StringTable.get(346805),
      StringTable.get(346901),
      StringTable.get(346837),
      StringTable.get(346864),
      StringTable.get(346982)
    };

    /**
     * Assigned together with chart in the constructor, in init and in the bar, line and pie
     * branches of setParameter, so it normally names the same object as chart.
     */
    public Chart currentChart;
    /**
     * Created in the constructor and wired to this applet's listeners; init may replace it with an
     * instance of a custom class named by a parameter.
     */
    public BarChart barChart;
    /**
     * Besides its own type, setParameter may rebind this to the chart returned by a fresh settings
     * object for two further line-based types, and re-adds the listeners to it.
     */
    public LineChart lineChart;
    /**
     * Shares the bar chart's ChartData, when there is one, so all three built-in charts draw the
     * same series.
     */
    public PieChart pieChart;
    /**
     * The chart that is shown. buildKey, doLayout, print, repaintChart and the threads act on it,
     * and setParameter throws IllegalStateException for any non-type key while it is null.
     */
    public Chart chart;
    /**
     * Set only in init, when a generic-class parameter is present, or in setParameter on a switch
     * to the generic type; doLayout and the threads check it for null before use.
     */
    public GenericChart genericChart;
    /**
     * Created by reflection in setParameter for the component type and then sized and placed like
     * a chart.
     */
    public Component component;

    /**
     * Compared with string-table entries throughout to choose which parameter groups are
     * collected, which view is sized and repainted, and how keys are built; setParameter stores
     * the trimmed lower-case value.
     */
    String chartType; //type of this chart
    
    /**
     * Used by tokenize to split generic-chart values; reset restores this same entry.
     */
    protected String separator = StringTable.get(336691);
    
    // Parent applet of this applet, if any.
    private Applet parentApplet;
    /**
     * Keyed by the full lower-case parameter key that created the sub applet; itemStateChanged
     * searches it to find which sub applet owns a clicked chart.
     */
    private Hashtable subApplets; //hash of sub ChartApplets assigned to this chart
    
    private String dataSource;    //remote URL of a data source that should be retrieved periodically and applied to the chart
    /**
     * Parsed from the first token of the refresh parameter; zero keeps start from launching the
     * refresh thread and ends a running refresh loop.
     */
    private int refreshSeconds;   //seconds to wait before remote data is retrieved
    /**
     * True when the second token of the refresh parameter matches the reload keyword, ignoring
     * case.
     */
    private boolean refreshReload; //reset chart before loading refresh data
    private Thread refreshThread; //thread for refreshing the data

    // Thread that repaints current chart periodically.
    private Thread repaintThread;
    // Thread types.
    private static final int THREAD_REPAINT = 0;
    /**
     * Passed to ChartAppletThread to select the refresh branch of run; THREAD_REPAINT selects the
     * repaint branch.
     */
    private static final int THREAD_REFRESH = 1;

    /**
     * Shared by every instance; mouseMoved sets it on a chart when the point under the mouse has a
     * mapped action or a label with a URL.
     */
    private static Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
    /**
     * Kept alongside the hand cursor; mouseMoved itself falls back to Renderer.DEFAULT_CURSOR.
     */
    private static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

    /**
     * Reset to zero at the start of each collectParameters call. It then comes from the explicit
     * index parameter, or otherwise grows to the largest token count found in data values, and
     * bounds the per-sample key loops.
     */
    protected int maxIndex; //the largest number of values found in a series
    /**
     * Starts at 1 on each collection and is parsed from the value collected under the first base
     * key; a non-numeric value keeps 1.
     */
    protected int seriesCount; //how many series are in the data
    
    //parameters related to this applet
    private String paramPrefix; //the prefix to use in front of parameters for this applet

    /**
     * Allocated with 25 slots in the constructor and filled with -1 by reset.
     */
    private double[] sampleValues;

    //auto-repaint related variables.
    private int repaintInterval; //milliseconds between repaints.
    
    /**
     * Keys are built like buildKey output. Values are URL objects for resolved links, or Strings
     * for action strings and for the chart-wide click key.
     */
    private Hashtable actionUrls; //urls or actions for sets, series or samples
    /**
     * Holds link targets under keys built with the link-target prefix. The bare prefix key maps to
     * a default entry, which both the constructor and reset install.
     */
    private Hashtable defaults; //target for links

    /**
     * getParameter consults this table when neither a parent applet nor the page supplies a value,
     * so remote values fill gaps but do not override page parameters.
     */
    private Hashtable remoteParams; //parameters pulled from remote URL        
    /**
     * Maps each name to itself, so its elements enumerate the distinct names taken from the first
     * fragment of each range.
     */
    protected Hashtable seriesNames; //names of the series

    /**
     * When true, itemStateChanged acts on every selection, and mouseClicked drops the double-click
     * timing so that only the urlShown test remains.
     */
    private boolean forceSelect; //when set then a single selection triggers the action

    // The most recently clicked sample and time. Used to determine if a
    // sample was double clicked or not.
    private int lastSelectIndex, lastSelectSource;
    /**
     * Time of the last SELECTED item event; itemStateChanged compares the next selection against
     * it using SERIES_LIMIT.
     */
    private long lastSelectTime;

    /**
     * Updated at the end of every mouseClicked call; a later click within 350 ms counts as a
     * double click there.
     */
    private long lastClickTime;

    /**
     * True only when the single-panel parameter equals a particular table entry. Then charts are
     * added to the applet directly and shown or hidden themselves; otherwise each chart sits in
     * its own ChartPanel and the panel is toggled.
     */
    private boolean singlePanel;

	// Number of milliseconds between samples selections, under which
	// the selections are considered a double click.
	private static final int SERIES_LIMIT = 350;

    /**
     * Set when the explicit index parameter parses; after that, data values no longer widen
     * maxIndex. reset clears it, and init calls reset before collecting.
     */
    private boolean indexFromParam;
    /**
     * Set once a link has been opened through the applet context in itemStateChanged; from then
     * on, mouseClicked no longer looks up the chart-wide click action because fetchLink becomes
     * false.
     */
    private boolean urlShown; //whether or not a url has been opened from this applet

    /**
     * Receives the built-in charts, binds the shown one, and is consulted for properties, images,
     * fonts, colours, label URLs and label texts; setParameter replaces it with a new object on
     * some type switches.
     */
    public ChartSettings settings;

    // Panels in wich the charts reside.
    private ChartPanel panel1, panel2, panel3;

    // Parameters collected at initialization, sent along with a label URL.
    private Hashtable labelParams;

    /**
     * Delegates with the type entry that createChart maps to BarChart, so an applet made with no
     * arguments starts as a bar chart.
     */
    public ChartApplet()
    {
        this(StringTable.get(344167));
    }

    /**
     * Builds all three built-in charts at once, so a later type switch mostly toggles visibility
     * instead of creating charts. The chart chosen by type is bound through a new ChartSettings,
     * and the object bindChart returns becomes both chart and currentChart.
     */
    public ChartApplet(String chartType)
    {
        this.chartType = chartType;
        // Sized to 25 entries, matching the 25-entry limit used for several indexed parameter
        // groups in collectParameters.
        sampleValues = new double[25];
        actionUrls = new Hashtable();

        //set up the target for hyperlinks.
        defaults = new Hashtable();
        // Installs the default link target under the bare prefix key; reset clears defaults and
        // installs the same pair again.
        defaults.put(StringTable.get(348574), StringTable.get(348584));

        remoteParams = new Hashtable();
        subApplets = new Hashtable();
        seriesNames = new Hashtable();

        repaintInterval = 3600000; //by default, repaint every hour at most.        
        // -1 marks that there has been no selection yet. itemStateChanged returns early when both
        // series and index are -1, so the first real selection cannot match these values.
        lastSelectIndex = -1;
        lastSelectSource = -1;

        barChart = new BarChart();
        lineChart = new LineChart();
        pieChart = new PieChart();

        //register listeners
        barChart.addItemListener(this);
        lineChart.addItemListener(this);
        pieChart.addItemListener(this);

        barChart.addMouseListener(this);
        lineChart.addMouseListener(this);
        pieChart.addMouseListener(this);

        barChart.addMouseMotionListener(this);
        lineChart.addMouseMotionListener(this);
        pieChart.addMouseMotionListener(this);

        // Types not matched by the following tests keep barChart here, including the generic and
        // component types.
        chart = barChart; //set default to bar chart.
        
        if (this.chartType.equals(StringTable.get(344171)))
        {
        	chart = lineChart;
        }
        
        else if (this.chartType.equals(StringTable.get(345006)))
        {
        	chart = pieChart;
        }

        else if (this.chartType.equals(StringTable.get(346514)) || this.chartType.equals(StringTable.get(346524)) || this.chartType.equals(StringTable.get(346531)) || this.chartType.equals(StringTable.get(351827))) 
        {        
        	settings = createSupport();
        }

        currentChart = chart;

        // The line and pie charts adopt the bar chart's data object when it exists, so every
        // built-in chart renders the same values.
        ChartData cData = barChart.getChartData();
        if (cData != null)
        {
        	lineChart.setChartData(cData);
        	pieChart.setChartData(cData);
        }

        // Replaces the object assigned in the generic branch above. From here on, the
        // constructor's settings is this plain ChartSettings bound to the selected chart.
        settings = new ChartSettings();
        settings.setChartType(this.chartType);

        // These direct references let the settings object configure whichever built-in chart is
        // bound later.
        settings.barChart = barChart;
        settings.lineChart = lineChart;
        settings.pieChart = pieChart;

        //set the initial chart.
        chart = (Chart)settings.bindChart(chart);
        // Keeps currentChart pointing at the object returned by bindChart, which may differ from
        // the chart passed in.
        currentChart = chart;

        // With no layout manager, doLayout alone sets the chart and panel sizes from the applet
        // size.
        setLayout(null);
	}    

    /**
     * Resets the charts and all GUI related properties.
     */
    public void reset()
    {
        // Clears every per-configuration table before parameters are applied again. init calls
        // this after the type switch, and the refresh thread calls it when refreshReload is set.
        actionUrls.clear();

        defaults.clear();
        defaults.put(StringTable.get(348574), StringTable.get(348584));

        remoteParams.clear();
        seriesNames.clear();

        lastSelectIndex = -1;
        lastSelectSource = -1;

        subApplets.clear();
        
        indexFromParam = false;

        // Fills each slot with -1; the loop runs over the full array length, which is 25.
        for (int i = 0; i < sampleValues.length; i++)
        {
          sampleValues[i] = -1;
        }
        
        separator = StringTable.get(336691);

        forceSelect = false;

        // Resets the three built-in charts only; the generic chart and the component are not
        // touched here.
        barChart.reset();
        lineChart.reset();
        pieChart.reset();
        
        settings.reset();
    }

    /**
     * Creates the chart type using the fully qualified class name indicated here.
     *
     * @param chartType type of chart that needs to be created.
     * @param className the name of the Chart class to load.
     *
     * @return the newly instantiated Chart.
     */
    protected Chart createChart(String chartType, String className)
    {
        // With no class name, the three known types each return their built-in chart after a
        // message is logged.
        if ((className == null) || (className.equals("")))
        {
            System.out.println(StringTable.get(353907));
            
            if (chartType.equals(StringTable.get(344167)))
            {
            	return barChart;
            }
            else if (chartType.equals(StringTable.get(344171)))
            {
              return lineChart;
            }
            else if (chartType.equals(StringTable.get(345006)))
            {
              return pieChart;
            }
        }

        try
        {
            // The class is loaded, instantiated and cast to the subclass expected for the type, so
            // a class of the wrong kind raises ClassCastException, which is handled below with a
            // message naming the expected type.
            Class cLass = Class.forName(className);

            if (chartType.equals(StringTable.get(344167)))
            {
            	return (BarChart)cLass.newInstance();
            }
            else if (chartType.equals(StringTable.get(344171)))
            {
            	return (LineChart)cLass.newInstance();
            }
            else if (chartType.equals(StringTable.get(345006)))
            {
            	return (PieChart)cLass.newInstance();
            }
        }
        catch (ClassNotFoundException cnfe)
        {
            System.out.println(StringTable.get(353936) + className);
        }
        catch (InstantiationException ie)
        {
            System.out.println(StringTable.get(353954) + className);
        }
        catch (IllegalAccessException iae)
        {
            System.out.println(StringTable.get(353998) + className);
        }
        catch (ClassCastException cce)
        {
        	// The expected-type text defaults to the bar entry and changes for the line and pie
        	// types, matching the casts above.
        	String cssType = StringTable.get(354179);
  
            if (chartType.equals(StringTable.get(344171)))
            {
            	cssType = StringTable.get(354211);
            }
                
            else if (chartType.equals(StringTable.get(345006)))
            {
            	cssType = StringTable.get(354244);
            }

            System.out.println(StringTable.get(354054) + className + StringTable.get(354276) + cssType + StringTable.get(354300) + chartType + StringTable.get(354339));
        }

        // Reached after any failure: the built-in chart for the type is returned, with bar as the
        // fallback for types that are not recognized.
        if (chartType.equals(StringTable.get(344171)))
        {
        	return lineChart;
        }
        else if (chartType.equals(StringTable.get(345006)))
        {
        	return pieChart;
        }
        else
        {
        	return barChart;
        }    
    }
  
    /**
     * Creates the generic chart type using the fully qualified class name indicated here.
     *
     * @param className the name of the Chart class to load.
     *
     * @return the newly instantiated Chart.
     */
    private GenericChart loadGenericChart(String className)
    {
        // Every failure path returns the current genericChart field unchanged, and that field may
        // still be null at this point.
        if ((className == null || className.equals("")))
        {
          System.out.println(StringTable.get(353907));

          return genericChart;
        }

        try
        {
          Class cLass = Class.forName(className);
          // Any class that is not a GenericChart fails this cast and is reported by the
          // ClassCastException handler.
          return (GenericChart)cLass.newInstance();
        }
        catch (ClassNotFoundException cnfe)
        {
          System.out.println(StringTable.get(353936) + className);
        }
        catch (InstantiationException ie)
        {
          System.out.println(StringTable.get(353954) + className);
        }
        catch (IllegalAccessException iae)
        {
          System.out.println(StringTable.get(353998) + className);
        }
        catch (ClassCastException cce)
        {
          System.out.println(StringTable.get(354054) + className +
                             StringTable.get(354065));
        }

        return genericChart;
    }

    /**
     * Creates a new instance of the <code>ChartSettings</code> class.
     * @return a new settings object.
     */
    static ChartSettings createSupport()
    {
        // Instantiates a class named by a string-table entry and returns it only if it is a
        // ChartSettings. Any other object yields null, and each failure, including any Throwable,
        // is logged instead of thrown.
        ChartSettings css = null;

        try
        {
        	Class clazz = Class.forName(StringTable.get(353573));

            if (clazz != null)
            {
            	Object cssObj = clazz.newInstance();
                
            	if (cssObj instanceof ChartSettings)
                {
            		css = (ChartSettings)cssObj;
                }
                else
                {
                    System.out.println(StringTable.get(353619));
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            System.out.println(StringTable.get(353688));
        }
        catch (InstantiationException i)
        {
            System.out.println(StringTable.get(353751));
            System.out.println(i.getMessage());
        }
        catch (IllegalAccessException i)
        {
            System.out.println(StringTable.get(353751));
            System.out.println(i.getMessage());
        }
        catch (Throwable e)
        {
            System.out.println(StringTable.get(353820));
            System.out.println(e.getMessage());
        }

        return css;
    }

    /*
     * Load parameters from HTML and apply them to matching properties.
     */
    public void init()
    {
        // Steps run in a fixed order. Chart classes are chosen and placed before the type is set,
        // reset runs before parameters are gathered, and automatic repaint stays off while the
        // collected table is applied, so the chart repaints once at the end.
        String chartKey = null;
        String parameter = null;

        //load chart type.
        chartKey = getParameter(StringTable.get(343564));

        // If the type is null then use the chart type that was originally
        // set in the constructor.
        if (chartKey == null)
        {
          chartKey = chartType;
        }

        //create charts from custom class names.
        parameter = getParameter(StringTable.get(353478));
        // The general custom-class parameter applies to whichever of the three types the type key
        // names. The three type-specific class parameters read next run afterwards and override
        // it.
        if (parameter != null)
        {
        	if (chartKey.equals(StringTable.get(344167)))
            {
        		barChart = (BarChart)createChart(StringTable.get(344167), parameter);
            }
        	else if (chartKey.equals(StringTable.get(344171)))
            {
        		lineChart = (LineChart)createChart(StringTable.get(344171), parameter);
            }
        	else if (chartKey.equals(StringTable.get(345006)))
            {
        		pieChart = (PieChart)createChart(StringTable.get(345006), parameter);
            }
        }

        parameter = getParameter(StringTable.get(353489));
        if (parameter != null)
        {
        	barChart = (BarChart)createChart(StringTable.get(344167), parameter);
        }

        parameter = getParameter(StringTable.get(353504));
        if (parameter != null)
        {
        	lineChart = (LineChart)createChart(StringTable.get(344171), parameter);
        }

        parameter = getParameter(StringTable.get(353520));
        if (parameter != null)
        {
        	pieChart = (PieChart)createChart(StringTable.get(345006), parameter);
        }

        // Try to create the generic chart.
        
        parameter = getParameter(StringTable.get(353535));
        // A generic class parameter creates the generic chart even when another type is active;
        // only a mouse listener is registered on it.
        if (parameter != null)
        {
            genericChart = loadGenericChart(parameter);
            genericChart.addMouseListener(this);
        }
        
        //set the initial chart
        chart = barChart; //set default to bar chart.

        // This test uses the chartType field, not chartKey, so the type parameter read above only
        // chooses which custom class is loaded.
        if (chartType.equals(StringTable.get(344171)))
        {
        	chart = lineChart;
        }
        else if (chartType.equals(StringTable.get(345006)))
        {
        	chart = pieChart;
        }

        currentChart = chart;

        // Data sharing is repeated here because the custom classes loaded above may have replaced
        // the charts made in the constructor.
        ChartData cData = barChart.getChartData();
        if (cData != null)
        {
        	lineChart.setChartData(cData);
        	pieChart.setChartData(cData);
        }

      // Find out if the charts are added directly to the applet or
      // each in its own panel.
      
      parameter = getParameter(StringTable.get(353554));
      // Only the exact table entry enables single-panel mode; any other value, or no value, keeps
      // one panel per chart.
      if (parameter != null && parameter.equals(StringTable.get(71044)))
      {
        singlePanel = true;
      }

      // Add the charts.

      if (singlePanel)
      {
        // All three charts are added, but only the current one stays visible; switching type later
        // flips visibility instead of adding the charts again.
        add(barChart);
        add(lineChart);
        add(pieChart);
        
        barChart.setVisible(false);
        lineChart.setVisible(false);
        pieChart.setVisible(false);
        
        chart.setVisible(true);
      }
      else
      {
        // Each chart gets its own panel, so later visibility changes and doLayout work on
        // chart.getParent(), which is this panel.
        panel1 = new ChartPanel(null);
        panel2 = new ChartPanel(null);
        panel3 = new ChartPanel(null);

        panel1.add(barChart);
        panel2.add(lineChart);
        panel3.add(pieChart);
        
        add(panel1);
        add(panel2);
        add(panel3);
        
        barChart.getParent().setVisible(false);
        lineChart.getParent().setVisible(false);
        pieChart.getParent().setVisible(false);
        
        chart.getParent().setVisible(true);
      }

        //set parameter in case it hasn't been set yet.
        String currentType = getParameter(StringTable.get(343564));
        // When no type parameter exists, chartType is nulled so that setParameter sees a value
        // different from the current type and runs the full switch logic.
        if (currentType == null)
        {
            currentType = chartType;
            chartType = null; //set to null to force the assignment
        }
                
        // Runs the type switch now that the charts are placed, so the visibility and rebinding
        // done in setParameter act on children already added to the applet.
        setParameter(StringTable.get(343564), currentType);

        // Repaint stays off until every collected parameter has been applied, which avoids a
        // redraw for each property.
        chart.setAutomaticRepaintOn(false);

        // reset runs after the switch, so the tables it clears start empty before any parameter is
        // collected.
        this.reset();

        // Load parameters from remote source.

        if (getParameter(StringTable.get(348669)) != null)
        {
          // Remote parameters are loaded before initSubApplets and collectParameters, because
          // getParameter falls back to remoteParams for names the page does not declare.
          loadRemoteParams(getParameter(StringTable.get(348669)), remoteParams);
        }

        //set the subapplets.
        this.initSubApplets();

        // Kept in a field because mouseClicked later appends these values to the special label's
        // URL.
        labelParams = new Hashtable();

        // If the remote file itself lists the data-source key, that value replaces the one
        // collected from the page.
        String remoteParameters = (String)remoteParams.get(StringTable.get(348669));
        collectParameters(labelParams);
    
        if (remoteParameters != null)
        {
          labelParams.put(StringTable.get(348669), remoteParameters);
        }

        // Apply the paramters.
        
        settings.applyProperties(labelParams);
        // Runs after applyProperties, so setParameter acts on the keys accepted by dataKeys once
        // the bulk settings are in place.
        applyParameters(labelParams);

        chart.setAutomaticRepaintOn(true);
        // One repaint after all parameters are applied, now that automatic repaint is back on.
        chart.repaint();
    }

	/**
     * Initializes subapplets that may be running in this applet.
     */
    public void initSubApplets()
    {
    	// Handles the plain sub-applet key, a second fixed key and the numbered sub-applet keys.
    	// For each, setParameter creates and registers the sub applet, which then collects its own
    	// prefixed parameters; these are applied to the matching overlay settings and then to the
    	// sub applet.
    	String parameter;
    	ChartApplet subapplet;
  
        // setParameter creates the sub applet, so the subApplets lookup below only finds it
        // afterwards; a value that names no accepted type leaves no entry, and the block is
        // skipped.
        if (getParameter(StringTable.get(346506)) != null)
        {
        	setParameter(StringTable.get(346506), getParameter(StringTable.get(346506)));
            subapplet = (ChartApplet)subApplets.get(StringTable.get(346506));

            if (subapplet != null)
            {
        	   Hashtable params = new Hashtable();
               subapplet.collectParameters(params);
               ChartSettings support = settings.getOverlay(StringTable.get(346506));
               support.applyProperties(params);
               subapplet.applyParameters(params);
            }
        }

        if (getParameter(StringTable.get(353469)) != null)
        {
        	setParameter(StringTable.get(353469), getParameter(StringTable.get(353469)));
            subapplet = (ChartApplet)subApplets.get(StringTable.get(353469));

            if (subapplet != null)
            {
               Hashtable params = new Hashtable();
               subapplet.collectParameters(params);
               ChartSettings support = settings.getOverlay(StringTable.get(353469));
               support.applyProperties(params);
               subapplet.applyParameters(params);
            }
        }
        
        // Numbering starts at 1 and stops at the first missing key, so with keys 1, 2 and 4 only 1
        // and 2 are registered.
        int overlayIndex = 1;
        parameter = getParameter(StringTable.get(346506) + overlayIndex);
        
        while (parameter != null)
        {
        	setParameter(StringTable.get(346506) + overlayIndex, getParameter(StringTable.get(346506) + overlayIndex));
      
            subapplet = (ChartApplet)subApplets.get(StringTable.get(346506) + overlayIndex);
      
            if (subapplet != null)
            {
              Hashtable params = new Hashtable();
              subapplet.collectParameters(params);
              ChartSettings support = settings.getOverlay(StringTable.get(346506) + overlayIndex);
              support.applyProperties(params);
              subapplet.applyParameters(params);
            }

            overlayIndex++;
            parameter = getParameter(StringTable.get(346506) + overlayIndex);
        }
    }

    /**
     * Gathers all the parameters that were declared for this applet.
     *
     * @param hTable the table into which all the parameters will be put.
     */
    public void collectParameters(Hashtable hTable)
    {
    	// A null table makes the whole call do nothing.
    	if (hTable == null)
        {
        	return;
        }

        // maxIndex starts from zero on every call, so each collection works it out afresh.
        maxIndex = 0;

        String seriesIndex;
        
        // An explicit index parameter fixes maxIndex and blocks the data-derived growth below. A
        // non-numeric value is only logged, and maxIndex is then worked out from data.
        if (getParameter(StringTable.get(345960)) != null)
        {
        	seriesIndex = getParameter(StringTable.get(345960));

            try
            {
            	maxIndex = Integer.parseInt(seriesIndex);
                indexFromParam = true;

                hTable.put(StringTable.get(346630), seriesIndex);
            }
            catch (NumberFormatException nfe)
            {
               System.out.println(StringTable.get(346642) + seriesIndex);
            }
        }

        String bKey; 
        String bValue; 
        //fetch the base parameters.
        for (int i = 0; i < baseKeys.length; i++)
        {
        	// Keys are lower-cased before lookup and storage, so this group is stored under
        	// lower-case names.
        	bKey = baseKeys[i].toLowerCase();
            bValue = getParameter(bKey);

            // A value of only whitespace is dropped unless it equals one particular table entry,
            // which is kept as is.
            if ((bValue != null && bValue.trim().length() > 0) || (bValue != null && bValue.equals(StringTable.get(301370))))
            {
                hTable.put(bKey, bValue);

                //compute max index here.
                try
                {
                    // Example: if this data value parses to 7 numbers while maxIndex is 5,
                    // maxIndex becomes 7. A NumberFormatException from parsing is swallowed, and
                    // maxIndex stays as it was.
                    if (!indexFromParam && bKey.equalsIgnoreCase(StringTable.get(352857)))
                    {
                        Double[] toks = parseDoubles(bValue);
                        maxIndex = Math.max((toks != null)? toks.length : 0, maxIndex);
                    }
                }
                catch (NumberFormatException nfe)
                {
                }
            }
        }

        //fetch data for the data for the series
        seriesCount = 1;

        // Example: a collected count of 3 makes the per-series loops below read suffixes 0, 1 and
        // 2.
        if (hTable.containsKey(StringTable.get(346677)))
        {
			try
			{
				seriesCount = Integer.parseInt((String)hTable.get(StringTable.get(346677)));
			}
			catch (NumberFormatException nfe)
			{
			}
        }

        String key; 
        String value;
        
        for (int i = 0; i < seriesPrefixes.length; i++)
        {
        	for (int j = 0; j < seriesCount; j++)
            {
        		// Each key is a prefix followed by the series number, then lower-cased, so the
        		// second series of a prefix uses that prefix followed by 1.
        		key = (seriesPrefixes[i] + j).toLowerCase();
                value = getParameter(key);

                if ((value != null) && (value.trim().length() > 0))
                {
                    hTable.put(key, value);

                    //compute max index here.
                    if (!indexFromParam && key.startsWith(StringTable.get(346603)))
                    {
                        Double[] toks = parseDoubles(value);
                        maxIndex = Math.max((toks != null)? toks.length : 0, maxIndex);
                    }
                }
            }
        }
    
    // The first value is read under a separate unnumbered name and stored as number 0. Reading
    // continues with the numbered name from 1, and stops at the first missing or empty value.
    int fCount = 0;
    String fKey;
    //fetch the numbered parameters until one is missing.
    String fValue = getParameter(StringTable.get(352870));
    while (fValue != null && fValue.length() > 0)
    {
        fKey = StringTable.get(352888) + fCount;
      
        hTable.put(fKey, fValue);
        fCount++;
      
        fValue = getParameter(StringTable.get(352888) + fCount);
    }

        // Probes a fixed 100 numbered keys, not lower-cased; gaps are allowed here, unlike the
        // loop above.
        for (int i = 0; i < 100; i++)
        {
              key = StringTable.get(346337) + i;
              if (getParameter(key) != null)
              {
                hTable.put(key,  getParameter(key));
              }
        }

    // Fetch the indexed parameter groups until the first part is missing.

    int repeatCount = 0;
    String repeatKey;

    // The first group is read under unnumbered names and stored as number 0, and later groups are
    // read under numbered names from 1. The loop ends when the main value is missing or empty. A
    // child value is stored only when present, and a grandchild only when its child is stored.
    String groupValue = getParameter(StringTable.get(352905));
    String groupChild = getParameter(StringTable.get(352913));
    String groupGrandchild = getParameter(StringTable.get(352924));
    String groupFirstExtra = getParameter(StringTable.get(352941));
    String groupSecondExtra = getParameter(StringTable.get(352954));
    String groupThirdExtra = getParameter(StringTable.get(352967));

    while (groupValue != null && groupValue.length() > 0)
    {
      repeatKey = StringTable.get(348502) + repeatCount;
      hTable.put(repeatKey, groupValue);

     if (groupChild != null && groupChild.length() > 0)
     {
       repeatKey = StringTable.get(348533) + repeatCount;
       hTable.put(repeatKey, groupChild);

       if (groupGrandchild != null && groupGrandchild.length() > 0)
       {
         repeatKey = StringTable.get(348543) + repeatCount;
         hTable.put(repeatKey, groupGrandchild);
       }
     }

      if (groupFirstExtra != null && groupFirstExtra.length() > 0)
      {
          repeatKey = StringTable.get(348590) + repeatCount;
          hTable.put(repeatKey, groupFirstExtra);
      }

    if (groupSecondExtra != null && groupSecondExtra.length() > 0)
    {
        repeatKey = StringTable.get(348642) + repeatCount;
        hTable.put(repeatKey, groupSecondExtra);
    }

    if (groupThirdExtra != null && groupThirdExtra.length() > 0)
    {
        repeatKey = StringTable.get(348631) + repeatCount;
        hTable.put(repeatKey, groupThirdExtra);
    }

    repeatCount++;

    groupValue = getParameter(StringTable.get(348502) + repeatCount);
    groupChild = getParameter(StringTable.get(352979) + repeatCount);
    groupGrandchild = getParameter(StringTable.get(352989) + repeatCount);
    groupFirstExtra = getParameter(StringTable.get(353005) + repeatCount);
    groupSecondExtra = getParameter(StringTable.get(353017) + repeatCount);
    groupThirdExtra = getParameter(StringTable.get(353029) + repeatCount);
  }

    // Stores this value for each series index from 0 up to seriesCount - 1, under the same key it
    // was read with.
    for (int i = 0; i < seriesCount; i++)
    {
      key =  StringTable.get(353040) + i;
      if (getParameter(key) != null)
      {
        hTable.put(key,  getParameter(key));
      }
    }

    //fetch bar chart related parameters
    if (chartType.equals(StringTable.get(344167)) && hTable != null)
    {
        // Reads these keys only for the type that createChart maps to BarChart.
        for (int i = 0; i < chartTypeKeys.length; i++)
        {
        	key = chartTypeKeys[i].toLowerCase();
            value = getParameter(key);

            if ((value != null) && (value.trim().length() > 0))
            {
                hTable.put(key, value);
            }
        }
    }

    //fetch line chart related parameters
    boolean fetchParam = (chartType.equals(StringTable.get(344171)) || chartType.equals(StringTable.get(346514)) || chartType.equals(StringTable.get(346524)));

    // Read for the line type and for the two further types that setParameter also binds to the
    // line chart.
    if (fetchParam && hTable != null)
    {
        for (int i = 0; i < imageKeys.length; i++)
        {
        	key = imageKeys[i].toLowerCase();
            value = getParameter(key);

            if ((value != null) && (value.trim().length() > 0))
            {
                hTable.put(key, value);
            }
        }

        if (getParameter(StringTable.get(353057)) != null)
        {
          hTable.put(StringTable.get(346373), getParameter(StringTable.get(346373)));
        }

        // Per series.

        for (int i = 0; i < seriesCount; i++)
        {
          // Per-series keys are stored lower-cased even though they are read under their original
          // case.
          key = StringTable.get(353078) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key.toLowerCase(), getParameter(key));
          }
        }

        // Per sample in a series.

        for (int i = 0; i < seriesCount; i++)
          for (int j = 0; j < maxIndex; j++)
          {
            // Example: with seriesCount 2 and maxIndex 3, six keys are probed, for series 0 and 1,
            // each with samples 0 to 2, joined by the separator entry.
            key = StringTable.get(353078) + i + StringTable.get(340611) + j;
            if (getParameter(key) != null)
              hTable.put(key.toLowerCase(), getParameter(key));
          }

        // A fixed 25 numbered keys, stored lower-cased.
        for (int i = 0; i < 25; i++)
        {
          key = StringTable.get(348939) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key.toLowerCase(), getParameter(key));
          }
        }

        // appendKeys and the series-name scan apply only to this one line-based type.
        if (chartType.equals(StringTable.get(346514)) && hTable != null)
        {
            for (int i = 0; i < appendKeys.length; i++)
            {
                key = appendKeys[i].toLowerCase();
                value = getParameter(key);

                if ((value != null) && (value.trim().length() > 0))
                {
                    hTable.put(key, value);
                }
            }

            String[] ranges = null;
            String[] fragments = null;

            //collect the series names.
          for (int i = 0; i < seriesCount; i++)
          {
            key = StringTable.get(353100) + i;
              value = getParameter(key);
          if (value != null)
              {
                  // Each series value is split by the default separator into ranges, and each
                  // range by a second delimiter. The first fragment of every range is recorded as
                  // a series name, and names already recorded are skipped.
                  ranges = splitValues(value, StringTable.get(336691));
                  for (int j = 0; j < ranges.length; j++)
                  {
                      fragments = splitValues(ranges[j], StringTable.get(1730));
                      if (!seriesNames.containsKey(fragments[0]))
                      {
                          seriesNames.put(fragments[0], fragments[0]);
                      }
                  }

                  hTable.put(key, value);
              }
          }

            //collect the parameters for each series name.
            for (Enumeration e = seriesNames.elements(); e.hasMoreElements();)
            {
                value = (String)e.nextElement();

                key = StringTable.get(353111) + value;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }

          key = StringTable.get(353116) + value;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }
            }

            //collect the parameters for each series index and series name.
            for (int i = 0; i < seriesCount; i++)
            {
                // Combines each series index with each recorded name. Example: 2 series and names
                // a and b probe four keys per prefix.
                for (Enumeration e = seriesNames.elements(); e.hasMoreElements();)
                {
                    value = (String)e.nextElement();

                    key = StringTable.get(353111) + i + StringTable.get(340611) + value;
              if (getParameter(key) != null)
              {
                hTable.put(key, getParameter(key));
              }

                    key = StringTable.get(353116) + i + StringTable.get(340611) + value;
              if (getParameter(key) != null)
              {
                hTable.put(key, getParameter(key));
              }
                }
            }
        }
    }

    //fetch pie chart related parameters.
    if (chartType.equals(StringTable.get(345006)))
    {
        // Reads the pie-type keys.
        if (hTable != null)
      {
        for (int i = 0; i < itemListenerKeys.length; i++)
        {
            key = itemListenerKeys[i].toLowerCase();
          value = getParameter(key);

          if ((value != null) && (value.trim().length() > 0))
          {
                    hTable.put(key, value);
          }
        }
      }

       if (getParameter(StringTable.get(353127)) != null)
       {
        // The value is stored under a different name from the one it was read under, so
        // applyProperties finds it under the stored name.
        hTable.put(StringTable.get(349581), getParameter(StringTable.get(353127)));
       }

       int iLen = 0;

       // A single series reads one per-sample entry, index 0; otherwise one is read for each index
       // below maxIndex. Example: seriesCount 2 and maxIndex 4 probe suffixes 0 to 3.
       iLen = (seriesCount == 1)? 1 : maxIndex;

       for (int i = 0; i < iLen; i++)
       {
        key = StringTable.get(353142) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }
       }

       if (getParameter(StringTable.get(353158)) != null)
       {
         hTable.put(StringTable.get(349227), getParameter(StringTable.get(349227)));
       }

       for (int i = 0; i < iLen; i++)
       {
        key = StringTable.get(353176) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }
       }

       if (getParameter(StringTable.get(353194)) != null)
       {
         hTable.put(StringTable.get(349292), getParameter(StringTable.get(349292)));
       }

       for (int i = 0; i < iLen; i++)
       {
        key = StringTable.get(353213) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }
       }

       if (getParameter(StringTable.get(353232)) != null)
       {
         hTable.put(StringTable.get(349359), getParameter(StringTable.get(349359)));
       }

       for (int i = 0; i < iLen; i++)
       {
        key = StringTable.get(353252) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }
       }
    }

    //fetch generic chart related parameters.

    if (chartType.equals(StringTable.get(346531)))
    {
        // Reads the generic-type keys. The first key also widens maxIndex by its token count.
        if (hTable != null)
        {
                for (int i = 0; i < selectionKeys.length; i++)
                {
                    key = selectionKeys[i].toLowerCase();
                    value = getParameter(key);

                    if ((value != null) && (value.trim().length() > 0))
                    {
                        hTable.put(key, value);

                        //compute max index.
                        if (key.equalsIgnoreCase(StringTable.get(350384)))
                        {
                            String[] toks = tokenize(value);
                            maxIndex = Math.max((toks != null)? toks.length : 0, maxIndex);
                        }
                    }
                }
        }

        for (int i = 0; i < seriesCount; i++)
        {
            // Each series value here also widens maxIndex by its token count, e.g. a value with 8
            // tokens raises maxIndex from 5 to 8.
            key = StringTable.get(353272) + i;
            value = getParameter(key);
            if (value != null)
            {
              hTable.put(key, value);

              //compute max index.
              if (key.startsWith(StringTable.get(353272)))
              {
                String[] toks = tokenize(value);
                maxIndex = Math.max((toks != null)? toks.length : 0, maxIndex);
              }
            }

            key = StringTable.get(353279) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }

            key = StringTable.get(353289) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }
        }

      for (int i = 0; i < seriesCount; i++)
      {
        key = StringTable.get(353301) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }

          key = StringTable.get(353320) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }

          key = StringTable.get(353340) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }

          key = StringTable.get(353359) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }
      }

      for (int i = 0; i < seriesCount; i++)
      {
          key = StringTable.get(353379) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }

          key = StringTable.get(353395) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }
      }

        for (int i = 0; i < seriesCount; i++)
        {
            key = StringTable.get(353411) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }

          key = StringTable.get(353431) + i;
          if (getParameter(key) != null)
          {
            hTable.put(key, getParameter(key));
          }
        }

        // Repeats the 100-key numbered scan for the generic type, storing any value found,
        // including blank ones.
        for (int i = 0; i < 100; i++)
        {
            key = StringTable.get(346337) + i;
            value = getParameter(key);

            if (value != null)
            {
                hTable.put(key, value);
            }
        }

        for (int i = 0; i < seriesCount; i++)
        {
            key =  StringTable.get(353451) + i;
            value = getParameter(key);

            if (value != null)
            {
                hTable.put(key, value);
            }
        }
    }

    //fetch component chart related parameters.

      if (chartType.equals(StringTable.get(351827)))
      {
        // Reads the component-type keys, lower-cased like the other groups.
        if (hTable != null)
        {
                for (int i = 0; i < clearKeys.length; i++)
            {
                    key = clearKeys[i].toLowerCase();
                value = getParameter(key);

              if ((value != null) && (value.trim().length() > 0))
              {
                hTable.put(key, value);
              }
            }
        }

        String suffix;

        if (hTable != null)
        {
            // Each closeKeys name is read as is, not lower-cased, and then with suffixes 0 to 24
            // after the separator entry, so 26 lookups are made per name.
            for (int i = 0; i < closeKeys.length; i++)
            {
                    value = getParameter(closeKeys[i]);

                  if ((value != null) && (value.trim().length() > 0))
                  {
                    hTable.put(closeKeys[i], value);
                  }

                  for (int j = 0; j < 25; j++)
                  {
                    suffix = closeKeys[i] + StringTable.get(340611);

                    key = suffix + j;
                    value = getParameter(key);

                  if ((value != null) && (value.trim().length() > 0))
                  {
                    hTable.put(key, value);
                  }
                  }
            }
        }
    }

    // These two prefixes are stored bare here; their suffixed variants are gathered in the loops
    // below.
    if (getParameter(StringTable.get(348687)) != null)
    {
      hTable.put(StringTable.get(348687), getParameter(StringTable.get(348687)));
    }

    if (getParameter(StringTable.get(348574)) != null)
    {
      hTable.put(StringTable.get(348574), getParameter(StringTable.get(348574)));
    }

    // Per-series keys are probed up to the larger of seriesCount and maxIndex, so the same keys
    // also index samples of a single-series chart. Example: 1 series with 6 samples probes
    // suffixes 0 to 5.
    int maxSeries = Math.max(seriesCount, maxIndex);

        for (int i = 0; i < maxSeries; i++)
        {
            key = StringTable.get(353111) + i;
            if (getParameter(key) != null)
            {
              hTable.put(key, getParameter(key));
            }

            key = StringTable.get(353116) + i;
            if (getParameter(key) != null)
            {
              hTable.put(key, getParameter(key));
            }

            key = StringTable.get(353462) + i;
            if (getParameter(key) != null)
            {
              hTable.put(key, getParameter(key));
            }
        }

        // Probes series-and-sample combinations, e.g. 2 series by 3 samples gives six keys per
        // prefix.
        for (int i = 0; i < seriesCount; i++)
    for (int j = 0; j < maxIndex; j++)
        {
            key = StringTable.get(353111) + i + StringTable.get(340611) + j;
            if (getParameter(key) != null)
            {
              hTable.put(key, getParameter(key));
            }

            key = StringTable.get(353116) + i + StringTable.get(340611) + j;
            if (getParameter(key) != null)
            {
              hTable.put(key, getParameter(key));
            }
        }

        if (getParameter(StringTable.get(351649)) != null)
        {
          hTable.put(StringTable.get(351649), getParameter(StringTable.get(351649)));
        }

        if (getParameter(StringTable.get(351736)) != null)
        {
          hTable.put(StringTable.get(351736), getParameter(StringTable.get(351736)));
        }

    //fetch other parameters that can have multiple positions.
        for (int i = 0; i < countKeys.length; i++)
        {
            // j runs from 0 to 25 inclusive: 0 reads the bare name, and 1 to 25 add the separator
            // entry and the number.
            for (int j = 0; j <= 25; j++)
            {             
              key = countKeys[i];

              if (j > 0)
              {
                key += (StringTable.get(340611) + j);
              }

              if (getParameter(key) != null)
              {
                 hTable.put(key, getParameter(key));
            }
            }
        }
    }

    /**
     *  Load parameters that came from a remote server.
     *
     *  @param sourceUrl pull parameters from the indicated URL location.
     *  @param hTable the table into which parameters will be put.
     */
    public void loadRemoteParams(String sourceUrl, Hashtable hTable)
    {
        // A blank URL or a null table makes the call return without doing anything.
        if (sourceUrl == null || sourceUrl.trim().length() == 0)
        {
            return;
        }

        if (hTable == null)
        {
            return;
        }

        // Relative sources resolve against the document base; null means the string could not be
        // resolved and nothing is read.
        URL url = resolveUrl(sourceUrl);

        if (url != null)
        {
            try
            {
                URLConnection uc = url.openConnection();
                // If the content type holds the marker entry, the text starting 8 characters after
                // the marker's position is used as the charset name. An unsupported charset raises
                // an IOException subclass, which is handled below.
                String contentType = uc.getContentType();
                String encoding = null;

                if (contentType != null)
                {
                    int index = contentType.indexOf(StringTable.get(352733));
                    if (index >= 0)
                    {
                        encoding = contentType.substring(index + 8);
                    }
                }

                InputStream in = uc.getInputStream();
                BufferedReader reader;

                if (encoding != null)
                {
                    reader = new BufferedReader(new InputStreamReader(in, encoding));
                }
                else
                {
                    reader = new BufferedReader(new InputStreamReader(in));
                }

                String line;

                // Each line is split at the first delimiter: the name is trimmed and lower-cased,
                // and the value is trimmed. Lines where the delimiter is absent or at position 0
                // are skipped. Example: with the delimiter at index 5, characters 0 to 4 form the
                // name and everything after index 5 the value.
                while ((line = reader.readLine()) != null)
                {
                    if ((line.indexOf(StringTable.get(1646)) > 0))
                    {
                        hTable.put(line.substring(0, line.indexOf(StringTable.get(1646))).trim().toLowerCase(), line.substring(line.indexOf(StringTable.get(1646)) + 1).trim());
                    }
                }

                // Closed only on the success path; when an exception is thrown the streams stay
                // open.
                reader.close();
                in.close();
            }
            catch (FileNotFoundException fe)
            {
            	System.out.println(StringTable.get(352742) + url.toExternalForm());
            }
            catch (IOException ioe)
            {
            	System.out.println(StringTable.get(352768) + url.toExternalForm());
            }
            catch (SecurityException se)
            {
            	System.out.println(StringTable.get(352806) + url.toExternalForm());
            	se.printStackTrace();
            }
        }
    }

    /**
     *  Apply the parameters found in the given hash table (parameters and their values pairs).
     *
     *  @param hTable the table into which all the parameters will be put.
     *  @throws NullPointerException thrown if the specified hash table is null.
     */
    public void applyParameters(Hashtable hTable)
    {
        // A null table throws NullPointerException. Hashtable enumeration order is not defined, so
        // setParameter calls for the accepted keys arrive in no fixed order.
        for (Enumeration e = hTable.keys(); e.hasMoreElements();)
        {
            String key = (String)e.nextElement();
            String value = (String)hTable.get(key);

            // Only keys starting with one of the accepted
            // prefixes are applied.

            boolean accept = false;

            // Matched with startsWith, so a prefix also accepts its numbered and suffixed
            // variants; other keys are left to the applyProperties call made before this method.
            for (int i = 0; i < dataKeys.length; i++)
            {
              if (key.startsWith(dataKeys[i]))
              {
                accept = true; break;
              }
            }

            if (!accept)
            {
              continue;
            }

            setParameter(key, value);
        }
    }

    /**
     * Sets the parameter to specified value. The given key is made lower case before the comparison is made.
     * 
     * @param key parameter key.
     * @param value parameter value.
     */
    public void setParameter(String key, String value)
    {
        // A null key is ignored.
        if (key == null)
        {
        	return;
        }

        //now look to influence the label angle cache size.
        String icacheSize = getParameter(StringTable.get(352263));

        int cacheSize;

        // The cache size is read again and applied on every call, whatever the key; a non-numeric
        // value is only logged.
        if (icacheSize != null && icacheSize.trim().length() > 0)
        {
        	try
        	{
        		cacheSize = Integer.parseInt(icacheSize);
                Renderer.setLabelAngleCacheSize(cacheSize);
            }
        	catch (NumberFormatException nfe)
        	{
            	System.out.println(StringTable.get(352283) + icacheSize);
            }
        }

        // Lower-casing happens after the cache read, so every comparison below uses the lower-case
        // key.
        key = key.toLowerCase();
        Chart newChart = null;

        //change chart type
        if (key.equals(StringTable.get(343564)))
        {
        	// A blank value, or one equal to the current chartType, does nothing; init nulls
        	// chartType beforehand to force this branch.
        	if (value != null && !value.equals(chartType) && value.trim().length() > 0)
        	{
        		String newType = value.trim().toLowerCase();
          
        		// Stored before the branches run, so an unknown type name still replaces chartType
        		// even though no chart changes.
        		chartType = newType;

            // Three type names map onto the line chart. For two of them a new settings object is
            // created, the chart it binds replaces lineChart, the listeners are added again, and
            // the old chart is removed from view.
            if (newType.equals(StringTable.get(344171)) || newType.equals(StringTable.get(346514)) || newType.equals(StringTable.get(346524)))
                {
                  if ((newType.equals(StringTable.get(346514)) || newType.equals(StringTable.get(346524))) && (newChart != lineChart))
                {
            	  settings = createSupport();
            	  settings.setChartType(chartType);
                  
            	  // In panel mode, the old chart's panel is hidden before rebinding, since the new
            	  // chart goes into the line chart's panel.
            	  if (!singlePanel)
                  {
                    chart.getParent().setVisible(false);
                  }
                  
                  chart = (Chart)settings.bindChart(chart);
                  currentChart = chart;
                  lineChart = (LineChart)chart;

                  lineChart.addItemListener(this);
                  lineChart.addMouseListener(this);
                  lineChart.addMouseMotionListener(this);

                  
                  if (singlePanel)
                  {
                    // removeAll drops every child, including the other built-in charts, leaving
                    // only the bound chart in single-panel mode.
                    removeAll();
                    add(chart);
                    chart.setVisible(true);
                  }
                  else
                  {
                      // The line panel is emptied and reused for the rebound chart, then shown.
                      panel2.removeAll();
                      panel2.add(chart);
                      panel2.setVisible(true);
                  }
                }

                    // Set for all three line-based names, so the visibility switch below can bring
                    // the line chart forward.
                    newChart = lineChart;
                }
            else if (newType.equals(StringTable.get(344167)))
                {
                    chartType = StringTable.get(344167);
                newChart = barChart;
              }

            else if (newType.equals(StringTable.get(345006)))
                {
                    chartType = StringTable.get(345006);
                newChart = pieChart;
            }

                else if (newType.equals(StringTable.get(346531)))
                  {
                      // A new settings object supplies the generic chart through findChart.
                      // removeAll takes the existing charts or panels out, and the generic chart,
                      // or a new panel holding it, is sized to the applet. newChart stays null, so
                      // the visibility switch below is skipped for this type.
                      settings = createSupport();

                  chartType = StringTable.get(346531);
                      genericChart = settings.findChart(chartType);
                      settings.setChartType(chartType);
                      settings.bindChart(genericChart);

                      genericChart.addMouseListener(this);

                      removeAll();

                      if (singlePanel)
                      {
                        add(genericChart);
                        genericChart.setSize(getSize().width, getSize().height);
                      }
                      else
                      {
                        ChartPanel panel = new ChartPanel(null);
                        panel.add(genericChart);

                          add(panel);

                          panel.setSize(getSize().width, getSize().height);
                          genericChart.setSize(getSize().width, getSize().height);
                      }

                      // Gives the settings object a reference back to this applet.
                      settings.setOwner(this);
              }

              else if (newType.equals(StringTable.get(351827)))
              {
                    // The component is created by reflection from a class named by a table entry;
                    // failures are logged, and component keeps whatever value it had before.
                    settings = createSupport();

                        try
                        {
                Class clazz = Class.forName(StringTable.get(352313));

                            if (clazz != null)
                            {
                    Object compObj = clazz.newInstance();
                              
                    if (compObj instanceof Component)
                                {
                      component = (Component)compObj;
                    }
                    else
                    {
                                System.out.println(StringTable.get(352351));
                    }
                            }
                        }
                        catch (java.lang.ClassNotFoundException e)
                        {
                            System.out.println(StringTable.get(352412));
                        }
                        catch (InstantiationException i)
                        {
                            System.out.println(StringTable.get(352467));
                            System.out.println(i.getMessage());
                        }
                        catch (IllegalAccessException i)
                        {
                            System.out.println(StringTable.get(352467));
                            System.out.println(i.getMessage());
                        }
                        catch (Throwable e)
                        {
                            System.out.println(StringTable.get(352528));
                            System.out.println(e.getMessage());
                        }

          // As for the generic type, the component replaces every child and newChart stays null.
          chartType = StringTable.get(351827);
                        settings.setChartType(chartType);
                        settings.bindChart(component);
                        
                        removeAll();

            if (singlePanel)
            {
              add(component);
              component.setSize(getSize().width, getSize().height);
            }
            else
            {
              ChartPanel panel = new ChartPanel(null);
              panel.add(component);

                  add(panel);

                  panel.setSize(getSize().width, getSize().height);
                  component.setSize(getSize().width, getSize().height);
                }

                      settings.setOwner(this);
              }

              else
            {
              // Unrecognized type names are only logged; chartType has already been replaced
              // above.
              System.out.println(StringTable.get(352607) + key + StringTable.get(1594) + newType);
          }

                // Only the bar, line and pie branches set newChart. When it differs from the shown
                // chart, its panel or the chart itself is shown and the old one hidden, depending
                // on whether charts live in ChartPanels; then settings are rebound and doLayout
                // sizes the new chart.
                if (newChart != null && newChart != chart)
                {
              if (newChart.getParent() instanceof ChartPanel)
              {
                newChart.getParent().setVisible(true);
                chart.getParent().setVisible(false);
              }
              else
              {
                newChart.setVisible(true);
                chart.setVisible(false);
              }

                    chartType = newType;
              chart = newChart;
              currentChart = chart;

              settings.setChartType(chartType);
              settings.bindChart(chart);

              doLayout();
                }
            }
        }
        else if (chart == null)
        {
        	// Every key other than the type needs a chart to act on.
        	throw new IllegalStateException(StringTable.get(346442));
        }
        else if (key.equals(StringTable.get(346557)))
        {
            // The applet and the chart take the new width and keep the chart's current height; a
            // non-numeric value is logged and ignored.
            int wValue;

            if (value != null && value.trim().length() > 0)
            {
            	try
            	{
                	wValue = Integer.parseInt(value.trim());

                	setSize(wValue, chart.getSize().height);
                	chart.setSize(wValue, chart.getSize().height);
            	}
            	catch (NumberFormatException nfe)
            	{
                	System.out.println(StringTable.get(346563) + value);
           	 }
        	}
        }
        
        else if (key.equals(StringTable.get(346579)))
    	{
            // The mirror of the width branch: the chart's current width is kept, and a non-numeric
            // height is logged and ignored.
            int hValue;

        if (value != null && value.trim().length() > 0)
        {
                try
                {
                  hValue = Integer.parseInt(value.trim());
                    setSize(chart.getSize().width, hValue);
                    chart.setSize(chart.getSize().width, hValue);
                }
            	catch (NumberFormatException nfe)
            	{
                	System.out.println(StringTable.get(346586) + value);
           	 }
        	}
    	}
    	else if (key.equals(StringTable.get(349687)))
    	{
        // Clamped to at least 100 ms; a blank or non-numeric value restores the one-hour default.
        // Example: 50 becomes 100, and 5000 stays 5000. A running repaint thread uses the new
        // value from its next sleep.
        try
        {
          if (value != null && value.trim().length() > 0)
            {
                repaintInterval = Math.max(100, Integer.parseInt(value));
            }
            else
            {
                repaintInterval = 3600000;
            }
        }
            catch (NumberFormatException nfe)
            {
                System.out.println(StringTable.get(352616) + value);
                repaintInterval = 3600000;
            }
        }

      // Determines the link target.

    	else if (key.startsWith(StringTable.get(348574)))
      {
        // A non-blank value is stored. A blank value on the bare key restores the default target;
        // on a suffixed key it removes the entry, so lookups fall back to broader keys.
        if (value != null && value.trim().length() > 0)
        {
          defaults.put(key, value);
        }
      else if (key.equals(StringTable.get(348574)))
        {
          defaults.put(key, StringTable.get(348584));
        }
        else
        {
          defaults.remove(key);
        }
      }

        else if (key.startsWith(StringTable.get(348687)))
        {
            // Values starting with the action marker, and any value for the chart-wide click key,
            // are stored as Strings; any other value is resolved to a URL and stored only if that
            // succeeds. A blank value removes the entry.
            if (value != null && value.trim().length() > 0)
            {
                if (value.trim().toLowerCase().startsWith(StringTable.get(351661)) ||
                    key.trim().toLowerCase().equals(StringTable.get(351649)))
                {
                    actionUrls.put(key, value);
                }
                else
                {
                    URL url = resolveUrl(value);

                    if (url != null)
                    {
                        actionUrls.put(key, url);
                    }
                }
            }
            else
            {
                actionUrls.remove(key);
            }
        }
        else if (key.equals(StringTable.get(348708)))
        {
          // Only a value matching the table entry, ignoring case and surrounding spaces, enables
          // it; anything else, including null, disables it.
          forceSelect = ((value != null) && (value.trim().equalsIgnoreCase(StringTable.get(71044))));
        }

        else if (key.startsWith(StringTable.get(346337)) || key.startsWith(StringTable.get(351534)))
        {
            // A NullPointerException from getImage is swallowed, and the null image is still
            // passed to settings. A SecurityException is logged with the value.
            try
          {
                if (value != null && value.trim().length() > 0)
                {
              Image image = null;

              try
              {
                image = getImage(getDocumentBase(), value);
              }
              catch (NullPointerException npe) {}

                    settings.setImageProperty(key, image);
                }
            }
            catch (SecurityException se)
            {
              System.out.println(StringTable.get(352647) + value);
            }
        }
        else if (key.equals(StringTable.get(346327)))
        {
            // Same loading path as the prefixed image keys, but stored under the fixed key itself.
            try
          {
                if (value != null && value.trim().length() > 0)
                {
              Image image = null;

              try
              {
                image = getImage(getDocumentBase(), value);
              }
              catch (NullPointerException npe) {}

                    settings.setImageProperty(StringTable.get(346327), image);
                }
            }
            catch (SecurityException se)
            {
              System.out.println(StringTable.get(352647) + value);
            }
        }
        else if (key.startsWith(StringTable.get(346506)))
        {
            //keys containing the separator and keys already registered are not turned into sub applets.

            if (key.indexOf(StringTable.get(340611)) != -1 || subApplets.containsKey(key))
                            ;
            else if (value != null)
            {
              // Type names are lower-cased, and only the six accepted types create a sub applet.
              // The sub applet reads parameters through this applet with the key plus the
              // separator entry as its prefix, so its width parameter, for example, is looked up
              // as key, separator, width name.
              value = value.trim().toLowerCase();

                    ChartApplet subApplet = null;

              if ((value != null))
                    {
              if (value.equals(StringTable.get(344167)) || value.equals(StringTable.get(344171)) ||
                 value.equals(StringTable.get(346524)) || value.equals(StringTable.get(346514)) ||
                 value.equals(StringTable.get(345006)) || value.equals(StringTable.get(346531)))
              {
                        subApplet = new ChartApplet(value);
              }
                    else
                    {
                       System.out.println(StringTable.get(346539) + key + StringTable.get(1594) + value);
              }
                }

              // Parenting first makes the sub applet's getParameter, document base and context go
              // through this applet.
              if (subApplet != null)
                {
              subApplet.setParentApplet(this);
              subApplet.setParamPrefix(key + StringTable.get(340611));
                    subApplets.put(key, subApplet);
                }
            }
            else
            {
                // A null value unregisters any sub applet stored under this key.
                subApplets.remove(key);
            }

            // The value goes to settings in every case, lower-cased only when it went through the
            // type check.
            settings.setProperty(key, value);
        }
      else if (key.startsWith(StringTable.get(346373)))
        {
            // Get image.

            if (value != null && value.trim().length() > 0)
            {
              // A NullPointerException from getImage leaves image null, and the key is then
              // skipped.
              Image image = null;

              try
              {
                image = getImage(getDocumentBase(), value);
              }
              catch (NullPointerException npe) {}

                // Images that fail to load are skipped, so no highlight is set for them.
                if (image != null)
              {
                chart.addImage(key, image);

                try
                {
                  // Series and sample come from fixed character positions: text from index 21 is
                  // the series, up to an underscore if one follows, and the text after that
                  // underscore is the sample. The bare key sets -1 and -1. Example: a suffix of
                  // 3_7 sets series 3 and sample 7.
                  if (key.equals(StringTable.get(346373)))
                    {
                      lineChart.setSampleHighlightImage(-1, -1, key);
                  }
                  else if (key.indexOf('_', 21) == -1)
                    {
                    int series = Integer.parseInt(key.substring(21));
                      lineChart.setSampleHighlightImage(series, -1, key);
                  }
                  else
                  {
                    int series = Integer.parseInt(key.substring(21, key.indexOf('_', 21)));
                    int sample = Integer.parseInt(key.substring(key.indexOf('_', 21) + 1));
                      lineChart.setSampleHighlightImage(series, sample, key);
                  }
                }
                catch (NumberFormatException nfe)
                {
                    System.out.println(StringTable.get(346394) + key);
                }
            }
            }
        }
    	else if (key.equalsIgnoreCase(StringTable.get(348669)))
        {
            // Only stored here; the refresh thread reads it on every cycle.
            this.dataSource = value;
        }
        else if (key.equalsIgnoreCase(StringTable.get(352690)))
        {
          // The value is split by the separator entry: the first token gives the seconds, and a
          // second token, if present, sets refreshReload. start launches the refresh thread only
          // if refreshSeconds is already positive when it runs. A non-numeric first token is
          // logged and leaves refreshSeconds unchanged.
          if (value != null && value.trim().length() > 0)
          {
            try
            {
              StringTokenizer st = new StringTokenizer(value, StringTable.get(336691));

              if (st.hasMoreTokens())
              {
                refreshSeconds = Integer.parseInt(st.nextToken().trim());
              }

              if (st.hasMoreTokens())
              {
                String keyword = st.nextToken().trim();
                refreshReload = keyword.equalsIgnoreCase(StringTable.get(352703));
              }
            }
            catch (NumberFormatException nfe)
            {
            	System.out.println(StringTable.get(269966) + key + StringTable.get(1594) + value);
            }
        }
      }
        else if (key.equalsIgnoreCase(StringTable.get(352709)))
        {
          // Places a label, named by a table entry, 40 pixels from the right edge and 2 from the
          // bottom. Its URL and text are recorded in settings, so mouseClicked can open it with
          // the collected parameters appended.
          chart.setLabel(StringTable.get(351673), StringTable.get(351673),
          getSize().width - 40, getSize().height - 2);
          chart.setLabelURL(StringTable.get(351673), value.trim());
          settings.labelUrls.put(StringTable.get(351673), value.trim());
          settings.labelTexts.put(StringTable.get(351673), StringTable.get(352719));
        }
        else
        {     
         // Every key not matched above is passed to settings unchanged.
         settings.setProperty(key, value);
        }
    }

    public static Color parseColor(String value)
    {
    	// Delegates to the static parser in ChartSettings, so applet and settings read colours the
    	// same way.
    	return ChartSettings.parseColor(value);
    }

  public Font parseFont(String name, String style, int size, int canvasSize)
    {
  // Delegates to the current settings object, which setParameter may replace on a type switch.
  return settings.parseFont(name, style, size, canvasSize);
    }

    public void setParentApplet(Applet pApplet)
    {
        // Making an applet its own parent is turned into having no parent; otherwise getParameter
        // would call itself without end.
        if (pApplet == this)
        {
            pApplet = null;
        }

        this.parentApplet = pApplet;
    }

    public AppletContext getAppletContext()
    {
        // A sub applet uses its parent's context, so links it opens go to the hosting page.
        return (this.parentApplet != null)? parentApplet.getAppletContext() : super.getAppletContext();
    }

    public URL getDocumentBase()
    {
        // Relative images and URLs in a sub applet resolve against the parent's document base.
        return (this.parentApplet != null)? parentApplet.getDocumentBase() : super.getDocumentBase();
    }

    /**
     * Invokes a method by reflection, using the method name and the arguments
     * found in the given action string.
     *
     * @param action the action string naming the method and its arguments.
     */
    public void invokeAction(String action)
    {
        // Only strings beginning with the action marker are handled. A helper class named by a
        // table entry is loaded, a static factory on it receives this applet, and a dispatcher
        // method is then called with a method name and an Object array of string arguments.
        if (action != null && action.trim().toLowerCase().startsWith(StringTable.get(351661)))
        {
            try
            {
        Class clazz = Class.forName(StringTable.get(351904));

        Object impl = clazz.getMethod(StringTable.get(351933), Class.forName(StringTable.get(351943))).invoke(null, this);
              Method method = clazz.getMethod(StringTable.get(351962), "".getClass(), new Object[0].getClass());

              String method2invoke;
              // The call text starts after the first occurrence of one delimiter. The method name
              // runs up to an opening delimiter, and the rest are arguments, with a two-character
              // closing sequence, or else a single closing character, cut from the end.
              String args = action.substring(action.indexOf(StringTable.get(1718)) + 1);
              int index = args.indexOf(StringTable.get(336141));

              if (index >= 0)
              {
                method2invoke = args.substring(0, index); //get the method
                args = args.substring(index + 1); //get the arguments
              }
              else
              {
                // With no opening delimiter the whole text is the method name and the argument
                // list is empty.
                method2invoke = args + "";
                args = "";
              }

              if (args.length() > 0 && args.endsWith(StringTable.get(351967)))
              {
                args = args.substring(0, args.length() - 2);
            }
            else if (args.length() > 0 && args.endsWith(StringTable.get(336143)))
            {
              args = args.substring(0, args.length() - 1);
            }

            String param = null;
            int count = 0;
            int valueIndex = 0;
            // values is sized by the raw token count. Example: the tokens x, "y and z" give x,
            // then y joined to z by the separator, then one null slot, because the quote mark at
            // the start opens a group and the quote mark at the end closes it.
            StringTokenizer st = new StringTokenizer(args, StringTable.get(336691));
              Object[] values = new Object[st.countTokens()];

            // Tokens between quote marks are joined back into one argument.
            while (st.hasMoreTokens())
              {
                if (count != 0 && param != null)
                {
                  param += StringTable.get(336691) + st.nextToken();
              }
              else
              {
                param = st.nextToken();
              }

                if (param.startsWith(StringTable.get(185736)) && count == 0)
              {
                  param = param.substring(1);
                count++;
              }

                if (param.endsWith(StringTable.get(185736)))
              {
                  param = param.substring(0, param.length() - 1);
                count = 0;
              }

              if (count == 0)
              {
                    values[valueIndex++] = param;
              }
            }

              // The dispatcher receives the name and the array, including any trailing null slots
              // left by joined quoted tokens.
              method.invoke(impl, method2invoke, values);
            }
            catch (ClassNotFoundException e)
            {
            	// Each reflection failure is logged; an InvocationTargetException prints the
            	// exception thrown inside the called method, and any other Throwable is printed
            	// too.
            	System.out.println(StringTable.get(351970));
            }
            catch (NoSuchMethodException e)
            {
      	         System.out.println(StringTable.get(352060));
            }
            catch (SecurityException e)
            {
              System.out.println(StringTable.get(352134));
              e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
              System.out.println(StringTable.get(352184));
              e.getTargetException().printStackTrace();
            }
            catch (Throwable e)
            {
              System.out.println(StringTable.get(352214));
              e.printStackTrace();
            }
        }
    }

    /**
     * Gets the value of the parameter with the specified name. If parentApplet is non-null, then the request is passed to the parent, if not, the super.getParameter(name) is called and a final effort to locate it using the remoteParams hashtable is done.
     * @param name the parameter name to search for.
     * @return the parameter value for the parameter with the specified name.
     */
    public String getParameter(String name)
    {
    	// The prefix is added here, and the parent then adds its own. Example: a child with prefix
    	// c under a root with prefix p looks up p, c and the name. Only an applet with no parent
    	// reads the page and falls back to remoteParams, and a NullPointerException from the page
    	// lookup is treated as a missing value.
    	String value = null;

        if (name != null)
        {
        	if (paramPrefix != null && paramPrefix.length() > 0)
        	{          
        		name = paramPrefix + name;
        	}

            if (parentApplet != null)
            {
            	value = parentApplet.getParameter(name);
            }
            else
            {
            	try
            	{
            		value = super.getParameter(name);
            	}
            	catch(NullPointerException e)
            	{
            	}

                if (value == null && remoteParams != null)
                {
                	value = (String)remoteParams.get(name);
                }
            }
        }

        return value;
    }

    public void setParamPrefix(String prefix)
    {
        // Set by setParameter to the creating key plus the separator entry; every later
        // getParameter call on this applet uses it.
        this.paramPrefix = prefix;
    }

    public String getParamPrefix()
    {
        return this.paramPrefix;
    }

    public String toString()
    {
        // Also used to name the worker threads in start.
        return chart.toString();
    }

  /**
   * Parses the numbers in the given string.
   * @param value a numeric argument string.
   * @return an array of doubles.
   */
    protected static Double[] parseDoubles(String value)
    {
    	// Delegates to ChartSettings; callers in collectParameters use the array length to widen
    	// maxIndex.
    	return ChartSettings.parseDoubles(value);
    }

    /**
     * Splits the string using the separator assigned to the applet.
     *
     * @param value value to be tokenized.
     * @return the tokens in a string array.
     */
    protected String[] tokenize(String value)
    {
    	// Uses the instance separator, which reset restores to its default entry.
    	return ChartApplet.splitValues(value, separator);
    }

    /**
     * Tokenizes the values using the separator and returns them in a String [].
     * @param value the string to be tokenized.
     * @param separator the separator to be used between the tokens.
     * @return array with the tokens in the string.
     */
    protected static String[] splitValues(String value, String separator)
    {
    	// Delegates to the chart class's static splitter, which collectParameters also uses with
    	// fixed delimiters.
    	return Chart.getStringValues(value, separator);
    }

    /**
     * Joins the integers together into a string.
     *
     * @param value an array of numbers.
     * @return a string containing all the numbers.
     */
    public String joinInts(int[] value)
    {
    	// Delegates to the current settings object.
    	return settings.joinInts(value);
    }

    protected Color[] parseColors(String signature)
    {
    	// Delegates to the current settings object.
    	return settings.parseColors(signature);
    }

	/**
     * Resolves the URL in the given string using the base document as the context.
     *
     * @param url URL to be resolved. The URL can be in relative form, in which case it will be resolved using the document base.
     * @return the URL resolved against the document base.
     */
    private URL resolveUrl(String url)
    {
    	// A null string yields null.
    	if (url == null)
    	{
    		return null;
    	}

    	URL clean = null;

        try
        {
            clean = new URL(url);
        }
        catch (MalformedURLException mue1)
        {
            // Strings starting with the action marker are not resolved and yield null. Any other
            // relative string is resolved by hand against the document base.
            if (!url.trim().toLowerCase().startsWith(StringTable.get(351661)))
            {
            	URL candidate = null;

                try
                {
                    // A NullPointerException from the document base lookup is logged, and
                    // resolution continues with an empty context.
                    candidate = getDocumentBase();
                }
                catch (NullPointerException npe)
                {
                    System.out.println(StringTable.get(351833) + url);
                }

                String context = "";

                if (candidate != null)
                {
                    context = candidate.toExternalForm();
                }

                // The base is cut at the last occurrence of a marker, the same marker mouseClicked
                // adds before appending label parameters.
                int dIndex = context.lastIndexOf(StringTable.get(1722));

                if (dIndex > -1)
                {
                    context = context.substring(0, dIndex);
                }

                // For strings starting with the path delimiter, the base is cut to scheme and
                // host: the search starts two characters past the scheme marker, so the next
                // delimiter found ends the host part.
                if (url.startsWith(StringTable.get(340595)))
                {
                    int hIndex = context.indexOf(StringTable.get(351871));

                    if (hIndex >= 0)
                    {
                        int pIndex = context.indexOf(StringTable.get(340595), hIndex + 2);

                        if (pIndex >= 0)
                        {
                            context = context.substring(0, pIndex);
                        }
                    }
                }
                else if (!context.endsWith(StringTable.get(340595)))
                {
                    context = context.substring(0, context.lastIndexOf(StringTable.get(340595)) + 1);
                }

                // A base starting with one prefix entry has its first 8 characters replaced by
                // another entry before joining.
                if (context.startsWith(StringTable.get(351874)))
                {
                    context = StringTable.get(351882) + context.substring(8);
                }

                try
                {
                    // A malformed joined result is logged and null is returned.
                    clean = new URL(context + url);
                }
                catch (MalformedURLException mue2)
                {
                    System.out.println(StringTable.get(351890) + context + url);
                }
            }
        }

        return clean;
    }

    /**
     * Unescapes the given string.
     *
     * @param value the string to be unescaped.
     * @return an unescaped string.
     */
    static String unescape(String value)
    {
    	// Delegates to the static helper in ChartSettings.
    	return ChartSettings.unescape(value);
    }

    /**
     * Prints the current chart into the specified Graphics.
     *
     * @param g   the Graphics into which to write.
     */
    public void print(Graphics g)
    {
      // Prints only the current chart, not the generic chart or the component.
      chart.print(g);
    }

       /**
     * Sizes the chart of the current type to the size of the applet.
     */
    public void doLayout()
    {
        // Sizes only the active view to the full applet: the generic chart or the component for
        // those types, otherwise chart. A ChartPanel parent is resized first, so panel and chart
        // both match the applet.
        if (chartType.equals(StringTable.get(346531)))
      {
        if (genericChart != null)
        {
                if (genericChart.getParent() instanceof ChartPanel)
                {
                  genericChart.getParent().setSize(getSize().width, getSize().height);
                }

          genericChart.setSize(getSize().width, getSize().height);
        }
        }
        else if (chartType.equals(StringTable.get(351827)))
        {
            if (component != null)
            {
                    if (component.getParent() instanceof ChartPanel)
                    {
                      component.getParent().setSize(getSize().width, getSize().height);
                    }

                  component.setSize(getSize().width, getSize().height);
            }
        }
        else if (chart != null)
      {
            if (chart.getParent() instanceof ChartPanel)
            {
              chart.getParent().setSize(getSize().width, getSize().height);
            }

            chart.setSize(getSize().width, getSize().height);
        }
    }

    public void start()
    {
        //setup the thread and start it.
        if (repaintInterval > 0)
    {
        // A new thread object is created on each start; run exits once the stored field no longer
        // refers to it, which is how stop retires older threads. repaintInterval is set only to
        // the one-hour default or to a value of at least 100, so this thread always starts.
        repaintThread = new ChartAppletThread(THREAD_REPAINT, this.toString() + StringTable.get(351789));
        repaintThread.start();
    }

        // The refresh thread starts only if a positive refresh period has been set by this time.
        if (refreshSeconds > 0)
      {
        refreshThread = new ChartAppletThread(THREAD_REFRESH, this.toString() + StringTable.get(351805));
        refreshThread.start();
      }
    }

    public void stop()
    {
        // To stop the thread, get a reference to it,
      // set null, then interrupt it.
      // The run method compares its thread reference to the 
      // stored reference in (e.g.) repaintThread.
      // Only if the two references are the same
      // will the thread keep running.  If a new thread
      // was created, then the stored reference will have changed
      // and the old thread will terminate due to the
      // mismatch.

        if (repaintThread != null)
    {
        // get a reference to the thread so that it
      // can be interrupted.
      
        Thread t = repaintThread;

        //nullify the thread variable.
        repaintThread = null;

      // Interrupting wakes the thread from sleep, and its InterruptedException handler ends run at
      // once.
      t.interrupt();
    }

        if (refreshThread != null)
      {
          Thread t = refreshThread;
        refreshThread = null;
      t.interrupt();
    }
    }

    public void destroy()
    {
        // The panels exist only in multi-panel mode; in single-panel mode they are null and
        // skipped.
        if (panel1 != null)
        {
            panel1.dispose();
        }

        if (panel2 != null)
        {
            panel2.dispose();
        }

        if (panel3 != null)
        {
            panel3.dispose();
        }
    }

    // Repaints the current chart.
    private void repaintChart()
    {
        // Repaints chart only, unlike the repaint thread, which also handles the generic chart and
        // the component.
        chart.repaint();
    }

    /*
      * Invoked when an item's state has changed.
      */
    public void itemStateChanged(ItemEvent e)
    {
    	   // The item is an int pair of series and index for the generic type and a ChartSample
    	   // otherwise; a missing or too-short selection is ignored.
    	   int source;
           int index;

        //prepare for selection
        if (chartType.equals(StringTable.get(346531)))
        {
            int[] sel = (int[])e.getItem();
            
            if (sel == null || sel.length < 2)
            {
            	return;
            }

            source = sel[0];
            index = sel[1];
          }
          else
          {
            ChartSample acted = (ChartSample)e.getItem();

            if (acted == null)
            {
            	return;
            }

            index = acted.getIndex();
            source = acted.getSeries();
          }
        
        Component comp = (Component)e.getSource();

        // Only SELECTED events are handled; deselection does nothing.
        if ((e.getStateChange() == ItemEvent.SELECTED) && (comp != null))
        {
            // A selection with neither series nor index carries nothing to act on.
            if ((source == -1) && (index == -1))
            {
            	return;
            }
            
            // A repeat of the same series and index within SERIES_LIMIT, 350 ms, counts as a
            // double click and fires the action; forceSelect fires on any selection. Example:
            // selections of series 1, index 4 at 1000 and 1200 ms fire on the second, since 200 is
            // below 350.
            long now = System.currentTimeMillis();
            int newSelect = ((index == lastSelectIndex) && (source == lastSelectSource))? 1 : 0;
            boolean dSelect = (forceSelect)? true : ((newSelect == 1) && ((now - lastSelectTime) < SERIES_LIMIT));
          
            if (dSelect)
            {
                ChartApplet startApplet = this;

                // The chart that raised the event is matched against each sub applet's chart, so
                // the owning sub applet's action and target tables are used.
                if (!chartType.equals(StringTable.get(346531)) && subApplets != null)
                {
                    for (Enumeration en = subApplets.elements(); en.hasMoreElements();)
                    {
                        ChartApplet applet = (ChartApplet)en.nextElement();

                        if ((applet != null) && (applet.chart == comp))
                        {
                          startApplet = applet;
                          break;
                      }
                    }
                }

                Object action = startApplet.findHandler(seriesCount, source, index);

                if ((action != null))
                {
                    if (action instanceof URL)
                  {
                    // Target lookup mirrors findHandler: the exact series-and-sample key first;
                    // then series only on multi-series charts, or sample only otherwise; then the
                    // bare target key.
                    String keyString = buildKey(StringTable.get(348574), source, index);
                        String link = (String)startApplet.defaults.get(keyString);

                        if (link == null)
                        {
                            if (seriesCount > 1)
                            {
                                keyString = buildKey(StringTable.get(348574), source, -1);
                            }
                            else
                            {
                                keyString = buildKey(StringTable.get(348574), -1, index);
                            }

                            link = (String)startApplet.defaults.get(keyString);
                        }

                        if (link == null)
                        {
                            link = (String)startApplet.defaults.get(StringTable.get(348574));
                        }

                        try
                        {
                			AppletContext context = getAppletContext();

                            if (context != null)
                            {
                            	// urlShown is set only when a context exists; from then on,
                            	// mouseClicked stops using the chart-wide click action.
                            	context.showDocument((URL)action, link);
                                urlShown = true;
                            }
                        }
                    	catch (NullPointerException npe)
                    	{
                    		System.out.println(StringTable.get(351754) + action);
               		}
                    }
                    else if (action instanceof String)
                    {
                    	// Action strings go through reflection instead of the browser.
                    	invokeAction((String)action);
                    }
              }
            }

            // Recorded after every SELECTED event, whether or not an action fired, so the next
            // selection is timed against this one.
            lastSelectIndex = index;
            lastSelectSource = source;
            lastSelectTime = now;
        }
    }

    /**
     *
     * Invoked when the mouse moves over a chart.
     */
    public void mouseMoved(MouseEvent e)
    {
        // When no actions are mapped at all, the cursor is left as it is.
        if ((actionUrls == null) || (actionUrls.size() == 0))
        {
            return;
        }

        Chart src = (Chart)e.getSource();

        Point mouseLocation = new Point(e.getX(), e.getY());

        ChartSample selected = src.checkSelection(mouseLocation);
          int seriesCount = src.getSeriesCount();

        // In 3D mode the hit area grows left by the depth offset and loses that depth in height.
        // Example: a depth point of (10, 8) moves x 10 to the left, widens by 10 and shortens by
        // 8.
        Rectangle bounds = new Rectangle(src.getGraphBounds());

        if (bounds == null)
        {
            return;
        }
        
        if (src.is3DModeOn())
        {
            bounds.x = bounds.x - src.depth3dPoint.x;
            bounds.width = bounds.width + src.depth3dPoint.x;
            bounds.height = bounds.height - src.depth3dPoint.y;
        }

        //check in order to see if a change of cursor is needed
        if (actionUrls.get(StringTable.get(351649)) != null && (bounds.contains(mouseLocation) || chartType.equals(StringTable.get(345006))))
        {
          if (src.new_cursor == Renderer.DEFAULT_CURSOR)
          {
            src.setCursor(handCursor);
          }
        }
        else if ((bounds.contains(mouseLocation) || chartType.equals(StringTable.get(345006)) || (mouseLocation.y == -1)))
        {
            Cursor cursor = Renderer.DEFAULT_CURSOR;

            if (selected != null)
            {
                Object action = findHandler(seriesCount, selected.getSeries(),
                                            selected.getIndex());

                if ((action != null))
                {
                    cursor = Renderer.HAND_CURSOR;
                }
            }

            String labelName = src.getLabelAtPoint(mouseLocation.x, mouseLocation.y);

            if (labelName != null)
            {
              if (src.labelURLs.get(labelName) != null)
              {
                cursor = handCursor;
              }
            }

          src.setCursor(cursor);
        }
      else
      {
        // Outside the area, only the chart's pending cursor is cleared and the current cursor is
        // kept.
        src.new_cursor = null;
      }
    }

    /**
     * Invoked when a mouse button is pressed on a component and then dragged.
     * Mouse drag events will continue to be delivered to the component
     * where the drag originated until the mouse button is released.
     */
    public void mouseDragged(MouseEvent e)
    {
    }

    /**
     *
     * Invoked when the mouse button has been clicked (pressed and released) on a component.
     */
    public void mouseClicked(MouseEvent e)
    {
      // A click on a label opens that label's URL from settings. A click elsewhere uses the
      // chart-wide click action only when it is a double click, no link has been opened yet, and
      // the point is in the graph bounds or the type is pie.
      int mx = e.getX();
        int my = e.getY();

        GenericChart src = (GenericChart)e.getSource();
      Point mouseLocation = new Point(mx, my);

      String intent = null;

      //find out what label name was clicked on.
      String labelName = src.getLabelAtPoint(mx, my);
      if (labelName != null)
      {
        intent = (String)settings.labelUrls.get(labelName);
      }
      else
      {
        // Example: clicks at 0 and 300 ms qualify on the second, and clicks 400 ms apart do not;
        // with forceSelect, timing is ignored. The non-short-circuit operators evaluate both
        // sides, so getGraphBounds is called even when fetchLink is false.
        boolean fetchLink = (forceSelect)? !urlShown :
        (!urlShown & ((System.currentTimeMillis() - lastClickTime) < 350));
        boolean recalibrate = fetchLink & (src.getGraphBounds().contains(mouseLocation) | chartType.equals(StringTable.get(345006)));

        if (recalibrate)
    {
          intent = (String)actionUrls.get(StringTable.get(351649));
        }
      }

      //invoke an action if there was one mapped.
      if (intent != null)
      {
        // Action strings go to invokeAction; any other intent is treated as a URL.
        if (intent.trim().toLowerCase().startsWith(StringTable.get(351661)))
        {
          invokeAction(intent);
          }
        else
        {
          //add the size and the collected parameters for this label.
                    if (labelName != null && labelName.equals(StringTable.get(351673)))
                    {
                // For the special label created by setParameter, an action sized 20 pixels larger
                // than the applet is invoked first, e.g. 420 by 320 for a 400 by 300 applet. Then
                // the marker and each collected parameter are appended as name, delimiter,
                // URL-encoded value and a trailing separator.
                int height = getSize().height + 20;
                int width  = getSize().width + 20;

              invokeAction(StringTable.get(351680) + height +
                           StringTable.get(351724) + width +
                           StringTable.get(351732));
                        intent += StringTable.get(1722);

                        // Replaces the size gathered at init with the current applet size before
                        // the parameters are appended.
                        labelParams.put(StringTable.get(346557), getSize().width + "");
                        labelParams.put(StringTable.get(346579), getSize().height + "");

                        for (Enumeration e2 = labelParams.keys(); e2.hasMoreElements();)
                {
                          String name = (String)e2.nextElement();
                  String value = (String)labelParams.get(name);

                  intent += (name + StringTable.get(1646) +
                             URLEncoder.encode(value) + StringTable.get(74144));
              }
            }

          // Resolved against the document base; an intent starting with the action marker, or a
          // malformed result, yields null.
          URL url = resolveUrl(intent);
                String target = null;

                // Label clicks use the label's entry in labelTexts as target; other clicks use
                // defaults under the chart-wide key; if both are missing, the labelTexts entry
                // under the bare target key is used.
                if (labelName != null)
                {
                    target = (String)settings.labelTexts.get(labelName);
                }
                else
        {
              target = (String)defaults.get(StringTable.get(351736));
            }

                if (target == null)
          {
              target = (String)settings.labelTexts.get(StringTable.get(348574));
            }

                try
                {
                	AppletContext context = getAppletContext();

                if (context != null)
                  {
                	context.showDocument(url, target);
                }
            	}
                catch (NullPointerException npe)
                {
                System.out.println(StringTable.get(351754) + url);
           	 }
        	}
    	}

        // Every click, handled or not, restarts the double-click timer.
        lastClickTime = System.currentTimeMillis();
  }

    /**
     *
     * Invoked when a mouse button has been pressed on a component.
     */
    public void mousePressed(MouseEvent e) {}

    /**
     *
     * Invoked when a mouse button has been released on a component.
     */
    public void mouseReleased(MouseEvent e) {}

    /**
     *
     * Invoked when the mouse enters a component.
     */
    public void mouseEntered(MouseEvent e) {}

    /**
     *
     * Invoked when the mouse exits a component.
     */
    public void mouseExited(MouseEvent e) {}

    /**
     * Finds and returns the handler object registered for the given series count, series and index. The handler object can be either a URL instance or a String instance.
     *
     * @param pseries the number of series.
     * @return the handler for the given series and index.
     */
    private Object findHandler(int pseries, int series, int index)
    {
        // With more than one series the order is: series and sample; then series only if mapped,
        // else sample only; then neither. With one series: series and sample, sample only, then
        // neither. Example: series 1, sample 3 on two series tries (1,3), then (1,-) or (-,3),
        // then (-,-).
        if (actionUrls == null)
        {
            return null;
        }

        //look for mapping with series and index.
    	String keyString = buildKey(StringTable.get(348687), series, index);
    	Object action = actionUrls.get(keyString);

        //now look for mapping with just a series.
        if (action == null)
        {
            if (pseries > 1)
            {
              keyString = buildKey(StringTable.get(348687), series, -1);

              if (actionUrls.get(keyString) == null)
            {
                keyString = buildKey(StringTable.get(348687), -1, index);
              }
            }
            else
            {
                keyString = buildKey(StringTable.get(348687), -1, index);
            }

            action = actionUrls.get(keyString);
        }

        //now look for mapping with neither.
        if (action == null)
        {
            keyString = buildKey(StringTable.get(348687), -1, -1);
            action = actionUrls.get(keyString);
        }

        return action;
    }

    /**
     * Builds a key string by appending the series and index.
     *
     * @param base base string.
     * @param series series number.
     * @param index index in series.
     * @return the new key string for the given series and index pairs.
     */
    private String buildKey(String base, int series, int index)
    {
        // The series part is the separator entry and the number when series is 0 or more. For a
        // negative series, a fixed entry is added on multi-series charts and nothing on
        // single-series charts. Example: base, series 2, index 5 gives base, separator, 2,
        // separator, 5.
        String kString = base;

        if (series >= 0)
        {
        	kString += (StringTable.get(340611) + series);
        }
        else if (chart.getSeriesCount() > 1)
        {
    	    kString += StringTable.get(351581);
        }

        if (index >= 0)
        {
            //For this chart type the sample part of the key comes from a
            //method that is looked up by reflection and called on the line chart.
            if (chartType.equals(StringTable.get(346514)))
            {
                String strIndex = null;

                try
                {
                    Class uClass = Class.forName(StringTable.get(351584));
                    Class [] argClasses = new Class[] {int.class};
                    Method method = uClass.getMethod(StringTable.get(351625), argClasses);

                    Object [] args = new Object[] { new Integer(index) };
                    // The method is called on lineChart with the boxed index, and its String
                    // result replaces the numeric sample part of the key.
                    strIndex = (String)method.invoke(lineChart, args);
                }
                catch (java.lang.ClassNotFoundException e)
                {
                    System.out.println(e);
                }
                catch (java.lang.NoSuchMethodException e)
                {
                    System.out.println(e);
                }
                catch (java.lang.IllegalAccessException e)
                {
                    System.out.println(e);
                }
                catch (java.lang.reflect.InvocationTargetException e)
                 {
                    System.out.println(e);
                }

              kString += (StringTable.get(340611) + strIndex);
            }
            else
            {
              kString += (StringTable.get(340611) + index);
            }
        }

        return kString;
    }

    /**
     * Thread used to recieve data from a remote source and
     * update the content of the Chart.  Also used to repaint
     * the chart content periodically.
     */
    private class ChartAppletThread extends Thread
    {
        /**
         * Selects the branch of run; -1 matches neither case, so run returns at once.
         */
        int threadType = -1;

        public ChartAppletThread(int threadType, String threadName)
        {
            super(threadName);
            this.threadType = threadType;
        }

        public void run()
        {
            // Both branches loop only while the thread is still the one stored in its field, and
            // they end on InterruptedException from stop.
            switch (threadType)
            {
                case THREAD_REPAINT:
                  try
                    {
                    Thread myThread = Thread.currentThread();

                    // Wait a random time of up to one second before the first repaint.
                    Thread.sleep((int)(Math.random() * 1000));

                    // The field is checked again after each sleep, so a thread retired by stop
                    // during the sleep does not repaint.
                    while (repaintThread == myThread)
                        {
                        Thread.sleep(repaintInterval);

                    if (repaintThread == myThread)
                    {
                        //repaint the chart.
                        if (!chartType.equals(StringTable.get(346531)) && !chartType.equals(StringTable.get(351827)))
                      {
                        chart.repaint();
                          }
                            else if (chartType.equals(StringTable.get(346531)) && genericChart != null)
                      {
                        genericChart.repaint();
                      }
                            else if (chartType.equals(StringTable.get(351827)) && component != null)
                            {
                                component.repaint();
                            }
                            }
                    }
                    }
                catch (InterruptedException ie)
                {
                }

                break;

                case THREAD_REFRESH:
                  try
                  {
                    Thread myThread = Thread.currentThread();
                        
                    // The loop also ends when refreshSeconds drops to zero. Each cycle sleeps
                    // refreshSeconds times 1000 ms, e.g. 30 gives 30000 ms.
                    while (refreshSeconds > 0 && refreshThread == myThread)
                    {
                    Thread.sleep(refreshSeconds * 1000);

                    if (refreshThread == myThread)
                    {
                       Dimension curDimension; 
                       Hashtable params;

                    if (chartType.equals(StringTable.get(346531)))
                    {
                          curDimension = genericChart.getSize();
                        params = new Hashtable();

                        // With refreshReload, everything is reset and the page parameters are
                        // collected again, and the remote data is then merged on top. Without it,
                        // only the remote values are applied over the current state.
                        if (refreshReload)
                        {
                            //reset everything.
                          reset();
                            initSubApplets();
                          collectParameters(params);
                        }

                          //retrieve refreshed data, and apply it to the chart.

                          loadRemoteParams(dataSource, params);

                          // Same two-step application as init: bulk properties first, then the
                          // dataKeys-filtered keys through setParameter.
                          settings.applyProperties(params);
                        applyParameters(params);

                          // The size captured before applying is restored, so the view keeps its
                          // size across refreshes.
                          genericChart.setSize(curDimension);
                        genericChart.repaint();
                    }
                    else
                    {
                          // Automatic repaint stays off while parameters are applied, so the chart
                          // repaints once at the end of the cycle.
                          chart.setAutomaticRepaintOn(false);

                          curDimension = chart.getSize();
                            params = new Hashtable();

                          if (refreshReload)
                        {
                          //reset everything.
                          reset();
                            initSubApplets();
                          collectParameters(params);
                        }

                          //retrieve refreshed data, and apply it to the chart.

                          loadRemoteParams(dataSource, params);

                          settings.applyProperties(params);
                        applyParameters(params);

                          // Restores the size captured before the refresh, as the generic branch
                          // does.
                          chart.setSize(curDimension);

                          chart.setAutomaticRepaintOn(true);
                          chart.repaint();
                    }
                       }                            
                    }
                  }
                catch (InterruptedException ie)
                {
                }

                break;
            }
        }
    }
}
