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

import java.awt.Dimension;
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
 * A class for creating charts used inside reports.
 */

public class ReportChartBuilder {
	/** threshold for scaling charts (as opposed to using a fixed base) */
	private static final int SCALE_THRESHOLD = 200;
	/** base divisor for determining allowed chart bar size */
	private static final int BASE_DIVISOR = 5;
	/** format passed to the chart image encoder */
	private static final int ENCODER_FORMAT = 2;
	/** a class wide logger */
	protected static Logger logger = Logger
			.getLogger(Strings.StringTable.lookup(386924));
	/** constant for selecting a pie chart type */
	public static final int CHART_PIE = 1;
	/** constant for selecting a bar chart type */
	public static final int CHART_BAR = 2;
	/** constant for selecting a skinny bar chart type */
	public static final int CHART_BAR_SMALL = 3;
	/** constant for selecting a stacked bar chart type */
	public static final int CHART_BAR_STACKED = 4;
	/** the pie chart key */
	private static final String PIE_KEY = "pie";
	/** the bar chart key */
	private static final String BAR_KEY = "bar";
	/** the attribute separator */
	private static final String ATTRIBUTE_SEPARATOR = "@@";
	/** number of items per row */
	private static final int COLUMN_DIVISOR = 7;
	/** gray color */
	private static final String GRAY_COLOR = "#CCCCCC";
	/** light gray */
	private static final String LIGHT_GRAY_COLOR = "#EDEFE8";
	/** white color */
	private static final String WHITE_COLOR = "#FFFFFF";
	/** dark gray color */
	private static final String DARK_GRAY_COLOR = "#3F3F3F";
	/** The colour palette */
	public static final String COLOR_PALETTE = 
		" #AEE089|#d0e7be"
		+ ", #FFBA47|#fbc975"
		+ ", #A4C28C|#b7c9a8"
		+ ", #FFE099|#ffecbf"
		+ ", #F4FF99|#f8feca"
		+ ", #D3EFFD|#e8f7ff"
		+ ", #D9D7D8|#e9e7e8"
		+ ", #DEA19C|#e2b4b0"
		+ ", #9BBEDE|#b0c9e0"
		+ ", #DBB8D9|#e0c8df"
		+ ", #6b91be|#7da6d6"
		+ ", #E8A1F5|#eeb8f7"
		+ ", #FFB299|#fec5b3"
		+ ", #FF99CC|#feafd6"
		+ ", #A6EADE|#b9f0e6"
		+ ", #E2DFA8|#e7e5cb"
		+ ", #BDB277|#c9c193"
		+ ", #E5FF99|#effcc9";

	/** pattern of the characters removed from labels */
	private static final Pattern LABEL_PATTERN = 
		Pattern.compile(Strings.StringTable.lookup(386984));
	/** extra bar chart text label padding */
	private static final int LABEL_PADDING = 6;
	/** base bar label padding */
	private static final int BASE_PADDING = 35;

	/**
	 * Return a pie chart for a question bean.
	 * 
	 * @return a pier chart for a question bean.
	 */
	public static PieChart createQuestionPieChart(
			ReportDefinition reportDefinition, ReportElement reportElement,
			ReportQuestionBean question, boolean displayNullAnswers) {
		// The test is on the absolute array even for percentage charts. An empty chart is returned
		// without samples or properties.
		if (question.getAbsoluteFrequencyArray() == null) {
			return new PieChart();
		}
		// create the chart data here
		PieChart pieChart = new PieChart();

		// populate the chart with the correct sample values
		populateQuestionChart(reportDefinition, reportElement, question,
				pieChart, ReportChartBuilder.CHART_PIE, displayNullAnswers);

		return pieChart;
	}

	/**
	 * Return a bar chart for a question bean.
	 * 
	 * @return a bar chart for a question bean.
	 */
	public static BarChart createQuestionBarChart(
			ReportDefinition reportDefinition, ReportElement reportElement,
			ReportQuestionBean question, int type, boolean displayNullAnswers) {
		if (question.getAbsoluteFrequencyArray() == null) {
			return new BarChart();
		}
		// create the chart data here
		BarChart barChart = new BarChart();

		// populate the chart with the correct sample values
		populateQuestionChart(reportDefinition, reportElement, question,
				barChart, type, displayNullAnswers);

		return barChart;
	}

	/**
	 * Return a pie chart for a cross tabulation bean.
	 * 
	 * @return a pier chart for a cross tabulation bean.
	 */
	public static PieChart createCrossTabPieChart(
			ReportDefinition reportDefinition, ReportElement reportElement,
			ReportCrossTabBean crossTab, boolean displayNullAnswers,
			String prefix) {
		// Without a cross tab array, an empty chart is returned without samples or properties.
		if (crossTab.getCrossTabArray() == null) {
			return new PieChart();
		}
		// create the chart data here
		PieChart pieChart = new PieChart();

		// populate the chart with the correct sample values
		populateCrossTabChart(reportDefinition, reportElement, crossTab,
				pieChart, ReportChartBuilder.CHART_PIE, displayNullAnswers,
				prefix);

		return pieChart;
	}

	/**
	 * Return a bar chart for a cross tabulation bean.
	 * 
	 * @return a bar chart for a cross tabulation bean.
	 */
	public static BarChart createCrossTabBarChart(
			ReportDefinition reportDefinition, ReportElement reportElement,
			ReportCrossTabBean crossTab, int type, boolean displayNullAnswers,
			String prefix) {
		if (crossTab.getCrossTabArray() == null) {
			return new BarChart();
		}
		// create the chart data here
		BarChart barChart = new BarChart();

		// populate the chart with the correct sample values
		populateCrossTabChart(reportDefinition, reportElement, crossTab,
				barChart, type, displayNullAnswers, prefix);

		return barChart;
	}

	/**
	 * Write a chart image to the output stream.
	 */
	public static boolean writeChartImage(Chart chart,
			OutputStream stream, int width, int height) {
		// A null chart returns false without touching the stream.
		if (chart == null) {
			return false;
		}

		// An exception from rendering the image is thrown to the caller and not caught below.
		Image chartImage = chart.getImage(width, height);

		try {
			PngEncoder enc = new PngEncoder(
					ENCODER_FORMAT);
			enc.encode(chartImage, stream);
			stream.flush();
			return true;
		} catch (Exception e) {
			logger.error(Strings.StringTable.lookup(397902)
					+ Utilities.getStackTraceAsString(e));
		}
		return false;
	}

	/**
	 * Populates and configures a chart for a question bean.
	 */
	private static void populateQuestionChart(
			ReportDefinition reportDefinition, ReportElement element,
			ReportQuestionBean question, Chart chart, int type,
			boolean displayNullAnswers) {
		String strPercentage = element.getElementAttribute(Strings.StringTable
				.lookup(397882));

		// determine if this should be a percentage chart
		boolean percentage = !((strPercentage == null) || (!strPercentage
				.equals(Strings.StringTable.lookup(68888))));

		// When the attribute is missing, the width is -1, so every label counts as too long and
		// each word after the first starts a new part.
		int labelWidth = getLabelWidth(element, chart);

		// populate the sample arrays for the chart - as appropriate
		if (percentage) {
			populateRelativeSamples(chart,
					question.getRelativeFrequencyArray(), question
							.getOptions(), displayNullAnswers, labelWidth);
		} else {
			populateAbsoluteSamples(chart,
					question.getAbsoluteFrequencyArray(), question
							.getOptions(), displayNullAnswers, labelWidth);
		}

		configureChart(reportDefinition, element, percentage, chart, type,
				false);
	}

	/**
	 * Populates and configures a chart for a cross tabulation bean.
	 */
	private static void populateCrossTabChart(
			ReportDefinition reportDefinition, ReportElement element,
			ReportCrossTabBean crossTabBean, Chart chart, int type,
			boolean displayNullAnswers, String prefix) {
		String strPercentage = element.getElementAttribute(Strings.StringTable
				.lookup(397882));

		// determine if this should be a percentage chart
		boolean percentage = !((strPercentage == null) || (!strPercentage
				.equals(Strings.StringTable.lookup(68888))));

		populateCrossTabSamples(chart, crossTabBean, percentage,
				displayNullAnswers, prefix, getLabelWidth(element, chart));

		configureChart(reportDefinition, element, percentage, chart, type, true);
	}

	/**
	 * Builds the chart properties for the given chart type and applies them.
	 */
	private static void configureChart(
			ReportDefinition reportDefinition, ReportElement element,
			boolean percentage, Chart chart, int type, boolean crossTab) {
		// populate and apply the Chart properties - as necessary
		ChartPropertySetter applier;
		applier = new ChartPropertySetter();
		Hashtable properties = new Hashtable();
		// This stays 0, so the computed row count below is always 1.
		int totalItems = 0;
		String[] sampleLabels;
		sampleLabels = chart.getSampleLabels();
		// This must run after the samples are populated, so the count reflects only the kept
		// samples.
		properties.put(Strings.StringTable.lookup(389324), "" + sampleLabels.length);
		properties.put(Strings.StringTable.lookup(389336), Strings.StringTable
				.lookup(389351));
		// An unknown type applies no chart type and no type attributes, but the label count and
		// bar size are still applied.
		switch (type) {
		case CHART_PIE:
      // The chart type is applied to the chart before the property table is built; the properties
      // take effect only at the end.
      applier.setChartType(Strings.StringTable.lookup(389354));
			applier.bindComponent(chart);
			populatePieAttributes(reportDefinition, element, properties,
					percentage, totalItems, crossTab);
			break;
		case CHART_BAR:
      applier.setChartType(Strings.StringTable.lookup(389358));
			applier.bindComponent(chart);
			populateBarAttributes(reportDefinition, element, properties,
					percentage, totalItems, crossTab, false, 9);
			break;
		case CHART_BAR_SMALL:
      applier.setChartType(Strings.StringTable.lookup(389358));
			applier.bindComponent(chart);
			populateBarAttributes(reportDefinition, element, properties,
					percentage, totalItems, crossTab, false, 8);
			break;
		case CHART_BAR_STACKED:
      applier.setChartType(Strings.StringTable.lookup(389358));
			applier.bindComponent(chart);
			populateBarAttributes(reportDefinition, element, properties,
					percentage, totalItems, crossTab, true, 9);
			break;
		}
		// make all keys lowercase
		Enumeration enumerator = properties.keys();
		while (enumerator.hasMoreElements()) {
			String key = (String) enumerator.nextElement();
			String value = (String) properties.get(key);
			// Keys are rewritten in lower case; an entry whose value is null is dropped instead of
			// being put back.
			properties.remove(key);
			if (value != null) {
				properties.put(key.toLowerCase(), value);
			}
		}
		// scale the bar chart bar thicknesses...
		long sizing = Math.max(1, Math.round(computeBarSize(chart, type, Utilities
				.toInt(element.getElementAttribute(Strings.StringTable
						.lookup(187696)), 150), Utilities.toInt(element
				.getElementAttribute(Strings.StringTable.lookup(187676)), 100))));

		// This entry is added after the lower-casing loop, so its key is stored exactly as looked
		// up.
		properties.put(Strings.StringTable.lookup(389362), "" + sizing);

		// apply all the specified properties
		applier.applyProperties(properties);
	}

	/**
	 * Adds the pie chart properties to the given table.
	 */
	private static void populatePieAttributes(
			ReportDefinition reportDefinition, ReportElement element,
			Hashtable properties, boolean percentage, int totalItems,
			boolean crossTab) {
		int precision = element.getNumericPrecision();
		boolean useDefault = element.useDefaultChartAttributes();
		properties.put(Strings.StringTable.lookup(389258), precision + "");
		properties.put(Strings.StringTable.lookup(388948), Strings.StringTable
				.lookup(68888));
		properties.put(Strings.StringTable.lookup(389278), Strings.StringTable
				.lookup(389232));
		properties.put(Strings.StringTable.lookup(389215), Strings.StringTable
				.lookup(389232));
		properties.put(Strings.StringTable.lookup(389296), Strings.StringTable
				.lookup(389232));
		properties.put(Strings.StringTable.lookup(388938), Strings.StringTable
				.lookup(68888));

		if (crossTab) {
			properties.put(Strings.StringTable.lookup(389312),
					Strings.StringTable.lookup(68888));
			properties.put(Strings.StringTable.lookup(187862),
					Strings.StringTable.lookup(68888));
		}

		// For example, 14 items give 14 / 7 + 1 = 3 rows; here the result is always 1.
		int rows = totalItems / COLUMN_DIVISOR + 1;
		properties.put(Strings.StringTable.lookup(388968), rows + "");
		properties.put(Strings.StringTable.lookup(389153), Strings.StringTable
				.lookup(389169));
		properties.put(Strings.StringTable.lookup(389177), Strings.StringTable
				.lookup(389169));
		if (percentage) {
			properties.put(Strings.StringTable.lookup(385355), Strings.StringTable
					.lookup(81589));
			properties.put(Strings.StringTable.lookup(385512), Strings.StringTable
					.lookup(81589));
			properties.put(Strings.StringTable.lookup(388995), precision + "");
		}

		// This repeats the COLOR_PALETTE text; changing one does not change the other. Entries are
		// color pairs joined by "|" and separated by ", ".
		properties.put(Strings.StringTable.lookup(389028),
		" #AEE089|#d0e7be"
		+ ", #FFBA47|#fbc975"
		+ ", #A4C28C|#b7c9a8"
		+ ", #FFE099|#ffecbf"
		+ ", #F4FF99|#f8feca"
		+ ", #D3EFFD|#e8f7ff"
		+ ", #D9D7D8|#e9e7e8"
		+ ", #DEA19C|#e2b4b0"
		+ ", #9BBEDE|#b0c9e0"
		+ ", #DBB8D9|#e0c8df"
		+ ", #6b91be|#7da6d6"
		+ ", #E8A1F5|#eeb8f7"
		+ ", #FFB299|#fec5b3"
		+ ", #FF99CC|#feafd6"
		+ ", #A6EADE|#b9f0e6"
		+ ", #E2DFA8|#e7e5cb"
		+ ", #BDB277|#c9c193"
		+ ", #E5FF99|#effcc9");

		if (useDefault) {
			properties.put(Strings.StringTable.lookup(187737),
					Strings.StringTable.lookup(68888));
			properties.put(Strings.StringTable.lookup(187846),
					Strings.StringTable.lookup(187734));
			properties.put(Strings.StringTable.lookup(187862),
					Strings.StringTable.lookup(68888));
			properties.put(Strings.StringTable.lookup(187871),
					Strings.StringTable.lookup(187782));
			properties.put(Strings.StringTable.lookup(187900),
					Strings.StringTable.lookup(80263));
			properties.put(Strings.StringTable.lookup(388948),
					Strings.StringTable.lookup(68888));
			properties.put(Strings.StringTable.lookup(187829),
					Strings.StringTable.lookup(389207));
		} else {
			Hashtable reportProps;
			reportProps = new Hashtable(element.getPiechartAttributes().getMap());
			// The element's own pie properties override any entry with the same key set above.
			properties.putAll(reportProps);
		}
	}

	/**
	 * Adds the bar chart properties to the given table.
	 */
	private static void populateBarAttributes(
			ReportDefinition reportDefinition, ReportElement element,
			Hashtable properties, boolean percentage, int totalItems,
			boolean crossTab, boolean stacked, int fontSize) {
		int precision = element.getNumericPrecision();
		boolean useDefault = element.useDefaultChartAttributes();

		properties.put(Strings.StringTable.lookup(388938), Strings.StringTable
				.lookup(68888));
		if (crossTab) {
			properties.put(Strings.StringTable.lookup(388948),
					Strings.StringTable.lookup(68888));
			properties.put(Strings.StringTable.lookup(187862),
					Strings.StringTable.lookup(68888));
		} else {
			properties.put(Strings.StringTable.lookup(187813),
					Strings.StringTable.lookup(388961));
		}

		int rows = totalItems / COLUMN_DIVISOR + 1;
		properties.put(Strings.StringTable.lookup(388968), rows + "");

		// Only sizes 8 and 9 set this entry; any other size leaves it unset.
		if (fontSize == 8)
			properties.put(Strings.StringTable.lookup(388982),
					Strings.StringTable.lookup(167360));
		if (fontSize == 9)
			properties.put(Strings.StringTable.lookup(388982),
					Strings.StringTable.lookup(304625));

		if (percentage) {
			properties.put(Strings.StringTable.lookup(385355), Strings.StringTable
					.lookup(81589));
			properties.put(Strings.StringTable.lookup(385512), Strings.StringTable
					.lookup(81589));
			properties.put(Strings.StringTable.lookup(388995), precision + "");
		}

		properties.put(Strings.StringTable.lookup(389014), Strings.StringTable
				.lookup(68888));
		// The same palette text as COLOR_PALETTE, kept separately.
		properties.put(Strings.StringTable.lookup(389028),
		" #AEE089|#d0e7be"
		+ ", #FFBA47|#fbc975"
		+ ", #A4C28C|#b7c9a8"
		+ ", #FFE099|#ffecbf"
		+ ", #F4FF99|#f8feca"
		+ ", #D3EFFD|#e8f7ff"
		+ ", #D9D7D8|#e9e7e8"
		+ ", #DEA19C|#e2b4b0"
		+ ", #9BBEDE|#b0c9e0"
		+ ", #DBB8D9|#e0c8df"
		+ ", #6b91be|#7da6d6"
		+ ", #E8A1F5|#eeb8f7"
		+ ", #FFB299|#fec5b3"
		+ ", #FF99CC|#feafd6"
		+ ", #A6EADE|#b9f0e6"
		+ ", #E2DFA8|#e7e5cb"
		+ ", #BDB277|#c9c193"
		+ ", #E5FF99|#effcc9");
		properties.put(Strings.StringTable.lookup(389041), Strings.StringTable
				.lookup(389050));
		properties.put(Strings.StringTable.lookup(187737), Strings.StringTable
				.lookup(68888));
		properties.put(Strings.StringTable.lookup(187746), Strings.StringTable
				.lookup(389056));
		properties.put(Strings.StringTable.lookup(389059), Strings.StringTable
				.lookup(389075));
		properties.put(Strings.StringTable.lookup(389083), Strings.StringTable
				.lookup(389108));
		properties.put(Strings.StringTable.lookup(389116), Strings.StringTable
				.lookup(68888));
		properties.put(Strings.StringTable.lookup(389129), Strings.StringTable
				.lookup(389145));
		properties.put(Strings.StringTable.lookup(389153), Strings.StringTable
				.lookup(389169));
		properties.put(Strings.StringTable.lookup(389177), Strings.StringTable
				.lookup(389169));

		if (useDefault) {
			properties.put(Strings.StringTable.lookup(187757),
					Strings.StringTable.lookup(68888));
			properties.put(Strings.StringTable.lookup(187769),
					Strings.StringTable.lookup(187782));
			properties.put(Strings.StringTable.lookup(187800),
					Strings.StringTable.lookup(187809));
			properties.put(Strings.StringTable.lookup(389188),
					Strings.StringTable.lookup(68888));
			properties.put(Strings.StringTable.lookup(187829),
					Strings.StringTable.lookup(389207));
		} else {
			Hashtable reportProps;
			reportProps = new Hashtable(element.getBarchartAttributes().getMap());
			// The element's own bar properties override entries set above. The stacked block below
			// comes after them, so its settings win.
			properties.putAll(reportProps);
		}
		if (stacked) {
			properties.put(Strings.StringTable.lookup(187862),
					Strings.StringTable.lookup(68888));
			properties.put(Strings.StringTable.lookup(389215),
					Strings.StringTable.lookup(389232));
			properties.put(Strings.StringTable.lookup(389240),
					Strings.StringTable.lookup(80263));
			properties.put(Strings.StringTable.lookup(187813),
					Strings.StringTable.lookup(388961));
			properties.put(Strings.StringTable.lookup(187737),
					Strings.StringTable.lookup(68888));
			properties.put(Strings.StringTable.lookup(187746),
					Strings.StringTable.lookup(389255));
		}
	}

	/**
	 * Populates the chart samples from relative frequencies.
	 */
	private static void populateRelativeSamples(Chart chart,
			double[] relativeFrequencies, ReportOption[] options,
			boolean displayNullAnswers, int labelWidth) {
		// populate the chart samples themselves, skipping zero values unless
		// null answers should be displayed
		ArrayList populatedSamples = new ArrayList();
		ArrayList populatedSampleLabels = new ArrayList();
		for (int sampleCount = 0; sampleCount < relativeFrequencies.length; sampleCount++) {
			// populate the default sample properties
			double sampleValue = relativeFrequencies[sampleCount];
			// Zero values are dropped unless null answers are shown; the comparison is against an
			// exact 0.0.
			if (!(displayNullAnswers || (sampleValue != 0.0))) {
				continue;
			}

			// Options are read by the same position as the frequencies, so the options array must
			// be at least as long.
			String label = options[sampleCount].getLabel();

			label = truncateLabel(label, labelWidth);

			// The sample keeps its position in the frequency array, not its position among the
			// kept samples, so skipped zeros leave gaps.
			populatedSamples.add(new DataPoint(sampleCount, sampleValue,
					label, label));
			populatedSampleLabels.add(label);
		}

		// populate the DataPoint array and the label array
		int size = populatedSamples.size();
		// The arrays are sized to the kept samples, so the chart never holds empty slots.
		DataPoint[] samples = new DataPoint[size];
		String[] sampleLabels = new String[size];
		for (int sampleCount = 0; sampleCount < size; sampleCount++) {
			samples[sampleCount] = (DataPoint) populatedSamples
					.get(sampleCount);
			// convert the label text for display in the chart
			sampleLabels[sampleCount] = HtmlEntities
					.unescapeMarkup(Util.convertFromISOtoCP1252((String) populatedSampleLabels
							.get(sampleCount)));
		}

		chart.setSampleCount(size);
		chart.setSamples(0, samples);
		chart.setSampleLabels(sampleLabels);
	}

	/**
	 * Populates the chart samples from absolute frequencies.
	 */
	private static void populateAbsoluteSamples(Chart chart,
			int[] absoluteFrequencies, ReportOption[] options,
			boolean displayNullAnswers, int labelWidth) {
		// populate the chart samples themselves, skipping zero values unless
		// null answers should be displayed
		ArrayList populatedSamples = new ArrayList();
		ArrayList populatedSampleLabels = new ArrayList();
		for (int sampleCount = 0; sampleCount < absoluteFrequencies.length; sampleCount++) {
			// populate the default sample properties
			int sampleValue = absoluteFrequencies[sampleCount];
			if (!(displayNullAnswers || (sampleValue != 0))) {
				continue;
			}

			String label = options[sampleCount].getLabel();
			label = truncateLabel(label, labelWidth);

			populatedSamples.add(new DataPoint(sampleCount, sampleValue,
					label, label));
			populatedSampleLabels.add(label);
		}

		// populate the DataPoint array and the label array
		int size = populatedSamples.size();
		DataPoint[] samples = new DataPoint[size];
		String[] sampleLabels = new String[size];
		for (int sampleCount = 0; sampleCount < size; sampleCount++) {
			samples[sampleCount] = (DataPoint) populatedSamples
					.get(sampleCount);
			// convert the label text for display in the chart
			sampleLabels[sampleCount] = HtmlEntities
					.unescapeMarkup(Util.convertFromISOtoCP1252((String) populatedSampleLabels
							.get(sampleCount)));
		}

		chart.setSampleCount(size);
		chart.setSamples(0, samples);
		chart.setSampleLabels(sampleLabels);
	}

	/**
	 * Populates the chart series and samples from a cross tabulation bean.
	 */
	private static void populateCrossTabSamples(Chart chart,
			ReportCrossTabBean crossTabBean, boolean percentage,
			boolean displayNullAnswers, String option, int labelWidth) {
		ReportCountBean[][] crossTabArray = crossTabBean.getCrossTabArray();
		ListItem[] horizontalOptions = crossTabBean.getColumnNames();
		ListItem[] verticalOptions = crossTabBean.getRowNames();
		int horizontalLabelCount = crossTabArray.length;
		// When null answers are shown, the last row and the last column of the array never become
		// a series or a sample. Row and column names are read by the same positions, so each must
		// be at least as long as the counts used.
		if (displayNullAnswers) {
			// omit the last entry
			horizontalLabelCount--;
		}
		String[] seriesLabels = new String[horizontalLabelCount];
		chart.setSeriesLabelsOn(true);
		chart.setSeriesCount(horizontalLabelCount);
		// copy each matrix into typed samples and set the labels of the chart
		for (int horizontal = 0; horizontal < horizontalLabelCount; horizontal++) {
			String horizontalLabel = horizontalOptions[horizontal]
					.getListItemName();
			// Everything up to and including the first occurrence of the prefix is removed. For
			// example, "Q1: Yes" with "Q1: " becomes "Yes".
			int prefixIndex = horizontalLabel.indexOf(option);
			if (prefixIndex != -1) {
				horizontalLabel = horizontalLabel.substring(prefixIndex
						+ option.length());
			}
			// Series labels are converted and unescaped before truncation. Sample labels below are
			// truncated first and converted afterwards.
			seriesLabels[horizontal] = truncateLabel(HtmlEntities
					.unescapeMarkup(Util
							.convertFromISOtoCP1252(horizontalLabel)), labelWidth);
			int verticalLabelCount = crossTabArray[horizontal].length;
			if (displayNullAnswers) {
				// omit the last entry
				verticalLabelCount--;
			}
			DataPoint[] samples = new DataPoint[verticalLabelCount];
			String[] verticalLabels = new String[verticalLabelCount];
			for (int vertical = 0; vertical < verticalLabelCount; vertical++) {
				String verticalLabel = verticalOptions[vertical]
						.getListItemName();
				prefixIndex = verticalLabel.indexOf(option);
				if (prefixIndex != -1) {
					verticalLabel = verticalLabel.substring(prefixIndex
							+ option.length());
				}
				verticalLabel = truncateLabel(verticalLabel, labelWidth);
				double sampleValue = 0d;
				// A missing count bean is charted as zero rather than skipped, so every series
				// keeps the same sample positions.
				ReportCountBean countBean = crossTabArray[horizontal][vertical];
				if (countBean != null) {
					if (percentage) {
						sampleValue = countBean.getRatio4();
					} else {
						sampleValue = countBean.getCount();
					}
				}
				samples[vertical] = new DataPoint(vertical, sampleValue,
						verticalLabel, verticalLabel);
				// The DataPoint keeps the truncated label unconverted; only the chart's label
				// array gets the converted text.
				verticalLabels[vertical] = HtmlEntities
						.unescapeMarkup(Util
								.convertFromISOtoCP1252(verticalLabel));
			}
			// set the newly populated samples
			chart.setSampleCount(verticalLabelCount);
			chart.setSamples(horizontal, samples);
			chart.setSampleLabels(verticalLabels);
		}

		chart.setSeriesLabels(seriesLabels);
	}

	/**
	 * Breaks a label longer than labelWidth between words, so that each part
	 * stays within labelWidth characters where possible.
	 * 
	 * @param labelWidth
	 *            the maximum length of a label part in characters
	 * @return the label, broken into parts if it was too long
	 */
	private static String truncateLabel(String label, int labelWidth) {
		// A null label becomes an empty string, so callers never receive null.
		if (label == null) {
			return "";
		}

		// remove all unwanted characters
		Matcher matcher = LABEL_PATTERN.matcher(label);
		// Characters are removed before the length check, so they never count toward the width.
		label = matcher.replaceAll("");

		// break it up if it is too long
		if (label.length() > labelWidth) {
			StringTokenizer tokens = new StringTokenizer(label.trim(),
					Strings.StringTable.lookup(385408));
			// add tokens one by one, starting a new part when one gets too long
			String newLabel = "";
			int labelLength = 0;
			if (tokens.hasMoreTokens()) {
				newLabel = ((String) tokens.nextElement()).trim();
				labelLength = newLabel.length();
			}
			while (tokens.hasMoreTokens()) {
				String word = ((String) tokens.nextElement()).trim();
				// the separator counts towards the length of the part
				if (labelLength + word.length() + 1 > labelWidth) {
					newLabel += Strings.StringTable.lookup(77960);
					labelLength = 0;
				} else {
					newLabel += Strings.StringTable.lookup(385408);
					labelLength++;
				}
				newLabel += word;
				labelLength += word.length();
			}
			label = newLabel;
		}

		return label;
	}

	/**
	 * Return the size of the label element if provided, or the default if not.
	 * 
	 * @return the size of the label element if provided, or the default if not.
	 */
	private static int getLabelWidth(ReportElement element, Chart chart) {
		int labelWidth = Utilities.toInt(element.getElementAttribute(Strings.StringTable.lookup(187715)),
				-1);

		// fix the length - if necessary
		if (labelWidth == 15) {
			labelWidth = 30;
		}

		return labelWidth;
	}

	/**
	 * Computes the bar size from the highest sample value and the image size.
	 */
	private static double computeBarSize(Chart chart, int type, int width,
			int height) {
		if (type == CHART_PIE) {
			return 0d;
		}

		int series = chart.getSeriesCount();
		double highestSample = 0d;

		// get the highest value
		double[] range = null;
		if (series == 1) {
			range = chart.getSampleValues(0);
			highestSample = Utilities.getMaxValue(range);
		} else {
			// Plain bars with several series compare the per-sample totals across series. Stacked
			// bars compare the largest single value of any series.
			if (type != CHART_BAR_STACKED) {
				// first add up the values of all series
				range = new double[chart.getSampleCount()];
				// The totals array is sized by the chart's current sample count, which is the
				// count set for the last series.
				for (int seriesNo = 0; seriesNo < series; seriesNo++) {
					for (int sampleNo = 0; sampleNo < chart.getSampleCount(); sampleNo++) {
						double[] seriesVals = chart.getSampleValues(seriesNo);
						range[sampleNo] += seriesVals[sampleNo];
					}
				}
				highestSample = Utilities.getMaxValue(range);
			} else {
				range = new double[series];
				for (int seriesCount = 0; seriesCount < series; seriesCount++) {
					range[seriesCount] = Utilities
							.getMaxValue(chart.getSampleValues(seriesCount));
				}
				highestSample = Utilities.getMaxValue(range);
			}
		}

		// determine height or width based on chart type
		if (type != CHART_BAR_SMALL) {
			// Only the small bar type sizes against the width; the other bar types use the height.
			width = height;
		}

		// get an appropriate base - based on the size of the image
		long base;
		if (width <= SCALE_THRESHOLD) {
			base = BASE_DIVISOR;
		} else {
			// Integer division makes the base grow by 2 for each full 100 above the threshold. For
			// example, 450 gives 5 + (250 / 100) * 2 = 9, 299 gives 5 and 300 gives 7.
			base = BASE_DIVISOR + ((width - SCALE_THRESHOLD) / 100) * 2;
		}

		// return the new ideal bar size
		return highestSample / base;
	}

	/**
	 * Height of bar chart.
	 */
	public static int calculateBarChartHeight(BarChart barChart) {
		String[] sampleLabels = barChart.getSampleLabels();
		FontMetrics fontMetrics = barChart.getFontMetrics(barChart
				.getFont(Strings.StringTable.lookup(385221)));
		int labelHeight = 0;
		for (int sampleCount = 0; sampleCount < sampleLabels.length; sampleCount++) {
			Dimension labelBounds = barChart.getLabelSize(
					sampleLabels[sampleCount], fontMetrics);
			labelHeight = Math.max(labelHeight, labelBounds.height);
		}
		// For example, 4 labels with the tallest 12 high give 4 * (12 + 6) + 35 = 107. No labels
		// give 35.
		return (sampleLabels.length * (labelHeight + LABEL_PADDING))
				+ BASE_PADDING;
	}
}
