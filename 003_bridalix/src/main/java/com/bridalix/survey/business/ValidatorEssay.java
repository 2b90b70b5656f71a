/*
 * Sums the answers in a contiguous range of a question's tag fields and checks the total against a
 * configured number. validate picks one of three comparisons from validatorType: equal, strictly
 * below or strictly above doubleValue1. Each check walks indices targetIndex1 to targetIndex2
 * inclusive and adds only fields whose answer type is 4 (read as a long) or 5 (read as a double).
 * On failure it marks the response invalid and stores errorMessage on it.
 */
package com.bridalix.survey.business;

public class ValidatorEssay extends Validator {


  public static final int TYPE_SUM_EQUAL = 1;
  public static final int TYPE_SUM_BELOW = 2;
  public static final int TYPE_SUM_ABOVE = 3;


  public ValidatorEssay(long surveyId, int fieldNumber, int validatorType) {
    super(surveyId, fieldNumber, validatorType);
  }


  public ValidatorEssay(int fieldNumber, int validatorType) {
    super(fieldNumber, validatorType);
  }


  public ValidatorEssay(Validator copyFrom) {
    super(copyFrom);
  }


  @Override
  public boolean validate(Question q, Response r, boolean nextPressed) throws ValidatorException {
    // An unrecognised validatorType throws rather than passing, so a misconfigured validator stops
    // validation.
    switch (validatorType) {
      case TYPE_SUM_EQUAL :
        return validateSumEqual(q, r);
      case TYPE_SUM_BELOW :
        return validateSumBelow(q, r);
      case TYPE_SUM_ABOVE :
        return validateSumAbove(q, r);
      default :
        throw new ValidatorException("ValidatorEssay.validate(): Unknown validator type " + validatorType);
    }
  }


  private boolean validateSumEqual(Question q, Response r) {
    // A response already marked invalid returns false untouched, so the first error message set on
    // it is kept.
    if (!r.isValid()) return false;
    double sum = 0;
    // Both bounds are inclusive: with targetIndex1 = 2 and targetIndex2 = 4, fields 2, 3 and 4 are
    // summed.
    for (int i = targetIndex1; i <= targetIndex2; i++) {
      int answerType = q.getTagFieldAt(i).getAnswerType();
      // Fields of any other answer type add nothing, so they count as zero.
      if (answerType == 4) {
        sum += (double) r.getAnswerAt(i).getLongValue();
      }
      else if (answerType == 5) {
        sum += r.getAnswerAt(i).getDoubleValue();
      }
    }
    // Compared within a small tolerance, so rounding leaves 0.1 + 0.2 matching 0.3.
    if (Math.abs(sum - doubleValue1) < 1e-9) return true;
    r.setValid(false);
    r.setErrorMessage(errorMessage);
    return false;
  }


  private boolean validateSumBelow(Question q, Response r) {
    if (!r.isValid()) return false;
    double sum = 0;
    for (int i = targetIndex1; i <= targetIndex2; i++) {
      int answerType = q.getTagFieldAt(i).getAnswerType();
      if (answerType == 4) {
        sum += (double) r.getAnswerAt(i).getLongValue();
      }
      else if (answerType == 5) {
        sum += r.getAnswerAt(i).getDoubleValue();
      }
    }
    // The limit itself fails: a sum of 100 against doubleValue1 = 100 is not below it.
    if (sum < doubleValue1) return true;
    r.setValid(false);
    r.setErrorMessage(errorMessage);
    return false;
  }


  private boolean validateSumAbove(Question q, Response r) {
    if (!r.isValid()) return false;
    double sum = 0;
    for (int i = targetIndex1; i <= targetIndex2; i++) {
      int answerType = q.getTagFieldAt(i).getAnswerType();
      if (answerType == 4) {
        sum += (double) r.getAnswerAt(i).getLongValue();
      }
      else if (answerType == 5) {
        sum += r.getAnswerAt(i).getDoubleValue();
      }
    }
    // As with the lower bound, a sum equal to doubleValue1 fails.
    if (sum > doubleValue1) return true;
    r.setValid(false);
    r.setErrorMessage(errorMessage);
    return false;
  }


  /**
   * Returns true, unlike the matrix and multiple validators in this package.
   */
  @Override
  public boolean usesIntext() {
    return true;
  }


}
