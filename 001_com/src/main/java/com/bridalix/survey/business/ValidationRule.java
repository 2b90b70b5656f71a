/*
 * Validates one value of a question's answer according to the rule's dataType, which picks both
 * the check and the value to check. The value is either the whole answer via getParent, a column
 * found with indexOfTagField(format), the answer at minCount of an AnswerSet, or the matrix cell
 * at (minCount, maxCount). In every check method a null value throws, and a value already disabled
 * fails without further change. A failing value is disabled and given errorText as its piping
 * string. textValue supplies the substring, regular expression or date pattern the checks compare
 * against, and rangeEnd the length bound.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import strings.StringTable;

/**
 * Checks the values of an answer against a validation rule.  A failed
 * check disables the value and sets the rule's error text on it.
 */
public class ValidationRule extends QuestionValidator2
{
	/**
	 * 1
	 */
	public static final int NOT_EMPTY = 1;
	/**
	 * 2
	 */
	public static final int NOT_EMPTY_COLUMN = 2;
	/**
	 * 3
	 */
	public static final int NOT_EMPTY_MULTIPLE = 3;
	/**
	 * 4
	 */
	public static final int NOT_EMPTY_MATRIX = 4;
	
	/**
	 * 5
	 */
	public static final int MAX_LENGTH = 5;
	/**
	 * 6
	 */
	public static final int MAX_LENGTH_COLUMN = 6;
	/**
	 * 7
	 */
	public static final int MAX_LENGTH_MULTIPLE = 7;
	/**
	 * 8
	 */
	public static final int MAX_LENGTH_MATRIX = 8;
	
	/**
	 * 9
	 */
	public static final int MIN_LENGTH = 9;
	/**
	 * 10
	 */
	public static final int MIN_LENGTH_COLUMN = 10;
	/**
	 * 12
	 */
	public static final int MIN_LENGTH_MULTIPLE = 12;
	/**
	 * 13
	 */
	public static final int MIN_LENGTH_MATRIX = 13;
	
	/**
	 * 14
	 */
	public static final int SEPARATED = 14;
	/**
	 * 15
	 */
	public static final int SEPARATED_COLUMN = 15;
	/**
	 * 16
	 */
	public static final int SEPARATED_MULTIPLE = 16;
	/**
	 * 17
	 */
	public static final int SEPARATED_MATRIX = 17;
	
	/**
	 * 18
	 */
	public static final int DATE_FORMAT = 18;
	/**
	 * 19
	 */
	public static final int DATE_FORMAT_COLUMN = 19;	

	/**
	 * 20
	 */
	public static final int RANGE_MIN = 20;
	/**
	 * 21
	 */
	public static final int RANGE_MAX = 21;
	
	/**
	 * 22
	 */
	public static final int NOT_NULL = 22;
	/**
	 * 23
	 */
	public static final int ONE_OF = 23;
	/**
	 * 24
	 */
	public static final int NOT_NULL_MULTIPLE = 24;
	/**
	 * 25
	 */
	public static final int NONE_OF = 25;
	/**
	 * 26
	 */
	public static final int UNIQUE = 26;
	/**
	 * 27
	 */
	public static final int SORTED = 27;
	/**
	 * 28
	 */
	public static final int FORMAT = 28;
	/**
	 * 29
	 */
	public static final int CUSTOM = 29;
	
	/**
	 * Each constructor only passes its arguments on to QuestionValidator2.
	 */
	public ValidationRule(long id, int type, int format)
	{
		super(id, type, format);		
	}
	
	public ValidationRule(int type, int format)
	{
		super(type, format);		
	}

	public ValidationRule(QuestionValidator2 orig)
	{
		super(orig);
	}

	private static final Logger LOG = Logger.getLogger(StringTable.getString(1698));
	
	/**
	 * Validates the value that this rule's type selects from the slots.
	 * 
	 * @param slots typically an AnswerSet or QuestionMatrix
	 */
	public boolean validate(Question question, ItemSlots slots, boolean clientDeclaresEnabled)
		throws ValidationException3
	{
		// The rule's settings are logged only when debug logging is on, so the message string is
		// not built otherwise.
		if (LOG.isDebugEnabled())
			LOG.debug(StringTable.getString(135799) + format 
				+ StringTable.getString(135835) + getMinCount()
				+ StringTable.getString(134294) + getMaxCount()
				+ StringTable.getString(134310) + dataLength
				+ StringTable.getString(134324) + dataType);
		try
		{
			// The four NOT_EMPTY types return true at once when clientDeclaresEnabled is set;
			// every other type ignores that flag.
			switch (dataType)
			{
			case NOT_EMPTY: 
				if (clientDeclaresEnabled)
					return true;
				return checkNotEmpty(slots.getParent());  
			case NOT_EMPTY_COLUMN: 
				if (clientDeclaresEnabled) return true;
				int index = question.indexOfTagField(format);
				if (index >= 0)
					return checkNotEmpty(slots.getItem(index));  
				// A column the question does not have is logged as a warning and counted as
				// passing rather than as an error; the other column types below do the same.
				LOG.warn(StringTable.getString(135851) + format
					+ StringTable.getString(130587) + slots.getLastModified()
					+ StringTable.getString(130627) + slots.getSortOrder());
				return true;
			case NOT_EMPTY_MULTIPLE: 
				if (clientDeclaresEnabled) return true;
				// The casts assume the slots are an AnswerSet or a QuestionMatrix; any other class
				// throws ClassCastException, which the catch at the end rewraps.
				return checkNotEmpty(((AnswerSet)slots).getAnswer(minCount));  
			case NOT_EMPTY_MATRIX: 
				if (clientDeclaresEnabled) return true;
				return checkNotEmpty(((QuestionMatrix)slots).getCell(minCount, maxCount));
			case MAX_LENGTH: return checkMaxLength(slots.getParent());
			case MAX_LENGTH_COLUMN: 
				index = question.indexOfTagField(format);
				if (index >= 0)
					return checkMaxLength(slots.getItem(index));  
				LOG.warn(StringTable.getString(135851) + format
						+ StringTable.getString(130587) + slots.getLastModified()
						+ StringTable.getString(130627) + slots.getSortOrder());
				return true;
			case MAX_LENGTH_MULTIPLE: return checkMaxLength(((AnswerSet)slots).getAnswer(minCount));
			case MAX_LENGTH_MATRIX: return checkMaxLength(((QuestionMatrix)slots).getCell(minCount, maxCount));
			case MIN_LENGTH: return checkMinLength(slots.getParent());
			case MIN_LENGTH_COLUMN: 
				index = question.indexOfTagField(format);
				if (index >= 0)
					return checkMinLength(slots.getItem(index));  
				LOG.warn(StringTable.getString(135851) + format
						+ StringTable.getString(130587) + slots.getLastModified()
						+ StringTable.getString(130627) + slots.getSortOrder());
				return true;
			case MIN_LENGTH_MULTIPLE: return checkMinLength(((AnswerSet)slots).getAnswer(minCount));
			case MIN_LENGTH_MATRIX: return checkMinLength(((QuestionMatrix)slots).getCell(minCount, maxCount));
			case SEPARATED: return checkSeparated(slots.getParent());
			case SEPARATED_COLUMN: 
				index = question.indexOfTagField(format);
				if (index >= 0)
					return checkSeparated(slots.getItem(index));  
				LOG.warn(StringTable.getString(135851) + format
						+ StringTable.getString(130587) + slots.getLastModified()
						+ StringTable.getString(130627) + slots.getSortOrder());
				return true;
			case SEPARATED_MULTIPLE: return checkSeparated(((AnswerSet)slots).getAnswer(minCount));
			case SEPARATED_MATRIX: return checkSeparated(((QuestionMatrix)slots).getCell(minCount, maxCount));
			case DATE_FORMAT: return checkDateFormat(slots.getParent());
			case DATE_FORMAT_COLUMN: 
				index = question.indexOfTagField(format);
				if (index >= 0)
					return checkDateFormat(slots.getItem(index));  
				LOG.warn(StringTable.getString(135851) + format
						+ StringTable.getString(130587) + slots.getLastModified()
						+ StringTable.getString(130627) + slots.getSortOrder());
				return true;
			case RANGE_MIN: return checkDateFormat(((AnswerSet)slots).getAnswer(minCount));
			case RANGE_MAX: return checkDateFormat(((QuestionMatrix)slots).getCell(minCount, maxCount));
			case NOT_NULL: return checkContains(slots.getParent());
			case ONE_OF: 
				index = question.indexOfTagField(format);
				if (index >= 0)
					return checkContains(slots.getItem(index));  
				LOG.warn(StringTable.getString(135851) + format
						+ StringTable.getString(130587) + slots.getLastModified()
						+ StringTable.getString(130627) + slots.getSortOrder());
				return true;
			case NOT_NULL_MULTIPLE: return checkContains(((AnswerSet)slots).getAnswer(minCount));
			case NONE_OF: return checkContains(((QuestionMatrix)slots).getCell(minCount, maxCount));				
			case UNIQUE: return checkRegex(slots.getParent());    
			case SORTED: 
				index = question.indexOfTagField(format);
				if (index >= 0)
					return checkRegex(slots.getItem(index));  
				LOG.warn(StringTable.getString(135851) + format
						+ StringTable.getString(130587) + slots.getLastModified()
						+ StringTable.getString(130627) + slots.getSortOrder());
				return true;
			case FORMAT: return checkRegex(((AnswerSet)slots).getAnswer(minCount));
			case CUSTOM: return checkRegex(((QuestionMatrix)slots).getCell(minCount, maxCount));
			// A type no case handles, such as 11, which no constant uses, throws here and is then
			// rewrapped by the catch below with the generic message.
			default: throw new ValidationException3(StringTable.getString(135904) + dataType);
			}
		}
		catch (Exception e)
		{
			// Every exception leaves as a new ValidationException3 carrying only the cause's
			// toString text, including the ones the checks throw for a null value.
			throw new ValidationException3(StringTable.getString(135954) + e.toString());
		}
	}
	
	private boolean checkNotEmpty(PipingValue answer)
		throws ValidationException3
	{
		if (answer == null)
			throw new ValidationException3(StringTable.getString(135744));
		if (!answer.isEnabled())
			return false;
		String s = answer.getStringValue();
		if (Utilities.isNullOrEmpty(s) || s.length() < 1)
		{
			// On failure the value is disabled and carries errorText as its piping string.
			answer.setEnabled(false);
			answer.setPipingString(errorText);
			return false;
		}
		return true;
	}
	
	private boolean checkMaxLength(PipingValue answer)
		throws ValidationException3
	{
		if (answer == null)
			throw new ValidationException3(StringTable.getString(135694));
		if (!answer.isEnabled())
			return false;
		String s = answer.getStringValue();
		// Empty values pass; with rangeEnd 5, a 6-character value fails while a 5-character value
		// passes.
		if (!Utilities.isNullOrEmpty(s) && s.length() > rangeEnd)
		{
			answer.setEnabled(false);
			answer.setPipingString(errorText);
			return false;
		}
		return true;
	}
	
	private boolean checkMinLength(PipingValue answer)
		throws ValidationException3
	{
		if (answer == null)
			throw new ValidationException3(StringTable.getString(135644));
		if (!answer.isEnabled())
			return false;
		String s = answer.getStringValue();
		// Empty values pass, so this check alone does not reject a blank answer; with rangeEnd 3,
		// a 2-character value fails.
		if (!Utilities.isNullOrEmpty(s) && s.length() < rangeEnd)
		{
			answer.setEnabled(false);
			answer.setPipingString(errorText);
			return false;
		}
		return true;
	}
	
	private boolean checkContains(PipingValue answer)
		throws ValidationException3
	{
		if (answer == null)
			throw new ValidationException3(StringTable.getString(135589));
		if (!answer.isEnabled())
			return false;
		String s = answer.getStringValue();
		// Blank and whitespace-only values pass; otherwise textValue must occur somewhere in the
		// value, so textValue "ab" accepts "cabd" and rejects "ba".
		if (s == null || s.trim().equals(""))
			return true;
		if (s.indexOf(textValue) < 0)
		{
			answer.setEnabled(false);
			answer.setPipingString(errorText);
			return false;
		}
		return true;
	}
	
	private boolean checkSeparated(PipingValue answer)
		throws ValidationException3
	{
		if (answer == null)
			throw new ValidationException3(StringTable.getString(135535));
		if (!answer.isEnabled())
			return false;
		String s = answer.getStringValue();
		if (s == null || s.trim().equals(""))
			return true;
		// The first separator must not start at index 0, and the second, searched from the first
		// one's position, must start more than one position after it. The value must also extend
		// more than one position past the second. For example, separators at 2 and 5 in a
		// 7-character value pass.
		int first = s.indexOf(StringTable.getString(135587));
		boolean ok = false;
		if (first > 0)
		{
			int second = s.indexOf(StringTable.getString(78202), first);
			if (second > first + 1 && s.length() > second + 1)
				ok = true;
		}
		if (!ok)
		{
			answer.setEnabled(false);
			answer.setPipingString(errorText);
			return false;
		}
		return true;
	}
	
	private boolean checkRegex(PipingValue answer)
		throws ValidationException3
	{
		if (answer == null)
			throw new ValidationException3(StringTable.getString(135482));
		if (!answer.isEnabled())
			return false;
		String s = answer.getStringValue();
		if (s == null || s.trim().equals(""))
			return true;
		try
		{
			// The pattern is compiled on every call and must match the whole value, not just part
			// of it; a pattern that fails to compile counts as a failed value, not as an error.
			Pattern pat = Pattern.compile(
				textValue, Pattern.UNICODE_CASE);
			Matcher mat = pat.matcher(s);
			if (!mat.matches())
			{
				answer.setEnabled(false);
				answer.setPipingString(errorText);
				return false;
			}
		}
		catch (Exception e)
		{
			answer.setEnabled(false);
			answer.setPipingString(errorText);
			return false;
		}
		return true;
	}

	private boolean checkDateFormat(PipingValue answer)
		throws ValidationException3
	{
		if (answer == null)
			throw new ValidationException3(StringTable.getString(135431));
		if (!answer.isEnabled())
			return false;
		String s = answer.getStringValue();
		if (s == null || s.trim().equals(""))
			return true; 
		// The value must have exactly as many characters as the pattern, so a 10-character pattern
		// rejects a 9-character value before any parsing.
		if (s.length() != textValue.length())
		{
			answer.setEnabled(false);
			answer.setPipingString(errorText);
			return false;
		}
		DateFormat dateParser = new SimpleDateFormat(textValue);
		try
		{
			// Non-lenient parsing rejects out-of-range fields instead of rolling them over into
			// the next field.
			dateParser.setLenient(false);
			dateParser.parse(s);
		}
		catch (Exception e)
		{
			answer.setEnabled(false);
			answer.setPipingString(errorText);
			return false;
		}
		
		// The length check above makes the value and pattern the same length, which
		// matchesNumberFormat relies on to index both at the same position.
		if (!matchesNumberFormat(textValue, s))
			{
				answer.setEnabled(false);
				answer.setPipingString(errorText);
				return false;
			}
		return true;
	}	
	
	/**
	 * Checks that the text between the pattern's matches in the format is
	 * numeric in the value and that the matched characters are the same.
	 */
	private boolean matchesNumberFormat(String format, String match)
	{
		Pattern digits = Pattern.compile(StringTable.getString(135423), Pattern.UNICODE_CASE);
	
		String mformat = format;
		String mdata = match;
	    boolean more = true;
		while (more)
		{
			// Each round finds the first match in the rest of the format. The value must have the
			// same character at that position, and the value text before it must parse as an
			// Integer. Both strings are then cut just past that position, which keeps them the
			// same length for the next round.
			Matcher diglet = digits.matcher(mformat);
			if (diglet.find())
			{
				int pos = diglet.start();
				char pat = mformat.charAt(pos);
				char dat = mdata.charAt(pos);
				if (pat != dat)
				{
					return false;
				}
				try
				{
					// An empty prefix, as when the match is at position 0, or a number outside the
					// int range fails the parse and so fails the whole check.
					Integer i = new Integer(mdata.substring(0, pos));
				}
				catch (Exception e)
				{
					return false;
				}
				mdata = mdata.substring(pos + 1);
				mformat = mformat.substring(pos + 1);
			}
			else
			{
				try
				{
					// Once the format has no more matches, the entire remaining value must parse
					// as an Integer, so leftover non-numeric text or an empty remainder fails.
					Integer i = new Integer(mdata);
					more = false;
				}
				catch (Exception e)
				{
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns whether this rule checks a single column of the question.
	 */
	public boolean isIntextValidator()
	{
		// The seven types listed are exactly the ones validate resolves through
		// indexOfTagField(format).
		if (dataType == NOT_EMPTY_COLUMN
			|| dataType == MIN_LENGTH_COLUMN
			|| dataType == MAX_LENGTH_COLUMN
			|| dataType == DATE_FORMAT_COLUMN
			|| dataType == SEPARATED_COLUMN
			|| dataType == SORTED
			|| dataType == ONE_OF)
			return true;
		return false;
	}
}
