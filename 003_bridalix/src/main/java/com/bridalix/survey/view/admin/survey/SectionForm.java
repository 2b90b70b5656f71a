package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * SectionForm is used by SectionAction.
 */
public class SectionForm extends AdminActionForm{
	
	/** Section specific properties */
	// Survey ID 
	private long surveyId;
	
	// Section number
	private int sectionNo;
	
	// First question of section
	private int fromQuestion;

	// Last question of section
	private int toQuestion;

	// Emit page break
	private boolean pageBreak;

	// Title of the section
	private String title;

	// Background color for the title
	private String titleBgColor;

	//  Character color for the title
	private String titleColor;

	//  Font family for the title
	private String titleFont;

	//  Font size for the title
	private int titleSize;

	// Check box if question order should be randomized for this section
	private boolean randomQuestionOrder;

	// Section text
	private ArrayList sectionTextList;
	
	// Locks functions that isn't available for poll
	private boolean isPoll;
	
	/**
	 * Property names follow the accessors: getIsPageBreak, getIsRandomQuestionOrder and getIsPoll
	 * expose the bean properties isPageBreak, isRandomQuestionOrder and isPoll, so page fields and
	 * request parameters must use those names.
	 */
	public int getFromQuestion() {
		return fromQuestion;
	}

	public boolean getIsPageBreak() {
		return pageBreak;
	}

	public boolean getIsRandomQuestionOrder() {
		return randomQuestionOrder;
	}

	/**
	 * Used as the section index for edits; for adds it holds the number the new section will get,
	 * as set by viewAddSection.
	 */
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

	public void setIsPageBreak(boolean pageBreak) {
		this.pageBreak = pageBreak;
	}

	public void setIsRandomQuestionOrder(boolean isRandomOrder) {
		this.randomQuestionOrder = isRandomOrder;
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

	/**
	 * Set by the section view handlers from survey.isPoll().
	 */
	public boolean getIsPoll() {
		return isPoll;
	}

	public void setIsPoll(boolean isPoll) {
		this.isPoll = isPoll;
	}

}
