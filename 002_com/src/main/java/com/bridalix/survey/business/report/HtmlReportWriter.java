/*
 * Turns a ReportContext into one HTML page by filling a FreeMarker data model and processing a
 * template into the output file. The constructor points the FreeMarker Configuration at the
 * directory chosen by getTemplateDirectory. writeReport copies the stylesheet beside the output
 * and renders chart PNGs for every report element into a directory next to the output file. It
 * then attaches plugin HTML, builds drilldown link lists and puts localized labels and report
 * values into one HashMap under keys taken from StringCrypt. Image paths and content references
 * are written onto the report's data beans before the template runs, so the template can read them
 * from those beans.
 */
package com.bridalix.survey.business.report;

import app.image.encoder.PngEncoder;
import com.bridalix.survey.business.report.StringCrypt;
import app.errors.DataAccessException;
import error.CodedException;

import com.bridalix.chart.BarChart;
import com.bridalix.chart.Chart;
import com.bridalix.chart.PieChart;
import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.FileStore;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.databean.ReportBean;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;
import com.bridalix.survey.business.report.databean.ReportDataBean;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;
import com.bridalix.survey.business.report.databean.ReportMatrixGroupBean;
import com.bridalix.survey.business.report.databean.ReportQuestionBean;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.plugin.PluginLoader;
import com.bridalix.survey.plugin.interfaces.IReportElement;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.SimpleSequence;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;

import java.awt.Image;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * One instance serves one ReportContext, output file and display mode; writeReport rebuilds the
 * whole data model and rewrites the output and chart files on each call.
 */
public class HtmlReportWriter {
	
	/**
	 * Only putReportLinks writes to this logger, at debug level, when it swallows a failure.
	 */
	protected static final Logger logger =
        Logger.getLogger(StringCrypt.get(191693));
	
	// label resource bundle properties
	private static final String labelReportDate = "LabelReportDate";
	private static final String labelStartDate = "LabelStartDate";
	private static final String labelStopDate = "LabelStopDate";
	private static final String labelTableOfContents = "LabelTableOfContents";
	private static final String labelExecutiveSummary = "LabelExecutiveSummary";
	private static final String labelIntroduction = "LabelIntroduction";
	private static final String labelMethodOfResearch = "LabelMethodOfResearch";
	private static final String labelPreliminaryResearchReview = "LabelPreliminaryResearchReview";
	private static final String labelSurveyResearchFindings = "LabelSurveyResearchFindings";
	private static final String labelConclusion = "LabelConclusion";
	private static final String labelReportInfo = "LabelReportInfo";
	private static final String labelReportSummary = "LabelReportSummary";
	
	private static final String labelStoredRespondents = "LabelStoredRespondents";
	private static final String labelCompletedRespondents = "LabelCompletedRespondents";
	private static final String labelInviteeCount = "LabelInviteeCount";
	private static final String labelInviteeCountResponded = "LabelInviteeCountResponded";
	private static final String labelResponseRate = "LabelResponseRate";
	private static final String labelFrequencyTableTitle = "LabelFrequencyTableTitle"; 
	private static final String labelSum = "LabelSum";
	private static final String labelRatingItems = "LabelRatingItems";
	private static final String labelMultipleItems = "LabelMultipleItems";
	private static final String labelDropdownItems = "LabelDropdownItems";
	private static final String labelCheckboxItems = "LabelCheckboxItems";
	private static final String labelNumericItems = "LabelNumericItems";
	private static final String labelTextListTitle = "LabelTextListTitle"; 
	
	private static final String labelAbsoluteFrequency = "LabelAbsoluteFrequency";
	private static final String labelCumulativeAbsoluteFrequency = "LabelCumulativeAbsoluteFrequency";
	private static final String labelRelativeFrequency = "LabelRelativeFrequency";
	private static final String labelRelativeFrequencyColumn = "LabelRelativeFrequencyColumn";
	private static final String labelRelativeFrequencyRow = "LabelRelativeFrequencyRow";
	private static final String labelCumulativeRelativeFrequency = "LabelCumulativeRelativeFrequency";
	private static final String labelAdjustedRelativeFrequency = "LabelAdjustedRelativeFrequency";
	private static final String labelCumulativeAdjustedRelativeFrequency = "LabelCumulativeAdjustedRelativeFrequency";
	private static final String labelNotAnswered = "LabelNotAnswered";
	private static final String labelAverage = "LabelAverage";
	private static final String labelMinimum = "LabelMinimum";
	private static final String labelVariance = "LabelVariance";
	private static final String labelMaximum = "LabelMaximum";
	private static final String labelMedian = "LabelMedian";
	private static final String labelStdDeviation = "LabelStdDeviation";
	private static final String labelTotalAnswered = "LabelTotalAnswered";
	private static final String labelNumberSequence = "LabelNumberSequence";
	private static final String labelDrilldownInfo = "LabelDrilldownInfo";
	private static final String labelNoDataToReport = "LabelNoDataToReport";
	 
	     
	// value resource bundle properties
	private static final String valueReportHeader = "ValueReportHeader";
	private static final String valueReportFooter = "ValueReportFooter";
	private static final String valueReportPrint = "ValueReportPrint";
	private static final String valueReportTitle = "ValueReportTitle";
	private static final String valueDescription = "ValueDescription";

	// reporting period
	private static final String valueReportDate = "ValueReportDate";
	private static final String valueStartDate = "ValueStartDate"; 
	private static final String valueStopDate = "ValueStopDate";

	// report summary section
	private static final String valueExecutiveSummary = "ValueExecutiveSummary"; 
	private static final String valueIntroduction = "ValueIntroduction"; 
	private static final String valueMethodOfResearch = "ValueMethodOfResearch"; 
	private static final String valuePreliminaryResearchReview = "ValuePreliminaryResearchReview"; 
	private static final String valueSurveyResearchFindings = "ValueSurveyResearchFindings"; 
	private static final String valueConclusion = "ValueConclusion"; 

	// respondent information
	private static final String valueStoredRespondents = "ValueStoredRespondents";
	private static final String valueCompletedRespondents = "ValueCompletedRespondents";
	private static final String valueInviteeCount = "ValueInviteeCount";
	private static final String valueInviteeCountResponded = "ValueInviteeCountResponded"; 
	private static final String valueResponseRate = "ValueResponseRate";
	
	private static final String drilldownLinkSequence = "DrilldownLinkSequence";
	private static final String tocLinkSequence = "TocLinkSequence";
	private static final String elementSequence = "ElementSequence";
	
	// constants for calculating dynamic image ids.
	private static final String reportPrefix = "re_";
	private static final String imagePrefix = "img_";
	private static final String barBehindImageSuffix = "_bar_behind.png";
	private static final String barVerticalImageSuffix = "_bar_vertical.png";
	private static final String barHorizontalImageSuffix = "_bar_horizontal.png";
	private static final String pieImageSuffix = "_pie.png";	
	
	
	// max string length for report display
	private static final int maxLongTextLength = 95;
	/**
	 * Scales the progress value in writeTableOfContents; for example, question index 2 of 4 gives
	 * 2 * 99 / 4 = 49.5.
	 */
	private static final int progressMaxPercent = 99;
    private static final String reportPrefixName = "re_";
    private static final String crosstabSeparator = "_crosstab_";
    private static final String questionSeparator = "_q_";
    private static final String essaySeparator = "_e_";
    private static final String cellSeparator = "_cell_";
    private static final String groupSeparator = "_group_";
    private static final String ratingItemSeparator = "_ritem_";
    private static final String space = " ";
    private static final String colon = ":";
    private static final String nbspIndent = "&nbsp;&nbsp;&nbsp;";
	private static final String slash = "/";
	private static final String filesSuffix = "_files";
	private static final String templateFileName = "template.ftl";
	private static final String stylesheetName = "report.css";
	private static final String defaultName = "default";
    private static final String dash = "-";
    private static final String emptyString = "";
    private static final String underscore = "_";
    private static final String ellipsis = "...";
		
	/**
	 * Target of the rendered template; its parent directory also receives the stylesheet copy, and
	 * its name decides the name of the chart image directory.
	 */
	private File outputFile;
	private ReportContext reportSource;
	/**
	 * Passed unchanged to DrilldownFactory.buildLocation when putReportLinks rewrites link
	 * locations.
	 */
	private int displayMode;
	
	/**
	 * Created once per writer and reused by writeReport to load the template by name.
	 */
	private Configuration templateConfig;
	
	/**
	 * Stores the inputs and prepares template loading, so a template directory that cannot be used
	 * fails here, before any output is written.
	 */
	public HtmlReportWriter(ReportContext source, File outputFile, int displayMode) throws CodedException {
		this.reportSource = source;
		this.outputFile = outputFile;
		this.displayMode = displayMode;

		templateConfig = new Configuration();

		try {
			// FreeMarker throws IOException when the given path is not a usable directory; that is
			// turned into a CodedException with the StringCrypt prefix 363175, the same prefix
			// writeReport uses.
			templateConfig.setDirectoryForTemplateLoading(new File(getTemplateDirectory(source)));
			// The default wrapper lets the template read the plain maps, lists and beans placed in
			// the data model.
			templateConfig.setObjectWrapper(new DefaultObjectWrapper());
		} catch(IOException ioe) {
			throw new CodedException(
				StringCrypt.get(363175) + ioe.getMessage());
		}
	}
	
	/**
	 * The steps run in a fixed order: ensure the output exists, copy the stylesheet, load the
	 * template, render charts, attach plugin results, build links, fill labels, then process the
	 * template. Chart rendering and link building set image paths and content references on the
	 * beans, so they must run before template.process. IOException from any step is wrapped with
	 * prefix 363175; copy and template errors use prefix 363122.
	 */
	public void writeReport() throws CodedException  {
		try {
			String templateName = StringCrypt.get(363109);
			// The output file is created up front so its parent directory exists for the
			// stylesheet copy and the image directory.
			FileStore.ensureFileExists(outputFile);			

			// copy the stylesheet next to the output file
			File stylesheetFile = new File(getTemplateDirectory(reportSource), StringCrypt.get(363043));
			// The copy keeps the source file name and goes into the output's parent directory; a
			// copy failure aborts the report before the output stream is opened.
			File targetFile = new File( outputFile.getParentFile(), StringCrypt.get(363043));
			try {
				FileStore.copyFile(stylesheetFile, targetFile);
			} catch( Exception e )	{
				throw new CodedException(
					StringCrypt.get(363122) + e.getMessage());
			}
			
			// Loaded from the directory set in the constructor; a missing template raises
			// IOException, which the outer catch wraps.
			Template template = templateConfig.getTemplate(templateName);

			// Opening the stream truncates any earlier report at this path; text is encoded with
			// the character set from SystemGlobals.
			FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
			BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(fileOutputStream, SystemGlobals.getCharacterEncoding()));

			// Every put and add method below writes into this single map; a later put with the
			// same key replaces the earlier value.
			HashMap dataProperties = new HashMap();
			
			// localized text resources
			ReportMessages messages = reportSource.getPool();

			// obtain a TemplateModel for the StaticModel class
            BeansWrapper wrapper = DefaultObjectWrapper.getDefaultInstance();
            // FreeMarker's static models give the template access to static members of Java
            // classes, exposed under key 363167.
            TemplateHashModel staticModels = wrapper.getStaticModels();
            dataProperties.put( StringCrypt.get(363167), staticModels);
            
            // put in header info            
            this.putHeaderInfo(dataProperties);
			
			// render the chart images
			this.writeTableOfContents(dataProperties);
			
			// gather results from plugins.
			this.addPluginResults();
			
			// Runs after chart rendering and plugin collection and before the template; besides
			// building its own list, it sets a content reference on each bean it links to. Its
			// list is stored under a different key from the one putReportLinks uses.
			this.addReportLinks(messages, dataProperties);
			this.putReportLinks(messages, dataProperties);
			this.putQuestionRange(messages, dataProperties);
			this.putTitle(messages, dataProperties);
			this.putElementId(messages, dataProperties);
			this.putAllQuestionsText(messages, dataProperties);
			this.putReportInfo(messages, dataProperties);
			this.putSummary(messages, dataProperties);
			this.putEssayLabels(messages, dataProperties);
			this.putGroupLabels(messages, dataProperties);
			this.putImageLabels(messages, dataProperties);
			this.putInviteeLabels(messages, dataProperties);
			this.putMessageLabels(messages, dataProperties);
			this.putFooter(messages, dataProperties);
			this.putPercentAndCountLabels(messages, dataProperties);
			this.putPeriodAndRegionLabels(messages, dataProperties);
			this.putReportName(messages, dataProperties);
			
			try {
				// Only here is the template evaluated against the fully filled map; a
				// TemplateException is rethrown as CodedException with prefix 363122.
				template.process(dataProperties, writer);
			} catch(TemplateException te) {
				throw new CodedException(
					StringCrypt.get(363122) + te.getMessage());
			}
	
			// Flushing before closing pushes the buffered HTML into the file.
			writer.flush();
			writer.close();
		} catch (IOException ioe) {
			throw new CodedException(
				StringCrypt.get(363175) + ioe.getMessage());
		}
	}
	
	/**
	 * Builds the in-page navigation list. Leading simple links come from pairs of messages, then
	 * content links come from every report element in list order, then trailing simple links. Each
	 * content link's location is written back to its bean as content reference, so the template
	 * can place a matching anchor. Locations join the prefix 363063, the element index and
	 * per-level separators with indices.
	 */
	private void addReportLinks(ReportMessages messages, HashMap dataProperties) {		
		// report drilldown links, used for drilling down to a specific section of the report
		ArrayList drilldownLinks = new ArrayList();

		// addSimpleLink only tests its first argument for null and shows the second, so here the
		// region code gates a link titled with the row label.
		addSimpleLink(drilldownLinks, messages.getNotes(), messages.getNotes());
		addSimpleLink(drilldownLinks, messages.getRegionCode(), messages.getRowLabel());
		addSimpleLink(drilldownLinks, messages.getColumnLabel(), messages.getTotalLabel());
		addSimpleLink(drilldownLinks, messages.getMinLabel(), messages.getMaxLabel());
		addSimpleLink(drilldownLinks, messages.getSumLabel(), messages.getAverageLabel());
		
        ArrayList elements = reportSource.getElements();
        for (int elemIdx = 0; elemIdx < elements.size(); elemIdx++) {
			ReportElement reportElem = (ReportElement)elements.get(elemIdx);
			// Report type 3 marks a crosstab element: only question data 0 is used, its bean is
			// cast to ReportCrossTabBean, and one link covers both crossed questions.
			if(reportElem.getReportType(3)) {
				ReportQuestionData qData = reportElem.getReportQuestionData(0);
				ReportCrossTabBean crossTab = (ReportCrossTabBean)qData.getDataBean();
				
				// Crosstab locations end with separator 363001 and carry no question index, unlike
				// the per-question locations below.
				String location = StringCrypt.get(363063) + elemIdx + StringCrypt.get(363001);

				// display short question text for report drilldown link
				String shortQText1 = qData.getQuestionText();
				// Each side of a crosstab gets its own 42-character cap, so two 50-character texts
				// each become 42 characters plus the suffix before being joined.
				if (shortQText1.length() > 42) {
					shortQText1 = shortQText1.substring(0, 42) + StringCrypt.get(363070);
				}
				String shortQText2 = qData.getQuestionText2();
				if (shortQText2.length() > 42) {
					shortQText2 = shortQText2.substring(0, 42) + StringCrypt.get(363070);
				}
				
				// The title joins both question titles and the name joins both shortened texts,
				// each pair around the string 350431 padded by 352433.
				addContentLink(drilldownLinks, crossTab, 
					qData.getQuestionTitle() + StringCrypt.get(352433) + StringCrypt.get(350431)
						+ StringCrypt.get(352433) + qData.getQuestionTitle2() + StringCrypt.get(352398),
					shortQText1 + StringCrypt.get(352433) + StringCrypt.get(350431)
						+ StringCrypt.get(352433) + shortQText2, location);
			} else {
				// One pass per question number; the loop index, not the question number itself,
				// selects the question data and becomes part of the location.
				IntList qNumbers = reportElem.getQuestionNumbers();
				
				// traverse multiple questions supported by compound elements
				for (int qIdx = 0; qIdx < qNumbers.size(); qIdx++) {
					ReportQuestionData qData = reportElem.getReportQuestionData(qIdx);
					ReportBean dBean = qData.getDataBean();

					String location = StringCrypt.get(363063) + elemIdx + StringCrypt.get(363012) + qIdx;					
					
					// display short question text for report drilldown link
					String shortQText = qData.getQuestionText();
					if (shortQText.length() > maxLongTextLength) {
						shortQText = shortQText.substring(0, maxLongTextLength) + StringCrypt.get(363070);
					}
					// Every question gets a link, even a matrix whose respondent count is zero;
					// that check comes later and only skips the cells and groups.
					addContentLink(drilldownLinks, dBean,
						qData.getQuestionTitle() + StringCrypt.get(352398), StringCrypt.get(352433) + shortQText, location
					);

					// process essay bean for a question
					ReportBean essay[] = qData.getEssayBeans();
					// Null essay slots are skipped. When essay text comments are off, essay beans
					// of data type 3 get neither a link nor a content reference, while other essay
					// beans keep both.
					for (int eIdx = 0; eIdx < essay.length; eIdx++) {
						if (essay[eIdx] != null) {
							// Ignore freeform essay comments for report drilldown links
							if (!reportElem.isEssayTextCommentsOn()) {
								if (essay[eIdx].getDataType() == 3) {
									continue;
								}
							}
							
							// Essay locations extend the question location with separator 363016
							// and the essay index.
							location = StringCrypt.get(363063) + elemIdx + StringCrypt.get(363012) + qIdx +
								StringCrypt.get(363016) + eIdx;					

									
							addContentLink(drilldownLinks, essay[eIdx], StringCrypt.get(363074), essay[eIdx].getElementTitle(), location);
						}
					}
				
					// process cell report bean for compound element
					if (dBean instanceof ReportMatrixBean) {
						ReportMatrixBean compoundRepBean = (ReportMatrixBean) dBean;
						// A matrix with no respondents skips to the next question, so its cells
						// and groups get no links.
						if (compoundRepBean.getTotalRespondentCountQuestion() == 0) {
							continue;
						}
	
						ReportBean cell[][] = compoundRepBean.getCellReportBeans();
						String text = StringCrypt.get(363074);
	
						// Walks columns first and uses the first row's length as the column count;
						// the cell.length check keeps an empty array from being indexed. For 2
						// rows by 3 columns the order is (0,0), (1,0), (0,1), (1,1), and so on.
						for (int cIdx = 0; 
							 cell.length > 0 && cIdx < cell[0].length; cIdx++) {
							for (int rIdx = 0; rIdx < cell.length; rIdx++) {
								if (cell[rIdx][cIdx] != null) {
									// Cell locations add separator 363020, the row index,
									// separator 354741 and the column index.
									location = StringCrypt.get(363063) + elemIdx + StringCrypt.get(363012) + qIdx +
										StringCrypt.get(363020) + rIdx + StringCrypt.get(354741) + cIdx;					
	
									addContentLink(drilldownLinks, cell[rIdx][cIdx], text,
										cell[rIdx][cIdx].getElementTitle(), location);
								}
							}
						}
	
						// Groups get either one link per rating item, when statistical details are
						// on and the group data type is 1, or a single link for the group bean.
						ArrayList group = compoundRepBean.getGroupBeans();
						for (int gIdx = 0; gIdx < group.size(); gIdx++) {
							ReportMatrixGroupBean groupBean = (ReportMatrixGroupBean)group.get(gIdx);
	
							// rating items have individual report links
							if (reportElem.isStatisticalDetailsOn() && 
								groupBean.getDataType() == 1) 
							{
								ArrayList ritem = groupBean.getRatingBeans();
								for (int rIdx = 0; rIdx < ritem.size(); rIdx++) {
									ReportRatingBean ratingItem = (ReportRatingBean)ritem.get(rIdx);
	
									// Rating item locations add separator 363027 with the group
									// index, then 363035 with the item index.
									location = StringCrypt.get(363063) + elemIdx + StringCrypt.get(363012) + qIdx +
										StringCrypt.get(363027) + gIdx + StringCrypt.get(363035) + rIdx;					
	
									addContentLink(drilldownLinks, ratingItem, text,
										ratingItem.getElementTitle() + StringCrypt.get(352398) + StringCrypt.get(352433)
											+ ratingItem.getElementTitle2(), location);
								}
							// single group oriented link (group totals available here)
							} else {
								groupBean.getMatrixTableBean();
	
								// Group-level locations end at the group index.
								location = StringCrypt.get(363063) + elemIdx + StringCrypt.get(363012) + qIdx +
									StringCrypt.get(363027) + gIdx;					
	
								addContentLink(drilldownLinks, groupBean, text,
									groupBean.getElementTitle(), location);
							}
						}
										
					}	
				}
			}
        }
		
		// The footer link appears when either the count or the region label exists; the next two
		// links are each gated on their own label, so with both labels null no trailing link is
		// added.
		if (messages.getCountLabel() != null || messages.getRegionLabel() != null) {
			addSimpleLink(drilldownLinks, messages.getFooter(), messages.getFooter());
		}
		addSimpleLink(drilldownLinks, messages.getCountLabel(), messages.getPercentLabel());
		addSimpleLink(drilldownLinks, messages.getRegionLabel(), messages.getPeriodLabel());
		
        // Stored under key 363093 for the template.
        dataProperties.put(StringCrypt.get(363093), drilldownLinks);	   	
	}
	
	/**
	 * Add a link as simple label to list of report links.
	 * 
	 * @param links			Hash of report links
	 * @param title			The link is only added when this is not null
	 * @param location		Bean title and location property
	 */
	private void addSimpleLink(ArrayList links, String title, String location) {
		// Unlike addContentLink, no bean receives the location here, and the name is always empty.
		if (title != null) {
			LinkBean linkBean = new LinkBean();
			linkBean.setTitle(location);
			linkBean.setName(emptyString);
			linkBean.setLocation(location);
			links.add(linkBean);
		}
	}	

	/**
	 * Add a link to the list and point it to the specified content bean.
	 * 
	 * @param links			Hash of report links
	 * @param contentBean	Set this bean with a content reference. The contentLink 
	 * 						value should match the location value of the linkBean. 
	 * @param title			Bean title property
	 * @param name			Bean name property
	 * @param location		Bean location property
	 */
	private void addContentLink(ArrayList links, ReportBean contentBean,
		String title, String name, String location) {
		// Create anchor link to jump to, assign to content and register it with
		// the drill down list 
		LinkBean linkBean = new LinkBean();
		linkBean.setTitle(title);
		linkBean.setName(name);
		linkBean.setLocation(location);
		links.add(linkBean);
		// Writing the same location onto the bean ties the link to that bean's section; a second
		// call for the same bean replaces the earlier reference.
		contentBean.setContentReference(location);
	}	
 
	/**
	 * Path of the copied stylesheet.
	 * @param dataProperties
	 */
	private void putHeaderInfo(HashMap dataProperties) {
		// Joins a StringCrypt root segment, the survey id, the report id, a fixed segment and the
		// stylesheet name, each preceded by separator 350431. Apart from the last part, this is
		// the same prefix writeTableOfContents builds for image paths.
		StringBuffer propString = new StringBuffer();
		
		propString.append(StringCrypt.get(2930));
		propString.append(StringCrypt.get(350431)).append(reportSource.getSurveyId());
		propString.append(StringCrypt.get(350431)).append(reportSource.getReportId());
		propString.append(StringCrypt.get(350431)).append(StringCrypt.get(78621));
		propString.append(StringCrypt.get(350431)).append(StringCrypt.get(363043));
	
		// Stored under key 363054.
		dataProperties.put(StringCrypt.get(363054), propString.toString());
	}
	
	/**
	 * Render the chart images of all report elements into the image directory
	 * and set their image paths on the data beans.
	 * 
	 * @param dataProperties
	 * @throws IOException 
	 */
	private void writeTableOfContents( HashMap dataProperties ) throws IOException {
		// Despite its name, this method renders every chart image and records each path on its
		// bean; it writes no table of contents. The image directory name is the output file name
		// with every match of 352433 replaced by 354741, plus suffix 362986. replaceAll treats the
		// first StringCrypt string as a regular expression.
		String htmlFileName = outputFile.getName().replaceAll(StringCrypt.get(352433), StringCrypt.get(354741)) + StringCrypt.get(362986);
		File htmlFile = new File( outputFile.getParentFile(), htmlFileName);
		// Shared prefix for every image path written to beans; it ends with the separator so a
		// chart name can be appended directly, and the render methods only read it through
		// toString.
		StringBuffer propString = new StringBuffer();
		
		// prepare some common info
		propString.append(StringCrypt.get(2930));
		propString.append(StringCrypt.get(350431)).append(reportSource.getSurveyId());
		propString.append(StringCrypt.get(350431)).append(reportSource.getReportId());
		propString.append(StringCrypt.get(350431)).append(StringCrypt.get(78621));
		propString.append(StringCrypt.get(350431)).append(htmlFileName);
		// trailing separator before the image name
		propString.append(StringCrypt.get(350431));
		
		// The directory must exist before saveChartImage opens files inside it.
		FileStore.ensureDirectory(htmlFile);

		// draw graphics for individual elements
        ArrayList elements = reportSource.getElements();
        for (int elemIdx = 0; elemIdx < elements.size(); elemIdx++) {
        	ReportQuestionData questionData;
        	ReportBean qbean;
        	
            ReportElement reportElem = (ReportElement) elements.get(elemIdx);
            
			// Crosstab elements get one render call and no progress update; progress is only
			// reported inside the per-question loop below.
			if(reportElem.getReportType(3)) {
				questionData = reportElem.getReportQuestionData(0);
				qbean = questionData.getDataBean();

				// Image locations use prefix 362993, not the 363063 used for drilldown links,
				// though the separators and indices follow the same pattern.
				String location = StringCrypt.get(362993) + elemIdx + StringCrypt.get(363001);
				
				// output graphics and construct PNG image names.
				renderCrossTabCharts(reportElem, (ReportCrossTabBean)qbean, htmlFile, propString, location);
			} else {
				IntList qNumbers = reportElem.getQuestionNumbers();
				
				// traverse multiple questions supported by compound elements
				for (int qIdx = 0; qIdx < qNumbers.size(); qIdx++) {				
					questionData = reportElem.getReportQuestionData(qIdx);
					qbean = questionData.getDataBean();
					
					// render charts for the essay beans of the question
					ReportBean essay[] = questionData.getEssayBeans();
					for (int eIdx = 0; eIdx < essay.length; eIdx++) {
						// Only essay beans that are ReportQuestionBean instances are charted,
						// whatever the essay comment setting, which differs from the link rules in
						// addReportLinks.
						if (essay[eIdx] != null && essay[eIdx] instanceof ReportQuestionBean) {
							ReportQuestionBean qbean2 = (ReportQuestionBean)essay[eIdx];
		
							// output graphics and construct PNG image names.
							String location = StringCrypt.get(362993) + elemIdx + StringCrypt.get(363012) + qIdx
								+ StringCrypt.get(363016) + eIdx;
							
							renderQuestionCharts(reportElem, qbean2, 
								htmlFile, propString, location, 
								reportElem.getShowNonSelectedOptions());
						}
					}
	
					if (qbean instanceof ReportQuestionBean) {						
						// A question bean with zero respondents gets no chart and no image paths,
						// so the template has none to show for it.
						if (((ReportQuestionBean)qbean).getTotalRespondentCountQuestion() > 0) {
							String location = StringCrypt.get(362993) + elemIdx + StringCrypt.get(363012) + qIdx;
	
							renderQuestionCharts(reportElem, (ReportQuestionBean)qbean, 
								htmlFile, propString, location, 
								reportElem.getShowNonSelectedOptions());
						}
					}else if (qbean instanceof ReportMatrixBean) {
						// Cells are visited in the same column-first order as in addReportLinks;
						// only ReportQuestionBean cells are charted, and here there is no
						// respondent-count check on the matrix.
						ReportBean cell[][] = ((ReportMatrixBean)qbean).getCellReportBeans();
							
						// render charts for each cell bean of a compound element
						for (int cIdx = 0; 
							 cell.length > 0 && cIdx < cell[0].length; cIdx++) {
								for (int rIdx = 0; rIdx < cell.length; rIdx++) {
									if (cell[rIdx][cIdx] != null) {
										if (cell[rIdx][cIdx] instanceof ReportQuestionBean) {
											ReportQuestionBean qbean2 = (ReportQuestionBean)cell[rIdx][cIdx];
						
											// output graphics and construct PNG image names.
											String location = StringCrypt.get(362993) + elemIdx + StringCrypt.get(363012) + qIdx + 
												StringCrypt.get(363020) + rIdx + StringCrypt.get(354741) + cIdx;
											
											renderQuestionCharts(reportElem, qbean2, 
												htmlFile, propString, location, 
												reportElem.getShowNonSelectedOptions());
										}
									}
								}
								
						}
	
						// group cell data for a compound element question. Add sequence for each
						// group.	
						ArrayList group = ((ReportMatrixBean)qbean).getGroupBeans();
						for (int gIdx = 0; gIdx < group.size(); gIdx++) {
							ReportMatrixGroupBean groupBean = (ReportMatrixGroupBean)group.get(gIdx);
		
							// rating items have individual report links
							if (reportElem.isStatisticalDetailsOn() && 
								groupBean.getDataType() == 1) 
							{							
								ArrayList ritem = groupBean.getRatingBeans();
								for (int rIdx = 0; rIdx < ritem.size(); rIdx++) {
									ReportRatingBean ratingItem = (ReportRatingBean)ritem.get(rIdx);
									
									// output graphics and construct PNG image names.
									String location = StringCrypt.get(362993) + elemIdx + StringCrypt.get(363012) + qIdx + 
										StringCrypt.get(363027) + gIdx + StringCrypt.get(363035) + rIdx;
								
									renderQuestionCharts(reportElem, ratingItem, 
										htmlFile, propString, location, true);
								}
							
							// single group oriented link (group totals available here)		
							} else {
								// Groups without rating detail are charted from their crosstab
								// table bean through the crosstab renderer.
								ReportCrossTabBean group_table = groupBean.getMatrixTableBean();
		
								String location = StringCrypt.get(362993) + elemIdx + StringCrypt.get(363012) + qIdx + 
									StringCrypt.get(363027) + gIdx;
								renderCrossTabCharts(reportElem, group_table, htmlFile, propString, location);
							}	
						}
					}
					
					// update progress bar
					double progress = ((double) qIdx * progressMaxPercent) / ((double) qNumbers.size());
					reportSource.setScore( 1, progress );
				}
			}
        }
	}
		
	/**
	 * Render charts for the crosstab report.
	 * 	
	 * @param reportElem
	 * @param cbean
	 * @param htmlFile
	 * @param propString
	 * @param location
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void renderCrossTabCharts(
			ReportElement reportElem, ReportCrossTabBean cbean, 
			File htmlFile, StringBuffer propString, String location) 
		throws FileNotFoundException, IOException 
	{
		// size the charts based on the report element dimensions
		int width = Utilities.parseIntOrDefault(reportElem.getElementAttribute(StringCrypt.get(191739)), 150);
		int height = Utilities.parseIntOrDefault(reportElem.getElementAttribute(StringCrypt.get(191719)), 100);			
		
		// create pie chart image
		if (reportElem.getReportType(10)) {
			PieChart piechart = ReportChartBuilder.createCrossTabPieChart(
				reportSource, reportElem, cbean, true, StringCrypt.get(362966));

			String pieName = location + StringCrypt.get(353902);
			String pieSource = propString.toString() + pieName;

			// store an image of the pie chart
			saveChartImage(piechart, width, height, htmlFile, pieName);						
			cbean.setPieChartImagePath(pieSource);
		}

		// Adjust heights to account for legend carryover
		// create horizontal bar chart image
		if (reportElem.getReportType(8)) {
			BarChart barh = ReportChartBuilder.createCrossTabBarChart(
				reportSource, reportElem, cbean, 3, 
				true, StringCrypt.get(362966));
			
			// A legend taller than the configured height raises only this chart's height: with
			// height 100 and legend 160 the image is 160 pixels high at unchanged width.
			int hheight2 = Math.max(height, ReportChartBuilder.measureLegendHeight(barh));
			
			String barName = location + StringCrypt.get(353911);
			String barSource = propString.toString() + barName;
			saveChartImage(barh, width, hheight2, htmlFile, barName);
			cbean.setHorizontalBarChartImagePath(barSource);
		}

		// create vertical bar chart image
		if (reportElem.getReportType(9)) {
			BarChart barv = ReportChartBuilder.createCrossTabBarChart(
				reportSource, reportElem, cbean, 2, 
				true, StringCrypt.get(362966));
				
			String barName = location + StringCrypt.get(353931);
			String barSource = propString.toString() + barName;	

			// save an image of the vertical bar chart
			saveChartImage(barv, width, height, htmlFile, barName);						
			cbean.setVerticalBarChartImagePath(barSource);
        }
		
		// Report type 12 exists only for crosstab beans; renderQuestionCharts has no branch for
		// it.
		if (reportElem.getReportType(12)) {
			BarChart barb = ReportChartBuilder.createCrossTabBarChart(
				reportSource, reportElem, cbean, 4, 
				true, StringCrypt.get(362966));
			
			String barName = location + StringCrypt.get(362970);
			String barSource = propString.toString() + barName;	
			
			// save an image of the behind bar chart
			saveChartImage(barb, width, height, htmlFile, barName);						
			cbean.setBehindBarChartImagePath(barSource);
		}
	}
	
	/**
	 * Render charts for a single question report.
	 * 	
	 * @param reportElem
	 * @param qbean
	 * @param htmlFile
	 * @param propString
	 * @param location
	 * @param showNonSelectedOptions
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void renderQuestionCharts(
			ReportElement reportElem, ReportQuestionBean qbean, 
			File htmlFile, StringBuffer propString, String location,
			boolean showNonSelectedOptions) 
		throws FileNotFoundException, IOException 
	{
		// size the charts based on the report element dimensions
		int width = Utilities.parseIntOrDefault(reportElem.getElementAttribute(StringCrypt.get(191739)), 150);
		int height = Utilities.parseIntOrDefault(reportElem.getElementAttribute(StringCrypt.get(191719)), 100);			
		
		// create pie chart image
		if (reportElem.getReportType(10)) {
			PieChart piechart = ReportChartBuilder.createPieChart(
				reportSource, reportElem, qbean, showNonSelectedOptions);

			String pieName = location + StringCrypt.get(353902);
			String pieSource = propString.toString() + pieName;

			// store an image of the pie chart
			saveChartImage(piechart, width, height, htmlFile, pieName);						
			qbean.setPieChartImagePath(pieSource);
		}

		// Adjust heights to account for legend carryover
		// create horizontal bar chart image
		if (reportElem.getReportType(8)) {
			BarChart barh = ReportChartBuilder.createBarChart(
				reportSource, reportElem, qbean, 3, 
				showNonSelectedOptions);
			
			// As in the crosstab renderer, only the type 8 bar chart grows to fit its legend.
			int hheight2 = Math.max(height, ReportChartBuilder.measureLegendHeight(barh));
			
			String barName = location + StringCrypt.get(353911);
			String barSource = propString.toString() + barName;
			saveChartImage(barh, width, hheight2, htmlFile, barName);
			qbean.setHorizontalBarChartImagePath(barSource);
		}

		// create vertical bar chart image
		if (reportElem.getReportType(9)) {
			BarChart barv = ReportChartBuilder.createBarChart(
				reportSource, reportElem, qbean, 2, 
				showNonSelectedOptions);
				
			String barName = location + StringCrypt.get(353931);
			String barSource = propString.toString() + barName;	

			// save an image of the vertical bar chart
			saveChartImage(barv, width, height, htmlFile, barName);						
			qbean.setVerticalBarChartImagePath(barSource);
        }
	}
	
	/**
	 * Render the chart image and save it to the specified directory.
	 * 
	 * @param chart		Chart to render
	 * @param width		Width of image in pixels
	 * @param height	Height of image in pixels
	 * @param htmlFile	Directory where images are saved
	 * @param imageName Name of image
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void saveChartImage(Chart chart, int width, int height, File htmlFile, String imageName)
		throws FileNotFoundException, IOException {
		
		// The chart draws itself at the requested pixel size; the file path joins the directory
		// and image name with separator 350431.
		Image image = chart.getImage(width, height);
		String fileName = htmlFile.getPath() + StringCrypt.get(350431) + imageName;
		// An image left from an earlier run with the same name is overwritten, since the stream
		// truncates the file.
		FileOutputStream imageFileOutputStream = new FileOutputStream(fileName);
		
		// encode the image to PNG format and write it on its output stream.
		PngEncoder encoder = new PngEncoder(2);
		encoder.encode(image, imageFileOutputStream);
		
		imageFileOutputStream.flush();
		imageFileOutputStream.close();
	}
	
	/**
	 * Report drilldown links to export.
	 * 
	 * @param messages
	 * @param dataProperties
	 */
	private void putReportLinks(ReportMessages messages, HashMap dataProperties) {
		// Links come from ReportManager, separate from those built in addReportLinks. With none,
		// the method returns before putting anything, including the description. Each non-null
		// location is rewritten in place through DrilldownFactory using displayMode.
		try {
			LinkBean linkBeans[] = ReportManager.getReportLinks(reportSource);
			int linkBeansLength = linkBeans.length;
			if (linkBeans == null || linkBeansLength == 0) {
				return;
			}
			
			dataProperties.put(StringCrypt.get(351769), 
				messages.getDescription());

			// Setup link beans for report drilldown to allow navigation
			ArrayList links = new ArrayList();
			for (int i = 0; i < linkBeansLength; i++) {
				LinkBean linkBean = linkBeans[i];
				String location = linkBean.getLocation();
				if (location != null) {
					linkBean.setLocation(
						DrilldownFactory.buildLocation(location, displayMode));
				}
				links.add(linkBean);
			}
			dataProperties.put(StringCrypt.get(351788), links);
		} catch (Exception e) {
			logger.debug(StringCrypt.get(351810) +
			  Utilities.getStackTraceAsString(e));
		}
	}
	
	/**
	 * Question range text.
	 * @param messages
	 * @param dataProperties
	 */
	public void putQuestionRange(ReportMessages messages, HashMap dataProperties) {		
		dataProperties.put(StringCrypt.get(351751), 
			reportSource.getQuestionRange());
	}
	
	/**
	 * Report title text.
	 * @param messages
	 * @param dataProperties
	 */
	public void putTitle(ReportMessages messages, HashMap dataProperties) {	
		dataProperties.put(StringCrypt.get(351734), 
			messages.getTitle());		
	}

	/**
	 * Report element id.
	 * @param messages
	 * @param dataProperties
	 */
	public void putElementId(ReportMessages messages, HashMap dataProperties) {		
		dataProperties.put(StringCrypt.get(351717), 
			reportSource.getElementId());		
	}
	
	/**
	 * All questions and essay text.
	 * @param messages
	 * @param dataProperties
	 */
	public void putAllQuestionsText(ReportMessages messages, HashMap dataProperties) {
		dataProperties.put(StringCrypt.get(351700), 
			reportSource.getAllQuestionsText());		
	}

	/**
	 * Report info
	 * @param messages
	 * @param dataProperties
	 */
	public void putReportInfo(ReportMessages messages, HashMap dataProperties) throws CodedException {
		// Notes go in first, then dates, respondent counts and invitee data; putDateInfo's
		// CodedException propagates straight out of writeReport.
		dataProperties.put(StringCrypt.get(351684), 
			messages.getNotes());
		putDateInfo(messages, dataProperties);				
		putRespondentCounts(messages, dataProperties);
		putInviteeInfo(messages, dataProperties);
	}	

	/**
	 * Date info
	 * @param messages
	 * @param dataProperties
	 */
	public void putDateInfo(ReportMessages messages, 
		HashMap dataProperties) throws CodedException 
	{	
		// The config id is formatted as epoch milliseconds when positive; otherwise the report
		// date stays the StringCrypt placeholder 351556, which also covers missing start and end
		// dates.
		long configId = reportSource.getConfigId();
		
		String reportDate = StringCrypt.get(351556);		
		TimeZone zone = reportSource.getTimeZone();
		// One formatter, built from the context locale and time zone, serves all three dates, so
		// they share format and zone.
		SimpleDateFormat formatter = 
			Utilities.createDateFormat(reportSource.getLocale(), zone, 0, 0);

		if (configId > 0) {
			reportDate = formatter.format(new Date(configId));
		}
		
		dataProperties.put(StringCrypt.get(351558), 
			messages.getHeader());		
		dataProperties.put(StringCrypt.get(351574), 
			reportDate);
		
		long surveyStartDate = 0;
		long surveyEndDate = 0;
		try {
			long surveyId = reportSource.getSurveyId();
			
			// retrieve the survey date range
			Survey survey = SurveyManager.getSurvey(
				SystemGlobals.getConnection(), surveyId);
			surveyStartDate = survey.getStartDate();
			surveyEndDate = survey.getEndDate();
		} catch(DataAccessException dae) {
			throw new CodedException(
				StringCrypt.get(351590) + dae.getMessage());
		}
		
		// format the start date
		String startDate = StringCrypt.get(351556);		

		// A start or end value of 0 is treated as unset, so the placeholder is shown instead of
		// the 1970 epoch date.
		if (surveyStartDate > 0) {
			startDate = formatter.format(new Date(surveyStartDate));
		} 
		
		// format the end date
		String endDate = StringCrypt.get(351556);
		if (surveyEndDate > 0) {
			endDate = formatter.format(
				new Date(surveyEndDate));
		} 

		dataProperties.put(StringCrypt.get(351626), 
			messages.getSubtitle());
		dataProperties.put(StringCrypt.get(351641), 
			startDate);
		dataProperties.put(StringCrypt.get(351656), 
			messages.getCaption());
		dataProperties.put(StringCrypt.get(351670), 
			endDate);
	}

	/**
	 * Respondent counts
	 * @param messages
	 * @param dataProperties
	 */
	public void putRespondentCounts(ReportMessages messages, 
		HashMap dataProperties) 
	{	
		ReportDataBean data = reportSource.getDataBean();			
		// The total respondent label and count are added only when getReportType() is true; the
		// completed count is always added. Counts become strings by concatenation with an empty
		// literal.
		if (reportSource.getReportType()) {		
			dataProperties.put(StringCrypt.get(351458), 
				messages.getDateLabel());
			dataProperties.put(StringCrypt.get(351481), 
				"" + data.getTotalRespondentCount());
		}
		
		dataProperties.put(StringCrypt.get(351504), 
			messages.getAuthorLabel());
		dataProperties.put(StringCrypt.get(351530), 
			"" + data.getCompletedRespondentCount());
	}
	
	/**
	 * Invitee info
	 * @param messages
	 * @param dataProperties
	 */
	public void putInviteeInfo(ReportMessages messages, HashMap dataProperties) {
		ReportDataBean data = reportSource.getDataBean();			
		// With no invitees, all six invitee keys are left out of the map, not set to zero.
		if (data.getInviteeCount() > 0) {
			// invitee and response date properties
			dataProperties.put(StringCrypt.get(351332), 
				messages.getTitleLabel());
			dataProperties.put(StringCrypt.get(351350), 
				"" + data.getInviteeCount());
			dataProperties.put(StringCrypt.get(351368), 
				messages.getTypeLabel());
	
			dataProperties.put(StringCrypt.get(351395), 
				"" + data.getInviteeCountResponded());
			dataProperties.put(StringCrypt.get(351422), 
				messages.getScopeLabel());
			dataProperties.put(StringCrypt.get(351440), 
				"" + data.getResponseRate());
		}	
	}

	/**
	 * Report summary
	 * @param messages
	 * @param dataProperties
	 */
	public void putSummary(ReportMessages messages, HashMap dataProperties) {
		dataProperties.put(StringCrypt.get(351311), 
			messages.getSummary());			
	}

	/**
	 * Essay labels
	 * @param messages
	 * @param dataProperties
	 */
	public void putEssayLabels(ReportMessages messages, HashMap dataProperties) {
		dataProperties.put(StringCrypt.get(351267), 
			messages.getRowLabel());			
		dataProperties.put(StringCrypt.get(351289), 
			messages.getRegionCode());			
	}

	
	/**
	 *  Bar group labels
	 * @param messages
	 * @param dataProperties
	 */
	public void putGroupLabels(ReportMessages messages, HashMap dataProperties) {
		dataProperties.put(StringCrypt.get(351231), 
			messages.getTotalLabel());			
		dataProperties.put(StringCrypt.get(351249), 
			messages.getColumnLabel());			
	}

	/**
	 * Image labels
	 * @param messages
	 * @param dataProperties
	 */
	public void putImageLabels(ReportMessages messages, HashMap dataProperties) {
		dataProperties.put(StringCrypt.get(351169), 
			messages.getMaxLabel());			
		dataProperties.put(StringCrypt.get(351200), 
			messages.getMinLabel());			
	}
		
	/**
	 * Rating item labels
	 * @param messages
	 * @param dataProperties
	 */
	public void putInviteeLabels(ReportMessages messages, HashMap dataProperties) {
		dataProperties.put(StringCrypt.get(351125), 
			messages.getAverageLabel());			
		dataProperties.put(StringCrypt.get(351147), 
			messages.getSumLabel());			
	}
	
	/**
	 * System messages
	 * @param messages
	 * @param dataProperties
	 */
	public void putMessageLabels(ReportMessages messages, 
		HashMap dataProperties) 
	{	
		dataProperties.put(StringCrypt.get(350566), 
			messages.getErrorText());			
		dataProperties.put(StringCrypt.get(350591), 
			messages.getPrintText());			
		dataProperties.put(StringCrypt.get(350600), 
			messages.getWarningText());			
		dataProperties.put(StringCrypt.get(350617), 
			messages.getFailText());			
		dataProperties.put(StringCrypt.get(350636), 
			messages.getSuccessText());			
		dataProperties.put(StringCrypt.get(350655), 
			messages.getEmptyText());			
		dataProperties.put(StringCrypt.get(350674), 
			messages.getInfoText());			
		dataProperties.put(StringCrypt.get(350692), 
			messages.getCloseText());			
		dataProperties.put(StringCrypt.get(350715), 
			messages.getSaveText());			
		dataProperties.put(StringCrypt.get(350748), 
			messages.getLoadText());			
		dataProperties.put(StringCrypt.get(350771), 
			messages.getResetText());			
		dataProperties.put(StringCrypt.get(350800), 
			messages.getApplyText());			
		dataProperties.put(StringCrypt.get(350826), 
			messages.getDeleteText());			
		dataProperties.put(StringCrypt.get(350859), 
			messages.getEditText());			
		dataProperties.put(StringCrypt.get(350890), 
			messages.getAddText());			
		dataProperties.put(StringCrypt.get(350931), 
			messages.getSearchText());			
		dataProperties.put(StringCrypt.get(350948), 
			messages.getStartText());			
		dataProperties.put(StringCrypt.get(350961), 
			messages.getNextText());			
		dataProperties.put(StringCrypt.get(350974), 
			messages.getFirstText());			
		dataProperties.put(StringCrypt.get(350988), 
			messages.getPrevText());			
		dataProperties.put(StringCrypt.get(351001), 
			messages.getEndText());			
		dataProperties.put(StringCrypt.get(351013), 
			messages.getLastText());
		dataProperties.put(StringCrypt.get(351031), 
			messages.getExportText());						
		dataProperties.put(StringCrypt.get(351050), 
			messages.getMoreText());			
		dataProperties.put(StringCrypt.get(351069), 
			messages.getHintText());			
		dataProperties.put(StringCrypt.get(351089), 
			messages.getNoteLabel());			

		// sequence of the report elements
		SimpleSequence sections = new SimpleSequence();
		
		// Elements are added in list order, so the template iterates them in the same order used
		// for link and image locations.
		ArrayList elements = reportSource.getElements();
		for (int i = 0; i < elements.size(); i++) {
			ReportElement elem = (ReportElement)elements.get(i);
			sections.add(elem);
		}
		dataProperties.put(StringCrypt.get(351109), sections);
	}
	
	/**
	 * Footer text
	 * @param messages
	 * @param dataProperties
	 */
	public void putFooter(ReportMessages messages, HashMap dataProperties) {
		dataProperties.put(StringCrypt.get(350547), 
			messages.getFooter());
	}

	/**
	 * Percent and count labels
	 * @param messages
	 * @param dataProperties
	 */
	public void putPercentAndCountLabels(ReportMessages messages, HashMap dataProperties) {
		dataProperties.put(StringCrypt.get(350491), 
			messages.getPercentLabel());			

		dataProperties.put(StringCrypt.get(350519), 
			messages.getCountLabel());			
		}
	
	/**
	 * Reporting period and region labels
	 * @param messages
	 * @param dataProperties
	 */
	public void putPeriodAndRegionLabels(ReportMessages messages, HashMap dataProperties) {
		dataProperties.put(StringCrypt.get(350459), 
			messages.getPeriodLabel());			
		
		dataProperties.put(StringCrypt.get(350475), 
			messages.getRegionLabel());			
	}

	/**
	 * Report name.
	 * @param messages
	 * @param dataProperties
	 */
	public void putReportName(ReportMessages messages, HashMap dataProperties) {
		dataProperties.put(StringCrypt.get(350441), 
			reportSource.getName());			
	}
	
	/**
	 * Uses the filter set's file name as a folder under the primary store when a filter set exists
	 * and that folder is a directory; otherwise it uses the fixed name 350433 under the same
	 * store. The result is recomputed on each call, so the constructor and writeReport each
	 * compute it separately.
	 */
	private String getTemplateDirectory( ReportContext context ) {
		String templateDirectory = null;

		if ( context.getFilterSet() != null )	{
			templateDirectory = FileStore.primaryStoreDir().getAbsolutePath() +
				StringCrypt.get(350431) + context.getFilterSet().getFileName();
		}
		
		// fall back to the default template directory
		if ( templateDirectory == null || ! new File(templateDirectory).isDirectory() ) {
			templateDirectory = FileStore.primaryStoreDir().getAbsolutePath() +
				StringCrypt.get(350431) + StringCrypt.get(350433);
		}

		return templateDirectory;
	}

	/**
	 * Add plugin content to each corresponding data bean.
	 *
	 */
	private void addPluginResults() {
        // For each element and each question index, runs the element's plugin report types in list
        // order and stores the collected HTML strings on the question's data bean. Plugins that
        // PluginLoader cannot find are skipped. An element with no plugin types leaves its beans
        // untouched. Crosstab elements are included, since there is no report type check here.
        ArrayList elements = reportSource.getElements();
        for (int elemIdx = 0; elemIdx < elements.size(); elemIdx++) {			
			ReportElement reportElem = (ReportElement)elements.get(elemIdx);		
			IntList qNumbers = reportElem.getQuestionNumbers();
			for (int i = 0; i < qNumbers.size(); i++) {
				ReportQuestionData qData = reportElem.getReportQuestionData(i);
				ReportBean dBean = qData.getDataBean();

				StringList pluginList = reportElem.getPluginReportTypes(); 
				if (pluginList != null && pluginList.size() > 0) {
					ArrayList reportList = new ArrayList();
					for (int itr = 0; itr < pluginList.size(); itr++) {
						IReportElement reportPlugin = 
							(IReportElement) PluginLoader.findPlugin(pluginList.get(itr));
						// skip plugins that are not available
						if (reportPlugin != null) {
							// The plugin receives the survey id, the question loop index and the
							// report id.
							reportList.add(reportPlugin.getQuestionReportHTML(
								reportSource.getSurveyId(), i, 
								reportSource.getReportId()));
						}
					}
					
					dBean.setPluginResults(reportList);
				}
			}			
        }
	}
}
