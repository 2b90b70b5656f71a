/*
 * Translates string name and value pairs into calls on a Chart and on its bar, line or pie view,
 * and also creates overlay charts that each get their own ChartSettings. A caller sets the chart
 * type, binds the chart with bindChart, and then passes a Hashtable to applyProperties or single
 * pairs to setProperty; setProperty throws until a chart is bound. applyProperties fixes the order
 * of work: a few keys and the overlays first, then the sample count, then every other key, and the
 * range keys last. setProperty lowercases the key and runs a long chain of prefix and equality
 * tests in which the first match wins, with type-specific keys tried only after every general test
 * fails. Static helpers parse the colors, fonts, number lists, flags and escapes that all the
 * branches share.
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

import strings.StringTable;

/**
 * Applies chart properties, given as name and value strings, to a chart and
 * its overlay charts.
 */

public class ChartSettings {

	/**
	 * The six prefixes of range keys that applyProperties holds back and applies after every other
	 * key, in this order. The order matters because the upper and lower range branches fall back
	 * on the relative factor stored by the first prefix when their own value is empty, and because
	 * the current-range keys come after the adjuster key.
	 */
	private String[] prefixes = { StringTable.get( 346746 ), StringTable.get( 346776 ), StringTable.get( 346805 ), StringTable.get( 346982 ), StringTable.get( 346837 ), StringTable.get( 346864 ) };

	/**
	 * Typed views of the bound chart. bindChart fills the one that matches chartType, and overlay
	 * creation sets all three; the type branches at the end of setProperty use only the field
	 * whose type matches chartType.
	 */
	protected BarChart barChart;
	protected LineChart2 lineChart;
	protected PieChart pieChart;
	/**
	 * The chart that every general property is written to; setProperty throws
	 * IllegalStateException until bindChart has set it.
	 */
	protected Chart mainChart;
	/**
	 * Decides which typed field bindChart fills and which type branch setProperty reaches, so it
	 * must be set before bindChart; the label style and type branches call equals on it.
	 */
	protected String chartType;
	/**
	 * Set once an explicit sample count has been applied. From then on, sample value lists no
	 * longer raise the sample count, and entries past the count are dropped. Nothing in this class
	 * sets it back to false, not even reset.
	 */
	private boolean appendMode;
	/**
	 * One relative range factor per range index, kept so that the upper and lower range branches
	 * can fall back on it when their own value is empty; -1.0 marks an index that has no relative
	 * range.
	 */
	private double[] relativeRanges;
	/**
	 * Delimiter used to split label lists, target line values, free label values, label positions
	 * and line areas, while other lists use the fixed entry 336691. The separator key replaces it,
	 * and reset leaves it unchanged.
	 */
	protected String separator = StringTable.get( 336691 );
	/**
	 * Maps each target line key to the id its line was last drawn with, so that a later value for
	 * the same key can remove the old line first.
	 */
	protected Hashtable targetLines;
	/**
	 * Records the keys of free labels placed on the chart, so that a new value for a key clears
	 * the old label first.
	 */
	protected Hashtable labelValues;
	/**
	 * Maps label ids to the URLs set on the chart, so that the old URL of an id can be cleared
	 * before a new one is set.
	 */
	protected Hashtable labelUrls;
	/**
	 * Label texts by label id, seeded with one default entry by both initialize and reset.
	 */
	protected Hashtable labelTexts;
	/**
	 * Overlay settings keyed by the lowercased overlay key; each entry holds the chart that was
	 * added to mainChart as an overlay when the entry was created.
	 */
	Hashtable overlays;

	/**
	 * Builds the tables and range defaults at once, so that setProperty can run as soon as a chart
	 * is bound.
	 */
	public ChartSettings() {
		initialize();
	}

	public void setOwner( ChartApplet applet ) {
	}

	/**
	 * Gives each of the 25 range slots the -1.0 mark for no relative range and creates fresh
	 * tables, dropping any earlier overlays, target line ids and label records; labelTexts starts
	 * with its single default entry.
	 */
	public void initialize() {
		relativeRanges = new double[ 25 ];
		for ( int i = 0; i < relativeRanges.length; ++i ) {
			relativeRanges[ i ] = -1.0;
		}

		targetLines = new Hashtable();
		labelValues = new Hashtable();
		labelUrls = new Hashtable();
		labelTexts = new Hashtable();
		labelTexts.put( StringTable.get( 348574 ), StringTable.get( 348584 ) );
		overlays = new Hashtable();
	}

	/**
	 * Clears label URLs, label texts and overlays and then restores the default label text. It
	 * keeps targetLines, labelValues, relativeRanges, the separator and the append mode, and it
	 * makes no call on the chart.
	 */
	public void reset() {
		labelUrls.clear();
		labelTexts.clear();
		labelTexts.put( StringTable.get( 348574 ), StringTable.get( 348584 ) );
		overlays.clear();
	}

	public void setChartType( String typ ) {
		chartType = typ;
	}

	public String getChartType() {
		return chartType;
	}

	/**
	 * Takes parent as the main chart, so parent must be a Chart or the cast throws
	 * ClassCastException; a null parent leaves every chart field null. When chartType equals one
	 * of the three type entries, the same object is also kept in the matching typed field. parent
	 * is returned unchanged, which lets overlay creation pass the result on to addOverlay.
	 */
	public Component bindChart( Component parent ) {
		mainChart = (Chart)parent;
		if ( chartType != null && chartType.equals( StringTable.get( 344171 ) ) ) {
			lineChart = (LineChart2)parent;
		} else if ( chartType != null && chartType.equals( StringTable.get( 345006 ) ) ) {
			pieChart = (PieChart)parent;
		} else if ( chartType != null && chartType.equals( StringTable.get( 344167 ) ) ) {
			barChart = (BarChart)parent;
		}
		return parent;
	}

	public Chart getChart() {
		return mainChart;
	}

	protected ChartBase findChart( String name ) {
		ChartBase parent = null;
		return parent;
	}

	/**
	 * The id must be in lower case, because setProperty lowercases overlay keys before it stores
	 * them.
	 */
	public ChartSettings getOverlay( String id ) {
		return (ChartSettings)overlays.get( id );
	}

	/**
	 * Applies a whole table of properties in an order that setProperty alone does not give. A null
	 * table does nothing. The caller's table is changed: range keys and the separator key are
	 * taken out, range keys that were applied with a value are put back, and the separator key is
	 * not. Hashtable enumeration order is unspecified, so the remaining keys have no fixed order
	 * among themselves.
	 */
	public void applyProperties( Hashtable props ) {
		if ( props == null ) return;

		// A fixed set of keys goes first, and two of them, 354366 and 354406, are passed to
		// setProperty under other keys. One of the keys is the bare overlay key, so the first
		// overlay exists before any sub-key forwarded to it arrives in the general loop.
		if ( props.get( StringTable.get( 343564 ) ) != null ) {
			setProperty( StringTable.get( 343564 ), (String)props.get( StringTable.get( 343564 ) ) );
		}
		if ( props.get( StringTable.get( 346506 ) ) != null ) {
			setProperty( StringTable.get( 346506 ), (String)props.get( StringTable.get( 346506 ) ) );
		}
		if ( props.get( StringTable.get( 354366 ) ) != null ) {
			setProperty( StringTable.get( 354386 ), (String)props.get( StringTable.get( 354366 ) ) );
		}
		if ( props.get( StringTable.get( 353469 ) ) != null ) {
			setProperty( StringTable.get( 353469 ), (String)props.get( StringTable.get( 353469 ) ) );
		}
		if ( props.get( StringTable.get( 354406 ) ) != null ) {
			setProperty( StringTable.get( 354427 ), (String)props.get( StringTable.get( 354406 ) ) );
		}

		// overlays
		for ( int i = 1; props.get( StringTable.get( 346506 ) + i ) != null; ++i ) {
			// Numbered overlays are created for 1, 2, 3 and so on, stopping at the first missing
			// number; with keys for overlays 1 and 3 only, this loop creates overlay 1 alone. Each
			// overlay may also carry one extra key, formed by appending entry 354448, which is
			// applied right after it.
			setProperty( StringTable.get( 346506 ) + i, (String)props.get( StringTable.get( 346506 ) + i ) );

			if ( props.get( StringTable.get( 346506 ) + i + StringTable.get( 354448 ) ) != null ) {
				setProperty( StringTable.get( 346506 ) + i + StringTable.get( 354448 ), (String)props.get( StringTable.get( 346506 ) + i + StringTable.get( 354448 ) ) );
			}
		}

		// determine the sample count for the main chart
		int count = 1;
		// count is the number of series whose value lists are measured for the sample count; it
		// stays 1 unless the series count key is present.
		if ( props.containsKey( StringTable.get( 346677 ) ) ) {
			setProperty( StringTable.get( 354461 ), (String)props.get( StringTable.get( 346677 ) ) );
			// Reads the series count back from the chart after the value has been applied, instead
			// of parsing the string.
			count = mainChart.getSeriesCount();
		}
		if ( props.containsKey( StringTable.get( 347909 ) ) ) {
			setProperty( StringTable.get( 345711 ), (String)props.get( StringTable.get( 347909 ) ) );
		}

		// The sample count is chosen in this order: an explicit count key; for a single series,
		// the length of the bare value list; otherwise the longest per-series list. For example,
		// two series with lists of 3 and 5 values give 5, and with no lists at all the count is 1.
		int total = 1;
		if ( props.get( StringTable.get( 346630 ) ) != null ) {
			try {
				// A malformed explicit count prints a message and leaves total at 1; the same key
				// reaches setProperty again in the general loop, which reports it a second time.
				total = Integer.parseInt( (String)props.get( StringTable.get( 346630 ) ) );
			} catch (Exception e) {
				System.out.println( StringTable.get( 354473 ) + props.get( StringTable.get( 346630 ) ) );
			}
		} else if ( ( count == 1 ) && ( props.get( StringTable.get( 346603 ) ) != null ) ) {
			Double[] dvalues = parseDoubles( (String)props.get( StringTable.get( 346603 ) ) );
			total = Math.max( dvalues != null ? dvalues.length : 0, total );

		} else {
			for ( int i = 0; i < count; ++i ) {
				if ( props.get( StringTable.get( 346616 ) + i ) != null ) {
					Double[] dvalues = parseDoubles( (String)props.get( StringTable.get( 346616 ) + i ) );
					total = Math.max( dvalues != null ? dvalues.length : 0, total );
				}
			}
		}
		// The chart is sized before any value list is applied, so each list is written against
		// this count instead of growing it step by step; samples past a list's length, up to this
		// count, are cleared.
		mainChart.setSampleCount( total );

		// Saved before the table is altered and written back under their keys at the end.
		String sampleCountStr = (String)props.get( StringTable.get( 346630 ) );
		String seriesCountStr = (String)props.get( StringTable.get( 346677 ) );
		// Collects the range keys taken out of props, so that the general loop cannot apply them
		// before the series and range setup is done.
		Hashtable rangeProps = new Hashtable();
		// range properties are applied after all other properties
		for ( int i = 0; i < prefixes.length; ++i ) {
			// For each prefix, j 0 gives the bare prefix and j 1 to 24 give the prefix, entry
			// 340611 and the number. setProperty reads that form back as range index j-1, so the
			// bare key and number 1 both address range index 0.
			for ( int j = 0; j < 25; ++j ) {
				String key = prefixes[ i ];
				if ( j > 0 ) {
					key = prefixes[ i ] + StringTable.get( 340611 ) + j;
				}
				if ( props.containsKey( key ) ) {
					rangeProps.put( key, props.remove( key ) );
				}
			}
		}
		// Key 347134 is applied under key 345985 before the general loop and then removed, so that
		// the loop does not apply it a second time at an unknown point.
		if ( props.get( StringTable.get( 347134 ) ) != null ) {
			setProperty( StringTable.get( 345985 ), (String)props.get( StringTable.get( 347134 ) ) );
			props.remove( StringTable.get( 347134 ) );
		}

		// Every remaining key, including those already applied above, goes through setProperty in
		// Hashtable order. Overlay keys applied twice do no harm, because setProperty keeps an
		// overlay that already exists.
		Enumeration e = props.keys();
		while ( e.hasMoreElements() ) {
			String key = (String)e.nextElement();
			setProperty( key, (String)props.get( key ) );
		}
		// A second pass over the same range keys, now in prefix order and after everything else. A
		// key is applied only when mainChart.hasRange(j - 1) is true. For number 1 a missing value
		// is skipped: that key addresses the same range index 0 as the bare key, and an empty call
		// would undo what the bare key set. For the other keys a missing value is passed on as
		// null, which in several branches resets the range or falls back to the relative factor.
		for ( int i = 0; i < prefixes.length; ++i ) {
			for ( int j = 0; j < 25; ++j ) {
				String key = prefixes[ i ];
				if ( j > 0 ) {
					key = key + StringTable.get( 340611 ) + j;
				}

				String num = (String)rangeProps.get( key );
				if ( mainChart.hasRange( j - 1 ) && ( ( j == 1 ) ? ( num != null ) : true ) ) {
					setProperty( key, num );
					// Only the keys that carried a value are put back into the caller's table.
					if ( num != null ) {
						props.put( key, num );
					}
				}
			}
		}
		if ( sampleCountStr != null ) {
			props.put( StringTable.get( 346630 ), sampleCountStr );
		}
		if ( seriesCountStr != null ) {
			props.put( StringTable.get( 346677 ), seriesCountStr );
		}
	}

	/**
	 * Applies one name and value pair. The name is lowercased first, so every test below compares
	 * lowercase text while values keep their case. Branches are tested in order and the first
	 * match wins, so a key that starts with an earlier prefix never reaches a later branch. A null
	 * name is ignored. A null or blank value usually resets the setting to a default. Parse errors
	 * mostly print a message and then keep or reset the setting instead of throwing.
	 */
	public void setProperty( String property, String value ) {
		if ( property == null ) return;
		property = property.toLowerCase();
		// Every branch writes to the chart, so no property can be applied before bindChart.
		if ( mainChart == null ) {
			throw new IllegalStateException( StringTable.get( 346442 ) );
		}

		// Overlay insets are up to four numbers in top, right, bottom, left order, and missing
		// trailing ones become 0.0, so a single number sets only the top inset. A blank value
		// resets all four to 0.0.
		if ( property.equals( StringTable.get( 346468 ) ) ) {
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				Double[] values = parseDoubles( value );
				if ( values != null ) {
					double top = 0.0;
					double right = 0.0;
					double bottom = 0.0;
					double left = 0.0;
					try {
						if ( values.length > 0 ) {
							top = values[ 0 ].doubleValue();
						}
						if ( values.length > 1 ) {
							right = values[ 1 ].doubleValue();
						}
						if ( values.length > 2 ) {
							bottom = values[ 2 ].doubleValue();
						}
						if ( values.length > 3 ) {
							left = values[ 3 ].doubleValue();
						}
						mainChart.setOverlayInsets( top, right, bottom, left );

					} catch (NumberFormatException e) {
						System.out.println( StringTable.get( 346482 ) + value );
					}
				}
			} else {
				mainChart.setOverlayInsets( 0.0, 0.0, 0.0, 0.0 );
			}

		} else if ( property.startsWith( StringTable.get( 346506 ) ) ) {
			// Keys with the overlay prefix either name an overlay or, when they contain entry
			// 340611, are split at its first occurrence. The part before the split selects the
			// overlay, and the part after is applied by that overlay's own setProperty, which
			// lowercases it again. Keys for an overlay that does not exist are dropped silently.
			int index = property.indexOf( StringTable.get( 340611 ) );
			if ( index > -1 ) {
				String name = property.substring( 0, index ).toLowerCase();
				ChartSettings settings = (ChartSettings)overlays.get( name );
				if ( settings != null ) {
					settings.setProperty( property.substring( index + 1 ), value );
				}
			} else {
				// An existing overlay is never replaced or retyped here; applyProperties relies on
				// this when it applies the same overlay keys a second time.
				if ( overlays.containsKey( property ) ) {
					return;
				}
				// The value is the overlay's chart type; a null value removes the overlay's
				// settings from the table.
				if ( value != null ) {
					ChartSettings overlay = null;
					ChartBase chart = null;

					// The accepted types are the three type entries that bindChart knows plus
					// three more; any other type prints a message, and nothing is created or
					// stored.
					String type = value.toLowerCase();

					if ( type != null ) {
						if ( type.equals( StringTable.get( 344167 ) ) || type.equals( StringTable.get( 344171 ) ) ||
							type.equals( StringTable.get( 345006 ) ) ||
							type.equals( StringTable.get( 346514 ) ) || type.equals( StringTable.get( 346524 ) ) || type.equals( StringTable.get( 346531 ) ) ) {

							// One fresh chart of each kind is made up front and later handed to
							// the overlay's three typed fields, whichever type was chosen.
							LineChart2 line = new LineChart2();
							BarChart bar = new BarChart();
							PieChart pie = new PieChart();

							// create overlay settings
							if ( type.equals( StringTable.get( 346524 ) ) || type.equals( StringTable.get( 346514 ) ) ) {
								// For these two types the settings object may come from
								// ChartApplet.createSupport, with a plain ChartSettings as the
								// fallback. Its chart is whatever its bindChart returns for a null
								// parent, and that same result is also used as the overlay's line
								// chart.
								overlay = ChartApplet.createSupport();
								if ( overlay == null ) overlay = new ChartSettings();
								overlay.setChartType( type );
								chart = (ChartBase)overlay.bindChart( null );
								line = (LineChart2)chart;

							} else if ( type.equals( StringTable.get( 346531 ) ) ) {
								// Same as the previous case, except that the returned chart is not
								// put into the line field, so the overlay's line chart stays the
								// fresh one made above.
								overlay = ChartApplet.createSupport();
								if ( overlay == null ) overlay = new ChartSettings();
								overlay.setChartType( type );
								chart = (ChartBase)overlay.bindChart( null );

							} else if ( type.equals( StringTable.get( 344171 ) ) ) {
								chart = line;
							} else if ( type.equals( StringTable.get( 344167 ) ) ) {
								chart = bar;
							} else if ( type.equals( StringTable.get( 345006 ) ) ) {
								chart = pie;
							}

							// For the three main types a plain ChartSettings is bound to the new
							// chart of that type, so its setProperty reaches the matching type
							// branch.
							if ( type.equals( StringTable.get( 344167 ) ) || type.equals( StringTable.get( 344171 ) ) ||
								type.equals( StringTable.get( 345006 ) ) ) {
								// create overlay settings
								overlay = new ChartSettings();
								overlay.setChartType( type );
								overlay.bindChart( chart );
							}

							// All three typed fields are overwritten. For a main type the matching
							// field still ends up holding the bound chart, because it is the same
							// object.
							overlay.lineChart = line;
							overlay.barChart = bar;
							overlay.pieChart = pie;

						} else {
							System.out.println( StringTable.get( 346539 ) + property + StringTable.get( 1594 ) + type );
						}
					}
					// The overlay is stored under its lowercased key, and its chart is added to
					// the main chart in the same step.
					if ( overlay != null ) {
						overlays.put( property, overlay );
						mainChart.addOverlay( chart );
					}
				} else {
					overlays.remove( property );
				}
			}

		} else if ( property.equals( StringTable.get( 346557 ) ) ) {
			// Width and height each change one dimension and keep the other at its current size;
			// blank values do nothing, and malformed ones only print a message.
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				try {
					int width = Integer.parseInt( value.trim() );
					mainChart.setSize( width, mainChart.getSize().height );
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346563 ) + value );
				}
			}

		} else if ( property.equals( StringTable.get( 346579 ) ) ) {
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				try {
					int height = Integer.parseInt( value.trim() );
					mainChart.setSize( mainChart.getSize().width, height );
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346586 ) + value );
				}
			}

		} else if ( property.startsWith( StringTable.get( 346603 ) ) ) {
			// Sample values. The bare key addresses series 0. A per-series key carries its index
			// from character 13 on, so its prefix is taken to be 13 characters long, and it must
			// also start with the bare prefix to reach this branch. A non-numeric index prints a
			// message.
			try {
				int i = 0;
				if ( property.startsWith( StringTable.get( 346616 ) ) ) {
					i = Integer.parseInt( property.substring( 13 ) );
				}
				if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
					Double[] values = parseDoubles( value );
					// Series indices outside the current series count are ignored silently.
					if ( ( values != null ) && ( i >= 0 ) && ( i < mainChart.getSeriesCount() ) ) {
						// automatically increase the sample count unless it was set explicitly
						int sampleCount = mainChart.getSampleCount();
						// Example: with a sample count of 4 and append mode off, a list of five
						// entries whose third is not a number raises the count to 5, sets samples
						// 0, 1, 3 and 4, and clears sample 2. With append mode on, the count stays
						// 4 and the fifth entry is dropped.
						boolean needSampleCount = !appendMode && ( ( values != null ) && ( values.length > sampleCount ) );
						if ( needSampleCount ) {
							mainChart.setSampleCount( values.length );
							sampleCount = values.length;
						}

						// add samples
						for ( int j = 0; j < sampleCount; ++j ) {
							if ( ( j < values.length ) && ( values[ j ] != null ) ) {
								mainChart.setSampleValue( i, j, values[ j ].doubleValue() );

								// remove sample value
							} else {
								// Positions past the end of the list, and entries that did not
								// parse, are cleared instead of keeping their old value, so each
								// list replaces the whole series.
								DataPoint sample = mainChart.getSample( i, j );
								if ( sample != null ) sample.clearValue();
							}
						}
					}

				} else {
					// A blank value clears the whole series.
					if ( ( i >= 0 ) && ( i < mainChart.getSeriesCount() ) ) {
						mainChart.setSampleValues( i, null );
					}
				}
			} catch (NumberFormatException e) {
				System.out.println( StringTable.get( 269966 ) + property + StringTable.get( 1594 ) + value );
			}

		} else if ( property.equals( StringTable.get( 346630 ) ) ) {
			// Negative counts become 0. Applying the count switches on append mode for the rest of
			// this object's life.
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				try {
					mainChart.setSampleCount( Math.max( 0, Integer.parseInt( value.trim() ) ) );
					appendMode = true; // the sample count is no longer increased automatically
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346642 ) + value );
				}
			}

		} else if ( property.equals( StringTable.get( 345680 ) ) ) {
			// Per-sample colors. The value is split by entry 336691 into one token per sample, and
			// each token is split by entry 1730 into a primary color and an optional secondary
			// color. Sample i gets token i, and a color that does not parse sets that slot to
			// null. Samples past the end of the list keep their colors.
			StringTokenizer st = new StringTokenizer( value, StringTable.get( 336691 ) );
			int i = 0;
			while ( st.hasMoreTokens() ) {
				String tk = st.nextToken();
				StringTokenizer st2 = new StringTokenizer( tk, StringTable.get( 1730 ) );

				// first sample color
				if ( st2.hasMoreTokens() ) {
					Color value1 = parseColor( ((String)st2.nextElement()).trim() );
					if ( value1 != null ) mainChart.setSampleColor( i, value1 );
					else mainChart.setSampleColor( i, null );
				}

				// second sample color
				if ( st2.hasMoreTokens() ) {
					Color value1 = parseColor( ((String)st2.nextElement()).trim() );
					if ( value1 != null ) mainChart.setSampleSecondaryColor( i, value1 );
					else mainChart.setSampleSecondaryColor( i, null );
				}

				++i;
			}

		} else if ( property.equals( StringTable.get( 346664 ) ) ) {
			// A blank value clears the legend colors; entries that do not parse stay null in the
			// array that is passed on.
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				Color[] colors = parseColors( value );
				mainChart.setLegendColors( colors );

			} else {
				mainChart.setLegendColors( null );
			}

		} else if ( property.equals( StringTable.get( 346677 ) ) ) {
			// The series count is at least 1. A blank value sets exactly 1, and a malformed one
			// leaves the count unchanged.
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				try {
					mainChart.setSeriesCount( Math.max( 1, Integer.parseInt( value.trim() ) ) );
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346689 ) + value );
				}
			} else {
				mainChart.setSeriesCount( 1 );
			}

		} else if ( property.startsWith( StringTable.get( 346711 ) ) ) {
			// Series range. The series index is read from character 12 on, and the value is a
			// 1-based range number stored 0-based and clamped at 0, so 3 selects range 2, and 0 or
			// any negative number selects range 0. A blank value also selects 0.
			try {
				int seriesIndex = Integer.parseInt( property.substring( 12 ) );
				if ( ( seriesIndex >= 0 ) && ( seriesIndex < mainChart.getSeriesCount() ) ) {
					if ( ( value != null ) && ( value.length() > 0 ) ) {
						try {
							int range = Math.max( Integer.parseInt( value.trim() ) - 1, 0 );
							mainChart.setSeriesRange( seriesIndex, range );
						} catch (NumberFormatException e2) {
							System.out.println( StringTable.get( 346724 ) + property + StringTable.get( 1594 ) + value );
						}
					} else {
						mainChart.setSeriesRange( seriesIndex, 0 );
					}
				}
			} catch (NumberFormatException e) {
				System.out.println( StringTable.get( 344362 ) + property + StringTable.get( 1594 ) + value );
			}

		} else if ( property.startsWith( StringTable.get( 346746 ) ) ) {
			// relative range of the indexed range axis
			int index = 0;
			// As in every range branch below, the range index is the number after entry 340611
			// minus one, and the bare key means index 0. A malformed number prints a message and
			// leaves the index at 0, so the value is then applied to the first range.
			if ( !property.equalsIgnoreCase( StringTable.get( 346746 ) ) ) {
				try {
					index = Integer.parseInt( property.substring( property.indexOf( StringTable.get( 340611 ) ) + 1 ) ) - 1;
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346724 ) + property );
				}
			}

			// The relative factor is stored as an absolute value, so -0.2 and 0.2 act the same,
			// and both the upper and the lower range are adjusted from it. A blank value marks the
			// slot as unset again and resets both ranges. A value that does not parse calls
			// resetRanges, which takes no index.
			try {
				if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
					relativeRanges[ index ] = new Double( value.trim() ).doubleValue();
					relativeRanges[ index ] = Math.abs( relativeRanges[ index ] );
					mainChart.adjustUpperRange( index, 1.0, relativeRanges[ index ] );
					mainChart.adjustLowerRange( index, 1.0, relativeRanges[ index ] );

				} else {
					relativeRanges[ index ] = -1.0;
					mainChart.resetUpperRange( index, 1.0 );
					mainChart.resetLowerRange( index, 1.0 );
				}
			} catch (NumberFormatException e) {
				System.out.println( StringTable.get( 346756 ) + value );
				relativeRanges[ index ] = -1.0;
				mainChart.resetRanges( 1.0 );
			}

		} else if ( property.equals( StringTable.get( 346776 ) ) || property.startsWith( StringTable.get( 346782 ) ) ) {
			// upper range of the indexed range axis
			int index = 0;
			if ( !property.equalsIgnoreCase( StringTable.get( 346776 ) ) ) {
				try {
					index = Integer.parseInt( property.substring( property.indexOf( StringTable.get( 340611 ) ) + 1 ) ) - 1;
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346724 ) + property );
				}
			}
			// An explicit upper value wins; without one, the relative factor of this index is used
			// if it is set, and otherwise the upper range is reset. applyProperties applies
			// relative keys before upper keys, so the factor is already stored when an empty upper
			// key arrives.
			try {
				if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
					mainChart.setRange( index, new Double( value.trim() ).doubleValue() );
				} else if ( relativeRanges[ index ] > -1.0 ) {
					mainChart.adjustUpperRange( index, 1.0, relativeRanges[ index ] );
				} else {
					mainChart.resetUpperRange( index, 1.0 );
				}
			} catch (NumberFormatException e) {
				System.out.println( StringTable.get( 346789 ) + value );
				if ( relativeRanges[ index ] != -1.0 ) {
					mainChart.adjustUpperRange( index, 1.0, relativeRanges[ index ] );
				} else {
					mainChart.resetUpperRange( index, 1.0 );
				}
			}


		} else if ( property.startsWith( StringTable.get( 346805 ) ) ) {
			// lower range of the indexed range axis
			int index = 0;
			if ( !property.equalsIgnoreCase( StringTable.get( 346805 ) ) ) {
				try {
					index = Integer.parseInt( property.substring( property.indexOf( StringTable.get( 340611 ) ) + 1 ) ) - 1;
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346724 ) + property );
				}
			}

			// Same precedence as the upper range: an explicit value first, then the relative
			// factor, then a reset.
			try {
				if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
					mainChart.setLowerRange( index, new Double( value.trim() ).doubleValue() );
				} else if ( relativeRanges[ index ] != -1.0 ) {
					mainChart.adjustLowerRange( index, 1.0, relativeRanges[ index ] );
				} else {
					mainChart.resetLowerRange( index, 1.0 );
				}
			} catch (NumberFormatException e) {
				System.out.println( StringTable.get( 346816 ) + value );
				if ( relativeRanges[ index ] > -1.0 ) {
					mainChart.adjustLowerRange( index, 1.0, relativeRanges[ index ] );
				} else {
					mainChart.resetLowerRange( index, 1.0 );
				}
			}

		} else if ( property.equals( StringTable.get( 346837 ) ) || property.startsWith( StringTable.get( 346850 ) ) ) {
			// current upper range
			int index = 0;
			if ( !property.equalsIgnoreCase( StringTable.get( 346837 ) ) ) {
				try {
					index = Integer.parseInt( property.substring( property.indexOf( StringTable.get( 340611 ) ) + 1 ) ) - 1;
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346724 ) + property );
				}
			}
			// Current ranges change only for a non-blank numeric value; a blank value leaves them
			// as they are.
			try {
				if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
					mainChart.setCurrentRange( index, new Double( value.trim() ).doubleValue() );
				}
			} catch (NumberFormatException e) {
				System.out.println( StringTable.get( 346724 ) + value );
			}

		} else if ( property.equals( StringTable.get( 346864 ) ) || property.startsWith( StringTable.get( 346882 ) ) ) {
			// current lower range
			int index = 0;
			if ( !property.equalsIgnoreCase( StringTable.get( 346864 ) ) ) {
				try {
					index = Integer.parseInt( property.substring( property.indexOf( StringTable.get( 340611 ) ) + 1 ) ) - 1;
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346724 ) + property );
				}
			}
			try {
				if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
					mainChart.setCurrentLowerRange( index, new Double( value.trim() ).doubleValue() );
				}
			} catch (NumberFormatException e) {
				System.out.println( StringTable.get( 346724 ) + value );
			}

		} else if ( property.startsWith( StringTable.get( 346901 ) ) ) {
			// range interval
			int index = 0;
			if ( !property.equalsIgnoreCase( StringTable.get( 346901 ) ) ) {
				try {
					index = Integer.parseInt( property.substring( property.indexOf( StringTable.get( 340611 ) ) + 1 ) ) - 1;
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346724 ) + property );
				}
			}
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				try {
					mainChart.setRangeInterval( index, new Double( value.trim() ).doubleValue() );
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346915 ) + value );
				}
			}

		} else if ( property.startsWith( StringTable.get( 346939 ) ) ) {
			// range axis on or off
			int index = 0;
			if ( !property.equalsIgnoreCase( StringTable.get( 346939 ) ) ) {
				try {
					index = Integer.parseInt( property.substring( property.indexOf( StringTable.get( 340611 ) ) + 1 ) ) - 1;
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346724 ) + property );
				}
			}
			// The range is turned on only when the trimmed value equals entry 71044, ignoring
			// case; a blank value leaves the setting unchanged.
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				mainChart.setRangeOn( index, value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );
			}

		} else if ( property.startsWith( StringTable.get( 346947 ) ) ) {
			// range color
			int index = 0;
			if ( !property.equalsIgnoreCase( StringTable.get( 346947 ) ) ) {
				try {
					index = Integer.parseInt( property.substring( property.indexOf( StringTable.get( 340611 ) ) + 1 ) ) - 1;
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346724 ) + property );
				}
			}
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				mainChart.setRangeColor( index, parseColor( value ) );
			}

		} else if ( property.startsWith( StringTable.get( 346958 ) ) ) {
			// range position
			int index = 0;
			if ( !property.equalsIgnoreCase( StringTable.get( 346958 ) ) ) {
				try {
					index = Integer.parseInt( property.substring( property.indexOf( StringTable.get( 340611 ) ) + 1 ) ) - 1;
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346724 ) + property );
				}
			}
			// Two position words select position 1, and any other non-blank value selects 0. The
			// same two words select 1 for the adjuster position below.
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				String pos = value.trim().toLowerCase();
				if ( pos.equals( StringTable.get( 346972 ) ) || pos.equals( StringTable.get( 346978 ) ) ) {
					mainChart.setRangePosition( index, 1 );
				} else {
					mainChart.setRangePosition( index, 0 );
				}
			}

		// range adjuster properties
		} else if ( property.startsWith( StringTable.get( 346982 ) ) ) {
			// A null value changes nothing; any other value turns the adjuster on only when it
			// equals entry 71044.
			if ( value != null ) {
				int index = 0;
				if ( !property.equalsIgnoreCase( StringTable.get( 346982 ) ) ) {
					try {
						index = Integer.parseInt( property.substring( property.indexOf( StringTable.get( 340611 ) ) + 1 ) ) - 1;
					} catch (NumberFormatException e) {
						System.out.println( StringTable.get( 346724 ) + property );
					}
				}
				mainChart.setRangeAdjusterOn( index, value != null && value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );
			}
		} else if ( property.equals( StringTable.get( 346998 ) ) ) {
			// range adjuster position
			if ( ( value != null ) && ( value.length() > 0 ) ) {
				String pos = value.trim().toLowerCase();
				if ( pos.equals( StringTable.get( 346972 ) ) || pos.equals( StringTable.get( 346978 ) ) ) {
					mainChart.setRangeAdjusterPosition( 1 );
				} else {
					mainChart.setRangeAdjusterPosition( 0 );
				}
			}

		} else if ( property.equalsIgnoreCase( StringTable.get( 347020 ) ) ) {
			System.out.println( StringTable.get( 347044 ) );

		// range adjusted properties
		} else if ( property.equals( StringTable.get( 347082 ) ) || property.startsWith( StringTable.get( 347096 ) ) ) {
			int index = 0;
			if ( !property.equals( StringTable.get( 347082 ) ) ) {
				try {
					index = Integer.parseInt( property.substring( property.indexOf( StringTable.get( 340611 ) ) + 1 ) ) - 1;
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346724 ) + property );
				}
			}
			// A value that does not parse sets the adjusted marker to -1 without printing a
			// message.
			if ( ( value != null ) && ( value.length() > 0 ) ) {
				try {
					mainChart.setRangeAdjusted( index, Integer.parseInt( value ) );
				} catch (NumberFormatException e) {
					mainChart.setRangeAdjusted( index, -1 );
				}
			}

		} else if ( property.startsWith( StringTable.get( 347111 ) ) ) {
			// range decimal count
			int index = 0;
			if ( !property.equalsIgnoreCase( StringTable.get( 347111 ) ) ) {
				try {
					index = Integer.parseInt( property.substring( property.indexOf( StringTable.get( 340611 ) ) + 1 ) ) - 1;
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346724 ) + property );
				}
			}
			// Decimal count: entry 347129 gives -1, a blank value gives 0, and a number gives
			// itself; a malformed number prints a message and sets 0.
			if ( ( value != null ) && value.equalsIgnoreCase( StringTable.get( 347129 ) ) ) {
				mainChart.setRangeDecimalCount( index, -1 );
			} else {
				try {
					if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
						int count = Integer.parseInt( value.trim() );
						mainChart.setRangeDecimalCount( index, count );
					} else {
						mainChart.setRangeDecimalCount( index, 0 );
					}
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 269966 ) + property + StringTable.get( 811 ) + value );
					mainChart.setRangeDecimalCount( index, 0 );
				}
			}

		} else if ( property.equals( StringTable.get( 347134 ) ) ) {
			// set separator
			if ( ( value != null ) && ( value.trim().length() > 0 ) || ( value != null ) && value.equals( StringTable.get( 301370 ) ) ) {
				// A blank value is accepted as the separator only when it equals entry 301370; any
				// other blank value, and null, restore the default entry 336691. Keys that split
				// on the separator and were applied before this one keep their old splitting.
				separator = value;
			} else {
				separator = StringTable.get( 336691 );
			}

		} else if ( property.equals( StringTable.get( 347149 ) ) ) {
			// series labels
			String[] labels = split( unescape( value ), separator );
			// Escapes are resolved before the split, so a separator written as a backslash-u
			// escape still splits the list.
			mainChart.setSeriesLabels( labels );

		} else if ( property.equals( StringTable.get( 347162 ) ) ) {
			// series label foreground color
			Color[] colors = parseColors( value );
			// One color per series; series past the end of the list get null.
			int count = mainChart.getSeriesCount();

			for ( int i = 0; i < count; ++i ) {
				if ( ( colors != null ) && ( i < colors.length ) ) {
					mainChart.setSeriesLabelColor( i, colors[ i ] );
				} else {
					mainChart.setSeriesLabelColor( i, null );
				}
			}

		} else if ( property.equals( StringTable.get( 347180 ) ) ) {
			// series labels on
			mainChart.setSeriesLabelsOn( value != null && value.equalsIgnoreCase( StringTable.get( 71044 ) ) );

		} else if ( property.equals( StringTable.get( 347195 ) ) ) {
			// sets the series label style
			mainChart.setSeriesLabelStyle( 3 );
			// The default is style 3 for the pie type and 1 for every other type, and then a
			// recognized word overrides it; an unrecognized word keeps the default.
			if ( !chartType.equals( StringTable.get( 345006 ) ) ) {
				mainChart.setSeriesLabelStyle( 1 );
			}

			if ( value != null && value.trim().length() > 0 ) {
				if ( value.trim().equalsIgnoreCase( StringTable.get( 347212 ) ) ) {
					mainChart.setSeriesLabelStyle( 0 );
				} else if ( value.trim().equalsIgnoreCase( StringTable.get( 347219 ) ) ) {
					mainChart.setSeriesLabelStyle( 3 );
				} else if ( value.trim().equalsIgnoreCase( StringTable.get( 345865 ) ) ) {
					mainChart.setSeriesLabelStyle( 1 );
				} else if ( value.trim().equalsIgnoreCase( StringTable.get( 347228 ) ) ) {
					mainChart.setSeriesLabelStyle( 5 );
				}
			}

		} else if ( property.startsWith( StringTable.get( 347237 ) ) ) {
			// sets a named chart font

			if ( value != null && value.trim().length() > 0 ) {
				// Fonts under this prefix fall back to a plain 11-point font named by entry 95494,
				// both for a blank value and for the parts a value leaves out.
				mainChart.setFont( property, parseFont( value, StringTable.get( 95494 ), Font.PLAIN, 11 ) );
			} else {
				mainChart.setFont( property, new Font( StringTable.get( 95494 ), Font.PLAIN, 11 ) );
			}

		} else if ( property.equals( StringTable.get( 347253 ) ) ) {
			// sets the sample labels
			mainChart.setSampleLabels( split( unescape( value ), separator ) );

		} else if ( property.equals( StringTable.get( 347266 ) ) ) {
			// sets the chart sample labels on or off
			mainChart.setSampleLabelsOn( value != null && value.equalsIgnoreCase( StringTable.get( 71044 ) ) );

		} else if ( property.equals( StringTable.get( 347281 ) ) ) {
			// sets the sample label foreground
			Color[] colors = parseColors( value );
			// The loop runs over the longer of the color list and the sample count, so samples
			// without a color are reset to null, and extra colors are still passed on for indices
			// past the current samples.
			int total = Math.max( colors != null ? colors.length : 0, mainChart.getSampleCount() );

			for ( int i = 0; i < total; ++i ) {
				if ( ( colors != null ) && ( i < colors.length ) ) {
					mainChart.setSampleLabelColor( i, colors[ i ] );
				} else {
					mainChart.setSampleLabelColor( i, null );
				}
			}

		} else if ( property.equals( StringTable.get( 347299 ) ) ) {
			// sets the sample label style
			mainChart.setSampleLabelStyle( 2 );
			// The default is style 2, or 0 for the pie type; five words override it.
			if ( chartType.equals( StringTable.get( 345006 ) ) ) {
				mainChart.setSampleLabelStyle( 0 );
			}

			if ( value != null && value.trim().equalsIgnoreCase( StringTable.get( 345865 ) ) ) {
				mainChart.setSampleLabelStyle( 1 );
			} else if ( value != null && value.trim().equalsIgnoreCase( StringTable.get( 347228 ) ) ) {
				mainChart.setSampleLabelStyle( 5 );
			} else if ( value != null && value.trim().equalsIgnoreCase( StringTable.get( 347212 ) ) ) {
				mainChart.setSampleLabelStyle( 0 );
			} else if ( value != null && value.trim().equalsIgnoreCase( StringTable.get( 347219 ) ) ) {
				mainChart.setSampleLabelStyle( 3 );
			} else if ( value != null && value.trim().equalsIgnoreCase( StringTable.get( 347316 ) ) ) {
				mainChart.setSampleLabelStyle( 4 );
			}

		} else if ( property.equals( StringTable.get( 347335 ) ) ) {
			// sets the sample label selection background
			mainChart.setSampleLabelSelectionColor( null );
			// The color was cleared first, so a value that does not parse leaves no selection
			// color.
			if ( value != null && value.trim().length() > 0 ) {
				Color c = parseColor( value );
				if ( c != null ) mainChart.setSampleLabelSelectionColor( c );
			}

		} else if ( property.equals( StringTable.get( 347361 ) ) ) {
			// sets the legend labels
			mainChart.setLegendLabels( null );
			// A list of two or more labels becomes the legend directly. A single entry that equals
			// the sample-labels key or the series-labels key copies the chart's current sample or
			// series labels, so it gets whatever those keys have set by the time this key is
			// applied. Any other single entry becomes a one-label legend.
			if ( value != null && value.trim().length() > 0 ) {
				String[] labels = split( unescape( value ), separator );
				if ( labels.length > 1 ) {
					mainChart.setLegendLabels( labels );

				} else if ( labels.length == 1 && labels[ 0 ] != null ) {
					if ( labels[ 0 ].trim().equalsIgnoreCase( StringTable.get( 347253 ) ) ) {
						mainChart.setLegendLabels( mainChart.getSampleLabels() );

					} else if ( labels[ 0 ].trim().equalsIgnoreCase( StringTable.get( 347149 ) ) ) {
						mainChart.setLegendLabels( mainChart.getSeriesLabels() );

					} else {
						mainChart.setLegendLabels( labels );
					}
				}
			}

		} else if ( property.startsWith( StringTable.get( 347374 ) ) ) {
			// value labels on, for all series or one
			if ( property.equals( StringTable.get( 347374 ) ) ) {
				// The bare key passes series index -1, meaning every series. A per-series key
				// reads its index from character 14 on and ignores indices outside the series
				// count.
				mainChart.setValueLabelsOn( -1, value != null && value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );

			} else if ( property.startsWith( StringTable.get( 347388 ) ) ) {
				try {
					int index = Integer.parseInt( property.substring( 14 ) );
					if ( index >= 0 && index < mainChart.getSeriesCount() ) {
						mainChart.setValueLabelsOn( index, value != null && value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );
					}
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 269966 ) + property + StringTable.get( 1594 ) + value );
				}
			}

		} else if ( property.startsWith( StringTable.get( 347403 ) ) || property.equals( StringTable.get( 347423 ) ) || property.equals( StringTable.get( 347444 ) ) || property.equals( StringTable.get( 347460 ) ) || property.equals( StringTable.get( 347477 ) ) ) {
			// ignored

		} else if ( property.equals( StringTable.get( 347491 ) ) ) {
			// value label colors
			Color[] colors = parseColors( value );
			int count = mainChart.getSeriesCount();
			for ( int i = 0; i < count; ++i ) {
				if ( ( colors != null ) && ( i < colors.length ) ) {
					mainChart.setValueLabelColor( i, colors[ i ] );
				} else {
					mainChart.setValueLabelColor( i, null );
				}
			}

		} else if ( property.equals( StringTable.get( 347508 ) ) ) {
			// value label style
			mainChart.setValueLabelStyle( 0 );

			// The default is style 0, and three words select 1, 5 or 3.
			if ( value != null && value.trim().equalsIgnoreCase( StringTable.get( 345865 ) ) ) {
				mainChart.setValueLabelStyle( 1 );
			} else if ( value != null && value.trim().equalsIgnoreCase( StringTable.get( 347228 ) ) ) {
				mainChart.setValueLabelStyle( 5 );
			} else if ( value != null && value.trim().equalsIgnoreCase( StringTable.get( 347219 ) ) ) {
				mainChart.setValueLabelStyle( 3 );
			}

		} else if ( property.startsWith( StringTable.get( 347524 ) ) || property.startsWith( StringTable.get( 347541 ) ) ) {
			// ignored

		} else if ( property.startsWith( StringTable.get( 347559 ) ) ) {
			// sample decimal counts, for all series or one
			try {
				// The bare key applies to every series through index -1, and a per-series key
				// reads its index from character 19 on. Entry 347129 gives -1 and a blank value
				// gives 0. A malformed number prints a message and leaves the setting unchanged.
				if ( property.equals( StringTable.get( 347559 ) ) ) {
					if ( value != null && value.trim().length() > 0 ) {
						if ( value.equalsIgnoreCase( StringTable.get( 347129 ) ) ) {
							mainChart.setSampleDecimalCount( -1, -1 );
						} else {
							int count = Integer.parseInt( value.trim() );
							mainChart.setSampleDecimalCount( -1, count );
						}
					} else {
						mainChart.setSampleDecimalCount( -1, 0 );
					}

				} else if ( property.startsWith( StringTable.get( 347578 ) ) ) {
					int index = Integer.parseInt( property.substring( 19 ) );
					if ( index >= 0 && index < mainChart.getSeriesCount() ) {
						if ( value != null && value.trim().length() > 0 ) {
							int count = 0;
							if ( value.equalsIgnoreCase( StringTable.get( 347129 ) ) ) {
								mainChart.setSampleDecimalCount( index, -1 );
							} else {
								count = Integer.parseInt( value.trim() );
								mainChart.setSampleDecimalCount( index, count );
							}
						} else {
							mainChart.setSampleDecimalCount( index, 0 );
						}
					}
				}

			} catch (NumberFormatException e) {
				System.out.println( StringTable.get( 269966 ) + property + StringTable.get( 1594 ) + value );
			}

		} else if ( property.equalsIgnoreCase( StringTable.get( 347598 ) ) || property.equalsIgnoreCase( StringTable.get( 347617 ) ) ) {
			// the thousands delimiter in the numbers
			mainChart.setThousandsDelimiter( value );

			// Both keys set the same delimiter, null included; only the second one also prints a
			// message.
			if ( property.equalsIgnoreCase( StringTable.get( 347617 ) ) ) {
				System.out.println( StringTable.get( 347636 ) );
			}

		} else if ( property.equalsIgnoreCase( StringTable.get( 347701 ) ) ) {
			// set the locale
			if ( value != null && value.length() > 0 ) {
				// The value is split by entry 186523 into a language and an optional country, and
				// without a country the language is used for both. Both parts are upper-cased.
				// When the country equals entry 347708, the locale uses the language as the
				// country and entry 347711 as the variant. A blank value sets a null locale.
				StringTokenizer st = new StringTokenizer( value, StringTable.get( 186523 ) );
				String language = st.nextToken();
				String country = language;

				if ( st.hasMoreElements() ) {
					country = st.nextToken();
				}
				if ( mainChart != null ) {
					if ( country.equalsIgnoreCase( StringTable.get( 347708 ) ) ) {
						mainChart.setLocale( new Locale( language.toUpperCase(), language.toUpperCase(), StringTable.get( 347711 ) ) );
					} else {
						mainChart.setLocale( new Locale( language.toUpperCase(), country.toUpperCase() ) );
					}
				}

			} else {
				if ( mainChart != null ) {
					mainChart.setLocale( null );
				}
			}

		} else if ( property.equals( StringTable.get( 347716 ) ) || property.equals( StringTable.get( 122423 ) ) ) {
			// draw the title
			mainChart.setTitle( unescape( value ) );
			// The title is shown only for a non-empty value, so an empty value also hides it.
			mainChart.setTitleOn( value != null && value.length() > 0 );

		} else if ( property.equals( StringTable.get( 347727 ) ) ) {
			// draw the legend on/off
			mainChart.setLegendOn( value != null && value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );

		} else if ( property.equals( StringTable.get( 347736 ) ) ) {
			// draw the legend position
			mainChart.setLegendPosition( 1 );
			// The position defaults to 1 and stays at 1 for unknown words, after a message. Words
			// are lowercased but not trimmed before they are compared.
			if ( value != null && value.trim().length() > 0 ) {
				value = value.toLowerCase();
				if ( value.equals( StringTable.get( 346972 ) ) ) {
					mainChart.setLegendPosition( 1 );

				} else if ( value.equals( StringTable.get( 346978 ) ) ) {
					mainChart.setLegendPosition( 2 );

				} else if ( value.equals( StringTable.get( 347751 ) ) ) {
					mainChart.setLegendPosition( 3 );

				} else if ( value.equals( StringTable.get( 347758 ) ) ) {
					mainChart.setLegendPosition( 0 );

				} else {
					System.out.println( StringTable.get( 347763 ) + value );
				}
			}

		} else if ( property.equals( StringTable.get( 347788 ) ) ) {
			// draw the legend columns
			if ( value != null && value.trim().length() > 0 ) {
				try {
					int columns = Integer.parseInt( value.trim() );
					mainChart.setLegendColumns( columns );
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 347802 ) + value );
				}
			}

		} else if ( property.equals( StringTable.get( 347826 ) ) ) {
			// reverse the legend order
			mainChart.setLegendReverseOn( value != null && value.equalsIgnoreCase( StringTable.get( 71044 ) ) );

		} else if ( property.equals( StringTable.get( 347842 ) ) ) {
			// 3D mode on or off
			mainChart.set3DModeOn( value != null && value.equalsIgnoreCase( StringTable.get( 71044 ) ) );

		} else if ( property.equals( StringTable.get( 347851 ) ) ) {
			// 3D depth
			mainChart.set3DDepth( -1 );
			// Depth -1 was set first, so a blank or malformed depth leaves it at -1.
			if ( value != null && value.trim().length() > 0 ) {
				try {
					int depth = Integer.parseInt( value.trim() );
					mainChart.set3DDepth( depth );
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 347859 ) + value );
				}
			}

		} else if ( property.equals( StringTable.get( 347877 ) ) ) {
			// 3D grid outline on or off
			mainChart.setGridOutline3DOn( value != null && value.equalsIgnoreCase( StringTable.get( 71044 ) ) );

		} else if ( property.equals( StringTable.get( 345829 ) ) ) {
			// handles general, global foreground
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				// The foreground falls back to black for blank values and for colors that do not
				// parse.
				Color c = parseColor( value );
				if ( c != null ) mainChart.setForeground( c );
				else mainChart.setForeground( Color.black );
			} else {
				mainChart.setForeground( Color.black );
			}

		} else if ( property.equals( StringTable.get( 185128 ) ) ) {
			// sets the general, global background
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				// Two colors separated by entry 1730. The first sets the background and falls back
				// to the fixed default when it does not parse; the second, if present, sets the
				// secondary background or null. With a single color the secondary background is
				// left as it was.
				StringTokenizer tk = new StringTokenizer( value.trim(), StringTable.get( 1730 ) );
				if ( tk.hasMoreTokens() ) {
					Color c = parseColor( (String)tk.nextElement() );
					if ( c != null ) mainChart.setBackground( c );
					else mainChart.setBackground( new Color( 0xE7DDE7 ) );
				}

				if ( tk.hasMoreTokens() ) {
					Color c = parseColor( (String)tk.nextElement() );
					if ( c != null ) mainChart.setSecondaryBackground( c );
					else mainChart.setSecondaryBackground( null );
				}

			} else {
				// set to default
				mainChart.setBackground( new Color( 0xE7DDE7 ) );
				mainChart.setSecondaryBackground( null );
			}

		} else if ( property.equals( StringTable.get( 347893 ) ) ) {
			// chart foreground color
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				Color c = parseColor( value );
				if ( c != null ) mainChart.setChartForeground( c );
				else mainChart.setChartForeground( Color.black );
			} else {
				mainChart.setChartForeground( Color.black );
			}

		} else if ( property.equals( StringTable.get( 347909 ) ) ) {
			// sets the graph background
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				// Works like the global background but falls back to white, and a blank value
				// resets both the chart background and the secondary chart background.
				StringTokenizer tk = new StringTokenizer( value.trim(), StringTable.get( 1730 ) );

				if ( tk.hasMoreTokens() ) {
					Color c = parseColor( (String)tk.nextElement() );
					if ( c != null ) mainChart.setChartBackground( c );
					else mainChart.setChartBackground( Color.white );
				}

				if ( tk.hasMoreTokens() ) {
					Color c = parseColor( (String)tk.nextElement() );
					if ( c != null ) mainChart.setSecondaryChartBackground( c );
					else mainChart.setSecondaryChartBackground( null );
				}

			} else {
				mainChart.setChartBackground( Color.white );
				mainChart.setSecondaryChartBackground( null );
			}

		} else if ( property.equals( StringTable.get( 347925 ) ) ) {
			// alternate chart background
			StringTokenizer st = new StringTokenizer( value.trim(), StringTable.get( 1730 ) );

			// The first token is compared with two keywords that derive a brighter or darker color
			// from the chart background as it is at that moment; otherwise the whole trimmed value
			// is parsed as one color, which may give null.
			if ( st.hasMoreTokens() ) {
				String m = (String)st.nextElement();

				if ( m.trim().equals( StringTable.get( 347950 ) ) ) {
					mainChart.setAlternateChartBackground( Renderer.getBrighter( mainChart.getChartBackground() ) );

				} else if ( m.trim().equals( StringTable.get( 347959 ) ) ) {
					mainChart.setAlternateChartBackground( Renderer.getDarker( mainChart.getChartBackground() ) );
				} else {
					// color
					mainChart.setAlternateChartBackground( parseColor( value.trim() ) );
				}
			}

		} else if ( property.equals( StringTable.get( 347966 ) ) ) {
			// title font
			if ( value != null && value.trim().length() > 0 ) {
				// The title font is stored under name 122453 and defaults to a bold 14-point font
				// named by entry 347976.
				mainChart.setFont( StringTable.get( 122453 ), parseFont( value, StringTable.get( 347976 ), Font.BOLD, 14 ) );
			} else {
				mainChart.setFont( StringTable.get( 122453 ), new Font( StringTable.get( 347976 ), Font.BOLD, 14 ) );
			}

		} else if ( property.equals( StringTable.get( 102762 ) ) ) {
			// chart font
			if ( value != null && value.trim().length() > 0 ) {
				mainChart.setFont( parseFont( value, StringTable.get( 95494 ), Font.PLAIN, 11 ) );
			} else {
				mainChart.setFont( new Font( StringTable.get( 95494 ), Font.PLAIN, 11 ) );
			}

		} else if ( property.endsWith( StringTable.get( 102762 ) ) ) {
			// named fonts
			if ( value != null && value.trim().length() > 0 ) {
				// Any other key that ends with the chart font key names a font of its own, and a
				// blank value removes that font by passing null. Keys that start with the
				// named-font prefix tested earlier never get here.
				mainChart.setFont( property, parseFont( value, StringTable.get( 95494 ), Font.PLAIN, 11 ) );
			} else {
				mainChart.setFont( property, null );
			}


		} else if ( property.equals( StringTable.get( 347983 ) ) ) {
			// graph insets
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				// Up to four integers in top, right, bottom, left order, and missing ones stay -1.
				// A malformed entry prints a message and skips the setter, so every inset stays as
				// it was. A blank value sets all four to -1.
				StringTokenizer tk = new StringTokenizer( value.trim(), StringTable.get( 336691 ) );
				int top = -1;
				int right = -1;
				int bottom = -1;
				int left = -1;

				try {
					if ( tk.hasMoreTokens() ) {
						top = Integer.parseInt( ((String)tk.nextElement()).trim() );
					}
					if ( tk.hasMoreTokens() ) {
						right = Integer.parseInt( ((String)tk.nextElement()).trim() );
					}
					if ( tk.hasMoreTokens() ) {
						bottom = Integer.parseInt( ((String)tk.nextElement()).trim() );
					}
					if ( tk.hasMoreTokens() ) {
						left = Integer.parseInt( ((String)tk.nextElement()).trim() );
					}
					mainChart.setGraphInsets( top, right, bottom, left );

				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 347995 ) + value );
				}
			} else {
				mainChart.setGraphInsets( -1, -1, -1, -1 );
			}

		} else if ( property.equals( StringTable.get( 348017 ) ) ) {
			// grid adjustment per side
			mainChart.setGridAdjustmentOn( 2, false );
			mainChart.setGridAdjustmentOn( 1, false );
			mainChart.setGridAdjustmentOn( 3, false );
			mainChart.setGridAdjustmentOn( 0, false );

			// All four sides were cleared first, so the value lists exactly the sides to adjust.
			// Entry 71044 turns all four on. Otherwise each listed word turns one side on, using
			// the same mapping as the legend position: the words that select position 1, 2, 3 or 0
			// there select side 1, 2, 3 or 0 here. Unknown words are skipped.
			if ( value != null && value.trim().length() > 0 ) {
				if ( value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) ) {
					mainChart.setGridAdjustmentOn( 2, true );
					mainChart.setGridAdjustmentOn( 1, true );
					mainChart.setGridAdjustmentOn( 3, true );
					mainChart.setGridAdjustmentOn( 0, true );

				} else {
					StringTokenizer tk = new StringTokenizer( value, StringTable.get( 336691 ) );
					while ( tk.hasMoreTokens() ) {
						value = tk.nextToken().trim();

						if ( value.equalsIgnoreCase( StringTable.get( 346978 ) ) ) {
							mainChart.setGridAdjustmentOn( 2, true );

						} else if ( value.equalsIgnoreCase( StringTable.get( 346972 ) ) ) {
							mainChart.setGridAdjustmentOn( 1, true );

						} else if ( value.equalsIgnoreCase( StringTable.get( 347751 ) ) ) {
							mainChart.setGridAdjustmentOn( 3, true );

						} else if ( value.equalsIgnoreCase( StringTable.get( 347758 ) ) ) {
							mainChart.setGridAdjustmentOn( 0, true );
						}
					}
				}
			}

		} else if ( property.equals( StringTable.get( 348034 ) ) ) {
			// value lines on or off
			mainChart.setValueLinesOn( value != null && value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );

		} else if ( property.equals( StringTable.get( 348047 ) ) ) {
			// sets the maximum number of value lines
			if ( value != null && value.trim().length() > 0 ) {
				// A malformed count prints a message and sets -1, the same as a blank value.
				try {
					mainChart.setMaxValueLineCount( Integer.parseInt( value.trim() ) );
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 348065 ) + value );
					mainChart.setMaxValueLineCount( -1 );
				}
			} else {
				mainChart.setMaxValueLineCount( -1 );
			}

		} else if ( property.equals( StringTable.get( 348093 ) ) ) {
			// default grid lines on or off
			if ( value != null ) {
				// With fewer than three entries, only the first is read, as the on/off flag. With
				// three or more, the second and third are parsed as numbers with no catch, so a
				// non-numeric one throws NumberFormatException out of this method and out of
				// applyProperties.
				String[] values = split( value, StringTable.get( 336691 ) );
				if ( values.length < 3 ) {
					mainChart.setDefaultGridLinesOn( values[ 0 ].trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );
				} else if ( values.length >= 3 ) {
					double graphThreshold = Double.valueOf( values[ 1 ] ).doubleValue();
					double niceMin = Double.valueOf( values[ 2 ] ).doubleValue();
					mainChart.setDefaultGridLines( values[ 0 ].trim().equalsIgnoreCase( StringTable.get( 71044 ) ), graphThreshold, niceMin );
				}
			}

		} else if ( property.equals( StringTable.get( 348112 ) ) ) {
			// default grid lines color
			mainChart.setDefaultGridLinesColor( null );
			// Only the first color of the list is used. The color was cleared first, so a first
			// entry that does not parse leaves null.
			if ( value != null && value.trim().length() > 0 ) {
				Color[] lineColors = parseColors( value );
				if ( lineColors != null && lineColors.length > 0 && lineColors[ 0 ] != null ) {
					mainChart.setDefaultGridLinesColor( lineColors[ 0 ] );
				}
			}

		} else if ( property.equals( StringTable.get( 348134 ) ) ) {
			// grid lines at the given values
			mainChart.setGridLines( null );
			if ( value != null ) {
				Double[] vals = parseDoubles( value );
				if ( vals != null ) {
					// Null entries of the number list stay 0.0 in the array passed on, so an entry
					// that does not parse becomes a grid line value of 0.0.
					double[] newvals = new double[ vals.length ];
					for ( int i = 0; i < vals.length; ++i ) {
						if ( vals[ i ] != null ) {
							newvals[ i ] = vals[ i ].doubleValue();
						}
					}
					mainChart.setGridLines( newvals );
				}
			}

		} else if ( property.equals( StringTable.get( 348144 ) ) ) {
			// grid lines color
			mainChart.setGridLinesColor( null );
			if ( value != null && value.trim().length() > 0 ) {
				Color[] lineColors = parseColors( value );
				if ( lineColors != null && lineColors.length > 0 && lineColors[ 0 ] != null ) {
					mainChart.setGridLinesColor( lineColors[ 0 ] );
				}
			}

		} else if ( property.equals( StringTable.get( 348159 ) ) ) {
			// grid line colors
			if ( value != null && value.trim().length() > 0 ) {
				Color[] colors = parseColors( value );
				mainChart.setGridLineColors( colors );
			} else {
				mainChart.setGridLineColors( null );
			}

		} else if ( property.equals( StringTable.get( 348174 ) ) ) {
			// value lines color
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				// Light gray is the fallback for blank values and for colors that do not parse.
				Color c = parseColor( value );
				if ( c != null ) mainChart.setValueLinesColor( c );
				else mainChart.setValueLinesColor( Color.lightGray );
			} else {
				mainChart.setValueLinesColor( Color.lightGray );
			}

		} else if ( property.startsWith( StringTable.get( 348190 ) ) ) {
			// range labels on or off
			int index = 0;
			if ( !property.equalsIgnoreCase( StringTable.get( 348190 ) ) ) {
				try {
					index = Integer.parseInt( property.substring( property.indexOf( StringTable.get( 340611 ) ) + 1 ) ) - 1;
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 346724 ) + property );
				}
			}
			if ( value != null && value.trim().length() > 0 ) {
				mainChart.setRangeLabelsOn( index, !value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );
			}

		} else if ( property.equals( StringTable.get( 348205 ) ) ) {
			// These text keys are passed on under their own name, with escapes resolved.
			mainChart.setTextProperty( property, unescape( value ) );

		} else if ( property.equals( StringTable.get( 348221 ) ) ) {
			mainChart.setTextProperty( property, unescape( value ) );

		} else if ( property.startsWith( StringTable.get( 348236 ) ) ) {
			mainChart.setTextProperty( property, unescape( value ) );

		} else if ( property.startsWith( StringTable.get( 348252 ) ) || property.startsWith( StringTable.get( 348269 ) ) ) {
			// label angle
			try {
				// The angle is stored under the property key. The value is parsed without
				// trimming, a blank value sets 0, and a malformed one prints a message and keeps
				// the old angle.
				if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
					mainChart.setLabelAngle( property, Integer.parseInt( value ) );
				} else {
					mainChart.setLabelAngle( property, 0 );
				}
			} catch (NumberFormatException e) {
				System.out.println( StringTable.get( 269966 ) + property + StringTable.get( 811 ) + value );
			}

		} else if ( property.equals( StringTable.get( 348287 ) ) ) {
			// sample scroller on or off
			mainChart.setSampleScrollerOn( value != null && value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );

		} else if ( property.equals( StringTable.get( 348304 ) ) ) {
			// zoom on or off
			mainChart.setZoomOn( value != null && value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );

		} else if ( property.equals( StringTable.get( 348311 ) ) ) {
			// sets the optional sample axis range
			mainChart.setSampleAxisRange( 0, 100 ); // reset first
			// Only lists of at least two entries change the range that was just reset; a null
			// entry falls back to 0 for the start or 100 for the end.
			if ( value != null && value.trim().length() > 0 ) {
				Double[] values = parseDoubles( value );
				if ( values.length >= 2 ) {
					mainChart.setSampleAxisRange( values[ 0 ] != null ? values[ 0 ].doubleValue() : 0, values[ 1 ] != null ? values[ 1 ].doubleValue() : 100 );
				}
			}

		} else if ( property.equals( StringTable.get( 348327 ) ) ) {
			// visible samples
			if ( value != null && value.length() > 0 ) {
				// The start defaults to 0 and the end to -1. If the second number is malformed,
				// the first is still applied; a blank value sets 0 and -1.
				int start = 0;
				int end = -1;

				StringTokenizer st = new StringTokenizer( value, StringTable.get( 336691 ) );

				try {
					if ( st.hasMoreTokens() ) {
						start = Integer.parseInt( ((String)st.nextElement()).trim() );
					}
					if ( st.hasMoreTokens() ) {
						end = Integer.parseInt( ((String)st.nextElement()).trim() );
					}
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 348342 ) + value );
				}
				mainChart.setVisibleSamples( start, end );
			} else {
				mainChart.setVisibleSamples( 0, -1 );
			}

		} else if ( property.startsWith( StringTable.get( 348367 ) ) ) {
			// print as bitmap
			mainChart.setPrintAsBitmap( value != null && value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );

		} else if ( property.equals( StringTable.get( 348381 ) ) ) {
			// floating on legend
			mainChart.setFloatingOnLegendOn( value == null || !value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );

		} else if ( property.startsWith( StringTable.get( 348401 ) ) ) {
			// target value lines
			if ( targetLines.containsKey( property ) ) {
				// Any line drawn earlier for this key is removed first, through its stored id, so
				// each key holds at most one line.
				String id = (String)targetLines.remove( property );
				mainChart.setTargetValueLine( id, 0, null, 0 );
			}
			if ( value != null && value.length() > 0 ) {
				// Tokens are split by the separator field: the unescaped text, which also serves
				// as the line's id; a number; a color that falls back to the value-line color; a
				// style word, where entry 270475 gives 1, entry 272184 gives 2 and anything else
				// 3; and an integer. Missing tokens keep these defaults, and the line is added
				// only when the text token is present.
				StringTokenizer st = new StringTokenizer( value, separator );
				String method = null;
				if ( st.hasMoreElements() ) {
					method = unescape( (String)st.nextElement() );
				}
				double value2 = 0;
				if ( st.hasMoreElements() ) {
					try {
						String token = (String)st.nextElement();
						value2 = ( new Double( token.trim() ) ).doubleValue();
					} catch (NumberFormatException e) {
						System.out.println( StringTable.get( 348417 ) + value );
					}
				}
				Color value3 = mainChart.getValueLinesColor();
				if ( st.hasMoreElements() ) {
					value3 = parseColor( ((String)st.nextElement()).trim() );
					if ( value3 == null ) value3 = mainChart.getValueLinesColor();
				}
				int value4 = 3;
				if ( st.hasMoreElements() ) {
					String token = ((String)st.nextElement()).trim();
					if ( token.equals( StringTable.get( 270475 ) ) ) {
						value4 = 1;
					} else if ( token.equals( StringTable.get( 272184 ) ) ) {
						value4 = 2;
					} else {
						value4 = 3;
					}
				}
				int value5 = 0;
				if ( st.hasMoreElements() ) {
					try {
						String token = (String)st.nextElement();
						value5 = ( new Integer( token.trim() ) ).intValue();
					} catch (NumberFormatException e) {
						System.out.println( StringTable.get( 348449 ) + value );
					}
				}
				if ( method != null ) {
					targetLines.put( property, method );
					mainChart.setTargetValueLineOnRange( method, value2, value3, value4, value5 );
				}
			}

		} else if ( property.equals( StringTable.get( 348481 ) ) ) {
			// target labels position
			if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
				// Words are lowercased but not trimmed. The two words that select legend position
				// 1 select 1 here, the words for legend positions 0 and 3 select 0, and any other
				// word selects -1.
				String pos = value.toLowerCase();
				if ( pos.equals( StringTable.get( 346972 ) ) || pos.equals( StringTable.get( 346978 ) ) ) {
					mainChart.setTargetLabelsPosition( 1 );

				} else if ( pos.equals( StringTable.get( 347758 ) ) || pos.equals( StringTable.get( 347751 ) ) ) {
					mainChart.setTargetLabelsPosition( 0 );

				} else {
					mainChart.setTargetLabelsPosition( -1 );
				}
			}

		} else if ( property.startsWith( StringTable.get( 348502 ) ) ) {
			// free labels: text, position and optional size
			if ( labelValues.containsKey( property ) ) {
				// The key's old label is cleared before the new value is parsed, so a blank value
				// only removes it.
				labelValues.remove( property );
				mainChart.setLabel( property, null, 0, 0 );
			}
			if ( value != null && value.length() > 0 ) {
				StringTokenizer st = new StringTokenizer( value, separator );
				String method = null;
				if ( st.hasMoreElements() ) {
					method = unescape( (String)st.nextElement() );
				}
				// x and y tokens without a '.' are read as integer positions, and tokens with one
				// as relative doubles, with -1 meaning not given. Example: tokens 10 and 20 place
				// the label with setLabel; 0.5 and 0.25 use setRelativeLabel; 10 and 0.25 complete
				// neither pair and only print a message. A given value of -1 cannot be told apart
				// from a missing one.
				int x = -1;
				double dx = -1;
				if ( st.hasMoreElements() ) {
					try {
						String token = (String)st.nextElement();
						if ( token.indexOf( '.' ) == -1 ) {
							x = ( new Integer( token.trim() ) ).intValue();
						} else {
							dx = ( new Double( token.trim() ) ).doubleValue();
						}
					} catch (NumberFormatException e) {
						System.out.println( StringTable.get( 269966 ) + property + StringTable.get( 348509 ) + value );
					}
				}
				int y = -1;
				double dy = -1;
				if ( st.hasMoreElements() ) {
					try {
						String token = (String)st.nextElement();
						if ( token.indexOf( '.' ) == -1 ) {
							y = ( new Integer( token.trim() ) ).intValue();
						} else {
							dy = ( new Double( token.trim() ) ).doubleValue();
						}
					} catch (NumberFormatException e) {
						System.out.println( StringTable.get( 269966 ) + property + StringTable.get( 348509 ) + value );
					}
				}
				int width = -1;
				if ( st.hasMoreElements() ) {
					try {
						String token = (String)st.nextElement();
						width = ( new Integer( token.trim() ) ).intValue();
					} catch (NumberFormatException e) {
						System.out.println( StringTable.get( 269966 ) + property + StringTable.get( 348509 ) + value );
					}
				}
				int height = -1;
				if ( st.hasMoreElements() ) {
					try {
						String token = (String)st.nextElement();
						height = ( new Integer( token.trim() ) ).intValue();
					} catch (NumberFormatException e) {
						System.out.println( StringTable.get( 269966 ) + property + StringTable.get( 348509 ) + value );
					}
				}
				if ( method != null ) {
					// The key is recorded before the chart call, so even a label that ends in the
					// message branch is cleared when the key next gets a value.
					labelValues.put( property, property );
					// The size is used only when both width and height are given. setSizedLabel takes
					// height before width.
					if ( width > -1 && height > -1 ) {
						if ( x != -1 && y != -1 ) {
							mainChart.setSizedLabel( property, method, x, y, height, width );
						} else if ( dx != -1 && dy != -1 ) {
							mainChart.setSizedRelativeLabel( property, method, dx, dy, height, width );
						} else {
							System.out.println( StringTable.get( 269966 ) + property + StringTable.get( 348509 ) + value );
						}
					} else if ( x != -1 && y != -1 ) {
						mainChart.setLabel( property, method, x, y );
					} else if ( dx != -1 && dy != -1 ) {
						mainChart.setRelativeLabel( property, method, dx, dy );
					} else {
						System.out.println( StringTable.get( 269966 ) + property + StringTable.get( 348509 ) + value );
					}
				}
			}

		} else if ( property.startsWith( StringTable.get( 348518 ) ) ) {
			// label position
			if ( value != null && value.length() > 0 ) {
				// The label id is built from entry 270475 plus the part of the key from entry
				// 340611 on, so the position, URL, text, angle, font and color keys for one label
				// number all address the same id.
				String num = StringTable.get( 270475 ) + property.substring( property.indexOf( StringTable.get( 340611 ) ) );
				StringTokenizer st = new StringTokenizer( value, separator );
				int x = -1;
				double dx = -1;
				if ( st.hasMoreElements() ) {
					try {
						String token = (String)st.nextElement();
						if ( token.indexOf( '.' ) == -1 ) {
							x = ( new Integer( token.trim() ) ).intValue();
						} else {
							dx = ( new Double( token.trim() ) ).doubleValue();
						}
					} catch (NumberFormatException e) {
						System.out.println( StringTable.get( 269966 ) + property + StringTable.get( 348509 ) + value );
					}
				}
				int y = -1;
				double dy = -1;
				if ( st.hasMoreElements() ) {
					try {
						String token = (String)st.nextElement();
						if ( token.indexOf( '.' ) == -1 ) {
							y = ( new Integer( token.trim() ) ).intValue();
						} else {
							dy = ( new Double( token.trim() ) ).doubleValue();
						}
					} catch (NumberFormatException e) {
						System.out.println( StringTable.get( 269966 ) + property + StringTable.get( 348509 ) + value );
					}
				}
				// Uses the same integer-or-relative rule as free labels, without text or size.
				if ( x != -1 && y != -1 ) {
					mainChart.setLabelPosition( num, x, y );
				} else if ( dx != -1 && dy != -1 ) {
					mainChart.setRelativeLabelPosition( num, dx, dy );
				} else {
					System.out.println( StringTable.get( 269966 ) + property + StringTable.get( 348509 ) + value );
				}
			}

		} else if ( property.startsWith( StringTable.get( 348533 ) ) ) {
			// label url
			String num = StringTable.get( 270475 ) + property.substring( property.indexOf( StringTable.get( 340611 ) ) );

			// The id's old URL is cleared first, so a blank value removes it.
			if ( labelUrls.containsKey( num ) ) {
				labelUrls.remove( num );
				mainChart.setLabelUrl( num, null );
			}
			if ( value != null && value.length() > 0 ) {
				labelUrls.put( num, value );
				mainChart.setLabelUrl( num, value );
			}

		} else if ( property.startsWith( StringTable.get( 348543 ) ) ) {
			// label text
			String num = StringTable.get( 270475 ) + property.substring( property.indexOf( StringTable.get( 340611 ) ) );

			// Texts are only recorded in labelTexts, under the built id; for key 348559 a blank
			// value restores the default entry.
			if ( value != null && value.trim().length() > 0 ) {
				labelTexts.put( num, value );
			} else {
				if ( property.equals( StringTable.get( 348559 ) ) ) {
					labelTexts.put( StringTable.get( 348574 ), StringTable.get( 348584 ) );

				} else {
					labelTexts.remove( property );
				}
			}

		} else if ( property.startsWith( StringTable.get( 348590 ) ) ) {
			// label angle
			String num = StringTable.get( 270475 ) + property.substring( property.indexOf( StringTable.get( 340611 ) ) );

			// A malformed angle prints a message and keeps the old one.
			try {
				int angle = Integer.parseInt( value.trim() );
				mainChart.setLabelAngle( num, angle );
			} catch (NumberFormatException e) {
				System.out.println( StringTable.get( 348602 ) + value );
			}

		} else if ( property.startsWith( StringTable.get( 348631 ) ) ) {
			String num = StringTable.get( 270475 ) + property.substring( property.indexOf( StringTable.get( 340611 ) ) );
			if ( value != null && value.trim().length() > 0 ) {
				// Label fonts default to a plain 11-point font named by entry 347976.
				mainChart.setFont( num, parseFont( value, StringTable.get( 347976 ), Font.PLAIN, 11 ) );
			} else {
				mainChart.setFont( num, new Font( StringTable.get( 347976 ), Font.PLAIN, 11 ) );
			}

		} else if ( property.startsWith( StringTable.get( 348642 ) ) ) {
			String num = StringTable.get( 270475 ) + property.substring( property.indexOf( StringTable.get( 340611 ) ) );
			// A blank value or a color that does not parse passes null.
			mainChart.setLabelColor( num, parseColor( value ) );

		} else if ( property.equalsIgnoreCase( StringTable.get( 348654 ) ) ) {
			if ( mainChart != null ) {
				mainChart.displayVersion = value != null && value.trim().equalsIgnoreCase( StringTable.get( 71044 ) );
			}

		} else if ( property.equalsIgnoreCase( StringTable.get( 345590 ) ) ) {
			mainChart.setAntialiasOn( value != null && value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );

		} else if ( property.equals( StringTable.get( 348669 ) ) || property.equals( StringTable.get( 348674 ) ) || property.startsWith( StringTable.get( 348574 ) ) || property.startsWith( StringTable.get( 348687 ) ) || property.startsWith( StringTable.get( 348691 ) ) || property.startsWith( StringTable.get( 348701 ) ) || property.equals( StringTable.get( 348708 ) ) || property.equals( StringTable.get( 346327 ) ) || property.startsWith( StringTable.get( 346337 ) ) || property.startsWith( StringTable.get( 346373 ) ) ) {
			// ignore properties
		} else if ( chartType.equals( StringTable.get( 344167 ) ) && ( barChart != null ) ) {
			// Type branches are reached only when no general test matched, and a key that matches
			// no test in the branch for chartType is dropped silently. This branch needs the bar
			// type and a bound bar chart.
			if ( property.equals( StringTable.get( 348725 ) ) ) {
				// bar labels
				if ( value != null && value.length() > 0 ) {
					String[] labels = split( unescape( value ), separator );
					barChart.setBarLabels( labels );
				} else {
					barChart.setBarLabels( null );
				}

			} else if ( property.equals( StringTable.get( 348735 ) ) ) {
				// bar labels on
				barChart.setBarLabelsOn( value != null && value.equalsIgnoreCase( StringTable.get( 71044 ) ) );

			} else if ( property.equals( StringTable.get( 348747 ) ) ) {
				// sample label style
				System.out.println( property + StringTable.get( 348761 ) );

				// This key prints a message, then sets style 3 or 4 for two words and style 2 for
				// anything else.
				if ( value != null && value.trim().equalsIgnoreCase( StringTable.get( 347219 ) ) ) {
					barChart.setSampleLabelStyle( 3 );
				} else if ( value != null && value.trim().equalsIgnoreCase( StringTable.get( 347316 ) ) ) {
					barChart.setSampleLabelStyle( 4 );
				} else {
					barChart.setSampleLabelStyle( 2 );
				}

			} else if ( property.equals( StringTable.get( 348798 ) ) ) {
				// bar label colors
				Color[] colors = parseColors( value );
				// Colors go to each sample of the bar chart, and samples past the end of the list
				// get null.
				int count = barChart.getSampleCount();

				for ( int i = 0; i < count; ++i ) {
					if ( ( colors != null ) && ( i < colors.length ) ) {
						barChart.setBarLabelColor( i, colors[ i ] );
					} else {
						barChart.setBarLabelColor( i, null );
					}
				}

			} else if ( property.equals( StringTable.get( 348813 ) ) ) {
				// bar label auto spacing on
				barChart.setAutoLabelSpacingOn( value != null && value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );

			} else if ( property.equals( StringTable.get( 348832 ) ) ) {
				// multi color on
				barChart.setMultiColorOn( value != null && value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );

			} else if ( property.equals( StringTable.get( 348845 ) ) ) {
				// multi series on
				barChart.setMultiSeriesOn( value != null && value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );

			} else if ( property.equals( StringTable.get( 348859 ) ) ) {
				// bar outline
				barChart.setBarOutlineOn( value == null || !value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) );

			} else if ( property.startsWith( StringTable.get( 348873 ) ) ) {
				// bar outline color
				barChart.setBarOutlineColor( null );
				if ( value != null ) {
					barChart.setBarOutlineColor( parseColor( value ) );
				}

			} else if ( property.equals( StringTable.get( 345634 ) ) ) {
				// bar alignment
				if ( value != null && value.trim().equalsIgnoreCase( StringTable.get( 256622 ) ) )
					barChart.setBarAlignment( 0 );
				else barChart.setBarAlignment( 1 );

			} else if ( property.equals( StringTable.get( 348889 ) ) ) {
				// A null value leaves the bar type unchanged; two words select types 1 and 2, and
				// any other value selects 0.
				if ( value != null ) {
					if ( value.trim().equalsIgnoreCase( StringTable.get( 185120 ) ) ) {
						barChart.setBarType( 1 );
					} else if ( value != null && value.trim().equalsIgnoreCase( StringTable.get( 345613 ) ) ) {
						barChart.setBarType( 2 );
					} else {
						barChart.setBarType( 0 );
					}
				}
			} else if ( property.equals( StringTable.get( 348897 ) ) ) {
				if ( value != null ) {
					if ( value.trim().equalsIgnoreCase( StringTable.get( 348906 ) ) ) {
						barChart.setBarShape( 1 );
					} else {
						barChart.setBarShape( 0 );
					}
				}

			} else if ( property.equals( StringTable.get( 185080 ) ) ) {
				try {
					if ( ( value != null ) && ( value.trim().length() > 0 ) ) {
						// The width is a double, with 0.4 for blank and malformed values.
						double w = new Double( value.trim() ).doubleValue();
						barChart.setBarWidth( w );

					} else {
						barChart.setBarWidth( 0.4 );
					}
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 348915 ) + value );
					barChart.setBarWidth( 0.4 );
				}
			}

		} else if ( ( chartType.equals( StringTable.get( 344171 ) ) || chartType.equals( StringTable.get( 346514 ) ) || chartType.equals( StringTable.get( 346524 ) ) ) && ( lineChart != null ) ) {

			if ( property.equals( StringTable.get( 348813 ) ) ) {
				// auto label spacing
				lineChart.setAutoLabelSpacingOn( value != null && value.equalsIgnoreCase( StringTable.get( 71044 ) ) );

			} else if ( property.startsWith( StringTable.get( 348934 ) ) ) {
				// areas between two values, with optional colors
				if ( value != null && value.length() > 0 ) {
					// The area index is read from character 5 on when the key starts with the
					// longer entry 348939; other area keys use index 0. A malformed index is not
					// caught, so NumberFormatException leaves this method.
					int index = 0;
					if ( property.startsWith( StringTable.get( 348939 ) ) ) {
						index = Integer.parseInt( property.substring( 5 ) );
					}

					// Tokens are two integers for the area bounds, then an optional background
					// color and an optional foreground color. Missing bounds stay -1, and a
					// missing foreground reuses the background color.
					StringTokenizer st = new StringTokenizer( value, separator );

					int x = -1;
					if ( st.hasMoreElements() ) {
						try {
							String token = unescape( (String)st.nextElement() );
							x = ( new Integer( token.trim() ) ).intValue();
						} catch (NumberFormatException e) {
							System.out.println( StringTable.get( 348945 ) + value );
						}
					}
					int y = -1;
					if ( st.hasMoreElements() ) {
						try {
							String token = unescape( (String)st.nextElement() );
							y = ( new Integer( token.trim() ) ).intValue();
						} catch (NumberFormatException e) {
							System.out.println( StringTable.get( 348945 ) + value );
						}
					}
					Color c1 = null;
					if ( st.hasMoreElements() ) {
						c1 = parseColor( ((String)st.nextElement()).trim() );
					}
					Color c2 = null;
					if ( st.hasMoreElements() ) {
						c2 = parseColor( ((String)st.nextElement()).trim() );
					}
					lineChart.setArea( index, x, y );
					if ( c1 != null ) {
						lineChart.setAreaBackground( index, c1 );
					}
					if ( c2 != null ) {
						lineChart.setAreaForeground( index, c2 );
					} else {
						lineChart.setAreaForeground( index, c1 );
					}
				}

			} else if ( property.equals( StringTable.get( 348960 ) ) ) {
				// draw or do not draw the line
				if ( value != null && value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) ) {
					// Entry 71044 turns every series line off. A list of indices turns all lines
					// on and then turns each listed index off; indices are truncated to int and
					// out-of-range ones are ignored, so with 3 series a list of 0 and 2 leaves a
					// line only on series 1. A blank value turns all lines on.
					lineChart.setSeriesLinesOn( false );
				} else if ( value != null && value.trim().length() > 0 ) {
					// all lines on, then turn the listed series off
					lineChart.setSeriesLinesOn( true );

					Double[] indices = parseDoubles( value );

					int total = lineChart.getSeriesCount();
					for ( int i = 0; i < indices.length; ++i ) {
						if ( ( indices[ i ] != null ) && ( indices[ i ].intValue() >= 0 ) && ( indices[ i ].intValue() < total ) ) {
							lineChart.setSeriesLineOn( indices[ i ].intValue(), false );
						}
					}
				} else {
					// all lines on
					lineChart.setSeriesLinesOn( true );
				}

			} else if ( property.equals( StringTable.get( 348974 ) ) ) {
				// draw or do not draw the connected lines
				lineChart.setConnectedLinesOn( -1, false );

				// All connected lines were turned off first. Entry 71044 turns them all on, and a
				// list turns on only the listed series.
				if ( value != null && value.trim().equalsIgnoreCase( StringTable.get( 71044 ) ) ) {
					lineChart.setConnectedLinesOn( -1, true );

				} else if ( value != null && value.trim().length() > 0 ) {
					// turn the listed series on
					Double[] indices = parseDoubles( value );
					int total = lineChart.getSeriesCount();
					for ( int i = 0; i < indices.length; ++i ) {
						if ( ( indices[ i ] != null ) && ( indices[ i ].intValue() >= 0 ) && ( indices[ i ].intValue() < total ) ) {
							lineChart.setConnectedLinesOn( indices[ i ].intValue(), true );
						}
					}
				}

			} else if ( property.equals( StringTable.get( 348991 ) ) ) {
				// set the line width
				if ( value != null && value.trim().length() > 0 ) {
					Double[] widths = parseDoubles( value );
					// A single width with more than one series applies to every series through
					// index -1; otherwise widths go to series by position, and null entries are
					// skipped. Widths are truncated to int, so 1.9 gives 1. A blank value sets
					// width 2 for every series.
					if ( widths.length == 1 && lineChart.getSeriesCount() > 1 && widths[ 0 ] != null ) {
						lineChart.setLineWidth( -1, widths[ 0 ].intValue() );

					} else {
						for ( int i = 0; i < widths.length; ++i ) {
							if ( widths[ i ] != null ) {
								lineChart.setLineWidth( i, widths[ i ].intValue() );
							}
						}
					}
				} else {
					lineChart.setLineWidth( -1, 2 );
				}

			} else if ( property.equals( StringTable.get( 349001 ) ) ) {
				// set line styles
				if ( value != null ) {
					// Entry 349011 gives style 1 and anything else gives 0, with the same
					// single-entry-for-all rule as line widths.
					String[] styles = split( value, StringTable.get( 336691 ) );
					if ( styles == null || styles.length == 0 ) {
						return;

					} else if ( styles.length == 1 && lineChart.getSeriesCount() > 1 && styles[ 0 ] != null ) {
						if ( styles[ 0 ].trim().equalsIgnoreCase( StringTable.get( 349011 ) ) ) {
							lineChart.setLineStyle( -1, 1 );
						} else {
							lineChart.setLineStyle( -1, 0 );
						}

					} else {
						// set styles individually
						for ( int i = 0; i < styles.length; ++i ) {
							if ( styles[ i ] != null && styles[ i ].trim().equalsIgnoreCase( StringTable.get( 349011 ) ) ) {
								lineChart.setLineStyle( i, 1 );
							} else {
								lineChart.setLineStyle( i, 0 );
							}
						}
					}
				}

			} else if ( property.equals( StringTable.get( 349016 ) ) ) {
				// set line 3d depths
				if ( value != null && value.trim().length() > 0 ) {
					// Same single-entry-for-all rule as widths, but depths stay doubles; a blank
					// value sets 1.0 for every series.
					Double[] depths = parseDoubles( value );
					if ( depths.length == 1 && lineChart.getSeriesCount() > 1 && depths[ 0 ] != null ) {
						lineChart.setLine3DDepth( -1, depths[ 0 ].doubleValue() );

					} else {
						for ( int i = 0; i < depths.length; ++i ) {
							if ( depths[ i ] != null ) {
								lineChart.setLine3DDepth( i, depths[ i ].doubleValue() );
							}
						}
					}
				} else {
					lineChart.setLine3DDepth( -1, 1.0 );
				}

			} else if ( property.equals( StringTable.get( 349028 ) ) ) {
				// sets the line 3d outlines
				boolean[] flags = parseBooleans( value );
				// Flags are reused in a cycle over the series, and each outline is set to the
				// inverse of its flag. Example: flags true and false over five series turn
				// outlines off for series 0, 2 and 4 and on for 1 and 3. A null value changes
				// nothing.
				int total = lineChart.getSeriesCount();
				for ( int i = 0; ( flags != null ) && ( flags.length > 0 ) && ( i < total ); ++i ) {
					lineChart.setOutlineOn( i, !flags[ i % flags.length ] );
				}

			} else if ( property.equals( StringTable.get( 349039 ) ) ) {
				// set the line strokes, one list of dash distances per series
				if ( value != null && value.trim().length() > 0 ) {
					// One entry per series, split by entry 336691; each entry is split again by
					// entry 1730 into dash lengths read as integers. A malformed length prints a
					// message and stays 0 in the pattern.
					String[] dashes = split( value, StringTable.get( 336691 ) );
					if ( dashes == null || dashes.length == 0 ) {
						return;
					}

					// for each series
					for ( int i = 0; i < dashes.length; ++i ) {
						String[] distances = split( dashes[ i ], StringTable.get( 1730 ) );

						float[] fdistances = new float[ distances.length ];
						for ( int j = 0; j < distances.length; ++j ) {
							try {
								if ( distances[ j ] != null ) {
									fdistances[ j ] = Integer.parseInt( distances[ j ].trim() );
								}
							} catch (NumberFormatException e) {
								System.out.println( StringTable.get( 349050 ) + distances[ j ] );
							}
						}
						lineChart.setDashPattern( i, fdistances );
					}
				}

			} else if ( property.equals( StringTable.get( 349067 ) ) ) {
				// set the 3d-layout
				if ( value != null ) {
					// Entry 345613 selects layout 0, and any other non-null value selects 1.
					if ( value != null && value.trim().equalsIgnoreCase( StringTable.get( 345613 ) ) ) {
						lineChart.setLine3DLayout( 0 );
					} else {
						lineChart.setLine3DLayout( 1 );
					}
				}

			} else if ( property.equals( StringTable.get( 349080 ) ) ) {
				// draw the lines in 'stacked' fashion, one value on top of another
				lineChart.setStacked( value != null && value.equalsIgnoreCase( StringTable.get( 71044 ) ) );

			} else if ( property.equals( StringTable.get( 349090 ) ) ) {
				// draw highlights for line samples
				boolean[] flags = parseBooleans( value );
				// Flags cycle over the series as for outlines; with no flags, every series has
				// highlights off.
				int total = lineChart.getSeriesCount();
				for ( int i = 0; i < total; ++i ) {
					if ( flags != null && flags.length > 0 ) {
						lineChart.setSampleHighlightOn( i, flags[ i % flags.length ] );
					} else {
						lineChart.setSampleHighlightOn( i, false );
					}
				}

			} else if ( property.equals( StringTable.get( 349108 ) ) ) {
				// highlight styles
				int[] values = parseHighlightStyles( value );
				// Styles cycle over the series while each series keeps its current highlight size,
				// so the style key and the size key can be applied in either order.
				int total = lineChart.getSeriesCount();
				for ( int i = 0; i < total; ++i ) {
					int size = lineChart.getSampleHighlightSize( i );
					int index = 0;
					if ( values != null && values.length > 0 ) {
						index = values[ i % values.length ];
					}
					lineChart.setSampleHighlight( i, index, size );
				}

			} else if ( property.equals( StringTable.get( 349129 ) ) ) {
				// highlight sizes
				int total = lineChart.getSeriesCount();
				// Sizes cycle over the series while each series keeps its current style; missing
				// or unparsable sizes fall back to 6.
				Double[] values = parseDoubles( value );
				for ( int i = 0; i < total; ++i ) {
					int style = lineChart.getSampleHighlightStyle( i );
					int size = 6;
					if ( values != null && values.length > 0 && values[ i % values.length ] != null ) {
						size = values[ i % values.length ].intValue();
					}
					lineChart.setSampleHighlight( i, style, size );
				}
			}

		} else if ( chartType.equals( StringTable.get( 345006 ) ) && ( pieChart != null ) ) {
			// piechart
			if ( property.equals( StringTable.get( 185145 ) ) ) {
				// pie angle
				if ( value != null && value.trim().length() > 0 ) {
					try {
						// The angle is clamped to 10..80, so 95 gives 80 and 5 gives 10; blank or
						// malformed values give 20.
						int angle = Math.min( 80, Math.max( 10, Integer.parseInt( value ) ) );
						pieChart.setAngle( angle );

					} catch (NumberFormatException e) {
						System.out.println( StringTable.get( 349149 ) + value );
						pieChart.setAngle( 20 );
					}
				} else {
					pieChart.setAngle( 20 );
				}

			} else if ( property.equals( StringTable.get( 185154 ) ) ) {
				// pie depth
				if ( value != null && value.trim().length() > 0 ) {
					try {
						// The depth is parsed as a float and clamped to 0.0..1.0; blank or
						// malformed values give 0.4.
						double depth = Math.min( 1.0, Math.max( 0.0, new Float( value ).floatValue() ) );
						pieChart.setDepth( (float)depth );

					} catch (NumberFormatException e) {
						System.out.println( StringTable.get( 349165 ) + value );
						pieChart.setDepth( 0.4f );
					}
				} else {
					pieChart.setDepth( 0.4f );
				}

			} else if ( property.equals( StringTable.get( 349181 ) ) ) {
				// pie percent labels on
				pieChart.setPercentLabelsOn( value != null && value.equalsIgnoreCase( StringTable.get( 71044 ) ) );

			} else if ( property.equals( StringTable.get( 349197 ) ) ) {
				// sets the pie percent label style
				pieChart.setPercentLabelStyle( 3 );

				// The default is style 3, and three words select 0, 1 or 5.
				if ( value != null && value.trim().length() > 0 ) {
					if ( value.trim().equalsIgnoreCase( StringTable.get( 347212 ) ) ) {
						pieChart.setPercentLabelStyle( 0 );
					} else if ( value.trim().equalsIgnoreCase( StringTable.get( 345865 ) ) ) {
						pieChart.setPercentLabelStyle( 1 );
					} else if ( value.trim().equalsIgnoreCase( StringTable.get( 347228 ) ) ) {
						pieChart.setPercentLabelStyle( 5 );
					}
				}

			} else if ( property.equals( StringTable.get( 349215 ) ) ) {
				// sets the pie label on or off
				pieChart.setPieLabelsOn( value != null && value.equalsIgnoreCase( StringTable.get( 71044 ) ) );

			} else if ( property.startsWith( StringTable.get( 349227 ) ) ) {
				// sets the inside pie label color
				int index = -1; // all slices unless an index is given

				try {
					// The slice index is read from character 18 on when the key is longer than 18
					// characters; a malformed index prints a message and keeps -1. Only the first
					// color of the list is used.
					if ( property.length() > 18 ) {
						index = Integer.parseInt( property.substring( 18 ) );
					}
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 349244 ) + property );
				}

				Color color = parseColors( value )[ 0 ];
				pieChart.setInsideLabelColor( index, color );

			} else if ( property.startsWith( StringTable.get( 349292 ) ) ) {
				// sets the outside pie label color
				int index = -1; // all slices unless an index is given

				try {
					if ( property.length() > 18 ) {
						index = Integer.parseInt( property.substring( 18 ) );
					}
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 349310 ) + property );
				}

				Color color = parseColors( value )[ 0 ];
				pieChart.setOutsideLabelColor( index, color );

			} else if ( property.startsWith( StringTable.get( 349359 ) ) ) {
				// sets the pointing pie label color
				int index = -1; // all slices unless an index is given

				try {
					if ( property.length() > 18 ) {
						index = Integer.parseInt( property.substring( 19 ) );
					}
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 349378 ) + property );
				}

				Color color = parseColors( value )[ 0 ];
				pieChart.setPointingLabelColor( index, color );

			} else if ( property.equals( StringTable.get( 349428 ) ) ) {
				// pie percent decimals
				if ( value != null && value.trim().length() > 0 ) {
					try {
						// The value is parsed without trimming; blank or malformed values give 0.
						pieChart.setPercentDecimalCount( Integer.parseInt( value ) );

					} catch (NumberFormatException e) {
						System.out.println( StringTable.get( 349448 ) + value );
						pieChart.setPercentDecimalCount( 0 );
					}
				} else {
					pieChart.setPercentDecimalCount( 0 );
				}

			} else if ( property.equals( StringTable.get( 349478 ) ) ) {
				// set the pie slice seperator
				pieChart.setSliceSeparatorOn( value != null && value.equalsIgnoreCase( StringTable.get( 71044 ) ) );

			} else if ( property.equals( StringTable.get( 349495 ) ) ) {
				// pie slice seperator color
				if ( value != null && value.length() > 0 ) {
					pieChart.setSliceSeparatorColor( parseColor( value ) );
				} else {
					pieChart.setSliceSeparatorColor( null );
				}

			} else if ( property.equals( StringTable.get( 349515 ) ) ) {
				// sets the pie chart selection style
				int pattern = 0;

				// The two words are compared exactly, without trimming or lowercasing, and any
				// other value gives pattern 0.
				if ( value != null ) {
					if ( value.equals( StringTable.get( 346188 ) ) ) {
						pattern = 1;
					} else if ( value.equals( StringTable.get( 349530 ) ) ) {
						pattern = 2;
					}
				}
				pieChart.setSelectionStyle( pattern );

			} else if ( property.equals( StringTable.get( 349539 ) ) ) {
				// set the detach distance
				pieChart.setDetachedDistance( 0.1 );

				// The distance was reset to 0.1 first, so a malformed value leaves 0.1, and
				// negative values are raised to 0. The slice detach key reads whatever distance is
				// in effect when it is applied.
				if ( value != null && value.length() > 0 ) {
					try {
						double dvalue = new Double( value ).doubleValue();
						pieChart.setDetachedDistance( Math.max( 0, dvalue ) );
					} catch (NumberFormatException e) {
						System.out.println( StringTable.get( 349556 ) + value );
					}
				}

			} else if ( property.startsWith( StringTable.get( 349581 ) ) ) {
				// detaches a slice
				int index = (property.equals( StringTable.get( 349581 ) )) ? 0 : -1;

				// The bare key addresses sample 0, and any other key starts at -1 before reading
				// an index from character 15 on.
				try {
					if ( property.length() > 15 ) {
						index = Integer.parseInt( property.substring( 15 ) );
					}
				} catch (NumberFormatException e) {
					System.out.println( StringTable.get( 349596 ) + property );
				}

				Double[] sliceIndices = parseDoubles( value );
				int total = pieChart.getSeriesCount();
				int sc = pieChart.getSampleCount();

				// With one series, the value lists sample indices: every sample is reset to 0.0,
				// and the listed ones below the sample count get the current detach distance. With
				// several series, the key's index names one sample and the value lists series:
				// that sample is reset in every series and then detached in the listed ones.
				// Example: three series, key index 2 and a list of 0 and 2 detach sample 2 in
				// series 0 and 2 only.
				if ( total == 1 ) {
					// detach specific samples
					for ( int i = 0; i < sc; ++i ) {
						pieChart.setDetachedAmount( 0, i, 0.0 );
					}

					if ( sliceIndices != null ) {
						double amount = pieChart.getDetachedDistance();

						// detach specific samples
						for ( int i = 0; ( sliceIndices != null ) && ( i < sliceIndices.length ); ++i ) {
							if ( sliceIndices[ i ] == null ) continue;
							int sliceIndex = sliceIndices[ i ].intValue();
							if ( sliceIndex < sc ) {
								pieChart.setDetachedAmount( 0, sliceIndex, amount );
							}
						}
					}
				} else if ( index < sc ) {
					// detach specific series
					for ( int i = 0; i < total; ++i ) {
						pieChart.setDetachedAmount( i, index, 0.0 );
					}

					if ( sliceIndices != null ) {
						double amount = pieChart.getDetachedDistance();

						// detach specific series
						for ( int i = 0; ( sliceIndices != null ) && ( i < sliceIndices.length ); ++i ) {
							if ( sliceIndices[ i ] == null ) continue;
							int sliceIndex = sliceIndices[ i ].intValue();
							if ( sliceIndex < total ) {
								pieChart.setDetachedAmount( sliceIndex, index, amount );
							}
						}
					}
				}

			} else if ( property.equals( StringTable.get( 349642 ) ) ) {
				// sets pie rotation on/off
				pieChart.setRotationOn( value != null && value.equalsIgnoreCase( StringTable.get( 71044 ) ) );
			}
		}
	}

	/**
	 * Stores a non-null image on the chart under its name, then links it by that name as the grid
	 * image, as a legend entry or as a sample highlight; a null image only unlinks it. setProperty
	 * ignores these names.
	 */
	protected void setImageProperty( String name, Image image ) {
		if ( image != null ) mainChart.setImage( name, image );

		if ( name.equalsIgnoreCase( StringTable.get( 346327 ) ) ) {
			if ( image != null ) {
				mainChart.setGridImage( StringTable.get( 346327 ) );
			} else {
				mainChart.setGridImage( null );
			}

		} else if ( name.startsWith( StringTable.get( 346337 ) ) ) {
			try {
				// The number after entry 340611 is used as the legend index as it stands, without
				// the minus one that range keys apply.
				int index = Integer.parseInt( name.substring( name.indexOf( StringTable.get( 340611 ) ) + 1 ) );
				if ( image != null ) {
					mainChart.setLegendImage( index, name );
				} else {
					mainChart.setLegendImage( index, null );
				}
			} catch (NumberFormatException ex) {
				System.out.println( StringTable.get( 346350 ) + name );
			}

		} else if ( name.startsWith( StringTable.get( 346373 ) ) ) {
			// sample highlight image for all samples, a series, or one sample of a series
			try {
				// The bare name sets the image for every series and sample, with -1 and -1.
				// Otherwise the part from character 21 on holds a series index, optionally
				// followed by an underscore and a sample index. These calls go to lineChart, so
				// they need a bound line chart.
				if ( name.equals( StringTable.get( 346373 ) ) ) {
					lineChart.setSampleHighlightImage( -1, -1, name );
				} else if ( name.indexOf( '_', 21 ) == -1 ) {
					int index = Integer.parseInt( name.substring( 21 ) );
					lineChart.setSampleHighlightImage( index, -1, name );
				} else {
					int index1 = Integer.parseInt( name.substring( 21, name.indexOf( '_', 21 ) ) );
					int index2 = Integer.parseInt( name.substring( name.indexOf( '_', 21 ) + 1 ) );
					lineChart.setSampleHighlightImage( index1, index2, name );
				}
			} catch (NumberFormatException ex) {
				System.out.println( StringTable.get( 346394 ) + name );
			}
		}
	}

	/** Splits a delimited list into flags, one per entry.
	 * @param str the delimited list
	 */
	protected boolean[] parseBooleans( String str ) {
		// A null list gives null and an empty one a zero-length array; each token is true only
		// when it equals entry 71044, ignoring case.
		boolean[] flags = null;
		if ( str != null ) {
			StringTokenizer st = new StringTokenizer( str, StringTable.get( 336691 ) );
			flags = new boolean[ st.countTokens() ];
			for ( int i = 0; i < flags.length; ++i ) {
				String type = st.nextToken().trim();
				flags[ i ] = type.equalsIgnoreCase( StringTable.get( 71044 ) );
			}
		}
		return flags;
	}

	/** Maps a delimited list of highlight style names to style indices.
	 * @param str the delimited list of style names
	 */
	protected int[] parseHighlightStyles( String str ) {
		// Nine style words map to 0..8. Unknown words print a message and become 0, the same value
		// the first word maps to.
		int[] styles = null;
		if ( str != null ) {
			StringTokenizer st = new StringTokenizer( str, StringTable.get( 336691 ) );
			styles = new int[ st.countTokens() ];
			for ( int i = 0; i < styles.length; ++i ) {
				String type = st.nextToken().trim().toLowerCase();
				if ( type.equals( StringTable.get( 346188 ) ) ) {
					styles[ i ] = 0;
				} else if ( type.equals( StringTable.get( 346195 ) ) ) {
					styles[ i ] = 1;
				} else if ( type.equals( StringTable.get( 346209 ) ) ) {
					styles[ i ] = 2;
				} else if ( type.equals( StringTable.get( 346223 ) ) ) {
					styles[ i ] = 3;
				} else if ( type.equals( StringTable.get( 346230 ) ) ) {
					styles[ i ] = 4;
				} else if ( type.equals( StringTable.get( 346244 ) ) ) {
					styles[ i ] = 5;
				} else if ( type.equals( StringTable.get( 346258 ) ) ) {
					styles[ i ] = 6;
				} else if ( type.equals( StringTable.get( 346266 ) ) ) {
					styles[ i ] = 7;
				} else if ( type.equals( StringTable.get( 346281 ) ) ) {
					styles[ i ] = 8;
				} else {
					styles[ i ] = 0;
					System.out.println( StringTable.get( 346296 ) + type );
				}
			}
		}
		return styles;
	}

	/**
	 * Splits with the current separator field, so the result depends on any separator key applied
	 * earlier.
	 */
	protected String[] splitStrings( String value ) {
		return split( value, separator );
	}

	/**
	 * Delegates to Chart.split with the given delimiter, which may differ from the separator
	 * field.
	 */
	protected String[] split( String value, String separator ) {
		return Chart.split( value, separator );
	}

	/**
	 * Entries that are null or do not parse are left null in the result, so callers must check
	 * each slot; a null list from Chart.split gives null.
	 */
	protected Color[] parseColors( String list ) {
		Color[] colors = null;
		String[] colorlist = Chart.split( list, StringTable.get( 336691 ) );
		if ( colorlist != null ) {
			colors = new Color[ colorlist.length ];
			for ( int i = 0; i < colors.length; ++i ) {
				// entries may be null; those stay null
				if ( colorlist[ i ] != null ) {
					colors[ i ] = parseColor( colorlist[ i ].trim() );
				}
			}
		}
		return colors;
	}

	/**
	 * The word is trimmed and lowercased first. Two words map to BOLD plus ITALIC, which is 3, and
	 * unrecognized words give PLAIN.
	 */
	static int parseStyle( String style ) {
		style = style.toLowerCase().trim();
		if ( style.equals( StringTable.get( 346154 ) ) ) {
			return Font.BOLD;
		} else if ( style.equals( StringTable.get( 346159 ) ) ) {
			return Font.ITALIC;
		} else if ( style.equals( StringTable.get( 346166 ) ) || style.equals( StringTable.get( 346177 ) ) ) {
			return Font.BOLD + Font.ITALIC;
		}
		return Font.PLAIN;
	}

	/** Parses a delimited font value of name, style and size.
	 * @param fontName the default font name
	 * @param fontStyle the default font style: Font.PLAIN, Font.BOLD, or Font.ITALIC
	 * @param fontSize the default font size
	 */
	public Font parseFont( String value, String fontName, int fontStyle, int fontSize ) {
		// Tokens are the name, style and size, split by entry 336691 and each optional from the
		// end, so a value with only a name keeps the default style and size. The name is used
		// untrimmed. A non-numeric size gives 12 rather than the default size, and only the
		// default size is clamped at 0.
		StringTokenizer st = new StringTokenizer( value, StringTable.get( 336691 ) );
		String fname = fontName;
		int fsize = Math.max( 0, fontSize );
		int fstyle = fontStyle;

		if ( st.hasMoreTokens() ) {
			fname = st.nextToken();
		}
		if ( st.hasMoreTokens() ) {
			fstyle = parseStyle( st.nextToken() );
		}
		if ( st.hasMoreTokens() ) {
			try {
				fsize = Integer.parseInt( st.nextToken().trim() );
			} catch (NumberFormatException e) {
				fsize = 12;
			}
		}
		return new Font( fname, fstyle, fsize );
	}

	/** Parses a color given as a list of components, a hex value or a color name. */
	public static Color parseColor( String value ) {
		if ( ( value == null ) || ( value.length() == 0 ) ) return null;

		// alpha values are only read when the system property check passes
		boolean hasAlpha = !(System.getProperty( StringTable.get( 345186 ) ).startsWith( StringTable.get( 345199 ) ));

		// hasAlpha is false when system property 345186 starts with entry 345199, and then alpha
		// parts are ignored. A value that contains entry 336691 is read as integer parts split by
		// entry 186523: red, green, blue and an optional alpha. Missing parts, or values outside
		// 0..255, which the Color constructor rejects, print a message and return null.
		if ( value.indexOf( StringTable.get( 336691 ) ) >= 0 ) {
			StringTokenizer st = new StringTokenizer( value, StringTable.get( 186523 ) );
			try {
				int red = Integer.parseInt( st.nextToken() );
				int green = Integer.parseInt( st.nextToken() );
				int blue = Integer.parseInt( st.nextToken() );
				if ( hasAlpha && st.hasMoreTokens() ) {
					int alpha = Integer.parseInt( st.nextToken() );
					return new Color( red, green, blue, alpha );
				}
				return new Color( red, green, blue );

			} catch (Exception e) {
				System.out.println( StringTable.get( 346014 ) + value );
				return null;
			}

		} else if ( value.startsWith( StringTable.get( 346034 ) ) ) { // hex
			// Hex digits are read from index 1, so the prefix is taken to be one character. Six
			// digits give an opaque color, and eight give alpha as well when hasAlpha is true;
			// shorter or non-hex input prints a message and returns null.
			try {
				int red = Integer.parseInt( value.substring( 1, 3 ), 16 );
				int green = Integer.parseInt( value.substring( 3, 5 ), 16 );
				int blue = Integer.parseInt( value.substring( 5, 7 ), 16 );
				if ( hasAlpha && ( value.length() >= 9 ) ) {
					int alpha = Integer.parseInt( value.substring( 7, 9 ), 16 );
					return new Color( red, green, blue, alpha );
				}
				return new Color( red, green, blue );

			} catch (Exception e) {
				System.out.println( StringTable.get( 346036 ) + value );
				return null;
			}
		} else {
			// Names are lowercased and matched against thirteen AWT color constants. An unknown
			// name returns null and prints a message, unless it equals entry 77204.
			value = value.toLowerCase();
			if ( value.equals( StringTable.get( 346056 ) ) ) return Color.black;
			if ( value.equals( StringTable.get( 346062 ) ) ) return Color.blue;
			if ( value.equals( StringTable.get( 346067 ) ) ) return Color.cyan;
			if ( value.equals( StringTable.get( 346072 ) ) ) return Color.darkGray;
			if ( value.equals( StringTable.get( 346081 ) ) ) return Color.gray;
			if ( value.equals( StringTable.get( 346086 ) ) ) return Color.green;
			if ( value.equals( StringTable.get( 346092 ) ) ) return Color.lightGray;
			if ( value.equals( StringTable.get( 346102 ) ) ) return Color.magenta;
			if ( value.equals( StringTable.get( 346110 ) ) ) return Color.orange;
			if ( value.equals( StringTable.get( 346117 ) ) ) return Color.pink;
			if ( value.equals( StringTable.get( 346122 ) ) ) return Color.red;
			if ( value.equals( StringTable.get( 185139 ) ) ) return Color.white;
			if ( value.equals( StringTable.get( 346126 ) ) ) return Color.yellow;

			// report unknown color names
			if ( !( value.equals( StringTable.get( 77204 ) ) )) System.out.println( StringTable.get( 346133 ) + value );

			return null;
		}
	}

	/** generates a comma delimited list of integers. */
	public String joinInts( int[] indices ) {
		// Example: 3, 1 and 4 give "3,1,4". An empty array gives an empty string, as does null.
		if ( indices == null ) return "";

		StringBuffer sb = new StringBuffer( 100 );
		for ( int i = 0; i < indices.length; ++i ) {
			sb.append( indices[ i ] );
			if ( i < indices.length - 1 ) {
				sb.append( ',' );
			}
		}
		return sb.toString();
	}

	/** Replaces backslash-n sequences with newlines and backslash-u sequences with the given character. */
	protected static String unescape( String value ) {
		// The output can be sized to the input because an escape never makes the text longer. A
		// backslash and n become one newline. A backslash, u and four hex digits become that
		// character, so a backslash, u and 0020 give a space. If the four characters after u are
		// not hex, only the backslash is copied, and the u and the rest follow as plain text. A
		// backslash-u with fewer than four characters after the u is copied unchanged.
		if ( value == null ) return null;

		char[] chars = value.toCharArray();
		char[] chars2 = new char[ chars.length ];
		int len = 0;

		for ( int i = 0; i < chars.length; ++i ) {
			if ( ( i < chars.length - 1 ) && ( chars[ i ] == '\\' ) && ( chars[ i + 1 ] == 'n' ) ) {
				chars2[ len++ ] = '\n';
				i++;

			} else if ( ( i < chars.length - 5 ) && ( chars[ i ] == '\\' ) && ( chars[ i + 1 ] == 'u' ) ) {
				try {
					int uchar = Integer.parseInt( value.substring( i + 2, i + 6 ), 16 );
					chars2[ len++ ] = (char)uchar;
					i += 5;
				} catch (NumberFormatException e) {
					chars2[ len++ ] = chars[ i ];
				}

			} else {
				chars2[ len++ ] = chars[ i ];
			}
		}
		return new String( chars2, 0, len );
	}


	/** converts the parameter string to an array of doubles, can have null array members. */
	protected static Double[] parseDoubles( String list ) {
		// Entries that are null or not numbers stay null, so every entry keeps its position in the
		// array; a null list from Chart.split gives null. new Double accepts leading and trailing
		// whitespace around a number.
		Double[] doubles = null;
		String[] values = Chart.split( list, StringTable.get( 336691 ) );
		if ( values != null ) {
			doubles = new Double[ values.length ];
			for ( int i = 0; i < values.length; ++i ) {
				if ( values[ i ] != null ) {
					try {
						doubles[ i ] = new Double( values[ i ] );
					} catch (NumberFormatException e) {
					}
				}
			}
		}
		return doubles;
	}

}
