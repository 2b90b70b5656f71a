/*
 * Calls applyMultipleForm through reflection on a form with one option whose label already ends in
 * the marker and with the other option switched on. It then checks that the question's option 0
 * has a field and a tag field.
 */
package com.bridalix.survey.view.admin.surveyutil;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;

/**
 * Saving a multiple choice question with the 'other' option on gives its last option the extra
 * input field.
 */
public class QuestionFormProcessorTest {

	@Test
	public void otherOptionKeepsItsFieldWhenLabelAlreadyHasTheMarker() throws Exception {
		QuestionMultOptionBean bean = new QuestionMultOptionBean();
		// The label already holds the marker, so this checks that the marker being present does
		// not stop the field from being made.
		bean.setLabel("Other<<#TXT10#>>");
		ArrayList options = new ArrayList();
		options.add(bean);
		QuestionForm form = new QuestionForm();
		form.setMultOptions(options);
		form.setMultOptCount(1);
		form.setMultOtherOn(true);
		QuestionMultiple question = new QuestionMultiple();

		// The lookup needs the exact declared parameter types, Question rather than
		// QuestionMultiple.
		Method m = QuestionFormProcessor.class.getDeclaredMethod("applyMultipleForm",
				QuestionForm.class, Question.class);
		m.setAccessible(true);
		m.invoke(new QuestionFormProcessor(), form, question);

		QuestionMultipleOption option = question.getOption(0);
		assertTrue(option.getHasField());
		assertNotNull(option.getTagField());
	}
}
