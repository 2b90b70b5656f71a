/*
 * Each test builds a multiple choice answer from checked flags and a ValidatorMultiple of one
 * type, then calls validate with an empty QuestionMultiple. A refusal shows in three places: the
 * false result, the response's own isValid, and its error message, read back through
 * PipingString.toText.
 */
package com.bridalix.survey.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * ValidatorMultiple counts the checked options of a multiple choice answer against longValue1; a
 * refused answer carries the validator's message.
 */
public class ValidatorMultipleTest {

	/**
	 * The option count is the number of flags given, so answer(true, false) is a two-option answer
	 * with option 0 checked.
	 */
	private static MultipleResponse answer(boolean... checked) {
		MultipleResponse r = new MultipleResponse(0, checked.length);
		r.setOptionValues(checked);
		return r;
	}

	private static ValidatorMultiple validator(int type, long count, String message) {
		// The count used by MIN, MAX and EXACT goes into longValue1.
		ValidatorMultiple v = new ValidatorMultiple(1, type);
		v.setLongValue1(count);
		v.setErrorMessage(message);
		return v;
	}

	@Test
	public void requiredRefusesNoCheckedOptionUnlessNextPressed() throws Exception {
		ValidatorMultiple v = validator(ValidatorMultiple.TYPE_REQUIRED, 0, "Pick one");
		MultipleResponse none = answer(false, false, false);
		// No option checked and the third argument false: the answer is refused, marked invalid
		// and given the message.
		assertFalse(v.validate(new QuestionMultiple(), none, false));
		assertFalse(none.isValid());
		// The message is stored on the response itself, not only on the validator.
		assertEquals("Pick one", PipingString.toText(none.getErrorMessage()));
		// The same empty answer passes when the third argument is true.
		assertTrue(v.validate(new QuestionMultiple(), answer(false, false, false), true));
		assertTrue(v.validate(new QuestionMultiple(), answer(false, true, false), false));
	}

	@Test
	public void minMaxAndExactCountTheCheckedOptions() throws Exception {
		ValidatorMultiple min = validator(ValidatorMultiple.TYPE_MIN, 2, "At least two");
		assertTrue(min.validate(new QuestionMultiple(), answer(true, true, false), false));
		MultipleResponse one = answer(true, false, false);
		assertFalse(min.validate(new QuestionMultiple(), one, false));
		assertEquals("At least two", PipingString.toText(one.getErrorMessage()));

		ValidatorMultiple max = validator(ValidatorMultiple.TYPE_MAX, 2, "At most two");
		assertTrue(max.validate(new QuestionMultiple(), answer(true, true, false), true));
		// The third argument true does not waive the maximum: three checked is still more than
		// two.
		assertFalse(max.validate(new QuestionMultiple(), answer(true, true, true), true));

		ValidatorMultiple exact = validator(ValidatorMultiple.TYPE_EXACT, 2, "Exactly two");
		// Exactly two checked, in any positions: options 0 and 2 pass, while none or all three
		// fail.
		assertTrue(exact.validate(new QuestionMultiple(), answer(true, false, true), false));
		assertFalse(exact.validate(new QuestionMultiple(), answer(false, false, false), false));
		assertFalse(exact.validate(new QuestionMultiple(), answer(true, true, true), false));
	}

	@Test
	public void anAnswerAlreadyRefusedStaysRefused() throws Exception {
		MultipleResponse r = answer(true, true, true);
		assertFalse(validator(ValidatorMultiple.TYPE_MAX, 2, "At most two").validate(new QuestionMultiple(), r, false));
		// Three checked would meet an exact count of 3, but the response is already invalid from
		// the max check, so it is refused again and keeps the first message.
		assertFalse(validator(ValidatorMultiple.TYPE_EXACT, 3, "Exactly three").validate(new QuestionMultiple(), r, false));
		assertEquals("At most two", PipingString.toText(r.getErrorMessage()));
	}
}
