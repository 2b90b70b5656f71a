/*
 * Carries one section text through the add, edit and save screens. SectionTextAction reads the
 * survey id, section number and index to find the text, sets the text when showing a screen and
 * saves it back.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * Form for adding and editing a section text.
 */
public class SectionTextForm extends AdminActionForm {
	
	private long surveyId;
	private int sectionNo;
	/**
	 * Position in the section's text list; the save redirect gets an anchor only when both this
	 * and the section number exceed 1.
	 */
	private int index;
	/**
	 * Set to "" for a new text and loaded from the section when editing; sanitized before it is
	 * stored.
	 */
	private String text;
	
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
