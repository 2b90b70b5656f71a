/*
 * Checks one survey answer against a single rule whose mode is held in the inherited validatorType
 * field. validate switches on that mode: the four dropdown modes compare the number of selected
 * values with longValue1, and the three text modes need non-blank text in a matrix cell, a choice,
 * or an in-text field found through targetId. When a check fails, the failing answer or value is
 * marked invalid and given the rule's errorMessage, and false is returned. An unknown mode throws
 * ValidatorException, and usesIntext tells callers whether the rule reads an in-text field.
 */
package com.bridalix.survey.business;

import messages.MessageCatalog;

public class BasicValidator extends Validator
{

    /**
     * Mode codes stored in validatorType; validate handles exactly these seven, and any other
     * value throws ValidatorException.
     */
    public final static int MODE_AT_LEAST_ONE = 1;
    public final static int MODE_AT_LEAST = 2;
    public final static int MODE_AT_MOST = 3;
    public final static int MODE_EXACT = 4;
    public final static int MODE_IN_TEXT = 5;
    public final static int MODE_TEXT_REQUIRED = 6;
    public final static int MODE_CHOICE_REQUIRED = 7;

    public BasicValidator(long id, int ref, int ruleType)
    {
        super(id, ref, ruleType);
    }


    public BasicValidator(int ref, int ruleType)
    {
        super(ref, ruleType);
    }


    public BasicValidator(Validator rule)
    {
        super(rule);
    }

    /**
     * Uses the inherited fields validatorType, longValue1, errorMessage, targetIndex1, targetIndex2
     * and targetId. The first five modes pass an unanswered question. MODE_AT_MOST and MODE_EXACT still check it, and so
     * do the last two modes, after their own unanswered check.
     */
    @Override
    public boolean validate(Question q, Response answer, boolean unanswered)
            throws ValidatorException
    {
        switch (validatorType)
        {
            case MODE_AT_LEAST_ONE:
                if (unanswered)
                {
                    return true;
                }
                // Modes 1 to 4 cast the answer to DropdownResponse. Any other answer type throws
                // ClassCastException.
                return validateAtLeastOne((DropdownResponse)answer);
            case MODE_AT_LEAST:
                if (unanswered)
                {
                    return true;
                }
                return validateAtLeast((DropdownResponse)answer);
            case MODE_AT_MOST:
                return validateAtMost((DropdownResponse)answer);
            // The count must match exactly: with longValue1 2, an answer with 2 items passes,
            // while 1 or 3 items marks the whole answer invalid.
            case MODE_EXACT:
                return validateExact((DropdownResponse)answer);
            case MODE_IN_TEXT:
                return validateInText(q, answer, unanswered);
            case MODE_TEXT_REQUIRED:
                if(unanswered)
                {
                	return true;
                }
                // The cell is found by the (targetIndex1, targetIndex2) pair, and a
                // ClassCastException results if the answer is not a MatrixResponse.
                MatrixResponse a = (MatrixResponse)answer;    
                ResponseValue value = a.getMatrixValue(targetIndex1, targetIndex2);
                // Whitespace-only text fails like null text, because "  " trims to "".
                if(value.getTextValue() == null || value.getTextValue().trim().equals(""))
                {
                	// Only this one cell's value is marked invalid, so the error attaches to that
                	// cell and not to the whole answer.
                	value.setValid(false);
                	value.setErrorMessageText(errorMessage);
                	return false;
                }
                return true;
            case MODE_CHOICE_REQUIRED:
                if(unanswered)
                {
                	return true;
                }
                MultipleResponse ca = (MultipleResponse)answer;
                // Reuses the value variable declared in the previous case; the choice at position
                // targetIndex1 is checked with the same blank-text rule.
                value = ca.getChoiceValue(targetIndex1);
                if(value.getTextValue() == null || value.getTextValue().trim().equals(""))
                {
                	value.setValid(false);
                	value.setErrorMessageText(errorMessage);
                	return false;
                }
                return true;
            default:
                // The message ends with the unrecognised mode number.
                throw new ValidatorException(MessageCatalog.get(168559) + validatorType);
        }
    }


    private boolean validateInText(Question q, Response answer, boolean unanswered)
    {
        if (unanswered)
        {
            return true;
        }
        // A negative index means the question has no in-text field with this targetId.
        int tag = q.indexOfTagField(targetId);
        // A missing field is logged with the question and respondent ids and then passes, so the
        // respondent is not blocked by it.
        if (tag < 0)
        {
            // Intext tag not found in the question; return true:
            log.warn(MessageCatalog.get(168502) + targetId + MessageCatalog.get(167946) 
                    + answer.getQuestionId() + MessageCatalog.get(167986) + answer.getRespondentId());
            return true;
        }
        ResponseValue v = answer.getIntextValue(tag);
        if (v.getTextValue() == null || v.getTextValue().trim().equals(""))
        {
            v.setValid(false);
            v.setErrorMessageText(errorMessage);
            return false;
        }
        return true;
    }


    private boolean validateAtLeastOne(DropdownResponse answer)
    {
        // An answer that is already invalid fails at once, and its existing error text is kept
        // because the method returns before setErrorMessageText.
        if (!answer.isValid())
        {
            return false;
        }
        if (answer.getSelectedValues().size() > 0)
        {
            return true;
        }
        // The whole dropdown answer is marked invalid, which is the state validateAtLeast reads
        // back through isValid().
        answer.markValid(false);
        answer.setErrorMessageText(errorMessage);
        return false;
    }


    private boolean validateAtLeast(DropdownResponse answer)
    {
        // Called for its side effect: an empty answer is marked invalid. Its return value is
        // ignored, and isValid() is checked instead. With longValue1 3, no items fails here; 2 items
        // passes this step and then fails the count check.
        validateAtLeastOne(answer);

        if (!answer.isValid())
        {
            return false;
        }

        // The int size is widened to long for the comparison with longValue1.
        if (answer.getSelectedValues().size() >= longValue1)
        {
            return true;
        }
        answer.markValid(false);
        answer.setErrorMessageText(errorMessage);
        return false;
    }


    private boolean validateAtMost(DropdownResponse answer)
    {
        if (!answer.isValid())
        {
            return false;
        }
        // The bound is inclusive. With longValue1 2, answers with 0, 1 or 2 items pass.
        if (answer.getSelectedValues().size() <= longValue1)
        {
            return true;
        }
        answer.markValid(false);
        answer.setErrorMessageText(errorMessage);
        return false;
    }


    private boolean validateExact(DropdownResponse answer)
    {
        if (!answer.isValid())
        {
            return false;
        }
        if (answer.getSelectedValues().size() == longValue1)
        {
            return true;
        }
        answer.markValid(false);
        answer.setErrorMessageText(errorMessage);
        return false;
    }


    @Override
    public boolean usesIntext()
    {
        // Only MODE_IN_TEXT reads an in-text field, so it is the only mode that reports true.
        if (validatorType == MODE_IN_TEXT)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
}
