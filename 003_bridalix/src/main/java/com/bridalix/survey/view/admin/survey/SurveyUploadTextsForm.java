/*
 * Holds, for one survey, its id, its name, an image-upload switch and many display strings for an
 * image-upload interface. There is no logic: every private field is read and written only through
 * its own getter and setter, and values pass in and out unchanged. Every string stays null until
 * its setter runs. The accessors fall into two blocks: the first covers the plain texts up to
 * surveyUploadTooBig, the second the status and validation texts after it.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

public class SurveyUploadTextsForm extends AdminActionForm {

	// plain survey properties 
	private long   	surveyId;
	/**
	 * Kept separate from surveyId: setting the id never loads or changes the name, so whoever
	 * fills the form must set both to keep them matching.
	 */
	private String 	surveyName;
	/**
	 * Primitive, so false until set. Its accessors are getIsImageUploadEnabled and
	 * setIsImageUploadEnabled, and by JavaBeans naming these form the property
	 * isImageUploadEnabled, not imageUploadEnabled. Any page or request parameter must use that
	 * longer name.
	 */
	private boolean imageUploadEnabled;
	
	// survey image upload
	private String   surveyUploadButtonBack;
	/**
	 * The fields from here to surveyUploadTooBig get their accessors in the first block below,
	 * with all getters listed before all setters.
	 */
	private String   surveyUploadButtonClose;
	private String   surveyUploadButtonSelect;
	private String   surveyUploadButtonStart;
	private String   surveyUploadButtonUpload;
	private String   surveyUploadDenied;
	private String   surveyUploadFileNotFound;
	private String   surveyUploadImageName;
	private String   surveyUploadImagesOnly;
	private String   surveyUploadNewHelp;
	private String   surveyUploadNewImage;
	private String   surveyUploadNewName;
	private String   surveyUploadNewTitle;
	private String   surveyUploadSelectHelp;
	private String   surveyUploadSelectLabel;
	private String   surveyUploadSelectTitle;
	private String   surveyUploadTooBig;
	/**
	 * The fields from surveyUploadIdle on are handled in the second block, where each getter sits
	 * next to its setter.
	 */
	private String   surveyUploadIdle;
	private String   surveyUploadInvalidField;
	private String   surveyUploadFileWaitingForSize;
	private String   surveyUploadFileSizeNotAvailable;
	private String   surveyUploadFileLoading;
	private String   surveyUploadFileLoadError;
	private String   surveyUploadFileProcessing;
	private String   surveyUploadFileProcessingComplete;
	private String   surveyUploadFileProcessingAborted;
	private String   surveyUploadFileProcessingError;
	private String   surveyUploadFileProcessingRevertError;
	private String   surveyUploadFileRemoveError;
	private String   surveyUploadTapToCancel;
	private String   surveyUploadTapToRetry;
	private String   surveyUploadTapToUndo;
	private String   surveyUploadFileTypeNotAllowed;
	private String   surveyUploadMaxFileSizeExceeded;
	/**
	 * Declared as a String like the other texts, so any size held here is text only; this form
	 * does no parsing or range checking of it.
	 */
	private String   surveyUploadMaxFileSize;

	
	///////////////////// ACCESS /////////////////////////
	
	public long getSurveyId() {
		// Primitive long, so this reads 0 until setSurveyId runs; a caller cannot tell an unset id
		// from a stored 0.
		return surveyId;
	}
	
	public String getSurveyName() {
		return surveyName;
	}
	
	/**
	 * Returns the stored reference as it is, or null if it was never set; every text getter in
	 * this class works the same way.
	 */
	public String getSurveyUploadButtonBack() {
		return surveyUploadButtonBack;
	}
	
	public String getSurveyUploadButtonClose() {
		return surveyUploadButtonClose;
	}
	
	public String getSurveyUploadButtonSelect() {
		return surveyUploadButtonSelect;
	}
	
	public String getSurveyUploadButtonStart() {
		return surveyUploadButtonStart;
	}
	
	public String getSurveyUploadButtonUpload() {
		return surveyUploadButtonUpload;
	}
	
	public String getSurveyUploadDenied() {
		return surveyUploadDenied;
	}
	
	public String getSurveyUploadFileNotFound() {
		return surveyUploadFileNotFound;
	}
	
	public String getSurveyUploadImageName() {
		return surveyUploadImageName;
	}
	
	public String getSurveyUploadImagesOnly() {
		return surveyUploadImagesOnly;
	}
	
	public String getSurveyUploadNewHelp() {
		return surveyUploadNewHelp;
	}
	
	public String getSurveyUploadNewImage() {
		return surveyUploadNewImage;
	}
	
	public String getSurveyUploadNewName() {
		return surveyUploadNewName;
	}
	
	public String getSurveyUploadNewTitle() {
		return surveyUploadNewTitle;
	}

	public String getSurveyUploadSelectHelp() {
		return surveyUploadSelectHelp;
	}

	public String getSurveyUploadSelectLabel() {
		return surveyUploadSelectLabel;
	}

	public String getSurveyUploadSelectTitle() {
		return surveyUploadSelectTitle;
	}

	public String getSurveyUploadTooBig() {
		return surveyUploadTooBig;
	}

	/**
	 * Each setter replaces the stored value outright, accepting null, so after repeated calls only
	 * the last value remains.
	 */
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	/**
	 * Accepts null, empty or very long names; nothing here checks length or characters.
	 */
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}

	public void setSurveyUploadButtonBack(String surveyUploadButtonBack) {
		this.surveyUploadButtonBack = surveyUploadButtonBack;
	}

	public void setSurveyUploadButtonClose(String surveyUploadButtonClose) {
		this.surveyUploadButtonClose = surveyUploadButtonClose;
	}

	public void setSurveyUploadButtonSelect(String surveyUploadButtonSelect) {
		this.surveyUploadButtonSelect = surveyUploadButtonSelect;
	}

	public void setSurveyUploadButtonStart(String surveyUploadButtonStart) {
		this.surveyUploadButtonStart = surveyUploadButtonStart;
	}

	public void setSurveyUploadButtonUpload(String surveyUploadButtonUpload) {
		this.surveyUploadButtonUpload = surveyUploadButtonUpload;
	}

	public void setSurveyUploadDenied(String surveyUploadDenied) {
		this.surveyUploadDenied = surveyUploadDenied;
	}

	public void setSurveyUploadFileNotFound(String surveyUploadFileNotFound) {
		this.surveyUploadFileNotFound = surveyUploadFileNotFound;
	}

	public void setSurveyUploadImageName(String surveyUploadImageName) {
		this.surveyUploadImageName = surveyUploadImageName;
	}

	public void setSurveyUploadImagesOnly(String surveyUploadImagesOnly) {
		this.surveyUploadImagesOnly = surveyUploadImagesOnly;
	}

	public void setSurveyUploadNewHelp(String surveyUploadNewHelp) {
		this.surveyUploadNewHelp = surveyUploadNewHelp;
	}

	public void setSurveyUploadNewImage(String surveyUploadNewImage) {
		this.surveyUploadNewImage = surveyUploadNewImage;
	}

	public void setSurveyUploadNewName(String surveyUploadNewName) {
		this.surveyUploadNewName = surveyUploadNewName;
	}

	public void setSurveyUploadNewTitle(String surveyUploadNewTitle) {
		this.surveyUploadNewTitle = surveyUploadNewTitle;
	}

	public void setSurveyUploadSelectHelp(String surveyUploadSelectHelp) {
		this.surveyUploadSelectHelp = surveyUploadSelectHelp;
	}

	public void setSurveyUploadSelectLabel(String surveyUploadSelectLabel) {
		this.surveyUploadSelectLabel = surveyUploadSelectLabel;
	}

	public void setSurveyUploadSelectTitle(String surveyUploadSelectTitle) {
		this.surveyUploadSelectTitle = surveyUploadSelectTitle;
	}

	/**
	 * Last setter of the first block; fields declared after surveyUploadTooBig are reached only
	 * through the block below.
	 */
	public void setSurveyUploadTooBig(String surveyUploadTooBig) {
		this.surveyUploadTooBig = surveyUploadTooBig;
	}
	
	/////////////////////// UPLOAD STATUS AND VALIDATION //////////////////////

	public String getSurveyUploadIdle() {
		return surveyUploadIdle;
	}

	/**
	 * Stores the value just as the first block does, with no trimming, escaping or null check, so
	 * the getter returns exactly what was set.
	 */
	public void setSurveyUploadIdle(String surveyUploadIdle) {
		this.surveyUploadIdle = surveyUploadIdle;
	}

	public String getSurveyUploadInvalidField() {
		return surveyUploadInvalidField;
	}

	public void setSurveyUploadInvalidField(String surveyUploadInvalidField) {
		this.surveyUploadInvalidField = surveyUploadInvalidField;
	}

	public String getSurveyUploadFileWaitingForSize() {
		return surveyUploadFileWaitingForSize;
	}

	public void setSurveyUploadFileWaitingForSize(
			String surveyUploadFileWaitingForSize) {
		this.surveyUploadFileWaitingForSize = surveyUploadFileWaitingForSize;
	}

	public String getSurveyUploadFileSizeNotAvailable() {
		return surveyUploadFileSizeNotAvailable;
	}

	public void setSurveyUploadFileSizeNotAvailable(
			String surveyUploadFileSizeNotAvailable) {
		this.surveyUploadFileSizeNotAvailable = surveyUploadFileSizeNotAvailable;
	}

	public String getSurveyUploadFileLoading() {
		return surveyUploadFileLoading;
	}

	public void setSurveyUploadFileLoading(String surveyUploadFileLoading) {
		this.surveyUploadFileLoading = surveyUploadFileLoading;
	}

	public String getSurveyUploadFileLoadError() {
		return surveyUploadFileLoadError;
	}

	public void setSurveyUploadFileLoadError(String surveyUploadFileLoadError) {
		this.surveyUploadFileLoadError = surveyUploadFileLoadError;
	}

	public String getSurveyUploadFileProcessing() {
		return surveyUploadFileProcessing;
	}

	public void setSurveyUploadFileProcessing(String surveyUploadFileProcessing) {
		this.surveyUploadFileProcessing = surveyUploadFileProcessing;
	}

	public String getSurveyUploadFileProcessingComplete() {
		return surveyUploadFileProcessingComplete;
	}

	public void setSurveyUploadFileProcessingComplete(
			String surveyUploadFileProcessingComplete) {
		this.surveyUploadFileProcessingComplete = surveyUploadFileProcessingComplete;
	}

	public String getSurveyUploadFileProcessingAborted() {
		return surveyUploadFileProcessingAborted;
	}

	public void setSurveyUploadFileProcessingAborted(
			String surveyUploadFileProcessingAborted) {
		this.surveyUploadFileProcessingAborted = surveyUploadFileProcessingAborted;
	}

	public String getSurveyUploadFileProcessingError() {
		return surveyUploadFileProcessingError;
	}

	public void setSurveyUploadFileProcessingError(
			String surveyUploadFileProcessingError) {
		this.surveyUploadFileProcessingError = surveyUploadFileProcessingError;
	}

	public String getSurveyUploadFileProcessingRevertError() {
		return surveyUploadFileProcessingRevertError;
	}

	public void setSurveyUploadFileProcessingRevertError(
			String surveyUploadFileProcessingRevertError) {
		this.surveyUploadFileProcessingRevertError = surveyUploadFileProcessingRevertError;
	}

	public String getSurveyUploadFileRemoveError() {
		return surveyUploadFileRemoveError;
	}

	public void setSurveyUploadFileRemoveError(String surveyUploadFileRemoveError) {
		this.surveyUploadFileRemoveError = surveyUploadFileRemoveError;
	}

	public String getSurveyUploadTapToCancel() {
		return surveyUploadTapToCancel;
	}

	public void setSurveyUploadTapToCancel(String surveyUploadTapToCancel) {
		this.surveyUploadTapToCancel = surveyUploadTapToCancel;
	}

	public String getSurveyUploadTapToRetry() {
		return surveyUploadTapToRetry;
	}

	public void setSurveyUploadTapToRetry(String surveyUploadTapToRetry) {
		this.surveyUploadTapToRetry = surveyUploadTapToRetry;
	}

	public String getSurveyUploadTapToUndo() {
		return surveyUploadTapToUndo;
	}

	public void setSurveyUploadTapToUndo(String surveyUploadTapToUndo) {
		this.surveyUploadTapToUndo = surveyUploadTapToUndo;
	}
	
	public String getSurveyUploadFileTypeNotAllowed() {
		return surveyUploadFileTypeNotAllowed;
	}

	public void setSurveyUploadFileTypeNotAllowed(String surveyUploadFileTypeNotAllowed) {
		this.surveyUploadFileTypeNotAllowed = surveyUploadFileTypeNotAllowed;
	}

	public String getSurveyUploadMaxFileSizeExceeded() {
		return surveyUploadMaxFileSizeExceeded;
	}

	public void setSurveyUploadMaxFileSizeExceeded(
			String surveyUploadMaxFileSizeExceeded) {
		this.surveyUploadMaxFileSizeExceeded = surveyUploadMaxFileSizeExceeded;
	}

	public String getSurveyUploadMaxFileSize() {
		return surveyUploadMaxFileSize;
	}

	/**
	 * Any text is stored, including blanks or non-numeric strings; nothing here checks format.
	 */
	public void setSurveyUploadMaxFileSize(String surveyUploadMaxFileSize) {
		this.surveyUploadMaxFileSize = surveyUploadMaxFileSize;
	}
		
	 /**
	  * The accessor names carry "Is" although the field is just imageUploadEnabled. Renaming only
	  * one of the pair would split the read and write sides into different bean properties.
	  */
	 public boolean getIsImageUploadEnabled() {
		 return imageUploadEnabled;
	 }
	 
	 public void setIsImageUploadEnabled(boolean isImageUploadEnabled) {
		 this.imageUploadEnabled = isImageUploadEnabled;
	 }

}
