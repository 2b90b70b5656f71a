/*
 * Produces a survey report file in PDF or HTML through JasperReports. Both export methods first
 * call createDatasource, which fills one parameter map with localized texts, survey statistics and
 * drilldown links, and turns each chart attribute of the survey into wrapped question beans
 * carrying frequency tables, cross tabs, statistics and chart renderers. While these are built, a
 * running content counter kept in the same map grows and is finally turned into a page estimate.
 * The compiled main template in the survey's template directory is then filled with a file
 * virtualizer, the pages from the marker page onward are moved to the front, and the chosen
 * exporter writes the file. Resized chart templates are compiled into a per-survey temporary
 * folder that deleteTempFiles removes after a successful export, and createItem, the
 * ReportItemFactory method, returns a cached template list.
 */
package app.report;

import survey.model.Element2;
import survey.model.Form;
import survey.model.Chart2;
import survey.model.Grid;
import survey.model.ItemList;
import survey.model.Matrix;
import survey.model.Option;
import survey.model.Question2;
import survey.model.RatingQuestion;
import survey.model.ScaleQuestion;
import survey.model.Stats;
import survey.model.TextQuestion;

import app.exception.SurveyException;
import app.strings.StringTable;

import com.bridalix.chart.BarChart;
import com.bridalix.chart.PieChart;
import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.FileStorage;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.TemplateRegistry;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.report.reportfile.CommentBean;
import com.bridalix.survey.business.report.reportfile.CrossTabTableBean;
import com.bridalix.survey.business.report.reportfile.CrossTabTableColumnRowBean;
import com.bridalix.survey.business.report.reportfile.EasyChartsRenderer;
import com.bridalix.survey.business.report.reportfile.FrequencyTableBean;
import com.bridalix.survey.business.report.reportfile.FrequencyTableRowBean;
import com.bridalix.survey.business.report.reportfile.ReportDatasource;
import com.bridalix.survey.business.report.reportfile.ReportDatasourceQuestion;
import com.bridalix.survey.business.report.reportfile.ReportDatasourceQuestionWrapper;
import com.bridalix.survey.business.report.reportfile.ReportDatasourceQuestionWrapperList;
import com.bridalix.survey.business.report.reportfile.ReportFileProgressMonitor;
import com.bridalix.survey.business.report.reportfile.StatisticalDetailBean;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.IReportElement;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.TemplateList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Writes a survey report as PDF or HTML by collecting question beans and parameters and filling a
 * compiled JasperReports template. createItem is its ReportItemFactory method.
 */
public class ReportFileWriter implements ReportItemFactory {

    protected static final Logger logger = Logger.getLogger(StringTable.get(184930));

    private static final String executiveSummaryLabel = "LabelExecutiveSummary";

    private static final String tableOfContentsLabel = "LabelTableOfContents";

    private static final String drilldownInfoLabel = "LabelDrilldownInfo";

    private static final String reportInfoLabel = "LabelReportInfo";

    private static final String reportSummaryLabel = "LabelReportSummary";

    private static final String reportDateLabel = "LabelReportDate";

    private static final String storedRespondentsLabel = "LabelStoredRespondents";

    private static final String completedRespondentsLabel = "LabelCompletedRespondents";

    private static final String inviteeCountLabel = "LabelInviteeCount";

    private static final String inviteeRespondedLabel = "LabelInviteeCountResponded";

    private static final String responseRateLabel = "LabelResponseRate";

    private static final String frequencyTableTitleLabel = "LabelFrequencyTableTitle";

    private static final String textListTitleLabel = "LabelTextListTitle";

    private static final String sumLabel = "LabelSum";

    private static final String notAnsweredLabel = "LabelNotAnswered";

    private static final String conclusionLabel = "LabelConclusion";

    private static final String introductionLabel = "LabelIntroduction";

    private static final String methodOfResearchLabel = "LabelMethodOfResearch";

    private static final String preliminaryReviewLabel = "LabelPreliminaryResearchReview";

    private static final String researchFindingsLabel = "LabelSurveyResearchFindings";

    private static final String weightLabel = "LabelWeight";

    private static final String codeLabel = "LabelCode";

    private static final String absoluteFrequencyLabel = "LabelAbsoluteFrequency";

    private static final String cumulativeAbsoluteLabel = "LabelCumulativeAbsoluteFrequency";

    private static final String relativeFrequencyLabel = "LabelRelativeFrequency";

    private static final String cumulativeRelativeLabel = "LabelCumulativeRelativeFrequency";

    private static final String adjustedRelativeLabel = "LabelAdjustedRelativeFrequency";

    private static final String cumulativeAdjustedLabel = "LabelCumulativeAdjustedRelativeFrequency";

    private static final String relativeFrequencyColumnLabel = "LabelRelativeFrequencyColumn";

    private static final String relativeFrequencyRowLabel = "LabelRelativeFrequencyRow";

    private static final String numberSequenceLabel = "LabelNumberSequence";

    private static final String noDataLabel = "LabelNoData";

    private static final String reportTitleValue = "ValueReportTitle";

    private static final String executiveSummaryValue = "ValueExecutiveSummary";

    private static final String reportDateValue = "ValueReportDate";

    private static final String storedRespondentsValue = "ValueStoredRespondents";

    private static final String completedRespondentsValue = "ValueCompletedRespondents";

    private static final String inviteeCountValue = "ValueInviteeCount";

    private static final String inviteeRespondedValue = "ValueInviteeCountResponded";

    private static final String responseRateValue = "ValueResponseRate";

    private static final String conclusionValue = "ValueConclusion";

    private static final String introductionValue = "ValueIntroduction";

    private static final String methodOfResearchValue = "ValueMethodOfResearch";

    private static final String preliminaryReviewValue = "ValuePreliminaryResearchReview";

    private static final String researchFindingsValue = "ValueSurveyResearchFindings";

    private static final String contentCountLabel = "ContentCount";

    private static final String tocPageCount = "TocPageCount";

    private static final String templateFolder = "TemplateFolder";

    private static final String templateFile = "template.jasper";

    private static final String frequencyAdvancedFile = "frequency_advanced.jasper";

    private static final String frequencyAdvancedMultipleFile = "frequency_advanced_multiple_on.jasper";

    private static final String frequencySimpleFile = "frequency_simple.jasper";

    private static final String frequencySimpleMultipleFile = "frequency_simple_multiple_on.jasper";

    private static final String crosstabAdvancedFile = "crosstab_advanced.jasper";

    private static final String crosstabAdvancedMultipleFile = "crosstab_advanced_multiple_on.jasper";

    private static final String crosstabSimpleFile = "crosstab_simple.jasper";

    private static final String crosstabSimpleMultipleFile = "crosstab_simple_multiple_on.jasper";

    private static final String pieChartFile = "piechart.jasper";

    private static final String barChartHorizontalFile = "barChartHorizontal.jasper";

    private static final String barChartVerticalFile = "barChartVertical.jasper";

    private static final String barChartBehindFile = "barChartBehind.jasper";

    private static final String pieChartJrxmlName = "pieChart.jrxml";

    private static final String barChartHorizontalJrxmlName = "barChartHorizontal.jrxml";

    private static final String barChartVerticalJrxmlName = "barChartVertical.jrxml";

    private static final String barChartBehindJrxmlName = "barChartBehind.jrxml";

    private static final String showReportInfo = "ShowReportInfo";

    private static final String showDrilldownInfo = "ShowDrilldownInfo";

    private static final String showCode = "ShowCode";

    private static final String showWeight = "ShowWeight";

    private static final String drilldownLinkList = "DrilldownLinkList";

    private static final String hidePages = "HidePages";

    private static final String pageMarker = "#0";

    private static final String filesSuffix = "_files";

    /**
     * Question-type selectors handed to selectTitle: addFrequency passes typeOne,
     * addSimpleQuestion mostly typeTwo and addSubQuestion typeThree. addGridQuestion also compares
     * a form's index with typeOne to decide whether that grid row expands into text-question beans
     * instead of a cross tab.
     */
    private static final int typeOne = 1;

    private static final int typeTwo = 2;

    private static final int typeThree = 3;

    private static final String reportIdKey = "ReportId";

    private static final String fileTypeKey = "FileType";

    private static final String reportFileTypeKey = "ReportFileType";

    private static final String fileTypeParam = "fileType=";

    public static final int pdfFormat = 1;

    public static final int htmlFormat = 2;

    private static final String defaultKey = "default";

    private static final String tempKey = "temp";

    private static final String chartKey = "chart";

    private static final String tocMarker = "HIDDEN TEXT TO MARK THE BEGINNING OF THE TABEL OF CONTENTS";

    private static final String reKey = "re_";

    private static final String crosstabKey = "_crosstab_";

    private static final String questionKey = "_q_";

    private static final String elementKey = "_e_";

    private static final String cellKey = "_cell_";

    private static final String groupKey = "_group_";

    /**
     * Together with rowsPerPage this drives putPageCount: up to 37 counted entries give one page;
     * above that a second page is counted plus one more for each whole 42 entries past the first
     * 37. For example 100 entries give 1 + 1 + 63/42 = 3 pages.
     */
    private static final int firstPageRows = 37;

    /**
     * Entries assumed to fit on each page after the first one in putPageCount; see firstPageRows
     * for a worked count.
     */
    private static final int rowsPerPage = 42;

    public static final String contentReferenceStart = "[##";

    public static final String contentTextEnd = "##]";

    /**
     * Holds eighteen hex colour codes separated by a comma and a space, so code that splits it on
     * commas has to trim each entry.
     */
    public static final String contentTypeColors = "#AEE089, #A4C28C, #FFBA47, #FFE099, #F4FF99, #D3EFFD, #D9D7D8, #DEA19C, #9BBEDE, #DBB8D9, #255084, #E8A1F5, #FFB299, #FF99CC, #A6EADE, #E2DFA8, #BDB277, #E5FF99";

    /**
     * Chart format code for vertical bars. Horizontal bars use this value plus one, which is 3,
     * and addCrossTabCharts passes 4 for the bars-behind style, so the three bar layouts are told
     * apart by these codes.
     */
    private static final int crossTabChartType = 2;

    /**
     * Values reported through survey.setNumber for the task: 5 when createDatasource starts, 10
     * just before filling and 50 before or around exporting. The remaining advance comes from the
     * ReportFileProgressMonitor attached to the exporter.
     */
    private static final double progressFive = 5.0;

    public static final double progressTen = 10.0;

    public static final double progressHalf = 50.0;

    private static final String singleResponseUrl = "/admin/responses.do?action=viewSingleResponse";

    /**
     * Builds the datasource, fills the main template and writes a PDF to file. Datasource failures
     * are rethrown as SurveyException with the stack trace text; any later Throwable, including
     * Errors, is rethrown the same way with the output path added, so callers only ever see
     * SurveyException from this method's own steps.
     */
    protected void exportPdf(SurveyDocument survey, File file, int taskId) throws SurveyException {

        logger.debug(StringTable.get(357239) + survey.getHeader() + StringTable.get(98128) + survey.getDefinitionId());

        JasperPrint jprint = null;

        ReportDatasource datasource = null;
        try {
            datasource = createDatasource(survey, taskId);

            HashMap parameters = datasource.getReportParameters();
            // Adds Boolean.FALSE under key 357294 to the map returned by getReportParameters; the
            // HTML export does not add this entry.
            parameters.put(StringTable.get(357294), Boolean.FALSE);

        } catch (Exception e) {
            throw new SurveyException(StringTable.get(357315) + Utilities.getStackTraceAsString(e));
        }
        try {
            // The main compiled template lies in the survey's template directory from
            // getSurveyDirectory, under the file name stored at key 357014.
            String templateName = getSurveyDirectory(survey) + StringTable.get(340595) + StringTable.get(357014);
            FileStorage.ensureFile(file);

            // Swap files for the virtualizer go in a subfolder of the output file's folder.
            // JRFileVirtualizer with size 2 keeps at most two filled pages in memory and writes
            // the others to that folder, which bounds memory use for long reports.
            String virtualizerDirectory = file.getParent() + StringTable.get(340595) + StringTable.get(343390);
            File vd = new File(virtualizerDirectory);
            FileStorage.ensureDirectory(vd);
            JRFileVirtualizer virtualizer = new JRFileVirtualizer(2, virtualizerDirectory);

            survey.setNumber(taskId, progressTen);
            jprint = fillJasperPrint(templateName, datasource.getReportParameters(), datasource.getDatasourceCollection(), virtualizer);
            // The monitor is created after filling because it needs the number of pages the
            // exporter will walk through.
            ReportFileProgressMonitor progressMonitor = new ReportFileProgressMonitor(survey.getSurveyId(), taskId, jprint.getPages().size());
            JRPdfExporter exporterPDF = new JRPdfExporter();
            exporterPDF.setParameter(JRExporterParameter.JASPER_PRINT, jprint);
            exporterPDF.setParameter(JRExporterParameter.OUTPUT_FILE, file);
            exporterPDF.setParameter(JRExporterParameter.PROGRESS_MONITOR, progressMonitor);
            survey.setNumber(taskId, progressHalf);
            exporterPDF.exportReport();
            // Cleanup removes the swap files first, because File.delete on the folder only
            // succeeds when it is empty; deleteTempFiles then removes the per-survey resized chart
            // templates. These steps run only after the export returned, so a failure leaves both
            // folders on disk.
            virtualizer.cleanup();
            vd.delete();
            deleteTempFiles(survey);
        } catch (Throwable t) {
            throw new SurveyException(StringTable.get(357400) + file.getAbsolutePath() + StringTable.get(811) + Utilities.getStackTraceAsString(t));
        }
    }

    /**
     * Same pipeline as exportPdf but with the HTML exporter. Images are written into a folder next
     * to the output file and referenced through the URI from buildImagesUri, and the HTML built by
     * buildHtmlHeader and buildHtmlFooter is placed around the exported pages.
     */
    protected void exportHtml(SurveyDocument survey, File file, int taskId, int format) throws SurveyException {

        // Building this debug message loads and caches the class named at key 356877 on first use.
        // If that class cannot be found, the NoClassDefFoundError from loadClass leaves the method
        // before any SurveyException wrapping takes place.
        logger.debug(StringTable.get(356812) + survey.getHeader() + StringTable.get(98128) + survey.getDefinitionId() + StringTable.get(356868) + ((fillTextElementClass == null) ? (fillTextElementClass = loadClass(StringTable.get(356877))) : fillTextElementClass));

        JasperPrint jprint = null;
        ReportDatasource datasource = null;
        try {
            datasource = createDatasource(survey, taskId);
        } catch (Exception e) {
            throw new SurveyException(StringTable.get(356928) + Utilities.getStackTraceAsString(e));
        }

        try {

            String templateName = getSurveyDirectory(survey) + StringTable.get(340595) + StringTable.get(357014);

            FileStorage.ensureFile(file);

            String virtualizerDirectory = file.getParent() + StringTable.get(340595) + StringTable.get(343390);
            File vd = new File(virtualizerDirectory);
            FileStorage.ensureDirectory(vd);
            JRFileVirtualizer virtualizer = new JRFileVirtualizer(2, virtualizerDirectory);

            survey.setNumber(taskId, progressTen);
            jprint = fillJasperPrint(templateName, datasource.getReportParameters(), datasource.getDatasourceCollection(), virtualizer);
            // The image folder name is derived from the output file name by a regular expression
            // replacement (keys 1594 and 340611) plus the suffix at key 357030, and the folder is
            // created beside the output file.
            String imageFolderName = file.getName().replaceAll(StringTable.get(1594), StringTable.get(340611)) + StringTable.get(357030);
            File imageFolder = new File(file.getParentFile(), imageFolderName);

            FileStorage.ensureDirectory(imageFolder);
            ReportFileProgressMonitor progressMonitor = new ReportFileProgressMonitor(survey.getSurveyId(), taskId, jprint.getPages().size());
            JRHtmlExporter exporterHTML = new JRHtmlExporter();
            exporterHTML.setParameter(JRExporterParameter.JASPER_PRINT, jprint);
            exporterHTML.setParameter(JRExporterParameter.OUTPUT_FILE, file);
            // Switching off image alignment stops the JasperReports HTML exporter from emitting
            // small spacer images to position elements.
            exporterHTML.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
            exporterHTML.setParameter(JRHtmlExporterParameter.HTML_HEADER, buildHtmlHeader(survey));
            exporterHTML.setParameter(JRHtmlExporterParameter.HTML_FOOTER, buildHtmlFooter(survey));
            // IMAGES_DIR is where the exporter writes the image files, while IMAGES_URI is the
            // prefix written into the HTML for each image, so the URI from buildImagesUri has to
            // lead to this same folder for the pictures to appear.
            exporterHTML.setParameter(JRHtmlExporterParameter.IMAGES_DIR, imageFolder);
            exporterHTML.setParameter(JRHtmlExporterParameter.IMAGES_URI, buildImagesUri(survey, imageFolderName));
            exporterHTML.setParameter(JRHtmlExporterParameter.CHARACTER_ENCODING, SystemGlobals.getCharacterEncoding());
            exporterHTML.setParameter(JRExporterParameter.PROGRESS_MONITOR, progressMonitor);
            exporterHTML.exportReport();
            survey.setNumber(taskId, progressHalf);
            exporterHTML.exportReport();
            virtualizer.cleanup();
            vd.delete();
            deleteTempFiles(survey);
        } catch (Throwable t) {
            throw new SurveyException(StringTable.get(357037) + file.getAbsolutePath() + StringTable.get(811) + Utilities.getStackTraceAsString(t));
        }
    }

    /**
     * Fills the compiled template at templateName from the wrapped question beans, reorders the
     * result with removeTrailingPages and logs the elapsed milliseconds. The virtualizer is put
     * into reportParameters under key 356751 before filling, so the caller's map holds that entry
     * afterwards.
     */
    private JasperPrint fillJasperPrint(String templateName, HashMap reportParameters, ArrayList dataSources, JRFileVirtualizer virtualizer) throws JRException {

        long start = System.currentTimeMillis();

        reportParameters.put(StringTable.get(356751), virtualizer);
        JasperPrint jprint = removeTrailingPages(JasperFillManager.fillReport(templateName, reportParameters, new JRBeanCollectionDataSource(dataSources)));

        // Marks the virtualized pages read-only once filling is done, so the exporters only read
        // the swapped-out pages back.
        virtualizer.setReadOnly(true);

        logger.debug(StringTable.get(356770) + (System.currentTimeMillis() - start));
        return jprint;
    }

    /**
     * Resets the content counter under key 343395 to 0, then lets putMessageParameters and
     * buildQuestionList add to it before putPageCount turns it into a page estimate. The order
     * matters: buildQuestionList starts from the value putMessageParameters left, and putPageCount
     * must see the final total. The question bean list becomes the datasource collection.
     */
    private ReportDatasource createDatasource(SurveyDocument survey, int taskId) throws Exception {

        ReportDatasource reportDatasource = new ReportDatasource();

        // Reports 5 for the task before any parameter is built; the exporters report 10 and 50
        // later.
        survey.setNumber(taskId, progressFive);
        HashMap parameters = reportDatasource.getReportParameters();
        parameters.put(StringTable.get(343395), new Integer(0));

        putMessageParameters(survey, parameters, taskId);
        ArrayList questionList = buildQuestionList(survey, parameters, taskId);

        putPageCount(parameters);
        reportDatasource.setDatasourceCollection(questionList);
        return reportDatasource;
    }

    /**
     * Puts survey and task ids, the template directory, visibility flags and every localized text
     * the main template shows into parameters. It adds one to the content counter for the
     * drilldown block when it is visible and one for the survey info block, so a counter of 0 ends
     * at 2 with drilldown shown and at 1 otherwise.
     */
    private void putMessageParameters(SurveyDocument survey, HashMap parameters, int taskId) {

        parameters.put(StringTable.get(356227), new Long(survey.getSurveyId()));
        parameters.put(StringTable.get(356236), new Integer(taskId));
        // Key 356245 receives the entry at key 356260 with the task id appended as text.
        parameters.put(StringTable.get(356245), StringTable.get(356260) + taskId);
        int size = (Integer) parameters.get(StringTable.get(343395));
        LocaleMessages msg = survey.getTemplate();
        parameters.put(StringTable.get(356270), getSurveyDirectory(survey));
        // Drilldown is visible only when it is both enabled and shown. Its counter entry is added
        // even when putDrilldownParameters returns early without putting any links.
        boolean visibleDrilldown = survey.isDrilldownEnabled() && survey.isDrilldownShown();
        parameters.put(StringTable.get(356285), new Boolean(visibleDrilldown));

        if (visibleDrilldown) {
            putDrilldownParameters(survey, parameters, taskId);
            size += 1;
        }

        // The survey info flag is fixed to true, so the info parameters are put and counted on
        // each call.
        boolean visibleSurveyInfo = true;
        parameters.put(StringTable.get(356303), new Boolean(visibleSurveyInfo));

        if (visibleSurveyInfo) {
            putSurveyInfoParameters(survey, parameters);
            size += 1;
        }

        putMessageLabelParameters(survey, parameters);

        String logo = survey.getLogo();

        parameters.put(StringTable.get(356318), logo);
        // The following entries copy titles, section texts and labels from the survey's
        // LocaleMessages one to one; each key is paired with exactly one getter, so the template
        // reads them by those keys.
        parameters.put(StringTable.get(356335), msg.getMessageTitle());
        parameters.put(StringTable.get(356356), msg.getMessageA2());
        parameters.put(StringTable.get(356378), msg.getExecutiveSummaryText());
        parameters.put(StringTable.get(356400), msg.getMessageJ2());
        parameters.put(StringTable.get(356418), msg.getConclusionText());
        parameters.put(StringTable.get(356436), msg.getMessageG2());
        parameters.put(StringTable.get(356458), msg.getIntroductionText());
        parameters.put(StringTable.get(356480), msg.getMessageK2());
        parameters.put(StringTable.get(356511), msg.getMethodOfResearchText());
        parameters.put(StringTable.get(356542), msg.getMessageM2());
        parameters.put(StringTable.get(356570), msg.getPreliminaryReviewText());
        parameters.put(StringTable.get(356598), msg.getMessageO2());
        parameters.put(StringTable.get(356614), msg.getResearchFindingsText());
        parameters.put(StringTable.get(356630), msg.getTableOfContentsLabel());
        parameters.put(StringTable.get(356655), msg.getReportSummaryLabel());
        parameters.put(StringTable.get(356674), msg.getMessageZ2());
        parameters.put(StringTable.get(356691), msg.getMessageAI());
        parameters.put(StringTable.get(356700), msg.getMessageU());
        parameters.put(StringTable.get(356719), msg.getNotAnsweredLabel());

        // Writes the counter back after both optional blocks; buildQuestionList reads this value
        // as its starting point.
        parameters.put(StringTable.get(343395), new Integer(size));
        parameters.put(StringTable.get(356731), Boolean.FALSE);
        parameters.put(StringTable.get(356740), Boolean.FALSE);
    }

    /**
     * Builds the breadcrumb links with ReportManager.buildBreadcrumbs, appends the task id to each
     * link location and stores the header text and the link list under keys 356091 and 356110. An
     * empty breadcrumb array returns before any entry is put, and any exception is only logged, so
     * the report is still produced without drilldown links.
     */
    private void putDrilldownParameters(SurveyDocument survey, HashMap parameters, int taskId) {

        try {
            LinkBean[] linkBeans = ReportManager.buildBreadcrumbs(survey);
            int size = linkBeans.length;
            if (linkBeans == null || size == 0) {
                return;
            }
            LocaleMessages msg = survey.getTemplate();
            parameters.put(StringTable.get(356091), msg.getMessageHeader());

            ArrayList linkList = new ArrayList();

            for (int i = 0; i < size; i++) {
                LinkBean link = (LinkBean) linkBeans[i];
                String location = link.getLocation();
                if (location != null) {
                    // The LinkBean objects returned by buildBreadcrumbs are changed in place, so
                    // their location keeps the appended task id; links with a null location are
                    // added unchanged.
                    String href = ColumnList.appendIntParam(location, taskId);
                    link.setLocation(href);
                }
                linkList.add(link);
            }
            parameters.put(StringTable.get(356110), linkList);
        } catch (Exception e) {
            logger.debug(StringTable.get(356128) + Utilities.getStackTraceAsString(e));
        }
    }

    /**
     * Adds the report info block: the report time formatted with the survey's locale and time
     * zone, and the total response count. One more label and value pair is added only when
     * survey.getRequired() is true, and three more pairs only when abandoned responses exceed
     * zero. Numbers are stored as strings through concatenation with an empty string, so 125
     * becomes the text 125.
     */
    private void putSurveyInfoParameters(SurveyDocument survey, HashMap parameters) {

        LocaleMessages msg = survey.getTemplate();
        parameters.put(StringTable.get(355819), msg.getMessageZI());
        Stats stats = survey.getDebug();

        SimpleDateFormat dateFormat = Utilities.getDateFormat(survey.getLocale(), survey.getTimeZone(), 0, 0);
        parameters.put(StringTable.get(355835), msg.getMessagePut());
        parameters.put(StringTable.get(355851), dateFormat.format(new Date(survey.getReportTime())));
        if (survey.getRequired()) {
            parameters.put(StringTable.get(355867), msg.getMessageZ());
            parameters.put(StringTable.get(355890), "" + stats.getEndTime());
        }
        parameters.put(StringTable.get(355913), msg.getMessageC());
        parameters.put(StringTable.get(355939), "" + stats.getTotalResponses());
        if (stats.getAbandonedResponses() > 0) {
            parameters.put(StringTable.get(355965), msg.getMessageB());
            parameters.put(StringTable.get(355983), "" + stats.getAbandonedResponses());
            parameters.put(StringTable.get(356001), msg.getMessageD());
            parameters.put(StringTable.get(356028), "" + stats.getStartTime());
            parameters.put(StringTable.get(356055), msg.getMessageF());
            parameters.put(StringTable.get(356073), "" + stats.getStatus());
        }
    }

    /**
     * Copies the column and row labels used by the frequency and cross-tab subreports from
     * LocaleMessages into parameters; it leaves the content counter unchanged.
     */
    private void putMessageLabelParameters(SurveyDocument survey, HashMap parameters) {

        LocaleMessages msg = survey.getTemplate();
        parameters.put(StringTable.get(355538), msg.getMessageE());
        parameters.put(StringTable.get(355550), msg.getMessageG());
        parameters.put(StringTable.get(355560), msg.getMessageH());
        parameters.put(StringTable.get(355583), msg.getMessageK());
        parameters.put(StringTable.get(355616), msg.getMessageL());
        parameters.put(StringTable.get(355639), msg.getMessageM());
        parameters.put(StringTable.get(355672), msg.getMessageN());
        parameters.put(StringTable.get(355703), msg.getMessageO());
        parameters.put(StringTable.get(355744), msg.getRelativeFrequencyColumnLabel());
        parameters.put(StringTable.get(355773), msg.getMessageQ());
        parameters.put(StringTable.get(355799), msg.getNumberSequenceLabel());
    }

    /**
     * Turns each chart attribute into one or more wrapped question beans and counts every bean and
     * nested entry on the content counter. Attributes with flag 3 or 11 give one bean from their
     * first item; others give one matrix bean per data set index. The bean list is returned for
     * the datasource and the counter is written back for putPageCount.
     */
    private ArrayList buildQuestionList(SurveyDocument survey, HashMap parameters, int taskId) {

        ArrayList questionList = new ArrayList();
        int size = (Integer) parameters.get(StringTable.get(343395));

        ArrayList chartAttributesList = survey.getChartAttributesList();

        for (int i = 0; i < chartAttributesList.size(); i++) {

            ChartAttributes attributes = (ChartAttributes) chartAttributesList.get(i);
            String chartType = attributes.getChartType();
            String warning = attributes.getWarning();

            // Attributes without any flags produce no bean and add nothing to the counter.
            if (!attributes.getFlags().isEmpty()) {

                // Flags 3 and 11 run identical code here through buildItemQuestion. Flag 3 is
                // tested first, so with both set this branch runs, and buildItemQuestion then
                // checks both flags itself.
                if (attributes.isFlagSet(3)) {

                    ChartItem item = attributes.getItem(0);
                    ReportDatasourceQuestion question = buildItemQuestion(survey, attributes, i, item, taskId);

                    if (question != null) {
                        // Chart type and warning become the bean's heading and description only
                        // when they are non-empty, leaving the bean's own defaults otherwise.
                        if (!Utilities.isNullOrEmpty(chartType)) {
                            question.setElementHeading(chartType);
                        }
                        if (!Utilities.isNullOrEmpty(warning)) {
                            question.setElementDescription(warning);
                        }
                        ReportDatasourceQuestionWrapperList wrapperList = new ReportDatasourceQuestionWrapperList(question);
                        ReportDatasourceQuestionWrapper wrapper = new ReportDatasourceQuestionWrapper(wrapperList);
                        questionList.add(wrapper);
                        // A single-item bean adds exactly one counter entry.
                        size += 1;
                    }
                } else if (attributes.isFlagSet(11)) {

                    ChartItem item = attributes.getItem(0);
                    ReportDatasourceQuestion question = buildItemQuestion(survey, attributes, i, item, taskId);

                    if (question != null) {
                        if (!Utilities.isNullOrEmpty(chartType)) {
                            question.setElementHeading(chartType);
                        }
                        if (!Utilities.isNullOrEmpty(warning)) {
                            question.setElementDescription(warning);
                        }
                        ReportDatasourceQuestionWrapperList wrapperList = new ReportDatasourceQuestionWrapperList(question);
                        ReportDatasourceQuestionWrapper wrapper = new ReportDatasourceQuestionWrapper(wrapperList);
                        questionList.add(wrapper);
                        size += 1;
                    }
                } else {

                    // The j-th data set index is paired with the j-th chart item; if getItem
                    // returns null for some position, buildMatrixQuestion throws a
                    // NullPointerException that ends the whole report build.
                    IntList dataSetIndexes = attributes.getDataSet();
                    ReportDatasourceQuestion question;
                    for (int j = 0; j < dataSetIndexes.size(); j++) {
                        question = buildMatrixQuestion(survey, attributes, i, dataSetIndexes.getInt(j), attributes.getItem(j), taskId);
                        if (question != null) {
                            // Only the first matrix bean of a chart carries the heading and
                            // description, so they appear once above the series of beans.
                            if (j == 0) {
                                if (!Utilities.isNullOrEmpty(chartType)) {
                                    question.setElementHeading(chartType);
                                }
                                if (!Utilities.isNullOrEmpty(warning)) {
                                    question.setElementDescription(warning);
                                }
                            }

                            ReportDatasourceQuestionWrapperList wrapperList = new ReportDatasourceQuestionWrapperList(question);
                            ReportDatasourceQuestionWrapper wrapper = new ReportDatasourceQuestionWrapper(wrapperList);
                            questionList.add(wrapper);
                            // Each bean counts itself plus its nested entries; for example a bean
                            // with 2 essay fields, 3 matrix cells and 1 group adds 2 + 3 + 1 + 1 =
                            // 7. Cells and groups are null for non-grid parents and then add
                            // nothing.
                            int subSize = question.getEssayFields().size();
                            size += subSize;
                            ArrayList cellArray = question.getMatrixCells();
                            if (cellArray != null) {
                                size += cellArray.size();
                            }
                            ArrayList groupArray = question.getMatrixGroups();
                            if (groupArray != null) {
                                size += groupArray.size();
                            }
                            size += 1;
                        }
                    }
                }
            }
        }
        // The final counter is stored for putPageCount.
        parameters.put(StringTable.get(343395), new Integer(size));

        return questionList;
    }

    /**
     * Builds the bean for a chart with flag 3 or 11 from one chart item: chart subreport paths,
     * titles, HTML-encoded unit and format texts, a reference and text for the contents list, and
     * the number pattern. When the item has a Matrix parent it also chooses cross-tab and
     * frequency template names and adds the cross tab with its charts.
     */
    private ReportDatasourceQuestion buildItemQuestion(SurveyDocument survey, ChartAttributes attributes, int questionIndex, ChartItem item, int taskId) {

        ReportDatasourceQuestion question = new ReportDatasourceQuestion();

        // A null item throws here; nothing in createDatasource catches it, so the exporters
        // rethrow it as SurveyException and no file is written.
        if (item == null) {
            throw new NullPointerException(StringTable.get(355455));
        }

        addChartPaths(survey, attributes, question);
        question.setElementTitle(item.getName());
        question.setElementTitle2(item.getTitle());
        question.setElementText(Util.htmlEncode(item.getUnit()));
        question.setElementText2(Util.htmlEncode(item.getFormat()));
        // Reference layout: prefix 355205, chart index, separator 355527, item name, separator
        // 340595 and item title. Matrix beans use separator 355209 instead and leave out the
        // title.
        question.setContentReference(StringTable.get(355205) + questionIndex + StringTable.get(355527) + item.getName() + StringTable.get(340595) + item.getTitle());
        question.setContentType(StringTable.get(355435));
        question.setContentText(item.getName() + StringTable.get(340595) + item.getTitle());
        question.setNumPrecisionFormat(buildIndent(attributes));

        // A non-null parent must be a Matrix; any other parent type makes this cast throw
        // ClassCastException.
        Matrix matrix = (Matrix) item.getParent();
        if (matrix != null) {
            boolean shuffle = matrix.isShuffled();
            // Flag 11 is checked after flag 3, so its template names win when both are set. The
            // frequency template name is only set when the matrix is shuffled.
            if (attributes.isFlagSet(3)) {
                question.setCrossTabTableFileName(StringTable.get(355280));
                if (shuffle) {
                    question.setFrequencyTableFileName(StringTable.get(355303));
                }
            }
            if (attributes.isFlagSet(11)) {
                question.setCrossTabTableFileName(StringTable.get(355338));
                if (shuffle) {
                    question.setFrequencyTableFileName(StringTable.get(355243));
                }
            }
            // taskId goes into the parameter that addCrossTab names questionIndex, and isMultiple
            // is true, so buildCrossTab leaves out the last row and the last column of the matrix.
            addCrossTab(survey, attributes, matrix, question, taskId, true);
        }
        return question;
    }

    /**
     * Builds a matrix bean for one data set index: chart paths, title, unit, reference and number
     * pattern, one sub-bean per supported child element, and the main content chosen by the
     * parent's type. Flag 4 adds linked style texts, and configured plugins add HTML blocks
     * computed for dataIndex.
     */
    private ReportDatasourceQuestion buildMatrixQuestion(SurveyDocument survey, ChartAttributes attributes, int questionIndex, int dataIndex, ChartItem item, int taskId) {

        ReportDatasourceQuestion question = new ReportDatasourceQuestion();

        if (item == null) {
            throw new NullPointerException(StringTable.get(355363));
        }
        addChartPaths(survey, attributes, question);
        LocaleMessages msg = survey.getTemplate();
        question.setElementTitle(item.getName());
        question.setElementText(item.getUnit());
        question.setContentType(StringTable.get(355435));
        question.setContentText(item.getName());
        question.setContentReference(StringTable.get(355205) + questionIndex + StringTable.get(355209) + item.getName());
        question.setNumPrecisionFormat(buildIndent(attributes));
        ArrayList essayFields = new ArrayList();
        // Each child element becomes a sub-bean by its getIndex type: type 3 (a text list) only
        // when flag 7 is set, types 1, 2, 4 and 5 through addSimpleQuestion; other types are
        // skipped.
        Element2[] ce = item.getChildren();
        ReportDatasourceQuestion essayQuestion;
        for (int i = 0; i < ce.length; i++) {

            Element2 element = ce[i];
            int type = element.getIndex();
            essayQuestion = null;

            switch (type) {
                case 3:
                    if (!attributes.isFlagSet(7)) {
                        continue;
                    }
                    essayQuestion = new ReportDatasourceQuestion();
                    ItemList itemList = (ItemList) element;
                    essayQuestion.setElementTitle(itemList.getCode());
                    essayQuestion.setTextArray(buildTextList(itemList.getItems(), survey.getDefinitionId()));
                    break;
                case 1:
                    essayQuestion = new ReportDatasourceQuestion();
                    // Only type 1 takes its show-non-selected setting from attributes.isEnabled();
                    // the other question types force it on. addSimpleQuestion reads this setting
                    // through addChartRenderers, so it has to be set before that call.
                    essayQuestion.setShowNonSelectedOptions(attributes.isEnabled());
                    Question2 scaleQuestion = (Question2) element;
                    essayQuestion.setElementTitle(scaleQuestion.getCode());
                    addSimpleQuestion(survey, attributes, msg, scaleQuestion, essayQuestion, taskId);
                    break;
                case 2:
                    essayQuestion = new ReportDatasourceQuestion();
                    essayQuestion.setShowNonSelectedOptions(true);
                    Question2 optionQuestion = (Question2) element;
                    essayQuestion.setElementTitle(optionQuestion.getCode());
                    addSimpleQuestion(survey, attributes, msg, optionQuestion, essayQuestion, taskId);
                    break;
                case 4:
                    essayQuestion = new ReportDatasourceQuestion();
                    essayQuestion.setShowNonSelectedOptions(true);
                    Question2 listQuestion = (Question2) element;
                    essayQuestion.setElementTitle(listQuestion.getCode());
                    addSimpleQuestion(survey, attributes, msg, listQuestion, essayQuestion, taskId);
                    break;
                case 5:
                    essayQuestion = new ReportDatasourceQuestion();
                    essayQuestion.setShowNonSelectedOptions(true);
                    Question2 expandQuestion = (Question2) element;
                    essayQuestion.setElementTitle(expandQuestion.getCode());
                    addSimpleQuestion(survey, attributes, msg, expandQuestion, essayQuestion, taskId);
                    break;
                default:
                    continue;
            }

            // The child reference adds separator 355451 and the child's position i, so skipped
            // children leave gaps; for example keeping children 0 and 2 gives suffixes 0 and 2.
            ReportDatasourceQuestionWrapper wrapper
                    = buildWrapper(item, question, essayQuestion, questionIndex,
                            StringTable.get(355205) + questionIndex + StringTable.get(355209) + item.getName() + StringTable.get(355451) + i,
                            StringTable.get(355220));

            if (wrapper != null) {
                essayFields.add(wrapper);
            }
        }

        question.setEssayFields(essayFields);
        // The parent's type decides the main content: types 1, 2, 3 and 5 get a frequency table
        // through addFrequency, and type 4 is cast to Grid and gets cells and groups from
        // addGridQuestion. A null parent or any other type leaves the bean with its essay fields
        // only.
        Element2 parent = item.getParent();
        if (parent != null) {
            switch (parent.getIndex()) {
                case 1:
                    // The show-non-selected setting is set before addFrequency because the chart
                    // renderers created there read it from the bean.
                    question.setShowNonSelectedOptions(true);
                    addFrequency(survey, attributes, (Question2) parent, question, taskId);
                    break;
                case 2:
                    question.setShowNonSelectedOptions(true);
                    addFrequency(survey, attributes, (Question2) parent, question, taskId);
                    break;
                case 3:
                    question.setShowNonSelectedOptions(attributes.isEnabled());
                    addFrequency(survey, attributes, (Question2) parent, question, taskId);
                    break;
                case 5:
                    question.setShowNonSelectedOptions(attributes.isEnabled());
                    addFrequency(survey, attributes, (Question2) parent, question, taskId);
                    break;
                case 4:
                    question.setShowNonSelectedOptions(attributes.isEnabled());
                    addGridQuestion(survey, attributes, item, (Grid) parent, question, questionIndex, taskId);
                    break;
            }
        }
        // With flag 4 the item's style list is turned into linked text entries; getStyle must not
        // return null when this flag is set.
        if (attributes.isFlagSet(4)) {
            ItemList style = item.getStyle();
            question.setTextArray(buildTextList(style.getItems(), survey.getDefinitionId()));
        }

        // Each named plugin found by PluginRegistry is cast to IReportElement; names that are not
        // found are skipped. The plugin's HTML for dataIndex passes through Utilities.cleanHtml
        // and becomes a CommentBean without a URL.
        StringList plugins = attributes.getPlugins();
        if (plugins != null && plugins.size() > 0) {
            ArrayList commentBeans = new ArrayList();
            for (int i = 0; i < plugins.size(); i++) {
                IReportElement reportElement = (IReportElement) PluginRegistry.findPlugin(plugins.get(i));
                if (reportElement != null) {
                    String html = reportElement.getQuestionReportHTML(survey.getDefinitionId(), dataIndex, survey.getSurveyId());
                    commentBeans.add(new CommentBean(Utilities.cleanHtml(html), null));
                }
            }
            question.setPluginResults(commentBeans);
        }
        return question;
    }

    /**
     * Builds the cross tab for the matrix. When buildCrossTab reports it empty, the bean is only
     * flagged to show no data, and neither charts nor table are attached; otherwise charts are
     * added first and then the table.
     */
    private void addCrossTab(SurveyDocument survey, ChartAttributes attributes, Matrix matrix, ReportDatasourceQuestion question, int questionIndex, boolean isMultiple) {

        boolean showNonSelected = attributes.isEnabled();
        question.setNumPrecisionFormat(buildIndent(attributes));

        CrossTabTableBean crossTabTable = buildCrossTab(matrix, showNonSelected, isMultiple);
        if (crossTabTable.isEmpty()) {
            question.setShowNoData(true);
            return;
        }
        addCrossTabCharts(survey, attributes, matrix, question, showNonSelected, isMultiple);
        question.setCrossTabTable(crossTabTable);
    }

    /**
     * Fills a bean from a standalone question: answered and not-answered counts, the frequency
     * template name, and depending on flags 1 and 2 and the question type, charts, statistics and
     * a frequency table. Flag 5 adds the other-answer texts of type 3 questions.
     */
    private void addFrequency(SurveyDocument survey, ChartAttributes attributes, Question2 question, ReportDatasourceQuestion frequencyQuestion, int taskId) {

        // With zero answers the bean shows no data and receives no counts, tables or charts.
        if (question.getAnsweredCount() == 0) {
            frequencyQuestion.setShowNoData(true);
            return;
        }

        LocaleMessages msg = survey.getTemplate();
        int type = question.getIndex();
        frequencyQuestion.setNumPrecisionFormat(buildIndent(attributes));
        long answeredCount = question.getAnsweredCount();
        frequencyQuestion.setTotalAnsweredCount(answeredCount);
        boolean required = question.isRequired();

        // For optional questions the not-answered count is lastId minus the answered count, and
        // its share is taken against lastId: lastId 50 with 40 answers gives 10 and 20.0. A zero
        // or negative difference keeps the share at 0.0 but the difference itself is still stored.
        if (!required) {
            frequencyQuestion.setShowNotAnsweredCount(true);
            long notAnswered;
            double relativeNotAnswered = 0.0;
            long lastId = question.getLastId();
            notAnswered = lastId - answeredCount;
            if (notAnswered > 0) {
                relativeNotAnswered = ((new Double(notAnswered)) / (new Double(lastId))) * 100.0;
            }
            frequencyQuestion.setNotAnsweredCount(notAnswered);
            frequencyQuestion.setRelativeNotAnsweredCount(relativeNotAnswered);
        }

        // Flag 1 alone selects template name 355081, or 355105 for required questions; flag 2
        // selects 355141 or 355167 and adds statistics. The two blocks never both run because the
        // first needs flag 2 to be unset.
        if (attributes.isFlagSet(1) && !attributes.isFlagSet(2)) {
            frequencyQuestion.setFrequencyTableFileName(StringTable.get(355081));
            if (required) {
                frequencyQuestion.setFrequencyTableFileName(StringTable.get(355105));
            }
            switch (type) {
                case 1:
                    addChartRenderers(survey, attributes, question, frequencyQuestion);
                    frequencyQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getScaleHeading(), taskId));
                    break;
                case 2:
                    // Under flag 1 a type 2 question gets only summary statistics, with no chart
                    // and no frequency table.
                    addSummaryStatistics(msg, attributes, question, frequencyQuestion, typeOne);
                    break;
                case 3:
                    addChartRenderers(survey, attributes, question, frequencyQuestion);
                    frequencyQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getOptionHeading(), taskId));
                    break;
                case 5:
                    addChartRenderers(survey, attributes, question, frequencyQuestion);
                    frequencyQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getItemHeading(), taskId));
                    break;
            }
        }
        if (attributes.isFlagSet(2)) {
            frequencyQuestion.setFrequencyTableFileName(StringTable.get(355141));
            if (required) {
                frequencyQuestion.setFrequencyTableFileName(StringTable.get(355167));
            }
            switch (type) {
                case 1:
                    addChartRenderers(survey, attributes, question, frequencyQuestion);
                    addStatistics(msg, attributes, question, frequencyQuestion, typeOne);
                    frequencyQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getScaleHeading(), taskId));
                    break;
                case 2:
                    // Under flag 2 a type 2 question whose step equals its average gets only the
                    // short summary; otherwise it gets charts, the six statistics and a
                    // range-headed table. The comparison is exact on the double values.
                    Double step = question.getStep(), average = question.getAverage();
                    if (step.doubleValue() == average.doubleValue()) {
                        addSummaryStatistics(msg, attributes, question, frequencyQuestion, typeOne);
                    } else {
                        addChartRenderers(survey, attributes, question, frequencyQuestion);
                        addStatistics(msg, attributes, question, frequencyQuestion, typeOne);
                        frequencyQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getRangeHeading(), taskId));
                    }
                    break;
                case 3:
                    addChartRenderers(survey, attributes, question, frequencyQuestion);
                    addStatistics(msg, attributes, question, frequencyQuestion, typeOne);
                    frequencyQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getOptionHeading(), taskId));
                    break;
                case 5:
                    addChartRenderers(survey, attributes, question, frequencyQuestion);
                    addStatistics(msg, attributes, question, frequencyQuestion, typeOne);
                    frequencyQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getItemHeading(), taskId));
                    break;
            }
        }
        // Type 3 questions with flag 5 add their other-answer texts; the question is cast to
        // RatingQuestion to reach that list, and a null list adds nothing.
        if (type == 3 && attributes.isFlagSet(5)) {
            ItemList others = ((RatingQuestion) question).getItemList();
            if (others != null) {
                frequencyQuestion.setMultipleOtherTextArray(buildTextList(others.getItems(), survey.getDefinitionId()));
            }
        }
    }

    /**
     * Counterpart of addFrequency for child elements of a matrix item, handling types 1, 2, 4 and
     * 5 with the typeTwo format rule. Type 1 uses the item heading and type 2 the choice heading;
     * types 4 and 5 get summary statistics under flag 1.
     */
    private void addSimpleQuestion(SurveyDocument survey, ChartAttributes attributes, LocaleMessages msg, Question2 question, ReportDatasourceQuestion simpleQuestion, int taskId) {

        if (question.getAnsweredCount() == 0) {
            simpleQuestion.setShowNoData(true);
            return;
        }
        simpleQuestion.setNumPrecisionFormat(buildIndent(attributes));

        int type = question.getIndex();
        long answeredCount = question.getAnsweredCount();
        simpleQuestion.setTotalAnsweredCount(answeredCount);
        boolean required = question.isRequired();

        // Optional questions get the same not-answered figures as in addFrequency: lastId 80 with
        // 60 answers gives 20 and 25.0.
        if (!required) {
            simpleQuestion.setShowNotAnsweredCount(true);
            long notAnswered;
            double relativeNotAnswered = 0.0;
            long lastId = question.getLastId();
            notAnswered = lastId - answeredCount;
            if (notAnswered > 0) {
                relativeNotAnswered = ((new Double(notAnswered)) / (new Double(lastId))) * 100;
            }
            simpleQuestion.setNotAnsweredCount(notAnswered);
            simpleQuestion.setRelativeNotAnsweredCount(relativeNotAnswered);
        }

        if (attributes.isFlagSet(1) && !attributes.isFlagSet(2)) {
            simpleQuestion.setFrequencyTableFileName(StringTable.get(355081));
            if (required) {
                simpleQuestion.setFrequencyTableFileName(StringTable.get(355105));
            }
            switch (type) {
                case 1:
                    addChartRenderers(survey, attributes, question, simpleQuestion);
                    simpleQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getItemHeading(), taskId));
                    break;
                case 2:
                    addChartRenderers(survey, attributes, question, simpleQuestion);
                    // Type 2 ends with template name 355105 in both flag blocks, even when the
                    // question is optional.
                    simpleQuestion.setFrequencyTableFileName(StringTable.get(355105));
                    simpleQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getChoiceHeading(), taskId));
                    break;
                case 4:
                    addSummaryStatistics(msg, attributes, question, simpleQuestion, typeTwo);
                    break;
                case 5:
                    addSummaryStatistics(msg, attributes, question, simpleQuestion, typeTwo);
                    break;
            }
        }
        if (attributes.isFlagSet(2)) {
            simpleQuestion.setFrequencyTableFileName(StringTable.get(355141));
            if (required) {
                simpleQuestion.setFrequencyTableFileName(StringTable.get(355167));
            }
            switch (type) {
                case 1:
                    addChartRenderers(survey, attributes, question, simpleQuestion);
                    addStatistics(msg, attributes, question, simpleQuestion, typeTwo);
                    simpleQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getItemHeading(), taskId));
                    break;
                case 2:
                    addChartRenderers(survey, attributes, question, simpleQuestion);
                    addStatistics(msg, attributes, question, simpleQuestion, typeTwo);
                    simpleQuestion.setFrequencyTableFileName(StringTable.get(355105));
                    simpleQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getChoiceHeading(), taskId));
                    break;
                case 4:
                    Double step = question.getStep(), average = question.getAverage();
                    if (step.doubleValue() == average.doubleValue()) {
                        // This summary passes typeOne to selectTitle, while the other branches in
                        // this block pass typeTwo.
                        addSummaryStatistics(msg, attributes, question, simpleQuestion, typeOne);
                    } else {
                        addChartRenderers(survey, attributes, question, simpleQuestion);
                        addStatistics(msg, attributes, question, simpleQuestion, typeTwo);
                        simpleQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getRangeHeading(), taskId));
                    }
                    break;
                case 5:
                    step = question.getStep();
                    average = question.getAverage();
                    if (step.doubleValue() == average.doubleValue()) {
                        addSummaryStatistics(msg, attributes, question, simpleQuestion, typeOne);
                    } else {
                        addChartRenderers(survey, attributes, question, simpleQuestion);
                        addStatistics(msg, attributes, question, simpleQuestion, typeTwo);
                        simpleQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getRangeHeading(), taskId));
                    }
                    break;
            }
        }
    }

    /**
     * Adds the content of a grid parent to the matrix bean: one sub-bean per supported cell as
     * matrix cells, then one or more group beans per grid row. Cell beans go through
     * addSubQuestion, text-question rows through addFrequency and other rows get a cross tab; each
     * is wrapped by buildWrapper with its own reference.
     */
    private void addGridQuestion(SurveyDocument survey, ChartAttributes attributes, ChartItem item, Grid grid, ReportDatasourceQuestion question, int questionIndex, int taskId) {

        question.setNumPrecisionFormat(buildIndent(attributes));
        LocaleMessages msg = survey.getTemplate();
        ArrayList matrixCells = new ArrayList();
        Element2[][] cells = grid.getCells();
        int rows = cells.length;
        // The column count is taken from the first row, so the grid needs at least one row and
        // rows are treated as equally long. Cells are visited column by column, top to bottom, and
        // null cells are skipped.
        int columns = cells[0].length;
        ReportDatasourceQuestion gridQuestion;
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {

                Element2 element = cells[j][i];
                if (element != null) {
                    int type = element.getIndex();
                    gridQuestion = null;

                    switch (type) {
                        // Type 5 cells (text lists) need flag 6, type 3 cells need a ScaleQuestion
                        // that allows decimals, types 2, 6 and 7 go through addSubQuestion, and
                        // any other type is skipped.
                        case 5:
                            if (!attributes.isFlagSet(6)) {
                                continue;
                            }
                            gridQuestion = new ReportDatasourceQuestion();
                            ItemList itemList = (ItemList) element;
                            gridQuestion.setElementTitle(itemList.getCode());
                            gridQuestion.setTextArray(buildTextList(itemList.getItems(), survey.getDefinitionId()));
                            break;
                        case 3:
                            boolean allowDecimal = ((ScaleQuestion) element).isAllowDecimal();
                            if (!allowDecimal) {
                                continue;
                            }
                            gridQuestion = new ReportDatasourceQuestion();
                            gridQuestion.setShowNonSelectedOptions(true);
                            Question2 question2 = (Question2) element;
                            gridQuestion.setElementTitle(question2.getCode());
                            addSubQuestion(survey, attributes, msg, question2, gridQuestion, taskId);
                            break;
                        case 2:
                            gridQuestion = new ReportDatasourceQuestion();
                            // Only type 2 cells take the show-non-selected setting from
                            // attributes.isEnabled(); the other cell types force it on before
                            // addSubQuestion reads it.
                            gridQuestion.setShowNonSelectedOptions(attributes.isEnabled());
                            Question2 listQuestion = (Question2) element;
                            gridQuestion.setElementTitle(listQuestion.getCode());
                            addSubQuestion(survey, attributes, msg, listQuestion, gridQuestion, taskId);
                            break;
                        case 6:
                            gridQuestion = new ReportDatasourceQuestion();
                            gridQuestion.setShowNonSelectedOptions(true);
                            Question2 textQuestion = (Question2) element;
                            gridQuestion.setElementTitle(textQuestion.getCode());
                            addSubQuestion(survey, attributes, msg, textQuestion, gridQuestion, taskId);
                            break;
                        case 7:
                            gridQuestion = new ReportDatasourceQuestion();
                            gridQuestion.setShowNonSelectedOptions(true);
                            Question2 expandQuestion = (Question2) element;
                            gridQuestion.setElementTitle(expandQuestion.getCode());
                            addSubQuestion(survey, attributes, msg, expandQuestion, gridQuestion, taskId);
                            break;
                        default:
                            continue;
                    }

                    // Cell references append separator 355213, the row j, separator 340611 and the
                    // column i, so the cell in row 1, column 2 ends in 1, the separator and 2.
                    ReportDatasourceQuestionWrapper wrapper
                            = buildWrapper(item, question, gridQuestion, questionIndex,
                                    StringTable.get(355205) + questionIndex + StringTable.get(355209) + item.getName() + StringTable.get(355213) + j + StringTable.get(340611) + i,
                                    StringTable.get(355220));

                    if (wrapper != null) {
                        matrixCells.add(wrapper);
                    }
                }
            }
        }
        question.setMatrixCells(matrixCells);

        ArrayList matrixGroups = new ArrayList();
        ArrayList matrixRows = grid.getRows();

        // Each grid row becomes group beans. With flag 2 a form of index typeOne expands into one
        // frequency bean per text question; every other form gets one cross-tab bean.
        for (int i = 0; i < matrixRows.size(); i++) {
            Form form = (Form) matrixRows.get(i);
            int formIndex = form.getIndex();

            if (attributes.isFlagSet(2) && formIndex == typeOne) {
                ArrayList textQuestions = form.getTextQuestions();
                for (int j = 0; j < textQuestions.size(); j++) {
                    gridQuestion = new ReportDatasourceQuestion();
                    gridQuestion.setShowNonSelectedOptions(true);
                    TextQuestion textQuestion = (TextQuestion) textQuestions.get(j);
                    gridQuestion.setElementTitle(textQuestion.getCode());
                    gridQuestion.setElementTitle2(textQuestion.getTitle());
                    addFrequency(survey, attributes, textQuestion, gridQuestion, taskId);
                    ReportDatasourceQuestionWrapper wrapper
                            = buildWrapper(item, question, gridQuestion, questionIndex,
                                    StringTable.get(355205) + questionIndex + StringTable.get(355209) + item.getName() + StringTable.get(355235) + matrixGroups.size(),
                                    StringTable.get(355220));

                    if (wrapper != null) {
                        matrixGroups.add(wrapper);
                    }
                }
            } else {
                gridQuestion = new ReportDatasourceQuestion();
                Matrix matrix = form.getMatrix();
                gridQuestion.setElementTitle(form.getCode());

                boolean shuffle = matrix.isShuffled();

                // Flag 1 without flag 2 and flag 2 exclude each other, so at most one cross tab is
                // built per form; with neither flag the group bean carries only its title.
                if (attributes.isFlagSet(1) && !attributes.isFlagSet(2)) {
                    // Forms of index typeOne use template 355243; other forms use 355280, or
                    // 355303 when the matrix is shuffled.
                    if (formIndex == typeOne) {
                        gridQuestion.setCrossTabTableFileName(StringTable.get(355243));
                    } else {
                        gridQuestion.setCrossTabTableFileName(StringTable.get(355280));
                        if (shuffle) {
                            gridQuestion.setCrossTabTableFileName(StringTable.get(355303));
                        }
                    }
                    addCrossTab(survey, attributes, matrix, gridQuestion, taskId, true);
                }

                if (attributes.isFlagSet(2)) {
                    // Under flag 2 the template is 355338, switched to 355243 when the matrix is
                    // shuffled.
                    gridQuestion.setCrossTabTableFileName(StringTable.get(355338));
                    if (shuffle) {
                        gridQuestion.setCrossTabTableFileName(StringTable.get(355243));
                    }
                    addCrossTab(survey, attributes, matrix, gridQuestion, taskId, true);
                }
                ReportDatasourceQuestionWrapper wrapper
                        = buildWrapper(item, question, gridQuestion, questionIndex,
                                StringTable.get(355205) + questionIndex + StringTable.get(355209) + item.getName() + StringTable.get(355235) + matrixGroups.size(),
                                StringTable.get(355220));

                if (wrapper != null) {
                    matrixGroups.add(wrapper);
                }
            }
        }
        question.setMatrixGroups(matrixGroups);
    }

    /**
     * Counterpart of addSimpleQuestion for grid cells, handling types 2, 3, 6 and 7 with the
     * typeThree format rule. Type 3 ends with template name 355105 in both flag blocks; types 6
     * and 7 get only summary statistics under flag 1, and also under flag 2 when their step equals
     * their average.
     */
    private void addSubQuestion(SurveyDocument survey, ChartAttributes attributes, LocaleMessages msg, Question2 question, ReportDatasourceQuestion subQuestion, int taskId) {

        if (question.getAnsweredCount() == 0) {
            subQuestion.setShowNoData(true);
            return;
        }
        subQuestion.setNumPrecisionFormat(buildIndent(attributes));
        int type = question.getIndex();
        long answeredCount = question.getAnsweredCount();
        subQuestion.setTotalAnsweredCount(answeredCount);
        boolean required = question.isRequired();

        // Optional cells get the same not-answered figures as elsewhere: lastId 200 with 150
        // answers gives 50 and 25.0.
        if (!required) {
            subQuestion.setShowNotAnsweredCount(true);
            long notAnswered;
            double relativeNotAnswered = 0.0;
            long lastId = question.getLastId();
            notAnswered = lastId - answeredCount;
            if (notAnswered > 0) {
                relativeNotAnswered = ((new Double(notAnswered)) / (new Double(lastId))) * 100;
            }
            subQuestion.setNotAnsweredCount(notAnswered);
            subQuestion.setRelativeNotAnsweredCount(relativeNotAnswered);
        }

        if (attributes.isFlagSet(1) && !attributes.isFlagSet(2)) {
            subQuestion.setFrequencyTableFileName(StringTable.get(355081));
            if (required) {
                subQuestion.setFrequencyTableFileName(StringTable.get(355105));
            }
            switch (type) {
                case 2:
                    addChartRenderers(survey, attributes, question, subQuestion);
                    subQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getItemHeading(), taskId));
                    break;
                case 3:
                    addChartRenderers(survey, attributes, question, subQuestion);
                    subQuestion.setFrequencyTableFileName(StringTable.get(355105));
                    subQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getChoiceHeading(), taskId));
                    break;
                case 6:
                    addSummaryStatistics(msg, attributes, question, subQuestion, typeThree);
                    break;
                case 7:
                    addSummaryStatistics(msg, attributes, question, subQuestion, typeThree);
                    break;
            }
        }

        if (attributes.isFlagSet(2)) {
            subQuestion.setFrequencyTableFileName(StringTable.get(355141));
            if (required) {
                subQuestion.setFrequencyTableFileName(StringTable.get(355167));
            }
            switch (type) {
                case 2:
                    addChartRenderers(survey, attributes, question, subQuestion);
                    addStatistics(msg, attributes, question, subQuestion, typeThree);
                    subQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getItemHeading(), taskId));
                    break;
                case 3:
                    addChartRenderers(survey, attributes, question, subQuestion);
                    addStatistics(msg, attributes, question, subQuestion, typeThree);
                    subQuestion.setFrequencyTableFileName(StringTable.get(355105));
                    subQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getChoiceHeading(), taskId));
                    break;
                case 6:
                    Double step = question.getStep(), average = question.getAverage();
                    if (step.doubleValue() == average.doubleValue()) {
                        addSummaryStatistics(msg, attributes, question, subQuestion, typeThree);
                    } else {
                        addChartRenderers(survey, attributes, question, subQuestion);
                        addStatistics(msg, attributes, question, subQuestion, typeThree);
                        subQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getRangeHeading(), taskId));
                    }
                    break;
                case 7:
                    step = question.getStep();
                    average = question.getAverage();
                    if (step.doubleValue() == average.doubleValue()) {
                        addSummaryStatistics(msg, attributes, question, subQuestion, typeThree);
                    } else {
                        addChartRenderers(survey, attributes, question, subQuestion);
                        addStatistics(msg, attributes, question, subQuestion, typeThree);
                        subQuestion.setFrequencyTable(buildFrequencyTable(question, msg, msg.getRangeHeading(), taskId));
                    }
                    break;
            }
        }
    }

    /**
     * Sets a chart subreport path for each chart flag: 10 pie, 8 horizontal bars, 9 vertical bars
     * and 12 bars behind. Each path comes from resolveChartPath, which may compile a resized copy,
     * and buildWrapper later copies these four paths to every sub-bean.
     */
    private void addChartPaths(SurveyDocument survey, ChartAttributes attributes, ReportDatasourceQuestion question) {

        if (attributes.isFlagSet(10)) {
            question.setPieChartFilePath(resolveChartPath(survey, attributes, question, StringTable.get(354909), StringTable.get(354924)));
        }
        if (attributes.isFlagSet(8)) {
            question.setBarChartHorizontalFilePath(resolveChartPath(survey, attributes, question, StringTable.get(354940), StringTable.get(354965)));
        }
        if (attributes.isFlagSet(9)) {
            question.setBarChartVerticalFilePath(resolveChartPath(survey, attributes, question, StringTable.get(354991), StringTable.get(355014)));
        }
        if (attributes.isFlagSet(12)) {
            question.setBarChartBehindFilePath(resolveChartPath(survey, attributes, question, StringTable.get(355038), StringTable.get(355059)));
        }
    }

    /**
     * Creates chart renderers for a single question from flags 10, 8 and 9; flag 12 adds no
     * renderer in this method. The show-non-selected setting is read from the bean, so callers set
     * it before calling.
     */
    private void addChartRenderers(SurveyDocument survey, ChartAttributes attributes, Question2 question, ReportDatasourceQuestion frequencyQuestion) {

        boolean showNonSelected = frequencyQuestion.getShowNonSelectedOptions();
        if (attributes.isFlagSet(10)) {
            frequencyQuestion.setPieChart(createPieRenderer(survey, attributes, question, showNonSelected));
        }
        if (attributes.isFlagSet(8)) {
            // crossTabChartType + 1 gives format 3 for horizontal bars and plain crossTabChartType
            // gives 2 for vertical bars, the same codes addCrossTabCharts passes.
            frequencyQuestion.setBarChartHorizontal(createBarRenderer(survey, attributes, question, (Integer) crossTabChartType + 1, showNonSelected));
        }
        if (attributes.isFlagSet(9)) {
            frequencyQuestion.setBarChartVertical(createBarRenderer(survey, attributes, question, (Integer) crossTabChartType, showNonSelected));
        }
    }

    /**
     * Cross-tab counterpart of addChartRenderers: flags 10, 8, 9 and 12 give a pie and bar formats
     * 3, 2 and 4 through the ChartBuilder variants that take the matrix and isMultiple.
     */
    private void addCrossTabCharts(SurveyDocument survey, ChartAttributes attributes, Matrix matrix, ReportDatasourceQuestion question, boolean showNonSelected, boolean isMultiple) {

        if (attributes.isFlagSet(10)) {
            question.setPieChart(createCrossTabPie(survey, attributes, matrix, isMultiple));
        }
        if (attributes.isFlagSet(8)) {
            question.setBarChartHorizontal(createCrossTabBar(survey, attributes, matrix, 3, isMultiple));
        }
        if (attributes.isFlagSet(9)) {
            question.setBarChartVertical(createCrossTabBar(survey, attributes, matrix, crossTabChartType, isMultiple));
        }
        if (attributes.isFlagSet(12)) {
            question.setBarChartBehind(createCrossTabBar(survey, attributes, matrix, 4, isMultiple));
        }
    }

    /**
     * Adds six statistical details and decides whether the block is shown. Without frequency
     * indexes the block is hidden and no details are stored.
     */
    private void addStatistics(LocaleMessages msg, ChartAttributes attributes, Question2 question, ReportDatasourceQuestion frequencyQuestion, int questionType) {

        if (question.getIndexes() == null) {
            logger.debug(StringTable.get(354855));
            frequencyQuestion.setShowStatisticalDetails(false);
            return;
        }
        boolean showDetails = false;
        String intFormat = buildIndent(attributes);
        // Step and average use the pattern chosen by selectTitle; minimum, median, maximum and
        // total use the pattern built from the configured decimals.
        String doubleFormat = selectTitle(question, intFormat, questionType);
        ArrayList statDetails = new ArrayList();

        Double min = question.getMinimum();
        // Each detail is added even when it has no value, so positions stay fixed in the order
        // minimum, step, median, maximum, average, total; the OR keeps showDetails true once any
        // value was shown.
        showDetails = addDoubleDetail(statDetails, min, msg.getMessageDI(), intFormat) || showDetails;

        Double step = question.getStep();
        showDetails = addDoubleDetail(statDetails, step, msg.getStepLabel(), doubleFormat) || showDetails;

        Double median = question.getMedian();
        showDetails = addDoubleDetail(statDetails, median, msg.getMessageBI(), intFormat) || showDetails;

        Double max = question.getMaximum();
        showDetails = addDoubleDetail(statDetails, max, msg.getMessageFI(), intFormat) || showDetails;

        Double average = question.getAverage();
        showDetails = addDoubleDetail(statDetails, average, msg.getMessageCI(), doubleFormat) || showDetails;

        Double total = question.getTotal();
        showDetails = addDoubleDetail(statDetails, total, msg.getTotalLabel(), intFormat) || showDetails;

        frequencyQuestion.setStatisticalDetails(statDetails);
        frequencyQuestion.setShowStatisticalDetails(showDetails);
    }

    /**
     * Adds four details in the order step, average, minimum and answered count; unlike
     * addStatistics it does not check getIndexes first.
     */
    private void addSummaryStatistics(LocaleMessages msg, ChartAttributes attributes, Question2 question, ReportDatasourceQuestion frequencyQuestion, int questionType) {

        boolean showDetails = false;
        String intFormat = buildIndent(attributes);
        String doubleFormat = selectTitle(question, intFormat, questionType);
        ArrayList statDetails = new ArrayList();

        Double step = question.getStep();
        showDetails = addDoubleDetail(statDetails, step, msg.getStepLabel(), doubleFormat) || showDetails;
        Double average = question.getAverage();
        showDetails = addDoubleDetail(statDetails, average, msg.getMessageCI(), doubleFormat) || showDetails;
        Double min = question.getMinimum();
        showDetails = addDoubleDetail(statDetails, min, msg.getMessageDI(), intFormat) || showDetails;
        // The long answered count is turned into an Integer through its decimal text, so a count
        // above Integer.MAX_VALUE would throw NumberFormatException here.
        Integer answeredCount = new Integer(question.getAnsweredCount() + "");
        showDetails = addIntegerDetail(statDetails, answeredCount, msg.getAnsweredCountLabel(), intFormat) || showDetails;

        frequencyQuestion.setStatisticalDetails(statDetails);
        frequencyQuestion.setShowStatisticalDetails(showDetails);
    }

    /**
     * Appends exactly one StatisticalDetailBean and returns whether it carries a value. Null, NaN
     * and infinite values give a blank label and value and return false; other values are
     * formatted with a new DecimalFormat of the given pattern and labelled with messageKey plus
     * the suffix at key 1718.
     */
    private boolean addDoubleDetail(ArrayList statDetails, Double property, String messageKey, String format) {
        StatisticalDetailBean statDetail;
        boolean showDetails = false;
        if (property == null || property.isNaN() || property.isInfinite()) {
            statDetail = new StatisticalDetailBean("", "");
            statDetails.add(statDetail);
        } else {
            showDetails = true;
            DecimalFormat df = new DecimalFormat(format);
            double temp = property.doubleValue();
            String temp2 = df.format(temp);
            statDetail = new StatisticalDetailBean(messageKey + StringTable.get(1718), temp2);
            statDetails.add(statDetail);
        }
        return showDetails;
    }

    /**
     * Integer counterpart of addDoubleDetail: null gives a blank entry and false; otherwise the
     * value is written as plain digits, so 1234 becomes 1234 with no grouping.
     */
    private boolean addIntegerDetail(ArrayList statDetails, Integer property, String messageKey, String format) {
        StatisticalDetailBean statDetail;
        boolean showDetails = false;
        if (property == null) {
            statDetail = new StatisticalDetailBean("", "");
            statDetails.add(statDetail);
        } else {
            showDetails = true;
            int temp = property.intValue();
            String temp2 = "" + temp;
            statDetail = new StatisticalDetailBean(messageKey + StringTable.get(1718), temp2);
            statDetails.add(statDetail);
        }
        return showDetails;
    }

    /**
     * Turns a matrix of ScaleQuestion cells into cross-tab rows, one CrossTabTableColumnRowBean
     * per cell, adding a matrix row's cells only when it passes the visibility rule. The table is
     * marked non-empty as soon as any cell has a positive count, which addCrossTab uses to decide
     * between table and no-data flag.
     */
    private CrossTabTableBean buildCrossTab(Matrix matrix, boolean showNonSelected, boolean isMultiple) {

        CrossTabTableBean crossTabTable = new CrossTabTableBean();
        boolean required = matrix.isRequired();
        ScaleQuestion[][] cells = matrix.getCells();
        ListItem[] rowItems = matrix.getRows();
        ListItem[] columnItems = matrix.getColumns();

        int rows = cells.length;
        int columns;
        CrossTabTableColumnRowBean columnRow;

        // For multiple matrices the last row and, in each row, the last column are left out; a 4
        // by 3 cell array yields 3 rows of 2 cells.
        if (isMultiple) {
            rows = rows - 1;
        }

        for (int i = 0; i < rows; i++) {

            // The matrix row's label fills the bean's column item and the column label its row
            // item. Labels that do not contain entry 343912 anywhere get it as a prefix.
            String newColumnItem = rowItems[i].getListItemName();
            if (newColumnItem.indexOf(StringTable.get(343912)) == -1) {
                newColumnItem = StringTable.get(343912) + newColumnItem;
            }

            ArrayList columnRows = new ArrayList();
            boolean allZero = true;

            columns = cells[i].length;

            if (isMultiple) {
                columns = columns - 1;

            }

            for (int j = 0; j < columns; j++) {

                boolean isCountable = false;
                String newRowItem = columnItems[j].getListItemName();
                long absoluteFrequency = 0L;
                double relativeFrequencyByColumn = 0.0;
                double relativeFrequencyByRow = 0.0;
                double relativeFrequencyByTotal = 0.0;
                double adjustedRelativeFrequencyByTotal = 0.0;
                ScaleQuestion scale = cells[i][j];

                // A present cell supplies the absolute count and four relative frequencies through
                // getId, getMinimum2, getMaximum2, getStepSize and getDefaultValue; a null cell
                // keeps zeros and is marked not countable.
                if (scale != null) {
                    isCountable = true;
                    absoluteFrequency = scale.getId();
                    relativeFrequencyByColumn = scale.getMinimum2();
                    relativeFrequencyByRow = scale.getMaximum2();
                    relativeFrequencyByTotal = scale.getStepSize();
                    adjustedRelativeFrequencyByTotal = scale.getDefaultValue();
                }

                // Only a positive absolute count marks the row and the table as non-empty.
                if (absoluteFrequency > 0) {
                    allZero = false;
                    crossTabTable.setIsEmpty(false);
                }
                if (newRowItem.indexOf(StringTable.get(343912)) == -1) {
                    newRowItem = StringTable.get(343912) + newRowItem;
                }

                columnRow = new CrossTabTableColumnRowBean();
                columnRow.setIsCountable(isCountable);
                columnRow.setColumnItem(newColumnItem);
                columnRow.setRowItem(newRowItem);
                columnRow.setAbsoluteFrequency(absoluteFrequency);
                columnRow.setRelativeFrequencyColumn(relativeFrequencyByColumn);
                columnRow.setRelativeFrequencyRow(relativeFrequencyByRow);
                columnRow.setRelativeFrequencyTotal(relativeFrequencyByTotal);
                columnRow.setAdjustedRelativeFrequencyTotal(adjustedRelativeFrequencyByTotal);
                columnRows.add(columnRow);
            }

            // A row of all-zero counts is dropped only when the matrix is required and
            // non-selected options are hidden; for example an all-zero row of a required matrix
            // with showNonSelected false never reaches the table.
            if (!allZero || required == false || showNonSelected == true) {

                for (int k = 0; k < columnRows.size(); k++) {
                    CrossTabTableColumnRowBean ctRow = (CrossTabTableColumnRowBean) columnRows.get(k);
                    crossTabTable.add(ctRow);
                }
            }
        }
        return crossTabTable;
    }

    /**
     * Builds a frequency table from the question's parallel arrays, one row per frequency index,
     * titled with the question text. Without indexes an empty table with only its title is
     * returned.
     */
    private FrequencyTableBean buildFrequencyTable(Question2 question, LocaleMessages msg, String columnHeading2, int taskId) {

        logger.debug(StringTable.get(354796));

        FrequencyTableBean table = new FrequencyTableBean();
        table.setColumnTitle1(question.getText());
        FrequencyTableRowBean row;

        int indexes[] = question.getIndexes();

        if (indexes == null) {
            logger.debug(StringTable.get(354855));
            return table;
        }
        // The arrays are read by position; options and every non-null array must be at least as
        // long as indexes.
        int counts[] = question.getCounts();
        double weights[] = question.getWeights();
        double scores[] = question.getScores();
        double means[] = question.getMeans();
        double variances[] = question.getVariances();
        Option options[] = question.getOptions();

        for (int i = 0; i < indexes.length; i++) {

            row = buildFrequencyRow(taskId, indexes, counts, weights, scores, means, variances, options, i);
            // Column 2 is set to 0 for each row and column 3 numbers rows from 1 in index order,
            // so three indexes give 1, 2 and 3.
            row.setColumn2(new Integer(0));
            row.setColumn3(new Integer(i + 1));

            table.add(row);
        }
        return table;
    }

    /**
     * Fills one row from position counter of the parallel arrays: column 1 the HTML-encoded option
     * label, column 4 the index, and columns 5 to 9 the count, weight, score, mean and variance
     * when the respective array exists. An option value, when present, becomes the drilldown URL
     * with the task id appended.
     */
    private FrequencyTableRowBean buildFrequencyRow(int taskId, int indexes[], int counts[], double weights[], double scores[], double means[], double variances[], Option options[], int counter) {

        FrequencyTableRowBean row = new FrequencyTableRowBean();

        Option option = options[counter];
        String drilldownUrl = option.getValue();

        if (drilldownUrl != null) {
            String drilldownHref = ColumnList.appendIntParam(drilldownUrl, taskId);
            row.setDrilldownUrl(drilldownHref);
        }

        row.setColumn1(Util.htmlEncode(option.getLabel()));

        int index = indexes[counter];
        row.setColumn4(new Integer(index));

        if (counts != null) {
            int count = counts[counter];
            row.setColumn5(new Integer(count));
        }

        if (weights != null) {
            double weight = weights[counter];
            row.setColumn6(new Double(weight));
        }

        if (scores != null) {
            double score = scores[counter];
            row.setColumn7(new Double(score));
        }

        if (means != null) {
            double mean = means[counter];
            row.setColumn8(new Double(mean));
        }

        if (variances != null) {
            double variance = variances[counter];
            row.setColumn9(new Double(variance));
        }
        return row;
    }

    /**
     * Wraps the pie chart ChartBuilder builds for the question in an EasyChartsRenderer; a null
     * chart gives a null renderer, which the caller stores on the bean as it is.
     */
    private EasyChartsRenderer createPieRenderer(SurveyDocument survey, ChartAttributes attributes, Question2 question, boolean showNonSelected) {

        PieChart pieChart = ChartBuilder.createPieChart(survey, attributes, question, showNonSelected);

        if (pieChart == null) {
            return null;
        }
        EasyChartsRenderer pieEasyCharts = new EasyChartsRenderer(pieChart);
        return pieEasyCharts;
    }

    /**
     * Same as createPieRenderer for bar charts, with format selecting the bar layout (2 vertical,
     * 3 horizontal).
     */
    private EasyChartsRenderer createBarRenderer(SurveyDocument survey, ChartAttributes attributes, Question2 question, int format, boolean showNonSelected) {

        BarChart barChart = ChartBuilder.createBarChart(survey, attributes, question, format, showNonSelected);

        if (barChart == null) {
            return null;
        }
        EasyChartsRenderer barEasyCharts = new EasyChartsRenderer(barChart);
        return barEasyCharts;
    }

    /**
     * Wraps the cross-tab pie chart built from the matrix, passing entry 343912, the same label
     * prefix buildCrossTab uses; a null chart gives a null renderer.
     */
    private EasyChartsRenderer createCrossTabPie(SurveyDocument survey, ChartAttributes attributes, Matrix matrix, boolean isMultiple) {

        PieChart pieChart = ChartBuilder.createPieChart(survey, attributes, matrix, isMultiple, StringTable.get(343912));

        if (pieChart == null) {
            return null;
        }
        EasyChartsRenderer pieEasyCharts = new EasyChartsRenderer(pieChart);
        return pieEasyCharts;
    }

    /**
     * Cross-tab bar counterpart with the same prefix; format 2, 3 or 4 selects vertical,
     * horizontal or behind bars.
     */
    private EasyChartsRenderer createCrossTabBar(SurveyDocument survey, ChartAttributes attributes, Matrix matrix, int format, boolean isMultiple) {

        BarChart barChart = ChartBuilder.createBarChart(survey, attributes, matrix, format, isMultiple, StringTable.get(343912));

        if (barChart == null) {
            return null;
        }
        EasyChartsRenderer barEasyCharts = new EasyChartsRenderer(barChart);
        return barEasyCharts;
    }

    /**
     * Joins fixed StringTable fragments around the survey logo into the HTML placed before the
     * exported pages. When the survey has error text, it is wrapped in the same fragment sequence
     * buildHtmlFooter uses for help text. The header ends with fragments 343722 and 343728, which
     * also begin the error block, and the footer starts with 343708 and 343715, which end it.
     */
    private String buildHtmlHeader(SurveyDocument survey) {

        StringBuffer buffer = new StringBuffer();
        buffer.append(StringTable.get(343860));
        buffer.append(StringTable.get(343868));
        buffer.append(StringTable.get(343876));
        // The logo is appended by string concatenation, so a null logo appears as the text null.
        buffer.append(survey.getLogo() + StringTable.get(68806));
        buffer.append(StringTable.get(343885));
        buffer.append(StringTable.get(343895));
        buffer.append(StringTable.get(343904));
        buffer.append(StringTable.get(343762));

        String errorMsg = survey.getErrorText();
        if (!Utilities.isNullOrEmpty(errorMsg)) {
            buffer.append(StringTable.get(343722));
            buffer.append(StringTable.get(343728));
            buffer.append(StringTable.get(343762));
            buffer.append(StringTable.get(343722));
            buffer.append(StringTable.get(343827));
            buffer.append(errorMsg);
            buffer.append(StringTable.get(343708));
            buffer.append(StringTable.get(343715));
            buffer.append(StringTable.get(343832));
            buffer.append(StringTable.get(343708));
            buffer.append(StringTable.get(343715));
        }
        buffer.append(StringTable.get(343722));
        buffer.append(StringTable.get(343728));
        return buffer.toString();
    }

    /**
     * Mirror of buildHtmlHeader placed after the exported pages: the closing fragments first, an
     * optional help block built like the header's error block, then three final fragments.
     */
    private String buildHtmlFooter(SurveyDocument survey) {

        StringBuffer buffer = new StringBuffer();
        buffer.append(StringTable.get(343708));
        buffer.append(StringTable.get(343715));

        String helpMsg = survey.getHelpText();
        if (!Utilities.isNullOrEmpty(helpMsg)) {
            buffer.append(StringTable.get(343722));
            buffer.append(StringTable.get(343728));
            buffer.append(StringTable.get(343762));
            buffer.append(StringTable.get(343722));
            buffer.append(StringTable.get(343827));
            buffer.append(helpMsg);
            buffer.append(StringTable.get(343708));
            buffer.append(StringTable.get(343715));
            buffer.append(StringTable.get(343832));
            buffer.append(StringTable.get(343708));
            buffer.append(StringTable.get(343715));
        }
        buffer.append(StringTable.get(343832));
        buffer.append(StringTable.get(343842));
        buffer.append(StringTable.get(343851));
        return buffer.toString();
    }

    /**
     * Builds the URI prefix for images in the HTML: base 340581, then definition id, survey id,
     * entry 76255 and the image folder name, each preceded by separator 340595, plus a trailing
     * separator so the exporter can append image file names.
     */
    private String buildImagesUri(SurveyDocument survey, String imageFolderName) {

        StringBuffer buffer = new StringBuffer();
        buffer.append(StringTable.get(340581));
        buffer.append(StringTable.get(340595)).append(survey.getDefinitionId());
        buffer.append(StringTable.get(340595)).append(survey.getSurveyId());
        buffer.append(StringTable.get(340595)).append(StringTable.get(76255));
        buffer.append(StringTable.get(340595)).append(imageFolderName);
        buffer.append(StringTable.get(340595));
        return buffer.toString();
    }

    /**
     * Builds the DecimalFormat pattern for numbers: the base pattern 343248 and, for a positive
     * decimals count, the separator entry 340613 followed by entry 311669 once per decimal, so 2
     * decimals append the separator and two copies. Zero or negative counts return the bare base
     * pattern, which is also selectTitle's default.
     */
    private String buildIndent(ChartAttributes attributes) {

        int decimals = attributes.getDecimals();
        String format = StringTable.get(343248);

        if (decimals > 0) {
            format = format + StringTable.get(340613);
            for (int i = 0; i < decimals; i++) {
                format = format + StringTable.get(311669);
            }
        }
        return format;
    }

    /**
     * Resolves the template folder for the survey: the template directory plus the attributes'
     * name, or plus entry 343700 when the survey has no attributes. The main template, the chart
     * templates and the temporary resized chart folder are all located from this path.
     */
    private String getSurveyDirectory(SurveyDocument survey) {
        String surveyDirectory = null;
        if (survey.getAttributes() != null) {
            surveyDirectory = FileStorage.getTemplateDirectory().getAbsolutePath() + StringTable.get(340595) + survey.getAttributes().getName();
        } else {
            surveyDirectory = FileStorage.getTemplateDirectory().getAbsolutePath() + StringTable.get(340595) + StringTable.get(343700);
        }
        return surveyDirectory;
    }

    /**
     * Returns the compiled chart subreport to use for a chart attribute. It uses the stock file
     * filePath in the survey folder unless the attribute asks for another valid size, in which
     * case the jrxml design is resized, compiled and saved to a per-survey, per-attribute path
     * that is returned. Every failure along the way falls back to the stock file.
     */
    private String resolveChartPath(SurveyDocument survey, ChartAttributes attributes, ReportDatasourceQuestion question, String jrxmlName, String filePath) {

        String surveyDirectory = getSurveyDirectory(survey);
        String jrFilePath = surveyDirectory + StringTable.get(340595) + filePath;
        String heightStr = attributes.getAttribute(StringTable.get(184956));
        String widthStr = attributes.getAttribute(StringTable.get(184976));

        // Missing or non-numeric height or width, and the exact size 200 high by 300 wide, keep
        // the stock compiled chart.
        if (Utilities.isNullOrEmpty(heightStr) || Utilities.isNullOrEmpty(widthStr)) {
            return jrFilePath;
        }
        int height = 0;
        int width = 0;
        try {
            height = Integer.parseInt(heightStr);
            width = Integer.parseInt(widthStr);
        } catch (NumberFormatException nfe) {
            logger.debug(StringTable.get(343421));
            return jrFilePath;
        }

        if (height == 200 && width == 300) {
            return jrFilePath;
        }

        // Larger sizes are capped at 600 high and 500 wide, so 800 by 400 becomes 600 by 400; no
        // lower bound is applied.
        if (height > 600) {
            height = 600;
        }
        if (width > 500) {
            width = 500;
        }

        String jrTemplatePath = surveyDirectory + StringTable.get(340595) + jrxmlName;
        // The resized copy goes under subfolder 343390 of the survey folder, then the survey id
        // and the attributes id, inside the per-survey folder deleteTempFiles removes after
        // export, so each chart attribute keeps its own copy.
        String alternativeJrFilePath = surveyDirectory + StringTable.get(340595) + StringTable.get(343390) + StringTable.get(340595) + survey.getSurveyId() + StringTable.get(340595) + attributes.getId() + StringTable.get(340595) + filePath;

        try {
            File pieChartFile = new File(alternativeJrFilePath);
            // The target file is prepared before compiling; if that fails, the stock chart is
            // used.
            FileStorage.ensureFile(pieChartFile);

        } catch (IOException e) {
            logger.debug(StringTable.get(343502) + Utilities.getStackTraceAsString(e));
            return jrFilePath;
        }
        try {
            JasperDesign jd = JRXmlLoader.load(jrTemplatePath);

            // When the design already has the requested page size, the stock compiled file is used
            // unchanged.
            if (jd.getPageHeight() == height && jd.getPageWidth() == width) {
                return jrFilePath;
            }
            // Page, column and detail band sizes are all set to the new values so the chart
            // element can fill the whole page.
            jd.setPageHeight(height);
            jd.setPageWidth(width);
            jd.setColumnWidth(width);

            JRDesignBand jdBand = (JRDesignBand) jd.getDetail();
            jdBand.setHeight(height);
            // The chart element is looked up by key 343564 in the detail band; without it no
            // resized copy is written.
            JRDesignElement oldChart = (JRDesignElement) jdBand.getElementByKey(StringTable.get(343564));
            if (oldChart == null) {
                logger.debug(StringTable.get(343570));
                return jrFilePath;
            }

            oldChart.setHeight(height);
            oldChart.setWidth(width);
            // Compiles the modified design and saves it at the alternative path, which is then
            // returned; an exception while loading, compiling or saving falls back to the stock
            // path.
            JasperReport jr = JasperCompileManager.compileReport(jd);
            JRSaver.saveObject(jr, alternativeJrFilePath);
            return alternativeJrFilePath;

        } catch (Exception e) {
            logger.debug(StringTable.get(343647) + Utilities.getStackTraceAsString(e));
            return jrFilePath;
        }
    }

    /**
     * Turns the content counter into the page estimate stored under key 343408. Counts up to 37
     * give 1; 38 gives 2 because (38 - 37) / 42 is 0 in integer division; 100 gives 3 because 63 /
     * 42 is 1 before Math.ceil sees it.
     */
    private void putPageCount(HashMap parameters) {

        int contentCount = (Integer) parameters.get(StringTable.get(343395));
        int pageCount = 1;

        if (contentCount > firstPageRows) {
            pageCount = pageCount + 1;
            pageCount += Math.ceil((contentCount - firstPageRows) / rowsPerPage);
        }
        parameters.put(StringTable.get(343408), new Integer(pageCount));
    }

    /**
     * Deletes the contents of the per-survey folder under subfolder 343390 of the survey's
     * template directory, where resolveChartPath stores resized chart templates, and then the
     * folder itself; it runs only after a successful export.
     */
    private void deleteTempFiles(SurveyDocument survey) {

        logger.debug(StringTable.get(343310) + survey.getSurveyId());
        String surveyDirectory = getSurveyDirectory(survey);

        String tempFolderPath = surveyDirectory + StringTable.get(340595) + StringTable.get(343390) + StringTable.get(340595) + survey.getSurveyId();
        File tempFolder = new File(tempFolderPath);
        FileStorage.deleteContents(tempFolder);
        tempFolder.delete();
    }

    // Moves the pages from the last page holding the marker text onward to the front of the report.
    private static JasperPrint removeTrailingPages(JasperPrint jasperPrint) {

        if (jasperPrint != null) {

            List pages = jasperPrint.getPages();

            // A null print or an empty page list is returned unchanged.
            if ((pages != null) && (pages.size() > 0)) {

                JRPrintPage page = null;
                Collection elements = null;
                Iterator iterator = null;
                JRPrintElement element = null;
                boolean found = false;
                int i = pages.size() - 1;

                // the loop still steps back once after a match, so i + 1 is the marker page
                for (; i >= 0 && !found; i--) {

                    page = (JRPrintPage) pages.get(i);
                    elements = page.getElements();

                    if ((elements != null) && (elements.size() > 0)) {

                        iterator = elements.iterator();
                        while (iterator.hasNext() && !found) {

                            element = (JRPrintElement) iterator.next();
                            // Only text elements whose text equals entry 343251 exactly count as
                            // the marker; the scan goes from the last page backward and stops at
                            // the first match, so the latest marker page is used.
                            if ((element instanceof JRPrintText)
                                    && ((JRPrintText)
                                    element).getText().equals(StringTable.get(343251))) {

                                found = true;
                            }
                        }
                    }
                }
                // Worked example: pages A to E with the marker on D leave i at 2; D is moved to
                // position 0 and E to position 1, giving D, E, A, B, C. Without a marker the print
                // is returned unchanged.
                if (found) {
                    for (int j = i + 1; j < pages.size(); j++) {
                        // Each step takes page j from its slot and inserts it at j - i - 1; a
                        // remove followed by an insert keeps the list length, so later pages stay
                        // at their indexes until their turn.
                        jasperPrint.addPage(j - i - 1, jasperPrint.removePage(j));
                    }
                }
            }
        }
        return jasperPrint;
    }

    /**
     * Chooses the pattern for step and average. typeOne keeps the configured decimals only for
     * index 2 questions whose Chart2 chart type is 2, with the cast reached only after the index
     * check; typeTwo does so for index 5 and typeThree for index 7. All other cases use the bare
     * base pattern 343248.
     */
    private String selectTitle(Question2 question, String intFormat, int questionType) {

        String doubleFormat = StringTable.get(343248);

        switch (questionType) {
            case typeOne:
                if (question.getIndex() == 2 && ((Chart2) question).getChartType() == 2) {
                    doubleFormat = intFormat;
                }
                break;
            case typeTwo:
                if (question.getIndex() == 5) {
                    doubleFormat = intFormat;
                }
                break;
            case typeThree:
                if (question.getIndex() == 7) {
                    doubleFormat = intFormat;
                }
                break;
        }
        return doubleFormat;
    }

    /**
     * Prepares a sub-bean for the contents list and wraps it; a null sub-bean returns null, which
     * callers skip. The parent's four chart paths are copied so the sub-bean uses the same resized
     * chart templates.
     */
    private ReportDatasourceQuestionWrapper buildWrapper(ChartItem item, ReportDatasourceQuestion question, ReportDatasourceQuestion essayQuestion, int questionIndex, String reference, String wrapperContentType) {

        if (essayQuestion == null) {
            return null;
        }
        essayQuestion.setPieChartFilePath(question.getPieChartFilePath());
        essayQuestion.setBarChartHorizontalFilePath(question.getBarChartHorizontalFilePath());
        essayQuestion.setBarChartVerticalFilePath(question.getBarChartVerticalFilePath());
        essayQuestion.setBarChartBehindFilePath(question.getBarChartBehindFilePath());
        essayQuestion.setContentType(wrapperContentType);
        // The content text is the title, followed by separator 811 and the second title when that
        // one is non-empty; a title Q1 with second title Age gives Q1, the separator and Age.
        String contentText = essayQuestion.getElementTitle();

        if (!Utilities.isNullOrEmpty(essayQuestion.getElementTitle2())) {
            contentText = contentText + StringTable.get(811) + essayQuestion.getElementTitle2();
        }
        essayQuestion.setContentText(contentText);
        essayQuestion.setContentReference(reference);

        ReportDatasourceQuestionWrapperList wrapperList = new ReportDatasourceQuestionWrapperList(essayQuestion);
        ReportDatasourceQuestionWrapper wrapper = new ReportDatasourceQuestionWrapper(wrapperList);
        return wrapper;
    }

    /**
     * Turns list items into CommentBeans holding the HTML-encoded item text and a link built from
     * the system base URL; callers pass the survey's definition id as surveyId.
     */
    private static ArrayList buildTextList(ArrayList itemList, long surveyId) {

        String surveyPath = SystemGlobals.getSystemBaseUrl() + StringTable.get(343189);
        ArrayList commentBeans = new ArrayList();

        for (int i = 0; i < itemList.size(); i++) {
            ListItem item = (ListItem) itemList.get(i);
            String text = Util.htmlEncode(item.getListItemName());
            // The link is the base URL plus entry 343189, then two query parts joined by entry
            // 74144 and 1646: one ending in surveyId, the other in the item's list id.
            String url = surveyPath + StringTable.get(74144) + StringTable.get(-23318) + StringTable.get(1646) + surveyId + StringTable.get(74144) + StringTable.get(343235) + StringTable.get(1646) + item.getListItemId();
            commentBeans.add(new CommentBean(text, url));
        }
        return commentBeans;
    }

    /**
     * Implements ReportItemFactory by returning the template list TemplateRegistry caches for the
     * user under selector 1; it uses no state of this writer.
     */
    @Override
    public TemplateList createItem(User user) {
        return TemplateRegistry.getInstance().getCache(user, 1);
    }

    /**
     * Class for the name at key 356877, loaded the first time exportHtml logs its debug message
     * and reused on later calls.
     */
    static Class fillTextElementClass;

    /**
     * Loads a class by name with Class.forName and turns a ClassNotFoundException into a
     * NoClassDefFoundError with the original as cause, so callers need no checked-exception
     * handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
