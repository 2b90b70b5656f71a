/*
 * Carries the survey id, section number, text index and text between the section-text screens and
 * SectionTextAction. SectionTextAction uses sectionNo and index to find the table cell that the
 * text is read from and written to.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 *  Form associated with adding & editing a section text.
 * 
 */

public class SectionTextForm extends AdminActionForm {

	private int sectionNo;
	private long surveyId;
	private String text;
	private int index;

	public SectionTextForm() {
	}

	public int getIndex() {
		return index;
	}

	public int getSectionNo() {
		return sectionNo;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public String getText() {
		return text;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setSectionNo(int sectionNo) {
		this.sectionNo = sectionNo;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	public void setText(String text) {
		this.text = text;
	}

}
