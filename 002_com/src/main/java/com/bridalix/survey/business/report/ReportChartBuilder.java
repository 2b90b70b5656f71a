package com.bridalix.survey.business.report;

import com.bridalix.chart.BarChart;
import com.bridalix.chart.Chart;
import com.bridalix.chart.ChartSample;
import com.bridalix.chart.PieChart;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;
import com.bridalix.survey.business.report.databean.ReportOption;
import com.bridalix.survey.business.report.databean.ReportQuestionBean;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.awt.FontMetrics;
import java.awt.Image;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Builder for generating pie charts and bar charts to be used in reports.
 */
public class ReportChartBuilder {

	/** Dimension threshold for scale calculation. */
	private static final int widthThreshold = 200;
	/** Base value for bar chart scale calculation. */
	private static final int BASE_DIVISOR = 5;
	/** Compression level for PNG encoding. */
	private static final int COMPRESSION_LEVEL = 2;
	private static final Logger logger = Logger.getLogger(StringCrypt.StringTable.decrypt(191693)); 

	// Chart modes
	public static final int MODE_PIE = 1;
	public static final int MODE_BAR_ONE = 2;
	public static final int MODE_BAR_TWO = 3;
	public static final int MODE_BAR_THREE = 4;

	private static final String PIE_TYPE = "pie"; 
	private static final String BAR_TYPE = "bar"; 
	private static final String COLUMN_MARKER = "@@"; 	
	private static final int ITEMS_PER_COLUMN = 7;
	private static final String CROSSTAB_COLOR = "#CCCCCC"; 
	private static final String BACKGROUND_COLOR = "#EDEFE8"; 
	private static final String WHITE_COLOR = "#FFFFFF"; 
	private static final String TEXT_COLOR = "#3F3F3F"; 
	/**
	 * The entries are comma-separated, and each joins two hex colours with '|'. The first entry
	 * starts with a space.
	 */
	public static final String COLOR_PALETTE = " #AEE089|#d0e7be, #FFBA47|#fbc975, #A4C28C|#b7c9a8, #FFE099|#ffecbf, #F4FF99|#f8feca, #D3EFFD|#e8f7ff, #D9D7D8|#e9e7e8, #DEA19C|#e2b4b0, #9BBEDE|#b0c9e0, #DBB8D9|#e0c8df, #6b91be|#7da6d6, #E8A1F5|#eeb8f7, #FFB299|#fec5b3, #FF99CC|#feafd6, #A6EADE|#b9f0e6, #E2DFA8|#e7e5cb, #BDB277|#c9c193, #E5FF99|#effcc9"; 	

	/** Pattern removed from labels before wrapping. */
	private static final Pattern LABEL_SIZE_PATTERN =
		Pattern.compile(StringCrypt.StringTable.decrypt(353949)); 
	
	// Layout
	private static final int ITEM_PADDING = 6;
	private static final int BASE_HEIGHT = 35;

	/**
	 * Create a new instance of a pie chart
	 * @param context the report context
	 * @param element the report element
	 * @param bean the question data bean
	 * @param isPrintMode whether to include zero values
	 */
	public static PieChart createPieChart(ReportContext context, ReportElement element,
		ReportQuestionBean bean, boolean isPrintMode) {

		// Only the absolute array is checked, even when relative data is plotted. A null array
		// yields a blank, unconfigured chart.
		if (bean.getAbsoluteFrequencyArray() == null)
			return new PieChart();
			
		// Create chart
		PieChart chart = new PieChart();
		
		// Setup chart
		populateChart(context, element, bean, chart, MODE_PIE, isPrintMode);
		return chart;
	}

	/**
	 * Create a new instance of a bar chart
	 * @param context the report context
	 * @param element the report element
	 * @param bean the question data bean
	 * @param mode the mode of the chart
	 * @param isPrintMode whether to include zero values
	 */
	public static BarChart createBarChart(ReportContext context, ReportElement element,
		ReportQuestionBean bean, int mode, boolean isPrintMode) {

		if (bean.getAbsoluteFrequencyArray() == null)
			return new BarChart();

		// Create chart
		BarChart chart = new BarChart();

		// Setup chart
		populateChart(context, element, bean, chart, mode, isPrintMode);

		return chart;
	}

	/**
	 * Create a new instance of a cross-tab pie chart
	 * @param context the report context
	 * @param element the report element
	 * @param bean the crosstab data bean
	 * @param isPrintMode whether to leave out the last series and sample
	 * @param columnLabelPrefix prefix for column labels
	 */
	public static PieChart createCrossTabPieChart(ReportContext context, ReportElement element,
		ReportCrossTabBean bean, boolean isPrintMode, String columnLabelPrefix) {

		if (bean.getCrossTabArray() == null)
			return new PieChart();
			
		// Create chart
		PieChart chart = new PieChart();
		
		// Setup chart
		populateCrossTabChart(context, element, bean, chart, MODE_PIE, isPrintMode, columnLabelPrefix);
		
		return chart;
	}

	/**
	 * Create a new instance of a cross-tab bar chart
	 * @param context the report context
	 * @param element the report element
	 * @param bean the crosstab data bean
	 * @param mode the mode of the chart
	 * @param isPrintMode whether to leave out the last series and sample
	 * @param columnLabelPrefix prefix for column labels
	 */
	public static BarChart createCrossTabBarChart(ReportContext context, ReportElement element,
		ReportCrossTabBean bean, int mode, boolean isPrintMode, String columnLabelPrefix) {

		if (bean.getCrossTabArray() == null)
			return new BarChart();

		// Create chart
		BarChart chart = new BarChart();

		// Setup chart
		populateCrossTabChart(context, element, bean, chart, mode, isPrintMode, columnLabelPrefix);

		return chart;
	}

	/**
	 * Generate a PNG image from the specified chart
	 * @param chart the chart to be rendered
	 * @param out the output stream to write the PNG data
	 * @param width the width of the image
	 * @param height the height of the image
	 * @return true for success, false for failure
	 */
	public static boolean writeChartImage(Chart chart, OutputStream out, int width, int height) {
		// A null chart returns false without touching the stream.
		if (chart == null)
			return false;
	
		// Create image
		Image image = chart.getImage(width, height);

		// Write PNG stream to output
		try {
			// Only encoding and flushing are inside the try, so any exception there is logged and
			// turned into false. The image is rendered before the try, so a failure in getImage is
			// not caught here.
			StringCrypt.PngEncoder encoder = new StringCrypt.PngEncoder(COMPRESSION_LEVEL);
			encoder.encode(image, out);
			// The stream is flushed but never closed; the caller keeps ownership of it.
			out.flush();
			return true;
		}
		catch (Exception e) {
			logger.error(StringCrypt.StringTable.decrypt(362931) + Utilities.getStackTraceAsString(e)); 
			return false;
		}
	}

	/**
	 * Populate the specified chart object with data
	 * @param context the report context
	 * @param element the report element
	 * @param questionBean the question data bean
	 * @param chart the chart object to populate
	 * @param mode the mode of the chart
	 * @param isPrintMode whether to include zero values
	 */
	private static void populateChart(ReportContext context, ReportElement element,
		ReportQuestionBean questionBean, Chart chart, int mode, boolean isPrintMode) {
			
		String chartDataType = element.getElementAttribute(StringCrypt.StringTable.decrypt(362911)); 
		boolean isRelImg = (chartDataType != null && chartDataType.equals(StringCrypt.StringTable.decrypt(73150))); 
		// The element attribute decides whether relative or absolute frequencies are plotted.
		int barLimit = readBarLimit(element, chart);

		// Fill out sample data
		if (isRelImg)
			fillRelativeSamples(chart, questionBean.getRelativeFrequencyArray(), questionBean.getOptions(), isPrintMode, barLimit);
		else
			fillAbsoluteSamples(chart, questionBean.getAbsoluteFrequencyArray(), questionBean.getOptions(), isPrintMode, barLimit);

		// Configure Chart
		configureChart(context, element, isRelImg, chart, mode, false);
	}
	
	/**
	 * Populate the specified chart object with cross-tab data
	 * @param context the report context
	 * @param element the report element
	 * @param crossTabBean the crosstab data bean
	 * @param chart the chart object to populate
	 * @param mode the mode of the chart
	 * @param isPrintMode whether to leave out the last series and sample
	 * @param columnLabelPrefix prefix for column labels
	 */
	private static void populateCrossTabChart(ReportContext context, ReportElement element,
		ReportCrossTabBean crossTabBean, Chart chart, int mode, boolean isPrintMode,
		String columnLabelPrefix) {
			
		String chartDataType = element.getElementAttribute(StringCrypt.StringTable.decrypt(362911)); 
		boolean isRelImg = (chartDataType != null && chartDataType.equals(StringCrypt.StringTable.decrypt(73150))); 

		int barLimit = readBarLimit(element, chart);

		// Fill out sample data
		fillCrossTabSamples(chart, crossTabBean, isRelImg, isPrintMode, columnLabelPrefix, barLimit);
		
		// Configure Chart
		configureChart(context, element, isRelImg, chart, mode, true);
	}

	/**
	 * Configure the chart visual representation
	 */
	private static void configureChart(ReportContext context, ReportElement element, 
		boolean isRelImg, Chart chart, int mode, boolean isCrossTab) {
			
		com.bridalix.chart.B_2 configurator = new com.bridalix.chart.B_2();
		Hashtable attypes = new Hashtable();

		readBarLimit(element, chart);

		int chartIndex = 0;
		String[] sampleLabels = chart.getSampleLabels();
		
		// For cross-tab charts, the sample labels are those of the last series filled.
		attypes.put(StringCrypt.StringTable.decrypt(354353), ""+sampleLabels.length);  
		attypes.put(StringCrypt.StringTable.decrypt(354365), StringCrypt.StringTable.decrypt(354380));  

		switch (mode) {
		case MODE_PIE:
			configurator.I(StringCrypt.StringTable.decrypt(354383));  
			configurator.I(chart);
			putPieAttributes(context, element, attypes, isRelImg, chartIndex, isCrossTab);
			break;
		case MODE_BAR_ONE:
			configurator.I(StringCrypt.StringTable.decrypt(354387));  
			configurator.I(chart);
			putBarAttributes(context, element, attypes, isRelImg, chartIndex, isCrossTab, false, 9);
			break;
		case MODE_BAR_TWO:
			configurator.I(StringCrypt.StringTable.decrypt(354387));  
			configurator.I(chart);
			putBarAttributes(context, element, attypes, isRelImg, chartIndex, isCrossTab, false, 8);
			break;
		case MODE_BAR_THREE:
			configurator.I(StringCrypt.StringTable.decrypt(354387));  
			configurator.I(chart);
			putBarAttributes(context, element, attypes, isRelImg, chartIndex, isCrossTab, true, 9);
			break;
		}

		// Make attributes lower case
		for (Enumeration en = attypes.keys(); en.hasMoreElements();) {
			// Keys are rewritten in lower case, so the fixed keys and the keys copied from the
			// element attribute maps share one spelling. When two keys differ only in case, just
			// one value survives.
			String key = (String)en.nextElement();
			String value = (String)attypes.get(key);
			attypes.remove(key);
			if (value != null)
				attypes.put(key.toLowerCase(), value);
		}
		
		// Calculate scale
		long scale = Math.round(computeScale(chart, mode,
			Utilities.parseInt(element.getElementAttribute(StringCrypt.StringTable.decrypt(191739)), 150),
			Utilities.parseInt(element.getElementAttribute(StringCrypt.StringTable.decrypt(191719)), 100)));
		// Entries put here come after the lower-casing pass, so this key is stored exactly as
		// given. Pie mode scales to 0, which is stored as 1. Missing width and height attributes
		// default to 150 and 100.
		attypes.put(StringCrypt.StringTable.decrypt(354391), ""+Math.max(1, scale));  
	
		// Use attributes	
		configurator.I(attypes);
	}

	/**
	 * Initialize the chart attributes used by the pie chart configurator
	 */
	private static void putPieAttributes(ReportContext context, ReportElement element,
		Hashtable attypes, boolean isRelImg, int chartIndex, boolean isCrossTab) {

		int precision = element.getNumericPrecision();
		boolean useDefaultAttributes = element.useDefaultChartAttributes();

		attypes.put(StringCrypt.StringTable.decrypt(354287), precision+"");  

		attypes.put(StringCrypt.StringTable.decrypt(353977), StringCrypt.StringTable.decrypt(73150)); 
			
		attypes.put(StringCrypt.StringTable.decrypt(354307), StringCrypt.StringTable.decrypt(354261)); 
		attypes.put(StringCrypt.StringTable.decrypt(354244), StringCrypt.StringTable.decrypt(354261)); 
		attypes.put(StringCrypt.StringTable.decrypt(354325), StringCrypt.StringTable.decrypt(354261)); 
		attypes.put(StringCrypt.StringTable.decrypt(353967), StringCrypt.StringTable.decrypt(73150)); 
		if (isCrossTab) {
			attypes.put(StringCrypt.StringTable.decrypt(354341), StringCrypt.StringTable.decrypt(73150));  
			attypes.put(StringCrypt.StringTable.decrypt(191905), StringCrypt.StringTable.decrypt(73150));  
		}

		// configureChart always passes 0, giving one column; each further 7 items would add one.
		int numColumns = (chartIndex / ITEMS_PER_COLUMN) + 1;
		attypes.put(StringCrypt.StringTable.decrypt(353997), ""+numColumns);  
			
		attypes.put(StringCrypt.StringTable.decrypt(354182), StringCrypt.StringTable.decrypt(354198)); 
		attypes.put(StringCrypt.StringTable.decrypt(354206), StringCrypt.StringTable.decrypt(354198)); 
		                                                          
		if (isRelImg) {
			attypes.put(StringCrypt.StringTable.decrypt(352380), StringCrypt.StringTable.decrypt(74830)); 
			attypes.put(StringCrypt.StringTable.decrypt(352537), StringCrypt.StringTable.decrypt(74830)); 
			attypes.put(StringCrypt.StringTable.decrypt(354024), precision+"");  
		}

		// Series colors
		attypes.put(StringCrypt.StringTable.decrypt(354057), COLOR_PALETTE);  

		// Default attributes are put after the shared ones, so keys set in both take the default
		// value.
		if (useDefaultAttributes) {
			attypes.put(StringCrypt.StringTable.decrypt(191780), StringCrypt.StringTable.decrypt(73150)); 
			attypes.put(StringCrypt.StringTable.decrypt(191889), StringCrypt.StringTable.decrypt(191777)); 
			attypes.put(StringCrypt.StringTable.decrypt(191905), StringCrypt.StringTable.decrypt(73150)); 
			attypes.put(StringCrypt.StringTable.decrypt(191914), StringCrypt.StringTable.decrypt(191825)); 
			attypes.put(StringCrypt.StringTable.decrypt(191943), StringCrypt.StringTable.decrypt(73504)); 
			attypes.put(StringCrypt.StringTable.decrypt(353977), StringCrypt.StringTable.decrypt(73150)); 
			attypes.put(StringCrypt.StringTable.decrypt(191872), StringCrypt.StringTable.decrypt(354236)); 
		}
		else {
			// The element's own pie attributes are copied last and override same-named keys set
			// above.
			attypes.putAll(element.getPiechartAttributes().getAttributeMap());
		}
	}

	/**
	 * Fills the bar chart attributes. barStyle selects one of two styles and stack adds the
	 * stacked settings.
	 */
	private static void putBarAttributes(ReportContext context, ReportElement element,
		Hashtable attypes, boolean isRelImg, int chartIndex, boolean isCrossTab,
		boolean stack, int barStyle) {

		int precision = element.getNumericPrecision();
		boolean useDefaultAttributes = element.useDefaultChartAttributes();

		attypes.put(StringCrypt.StringTable.decrypt(353967), StringCrypt.StringTable.decrypt(73150));  
		if (isCrossTab) {
			attypes.put(StringCrypt.StringTable.decrypt(353977), StringCrypt.StringTable.decrypt(73150));  
			attypes.put(StringCrypt.StringTable.decrypt(191905), StringCrypt.StringTable.decrypt(73150));  
		}
		else {
			attypes.put(StringCrypt.StringTable.decrypt(191856), StringCrypt.StringTable.decrypt(353990));  
		}
		
		int numColumns = (chartIndex / ITEMS_PER_COLUMN) + 1;
		attypes.put(StringCrypt.StringTable.decrypt(353997), ""+numColumns);  

		// Bar style is 8 or 9
		if (barStyle == 8)
			attypes.put(StringCrypt.StringTable.decrypt(354011), StringCrypt.StringTable.decrypt(263840)); 
		// Styles other than 8 and 9 leave this key unset.
		if (barStyle == 9)
			attypes.put(StringCrypt.StringTable.decrypt(354011), StringCrypt.StringTable.decrypt(158594)); 

		if (isRelImg) {
			attypes.put(StringCrypt.StringTable.decrypt(352380), StringCrypt.StringTable.decrypt(74830)); 
			attypes.put(StringCrypt.StringTable.decrypt(352537), StringCrypt.StringTable.decrypt(74830)); 
			attypes.put(StringCrypt.StringTable.decrypt(354024), precision+"");  
		}
			
		attypes.put(StringCrypt.StringTable.decrypt(354043), StringCrypt.StringTable.decrypt(73150));  

		// Series Colors
		attypes.put(StringCrypt.StringTable.decrypt(354057), COLOR_PALETTE);  
		attypes.put(StringCrypt.StringTable.decrypt(354070), StringCrypt.StringTable.decrypt(354079)); 

		attypes.put(StringCrypt.StringTable.decrypt(191780), StringCrypt.StringTable.decrypt(73150)); 
		attypes.put(StringCrypt.StringTable.decrypt(191789), StringCrypt.StringTable.decrypt(354085)); 

		attypes.put(StringCrypt.StringTable.decrypt(354088), StringCrypt.StringTable.decrypt(354104));  
		attypes.put(StringCrypt.StringTable.decrypt(354112), StringCrypt.StringTable.decrypt(354137)); 
		attypes.put(StringCrypt.StringTable.decrypt(354145), StringCrypt.StringTable.decrypt(73150)); 
		attypes.put(StringCrypt.StringTable.decrypt(354158), StringCrypt.StringTable.decrypt(354174));  

		attypes.put(StringCrypt.StringTable.decrypt(354182), StringCrypt.StringTable.decrypt(354198)); 
		attypes.put(StringCrypt.StringTable.decrypt(354206), StringCrypt.StringTable.decrypt(354198));

		if (useDefaultAttributes) {
			attypes.put(StringCrypt.StringTable.decrypt(191800), StringCrypt.StringTable.decrypt(73150)); 
			attypes.put(StringCrypt.StringTable.decrypt(191812), StringCrypt.StringTable.decrypt(191825)); 
			attypes.put(StringCrypt.StringTable.decrypt(191843), StringCrypt.StringTable.decrypt(191852)); 
			attypes.put(StringCrypt.StringTable.decrypt(354217), StringCrypt.StringTable.decrypt(73150)); 
			attypes.put(StringCrypt.StringTable.decrypt(191872), StringCrypt.StringTable.decrypt(354236)); 
		}
		else {
			// The element's own bar attributes override everything above except the stacking
			// entries, which are put afterwards.
			attypes.putAll(element.getBarchartAttributes().getAttributeMap());
		}
		
		// Stacking entries come last so they win over both the defaults and the element's own
		// attributes.
		if (stack) {
			attypes.put(StringCrypt.StringTable.decrypt(191905), StringCrypt.StringTable.decrypt(73150)); 
			attypes.put(StringCrypt.StringTable.decrypt(354244), StringCrypt.StringTable.decrypt(354261)); 
			attypes.put(StringCrypt.StringTable.decrypt(354269), StringCrypt.StringTable.decrypt(73504)); 
			attypes.put(StringCrypt.StringTable.decrypt(191856), StringCrypt.StringTable.decrypt(353990));  
			attypes.put(StringCrypt.StringTable.decrypt(191780), StringCrypt.StringTable.decrypt(73150)); 
			attypes.put(StringCrypt.StringTable.decrypt(191789), StringCrypt.StringTable.decrypt(354284)); 
		}
	}

	/**
	 * Fill the chart object with samples based on the specified percentages
	 * @param chart the chart object
	 * @param relative the relative percentage values
	 * @param options the possible values of the question
	 * @param isPrintMode whether to include zero values
	 * @param threshold the maximum length of the label string
	 */	
	private static void fillRelativeSamples(Chart chart, double[] relative, ReportOption[] options, boolean isPrintMode, int threshold) {

		ArrayList sampleList = new ArrayList();
		ArrayList labelList = new ArrayList();

		// Populate chart objects
		for (int i = 0; i < relative.length; i++) {
			double value = relative[i];
			// Zero values are skipped unless in print mode. Each sample keeps its original index
			// i, so after skipping, sample indexes can have gaps.
			if (isPrintMode || value != 0) {
				String label = truncateLabel(options[i].getLabel(), threshold);
				// options is indexed in step with the frequency array, so it must be at least as
				// long.
				sampleList.add(new ChartSample(i, value, label, label));
				labelList.add(label);
			}
		}

		// Copy samples and labels to array
		int sz = sampleList.size();
		ChartSample[] samples = new ChartSample[sz];
		String[] labels = new String[sz];

		for (int i = 0; i < sz; i++) {
			samples[i] = (ChartSample)sampleList.get(i);
			labels[i] = (String)labelList.get(i);
		}
		chart.setSampleCount(sz);
		chart.setSamples(0, samples);
		chart.setSampleLabels(labels);
	}
	
	/**
	 * Fill the chart object with samples based on the specified values
	 * @param chart the chart object
	 * @param absolute the absolute values
	 * @param options the possible values of the question
	 * @param isPrintMode whether to include zero values
	 * @param threshold the maximum length of the label string
	 */	
	private static void fillAbsoluteSamples(Chart chart, int[] absolute, ReportOption[] options, boolean isPrintMode, int threshold) {
		ArrayList sampleList = new ArrayList();
		ArrayList labelList = new ArrayList();
		
		// Populate chart objects
		for (int i = 0; i < absolute.length; i++) {
			int value = absolute[i];
			// Same rule as the relative fill: zeros are dropped outside print mode, and options
			// must cover every index of the array.
			if (isPrintMode || value != 0) {
				String label = truncateLabel(options[i].getLabel(), threshold);
				sampleList.add(new ChartSample(i, value, label, label));
				labelList.add(label);
			}
		}

		// Copy samples and labels to array
		int sz = sampleList.size();
		ChartSample[] samples = new ChartSample[sz];
		String[] labels = new String[sz];

		for (int i = 0; i < sz; i++) {
			samples[i] = (ChartSample)sampleList.get(i);
			labels[i] = (String)labelList.get(i);
		}
		chart.setSampleCount(sz);
		chart.setSamples(0, samples);
		chart.setSampleLabels(labels);
	}

	/**
	 * Fill the chart object with samples based on the cross-tab data
	 * @param chart the chart object
	 * @param crossTab the crosstab data bean
	 * @param isRelative whether to use the relative values
	 * @param isPrintMode whether to leave out the last series and sample
	 * @param columnLabelPrefix prefix for column labels
	 * @param threshold the maximum length of the label string
	 */
	private static void fillCrossTabSamples(Chart chart, ReportCrossTabBean crossTab,
		boolean isRelative, boolean isPrintMode, String columnLabelPrefix, int threshold) {

		int serCount;
		int sampleCount;

		ReportCountBean[][] data = crossTab.getCrossTabArray();
		ListItem[] columnNames = crossTab.getColumnNames();
		ListItem[] rowNames = crossTab.getRowNames();

		// Get series count
		serCount = data.length;
		// In print mode the last column of data and, below, the last row of each column are left
		// out.
		if (isPrintMode)
			serCount--;

		// Create array of labels
		String[] seriesLabels = new String[serCount];
		chart.setSeriesLabelsOn(true);
		chart.setSeriesCount(serCount);

		// Create series array
		for (int i = 0; i < serCount; i++) {

			// Create series label
			String seriesLabel = columnNames[i].getListItemName();
			// Everything up to and including the first occurrence of the prefix is dropped. An
			// empty prefix is found at position 0 and leaves the name unchanged.
			int pos = seriesLabel.indexOf(columnLabelPrefix);
			if (pos != -1)
				seriesLabel = seriesLabel.substring(pos + columnLabelPrefix.length());
			seriesLabels[i] = truncateLabel(seriesLabel, threshold);
			
			// Get sample count for this series
			sampleCount = data[i].length;
			// Series names come from columnNames[i] and sample names from rowNames[j], so both
			// arrays must be at least as long as the counts used here.
			if (isPrintMode)
				sampleCount--;
			
			// Create array of samples
			ChartSample[] samples = new ChartSample[sampleCount];
			String[] sampleLabels = new String[sampleCount];

			// Populate samples array
			for (int j = 0; j < sampleCount; j++) {
				
				// Create label for chart sample
				String rowName = rowNames[j].getListItemName();
				pos = rowName.indexOf(columnLabelPrefix);
				if (pos != -1)
					rowName = rowName.substring(pos + columnLabelPrefix.length());
				String label = truncateLabel(rowName, threshold);
				
				// Get frequency value
				double value = 0;
				ReportCountBean countBean = data[i][j];
				// A missing cell is plotted as 0.
				if (countBean != null) {
					value = isRelative ? countBean.getRatio4() : countBean.getCount();
				}
				
				samples[j] = new ChartSample(j, value, label, label);
				sampleLabels[j] = label;	
			}

			// Add this series to the chart
			chart.setSampleCount(sampleCount);
			// setSampleCount runs once per series, so the last series decides the chart's sample
			// count and labels.
			chart.setSamples(i, samples);
			chart.setSampleLabels(sampleLabels);
		}
		
		chart.setSeriesLabels(seriesLabels);
	}

	/**
	 * Resize the specified text to fit within the size constraints
	 * of the label
	 * @param text the text to be resized
	 * @param threshold the maximum length of the label string
	 */
	private static String truncateLabel(String text, int threshold) {
		
		// Sanity check
		if (text == null)
			return ""; 
	
		// The pattern is removed before the length test, so only the remaining text counts toward
		// the threshold.
		text = LABEL_SIZE_PATTERN.matcher(text).replaceAll(""); 
		
		// Wrap long labels at the threshold
		if (text.length() > threshold) {
			// Only labels longer than the threshold are re-tokenized. Shorter ones come back
			// untrimmed and unchanged, apart from the pattern removal.
			StringTokenizer st = new StringTokenizer(text.trim(), StringCrypt.StringTable.decrypt(352433)); 
			String token = ""; 
			int current = 0;
			
			// current tracks the length of the line being built: its word lengths plus one per
			// separator. A single word longer than the threshold is never split.
			if (st.hasMoreTokens()) {
				token = ((String)st.nextElement()).trim();
				current = token.length();
			}
			String result = ""; 
			while (st.hasMoreTokens()) {
				String str = ((String)st.nextElement()).trim();
				// Example with threshold 10 and words of length 5, 4 and 5. 5+4+1 = 10 is not over
				// the limit, so the second word is joined and current becomes 10. 10+5+1 = 16 is
				// over, so the third word follows the break string and current restarts at 5. With
				// a threshold of -1, every later word follows the break string.
				if (current + str.length() + 1 > threshold) {
					token += StringCrypt.StringTable.decrypt(70866);  
					current = 0;
				}
				else {
					token += StringCrypt.StringTable.decrypt(352433);  
					current++;
				}
				current += str.length();
				token += str;
			}
			// The result is rebuilt from tokens, so runs of separators collapse to one.
			text = token;
		}
		return text;
	}
	
	/**
	 * Read the maximum label length from the element
	 * @param element the report element
	 * @param chart the chart object
	 */
	private static int readBarLimit(ReportElement element, Chart chart) {
		// A missing or unparseable attribute gives -1, and -1 reaches truncateLabel as the
		// threshold.
		int limit = Utilities.parseInt(element.getElementAttribute(StringCrypt.StringTable.decrypt(191758)), -1); 
		
		// A stored limit of exactly 15 is widened to 30; every other value passes through
		// unchanged.
		if (limit == 15)
			limit = 30;

		return limit;
	}

	/**
	 * Calculate the scale value based on the dimensions and the values
	 * @param chart the chart object
	 * @param mode the mode of the chart
	 * @param width the width of the image
	 * @param height the height of the image
	 */
	private static double computeScale(Chart chart, int mode, int width, int height) {
		
		// Sanity check
		if (mode == MODE_PIE)
			return 0;
			
		int serCount = chart.getSeriesCount();
		double granTotal = 0;
		double total = 0;
			
		if (serCount == 1) {
		  total = Utilities.max(chart.getSampleValues(0));
		}
		else {
			// With several series, modes other than bar mode three sum the values per sample
			// index. Series {2,3} and {4,1} give sums {6,4}, so the total is 6; bar mode three
			// takes the largest single value, 4.
			boolean sampleStacking = (mode != MODE_BAR_THREE);
			if (sampleStacking) {
				// Every series must hold at least getSampleCount() values, or this indexing fails.
				double[] values = new double[chart.getSampleCount()];
				for (int i = 0; i < serCount; i++) {
					for (int j = 0; j < chart.getSampleCount(); j++)
						values[j] += chart.getSampleValues(i)[j];
				}
				total = Utilities.max(values);
			}
			else {
				double[] totals = new double[serCount];
				for (int i = 0; i < serCount; i++)
					totals[i] = Utilities.max(chart.getSampleValues(i));
				total = Utilities.max(totals);
			}
		}
		
		// Calculate scale based on image size and the values
		int dim = (mode != MODE_BAR_TWO) ? height : width;
		
		// Bar mode two sizes by width; every other bar mode sizes by height. The divisor grows by
		// 2 for each full 100 pixels above 200. Integer division means 250 still gives 5, while
		// 300 gives 7, so a total of 40 scales to 40/7 ≈ 5.71, which rounds to 6.
		double scale;
		if (dim <= widthThreshold)
			scale = total / BASE_DIVISOR;
		else
			scale = total / (BASE_DIVISOR + ((dim - widthThreshold) / 100) * 2);
			
		return scale;
	}
	
	public static int measureLegendHeight(BarChart chart) {
		int maxLabelHeight = 0;
		String[] slabels = chart.getSampleLabels();
		
		FontMetrics fm = chart.getFontMetrics(chart.getFont(StringCrypt.StringTable.decrypt(352246)));    
		for (int i = 0; i < slabels.length; i++) {
			maxLabelHeight = Math.max(maxLabelHeight, chart.getLabelSize(slabels[i], fm).height);
		}
		
		// Every legend row is sized by the tallest label. Three labels 12 pixels high give
		// (12+6)*3+35 = 89.
		return (maxLabelHeight + ITEM_PADDING) * slabels.length + BASE_HEIGHT;
	}
	
}
