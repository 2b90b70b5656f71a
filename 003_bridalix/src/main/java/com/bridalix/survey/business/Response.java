/*
 * Base class of the question type responses. It holds what every question type can have: a free
 * text value, a fixed-size array of in-text field values and a list of uploaded files, plus the
 * ids, the date and the persisted and valid flags. Subclasses call super.isEmpty first, so these
 * values count for every type. The many accessors with other names are aliases of the same fields.
 * setUploadedFiles rebuilds the upload list from the folder names posted back.
 */
package com.bridalix.survey.business;

import java.util.ArrayList;

import com.bridalix.survey.util.TimeUtil;

/**
 * A respondent's answer to one question: the free text, the values of the in-text (tag) fields and
 * the uploaded files. The subclasses add the values of their question type. The response date is
 * the creation time until a loader or a copy sets it.
 */
public class Response {
	private long questionId;

	private long respondentId;

	private long responseDate;

	/**
	 * setAnswered and setResponded write this same flag.
	 */
	private boolean persisted;

	/**
	 * Starts true, so a response that nobody validated counts as valid.
	 */
	private boolean valid = true;

	private PipingString errorText;

	private ResponseValue freeTextValue;

	private ResponseValue[] tagFieldValues;

	/**
	 * Never null: it is built empty here and replaced only by setUploadedFiles with a new list, so
	 * isEmpty can call it directly.
	 */
	private ArrayList<UploadedFile> uploadedFiles = new ArrayList<UploadedFile>();

	public Response(int tagFieldCount) {
		// The in-text count is fixed here. Indexes 0 to tagFieldCount - 1 are valid in every
		// indexed accessor, and any other index throws ArrayIndexOutOfBoundsException.
		tagFieldValues = new ResponseValue[tagFieldCount];
		responseDate = TimeUtil.getLongTime();
	}

	public Response(int tagFieldCount, long respondentId) {
		this(tagFieldCount);
		this.respondentId = respondentId;
	}

	public long getQuestionId() { return questionId; }

	public void setQuestionId(long questionId) { this.questionId = questionId; }

	public long getRespondentId() { return respondentId; }

	public void setRespondentId(long respondentId) { this.respondentId = respondentId; }

	public long getResponseDate() { return responseDate; }

	public void setResponseDate(long responseDate) { this.responseDate = responseDate; }

	/** True once rows of this response were found or written, so a store deletes them first. */
	public boolean isPersisted() { return persisted; }

	public void setPersisted(boolean persisted) { this.persisted = persisted; }

	public void setAnswered(boolean answered) { persisted = answered; }

	public void setResponded(boolean responded) { persisted = responded; }

	public boolean isValid() { return valid; }

	public void setValid(boolean valid) { this.valid = valid; }

	public void setResponseValid(boolean valid) { this.valid = valid; }

	public void markValid(boolean valid) { this.valid = valid; }

	/** The validation message of the whole response. */
	public PipingString getErrorText() { return errorText; }

	public PipingString getErrorMessage() { return errorText; }

	public PipingString getValidationMessage() { return errorText; }

	public void setErrorText(PipingString errorText) { this.errorText = errorText; }

	public void setErrorMessage(PipingString errorText) { this.errorText = errorText; }

	public void setErrorMessageText(PipingString errorText) { this.errorText = errorText; }

	public ResponseValue getFreeTextValue() { return freeTextValue; }

	public ResponseValue getFreeTextResponse() { return freeTextValue; }

	public ResponseValue getFreeValue() { return freeTextValue; }

	public ResponseValue getResponseValue() { return freeTextValue; }

	public ResponseValue getOpenValue() { return freeTextValue; }

	public ResponseValue getOtherValue() { return freeTextValue; }

	public ResponseValue getAdditionalValue() { return freeTextValue; }

	public void setFreeTextValue(ResponseValue value) { freeTextValue = value; }

	public void setFreeTextResponse(ResponseValue value) { freeTextValue = value; }

	public void setFreeValue(ResponseValue value) { freeTextValue = value; }

	public void setResponseValue(ResponseValue value) { freeTextValue = value; }

	public void setAdditionalValue(ResponseValue value) { freeTextValue = value; }

	/** The values of the in-text fields by field index; an unanswered field is null. */
	public ResponseValue[] getTagFieldValues() { return tagFieldValues; }

	public ResponseValue[] getTagFieldResponses() { return tagFieldValues; }

	public ResponseValue[] getResponseValues() { return tagFieldValues; }

	public ResponseValue[] getDisplayValues() { return tagFieldValues; }

	public ResponseValue[] getAnswers() { return tagFieldValues; }

	public ResponseValue getTagFieldValue(int index) { return tagFieldValues[index]; }

	public ResponseValue getIntextResponseValue(int index) { return tagFieldValues[index]; }

	public ResponseValue getIntextValue(int index) { return tagFieldValues[index]; }

	public ResponseValue getTagValue(int index) { return tagFieldValues[index]; }

	public ResponseValue getAnswerAt(int index) { return tagFieldValues[index]; }

	public ResponseValue getValue(int index) { return tagFieldValues[index]; }

	public void setTagFieldValue(int index, ResponseValue value) { tagFieldValues[index] = value; }

	public void setTagFieldResponse(int index, ResponseValue value) { tagFieldValues[index] = value; }

	public void setFieldValue(int index, ResponseValue value) { tagFieldValues[index] = value; }

	public void setResponseValue(int index, ResponseValue value) { tagFieldValues[index] = value; }

	public void setValue(int index, ResponseValue value) { tagFieldValues[index] = value; }

	/**
	 * Clears one in-text field by setting its slot to null, which isEmpty then skips.
	 */
	public void deleteEssayResponse(int index) { tagFieldValues[index] = null; }

	public ArrayList<UploadedFile> getUploadedFiles() { return uploadedFiles; }

	/**
	 * Appends without checking for duplicates; only setUploadedFiles drops them.
	 */
	public void addUploadedFile(UploadedFile file) { uploadedFiles.add(file); }

	/**
	 * The file whose upload folder name (see UploadedFile.getSourceId) is folder, or null.
	 */
	public UploadedFile getUploadedFile(String folder, long respondentId) {
		for (UploadedFile file : uploadedFiles) {
			// Returns the first match in list order. For a file with response date 1234 and
			// respondent 7, the name compared is "1234-7".
			if (file.getSourceId(respondentId).equals(folder))
				return file;
		}
		return null;
	}

	/**
	 * Keeps only the files whose upload folder names were posted back; files the respondent
	 * removed in the upload widget are dropped. No folders drops every file.
	 */
	public void setUploadedFiles(String[] folders, long respondentId) {
		// A new list replaces the old one, so a list obtained earlier from getUploadedFiles keeps
		// the old files.
		ArrayList<UploadedFile> kept = new ArrayList<UploadedFile>();
		for (int i = 0; folders != null && i < folders.length; i++) {
			UploadedFile file = getUploadedFile(folders[i], respondentId);
			// The contains check handles a folder name posted twice. For files "1-7" and "2-7" and
			// folders {"2-7", "2-7", "9-7"}, only the second file is kept and the unknown "9-7" is
			// ignored.
			if (file != null && !kept.contains(file))
				kept.add(file);
		}
		uploadedFiles = kept;
	}

	/**
	 * True when there is no free text, no in-text value and no uploaded file.
	 */
	public boolean isEmpty() {
		// Checks the free text, then the in-text fields, then the files, and returns false at the
		// first answered value.
		if (freeTextValue != null && !freeTextValue.isEmpty())
			return false;
		for (int i = 0; i < tagFieldValues.length; i++) {
			if (tagFieldValues[i] != null && !tagFieldValues[i].isEmpty())
				return false;
		}
		return uploadedFiles.isEmpty();
	}
}
