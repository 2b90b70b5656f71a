/*
 * Carries the survey, respondent, question number, response date and file name of a file about to
 * be edited. Every value is given to the constructor, and the fields declared here have getters
 * only, so they keep their creation values.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * Sent before a respondent's already uploaded file is shown for editing in the upload widget, so
 * the file can be copied into its temp folder (response date - respondent id).
 */
public class PreUploadedFileEditEvent extends SurveyEvent {
	private long respondentId;

	private int questionNo;

	private long responseDate;

	private String fileName;

	public PreUploadedFileEditEvent(IEventListener listener, long surveyId, long respondentId, int questionNo,
			long responseDate, String fileName) {
		super(listener);
		// The survey id is kept by the SurveyEvent base, so it goes through the inherited setter
		// instead of a field here.
		setSurveyId(surveyId);
		this.respondentId = respondentId;
		this.questionNo = questionNo;
		this.responseDate = responseDate;
		this.fileName = fileName;
	}

	public long getRespondentId() {
		return respondentId;
	}

	public int getQuestionNo() {
		return questionNo;
	}

	public long getResponseDate() {
		return responseDate;
	}

	public String getFileName() {
		return fileName;
	}
}
