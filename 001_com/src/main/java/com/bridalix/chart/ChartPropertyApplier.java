/*
 * Turns string-keyed settings into calls on an attached chart component and on overlay charts it
 * creates. A caller sets the chart type, attaches a component with attachComponent, and only then
 * calls applyProperties or applyProperty, since applyProperty throws IllegalStateException while
 * no chart is attached. applyProperties fixes an order: a few keys first, then a derived sample
 * count, then the remaining keys in table order, and last the range keys in a fixed order.
 * applyProperty lowercases each key and runs it through one long chain of tests, where shared keys
 * come first and bar, line or pie keys are reached only when the chart type matches. Helper
 * methods turn list strings into colors, fonts, doubles, ints, booleans and unescaped text.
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

public class ChartPropertyApplier
{
	/**
	 * Six range key families, in the order applyProperties replays them. The first is the relative
	 * range family, so relativeRanges is filled before the upper and lower range keys read it as
	 * their fallback.
	 */
	private String rangeNames[] = {I.I_2.I(390110), I.I_2.I(390140), I.I_2.I(390169), I.I_2.I(390346), I.I_2.I(390201), I.I_2.I(390228)};
	/**
	 * Typed views of the attached component. attachComponent sets only the one that matches
	 * chartType, while a sub-chart applier gets all three assigned directly after it is created.
	 * The bar, line and pie branches of applyProperty do nothing while their reference is null.
	 */
	protected BarChart barChart;
	protected LineChart2 lineChart;
	protected PieChart pieChart;
	/**
	 * The component every general key is applied to; applyProperty refuses to run while it is
	 * null.
	 */
	protected Chart chart;
	/**
	 * Selects which typed reference attachComponent fills and which type-specific branch
	 * applyProperty may enter. Several label style keys call chartType.equals, so it must be set
	 * before those keys are applied.
	 */
	protected String chartType;
	/**
	 * Becomes true once an explicit sample count key is applied through applyProperty; from then
	 * on a data list longer than the current count no longer raises the count. Nothing in this
	 * class sets it back to false.
	 */
	private boolean sampleCountLocked;
	/**
	 * One slot per range index; -1 means no relative range. Any stored value is an absolute value,
	 * so a set slot is never below zero.
	 */
	private double relativeRanges[];
	/**
	 * Separator for label, text, area and target lists; starts at the default list separator and
	 * is replaced by the separator key.
	 */
	protected String separator = I.I_2.I(333214);
	/**
	 * Maps each target line key to the data text it last set, so reapplying the key can first
	 * clear the old line on the chart.
	 */
	protected Hashtable targetValueLines;
	/**
	 * Holds each label key that placed a label, so a later value for that key first removes the
	 * old label.
	 */
	protected Hashtable labelKeys;
	/**
	 * Label URL per derived label key, kept so a new value first clears the old URL on the chart.
	 */
	protected Hashtable labelUrls;
	/**
	 * Label texts by derived label key; one default entry is put in by initialize and again by
	 * reset.
	 */
	protected Hashtable labelTexts;
	/**
	 * Sub-chart appliers keyed by the lowercased key that created them; applyProperty forwards
	 * suffixed keys to them.
	 */
	Hashtable subChartAppliers;
	
	/**
	 * Builds every table through initialize, so the fields are ready before any key arrives.
	 */
	public ChartPropertyApplier()
	{
		initialize();
	}

	/**
	 * Has no body here, so calling it on a plain applier changes nothing.
	 */
	public void apply(ChartApplet applet)
	{
	}
	
	/**
	 * Puts every table and range slot in its starting state. Calling it again drops all tracked
	 * target lines, labels, URLs, texts and sub-charts without any call on the chart, so what the
	 * chart already shows stays.
	 */
	public void initialize()
	{
		// Suffixed range keys address slot suffix minus one, so suffixes 1 to 25 map to slots 0 to
		// 24.
		relativeRanges = new double[25];
		
		// -1 marks a slot with no relative range; the upper and lower range branches test against
		// it.
		for(int i = 0; i < relativeRanges.length; i++)
			relativeRanges[i] = -1;
		
		targetValueLines = new Hashtable();
		labelKeys = new Hashtable();
		labelUrls = new Hashtable();
		labelTexts = new Hashtable();
		
		// Seeds the one default label text; reset, and a blank value for one label text key, put
		// the same pair back.
		labelTexts.put(I.I_2.I(391938), I.I_2.I(391948));
		subChartAppliers = new Hashtable();
	}
	
	/**
	 * Clears URLs, label texts and sub-chart appliers but keeps target lines, label keys, relative
	 * ranges and the sample count lock. It makes no chart calls, so overlays already added stay on
	 * the chart.
	 */
	public void reset()
	{
		labelUrls.clear();
		labelTexts.clear();
		// Restores the default label text right after clearing, as initialize does.
		labelTexts.put(I.I_2.I(391938), I.I_2.I(391948));
		subChartAppliers.clear();
	}

	public void setChartType(String chartType)
	{
		this.chartType = chartType;
	}
	
	public String getChartType()
	{
		return chartType;
	}
	
	/**
	 * Stores the component as the chart and, by chartType, also in one typed field; each cast
	 * throws ClassCastException when the component does not fit. A null component sets chart and
	 * the matching typed field to null, and the argument is returned unchanged.
	 */
	public Component attachComponent(Component component)
	{
		chart = (Chart)component;
		
		// chartType is null-checked here, so attaching before a type is set fills only chart.
		if(chartType != null && chartType.equals(I.I_2.I(385601)))
			lineChart = (LineChart2)component;
		else if(chartType != null && chartType.equals(I.I_2.I(389354)))
			pieChart = (PieChart)component;
		else if(chartType != null && chartType.equals(I.I_2.I(389358)))
			barChart = (BarChart)component;
		
		return component;
	}
	

	
	public Chart getChart()
	{
		return chart;
	}



	/**
	 * Always returns null here.
	 */
	protected ChartBase findChart(String index)
	{
		return null;
	}
	
	/**
	 * Keys are stored lowercased, so the index must be given in lower case to find an applier.
	 */
	public ChartPropertyApplier getSubChart(String index)
	{
		return (ChartPropertyApplier)subChartAppliers.get(index);
	}
	
	/**
	 * Applies a whole table of settings in an order that lets dependent keys see their inputs. The
	 * table is changed while this runs: the separator key is removed, range keys are taken out and
	 * only those with values are put back, and the saved sample and series count values are put
	 * back at the end. A null table does nothing.
	 */
	public void applyProperties(Hashtable props)
	{
		if(props == null)
			return;
		
		// These five keys go first; two of them are read under one key and applied under a
		// different key name. All five stay in the table, so the general loop below applies them
		// again under their own names.
		if(props.get(I.I_2.I(316939)) != null)
			applyProperty(I.I_2.I(316939), (String)props.get(I.I_2.I(316939)));
		
		if(props.get(I.I_2.I(389870)) != null)
			applyProperty(I.I_2.I(389870), (String)props.get(I.I_2.I(389870)));
		
		if(props.get(I.I_2.I(397754)) != null)
			applyProperty(I.I_2.I(397774), (String)props.get(I.I_2.I(397754)));
		
		if(props.get(I.I_2.I(396877)) != null)
			applyProperty(I.I_2.I(396877), (String)props.get(I.I_2.I(396877)));
		
		if(props.get(I.I_2.I(397794)) != null)
			applyProperty(I.I_2.I(397815), (String)props.get(I.I_2.I(397794)));
		
		// Numbered sub-chart keys are applied from 1 upward and stop at the first missing number,
		// so a gap hides every later number from this pass. Each number may also carry a companion
		// key built from the number and a fixed suffix.
		int i = 1;
		
		while(props.get(I.I_2.I(389870) + i) != null)
		{
			applyProperty(I.I_2.I(389870) + i, (String)props.get(I.I_2.I(389870) + i));
			

			if(props.get(I.I_2.I(389870) + i + I.I_2.I(397836)) != null)
				applyProperty(I.I_2.I(389870) + i + I.I_2.I(397836), (String)props.get(I.I_2.I(389870) + i + I.I_2.I(397836)));
			
			i ++;
		}
		
		// seriesCount stays 1 unless a series count key exists; then it is read back from the
		// chart, so the chart's stored count, not the raw text, sizes the samples below.
		int seriesCount = 1;
		
		if(props.containsKey(I.I_2.I(390041)))
		{
			applyProperty(I.I_2.I(397849), (String)props.get(I.I_2.I(390041)));
			seriesCount = chart.getSeriesCount();
		}
		
		// Applied early under another key name, before any data key.
		if(props.containsKey(I.I_2.I(391273)))
			applyProperty(I.I_2.I(389059), (String)props.get(I.I_2.I(391273)));

		// The sample count comes from the first source that applies: an explicit count, the length
		// of the single unindexed data list when there is one series, or the longest indexed data
		// list. With two series holding 5 and 3 values the count becomes 5. Derived counts start
		// from 1, so empty data still gives 1.
		int sampleCount = 1;
		if(props.get(I.I_2.I(389994)) != null)
		{
			try
			{
				sampleCount = Integer.parseInt((String)props.get(I.I_2.I(389994)));
				
			}catch(Exception e)
			{
				// An unparsable explicit count is reported and leaves the count at 1.
				System.out.println(I.I_2.I(397861) + props.get(I.I_2.I(389994)));
			}
		}else if(seriesCount == 1 && props.get(I.I_2.I(389967)) != null)
		{
			Double values[] = parseDoubles((String)props.get(I.I_2.I(389967)));
			sampleCount = Math.max(values != null ? values.length : 0, sampleCount);
		}else
		{
			for(i = 0; i < seriesCount; i++)
			{
				if(props.get(I.I_2.I(389980) + i) != null)
				{
					Double values[] = parseDoubles((String)props.get(I.I_2.I(389980) + i));
					sampleCount = Math.max(values != null ? values.length : 0, sampleCount);
				}
			}
		}
		
		// Set before any data key is applied, so data lists are sized against this count.
		chart.setSampleCount(sampleCount);

		/* enforce the order of setting 'double' min and max range values */
		String temp = (String)props.get(I.I_2.I(389994));
		// Both raw values are saved here and put back under their keys at the end.
		String temp2 = (String)props.get(I.I_2.I(390041));
		// Range keys are pulled out so the general loop below does not apply them in the table's
		// hash order.
		Hashtable rangeProps = new Hashtable();
		
		// For each family the bare name is tried at j 0, and the name plus the suffix separator
		// plus j for j from 1 to 24.
		for(i = 0; i < rangeNames.length; i++)
		{
			for(int j = 0; j < 25; j++)
			{
				
				String key = rangeNames[i];
				
				if(j > 0)
					key = rangeNames[i] + I.I_2.I(389712) + j;
				
				if(props.containsKey(key))
					rangeProps.put(key, props.remove(key));
			}
			
			
		}
		
		// Applied under another key name and removed before the loop, so the loop does not see it
		// again.
		if(props.get(I.I_2.I(390498)) != null)
		{
			applyProperty(I.I_2.I(389336), (String)props.get(I.I_2.I(390498)));
			props.remove(I.I_2.I(390498));
		}
		
		// Hashtable enumeration order is unspecified, so keys applied in this loop must not rely
		// on one another's order.
		for(Enumeration e = props.keys(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			
			applyProperty(key, (String)props.get(key));
		}
		
		/* enforce the order of setting 'double' min and max range values */
		for(i = 0; i < rangeNames.length; i++)
		{
			// Replays range keys family by family, so every relative range is stored before any
			// upper or lower range reads it as a fallback. A key is applied only when the chart
			// reports a range at that index, and an absent key is applied with a null value, which
			// resets the range in the families that reset on blank input.
			for(int j = 0; j < 25; j++)
			{
				String key = rangeNames[i];
				if(j > 0)
					key = key+ I.I_2.I(389712) + j;
				
				String val = (String)rangeProps.get(key);
				// Index 0 has two spellings: the bare name and the name with suffix 1. Both are
				// checked with hasRange(j-1), so the bare name is checked with -1. Suffix 1 is
				// applied only when it has a value, so an absent suffix-1 key cannot reset index 0
				// after the bare name set it.
				if(chart.hasRange(j-1) && (j != 1 || val != null))
				{
					applyProperty(key, val);
					// Only keys with a value go back into the table; absent ones stay out.
					if(val != null)
						props.put(key, val);
				}
				
			}
		}
		
		if(temp != null)
			props.put(I.I_2.I(389994), temp);
		if(temp2 != null)
			props.put(I.I_2.I(390041), temp2);
	}
	/**
	 * Applies one key. The name is lowercased before every test, so keys match in any case, and
	 * the first matching test wins, which makes the order of the prefix tests part of the key
	 * syntax. Keys that match nothing fall through to the branch for the current chart type and
	 * are otherwise ignored; malformed numbers are mostly reported on standard output and then
	 * skipped or replaced by a default.
	 */
	public void applyProperty(String name, String value)
	{
		// A null name is ignored even before the chart check.
		if(name == null)
			return;
		
		String lname = name.toLowerCase();
		
		// Checked on every call, so the branches below use chart without a null test.
		if(chart == null)
			throw new IllegalStateException(I.I_2.I(389806));
			
		// Overlay insets read up to four numbers as top, left, bottom, right, and missing ones are
		// 0; a list of 5 and 10 gives top 5, left 10, bottom 0, right 0. A blank value sets all
		// four to 0.
		if(lname.equals(I.I_2.I(389832)))
		{
			if(value != null && value.trim().length() > 0)
			{
				Double[] res = parseDoubles(value);
				if(res != null)
				{
					double top = 0, left = 0, bottom = 0, right = 0;
					
					try
					{
						if(res.length>0)
							top = res[0];
						if(res.length>1)
							left = res[1];
						if(res.length>2)
							bottom = res[2];
						if(res.length>3)
							right = res[3];
						
						chart.setOverlayInsets(top, left, bottom, right);
					}catch(NumberFormatException e)
					{
						System.out.println(I.I_2.I(389846) + value);
					}
					
					
					
				}
			}else
			{
				chart.setOverlayInsets(0, 0, 0, 0);
			}
		}else if(lname.startsWith(I.I_2.I(389870)))
		{
			// A sub-chart key containing the suffix separator is forwarded: the part before it
			// selects a registered applier and the rest is applied there as that applier's key. A
			// name with no registered applier drops the key.
			int index = lname.indexOf(I.I_2.I(389712));
			
			if(index > -1)
			{
				String subChartName = lname.substring(0, index).toLowerCase();
				
				ChartPropertyApplier applier = (ChartPropertyApplier)subChartAppliers.get(subChartName);
				
				if(applier != null)
				{
					applier.applyProperty(lname.substring(index+1), value);
				}
				
				
			}else if(!subChartAppliers.containsKey(lname))
			{
			
				// A bare sub-chart key creates an overlay only the first time; once registered,
				// later values for the same key are skipped.
				if(value != null)
				{
					
					LineChart2 lc; BarChart bc; PieChart pc;
					ChartPropertyApplier app = null;
					ChartBase c = null;
					
					// The type name is matched in lower case, so the value is case-insensitive;
					// only six names are accepted and any other is reported.
					value = value.toLowerCase();
					
					if(value != null)
					{
						if(value.equals(I.I_2.I(389358)) || value.equals(I.I_2.I(385601)) || 
								value.equals(I.I_2.I(389354)) || value.equals(I.I_2.I(389878)) || 
								value.equals(I.I_2.I(389888)) || value.equals(I.I_2.I(389895)))
						{
							// Fresh instances of all three chart kinds are made every time, though
							// at most one becomes the overlay.
							lc = new LineChart2();
							bc = new BarChart();
							pc = new PieChart();
							
							// For these two types the applier comes from
							// ChartApplet.createChartManager, or is a plain applier when that
							// returns null, and the component comes from its attachComponent; the
							// result is also taken as the line chart. A plain applier's
							// attachComponent returns its null argument, so c is null in that
							// case.
							if(value.equals(I.I_2.I(389888)) || value.equals(I.I_2.I(389878)))
							{
								app = ChartApplet.createChartManager();
								
								if(app == null)
									app = new ChartPropertyApplier();
								
								app.setChartType(value);
								c = (ChartBase)app.attachComponent(null);
								lc = (LineChart2)c;
							}else if(value.equals(I.I_2.I(389895)))
							{
								// Same creation path, but the component is not taken as the line
								// chart.
								app = ChartApplet.createChartManager();
								
								if(app == null)
									app = new ChartPropertyApplier();
								
								app.setChartType(value);
								c = (ChartBase)app.attachComponent(null);
							}else if(value.equals(I.I_2.I(385601)))
								c = lc;
							else if(value.equals(I.I_2.I(389358)))
								c = bc;
							else if(value.equals(I.I_2.I(389354)))
								c = pc;
							
							
							// For the three plain types a new plain applier gets the type and the
							// matching new instance, so its chart field points at the overlay.
							if(value.equals(I.I_2.I(389358)) || value.equals(I.I_2.I(385601)) || value.equals(I.I_2.I(389354)))
							{
								app = new ChartPropertyApplier();
								app.setChartType(value);
								app.attachComponent(c);
								
								
							}
							
							
							// Overwrites the typed fields attachComponent set, so the applier
							// holds all three instances; for the plain types the one matching its
							// type is the overlay itself.
							app.lineChart = lc;
							app.barChart = bc;
							app.pieChart = pc;
							
						}else
							System.out.println(I.I_2.I(389903) + lname + I.I_2.I(385408) + value);
					}
					
					// Registration and overlay happen together, so an unknown type name leaves
					// nothing registered and the same key can be tried again.
					if(app != null)
					{
						subChartAppliers.put(lname, app);
						chart.addOverlay(c);
					}
				}else
				{
					subChartAppliers.remove(lname);
				}
			}
		}else if(lname.equals(I.I_2.I(389921)))
		{
			// Width keeps the current height, and the height branch below keeps the current width;
			// only whole numbers are accepted.
			if(value != null && value.trim().length() > 0)
			{
				try
				{
					int width = Integer.parseInt(value.trim());

					chart.setSize(width, (int)chart.getSize().getHeight());
					
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(389927) + value);
				}
			}
		}else if(lname.equals(I.I_2.I(389943)))
		{
			if(value != null && value.trim().length() > 0)
			{
				try
				{
					int height = Integer.parseInt(value.trim());

					chart.setSize((int)chart.getSize().getWidth(), height);
					
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(389950) + value);
				}
			}
		}else if(lname.startsWith(I.I_2.I(389967)))
		{
			try
			{
				// The bare data key fills series 0; an indexed key takes its series number from
				// the characters after the first 13. An index outside the chart's series range is
				// ignored, and a non-numeric index is reported.
				int index = 0;
				
				if(lname.startsWith(I.I_2.I(389980)))
					index = Integer.parseInt(lname.substring(13));
								
				if(value != null && value.trim().length() > 0)
				{
					
					Double newValues[] = parseDoubles(value);
					
					if(newValues != null && index >= 0 && index < chart.getSeriesCount())
					{
						int count = chart.getSampleCount();
						
						// While the count is not locked, a longer list raises the sample count to
						// its length before values are written.
						if(!sampleCountLocked && newValues.length > count)
						{
							chart.setSampleCount(newValues.length);
							count = newValues.length;
						}
						
						// Every sample up to the count is visited: a parsed number is stored,
						// while a missing or unparsable entry clears the existing sample. With a
						// count of 4 and a list of two numbers, samples 2 and 3 are cleared.
						for(int k = 0; k < count; k++)
						{
							if(k < newValues.length && newValues[k] != null)
							{
								chart.setSampleValue(index, k, newValues[k]);
							}else
							{
								DataPoint newSample = chart.getSample(index, k);
								if(newSample != null)
									newSample.clearValue();
							}
						}
					}
					
				}else
				{
					// A blank value clears the whole series.
					if(index >= 0 && index < chart.getSeriesCount())
						chart.setSampleValues(index, null);
				}
				
				
			}catch(NumberFormatException e)
			{
				System.out.println(I.I_2.I(185669) + lname + I.I_2.I(385408) + value);
			}
		}else if(lname.equals(I.I_2.I(389994)))
		{
			// A negative count becomes 0; a bad number leaves both the count and the lock
			// unchanged.
			if(value != null && value.trim().length() > 0)
			{
				try
				{
					chart.setSampleCount(Math.max(0, Integer.parseInt(value.trim())));
					
					/* an explicit sample count keeps the data values from enlarging it */
					
					sampleCountLocked = true;
					
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(390006) + value);
				}
			
			}
			
		}else if(lname.equals(I.I_2.I(389028)))
		{
			// Each list item is one sample, in order, and may hold a primary and a secondary color
			// split by a second delimiter. A color that is not recognised sets that color to null.
			// The tokenizer is built straight from the value, so the value must not be null.
			StringTokenizer tk = new StringTokenizer(value, I.I_2.I(333214));
			int index = 0;
			
			while(tk.hasMoreTokens())
			{
				String s = tk.nextToken();
				
				StringTokenizer tk2 = new StringTokenizer(s, I.I_2.I(3213));

				if(tk2.hasMoreTokens())
				{
					Color c = parseColor(((String)tk2.nextElement()).trim());
					
					if(c != null)
						chart.setSampleColor(index, c);
					else
						chart.setSampleColor(index, null);
				}
				
				if(tk2.hasMoreTokens())
				{
					Color c = parseColor(((String)tk2.nextElement()).trim());
					
					if(c != null)
						chart.setSampleSecondaryColor(index, c);
					else
						chart.setSampleSecondaryColor(index, null);
				}
				
				
				// The sample index advances once per item.
				index++;
			}
			
		}else if(lname.equals(I.I_2.I(390028)))
		{
			// Blank clears the legend colors; otherwise each item gives one color, null where it
			// is not recognised.
			if(value != null && value.trim().length() > 0)
			{
				Color colors[] = parseColors(value);
				
				chart.setLegendColors(colors);
			}else
			{
				chart.setLegendColors(null);
			}
		}else if(lname.equals(I.I_2.I(390041)))
		{
			// The series count is at least 1; blank sets 1 and a bad number leaves it unchanged.
			if(value != null && value.trim().length() > 0)
			{
				try
				{
					chart.setSeriesCount(Math.max(1, Integer.parseInt(value.trim())));
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(390053) + value);
				}
			}else
			{
				chart.setSeriesCount(1);
			}
		}else if(lname.startsWith(I.I_2.I(390075)))
		{
			try
			{
				// The series index comes from the characters after the first 12. A value v selects
				// range v minus 1, floored at 0, so 1 and 0 both give range 0 and 3 gives 2; blank
				// gives 0. The inner catch reports a bad value, the outer one a bad key.
				int index = Integer.parseInt(lname.substring(12));
				
				if(index >= 0 && index < chart.getSeriesCount())
				{
					if(value != null && value.length() > 0)
					{
						try
						{
							int count = Math.max(Integer.parseInt(value.trim()) - 1, 0);
							
							chart.setSeriesRange(index, count);
						}catch(NumberFormatException e)
						{
							System.out.println(I.I_2.I(390088) + lname + I.I_2.I(385408) + value);
						}
							
						
					}else
					{
						chart.setSeriesRange(index, 0);
					}
				}
			}catch(NumberFormatException e)
			{
				System.out.println(I.I_2.I(385908) + lname + I.I_2.I(385408) + value);
			}
			
		}else if(lname.startsWith(I.I_2.I(390110)))
		{
			// The bare name means slot 0 and a suffixed name k means slot k minus 1, so the bare
			// name and suffix 1 address the same slot. An unparsable suffix is reported and falls
			// back to slot 0.
			int index = 0;
			if(!lname.equalsIgnoreCase(I.I_2.I(390110)))
			{
				try
				{
					int start = lname.indexOf(I.I_2.I(389712)) + 1;
					index = Integer.parseInt(lname.substring(start)) - 1;
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(390088) + lname);
				}
			}
			try
			{
				if(value != null && value.trim().length() > 0)
				{
					// The magnitude is stored and used for both the upper and lower bound, so -5
					// and 5 give the same result.
					relativeRanges[index] = new Double(value.trim()).doubleValue();
					relativeRanges[index] = Math.abs(relativeRanges[index]);
					
					chart.adjustUpperRange(index, 1, relativeRanges[index]);
					chart.adjustLowerRange(index, 1, relativeRanges[index]);
													
				}else
				{
					// Blank input clears the slot to -1 and resets both bounds of this range.
					relativeRanges[index] = -1;
					chart.resetUpperRange(index, 1);
					chart.resetLowerRange(index, 1);
				}
			}catch(NumberFormatException e)
			{
				// A bad number clears the slot and calls resetRanges instead of resetting only
				// this index.
				System.out.println(I.I_2.I(390120) + value);
				relativeRanges[index] = -1;
				chart.resetRanges(1.0);
				
			}
		}else if(lname.equals(I.I_2.I(390140)) || lname.startsWith(I.I_2.I(390146)))
		{
			// Upper range: an explicit number wins; otherwise the stored relative range for the
			// same index is used, and with none the upper bound is reset. A bad number takes the
			// same fallback after being reported.
			int index = 0;
			if(!lname.equalsIgnoreCase(I.I_2.I(390140)))
			{
				try
				{
					int start = lname.indexOf(I.I_2.I(389712)) + 1;
					index = Integer.parseInt(lname.substring(start)) - 1;
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(390088) + lname);
				}
			}
			try
			{
				if(value != null && value.trim().length() > 0)
				{
					chart.setRange(index, new Double(value.trim()).doubleValue());
				}else if(relativeRanges[index] > -1)
				{
					chart.adjustUpperRange(index, 1, relativeRanges[index]);
				}else
				{
					chart.resetUpperRange(index, 1);
				}
			}catch(NumberFormatException e)
			{
				
				System.out.println(I.I_2.I(390153) + value);
				if(relativeRanges[index] != -1)
				{
					chart.adjustUpperRange(index, 1, relativeRanges[index]);
				}else
					chart.resetUpperRange(index, 1);
			}
		}else if(lname.startsWith(I.I_2.I(390169)))
		{
			// Lower range mirrors the upper range, using the lower-bound calls.
			int index = 0;
			if(!lname.equalsIgnoreCase(I.I_2.I(390169)))
			{
				try
				{
					int start = lname.indexOf(I.I_2.I(389712)) + 1;
					index = Integer.parseInt(lname.substring(start)) - 1;
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(390088) + lname);
				}
			}
			try
			{
				if(value != null && value.trim().length() > 0)
				{
					chart.setLowerRange(index, new Double(value.trim()).doubleValue());
				}else if(relativeRanges[index] != -1)
					chart.adjustLowerRange(index, 1, relativeRanges[index]);
				else
					chart.resetLowerRange(index, 1);
			}catch(NumberFormatException e)
			{
				System.out.println(I.I_2.I(390180) + value);
				if(relativeRanges[index] > -1)
					chart.adjustLowerRange(index, 1, relativeRanges[index]);
				else
					chart.resetLowerRange(index, 1);
			}
		}else if(lname.equals(I.I_2.I(390201)) || lname.startsWith(I.I_2.I(390214)))
		{
			// Only a non-blank value is applied, so a blank value leaves the current range as it
			// is.
			int index = 0;
			if(!lname.equalsIgnoreCase(I.I_2.I(390201)))
			{
				try
				{
					int start = lname.indexOf(I.I_2.I(389712)) + 1;
					index = Integer.parseInt(lname.substring(start)) - 1;
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(390088) + lname);
				}
			}
			try
			{
				if(value != null && value.trim().length() > 0)
				{
					chart.setCurrentRange(index, new Double(value.trim()).doubleValue());
				}
			}catch(NumberFormatException e)
			{
				System.out.println(I.I_2.I(390088) + value);
			}
		}else if(lname.equals(I.I_2.I(390228)) || lname.startsWith(I.I_2.I(390246)))
		{
			// Same rule for the current lower range.
			int index = 0;
			if(!lname.equalsIgnoreCase(I.I_2.I(390228)))
			{
				try
				{
					int start = lname.indexOf(I.I_2.I(389712)) + 1;
					index = Integer.parseInt(lname.substring(start)) - 1;
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(390088) + lname);
				}
			}
			try
			{
				if(value != null && value.trim().length() > 0)
				{
					chart.setCurrentLowerRange(index, new Double(value.trim()).doubleValue());
				}
			}catch(NumberFormatException e)
			{
				System.out.println(I.I_2.I(390088) + value);
			}
		}else if(lname.startsWith(I.I_2.I(390265)))
		{
			// Range interval per index; a blank or bad value leaves the interval unchanged.
			int index = 0;
						
			if(!lname.equalsIgnoreCase(I.I_2.I(390265)))
			{
				try
				{
					int start = lname.indexOf(I.I_2.I(389712)) + 1;
					index = Integer.parseInt(lname.substring(start)) - 1;
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(390088) + lname);
				}
			}

			if(value != null && value.trim().length() > 0)
			{
				try
				{
					double range = new Double(value.trim()).doubleValue();
					
					chart.setRangeInterval(index, range);
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(390279) + value);
				}
			}
		}else if(lname.startsWith(I.I_2.I(390303)))
		{
			// The range is on only when the value equals the fixed flag token, in any case; a
			// blank value leaves it unchanged.
			int index = 0;
						
			if(!lname.equalsIgnoreCase(I.I_2.I(390303)))
			{
				try
				{
					int start = lname.indexOf(I.I_2.I(389712)) + 1;
					index = Integer.parseInt(lname.substring(start)) - 1;
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(390088) + lname);
				}
			}

			if(value != null && value.trim().length() > 0)
			{
				
				chart.setRangeOn(index, value.trim().equalsIgnoreCase(I.I_2.I(68888)));
			}
			
		}else if(lname.startsWith(I.I_2.I(390311)))
		{
			int index = 0;
			
			if(!lname.equalsIgnoreCase(I.I_2.I(390311)))
			{
				try
				{
					int start = lname.indexOf(I.I_2.I(389712)) + 1;
					index = Integer.parseInt(lname.substring(start)) - 1;
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(390088) + lname);
				}
			}

			if(value != null && value.trim().length() > 0)
			{
				// The value is parsed untrimmed, so spaces around a color name give null.
				chart.setRangeColor(index, parseColor(value));
			}
		}else if(lname.startsWith(I.I_2.I(390322)))
		{
			// Two side tokens select position 1; every other non-blank value selects 0.
			int index = 0;
			
			if(!lname.equalsIgnoreCase(I.I_2.I(390322)))
			{
				try
				{
					int start = lname.indexOf(I.I_2.I(389712)) + 1;
					index = Integer.parseInt(lname.substring(start)) - 1;
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(390088) + lname);
				}
			}

			if(value != null && value.trim().length() > 0)
			{
				value = value.trim().toLowerCase();
				
				if(value.equals(I.I_2.I(390336)) || value.equals(I.I_2.I(390342)))
				{
					chart.setRangePosition(index, 1);
				}else
				{
					chart.setRangePosition(index, 0);
				}
			}
		}else if(lname.startsWith(I.I_2.I(390346)))
		{
			// A null value ignores the key, but any other value that is not the flag token, blank
			// included, turns the adjuster off.
			if(value != null)
			{
				int index = 0;
				
				if(!lname.equalsIgnoreCase(I.I_2.I(390346)))
				{
					try
					{
						int start = lname.indexOf(I.I_2.I(389712)) + 1;
						index = Integer.parseInt(lname.substring(start)) - 1;
					}catch(NumberFormatException e)
					{
						System.out.println(I.I_2.I(390088) + lname);
					}
				}
				
				chart.setRangeAdjusterOn(index, value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888)));
			}
		}else if(lname.equals(I.I_2.I(390362)))
		{
			// Global adjuster position: the same two tokens give 1, anything else 0.
			if(value != null && value.length() > 0)
			{
				value = value.trim().toLowerCase();
				
				if(value.equals(I.I_2.I(390336)) || value.equals(I.I_2.I(390342)))
				{
					chart.setRangeAdjusterPosition(1);
				}else
				{
					chart.setRangeAdjusterPosition(0);
				}
			}
		}else if(lname.equalsIgnoreCase(I.I_2.I(390384)))
			System.out.println(I.I_2.I(390408));
		else if(lname.equals(I.I_2.I(390446)) || lname.startsWith(I.I_2.I(390460)))
		{
			int index = 0;
			
			if(!lname.equals(I.I_2.I(390446)))
			{
				try
				{
					int start = lname.indexOf(I.I_2.I(389712)) + 1;
					index = Integer.parseInt(lname.substring(start)) - 1;
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(390088) + lname);
				}
			}
			
			if(value != null && value.length() > 0)
			{
				try
				{
					// The value is parsed without trimming, so any unparsable value, including one
					// with surrounding spaces, stores -1.
					int adjustment = Integer.parseInt(value);
					
					chart.setRangeAdjusted(index, adjustment);
					
				}catch(NumberFormatException e)
				{
					chart.setRangeAdjusted(index, -1);
				}
			}
		}else if(lname.startsWith(I.I_2.I(390475)))
		{
			// Decimal count per range: a fixed token sets -1, while a blank or bad value sets 0.
			int index = 0;
			
			if(!lname.equalsIgnoreCase(I.I_2.I(390475)))
			{
				try
				{
					int start = lname.indexOf(I.I_2.I(389712)) + 1;
					index = Integer.parseInt(lname.substring(start)) - 1;
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(390088) + lname);
				}
			}
			if(value != null && value.equalsIgnoreCase(I.I_2.I(390493)))
			{
				chart.setRangeDecimalCount(index, -1);
			}else
			{
				try
				{
					if(value != null && value.trim().length() > 0)
					{
						int newValue = Integer.parseInt(value.trim());
						
						chart.setRangeDecimalCount(index, newValue);
					}else
					{
						chart.setRangeDecimalCount(index, 0);
					}
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(185669) + lname + I.I_2.I(2018) + value);
					chart.setRangeDecimalCount(index, 0);
				}
			}
			
		}else if(lname.equals(I.I_2.I(390498)))
		{
			// A null or blank value restores the default separator, except that one particular
			// blank value is kept as the separator itself. List keys split with whatever separator
			// is current when they are applied.
			if(value == null || (value.trim().length() == 0 && !value.equals(I.I_2.I(246687))))
				this.separator = I.I_2.I(333214);
			else
				this.separator = value;
			
		}else if(lname.equals(I.I_2.I(390513)))
		{
			
			// Text is unescaped before splitting, so escaped newlines and four-digit character
			// escapes inside labels become real characters.
			chart.setSeriesLabels(splitValues(unescape(value), separator));
			
		}else if(lname.equals(I.I_2.I(390526)))
		{
			// One color per series in list order; series past the end of the list get null.
			Color colors[] = parseColors(value);
			int count = chart.getSeriesCount();
			
			for(int i = 0; i < count; i++)
			{
				if(colors != null && i < colors.length)
					chart.setSeriesLabelColor(i, colors[i]);
				else
					chart.setSeriesLabelColor(i, null);
				
			}
			
		}else if(lname.equals(I.I_2.I(390544)))
		{
			chart.setSeriesLabelsOn(value != null && value.equalsIgnoreCase(I.I_2.I(68888)));
			
		}else if(lname.equals(I.I_2.I(390559)))
		{
			
			// The default style is 3 for pie charts and 1 for other types; four tokens override
			// it, and any other value keeps the default.
			chart.setSeriesLabelStyle(3);
			
			if(!chartType.equals(I.I_2.I(389354)))
				chart.setSeriesLabelStyle(1);
			
			if(value != null && value.trim().length() > 0)
			{
				value = value.trim();
				
				if(value.equalsIgnoreCase(I.I_2.I(390576)))
					chart.setSeriesLabelStyle(0);
				else if(value.equalsIgnoreCase(I.I_2.I(390583)))
					chart.setSeriesLabelStyle(3);
				else if(value.equalsIgnoreCase(I.I_2.I(389232)))
					chart.setSeriesLabelStyle(1);
				else if(value.equalsIgnoreCase(I.I_2.I(390592)))
					chart.setSeriesLabelStyle(5);
			}
		}else if(lname.startsWith(I.I_2.I(390601)))
		{
			// Keys with this prefix store a font under the full key name, defaulting to plain size
			// 11 in the default family.
			if(value != null && value.trim().length() > 0)
			{
				chart.setFont(lname, parseFont(value, I.I_2.I(98439), Font.PLAIN, 11));
			}else
			{
				chart.setFont(lname, new Font(I.I_2.I(98439), Font.PLAIN, 11));
			}
			
		}else if(lname.equals(I.I_2.I(390617)))
		{
			chart.setSampleLabels(splitValues(unescape(value), separator));
			
		}else if(lname.equals(I.I_2.I(390630)))
		{
			chart.setSampleLabelsOn(value != null && value.equalsIgnoreCase(I.I_2.I(68888)));
			
		}else if(lname.equals(I.I_2.I(390645)))
		{
			// Loops to the larger of the color count and the sample count, so samples without a
			// color get null and extra colors are still passed on by index.
			Color colors[] = parseColors(value);
			int count = Math.max(colors != null ? colors.length : 0, chart.getSampleCount());
			
			for(int i = 0; i < count; i++)
			{
				if(colors != null && i < colors.length)
					chart.setSampleLabelColor(i, colors[i]);
				else
					chart.setSampleLabelColor(i, null);
				
			}
		}else if(lname.equals(I.I_2.I(390663)))
		{
			
			// Default style 2, or 0 for pie charts; five tokens override it.
			chart.setSampleLabelStyle(2);
			if(chartType.equals(I.I_2.I(389354)))
				chart.setSampleLabelStyle(0);
			
			if(value != null && value.trim().equalsIgnoreCase(I.I_2.I(389232)))
				chart.setSampleLabelStyle(1);
			else if(value != null && value.trim().equalsIgnoreCase(I.I_2.I(390592)))
				chart.setSampleLabelStyle(5);
			else if(value != null && value.trim().equalsIgnoreCase(I.I_2.I(390576)))
				chart.setSampleLabelStyle(0);
			else if(value != null && value.trim().equalsIgnoreCase(I.I_2.I(390583)))
				chart.setSampleLabelStyle(3);
			else if(value != null && value.trim().equalsIgnoreCase(I.I_2.I(390680)))
				chart.setSampleLabelStyle(4);
			
		}else if(lname.equals(I.I_2.I(390699)))
		{
			
			// Cleared first, so an unrecognised color leaves no selection color.
			chart.setSampleLabelSelectionColor(null);
			if(value != null && value.trim().length() > 0)
			{
				
				Color c = parseColor(value);
				if(c != null)
					chart.setSampleLabelSelectionColor(c);
			}
		}else if(lname.equals(I.I_2.I(390725)))
		{
			// Cleared first. Several items are used as legend labels directly; a single item equal
			// to the sample label key or the series label key copies those labels from the chart,
			// and any other single item becomes a one-label legend.
			String l[] = null;
			
			chart.setLegendLabels(null);
			
			if(value != null && value.trim().length() > 0)
			{
				l= splitValues(unescape(value), separator);
				
				if(l.length > 1)
				{
					chart.setLegendLabels(l);
				}else if(l.length == 1 && l[0] != null)
				{
					if(l[0].trim().equalsIgnoreCase(I.I_2.I(390617)))
						chart.setLegendLabels(chart.getSampleLabels());
					else if(l[0].trim().equalsIgnoreCase(I.I_2.I(390513)))
						chart.setLegendLabels(chart.getSeriesLabels());
					else
						chart.setLegendLabels(l);
				}
			}
			
		}else if(lname.startsWith(I.I_2.I(390738)))
		{
		
			// The bare key applies to every series through index -1; an indexed key takes its
			// series from the characters after the first 14 and ignores indexes outside the series
			// range.
			if(lname.equals(I.I_2.I(390738)))
			{
				chart.setValueLabelsOn(-1, value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888)));
			}else if(lname.startsWith(I.I_2.I(390752)))
			{
				try
				{
					int index = Integer.parseInt(lname.substring(14));
					
					if(index >= 0 && index < chart.getSeriesCount())
						chart.setValueLabelsOn(index, value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888)));
					
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(185669) + lname + I.I_2.I(385408) + value);
				}
			}
			
		}else if(lname.startsWith(I.I_2.I(390767))
	|| lname.equals(I.I_2.I(390787))
	|| lname.equals(I.I_2.I(390808))
	|| lname.equals(I.I_2.I(390824))
	|| lname.equals(I.I_2.I(390841)))
		{
			// Angle keys store an angle under the full key name; blank sets 0. The value is parsed
			// untrimmed, so surrounding spaces are reported as bad.
			try
			{
				
				if(value != null && value.trim().length() > 0)
				{
					chart.setLabelAngle(lname, Integer.parseInt(value));
				}else
				{
					chart.setLabelAngle(lname, 0);
				}
			}catch(NumberFormatException e)
			{
				System.out.println(I.I_2.I(185669) + lname + I.I_2.I(2018) + value);
			}
			
		}else if(lname.equals(I.I_2.I(390855)))
		{
			// One color per series, null for series past the end of the list.
			Color colors[] = parseColors(value);
			int count = chart.getSeriesCount();
			
			for(int i = 0; i < count; i++)
			{
				if(colors != null && i < colors.length)
					chart.setValueLabelColor(i, colors[i]);
				else
					chart.setValueLabelColor(i, null);
				
			}
			
		}else if(lname.equals(I.I_2.I(390872)))
		{
			
			// Reset to 0 first; three tokens select 1, 5 or 3.
			chart.setValueLabelStyle(0);
			
			if(value != null && value.trim().equalsIgnoreCase(I.I_2.I(389232)))
				chart.setValueLabelStyle(1);
			else if(value != null && value.trim().equalsIgnoreCase(I.I_2.I(390592)))
				chart.setValueLabelStyle(5);
			else if(value != null && value.trim().equalsIgnoreCase(I.I_2.I(390583)))
				chart.setValueLabelStyle(3);


		}else if(lname.startsWith(I.I_2.I(390888))
				|| lname.startsWith(I.I_2.I(390905)))
		{
			// Text keys are unescaped and stored under the full key name.
			chart.setTextProperty(lname, unescape(value));
			
		}else if(lname.startsWith(I.I_2.I(390923)))
		{
			
			
			// The bare key targets every series through -1; an indexed key takes its series from
			// the characters after the first 19. A fixed token means -1 decimals and blank means
			// 0.
			try
			{
				if(lname.equals(I.I_2.I(390923)))
				{
					if(value != null && value.trim().length() > 0)
					{
					
						if(value.equalsIgnoreCase(I.I_2.I(390493)))
							chart.setSampleDecimalCount(-1, -1);
						else
							chart.setSampleDecimalCount(-1, Integer.parseInt(value.trim()));
					
					}else
						chart.setSampleDecimalCount(-1, 0);
					
					
				}else if(lname.startsWith(I.I_2.I(390942)))
				{
					int sampleIndex = Integer.parseInt(lname.substring(19));
					if(sampleIndex >= 0 && sampleIndex < chart.getSeriesCount())
					{
						if(value != null && value.trim().length() > 0)
						{
						
							if(value.equalsIgnoreCase(I.I_2.I(390493)))
								chart.setSampleDecimalCount(sampleIndex, -1);
							else
								chart.setSampleDecimalCount(sampleIndex, Integer.parseInt(value.trim()));
						
						}else
							chart.setSampleDecimalCount(sampleIndex, 0);
					
					}
				}
				
			}catch(NumberFormatException e)
			{
				System.out.println(I.I_2.I(185669) + lname + I.I_2.I(385408) + value);
			}
			
		}else if(lname.equalsIgnoreCase(I.I_2.I(390962)) || lname.equalsIgnoreCase(I.I_2.I(390981)))
		{	
			// Two keys set the thousands delimiter; the second also prints a message.
			chart.setThousandsDelimiter(value);
			
			if(lname.equalsIgnoreCase(I.I_2.I(390981)))
				System.out.println(I.I_2.I(391000));
			
		}else if(lname.equalsIgnoreCase(I.I_2.I(391065)))
		{	
			// Up to two tokens, language then country, both uppercased; a single token is used as
			// both. One special country token builds a locale with the language repeated and a
			// fixed variant. An empty value clears the locale.
			if(value != null && value.length() > 0)
			{
				StringTokenizer tk = new StringTokenizer(value, I.I_2.I(186235));
				String languageString = tk.nextToken();
				String countryString = languageString;
				
				if(tk.hasMoreElements())
					countryString = tk.nextToken();
				
				if(chart != null)
				{
					if(countryString.equalsIgnoreCase(I.I_2.I(391072)))
						chart.setLocale(new Locale(languageString.toUpperCase(), languageString.toUpperCase(), I.I_2.I(391075)));
					else
						chart.setLocale(new Locale(languageString.toUpperCase(), countryString.toUpperCase()));
				}
			}else if(chart != null)
				chart.setLocale(null);
			
		}else if(lname.equals(I.I_2.I(391080)) || lname.equals(I.I_2.I(99254)))
		{	
			chart.setTitle(unescape(value));
			// The title shows whenever the raw value is non-empty, so a value of spaces still
			// turns it on.
			chart.setTitleOn(value != null && value.length() > 0);
		}else if(lname.equals(I.I_2.I(391091)))
		{
			chart.setLegendOn(value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888)));
		}else if(lname.equals(I.I_2.I(391100)))
		{
			
			// Position starts at 1, so a blank or unknown value ends at 1; four tokens map to 1,
			// 2, 3 and 0.
			chart.setLegendPosition(1);
			
			if(value != null && value.trim().length() > 0)
			{
				value = value.toLowerCase();
			
				if(value.equals(I.I_2.I(390336)))
				{
					chart.setLegendPosition(1);
				}else if(value.equals(I.I_2.I(390342)))
				{
					chart.setLegendPosition(2);
				}else if(value.equals(I.I_2.I(391115)))
				{
					chart.setLegendPosition(3);
				}else if(value.equals(I.I_2.I(391122)))
				{
					chart.setLegendPosition(0);
				}else
				{
					System.out.println(I.I_2.I(391127) + value);
				}
				
			}
		}else if(lname.equals(I.I_2.I(391152)))
		{
			
			if(value != null && value.trim().length() > 0)
			{
				try
				{
					int count = Integer.parseInt(value.trim());
					chart.setLegendColumns(count);
				}catch(NumberFormatException e)
				{
					// A bad number is reported and the column count stays unchanged.
					System.out.println(I.I_2.I(391166) + value);
				}
			
			}
		}else if(lname.equals(I.I_2.I(391190)))
		{
		
			chart.setLegendReverseOn(value != null && value.equalsIgnoreCase(I.I_2.I(68888)));
			
		}else if(lname.equals(I.I_2.I(391206)))
		{
			chart.set3DModeOn(value != null && value.equalsIgnoreCase(I.I_2.I(68888)));
			
		}else if(lname.equals(I.I_2.I(391215)))
		{
			
			// Set to -1 first, so a blank or bad value leaves -1.
			chart.set3DDepth(-1);
			
			if(value != null && value.trim().length() > 0)
			{
				try
				{
					int depth = Integer.parseInt(value.trim());
				
					chart.set3DDepth(depth);
					
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(391223) + value);
				}
			}
		}else if(lname.equals(I.I_2.I(391241)))
		{
			chart.setGridOutline3DOn(value != null && value.equalsIgnoreCase(I.I_2.I(68888)));
		}else if(lname.equals(I.I_2.I(389177)))
		{
		
			// An unrecognised or blank color falls back to black.
			if(value != null && value.trim().length() > 0)
			{
				
				Color c = parseColor(value);
				
				if(c != null)
					chart.setForeground(c);
				else
					chart.setForeground(Color.black);
				
			}else 
				chart.setForeground(Color.black);
			
		}else if(lname.equals(I.I_2.I(187829)))
		{
			// Up to two colors split by the second delimiter, primary then secondary. An
			// unrecognised primary falls back to the fixed default color and an unrecognised
			// secondary to null; blank sets both defaults.
			if(value != null && value.trim().length() > 0)
			{
				
				StringTokenizer tk = new StringTokenizer(value.trim(), I.I_2.I(3213));
				
				if(tk.hasMoreTokens())
				{
					Color c = parseColor(((String)tk.nextElement()));
					
					if(c != null)
						chart.setBackground(c);
					else
						chart.setBackground(new Color(0xE7DDE7));
				}
				if(tk.hasMoreTokens())
				{
					Color c = parseColor(((String)tk.nextElement()));
					
					if(c != null)
						chart.setSecondaryBackground(c);
					else
						chart.setSecondaryBackground(null);
				}
			}else
			{
				chart.setBackground(new Color(0xE7DDE7));
				chart.setSecondaryBackground(null);
			}
		}else if(lname.equals(I.I_2.I(391257)))
		{

			if(value != null && value.trim().length() > 0)
			{
				
				Color c = parseColor(value);
				
				if(c != null)
					chart.setChartForeground(c);
				else
					chart.setChartForeground(Color.black);
			}else 
				chart.setChartForeground(Color.black);
			
			
			
		}else if(lname.equals(I.I_2.I(391273)))
		{
			// Same two-color form for the plot area, with white as the primary default.
			if(value != null && value.trim().length() > 0)
			{
				
				StringTokenizer tk = new StringTokenizer(value.trim(), I.I_2.I(3213));

				if(tk.hasMoreTokens())
				{
					Color c = parseColor(((String)tk.nextElement()));
					
					if(c != null)
						chart.setChartBackground(c);
					else
						chart.setChartBackground(Color.white);
				}
				if(tk.hasMoreTokens())
				{
					Color c = parseColor(((String)tk.nextElement()));
					
					if(c != null)
						chart.setSecondaryChartBackground(c);
					else
						chart.setSecondaryChartBackground(null);
				}
			}else
			{
				chart.setChartBackground(Color.white);
				chart.setSecondaryChartBackground(null);
			}
		}else if(lname.equals(I.I_2.I(391289)))
		{
			// The first token may ask for a brighter or darker shade of the chart background as it
			// stands at this call, so the result depends on whether the background key ran first.
			// Any other token makes the whole value be parsed as a color.
			StringTokenizer tk = new StringTokenizer(value.trim(), I.I_2.I(3213));
			
			if(tk.hasMoreTokens())
			{
				String s = (String)tk.nextElement();
				if(s.trim().equals(I.I_2.I(391314)))
				{
					chart.setAlternateChartBackground(Renderer.getBrighter(chart.getChartBackground()));
				}else if(s.trim().equals(I.I_2.I(391323)))
				{
					chart.setAlternateChartBackground(Renderer.getDarker(chart.getChartBackground()));
				}else
					chart.setAlternateChartBackground(parseColor(value.trim()));
			}

		}else if(lname.equals(I.I_2.I(391330)))
		{

			// This key always sets the font under one fixed name, bold 14 in a second family by
			// default.
			if(value != null && value.trim().length() > 0)
			{
				chart.setFont(I.I_2.I(99284), parseFont(value, I.I_2.I(391340), Font.BOLD, 14));	
			}else
			{
				chart.setFont(I.I_2.I(99284), new Font(I.I_2.I(391340), Font.BOLD, 14));			
			}
			
		}else if(lname.equals(I.I_2.I(109795)))
		{
			// The base chart font; blank sets plain 11 in the default family.
			if(value != null && value.trim().length() > 0)
			{
				chart.setFont(parseFont(value, I.I_2.I(98439), Font.PLAIN, 11));
			}else
			{
				chart.setFont(new Font(I.I_2.I(98439), Font.PLAIN, 11));
			}
			
		}else if(lname.endsWith(I.I_2.I(109795)))
		{
			// Any other key ending in the font suffix sets a font under that key, and blank sets
			// null. Keys already caught by the earlier font prefix never get here.
			if(value != null && value.trim().length() > 0)
			{
				chart.setFont(lname, parseFont(value, I.I_2.I(98439), Font.PLAIN, 11));
			}else
			{
				chart.setFont(lname, null);
			}
			
		}else if(lname.equals(I.I_2.I(391347)))
		{
			// Graph insets are read as top, left, right, bottom, unlike the overlay insets above;
			// missing values stay -1. One bad number skips the call, so no inset changes.
			if(value != null && value.trim().length() > 0)
			{
				StringTokenizer tk = new StringTokenizer(value.trim(), I.I_2.I(333214));
				int top = -1, left = -1, right = -1, bottom = -1;
				
				try
				{
					if(tk.hasMoreTokens())
						top = Integer.parseInt(((String)tk.nextElement()).trim());
					if(tk.hasMoreTokens())
						left = Integer.parseInt(((String)tk.nextElement()).trim());
					if(tk.hasMoreTokens())
						right = Integer.parseInt(((String)tk.nextElement()).trim());
					if(tk.hasMoreTokens())
						bottom = Integer.parseInt(((String)tk.nextElement()).trim());
				
					chart.setGraphInsets(top, left, right, bottom);
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(391359) + value);
				}
				
			}else
			{
				chart.setGraphInsets(-1, -1, -1, -1);
			}
		}else if(lname.equals(I.I_2.I(391381)))
		{
			// All four sides are switched off first; the flag token enables all, or a list enables
			// each named side, so sides not listed stay off.
			chart.setGridAdjustmentOn(2, false);
			chart.setGridAdjustmentOn(1, false);
			chart.setGridAdjustmentOn(3, false);
			chart.setGridAdjustmentOn(0, false);
			
			if(value != null && value.trim().length() > 0)
			{
				if(value.trim().equalsIgnoreCase(I.I_2.I(68888)))
				{
					chart.setGridAdjustmentOn(2, true);
					chart.setGridAdjustmentOn(1, true);
					chart.setGridAdjustmentOn(3, true);
					chart.setGridAdjustmentOn(0, true);
				}else
				{
					StringTokenizer tk = new StringTokenizer(value, I.I_2.I(333214));
					
					while(tk.hasMoreTokens())
					{
						
						String sub = tk.nextToken().trim();
						
						if(sub.equalsIgnoreCase(I.I_2.I(390342)))
						{
							chart.setGridAdjustmentOn(2, true);
						}else if(sub.equalsIgnoreCase(I.I_2.I(390336)))
						{
							chart.setGridAdjustmentOn(1, true);
						}else if(sub.equalsIgnoreCase(I.I_2.I(391115)))
						{
							chart.setGridAdjustmentOn(3, true);
						}else if(sub.equalsIgnoreCase(I.I_2.I(391122)))
						{
							chart.setGridAdjustmentOn(0, true);
						}
					}
				}
			}
		}else if(lname.equals(I.I_2.I(391398)))
		{
			chart.setValueLinesOn(value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888)));
			
		}else if(lname.equals(I.I_2.I(391411)))
		{
			if(value != null && value.trim().length() > 0)
			{
				try
				{
					chart.setMaxValueLineCount(Integer.parseInt(value.trim()));
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(391429) + value);
					chart.setMaxValueLineCount(-1);
				}
			}else
				chart.setMaxValueLineCount(-1);
		}else if(lname.equals(I.I_2.I(391457)))
		{
			// Fewer than three items set only the flag from the first item; three or more also
			// pass the second and third as minimum and maximum.
			if(value != null)
			{
				String values[] = splitValues(value, I.I_2.I(333214));

				if(values.length < 3)
					chart.setDefaultGridLinesOn(values[0].trim().equalsIgnoreCase(I.I_2.I(68888)));
				else if(values.length >= 3)
				{
					double min = (Double.valueOf(values[1])).doubleValue();
					double max = (Double.valueOf(values[2])).doubleValue();
					
					
					chart.setDefaultGridLines(values[0].trim().equalsIgnoreCase(I.I_2.I(68888)), min, max);
				}
			}
			
		}else if(lname.equals(I.I_2.I(391476)))
		{
			chart.setDefaultGridLinesColor(null);
			if(value != null && value.trim().length() > 0)
			{
				Color colors[] = parseColors(value);
				
				if(colors != null && colors.length > 0 && colors[0] != null)
					chart.setDefaultGridLinesColor(colors[0]);
			}
		}else if(lname.equals(I.I_2.I(391498)))
		{
			// Cleared first; unparsable entries become 0.0 because the primitive array starts at
			// zero, so entries 2, x and 8 give lines at 2, 0 and 8.
			chart.setGridLines(null);
			if(value != null)
			{
				
				Double[] ddd = parseDoubles(value);
				
				if(ddd != null)
				{
					double[] dd = new double[ddd.length];
					
					for(int j = 0; j < ddd.length; j++)
					{
						if(ddd[j] != null)
							dd[j] = ddd[j].doubleValue();
					}
					
					chart.setGridLines(dd);
				}
			}
		}else if(lname.equals(I.I_2.I(391508)))
		{
			chart.setGridLinesColor(null);
			if(value != null && value.trim().length() > 0)
			{
				Color colors[] = parseColors(value);
				
				if(colors != null && colors.length > 0 && colors[0] != null)
					chart.setGridLinesColor(colors[0]);
			}
		}else if(lname.equals(I.I_2.I(391523)))
		{
			if(value != null && value.trim().length() > 0)
			{
				chart.setGridLineColors(parseColors(value));
			}else
			{
				chart.setGridLineColors(null);
			}
		}else if(lname.equals(I.I_2.I(391538)))
		{
			if(value != null && value.trim().length() > 0)
			{
			
				Color c = parseColor(value);
				if(c != null)
					chart.setValueLinesColor(c);
				else
					chart.setValueLinesColor(Color.lightGray);
			
			}else
				chart.setValueLinesColor(Color.lightGray);
		}else if(lname.startsWith(I.I_2.I(391554)))
		{
			int index = 0;
			
			if(!lname.equalsIgnoreCase(I.I_2.I(391554)))
			{
				try
				{
					int start = lname.indexOf(I.I_2.I(389712)) + 1;
					index = Integer.parseInt(lname.substring(start)) - 1;
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(390088) + lname);
				}
			}
			if(value != null && value.trim().length() > 0)
			{
				// The flag token turns range labels off and any other non-blank value turns them
				// on; blank leaves them unchanged.
				chart.setRangeLabelsOn(index, !value.trim().equalsIgnoreCase(I.I_2.I(68888)));
			}
			
		}else if(lname.equals(I.I_2.I(391569)) || lname.equals(I.I_2.I(391585))
				|| lname.startsWith(I.I_2.I(391600)))
		{
			chart.setTextProperty(lname, unescape(value));
		}else if(lname.startsWith(I.I_2.I(391616))
				|| lname.startsWith(I.I_2.I(391633)))
		{
			chart.setTextProperty(lname, unescape(value));
		}else if(lname.equals(I.I_2.I(391651)))
		{

			chart.setSampleScrollerOn(value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888)));
		}else if(lname.equals(I.I_2.I(391668)))
		{

			chart.setZoomOn(value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888)));
		}else if(lname.equals(I.I_2.I(391675)))
		{
			
			// Reset to 0 and 100 first; with two or more numbers the first two replace the bounds,
			// and an unparsable one keeps its default.
			chart.setSampleAxisRange(0, 100);
			
			if(value != null && value.trim().length() > 0)
			{

				Double[] nodes = parseDoubles(value);

				if(nodes.length >= 2)
				{
					chart.setSampleAxisRange((nodes[0] != null ? nodes[0].doubleValue() : 0), 
						(nodes[1] != null ? nodes[1].doubleValue() : 100));
				}
			}
		}else if(lname.equals(I.I_2.I(391691)))
		{
			
			// A missing end stays -1 and a missing start 0. A bad token stops parsing but numbers
			// read before it still apply, so a start of 3 followed by a bad end gives 3 and -1.
			if(value != null && value.length() > 0)
			{
				int startSample = 0;
				int endSample = -1;
				
				StringTokenizer t = new StringTokenizer(value, I.I_2.I(333214));
				
				try
				{
					if(t.hasMoreTokens())
						startSample = Integer.parseInt(((String)t.nextElement()).trim());
					if(t.hasMoreTokens())
						endSample = Integer.parseInt(((String)t.nextElement()).trim());
					
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(391706) + value);
				}
				
				chart.setVisibleSamples(startSample, endSample);
			}else
			{
				chart.setVisibleSamples(0, -1);
			}
		}else if(lname.startsWith(I.I_2.I(391731)))
		{
			chart.setPrintAsBitmap(value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888)));
		}else if(lname.equals(I.I_2.I(391745)))
		{
			// Floating is on unless the value equals the flag token.
			chart.setFloatingOnLegendOn(value == null || !value.trim().equalsIgnoreCase(I.I_2.I(68888)));
		}else if(lname.startsWith(I.I_2.I(391765)))
		{
			// An earlier line for the same key is cleared first. Items are data text, offset,
			// color, mode and width: the color defaults to the value lines color, two tokens give
			// mode 1 and 2 with 3 otherwise, and the width defaults to 0. Nothing is added without
			// data text.
			if(targetValueLines.containsKey(lname))
			{
				String data = (String)targetValueLines.remove(lname);
				chart.setTargetValueLine(data, 0, null, 0);
			}
			if(value != null && value.length() > 0)
			{
				StringTokenizer tk = new StringTokenizer(value, separator);
				
				String data = null;
				double sub = 0;
				Color clr = null;
				int rs = 3;
				int width = 0;
				
				if(tk.hasMoreElements())
					data = unescape((String)tk.nextElement());
				
				if(tk.hasMoreElements())
				{
					try
					{
						String temp = (String)tk.nextElement();
						sub = new Double(temp.trim()).doubleValue();
					}catch(NumberFormatException e)
					{
						System.out.println(I.I_2.I(391781) + value);
					}
				}
				
				clr = chart.getValueLinesColor();
				if(tk.hasMoreElements())
				{
					clr = parseColor(((String)tk.nextElement()).trim());
					
					if(clr == null)
						clr = chart.getValueLinesColor();
				}
				
				
				if(tk.hasMoreElements())
				{
					String res = ((String)tk.nextElement()).trim();
					
					if(res.equals(I.I_2.I(186312)))
						rs = 1;
					else if(res.equals(I.I_2.I(191640)))
						rs = 2;
					else
						rs = 3;
				}
					
				if(tk.hasMoreElements())
				{
					try
					{
						String temp = (String)tk.nextElement();
						width = new Integer(temp.trim()).intValue();
					}catch(NumberFormatException e)
					{
						System.out.println(I.I_2.I(391813) + value);
					}
				}
				
				if(data != null)
				{
					targetValueLines.put(lname, data);
					chart.setTargetValueLineOnRange(data, sub, clr, rs, width);
				}
			}
		}else if(lname.equals(I.I_2.I(391845)))
		{
			// Two tokens give 1, two others 0, and any other non-blank value -1.
			if(value != null && value.trim().length() > 0)
			{
				value = value.toLowerCase();
			
				if(value.equals(I.I_2.I(390336)) || value.equals(I.I_2.I(390342)))
				{
					chart.setTargetLabelsPosition(1);
				}else if(value.equals(I.I_2.I(391122)) || value.equals(I.I_2.I(391115)))
				{
					chart.setTargetLabelsPosition(0);	
				}else
				{
					chart.setTargetLabelsPosition(-1);
				}
			}
		}else if(lname.startsWith(I.I_2.I(391866)))
		{
			
			// An earlier label for the key is removed first. Items are text, start and end
			// position, then start and end value; a position containing a period is read as a
			// relative double, otherwise as a whole sample index. Since -1 marks an unset field, a
			// literal -1 counts as missing.
			if(labelKeys.containsKey(lname))
			{
				labelKeys.remove(lname);
			
				chart.setLabel(lname, null, 0, 0);
			}
			
			if(value != null && value.length() > 0)
			{
				StringTokenizer t = new StringTokenizer(value, separator);

				String key = null, tmp = null;
				int startSample = -1, startVal = -1, endSample = -1, endVal = -1;
				double startSampleD = -1.0D, endSampleD = -1.0D;

				if(t.hasMoreElements())
					key = unescape((String)t.nextElement());


				if(t.hasMoreElements())
				{
					try
					{
						tmp = (String)t.nextElement();
							
						if(tmp.indexOf('.') == -1)
							startSample = new Integer(tmp.trim()).intValue();
						else
							startSampleD = new Double(tmp.trim()).doubleValue();
					}catch(NumberFormatException e)
					{
						System.out.println(I.I_2.I(185669) + lname + I.I_2.I(391873) + value);
					}
				}

				if(t.hasMoreElements())
				{
					try
					{
							
						tmp = (String)t.nextElement();
						if(tmp.indexOf('.') == -1)
							endSample = new Integer(tmp.trim()).intValue();
						else
							endSampleD = new Double(tmp.trim()).doubleValue();
					}catch(NumberFormatException e)
					{
						System.out.println(I.I_2.I(185669) + lname + I.I_2.I(391873) + value);
					}
				}

				if(t.hasMoreElements())
				{
					try
					{
						tmp = (String)t.nextElement();
						startVal = new Integer(tmp.trim()).intValue();
					}catch(NumberFormatException e)
					{
						System.out.println(I.I_2.I(185669) + lname + I.I_2.I(391873) + value);
					}
				}

				if(t.hasMoreElements())
				{
					try
					{
						tmp = (String)t.nextElement();
						endVal = new Integer(tmp.trim()).intValue();
					}catch(NumberFormatException e)
					{
						System.out.println(I.I_2.I(185669) + lname + I.I_2.I(391873) + value);
					}
				}

				if(key != null)
				{
					labelKeys.put(lname, lname);
					
					// Both values present give a sized label, passed as endVal before startVal.
					// Positions must be both whole or both relative; a mix is reported and no
					// label is placed, though the key is already recorded.
					if(endVal > -1 && startVal > -1)
					{
						if(startSample != -1 && endSample != -1)
							chart.setSizedLabel(lname, key, startSample, endSample, endVal, startVal);
						else if(startSampleD != -1 && endSampleD != -1)
							chart.setSizedRelativeLabel(lname, key, startSampleD, endSampleD, endVal, startVal);
						else
							System.out.println(I.I_2.I(185669) + lname + I.I_2.I(391873) + value);
					}else if(startSample != -1 && endSample != -1)
					{
						// For example, text with positions 2 and 5 places a label over samples 2
						// to 5, while 0.2 and 0.5 give a relative label.
						chart.setLabel(lname, key, startSample, endSample);
					}else if(startSampleD != -1 && endSampleD != -1)
					{
						chart.setRelativeLabel(lname, key, startSampleD, endSampleD);
					}else
						System.out.println(I.I_2.I(185669) + lname + I.I_2.I(391873) + value);
						
					
				}
			}
		}else if(lname.startsWith(I.I_2.I(391882)))
		{
			// The label key is a fixed prefix plus the part of this key from the suffix separator
			// on, so it matches keys built the same way by the URL, text, angle, font and color
			// branches.
			if(value != null && value.length() > 0)
			{
				String key = I.I_2.I(186312) + 
					lname.substring(lname.indexOf(I.I_2.I(389712)));
			
				StringTokenizer t = new StringTokenizer(value, separator);

				String tmp = null;
				int startSample = -1, endSample = -1;
				double startSampleD = -1.0D, endSampleD = -1.0D;


				if(t.hasMoreElements())
				{
					try
					{
						tmp = (String)t.nextElement();

						if(tmp.indexOf('.') == -1)
							startSample = new Integer(tmp.trim()).intValue();
						else
							startSampleD = new Double(tmp.trim()).doubleValue();
					}catch(NumberFormatException e)
					{
						System.out.println(I.I_2.I(185669) + lname + I.I_2.I(391873) + value);
					}
				}

				if(t.hasMoreElements())
				{
					try
					{	
						tmp = (String)t.nextElement();
						if(tmp.indexOf('.') == -1)
							endSample = new Integer(tmp.trim()).intValue();
						else
							endSampleD = new Double(tmp.trim()).doubleValue();
					}catch(NumberFormatException e)
					{
						System.out.println(I.I_2.I(185669) + lname + I.I_2.I(391873) + value);
					}
				}


				if(startSample != -1 && endSample != -1)
				{
					chart.setLabelPosition(key, startSample, endSample);
				}else if(startSampleD != -1 && endSampleD != -1)
					chart.setRelativeLabelPosition(key, startSampleD, endSampleD);
				else
					System.out.println(I.I_2.I(185669) + lname + I.I_2.I(391873) + value);
			}
			
		}else if(lname.startsWith(I.I_2.I(391897)))
		{
			// URLs are tracked so the old one is cleared before a new one is set; an empty value
			// only clears.
			String key = I.I_2.I(186312) + lname.substring(lname.indexOf(I.I_2.I(389712)));
			
			if(labelUrls.containsKey(key))
			{
				labelUrls.remove(key);
			
				chart.setLabelUrl(key, null);
			}
			if(value != null && value.length() > 0)
			{
				labelUrls.put(key, value);
				chart.setLabelUrl(key, value);
			}
				
		}else if(lname.startsWith(I.I_2.I(391907)))
		{
			// A blank value for one particular key puts the default text entry back.
			String key = I.I_2.I(186312) + lname.substring(lname.indexOf(I.I_2.I(389712)));
			
			if(value != null && value.trim().length() > 0)
			{
				labelTexts.put(key, value);
			}else if(lname.equals(I.I_2.I(391923)))
			{
				labelTexts.put(I.I_2.I(391938), I.I_2.I(391948));
			}else
			{
				labelTexts.remove(lname);
			}
				
		}else if(lname.startsWith(I.I_2.I(391954)))
		{
			// An unparsable angle is reported and leaves the angle unchanged.
			String key = I.I_2.I(186312) + lname.substring(lname.indexOf(I.I_2.I(389712)));
			
			try
			{
				int angle = Integer.parseInt(value.trim());
				chart.setLabelAngle(key, angle);
			}catch(NumberFormatException e)
			{
				System.out.println(I.I_2.I(391966) + value);
			}
							
		}else if(lname.startsWith(I.I_2.I(391995)))
		{
			// Blank falls back to plain 11 in the second family.
			String key = I.I_2.I(186312) + lname.substring(lname.indexOf(I.I_2.I(389712)));
			
			if(value != null && value.trim().length() > 0)
			{
				chart.setFont(key, parseFont(value, I.I_2.I(391340), Font.PLAIN, 11));	
			}else
			{
				chart.setFont(key, new Font(I.I_2.I(391340), Font.PLAIN, 11));	
			}
		}else if(lname.startsWith(I.I_2.I(392006)))
		{
			String key = I.I_2.I(186312) + lname.substring(lname.indexOf(I.I_2.I(389712)));
			
			chart.setLabelColor(key, parseColor(value));
		}
		
		else if(lname.equalsIgnoreCase(I.I_2.I(392018)))
		{
			// Sets the public field on the chart directly.
			if(chart != null)
				chart.displayVersion = value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888));
		}
		else if(lname.equalsIgnoreCase(I.I_2.I(388938)))
		{
			chart.setAntialiasOn(value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888)));
		}
			
		else if(lname.equals(I.I_2.I(392033)) || lname.equals(I.I_2.I(392038))
			 || lname.startsWith(I.I_2.I(391938)) || lname.startsWith(I.I_2.I(392051))
			 || lname.startsWith(I.I_2.I(392055)) || lname.startsWith(I.I_2.I(392065))
			 || lname.equals(I.I_2.I(392072)) || lname.equals(I.I_2.I(389689))
			 || lname.startsWith(I.I_2.I(389699)) || lname.startsWith(I.I_2.I(389737)))
		{	 
			/* no action for these keys here */
		}
		
		else if(chartType.equals(I.I_2.I(389358))
			&& barChart != null)
		{
		
			// Bar keys run only when the type is the bar type and a bar chart is attached. Bar
			// labels are unescaped and split by the current separator; empty clears them.
			if(lname.equals(I.I_2.I(392089)))
			{	
				if(value != null && value.length() > 0)
				{
					String labels[] = splitValues(unescape(value), separator);
					barChart.setBarLabels(labels);
				}else
				{
					barChart.setBarLabels(null);
				}
			}else if(lname.equals(I.I_2.I(392099)))
			{	
				barChart.setBarLabelsOn(value != null && value.equalsIgnoreCase(I.I_2.I(68888)));
			
			}else if(lname.equals(I.I_2.I(392111)))
			{
				// Prints a message on every call; two tokens select 3 or 4 and anything else 2.
				System.out.println(lname + I.I_2.I(392125));
				if(value != null && value.trim().equalsIgnoreCase(I.I_2.I(390583)))
				{
				
					barChart.setSampleLabelStyle(3);
				
				}else if(value != null && value.trim().equalsIgnoreCase(I.I_2.I(390680)))
				{
				
					barChart.setSampleLabelStyle(4);
				
				}else
				{
				
					barChart.setSampleLabelStyle(2);
				
				}
			}else if(lname.equals(I.I_2.I(392162)))
			{
				// One color per sample up to the bar chart's sample count; samples past the list
				// get null.
				Color colors[] = parseColors(value);
				int count = barChart.getSampleCount();
						
				for(int i = 0; i < count; i++)
				{
					if(colors != null && i < colors.length)
						barChart.setBarLabelColor(i, colors[i]);
					else
						barChart.setBarLabelColor(i, null);
				
				}	
			}else if(lname.equals(I.I_2.I(392177)))
			{
				barChart.setAutoLabelSpacingOn(value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888)));
			}
				
			else if(lname.equals(I.I_2.I(392196)))
			{
				barChart.setMultiColorOn(value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888)));
			}else if(lname.equals(I.I_2.I(392209)))
			{
				barChart.setMultiSeriesOn(value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888)));
			}else if(lname.equals(I.I_2.I(392223)))
			{
				// The outline is on unless the value equals the flag token.
				barChart.setBarOutlineOn(!(value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888))));
			}else if(lname.startsWith(I.I_2.I(392237)))
			{
				// Cleared first, then set to the parsed color or null.
				barChart.setBarOutlineColor(null);
					
				if(value != null)
				{
					barChart.setBarOutlineColor(parseColor(value));
				}
			}else if(lname.equals(I.I_2.I(388982)))
			{
				// One token selects alignment 0; anything else, null included, selects 1.
				if(value != null && value.trim().equalsIgnoreCase(I.I_2.I(167360)))
				{
					barChart.setBarAlignment(0);
				
				}else
				{
					barChart.setBarAlignment(1);
				
				}
			}else if(lname.equals(I.I_2.I(392253)))
			{
							
				// A null value leaves the type unchanged; two tokens give 1 and 2, any other value
				// 0.
				if(value != null)
				{
					if(value.trim().equalsIgnoreCase(I.I_2.I(187821)))
						barChart.setBarType(1);
					else if(value != null && value.trim().equalsIgnoreCase(I.I_2.I(388961)))
						barChart.setBarType(2);
					else
						barChart.setBarType(0);
				}
			}else if(lname.equals(I.I_2.I(392261)))
			{
							
				if(value != null)
				{
					if(value.trim().equalsIgnoreCase(I.I_2.I(392270)))
						barChart.setBarShape(1);
					else
						barChart.setBarShape(0);
				}
					
				
			}else if(lname.equals(I.I_2.I(187800)))
			{
				// A blank or bad value sets 0.4.
				try
				{
					if(value != null && value.trim().length() > 0)
					{
						Double temp = new Double(value.trim());
						
						barChart.setBarWidth(temp.doubleValue());
						
					}else
					{
						barChart.setBarWidth(.4);
					}
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(392279) + value);
					barChart.setBarWidth(.4);
				}
			}
			
						
		
		}else if((chartType.equals(I.I_2.I(385601))
			|| chartType.equals(I.I_2.I(389878))
					|| chartType.equals(I.I_2.I(389888)))
			&& lineChart != null)
		{
		
			// Line keys run for three chart types that share the line chart field. This value is
			// compared untrimmed.
			if(lname.equals(I.I_2.I(392177)))
			{
				lineChart.setAutoLabelSpacingOn(value != null && value.equalsIgnoreCase(I.I_2.I(68888)));
			}									
			
			else if(lname.startsWith(I.I_2.I(392298)))
			{
				// An indexed key takes its area number from the characters after the first 5,
				// otherwise area 0. Items are start, end, background and foreground.
				if(value != null && value.length() > 0)
				{
					int index = 0;
			
					if(lname.startsWith(I.I_2.I(392303)))
						index = Integer.parseInt(lname.substring(5));
					
				
					StringTokenizer st = new StringTokenizer(value, separator); 
				
					int start = -1;
					int end = -1;
					Color c = null;
					Color c2 = null;

					if(st.hasMoreElements())
					{
						String s = unescape((String)st.nextElement());
					
						try
						{
							start = new Integer(s.trim()).intValue();
						}catch(NumberFormatException e)
						{
							System.out.println(I.I_2.I(392309) + value);
						}
					}
					
					
					if(st.hasMoreElements())
					{
						String s = unescape((String)st.nextElement());
					
						try
						{
							end = new Integer(s.trim()).intValue();
						}catch(NumberFormatException e)
						{
							System.out.println(I.I_2.I(392309) + value);
						}
					}
					
					if(st.hasMoreElements())
					{
						String s = ((String)st.nextElement()).trim();
						c = parseColor(s);
					}
					
					if(st.hasMoreElements())
					{
						String s = ((String)st.nextElement()).trim();
						c2 = parseColor(s);
					}
					
					// The area is set even when start or end did not parse, using -1 for them.
					lineChart.setArea(index, start, end);
					
					if(c != null)
						lineChart.setAreaBackground(index, c);
					
					// A missing foreground takes the background color.
					if(c2 != null)
						lineChart.setAreaForeground(index, c2);
					else
						lineChart.setAreaForeground(index, c);
					
				}

			}else if(lname.equals(I.I_2.I(392324)))
			{
											
				// The flag token passes false to setSeriesLinesOn. A list passes true and then
				// switches off each listed series in range, so with three series a list of 0 and 2
				// leaves only series 1 drawing lines; blank passes true.
				if(value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888)))
				{
					lineChart.setSeriesLinesOn(false);
				}else if(value != null && value.trim().length() > 0)
				{
					lineChart.setSeriesLinesOn(true);
					
					Double seriesValues[] = parseDoubles(value);
					int seriesCount = lineChart.getSeriesCount();
					
					for(int i = 0; i < seriesValues.length; i++)
					{
						if(seriesValues[i] != null && seriesValues[i].intValue() >= 0 &&
							seriesValues[i].intValue() < seriesCount)
						{
							lineChart.setSeriesLineOn(seriesValues[i].intValue(), false);
						}
					}
				}else
				{
					lineChart.setSeriesLinesOn(true);
				}
				
			}else if(lname.equals(I.I_2.I(392338)))
			{
			
				// All series are switched off first through -1; the flag token switches all on, a
				// list only the listed series in range.
				lineChart.setConnectedLinesOn(-1, false);
				
				if(value != null && value.trim().equalsIgnoreCase(I.I_2.I(68888)))
				{
					lineChart.setConnectedLinesOn(-1, true);
				}else if(value != null && value.trim().length() > 0)
				{
					
					Double seriesValues[] = parseDoubles(value);
					int seriesCount = lineChart.getSeriesCount();
					
					for(int i = 0; i < seriesValues.length; i++)
					{
						if(seriesValues[i] != null && seriesValues[i].intValue() >= 0 &&
							seriesValues[i].intValue() < seriesCount)
						{
							lineChart.setConnectedLinesOn(seriesValues[i].intValue(), true);
						}
					}
				}
		
			}else if(lname.equals(I.I_2.I(392355)))
			{
				// A single width with more than one series applies to all through -1; otherwise
				// widths go to series by position, truncated to int. Blank sets width 2 for all.
				if(value != null && value.trim().length() > 0)
				{
					Double lineWidths[] = parseDoubles(value);
					
					if(lineWidths.length == 1 && lineChart.getSeriesCount() > 1 && lineWidths[0] != null)
					{
						lineChart.setLineWidth(-1, lineWidths[0].intValue());
					}else
					{
						for(int i = 0; i < lineWidths.length; i++)
						{
							if(lineWidths[i] != null)
								lineChart.setLineWidth(i, lineWidths[i].intValue());
						}
					}
				}else
				{
					lineChart.setLineWidth(-1, 2);
				}
				
			}else if(lname.equals(I.I_2.I(392365)))
			{
					
				// Styles go by position, one token giving style 1 and anything else 0; a single
				// entry with several series applies to all.
				if(value != null)
				{
											
					String lineStyles[] = splitValues(value, I.I_2.I(333214));
					if(lineStyles == null || lineStyles.length == 0)
						return;
												
					if(lineStyles.length == 1 && lineChart.getSeriesCount() > 1 && lineStyles[0] != null)
					{
						if(lineStyles[0].trim().equalsIgnoreCase(I.I_2.I(392375)))
							lineChart.setLineStyle(-1, 1);
						else
							lineChart.setLineStyle(-1, 0);
					}else
					{
						for(int i = 0; i < lineStyles.length; i++)
						{
							if(lineStyles[i] != null && 
								lineStyles[i].trim().equalsIgnoreCase(I.I_2.I(392375)))
							{
								lineChart.setLineStyle(i, 1);
							
							}else
							{
								lineChart.setLineStyle(i, 0);
							}
						}
					}
				}
			}else if(lname.equals(I.I_2.I(392380)))
			{
				
				// Same single-or-per-series rule for depths; blank sets 1.0 for all.
				if(value != null && value.trim().length() > 0)
				{
					Double dblDepths[] = parseDoubles(value);
					
					if(dblDepths.length == 1 && lineChart.getSeriesCount() > 1 && dblDepths[0] != null)
					{
						lineChart.setLine3DDepth(-1, dblDepths[0].doubleValue());
					}else
					{
						for(int i = 0; i < dblDepths.length; i++)
						{
							if(dblDepths[i] != null)
								lineChart.setLine3DDepth(i, dblDepths[i].doubleValue());
						}
					}
				}else
				{
					lineChart.setLine3DDepth(-1, 1.0);
				}
			}else if(lname.equals(I.I_2.I(392392)))
			{
				// Flags are reused cyclically with i modulo the list length, and the outline is on
				// where the flag is false; four series with flags a and b get a, b, a, b. A
				// missing or empty list turns every outline on.
				boolean values[] = parseBooleans(value);
				int count = lineChart.getSeriesCount();
				
				for(int i = 0;i < count; i++)
				{
					lineChart.setOutlineOn(i, !(values != null && values.length > 0 && values[i % values.length]));
				}
			}else if(lname.equals(I.I_2.I(392403)))
			{
				// Each list item is one series' dash pattern, its numbers split by the second
				// delimiter and stored as floats; a bad number is reported and left at 0.
				if(value != null && value.trim().length() > 0)
				{
					String values[] = splitValues(value, I.I_2.I(333214));
					
					if(values == null || values.length == 0)
						return;
					
					for(int i = 0; i < values.length; i++)
					{
						String v[] = splitValues(values[i], I.I_2.I(3213));
						float strokeSizes[] = new float[v.length];
						
						for(int j = 0; j < v.length; j++)
						{
							try
							{
								if(v[j] != null)
									strokeSizes[j] = (float)Integer.parseInt(v[j].trim());
							}catch(NumberFormatException e)
							{
								System.out.println(I.I_2.I(392414) + v[j]);
							}
						}
						
						lineChart.setDashPattern(i, strokeSizes);
					}
				}
			}else if(lname.equals(I.I_2.I(392431)))
			{
										
				// One token selects layout 0, any other non-null value 1.
				if(value != null)
				{
					if(value != null && value.trim().equalsIgnoreCase(I.I_2.I(388961)))
						lineChart.setLine3DLayout(0);
					else
						lineChart.setLine3DLayout(1);
				
				}
			}else if(lname.equals(I.I_2.I(392444)))
			{
				lineChart.setStacked(value != null && value.equalsIgnoreCase(I.I_2.I(68888)));
				
			}
			
			else if(lname.equals(I.I_2.I(392454)))
			{
				// Highlight flags cycle over the series like the outline flags; no flags turns
				// highlighting off for every series.
				boolean values[] = parseBooleans(value);
				int count = lineChart.getSeriesCount();
				
				for(int i = 0; i < count; i++)
				{
					if(values != null && values.length > 0)
						lineChart.setSampleHighlightOn(i, values[i % values.length]);
					else
						lineChart.setSampleHighlightOn(i, false);
				}
				
			}else if(lname.equals(I.I_2.I(392472)))
			{
				// Style names map through parseInts and cycle over the series; the current size is
				// kept, and without a list every series gets style 0.
				int values[] = parseInts(value);
				int count = lineChart.getSeriesCount();
				for(int i = 0; i < count; i++)
				{
					int size = lineChart.getSampleHighlightSize(i);
					int v = 0;

					if(values != null && values.length > 0)
						v = values[i % values.length];

					lineChart.setSampleHighlight(i, v, size);
				}
			}else if(lname.equals(I.I_2.I(392493)))
			{
				// Sizes cycle over the series and default to 6; the current style is kept.
				int count = lineChart.getSeriesCount();
				Double sizes[] = parseDoubles(value);
				
				for(int i = 0; i < count; i++)
				{
					int v = lineChart.getSampleHighlightStyle(i);
					int size = 6;

					if(sizes != null && sizes.length > 0 && sizes[i % sizes.length] != null)
						size = sizes[i % sizes.length].intValue();

					lineChart.setSampleHighlight(i, v, size);

				}
			}
		
		}else if(chartType.equals(I.I_2.I(389354))
			&& pieChart != null)
		{
			// Pie keys run only when a pie chart is attached under the pie type.
			if(lname.equals(I.I_2.I(187846)))
			{	
				if(value != null && value.trim().length() > 0)
				{
					try
					{
						// Clamped to 10 through 80, so 95 gives 80 and 5 gives 10; a blank or bad
						// value gives 20.
						int ring = Integer.parseInt(value);
						ring = Math.min(80, Math.max(10, ring));
					
						pieChart.setAngle(ring);
					}catch(NumberFormatException e)
					{
						System.out.println(I.I_2.I(392513) + value);
						pieChart.setAngle(20);
					}
				}else
				{
					pieChart.setAngle(20);
				}
			}else if(lname.equals(I.I_2.I(392529)))
			{	
				// A single angle applies to every series through -1; a list sets angles by series
				// position.
				if(value != null && value.trim().length() > 0)
				{
					Double vals[] = parseDoubles(value);
					
					if(vals.length == 1 && vals[0] != null)
					{
						pieChart.setStartAngle(-1, vals[0].intValue());
					}else
					{
						for(int i = 0; i < vals.length; i++)
						{
							if(vals[i] != null)
								pieChart.setStartAngle(i, vals[i].intValue());
						}
					}
				}else
				{
					pieChart.setStartAngle(-1, 0);
				}
			}else if(lname.equals(I.I_2.I(187852)))
			{	
				if(value != null && value.trim().length() > 0)
				{
					try
					{
						// Parsed as a float and clamped to 0 through 1, so 1.5 gives 1; a blank or
						// bad value gives 0.4.
						double temp = new Float(value).floatValue();
						
						temp = Math.min(1, Math.max(0, temp));
						
						pieChart.setDepth((float)temp);
					}catch(NumberFormatException e)
					{
						System.out.println(I.I_2.I(392540) + value);
						pieChart.setDepth(.4f);
					}
				}else
				{
					pieChart.setDepth(.4f);
				}
			}else if(lname.equals(I.I_2.I(392556)))
			{	
				pieChart.setPercentLabelsOn(value != null && value.equalsIgnoreCase(I.I_2.I(68888)));
			}else if(lname.equals(I.I_2.I(392572)))
			{	
				// Default 3; three tokens override it.
				pieChart.setPercentLabelStyle(3);

				if(value != null && value.trim().length() > 0)
				{
					if(value.trim().equalsIgnoreCase(I.I_2.I(390576)))
						pieChart.setPercentLabelStyle(0);
					else if(value.trim().equalsIgnoreCase(I.I_2.I(389232)))
						pieChart.setPercentLabelStyle(1);
					else if(value.trim().equalsIgnoreCase(I.I_2.I(390592)))
						pieChart.setPercentLabelStyle(5);

				}
			}else if(lname.equals(I.I_2.I(392590)))
			{	
				pieChart.setPieLabelsOn(value != null && value.equalsIgnoreCase(I.I_2.I(68888)));
			}else if(lname.startsWith(I.I_2.I(392602)))
			{	
				// The bare key uses index -1; a longer key takes its index from the characters
				// after the first 18. Only the first parsed color is used.
				int index = -1;
				
				try
				{
					if(lname.length() > 18)
						index = Integer.parseInt(lname.substring(18));
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(392619) + lname);
				}
				
				Color c = parseColors(value)[0];
				pieChart.setInsideLabelColor(index, c);
			
			}else if(lname.startsWith(I.I_2.I(392667)))
			{	
				int index = -1;
				
				try
				{
					if(lname.length() > 18)
						index = Integer.parseInt(lname.substring(18));
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(392685) + lname);
				}
				
				Color c = parseColors(value)[0];
				pieChart.setOutsideLabelColor(index, c);
				
			}else if(lname.startsWith(I.I_2.I(392734)))
			{	
				// The length test uses 18 while the index is read after the first 19 characters.
				int index = -1;
				
				try
				{
					if(lname.length() > 18)
						index = Integer.parseInt(lname.substring(19));
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(392753) + lname);
				}
				
				Color c = parseColors(value)[0];
				pieChart.setPointingLabelColor(index, c);
			}
			
		
			else if(lname.equals(I.I_2.I(392803)))
			{	
				// Parsed untrimmed; a bad value is reported and gives 0.
				if(value != null && value.trim().length() > 0)
				{
					try
					{
						int decimals = Integer.parseInt(value);
					
						pieChart.setPercentDecimalCount(decimals);
					}catch(NumberFormatException e)
					{
						System.out.println(I.I_2.I(392823) + value);
						pieChart.setPercentDecimalCount(0);
					}
				}else
				{
					pieChart.setPercentDecimalCount(0);
				}
			}else if(lname.equals(I.I_2.I(392853)))
			{	
				pieChart.setSliceSeparatorOn(value != null && value.equalsIgnoreCase(I.I_2.I(68888)));
			}else if(lname.equals(I.I_2.I(392870)))
			{
				pieChart.setGradientSamplesOn(value != null && value.equalsIgnoreCase(I.I_2.I(68888)));
				
			}else if(lname.equals(I.I_2.I(392888)))
			{	
				if(value != null && value.length() > 0)
				{
					pieChart.setSliceSeparatorColor(parseColor(value));
				}else
				{
					pieChart.setSliceSeparatorColor(null);
				}
			}else if(lname.equals(I.I_2.I(392908)))
			{	
				int style = 0;
				
				// Compared case-sensitively; two tokens give 1 and 2, anything else 0.
				if(value != null)
				{
					if(value.equals(I.I_2.I(389550)))
						style = 1;
					else if(value.equals(I.I_2.I(392923)))
						style = 2;
				}

				pieChart.setSelectionStyle(style);
			
			}
			
			else if(lname.equals(I.I_2.I(392932)))
			{
				// Reset to 0.1 first, so a bad value leaves 0.1; negative values become 0.
				pieChart.setDetachedDistance(.1);
				
				if(value != null && value.length() > 0)
				{
					try
					{
						double temp = new Double(value).doubleValue();
					
						pieChart.setDetachedDistance(Math.max(0, temp));
					
					}catch(NumberFormatException e)
					{
						System.out.println(I.I_2.I(392949) + value);
					}
				}
				
			}else if(lname.startsWith(I.I_2.I(392974)))
			{
				// With one series the list holds sample indexes: every sample is set back to 0,
				// then each listed sample is detached, so with five samples a list of 1 and 3
				// detaches only samples 1 and 3. With several series the key's index picks a
				// sample and the list holds series indexes.
				int index = lname.equals(I.I_2.I(392974)) ? 0 : -1;
				
				try
				{
					if(lname.length() > 15)
						index = Integer.parseInt(lname.substring(15));
				
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(392989) + lname);
				}
				
				Double samples[] = parseDoubles(value);
				int seriesCount = pieChart.getSeriesCount();
				int sampleCount = pieChart.getSampleCount();

				if(seriesCount == 1)
				{
					for(int i = 0; i < sampleCount; i++)
					{
						pieChart.setDetachedAmount(0, i, 0);
					}
					
					if(samples != null)
					{
						// Uses the distance set at this moment, so a new detached distance applies
						// only if its key ran first.
						double defaultDetachedDistance = pieChart.getDetachedDistance();
						
						for(int i = 0; samples != null && i < samples.length; i++)
						{
							if(samples[i] == null) continue;
							int ind = samples[i].intValue();
							
							if(ind < sampleCount)
								pieChart.setDetachedAmount(0, ind, defaultDetachedDistance);
						}
					}
				}else if(index < sampleCount)
				{
					for(int i = 0; i < seriesCount; i++)
					{
						pieChart.setDetachedAmount(i, index, 0);
					}
					
					if(samples != null)
					{
						double defaultDetachedDistance = pieChart.getDetachedDistance();
						
						for(int i = 0; samples != null && i < samples.length; i++)
						{
							if(samples[i] == null) continue;
							int ind = samples[i].intValue();
							
							if(ind < seriesCount)
								pieChart.setDetachedAmount(ind, index, defaultDetachedDistance);
						}
					}
				}
				
			}else if(lname.equals(I.I_2.I(393035)))
			{	
				pieChart.setRotationOn(value != null && value.equalsIgnoreCase(I.I_2.I(68888)));
			}
		}
	}
	
	
	
	/**
	 * Stores a non-null image on the chart under its reference name, then links that name to the
	 * grid, a legend entry or sample highlights depending on its form. A null image unlinks the
	 * grid image and the legend entry.
	 */
	protected void applyImageProperty(String valueRef, Image image)
	{
		if(image != null)
			chart.setImage(valueRef, image);
		 
		 	if(valueRef.equalsIgnoreCase(I.I_2.I(389689)))
			{
				if(image != null)
					chart.setGridImage(I.I_2.I(389689));
				else
					chart.setGridImage(null);
			}
			else if(valueRef.startsWith(I.I_2.I(389699)))
			{
				try
				{
					int index = Integer.parseInt(valueRef.substring(valueRef.indexOf(I.I_2.I(389712)) + 1));
					
					if(image != null)
					{
						
						chart.setLegendImage(index, valueRef);
					}else
						chart.setLegendImage(index, null);
					
	
				}catch(NumberFormatException e)
					{
						System.out.println(I.I_2.I(389714) + valueRef);
					}
			}else if(valueRef.startsWith(I.I_2.I(389737)))
			{
				try
				{
					if(valueRef.equals(I.I_2.I(389737)))
					{
						// This form needs the line chart field set. The bare name targets every
						// sample and series; characters after the first 21 give a sample number,
						// optionally followed by an underscore and a series number, so a suffix
						// 4_1 targets sample 4 of series 1.
						lineChart.setSampleHighlightImage(-1, -1, valueRef);
						
					}else if(valueRef.indexOf('_', 21) == -1)
					{	
					
						int sample = Integer.parseInt(valueRef.substring(21));
						lineChart.setSampleHighlightImage(sample, -1, valueRef);

					}else
					{
						int sample = Integer.parseInt(valueRef.substring(21, valueRef.indexOf('_', 21)));
						int series = Integer.parseInt(valueRef.substring(valueRef.indexOf('_', 21) + 1));

						lineChart.setSampleHighlightImage(sample, series, valueRef);

					}
				}catch(NumberFormatException e)
				{
					System.out.println(I.I_2.I(389758) + valueRef);
				}
			
			}
	}
	
	/**
	 * Null input gives null; each item is true only when it equals the flag token, in any case.
	 * StringTokenizer skips empty items, so positions after an empty item shift left.
	 */
	protected boolean[] parseBooleans(String value)
	{	
		StringTokenizer stk;
		boolean boolVals[] = null;
			
		if(value != null)
		{
			stk = new StringTokenizer(value, I.I_2.I(333214));
			boolVals = new boolean[stk.countTokens()];
							
							
			for(int i = 0; i < boolVals.length; i++)
			{
				boolVals[i] = stk.nextToken().trim().equalsIgnoreCase(I.I_2.I(68888));
			}
		}
			
		return boolVals;
	}
	
	/**
	 * Nine style names map to 0 through 8; an unknown name is reported and becomes 0. Null input
	 * gives null.
	 */
	protected int[] parseInts(String value)
	{
		StringTokenizer stk;
		int intVals[] = null;
			
		if(value != null)
		{
			stk = new StringTokenizer(value, I.I_2.I(333214));
			intVals = new int[stk.countTokens()];
							
			for(int i = 0; i < intVals.length; i++)
			{
				String val = stk.nextToken().trim().toLowerCase();
								
				if(val.equals(I.I_2.I(389550)))
					intVals[i] = 0;
				else if(val.equals(I.I_2.I(389557)))
					intVals[i] = 1;
				else if(val.equals(I.I_2.I(389571)))
					intVals[i] = 2;
				else if(val.equals(I.I_2.I(389585)))
					intVals[i] = 3;
				else if(val.equals(I.I_2.I(389592)))
					intVals[i] = 4;
				else if(val.equals(I.I_2.I(389606)))
					intVals[i] = 5;
				else if(val.equals(I.I_2.I(389620)))
					intVals[i] = 6;
				else if(val.equals(I.I_2.I(389628)))
					intVals[i] = 7;
				else if(val.equals(I.I_2.I(389643)))
					intVals[i] = 8;
				else
				{
					intVals[i] = 0;
					System.out.println(I.I_2.I(389658) + val);
				}
			}
		}
			
		return intVals;
	}
	
	/**
	 * Splits with the current separator rather than the fixed list separator.
	 */
	protected String [] parseStrings(String value)
	{
		return splitValues(value, separator);
	}
	
	/**
	 * Kept separate so every list split goes through Chart.split.
	 */
	protected String[] splitValues(String rawValue, String separator)
	{
		return Chart.split(rawValue, separator);
	}
	
	/**
	 * One entry per split item, null where the item is null or not a known color; null overall
	 * when the split gives null.
	 */
	protected Color[] parseColors(String value)
	{
		Color colors[] = null;
		
		String components[] = Chart.split(value, I.I_2.I(333214));
		
		if(components != null)
		{
			colors = new Color[components.length];
		
			for(int i = 0; i < colors.length; i++)
			{
				if(components[i] != null)
					colors[i] = parseColor(components[i].trim());
			}
		}
		
		return colors;
	}
	
	/**
	 * Two spellings give bold italic, Font.BOLD plus Font.ITALIC, which is 3; anything unknown
	 * gives plain.
	 */
	static int parseFontStyle(String value)
	{
		value = value.toLowerCase().trim();
		
		if(value.equals(I.I_2.I(389516)))
			return Font.BOLD;
		else if(value.equals(I.I_2.I(389521)))
			return Font.ITALIC;
		else if(value.equals(I.I_2.I(389528)) || value.equals(I.I_2.I(389539)))
			return Font.BOLD + Font.ITALIC;
		
		return Font.PLAIN;
	}
	
	/**
	 * Name, style and size are read in that order, and each missing one keeps its default. A size
	 * that does not parse becomes 12, not the given default, and a negative default size is raised
	 * to 0. The name is not trimmed.
	 */
	public Font parseFont(String info, String defaultFontName, int defaultFontStyle, int defaultFontSize)
	{
		StringTokenizer stk = new StringTokenizer(info, I.I_2.I(333214));
		String fontName = defaultFontName;
		int fontStyle = defaultFontStyle;
		int fontSize = Math.max(0, defaultFontSize);
				
		if(stk.hasMoreTokens())
			fontName = stk.nextToken();
		if(stk.hasMoreTokens())
			fontStyle = parseFontStyle(stk.nextToken());
		if(stk.hasMoreTokens())
		{
			try
			{
				fontSize = Integer.parseInt(stk.nextToken().trim());
			}catch(NumberFormatException e)
			{
				fontSize = 12;
			}
		}
				
		return new Font(fontName, fontStyle, fontSize);
	}
	
	
	/**
	 * Accepts three forms: a component list containing the list separator, a one-character prefix
	 * followed by hex pairs, or one of thirteen color names. Any parse error, including a
	 * component outside 0 to 255 that makes the Color constructor throw, is reported and gives
	 * null; one further name gives null without a report.
	 */
	public static Color parseColor(String color)
	{
		if(color == null || color.length() == 0)
			return null;
		
		// Alpha is read only when this system property check passes; otherwise a fourth component
		// is ignored.
		boolean newJVM = !System.getProperty(I.I_2.I(386489)).startsWith(I.I_2.I(386502));
		
		if(color.indexOf(I.I_2.I(333214)) >= 0)
		{
			// Components are split with a different delimiter than the one tested above.
			StringTokenizer stk = new StringTokenizer(color, I.I_2.I(186235));

			try
			{
				int r, g, b;
						
				r = Integer.parseInt(stk.nextToken());
				g = Integer.parseInt(stk.nextToken());
				b = Integer.parseInt(stk.nextToken());
						
				if(newJVM && stk.hasMoreTokens())
				{
					int a = Integer.parseInt(stk.nextToken());

					return new Color(r, g, b, a);
				}else
					return new Color(r, g, b);
			}catch(Exception e)
			{
				System.out.println(I.I_2.I(389376) + color);
				return null;
			}
		}else if(color.startsWith(I.I_2.I(389396)))
		{
			try
			{
				int r, g, b;
						
				// Hex digits are read in pairs after the first character, so a first pair of ff
				// gives red 255; a ninth character allows an alpha pair.
				r = Integer.parseInt(color.substring(1, 3), 16);
				g = Integer.parseInt(color.substring(3, 5), 16);
				b = Integer.parseInt(color.substring(5, 7), 16);
						
				if(newJVM && color.length() >= 9)
				{
					int a = Integer.parseInt(color.substring(7, 9), 16);

					return new Color(r, g, b, a);
				}else
					return new Color(r, g, b);
			}catch(Exception e)
			{
				System.out.println(I.I_2.I(389398) + color);
				return null;
			}
		}else
		{
			color = color.toLowerCase();
		
			if(color.equals(I.I_2.I(389418)))
				return Color.black;
			else if(color.equals(I.I_2.I(389424)))
				return Color.blue;
			else if(color.equals(I.I_2.I(389429)))
				return Color.cyan;
			else if(color.equals(I.I_2.I(389434)))
				return Color.darkGray;
			else if(color.equals(I.I_2.I(389443)))
				return Color.gray;
			else if(color.equals(I.I_2.I(389448)))
				return Color.green;
			else if(color.equals(I.I_2.I(389454)))
				return Color.lightGray;
			else if(color.equals(I.I_2.I(389464)))
				return Color.magenta;
			else if(color.equals(I.I_2.I(389472)))
				return Color.orange;
			else if(color.equals(I.I_2.I(389479)))
				return Color.pink;
			else if(color.equals(I.I_2.I(389484)))
				return Color.red;
			else if(color.equals(I.I_2.I(187840)))
				return Color.white;
			else if(color.equals(I.I_2.I(389488)))
				return Color.yellow;
			else if(!color.equals(I.I_2.I(3042)))
				System.out.println(I.I_2.I(389495) + color);
			
			return null;
		}
	}
	
	/**
	 * Joins with commas and no spaces, so 1, 2 and 3 give "1,2,3"; null and an empty array both
	 * give an empty string.
	 */
	public String formatInts(int array[])
	{
		if(array == null)
		{
			return "";
		}else
		{
			StringBuffer buf = new StringBuffer(100);
			
			for(int i = 0; i< array.length; i++)
			{
				buf.append(array[i]);
				
				if(i < array.length - 1)
					buf.append(',');
			}
			
			return buf.toString();
		}
		
	}
	
	/**
	 * Turns a backslash followed by n into a newline, and a backslash, a u and four hex digits
	 * into that character; everything else is copied. When the four digits are not hex, the
	 * backslash is kept and the rest is copied as ordinary text. Null input gives null.
	 */
	protected static String unescape(String orig)
	{
		if(orig == null)
			return null;
			
		char inputs[] = orig.toCharArray();
		char outputs[] = new char[inputs.length]; /* basic output[] array - will never be longer than the input[] array - but will often be shorter */
		int outLength = 0;

		for(int c = 0; c < inputs.length; c++)
		{
			if(c < inputs.length - 1 && inputs[c] == '\\' && inputs[c+1] == 'n')
			{	
				outputs[outLength++] = '\n'; /* newline */
				c++;
			}else if(c < inputs.length - 5 && inputs[c] == '\\'  && inputs[c+1] == 'u')
			{
				try
				{
					// The length test above guarantees four characters after the u, so this
					// substring stays inside the string.
					String unicode = orig.substring(c+2, c+6);
					int value = Integer.parseInt(unicode, 16);

					outputs[outLength++] = (char)value;
					// Skips the u and the four digits; the loop step then moves past them.
					c +=5;
				}catch(NumberFormatException e)
				{
					outputs[outLength ++] = inputs[c];
				}
			}else
			{
				outputs[outLength++] = inputs[c];
			}
		}

		return new String(outputs, 0, outLength);
	}
	
	/**
	 * One entry per split item, null for items that do not parse, and null overall when the split
	 * gives null. Double parsing ignores surrounding spaces.
	 */
	protected static Double[] parseDoubles(String value)
	{
		Double newValues[] = null;
		
		String values[] = Chart.split(value, I.I_2.I(333214));
		
		if(values != null)
		{
			newValues = new Double[values.length];
			
			for(int i = 0; i < newValues.length; i++)
			{
				if(values[i] != null)
				{
					try
					{
						newValues[i] = new Double(values[i]);
					}catch(NumberFormatException e)
					{
					}
				}
			}
		}

		return newValues;
	}
}
