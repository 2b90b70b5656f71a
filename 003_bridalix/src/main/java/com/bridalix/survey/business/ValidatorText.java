/*
 * Checks one text answer against one rule chosen by validatorType: required, maximum or minimum
 * length, e-mail shape, date format, substring, or regular expression. validate() picks the rule
 * and also where the value is found: the whole answer, choice targetIndex1, an in-text field
 * looked up by its tag id, or the matrix cell at targetIndex1 and targetIndex2. Each private check
 * reads the value's text; on failure it marks that ResponseValue invalid and stores errorMessage
 * on it, so the error travels with the response. A value already marked invalid is left as it is
 * and reported as failing. Length limits come from longValue1, and the substring, pattern or date
 * format comes from textValue; neither field is declared in this class.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidatorText extends Validator
{
    
    /**
     * Types come in groups of four. The plain form checks the whole answer, _INTEXT checks an
     * in-text field, _CHOICE checks the value of choice targetIndex1, and _MATRIX checks the cell
     * at targetIndex1, targetIndex2. Both validate() and usesIntext() compare validatorType
     * against these numbers.
     */
    public static final int REQUIRED               = 1;
    public static final int REQUIRED_INTEXT        = 2;
    public static final int REQUIRED_CHOICE        = 3;
    public static final int REQUIRED_MATRIX        = 4;

    public static final int MAX                    = 5;
    public static final int MAX_INTEXT             = 6;
    public static final int MAX_CHOICE             = 7;
    public static final int MAX_MATRIX             = 8;

    public static final int MIN                    = 9;
    public static final int MIN_INTEXT             = 10;
    /**
     * MIN_CHOICE is 12, not 11. The number 11 matches no case in validate(), so it would reach the
     * default branch and throw.
     */
    public static final int MIN_CHOICE             = 12;
    public static final int MIN_MATRIX             = 13;

    public static final int EMAIL                  = 14;
    public static final int EMAIL_INTEXT           = 15;
    public static final int EMAIL_CHOICE           = 16;
    public static final int EMAIL_MATRIX           = 17;

    public static final int DATE                   = 18;
    public static final int DATE_INTEXT            = 19;
    public static final int DATE_CHOICE            = 20;
    public static final int DATE_MATRIX            = 21;

    public static final int CONTAINS               = 22;
    public static final int CONTAINS_INTEXT        = 23;
    public static final int CONTAINS_CHOICE        = 24;
    public static final int CONTAINS_MATRIX        = 25;

    public static final int REGEXP                 = 26;
    public static final int REGEXP_INTEXT          = 27;
    public static final int REGEXP_CHOICE          = 28;
    public static final int REGEXP_MATRIX          = 29;
    
    /**
     * One logger is shared by all instances. The debug message in validate() is only built when
     * debug logging is enabled.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.business.ValidatorText");
    
    /**
     * Each constructor passes its arguments unchanged to the Validator constructor with the same
     * parameters and sets nothing else.
     */
    public ValidatorText (long TargetId, int TargetIndex1, int TargetIndex2)
    {
        super( TargetId, TargetIndex1, TargetIndex2);

    }
    
    public ValidatorText(int validatorType, int targetType)
    {
        super( validatorType, targetType);

    }
    
    public ValidatorText(Validator validator)
    {
        super(validator);

    }

    /**
     * Returns true when the value passes or when no check applies. With justMarkInvalid set, the
     * four REQUIRED types return true at once without touching the response. Every other type
     * still runs its check and can mark the value invalid. Any exception raised inside is rethrown
     * as a new ValidatorException that carries only the original's toString(). This includes a
     * ClassCastException when a _CHOICE or _MATRIX type meets a response of the wrong class, and
     * the default branch's own exception.
     */
    @Override
    public boolean validate(Question question, Response response, boolean justMarkInvalid) throws ValidatorException
    {
        if ( log.isDebugEnabled() )
            log.debug("ValidatorText.validate(): TargetId=" + this.targetId + ", TargetIndex1=" + this.getTargetIndex1() + ", TargetIndex2=" + this.getTargetIndex2() + ", targetType=" + this.targetType + ", validatorType=" + validatorType);

        try 
        {
            switch (validatorType)
            {
	            case REQUIRED:
	            	if ( justMarkInvalid ) 
	            		return true;
	                return this.validateRequired(response.getResponseValue());
	                
	            case REQUIRED_CHOICE:
	            	if ( justMarkInvalid ) 
	            		return true;
	                return this.validateRequired(((MultipleResponse)response).getChoiceResponseValue(targetIndex1));
	                
	            case REQUIRED_INTEXT:
	            {
	            	if ( justMarkInvalid ) 
	            		return true;
	            	
	            	// An in-text target is found by looking up targetId among the question's tag
	            	// fields. A negative index means there is no such field; the rule is then
	            	// skipped with a warning and counts as passed instead of failing the
	            	// respondent. The other _INTEXT cases use the same lookup.
	            	int intextIndex = question.indexOfTagField(targetId);
            		if (intextIndex < 0)
            		{
            			log.warn("ValidatorText.validate(): intext element with tagId " + this.targetId + " not found in the question, questionId " + response.getQuestionId() + ", respondentId = " + response.getRespondentId());
            			return true;
            		}
	            	return this.validateRequired(response.getIntextResponseValue(intextIndex));
	            }
	            	
	            case REQUIRED_MATRIX:
	            	if ( justMarkInvalid ) 
	            		return true;
	                return this.validateRequired(((MatrixResponse)response).getMatrixResponseValue(targetIndex1, targetIndex2));
	                
	            // From here on justMarkInvalid is ignored, so these checks run and may mark the
	            // value invalid whatever the flag's setting.
	            case MAX:
	                return this.validateMax(response.getResponseValue());
	                
	            case MAX_CHOICE:
	                return this.validateMax(((MultipleResponse)response).getChoiceResponseValue(targetIndex1));
	                
	            case MAX_INTEXT:
	            {
	            	int intextIndex = question.indexOfTagField(targetId);
            		if (intextIndex < 0)
            		{
            			log.warn("ValidatorText.validate(): intext element with tagId " + this.targetId + " not found in the question, questionId " + response.getQuestionId() + ", respondentId = " + response.getRespondentId());
            			return true;
            		}
	            	return this.validateMax(response.getIntextResponseValue(intextIndex));
	            }
	            	
	            case MAX_MATRIX:
	                return this.validateMax(((MatrixResponse)response).getMatrixResponseValue(targetIndex1, targetIndex2));
	                
	            case MIN:
	                return this.validateMin(response.getResponseValue());    
	                
	            case MIN_CHOICE:
	                return this.validateMin(((MultipleResponse)response).getChoiceResponseValue(targetIndex1));
	                
	            case MIN_INTEXT:
	            {
	            	int intextIndex = question.indexOfTagField(targetId);
            		if (intextIndex < 0)
            		{
            			log.warn("ValidatorText.validate(): intext element with tagId " + this.targetId + " not found in the question, questionId " + response.getQuestionId() + ", respondentId = " + response.getRespondentId());
            			return true;
            		}
	            	return this.validateMin(response.getIntextResponseValue(intextIndex));
	            }
	            	
	            case MIN_MATRIX:
	                return this.validateMin(((MatrixResponse)response).getMatrixResponseValue(targetIndex1, targetIndex2));
	                
	            case EMAIL:
	                return this.validateEmail(response.getResponseValue());
	                
	            case EMAIL_CHOICE:
	                return this.validateEmail(((MultipleResponse)response).getChoiceResponseValue(targetIndex1));
	                
	            case EMAIL_INTEXT:
	            {
	            	int intextIndex = question.indexOfTagField(targetId);
            		if (intextIndex < 0)
            		{
            			log.warn("ValidatorText.validate(): intext element with tagId " + this.targetId + " not found in the question, questionId " + response.getQuestionId() + ", respondentId = " + response.getRespondentId());
            			return true;
            		}
	            	return this.validateEmail(response.getIntextResponseValue(intextIndex));
	            }
	            	
	            case EMAIL_MATRIX:
	                return this.validateEmail(((MatrixResponse)response).getMatrixResponseValue(targetIndex1, targetIndex2));
	                
	            case DATE:
	                return this.validateDate(response.getResponseValue());
	                
	            case DATE_CHOICE:
	                return this.validateDate(((MultipleResponse)response).getChoiceResponseValue(targetIndex1));
	                
	            case DATE_INTEXT:
	            {
	            	int intextIndex = question.indexOfTagField(targetId);
            		if (intextIndex < 0)
            		{
            			log.warn("ValidatorText.validate(): intext element with tagId " + this.targetId + " not found in the question, questionId " + response.getQuestionId() + ", respondentId = " + response.getRespondentId());
            			return true;
            		}
	                return this.validateDate(response.getIntextResponseValue(intextIndex));
	            }
	                
	            case DATE_MATRIX:
	                return this.validateDate(((MatrixResponse)response).getMatrixResponseValue(targetIndex1, targetIndex2));
	                
	            case CONTAINS:
	                return this.validateContains(response.getResponseValue());
	                
	            case CONTAINS_CHOICE:
	                return this.validateContains(((MultipleResponse)response).getChoiceResponseValue(targetIndex1));
	                
	            case CONTAINS_INTEXT:
	            {
	            	int intextIndex = question.indexOfTagField(targetId);
            		if (intextIndex < 0)
            		{
            			log.warn("ValidatorText.validate(): intext element with tagId " + this.targetId + " not found in the question, questionId " + response.getQuestionId() + ", respondentId = " + response.getRespondentId());
            			return true;
            		}
	                return this.validateContains(response.getIntextResponseValue(intextIndex));
	            }
	                
	            case CONTAINS_MATRIX:
	                return this.validateContains(((MatrixResponse)response).getMatrixResponseValue(targetIndex1, targetIndex2));
	                
	            case REGEXP:
	                return this.validateRegExp(response.getResponseValue());
	                
	            case REGEXP_CHOICE:
	                return this.validateRegExp(((MultipleResponse)response).getChoiceResponseValue(targetIndex1));
	                
	            case REGEXP_INTEXT:
	            {
	            	int intextIndex = question.indexOfTagField(targetId);
            		if (intextIndex < 0)
            		{
            			log.warn("ValidatorText.validate(): intext element with tagId " + this.targetId + " not found in the question, questionId " + response.getQuestionId() + ", respondentId = " + response.getRespondentId());
            			return true;
            		}
	                return this.validateRegExp(response.getIntextResponseValue(intextIndex));
	            }
	                
	            case REGEXP_MATRIX:
	                return this.validateRegExp(((MatrixResponse)response).getMatrixResponseValue(targetIndex1, targetIndex2));
	                
	            // A validatorType that matches no case, such as 11, ends here. The exception is
	            // caught just below and wrapped again, so callers see this message nested inside a
	            // second ValidatorException.
	            default:
	                throw new ValidatorException("ValidatorText.validate():Unknown validator type: " + this.validatorType);
            }
        }
        catch (Exception e)
        {
            throw new ValidatorException("ValidatorText.validate()\n" + e.toString());
        }

    }
    
    /**
     * Only this check fails an empty answer. The other checks return true on null or blank text,
     * so a field with only a format or length rule may be left empty. A null ResponseValue raises
     * an exception instead of failing the check.
     */
    private boolean validateRequired(ResponseValue responseValue) throws ValidatorException
    {
        String value;

        if (responseValue == null)
         throw new ValidatorException("ValidatorText.validateRequired():ResponseValue is null");
        if (!responseValue.getValid())
            return false;
        value = responseValue.getTextValue();
        
        // Utilities.isNullOrEmpty decides what counts as empty here and in the length checks. The
        // contains, e-mail, regexp and date checks test trim() instead, so they skip a value made
        // only of spaces.
        if (Utilities.isNullOrEmpty(value) || value.length() < 1)
        {
            responseValue.setValid(false);
            responseValue.setErrorMessage(errorMessage);
            return false;
        }
        return true;
    }
    

    /**
     * Fails when the text has more than longValue1 characters. For example, with longValue1 = 5,
     * "abcde" (5) passes and "abcdef" (6) fails.
     */
    private boolean validateMax(ResponseValue responseValue) throws ValidatorException
    {
        String value;

        if (responseValue == null)
            throw new ValidatorException("ValidatorText.validateMax():ResponseValue is null");
        if (!responseValue.getValid())
            return false;
        value = responseValue.getTextValue();
        if ( Utilities.isNullOrEmpty(value) )
            return true;
        if (value.length() > longValue1)
        {
            responseValue.setValid(false);
            responseValue.setErrorMessage(errorMessage);
            return false;
        }
        return true;
    }
    
    /**
     * Fails when the text has fewer than longValue1 characters. For example, with longValue1 = 3,
     * "ab" fails and "abc" passes. Empty text has already returned true, so a minimum alone never
     * forces an answer; that takes a separate REQUIRED rule.
     */
    private boolean validateMin(ResponseValue responseValue) throws ValidatorException
    {
        String value;

        if (responseValue == null)
            throw new ValidatorException("ValidatorText.validateMin():ResponseValue is null");
        if (!responseValue.getValid())
            return false;
        value = responseValue.getTextValue();
        if ( Utilities.isNullOrEmpty(value) )
            return true;
        if (value.length() < longValue1)
        {
            responseValue.setValid(false);
            responseValue.setErrorMessage(errorMessage);
            return false;
        }
        return true;
    }
    
    private boolean validateContains(ResponseValue responseValue) throws ValidatorException
    {
        String value;

        if (responseValue == null)
            throw new ValidatorException("ValidatorText.validateContains():ResponseValue is null");
        if (!responseValue.getValid())
            return false;
        value = responseValue.getTextValue();
        if ( value == null || value.trim().equals("") )
            return true;
        // Plain case-sensitive substring search for textValue anywhere in the text. For example,
        // "Hello World" contains "World" but not "world".
        if (value.indexOf(textValue) < 0)
        {
            responseValue.setValid(false);
            responseValue.setErrorMessage(errorMessage);
            return false;
        }
        return true;
    }

    private boolean validateEmail(ResponseValue responseValue) throws ValidatorException
    {
        String value;

        if (responseValue == null)
            throw new ValidatorException("ValidatorText.validateEmail():ResponseValue is null");
        if (!responseValue.getValid())
            return false;
        value = responseValue.getTextValue();
        if ( value == null || value.trim().equals("") )
            return true;
        boolean OK = false;
        int pos;
        pos = value.indexOf("@");
        if (pos > 0)
        {
            int dotPos = value.indexOf(".", pos);
            if (dotPos > pos + 1 && value.length() > dotPos + 1)
                OK = true;
        }
        if (!OK)
        {
            responseValue.setValid(false);
            responseValue.setErrorMessage(errorMessage);
            return false;
        }
        return true;
    }


    private boolean validateRegExp(ResponseValue responseValue) throws ValidatorException
    {
        String value;

        if (responseValue == null)
            throw new ValidatorException("ValidatorText.validateRegExp():ResponseValue is null");
        if (!responseValue.getValid())
            return false;
        value = responseValue.getTextValue();
        if ( value == null || value.trim().equals("") )
            return true;
        Pattern pattern;
        Matcher matcher;
        try
        {
	        // The pattern is compiled again on every call. UNICODE_CASE alone does not make the
	        // match case-insensitive, and matches() requires the whole text to match, not just a
	        // part of it. If textValue is not a valid pattern, compile() throws, the catch below
	        // handles it, and the answer is marked invalid instead of raising an error.
	        pattern = Pattern.compile(textValue, Pattern.UNICODE_CASE );
	        matcher = pattern.matcher( value );
	        if ( matcher.matches() )
	            return true;
	        responseValue.setValid(false);
            responseValue.setErrorMessage(errorMessage);
	        return false;
        }
        catch (Exception e)
        {
	        responseValue.setValid(false);
            responseValue.setErrorMessage(errorMessage);
	        return false;
        }
        	
    }

    /**
     * textValue is used as a SimpleDateFormat pattern. The value must pass three checks in order:
     * equal length, strict parsing, and a token-by-token comparison of dividers and numbers. Each
     * failure marks the value invalid with the same errorMessage.
     */
    private boolean validateDate(ResponseValue responseValue) throws ValidatorException
    {
        String value;

        if (responseValue == null)
            throw new ValidatorException("ValidatorText.validateDate():ResponseValue is null");
        if (!responseValue.getValid())
            return false;
        value = responseValue.getTextValue();
        if ( value == null || value.trim().equals("") )
            return true;
        
        // check for length
        if ( value.length() != textValue.length() )
        {
            responseValue.setValid(false);
            responseValue.setErrorMessage(errorMessage);
            return false;
        }

        // try parsing
        DateFormat sdf = new SimpleDateFormat( textValue );
        try
        {
            // Non-lenient parsing rejects out-of-range fields such as month 13 or 31.02 instead of
            // rolling them into the next month.
            sdf.setLenient(false);
            sdf.parse( value );
        }
        catch (Exception e2)
        {
            responseValue.setValid(false);
            responseValue.setErrorMessage(errorMessage);
            return false;
        }
        
        // deeper check for no changes in format by parser
        if ( !matchesDateFormat(textValue, value) )
        {
	        responseValue.setValid(false);
            responseValue.setErrorMessage(errorMessage);
	        return false;
        }
        
        return true;
    }
    
    
    /**
     * Splits the pattern at its first '-', '/', ':', ' ' or '.' and requires the value to have the
     * same character at that index. The text before that index must be an integer; both strings
     * are then cut after the divider and the loop repeats. For example, "dd.MM.yyyy" against
     * "31.12.2020" checks "31", then "12", then the last token "2020". A pattern with a text month
     * such as "dd MMM yyyy" fails on "Jan", because it is not an integer.
     */
    private boolean matchesDateFormat(String pattern, String value)
    {
        Pattern divider = Pattern.compile("[-/: .]", Pattern.UNICODE_CASE);
        Matcher matcher = null;
        String formatString = pattern;
        String valueString = value;
        boolean allDone = false;
        while ( !allDone )
        {
            // find next divider
            matcher = divider.matcher( formatString );
            if ( matcher.find() )
            {
                int pos = matcher.start();
                // check that divider is at same position in value String
                char ch1 = formatString.charAt( pos );
                char ch2 = valueString.charAt( pos );
                if ( ch2 != ch1 )
                    return false;
                // check that number is an integer
                try
                {
                    // An empty token, as when two dividers are adjacent, makes the Integer
                    // constructor throw, which returns false.
                    new Integer( valueString.substring(0, pos) );
                }
                catch (Exception e)
                {
                    return false;
                }
                // next
                valueString = valueString.substring(pos+1);
                formatString = formatString.substring(pos+1);
            }
            else // last token
            {
		        try
		        {
		            // Whatever remains after the last divider must also be a whole integer, for
		            // example the year "2020".
		            new Integer( valueString );
		        }
		        catch (Exception e)
		        {
		            return false;
		        }
                allDone = true; 
            }            
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.bridalix.survey.business.Validator#usesIntext()
     */
    @Override
    public boolean usesIntext()
    {
        // This list must stay in step with the INTEXT cases in validate(). Those cases alone
        // resolve their target through question.indexOfTagField(targetId).
        if ( this.validatorType == REQUIRED_INTEXT
            || this.validatorType == MIN_INTEXT
            || this.validatorType == MAX_INTEXT
            || this.validatorType == EMAIL_INTEXT
            || this.validatorType == DATE_INTEXT
            || this.validatorType == CONTAINS_INTEXT
            || this.validatorType == REGEXP_INTEXT ) 
            return true;
        else
            return false;
    }

}
