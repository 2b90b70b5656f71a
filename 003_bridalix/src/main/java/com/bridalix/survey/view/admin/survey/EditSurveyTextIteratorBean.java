/*
 * Describes one entry of a survey-text listing as a plain bean. It holds an HTML fragment with an
 * anchor, the question and section numbers the entry belongs to, and boolean flags. The flags mark
 * a new or ending section, section text, section title or question HTML, a new question, and
 * whether the entry is up to date or empty. All fields are package-private and start at false, 0
 * or null, and each accessor only reads or writes its own field.
 */
package com.bridalix.survey.view.admin.survey;

/**
 * Represents an iterator over a survey's texts that are to be viewed / edited.
 */
public class EditSurveyTextIteratorBean
{
  /**
   * The flags are independent booleans; nothing in this class keeps them consistent, so any
   * combination can be stored, including none set.
   */
  boolean isNewSection;
  boolean isEndSection;
  boolean isEndSectionText;
  boolean isNewQuestion;
  boolean isSectionTextHtml;
  boolean isSectionTitleHtml;
  boolean isQuestionHtml;
  boolean isUpToDate;
  boolean isEmpty;
  String html;
  /**
   * questionNo and sectionNo stay at 0 until set, and the class attaches no range or meaning to
   * that value.
   */
  int questionNo;
  int sectionNo;
  String anchor;
  
  public String getAnchor() {
    return anchor;
  }

  public void setAnchor(String anchor) {
    this.anchor = anchor;
  }
  
  public String getHtml() {
    return html;
  }
  
  /**
   * The getIs prefix makes each flag's bean property name start with is, for example
   * isQuestionHtml.
   */
  public boolean getIsQuestionHtml() {
    return isQuestionHtml;
  }
  
  public boolean getIsNewSection() {
    return isNewSection;
  }
  
  public boolean getIsSectionTextHtml() {
    return isSectionTextHtml;
  }
  
  public boolean getIsUpToDate() {
    return isUpToDate;
  }

  public void setHtml(String html) {
    this.html = html;
  }
  
  public void setIsQuestionHtml(boolean isQuestionHtml) {
    this.isQuestionHtml = isQuestionHtml;
  }

  public void setIsNewSection(boolean isNewSection) {
    this.isNewSection = isNewSection;
  }
  
  public void setIsSectionTextHtml(boolean isSectionTextHtml) {
    this.isSectionTextHtml = isSectionTextHtml;
  }
  
  public void setIsUpToDate(boolean isUpToDate) {
    this.isUpToDate = isUpToDate;
  }
  
  public boolean getIsSectionTitleHtml() {
    return isSectionTitleHtml;
  }

  public void setIsSectionTitleHtml(boolean isSectionTitleHtml) {
    this.isSectionTitleHtml = isSectionTitleHtml;
  }
  
  public boolean getIsNewQuestion() {
    return isNewQuestion;
  }

  public void setIsNewQuestion(boolean isNewQuestion) {
    this.isNewQuestion = isNewQuestion;
  }

  public int getQuestionNo() {
    return questionNo;
  }

  public void setQuestionNo(int questionNo) {
    this.questionNo = questionNo;
  }

  public int getSectionNo() {
    return sectionNo;
  }

  public void setSectionNo(int sectionNo) {
    this.sectionNo = sectionNo;
  }
  
  public boolean getIsEndSection() {
    return isEndSection;
  }

  public void setIsEndSection(boolean isEndSection) {
    this.isEndSection = isEndSection;
  }
  
  public boolean getIsEndSectionText() {
    return isEndSectionText;
  }

  public void setIsEndSectionText(boolean isEndSectionText) {
    this.isEndSectionText = isEndSectionText;
  }

  public boolean getIsEmpty() {
    return isEmpty;
  }

  public void setIsEmpty(boolean isEmpty) {
    this.isEmpty = isEmpty;
  }
}
