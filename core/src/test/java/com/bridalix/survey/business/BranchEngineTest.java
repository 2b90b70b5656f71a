/*
 * Each test builds a fresh Survey2 through the survey helper, adds one Branch made of conditions,
 * builds a Respondent with answers to questions 1 and 2, and runs BranchEngine through a
 * SurveyProxy. The result is read from the respondent afterwards: bit 2 of its filter array for
 * question 3, or its redirect. In a readable formula the conditions are named a and b in the order
 * they were added to the branch.
 */
package com.bridalix.survey.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/**
 * BranchEngine on a three-question survey held in memory: question 1 is a whole-number question,
 * question 2 a multiple choice question with three options, question 3 the one hidden or shown.
 * A respondent's filter bit qNo-1 set means the question is not shown.
 */
public class BranchEngineTest {

	/**
	 * Questions are kept in list order, so the list index plus one is the question number used by
	 * the conditions and the respondent: age is 1, choice is 2 and the plain question is 3.
	 */
	private static Survey2 survey(int branchingType, Branch... branches) {
		Survey2 survey = new Survey2(1L);
		ArrayList questions = new ArrayList();
		QuestionNumeric age = new QuestionNumeric();
		age.setQuestionType(2);
		age.setNumericType(QuestionNumeric.INTEGER_TYPE);
		questions.add(age);
		QuestionMultiple choice = new QuestionMultiple();
		choice.setQuestionType(3);
		questions.add(choice);
		questions.add(new Question());
		survey.setQuestions(questions);
		survey.setBranchingType(branchingType);
		ArrayList list = new ArrayList();
		for (Branch b : branches)
			list.add(b);
		survey.setBranches(list);
		return survey;
	}

	/** Question 1 at least 18. */
	private static BranchNumeric adult() {
		// MIN_ONLY checks the lower bound alone; no maximum is set.
		BranchNumeric c = new BranchNumeric();
		c.setQuestionNo(1);
		c.setBranchType(BranchNumeric.MIN_ONLY);
		c.setIntegerMin(18);
		return c;
	}

	/** Option 1 of question 2 checked. */
	private static BranchMultiple secondOption() {
		// 3 is the option count, matching the three options of the respondent's MultipleResponse.
		BranchMultiple c = new BranchMultiple(3);
		c.setQuestionNo(2);
		c.setBranchType(BranchMultiple.AT_LEAST_ONE);
		c.setOptions(new boolean[] { false, true, false });
		return c;
	}

	private static Branch filterBranch(int formulaType, Condition... conditions) {
		Branch b = new Branch();
		for (Condition c : conditions)
			b.addBranchCondition(c);
		b.setFormulaByType(formulaType);
		b.setActionType(Branch.ACTION_FILTER);
		// Points the filter at question 3, the question whose bit the engine changes: hidden or
		// shown depending on the survey's branching type.
		b.setFilterValue(3, true);
		return b;
	}

	private static Respondent respondent(Survey2 survey, Long age, boolean[] options) {
		Respondent r = new Respondent(7L, survey);
		// A null age leaves question 1 unanswered, which the reached test needs.
		if (age != null) {
			// The age is stored as a whole number, matching the INTEGER_TYPE of the age question,
			// and set on question 1.
			NumericResponse n = new NumericResponse(0);
			n.setNumericValue(new ResponseValue(age.longValue()));
			r.setResponse(1, n);
		}
		if (options != null) {
			MultipleResponse m = new MultipleResponse(0, 3);
			m.setOptionValues(options);
			r.setResponse(2, m);
		}
		return r;
	}

	private static boolean hidesQuestion3(Survey2 survey, Respondent r) throws BranchException {
		// New SurveyProxy and User2 on every call; prepareBranch writes its result into the
		// respondent, so the filter bit is read only after it returns.
		BranchEngine.prepareBranch(new SurveyProxy(survey, new User2()), r);
		return r.getFilterArray().get(2);
	}

	@Test
	public void excludeBranchingHidesTheQuestionWhenTheConditionHolds() throws Exception {
		Survey2 s = survey(1, filterBranch(Branch.FORMULA_TYPE_AND, adult()));
		// Branching type 1: a holding condition (20 is at least 18) sets the bit, while 17 fails
		// it and the bit stays clear.
		assertTrue(hidesQuestion3(s, respondent(s, 20L, null)));
		assertFalse(hidesQuestion3(s, respondent(s, 17L, null)));
	}

	@Test
	public void includeBranchingShowsAQuestionHiddenByTheSurvey() throws Exception {
		Survey2 s = survey(2, filterBranch(Branch.FORMULA_TYPE_AND, adult()));
		// The survey itself hides question 3 first; under branching type 2 a holding condition
		// clears the bit for this respondent, while a failing one leaves the survey's hiding in
		// place.
		s.getFilterArray().set(2);
		assertFalse(hidesQuestion3(s, respondent(s, 20L, null)));
		assertTrue(hidesQuestion3(s, respondent(s, 17L, null)));
	}

	@Test
	public void otherBranchingTypesLeaveTheRespondentAsItIs() throws Exception {
		Survey2 s = survey(1, filterBranch(Branch.FORMULA_TYPE_AND, adult()));
		Respondent r = respondent(s, 20L, null);
		// The type changes after the respondent is built, so the engine reads it when
		// prepareBranch runs; with type 0 a holding condition changes nothing.
		s.setBranchingType(0);
		assertFalse(hidesQuestion3(s, r));
	}

	@Test
	public void aBranchIsEvaluatedOnceItsQuestionIsReached() throws Exception {
		// "not a" holds for an unanswered question 1, so only the reached rule keeps it back
		Branch b = new Branch();
		// No action type and no formula type are set; the readable formula takes the place of the
		// formula, and the filter still takes effect once question 1 is reached.
		b.addBranchCondition(adult());
		b.setReadableFormula("not a");
		b.setFilterValue(3, true);
		Survey2 s = survey(1, b);
		Respondent r = respondent(s, null, null);
		assertFalse(hidesQuestion3(s, r));
		// Marks question 1 as reached; the same respondent, still without an answer, then has
		// question 3 hidden.
		r.setCurrentResponse(1);
		assertTrue(hidesQuestion3(s, r));
	}

	@Test
	public void theFormulaCombinesTheConditions() throws Exception {
		Survey2 and = survey(1, filterBranch(Branch.FORMULA_TYPE_AND, adult(), secondOption()));
		// AND: age 20 holds but option 1 is unchecked, so nothing is hidden; with option 1 checked
		// both conditions hold.
		assertFalse(hidesQuestion3(and, respondent(and, 20L, new boolean[] { true, false, false })));
		assertTrue(hidesQuestion3(and, respondent(and, 20L, new boolean[] { false, true, false })));

		Survey2 or = survey(1, filterBranch(Branch.FORMULA_TYPE_OR, adult(), secondOption()));
		// OR: 10 fails the age bound, yet option 1 being checked is enough; with option 1
		// unchecked neither condition holds.
		assertTrue(hidesQuestion3(or, respondent(or, 10L, new boolean[] { false, true, true })));
		assertFalse(hidesQuestion3(or, respondent(or, 10L, new boolean[] { true, false, false })));

		Branch custom = new Branch();
		custom.addBranchCondition(adult());
		custom.addBranchCondition(secondOption());
		custom.setReadableFormula("a and not b");
		custom.setFilterValue(3, true);
		Survey2 s = survey(1, custom);
		// a is adult and b is secondOption: age 20 with option 1 unchecked gives true and not
		// false, so question 3 is hidden; with option 1 checked, "not b" fails.
		assertTrue(hidesQuestion3(s, respondent(s, 20L, new boolean[] { true, false, false })));
		assertFalse(hidesQuestion3(s, respondent(s, 20L, new boolean[] { false, true, false })));
	}

	@Test
	public void aRedirectBranchAddsItsRedirectOnlyWhenRedirectsArePrepared() throws Exception {
		Branch b = new Branch();
		b.addBranchCondition(adult());
		b.setFormulaByType(Branch.FORMULA_TYPE_AND);
		b.setActionType(Branch.ACTION_REDIRECT);
		b.setRedirectAddress("http://example.org/thanks");
		Survey2 s = survey(1, b);

		// prepareBranchFilter handles filters only: although the condition holds, no redirect is
		// recorded.
		Respondent filtered = respondent(s, 20L, null);
		BranchEngine.prepareBranchFilter(new SurveyProxy(s, new User2()), filtered);
		assertNull(filtered.getRedirect(3));

		// A fresh respondent, so the redirect check does not depend on the run above.
		Respondent r = respondent(s, 20L, null);
		BranchEngine.prepareBranch(new SurveyProxy(s, new User2()), r);
		Redirect redirect = r.getRedirect(3);
		assertNotNull(redirect);
		assertEquals("http://example.org/thanks", redirect.getUrl());
		// The redirect is stored under key 3 with position 1, and a redirect branch leaves the
		// filter bit of question 3 clear.
		assertEquals(1, redirect.getPosition());
		assertFalse(r.getFilterArray().get(2));
	}
}
