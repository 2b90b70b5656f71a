package com.bridalix.survey.business.report;

import com.bridalix.chart.BarChart;
import com.bridalix.chart.Chart;
import com.bridalix.chart.PieChart;
import com.bridalix.image.PngEncoder;
import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.databean.ReportBean;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;
import com.bridalix.survey.business.report.databean.ReportDataBean;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;
import com.bridalix.survey.business.report.databean.ReportMatrixGroupBean;
import com.bridalix.survey.business.report.databean.ReportQuestionBean;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IReportElement;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.SimpleSequence;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.awt.Image;
import java.io.BufferedWriter;
import java.io.File;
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
 * Writes the Report model in HTML format, using a FreeMarker template.
 */
public class ReportHtmlWriter {

	protected static Logger log = Logger.getLogger(
		"com.bridalix.survey.business.report.ReportHtmlWriter");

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
	private static final String LABEL_HIDE = "LabelHide";
	private static final String LABEL_SHOW = "LabelShow";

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
	private static final String SHOW_TOC = "ShowTOC";
	private static final String TOC_LINK_SEQUENCE = "TocLinkSequence";
	private static final String ELEMENT_SEQUENCE = "ElementSequence";

	private static final String ELEMENT_PREFIX = "re_";
	private static final String IMAGE_PREFIX = "img_";
	private static final String BAR_BEHIND_SUFFIX = "_bar_behind.png";
	private static final String BAR_VERTICAL_SUFFIX = "_bar_vertical.png";
	private static final String BAR_HORIZONTAL_SUFFIX = "_bar_horizontal.png";
	private static final String PIE_SUFFIX = "_pie.png";

	/**
	 * Longer link names are cut to this length and followed by "...".
	 */
	private static final int MAX_LINK_NAME_LENGTH = 95;

	/**
	 * Upper bound for the progress reported while chart images are written.
	 */
	private static final int MAX_PROGRESS_PERCENT = 99;
	
	private static final String ELEMENT_ID_PREFIX = "re_";
	private static final String CROSSTAB_ID_INFIX = "_crosstab_";
	private static final String QUESTION_ID_INFIX = "_q_";
	private static final String ESSAY_ID_INFIX = "_e_";
	private static final String CELL_ID_INFIX = "_cell_";
	private static final String GROUP_ID_INFIX = "_group_";
	private static final String RATING_ID_INFIX = "_ritem_";

	private static final String SPACE = " ";
	private static final String COLON = ":";
	private static final String INDENT_HTML = "&nbsp;&nbsp;&nbsp;";
	private static final String SLASH = "/";
	private static final String FILES_DIR_SUFFIX = "_files";
	private static final String TEMPLATE_FILE_NAME = "template.ftl";
	private static final String CSS_FILE_NAME = "report.css";
	private static final String DEFAULT_TEMPLATE_DIR = "default";
	private static final String DASH = "-";
	private static final String UNDERSCORE = "_";
	private static final String ELLIPSIS = "...";
	
	private File outputFile;
	private Report reportModel;
	private int reportNumber;
	private Configuration freemarkerConfig;
	private NumberFormat numberFormat = null;
	private int percentDigits = 2;

	/**
	 * Creates a new instance of the report HTML writer, which writes a Report 
	 * model to an HTML file.
	 * 
	 * @param report	the Report instance to write
	 * @param outputFile	the file to which to write
	 * @param reportNumber	the number used when resolving drilldown links
	 */
	public ReportHtmlWriter(Report report, File outputFile, int reportNumber) {
		try {
			// Numbers are formatted with the decimal and grouping separators of the report locale.
			numberFormat = NumberFormat.getInstance(report.getLocale());
			this.reportModel = report;
			this.outputFile = outputFile;
			this.reportNumber = reportNumber;
			// FreeMarker runs with 2.3.27 compatibility rules. The template folder is fixed here,
			// while generate resolves it again to find the stylesheet.
			freemarkerConfig = new Configuration(Configuration.VERSION_2_3_27);
			try {
				freemarkerConfig.setDirectoryForTemplateLoading(new File(
					resolveTemplateDirectory(report)));
				freemarkerConfig.setObjectWrapper(
					new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_27).build());
			} catch (IOException e) {
				// IO failures while setting up FreeMarker keep only their message in the
				// SurveyException.
				throw new SurveyException("Error while generating HTML report: "+e.getMessage());
			}
		} catch (Throwable t) {
			// Every failure, including the SurveyException above, leaves the constructor unchecked
			// and undeclared, as the same exception object.
			throw rethrow(t);
		}
	}

	/**
	 * Generates the HTML data and produces the HTML document.
	 */
	public void generate() {
		try {
			try {
				String templateName = TEMPLATE_FILE_NAME;
				FileManager.prepareFile(outputFile);
				// The stylesheet is copied next to the output file on every run. A failed copy
				// becomes a SurveyException and stops generation before the HTML file is opened.
				final File cssOrigin = new File(resolveTemplateDirectory(reportModel), CSS_FILE_NAME);
				File cssDestination = new File(outputFile.getParentFile(), CSS_FILE_NAME);
				try {
					FileManager.copyFile(cssOrigin, cssDestination);
				} catch (Exception e) {
					throw new SurveyException("Error while processing FreeMarker template: "+e.getMessage());
				}
				Template template = freemarkerConfig.getTemplate(templateName);
				FileOutputStream fos = new FileOutputStream(outputFile);
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos, 
					SystemGlobals.getCharacterEncoding()));
				HashMap root = new HashMap();
				ReportTexts styleSheet = this.reportModel.getStyleSheet();
				// Exposes static members of Java classes to the template under the "statics" key.
				root.put("statics", 
					BeansWrapper.getDefaultInstance().getStaticModels());
				putCssPath(root);
				// Chart images must be written before the template runs. Each chart writer stores
				// its image path on the data bean, and the template reads those beans through
				// ElementSequence.
				writeChartImages(root);
				// Plugin HTML is attached to the beans here, so it is in place before the template
				// renders them.
				applyPluginResults();
				// The table of contents has to be built before putQuestionLabels, which rewrites
				// every question text in the model with Utilities.toDisplayText, because the TOC
				// link names are taken from the unconverted text. This step also gives each bean
				// its anchor name through setContentReference.
				buildTableOfContents(reportModel, styleSheet, root);
				fillDrilldownParameters(styleSheet, root);
				putReportHeader(styleSheet, root);
				putReportPrint(styleSheet, root);
				putReportTitle(styleSheet, root);
				putReportDescription(styleSheet, root);
				putReportInfo(styleSheet, root);
				putTableOfContents(styleSheet, root);
				putExecutiveSummary(styleSheet, root);
				putIntroduction(styleSheet, root);
				putPreliminaryResearchReview(styleSheet, root);
				putMethodOfResearch(styleSheet, root);		
				putQuestionLabels(styleSheet, root);
				putReportSummary(styleSheet, root);
				putSurveyResearchFindings(styleSheet, root);
				putConclusion(styleSheet, root);
				putReportFooter(styleSheet, root);
				try {
					// Template errors keep only their message in the SurveyException; the output
					// file has already been opened at this point.
					template.process(root, out);
				} catch (TemplateException e) {
					throw new SurveyException("Error while processing FreeMarker template: "+e.getMessage());
				}
				out.flush();
				out.close();
			} catch (IOException e) {
				throw new SurveyException("Error while generating HTML report: "+e.getMessage());
			}
		} catch (Throwable t) {
			// SurveyException and any other throwable escape as they are, without a throws clause
			// on generate.
			throw rethrow(t);
		}
	}

	/**
	 * Builds the Table of Contents, adds TOC information to 
	 * the Report instance, and inserts the data in the HashMap
	 * to be used by the FreeMarker template. Also generates
	 * anchor identifiers for each written question/table.
	 * 
	 * @param reportModel	the Report model to use
	 * @param styleSheet	the style sheet to use
	 * @param rootMap	 	hashmap into which to insert data
	 */
	private void buildTableOfContents(Report reportModel, ReportTexts styleSheet, HashMap rootMap) {
		rootMap.put(SHOW_TOC, reportModel.getShowTOC());
		ArrayList linkSequence = new ArrayList();
		addTocTextLink(linkSequence, styleSheet.getReportInfo(), styleSheet.getReportInfo());
		addTocTextLink(linkSequence, styleSheet.getExecutiveSummary(), styleSheet.getExecutiveSummaryTitle());
		addTocTextLink(linkSequence, styleSheet.getIntroduction(), styleSheet.getIntroductionTitle());
		addTocTextLink(linkSequence, styleSheet.getPreliminaryResearchReview(), styleSheet.getPreliminaryResearchReviewTitle());
		addTocTextLink(linkSequence, styleSheet.getMethodOfResearch(), styleSheet.getMethodOfResearchTitle());
		ArrayList elementSequence = reportModel.getElementList();
		for (int i = 0; i < elementSequence.size(); i++) {
			ReportElement reportElement = (ReportElement)elementSequence.get(i);
			if (reportElement.getReportType(3)) {
				ReportQuestionData questionData = reportElement.getReportQuestionData(0);
				ReportCrossTabBean reportCrossTabBean =
						(ReportCrossTabBean)questionData.getDataBean();
				// Anchor ids carry the element prefix twice, so element 4 gives
				// "re_re_4_crosstab_". Every id built here becomes an HTML anchor and must be
				// unique within the report.
				String crossTabId = ELEMENT_ID_PREFIX+ELEMENT_ID_PREFIX+i+CROSSTAB_ID_INFIX;
				String truncQuestionText = Utilities.toPlainText(questionData.getQuestionText());
				// Each half of a cross-tab entry is cut to 42 characters plus "...", so both texts
				// fit in one link. Two 60-character texts give 45 + " / " + 45 = 93 characters,
				// which stays under MAX_LINK_NAME_LENGTH and is not cut again.
				if (truncQuestionText.length() > 42) {
					truncQuestionText =	truncQuestionText.substring(0, 42)+ELLIPSIS;
				}
				String truncQuestionText2 = Utilities.toPlainText(questionData.getQuestionText2());
				if (truncQuestionText2.length() > 42) {
					truncQuestionText2 =	truncQuestionText2.substring(0, 42)+ELLIPSIS;
				}
				addTocBeanLink(linkSequence, reportCrossTabBean,
					questionData.getQuestionTitle()+SPACE+SLASH+SPACE+questionData.getQuestionTitle2()+COLON,
					truncQuestionText+SPACE+SLASH+SPACE+truncQuestionText2,
					crossTabId);
			} else {
				IntegerList questionNumbers = reportElement.getQuestionNumbers();
				for (int j = 0; j < questionNumbers.size(); j++) {
					ReportQuestionData questionData =
							reportElement.getReportQuestionData(j);
					ReportBean firstDataBean = questionData.getDataBean();
					// For element 2, question 1 this gives "re_re_2_q_1"; its essay beans get
					// "re_re_2_q_1_e_0", "re_re_2_q_1_e_1" and so on, keyed by array index.
					String questionId = ELEMENT_ID_PREFIX+ELEMENT_ID_PREFIX+i+QUESTION_ID_INFIX+j;
					addTocBeanLink(linkSequence, firstDataBean,
						Utilities.isNullOrEmpty(questionData.getQuestionTitle()) ?
								null : questionData.getQuestionTitle()+COLON,
						SPACE+questionData.getQuestionText(),
						questionId);
					ReportBean[] dataBeans = questionData.getEssayBeans();
					for (int dbIndex = 0; dbIndex < dataBeans.length; dbIndex++) {
						// data type 3 is an essay text answer
						if (dataBeans[dbIndex] != null &&
								(reportElement.isEssayTextCommentsOn() ||
								dataBeans[dbIndex].getDataType() != 3)) {
							// Essay text beans are listed only when the element has essay comments
							// on. Any other non-null bean in the array is always listed.
							String essayId = ELEMENT_ID_PREFIX+ELEMENT_ID_PREFIX+i+
									QUESTION_ID_INFIX+j+ESSAY_ID_INFIX+dbIndex;
							String txt = dataBeans[dbIndex].getItemsLabel();
							// The items label wins, and the element title is only the fallback
							// when no label was set.
							if (txt==null) {
								txt = dataBeans[dbIndex].getElementTitle();
							}
							addTocBeanLink(linkSequence, dataBeans[dbIndex],
								INDENT_HTML, txt, essayId);
						}
					}
					if (firstDataBean instanceof ReportMatrixBean) {
						ReportMatrixBean matrixBean = (ReportMatrixBean)firstDataBean;
						// A matrix with no respondents keeps its question link, but its cells and
						// groups get no TOC entries.
						if (matrixBean.getTotalRespondentCountQuestion() == 0) {
							continue;
						}
						ReportBean[][] cellBeans = matrixBean.getCellReportBeans();
						// The cellBeans.length > 0 test keeps an empty matrix from indexing
						// cellBeans[0]. The width of row 0 sets the column count for every row,
						// and cells are listed column by column.
						for (int column = 0; cellBeans.length > 0 &&
								column < cellBeans[0].length; column++) {
							for (int row = 0; row < cellBeans.length; row++) {
								if (cellBeans[row][column]==null) {
									continue;
								}
								// Row 1, column 3 of element 2, question 0 gives
								// "re_re_2_q_0_cell_1_3".
								String cellId = ELEMENT_ID_PREFIX+ELEMENT_ID_PREFIX+i+
										QUESTION_ID_INFIX+j+CELL_ID_INFIX+row+
										UNDERSCORE+column;
								String txt = cellBeans[row][column].getItemsLabel();
								if (txt==null) {
									txt = cellBeans[row][column].getElementTitle();
								}
								addTocBeanLink(linkSequence, 
									cellBeans[row][column],
									INDENT_HTML, txt, cellId);
							}
						}
						ArrayList groupBeans = matrixBean.getGroupBeans();
						for (int groupIndex = 0; groupIndex < groupBeans.size(); groupIndex++) {
							ReportMatrixGroupBean matrixGroupBean =
									(ReportMatrixGroupBean)groupBeans.get(groupIndex);
							// data type 1 is a rating group
							if (reportElement.isStatisticalDetailsOn() &&
									matrixGroupBean.getDataType() == 1) {
								// With statistical details on, a rating group is listed once per
								// rating item instead of as one entry. writeChartImages makes the
								// same choice, so each anchor here has its own chart images.
								ArrayList ratingItemBeans = matrixGroupBean.getRatingBeans();
								for (int ratingItemIndex = 0; ratingItemIndex <
										ratingItemBeans.size(); ratingItemIndex++) {
									ReportRatingBean ratingBean =
											(ReportRatingBean)ratingItemBeans.get(ratingItemIndex);
									// Rating item 4 of group 1 gives
									// "re_re_2_q_0_group_1_ritem_4".
									String ratingItemId = ELEMENT_ID_PREFIX+ELEMENT_ID_PREFIX+i+
											QUESTION_ID_INFIX+j+
											GROUP_ID_INFIX+groupIndex+
											RATING_ID_INFIX+ratingItemIndex;										
									String txt = ratingBean.getItemsLabel();
									if (txt==null) {
										txt = ratingBean.getElementTitle();
									}
									addTocBeanLink(linkSequence, ratingBean,
										INDENT_HTML,
										txt+COLON+SPACE+ratingBean.getElementTitle2(),
										ratingItemId);
								}
							} else {
								String groupId = ELEMENT_ID_PREFIX+ELEMENT_ID_PREFIX+i+
										QUESTION_ID_INFIX+j+
										GROUP_ID_INFIX+groupIndex;
								String txt = matrixGroupBean.getItemsLabel();
								if (txt==null) {
									txt = matrixGroupBean.getElementTitle();
								}
								addTocBeanLink(linkSequence, matrixGroupBean,
									INDENT_HTML,
									txt,
									groupId);
							}
						}
					}
				}
			}
		}
		if (!Utilities.isNullOrEmpty(styleSheet.getSurveyResearchFindings())) {
			addTocTextLink(linkSequence, styleSheet.getConclusion(), styleSheet.getReportSummary());
		}
		addTocTextLink(linkSequence, styleSheet.getSurveyResearchFindings(), styleSheet.getSurveyResearchFindingsTitle());
		addTocTextLink(linkSequence, styleSheet.getConclusion(), styleSheet.getConclusionTitle());
		rootMap.put(TOC_LINK_SEQUENCE, linkSequence);
	}

	/**
	 * Sections with null or empty text get no TOC entry. The title is used both as the link title
	 * and as its location, and the name stays empty.
	 */
	private void addTocTextLink(ArrayList linkSequence, String text, String title) {
		if (!Utilities.isNullOrEmpty(text)) {
			LinkBean linkBean = new LinkBean();
			linkBean.setTitle(title);
			linkBean.setName("");
			linkBean.setLocation(title);
			linkSequence.add(linkBean);
		}
	}

	private void addTocBeanLink(ArrayList linkSequence, ReportBean firstDataBean,
		String linkTitle, String linkText, String anchorName) {
		// Link names are plain text capped at 95 characters plus "...", so 98 at most. A
		// 120-character question text becomes its first 95 characters and an ellipsis.
		String maxLengthText = Utilities.toPlainText(linkText);
		if (maxLengthText.length() > MAX_LINK_NAME_LENGTH) {
			maxLengthText = maxLengthText.substring(0, MAX_LINK_NAME_LENGTH)+ELLIPSIS;
		}
		LinkBean linkBean = new LinkBean();
		linkBean.setTitle(linkTitle);
		linkBean.setName(maxLengthText);
		linkBean.setLocation(anchorName);
		linkSequence.add(linkBean);
		// The bean keeps the same anchor name as the link, so the link and its target stay paired.
		firstDataBean.setContentReference(anchorName);
	}

	/**
	 * Generates the location of the CSS file from the survey and
	 * report ids and inserts its location into the data model.
	 * 
	 * @param rootMap 	the data model
	 */
	private void putCssPath(HashMap rootMap) {
		// Survey 12, report 5 gives "reports/files/12/5/html/report.css", a relative path rather
		// than a file system path.
		StringBuffer imagePathBuffer = new StringBuffer();
		imagePathBuffer.append("reports/files");
		imagePathBuffer.append(SLASH).append(Long.toString(reportModel.getSurveyId()));
		imagePathBuffer.append(SLASH).append(Long.toString(reportModel.getReportId()));
		imagePathBuffer.append(SLASH).append("html");
		imagePathBuffer.append(SLASH).append(CSS_FILE_NAME);
		rootMap.put("css_path", imagePathBuffer.toString());
	}

	/**
	 * Traverses through all elements and generates PNG images for 
	 * all charts used in the report.
	 * 
	 * @param rootMap 	the data model
	 */
	private void writeChartImages(HashMap rootMap) throws IOException {
		// Spaces become underscores only in the image folder name. "My Report.html" gives the
		// folder "My_Report.html_files" beside the output file, and the URL prefix
		// "reports/files/12/5/html/My_Report.html_files/" for survey 12, report 5.
		String reportFileName = outputFile.getName().replaceAll(SPACE, UNDERSCORE);
		String parentDirName = reportFileName+FILES_DIR_SUFFIX;
		File parentDirectory = new File(outputFile.getParentFile(), parentDirName);
		StringBuffer imagePathBuffer = new StringBuffer();
		imagePathBuffer.append("reports/files");
		imagePathBuffer.append(SLASH).append(Long.toString(reportModel.getSurveyId()));
		imagePathBuffer.append(SLASH).append(Long.toString(reportModel.getReportId()));
		imagePathBuffer.append(SLASH).append("html");
		imagePathBuffer.append(SLASH).append(parentDirName);
		imagePathBuffer.append(SLASH);
		// The folder must exist before any PNG is written into it.
		FileManager.ensureDirectory(parentDirectory);
		ArrayList elementSequence = reportModel.getElementList();
		for (int i = 0; i < elementSequence.size(); i++) {
			ReportElement reportElement = (ReportElement)elementSequence.get(i);
			if (reportElement.getReportType(3)) {
				ReportQuestionData questionData = reportElement.getReportQuestionData(0);
				ReportCrossTabBean reportCrossTabBean =
						(ReportCrossTabBean)questionData.getDataBean();
				String fileName = IMAGE_PREFIX+
						ELEMENT_ID_PREFIX+i+CROSSTAB_ID_INFIX;
				writeCrossTabCharts(reportElement, reportCrossTabBean,
					parentDirectory, imagePathBuffer, fileName);
			} else {
				IntegerList questionNumbers = reportElement.getQuestionNumbers();
				for (int j = 0; j < questionNumbers.size(); j++) {
					ReportQuestionData questionData =
							reportElement.getReportQuestionData(j);
					ReportBean firstDataBean = questionData.getDataBean();
					ReportBean[] dataBeans = questionData.getEssayBeans();
					for (int dbIndex = 0; dbIndex < dataBeans.length; dbIndex++) {
						// Only ReportQuestionBean instances get charts. Other essay beans may
						// still get a TOC entry, but no image paths.
						if (dataBeans[dbIndex] != null &&
								dataBeans[dbIndex] instanceof ReportQuestionBean) {
							String essayId = IMAGE_PREFIX+
									ELEMENT_ID_PREFIX+i+QUESTION_ID_INFIX+j+
									ESSAY_ID_INFIX+dbIndex;
							writeQuestionCharts(reportElement, 
								(ReportQuestionBean)dataBeans[dbIndex],
								parentDirectory, imagePathBuffer, essayId,
								reportElement.getShowNonSelectedOptions());
						}
					}
					if (firstDataBean instanceof ReportQuestionBean) {
						// A question nobody answered gets no chart files, so its image paths stay
						// unset.
						if (((ReportQuestionBean)firstDataBean).getTotalRespondentCountQuestion() > 0) {
							String fileName = IMAGE_PREFIX+
									ELEMENT_ID_PREFIX+i+QUESTION_ID_INFIX+j;
							writeQuestionCharts(reportElement, (ReportQuestionBean)firstDataBean,
								parentDirectory, imagePathBuffer, fileName,
								reportElement.getShowNonSelectedOptions());
						}
					} else if (firstDataBean instanceof ReportMatrixBean) {
						ReportBean[][] cellBeans = ((ReportMatrixBean)firstDataBean).getCellReportBeans();
						for (int column = 0; cellBeans.length > 0 &&
								column < cellBeans[0].length; column++) {
							for (int row = 0; row < cellBeans.length; row++) {
								// Matrix cells get charts whatever the respondent count, unlike
								// the TOC, which skips matrices without respondents.
								if (cellBeans[row][column] != null &&
										cellBeans[row][column] instanceof ReportQuestionBean) {
									String fileName = IMAGE_PREFIX+
											ELEMENT_ID_PREFIX+i+QUESTION_ID_INFIX+j+
											CELL_ID_INFIX+row+UNDERSCORE+column;
									writeQuestionCharts(reportElement, (ReportQuestionBean)cellBeans[row][column],
										parentDirectory, imagePathBuffer, fileName,
										reportElement.getShowNonSelectedOptions());
								}
							}
						}
						ArrayList groupBeans = ((ReportMatrixBean)firstDataBean).getGroupBeans();
						for (int groupIndex = 0; groupIndex < groupBeans.size(); groupIndex++) {
							ReportMatrixGroupBean matrixGroupBean =
									(ReportMatrixGroupBean)groupBeans.get(groupIndex);
							// data type 1 is a rating group
							if (reportElement.isStatisticalDetailsOn() &&
									matrixGroupBean.getDataType() == 1) {
								ArrayList ratingItemBeans = matrixGroupBean.getRatingBeans();
								for (int ratingItemIndex = 0; ratingItemIndex <
										ratingItemBeans.size(); ratingItemIndex++) {
									ReportRatingBean ratingBean =
											(ReportRatingBean)ratingItemBeans.get(ratingItemIndex);
									String ratingItemId = IMAGE_PREFIX+
											ELEMENT_ID_PREFIX+i+QUESTION_ID_INFIX+j+
											GROUP_ID_INFIX+groupIndex+
											RATING_ID_INFIX+ratingItemIndex;
									// Rating items always pass true for showNonSelectedOptions,
									// whatever the element setting.
									writeQuestionCharts(reportElement, ratingBean,
										parentDirectory, imagePathBuffer, ratingItemId, true);
								}
							} else {
								String groupId = IMAGE_PREFIX+
										ELEMENT_ID_PREFIX+i+QUESTION_ID_INFIX+j+
										GROUP_ID_INFIX+groupIndex;
								// Non-rating groups reuse the cross-tab chart writer with the
								// group's matrix table bean.
								writeCrossTabCharts(reportElement, 
									matrixGroupBean.getMatrixTableBean(),
									parentDirectory, imagePathBuffer,
									groupId);
							}
						}
					}
					// Progress is computed afresh for each element and stays below 99. With 4
					// questions it reports 0, 24.75, 49.5 and 74.25. Cross-tab elements do not
					// update it.
					double percent =
							j*(double)MAX_PROGRESS_PERCENT/questionNumbers.size();
					reportModel.setProgress(1, percent);
				}
			}
		}
	}

	/**
	 * Generates charts for cross tab elements given a directory
	 * and an anchor name prefix.
	 * 
	 * @param reportElement 	the element for which to generate charts
	 * @param table			the bean object containing table data
	 * @param parentDirectory 	the directory to which to write the chart images
	 * @param imagePathBuffer 	the html prefix string to generate file names
	 * @param base 			the base name of the image files
	 */
	private void writeCrossTabCharts(ReportElement reportElement,
		ReportCrossTabBean table, File parentDirectory, 
		StringBuffer imagePathBuffer, String base) 
	throws IOException {
		// 150 by 100 pixels is passed to Utilities.toInt as the fallback for the com_chartWidth
		// and com_chartHeight attributes.
		int chartWidth = Utilities.toInt(
			reportElement.getElementAttribute("com_chartWidth"), 150);
		int chartHeight = Utilities.toInt(
			reportElement.getElementAttribute("com_chartHeight"), 100);

		// Each enabled report type writes its own file: type 10 writes _pie.png, 8 writes
		// _bar_horizontal.png, 9 writes _bar_vertical.png and 12 writes _bar_behind.png. Only the
		// types that are on get an image path.
		if (reportElement.getReportType(10)) {
			PieChart pieChart = ReportChartProvider.createCrossTabChart(
				this.reportModel, reportElement, table, true, "##]");
			String pieFileName = base+PIE_SUFFIX;
			writePngFile(pieChart, chartWidth, chartHeight, parentDirectory, pieFileName);
			table.setPieChartImagePath(imagePathBuffer.toString()+pieFileName);
		}
		if (reportElement.getReportType(8)) {
			BarChart barChart = ReportChartProvider.createCrossTabChartWithSize(
				this.reportModel, reportElement, table, 
				3, true, "##]");
			// The horizontal bar chart grows to fit its legend. With a height of 100 and a legend
			// measuring 180, the image is 180 pixels high; a shorter legend leaves it at 100.
			int horizontalHeight = Math.max(chartHeight, ReportChartProvider.measureLegendHeight(barChart));				
			String barFileName = base+BAR_HORIZONTAL_SUFFIX;
			writePngFile(barChart, chartWidth, horizontalHeight, parentDirectory, barFileName);
			table.setHorizontalBarChartImagePath(imagePathBuffer.toString()+barFileName);
		}			
		if (reportElement.getReportType(9)) {
			BarChart barChart = ReportChartProvider.createCrossTabChartWithSize(
				this.reportModel, reportElement, table, 
				2, true, "##]");
			String barFileName = base+BAR_VERTICAL_SUFFIX;
			writePngFile(barChart, chartWidth, chartHeight, parentDirectory, barFileName);
			table.setVerticalBarChartImagePath(imagePathBuffer.toString()+barFileName);
		}			
		if (reportElement.getReportType(12)) {
			BarChart barChart = ReportChartProvider.createCrossTabChartWithSize(
				this.reportModel, reportElement, table, 
				4, true, "##]");
			String barFileName = base+BAR_BEHIND_SUFFIX;
			writePngFile(barChart, chartWidth, chartHeight, parentDirectory, barFileName);
			table.setBehindBarChartImagePath(imagePathBuffer.toString()+barFileName);
		}			
	}

	/**
	 * Generates charts for question elements given a directory
	 * and an anchor name prefix.
	 * 
	 * @param reportElement 	the element for which to generate charts
	 * @param question		the bean object containing question data
	 * @param parentDirectory 	the directory to which to write the chart images
	 * @param imagePathBuffer 	the html prefix string to generate file names
	 * @param base 			the base name of the image files
	 * @param showNonSelectedOptions	whether options nobody selected are shown
	 */
	private void writeQuestionCharts(ReportElement reportElement,
		ReportQuestionBean question, File parentDirectory, 
		StringBuffer imagePathBuffer, String base, boolean showNonSelectedOptions) 
	throws IOException {
		int chartWidth = Utilities.toInt(
			reportElement.getElementAttribute("com_chartWidth"), 150);
		int chartHeight = Utilities.toInt(
			reportElement.getElementAttribute("com_chartHeight"), 100);

		// Questions handle types 10, 8 and 9 only; type 12 is only written for cross tabs.
		if (reportElement.getReportType(10)) {
			PieChart pieChart = ReportChartProvider.createQuestionChart(
				this.reportModel, reportElement, question, showNonSelectedOptions);
			String pieFileName = base+PIE_SUFFIX;
			writePngFile(pieChart, chartWidth, chartHeight, parentDirectory, pieFileName);
			question.setPieChartImagePath(imagePathBuffer.toString()+pieFileName);
		}
		if (reportElement.getReportType(8)) {
			BarChart barChart = ReportChartProvider.createQuestionChartWithSize(
				this.reportModel, reportElement, question, 
				3, showNonSelectedOptions);
			// The same legend rule applies here: the image height is the larger of the configured
			// height and the legend height.
			int horizontalHeight = Math.max(chartHeight, ReportChartProvider.measureLegendHeight(barChart));
			String barFileName = base+BAR_HORIZONTAL_SUFFIX;
			writePngFile(barChart, chartWidth, horizontalHeight, parentDirectory, barFileName);
			question.setHorizontalBarChartImagePath(imagePathBuffer.toString()+barFileName);
		}
		if (reportElement.getReportType(9)) {
			BarChart barChart = ReportChartProvider.createQuestionChartWithSize(
				this.reportModel, reportElement, question, 
				2, showNonSelectedOptions);
			String barFileName = base+BAR_VERTICAL_SUFFIX;
			writePngFile(barChart, chartWidth, chartHeight, parentDirectory, barFileName);
			question.setVerticalBarChartImagePath(imagePathBuffer.toString()+barFileName);
		}
	}

	/**
	 * Writes a chart to a PNG file given dimensions and
	 * a directory.
	 * 
	 * @param chart 	the chart object to write
	 * @param chartWidth	the chart width
	 * @param chartHeight 	the chart height
	 * @param destination 	the destination directory
	 * @param fileName	the name of the file
	 */
	private void writePngFile(Chart chart, int chartWidth,
		int chartHeight, File destination, String fileName) throws IOException {
		Image image = chart.getImage(chartWidth, chartHeight);
		// The file name is joined to the folder with "/", and an existing file of the same name is
		// replaced.
		String pathName = destination.getPath()+"/"+fileName;
		FileOutputStream fos = new FileOutputStream(pathName);
		PngEncoder encoder = new PngEncoder(2);
		encoder.encode(image, fos);
		fos.flush();
		fos.close();				
	}

	/**
	 * Generates <code>ArrayList</code> data structure for drilldown 
	 * links, and inserts it into the given data model (root map).
	 * 
	 * @param styleSheet 	the ReportTexts instance
	 * @param rootMap 	the data model
	 */
	private void fillDrilldownParameters(ReportTexts styleSheet, HashMap rootMap) {
		try {
			// Breadcrumbs are optional. Any failure here is only logged at debug level, and the
			// report is written without drilldown links.
			LinkBean[] drilldownLinks = ReportManager.getBreadcrumbs(reportModel);
			// With no links neither the drilldown label nor the link sequence is put into the
			// model.
			if (drilldownLinks == null || drilldownLinks.length == 0) { 
				return;
			}
			int drillLen = drilldownLinks.length;
			rootMap.put(LABEL_DRILLDOWN_INFO, styleSheet.getDrilldownInfo());
			ArrayList drilldownLinkSequence = new ArrayList();
			for (int j = 0; j < drillLen; j++) {
				LinkBean linkBean = drilldownLinks[j];
				String location = linkBean.getLocation();
				if (location != null) {
					// The LinkBean objects returned by getBreadcrumbs are changed in place. Each
					// non-null location is resolved against this writer's report number; null
					// locations pass through unchanged.
					location = LinkResolver.appendReportFormat(location, this.reportNumber);
					linkBean.setLocation(location);
				}
				drilldownLinkSequence.add(linkBean);
			}
			rootMap.put(DRILLDOWN_LINK_SEQUENCE, drilldownLinkSequence);
		} catch (Exception e) {
			log.debug(
				"ReportWriter.fillDrilldownParameters(): Exception occured"+
				" while filling the drilldown parameters: "+
				Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * Inserts the report header into the data model.
	 * 
	 * @param styleSheet the ReportTexts instance
	 * @param rootMap data model to which to add the value
	 */
	public void putReportHeader(ReportTexts styleSheet, HashMap rootMap) {
		rootMap.put(VALUE_REPORT_HEADER, reportModel.getHeader());
	}

	/**
	 * Inserts the Report Print string into the data model.
	 * 
	 * @param styleSheet	the ReportTexts instance 
	 * @param rootMap the data model to which to insert the value
	 */
	public void putReportPrint(ReportTexts styleSheet, HashMap rootMap) {
		rootMap.put(VALUE_REPORT_PRINT, styleSheet.getPrint());
	}

	/**
	 * Inserts the report title into the data model.
	 * 
	 * @param styleSheet the ReportTexts instance
	 * @param rootMap the data model to which to insert the value
	 */
	public void putReportTitle(ReportTexts styleSheet, HashMap rootMap) {
		rootMap.put(VALUE_REPORT_TITLE, reportModel.getHeading());
	}

	/**
	 * Inserts the report description into the data model.
	 * 
	 * @param styleSheet the ReportTexts instance
	 * @param rootMap the data model to which to insert the value
	 */
	public void putReportDescription(ReportTexts styleSheet, HashMap rootMap) {
		rootMap.put(VALUE_DESCRIPTION, reportModel.getDescription());
	}

	/**
	 * Inserts the Report Information portion into the data model.
	 * 
	 * @param styleSheet the ReportTexts instance 
	 * @param rootMap the data model to which to insert the value
	 * @throws SurveyException if the survey dates cannot be read
	 */
	public void putReportInfo(ReportTexts styleSheet, HashMap rootMap) throws SurveyException {
		rootMap.put(LABEL_REPORT_INFO, styleSheet.getReportInfo());
		putReportDates(styleSheet, rootMap);
		putRespondentCounts(styleSheet, rootMap);
		putInviteeCounts(styleSheet, rootMap);
	}

	/**
	 * Inserts the Report dates to the data model.
	 * 
	 * @param styleSheet the ReportTexts instance 
	 * @param rootMap the data model to which to insert the value
	 * @throws SurveyException if the survey dates cannot be read
	 */
	public void putReportDates(ReportTexts styleSheet, HashMap rootMap) throws SurveyException {
		long lastUpdateDate = TimeUtil.getLongTime();
		String lastUpdateDateString = DASH;
		TimeZone zone = reportModel.getTimeZone() ;
		SimpleDateFormat sdf = Utilities.getDateTimeFormat(reportModel.getLocale(), zone, 0, 0);
		// A non-positive time is shown as "-" instead of a formatted date. The same rule applies
		// to the survey start and stop dates below.
		if (lastUpdateDate > 0) {
			lastUpdateDateString  = sdf.format(new Date(lastUpdateDate));
		}
		rootMap.put(LABEL_REPORT_DATE, styleSheet.getReportDate());
		rootMap.put(VALUE_REPORT_DATE, lastUpdateDateString);
		long startDate = 0;
		long stopDate = 0;
		try {
			long surveyId = reportModel.getSurveyId();
			// Survey dates are read as the system user. A persistence failure aborts the report as
			// a SurveyException.
			SurveyProxy surveyProxy = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
			startDate = surveyProxy.getStartDate();
			stopDate = surveyProxy.getStopDate();
		} catch (PersistenceException e) {
			throw new SurveyException("Error while getting report dates : "+e.getMessage());
		}							

		String startDateString = DASH;
		if (startDate > 0) { 
			startDateString = sdf.format(new Date(startDate));
		}
		String stopDateString = DASH;
		if (stopDate > 0) {
			stopDateString = sdf.format(new Date(stopDate));
		}
		rootMap.put(LABEL_START_DATE, styleSheet.getStartDate());
		rootMap.put(VALUE_START_DATE, startDateString);
		rootMap.put(LABEL_STOP_DATE, styleSheet.getStopDate());
		rootMap.put(VALUE_STOP_DATE, stopDateString);
	}

	/**
	 * Adds respondent count information to the root map.
	 *  
	 * @param styleSheet the ReportTexts instance
	 * @param rootMap the data model to which to insert the value
	 */
	public void putRespondentCounts(ReportTexts styleSheet, HashMap rootMap) {
		ReportDataBean dataBean = reportModel.getDataBean();
		// Stored respondents are only shown when incomplete responses are included; completed
		// respondents are always shown.
		if (reportModel.getIncludeIncomplete() ) {
			rootMap.put(LABEL_STORED_RESPONDENTS, styleSheet.getStoredRespondents());
			rootMap.put(VALUE_STORED_RESPONDENTS, dataBean.getTotalRespondentCount()+"");
		}
		rootMap.put(LABEL_COMPLETED_RESPONDENTS, styleSheet.getCompletedRespondents());
		rootMap.put(VALUE_COMPLETED_RESPONDENTS,
			dataBean.getCompletedRespondentCount()+"");

	}

	/**
	 * Adds invitee count information to the root map.
	 * 
	 * @param styleSheet the ReportTexts instance
	 * @param rootMap the data model to which to insert the value
	 */
	public void putInviteeCounts(ReportTexts styleSheet, HashMap rootMap) {
		ReportDataBean dataBean = reportModel.getDataBean();
		// Without invitees none of the invitee or response rate keys are put, so the template sees
		// them as missing rather than zero.
		if (dataBean.getInviteeCount() > 0) {
			rootMap.put(LABEL_INVITEE_COUNT, styleSheet.getInviteeCount());
			rootMap.put(VALUE_INVITEE_COUNT, dataBean.getInviteeCount()+"");
			rootMap.put(LABEL_INVITEE_COUNT_RESPONDED, styleSheet.getInviteeCountResponded());
			rootMap.put(VALUE_INVITEE_COUNT_RESPONDED, dataBean.getInviteeCountResponded()+"");
			rootMap.put(LABEL_RESPONSE_RATE, styleSheet.getResponseRate());
			// The rate gets at most 2 fraction digits in the report locale: 45.678 becomes "45.68"
			// in an English locale and "45,68" in a German one.
			rootMap.put(VALUE_RESPONSE_RATE,
				formatNumber(dataBean.getResponseRate(), percentDigits));
		}
	}

	/**
	 * Inserts Table of Contents string into the data model.
	 * 
	 * @param styleSheet the ReportTexts instance
	 * @param rootMap the data model to which to insert the value
	 */
	public void putTableOfContents(ReportTexts styleSheet, HashMap rootMap) {
		rootMap.put(LABEL_TABLE_OF_CONTENTS, styleSheet.getTableOfContents());
	}

	/**
	 * Inserts data regarding Executive Summary to the data model.
	 * 
	 * @param styleSheet the ReportTexts instance
	 * @param rootMap the data model to which to insert the value
	 */
	public void putExecutiveSummary(ReportTexts styleSheet, HashMap rootMap) {
		if (!Utilities.isNullOrEmpty(styleSheet.getExecutiveSummary())) {
			rootMap.put(LABEL_EXECUTIVE_SUMMARY, styleSheet.getExecutiveSummaryTitle());
			rootMap.put(VALUE_EXECUTIVE_SUMMARY, styleSheet.getExecutiveSummary());
		}
	}

	/**
	 * Inserts data regarding Introduction to the data model.
	 * 
	 * @param styleSheet the ReportTexts instance 
	 * @param rootMap the data model to which to insert the value
	 */
	public void putIntroduction(ReportTexts styleSheet, HashMap rootMap) {
		if (!Utilities.isNullOrEmpty(styleSheet.getIntroduction())) {
			rootMap.put(LABEL_INTRODUCTION, styleSheet.getIntroductionTitle());
			rootMap.put(VALUE_INTRODUCTION, styleSheet.getIntroduction());
		}
	}

	/**
	 * Inserts data regarding Preliminary Research Review to the data model.
	 * 
	 * @param styleSheet the ReportTexts instance 
	 * @param rootMap the data model to which to insert the value
	 */
	public void putPreliminaryResearchReview(ReportTexts styleSheet, HashMap rootMap) {
		if (!Utilities.isNullOrEmpty(styleSheet.getPreliminaryResearchReview())) {
			rootMap.put(LABEL_PRELIMINARY_RESEARCH_REVIEW, styleSheet.getPreliminaryResearchReviewTitle());
			rootMap.put(VALUE_PRELIMINARY_RESEARCH_REVIEW, styleSheet.getPreliminaryResearchReview());
		}
	}

	/**
	 * Inserts data about Method of Research to the data model.
	 * 
	 * @param styleSheet the ReportTexts instance
	 * @param rootMap the data model to which to insert the value
	 */
	public void putMethodOfResearch(ReportTexts styleSheet, HashMap rootMap) {
		if (!Utilities.isNullOrEmpty(styleSheet.getMethodOfResearch())) {
			rootMap.put(LABEL_METHOD_OF_RESEARCH, styleSheet.getMethodOfResearchTitle());
			rootMap.put(VALUE_METHOD_OF_RESEARCH, styleSheet.getMethodOfResearch());
		}
	}

	/**
	 * Inserts labels used for questions to the data model.
	 * 
	 * @param styleSheet the ReportTexts instance 
	 * @param rootMap the data model to which to insert the value
	 */
	public void putQuestionLabels(ReportTexts styleSheet, HashMap rootMap) {
		rootMap.put(LABEL_FREQUENCY_TABLE_TITLE, styleSheet.getFrequencyTable());
		rootMap.put(LABEL_SUM, styleSheet.getSum());
		rootMap.put(LABEL_RATING_ITEMS, styleSheet.getRatingItems());
		rootMap.put(LABEL_MULTIPLE_ITEMS, styleSheet.getMultipleItems());
		rootMap.put(LABEL_DROPDOWN_ITEMS, styleSheet.getDropdownItems());
		rootMap.put(LABEL_CHECKBOX_ITEMS, styleSheet.getCheckboxItems());
		rootMap.put(LABEL_NUMERIC_ITEMS, styleSheet.getNumericItems());
		rootMap.put(LABEL_ABSOLUTE_FREQUENCY, styleSheet.getAbsoluteFrequency());
		rootMap.put(LABEL_CUMULATIVE_ABSOLUTE_FREQUENCY, styleSheet.getCumulativeAbsoluteFrequency());
		rootMap.put(LABEL_RELATIVE_FREQUENCY, styleSheet.getRelativeFrequency());
		rootMap.put(LABEL_RELATIVE_FREQUENCY_BY_CHOICE, styleSheet.getRelativeFrequencyByChoice());
		rootMap.put(LABEL_RELATIVE_FREQUENCY_COLUMN, styleSheet.getRelativeFrequencyColumn());
		rootMap.put(LABEL_RELATIVE_FREQUENCY_ROW, styleSheet.getRelativeFrequencyRow());
		rootMap.put(LABEL_CUMULATIVE_RELATIVE_FREQUENCY, styleSheet.getCumulativeRelativeFrequency());
		rootMap.put(LABEL_ADJUSTED_RELATIVE_FREQUENCY, styleSheet.getAdjustedFrequency());
		rootMap.put(LABEL_CUMULATIVE_ADJUSTED_RELATIVE_FREQUENCY, styleSheet.getCumulativeAdjustedFrequency());	
		rootMap.put(LABEL_NOT_ANSWERED, styleSheet.getNotAnswered());	
		rootMap.put(LABEL_AVERAGE, styleSheet.getAverage());	
		rootMap.put(LABEL_MINIMUM, styleSheet.getMinimum());	
		rootMap.put(LABEL_VARIANCE, styleSheet.getVariance());	
		rootMap.put(LABEL_MAXIMUM, styleSheet.getMaximum());	
		rootMap.put(LABEL_MEDIAN, styleSheet.getMedian());	
		rootMap.put(LABEL_STD_DEVIATION, styleSheet.getStdDeviation());	
		rootMap.put(LABEL_TOTAL_ANSWERED, styleSheet.getTotalAnswered());	
		rootMap.put(LABEL_TEXT_LIST_TITLE, styleSheet.getTextListTitle());	
		rootMap.put(LABEL_TEXT_LIST_TITLE_LAST_CHOICE, styleSheet.getTextListTitleLastChoice());	
		rootMap.put(LABEL_NUMBER_SEQUENCE, styleSheet.getNumberSequence());	
		rootMap.put(LABEL_NO_DATA_TO_REPORT, styleSheet.getNoDataToReport());
		rootMap.put(LABEL_HIDE, styleSheet.getHide());
		rootMap.put(LABEL_SHOW, styleSheet.getShow());
		SimpleSequence elementSequence = new SimpleSequence();
		ArrayList list = reportModel.getElementList();
		// For each element
		for (int i = 0; i < list.size(); i++) {
			ReportElement element = (ReportElement)list.get(i);
			// For each question data
			for (int j = 0; j < element.getQuestionCount(); j++) {
				// Null question data is skipped. Texts are converted in the model itself, so this
				// must run after buildTableOfContents. Running it again on the same Report applies
				// the conversion to text that is already converted.
				ReportQuestionData questionData = element.getReportQuestionData(j);
				if (questionData != null) {
					String questionText = questionData.getQuestionText();
					questionText = Utilities.toDisplayText(questionText);
					questionData.setQuestionText(questionText);
				}
			}
			// Every element goes into the sequence in report order, including cross-tab elements
			// and those without question data.
			elementSequence.add(element);
		}
		rootMap.put(ELEMENT_SEQUENCE, elementSequence); // put the entire element sequence into root map
	}

	/**
	 * Inserts Report Summary string to the data model.
	 * 
	 * @param styleSheet the ReportTexts instance 
	 * @param rootMap the data model to which to insert the value
	 */
	public void putReportSummary(ReportTexts styleSheet, HashMap rootMap) {
		if (!Utilities.isNullOrEmpty(styleSheet.getReportSummary())) {
			rootMap.put(LABEL_REPORT_SUMMARY, styleSheet.getReportSummary());
		}
	}

	/**
	 * Inserts data about Survey Research Findings to the data model.
	 * 
	 * @param styleSheet the ReportTexts instance 
	 * @param rootMap the data model to which to insert the value
	 */
	public void putSurveyResearchFindings(ReportTexts styleSheet, HashMap rootMap) {
		if (!Utilities.isNullOrEmpty(styleSheet.getSurveyResearchFindings())) {
			rootMap.put(LABEL_SURVEY_RESEARCH_FINDINGS, styleSheet.getSurveyResearchFindingsTitle());
			rootMap.put(VALUE_SURVEY_RESEARCH_FINDINGS, styleSheet.getSurveyResearchFindings());
		}
	}

	/**
	 * Insert Conclusion data into the data model.
	 * 
	 * @param styleSheet the ReportTexts instance 
	 * @param rootMap the data model to which to insert the value
	 */
	public void putConclusion(ReportTexts styleSheet, HashMap rootMap) {
		if (!Utilities.isNullOrEmpty(styleSheet.getConclusion())) {
			rootMap.put(LABEL_CONCLUSION, styleSheet.getConclusionTitle());
			rootMap.put(VALUE_CONCLUSION, styleSheet.getConclusion());
		}
	}

	/**
	 * Inserts the report footer into the data model.
	 * @param styleSheet the ReportTexts instance 
	 * @param rootMap the data model to which to insert the value
	 */
	public void putReportFooter(ReportTexts styleSheet, HashMap rootMap) {
		rootMap.put(VALUE_REPORT_FOOTER, reportModel.getFooter());
	}

	/**
	 * Returns the name of the directory (full path) which contains 
	 * FreeMarker templates.
	 * 
	 * @param reportModel 	the Report instance
	 * @return 	path to the template directory files as <code>String</code>
	 */
	private String resolveTemplateDirectory(Report reportModel) {
		String templateDir = null;
		if (reportModel.getFormatInfo() != null) {
			templateDir = FileManager.ensureCommonReportFolder().getAbsolutePath()+"/"+reportModel.getFormatInfo().getName();
		}
		// Falls back to the default template folder when the report has no format info, or when
		// the path built from it is not an existing folder.
		if (templateDir == null || !(new File(templateDir).isDirectory())){
			templateDir = FileManager.ensureCommonReportFolder().getAbsolutePath()+SLASH+DEFAULT_TEMPLATE_DIR;
		}
		return templateDir;
	}

	private void applyPluginResults(){
		ArrayList elements = reportModel.getElementList();
		for(int i=0; i<elements.size(); i++){
			ReportElement element = (ReportElement)elements.get(i);
			IntegerList questionNumbers = element.getQuestionNumbers();
			for(int j=0; j<questionNumbers.size(); j++){
				ReportQuestionData rqd = element.getReportQuestionData(j);
				if(rqd!=null){
					ReportBean rBean = rqd.getDataBean();
					StringList rTypes = element.getPluginReportTypes();
					// Elements without plugin report types leave the bean's plugin results
					// untouched. Types whose plugin cannot be found are skipped, so the list can
					// hold fewer entries than there are types.
					if(rTypes!=null && rTypes.size()>0){
						ArrayList pluginResults = new ArrayList();
						for(int k=0; k<rTypes.size(); k++){
							String typeId = rTypes.get(k);
							IReportElement plugin = (IReportElement)PluginManager.getPlugin(typeId);
							if(plugin!=null){
								// The plugin gets j, the position of the question within this
								// element, together with the survey and report ids.
								String html = plugin.getQuestionReportHTML(reportModel.getSurveyId(), j, 
									reportModel.getReportId());
								pluginResults.add(html);
							}
						}
						rBean.setPluginResults(pluginResults);
					}
				}
			}
		}
	}

	/**
	 * Formats <code>double</code> value with the given 
	 * maximum number of fraction digits.
	 * 
	 * @param value 		double value to format 
	 * @param fractionDigits 	maximum number of fraction digits
	 */
	public String formatNumber(double value, int fractionDigits) {
		// The shared NumberFormat is changed by every call, so each call sets its own digit limit.
		// One writer must therefore not format from several threads at once.
		numberFormat.setMaximumFractionDigits(fractionDigits);
		return numberFormat.format(value);
	}

	/**
	 * Formats <code>Double</code> value with the given 
	 * maximum number of fraction digits.
	 * 
	 * @param value 		double value to format 
	 * @param fractionDigits 	maximum number of fraction digits
	 */
	public String formatDouble(Double value, int fractionDigits) {
		numberFormat.setMaximumFractionDigits(fractionDigits);
		// A null value fails with a NullPointerException; there is no placeholder for missing
		// numbers.
		return numberFormat.format(value.doubleValue());
	}

	/**
	 * Rethrows any throwable without having to declare checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates unchanged,
		// checked or not. Callers write "throw rethrow(t)" only to satisfy the compiler; this
		// method never returns normally.
		throw (T) thrown;
	}

}
