/*
 * The survey helper builds one quota root with three leaves, one per option of question 1; the
 * reached helper answers question 1 with the given options and asks whether that answer falls into
 * a full leaf.
 */
package com.bridalix.survey.business;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/**
 * RespondentManager.checkQuotaReached on a quota tree held in memory: the root node splits on the
 * answer to question 1 (multiple choice, three options); each leaf has a limit (display order) and
 * a count (row number), and is reached once the count meets the limit.
 */
public class RespondentManagerTest {

	/**
	 * The two 0L arguments are the same for every leaf; in survey the level always equals the slot
	 * index the leaf is set at.
	 */
	private static QuestionGroup leaf(int level, int limit, int count) {
		QuestionGroup g = new QuestionGroup(0L, 0L, level);
		g.setDisplayOrder(limit);
		g.setRowNumber(count);
		return g;
	}

	/** Option 0: limit 50, 50 counted; option 1: limit 50, 49 counted; option 2: no limit. */
	private static Survey2 survey() {
		Survey2 survey = new Survey2(1L);
		ArrayList questions = new ArrayList();
		QuestionMultiple choice = new QuestionMultiple();
		choice.setQuestionType(3);
		questions.add(choice);
		survey.setQuestions(questions);

		// The root uses a different constructor from the leaves; its subgroup slots 0 to 2 are
		// filled below.
		QuestionGroup root = new QuestionGroup(1, 3, 0L, 0L, 0);
		root.getSubGroups().setGroup(0, leaf(0, 50, 50));
		root.getSubGroups().setGroup(1, leaf(1, 50, 49));
		// Limit 0 with a count of 80 is never reached, so a limit of 0 means no limit, not a full
		// leaf.
		root.getSubGroups().setGroup(2, leaf(2, 0, 80));
		QuestionGroupList quotas = new QuestionGroupList();
		quotas.addGroup(root);
		survey.setQuotaList(quotas);
		return survey;
	}

	private static boolean reached(Survey2 survey, boolean... options) throws Exception {
		Respondent r = new Respondent(7L, survey);
		// A null options array leaves question 1 unanswered.
		if (options != null) {
			MultipleResponse m = new MultipleResponse(0, 3);
			m.setOptionValues(options);
			r.setResponse(1, m);
		}
		return RespondentManager.checkQuotaReached(new SurveyProxy(survey, new User2()), r);
	}

	@Test
	public void aLeafIsReachedOnceItsCountMeetsItsLimit() throws Exception {
		Survey2 s = survey();
		// Option 0: 50 counted against a limit of 50 meets it; option 1: 49 falls one short.
		assertTrue(reached(s, true, false, false));
		assertFalse(reached(s, false, true, false));
	}

	@Test
	public void aLeafWithoutALimitIsNeverReached() throws Exception {
		assertFalse(reached(survey(), false, false, true));
	}

	@Test
	public void anUnansweredQuestionBlocksNobody() throws Exception {
		// The cast passes a null array, not an array holding one null, so the helper skips the
		// answer.
		assertFalse(reached(survey(), (boolean[]) null));
	}
}
