package com.bridalix.survey.business;

import text.StringTable;

/**
 * This class represents a Checkbox (= choice, multiple) question number validator, which is a specialization of the QuestionValidator2 class. There are four types of validation for
 * a checkbox question containing several checkboxes: At least one (select at least one), Minimum count (min n. are selected), Maximum count (max n. can be selected) and Exact
 * count (exactly n. must be selected).
 * 
 * @see com.bridalix.survey.business.QuestionValidator2
 */
public class CheckboxCountValidator extends QuestionValidator2 {
	/**
	 * The mode is read from dataType, and rangeEnd holds the count n for the three count modes.
	 */
	public static final int MODE_AT_LEAST_ONE = 1;
	public static final int MODE_MIN_COUNT = 2;
	public static final int MAX_COUNT = 3;
	public static final int EXACT_COUNT = 4;

	/**
	 * Creates a checkbox question validator with a question id, data type, and range end.
	 * 
	 * @param questionId
	 *            the question id
	 * @param dataType
	 *            the type of the question data
	 * @param rangeEnd
	 *            the ending value of the range
	 */
	public CheckboxCountValidator(long questionId, int dataType, int rangeEnd) {
		super(questionId, dataType, rangeEnd);
	}

	/**
	 * Creates a checkbox question validator with a data type and range end.
	 * 
	 * @param dataType
	 *            the type of the question data
	 * @param rangeEnd
	 *            the ending value of the range
	 */
	public CheckboxCountValidator(int dataType, int rangeEnd) {
		super(dataType, rangeEnd);
	}

	/**
	 * Creates a new checkbox question validator from another QuestionValidator2 object.
	 * 
	 * @param qv
	 *            the QuestionValidator2 object used to create the CheckboxCountValidator
	 */
	public CheckboxCountValidator(QuestionValidator2 qv) {
		super(qv);
	}

	/**
	 * Implements the QuestionValidator2 (abstract method) specifically for checkbox questions. It checks the question data against the question validator parameters and returns true
	 * if they match and false otherwise. <br>
	 * Four types of validation are possible: <br>
	 * - Atleast one: Qualified if one item is selected <br>
	 * - Minimum count: Qualified if a minimum number of items is selected <br>
	 * - Max count: Qualified if no more than a maximum number of items is selected <br>
	 * - Exact count: Qualified if an exact number of items is selected
	 * 
	 * @param question
	 *            the primary question
	 * @param slots
	 *            the answer to the question
	 * @param optional
	 *            true if the question is optional; false otherwise
	 * @return true if the answer matches the parameters of the validator; false otherwise
	 * @throws ValidationException3
	 */
	public boolean validate(Question question, ItemSlots slots, boolean optional) throws ValidationException3 {
		// question must be an OptionQuestion and slots an AnswerSet; other types throw
		// ClassCastException before any check runs.
		OptionQuestion question2 = (OptionQuestion) question;
		AnswerSet set2 = (AnswerSet) slots;
		switch (dataType) {
		case MODE_AT_LEAST_ONE:
			// Optional questions skip only the at-least-one and minimum checks. Maximum and exact
			// counts still apply, so an optional question left blank under EXACT_COUNT with n = 2
			// fails (0 selected, 0 != 2).
			if (optional) {
				return true;
			}
			return checkAtLeastOne(set2);

		case MODE_MIN_COUNT:
			if (optional) {
				return true;
			}
			return checkMinCount(set2);

		case MAX_COUNT:
			return checkMaxCount(set2);

		case EXACT_COUNT:
			return checkExactCount(set2);
		}
		// An unknown dataType throws instead of passing the answer.
		throw new ValidationException3(StringTable.get(135369) + dataType);
	}

	/**
	 * Checks for an "At least one" qualification. Returns true if one item is selected, false otherwise.
	 * 
	 * @param set
	 *            the answer set of the question
	 * @return true if at least one item is selected, false otherwise
	 */
	private boolean checkAtLeastOne(AnswerSet set) {
		// A set already marked invalid fails without its error text being replaced.
		if (!set.isEnabled()) {
			return false;
		}
		boolean[] mask = set.getFlags();
		for (int i = 0; i < mask.length; i++) {
			if (mask[i]) {
				return true;
			}
		}
		// No checkbox selected, or an empty flag array: the set is marked invalid and carries this
		// validator's error text.
		set.setEnabled(false);
		set.setText(errorText);
		return false;
	}

	/**
	 * Checks a "Minimum count" qualification, if the question is qualified according to the minimum number range. Returns true if it is qualified; false otherwise.
	 * 
	 * @param set
	 *            the answer set of the question
	 * @return true if at least rangeEnd items are selected; false otherwise
	 */
	private boolean checkMinCount(AnswerSet set) {
		// Called for its side effect: an empty selection marks the set invalid, so the check below
		// fails it even when rangeEnd is 0.
		checkAtLeastOne(set);
		if (!set.isEnabled()) {
			return false;
		}
		boolean[] mask = set.getFlags();
		int count = 0;
		for (int i = 0; i < mask.length; i++) {
			if (mask[i]) {
				count++;
			}
		}
		// Inclusive minimum: with rangeEnd 3, two of five boxes selected fails and three passes.
		if (count < rangeEnd) {
			set.setEnabled(false);
			set.setText(errorText);
			return false;
		}
		return true;
	}

	/**
	 * Checks a "Maximum count" qualification, if the question is qualified according to the maximum number range. Returns true if it is qualified; false otherwise.
	 * 
	 * @param set
	 *            the answer set of the question
	 * @return true if no more than rangeEnd items are selected; false otherwise
	 */
	private boolean checkMaxCount(AnswerSet set) {
		if (!set.isEnabled()) {
			return false;
		}
		boolean[] mask = set.getFlags();
		int count = 0;
		for (int i = 0; i < mask.length; i++) {
			if (mask[i]) {
				count++;
			}
		}
		// With rangeEnd 2, three selected fails; no selection passes, since this mode has no
		// at-least-one step.
		if (count > rangeEnd) {
			set.setEnabled(false);
			set.setText(errorText);
			return false;
		}
		return true;
	}

	/**
	 * Checks an "Exact count" qualification, if the question is qualified according to the exact number range. Returns true if it is qualified; false otherwise.
	 * 
	 * @param set
	 *            the answer set of the question
	 * @return true if the same number of items (rangeEnd) is selected; false otherwise
	 */
	private boolean checkExactCount(AnswerSet set) {
		if (!set.isEnabled()) {
			return false;
		}
		boolean[] mask = set.getFlags();
		int count = 0;
		for (int i = 0; i < mask.length; i++) {
			if (mask[i]) {
				count++;
			}
		}
		// With rangeEnd 2, exactly two selected passes; one or three fails.
		if (count != rangeEnd) {
			set.setEnabled(false);
			set.setText(errorText);
			return false;
		}
		return true;
	}

	/**
	 * Checks if this object is an in-text validator.
	 * 
	 * @return always false for this validator
	 */
	public boolean isIntextValidator() {
		return false;
	}
}
