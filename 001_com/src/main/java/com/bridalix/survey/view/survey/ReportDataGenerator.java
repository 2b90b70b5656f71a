/*
 * Fills report data beans with random counts and percentages, so a report can be drawn without
 * real answers. randomizeQuestion and randomizeTagField pick a filler by type code, and unmatched
 * codes leave the bean untouched. A numeric bean first gets five fixed intervals from 0 to 51 with
 * labels, then goes through the plain question filler. A matrix bean is filled through its cell
 * beans, its group rating beans and its group cross tables. Every count is drawn from 5 to 100
 * inclusive.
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

public class ReportDataGenerator {

   /**
    * Number of intervals, option labels and frequency slots that a numeric bean gets.
    */
   private static final int OPTION_COUNT = 5;
   private static final int MAX_RANDOM   = 100;
   private static final int MIN_RANDOM   = 5;
   /**
    * The range 0 to 51 is cut into five intervals of width 10.2.
    */
   private static final double ZERO = 0d;
   private static final double FIFTY_ONE = 51d;   

   /**
    * Each row is walked to the length of row 0, so the array must be rectangular. All counts are
    * set before any percentage because each ratio divides by the grand total of the table. For
    * example, 5 and 10 give a sum of 15 and ratios 500/15 = 33 and 1000/15 = 66, so the ratios
    * need not add to 100.
    */
   protected static void randomizeCrossTab(ReportBean reportBean) {
      ReportCrossTabBean crossTab = (ReportCrossTabBean) reportBean;
      long sum = 0;
      Random rnd = new Random();

      ReportCountBean[][] arrayCountBean = crossTab.getCrossTabArray();

      // count
      for (int x = 0; x < arrayCountBean.length; x++) {
         for (int y = 0; y < arrayCountBean[0].length; y++) {
            // A new bean replaces whatever the cell held before.
            ReportCountBean countBean = new ReportCountBean();
            long count = randomInRange(rnd, MIN_RANDOM, MAX_RANDOM);
            countBean.setCount(count);
            arrayCountBean[x][y] = countBean;
            sum += count;
         }
      }

      // percentage
      for (int x = 0; x < arrayCountBean.length; x++) {
         for (int y = 0; y < arrayCountBean[0].length; y++) {
            ReportCountBean countBean = arrayCountBean[x][y];
            countBean.setRatio((countBean.getCount() * 100L) / sum);
         }
      }

   }

   protected static void randomizeQuestion(Question question, ReportBean reportBean, int precision) {
	   if (question == null || reportBean == null)
		   return;
	   
	   // The bean must be of the class this type code casts to, or a ClassCastException is thrown.
	   switch (question.getQuestionType()) {
	   case 1: 
	   case 3:
	   case 5:
	      randomizeQuestionBean((ReportQuestionBean) reportBean);
	      break;
	   case 2:
	      randomizeNumeric((ReportNumericBean) reportBean, precision);
	      break;
	   case 4: 
	      randomizeMatrix((ReportMatrixBean) reportBean, precision);
	      break;
	   }
   }

   protected static void randomizeTagField(QuestionTagField tagField, ReportBean reportBean, int precision) {
	   if (tagField == null || reportBean == null)
		   return;
	   
	   switch (tagField.getTagFieldType()) {
	   case 1:
	   case 2:
	      randomizeQuestionBean((ReportQuestionBean) reportBean);
	      break;
	   case 4:
	   case 5:
	      randomizeNumeric((ReportNumericBean) reportBean, precision);
	      break;
	   }
   }

   /**
    * Fills the bean's own arrays in place, and a null count array leaves the bean unchanged. The
    * ratio loop indexes the count array by the ratio array's length, so the ratio array must be no
    * longer than the count array.
    */
   private static void randomizeQuestionBean(ReportQuestionBean qbean) {
	  Random rnd = new Random();
      long sumRespondent = 0;
      int[] countArray = qbean.getAbsoluteFrequencyArray();

      if (countArray == null) 
         return;

      // count
      for (int i = 0; i < countArray.length; i++) {
         int countRespondent = randomInRange(rnd, MIN_RANDOM, MAX_RANDOM);
         countArray[i] = countRespondent;
         sumRespondent += countRespondent;
      }

      // percentage
      double[] ratioArray = qbean.getRelativeFrequencyArray();
      // countArray[i] * 100 is divided by the long sum in integer arithmetic and only then widened
      // to double, so 10 of 30 gives 33.0, not 33.33.
      for (int i = 0; i < ratioArray.length; i++) 
         ratioArray[i] = countArray[i] * 100 / sumRespondent;

      // set
      qbean.setAbsoluteFrequencyArray(countArray);
      qbean.setRelativeFrequencyArray(ratioArray);
      qbean.setTotalRespondentCountQuestion(sumRespondent);
      
      qbean.setTotalRespondentCountQuestion(sumRespondent);
   }

   private static void randomizeNumeric(ReportNumericBean nbean, int precision) {
      DoubleRangeList pairs = new DoubleRangeList();      
      // calculate intervals
      ReportOption[] options = new ReportOption[OPTION_COUNT];
      // These new five-slot arrays must be set before randomizeQuestionBean runs, because that
      // method fills the bean's arrays and does not make its own.
      nbean.setAbsoluteFrequencyArray(new int[OPTION_COUNT]);
      nbean.setRelativeFrequencyArray(new double[OPTION_COUNT]);
      double interval = FIFTY_ONE / 5;
      double currentNumber = ZERO;
      // Each bound comes from repeated addition, so later bounds can carry small floating-point
      // error before formatting.
      for (int i = 0; i < OPTION_COUNT; i++) {
	    double nextCurrentNumber = currentNumber + interval;
	    pairs.addPair(currentNumber, nextCurrentNumber);
	    options[i] = new ReportOption(formatRange(nbean, currentNumber, nextCurrentNumber, precision));
	    currentNumber += interval;
      }
      
      nbean.setIntervalRangeNumberArray(pairs);
      nbean.setOptions(options);

      // set count
      randomizeQuestionBean(nbean);
   }

    private static String formatRange(ReportNumericBean nbean, double number1, double number2, int precision) {
        String range = null;

        // whole-number ranges
        if (nbean.getNumericType() == 1) {
	        long rangeVal1 = (long) number1;
	        long rangeVal2 = ((long) number2) - 1;
	        range = rangeVal1 == rangeVal2 ?
		      rangeVal1 + "" :
		      rangeVal1 + I.I_2.I(580508) + I.I_2.I(569121) + I.I_2.I(580508) + rangeVal2;

        // decimal ranges, rounded to the precision
        } else {
	        // Decimal ends are rounded to the given precision and joined by the same separator as
	        // whole-number ranges.
	        double rangeVal1 = Utilities.round(number1, precision);                
	        double rangeVal2 = Utilities.round(number2, precision);                
	        range = rangeVal1 + I.I_2.I(580508) + I.I_2.I(569121) + I.I_2.I(580508) + rangeVal2;            	
        }

        return range;
    }

   private static void randomizeMatrix(ReportMatrixBean mbean, int precision) {
      ReportBean[][] subBeans = mbean.getCellReportBeans();

      // Each row is walked to the length of row 0, and null cells are skipped.
      for (int x = 0; x < subBeans.length; x++) {
         for (int y = 0; y < subBeans[0].length; y++) {
            ReportBean reportBean = subBeans[x][y];
            if (reportBean != null) {
               // randomizeNumeric hands a ReportNumericBean on as a ReportQuestionBean, so numeric
               // beans match the later test too. Testing numeric first makes sure they get their
               // intervals and options.
               if (reportBean instanceof ReportNumericBean) {
                  randomizeNumeric((ReportNumericBean) reportBean, precision);
               } else if (reportBean instanceof ReportQuestionBean) {
                  randomizeQuestionBean((ReportQuestionBean) reportBean);
               }
            }
         }
      }

      ArrayList groupBeans = mbean.getGroupBeans();
      for (int i = 0; i < groupBeans.size(); i++) {
         ReportMatrixGroupBean groupBean = (ReportMatrixGroupBean) groupBeans.get(i);
         ArrayList ratingBeans = groupBean.getRatingBeans();
         if (ratingBeans != null) {
            for (int j = 0; j < ratingBeans.size(); j++) {
               ReportRatingBean ratingBean = (ReportRatingBean) ratingBeans.get(j);
               // randomizeQuestionBean takes a ReportRatingBean directly, so this test only
               // filters out null entries.
               if (ratingBean instanceof ReportQuestionBean) {
                  randomizeQuestionBean(ratingBean);
               }
            }
         }

         ReportCrossTabBean crossTabBean = groupBean.getMatrixTableBean();
         if (crossTabBean != null) {
            randomizeCrossTab(crossTabBean);
         }
      }
   }

   /**
    * Both bounds are inclusive: with 5 and 100, nextInt(96) gives 0 to 95, and adding 5 gives 5 to
    * 100.
    */
   private static int randomInRange(Random ra, int min, int max) {
      return ra.nextInt(max - min + 1) + min;
   }
}
