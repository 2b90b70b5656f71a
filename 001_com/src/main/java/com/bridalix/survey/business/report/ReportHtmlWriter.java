/*
 * Builds one HTML report file from a ReportDefinition by filling a FreeMarker data model (a
 * HashMap root) and processing a template loaded from the report's template directory. generate()
 * copies a resource file next to the output, writes chart images for every element into a sibling
 * directory, attaches plugin HTML to question beans, builds table-of-contents links, and then puts
 * labels, dates, counts and the element sequence into the model. The report's beans are shared
 * state: chart image paths, content references and plugin results are set on them as side effects
 * and read later by the template through the element sequence. The order of the put and write
 * steps inside generate() matters, because later steps read or change what earlier ones left on
 * those beans.
 */
package com.bridalix.survey.business.report;

import DataAccess.SurveyException;

import com.bridalix.chart.BarChart;
import com.bridalix.chart.Chart;
import com.bridalix.chart.PieChart;
import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.databean.ReportBean;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;
import com.bridalix.survey.business.report.databean.ReportDataBean;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;
import com.bridalix.survey.business.report.databean.ReportMatrixGroupBean;
import com.bridalix.survey.business.report.databean.ReportQuestionBean;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IReportElement;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.IntList2;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.SimpleSequence;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.awt.Image;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Generates an html version of the report.
 * 
 */
public class ReportHtmlWriter {
	/**
	 * Used only by putReportLinks, to record at debug level the exception it swallows.
	 */
	protected static Logger log = Logger.getLogger(Strings.StringTable.decode(0x5d939));
	private static final String LABEL_REPORT_DATE = "LabelReportDate";
	private static final String LABEL_START_DATE = "LabelStartDate";
	private static final String LABEL_STOP_DATE = "LabelStopDate";
	private static final String LABEL_TABLE_OF_CONTENTS = "LabelTableOfContents";
	private static final String LABEL_EXECUTIVE_SUMMARY = "LabelExecutiveSummary";
	private static final String LABEL_INTRODUCTION = "LabelIntroduction";
	private static final String LABEL_METHOD_OF_RESEARCH = "LabelMethodOfResearch";
	private static final String LABEL_PRELIMINARY_RESEARCH_REVIEW = "LabelPreliminaryResearchReview";
	private static final String LABEL_SURVEY_RESEARCH_FINDINGS = "LabelSurveyResearchFindings";
	private static final String LABEL_CONCLUSION = "LabelConclusion";
	private static final String LABEL_REPORT_INFO = "LabelReportInfo";
	private static final String LABEL_REPORT_SUMMARY = "LabelReportSummary";
	private static final String LABEL_STORED_RESPONDENTS = "LabelStoredRespondents";
	private static final String LABEL_COMPLETED_RESPONDENTS = "LabelCompletedRespondents";
	private static final String LABEL_INVITEE_COUNT = "LabelInviteeCount";
	private static final String LABEL_INVITEE_COUNT_RESPONDED = "LabelInviteeCountResponded";
	private static final String LABEL_RESPONSE_RATE = "LabelResponseRate";
	private static final String LABEL_FREQUENCY_TABLE_TITLE = "LabelFrequencyTableTitle";
	private static final String LABEL_SUM = "LabelSum";
	private static final String LABEL_RATING_ITEMS = "LabelRatingItems";
	private static final String LABEL_MULTIPLE_ITEMS = "LabelMultipleItems";
	private static final String LABEL_DROPDOWN_ITEMS = "LabelDropdownItems";
	private static final String LABEL_CHECKBOX_ITEMS = "LabelCheckboxItems";
	private static final String LABEL_NUMERIC_ITEMS = "LabelNumericItems";
	private static final String LABEL_TEXT_LIST_TITLE = "LabelTextListTitle";
	private static final String LABEL_TEXT_LIST_TITLE_LAST_CHOICE = "LabelTextListTitleLastChoice";
	private static final String LABEL_ABSOLUTE_FREQUENCY = "LabelAbsoluteFrequency";
	private static final String LABEL_CUMULATIVE_ABSOLUTE_FREQUENCY = "LabelCumulativeAbsoluteFrequency";
	private static final String LABEL_RELATIVE_FREQUENCY = "LabelRelativeFrequency";
	private static final String LABEL_RELATIVE_FREQUENCY_BY_CHOICE = "LabelRelativeFrequencyByChoice";
	private static final String LABEL_RELATIVE_FREQUENCY_COLUMN = "LabelRelativeFrequencyColumn";
	private static final String LABEL_RELATIVE_FREQUENCY_ROW = "LabelRelativeFrequencyRow";
	private static final String LABEL_CUMULATIVE_RELATIVE_FREQUENCY = "LabelCumulativeRelativeFrequency";
	private static final String LABEL_ADJUSTED_RELATIVE_FREQUENCY = "LabelAdjustedRelativeFrequency";
	private static final String LABEL_CUMULATIVE_ADJUSTED_RELATIVE_FREQUENCY = "LabelCumulativeAdjustedRelativeFrequency";
	private static final String LABEL_NOT_ANSWERED = "LabelNotAnswered";
	private static final String LABEL_AVERAGE = "LabelAverage";
	private static final String LABEL_MINIMUM = "LabelMinimum";
	private static final String LABEL_VARIANCE = "LabelVariance";
	private static final String LABEL_MAXIMUM = "LabelMaximum";
	private static final String LABEL_MEDIAN = "LabelMedian";
	private static final String LABEL_STD_DEVIATION = "LabelStdDeviation";
	private static final String LABEL_TOTAL_ANSWERED = "LabelTotalAnswered";
	private static final String LABEL_NUMBER_SEQUENCE = "LabelNumberSequence";
	private static final String LABEL_DRILLDOWN_INFO = "LabelDrilldownInfo";
	private static final String LABEL_NO_DATA_TO_REPORT = "LabelNoDataToReport";
	private static final String VALUE_REPORT_HEADER = "ValueReportHeader";
	private static final String VALUE_REPORT_FOOTER = "ValueReportFooter";
	private static final String VALUE_REPORT_PRINT = "ValueReportPrint";
	private static final String VALUE_REPORT_TITLE = "ValueReportTitle";
	private static final String VALUE_DESCRIPTION = "ValueDescription";
	private static final String VALUE_REPORT_DATE = "ValueReportDate";
	private static final String VALUE_START_DATE = "ValueStartDate";
	private static final String VALUE_STOP_DATE = "ValueStopDate";
	private static final String VALUE_EXECUTIVE_SUMMARY = "ValueExecutiveSummary";
	private static final String VALUE_INTRODUCTION = "ValueIntroduction";
	private static final String VALUE_METHOD_OF_RESEARCH = "ValueMethodOfResearch";
	private static final String VALUE_PRELIMINARY_RESEARCH_REVIEW = "ValuePreliminaryResearchReview";
	private static final String VALUE_SURVEY_RESEARCH_FINDINGS = "ValueSurveyResearchFindings";
	private static final String VALUE_CONCLUSION = "ValueConclusion";
	private static final String VALUE_STORED_RESPONDENTS = "ValueStoredRespondents";
	private static final String VALUE_COMPLETED_RESPONDENTS = "ValueCompletedRespondents";
	private static final String VALUE_INVITEE_COUNT = "ValueInviteeCount";
	private static final String VALUE_INVITEE_COUNT_RESPONDED = "ValueInviteeCountResponded";
	private static final String VALUE_RESPONSE_RATE = "ValueResponseRate";
	private static final String DRILLDOWN_LINK_SEQUENCE = "DrilldownLinkSequence";
	private static final String TOC_LINK_SEQUENCE = "TocLinkSequence";
	private static final String ELEMENT_SEQUENCE = "ElementSequence";
	private static final String PIE_CHART_IMAGE_PATH = "re_";
	private static final String PLUGIN_RESULT_PREFIX = "img_";
	private static final String BAR_BEHIND_SUFFIX = "_bar_behind.png";
	private static final String BAR_VERTICAL_SUFFIX = "_bar_vertical.png";
	private static final String BAR_HORIZONTAL_SUFFIX = "_bar_horizontal.png";
	private static final String PIE_SUFFIX = "_pie.png";
	/**
	 * Link names built by appendLink are cut to this many characters, with a suffix string
	 * appended.
	 */
	private static final int MAX_NAME_LENGTH = 95;
	/**
	 * Scale for the progress value in writeChartFiles: the progress is j * 99 / question count, so
	 * it stays below 99 while questions are processed.
	 */
	private static final int PERCENT = 99;
	private static final String pieChartFilePrefix = "re_";
	private static final String crossTabSuffix = "_crosstab_";
	private static final String questionSuffix = "_q_";
	private static final String essaySuffix = "_e_";
	private static final String cellSuffix = "_cell_";
	private static final String groupSuffix = "_group_";
	private static final String ratingItemSuffix = "_ritem_";
	private static final String space = " ";
	private static final String colon = ":";
	private static final String indent = "&nbsp;&nbsp;&nbsp;";
	private static final String slash = "/";
	private static final String filesSuffix = "_files";
	private static final String templateFileName = "template.ftl";
	private static final String stylesheetFileName = "report.css";
	private static final String defaultName = "default";
	private static final String dash = "-";
	private static final String underscore = "_";
	private static final String ellipsis = "...";
	/**
	 * Target HTML file; its parent directory also receives the copied resource file and the chart
	 * directory, whose name is derived from this file's name.
	 */
	private File outputFile;
	private ReportDefinition report;
	/**
	 * Passed to ReportLinkUrls.resolve when breadcrumb locations are rewritten.
	 */
	private int reportIndex;
	/**
	 * Bound to the template directory in the constructor; generate() loads its template from here.
	 */
	private Configuration templateConfig;
	/**
	 * Locale-specific formatter shared by formatPercent and formatNumber; each sets its maximum
	 * fraction digits before formatting, so the setting left behind is that of the last call.
	 */
	private NumberFormat numberFormat = null;
	/**
	 * Fraction digits used for the response rate in putInviteeSection.
	 */
	private int decimalDigits = 2;

	/**
	 * Sets up the formatter from the report locale and points FreeMarker at the directory chosen
	 * by resolveTemplateDir; an IOException from that setup is rethrown as a ReportException
	 * carrying the original message.
	 */
	public ReportHtmlWriter(ReportDefinition reportDefinition, File file, int index) throws Exceptions.ReportException {
		numberFormat = NumberFormat.getInstance(reportDefinition.getLocale());
		report = reportDefinition;
		outputFile = file;
		reportIndex = index;
		templateConfig = new Configuration();
		try {
			// FreeMarker rejects a path that is not an existing directory with an IOException;
			// resolveTemplateDir falls back to the default directory only when the track directory
			// is missing, so a missing default directory ends up in the catch below.
			templateConfig.setDirectoryForTemplateLoading(new File(resolveTemplateDir(reportDefinition)));
			templateConfig.setObjectWrapper(new DefaultObjectWrapper());
		} catch (IOException err) {
			throw new Exceptions.ReportException(Strings.StringTable.decode(0x61342) + err.getMessage());
		}
	}

	/**
	 * Generates a html display of the report.
	 */
	public void generate() throws Exceptions.ReportException {
		try {
			String templateName = Strings.StringTable.decode(0x61300);
			// Makes sure the output file exists before its parent directory is used for the
			// resource copy and the chart directory.
			FileManager.ensureFile(outputFile);

			// Copy the resource file from the template directory next to the report.
			File sourceFile = new File(resolveTemplateDir(report), Strings.StringTable.decode(0x612be));
			File targetFile = new File(outputFile.getParentFile(), Strings.StringTable.decode(0x612be));
			try {
				// Any failure here, not only an IOException, is wrapped so generation stops before
				// the template is loaded.
				FileManager.copyFile(sourceFile, targetFile);
			} catch (Exception err) {
				throw new Exceptions.ReportException(Strings.StringTable.decode(0x6130d) + err.getMessage());
			}

			Template tmpl = templateConfig.getTemplate(templateName);
			FileOutputStream fos = new FileOutputStream(outputFile);
			// The output is written in the application's configured character encoding, not the
			// platform default.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos, SystemGlobals.getCharacterEncoding()));
			HashMap root = new HashMap();

			ReportLabels labels = report.getLabels();
			// Exposes BeansWrapper static models so the template can call static Java methods
			// under this key.
			root.put(Strings.StringTable.decode(0x6133a), BeansWrapper.getDefaultInstance().getStaticModels());
			putReportInfo(root);
			// Chart writing must come before putLabels, which places the elements whose beans now
			// carry image paths into the model.
			writeChartFiles(root);
			attachPluginResults();
			// Links are collected while question texts are still unconverted; putLabels later
			// rewrites those texts to HTML, so swapping the two would feed HTML into the
			// plain-text link names, and a second generate() call would convert the texts again.
			collectLinks(labels, root);       // Collect links to the report sections
			putReportLinks(labels, root);
			putReportFolder(labels, root);
			putTitleSection(labels, root);
			putSubtitleSection(labels, root);
			putReportTitle(labels, root);
			putDataSection(labels, root);
			putResponseRateSection(labels, root);

			putFrequencySection(labels, root);
			putEssaySection(labels, root);
			putRatingSection(labels, root);
			putMultipleSection(labels, root);
			putLabels(labels, root);
			putCheckboxSection(labels, root);
			putNumericSection(labels, root);
			putTextListSection(labels, root);
			putLocation(labels, root);

			try {
				// The template reads only what the put steps above stored in root; a
				// TemplateException is wrapped like the copy failure.
				tmpl.process(root, out);
			} catch (TemplateException err) {
				throw new Exceptions.ReportException(Strings.StringTable.decode(0x6130d) + err.getMessage());
			}
			out.flush();
			out.close();
		} catch (IOException err) {
			throw new Exceptions.ReportException(Strings.StringTable.decode(0x61342) + err.getMessage());
		}
	}

	// |---------------------------------|
	// | Table of contents creation      |
	// |---------------------------------|

	/**
	 * Gathers links to the report sections.
	 */
	private void collectLinks(ReportLabels labels, HashMap node) {
		ArrayList links = new ArrayList();

		// Add links to important sections
		addLink(links, labels.getInfoSectionHeading(), labels.getInfoSectionHeading());
		// These links depend on the section text being non-empty, the same test the matching
		// put*Section methods use, so a link exists only when its section is put into the model.
		addLink(links, labels.getFrequencySectionText(), labels.getFrequencySectionHeading());
		addLink(links, labels.getEssaySectionText(), labels.getEssaySectionHeading());
		addLink(links, labels.getRatingSectionText(), labels.getRatingSectionHeading());
		addLink(links, labels.getMultipleSectionText(), labels.getMultipleSectionHeading());

		ArrayList elements = report.getElements();

		// Add links to the report elements and questions inside them
		for (int i = 0; i < elements.size(); i++) {
			ReportElement el = (ReportElement) elements.get(i);

			// Type 3 elements take the cross tab path: only question data 0 is read and its data
			// bean must be a ReportCrossTabBean, or the cast fails.
			if (el.getReportType(3)) {
				// Special handling for cross tab reports, which are handled in their own
				// little world.
				ReportQuestionData questionData = el.getReportQuestionData(0);
				ReportCrossTabBean bean = (ReportCrossTabBean) questionData.getDataBean();

				String location = Strings.StringTable.decode(0x612d6) + i + Strings.StringTable.decode(0x61294);

				// Trim too long question texts so that both fit in the link name
				String questionText = Utilities.toPlainText(questionData.getQuestionText());
				// Each of the two texts is cut to 42 characters plus a suffix so both fit into one
				// link name; appendLink then applies its own limit of 95 to the combined name.
				if (questionText.length() > 42) {
					questionText = questionText.substring(0, 42) + Strings.StringTable.decode(0x612d2);
				}

				String questionText2 = Utilities.toPlainText(questionData.getQuestionText2());
				if (questionText2.length() > 42) {
					questionText2 = questionText2.substring(0, 42) + Strings.StringTable.decode(0x612d2);
				}

				// Title joins both question titles and name joins both texts, each pair around the
				// same separator pieces.
				appendLink(links, bean, questionData.getQuestionTitle() + Strings.StringTable.decode(0x5e180) + Strings.StringTable.decode(0x5d972) + Strings.StringTable.decode(0x5e180)
						+ questionData.getQuestionTitle2() + Strings.StringTable.decode(0x5e15d),
						questionText + Strings.StringTable.decode(0x5e180) + Strings.StringTable.decode(0x5d972) + Strings.StringTable.decode(0x5e180) + questionText2, location);
			} else {
				IntList2 questionNumbers = el.getQuestionNumbers();

				// j is the position within the element, not a value read from questionNumbers, and
				// it is used both to fetch the question data and to build the location.
				for (int j = 0; j < questionNumbers.size(); j++) {
					ReportQuestionData questionData = el.getReportQuestionData(j);
					ReportBean bean = questionData.getDataBean();
					String location = Strings.StringTable.decode(0x612d6) + i + Strings.StringTable.decode(0x6129f) + j;
					appendLink(links, bean, questionData.getQuestionTitle() + Strings.StringTable.decode(0x5e15d), Strings.StringTable.decode(0x5e180) + questionData.getQuestionText(), location);

					// Get text answers
					ReportBean[] essayBeans = questionData.getEssayBeans();
					for (int k = 0; k < essayBeans.length; k++) {
						// An essay bean gets a link only when it is present and either essay
						// comments are on for the element or its data type is not 3.
						if (essayBeans[k] != null && (el.isEssayTextCommentsOn() || essayBeans[k].getDataType() != 3)) {
							location = Strings.StringTable.decode(0x612d6) + i + Strings.StringTable.decode(0x6129f) + j + Strings.StringTable.decode(0x612a3) + k;

							// The items label wins when set; otherwise the element title names the
							// link. The same fallback is used for cells, groups and rating items
							// below.
							String elementTitle = essayBeans[k].getItemsLabel();
							if (elementTitle == null) {
								elementTitle = essayBeans[k].getElementTitle();
							}
							appendLink(links, essayBeans[k], Strings.StringTable.decode(0x612dd), elementTitle, location);
						}
					}

					// Get dynamic ratings and their items
					if (bean instanceof ReportMatrixBean) {
						ReportMatrixBean matrixBean = (ReportMatrixBean) bean;

						// If someone has actually answered to any rating question in this dynamic rating table
						if (matrixBean.getTotalRespondentCountQuestion() != 0) {
							// Collect cell indexes
							ReportBean[][] cellReportBeans = matrixBean.getCellReportBeans();

							// Walks columns first, then rows, so links are ordered column by
							// column; the length check avoids reading row 0 of an empty matrix,
							// and every row is expected to have at least as many columns as row 0.
							for (int columnNumber = 0; cellReportBeans.length > 0 && columnNumber < cellReportBeans[0].length; columnNumber++) {
								for (int rowNumber = 0; rowNumber < cellReportBeans.length; rowNumber++) {
									if (cellReportBeans[rowNumber][columnNumber] != null) {
										location = Strings.StringTable.decode(0x612d6) + i + Strings.StringTable.decode(0x6129f) + j + Strings.StringTable.decode(0x612a7) + rowNumber
												+ Strings.StringTable.decode(0x5f250) + columnNumber;

										String elementTitle = cellReportBeans[rowNumber][columnNumber].getItemsLabel();
										if (elementTitle == null) {
											elementTitle = cellReportBeans[rowNumber][columnNumber].getElementTitle();
										}
										appendLink(links, cellReportBeans[rowNumber][columnNumber], Strings.StringTable.decode(0x612dd), elementTitle, location);
									}
								}
							}

							// Collect group indexes for the items (list only the group if statistical details option is not on)
							ArrayList groupBeans = matrixBean.getGroupBeans();
							for (int k = 0; k < groupBeans.size(); k++) {
								ReportMatrixGroupBean matrixGroupBean = (ReportMatrixGroupBean) groupBeans.get(k);
								// Uses the same test as writeChartFiles: with statistical details
								// off, or for a group whose data type is not 1, the group gets one
								// link; otherwise each rating item gets its own link, with both
								// element titles in the name.
								if (!el.isStatisticalDetailsOn() || matrixGroupBean.getDataType() != 1) {
									location = Strings.StringTable.decode(0x612d6) + i + Strings.StringTable.decode(0x6129f) + j + Strings.StringTable.decode(0x612ae) + k;
									String elementTitle = matrixGroupBean.getItemsLabel();
									if (elementTitle == null) {
										elementTitle = matrixGroupBean.getElementTitle();
									}
									appendLink(links, matrixGroupBean, Strings.StringTable.decode(0x612dd), elementTitle, location);
								} else {
									// Process each item separately for a rating type group
									ArrayList ratingBeans = matrixGroupBean.getRatingBeans();
									for (int l = 0; l < ratingBeans.size(); l++) {
										ReportRatingBean ratingBean = (ReportRatingBean) ratingBeans.get(l);

										location = Strings.StringTable.decode(0x612d6) + i + Strings.StringTable.decode(0x6129f) + j + Strings.StringTable.decode(0x612ae) + k
												+ Strings.StringTable.decode(0x612b6) + l;

										String elementTitle = ratingBean.getItemsLabel();
										if (elementTitle == null) {
											elementTitle = ratingBean.getElementTitle();
										}
										appendLink(links, ratingBean, Strings.StringTable.decode(0x612dd),
												elementTitle + Strings.StringTable.decode(0x5e15d) + Strings.StringTable.decode(0x5e180) + ratingBean.getElementTitle2(), location);
									}
								}
							}
						}
					}
				}
			}
		}

		// The checkbox link depends on the heading rather than a section text, matching
		// putCheckboxSection.
		if (!Utilities.isNullOrEmpty(labels.getCheckboxSectionHeading())) {
			addLink(links, labels.getCheckboxSectionHeading(), labels.getCheckboxSectionHeading());
		}
		addLink(links, labels.getNumericSectionText(), labels.getNumericSectionHeading());
		addLink(links, labels.getTextListSectionText(), labels.getTextListSectionHeading());

		node.put(Strings.StringTable.decode(0x612f0), links);
	}

	/**
	 * Adds a section link only when s is non-empty; the label is used as both title and location,
	 * so the anchor for a section is its heading, and the name stays empty.
	 */
	private void addLink(ArrayList links, String s, String label) {
		if (!Utilities.isNullOrEmpty(s)) {
			LinkBean bean = new LinkBean();
			bean.setTitle(label);
			bean.setName("");
			bean.setLocation(label);
			links.add(bean);
		}
	}

	/**
	 * Converts the name to plain text and cuts it, e.g. a 120-character name becomes its first 95
	 * characters plus the suffix. The location is also written into the bean, which is how the
	 * template finds the anchor for the link.
	 */
	private void appendLink(ArrayList links, ReportBean bean, String title, String name, String location) {
		name = Utilities.toPlainText(name);
		if (name.length() > MAX_NAME_LENGTH) {
			name = name.substring(0, MAX_NAME_LENGTH) + Strings.StringTable.decode(0x612d2);
		}

		LinkBean link = new LinkBean();
		link.setTitle(title);
		link.setName(name);
		link.setLocation(location);
		links.add(link);
		bean.setContentReference(location);
	}

	// |---------------------------------------------|
	// | Report chart images files                   |
	// |---------------------------------------------|

	/**
	 * Puts the path of the resource file copied next to the report.
	 */
	private void putReportInfo(HashMap root) {
		StringBuffer sb = new StringBuffer();
		sb.append(Strings.StringTable.decode(0xcfa));
		sb.append(Strings.StringTable.decode(0x5d972)).append(report.getSurveyId());
		sb.append(Strings.StringTable.decode(0x5d972)).append(report.getReportId());
		sb.append(Strings.StringTable.decode(0x5d972)).append(Strings.StringTable.decode(0x14f1c));
		sb.append(Strings.StringTable.decode(0x5d972)).append(Strings.StringTable.decode(0x612be));
		root.put(Strings.StringTable.decode(0x612c9), sb.toString());
	}

	/**
	 * Writes the chart images of all report elements into a directory next to the report file.
	 * The directory name is derived from the report file name.
	 */
	private void writeChartFiles(HashMap root) throws IOException {
		String chartDirName = outputFile.getName().replaceAll(Strings.StringTable.decode(0x5e180), Strings.StringTable.decode(0x5f250)) + Strings.StringTable.decode(0x61285);
		
		File chartsDir = new File(outputFile.getParentFile(), chartDirName);
		StringBuffer sb = new StringBuffer();
		sb.append(Strings.StringTable.decode(0xcfa));
		sb.append(Strings.StringTable.decode(0x5d972)).append(report.getSurveyId());
		sb.append(Strings.StringTable.decode(0x5d972)).append(report.getReportId());
		sb.append(Strings.StringTable.decode(0x5d972)).append(Strings.StringTable.decode(0x14f1c));
		sb.append(Strings.StringTable.decode(0x5d972)).append(chartDirName);
		sb.append(Strings.StringTable.decode(0x5d972));

		// The directory must exist before writeChart opens its output streams.
		FileManager.ensureDirectory(chartsDir);

		ArrayList elements = report.getElements();
		for (int i = 0; i < elements.size(); i++) {
			ReportElement el = (ReportElement) elements.get(i);

			// Cross tab elements write charts from their single ReportCrossTabBean and skip the
			// progress update further down.
			if (el.getReportType(3)) {
				// Special handling for cross tab reports, which are taken care of in their own
				// little world.
				ReportQuestionData questionData = el.getReportQuestionData(0);
				ReportCrossTabBean bean = (ReportCrossTabBean) questionData.getDataBean();
				writeCrossTabCharts(el, bean, chartsDir, sb, Strings.StringTable.decode(0x6128c) + i + Strings.StringTable.decode(0x61294));
			} else {
				IntList2 questionNumbers = el.getQuestionNumbers();
				for (int j = 0; j < questionNumbers.size(); j++) {
					ReportQuestionData questionData = el.getReportQuestionData(j);
					ReportBean bean = questionData.getDataBean();
					String location;

					// Collect text answers
					ReportBean[] essayBeans = questionData.getEssayBeans();
					for (int k = 0; k < essayBeans.length; k++) {
						// Essay charts are written for every question bean found, whatever the
						// essay comments setting that collectLinks checks.
						if (essayBeans[k] != null && essayBeans[k] instanceof ReportQuestionBean) {
							location = Strings.StringTable.decode(0x6128c) + i + Strings.StringTable.decode(0x6129f) + j + Strings.StringTable.decode(0x612a3) + k;
							writeQuestionCharts(el, (ReportQuestionBean) essayBeans[k], chartsDir, sb, location, el.getShowNonSelectedOptions());
						}
					}

					// Charts of the question, or of the cells and groups of a matrix
					if (bean instanceof ReportQuestionBean) {
						ReportQuestionBean questionBean = (ReportQuestionBean) bean;
						// Questions with no respondents get no chart files and no image paths.
						if (questionBean.getTotalRespondentCountQuestion() > 0) {
							location = Strings.StringTable.decode(0x6128c) + i + Strings.StringTable.decode(0x6129f) + j;
							writeQuestionCharts(el, (ReportQuestionBean) bean, chartsDir, sb, location, el.getShowNonSelectedOptions());
						}
					} else if (bean instanceof ReportMatrixBean) {
						ReportMatrixBean matrixBean = (ReportMatrixBean) bean;
						ReportBean[][] cellReportBeans = matrixBean.getCellReportBeans();

						// Same column-first walk as in collectLinks, with the same
						// rectangular-matrix expectation; only cells holding question beans get
						// charts.
						for (int columnNumber = 0; cellReportBeans.length > 0 && columnNumber < cellReportBeans[0].length; columnNumber++) {
							for (int rowNumber = 0; rowNumber < cellReportBeans.length; rowNumber++) {
								if (cellReportBeans[rowNumber][columnNumber] != null && cellReportBeans[rowNumber][columnNumber] instanceof ReportQuestionBean) {
									location = Strings.StringTable.decode(0x6128c) + i + Strings.StringTable.decode(0x6129f) + j + Strings.StringTable.decode(0x612a7) + rowNumber
														+ Strings.StringTable.decode(0x5f250) + columnNumber;
									writeQuestionCharts(el, (ReportQuestionBean) cellReportBeans[rowNumber][columnNumber], chartsDir, sb, location,
																	el.getShowNonSelectedOptions());
								}
							}
						}

						// Collect all the items in dynamic rating groups if statistical details option is on.
						ArrayList groupBeans = ((ReportMatrixBean) bean).getGroupBeans();
						for (int k = 0; k < groupBeans.size(); k++) {
							ReportMatrixGroupBean matrixGroupBean = (ReportMatrixGroupBean) groupBeans.get(k);

							// Matches the link test in collectLinks: the group is charted as a
							// cross tab from its matrix table bean, or each rating item is charted
							// as its own question with non-selected options always shown.
							if (!el.isStatisticalDetailsOn() || matrixGroupBean.getDataType() != 1) {
								writeCrossTabCharts(el, matrixGroupBean.getMatrixTableBean(), chartsDir, sb,
										Strings.StringTable.decode(0x6128c) + i + Strings.StringTable.decode(0x6129f) + j + Strings.StringTable.decode(0x612ae) + k);
							} else {
								// Process each item separately as their own questions
								ArrayList ratingBeans = matrixGroupBean.getRatingBeans();
								for (int l = 0; l < ratingBeans.size(); l++) {
									ReportRatingBean ratingBean = (ReportRatingBean) ratingBeans.get(l);
									writeQuestionCharts(el, ratingBean, chartsDir, sb,
											Strings.StringTable.decode(0x6128c) + i + Strings.StringTable.decode(0x6129f) + j + Strings.StringTable.decode(0x612ae) + k
													+ Strings.StringTable.decode(0x612b6) + l,
											true);
								}
							}
						}
					}
					// Progress is recorded after each question's charts, from 0 for the first
					// question. For 4 questions the values are 0, 24.75, 49.5 and 74.25, and the
					// count starts again for each element.
					double reportProgress = (double) (j * PERCENT) / questionNumbers.size();
					report.setProgress(1, reportProgress);
				}
			}
		}
	}

	/**
	 * Writes up to four charts for one cross tab bean, one per report type that is set on the
	 * element, and stores each file's path on the bean; the size comes from two element
	 * attributes, with 150 and 100 passed to Utilities.toInt as the fallback values.
	 */
	private void writeCrossTabCharts(ReportElement el, ReportCrossTabBean bean, File chartsDir, StringBuffer htmlRelativePath, String filename)
			throws FileNotFoundException, IOException {
		PieChart pieChart = null;
		BarChart barChart = null;
		String chartFilePath = null;

		int width = Utilities.toInt(el.getElementAttribute(Strings.StringTable.decode(0x2dd30)), 150);
		int height = Utilities.toInt(el.getElementAttribute(Strings.StringTable.decode(0x2dd1c)), 100);

		// Type 10 yields the image stored as the pie chart path.
		if (el.getReportType(10)) {
			pieChart = ReportChartBuilder.createCrossTabPieChart(report, el, bean, true, Strings.StringTable.decode(0x61271));
			chartFilePath = filename + Strings.StringTable.decode(0x5e73d);
			writeChart(pieChart, width, height, chartsDir, chartFilePath);
			bean.setPieChartImagePath(htmlRelativePath.toString() + chartFilePath);
		}

		if (el.getReportType(8)) {
			barChart = ReportChartBuilder.createCrossTabBarChart(report, el, bean, 3, true, Strings.StringTable.decode(0x61271));
			// The horizontal bar chart may grow taller than the configured height, up to what
			// ReportChartBuilder computes for the chart, but never shorter; the other charts use
			// the configured height.
			int optimalHeight = Math.max(height, ReportChartBuilder.getOptimalHeight(barChart));
			chartFilePath = filename + Strings.StringTable.decode(0x5e746);
			writeChart(barChart, width, optimalHeight, chartsDir, chartFilePath);
			bean.setHorizontalBarChartImagePath(htmlRelativePath.toString() + chartFilePath);
		}

		if (el.getReportType(9)) {
			barChart = ReportChartBuilder.createCrossTabBarChart(report, el, bean, 2, true, Strings.StringTable.decode(0x61271));
			chartFilePath = filename + Strings.StringTable.decode(0x5e75a);
			writeChart(barChart, width, height, chartsDir, chartFilePath);
			bean.setVerticalBarChartImagePath(htmlRelativePath.toString() + chartFilePath);
		}

		// Type 12 is handled only for cross tabs; writeQuestionCharts has no equivalent branch.
		if (el.getReportType(12)) {
			barChart = ReportChartBuilder.createCrossTabBarChart(report, el, bean, 4, true, Strings.StringTable.decode(0x61271));
			chartFilePath = filename + Strings.StringTable.decode(0x61275);
			writeChart(barChart, width, height, chartsDir, chartFilePath);
			bean.setBehindBarChartImagePath(htmlRelativePath.toString() + chartFilePath);
		}
	}

	/**
	 * Same pattern as writeCrossTabCharts for a single question bean, minus the type 12 chart;
	 * showNonSelectedOptions is passed to the chart builder, and callers pass the element setting
	 * or true for rating items.
	 */
	private void writeQuestionCharts(ReportElement el, ReportQuestionBean bean, File chartsDir, StringBuffer htmlRelativePath, String filename,
	                                 boolean showNonSelectedOptions) throws FileNotFoundException, IOException {
		PieChart pieChart = null;
		BarChart barChart = null;
		String chartFilePath = null;

		int width = Utilities.toInt(el.getElementAttribute(Strings.StringTable.decode(0x2dd30)), 150);
		int height = Utilities.toInt(el.getElementAttribute(Strings.StringTable.decode(0x2dd1c)), 100);

		if (el.getReportType(10)) {
			pieChart = ReportChartBuilder.createPieChart(report, el, bean, showNonSelectedOptions);
			chartFilePath = filename + Strings.StringTable.decode(0x5e73d);
			writeChart(pieChart, width, height, chartsDir, chartFilePath);
			bean.setPieChartImagePath(htmlRelativePath.toString() + chartFilePath);
		}

		if (el.getReportType(8)) {
			barChart = ReportChartBuilder.createBarChart(report, el, bean, 3, showNonSelectedOptions);
			int optimalHeight = Math.max(height, ReportChartBuilder.getOptimalHeight(barChart));
			chartFilePath = filename + Strings.StringTable.decode(0x5e746);
			writeChart(barChart, width, optimalHeight, chartsDir, chartFilePath);
			bean.setHorizontalBarChartImagePath(htmlRelativePath.toString() + chartFilePath);
		}

		if (el.getReportType(9)) {
			barChart = ReportChartBuilder.createBarChart(report, el, bean, 2, showNonSelectedOptions);
			chartFilePath = filename + Strings.StringTable.decode(0x5e75a);
			writeChart(barChart, width, height, chartsDir, chartFilePath);
			bean.setVerticalBarChartImagePath(htmlRelativePath.toString() + chartFilePath);
		}
	}

	/**
	 * Renders the chart at the given size and writes it to the chart directory under
	 * chartFilePath; FileOutputStream replaces an existing file of the same name.
	 */
	private void writeChart(Chart aChart, int width, int height, File chartsDir, String chartFilePath) throws FileNotFoundException, IOException {
		Image aImage = aChart.getImage(width, height);
		String fileName = chartsDir.getPath() + Strings.StringTable.decode(0x5d972) + chartFilePath;
		FileOutputStream os = new FileOutputStream(fileName);
		new Strings.ChartImageEncoder(2).encode(aImage, os);
		os.flush();
		os.close();
	}

	// |---------------------------------------------|
	// | Putting report fields to freemarker context |
	// |---------------------------------------------|

	/**
	 * Puts the breadcrumb links of the report into the model.
	 */
	private void putReportLinks(ReportLabels labels, HashMap node) {
		try {
			LinkBean[] original_breadcrumb_links = ReportManager.getBreadcrumbs(report);
			int number_of_breadcrumbs = original_breadcrumb_links.length;

			// With no breadcrumbs neither the heading key nor the links key is put, which the
			// template has to cope with.
			if (original_breadcrumb_links == null || number_of_breadcrumbs == 0) {
				return;
			}
			node.put(Strings.StringTable.decode(0x5dee8), labels.getBreadcrumbHeading());
			ArrayList breadcrumb_links = new ArrayList();

			for (int i = 0; i < number_of_breadcrumbs; i++) {
				LinkBean link = original_breadcrumb_links[i];

				String location = link.getLocation();
				if (location != null) {
					link.setLocation(ReportLinkUrls.resolve(location, reportIndex));
				}
				breadcrumb_links.add(link);
			}
			node.put(Strings.StringTable.decode(0x5defb), breadcrumb_links);

		} catch (Exception e) {
			log.debug(Strings.StringTable.decode(0x5df11) + Utilities.getStackTraceAsString(e));
			return;
		}
	}

	public void putReportFolder(ReportLabels labels, HashMap node) {
		node.put(Strings.StringTable.decode(0x5ded6), report.getReportFolder());
	}

	public void putTitleSection(ReportLabels labels, HashMap node) {
		node.put(Strings.StringTable.decode(0x5dec5), labels.getTitle());
	}

	public void putSubtitleSection(ReportLabels labels, HashMap node) {
		node.put(Strings.StringTable.decode(0x5deb4), report.getSubtitle());
	}

	public void putReportTitle(ReportLabels labels, HashMap node) {
		node.put(Strings.StringTable.decode(0x5dea3), report.getReportTitle());
	}

	/**
	 * Puts the info heading, then the dates, respondent counts and invitee figures.
	 */
	public void putDataSection(ReportLabels labels, HashMap node) throws Exceptions.ReportException {
		node.put(Strings.StringTable.decode(0x5de93), labels.getInfoSectionHeading());
		putDateSection(labels, node);
		putRespondentSection(labels, node);
		putInviteeSection(labels, node);
	}

	/**
	 * Formats the generation time and the survey start and stop times with one formatter for the
	 * report locale and time zone. A time of 0 or less keeps the placeholder string. A survey
	 * lookup failure is rethrown and aborts generate().
	 */
	public void putDateSection(ReportLabels labels, HashMap node) throws Exceptions.ReportException {
		long currentTime = com.bridalix.survey.util.Clock.currentTime();
		String currentTimeString = Strings.StringTable.decode(0x5de13);

		TimeZone tz = report.getTimeZone();
		SimpleDateFormat sdf = Utilities.getDateFormat(report.getLocale(), tz, 0, 0);

		if (currentTime > 0) {
			currentTimeString = sdf.format(new Date(currentTime));
		}

		node.put(Strings.StringTable.decode(0x5de15), labels.getReportDateLabel());
		node.put(Strings.StringTable.decode(0x5de25), currentTimeString);
		long startTime = 0;
		long endTime = 0;
		try {
			long surveyId = report.getSurveyId();
			Survey surveyTable = SurveyService.getSurvey(SystemGlobals.getDatabase(), surveyId);
			startTime = surveyTable.getStartTime();
			endTime = surveyTable.getStopTime();
		} catch (SurveyException err) {
			throw new Exceptions.ReportException(Strings.StringTable.decode(0x5de35) + err.getMessage());
		}

		String startTimeString = Strings.StringTable.decode(0x5de13);
		if (startTime > 0) {
			startTimeString = sdf.format(new Date(startTime));
		}
		String endTimeString = Strings.StringTable.decode(0x5de13);
		if (endTime > 0) {
			endTimeString = sdf.format(new Date(endTime));
		}

		node.put(Strings.StringTable.decode(0x5de59), labels.getStartDateLabel());
		node.put(Strings.StringTable.decode(0x5de68), startTimeString);
		node.put(Strings.StringTable.decode(0x5de77), labels.getStopDateLabel());
		node.put(Strings.StringTable.decode(0x5de85), endTimeString);
	}

	/**
	 * The total respondent label and value are put only when the report shows totals; the
	 * completed count is always put. Counts go in as strings, so the template receives text, not
	 * numbers.
	 */
	public void putRespondentSection(ReportLabels labels, HashMap node) {
		ReportDataBean dataSummary = report.getDataSummary();

		if (report.isTotalRespondentsShown()) {
			node.put(Strings.StringTable.decode(0x5ddb1), labels.getTotalRespondentsLabel());
			node.put(Strings.StringTable.decode(0x5ddc8), "" + dataSummary.getTotalRespondentCount());
		}
		node.put(Strings.StringTable.decode(0x5dddf), labels.getCompletedRespondentsLabel());
		node.put(Strings.StringTable.decode(0x5ddf9), "" + dataSummary.getCompletedRespondentCount());
	}

	public void putInviteeSection(ReportLabels labels, HashMap node) {
		ReportDataBean dataSummary = report.getDataSummary();

		// Invitee figures appear only when at least one invitee exists, so a survey without
		// invitations omits all six keys.
		if (dataSummary.getInviteeCount() > 0) {
			node.put(Strings.StringTable.decode(0x5dd33), labels.getInviteeCountLabel());
			node.put(Strings.StringTable.decode(0x5dd45), "" + dataSummary.getInviteeCount());
			node.put(Strings.StringTable.decode(0x5dd57), labels.getInviteeCountRespondedLabel());
			node.put(Strings.StringTable.decode(0x5dd72), "" + dataSummary.getInviteeCountResponded());
			node.put(Strings.StringTable.decode(0x5dd8d), labels.getResponseRateLabel());
			// The rate is formatted as given, not multiplied by 100, since the formatter is a
			// plain number instance; e.g. 45.678 becomes 45.68 in an English locale.
			node.put(Strings.StringTable.decode(0x5dd9f), formatPercent(dataSummary.getResponseRate(), decimalDigits));
		}
	}

	public void putResponseRateSection(ReportLabels labels, HashMap node) {
		node.put(Strings.StringTable.decode(0x5dd1e), labels.getResponseRateSectionHeading());
	}

	public void putFrequencySection(ReportLabels labels, HashMap node) {
		if (!Utilities.isNullOrEmpty(labels.getFrequencySectionText())) {
			node.put(Strings.StringTable.decode(0x5dcf2), labels.getFrequencySectionHeading());
			node.put(Strings.StringTable.decode(0x5dd08), labels.getFrequencySectionText());
		}
	}

	public void putEssaySection(ReportLabels labels, HashMap node) {
		if (!Utilities.isNullOrEmpty(labels.getEssaySectionText())) {
			node.put(Strings.StringTable.decode(0x5dcce), labels.getEssaySectionHeading());
			node.put(Strings.StringTable.decode(0x5dce0), labels.getEssaySectionText());
		}
	}

	public void putRatingSection(ReportLabels labels, HashMap node) {
		if (!Utilities.isNullOrEmpty(labels.getRatingSectionText())) {
			node.put(Strings.StringTable.decode(0x5dc90), labels.getRatingSectionHeading());
			node.put(Strings.StringTable.decode(0x5dcaf), labels.getRatingSectionText());
		}
	}

	public void putMultipleSection(ReportLabels labels, HashMap node) {
		if (!Utilities.isNullOrEmpty(labels.getMultipleSectionText())) {
			node.put(Strings.StringTable.decode(0x5dc64), labels.getMultipleSectionHeading());
			node.put(Strings.StringTable.decode(0x5dc7a), labels.getMultipleSectionText());
		}
	}

	/**
	 * Puts the 28 table labels, then the elements as one FreeMarker sequence. Before adding each
	 * element, its question texts are rewritten to HTML in place on the shared ReportQuestionData,
	 * which is why this step runs after collectLinks.
	 */
	public void putLabels(ReportLabels labels, HashMap root) {
		root.put(Strings.StringTable.decode(0x5d9f9), labels.getTableLabel1());
		root.put(Strings.StringTable.decode(0x5da12), labels.getTableLabel2());
		root.put(Strings.StringTable.decode(0x5da1b), labels.getTableLabel3());
		root.put(Strings.StringTable.decode(0x5da2c), labels.getTableLabel4());
		root.put(Strings.StringTable.decode(0x5da3f), labels.getTableLabel5());
		root.put(Strings.StringTable.decode(0x5da52), labels.getTableLabel6());
		root.put(Strings.StringTable.decode(0x5da65), labels.getTableLabel7());
		root.put(Strings.StringTable.decode(0x5da77), labels.getTableLabel8());
		root.put(Strings.StringTable.decode(0x5da8e), labels.getTableLabel9());
		root.put(Strings.StringTable.decode(0x5daaf), labels.getTableLabel10());
		root.put(Strings.StringTable.decode(0x5dac6), labels.getTableLabel11());
		root.put(Strings.StringTable.decode(0x5dae5), labels.getTableLabel12());
		root.put(Strings.StringTable.decode(0x5db02), labels.getTableLabel13());
		root.put(Strings.StringTable.decode(0x5db1c), labels.getTableLabel14());
		root.put(Strings.StringTable.decode(0x5db3d), labels.getTableLabel15());
		root.put(Strings.StringTable.decode(0x5db5c), labels.getTableLabel16());
		root.put(Strings.StringTable.decode(0x5db85), labels.getTableLabel17());
		root.put(Strings.StringTable.decode(0x5db96), labels.getTableLabel18());
		root.put(Strings.StringTable.decode(0x5dba3), labels.getTableLabel19());
		root.put(Strings.StringTable.decode(0x5dbb0), labels.getTableLabel20());
		root.put(Strings.StringTable.decode(0x5dbbe), labels.getTableLabel21());
		root.put(Strings.StringTable.decode(0x5dbcb), labels.getTableLabel22());
		root.put(Strings.StringTable.decode(0x5dbd7), labels.getTableLabel23());
		root.put(Strings.StringTable.decode(0x5dbe9), labels.getTableLabel24());
		root.put(Strings.StringTable.decode(0x5dbfc), labels.getTableLabel25());
		root.put(Strings.StringTable.decode(0x5dc0f), labels.getTableLabel26());
		root.put(Strings.StringTable.decode(0x5dc2c), labels.getTableLabel27());
		root.put(Strings.StringTable.decode(0x5dc40), labels.getTableLabel28());
		SimpleSequence elementSequence = new SimpleSequence();
		ArrayList reportElements = report.getElements();
		for (int i = 0; i < reportElements.size(); i++) {
			ReportElement element = (ReportElement) reportElements.get(i);
			// change to suitable form for HTML 
			for (int j = 0; j < element.getQuestionCount(); j++) {
				ReportQuestionData qd = element.getReportQuestionData(j);
				// Positions with no question data are left unchanged.
				if (qd != null) {
					qd.setQuestionText(Utilities.toHtml(qd.getQuestionText()));
				}
			}
			elementSequence.add(element);
		}
		root.put(Strings.StringTable.decode(0x5dc54), elementSequence);
	}

	public void putCheckboxSection(ReportLabels labels, HashMap node) {
		if (!Utilities.isNullOrEmpty(labels.getCheckboxSectionHeading())) {
			node.put(Strings.StringTable.decode(0x5d9e6), labels.getCheckboxSectionHeading());
		}
	}

	public void putNumericSection(ReportLabels labels, HashMap node) {
		if (!Utilities.isNullOrEmpty(labels.getNumericSectionText())) {
			node.put(Strings.StringTable.decode(0x5d9ae), labels.getNumericSectionHeading());
			node.put(Strings.StringTable.decode(0x5d9ca), labels.getNumericSectionText());
		}
	}

	public void putTextListSection(ReportLabels labels, HashMap node) {
		if (!Utilities.isNullOrEmpty(labels.getTextListSectionText())) {
			node.put(Strings.StringTable.decode(0x5d98e), labels.getTextListSectionHeading());
			node.put(Strings.StringTable.decode(0x5d99e), labels.getTextListSectionText());
		}
	}

	public void putLocation(ReportLabels labels, HashMap node) {
		node.put(Strings.StringTable.decode(0x5d97c), report.getLocation());
	}

	// |---------------------------------------------|
	// | Miscellaneous helper methods                |
	// |---------------------------------------------|

	/**
	 * Returns an absolute path pointing to the report template directory.
	 * This is either the report template track directory specified for the report,
	 * or the default report directory.
	 *
	 * @param report the report definition that contains the template track definition
	 */
	private String resolveTemplateDir(ReportDefinition report) {
		// Uses the track's directory under the survey directory when a track is set and that path
		// is an existing directory; otherwise the default directory under the survey directory.
		// For example, a track whose directory was removed falls back to the default.
		String templateDir = null;
		if (report.getTemplateTrack() != null) {
			templateDir = FileManager.getSurveyDir().getAbsolutePath() + Strings.StringTable.decode(0x5d972) + report.getTemplateTrack().getDirectoryName();
		}
		if (templateDir == null || !new File(templateDir).isDirectory()) {
			templateDir = FileManager.getSurveyDir().getAbsolutePath() + Strings.StringTable.decode(0x5d972) + Strings.StringTable.decode(0x5d974);
		}
		return templateDir;
	}

	/**
	 * For each question of each element, including cross tab elements, asks every plugin named in
	 * the element's plugin report types for HTML and stores the list on the question's data bean.
	 * Plugin names not found by PluginManager are skipped, so the list may be empty yet is still
	 * set. The plugin receives the position j, not a value from questionNumbers.
	 */
	private void attachPluginResults() {
		ArrayList elements = report.getElements();

		for (int i = 0; i < elements.size(); i++) {
			ReportElement el = (ReportElement) elements.get(i);

			IntList2 questionNumbers = el.getQuestionNumbers();

			for (int j = 0; j < questionNumbers.size(); j++) {
				ReportQuestionData questionData = el.getReportQuestionData(j);
				if (questionData != null) {
					ReportBean bean = questionData.getDataBean();
					StringList reportTypes = el.getPluginReportTypes();
					if (reportTypes != null && reportTypes.size() > 0) {
						ArrayList htmlResults = new ArrayList();
						for (int k = 0; k < reportTypes.size(); k++) {
							String typePluginname = reportTypes.get(k);
							IReportElement plugin = (IReportElement) PluginManager.getPlugin(typePluginname);
							if (plugin != null) {
								String chartImageResult = plugin.getQuestionReportHTML(report.getSurveyId(), j, report.getReportId());
								htmlResults.add(chartImageResult);
							}
						}
						bean.setPluginResults(htmlResults);
					}
				}
			}
		}
	}

	/**
	 * The parameter hides the field of the same name; the value is formatted as a plain number
	 * with at most that many fraction digits, and the setting stays on the shared formatter
	 * afterwards.
	 */
	public String formatPercent(double amount, int decimalDigits) {
		numberFormat.setMaximumFractionDigits(decimalDigits);
		return numberFormat.format(amount);
	}

	/**
	 * Shares the same formatter, so it overwrites the fraction setting left by formatPercent.
	 */
	public String formatNumber(Double number, int maxFractions) {
		numberFormat.setMaximumFractionDigits(maxFractions);
		return numberFormat.format(number.doubleValue());
	}
}
