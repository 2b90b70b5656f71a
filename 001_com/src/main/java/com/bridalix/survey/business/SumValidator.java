/*
 * Checks that the numeric answers in a question's tag fields from minCount to maxCount, inclusive,
 * add up to a value equal to, below or above lowerBound, as chosen by dataType. validate
 * dispatches on dataType to one of three checks. Each check returns false at once when the slots
 * are already disabled. On failure a check disables the slots and sets errorText on them. Fields
 * of type 4 are read as long values and fields of type 5 as double values; any other field type
 * adds nothing to the sum.
 */
package com.bridalix.survey.business;

import java.math.BigDecimal;

import strings.StringTable;

public class SumValidator extends QuestionValidator2 {

    public static final int SUM_EQUAL = 1;
   
    public static final int SUM_LESS = 2;
   
    public static final int SUM_GREATER = 3;
    
    public SumValidator(long anID, int aDataType, int aMinCnt) {
        super(anID, aDataType, aMinCnt);
    }
    
    /**
     * Create a sum validator
     * @param aDataType The kind of sum check this validator performs
     * @param aMinCnt The minimum count for this validator
     */
    public SumValidator(int aDataType, int aMinCnt) {
        super(aDataType, aMinCnt);
    }
    
    public SumValidator(QuestionValidator2 other) {
        super(other);
    }
    
    /**
     * isValidNextClicked is not used; the result depends only on dataType, the slots and the
     * question's fields.
     */
    public boolean validate(Question aQuestion, ItemSlots slots,boolean isValidNextClicked)
            throws ValidationException3 {
        switch (dataType) {
        case SUM_EQUAL:
            return validateSumEqual(aQuestion, slots);
        case SUM_LESS:
            return validateSumLess(aQuestion, slots);
        case SUM_GREATER:
            return validateSumGreater(aQuestion, slots);
        default:
            // Unknown sum type, throw so that clients are aware of it.
            throw new ValidationException3(StringTable.get(89008)
                    + dataType);
        }
    }

    private boolean validateSumEqual(Question aQuestion, ItemSlots slots) {
        if (!slots.isEnabled()) {
            return false;
        }
        // BigDecimal keeps the equality test exact: 0.1 + 0.2 in double gives 0.30000000000000004,
        // which would not equal a bound of 0.3. compareTo, unlike equals, ignores scale, so a sum
        // of 5 matches a bound read as 5.0.
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = minCount; i <= maxCount; i++) {
            int tagFieldType = aQuestion.getTagFieldAt(i).getTagFieldType();
            if (tagFieldType == 4) {
                sum = sum.add(BigDecimal.valueOf(slots.getItem(i).getLongValue()));
            } else if (tagFieldType == 5) {
                sum = sum.add(BigDecimal.valueOf(slots.getItem(i).getDoubleValue()));
            }
        }
        if (sum.compareTo(BigDecimal.valueOf(lowerBound)) == 0) {
            return true;
        }
        slots.setEnabled(false);
        slots.setText(errorText);
        return false;
    }

    private boolean validateSumLess(Question aQuestion, ItemSlots slots) {
        if (!slots.isEnabled()) {
            return false;
        }
        // A double sum is used for the strict comparison. The bound itself fails, so with a bound
        // of 100 a sum of 100 is rejected and 99.5 passes.
        double sum = 0;
        for (int i = minCount; i <= maxCount; i++) {
            int tagFieldType = aQuestion.getTagFieldAt(i).getTagFieldType();
            if (tagFieldType == 4) {
                sum += (double) slots.getItem(i).getLongValue();
            } else if (tagFieldType == 5) {
                sum += slots.getItem(i).getDoubleValue();
            }
        }
        if (sum < lowerBound) {
            return true;
        }
        slots.setEnabled(false);
        slots.setText(errorText);
        return false;
    }

    private boolean validateSumGreater(Question aQuestion, ItemSlots slots) {
        if (!slots.isEnabled()) {
            return false;
        }
        // Mirror of validateSumLess. With a bound of 100, a sum of 100 fails and 100.5 passes.
        double sum = 0;
        for (int i = minCount; i <= maxCount; i++) {
            int tagFieldType = aQuestion.getTagFieldAt(i).getTagFieldType();
            if (tagFieldType == 4) {
                sum += (double) slots.getItem(i).getLongValue();
            } else if (tagFieldType == 5) {
                sum += slots.getItem(i).getDoubleValue();
            }
        }
        if (sum > lowerBound) {
            return true;
        }
        slots.setEnabled(false);
        slots.setText(errorText);
        return false;
    }
    
    /**
     * True for every SumValidator, regardless of dataType.
     */
    public boolean isIntextValidator() {
        return true;
    }
}
