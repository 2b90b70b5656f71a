/*
 * Gathers string keys and default values for chart settings, plus bar and pie name prefixes and a
 * default name, all as public static final fields. Every field is a compile-time constant, so any
 * class that reads one has the value copied in when it is compiled and must be recompiled after a
 * value here changes.
 */
package com.bridalix.survey.constants;

public class ChartConstants {

	public final static String defaultName = "default";
	/**
	 * Each prefix is exactly two characters, a letter then an underscore, so a name built as
	 * prefix plus defaultName, such as "b_default", gives back "default" once the first two
	 * characters are dropped.
	 */
	public final static String barPrefix = "b_";
	public final static String piePrefix =  "p_";
	public final static int chartTypeTwo = 2;
	public final static String chartStyleTitleKey = "chartStyleTitle";
	public final static String colorsTitleKey = "colorsTitle";
	public final static String labelsAndFontTitleKey = "labelsAndFontTitle";
	/**
	 * Keys starting with com_ sit apart from the unprefixed keys. String keys compare exactly and
	 * case-sensitively, so each one must be used with precisely the spelling stored here.
	 */
	public final static String comChartHeightKey = "com_chartHeight";
	public final static String comChartWidthKey = "com_chartWidth";
	public final static String comLabelMaxLengthKey = "com_labelMaxLength";
	public final static String comShowRatioValuesKey = "com_showRatioValues";
	public final static String showSectionTextsKey = "show_section_texts";
	public final static String showAverageKey = "show_average";
	public final static String showAdjRelFreqKey = "show_adj_rel_freq";
	public final static String showCumAdjRelFreqKey = "show_cum_adj_rel_freq";
	public final static String collapseTextListsKey = "collapse_text_lists";
	/**
	 * The three Alt keys hold the same text as comChartHeightKey, comChartWidthKey and
	 * comLabelMaxLengthKey. Equal constant strings are interned, so each pair is even the same
	 * String instance and acts as one key in any lookup.
	 */
	public final static String comChartHeightKeyAlt =
		"com_chartHeight";
	public final static String comChartWidthKeyAlt =
		"com_chartWidth";
	public final static String comLabelMaxLengthKeyAlt =
		"com_labelMaxLength";
	public final static String threeDModeOnKey = "3DModeOn";
	public final static String threeDDepthKey = "3DDepth";
	public final static String barLabelsOnKey = "barLabelsOn";
	/**
	 * The stored text is all lower case, "barwidth", unlike the field name; a lookup with
	 * "barWidth" would not match it.
	 */
	public final static String barWidthKey = "barwidth";
	public final static String autoLabelSpacingOnKey = "autoLabelSpacingOn";
	public final static String barTypeKey = "barType";
	public final static String backgroundKey = "background";
	public final static String angleKey = "angle";
	public final static String depthKey = "depth";
	public final static String legendOnKey = "legendOn";
	public final static String legendFontKey = "legendFont";
	public final static String percentLabelsOnKey = "percentLabelsOn";
	/**
	 * The default chart is 620 wide and 200 high, a width-to-height ratio of 3.1 to 1.
	 */
	public final static int chartHeightDefault =
		200;
	public final static int chartWidthDefault =
		620;
	/**
	 * labelMaxLengthDefault and defaultThirty are separate constants that both hold 30, so
	 * changing one leaves the other at 30.
	 */
	public final static int labelMaxLengthDefault =
			30;
	public final static boolean showRatioValuesDefault =
		true;
	public final static int chartTypeTen = 10;
	public final static boolean defaultFlagTrue = true;
	/**
	 * The spec packs family, style and point size into one comma-separated string rather than
	 * naming a single font.
	 */
	public final static String defaultFontSpec = "Dialog, plain, 11";
	public final static double defaultHalfValue = 0.5;
	public final static String stackedStyle = "stacked";
	public final static String whiteColor = "white";
	public final static int defaultThirty = 30;
	public final static double defaultFactor = 0.4;
	public final static boolean defaultFlagTrueAlt = true;
	public final static String defaultPlainFontSpec = "Dialog, plane, 11";
	public final static boolean defaultFlagFalse = false;
	public final static String valueLinesOnKey = "valueLinesOn";
	public final static String valueLinesColorKey = "valueLinesColor";
	public final static String barOutlineOffKey = "barOutlineOff";
	public final static String barOutlineColorKey = "barOutlineColor";
	public final static String chartBackgroundKey = "chartBackground";
	public final static String chartForegroundKey = "chartForeground";
	public final static String multiColorOnKey = "multiColorOn";
	public final static String sampleColorsKey = "sampleColors";
	/**
	 * Holds the same text as sampleColorsKey, so the two fields name one and the same key.
	 */
	public final static String sampleColorsKeyAlt =
		"sampleColors";
	public final static String chartTitleKey = "chartTitle";
	public final static String titleFontKey = "titleFont";
	public final static String fontKey = "font";
	public final static String barLabelAngleKey = "barLabelAngle";
	public final static String barLabelFontKey = "barLabelFont";
	public final static String legendPositionKey = "legendPosition";
	public final static String valueLabelsOnKey = "valueLabelsOn";
	public final static String valueLabelAngleKey = "valueLabelAngle";
	public final static String sliceSeperatorOnKey = "sliceSeperatorOn";
	public final static String sliceSeperatorColorKey = "sliceSeperatorColor";
	public final static String valueLabelPrefixKey = "valueLabelPrefix";
	public final static String valueLabelPostfixKey = "valueLabelPostfix";
	public final static String rangeLabelsOffKey = "rangeLabelsOff";
	public final static String rangeKey = "range";
	public final static String rangeAxisLabelKey = "rangeAxisLabel";
	public final static String rangeAxisLabelAngleKey = "rangeAxisLabelAngle";
	public final static String rangeAxisLabelFontKey = "rangeAxisLabelFont";
	public final static String sampleAxisLabelKey = "sampleAxisLabel";
	public final static String sampleAxisLabelFontKey = "sampleAxisLabelFont";
	public final static String sampleAxisLabelAngleKey =
		"sampleAxisLabelAngle";
	public final static String sampleLabelsOnKey = "sampleLabelsOn";
	public final static String insideLabelFontKey = "insideLabelFont";
	public final static String insideLabelColorKey = "insideLabelColor";
	public final static String percentLabelStyleKey = "percentLabelStyle";
	public final static String sampleLabelStyleKey = "sampleLabelStyle";
	public final static String valueLabelStyleKey = "valueLabelStyle";
	public final static String foregroundKey = "foreground";
	public final static String barShapeKey = "barShape";
	/**
	 * alternateChartBackgroundKey and alternateChartBgKey hold different strings, so despite their
	 * similar field names they are two distinct keys.
	 */
	public final static String alternateChartBackgroundKey =
		"alternateChartBackground";
	public final static String alternateChartBgKey =
		"alternateChartBg";
}
