/*
 * Validates a matrix question's response against one of fifteen rules chosen by validatorType.
 * validate casts the question and response to their matrix types, then dispatches. The group, row
 * and column rules fetch a rectangular group through longTargetIndex and count the cells in it
 * that have a non-null answer. The cell-sum rules instead read a rectangle straight from
 * targetIndex1 to targetIndex4 and add up numeric cell answers. Every rule returns false at once
 * if the response is already invalid; on a new failure it marks the response invalid and stores
 * errorMessage.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

public class ValidatorMatrix extends Validator {


  public static final int TYPE_GROUP_ANSWERED = 1;
  public static final int TYPE_COLUMNS_EXACTLY_ONE_SKIPPABLE = 2;
  public static final int TYPE_COLUMNS_AT_MOST_ONE = 3;
  public static final int TYPE_GROUP_MIN = 4;
  public static final int TYPE_GROUP_MAX = 5;
  public static final int TYPE_GROUP_EXACT = 6;
  public static final int TYPE_ROWS_MIN = 7;
  public static final int TYPE_ROWS_MAX = 8;
  public static final int TYPE_ROWS_EXACT = 9;
  public static final int TYPE_COLUMNS_MIN = 10;
  public static final int TYPE_COLUMNS_MAX = 12;
  public static final int TYPE_COLUMNS_EXACT = 13;
  public static final int TYPE_CELL_SUM_EQUAL = 14;
  public static final int TYPE_CELL_SUM_BELOW = 15;
  public static final int TYPE_CELL_SUM_ABOVE = 16;


  protected static Logger log = Logger.getLogger("com.bridalix.survey.business.ValidatorMatrix");


  public ValidatorMatrix(long surveyId, int fieldNumber, int validatorType) {
    super(surveyId, fieldNumber, validatorType);
  }


  public ValidatorMatrix(int fieldNumber, int validatorType) {
    super(fieldNumber, validatorType);
  }


  public ValidatorMatrix(Validator copyFrom) {
    super(copyFrom);
  }


  /**
   * When nextPressed is true, the rules that demand a minimum amount of answers (answered, exactly
   * one per column, group, row and column minimums) pass at once. Maximum, exact, at-most-one and
   * sum rules always run. An unknown validatorType throws.
   */
  @Override
  public boolean validate(Question q, Response r, boolean nextPressed) throws ValidatorException {
    // These casts throw ClassCastException if this validator is attached to a question or response
    // that is not a matrix type.
    QuestionMatrix qm = (QuestionMatrix)q;
    MatrixResponse mr = (MatrixResponse)r;
    if (log.isDebugEnabled()) log.debug("ValidatorMatrix.validate(): TargetIndex1=" + getTargetIndex1() + ", TargetIndex2=" + getTargetIndex2() + ", targetType=" + targetType + ", validatorType=" + validatorType);

    switch (validatorType) {
      case TYPE_GROUP_ANSWERED :
        if (nextPressed) return true;
        return validateGroupAnswered(qm, mr);
      case TYPE_COLUMNS_EXACTLY_ONE_SKIPPABLE :
        if (nextPressed) return true;
        return validateColumnsSingle(qm, mr, true);
      case TYPE_COLUMNS_AT_MOST_ONE :
        return validateColumnsSingle(qm, mr, false);
      case TYPE_GROUP_MIN :
        if (nextPressed) return true;
        return validateGroupMin(qm, mr);
      case TYPE_GROUP_MAX :
        return validateGroupMax(qm, mr);
      case TYPE_GROUP_EXACT :
        return validateGroupExact(qm, mr);
      case TYPE_ROWS_MIN :
        if (nextPressed) return true;
        return validateRowsMin(qm, mr);
      case TYPE_ROWS_MAX :
        return validateRowsMax(qm, mr);
      case TYPE_ROWS_EXACT :
        return validateRowsExact(qm, mr);
      case TYPE_COLUMNS_MIN :
        if (nextPressed) return true;
        return validateColumnsMin(qm, mr);
      case TYPE_COLUMNS_MAX :
        return validateColumnsMax(qm, mr);
      case TYPE_COLUMNS_EXACT :
        return validateColumnsExact(qm, mr);
      case TYPE_CELL_SUM_EQUAL :
        return validateCellSumEqual(qm, mr);
      case TYPE_CELL_SUM_BELOW :
        return validateCellSumBelow(qm, mr);
      case TYPE_CELL_SUM_ABOVE :
        return validateCellSumAbove(qm, mr);
      default :
        throw new ValidatorException("ValidatorMatrix.validate(): Unknown validator type " + validatorType);
    }

  }


  /**
   * Passes as soon as any cell in the group has an answer. It fails only when every cell in the
   * group is empty.
   */
  private boolean validateGroupAnswered(QuestionMatrix qm, MatrixResponse mr) throws ValidatorException {
    if (!mr.isValid()) return false;
    // Resolves the group whose startx..endx and starty..endy bounds are searched. All bounds are
    // inclusive.
    QuestionMatrixGroup g = qm.getGroup(longTargetIndex);
    // Group type 5 can not be validated:
    int type = g.getGroupType();
    if (type == 5) {
      throw new ValidatorException("ValidatorMatrix.validateGroupRequired(): Group type can not be validated: " + type);
    }
    else {
      for (int x = g.getStartx(); x <= g.getEndx(); x++) {
        for (int y = g.getStarty(); y <= g.getEndy(); y++) {
          ResponseValue a = mr.getCellAnswer(x, y);
          if (a != null) return true;
        }
      }
      mr.setValid(false);
      mr.setErrorMessage(errorMessage);
      return false;
    }
  }


  /**
   * Counts answers down each column x of the group, across all rows y. When allowNone is true,
   * each column must hold exactly one answer. When it is false, a column with zero or one answer
   * passes. Either way, the first column with two or more answers fails.
   */
  private boolean validateColumnsSingle(QuestionMatrix qm, MatrixResponse mr, boolean allowNone) throws ValidatorException {
    if (!mr.isValid()) return false;
    QuestionMatrixGroup g = qm.getGroup(longTargetIndex);
    // Group type 5 can not be validated:
    int type = g.getGroupType();
    if (type == 5) {
      throw new ValidatorException("ValidatorMatrix.validateGroupRequired(): Group type can not be validated: " + type);
    }
    else {
      for (int x = g.getStartx(); x <= g.getEndx(); x++) {
        int count = 0;
        for (int y = g.getStarty(); y <= g.getEndy(); y++) {
          ResponseValue a = mr.getCellAnswer(x, y);
          if (a != null) count++;

        }
        if (allowNone) {
          if (count != 1) {
            mr.setValid(false);
            mr.setErrorMessage(errorMessage);
            return false;
          }
        }
        else {
          // With allowNone false, a column of 0 answers passes and a column of 3 fails.
          if (count > 0 && count !=  1) {
            mr.setValid(false);
            mr.setErrorMessage(errorMessage);
            return false;
          }
        }
      }
      return true;
    }
  }


  /**
   * Counts all answered cells in the group, then for group types 1 and 2 turns that count into a
   * per-row or per-column figure before comparing it with longValue1.
   */
  private boolean validateGroupMin(QuestionMatrix qm, MatrixResponse mr) throws ValidatorException {
    if (!mr.isValid()) return false;
    QuestionMatrixGroup g = qm.getGroup(longTargetIndex);
    int type = g.getGroupType();
    int count = 0;
    // The counting runs before the type check below, so a type 5 group throws only after this
    // loop.
    for (int x = g.getStartx(); x <= g.getEndx(); x++) {
      for (int y = g.getStarty(); y <= g.getEndy(); y++) {
        ResponseValue a = mr.getCellAnswer(x, y);
        if (a != null) count++;
      }
    }
    // Type 1 divides by the number of rows, type 2 by the number of columns
    if (type == 1) {
      // Integer division truncates: 7 answers over 3 rows gives 2, so longValue1 = 3 fails. Group
      // types other than 1, 2 and 5 compare the raw cell count.
      count = count / (g.getEndy() - g.getStarty() + 1 );
    }
    else if (type == 2) {
      count = count / (g.getEndx() - g.getStartx() + 1 );
    }
    else if (type == 5) {
      throw new ValidatorException("ValidatorMatrix.validateGroupRequired(): Group type can not be validated: " + type);
    }

    if (count < longValue1) {
      mr.setValid(false);
      mr.setErrorMessage(errorMessage);
      // Only this rule records the failing cell range on the response. It covers the whole group
      // rectangle.
      mr.addErrorRange(new MatrixCellRange(g.getStartx(), g.getStarty(), g.getEndx(), g.getEndy()));
      return false;
    }
    return true;
  }


  /**
   * Fails when more cells in the group are answered than longValue1 allows. The total is taken
   * over the whole group, with no per-row or per-column division.
   */
  private boolean validateGroupMax(QuestionMatrix qm, MatrixResponse mr) throws ValidatorException {
    if (!mr.isValid()) return false;
    QuestionMatrixGroup g = qm.getGroup(longTargetIndex);
    // Group type 5 can not be validated:
    int type = g.getGroupType();
    int count = 0;
    if (type == 5) {
      throw new ValidatorException("ValidatorMatrix.validateGroupRequired(): Group type can not be validated: " + type);
    }
    else {
      for (int x = g.getStartx(); x <= g.getEndx(); x++) {
        for (int y = g.getStarty(); y <= g.getEndy(); y++) {
          ResponseValue a = mr.getCellAnswer(x, y);
          if (a != null) count++;

        }
      }
      if (count > longValue1) {
        mr.setValid(false);
        mr.setErrorMessage(errorMessage);
        return false;
      }
      return true;
    }
  }


  /**
   * Requires the total number of answered cells in the group to equal longValue1, but lets a group
   * with no answers pass.
   */
  private boolean validateGroupExact(QuestionMatrix qm, MatrixResponse mr) throws ValidatorException {
    if (!mr.isValid()) return false;
    QuestionMatrixGroup g = qm.getGroup(longTargetIndex);
    // Group type 5 can not be validated:
    int type = g.getGroupType();
    int count = 0;
    if (type == 5) {
      throw new ValidatorException("ValidatorMatrix.validateGroupRequired(): Group type can not be validated: " + type);
    }
    else {
      for (int x = g.getStartx(); x <= g.getEndx(); x++) {
        for (int y = g.getStarty(); y <= g.getEndy(); y++) {
          ResponseValue a = mr.getCellAnswer(x, y);
          if (a != null) count++;
        }
      }
      // With longValue1 = 2, counts of 0 and 2 pass and counts of 1 or 3 fail.
      if (count > 0 && count !=  longValue1) {
        mr.setValid(false);
        mr.setErrorMessage(errorMessage);
        return false;
      }
      return true;
    }
  }


  /**
   * Checks each row y separately, counting answered cells across columns x. The first row with
   * fewer than longValue1 answers fails the whole check.
   */
  private boolean validateRowsMin(QuestionMatrix qm, MatrixResponse mr) throws ValidatorException {
    if (!mr.isValid()) return false;
    QuestionMatrixGroup g = qm.getGroup(longTargetIndex);
    // Group type 5 can not be validated:
    int type = g.getGroupType();
    if (type == 5) {
      throw new ValidatorException("ValidatorMatrix.validateGroupRequired(): Group type can not be validated: " + type);
    }
    else {
      for (int y = g.getStarty(); y <= g.getEndy(); y++) {
        int count = 0;
        for (int x = g.getStartx(); x <= g.getEndx(); x++) {
          ResponseValue a = mr.getCellAnswer(x, y);
          if (a != null) count++;
        }
        // An empty row counts 0, so it fails whenever longValue1 is at least 1.
        if (count < longValue1) {
          mr.setValid(false);
          mr.setErrorMessage(errorMessage);
          return false;
        }
      }
      return true;
    }
  }


  /**
   * Checks each row y separately and fails on the first row whose answer count exceeds longValue1.
   */
  private boolean validateRowsMax(QuestionMatrix qm, MatrixResponse mr) throws ValidatorException {
    if (!mr.isValid()) return false;
    QuestionMatrixGroup g = qm.getGroup(longTargetIndex);
    // Group type 5 can not be validated:
    int type = g.getGroupType();
    if (type == 5) {
      throw new ValidatorException("ValidatorMatrix.validateGroupRequired(): Group type can not be validated: " + type);
    }
    else {
      for (int y = g.getStarty(); y <= g.getEndy(); y++) {
        int count = 0;
        for (int x = g.getStartx(); x <= g.getEndx(); x++) {
          ResponseValue a = mr.getCellAnswer(x, y);
          if (a != null) count++;
        }
        if (count > 0 && count > longValue1) {
          mr.setValid(false);
          mr.setErrorMessage(errorMessage);
          return false;
        }
      }
      return true;
    }
  }


  /**
   * Checks each row y separately. A row passes if it is empty or holds exactly longValue1 answers.
   */
  private boolean validateRowsExact(QuestionMatrix qm, MatrixResponse mr) throws ValidatorException {
    if (!mr.isValid()) return false;
    QuestionMatrixGroup g = qm.getGroup(longTargetIndex);
    // Group type 5 can not be validated:
    int type = g.getGroupType();
    if (type == 5) {
      throw new ValidatorException("ValidatorMatrix.validateGroupRequired(): Group type can not be validated: " + type);
    }
    else {
      for (int y = g.getStarty(); y <= g.getEndy(); y++) {
        int count = 0;
        for (int x = g.getStartx(); x <= g.getEndx(); x++) {
          ResponseValue a = mr.getCellAnswer(x, y);
          if (a != null) count++;
        }
        // With longValue1 = 1, a row with 2 answers fails, while an empty row passes.
        if (count > 0 && count != longValue1) {
          mr.setValid(false);
          mr.setErrorMessage(errorMessage);
          return false;
        }
      }
      return true;
    }
  }


  /**
   * Same as the row minimum but per column x, counting answers down rows y. The first short column
   * fails.
   */
  private boolean validateColumnsMin(QuestionMatrix qm, MatrixResponse mr) throws ValidatorException {
    if (!mr.isValid()) return false;
    QuestionMatrixGroup g = qm.getGroup(longTargetIndex);
    // Group type 5 can not be validated:
    int type = g.getGroupType();
    if (type == 5) {
      throw new ValidatorException("ValidatorMatrix.validateGroupRequired(): Group type can not be validated: " + type);
    }
    else {
      for (int x = g.getStartx(); x <= g.getEndx(); x++) {
        int count = 0;
        for (int y = g.getStarty(); y <= g.getEndy(); y++) {
          ResponseValue a = mr.getCellAnswer(x, y);
          if (a != null) count++;
        }
        if (count < longValue1) {
          mr.setValid(false);
          mr.setErrorMessage(errorMessage);
          return false;
        }
      }
      return true;
    }
  }


  /**
   * Per-column counterpart of the row maximum: the first column holding more than longValue1
   * answers fails.
   */
  private boolean validateColumnsMax(QuestionMatrix qm, MatrixResponse mr) throws ValidatorException {
    if (!mr.isValid()) return false;
    QuestionMatrixGroup g = qm.getGroup(longTargetIndex);
    // Group type 5 can not be validated:
    int type = g.getGroupType();
    if (type == 5) {
      throw new ValidatorException("ValidatorMatrix.validateGroupRequired(): Group type can not be validated: " + type);
    }
    else {
      for (int x = g.getStartx(); x <= g.getEndx(); x++) {
        int count = 0;
        for (int y = g.getStarty(); y <= g.getEndy(); y++) {
          ResponseValue a = mr.getCellAnswer(x, y);
          if (a != null) count++;
        }
        if (count > 0 && count > longValue1) {
          mr.setValid(false);
          mr.setErrorMessage(errorMessage);
          return false;
        }
      }
      return true;
    }
  }


  /**
   * Per-column counterpart of the row exact rule. Empty columns pass, and any other count must
   * equal longValue1.
   */
  private boolean validateColumnsExact(QuestionMatrix qm, MatrixResponse mr) throws ValidatorException {
    if (!mr.isValid()) return false;
    QuestionMatrixGroup g = qm.getGroup(longTargetIndex);
    // Group type 5 can not be validated:
    int type = g.getGroupType();
    if (type == 5) {
      throw new ValidatorException("ValidatorMatrix.validateGroupRequired(): Group type can not be validated: " + type);
    }
    else {
      for (int x = g.getStartx(); x <= g.getEndx(); x++) {
        int count = 0;
        for (int y = g.getStarty(); y <= g.getEndy(); y++) {
          ResponseValue a = mr.getCellAnswer(x, y);
          if (a != null) count++;
        }
        if (count > 0 && count != longValue1) {
          mr.setValid(false);
          mr.setErrorMessage(errorMessage);
          return false;
        }
      }
      return true;
    }
  }


  /**
   * Adds numeric cell answers over the rectangle from (targetIndex1, targetIndex2) to
   * (targetIndex3, targetIndex4) inclusive. The total must match doubleValue1 with an exact
   * comparison, with no tolerance.
   */
  private boolean validateCellSumEqual(QuestionMatrix qm, MatrixResponse mr) {
    if (!mr.isValid()) return false;
    double sum = 0;
    // Here x runs from targetIndex1 to targetIndex3 and y from targetIndex2 to targetIndex4. A
    // reversed pair, such as targetIndex1 greater than targetIndex3, leaves the sum at 0.
    for (int x = targetIndex1; x <= targetIndex3; x++) {
      for (int y = targetIndex2; y <= targetIndex4; y++) {
        QuestionMatrixCell q = qm.getCell(x, y);
        if (q != null) {
          int type = q.getType();
          // numeric cell types
          if (type == 6 || type == 7) {
            // Unanswered cells add nothing, and so do missing cells or non-numeric cells.
            if (mr.getCellAnswer(x, y) == null) continue;
            long longAnswer = mr.getCellAnswer(x, y).getLongValue();
            double doubleAnswer = mr.getCellAnswer(x, y).getDoubleValue();
            // The long value wins whenever it is above Long.MIN_VALUE. The double is used only
            // when the long equals Long.MIN_VALUE and the double differs from Double.MIN_VALUE.
            if (longAnswer > Long.MIN_VALUE || doubleAnswer != Double.MIN_VALUE) {
              if (longAnswer > Long.MIN_VALUE) {
                sum += longAnswer;
              }
              else if (doubleAnswer != Double.MIN_VALUE) {
                sum += doubleAnswer;
              }
            }
          }
        }
      }
    }
    if (sum != doubleValue1) {
      mr.setValid(false);
      mr.setErrorMessage(errorMessage);
      return false;
    }
    return true;
  }


  /**
   * Sums the same rectangle and the same numeric cells as the equal rule, then requires the total
   * to be strictly below doubleValue1.
   */
  private boolean validateCellSumBelow(QuestionMatrix qm, MatrixResponse mr) {
    if (!mr.isValid()) return false;
    double sum = 0;
    for (int x = targetIndex1; x <= targetIndex3; x++) {
      for (int y = targetIndex2; y <= targetIndex4; y++) {
        QuestionMatrixCell q = qm.getCell(x, y);
        if (q != null) {
          int type = q.getType();
          // numeric cell types
          if (type == 6 || type == 7) {
            if (mr.getCellAnswer(x, y) == null) continue;
            long longAnswer = mr.getCellAnswer(x, y).getLongValue();
            double doubleAnswer = mr.getCellAnswer(x, y).getDoubleValue();
            if (longAnswer > Long.MIN_VALUE || doubleAnswer != Double.MIN_VALUE) {
              if (longAnswer > Long.MIN_VALUE) {
                sum += longAnswer;
              }
              else if (doubleAnswer != Double.MIN_VALUE) {
                sum += doubleAnswer;
              }
            }
          }
        }
      }
    }
    // A sum equal to the limit fails: 50 against doubleValue1 = 50 is rejected.
    if (sum >= doubleValue1) {
      mr.setValid(false);
      mr.setErrorMessage(errorMessage);
      return false;
    }
    return true;
  }


  /**
   * Sums the same rectangle as the other cell-sum rules and requires the total to be strictly
   * above doubleValue1.
   */
  private boolean validateCellSumAbove(QuestionMatrix qm, MatrixResponse mr) {
    if (!mr.isValid()) return false;
    double sum = 0;
    for (int x = targetIndex1; x <= targetIndex3; x++) {
      for (int y = targetIndex2; y <= targetIndex4; y++) {
        QuestionMatrixCell q = qm.getCell(x, y);
        if (q != null) {
          int type = q.getType();
          // numeric cell types
          if (type == 6 || type == 7) {
            if (mr.getCellAnswer(x, y) == null) continue;
            long longAnswer = mr.getCellAnswer(x, y).getLongValue();
            double doubleAnswer = mr.getCellAnswer(x, y).getDoubleValue();
            // The same long-before-double choice as the other sum rules, written without their
            // outer guard. The values that get added are the same.
            if (longAnswer > Long.MIN_VALUE) {
              sum += longAnswer;
            }
            else if (doubleAnswer != Double.MIN_VALUE) {
              sum += doubleAnswer;
            }
          }
        }
      }
    }
    // A sum equal to the limit fails here too.
    if (sum <= doubleValue1) {
      mr.setValid(false);
      mr.setErrorMessage(errorMessage);
      return false;
    }
    return true;
  }


  @Override
  public boolean usesIntext() {
    return false;
  }


}
