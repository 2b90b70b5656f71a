/*
 * Exercises ValidatorNumeric one check at a time. Three static helpers build the pieces: a numeric
 * question of a given numeric type, a response that wraps raw answer text, and a validator that
 * holds its kind and error message. Each test sets the bound fields and then calls
 * validate(question, response, flag). The outcome is read twice, from the boolean return and from
 * the ResponseValue inside the response, which carries the parsed value or the error text. The
 * response is the shared state, so one response passed through two validators keeps the first
 * refusal.
 */
package com.bridalix.survey.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * ValidatorNumeric on a numeric question: the answer text is parsed as a whole number (numeric
 * type 1) or a decimal, bounds are inclusive, and a refused answer carries the validator's message.
 */
public class ValidatorNumericTest {

	/**
	 * Only the numeric type is set, and the tests rely on it alone to choose between whole-number
	 * and decimal parsing.
	 */
	private static QuestionNumeric question(int numericType) {
		QuestionNumeric q = new QuestionNumeric();
		q.setNumericType(numericType);
		return q;
	}

	private static NumericResponse answer(String text) {
		NumericResponse r = new NumericResponse(0);
		// The answer is stored as raw text, and the tests read the parsed long or double only
		// after validate has run.
		r.setNumericValue(new ResponseValue(text));
		return r;
	}

	private static ValidatorNumeric validator(int type, String message) {
		// The first constructor argument is 1 in every test. The second selects which check
		// validate runs.
		ValidatorNumeric v = new ValidatorNumeric(1, type);
		v.setErrorMessage(message);
		return v;
	}

	@Test
	public void maxRefusesAnAnswerAboveTheBoundWithItsMessage() throws Exception {
		ValidatorNumeric v = validator(ValidatorNumeric.MAX_QUESTION_TYPE, "At most 10");
		// A whole-number question takes its bound from the long field. The decimal case in
		// maxAndMinRefuseTextThatIsNoNumber uses the double field instead.
		v.setLongValue1(10);
		NumericResponse atBound = answer("10");
		assertTrue(v.validate(question(QuestionNumeric.INTEGER_TYPE), atBound, false));
		assertTrue(atBound.getNumericValue().getValid());
		// A passing answer is also parsed into the response value, so the text 10 is stored as the
		// long 10.
		assertEquals(10L, atBound.getNumericValue().getLongValue());

		NumericResponse above = answer("11");
		assertFalse(v.validate(question(QuestionNumeric.INTEGER_TYPE), above, false));
		// The refusal is recorded on the response value itself, not only in the returned boolean.
		assertFalse(above.getNumericValue().getValid());
		// The stored error text is turned into plain text with PipingString.toText before it is
		// compared with the validator's message.
		assertEquals("At most 10", PipingString.toText(above.getNumericValue().getErrorText()));
	}

	@Test
	public void minRefusesAnAnswerBelowTheBound() throws Exception {
		ValidatorNumeric v = validator(ValidatorNumeric.MIN_QUESTION_TYPE, "At least 5");
		v.setLongValue1(5);
		// The answer 5 equals the bound and passes, so the minimum is inclusive.
		assertTrue(v.validate(question(QuestionNumeric.INTEGER_TYPE), answer("5"), false));
		NumericResponse below = answer("4");
		assertFalse(v.validate(question(QuestionNumeric.INTEGER_TYPE), below, false));
		assertEquals("At least 5", PipingString.toText(below.getNumericValue().getErrorText()));
	}

	@Test
	public void maxAndMinRefuseTextThatIsNoNumber() throws Exception {
		ValidatorNumeric max = validator(ValidatorNumeric.MAX_QUESTION_TYPE, "At most 10");
		max.setLongValue1(10);
		// Text that does not parse is refused by the bound checks themselves, not only by the
		// is-number check.
		assertFalse(max.validate(question(QuestionNumeric.INTEGER_TYPE), answer("abc"), false));
		ValidatorNumeric min = validator(ValidatorNumeric.MIN_QUESTION_TYPE, "At least 5");
		min.setDoubleValue1(5.0);
		assertFalse(min.validate(question(QuestionNumeric.DECIMAL_TYPE), answer("abc"), false));
	}

	@Test
	public void decimalRangeAcceptsACommaAndRefusesOutsideValues() throws Exception {
		ValidatorNumeric v = validator(ValidatorNumeric.RANGE_QUESTION_TYPE, "1 to 3");
		v.setDoubleValue1(1.0);
		v.setDoubleValue2(3.0);
		// The decimal parser accepts a comma as the separator, so 2,5 is stored as 2.5, which lies
		// inside 1..3.
		NumericResponse inside = answer("2,5");
		assertTrue(v.validate(question(QuestionNumeric.DECIMAL_TYPE), inside, false));
		assertEquals(2.5, inside.getNumericValue().getDoubleValue(), 0.0);
		// 3.5 lies above the upper bound and 0.5 below the lower one, so both sides of the range
		// are tested.
		assertFalse(v.validate(question(QuestionNumeric.DECIMAL_TYPE), answer("3.5"), false));
		assertFalse(v.validate(question(QuestionNumeric.DECIMAL_TYPE), answer("0.5"), false));
	}

	@Test
	public void isNumberRefusesTextAndAWholeNumberQuestionRefusesDecimals() throws Exception {
		ValidatorNumeric v = validator(ValidatorNumeric.IS_NUMBER_QUESTION_TYPE, "Not a number");
		NumericResponse text = answer("abc");
		assertFalse(v.validate(question(QuestionNumeric.DECIMAL_TYPE), text, false));
		assertEquals("Not a number", PipingString.toText(text.getNumericValue().getErrorText()));
		// 5.0 is a number, but a whole-number question refuses it while a decimal question accepts
		// it.
		assertFalse(v.validate(question(QuestionNumeric.INTEGER_TYPE), answer("5.0"), false));
		assertTrue(v.validate(question(QuestionNumeric.DECIMAL_TYPE), answer("5.0"), false));
		// a blank answer is left to the required check
		assertTrue(v.validate(question(QuestionNumeric.INTEGER_TYPE), answer(""), false));
	}

	@Test
	public void requiredRefusesABlankAnswerUnlessSkipped() throws Exception {
		ValidatorNumeric v = validator(ValidatorNumeric.REQUIRED_QUESTION_TYPE, "Required");
		NumericResponse blank = answer(" ");
		// A single space counts as blank for the required check.
		assertFalse(v.validate(question(QuestionNumeric.INTEGER_TYPE), blank, false));
		assertEquals("Required", PipingString.toText(blank.getNumericValue().getErrorText()));
		// With the last argument true, a blank answer passes the required check.
		assertTrue(v.validate(question(QuestionNumeric.INTEGER_TYPE), answer(" "), true));
		assertTrue(v.validate(question(QuestionNumeric.INTEGER_TYPE), answer("7"), false));
	}

	@Test
	public void aValueAlreadyRefusedStaysRefusedWithItsFirstMessage() throws Exception {
		ValidatorNumeric max = validator(ValidatorNumeric.MAX_QUESTION_TYPE, "At most 10");
		max.setLongValue1(10);
		ValidatorNumeric min = validator(ValidatorNumeric.MIN_QUESTION_TYPE, "At least 5");
		min.setLongValue1(5);
		// The same response goes through both validators. Max refuses 11 first, and min then
		// returns false even though 11 is above 5, leaving the first message in place.
		NumericResponse r = answer("11");
		assertFalse(max.validate(question(QuestionNumeric.INTEGER_TYPE), r, false));
		assertFalse(min.validate(question(QuestionNumeric.INTEGER_TYPE), r, false));
		assertEquals("At most 10", PipingString.toText(r.getNumericValue().getErrorText()));
	}
}
