/*
 * Builds PipingDetails for each piping source type and asks PipingValidator.isValid whether they
 * are complete. Question sources are checked against the survey built by the survey helper, looked
 * up by question id; URL parameter, fixed value and invitee sources pass with a null survey, so
 * for them only the details decide.
 */
package com.bridalix.survey.business;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/**
 * PipingValidator: which piping sources are complete enough to use, checked against a survey held
 * in memory (question 1: text, id 11; question 2: numeric with free text, id 12; question 3:
 * multiple choice whose last option is "other", id 13).
 */
public class PipingValidatorTest {

	/**
	 * The ids 11 to 13 are set explicitly because piping refers to questions by id; the plain
	 * option added first makes the hasField option the last one.
	 */
	private static SurveyProxy survey() {
		Survey2 survey = new Survey2(1L);
		ArrayList questions = new ArrayList();
		Question text = new Question();
		text.setQuestionId(11L);
		text.setQuestionType(0);
		questions.add(text);
		QuestionNumeric numeric = new QuestionNumeric();
		numeric.setQuestionId(12L);
		numeric.setQuestionType(2);
		numeric.setFreeTextOn(true);
		questions.add(numeric);
		QuestionMultiple choice = new QuestionMultiple();
		choice.setQuestionId(13L);
		choice.setQuestionType(3);
		choice.addOption(new QuestionMultipleOption());
		QuestionMultipleOption other = new QuestionMultipleOption();
		other.setHasField(true);
		choice.addOption(other);
		questions.add(choice);
		survey.setQuestions(questions);
		return new SurveyProxy(survey, new User2());
	}

	/**
	 * Sets only the source fields; a test that needs an in-text element name adds it itself.
	 */
	private static PipingDetails question(long questionId, int questionSourceType) {
		PipingDetails d = new PipingDetails();
		d.setPipingSourceType(PipingDetails.SOURCE_TYPE_QUESTION);
		d.setQuestionId(questionId);
		d.setQuestionSourceType(questionSourceType);
		return d;
	}

	@Test
	public void questionPipingNeedsAQuestionOfTheSurvey() {
		SurveyProxy s = survey();
		// Question 12 is numeric, so piping its answer (2) is valid; id 0 and the unknown id 99
		// find no question, and 9 is no known question source type.
		assertTrue(PipingValidator.isValid(s, question(12L, 2)));
		assertFalse(PipingValidator.isValid(s, question(0L, 2)));
		assertFalse(PipingValidator.isValid(s, question(99L, 2)));
		assertFalse(PipingValidator.isValid(s, question(12L, 9)));
	}

	@Test
	public void eachQuestionSourceNeedsWhatItPipes() {
		SurveyProxy s = survey();
		// an answer: not from a text question
		assertFalse(PipingValidator.isValid(s, question(11L, 2)));
		// the "other" text: a multiple choice question with an other option
		assertTrue(PipingValidator.isValid(s, question(13L, 3)));
		// Question 12 has no options at all, so it has no other text to pipe.
		assertFalse(PipingValidator.isValid(s, question(12L, 3)));
		// free text: the question has it on
		assertTrue(PipingValidator.isValid(s, question(12L, 4)));
		// Free text was never turned on for question 13.
		assertFalse(PipingValidator.isValid(s, question(13L, 4)));
		// an in-text element: the question has tag fields
		PipingDetails intext = question(12L, 1);
		intext.setIntextElementName("age");
		// No tag fields were set on question 12, so no element name is valid for it.
		assertFalse(PipingValidator.isValid(s, intext));
	}

	@Test
	public void urlParameterAndFixedValueNeedTheirText() {
		PipingDetails url = new PipingDetails();
		url.setPipingSourceType(PipingDetails.SOURCE_TYPE_URL_PARAMETER);
		// The null survey is never read here; only the parameter name decides.
		assertFalse(PipingValidator.isValid(null, url));
		url.setURLParamName("src");
		assertTrue(PipingValidator.isValid(null, url));

		PipingDetails fixed = new PipingDetails();
		fixed.setPipingSourceType(PipingDetails.SOURCE_TYPE_FIXED_VALUE);
		fixed.setFixedValue("");
		// A fixed value needs text of its own.
		assertFalse(PipingValidator.isValid(null, fixed));
		fixed.setFixedValue("Spring 2026");
		assertTrue(PipingValidator.isValid(null, fixed));
	}

	@Test
	public void inviteeDataNeedsAKnownTypeAndAnAttributeName() {
		PipingDetails d = new PipingDetails();
		d.setPipingSourceType(PipingDetails.SOURCE_TYPE_INVITEE);
		d.setInviteeDataType(PipingDetails.INVITEE_SOURCE_EMAIL);
		// An e-mail address needs no data name, while an attribute needs the attribute's name.
		assertTrue(PipingValidator.isValid(null, d));
		d.setInviteeDataType(PipingDetails.INVITEE_SOURCE_ATTRIBUTE);
		assertFalse(PipingValidator.isValid(null, d));
		d.setInviteeDataName("department");
		assertTrue(PipingValidator.isValid(null, d));
		// 5 is no known invitee data type, so the details are invalid even with a name set.
		d.setInviteeDataType(5);
		assertFalse(PipingValidator.isValid(null, d));
	}

	@Test
	public void anUnknownSourceTypeIsInvalid() {
		PipingDetails d = new PipingDetails();
		d.setPipingSourceType(5);
		// 5 is no piping source type, so no other field needs to be set for the refusal.
		assertFalse(PipingValidator.isValid(null, d));
	}
}
