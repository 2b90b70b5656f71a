/*
 * Translates textual key/value attributes into calls on a Chart component and, depending on the
 * configured chart type, on its bar, line or pie form. A caller sets the chart type, attaches the
 * chart, then passes a Hashtable to applyAttributes. applyAttributes applies overlay and count
 * keys first, fixes the sample count and sets the range keys aside. It then applies every other
 * key through applyAttribute and finally applies the range keys for ranges that are on.
 * applyAttribute lowercases each key and dispatches on its name or prefix, keeping
 * per-configurator state between calls: the list separator, remembered relative ranges, target
 * lines, labels and overlay configurators.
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

public class ChartConfigurator {

	/**
	 * Base names of the six range attributes. applyAttributes pulls each base and its numbered
	 * variants (base, index separator, 1..24) out of the attribute table and applies them only
	 * after all other keys, once the chart knows which ranges are on.
	 */
	private String[] rangeKeys = new String[] {
		StringTable.get(355139),
		StringTable.get(355169),
		StringTable.get(355198),
		StringTable.get(355375),
		StringTable.get(355230),
		StringTable.get(355257)
	};

	/**
	 * Typed views of the attached chart. attachChart fills at most one of them from chartType, and
	 * overlay creation in applyAttribute assigns all three. The type-specific branches at the end
	 * of applyAttribute run only when the matching view is non-null.
	 */
	protected BarChart barChart;
	protected LineChart lineChart;
	protected PieChart pieChart;
	/**
	 * The attached component seen as a Chart. applyAttribute throws IllegalStateException while it
	 * is null, so attachChart must run before any attribute is applied.
	 */
	protected Chart chart;
    /**
     * Compared with equals against type names in attachChart and in several style branches, so it
     * must be set before the chart is attached and before those attributes arrive.
     */
    protected String chartType;

    /**
     * List separator used to split label lists, target-line specs and label specs. It starts as
     * the default list separator (entry 192321) and is replaced by the separator attribute.
     */
    protected String separator = StringTable.get(192321);
    /**
     * Maps a target-line attribute key to the line name it created, so a later value for the same
     * key first removes the old line from the chart.
     */
    protected Hashtable targetLines;
    /**
     * Records which label keys have placed a label, so re-applying the key clears the previous
     * label before a new one is set.
     */
    protected Hashtable labelKeys;
    /**
     * Label URLs keyed by the derived label name. An entry means the chart holds a URL that is
     * cleared before a new one is set or when the value is emptied.
     */
    protected Hashtable labelUrls;
    /**
     * Per-label default values keyed by derived label name. init and clearAll both seed it with
     * one fixed entry, which the matching empty attribute restores.
     */
    protected Hashtable labelDefaults;
    
    /**
     * Set once an explicit sample count is applied; afterwards value lists no longer enlarge the
     * sample count. Nothing in this class clears it, including init and clearAll.
     */
    private boolean sampleCountSet;
	/**
	 * Remembered relative range per range index, holding either -1 for none or an absolute value.
	 * The upper and lower range branches fall back to it when their own value is empty or invalid.
	 * Its 25 slots match the 0 to 24 numbering loops in applyAttributes.
	 */
	private double[] relativeRanges;
    /**
     * Overlay configurators keyed by the lowercased overlay attribute key. Keys containing the
     * index separator are routed to the configurator stored under their prefix.
     */
    Hashtable configurators;
    
    public ChartConfigurator() {
    	init();
    }
    
    /**
     * Hands the configurator cache to this configurator. Does nothing here.
     */
    public void attachTo(ConfiguratorCache cache) {}
    
	/**
	 * Resets range memory to -1 and replaces every lookup table with a fresh one. The constructor
	 * calls it, so a new instance starts with one label-default entry and no overlays.
	 */
	public void init() {
		relativeRanges = new double[25];
		for (int i = 0; i < 25; i++)
			relativeRanges[i] = -1;
		targetLines = new Hashtable();
		labelKeys = new Hashtable();
		labelUrls = new Hashtable();
		labelDefaults = new Hashtable();
		labelDefaults.put(StringTable.get(356967), StringTable.get(356977));
		configurators = new Hashtable();
	}

	/**
	 * Empties URLs and overlays and resets label defaults to their single seeded entry. Unlike
	 * init, it leaves target lines, label keys, relative ranges and the sample-count flag
	 * untouched. No chart method is called, so labels and URLs already on the chart stay.
	 */
	public void clearAll() {
		labelUrls.clear();
		labelDefaults.clear();
		labelDefaults.put(StringTable.get(356967), StringTable.get(356977));
		configurators.clear();
	}

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }
    
    public String getChartType() {
        return chartType;
    }
    
    /**
     * Stores the component as the general chart and, when chartType matches one of three type
     * names, also as the typed view for that type; any other or null type leaves the typed views
     * unchanged. The cast throws ClassCastException for a non-Chart, while null is accepted and
     * clears the general chart. Returns its argument.
     */
    public Component attachChart(Component c) {
        this.chart = (Chart) c;
        if ((chartType != null) && (chartType.equals(StringTable.get(352626))))
            lineChart = (LineChart) c;
        else if ((chartType != null) && (chartType.equals(StringTable.get(354383))))
            pieChart = (PieChart) c;
        else if ((chartType != null) && (chartType.equals(StringTable.get(354387))))
            barChart = (BarChart) c;
        return c;
    }
    
    /**
     * Get the chart associated with this ChartConfigurator.
     */
    public Chart getChart() {
        return chart;
    }
    
    /**
     * Returns null by default.
     * 
     * @param type the chart type
     * @return null
     */
    protected GenericChart findGenericChart(String type) {
        return null;
    }
    
    /**
     * Get the overlay chart configurator associated with the key.
     * 
     * @param key the key of the overlay
     * @return the ChartConfigurator stored for the key
     */
	public ChartConfigurator getOverlay(String key) {
		// Keys are stored lowercased by applyAttribute, so a lookup with any uppercase letter
		// returns null.
		return (ChartConfigurator) configurators.get(key);
	}

	/**
	 * Applies a whole attribute table in a fixed order: overlays and counts first, then the sample
	 * count computed from the value lists, then all remaining keys, then the range keys. The table
	 * is modified during the call. The separator key and range keys are removed, and range keys
	 * are put back only for ranges that were applied with a value, so the caller's table can
	 * differ afterwards. A null table does nothing.
	 */
	public void applyAttributes(Hashtable attributes) {
		if (attributes == null)
			return;
		
		if (attributes.get(StringTable.get(253846)) != null)
			applyAttribute(StringTable.get(253846), (String) attributes.get(StringTable.get(253846)));

		// The bare overlay key and, below, its numbered variants are applied now. This creates the
		// overlay configurators before any key routed to them through the index separator is
		// applied.
		if (attributes.get(StringTable.get(354899)) != null)
			applyAttribute(StringTable.get(354899), (String) attributes.get(StringTable.get(354899)));
		// These two values are read under one key and applied under another, so the name
		// applyAttribute dispatches on is the second key.
		if (attributes.get(StringTable.get(362783)) != null)
			applyAttribute(StringTable.get(362803), (String) attributes.get(StringTable.get(362783)));
		if (attributes.get(StringTable.get(361906)) != null)
			applyAttribute(StringTable.get(361906), (String) attributes.get(StringTable.get(361906)));
		if (attributes.get(StringTable.get(362823)) != null)
			applyAttribute(StringTable.get(362844), (String) attributes.get(StringTable.get(362823)));
		
		// Walks overlay keys prefix1, prefix2 and so on, stopping at the first missing number. A
		// gap (1 and 3 without 2) leaves 3 unapplied here, though the general loop later still
		// applies it. Each numbered overlay may carry a suffixed companion key, applied right
		// after it.
		int i = 1;
		while (attributes.get(StringTable.get(354899) + i) != null) {
			applyAttribute(StringTable.get(354899) + i, (String) attributes.get(StringTable.get(354899) + i));
			if (attributes.get(StringTable.get(354899) + i + StringTable.get(362865)) != null)
				applyAttribute(StringTable.get(354899) + i + StringTable.get(362865), (String) attributes.get(StringTable.get(354899) + i + StringTable.get(362865)));
			i++;
		}

		// A given series count is applied (under another key name) before values are counted. The
		// chart's resulting count, not the raw text, then decides how many per-series value keys
		// are scanned below. Without it seriesCount stays 1.
		int seriesCount = 1;
		if (attributes.containsKey(StringTable.get(355070))) {
			applyAttribute(StringTable.get(362878), (String) attributes.get(StringTable.get(355070)));
			seriesCount = chart.getSeriesCount();
		}
		
		if (attributes.containsKey(StringTable.get(356302)))
			applyAttribute(StringTable.get(354088), (String) attributes.get(StringTable.get(356302)));

		// Determine the sample count needed for the values.
		int sampleCount = 1;
		// An explicit count wins. If it does not parse, the message is printed and the count stays
		// 1.
		if (attributes.get(StringTable.get(355023)) != null) {
			try {
				sampleCount = Integer.parseInt((String) attributes.get(StringTable.get(355023)));
			}
			catch (Exception e) {
				System.out.println(StringTable.get(362890) + attributes.get(StringTable.get(355023)));
			}
		}
		else if ((seriesCount == 1) && (attributes.get(StringTable.get(354996)) != null)) {
			// With one series the single value list decides: a list of 5 numbers gives 5, and an
			// unsplittable list keeps the minimum of 1.
			Double[] values = parseDoubles((String) attributes.get(StringTable.get(354996)));
			sampleCount = Math.max(values != null ? values.length : 0, sampleCount);
		}
		else {
			// Otherwise the longest per-series list wins: with 2 series whose lists hold 5 and 3
			// numbers the count is 5. Series keys are numbered from 0 here.
			for (int j = 0; j < seriesCount; j++) {
				if (attributes.get(StringTable.get(355009) + j) != null) {
					Double[] values = parseDoubles((String) attributes.get(StringTable.get(355009) + j));
					sampleCount = Math.max(values != null ? values.length : 0, sampleCount);
				}
			}
		}
		// Set before any value list is applied so applyAttribute can size samples. This does not
		// set sampleCountSet, so longer lists may still enlarge the count later.
		chart.setSampleCount(sampleCount);
		
		// Remember these values to put them back at the end.
		String sampleCountValue = (String) attributes.get(StringTable.get(355023));
		String seriesCountValue = (String) attributes.get(StringTable.get(355070));
		
		// Set the range attributes aside so they are applied after the others.
		Hashtable saved = new Hashtable();
		// For each range base, key h=0 is the bare base and h=1..24 is base plus index separator
		// plus h. Every present one is removed into saved, so the general loop cannot apply it
		// before the range-on flags are known.
		for (int j = 0; j < rangeKeys.length; j++) {
			for (int h = 0; h < 25; h++) {
				String key = rangeKeys[j];
				if (h > 0)
					key = rangeKeys[j] + StringTable.get(354741) + h;
				if(attributes.containsKey(key))
					saved.put(key, attributes.remove(key));
			}
		}
		// The separator value is applied ahead of the loop (under another key) and then removed,
		// so the loop does not apply it a second time. List-valued keys in the loop split on
		// whatever separator field is current.
		if (attributes.get(StringTable.get(355527)) != null) {
			applyAttribute(StringTable.get(354365), (String) attributes.get(StringTable.get(355527)));
			attributes.remove(StringTable.get(355527));
		}
		// Hashtable enumeration order is unspecified, so no remaining key can count on another
		// remaining key having been applied first.
		Enumeration e = attributes.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			applyAttribute(key, (String) attributes.get(key));
		}
		
		// Apply the range attributes of the ranges that are on and put them back.
		for (int j = 0; j < rangeKeys.length; j++) {
			// Range keys are re-applied in base-then-numbered order, including absent keys whose
			// value is null. A null value resets that range to its relative or index default.
			for (int h = 0; h < 25; h++) {
				String key = rangeKeys[j];
				if (h > 0)
					key = key + StringTable.get(354741) + h;
				String value = (String) saved.get(key);
				// Key h targets range h-1, so the bare base asks isRangeOn(-1). The bare base and
				// number 1 both resolve to range 0 in applyAttribute, so an absent number-1 key is
				// skipped to keep it from resetting what the base key set. Only non-null values
				// are written back to the table.
				if (chart.isRangeOn(h - 1) == true && !(h == 1 && value == null)) {
					applyAttribute(key, value);
					if (value != null)
						attributes.put(key, value);
				}
			}
		}
		
		if (sampleCountValue != null)
			attributes.put(StringTable.get(355023), sampleCountValue);
		if (seriesCountValue != null)
			attributes.put(StringTable.get(355070), seriesCountValue);
	}
	
	/**
	 * Applies one attribute by matching the lowercased key against exact names and prefixes in one
	 * if-else chain. The first match wins, so a prefix tested earlier shadows later names that
	 * share it. Unmatched keys fall through to the type-specific branches and otherwise do
	 * nothing. Many branches print parse errors and keep the previous setting, while others reset
	 * to a default before parsing.
	 */
	public void applyAttribute(String attr, String val) {
		if (attr == null)
			return;
		// Only the key is lowercased. Values keep their case, and several branches compare them
		// ignoring case.
		String key = attr.toLowerCase();
		// Checked after the null-key return, so a null key does not need a chart.
		if (chart == null)
			throw new IllegalStateException(StringTable.get(354835));
	
		// Takes up to four numbers in the order top, left, bottom, right, with missing ones set to
		// 0, so a list of 5 and 10 gives (5, 10, 0, 0). An empty value zeroes all four.
		if (key.equals(StringTable.get(354861))) {
			if ((val == null) || (val.trim().length() <= 0))
				chart.setOverlayInsets(0, 0, 0, 0);
			else {
				Double[] values = parseDoubles(val);
				if (values != null) {
					double it, il, ib, ir;
					it = 0;
					il = 0;
					ib = 0;
					ir = 0;
					try {
						if (values.length > 0)
							it = values[0].doubleValue();
						if (values.length > 1)
							il = values[1].doubleValue();
						if (values.length > 2)
							ib = values[2].doubleValue();
						if (values.length > 3)
							ir = values[3].doubleValue();
						
						chart.setOverlayInsets(it, il, ib, ir);
					}
					catch (NumberFormatException ne) {
						System.out.println(StringTable.get(354875) + val);
					}
				}
			}
		}
		else if (key.startsWith(StringTable.get(354899))) {
			// A key containing the index separator addresses an overlay. The part before the
			// separator names the configurator and the rest is applied there as an attribute name.
			// An unknown overlay ignores the key without a message.
			int j = key.indexOf(StringTable.get(354741));
			if (j > -1) {
				String prefix = key.substring(0, j).toLowerCase();
				ChartConfigurator cc = (ChartConfigurator) configurators.get(prefix);
				if (cc != null)
					cc.applyAttribute(key.substring(j + 1), val);
			}
			else {
				// A bare overlay key registers a configurator only the first time. A later value
				// for a registered key is ignored, so the overlay type cannot be changed this way.
				if (!configurators.containsKey(key)) {
					if (val != null) {
						ChartConfigurator cc = null;
						GenericChart c = null;
						String versus = val.toLowerCase();
						if (versus != null) {
                            // The value names the overlay chart type. Six type names are
                            // recognized; any other is printed and registers nothing.
                            if (versus.equals(StringTable.get(354387)) || versus.equals(StringTable.get(352626)) || versus.equals(StringTable.get(354383)) || versus.equals(StringTable.get(354907)) || versus.equals(StringTable.get(354917)) || versus.equals(StringTable.get(354924))) {
                                LineChart lc = new LineChart();
                                BarChart bc = new BarChart();
                                PieChart pc = new PieChart();
                                // For these types the configurator comes from ConfiguratorCache or
                                // is created, and it gets the type. Its attachChart is called with
                                // null and the returned value becomes the overlay chart; for the
                                // first two types that value is also taken as the line view.
                                if (versus.equals(StringTable.get(354917)) || versus.equals(StringTable.get(354907))) {
                                   cc = ConfiguratorCache.get();
                                   if (cc == null)
                                       cc = new ChartConfigurator();
                                   cc.setChartType(versus);
                                   c = (GenericChart) cc.attachChart(null);
                                   lc = (LineChart) c;
                                }
                                else if (versus.equals(StringTable.get(354924))) {
                                   cc = ConfiguratorCache.get();
                                   if (cc == null)
                                       cc = new ChartConfigurator();
                                   cc.setChartType(versus);
                                   c = (GenericChart) cc.attachChart(null);
                                }
                                else if (versus.equals(StringTable.get(352626)))
                                   c = lc;
                                else if (versus.equals(StringTable.get(354387)))
                                   c = bc;
                                else if (versus.equals(StringTable.get(354383)))
                                   c = pc;
                                // For the three basic types a new configurator is built around the
                                // fresh chart of that type made above.
                                if (versus.equals(StringTable.get(354387)) || versus.equals(StringTable.get(352626)) || versus.equals(StringTable.get(354383))) {
                                   cc = new ChartConfigurator(); 
                                   cc.setChartType(versus);
                                   cc.attachChart(c);
                                }
                                // All three typed views of the overlay configurator are replaced
                                // by the instances made above, whichever chart was attached to it.
                                cc.lineChart = lc;
                                cc.barChart = bc;
                                cc.pieChart = pc;
                            }
                            else
                                System.out.println(StringTable.get(354932) + key + StringTable.get(352433) + versus);
						}
						// Registration in configurators and addition to the host chart happen
						// together, and only when a configurator was produced.
						if (cc != null) {
							configurators.put(key, cc);
							chart.addOverlayChart(c);
						}
					}
					else
						configurators.remove(key);
				}
			}
		}
		else if (key.equals(StringTable.get(354950))) {
			// Changes only the width and keeps the current height. An empty value does nothing.
			if ((val != null) && (val.trim().length() > 0)) {
				try {
					int w = Integer.parseInt(val.trim());
					chart.setSize(w, chart.getSize().height);	
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(354956) + val);
				}
			}
		}
		else if (key.equals(StringTable.get(354972))) {
			if ((val != null) && (val.trim().length() > 0)) {
				try {
					int h = Integer.parseInt(val.trim());
					// Changes only the height and keeps the current width.
					chart.setSize(chart.getSize().width, h);	
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(354979) + val);
				}
			}
		}
		else if (key.startsWith(StringTable.get(354996))) {
			// The series index comes from the key text after offset 13 when the key has the
			// per-series prefix, otherwise it is series 0. A non-numeric suffix is caught below
			// and printed.
			try {
				int j = 0;
				if (key.startsWith(StringTable.get(355009)))
					j = Integer.parseInt(key.substring(13));
				if ((val != null) && (val.trim().length() > 0)) {
						Double[] values = parseDoubles(val);
					// Out-of-range series indexes and unsplittable lists are skipped without a
					// message.
					if ((values != null) && (j >= 0) && (j < chart.getSeriesCount())) {
						int sampleCount = chart.getSampleCount();
						// Unless an explicit sample count was applied, a longer list grows the
						// chart: 7 values with 5 samples makes 7 samples. A shorter list does not
						// shrink it.
						if (!sampleCountSet && (values.length > sampleCount)) {
							chart.setSampleCount(values.length);
							sampleCount = values.length;
						}
						// Walks every current sample, and positions past the list or holding an
						// unparseable number are cleared. With 4 samples and the list 1, x, 3:
						// sample 0 gets 1, sample 1 is cleared, sample 2 gets 3 and sample 3 is
						// cleared.
						for (int i = 0; i < sampleCount; i++) {
							if ((i >= values.length) || (values[i] == null)) {
								ChartSample sample = chart.getSample(j, i);
								if (sample != null)
									sample.clearValue();
							}
							else
								chart.setSampleValue(j, i, values[i].doubleValue());
						}
					}
				}
				else {
					// An empty value clears the whole series at once.
					if ((j >= 0) && (j < chart.getSeriesCount()))
						chart.setSampleValues(j, null);
				}
			}
			catch (NumberFormatException e) {
				System.out.println(StringTable.get(277437) + key + StringTable.get(352433) + val);
			}
		}
		else if (key.equals(StringTable.get(355023))) {
			if ((val != null) && (val.trim().length() > 0)) {
				try {
					// Negative counts are raised to 0. Setting the flag fixes this count against
					// later value lists.
					int s = Math.max(0, Integer.parseInt(val.trim()));
					chart.setSampleCount(s);
					sampleCountSet = true;
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(355035) + val);
				}
			}
		}
		else if (key.equals(StringTable.get(354057))) {
			// Tokens split on the default list separator, not the configurable one. Each token
			// holds a primary and an optional second color split by the secondary delimiter (entry
			// 2877), applied to samples 0, 1 and so on in order. A color that does not parse sets
			// null, and a token without a second part leaves that sample's second color as it was.
			StringTokenizer st = new StringTokenizer(val, StringTable.get(192321));
			int sample = 0;
			while(st.hasMoreTokens()) {
				String token = st.nextToken();
				StringTokenizer str = new StringTokenizer(token, StringTable.get(2877));
				if (str.hasMoreTokens()) {
					Color color = parseColor(((String) str.nextElement()).trim());
					if (color != null)
						chart.setSampleColor(sample, color);
					else
						chart.setSampleColor(sample, null);
				}
				if (str.hasMoreTokens()) {
					Color color = parseColor(((String) str.nextElement()).trim());
					if (color != null)
						chart.setSampleColor2(sample, color);
					else
						chart.setSampleColor2(sample, null);
				 }
				sample++;
			}
		}
		else if (key.equals(StringTable.get(355057))) {
			if ((val != null) && (val.trim().length() > 0)) {
				// parseColors keeps list positions, so an unparseable entry becomes a null color
				// in place.
				Color[] colors = parseColors(val);
				chart.setLegendColors(colors);
			}
			else
				chart.setLegendColors(null);
		}
		else if (key.equals(StringTable.get(355070))) {
			if ((val != null) && (val.trim().length() > 0)) {
				try {
					// Keeps at least one series: 0 or a negative number gives 1, and an empty
					// value resets to 1. An unparseable value only prints.
					int s = Math.max(1, Integer.parseInt(val.trim()));
					chart.setSeriesCount(s);
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(355082) + val);
				}
			}
			else
				chart.setSeriesCount(1);
		}
		else if (key.startsWith(StringTable.get(355104))) {
			try {
				// The series index comes from the key text after offset 12. An out-of-range index
				// is ignored.
				int j = Integer.parseInt(key.substring(12));
				if ((j >= 0) && (j < chart.getSeriesCount())) {
					if ((val != null) && (val.length() > 0)) {
						try {
							// The value is a 1-based range number, stored 0-based and never below
							// 0: 3 gives range 2, and 0 or 1 both give range 0. An empty value
							// selects range 0.
							int r = Math.max(Integer.parseInt(val.trim()) - 1, 0);
							chart.setSeriesRange(j, r);
						}
						catch (NumberFormatException ne) {
							System.out.println(StringTable.get(355117) + key + StringTable.get(352433) + val);
						}
					}
					else
						chart.setSeriesRange(j, 0);
				}
			}
			catch (NumberFormatException e) {
				System.out.println(StringTable.get(352933) + key + StringTable.get(352433) + val);
			}	
		}
		else if (key.startsWith(StringTable.get(355139))) {
			// Range keys share one indexing rule: the bare name is range 0, and the name plus
			// index separator plus n is range n-1, so suffix 3 gives index 2. A suffix that does
			// not parse is printed and range 0 is used.
			int j = 0;
			if (!key.equalsIgnoreCase(StringTable.get(355139)))
				try {
					j = Integer.parseInt(key.substring(key.indexOf(StringTable.get(354741)) + 1)) - 1;
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(355117) + key);
				}
			try {
				if ((val != null) && (val.trim().length() > 0)) {
					// Stores the absolute value, so -0.2 becomes 0.2, and applies it to both the
					// upper and lower bounds in mode 1.
					relativeRanges[j] = new Double(val.trim()).doubleValue();
					relativeRanges[j] = Math.abs(relativeRanges[j]);
					chart.setRelativeRange(j, 1, relativeRanges[j]);
					chart.setLowerRelativeRange(j, 1, relativeRanges[j]);
				}
				else {
					// An empty value forgets the relative range (-1) and puts both bounds back in
					// index mode 1.
					relativeRanges[j] = -1;
					chart.setRelativeRangeIndex(j, 1);
					chart.setLowerRelativeRangeIndex(j, 1);
				}
			}
			catch (NumberFormatException e) {
				System.out.println(StringTable.get(355149) + val);
				// On a bad number only the lower bound is reset, through the overload without a
				// range index.
				relativeRanges[j] = -1;
				chart.setLowerRelativeRange(1);
			}
		}
		else if (key.equals(StringTable.get(355169)) || key.startsWith(StringTable.get(355175))) {
			int j = 0;
			if (!key.equalsIgnoreCase(StringTable.get(355169)))
				try {
					j = Integer.parseInt(key.substring(key.indexOf(StringTable.get(354741)) + 1)) - 1;
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(355117) + key);
				}
			try {
				if ((val != null) && (val.trim().length() > 0))
					chart.setRange(j, new Double(val.trim()).doubleValue());
				else {
					// With no explicit upper bound it falls back to the remembered relative range
					// for this index, or to index mode 1 when none is remembered.
					if (relativeRanges[j] > -1)
						chart.setRelativeRange(j, 1, relativeRanges[j]);
					else
						chart.setRelativeRangeIndex(j, 1);
				}
			}
			catch (NumberFormatException e) {
				System.out.println(StringTable.get(355182) + val);
				if (relativeRanges[j] != -1)
					chart.setRelativeRange(j, 1, relativeRanges[j]);
				else
					chart.setRelativeRangeIndex(j, 1);
			}
		}
		else if (key.startsWith(StringTable.get(355198))) {
			int j = 0;
			if (!key.equalsIgnoreCase(StringTable.get(355198)))
				try {
					j = Integer.parseInt(key.substring(key.indexOf(StringTable.get(354741)) + 1)) - 1;
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(355117) + key);
				}
			try {
				if ((val != null) && (val.trim().length() > 0))
					chart.setLowerRange(j, new Double(val.trim()).doubleValue());
				else {
					if (relativeRanges[j] != -1)
						chart.setLowerRelativeRange(j, 1, relativeRanges[j]);
					else
						chart.setLowerRelativeRangeIndex(j, 1);
				}
			}
			catch (NumberFormatException e) {
				System.out.println(StringTable.get(355209) + val);
				// Stored relative ranges are either -1 or an absolute value, so the > -1 and != -1
				// tests used in these branches select the same cases.
				if (relativeRanges[j] > -1)
					chart.setLowerRelativeRange(j, 1, relativeRanges[j]);
				else
					chart.setLowerRelativeRangeIndex(j, 1);
			}

		}
		else if (key.equals(StringTable.get(355230)) || key.startsWith(StringTable.get(355243))) {
			int j = 0;
			if (!key.equalsIgnoreCase(StringTable.get(355230)))
				try {
					j = Integer.parseInt(key.substring(key.indexOf(StringTable.get(354741)) + 1)) - 1;
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(355117) + key);
				}
			try {
				// Empty values leave the current bound unchanged, unlike the upper and lower bound
				// branches, which fall back to defaults.
				if ((val != null) && (val.trim().length() > 0))
					chart.setCurrentRange(j, new Double(val.trim()).doubleValue());
			}
			catch (NumberFormatException e) {
				System.out.println(StringTable.get(355117) + val);
			}
		}
		else if (key.equals(StringTable.get(355257)) || key.startsWith(StringTable.get(355275))) {
			int j = 0;
			if (!key.equalsIgnoreCase(StringTable.get(355257)))
				try {
					j = Integer.parseInt(key.substring(key.indexOf(StringTable.get(354741)) + 1)) - 1;
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(355117) + key);
				}
			try {
				if ((val != null) && (val.trim().length() > 0))
					chart.setCurrentLowerRange(j, new Double(val.trim()).doubleValue());
			}
			catch (NumberFormatException e) {
				System.out.println(StringTable.get(355117) + val);
			}
		}
		else if (key.startsWith(StringTable.get(355294))) {
			int j = 0;
			if (!key.equalsIgnoreCase(StringTable.get(355294)))
				try {
					j = Integer.parseInt(key.substring(key.indexOf(StringTable.get(354741)) + 1)) - 1;
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(355117) + key);
				}
			if ((val != null) && (val.trim().length() > 0))
				try {
					// Empty values leave the interval unchanged, and a bad number is only printed.
					chart.setRangeInterval(j, new Double(val.trim()).doubleValue());
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(355308) + val);
				}
		}
		else if (key.startsWith(StringTable.get(355332))) {
			// The value turns the range on only when it equals the switch token (entry 73150),
			// ignoring case. Any other non-empty value turns it off, and an empty value changes
			// nothing.
			int j = 0;
			if (!key.equalsIgnoreCase(StringTable.get(355332)))
				try {
					j = Integer.parseInt(key.substring(key.indexOf(StringTable.get(354741)) + 1)) - 1;
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(355117) + key);
				}
			if ((val != null) && (val.trim().length() > 0))
				chart.setRangeOn(j, val.trim().equalsIgnoreCase(StringTable.get(73150)));
		}
		else if (key.startsWith(StringTable.get(355340))) {
			int j = 0;
			if (!key.equalsIgnoreCase(StringTable.get(355340)))
				try {
					j = Integer.parseInt(key.substring(key.indexOf(StringTable.get(354741)) + 1)) - 1;
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(355117) + key);
				}
			if ((val != null) && (val.trim().length() > 0))
				chart.setRangeColor(j, parseColor(val));
		}
		else if (key.startsWith(StringTable.get(355351))) {
			// Either of two position names selects position 1. Any other non-empty value selects
			// 0.
			int j = 0;
			if (!key.equalsIgnoreCase(StringTable.get(355351)))
				try {
					j = Integer.parseInt(key.substring(key.indexOf(StringTable.get(354741)) + 1)) - 1;
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(355117) + key);
				}
			if ((val != null) && (val.trim().length() > 0)) {
				String value = val.trim().toLowerCase();
				if (value.equals(StringTable.get(355365)) || value.equals(StringTable.get(355371)))
					chart.setRangePosition(j, 1);
				else
					chart.setRangePosition(j, 0);
			}
		}
		else if (key.startsWith(StringTable.get(355375))) {
			if (val != null) {
				int j = 0;
				if (!key.equalsIgnoreCase(StringTable.get(355375)))
					try {
						j = Integer.parseInt(key.substring(key.indexOf(StringTable.get(354741)) + 1)) - 1;
					}
					catch (NumberFormatException e) {
						System.out.println(StringTable.get(355117) + key);
					}				
				// Unlike most range keys, this one also reacts to an empty non-null value, turning
				// the adjuster off. Only null is ignored.
				chart.setRangeAdjusterOn(j, val != null && val.trim().equalsIgnoreCase(StringTable.get(73150)));
			}
		}
		else if (key.equals(StringTable.get(355391))) {
			if ((val != null) && (val.length() > 0)) {
				String value = val.trim().toLowerCase();
				// The same two names as the range position select 1 and anything else selects 0.
				// The check uses the untrimmed length, so a blank value selects 0.
				if (value.equals(StringTable.get(355365)) || value.equals(StringTable.get(355371)))
					chart.setRangeAdjusterPosition(1);
				else
					chart.setRangeAdjusterPosition(0);
			}
		}
		else if(key.equalsIgnoreCase(StringTable.get(355413))) {
			// This key is accepted but only prints a message.
			System.out.println(StringTable.get(355437));
		}
		else if (key.equals(StringTable.get(355475)) || key.startsWith(StringTable.get(355489))) {
			int j = 0;
			if (!key.equals(StringTable.get(355475)))
				try {
					j = Integer.parseInt(key.substring(key.indexOf(StringTable.get(354741)) + 1)) - 1;
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(355117) + key);
				}
			if ((val != null) && (val.length() > 0))
				try {
					// Takes the raw value without trimming, so surrounding spaces make the parse
					// fail and store -1.
					chart.setRangeAdjusted(j, Integer.parseInt(val));
				}
				catch (NumberFormatException e) {
					chart.setRangeAdjusted(j, -1);
				}
		}
		else if (key.startsWith(StringTable.get(355504))) {
			int j = 0;
			if (!key.equalsIgnoreCase(StringTable.get(355504)))
				try {
					j = Integer.parseInt(key.substring(key.indexOf(StringTable.get(354741)) + 1)) - 1;
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(355117) + key);
				}				
			// A special token (entry 355522) stores -1. Empty or unparseable values store 0.
			if ((val != null) && val.equalsIgnoreCase(StringTable.get(355522)))
				chart.setRangeDecimalCount(j, -1);
			else {
				try {
					if ((val != null) && (val.trim().length() > 0))
						chart.setRangeDecimalCount(j, Integer.parseInt(val.trim()));
					else
						chart.setRangeDecimalCount(j, 0);
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(277437) + key + StringTable.get(1953) + val);
					chart.setRangeDecimalCount(j, 0);
				}
			}
		}
		else if (key.equals(StringTable.get(355527))) {
			// A blank value is still accepted when it equals one particular table string (entry
			// 307765). Any other empty or whitespace value restores the default separator. The new
			// separator affects only keys applied after this one.
			if (((val != null) && (val.trim().length() > 0)) || ((val != null) && val.equals(StringTable.get(307765))))
				separator = val;
			else
				separator = StringTable.get(192321);
		}
		else if (key.equals(StringTable.get(355542))) {
			// Escapes are decoded before splitting, so a separator written as a backslash-u escape
			// still splits the list.
			String[] values = splitValues(unescape(val), separator);
			chart.setSeriesLabels(values);
		}
		else if (key.equals(StringTable.get(355555))) {
			Color[] values = parseColors(val);
			int count = chart.getSeriesCount();
			// Sets one color per current series. Series beyond the list, or every series when the
			// list cannot be split, get null.
			for (int i = 0; i < count; i++) {
				if ((values == null) || (i >= values.length))
					chart.setSeriesLabelColor(i, null);
				else
					chart.setSeriesLabelColor(i, values[i]);
			}
		}
		else if (key.equals(StringTable.get(355573)))
			chart.setSeriesLabelsOn((val != null && val.equalsIgnoreCase(StringTable.get(73150))));
		else if(key.equals(StringTable.get(355588))) {
			// The style defaults to 3 for the type that attachChart maps to the pie view and to 1
			// for any other type. Four names then override it, and any other value keeps the
			// default.
			chart.setSeriesLabelStyle(3);
			if (!chartType.equals(StringTable.get(354383)))
				chart.setSeriesLabelStyle(1);
			
			if ((val != null) && (val.trim().length() > 0)) {
				if (val.trim().equalsIgnoreCase(StringTable.get(355605)))
					chart.setSeriesLabelStyle(0);
				else if (val.trim().equalsIgnoreCase(StringTable.get(355612)))
					chart.setSeriesLabelStyle(3);
				else if (val.trim().equalsIgnoreCase(StringTable.get(354261)))
					chart.setSeriesLabelStyle(1);
				else if (val.trim().equalsIgnoreCase(StringTable.get(355621)))
					chart.setSeriesLabelStyle(5);
			}
		}
		else if (key.startsWith(StringTable.get(355630)))
			if ((val != null) && (val.trim().length() > 0)) {
				// The lowercased key itself names the font slot. Empty values reset it to the
				// default name, plain style, size 11.
				chart.setFont(key, parseFont(val, StringTable.get(98572), 0, 11));
			}
			else
				chart.setFont(key, new Font(StringTable.get(98572), 0, 11));
		else if (key.equals(StringTable.get(355646))) {
			String[] values = splitValues(unescape(val), separator);
			chart.setSampleLabels(values);
		}
		else if (key.equals(StringTable.get(355659)))
			chart.setSampleLabelsOn((val != null && val.equalsIgnoreCase(StringTable.get(73150))));
		else if (key.equals(StringTable.get(355674))) {
			Color[] values = parseColors(val);
			// Sets a color for every current sample and also for list entries beyond the sample
			// count, so 6 colors with 4 samples sets indexes 0 to 5. Samples past the list get
			// null.
			int count = Math.max(values != null ? values.length : 0, chart.getSampleCount());
			for (int i = 0; i < count; i++) {
				if ((values == null) || (i >= values.length))
					chart.setSampleLabelColor(i, null);
				else
					chart.setSampleLabelColor(i, values[i]);
			}
		}
		else if (key.equals(StringTable.get(355692))) {
			// The style defaults to 2, or to 0 for the pie type. Five names then override it.
			chart.setSampleLabelStyle(2);
			if (chartType.equals(StringTable.get(354383)))
				chart.setSampleLabelStyle(0);
			
			if ((val != null) && (val.trim().equalsIgnoreCase(StringTable.get(354261))))
				chart.setSampleLabelStyle(1);
			else if ((val != null) && (val.trim().equalsIgnoreCase(StringTable.get(355621))))
				chart.setSampleLabelStyle(5);
			else if ((val != null) && (val.trim().equalsIgnoreCase(StringTable.get(355605))))
				chart.setSampleLabelStyle(0);
			else if ((val != null) && (val.trim().equalsIgnoreCase(StringTable.get(355612))))
				chart.setSampleLabelStyle(3);
			else if ((val != null) && (val.trim().equalsIgnoreCase(StringTable.get(355709))))
				chart.setSampleLabelStyle(4);
		}
		else if (key.equals(StringTable.get(355728))) {
			// Cleared first, so an empty or unparseable value leaves no selection color.
			chart.setSampleLabelSelectionColor(null);
			if ((val != null) && (val.trim().length() > 0)) {
				Color c = parseColor(val);
				if (c != null)
					chart.setSampleLabelSelectionColor(c);
			}
		}
		else if (key.equals(StringTable.get(355754))) {
			// Cleared first. A list of two or more labels is used as is. A single entry equal to
			// the sample-labels or series-labels key name copies the chart's current sample or
			// series labels, so those are only copied if they were already applied. Any other
			// single entry becomes the only legend label.
			chart.setLegendLabels(null);
			if ((val != null) && (val.trim().length() > 0)) {
				String[] values = splitValues(unescape(val), separator);
				if (values.length > 1)
					chart.setLegendLabels(values);
				else if ((values.length == 1) && (values[0] != null)) {
					if (values[0].trim().equalsIgnoreCase(StringTable.get(355646)))
						chart.setLegendLabels(chart.getSampleLabels());
					else if (values[0].trim().equalsIgnoreCase(StringTable.get(355542)))
						chart.setLegendLabels(chart.getSeriesLabels());
					else
						chart.setLegendLabels(values);
				}
			}
		}
		else if (key.startsWith(StringTable.get(355767))) {
			// The bare key switches value labels for series -1. The per-series form takes its
			// index from the key text after offset 14 and ignores indexes outside the series
			// count.
			if (key.equals(StringTable.get(355767)))
				chart.setValueLabelsOn(-1, val != null && val.trim().equalsIgnoreCase(StringTable.get(73150)));
			else if (key.startsWith(StringTable.get(355781))) {
				try {
					int j = Integer.parseInt(key.substring(14));
					if ((j >= 0) && (j < chart.getSeriesCount()))
						chart.setValueLabelsOn(j, val != null && val.trim().equalsIgnoreCase(StringTable.get(73150)));
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(277437) + key + StringTable.get(352433) + val);
				}
			}
		}
		else if (key.startsWith(StringTable.get(355796)) || key.equals(StringTable.get(355816)) || key.equals(StringTable.get(355837)) || key.equals(StringTable.get(355853)) || key.equals(StringTable.get(355870))) {
			// ignored
		}
		else if (key.equals(StringTable.get(355884))) {
			// Sets one color per current series, null where the list has no entry.
			Color[] values = parseColors(val);
			int count = chart.getSeriesCount();
			for (int i = 0; i < count; i++) {
				if ((values == null) || (i >= values.length))
					chart.setValueLabelColor(i, null);
				else
					chart.setValueLabelColor(i, values[i]);
			}
		}
		else if (key.equals(StringTable.get(355901))) {
			// Reset to style 0 first, so an unrecognized value leaves 0.
			chart.setValueLabelStyle(0);
			if (val != null && val.trim().equalsIgnoreCase(StringTable.get(354261)))
				chart.setValueLabelStyle(1);
			else if (val != null && val.trim().equalsIgnoreCase(StringTable.get(355621)))
				chart.setValueLabelStyle(5);
			else if (val != null && val.trim().equalsIgnoreCase(StringTable.get(355612)))
				chart.setValueLabelStyle(3);
		}
		else if (key.startsWith(StringTable.get(355917)) || key.startsWith(StringTable.get(355934))) {
			// ignored
		}
		else if (key.startsWith(StringTable.get(355952)))
			try {
				// The bare key targets series -1, and the per-series form uses the key text after
				// offset 19. The special token (entry 355522) gives -1, and an empty value gives
				// 0.
				if (key.equals(StringTable.get(355952))) {
					if (val != null && val.trim().length() > 0) {
						if (val.equalsIgnoreCase(StringTable.get(355522)))
							chart.setSampleDecimalCount(-1, -1);
						else
							chart.setSampleDecimalCount(-1, Integer.parseInt(val.trim()));
					}
					else
						chart.setSampleDecimalCount(-1, 0);
				}
				else if (key.startsWith(StringTable.get(355971))) {
					int j = Integer.parseInt(key.substring(19));
					if ((j >= 0) && (j < chart.getSeriesCount())) {
						if (val != null && val.trim().length() > 0) {
							if (val.equalsIgnoreCase(StringTable.get(355522)))
								chart.setSampleDecimalCount(j, -1);
							else
								chart.setSampleDecimalCount(j, Integer.parseInt(val.trim()));
						}
						else
							chart.setSampleDecimalCount(j, 0);
					}
				}
			}
			catch (NumberFormatException e) {
				System.out.println(StringTable.get(277437) + key + StringTable.get(352433) + val);
			}
		else if (key.equalsIgnoreCase(StringTable.get(355991)) || key.equalsIgnoreCase(StringTable.get(356010))) {
			// Both keys set the same delimiter, including null. The second key also prints a
			// message.
			chart.setThousandsDelimiter(val);
			if (key.equalsIgnoreCase(StringTable.get(356010)))
				System.out.println(StringTable.get(356029));
		}
		else if (key.equalsIgnoreCase(StringTable.get(356094))) {
			if ((val != null) && (val.length() > 0)) {
				// The value is split on entry 193264 into language and country, and a missing
				// country repeats the language. Both parts are uppercased. When the country equals
				// entry 356101, the locale uses the language as country plus a fixed variant. An
				// empty value sets a null locale.
				StringTokenizer st = new StringTokenizer(val, StringTable.get(193264));
				String lang = st.nextToken();
				String country = lang;
				if (st.hasMoreElements())
					country = st.nextToken();
				if (chart != null) {
					if (country.equalsIgnoreCase(StringTable.get(356101)))
						chart.setLocale(new Locale(lang.toUpperCase(), lang.toUpperCase(), StringTable.get(356104)));
					else
						chart.setLocale(new Locale(lang.toUpperCase(), country.toUpperCase()));
				}
			}
			else if (chart != null)
				chart.setLocale(null);
		}
		else if(key.equals(StringTable.get(356109)) || key.equals(StringTable.get(128366))) {
			// Two keys set the title. It is shown only when the raw value is non-empty.
			chart.setTitle(unescape(val));
			chart.setTitleOn((val != null && val.length() > 0));
		}
		else if(key.equals(StringTable.get(356120)))
			chart.setLegendOn(val != null && val.trim().equalsIgnoreCase(StringTable.get(73150)));
		else if(key.equals(StringTable.get(356129))) {
			// Reset to 1, then four names map to 1, 2, 3 and 0. An unknown name is printed and
			// keeps 1. Matching uses the lowercased but untrimmed value, so padded names are not
			// recognized.
			chart.setLegendPosition(1);
			if ((val != null) && (val.trim().length() > 0)) {
				String str = val.toLowerCase();
				if (str.equals(StringTable.get(355365)))
					chart.setLegendPosition(1);
				else if (str.equals(StringTable.get(355371)))
					chart.setLegendPosition(2);
				else if (str.equals(StringTable.get(356144)))
					chart.setLegendPosition(3);
				else if (str.equals(StringTable.get(356151)))
					chart.setLegendPosition(0);
				else System.out.println(StringTable.get(356156) + str);
			}
		}
		else if (key.equals(StringTable.get(356181))) {
			if ((val != null) && (val.trim().length() > 0))
				try {
					int s = Integer.parseInt(val.trim());
					// An unparseable count is printed and the previous column count stays.
					chart.setLegendColumns(s);	
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(356195) + val);
				}
		}
		else if(key.equals(StringTable.get(356219)))
			chart.setLegendReverseOn(val != null && val.equalsIgnoreCase(StringTable.get(73150)));
		else if(key.equals(StringTable.get(356235)))
			chart.set3DModeOn(val != null && val.equalsIgnoreCase(StringTable.get(73150)));
		else if(key.equals(StringTable.get(356244))) {
			// Reset to -1 first, so an empty or bad value leaves -1.
			chart.set3DDepth(-1);
			if ((val != null) && (val.trim().length() > 0)) {
				try {
					int l = Integer.parseInt(val.trim());
					chart.set3DDepth(l);
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(356252) + val);
				}
			}
		}
		else if(key.equals(StringTable.get(356270)))
			chart.setGridOutline3DOn(val != null && val.equalsIgnoreCase(StringTable.get(73150)));
		else if(key.equals(StringTable.get(354206))) {
			// An unparseable color falls back to black, the same as an empty value.
			if ((val != null) && (val.trim().length() > 0)) {
				Color c = parseColor(val);
				if (c != null)
					chart.setForeground(c);
				else
					chart.setForeground(Color.black);
			}
			else
				chart.setForeground(Color.black); 
		}
		else if(key.equals(StringTable.get(191872))) {
			if ((val != null) && (val.trim().length() > 0)) {
				// The value is a primary color and an optional second color split by the secondary
				// delimiter. A bad primary falls back to RGB 231, 221, 231. A bad second color
				// sets null, and a missing second part leaves it as it was.
				StringTokenizer st = new StringTokenizer(val.trim(), StringTable.get(2877));
				if (st.hasMoreTokens()) {
					Color color = parseColor((String) st.nextElement());
					if (color != null)
						chart.setBackground(color);
					else
						chart.setBackground(new Color(231, 221, 231));
				}
				if (st.hasMoreTokens()) {
					Color color = parseColor((String) st.nextElement());
					if (color != null)
						chart.setBackground2(color);
					else
						chart.setBackground2(null);
				}
			}
			else {
				// An empty value resets both background colors.
				chart.setBackground(new Color(231, 221, 231));
				chart.setBackground2(null);
			}
		}
		else if(key.equals(StringTable.get(356286))) {
			if ((val != null) && (val.trim().length() > 0)) {
				Color c = parseColor(val);
				if (c != null)
					chart.setChartForeground(c);
				else
					chart.setChartForeground(Color.black);
			}
			else
				chart.setChartForeground(Color.black); 
		}
		else if(key.equals(StringTable.get(356302))) {
			if ((val != null) && (val.trim().length() > 0)) {
				// Same form as the component background, with white as the primary fallback.
				StringTokenizer st = new StringTokenizer(val.trim(), StringTable.get(2877));
				if (st.hasMoreTokens()) {
					Color color = parseColor((String) st.nextElement());
					if (color != null)
						chart.setChartBackground(color);
					else
						chart.setChartBackground(Color.white); 
				}
				if (st.hasMoreTokens()) {
					Color color = parseColor((String) st.nextElement());
					if (color != null)
						chart.setChartBackground2(color);
					else
						chart.setChartBackground2(null);
				}
			}
			else {
				chart.setChartBackground(Color.white);
				chart.setChartBackground2(null);
			}
		}
		else if (key.equals(StringTable.get(356318))) {
			// The first token may ask for a brighter or darker variant of the chart background
			// read at this moment, so the result depends on the chart background set before. Any
			// other first token makes the whole trimmed value, not just the token, parse as a
			// color.
			StringTokenizer st = new StringTokenizer(val.trim(), StringTable.get(2877));
			if (st.hasMoreTokens()) {
				String token = (String) st.nextElement();
				if (token.trim().equals(StringTable.get(356343)))
					chart.setAlternateChartBackground(Renderer.getBrighter(chart.getChartBackground()));
				else if (token.trim().equals(StringTable.get(356352)))
					chart.setAlternateChartBackground(Renderer.getDarker(chart.getChartBackground()));
				else
					chart.setAlternateChartBackground(parseColor(val.trim()));
			}
		}
		else if (key.equals(StringTable.get(356359)))
			if ((val != null) && (val.trim().length() > 0))
				chart.setFont(StringTable.get(128396), parseFont(val, StringTable.get(356369), 1, 14));
			else
				chart.setFont(StringTable.get(128396), new Font(StringTable.get(356369), 1, 14));
		else if(key.equals(StringTable.get(106047))) {
			// Sets the chart's base font. An empty value resets it to the default name, plain
			// style, size 11.
			if ((val != null) && (val.trim().length() > 0)) {
				chart.setFont(parseFont(val, StringTable.get(98572), 0, 11));
			}
			else
				chart.setFont(new Font(StringTable.get(98572), 0, 11));
		}
		else if (key.endsWith(StringTable.get(106047))) {
			// Any other key ending in the font suffix sets a font slot named by the full key. An
			// empty value sets null for that slot.
			if ((val != null) && (val.trim().length() > 0))
				chart.setFont(key, parseFont(val, StringTable.get(98572), 0, 11));
			else
				chart.setFont(key, null);
		}
		else if(key.equals(StringTable.get(356376))) {
			if ((val != null) && (val.trim().length() > 0)) {
				// Reads four integers in the order top, right, bottom, left, each -1 when missing:
				// a list of 10 and 20 gives (10, 20, -1, -1). A bad number is printed and no
				// insets are set at all. This order differs from the overlay insets, which use
				// top, left, bottom, right.
				StringTokenizer st = new StringTokenizer(val.trim(), StringTable.get(192321));
				int top = -1;
				int right = -1;
				int bottom = -1;
				int left = -1;
				try {
					if (st.hasMoreTokens())
						top = Integer.parseInt(((String) st.nextElement()).trim());
					if (st.hasMoreTokens())
						right = Integer.parseInt(((String) st.nextElement()).trim());
					if (st.hasMoreTokens())
						bottom = Integer.parseInt(((String) st.nextElement()).trim());
					if (st.hasMoreTokens())
						left = Integer.parseInt(((String) st.nextElement()).trim());
					chart.setGraphInsets(top, right, bottom, left);
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(356388) + val);
				}
			}
			else
				chart.setGraphInsets(-1, -1, -1, -1);
		}
		else if(key.equals(StringTable.get(356410))) {
			// All four sides are turned off first, so only the sides named in the value end up on.
			chart.setGridAdjustmentOn(2, false);
			chart.setGridAdjustmentOn(1, false);
			chart.setGridAdjustmentOn(3, false);
			chart.setGridAdjustmentOn(0, false);
			if ((val != null) && (val.trim().length() > 0)) {
				// The switch token turns all four sides on. Otherwise each listed side name turns
				// one index on, with the four names mapping to indexes 2, 1, 3 and 0.
				if (val.trim().equalsIgnoreCase(StringTable.get(73150))) {
					chart.setGridAdjustmentOn(2, true);
					chart.setGridAdjustmentOn(1, true);
					chart.setGridAdjustmentOn(3, true);
					chart.setGridAdjustmentOn(0, true);
				}
				else {
					StringTokenizer st = new StringTokenizer(val, StringTable.get(192321));
					while (st.hasMoreTokens()) {
						String str = st.nextToken().trim();
						if (str.equalsIgnoreCase(StringTable.get(355371)))
							chart.setGridAdjustmentOn(2, true);
						else if (str.equalsIgnoreCase(StringTable.get(355365)))
							chart.setGridAdjustmentOn(1, true);
						else if (str.equalsIgnoreCase(StringTable.get(356144)))
							chart.setGridAdjustmentOn(3, true);
						else if (str.equalsIgnoreCase(StringTable.get(356151)))
							chart.setGridAdjustmentOn(0, true);
					}
				}
			}
		}
		else if(key.equals(StringTable.get(356427)))
			chart.setValueLinesOn(val != null && val.trim().equalsIgnoreCase(StringTable.get(73150)));
		else if(key.equals(StringTable.get(356440))) {
			// Empty or bad values give -1.
			if ((val != null) && (val.trim().length() > 0))
				try {
					int s = Integer.parseInt(val.trim());
					chart.setMaxValueLineCount(s);	
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(356458) + val);
					chart.setMaxValueLineCount(-1);
				}
			else
				chart.setMaxValueLineCount(-1);
		}
		else if(key.equals(StringTable.get(356486))) {
			if (val != null) {
				// One or two entries set only the on flag, taken from the first entry. Three or
				// more entries also pass the second and third as numbers.
				String[] values = splitValues(val, StringTable.get(192321));
				if (values.length < 3)
					chart.setDefaultGridLinesOn(values[0].trim().equalsIgnoreCase(StringTable.get(73150)));
				else if (values.length >= 3) {
					double c = Double.valueOf(values[1]).doubleValue();
					double d = Double.valueOf(values[2]).doubleValue();
					chart.setDefaultGridLinesOn(values[0].trim().equalsIgnoreCase(StringTable.get(73150)), c, d);
				}
			}
		}
		else if(key.equals(StringTable.get(356505))) {
			chart.setDefaultGridLinesColor(null);
			if ((val != null) && (val.trim().length() > 0)) {
				// Reset to null, then the first entry of the list is used if it parses. Later
				// entries are ignored.
				Color[] values = parseColors(val);
				if ((values != null) && (values.length > 0) && (values[0] != null))
					chart.setDefaultGridLinesColor(values[0]);
			}
		}
		else if (key.equals(StringTable.get(356527))) {
			chart.setGridLines(null);
			if (val != null) {
				Double[] values = parseDoubles(val);
				if (values != null) {
					// Positions whose number does not parse stay 0.0, so the list 1, x, 3 gives
					// lines at 1, 0 and 3.
					double[] lines = new double[values.length];
					for (int j = 0; j < values.length; j++)
						if (values[j] != null)
							lines[j] = values[j].doubleValue();
					chart.setGridLines(lines);
				}
			}
		}
		else if(key.equals(StringTable.get(356537))) {
			chart.setGridLinesColor(null);
			if ((val != null) && (val.trim().length() > 0)) {
				Color[] values = parseColors(val);
				if ((values != null) && (values.length > 0) && (values[0] != null))
					chart.setGridLinesColor(values[0]);
			}
		}
		else if(key.equals(StringTable.get(356552))) {
			if ((val != null) && (val.trim().length() > 0))
				chart.setGridLineColors(parseColors(val));
			else
				chart.setGridLineColors(null);
		}
		else if(key.equals(StringTable.get(356567))) {
			if ((val != null) && (val.trim().length() > 0)) {
				Color c = parseColor(val);
				if (c != null)
					chart.setValueLinesColor(c);
				else
					chart.setValueLinesColor(Color.lightGray); 
			}
			else
				chart.setValueLinesColor(Color.lightGray); 
		}
		else if(key.startsWith(StringTable.get(356583))) {
			// Inverted: a value equal to the switch token turns range labels off, and any other
			// non-empty value turns them on.
			int j = 0;
			if (!key.equalsIgnoreCase(StringTable.get(356583)))
				try {
					j = Integer.parseInt(key.substring(key.indexOf(StringTable.get(354741)) + 1)) - 1;
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(355117) + key);
				}
			if ((val != null) && (val.trim().length() > 0))
				chart.setRangeLabelsOn(j, !val.trim().equalsIgnoreCase(StringTable.get(73150)));
		}
		else if (key.equals(StringTable.get(356598)) || key.equals(StringTable.get(356614)) || key.startsWith(StringTable.get(356629))) {
			// Label text keys pass the lowercased key and the unescaped value straight to the
			// chart.
			chart.setLabel(key, unescape(val));
		}
		else if (key.startsWith(StringTable.get(356645)) || key.startsWith(StringTable.get(356662)))
			try {
				// Empty values reset the angle to 0. The value is parsed untrimmed, so a padded
				// number prints an error and keeps the old angle.
				if ((val != null) && (val.trim().length() > 0))
					chart.setLabelAngle(key, Integer.parseInt(val));
				else
					chart.setLabelAngle(key, 0);
			}
			catch (NumberFormatException e) {
				System.out.println(StringTable.get(277437) + key + StringTable.get(1953) + val);
			}
		else if (key.equals(StringTable.get(356680)))
			chart.setSampleScrollerOn(val != null && val.trim().equalsIgnoreCase(StringTable.get(73150)));
		else if (key.equals(StringTable.get(356697)))
			chart.setZoomOn(val != null && val.trim().equalsIgnoreCase(StringTable.get(73150)));
		else if (key.equals(StringTable.get(356704))) {
			// Reset to 0..100 first. With two entries, an unparseable first gives 0 and an
			// unparseable second gives 100, so 10 and x give 10..100. Fewer than two entries keep
			// 0..100.
			chart.setSampleAxisRange(0, 100);
			if ((val != null) && (val.trim().length() > 0)) {
				Double[] values = parseDoubles(val);
				if (values.length >= 2)
					chart.setSampleAxisRange((values[0] != null ? values[0].doubleValue() : 0), (values[1] != null ? values[1].doubleValue() : 100));
			}
		}
		else if(key.equals(StringTable.get(356720))) {
			if ((val != null) && (val.length() > 0)) {
				// Start and count default to 0 and -1. A bad number is printed, but whatever
				// parsed before it is kept: 5 and abc give start 5, count -1.
				int start = 0;
				int count = -1;
				StringTokenizer st = new StringTokenizer(val, StringTable.get(192321));
				try {
					if (st.hasMoreTokens())
						start = Integer.parseInt(((String) st.nextElement()).trim());
					if (st.hasMoreTokens())
						count = Integer.parseInt(((String) st.nextElement()).trim());
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(356735) + val);
				}
				chart.setVisibleSamples(start, count);
			}
			else
				chart.setVisibleSamples(0, -1);
		}
		else if(key.startsWith(StringTable.get(356760)))
			chart.setPrintAsBitmap(val != null && val.trim().equalsIgnoreCase(StringTable.get(73150)));
		else if(key.equals(StringTable.get(356774)))
			chart.setFloatingOnLegendOn(val == null || !val.trim().equalsIgnoreCase(StringTable.get(73150)));
		else if(key.startsWith(StringTable.get(356794))) {
			// A key that already placed a target line first removes it by setting that name's
			// value to 0 with no color. Re-applying a key therefore replaces the line, and an
			// empty value just removes it.
			if (targetLines.containsKey(key)) {
				String name = (String) targetLines.remove(key);
				chart.setTargetValueLine(name, 0, null, 0);
			}
			if ((val != null) && (val.length() > 0)) {
				// The spec is split on the current separator into name, value, color, style and
				// position. Missing parts keep their defaults: 0, the value-lines color, style 3
				// and position 0.
				StringTokenizer st = new StringTokenizer(val, separator);
				String name = null;
				if (st.hasMoreElements())
					name = unescape((String) st.nextElement());
				double value = 0;
				if (st.hasMoreElements()) {
					try {
						String str = (String) st.nextElement();
						value = new Double(str.trim()).doubleValue();
					}
					catch (NumberFormatException e) {
						System.out.println(StringTable.get(356810) + val);
					}
				}
				// An absent or unparseable color falls back to the chart's current value-lines
				// color.
				Color color = chart.getValueLinesColor();
				if (st.hasMoreElements()) {
					color = parseColor(((String) st.nextElement()).trim());
					if (color == null)
						color = chart.getValueLinesColor(); 
				}
				// Two style names map to 1 and 2. Anything else, and no style at all, gives 3.
				int stroke = 3;
				if (st.hasMoreElements()) {
					String style = ((String) st.nextElement()).trim();
					if (style.equals(StringTable.get(277946)))
						stroke = 1;
					else if (style.equals(StringTable.get(279655)))
						stroke = 2;
					else
						stroke = 3;
				}
				int position = 0;
				if (st.hasMoreElements()) {
					try {
						String str = (String) st.nextElement();
						position = new Integer(str.trim()).intValue();
					}
					catch (NumberFormatException e) {
						System.out.println(StringTable.get(356842) + val);
					}
				}
				// Without a name nothing is drawn and the key is not recorded, so the next value
				// for it has nothing to remove.
				if (name != null) {
					targetLines.put(key, name);
					chart.setTargetValueLine(name, value, color, stroke, position);
				}
			}
		}
		else if(key.equals(StringTable.get(356874))) {
			if ((val != null) && (val.trim().length() > 0)) {
				String str = val.toLowerCase();
				if (str.equals(StringTable.get(355365)) || str.equals(StringTable.get(355371)))
					chart.setTargetLabelsPosition(1);
				else if (str.equals(StringTable.get(356151)) || str.equals(StringTable.get(356144)))
					chart.setTargetLabelsPosition(0);
				else
					chart.setTargetLabelsPosition(-1);
			}
		}
		else if (key.startsWith(StringTable.get(356895))) {
			// As with target lines, a key that placed a label first removes it.
			if (labelKeys.containsKey(key)) {
				labelKeys.remove(key);
				chart.setLabel(key, null, 0, 0);
			}
			if ((val != null) && (val.length() > 0)) {
				StringTokenizer st = new StringTokenizer(val, separator);
				String name = null;
				if (st.hasMoreElements())
					name = unescape((String) st.nextElement());
				int x = -1;
				double fx = -1;
				if (st.hasMoreElements()) {
					try {
						String str = (String) st.nextElement();
						// A coordinate without a period is a whole-number position, and one with a
						// period is a fractional position. -1 in either slot means unset.
						if (str.indexOf('.') == -1)
							x = new Integer(str.trim()).intValue();
						else
							fx = new Double(str.trim()).doubleValue();
					}
					catch (NumberFormatException e) {
						System.out.println(StringTable.get(277437) + key + StringTable.get(356902) + val);
					}
				}
				int y = -1;
				double fy = -1;
				if (st.hasMoreElements()) {
					try {
						String str = (String) st.nextElement();
						if (str.indexOf('.') == -1)
							y = new Integer(str.trim()).intValue();
						else
							fy = new Double(str.trim()).doubleValue();
					}
					catch (NumberFormatException e) {
						System.out.println(StringTable.get(277437) + key + StringTable.get(356902) + val);
					}
				}
				int width = -1;
				if (st.hasMoreElements()) {
					try {
						String str = (String) st.nextElement();
						width = new Integer(str.trim()).intValue();
					}
					catch (NumberFormatException e) {
						System.out.println(StringTable.get(277437) + key + StringTable.get(356902) + val);
					}
				}
				int height = -1;
				if (st.hasMoreElements()) {
					try {
						String str = (String) st.nextElement();
						height = new Integer(str.trim()).intValue();
					}
					catch (NumberFormatException e) {
						System.out.println(StringTable.get(277437) + key + StringTable.get(356902) + val);
					}
				}
				if (name != null) {
					labelKeys.put(key, key);
					// Both coordinates must be of the same kind: 10 and 20 give an integer
					// position, 0.5 and 0.25 a fractional one, but 10 and 0.5 match neither and
					// only print a message. Width and height are used only when both are given,
					// and are passed height first. The key is recorded even when the coordinates
					// are rejected.
					if ((width > -1) && (height > -1)) {
						if ((x != -1) && (y != -1))
							chart.setLabel(key, name, x, y, height, width);
						else if ((fx != -1) && (fy != -1))
							chart.setLabel(key, name, fx, fy, height, width);
						else
							System.out.println(StringTable.get(277437) + key + StringTable.get(356902) + val);
					}
					else if ((x != -1) && (y != -1))
						chart.setLabel(key, name, x, y);
					else if ((fx != -1) && (fy != -1))
						chart.setLabel(key, name, fx, fy);
					else
						System.out.println(StringTable.get(277437) + key + StringTable.get(356902) + val);
				}
			}
		}
		else if (key.startsWith(StringTable.get(356911))) {
			if ((val != null) && (val.length() > 0)) {
				// The label name is entry 277946 followed by the key from the index separator
				// onward. Keys with different prefixes but the same suffix therefore address one
				// label.
				String name = StringTable.get(277946) + key.substring(key.indexOf(StringTable.get(354741)));
				StringTokenizer st = new StringTokenizer(val, separator);
				int x = -1;
				double fx = -1;
				if (st.hasMoreElements()) {
					try {
						String str = (String) st.nextElement();
						if (str.indexOf('.') == -1)
							x = new Integer(str.trim()).intValue();
						else
							fx = new Double(str.trim()).doubleValue();
					}
					catch (NumberFormatException e) {
						System.out.println(StringTable.get(277437) + key + StringTable.get(356902) + val);
					}
				}
				int y = -1;
				double fy = -1;
				if (st.hasMoreElements()) {
					try {
						String str = (String) st.nextElement();
						if (str.indexOf('.') == -1)
							y = new Integer(str.trim()).intValue();
						else
							fy = new Double(str.trim()).doubleValue();
					}
					catch (NumberFormatException e) {
						System.out.println(StringTable.get(277437) + key + StringTable.get(356902) + val);
					}
				}
				// Same coordinate rule as placed labels: both integer or both fractional,
				// otherwise only a message is printed.
				if ((x != -1) && (y != -1))
					chart.setLabelPosition(name, x, y);
				else if ((fx != -1) && (fy != -1))
					chart.setLabelPosition(name, fx, fy);
				else
					System.out.println(StringTable.get(277437) + key + StringTable.get(356902) + val);
			}
		}
		else if (key.startsWith(StringTable.get(356926))) {
			// Uses the same derived label name. An existing URL is cleared first, so an empty
			// value removes it.
			String name = StringTable.get(277946) + key.substring(key.indexOf(StringTable.get(354741)));
			if (labelUrls.containsKey(name)) {
				labelUrls.remove(name);
				chart.setLabelURL(name, null);
			}
			if ((val != null) && (val.length() > 0)) {
				labelUrls.put(name, val);
				chart.setLabelURL(name, val);
			}
		}
		else if(key.startsWith(StringTable.get(356936))) {
			// A non-blank value is stored. A blank value on one specific key restores the seeded
			// default entry, and on any other key removes the entry.
			String name = StringTable.get(277946) + key.substring(key.indexOf(StringTable.get(354741)));
			if ((val != null) && (val.trim().length() > 0))
				labelDefaults.put(name, val);
			else if (key.equals(StringTable.get(356952)))
				labelDefaults.put(StringTable.get(356967), StringTable.get(356977));
			else
				labelDefaults.remove(name);
		}
		else if(key.startsWith(StringTable.get(356983)))
			try {
				// The angle must be an integer after trimming. A bad number is printed and the old
				// angle stays.
				String name = StringTable.get(277946) + key.substring(key.indexOf(StringTable.get(354741)));
				int angle = Integer.parseInt(val.trim());
				chart.setLabelAngle(name, angle);
			}
			catch (NumberFormatException e) {
				System.out.println(StringTable.get(356995) + val);
			}
		else if(key.startsWith(StringTable.get(357024))) {
			// Label fonts default to the name in entry 356369, plain style, size 11.
			String name = StringTable.get(277946) + key.substring(key.indexOf(StringTable.get(354741)));
			if ((val != null) && (val.trim().length() > 0))
				chart.setFont(name, parseFont(val, StringTable.get(356369), 0, 11));
			else
				chart.setFont(name, new Font(StringTable.get(356369), 0, 11));
		}
		else if(key.startsWith(StringTable.get(357035))) {
			// An empty or unparseable value sets a null label color.
			String name = StringTable.get(277946) + key.substring(key.indexOf(StringTable.get(354741)));
			chart.setLabelColor(name, parseColor(val));
		}
		else if(key.equalsIgnoreCase(StringTable.get(357047))) {
			// Writes the chart field directly rather than through a setter.
			if (chart != null)
				chart.displayVersionOn = val != null && val.trim().equalsIgnoreCase(StringTable.get(73150));
		}
		else if(key.equalsIgnoreCase(StringTable.get(353967)))
			chart.setAntialiasingOn(val != null && val.trim().equalsIgnoreCase(StringTable.get(73150)));
		else if(key.equals(StringTable.get(357062)) || key.equals(StringTable.get(357067)) ||
					key.startsWith(StringTable.get(356967)) || key.startsWith(StringTable.get(357080)) ||						
					key.startsWith(StringTable.get(357084)) || key.startsWith(StringTable.get(357094)) || 						
					key.equals(StringTable.get(357101)) || key.equals(StringTable.get(354718)) ||
					key.startsWith(StringTable.get(354728)) || key.startsWith(StringTable.get(354766))) {
			// ignored
		}
		else if((chartType.equals(StringTable.get(354387))) && (barChart != null)) {
			// Bar-only keys are reached only when chartType names the bar type and a bar view
			// exists; other keys fall through unchanged. Bar labels are unescaped and split on the
			// current separator, and an empty value clears them.
			if(key.equals(StringTable.get(357118))) {
				if ((val != null) && (val.length() > 0)) {
					String[] values = splitValues(unescape(val), separator);
					barChart.setBarLabels(values);
				}
				else
					barChart.setBarLabels(null);
			}
			else if(key.equals(StringTable.get(357128)))
				barChart.setBarLabelsOn(val != null && val.equalsIgnoreCase(StringTable.get(73150)));
			else if(key.equals(StringTable.get(357140))) {
				// Prints the key with a message, then maps two names to styles 3 and 4 and
				// anything else to 2.
				System.out.println(key + StringTable.get(357154));
				if ((val != null) && (val.trim().equalsIgnoreCase(StringTable.get(355612))))
					barChart.setSampleLabelStyle(3);
				else if ((val != null) && (val.trim().equalsIgnoreCase(StringTable.get(355709))))
					barChart.setSampleLabelStyle(4);
				else
					barChart.setSampleLabelStyle(2);
			}
			else if(key.equals(StringTable.get(357191))) {
				Color[] values = parseColors(val);
				// Sets one color per current bar sample, null past the end of the list.
				int count = barChart.getSampleCount();
				for (int i = 0; i < count; i++) {
					if ((values == null) || (i >= values.length))
						barChart.setBarLabelColor(i, null);
					else
						barChart.setBarLabelColor(i, values[i]);
				}
			}
			else if(key.equals(StringTable.get(357206)))
				barChart.setAutoLabelSpacingOn(val != null && val.trim().equalsIgnoreCase(StringTable.get(73150)));
			else if(key.equals(StringTable.get(357225)))
				barChart.setMultiColorOn(val != null && val.trim().equalsIgnoreCase(StringTable.get(73150)));
			else if(key.equals(StringTable.get(357238)))
				barChart.setMultiSeriesOn(val != null && val.trim().equalsIgnoreCase(StringTable.get(73150)));
			else if(key.equals(StringTable.get(357252)))
				barChart.setBarOutlineOn(val == null || !val.trim().equalsIgnoreCase(StringTable.get(73150)));
			else if(key.startsWith(StringTable.get(357266))) {
				// Reset to null, then a non-null value is parsed, so an unparseable one leaves
				// null.
				barChart.setBarOutlineColor(null);
				if (val != null)
					barChart.setBarOutlineColor(parseColor(val));
			}
			else if(key.equals(StringTable.get(354011))) {
				// One name selects alignment 0. Anything else, including null, selects 1.
				if ((val != null) && (val.trim().equalsIgnoreCase(StringTable.get(263840))))
					barChart.setBarAlignment(0);
				else
					barChart.setBarAlignment(1);
			}
			else if(key.equals(StringTable.get(357282))) {
				if (val != null) {
					// Two names select types 1 and 2, and any other non-null value selects 0. Null
					// leaves the type unchanged.
					if (val.trim().equalsIgnoreCase(StringTable.get(191864)))
						barChart.setBarType(1);
					else if ((val != null) && (val.trim().equalsIgnoreCase(StringTable.get(353990))))
						barChart.setBarType(2);
					else
						barChart.setBarType(0);
				}
			}
			else if(key.equals(StringTable.get(357290))) {
				if (val != null) {
					if (val.trim().equalsIgnoreCase(StringTable.get(357299)))
						barChart.setBarShape(1);
					else
						barChart.setBarShape(0);
				}
			}
			else if(key.equals(StringTable.get(191843)))
				try {
					// Empty and unparseable widths fall back to 0.4.
					if ((val != null) && (val.trim().length() > 0))
						barChart.setBarWidth(new Double(val.trim()).doubleValue());
					else
						barChart.setBarWidth(0.4);
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(357308) + val);
					barChart.setBarWidth(0.4);
				}
		}
		else if (((chartType.equals(StringTable.get(352626))) || 
				(chartType.equals(StringTable.get(354907))) || 
				(chartType.equals(StringTable.get(354917)))) && (lineChart != null)) {			
			// Line-only keys are reached for three line-type names when a line view exists.
			if (key.equals(StringTable.get(357206)))
				lineChart.setAutoLabelSpacingOn(val != null && val.equalsIgnoreCase(StringTable.get(73150)));
			else if (key.startsWith(StringTable.get(357327))) {
				// An area key without the per-series form targets series 0; otherwise the series
				// comes from the key text after offset 5. The spec is y1, y2, first color and
				// second color, split on the current separator. Missing numbers stay -1.
				if ((val != null) && (val.length() > 0)) {
					int series = 0;
					if (key.startsWith(StringTable.get(357332)))
						series = Integer.parseInt(key.substring(5));
					StringTokenizer st = new StringTokenizer(val, separator);
					int y1 = -1;
					if (st.hasMoreElements()) {
						try {
							String str = unescape((String) st.nextElement());
							y1 = new Integer(str.trim()).intValue();
						}
						catch (NumberFormatException e) {
							System.out.println(StringTable.get(357338) + val);
						}
					}
					int y2 = -1;
					if (st.hasMoreElements()) {
						try {
							String str = unescape((String) st.nextElement());
							y2 = new Integer(str.trim()).intValue();
						}
						catch (NumberFormatException e) {
							System.out.println(StringTable.get(357338) + val);
						}
					}
					Color c1 = null;
					if (st.hasMoreElements())
						c1 = parseColor(((String) st.nextElement()).trim());
					Color c2 = null;
					if (st.hasMoreElements())
						c2 = parseColor(((String) st.nextElement()).trim());
					// The area bounds are always set, but the first color only when it parsed. The
					// second color falls back to the first, so with one color both slots get it.
					lineChart.setArea(series, y1, y2);
					if (c1 != null)
						lineChart.setAreaColor(series, c1);
					if (c2 != null)
						lineChart.setAreaColor2(series, c2);
					else 
						lineChart.setAreaColor2(series, c1);
				}
			}
			else if (key.equals(StringTable.get(357353))) {
				// The switch token turns all series lines off. A list turns all lines on and then
				// turns off each listed series index inside the series count, so 0 and 2 with
				// three series leaves only series 1 on. Empty values turn all lines on.
				if ((val != null) && (val.trim().equalsIgnoreCase(StringTable.get(73150)))) {
					lineChart.setSeriesLineOn(false);
				}
				else if ((val != null) && (val.trim().length() > 0)) {
					lineChart.setSeriesLineOn(true);
					Double[] values = parseDoubles(val);
					int sc = lineChart.getSeriesCount();
					for (int i = 0; i < values.length; i++)
						if ((values[i] != null) && (values[i].intValue() >= 0) && (values[i].intValue() < sc))
							lineChart.setSeriesLineOn(values[i].intValue(), false);
				}
				else
					lineChart.setSeriesLineOn(true);
			}
			else if (key.equals(StringTable.get(357367))) {
				// All connections are cleared first. The switch token then turns all on, while a
				// list turns on only the listed series indexes.
				lineChart.setConnectedLinesOn(-1, false);
				if ((val != null) && (val.trim().equalsIgnoreCase(StringTable.get(73150)))) {
					lineChart.setConnectedLinesOn(-1, true);
				}
				else if ((val != null) && (val.trim().length() > 0)) {
					Double[] values = parseDoubles(val);
					int sc = lineChart.getSeriesCount();
					for (int i = 0; i < values.length; i++)
						if ((values[i] != null) && (values[i].intValue() >= 0) && (values[i].intValue() < sc))
							lineChart.setConnectedLinesOn(values[i].intValue(), true);
				}
			}
			else if (key.equals(StringTable.get(357384))) {
				if ((val != null) && (val.trim().length() > 0)) {
					Double[] values = parseDoubles(val);
					// A single width with more than one series applies to all series (-1).
					// Otherwise each listed width goes to the series at its position, and
					// unparseable entries are skipped. Empty values give width 2 for all series.
					if ((values.length == 1) && (lineChart.getSeriesCount() > 1) && (values[0] != null))
						lineChart.setLineWidth(-1, values[0].intValue());
					else {
						for (int j = 0; j < values.length; j++) {
							if ((values[j] != null))
								lineChart.setLineWidth(j, values[j].intValue());
						}
					}
				}
				else
					lineChart.setLineWidth(-1, 2);
			}
			else if(key.equals(StringTable.get(357394))) {
				if (val != null) {
					String[] values = splitValues(val, StringTable.get(192321));
					if (values == null || values.length == 0)
						return;
					// Same one-value-for-all rule as line width. A name equal to entry 357404
					// gives style 1, and anything else gives 0.
					if ((values.length == 1) && (lineChart.getSeriesCount() > 1) && (values[0] != null)) {
						if (values[0].trim().equalsIgnoreCase(StringTable.get(357404)))
							lineChart.setLineStyle(-1, 1);
						else
							lineChart.setLineStyle(-1, 0);
					}
					else {
						for (int j = 0; j < values.length; j++) {
							if ((values[j] != null) && (values[j].trim().equalsIgnoreCase(StringTable.get(357404))))
								lineChart.setLineStyle(j, 1);
							else
								lineChart.setLineStyle(j, 0);
						}
					}
				}
			}
			else if (key.equals(StringTable.get(357409))) {
				// Same one-value-for-all rule. Empty values set depth 1 for all series.
				if ((val != null) && (val.trim().length() > 0)) {
					Double[] values = parseDoubles(val);
					if ((values.length == 1) && (lineChart.getSeriesCount() > 1) && (values[0] != null))
						lineChart.setLine3DDepth(-1, values[0]);
					else {
						for (int j = 0; j < values.length; j++) {
							if ((values[j] != null))
								lineChart.setLine3DDepth(j, values[j]);
						}
					}
				}
				else
					lineChart.setLine3DDepth(-1, 1);
			}
				
			else if (key.equals(StringTable.get(357421))) {
				boolean[] values = parseBooleans(val);
				int c = lineChart.getSeriesCount();
				// Flags repeat cyclically over the series: with flags a, b and three series,
				// series 2 uses a. A flag equal to the switch token turns that series' outline
				// off. A missing list turns every outline on.
				for (int i = 0; i < c; i++)
					lineChart.setOutlineOn(i, !((values != null) && (values.length > 0) && values[i % values.length]));
			}
			else if (key.equals(StringTable.get(357432))) {
				if ((val != null) && (val.trim().length() > 0)) {
					// Each list entry is one series' stroke pattern. Its numbers are split by the
					// secondary delimiter and stored as floats, so entries 4 and 2 give {4.0,
					// 2.0}. Bad numbers leave 0 in place.
					String[] values = splitValues(val, StringTable.get(192321));
					if (values == null || values.length == 0)
						return;
					for (int i = 0; i < values.length; i++) {
						String[] vals2 = splitValues(values[i], StringTable.get(2877));
						float[] fva = new float[vals2.length];
						for (int j = 0; j < vals2.length; j++) {
							try {
								if (vals2[j] != null)
									fva[j] = Integer.parseInt(vals2[j].trim());
							} catch (NumberFormatException e) {
								System.out.println(StringTable.get(357443) + vals2[j]);
							}
						}
						lineChart.setLineStroke(i, fva);
					}
				}
			}
			else if (key.equals(StringTable.get(357460))) {
				if (val != null) {
					if ((val != null) && (val.trim().equalsIgnoreCase(StringTable.get(353990))))
						lineChart.setLine3DLayout(0);
					else
						lineChart.setLine3DLayout(1);
				}
			}
			else if (key.equals(StringTable.get(357473))) {
				// Stacking is on only for the switch token, compared ignoring case but untrimmed.
				lineChart.setStackedOn(val != null && val.equalsIgnoreCase(StringTable.get(73150)));
			}
			else if (key.equals(StringTable.get(357483))) {
				// Highlight flags repeat cyclically over the series. A missing list turns
				// highlighting off for all series.
				boolean[] values = parseBooleans(val);
				int c = lineChart.getSeriesCount();
				for (int i = 0; i < c; i++) {
					if ((values != null) && (values.length > 0))
						lineChart.setSampleHighlightOn(i, values[i % values.length]);
					else
						lineChart.setSampleHighlightOn(i, false);
				}
			}
			else if (key.equals(StringTable.get(357501))) {
				int[] values = parseStyles(val);
				int c = lineChart.getSeriesCount();
				for (int i = 0; i < c; i++) {
					// Keeps each series' current highlight size and changes only the style, which
					// repeats cyclically. parseStyles maps names to 0..8.
					int size = lineChart.getSampleHighlightSize(i);
					int style = 0;
					if ((values != null) && (values.length > 0))
						style = values[i % values.length];
					lineChart.setSampleHighlightStyle(i, style, size);
				}
			}
			else if (key.equals(StringTable.get(357522))) {
				// Keeps each series' current style and changes only the size, which repeats
				// cyclically. Missing or unparseable entries give 6.
				int c = lineChart.getSeriesCount();
				Double[] values = parseDoubles(val);
				for (int i = 0; i < c; i++) {
					int style = lineChart.getSampleHighlightStyle(i);
					int size = 6;
					if ((values != null) && (values.length > 0) && (values[i % values.length] != null))
						size = values[i % values.length].intValue();
					lineChart.setSampleHighlightStyle(i, style, size);
				}
			}
		}
		else if ((chartType.equals(StringTable.get(354383))) && (pieChart != null)) {			
			// Pie-only keys are reached when chartType names the pie type and a pie view exists.
			if (key.equals(StringTable.get(191889))) {
				if ((val != null) && (val.trim().length() > 0))
					try {
						// The angle is clamped to 10..80, so 5 gives 10 and 90 gives 80. Empty or
						// bad values give 20.
						int v = Math.min(80, Math.max(10, Integer.parseInt(val)));
						pieChart.setAngle(v);
					}
					catch (NumberFormatException e) {
						System.out.println(StringTable.get(357542) + val);
						pieChart.setAngle(20);
					}
				else
					pieChart.setAngle(20);
			}
			else if (key.equals(StringTable.get(357558))) {
				if ((val != null) && (val.trim().length() > 0)) {
					// One angle applies to all slices (-1). A longer list sets angles by position
					// and skips unparseable entries. Empty values set 0 for all.
					Double[] values = parseDoubles(val);
					if ((values.length == 1) && (values[0] != null))
						pieChart.setStartAngle(-1, values[0].intValue());
					else {
						for (int i = 0; i < values.length; i++)
							if (values[i] != null)
								pieChart.setStartAngle(i, values[i].intValue());
					}
				}
				else
					pieChart.setStartAngle(-1, 0);
			}
			else if (key.equals(StringTable.get(191895))) {
				if ((val != null) && (val.trim().length() > 0))
					try {
						// The depth is clamped to 0..1, with 0.4 for empty or bad values.
						double v = Math.min(1, Math.max(0, new Float(val).floatValue()));
						pieChart.setDepth((float) v);
					}
					catch (NumberFormatException e) {
						System.out.println(StringTable.get(357569) + val);
						pieChart.setDepth(0.4f);
					}
				else
					pieChart.setDepth(0.4f);
			}
			else if (key.equals(StringTable.get(357585))) {
				pieChart.setPercentLabelsOn((val != null && val.equalsIgnoreCase(StringTable.get(73150))));
			}
			else if (key.equals(StringTable.get(357601))) {
				// Reset to 3 first, then three names select 0, 1 or 5.
				pieChart.setPercentLabelStyle(3);
				if ((val != null) && (val.trim().length() > 0)) {
					if (val.trim().equalsIgnoreCase(StringTable.get(355605)))
				    pieChart.setPercentLabelStyle(0);
					else if (val.trim().equalsIgnoreCase(StringTable.get(354261)))
						pieChart.setPercentLabelStyle(1);
					else if (val.trim().equalsIgnoreCase(StringTable.get(355621)))
						pieChart.setPercentLabelStyle(5);
				}
			}
			else if (key.equals(StringTable.get(357619))) {
				pieChart.setPieLabelsOn((val != null && val.equalsIgnoreCase(StringTable.get(73150))));
			}
			else if (key.startsWith(StringTable.get(357631))) {
				Color color;
				int pos = -1;
				try {
					// A key longer than 18 characters carries a position from offset 18; otherwise
					// the position is -1. Only the first color of the list is used.
					if (key.length() > 18)
						pos = Integer.parseInt(key.substring(18));
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(357648) + key);
				}
				Color[] values = parseColors(val);
				color = values[0];
				pieChart.setInsideLabelColor(pos, color);
			}
			else if (key.startsWith(StringTable.get(357696))) {
				Color color;
				int pos = -1;
				try {
					if (key.length() > 18)
						pos = Integer.parseInt(key.substring(18));
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(357714) + key);
				}
				Color[] values = parseColors(val);
				color = values[0];
				pieChart.setOutsideLabelColor(pos, color);
			}
			else if (key.startsWith(StringTable.get(357763))) {
				Color color;
				int pos = -1;
				try {
					if (key.length() > 18)
						pos = Integer.parseInt(key.substring(19));
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(357782) + key);
				}
				Color[] values = parseColors(val);
				color = values[0];
				pieChart.setPointingLabelColor(pos, color);
			}
			else if (key.equals(StringTable.get(357832))) {
				if ((val != null) && (val.trim().length() > 0))
					try {
						pieChart.setPercentDecimalCount(Integer.parseInt(val));
					} 
					catch (NumberFormatException e) {
						System.out.println(StringTable.get(357852) + val);
						pieChart.setPercentDecimalCount(0);
					}
				else
					pieChart.setPercentDecimalCount(0);
			}
			else if (key.equals(StringTable.get(357882))) { 
				pieChart.setSliceSeperatorOn(val != null && val.equalsIgnoreCase(StringTable.get(73150)));
			}
			else if (key.equals(StringTable.get(357899))) {
				pieChart.setGradientSamplesOn(val != null && val.equalsIgnoreCase(StringTable.get(73150)));
			}
			else if (key.equals(StringTable.get(357917))) {
				if ((val != null) && (val.length() > 0)) {
					Color c = parseColor(val);
					pieChart.setSliceSeperatorColor(c);
				}
				else
					pieChart.setSliceSeperatorColor(null);
			}
			else if (key.equals(StringTable.get(357937))) {
				// Values are compared case-sensitively and untrimmed. Two names give styles 1 and
				// 2, and anything else gives 0.
				int style = 0;
				if (val != null) {
					if (val.equals(StringTable.get(354579)))
						style = 1;
					else if (val.equals(StringTable.get(357952)))
						style = 2;
				}
				pieChart.setSelectionStyle(style);
			}
			else if (key.equals(StringTable.get(357961))) {
				// Reset to 0.1, then a parsed value is raised to at least 0.
				pieChart.setDetachedDistance(0.1);
				if ((val != null) && (val.length() > 0)) {
					try {
						double d = new Double(val).doubleValue();
						pieChart.setDetachedDistance(Math.max(0, d));
					}
					catch (NumberFormatException e) {
						System.out.println(StringTable.get(357978) + val);
					}
				}
			}
			else if (key.startsWith(StringTable.get(358003))) {
				// The bare key starts at position 0 and other forms at -1. A key longer than 15
				// characters takes its position from offset 15.
				int pos = key.equals(StringTable.get(358003)) ? 0 : -1;
				try {
					if (key.length() > 15)
						pos = Integer.parseInt(key.substring(15));
				}
				catch (NumberFormatException e) {
					System.out.println(StringTable.get(358018) + key);
				}
				Double[] values = parseDoubles(val);
				int sc = pieChart.getSeriesCount();
				int ec = pieChart.getSampleCount();
				// With one series the value lists sample indexes. All slices are reset to 0, then
				// each listed index below the sample count is detached by the pie's current
				// detached distance: with 5 samples and the list 1, 3, slices 1 and 3 are
				// detached. The distance is read now, so it takes effect only if the distance key
				// was applied earlier.
				if (sc == 1) {
					for (int i = 0; i < ec; i++)
						pieChart.setDetachedSlice(0, i, 0);
					if (values != null) {
						double d = pieChart.getDetachedDistance();
						for (int i = 0; (values != null) && (i < values.length); i++) {
							int j = values[i].intValue();
							if (j < ec)
								pieChart.setDetachedSlice(0, j, d);
						}
					}
				}
				else {
					// With several series, the key's position picks a sample and the value lists
					// the series indexes to detach at that sample. That sample is first reset
					// across all series.
					if (pos < ec) {
						for (int i = 0; i < sc; i++)
							pieChart.setDetachedSlice(i, pos, 0);
						if (values != null) {
							double d = pieChart.getDetachedDistance();
							for (int i = 0; (values != null) && (i < values.length); i++) {
								int j = values[i].intValue();
								if (j < sc)
									pieChart.setDetachedSlice(j, pos, d);
							}
						}
					}
				}
			}
			else if (key.equals(StringTable.get(358064)))
				pieChart.setPieRotationOn(val != null && val.equalsIgnoreCase(StringTable.get(73150)));
		}
	}
		
	/**
	 * Registers a non-null image with the chart under its key, then assigns it by key as the grid
	 * image, a numbered legend image or a sample highlight image. A null image clears the grid or
	 * legend assignment, but no removal call is made for the image itself.
	 */
	protected void applyImage(String key, Image image) {
		if (image != null)
			chart.addImage(key, image);
		if(key.equalsIgnoreCase(StringTable.get(354718))) {
			if (image != null)
				chart.setGridImage(StringTable.get(354718));
			else
				chart.setGridImage(null);
		}
		else if (key.startsWith(StringTable.get(354728))) {
			try {
				// The legend index is the number after the index separator as written, not reduced
				// by one as the range keys are.
				int j = Integer.parseInt(key.substring(key.indexOf(StringTable.get(354741)) + 1));
				if (image != null)
					chart.setLegendImage(j, key);
				else chart.setLegendImage(j, null);
			}
			catch (NumberFormatException e) {
				System.out.println(StringTable.get(354743) + key);
			}
		}
		else if (key.startsWith(StringTable.get(354766))) {
			int serie, sample;
			try {
				// The bare highlight key sets (-1, -1). Otherwise the text from offset 21 is the
				// series, optionally followed by an underscore and the sample: suffix 2_5 gives
				// series 2, sample 5, and 2 alone gives series 2, sample -1. These calls use the
				// line view.
				if (key.equals(StringTable.get(354766)))
					 lineChart.setSampleHighlightImage(-1, -1, key);
				else if(key.indexOf('_', 21) == -1) {						
					serie = Integer.parseInt(key.substring(21));
					 lineChart.setSampleHighlightImage(serie, -1, key);
				}
				else {
					serie = Integer.parseInt(key.substring(21, key.indexOf('_', 21)));
					sample = Integer.parseInt(key.substring(key.indexOf('_', 21)+1));
					 lineChart.setSampleHighlightImage(serie, sample, key);
				}
			}
			catch (NumberFormatException e) {
				System.out.println(StringTable.get(354787) + key);
			}
		}
	}
	
	/**
	 * Splits on the default list separator and maps each trimmed token to true only when it equals
	 * the switch token, ignoring case. Null input gives null, which callers treat as no list.
	 */
	protected boolean[] parseBooleans(String values) {
		boolean[] ba = null;
		if (values != null) {
			StringTokenizer st = null;
			st = new StringTokenizer(values, StringTable.get(192321));
			ba = new boolean[st.countTokens()];
			for (int j = 0; j < ba.length; j++)
				ba[j] = st.nextToken().trim().equalsIgnoreCase(StringTable.get(73150));
		}
		return ba;
	}

	/**
	 * Maps each lowercased, trimmed token to a style 0..8 by matching it against nine names.
	 * Unknown names print a message and become 0. Null input gives null.
	 */
	protected int[] parseStyles(String values) {
		int[] ia = null;
		if (values != null) {
			StringTokenizer st = null;
			st = new StringTokenizer(values, StringTable.get(192321));
			ia = new int[st.countTokens()];
			for (int j = 0; j < ia.length; j++) {
				String value = st.nextToken().trim().toLowerCase();
				if (value.equals(StringTable.get(354579)))
					ia[j] = 0;
				else if (value.equals(StringTable.get(354586)))
					ia[j] = 1;
				else if (value.equals(StringTable.get(354600)))
					ia[j] = 2;
				else if (value.equals(StringTable.get(354614)))
					ia[j] = 3;
				else if (value.equals(StringTable.get(354621)))
					ia[j] = 4;
				else if (value.equals(StringTable.get(354635)))
					ia[j] = 5;
				else if (value.equals(StringTable.get(354649)))
					ia[j] = 6;
				else if (value.equals(StringTable.get(354657)))
					ia[j] = 7;
				else if (value.equals(StringTable.get(354672)))
					ia[j] = 8;
				else {
					ia[j] = 0;
					System.out.println(StringTable.get(354687) + value);
				}
			}
		}
		return ia;
	}
	
	/**
	 * Splits on the configurable separator, unlike parseColors, parseDoubles and parseBooleans,
	 * which use the default list separator.
	 */
	protected String[] splitDefault(String s) {
		return splitValues(s, separator);
	}

	protected String[] splitValues(String s, String separator) {
		return Chart.getStringValues(s, separator);
	}
	
	/**
	 * Keeps positions: each entry is trimmed and parsed, and entries that are null or do not parse
	 * stay null. When the splitter yields null, so does this method.
	 */
	protected Color[] parseColors(String colors) {
		String[] values;
		Color[] c = null;
		
		values = Chart.getStringValues(colors, StringTable.get(192321));
		if(values != null) {
			c = new Color[values.length];
			for (int i = 0; i < c.length; i++) {
				if (values[i] != null)
					c[i] = parseColor(values[i].trim());
			}
		}	
		return c;
	}
	
	/**
	 * Recognizes four names, two of which mean bold plus italic. Anything else is plain.
	 */
	static int parseFontStyle(String str) {		
		String value = str.toLowerCase().trim();
		if (value.equals(StringTable.get(354545)))
			return Font.BOLD;
		else if (value.equals(StringTable.get(354550)))
			return Font.ITALIC;
		else if (value.equals(StringTable.get(354557)) || value.equals(StringTable.get(354568)))
			return Font.BOLD | Font.ITALIC;
		else 
			return Font.PLAIN;
	}
	
	/**
	 * The value is name, style and size split on the default list separator. Missing parts keep
	 * the defaults, with a negative default size raised to 0. The name token is used untrimmed.
	 */
	public Font parseFont(String fontParams, String defaultName, int defaultStyle, int defaultSize) {
		StringTokenizer st = new StringTokenizer(fontParams, StringTable.get(192321));
		String name = defaultName;
		int size = Math.max(0, defaultSize);
		int style = defaultStyle;
		
		if (st.hasMoreTokens())
			name = st.nextToken();
		if (st.hasMoreTokens())
			style = parseFontStyle(st.nextToken());
		if (st.hasMoreTokens()) {
			try {
				size = Integer.parseInt(st.nextToken().trim());
			}
			catch (NumberFormatException e) {
				// A size that does not parse gives 12, not the supplied default.
				size = 12;
			}
		}

		return new Font(name, style, size);
	}
	
	/**
	 * Parses a color given as separated RGB(A) components, as a hex code
	 * or as a color name.
	 * @param c the color text
	 */
	public static Color parseColor(String c) {
		boolean alphaOn = false;
		if (c == null || c.length() == 0)
			return null;
		
		// Alpha components are honored unless the system property named by entry 353514 starts
		// with entry 353527.
		if(!System.getProperty(StringTable.get(353514)).startsWith(StringTable.get(353527)))
			alphaOn = true;

		// this can be either rgb or rgba
		if(c.indexOf(StringTable.get(192321)) >= 0) {
			// The test is for the default list separator, but the components are tokenized on
			// entry 193264. Three integers give an opaque color, and a fourth is used as alpha
			// when alpha is enabled. Any failure, including an out-of-range component, prints a
			// message and returns null.
			StringTokenizer st = new StringTokenizer(c, StringTable.get(193264));
			try {
				int r = Integer.parseInt(st.nextToken());
				int g = Integer.parseInt(st.nextToken());
				int b = Integer.parseInt(st.nextToken());
				if(alphaOn && st.hasMoreTokens()) {
					int a = Integer.parseInt(st.nextToken());
					return new Color(r,g,b,a);
				}
				else
					return new Color(r, g, b);
			}
			catch(Exception e) {
				System.out.println(StringTable.get(354405) + c);
				return null;
			}
		}
		// hex digits rrggbb, optionally followed by aa
		else if(c.startsWith(StringTable.get(354425))) {
			try {
				// Characters 1-2, 3-4 and 5-6 are hex pairs, so text whose characters after the
				// first are FF8000 gives 255, 128, 0. Characters 7-8 add alpha when the text has
				// at least 9 characters and alpha is enabled.
				int r = Integer.parseInt(c.substring(1,3), 16);
				int g = Integer.parseInt(c.substring(3,5), 16);
				int b = Integer.parseInt(c.substring(5,7), 16);
				if(alphaOn && c.length() >= 9) {
					int a = Integer.parseInt(c.substring(7,9), 16);
					return new Color(r,g,b,a);
				}
				else
					return new Color(r, g, b);
			}
			catch(Exception e) {
				System.out.println(StringTable.get(354427) + c);
				return null;
			}
		}
		// ok, maybe it's one of the defined colors
		else {
			String s = c.toLowerCase();
			if(s.equals(StringTable.get(354447)))
				return Color.black;
			if(s.equals(StringTable.get(354453)))
				return Color.blue;
			if(s.equals(StringTable.get(354458)))
				return Color.cyan;
			if(s.equals(StringTable.get(354463)))
				return Color.darkGray;
			if(s.equals(StringTable.get(354472)))
				return Color.gray;
			if(s.equals(StringTable.get(354477)))
				return Color.green;
			if(s.equals(StringTable.get(354483)))
				return Color.lightGray;
			if(s.equals(StringTable.get(354493)))
				return Color.magenta;
			if(s.equals(StringTable.get(354501)))
				return Color.orange;
			if(s.equals(StringTable.get(354508)))
				return Color.pink;
			if(s.equals(StringTable.get(354513)))
				return Color.red;
			if(s.equals(StringTable.get(191883)))
				return Color.white;
			if(s.equals(StringTable.get(354517)))
				return Color.yellow;
			// One name returns null without a message. Any other unknown name prints one and also
			// returns null.
			if(s.equals(StringTable.get(79570))) {
				return null;
			}
				System.out.println(StringTable.get(354524) + s);
				return null;
		}
	}
		
	/**
	 * Joins with commas and no spaces, so {1, 2, 3} gives 1,2,3. Null and empty arrays give an
	 * empty string.
	 */
	public String joinInts(int[] j) {
		if(j==null)
			return "";
		StringBuffer sb = new StringBuffer(100);

		for(int i=0; i<j.length; i++) {
			sb.append(j[i]);
			if(i < j.length-1)
				sb.append(',');
		}
		return sb.toString();
	}				
	
	/**
	 * Decodes backslash-n into a newline and backslash-u plus four hex digits into that character;
	 * every other character, including other backslash pairs, is copied. Each step writes at most
	 * one character, so a buffer of the input length suffices. Null gives null.
	 */
	protected static String unescape(String s) {
		if (s == null)
			return null;
		char[] old = s.toCharArray();
		char[] buf = new char[old.length];
		int j = 0;
		for (int i = 0; i < old.length; i++) {
			if (i < old.length-1 && old[i] == '\\' && old[i+1] == 'n') {
				buf[j++] = '\n';
				i++;
			}
			else if (i < old.length-5 && old[i] == '\\' && old[i+1] == 'u') {
				// The length test guarantees four characters after the u, so backslash-u followed
				// by 0041 becomes A and skips 5 extra characters. If they are not hex digits, the
				// backslash is kept and the u continues as ordinary text.
				try {
					char ch = (char) Integer.parseInt(s.substring(i+2,
							i+6), 16);
					buf[j++] = ch;
					i += 5;
				} catch (NumberFormatException x) {
					buf[j++] = old[i];
				}
			}
			else
				buf[j++] = old[i];
		}
		return new String(buf, 0, j);
	}
		
	/**
	 * Splits on the default list separator and parses each entry. Entries that are null or do not
	 * parse stay null, so positions line up with the input. When the splitter yields null, so does
	 * this method.
	 */
	protected static Double[] parseDoubles(String v) {
		Double[] values = null;
		String[] sValues = Chart.getStringValues(v, StringTable.get(192321));
		if (sValues != null) {
			values = new Double[sValues.length];
			for(int j = 0; j < values.length; j++) {
				if (sValues[j] != null) {
					try {
						values[j] = new Double(sValues[j]);
					}
					catch(NumberFormatException e) {
					}
				}
			}
		}
		return values;
	}
	
}
