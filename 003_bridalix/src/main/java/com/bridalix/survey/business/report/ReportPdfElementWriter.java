/*
 * Turns a report's element list into iText PDF content. writeElements walks each element, writes
 * its heading, then builds one unnumbered Chapter per question (or one for a cross tab). It picks
 * a table writer from the data bean's type code and adds the finished chapter to the Document,
 * with essays, free text and plugin HTML after each question's tables. The table writers share
 * helpers that build borderless cells, thin border rows and chart images. They also read mutable
 * fields set by the dispatcher (numericPrecision, currentItemsLabel and the locale NumberFormat),
 * so one instance should write one report at a time.
 */
package com.bridalix.survey.business.report;

import com.lowagie.text.Anchor;
import com.lowagie.text.BadElementException;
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
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IReportElement;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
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

import org.apache.commons.lang3.ArrayUtils;

public class ReportPdfElementWriter {

   //The logger
   protected static Logger log = Logger.getLogger("com.bridalix.survey.business.report.ReportPdfElementWriter");
   //Fonts we use in the report
   private Font headingFont = new Font(Font.HELVETICA, 15, Font.BOLD); //info of the element
   private Font descriptionFont = new Font(Font.HELVETICA, 10, Font.ITALIC); //info of the element
   private Font questionTitleFont = new Font(Font.HELVETICA, 14, Font.BOLD);
   private Font sectionFont = new Font(Font.HELVETICA, 12, Font.BOLD);
   private Font tableHeaderFont = new Font(Font.HELVETICA, 11, Font.BOLD);
   private Font questionTextFont = new Font(Font.HELVETICA, 10, Font.BOLD);

   /**
    * These defaults use the built-in Helvetica. When the font property is set, the constructor
    * replaces every font field with one of the same size and style built on an embedded font, so a
    * new font field needs a matching line there or it keeps Helvetica while the others change.
    */
   private Font bodyFont = new Font(Font.HELVETICA, 9, Font.NORMAL);
   private Font boldBodyFont = new Font(Font.HELVETICA, 9, Font.BOLD);
   private Font smallFont = new Font(Font.HELVETICA, 8, Font.NORMAL);
   private Font smallBoldFont = new Font(Font.HELVETICA, 8, Font.BOLD);
   private Font tinyFont = new Font(Font.HELVETICA, 7, Font.NORMAL);
   private Font tinyBoldFont = new Font(Font.HELVETICA, 7, Font.BOLD);
   private Font noDataFont = new Font(Font.HELVETICA, 8, Font.ITALIC);

   /**
    * Shared fills and rule colours: lightGrayColor backs column headers and separates stacked
    * charts, paleGrayColor backs sum rows and cross-tab sum cells, and grayColor draws the rules
    * between data, sum and statistics rows.
    */
   private static final Color grayColor = new Color(128, 128, 128);
   private static final Color lightGrayColor = new Color(184, 184, 184);
   private static final Color paleGrayColor = new Color(224, 224, 224);

   /**
    * Pieces concatenated into cell text; for example hundredString + percentString gives the
    * literal 100% shown in sum rows, and texts.getSum() + colonString gives the row label.
    */
   static final String dashString = "-";
   static final String colonString = ":";
   static final String percentString = "%";
   static final String newlineString = "\n";
   static final String spaceString = " ";
   static final String slashString = "/";
   static final String asteriskString = "*";
   static final String hundredString = "100";
   static final String emptyString = "";

   /**
    * Spacing values are iText user units (points) passed to setSpacingBefore; questionSpacing also
    * separates an element heading from the content above it.
    */
   private static final float questionSpacing = 50f; //Spacing between questions (topics) in the report.
   private static final float sectionSpacing = 30f; //Spacing before section titles.
   private static final float tableSpacing = 15f; //Spacing between question data tables.
   private static final float chartSpacing = 20f; //Default space appended with the charts
   private static final float textListSpacing = 15f; //Spacing before text lists.
   private static final float smallSpacing = 10f; // Smaller spacing

   /**
    * Bottom padding goes on every cell the create helpers make; top padding only on HTML cells
    * from createHtmlCell.
    */
   private static final float cellPaddingBottom = 3f; //The bottom padding of a data cell.
   private static final float cellPaddingTop = 3f; //The top padding of a data cell.
   private static final float cellPadding = 3f; //The padding of a text cell.

   /**
    * addBorderRow uses this as the fixed height of an empty cell whose 1-unit bottom border draws
    * the rule, so the separator row itself stays almost flat.
    */
   private static final float separatorHeight = 0.5f; //The height of the row separating a question report from the surrounding reports.

   /**
    * Fixed height of the empty top-left cell of each cross-tab table; a row takes the height of
    * its tallest cell, so the whole column header row is at least this tall.
    */
   private static final int crossTabHeaderHeight = 40; //The height of the cells in a cross tab header.

   /**
    * fullWidthPercent fills the available width; tableWidthPercent narrows text lists and plugin
    * tables.
    */
   private static final float fullWidthPercent = 100f; //The table width in percent: 100 percent wide.
   private static final float fullHeightPercent = 100f; //The table height in percent: 100 percent high.
   private static final float tableWidthPercent = 95f; //The table width in percent: 95 percent wide.
   /**
    * Charts and HTML images are scaled to this percentage. writeQuestionCharts and
    * writeCrossTabCharts size their table as 0.655 * chartWidth + 20 to match it: a 150-unit chart
    * scales to 98.25 and the table is 118.25 wide, leaving 20 units beside the image.
    */
   private static final float imageScalePercent = 65.5f; //The scale of the image wrt its actual size: 100 percent is actual size.

   //This format formats the numbers in the table
   //without changing the numbers themselves.
   private NumberFormat numberFormat = null;
   /**
    * Fraction digits for every formatted ratio and statistic. writeElements overwrites it from
    * each element before that element's tables are written, so the default 2 only holds for
    * formatNumber calls made before writeElements.
    */
   private int numericPrecision = 2;
   /**
    * Fallback header for the first table column when a bean's getItemsLabel returns null. Because
    * it is a field, a writer called without setting it first, as writeRatingBeans is, uses
    * whatever label the last dispatch stored.
    */
   private String currentItemsLabel = emptyString; //Items label used when the bean has none

   /**
    * writeElements reports progressMax * questionNumber / questionCount after each question, using
    * the zero-based index: with 4 questions the values are 0, 24.75, 49.5 and 74.25.
    */
   private static final int progressMax = 99; //progress reported when all questions of an element are written

   /**
    * writeCrossTab splits the data columns plus the sums column into tables of at most this many:
    * 21 columns give 21 / 9 = 2 full tables and a third with the remaining 3.
    */
   private static final int crossTabColumnsPerTable = 9; //The number of columns per table when the data in a cross tab is covered with more than one table.
   /**
    * addChartToTable clamps the requested chart height to this, so a legend measured at 1500 still
    * yields a 1140-high chart image.
    */
   private static final int maxImageHeight = 1140; //Maximum height of a chart image.
   /**
    * parseHtmlParts prefixes image URLs with this marker. addHtmlText and createHtmlCell load a
    * part as an image only when it starts with the marker followed by http; any other part goes
    * through their text branch.
    */
   private static final String imageUrlPrefix = "@IMAGE_URL@";

   /**
    * Creates a new <code>ReportPdfElementWriter</code> object.
    */
   public ReportPdfElementWriter(Report report) {
      // The format follows the report locale, so with a German locale 12.5 prints as 12,5;
      // formatNumber changes its fraction digits on every call.
      numberFormat = NumberFormat.getInstance(report.getLocale());

      try {
         // The property value goes to BaseFont.createFont as the font to embed. The font is
         // created before any field is assigned, so a failing font leaves all twelve fonts at
         // their Helvetica defaults rather than a mix.
         String fa = SystemGlobals.getProperty("bridalix.survey.report.pdf.font");
         if (fa != null) {
            //IDENTITY_H treats the characters as 2-byte values, the font is embedded
            BaseFont font = BaseFont.createFont(fa, BaseFont.IDENTITY_H, true);

            headingFont = new Font(font, 15, Font.BOLD); //info of the element
            descriptionFont = new Font(font, 10, Font.ITALIC); //info of the element
            questionTitleFont = new Font(font, 14, Font.BOLD);
            sectionFont = new Font(font, 12, Font.BOLD);
            tableHeaderFont = new Font(font, 11, Font.BOLD);

            bodyFont = new Font(font, 9, Font.NORMAL);
            boldBodyFont = new Font(font, 9, Font.BOLD);
            smallFont = new Font(font, 8, Font.NORMAL);
            smallBoldFont = new Font(font, 8, Font.BOLD);
            tinyFont = new Font(font, 7, Font.NORMAL);
            tinyBoldFont = new Font(font, 7, Font.BOLD);
            noDataFont = new Font(font, 8, Font.ITALIC);
         }
      }
      catch(DocumentException de) {
         //Keep the default fonts.
      }
      catch(IOException ioe) {
         //Keep the default fonts.
      }
   }

   /*
    * If needed, place titles and explanations in paragraphs
    * Write sub titles in separate paragraphs
    * Write content texts in IText tables
    */
   void writeElements(Report report, ReportTexts texts, Document document) {
      ReportCrossTabBean crossTabBean = null;
      ReportBean dataBean = null;
      // Every element starts on a page after whatever the caller already added to the document;
      // later page breaks only come from the per-question flag checked below.
      document.newPage();
      // Each entry is cast to ReportElement without a check, so any other object in the list
      // throws ClassCastException.
      ArrayList elements = report.getElementList();
      //Write the elements in the list to the PDF report
      for (int i = 0; i < elements.size(); i++) {
         ReportElement rse = (ReportElement)elements.get(i);
         // Precision is set per element and is read by every formatNumber call made while this
         // element's tables are built.
         numericPrecision = rse.getNumericPrecision();
         int questionCount = rse.getQuestionCount();

         //Write the heading of the rse in a big text
         String headingContent = Utilities.cleanText(rse.getHeading());
         // The description is only added inside the heading paragraph, so an element with a null
         // or empty heading shows neither heading nor description.
         String headingDescription = Utilities.cleanText(rse.getDescription());
         if(headingContent != null && headingContent.length()>0) {
            Chunk headingChunk = new Chunk(headingContent + newlineString, headingFont);

            Paragraph p = new Paragraph();
            p.setSpacingBefore(questionSpacing );
            p.add(headingChunk);
            if(headingDescription != null && headingDescription.length()>0) {
               Chunk description = new Chunk(headingDescription, descriptionFont);
               p.add( description);
            }
            try {
               document.add(p);
            }
            catch(DocumentException dex) {
               // The method declares no checked exceptions, so SurveyException must be unchecked;
               // it aborts the whole report at the first element that cannot be added.
               SurveyException se = new SurveyException("Error while writing element heading and description "
                                                        + headingContent + " to the PDF report: " + dex.getMessage());

               se.addMethodCallTrace("ReportPdfWriter.writeElements()");
               throw se;
            }
         } //if heading and description

         //Write the question elements
         //Every question is written to its own chapter without numbering (setNumberDepth method)
         //When the rse contain cross tab data or question data
         if(rse.getCrossTabOn()) {
            // Without this flag, chapters follow each other on the same page, because
            // setTriggerNewPage(false) below stops iText from starting each Chapter on a new page.
            if(rse.getReportType(18)) { //new page for each question
               document.newPage();
            }
            // Chapter number 0 with number depth 0 keeps iText from printing chapter numbers in
            // the title.
            Chapter chapter = new Chapter(0);
            chapter.setNumberDepth(0);
            chapter.setTriggerNewPage(false);

            //Get the title for the cross tab - retrieve the questions from the question data
            ReportQuestionData qd = rse.getReportQuestionData(0);
            // A cross-tab element is read from its first question data entry only; that entry's
            // bean must be a ReportCrossTabBean, and the entry carries both questions' titles and
            // texts.
            crossTabBean = (ReportCrossTabBean)qd.getDataBean();

            // The titles of the two crossed questions are joined with a spaced slash, for example
            // Age / Gender. The joined text is passed on without the ISO conversion and unescaping
            // applied to ordinary question texts.
            String title = qd.getQuestionTitle() + spaceString + slashString + spaceString + qd.getQuestionTitle2();
            title = Utilities.cleanText(title);
            String text = qd.getQuestionText() + spaceString + slashString + spaceString + qd.getQuestionText2();

            //Add title, text, text before and after to the document.
            addQuestionTitleAndText(title, text, null, null, chapter);

            // With no cross-tab array the chapter holds only the title paragraph, and neither
            // charts nor tables are written.
            if (crossTabBean.getCrossTabArray() != null) {
               writeCrossTab(report, rse, crossTabBean, texts, chapter, -1);
            }

            //Add the question data to the document
            try {
               // All cross-tab content must be in the chapter before this add, because iText
               // renders the chapter when it is added.
               document.add(chapter);
            }
            catch(DocumentException dex) {
               SurveyException se = new SurveyException("Error while writing Crosstab "
                                                        + title + " to the PDF report: " + dex.getMessage());
               se.addMethodCallTrace("ReportPdfWriter.writeElements()");
               throw se;
            }
         } //if cross tab
         else {
            //Write the question data
            for(int questionNumber=0; questionNumber < questionCount; questionNumber++) {
               //Write the report for one question to a chapter. Chapters have methods for
               //adding sub titles (called sections here) and indenting.
               if(rse.getReportType(18)) { //new page for each question
                  document.newPage();
               }
               // A fresh chapter per question makes the question title the chapter title, with its
               // tables, essays and plugin output as content below it.
               Chapter chapter = new Chapter(0);
               chapter.setNumberDepth(0);
               chapter.setTriggerNewPage(false);

               ReportQuestionData qd = rse.getReportQuestionData(questionNumber);
               dataBean = qd.getDataBean();
               // The type code picks the writer below: 4 goes to the matrix branch, 0 skips
               // straight to essays and free text, and any other code is treated as a
               // ReportQuestionBean.
               int dateType = dataBean.getDataType();

               //Get the title for the question, add sub title (section) - use the question title as section title
               String title = qd.getQuestionTitle();
               title = Utilities.cleanText(title);
               // The question text and the texts before and after go through the ISO to CP1252
               // conversion and HTML entity unescaping before addQuestionTitleAndText splits them
               // into text and images; the title is only cleaned.
               addQuestionTitleAndText(title,
                                       com.bridalix.survey.view.util.HtmlEntities.unescapeMarkup( Util.convertFromISOtoCP1252( qd.getQuestionText() )),
                                       com.bridalix.survey.view.util.HtmlEntities.unescapeMarkup( Util.convertFromISOtoCP1252( qd.getSectionTextBefore() )),
                                       com.bridalix.survey.view.util.HtmlEntities.unescapeMarkup( Util.convertFromISOtoCP1252( qd.getSectionTextAfter() )),
                                       chapter);

               //Now call the write<Question type>Data method
               if(dateType == 4) { //matrix
                  //Write the matrix's group data
                  ReportMatrixBean matrixBean = (ReportMatrixBean)qd.getDataBean();
                  //If there is no data
                  if (matrixBean.getTotalRespondentCountQuestion() == 0) {
                     // A matrix nobody answered gets the no-data note instead of its cell and
                     // group tables; essays, free text and plugins are still written further down.
                     writeNoData(texts, chapter);
                  }
                  else {
                     // Cell sections are added before the group sections, which fixes their order
                     // inside the chapter.
                     writeMatrixCells(report, rse, matrixBean, texts ,chapter, questionNumber);

                     ArrayList groups = matrixBean.getGroupBeans();

                     for(int i3 = 0; i3 < groups.size(); i3++) {
                        ReportMatrixGroupBean matrixGroupBean = (ReportMatrixGroupBean)groups.get(i3);
                        // Only rating groups with statistical details on get per-rating cumulative
                        // tables. Every other group, and every group when details are off, gets
                        // the cross-tab summary from writeMatrixGroup.
                        if (rse.isStatisticalDetailsOn()) {
                           if(matrixGroupBean.getDataType() == 1) { //rating
                              writeRatingBeans(report, rse, matrixGroupBean, texts, chapter, questionNumber);
                           }
                           else {
                              writeMatrixGroup(report, rse, matrixGroupBean, texts, chapter);
                           }
                        }
                        else {
                           writeMatrixGroup(report, rse, matrixGroupBean, texts, chapter);
                        }
                     } //for
                  }
               } //if matrix
               else if (dateType != 0) { //not text
                  // The cast holds for every non-matrix, non-text code, so a bean of another class
                  // here throws ClassCastException.
                  ReportQuestionBean questionBean = (ReportQuestionBean)dataBean;
                  //If there is no data
                  if (questionBean.getTotalRespondentCountQuestion() == 0) {
                     writeNoData(texts, chapter);
                  }
                  else {
                     //Write the frequency and statistics tables, the charts are written with them
                     if(dateType == 2) {
                        // Each branch stores its items label before calling the writer, which uses
                        // it as the first column header when the bean has none.
                        currentItemsLabel = texts.getNumericItems();
                        // A numeric question with no options has nothing to cumulate, so it falls
                        // back to the statistics table even when details are on.
                        if (rse.isStatisticalDetailsOn() && questionBean.getOptionCount() > 0) {
                           writeCumulativeTable(report, rse, questionBean, texts, chapter, questionNumber);
                        }
                        else {
                           writeStatisticsOnly(report, rse, questionBean, texts, chapter, questionNumber);
                        }
                     }
                     else if(dateType == 1) { //rating
                        currentItemsLabel = texts.getRatingItems();
                        if (rse.isStatisticalDetailsOn()) {
                           writeCumulativeTable(report, rse, questionBean, texts, chapter, questionNumber);
                        }
                        else {
                           writeFrequencyTable(report, rse, questionBean, texts, chapter, questionNumber);
                        }
                     }
                     else if(dateType == 3) { //multiple
                        currentItemsLabel = texts.getMultipleItems();
                        //Multiple can be radio or checkbox
                        if (questionBean.getMultipleOn()) {
                           if (rse.isStatisticalDetailsOn()) {
                              writeFullCumulativeTable(report, rse, questionBean, texts, chapter, questionNumber);
                           }
                           else {
                              writeFrequencyTableByChoice(report, rse, questionBean, texts, chapter, questionNumber);
                           }
                        }
                        else {
                           if (rse.isStatisticalDetailsOn()) {
                              writeCumulativeTable(report, rse, questionBean, texts, chapter, questionNumber);
                           }
                           else {
                              writeFrequencyTable(report, rse, questionBean, texts, chapter, questionNumber);
                           }
                        }
                        // This is written after the tables for both multiple variants; the cast
                        // requires the bean of a type 3 question to be a ReportMultipleBean.
                        writeMultipleOther((ReportMultipleBean) questionBean, texts, chapter, questionNumber);
                     }
                     else if(dateType == 5) {
                        currentItemsLabel = texts.getDropdownItems();
                        if (rse.isStatisticalDetailsOn()) {
                           writeCumulativeTable(report, rse, questionBean, texts, chapter, questionNumber);
                        }
                        else {
                           writeFrequencyTable(report, rse, questionBean, texts, chapter, questionNumber);
                        }
                     }
                  }//else-if there is some data
               }//else-if not text
               //Write the essay of the question data ( essay comes with mixed type questions)
               writeEssays(report, rse, qd, texts, chapter, questionNumber);

               //Write free text for question data
               writeFreeText(qd, texts, chapter, questionNumber);

               writePluginReports(report, rse, chapter, questionNumber);

               //Add the question data to the document
               try {
                  // The chapter must be complete before this add; content added to it afterwards
                  // does not reach the PDF.
                  document.add(chapter);
               }
               catch(DocumentException dex) {
                  SurveyException se = new SurveyException("Error while writing question "
                                                           + title + " to the PDF report: " + dex.getMessage());
                  se.addMethodCallTrace("ReportPdfWriter.writeElements()");
                  throw se;
               }
               // questionCount is at least 1 whenever this loop body runs, so the division is
               // never by zero.
               report.setProgress(2, progressMax * (double) questionNumber / questionCount);
            } //for
         } //else cross tab
      } //for
   }

   /*
    * Writes the pie, bar and columnar charts of a question when they are enabled in the element.
    */
   private void writeQuestionCharts(Report report, ReportElement rse, ReportQuestionBean questionBean, Section section, int questionNumber) {
      // The three flags read into pie, bar and columnar each add one chart; with none set, the
      // method writes nothing, not even spacing.
      boolean pie = rse.getReportType(10);
      boolean bar = rse.getReportType(8);
      boolean columnar = rse.getReportType(9);

      if (!pie && !bar && !columnar) {
         return;
      }

      // Chart size comes from the element attributes, with 150 and 100 as the fallbacks passed to
      // parseIntOrDefault.
      int chartWidth = Utilities.parseIntOrDefault(rse.getElementAttribute("com_chartWidth"), 150);
      int chartHeight = Utilities.parseIntOrDefault(rse.getElementAttribute("com_chartHeight"), 100);

      // A one-column table with a locked total width stacks the charts vertically; the width is
      // the scaled chart width plus 20, as described at imageScalePercent.
      PdfPTable table = new PdfPTable(1);
      table.setTotalWidth(0.655f * chartWidth + 20);
      table.setLockedWidth(true);
      table.setSpacingBefore(chartSpacing);

      if (pie) {
         Chart chart = ReportChartProvider.createQuestionChart(report, rse, questionBean, rse.getShowNonSelectedOptions());
         addChartToTable(chart, table, chartWidth, chartHeight);
      }
      if (bar) {
         if (pie) {
            // A light gray rule goes between charts only and never above the first one, which is
            // why each later chart checks the earlier flags.
            addBorderRow(table, 1, lightGrayColor);
         }
         BarChart chart = ReportChartProvider.createQuestionChartWithSize(report, rse, questionBean, 3, rse.getShowNonSelectedOptions());
         // The bar chart is made at least as tall as its legend: chartHeight 100 with a 160-high
         // legend gives 160, which addChartToTable later clamps to maxImageHeight.
         int legendHeight = ReportChartProvider.measureLegendHeight(chart);
         addChartToTable(chart, table, chartWidth, Math.max(chartHeight, legendHeight));
      }
      if (columnar) {
         if (pie || bar) {
            addBorderRow(table, 1, lightGrayColor);
         }
         BarChart chart = ReportChartProvider.createQuestionChartWithSize(report, rse, questionBean, 2, rse.getShowNonSelectedOptions());
         addChartToTable(chart, table, chartWidth, chartHeight);
      }

      section.add(table);
   }

   /**
    * Same layout as writeQuestionCharts, for a cross tab, with a fourth chart read from flag 12;
    * every chart receives the same label string.
    */
   private void writeCrossTabCharts(Report report, ReportElement rse, ReportCrossTabBean bean, Section section) {
      boolean pie = rse.getReportType(10);
      boolean bar = rse.getReportType(8);
      boolean columnar = rse.getReportType(9);
      boolean stackedColumnar = rse.getReportType(12);

      if (!pie && !bar && !columnar && !stackedColumnar) {
         return;
      }

      int chartWidth = Utilities.parseIntOrDefault(rse.getElementAttribute("com_chartWidth"), 150);
      int chartHeight = Utilities.parseIntOrDefault(rse.getElementAttribute("com_chartHeight"), 100);
      String label = "##]";

      PdfPTable table = new PdfPTable(1);
      table.setTotalWidth(0.655f * chartWidth + 20);
      table.setLockedWidth(true);
      table.setSpacingBefore(chartSpacing);

      if (pie) {
         Chart chart = ReportChartProvider.createCrossTabChart(report, rse, bean, true, label);
         addChartToTable(chart, table, chartWidth, chartHeight);
      }
      if (bar) {
         if (pie) {
            addBorderRow(table, 1, lightGrayColor);
         }
         BarChart chart = ReportChartProvider.createCrossTabChartWithSize(report, rse, bean, 3, true, label);
         int legendHeight = ReportChartProvider.measureLegendHeight(chart);
         addChartToTable(chart, table, chartWidth, Math.max(chartHeight, legendHeight));
      }
      if (columnar) {
         if (pie || bar) {
            addBorderRow(table, 1, lightGrayColor);
         }
         BarChart chart = ReportChartProvider.createCrossTabChartWithSize(report, rse, bean, 2, true, label);
         addChartToTable(chart, table, chartWidth, chartHeight);
      }

      if (stackedColumnar) {
         if (pie || bar || columnar) {
            addBorderRow(table, 1, lightGrayColor);
         }

         // The stacked chart comes last and is preceded by a rule if any of the other three charts
         // was drawn.
         BarChart chart = ReportChartProvider.createCrossTabChartWithSize(report, rse, bean, 4, true, label);
         addChartToTable(chart, table, chartWidth, chartHeight);
      }

      section.add(table);
   }

   /*
    * Writes the data bean data in tables, with borders and spaces and paddings
    */
   private void writeFrequencyTable(Report report, ReportElement rse, ReportQuestionBean questionBean, ReportTexts texts, Section section, int questionNumber) {


      // Charts go into the section first, so they appear above the frequency table.
      writeQuestionCharts(report, rse, questionBean, section, questionNumber);

      // With the summary on, the full frequency table is written with sum, not-answered and
      // statistics rows. With it off, only the statistics block is written, and only when the
      // average is enabled.
      if (rse.isSummaryReportOn()) {
       int columnCount = 4;
       // Relative widths are proportions, so removing the hidden adjusted column leaves {0.7, 0.1,
       // 0.1} and iText spreads those three over the full width.
       float[] relativeWidths = {0.7f, 0.1f, 0.1f, 0.1f};
       // The same hidden index list is removed from the widths, the header titles and each row's
       // cells, which keeps every cell under its own column.
       ArrayList hiddenColumns = getHiddenFrequencyColumns(rse, questionBean);
       relativeWidths = removeIndexes(relativeWidths, hiddenColumns);
       PdfPTable table = new PdfPTable(relativeWidths);
       table.setWidthPercentage(fullWidthPercent);

       PdfPCell pdfCellTitle = createLinkCell(texts.getFrequencyTable(), null, this.tableHeaderFont);
       pdfCellTitle.setColspan(columnCount);
       pdfCellTitle.setHorizontalAlignment(Element.ALIGN_CENTER);
       table.addCell(pdfCellTitle);
       addBorderRow(table, columnCount, Color.black);

       // The bean's own label wins; currentItemsLabel is only the fallback.
       String itemsLabel = questionBean.getItemsLabel();
       if (itemsLabel == null) {
          itemsLabel = currentItemsLabel;
       }
       String[] titles = {itemsLabel, texts.getAbsoluteFrequency(), texts.getRelativeFrequency(), texts.getAdjustedFrequency()};
       titles = removeIndexes(titles, hiddenColumns);
       for(int i=0; i < titles.length; i++) {
          pdfCellTitle = createLinkCell(titles[i], null, this.boldBodyFont);
          pdfCellTitle.setBackgroundColor(lightGrayColor);
          pdfCellTitle.setVerticalAlignment(Element.ALIGN_BOTTOM);
          table.addCell(pdfCellTitle);
       }
       addBorderRow(table, columnCount, Color.black);

       // Only displayed rows add to the sum, but hidden rows have zero counts, so the sum is the
       // same whether or not unselected options are shown.
       long sumCountQuestion = 0l;

       //Write data, set cell values
       int count = questionBean.getOptionCount();
       int[] absoluteFrequencyArray = questionBean.getAbsoluteFrequencyArray();
       double[] relativeFrequencyArray = questionBean.getRelativeFrequencyArray();
       double[] adjustedRelativeFrequencyArray = questionBean.getAdjustedRelativeFrequencyArray();
       ReportOption[] options = questionBean.getOptions();

       // If any array is shorter than the option count, the first iteration breaks, leaving a
       // table with headers and sum rows but no data rows.
       for(int i=0; i < count; i++) {
          //Quality assurance
          if(absoluteFrequencyArray.length < count) {
             break;
          }
          if(relativeFrequencyArray.length < count) {
             break;
          }
          if(adjustedRelativeFrequencyArray.length < count) {
             break;
          }
          if(options.length < count) {
             break;
          }

          //Add column data
          if((absoluteFrequencyArray[i] > 0) | (rse.getShowNonSelectedOptions())) {
             sumCountQuestion +=  absoluteFrequencyArray[i];

             String valAbsFreq = absoluteFrequencyArray[i] + emptyString;
             // With precision 2, a relative frequency of 33.3333 prints as 33.33% and 37.5 as
             // 37.5%, since trailing zeros are not forced.
             String valRelFreq = formatNumber(relativeFrequencyArray[i], numericPrecision) + percentString;
             String valAdjFreq = formatNumber(adjustedRelativeFrequencyArray[i], numericPrecision) + percentString;

             String[] columnData = {com.bridalix.survey.view.util.HtmlEntities.unescapeMarkup( Util.convertFromISOtoCP1252(options[i].getLabel())),
                                    valAbsFreq, valRelFreq,
                                    valAdjFreq};
             columnData = removeIndexes(columnData, hiddenColumns);
             // Only the label cell is a link. The option URL gets the report format appended by
             // LinkResolver before use, and the other columns get null links.
             String urlOfTheElement = options[i].getUrl();
             if (urlOfTheElement != null) {
               urlOfTheElement = LinkResolver.appendReportFormat(urlOfTheElement, 2);
             }
             // columnLinks keeps its full length while columnData may be shorter after hiding,
             // which still works because the only link sits at position 0 and j never passes
             // columnData.length.
             String[] columnLinks = {urlOfTheElement, null, null, null};
             for(int j=0; j < columnData.length; j++) {
                table.addCell(createLinkCell(columnData[j], columnLinks[j], this.bodyFont));
             } //for first level of sub loop
          }
       }// for


       addBorderRow(table, columnCount, grayColor);
       //Sum
       double totalRatio = ((double)questionBean.getTotalRespondentCountQuestion()*100.0)/
          (double)questionBean.getTotalRespondentCountSurvey();

       // The sum row shows the summed counts, the answered share and a literal 100% in the
       // adjusted column.
       String[] sums = {texts.getSum() + colonString,
                        emptyString + sumCountQuestion ,
                        formatNumber(totalRatio, numericPrecision) + percentString ,
                        hundredString + percentString};
       sums = removeIndexes(sums, hiddenColumns);
       for(int i=0; i < sums.length; i++) {
          table.addCell(createCell(sums[i], null, bodyFont, paleGrayColor));
       }
       addBorderRow(table, columnCount, grayColor);
       //Not answered
       long notAnsweredCount = questionBean.getTotalRespondentCountSurvey() - questionBean.getTotalRespondentCountQuestion();
       totalRatio = ((double)notAnsweredCount*100.0)/
          (double)questionBean.getTotalRespondentCountSurvey();

       String[] notAnswered = {texts.getNotAnswered() + colonString,
                               emptyString + notAnsweredCount ,
                               formatNumber(totalRatio, numericPrecision) + percentString ,
                               dashString};
       notAnswered = removeIndexes(notAnswered, hiddenColumns);
       for(int i=0; i < notAnswered.length; i++) {
          table.addCell(createLinkCell(notAnswered[i], (String)null, bodyFont));
       }

       addBorderRow(table, columnCount, grayColor);
       //Statistics
       ReportSeriesStyle style = new ReportSeriesStyle(false, false, paleGrayColor);
       style.setShowLabels(rse.getShowAverage()); //get average flag from the element, not the report
       style.setShowGrid(false);
       style.setColor(Color.WHITE);

       PdfPTable statsTable = createStatisticsTable(questionBean, texts, style);

       // The statistics table is embedded in the frequency table only when at least one statistic
       // is enabled.
       if (0 < style.countEnabledFlags()) {
          PdfPCell cellStatistics = wrapTable(statsTable, Color.WHITE);
          cellStatistics.setColspan(columnCount);
          table.addCell(cellStatistics);
          addBorderRow(statsTable, columnCount, grayColor);
       }

       // These two cells start a row, and fillRow then completes it with blanks, whatever the
       // statistics table's column count.
       String[] statsNotAnswered = {texts.getTotalAnswered() + colonString,
                                      emptyString + questionBean.getTotalRespondentCountQuestion()};
       statsTable.addCell(createLinkCell(statsNotAnswered[0], (String)null, bodyFont));
       statsTable.addCell(createLinkCell(statsNotAnswered[1], (String)null, bodyFont));
       fillRow(statsTable, 2, Color.WHITE);

       //Add table to the chapter
       addTable(section, table, true, true);

     } //Summary report
     else {

       // With the summary off, only the average can be shown, so the block is written only when
       // getShowAverage enables it.
       ReportSeriesStyle style = new ReportSeriesStyle(false, false, paleGrayColor);
       style.setShowLabels(rse.getShowAverage()); //get average flag from the element, not the report

       if (0 < style.countEnabledFlags()) {
          style.setShowGrid(false);
          style.setColor(Color.WHITE);
          PdfPTable statsTable = createStatisticsTable(questionBean, texts, style);
          fillRow(statsTable, 2, Color.WHITE);
          addTable(section, statsTable, true, true);
       }
     }
   }

   /**
    * Adds empty cells from column offset to the last column to complete a row, because iText
    * leaves out a final row that has fewer cells than the table has columns. With 4 columns and
    * offset 2 it adds two cells; the offset must be the number of cells already in the current
    * row.
    */
   private void fillRow(PdfPTable table, int offset, Color color) {
      for (int i = offset; i < table.getNumberOfColumns(); i++) {
         table.addCell(createColoredCell(emptyString, bodyFont, color));
      }
   }

   /**
    * Writes the frequency table of a multiple question that can be answered with any number of choices,
    * including the relative frequency by choice.
    */
   private void writeFrequencyTableByChoice(Report report, ReportElement rse, ReportQuestionBean questionBean, ReportTexts texts, Section section, int questionNumber) {

      // Follows the same sequence as writeFrequencyTable, with a fifth column for the relative
      // frequency by choice placed after the absolute count.
      writeQuestionCharts(report, rse, questionBean, section, questionNumber);

      if (rse.isSummaryReportOn()) {
       int columnCount = 5;
       // The label takes 60% and four data columns take 10% each; the hidden adjusted column is
       // index 4 in this layout, which is what getHiddenFrequencyColumns returns for
       // multiple-choice beans.
       float[] relativeWidths = {0.6f, 0.1f, 0.1f, 0.1f, 0.1f};
       ArrayList hiddenColumns = getHiddenFrequencyColumns(rse, questionBean);
       relativeWidths = removeIndexes(relativeWidths, hiddenColumns);
       PdfPTable table = new PdfPTable(relativeWidths);
       table.setWidthPercentage(fullWidthPercent);

       PdfPCell pdfCellTitle = createLinkCell(texts.getFrequencyTable(), null, this.tableHeaderFont);
       pdfCellTitle.setColspan(columnCount + 1);
       pdfCellTitle.setHorizontalAlignment(Element.ALIGN_CENTER);
       table.addCell(pdfCellTitle);
       addBorderRow(table, columnCount, Color.black);

       String itemsLabel = questionBean.getItemsLabel();
       if (itemsLabel == null) {
          itemsLabel = currentItemsLabel;
       }
       String[] titles = {itemsLabel, texts.getAbsoluteFrequency(),
                  texts.getRelativeFrequencyByChoice(), texts.getRelativeFrequency(), texts.getAdjustedFrequency()};
       titles = removeIndexes(titles, hiddenColumns);
       for(int i=0; i < titles.length; i++) {
          pdfCellTitle = createLinkCell(titles[i], null, this.boldBodyFont);
          pdfCellTitle.setBackgroundColor(lightGrayColor);
          pdfCellTitle.setVerticalAlignment(Element.ALIGN_BOTTOM);
          table.addCell(pdfCellTitle);
       }
       addBorderRow(table, columnCount, Color.black);

       long sumCountQuestion = 0l;

       //Write data, set cell values
       int count = questionBean.getOptionCount();
       int[] absoluteFrequencyArray = questionBean.getAbsoluteFrequencyArray();
       double[] relativeFrequencyByChoiceArray = questionBean.getRelativeFrequencyByChoiceArray();
       double[] relativeFrequencyArray = questionBean.getRelativeFrequencyArray();
       double[] adjustedRelativeFrequencyArray = questionBean.getAdjustedRelativeFrequencyArray();
       ReportOption[] options = questionBean.getOptions();

       // Same guard as in writeFrequencyTable: one short array suppresses every data row.
       for(int i=0; i < count; i++) {
          //Quality assurance
          if(absoluteFrequencyArray.length < count) {
             break;
          }
          if(relativeFrequencyArray.length < count) {
             break;
          }
          if(relativeFrequencyByChoiceArray.length < count) {
             break;
          }
          if(adjustedRelativeFrequencyArray.length < count) {
             break;
          }
          if(options.length < count) {
             break;
          }

          //Add column data
          if((absoluteFrequencyArray[i] > 0) | (rse.getShowNonSelectedOptions())) {
             sumCountQuestion +=  absoluteFrequencyArray[i];

             String valAbsFreq = absoluteFrequencyArray[i] + emptyString;
             String valRelFreq = formatNumber(relativeFrequencyArray[i], numericPrecision) + percentString;
             String valRelFreqChoice =formatNumber(relativeFrequencyByChoiceArray[i], numericPrecision) + percentString;
             String valAdjFreq = formatNumber(adjustedRelativeFrequencyArray[i], numericPrecision) + percentString;

             String[] columnData = {com.bridalix.survey.view.util.HtmlEntities.unescapeMarkup( Util.convertFromISOtoCP1252(options[i].getLabel())),
                                    valAbsFreq, valRelFreqChoice, valRelFreq,
                                    valAdjFreq};

             columnData = removeIndexes(columnData, hiddenColumns);
             String urlOfTheElement = options[i].getUrl();
             if (urlOfTheElement != null) {
               urlOfTheElement = LinkResolver.appendReportFormat(urlOfTheElement, 2);
             }
             String[] columnLinks = {urlOfTheElement, null, null, null, null};
             for(int j=0; j < columnData.length; j++) {
                table.addCell(createLinkCell(columnData[j], columnLinks[j], this.bodyFont));
             } //for first level of sub loop
          }
       }// for

       addBorderRow(table, columnCount, grayColor);
       //Sum
       String[] sums = {texts.getSum() + colonString,
                        emptyString + sumCountQuestion ,
                        hundredString + percentString,
                        dashString, dashString};

       // In this table 100% sits under the by-choice column with dashes under the other ratios,
       // and the not-answered share below goes under the plain relative frequency.
       sums = removeIndexes(sums, hiddenColumns);

       for(int i=0; i < sums.length; i++) {
          table.addCell(createCell(sums[i], (String)null, bodyFont, paleGrayColor));
       }


       addBorderRow(table, columnCount, grayColor);
       //Not answered
       long notAnsweredCount = questionBean.getTotalRespondentCountSurvey() - questionBean.getTotalRespondentCountQuestion();
       double totalRatio = ((double)notAnsweredCount*100.0)/
          (double)questionBean.getTotalRespondentCountSurvey();

       String[] notAnswered = {texts.getNotAnswered() + colonString,
                               emptyString + notAnsweredCount,
                               dashString,
                               formatNumber(totalRatio, numericPrecision) + percentString ,
                               dashString};
       notAnswered = removeIndexes(notAnswered, hiddenColumns);
       for(int i=0; i < notAnswered.length; i++) {
          table.addCell(createLinkCell(notAnswered[i], (String)null, bodyFont));
       }

       addBorderRow(table, columnCount, grayColor);
       //Statistics
       ReportSeriesStyle style = new ReportSeriesStyle(false, false, paleGrayColor);
       style.setShowLabels(rse.getShowAverage()); //get average flag from the element, not the report
       style.setShowGrid(false);
       style.setColor(Color.WHITE);
       PdfPTable statsTable = createStatisticsTable(questionBean, texts, style);

       if (0 < style.countEnabledFlags()) {
          PdfPCell cellStatistics = wrapTable(statsTable, Color.WHITE);
          cellStatistics.setColspan(columnCount);
          table.addCell(cellStatistics);
          // The statistics table has four columns when at most four flags are on, so columnCount -
          // 1 = 4 spans exactly one of its rows.
          addBorderRow(statsTable, columnCount - 1, grayColor);
       }

       String[] statsNotAnswered = {texts.getTotalAnswered() + colonString,
                                      emptyString + questionBean.getTotalRespondentCountQuestion()};

       statsTable.addCell(createLinkCell(statsNotAnswered[0], (String)null, bodyFont));
       statsTable.addCell(createLinkCell(statsNotAnswered[1], (String)null, bodyFont));
       fillRow(statsTable, 2, Color.WHITE);
       //Add table to the section
       addTable(section, table, true, true);

     } //Summary report
     else {
       ReportSeriesStyle style = new ReportSeriesStyle(false, false, paleGrayColor);
       style.setShowLabels(rse.getShowAverage()); //get average flag from the element, not the report

       if (0 < style.countEnabledFlags()) {
          style.setShowGrid(false);
          style.setColor(Color.WHITE);
          PdfPTable statsTable = createStatisticsTable(questionBean, texts, style);
          fillRow(statsTable, 2, Color.WHITE);
          addTable(section, statsTable, true, true);
       }
     }
  }

  private void writeCumulativeTable(Report report, ReportElement rse, ReportQuestionBean questionBean,
     ReportTexts texts, Section section, int questionNumber) {

     writeQuestionCharts(report, rse, questionBean, section, questionNumber);

     // Seven columns: the label, then absolute, relative and adjusted frequency, each followed by
     // its cumulative value.
     int columnCount = 7;
     float[] relativeWidths = {0.4f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f};

     ArrayList hiddenColumns = getHiddenCumulativeColumns(rse, questionBean);
     relativeWidths = removeIndexes(relativeWidths, hiddenColumns);
     // The column count is recomputed after hiding, so title spans and border rows match the real
     // width; hiding both adjusted columns leaves 5.
     columnCount = relativeWidths.length;

     PdfPTable table = new PdfPTable(relativeWidths);
     table.setWidthPercentage(fullWidthPercent);
     PdfPCell pdfCellTitle = createLinkCell(texts.getFrequencyTable(), null, this.tableHeaderFont);
     pdfCellTitle.setColspan(columnCount);
     pdfCellTitle.setHorizontalAlignment(Element.ALIGN_CENTER);
     pdfCellTitle.setPaddingBottom(5f);
     table.addCell(pdfCellTitle);
     addBorderRow(table, columnCount, Color.black);
     //Title rows
     String itemsLabel = questionBean.getItemsLabel();
     if (itemsLabel == null) {
        itemsLabel = currentItemsLabel;
     }
     String[] titles = {itemsLabel,
                        texts.getAbsoluteFrequency(),
                        texts.getCumulativeAbsoluteFrequency(),
                        texts.getRelativeFrequency(),
                        texts.getCumulativeRelativeFrequency(),
                        texts.getAdjustedFrequency(),
                        texts.getCumulativeAdjustedFrequency()};
     titles = removeIndexes(titles, hiddenColumns);
     for(int i=0; i < titles.length; i++) {
        pdfCellTitle = createLinkCell(titles[i], null, this.boldBodyFont);
        pdfCellTitle.setBackgroundColor(lightGrayColor);
        pdfCellTitle.setVerticalAlignment(Element.ALIGN_BOTTOM);
        table.addCell(pdfCellTitle);
     }
     addBorderRow(table, columnCount, Color.black);

     //Write data, set cell values
     long lSumCountQuestion = 0l;
     int[] absoluteFrequencyArray = questionBean.getAbsoluteFrequencyArray();
     int[] cumulativeAbsoluteFrequencyArray = questionBean.getCumulativeAbsoluteFrequencyArray();
     double[] relativeFrequencyArray = questionBean.getRelativeFrequencyArray();
     double[] cumulativeRelativeFrequencyArray = questionBean.getCumulativeRelativeFrequencyArray();
     double[] adjustedRelativeFrequencyArray = questionBean.getAdjustedRelativeFrequencyArray();
     double[] cumulativeAdjustedRelativeFrequencyArray = questionBean.getCumulativeAdjustedRelativeFrequencyArray();
     ReportOption[] options = questionBean.getOptions();
     int optionCount = questionBean.getOptionCount();

     // The guard requires all six arrays and the options to be at least optionCount long before
     // any row is written.
     for(int i=0; i < optionCount; i++) {
        //Quality assurance
        if(absoluteFrequencyArray.length < optionCount) {
           break;
        }
        if(cumulativeAbsoluteFrequencyArray.length < optionCount) {
           break;
        }
        if(relativeFrequencyArray.length < optionCount) {
           break;
        }
        if(cumulativeRelativeFrequencyArray.length < optionCount) {
           break;
        }
        if(adjustedRelativeFrequencyArray.length < optionCount) {
           break;
        }
        if(cumulativeAdjustedRelativeFrequencyArray.length < optionCount) {
           break;
        }
        if(options.length < optionCount) {
           break;
        }

        //Add column data
        if((absoluteFrequencyArray[i] > 0) | (rse.getShowNonSelectedOptions())) {
           lSumCountQuestion += absoluteFrequencyArray[i];

           String valAbsFreq = absoluteFrequencyArray[i] + emptyString;
           // Cumulative values are read from the bean, not summed here, so rows hidden for zero
           // counts do not change them.
           String valCumAbsFreq = "" + cumulativeAbsoluteFrequencyArray[i];
           String valRelFreq = formatNumber(relativeFrequencyArray[i], numericPrecision) + percentString;
           String valCumRelFreq = formatNumber(cumulativeRelativeFrequencyArray[i], numericPrecision) + percentString;
           String valAdjFreq = formatNumber(adjustedRelativeFrequencyArray[i], numericPrecision) + percentString;
           String valCumAdjFreq = formatNumber(cumulativeAdjustedRelativeFrequencyArray[i], numericPrecision) + percentString;

           String[] columnData = {com.bridalix.survey.view.util.HtmlEntities.unescapeMarkup( Util.convertFromISOtoCP1252(options[i].getLabel())),
                                  valAbsFreq, valCumAbsFreq, valRelFreq, valCumRelFreq,
                                  valAdjFreq, valCumAdjFreq};
           columnData = removeIndexes(columnData, hiddenColumns);

           String urlOfTheElement = options[i].getUrl();

           if (urlOfTheElement != null) {
             urlOfTheElement = LinkResolver.appendReportFormat(urlOfTheElement, 2);
           }

           String[] columnLinks = {urlOfTheElement, null, null, null, null, null, null};
           for(int j=0; j < columnData.length; j++) {
              table.addCell(createLinkCell(columnData[j], columnLinks[j], this.bodyFont));
           } //for first level of sub loop
        }
     }// for

     addBorderRow(table, columnCount, grayColor);

     //Sum row
     double totalRatio = ((double)questionBean.getTotalRespondentCountQuestion()*100.0)/(double)questionBean.getTotalRespondentCountSurvey();

     // Dashes fill the cumulative columns of the sum row; the answered share sits under relative
     // frequency and 100% under adjusted.
     String[] sums = {texts.getSum() + colonString,
                      emptyString + lSumCountQuestion,
                      dashString, formatNumber(totalRatio, numericPrecision) + percentString,
                      dashString, hundredString + percentString,
                      dashString};

     sums = removeIndexes(sums, hiddenColumns);
     for(int i=0; i < sums.length; i++) {
        PdfPCell pdfCellSum = createLinkCell(sums[i], (String)null, bodyFont);
        pdfCellSum.setBackgroundColor(paleGrayColor);
        table.addCell(pdfCellSum);

     }
     addBorderRow(table, columnCount, grayColor);

     long lNotAnsweredCount = questionBean.getTotalRespondentCountSurvey() -
        questionBean.getTotalRespondentCountQuestion() ;
     //Set not answered
     totalRatio = ((double)lNotAnsweredCount/(double)questionBean.getTotalRespondentCountSurvey())*100.0;

     String[] notAnswered = {texts.getNotAnswered() + colonString,
                             emptyString + lNotAnsweredCount,
                             dashString, formatNumber(totalRatio, numericPrecision) + percentString,
                             dashString, dashString,
                             dashString};
     notAnswered = removeIndexes(notAnswered, hiddenColumns);
     for(int i = 0; i < notAnswered.length; i++) {
        table.addCell(createLinkCell(notAnswered[i], (String)null, bodyFont));
     }

     addBorderRow(table, columnCount, grayColor);

     // setShowAxis(true) makes createStatisticsTable close the block with a gray rule; the grid
     // rule above it is turned off.
     ReportSeriesStyle style = new ReportSeriesStyle(true, false, paleGrayColor);
     style.setShowGrid(false);
     style.setShowAxis(true);

     PdfPTable statsTable = createStatisticsTable(questionBean, texts, style);

     // The total answered count is appended to the statistics table as a single cell spanning all
     // but one column.
     PdfPCell cellAnswered = createLinkCell(texts.getTotalAnswered() + colonString + spaceString + questionBean.getTotalRespondentCountQuestion(),
        (String)null, boldBodyFont);
     cellAnswered.setColspan(columnCount - 1);
     statsTable.addCell(cellAnswered);

     // The frequency and statistics tables go into two borderless cells of a one-column table so
     // both span the same width; addTable then wraps that once more with spacing.
     PdfPTable outerTable = new PdfPTable(1);
     outerTable.setWidthPercentage(fullWidthPercent);
     PdfPCell cellFrequency = new PdfPCell(table);
     PdfPCell cellStatistics = new PdfPCell(statsTable);
     cellFrequency.setBorder(0);
     cellStatistics.setBorder(0);
     outerTable.addCell(cellFrequency);
     outerTable.addCell(cellStatistics);

     //Add table to the chapter
     addTable(section, outerTable, true, true);
  }

  /**
   * This is the eight-column variant for beans whose getMultipleOn is true: label, absolute,
   * cumulative absolute, relative by choice, relative, cumulative relative, adjusted and
   * cumulative adjusted.
   */
  private void writeFullCumulativeTable(Report report, ReportElement rse,
     ReportQuestionBean questionBean, ReportTexts texts, Section section, int questionNumber) {

     writeQuestionCharts(report, rse, questionBean, section, questionNumber);

     float[] relativeWidths = {0.37f, 0.09f, 0.09f, 0.09f, 0.09f, 0.09f, 0.09f, 0.09f};

     // For multiple-choice beans, getHiddenCumulativeColumns returns 6 and 7, which are the two
     // adjusted columns of this eight-column layout.
     ArrayList hiddenColumns = getHiddenCumulativeColumns(rse, questionBean);
     relativeWidths = removeIndexes(relativeWidths, hiddenColumns);

     PdfPTable table = new PdfPTable(relativeWidths);
     table.setWidthPercentage(fullWidthPercent);

     PdfPCell pdfCellTitle = createLinkCell(texts.getFrequencyTable(), null, this.tableHeaderFont);
     pdfCellTitle.setColspan(8);
     pdfCellTitle.setHorizontalAlignment(Element.ALIGN_CENTER);
     pdfCellTitle.setPaddingBottom(5f);

     table.addCell(pdfCellTitle);
     addBorderRow(table, 8, Color.black);

     //Title rows
     String itemsLabel = questionBean.getItemsLabel();
     if (itemsLabel == null) {
        itemsLabel = currentItemsLabel;
     }
     String[] titles = {itemsLabel, texts.getAbsoluteFrequency(),
                        texts.getCumulativeAbsoluteFrequency(), texts.getRelativeFrequencyByChoice(),
                        texts.getRelativeFrequency(), texts.getCumulativeRelativeFrequency(),
                        texts.getAdjustedFrequency(), texts.getCumulativeAdjustedFrequency()};
     titles = removeIndexes(titles, hiddenColumns);
     for(int i=0; i < titles.length; i++) {
        pdfCellTitle = createLinkCell(titles[i], null, this.boldBodyFont);
        pdfCellTitle.setBackgroundColor(lightGrayColor);
        pdfCellTitle.setVerticalAlignment(Element.ALIGN_BOTTOM);
        table.addCell(pdfCellTitle);
     }
     addBorderRow(table, 8, Color.black);

     //Write data, set cell values
     long lSumCountQuestion = 0l;
     int[] absoluteFrequencyArray = questionBean.getAbsoluteFrequencyArray();
     int[] cumulativeAbsoluteFrequencyArray = questionBean.getCumulativeAbsoluteFrequencyArray();
     double[] relativeFrequencyByChoiceArray = questionBean.getRelativeFrequencyByChoiceArray();
     double[] relativeFrequencyArray = questionBean.getRelativeFrequencyArray();
     double[] cumulativeRelativeFrequencyArray = questionBean.getCumulativeRelativeFrequencyArray();
     double[] adjustedRelativeFrequencyArray = questionBean.getAdjustedRelativeFrequencyArray();
     double[] cumulativeAdjustedRelativeFrequencyArray = questionBean.getCumulativeAdjustedRelativeFrequencyArray();
     ReportOption[] options = questionBean.getOptions();
     int optionCount = questionBean.getOptionCount();

     for(int i=0; i < optionCount; i++) {
        //Quality assurance
        if(absoluteFrequencyArray.length < optionCount) {
           break;
        }
        if(cumulativeAbsoluteFrequencyArray.length < optionCount) {
           break;
        }
        if(relativeFrequencyByChoiceArray.length < optionCount) {
           break;
        }
        if(relativeFrequencyArray.length < optionCount) {
           break;
        }
        if(cumulativeRelativeFrequencyArray.length < optionCount) {
           break;
        }
        if(adjustedRelativeFrequencyArray.length < optionCount) {
           break;
        }
        if(cumulativeAdjustedRelativeFrequencyArray.length < optionCount) {
           break;
        }
        if(options.length < optionCount) {
           break;
        }

        //Add column data
        if((absoluteFrequencyArray[i] > 0) | (rse.getShowNonSelectedOptions())) {
           lSumCountQuestion += absoluteFrequencyArray[i];

           String valAbsFreq = absoluteFrequencyArray[i] + emptyString;
           String valCumAbsFreq = "" + cumulativeAbsoluteFrequencyArray[i];
           String valRelFreqByChoice = formatNumber(relativeFrequencyByChoiceArray[i], numericPrecision) + percentString;
           String valRelFreq = formatNumber(relativeFrequencyArray[i], numericPrecision) + percentString;
           String valCumRelFreq = formatNumber(cumulativeRelativeFrequencyArray[i], numericPrecision) + percentString;
           String valAdjFreq = formatNumber(adjustedRelativeFrequencyArray[i], numericPrecision) + percentString;
           String valCumAdjFreq = formatNumber(cumulativeAdjustedRelativeFrequencyArray[i], numericPrecision) + percentString;

           String[] columnData = {com.bridalix.survey.view.util.HtmlEntities.unescapeMarkup( Util.convertFromISOtoCP1252(options[i].getLabel())),
                                  valAbsFreq, valCumAbsFreq,
                                  valRelFreqByChoice, valRelFreq,
                                  valCumRelFreq, valAdjFreq,
                                  valCumAdjFreq};

           columnData = removeIndexes(columnData, hiddenColumns);

           String urlOfTheElement = options[i].getUrl();

           if (urlOfTheElement != null) {
              urlOfTheElement = LinkResolver.appendReportFormat(urlOfTheElement, 2);
           }

           String[] columnLinks = {urlOfTheElement, null, null, null, null, null, null, null};
           for(int j=0; j < columnData.length; j++) {
              table.addCell(createLinkCell(columnData[j], columnLinks[j], this.bodyFont));
           } //for first level of sub loop
        }
     }// for

     addBorderRow(table, 8, grayColor);

     // Only the by-choice column gets 100% in this sum row; every other ratio column shows a dash.
     String[] sums = {texts.getSum() + colonString,
                      emptyString + lSumCountQuestion,
                      dashString, hundredString + percentString,
                      dashString, dashString,
                      dashString, dashString};

     sums = removeIndexes(sums, hiddenColumns);

     for(int i=0; i < sums.length; i++) {
        PdfPCell pdfCellSum = createLinkCell(sums[i], (String)null, bodyFont);
        pdfCellSum.setBackgroundColor(paleGrayColor);
        table.addCell(pdfCellSum);
     }
     addBorderRow(table, 8, grayColor);

     long lNotAnsweredCount = questionBean.getTotalRespondentCountSurvey() -
        questionBean.getTotalRespondentCountQuestion() ;

     // This is the not-answered share of survey respondents, placed under the plain relative
     // frequency column in the row below.
     double totalRatio = ((double)lNotAnsweredCount/(double)questionBean.getTotalRespondentCountSurvey())*100.0;

     String[] notAnswered = {texts.getNotAnswered() + colonString,
                             emptyString + lNotAnsweredCount,
                             dashString, dashString,
                             formatNumber(totalRatio, numericPrecision) + percentString,
                             dashString, dashString, dashString};
     notAnswered = removeIndexes(notAnswered, hiddenColumns);
     for(int i=0; i < notAnswered.length; i++) {
        table.addCell(createLinkCell(notAnswered[i], (String)null, bodyFont));
     }
     addBorderRow(table, 8, grayColor);

     ReportSeriesStyle style = new ReportSeriesStyle(true, false, paleGrayColor);
     style.setShowGrid(false);
     style.setShowAxis(true);

     PdfPTable statsTable = createStatisticsTable(questionBean, texts, style);

     PdfPCell cellAnswered = createLinkCell(texts.getTotalAnswered() + colonString + spaceString + questionBean.getTotalRespondentCountQuestion(),
        (String)null, boldBodyFont);
     cellAnswered.setColspan(7);
     statsTable.addCell(cellAnswered);

     PdfPTable outerTable = new PdfPTable(1);
     outerTable.setWidthPercentage(fullWidthPercent);
     PdfPCell cellFrequency = new PdfPCell(table);
     PdfPCell cellStatistics = new PdfPCell(statsTable);
     cellFrequency.setBorder(0);
     cellStatistics.setBorder(0);
     outerTable.addCell(cellFrequency);
     outerTable.addCell(cellStatistics);

     //Add table to the main document
     addTable(section, outerTable, true, true);
  }

  /**
   * Column indexes depend on the layout: the seven-column cumulative table has the adjusted pair
   * at 5 and 6, and the eight-column one at 6 and 7 because the by-choice column shifts them. The
   * list is built in ascending order, which removeIndexes relies on.
   */
  private ArrayList getHiddenCumulativeColumns(ReportElement rse, ReportQuestionBean questionBean) {
     ArrayList hiddenColumns = new ArrayList();
     if (!rse.getShowAdjustedRelativeFrequency()) {
        if (questionBean.getMultipleOn()) {
           hiddenColumns.add(Integer.valueOf(6));
        }
        else {
           hiddenColumns.add(Integer.valueOf(5));
        }
     }
     if (!rse.getShowCumulativeAdjustedRelativeFrequency()) {
        if (questionBean.getMultipleOn()) {
           hiddenColumns.add(Integer.valueOf(7));
        }
        else {
           hiddenColumns.add(Integer.valueOf(6));
        }
     }
     return hiddenColumns;
  }

  /**
   * Hides the adjusted column: index 3 of the four-column frequency table, or index 4 of the
   * five-column by-choice table.
   */
  private ArrayList getHiddenFrequencyColumns(ReportElement rse, ReportQuestionBean questionBean) {
     ArrayList hiddenColumns = new ArrayList();
     if (!rse.getShowAdjustedRelativeFrequency()) {
        if (questionBean.getMultipleOn()) {
           hiddenColumns.add(Integer.valueOf(4));
        }
        else {
           hiddenColumns.add(Integer.valueOf(3));
        }
     }
     return hiddenColumns;
  }

  /**
   * Removes entries from the highest listed index down, so earlier removals never shift later
   * ones. Removing 6 then 5 from seven entries drops the two adjusted columns; removing 5 first
   * would shift the old 6 to 5 and make ArrayUtils.remove throw IndexOutOfBoundsException for 6.
   * ArrayUtils.remove returns a new array, so the caller's array is unchanged.
   */
  private String[] removeIndexes(String[] array, ArrayList hiddenColumns) {
  	for (int i = hiddenColumns.size() - 1; 0 <= i; i--) {
  	   array = ArrayUtils.remove(array, ((Integer) hiddenColumns.get(i)).intValue());
    }
  	return array;
  }

  /**
   * Applies the same backward removal to the relative widths, so the widths and the cell texts
   * lose the same columns.
   */
  private float[] removeIndexes(float[] array, ArrayList hiddenColumns) {
  	for (int i = hiddenColumns.size() - 1; 0 <= i; i--) {
       array = ArrayUtils.remove(array, ((Integer) hiddenColumns.get(i)).intValue());
    }
  	return array;
  }
  
  /**
   * Prepares table for the statistics - including description
   */
  public PdfPTable createStatisticsTable(ReportQuestionBean questionBean, ReportTexts texts, ReportSeriesStyle style) {
     // Each statistic is a label/value pair of cells: four columns hold two statistics per row,
     // and six columns (more than four flags) hold three. All widths are equal, 1/4 or 1/6 each.
     int flagCount = style.countEnabledFlags();
     int columnCount = (flagCount <= 4 ? 4 : 6);
     float[] relativeWidths = new float[columnCount];

     for (int i = 0; i < relativeWidths.length; i++) {
        relativeWidths[i] = 1.0f / columnCount;
     }

     PdfPTable table  = new PdfPTable(relativeWidths);
     table.setWidthPercentage(fullWidthPercent);

      // The grid flag adds a rule above the statistics, and the axis flag a rule below.
      if (style.getShowGrid()) {
         addBorderRow(table, columnCount, grayColor);
      }

      // The frame flag only switches the labels to bold; values always use the body font.
      Font font = (style.getShowFrame() ? boldBodyFont : bodyFont);
      // The style's display flags double as statistic selectors: labels for average, values for
      // minimum, percent for variance, title for median, legend for maximum, border for standard
      // deviation and series for total answered. Rows always appear in this order, and the average
      // also needs a non-null value.
      if (style.getShowLabels() && questionBean.getAverage() != null) {
         table.addCell(createColoredCell(texts.getAverage() + colonString, font, style.getColor()));
         table.addCell(createColoredCell(formatNumber(questionBean.getAverage(), numericPrecision), bodyFont, style.getColor()));
      }
      if(style.getShowValues()) {
         table.addCell(createColoredCell(texts.getMinimum() + colonString, font, style.getColor()));
         table.addCell(createColoredCell(formatNumber(questionBean.getMin(), numericPrecision), bodyFont, style.getColor()));
      }
      if(style.getShowPercent()) {
         table.addCell(createColoredCell(texts.getVariance() + colonString, font, style.getColor()));
         table.addCell(createColoredCell(formatNumber(questionBean.getVariance(), numericPrecision), bodyFont, style.getColor()));
      }
      if(style.getShowTitle()) {
         table.addCell(createColoredCell(texts.getMedian() + colonString, font, style.getColor()));
         table.addCell(createColoredCell(formatNumber(questionBean.getMedian(), numericPrecision), bodyFont, style.getColor()));
      }
      if(style.getShowLegend()) {
         table.addCell(createColoredCell(texts.getMaximum() + colonString, font, style.getColor()));
         table.addCell(createColoredCell(formatNumber(questionBean.getMax(), numericPrecision), bodyFont, style.getColor()));
      }
      if(style.getShowBorder()) {
         table.addCell(createColoredCell(texts.getStdDeviation() + colonString, font, style.getColor()));
         table.addCell(createColoredCell(formatNumber(questionBean.getStdDeviation(), numericPrecision), bodyFont, style.getColor()));
      }
      if(style.getShowSeries()) {
         table.addCell(createColoredCell(texts.getTotalAnswered() + colonString, font, style.getColor()));
         table.addCell(createColoredCell(formatNumber(questionBean.getTotalRespondentCountQuestion(), numericPrecision), bodyFont, style.getColor()));
      }
      // Completes the last row: 3 flags in 4 columns give 6 % 4 = 2, so two blanks finish the
      // second row; with 2 flags, 4 % 4 = 0 and a full blank row is added.
      fillRow(table, (flagCount * 2) % columnCount, style.getColor());

      if (style.getShowAxis()) {
         addBorderRow(table, columnCount, grayColor);
      }

  	  return table;
  }

  /*
   * Writes only the statistics table of a question, without a frequency table.
   */
  private void writeStatisticsOnly(Report report, ReportElement rse, ReportQuestionBean questionBean, ReportTexts texts, Section section, int questionNumber) {
     // Configures a framed block with rules above and below, then clears the flags and enables
     // exactly average, minimum, maximum and total answered.
     ReportSeriesStyle style = new ReportSeriesStyle(false, true, Color.WHITE);
     style.setShowFrame(true);
     style.setShowGrid(true);
     style.setShowAxis(true);
     style.clearFlags();
     style.setShowLabels(true);
     style.setShowValues(true);
     style.setShowLegend(true);
     style.setShowSeries(true);

     // Four flags give a four-column table with two rows of two statistics; (4 * 2) % 4 = 0, so
     // fillRow then appends a blank row before the closing rule.
     if (0 < style.countEnabledFlags()) {
        addTable(section, this.createStatisticsTable(questionBean, texts, style), true, true);
     }
  }

  /*
   * Writes the charts and a table with the absolute and relative frequency of each option,
   * followed by a sum row.
   */
  private void writeOptionTable(Report report, ReportElement rse, ReportQuestionBean questionBean, ReportTexts texts, Section section, int questionNumber) {

     // A simpler three-column table (label, absolute, relative), used for the matrix cells and
     // essays whose codes are mapped to checkbox items.
     writeQuestionCharts(report, rse, questionBean, section, questionNumber);

     int optionCount = questionBean.getOptionCount();

     PdfPTable table = new PdfPTable(new float[]{0.8f,0.1f,0.1f});
     table.setWidthPercentage(fullWidthPercent);

     PdfPCell pdfCellTitle = createTextCell(texts.getFrequencyTable(), tableHeaderFont);
     pdfCellTitle.setColspan(4);
     pdfCellTitle.setHorizontalAlignment(Element.ALIGN_CENTER);
     table.addCell(pdfCellTitle);
     addBorderRow(table, 3, Color.black);

     //Title rows
     String itemsLabel = questionBean.getItemsLabel();
     if (itemsLabel == null) {
        itemsLabel = currentItemsLabel;
     }
     String[] titles = {itemsLabel, texts.getAbsoluteFrequency(),
                        texts.getRelativeFrequency()};
     for(int i=0; i < titles.length; i++) {
        pdfCellTitle = createTextCell(titles[i], boldBodyFont);
        pdfCellTitle.setBackgroundColor(lightGrayColor);
        pdfCellTitle.setVerticalAlignment(Element.ALIGN_BOTTOM);
        table.addCell(pdfCellTitle);
     }
     addBorderRow(table, 3, Color.black);
     int[] arrADF;
     double[] arrRelF;
     ReportOption[] options;

     arrADF = questionBean.getAbsoluteFrequencyArray();
     arrRelF = questionBean.getRelativeFrequencyArray();
     options = questionBean.getOptions();

     for(int i=0; i < optionCount; i++) {
        //Quality assurance
        if(arrADF.length < optionCount) {
           break;
        }
        if(arrRelF.length < optionCount) {
           break;
        }
        if(options.length < optionCount) {
           break;
        }


        // Option labels here are bold links and pass only through createCell's cleanText, without
        // the CP1252 conversion and unescaping used by the other tables.
        if((arrADF[i] > 0) | (rse.getShowNonSelectedOptions())) {
           String urlOfTheElement = options[i].getUrl();

           if (urlOfTheElement != null) {
              urlOfTheElement = LinkResolver.appendReportFormat(urlOfTheElement, 2);
           }

           //Add label
           PdfPCell cellLabel = createLinkCell(options[i].getLabel(), urlOfTheElement, this.boldBodyFont);
           table.addCell(cellLabel);
           //Add absolute frequency
           table.addCell(createTextCell(arrADF[i]+emptyString, bodyFont));
           //Add relative frequency
           table.addCell(createTextCell(formatNumber(arrRelF[i], numericPrecision)+ percentString, bodyFont));
        }
     } //for

     addBorderRow(table, 3, Color.black);
     //Add a sum row at the end - use 'sum' text and the total number of survey respondents
     table.addCell(createTextCell(texts.getSum() + ":", boldBodyFont));
     // The sum row shows the survey's total respondent count and a fixed 100%, not the sum of the
     // option counts above.
     table.addCell(createTextCell(String.valueOf(questionBean.getTotalRespondentCountSurvey()), boldBodyFont));
     table.addCell(createTextCell("100%", boldBodyFont));
     addBorderRow(table, 3, Color.black);

     //Add table to the chapter
     addTable(section, table, true, true);
  }

  /**
   * A matrix group becomes a subsection titled by its items label or, failing that, its element
   * title; its cross tab is written only when the bean has one and the summary report is on.
   */
  private void writeMatrixGroup(Report report, ReportElement rse, ReportMatrixGroupBean bean, ReportTexts texts, Section section) {
     ReportCrossTabBean crossTabBean = bean.getMatrixTableBean();
     Section sectionMatrixGroup;
     String summaryReportLabel = bean.getItemsLabel();
     if (summaryReportLabel == null) {
        summaryReportLabel = bean.getElementTitle();
     }
     summaryReportLabel = Utilities.cleanText(summaryReportLabel);
     Paragraph p = new Paragraph(summaryReportLabel, sectionFont);
     p.setSpacingBefore(sectionSpacing);
     sectionMatrixGroup = section.addSection(p);
     // Depth 0 suppresses the section number in the subsection title.
     sectionMatrixGroup.setNumberDepth(0);

     if (crossTabBean != null && crossTabBean.getCrossTabArray() != null && rse.isSummaryReportOn()) {
        // The group's data type is passed where writeCrossTab expects questionNumber; that value
        // only reaches writeHeaderRow.
        this.writeCrossTab(report, rse, crossTabBean, texts, sectionMatrixGroup, bean.getDataType());
     }
  }

  /**
   * Each rating row of the group gets its own subsection, titled with its label and second title
   * on separate lines, holding either the no-data note or a cumulative table.
   */
  private void writeRatingBeans(Report report, ReportElement rse, ReportMatrixGroupBean bean, ReportTexts texts, Section section, int questionNumber) {
     ArrayList rQuestionRatingReports = bean.getRatingBeans();
     if (rQuestionRatingReports != null) {
        Section sectionQuestion;
        for (int i = 0; i < rQuestionRatingReports.size(); i++) {
           ReportRatingBean reportRatingBean = (ReportRatingBean) rQuestionRatingReports.get(i);
           String summaryReportLabel = reportRatingBean.getItemsLabel();
           if (summaryReportLabel == null) {
              summaryReportLabel = reportRatingBean.getElementTitle();
           }
           summaryReportLabel = Utilities.cleanText(summaryReportLabel + newlineString + reportRatingBean.getElementTitle2());
           Paragraph p = new Paragraph(summaryReportLabel, sectionFont);
           p.setSpacingBefore(sectionSpacing);
           sectionQuestion = section.addSection(p);
           sectionQuestion.setNumberDepth(0);
           if (reportRatingBean.getTotalRespondentCountQuestion() == 0) {
              writeNoData(texts, sectionQuestion);
           }
           else {
              // currentItemsLabel is not set here, so a rating bean without its own items label
              // shows the label stored by the last dispatch.
              this.writeCumulativeTable(report, rse, reportRatingBean, texts, sectionQuestion, questionNumber);
           }
        }
     }
  }

  /**
   * Walks the cell beans column by column: for 2 rows and 3 columns the order is [0][0], [1][0],
   * [0][1], [1][1], [0][2], [1][2]. The column count is taken from row 0, so every row must be at
   * least that long; null cells are skipped.
   */
  private void writeMatrixCells(Report report, ReportElement rse, ReportMatrixBean matrixBean, ReportTexts texts, Section section, int questionNumber) {
     Section sectionMatrixCell = null;
     ReportBean[][] matrixCells = matrixBean.getCellReportBeans();
     ReportBean reportMatrixCellBean = null;

     int matrixCellDataType = 0;
     int matrixRowCount = matrixCells.length;
     int matrixColumnCount = 0;
     if (matrixRowCount > 0) {
        matrixColumnCount = matrixCells[0].length;
     }
     String titleReply = emptyString;
     if (matrixRowCount > 0 && matrixColumnCount > 0) {
        for (int col = 0; col < matrixColumnCount; col++) {
           for (int row = 0; row < matrixRowCount; row++) {
              if (matrixCells[row][col] != null) {
                 reportMatrixCellBean = matrixCells[row][col];
                 titleReply = reportMatrixCellBean.getElementTitle();
                 Paragraph p = new Paragraph(Utilities.cleanText(titleReply), sectionFont);
                 p.setSpacingBefore(sectionSpacing);
                 matrixCellDataType = reportMatrixCellBean.getDataType();
                 // Text cells get a section only when flag 6 is set, and an empty text list gets
                 // the no-data note. These cell type codes differ from the question codes used in
                 // writeElements.
                 if (matrixCellDataType == 5) { //text cell
                    if(rse.getReportType(6)) {
                       sectionMatrixCell = section.addSection(p);
                       sectionMatrixCell.setNumberDepth(0);
                       ReportTextBean reportReportTextBean = (ReportTextBean)reportMatrixCellBean;
                       if (reportReportTextBean.getTextArray().size() == 0) {
                          writeNoData(texts, sectionMatrixCell);
                       }
                       else {
                          this.writeTextList(reportReportTextBean, texts, sectionMatrixCell, questionNumber);
                       }
                    }
                 }
                 else {
                    sectionMatrixCell = section.addSection(p);
                    sectionMatrixCell.setNumberDepth(0);
                    ReportQuestionBean reportQuestionBean = (ReportQuestionBean)reportMatrixCellBean;
                    if (reportQuestionBean.getTotalRespondentCountQuestion() == 0) {
                       writeNoData(texts, sectionMatrixCell);
                    }
                    else {
                       // Non-text cells always get a titled section; codes other than 2, 3, 6 and
                       // 7 leave it with the title only.
                       switch (matrixCellDataType) {
                       case 2:
                          currentItemsLabel = texts.getDropdownItems();
                          if (rse.isStatisticalDetailsOn()) {
                             this.writeCumulativeTable(report, rse, reportQuestionBean, texts, sectionMatrixCell, questionNumber);
                          }
                          else {
                             this.writeFrequencyTable(report, rse, reportQuestionBean, texts, sectionMatrixCell, questionNumber);
                          }
                          break;
                       case 3:
                          currentItemsLabel = texts.getCheckboxItems();
                          this.writeOptionTable(report, rse, reportQuestionBean, texts, sectionMatrixCell, questionNumber);
                          break;
                       case 6:
                       case 7:
                          currentItemsLabel = texts.getNumericItems();
                          if (rse.isStatisticalDetailsOn() && reportQuestionBean.getOptionCount() > 0) {
                             this.writeCumulativeTable(report, rse, reportQuestionBean, texts, sectionMatrixCell, questionNumber);
                          }
                          else {
                             this.writeStatisticsOnly(report, rse, reportQuestionBean, texts, sectionMatrixCell, questionNumber);
                          }
                          break;
                       default:
                          break;
                       }
                    } //else there is data
                 } //else not text
              }
           }
        }
     }
  }

  /**
   * Writes a single header row for the cross tab data
   */
  private void writeHeaderRow(ReportTexts texts, ReportElement rse, Section section, float tableWidth, int questionNumber) {
     // Builds the legend table for the cross tab: a bold title, then one line per enabled figure
     // in the same order in which formatCountText stacks them in each cell (flags 13 to 17), so
     // readers can match the lines. It takes the last cross-tab table's width.
     PdfPTable table = new PdfPTable(1);
     table.setWidthPercentage(tableWidth);
     table.setHorizontalAlignment(Element.ALIGN_CENTER);
     table.addCell(createTitleNoteCell(asteriskString + texts.getNumberSequence()));
     if (rse.getReportType(13)) {
        table.addCell(createNoteCell(texts.getAbsoluteFrequency()));
     }
     if (rse.getReportType(14)) {
        table.addCell(createNoteCell(texts.getRelativeFrequencyColumn()));
     }
     if (rse.getReportType(15)) {
        table.addCell(createNoteCell(texts.getRelativeFrequencyRow()));
     }
     if (rse.getReportType(16)) {
        table.addCell(createNoteCell(texts.getRelativeFrequency()));
     }
     if (rse.getReportType(17)) {
        table.addCell(createNoteCell(texts.getAdjustedFrequency()));
     }

     // The legend is added with no spacing and unwrapped, so it sits directly below the last
     // cross-tab table.
     addTable(section, table, false, false);
  }

   /*
    * Writes the cross tab data. writes data in smaller tables
    * so that the page layout stays intact.
    *
    * No frequency tables are needed, only information about
    * calculations
    * @param bean ReportCrossTabBean containing the report's data
    */
   private void writeCrossTab(Report report, ReportElement rse, ReportCrossTabBean bean, ReportTexts texts, Section section, int questionNumber) {
      //Write the cross tab charts
      writeCrossTabCharts(report, rse, bean, section);

      // The extra column is the sums column, whose data sits at the last column index of the
      // cross-tab array.
      int crossTabColumnCountWithSums = bean.getCrossTabColumnCount() + 1;
      int crossTabRowCount = bean.getCrossTabRowCount();
      int totalTables = crossTabColumnCountWithSums / crossTabColumnsPerTable;
      int remainerTables = crossTabColumnCountWithSums % crossTabColumnsPerTable;

      // Example: 21 columns give 2 full tables and a remainder of 3, so totalTables becomes 3;
      // with 18 columns the remainder is 0 and two full tables suffice.
      if (remainerTables > 0) {
         //If there is something left, we need one extra table for it:
         totalTables++;
      }
      int noCurrCol;  //final number of columns in the current table
      int i=0;  //loop variable
      int startCol = 0, stopCol = 0;
      float tableWidth = 100f;
      String crossTabValue;
      String columnTitle;
      PdfPCell pdfCellTitle;
      //Write the tables in the crosstab:
      for (i = 0; i < totalTables; i++) {
         boolean lastTable = (i == (totalTables - 1));
         //Note that the last table may have a different number of columns than the other tables
         noCurrCol = crossTabColumnsPerTable;
         if (lastTable && remainerTables > 0) {
            noCurrCol = remainerTables;
         }

         //Calculate the width of the table in percent
         tableWidth = ((float)(noCurrCol+1))/((float)(crossTabColumnsPerTable+1));
         tableWidth *= 100.0f;
         PdfPTable table = new PdfPTable(noCurrCol + 1);
         table.setWidthPercentage(tableWidth);

         //Write an empty cell at the upper left part of the table.
         //Use the crossTabHeaderHeight as cell height.
         pdfCellTitle = createHeaderCell(emptyString);
         pdfCellTitle.setFixedHeight(crossTabHeaderHeight);
         table.addCell(pdfCellTitle);
         // Table i covers columns from i * 9 up to but excluding startCol + noCurrCol; with 21
         // columns the third table covers 18, 19 and 20, where 20 is the sums column.
         startCol = i * (crossTabColumnsPerTable);
         stopCol = startCol + noCurrCol;

         for (int column = startCol; column < stopCol; column++) {
            // Every index below the last is a real column with a name; the last index is the sums
            // column and gets the Sum header.
            if (column < (crossTabColumnCountWithSums - 1)) {
               table.addCell(createHeaderCell
                             (com.bridalix.survey.view.util.HtmlEntities.unescapeMarkup(
                             Util.convertFromISOtoCP1252(
                             bean.getColumnNames()[column].getListItemName()))));
            }
            else {
               table.addCell(createHeaderCell(texts.getSum()));
            }
         }//cross tab column count

        //Write rows for each title column
        for (int row = 0; row <= crossTabRowCount; row++) { //the rows of the table
           columnTitle = emptyString;

           if (row < (crossTabRowCount)) {
              columnTitle = com.bridalix.survey.view.util.HtmlEntities.unescapeMarkup( Util.convertFromISOtoCP1252( bean.getRowNames()[row].getListItemName()));
           }
           //If last row, a sums row.
           else if (row == crossTabRowCount) {
              columnTitle = texts.getSum();
           }
           //Add columnTitle to the table.
           table.addCell(createHeaderCell(columnTitle));
           //Add the data cells into the row
           for(int column = startCol; column < stopCol; column++) {
              crossTabValue = formatCountText(bean.getCrossTabArray()[column][row], rse, row, column, crossTabRowCount, crossTabColumnCountWithSums);
                 // Inner values get plain cells, while the sums row and the sums column get the
                 // pale gray highlight.
                 if( (row != (crossTabRowCount)) && (column != (crossTabColumnCountWithSums - 1))) {
                    table.addCell(this.createValueCell(crossTabValue));
                 }
                 else {
                    table.addCell(this.createHighlightCell(crossTabValue));
                 }
           } //for each data column
        } //for each row
        //Set this table in the pdf representation of the crosstab
        addTable(section, table, true, false);
        startCol += noCurrCol;

        // The legend follows only the last table and uses that table's width.
        if (lastTable) {
           //Write the header with the description of the numbers in the table
           writeHeaderRow(texts, rse, section, tableWidth, questionNumber);
        }
     }
  }

   /**
    * Writes the free text data of a question
    */
   private void writeFreeText(ReportQuestionData qd, ReportTexts texts, Section section, int questionNumber) {
      // A null free-text bean means there is nothing to write, and no no-data note is added.
      ReportTextBean textBean = qd.getFreeTextBean();

      if (textBean != null) {
         this.writeTextList(textBean, texts, section, questionNumber);
      }
   }

   /**
    * The other-choice texts use the last-choice title instead of the ordinary text list title.
    */
   private void writeMultipleOther(ReportMultipleBean multiple, ReportTexts texts, Section section, int questionNumber) {
      ReportTextBean textBeanOther = multiple.getMultipleOtherBean();
      if (textBeanOther != null) {
         this.writeTextListWithTitle(textBeanOther, texts, section, questionNumber, true);
      }
   }

   /**
    * Writes the essay data of a question
    */
   private void writeEssays(Report report, ReportElement rse, ReportQuestionData qd, ReportTexts texts, Section section, int questionNumber) {
      // The essay array itself must not be null, but null entries are skipped. Each essay becomes
      // a subsection titled by its items label or its element title.
      ReportBean[] essayBeans = qd.getEssayBeans();

      for(int i=0; i < essayBeans.length; i++) {
         if(essayBeans[i] != null) {
            Section sectionEssay = null;
            ReportBean reportMultipleEssayBean = essayBeans[i];
            //Get the essay type
            int essayQuestionDataType = reportMultipleEssayBean.getDataType();
            String itemsLabel = reportMultipleEssayBean.getItemsLabel();
            if (itemsLabel == null) {
               itemsLabel = reportMultipleEssayBean.getElementTitle();
            }
            Paragraph p = new Paragraph(itemsLabel, sectionFont);
            p.setSpacingBefore(sectionSpacing);

            // Code 3 marks a text essay, shown only when flag 7 is set. Other codes are cast to
            // ReportQuestionBean, and codes outside 1, 2, 4 and 5 leave only the title.
            if (essayQuestionDataType == 3) { //text essay
               if(rse.getReportType(7)) {
                  sectionEssay = section.addSection(p);
                  sectionEssay.setNumberDepth(0);
                  ReportTextBean beanText = (ReportTextBean)reportMultipleEssayBean;
                  if (beanText.getTextArray().size() == 0) {
                     writeNoData(texts, sectionEssay);
                  }
                  else {
                     this.writeTextList(beanText, texts, sectionEssay, questionNumber);
                  }
               }
            }
            else {
               sectionEssay = section.addSection(p);
               sectionEssay.setNumberDepth(0);
               ReportQuestionBean reportQuestionBean = (ReportQuestionBean)reportMultipleEssayBean;
               if (reportQuestionBean.getTotalRespondentCountQuestion() == 0) {
                  writeNoData(texts, sectionEssay);
               }
               else {
                  switch (essayQuestionDataType) {
                  case 1:
                     currentItemsLabel = texts.getDropdownItems();
                     if (rse.isStatisticalDetailsOn()) {
                        this.writeCumulativeTable(report, rse, reportQuestionBean, texts, sectionEssay, questionNumber);
                     }
                     else {
                        this.writeFrequencyTable(report, rse, reportQuestionBean, texts, sectionEssay, questionNumber);
                     }
                     break;
                  case 2:
                     currentItemsLabel = texts.getCheckboxItems();
                     this.writeOptionTable(report, rse, reportQuestionBean, texts, sectionEssay, questionNumber);
                     break;
                  case 4:
                  case 5:
                     currentItemsLabel = texts.getNumericItems();
                     if (rse.isStatisticalDetailsOn() && reportQuestionBean.getOptionCount() > 0) {
                        this.writeCumulativeTable(report, rse, reportQuestionBean, texts, sectionEssay, questionNumber);
                     }
                     else {
                        this.writeStatisticsOnly(report, rse, reportQuestionBean, texts, sectionEssay, questionNumber);
                     }
                     break;
                  default:
                     break;
                  }
               } //else there is data
            } //else not text
         } //if not null
      } //for
   }

   /**
    * Writes the free text data of a question
    */
   private void writeTextList(ReportTextBean textBean, ReportTexts texts, Section section, int questionNumber) {
      this.writeTextListWithTitle(textBean, texts, section, questionNumber, false);
   }

   /**
    * An empty text list writes nothing at all, so callers that want the no-data note check the
    * size first. The URL list runs parallel to the text list and must have at least as many
    * entries, or get(j) throws IndexOutOfBoundsException.
    */
   private void writeTextListWithTitle(ReportTextBean textBean, ReportTexts texts, Section section, int questionNumber, boolean otherOptionSelected) {
      ArrayList arrayListTextBeans = textBean.getTextArray();
      ArrayList arrayListURL = textBean.getUrlArray();
      if (arrayListTextBeans.size() > 0) {
         PdfPTable table = new PdfPTable(1);
         table.setWidthPercentage(tableWidthPercent);
         table.setSpacingBefore(tableSpacing);
         // otherOptionSelected only picks the header text.
         if (otherOptionSelected) {
            table.addCell(createHtmlCell(texts.getTextListTitleLastChoice(), (String) null, boldBodyFont));
         }
         else {
            table.addCell(createHtmlCell(texts.getTextListTitle(), (String) null, boldBodyFont));
         }
         addBorderRow(table, 1, Color.black);

         for (int j = 0; j < arrayListTextBeans.size(); j++) {
            String text = ((ListItem) arrayListTextBeans.get(j)).getListItemName();
            String url = ((ListItem) arrayListURL.get(j)).getListItemName();
            table.addCell(this.createHtmlCell(text, url, bodyFont));
            // Light gray rules separate the entries and black rules frame the list; no light rule
            // follows the last entry.
            if (j < arrayListTextBeans.size()-1) {
               addBorderRow(table, 1, new Color(192, 192, 192));
            }
         }
         addBorderRow(table, 1, Color.black);

         section.add(table);
      }
   }

   /**
    * Writes the report that was created by the plugin
    */
   private void writePluginReports(Report report, ReportElement rse, Chapter chapter, int questionNumeral) {
      // Each plugin type name is looked up in PluginManager, and names with no plugin are skipped.
      // The plugin gets the survey id, question index and report id and returns HTML, which
      // createHtmlCell turns into text chunks plus images from its img tags.
      StringList pluginReportList = rse.getPluginReportTypes();
      if ((pluginReportList != null) && (pluginReportList.size() > 0)) {
         for (int i = 0; i < pluginReportList.size(); i++) {
            IReportElement plugin = (IReportElement) PluginManager.getPlugin(pluginReportList.get(i));
            if (plugin != null) {
               String pluginReport = plugin.getQuestionReportHTML(report.getSurveyId(), questionNumeral, report.getReportId());
               PdfPTable table = new PdfPTable(1);
               table.setWidthPercentage(tableWidthPercent);
               table.setSpacingBefore(tableSpacing);
               table.addCell(this.createHtmlCell(pluginReport, (String) null, bodyFont));
               chapter.add(table);
            }
         }
      }
   }

   /*
    * Dealing with cells with empty data set
    */
   private void writeNoData(ReportTexts texts, Section section) {
      // Four leading spaces indent the italic note.
      Paragraph p = new Paragraph("    " + texts.getNoDataToReport(), noDataFont);
      p.setSpacingBefore(tableSpacing);
      section.add(p);
   }

   /*
    * Setting a border row
    */
   private void addBorderRow(PdfPTable table, int cellSpan, Color borderColor) {
      // An empty cell spanning cellSpan columns with only a bottom border draws a thin rule. The
      // span must equal the table's column count for the rule to fill a row; a shorter span leaves
      // the rest of the row to the next cells added.
      PdfPCell pdfCellEmpty = new PdfPCell();
      pdfCellEmpty.setColspan(cellSpan);
      pdfCellEmpty.setFixedHeight(this.separatorHeight);
      pdfCellEmpty.setBorderColor(borderColor);
      pdfCellEmpty.setBorderWidthLeft(0);
      pdfCellEmpty.setBorderWidthRight(0);
      pdfCellEmpty.setBorderWidthTop(0);
      pdfCellEmpty.setBorderWidthBottom(1);
      table.addCell(pdfCellEmpty);
   }

   /*
    * Creates a paragraph containing the title text, formatted
    * in the question title font. Adds the text before, the question
    * text that may contain html and the text after to the same paragraph,
    * and sets the paragraph as the title of the section.
    */
   private void addQuestionTitleAndText(String title, String text, String textBefore, String textAfter, Section section) {
      // Only the first 100 characters of the text are logged.
      if (log.isDebugEnabled()) {
         log.debug("ReportPdfElementWriter.addQuestionTitleAndText(): start. Text (first 100 chars): " + Utilities.truncate(text, 100));
      }

      Paragraph p = new Paragraph();

      // The title chunk ends with a newline so the question text starts on its own line.
      if(!Utilities.isNullOrEmpty(title)) {
         p.add(new Chunk(title+newlineString, questionTitleFont));
      }

      if (!Utilities.isNullOrEmpty(textBefore)) {
         // The texts before and after get blank lines around them and a null font, which makes
         // addHtmlText use the body font; only the question text uses the bold question text font.
         addHtmlText(newlineString + textBefore + newlineString + newlineString, p, null);
      }

      //Add the question text, images in it are added as images
      addHtmlText(text, p, questionTextFont);

      if(!Utilities.isNullOrEmpty(textAfter)) {
         addHtmlText(newlineString + newlineString + textAfter, p, null);
      }

      //Add the question title and text to the section
      section.setTitle(p);
      p.setSpacingBefore(questionSpacing);
      if (log.isDebugEnabled()) {
         log.debug("ReportPdfElementWriter.addQuestionTitleAndText(): end.");
      }
   }

   /*
    * Adds the text parts as chunks and the images of the img tags as images to the paragraph.
    * The image is scaled to the width and height attributes of the tag when both are given.
    */
   public void addHtmlText( String str, Paragraph paragraph, Font font ) {
      // A null string adds nothing.
      if (str == null) {
         return;
      }
      ArrayList parts = parseHtmlParts(str);

      for(int i=0; i < parts.size(); i++) {
         String text = (String)parts.get(i);

         if (text.startsWith(imageUrlPrefix + "http")) {
            String imgUrl = text.substring(imageUrlPrefix.length());
            try {
               int width=0, height=0;
               //The url may be followed by the other attributes of the img tag
               if(imgUrl.indexOf(spaceString)>-1) {
                  String attributes = imgUrl.replaceAll("'", emptyString).replaceAll("\"", emptyString);

                  String widthStr;
                  int pos = attributes.indexOf("width=");
                  if(pos==-1) {
                     widthStr = null;
                  }
                  else if(attributes.indexOf(spaceString, pos)>-1) {
                     widthStr = attributes.substring(pos+6, attributes.indexOf(spaceString,pos));
                  }
                  else {
                     widthStr = attributes.substring(pos+6, attributes.length());
                  }

                  String heightStr;
                  pos = attributes.indexOf("height=");
                  if(pos==-1) {
                     heightStr = null;
                  }
                  else if(attributes.indexOf(spaceString,pos)>-1) {
                     heightStr = attributes.substring(pos+7, attributes.indexOf(spaceString, pos));
                  }
                  else {
                     heightStr = attributes.substring(pos+7, attributes.length());
                  }

                  // Both sizes must be present; if either is absent or parses to 0, the image is
                  // scaled by imageScalePercent instead.
                  if(heightStr != null && widthStr != null && heightStr.length() > 0 && widthStr.length() > 0) {
                     width = Utilities.parseInt(widthStr.trim(), 0);
                     height = Utilities.parseInt(heightStr.trim(), 0);
                  }

                  //Cut the attributes after the file extension
                  if(imgUrl.indexOf(".jpg")>-1) {
                     imgUrl = imgUrl.substring(0, imgUrl.indexOf(".jpg")+4);
                  }
                  else if(imgUrl.indexOf(".gif")>-1) {
                     imgUrl = imgUrl.substring(0, imgUrl.indexOf(".gif")+4);
                  }
                  else if(imgUrl.indexOf(".png")>-1) {
                     imgUrl = imgUrl.substring(0, imgUrl.indexOf(".png")+4);
                  }
                  else if(imgUrl.indexOf(".bmp")>-1) {
                     imgUrl = imgUrl.substring(0, imgUrl.indexOf(".bmp")+4);
                  }
                  else if(imgUrl.indexOf(".tif")>-1) {
                     imgUrl = imgUrl.substring(0, imgUrl.indexOf(".tif")+4);
                  }
               }

               imgUrl = imgUrl.replaceAll("'", emptyString);
               imgUrl = imgUrl.replaceAll("\"", emptyString);
               imgUrl = imgUrl.trim().replaceAll(" ", "%20");

               Image image = readImage(imgUrl);
               // Absolute scaling uses the tag's width and height in PDF units; otherwise the
               // image is scaled to 65.5%.
               if(width >0 && height>0) {
                  image.scaleAbsoluteHeight(height);
                  image.scaleAbsoluteWidth(width);
               }
               else {
                  image.scalePercent(imageScalePercent);
               }

               paragraph.add(image);
            }
            catch (IOException ie) {
               // A failed download, a malformed URL (MalformedURLException is an IOException) or
               // an unreadable format only logs a warning; that image is left out and the
               // remaining parts are still added.
               log.warn("Could not get the image at " + imgUrl + ".");
               if (imgUrl.startsWith("https")) {
                  log.warn("In order to read images from HTTPS, the remote server should hava a CA trusted sertificate.");
               }

               StringWriter sw = new StringWriter();
               ie.printStackTrace(new PrintWriter(sw));
               log.warn(sw.toString());
            }
            catch (BadElementException be) {
               StringWriter sw = new StringWriter();
               be.printStackTrace(new PrintWriter(sw));
               log.warn(sw.toString());
            }
         }
         else {
            // Text parts use the given font, or the body font when it is null.
            paragraph.add(new Chunk(text, (font != null ? font : bodyFont)));
         }
      }
   }

   /*
    * Adds the chart as an image to the table
    */
   private void addChartToTable(Chart chart, PdfPTable table, int wd, int hgt) {
      try {
         // The chart is drawn at the requested width and at a height clamped to maxImageHeight,
         // then scaled to 65.5% to fit the table width set by the chart writers.
         Image image = Image.getInstance(chart.getImage(wd, Math.min(hgt, maxImageHeight)), null);
         image.scalePercent(imageScalePercent);

         // The cell keeps the image's scaled size, because false means the image is not fitted to
         // the cell, with 10-unit padding above and below and no border.
         PdfPCell cell = new PdfPCell(image, false);
         cell.setPaddingTop(smallSpacing);
         cell.setPaddingBottom(smallSpacing);
         cell.setBorderWidth(0);
         cell.setHorizontalAlignment(Element.ALIGN_CENTER);
         table.addCell(cell);
      }
      catch (DocumentException docex) {
         //The chart is left out of the report
      }
      catch (IOException ioex) {
         // A chart image that cannot be converted stops the report, whereas a DocumentException
         // above only drops that chart.
         SurveyException se = new SurveyException("Error while getting instance of a PDF image from an AWT image "
                                                  + ioex.getMessage());
         se.addMethodCallTrace("ReportPdfWriter.addChartToTable()");
         throw se;
      }
   }

   /*
    * Add the table to the section, optionally wrapped in a full width table
    */
   private void addTable(Section section, PdfPTable table, boolean nvmInd, boolean nvmWrap) {
      // nvmWrap puts the table in a borderless cell of a full-width one-column table; nvmInd adds
      // tableSpacing before it, on the outer table when wrapping. Unwrapped tables with spacing
      // may also split across pages.
      if (nvmWrap) {
         PdfPTable outerTable = new PdfPTable(1);
         outerTable.setWidthPercentage(fullWidthPercent);
         if (nvmInd) {
            outerTable.setSpacingBefore(tableSpacing);
         }
         PdfPCell cell = new PdfPCell(table);
         cell.setBorder(0);
         outerTable.addCell(cell);
         section.add(outerTable);
      }
      else {
         if (nvmInd) {
            //The table may be split across pages.
            table.setKeepTogether(false);
            //Set the space before the table
            table.setSpacingBefore(tableSpacing);
         }
         section.add(table);
      }
   }

   /**
    * All these cell helpers funnel into createCell, which gives borderless cells with bottom
    * padding and a white background unless a colour is passed.
    */
   private PdfPCell createTextCell(String cellContent, Font dfont) {
      return this.createLinkCell(cellContent, (String)null, dfont);
   }

   /*
    * Create a new cell with a child paragraph inside
    */
   private PdfPCell createLinkCell(String cellContent, String url, Font dfont) {
      return this.createCell(cellContent, url, dfont, Color.white);
   }
   /*
    * Create a new cell with a child paragraph inside
    */
   private PdfPCell createColoredCell(String cellContent, Font dfont, Color backgroundColor) {
      return this.createCell(cellContent, (String)null, dfont, backgroundColor);
   }

   /**
    * Adds one empty coloured cell, not a whole row; a row is complete only once the table's column
    * count of cells has been added.
    */
   public void addColorRow(PdfPTable table, Color color) {
      table.addCell(this.createColoredCell(emptyString, bodyFont, color));
   }

   /*
    * Create a new cell with a child paragraph inside
    */
   private PdfPCell createCell(String cellContent, String url, Font dfont, Color color) {
      // The text is cleaned before it goes into an Anchor; with a non-null url the anchor becomes
      // a clickable link in the PDF.
      cellContent = Utilities.cleanText(cellContent);
      Anchor anchor = new Anchor(cellContent, dfont);

      if(url != null) {
         anchor.setReference(url);
      }

      Paragraph paragraph = new Paragraph();
      paragraph.setFont(dfont);
      paragraph.add(anchor);

      PdfPCell cell = new PdfPCell(paragraph);
      cell.setBorder(0);
      cell.setPaddingBottom(cellPaddingBottom);
      cell.setBackgroundColor(color);

      return cell;
   }

   /**
    * Sets the passed table to full width before wrapping it, so the caller's table is changed too.
    */
   private PdfPCell wrapTable(PdfPTable table, Color color) {
      table.setWidthPercentage(fullWidthPercent);
      PdfPCell cell = new PdfPCell(table);
      cell.setBorder(0);
      cell.setPaddingBottom(cellPaddingBottom);
      cell.setBackgroundColor(color);
      
      return cell;
   }

   /*
    * Create a new cell with a child paragraph inside
    */
   private PdfPCell createHeaderCell(String cellContent) {
      // Header cells keep iText's default cell border, unlike createCell's borderless cells, and
      // these borders draw the cross-tab grid.
      cellContent = Utilities.cleanText(cellContent);
      Paragraph paragraph = new Paragraph(cellContent, this.smallBoldFont);
      PdfPCell headerCell = new PdfPCell(paragraph);
      headerCell.setBackgroundColor(this.lightGrayColor);
      headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
      headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
      headerCell.setPaddingBottom(cellPaddingBottom);
      return headerCell;
   }

   /*
     * Create a new cell with a child paragraph inside.
     * Doesn't paint the background.
     */
    private PdfPCell createValueCell(String cellValue) {
     // Value text is not cleaned, since formatCountText builds it from counts and formatted
     // ratios.
     Paragraph paragraph = new Paragraph(cellValue, this.smallFont);
       PdfPCell valueCell = new PdfPCell(paragraph);
       valueCell.setHorizontalAlignment(Element.ALIGN_CENTER);
       valueCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
       valueCell.setPaddingBottom(cellPaddingBottom);
       return valueCell;
    }

    /*
     * Create a new cell with a child paragraph inside.
     * Paints the pale gray background.
     */
   private PdfPCell createHighlightCell(String cellValue) {
      Paragraph paragraph = new Paragraph(cellValue, this.smallFont);
      PdfPCell valueCell = new PdfPCell(paragraph);
      valueCell.setBackgroundColor(this.paleGrayColor);
      valueCell.setHorizontalAlignment(Element.ALIGN_CENTER);
      valueCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
      valueCell.setPaddingBottom(cellPaddingBottom);
      return valueCell;
   }

   /*
    * Create a new cell with a child paragraph inside
    */
   private PdfPCell createNoteCell(String content) {
      // Note cells are borderless, in the tiny font, and make up the cross-tab legend;
      // createTitleNoteCell is the bold variant for its first line.
      content = Utilities.cleanText(content);
      Paragraph paragraph = new Paragraph(content, this.tinyFont);
      PdfPCell noteCell = new PdfPCell(paragraph);
      noteCell.setBorder(0);
      return noteCell ;
    }

    /*
     * Create a new cell with a child paragraph inside
     */
    private PdfPCell createTitleNoteCell(String content) {
      content = Utilities.cleanText(content);
      Paragraph paragraph = new Paragraph(content, this.tinyBoldFont);
      PdfPCell noteCell = new PdfPCell(paragraph);
      noteCell.setBorder(0);
      return noteCell ;
    }

    /**
     * Reads the image at the URL; a format ImageIO cannot read is an IOException.
     */
    private static Image readImage(String imgUrl) throws IOException, BadElementException {
       // ImageIO.read returns null when no registered reader understands the data. Turning that
       // into an IOException lets callers handle unreadable formats and failed downloads in one
       // catch. The read opens a connection to the URL.
       BufferedImage awtImage = ImageIO.read(new URL(imgUrl));
       if (awtImage == null) {
          throw new IOException("Unsupported image format at " + imgUrl);
       }
       return Image.getInstance(awtImage, null);
    }

    /*
     * Create a new cell containing the text parts and the images of the html content.
     * The text is always written in the body font.
     */
    private PdfPCell createHtmlCell(String content, String url, Font dfont) {
       // Unlike addHtmlText, this adds images inline as chunks at 65.5% without reading width or
       // height, and text parts always use the body font.
       content = Utilities.cleanText(content);
       Paragraph paragraph = new Paragraph();

       ArrayList parts = parseHtmlParts(content);
       for(int i=0; i < parts.size(); i++) {
          String text = (String)parts.get(i);
          if (text.startsWith(imageUrlPrefix + "http")) {
             String imgUrl = text.substring(imageUrlPrefix.length());

             try {
               Image image = readImage(imgUrl);
               image.scalePercent(imageScalePercent);

               // A Chunk with zero offsets places the image on the text line so it flows with the
               // words.
               paragraph.add(new Chunk(image, 0, 0));
             }
             catch (IOException ie) {
                log.warn("Could not get the image at " + imgUrl + ".");
                if (imgUrl.startsWith("https")) {
                   log.warn("In order to read images from HTTPS, the remote server should hava a CA trusted sertificate.");
                }
 
                StringWriter sw = new StringWriter();
                ie.printStackTrace(new PrintWriter(sw));
                log.warn(sw.toString());
             }
             catch (BadElementException be) {
                StringWriter sw = new StringWriter();
                be.printStackTrace(new PrintWriter(sw));
                log.warn(sw.toString());
             }
          }
          else {
             paragraph.add(new Chunk(text, bodyFont));
          }
       }

       PdfPCell noteCell = new PdfPCell(paragraph);
       noteCell.setBorder(0);
       noteCell.setPaddingBottom(cellPaddingBottom);
       noteCell.setPaddingTop(cellPaddingTop);
       return noteCell;
   }


   /*
    * Outputs a count bean to a formatted String object.
    * Creates the string incorporating the layout and content information
    * in the ReportElement object.
    */
   private String formatCountText(ReportCountBean countBean, ReportElement rse, int numero, int dati, int titoli, int locale) {
      // Builds the stacked lines of one cross-tab cell, one per enabled flag in the order 13 to
      // 17, and a null bean gives an empty cell. writeCrossTab passes the row index, the column
      // index, the row count and the column count including sums as numero, dati, titoli and
      // locale.
      String value = emptyString;

      //Quality assurance
      if(countBean == null ) {
         return value;
      }
      // Absolute frequency
      if ( rse.getReportType(13)) {
         // Example: with flags 13 and 16 on, count 5 and ratio3 12.5, the cell shows 5 on one line
         // and 12.5% on the next.
         value += countBean.getCount();
      }
      // Relative frequency columnar
      if ( rse.getReportType(14)) {
         if (dati < locale) {
            value += newlineString + formatNumber(countBean.getRatio(), numericPrecision) + percentString;
         }
         else if(dati==locale) {
            value +=  newlineString + dashString;
         }
      }
      // Relative frequency row
      if ( rse.getReportType(15)) {
         // On the sums row numero equals titoli, so the row ratio is replaced by a dash there.
         if (numero<titoli) {
            value +=  newlineString + formatNumber(countBean.getRatio2(), numericPrecision) + percentString;
         }
         else if(numero==titoli) {
            value +=  newlineString + dashString;
         }
      }
      // Relative frequency total
      if ( rse.getReportType(16)) {
         value += newlineString + formatNumber(countBean.getRatio3(), numericPrecision) + percentString;
      }
      // Adjusted frequency
      if ( rse.getReportType(17) ) {
         value += newlineString + formatNumber(countBean.getRatio4(), numericPrecision) + percentString;
      }

      return value;
   }

   public String formatNumber(double number, int precision) {
      // Sets the maximum fraction digits on the shared format before each use while the minimum
      // stays at the default. With precision 2, 12.3456 prints as 12.35 and 12.5 as 12.5, and in
      // an English locale 1234.5 prints as 1,234.5.
      numberFormat.setMaximumFractionDigits(precision);
      return numberFormat.format(number);
   }

   /**
    * Unboxes the value, so a null Double throws NullPointerException; createStatisticsTable checks
    * getAverage() for null before formatting it.
    */
   public String formatNumber(Double number, int precision) {
      numberFormat.setMaximumFractionDigits(precision);
      return numberFormat.format(number.doubleValue());
   }

   /*
    * Parses the html containing string and returns an array list
    * containing text parts and "@IMAGE_URL@" + image_url parts
    * for the img tags
    * @param html the html coded string
    * @return array list of strings
    */
   private static ArrayList parseHtmlParts(String html) {
      ArrayList to_return = new ArrayList();
      if(html == null) {
         return to_return;
      }

      String url=null;
      int textStart = -1; //position of the '>' closing the last image tag
      for(int i = 0; i < html.length(); i++) {
         // Both searches run on a lowercased copy so that <IMG and SRC= also match; the indexes
         // found are then used on the original string.
         int op = html.toLowerCase().indexOf("<img", i);
         int cp = html.toLowerCase().indexOf("src=", i);

         //If found, append the url to the array list
         //The image's url is delimited by double or single quotes.
         if(op > -1 && cp > -1) {
            //Append the text up to the image
            String text = Utilities.trimText(html.substring(textStart+1, op));
            if (!Utilities.isNullOrEmpty(text)) {
               to_return.add(text);
            }

            // The URL starts five characters after src=, just past the opening quote. It ends at
            // the next double quote, or at the next single quote when the rest has no double
            // quote.
            int quote = html.indexOf("\"", cp+5);
            if(quote < 0) {
               quote = html.indexOf("'", cp+5);
            }
            if(quote > -1) {
               url = html.substring(cp+5, quote);
               //Append the image
               if(!Utilities.isNullOrEmpty(url)) {
                  to_return.add(imageUrlPrefix + url);
               }
            }

            //Continue after the end of the image tag
            textStart = html.indexOf(">", op);
            // An unclosed tag sets textStart to the last index, so the trailing text is empty and
            // the loop ends.
            if (textStart < 0) {
               //Unclosed image tag: nothing more to parse
               textStart = html.length() - 1;
            }
            // i becomes the position of the closing '>', and the loop's i++ resumes the search
            // just after the tag.
            i = textStart;
         }
         else {
            //No more images to parse - append the rest of the string
            String text = Utilities.trimText(html.substring(textStart+1, html.length()));
            // The text after the last image, or the whole string when there is no image, is
            // trimmed and kept only if it is not empty; setting i to the length ends the loop.
            if(!Utilities.isNullOrEmpty(text)) {
               to_return.add(text);
            }
            i = html.length();
         }
      }

      return to_return;
   }
}
