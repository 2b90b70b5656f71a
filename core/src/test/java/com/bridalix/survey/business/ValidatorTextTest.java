/*
 * Checks each ValidatorText kind against the plain text of a Response. Two helpers build a
 * response from text and a validator from a kind and a message. assertRefused and assertPasses run
 * validate and read the verdict from both the return value and the response's ResponseValue. One
 * test uses ValidatorEssay on numeric tag fields instead, and the last one shows that an unknown
 * kind makes validate throw ValidatorException.
 */
package com.bridalix.survey.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * ValidatorText on the free text of a response: a refused answer is marked invalid with the
 * validator's message; blank text is refused only by the required check.
 */
public class ValidatorTextTest {

	private static Response answer(String text) {
		Response r = new Response(0);
		r.setResponseValue(new ResponseValue(text));
		return r;
	}

	private static ValidatorText validator(int type, String message) {
		// callers pass (targetType, validatorType)
		ValidatorText v = new ValidatorText(1, type);
		v.setErrorMessage(message);
		return v;
	}

	private static void assertRefused(ValidatorText v, String text) throws Exception {
		Response r = answer(text);
		// The answer text serves as the assertion message, so a failing case names its input.
		assertFalse(text, v.validate(new Question(), r, false));
		assertFalse(r.getResponseValue().getValid());
		// A refused value must carry exactly the validator's own message, read back through
		// PipingString.toText.
		assertEquals(v.getErrorMessage(), PipingString.toText(r.getResponseValue().getErrorText()));
	}

	private static void assertPasses(ValidatorText v, String text) throws Exception {
		Response r = answer(text);
		assertTrue(text, v.validate(new Question(), r, false));
		assertTrue(r.getResponseValue().getValid());
	}

	@Test
	public void requiredRefusesEmptyTextUnlessOnlyMarking() throws Exception {
		ValidatorText v = validator(ValidatorText.REQUIRED, "Please answer");
		assertRefused(v, "");
		assertPasses(v, "x");
		// With the last argument true, even empty text passes the required check.
		assertTrue(v.validate(new Question(), answer(""), true));
	}

	@Test
	public void lengthBoundsAreInclusiveAndSkipEmptyText() throws Exception {
		ValidatorText max = validator(ValidatorText.MAX, "Too long");
		max.setLongValue1(5);
		assertPasses(max, "abcde");
		assertRefused(max, "abcdef");
		// Empty text passes both length checks, so only the required check refuses it.
		assertPasses(max, "");

		ValidatorText min = validator(ValidatorText.MIN, "Too short");
		min.setLongValue1(3);
		assertPasses(min, "abc");
		assertRefused(min, "ab");
		assertPasses(min, "");
	}

	@Test
	public void emailNeedsAnAtAndADotAfterIt() throws Exception {
		ValidatorText v = validator(ValidatorText.EMAIL, "Not an e-mail address");
		assertPasses(v, "ann@example.org");
		// The refused cases are text without an at sign, text without a dot after it, and text
		// with nothing before the at sign.
		assertRefused(v, "ann.example.org");
		assertRefused(v, "ann@example");
		assertRefused(v, "@example.org");
	}

	@Test
	public void containsAndRegexpTestTheWholeText() throws Exception {
		ValidatorText contains = validator(ValidatorText.CONTAINS, "Must name a colour");
		contains.setTextValue("blue");
		assertPasses(contains, "light blue");
		// The contains check is case-sensitive, so a capital letter makes the text fail.
		assertRefused(contains, "light Blue");

		ValidatorText regexp = validator(ValidatorText.REGEXP, "Digits only");
		regexp.setTextValue("[0-9]+");
		assertPasses(regexp, "2026");
		// The pattern must match the whole text, so a trailing letter after the digits is refused.
		assertRefused(regexp, "2026a");
	}

	@Test
	public void dateMustParseStrictlyInThePatternsLength() throws Exception {
		ValidatorText v = validator(ValidatorText.DATE, "Not a date");
		v.setTextValue("yyyy-MM-dd");
		assertPasses(v, "2026-02-28");
		// Parsing is strict. A day that does not exist in its month is refused, as is a one-digit
		// month that breaks the pattern's length, and so is a different separator.
		assertRefused(v, "2026-02-30");
		assertRefused(v, "2026-2-28");
		assertRefused(v, "2026/02/28");
	}

	@Test
	public void inTextDecimalsMeetTheirSumDespiteRounding() throws Exception {
		// the in-text sum check of an essay question: two decimal fields, 0.1 + 0.2 must equal 0.3
		Question q = new Question();
		double[] answers = {0.1, 0.2};
		// Response(2) gives room for two tag field values, one for each decimal field added to the
		// question in the loop.
		Response r = new Response(2);
		for (int i = 0; i < 2; i++) {
			QuestionTagField field = new QuestionTagField();
			field.setTagFieldType(QuestionTagField.NUMERIC_DEC);
			q.addTagField(field);
			r.setTagFieldValue(i, new ResponseValue(answers[i]));
		}
		ValidatorEssay v = new ValidatorEssay(1, ValidatorEssay.TYPE_SUM_EQUAL);
		// The second target index is the last field, 1. The expected sum is 0.3, which 0.1 + 0.2
		// misses by a tiny amount in binary floating point, so the check must allow for rounding.
		v.setTargetIndex2(1);
		v.setDoubleValue1(0.3);
		assertTrue(v.validate(q, r, false));
		// The response as a whole is also left valid, not only the return value.
		assertTrue(r.isValid());
	}

	@Test
	public void unknownTypeThrows() {
		try {
			// 99 matches none of the kinds used above, so validate must throw. Reaching fail means
			// it returned instead.
			validator(99, "x").validate(new Question(), answer("a"), false);
			fail("type 99 is no text check");
		} catch (ValidatorException expected) {
		}
	}
}
