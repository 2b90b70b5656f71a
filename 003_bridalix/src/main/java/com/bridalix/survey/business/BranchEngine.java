/*
 * prepareBranch and prepareBranchFilter both run apply, which walks the survey's branches in list
 * order. For each branch, isReached decides whether it can be judged yet, and holds evaluates it
 * by calling check on each condition. Each condition result is bound as a variable in the branch's
 * own JEP parser before the formula is evaluated, so a parser is reused across respondents and its
 * variables are overwritten on each call. Failures in check propagate as BranchException; all
 * other evaluation errors are wrapped.
 */
package com.bridalix.survey.business;

import java.util.ArrayList;
import java.util.BitSet;

import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;

/**
 * Applies a survey's branches to a respondent. A respondent's filter array has bit qNo-1 set for
 * each question that is not shown; it starts as a copy of the survey's filter array. With branching
 * type 1 (exclude) every branch whose formula holds sets its filter bits (hides those questions);
 * with type 2 (include) it clears them (shows those questions). Other branching types leave the
 * respondent as it is. A branch is evaluated once the respondent has reached every question it
 * refers to (the question has an answer or is not after the respondent's current question); each
 * condition is checked against the answer to its question, and the results are the values of the
 * condition formula ids ("a", "b", ...) in the branch formula.
 */
public class BranchEngine {

	/**
	 * Sets the respondent's filter array from the branches, and adds a redirect (at the branch's
	 * last question, of the branch's action type) for each redirecting branch that holds.
	 */
	public static void prepareBranch(SurveyProxy survey, Respondent respondent) throws BranchException {
		apply(survey, respondent, true);
	}

	/** Sets the respondent's filter array from the branches; redirects are left out. */
	public static void prepareBranchFilter(SurveyProxy survey, Respondent respondent) throws BranchException {
		apply(survey, respondent, false);
	}

	private static void apply(SurveyProxy survey, Respondent respondent, boolean redirects) throws BranchException {
		int branchingType = survey.getBranchingType();
		// Other branching types return before the respondent's filter array is touched.
		if (branchingType != 1 && branchingType != 2)
			return;
		// Working on a clone keeps the survey's own array unchanged across respondents.
		BitSet filter = (BitSet) survey.getFilterArray().clone();
		ArrayList branches = survey.getBranchList();
		// With no branch list, the respondent simply gets a copy of the survey's filter array.
		for (int i = 0; branches != null && i < branches.size(); i++) {
			Branch branch = (Branch) branches.get(i);
			// Unreached branches are skipped before evaluation, so no responses are loaded for
			// them.
			if (!isReached(branch, respondent) || !holds(branch, survey, respondent))
				continue;
			if (branch.getActionType() == Branch.ACTION_FILTER) {
				// Example: survey bits {2, 4} and branch bits {4, 5} give {2, 4, 5} under exclude
				// and {2} under include.
				if (branchingType == 1)
					filter.or(branch.getFilterArray());
				else
					filter.andNot(branch.getFilterArray());
			}
			else if (redirects)
				respondent.addRedirect(branch.getRedirectAddress(), branch.getLastQuestionNo(), branch.getActionType());
		}
		// Set even when no branch held, replacing any earlier filter array.
		respondent.setFilterArray(filter);
	}

	private static boolean isReached(Branch branch, Respondent respondent) {
		ArrayList conditions = branch.getConditions();
		for (int i = 0; i < conditions.size(); i++) {
			int qNo = ((Condition) conditions.get(i)).getQuestionNo();
			// Example: with current response 5, an unanswered question 7 blocks the branch, while
			// an unanswered question 3 or 5 does not.
			if (!respondent.hasResponse(qNo) && qNo > respondent.getCurrentResponse())
				return false;
		}
		return true;
	}

	/** Evaluates the branch formula with the value of each condition. */
	private static boolean holds(Branch branch, SurveyProxy survey, Respondent respondent) throws BranchException {
		try {
			JEP parser = branch.getParser();
			ArrayList conditions = branch.getConditions();
			for (int i = 0; i < conditions.size(); i++) {
				Condition condition = (Condition) conditions.get(i);
				// Every condition's variable is set before every evaluation, so no value from an
				// earlier respondent is left in the parser.
				parser.addVariable(condition.getFormulaId(), Boolean.valueOf(check(condition, survey, respondent)));
			}
			Node node = branch.getFormulaNode();
			// A cached formula node is used when present; otherwise the formula is parsed on each
			// call.
			if (node == null)
				node = parser.parse(branch.getFormula());
			Object value = parser.evaluate(node);
			// A result that is neither Boolean nor Number throws ClassCastException, which the
			// catch below wraps.
			return value instanceof Boolean ? ((Boolean) value).booleanValue() : ((Number) value).doubleValue() != 0;
		} catch (BranchException e) {
			// A BranchException from check passes through unchanged instead of being wrapped
			// again.
			throw e;
		} catch (Exception e) {
			throw new BranchException("BranchEngine: branch " + branch.getBranchId() + " could not be evaluated: " + e.toString());
		}
	}

	private static boolean check(Condition condition, SurveyProxy survey, Respondent respondent) throws BranchException {
		int qNo = condition.getQuestionNo();
		// The response is cast to the class matching the condition type; a response of another
		// class throws ClassCastException, which holds wraps.
		Response response = respondent.loadResponse(qNo, survey);
		switch (condition.getType()) {
		case 1:
			return ((BranchRating) condition).checkValue(((RatingResponse) response).getRating());
		case 2:
			return ((BranchMultiple) condition).checkValue(((MultipleResponse) response).getOptionValues());
		case 3:
			ResponseValue value = ((NumericResponse) response).getNumericValue();
			// An unanswered numeric question never meets the condition.
			if (value == null)
				return false;
			// Decimal questions are compared with the decimal bounds, all other numeric types with
			// the integer bounds.
			if (((QuestionNumeric) survey.getQuestionAt(qNo)).getNumericType() == QuestionNumeric.DECIMAL_TYPE)
				return ((BranchNumeric) condition).checkValue(value.getDoubleValue());
			return ((BranchNumeric) condition).checkValue(value.getLongValue());
		case 4:
			return ((BranchDropdown) condition).checkValue(((DropdownResponse) response).getSelectedValues());
		case 5:
			return ((BranchMatrix) condition).checkValue(((MatrixResponse) response).getCellValues());
		default:
			throw new BranchException("BranchEngine: unknown condition type " + condition.getType() + " on question " + qNo);
		}
	}
}
