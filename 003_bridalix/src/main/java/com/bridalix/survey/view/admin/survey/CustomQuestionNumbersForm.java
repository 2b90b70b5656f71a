/*
 * Carries the data of the custom question numbering screen. CustomQuestionNumbersAction reads its
 * survey id first to check access and load the survey. The survey name, the per-question field
 * beans and the question count are filled in by populateQuestionBeans.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class CustomQuestionNumbersForm extends AdminActionForm
{
  private long surveyId;
  private String surveyName;
  /**
   * questionCount and questionCountInt hold the same count, as text and as int.
   * populateQuestionBeans sets them together, and nothing here keeps them in step otherwise.
   */
  private String questionCount;
  private int questionCountInt;
  private ArrayList customQuestionNumberBeans;

  public ArrayList getCustomQuestionNumberBeans() {
    return customQuestionNumberBeans;
  }

  public long getSurveyId() {
    return surveyId;
  }

  public String getSurveyName() {
    return surveyName;
  }

  public void setCustomQuestionNumberBeans(ArrayList customQuestionNumberBeans) {
    this.customQuestionNumberBeans = customQuestionNumberBeans;
  }

  public void setSurveyId(long surveyId) {
    this.surveyId = surveyId;
  }

  public void setSurveyName(String surveyName) {
    this.surveyName = surveyName;
  }
  
  public String getQuestionCount()
  {
    return questionCount;
  }

  public void setQuestionCount(String questionCount)
  {
    this.questionCount = questionCount;
  }
  
  public int getQuestionCountInt()
  {
    return questionCountInt;
  }

  public void setQuestionCountInt(int questionCountInt)
  {
    this.questionCountInt = questionCountInt;
  }
}
