package com.bridalix.survey.business;

import messages.MessageCatalog;

public class BasicValidator extends ValidationRule
{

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


    public BasicValidator(ValidationRule rule)
    {
        super(rule);
    }

    /**
     * Uses the inherited fields mode, count, message, rowIndex, columnIndex and tagId. The first
     * five modes pass an unanswered question. MODE_AT_MOST and MODE_EXACT still check it, and so
     * do the last two modes, after their own unanswered check.
     */
    @Override
    public boolean validate(Question q, ItemContainer answer, boolean unanswered)
            throws ValidationException
    {
        switch (mode)
        {
            case MODE_AT_LEAST_ONE:
                if (unanswered)
                {
                    return true;
                }
                // Modes 1 to 4 cast the answer to DropdownAnswer. Any other answer type throws
                // ClassCastException.
                return validateAtLeastOne((DropdownAnswer)answer);
            case MODE_AT_LEAST:
                if (unanswered)
                {
                    return true;
                }
                return validateAtLeast((DropdownAnswer)answer);
            case MODE_AT_MOST:
                return validateAtMost((DropdownAnswer)answer);
            case MODE_EXACT:
                return validateExact((DropdownAnswer)answer);
            case MODE_IN_TEXT:
                return validateInText(q, answer, unanswered);
            case MODE_TEXT_REQUIRED:
                if(unanswered)
                {
                	return true;
                }
                MatrixAnswer a = (MatrixAnswer)answer;    
                PipingValue value = a.getCell(rowIndex, columnIndex);
                // Text that is whitespace only counts as missing. The cell is marked invalid and
                // given the rule's message.
                if(value.getText() == null || value.getText().trim().equals(""))
                {
                	value.setValid(false);
                	value.setMessage(message);
                	return false;
                }
                return true;
            case MODE_CHOICE_REQUIRED:
                if(unanswered)
                {
                	return true;
                }
                ChoiceAnswer ca = (ChoiceAnswer)answer;
                value = ca.getItem2(rowIndex);
                if(value.getText() == null || value.getText().trim().equals(""))
                {
                	value.setValid(false);
                	value.setMessage(message);
                	return false;
                }
                return true;
            default:
                // Any mode outside 1 to 7 is rejected with an exception that names the mode.
                throw new ValidationException(MessageCatalog.get(168559) + mode);
        }
    }


    private boolean validateInText(Question q, ItemContainer answer, boolean unanswered)
    {
        if (unanswered)
        {
            return true;
        }
        int tag = q.indexOfTagField(tagId);
        // A negative index means the question has no field with this tag. This is logged as a
        // warning and treated as passing, so the answer is not blocked.
        if (tag < 0)
        {
            // Intext tag not found in the question; return true:
            Logger2.warn(MessageCatalog.get(168502) + tagId + MessageCatalog.get(167946) 
                    + answer.getOwnerId() + MessageCatalog.get(167986) + answer.getVersion());
            return true;
        }
        PipingValue v = answer.getItem(tag);
        if (v.getText() == null || v.getText().trim().equals(""))
        {
            v.setValid(false);
            v.setMessage(message);
            return false;
        }
        return true;
    }


    private boolean validateAtLeastOne(DropdownAnswer answer)
    {
        // An answer that is already invalid fails at once and keeps its existing message.
        if (!answer.isValid())
        {
            return false;
        }
        if (answer.getItems2().size() > 0)
        {
            return true;
        }
        answer.setValid(false);
        answer.setMessage(message);
        return false;
    }


    private boolean validateAtLeast(DropdownAnswer answer)
    {
        // Called for its side effect: an empty answer is marked invalid. Its return value is
        // ignored, and isValid() is checked instead. With count 3, no items fails here; 2 items
        // passes this step and then fails the count check.
        validateAtLeastOne(answer);

        if (!answer.isValid())
        {
            return false;
        }

        if (answer.getItems2().size() >= count)
        {
            return true;
        }
        answer.setValid(false);
        answer.setMessage(message);
        return false;
    }


    private boolean validateAtMost(DropdownAnswer answer)
    {
        if (!answer.isValid())
        {
            return false;
        }
        // The bound is inclusive. With count 2, answers with 0, 1 or 2 items pass.
        if (answer.getItems2().size() <= count)
        {
            return true;
        }
        answer.setValid(false);
        answer.setMessage(message);
        return false;
    }


    private boolean validateExact(DropdownAnswer answer)
    {
        if (!answer.isValid())
        {
            return false;
        }
        if (answer.getItems2().size() == count)
        {
            return true;
        }
        answer.setValid(false);
        answer.setMessage(message);
        return false;
    }


    @Override
    public boolean isIntextValidator()
    {
        if (mode == MODE_IN_TEXT)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
}
