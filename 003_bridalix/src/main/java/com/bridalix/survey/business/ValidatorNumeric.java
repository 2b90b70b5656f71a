/*
 * Checks one numeric answer of a survey response against a rule picked by validatorType: whether
 * it parses as a number, whether it is filled in, or whether it lies at most, at least or between
 * inherited bounds. validate() casts the question and response to the shape the rule targets: a
 * whole numeric question, an in-text element found by targetId, a matrix cell at
 * targetIndex1/targetIndex2, or a choice option's text field at targetIndex1. It then picks long
 * or double parsing and hands the ResponseValue to one of the validate* helpers. All of them share
 * parseValue, which stores the parsed number back on the value, and each failure marks the value
 * invalid with the inherited errorMessage.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

/*
 * Class ValidatorNumeric
 */
public class ValidatorNumeric extends Validator 
{
	/**
	 * Each rule takes four consecutive codes, one per target in the order question, in-text
	 * element, matrix cell, choice option; validate() switches on them and usesIntext() picks out
	 * the in-text ones.
	 */
	public static final int IS_NUMBER_QUESTION_TYPE = 1;
	public static final int IS_NUMBER_INTEXT_TYPE = 2;
	public static final int IS_NUMBER_MATRIX_TYPE = 3;
	public static final int IS_NUMBER_CHOICE_TYPE = 4;
	public static final int REQUIRED_QUESTION_TYPE = 5;
	public static final int REQUIRED_INTEXT_TYPE = 6;
	public static final int REQUIRED_MATRIX_TYPE = 7;
	public static final int REQUIRED_CHOICE_TYPE = 8;
	public static final int MAX_QUESTION_TYPE = 9;
	public static final int MAX_INTEXT_TYPE = 10;
	public static final int MAX_MATRIX_TYPE = 11;
	public static final int MAX_CHOICE_TYPE = 12;
	public static final int MIN_QUESTION_TYPE = 13;
	public static final int MIN_INTEXT_TYPE = 14;
	public static final int MIN_MATRIX_TYPE = 15;
	public static final int MIN_CHOICE_TYPE = 16;
	public static final int RANGE_QUESTION_TYPE = 17;
	public static final int RANGE_INTEXT_TYPE = 18;
	public static final int RANGE_MATRIX_TYPE = 19;
	public static final int RANGE_CHOICE_TYPE = 20;
	
    /**
     * Shared by all instances; the long debug line in validate() is only built when debug logging
     * is enabled.
     */
    protected static Logger log = Logger.getLogger(ValidatorNumeric.class.getName());

	/**
	 * The three constructors only pass through to Validator; the bounds, error message, target id
	 * and indices used below are inherited fields.
	 */
	public ValidatorNumeric(long targetId, int targetType, int validatorType)
	{
		super(targetId, targetType, validatorType);
	}

	public ValidatorNumeric(int targetType, int validatorType)
	{
		super(targetType, validatorType);
	}

	public ValidatorNumeric(Validator d)
	{
		super(d);
	}
		
	/**
	 * Validates a response.
	 */
	@Override
	public boolean validate(Question q, Response r, boolean skipValidation) throws ValidatorException
	{
		if (log.isDebugEnabled())
			log.debug("ValidatorNumeric.validate(): TargetIndex1="+getTargetIndex1()+", TargetIndex2="+getTargetIndex2()+", targetType="+targetType+", validatorType="+validatorType);
		
		// Only the four REQUIRED cases look at skipValidation; the is-number, max, min and range
		// checks run even when it is true.
		switch (validatorType)
		{
		  case IS_NUMBER_QUESTION_TYPE:
		  {
		  	// These casts assume the rule is paired with a QuestionNumeric and a NumericResponse;
		  	// any other pairing throws ClassCastException.
		  	QuestionNumeric qn = (QuestionNumeric) q;
		  	NumericResponse nr = (NumericResponse) r;
		  	boolean isLong = false;
		  	// Numeric type 1 means the answer is parsed as a long; any other numeric type takes
		  	// the double path, which also accepts a comma as the decimal separator.
		  	if (qn.getNumericType()==1)
		  		isLong = true;
		  	return validateIsNumber(isLong, nr.getNumericValue());		
		  	
		  }
		  case IS_NUMBER_INTEXT_TYPE:
		  {
		  	// The in-text element is located by its tag id, and the position found is then used to
		  	// read the matching value from the response.
		  	int i = q.indexOfTagField(targetId);
		  	if (i < 0)
		  	{
		  		log.warn("ValidatorNumeric.validate(): intext element with tagId "+targetId+" not found in the question, questionId "+r.getQuestionId()+", respondentId = "+r.getRespondentId());
		  		// A missing element counts as passing; only a warning records it.
		  		return true;
		  	}
		  	// isNumericElement yields true, meaning long parsing, only for element type 4; every
		  	// other element type is parsed as a double.
		  	return validateIsNumber(isNumericElement(q, i), r.getIntextValue(i));
		  }
		  case IS_NUMBER_MATRIX_TYPE:
		  {
		  	QuestionMatrix qm = (QuestionMatrix) q;
		  	MatrixResponse mr = (MatrixResponse) r;
		  	// Cell type 6 picks long parsing and 7 double parsing; any other cell type keeps the
		  	// default of true and is parsed as a long, since this flag is passed as isLong.
		  	int tfType = qm.getCell(targetIndex1, targetIndex2).getType();
		  	boolean isNumeric = true;
		  	if (tfType == 6)
		  		isNumeric = true;
		  	else
		  	if (tfType == 7)
		  		isNumeric = false;
		  	return validateIsNumber(isNumeric, mr.getCellValue(targetIndex1, targetIndex2));		  	
		  }
		  case IS_NUMBER_CHOICE_TYPE:
		  {
		  	QuestionMultiple qm = (QuestionMultiple) q;
		  	MultipleResponse mr = (MultipleResponse) r;
		  	// Same choice for a choice option's text field, keyed on element type 4 (long) and 5
		  	// (double); any other type also defaults to long.
		  	int tfType = qm.getOption(targetIndex1).getTagField().getElementType();
		  	boolean isNumeric = true;
		  	if (tfType == 4)
		  		isNumeric = true;
		  	else
		  	if (tfType == 5)
		  		isNumeric = false;
		  	return validateIsNumber(isNumeric, mr.getOptionTextValue(targetIndex1));		  	
		  }
		  case REQUIRED_QUESTION_TYPE:
		  {
		  	// With skipValidation the required check returns before any cast, so even a response
		  	// of another type passes.
		  	if (skipValidation)
		  		return true;
		  	else
		  	{
			  	QuestionNumeric qn = (QuestionNumeric) q;
			  	NumericResponse nr = (NumericResponse) r;
			  	boolean isLong = false;
			  	if (qn.getNumericType()==1)
			  		isLong = true;
			  	return validateRequired(isLong, nr.getNumericValue());
		  	}
		  }
		  case REQUIRED_INTEXT_TYPE:
		  {	
		  	if (skipValidation)
		  		return true;
		  	else
		  	{
			  	int i = q.indexOfTagField(targetId);
			  	if (i < 0)
			  	{
			  		log.warn("ValidatorNumeric.validate(): intext element with tagId "+targetId+" not found in the question, questionId "+r.getQuestionId()+", respondentId = "+r.getRespondentId());
			  		return true;
			  	}
		  		return validateRequired(isNumericElement(q, i), r.getIntextValue(i));
		  	}
		  }
		  case REQUIRED_MATRIX_TYPE:
		  {
		  	if (skipValidation)
		  		return true;
		  	else
		  	{
			  	QuestionMatrix qm = (QuestionMatrix) q;
			  	MatrixResponse mr = (MatrixResponse) r;
			  	int tfType = qm.getCell(targetIndex1, targetIndex2).getType();
			  	boolean isNumeric = true;
			  	if (tfType == 6)
			  		isNumeric = true;
			  	else
			  	if (tfType == 7)
			  		isNumeric = false;
			  	return validateRequired(isNumeric, mr.getCellValue(targetIndex1, targetIndex2));		  	
		  	}
		  }
		  case REQUIRED_CHOICE_TYPE:
		  {
		  	if (skipValidation)
		  		return true;
		  	else
		  	{
			  	QuestionMultiple qm = (QuestionMultiple) q;
			  	MultipleResponse mr = (MultipleResponse) r;
			  	int tfType = qm.getOption(targetIndex1).getTagField().getElementType();
			  	boolean isNumeric = true;
			  	if (tfType == 4)
			  		isNumeric = true;
			  	else
			  	if (tfType == 5)
			  		isNumeric = false;
			  	return validateRequired(isNumeric, mr.getOptionTextValue(targetIndex1));		  	
		  	}
		  }
		  case MAX_QUESTION_TYPE:
		  {
		  	QuestionNumeric qn = (QuestionNumeric) q;
		  	NumericResponse nr = (NumericResponse) r;
		  	boolean isLong = false;
		  	if (qn.getNumericType()==1)
		  		isLong = true;
		  	return validateMax(isLong, nr.getNumericValue());		
		  }
		  case MAX_INTEXT_TYPE:
		  {
		  	int i = q.indexOfTagField(targetId);
		  	if (i < 0)
		  	{
		  		log.warn("ValidatorNumeric.validate(): intext element with tagId "+targetId+" not found in the question, questionId "+r.getQuestionId()+", respondentId = "+r.getRespondentId());
		  		return true;
		  	}
		  	return validateMax(isNumericElement(q, i), r.getIntextValue(i));
		  }
		  case MAX_MATRIX_TYPE:
		  {
		  	QuestionMatrix qm = (QuestionMatrix) q;
		  	MatrixResponse mr = (MatrixResponse) r;
		  	int tfType = qm.getCell(targetIndex1, targetIndex2).getType();
		  	boolean isNumeric = true;
		  	if (tfType == 6)
		  		isNumeric = true;
		  	else
		  	if (tfType == 7)
		  		isNumeric = false;
		  	return validateMax(isNumeric, mr.getCellValue(targetIndex1, targetIndex2));		  	
		  }
		  case MAX_CHOICE_TYPE:
		  {
		  	QuestionMultiple qm = (QuestionMultiple) q;
		  	MultipleResponse mr = (MultipleResponse) r;
		  	int tfType = qm.getOption(targetIndex1).getTagField().getElementType();
		  	boolean isNumeric = true;
		  	if (tfType == 4)
		  		isNumeric = true;
		  	else
		  	if (tfType == 5)
		  		isNumeric = false;
		  	return validateMax(isNumeric, mr.getOptionTextValue(targetIndex1));		  	
		  }
		  case MIN_QUESTION_TYPE:
		  {
		  	QuestionNumeric qn = (QuestionNumeric) q;
		  	NumericResponse nr = (NumericResponse) r;
		  	boolean isLong = false;
		  	if (qn.getNumericType()==1)
		  		isLong = true;
		  	return validateMin(isLong, nr.getNumericValue());		
		  }
		  case MIN_INTEXT_TYPE:
		  {
		  	int i = q.indexOfTagField(targetId);
		  	if (i < 0)
		  	{
		  		log.warn("ValidatorNumeric.validate(): intext element with tagId "+targetId+" not found in the question, questionId "+r.getQuestionId()+", respondentId = "+r.getRespondentId());
		  		return true;
		  	}
		  	return validateMin(isNumericElement(q, i), r.getIntextValue(i));
		  }
		  case MIN_MATRIX_TYPE:
		  {
		  	QuestionMatrix qm = (QuestionMatrix) q;
		  	MatrixResponse mr = (MatrixResponse) r;
		  	int tfType = qm.getCell(targetIndex1, targetIndex2).getType();
		  	boolean isNumeric = true;
		  	if (tfType == 6)
		  		isNumeric = true;
		  	else
		  	if (tfType == 7)
		  		isNumeric = false;
		  	return validateMin(isNumeric, mr.getCellValue(targetIndex1, targetIndex2));		  	
		  }
		  case MIN_CHOICE_TYPE:
		  {
		  	QuestionMultiple qm = (QuestionMultiple) q;
		  	MultipleResponse mr = (MultipleResponse) r;
		  	int tfType = qm.getOption(targetIndex1).getTagField().getElementType();
		  	boolean isNumeric = true;
		  	if (tfType == 4)
		  		isNumeric = true;
		  	else
		  	if (tfType == 5)
		  		isNumeric = false;
		  	return validateMin(isNumeric, mr.getOptionTextValue(targetIndex1));		  	
		  }
		  case RANGE_QUESTION_TYPE:
		  {
		  	QuestionNumeric qn = (QuestionNumeric) q;
		  	NumericResponse nr = (NumericResponse) r;
		  	boolean isLong = false;
		  	if (qn.getNumericType()==1)
		  		isLong = true;
		  	return validateRange(isLong, nr.getNumericValue());		
		  }
		  case RANGE_INTEXT_TYPE:
		  {
		  	int i = q.indexOfTagField(targetId);
		  	if (i < 0)
		  	{
		  		log.warn("ValidatorNumeric.validate(): intext element with tagId "+targetId+" not found in the question, questionId "+r.getQuestionId()+", respondentId = "+r.getRespondentId());
		  		return true;
		  	}
		  	return validateRange(isNumericElement(q, i), r.getIntextValue(i));
		  }
		  case RANGE_MATRIX_TYPE:
		  {
		  	QuestionMatrix qm = (QuestionMatrix) q;
		  	MatrixResponse mr = (MatrixResponse) r;
		  	int tfType = qm.getCell(targetIndex1, targetIndex2).getType();
		  	boolean isNumeric = true;
		  	if (tfType == 6)
		  		isNumeric = true;
		  	else
		  	if (tfType == 7)
		  		isNumeric = false;
		  	return validateRange(isNumeric, mr.getCellValue(targetIndex1, targetIndex2));		  	
		  }
		  case RANGE_CHOICE_TYPE:
		  {
		  	QuestionMultiple qm = (QuestionMultiple) q;
		  	MultipleResponse mr = (MultipleResponse) r;
		  	int tfType = qm.getOption(targetIndex1).getTagField().getElementType();
		  	boolean isNumeric = true;
		  	if (tfType == 4)
		  		isNumeric = true;
		  	else
		  	if (tfType == 5)
		  		isNumeric = false;
		  	return validateRange(isNumeric, mr.getOptionTextValue(targetIndex1));		  	
		  }
		  default:
		  	// Codes outside 1 to 20 raise an exception instead of passing silently.
		  	throw new ValidatorException("ValidatorNumeric.validate(): Unknown validator type "+validatorType); 
		}	
	}

    /**
     * The in-text branches pass this result straight in as the isLong flag.
     */
    private boolean isNumericElement(Question q, int i)
    {
        if (q.getTagFieldAt(i).getElementType()==4)
            return true;
        else
            return false;
    }
		
	/**
	 * A value already marked invalid fails without being rechecked, so its earlier error text
	 * stays; null or blank text passes, leaving emptiness to the REQUIRED codes; anything else
	 * must parse.
	 */
	private boolean validateIsNumber(boolean isLong, ResponseValue value) throws ValidatorException
	{
		// A missing value throws rather than returning false, so every targeted spot must hold a
		// ResponseValue.
		if (value == null)
			throw new ValidatorException("ValidatorNumeric.validateIsNumber(): ResponseValue is null");
		if (!value.getValid())
			return false;
 		String s = value.getTextValue();
 		
		// Because of trim(), text made only of whitespace also counts as empty.
		if (s==null || s.trim().equalsIgnoreCase(""))
			return true;
		
		return parseValue(isLong, value);
	}

	/**
	 * Unlike the other helpers, blank text fails here and receives the error message; filled text
	 * must also parse, so "abc" fails a required numeric answer as well.
	 */
	private boolean validateRequired(boolean isLong, ResponseValue value) throws ValidatorException
	{
		if (value == null)
			throw new ValidatorException("ValidatorNumeric.validateRequired():ResponseValue is null");
		if (!value.getValid())
			return false;
 		String s = value.getTextValue();
 		
		if (s==null || s.trim().equalsIgnoreCase(""))
 		{
 			value.setValid(false);
 			value.setErrorText(errorMessage);
 			return false;
 		}
		
		return parseValue(isLong, value);
	}

	/**
	 * Blank text passes; otherwise parseValue stores the number on the value, which is then
	 * compared with longValue1 or doubleValue1 according to isLong. With a bound of 10, "10"
	 * passes because only strictly greater values fail, and "11" fails.
	 */
	private boolean validateMax(boolean isLong, ResponseValue value) throws ValidatorException
	{
		if (value == null)
			throw new ValidatorException("ValidatorNumeric.validateMax():ResponseValue is null");
		if (!value.getValid())
			return false;
 		String s = value.getTextValue();
 		
		if (s==null || s.trim().equalsIgnoreCase(""))
			return true;
		
		// A parse failure has already set the invalid flag and error text inside parseValue, so
		// this branch only returns false.
		if (parseValue(isLong, value))
		{
			if (isLong)
			{
				if (value.getLongValue() > longValue1)
				{
		 			value.setValid(false);
					value.setErrorText(errorMessage);
					return false;
				}
			}
			else
			{
				if (value.getDoubleValue() > doubleValue1)
				{
		 			value.setValid(false);
					value.setErrorText(errorMessage);
					return false;
				}
			}
		}
		else
			return false;
		
		return true;
	}

	/**
	 * Mirror of validateMax with longValue1/doubleValue1 as the lower bound: with a bound of 5,
	 * "5" passes and "4" fails.
	 */
	private boolean validateMin(boolean isLong, ResponseValue value) throws ValidatorException
	{
		if (value == null)
			throw new ValidatorException("ValidatorNumeric.validateMax():ResponseValue is null");
		if (!value.getValid())
			return false;
 		String s = value.getTextValue();
 		
		if (s==null || s.trim().equalsIgnoreCase(""))
			return true;
		
		if (parseValue(isLong, value))
		{
			if (isLong)
			{
				if (value.getLongValue() < longValue1)
				{
		 			value.setValid(false);
					value.setErrorText(errorMessage);
					return false;
				}
			}
			else
			{
				if (value.getDoubleValue() < doubleValue1)
				{
		 			value.setValid(false);
					value.setErrorText(errorMessage);
					return false;
				}
			}
		}
		else
			return false;
		
		return true;
	}

	/**
	 * Inclusive range from the value-1 fields to the value-2 fields. With longValue1 = 1 and
	 * longValue2 = 10, "1" and "10" pass while "0" and "12" fail; in double mode "2,5" becomes 2.5
	 * and is checked the same way.
	 */
	private boolean validateRange(boolean isLong, ResponseValue value) throws ValidatorException
	{
		if (value == null)
			throw new ValidatorException("ValidatorNumeric.validateMax():ResponseValue is null");
		if (!value.getValid())
			return false;
 		String s = value.getTextValue();
 		
		if (s==null || s.trim().equalsIgnoreCase(""))
			return true;
		
		if (parseValue(isLong, value))
		{
			if (isLong)
			{
				if (value.getLongValue() < longValue1 || value.getLongValue() > longValue2)
				{
		 			value.setValid(false);
					value.setErrorText(errorMessage);
					return false;
				}
			}
			else
			{
				if (value.getDoubleValue() < doubleValue1 || value.getDoubleValue() > doubleValue2)
				{
		 			value.setValid(false);
					value.setErrorText(errorMessage);
					return false;
				}
			}
		}
		else
			return false;
		
		return true;
	}

	/**
	 * Converts the text and caches the number on the value through setLongValue or setDoubleValue,
	 * which the bound checks then read back; on failure it marks the value invalid with
	 * errorMessage and returns false.
	 */
	private boolean parseValue(boolean isLong, ResponseValue value)
	{
 		String s = value.getTextValue();
 		
		if (isLong)
		{
	 		try
	 		{
	 			// Long.parseLong gets the raw, untrimmed text, so surrounding spaces or a decimal
	 			// such as "3.0" make it fail here.
	 			long l = Long.parseLong(s);
	 			value.setLongValue(l);
	 		}
	 		catch(NumberFormatException nfe)
	 		{
	 			value.setValid(false);
	 			value.setErrorText(errorMessage);
	 			return false;
	 		}
	 		catch(NullPointerException npe)
	 		{
	 			value.setValid(false);
	 			value.setErrorText(errorMessage);
	 			return false;
	 		}
		}
		else
		{
	 		// Every comma becomes a dot before parsing, so "3,5" parses as 3.5, while "1,000.5"
	 		// becomes "1.000.5" and fails.
	 		try
	 		{
	 			//accept also comma as the decimal separator:
	 			double d = Double.parseDouble(s.replaceAll(",", "."));
	 			value.setDoubleValue(d);
	 		}
	 		catch(NumberFormatException nfe)
	 		{
	 			value.setValid(false);
	 			value.setErrorText(errorMessage);
	 			return false;
	 		}
	 		catch(NullPointerException npe)
	 		{
	 			value.setValid(false);
	 			value.setErrorText(errorMessage);
	 			return false;
	 		}
		}
		return true;
	}
	
	/**
	 * True exactly for the five in-text codes, whose target is an element looked up by targetId.
	 */
	@Override
	public boolean usesIntext()
	{
		if (validatorType == IS_NUMBER_INTEXT_TYPE
			||
			validatorType == MAX_INTEXT_TYPE
			||		
			validatorType == MIN_INTEXT_TYPE
			||		
			validatorType == RANGE_INTEXT_TYPE
			||
			validatorType == REQUIRED_INTEXT_TYPE
		)
			return true;
			
		return false;
	}
	
} // end ValidatorNumeric
