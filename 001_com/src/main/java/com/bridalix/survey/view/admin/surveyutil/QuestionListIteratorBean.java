/*
 * Holds the display data for one entry of a survey listing. This covers the HTML to show, anchor
 * strings, the text before and after with their indexes, the question and section numbers, flags
 * for what kind of entry it is, and flags for which links to offer. It has no logic; each accessor
 * copies one field. The fields have package access, so other classes in the same package can also
 * read and write them directly, bypassing the accessors.
 */
package com.bridalix.survey.view.admin.surveyutil;

public class QuestionListIteratorBean {
	/**
	 * Strings are null until set. No escaping or checking is applied to htmlToDisplay here.
	 */
	String htmlToDisplay;
	String anchor;
	String textBefore;
	String textBeforeAnchor;
	String textAfter;
	String textAfterAnchor;
	/**
	 * The text indexes start at 0 and are not checked against any list.
	 */
	int textBeforeIndex;
	int textAfterIndex;

	boolean isNewTextBeforeLinkEnabled;
	boolean isNewTextAfterLinkEnabled;

	int questionNo;
	int sectionNo;

	boolean hasPageBreakAfter;

	/**
	 * Reads isSectionEnd, which is declared further down. Java lets methods use fields regardless
	 * of where they are declared.
	 */
	public boolean getIsSectionEnd() {
		return isSectionEnd;
	}

	public void setIsSectionEnd(boolean isSectionEnd) {
		this.isSectionEnd = isSectionEnd;
	}

	public boolean getIsSurveyEnd() {
		return isSurveyEnd;
	}

	public void setIsSurveyEnd(boolean isSurveyEnd) {
		this.isSurveyEnd = isSurveyEnd;
	}

	/**
	 * These four link flags start true, unlike the other booleans, which start false. An entry
	 * therefore offers these links unless a caller turns them off.
	 */
	boolean isMoveUpEnabled = true;
	boolean isMoveDownEnabled = true;
	boolean isSectionDeleteLinkEnabled = true;
	boolean isNewSectionLinkEnabled = true;

	/**
	 * The kind flags are independent booleans, so more than one can be true, or none.
	 */
	boolean isSection;
	boolean isQuestion;
	boolean isIntro;
	boolean isSurveyEnd;
	boolean isSectionEnd;
	/**
	 * newLastQuestionNo is 0 until set.
	 */
	int newLastQuestionNo;

	public boolean getIsQuestion() {
		return isQuestion;
	}

	public boolean getIsSection() {
		return isSection;
	}

	public void setIsQuestion(boolean isQuestion) {
		this.isQuestion = isQuestion;
	}

	public void setIsSection(boolean isSection) {
		this.isSection = isSection;
	}

	public boolean getHasPageBreakAfter() {
		return hasPageBreakAfter;
	}

	public String getHtmlToDisplay() {
		return htmlToDisplay;
	}

	public boolean getIsMoveDownEnabled() {
		return isMoveDownEnabled;
	}

	public boolean getIsMoveUpEnabled() {
		return isMoveUpEnabled;
	}

	public String getTextAfter() {
		return textAfter;
	}

	public void setHasPageBreakAfter(boolean hasPageBreakElem) {
		this.hasPageBreakAfter = hasPageBreakElem;
	}

	public void setHtmlToDisplay(String htmlToDisplay) {
		this.htmlToDisplay = htmlToDisplay;
	}

	public void setIsMoveDownEnabled(boolean isMoveDownEnabled) {
		this.isMoveDownEnabled = isMoveDownEnabled;
	}

	public void setIsMoveUpEnabled(boolean isMoveUpEnabled) {
		this.isMoveUpEnabled = isMoveUpEnabled;
	}

	public void setTextAfter(String resultTextAfterSection) {
		this.textAfter = resultTextAfterSection;
	}

	public String getTextBefore() {
		return textBefore;
	}

	public void setTextBefore(String resultTextBeforeQuestion) {
		this.textBefore = resultTextBeforeQuestion;
	}

	public boolean getIsNewSectionLinkEnabled() {
		return isNewSectionLinkEnabled;
	}

	public boolean getIsSectionDeleteLinkEnabled() {
		return isSectionDeleteLinkEnabled;
	}

	public void setIsNewSectionLinkEnabled(boolean isNewSectionLinkEnabled) {
		this.isNewSectionLinkEnabled = isNewSectionLinkEnabled;
	}

	public void setIsSectionDeleteLinkEnabled(boolean isSectionDeleteLinkEnabled) {
		this.isSectionDeleteLinkEnabled = isSectionDeleteLinkEnabled;
	}

	public boolean getIsIntro() {
		return isIntro;
	}

	public void setIsIntro(boolean isIntroText) {
		this.isIntro = isIntroText;
	}

	public int getTextAfterIndex() {
		return textAfterIndex;
	}

	public void setTextAfterIndex(int textAfterIndex) {
		this.textAfterIndex = textAfterIndex;
	}

	public int getTextBeforeIndex() {
		return textBeforeIndex;
	}

	public void setTextBeforeIndex(int textBeforeIndex) {
		this.textBeforeIndex = textBeforeIndex;
	}

	public boolean getIsNewTextAfterLinkEnabled() {
		return isNewTextAfterLinkEnabled;
	}

	public boolean getIsNewTextBeforeLinkEnabled() {
		return isNewTextBeforeLinkEnabled;
	}

	public void setIsNewTextAfterLinkEnabled(boolean newTextAfterLinkEnabled) {
		this.isNewTextAfterLinkEnabled = newTextAfterLinkEnabled;
	}

	public void setIsNewTextBeforeLinkEnabled(boolean newTextBeforeLinkEnabled) {
		this.isNewTextBeforeLinkEnabled = newTextBeforeLinkEnabled;
	}

	public int getQuestionNo() {
		return questionNo;
	}

	public int getSectionNo() {
		return sectionNo;
	}

	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}

	public void setSectionNo(int sectionNo) {
		this.sectionNo = sectionNo;
	}

	public String getAnchor() {
		return anchor;
	}

	public String getTextAfterAnchor() {
		return textAfterAnchor;
	}

	public String getTextBeforeAnchor() {
		return textBeforeAnchor;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}

	public void setTextAfterAnchor(String textAfterAnchor) {
		this.textAfterAnchor = textAfterAnchor;
	}

	public void setTextBeforeAnchor(String textBeforeAnchor) {
		this.textBeforeAnchor = textBeforeAnchor;
	}

	public int getNewLastQuestionNo() {
		return newLastQuestionNo;
	}

	public void setNewLastQuestionNo(int newLastQuestionNo) {
		this.newLastQuestionNo = newLastQuestionNo;
	}
}
