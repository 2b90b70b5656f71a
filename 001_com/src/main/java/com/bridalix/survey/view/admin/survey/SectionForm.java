/*
 * Carries the fields of the section add and edit screens between the request and SectionAction.
 * The survey id and section number locate the row, and the question range, title styling and flags
 * are the values copyFormToSection writes into a TableRow. viewEditSection fills the form from an
 * existing row, and viewAddSection fills it from computed defaults.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class SectionForm extends AdminActionForm {

	/**
	 * surveyId picks the survey through SurveyManager.getSurvey, and sectionNo picks the row
	 * within it through getDataAt.
	 */
	private long surveyId;
	private int sectionNo;
	/**
	 * On edit the range is only shown, because editSection never copies it back. On add it becomes
	 * the new row's range.
	 */
	private int fromQuestion;
	private int toQuestion;
	private boolean isPageBreak;
	/**
	 * Both view screens set isPoll from survey.isDirty(), and it is never written into a row.
	 */
	private boolean isPoll;
	private String title;
	private String titleBgColor;
	private String titleColor;
	private String titleFont;
	private int titleSize;
	private boolean isRandomQuestionOrder;
	private ArrayList sectionTextList;

	public SectionForm() {
	}

	public int getFromQuestion() {
		return fromQuestion;
	}

	public boolean getIsPageBreak() {
		return isPageBreak;
	}

	public boolean getIsRandomQuestionOrder() {
		return isRandomQuestionOrder;
	}

	public int getSectionNo() {
		return sectionNo;
	}

	public ArrayList getSectionTextList() {
		return sectionTextList;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public String getTitle() {
		return title;
	}

	public String getTitleBgColor() {
		return titleBgColor;
	}

	public String getTitleColor() {
		return titleColor;
	}

	public String getTitleFont() {
		return titleFont;
	}

	public int getTitleSize() {
		return titleSize;
	}

	public int getToQuestion() {
		return toQuestion;
	}

	public void setFromQuestion(int fromQuestion) {
		this.fromQuestion = fromQuestion;
	}

	public void setIsPageBreak(boolean isPageBreak) {
		this.isPageBreak = isPageBreak;
	}

	public void setIsRandomQuestionOrder(boolean isRandomQuestionOrder) {
		this.isRandomQuestionOrder = isRandomQuestionOrder;
	}

	public void setSectionNo(int sectionNo) {
		this.sectionNo = sectionNo;
	}

	public void setSectionTextList(ArrayList sectionTextList) {
		this.sectionTextList = sectionTextList;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleBgColor(String titleBgColor) {
		this.titleBgColor = titleBgColor;
	}

	public void setTitleColor(String titleColor) {
		this.titleColor = titleColor;
	}

	public void setTitleFont(String titleFont) {
		this.titleFont = titleFont;
	}

	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public void setToQuestion(int toQuestion) {
		this.toQuestion = toQuestion;
	}

	public boolean getIsPoll() {
		return isPoll;
	}

	public void setIsPoll(boolean poll) {
		isPoll = poll;
	}
}
