/*
 * Admin event saying that one question of a survey changed, identified by survey id and question
 * number; both are plain fields set after construction and stay zero until set.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class QuestionUpdatedEvent extends AdminEvent {

  private int questionNo;
  private long surveyId;

  public QuestionUpdatedEvent(IEventListener eventListener) {
    super(eventListener);
  }

  public int getQuestionNo() {
    return this.questionNo;
  }

  public void setQuestionNo(int questionNo) {
    this.questionNo = questionNo;
  }

  public long getSurveyId() {
    return surveyId;
  }

  public void setSurveyId(long surveyId) {
    this.surveyId = surveyId;
  }

}
