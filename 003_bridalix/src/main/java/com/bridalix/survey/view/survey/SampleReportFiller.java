/*
 * Fills report data beans with random counts so a report has something to show without real
 * answers. fillReportBean and fillTagReportBean choose a filler from the question or tag-field
 * type. fillQuestionRandom draws a count from 5 to 100 per option and derives percentages from
 * their sum. fillNumericRandom first builds five equal labelled intervals and then fills them the
 * same way, and fillMatrixRandom walks matrix cells and groups, including cross tables filled by
 * fillCrossTabRandom. Each filler makes its own Random, so calls share no state.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.report.databean.ReportBean;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;
import com.bridalix.survey.business.report.databean.ReportMatrixGroupBean;
import com.bridalix.survey.business.report.databean.ReportNumericBean;
import com.bridalix.survey.business.report.databean.ReportOption;
import com.bridalix.survey.business.report.databean.ReportQuestionBean;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.util.DoubleRangeList;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.Random;

public class SampleReportFiller {

   /**
    * Inclusive bounds of every random count, applied through nextRandomInRange.
    */
   private static final int MIN_RANDOM_COUNT = 5;
   private static final int MAX_RANDOM_COUNT = 100;

   /**
    * Numeric reports get five intervals of width (51 - 0) / 5 = 10.2 starting at 0.
    */
   private static final int NUMERIC_INTERVAL_COUNT = 5;
   private static final double INTERVAL_START = 0;
   private static final double INTERVAL_LIMIT = 51;

   /**
    * Two passes: the first replaces every cell with a new count bean and sums the counts, and only
    * then can the second set each ratio against that grand total. Every row uses the column count
    * of row 0.
    */
   protected static void fillCrossTabRandom(ReportBean r) {

      ReportCrossTabBean crossTabBean = (ReportCrossTabBean) r;
      Random random = new Random();
      ReportCountBean[][] crossTabArray = crossTabBean.getCrossTabArray();
      long totalSubgroupCount = 0;

      for (int i = 0; i < crossTabArray.length; i++) {

         for (int j = 0; j < crossTabArray[0].length; j++) {
            ReportCountBean countBean = new ReportCountBean();
            long randomCount = nextRandomInRange(random, MIN_RANDOM_COUNT, MAX_RANDOM_COUNT);
            countBean.setCount(randomCount);

            crossTabArray[i][j] = countBean;

            totalSubgroupCount += randomCount;

         }
      }

      for (int i = 0; i < crossTabArray.length; i++) {

         for (int j = 0; j < crossTabArray[0].length; j++) {
            ReportCountBean bean = crossTabArray[i][j];
            // Whole-number division of longs: counts 30 and 70 give 30 and 70, while 5 of 300
            // gives 1.
            bean.setRatio((100 * bean.getCount()) / totalSubgroupCount);
         }
      }
   }

   /**
    * Rating, multiple and dropdown questions get option frequencies, numeric ones intervals,
    * matrix ones per-cell and per-group fills, and other types leave the bean untouched. The bean
    * must be of the class the type implies, or the cast fails.
    */
   protected static void fillReportBean(Question q, ReportBean r, int decimalPointPrecision) {
      if (q == null || r == null) {
         return;
      }

      switch (q.getQuestionType()) {
      case Question.QUESTION_RATING:
      case Question.QUESTION_MULTIPLE: {
         ReportQuestionBean rqb = (ReportQuestionBean) r;
         fillQuestionRandom(rqb);
         break;
      }

      case Question.QUESTION_NUMERIC: {
         ReportNumericBean rnb = (ReportNumericBean) r;
         fillNumericRandom(rnb, decimalPointPrecision);
         break;
      }

      case Question.QUESTION_MATRIX: {
         ReportMatrixBean rmb = (ReportMatrixBean) r;
         fillMatrixRandom(rmb, decimalPointPrecision);

         break;
      }

      case Question.QUESTION_DROPDOWN:

      {
         ReportQuestionBean rqb = (ReportQuestionBean) r;
         fillQuestionRandom(rqb);
         break;
      }

      }

   }

   /**
    * Dropdown and checkbox tag fields get option frequencies, integer and decimal numeric fields
    * get intervals, and other field types are left alone.
    */
   protected static void fillTagReportBean(QuestionTagField xtq, ReportBean r, int decimalPointPrecision) {
      if (xtq == null || r == null) {
         return;
      }

      switch (xtq.getTagFieldType()) {
      case QuestionTagField.DROPDOWN:
      case QuestionTagField.CHECKBOX: {
         ReportQuestionBean rqb = (ReportQuestionBean) r;
         fillQuestionRandom(rqb);

         break;
      }

      case QuestionTagField.NUMERIC_INT:
      case QuestionTagField.NUMERIC_DEC: {
         ReportNumericBean rnb = (ReportNumericBean) r;
         fillNumericRandom(rnb, decimalPointPrecision);
         break;
      }

      }

   }

   /**
    * Works in place on the bean's own arrays; a null frequency array leaves the bean unchanged,
    * and the relative array is indexed as if it matched the frequency array in length.
    */
   private static void fillQuestionRandom(ReportQuestionBean rqb) {
      Random random = new Random();
      long respondentCountTotal = 0;

      int[] frequencyArray = rqb.getAbsoluteFrequencyArray();
      if (frequencyArray == null) {
         return;
      }

      for (int i = 0; i < frequencyArray.length; i++) {
         int randomRespondentCount = nextRandomInRange(random, MIN_RANDOM_COUNT, MAX_RANDOM_COUNT);
         frequencyArray[i] = randomRespondentCount;
         respondentCountTotal += randomRespondentCount;

      }

      double[] relativeFrequencyArray = rqb.getRelativeFrequencyArray();
      for (int i = 0; i < relativeFrequencyArray.length; i++) {
         // The int count times 100 is divided by the long total, so the percentage is truncated
         // before it is stored as a double: 7 of 200 gives 3.0.
         relativeFrequencyArray[i] = (frequencyArray[i] * 100) / respondentCountTotal;
      }

      rqb.setAbsoluteFrequencyArray(frequencyArray);
      rqb.setRelativeFrequencyArray(relativeFrequencyArray);
      rqb.setTotalRespondentCountQuestion(respondentCountTotal);
      rqb.setTotalRespondentCountQuestion(respondentCountTotal);

   }

   private static void fillNumericRandom(ReportNumericBean rnb, int decimalPointPrecision) {

      DoubleRangeList intervalRange = new DoubleRangeList();

      ReportOption[] options = new ReportOption[NUMERIC_INTERVAL_COUNT];

      rnb.setAbsoluteFrequencyArray(new int[NUMERIC_INTERVAL_COUNT]);
      rnb.setRelativeFrequencyArray(new double[NUMERIC_INTERVAL_COUNT]);

      double length = (INTERVAL_LIMIT - INTERVAL_START) / NUMERIC_INTERVAL_COUNT;

      double currentStart = INTERVAL_START;
      double currentEnd;
      // Each end becomes the next start, so the intervals touch without gaps.
      for (int i = 0; i < NUMERIC_INTERVAL_COUNT; i++) {
         currentEnd = currentStart + length;
         intervalRange.addRange(currentStart, currentEnd);

         options[i] = new ReportOption(formatIntervalLabel(rnb, currentStart, currentEnd, decimalPointPrecision));

         currentStart += length;
      }

      rnb.setIntervalRangeNumberArray(intervalRange);

      rnb.setOptions(options);
      fillQuestionRandom(rnb);

   }

   private static String formatIntervalLabel(ReportNumericBean rnb, double start, double end, int decimalPointPrecision) {
      String intervalLabel = null;

      // numeric type 1 is integer
      if (rnb.getNumericType() == 1) {
         long intervalStart = (long) (start);
         // Integer labels drop the fraction and end one below the truncated end, so 0 to 10.2
         // reads 0 - 9 and 10.2 to 20.4 reads 10 - 19; a single number appears when both meet.
         // Decimal labels round both ends to the given precision.
         long intervalEnd = ((long) end) - 1;
         if (intervalStart == intervalEnd) {
            intervalLabel = intervalStart + ""; //$NON-NLS-1$
         }
         else {
            intervalLabel = intervalStart + " " + '-' + " " + intervalEnd; //$NON-NLS-1$ //$NON-NLS-2$
         }
      }
      else {
         double intervalStart = Utilities.round(start, decimalPointPrecision);
         double intervalEnd = Utilities.round(end, decimalPointPrecision);
         intervalLabel = intervalStart + " " + '-' + " " + intervalEnd; //$NON-NLS-1$ //$NON-NLS-2$

      }

      return intervalLabel;
   }

   /**
    * Every row is read with the column count of row 0.
    */
   private static void fillMatrixRandom(ReportMatrixBean rmb, int decimalPointPrecision) {
      ReportBean[][] cellReports = rmb.getCellReportBeans();

      for (int i = 0; i < cellReports.length; i++) {
         for (int j = 0; j < cellReports[0].length; j++) {
            ReportBean reportBean = cellReports[i][j];
            if (reportBean != null) {
               // The numeric test must come first: fillNumericRandom hands its bean to
               // fillQuestionRandom, so a numeric bean is also a question bean and would otherwise
               // get frequencies without intervals or labels.
               if (reportBean instanceof ReportNumericBean) {
                  ReportNumericBean reportNumericBean = (ReportNumericBean) reportBean;
                  fillNumericRandom(reportNumericBean, decimalPointPrecision);
               }
               else if (reportBean instanceof ReportQuestionBean) {
                  ReportQuestionBean reportQuestionBean = (ReportQuestionBean) reportBean;
                  fillQuestionRandom(reportQuestionBean);
               }
            }
         }

      }

      ArrayList groupBeans = rmb.getGroupBeans();

      for (int i = 0; i < groupBeans.size(); i++) {
         ReportMatrixGroupBean gb = (ReportMatrixGroupBean) groupBeans.get(i);
         ArrayList ratingBeans = gb.getRatingBeans();
         if (ratingBeans != null) {
            for (int j = 0; j < ratingBeans.size(); j++) {
               ReportRatingBean rrb = (ReportRatingBean) ratingBeans.get(j);
               // Only rating beans that are also question beans get frequencies; a group's cross
               // table, when present, gets random counts and ratios.
               if (rrb instanceof ReportQuestionBean) {
                  fillQuestionRandom((ReportQuestionBean) rrb);
               }
            }
         }

         ReportCrossTabBean mtb = gb.getMatrixTableBean();
         if (mtb != null) {
            fillCrossTabRandom(mtb);
         }

      }

   }

   /**
    * With 5 and 100 the range is 96, nextInt gives 0 to 95, and the result runs from 5 to 100
    * inclusive.
    */
   private static int nextRandomInRange(Random random, int min, int max) {

      int range = max - min + 1;

      return random.nextInt(range) + min;
   }

}
