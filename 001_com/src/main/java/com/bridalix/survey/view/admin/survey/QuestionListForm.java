/*
 * Struts form bean that carries request input (survey id, question and section numbers, text slot,
 * move direction) into QuestionListAction and carries display data (survey name, branching flag,
 * edit-by-question-lib-only flag, iterator beans) back out to the page. It holds only plain fields
 * with getters and setters and does no validation.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class QuestionListForm extends AdminActionForm {
	/**
	 * A 1-based question number, matching the numbers given to the iterator beans.
	 */
	private int questionNo;
	/**
	 * Set to true by execute only when the modify access is 12.
	 */
	private boolean isEditByQuestionLibOnly;

	private int    sectionNo;
	private String surveyName;

	private int    questionCount;

	private long   surveyId;
	private boolean hasBranchingConditions;

	// To hold a list of iterator beans.
	private ArrayList iteratorBeans;
	/**
	 * The move handlers call equals on this value, so it must be non-null when they run.
	 */
	private String moveDirection;

	/**
	 * Slot 0 is the text before a section's first question; the slot after its last question is
	 * end-start+2.
	 */
	private int textIndex;


	public QuestionListForm () {
		super ();
	}

	public int getTextIndex () {
		return textIndex;
	}

	public void setTextIndex (int textIndex) {
		this.textIndex = textIndex;
	}


	public ArrayList getIteratorBeans () {
		return iteratorBeans;
	}

	public void setIteratorBeans (ArrayList iteratorBeans) {
		this.iteratorBeans = iteratorBeans;
	}

	public boolean getIsEditByQuestionLibOnly () {
		return isEditByQuestionLibOnly;
	}

	public int getQuestionCount () {
		return questionCount;
	}

	public int getQuestionNo () {
		return questionNo;
	}

	public int getSectionNo () {
		return sectionNo;
	}

	public long getSurveyId () {
		return surveyId;
	}

	public void setIsEditByQuestionLibOnly (boolean isEditByQuestionLibOnly) {
		this.isEditByQuestionLibOnly = isEditByQuestionLibOnly;
	}

	public void setQuestionCount (int questionCount) {
		this.questionCount = questionCount;
	}

	public void setQuestionNo (int questionNo) {
		this.questionNo = questionNo;
	}

	public void setSectionNo (int sectionNo) {
		this.sectionNo = sectionNo;
	}

	public void setSurveyId (long surveyId) {
		this.surveyId = surveyId;
	}

	public boolean getHasBranchingConditions () {
		return hasBranchingConditions;
	}

	public void setHasBranchingConditions (boolean hasBranchingConditions) {
		this.hasBranchingConditions = hasBranchingConditions;
	}

	public String getSurveyName () {
		return surveyName;
	}

	public void setSurveyName (String surveyName) {
		this.surveyName = surveyName;
	}

	public String getMoveDirection () {
		return moveDirection;
	}

	public void setMoveDirection (String moveDirection) {
		this.moveDirection = moveDirection;
	}
}
