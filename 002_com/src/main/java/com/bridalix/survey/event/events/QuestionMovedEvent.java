/*
 * Admin event saying that a question of a survey moved. It holds the survey id and the question's
 * number before and after the move, each set by its setter after construction, with no check that
 * the two numbers differ.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class QuestionMovedEvent extends AdminEvent {

  private int newQuestionNo;
  private int oldQuestionNo;
  private long surveyId;

  public QuestionMovedEvent(IEventListener eventListener) {
    super(eventListener);
  }

  public int getOldQuestionNo() {
    return this.oldQuestionNo;
  }

  public void setOldQuestionNo(int oldQuestionNo) {
    this.oldQuestionNo = oldQuestionNo;
  }

  public int getNewQuestionNo() {
    return this.newQuestionNo;
  }

  public void setNewQuestionNo(int newQuestionNo) {
    this.newQuestionNo = newQuestionNo;
  }

  public long getSurveyId() {
    return surveyId;
  }

  public void setSurveyId(long surveyId) {
    this.surveyId = surveyId;
  }

}
