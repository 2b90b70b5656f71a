package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

/**
 * Checks how the answers in one matrix group are distributed. The group is chosen by
 * longTargetIndex, the mode comes from validatorType and the count threshold from
 * longValue1. The sum modes compare against doubleValue1 instead.
 */
public class MatrixGroupValidator extends Validator {

	public static final int MODE_ANY_FILLED = 1;
	public static final int MODE_EACH_COLUMN_SINGLE = 2;
	public static final int MODE_EACH_COLUMN_AT_MOST_ONE = 3;
	public static final int MODE_COUNT_AT_LEAST = 4;
	public static final int MODE_TOTAL_AT_MOST = 5;
	public static final int MODE_TOTAL_NOT_EXACT = 6;
	public static final int MODE_EACH_ROW_AT_LEAST = 7;
	public static final int MODE_EACH_ROW_AT_MOST = 8;
	public static final int MODE_EACH_ROW_NOT_EXACT = 9;
	public static final int MODE_COLUMN_MIN_COUNT = 10;
	public static final int MODE_COLUMN_MAX_COUNT = 12;
	public static final int MODE_COLUMN_EMPTY_OR_EXACT = 13;
	public static final int MODE_ROW_AT_LEAST = 14;
	public static final int MODE_SUM_BELOW = 15;
	public static final int MODE_COUNT_AT_MOST = 16;

	protected static Logger log =
	    Logger.getLogger(Localizer.MessageCatalog.getMessage(183724));

	public MatrixGroupValidator(long id, int behavior, int column) {

		super(id, behavior, column);
	}

	public MatrixGroupValidator(int behavior, int column) {

		super(behavior, column);
	}

	public MatrixGroupValidator(Validator validationrule) {

		super(validationrule);
	}

	/**
	 * Returns true when the answer passes. When ignoreFirst is true, the modes that require
	 * answers to be present (1, 2, 4, 7 and 10) pass without looking at the cells. The upper-bound
	 * and exact-count modes always run.
	 */
	@Override
	public boolean validate(Question question, Response item, boolean ignoreFirst)
	    throws ValidatorException {

		// The question must be a QuestionMatrix and the item a MatrixResponse, otherwise the casts
		// throw ClassCastException.
		QuestionMatrix questionmatrix = (QuestionMatrix) question;
		MatrixResponse matrixanswer = (MatrixResponse) item;

		// The guard keeps the message from being built when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug(Localizer.MessageCatalog.getMessage(183848) + getTargetIndex1()
			    + Localizer.MessageCatalog.getMessage(167846) + getTargetIndex2()
			    + Localizer.MessageCatalog.getMessage(167862) + targetType
			    + Localizer.MessageCatalog.getMessage(167876) + validatorType);
		}

		switch (validatorType) {

		case MODE_ANY_FILLED: // 1
			if (ignoreFirst) {
				return true;
			} else {
				return checkAnyFilled(questionmatrix, matrixanswer);
			}

		case MODE_EACH_COLUMN_SINGLE: // 2
			if (ignoreFirst) {
				return true;
			} else {
				return checkEachColumnSingle(questionmatrix, matrixanswer, true);
			}

		case MODE_EACH_COLUMN_AT_MOST_ONE:
			return checkEachColumnSingle(questionmatrix, matrixanswer, false);

		case MODE_COUNT_AT_LEAST: // 4
			if (ignoreFirst) {
				return true;
			} else {
				return checkCountAtLeast(questionmatrix, matrixanswer);
			}

		case MODE_TOTAL_AT_MOST: // 5
			return checkTotalAtMost(questionmatrix, matrixanswer);

		case MODE_TOTAL_NOT_EXACT:
			return checkTotalNotExact(questionmatrix, matrixanswer);

		case MODE_EACH_ROW_AT_LEAST: // 7
			if (ignoreFirst) {
				return true;
			} else {
				return checkEachRowAtLeast(questionmatrix, matrixanswer);
			}

		case MODE_EACH_ROW_AT_MOST:
			return checkEachRowAtMost(questionmatrix, matrixanswer);

		case MODE_EACH_ROW_NOT_EXACT:
			return checkEachRowNotExact(questionmatrix, matrixanswer);

		case MODE_COLUMN_MIN_COUNT: // 10
			if (ignoreFirst) {
				return true;
			} else {
				return checkEachColumnAtLeast(questionmatrix, matrixanswer);
			}
		case MODE_COLUMN_MAX_COUNT:
			return checkEachColumnAtMost(questionmatrix, matrixanswer);

		case MODE_COLUMN_EMPTY_OR_EXACT:
			return checkEachColumnNotExact(questionmatrix, matrixanswer);

		case MODE_ROW_AT_LEAST:
			return checkSumEquals(questionmatrix, matrixanswer);

		case MODE_SUM_BELOW:
			return checkSumBelow(questionmatrix, matrixanswer);

		case MODE_COUNT_AT_MOST:
			return checkSumAbove(questionmatrix, matrixanswer);

		// No constant has the value 11, so a rule with that mode also ends up here and throws.
		default:
			throw new ValidatorException(
			    Localizer.MessageCatalog.getMessage(183890) + validatorType);
		}
	}

	/**
	 * <em>MODE_ANY_FILLED</em>
	 */
	private boolean checkAnyFilled(QuestionMatrix questionmatrix,
	    MatrixResponse matrixanswer) throws ValidatorException {

		// Every check returns false at once for an invalid answer. Because a failure invalidates
		// the answer, the first rule that fails makes all later rules on the same answer fail too.
		if (!matrixanswer.isValid()) {
			return false;
		}

		QuestionMatrixGroup matrixgroup = questionmatrix.getGroup(longTargetIndex);
		int groupType = matrixgroup.getGroupType();

		// Group type 5 is rejected by every grid-counting mode with a ValidatorException.
		if (groupType != 5) {
			// Outer loop - columns
			for (int column = matrixgroup.getStartx(); column <= matrixgroup.getEndx(); column++) {
				// Inner loop - rows
				for (int row = matrixgroup.getStarty(); row <= matrixgroup.getEndy(); row++) {
					// Cells are read as (column, row); a non-null ResponseValue counts as an answered
					// cell.
					ResponseValue pageitem = matrixanswer.getCellAnswer(column, row);
					if (pageitem != null) {
						return true; // Pass
					}
				}
			}
		}
		else {
			throw new ValidatorException(
			    Localizer.MessageCatalog.getMessage(183773) + groupType);
		}

		// The failure path, repeated in every check: mark the answer invalid, set the
		// error message, and return false. Keep the three steps together.
		matrixanswer.setValid(false);
		matrixanswer.setErrorMessage(errorMessage);
		return false;
	}

	/**
	 * <em>MODE_EACH_COLUMN_SINGLE
	 * MODE_EACH_COLUMN_AT_MOST_ONE</em>
	 * 
	 * @param exactly
	 *           If <code>true</code> then only one answer on each column is accepted,
	 *           otherwise zero or a single answer.
	 */
	private boolean checkEachColumnSingle(QuestionMatrix questionmatrix,
	    MatrixResponse matrixanswer, boolean exactly) throws ValidatorException {

		if (!matrixanswer.isValid()) {
			return false;
		}

		QuestionMatrixGroup matrixgroup = questionmatrix.getGroup(longTargetIndex);
		int groupType = matrixgroup.getGroupType();

		if (groupType != 5) {
			// Outer loop - columns
			for (int column = matrixgroup.getStartx(); column <= matrixgroup.getEndx(); column++) {
				// Answer count for the current column
				int answerCount = 0;
				// Inner loop - rows
				for (int row = matrixgroup.getStarty(); row <= matrixgroup.getEndy(); row++) {
					ResponseValue pageitem = matrixanswer.getCellAnswer(column, row);
					if (pageitem != null) {
						answerCount++;
					}
				}

				// Exact mode: every column needs exactly one answer, so an empty column fails too.
				if (exactly) {
					if (answerCount != 1) {
						matrixanswer.setValid(false);
						matrixanswer.setErrorMessage(errorMessage);
						return false;
					}
				}
				else {
					// Non-exact mode: an empty column passes and only two or more answers fail.
					if (answerCount > 0 && answerCount != 1) {
						matrixanswer.setValid(false);
						matrixanswer.setErrorMessage(errorMessage);
						return false;
					}
				}
			}

			return true;
		}
		else {
			throw new ValidatorException(
			    Localizer.MessageCatalog.getMessage(183773) + groupType);
		}
	}

	/**
	 * <em>MODE_COUNT_AT_LEAST</em>
	 * <p>
	 * A minimum number of answers in total.
	 */
	private boolean checkCountAtLeast(QuestionMatrix questionmatrix,
	    MatrixResponse matrixanswer) throws ValidatorException {

		if (!matrixanswer.isValid()) {
			return false;
		}

		QuestionMatrixGroup matrixgroup = questionmatrix.getGroup(longTargetIndex);
		int groupType = matrixgroup.getGroupType();

		// Unlike the other modes, the count is taken before the group type is checked, so type 5
		// throws only after the scan.
		int count = 0;

		// Count all the answers within the group area

		// Outer loop - columns
		for (int column = matrixgroup.getStartx(); column <= matrixgroup.getEndx(); column++) {
			// Inner loop - rows
			for (int row = matrixgroup.getStarty(); row <= matrixgroup.getEndy(); row++) {
				ResponseValue pageitem = matrixanswer.getCellAnswer(column, row);
				if (pageitem != null) {
					count++;
				}
			}
		}

		// Types 1 and 2 turn the total into answers per row or per column using integer division.
		// For example, 7 answers in a 3-row type 1 group count as 2. Any other type keeps the raw
		// total.
		if (groupType == 1) {
			// Divide by the number of rows in the group
			count = count / (matrixgroup.getEndy() - matrixgroup.getStarty() + 1);
		}
		else if (groupType == 2) {
			// Divide by the number of columns in the group
			count = count / (matrixgroup.getEndx() - matrixgroup.getStartx() + 1);
		}
		else if (groupType == 5) {
			throw new ValidatorException(
			    Localizer.MessageCatalog.getMessage(183773) + groupType);
		}

		if (count < longValue1) {
			matrixanswer.setValid(false);
			matrixanswer.setErrorMessage(errorMessage);
			return false;
		}

		return true;
	}

	/**
	 * <em>MODE_TOTAL_AT_MOST</em>
	 * <p>
	 * A maximum number of answers in total.
	 */
	private boolean checkTotalAtMost(QuestionMatrix questionmatrix,
	    MatrixResponse matrixanswer) throws ValidatorException {

		if (!matrixanswer.isValid()) {
			return false;
		}

		QuestionMatrixGroup matrixgroup = questionmatrix.getGroup(longTargetIndex);
		int groupType = matrixgroup.getGroupType();

		int count = 0;
		if (groupType != 5) {
			// Outer loop - columns
			for (int column = matrixgroup.getStartx(); column <= matrixgroup.getEndx(); column++) {
				// Inner loop - rows
				for (int row = matrixgroup.getStarty(); row <= matrixgroup.getEndy(); row++) {
					ResponseValue pageitem = matrixanswer.getCellAnswer(column, row);
					if (pageitem != null) {
						count++;
					}
				}
			}
		}
		else {
			throw new ValidatorException(
			    Localizer.MessageCatalog.getMessage(183773) + groupType);
		}

		// A count equal to the threshold still passes.
		if (count > longValue1) {
			matrixanswer.setValid(false);
			matrixanswer.setErrorMessage(errorMessage);
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * <em>MODE_TOTAL_NOT_EXACT</em>
	 * 
	 * Accepts either empty matrix or a given exact number only
	 */
	private boolean checkTotalNotExact(QuestionMatrix questionmatrix,
	    MatrixResponse matrixanswer) throws ValidatorException {

		if (!matrixanswer.isValid()) {
			return false;
		}

		QuestionMatrixGroup matrixgroup = questionmatrix.getGroup(longTargetIndex);
		int groupType = matrixgroup.getGroupType();

		int count = 0;
		if (groupType != 5) {
			// Outer loop - columns
			for (int column = matrixgroup.getStartx(); column <= matrixgroup.getEndx(); column++) {
				// Inner loop - rows
				for (int row = matrixgroup.getStarty(); row <= matrixgroup.getEndy(); row++) {
					ResponseValue pageitem = matrixanswer.getCellAnswer(column, row);
					if (pageitem != null) {
						count++;
					}
				}
			}
		}
		else {
			throw new ValidatorException(
			    Localizer.MessageCatalog.getMessage(183773) + groupType);
		}

		// An empty group passes. Otherwise the total must equal the threshold exactly: with 3,
		// totals 0 and 3 pass and 2 fails.
		if (count > 0 && count != longValue1) {
			matrixanswer.setValid(false);
			matrixanswer.setErrorMessage(errorMessage);
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * <em>MODE_EACH_ROW_AT_LEAST</em>
	 * <p>
	 * Each horizontal row must have at least the given number of answers on it.
	 */
	private boolean checkEachRowAtLeast(QuestionMatrix questionmatrix,
	    MatrixResponse matrixanswer) throws ValidatorException {

		if (!matrixanswer.isValid()) {
			return false;
		}

		QuestionMatrixGroup matrixgroup = questionmatrix.getGroup(longTargetIndex);
		int groupType = matrixgroup.getGroupType();

		if (groupType != 5) {
			// Outer loop - rows
			for (int row = matrixgroup.getStarty(); row <= matrixgroup.getEndy(); row++) {
				// Answer count for the current row
				int answerCount = 0;
				// Inner loop - columns
				for (int column = matrixgroup.getStartx(); column <= matrixgroup.getEndx(); column++) {
					ResponseValue pageitem = matrixanswer.getCellAnswer(column, row);
					if (pageitem != null) {
						answerCount++;
					}
				}

				// Rows are checked in order and the first row under the threshold fails the whole
				// answer.
				if (answerCount < longValue1) {
					matrixanswer.setValid(false);
					matrixanswer.setErrorMessage(errorMessage);
					return false;
				}
			}

			return true;
		}
		else {
			throw new ValidatorException(
			    Localizer.MessageCatalog.getMessage(183773) + groupType);
		}
	}

	/**
	 * <em>MODE_EACH_ROW_AT_MOST</em>
	 * <p>
	 * Each horizontal row can have at most the given number of answers on it.
	 */
	private boolean checkEachRowAtMost(QuestionMatrix questionmatrix,
	    MatrixResponse matrixanswer) throws ValidatorException {

		if (!matrixanswer.isValid()) {
			return false;
		}

		QuestionMatrixGroup matrixgroup = questionmatrix.getGroup(longTargetIndex);
		int groupType = matrixgroup.getGroupType();

		if (groupType != 5) {
			// Outer loop - rows
			for (int row = matrixgroup.getStarty(); row <= matrixgroup.getEndy(); row++) {
				// Answer count for the current row
				int answerCount = 0;
				// Inner loop - columns
				for (int column = matrixgroup.getStartx(); column <= matrixgroup.getEndx(); column++) {
					ResponseValue pageitem = matrixanswer.getCellAnswer(column, row);
					if (pageitem != null) {
						answerCount++;
					}
				}
				// Any row with more answers than the threshold fails. An empty row never fails
				// here.
				if (answerCount > 0 && answerCount > longValue1) {
					matrixanswer.setValid(false);
					matrixanswer.setErrorMessage(errorMessage);
					return false;
				}
			}
			return true;
		}
		else {
			throw new ValidatorException(
			    Localizer.MessageCatalog.getMessage(183773) + groupType);
		}
	}

	/**
	 * <em>MODE_EACH_ROW_NOT_EXACT</em>
	 * <p>
	 * Each horizontal row must be empty or have exactly the given number of answers.
	 */
	private boolean checkEachRowNotExact(QuestionMatrix questionmatrix,
	    MatrixResponse matrixanswer) throws ValidatorException {

		if (!matrixanswer.isValid()) {
			return false;
		}

		QuestionMatrixGroup matrixgroup = questionmatrix.getGroup(longTargetIndex);
		int groupType = matrixgroup.getGroupType();

		if (groupType != 5) {
			// Outer loop - rows
			for (int row = matrixgroup.getStarty(); row <= matrixgroup.getEndy(); row++) {
				// Answer count for the current row
				int answerCount = 0;
				// Inner loop - columns
				for (int column = matrixgroup.getStartx(); column <= matrixgroup.getEndx(); column++) {
					ResponseValue pageitem = matrixanswer.getCellAnswer(column, row);
					if (pageitem != null) {
						answerCount++;
					}
				}
				// Each row must be empty or hold exactly the threshold number of answers.
				if (answerCount > 0 && answerCount != longValue1) {
					matrixanswer.setValid(false);
					matrixanswer.setErrorMessage(errorMessage);
					return false;
				}
			}
			return true;
		}
		else {
			throw new ValidatorException(
			    Localizer.MessageCatalog.getMessage(183773) + groupType);
		}
	}

	/**
	 * <em>MODE_COLUMN_MIN_COUNT</em>
	 * <p>
	 * Each vertical column must have at least the given number of answers on it.
	 */
	private boolean checkEachColumnAtLeast(QuestionMatrix questionmatrix,
	    MatrixResponse matrixanswer) throws ValidatorException {

		if (!matrixanswer.isValid()) {
			return false;
		}

		QuestionMatrixGroup matrixgroup = questionmatrix.getGroup(longTargetIndex);
		int groupType = matrixgroup.getGroupType();

		if (groupType != 5) {
			// Outer loop - columns
			for (int column = matrixgroup.getStartx(); column <= matrixgroup.getEndx(); column++) {
				// Answer count for the current column
				int answerCount = 0;
				// Inner loop - rows
				for (int row = matrixgroup.getStarty(); row <= matrixgroup.getEndy(); row++) {
					ResponseValue pageitem = matrixanswer.getCellAnswer(column, row);
					if (pageitem != null) {
						answerCount++;
					}
				}
				// Each column, including an empty one, must reach the threshold.
				if (answerCount < longValue1) {
					matrixanswer.setValid(false);
					matrixanswer.setErrorMessage(errorMessage);
					return false;
				}
			}
			return true;
		}
		else {
			throw new ValidatorException(
			    Localizer.MessageCatalog.getMessage(183773) + groupType);
		}
	}

	/**
	 * <em>MODE_COLUMN_MAX_COUNT</em>
	 * <p>
	 * Each vertical column can have at most the given number of answers on it.
	 */
	private boolean checkEachColumnAtMost(QuestionMatrix questionmatrix,
	    MatrixResponse matrixanswer) throws ValidatorException {

		if (!matrixanswer.isValid()) {
			return false;
		}

		QuestionMatrixGroup matrixgroup = questionmatrix.getGroup(longTargetIndex);
		int groupType = matrixgroup.getGroupType();

		if (groupType != 5) {
			// Outer loop - columns
			for (int column = matrixgroup.getStartx(); column <= matrixgroup.getEndx(); column++) {
				// Answer count for the current column
				int answerCount = 0;
				// Inner loop - rows
				for (int row = matrixgroup.getStarty(); row <= matrixgroup.getEndy(); row++) {
					ResponseValue pageitem = matrixanswer.getCellAnswer(column, row);
					if (pageitem != null) {
						answerCount++;
					}
				}
				// Each column may hold at most the threshold number of answers; empty columns
				// pass.
				if (answerCount > 0 && answerCount > longValue1) {
					matrixanswer.setValid(false);
					matrixanswer.setErrorMessage(errorMessage);
					return false;
				}
			}
			return true;
		}
		else {
			throw new ValidatorException(
			    Localizer.MessageCatalog.getMessage(183773) + groupType);
		}
	}

	/**
	 * <em>MODE_COLUMN_EMPTY_OR_EXACT</em>
	 * <p>
	 * Each vertical column must be empty or have exactly the given number of answers.
	 */
	private boolean checkEachColumnNotExact(QuestionMatrix questionmatrix,
	    MatrixResponse matrixanswer) throws ValidatorException {

		if (!matrixanswer.isValid()) {
			return false;
		}

		QuestionMatrixGroup matrixgroup = questionmatrix.getGroup(longTargetIndex);
		int groupType = matrixgroup.getGroupType();

		if (groupType != 5) {
			// Outer loop - columns
			for (int column = matrixgroup.getStartx(); column <= matrixgroup.getEndx(); column++) {
				// Answer count for the current column
				int answerCount = 0;
				// Inner loop - rows
				for (int row = matrixgroup.getStarty(); row <= matrixgroup.getEndy(); row++) {
					ResponseValue pageitem = matrixanswer.getCellAnswer(column, row);
					if (pageitem != null) {
						answerCount++;
					}
				}
				// Each column must be empty or hold exactly the threshold number of answers.
				if (answerCount > 0 && answerCount != longValue1) {
					matrixanswer.setValid(false);
					matrixanswer.setErrorMessage(errorMessage);
					return false;
				}
			}
			return true;
		}
		else {
			throw new ValidatorException(
			    Localizer.MessageCatalog.getMessage(183773) + groupType);
		}
	}

	/**
	 * <em>MODE_ROW_AT_LEAST</em>
	 * <p>
	 * All values (row by row) combined must match the given sum
	 */
	private boolean checkSumEquals(QuestionMatrix questionmatrix,
	    MatrixResponse matrixanswer) {

		if (!matrixanswer.isValid()) {
			return false;
		}

		// The sum modes scan targetIndex1..targetIndex3 by targetIndex2..targetIndex4 rather than the group's
		// bounds. An area with no numeric cells sums to 0.
		double sum = 0.0;
		for (int row = targetIndex1; row <= targetIndex3; row++) {
			for (int column = targetIndex2; column <= targetIndex4; column++) {
				QuestionMatrixCell questionmatrixcell =
				    questionmatrix.getCell(row, column);
				if (questionmatrixcell != null) {
					int type = questionmatrixcell.getType();
					// Only cells of type 6 or 7 contribute; all other cells are ignored.
					if (type == 6
					    || type == 7) {
						ResponseValue cellAnswer = matrixanswer.getCellAnswer(row, column);
						if (cellAnswer == null) {
							continue;
						}
						long longValue =
						    cellAnswer.getLongValue();
						double doubleValue =
						    cellAnswer.getDoubleValue();

						// Long.MIN_VALUE means the cell has no long value, and then its double is
						// used instead. A cell whose double is Double.MIN_VALUE adds nothing. For
						// example, long 4 adds 4, while long MIN_VALUE with double 2.5 adds 2.5.
						if (longValue > Long.MIN_VALUE
						    || doubleValue != Double.MIN_VALUE) {
							if (longValue > Long.MIN_VALUE) {
								sum += (double) longValue;
							}
							else {
								if (doubleValue != Double.MIN_VALUE) {
									sum += doubleValue;
								}
							}
						}
					}
				}
			}
		}

		// The comparison is exact with no tolerance. A sum of 9.999 against a limit of 10 fails.
		if (sum != doubleValue1) {
			matrixanswer.setValid(false);
			matrixanswer.setErrorMessage(errorMessage);
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * <p>
	 * Sum of all values must be less than <code>doubleValue1</code>
	 */
	private boolean checkSumBelow(QuestionMatrix questionmatrix,
	    MatrixResponse matrixanswer) throws ValidatorException {

		if (!matrixanswer.isValid()) {
			return false;
		}

		double sum = 0.0;
		for (int row = targetIndex1; row <= targetIndex3; row++) {
			for (int column = targetIndex2; column <= targetIndex4; column++) {
				QuestionMatrixCell questionmatrixcell =
				    questionmatrix.getCell(row, column);
				if (questionmatrixcell != null) {
					int type = questionmatrixcell.getType();
					if (type == 6
					    || type == 7) {
						ResponseValue cellAnswer = matrixanswer.getCellAnswer(row, column);
						if (cellAnswer == null) {
							continue;
						}
						long longValue =
						    cellAnswer.getLongValue();
						double doubleValue =
						    cellAnswer.getDoubleValue();

						if (longValue > Long.MIN_VALUE
						    || doubleValue != Double.MIN_VALUE) {
							if (longValue > Long.MIN_VALUE) {
								sum += (double) longValue;
							}
							else {
								if (doubleValue != Double.MIN_VALUE) {
									sum += doubleValue;
								}
							}
						}
					}
				}
			}
		}

		// Strictly below: a sum equal to doubleValue1 fails.
		if (sum >= doubleValue1) {
			matrixanswer.setValid(false);
			matrixanswer.setErrorMessage(errorMessage);
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * <p>
	 * Sum of all values must be more than <code>doubleValue1</code>
	 */
	private boolean checkSumAbove(QuestionMatrix questionmatrix,
	    MatrixResponse matrixanswer) throws ValidatorException {

		if (!matrixanswer.isValid()) {
			return false;
		}

		double sum = 0.0;
		for (int row = targetIndex1; row <= targetIndex3; row++) {
			for (int column = targetIndex2; column <= targetIndex4; column++) {
				QuestionMatrixCell questionmatrixcell =
				    questionmatrix.getCell(row, column);
				if (questionmatrixcell != null) {
					int questionmatrixcelltype = questionmatrixcell.getType();

					// Skips cells that are not of type 6 or 7, matching the filter in the other
					// sum modes.
					if (questionmatrixcelltype != 6
					    && questionmatrixcelltype != 7) {
						continue;
					}
					ResponseValue cellAnswer = matrixanswer.getCellAnswer(row, column);
					if (cellAnswer == null) {
						continue;
					}
					long l = cellAnswer.getLongValue();
					double d1 = cellAnswer.getDoubleValue();

					if (l > Long.MIN_VALUE) {
						sum += l;
					}
					else {
						if (d1 != Double.MIN_VALUE) {
							sum += d1;
						}
					}
				}
			}
		}

		// Strictly above: a sum equal to doubleValue1 fails, and so does an empty area when doubleValue1
		// is 0 or more.
		if (sum <= doubleValue1) {
			matrixanswer.setValid(false);
			matrixanswer.setErrorMessage(errorMessage);
			return false;
		}

		return true;
	}

	@Override
	public boolean usesIntext() {

		return false;
	}
}
