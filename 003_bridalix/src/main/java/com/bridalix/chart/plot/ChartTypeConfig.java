/*
 * Turns string properties keyed by lower-case names into setter calls on one of four chart kinds
 * chosen by the inherited chartType. Time line and spline charts are created here and mostly
 * handed back to the superclass, while a ChartCanvas plotter and a PieChart gauge are driven key
 * by key from a long prefix-matching dispatch. bindComponent has to run first, because setProperty
 * silently ignores every key until the matching component field is set, and attach dereferences
 * that field directly. applyProperties feeds a whole Hashtable through setProperty, pulling some
 * plotter keys forward and deferring others to the end so that the series count and axis settings
 * land in a fixed order.
 */
package com.bridalix.chart.plot;

import com.bridalix.chart.ChartApplet;
import com.bridalix.chart.ChartBase;
import com.bridalix.chart.ChartPropertySetter;
import com.bridalix.chart.SplineChart;
import com.bridalix.chart.TimeLineChart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Maps applet properties to the plotter, gauge, time line and spline chart types.
 */
public class ChartTypeConfig extends ChartPropertySetter {

    // Plotter properties that are applied after all the other properties.
    private String[] plotterPassthroughKeys = {"xrangestep", "yrangestep",
                                             "rangeadjusteron_right", "rangeadjusteron_bottom"};
    
    /**
     * The plotter component for chartType "plotter"; null until bindComponent adopts or creates
     * it, and every plotter key is dropped while it stays null.
     */
    protected ChartCanvas plotter;
    /**
     * The gauge component for chartType "gauge"; it is only ever taken from the component handed
     * to bindComponent, so a null component leaves it null and every gauge key is then ignored.
     */
    protected PieChart gauge;
    
    /**
     * Picks or builds the drawing component for the current chartType and returns it. For
     * "time_line" and "spline" a new chart is created and stored in both chart and lineChart, and
     * comp is ignored. For "plotter" comp is reused when non-null, otherwise a fresh ChartCanvas
     * is made. For "gauge" comp is cast directly, so a component of another class throws
     * ClassCastException. Any other chartType returns the inherited chart unchanged.
     */
    @Override
    public Component bindComponent(Component comp) {
        // chartType is compared with equals, so it must be set (non-null) before this method or
        // any other method here is called.
        if (chartType.equals("time_line")) {
            chart = lineChart = new TimeLineChart();
        }
		else if (chartType.equals("spline")) {
			chart = lineChart = new SplineChart();
		}
        else if (chartType.equals("plotter")) {
        	// Reusing the given canvas keeps whatever size and state it already has; properties
        	// applied later then modify that same instance.
        	if (comp != null)
            	plotter = (ChartCanvas) comp;
        	else
        		plotter = new ChartCanvas();
            return plotter;
        }
        else if (chartType.equals("gauge")) {
            // No fallback instance is created here, unlike the plotter branch, so the caller must
            // supply the PieChart.
            gauge = (PieChart) comp;
            return gauge;
        }
        
        return chart;
    }
    
    /**
     * Only the "plotter" type yields an overlay component; every other requested type gets null
     * back.
     */
    @Override
    protected ChartBase createOverlay(String type) {
    	if (type.equals("plotter"))
    		return new ChartCanvas();
    	else
		    return null;
    }
    
    /**
     * Registers the applet as item listener on the plotter or gauge. It must follow bindComponent,
     * because the field is dereferenced without a null check. Time line, spline and any other type
     * register nothing here.
     */
    @Override
    public void attach(ChartApplet app) { 
        if (chartType.equals("plotter")) {
            this.plotter.addItemListener(app);
        }
		else if (chartType.equals("gauge")) 
            this.gauge.addItemListener(app);
    }
    
    /**
     * Applies a table of lower-case keys to the bound chart. The table itself is changed: time
     * line keys are removed and samplecount is added, and the deferred plotter keys are removed,
     * so the caller should not expect it intact afterwards. A null table is ignored.
     */
    @Override
    public void applyProperties(Hashtable props) {        
        if (props == null)
            return;
	    // The eight time settings are pushed explicitly and then removed, so the superclass pass
	    // below never sees them. A missing key yields a null value; most of those handlers skip
	    // null, but autoTimeLabelsOn treats null as false.
	    if (chartType.equals("time_line")) {
		    setProperty("timeFormatInputLocale", (String) props.get("timeformatinputlocale"));
		    props.remove("timeformatinputlocale");
		    setProperty("timeFormatInput", (String) props.get("timeformatinput"));
		    props.remove("timeformatinput");
		    setProperty("timeFormatOutLocale", (String) props.get("timeformatoutlocale"));
		    props.remove("timeformatoutlocale");
		    setProperty("timeFormatOut", (String) props.get("timeformatout"));
		    props.remove("timeformatout");
		    setProperty("lowerTime", (String) props.get("lowertime"));
		    props.remove("lowertime");
		    setProperty("upperTime", (String) props.get("uppertime"));
		    props.remove("uppertime");
		    setProperty("timeScale", (String) props.get("timescale"));
		    props.remove("timescale");
		    setProperty("autoTimeLabelsOn", (String) props.get("autotimelabelson"));
		    props.remove("autotimelabelson");

		    // pre-set sampleCount
		    props.put("samplecount", chart.getSampleCount() + "");
		    // The superclass pass receives the table including the samplecount entry added just
		    // above, which is taken from the chart's current sample count.
		    super.applyProperties(props);
		    // defaultgridlineson is not removed, so it stays in the table handed to the
		    // superclass; this explicit call runs after that pass and so has the last word for
		    // this key.
		    setProperty("defaultGridLinesOn", (String) props.get("defaultgridlineson"));
	    }
	    else if (chartType.equals("plotter")) {
		    // Holds the deferred keys. Hashtable.remove returns the removed value, so each key is
		    // moved out of props in one step and is skipped by the main loop below.
		    Hashtable overlay = new Hashtable();
		    // Only keys actually present are moved, so an absent deferred key is never applied
		    // with a null value.
		    for (int i = 0 ; i < plotterPassthroughKeys.length ; i++) {
			    String key = plotterPassthroughKeys[i];
			    if (props.containsKey(key)) {
				    overlay.put(key, props.remove(key));
			    }
		    }

			// seriesCount and plotSortingOn are applied before the other properties.
		    if (props.containsKey("seriescount"))
			    setProperty("seriesCount", (String)props.get("seriescount"));
		    // plotsortingon branches on the series count, so it also runs before the unordered
		    // loop; it too is applied again in the loop.
		    if (props.containsKey("plotsortingon"))
			    setProperty("plotSortingOn", (String)props.get("plotsortingon"));
		    
		    // Hashtable enumeration order is not defined, so handlers in this loop must not depend
		    // on one another's order. Every value is cast to String, so a non-String value throws
		    // ClassCastException.
		    Enumeration keys = props.keys();
		    while (keys.hasMoreElements()) {
			    String key = (String) keys.nextElement();
			    setProperty(key, (String) props.get(key));
		    }

		    // and then the deferred properties:
		    keys = overlay.keys();
		    // Runs after everything else, so the axis adjuster settings are applied against the
		    // final ranges and series set above.
		    while (keys.hasMoreElements()) {
			    String key = (String) keys.nextElement();
			    setProperty(key, (String) overlay.get(key));
		    }
		    
	    }
	    else if (chartType.equals("spline"))
	    	super.applyProperties(props);
	    else if (chartType.equals("gauge")) {
		    // Gauge keys have no ordering constraints here; every entry, in Hashtable order, goes
		    // through setProperty.
		    Enumeration keys = props.keys();
		    while (keys.hasMoreElements()) {
			    String key = (String) keys.nextElement();
			    setProperty(key, (String) props.get(key));
		    }
	    }
    }

    /************************************************************
     * Maps an applet property to the chart property. The key is
     * matched in lower case.
     **********************************************************/

    @Override
    public void setProperty(String key, String value) {
        // For each of the four known chart types the call is a no-op until bindComponent has set
        // the matching field. A null key is also ignored. Any other chartType passes this guard
        // but matches no branch below, so nothing happens.
        boolean invalid = false;
        invalid |= chartType.equals("time_line") && chart == null;
		invalid |= chartType.equals("spline") && chart == null;
        invalid |= chartType.equals("plotter") && plotter == null;
        invalid |= chartType.equals("gauge") && gauge == null;
        if (key == null || invalid)
            return;

        // All dispatch below works on the lower-cased key. The time line branch compares with
        // equalsIgnoreCase against camel-case literals, while the plotter branch uses plain equals
        // and startsWith with lower-case literals. The lower-cased key is also what reaches the
        // superclass.
        String k = key.toLowerCase(); 
	    // Both chart and lineChart are assigned together in bindComponent, so the cast of chart to
	    // TimeLineChart holds whenever this branch is entered.
	    if (chartType.equals("time_line") && lineChart != null) {
		    if (k.equalsIgnoreCase("timeFormatInput")) {
			    // Blank or whitespace-only formats are skipped and the previous format stays in
			    // effect.
			    if (value != null && value.trim().length() > 0)
				    ((TimeLineChart) chart).setTimeFormatInput(value);
		    } else if (k.equalsIgnoreCase("timeFormatInputLocale")) {
			    // Only emptiness is checked for locale values, so a whitespace-only locale string
			    // is still passed on.
			    if (value != null && value.length() > 0)
			        ((TimeLineChart) chart).setTimeFormatInputLocale(value);
		    } else if (k.equalsIgnoreCase("timeFormatOut")) {
			    if (value != null && value.trim().length() > 0)
				    ((TimeLineChart) chart).setTimeFormatOut(value);
		    } else if (k.equalsIgnoreCase("timeFormatOutLocale")) {
			    if (value != null && value.length() > 0)
			        ((TimeLineChart) chart).setTimeFormatOutLocale(value);
			} else if (k.equalsIgnoreCase("lowerTime")) {
				if (value != null && value.trim().length() > 0)
					((TimeLineChart) chart).setLowerTime(value);
			} else if (k.equalsIgnoreCase("upperTime")) {
				if (value != null && value.trim().length() > 0)
					((TimeLineChart) chart).setUpperTime(value);
			} else if (k.equalsIgnoreCase("timeScale")) {
				// An empty or unparseable scale keeps the previous scale; parse failures are only
				// reported on standard output.
				if (value != null && value.trim().length() > 0) {
					try {
						// Double.valueOf accepts forms such as "2.5", "1e3" or "-0.5"; the value
						// is not range-checked before being handed to the chart.
						double val = Double.valueOf(value);
						((TimeLineChart) chart).setTimeScale(val);
					} catch (NumberFormatException nfe) {
						System.out.println("Invalid timeScale: " + value);
					}
				}
			} else if (k.equalsIgnoreCase("autoTimeLabelsOn")) {
				// Any value other than "true" in any letter case, including null or blank,
				// switches automatic time labels off.
				boolean val = false;
				if (value != null && value.trim().length() > 0)
					val = value.trim().equalsIgnoreCase("true");
				((TimeLineChart) chart).setAutoTimeLabelsOn(val);
			} else if (k.startsWith("timeplots")) {
			    // Plot data is applied only when a "|" appears after the first character, so a
			    // null value, a value without "|" or a value starting with "|" is ignored
			    // entirely.
			    if (value != null && value.indexOf("|") > 0) {
					int ix = -1;
				    if (k.equals("timeplots"))
					    ix = 0;
				    else {
					    try {
						    // "timeplots_" is ten characters, so "timeplots_2" gives index 2. If
						    // the suffix is not a number, ix stays -1 and setTimePlot is still
						    // called with -1.
						    ix = Integer.parseInt(k.substring(10)); // "timeplots_*", get index
					    } catch (NumberFormatException nfe) {
						    System.out.println("Invalid timePlot series index: " + k);
					    }
				    }					
					String[] pairs = split(value, ",");
					((TimeLineChart) chart).setTimePlot(ix, pairs);
				} 
		    } else if (k.equalsIgnoreCase("timeLabels")) {
			    // A null value is ignored; any other value, even empty, is split on commas and
			    // replaces the labels.
			    if (value != null) {
				    String[] labels = split(value, ",");
				    ((TimeLineChart) chart).setTimeLabels(labels);
			    }
		    } else if (k.equalsIgnoreCase("defaultGridLinesOn")) {
			    // Only a trimmed value beginning with lower-case "true" turns grid lines on, so
			    // "TRUE" turns them off while "true " or "trueX" turn them on.
			    boolean val = false;
			    if (value != null && value.trim().startsWith("true"))
				    val = true;
			    ((TimeLineChart) chart).setDefaultGridLinesOn(val);
		    } else
			    super.setProperty(k, value);
	    } else if (chartType.equals("plotter") && plotter != null) {
		    // Width and height are set separately: each keeps the other dimension from the current
		    // size. Unparseable input leaves the size unchanged.
		    if (k.equals("width")) {
                if (value != null && value.trim().length() > 0) {
                	int width = -1;
                	try {
                    width = Integer.parseInt(value.trim());
                    Dimension orgDim = plotter.getSize();
                    plotter.setSize(width, orgDim.height);
                	}
                	catch (NumberFormatException nfe) {
                		System.out.println("Invalid width: " + value);
                	}
                }
            } 
            else if (k.equals("height")) {
                // Mirrors the width handler, keeping the current width.
                if (value != null && value.trim().length() > 0) {
                	int height = -1;
                	try {
                    height = Integer.parseInt(value.trim());
                    Dimension orgDim = plotter.getSize();
                    plotter.setSize(orgDim.width, height);
                	}
                	catch (NumberFormatException nfe) {
                		System.out.println("Invalid height: " + value);
                	}
                }
            } 
            else if (k.equals("seriescount")) {
                // Counts below one are raised to one, so "0" or "-3" both give a single series; a
                // blank or null value also resets to one series.
                if (value != null && value.trim().length() > 0) {
                	try {
                		int count = Integer.parseInt(value.trim());
                		plotter.setSeriesCount(Math.max(1, count));
                	}
                	catch (NumberFormatException nfe) {
                		System.out.println("Invalid seriesCount: " + value);
                	}
                }
                else
                	plotter.setSeriesCount(1);
            }
            else if (k.equals("serieson")) {
                // Flags are applied cyclically over all series. With five series and "true,false"
                // the series become on, off, on, off, on. A null or empty parse result leaves
                // every series visible.
                boolean[] bools = parseBooleans(value);
                int seriesCount = plotter.getSeriesCount();
                for (int i =0 ; i < seriesCount ; i++) {
            		boolean on = true;
                	if (bools != null && bools.length > 0)
                		on = bools[i % bools.length];
                	plotter.setSeriesVisible(i, on);
                }
            }
            else if (k.equals("plotlabelson"))
                plotter.setBoxStyle(value != null && value.equalsIgnoreCase("true")); 
            else if (k.equals("plotlabelstyle")) {
        	    // The default 3 is set first, so any value other than the two recognised words
        	    // falls back to it: "floating" gives 4 and "below_and_floating" gives 5.
        	    plotter.setTickCount(3);
        	    if (value != null && value.trim().equalsIgnoreCase("floating"))
        		    plotter.setTickCount(4);
        	    else if (value != null && value.trim().equalsIgnoreCase("below_and_floating"))
        		    plotter.setTickCount(5);
            }
            else if (k.equals("plotlabelangle")) {
                // The key itself is the label id for the angle. A blank value resets the angle to
                // 0. The value is not trimmed before parsing, so surrounding spaces make the parse
                // fail and leave the angle unchanged.
                try {
                	if (value != null && value.trim().length() > 0) {
                		int angle = Integer.parseInt(value);
                		plotter.setLabelAngle(k, angle);
                	}
                	else
                		plotter.setLabelAngle(k, 0);
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid " + k +  ": " + value);
                }
            }
            else if (k.startsWith("plotlabels")) {
			    // plotlabelson and plotlabelstyle also start with "plotlabels", so they must be
			    // caught by the earlier branches; only the plain and indexed forms reach here.
			    int ix = -1;
			    if (k.equalsIgnoreCase("plotlabels"))
				    ix = 0;
			    else {
				    try {
					    // "plotlabels_" is eleven characters, so "plotlabels_1" gives index 1. A
					    // non-numeric suffix leaves -1, which is still passed to setPointLabels.
					    ix = Integer.parseInt(k.substring(11)); // "plotlabels_*", get index
				    } catch (NumberFormatException nfe) {
					    System.out.println("Invalid plots series index: " + k);
				    }
			    }					
			    if (value != null) {
				    String[] labels = split(value, ",");
				    // A null result from split ends the whole call, so no other setting from this
				    // key is applied.
				    if (labels == null)
					    return;
				    plotter.setPointLabels(ix, labels);
			    } 
            }			               
            else if (k.equals("autolabelspacingon"))
        	    plotter.setLegendEnabled(value != null && value.trim().equalsIgnoreCase("true"));              
            else if (k.equals("plotstyle")) {
                // Styles are assigned cyclically like serieson; with three series and a single
                // style 2 every series gets 2, and a null or empty parse result gives style 0
                // everywhere.
                int[] ints = parseSampleHighlightStyles(value);
                int seriesCount = plotter.getSeriesCount();
                for (int i =0 ; i < seriesCount ; i++) {
            		int style = 0;
                	if (ints != null && ints.length > 0)
                		style = ints[i % ints.length];
                	plotter.setSeriesStyle(i, style);
                }
            }
            else if (k.startsWith("plotsize")) {
                // This branch must stay ahead of the "plots" branch, which would otherwise swallow
                // every "plotsize" key.
                int ix = -1;
                // The plain key leaves ix at -1, which is passed on as the series index;
                // "plotsize_3" gives 3.
                if (k.startsWith("plotsize_")) {
                	String indexValue = k.substring(9);
                    if (indexValue != null) {
	                    try {
	                        ix = Integer.parseInt(indexValue);
	                    } catch (NumberFormatException nfe) {
	                        System.out.println("Invalid plotSize serie: " + k);
	                    }
                    }
                }
                // Only a parsed index below -1, for example from "plotsize_-5", skips the update;
                // -1 and every non-negative index pass.
                if (ix >= -1) {
                	// A single number sets one size for the series, while several numbers set one
                	// size per point.
                	String[] sizes = split(value, ",");
                	if (sizes.length == 1) {
                		// One size value for the given series:
	                	try {
	                		int size = Integer.parseInt(sizes[0]);
                		    plotter.setSeriesSize(ix, size);
	                    } catch (NumberFormatException nfe) {
	                        System.out.println("Invalid timePlot series index: " + k);
	                    }
	                }
	                else if (sizes.length > 1) {
	                	// An array of sizes:
	                	int[] sizeArray = new int[sizes.length];
	                	// Parsing stops at the first bad entry and the array is still applied:
	                	// "4,x,6" yields {4, 0, 0}, because the slots after the failure keep their
	                	// default 0.
	                	try {
	                		for (int i = 0 ; i < sizeArray.length ; i++)
	                			sizeArray[i] = Integer.parseInt(sizes[i]);
	                    } catch (NumberFormatException nfe) {
	                        System.out.println("Invalid plotSize : " + k + " " + value);
	                    }
	                	plotter.setPointSizes(ix, sizeArray);
	                }
                }
            }
            else if (k.equals("plotsortingon")) {
                // A lone flag with more than one series is applied with index -1; otherwise flags
                // go to series 0, 1, 2 in order, and series beyond the list are untouched. A blank
                // value passes false with index -1.
                if (value != null && value.trim().length() > 0) {
                	boolean[] values = parseBooleans(value);
                	if (values.length == 1 && plotter.getSeriesCount() > 1)
                		plotter.setSeriesLabelVisible(-1, values[0]);
                	else {
	                	for (int i = 0 ; i < values.length ; i++) 
	                		plotter.setSeriesLabelVisible(i, values[i]);
                	}
                }
                else
                	plotter.setSeriesLabelVisible(-1, false);
		    } 
            else if (k.startsWith("plots")) {
			    // This generic "plots" branch must come after plotsize, plotsortingon and
			    // plotstyle, which share the prefix. "plots_" is six characters, so "plots_2"
			    // gives index 2.
			    int ix = -1;
			    if (k.equalsIgnoreCase("plots"))
				    ix = 0;
			    else {
				    try {
					    ix = Integer.parseInt(k.substring(6)); // "plots_*", get index
				    } catch (NumberFormatException nfe) {
					    System.out.println("Invalid plots series index: " + k);
				    }
			    }					
				// Each comma-separated entry has the form x|y|size|label. For "1|2|5|A,3|4" the
				// points are {1,2} and {3,4}, sizes {5,0} and labels {"A", null}.
				if (value != null && value.indexOf("|") > 0) {
					String[] pairs = split(value, ",");
					if (pairs == null)
						return;
					// All three arrays have one slot per entry, so entries that fail to parse
					// still occupy a slot with zero coordinates.
					double[][] pts = new double[pairs.length][2];
					int[] sizes = new int[pairs.length];
					String[] labels = new String[pairs.length];
					boolean noLabels = true;
					for (int i = 0 ; i < pts.length ; i++) {
						// pair = x|y|size|label
						String[] vals = split(pairs[i], "|");
						// x and y share one try, so a bad x also leaves y at 0, while a bad y
						// keeps the already parsed x.
						try {
							if (vals.length > 0 && vals[0] != null)
								pts[i][0] = Double.valueOf(vals[0].trim());
							if (vals.length > 1 && vals[1] != null)
								pts[i][1] = Double.valueOf(vals[1].trim());
						} catch (NumberFormatException nfe) {
							System.out.println("Invalid plot: " + pairs[i]);
						}
						if (vals.length > 2 && vals[2] != null) {
							try {
								// A bad size is dropped silently and the point keeps size 0.
								sizes[i] = Integer.parseInt(vals[2].trim());
							} catch (NumberFormatException nfee) { }
						}

						if (vals.length > 3 && vals[3] != null) {
							labels[i] = new String(unescape(vals[3]));
							if (labels[i] != null && !labels[i].equals(""))
								noLabels = false;
						}
					}
					// Labels are sent only when at least one entry carried a non-empty label, so
					// unlabelled data leaves existing point labels in place.
					if (!noLabels)
					    plotter.setPointLabels(ix, labels);
					plotter.setSeriesDataSizes(ix, pts, sizes);			
				} 
				else {
					// A value without "|" after its first character, or a null value, clears the
					// series; this only happens for an index inside the current series count.
					if (ix >= 0 && ix < plotter.getSeriesCount()) {
					    plotter.setPointLabels(ix, new String[0]);
						plotter.setSeriesDataSizes(ix, new double[0][0], new int[0]);
					} 
				}
		    }
            else if (k.equals("linewidth")) {
                if (value != null && value.trim().length() > 0) {
                	// Widths are split on the inherited valueDelimiter and truncated to int, so
                	// "2.7" becomes 2. A single width with more than one series is applied with
                	// index -1; a blank value sets width 1 with index -1.
                	Double[] widths = parseDoubles(value, valueDelimiter);
                	if (widths.length == 1 && plotter.getSeriesCount() > 1) 
                		plotter.setSeriesWidth(-1, widths[0].intValue());
                	else {
	                	for (int i = 0 ; i < widths.length ; i++) 
	                		plotter.setSeriesWidth(i, widths[i].intValue());
                	}
                }
                else
                	plotter.setSeriesWidth(-1, 1);
            }
            else if (k.equals("connectedlineson")) {
                // Same single-versus-list rule as plotsortingon, here for setSeriesHighlighted; a
                // blank value passes false with index -1.
                if (value != null && value.trim().length() > 0) {
                	boolean[] values = parseBooleans(value);
                	if (values.length == 1 && plotter.getSeriesCount() > 1)
                		plotter.setSeriesHighlighted(-1, values[0]);
                	else {
	                	for (int i = 0 ; i < values.length ; i++) 
	                		plotter.setSeriesHighlighted(i, values[i]);
                	}
                }
                else
                	plotter.setSeriesHighlighted(-1, false);
            }            
            else if (k.equals("xaxison")) {
                // A null value leaves the axis as is; any non-null value other than "true" hides
                // it.
                if (value != null)
                	plotter.setXAxisVisible(value != null && value.trim().equalsIgnoreCase("true"));              
            }
            else if (k.equals("yaxison")) {
                if (value != null)
                	plotter.setYAxisVisible(value != null && value.trim().equalsIgnoreCase("true"));              
            }
            else if (k.equals("xaxiscolor")) {
                // parseColor's result is passed straight on, whatever it returns for an unreadable
                // color.
                if (value != null)
                    plotter.setXAxisColor(parseColor(value));              
            }
            else if (k.equals("yaxiscolor")) {
                if (value != null)
                    plotter.setYAxisColor(parseColor(value));              
            }
            else if (k.equals("xupperrange")) {
                // The four range bounds follow one pattern: blank is ignored, a bad number is
                // reported and the previous bound is kept, and the bounds are not checked against
                // each other.
                try {
                	if (value != null && value.trim().length() > 0) {
                		double xMax = new Double(value.trim()).doubleValue();
                		plotter.setXMax(xMax);
                	}
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid range: " + value);
                }
            } 
            else if (k.equals("xlowerrange")) {
                try {
                	if (value != null && value.trim().length() > 0) {
                		double xMin = new Double(value.trim()).doubleValue();
                		plotter.setXMin(xMin);
                	}
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid range: " + value);
                }
            } 
            else if (k.equals("yupperrange")) {
                try {
                	if (value != null && value.trim().length() > 0) {
                		double yMax = new Double(value.trim()).doubleValue();
                		plotter.setYMax(yMax);
                	}
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid range: " + value);
                }
            } 
            else if (k.equals("ylowerrange")) {
                try {
                	if (value != null && value.trim().length() > 0) {
                		double yMin = new Double(value.trim()).doubleValue();
                		plotter.setYMin(yMin);
                	}
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid range: " + value);
                }
            }
            else if (k.equals("xrangeinterval")) {
                // The tick interval is passed as parsed, with no check for zero or negative steps.
                try {
                	if (value != null && value.trim().length() > 0) {
                		double xStep = new Double(value.trim()).doubleValue();
                		plotter.setXStep(xStep);
                	}
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid XRangeInterval: " + value);
                }
            }
            else if (k.equals("yrangeinterval")) {
                try {
                	if (value != null && value.trim().length() > 0) {
                		double yStep = new Double(value.trim()).doubleValue();
                		plotter.setYStep(yStep);
                	}
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid YRangeInterval: " + value);
                }
            }
            else if (k.equals("xrangedecimalcount")) {
            	// "auto" in any letter case maps to -1; otherwise a trimmed integer is used, and a
            	// bad number only prints a message.
            	if (value.equalsIgnoreCase("auto")) {
            		plotter.setXDecimals(-1);
            	} else {
		            try {
		            	if (value != null && value.trim().length() > 0) {
		            		int dec = Integer.parseInt(value.trim());
		            		plotter.setXDecimals(dec);
		            	}
		            } catch (NumberFormatException nfe) {
		                System.out.println("Invalid " + k +  ": " + value);
		            }
            	}
          }
            else if (k.equals("yrangedecimalcount")) {
            	// Same "auto"-to--1 rule as the x axis.
            	if (value.equalsIgnoreCase("auto")) {
            		plotter.setYDecimals(-1);
            	} else {
		            try {
		            	if (value != null && value.trim().length() > 0) {
		            		int dec = Integer.parseInt(value.trim());
		            		plotter.setYDecimals(dec);
		            	}
		            } catch (NumberFormatException nfe) {
		                System.out.println("Invalid " + k +  ": " + value);
		            }
            	}
          	}
            else if (k.equals("rangeon")) {
                // All four sides are switched off first, then only the listed ones are switched
                // back on. The side indices are left 0, right 1, top 2, bottom 3, so "left,bottom"
                // enables 0 and 3. Tokens are case-sensitive and unknown words are ignored.
                plotter.setGridVisible(2, false);
                plotter.setGridVisible(0, false);
                plotter.setGridVisible(3, false);
                plotter.setGridVisible(1, false);
                if (value != null && value.trim().length() > 0) {
                    StringTokenizer st = new StringTokenizer(value.trim(), ",");
                    while (st.hasMoreTokens()) {
                        String v = ((String)st.nextElement()).trim();
                        if (v.equals("top"))
                            plotter.setGridVisible(2, true);
                        else if (v.equals("left"))
                            plotter.setGridVisible(0, true);
                        else if (v.equals("bottom"))
                            plotter.setGridVisible(3, true);
                        else if (v.equals("right"))
                            plotter.setGridVisible(1, true);
                    }
                }
            }
            else if (k.equals("rangecolor")) {
                // Colors are positional in the order top, left, bottom, right, matching indices 2,
                // 0, 3, 1. With only two colors, top and left change and bottom and right keep
                // their colors.
                if (value != null && value.trim().length() > 0) {
                    StringTokenizer st = new StringTokenizer(value.trim(), ",");
                    Color clr = null;
                    if (st.hasMoreTokens()) {
                        clr = parseColor(((String)st.nextElement()).trim());
                        plotter.setAxisColor(2, clr);
                    }
                    if (st.hasMoreTokens()) {
                        clr = parseColor(((String)st.nextElement()).trim());
                        plotter.setAxisColor(0, clr);
                    }
                    if (st.hasMoreTokens()) {
                        clr = parseColor(((String)st.nextElement()).trim());
                        plotter.setAxisColor(3, clr);
                    }
                    if (st.hasMoreTokens()) {
                        clr = parseColor(((String)st.nextElement()).trim());
                        plotter.setAxisColor(1, clr);
                    }
                }
            }
            else if (k.startsWith("rangeaxislabel_")) {
                // The whole key, such as "rangeaxislabel_left", serves as the label id, and the
                // unescaped value is stored under it.
                plotter.setRangeLabelValue(k, unescape(value));
            }            
            else if (k.startsWith("rangeaxislabelangle_")) {
                // The whole key is the angle id; blank resets to 0, and the value is not trimmed
                // before parsing.
                try {
                	if (value != null && value.trim().length() > 0) {
                		int angle = Integer.parseInt(value);
                		plotter.setLabelAngle(k, angle);
                	}
                	else
                		plotter.setLabelAngle(k, 0);
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid " + k +  ": " + value);
                }
            }            
            else if (k.equals("xvaluelineson")) {
                // null leaves the grid as is; any other value than "true" hides it.
                if (value != null) {
                    boolean v = value.trim().equalsIgnoreCase("true");
                    plotter.setXGridVisible(v);
                }
            }
            else if (k.equals("yvaluelineson")) {
                if (value != null) {
                    boolean v = value.trim().equalsIgnoreCase("true");
                    plotter.setYGridVisible(v);
                }
            }
            else if (k.equals("xvaluelinescolor")) {
                // The x value-line color goes to setGridColor, while the y value-line color below
                // goes to setAxisLineColor.
                if (value != null) 
                    plotter.setGridColor(parseColor(value));
            }
            else if (k.equals("yvaluelinescolor")) {
                // This color is also read back as the default color of target value lines.
                if (value != null) 
                    plotter.setAxisLineColor(parseColor(value));
            }
            else if (k.equals("gridlines")) {
                // Existing vertical grid lines are cleared first, so a null or unparseable value
                // leaves none.
                plotter.setVerticalGridLines((double[]) null);
                if (value != null) {
                    Double[] xgrids = parseDoubles(value);
                    if (xgrids != null) {
	                    // Null entries from parseDoubles are left as 0.0 in the resulting array.
	                    double[] grids = new double[xgrids.length];
	                    for (int i = 0 ; i < xgrids.length ; i++)
	                    	if (xgrids[i] != null)
	                    		grids[i] = xgrids[i].doubleValue();
	                    plotter.setVerticalGridLines(grids);
                    }
                }
            }
            else if (k.equals("gridlinescolor")) {
            	// Reset to no color first; only the first of the parsed colors is used.
            	plotter.setVerticalGridColor((Color) null);
                if (value != null && value.trim().length() > 0) {
                    Color[] c = parseColors(value);
                    if (c != null && c.length > 0 && c[0] != null)
                    	plotter.setVerticalGridColor(c[0]);
                }                
            }
            else if (k.equals("gridlinecolors")) {
                // Array version of the above gridlinescolor
                if (value != null && value.trim().length() > 0) {
                	// The whole parsed color array is handed over, one color per grid line.
                	plotter.setVerticalGridColors(parseColors(value));
                }
                else  
                	plotter.setVerticalGridColors((Color[]) null);				                        
            }
            else if (k.equals("xmaxvaluelinecount")) {
                // A null value changes nothing, but a blank value fails to parse and only prints a
                // message.
                try {
                    if (value != null)
                        plotter.setXGridCount(Integer.parseInt(value.trim()));
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid " + k +  ": " + value);
                }
            }
            else if (k.equals("ymaxvaluelinecount")) {
                try {
                    if (value != null) 
                        plotter.setYGridCount(Integer.parseInt(value.trim()));
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid " + k +  ": " + value);
                }
            }
            else if (k.equals("xrangelabels")) {
                // value|label|color|visible
                String[] labels = split(value, ",");
                // Each comma-separated entry has the form value|label|color|visible and needs at
                // least value and label, for example "10|Ten|red|true". A bad number skips only
                // that entry.
                for (int i = 0 ; i < labels.length ; i++) {
                    String[] vals = split(labels[i], "|");
                    if (vals.length > 1) {
                        try {
                        	double xVal = Double.valueOf(vals[0]).doubleValue();
                            if (vals.length > 1 && vals[1] != null)
                                plotter.setXLabel(xVal, unescape(vals[1]));
                            if (vals.length > 2 && vals[2] != null)
                                plotter.setXLabelColor(xVal, parseColor(vals[2]));
                            if (vals.length > 3 && vals[3] != null)
                                plotter.setXLabelVisible(xVal, vals[3].trim().equalsIgnoreCase("true"));
                        } catch (NumberFormatException nfe) {
                            System.out.println("Invalid XRangeLabels value: " + labels[i]);
                        }
                    }
                }
            }
            else if (k.equals("xrangelabelangle")) {
                // Same angle rule as plotlabelangle, keyed by "xrangelabelangle".
                try {
                	if (value != null && value.trim().length() > 0) {
                		int angle = Integer.parseInt(value);
                		plotter.setLabelAngle(k, angle);
                	}
                	else
                		plotter.setLabelAngle(k, 0);
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid XRangeLabelAngle: " + value);
                }
            }
            else if (k.startsWith("targetvalueline")) {
            	// Clean up any previous targetvalueline of the same id:
            	if (targetLines.containsKey(k)) {
            		// targetLines maps each key to the label it drew, so a re-sent key first
            		// removes its old line by resetting that label with value 0.0, null color and
            		// style 0.
            		String label = (String) targetLines.remove(k);
            		plotter.setRangeLabel(label, 0.0, (Color) null, 0);
            	}
            	if (value != null && value.length() > 0) {
				    // Tokens split on labelDelimiter are read in order: label, value, color, draw
				    // style. Missing tokens keep their defaults.
				    StringTokenizer strtok = new StringTokenizer(value, labelDelimiter );
				    String label = null;
				    if (strtok.hasMoreElements())
					    label = unescape((String)strtok.nextElement());
				    double value2 = 0.0;				
				    if (strtok.hasMoreElements()) {				
                		try {
						    String valueStr = (String)strtok.nextElement();
						    value2 = new Double(valueStr.trim()).doubleValue(); 
                		} catch (NumberFormatException nfe) {
                		    System.out.println("Invalid targetValueLine value: " + value);
                        }	
				    }
				    // The default color is the current y value-line color; an unparseable color
				    // token also falls back to it.
				    Color color = plotter.getAxisLineColor(); // default color
				    if (strtok.hasMoreElements()) {
				        String clrStr = ((String)strtok.nextElement()).trim();
				        color = parseColor(clrStr);// could be null
						if (color == null) color = plotter.getAxisLineColor();
				    }
				    // "label" gives 1, "value" gives 2, and any other token gives 3.
				    int drawStyle = 3; // default, draw label and value
				    if (strtok.hasMoreElements()) {
				        String str = ((String)strtok.nextElement()).trim();
			            if (str.equals("label")) 
			                drawStyle = 1;
				        else if (str.equals("value")) 
			                drawStyle = 2;
				        else // both is default
			                drawStyle = 3;
				    }
				    // Without a label token nothing new is drawn, even though the old line for
				    // this key was already removed.
				    if (label != null) {
				        targetLines.put(k, label);
					    plotter.setRangeLabel(label, value2, color, drawStyle);
				    }
				}
            }
            else if (k.equals("targetlabelsposition")) {
                // Only the four side words are accepted, and the value is lower-cased but not
                // trimmed, so " right" is reported as invalid. Right or top give mode 1, left or
                // bottom give mode 0.
                if (value != null && value.trim().length() > 0) {
                    String s = value.toLowerCase();
                	if (s.equals("right") || s.equals("top")) 
                		plotter.setThousandsMode(1);
                	else if (s.equals("left") || s.equals("bottom")) 
                		plotter.setThousandsMode(0);
                	else System.out.println("Invalid targetLabelsPosition: " + s);
                }
            }             
            else if (k.equals("foreground")) {
				// Blank or unparseable colors fall back to black.
				if (value != null && value.trim().length() > 0) {
					Color clr = parseColor(value);
					if (clr != null)
						plotter.setForeground(clr);
					else
                        plotter.setForeground(Color.black);
				}
				else
                    plotter.setForeground(Color.black);
            }            
            else if (k.equals("background")) {
				// The value is "color|second color". A bad first color gives the default light
				// background, a bad second one clears the second color, and a missing second part
				// leaves the second color unchanged. A blank value resets both.
				if (value != null && value.trim().length() > 0) {
				    StringTokenizer strtok = new StringTokenizer(value.trim(), "|");
					if (strtok.hasMoreTokens()) {
					    String bColor = (String)strtok.nextElement();
					    Color clr = parseColor(bColor);
						if (clr != null)
							plotter.setBackground(clr);
						else
                            plotter.setBackground(new Color(231, 221, 231));
					}
					if (strtok.hasMoreTokens()) {
					    String bgColor = (String)strtok.nextElement();
					    Color clr = parseColor(bgColor);
						if (clr != null)
                            plotter.setSecondBackgroundColor(clr);
						else
                            plotter.setSecondBackgroundColor(null);
					}
				}
				else {
					plotter.setBackground(new Color(231, 221, 231));
                    plotter.setSecondBackgroundColor(null);
				}
            }          
            else if (k.equals("chartforeground")) {
				// Blank or unparseable colors fall back to a medium gray.
				if (value != null && value.trim().length() > 0) {
					Color clr = parseColor(value);
					if (clr != null)
                        plotter.setForegroundColorValue(clr);
					else
                        plotter.setForegroundColorValue(new Color(96, 96, 96));
				}
				else
					plotter.setForegroundColorValue(new Color(96, 96, 96));
            }            
            else if (k.equals("chartbackground")) {
				// Same two-part form as background: the first color sets the chart background with
				// white as fallback, the second sets the plot background or clears it.
				if (value != null && value.trim().length() > 0) {
				    StringTokenizer strtok = new StringTokenizer(value.trim(), "|");
					if (strtok.hasMoreTokens()) {
					    String bColor = (String)strtok.nextElement();
					    Color clr = parseColor(bColor);
						if (clr != null)
                            plotter.setBackgroundColorValue(clr);
						else
                            plotter.setBackgroundColorValue(Color.white);
					}
					if (strtok.hasMoreTokens()) {
					    String bgColor = (String)strtok.nextElement();
					    Color clr = parseColor(bgColor);
						if (clr != null)
                            plotter.setPlotBackgroundColor(clr);
						else
                            plotter.setPlotBackgroundColor(null);
					}
				}
				else {
                    plotter.setBackgroundColorValue(Color.white);
                    plotter.setPlotBackgroundColor(null);
				}
            }       
            else if (k.equals("rangeadjusteron_right")) {
            	// Right and bottom use side indices 1 and 3, matching rangeon; these keys are the
            	// deferred ones that applyProperties applies last.
            	if (value != null && value.trim().length() > 0)
				    plotter.setAxisFixed(1, value.trim().equalsIgnoreCase("true"));
            }
            else if (k.equals("rangeadjusteron_bottom")) {
            	if (value != null && value.trim().length() > 0)
				    plotter.setAxisFixed(3, value.trim().equalsIgnoreCase("true"));
            }
            else if (k.equals("zoomon")) 
                plotter.setFocusableFlag(value != null && value.trim().equalsIgnoreCase("true")); 
            else if (k.equals("legendon")) 
                plotter.setLegendOn(value != null && value.trim().equalsIgnoreCase("true")); 
            else if (k.equals("legendposition")) {
                // Reset to right (1) first, so an unknown word is reported but leaves the legend
                // on the right. Sides map as left 0, right 1, top 2, bottom 3.
                plotter.setLegendPosition(1);
                if (value != null && value.trim().length() > 0) {
                    String s = value.toLowerCase();
                    if (s.equals("right")) 
                        plotter.setLegendPosition(1); 
                    else if (s.equals("top")) 
                        plotter.setLegendPosition(2); 
                    else if (s.equals("bottom")) 
                        plotter.setLegendPosition(3); 
                    else if (s.equals("left")) 
                        plotter.setLegendPosition(0);
                    else System.out.println("Invalid legendPosition: " + s);
                }
            } 
            else if (k.equals("legendcolumns")) {
				// A blank value leaves the column count unchanged.
				if (value != null && value.trim().length() > 0) {
					try {
						int count = Integer.parseInt(value.trim());
						plotter.setLegendColumns(count);
					} catch (NumberFormatException nfe) {
						System.out.println("Invalid legendColumns: " + value);
					}
				}            	
            }            
            else if (k.equals("legendlabels")) {
                // Labels are cleared first, so a blank value removes them. The value is unescaped
                // and then split on labelDelimiter.
                plotter.setLegendLabels((String[]) null);
                if (value != null && value.trim().length() > 0) {
                	String[] names = split(unescape(value), labelDelimiter);
                	if (names.length > 1) {
                		// Several names:
                	    plotter.setLegendLabels(names);
                	}
            	    else if (names.length == 1 && names[0] != null) {
			            // Special case for the default series labels
				        if (names[0].trim().equalsIgnoreCase("serieslabels"))
					        plotter.setLegendLabels(plotter.getSeriesNames());
				        else
                    	    plotter.setLegendLabels(names);
            	    }
                }
            } 
            else if (k.equals("seriescolors")) {
                // A blank value passes null to clear the series colors.
                if (value != null && value.trim().length() > 0) {
                	Color[] colors = parseColors(value);
                	plotter.setSeriesColors(colors);
                }
                else
                	plotter.setSeriesColors(null);
            }
            else if (k.equals("legendcolors")) {
                if (value != null && value.trim().length() > 0) {
                	Color[] colors = parseColors(value);
                	plotter.setLegendColors(colors);
                }
                else
                	plotter.setLegendColors((Color[]) null);
            }
            else if (k.startsWith("xvaluelabelson")) {
                // The plain key applies to all series with index -1. "xvaluelabelson_" is fifteen
                // characters, so "xvaluelabelson_2" targets series 2; indices outside the series
                // count are ignored silently.
                if (k.equals("xvaluelabelson")) 
                	plotter.setValueLabelsXAt(-1, (value != null && value.trim().equalsIgnoreCase("true"))); 
                else if (k.startsWith("xvaluelabelson_")) {
	                try {
	                    int ix = Integer.parseInt(k.substring(15)); // xvaluelabelson_*, get index
	                    if (ix >= 0 && ix < plotter.getSeriesCount()) 
	    					plotter.setValueLabelsXAt(ix, (value != null && value.trim().equalsIgnoreCase("true"))); 
	                } catch (NumberFormatException nfe) {
	                    System.out.println("Invalid " + k + " " + value);
	                }
	            }
	        } 
            else if (k.startsWith("yvaluelabelson")) {
                // Same layout as the x variant: plain key for all series, indexed keys only within
                // the current series count.
                if (k.equals("yvaluelabelson")) 
                	plotter.setValueLabelsYAt(-1, (value != null && value.trim().equalsIgnoreCase("true"))); 
                else if (k.startsWith("yvaluelabelson_")) {
	                try {
	                    int ix = Integer.parseInt(k.substring(15)); // yvaluelabelson_*, get index
	                    if (ix >= 0 && ix < plotter.getSeriesCount()) 
	    					plotter.setValueLabelsYAt(ix, (value != null && value.trim().equalsIgnoreCase("true"))); 
	                } catch (NumberFormatException nfe) {
	                    System.out.println("Invalid " + k + " " + value);
	                }
	            }
	        } 
            else if (k.startsWith("xvaluelabelprefix")) {
                // The four prefix and postfix keys all store the unescaped value under the whole
                // key as id.
                plotter.setRangeLabelValue(k, unescape(value));
	        } 
            else if (k.startsWith("xvaluelabelpostfix")) {
                plotter.setRangeLabelValue(k, unescape(value));
	        } 
            else if (k.startsWith("yvaluelabelprefix")) {
                plotter.setRangeLabelValue(k, unescape(value));
	        } 
            else if (k.startsWith("yvaluelabelpostfix")) {
                plotter.setRangeLabelValue(k, unescape(value));
	        } 
            else if (k.startsWith("xvaluedecimalcount")) {
            	// Series are numbered from zero, -1 applies to all series.
				int ix = -1;
	            // The plain key sets all series with -1; the indexed key uses the text after
	            // "xvaluedecimalcount_", which is nineteen characters. A blank value sets 0
	            // decimals and "auto" sets -1.
	            try {
		            if (k.equals("xvaluedecimalcount")) {
						if (value != null && value.trim().length() > 0) {
							// "auto" is passed on as -1
							if (value.equalsIgnoreCase("auto"))
								plotter.setValueDecimalsX(-1, -1);
							else {
								int dec = Integer.parseInt(value.trim());
								plotter.setValueDecimalsX(-1, dec);
							}
						} 
		            	else 
		            		plotter.setValueDecimalsX(-1, 0);
		        	} 
		            else if (k.startsWith("xvaluedecimalcount_")) {
	                    ix = Integer.parseInt(k.substring(19)); // xvaluedecimalcount_*, get index
	                    // An out-of-range index is ignored silently, with no message.
	                    if (ix >= 0 && ix < plotter.getSeriesCount()) { 
						    if (value != null && value.trim().length() > 0) {
								// "auto" is passed on as -1
								if (value.equalsIgnoreCase("auto"))
									plotter.setValueDecimalsX(ix, -1);
								else {
									int dec = Integer.parseInt(value.trim());
									plotter.setValueDecimalsX(ix, dec);
								}
						    } 
							else 
								plotter.setValueDecimalsX(ix, 0);
		                }
	                }
	            } catch (NumberFormatException nfe) {
	                System.out.println("Invalid " + k + " " + value);
	            }
	        }
            else if (k.startsWith("yvaluedecimalcount")) {
            	// Series are numbered from zero, -1 applies to all series.
				int ix = -1;
	            // Same rules as the x decimal count: plain key for all series, indexed key only
	            // within the series count, blank gives 0, "auto" gives -1.
	            try {
		            if (k.equals("yvaluedecimalcount")) {
						if (value != null && value.trim().length() > 0) {
							// "auto" is passed on as -1
							if (value.equalsIgnoreCase("auto"))
								plotter.setValueDecimalsY(-1, -1);
							else {
								int dec = Integer.parseInt(value.trim());
								plotter.setValueDecimalsY(-1, dec);
							}
						} 
						else 
							plotter.setValueDecimalsY(-1, 0);
		        	} 
		            else if (k.startsWith("yvaluedecimalcount_")) {
	                    ix = Integer.parseInt(k.substring(19)); // yvaluedecimalcount_*, get index
	                    if (ix >= 0 && ix < plotter.getSeriesCount()) { 
						    if (value != null && value.trim().length() > 0) {
								// "auto" is passed on as -1
								if (value.equalsIgnoreCase("auto"))
									plotter.setValueDecimalsY(ix, -1);
								else {
									int dec = Integer.parseInt(value.trim());
									plotter.setValueDecimalsY(ix, dec);
								}
						    } 
							else 
								plotter.setValueDecimalsY(ix, 0);
		                }
	                }
	            } catch (NumberFormatException nfe) {
	                System.out.println("Invalid " + k + " " + value);
	            }
	        }	
            else if (k.equals("valuelabelstyle")) {
        	    // Reset to 0 first; "over" gives 1, "under" 2, "floating" 4, and any other word
        	    // keeps 0.
        	    plotter.setValueLabelStyle(0);
        	    if (value != null && value.trim().length() > 0) {
        		    if (value.trim().equalsIgnoreCase("over"))
        			    plotter.setValueLabelStyle(1);
        		    else if (value.trim().equalsIgnoreCase("under"))
        			    plotter.setValueLabelStyle(2);
        		    else if (value.trim().equalsIgnoreCase("floating"))
        			    plotter.setValueLabelStyle(4);
        	    }
            }
            else if (k.equals("serieslabels")) {
                // The value is unescaped and then split on commas into one name per series.
                plotter.setSeriesNames(split(unescape(value), ","));
		    }
            else if (k.equals("serieslabelson")) {
        	    plotter.setSeriesSelectable(value != null && value.trim().equalsIgnoreCase("true")); 
            }
            else if (k.equals("serieslabelstyle")) {
        	    // Reset to 0 first, then "over", "under" and "floating" map to 1, 2 and 4 as for
        	    // value labels.
        	    plotter.setLegendSize(0);
        	    if (value != null && value.trim().length() > 0) {
        		    if (value.trim().equalsIgnoreCase("over"))
        			    plotter.setLegendSize(1);
        		    else if (value.trim().equalsIgnoreCase("under"))
        			    plotter.setLegendSize(2);
        		    else if (value.trim().equalsIgnoreCase("floating"))
        			    plotter.setLegendSize(4);
        	    }
            }
            else if (k.equals("serieslabelcolors")) {
                // Colors are assigned by series index and missing ones become null: with three
                // series and two colors the third series gets null.
                Color[] colors = parseColors(value);
            	int seriesCount = plotter.getSeriesCount();
            	for (int i = 0 ; i < seriesCount ; i++) {
            		if (colors != null && i < colors.length)
            	        plotter.setSeriesLegendColor(i, colors[i]);
            		else
            	        plotter.setSeriesLegendColor(i, (Color) null);
            	}
            }
            else if (k.startsWith("serieslabelfont")) {
            	// Note: The id of the label is given by the custom property name:
				if (value != null && value.trim().length() > 0) {
					// The whole key is the font id. This branch must stay ahead of the generic
					// "font" suffix branch; blank gives an 11-point plain Arial.
					Font f = parseFont(value, "Arial", Font.PLAIN, 11);
                    plotter.setNamedFont(k, f);
				}
				else  
                    plotter.setNamedFont(k, new Font("Arial", Font.PLAIN, 11));
            }
            else if (k.equals("floatingonlegendoff")) 
                plotter.setFloatingLabelsOn(value == null || !value.trim().equalsIgnoreCase("true")); 
            else if (k.equals("charttitle") || k.equals("title")) {
                // The title flag follows whether a non-empty value was given, so an empty title
                // also clears it.
                plotter.setTitle(unescape(value));
			    plotter.setTitleBold(value != null && value.length() > 0);
            } 
            else if (k.equals("titlefont")) {
                if (value != null && value.trim().length() > 0) {
                    // Stored under the fixed id "titleFont"; blank gives a 14-point bold Dialog
                    // font.
                    Font f = parseFont(value, "Dialog", Font.BOLD, 14);
                    plotter.setNamedFont("titleFont", f);
                }
                else
                    plotter.setNamedFont("titleFont", new Font("Dialog", Font.BOLD, 14));
            }
            else if (k.equals("font")) {
                if (value != null && value.trim().length() > 0) {
                    Font f = parseFont(value, "Arial", Font.PLAIN, 11);
                    // Blank resets the plotter's own font to an 11-point plain Arial.
                    plotter.setFont(f);
                }
                else
                    plotter.setFont(new Font("Arial", Font.PLAIN, 11));
            }
            else if (k.endsWith("font"))  // other named fonts
                if (value != null && value.trim().length() > 0) {
                    // Catches every key ending in "font" not taken above; unlike the named
                    // branches, a blank value passes null instead of a default font.
                    Font f = parseFont(value, "Arial", Font.PLAIN, 11);
                    plotter.setNamedFont(k, f);
                }
                else
                    plotter.setNamedFont(k, (Font) null);            
            else if (k.equals("graphinsets")) {
		    	// Insets are positional top, left, bottom, right, with -1 for missing ones: "5,10"
		    	// gives (5, 10, -1, -1). One bad number drops the whole setting. A blank value
		    	// passes -1 for all four.
		    	if (value != null && value.trim().length() > 0) {
				    StringTokenizer strtok = new StringTokenizer(value.trim(), ",");
					int top = -1;
                    int left = -1;
                    int bottom = -1;
                    int right = -1;
					try {
    					if (strtok.hasMoreTokens())
    						top = Integer.parseInt(((String)strtok.nextElement()).trim());
    					if (strtok.hasMoreTokens())
                            left = Integer.parseInt(((String)strtok.nextElement()).trim());
    					if (strtok.hasMoreTokens())
                            bottom = Integer.parseInt(((String)strtok.nextElement()).trim());
    					if (strtok.hasMoreTokens())
                            right = Integer.parseInt(((String)strtok.nextElement()).trim());
                        plotter.setInsets(top, left, bottom, right);
	                } catch (NumberFormatException nfe) {
	                    System.out.println("Invalid graphinsets: " + value);
	                }
		    	}
		    	else
		    		plotter.setInsets(-1, -1, -1, -1);
		    }
            else if (k.equals("gridadjustmenton")) {
                // All four sides are cleared first, using indices top 2, right 1, bottom 3, left
                // 0; "true" then enables every side, otherwise only the listed sides.
                plotter.setInsetSet(2, false);
                plotter.setInsetSet(1, false);
                plotter.setInsetSet(3, false);
                plotter.setInsetSet(0, false);
                if (value != null && value.trim().length() > 0) {
                    if (value.trim().equalsIgnoreCase("true")) {
                        plotter.setInsetSet(2, true);
                        plotter.setInsetSet(1, true);
                        plotter.setInsetSet(3, true);
                        plotter.setInsetSet(0, true);
                    } else {
                        StringTokenizer strtok = new StringTokenizer(value, ",");
                        while (strtok.hasMoreTokens()) {
                            String s = strtok.nextToken().trim();
                            if (s.equalsIgnoreCase("top"))
                                plotter.setInsetSet(2, true);
                            else if (s.equalsIgnoreCase("right"))
                                plotter.setInsetSet(1, true);
                            else if (s.equalsIgnoreCase("bottom"))
                                plotter.setInsetSet(3, true);
                            else if (s.equalsIgnoreCase("left"))
                                plotter.setInsetSet(0, true);
                        }
                    }
                }
		    }           
		    else if (k.equalsIgnoreCase("locale")) {
				// Accept both language only, or language and country code
                if (value != null && value.length() > 0) {
			        // Language and country may be separated by comma or space. "de,ch" gives
			        // language DE with country CH, a lone "fr" reuses the language as country, and
			        // "xx,eu" adds the "EURO" variant; Locale itself lower-cases the language
			        // code.
			        StringTokenizer strtok = new StringTokenizer(value, ", ");
			        String lang = strtok.nextToken();
                    String country = lang;
			        if (strtok.hasMoreElements())
			            country = strtok.nextToken();
                    if (plotter != null) {
					    if (country.equalsIgnoreCase("eu"))
                            plotter.setLocale(new Locale(lang.toUpperCase(), lang.toUpperCase(), "EURO"));
			            else
                            plotter.setLocale(new Locale(lang.toUpperCase(), country.toUpperCase()));
                    }
                }
                else {
                    // A null or empty value clears the locale.
                    if (plotter != null)
                        plotter.setLocale(null);
                }
		    } 
		    else if (k.equalsIgnoreCase("thousandsDelimiter")) {
		        // The key is matched case-insensitively and the raw value, even null, is passed on
		        // untrimmed.
		        plotter.setThousandsSeparator(value);
				if (k.equalsIgnoreCase("thousandsDelimeter"))
					System.out.println("thousandsDelimeter is deprecated, use thousandsDelimiter instead");
		    } 
		    else if (k.startsWith("url")) {
                // The whole key is the clickable id; a blank value removes that entry.
                if (value != null && value.trim().length() > 0) 
                	plotter.putClickable(k, value);
                else 
                    plotter.removeClickable(k);
		    } 
		    else if (k.startsWith("label_")) { // label_*
            	// Clean up old labels of the same id:
            	if (labelKeys.containsKey(k)) 
            		// Remove old custom label:
            		plotter.setCustomLabel(k, null, 0, 0);
			    // Tokens split on labelDelimiter are text, x, y, width, height. A coordinate
			    // without a "." is read as an integer cell position, one with "." as a data value:
			    // "3" and "7" give cell (3,7), "3.0" and "7.5" give value (3.0,7.5), while "3" and
			    // "7.5" fill neither pair and are reported as invalid.
			    if (value != null && value.length() > 0) {
				    StringTokenizer strtok = new StringTokenizer(value, labelDelimiter);
				    String label = null;
				    if (strtok.hasMoreElements())
					    label = unescape((String)strtok.nextElement());
				    int ix = -1;
                    double x = -1;
				    if (strtok.hasMoreElements()) {				
                		try {
						    String valueStr = (String)strtok.nextElement();
                            if (valueStr.indexOf('.') == -1)
                                ix = new Integer(valueStr.trim()).intValue();
                            else 
                                x = new Double(valueStr.trim()).doubleValue();
                		} catch (NumberFormatException nfe) {
                		    System.out.println("Invalid " + k + " value: " + value);
                        }	
				    }
				    int iy = -1;
                    double y = -1;
				    if (strtok.hasMoreElements()) {
                		try {
						    String valueStr = (String)strtok.nextElement();
                            if (valueStr.indexOf('.') == -1)
                                iy = new Integer(valueStr.trim()).intValue();
                            else 
                                y = new Double(valueStr.trim()).doubleValue();
                		} catch (NumberFormatException nfe) {
                		    System.out.println("Invalid " + k + " value: " + value);
                        }	
				    }
                    // Width and height default to -1, and both must be present for a sized label;
                    // note that height is passed before width.
                    int labelWidth = -1;
				    if (strtok.hasMoreElements()) {				
                		try {
						    String val = (String)strtok.nextElement();
                            labelWidth = new Integer(val.trim()).intValue();
                		} catch (NumberFormatException nfe) {
                		    System.out.println("Invalid " + k + " value: " + value);
                        }	
				    }
                    int labelHeight = -1;
				    if (strtok.hasMoreElements()) {				
                		try {
						    String val = (String)strtok.nextElement();
                            labelHeight = new Integer(val.trim()).intValue();
                		} catch (NumberFormatException nfe) {
                		    System.out.println("Invalid " + k + " value: " + value);
                        }	
				    }
				    if (label != null) {
					    // labelKeys records the key even when no position turns out valid, so a
					    // later call for the same key first clears its label.
					    labelKeys.put(k, k);
                        if (labelWidth > -1 && labelHeight > -1) {
						    if (ix != -1 && iy != -1) 
						        plotter.setCustomLabelSized(k, label, ix, iy, labelHeight, labelWidth);
                            else if (x != -1 && y != -1)
                                plotter.setCustomLabelSizedValue(k, label, x, y, labelHeight, labelWidth);
                            else
                                System.out.println("Invalid " + k + " value: " + value);
                        }
                        else if (ix != -1 && iy != -1) 
						    plotter.setCustomLabel(k, label, ix, iy);
                        else if (x != -1 && y != -1)
                            plotter.setCustomLabelValue(k, label, x, y);
                        else
                            System.out.println("Invalid " + k + " value: " + value);
                    }
			    }
		    } 
		    else if (k.startsWith("labelposition_")) {
			    if (value != null && value.length() > 0) {
				    // The text after the first underscore is re-attached to "label", so
				    // "labelposition_3" moves the label created by "label_3". The same
				    // integer-or-value rule as label_ applies.
				    String labelKey = "label" + k.substring(k.indexOf("_")); // labelposition_*, get *
				    StringTokenizer strtok = new StringTokenizer(value, labelDelimiter);
				    int ix = -1;
                    double x = -1;
				    if (strtok.hasMoreElements()) {				
                		try {
						    String valueStr = (String)strtok.nextElement();
                            if (valueStr.indexOf('.') == -1)
                                ix = new Integer(valueStr.trim()).intValue();
                            else 
                                x = new Double(valueStr.trim()).doubleValue();
                		} catch (NumberFormatException nfe) {
                		    System.out.println("Invalid " + k + " value: " + value);
                        }	
				    }
				    int iy = -1;
                    double y = -1;
				    if (strtok.hasMoreElements()) {
                		try {
						    String valueStr = (String)strtok.nextElement();
                            if (valueStr.indexOf('.') == -1)
                                iy = new Integer(valueStr.trim()).intValue();
                            else 
                                y = new Double(valueStr.trim()).doubleValue();
                		} catch (NumberFormatException nfe) {
                		    System.out.println("Invalid " + k + " value: " + value);
                        }	
				    }
				    if (ix != -1 && iy != -1) 
						plotter.setCustomLabelPosition(labelKey, ix, iy);
                    else if (x != -1 && y != -1)
                        plotter.setCustomLabelPositionValue(labelKey, x, y);
                    else
                        System.out.println("Invalid " + k + " value: " + value);
			    }
		    } 
		    else if (k.startsWith("labelurl_")) {
				// As above, "labelurl_a" becomes "label_a". labelUrls tracks which labels carry a
				// URL, so a stale URL is cleared with null before a new one is set.
				String labelKey = "label" + k.substring(k.indexOf("_"));
				// Make sure any old URL is removed from the ChartCanvas instance:
			    if (labelUrls.containsKey(labelKey)) {
		            labelUrls.remove(labelKey);
                    plotter.setLabelUrl(labelKey, null);
			    }  
			    if (value != null && value.length() > 0) {
		            labelUrls.put(labelKey, value);
                    plotter.setLabelUrl(labelKey, value);
			    }	   
		    } 
		    else if (k.startsWith("labelurltarget_")) {
				// Targets are only stored in labelUrlTargets here, not pushed to the plotter; a
				// blank value removes the entry.
				String label_key = "label" + k.substring(k.indexOf("_"));
			    if (value != null && value.trim().length() > 0) {
		            labelUrlTargets.put(label_key, value);
			    }	   
				// Default applies if none defined 
		        else if (k.equals("labelurltarget")) {
		            labelUrlTargets.put("urltarget", "_self");
			    } 
		        else 
		            labelUrlTargets.remove(label_key);
		    }		   
            else if (k.startsWith("labelangle_")) {
                // Angle for label_*
				String labelKey = "label" + k.substring(k.indexOf("_"));
                try {
                    // The angle is trimmed and parsed; a bad number is reported and the label
                    // keeps its angle.
                    int angle = Integer.parseInt(value.trim());
                    plotter.setLabelAngle(labelKey, angle);
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid custom label angle: " + value);
                }
		    }	
            else if (k.startsWith("labelfont_")) {
				String labelKey = "label" + k.substring(k.indexOf("_"));
                if (value != null && value.trim().length() > 0) {
                    // Blank gives an 11-point plain Dialog font for that label.
                    Font f = parseFont(value, "Dialog", Font.PLAIN, 11);
                    plotter.setNamedFont(labelKey, f);
                }
                else
                    plotter.setNamedFont(labelKey, new Font("Dialog", Font.PLAIN, 11));
		    } 	
            else if (k.startsWith("labelcolor_")) {
				String labelKey = "label" + k.substring(k.indexOf("_"));
                // The parsed color is passed even when parseColor cannot read it.
                plotter.setLabelColor(labelKey, parseColor(value));
		    }
            else if (k.equalsIgnoreCase("antialias")) {
                plotter.setAntialias(value != null && value.trim().equalsIgnoreCase("true"));
            }
            else if (k.startsWith("overlay")) {
				// Overlay keys are rejected with a message only; nothing on the plotter changes.
				System.out.println("Overlays are not allowed for the PlotterChart");
            }
        } 
        else if (chartType.equals("gauge") && gauge != null) {
            // Index for array properties
        	int ix = 0;
        	// Every gauge key containing "_" has the text after its first underscore parsed as
        	// index ix: "pointer_2" gives 2. A bad suffix is reported and ix stays 0. Keys without
        	// "_" use index 0.
        	if (k.indexOf("_") != -1) { // indexed properties, zero is default (first)
        		try {
	        		ix = Integer.parseInt(k.substring(k.indexOf("_") + 1));
                } catch (NumberFormatException nfe) {
                 	System.out.println("Invalid index: " + k);
                }
        	}	            
            // Same width and height rules as the plotter: each keeps the other dimension and bad
            // numbers leave the size unchanged.
            if (k.equals("width")) {
                if (value != null && value.trim().length() > 0) {
               	    int width = -1;
               	    try {
                        width = Integer.parseInt(value.trim());
                        Dimension orgDim = gauge.getSize();
                        gauge.setSize(width, orgDim.height);
               	    }
               	    catch (NumberFormatException nfe) {
               		System.out.println("Invalid width: " + value);
               	    }
                }
            } 
            else if (k.equals("height")) {
                if (value != null && value.trim().length() > 0) {
               	    int height = -1;
               	    try {
                        height = Integer.parseInt(value.trim());
                        Dimension orgDim = gauge.getSize();
                        gauge.setSize(orgDim.width, height);
               	    }
               	    catch (NumberFormatException nfe) {
               		System.out.println("Invalid height: " + value);
               	    }
                }
            }                            
            else if (k.equals("startangle")) {
                // Start and end angles are taken as integers without range checks; blank is
                // ignored.
                if (value != null && value.trim().length() > 0) {
               	    try {
                        int angle = Integer.parseInt(value.trim());
                        gauge.setStartAngle(angle);
               	    }
               	    catch (NumberFormatException nfe) {
               		System.out.println("Invalid start angle: " + value);
               	    }
                }
            } 
            else if (k.equals("endangle")) {
                if (value != null && value.trim().length() > 0) {
               	    try {
                        int angle = Integer.parseInt(value.trim());
                        gauge.setEndAngle(angle);
               	    }
               	    catch (NumberFormatException nfe) {
               		System.out.println("Invalid end angle: " + value);
               	    }
                }
            } 
            else if (k.equals("rangestartangle")) {
                // The range angles go to the override setters, separate from the plain start and
                // end angles.
                if (value != null && value.trim().length() > 0) {
               	    try {
                        int angle = Integer.parseInt(value.trim());
                        gauge.setStartAngleOverride(angle);
               	    }
               	    catch (NumberFormatException nfe) {
               		System.out.println("Invalid range start angle: " + value);
               	    }
                }
            } 
            else if (k.equals("rangeendangle")) {
                if (value != null && value.trim().length() > 0) {
               	    try {
                        int angle = Integer.parseInt(value.trim());
                        gauge.setEndAngleOverride(angle);
               	    }
               	    catch (NumberFormatException nfe) {
               		System.out.println("Invalid range end angle: " + value);
               	    }
                }
            } 
            else if (k.equals("charttitle") || k.equals("title")) {
                // The show-title flag follows whether the value is non-empty.
                gauge.setTitle(unescape(value));
				gauge.setShowTitle(value != null && value.length() > 0);
            } 
            else if (k.endsWith("font"))  // range label etc.
                if (value != null && value.trim().length() > 0) {
                    // Placed early, so every gauge key ending in "font" is handled here; blank
                    // passes null.
                    Font f = parseFont(value, "Arial", Font.PLAIN, 11);
                    gauge.setNamedFont(k, f);
                }
                else
                    gauge.setNamedFont(k, (Font) null);
			else if (k.startsWith("rangelabelprefix")) {
				// Prefix and postfix keys are forwarded to the gauge's own setProperty with the
				// whole key and the unescaped value.
				gauge.setProperty(k, unescape(value));
			}                        
			else if (k.startsWith("rangelabelpostfix")) {
				gauge.setProperty(k, unescape(value));
			}                        
			else if (k.equals("rangehighlight"))  {
                if (value != null && value.trim().length() > 0) {
                    Color clr = parseColor(value);
                    // A blank value leaves the highlight color unchanged.
                    gauge.setShadowColor(clr);
                }
            }            
            else if (k.startsWith("rangelabelson")) {
                // Unlike the plotter, the plain key targets index 0 rather than all entries.
                // "rangelabelson_" is fourteen characters, so "rangelabelson_1" targets 1.
                if (k.equals("rangelabelson")) 
                	gauge.setShowValues(0, (value != null && value.trim().equalsIgnoreCase("true"))); 
                else if (k.startsWith("rangelabelson_")) {
	                try {
	                    int index = Integer.parseInt(k.substring(14)); // rangelabelson_*, get index
	    				gauge.setShowValues(index, (value != null && value.trim().equalsIgnoreCase("true"))); 
	                } catch (NumberFormatException nfe) {
	                    System.out.println("Invalid " + k + " " + value);
	                }
	            }
	        }
            else if (k.startsWith("floatinglabelson")) {
				// Any key starting with "floatinglabelson" sets the same single flag; the suffix
				// is not used.
				gauge.setInteractive(value != null && value.trim().equalsIgnoreCase("true"));
            }
            else if (k.startsWith("rangelabelcolor")) {
                // The color is parsed before the key is checked. The plain key targets index 0;
                // "rangelabelcolor_" is sixteen characters, so "rangelabelcolor_2" targets 2.
                Color color = parseColor(value);
                if (k.equals("rangelabelcolor"))
            		gauge.setLabelColor(0, color);
                else if (k.startsWith("rangelabelcolor_")) {
	                try {
	                    int i = Integer.parseInt(k.substring(16)); // rangelabelcolor_*, get index
            		    gauge.setLabelColor(i, color);
	                } catch (NumberFormatException nfe) {
	                    System.out.println("Invalid " + k + " " + value);
	                }
                }
            }
            else if (k.equalsIgnoreCase("floatinglabelcolor")) {
            	gauge.setRangeLabelColor(parseColor(value));
            }
            else if (k.startsWith("rangelabelstyle")) {
        	    // "inside", "outside" and "border" give 0, 1 and 2; other words leave the mode
        	    // unchanged.
        	    if (value != null && value.trim().length() > 0) {
            		if (value.trim().equalsIgnoreCase("inside"))
                        gauge.setLabelMode(0);
            		else if (value.trim().equalsIgnoreCase("outside"))
                        gauge.setLabelMode(1);
            		else if (value.trim().equalsIgnoreCase("border"))
                        gauge.setLabelMode(2);
        	    }
            }
            else if (k.startsWith("rangetickstyle")) {
        	    // "round" 0, "thick" 1, "thin" 2, "diamond" 3; other words leave the marker
        	    // unchanged.
        	    if (value != null && value.trim().length() > 0) {
            		if (value.trim().equalsIgnoreCase("round"))
                        gauge.setMarkerType(0);
            		else if (value.trim().equalsIgnoreCase("diamond"))
                        gauge.setMarkerType(3);
            		else if (value.trim().equalsIgnoreCase("thin"))
                        gauge.setMarkerType(2);
            		else if (value.trim().equalsIgnoreCase("thick"))
                        gauge.setMarkerType(1);
        	    }
            }
            else if (k.equals("rangeticksize")) {
        	    if (value != null && value.trim().length() > 0) {
            		try {
            		    gauge.setTickSize(Integer.parseInt(value.trim()));
	                } catch (NumberFormatException nfe) {
	                    System.out.println("Invalid range tick size: " + value);
	                }
        	    }
            }
            else if (k.startsWith("rangecolor")) {
                // Must stay ahead of the generic "range" branch. The plain key targets index 0 and
                // "rangecolor_1" targets 1.
                Color color = parseColor(value);
                if (k.equals("rangecolor"))
    				gauge.setTickColor(0, color);
                else if (k.startsWith("rangecolor_")) {
	                try {
	                    int i = Integer.parseInt(k.substring(11)); // rangecolor_*, get index
    				    gauge.setTickColor(i, color);
	                } catch (NumberFormatException nfe) {
	                    System.out.println("Invalid " + k + " " + value);
	                }
	            }
            }
            else if (k.startsWith("rangedecimalcount")) {
            	// Uses ix from the shared suffix parse: "auto" gives -1, while a blank or bad
            	// number sets 0 decimals.
            	if (value.equalsIgnoreCase("auto")) {
            		gauge.setDecimalDigits(ix, -1);
            	} else {
		            try {
		            	if (value != null && value.trim().length() > 0) {
		            		int lvc = Integer.parseInt(value.trim());
				    		gauge.setDecimalDigits(ix, lvc);
		            	} else
		            		gauge.setDecimalDigits(ix, 0);
		            } catch (NumberFormatException nfe) {
		                System.out.println("Invalid " + k +  ": " + value);
		            	gauge.setDecimalDigits(ix, 0);
		            }
            	}
            }
            else if (k.startsWith("rangeinterval")) {
            	// These three prefixes must be tested in this order, since "range" would also
            	// match "rangeinterval"; the value is trimmed and parsed, and a bad number is only
            	// reported.
            	try {
                    gauge.setStepSize(new Double(value.trim()).doubleValue());
	            } catch (NumberFormatException nfe) {
	                System.out.println("Invalid rangeInterval: " + value);
	            }
            }
            else if (k.startsWith("lowerrange")) {
            	try {
                    gauge.setMinValue(new Double(value.trim()).doubleValue());
	            } catch (NumberFormatException nfe) {
	                System.out.println("Invalid lower range: " + value);
	            }
            }
            else if (k.startsWith("range")) {
            	// Any remaining key beginning with "range" that no earlier branch took sets the
            	// maximum, for example "range" with "100" gives a maximum of 100.
            	try {
                    gauge.setMaxValue(new Double(value.trim()).doubleValue());
	            } catch (NumberFormatException nfe) {
	                System.out.println("Invalid range: " + value);
	            }
            }
            else if (k.startsWith("pointersize")) {
		    	// The value is "size,color": the first token scales pointer ix, and a second
		    	// token, if present, colors it. "pointersize_1" with "1.5" scales pointer 1 by
		    	// 1.5.
		    	StringTokenizer st = new StringTokenizer(value.trim(), ",");
				if (st.hasMoreTokens()) {
					try {
				    	float size = new Float(st.nextToken().trim()).floatValue();
				    	System.out.println(ix + " " + size);
				        gauge.setPointerScale(ix, size);
					} catch (NumberFormatException nfe) {
				    	System.out.println("Invalid pointer size: " + value);
					}
				}
		    	if (st.hasMoreTokens()) {
                    Color color = parseColor(((String)st.nextElement()).trim());
            		gauge.setPointerColor(ix, color);
			    }
		    }
            else if (k.startsWith("pointerlabelson")) {
					// Must precede both "pointerlabels" and the generic "pointer" branch, which
					// share its prefix.
					gauge.setUseCustomLabels(value != null && value.trim().equalsIgnoreCase("true"));
            }
            else if (k.equalsIgnoreCase("pointerlabels")) {
        	    // Cleared first, so a blank value removes the labels; otherwise the unescaped
        	    // value is split on labelDelimiter.
        	    gauge.setPointerLabels(null);
        	    if (value != null && value.trim().length() > 0) {
            		String[] labels = split(unescape(value), labelDelimiter);
            		gauge.setPointerLabels(labels);
        	    }
            }
            else if (k.startsWith("pointer")) {
		    	// Generic pointer keys carry a value followed by an optional color token:
		    	// "pointer_0" with "42.5" sets pointer 0 to 42.5.
		    	StringTokenizer st = new StringTokenizer(value.trim(), ",");
				if (st.hasMoreTokens()) {
					try {
    		            double value2 = new Double(st.nextToken().trim()).doubleValue();
				        gauge.setValue(ix, value2);
					} catch (NumberFormatException nfe) {
				    	System.out.println("Invalid pointer value: " + value);
					}
				}
		    	if (st.hasMoreTokens()) {
                    Color color = parseColor(((String)st.nextElement()).trim());
            		gauge.setPointerColor(ix, color);
			    }
		    }
            else if (k.startsWith("sectorhighlight")) {
		    	// The value is "start,end,color". A band is set only when both numbers are present
		    	// and parse; the color, when given as the third token, is applied to band ix.
		    	StringTokenizer st = new StringTokenizer(value.trim(), ",");
				if (st.hasMoreTokens()) {
					try {
			            double arcStart = new Double(st.nextToken().trim()).doubleValue();
			            if (st.hasMoreTokens()) {
			        	    double arcEnd = new Double(st.nextToken().trim()).doubleValue();
					        gauge.setArcBand(ix, arcStart, arcEnd);
                        }
				    } catch (NumberFormatException nfe) {
				        System.out.println("Invalid angles: " + value);
					}
                }
		    	if (st.hasMoreTokens()) {
                    Color clr = parseColor(((String)st.nextElement()).trim());
            		gauge.setBandColor(ix, clr);
			    }
		    }
            else if (k.startsWith("border")) {
		    	// The value is "width,color,color"; the second color is optional and passed as
		    	// null when missing.
		    	StringTokenizer st = new StringTokenizer(value.trim(), ",");
				if (st.hasMoreTokens()) {
					try {
				        gauge.setBorderWidth(ix, new Integer(st.nextToken().trim()).intValue());
				    } catch (NumberFormatException nfe) {
				        System.out.println("Invalid pointer value: " + value);
					}
                }
		    	if (st.hasMoreTokens()) {
                    Color arc1 = parseColor(((String)st.nextElement()).trim());
                    Color arc2 = null;
                    if (st.hasMoreTokens())
                        arc2 = parseColor(((String)st.nextElement()).trim());
                    gauge.setFillColors(ix, arc1, arc2);
			    }
		    }
            else if (k.startsWith("edgecolor")) {
		    	// A blank value leaves the separator color unchanged.
		    	if (value != null && value.trim().length() > 0) {
                    Color arc = parseColor(value);
                    gauge.setSeparatorColor(arc);
		    	}
		    }
            else if (k.equals("foreground")) {
				// Blank or unparseable colors fall back to black, as for the plotter.
				if (value != null && value.trim().length() > 0) {
					Color clr = parseColor(value);
					if (clr != null)
						gauge.setForeground(clr);
					else
                        gauge.setForeground(Color.black);
				}
				else
                    gauge.setForeground(Color.black);
            }            
            else if (k.equals("background")) {
				// Same "color|second color" form as the plotter, with the second color feeding the
				// gauge gradient.
				if (value != null && value.trim().length() > 0) {
				    StringTokenizer strtok = new StringTokenizer(value.trim(), "|");
					if (strtok.hasMoreTokens()) {
					    String bColor = (String)strtok.nextElement();
					    Color clr = parseColor(bColor);
						if (clr != null)
 						    gauge.setBackground(clr);
						else
                            gauge.setBackground(new Color(231, 221, 231));
					}
					if (strtok.hasMoreTokens()) {
					    String bgColor = (String)strtok.nextElement();
					    Color clr = parseColor(bgColor);
						if (clr != null)
                            gauge.setGradientColor(clr);
						else
                            gauge.setGradientColor(null);
					}
				}
				else {
					gauge.setBackground(new Color(231, 221, 231));
                    gauge.setGradientColor(null);
				}
            }          
            else if (k.equals("chartforeground")) {
				// Unlike the plotter's gray, the fallback here is black.
				if (value != null && value.trim().length() > 0) {
					Color clr = parseColor(value);
					if (clr != null)
                        gauge.setDefaultColor(clr);
					else
                        gauge.setDefaultColor(Color.black);
				}
				else
					gauge.setDefaultColor(Color.black);
            }            
            else if (k.equals("chartbackground")) {
				// The first color fills the gauge interior with white as fallback; the second sets
				// or clears the interior gradient.
				if (value != null && value.trim().length() > 0) {
				    StringTokenizer strtok = new StringTokenizer(value.trim(), "|");
					if (strtok.hasMoreTokens()) {
					    String bColor = (String)strtok.nextElement();
					    Color clr = parseColor(bColor);
						if (clr != null)
                            gauge.setInnerColor(clr);
						else
                            gauge.setInnerColor(Color.white);
					}
					if (strtok.hasMoreTokens()) {
					    String bgColor = (String)strtok.nextElement();
					    Color clr = parseColor(bgColor);
						if (clr != null)
                            gauge.setInnerGradientColor(clr);
						else
                            gauge.setInnerGradientColor(null);
					}
				}
				else {
                    gauge.setInnerColor(Color.white);
                    gauge.setInnerGradientColor(null);
				}
            }
            else if (k.equalsIgnoreCase("gaugealignment"))
            {
        		// "center" 0, "top" 1, "bottom" 2, "right" 3, "left" 4; other words leave the
        		// position unchanged.
        		if (value != null && value.trim().length() > 0) {
        		    if (value.trim().equalsIgnoreCase("center"))
                        gauge.setCenterPosition(0);
                    else if (value.trim().equalsIgnoreCase("top"))
                        gauge.setCenterPosition(1);
                    else if (value.trim().equalsIgnoreCase("bottom"))
                        gauge.setCenterPosition(2);
                    else if (value.trim().equalsIgnoreCase("left"))
                        gauge.setCenterPosition(4);
                    else if (value.trim().equalsIgnoreCase("right"))
                        gauge.setCenterPosition(3);
        		}
            } 
            else if (k.equals("legendon")) 
            	gauge.setLegendVisible(value != null && value.trim().equalsIgnoreCase("true")); 
            else if (k.equals("legendposition")) {
            	// Reset to right (1) first; sides map as for the plotter: left 0, right 1, top 2,
            	// bottom 3.
            	gauge.setLegendAlignment(1);
            	if (value != null && value.trim().length() > 0) {
            		String s = value.toLowerCase();
            		if (s.equals("right")) 
                        gauge.setLegendAlignment(1); 
            		else if (s.equals("top"))
                        gauge.setLegendAlignment(2); 
            		else if (s.equals("bottom"))
                        gauge.setLegendAlignment(3); 
            		else if (s.equals("left"))
                        gauge.setLegendAlignment(0); 
            		else System.out.println("Invalid legendPosition: " + s);
            	}
            } 
            else if (k.equals("legendcolumns")) {
				if (value != null && value.trim().length() > 0) {
					try {
						int count = Integer.parseInt(value.trim());
				    	gauge.setLegendColumns(count);
					} catch (NumberFormatException nfe) {
						System.out.println("Invalid legendColumns: " + value);
					}
				}            	
            }            
            else if (k.equals("legendlabels")) {
                // Cleared first; unlike the plotter there is no "serieslabels" shortcut, so the
                // split names are used as given.
                gauge.setLegendLabels((String[]) null);
                if (value != null && value.trim().length() > 0) {
            		String[] names = split(unescape(value), labelDelimiter);
            		gauge.setLegendLabels(names);
                }
            } 
            else if (k.equals("legendcolors")) {
                if (value != null && value.trim().length() > 0) {
                	Color[] colors = parseColors(value);
                	gauge.setLegendColors(colors);
                }
                else
                	gauge.setLegendColors((Color[]) null);
            }
            else if (k.equals("legendreverseon")) {
            	// Compared without trimming, so "true " does not enable reversal.
            	gauge.setLegendReversed(value != null && value.equalsIgnoreCase("true"));
            }
        } 
        else if (chartType.equals("spline") && chart != null) {
            // Spline keys reach the superclass already lower-cased.
            super.setProperty(k, value);
        }
    }
    
    /**
     * Routes a loaded image by name. For the plotter, a non-null image is first stored under its
     * name, and the name is then wired to its role: "gridimage" as footer, "legendimage_N" for
     * legend entry N, "plotimage" for all series (-1) and "plotimage_N" for series N. A null image
     * clears the role without removing a stored image. Every other chart type goes to the
     * superclass.
     */
    @Override
    protected void setImageProperty(String name, Image value) {
    	if (chartType.equals("plotter")) {
    		if (value != null)
    			plotter.setImage(name, value);
        	// This check runs even for a null image, so passing null for "gridimage" clears the
        	// footer.
        	if (name.equalsIgnoreCase("gridimage")) {
        		if (value != null)
        			plotter.setFooter("gridimage");
        		else
        			plotter.setFooter(null);
        	} else if (name.startsWith("legendimage_")) { // legendimage_*, get index
        		try {
					// The index is the text after the first underscore: "legendimage_2" targets
					// entry 2, and a bad suffix is only reported.
					int index = Integer.parseInt(name.substring(name.indexOf("_") + 1));
        			if (value != null)
        				plotter.setLegendImage(index, name); 
        			else
        				plotter.setLegendImage(index, (String) null);
        		} catch (NumberFormatException nfe) {
        			System.out.println("Invalid legend index: " + name);
        		}
        	} else if (name.equals("plotimage")) {
        		// A null image leaves the series images as they are; only the indexed form clears.
        		if (value != null)
        			plotter.setSeriesImage(-1, name); // all series
        	} else if (name.startsWith("plotimage_")) {
        		try {
					int index = Integer.parseInt(name.substring(name.indexOf("_") + 1));
        			if (value != null)
        				plotter.setSeriesImage(index, name);
        			else
        				plotter.setSeriesImage(index, (String) null);
        		} catch (NumberFormatException nfe) {
        			System.out.println("Invalid series index: " + name);
        		}
        	}
    	}
    	else
    		super.setImageProperty(name, value);
    }    
 }
