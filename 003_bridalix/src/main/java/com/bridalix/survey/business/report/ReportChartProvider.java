/*
 * Turns survey results into chart objects and writes them out as PNG images. The public create
 * methods return an empty chart when there is no data; otherwise they fill the chart's series from
 * a question's frequency arrays or a crosstab matrix, then configure it. Configuration collects
 * settings in a property table, in this order: defaults, then the element's own attributes, then
 * stacked-bar overrides, then a computed value-axis interval. A ChartPropertySetter then applies
 * the table. Labels are stripped of markup and word-wrapped to a per-element length.
 * measureLegendHeight estimates the space a bar chart's legend needs.
 */
package com.bridalix.survey.business.report;

import com.bridalix.chart.BarChart;
import com.bridalix.chart.Chart;
import com.bridalix.chart.ChartPropertySetter;
import com.bridalix.chart.DataPoint;
import com.bridalix.chart.PieChart;
import com.bridalix.image.PngEncoder;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;
import com.bridalix.survey.business.report.databean.ReportOption;
import com.bridalix.survey.business.report.databean.ReportQuestionBean;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.HtmlEntities;
import com.bridalix.survey.view.util.Util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds pie and bar charts of either question data (a frequency array) or crosstab data,
 * and writes charts out as PNG images.
 **/
public class ReportChartProvider {

	/**
	 * Chart height (width for horizontal bars) up to which the value axis uses only the base
	 * divisor; see computeRangeInterval.
	 */
	private static final int BASE_CHART_WIDTH = 200;
	/**
	 * The largest value is split into at least this many steps along the value axis.
	 */
	private static final int BASE_DIVISOR = 5;
	
	private static final int PNG_COMPRESSION_LEVEL = 2;

	protected static Logger log = Logger.getLogger(ReportChartProvider.class.getName());

	public static final int CHART_TYPE_PIE = 1;
	public static final int CHART_TYPE_BAR = 2;
	public static final int CHART_TYPE_HORIZONTAL_BAR = 3;
	public static final int CHART_TYPE_STACKED_BAR = 4;
	
	private static final String TYPE_PIE = "pie";
	private static final String TYPE_BAR = "bar";

	/**
	 * Passed to the chart as its label delimiter.
	 */
	private static final String LABEL_DELIMITER = "@@";

	/**
	 * Used to work out the number of legend columns.
	 */
	private static final int LEGEND_ITEMS_PER_COLUMN = 7;
	
	private static final String VALUE_LINES_COLOR = "#CCCCCC";
	
	private static final String ALTERNATE_BACKGROUND_COLOR = "#EDEFE8";
	
	private static final String BACKGROUND_COLOR = "#FFFFFF";
	
	private static final String FOREGROUND_COLOR = "#3F3F3F";
	
	/**
	 * Colour pairs for the samples, handed to the chart unchanged as its "samplecolors" property.
	 */
	public static final String SAMPLE_COLORS = " #AEE089|#d0e7be, #FFBA47|#fbc975, #A4C28C|#b7c9a8, #FFE099|#ffecbf, #F4FF99|#f8feca, #D3EFFD|#e8f7ff, #D9D7D8|#e9e7e8, #DEA19C|#e2b4b0, #9BBEDE|#b0c9e0, #DBB8D9|#e0c8df, #6b91be|#7da6d6, #E8A1F5|#eeb8f7, #FFB299|#fec5b3, #FF99CC|#feafd6, #A6EADE|#b9f0e6, #E2DFA8|#e7e5cb, #BDB277|#c9c193, #E5FF99|#effcc9"; 
											
	/**	
	 * Matches <...> tags and [##...##] markers, including the content between them
	 */
	private static final Pattern HTML_TAG_PATTERN = Pattern.compile("<.+?>|\\[##.+?##\\]");

	private static final int ROW_PADDING = 6;
		
	/**
	 * Fixed extra height added to every legend measured by measureLegendHeight.
	 */
	private static final int BASE_LEGEND_HEIGHT = 35;
	

	/**
	 * Creates a pie chart of the question's frequencies.
	 * 
	 * @param withMV whether options with a zero value are shown too
	 */
	public static PieChart createQuestionChart( Report report, ReportElement element, ReportQuestionBean question, boolean withMV  ) {
		
		// Both chart modes check the absolute array here, even when the relative array is the one
		// charted.
		if (question.getAbsoluteFrequencyArray() == null)
			return new PieChart();
		
		PieChart pieChart = new PieChart();
		fillQuestionChart(report, element, question, pieChart, CHART_TYPE_PIE, withMV);
		return pieChart;
	}
	
	/**
	 * Creates a bar chart of the question's frequencies.
	 * 
	 * @param withMV whether options with a zero value are shown too
	 */
	public static BarChart createQuestionChartWithSize( Report report, ReportElement element, ReportQuestionBean question, int chartType, boolean withMV  ) {
		
		// chartType is passed on unchecked; only the bar constants select a bar style in
		// configureChart.
		if (question.getAbsoluteFrequencyArray() == null)
			return new BarChart();
		
		BarChart barChart = new BarChart();
		fillQuestionChart(report, element, question, barChart, chartType, withMV);
		return barChart;
	}
	
	
	
	/**
	 * Creates a pie chart of the crosstab data.
	 * 
	 * @param crossTab
	 * @param withMV whether the last row and column are left out
	 */
	public static PieChart createCrossTabChart( Report report, ReportElement element, ReportCrossTabBean crossTab, boolean withMV, String reportAttribute ) {
		
		// withMV is passed on, and setCrossTabSeries then leaves out the matrix's last column and
		// last row.
		if (crossTab.getCrossTabArray() == null)
			return new PieChart();
		
		PieChart pieChart = new PieChart();
		fillCrossTabChart( report, element, crossTab, pieChart, CHART_TYPE_PIE, withMV, reportAttribute );
		return pieChart;
	}
	
	/**
	 * Creates a bar chart of the crosstab data.
	 * 
	 * @param crossTab
	 * @param withMV whether the last row and column are left out
	 */
	public static BarChart createCrossTabChartWithSize( Report report, ReportElement element, ReportCrossTabBean crossTab, int seriesType, boolean withMV, String reportAttribute ) {
		
		if (crossTab.getCrossTabArray() == null)
			return new BarChart();
		
		BarChart barChart = new BarChart();
		fillCrossTabChart( report, element, crossTab, barChart, seriesType, withMV, reportAttribute );
		return barChart;
	}
	
	
	
	
	
	/**
	 * Write chart to given output stream
	 * 
	 * @param chart
	 * @param out
	 * @return true if successfull
	 */
	public static boolean writeChartToPng(Chart chart, OutputStream out, int width, int height) {

		// Returns false without writing anything to the stream.
		if (chart == null) {
			return false;
		}
		// The chart is drawn at the size the caller asks for, not at the element's configured
		// size.
		Image img = chart.getImage(width, height);

		// The stream is flushed but not closed, so closing it stays with the caller; any encoding
		// or I/O exception is logged and reported as false.
		try {
			PngEncoder encoder = new PngEncoder(PNG_COMPRESSION_LEVEL);
			encoder.encode(img, out);
			out.flush();
			return true;
		
		} catch (Exception e) {
			log.error("ReportChartProvider.writeToFile():" + Utilities.getStackTraceAsString(e));
			return false;
		}
	}


	/*
	 * PRIVATE METHODS
	 */
	
	
	private static void fillQuestionChart(Report report, ReportElement element, ReportQuestionBean question, Chart chart, int chartType, boolean withMV) {
		
		String showRatioValuesString = element.getElementAttribute("com_showRatioValues");
		// Only the exact, case-sensitive string "true" turns on relative values; a missing
		// attribute gives absolute counts.
		boolean showRatioValues = (showRatioValuesString != null && showRatioValuesString.equals("true")) ? true : false;
		int labelMaxLength = getLabelMaxLength(element, chart);
		if (showRatioValues) {
			setDoubleSeries(chart, question.getRelativeFrequencyArray(), question.getOptions(), withMV, labelMaxLength);
		}
		else {
			setIntSeries(chart, question.getAbsoluteFrequencyArray(), question.getOptions(), withMV, labelMaxLength);
		}
		// The series must be set first, because configureChart reads the chart's sample labels and
		// values.
		configureChart(report, element, showRatioValues, chart, chartType, false);
	}
		
	private static void fillCrossTabChart( Report report, ReportElement element, ReportCrossTabBean crossTab, Chart chart, int chartType, boolean withMV, String reportAttribute ) {
		
		String showRatioValuesString = element.getElementAttribute("com_showRatioValues");
		boolean showRatioValues = (showRatioValuesString != null && showRatioValuesString.equals("true")) ? true : false;

		setCrossTabSeries( chart, crossTab, showRatioValues, withMV, reportAttribute, getLabelMaxLength( element, chart ) );
		// Unlike question charts, crosstab charts get a legend, because several series share each
		// sample.
		configureChart(report, element, showRatioValues, chart, chartType, true);
	}
	
	
	
	/**
	 * Builds one property table and applies it to the chart; the chart-type setters run first,
	 * then keys are lowercased, then the range interval is added.
	 */
	private static void configureChart(Report report, ReportElement element, boolean showRatioValues, Chart chart, int chartType, boolean withLegend){
		
		ChartPropertySetter chartSetter = new ChartPropertySetter();
		
		Hashtable chartAttribs = new Hashtable();
		
		int sampleCount = 0;
		// The labels come from the series set just before; their count goes into "sampleCount".
		String[] samplenames = chart.getSampleLabels(); 
		
		chartAttribs.put("sampleCount", ""+samplenames.length);
		 
		chartAttribs.put("labelDelimiter", LABEL_DELIMITER);
	
		switch (chartType) {
		
		case CHART_TYPE_PIE:
			chartSetter.setChartType(TYPE_PIE);
			chartSetter.bindComponent(chart);
			// sampleCount is still 0 here, so the legend-column calculation in the attribute
			// methods always gives one column.
			putPieChartAttributes(report, element, chartAttribs, showRatioValues, sampleCount, withLegend);
			break;
		case CHART_TYPE_BAR:
			chartSetter.setChartType(TYPE_BAR);
			chartSetter.bindComponent(chart);
			putBarChartAttributes(report, element, chartAttribs, showRatioValues, sampleCount, withLegend, false, 9);
			break;
		case CHART_TYPE_HORIZONTAL_BAR:
			chartSetter.setChartType(TYPE_BAR);
			chartSetter.bindComponent(chart);
			putBarChartAttributes(report, element, chartAttribs, showRatioValues, sampleCount, withLegend, false, 8);
			break;
		case CHART_TYPE_STACKED_BAR:
			chartSetter.setChartType(TYPE_BAR);
			chartSetter.bindComponent(chart);
			putBarChartAttributes(report, element, chartAttribs, showRatioValues, sampleCount, withLegend, true, 9);
			break;
		// An unknown type sets no chart type and binds no chart, so only the common entries are
		// collected.
		default:
			break;
		}
			//change the keys to lowercase
		for(Enumeration e = chartAttribs.keys(); e.hasMoreElements();){
			String key = (String)e.nextElement();
	    	String val = (String) chartAttribs.get(key);
	    	chartAttribs.remove(key);
	    	if (val != null) {
	    		chartAttribs.put(key.toLowerCase(), val);
	    	}
		}
		
		// general properties ----------------
		double rangeInterval = computeRangeInterval(chart, chartType, Utilities.parseIntOrDefault(element.getElementAttribute("com_chartWidth"), 150), Utilities.parseIntOrDefault(element.getElementAttribute("com_chartHeight"), 100));
		// Rounds to a whole step of at least 1; 2.4 becomes 2 and 0.3 becomes 1.
		rangeInterval = Math.max(1, Math.round(rangeInterval));
		chartAttribs.put("rangeInterval", ""+ (long) rangeInterval);
		//-------------------------------------
		
		// pass the attributes to the chart ----
		chartSetter.applyProperties(chartAttribs);
		//-------------------------------------
	}
	
	
	
	/**
	 * Collects pie settings in layers: fixed styling first, then either built-in defaults or the
	 * element's own pie attributes, which replace any earlier entry with the same key.
	 */
	private static void putPieChartAttributes(Report report, ReportElement element, Hashtable chartAttribs, boolean showRatioValues, int sampleCount, boolean withLegend){
		
		int numericPrecision = element.getNumericPrecision();
		boolean defaultAttributes = element.useDefaultChartAttributes();
		
		chartAttribs.put("percentDecimalCount", numericPrecision + "");
		chartAttribs.put("multiColorOn", "true");
		chartAttribs.put("percentLabelStyle", "outside");
		chartAttribs.put("sampleLabelStyle", "outside");
		chartAttribs.put("valueLabelStyle", "outside");
		chartAttribs.put("antialias", "true");
		
		if (withLegend == true) {
			chartAttribs.put("pieLabelsOn", "true");
			chartAttribs.put("legendOn", "true");
		}

		int samplesPerRow = LEGEND_ITEMS_PER_COLUMN;
		// For example, 15 samples would give 15/7+1 = 3 columns; with the 0 passed in, it gives 1.
		int columns = (sampleCount / samplesPerRow) + 1;
		chartAttribs.put("legendColumns", "" + columns);

		chartAttribs.put("chartForeground", FOREGROUND_COLOR);
		chartAttribs.put("foreground", FOREGROUND_COLOR);
		
		// In ratio mode the values are percentages, so value and range labels get a "%" suffix and
		// use the element's decimal precision.
		if (showRatioValues) {
			chartAttribs.put("valueLabelPostfix", "%");
			chartAttribs.put("rangeLabelPostfix", "%");
			chartAttribs.put("sampleDecimalCount", numericPrecision + "");
		}
		
		chartAttribs.put("samplecolors", SAMPLE_COLORS);
		
		// Handle com_attribs
		if (defaultAttributes) {
			// default values
			chartAttribs.put("3DModeOn", "true");
			chartAttribs.put("angle", "30");
			chartAttribs.put("legendOn", "true");
			chartAttribs.put("legendFont", "Dialog, plain, 11");
			chartAttribs.put("percentLabelsOn", "false");
			chartAttribs.put("multiColorOn", "true");
			chartAttribs.put("background", "#ffffff");
		}
		else {
			
			Hashtable attribTable = new Hashtable(element.getPiechartAttributes().getMap());
			
			// The element's attributes are copied last, so they override the fixed entries above.
			chartAttribs.putAll(attribTable);
		}
	} 
	
	
	/**
	 * Collects bar settings in the same layers as the pie method; barAlignment 8 means horizontal
	 * and 9 vertical, and any other value leaves the alignment unset.
	 */
	private static void putBarChartAttributes(Report report, ReportElement element, Hashtable chartAttribs, boolean showRatioValues, int sampleCount, boolean withLegend, boolean isStacked, int barAlignment){
		
		int numericPrecision = element.getNumericPrecision();
		boolean defaultAttributes = element.useDefaultChartAttributes();
		
		chartAttribs.put("antialias", "true");
		
		if (withLegend == true) {
			chartAttribs.put("multiColorOn", "true");
			chartAttribs.put("legendOn", "true");
		} else {
			// Without a legend, the bars of each series are drawn behind one another.
			chartAttribs.put("barType", "behind");
		}

		int samplesPerRow = LEGEND_ITEMS_PER_COLUMN;
		int columns = (sampleCount / samplesPerRow) + 1;
		chartAttribs.put("legendColumns", "" + columns);
		
		if (barAlignment == 8)
			chartAttribs.put("baralignment", "horizontal");
		
		if (barAlignment == 9)
			chartAttribs.put("baralignment", "vertical");
		
		if (showRatioValues) {
			chartAttribs.put("valueLabelPostfix", "%");
			chartAttribs.put("rangeLabelPostfix", "%");
			chartAttribs.put("sampleDecimalCount", numericPrecision + "");
		}
		
		chartAttribs.put("barOutlineOff", "true");
		
		chartAttribs.put("samplecolors", SAMPLE_COLORS);
		chartAttribs.put("barShape", "block");
		
		// Style related properties ----------
		chartAttribs.put("3DModeOn", "true");
		chartAttribs.put("3DDepth", "20");
		
		chartAttribs.put("chartBackground", BACKGROUND_COLOR);
		chartAttribs.put("alternateChartBackground", ALTERNATE_BACKGROUND_COLOR);
		
		chartAttribs.put("valueLinesOn", "true");
		chartAttribs.put("valueLinesColor", VALUE_LINES_COLOR);

		chartAttribs.put("chartForeground", FOREGROUND_COLOR);
		chartAttribs.put("foreground", FOREGROUND_COLOR);
	
		// Handle com_attribs	
		if (defaultAttributes) {
			// default values
			chartAttribs.put("barLabelsOn", "true");
			chartAttribs.put("barLabelFont", "Dialog, plain, 11");
			chartAttribs.put("barwidth", "0.5");
			chartAttribs.put("autoLabelSpacingOn", "true");
			chartAttribs.put("background", "#ffffff");
		}
		else {
			
			Hashtable attribTable = new Hashtable(element.getBarchartAttributes().getMap());
			
			// The element's own bar attributes override every fixed entry set above, but not the
			// stacked settings below.
			chartAttribs.putAll(attribTable);
		}
		
		// Stacked settings come after the element's attributes, so a stacked chart always gets a
		// legend and a depth of 35, whatever the element specifies.
		if (isStacked) {
			chartAttribs.put("legendOn", "true");
			chartAttribs.put("sampleLabelStyle","outside");
			chartAttribs.put("seriesLabelsOn", "false");
			chartAttribs.put("barType", "behind");
			
			chartAttribs.put("3DModeOn", "true");
			chartAttribs.put("3DDepth", "35");
		}
		
	}
	
	
	
	/**
	 * @param arr The input frquency array of e.g. singles
	 */
	private static void setDoubleSeries(Chart chart, double[] arr, ReportOption[] options, boolean withMV, int labelMaxLength) {

		// Only values other than 0 are put on the chart, unless withMV is set
		ArrayList labelList = new ArrayList();
		ArrayList valueList = new ArrayList(); 
			
		for (int i = 0; i < arr.length; i++) {
			
			// With withMV false, zero entries are skipped; for {0.5, 0, 0.5} only options 0 and 2
			// are charted.
			if (withMV || arr[i] != 0) {
				String labelText = wrapLabel(options[i].getLabel(), labelMaxLength);
				// The data point keeps the original option index i, so positions stay tied to
				// options after filtering.
				DataPoint dp = new DataPoint(i, arr[i], labelText, labelText);
				valueList.add(dp);
				labelList.add(labelText);
			}
		}
		int count = valueList.size();
		
		DataPoint[] dataPoints = new DataPoint[count];
		String[] seriesLabels = new String[count];
		
		for (int i =0; i < count; i++){
			dataPoints[i] = (DataPoint)valueList.get(i);
			// The stored data point keeps the wrapped text as it is; only the sample labels are
			// converted to CP1252 and unescaped.
			seriesLabels[i] = HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252((String)labelList.get(i)));
		}
		
		chart.setSampleCount(count);
		chart.setSamples(0, dataPoints);
		chart.setSampleLabels(seriesLabels);
	}

	/**
	 * @param arr
	 *          The input frquency array of e.g. singles
	 *  
	 */
	private static void setIntSeries(Chart chart, int[] arr, ReportOption[] options, boolean withMV, int labelMaxLength) {

		ArrayList labelList = new ArrayList();
		ArrayList valueList = new ArrayList(); 
			
		for (int i = 0; i < arr.length; i++) {
			
			// A zero count is charted only when withMV is set.
			if (withMV || arr[i] != 0) {
				String labelText = wrapLabel(options[i].getLabel(), labelMaxLength);
				DataPoint dp = new DataPoint(i, arr[i], labelText, labelText);
				valueList.add(dp);
				labelList.add(labelText);
			}
		}
		int count = valueList.size();
		
		DataPoint[] dataPoints = new DataPoint[count];
		
		String[] seriesLabels = new String[count];
		
		for (int i =0; i < count; i++){
			dataPoints[i] = (DataPoint)valueList.get(i);
			String label = (String)labelList.get(i);
			seriesLabels[i] = HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(label));
		}
		
		chart.setSampleCount(count);
		chart.setSamples(0, dataPoints);
		chart.setSampleLabels(seriesLabels);
	}
	
	/**
	 * @param chart To add the data set to
	 * @param crossTab
	 * @param withMV
	 */
	private static void setCrossTabSeries(Chart chart, ReportCrossTabBean crossTab, boolean showRatioValues, boolean withMV, String reportAttribute, int labelMaxLength){
				
		ReportCountBean[][] matrix = crossTab.getCrossTabArray();
		ListItem[] columns = crossTab.getColumnNames();
		ListItem[] rows = crossTab.getRowNames();
		
		int columnCount = matrix.length;
		
		// withMV removes the last column here and the last row of each column below.
		if (withMV == true) {
			columnCount = columnCount - 1;
		}
		
		String[] columnLabels = new String[columnCount];
		chart.setSeriesLabelsOn(true);
		chart.setSeriesCount(columnCount);
		
		for (int i = 0; i < columnCount; i++) {
			String colLabel = columns[i].getListItemName();
			// Everything up to and including the first occurrence of reportAttribute is cut off;
			// with " - ", "Q1 - Yes" becomes "Yes".
			int poz = colLabel.indexOf(reportAttribute);
			if (poz != -1) { 
				colLabel = colLabel.substring(poz + reportAttribute.length());
			}
			// Column labels are unescaped before wrapping, and row labels after it.
			columnLabels[i] = wrapLabel(HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(colLabel)), labelMaxLength);
			
			int rowCount = matrix[i].length;
			
			if (withMV == true) {
				rowCount = rowCount - 1;
			}
			
			DataPoint[] dataPoints = new DataPoint[rowCount];
			String[] rowLabels = new String[rowCount];
			
			for (int j = 0; j < rowCount; j++) {
				String rowLabel = rows[j].getListItemName();
				int pozition = rowLabel.indexOf(reportAttribute);
				if (pozition != -1) { 
					rowLabel = rowLabel.substring(pozition + reportAttribute.length());
				}
				rowLabel =  wrapLabel(rowLabel, labelMaxLength);
				double dValue = 0;
				ReportCountBean count =  matrix[i][j];
				// An empty (null) cell is charted as 0.
				if (count != null) {
					if (showRatioValues)
						dValue = count.getRatio4();
					else
						dValue = count.getCount();
				}
				DataPoint dp = new DataPoint(j, dValue, rowLabel, rowLabel);
				
				dataPoints[j] = dp;
				rowLabels[j] = HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(rowLabel));
			}
			
			// The sample count and labels are set again for every column, so the chart keeps those
			// of the last column.
			chart.setSampleCount(rowCount);
			chart.setSamples(i, dataPoints);
			chart.setSampleLabels(rowLabels);
			
		}
		chart.setSeriesLabels(columnLabels);
		
	}
	
	
	/**
	 * Removes tags and [##..##] markers, then wraps greedily at spaces so that each line fits
	 * numberOfCharsPerLine where the words allow it. A single word longer than the limit stays on
	 * its own line, unbroken.
	 */
	private static String wrapLabel(String inputText, int numberOfCharsPerLine) {
		
		if (inputText == null)
			return "";
		
		Matcher matcher = HTML_TAG_PATTERN.matcher(inputText);
		String wrappedString = matcher.replaceAll("");
		
		// A negative limit, such as the default of -1, leaves the label unwrapped.
		if (numberOfCharsPerLine < 0 || wrappedString.length() <= numberOfCharsPerLine)
			return wrappedString;
		
		// The limit is compared with the stripped text, so markup does not count toward a label's
		// length.
		StringTokenizer tokenizer = new StringTokenizer(wrappedString.trim(), " ");
		
		String finalString = "";
		String currentToken = "";
		int currentLineLength = 0;
		
		if (tokenizer.hasMoreTokens()){
			currentToken = ((String)tokenizer.nextElement()).trim();
			finalString = currentToken;
			currentLineLength = currentToken.length();
		}
		
		while (tokenizer.hasMoreTokens()){
			currentToken = ((String)tokenizer.nextElement()).trim();
			// The +1 accounts for the joining space; with a limit of 10, "very long option text"
			// becomes "very long", "option" and "text" on three lines.
			if (currentLineLength + currentToken.length() + 1 > numberOfCharsPerLine){
				finalString += "\n";
				currentLineLength = 0;
			}
			else
			{
				finalString += " ";
				currentLineLength++;
			}
			finalString += currentToken;
			currentLineLength += currentToken.length();
		}
		
		return finalString;
	}
	
	private static int getLabelMaxLength(ReportElement element, Chart chart) {
		
		int labelMaxLength = Utilities.parseIntOrDefault(element.getElementAttribute("com_labelMaxLength"), -1);
		// A stored limit of 15 is used as 30; every other value, including the -1 default, passes
		// through unchanged.
		if (labelMaxLength == 15)
			labelMaxLength = 30;
		return labelMaxLength;
	}
	
	// A fifth of the largest value; above 200 pixels the divisor grows by 2 per full 100 pixels
	private static double computeRangeInterval(Chart chart, int chartType, int chartWidth, int chartHeight ) {
		
		if (chartType == CHART_TYPE_PIE) { //FOR PIE CHART
			return 0;
		}
		
		int seriesCount = chart.getSeriesCount();
		
		double sum = 0;
		
		// A single series uses its largest sample value.
		if (seriesCount == 1) {
			// chart with one set of data
			sum = Utilities.getMaxValue(chart.getSampleValues(0));
		} else if (chartType != CHART_TYPE_STACKED_BAR) {
			// the series are added up per sample
			double[] temp = new double[chart.getSampleCount()];
			
			for(int i = 0; i < seriesCount; i++){
				for (int j = 0; j < chart.getSampleCount(); j++) {
					temp[j] += chart.getSampleValues(i)[j];
				}
			}
			sum = Utilities.getMaxValue(temp);
		} else {
			// series are drawn behind each other, so the largest single value counts
			double[] temp = new double[seriesCount];
			
			for (int i = 0; i < seriesCount; i++) {
				temp[i] = Utilities.getMaxValue(chart.getSampleValues(i));
			}
			sum = Utilities.getMaxValue(temp);
		}
		
		double rangeInterval;
		
		double chartDiemnsionValue = 0;
		
		// Horizontal bars lay their values out along the width, and every other type along the
		// height.
		if (chartType  != CHART_TYPE_HORIZONTAL_BAR) {
			chartDiemnsionValue = chartHeight;
		} else {
			chartDiemnsionValue = chartWidth;
		}
		
		if (chartDiemnsionValue <= BASE_CHART_WIDTH) {
			rangeInterval = sum / BASE_DIVISOR;
		} else {
			// The int cast drops partial hundreds, so 299 pixels still gives a divisor of 5.
			rangeInterval = sum / (BASE_DIVISOR + (((int)(chartDiemnsionValue - BASE_CHART_WIDTH) / 100) * 2));
		}
		
		return rangeInterval;
	}
	
	/**
	 * The legend height is (tallest label + padding) times the number of labels plus a fixed base;
	 * three labels of height 14 give 20*3+35 = 95, and no labels give 35.
	 */
	public static int measureLegendHeight(BarChart barChart) {
		
		String[] labels = barChart.getSampleLabels();
		Font font = barChart.getFont("sampleLabelFont");
		FontMetrics metrics = barChart.getFontMetrics(font);
		int maxHeight = 0;
		
		for (int i = 0; i < labels.length; i++) {
			
			maxHeight = Math.max(maxHeight, barChart.getLabelSize(labels[i], metrics).height);
		}
		return (maxHeight + ROW_PADDING) * labels.length + BASE_LEGEND_HEIGHT;
	}

	
	
	
}
