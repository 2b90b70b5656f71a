/*
 * Carries the display state of one entry in an admin list of survey questions and sections. That
 * state covers what kind of entry it is, the HTML to show, surrounding text with its indexes and
 * anchors, question and section numbers, and which edit links are enabled. It has no logic: each
 * accessor reads or writes exactly one field.
 */
package com.bridalix.survey.view.admin.surveyutil;

public class QuestionListIteratorBean {

  /**
   * These fields have no access modifier, so code in this package can read or write them directly
   * without the setters. Every boolean on this line defaults to false.
   */
  boolean isQuestion, isSection, hasPageBreakAfter, isNewTextBeforeLinkEnabled, isNewTextAfterLinkEnabled;

  /**
   * Indexes and numbers default to 0 and are not range-checked, so 0 cannot be told apart from a
   * value that was never set.
   */
  int textBeforeIndex, textAfterIndex;

  String textBefore, textAfter;

  String htmlToDisplay;

  /**
   * The three anchors are plain strings set independently of textBeforeIndex and textAfterIndex;
   * nothing here builds one from the other.
   */
  String anchor, textBeforeAnchor, textAfterAnchor;

  int questionNo, sectionNo;

  /**
   * These two, and the two link switches on the next line, start true unlike the other booleans. A
   * new bean therefore reports move, section-delete and new-section links as enabled until a
   * caller turns them off.
   */
  boolean isMoveUpEnabled = true, isMoveDownEnabled = true;

  boolean isSectionDeleteLinkEnabled = true, isNewSectionLinkEnabled = true, isIntro, isSurveyEnd, isSectionEnd;

  /**
   * Stored apart from questionNo; nothing in this bean computes or updates it.
   */
  int newLastQuestionNo;

  /**
   * Under JavaBeans naming, getIsSectionEnd exposes a property named "isSectionEnd", and the other
   * getIs accessors follow the same pattern.
   */
  public boolean getIsSectionEnd() { return isSectionEnd; }
  public void setIsSectionEnd(boolean isSectionEnd) { this.isSectionEnd = isSectionEnd; }

  public boolean getIsSurveyEnd() { return isSurveyEnd; }
  public void setIsSurveyEnd(boolean isSurveyEnd) { this.isSurveyEnd = isSurveyEnd; }

  public boolean getIsQuestion() { return isQuestion; }
  public boolean getIsSection() { return isSection; }

  public void setIsQuestion(boolean isQuestion) { this.isQuestion = isQuestion; }
  public void setIsSection(boolean isSection) { this.isSection = isSection; }

  public boolean getHasPageBreakAfter() { return hasPageBreakAfter; }
  public String getHtmlToDisplay() { return htmlToDisplay; }
  public boolean getIsMoveDownEnabled() { return isMoveDownEnabled; }
  public boolean getIsMoveUpEnabled() { return isMoveUpEnabled; }
  public String getTextAfter() { return textAfter; }

  public void setHasPageBreakAfter(boolean hasPageBreakAfter) { this.hasPageBreakAfter = hasPageBreakAfter; }
  public void setHtmlToDisplay(String htmlToDisplay) { this.htmlToDisplay = htmlToDisplay; }
  public void setIsMoveDownEnabled(boolean isMoveDownEnabled) { this.isMoveDownEnabled = isMoveDownEnabled; }
  public void setIsMoveUpEnabled(boolean isMoveUpEnabled) { this.isMoveUpEnabled = isMoveUpEnabled; }
  public void setTextAfter(String textAfter) { this.textAfter = textAfter; }

  public String getTextBefore() { return textBefore; }
  public void setTextBefore(String textBefore) { this.textBefore = textBefore; }

  public boolean getIsNewSectionLinkEnabled() { return isNewSectionLinkEnabled; }
  public boolean getIsSectionDeleteLinkEnabled() { return isSectionDeleteLinkEnabled; }

  public void setIsNewSectionLinkEnabled(boolean isNewSectionLinkEnabled) { this.isNewSectionLinkEnabled = isNewSectionLinkEnabled; }
  public void setIsSectionDeleteLinkEnabled(boolean isSectionDeleteLinkEnabled) { this.isSectionDeleteLinkEnabled = isSectionDeleteLinkEnabled; }

  public boolean getIsIntro() { return this.isIntro; }
  public void setIsIntro(boolean isIntro) { this.isIntro = isIntro; }

  public int getTextAfterIndex() { return this.textAfterIndex; }
  public void setTextAfterIndex(int textAfterIndex) { this.textAfterIndex = textAfterIndex; }

  public int getTextBeforeIndex() { return this.textBeforeIndex; }
  public void setTextBeforeIndex(int textBeforeIndex) { this.textBeforeIndex = textBeforeIndex; }

  public boolean getIsNewTextAfterLinkEnabled() { return this.isNewTextAfterLinkEnabled; }
  public boolean getIsNewTextBeforeLinkEnabled() { return this.isNewTextBeforeLinkEnabled; }
  public void setIsNewTextAfterLinkEnabled(boolean enabled) { this.isNewTextAfterLinkEnabled = enabled; }
  public void setIsNewTextBeforeLinkEnabled(boolean enabled) { this.isNewTextBeforeLinkEnabled = enabled; }

  public int getQuestionNo() { return this.questionNo; }
  public int getSectionNo() { return this.sectionNo; }
  public void setQuestionNo(int no) { this.questionNo = no; }
  public void setSectionNo(int no) { this.sectionNo = no; }

  public String getAnchor() { return this.anchor; }
  public String getTextAfterAnchor() { return this.textAfterAnchor; }
  public String getTextBeforeAnchor() { return this.textBeforeAnchor; }

  public void setAnchor(String anchor) { this.anchor = anchor; }
  public void setTextAfterAnchor(String anchor) { this.textAfterAnchor = anchor; }
  public void setTextBeforeAnchor(String anchor) { this.textBeforeAnchor = anchor; }

  public int getNewLastQuestionNo() { return this.newLastQuestionNo; }
  public void setNewLastQuestionNo(int newLastQuestionNo) { this.newLastQuestionNo = newLastQuestionNo; }
}
