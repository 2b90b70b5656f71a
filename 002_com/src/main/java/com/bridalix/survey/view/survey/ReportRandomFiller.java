/*
 * Fills report beans with random sample counts instead of real answers. fillQuestionReport and
 * fillTagFieldReport choose a filler by question or tag field type. Every filler ends in counts
 * from randomInRange, which are turned into whole-number percentages. Numeric reports first get
 * five fixed intervals with labels, and matrix reports reuse the same fillers for their cells,
 * group ratings and cross tabs. Each call makes its own Random, so no state is shared between
 * calls.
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

import strings.StringTable;

public class ReportRandomFiller {
	private static final int MIN_RANDOM_VALUE = 5;
	private static final int MAX_RANDOM_VALUE = 100;
	/**
	 * INTERVAL_COUNT and RANGE_CEILING shape every numeric report: 51.0 / 5 gives five buckets
	 * 10.2 wide, starting at zero.
	 */
	private static final int INTERVAL_COUNT = 5;
	private static final double INITIAL_OFFSET = 0.0D;
	private static final double RANGE_CEILING = 51.0;

	/**
	 * Replaces every cell with a new ReportCountBean holding a count from 5 to 100. The grand
	 * total is summed first because each ratio needs it. The row length is taken from row 0, so
	 * rows are assumed equal in length.
	 */
	protected static void fillCrossTab(ReportBean report) {
		ReportCrossTabBean crossTab = (ReportCrossTabBean) report;
		Random random = new Random();
		ReportCountBean[][] array = crossTab.getCrossTabArray();
		long total = 0L;

		for (int y = 0; y < array.length; ++y) {
			for (int x = 0; x < array[0].length; ++x) {
				ReportCountBean bean = new ReportCountBean();
				long i = (long) randomInRange(random, 5, 100);
				bean.setCount(i);
				array[y][x] = bean;
				total += i;
			}
		}

		for (int y = 0; y < array.length; ++y) {
			for (int x = 0; x < array[0].length; ++x) {
				ReportCountBean cell = array[y][x];
				// Long division truncates the ratio to a whole percent, so counts 40 and 60 give
				// ratios 40 and 60, while 1 and 2 give 33 and 66.
				cell.setRatio(cell.getCount() * 100L / total);
			}
		}
	}

	/**
	 * The report must already be the bean class that matches the question type, or the cast throws
	 * ClassCastException. A null argument or another question type leaves the report untouched.
	 */
	protected static void fillQuestionReport(Question question, ReportBean report, int numFormat) {
		if (question != null && report != null) {
			switch (question.getQuestionType()) {
			case Question.QUESTION_RATING:
			case Question.QUESTION_MULTIPLE:
			case Question.QUESTION_DROPDOWN:
				ReportQuestionBean reversedBean = (ReportQuestionBean) report;
				fillQuestionCounts(reversedBean);
				break;
			case Question.QUESTION_NUMERIC:
				ReportNumericBean numericBean = (ReportNumericBean) report;
				fillNumericReport(numericBean, numFormat);
				break;
			case Question.QUESTION_MATRIX:
				ReportMatrixBean matrixBean = (ReportMatrixBean) report;
				fillMatrixReport(matrixBean, numFormat);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Same dispatch as fillQuestionReport, keyed on the tag field type: option fields get counts
	 * and numeric fields get intervals.
	 */
	protected static void fillTagFieldReport(QuestionTagField field, ReportBean report, int numFormat) {
		if (field != null && report != null) {
			switch (field.getTagFieldType()) {
			case QuestionTagField.DROPDOWN:
			case QuestionTagField.CHECKBOX:
				ReportQuestionBean optionSetBean = (ReportQuestionBean) report;
				fillQuestionCounts(optionSetBean);
				break;
			case QuestionTagField.NUMERIC_INT:
			case QuestionTagField.NUMERIC_DEC:
				ReportNumericBean numericBean = (ReportNumericBean) report;
				fillNumericReport(numericBean, numFormat);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A report whose absolute frequency array is null is left unchanged. Otherwise each slot gets
	 * a value from 5 to 100, and their sum is stored as the respondent total.
	 */
	private static void fillQuestionCounts(ReportQuestionBean reportContainer) {
		Random random = new Random();
		int[] absFreqArray = reportContainer.getAbsoluteFrequencyArray();
		if (absFreqArray == null) {
			return;
		}

		long relFreqTotal = 0L;

		for (int i = 0; i < absFreqArray.length; ++i) {
			int value = randomInRange(random, 5, 100);
			absFreqArray[i] = value;
			relFreqTotal += value;
		}

		double[] relFreqArray = reportContainer.getRelativeFrequencyArray();

		for (int i = 0; i < relFreqArray.length; ++i) {
			// The int product is divided by a long, so the percentage is truncated before it
			// becomes a double. Counts 10 and 20 (total 30) give 33.0 and 66.0.
			relFreqArray[i] = absFreqArray[i] * 100 / relFreqTotal;
		}

		reportContainer.setAbsoluteFrequencyArray(absFreqArray);
		reportContainer.setRelativeFrequencyArray(relFreqArray);
		reportContainer.setTotalRespondentCountQuestion(relFreqTotal);
		reportContainer.setTotalRespondentCountQuestion(relFreqTotal);
	}

	/**
	 * New five-slot frequency arrays are set before fillQuestionCounts reads the arrays back, so
	 * there is one count per interval.
	 */
	private static void fillNumericReport(ReportNumericBean reportContainer, int numFormat) {
		DoubleRangeList clusters = new DoubleRangeList();
		ReportOption[] options = new ReportOption[INTERVAL_COUNT];
		reportContainer.setAbsoluteFrequencyArray(new int[INTERVAL_COUNT]);
		reportContainer.setRelativeFrequencyArray(new double[INTERVAL_COUNT]);

		double intervalLen = RANGE_CEILING / INTERVAL_COUNT;
		double lower = 0.0D;
		double upper = 0.0D;

		int i;
		for (i = 0; i < INTERVAL_COUNT; ++i) {
			upper = lower + intervalLen;
			clusters.addRange(lower, upper);
			String value = intervalLabel(reportContainer, lower, upper, numFormat);
			options[i] = new ReportOption(value);
			lower += intervalLen;
		}

		reportContainer.setIntervalRangeNumberArray(clusters);
		reportContainer.setOptions(options);
		fillQuestionCounts(reportContainer);
	}

	/**
	 * When getNumericType() is 1, both bounds are cut to whole numbers and the upper bound is
	 * lowered by one so that neighbours share no value: the first two buckets read 0 to 9 and 10
	 * to 19. A single number is shown when the bounds meet. Other types round both bounds to
	 * numFormat places.
	 */
	private static String intervalLabel(ReportNumericBean report, double lower, double upper, int numFormat) {
		String retValue = null;
		if (report.getNumericType() == 1) {
			long lValue = (long) lower;
			long uValue = ((long) upper) - 1L;
			if (lValue == uValue) {
				retValue = "" + lValue;
			} else {
				retValue = lValue + StringTable.get(507938) + StringTable.get(497106) + StringTable.get(507938)
						+ uValue;
			}
		} else {
			double lValue = Utilities.round(lower, numFormat);
			double uValue = Utilities.round(upper, numFormat);
			retValue = lValue + StringTable.get(507938) + StringTable.get(497106) + StringTable.get(507938)
					+ uValue;
		}

		return retValue;
	}

	private static void fillMatrixReport(ReportMatrixBean reportContainer, int numFormat) {
		ReportBean[][] reportBeans = reportContainer.getCellReportBeans();

		for (int i = 0; i < reportBeans.length; ++i) {
			for (int j = 0; j < reportBeans[0].length; ++j) {
				ReportBean bean = reportBeans[i][j];
				if (bean != null) {
					// The numeric check must come first: fillNumericReport passes a
					// ReportNumericBean on as a ReportQuestionBean, so swapping the tests would
					// leave numeric cells with counts but no intervals.
					if (bean instanceof ReportNumericBean) {
						fillNumericReport((ReportNumericBean) bean, numFormat);
					} else if (bean instanceof ReportQuestionBean) {
						fillQuestionCounts((ReportQuestionBean) bean);
					}
				}
			}
		}

		ArrayList groupBeans = reportContainer.getGroupBeans();

		for (int i = 0; i < groupBeans.size(); ++i) {
			ReportMatrixGroupBean groupBean = (ReportMatrixGroupBean) groupBeans.get(i);
			ArrayList ratingBeans = groupBean.getRatingBeans();
			if (ratingBeans != null) {
				for (int j = 0; j < ratingBeans.size(); ++j) {
					ReportRatingBean rating = (ReportRatingBean) ratingBeans.get(j);
					if (rating instanceof ReportQuestionBean) {
						fillQuestionCounts((ReportQuestionBean) rating);
					}
				}
			}

			ReportCrossTabBean matrixTableBean = groupBean.getMatrixTableBean();
			if (matrixTableBean != null) {
				fillCrossTab(matrixTableBean);
			}
		}

	}

	/**
	 * Both bounds are inclusive: for 5 and 100 the range is 96, and nextInt gives 0 to 95, shifted
	 * to 5 to 100.
	 */
	private static int randomInRange(Random random, int lower, int upper) {
		int range = upper - lower + 1;
		int i = random.nextInt(range);
		return i + lower;
	}
}
