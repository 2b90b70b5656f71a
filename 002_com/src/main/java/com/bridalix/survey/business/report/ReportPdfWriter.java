/*
 * Renders a report's elements into a PDF Document with the com.lowagie PDF library. writeElements
 * walks each ReportElement and builds one Chapter per question, or one Chapter for a cross-tab
 * element. It then picks a table builder from the bean's data type and the element's report-type
 * flags. The builders share two mutable fields: numericPrecision, set per element, and
 * currentMessage, which callers set before a builder uses it as the first column header. Charts
 * from ReportChartBuilder are rasterized and scaled into one-column tables, and cross tabs are
 * split into tables of up to nine columns with a legend.
 */
package com.bridalix.survey.business.report;

import com.lowagie.text.Anchor;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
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
import com.bridalix.survey.business.report.Errors.CodedException;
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
import com.bridalix.survey.plugin.PluginLoader;
import com.bridalix.survey.plugin.interfaces.IReportElement;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import java.awt.Color;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ReportPdfWriter
{
    static final String separatorDash = "-";
    static final String separatorColon = ":";
    static final String separatorPercent = "%";
    static final String newline = "\n";
    static final String separatorSpace = " ";
    static final String separatorSlash = "/";
    static final String separatorAsterisk = "*";
    static final String fullPercent = "100";
    static final String emptyString = "";
    private static final float dataBeanSpacing = 50;
    private static final float dataTypeSpacing = 30;
    private static final float descriptionSpacing = 15;
    private static final float elementAttributeSpacing = 20;
    private static final float elementTitleSpacing = 15;
    private static final float elementTitle2Spacing = 10;
    private static final float essayBeansSpacing = 3;
    private static final float freeTextSpacing = 3;
    private static final float groupBeansSpacing = 3;
    private static final float headingHeight = 0.5f;
    private static final int imageHeight = 40;
    private static final float fullWidthPercent = 100f;
    private static final float labelWidthPercent = 100f;
    private static final float listWidthPercent = 95f;
    private static final float chartScalePercent = 65.5f;
    /**
     * Default Helvetica fonts for every text role. The constructor swaps all twelve for the same
     * sizes and styles on a configured base font when one is set.
     */
    private Font chartTitleFont = new Font(Font.HELVETICA, 15, Font.BOLD);
    private Font descriptionFont = new Font(Font.HELVETICA, 10, Font.ITALIC);
    private Font headingFont = new Font(Font.HELVETICA, 14, Font.BOLD);
    private Font sectionFont = new Font(Font.HELVETICA, 12, Font.BOLD);
    private Font tableTitleFont = new Font(Font.HELVETICA, 11, Font.BOLD);
    private Font bodyFont = new Font(Font.HELVETICA, 9, Font.NORMAL);
    private Font boldBodyFont = new Font(Font.HELVETICA, 9, Font.BOLD);
    private Font smallFont = new Font(Font.HELVETICA, 8, Font.NORMAL);
    private Font smallBoldFont = new Font(Font.HELVETICA, 8, Font.BOLD);
    private Font tinyFont = new Font(Font.HELVETICA, 7, Font.NORMAL);
    private Font tinyBoldFont = new Font(Font.HELVETICA, 7, Font.BOLD);
    private Font noteFont = new Font(Font.HELVETICA, 8, Font.ITALIC);
    /**
     * Bound to the report locale in the constructor. formatNumber and formatDoubleObject change
     * its maximum fraction digits on each call, so every call fixes its own precision.
     */
    private NumberFormat numberFormat = null;
    /**
     * Header text for the first column of the summary, detail and count tables. Callers assign it
     * right before calling a builder, so a builder that is reached without a new assignment shows
     * the header left by the previous table.
     */
    private String currentMessage = "";
    /**
     * Fraction digits used by all number formatting. writeElements overwrites it at the start of
     * each element, so every table of an element uses that element's precision.
     */
    private int numericPrecision = 2;
    private static final int progressMax = 99;
    /**
     * Most columns one cross-tab table may hold, row-header column not counted. Wider cross tabs
     * are split into several tables by addCrossTabChart.
     */
    private static final int columnsPerTable = 9;
    /**
     * Used by addChartImage as an upper bound on the height passed to the chart renderer.
     */
    private static final int maxChartWidth = 1140;
    /**
     * Grey fill for header cells. It is also the line colour of spacer rows placed between stacked
     * charts.
     */
    private static final Color headerColor = new Color(184, 184, 184);
    /**
     * Lighter grey fill marking total cells (last row and last column) in cross-tab tables.
     */
    private static final Color cellColor = new Color(224, 224, 224);

    public ReportPdfWriter(ReportContext context)
    {
        // Locale-specific grouping and decimal separators come from here, so the same value may
        // print as 1,234.5 or 1.234,5 depending on the context locale.
        numberFormat = NumberFormat.getInstance(context.getLocale());
        try
        {
            // A null property means no font is configured, and the Helvetica defaults from the
            // field initializers stay in place.
            String font = SystemGlobals.getProperty2(StringCrypt.StringTable.get(363724));
            // a configured font replaces the default Helvetica fonts
            if (font != null)
            {
                // The font is embedded in the PDF. If creation throws a DocumentException or
                // IOException, the catch blocks below leave the already-initialized Helvetica
                // fonts untouched.
                BaseFont baseFont = BaseFont.createFont(font, StringCrypt.StringTable.get(363760), BaseFont.EMBEDDED);
                this.chartTitleFont = new Font(baseFont, 15, Font.BOLD);
                this.descriptionFont = new Font(baseFont, 10, Font.ITALIC);
                this.headingFont = new Font(baseFont, 14, Font.BOLD);
                this.sectionFont = new Font(baseFont, 12, Font.BOLD);
                this.tableTitleFont = new Font(baseFont, 11, Font.BOLD);
                this.bodyFont = new Font(baseFont, 9, Font.NORMAL);
                this.boldBodyFont = new Font(baseFont, 9, Font.BOLD);
                this.smallFont = new Font(baseFont, 8, Font.NORMAL);
                this.smallBoldFont = new Font(baseFont, 8, Font.BOLD);
                this.tinyFont = new Font(baseFont, 7, Font.NORMAL);
                this.tinyBoldFont = new Font(baseFont, 7, Font.BOLD);
                this.noteFont = new Font(baseFont, 8, Font.ITALIC);
            }
        }
        catch (DocumentException e)
        {}
        catch (IOException e)
        {}
    }

    void writeElements(ReportContext context, ReportMessages messages, Document document) throws CodedException
    {
        // Element output starts on a fresh page after whatever the Document already holds.
        document.newPage();
        ArrayList elements = context.getElements();
        for (int i = 0; i < elements.size(); i++)
        {
            ReportElement element = (ReportElement) elements.get(i);
            // Set before any builder runs for this element, because every formatNumber call in the
            // builders reads this field.
            this.numericPrecision = element.getNumericPrecision();
            int questionCount = element.getQuestionCount();
            // Heading and description are cleaned before use. The heading paragraph is written
            // only when the cleaned heading is non-empty, and the description is appended only in
            // that case.
            String heading = Utilities.cleanText(element.getHeading());
            String description = Utilities.cleanText(element.getDescription());
            if ((heading != null) && (heading.length() > 0))
            {
                Chunk questionTemp = new Chunk(
                        heading + StringCrypt.StringTable.get(363437), this.chartTitleFont);
                Paragraph questionTempParagraph = new Paragraph();
                // 50 points of space separate one element's heading from the content above it.
                questionTempParagraph.setSpacingBefore(50);
                questionTempParagraph.add(questionTemp);
                if ((description != null) && (description.length() > 0))
                    questionTempParagraph.add(new Chunk(description, this.descriptionFont));
                try
                {
                    document.add(questionTempParagraph);
                }
                catch (DocumentException de)
                {
                    // A failed add is turned into a CodedException carrying the heading and the
                    // library message, which aborts the whole report.
                    CodedException ce = new CodedException(
                            StringCrypt.StringTable.get(363556) + heading
                                    + StringCrypt.StringTable.get(363609) + de.getMessage());
                    ce.addDetail(StringCrypt.StringTable.get(363630));
                    throw ce;
                }
            }
            // A cross-tab element produces a single Chapter built from question data 0.
            // questionCount is not used on this path, and the progress score is not updated for
            // it.
            if (element.getCrossTabOn())
            {
                // When report type 18 is set, each chapter starts on a new page.
                if (element.getReportType(18))
                    document.newPage();
                // Chapter 0 with number depth 0 prints no chapter number. With
                // setTriggerNewPage(false), adding the chapter does not itself force a page break,
                // so page breaks come only from the type-18 check.
                Chapter chapter = new Chapter(0);
                chapter.setNumberDepth(0);
                chapter.setTriggerNewPage(false);
                ReportQuestionData data1 = element.getReportQuestionData(0);
                // The bean of question data 0 must be a ReportCrossTabBean here, otherwise the
                // cast throws ClassCastException.
                ReportCrossTabBean bean = (ReportCrossTabBean) data1.getDataBean();
                // The title joins the first and second question titles with fixed separator
                // strings. The text line below is built the same way from the two question texts.
                String title = Utilities
                        .cleanText(data1.getQuestionTitle() + StringCrypt.StringTable.get(363554)
                                + StringCrypt.StringTable.get(363662) + StringCrypt.StringTable.get(363554)
                                + data1.getQuestionTitle2());
                String text = Utilities.cleanText(data1.getQuestionText() + StringCrypt.StringTable.get(363554)
                        + StringCrypt.StringTable.get(363662) + StringCrypt.StringTable.get(363554)
                        + data1.getQuestionText2());
                this.addTitle(title, text, chapter);
                // Without a cross-tab array, the chapter holds only its title.
                if (bean.getCrossTabArray() != null)
                    addCrossTabChart(context, element, bean, messages, chapter, -1);
                try
                {
                    document.add(chapter);
                }
                catch (DocumentException de)
                {
                    CodedException ce = new CodedException(
                            StringCrypt.StringTable.get(363664) + title + StringCrypt.StringTable.get(363609)
                                    + de.getMessage());
                    ce.addDetail(StringCrypt.StringTable.get(363630));
                    throw ce;
                }
            }
            else
                for (int j = 0; j < questionCount; j++)
                {
                    if (element.getReportType(18))
                        document.newPage();
                    // Each question gets its own Chapter, filled in a fixed order: data tables by
                    // type, cell-report sections, free text, then plugin output. The chapter is
                    // added to the Document only after all parts are in place.
                    Chapter chapter = new Chapter(0);
                    chapter.setNumberDepth(0);
                    chapter.setTriggerNewPage(false);
                    ReportQuestionData data1 = element.getReportQuestionData(j);
                    ReportBean bean = data1.getDataBean();
                    String title = Utilities.cleanText(data1.getQuestionTitle());
                    String text = Utilities.cleanText(data1.getQuestionText());
                    this.addTitle(title, text, chapter);
                    // Data type 4 is handled as a matrix bean and type 0 gets no data tables. Any
                    // other type is cast to ReportQuestionBean, so its bean must be one.
                    int myType = bean.getDataType();
                    if (myType == 4)
                    {
                        ReportMatrixBean mxBean = (ReportMatrixBean) data1.getDataBean();
                        // A matrix with zero respondents gets only the no-data note, and none of
                        // its cells or groups are rendered.
                        if (mxBean.getTotalRespondentCountQuestion() == 0)
                            this.addNoDataNote(messages, chapter);
                        else
                        {
                            this.addMatrixCells(context, element, mxBean, messages, chapter, j);
                            ArrayList groupBeans = mxBean.getGroupBeans();
                            // With statistical details on, groups of type 1 expand into one detail
                            // section per rating bean, and other groups get their cross tab. With
                            // only the summary on, every group gets its cross tab. With neither,
                            // groups are skipped.
                            for (int k = 0; k < groupBeans.size(); k++)
                            {
                                ReportMatrixGroupBean group = (ReportMatrixGroupBean) groupBeans.get(k);
                                if (element.isStatisticalDetailsOn())
                                {
                                    if (group.getDataType() == 1)
                                        addRatingSections(context, element, group, messages, chapter, j);
                                    else
                                        this.addMatrixGroupSection(context, element, group, messages, chapter);
                                }
                                else if (element.isSummaryReportOn())
                                    this.addMatrixGroupSection(context, element, group, messages, chapter);
                            }
                        }
                    }
                    else if (myType != 0)
                    {
                        ReportQuestionBean bean1 = (ReportQuestionBean) bean;
                        // Zero respondents for the question short-circuits to the no-data note for
                        // every type in this branch.
                        if (bean1.getTotalRespondentCountQuestion() == 0)
                            this.addNoDataNote(messages, chapter);
                        else if (myType == 2)
                        {
                            this.currentMessage = messages.getInfoText();
                            // A detail table requires options as well as the details flag. A
                            // type-2 bean without options falls back to the basic statistics table
                            // only when the summary flag is set.
                            if (element.isStatisticalDetailsOn() && (bean1.getOptionCount() > 0))
                                this.addDetailTable(context, element, bean1, messages, chapter, j);
                            else if (element.isSummaryReportOn())
                                this.addBasicStatsTable(context, element, bean1, messages, chapter, j);
                        }
                        else if (myType == 1)
                        {
                            this.currentMessage = messages.getWarningText();
                            if (element.isStatisticalDetailsOn())
                                this.addDetailTable(context, element, bean1, messages, chapter, j);
                            else if (element.isSummaryReportOn())
                                this.addSummaryTable(context, element, bean1, messages, chapter, j);
                        }
                        else if (myType == 3)
                        {
                            this.currentMessage = messages.getFailText();
                            if (element.isStatisticalDetailsOn())
                                this.addDetailTable(context, element, bean1, messages, chapter, j);
                            else if (element.isSummaryReportOn())
                                this.addSummaryTable(context, element, bean1, messages, chapter, j);
                            // Only after the type-3 table do multiple-choice beans add their
                            // "other" free-text list, and they add it whichever table flag is set.
                            if (bean1 instanceof ReportMultipleBean)
                                this.addOtherSection((ReportMultipleBean) bean1, messages, chapter, j);
                        }
                        else if (myType == 5)
                        {
                            this.currentMessage = messages.getSuccessText();
                            if (element.isStatisticalDetailsOn())
                                this.addDetailTable(context, element, bean1, messages, chapter, j);
                            else if (element.isSummaryReportOn())
                                this.addSummaryTable(context, element, bean1, messages, chapter, j);
                        }
                    }
                    // cell reports
                    addCellReportSections(context, element, data1, messages, chapter, j);
                    // Free text report
                    addFreeTextSection(data1, messages, chapter, j);
                    // plugin reports
                    addPluginReports(context, element, chapter, j);
                    try
                    {
                        document.add(chapter);
                    }
                    catch (DocumentException e)
                    {
                        CodedException ce = new CodedException(
                                StringCrypt.StringTable.get(363694) + title
                                        + StringCrypt.StringTable.get(363609) + e.getMessage());
                        ce.addDetail(StringCrypt.StringTable.get(363630));
                        throw ce;
                    }
                    // Progress runs from 0 up to just under 99 and is reported after question j is
                    // added. For example, j = 3 of 10 questions reports 3 * 99 / 10 = 29.7, and
                    // the last question of 10 reports 89.1.
                    context.setScore(2, j * 99.0 / questionCount);
                }
        }
    }

    private void addChartTable(ReportContext context, ReportElement element, ReportQuestionBean question,
            Section section, int questionIndex) throws CodedException
    {
        // Report types 10, 8 and 9 select the pie, horizontal-bar and vertical-bar charts. Any
        // combination can be on, and they stack in that order in one table.
        boolean pieOn = element.getReportType(10);
        boolean chartOn = element.getReportType(8);
        boolean chartVerticalOn = element.getReportType(9);
        // if no charts requested, return
        if (!pieOn && !chartOn && !chartVerticalOn)
            return;
        // Width and height come from element attributes and default to 150 and 100 when the
        // attribute is missing or not an integer.
        int chartWidth = Utilities.toInt(element.getElementAttribute(StringCrypt.StringTable.get(191739)),
                150);
        int chartHeight = Utilities.toInt(element.getElementAttribute(StringCrypt.StringTable.get(191719)),
                100);
        Chart chart;
        PdfPTable chartTable = new PdfPTable(1);
        // The table width follows the 65.5% image scale plus 20 points of margin. The default
        // width gives 150 * 0.655 + 20 = 118.25 points, and setLockedWidth keeps the table at that
        // absolute size.
        chartTable.setTotalWidth((chartWidth * 0.655f) + 20);
        chartTable.setLockedWidth(true);
        chartTable.setSpacingBefore(20);
        if (pieOn)
        {
            chart = ReportChartBuilder.createPieChart(context, element, question,
                    element.getShowNonSelectedOptions());
            addChartImage(chart, chartTable, chartWidth, chartHeight);
        }
        if (chartOn)
        {
            // A grey rule goes in only between charts, so a single chart has no spacer above or
            // below it.
            if (pieOn)
                addSpacerRow(chartTable, 1, headerColor);
            BarChart barChart = ReportChartBuilder.createBarChart(context, element, question, 3,
                    element.getShowNonSelectedOptions());
            // The bar chart's height grows to fit its legend. If the legend measures 160 against a
            // configured 100, the image is rendered at 160.
            addChartImage(barChart, chartTable, chartWidth, Math.max(chartHeight,
                    ReportChartBuilder.measureLegendHeight(barChart)));
        }
        if (chartVerticalOn)
        {
            if (pieOn || chartOn)
                addSpacerRow(chartTable, 1, headerColor);
            chart = ReportChartBuilder.createBarChart(context, element, question, 2,
                    element.getShowNonSelectedOptions());
            addChartImage(chart, chartTable, chartWidth, chartHeight);
        }
        section.add(chartTable);
    }

    /**
     * Works like addChartTable for a cross-tab bean, with a fourth output under report type 12.
     * That output is also rendered as a chart image, in mode 4, and joins the same stacked table.
     */
    private void addCrossTabTable(ReportContext context, ReportElement element, ReportCrossTabBean question,
            Section section) throws CodedException
    {
        boolean pieOn = element.getReportType(10);
        boolean chartOn = element.getReportType(8);
        boolean chartVerticalOn = element.getReportType(9);
        boolean tableOn = element.getReportType(12);
        // bypass if there is nothing to do
        if (!pieOn && !chartOn && !chartVerticalOn && !tableOn)
            return;
        int chartWidth = Utilities.toInt(element.getElementAttribute(StringCrypt.StringTable.get(191739)),
                150);
        int chartHeight = Utilities.toInt(element.getElementAttribute(StringCrypt.StringTable.get(191719)),
                100);
        Chart chart;
        PdfPTable chartTable = new PdfPTable(1);
        chartTable.setTotalWidth((chartWidth * 0.655f) + 20);
        chartTable.setLockedWidth(true);
        chartTable.setSpacingBefore(20);
        if (pieOn)
        {
            chart = ReportChartBuilder.createCrossTabPieChart(context, element, question, true,
                    StringCrypt.StringTable.get(362966));
            addChartImage(chart, chartTable, chartWidth, chartHeight);
        }
        if (chartOn)
        {
            if (pieOn)
                addSpacerRow(chartTable, 1, headerColor);
            BarChart barChart = ReportChartBuilder.createCrossTabBarChart(context, element, question, 3, true,
                    StringCrypt.StringTable.get(362966));
            addChartImage(barChart, chartTable, chartWidth, Math.max(chartHeight,
                    ReportChartBuilder.measureLegendHeight(barChart)));
        }
        if (chartVerticalOn)
        {
            if (pieOn || chartOn)
                addSpacerRow(chartTable, 1, headerColor);
            chart = ReportChartBuilder.createCrossTabBarChart(context, element, question, 2, true,
                    StringCrypt.StringTable.get(362966));
            addChartImage(chart, chartTable, chartWidth, chartHeight);
        }
        if (tableOn)
        {
            if (pieOn || chartOn || chartVerticalOn)
                addSpacerRow(chartTable, 1, headerColor);
            chart = ReportChartBuilder.createCrossTabBarChart(context, element, question, 4, true,
                    StringCrypt.StringTable.get(362966));
            addChartImage(chart, chartTable, chartWidth, chartHeight);
        }
        section.add(chartTable);
    }

    /**
     * Builds the four-column frequency table: option, count and two percentages per row. Any
     * requested charts go above it. The caller must set currentMessage first, since it becomes the
     * first column header.
     */
    private void addSummaryTable(ReportContext context, ReportElement element, ReportQuestionBean question,
            ReportMessages messages, Section section, int questionIndex) throws CodedException
    {
        addChartTable(context, element, question, section, questionIndex);
        // Relative widths give the label 70% and each number column 10% of the full section width.
        PdfPTable table = new PdfPTable(new float[] {0.70f, 0.10f, 0.10f, 0.10f});
        table.setWidthPercentage(fullWidthPercent);
        PdfPCell cell = createTextCell(table, messages.getErrorText(), null, tableTitleFont);
        cell.setColspan(4);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        addSpacerRow(table, 4, Color.black);
        String[] columns = new String[] {currentMessage, messages.getCloseText(), messages.getLoadText(),
                messages.getEditText()};
        for (int i = 0; i < columns.length; i++)
        {
            cell = createTextCell(table, columns[i], null, boldBodyFont);
            cell.setBackgroundColor(headerColor);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table.addCell(cell);
        }
        addSpacerRow(table, 4, Color.black);
        String url, label, counter, relative, adjRelative;
        //table content
        long total = 0;
        int optionCount = question.getOptionCount();
        int[] abs = question.getAbsoluteFrequencyArray();
        double[] rel = question.getRelativeFrequencyArray();
        double[] adjRel = question.getAdjustedRelativeFrequencyArray();
        ReportOption[] options = question.getOptions();
        // The length checks are part of the loop condition. If any frequency or option array is
        // shorter than optionCount, the test fails on the first pass and the table gets no option
        // rows at all.
        for (int i = 0; (i < optionCount) && (abs.length >= optionCount) && (rel.length >= optionCount)
                && (adjRel.length >= optionCount) && (options.length >= optionCount); i++)
            if (abs[i] > 0 | element.getShowNonSelectedOptions())
            {
                total += abs[i];
                // prepare data per row
                label = options[i].getLabel();
                counter = abs[i] + emptyString;
                relative = formatNumber(rel[i], numericPrecision) + StringCrypt.StringTable.get(363439);
                adjRelative = formatNumber(adjRel[i], numericPrecision) + StringCrypt.StringTable.get(363439);
                String[] rowData = new String[] {label, counter, relative, adjRelative};
                url = options[i].getUrl();
                if (url != null)
                    url = DrilldownFactory.buildUrl(url, 2);
                String[] rowUrls = new String[] {url, null, null, null};
                // add row to table
                for (int j = 0; j < rowData.length; j++)
                    table.addCell(createTextCell(table, rowData[j], rowUrls[j], bodyFont));
            }
        // total
        if ((question.getDataType() != 3)
                || !question.getMultipleOn())
        {
            total = question.getTotalRespondentCountSurvey();
            long otherTotal = question.getTotalRespondentCountSurvey()
                    - question.getTotalRespondentCountQuestion();
            // The missing share is respondents who skipped the question over all survey
            // respondents. For example, 50 survey and 40 question respondents give 10 missing and
            // 10 * 100 / 50 = 20%.
            double otherRel = (otherTotal * 100.0) / question.getTotalRespondentCountSurvey();
            String[] otherData = new String[] {messages.getMissingText() + StringCrypt.StringTable.get(363547),
                    otherTotal + ReportPdfWriter.emptyString,
                    formatNumber(otherRel, numericPrecision) + StringCrypt.StringTable.get(363439),
                    StringCrypt.StringTable.get(363441)};
            for (int i = 0; i < otherData.length; i++)
                table.addCell(createTextCell(table, otherData[i], null, bodyFont));
        }
        addSpacerRow(table, 4, Color.black);
        String[] totalData = new String[] {messages.getPrintText() + StringCrypt.StringTable.get(363547),
                total + ReportPdfWriter.emptyString, StringCrypt.StringTable.get(363549),
                StringCrypt.StringTable.get(363549)};
        for (int j = 0; j < totalData.length; j++)
            table.addCell(createTextCell(table, totalData[j], null, boldBodyFont));
        addSpacerRow(table, 4, Color.black);
        // The closing line prints the question respondent count after the export label and
        // separator strings.
        String exportText = messages.getExportText() + StringCrypt.StringTable.get(363547)
                + StringCrypt.StringTable.get(363554) + question.getTotalRespondentCountQuestion();
        cell = createTextCell(table, exportText, null, boldBodyFont);
        cell.setColspan(6);
        table.addCell(cell);
        addTable(section, table, true, true);
    }

    /**
     * Builds the seven-column detail table: count, cumulative count, relative, cumulative
     * relative, adjusted and cumulative adjusted percentages per option. A six-column statistics
     * table is stacked under it. Charts come first, and currentMessage must already hold the first
     * column header.
     */
    private void addDetailTable(ReportContext context, ReportElement element, ReportQuestionBean question,
            ReportMessages messages, Section section, int questionIndex) throws CodedException
    {
        addChartTable(context, element, question, section, questionIndex);
        PdfPTable table = new PdfPTable(new float[] {0.4f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f});
        table.setWidthPercentage(fullWidthPercent);
        PdfPCell cell = createTextCell(table, messages.getErrorText(), null, tableTitleFont);
        cell.setColspan(7);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPaddingBottom(5);
        table.addCell(cell);
        addSpacerRow(table, 7, Color.black);
        String[] columns = new String[] {currentMessage, messages.getCloseText(), messages.getSaveText(),
                messages.getLoadText(), messages.getDeleteText(), messages.getEditText(),
                messages.getAddText()};
        for (int i = 0; i < columns.length; i++)
        {
            cell = createTextCell(table, columns[i], null, boldBodyFont);
            cell.setBackgroundColor(headerColor);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table.addCell(cell);
        }
        addSpacerRow(table, 7, Color.black);
        String url, label, counter, cumCounter, relative, cumRelative, adjRelative, cumAdjRelative;
        //table content
        long total = 0;
        int[] abs = question.getAbsoluteFrequencyArray();
        int[] cumAbs = question.getCumulativeAbsoluteFrequencyArray();
        double[] rel = question.getRelativeFrequencyArray();
        double[] cumRel = question.getCumulativeRelativeFrequencyArray();
        double[] adjRel = question.getAdjustedRelativeFrequencyArray();
        double[] cumAdjRel = question.getCumulativeAdjustedRelativeFrequencyArray();
        ReportOption[] options = question.getOptions();
        int optionCount = question.getOptionCount();
        // As in the summary table, all six arrays and the options must hold at least optionCount
        // entries, or no option rows are written.
        for (int i = 0; (i < optionCount) && (abs.length >= optionCount) && (cumAbs.length >= optionCount)
                && (rel.length >= optionCount) && (cumRel.length >= optionCount)
                && (adjRel.length >= optionCount) && (cumAdjRel.length >= optionCount)
                && (options.length >= optionCount); i++)
            if (abs[i] > 0 | element.getShowNonSelectedOptions())
            {
                total += abs[i];
                // prepare data per row
                label = options[i].getLabel();
                counter = abs[i] + emptyString;
                cumCounter = cumAbs[i] + emptyString;
                relative = formatNumber(rel[i], numericPrecision) + StringCrypt.StringTable.get(363439);
                cumRelative = formatNumber(cumRel[i], numericPrecision) + StringCrypt.StringTable.get(363439);
                adjRelative = formatNumber(adjRel[i], numericPrecision) + StringCrypt.StringTable.get(363439);
                cumAdjRelative = formatNumber(cumAdjRel[i], numericPrecision) + StringCrypt.StringTable.get(363439);
                String[] rowData = new String[] {label, counter, cumCounter, relative, cumRelative,
                        adjRelative, cumAdjRelative};
                url = options[i].getUrl();
                if (url != null)
                    url = DrilldownFactory.buildUrl(url, 2);
                String[] rowUrls = new String[] {url, null, null, null, null, null, null};
                // add row to table
                for (int j = 0; j < rowData.length; j++)
                    table.addCell(createTextCell(table, rowData[j], rowUrls[j], bodyFont));
            }
        // total
        if ((question.getDataType() != 3)
                || !question.getMultipleOn())
        {
            // The missing row puts the survey respondent count in the cumulative-count column. The
            // remaining cells use fixed filler strings, since cumulative and adjusted values do
            // not apply to missing answers.
            total = question.getTotalRespondentCountSurvey();
            long otherTotal = question.getTotalRespondentCountSurvey()
                    - question.getTotalRespondentCountQuestion();
            double otherRel = (otherTotal * 100.0) / question.getTotalRespondentCountSurvey();
            String[] otherData = new String[] {messages.getMissingText() + StringCrypt.StringTable.get(363547),
                    otherTotal + ReportPdfWriter.emptyString,
                    question.getTotalRespondentCountSurvey() + ReportPdfWriter.emptyString,
                    formatNumber(otherRel, numericPrecision) + StringCrypt.StringTable.get(363439),
                    StringCrypt.StringTable.get(363549), StringCrypt.StringTable.get(363441),
                    StringCrypt.StringTable.get(363441)};
            for (int j = 0; j < otherData.length; j++)
                table.addCell(createTextCell(table, otherData[j], null, bodyFont));
        }
        // print total
        addSpacerRow(table, 7, Color.black);
        String[] totalData = new String[] {messages.getPrintText() + StringCrypt.StringTable.get(363547),
                total + ReportPdfWriter.emptyString, StringCrypt.StringTable.get(363441),
                StringCrypt.StringTable.get(363549), StringCrypt.StringTable.get(363441),
                StringCrypt.StringTable.get(363549), StringCrypt.StringTable.get(363441)};
        for (int j = 0; j < totalData.length; j++)
            table.addCell(createTextCell(table, totalData[j], null, boldBodyFont));
        // table with statistics summary
        addSpacerRow(table, 7, Color.black);
        // Six equal relative widths hold three label/value pairs per row. The twelve cells below
        // fill two rows: average, minimum and variance, then median, maximum and standard
        // deviation.
        PdfPTable statsTable = new PdfPTable(new float[] {0.16f, 0.16f, 0.16f, 0.16f, 0.16f, 0.16f});
        statsTable.setWidthPercentage(fullWidthPercent);
        statsTable.addCell(createHeaderCell(statsTable,
                messages.getStartText() + StringCrypt.StringTable.get(363547), boldBodyFont));
        statsTable.addCell(
                createHeaderCell(statsTable, formatDoubleObject(question.getAverage(), numericPrecision),
                        bodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                messages.getNextText() + StringCrypt.StringTable.get(363547), boldBodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                formatDoubleObject(question.getMin(), numericPrecision), bodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                messages.getFirstText() + StringCrypt.StringTable.get(363547), boldBodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                formatDoubleObject(question.getVariance(), numericPrecision), bodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                messages.getEndText() + StringCrypt.StringTable.get(363547), boldBodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                formatDoubleObject(question.getMedian(), numericPrecision), bodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                messages.getPrevText() + StringCrypt.StringTable.get(363547), boldBodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                formatDoubleObject(question.getMax(), numericPrecision), bodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                messages.getLastText() + StringCrypt.StringTable.get(363547), boldBodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                formatDoubleObject(question.getStdDeviation(), numericPrecision), bodyFont));
        addSpacerRow(statsTable, 6, Color.black);
        // export text
        String exportText = messages.getExportText() + StringCrypt.StringTable.get(363547)
                + StringCrypt.StringTable.get(363554) + question.getTotalRespondentCountQuestion();
        cell = createTextCell(table, exportText, null, boldBodyFont);
        cell.setColspan(6);
        statsTable.addCell(cell);
        // Both tables go into one single-column wrapper as borderless cells, so the frequency rows
        // and their statistics are laid out as one unit. addTable then wraps the result once more.
        PdfPTable tempTable = new PdfPTable(1);
        tempTable.setWidthPercentage(fullWidthPercent);
        // Combine main table with stats table.
        PdfPCell pdfTable1 = new PdfPCell(table);
        PdfPCell pdfTable2 = new PdfPCell(statsTable);
        // disable borders
        pdfTable1.setBorder(0);
        pdfTable2.setBorder(0);
        // combine tables into table
        tempTable.addCell(pdfTable1);
        tempTable.addCell(pdfTable2);
        addTable(section, tempTable, true, true);
    }

    /**
     * Used when detailed statistics are off or unavailable. It writes two rows of label/value
     * pairs (average and minimum, then maximum and question respondent count) with no charts and
     * no option rows.
     */
    private void addBasicStatsTable(ReportContext context, ReportElement element, ReportQuestionBean question,
            ReportMessages messages, Section section, int questionIndex) throws CodedException
    {
        PdfPTable statsTable = new PdfPTable(new float[] {0.25f, 0.25f, 0.25f, 0.25f});
        statsTable.setWidthPercentage(fullWidthPercent);
        addSpacerRow(statsTable, 4, Color.black);
        statsTable.addCell(createHeaderCell(statsTable,
                messages.getStartText() + StringCrypt.StringTable.get(363547), boldBodyFont));
        statsTable.addCell(
                createHeaderCell(statsTable, formatDoubleObject(question.getAverage(), numericPrecision),
                        bodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                messages.getNextText() + StringCrypt.StringTable.get(363547), boldBodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                formatDoubleObject(question.getMin(), numericPrecision), bodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                messages.getPrevText() + StringCrypt.StringTable.get(363547), boldBodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                formatDoubleObject(question.getMax(), numericPrecision), bodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                messages.getExportText() + StringCrypt.StringTable.get(363547), boldBodyFont));
        statsTable.addCell(createHeaderCell(statsTable,
                question.getTotalRespondentCountQuestion() + ReportPdfWriter.emptyString, bodyFont));
        addSpacerRow(statsTable, 4, Color.black);
        addTable(section, statsTable, true, true);
    }

    /**
     * Three-column count table of option label, count and relative percentage, with charts above.
     * Its total row shows the survey respondent count with a fixed filler in the percentage
     * column. currentMessage must be set first.
     */
    private void addCountTable(ReportContext context, ReportElement element, ReportQuestionBean question,
            ReportMessages messages, Section section, int questionIndex) throws CodedException
    {
        addChartTable(context, element, question, section, questionIndex);
        int optionCount = question.getOptionCount();
        PdfPTable table = new PdfPTable(new float[] {0.8f, 0.1f, 0.1f});
        table.setWidthPercentage(fullWidthPercent);
        PdfPCell cell = createHeaderCell(table, messages.getErrorText(), tableTitleFont);
        cell.setColspan(4);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        addSpacerRow(table, 3, Color.black);
        String[] columnNames = new String[] {currentMessage, messages.getCloseText(), messages.getLoadText()};
        for (int i = 0; i < columnNames.length; i++)
        {
            cell = createHeaderCell(table, columnNames[i], boldBodyFont);
            cell.setBackgroundColor(headerColor);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table.addCell(cell);
        }
        addSpacerRow(table, 3, Color.black);
        int[] abs = question.getAbsoluteFrequencyArray();
        double[] rel = question.getRelativeFrequencyArray();
        ReportOption[] options = question.getOptions();
        // The loop only runs while the count, relative and option arrays cover optionCount.
        // Shorter arrays leave the table with headers and totals only.
        for (int i = 0; (i < optionCount) && (abs.length >= optionCount) && (rel.length >= optionCount)
                && (options.length >= optionCount); i++)
            if (abs[i] > 0 | element.getShowNonSelectedOptions())
            {
                String url = options[i].getUrl();
                if (url != null)
                    url = DrilldownFactory.buildUrl(url, 2);
                table.addCell(createTextCell(table, options[i].getLabel(), url, boldBodyFont));
                table.addCell(createHeaderCell(table, abs[i] + ReportPdfWriter.emptyString, bodyFont));
                table.addCell(createHeaderCell(table,
                        formatNumber(rel[i], numericPrecision) + StringCrypt.StringTable.get(363439),
                        bodyFont));
            }
        addSpacerRow(table, 3, Color.black);
        table.addCell(createHeaderCell(table,
                messages.getPrintText() + StringCrypt.StringTable.get(363547), boldBodyFont));
        table.addCell(createHeaderCell(table,
                question.getTotalRespondentCountSurvey() + ReportPdfWriter.emptyString, boldBodyFont));
        table.addCell(createHeaderCell(table, StringCrypt.StringTable.get(363549), boldBodyFont));
        addSpacerRow(table, 3, Color.black);
        addTable(section, table, true, true);
    }

    /**
     * Adds a numbered-off subsection titled with the group's cleaned title. It holds the group's
     * cross tab only when the group has a cross-tab bean with data, so a bare title section can
     * result.
     */
    private void addMatrixGroupSection(ReportContext context, ReportElement element,
            ReportMatrixGroupBean group, ReportMessages messages, Section section) throws CodedException
    {
        ReportCrossTabBean xtBean = group.getMatrixTableBean();
        // title
        Paragraph temp = new Paragraph(Utilities.cleanText(group.getElementTitle()), sectionFont);
        temp.setSpacingBefore(dataTypeSpacing);
        Section groupSection = section.addSection(temp);
        groupSection.setNumberDepth(0);
        // data
        if (xtBean != null)
            if (xtBean.getCrossTabArray() != null)
                addCrossTabChart(context, element, xtBean, messages, groupSection, group.getDataType());
    }

    /**
     * Each rating bean of a matrix group becomes its own subsection, titled with both element
     * titles joined by a separator string. Rating beans are rendered with addDetailTable, which
     * keeps whatever currentMessage the previous table left.
     */
    private void addRatingSections(ReportContext context, ReportElement element,
            ReportMatrixGroupBean question, ReportMessages messages, Section section, int questionIndex)
            throws CodedException
    {
        ArrayList ratings = question.getRatingBeans();
        if (ratings != null)
            for (int rn1 = 0; rn1 < ratings.size(); rn1++)
            {
                ReportRatingBean rating = (ReportRatingBean) ratings.get(rn1);
                // title
                String title = Utilities.cleanText(rating.getElementTitle() + StringCrypt.StringTable.get(363437)
                        + rating.getElementTitle2());
                Paragraph temp = new Paragraph(title, sectionFont);
                temp.setSpacingBefore(dataTypeSpacing);
                Section groupSection = section.addSection(temp);
                groupSection.setNumberDepth(0);
                // A rating with no respondents gets only the no-data note in its subsection.
                if (rating.getTotalRespondentCountQuestion() == 0)
                    this.addNoDataNote(messages, groupSection);
                else
                    // data
                    addDetailTable(context, element, rating, messages, groupSection, questionIndex);
            }
    }

    /**
     * Walks the matrix's cell beans column by column, so all rows of column 0 are reported before
     * column 1. Each non-null cell gets a titled subsection. The column count is read from row 0,
     * so every row must be at least that long.
     */
    private void addMatrixCells(ReportContext context, ReportElement element, ReportMatrixBean mxBean,
            ReportMessages messages, Section section, int questionIndex) throws CodedException
    {
        ReportBean[][] cellTypesArray = mxBean.getCellReportBeans();
        int rows = cellTypesArray.length;
        int cols = 0;
        if (rows > 0)
            cols = cellTypesArray[0].length;
        if ((rows > 0) && (cols > 0))
            // iterate columns first
            for (int col = 0; col < cols; col++)
                // iterate rows second
                for (int row = 0; row < rows; row++)
                    if (cellTypesArray[row][col] != null)
                    {
                        ReportBean dataBean = cellTypesArray[row][col];
                        String title = Utilities.cleanText(dataBean.getElementTitle());
                        Paragraph temp = new Paragraph(title, sectionFont);
                        temp.setSpacingBefore(dataTypeSpacing);
                        Section cellSection;
                        // Type-5 cells are text beans and appear only when report type 6 is on. An
                        // empty text list shows the no-data note in place of a table.
                        if (dataBean.getDataType() == 5)
                        {
                            if (element.getReportType(6))
                            {
                                cellSection = section.addSection(temp);
                                cellSection.setNumberDepth(0);
                                ReportTextBean essay = (ReportTextBean) dataBean;
                                if (essay.getTextArray().size() == 0)
                                    this.addNoDataNote(messages, cellSection);
                                else
                                    addTextList(essay, messages, cellSection, questionIndex);
                            }
                        }
                        else
                        {
                            cellSection = section.addSection(temp);
                            cellSection.setNumberDepth(0);
                            ReportQuestionBean bean = (ReportQuestionBean) dataBean;
                            if (bean.getTotalRespondentCountQuestion() == 0)
                                this.addNoDataNote(messages, cellSection);
                            else
                                switch (dataBean.getDataType())
                                {
                                    case 2:
                                        this.currentMessage = messages.getSuccessText();
                                        if (element.isStatisticalDetailsOn())
                                            this.addDetailTable(context, element, bean, messages,
                                                    cellSection, questionIndex);
                                        else
                                            this.addSummaryTable(context, element, bean, messages,
                                                    cellSection, questionIndex);
                                        break;
                                    case 3:
                                        this.currentMessage = messages.getEmptyText();
                                        this.addCountTable(context, element, bean, messages, cellSection,
                                                questionIndex);
                                        break;
                                    case 6:
                                    case 7:
                                        this.currentMessage = messages.getInfoText();
                                        // Types 6 and 7 need options for a detail table. Otherwise
                                        // they get the basic statistics table, and unlike the
                                        // question path this needs no summary flag.
                                        if (element.isStatisticalDetailsOn() && (bean.getOptionCount() > 0))
                                            this.addDetailTable(context, element, bean, messages, cellSection,
                                                    questionIndex);
                                        else
                                            this.addBasicStatsTable(context, element, bean, messages,
                                                    cellSection, questionIndex);
                                        break;
                                }
                        }
                    }
    }

    /**
     * Explains the figures in cross-tab cells. The title row comes first, then one line for each
     * of report types 13 to 17 that is on, in the same order formatCountCell appends values. The
     * width matches the cross-tab table it follows, so both line up.
     */
    private void addLegendTable(ReportMessages messages, ReportElement element, Section section,
            float tableWidth, int questionIndex)
    {
        PdfPTable legendTable = new PdfPTable(1);
        legendTable.setWidthPercentage(tableWidth);
        legendTable.setHorizontalAlignment(Element.ALIGN_CENTER);
        //title
        legendTable.addCell(createLegendTitleCell(legendTable,
                StringCrypt.StringTable.get(363545) + messages.getHintText()));
        //explanation
        if (element.getReportType(13))
            legendTable.addCell(createLegendCell(legendTable, messages.getCloseText()));
        if (element.getReportType(14))
            legendTable.addCell(createLegendCell(legendTable, messages.getResetText()));
        if (element.getReportType(15))
            legendTable.addCell(createLegendCell(legendTable, messages.getApplyText()));
        if (element.getReportType(16))
            legendTable.addCell(createLegendCell(legendTable, messages.getLoadText()));
        if (element.getReportType(17))
            legendTable.addCell(createLegendCell(legendTable, messages.getEditText()));
        addTable(section, legendTable, false, false);
    }

    /**
     * Splits the cross tab into tables of up to nine data columns plus a row-header column. For
     * example, 20 columns plus the total give cols = 21: two tables of nine, then one of three at
     * (3 + 1) / 10 * 100 = 40% width. The legend follows only a final partial table, so when cols
     * divides evenly by nine no legend is written.
     */
    private void addCrossTabChart(ReportContext context, ReportElement element,
            ReportCrossTabBean question, ReportMessages messages, Section section, int questionIndex)
            throws CodedException
    {
        addCrossTabTable(context, element, question, section);
        // One column is added for the total column. Its header is the print label, and its cells
        // are shaded.
        int cols = question.getCrossTabColumnCount() + 1;
        int rows = question.getCrossTabRowCount();
        int tables = cols / ReportPdfWriter.columnsPerTable;
        int lastColsCount = cols % ReportPdfWriter.columnsPerTable;
        if (lastColsCount > 0)
            tables += 1;
        int currentCol = 0;
        for (int i = 0; i < tables; i++)
        {
            int colsThisTable = ReportPdfWriter.columnsPerTable;
            boolean isLastPage = (i == tables - 1) && (lastColsCount > 0);
            //modify number of columns if this is the last page
            if (isLastPage)
                colsThisTable = lastColsCount;
            //calculate width percentage
            float fullWidth = ReportPdfWriter.fullWidthPercent;
            // Width grows by 10% per column including the row-header column, so a full table of
            // nine data columns is exactly 100%.
            float widthPercent = ((colsThisTable + 1f) / 10f)
                    * ReportPdfWriter.fullWidthPercent;
            // create table
            PdfPTable thisReportTable = new PdfPTable(colsThisTable + 1);
            thisReportTable.setWidthPercentage(widthPercent);
            // top left column is empty
            PdfPCell headerCell = this.createStatHeaderCell(thisReportTable, "");
            // The empty corner cell sets the header row's height to 40 points for the column
            // names.
            headerCell.setFixedHeight(imageHeight);
            thisReportTable.addCell(headerCell);
            // top row with column names
            for (int col = currentCol; col < (currentCol + colsThisTable); col++)
                if (col < (cols - 1))
                    thisReportTable.addCell(createStatHeaderCell(thisReportTable,
                            question.getColumnNames()[col].getListItemName()));
                else
                    thisReportTable.addCell(createStatHeaderCell(thisReportTable, messages.getPrintText()));
            // add row headers and cell contents one by one
            for (int row = 0; row <= rows; row++)
            {
                String stringRowName = ReportPdfWriter.emptyString;
                if (row < rows)
                    stringRowName = question.getRowNames()[row].getListItemName();
                else if (row == rows)
                    stringRowName = messages.getPrintText();
                thisReportTable.addCell(createStatHeaderCell(thisReportTable, stringRowName));
                for (int col = currentCol; col < (currentCol + colsThisTable); col++)
                {
                    // The cross-tab array is indexed [column][row] and must hold cols by rows + 1
                    // entries. Null entries render as empty cells.
                    String currentContents = formatCountCell(
                            question.getCrossTabArray()[col][row], element, row, col, rows, cols);
                    if ((row == rows) || (col == (cols - 1)))
                        thisReportTable
                                .addCell(createShadedValueCell(thisReportTable, currentContents));
                    else
                        thisReportTable.addCell(createValueCell(thisReportTable, currentContents));
                }
            }
            // Cross-tab tables are added unlocked with spacing before, so a long one may break
            // across pages.
            addTable(section, thisReportTable, true, false);
            // Advances the starting column so the next table continues where this one stopped.
            currentCol += colsThisTable;
            if (isLastPage)
                this.addLegendTable(messages, element, section, widthPercent, questionIndex);
        }
    }

    /**
     * Appends the question's free-text answers as a list when a free-text bean exists, with no
     * no-data note when it is absent.
     */
    private void addFreeTextSection(ReportQuestionData data, ReportMessages messages, Section section,
            int questionIndex) throws CodedException
    {
        ReportTextBean text = data.getFreeTextBean();
        if (text != null)
            addTextList(text, messages, section, questionIndex);
    }

    /**
     * Adds the "other" free-text answers of a multiple-choice bean when present, with no no-data
     * note when it is absent.
     */
    private void addOtherSection(ReportMultipleBean multiple, ReportMessages messages, Section section,
            int questionIndex) throws CodedException
    {
        ReportTextBean text = multiple.getMultipleOtherBean();
        if (text != null)
            addTextList(text, messages, section, questionIndex);
    }

    /**
     * Renders the question's extra cell beans, each in its own titled subsection. Type 3 is
     * treated as text, shown only under report type 7, and types 1, 2, 4 and 5 get tables. These
     * type numbers differ from the ones used for matrix cells.
     */
    private void addCellReportSections(ReportContext context, ReportElement element, ReportQuestionData data,
            ReportMessages messages, Section section, int questionIndex) throws CodedException
    {
        ReportBean[] cellTypesArray = data.getEssayBeans();
        for (int nm = 0; nm < cellTypesArray.length; nm++)
            if (cellTypesArray[nm] != null)
            {
                ReportBean dataBean = cellTypesArray[nm];
                // Unlike the matrix path, the title is used without cleaning.
                Paragraph temp = new Paragraph(dataBean.getElementTitle(), sectionFont);
                temp.setSpacingBefore(dataTypeSpacing);
                int dataType = dataBean.getDataType();
                Section cellSection;
                if (dataType == 3)
                {
                    if (element.getReportType(7))
                    {
                        cellSection = section.addSection(temp);
                        cellSection.setNumberDepth(0);
                        ReportTextBean essay = (ReportTextBean) dataBean;
                        if (essay.getTextArray().size() == 0)
                            this.addNoDataNote(messages, cellSection);
                        else
                            addTextList(essay, messages, cellSection, questionIndex);
                    }
                }
                else
                {
                    cellSection = section.addSection(temp);
                    cellSection.setNumberDepth(0);
                    ReportQuestionBean bean = (ReportQuestionBean) dataBean;
                    if (bean.getTotalRespondentCountQuestion() == 0)
                        this.addNoDataNote(messages, cellSection);
                    else
                        switch (dataType)
                        {
                            case 1:
                                this.currentMessage = messages.getSuccessText();
                                if (element.isStatisticalDetailsOn())
                                    this.addDetailTable(context, element, bean, messages, cellSection,
                                            questionIndex);
                                else
                                    this.addSummaryTable(context, element, bean, messages, cellSection,
                                            questionIndex);
                                break;
                            case 2:
                                this.currentMessage = messages.getEmptyText();
                                this.addCountTable(context, element, bean, messages, cellSection,
                                        questionIndex);
                                break;
                            case 4:
                            case 5:
                                this.currentMessage = messages.getInfoText();
                                if (element.isStatisticalDetailsOn() && (bean.getOptionCount() > 0))
                                    this.addDetailTable(context, element, bean, messages, cellSection,
                                            questionIndex);
                                else
                                    this.addBasicStatsTable(context, element, bean, messages, cellSection,
                                            questionIndex);
                                break;
                        }
                }
            }
    }

    /**
     * Writes a bordered list under a bold header: a black rule below the header, light grey rules
     * between entries and a black rule at the end. The URL list is read at the same index as the
     * text list, so it must have at least as many items. An empty text list adds nothing.
     */
    private void addTextList(ReportTextBean textBean, ReportMessages messages, Section section,
            int questionIndex) throws CodedException
    {
        ArrayList texts = textBean.getTextArray();
        ArrayList urls = textBean.getUrlArray();
        if (texts.size() > 0)
        {
            PdfPTable essayTable = new PdfPTable(1);
            essayTable.setWidthPercentage(ReportPdfWriter.listWidthPercent);
            essayTable.setSpacingBefore(ReportPdfWriter.elementTitleSpacing);
            essayTable.addCell(createLinkCell(essayTable, messages.getMoreText(), null, boldBodyFont));
            addSpacerRow(essayTable, 1, Color.black);
            for (int i = 0; i < texts.size(); i++)
            {
                essayTable.addCell(createLinkCell(essayTable,
                        ((ListItem) texts.get(i)).getListItemName(),
                        ((ListItem) urls.get(i)).getListItemName(), bodyFont));
                if (i < (texts.size() - 1))
                    addSpacerRow(essayTable, 1, new Color(192, 192, 192));
            }
            addSpacerRow(essayTable, 1, Color.black);
            section.add(essayTable);
        }
    }

    /**
     * For each plugin report type named on the element, looks up the plugin and asks it for the
     * question's report content. Each content string goes into its own one-cell table with no URL.
     * Names that find no plugin are skipped.
     */
    private void addPluginReports(ReportContext context, ReportElement element, Chapter chapter,
            int questionIndex)
    {
        StringList reportPlugins = element.getPluginReportTypes();
        if ((reportPlugins != null) && (reportPlugins.size() > 0))
        {
            String content;
            ArrayList plugins = new ArrayList();
            for (int i = 0; i < reportPlugins.size(); i++)
            {
                com.bridalix.survey.plugin.interfaces.IReportElement plugin = (IReportElement) PluginLoader
                        .findPlugin(reportPlugins.get(i));
                if (plugin != null)
                {
                    // The question index passed here is the position of the question within the
                    // element.
                    content = plugin.getQuestionReportHTML(context.getSurveyId(), questionIndex,
                            context.getReportId());
                    PdfPTable pluginTable = new PdfPTable(1);
                    pluginTable.setWidthPercentage(ReportPdfWriter.listWidthPercent);
                    pluginTable.setSpacingBefore(ReportPdfWriter.elementTitleSpacing);
                    pluginTable.addCell(createLinkCell(pluginTable, content, null, bodyFont));
                    chapter.add(pluginTable);
                }
            }
        }
    }

    /**
     * Adds the italic no-data line, a fixed prefix plus the note label, 15 points below the
     * previous content.
     */
    private void addNoDataNote(ReportMessages messages, Section section)
    {
        Paragraph temp = new Paragraph(
                StringCrypt.StringTable.get(363540) + messages.getNoteLabel(), noteFont);
        temp.setSpacingBefore(ReportPdfWriter.elementTitleSpacing);
        section.add(temp);
    }

    /**
     * Draws a horizontal rule as a 0.5-point-high cell with only a 1-point bottom border.
     * numColumns should equal the table's column count so the rule fills exactly one row.
     */
    private void addSpacerRow(PdfPTable table, int numColumns, Color lineColor)
    {
        PdfPCell spacer = new PdfPCell();
        spacer.setColspan(numColumns);
        spacer.setFixedHeight(ReportPdfWriter.headingHeight);
        spacer.setBorderColor(lineColor);
        spacer.setBorderWidthLeft(0);
        spacer.setBorderWidthRight(0);
        spacer.setBorderWidthTop(0);
        spacer.setBorderWidthBottom(1);
        table.addCell(spacer);
    }

    /**
     * Sets the chapter or section title to a bold heading chunk plus an optional body-font text
     * chunk. A null text leaves only the heading with its trailing separator string.
     */
    private void addTitle(String title, String text, Section chapter)
    {
        Paragraph questionTitleText = new Paragraph();
        questionTitleText
                .add(new Chunk(title + StringCrypt.StringTable.get(363437), this.headingFont));
        if (text != null)
            questionTitleText.add(new Chunk(text, this.bodyFont));
        chapter.setTitle(questionTitleText);
        questionTitleText.setSpacingBefore(50);
    }

    /**
     * Renders the chart as an AWT image at the given width, with height capped at 1140, then
     * scales it to 65.5% and adds it as a centred, borderless cell with 10 points of padding above
     * and below. An IOException becomes a CodedException, while a DocumentException leaves the
     * table without this image row.
     */
    private void addChartImage(Chart myChart, PdfPTable localTable, int width, int height)
            throws CodedException
    {
        try
        {
            java.awt.Image data = myChart.getImage(width, Math.min(height, ReportPdfWriter.maxChartWidth));
            Image chartImage = Image.getInstance(data, null);
            chartImage.scalePercent(ReportPdfWriter.chartScalePercent);
            PdfPCell pdfImage = new PdfPCell(chartImage, false);
            pdfImage.setPaddingTop(ReportPdfWriter.elementAttributeSpacing / 2);
            pdfImage.setPaddingBottom(ReportPdfWriter.elementAttributeSpacing / 2);
            pdfImage.setBorderWidth(0);
            pdfImage.setHorizontalAlignment(Element.ALIGN_CENTER);
            localTable.addCell(pdfImage);
        }
        catch (DocumentException de)
        {}
        catch (IOException ioe)
        {
            CodedException ce = new CodedException(
                    StringCrypt.StringTable.get(363443) + ioe.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(363506));
            throw ce;
        }
    }

    /**
     * When lockTable is set, the table is wrapped as the single borderless cell of a full-width
     * one-column table with 15 points before it, so it is placed as one cell. Otherwise the table
     * is added directly, and when spacing is requested it gets 15 points before and may split
     * across pages.
     */
    private void addTable(Section section, PdfPTable table, boolean addSpaceBefore, boolean lockTable)
    {
        if (lockTable)
        {
            PdfPTable lock = new PdfPTable(1);
            lock.setWidthPercentage(ReportPdfWriter.fullWidthPercent);
            if (addSpaceBefore)
                lock.setSpacingBefore(15);
            PdfPCell temp = new PdfPCell(table);
            temp.setBorder(0);
            lock.addCell(temp);
            section.add(lock);
        }
        else
        {
            if (addSpaceBefore)
            {
                table.setSpacingBefore(ReportPdfWriter.elementTitleSpacing);
                table.setKeepTogether(false);
            }
            section.add(table);
        }
    }

    private PdfPCell createHeaderCell(PdfPTable table, String text, Font f)
    {
        return createTextCell(table, text, null, f);
    }

    /**
     * Wraps the text in an Anchor so a non-null URL makes the cell a clickable link. The cell is
     * borderless with 3 points of bottom padding, and the table argument is not used to build it.
     */
    private PdfPCell createTextCell(PdfPTable table, String text, String url, Font f)
    {
        Anchor link = new Anchor(text, f);
        if (url != null)
            link.setReference(url);
        Paragraph temp = new Paragraph();
        temp.setFont(f);
        temp.add(link);
        PdfPCell dataCell = new PdfPCell(temp);
        dataCell.setBorder(0);
        dataCell.setPaddingBottom(ReportPdfWriter.essayBeansSpacing);
        return dataCell;
    }

    /**
     * Centred small bold text on the grey header fill. Used for cross-tab corner, column and row
     * headers.
     */
    private PdfPCell createStatHeaderCell(PdfPTable table, String text)
    {
        PdfPCell dataCell = new PdfPCell(new Paragraph(text, this.smallBoldFont));
        dataCell.setBackgroundColor(headerColor);
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        dataCell.setPaddingBottom(ReportPdfWriter.essayBeansSpacing);
        return dataCell;
    }

    private PdfPCell createValueCell(PdfPTable table, String text)
    {
        PdfPCell dataCell = new PdfPCell(new Paragraph(text, this.smallFont));
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        dataCell.setPaddingBottom(ReportPdfWriter.essayBeansSpacing);
        return dataCell;
    }

    private PdfPCell createShadedValueCell(PdfPTable table, String text)
    {
        PdfPCell dataCell = new PdfPCell(new Paragraph(text, this.smallFont));
        dataCell.setBackgroundColor(cellColor);
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        dataCell.setPaddingBottom(ReportPdfWriter.essayBeansSpacing);
        return dataCell;
    }

    private PdfPCell createLegendCell(PdfPTable table, String text)
    {
        PdfPCell legendCell = new PdfPCell(new Paragraph(text, this.tinyFont));
        legendCell.setBorder(0);
        return legendCell;
    }

    private PdfPCell createLegendTitleCell(PdfPTable table, String text)
    {
        PdfPCell legendCell = new PdfPCell(new Paragraph(text, this.tinyBoldFont));
        legendCell.setBorder(0);
        return legendCell;
    }

    /**
     * Same as createTextCell, but with 3 points of padding above as well as below and no
     * paragraph-level font. Used for list entries and plugin content.
     */
    private PdfPCell createLinkCell(PdfPTable table, String text, String url, Font f)
    {
        Anchor link = new Anchor(text, f);
        if (url != null)
            link.setReference(url);
        Paragraph temp = new Paragraph();
        temp.add(link);
        PdfPCell dataCell = new PdfPCell(temp);
        dataCell.setBorder(0);
        dataCell.setPaddingBottom(ReportPdfWriter.essayBeansSpacing);
        dataCell.setPaddingTop(ReportPdfWriter.essayBeansSpacing);
        return dataCell;
    }

    /**
     * Builds a cross-tab cell's text from the report types that are on: 13 for the count, then 14
     * to 17 for four ratios, each after a separator. At the call site, rows receives the current
     * row, col the column, rowIndex the row count and colIndex the column count. With that
     * mapping, type 14 adds the ratio for every column the loop reaches, and type 15 puts a fixed
     * string in the totals row in place of the second ratio.
     */
    private String formatCountCell(ReportCountBean cell, ReportElement element, int rows, int col,
            int rowIndex, int colIndex)
    {
        String cellData = ReportPdfWriter.emptyString;
        if (cell == null)
            return cellData;
        if (element.getReportType(13))
            cellData += cell.getCount();
        if (element.getReportType(14))
            if (col < colIndex)
                cellData += StringCrypt.StringTable.get(363437)
                        + formatNumber(cell.getRatio(), numericPrecision) + StringCrypt.StringTable.get(363439);
            else if (col == colIndex)
                cellData += StringCrypt.StringTable.get(363437) + StringCrypt.StringTable.get(363441);
        if (element.getReportType(15))
            if (rows < rowIndex)
                cellData += StringCrypt.StringTable.get(363437)
                        + formatNumber(cell.getRatio2(), numericPrecision) + StringCrypt.StringTable.get(363439);
            else if (rows == rowIndex)
                cellData += StringCrypt.StringTable.get(363437) + StringCrypt.StringTable.get(363441);
        if (element.getReportType(16))
            cellData += StringCrypt.StringTable.get(363437)
                    + formatNumber(cell.getRatio3(), numericPrecision) + StringCrypt.StringTable.get(363439);
        if (element.getReportType(17))
            cellData += StringCrypt.StringTable.get(363437)
                    + formatNumber(cell.getRatio4(), numericPrecision) + StringCrypt.StringTable.get(363439);
        return cellData;
    }

    /**
     * Sets the shared formatter's maximum fraction digits and formats the value with the locale's
     * separators. With precision 2 and an English locale, 12.3456 prints as 12.35 and 5.0 as 5.
     */
    public String formatNumber(double number, int precision)
    {
        numberFormat.setMaximumFractionDigits(precision);
        return numberFormat.format(number);
    }

    /**
     * Same as formatNumber for a boxed value. The Double must be non-null, since doubleValue() is
     * called on it.
     */
    public String formatDoubleObject(Double number, int precision)
    {
        numberFormat.setMaximumFractionDigits(precision);
        return numberFormat.format(number.doubleValue());
    }
}
