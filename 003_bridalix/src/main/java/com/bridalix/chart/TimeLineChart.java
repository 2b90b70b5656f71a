/*
 * Keeps, per series, the times parsed from "time|value" pairs, while the values go to the chart as
 * sample values. The sample labels are rebuilt from the first series' times with the output format
 * whenever the pairs, the output format or the output locale change, unless automatic labels are
 * off. Times are parsed as they are given, so the input format and locale must be set before
 * setTimePlot, setLowerTime or setUpperTime; changing them later does not reparse stored times.
 */
package com.bridalix.chart;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A line chart over time: each series is given as "time|value" pairs, the times read with the input
 * time format and shown on the sample axis with the output format.
 */
public class TimeLineChart extends LineChart2 {

	private String inputFormat = "yyyy-MM-dd";
	private Locale inputLocale = Locale.getDefault();
	private String outputFormat = "yyyy-MM-dd";
	private Locale outputLocale = Locale.getDefault();
	private boolean autoTimeLabels = true;
	/**
	 * Milliseconds per series and sample, with Long.MIN_VALUE for a pair that did not read; a
	 * series never given keeps a null row.
	 */
	private long[][] times = new long[0][];

	public TimeLineChart() {
		super();
		chartType = "time_line";
	}

	public void setTimeFormatInput(String pattern) {
		inputFormat = pattern;
	}

	public void setTimeFormatInputLocale(String locale) {
		// The string is taken as a language code only.
		inputLocale = new Locale(locale);
	}

	public void setTimeFormatOut(String pattern) {
		outputFormat = pattern;
		updateTimeLabels();
	}

	public void setTimeFormatOutLocale(String locale) {
		outputLocale = new Locale(locale);
		updateTimeLabels();
	}

	/** Earliest time shown; the time is read with the input format, and one that does not read is ignored. */
	public void setLowerTime(String time) {
		try {
			// Kept as a Long millisecond value in the chart's settings.
			put("lowerTime", new Long(parseTime(time)));
		} catch (IllegalArgumentException e) {
			// The message goes to standard output and the earlier setting stays.
			System.out.println(e.getMessage());
		}
	}

	public void setUpperTime(String time) {
		try {
			put("upperTime", new Long(parseTime(time)));
		} catch (IllegalArgumentException e) {
			System.out.println(e.getMessage());
		}
	}

	/** Length of a sample step in milliseconds. */
	public void setTimeScale(double scale) {
		put("timeScale", new Double(scale));
	}

	public void setAutoTimeLabelsOn(boolean on) {
		autoTimeLabels = on;
		updateTimeLabels();
	}

	/** Sets the points of a series from "time|value" pairs; pairs that do not read are left out. */
	public void setTimePlot(int series, String[] pairs) {
		// A negative series or a null array changes nothing.
		if (series < 0 || pairs == null)
			return;
		if (series >= getSeriesCount())
			setSeriesCount(series + 1);
		// The sample count only grows, never shrinks.
		if (pairs.length > getSampleCount())
			setSampleCount(pairs.length);
		if (series >= times.length) {
			// Grows to series + 1 rows, keeping earlier rows; rows in between stay null.
			long[][] t = new long[series + 1][];
			System.arraycopy(times, 0, t, 0, times.length);
			times = t;
		}
		times[series] = new long[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			// With no bar, indexOf gives -1 and substring throws, which the catch turns into a
			// missing time.
			int bar = pairs[i].indexOf('|');
			try {
				times[series][i] = parseTime(pairs[i].substring(0, bar).trim());
				setSampleValue(series, i, Double.parseDouble(pairs[i].substring(bar + 1).trim()));
			} catch (RuntimeException e) {
				// A bad pair leaves its sample value as it was; its label becomes empty.
				times[series][i] = Long.MIN_VALUE;
			}
		}
		updateTimeLabels();
	}

	public void setTimeLabels(String[] labels) {
		// Switching automatic labels off keeps later format changes from overwriting these labels.
		autoTimeLabels = false;
		setSampleLabels(labels);
	}

	/** Labels the samples with the times of the first series, when automatic time labels are on. */
	private void updateTimeLabels() {
		// Labels come from the first series only; nothing happens until that series has been set.
		if (!autoTimeLabels || times.length == 0 || times[0] == null)
			return;
		SimpleDateFormat f = new SimpleDateFormat(outputFormat, outputLocale);
		String[] labels = new String[times[0].length];
		for (int i = 0; i < labels.length; i++)
			labels[i] = times[0][i] != Long.MIN_VALUE ? f.format(new Date(times[0][i])) : "";
		setSampleLabels(labels);
	}

	private long parseTime(String time) {
		try {
			// A new formatter is built for each call from the current input format and locale.
			return new SimpleDateFormat(inputFormat, inputLocale).parse(time).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid time: " + time);
		}
	}
}
