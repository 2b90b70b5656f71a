/*
 * Checks one numeric answer value against a rule chosen by dataType, a code from 1 to 20 that
 * pairs a check (optional, required, max, min, range) with a way to find the value (choice, index,
 * matrix, tag). validate casts the question and slots to the types that locator needs and picks
 * the PipingValue to check. It then decides whether the value is parsed as a long (true) or a
 * double (false) and hands both to one of five private checks. Those checks share parseValue,
 * which stores the parsed number back into the PipingValue. On failure they disable the value and
 * set its piping string to errorText, so the value object itself records the failure. dataType,
 * format, minCount, maxCount, the bounds and errorText are not declared here and come from
 * QuestionValidator2.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

public class QuestionValidator extends QuestionValidator2 {

	public static final int OPTIONAL_CHOICE = 1;
	public static final int OPTIONAL_INDEX = 2;
	public static final int OPTIONAL_MATRIX = 3;
	public static final int OPTIONAL_TAG = 4;
	public static final int REQUIRED_CHOICE = 5;
	public static final int REQUIRED_INDEX = 6;
	public static final int REQUIRED_MATRIX = 7;
	public static final int REQUIRED_TAG = 8;
	public static final int MAX_CHOICE = 9;
	public static final int MAX_INDEX = 10;
	public static final int MAX_MATRIX = 11;
	public static final int TAG_MAX = 12;
	public static final int CHOICE_MIN = 13;
	public static final int INDEX_MIN = 14;
	public static final int MATRIX_MIN = 15;
	public static final int TAG_MIN = 16;
	public static final int CHOICE_RANGE = 17;
	public static final int INDEX_RANGE = 18;
	public static final int MATRIX_RANGE = 19;
	public static final int TAG_RANGE = 20;
	
	private static final Logger log3 = Logger.getLogger( StringTable.getString( 1698 ));

	public QuestionValidator(long question_id, int data_type, int data_length) {
		super(question_id, data_type, data_length);
	}

	public QuestionValidator(int data_type, int data_length) {
		super(data_type, data_length);
	}

	public QuestionValidator(QuestionValidator2 validator) {
		super(validator);
	}

	public boolean validate(Question question, ItemSlots slots, boolean skip) throws ValidationException3 {
		// The guard skips building the long concatenated message when debug output is off.
		if (log3.isDebugEnabled()) { 
			 log3.debug( StringTable.getString( 136150 )+getMinCount()+ StringTable.getString( 134294 )+getMaxCount()+ StringTable.getString( 134310 )+dataLength+ StringTable.getString( 134324 )+dataType);
		}

		// Stays true for the paths that break without checking: a skipped required rule, or an
		// index locator that finds no tag field.
		boolean b = true;
		switch (dataType) {

		case OPTIONAL_CHOICE:
			QuestionNumeric tq = (QuestionNumeric) question;
			AnswerSet2 as = (AnswerSet2) slots;
			// Numeric type 1 parses as a long; any other numeric type parses as a double.
			if (tq.getNumericType() == 1) {
				b = optionalValidate(true, as.getPipingValue());
			} else {
				b = optionalValidate(false, as.getPipingValue());
			}
			break;

		case OPTIONAL_INDEX:
            int idx = question.indexOfTagField(format);
			// indexOfTagField returns a negative index when format names no tag field; the case
			// logs a warning and leaves the answer accepted.
			if (!(idx >=0)) {
				log3.warn( StringTable.getString( 136193 )+format+ StringTable.getString( 130587 )
						+slots.getLastModified()+ StringTable.getString( 130627 )+slots.getSortOrder());
				break;
			}
			b = optionalValidate(isTagged(question, idx), slots.getItem(idx));
			break;

		case OPTIONAL_MATRIX:
			QuestionMatrix mq = (QuestionMatrix) question;
			// The slots argument is cast to QuestionMatrix as well, so it must be one; minCount
			// and maxCount are passed as the cell coordinates.
			QuestionMatrix qm = (QuestionMatrix) slots;
			int type = mq.getCell(minCount, maxCount).getType();
			// Cell type 7 parses as a double; type 6 and every other type parse as a long.
			if (type == 6) {
				b = optionalValidate(true, qm.getCell(minCount,	maxCount));
			} else if (type == 7) {
				b = optionalValidate(false, qm.getCell(minCount, maxCount));
			} else {
				b = optionalValidate(true, qm.getCell(minCount, maxCount));
			}
			break;

		case OPTIONAL_TAG:
			QuestionMultiple oq = (QuestionMultiple) question;
			AnswerSet ans = (AnswerSet) slots;
			
			// minCount selects the option; tag field type 5 parses as a double, while type 4 and
			// every other type parse as a long.
			int tType = oq.getOption(minCount).getTagField().getTagFieldType();
			if (tType == 4) {
				b = optionalValidate(true, ans.getAnswer(minCount));
			} else if (tType == 5) {
				b = optionalValidate(false, ans.getAnswer(minCount));
			} else {
				b = optionalValidate(true, ans.getAnswer(minCount));
			}
			break;

		case REQUIRED_CHOICE:
			// Only the four REQUIRED_ codes look at skip; when it is set they return true without
			// reading the value, while all other codes ignore it.
			if (skip) {
				break;
			}
			QuestionNumeric tq2 = (QuestionNumeric) question;
			AnswerSet2 as2 = (AnswerSet2) slots;
			if (tq2.getNumericType() == 1) {
				b = requiredValidate(true, as2.getPipingValue());
			} else {
				b = requiredValidate(false, as2.getPipingValue());
			}
            
			break;

		case REQUIRED_INDEX:
			if (skip) {
				break;
			}
            int idx2 = question.indexOfTagField(format);
			if (!(idx2 >=0)) {
				log3.warn( StringTable.getString( 136193 )+format+ StringTable.getString( 130587 )
						+slots.getLastModified()+ StringTable.getString( 130627 )+slots.getSortOrder());
				break;
			}
            b = requiredValidate(isTagged(question, idx2), slots.getItem(idx2));
			break;

		case REQUIRED_MATRIX:
			if (skip) {
				break;
			}
			QuestionMatrix mq2 = (QuestionMatrix) question;
			QuestionMatrix qm2 = (QuestionMatrix) slots;
			int type2 = mq2.getCell(minCount, maxCount).getType();
			if (type2 == 6) {
				b = requiredValidate(true, qm2.getCell(minCount, maxCount));
			} else if (type2 == 7) {
				b = requiredValidate(false, qm2.getCell(minCount, maxCount));
			} else {
				b = requiredValidate(true, qm2.getCell(minCount, maxCount));
			}
			break;

		case REQUIRED_TAG:
			if (skip) {
				break;
			}
			QuestionMultiple oq2 = (QuestionMultiple) question;
			AnswerSet ans2 = (AnswerSet) slots;

			int tType2 = oq2.getOption(minCount).getTagField().getTagFieldType();
			if (tType2 == 4) {
				b = requiredValidate(true, ans2.getAnswer(minCount));
			} else if (tType2 == 5) {
				b = requiredValidate(false, ans2.getAnswer(minCount));
			} else {
				b = requiredValidate(true, ans2.getAnswer(minCount));
			}
			break;

		case MAX_CHOICE:
			QuestionNumeric tq3 = (QuestionNumeric) question;
			AnswerSet2 as3 = (AnswerSet2) slots;
			if (tq3.getNumericType() == 1) {
				b = checkMax(true, as3.getPipingValue());
			} else {
				b = checkMax(false, as3.getPipingValue());
			}
			break;

		case MAX_INDEX:
			int idx3 = question.indexOfTagField(format);
			if (!(idx3 >=0)) {
				log3.warn( StringTable.getString( 136193 )+format+ StringTable.getString( 130587 )
						+slots.getLastModified()+ StringTable.getString( 130627 )+slots.getSortOrder());
				break;
			}
			b = checkMax(isTagged(question, idx3), slots.getItem(idx3));
			break;

		case MAX_MATRIX:
			QuestionMatrix mq3 = (QuestionMatrix) question;
			QuestionMatrix qm3 = (QuestionMatrix) slots;
			int type3 = mq3.getCell(minCount, maxCount).getType();
			if (type3 == 6) {
				b = checkMax(true, qm3.getCell(minCount, maxCount));
			} else if (type3 == 7) {
				b = checkMax(false, qm3.getCell(minCount, maxCount));
			} else {
				b = checkMax(true, qm3.getCell(minCount, maxCount));
			}
			break;

		case TAG_MAX:
			QuestionMultiple oq3 = (QuestionMultiple) question;
			AnswerSet ans3 = (AnswerSet) slots;

			int tType3 = oq3.getOption(minCount).getTagField().getTagFieldType();
			if (tType3 == 4) {
				b = checkMax(true, ans3.getAnswer(minCount));
			} else if (tType3 == 5) {
				b = checkMax(false, ans3.getAnswer(minCount));
			} else {
				b = checkMax(true, ans3.getAnswer(minCount));
			}
			break;

		case CHOICE_MIN:
			QuestionNumeric tq4 = (QuestionNumeric) question;
			AnswerSet2 as4 = (AnswerSet2) slots;
			if (tq4.getNumericType() == 1) {
				b = checkMin(true, as4.getPipingValue());
			} else {
				b = checkMin(false, as4.getPipingValue());
			}
			break;

		case INDEX_MIN:
			int idx4 = question.indexOfTagField(format);
			if (!(idx4 >=0)) {
				log3.warn( StringTable.getString( 136193 )+format+ StringTable.getString( 130587 )
						+slots.getLastModified()+ StringTable.getString( 130627 )+slots.getSortOrder());
				break;
			}
			b = checkMin(isTagged(question, idx4), slots.getItem(idx4));
			break;

		case MATRIX_MIN:
			QuestionMatrix mq4 = (QuestionMatrix) question;
			QuestionMatrix qm4 = (QuestionMatrix) slots;
			int type4 = mq4.getCell(minCount, maxCount).getType();
			if (type4 == 6) {
				b = checkMin(true, qm4.getCell(minCount, maxCount));
			} else if (type4 == 7) {
				b = checkMin(false, qm4.getCell(minCount, maxCount));
			} else {
				b = checkMin(true, qm4.getCell(minCount, maxCount));
			}
			break;

		case TAG_MIN:
			QuestionMultiple oq4 = (QuestionMultiple) question;
			AnswerSet ans4 = (AnswerSet) slots;

			int tType4 = oq4.getOption(minCount).getTagField().getTagFieldType();
			if (tType4 == 4) {
				b = checkMin(true, ans4.getAnswer(minCount));
			} else if (tType4 == 5) {
				b = checkMin(false, ans4.getAnswer(minCount));
			} else {
				b = checkMin(true, ans4.getAnswer(minCount));
			}
			break;

		case CHOICE_RANGE:
			QuestionNumeric tq5 = (QuestionNumeric) question;
			AnswerSet2 as5 = (AnswerSet2) slots;
			if (tq5.getNumericType() == 1) {
				b = checkRange(true, as5.getPipingValue());
			} else {
				b = checkRange(false, as5.getPipingValue());
			}
			break;

		case INDEX_RANGE:
			int idx5 = question.indexOfTagField(format);
			if (!(idx5 >=0)) {
				log3.warn( StringTable.getString( 136193 )+format+ StringTable.getString( 130587 )
						+slots.getLastModified()+ StringTable.getString( 130627 )+slots.getSortOrder());
				break;
			}
			b = checkRange(isTagged(question, idx5), slots.getItem(idx5));
			break;

		case MATRIX_RANGE:
			QuestionMatrix mq5 = (QuestionMatrix) question;
			QuestionMatrix qm5 = (QuestionMatrix) slots;
			int type5 = mq5.getCell(minCount, maxCount).getType();
			if (type5 == 6) {
				b = checkRange(true, qm5.getCell(minCount, maxCount));
			} else if (type5 == 7) {
				b = checkRange(false, qm5.getCell(minCount, maxCount));
			} else {
				b = checkRange(true, qm5.getCell(minCount, maxCount));
			}
			break;

		case TAG_RANGE:
			QuestionMultiple oq5 = (QuestionMultiple) question;
			AnswerSet ans5 = (AnswerSet) slots;

			int tType5 = oq5.getOption(minCount).getTagField().getTagFieldType();
			if (tType5 == 4) {
				b = checkRange(true, ans5.getAnswer(minCount));
			} else if (tType5 == 5) {
				b = checkRange(false, ans5.getAnswer(minCount));
			} else {
				b = checkRange(true, ans5.getAnswer(minCount));
			}
			break;

		default:
			// Any code outside 1 to 20 ends here, for example 0 or 21.
			throw new ValidationException3( StringTable.getString( 136249 )+dataType);
		}
		return b;
	}

	/**
	 * Tag field type 4 selects long parsing; any other type selects double parsing.
	 */
	private boolean isTagged(Question question, int idx) {
		if (question.getTagFieldAt(idx).getTagFieldType() == 4) {
			return true;
		}
		return false;
	}

	/**
	 * An empty StringValue is accepted. Otherwise the StringValue must
	 * parse as a number.
	 * 
	 * @param b
	 * @param val
	 * @return boolean true = ok, invalid otherwise
	 */
	private boolean optionalValidate(boolean b, PipingValue val) throws ValidationException3 {
		// A missing value is treated as an error of the validator's setup rather than an invalid
		// answer, so it throws instead of returning false.
		if (val == null) {
			throw new ValidationException3( StringTable.getString( 136091 ));
		}

		// A value already disabled, for example by an earlier validator that failed on it, is
		// rejected at once without being parsed again.
		if (!val.isEnabled()) {
			return false;
		}

		String str = val.getStringValue();
		if (str == null || str.trim().equalsIgnoreCase("")) {
			return true;
		}

		return parseValue(b, val);
	}

	/**
	 * can not be empty, field must be entered.
	 * 
	 * @param b
	 * @param val
	 * @return boolean true = ok, invalid otherwise
	 */
	private boolean requiredValidate(boolean b, PipingValue val) throws ValidationException3 {
		// Same null and disabled handling as optionalValidate; only the empty case differs.
		if (val == null) {
			throw new ValidationException3( StringTable.getString( 136033 ));
		}

		if (!val.isEnabled()) {
			return false;
		}
		String str = val.getStringValue();
		if (str == null || str.trim().equalsIgnoreCase("")) {
			// Unlike the other checks, an empty or blank answer here disables the value and shows
			// errorText.
			val.setEnabled(false);
			val.setPipingString(errorText);
			return false;
		}

		return parseValue(b, val);
	}

	/**
	 * 
	 * @param b
	 * @param val
	 * @return boolean true = ok invalid otherwise
	 */
	private boolean checkMax(boolean b, PipingValue val) throws ValidationException3 {
		if (val == null) {
			throw new ValidationException3( StringTable.getString( 135980 ));
		}

		if (!val.isEnabled()) {
			return false;
		}
		String str = val.getStringValue();
		// Empty or blank input passes, so a max rule never forces an answer.
		if (str == null || str.trim().equalsIgnoreCase("")) {
			return true;
		}

		if (parseValue(b, val)) {
			if (b) {
				// Long values are compared with rangeEnd and double values with lowerBound; with
				// rangeEnd 10, "12" is disabled and returns false, while "10" passes.
				if (val.getLongValue() > rangeEnd) {
					val.setEnabled(false);
					val.setPipingString(errorText);
					return false;
				}
			} else {
				if (val.getDoubleValue() > lowerBound) {
					val.setEnabled(false);
					val.setPipingString(errorText);
					return false;
				}
			}
		} else {
			// parseValue has already disabled the value and set errorText.
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @param b
	 * @param val
	 * @return boolean true = ok, invalid otherwise
	 */
	private boolean checkMin(boolean b, PipingValue val) throws ValidationException3 {
		if (val == null) {
			throw new ValidationException3( StringTable.getString( 135980 ));
		}

		if (!val.isEnabled()) {
			return false;
		}

		String str = val.getStringValue();
		if (str == null || str.trim().equalsIgnoreCase("")) {
			return true;
		}

		if (parseValue(b, val)) {
			if (b) {
				// With rangeEnd 5 in the long branch, "3" fails and "5" passes; the double branch
				// compares with lowerBound instead.
				if (val.getLongValue() < rangeEnd) {
					val.setEnabled(false);
					val.setPipingString(errorText);
					return false;
				}
			} else {
				if (val.getDoubleValue() < lowerBound) {
					val.setEnabled(false);
					val.setPipingString(errorText);
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Accepts a blank value and otherwise requires the number to lie inside an inclusive interval:
	 * rangeEnd to offset for longs, lowerBound to upperBound for doubles.
	 */
	private boolean checkRange(boolean b, PipingValue val) throws ValidationException3 {
		if (val == null) {
			throw new ValidationException3( StringTable.getString( 135980 ));
		}

		if (!val.isEnabled()) {
			return false;
		}

		String str = val.getStringValue();
		if (str == null || str.trim().equalsIgnoreCase("")) {
			return true;
		}

		if (parseValue(b, val)) {
			if (b) {
				// With rangeEnd 1 and offset 10, "0" and "11" fail while "1", "5" and "10" pass.
				if (val.getLongValue() < rangeEnd || val.getLongValue() > offset) {
					val.setEnabled(false);
					val.setPipingString(errorText);
					return false;
				}
			} else {
				// Both ends are inclusive, so a value equal to lowerBound or upperBound passes.
				if (val.getDoubleValue() < lowerBound || val.getDoubleValue() > upperBound) {
					val.setEnabled(false);
					val.setPipingString(errorText);
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * @param b true parses the value as a long, false as a double
	 * @param val
	 * @return boolean true = ok, false = invalid, set val to disabled
	 */
	private boolean parseValue(boolean b, PipingValue val) {
		// The parsed number is kept in val, which is why the callers read getLongValue or
		// getDoubleValue only after this returns true.
		String str = val.getStringValue();
		if (b) {
			try {
				// Long.parseLong accepts no spaces or decimal point, so " 7 " and "3.5" fail here.
				val.setLongValue(Long.parseLong(str));
			} catch (NumberFormatException e) {
				val.setEnabled(false);
				val.setPipingString(errorText);
				return false;
			} catch (NullPointerException e) {
				val.setEnabled(false);
				val.setPipingString(errorText);
				return false;
			}
		} else {
			try {
				// Double.parseDouble trims surrounding whitespace, so " 7 " passes here even
				// though it fails as a long.
				val.setDoubleValue(Double.parseDouble(str));
			} catch (NumberFormatException e) {
				val.setEnabled(false);
				val.setPipingString(errorText);
				return false;
			} catch (NullPointerException e) {
				// Double.parseDouble throws NullPointerException on a null string, whereas
				// Long.parseLong throws NumberFormatException, so both catches lead to the same
				// result.
				val.setEnabled(false);
				val.setPipingString(errorText);
				return false;
			}
		}
		return true;
	}

	/**
	 * True only for the five *_INDEX codes, whose value is located through
	 * question.indexOfTagField(format).
	 */
	public boolean isIntextValidator() {
		// These are the same five codes whose switch cases locate the value through
		// indexOfTagField and skip the check when it is not found.
		if (dataType == OPTIONAL_INDEX || dataType == MAX_INDEX || dataType == INDEX_MIN || dataType == INDEX_RANGE
				|| dataType == REQUIRED_INDEX) {
			return true;
		}
		return false;
	}
}
