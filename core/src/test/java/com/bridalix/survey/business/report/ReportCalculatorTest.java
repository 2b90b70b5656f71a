/*
 * Feeds hand-filled report beans to the static ReportCalculator methods and checks the figures
 * they derive. computeMultipleStats handles choice and checkbox questions, computeRatingStats
 * handles rating scales, computeNumericStats handles number intervals, and fillCrossTab handles a
 * cross tabulation of two ratings. Each bean first gets the respondent counts of the survey and of
 * the question and the absolute count per option. The compute call then fills the relative,
 * adjusted and cumulative arrays and the statistics on that same bean, with a fresh ReportElement
 * passed each time.
 */
package com.bridalix.survey.business.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;
import com.bridalix.survey.business.report.databean.ReportMultipleBean;
import com.bridalix.survey.business.report.databean.ReportNumericBean;
import com.bridalix.survey.business.report.databean.ReportRatingBean;

/**
 * The figures a report shows per question: percentages of the answers given and of all respondents,
 * cumulative counts, average, median, minimum, maximum, variance and standard deviation.
 */
public class ReportCalculatorTest {

	/**
	 * Tolerance for every double comparison in this class.
	 */
	private static final double D = 1e-9;

	/**
	 * counts holds one absolute frequency per option in option order, and multipleOn marks a
	 * checkbox question.
	 */
	private static ReportMultipleBean multiple(boolean multipleOn, long respondents, long answered, int... counts) {
		ReportMultipleBean bean = new ReportMultipleBean();
		bean.setMultipleOn(multipleOn);
		bean.setTotalRespondentCountSurvey(respondents);
		bean.setTotalRespondentCountQuestion(answered);
		bean.setAbsoluteFrequencyArray(counts);
		ReportCalculator.computeMultipleStats(bean, new ReportElement());
		return bean;
	}

	@Test
	public void oneChoiceQuestionPercentagesAndStatistics() {
		// 5 respondents, 4 answered: option 1 once, option 2 twice, option 3 once
		ReportMultipleBean bean = multiple(false, 5, 4, 1, 2, 1);
		// Relative percentages divide by the 5 survey respondents (1 / 5 = 20) and adjusted ones
		// by the 4 who answered (1 / 4 = 25). Cumulative counts add up along the options: 1, 1 +
		// 2, 1 + 2 + 1.
		assertArrayEquals(new double[] {20, 40, 20}, bean.getRelativeFrequencyArray(), D);
		assertArrayEquals(new double[] {25, 50, 25}, bean.getAdjustedRelativeFrequencyArray(), D);
		assertArrayEquals(new int[] {1, 3, 4}, bean.getCumulativeAbsoluteFrequencyArray());
		assertArrayEquals(new double[] {25, 75, 100}, bean.getCumulativeAdjustedRelativeFrequencyArray(), D);
		assertEquals(4, bean.getTotalSelectedCount());
		// Option positions count from 1 as answer values, so the average is (1 + 2 * 2 + 3) / 4 =
		// 2, and the middle two of 1, 2, 2, 3 are both 2.
		assertEquals(2.0, bean.getAverage(), D);
		assertEquals(2.0, bean.getMedian(), D);
		assertEquals(1.0, bean.getMin(), D);
		assertEquals(3.0, bean.getMax(), D);
		// sample variance: (1 + 0 + 0 + 1) / (4 - 1)
		assertEquals(2.0 / 3, bean.getVariance(), D);
		assertEquals(Math.sqrt(2.0 / 3), bean.getStdDeviation(), D);

		// an even count between two options takes the middle of both; unused options at the ends
		// move neither minimum nor maximum
		bean = multiple(false, 2, 2, 0, 1, 1, 0);
		// The answers are one 2 and one 3, so the median is (2 + 3) / 2 = 2.5. The empty first and
		// last options do not pull the minimum down to 1 or the maximum up to 4.
		assertEquals(2.5, bean.getMedian(), D);
		assertEquals(2.0, bean.getMin(), D);
		assertEquals(3.0, bean.getMax(), D);

		// nobody answered: percentages are 0 and no statistics are given
		bean = multiple(false, 3, 0, 0, 0);
		assertArrayEquals(new double[] {0, 0}, bean.getRelativeFrequencyArray(), D);
		// When nobody answered, the average stays null rather than becoming 0.
		assertNull(bean.getAverage());
	}

	@Test
	public void checkboxQuestionCountsSelectionsNotRespondents() {
		// 3 respondents checked 4 boxes: option 1 three times, option 2 once
		ReportMultipleBean bean = multiple(true, 3, 3, 3, 1, 0);
		// The selected total is the 4 ticked boxes, not the 3 respondents.
		assertEquals(4, bean.getTotalSelectedCount());
		// By choice, each option is divided by the 4 selections, so 3 / 4 = 75 percent.
		assertArrayEquals(new double[] {75, 25, 0}, bean.getRelativeFrequencyByChoiceArray(), D);
		// Adjusted figures still divide by the 3 respondents, so the column can add up to more
		// than 100: 3 / 3 = 100 and 1 / 3.
		assertArrayEquals(new double[] {100, 100.0 / 3, 0}, bean.getAdjustedRelativeFrequencyArray(), D);
		// average over the 4 selections: (3 * 1 + 1 * 2) / 4
		assertEquals(1.25, bean.getAverage(), D);
		// The four selections in order are 1, 1, 1, 2, so the median is 1.
		assertEquals(1.0, bean.getMedian(), D);
		assertEquals(2.0, bean.getMax(), D);
	}

	@Test
	public void ratingQuestionLeavesNotApplicableOutOfTheStatistics() {
		ReportRatingBean bean = new ReportRatingBean();
		bean.setShowNA(true);
		bean.setRatingLevel(3);
		bean.setTotalRespondentCountSurvey(6);
		bean.setTotalRespondentCountQuestion(6);
		// slot 0 is N/A (2 answers), then levels 1..3: 1, 0, 3
		bean.setAbsoluteFrequencyArray(new int[] {2, 1, 0, 3});
		ReportCalculator.computeRatingStats(bean, new ReportElement());
		// The adjusted percentages divide by all 6 answers, N/A included: 2 / 6, 1 / 6, 0 and 3 /
		// 6.
		assertArrayEquals(new double[] {100.0 / 3, 100.0 / 6, 0, 50}, bean.getAdjustedRelativeFrequencyArray(), D);
		// (1 * 1 + 3 * 3) / 4 answers with a level
		assertEquals(2.5, bean.getAverage(), D);
		// The four level answers are 1, 3, 3, 3, so the median is 3, and the N/A slot moves
		// neither the minimum nor the maximum.
		assertEquals(3.0, bean.getMedian(), D);
		assertEquals(1.0, bean.getMin(), D);
		assertEquals(3.0, bean.getMax(), D);
		// ((1 - 2.5)^2 + 3 * (3 - 2.5)^2) / (4 - 1)
		assertEquals(1.0, bean.getVariance(), D);

		// without N/A slot 0 is level 1
		bean = new ReportRatingBean();
		bean.setRatingLevel(2);
		bean.setTotalRespondentCountSurvey(5);
		bean.setTotalRespondentCountQuestion(5);
		bean.setAbsoluteFrequencyArray(new int[] {2, 3});
		ReportCalculator.computeRatingStats(bean, new ReportElement());
		// Slot 0 is level 1 and slot 1 is level 2, so the average is (2 * 1 + 3 * 2) / 5 = 1.6 and
		// the median of 1, 1, 2, 2, 2 is 2. The variance is (2 * 0.36 + 3 * 0.16) / 4 = 0.3.
		assertEquals(1.6, bean.getAverage(), D);
		assertEquals(2.0, bean.getMedian(), D);
		assertEquals(0.3, bean.getVariance(), D);
	}

	@Test
	public void numberQuestionIntervalsAndDeviation() {
		// intervals of a number question: 4 respondents, 3 answered (1 and 2 in the intervals);
		// average and variance come from the database, the deviation from the variance
		ReportNumericBean bean = new ReportNumericBean();
		bean.setTotalRespondentCountSurvey(4);
		bean.setTotalRespondentCountQuestion(3);
		bean.setAbsoluteFrequencyArray(new int[] {1, 2});
		// The variance is set before the call, and the expected standard deviation is sqrt(6.25) =
		// 2.5.
		bean.setVariance(Double.valueOf(6.25));
		ReportCalculator.computeNumericStats(bean, new ReportElement());
		// Relative figures divide by the 4 survey respondents (1 / 4, 2 / 4) and adjusted ones by
		// the 3 who answered. The cumulative relative figures run 25, then 25 + 50.
		assertArrayEquals(new double[] {25, 50}, bean.getRelativeFrequencyArray(), D);
		assertArrayEquals(new double[] {100.0 / 3, 200.0 / 3}, bean.getAdjustedRelativeFrequencyArray(), D);
		assertArrayEquals(new double[] {25, 75}, bean.getCumulativeRelativeFrequencyArray(), D);
		assertEquals(2.5, bean.getStdDeviation(), D);
	}

	private static QuestionRating rating(int levels) {
		QuestionRating q = new QuestionRating();
		q.setQuestionType(1);
		q.setRatingLevel(levels);
		q.setMinText("low");
		// The max text is what the assertion later expects to find in the label of the top level.
		q.setMaxText("high");
		return q;
	}

	@Test
	public void crossTabOfTwoRatingsOrdersLevelsAsNumbers() {
		// first rating levels 1..2, second rating levels 1..10 as the database gives them:
		// (1, 10) three times, (2, 2) four times, (2, 10) once; levels 1 and 3..9 of the second
		// were not answered
		ReportCrossTabBean bean = new ReportCrossTabBean();
		bean.setTotalRespondentCountSurvey(8);
		// Column and row names carry the level as text, and the rows arrive in string order, 10
		// before 2.
		bean.setColumnNames(new ListItem[] {new ListItem(0L, "1"), new ListItem(0L, "2")});
		bean.setRowNames(new ListItem[] {new ListItem(0L, "10"), new ListItem(0L, "2")});
		// The array is indexed by column, then row, and each dimension has one more slot than it
		// has names. The calculator fills that extra slot, which holds the grand total in the
		// output.
		bean.setCrossTabArray(new ReportCountBean[][] {
				{new ReportCountBean(3L), null, new ReportCountBean()},
				{new ReportCountBean(1L), new ReportCountBean(4L), new ReportCountBean()},
				{new ReportCountBean(), new ReportCountBean(), new ReportCountBean()}});
		ReportCalculator.fillCrossTab(rating(2), rating(10), bean, new ReportElement());

		ListItem[] levels = bean.getRowNames();
		// All ten levels of the second rating become rows in numeric order. Level 2 moves to index
		// 1, and level 10 goes to index 9 with the max text added to its label.
		assertEquals(10, levels.length);
		assertEquals("2", levels[1].getListItemName());
		assertEquals("10 (high)", levels[9].getListItemName());
		ReportCountBean[][] cells = bean.getCrossTabArray();
		// Counts follow their levels: (2, 2) lands at [1][1] and (1, 10) at [0][9]. The grand
		// total at the extra indices is 3 + 4 + 1 = 8.
		assertEquals(4, cells[1][1].getCount());
		assertEquals(3, cells[0][9].getCount());
		assertEquals(8, cells[2][10].getCount());
	}
}
