package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Form bean for editing survey texts. Fields declared without a modifier are package-private, so
 * other classes in this package can read or write them without going through the setters.
 */
public class EditSurveyTextForm extends AdminActionForm {


	private long surveyId;
    private boolean isPoll;
    private String surveyName;
	private String languageCode;
	private String translatorKey;

	/**
	 * These flags and saveAndReturn start false, and questionNo and lastUpdateTimestamp start at
	 * 0, until they are set.
	 */
	boolean isAttributesUpToDate;
	boolean isUnsuccessfulSave;
    String surveyAttributesHtml;

    ArrayList saveTexts;

	boolean saveAndReturn = false;
    int questionNo;
	long lastUpdateTimestamp;


    ArrayList iteratorBeans;

	/**
	 * @return Returns the iteratorBeans.
	 */
	public ArrayList getIteratorBeans() {
		// The list reference is stored and returned as given, not copied. Changes made by a caller
		// show through on the form.
		return iteratorBeans;
	}
	/**
	 * @param iteratorBeans The iteratorBeans to set.
	 */
	public void setIteratorBeans(ArrayList iteratorBeans) {
		this.iteratorBeans = iteratorBeans;
	}


	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long l) {
		surveyId = l;
	}

	public boolean getIsAttributesUpToDate() {
		// Named getIsAttributesUpToDate so the bean property keeps its "is" prefix. The same
		// applies to getIsUnsuccessfulSave and getIsPoll.
		return isAttributesUpToDate;
	}

	public void setIsAttributesUpToDate(boolean b) {
		isAttributesUpToDate = b;
	}

	public String getSurveyAttributesHtml() {
		return surveyAttributesHtml;
	}

	public void setSurveyAttributesHtml(String string) {
		surveyAttributesHtml = string;
	}
	/**
	 * @return Returns the languageCode.
	 */
	public String getLanguageCode() {
		return languageCode;
	}
	/**
	 * @param languageCode The languageCode to set.
	 */
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
	/**
	 * @return Returns the lastUpdateTimestamp.
	 */
	public long getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}
	/**
	 * @param lastUpdateTimestamp The lastUpdateTimestamp to set.
	 */
	public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
		this.lastUpdateTimestamp = lastUpdateTimestamp;
	}
	/**
	 * @return Returns the translatorKey.
	 */
	public String getTranslatorKey() {
		return translatorKey;
	}
	/**
	 * @param translatorKey The translatorKey to set.
	 */
	public void setTranslatorKey(String translatorKey) {
		this.translatorKey = translatorKey;
	}

    /**
	 * @return Returns the surveyName.
	 */
	public String getSurveyName() {
		return surveyName;
	}
	/**
	 * @param surveyName The surveyName to set.
	 */
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}

	/**
	 * @return Returns the saveAndReturn.
	 */
	public boolean getSaveAndReturn() {
		return saveAndReturn;
	}
	/**
	 * @param saveAndReturn The saveAndReturn to set.
	 */
	public void setSaveAndReturn(boolean saveAndReturn) {
		this.saveAndReturn = saveAndReturn;
	}

    /**
	 * @return Returns the questionNo.
	 */
	public int getQuestionNo() {
		return questionNo;
	}
	/**
	 * @param questionNo The questionNo to set.
	 */
	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}

    /**
	 * @return Returns the saveTexts.
	 */
	public ArrayList getSaveTexts() {
		return saveTexts;
	}
	/**
	 * @param saveTexts The saveTexts to set.
	 */
	public void setSaveTexts(ArrayList saveTexts) {
		this.saveTexts = saveTexts;
	}

    /**
	 * @return Returns the isUnsuccessfulSave.
	 */
	public boolean getIsUnsuccessfulSave() {
		return isUnsuccessfulSave;
	}
	/**
	 * @param isUnsuccessfulSave The isUnsuccessfulSave to set.
	 */
	public void setIsUnsuccessfulSave(boolean isUnsuccessfulSave) {
		this.isUnsuccessfulSave = isUnsuccessfulSave;
	}

    /**
	 * @return Returns the isPoll.
	 */
	public boolean getIsPoll() {
		return isPoll;
	}
	/**
	 * @param isPoll The isPoll to set.
	 */
	public void setIsPoll(boolean isPoll) {
		this.isPoll = isPoll;
	}
}
