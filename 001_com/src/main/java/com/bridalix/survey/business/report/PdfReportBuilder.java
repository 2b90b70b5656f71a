/*
 * Renders a report definition into an iText Document. generate walks each report element and
 * builds one Chapter per question, or one per element when cross tabulation is on. It fills each
 * chapter with charts, frequency and statistics tables, text answer lists and plugin output, then
 * adds it to the document and reports progress. The bean's data type code and the element's
 * report-type flags and switches decide which builders run. Tables come from small cell factories
 * and are placed by addTableToSection, while descriptions and text answers are split by splitItems
 * into text and image parts, and images are fetched only over http or https. The instance carries
 * state between calls: precision is reset per element and defaultItemsLabel per question before
 * the table builders read them, and one locale NumberFormat is reconfigured on every format call.
 */
package com.bridalix.survey.business.report;

import com.lowagie.text.Anchor;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.bridalix.chart.BarChart;
import com.bridalix.chart.Chart;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.databean.ReportBean;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;
import com.bridalix.survey.business.report.databean.ReportMatrixGroupBean;
import com.bridalix.survey.business.report.databean.ReportMultipleBean;
import com.bridalix.survey.business.report.databean.ReportOption;
import com.bridalix.survey.business.report.databean.ReportQuestionBean;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.business.report.databean.ReportTextBean;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IReportElement;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.HtmlEntities;
import com.bridalix.survey.view.util.Util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Generates reports in PDF format using the iText API.
 */

public class PdfReportBuilder {
    /**
     * Shared by all instances; setSectionTitle and createImageCell log image load failures through
     * it, writing the URL and the full stack trace as warnings.
     */
    protected static Logger logger = Logger.getLogger(I.I_2.I(398471));

    // Font configurations
    private Font titleFont = new Font(Font.BOLD, 15, Font.BOLD);
    /**
     * Default fonts. When a font file is configured, the constructor replaces all twelve font
     * fields with fonts of the same sizes and styles built on that file.
     */
    private Font descriptionFont = new Font(Font.BOLD, 10, Font.ITALIC);
    private Font sectionFont = new Font(Font.BOLD, 14, Font.BOLD);
    private Font subtitleFont = new Font(Font.BOLD, 12, Font.BOLD);
    private Font headerFont = new Font(Font.BOLD, 11, Font.BOLD);
    private Font bodyFont = new Font(Font.BOLD, 9, Font.NORMAL);
    private Font columnHeaderFont = new Font(Font.BOLD, 9, Font.BOLD);
    private Font smallFont = new Font(Font.BOLD, 8, Font.NORMAL);
    private Font smallBoldFont = new Font(Font.BOLD, 8, Font.BOLD);
    private Font tinyFont = new Font(Font.BOLD, 7, Font.NORMAL);
    private Font tinyBoldFont = new Font(Font.BOLD, 7, Font.BOLD);
    private Font captionFont = new Font(Font.BOLD, 8, Font.ITALIC);

    // Colors
    private static final Color DARK_GRAY = new Color(128, 128, 128);
    /**
     * Background of column header cells and cross-tab header cells, and the colour of the
     * separator rows between stacked charts.
     */
    private static final Color MID_GRAY = new Color(184, 184, 184);
    /**
     * Background of sum rows, statistics cells and the shaded cross-tab cells of the sum row and
     * sum column.
     */
    private static final Color LIGHT_GRAY = new Color(224, 224, 224);

    // String constants
    static final String DASH = "-";
    static final String COLON = ":";
    static final String PERCENT = "%";
    static final String NEWLINE = "\n";
    static final String SPACE = " ";
    static final String SLASH = "/";
    static final String ASTERISK = "*";
    static final String HUNDRED = "100";
    /**
     * Appended to numbers to turn them into strings, as in absFreq[i] + EMPTY. It is also the
     * start value of a cross-tab count label and the corner cell text.
     */
    static final String EMPTY = "";

    // Size constants
    private static final float DATA_BEAN_WIDTH = 50;
    private static final float DATA_TYPE_WIDTH = 30;
    /**
     * Space placed before each table added through addTableToSection with newTable set; when the
     * table is nested, the space goes on the outer wrapper instead.
     */
    private static final float DESCRIPTION_SPACING = 15;
    /**
     * Used twice for the chart table: as space above it and as extra width added to the scaled
     * chart width.
     */
    private static final float ELEMENT_ATTRIBUTE_SPACING = 20;
    /**
     * Doubled to 30 points as the space above each matrix group title in addMatrixGroup.
     */
    private static final float ELEMENT_TITLE_SPACING = 15;
    private static final float ELEMENT_TITLE2_SPACING = 10;
    private static final float ESSAY_PADDING = 3;
    private static final float FREE_TEXT_PADDING = 3;
    private static final float GROUP_PADDING = 3;
    /**
     * Fixed height of the empty cell that addSeparatorRow adds; the visible rule is that cell's
     * one-point bottom border, not the cell itself.
     */
    private static final float HEADING_BORDER_WIDTH = .5f;
    /**
     * Fixed height in points of the empty corner cell at the top left of every cross-tab block,
     * above the row names.
     */
    private static final int IMAGE_HEIGHT = 40;
    private static final float FULL_PERCENT = 100f;
    private static final float ITEMS_LABEL_PERCENT = 100f;
    /**
     * Width of text list and plugin tables, slightly narrower than the full-width frequency tables
     * around them.
     */
    private static final float TABLE_WIDTH_PERCENT = 95f;
    /**
     * Scale for every chart and for each description image without an explicit size. The chart
     * table width in addCharts uses the same 0.655 factor, so the table matches the scaled chart.
     */
    private static final float IMAGE_SCALE_PERCENT = 65.5f;

    // Number formatting
    private NumberFormat numberFormat = null;

    // Precision for numeric values
    private int precision = 2;

    // Default items label for question data
    private String defaultItemsLabel = EMPTY;

    // Maximum values
    private static final int MAX_PROGRESS_PERCENT = 99;
    /**
     * Most columns, the sum column included, that one cross-tab table holds; further columns spill
     * into another block below.
     */
    private static final int MAX_COLUMNS = 9;
    /**
     * Upper bound on the height requested from a chart in addChartImage, applied after the bar
     * chart height has been computed.
     */
    private static final int MAX_IMAGE_WIDTH = 1140;
    private static final String IMAGE_URL_MARKER = "@IMAGE_URL@";

    /**
     * The locale NumberFormat is created once here and reused by formatPercent and formatNumber,
     * which reset its maximum fraction digits on every call.
     */
    public PdfReportBuilder(ReportDefinition rep) {
        numberFormat = NumberFormat.getInstance(rep.getLocale());

        // Load configured font
        try {
            // Without a configured path the default fonts stay in place.
            String fp = SystemGlobals.getProperty(I.I_2.I(399164));
            if (fp != null) {
                // createFont is the only call here that can throw, and it runs before any field is
                // assigned, so either every font is replaced or none is. The true argument asks
                // iText to embed the font.
                BaseFont future = BaseFont.createFont(fp, I.I_2.I(399200), true);
                titleFont = new Font(future, 15, Font.BOLD);
                descriptionFont = new Font(future, 10, Font.ITALIC);
                sectionFont = new Font(future, 14, Font.BOLD);
                subtitleFont = new Font(future, 12, Font.BOLD);
                headerFont = new Font(future, 11, Font.BOLD);
                bodyFont = new Font(future, 9, Font.NORMAL);
                columnHeaderFont = new Font(future, 9, Font.BOLD);
                smallFont = new Font(future, 8, Font.NORMAL);
                smallBoldFont = new Font(future, 8, Font.BOLD);
                tinyFont = new Font(future, 7, Font.NORMAL);
                tinyBoldFont = new Font(future, 7, Font.BOLD);
                captionFont = new Font(future, 8, Font.ITALIC);
            }
        } catch (DocumentException e) {
            // Failed loading font, use default
        } catch (IOException write) {
            // Could not read font, use default
        }
    }

    /**
     * Generates the report.
     */
    void generate(ReportDefinition reportDefinition, ReportTexts labels,
                  Document document) throws ReportException {

        // Starts the report content on a fresh page before any element heading is written.
        document.newPage();

        ArrayList elements = reportDefinition.getElements();

        for (int i = 0; i < elements.size(); i++) {
            ReportElement element = (ReportElement) elements.get(i);

            // Stored in the field, so every formatPercent and formatNumber call made for this
            // element's tables and cross tabs uses this element's precision.
            precision = element.getNumericPrecision();

            // Number of question chapters made in the non-cross-tab branch, and the divisor of the
            // progress value computed after each one.
            int questionCount = element.getQuestionCount();

            // Heading and description go through toDisplayText. A null or empty title skips the
            // whole heading, so a description without a title is never printed.
            String eTitle = Utilities.toDisplayText(element.getHeading());
            String eDescription = Utilities.toDisplayText(element.getDescription());

            // Shall the report element heading be included?
            if (eTitle != null && eTitle.length() > 0) {
                // Title and description share one paragraph, with a fixed string appended to the
                // title chunk before the italic description chunk.
                Chunk chunk = new Chunk(eTitle + I.I_2.I(398556), titleFont);

                Paragraph head = new Paragraph();
                head.setSpacingBefore(50);

                head.add(chunk);

                if (eDescription != null && eDescription.length() > 0) {
                    head.add(new Chunk(eDescription, descriptionFont));
                }

                try {
                    // A DocumentException is rethrown as a ReportException that carries the
                    // element title and the cause message, which stops the whole report.
                    document.add(head);
                } catch (DocumentException e) {
                    ReportException re = new ReportException(I.I_2.I(398996) + eTitle + I.I_2.I(399049) + e.getMessage());
                    re.addTrace(I.I_2.I(399070));
                    throw re;
                }
            }

            // Should multiple questions be cross tabulated?
            if (element.getCrossTabOn()) {
                // Report type 18 forces a page break before the chapter. Without it, chapters
                // follow each other on the same page because setTriggerNewPage is false.
                if (element.getReportType(18))  //add new page
                {
                    document.newPage();
                }
                // Chapter number 0 with number depth 0 keeps iText from printing any section
                // number before the title.
                Chapter para = new Chapter(0);
                para.setNumberDepth(0);
                para.setTriggerNewPage(false);

                // Cross tabulation reads only the first question data of the element, and its bean
                // must be a ReportCrossTabBean or the cast throws.
                ReportQuestionData data = element.getReportQuestionData(0);
                ReportCrossTabBean crossTabBean = (ReportCrossTabBean) data.getDataBean();

                // Both question titles are joined with fixed separator strings, and the two
                // question texts are joined the same way to form the description.
                String crossTabTitle = Utilities.toDisplayText(data.getQuestionTitle() + I.I_2.I(398885)
                        + I.I_2.I(399102) + I.I_2.I(398885) + data.getQuestionTitle2());

                setSectionTitle(crossTabTitle,
                        data.getQuestionText() + I.I_2.I(398885) + I.I_2.I(399102) + I.I_2.I(398885)
                                + data.getQuestionText2(),
                        para);

                // Without a cross-tab array the chapter still gets its title but no charts or
                // tables.
                if (crossTabBean.getCrossTabArray() != null) {
                    // -1 is passed as the question number here; addCrossTabTables only forwards it
                    // to addEssayTable.
                    addCrossTabTables(reportDefinition, element, crossTabBean, labels, para, -1);
                }

                try {
                    document.add(para);
                } catch (DocumentException e) {
                    ReportException re = new ReportException(I.I_2.I(399104) + crossTabTitle
                            + I.I_2.I(399049) + e.getMessage());
                    re.addTrace(I.I_2.I(399070));
                    throw re;
                }
            }

            // No, cross tabulation shouldn't be displayed.
            else {
                // One chapter per question. j is both the index into the element's question data
                // and the questionNum handed to every builder and to the plugins.
                for (int j = 0; j < questionCount; j++) {

                    if (element.getReportType(18))  //add new page
                    {
                        document.newPage();
                    }

                    Chapter chapter = new Chapter(0);
                    chapter.setNumberDepth(0);
                    chapter.setTriggerNewPage(false);

                    ReportQuestionData sd = element.getReportQuestionData(j);
                    ReportBean bean = sd.getDataBean();

                    // Set title
                    String dqTitle = Utilities.toDisplayText(sd.getQuestionTitle());

                    // Question text is converted from ISO to CP1252 and unescaped before
                    // setSectionTitle splits it into text and image parts.
                    setSectionTitle(dqTitle,
                            HtmlEntities.unescapeMarkup(
                                    Util.convertFromISOtoCP1252(
                                            sd.getQuestionText())), chapter);

                    // The data type code picks the builder below. addMatrixCells and addEssays
                    // read the same getter through their own switches with different case values.
                    int dataType = bean.getDataType();

                    // Matrix response
                    if (dataType == 4) {

                        // Type 4 beans are matrices and are cast to ReportMatrixBean.
                        ReportMatrixBean matrixBean = (ReportMatrixBean) sd.getDataBean();

                        // With no respondents only the no-data message is shown, but essays, free
                        // text and plugin output are still added after this branch.
                        if (matrixBean.getTotalRespondentCountQuestion() == 0) {
                            addNoDataMessage(labels, chapter);
                        } else {
                            // All cell sections come first, then one analysis per group bean, in
                            // list order.
                            addMatrixCells(reportDefinition, element, matrixBean, labels, chapter, j);

                            // Add analysis tables.
                            ArrayList group = matrixBean.getGroupBeans();

                            // Loop through table columns
                            for (int k = 0; k < group.size(); k++) {
                                ReportMatrixGroupBean groupBean = (ReportMatrixGroupBean) group.get(k);

                                // Only a group of data type 1 with statistical details on gets
                                // per-rating statistics tables; every other group is shown as a
                                // cross tabulation.
                                if (element.isStatisticalDetailsOn()) {
                                    if (groupBean.getDataType() == 1) {
                                        addRatingBeans(reportDefinition, element, groupBean, labels, chapter, j);
                                    } else {
                                        addMatrixGroup(reportDefinition, element, groupBean, labels, chapter);
                                    }
                                } else {
                                    addMatrixGroup(reportDefinition, element, groupBean, labels, chapter);
                                }

                            }
                        }
                    }
                        // Data type is not a matrix.
                    else {
                        // Should anything be added?
                        if (dataType != 0) {
                            // Cast to question bean.
                            ReportQuestionBean questionBean = (ReportQuestionBean) bean;

                            // Have respondents answered the question?
                            if (questionBean.getTotalRespondentCountQuestion() == 0) {
                                addNoDataMessage(labels, chapter);
                            } else {
                                // Check for supported low level data types.
                                switch (dataType) {
                                    case 2:
                                        defaultItemsLabel = labels.getNumericItems();
                                        // For type 2 the full statistics table needs both
                                        // statistical details and at least one option. Otherwise
                                        // the basic table is used only when the summary is on, so
                                        // with neither switch the question gets no table and no
                                        // chart.
                                        if (element.isStatisticalDetailsOn()
                                                && questionBean.getOptionCount() > 0) {
                                            addStatisticsTable(reportDefinition, element, questionBean, labels, chapter, j);
                                        } else if (element.isSummaryReportOn()) {
                                            addBasicStatsTable(reportDefinition, element, questionBean, labels, chapter, j);
                                        }
                                        break;
                                    case 1:
                                        defaultItemsLabel = labels.getRatingItems();
                                        if (element.isStatisticalDetailsOn()) {
                                            addStatisticsTable(reportDefinition, element, questionBean, labels, chapter, j);
                                        } else {
                                            addSummaryTable(reportDefinition, element, questionBean, labels, chapter, j);
                                        }
                                        break;
                                    case 3:
                                        defaultItemsLabel = labels.getMultipleItems();
                                        // A type 3 bean with multiple selection on gets the
                                        // variant tables with the extra
                                        // relative-frequency-by-choice column; without it, the
                                        // single-choice tables are used.
                                        if (questionBean.getMultipleOn()) {
                                            if (element.isStatisticalDetailsOn()) {
                                                addMultipleSelectStatisticsTable(reportDefinition, element, questionBean, labels, chapter, j);
                                            } else {
                                                addMultipleSelectSummaryTable(reportDefinition, element, questionBean, labels, chapter, j);
                                            }
                                        } else if (element.isStatisticalDetailsOn()) {
                                            addStatisticsTable(reportDefinition, element, questionBean, labels, chapter, j);
                                        } else {
                                            addSummaryTable(reportDefinition, element, questionBean, labels, chapter, j);
                                        }
                                        // Runs for every type 3 bean after its table. The cast
                                        // requires the bean to be a ReportMultipleBean, and a list
                                        // appears only if that bean holds an other-answers text
                                        // bean.
                                        addMultipleOther((ReportMultipleBean) questionBean, labels, chapter, j);
                                        break;

                                    case 5:
                                        defaultItemsLabel = labels.getDropdownItems();
                                        if (element.isStatisticalDetailsOn()) {
                                            addStatisticsTable(reportDefinition, element, questionBean, labels, chapter, j);
                                        } else {
                                            addSummaryTable(reportDefinition, element, questionBean, labels, chapter, j);
                                        }
                                        break;
                                }
                            }
                        }
                    }

                    // These run for every question, whatever its data type or respondent count, in
                    // this order and below the main tables.
                    addEssays(reportDefinition, element, sd, labels, chapter, j);
                    addFreeText(sd, labels, chapter, j);
                    addPluginReports(reportDefinition, element, chapter, j);

                    try {
                        // The chapter reaches the document only after all its content has been
                        // added, so a failure here loses the whole chapter and ends the report.
                        document.add(chapter);
                    } catch (DocumentException e) {
                        ReportException re = new ReportException(I.I_2.I(399134) + dqTitle
                                + I.I_2.I(399049) + e.getMessage());
                        re.addTrace(I.I_2.I(399070));
                        throw re;
                    }

                    // Progress is j × 99 / questionCount, computed after chapter j is added. For
                    // four questions it reports 0, 24.75, 49.5 and 74.25. A questionCount of 0
                    // skips the loop, so this division is never reached with zero.
                    double percent = j * (double) MAX_PROGRESS_PERCENT / questionCount;
                    reportDefinition.setScore(2, percent);
                }
            }
        }
    }

    /**
     * Adds charts.
     */
    private void addCharts(ReportDefinition reportDefinition,
                           ReportElement element,
                           ReportQuestionBean questionBean,
                           Section section, int questionNum)
            throws ReportException {

        // Report types 10, 8 and 9 choose the pie chart and the two bar charts. Any combination
        // can be on, and the charts stack in that order.
        boolean showPieChart = element.getReportType(10);
        boolean hBarChart = element.getReportType(8);
        boolean vBarChart = element.getReportType(9);

        // With no chart selected nothing is added, not even an empty chart table.
        if (!showPieChart && !hBarChart && !vBarChart) {
            return;
        }

        // Width and height attributes for the charts.
        String width = element.getElementAttribute(I.I_2.I(187696));
        String height = element.getElementAttribute(I.I_2.I(187676));

        // The width and height attributes are parsed with 150 and 100 passed as defaults.
        int iWidth = Utilities.parseInt(width, 150);
        int iHeight = Utilities.parseInt(height, 100);

        // A single column, so each chart gets its own row, one below the other.
        PdfPTable charts = new PdfPTable(1);

        // Table width follows the scaled chart width.
        charts.setTotalWidth(iWidth * .655f + ELEMENT_ATTRIBUTE_SPACING);
        charts.setLockedWidth(true);
        charts.setSpacingBefore(ELEMENT_ATTRIBUTE_SPACING);

        // Shall a pie chart be added?
        if (showPieChart) {
            Chart chartImg = ReportChartBuilder.createQuestionPieChart(reportDefinition,
                    element,
                    questionBean,
                    element.getShowNonSelectedOptions());
            addChartImage(chartImg, charts, iWidth, iHeight);
        }

        // Shall a horizontal bar chart be added?
        if (hBarChart) {
            // A separator goes only between charts, never above the first one.
            if (showPieChart) {
                addSeparatorRow(charts, 1, MID_GRAY);
            }
            BarChart chartImg = ReportChartBuilder.createQuestionBarChart(reportDefinition,
                    element,
                    questionBean,
                    3,
                    element.getShowNonSelectedOptions());

            // Takes the taller of the configured height and the height computed for the bar chart,
            // so the configured value acts as a minimum; addChartImage then caps it at 1140.
            int barChartHeight = ReportChartBuilder.calculateBarChartHeight(chartImg);
            int height2 = Math.max(iHeight, barChartHeight);
            addChartImage(chartImg, charts, iWidth, height2);
        }

        // Shall a vertical bar chart be added?
        if (vBarChart) {
            if (showPieChart || hBarChart) {
                addSeparatorRow(charts, 1, MID_GRAY);
            }
            Chart chartImg = ReportChartBuilder.createQuestionBarChart(reportDefinition,
                    element,
                    questionBean,
                    2,
                    element.getShowNonSelectedOptions());
            addChartImage(chartImg, charts, iWidth, iHeight);
        }

        section.add(charts);
    }

    /**
     * Adds charts for cross tabulation.
     */
    private void addCrossTabCharts(ReportDefinition reportDefinition,
                                   ReportElement element,
                                   ReportCrossTabBean crossTabBean,
                                   Section section)
            throws ReportException {

        // Same layout as addCharts, plus a fourth stacked chart under report type 12, drawn last.
        boolean showPieChart = element.getReportType(10);
        boolean hBarChart = element.getReportType(8);
        boolean vBarChart = element.getReportType(9);
        boolean stackedChart = element.getReportType(12);

        if (!showPieChart && !hBarChart && !stackedChart && !vBarChart) {
            return;
        }

        // Width and height attributes for the charts.
        String width = element.getElementAttribute(I.I_2.I(187696));
        String height = element.getElementAttribute(I.I_2.I(187676));

        int iWidth = Utilities.parseInt(width, 150);
        int iHeight = Utilities.parseInt(height, 100);

        PdfPTable charts = new PdfPTable(1);

        // Table width follows the scaled chart width.
        charts.setTotalWidth(iWidth * .655f + ELEMENT_ATTRIBUTE_SPACING);
        charts.setLockedWidth(true);
        charts.setSpacingBefore(ELEMENT_ATTRIBUTE_SPACING);

        // Shall a pie chart be added?
        if (showPieChart) {
            // Every cross-tab chart call passes true and the same fixed string.
            Chart chartImg = ReportChartBuilder.createCrossTabPieChart(reportDefinition,
                    element,
                    crossTabBean,
                    true,
                    I.I_2.I(397937));
            addChartImage(chartImg, charts, iWidth, iHeight);
        }

        // Shall a horizontal bar chart be added?
        if (hBarChart) {
            if (showPieChart) {
                addSeparatorRow(charts, 1, MID_GRAY);
            }
            BarChart chartImg = ReportChartBuilder.createCrossTabBarChart(reportDefinition,
                    element,
                    crossTabBean,
                    3,
                    true,
                    I.I_2.I(397937));
            int barChartHeight = ReportChartBuilder.calculateBarChartHeight(chartImg);
            int height2 = Math.max(iHeight, barChartHeight);
            addChartImage(chartImg, charts, iWidth, height2);
        }

        // Shall a vertical bar chart be added?
        if (vBarChart) {
            if (showPieChart || hBarChart) {
                addSeparatorRow(charts, 1, MID_GRAY);
            }
            Chart chartImg = ReportChartBuilder.createCrossTabBarChart(reportDefinition,
                    element,
                    crossTabBean,
                    2,
                    true,
                    I.I_2.I(397937));
            addChartImage(chartImg, charts, iWidth, iHeight);
        }

        // Shall a stacked bar chart be added?
        if (stackedChart) {
            // The separator appears only if at least one chart was drawn above the stacked one.
            if (showPieChart || hBarChart || vBarChart) {
                addSeparatorRow(charts, 1, MID_GRAY);
            }
            Chart chartImg = ReportChartBuilder.createCrossTabBarChart(reportDefinition,
                    element,
                    crossTabBean,
                    4,
                    true,
                    I.I_2.I(397937));
            addChartImage(chartImg, charts, iWidth, iHeight);
        }

        section.add(charts);
    }

    /**
     * Adds a table showing various statistics.
     */
    private void addSummaryTable(ReportDefinition reportDefinition,
                                 ReportElement element,
                                 ReportQuestionBean questionBean,
                                 ReportTexts labels,
                                 Section section, int questionNum)
            throws ReportException {

        // First, add charts.
        addCharts(reportDefinition, element, questionBean, section, questionNum);

        // If summary is not shown then stop.
        if (!element.isSummaryReportOn()) return;

        // Use four columns.
        PdfPTable table = new PdfPTable(
                new float[]{
                        .7f, .1f, .1f, .1f});

        // Column weights 0.7, 0.1, 0.1 and 0.1 are relative, so the label column takes 70 % of the
        // full width.
        table.setWidthPercentage(FULL_PERCENT);

        // Create title row.
        PdfPCell emptyCell = createBodyCell(table, labels.getFrequencyTable(), null, headerFont);
        // The title cell spans the table and is centred above the column headers.
        emptyCell.setColspan(4);
        emptyCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        table.addCell(emptyCell);

        addSeparatorRow(table, 4, Color.black);

        // Add response count table column headers.
        String itemsLabel = questionBean.getItemsLabel();
        // The bean's own items label wins; otherwise the label the caller stored in
        // defaultItemsLabel is used, which may still be empty.
        itemsLabel = itemsLabel != null ? itemsLabel : defaultItemsLabel;

        String[] header = new String[]{
                itemsLabel,
                labels.getAbsoluteFrequency(), labels.getRelativeFrequency(), labels.getAdjustedFrequency()};

        for (int i = 0; i < header.length; i++) {
            PdfPCell cell =
                    createBodyCell(table, header[i], null, columnHeaderFont);
            // Header cells get a mid grey background and bottom alignment, so labels of different
            // heights line up on the rule below.
            cell.setBackgroundColor(MID_GRAY);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            table.addCell(cell);
        }

        addSeparatorRow(table, 4, Color.black);

        long totalCount = 0;

        // Add answers.
        int optionCount = questionBean.getOptionCount();

        int[] absFreq = questionBean.getAbsoluteFrequencyArray();
        double[] relFreq = questionBean.getRelativeFrequencyArray();
        double[] adjRelFreq = questionBean.getAdjustedRelativeFrequencyArray();

        ReportOption[] repOpt = questionBean.getOptions();

        // The length checks don't change during the loop. If any array is shorter than
        // optionCount, no option rows are written at all instead of failing with an index error.
        for (int i = 0;
             i < optionCount
                     && absFreq.length >= optionCount
                     && relFreq.length >= optionCount
                     && adjRelFreq.length >= optionCount
                     && repOpt.length >= optionCount;
             i++) {

            // Options with a count of zero are skipped unless the element asks to show
            // non-selected options. Both operands are always evaluated.
            if (absFreq[i] > 0 | element.getShowNonSelectedOptions()) {
                // Skipped rows have a count of zero, so totalCount equals the sum of all option
                // counts whenever the loop runs.
                totalCount += absFreq[i];

                String absoluteCount = absFreq[i] + EMPTY;
                // The frequencies already hold percent values; formatPercent only formats them and
                // appends a fixed suffix, without multiplying by 100.
                String relativeCount = formatPercent(relFreq[i], this.precision) + I.I_2.I(398558);
                String adjRelativeCount =
                        formatPercent(adjRelFreq[i], this.precision) + I.I_2.I(398558);

                // Option labels are converted from ISO to CP1252 and unescaped before display.
                String descriptor = HtmlEntities.unescapeMarkup(
                        Util.convertFromISOtoCP1252(repOpt[i].getLabel()));

                // Add values to table.
                String[] values = new String[]{
                        descriptor, absoluteCount, relativeCount, adjRelativeCount};

                // Link for the option label.
                String anchor = repOpt[i].getUrl();

                // A drill-down URL gets level 2 appended before it is attached to the label cell.
                if (anchor != null) anchor = DrilldownUrls.appendLevel(anchor, 2);

                // Only the label column gets the link.
                String[] anchors = new String[]{
                        anchor, null, null, null};

                for (int j = 0; j < values.length; j++) {
                    // Only the label cell gets a reference, because the other entries of anchors
                    // are null.
                    PdfPCell cell = createBodyCell(table, values[j], anchors[j], bodyFont);
                    table.addCell(cell);
                }

            }
        }

        addSeparatorRow(table, 4, DARK_GRAY);

        // Add summary.
        double totalRatio = questionBean.getTotalRespondentCountQuestion() * 100
                / (double) questionBean.getTotalRespondentCountSurvey();

        // The sum row shows the question's share of survey respondents; 30 of 40 respondents gives
        // 30 × 100 / 40 = 75.
        String[] row = new String[]{
                labels.getSum() + I.I_2.I(398989),
                totalCount + EMPTY,
                formatPercent(totalRatio, this.precision) + I.I_2.I(398558),
                I.I_2.I(398991)};

        for (int i = 0; i < row.length; i++) {
            // Sum cells get a light grey background that sets them apart from the option rows.
            PdfPCell cell = createStyledCell(table, row[i], null, bodyFont, LIGHT_GRAY);
            table.addCell(cell);
        }

        addSeparatorRow(table, 4, DARK_GRAY);

        // Add not responded.
        long notResponded = questionBean.getTotalRespondentCountSurvey()
                - questionBean.getTotalRespondentCountQuestion();

        // The not-answered share is the complement. With 40 survey and 30 question respondents,
        // notResponded is 10 and the ratio 10 × 100 / 40 = 25.
        double notRespondentRatio = notResponded * 100 / (double) questionBean.getTotalRespondentCountSurvey();

        String[] notRepsondedData = new String[]{
                labels.getNotAnswered() + I.I_2.I(398989),
                notResponded + EMPTY,
                formatPercent(notRespondentRatio, this.precision) + I.I_2.I(398558),
                I.I_2.I(398560)};

        for (int i = 0; i < notRepsondedData.length; i++) {
            table.addCell(createBodyCell(table, notRepsondedData[i], null, bodyFont));
        }

        addSeparatorRow(table, 4, DARK_GRAY);

        // The footer joins the total-answered label, two fixed strings and the question respondent
        // count in the bold column-header font.
        PdfPCell cell =
                createBodyCell(table,
                        labels.getTotalAnswered()
                                + I.I_2.I(398989)
                                + I.I_2.I(398885)
                                + questionBean.getTotalRespondentCountQuestion(),
                        null,
                        columnHeaderFont);

        cell.setColspan(6);
        table.addCell(cell);

        // Both flags are true, so the table is wrapped in a borderless full-width outer table with
        // space above it.
        addTableToSection(section, table, true, true);
    }

    /**
     * Adds a table showing various statistics.
     */
    private void addMultipleSelectSummaryTable(ReportDefinition reportDefinition,
                                               ReportElement element,
                                               ReportQuestionBean questionBean,
                                               ReportTexts labels,
                                               Section section, int questionNum)
            throws ReportException {

        // First, add charts.
        addCharts(reportDefinition, element, questionBean, section, questionNum);

        // If summary shouldn't be shown then stop.
        if (!element.isSummaryReportOn()) return;

        // Use five columns
        PdfPTable table = new PdfPTable(
                new float[]{
                        .6f, .1f, .1f, .1f, .1f});

        // Five columns: the label at 0.6 and four value columns at 0.1 each.
        table.setWidthPercentage(FULL_PERCENT);

        // Create title row.
        PdfPCell blankCell = createBodyCell(table, labels.getFrequencyTable(), null, headerFont);
        blankCell.setColspan(6);
        blankCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        table.addCell(blankCell);

        addSeparatorRow(table, 5, Color.black);

        // Add response count table column headers.
        String itemsLabel = questionBean.getItemsLabel();
        itemsLabel = itemsLabel != null ? itemsLabel : defaultItemsLabel;

        // Differs from addSummaryTable by the relative-frequency-by-choice column, placed before
        // the relative frequency.
        String[] header = new String[]{
                itemsLabel,
                labels.getAbsoluteFrequency(), labels.getRelativeFrequencyByChoice(), labels.getRelativeFrequency(),
                labels.getAdjustedFrequency()};

        for (int i = 0; i < header.length; i++) {
            PdfPCell cell =
                    createBodyCell(table, header[i], null, columnHeaderFont);
            cell.setBackgroundColor(MID_GRAY);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            table.addCell(cell);
        }

        addSeparatorRow(table, 5, Color.black);

        long totalCount = 0;

        // Add answers
        int optionCount = questionBean.getOptionCount();

        int[] absFreq = questionBean.getAbsoluteFrequencyArray();
        // The by-choice, relative and adjusted arrays fill the third, fourth and fifth columns in
        // that order.
        double[] relFreq = questionBean.getRelativeFrequencyByChoiceArray();
        double[] intRespRelFreq = questionBean.getRelativeFrequencyArray();
        double[] totRespRelFreq = questionBean.getAdjustedRelativeFrequencyArray();

        ReportOption[] repOpt = questionBean.getOptions();

        // Same all-or-nothing length guard as in addSummaryTable, extended to the by-choice array.
        for (int i = 0;
             i < optionCount
                     && absFreq.length >= optionCount
                     && intRespRelFreq.length >= optionCount
                     && relFreq.length >= optionCount
                     && totRespRelFreq.length >= optionCount
                     && repOpt.length >= optionCount;
             i++) {

            if (absFreq[i] > 0 | element.getShowNonSelectedOptions()) {
                totalCount += absFreq[i];

                String absoluteCount = absFreq[i] + EMPTY;
                String relativeCount = formatPercent(relFreq[i], this.precision) + I.I_2.I(398558);
                String intRespCount =
                        formatPercent(intRespRelFreq[i], this.precision) + I.I_2.I(398558);
                String totRespCount =
                        formatPercent(totRespRelFreq[i], this.precision) + I.I_2.I(398558);

                String descriptor =
                        HtmlEntities.unescapeMarkup(
                                Util.convertFromISOtoCP1252(repOpt[i].getLabel()));

                // Add values to table.
                String[] values =
                        new String[]{
                                descriptor,
                                absoluteCount,
                                relativeCount,
                                intRespCount,
                                totRespCount};

                // Link for the option label.
                String anchor = repOpt[i].getUrl();

                if (anchor != null) anchor = DrilldownUrls.appendLevel(anchor, 2);

                // Only the label column gets the link.
                String[] anchors = new String[]{
                        anchor, null, null, null, null};

                for (int j = 0; j < values.length; j++) {
                    PdfPCell cell = createBodyCell(table, values[j], anchors[j], bodyFont);
                    table.addCell(cell);
                }

            }
        }

        addSeparatorRow(table, 5, DARK_GRAY);

        // Add summary.
        String[] row =
                new String[]{
                        labels.getSum() + I.I_2.I(398989),
                        totalCount + EMPTY,
                        I.I_2.I(398991),
                        I.I_2.I(398560),
                        I.I_2.I(398560)};

        // The sum row carries only the total count; the three percentage columns hold fixed
        // strings, and no respondent ratio is shown.
        for (int i = 0; i < row.length; i++) {
            PdfPCell cell = createStyledCell(table, row[i], null, bodyFont, LIGHT_GRAY);
            table.addCell(cell);
        }

        addSeparatorRow(table, 5, DARK_GRAY);

        // Add not responded.
        long notResponded =
                questionBean.getTotalRespondentCountSurvey()
                        - questionBean.getTotalRespondentCountQuestion();

        // Same complement as in addSummaryTable, but printed under the relative frequency column,
        // not the by-choice one.
        double notRespondedRatio =
                notResponded * 100 / (double) questionBean.getTotalRespondentCountSurvey();

        String[] notRepsondedData =
                new String[]{
                        labels.getNotAnswered() + I.I_2.I(398989),
                        notResponded + EMPTY,
                        I.I_2.I(398560),
                        formatPercent(notRespondedRatio, this.precision) + I.I_2.I(398558),
                        I.I_2.I(398560)};

        for (int i = 0; i < notRepsondedData.length; i++) {
            table.addCell(createBodyCell(table, notRepsondedData[i], null, bodyFont));
        }

        addSeparatorRow(table, 5, DARK_GRAY);

        PdfPCell footCell =
                createBodyCell(table,
                        labels.getTotalAnswered()
                                + I.I_2.I(398989)
                                + I.I_2.I(398885)
                                + questionBean.getTotalRespondentCountQuestion(),
                        null,
                        columnHeaderFont);

        footCell.setColspan(6);
        table.addCell(footCell);

        // Wrapped in a nested outer table with spacing, like the single-choice summary.
        addTableToSection(section, table, true, true);
    }

    /**
     * Adds a single table showing various statistics.
     */
    private void addMultipleSelectStatisticsTable(ReportDefinition reportDefinition,
                                                  ReportElement element,
                                                  ReportQuestionBean questionBean,
                                                  ReportTexts labels,
                                                  Section section, int questionNum)
            throws ReportException {

        // First, add charts.
        addCharts(reportDefinition, element, questionBean, section, questionNum);

        // Table displaying statistics.
        PdfPTable table =
                new PdfPTable(
                        new float[]{
                                .37f, .09f, .09f, .09f, .09f, .09f, .09f, .09f});

        // Eight columns: the label at 0.37 and seven value columns at 0.09 each.
        table.setWidthPercentage(FULL_PERCENT);
        PdfPCell blankCell =
                createBodyCell(table, labels.getFrequencyTable(), null, headerFont);

        // The title cell spans all eight columns and gets five points of bottom padding.
        blankCell.setColspan(8);
        blankCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        blankCell.setPaddingBottom(5);
        table.addCell(blankCell);

        addSeparatorRow(table, 8, Color.black);

        // Add response count table column headers.
        String itemsLabel = questionBean.getItemsLabel();
        itemsLabel = itemsLabel != null ? itemsLabel : defaultItemsLabel;

        // Each frequency column is followed by its cumulative counterpart, with the by-choice
        // frequency between the absolute pair and the relative pair.
        String[] header = new String[]{
                itemsLabel,
                labels.getAbsoluteFrequency(), labels.getCumulativeAbsoluteFrequency(), labels.getRelativeFrequencyByChoice(),
                labels.getRelativeFrequency(), labels.getCumulativeRelativeFrequency(), labels.getAdjustedFrequency(),
                labels.getCumulativeAdjustedFrequency()};

        for (int i = 0; i < header.length; i++) {
            PdfPCell cell =
                    createBodyCell(table, header[i], null, columnHeaderFont);
            cell.setBackgroundColor(MID_GRAY);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            table.addCell(cell);
        }

        addSeparatorRow(table, 8, Color.black);

        long totalCount = 0;

        // Add answers
        int[] absFreq = questionBean.getAbsoluteFrequencyArray();
        int[] cumAbsFreq = questionBean.getCumulativeAbsoluteFrequencyArray();
        double[] relFreq = questionBean.getRelativeFrequencyByChoiceArray();
        double[] intRespRelFreq = questionBean.getRelativeFrequencyArray();
        double[] cumRelFreq = questionBean.getCumulativeRelativeFrequencyArray();
        double[] totRespRelFreq = questionBean.getAdjustedRelativeFrequencyArray();
        double[] cumTotRespRelFreq =
                questionBean.getCumulativeAdjustedRelativeFrequencyArray();

        ReportOption[] repOpt = questionBean.getOptions();

        int optionCount = questionBean.getOptionCount();

        // All-or-nothing guard over all seven value arrays and the options array.
        for (int i = 0;
             i < optionCount
                     && absFreq.length >= optionCount
                     && cumAbsFreq.length >= optionCount
                     && relFreq.length >= optionCount
                     && intRespRelFreq.length >= optionCount
                     && cumRelFreq.length >= optionCount
                     && totRespRelFreq.length >= optionCount
                     && cumTotRespRelFreq.length >= optionCount
                     && repOpt.length >= optionCount;
             i++) {

            // Cumulative values are printed as stored per option, so hidden zero-count rows do not
            // change the cumulative figures of the visible rows.
            if (absFreq[i] > 0 | element.getShowNonSelectedOptions()) {
                totalCount += absFreq[i];

                String absoluteCount = absFreq[i] + EMPTY;
                String cumAbsoluteCount = cumAbsFreq[i] + EMPTY;
                String relativeCount = formatPercent(relFreq[i], this.precision) + I.I_2.I(398558);
                String intRespRelCount =
                        formatPercent(intRespRelFreq[i], this.precision) + I.I_2.I(398558);
                String cumRelRespCount =
                        formatPercent(cumRelFreq[i], this.precision) + I.I_2.I(398558);
                String totRespRelCount =
                        formatPercent(totRespRelFreq[i], this.precision) + I.I_2.I(398558);
                String cumRelTotRespCount =
                        formatPercent(cumTotRespRelFreq[i], this.precision) + I.I_2.I(398558);

                String descriptor = HtmlEntities.unescapeMarkup(
                        Util.convertFromISOtoCP1252(
                                repOpt[i].getLabel()));

                // Add values to table.
                String[] values =
                        new String[]{
                                descriptor,
                                absoluteCount,
                                cumAbsoluteCount,
                                relativeCount,
                                intRespRelCount,
                                cumRelRespCount,
                                totRespRelCount,
                                cumRelTotRespCount};

                // Link for the option label.
                String anchor = repOpt[i].getUrl();

                if (anchor != null) anchor = DrilldownUrls.appendLevel(anchor, 2);

                // Only the label column gets the link.
                String[] anchors =
                        new String[]{
                                anchor,
                                null, null, null, null, null, null, null};

                for (int j = 0; j < values.length; j++) {
                    PdfPCell cell = createBodyCell(table, values[j], anchors[j], bodyFont);
                    table.addCell(cell);
                }

            }
        }

        addSeparatorRow(table, 8, DARK_GRAY);

        // Add summary
        String[] row =
                new String[]{
                        labels.getSum() + I.I_2.I(398989), totalCount + EMPTY, I.I_2.I(398560),
                        I.I_2.I(398991), I.I_2.I(398560), I.I_2.I(398560), I.I_2.I(398560), I.I_2.I(398560)};

        // Sum row: the total count in the second column and fixed strings in the others, all on
        // light grey.
        for (int i = 0; i < row.length; i++) {
            PdfPCell cell = createBodyCell(table, row[i], null, bodyFont);
            cell.setBackgroundColor(LIGHT_GRAY);
            table.addCell(cell);
        }

        addSeparatorRow(table, 8, DARK_GRAY);

        // Add not responded.
        questionBean.getTotalRespondentCountSurvey();

        long notResponded =
                questionBean.getTotalRespondentCountSurvey()
                        - questionBean.getTotalRespondentCountQuestion();

        // Dividing before multiplying gives the same value as in addSummaryTable: 10 / 40 × 100 =
        // 25.
        double notRespondedRatio =
                (double) notResponded / questionBean.getTotalRespondentCountSurvey()
                        * 100;

        String[] notRepsondedData =
                new String[]{
                        labels.getNotAnswered() + I.I_2.I(398989),
                        notResponded + EMPTY,
                        I.I_2.I(398560),
                        I.I_2.I(398560),
                        formatPercent(notRespondedRatio, this.precision) + I.I_2.I(398558),
                        I.I_2.I(398560),
                        I.I_2.I(398560),
                        I.I_2.I(398560)};

        for (int i = 0; i < notRepsondedData.length; i++) {
            table.addCell(createBodyCell(table, notRepsondedData[i], null, bodyFont));
        }

        addSeparatorRow(table, 8, DARK_GRAY);

        // Six equal columns hold three label-value pairs per row, so the six statistics below fill
        // exactly two rows.
        PdfPTable stats = new PdfPTable(
                new float[]{
                        .16f, .16f, .16f, .16f, .16f, .16f});

        stats.setWidthPercentage(FULL_PERCENT);

        // Each label gets a fixed suffix. Values are formatted with the element precision, and
        // each getter's value is unboxed by formatNumber.
        stats.addCell(createColoredCell(stats, labels.getAverage() + I.I_2.I(398989), bodyFont, LIGHT_GRAY));
        stats.addCell(
                createColoredCell(stats, formatNumber(questionBean.getAverage(), this.precision), bodyFont, LIGHT_GRAY));
        stats.addCell(createColoredCell(stats, labels.getMinimum() + I.I_2.I(398989), bodyFont, LIGHT_GRAY));
        stats.addCell(
                createColoredCell(stats, formatNumber(questionBean.getMin(), this.precision), bodyFont, LIGHT_GRAY));
        stats.addCell(createColoredCell(stats, labels.getVariance() + I.I_2.I(398989), bodyFont, LIGHT_GRAY));
        stats.addCell(
                createColoredCell(stats, formatNumber(questionBean.getVariance(), this.precision), bodyFont, LIGHT_GRAY));
        stats.addCell(createColoredCell(stats, labels.getMedian() + I.I_2.I(398989), bodyFont, LIGHT_GRAY));
        stats.addCell(
                createColoredCell(stats, formatNumber(questionBean.getMedian(), this.precision), bodyFont, LIGHT_GRAY));
        stats.addCell(createColoredCell(stats, labels.getMaximum() + I.I_2.I(398989), bodyFont, LIGHT_GRAY));
        stats.addCell(
                createColoredCell(stats, formatNumber(questionBean.getMax(), this.precision), bodyFont, LIGHT_GRAY));
        stats.addCell(createColoredCell(stats, labels.getStdDeviation() + I.I_2.I(398989), bodyFont, LIGHT_GRAY));
        stats.addCell(
                createColoredCell(stats, formatNumber(questionBean.getStdDeviation(), this.precision), bodyFont,
                        LIGHT_GRAY));

        addSeparatorRow(stats, 7, DARK_GRAY);

        // The footer with the answered count goes into the statistics table below the two
        // statistics rows.
        PdfPCell footCell =
                createBodyCell(table,
                        labels.getTotalAnswered()
                                + I.I_2.I(398989)
                                + I.I_2.I(398885)
                                + questionBean.getTotalRespondentCountQuestion(),
                        null,
                        columnHeaderFont);

        footCell.setColspan(7);
        stats.addCell(footCell);

        // A one-column borderless view stacks the frequency table above the statistics table, so
        // both are placed as one nested block.
        PdfPTable view = new PdfPTable(1);
        view.setWidthPercentage(FULL_PERCENT);

        PdfPCell c1 = new PdfPCell(table);
        PdfPCell c2 = new PdfPCell(stats);
        c1.setBorder(0);
        c2.setBorder(0);
        view.addCell(c1);
        view.addCell(c2);

        addTableToSection(section, view, true, true);
    }

    /**
     * Adds a table displaying response statistics, average, median, variance and
     * standard deviation.
     */
    private void addStatisticsTable(ReportDefinition reportDefinition,
                                    ReportElement element,
                                    ReportQuestionBean questionBean,
                                    ReportTexts labels,
                                    Section section, int questionNum)
            throws ReportException {

        // First, add charts.
        addCharts(reportDefinition, element, questionBean, section, questionNum);

        // Seven columns: the label at 0.4 and six value columns at 0.1. addRatingBeans also calls
        // this with each rating bean.
        PdfPTable table =
                new PdfPTable(
                        new float[]{
                                .4f, .1f, .1f, .1f, .1f, .1f, .1f});

        table.setWidthPercentage(FULL_PERCENT);

        // Create title row.
        PdfPCell blankCell =
                createBodyCell(table, labels.getFrequencyTable(), null, headerFont);

        // The title spans all seven columns and gets five points of bottom padding.
        blankCell.setColspan(7);
        blankCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        blankCell.setPaddingBottom(5);
        table.addCell(blankCell);

        addSeparatorRow(table, 7, Color.black);

        // Add response count table column headers.
        String itemsLabel = questionBean.getItemsLabel();
        itemsLabel = itemsLabel != null ? itemsLabel : defaultItemsLabel;

        // Same as the multiple-select statistics header without the by-choice column.
        String[] header =
                new String[]{
                        itemsLabel, labels.getAbsoluteFrequency(), labels.getCumulativeAbsoluteFrequency(),
                        labels.getRelativeFrequency(), labels.getCumulativeRelativeFrequency(),
                        labels.getAdjustedFrequency(),
                        labels.getCumulativeAdjustedFrequency()};

        for (int i = 0; i < header.length; i++) {
            PdfPCell cell =
                    createBodyCell(table, header[i], null, columnHeaderFont);
            cell.setBackgroundColor(MID_GRAY);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            table.addCell(cell);
        }

        addSeparatorRow(table, 7, Color.black);

        long totalCount = 0;

        // Add answers
        int[] absFreq = questionBean.getAbsoluteFrequencyArray();
        int[] cumAbsFreq = questionBean.getCumulativeAbsoluteFrequencyArray();
        double[] intRespRelFreq = questionBean.getRelativeFrequencyArray();
        double[] cumRelFreq = questionBean.getCumulativeRelativeFrequencyArray();
        double[] totRespRelFreq = questionBean.getAdjustedRelativeFrequencyArray();
        double[] cumTotRespRelFreq =
                questionBean.getCumulativeAdjustedRelativeFrequencyArray();

        ReportOption[] repOpt = questionBean.getOptions();

        int optionCount = questionBean.getOptionCount();

        // All-or-nothing guard over the six value arrays and the options array.
        for (int i = 0;
             i < optionCount
                     && absFreq.length >= optionCount
                     && cumAbsFreq.length >= optionCount
                     && intRespRelFreq.length >= optionCount
                     && cumRelFreq.length >= optionCount
                     && totRespRelFreq.length >= optionCount
                     && cumTotRespRelFreq.length >= optionCount
                     && repOpt.length >= optionCount;
             i++) {

            if (absFreq[i] > 0 | element.getShowNonSelectedOptions()) {
                totalCount += absFreq[i];

                String absoluteCount = absFreq[i] + EMPTY;
                String cumAbsoluteCount = cumAbsFreq[i] + EMPTY;
                String intRespRelCount =
                        formatPercent(intRespRelFreq[i], this.precision) + I.I_2.I(398558);
                String cumRelRespCount =
                        formatPercent(cumRelFreq[i], this.precision) + I.I_2.I(398558);
                String totRespRelCount =
                        formatPercent(totRespRelFreq[i], this.precision) + I.I_2.I(398558);
                String cumRelTotRespCount =
                        formatPercent(cumTotRespRelFreq[i], this.precision) + I.I_2.I(398558);

                String descriptor = HtmlEntities.unescapeMarkup(
                        Util.convertFromISOtoCP1252(
                                repOpt[i].getLabel()));

                // Add values to table.
                String[] values =
                        new String[]{
                                descriptor,
                                absoluteCount,
                                cumAbsoluteCount,
                                intRespRelCount,
                                cumRelRespCount,
                                totRespRelCount,
                                cumRelTotRespCount};

                // Link for the option label.
                String anchor = repOpt[i].getUrl();

                if (anchor != null) anchor = DrilldownUrls.appendLevel(anchor, 2);

                // Only the label column gets the link.
                String[] anchors =
                        new String[]{
                                anchor, null, null, null, null, null, null};

                for (int j = 0; j < values.length; j++) {
                    PdfPCell cell = createBodyCell(table, values[j], anchors[j], bodyFont);
                    table.addCell(cell);
                }

            }
        }

        addSeparatorRow(table, 7, DARK_GRAY);

        // Add summary
        double totalRespRatio = questionBean.getTotalRespondentCountQuestion() * 100
                / (double) questionBean.getTotalRespondentCountSurvey();

        // Unlike the multiple-select variant, the sum row shows the question's share of survey
        // respondents under the relative frequency column, 75 for 30 of 40.
        String[] row =
                new String[]{
                        labels.getSum() + I.I_2.I(398989),
                        totalCount + EMPTY,
                        I.I_2.I(398560),
                        formatPercent(totalRespRatio, this.precision) + I.I_2.I(398558),
                        I.I_2.I(398560),
                        I.I_2.I(398991),
                        I.I_2.I(398560)};

        for (int i = 0; i < row.length; i++) {
            PdfPCell cell = createBodyCell(table, row[i], null, bodyFont);
            cell.setBackgroundColor(LIGHT_GRAY);
            table.addCell(cell);
        }

        addSeparatorRow(table, 7, DARK_GRAY);

        // Add not responded.
        questionBean.getTotalRespondentCountSurvey();

        long notResponded =
                questionBean.getTotalRespondentCountSurvey()
                        - questionBean.getTotalRespondentCountQuestion();

        // Complement share: 10 / 40 × 100 = 25 for 10 of 40 respondents not answering.
        double notRespondedRatio =
                (double) notResponded / questionBean.getTotalRespondentCountSurvey()
                        * 100;

        String[] notRepsondedData =
                new String[]{
                        labels.getNotAnswered() + I.I_2.I(398989),
                        notResponded + EMPTY,
                        I.I_2.I(398560),
                        formatPercent(notRespondedRatio, this.precision) + I.I_2.I(398558),
                        I.I_2.I(398560),
                        I.I_2.I(398560),
                        I.I_2.I(398560)};

        for (int i = 0; i < notRepsondedData.length; i++) {
            table.addCell(createBodyCell(table, notRepsondedData[i], null, bodyFont));
        }

        addSeparatorRow(table, 7, DARK_GRAY);

        // Same six-column statistics block as in addMultipleSelectStatisticsTable: two rows of
        // three label-value pairs.
        PdfPTable stats =
                new PdfPTable(
                        new float[]{
                                .16f, .16f, .16f, .16f, .16f, .16f});

        stats.setWidthPercentage(FULL_PERCENT);

        stats.addCell(createColoredCell(stats, labels.getAverage() + I.I_2.I(398989), bodyFont, LIGHT_GRAY));
        stats.addCell(
                createColoredCell(stats, formatNumber(questionBean.getAverage(), this.precision), bodyFont, LIGHT_GRAY));
        stats.addCell(createColoredCell(stats, labels.getMinimum() + I.I_2.I(398989), bodyFont, LIGHT_GRAY));
        stats.addCell(
                createColoredCell(stats, formatNumber(questionBean.getMin(), this.precision), bodyFont, LIGHT_GRAY));
        stats.addCell(createColoredCell(stats, labels.getVariance() + I.I_2.I(398989), bodyFont, LIGHT_GRAY));
        stats.addCell(
                createColoredCell(stats, formatNumber(questionBean.getVariance(), this.precision), bodyFont, LIGHT_GRAY));
        stats.addCell(createColoredCell(stats, labels.getMedian() + I.I_2.I(398989), bodyFont, LIGHT_GRAY));
        stats.addCell(
                createColoredCell(stats, formatNumber(questionBean.getMedian(), this.precision), bodyFont, LIGHT_GRAY));
        stats.addCell(createColoredCell(stats, labels.getMaximum() + I.I_2.I(398989), bodyFont, LIGHT_GRAY));
        stats.addCell(
                createColoredCell(stats, formatNumber(questionBean.getMax(), this.precision), bodyFont, LIGHT_GRAY));
        stats.addCell(createColoredCell(stats, labels.getStdDeviation() + I.I_2.I(398989), bodyFont, LIGHT_GRAY));
        stats.addCell(
                createColoredCell(stats, formatNumber(questionBean.getStdDeviation(), this.precision), bodyFont,
                        LIGHT_GRAY));

        addSeparatorRow(stats, 7, DARK_GRAY);

        PdfPCell cell =
                createBodyCell(table,
                        labels.getTotalAnswered()
                                + I.I_2.I(398989)
                                + I.I_2.I(398885)
                                + questionBean.getTotalRespondentCountQuestion(),
                        null,
                        columnHeaderFont);

        cell.setColspan(6);
        stats.addCell(cell);

        // The frequency table and the statistics block are stacked in one borderless column and
        // added as a single nested table.
        PdfPTable view = new PdfPTable(1);
        view.setWidthPercentage(FULL_PERCENT);

        PdfPCell c1 = new PdfPCell(table);
        PdfPCell c2 = new PdfPCell(stats);
        c1.setBorder(0);
        c2.setBorder(0);
        view.addCell(c1);
        view.addCell(c2);

        addTableToSection(section, view, true, true);
    }

    /**
     * Adds a table showing average, maximum and minimum values.
     */
    private void addBasicStatsTable(ReportDefinition reportDefinition,
                                    ReportElement element,
                                    ReportQuestionBean questionBean,
                                    ReportTexts labels,
                                    Section section, int questionNum)
            throws ReportException {

        // Table for basic statistics.
        PdfPTable table =
                new PdfPTable(
                        new float[]{
                                .25f, .25f, .25f, .25f});

        // Four equal columns. The eight cells below form two rows of label-value pairs: average
        // and minimum, then maximum and answered count.
        table.setWidthPercentage(FULL_PERCENT);
        // Black rules above and below frame the two rows; there is no title row.
        addSeparatorRow(table, 4, Color.black);

        // Add table row with:
        // Average, Minimum, Maximum and Respondent Count.
        table.addCell(createCell(table, labels.getAverage() + I.I_2.I(398989), columnHeaderFont));
        table.addCell(
                createCell(table, formatNumber(questionBean.getAverage(), this.precision), bodyFont));
        table.addCell(createCell(table, labels.getMinimum() + I.I_2.I(398989), columnHeaderFont));
        table.addCell(
                createCell(table, formatNumber(questionBean.getMin(), this.precision), bodyFont));
        table.addCell(createCell(table, labels.getMaximum() + I.I_2.I(398989), columnHeaderFont));
        table.addCell(
                createCell(table, formatNumber(questionBean.getMax(), this.precision), bodyFont));
        table.addCell(createCell(table, labels.getTotalAnswered() + I.I_2.I(398989), columnHeaderFont));
        table.addCell(createCell(table, questionBean.getTotalRespondentCountQuestion() + EMPTY, bodyFont));

        addSeparatorRow(table, 4, Color.black);

        // No charts are added here, unlike the frequency-based builders.
        addTableToSection(section, table, true, true);
    }

    /**
     * Adds a table displaying count and percent of respondents who responded to
     * each option.
     */
    private void addOptionsTable(ReportDefinition reportDefinition,
                                 ReportElement element,
                                 ReportQuestionBean questionBean,
                                 ReportTexts labels,
                                 Section section, int questionNum)
            throws ReportException {

        // First, add charts.
        addCharts(reportDefinition, element, questionBean, section, questionNum);

        // Get options.
        int optionCount = questionBean.getOptionCount();

        // Three columns: the label at 0.8, then count and percent at 0.1 each.
        PdfPTable table = new PdfPTable(
                new float[]{
                        .8f, .1f, .1f});

        table.setWidthPercentage(FULL_PERCENT);

        // Create title row.
        PdfPCell blankCell =
                createCell(table, labels.getFrequencyTable(), headerFont);
        blankCell.setColspan(4);
        blankCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        table.addCell(blankCell);
        addSeparatorRow(table, 3, Color.black);

        // Add table column headers.
        String itemsLabel = questionBean.getItemsLabel();
        itemsLabel = itemsLabel != null ? itemsLabel : defaultItemsLabel;

        // Items, responses (counts and percentages).
        String[] header = new String[]{itemsLabel, labels.getAbsoluteFrequency(), labels.getRelativeFrequency()};

        // Header cells use mid grey and bottom alignment, as in the other tables.
        for (int i = 0; i < header.length; i++) {
            PdfPCell cell = createCell(table, header[i], columnHeaderFont);
            cell.setBackgroundColor(MID_GRAY);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            table.addCell(cell);
        }

        addSeparatorRow(table, 3, Color.black);

        // Add answers
        int[] absFreq = questionBean.getAbsoluteFrequencyArray();
        double[] respRelFreq = questionBean.getRelativeFrequencyArray();

        // Get label, count and ratio.
        ReportOption[] repOpt = questionBean.getOptions();

        // Same all-or-nothing length guard on the count array, the relative array and the options.
        for (int i = 0;
             i < optionCount
                     && absFreq.length >= optionCount
                     && respRelFreq.length >= optionCount
                     && repOpt.length >= optionCount;
             i++) {

            // Zero-count options appear only when the element shows non-selected options.
            if (absFreq[i] > 0 | element.getShowNonSelectedOptions()) {

                String drillDownUrl = repOpt[i].getUrl();

                if (drillDownUrl != null) {
                    drillDownUrl = DrilldownUrls.appendLevel(drillDownUrl, 2);
                }

                // The label is shown as given, without the ISO conversion and unescaping the other
                // tables apply, in the bold column-header font and linked when a drill-down URL
                // exists.
                table.addCell(createBodyCell(table, repOpt[i].getLabel(), drillDownUrl, columnHeaderFont));
                table.addCell(createCell(table, absFreq[i] + EMPTY, bodyFont));
                table.addCell(
                        createCell(table, formatPercent(respRelFreq[i], this.precision) + I.I_2.I(398558), bodyFont));

            }
        }

        addSeparatorRow(table, 3, Color.black);

        // Add total number of respondents.
        table.addCell(
                createCell(table, labels.getSum() + I.I_2.I(398989), columnHeaderFont));

        // The sum row shows the survey respondent count, not the sum of the option counts.
        table.addCell(
                createCell(table,
                        questionBean.getTotalRespondentCountSurvey() + EMPTY,
                        columnHeaderFont));

        table.addCell(createCell(table, I.I_2.I(398991), columnHeaderFont));

        addSeparatorRow(table, 3, Color.black);

        // Nested with spacing, like the other frequency tables.
        addTableToSection(section, table, true, true);
    }

    /**
     * Adds the cross tabulation of a matrix group.
     */
    private void addMatrixGroup(ReportDefinition reportDefinition,
                                ReportElement element,
                                ReportMatrixGroupBean groupBean,
                                ReportTexts labels,
                                Section section)
            throws ReportException {

        ReportCrossTabBean crossTabBean = groupBean.getMatrixTableBean();

        String itemsLabel = groupBean.getItemsLabel();
        // Falls back to the group's element title when it has no items label.
        itemsLabel = itemsLabel == null ? groupBean.getElementTitle() : itemsLabel;
        String itemsLabel2 = Utilities.toDisplayText(itemsLabel);

        Paragraph p1 = new Paragraph(itemsLabel2, subtitleFont);
        p1.setSpacingBefore(ELEMENT_TITLE_SPACING * 2);

        // The group becomes an unnumbered subsection of the question chapter, even when no tables
        // are added under it.
        Section secondLevel = section.addSection(p1);
        secondLevel.setNumberDepth(0);

        // Tables need a cross-tab bean with data and the summary switch on; the group data type is
        // passed where addCrossTabTables takes its question number.
        if (crossTabBean != null) {
            if (crossTabBean.getCrossTabArray() != null) {
                if (element.isSummaryReportOn()) {
                    // Add subtables.
                    addCrossTabTables(reportDefinition,
                            element,
                            crossTabBean,
                            labels,
                            secondLevel,
                            groupBean.getDataType());

                }
            }
        }
    }

    /**
     * Adds a statistics table for each rating bean of a matrix group.
     */
    private void addRatingBeans(ReportDefinition reportDefinition,
                                ReportElement element,
                                ReportMatrixGroupBean groupBean,
                                ReportTexts labels,
                                Section section, int questionNum)
            throws ReportException {

        // A null list adds nothing, and an empty one adds no subsections.
        ArrayList ratingBeans = groupBean.getRatingBeans();

        // Add rating subtables.
        if (ratingBeans != null) {
            for (int i = 0; i < ratingBeans.size(); i++) {
                ReportRatingBean childBean = (ReportRatingBean) ratingBeans.get(i);

                String rate = childBean.getItemsLabel();

                rate = rate == null ? childBean.getElementTitle() : rate;

                // The subsection title is the items label, or the element title when there is
                // none, then a fixed string and the second title.
                rate = Utilities.toDisplayText(
                        rate
                                + I.I_2.I(398556)
                                + childBean.getElementTitle2());

                Paragraph p1 = new Paragraph(rate, subtitleFont);
                p1.setSpacingBefore(30);

                // Each rating bean gets its own unnumbered subsection with 30 points of space
                // above.
                Section thirdLevel = section.addSection(p1);
                thirdLevel.setNumberDepth(0);

                // Each rating bean gets either the no-data message or the full statistics table.
                // It is passed where a ReportQuestionBean is expected.
                if (childBean.getTotalRespondentCountQuestion() == 0) {
                    addNoDataMessage(labels, thirdLevel);
                } else {
                    addStatisticsTable(reportDefinition, element, childBean, labels, thirdLevel, questionNum);
                }
            }
        }
    }

    /**
     * Adds a section for each cell bean of a matrix.
     */
    private void addMatrixCells(ReportDefinition reportDefinition,
                                ReportElement element,
                                ReportMatrixBean matrixBean,
                                ReportTexts labels,
                                Section section, int questionNum)
            throws ReportException {

        ReportBean[][] cellBeans = matrixBean.getCellReportBeans();

        // Initialize dimensions of table.
        int r = cellBeans.length;
        int c = 0;

        // The column count comes from row 0, so every row is read as if it were at least that
        // long.
        if (r > 0) c = cellBeans[0].length;

        if (r > 0 && c > 0) {
            // The outer loop walks columns, so sections appear in column-major order: every row of
            // column 0, then every row of column 1.
            for (int j = 0; j < c; j++) {
                for (int i = 0; i < r; i++) {
                    // Empty cells are skipped without a section or message.
                    if (cellBeans[i][j] != null) {
                        ReportBean bean = cellBeans[i][j];

                        String title = bean.getElementTitle();
                        // The title paragraph is built before the branch but used only if a
                        // section is created.
                        Paragraph p1 = new Paragraph(Utilities.toDisplayText(title), subtitleFont);
                        p1.setSpacingBefore(30);

                        // Bean is a text bean.
                        if (bean.getDataType() == 5) {
                            // Text cells appear only when report type 6 is on; otherwise they are
                            // left out entirely.
                            if (element.getReportType(6)) {
                                Section secondLevel =
                                        section.addSection(p1);

                                secondLevel.setNumberDepth(0);

                                ReportTextBean textBean = (ReportTextBean) bean;

                                // An empty text list gives the no-data message instead of a table.
                                int textBeanSize = textBean.getTextArray().size();

                                if (textBeanSize == 0) {
                                    addNoDataMessage(labels, secondLevel);
                                } else {
                                    addTextList(textBean, labels, secondLevel, questionNum);
                                }

                            }
                        }

                        // Question bean
                        else {

                            // Every non-text cell gets a section before its respondent count is
                            // checked.
                            Section secondLevel = section.addSection(p1);
                            secondLevel.setNumberDepth(0);

                            ReportQuestionBean questionBean = (ReportQuestionBean) bean;

                            // Number of participants who responded to question.
                            if (questionBean.getTotalRespondentCountQuestion() == 0) {
                                addNoDataMessage(labels, secondLevel);
                            }

                            // Number of participants who responded to question
                            // is higher than zero.
                            else {
                                // Which data type?
                                switch (bean.getDataType()) {
                                    // Each case sets defaultItemsLabel first, as in generate.
                                    // Types without a case leave the section with only its title.
                                    case 3:
                                        defaultItemsLabel = labels.getCheckboxItems();
                                        addOptionsTable(reportDefinition, element, questionBean,
                                                labels, secondLevel, questionNum);

                                        break;

                                    case 2:
                                        defaultItemsLabel = labels.getDropdownItems();
                                        if (element.isStatisticalDetailsOn()) {
                                            addStatisticsTable(reportDefinition, element,
                                                    questionBean, labels, secondLevel, questionNum);
                                        } else {
                                            addSummaryTable(reportDefinition, element,
                                                    questionBean, labels, secondLevel, questionNum);
                                        }
                                        break;

                                    // Types 6 and 7 get the basic table unless statistical details
                                    // are on and the bean has at least one option.
                                    case 6:
                                    case 7:
                                        defaultItemsLabel = labels.getNumericItems();

                                        if (!element.isStatisticalDetailsOn() ||
                                                questionBean.getOptionCount() <= 0) {
                                            addBasicStatsTable(reportDefinition, element,
                                                    questionBean, labels, secondLevel, questionNum);
                                        } else {
                                            addStatisticsTable(reportDefinition, element,
                                                    questionBean, labels, secondLevel, questionNum);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                            }
                        }

                    }
                }
            }
        }

    }

    /**
     * Adds a legend table listing the values shown in the cross tabulation cells.
     */
    private void addEssayTable(ReportTexts labels,
                               ReportElement element,
                               Section section,
                               float tableWidthPercent,
                               int questionNum) {

        // One column whose rows name, in order, each value printed inside the cross-tab cells.
        PdfPTable table = new PdfPTable(1);

        table.setWidthPercentage(tableWidthPercent);
        table.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);

        // The title row is a fixed prefix followed by the number sequence label, in tiny bold
        // type.
        PdfPCell essayTitle =
                createTitleCell(table, I.I_2.I(398987) + labels.getNumberSequence());

        table.addCell(essayTitle);

        // Rows follow report types 13 to 17 in the order buildCountLabel appends the parts of each
        // cell, so the nth legend row names the nth value in a cell.
        if (element.getReportType(13)) {
            PdfPCell numRcvResponses = createBorderlessCell(table, labels.getAbsoluteFrequency());
            table.addCell(numRcvResponses);
        }

        if (element.getReportType(14)) {
            PdfPCell ommittedFlag2 = createBorderlessCell(table, labels.getRelativeFrequencyColumn());
            table.addCell(ommittedFlag2);
        }

        if (element.getReportType(15)) {
            PdfPCell ommittedFlag4 = createBorderlessCell(table, labels.getRelativeFrequencyRow());
            table.addCell(ommittedFlag4);
        }

        if (element.getReportType(16)) {
            PdfPCell ommittedFlag5 = createBorderlessCell(table, labels.getRelativeFrequency());
            table.addCell(ommittedFlag5);
        }

        if (element.getReportType(17)) {
            PdfPCell ommittedFlag6 = createBorderlessCell(table, labels.getAdjustedFrequency());
            table.addCell(ommittedFlag6);
        }

        // Added directly, without outer table or spacing, so it sits right below the last block
        // and takes that block's width.
        addTableToSection(section, table, false, false);
    }

    /**
     * Adds the cross tabulation tables, split into blocks of columns.
     */
    private void addCrossTabTables(ReportDefinition reportDefinition,
                                   ReportElement element,
                                   ReportCrossTabBean crossTabBean,
                                   ReportTexts labels,
                                   Section section, int questionNum)
            throws ReportException {

        // Add charts.
        addCrossTabCharts(reportDefinition, element, crossTabBean, section);

        // The extra column is the sum column at the end of the cross-tab array.
        int colCount = crossTabBean.getCrossTabColumnCount() + 1;
        int rowCount = crossTabBean.getCrossTabRowCount();

        // Columns are split into blocks of at most nine. Example: 11 data columns give colCount
        // 12, one full block of 9 and a last block of 3.
        int noBigTables = colCount / MAX_COLUMNS;
        int modulus = colCount % MAX_COLUMNS;

        if (modulus > 0) noBigTables++;

        int start = 0;

        for (int i = 0; i < noBigTables; i++) {
            int theColCount = MAX_COLUMNS;
            boolean atBottom = false;

            // Only a last partial block is marked atBottom. When colCount is an exact multiple of
            // nine, no block gets the legend table.
            if (i == noBigTables - 1 && modulus > 0) {
                theColCount = modulus;
                atBottom = true;
            }

            float tablePercent = FULL_PERCENT;
            // Block width grows with its columns plus the row-name column: 9 columns give 100 %
            // and 3 columns give 40 %.
            float tablePercent2 = (theColCount + 1.0F) / 10.0F * tablePercent;

            // One more column than the block, for the row names.
            PdfPTable table = new PdfPTable(theColCount + 1);
            table.setWidthPercentage(tablePercent2);

            // The empty corner cell sits above the row names and has a fixed height of 40 points.
            PdfPCell headCell = createHeaderCell(table, EMPTY);
            headCell.setFixedHeight(IMAGE_HEIGHT);
            table.addCell(headCell);

            int colStart = start;
            int colEnd = start + theColCount;

            // Column names - question texts.
            for (int j = colStart; j < colEnd; j++) {
                // Indices below colCount - 1 are data columns; the last index is the sum column
                // and gets the sum label.
                if (j < colCount - 1) {
                    table.addCell(createHeaderCell(table, HtmlEntities.unescapeMarkup(
                            Util.convertFromISOtoCP1252(crossTabBean.getColumnNames()[j].getListItemName()))));
                } else {
                    table.addCell(createHeaderCell(table, labels.getSum()));
                }
            }

            // Row names - question texts and table content.
            for (int j = 0; j <= rowCount; j++) {

                // Rows run from 0 to rowCount inclusive; the extra last row is the sum row.
                String rowName = EMPTY;

                if (j < rowCount) {
                    rowName = HtmlEntities.unescapeMarkup(
                            Util.convertFromISOtoCP1252(crossTabBean.getRowNames()[j].getListItemName()));
                } else if (j == rowCount) {
                    rowName = labels.getSum();
                }

                table.addCell(createHeaderCell(table, rowName));

                for (int k = colStart; k < colEnd; k++) {
                    // The array is indexed column first, then row, so its outer length must cover
                    // colCount.
                    ReportCountBean cellBean = crossTabBean.getCrossTabArray()[k][j];

                    String count =
                            buildCountLabel(cellBean, element, j, k, rowCount, colCount);

                    // Add value or total (final case).
                    if (j != rowCount && k != colCount - 1) {
                        // Plain data cells are centred on white; every cell of the sum row or sum
                        // column is shaded.
                        table.addCell(createCenteredCell(table, count));
                    } else {
                        table.addCell(createShadedCell(table, count));
                    }

                }
            }

            // New but not nested: the block gets spacing before it and may split across pages.
            addTableToSection(section, table, true, false);

            // The next block starts at the column after this one.
            start += theColCount;

            // The legend uses the last block's width percentage, so it lines up under that block.
            if (atBottom) addEssayTable(labels, element, section, tablePercent2, questionNum);
        }
    }

    /**
     * Adds the free text answers of a question.
     */
    private void addFreeText(ReportQuestionData sd,
                             ReportTexts labels,
                             Section section,
                             int questionNum)
            throws ReportException {

        // The free text bean is optional. An empty list adds nothing, because addTextListTable
        // writes no table for it.
        ReportTextBean freeTextBean = sd.getFreeTextBean();

        // Does free text bean exist?
        if (freeTextBean != null) {
            addTextList(freeTextBean, labels, section, questionNum);
        }

    }

    /**
     * Adds other alternative in multiple choice.
     */
    private void addMultipleOther(ReportMultipleBean questionBean,
                                  ReportTexts labels,
                                  Section section,
                                  int questionNum)
            throws ReportException {
        ReportTextBean textBean = questionBean.getMultipleOtherBean();

        if (textBean != null) {
            // true selects the title for the last choice instead of the general text list title.
            addTextListTable(textBean, labels, section, questionNum, true);
        }
    }

    /**
     * Adds a section for each essay bean of the question.
     */
    private void addEssays(ReportDefinition reportDefinition,
                           ReportElement element,
                           ReportQuestionData questionData,
                           ReportTexts labels,
                           Section section,
                           int questionNum)
            throws ReportException {

        // The array must be non-null; null entries in it are skipped.
        ReportBean[] beans = questionData.getEssayBeans();

        // Add essay and free text rows.
        for (int i = 0; i < beans.length; i++) {
            // No data bean?
            if (beans[i] == null) continue;

            ReportBean bean = beans[i];

            String itemsLabel = bean.getItemsLabel();
            // Falls back to the element title when the bean has no items label.
            itemsLabel = itemsLabel == null ? bean.getElementTitle() : itemsLabel;

            // The subsection title is used as given, without toDisplayText.
            Paragraph p1 = new Paragraph(itemsLabel, subtitleFont);
            p1.setSpacingBefore(30);

            // Bean is a text bean.
            int dataType = bean.getDataType();

            // Here data type 3 marks a text bean, which is shown only when report type 7 is on.
            if (dataType == 3) {
                if (element.getReportType(7)) {

                    Section secondLevel = section.addSection(p1);
                    secondLevel.setNumberDepth(0);

                    ReportTextBean textBean = (ReportTextBean) bean;

                    int textListSize = textBean.getTextArray().size();

                    if (textListSize == 0) {
                        addNoDataMessage(labels, secondLevel);
                    } else {
                        addTextList(textBean, labels, secondLevel, questionNum);
                    }

                }
            } else {

                // Every non-text bean gets a subsection before its respondent count is checked.
                Section secondLevel = section.addSection(p1);
                secondLevel.setNumberDepth(0);

                ReportQuestionBean questionBean = (ReportQuestionBean) bean;

                // Number of participants who responded to question.
                long respCount = questionBean.getTotalRespondentCountQuestion();

                if (respCount == 0) {
                    addNoDataMessage(labels, secondLevel);
                } else {
                    // Each case sets defaultItemsLabel before its builder; types without a case
                    // leave the subsection with only its title.
                    switch (dataType) {
                        case 2:
                            defaultItemsLabel = labels.getCheckboxItems();
                            addOptionsTable(reportDefinition, element, questionBean, labels,
                                    secondLevel, questionNum);
                            break;

                        case 1:
                            defaultItemsLabel = labels.getDropdownItems();
                            if (element.isStatisticalDetailsOn()) {
                                addStatisticsTable(reportDefinition, element, questionBean,
                                        labels, secondLevel, questionNum);
                            } else {
                                addSummaryTable(reportDefinition, element, questionBean,
                                        labels, secondLevel, questionNum);
                            }
                            break;

                        // Types 4 and 5 get the basic table unless statistical details are on and
                        // the bean has at least one option.
                        case 4:
                        case 5:
                            defaultItemsLabel = labels.getNumericItems();
                            if (!element.isStatisticalDetailsOn()
                                    || questionBean.getOptionCount() <= 0) {
                                addBasicStatsTable(reportDefinition, element, questionBean,
                                        labels, secondLevel, questionNum);
                            } else {
                                addStatisticsTable(reportDefinition, element, questionBean,
                                        labels, secondLevel, questionNum);
                            }
                            break;

                        default:
                            break;
                    }

                }
            }

        }
    }

    /**
     * Adds text to a table.
     */
    private void addTextList(ReportTextBean textBean,
                             ReportTexts labels,
                             Section section,
                             int questionNum)
            throws ReportException {

        // false selects the general text list title.
        addTextListTable(textBean, labels, section, questionNum, false);
    }

    /**
     * Adds text to a table with special case for multiple choice 'Other'
     * alternative.
     */
    private void addTextListTable(ReportTextBean textBean,
                                  ReportTexts labels,
                                  Section section,
                                  int questionNum,
                                  boolean isMultipleChoiceOther)
            throws ReportException {

        // The text and URL lists are parallel. Entry i of urlList is read for each text entry, so
        // it must be at least as long as the text list.
        ArrayList list = textBean.getTextArray();
        ArrayList urlList = textBean.getUrlArray();

        // An empty list adds nothing, not even the title.
        if (list.size() > 0) {
            PdfPTable table = new PdfPTable(1);

            table.setWidthPercentage(TABLE_WIDTH_PERCENT);
            table.setSpacingBefore(15);

            // Special treatment if text bean is an 'other' text beans for
            // multiple choice questions.
            if (isMultipleChoiceOther) {
                // The title row uses the column-header font and is followed by a black rule.
                table.addCell(createImageCell(table, labels.getTextListTitleLastChoice(), null, columnHeaderFont));
            } else {
                table.addCell(createImageCell(table, labels.getTextListTitle(), null, columnHeaderFont));
            }

            addSeparatorRow(table, 1, Color.black);

            for (int i = 0; i < list.size(); i++) {
                table.addCell(createImageCell(table,
                        ((ListItem) list.get(i)).getListItemName(),
                        ((ListItem) urlList.get(i)).getListItemName(),
                        bodyFont));

                // Light grey rules go only between answers; the last answer is followed by the
                // black closing rule instead.
                if (i < list.size() - 1) {
                    addSeparatorRow(table, 1, new Color(0xC0, 0xC0, 0xC0));
                }

            }

            addSeparatorRow(table, 1, Color.black);

            // Added straight to the section, not through addTableToSection, with its own 15-point
            // spacing.
            section.add(table);
        }

    }

    /**
     * Adds the HTML generated by a plugin.
     */
    private void addPluginReports(ReportDefinition reportDefinition,
                                  ReportElement element,
                                  Chapter sec,
                                  int questionNum) {

        // A null or empty list adds nothing.
        StringList pluginReportTypes = element.getPluginReportTypes();

        // Any plugin reports to generate?
        if (pluginReportTypes != null && pluginReportTypes.size() > 0) {

            // Loop through plugin reports.
            for (int j = 0; j < pluginReportTypes.size(); j++) {

                // Get plugin.
                IReportElement ire = (IReportElement)
                        PluginManager.getPlugin(pluginReportTypes.get(j));

                // Valid plugin?
                if (ire != null) {
                    // Plugins that PluginManager does not return are skipped; the rest are asked
                    // for HTML for this survey, question index and report id.
                    String html =
                            ire.getQuestionReportHTML(
                                    reportDefinition.getSurveyId(),
                                    questionNum,
                                    reportDefinition.getReportId());

                    PdfPTable table = new PdfPTable(1);

                    table.setWidthPercentage(TABLE_WIDTH_PERCENT);
                    table.setSpacingBefore(15);

                    // The HTML goes through createImageCell, so image parts found by splitItems
                    // are fetched and drawn, and the rest is written as text in the body font.
                    table.addCell(createImageCell(table, html, null, bodyFont));
                    sec.add(table);
                }
            }
        }
    }

    /**
     * Adds info text to the document.
     */
    private void addNoDataMessage(ReportTexts labels, Section section) {
        // A fixed prefix and the no-data text in the italic caption font, 15 points below the
        // previous content.
        Paragraph p =
                new Paragraph(
                        I.I_2.I(398982)
                                + labels.getNoDataToReport(), captionFont);

        p.setSpacingBefore(15);
        section.add(p);
    }

    /**
     * Creates and adds a horizontal rule within table.
     */
    private void addSeparatorRow(PdfPTable table, int colspan, Color lineColor) {
        // The rule is an empty cell spanning colspan columns, 0.5 points high, with only its
        // bottom border drawn, one point wide in lineColor.
        PdfPCell horizontalRule = new PdfPCell();
        horizontalRule.setColspan(colspan);
        horizontalRule.setFixedHeight(HEADING_BORDER_WIDTH);
        horizontalRule.setBorderColor(lineColor);

        horizontalRule.setBorderWidthLeft(0);
        horizontalRule.setBorderWidthRight(0);
        horizontalRule.setBorderWidthTop(0);
        horizontalRule.setBorderWidthBottom(1);
        table.addCell(horizontalRule);
    }

    /**
     * Creates the section title from the title and the description text and images.
     */
    private void setSectionTitle(String title, String description, Section section) {
        // Only the first 100 characters of the description are logged, and only at debug level.
        if (logger.isDebugEnabled()) {
            logger.debug(I.I_2.I(398803) + Utilities.truncate(description, 100));
        }

        Paragraph p = new Paragraph();
        // The title chunk gets a fixed suffix, then the description parts follow in the order
        // splitItems returns them.
        p.add(new Chunk(title + I.I_2.I(398556), sectionFont));

        if (description != null) {
            // splitItems returns text parts and image parts; image parts carry a marker prefix.
            ArrayList parts = splitItems(description);

            for (int i = 0; i < parts.size(); i++) {
                String part = (String) parts.get(i);

                // Item is an image.
                if (part.startsWith(I.I_2.I(398562))) {
                    // Strips the marker prefix that splitItems added, leaving the URL with any
                    // attribute text after it.
                    String imgUrl = part.substring(I.I_2.I(398544).length());

                    try {
                        int imgHeight = 0;
                        int imgWidth = 0;

                        // Size attributes are parsed only when the URL part contains the separator
                        // that the width and height lookups also use as their end.
                        if (imgUrl.indexOf(I.I_2.I(398885)) > -1) {
                            // Two fixed strings are removed from the attribute text before the
                            // keys are searched.
                            String attributes = imgUrl.replaceAll(I.I_2.I(333370), EMPTY).replaceAll(
                                    I.I_2.I(333343), EMPTY);

                            String width = EMPTY;
                            String height = EMPTY;

                            // The width value starts six characters after its key and ends at the
                            // next separator or the end of the text; a missing key gives null.
                            int startIndex = attributes.indexOf(I.I_2.I(398887));

                            if (startIndex == -1) width = null;
                            else if (attributes.indexOf(I.I_2.I(398885), startIndex) > -1) {
                                width = attributes.substring(
                                        startIndex + 6,
                                        attributes.indexOf(I.I_2.I(398885), startIndex));
                            } else {
                                width = attributes.substring(
                                        startIndex + 6,
                                        attributes.length());
                            }

                            // Height is found the same way, starting seven characters after its
                            // key.
                            startIndex = attributes.indexOf(I.I_2.I(398894));

                            if (startIndex == -1) height = null;
                            else if (attributes.indexOf(I.I_2.I(398885), startIndex) > -1) {
                                height = attributes.substring(
                                        startIndex + 7,
                                        attributes.indexOf(I.I_2.I(398885), startIndex));
                            } else {
                                height = attributes.substring(
                                        startIndex + 7,
                                        attributes.length());
                            }

                            // Use the explicit size when both values were found.
                            if (height != null
                                    && width != null
                                    && height.length() > 0
                                    && width.length() > 0) {
                                // Both values must be present and non-empty; a parse failure gives
                                // 0, which later falls back to default scaling.
                                imgWidth = Utilities.parseInt(width.trim(), 0);
                                imgHeight = Utilities.parseInt(height.trim(), 0);
                            }

                            // Cut the URL after the first matching token.
                            if (imgUrl.indexOf(I.I_2.I(398902)) > -1) {
                                // Tokens are tried in a fixed order and only the first match
                                // counts; the URL is kept up to four characters past where that
                                // token starts.
                                imgUrl =
                                        imgUrl.substring(
                                                0, imgUrl.indexOf(I.I_2.I(398902)) + 4);
                            } else if (imgUrl.indexOf(I.I_2.I(398907)) > -1) {
                                imgUrl =
                                        imgUrl.substring(
                                                0, imgUrl.indexOf(I.I_2.I(398907)) + 4);
                            } else if (imgUrl.indexOf(I.I_2.I(398912)) > -1) {
                                imgUrl =
                                        imgUrl.substring(0, imgUrl.indexOf(I.I_2.I(398912))
                                                + 4);
                            } else if (imgUrl.indexOf(I.I_2.I(398917)) > -1) {
                                imgUrl =
                                        imgUrl.substring(0, imgUrl.indexOf(I.I_2.I(398917))
                                                + 4);
                            } else if (imgUrl.indexOf(I.I_2.I(398922)) > -1) {
                                imgUrl =
                                        imgUrl.substring(0, imgUrl.indexOf(I.I_2.I(398922))
                                                + 4);
                            }
                        }

                        // Add image.
                        imgUrl = imgUrl.replaceAll(I.I_2.I(333370), EMPTY);
                        // The same two strings removed from the attributes are removed from the
                        // URL, then it is trimmed and each separator match is replaced with a
                        // fixed string.
                        imgUrl = imgUrl.replaceAll(I.I_2.I(333343), EMPTY);
                        imgUrl = imgUrl.trim().replaceAll(I.I_2.I(398885), I.I_2.I(3684));

                        // toImageUrl rejects malformed and non-http(s) URLs as IOException, so
                        // such images are logged below and left out.
                        BufferedImage awtImage = ImageIO.read(toImageUrl(imgUrl));
                        // ImageIO.read returns null when no reader handles the format; that case
                        // is turned into an IOException so it takes the same logging path.
                        if (awtImage == null) {
                            throw new IOException("Unsupported image format at " + imgUrl);
                        }
                        Image image = Image.getInstance(awtImage, null);

                        // Explicit image size available?
                        if (imgWidth > 0 && imgHeight > 0) {
                            // Both dimensions must be positive to use the explicit size; width 200
                            // with height 0 falls back to 65.5 % scaling.
                            image.scaleAbsoluteHeight(imgHeight);
                            image.scaleAbsoluteWidth(imgWidth);
                        }

                        // Add image with default size.
                        else {
                            image.scalePercent(IMAGE_SCALE_PERCENT);
                        }
                        p.add(image);
                    } catch (IOException e) {
                        // A failed image is logged with its URL and stack trace and left out,
                        // while the rest of the title is still built. An extra warning is logged
                        // when the URL starts with a fixed prefix.
                        logger.warn(I.I_2.I(398578) + imgUrl + I.I_2.I(398606));

                        if (imgUrl.startsWith(I.I_2.I(398608))) {
                            logger.warn(I.I_2.I(398614));
                        }

                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        logger.warn(sw.toString());
                    } catch (BadElementException e) {
                        // An iText BadElementException is logged the same way, and the image is
                        // left out.
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        logger.warn(sw.toString());
                    }

                } else {
                    // Text parts use the body font, below the bold title.
                    p.add(new Chunk(part, bodyFont));
                }

            }

        }

        // The spacing is set on the same paragraph object after it has been passed to setTitle.
        section.setTitle(p);
        p.setSpacingBefore(50);

        if (logger.isDebugEnabled()) logger.debug(I.I_2.I(398927));

    }

    /**
     * Creates chart image for display in report.
     */
    private void addChartImage(Chart chartImg,
                               PdfPTable charts,
                               int width,
                               int height)
            throws ReportException {

        try {
            // Caps the requested height at 1140; a bar chart computed at 1500 is drawn at 1140.
            height = Math.min(height, MAX_IMAGE_WIDTH);

            // The chart renders at the requested size, then the PDF image is scaled to 65.5 %,
            // matching the chart table width formula in addCharts.
            com.lowagie.text.Image image =
                    com.lowagie.text.Image.getInstance(
                            chartImg.getImage(width, height), null);

            image.scalePercent(IMAGE_SCALE_PERCENT);
            // false keeps the image at its scaled size instead of fitting it to the cell.
            PdfPCell chart = new PdfPCell(image, false);
            chart.setPaddingTop(10);
            chart.setPaddingBottom(10);
            chart.setBorderWidth(0);
            chart.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            charts.addCell(chart);

        } catch (DocumentException e) {

        } catch (IOException e) {
            // An IOException becomes a ReportException with the cause message. A DocumentException
            // leaves this chart out, and the other charts continue.
            ReportException re = new ReportException(I.I_2.I(398706) + e.getMessage());
            re.addTrace(I.I_2.I(398769));
            throw re;
        }
    }

    /**
     * Adds a table to the section, optionally wrapped in an outer table.
     */
    private void addTableToSection(Section section,
                                   PdfPTable table,
                                   boolean newTable,
                                   boolean nestedTable) {
        // When nested, the table goes into a borderless cell of a full-width single-column table,
        // and the spacing is set on that outer table.
        if (nestedTable) {
            PdfPTable outterTable = new PdfPTable(1);
            outterTable.setWidthPercentage(FULL_PERCENT);

            if (newTable) outterTable.setSpacingBefore(DESCRIPTION_SPACING);

            PdfPCell cell = new PdfPCell(table);
            cell.setBorder(0);
            outterTable.addCell(cell);
            section.add(outterTable);
        } else {
            // When not nested, spacing goes on the table itself and setKeepTogether(false) lets it
            // break across pages; without newTable it is added unchanged.
            if (newTable) {
                table.setSpacingBefore(DESCRIPTION_SPACING);
                table.setKeepTogether(false);
            }
            section.add(table);
        }
    }

    /**
     * White cell without a link.
     */
    private PdfPCell createCell(PdfPTable table, String text, Font font) {
        return createBodyCell(table, text, null, font);
    }

    /**
     * White cell whose text becomes a link when url is non-null.
     */
    private PdfPCell createBodyCell(PdfPTable table, String text, String url, Font font) {
        return createStyledCell(table, text, url, font, Color.white);
    }

    /**
     * Cell with the given background and no link.
     */
    private PdfPCell createColoredCell(PdfPTable table, String text, Font font, Color bgColor) {
        return createStyledCell(table, text, null, font, bgColor);
    }

    /**
     * All text goes through toDisplayText. A non-null url makes the anchor a link to it, and the
     * cell is borderless with three points of bottom padding.
     */
    private PdfPCell createStyledCell(PdfPTable table, String text, String url, Font font, Color bgColor) {
        text = Utilities.toDisplayText(text);

        Anchor anchor = new Anchor(text, font);
        if (url != null) anchor.setReference(url);

        Paragraph paragraph = new Paragraph();
        paragraph.setFont(font);
        paragraph.add(anchor);

        PdfPCell cell = new PdfPCell(paragraph);
        cell.setBorder(0);
        cell.setPaddingBottom(FREE_TEXT_PADDING);
        cell.setBackgroundColor(bgColor);
        return cell;
    }

    /**
     * Header cells keep iText's default border, unlike body cells, and are centred on mid grey in
     * small bold type after toDisplayText.
     */
    private PdfPCell createHeaderCell(PdfPTable table, String text) {
        text = Utilities.toDisplayText(text);
        PdfPCell cell = new PdfPCell(new Paragraph(text, smallBoldFont));
        cell.setBackgroundColor(MID_GRAY);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setPaddingBottom(GROUP_PADDING);
        return cell;
    }

    /**
     * Cross-tab data cell: bordered and centred, with the text used as given, without
     * toDisplayText.
     */
    private PdfPCell createCenteredCell(PdfPTable table, String text) {
        PdfPCell cell = new PdfPCell(new Paragraph(text, smallFont));
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setPaddingBottom(ESSAY_PADDING);
        return cell;
    }

    /**
     * Same as the centred cell but shaded light grey for the sum row and sum column.
     */
    private PdfPCell createShadedCell(PdfPTable table, String text) {
        PdfPCell cell = new PdfPCell(new Paragraph(text, smallFont));
        cell.setBackgroundColor(LIGHT_GRAY);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setPaddingBottom(GROUP_PADDING);
        return cell;
    }

    /**
     * Borderless tiny-font cell used for legend rows.
     */
    private PdfPCell createBorderlessCell(PdfPTable table, String text) {
        text = Utilities.toDisplayText(text);
        PdfPCell cell = new PdfPCell(new Paragraph(text, tinyFont));
        cell.setBorder(0);
        return cell;
    }

    /**
     * Borderless tiny bold cell used for the legend title.
     */
    private PdfPCell createTitleCell(PdfPTable table, String text) {
        text = Utilities.toDisplayText(text);
        PdfPCell cell = new PdfPCell(new Paragraph(text, tinyBoldFont));
        cell.setBorder(0);
        return cell;
    }

    /**
     * Splits the text like setSectionTitle but reads no size attributes. Each image is scaled to
     * 65.5 % and placed inline, text parts use the body font, and failed images are logged and
     * dropped.
     */
    private PdfPCell createImageCell(PdfPTable table, String text, String url, Font font) {
        text = Utilities.toDisplayText(text);
        Paragraph p = new Paragraph();

        ArrayList parts = splitItems(text);

        for (int i = 0; i < parts.size(); i++) {
            String part = (String) parts.get(i);

            // Image.
            if (part.startsWith(I.I_2.I(398562))) {
                String imgUrl = part.substring(I.I_2.I(398544).length());

                try {

                    BufferedImage awtImage = ImageIO.read(toImageUrl(imgUrl));
                    if (awtImage == null) {
                        throw new IOException("Unsupported image format at " + imgUrl);
                    }
                    Image image = Image.getInstance(awtImage, null);

                    image.scalePercent(IMAGE_SCALE_PERCENT);

                    // Offsets of zero place the image inline in the text flow, where it was found.
                    p.add(new Chunk(image, 0, 0));

                } catch (IOException e) {
                    logger.warn(I.I_2.I(398578) + imgUrl + I.I_2.I(398606));

                    if (imgUrl.startsWith(I.I_2.I(398608))) {
                        logger.warn(I.I_2.I(398614));
                    }

                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    logger.warn(sw.toString());
                } catch (BadElementException e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    logger.warn(sw.toString());
                }
            }

            // text
            else {
                p.add(new Chunk(part, bodyFont));
            }
        }

        // Borderless, with three points of padding above and below, so consecutive answers stay
        // apart.
        PdfPCell cell = new PdfPCell(p);
        cell.setBorder(0);
        cell.setPaddingBottom(FREE_TEXT_PADDING);
        cell.setPaddingTop(FREE_TEXT_PADDING);
        return cell;
    }

    /**
     * The address of an image in the text; only http and https addresses are read.
     */
    private static URL toImageUrl(String imgUrl) throws IOException {
        // A malformed URL throws MalformedURLException, an IOException, so it and a wrong protocol
        // both reach the callers' IOException handlers.
        URL url = new URL(imgUrl);
        // The protocol check ignores case, so HTTPS is accepted as well.
        if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
            throw new IOException("Not an http or https address: " + imgUrl);
        }
        return url;
    }

    /**
     * Builds one cross-tab cell from the parts enabled by report types 13 to 17, in that order;
     * each percentage has a fixed prefix and suffix. With types 13 and 16 on, count 5 and ratio3
     * 12.5 give "5", the prefix, "12.5" and the suffix.
     */
    private String buildCountLabel(ReportCountBean cellBean,
                                   ReportElement element,
                                   int j,
                                   int k,
                                   int rowCount,
                                   int colCount) {

        String count = EMPTY;

        // A missing cell bean gives an empty cell.
        if (cellBean == null) return count;

        if (element.getReportType(13)) {
            count += cellBean.getCount();
        }

        // Type 14 adds the cell's first ratio, formatted with the element precision.
        if (element.getReportType(14)) {
            if (k < colCount) {
                count +=
                        (I.I_2.I(398556)
                                + formatPercent(cellBean.getRatio(), this.precision)
                                + I.I_2.I(398558));
            } else if (k == colCount) {
                count += I.I_2.I(398556) + I.I_2.I(398560);
            }

        }
        // Type 15 adds the second ratio in data rows; the sum row at rowCount gets a fixed
        // placeholder instead.
        if (element.getReportType(15)) {
            if (j < rowCount) {
                count +=
                        (I.I_2.I(398556)
                                + formatPercent(cellBean.getRatio2(), this.precision)
                                + I.I_2.I(398558));
            } else if (j == rowCount) {
                count += I.I_2.I(398556) + I.I_2.I(398560);
            }
        }
        // Types 16 and 17 add the third and fourth ratios to every cell, sum row and sum column
        // included.
        if (element.getReportType(16)) {
            count +=
                    (I.I_2.I(398556)
                            + formatPercent(cellBean.getRatio3(), this.precision)
                            + I.I_2.I(398558));
        }
        if (element.getReportType(17)) {
            count +=
                    (I.I_2.I(398556)
                            + formatPercent(cellBean.getRatio4(), this.precision)
                            + I.I_2.I(398558));
        }
        return count;
    }

    /**
     * Formats a percentage with the given maximum number of fraction digits.
     */
    public String formatPercent(double percent, int fd) {
        // Resets the shared format's maximum fraction digits, then formats without multiplying by
        // 100. In an English locale with 2 digits, 33.3333 gives "33.33" and 1234.5 gives
        // "1,234.5".
        numberFormat.setMaximumFractionDigits(fd);
        return numberFormat.format(percent);
    }

    /**
     * Formats a number with the given maximum number of fraction digits.
     */
    public String formatNumber(Double number, int fd) {
        // The Double is unboxed, so a null statistic throws NullPointerException; rounding matches
        // formatPercent.
        numberFormat.setMaximumFractionDigits(fd);
        return numberFormat.format(number.doubleValue());
    }

    /**
     * Splits the text into plain text parts and image URL parts.
     */
    private static ArrayList splitItems(String text) {
        // Null text gives an empty list.
        ArrayList items = new ArrayList();

        if (text == null) return items;

        String item = null;
        // firstImgPos marks the end of the previous image, and text is copied from the character
        // after it, so -1 means the start of the string.
        int firstImgPos = -1;
        int imgEndPos = -1;

        for (int i = 0; i < text.length(); i++) {
            // Both opening tokens are searched case-insensitively in a lower-cased copy, and the
            // positions are then used on the original text.
            int tmpPos = text.toLowerCase().indexOf(I.I_2.I(398534), i);
            int tmpPos2 = text.toLowerCase().indexOf(I.I_2.I(398539), i);

            // Both tokens must be found from i; otherwise the rest of the text becomes the last
            // text part and the loop ends.
            if (tmpPos > -1 && tmpPos2 > -1) {
                // Text before the first token is trimmed and kept only if non-empty.
                item = Utilities.trimText(text.substring(firstImgPos + 1, tmpPos));
                if (!Utilities.isNullOrEmpty(item)) items.add(item);

                // The URL starts five characters after the second token and ends at the first of
                // two closing strings, tried in order.
                imgEndPos = text.indexOf(I.I_2.I(333343), tmpPos2 + 5);

                if (imgEndPos < 0) {
                    imgEndPos = text.indexOf(I.I_2.I(333370), tmpPos2 + 5);
                }

                // Without a closing string the image is dropped, but scanning continues.
                if (imgEndPos > -1) {
                    item = text.substring(tmpPos2 + 5, imgEndPos);

                    // The marker prefix lets callers tell image parts from text parts.
                    if (!Utilities.isNullOrEmpty(item)) items.add(I.I_2.I(398544) + item);
                }

                // Scanning resumes at the next occurrence of a fixed string after the first token,
                // or at the last character if there is none; the loop increment then steps past
                // it.
                firstImgPos = text.indexOf(I.I_2.I(3211), tmpPos);
                if (firstImgPos < 0) {
                    firstImgPos = text.length() - 1;
                }
                i = firstImgPos;
            } else {
                // The text after the last image becomes the final text part, so one image in
                // mid-text yields text, image and text.
                item = Utilities.trimText(text.substring(firstImgPos + 1, text.length()));
                if (!Utilities.isNullOrEmpty(item)) items.add(item);
                i = text.length();
            }
        }

        return items;
    }
}
