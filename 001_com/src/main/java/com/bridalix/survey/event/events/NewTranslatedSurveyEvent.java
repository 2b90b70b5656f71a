/*
 * Admin event linking a translated survey to the survey it was made from by their two ids,
 * together with a language code string.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class NewTranslatedSurveyEvent extends AdminEvent {
	private long surveyId;
	/**
	 * Id of the survey the translation came from, kept separate from surveyId; both read zero
	 * until set.
	 */
	private long parentSurveyId;
	private String languageCode;

	public NewTranslatedSurveyEvent(IEventListener listener) {
		super(listener);
	}
	public String getLanguageCode() {
		return languageCode;
	}
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
	public long getParentSurveyId() {
		return parentSurveyId;
	}
	public void setParentSurveyId(long parentSurveyId) {
		this.parentSurveyId = parentSurveyId;
	}
	public long getSurveyId() {
		return surveyId;
	}
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
}
