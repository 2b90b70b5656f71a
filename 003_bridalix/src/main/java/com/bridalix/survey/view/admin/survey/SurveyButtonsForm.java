/*
 * Carries the button texts and image paths that SurveyButtonsAction reads from a survey in
 * populateButtonsForm and writes back in saveSurveyButtons. isPoll decides which fields
 * validateForm checks: polls need only a start label or image. Surveys also need next and finish
 * (a label or an image) and a cancel label.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

public class SurveyButtonsForm extends AdminActionForm {

	private long surveyId;
	private String surveyName;
	
	// survey and poll texts:
	private boolean isPoll;
	private String startButtonLabel;
	private String startButtonImage;
	
	private String nextButtonLabel;
	private String nextButtonImage;
	
	/**
	 * validateForm never checks the back label or image, so both may be empty and still be saved
	 * for a survey.
	 */
	private String backButtonLabel;
	private String backButtonImage;
	
	private String finishButtonLabel;
	private String finishButtonImage;
	
	/**
	 * Has no image pair; validateForm rejects an empty value only when isPoll is false.
	 */
	private String cancelButtonLabel;
	
	
	public String getFinishButtonLabel() {
		return finishButtonLabel;
	}
	public void setFinishButtonLabel(String finishButtonLabel) {
		this.finishButtonLabel = finishButtonLabel;
	}
	public String getBackButtonImage() {
		return backButtonImage;
	}
	public String getBackButtonLabel() {
		return backButtonLabel;
	}
	public String getCancelButtonLabel() {
		return cancelButtonLabel;
	}
	public String getNextButtonImage() {
		return nextButtonImage;
	}
	public String getNextButtonLabel() {
		return nextButtonLabel;
	}
	public String getStartButtonImage() {
		return startButtonImage;
	}
	public String getStartButtonLabel() {
		return startButtonLabel;
	}
	public long getSurveyId() {
		return surveyId;
	}
	public String getSurveyName() {
		return surveyName;
	}
	public void setBackButtonImage(String s) {
		backButtonImage = s;
	}
	public void setBackButtonLabel(String s) {
		backButtonLabel = s;
	}
	public void setCancelButtonLabel(String s) {
		cancelButtonLabel = s;
	}
	public void setNextButtonImage(String s) {
		nextButtonImage = s;
	}
	public void setNextButtonLabel(String s) {
		nextButtonLabel = s;
	}
	public void setStartButtonImage(String s) {
		startButtonImage = s;
	}
	public void setStartButtonLabel(String s) {
		startButtonLabel = s;
	}
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}
	/**
	 * validateForm branches on this form value, while saveSurveyButtons chooses what to write from
	 * survey.isPoll().
	 */
	public boolean getIsPoll() {
		return isPoll;
	}
	public void setIsPoll(boolean isPoll) {
		this.isPoll = isPoll;
	}
	public String getFinishButtonImage() {
		return finishButtonImage;
	}
	public void setFinishButtonImage(String s) {
		finishButtonImage = s;
	}
}
