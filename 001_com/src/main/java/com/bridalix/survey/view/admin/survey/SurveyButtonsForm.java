package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * This form bean manages user interactions with the Survey Buttons screen
 * of the Survey Designer GUI.
 *
 * @see AdminActionForm
 * 
 */
public class SurveyButtonsForm extends AdminActionForm {

	/**
	 * Stays 0 until set. The action reads it on every request to check access and load the survey.
	 */
	private long   surveyId;
	private String surveyName;
	/**
	 * getIsPoll/setIsPoll make the bean property name isPoll. It is filled from survey.isDirty()
	 * when the screen loads, and validateForm reads it to decide whether the next, finish and
	 * cancel buttons are required.
	 */
	private boolean isPoll;
	/** The value entered in the Start Button Label field. */
	private String startButtonLabel;
	/** The value entered in the Start Button Image field. */
	private String startButtonImage;
	/** The value entered in the Next Button Label field. */
	private String nextButtonLabel;
	/** The value entered in the Next Button Image field. */
	private String nextButtonImage;
	/** The value entered in the Cancel Button Label field. */
	private String cancelButtonLabel;
	/** The value entered in the Back Button Label field. */
	private String backButtonLabel;
	/** The value entered in the Back Button Image field. */
	private String backButtonImage;
	/** The value entered in the Finish Button Label field. */
	private String finishButtonLabel;
	/** The value entered in the Finish Button Image field. */
	private String finishButtonImage;
	
	

	/**
	 * Each button except cancel has a label and an image field, and validation accepts either one.
	 * Cancel has only a label. The values are stored as entered, and nothing here trims them or
	 * checks for null.
	 */
	public String getFinishButtonLabel() {
		return this.finishButtonLabel;
	}
	/** @param finishButtonLabel finishButtonLabel */
	public void setFinishButtonLabel(String finishButtonLabel) {
		this.finishButtonLabel = finishButtonLabel;
	}
	/** @return backButtonImage */
	public String getBackButtonImage() {
		return this.backButtonImage;
	}
	/** @return backButtonLabel */
	public String getBackButtonLabel() {
		return this.backButtonLabel;
	}
	/** @return cancelButtonLabel */
	public String getCancelButtonLabel() {
		return this.cancelButtonLabel;
	}
	/** @return nextButtonImage */
	public String getNextButtonImage() {
		return this.nextButtonImage;
	}
	/** @return nextButtonLabel */
	public String getNextButtonLabel() {
		return this.nextButtonLabel;
	}
	/** @return startButtonImage */
	public String getStartButtonImage() {
		return this.startButtonImage;
	}
	/** @return startButtonLabel */
	public String getStartButtonLabel() {
		return this.startButtonLabel;
	}
	/** @return surveyId */
	public long getSurveyId() {
		return this.surveyId;
	}
	/** @return surveyName */
	public String getSurveyName() {
		return this.surveyName;
	}
	/** @param backButtonImage backButtonImage */
	public void setBackButtonImage(String backButtonImage) {
		this.backButtonImage = backButtonImage;
	}
	/** @param backButtonLabel backButtonLabel */
	public void setBackButtonLabel(String backButtonLabel) {
		this.backButtonLabel = backButtonLabel;
	}
	/** @param cancelButtonLabel cancelButtonLabel */
	public void setCancelButtonLabel(String cancelButtonLabel) {
		this.cancelButtonLabel = cancelButtonLabel;
	}
	/** @param nextButtonImage nextButtonImage */
	public void setNextButtonImage(String nextButtonImage) {
		this.nextButtonImage = nextButtonImage;
	}
	/** @param nextButtonLabel nextButtonLabel */
	public void setNextButtonLabel(String nextButtonLabel) {
		this.nextButtonLabel = nextButtonLabel;
	}
	/** @param startButtonImage startButtonImage */
	public void setStartButtonImage(String startButtonImage) {
		this.startButtonImage = startButtonImage;
	}
	/** @param startButtonLabel startButtonLabel */
	public void setStartButtonLabel(String startButtonLabel) {
		this.startButtonLabel = startButtonLabel;
	}
	/** @param surveyId surveyId */
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
	/** @param surveyName surveyName */
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}
	/** @return isPoll */
	public boolean getIsPoll() {
		return this.isPoll;
	}
	/** @param isPoll isPoll */
	public void setIsPoll(boolean isPoll) {
		this.isPoll = isPoll;
	}
	/** @return finishButtonImage */
	public String getFinishButtonImage() {
		return this.finishButtonImage;
	}
	/** @param finishButtonImage finishButtonImage */
	public void setFinishButtonImage(String finishButtonImage) {
		this.finishButtonImage = finishButtonImage;
	}
	
	
}
