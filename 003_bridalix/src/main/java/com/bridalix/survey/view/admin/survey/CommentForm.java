/*
 * Holds the state of an admin screen about survey and question comments as a plain bean extending
 * AdminActionForm: a survey id and name, one survey comment and one question comment with a
 * question number, two availability flags, a poll flag and three lists. It has no logic of its
 * own. Each getter returns exactly what the matching setter last stored, and fields never set stay
 * at 0, false or null.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public final class CommentForm extends AdminActionForm
{
  private long surveyId;
  private String surveyName;
  private String surveyComment;
  private String questionComment;
  private int questionNo;
  private boolean questionCommentsAvailable;
  private boolean surveyCommentsAvailable;
  /**
   * The three lists are raw ArrayLists, so nothing here fixes their element type. The setters keep
   * the caller's reference rather than a copy, so later changes to a list show through the
   * getters.
   */
  private ArrayList questionCommentsList;
  private ArrayList surveyComments;
  private ArrayList questionHtmlList;
  private boolean isPoll;

  public ArrayList getSurveyComments() {
    return surveyComments;
  }
    
  public void setSurveyComments(ArrayList surveyComments) {
    this.surveyComments = surveyComments;
  }

  public void setQuestionComment(String questionComment) {
    this.questionComment = questionComment;
  }

  public void setQuestionCommentsAvailable(boolean questionCommentsAvailable) {
    this.questionCommentsAvailable = questionCommentsAvailable;
  }

  public void setQuestionNo(int questionNo) {
    this.questionNo = questionNo;
  }

  public void setSurveyComment(String surveyComment) {
    this.surveyComment = surveyComment;
  }

  public void setSurveyCommentsAvailable(boolean surveyCommentsAvailable) {
    this.surveyCommentsAvailable = surveyCommentsAvailable;
  }

  public void setSurveyId(long surveyId) {
    this.surveyId = surveyId;
  }

  public void setSurveyName(String surveyName) {
    this.surveyName = surveyName;
  }

  public String getQuestionComment() {
    return questionComment;
  }

  /**
   * Boolean read methods use the get prefix, which JavaBeans introspection accepts, so pages see
   * this property as questionCommentsAvailable.
   */
  public boolean getQuestionCommentsAvailable() {
    return questionCommentsAvailable;
  }

  public int getQuestionNo() {
    return questionNo;
  }

  public String getSurveyComment() {
    return surveyComment;
  }

  public boolean getSurveyCommentsAvailable() {
    return surveyCommentsAvailable;
  }

  public long getSurveyId() {
    return surveyId;
  }

  public String getSurveyName() {
    return surveyName;
  }

  public ArrayList getQuestionCommentsList() {
    return questionCommentsList;
  }

  public void setQuestionCommentsList(ArrayList questionCommentsList) {
    this.questionCommentsList = questionCommentsList;
  }

  public ArrayList getQuestionHtmlList() {
    return questionHtmlList;
  }

  public void setQuestionHtmlList(ArrayList questionHtmlList) {
    this.questionHtmlList = questionHtmlList;
  }

  /**
   * With getIsPoll and setIsPoll, the bean property is named isPoll, not poll.
   */
  public boolean getIsPoll() {
    return isPoll;
  }

  public void setIsPoll(boolean isPoll) {
    this.isPoll = isPoll;
  }
}
