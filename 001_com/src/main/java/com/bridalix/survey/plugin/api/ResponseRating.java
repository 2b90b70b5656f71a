package com.bridalix.survey.plugin.api;

import strings.StringTable;

import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyProxy;

/**
 * Preliminary API. Response to a rating question.
 */
public class ResponseRating extends Response {

  protected ResponseRating(long surveyId, long respondentId, int questionNo) {
    super(surveyId, respondentId, questionNo);
  }

  /**
   * Sets the rating. If the rating is less than -1 or greater than the number
   * of rows, throws an exception. If the rating is 0 and the question does not
   * have spell checker enabled, throws an exception.
   * @param state A value between -1 and the number of rows.
   * @throws IllegalArgumentException
   * @throws SurveySystemException
   */
  public void setValue(int state) throws IllegalArgumentException, SurveySystemException {
    QuestionRating def = null;
    try {
      SurveyProxy s = SurveyManager.getBusinessSurvey(surveyId);
      // The definition is cast to QuestionRating to read the N/A flag and the level count.
      // Failures are wrapped.
      def = (QuestionRating)s.getQuestionAt(questionNo);
    } catch (Throwable e) {
      throw new SurveySystemException(e);
    }

    // Zero is checked first and is allowed only when N/A is shown. Otherwise it is rejected
    // before the range test is reached.
    if (state == 0 && !def.getShowNA()) {
      throw new IllegalArgumentException(
          StringTable.getString(378007));

    } else if (state < -1
        || state > def.getRatingLevel())
      throw new IllegalArgumentException(StringTable.getString(378070)
          + def.getRatingLevel() + StringTable.getString(340613));

    // The state is written only after both checks pass, so a rejected value leaves the stored
    // rating unchanged.
    this.getRatingResponse().setRating(state);
  }

  /**
   * Returns rating state.
   * @return
   * @throws SurveySystemException
   */
  public int getValue() throws SurveySystemException {
    return getRatingResponse().getRating();
  }

  private RatingResponse ratingResponse = null;
  
  public void keepBusinessObject() throws SurveySystemException {
    ratingResponse = getRatingResponse();
    super.setResponseObject(ratingResponse);
  }

  public void releaseBusinessObject() {
    ratingResponse = null;
    super.releaseBusinessObject();
  }  
  //
  // Subroutines.
  //

  protected RatingResponse getRatingResponse() throws SurveySystemException {
    if (ratingResponse != null)
      return ratingResponse;
    else {
      try {
        SurveyProxy businessSurvey = SurveyManager.getBusinessSurvey(surveyId);
        return (RatingResponse)RespondentManager.getOrLoadRespondent(
            businessSurvey, respondentId, true).loadResponse(questionNo, businessSurvey);
      } catch (Throwable e) {
        throw new SurveySystemException(e);
      }
    }
  }

}
