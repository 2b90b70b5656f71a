/*
 * Adds cell-level access for a matrix question on top of the base response wrapper, addressing
 * values by row and column. The typed MatrixResponse is either kept in matrixResponse or loaded
 * and cast on each call. keepBusinessObject shares the kept object with the base class so that
 * inherited methods act on the same instance. Cell setters and getters convert between strings and
 * ResponseValue objects using numbered types, with separate codes for text, boolean, long and
 * double cells.
 */
package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.RespondentManager;

/**
 * Response to a matrix question.
 */
public class ResponseMatrix extends Response {

  /**
   * The kept business-layer matrix response.
   */
  private com.bridalix.survey.business.MatrixResponse matrixResponse = null;

  protected ResponseMatrix(long surveyId, long respondentId, int questionNo) {
    super(surveyId, respondentId, questionNo);
  }

  /**
   * Element types 3 and 4 are boolean cells, stored only when the value is "true".
   */
  public void setCellValue(int row, int column, int elementType, String cellValue) throws SurveySystemException {
    // Fetched outside the try, so a loading failure arrives already as a SurveySystemException.
    com.bridalix.survey.business.MatrixResponse response = getMatrixResponse();

    if (cellValue == null)
      cellValue = "";

    try {
      com.bridalix.survey.business.ResponseValue rv = null;

      switch (elementType)
      {
      // Boolean cells (3 and 4) store a value only for a case-insensitive "true"; "false" or an
      // empty string stores null, which has the same effect as removeCellValue.
      case 3:
      case 4:
        if (cellValue.equalsIgnoreCase("true"))
          rv = new com.bridalix.survey.business.ResponseValue(cellValue);
        break;
      default:
        rv = new com.bridalix.survey.business.ResponseValue(cellValue);
      }
      response.setValue(row, column, rv);
    }
    catch (IllegalArgumentException e) {
      throw e;
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * These cellType codes differ from the field types in Response: 2 and 5 are text, 3 and 4
   * boolean, 6 long and 7 double.
   */
  public String getCellValue(int row, int column, int cellType) throws SurveySystemException {
    com.bridalix.survey.business.MatrixResponse response = getMatrixResponse();
    com.bridalix.survey.business.ResponseValue value = null;

    try {
      value = response.getValue(row, column);

      if (value != null) {
        switch (cellType)
        {
        case 2:
        case 5:
          return value.getTextValue();

        case 3:
        case 4:
          return "" + true;

        case 6:
          if (value.getValid() == false)
            return value.getTextValue();
          else {
            String intext = value.getTextValue();
            long longValue = value.getLongValue();
            // Long.MIN_VALUE marks a missing number: a stored 7 gives "7", otherwise the raw text,
            // or null if there is none.
            if (longValue > Long.MIN_VALUE)
              return longValue + "";
            if (intext != null)
              return intext;
            return null;
          }

        case 7:
          if (value.getValid() == false)
            return value.getTextValue();
          else {
            String intext = value.getTextValue();
            double doubleValue = value.getDoubleValue();
            // Any double other than Double.MIN_VALUE is returned as text, for example 0.5 as
            // "0.5".
            if (doubleValue != Double.MIN_VALUE)
              return doubleValue + "";
            if (intext != null)
              return intext;
            return null;
          }

        // Unlike the base class getters, an unknown type returns null instead of throwing.
        default:
          return null;
        }
      }
      else {
        // An empty cell reads as "false" for boolean types and null for all others.
        switch (cellType) {
        case 3:
        case 4:
          return "" + false;
        }
      }

      return null;
    }
    catch (IllegalArgumentException e) {
      throw e;
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  public String getErrorMessage(int row, int column) throws SurveySystemException {
    com.bridalix.survey.business.MatrixResponse response = getMatrixResponse();
    com.bridalix.survey.business.ResponseValue value = null;

    // There is no try block here, so a failure from getValue is not wrapped.
    value = response.getValue(row, column);
    if (value != null)
      return PipingString.toString(value.getErrorText());
    else
      return null;
  }

  public boolean isValid(int row, int column) throws SurveySystemException {
    com.bridalix.survey.business.MatrixResponse response = getMatrixResponse();
    com.bridalix.survey.business.ResponseValue value = null;

    value = response.getValue(row, column);
    // An empty cell counts as valid.
    if (value != null)
      return value.getValid();
    else
      return true;
  }

  public void clearCellValues() throws SurveySystemException {
    getMatrixResponse().clearCellValues();
  }

  /**
   * <p>Forces Surveyor to keep and reuse the business-layer response object.
   * The object will then be available until {@link #releaseBusinessObject()} is
   * called.</p>
   *
   * @see #releaseBusinessObject()
   */
  @Override
  public void keepBusinessObject() throws SurveySystemException {
    // getMatrixResponse returns the kept object if there is one; otherwise it loads one with true
    // as the last argument, unlike the base keepBusinessObject, which passes false.
    this.matrixResponse = getMatrixResponse();
    // Also stored in the base class, so inherited methods such as getFreeText and isValid use this
    // same instance.
    super.setResponseObject(this.matrixResponse);
  }

  /**
   * <p>Allow Surveyor to release any business-layer response object kept with
   * {@link #keepBusinessObject()}.</p>
   *
   * <p>Please ensure that the cached object is persisted.</p>
   *
   * @see {@link #keepBusinessObject()}
   */
  @Override
  public void releaseBusinessObject() {
    // Both references are cleared; otherwise the base getResponseObject would keep returning the
    // old object.
    this.matrixResponse = null;
    super.releaseBusinessObject();
  }

  /**
   * <p>Remove a cell value from the response.</p>
   */
  public void removeCellValue(int row, int column) throws SurveySystemException {
    // Stores null at the cell, the same store setCellValue makes for a boolean cell given anything
    // but "true".
    getMatrixResponse().setValue(row, column, null);
  }

  /**
   * Returns the kept matrix response, or loads it.
   */
  protected com.bridalix.survey.business.MatrixResponse getMatrixResponse() throws SurveySystemException {
    if (this.matrixResponse != null)
      return this.matrixResponse;

    try {
      com.bridalix.survey.business.SurveyProxy survey = SurveyManager.getBusinessSurvey(surveyId);
      com.bridalix.survey.business.Respondent resp = RespondentManager.getOrLoadRespondent(survey, respondentId, true);

      // If the loaded response is not a MatrixResponse, the cast fails and the ClassCastException
      // is wrapped in a SurveySystemException.
      return (com.bridalix.survey.business.MatrixResponse)resp.loadResponse(questionNo, survey);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

}
