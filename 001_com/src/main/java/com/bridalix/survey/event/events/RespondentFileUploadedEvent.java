/*
 * Carries the details of one uploaded respondent file, all given to the constructor. The
 * respondent id also has a setter, so it can be changed after creation.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * Sent when a respondent's uploaded file has been moved into the question folder (survey,
 * respondent, question, upload time, file name and size).
 */
public class RespondentFileUploadedEvent extends SurveyEvent {
	private long respondentId;

	private int questionNo;

	private long uploadTime;

	private String fileName;

	private long fileSize;

	public RespondentFileUploadedEvent(IEventListener listener, long surveyId, long respondentId, int questionNo,
			long uploadTime, String fileName, long fileSize) {
		super(listener);
		// The survey id belongs to the SurveyEvent base and is set through its setter; the other
		// values go into this class's own fields.
		setSurveyId(surveyId);
		this.respondentId = respondentId;
		this.questionNo = questionNo;
		this.uploadTime = uploadTime;
		this.fileName = fileName;
		this.fileSize = fileSize;
	}

	public void setRespondentId(long respondentId) {
		this.respondentId = respondentId;
	}

	public long getRespondentId() {
		return respondentId;
	}
}
