package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Form bean for the custom question numbers page. The action fills the bean list with one entry
 * per question, indexed from 1. It sets questionCount and questionCountInt together from one
 * number, so "12" and 12 agree when filled there.
 */
public class CustomQuestionNumbersForm extends AdminActionForm {

    private long surveyId;
    private String surveyName;
	private String questionCount;
	private int questionCountInt;
	private ArrayList customQuestionNumberBeans;

	public ArrayList getCustomQuestionNumberBeans() {
		return customQuestionNumberBeans;
	}

	public long getSurveyId() {
		return surveyId;
	}

    /**
	 * @return Returns the surveyName.
	 */
	public String getSurveyName() {
		return surveyName;
	}

    /**
	 * @param customQuestionNumbers The customQuestionNumberBeans to set.
	 */
	public void setCustomQuestionNumberBeans(ArrayList customQuestionNumbers) {
		this.customQuestionNumberBeans = customQuestionNumbers;
	}

	/**
	 * @param surveyId The surveyId to set.
	 */
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

    /**
	 * @param surveyName The surveyName to set.
	 */
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}

	/**
	 * @return Returns the questionCount.
	 */
	public String getQuestionCount() {
		return questionCount;
	}

	/**
	 * @param questionCount The questionCount to set.
	 */
	public void setQuestionCount(String questionCount) {
		this.questionCount = questionCount;
	}

	/**
	 * @return Returns the questionCountInt.
	 */
	public int getQuestionCountInt() {
		return questionCountInt;
	}
	/**
	 * @param questionCountInt The questionCountInt to set.
	 */
	public void setQuestionCountInt(int questionCountInt) {
		this.questionCountInt = questionCountInt;
	}
}
