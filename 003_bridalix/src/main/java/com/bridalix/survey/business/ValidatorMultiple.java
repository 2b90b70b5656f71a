/*
 * Checks how many options are selected in a multiple-choice response, by validatorType: at least
 * one, at least longValue1, at most longValue1, or exactly longValue1. Selections are read from
 * the response's boolean option array, where each true entry counts once. When nextPressed is
 * true, the required and minimum rules pass at once, while the maximum and exact rules still run.
 * Any failure marks the response invalid and stores errorMessage on it.
 */
package com.bridalix.survey.business;

public class ValidatorMultiple extends Validator {


  public static final int TYPE_REQUIRED = 1;
  public static final int TYPE_MIN = 2;
  public static final int TYPE_MAX = 3;
  public static final int TYPE_EXACT = 4;


  public ValidatorMultiple(long surveyId, int fieldNumber, int validatorType) {
    super(surveyId, fieldNumber, validatorType);
  }


  public ValidatorMultiple(int fieldNumber, int validatorType) {
    super(fieldNumber, validatorType);
  }


  public ValidatorMultiple(Validator copyFrom) {
    super(copyFrom);
  }


  @Override
  public boolean validate(Question q, Response r, boolean nextPressed) throws ValidatorException {
    MultipleResponse mr = (MultipleResponse)r;

    switch (validatorType) {
      case TYPE_REQUIRED :
        if (nextPressed) return true;
        return validateRequired(mr);
      case TYPE_MIN :
        if (nextPressed) return true;
        return validateMin(mr);
      case TYPE_MAX :
        return validateMax(mr);
      case TYPE_EXACT :
        return validateExact(mr);
      default :
        throw new ValidatorException("ValidatorMultiple.validate(): Unknown validator type " + validatorType);
    }
  }


  /**
   * Returns true on the first selected option. An empty option array, or one with no true entries,
   * fails.
   */
  private boolean validateRequired(MultipleResponse mr) {
    if (!mr.isValid()) return false;
    boolean optionValues[] = mr.getOptionValues();
    for (int i = 0; i < optionValues.length; i++) {
      if (optionValues[i] == true) {
        return true;
      }
    }
    mr.setValid(false);
    mr.setErrorMessage(errorMessage);
    return false;
  }


  private boolean validateMin(MultipleResponse mr) {
    // Its return value is ignored, but it has a side effect: with nothing selected it marks the
    // response invalid, so the check below returns false without counting.
    validateRequired(mr);
    if (!mr.isValid()) return false;
    boolean optionValues[] = mr.getOptionValues();
    int count = 0;
    for (int i = 0; i < optionValues.length; i++) {
      if (optionValues[i] == true) {
        count++;
      }
    }
    // With longValue1 = 3, two selections fail and three or more pass.
    if (count < longValue1) {
      mr.setValid(false);
      mr.setErrorMessage(errorMessage);
      return false;
    }
    else {
      return true;
    }
  }


  private boolean validateMax(MultipleResponse mr) {
    if (!mr.isValid()) return false;
    boolean optionValues[] = mr.getOptionValues();
    int count = 0;
    for (int i = 0; i < optionValues.length; i++) {
      if (optionValues[i] == true) {
        count++;
      }
    }
    // Zero selections always pass here as long as longValue1 is not negative.
    if (count > longValue1) {
      mr.setValid(false);
      mr.setErrorMessage(errorMessage);
      return false;
    }
    else {
      return true;
    }
  }


  private boolean validateExact(MultipleResponse mr) {
    if (!mr.isValid()) return false;
    boolean optionValues[] = mr.getOptionValues();
    int count = 0;
    for (int i = 0; i < optionValues.length; i++) {
      if (optionValues[i] == true) {
        count++;
      }
    }
    // Unlike the matrix exact rules, zero selections fail unless longValue1 is 0.
    if (count != longValue1) {
      mr.setValid(false);
      mr.setErrorMessage(errorMessage);
      return false;
    }
    else {
      return true;
    }
  }


  @Override
  public boolean usesIntext() {
    return false;
  }


}
