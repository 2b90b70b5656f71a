package com.bridalix.survey.plugin.api;

import strings.StringTable;

import com.bridalix.survey.business.AnswerSet;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.PipingValue;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey;

/**
 * Preliminary API. Response to a multiple-choice question.
 */
public class ResponseMultiple extends Response {

  protected ResponseMultiple(long surveyId, long respondentId, int questionNo) {
    super(surveyId, respondentId, questionNo);
  }
  
  /**
   * Checks or unchecks one of the multiple-choice list options.
   * @param option Number of the option in the question.
   * @param value True/false to check/uncheck an option.
   * @throws SurveySystemException
   * @throws IllegalArgumentException
   */
  public void setOptionValue(int option, boolean value)
      throws SurveySystemException, IllegalArgumentException {
    getMultipleResponse().setFlag(option, value);
  }

  /**
   * For multiple choice questions with an "other" option &ndash; sets a
   * text field, associated with the last option.
   * @param value
   * @throws SurveySystemException
   * @throws IllegalArgumentException Is thrown if the last option
   * of the question does not have a text field.
   */
  public void setOtherValue(String value)
      throws SurveySystemException, IllegalArgumentException {
    OptionQuestion def = null;
    try {
      Survey s = SurveyManager.getBusinessSurvey(surveyId);
      // The question definition is only used to check whether the last option has a text field. A
      // failed lookup or cast is wrapped.
      def = (OptionQuestion)s.getQuestion(questionNo);
    } catch (Throwable e) {
      throw new SurveySystemException(e);
    }

    AnswerSet ansSet = getMultipleResponse();

    // The "other" option is taken to be the last answer slot. For example, with 5 slots the text
    // goes to index 4, and that option must have a field.
    int ansSetSize = ansSet.getSize();
    // The definition is checked before writing, so the text is only stored on an option that has a
    // field.
    if (!def.getOption(ansSetSize - 1).getHasField())
      throw new IllegalArgumentException(
          StringTable.getString(377946));
    // Unlike setIntextResponse, a null value is not replaced by "" before it is wrapped.
    ansSet.setAnswer(ansSetSize - 1, new PipingValue(value));
  }

  /**
   * Returns a value of the multiple-choice option button.
   * @param option Number of the option in the question.
   * @return
   * @throws SurveySystemException
   * @throws IllegalArgumentException
   */
  public boolean getOptionValue(int option)
      throws SurveySystemException, IllegalArgumentException {
    return getMultipleResponse().getFlag(option);
  }

  /**
   * Returns an array of flags for all options in a question.
   * @return
   * @throws SurveySystemException
   */
  public boolean[] getOptionValues() throws SurveySystemException {
    return getMultipleResponse().getFlags();
  }

  /**
   * Returns the text entered in the field of the last ("other") option,
   * if one exists.
   * @return
   * @throws SurveySystemException
   * @throws IllegalArgumentException
   */
  public String getOtherValue()
      throws SurveySystemException, IllegalArgumentException {
    AnswerSet a = getMultipleResponse();

    // Reads the last slot without checking the definition. Returns null when that slot holds
    // nothing.
    PipingValue v = a.getAnswer(a.getSize() - 1);
    return v != null ? v.getStringValue() : null;
  }

  /**
   * Clears all options.
   * @throws SurveySystemException
   */
  public void clearOptionValues() throws SurveySystemException {
    getMultipleResponse().clearAnswers();
  }

  // Business object.
  //

  private AnswerSet multipleResponse = null;
  
  public void keepBusinessObject() throws SurveySystemException {
    // The cached answer set is also given to the superclass, so inherited methods act on the same
    // object.
    multipleResponse = getMultipleResponse();
    super.setResponseObject(multipleResponse);
  }

  public void releaseBusinessObject() {
    multipleResponse = null;
    super.releaseBusinessObject();
  }

  // Subroutines.
  //

  protected AnswerSet getMultipleResponse() throws SurveySystemException {
    if (multipleResponse != null)
      return multipleResponse;
    else {
      try {
        Survey businessSurvey = SurveyManager.getBusinessSurvey(surveyId);
        // The cast assumes this question's slots are an AnswerSet. A failed cast is wrapped in
        // SurveySystemException.
        return (AnswerSet)RespondentManager.getRespondentSlots(
            businessSurvey, respondentId, true).getItemSlots(questionNo, businessSurvey);
      } catch (Throwable e) {
        throw new SurveySystemException(e);
      }
    }
  }

}
