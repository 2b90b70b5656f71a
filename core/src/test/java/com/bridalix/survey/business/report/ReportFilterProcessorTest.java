/*
 * Builds a two-question survey once in a static block. For each case it builds a respondent with
 * an entry time, a language and optional answers, then runs the private evaluateFilters through
 * reflection on a Report whose filter list holds the filters under test. Conditions name questions
 * by their ids, 11 and 12, while respondents store answers by question position, 1 and 2, so both
 * numberings must agree with the survey built here. Each assertion reads only whether the
 * FilterResult excludes the respondent.
 */
package com.bridalix.survey.business.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;

import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.business.SurveyProxy;

/**
 * The filter rules a report applies to a respondent who finishes the survey
 * (ReportFilterProcessor.evaluateFilters): a filter of type 0 keeps only the respondents that meet
 * its conditions, any other type leaves out the ones that meet them. Survey in memory: question 1
 * a choice question with three options, question 2 a whole-number question.
 */
public class ReportFilterProcessorTest {

	/**
	 * Every respondent built here uses this one survey, whose questions are set once in the static
	 * block below.
	 */
	private static final Survey2 SURVEY = new Survey2(1L);

	static {
		ArrayList questions = new ArrayList();
		QuestionMultiple season = new QuestionMultiple();
		season.setQuestionType(3);
		// Conditions refer to the questions by these ids, not by their positions in the list.
		season.setQuestionId(11);
		questions.add(season);
		QuestionNumeric guests = new QuestionNumeric();
		guests.setQuestionType(2);
		guests.setQuestionId(12);
		guests.setNumericType(QuestionNumeric.INTEGER_TYPE);
		questions.add(guests);
		SURVEY.setQuestions(questions);
	}

	/** A respondent who entered at the given time and answered with the option and number given (null: no answer). */
	private static Respondent respondent(long entryDate, String language, Integer option, Long guests) {
		// The same id 7 serves every respondent built here.
		Respondent r = new Respondent(7L, SURVEY);
		r.setEntryDate(entryDate);
		r.setLanguageCode(language);
		if (option != null) {
			MultipleResponse m = new MultipleResponse(0, 3);
			// There is one flag per option of the choice question, with only the chosen one set,
			// so option is a position counting from 0.
			boolean[] values = new boolean[3];
			values[option.intValue()] = true;
			m.setOptionValues(values);
			// Responses are stored by question position starting at 1, unlike conditions, which
			// name the question id.
			r.setResponse(1, m);
		}
		if (guests != null) {
			NumericResponse n = new NumericResponse(0);
			n.setNumericValue(new ResponseValue(guests.longValue()));
			r.setResponse(2, n);
		}
		return r;
	}

	private static ReportFilter filter(int type, QuestionCondition... conditions) {
		// Type 0 keeps the respondents that meet the conditions, and the tests use 1 to leave them
		// out.
		ReportFilter f = new ReportFilter("filter");
		f.setFilterType(type);
		for (QuestionCondition c : conditions)
			f.addQuestion(c);
		return f;
	}

	/** Question 1 with the options at the given positions, any (0) or all (2) of them. */
	private static QuestionCondition options(int conditionType, int... positions) {
		QuestionCondition c = new QuestionCondition();
		c.setQuestionId(11);
		c.setConditionType(conditionType);
		// Each position becomes one option of the condition and counts from 0, like the flags set
		// in respondent.
		for (int p : positions)
			c.addOption(new QuestionConditionOption(p));
		return c;
	}

	/** Question 2 between low and high, both included. */
	private static QuestionCondition between(long low, long high) {
		QuestionCondition c = new QuestionCondition();
		c.setQuestionId(12);
		// A single option with both bounds describes the range, and no condition type is set on
		// this condition.
		QuestionConditionOption o = new QuestionConditionOption();
		o.setLongValue1(low);
		o.setLongValue2(high);
		c.addOption(o);
		return c;
	}

	private static boolean excluded(Respondent r, ReportFilter... filters) throws Exception {
		Report report = new Report();
		ArrayList list = new ArrayList();
		for (ReportFilter f : filters)
			list.add(f);
		report.setFilterList(list);
		// evaluateFilters is not public, so it is looked up by its exact parameter types and made
		// accessible.
		Method evaluate = ReportFilterProcessor.class.getDeclaredMethod("evaluateFilters",
				SurveyProxy.class, Respondent.class, Report.class, boolean.class);
		evaluate.setAccessible(true);
		// The proxy wraps the shared survey with null as its second argument, and the last
		// argument true is the same in every test.
		FilterResult result = (FilterResult) evaluate.invoke(ReportFilterProcessor.getInstance(),
				new SurveyProxy(SURVEY, null), r, report, true);
		return result.isExcluded();
	}

	@Test
	public void choiceConditionsKeepOrLeaveOut() throws Exception {
		long now = System.currentTimeMillis();
		// Condition type 0 with position 1 keeps only respondents who chose the second option.
		ReportFilter keepSummer = filter(0, options(0, 1));
		assertFalse(excluded(respondent(now, "en", 1, 20L), keepSummer));
		assertTrue(excluded(respondent(now, "en", 0, 20L), keepSummer));
		// no answer does not meet the condition
		assertTrue(excluded(respondent(now, "en", null, 20L), keepSummer));

		// Leaving out inverts the outcome, so a respondent with no answer is kept because they do
		// not meet the condition.
		ReportFilter leaveOutSummer = filter(1, options(0, 1));
		assertTrue(excluded(respondent(now, "en", 1, 20L), leaveOutSummer));
		assertFalse(excluded(respondent(now, "en", 0, 20L), leaveOutSummer));
		assertFalse(excluded(respondent(now, "en", null, 20L), leaveOutSummer));

		// any of spring or summer, or all of them (one option cannot be all)
		assertFalse(excluded(respondent(now, "en", 0, 20L), filter(0, options(0, 0, 1))));
		// Condition type 2 asks for all of options 0 and 1, which one chosen option can never
		// meet, so the respondent is left out.
		assertTrue(excluded(respondent(now, "en", 0, 20L), filter(0, options(2, 0, 1))));

		// every filter of the report must keep the respondent
		assertTrue(excluded(respondent(now, "en", 1, 20L), keepSummer, filter(0, options(0, 2))));
	}

	@Test
	public void numberRangeIncludesItsLimits() throws Exception {
		long now = System.currentTimeMillis();
		ReportFilter keep = filter(0, between(20, 30));
		// Both ends of the range, 20 and 30, are kept, while 31 and a missing answer are left out.
		assertFalse(excluded(respondent(now, "en", 1, 20L), keep));
		assertFalse(excluded(respondent(now, "en", 1, 30L), keep));
		assertTrue(excluded(respondent(now, "en", 1, 31L), keep));
		assertTrue(excluded(respondent(now, "en", 1, null), keep));

		ReportFilter leaveOut = filter(1, between(20, 30));
		// With the leave-out type, 25 inside the range is excluded and 60 outside it is kept.
		assertTrue(excluded(respondent(now, "en", 1, 25L), leaveOut));
		assertFalse(excluded(respondent(now, "en", 1, 60L), leaveOut));
	}

	@Test
	public void entryDatesAndLanguages() throws Exception {
		ReportFilter january = filter(0);
		// The window runs from 1000 to 2000, so entries at 1000 and 2000 are kept and 2001 is not,
		// which shows both ends are included.
		january.setStartDate(1000L);
		january.setStopDate(2000L);
		assertFalse(excluded(respondent(1000L, "en", 1, 20L), january));
		assertFalse(excluded(respondent(2000L, "en", 1, 20L), january));
		assertTrue(excluded(respondent(2001L, "en", 1, 20L), january));
		// The same filter object is switched to type 1, which inverts the result for entries
		// inside and outside the window.
		january.setFilterType(1);
		assertTrue(excluded(respondent(1500L, "en", 1, 20L), january));
		assertFalse(excluded(respondent(2500L, "en", 1, 20L), january));

		long now = System.currentTimeMillis();
		ReportFilter lastWeek = filter(0);
		// The window counts back from the current time, so an entry made now falls inside and one
		// from 30 days back falls outside. 86400000 is the number of milliseconds in a day.
		lastWeek.setLastNDays(7);
		assertFalse(excluded(respondent(now, "en", 1, 20L), lastWeek));
		assertTrue(excluded(respondent(now - 30 * 86400000L, "en", 1, 20L), lastWeek));
		lastWeek.setFilterType(1);
		assertTrue(excluded(respondent(now, "en", 1, 20L), lastWeek));
		assertFalse(excluded(respondent(now - 30 * 86400000L, "en", 1, 20L), lastWeek));

		ReportFilter finnish = filter(0);
		// A filter with only values and no conditions compares the respondent's language code with
		// the listed codes.
		finnish.setValues(new String[] {"fi"});
		assertFalse(excluded(respondent(1000L, "fi", 1, 20L), finnish));
		assertTrue(excluded(respondent(1000L, "en", 1, 20L), finnish));
		finnish.setFilterType(1);
		assertTrue(excluded(respondent(1000L, "fi", 1, 20L), finnish));
		assertFalse(excluded(respondent(1000L, "en", 1, 20L), finnish));
	}
}
