package com.bridalix.survey.plugin.api;

import strings.StringTable;

import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.PipingValue;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey;

/**
 * Preliminary API. Response to a matrix question.
 */
public class ResponseMatrix extends Response {

  protected ResponseMatrix(long surveyId, long respondentId, int questionNo) {
    super(surveyId, respondentId, questionNo);
  }

  /**
   * Sets the value of a matrix cell. For column types 3 and 4 the value
   * is stored only if it matches the string table entry 71044, otherwise
   * the cell is cleared.
   * 
   * @param row
   * @param column
   * @param columnType Cell value type.
   * @param response Response to set.
   * @throws SurveySystemException
   * @throws IllegalArgumentException
   */
  public void setCellValue(int row, int column, int columnType, String response)
      throws SurveySystemException, IllegalArgumentException {
    QuestionMatrix m = getMatrixResponse();
    
    if (response == null)
      response = "";
  
    try {
      PipingValue piping;
  
      // Column types 3 and 4 keep a value only when it matches entry 71044 ignoring case, and
      // otherwise clear the cell. All other types store the text, with null stored as "".
      if (columnType == 3
          || columnType == 4) {
        if (response.equalsIgnoreCase(StringTable.getString(71044))) {
          piping = new PipingValue(response);
        } else
          piping = null;
      } else {
        piping = new PipingValue(response);
      }
      m.setCell(row, column, piping);
            
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (Throwable e) {
      throw new SurveySystemException(e);
    }
  }

  /**
   * Gets value from the matrix cell.
   * @param row
   * @param column
   * @param columnType Cell value type: 2 or 5 text, 3 or 4 string table entry,
   * 6 value as a long, 7 value as a double.
   * @return Return string value of the cell.
   * For empty cells, returns null, except for column types 3 and 4.
   * @throws SurveySystemException
   * @throws IllegalArgumentException
   */
  public String getCellValue(int row, int column, int columnType) throws SurveySystemException, IllegalArgumentException {
    QuestionMatrix m = getMatrixResponse();
  
    try {
      PipingValue piping = m.getCell(row, column);
      // Only types 3 and 4 short-circuit on an empty cell. For the other types piping may still be
      // null, so each case below checks it itself.
      if (piping == null && (columnType == 3
          || columnType == 4)) {
        return StringTable.getString(71398);
      }
      switch (columnType) {
        case 3 :
        case 4 :
          // A non-empty type 3 or 4 cell always returns entry 71044, whatever text it holds.
          return StringTable.getString(71044);
          
        case 2 :
        case 5 :
          return piping == null ? null : piping.getStringValue();
                    
        case 6 :
          {
          if (piping == null) return null;
          if (piping.isEnabled()) {
            String textValue = piping.getStringValue();
            long l = piping.getLongValue();
            // Long.MIN_VALUE means no number, so the entered text is returned. For example, 7
            // returns "7".
            if (l > Long.MIN_VALUE)
              return "" + l;
            else
              return textValue != null ? textValue : null;
          } else
            // Invalid value: return the entered text.
            return piping.getStringValue();
          }

        case 7 :
          {
          if (piping == null) return null;
          if (piping.isEnabled()) {
            String textValue = piping.getStringValue();
            double d = piping.getDoubleValue();
            // Double.MIN_VALUE is the smallest positive double, used as the no-number marker. It
            // falls back to the entered text.
            if (d != Double.MIN_VALUE)
              return "" + d;
            else
              return textValue != null ? textValue : null;
          } else
            // Invalid value: return the entered text.
            return piping.getStringValue();
          }

        default :
          // Unlike the in-text and essay getters, an unknown column type returns null instead of
          // throwing.
          return null;
      }    
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (Throwable e) {
      throw new SurveySystemException(e);
    }
  }

  /**
   * Returns error message.
   * @param row
   * @param column
   * @return
   * @throws SurveySystemException
   */
  public String getErrorMessage(int row, int column) throws SurveySystemException {
    QuestionMatrix m = getMatrixResponse();
    PipingValue v = m.getCell(row, column);
    // An empty cell has no error message and returns null.
    return v != null ? PipingString.toString(v.getPipingString()) : null;
  }

  
  /**
   * Returns true if the matrix cell value is correct (does not contain validation problems).
   */
  public boolean isValid(int row, int column) throws SurveySystemException {
    QuestionMatrix m = getMatrixResponse();
    PipingValue v = m.getCell(row, column);
    // An empty cell counts as valid.
    return v != null ? v.isEnabled() : true;
  }
  
  /**
   * Clears all cell values of the matrix question.
   * @throws SurveySystemException
   */
  public void clearCellValues() throws SurveySystemException {
    getMatrixResponse().clearAll();
  }

  /**
   * Removes the value of a matrix cell.
   * @param row
   * @param column
   * @throws SurveySystemException
   * @throws IllegalArgumentException
   */
  public void removeCellValue(int row, int column) throws SurveySystemException, IllegalArgumentException {
    getMatrixResponse().clearCell(row, column);
  }

  // Business object.
  //

  private QuestionMatrix matrixResponse = null;
  
  public void keepBusinessObject() throws SurveySystemException {
    // The cached matrix is also given to the superclass, so inherited methods such as isValid()
    // use the same object.
    matrixResponse = getMatrixResponse();
    super.setResponseObject(matrixResponse);
  }

  public void releaseBusinessObject() {
    matrixResponse = null;
    super.releaseBusinessObject();
  }

  // Subroutines.
  //

  protected QuestionMatrix getMatrixResponse() throws SurveySystemException {
    if (matrixResponse != null)
      return matrixResponse;
    else {
      try {
        Survey businessSurvey = SurveyManager.getBusinessSurvey(surveyId);
        // The cast assumes this question's slots are a QuestionMatrix. A failed cast is wrapped in
        // SurveySystemException.
        return (QuestionMatrix)RespondentManager.getRespondentSlots(
            businessSurvey, respondentId, true).getItemSlots(questionNo, businessSurvey);
      } catch (Throwable e) {
        throw new SurveySystemException(e);
      }
    }
  }

}
