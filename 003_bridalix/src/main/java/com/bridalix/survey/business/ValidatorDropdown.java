/*
 * Validator for dropdown-style questions: validate picks a check by the inherited validatorType.
 * The count checks (required, minimum, maximum, exact) read a DropdownResponse's selected values
 * and compare against longValue1. The other checks require non-blank text in a matrix cell, a
 * choice value or an intext element. A failed check marks the response or the single value
 * invalid, attaches this validator's errorMessage and returns false. When hasIntexts is true,
 * every branch except the maximum and exact counts returns true without checking anything.
 */
package com.bridalix.survey.business;

/**
 * This class represents a ValidatorDropdown object
 */
public class ValidatorDropdown extends Validator
{
    /**
     * These carry the same values 1 to 7 as Validator's VALIDATOR_TYPE_1 to VALIDATOR_TYPE_7, but
     * validate and usesIntext switch on the inherited names.
     */
    public static final int VALIDATOR_TYPE_12 = 1;
    public static final int VALIDATOR_TYPE_22 = 2;
    public static final int VALIDATOR_TYPE_32 = 3;
    public static final int VALIDATOR_TYPE_42 = 4;
    public static final int VALIDATOR_TYPE_52 = 5;
    public static final int VALIDATOR_TYPE_62 = 6;
    public static final int VALIDATOR_TYPE_72 = 7;

    /**
     * This creates a new Validator.
     */
    public ValidatorDropdown(int targetType, int validatorType)
    {
        super(targetType,validatorType);
    }

    /**
     * Creates a Validator object with pre set id.
     */
    public ValidatorDropdown(long id, int targetType, int validatorType)
    {
        super(id, targetType, validatorType);
    }

    /**
     * Copy constructor.
     */
    public ValidatorDropdown(Validator copy)
    {
        super(copy);
    }

    /**
     * Validator types: 1=required, 2=minSelections, 3=maxSelections, 4=exactSelections,
     * 5=valid intext, 6=valid dropdown matrix element, 7=valid multiple response element.
     */
    public boolean validate(Question question,
                            Response response,
                            boolean hasIntexts)
                                throws ValidatorException
    {
        // The casts in each branch require the matching response class: DropdownResponse for the
        // count checks, MatrixResponse for type 6 and MultipleResponse for type 7; any other class
        // throws ClassCastException.
        switch(validatorType)
        {
            case VALIDATOR_TYPE_1 :
                if(hasIntexts)
                    return true;
                return validateRequired((DropdownResponse) response);

            case (VALIDATOR_TYPE_2 ) :
                if(hasIntexts)
                    return true;
                return validateMinSelections((DropdownResponse) response);
                
            case (VALIDATOR_TYPE_3 ) :
                // The maximum and exact checks run even when hasIntexts is true, unlike the other
                // branches.
                return validateMaxSelections((DropdownResponse) response);

            case (VALIDATOR_TYPE_4 ) :
                return validateExactSelections((DropdownResponse) response);

            case (VALIDATOR_TYPE_5) :
                return validateIntext(question,response,hasIntexts);

            case (VALIDATOR_TYPE_6) :	
                if(hasIntexts)
                    return true;
                // targetIndex1 and targetIndex2 select the matrix cell whose text must be present.
                ResponseValue rv = ((MatrixResponse) response).
                                   getMatrixValue(targetIndex1, targetIndex2);
                // A whitespace-only value counts as empty because it is trimmed first; only the
                // cell is marked invalid, not the whole response.
                if(rv.getTextValue()==null ||
                        rv.getTextValue().trim().equals("")) {
                    rv.setValid(false);
                    rv.setErrorMessageText(errorMessage);
                    return false;
                }
                return true;

            case (VALIDATOR_TYPE_7 )	:
                if(hasIntexts)
                    return true;
                ResponseValue rv2 = ((MultipleResponse) response).
                                    getChoiceValue(targetIndex1);
                if(rv2.getTextValue()==null ||
                        rv2.getTextValue().trim().equals("")) {
                    rv2.setValid(false);
                    rv2.setErrorMessageText(errorMessage);
                    return false;
                }
                return true;

            // Type codes outside 1 to 7 fail loudly here instead of passing validation.
            default:
            	throw new ValidatorException("ValidatorDropdown.validate(): Unknown validator type " + validatorType);
        }

    }

    private boolean validateIntext(Question question, Response response, boolean hasIntexts)
    {
        if (hasIntexts)
            return true;
        // targetId holds the tag id of the intext element, and the question maps it to the
        // position used for response.getIntextValue.
        int intextIndex =
            question.indexOfTagField(targetId);
        if(intextIndex<0) {
            log.warn("ValidatorDropdown.validate(): intext element with tagId "
                      + targetId + " not found in the question, questionId " +
                      response.getQuestionId() +", respondentId = " +
                      response.getRespondentId());
            // A tag missing from the question only logs a warning and passes, so a stale targetId
            // never blocks a respondent.
            return true;
        }

        ResponseValue intext = response.getIntextValue(intextIndex);
        if(intext.getTextValue()==null ||
                intext.getTextValue().trim().equals("")) {
            intext.setValid(false);
            intext.setErrorMessageText(errorMessage);
            return false;
        }

        return true;
    }

    private boolean validateRequired(DropdownResponse response) {
      // An already invalid response fails at once and keeps whatever error message it already
      // holds.
      if (!response.isValid())
        return false;
      if(response.getSelectedValues().size() > 0) {
        return true;
      }
      response.markValid(false);
        response.setErrorMessageText(errorMessage);
      return false;
    }

    private boolean validateMinSelections(DropdownResponse response) {
      // Running the required check first means zero selections always fails, even when longValue1
      // is 0; its result is read back through response.isValid.
      validateRequired(response);
      if (!response.isValid())
        return false;
        
      // For example, with longValue1 = 2, three selections pass, while one selection marks the
      // response invalid and attaches errorMessage.
      if(response.getSelectedValues().size() >= this.longValue1) {
        return true;
      }
      response.markValid(false);
        response.setErrorMessageText(errorMessage);
      return false;
    }

    private boolean validateMaxSelections(DropdownResponse response) {
      if (!response.isValid())
        return false;
      // For example, with longValue1 = 3, three selections pass and four fail.
      if(response.getSelectedValues().size() <= this.longValue1) {
        return true;
      }
      response.markValid(false);
        response.setErrorMessageText(errorMessage);
      return false;
    }

    private boolean validateExactSelections(DropdownResponse response) {
      if (!response.isValid())
        return false;
      // The selection count is an int and is widened to long for the comparison, so with
      // longValue1 = 2 only exactly two selections pass.
      if(response.getSelectedValues().size() == this.longValue1) {
        return true;
      }
      response.markValid(false);
        response.setErrorMessageText(errorMessage);
      return false;
    }

    /**
     * Returns true if this validator uses an INTEXT.
     */
    public boolean usesIntext()
    {
        // Only the intext check reports true; the matrix and choice checks above do not count as
        // intext use.
        if (validatorType == VALIDATOR_TYPE_5)
            return true;
        return false;
    }
}
