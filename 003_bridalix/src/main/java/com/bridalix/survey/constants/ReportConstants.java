/*
 * Lists string keys as compile-time constants for report settings, report sections and their
 * titles, summary counts and dates, frequency-table columns, intervals and descriptive statistics.
 * The values are inlined into the classes that read them, so changing a string here means
 * recompiling those classes. The keys compare as exact, case-sensitive text.
 */
package com.bridalix.survey.constants;

public class ReportConstants {

	public final static String reportLanguageKey = "reportLanguage";
	public final static String reportTemplateKey = "reportTemplate";
	public final static String drilldownsEnabledKey = "drilldownsEnabled";
	/**
	 * The stored text is "showTOC" with capitals, so a lookup with "showToc" would miss it. Every
	 * other key in this class holds exactly its field name minus the Key suffix, for example
	 * varianceKey holds "variance".
	 */
	public final static String showTocKey = "showTOC";
	public final static String parentReportIdKey = "parentReportId";
	public final static String mainReportIdKey = "mainReportId";
	/**
	 * Each section key from executiveSummaryKey to conclusionKey has a matching ...TitleKey
	 * further down whose text is the same stem plus "Title", for example "introduction" and
	 * "introductionTitle".
	 */
	public final static String executiveSummaryKey = "executiveSummary";
	public final static String introductionKey = "introduction";
	public final static String preliminaryResearchReviewKey =
		"preliminaryResearchReview";
	public final static String methodOfResearchKey = "methodOfResearch";
	public final static String surveyResearchFindingsKey =
		"surveyResearchFindings";
	public final static String conclusionKey = "conclusion";
	public final static String printKey = "print";
	public final static String tableOfContentsKey = "tableOfContents";
	public final static String drilldownInfoKey = "drilldownInfo";
	public final static String reportInfoKey = "reportInfo";
	public final static String hideKey = "hide";
	public final static String showKey = "show";
	public final static String reportSummaryKey = "reportSummary";
	public final static String reportDateKey = "reportDate";
	public final static String startDateKey = "startDate";
	public final static String stopDateKey = "stopDate";
	public final static String storedRespondentsKey = "storedRespondents";
	public final static String completedRespondentsKey = "completedRespondents";
	public final static String inviteeCountKey = "inviteeCount";
	public final static String inviteeCountRespondedKey =
		"inviteeCountResponded";
	public final static String responseRateKey = "responseRate";
	public final static String conclusionTitleKey = "conclusionTitle";
	public final static String executiveSummaryTitleKey =
		"executiveSummaryTitle";
	public final static String introductionTitleKey = "introductionTitle";
	public final static String methodOfResearchTitleKey =
		"methodOfResearchTitle";
	public final static String preliminaryResearchReviewTitleKey =
		"preliminaryResearchReviewTitle";
	public final static String surveyResearchFindingsTitleKey =
		"surveyResearchFindingsTitle";
	public final static String questionTitleKey = "questionTitle";
	public final static String inTextElementTitleKey = "inTextElementTitle";
	public final static String numericCellElementTitleKey =
		"numericCellElementTitle";
	public final static String dropdownCellElementTitleKey =
		"dropdownCellElementTitle";
	public final static String checkboxCellElementTitleKey =
		"checkboxCellElementTitle";
	public final static String textInputCellElementTitleKey =
		"textInputCellElementTitle";
	public final static String rowKey = "row";
	public final static String columnKey = "column";
	public final static String noDataToReportKey = "noDataToReport";
	public final static String frequencyTableKey = "frequencyTable";
	public final static String ratingItemsKey = "ratingItems";
	public final static String numericItemsKey = "numericItems";
	public final static String dropdownItemsKey = "dropdownItems";
	public final static String multipleItemsKey = "multipleItems";
	public final static String checkboxItemsKey = "checkboxItems";
	public final static String checkboxCheckedKey = "checkboxChecked";
	public final static String checkboxNotCheckedKey = "checkboxNotChecked";
	public final static String weightKey = "weight";
	public final static String codeKey = "code";
	/**
	 * absoluteFrequency, relativeFrequency and adjustedFrequency each have a cumulative partner
	 * key. The relativeFrequencyByChoice, relativeFrequencyColumn and relativeFrequencyRow
	 * variants have no cumulative partner.
	 */
	public final static String absoluteFrequencyKey = "absoluteFrequency";
	public final static String cumulativeAbsoluteFrequencyKey =
		"cumulativeAbsoluteFrequency";
	public final static String relativeFrequencyKey = "relativeFrequency";
	public final static String relativeFrequencyByChoiceKey =
		"relativeFrequencyByChoice";
	public final static String cumulativeRelativeFrequencyKey =
		"cumulativeRelativeFrequency";
	public final static String adjustedFrequencyKey = "adjustedFrequency";
	public final static String cumulativeAdjustedFrequencyKey =
		"cumulativeAdjustedFrequency";
	public final static String relativeFrequencyColumnKey =
		"relativeFrequencyColumn";
	public final static String relativeFrequencyRowKey = "relativeFrequencyRow";
	public final static String notAnsweredKey = "notAnswered";
	public final static String totalAnsweredKey = "totalAnswered";
	public final static String sumKey = "sum";
	/**
	 * intervalInclusiveKey and intervalExclusiveKey, declared at the end of the class, belong with
	 * these interval keys by name.
	 */
	public final static String intervalUnderKey = "intervalUnder";
	public final static String intervalOverKey = "intervalOver";
	public final static String intervalBetweenKey = "intervalBetween";
	public final static String numberSequenceKey = "numberSequence";
	public final static String averageKey = "average";
	public final static String medianKey = "median";
	public final static String minimumKey = "minimum";
	public final static String maximumKey = "maximum";
	public final static String varianceKey = "variance";
	public final static String stdDeviationKey = "stdDeviation";
	/**
	 * Its text starts with the whole of textListTitleKey's text, so a prefix match on
	 * "textListTitle" would hit both keys.
	 */
	public final static String textListTitleKey = "textListTitle";
	public final static String textListTitleLastChoiceKey =
		"textListTitleLastChoice";
	public final static String intervalInclusiveKey = "intervalInclusive";
	public final static String intervalExclusiveKey = "intervalExclusive";

}
