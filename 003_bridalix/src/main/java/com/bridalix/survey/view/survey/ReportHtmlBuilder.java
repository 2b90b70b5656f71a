/*
 * Renders a survey report as nested HTML tables whose results are chart images served by a chart
 * servlet. buildReportHtml walks the report's elements; each gets a header, then either one
 * combined chart for multi-question elements or a block per question. A question block holds
 * tag-field charts, then a single chart, per-cell and per-group matrix charts, or a localized "not
 * available" note, followed by any plugin output. Every chart is an img tag whose URL carries the
 * report id, element index, question number and, as needed, item, cell, group and rating-row
 * indexes plus the caller's tr value. All methods are static and append into StringBuffers that
 * callers splice together.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.RespondentInvite;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportQuestionData;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;
import com.bridalix.survey.business.report.databean.ReportMatrixGroupBean;
import com.bridalix.survey.business.report.databean.ReportQuestionBean;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IReportElement;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportHtmlBuilder {

   // Report chart parameter names
   protected static final String reportIdParam       = "rId";
   /**
    * These names form the query string of every chart URL built below; the element index is the
    * position in report.getElementList().
    */
   protected static final String elementParam        = "ep";  // report element index
   protected static final String timestampParam      = "ts";
   protected static final String questionNumberParam = "qn";
   /**
    * Item index is the tag field's position in q.getTagFields().
    */
   protected static final String itemParam           = "ip";  // item index
   protected static final String columnParam         = "col"; // report matrix column
   protected static final String rowParam            = "row"; // report matrix row
   /**
    * Position in the matrix's groups array; cell charts pass -1 here, and whole-group charts pass
    * -1 for the rating row.
    */
   protected static final String groupBeanParam      = "gbp";
   protected static final String ratingRowParam      = "rrow";

   /**
    * @param baseURL         The base url to the servlet context root
    ********************************************************************************************************/
   protected static StringBuffer buildReportHtml(final SurveyProxy survey, final Report report, final RespondentInvite invite, final String baseURL, final String trParam) {

      // One outer table; the description and each element add their own rows.
      StringBuffer buf = new StringBuffer();
      buf.append("<table border=0 callpadding=0 width=\"100%\" class=rtp_report>");
      appendReportDescription(buf, report);

      // Raw ArrayList, so each entry is cast to ReportElement.
      ArrayList elements = report.getElementList();
      for (int elementIndex = 0; elementIndex < elements.size(); elementIndex++) {
         ReportElement element = (ReportElement)elements.get(elementIndex);
         IntegerList qnumbers = element.getQuestionNumbers();
         appendElementHeader(buf, element);

         buf.append("<tr><td>");

         // getReportType(3) selects one combined chart for the whole element instead of a block
         // per question number.
         if (element.getReportType(3)) {

            buf.append(buildMultiQuestionHtml(report, element, elementIndex, baseURL, trParam));

         }
         else {
            for (int i = 0; i < qnumbers.size(); i++) {

               // A spacer table goes between consecutive questions, never before the first.
               if (i > 0) {
                  buf.append("<table><tr><td class=betweenQuestions></td></tr></table>");
               }
               // Each entry of qnumbers is a survey question index, passed on to
               // survey.getQuestionAt.
               buf.append(buildQuestionHtml(survey, report, elementIndex, qnumbers.getInt(i), invite, baseURL, trParam));

            }
         }
         buf.append("</td></tr>");
      }
      buf.append("</table>");
      return buf;
   }

   private static void appendReportDescription(final StringBuffer buf, final Report report) {
      // The report description is emitted as-is, without the line-break conversion applied to
      // element descriptions.
      if (Utilities.isNullOrEmpty(report.getDescription()) == false) {
         buf.append("<tr><td class=rtp_report_desc>");
         buf.append(report.getDescription()).append("</td><tr>");
      }
   }

   private static void appendElementHeader(final StringBuffer buf, final ReportElement element) {
      buf.append("<tr><td><table cellpadding=0 cellspacing=0 border=0 class=rtp_element>");
      // The heading is inserted untouched, so it may carry HTML; the description below goes
      // through Util.displayLineBreaks.
      if (!Utilities.isNullOrEmpty(element.getHeading())) {
         buf.append("<tr><td height=5></td></tr>");
         buf.append("<tr><td class=rtp_element_heading height=0 valign=top>");
         buf.append(element.getHeading()).append("</td><tr>"); // html question heading
      }
      if (!Utilities.isNullOrEmpty(element.getDescription())) {
         buf.append("<tr><td class=rtp_element_desc height=0 valign=top>");
         buf.append(Util.displayLineBreaks(element.getDescription()));
         buf.append("</td></tr>");
      }
      buf.append("</table></tr></td>");
   }

   private static StringBuffer buildQuestionHtml(final SurveyProxy survey, final Report report,
                                                 final int elementIndex,    final int qnumber,
                                                 final RespondentInvite invite, final String baseURL, final String trParam) {
      StringBuffer buf = new StringBuffer();
      // The element is looked up again by index so the helpers below receive the same element the
      // caller iterated.
      Question q = survey.getQuestionAt(qnumber);
      ReportElement element = report.getElement(elementIndex);

      buf.append("<table cellpadding=0 cellspacing=0 border=0 class=rtp_question><tr><td  class=rtp_question_text>");
      appendQuestionText(buf, q, invite);

      buf.append("</td></tr><tr></tr>");

      buf.append("<tr><td class=rtp_question_result valign=top>");
      // Tag-field charts are emitted before the question's own chart or matrix charts.
      buf.append(buildTagFieldsHtml(report.getReportId(), element, elementIndex, q, qnumber, baseURL, trParam));

      // Question type 0 gets no chart image; the else branch writes a bracketed "chart: not
      // available" note using the messages "poll.result.chart" and "global.notAvailable" in the
      // survey's language.
      boolean hasSections = (q.getQuestionType() != 0);
      boolean isMatrix    = (q.getQuestionType() == Question.QUESTION_MATRIX);
      if (hasSections) {
         // buildMatrixHtml casts the question to QuestionMatrix, which this type check makes
         // valid.
         if (isMatrix) { // so, support a matrix question

            buf.append(buildMatrixHtml(report, elementIndex, q, qnumber, baseURL, trParam));

         }
         else {  // a normal question

            // Whole-question chart: parameters identify report, element and question but no item
            // or cell.
            buf.append(buildChartTag(element, baseURL, createQuestionParams(report.getReportId(), elementIndex, qnumber, trParam)));

         }
      }
      else { // DOESN'T HAVE SECTIONS
         buf.append("<font size=2><br>[");
         buf.append(Utilities.getMessage("poll.result.chart", survey.getLanguageCode()));
         buf.append(":").append(" ");
         buf.append(Utilities.getMessage("global.notAvailable", survey.getLanguageCode()));
         buf.append("]</font>");
      }

      // Plugin output follows every branch above, including the "not available" note.
      appendPluginReports(buf, survey.getSurveyId(), report.getReportId(), element, qnumber);

      buf.append("</td></tr></table>");
      return buf;
   }

   /**
    * The tr pair always comes last; the chart servlet identifies the question from rId, ep and qn.
    */
   private static String[][] createQuestionParams(final long reportId, final int elementNum, final int qnumber, final String trParam) {
      return new String[][] {
         {reportIdParam, reportId + ""},
         {elementParam, elementNum + ""},
         {questionNumberParam, qnumber + ""},
         {"tr", trParam}
      };
   }

   /**
    * Example: report 7, element 0, question 3, tag field 2 yields rId=7, ep=0, qn=3, ip=2, tr.
    */
   private static String[][] createItemParams(final long reportId, final int elementNum, final int qnumber, final int itemIndex, final String trParam) {
      return new String[][] {
         {reportIdParam, reportId + ""},
         {elementParam, elementNum + ""},
         {questionNumberParam, qnumber + ""},
         {itemParam, itemIndex + ""},
         {"tr", trParam}
      };
   }

   /**
    * Cell charts set col and row with gbp and rrow at -1; group charts set col and row to -1 and
    * gbp to the group index, with rrow either a rating index or -1 for the whole group.
    */
   private static String[][] createCellParams(final long reportId, final int elementNum, final int qnumber, final int col, final int row, final int groupBeanPos, final int ratingRow, final String trParam) {
      return new String[][] {
         {reportIdParam, reportId + ""},
         {elementParam, elementNum + ""},
         {questionNumberParam, qnumber + ""},
         {columnParam, col + ""},
         {rowParam, row + ""},
         {groupBeanParam, groupBeanPos + ""},
         {ratingRowParam, ratingRow + ""},
         {"tr", trParam}
      };
   }

   private static StringBuffer buildMultiQuestionHtml(final Report report, final ReportElement element, final int elementIndex, final String baseURL, final String trParam) {
      StringBuffer buf = new StringBuffer();
      // With fewer than two question numbers an empty buffer comes back, leaving the element's
      // cell empty.
      if (element.getQuestionNumbers().size() < 2) { // need at least two questions
         return buf;
      }

      buf.append("<table cellpadding=0 cellspacing=0 border=0 class=rtp_question><tr>");
      buf.append("<td class=rtp_question_text valign=top>");
      // Both text lines come from the first ReportQuestionData of the element.
      ReportQuestionData reportQuestionData = element.getReportQuestionData(0);
      buf.append(reportQuestionData.getQuestionText());
      buf.append("<br>");
      buf.append(reportQuestionData.getQuestionText2());
      buf.append("</td></tr>");
      buf.append("<tr><td height=5 class=rtp_question_result>");
      // Question number 0 is passed; the element index identifies what the combined chart covers.
      buf.append(buildChartTag(element, baseURL, createQuestionParams(report.getReportId(), elementIndex, 0, trParam)));
      buf.append("</td></tr></table>");

      return buf;
   }

   /**
    * @param element      The report element
    * @param baseURL      The base url to the servlet context root
    ********************************************************************************************************/
   private static StringBuffer buildChartTag(final ReportElement element, final String baseURL, final String[][] params) {

      // The result is a complete img tag whose src is baseURL, a slash, the chart servlet mapping
      // and the query string.
      StringBuffer buf = new StringBuffer();
      buf.append("<img alt=\"poll chart\" src=\"");
      buf.append(baseURL).append("/").append(Util.getChartServletMapping());

      // write out the parameters
      for (int i = 0; i < params.length; i++)
         Util.addUrlParameter(buf, params[i][0], params[i][1], i == 0);

      // append the timestamp param
      Util.addUrlParameter(buf, timestampParam, "" + TimeUtil.getLongTime(), false);
      // The timestamp, added after the caller's pairs, makes each rendered URL differ so a browser
      // cache keyed on the URL won't reuse an earlier chart; only the first caller pair is flagged
      // as first.
      buf.append("\"");

      buf.append(">");
      return buf;
   }

   private static StringBuffer buildTagFieldsHtml(final long reportId, final ReportElement element, final int elementIndex, final Question q, final int qnumber, final String baseURL, final String trParam) {
      // Raw list; each entry is cast to QuestionTagField.
      ArrayList tagFields = q.getTagFields();
      StringBuffer buf    = new StringBuffer();

      for (int i = 0; i < tagFields.size(); i++) {
         QuestionTagField field = (QuestionTagField)tagFields.get(i);
         // Fields of type TEXT are skipped, but i still counts them, so the item index in the URL
         // stays equal to the position in getTagFields().
         if (field.getTagFieldType() == QuestionTagField.TEXT)  // ignore fixed comments
            continue;
         // A spacer precedes every field whose position is greater than 0.
         if (i > 0)
            buf.append("<table cellpadding=0 cellspacing=0 border=0><tr><td class=betweenQuestions></td></tr></table>");

         buf.append("<table cellpadding=0 cellspacing=0 border=0 class=rtp_question>");
         buf.append("<tr><td  class=rtp_element_heading>");
         // The tag string becomes the chart's heading.
         buf.append(field.getTagString());
         buf.append("</td></tr><tr></tr>");

         buf.append("<tr><td class=rtp_question_result valign=top>");
         buf.append(buildChartTag(element, baseURL, createItemParams(reportId, elementIndex, qnumber, i, trParam)));

         buf.append("</td></tr></table>");
      }
      return buf;
   }

   /**
    * Build a chart for each report-able matrix cell
    *
    ********************************************************************************************************/
   private static StringBuffer buildMatrixHtml(final Report report, final int elementIndex, final Question q, final int qnumber, final String baseURL, final String trParam) {

      // Callers reach this only for QUESTION_MATRIX questions, so the cast holds.
      final QuestionMatrix matrix = (QuestionMatrix)q;
      final int columnCount       = matrix.getColumnCount();
      final int rowCount          = matrix.getRowCount();

      StringBuffer buf = new StringBuffer();
      ReportElement element = report.getElement(elementIndex);

      ReportQuestionData reportQuestionData = element.getReportQuestionData(0);
      // Without report data the bean is null and every heading drawn below falls back to an empty
      // string.
      ReportMatrixBean bean = (reportQuestionData == null) ? null : (ReportMatrixBean)reportQuestionData.getDataBean();

      // first draw the cells
      for (int i = 0; i < rowCount; i++) {
         for (int j = 0; j < columnCount; j++) {
            // getCell takes column then row; j walks columns and i walks rows.
            QuestionMatrixCell cell = matrix.getCell(j, i);

            // Only radio button, checkbox and dropdown cells are candidates for a chart of their
            // own.
            boolean isSingleGroup = (cell != null) && (cell.isRadioButton() || cell.isCheckbox() || cell.isDropdown()) ? true : false;
            if (isSingleGroup) {
               QuestionMatrixGroup group = matrix.findGroup(j, i);
               // A cell is charted here only when it has no group or its group has type 5; other
               // groups are charted in the second pass.
               if ((group == null) || (group.getGroupType() == 5)) {
                  ReportQuestionBean questionBean = (bean == null) ? null : (ReportQuestionBean)bean.getCellReportBean(j, i);
                  String title = (questionBean == null) ? "" : questionBean.getElementTitle();

                  // A spacer precedes every candidate cell except the one at column 0, row 0.
                  appendQuestionHeader(buf, title, (j > 0) || (i > 0));
                  // Example: column 2, row 1 gives col=2, row=1, gbp=-1, rrow=-1.
                  String[][] params = createCellParams(report.getReportId(), elementIndex, qnumber, j, i, -1, -1, trParam);
                  buf.append(buildChartTag(report.getElement(elementIndex), baseURL, params));
                  endQuestionBlock(buf);
               }
            }
         }
      }

      // second draw the groups
      QuestionMatrixGroup[] groups = matrix.getGroups();
      // Keeps its last assigned value across iterations; it is replaced only when groupBeans has
      // an entry at index i.
      ReportMatrixGroupBean groupBean = null;
      ArrayList groupBeans = (bean == null)? null : bean.getGroupBeans();
      int len = groups.length;

      for (int i = 0; i < len; i++) {
         QuestionMatrixGroup group = groups[i];
         // Type 5 groups were already drawn cell by cell in the first pass.
         if (group.getGroupType() == 5) {
            continue; // done earlier
         }
         if ((groupBeans != null) && (i < groupBeans.size())) {
            groupBean = (ReportMatrixGroupBean)bean.getGroupBeans().get(i);
         }

         boolean ratingGroup    = group.getGroupType() == 1;
         boolean ratingSelected = element.getReportType(2);
         // Rating rows get separate charts only when the group type is 1 and the element has
         // report type 2 set; otherwise the group gets one chart.
         boolean drawIndividual = ratingSelected && ratingGroup;

         // Draw individual rating rows (each as its own question chart)
         if (drawIndividual) {

            ArrayList ratingBeans = (groupBean == null)? null : groupBean.getRatingBeans();
            int ratingIndex       = 0;

            // Rows run from getStarty to getEndy inclusive, with ratingIndex counting from 0; rows
            // 2 to 4 give three charts with rating indexes 0, 1 and 2.
            for (int rowIndex = group.getStarty(); rowIndex <= group.getEndy(); rowIndex++) {
               ReportRatingBean ratingBean = null;
               if (ratingBeans != null && ratingIndex < ratingBeans.size()) {
                  ratingBean = (ReportRatingBean)ratingBeans.get(ratingIndex);
               }

               // Draw the rating group's row heading
               String indGroupHeading = (ratingBean == null) ? "" : ratingBean.getElementTitle();
               String indGroupRowText = (ratingBean == null) ? "" : ratingBean.getElementTitle2();

               // The heading is the group title and row text joined by a line break; with a single
               // group only the row text is kept.
               indGroupHeading += "<br>" + indGroupRowText;
               if (len == 1) {
                  // don't bother adding the group heading if it is the only group
                  indGroupHeading = indGroupRowText;
               }
               // Rows of the first group get no spacer; every row of a later group does.
               appendQuestionHeader(buf, indGroupHeading, i > 0);

               // Cell coordinates are -1 here; the chart is identified by group index i and rating
               // index.
               String[][] params = createCellParams(report.getReportId(), elementIndex, qnumber, -1, -1, i, ratingIndex, trParam);
               buf.append(buildChartTag(report.getElement(elementIndex), baseURL, params));
               endQuestionBlock(buf);

               ratingIndex++;
            }
         }
         // Draw the group as a single chart
         else {
            // A whole-group chart is titled only when several groups exist and a bean is
            // available.
            String groupHeading = "";

            if ((groupBean != null) && (len > 1)) {
               groupHeading = groupBean.getElementTitle();
            }
            appendQuestionHeader(buf, groupHeading, i > 0);
            // A rating row of -1 asks for the whole group as one chart.
            String[][] params = createCellParams(report.getReportId(), elementIndex, qnumber, -1, -1, i, -1, trParam);
            buf.append(buildChartTag(report.getElement(elementIndex), baseURL, params));
            endQuestionBlock(buf);
         }
      }
      return buf;
   }

   /**
    * Closes the cell, row and table left open by appendQuestionHeader, so the two must always be
    * called as a pair.
    */
   private static void endQuestionBlock(final StringBuffer buf) {
      buf.append("</td></tr></table>");
   }

   /**
    * Leaves the result cell open so the caller can append the chart before calling
    * endQuestionBlock.
    */
   private static void appendQuestionHeader(final StringBuffer buf, final String title, final boolean appendQuestionSeperator) {
      if (appendQuestionSeperator) {
         buf.append("<table cellpadding=0 cellspacing=0 border=0><tr><td class=betweenQuestions></td></tr></table>");
      }
      buf.append("<table cellpadding=0 cellspacing=0 border=0 class=rtp_question>");
      buf.append("<tr><td  class=rtp_element_heading>");
      buf.append(title);
      buf.append("</td></tr><tr></tr>");

      buf.append("<tr><td class=rtp_question_result valign=top>");
   }

   private static void appendQuestionText(final StringBuffer buf, final Question q, final RespondentInvite invite) {
      // Piping is resolved against the invite before line breaks are converted.
      String text = Util.displayLineBreaks(
                        PipingProcessor.processPiping(invite, q.getQuestionTextPiping())
                    );
      // The non-greedy pattern matches each <<#...#>> marker separately; the nth marker is
      // replaced by tag field n, whatever the marker contains. Example: "Rate <<#a#>> and <<#b#>>"
      // becomes "Rate (<u>tag0</u>) and (<u>tag1</u>)".
      Pattern pattern = Pattern.compile("<<#.+?#>>");
      Matcher matcher = pattern.matcher(text);
      int textStartIndex = 0;
      int tagIndex       = 0;
      while (matcher.find()) {
         int matchStartIndex = matcher.start();
         int matchEndIndex   = matcher.end();

         // Copies the plain text between the end of the previous marker and the start of this one.
         Utilities.appendRange(text, textStartIndex, matchStartIndex, buf);

         QuestionTagField field = q.getTagFieldAt(tagIndex);
         buf.append("(");
         buf.append("<u>").append(field.getTagString()).append("</u>");
         buf.append(")");

         tagIndex++;
         textStartIndex = matchEndIndex;
      }
      // Copies the tail after the last marker, or the whole text when there were no markers.
      Utilities.appendRange(text, textStartIndex, text.length(), buf);
   }

   private static void appendPluginReports(final StringBuffer buf, final long surveyId, final long reportId, final ReportElement element, final int qnumber) {
      StringList types = element.getPluginReportTypes();
      // A null or empty plugin list adds nothing.
      if (types == null || types.size() <= 0) {
         return;
      }
      for (int i = 0; i < types.size(); i++) {
         // Types with no registered plugin are skipped without output.
         IReportElement plugin = (IReportElement)PluginManager.getPlugin(types.get(i));
         if (plugin == null) {
            continue;
         }
         buf.append("<br><table cellpadding=0 cellspacing=0 border=0 class=rtp_question_result width=\"100%\">");
         buf.append("<tr><td class=rtp_resultTable_title>");
         // The plugin's HTML is inserted as returned, inside its own titled table.
         buf.append(plugin.getQuestionReportHTML(surveyId, qnumber, reportId));
         buf.append("</td></tr></table>");
      }
   }
}
