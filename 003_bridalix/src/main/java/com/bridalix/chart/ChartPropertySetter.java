/*
 * Turns text name/value pairs into calls on a bound chart component, and on its bar, line or pie
 * view depending on the chart type. setChartType must come before bindComponent, because the type
 * decides which typed view gets cast. Every setProperty call also needs a bound chart.
 * applyProperties runs the work in a fixed order: overlays, series count, sample count and
 * delimiters first, then every other key, and finally the range keys, which were held back and are
 * replayed last. Overlay declarations create nested setters kept in a table, and names of the form
 * overlayN_x are forwarded to them. Static helpers parse colors, fonts, numbers, booleans and
 * escape sequences from the property text.
 */
package com.bridalix.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * This class configures charts based on the parameters passed to the applet.
 * 
 * @see ChartApplet
 */
public class ChartPropertySetter {

	/**
	 * Range-related property names that applyProperties pulls out before the general pass and
	 * replays after it. Each name is also tried with the suffixes _1 to _24. rangestep comes
	 * first, so a step is stored in rangeSteps before the range and lowerrange branches consult
	 * it.
	 */
	private String[] rangeKeys = { "rangestep", "range" , "lowerrange", "rangeadjusteron",
		"currentrange", "currentlowerrange"};
	/**
	 * Typed views of the bound component. bindComponent sets only the view that matches chartType.
	 * An overlay setter built in setProperty gets all three assigned directly.
	 */
	protected BarChart barChart;
	protected LineChart2 lineChart;
	protected PieChart pieChart;
	/**
	 * The component every property is written to; setProperty throws IllegalStateException while
	 * it is null.
	 */
	protected Chart chart;
	/**
	 * Compared with literals such as "bar" and "pie" in setProperty, so the shared style branches
	 * and the type-specific blocks need it non-null.
	 */
	protected String chartType;
	/**
	 * Becomes true once samplecount is applied through setProperty. After that, samplevalues lists
	 * no longer grow the sample count. No method in this class sets it back to false.
	 */
	private boolean sampleCountFixed;
	/**
	 * Step per range, indexed by range number minus one ("rangestep_2" uses slot 1). -1 means no
	 * step was given.
	 */
	private double[] rangeSteps;
	/**
	 * Separators used to split label lists and numeric lists; both fall back to a comma when
	 * blank.
	 */
	protected String labelDelimiter = ",";
	protected String valueDelimiter = ",";

	// maintain some maps for the label keys assigned to label tags
	protected Hashtable targetLines;
	/**
	 * Label property names (label_N) that currently have a label placed on the chart.
	 */
	protected Hashtable labelKeys;
	/**
	 * Maps a label name such as "label_1" to its current URL, so a new URL first clears the old
	 * one on the chart.
	 */
	protected Hashtable labelUrls;
	/**
	 * Maps label names to link targets, seeded with the key "urltarget" mapped to "_self".
	 */
	protected Hashtable labelUrlTargets;
	/**
	 * Maps a lowercase overlay property name such as "overlay1" to the nested setter that
	 * configures that overlay.
	 */
	Hashtable overlays;


//---------------------------------------------------------------------------------------------------
	
	public ChartPropertySetter() {

		// Creates the maps and step table so that properties can be applied right after
		// construction.
		init();
	}

	public void attach(ChartApplet applet) {

	}

	/**
	 * Initializes the range steps and the property maps.
	 */
	public void init() {

		// 25 slots cover the plain key (index 0) and suffixes _1 to _25. applyProperties scans
		// suffixes _1 to _24.
		rangeSteps = new double[25];
		for(int i=0;i<25;i++) {
			// -1 marks "no step", which the range and lowerrange branches test before falling back
			// to a reset.
			rangeSteps[i] = -1;
		}
		targetLines = new Hashtable();
		labelKeys = new Hashtable();
		labelUrls = new Hashtable();
		labelUrlTargets = new Hashtable();
		// Default link target, stored under the generic key "urltarget".
		labelUrlTargets.put("urltarget", "_self");
		overlays = new Hashtable();
	}

	/**
	 * Clears the label urls, the label url targets and the overlays.
	 */
	public void reset() {
		
		// Leaves targetLines, labelKeys and rangeSteps untouched, so target lines and labels
		// placed earlier stay known.
		labelUrls.clear();
		labelUrlTargets.clear();
		// Re-seeds the default target that clear() just removed, keeping the map in the state init
		// leaves it.
		labelUrlTargets.put("urltarget", "_self");
		overlays.clear();
	}

	/**
	 * Sets the chart type for this setter, such as "bar", "line" or "pie".
	 */
	public void setChartType(String s) {

		// Must be called before bindComponent, which picks the typed view from this value.
		chartType = s;
	}

	/**
	 * Gets the chart type for the setter.
	 */
	public String getChartType() {

		return chartType;
	}

	/**
	 * Called to bind a chart component to this property setter.
	 */
	public Component bindComponent(Component comp) {

		// Any non-null component that is not a Chart throws ClassCastException here. With null,
		// chart stays null and null is returned.
		this.chart = (Chart)comp;
		// Types other than line, pie and bar (for example spline, time_line or plotter) bind only
		// the generic chart field.
		if(this.chartType != null && this.chartType.equals("line")) {
			this.lineChart = (LineChart2)comp;
		}
		else if(this.chartType != null && this.chartType.equals("pie")) {
			this.pieChart = (PieChart)comp;
		}	
		else if(this.chartType != null && this.chartType.equals("bar")) {
			this.barChart = (BarChart)comp;
		}
		return comp;
	}	
	
	/**
	 * Returns the chart that this setter writes properties to.
	 */
	public Chart getChart() { 
		return chart; 
	} 


	/**
	 * Creates an overlay chart of the given type; this setter creates none.
	 */
	protected ChartBase createOverlay(String type) {
		return null;
	}

	/**
	 * returns the chart property setter for the overlay chart with the given name
	 */
	public ChartPropertySetter getOverlay(String name) {

		// Keys are stored lowercased by setProperty, so the name must be lowercase, e.g.
		// "overlay1".
		return (ChartPropertySetter)overlays.get(name);
	}

	/**
	 * Applies the given map of properties to the chart being configured.
	 */
	public void applyProperties(Hashtable properties) {

		// A null map is ignored.
		if(properties == null) return;
		Double [] values;

		if(properties.get("chart") != null) {
			// The chart key goes through setProperty ahead of everything else, before overlays are
			// created.
			setProperty("chart", (String)properties.get("chart"));
		}
		// Overlays are created before the general pass, so that overlayN_x keys met there find
		// their setter. The mixed-case names passed here are harmless because setProperty
		// lowercases them.
		if(properties.get("overlay") != null) {
			setProperty("overlay", (String)properties.get("overlay"));
		}
		if(properties.get("overlay_seriescount") != null) {
			setProperty("overlay_seriesCount", (String)properties.get("overlay_seriescount"));
		}
		if(properties.get("overlay0") != null) {
			setProperty("overlay0", (String)properties.get("overlay0"));
		}
		if(properties.get("overlay0_seriescount") != null) {
			setProperty("overlay0_seriesCount", (String)properties.get("overlay0_seriescount"));
		}
		// Stops at the first missing number: with overlay1 and overlay3 but no overlay2, only
		// overlay1 is made here. The overlay keys stay in the map, so overlay3 is still created
		// during the general pass.
		for(int oc = 1;properties.get("overlay" + oc) != null;oc++) {
			setProperty("overlay" + oc, (String)properties.get("overlay" + oc));
			if(properties.get("overlay" + oc + "_seriescount") != null) {
				setProperty("overlay" + oc + "_seriescount", (String)properties.get("overlay" + oc + "_seriescount"));
			}
		}

		// number of series
		int seriesCount = 1;
		
		// if series count specified
		if(properties.containsKey("seriescount")) {
			// After the count is applied, the real count is read back: setProperty clamps to at
			// least 1 and ignores unparsable text.
			setProperty("seriesCount", (String)properties.get("seriescount"));
			
			// actual number of series may be different
			seriesCount = this.chart.getSeriesCount();
		}

		// Applied now, and again in the general pass because the key stays in the map. In this
		// path, alternatechartbackground's brighter/darker therefore see the new background.
		if(properties.containsKey("chartbackground")) {
			setProperty("chartBackground", (String)properties.get("chartbackground"));
		}
		// Set and removed before any samplevalues text is split, so the counting below and the
		// general pass both use the new delimiter.
		if(properties.get("valuedelimiter") != null) {
			setProperty("valueDelimiter", (String)properties.get("valuedelimiter"));
			properties.remove("valuedelimiter");
		}

		// Default of one sample when no count is given and no value list is found.
		int sampleCount = 1;
		if(properties.get("samplecount") != null) {
			try {
				// An explicit samplecount wins. Unparsable text prints a message and leaves the
				// count at 1.
				sampleCount = Integer.parseInt((String)properties.get("samplecount"));
			} catch(Exception e) {
				System.out.println("Invalid sampleCount " + properties.get("samplecount"));
			}
		}
		else {
			// Otherwise the count is the longest value list. Example: two series with
			// samplevalues_0 "1,2,3" and samplevalues_1 "4,5" give 3. A single series without a
			// plain samplevalues key falls to the loop, which reads samplevalues_0.
			if(seriesCount == 1 && properties.get("samplevalues") != null) {
				values = parseDoubles((String)properties.get("samplevalues"), this.valueDelimiter);
				sampleCount = Math.max(values != null ? values.length : 0, sampleCount);
			}
			else {
				for(int i=0;i<seriesCount;i++) {
					if(properties.get("samplevalues_" + i) != null) {   
						values = parseDoubles((String)properties.get("samplevalues_" + i), 
							this.valueDelimiter);
					
						sampleCount = Math.max(values != null ? values.length : 0, sampleCount);
					}
				}
			}
		}    
		// Set directly on the chart, so sampleCountFixed is not touched here. The samplecount key
		// stays in the map and fixes the count when the general pass reaches it, in Hashtable
		// order relative to the samplevalues keys.
		this.chart.setSampleCount(sampleCount);
		// Original texts, put back into the map at the end.
		String sampleCountText = (String)properties.get("samplecount");
		String seriesCountText = (String)properties.get("seriescount");


		// store range values so we can restore them if necessary
		Hashtable rangeProperties = new Hashtable();
		
		// copy property values related to the range into the hashtable
		// so we can restore them later
		for(int i=0;i<rangeKeys.length;i++) {		// range keys to look for
			// Tries the plain key and suffixes _1 to _24. Each key found is moved out of
			// properties into rangeProperties, so the general pass skips it. Example: "range_2" is
			// found at i=1, j=2.
			for(int j=0;j<25;j++) {
				String key = rangeKeys[i];
				if(j > 0) {
					key = rangeKeys[i] + "_" + j;
				}
				if(properties.containsKey(key)) {
					Object o = properties.remove(key);
					rangeProperties.put(key, o);
				}
			}
		}

		// Set and removed before the general pass, so labels split in that pass use it whatever
		// order the keys come in.
		if(properties.get("labeldelimiter") != null) {
			this.setProperty("labelDelimiter", (String)properties.get("labeldelimiter"));
			properties.remove("labeldelimiter");
		}
		// Hashtable gives the remaining keys no fixed order. The delimiters, counts and overlays
		// settled above do not depend on that order.
		Enumeration keys = properties.keys();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			setProperty(key, (String)properties.get(key));
		}    

		// restore ranges
		for(int i=0;i<rangeKeys.length;i++) {
			// Replays the range keys for each range the chart reports. j=0 asks hasRange(-1), and
			// suffix j asks hasRange(j-1).
			for(int j=0;j<25;j++) {
				String key = rangeKeys[i];
				if(j > 0) {
					key = key + "_" + j;
				}
				String value = (String)rangeProperties.get(key);

				// Suffix _1 is replayed only when it carries a value. Both "range" and "range_1"
				// address index 0, so a missing range_1 would otherwise reset what "range" just
				// set. Example: range="100" applies 100 at j=0, and j=1 is skipped. Other keys are
				// replayed even when null, which resets or step-adjusts that range.
				if(this.chart.hasRange(j-1) && (j != 1 || value != null)) {
					this.setProperty(key, value);
					if(value != null) {
						// Moved values go back into the caller's map, so it ends with the range
						// keys it started with.
						properties.put(key, value);
					}
				}
			}
		}

		// Writes back the captured sample and series count texts under their lowercase keys.
		if(sampleCountText != null) {
			properties.put("samplecount", sampleCountText);
		}
		if(seriesCountText != null) {
			properties.put("seriescount", seriesCountText);
		}
	}

	/**
	 * Applies the given property name/value pair to the chart being configured.
	 */
	public void setProperty(String name, String value) {

		// A null name is ignored. Names are lowercased next, so callers may use any case.
		if(name == null) return;
		
		name = name.toLowerCase();
		// Thrown before any branch runs, so a setter must be bound with bindComponent first.
		if(this.chart == null) throw new IllegalStateException("theChart has not been set");

		// Tested before the generic overlay prefix, which would otherwise treat this name as an
		// overlay declaration. Up to four numbers give left, top, right, bottom, and missing ones
		// stay 0. Example: "5,10" gives 5, 10, 0, 0.
		if(name.equals("overlayinsets")) {
			if(value != null && value.trim().length() > 0) {
				Double [] values = parseDoubles(value, this.valueDelimiter);

				if(values != null) {
					double left = 0, top = 0, right = 0, bottom = 0;
					try {
						if(values.length > 0) left = values[0].doubleValue();
						if(values.length > 1) top = values[1].doubleValue();
						if(values.length > 2) right = values[2].doubleValue();
						if(values.length > 3) bottom = values[3].doubleValue();
						this.chart.setOverlayInsets(left, top, right, bottom);
					} catch(NumberFormatException nfe) {
						System.out.println("Invalid overlayInsets: " + value);
					}
				}
			} else {
				// A blank or null value resets all four insets to zero.
				this.chart.setOverlayInsets(0, 0, 0, 0);
			}
		} 
		else if(name.startsWith("overlay")) {
			// With an underscore, the part before it names the overlay and the rest is forwarded.
			// Example: "overlay1_samplevalues" sends "samplevalues" to the setter stored under
			// "overlay1". An unknown overlay is ignored without a message.
			int index = name.indexOf("_");
			if(index > -1) {
				String chartName = name.substring(0, index).toLowerCase();
				ChartPropertySetter overlaySetter = (ChartPropertySetter)overlays.get(chartName);
				if(overlaySetter != null) {
					overlaySetter.setProperty(name.substring(index+1), value);
				}
			}
			else {
				// A declaration for a name already in the table leaves the existing overlay
				// unchanged.
				if(!this.overlays.containsKey(name)) {	
					if(value != null) {
						ChartPropertySetter chartSetter = null;
						ChartBase overlay = null;

						// Only the six listed types are accepted; anything else prints a message
						// and creates no overlay.
						String type = value.toLowerCase();
						if(type != null) {
							if(!type.equals("bar") && !type.equals("line") && !type.equals("pie") 
								&& !type.equals("time_line") && !type.equals("spline") 
									&& !type.equals("plotter")) {
								System.out.println("Invalid overlay: " + name + " " + type);
							}
							else {
								// Fresh chart objects are made for every accepted type; those not
								// used as the overlay end up as spare typed views on the new
								// setter.
								LineChart2 lineChart = new LineChart2();
								BarChart barChart = new BarChart();
								PieChart pieChart = new PieChart();

								// spline and time_line use the setter from
								// ChartApplet.createChartDataLoader, or a plain setter when that
								// returns null. The overlay is whatever that setter's
								// bindComponent returns for a null component, and it also becomes
								// the line view.
								if(type.equals("spline") || type.equals("time_line")) {
									chartSetter = ChartApplet.createChartDataLoader();
									if(chartSetter == null) {
										chartSetter = new ChartPropertySetter();
									}
									chartSetter.setChartType(type);
									overlay = (ChartBase)chartSetter.bindComponent((Component)null);
									lineChart = (LineChart2)overlay;
								}
								else if(type.equals("plotter")) {
									// plotter builds its setter the same way but keeps the freshly
									// made LineChart2 as the line view.
									chartSetter = ChartApplet.createChartDataLoader();
									if(chartSetter == null) {
										chartSetter = new ChartPropertySetter();
									}
									chartSetter.setChartType(type);
									overlay = (ChartBase)chartSetter.bindComponent((Component)null);
								}
								else if(type.equals("line")) {
									overlay = lineChart;
								}
								else if(type.equals("bar")) {
									overlay = barChart;
								}
								else if(type.equals("pie")) {
									overlay = pieChart;
								}	

								// Plain types get a new base setter bound to the fresh component,
								// so that setter's chart field and its typed view are the same
								// object.
								if(type.equals("bar") || type.equals("line") || type.equals("pie")) {
									chartSetter = new ChartPropertySetter();
									chartSetter.setChartType(type);
									chartSetter.bindComponent(overlay);
								}
								// Overwrites all three views on the new setter. For bar, barChart
								// is the overlay itself and the line and pie objects are spares.
								chartSetter.lineChart = lineChart;
								chartSetter.barChart = barChart;
								chartSetter.pieChart = pieChart;
							}
						}
						// Stored under the lowercase property name, e.g. "overlay2", which is the
						// key that getOverlay and the underscore forwarding look up.
						if(chartSetter != null) {
							this.overlays.put(name, chartSetter);
							this.chart.addOverlay(overlay);
						}
					} else {
						this.overlays.remove(name);
					}
				}
			}
		}
		else if(name.equals("width")) {
			// Changes only the width and keeps the current height. Blank text is ignored and bad
			// numbers print a message.
			if(value != null && value.trim().length() > 0) {
				try {
					int width = Integer.parseInt(value.trim());
					this.chart.setSize(width, this.chart.getSize().height);
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid width: " + value);
				}
			}
		}
		else if(name.equals("height")) {
			// Changes only the height and keeps the current width.
			if(value != null && value.trim().length() > 0) {
				try {
					int height = Integer.parseInt(value.trim());
					this.chart.setSize(this.chart.getSize().width, height);
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid height: " + value);
				}
			}
		}
		else if(name.startsWith("samplevalues")) {
			// "samplevalues" addresses series 0. "samplevalues_N" reads N from position 13, the
			// length of "samplevalues_". A bad N is caught by the outer handler.
			try {
				int series = 0;
				if(name.startsWith("samplevalues_")) {
					series = Integer.parseInt(name.substring(13));
				}
				if(value != null && value.trim().length() > 0) {
					Double [] values = parseDoubles(value, this.valueDelimiter);

					// Lists for a series outside 0 to seriesCount-1 are dropped.
					if(values != null && series >= 0 && series < this.chart.getSeriesCount()) {   
						int sampleCount = this.chart.getSampleCount();
						
						// if sample count is not fixed
						if(!this.sampleCountFixed && values.length > sampleCount) {
							this.chart.setSampleCount(values.length);
							sampleCount = values.length;
						}
						
						// Visits every sample up to the count. Positions past the list, or entries
						// the split left null, clear the existing point. Unparsable entries arrive
						// as NaN and are stored as values.
						for(int i=0;i<sampleCount;i++) {
							if(i < values.length && values[i] != null) {
								this.chart.setSampleValue(series, i, values[i].doubleValue());
							} 

							// if there is no value and there is a point in the chart with
							// that index, set it's empty value flag
							else {
								DataPoint dp = this.chart.getSample(series, i);
								if(dp != null) dp.clearValue();
							}
						}
					}
				} else if(series >= 0 && series < this.chart.getSeriesCount()) {
					// Blank text clears the whole series by passing a null array.
					this.chart.setSampleValues(series, (double[])null);
				}
			} catch(NumberFormatException nfe) {
				System.out.println("Invalid " + name + " " + value);
			}
		}
		else if(name.equals("samplecount")) {
			if(value != null && value.trim().length() > 0) {
				try {
					// Negative counts clamp to 0. Setting the count here fixes it against later
					// samplevalues growth.
					this.chart.setSampleCount(Math.max(0, Integer.parseInt(value.trim())));
					this.sampleCountFixed = true;
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid sampleCount: " + value);
				}
			}
		}    
		else if(name.equals("samplecolors")) {
			// Comma-separated entries, each "primary|secondary". Example: "red|blue,green" makes
			// sample 0 red with secondary blue, and sample 1 green with its secondary left as is.
			// Unparsable colors set null. This branch expects a non-null value.
			StringTokenizer st = new StringTokenizer(value, ",");
			// Position in the list, i.e. the sample index being colored, not the chart's sample
			// count.
			int sampleCount = 0;
			
			while(st.hasMoreTokens()) {
				String s = st.nextToken();
				StringTokenizer st2 = new StringTokenizer(s, "|");
				
				if(st2.hasMoreTokens()) {
					s = ((String)st2.nextElement()).trim();
					Color color = parseColor(s);
					if(color != null) {
						this.chart.setSampleColor(sampleCount, color);
					} else {
						this.chart.setSampleColor(sampleCount, null);
					}
				}
				if(st2.hasMoreTokens()) {
					s = ((String)st2.nextElement()).trim();
					Color color = parseColor(s);
					if(color != null) {
						this.chart.setSampleSecondaryColor(sampleCount, color);
					} else {
						this.chart.setSampleSecondaryColor(sampleCount, null);
					}
				}

				sampleCount++;
			}   
		}
		else if(name.equals("legendcolors")) {
			if(value != null && value.trim().length() > 0) {
				// Entries that parseColor cannot read arrive as null inside the array.
				Color [] colors = parseColors(value);
				this.chart.setLegendColors(colors);
			} else {
				this.chart.setLegendColors((Color[])null);
			}
		}
		
		/***********************************************
		 * SERIES PROPERTIES
		 ***********************************************/
		else if(name.equals("seriescount")) {
			if(value != null && value.trim().length() > 0) {
				try {
					// Values below 1 clamp to 1, and blank text resets to a single series.
					this.chart.setSeriesCount(Math.max(1, Integer.parseInt(value.trim())));
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid seriesCount: " + value);
				}
			} else {
				this.chart.setSeriesCount(1);
			}
		}
		else if(name.startsWith("seriesrange_")) {
			try {
				// The series index starts at position 12, the length of "seriesrange_". The value
				// is a 1-based range number turned 0-based and floored at 0. Example: "2" gives 1,
				// and "0" gives 0. Blank text selects range 0.
				int series = Integer.parseInt(name.substring(12));
				if(series >= 0 && series < this.chart.getSeriesCount()) {
					if(value != null && value.length() > 0) {
						try {
							int rangeIndex = Integer.parseInt(value.trim()) - 1;
							rangeIndex = Math.max(rangeIndex, 0);
							this.chart.setSeriesRange(series, rangeIndex);
						} catch(NumberFormatException nfe) {
							System.out.println("Invalid range index: " + name + " " + value);
						}
					} else {
						this.chart.setSeriesRange(series, 0);
					}
				}
			} catch(NumberFormatException nfe) {
				System.out.println("Invalid series index: " + name + " " + value);
			}
		}

		/***********************************************
		 * AXIS PROPERTIES
		 ***********************************************/
		else if(name.startsWith("rangestep")) {
			// The suffix is 1-based: "rangestep_2" gives index 1. A bad suffix prints a message
			// and keeps index 0.
			int index = 0;
			if(!name.equalsIgnoreCase("rangestep")) {
				try {
					index = Integer.parseInt(name.substring(name.indexOf("_") + 1)) - 1;
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid range index: " + name);
				}
			}
			try {
				if(value != null && value.trim().length() > 0) {
					// Stored as an absolute value, then both bounds of that range are adjusted to
					// it.
					this.rangeSteps[index] = (new Double(value.trim())).doubleValue();
					this.rangeSteps[index] = Math.abs(this.rangeSteps[index]);
					this.chart.adjustUpperRange(index, 1.0, this.rangeSteps[index]);
					this.chart.adjustLowerRange(index, 1.0, this.rangeSteps[index]);
				} else {
					// Blank text forgets the step and resets both bounds.
					this.rangeSteps[index] = -1;
					this.chart.resetUpperRange(index, 1.0);
					this.chart.resetLowerRange(index, 1.0);
				}
			} catch(NumberFormatException nfe) {
				System.out.println("Invalid rangeStep: " + value);
				// Unparsable text forgets the step and resets every range, not just this one.
				this.rangeSteps[index] = -1;
				this.chart.resetRanges(1.0);
			}
		} 
		else if(name.equals("range") || name.startsWith("range_")) {
			int index = 0;
			if(!name.equalsIgnoreCase("range")) {
				try {
					index = Integer.parseInt(name.substring(name.indexOf("_") + 1)) - 1;
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid range index: " + name);
				}
			}
			try {
				if(value != null && value.trim().length() > 0) {
					this.chart.setRange(index, (new Double(value.trim())).doubleValue());
				} else {
					// Without a value, the upper bound is adjusted by the stored step if one
					// exists, and reset otherwise.
					if(this.rangeSteps[index] > -1) {
						this.chart.adjustUpperRange(index, 1.0, this.rangeSteps[index]);
					} else {
						this.chart.resetUpperRange(index, 1.0);
					}
				}
			} catch(NumberFormatException nfe) {
				System.out.println("Invalid range: " + value);
				// The same fallback as blank text applies when the bound fails to parse.
				if(this.rangeSteps[index] != -1) {
					this.chart.adjustUpperRange(index, 1.0, this.rangeSteps[index]);
				} else {
					this.chart.resetUpperRange(index, 1.0);
				}
			}
		}
		else if(name.startsWith("lowerrange")) {
			int index = 0;
			if(!name.equalsIgnoreCase("lowerrange")) {
				try {
					index = Integer.parseInt(name.substring(name.indexOf("_") + 1)) - 1;
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid range index: " + name);
				}
			}
			try {
				if(value != null && value.trim().length() > 0) {
					this.chart.setLowerRange(index, (new Double(value.trim())).doubleValue());
				} else if(this.rangeSteps[index] != -1) {
					this.chart.adjustLowerRange(index, 1.0, this.rangeSteps[index]);
				} else {
					this.chart.resetLowerRange(index, 1.0);
				}
			} catch(NumberFormatException nfe) {
				System.out.println("Invalid lowerRange: " + value);
				if(this.rangeSteps[index] > -1) {
					this.chart.adjustLowerRange(index, 1.0, this.rangeSteps[index]);
				} else {
					this.chart.resetLowerRange(index, 1.0);
				}
			}
		}
		else if(name.equals("currentrange")  || name.startsWith("currentrange_")) {
			int index = 0;
			if(!name.equalsIgnoreCase("currentrange")) {
				try {
					index = Integer.parseInt(name.substring(name.indexOf("_") + 1)) - 1;
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid range index: " + name);
				}
			}
			try {
				if(value != null && value.trim().length() > 0) {
					this.chart.setCurrentRange(index, (new Double(value.trim())).doubleValue());
				} 
			} catch(NumberFormatException nfe) {
				System.out.println("Invalid range index: " + value);
			}
		}
		else if(name.equals("currentlowerrange")  || name.startsWith("currentlowerrange_")) {
			int index = 0;
			if(!name.equalsIgnoreCase("currentlowerrange")) {
				try {
					index = Integer.parseInt(name.substring(name.indexOf("_") + 1)) - 1;
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid range index: " + name);
				}
			}
			try {
				if(value != null && value.trim().length() > 0) {
					this.chart.setCurrentLowerRange(index, (new Double(value.trim())).doubleValue());
				} 
			} catch(NumberFormatException nfe) {
				System.out.println("Invalid range index: " + value);
			}
		}
		else if(name.startsWith("rangeinterval")) {
			int index = 0;
			if(!name.equalsIgnoreCase("rangeinterval")) {
				try {
					index = Integer.parseInt(name.substring(name.indexOf("_") + 1)) - 1;
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid range index: " + name);
				}
			}
			// Blank text keeps the current interval.
			if(value != null && value.trim().length() > 0) {
				try {
					this.chart.setRangeInterval(index, (new Double(value.trim())).doubleValue());
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid rangeInterval: " + value);
				}
			}
		}
		else if(name.startsWith("rangeon")) {
			int index = 0;
			if(!name.equalsIgnoreCase("rangeon")) {
				try {
					index = Integer.parseInt(name.substring(name.indexOf("_") + 1)) - 1;
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid range index: " + name);
				}
			}
			if(value != null && value.trim().length() > 0) {
				// "true" in any case turns the range on; any other non-blank text turns it off.
				this.chart.setRangeOn(index, value.trim().equalsIgnoreCase("true"));
			}
		}
		else if(name.startsWith("rangecolor")) {
			int index = 0;
			if(!name.equalsIgnoreCase("rangecolor")) {
				try {
					index = Integer.parseInt(name.substring(name.indexOf("_") + 1)) - 1;
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid range index: " + name);
				}
			}
			if(value != null && value.trim().length() > 0) {
				// Unparsable colors reach the chart as null.
				Color color = parseColor(value);
				this.chart.setRangeColor(index, color);
			}
		}
		else if(name.startsWith("rangeposition")) {
			int index = 0;
			if(!name.equalsIgnoreCase("rangeposition")) {
				try {
					index = Integer.parseInt(name.substring(name.indexOf("_") + 1)) - 1;
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid range index: " + name);
				}
			}
			if(value != null && value.trim().length() > 0) {
				String position = value.trim().toLowerCase();
				// right or top map to 1; anything else non-blank maps to 0.
				if(position.equals("right") || position.equals("top")) {
					this.chart.setRangePosition(index, 1);
				} else {
					this.chart.setRangePosition(index, 0);
				}
			}
		}
		else if(name.startsWith("rangeadjusteron")) {
			// A null value is ignored; any non-null text other than "true" turns the adjuster off.
			if(value != null) {
				int index = 0;
				if(!name.equalsIgnoreCase("rangeadjusteron")) {
					try {
						index = Integer.parseInt(name.substring(name.indexOf("_") + 1)) - 1;
					} catch(NumberFormatException nfe) {
						System.out.println("Invalid range index: " + name);
					}
				}
				this.chart.setRangeAdjusterOn(index, (value != null && value.trim().equalsIgnoreCase("true")));
			}
		}
		else if(name.equals("rangeadjusterposition")) {
			if(value != null && value.length() > 0) {
				String position = value.trim().toLowerCase();
				// right or top map to 1; any other text maps to 0.
				if(position.equals("right") || position.equals("top")) {
					this.chart.setRangeAdjusterPosition(1);
				} else {
					this.chart.setRangeAdjusterPosition(0);
				}
			}
		}
		else if(name.equalsIgnoreCase("rangeAdjusterPosition_2")) {
			// The branch above matches only the exact name, so the suffixed form ends up here and
			// only prints a notice.
			System.out.println("rangeAdjusterPosition_2 is deprecated");
		}
		else if(name.equals("rangeadjusted") || name.startsWith("rangeadjusted_")) {
			int index = 0;
			if(!name.equalsIgnoreCase("rangeadjusted")) {
				try {
					index = Integer.parseInt(name.substring(name.indexOf("_") + 1)) - 1;
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid range index: " + name);
				}
			}
			if(value != null && value.length() > 0) {
				try {
					// The value is passed as an integer; non-integer text passes -1.
					this.chart.setRangeAdjusted(index, Integer.parseInt(value));
				} catch(NumberFormatException nfe) {
					this.chart.setRangeAdjusted(index, -1);
				}
			}
		}
		else if(name.startsWith("rangedecimalcount")) {
			int index = 0;
			if(!name.equalsIgnoreCase("rangedecimalcount")) {
				try {
					index = Integer.parseInt(name.substring(name.indexOf("_") + 1)) - 1;
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid range index: " + name);
				}
			}
			// "auto" passes -1, blank text passes 0, and unparsable text prints a message and
			// passes 0.
			if(value != null && value.equalsIgnoreCase("auto")) {
				this.chart.setRangeDecimalCount(index, -1);
			} else {
				try {
					if(value != null && value.trim().length() > 0) {
						this.chart.setRangeDecimalCount(index, Integer.parseInt(value.trim()));
					} else { 
						this.chart.setRangeDecimalCount(index, 0);
					}   
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid " + name + ": " + value);
					this.chart.setRangeDecimalCount(index, 0);
				}
			}   
		}
		/**********************************************************
		 * LABEL PROPERTIES
		 **********************************************************/
		else if(name.equals("labeldelimiter")) {
			// A single tab is accepted even though trimming makes it blank; other blank text falls
			// back to a comma. The value is kept untrimmed, spaces included.
			if((value != null && value.trim().length() > 0)
					|| "\t".equals(value)) {
				this.labelDelimiter = value;
			}
			else {
				this.labelDelimiter = ",";
			}
		}
		else if(name.equals("valuedelimiter")) {
			// Same rules as labeldelimiter, applied to numeric lists parsed with parseDoubles.
			if((value != null && value.trim().length() > 0)
					|| "\t".equals(value)) {
				this.valueDelimiter = value;
			}
			else {
				this.valueDelimiter = ",";
			}
		}
		else if(name.equals("serieslabels")) {
			// Escapes are expanded before splitting, using the label delimiter current at this
			// call.
			this.chart.setSeriesLabels(this.splitByLabelDelimiter(unescape(value)));
		} 
		else if(name.equals("serieslabelcolors")) {
			// One color per series. Series beyond the list, or entries parseColor rejects, get
			// null.
			Color [] colors = this.parseColors(value);

			int seriesCount = this.chart.getSeriesCount();
			for(int i=0;i<seriesCount;i++) {  
				if(colors != null && i < colors.length) {
					this.chart.setSeriesLabelColor(i, colors[i]);
				} else {
					this.chart.setSeriesLabelColor(i, (Color)null);
				}
			}
		}
		else if(name.equals("serieslabelson")) {
			this.chart.setSeriesLabelsOn((value != null && value.equalsIgnoreCase("true")));
		}
		else if(name.equals("serieslabelstyle")) {
			// Defaults to style 3 for pie and 1 for other types. A recognised word then overrides
			// the default, while unknown words keep it.
			this.chart.setSeriesLabelStyle(3);
			if(!chartType.equals("pie")) {
				chart.setSeriesLabelStyle(1);
			}
			if(value != null && value.trim().length() > 0) 
			{
				if(value.trim().equalsIgnoreCase("inside")) {
					this.chart.setSeriesLabelStyle(0);
				} else if(value.trim().equalsIgnoreCase("floating")) {
					this.chart.setSeriesLabelStyle(3);
				} else if(value.trim().equalsIgnoreCase("outside")) {
					this.chart.setSeriesLabelStyle(1);
				} else if(value.trim().equalsIgnoreCase("pointing")) {
					this.chart.setSeriesLabelStyle(5);
				}
			}
		}
		else if(name.startsWith("serieslabelfont")) {
			// Matched by prefix ahead of the generic font branch. The full lowercase name is the
			// key, with Arial plain 11 as the base.
			if(value != null && value.trim().length() > 0) {
				chart.setFont(name, parseFont(value, "Arial", Font.PLAIN, 11));
			} else {
				chart.setFont(name, new Font("Arial", Font.PLAIN, 11));
			}
		}
		else if(name.equals("samplelabels")) {
			this.chart.setSampleLabels(this.splitByLabelDelimiter(unescape(value)));
		}
		else if(name.equals("samplelabelson")) {
			// Only "true", in any case, turns sample labels on; null or other text turns them off.
			this.chart.setSampleLabelsOn((value != null && value.equalsIgnoreCase("true")));
		} 
		else if(name.equals("samplelabelcolors")) {
			// Runs to the larger of the list length and the sample count. Example: 5 colors with 3
			// samples makes 5 calls, and 2 colors with 3 samples sets the third to null.
			Color [] colors = this.parseColors(value);
			int maxSampleCount = Math.max(colors != null ? colors.length 
				: 0, this.chart.getSampleCount());

			for(int i=0;i<maxSampleCount;i++) {
				if(colors != null && i < colors.length) {
					this.chart.setSampleLabelColor(i, colors[i]);
				} else {
					this.chart.setSampleLabelColor(i, (Color)null);
				}
			}
		}
		else if(name.equals("samplelabelstyle")) {
			// Defaults to 2, or 0 for pie, before the recognised words override it.
			this.chart.setSampleLabelStyle(2);
			if(chartType.equals("pie")) {
				this.chart.setSampleLabelStyle(0);
			}

			if(value != null && value.trim().equalsIgnoreCase("outside")) {
				this.chart.setSampleLabelStyle(1);
			} 
			else if(value != null && value.trim().equalsIgnoreCase("pointing")) {
				this.chart.setSampleLabelStyle(5);
			}
			else if(value != null && value.trim().equalsIgnoreCase("inside")) {
				this.chart.setSampleLabelStyle(0);
			}
			else if(value != null && value.trim().equalsIgnoreCase("floating")) {
				this.chart.setSampleLabelStyle(3);
			}
			else if(value != null && value.trim().equalsIgnoreCase("below_and_floating")) {
				this.chart.setSampleLabelStyle(4);
			}
		}
		else if(name.equals("samplelabelselectioncolor")) {
			// Cleared first, so text parseColor cannot read leaves no selection color.
			this.chart.setSampleLabelSelectionColor((Color)null);
			if(value != null && value.trim().length() > 0) {
				Color color = parseColor(value);
				if(color != null) {
					this.chart.setSampleLabelSelectionColor(color);
				}
			}
		}

		else if(name.equals("legendlabels")) {
			// Cleared first. Two or more entries become the labels. A single entry "samplelabels"
			// or "serieslabels" copies the chart's current arrays at this moment, so labels set
			// afterwards are not picked up. Any other single entry is used as a one-element list.
			this.chart.setLegendLabels((String[])null);
			if(value != null && value.trim().length() > 0) {
				String [] ss = this.splitByLabelDelimiter(unescape(value));

				if(ss.length > 1) {
					this.chart.setLegendLabels(ss);
				} 
				else if(ss.length == 1 && ss[0] != null) {
					if(ss[0].trim().equalsIgnoreCase("samplelabels")) {
						this.chart.setLegendLabels(this.chart.getSampleLabels());
					}
					else if(ss[0].trim().equalsIgnoreCase("serieslabels")) {
						this.chart.setLegendLabels(this.chart.getSeriesLabels());
					}
					else {
						this.chart.setLegendLabels(ss);
					}
				}
			}
		}
		
		/*********************************************************
		 * VALUE LABEL PROPERTIES
		 *********************************************************/
		else if(name.startsWith("valuelabelson")) {
			if(name.equals("valuelabelson")) {
				// The plain name passes -1 for every series. The suffixed form reads the series
				// index from position 14 and ignores indexes outside the series count.
				this.chart.setValueLabelsOn(-1, value != null && value.trim().equalsIgnoreCase("true"));
			} else if(name.startsWith("valuelabelson_")) {
				try {
					int index = Integer.parseInt(name.substring(14));
					if(index >= 0 && index < this.chart.getSeriesCount()) {
						this.chart.setValueLabelsOn(index, value != null 
							&& value.trim().equalsIgnoreCase("true"));
					}
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid " + name + " " + value);
				}
			}
		}
		else if(name.startsWith("rangeaxislabelangle")
				|| name.equals("sampleaxislabelangle")
				|| name.equals("valuelabelangle")
				|| name.equals("samplelabelangle")
				|| name.equals("barlabelangle")) {
			try {
				if(value != null && value.trim().length() > 0) {
					// The lowercase property name itself identifies which angle is set. Blank text
					// gives 0.
					this.chart.setLabelAngle(name, Integer.parseInt(value));
				} else {
					this.chart.setLabelAngle(name, 0);
				}
			} catch(NumberFormatException nfe) {
				System.out.println("Invalid " + name + ": " + value);
			}
		} 

		else if(name.equals("valuelabelcolors")) {
			// One color per series; missing or unreadable entries pass null.
			Color [] colors = this.parseColors(value);

			int seriesCount = this.chart.getSeriesCount();
			for(int i=0;i<seriesCount;i++) {  
				if(colors != null && i < colors.length) {
					this.chart.setValueLabelColor(i, colors[i]);
				} else {
					this.chart.setValueLabelColor(i, null);
				}
			}
		}
		else if(name.equals("valuelabelstyle")) {
			// Defaults to 0 when the text is not outside, pointing or floating.
			this.chart.setValueLabelStyle(0);

			if(value != null && value.trim().equalsIgnoreCase("outside")) {
				this.chart.setValueLabelStyle(1);
			} 
			else if(value != null && value.trim().equalsIgnoreCase("pointing")) {
				this.chart.setValueLabelStyle(5);
			}
			else if(value != null && value.trim().equalsIgnoreCase("floating")) {
				this.chart.setValueLabelStyle(3);
			}
		}
		else if(name.startsWith("valuelabelprefix")
				|| name.startsWith("valuelabelpostfix")) {
			// Names matched by prefix keep their suffix, so per-series prefixes reach the chart
			// under their own key.
			this.chart.setTextProperty(name, unescape(value));
		}
		else if(name.startsWith("sampledecimalcount")) { 
			try {
				// The plain name addresses all series via -1. "auto" gives -1 digits and blank
				// text gives 0.
				if(name.equals("sampledecimalcount")) { 
					if(value != null && value.trim().length() > 0) { 
						if(value.equalsIgnoreCase("auto")) {
							this.chart.setSampleDecimalCount(-1, -1);
						} else {
							this.chart.setSampleDecimalCount(-1, Integer.parseInt(value.trim()));
						}
					} else { 
						this.chart.setSampleDecimalCount(-1, 0);
					}
				} else if(name.startsWith("sampledecimalcount_")) {
					// The series index starts at position 19, the length of "sampledecimalcount_";
					// indexes outside the series count are ignored.
					int index = Integer.parseInt(name.substring(19));
					if(index >= 0 && index < this.chart.getSeriesCount()) {
						if(value != null && value.trim().length() > 0) { 
							if(value.equalsIgnoreCase("auto")) {
								this.chart.setSampleDecimalCount(index, -1);
							} else {
								this.chart.setSampleDecimalCount(index, Integer.parseInt(value.trim()));
							}
						} else { 
							this.chart.setSampleDecimalCount(index, 0);
						}   
					}
				}    
			} catch(NumberFormatException nfe) {
				System.out.println("Invalid " + name + " " + value);
			}
		}
		else if(name.equalsIgnoreCase("thousandsDelimiter") 
				|| name.equalsIgnoreCase("thousandsDelimeter")) {
			// Both spellings reach the chart with the value unchanged, null included.
			this.chart.setThousandsDelimiter(value);
			if(name.equalsIgnoreCase("thousandsDelimeter")) {
				System.out.println("thousandsDelimeter is deprecated, use thousandsDelimiter instead");
			}
		}
		else if(name.equalsIgnoreCase("locale")) {
			if(value != null && value.length() > 0) {
				// Tokens split on commas or spaces. One token is used as both language and
				// country: "de" gives ("DE","DE"). "en,us" gives ("EN","US"). Country "eu" gives a
				// variant: "fr,eu" gives ("FR","FR","EURO").
				StringTokenizer st = new StringTokenizer(value, ", ");
				String country;
				String language = st.nextToken();

				if(st.hasMoreElements()) {
					country = st.nextToken();
				} else {
					country = language;
				}
				if(chart != null) {
					if(country.equalsIgnoreCase("eu")) {
						chart.setLocale(new Locale(language.toUpperCase(), language.toUpperCase(), "EURO"));
					}
					else {
						chart.setLocale(new Locale(language.toUpperCase(), country.toUpperCase()));
					}
				}
			} else {
				if(chart != null) {
					// Empty or null text passes a null locale.
					chart.setLocale(null);
				}
			}
		}
		
		/*******************************************************************
		 * TITLE PROPERTIES
		 *******************************************************************/
		else if(name.equals("charttitle") || name.equals("title")) {
			this.chart.setTitle(unescape(value));
			// The title is shown only when the raw value is non-empty.
			this.chart.setTitleOn(value != null && value.length() > 0);
		}

		/*******************************************************************
		 * LEGEND PROPERTIES
		 *******************************************************************/
		else if(name.equals("legendon")) {
			this.chart.setLegendOn((value != null && value.trim().equalsIgnoreCase("true")));
		}
		else if(name.equals("legendposition")) {
			// Starts at 1, the same code as right. The four sides map to left 0, right 1, top 2
			// and bottom 3, and unknown words print a message while keeping 1.
			this.chart.setLegendPosition(1);
			if(value != null && value.trim().length() > 0) {
				value = value.toLowerCase();
				if(value.equals("right")) {
					this.chart.setLegendPosition(1);
				} else if(value.equals("top")) {
					this.chart.setLegendPosition(2);
				} else if(value.equals("bottom")) {
					this.chart.setLegendPosition(3);
				} else if(value.equals("left")) {
					this.chart.setLegendPosition(0);
				} else {
					System.out.println("Invalid legendPosition: " + value);
				}
			}
		}
		else if(name.equals("legendcolumns")) {
			if(value != null && value.trim().length() > 0) {
				try {
					int columns = Integer.parseInt(value.trim());
					this.chart.setLegendColumns(columns);
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid legendColumns: " + value);
				}
			}
		}
		else if(name.equals("legendreverseon")) {
			this.chart.setLegendReverseOn((value != null && value.equalsIgnoreCase("true")));
		}
		else if(name.equals("legendboxsizeasfont")) {
			this.chart.setLegendBoxSizeAsFont(value != null && value.trim().equalsIgnoreCase("true"));
		}
		else if(name.equals("3dmodeon")) {
			this.chart.set3DModeOn(value != null && value.equalsIgnoreCase("true"));
		} 
		else if(name.equals("3ddepth")) {
			// Set to -1 first, so a bad number leaves -1 rather than the old depth.
			this.chart.set3DDepth(-1);
			if(value != null && value.trim().length() > 0) { 
				try {
					int depth = Integer.parseInt(value.trim());
					this.chart.set3DDepth(depth);
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid 3DDepth: " + value);
				}  
			}  
		}
		else if(name.equals("gridoutline3don")) {
			this.chart.setGridOutline3DOn((value != null && value.equalsIgnoreCase("true")));
		}

		/********************************************************************
		 * CHART BACKGROUND AND FOREGROUND PROPERTIES
		 ********************************************************************/
		else if(name.equals("foreground")) {
			// Blank or unreadable colors fall back to black.
			if(value != null && value.trim().length() > 0) {
				Color color = parseColor(value);
				if(color != null) {
					this.chart.setForeground(color);
				} else {
					this.chart.setForeground(Color.black);
				}
			} else {
				this.chart.setForeground(Color.black);
			}
		}
		else if(name.equals("background")) {
			if(value != null && value.trim().length() > 0) {
				// Text "primary|secondary". A primary parseColor rejects falls back to the fixed
				// RGB (231,221,231). A missing secondary leaves the current one, and an unreadable
				// secondary clears it.
				StringTokenizer st = new StringTokenizer(value.trim(), "|");
				if(st.hasMoreTokens()) {
					String s = (String)st.nextElement();
					Color color = parseColor(s);
					if(color != null) {
						this.chart.setBackground(color);
					} else {
						this.chart.setBackground(new Color(231, 221, 231));
					}
				}
				if(st.hasMoreTokens()) {
					String s = (String)st.nextElement();
					Color color = parseColor(s);
					if(color != null) {
						this.chart.setSecondaryBackground(color);
					} else {
						this.chart.setSecondaryBackground(null);
					}
				}
			} else {
				// Blank text restores the fixed primary and removes the secondary.
				this.chart.setBackground(new Color(231, 221, 231));
				this.chart.setSecondaryBackground(null);
			}

		}
		else if(name.equals("chartforeground")) {
			// Blank or unreadable colors fall back to black.
			if(value != null && value.trim().length() > 0) {
				Color color = parseColor(value);
				if(color != null) {
					this.chart.setChartForeground(color);
				} else {
					this.chart.setChartForeground(Color.black);
				}
			} else {
				this.chart.setChartForeground(Color.black);
			}
		} 
		else if(name.equals("chartbackground")) {
			if(value != null && value.trim().length() > 0) {
				// Same "primary|secondary" form as background, with white as the fallback primary.
				StringTokenizer st = new StringTokenizer(value.trim(), "|");
				if(st.hasMoreTokens()) {
					String s = (String)st.nextElement();
					Color color = parseColor(s);
					if(color != null) {
						this.chart.setChartBackground(color);
					} else {
						this.chart.setChartBackground(Color.white);
					}
				}
				if(st.hasMoreTokens()) {
					String s = (String)st.nextElement();
					Color color = parseColor(s);
					if(color != null) {
						this.chart.setSecondaryChartBackground(color);
					} else {
						this.chart.setSecondaryChartBackground(null);
					}
				}
			} else {
				this.chart.setChartBackground(Color.white);
				this.chart.setSecondaryChartBackground(null);
			}
		} 
		else if(name.equals("alternatechartbackground")) {
			// Expects a non-null value. "brighter" or "darker" derive from the chart background
			// current at this call. Otherwise the whole trimmed value, not only the first token,
			// is parsed as a color.
			StringTokenizer st = new StringTokenizer(value.trim(), "|");
			if(st.hasMoreTokens()) {
				String s = (String)st.nextElement();
				if(s.trim().equals("brighter")) {
					this.chart.setAlternateChartBackground(TextRenderer.brighten(this.chart.getChartBackground()));
				} else if(s.trim().equals("darker")) {
					this.chart.setAlternateChartBackground(TextRenderer.darken(this.chart.getChartBackground()));
				} else {
					this.chart.setAlternateChartBackground(parseColor(value.trim()));
				}
			}
		}

		/************************************************************************
		 * FONT PROPERTIES
		 ************************************************************************/
		else if(name.equals("titlefont")) {
			if(value != null && value.trim().length() > 0) {
				// Dialog bold 14 is the base; parsed parts override it.
				this.chart.setFont("titleFont", parseFont(value, "Dialog", Font.BOLD, 14));
			} else {
				this.chart.setFont("titleFont", new Font("Dialog", Font.BOLD, 14));
			}
		}
		else if(name.equals("font")) {
			if(value != null && value.trim().length() > 0) {
				// The chart-wide font, with Arial plain 11 as the base.
				this.chart.setFont(parseFont(value, "Arial", Font.PLAIN, 11));
			} else {
				this.chart.setFont(new Font("Arial", Font.PLAIN, 11));
			}
		} 
		else if(name.endsWith("font")) {
			if(value != null && value.trim().length() > 0) {
				this.chart.setFont(name, parseFont(value, "Arial", Font.PLAIN, 11));
			} else {
				this.chart.setFont(name, (Font)null);
			}
		}

		/************************************************************************
		 * GRID PROPERTIES
		 ************************************************************************/
		else if(name.equals("graphinsets")) {
			if(value != null && value.trim().length() > 0) {
				// Up to four integers give left, top, right and bottom, and missing ones stay -1.
				// Example: "10,20" gives 10, 20, -1, -1. Any bad token skips the whole call.
				StringTokenizer st = new StringTokenizer(value.trim(), ",");
				int left = -1, top = -1, right = -1, bottom = - 1;

				try {
					if(st.hasMoreTokens()) {
						left = Integer.parseInt(((String)st.nextElement()).trim());
					}
					if(st.hasMoreTokens()) {
						top = Integer.parseInt(((String)st.nextElement()).trim());
					}
					if(st.hasMoreTokens()) {
						right = Integer.parseInt(((String)st.nextElement()).trim());
					}
					if(st.hasMoreTokens()) {
						bottom = Integer.parseInt(((String)st.nextElement()).trim());
					}
					this.chart.setGraphInsets(left, top, right, bottom);
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid graphinsets: " + value);
				}
			} else {
				this.chart.setGraphInsets(-1, -1, -1, -1);
			}
		} 
		else if(name.equals("gridadjustmenton")) {
			// All four sides are cleared first, using the same side codes as legendposition: left
			// 0, right 1, top 2, bottom 3.
			this.chart.setGridAdjustmentOn(2, false);
			this.chart.setGridAdjustmentOn(1, false);
			this.chart.setGridAdjustmentOn(3, false);
			this.chart.setGridAdjustmentOn(0, false);
			if(value != null && value.trim().length() > 0) {
				if(value.trim().equalsIgnoreCase("true")) {
					this.chart.setGridAdjustmentOn(2, true);
					this.chart.setGridAdjustmentOn(1, true);
					this.chart.setGridAdjustmentOn(3, true);
					this.chart.setGridAdjustmentOn(0, true);
				} else {
					// Anything other than "true" is read as a comma list of side words. Unknown
					// words are skipped.
					StringTokenizer st = new StringTokenizer(value, ",");
					while(st.hasMoreTokens()) {
						String token = st.nextToken().trim();
						if(token.equalsIgnoreCase("top")) {
							this.chart.setGridAdjustmentOn(2, true);
						} else if(token.equalsIgnoreCase("right")) {
							this.chart.setGridAdjustmentOn(1, true);
						} else if(token.equalsIgnoreCase("bottom")) {
							this.chart.setGridAdjustmentOn(3, true);
						} else if(token.equalsIgnoreCase("left")) {
							this.chart.setGridAdjustmentOn(0, true);
						}
					}
				}
			}
		}
		else if(name.equals("valuelineson")) {
			this.chart.setValueLinesOn((value != null && value.trim().equalsIgnoreCase("true")));
		}
		else if(name.equals("maxvaluelinecount")) {
			if(value != null && value.trim().length() > 0) {
				try {
					// Blank or unparsable text passes -1.
					this.chart.setMaxValueLineCount(Integer.parseInt(value.trim()));
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid maxValueLineCount: " + value);
					this.chart.setMaxValueLineCount(-1);
				}
			} else {
				this.chart.setMaxValueLineCount(-1);
			}
		}
		else if(name.equals("defaultgridlineson")) {
			if(value != null) {
				// "true" alone sets the flag only. "true,10,2" also passes 10 as the major unit
				// and 2 as the minor unit. Fewer than three entries use only the first.
				String [] ss = this.split(value,",");
				if(ss.length < 3) {
					this.chart.setDefaultGridLinesOn(ss[0].trim().equalsIgnoreCase("true"));
				} else if(ss.length >= 3) {
					double majorUnit = 0;
					double minorUnit = 0;
					majorUnit = Double.valueOf(ss[1]).doubleValue();
					minorUnit = Double.valueOf(ss[2]).doubleValue();
					this.chart.setDefaultGridLines(ss[0].trim().equalsIgnoreCase("true"), majorUnit, minorUnit);
				}
			}
		}
		else if(name.equals("defaultgridlinescolor")) {
			// Cleared first. Only the first color is used, and an unreadable one leaves none.
			this.chart.setDefaultGridLinesColor((Color)null);
			if(value != null && value.trim().length() > 0) {
				Color [] colors = this.parseColors(value);
				if(colors != null && colors.length > 0) {
					if(colors[0] != null) {
						this.chart.setDefaultGridLinesColor(colors[0]);
					}
				}
			}
		}

		else if(name.equals("gridlines")) {
			// Cleared first, then split with the value delimiter. Entries the split left null
			// become 0.0 in the double array.
			this.chart.setGridLines((double[])null);
			if(value != null) {
				Double [] values = this.parseDoubles(value, this.valueDelimiter);
				if(values != null) {
					double [] d = new double[values.length];
					for(int i=0;i<values.length;i++) {
						if(values[i] != null) {
							d[i] = values[i].doubleValue();
						} 
					}
					this.chart.setGridLines(d);
				}   
			}   
		}
		else if(name.equals("gridlinescolor")) {
			// Cleared first, and only the first color of the list is used.
			this.chart.setGridLinesColor((Color)null);
			if(value != null && value.trim().length() > 0) {
				Color [] colors = this.parseColors(value);
				if(colors != null && colors.length > 0) {
					if(colors[0] != null) {
						this.chart.setGridLinesColor(colors[0]);
					}
				}
			}   
		}
		else if(name.equals("gridlinecolors")) {
			if(value != null && value.trim().length() > 0) {
				// The whole list is passed, with unreadable entries as null.
				this.chart.setGridLineColors(this.parseColors(value));
			} else {
				this.chart.setGridLineColors((Color [])null);
			}
		}
		else if(name.equals("valuelinescolor")) {
			if(value != null && value.trim().length() > 0) {
				// Blank or unreadable colors fall back to light gray.
				Color color = parseColor(value);
				if(color != null) {
					this.chart.setValueLinesColor(color);
				} else {
					this.chart.setValueLinesColor(Color.lightGray);
				}
			} else {
				this.chart.setValueLinesColor(Color.lightGray);
			}
		}
		else if(name.startsWith("rangelabelsoff")) {
			int index = 0;
			if(!name.equalsIgnoreCase("rangelabelsoff")) {
				try {
					index = Integer.parseInt(name.substring(name.indexOf("_") + 1)) - 1;
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid range index: " + name);
				}
			}
			if(value != null && value.trim().length() > 0) {
				// Inverted: "true" turns the indexed range's labels off, and other non-blank text
				// turns them on.
				this.chart.setRangeLabelsOn(index, !(value.trim().equalsIgnoreCase("true")));
			}
		}
		else if(name.equals("sampleaxislabel") 
				|| name.equals("rangeaxislabel") || name.startsWith("rangeaxislabel_")) {
			this.chart.setTextProperty(name, unescape(value));
		}
		else if(name.startsWith("rangelabelprefix")
				|| name.startsWith("rangelabelpostfix")) {
			this.chart.setTextProperty(name, unescape(value));
		}
		else if(name.equals("samplescrolleron")) {
			this.chart.setSampleScrollerOn((value != null && value.trim().equalsIgnoreCase("true")));
		}
		else if(name.equals("zoomon")) {
			this.chart.setZoomOn((value != null && value.trim().equalsIgnoreCase("true")));
		}
		else if(name.equals("sampleaxisrange")) {
			// Reset to 0..100 first. At least two numbers are needed, and a null entry falls back
			// to that end's default.
			this.chart.setSampleAxisRange(0, 100);
			if(value != null && value.trim().length() > 0) {
				Double [] d = parseDoubles(value, this.valueDelimiter);
				if(d.length >= 2) {
					this.chart.setSampleAxisRange(d[0] != null ? d[0].doubleValue() : 0,
						d[1] != null ? d[1].doubleValue() : 100);
				}
			}
		} 
		else if(name.equals("visiblesamples")) {
			if(value != null && value.length() > 0) {
				// "start,end" with end defaulting to -1. A bad number prints a message but still
				// applies whatever parsed first. Example: "5,x" applies (5,-1).
				int start = 0;
				int end = -1;
				StringTokenizer st = new StringTokenizer(value, ",");
				try {
					if(st.hasMoreTokens()) {
						start = Integer.parseInt(((String)st.nextElement()).trim());
					}
					if(st.hasMoreTokens()) {
						end = Integer.parseInt(((String)st.nextElement()).trim());
					}
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid visibleSamples: " + value);
				}
				this.chart.setVisibleSamples(start, end);
			} else {
				this.chart.setVisibleSamples(0, -1);
			}
		}
		else if(name.startsWith("printasbitmap")) {
			this.chart.setPrintAsBitmap((value != null && value.trim().equalsIgnoreCase("true")));
		}
		else if(name.equals("floatingonlegendoff")) {
			// Inverted: "true" turns floating-on-legend off.
			this.chart.setFloatingOnLegendOn(!(value != null && value.trim().equalsIgnoreCase("true")));
		}
		else if(name.startsWith("targetvalueline")) {
			// Each property name owns one target line. The line stored for it is cleared before
			// the new text is read.
			if(this.targetLines.containsKey(name)) {
				String targetName = (String)this.targetLines.remove(name);
				this.chart.setTargetValueLine(targetName, 0, null, 0);
			}
			if(value != null && value.length() > 0) {
				// Fields are name, value, color, location and range, split by the label delimiter.
				// Example: "Goal,50,red,label,2" gives Goal at 50, red, location 1, range ordinal
				// 2.
				StringTokenizer st = new StringTokenizer(value, this.labelDelimiter);
				String targetName = null;
				if(st.hasMoreElements()) {
					targetName = unescape((String)st.nextElement());
				}   
				double targetValue = 0;
				if(st.hasMoreElements()) {
					try {
						String sv = ((String)st.nextElement());
						targetValue = (new Double(sv.trim())).doubleValue();
					} catch(NumberFormatException nfe) {
						System.out.println("Invalid targetValueLine value: " + value);
					}
				}
				// An unreadable color falls back to the chart's current target line color.
				Color targetColor = this.chart.getTargetLineColor();
				if(st.hasMoreElements()) {
					String cv = ((String)st.nextElement()).trim();
					targetColor = parseColor(cv);
					if(targetColor == null) {
						targetColor = this.chart.getTargetLineColor();
					}   
				}
				// "label" maps to 1, "value" to 2, and anything else or a missing field to 3.
				int location = 3;
				if(st.hasMoreElements()) {
					String s = ((String)st.nextElement()).trim();
					if(s.equals("label")) {
						location = 1;
					}   
					else if(s.equals("value")) {
						location = 2;
					}   
					else {
						location = 3;
					}   
				}
				int rangeOrdinal = 0;
				if(st.hasMoreElements()) {
					try {
						String rv = ((String)st.nextElement());
						rangeOrdinal = (new Integer(rv.trim())).intValue();
					} catch(NumberFormatException nfe) {
						System.out.println("Invalid targetValueLine range: " + value); 
					}
				}
				// A line is registered only when a name field was present.
				if(targetName != null) {
					this.targetLines.put(name, targetName);
					this.chart.setTargetValueLineOnRange(targetName, targetValue, targetColor, location, rangeOrdinal);
				}
			}
		}
		else if(name.equals("targetlabelsposition")) {
			if(value != null && value.trim().length() > 0) {
				// right/top map to 1, left/bottom to 0, and other text to -1. The value is
				// lowercased but not trimmed.
				String position = value.toLowerCase();
				if(position.equals("right") || position.equals("top")) {
					this.chart.setTargetLabelsPosition(1);
				} else if(position.equals("left") || position.equals("bottom")) {
					this.chart.setTargetLabelsPosition(0);
				} else {
					this.chart.setTargetLabelsPosition(-1);
				}
			}
		}
		else if(name.startsWith("label_")) {
			// Any label this name placed before is removed first.
			if(this.labelKeys.containsKey(name)) {
				this.labelKeys.remove(name);
				this.chart.setLabel(name, null, 0, 0);
			}
			if(value != null && value.length() > 0) {
				// Fields are text, x, y, width and height. A coordinate without a '.' is an
				// integer pixel position; one with a '.' is a relative double. Example: "Hi,10,20"
				// places at pixels 10,20, and "Hi,0.5,0.25" places relatively.
				StringTokenizer st = new StringTokenizer(value, this.labelDelimiter);
				String labelText = null;
				if(st.hasMoreElements()) {
					labelText = unescape((String)st.nextElement());
				}
				int x = -1;
				double relX = -1;
				if(st.hasMoreElements()) {
					try {
						String s = ((String)st.nextElement());
						if(s.indexOf('.') == -1) {
							x = (new Integer(s.trim())).intValue();
						} else {
							relX = (new Double(s.trim())).doubleValue();
						}
					} catch(NumberFormatException nfe) {
						System.out.println("Invalid " + name + " value: " + value);
					}
				}
				int y = -1;
				double relY = -1;
				if(st.hasMoreElements()) {
					try {
						String s = ((String)st.nextElement());
						if(s.indexOf('.') == -1) {
							y = (new Integer(s.trim())).intValue();
						} else {
							relY = (new Double(s.trim())).doubleValue();
						}
					} catch(NumberFormatException nfe) {
						System.out.println("Invalid " + name + " value: " + value);
					}
				}
				int width = -1;
				if(st.hasMoreElements()) {
					try {
						String s = ((String)st.nextElement());
						width = (new Integer(s.trim())).intValue();
					} catch(NumberFormatException nfe) {
						System.out.println("Invalid " + name + " value: " + value);
					}
				}
				int height = -1;
				if(st.hasMoreElements()) {
					try {
						String s = ((String)st.nextElement());
						height = (new Integer(s.trim())).intValue();
					} catch(NumberFormatException nfe) {
						System.out.println("Invalid " + name + " value: " + value);
					}
				}
				if(labelText != null) {
					this.labelKeys.put(name, name);
					// The sized forms need both width and height; note the call passes height
					// before width. An integer x with a relative y fits neither form and only
					// prints a message, though the key is still recorded.
					if(width > -1 && height > -1) {
						if(x != -1 && y != -1) {
							this.chart.setSizedLabel(name, labelText, x, y, height, width);
						} else if(relX != -1 && relY != -1) {
							this.chart.setSizedRelativeLabel(name, labelText, relX, relY, height, width);
						} else { 
							System.out.println("Invalid " + name + " value: " + value);
						}
					} else {
						if(x != -1 && y != -1) {
							this.chart.setLabel(name, labelText, x, y);
						} else if(relX != -1 && relY != -1) {
							this.chart.setRelativeLabel(name, labelText, relX, relY);
						} else {
							System.out.println("Invalid " + name + " value: " + value);
						}
					}
				}
			}
		}
		else if(name.startsWith("labelposition_")) {
			if(value != null && value.length() > 0) {
				// Keeping the underscore maps "labelposition_3" to "label_3", the name the label
				// was created under.
				String labelName = "label" + name.substring(name.indexOf("_"));
				// The same integer-or-relative rule as label_ applies to the two coordinates.
				StringTokenizer st = new StringTokenizer(value, this.labelDelimiter);
				int x = -1;
				double relX = -1;
				if(st.hasMoreElements()) {
					try {
						String s = ((String)st.nextElement());
						if(s.indexOf('.') == -1) {
							x = (new Integer(s.trim())).intValue();
						} else {
							relX = (new Double(s.trim())).doubleValue();
						}
					} catch(NumberFormatException nfe) {
						System.out.println("Invalid " + name + " value: " + value);
					}
				}
				int y = -1;
				double relY = -1;
				if(st.hasMoreElements()) {
					try {
						String s = ((String)st.nextElement());
						if(s.indexOf('.') == -1) {
							y = (new Integer(s.trim())).intValue();
						} else {
							relY = (new Double(s.trim())).doubleValue();
						}
					} catch(NumberFormatException nfe) {
						System.out.println("Invalid " + name + " value: " + value);
					}
				}
				if(x != -1 && y != -1) {
					this.chart.setLabelPosition(labelName, x, y);
				} else if(relX != -1 && relY != -1) {
					this.chart.setRelativeLabelPosition(labelName, relX, relY);
				} else {
					System.out.println("Invalid " + name + " value: " + value);
				}
			}
		}
		else if(name.startsWith("labelurl_")) {
			String labelName = "label" + name.substring(name.indexOf("_"));
			// Any previous URL is cleared on the chart before the new one is set. Blank text just
			// clears it.
			if(this.labelUrls.containsKey(labelName)) {
				this.labelUrls.remove(labelName);
				this.chart.setLabelUrl(labelName, null);
			}
			if(value != null && value.length() > 0) {
				this.labelUrls.put(labelName, value);
				this.chart.setLabelUrl(labelName, value);
			}
		}
		else if(name.startsWith("labelurltarget_")) {
			String targetName = "label" + name.substring(name.indexOf("_"));
			// Stored only in labelUrlTargets under the label's name; blank text removes that
			// entry.
			if(value != null && value.trim().length() > 0) {
				this.labelUrlTargets.put(targetName, value);
			}
			else if(name.equals("labelurltarget")) {
				this.labelUrlTargets.put("urltarget", "_self");
			} 
			else {
				this.labelUrlTargets.remove(targetName);
			}
		}
		else if(name.startsWith("labelangle_")) {
			String labelName = "label" + name.substring(name.indexOf("_"));
			try {
				// Expects a non-null value; non-integer text prints a message.
				int angle = Integer.parseInt(value.trim());
				this.chart.setLabelAngle(labelName, angle);
			} catch(NumberFormatException nfe) {
				System.out.println("Invalid custom label angle: " + value);
			}
		}
		else if(name.startsWith("labelfont_")) {
			String labelName = "label" + name.substring(name.indexOf("_"));
			if(value != null && value.trim().length() > 0) {
				// Dialog plain 11 is the base for custom label fonts, unlike Arial for the other
				// fonts.
				this.chart.setFont(labelName, parseFont(value, "Dialog", Font.PLAIN, 11));
			} else {
				this.chart.setFont(labelName, new Font("Dialog", Font.PLAIN, 11));
			}
		} 
		else if(name.startsWith("labelcolor_")) {
			String labelName = "label" + name.substring(name.indexOf("_"));
			// Text parseColor rejects passes null.
			this.chart.setLabelColor(labelName, parseColor(value));
		} else if(name.equalsIgnoreCase("complexLabelSeparator")) {
			this.chart.setComplexLabelSeparator(unescape(value));
		} else if(name.equalsIgnoreCase("multilineLabelAlignment")) {
			if(value != null && value.trim().length() > 0) {
				// Lowercased but not trimmed. left, center and right map to -1, 0 and 1, and other
				// words are ignored.
				value = value.toLowerCase();
				if(value.equals("left")) {
					this.chart.setMultilineLabelAlignment(-1);
				} else if(value.equals("center")) {
					this.chart.setMultilineLabelAlignment(0);
				} else if(value.equals("right")) {
					this.chart.setMultilineLabelAlignment(1);
				}
			}
		}

		else if(name.equalsIgnoreCase("displayVersion")) {
			if(this.chart != null) {
				// Written straight to the chart's field rather than through a setter.
				this.chart.displayVersion = (value != null && value.trim().equalsIgnoreCase("true"));
			}
		}
		else if(name.equalsIgnoreCase("antialias")) {
			this.chart.setAntialiasOn((value != null && value.trim().equalsIgnoreCase("true")));
		} 
		
		// ignore data and dataInterval parameters
		else if(name.equals("data") || name.equals("datainterval")) {}

		// ignore url, format and image properties
		else if(name.startsWith("urltarget") || name.startsWith("url") || name.startsWith("exporturl")
				|| name.startsWith("format") || name.equals("singleclickurlon")) {}
		else if(name.equals("gridimage") || name.startsWith("legendimage_") 
				|| name.startsWith("samplehighlightimage")) {}

		/*************************************************************************
		 * BAR CHART PROPERTIES
		 *************************************************************************/
		else if(chartType.equals("bar") && barChart != null) {
			// Reached only when no shared branch matched, the type is bar and a bar view is bound.
			// Unknown names fall through silently.
			if(name.equals("barlabels")) {
				if(value != null && value.length() > 0) {
					// Escapes are expanded, then the text is split by the label delimiter.
					String [] ss = this.splitByLabelDelimiter(unescape(value));
					this.barChart.setBarLabels(ss);
				} else {
					this.barChart.setBarLabels((String[])null);
				}
			}
			else if(name.equals("barlabelson")) {
				this.barChart.setBarLabelsOn((value != null && value.equalsIgnoreCase("true")));
			}
			else if(name.equals("barlabelstyle")) {
				System.out.println(name + " is deprecated, use sampleLabelStyle");

				// Maps to the same sample label style codes as samplelabelstyle: floating 3,
				// below_and_floating 4, and anything else 2.
				if(value != null && value.trim().equalsIgnoreCase("floating")) {
					this.barChart.setSampleLabelStyle(3);
				}
				else if(value != null && value.trim().equalsIgnoreCase("below_and_floating")) {
					this.barChart.setSampleLabelStyle(4);
				}
				else {
					this.barChart.setSampleLabelStyle(2);
				}
			}
			else if(name.equals("barlabelcolors")) {
				// Limited to the current sample count, so extra colors are dropped, unlike
				// samplelabelcolors.
				Color [] colors = this.parseColors(value);
				int sampleCount = this.barChart.getSampleCount();

				for(int i=0;i<sampleCount;i++) {  
					if(colors != null && i < colors.length) {
						this.barChart.setBarLabelColor(i, colors[i]);
					} else {
						this.barChart.setBarLabelColor(i, (Color)null);
					}
				}
			}
			else if(name.equals("autolabelspacingon")) {
				this.barChart.setAutoLabelSpacingOn((value != null && value.trim().equalsIgnoreCase("true")));
			}
			else if(name.equals("multicoloron")) {
				this.barChart.setMultiColorOn((value != null && value.trim().equalsIgnoreCase("true")));
			}
			else if(name.equals("multiserieson")) {
				this.barChart.setMultiSeriesOn((value != null && value.trim().equalsIgnoreCase("true")));
			}
			else if(name.equals("baroutlineoff")) {
				// Inverted: "true" turns bar outlines off.
				this.barChart.setBarOutlineOn(!(value != null && value.trim().equalsIgnoreCase("true")));
			}
			else if(name.startsWith("baroutlinecolor")) {
				// Cleared first; unreadable text stays null.
				this.barChart.setBarOutlineColor((Color)null);
				if(value != null) {
					this.barChart.setBarOutlineColor(parseColor(value));
				}
			}
			else if(name.equals("baralignment")) {
				// Only "horizontal" gives 0; anything else, null included, gives 1.
				if(value != null && value.trim().equalsIgnoreCase("horizontal")) {
					this.barChart.setBarAlignment(0);
				} else {
					this.barChart.setBarAlignment(1);
				}
			}
			else if(name.equals("bartype")) {
				if(value != null) {
					// stacked maps to 1, behind to 2, and other text to 0. Null is ignored.
					if(value.trim().equalsIgnoreCase("stacked")) {
						this.barChart.setBarType(1);
					}
					else if(value != null && value.trim().equalsIgnoreCase("behind")) {
						this.barChart.setBarType(2);
					} else {
						this.barChart.setBarType(0);
					}
				}
			}
			else if(name.equals("barshape")) {
				if(value != null) {
					if(value.trim().equalsIgnoreCase("cylinder")) {
						this.barChart.setBarShape(1);
					} else {
						this.barChart.setBarShape(0);
					}
				}
			}
			else if(name.equals("barwidth")) {
				try {
					if(value != null && value.trim().length() > 0) {
						// Blank or unparsable text falls back to 0.4.
						this.barChart.setBarWidth(new Double(value.trim()).doubleValue());
					} else {    
						this.barChart.setBarWidth(0.4);
					}   
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid barWidth: " + value);
					this.barChart.setBarWidth(0.4);
				}
			}
		}
		
		/**************************************************************************
		 * LINE CHART PROPERTIES
		 **************************************************************************/
		else if((chartType.equals("line") || chartType.equals("time_line") 
				|| chartType.equals("spline")) && lineChart != null) {
			// line, time_line and spline share these properties through the line view.
			if(name.equals("autolabelspacingon")) {
				this.lineChart.setAutoLabelSpacingOn((value != null && value.equalsIgnoreCase("true")));
			}
			else if(name.startsWith("area")) {
				if(value != null && value.length() > 0) {
					int series = 0;
					// "area" is series 0; "area_N" reads N from position 5.
					if(name.startsWith("area_")) {
						series = Integer.parseInt(name.substring(5));
					}
					// Fields are start, end, background and foreground, split by the label
					// delimiter. Example: "2,5,yellow" sets series 0 from 2 to 5 with a yellow
					// background and, with no foreground given, a yellow foreground too.
					StringTokenizer st = new StringTokenizer(value, this.labelDelimiter);
					int start = -1;
					if(st.hasMoreElements()) {
						try {
							String s = unescape((String)st.nextElement());
							start = (new Integer(s.trim())).intValue();
						} catch(NumberFormatException nfe) {
							System.out.println("Invalid area: " + value);
						}
					}
					int end = -1;
					if(st.hasMoreElements()) {
						try {
							String e = unescape((String)st.nextElement());
							end = (new Integer(e.trim())).intValue();
						} catch(NumberFormatException nfe) {
							System.out.println("Invalid area: " + value);
						}
					}
					Color background = null;
					if(st.hasMoreElements()) {
						String b = ((String)st.nextElement()).trim();
						background = parseColor(b);
					}
					Color foreground = null;
					if(st.hasMoreElements()) {
						String f = ((String)st.nextElement()).trim();
						foreground = parseColor(f);
					}
					this.lineChart.setArea(series, start, end);
					if(background != null) {
						this.lineChart.setAreaBackground(series, background);
					}
					if(foreground != null) {
						this.lineChart.setAreaForeground(series, foreground);
					} else {
						this.lineChart.setAreaForeground(series, background);
					}
				}
			}
			else if(name.equals("serieslineoff")) {
				// "true" turns every series line off, and "false" or blank text turns them all on.
				// A list of indexes turns all on, then the listed ones off: "0,2" with three
				// series leaves only series 1 drawn. An unparsable entry becomes NaN, whose
				// intValue is 0.
				if(value != null && value.trim().equalsIgnoreCase("true")) {
					this.lineChart.setSeriesLinesOn(false);
				}	
				else if(value != null && value.trim().equalsIgnoreCase("false")) {
					this.lineChart.setSeriesLinesOn(true);
				} else if(value != null && value.trim().length() > 0) {
					this.lineChart.setSeriesLinesOn(true);
					Double [] d = parseDoubles(value, this.valueDelimiter);
					int seriesCount = this.lineChart.getSeriesCount();
					for(int i=0;i<d.length;i++) {
						if(d[i] != null && d[i].intValue() >= 0 && d[i].intValue() < seriesCount) {
							this.lineChart.setSeriesLineOn(d[i].intValue(), false);
						}
					}
				} else {
					this.lineChart.setSeriesLinesOn(true);
				}
			}
			else if(name.equals("connectedlineson")) {
				// Every series starts off. "true" turns all on, and a list of indexes turns on
				// only the listed series.
				this.lineChart.setConnectedLinesOn(-1, false);
				if(value != null && value.trim().equalsIgnoreCase("true")) {
					this.lineChart.setConnectedLinesOn(-1, true);
				} 
				else if(value != null && value.trim().equalsIgnoreCase("false")) {
					this.lineChart.setConnectedLinesOn(-1, false);
				} else if(value != null && value.trim().length() > 0) {
					Double [] d = parseDoubles(value, this.valueDelimiter);
					int seriesCount = this.lineChart.getSeriesCount();
					for(int i=0;i<d.length;i++) {
						if(d[i] != null && d[i].intValue() >= 0 && d[i].intValue() < seriesCount) {
							this.lineChart.setConnectedLinesOn(d[i].intValue(), true);
						}
					}
				}
			}
			else if(name.equals("linewidth")) {
				if(value != null && value.trim().length() > 0) {
					Double [] d = parseDoubles(value, this.valueDelimiter);
					// One value with more than one series applies to all via -1. Otherwise values
					// go to series in order: "1,4" sets series 0 to 1 and series 1 to 4. Blank
					// text sets 2 for all.
					if(d.length == 1 && this.lineChart.getSeriesCount() > 1 && d[0] != null) {
						this.lineChart.setLineWidth(-1, d[0].intValue());
					} else {
						for(int series=0;series<d.length;series++) {
							if(d[series] != null) {
								this.lineChart.setLineWidth(series, d[series].intValue());
							}
						}
					}
				} else {
					this.lineChart.setLineWidth(-1, 2);
				}
			}
			else if(name.equals("linestyle")) {
				if(value != null) {
					String [] s = this.split(value, ",");
					// Returns from setProperty when the split yields nothing.
					if(s == null || s.length == 0) return;
					// "tube" maps to 1 and anything else to 0. One entry with several series
					// applies to all.
					if(s.length == 1 && this.lineChart.getSeriesCount() > 1 && s[0] != null) {
						if(s[0].trim().equalsIgnoreCase("tube")) {
							this.lineChart.setLineStyle(-1, 1);
						} else {
							this.lineChart.setLineStyle(-1, 0);
						}
					} else {
						for(int series=0;series<s.length;series++) {
							if(s[series] != null && s[series].trim().equalsIgnoreCase("tube")) {
								this.lineChart.setLineStyle(series, 1);
							} else {
								this.lineChart.setLineStyle(series, 0);
							}
						}
					}
				}
			}
			else if(name.equals("line3ddepth")) {
				if(value != null && value.trim().length() > 0) {
					Double [] d = parseDoubles(value, this.valueDelimiter);
					// One value with several series applies to all. Blank text sets 1.0 for all.
					if(d.length == 1 && this.lineChart.getSeriesCount() > 1 && d[0] != null) {
						this.lineChart.setLine3DDepth(-1, d[0].doubleValue());
					} else {
						for(int series=0;series<d.length;series++) {
							if(d[series] != null) {
								this.lineChart.setLine3DDepth(series, d[series].doubleValue());
							}
						}
					}
				} else {
					this.lineChart.setLine3DDepth(-1, 1.0);
				}
			}
			else if(name.equals("outlineoff")) {
				boolean[] b = parseBooleans(value);
				int seriesCount = this.lineChart.getSeriesCount();

				for(int i=0;i<seriesCount;i++) {
					// Flags repeat across series by modulo: "true,false" with three series turns
					// outlines off for series 0 and 2, and on for series 1. Null turns every
					// outline on.
					this.lineChart.setOutlineOn(i, !(b != null && b.length > 0 && b[i%b.length]));
				}
			}
			else if(name.equals("linestroke")) {
				if(value != null && value.trim().length() > 0) {
					// Series are separated by commas and dash lengths by "|". Example: "4|2,1|1"
					// gives series 0 [4,2] and series 1 [1,1]. A bad length leaves 0 in its slot.
					String [] s = this.split(value, ",");
					if(s == null || s.length == 0) return;
					for(int i=0;i<s.length;i++) {
						String [] s2 = this.split(s[i], "|");
						float [] f = new float[s2.length];

						for(int j=0;j<s2.length;j++) {
							try {
								if(s2[j] != null) {
									f[j] = Integer.parseInt(s2[j].trim());
								}
							} catch(NumberFormatException nfe) {
								System.out.println("Invalid stroke: " + s2[j]);
							}
						}
						this.lineChart.setDashPattern(i, f);
					}
				}
			}
			else if(name.equals("line3dlayout")) {
				if(value != null) {
					// "behind" maps to 0, and any other non-null text to 1.
					if(value != null && value.trim().equalsIgnoreCase("behind")) {
						this.lineChart.setLine3DLayout(0);
					} else {
						this.lineChart.setLine3DLayout(1);
					}
				}
			}
			else if(name.equals("stackedon")) {
				this.lineChart.setStacked(value != null && value.equalsIgnoreCase("true"));
			}
			else if(name.equals("samplehighlighton")) {
				boolean[] b = parseBooleans(value);
				int seriesCount = this.lineChart.getSeriesCount();

				for(int i=0;i<seriesCount;i++) {
					if(b != null && b.length > 0) {
						// Flags repeat across series by modulo. Null or empty turns highlighting
						// off for every series.
						this.lineChart.setSampleHighlightOn(i, b[i%b.length]);
					} else {
						this.lineChart.setSampleHighlightOn(i, false);
					}
				}
			}
			else if(name.equals("samplehighlightstyle")) {
				// Each series keeps its current size while the style repeats by modulo; null gives
				// style 0 for all.
				int [] styles = parseSampleHighlightStyles(value);
				int seriesCount = this.lineChart.getSeriesCount();

				for(int i=0;i<seriesCount;i++) {
					int size = this.lineChart.getSampleHighlightSize(i);
					int style = 0;
					if(styles != null && styles.length > 0) {
						style = styles[i%styles.length]; 
					}

					this.lineChart.setSampleHighlight(i, style, size);
				}
			}
			else if(name.equals("samplehighlightsize")) {
				int seriesCount = this.lineChart.getSeriesCount();
				Double [] sizes = this.parseDoubles(value, this.valueDelimiter);

				for(int i=0;i<seriesCount;i++) {
					int style = this.lineChart.getSampleHighlightStyle(i);
					// Each series keeps its current style. The size repeats by modulo and defaults
					// to 6 when missing.
					int size = 6;
					if(sizes != null && sizes.length > 0 && sizes[i%sizes.length] != null) {
						size = sizes[i%sizes.length].intValue();
					}

					this.lineChart.setSampleHighlight(i, style, size);
				}
			}
			else if(name.equalsIgnoreCase("missingValuesInterpolated")) {
				this.lineChart.setMissingValuesInterpolated((value != null && value.trim().equalsIgnoreCase("true")));
			}
		}
		
		/**************************************************************************
		 * PIE CHART PROPERTIES
		 **************************************************************************/
		else if(chartType.equals("pie") && pieChart != null) {
			// Reached only for the pie type with a pie view bound.
			if(name.equals("angle")) {
				if(value != null && value.trim().length() > 0) {
					try {
						// Clamped to 10..80, so "5" gives 10 and "90" gives 80. Blank or
						// unparsable text gives 20.
						int angle = Math.min(80, Math.max(10, Integer.parseInt(value)));
						this.pieChart.setAngle(angle);
					} catch(NumberFormatException nfe) {
						System.out.println("Invalid angle: " + value);
						this.pieChart.setAngle(20);
					}
				} else {
					this.pieChart.setAngle(20);
				}
			} 
			else if(name.equals("startangle")) {
				if(value != null && value.trim().length() > 0) {
					Double [] startAngles = this.parseDoubles(value, this.valueDelimiter);
					// A single value always applies to all via -1, whatever the series count.
					// Several values go to indexes 0, 1 and so on, truncated to int. Blank text
					// gives 0 for all.
					if(startAngles.length == 1 && startAngles[0] != null) {
						this.pieChart.setStartAngle(-1, startAngles[0].intValue());
					} else {
						for(int i=0;i<startAngles.length;i++) {
							if(startAngles[i] != null) {
								this.pieChart.setStartAngle(i, startAngles[i].intValue());
							}
						}
					}
				} else {
					this.pieChart.setStartAngle(-1, 0);
				}
			}
			else if(name.equals("depth")) {
				if(value != null && value.trim().length() > 0) {
					try {
						// Clamped to 0..1. Blank or unparsable text gives 0.4.
						double depth = Math.min(1.0, Math.max(0.0, (new Float(value).floatValue())));
						this.pieChart.setDepth((float)depth);
					} catch(NumberFormatException nfe) {
						System.out.println("Invalid depth: " + value);
						this.pieChart.setDepth(0.4f);
					}
				} else {
					this.pieChart.setDepth(0.4f);
				}
			} 
			else if(name.equals("percentlabelson")) {
				this.pieChart.setPercentLabelsOn(value != null && value.equalsIgnoreCase("true"));
			}
			else if(name.equals("percentlabelstyle")) {
				// Starts at 3; inside, outside and pointing override it, and other words keep 3.
				this.pieChart.setPercentLabelStyle(3);
				if(value != null && value.trim().length() > 0) {
					if(value.trim().equalsIgnoreCase("inside")) {
						this.pieChart.setPercentLabelStyle(0);
					} else if(value.trim().equalsIgnoreCase("outside")) {
						this.pieChart.setPercentLabelStyle(1);
					} else if(value.trim().equalsIgnoreCase("pointing")) {
						this.pieChart.setPercentLabelStyle(5);
					}
				}
			} 
			else if(name.equals("pielabelson")) {
				this.pieChart.setPieLabelsOn(value != null && value.equalsIgnoreCase("true"));
			}
			else if (name.startsWith("insidelabelcolor")) {
				// The plain name passes slice -1; "insidelabelcolor_N" passes N. Only the first
				// color of the list is used.
				int slice = -1;
				try {
					
					// if string long enough request applies to a single slice
					if(name.length() > "insidelabelcolor_".length()) {
						slice = Integer.parseInt(name.substring("insidelabelcolor_".length()));
					}
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid index in insideLabelColor_N parameter: " + name);
				}    
				Color[] colors = this.parseColors(value);
				Color color = colors[0];
				
				this.pieChart.setInsideLabelColor(slice, color);
			}
			else if (name.startsWith("outsidelabelcolor")) {
				// Same slice rule as insidelabelcolor, for outside labels.
				int slice = -1;
				try {
					
					// if string long enough request applies to a single slice
					if(name.length() > "outsidelabelcolor_".length()) {
						slice = Integer.parseInt(name.substring("outsidelabelcolor_".length()));
					}
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid index in outsideLabelColor_N parameter: " + name);
				}    
				Color[] colors = this.parseColors(value);
				Color color = colors[0];
				
				this.pieChart.setOutsideLabelColor(slice, color);
			}
			else if (name.startsWith("pointinglabelcolor")) {
				int slice = -1;
				try {
					
					// if string long enough request applies to a single slice
					if(name.length() > "pointinglabelcolor".length()) {
						// Skips the underscore by adding 1 to the bare name's length, so
						// "pointinglabelcolor_4" gives slice 4.
						slice = Integer.parseInt(name.substring("pointinglabelcolor".length()+1));
					}
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid index in pointingLabelColor_N parameter: " + name);
				}    
				Color[] colors = this.parseColors(value);
				Color color = colors[0];
				
				this.pieChart.setPointingLabelColor(slice, color);
			}
			else if(name.equals("percentdecimalcount")) {
				if(value != null && value.trim().length() > 0) {
					try {
						// Blank or unparsable text gives 0.
						this.pieChart.setPercentDecimalCount(Integer.parseInt(value));
					} catch(NumberFormatException nfe) {
						System.out.println("Invalid percentDecimalCount: " + value);
						this.pieChart.setPercentDecimalCount(0);
					}
				} else {
					this.pieChart.setPercentDecimalCount(0);
				}
			}
			else if(name.equals("sliceseperatoron")) {
				// Matched on this spelling of the key; only "true" turns separators on.
				this.pieChart.setSliceSeparatorOn(value != null && value.equalsIgnoreCase("true"));
			}
			else if(name.equals("gradientsampleson")) {
				this.pieChart.setGradientSamplesOn(value != null && value.equalsIgnoreCase("true"));
			} 
			else if(name.equals("sliceseperatorcolor")) {
				if(value != null && value.length() > 0) {
					// Unreadable text passes null, the same as blank text.
					Color color = this.parseColor(value);
					this.pieChart.setSliceSeparatorColor(color);
				} else {
					this.pieChart.setSliceSeparatorColor(null);
				}
			}
			else if(name.equals("selectionstyle")) {
				// Only exact lowercase "circle" (1) and "detached" (2) are recognised; anything
				// else gives 0.
				int style = 0;
				
				if(value != null) {
					if(value.equals("circle")) {
						style = 1;
					} else if(value.equals("detached")) {
						style = 2;
					}
				}   
				this.pieChart.setSelectionStyle(style);
			}
			else if(name.equals("detacheddistance")) {
				// Set to 0.1 first, so unparsable text keeps 0.1. Negative values clamp to 0.
				this.pieChart.setDetachedDistance(.1);
				if(value != null && value.length() > 0) {
					try {
						double d = (new Double(value)).doubleValue();
						this.pieChart.setDetachedDistance(Math.max(0, d));
					} catch(NumberFormatException nfe) {
						System.out.println("Invalid detachDistance: " + value); 
					}
				}
			} 
			else if(name.startsWith("detachedslices")) {   
				// The plain name means slice 0; "detachedslices_N" means slice N.
				int slice = -1;    
				if(name.equals("detachedslices")) {
					slice = 0;
				}
				try {
					
					// if string long enough request applies to a single slice
					if(name.length() > "detachedslices_".length()) {
						slice = Integer.parseInt(name.substring("detachedslices_".length()));
					}
				} catch(NumberFormatException nfe) {
					System.out.println("Invalid index in detachedSlices_N parameter: " + name);
				}
				// The list is split with the value delimiter; each detached slice uses the
				// detached distance current at this call.
				Double [] d = this.parseDoubles(value, this.valueDelimiter);

				int seriesCount = this.pieChart.getSeriesCount();
				int sampleCount = this.pieChart.getSampleCount();

				// just one series, then the slice number should refer to the slice number
				if(seriesCount == 1) {

					// start out with all slices not detached
					for(int i=0;i<sampleCount;i++) {
						// With one series, the list holds slice indexes. Example: five slices and
						// "1,3" detach slices 1 and 3 and reset the other three to 0.
						this.pieChart.setDetachedAmount(0, i, 0); 
					}

					if(d != null) {
						double amount = this.pieChart.getDetachedDistance();
						for(int i=0;d != null && i < d.length;i++) {
							int s = d[i].intValue();
							if(s < sampleCount) {
								this.pieChart.setDetachedAmount(0, s, amount); 
							}
						}
					}
				} 

				// multiple series
				else { 
					// With several series, the name picks the slice and the list holds series
					// indexes. Example: "detachedslices_2" with "0" detaches slice 2 in series 0
					// only.
					if(slice < sampleCount) {
						// start out with all slices not detached
						for(int i=0;i<seriesCount;i++) {
							this.pieChart.setDetachedAmount(i, slice, 0); 
						}

						// now detach the slices listed
						if(d != null) {
							double amount = this.pieChart.getDetachedDistance();
							for(int i=0;d != null && i < d.length;i++) {
								int s = d[i].intValue();
								if(s < seriesCount) {
									this.pieChart.setDetachedAmount(s, slice, amount); 
								}
							}
						}
					}
				}
			}
			
			else if(name.equals("pierotationon")) {
				this.pieChart.setRotationOn(value != null && value.equalsIgnoreCase("true"));
			}
			
		}
	}
	
	

	/**********************************************************************************
	 * PROPERTY VALUE PARSING METHODS
	 **********************************************************************************/

	/**
	 * Applies an image property to the chart.
	 */
	protected void setImageProperty(String name, Image img) {

		// put property into property hashtable
		if(img != null) {
			// A non-null image is stored under its property name; the branches below then refer to
			// it by that name. A null image still clears the links.
			this.chart.setImage(name, img);
		}

		// set grid image
		if(name.equalsIgnoreCase("gridimage")) {
			if(img != null) {
				// The grid refers to the stored image by the key "gridimage".
				this.chart.setGridImage("gridimage");
			} else {
				this.chart.setGridImage(null);
			}
		}
		else if(name.startsWith("legendimage_")) {
			try {
				// Legend indexes are used as written, not minus one as range suffixes are.
				int index = Integer.parseInt(name.substring(name.indexOf("_") + 1));

				if(img != null) {
					this.chart.setLegendImage(index, name);
				} else {
					this.chart.setLegendImage(index, (String)null);
				}
			} catch(NumberFormatException nfe) {
				System.out.println("Invalid legend index: " + name);
			}
		}
		else if(name.startsWith("samplehighlightimage")) {    
			try {
				// the format of this property/value is
				// samplehighlightimage
				// samplehighlightimage_1 where 1 is the index of the sample
				// samplehighlightimage_1_0 where the first is the sample index, and the second is the series index

				if(name.equals("samplehighlightimage")) {
					// Position 21 is the length of "samplehighlightimage_". The plain name passes
					// -1, -1. "_3" gives sample 3 for every series, and "_3_1" gives sample 3,
					// series 1. These calls need a bound line view.
					this.lineChart.setSampleHighlightImage(-1, -1, name);
				}
				else if(name.indexOf('_', 21) == -1) {
					// second form, sample index only
					int sampleIndex = Integer.parseInt(name.substring(21));
					this.lineChart.setSampleHighlightImage(sampleIndex, -1, name);
				}
				else {   // third form, sample index followed by series index     
					int sampleIndex = Integer.parseInt(name.substring(21, name.indexOf('_', 21)));
					int seriesIndex = Integer.parseInt(name.substring(name.indexOf('_', 21) +1));            

					this.lineChart.setSampleHighlightImage(sampleIndex, seriesIndex, name);
				}
			} catch(NumberFormatException nfe) {
				System.out.println("Invalid index in insideLableColor_N parameter: " + name);
			}
		}  
	}

	/**
	 * Returns null for null text. Otherwise there is one entry per comma token, true only for
	 * "true" in any case. Example: "true, no" gives [true, false].
	 */
	protected boolean[] parseBooleans(String value) {

		boolean[] b = null;

		if(value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			b = new boolean[st.countTokens()];
			for(int i=0;i<b.length;i++) {
				b[i] = (st.nextToken().trim().equalsIgnoreCase("true"));
			}
		}
		return b;
	}

	/**
	 * Parses a String list of Sample Highlight Styles.
	 */
	protected int[] parseSampleHighlightStyles(String value) {

		// Maps circle, square and diamond names with _opaque and _filled variants to codes 0 to 8.
		// Example: "square,diamond_filled" gives [3, 8]. Unknown names print a message and use 0,
		// and null text returns null.
		int[] styles = null;

		if(value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			styles = new int[st.countTokens()];
			for(int i=0;i<styles.length;i++) {
				String s = st.nextToken().trim().toLowerCase();
				if(s.equals("circle")) {
					styles[i] = 0;
				}
				else if(s.equals("circle_opaque")) {
					styles[i] = 1;
				}
				else if(s.equals("circle_filled")) {
					styles[i] = 2;
				}
				else if(s.equals("square")) {
					styles[i] = 3;
				}
				else if(s.equals("square_opaque")) {
					styles[i] = 4;
				}
				else if(s.equals("square_filled")) {
					styles[i] = 5;
				}
				else if(s.equals("diamond")) {
					styles[i] = 6;
				}
				else if(s.equals("diamond_opaque")) {
					styles[i] = 7;
				}
				else if(s.equals("diamond_filled")) {
					styles[i] = 8;
				}
				else {           
					styles[i] = 0;                
					System.out.println("Invalid sampleHighlightStyle: " + s);
				}
			}
		}
		return styles;
	}

	protected String[] splitByLabelDelimiter(String value) {

		// Uses the label delimiter current at the call, which is why applyProperties settles
		// labeldelimiter before the general pass.
		return split(value, this.labelDelimiter);
	}

	protected String[] split(String value, String delimiter) {

		return Chart.split(value, delimiter);
	}

	/**
	 * Parses a String list of Colors.
	 */
	protected Color[] parseColors(String value) {

		Color [] colors = null;

		// The list is always split on commas, unlike the numeric lists, and each entry is trimmed
		// before parsing. Example: "red, #0000ff, bogus" gives red, blue and null.
		String[] ss = Chart.split(value, ",");

		if(ss != null) {
			colors = new Color[ss.length];

			for(int i=0;i<colors.length;i++) {
				if(ss[i] != null) {
					colors[i] = parseColor(ss[i].trim());
				}
			}
		}
		return colors;
	}

	static int parseFontStyle(String style) {
		// Case-insensitive and trimmed. BOLD + ITALIC combines the two style bits, and unknown
		// words give PLAIN.
		style = style.toLowerCase().trim();
		if(style.equals("bold")) {
			return Font.BOLD;
		}
		else if(style.equals("italic")) {
			return Font.ITALIC;
		}
		if(style.equals("bolditalic") || style.equals("italicbold")) {
			return Font.BOLD + Font.ITALIC;
		}
		else {
			return Font.PLAIN;
		}
	}


	/**
	 * Parses a String list of font properties.
	 */
	public Font parseFont(String value, String family, int style, int size) {

		// Text "family,style,size", where missing parts keep the given defaults. Example:
		// "Courier,bold,9" gives Courier bold 9, and "Courier" alone keeps the default style and
		// size. The family is not trimmed.
		StringTokenizer st = new StringTokenizer(value, ",");
		String fontFamily = family;
		// A negative default size clamps to 0. An unparsable size text gives 12 instead of the
		// default.
		int fontSize = Math.max(0, size);
		int fontStyle = style;

		if(st.hasMoreTokens()) {
			fontFamily = st.nextToken();
		}
		if(st.hasMoreTokens()) {
			fontStyle = parseFontStyle(st.nextToken());
		}
		if(st.hasMoreTokens()) {
			try {
				String sizeText = st.nextToken();
				fontSize = Integer.parseInt(sizeText.trim());
			} catch(NumberFormatException nfe) {
				fontSize = 12;
			}
		}
		return new Font(fontFamily, fontStyle, fontSize);
	}


	/**
	 * Used to parse color strings of the form ddd,ddd,ddd[,ddd] (rgb colors) or #ffffff[ff] (hex colors)
	 * or out of a list of available colors: 
	 * black, blue, cyan, darkGray, gray, green, lightGray, magenta, orange, pink, red, white, yellow.
	 */
	public static Color parseColor(String value) 
	{
		
		// never attempt to interpret null values
		if(value == null || value.length() == 0) {
			return null;
		}
		
		boolean colorsSupportAlphaChannel = false;
		
		// The fourth, alpha component is read only when java.version does not start with "1.1".
		if(!System.getProperty("java.version").startsWith("1.1")) {
			colorsSupportAlphaChannel = true;
		}

		if(value.indexOf(",") >= 0) {
			// Components split on commas or spaces: "255, 128, 0" gives (255,128,0). Fewer than
			// three parts, non-numbers or out-of-range parts throw, and the handler prints a
			// message and falls through to null.
			StringTokenizer st = new StringTokenizer(value, ", ");
			
			try {
				int r = Integer.parseInt(st.nextToken()); 
				int g = Integer.parseInt(st.nextToken()); 
				int b = Integer.parseInt(st.nextToken());
				if(colorsSupportAlphaChannel && st.hasMoreTokens()) {
					int alpha = Integer.parseInt(st.nextToken());
					return new Color(r, g, b, alpha);
				}
				
				return new Color(r, g, b);
			} catch(Exception e) {                          // invalid color format
				System.out.println("Invalid RGB color: " + value);
			}
		} 
		else if(value.startsWith("#")) {
			try {
				// "#rrggbb[aa]" in base 16: "#ff8000" gives (255,128,0), and "#ff800080" adds
				// alpha 128. Too-short text throws and ends as null.
				int r = Integer.parseInt(value.substring(1, 3), 16);
				int g = Integer.parseInt(value.substring(3, 5), 16);
				int b = Integer.parseInt(value.substring(5, 7), 16);
				if(colorsSupportAlphaChannel && value.length() >= 9) {
					int alpha = Integer.parseInt(value.substring(7, 9), 16);
					return new Color(r, g, b, alpha);
				}
				
				return new Color(r, g, b);
			} catch(Exception e) {                          // invalid color format
				System.out.println("Invalid hex color: " + value); 
			}
		}
		else {
			// Names are matched case-insensitively. "x" returns null without a message, and other
			// unknown names print one.
			String c = value.toLowerCase();
			if(c.equals("black")) {
				return Color.black;
			}
			else if(c.equals("blue")) {
				return Color.blue;
			}
			else if(c.equals("cyan")) {
				return Color.cyan;
			}
			else if(c.equals("darkgray")) {
				return Color.darkGray;
			}
			else if(c.equals("gray")) {
				return Color.gray;
			}
			else if(c.equals("green")) {
				return Color.green;
			}
			
			else if(c.equals("lightgray")) {
				return Color.lightGray;
			}
			else if(c.equals("magenta")) {
				return Color.magenta;
			}
			else if(c.equals("orange")) {
				return Color.orange;
			}
			else if(c.equals("pink")) {
				return Color.pink;
			}
			else if(c.equals("red")) {
				return Color.red;
			}
			else if(c.equals("white")) {
				return Color.white;
			}
			else if(c.equals("yellow")) {
				return Color.yellow;
			}
			else if(!c.equals("x")) {         // x means no color is specified
				System.out.println("Invalid color name: " + c);
			}
		}
		return null;
	}

	public String joinInts(int[] ints) {

		// Null gives an empty string. Example: [1,2,3] gives "1,2,3" with no trailing comma.
		if(ints == null) return "";

		StringBuffer sb = new StringBuffer(100);

		for(int i=0;i<ints.length;i++) {
			sb.append(ints[i]);
			if(i < ints.length - 1) sb.append(',');
		}
		return sb.toString();
	}

	/**
	 * Replaces sequences of characters that represent special characters.
	 */
	protected static String unescape(String s) {

		if(s == null) return null;

		char [] a = s.toCharArray();
		// Each escape shrinks the text, so an output buffer the size of the input always suffices;
		// index counts the characters written.
		char [] a2 = new char[a.length];

		int index = 0;

		for(int i=0;i<a.length;i++) {
			// A backslash followed by 'n' becomes a newline. Example: the four characters a, \, n,
			// b become a, newline, b.
			if(i < a.length - 1 && a[i] == '\\' && a[i+1] == 'n') {
				a2[index] = '\n';
				index++;
				i++;
			}
			else if(i < a.length - 5 && a[i] == '\\' && a[i+1] == 'u') {
				try {
					String unicode = s.substring(i+2, i+6);
					a2[index] = (char)Integer.parseInt(unicode, 16);
					index++;
					i += 5;
				} catch(NumberFormatException nfe) {
					a2[index] = a[i];
					index++;
				}
			}
			else {
				a2[index] = a[i];
				index++;
			}
		}
		return new String(a2, 0, index);
	}
	
	protected static Double[] parseDoubles(String value) {

		// Splits on commas.
		return parseDoubles(value, ",");
	}
	
	protected static Double[] parseDoubles(String value, String delimiter) {

		Double [] d = null;

		// Null from the split gives null. Entries the split left null stay null, and unparsable
		// ones become NaN rather than failing. Example: "1,x,3" gives [1.0, NaN, 3.0]; surrounding
		// spaces are tolerated by Double parsing.
		String[] ss = Chart.split(value, delimiter);

		if(ss != null) {
			d = new Double[ss.length];
			for(int i=0;i<ss.length;i++) {
				if(ss[i] != null) {
					try {
						d[i] = new Double(ss[i]);
					} catch(NumberFormatException nfe) {
						d[i] = new Double(Double.NaN);
					}
				}
			}
		}
		return d;
	}
	
}
