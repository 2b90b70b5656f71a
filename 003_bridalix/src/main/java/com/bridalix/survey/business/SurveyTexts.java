/*
 * Holds the texts a survey shows for image uploads, file uploads, saving to return later, and
 * login. Each text is stored as a PipingString and can be read either as a plain String or as the
 * stored object. The constructor fills every text from the message catalogue for one language and
 * records text keys in a shared map. Each setter records its key again, so the map lists texts
 * that have been assigned. copyFrom builds a translation skeleton from another instance,
 * compareAndKeepText writes the <@empty@> marker into a translation wherever a text is missing
 * there, and isTranslationUpToDate reports false while any enabled group still holds that marker.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;

/**
 * No method synchronizes, and setters write to a plain HashMap, which is not safe for concurrent
 * writes. Sharing one instance across threads while setters run therefore needs locking outside
 * this class.
 */
public class SurveyTexts {
	
    /**
     * Shared by all instances. isTranslationUpToDate writes one debug line per call, naming the
     * first group that still holds a marker or reporting success, and compareAndKeepText logs once
     * on entry.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.business.SurveyTexts");
	
	/**
	 * Maps a text key name to Boolean true. Only the presence of a key matters, because every put
	 * in this class stores trueValue. Most key names equal field names, but some are shortened,
	 * such as surveyUploadFileSizeNotAvail and surveyUploadFileProcRevertErr. The constructor and
	 * the matching setter must use the same spelling, or one text would be listed under two keys.
	 * The map is a raw type, so readers must cast keys and values themselves.
	 */
	private HashMap textKeys = new HashMap();
    /**
     * Defaults to the button.cancel message. It belongs to none of the groups that
     * isTranslationUpToDate checks or compareAndKeepText compares, so it never receives or reports
     * the empty marker.
     */
    private PipingString cancelButton;
    /**
     * Defaults to survey.windowTitleDefault. The constructor does not register a key for it, so
     * windowTitle enters textKeys only when setWindowTitle runs. copyFrom gives it the source's
     * own title rather than the translated text.
     */
    private PipingString windowTitle;
    /**
     * This field and the ones through surveyUploadNewName form the group that both checking
     * methods gate on the uploadImages flag.
     */
    private PipingString surveyUploadDenied;
    private PipingString surveyUploadImageName;
    private PipingString surveyUploadFileNotFound;
    private PipingString surveyUploadImagesOnly;
    private PipingString surveyUploadTooBig;
    private PipingString surveyUploadSelectTitle;
    private PipingString surveyUploadSelectHelp;
    private PipingString surveyUploadSelectLabel;
    private PipingString surveyUploadButtonSelect;
    private PipingString surveyUploadButtonUpload;
    private PipingString surveyUploadButtonClose;
    private PipingString surveyUploadButtonStart;
    private PipingString surveyUploadButtonBack;
    private PipingString surveyUploadNewTitle;
    private PipingString surveyUploadNewHelp;
    private PipingString surveyUploadNewImage;
    private PipingString surveyUploadNewName;
	/**
	 * This field and the ones through surveyUploadMaxFileSize form the group gated on the
	 * uploadFiles flag. Within it, the last three fields get no textKeys entry from the
	 * constructor, only from their setters.
	 */
	private PipingString surveyUploadIdle;
    private PipingString surveyUploadInvalidField;
	private PipingString surveyUploadFileWaitingForSize;
    private PipingString surveyUploadFileSizeNotAvailable;
    private PipingString surveyUploadFileLoading;
    private PipingString surveyUploadFileLoadError; 
    private PipingString surveyUploadFileProcessing; 
    private PipingString surveyUploadFileProcessingComplete; 
    private PipingString surveyUploadFileProcessingAborted;
    private PipingString surveyUploadFileProcessingError;
    private PipingString surveyUploadFileProcessingRevertError;
    private PipingString surveyUploadFileRemoveError;
    private PipingString surveyUploadTapToCancel;
    private PipingString surveyUploadTapToRetry;
    private PipingString surveyUploadTapToUndo;
    private PipingString surveyUploadFileTypeNotAllowed;
    private PipingString surveyUploadMaxFileSizeExceeded;
    private PipingString surveyUploadMaxFileSize;
	//Comeback/Save and return
    private PipingString surveyComebackHelp;
    /**
     * The save-and-return fields, starting with surveyComebackHelp just above, are gated on the
     * comeback flag in both isTranslationUpToDate and compareAndKeepText.
     */
    private PipingString surveyComebackEmail;
    private PipingString surveyComebackEmailSubject;
    private PipingString surveyComebackEmailBody;
    private PipingString surveyComebackLinkSent;
    private PipingString surveyComebackSendButton;
    private PipingString surveyComebackInvalidEmail;
	//Login
    private PipingString surveyLoginInviteeId;
    private PipingString surveyLoginInviteeIdKey; 
    private PipingString surveyLoginPassword;
    private PipingString surveyLoginRespondentId;
    private PipingString surveyLoginTicket;
    private PipingString surveyLoginButton;
    private PipingString surveyLoginReturnHelp;
    private PipingString surveyLoginPasswordHelp;
    private PipingString surveyLoginInviteeHelp;
	
	/**
	 * A single Boolean shared by every instance and stored as the value of every textKeys entry,
	 * so values carry no information beyond the key being present.
	 */
	private static Boolean trueValue = new Boolean(true);
	
	/**
	 * Constructs a new instance of the SurveyTexts class with the default texts in the given language.
	 * @param language The default language code for the default text content
	 */
	public SurveyTexts(String language) {
		// Each default is looked up by message key for the given language. Message keys, field
		// names and textKeys names are three separate spellings (here button.cancel, cancelButton
		// and cancelButton), so renaming one does not rename the others. A fresh instance holds
		// only catalogue texts, so isTranslationUpToDate returns true for it unless a looked-up
		// message itself contains the marker.
		cancelButton = new PipingString(Utilities.getMessage("button.cancel", language));
		windowTitle = new PipingString(Utilities.getMessage("survey.windowTitleDefault", language));

        // Image-upload defaults, all under the survey.upload prefix. These are the texts that
        // compareAndKeepText compares when uploadImages is true.
        surveyUploadDenied = new PipingString(Utilities.getMessage("survey.upload.denied", language));
		surveyUploadImageName = new PipingString(Utilities.getMessage("survey.upload.imageName", language));
		surveyUploadFileNotFound = new PipingString(Utilities.getMessage("survey.upload.fileNotFound", language));
		surveyUploadImagesOnly = new PipingString(Utilities.getMessage("survey.upload.imagesOnly", language));
		surveyUploadTooBig = new PipingString(Utilities.getMessage("survey.upload.tooBig", language));
		surveyUploadSelectTitle = new PipingString(Utilities.getMessage("survey.upload.select.title", language));
		surveyUploadSelectHelp = new PipingString(Utilities.getMessage("survey.upload.select.help", language));
		surveyUploadSelectLabel = new PipingString(Utilities.getMessage("survey.upload.select.label", language));
		surveyUploadButtonSelect = new PipingString(Utilities.getMessage("survey.upload.button.select", language));
		surveyUploadButtonUpload = new PipingString(Utilities.getMessage("survey.upload.button.upload", language));
		surveyUploadButtonClose = new PipingString(Utilities.getMessage("survey.upload.button.close", language));
		surveyUploadButtonStart = new PipingString(Utilities.getMessage("survey.upload.button.start", language));
		surveyUploadButtonBack = new PipingString(Utilities.getMessage("survey.upload.button.back", language));
		surveyUploadNewTitle = new PipingString(Utilities.getMessage("survey.upload.new.title", language));
		surveyUploadNewHelp = new PipingString(Utilities.getMessage("survey.upload.new.help", language));
		surveyUploadNewImage = new PipingString(Utilities.getMessage("survey.upload.new.image", language));
		surveyUploadNewName = new PipingString(Utilities.getMessage("survey.upload.new.name", language));

		// File-upload status defaults. They include the three texts whose keys the constructor
		// does not register further down.
		surveyUploadIdle = new PipingString(Utilities.getMessage("survey.upload.idle", language));
		surveyUploadInvalidField = new PipingString(Utilities.getMessage("survey.upload.invalidField", language));
		surveyUploadFileWaitingForSize = new PipingString(Utilities.getMessage("survey.upload.fileWaitingForSize", language));
		surveyUploadFileSizeNotAvailable = new PipingString(Utilities.getMessage("survey.upload.fileSizeNotAvailable", language));
		surveyUploadFileLoading = new PipingString(Utilities.getMessage("survey.upload.fileLoading", language));
		surveyUploadFileLoadError = new PipingString(Utilities.getMessage("survey.upload.fileLoadError", language));
		surveyUploadFileProcessing = new PipingString(Utilities.getMessage("survey.upload.fileProcessing", language));
		surveyUploadFileProcessingComplete = new PipingString(Utilities.getMessage("survey.upload.fileProcessingComplete", language));
		surveyUploadFileProcessingAborted = new PipingString(Utilities.getMessage("survey.upload.fileProcessingAborted", language));
		surveyUploadFileProcessingError = new PipingString(Utilities.getMessage("survey.upload.fileProcessingError", language));
		surveyUploadFileProcessingRevertError = new PipingString(Utilities.getMessage("survey.upload.fileProcessingRevertError", language));
		surveyUploadFileRemoveError = new PipingString(Utilities.getMessage("survey.upload.fileRemoveError", language));
		surveyUploadTapToCancel = new PipingString(Utilities.getMessage("survey.upload.tapToCancel", language));
		surveyUploadTapToRetry = new PipingString(Utilities.getMessage("survey.upload.tapToRetry", language));
		surveyUploadTapToUndo = new PipingString(Utilities.getMessage("survey.upload.tapToUndo", language));
		surveyUploadFileTypeNotAllowed = new PipingString(Utilities.getMessage("survey.upload.fileTypeNotAllowed", language));
		surveyUploadMaxFileSizeExceeded = new PipingString(Utilities.getMessage("survey.upload.maxFileSizeExceeded", language));
		surveyUploadMaxFileSize = new PipingString(Utilities.getMessage("survey.upload.maxFileSize", language));

        //Save/Return
		surveyComebackHelp = new PipingString(Utilities.getMessage("survey.comeback.help", language));
        // Save-and-return defaults use the survey.comeback prefix. The email subject and body are
        // held as texts like any other, and the same empty-marker rules apply to them.
        surveyComebackEmail = new PipingString(Utilities.getMessage("survey.comeback.email", language));
        surveyComebackEmailSubject = new PipingString(Utilities.getMessage("survey.comeback.emailSubject", language));
        surveyComebackEmailBody = new PipingString(Utilities.getMessage("survey.comeback.emailBody", language));
        surveyComebackLinkSent = new PipingString(Utilities.getMessage("survey.comeback.linkSent", language));
        surveyComebackSendButton = new PipingString(Utilities.getMessage("survey.comeback.sendButton", language));
        surveyComebackInvalidEmail = new PipingString(Utilities.getMessage("survey.comeback.invalidEmail", language));
		
		// Login defaults are looked up under the survey.texts prefix, not a login prefix, although
		// their fields and textKeys names start with surveyLogin.
		surveyLoginInviteeId = new PipingString(Utilities.getMessage("survey.texts.loginInviteeId", language));
		surveyLoginInviteeIdKey = new PipingString(Utilities.getMessage("survey.texts.loginInviteeIdKey", language));
		surveyLoginPassword = new PipingString(Utilities.getMessage("survey.texts.loginPassword", language));
		surveyLoginRespondentId = new PipingString(Utilities.getMessage("survey.texts.loginRespondentId", language));
		surveyLoginTicket = new PipingString(Utilities.getMessage("survey.texts.loginTicket", language));
		surveyLoginButton = new PipingString(Utilities.getMessage("survey.texts.loginButton", language));
		surveyLoginReturnHelp = new PipingString(Utilities.getMessage("survey.texts.loginReturnHelp", language));
		surveyLoginPasswordHelp = new PipingString(Utilities.getMessage("survey.texts.loginPasswordHelp", language));
		surveyLoginInviteeHelp = new PipingString(Utilities.getMessage("survey.texts.loginInviteeHelp", language));

        // Registers keys for the texts just filled. A later put on an existing key only replaces
        // the same Boolean, so calling a setter for an already registered text leaves the map size
        // unchanged.
        textKeys.put("cancelButton", trueValue);

        // Image-upload keys, one per image field, spelled exactly like the field names.
        textKeys.put("surveyUploadDenied", trueValue);
		textKeys.put("surveyUploadImageName", trueValue);
        textKeys.put("surveyUploadFileNotFound", trueValue);
        textKeys.put("surveyUploadImagesOnly", trueValue);
        textKeys.put("surveyUploadTooBig", trueValue);
        textKeys.put("surveyUploadSelectTitle", trueValue);
        textKeys.put("surveyUploadSelectHelp", trueValue);
        textKeys.put("surveyUploadSelectLabel", trueValue);
        textKeys.put("surveyUploadButtonSelect", trueValue);
        textKeys.put("surveyUploadButtonUpload", trueValue);
        textKeys.put("surveyUploadButtonClose", trueValue);
        textKeys.put("surveyUploadButtonStart", trueValue);
        textKeys.put("surveyUploadButtonBack", trueValue);
        textKeys.put("surveyUploadNewTitle", trueValue);
        textKeys.put("surveyUploadNewHelp", trueValue);
        textKeys.put("surveyUploadNewImage", trueValue);
        textKeys.put("surveyUploadNewName", trueValue);

		// File-upload keys. Several are shortened forms that the corresponding setters also write,
		// so the map holds one entry per text, not two.
		textKeys.put("surveyUploadIdle", trueValue);
        textKeys.put("surveyUploadInvalidField", trueValue);
		textKeys.put("surveyUploadFileWaitingForSize", trueValue);
        // Shortened key, the same string setSurveyUploadFileSizeNotAvailable writes. Changing it
        // here alone would split that text across two keys.
        textKeys.put("surveyUploadFileSizeNotAvail", trueValue);
        textKeys.put("surveyUploadFileLoading", trueValue);
        textKeys.put("surveyUploadFileLoadError", trueValue);
        // This key and the four that follow are abbreviated forms of the processing texts, shared
        // with setSurveyUploadFileProcessing and its three siblings.
        textKeys.put("surveyUploadFileProc", trueValue);
        textKeys.put("surveyUploadFileProcComplete", trueValue);
        textKeys.put("surveyUploadFileProcAborted", trueValue);
        textKeys.put("surveyUploadFileProcError", trueValue);
        textKeys.put("surveyUploadFileProcRevertErr", trueValue);
        textKeys.put("surveyUploadFileRemoveError", trueValue);
        textKeys.put("surveyUploadTapToCancel", trueValue);
        textKeys.put("surveyUploadTapToRetry", trueValue);
        // The file-type-not-allowed, maximum-size-exceeded and maximum-size texts are not
        // registered at this point. Their keys appear only once their setters run, for example
        // through copyFrom.
        textKeys.put("surveyUploadTapToUndo", trueValue);

        // surveyComebackSendReturnLink is registered only here. No field, getter or setter of this
        // class uses that name.
        textKeys.put("surveyComebackSendReturnLink", trueValue);
        textKeys.put("surveyComebackHelp", trueValue);
        textKeys.put("surveyComebackEmail", trueValue);
		textKeys.put("surveyComebackEmailSubject", trueValue);
        textKeys.put("surveyComebackEmailBody", trueValue);
        textKeys.put("surveyComebackLinkSent", trueValue);
        textKeys.put("surveyComebackSendButton", trueValue);
        textKeys.put("surveyComebackInvalidEmail", trueValue);

		// surveyLogin is likewise only a key here, with no field behind it. The nine keys after it
		// each match a login field and setter.
		textKeys.put("surveyLogin", trueValue);
        textKeys.put("surveyLoginInviteeId", trueValue);
        textKeys.put("surveyLoginInviteeIdKey", trueValue);
        textKeys.put("surveyLoginPassword", trueValue);
        textKeys.put("surveyLoginRespondentId", trueValue);
        textKeys.put("surveyLoginTicket", trueValue);
        textKeys.put("surveyLoginButton", trueValue);
        textKeys.put("surveyLoginReturnHelp", trueValue);
        textKeys.put("surveyLoginPasswordHelp", trueValue);
        textKeys.put("surveyLoginInviteeHelp", trueValue);
 	}
	
	/**
	 * Sets each text to the given text if the corresponding text of the source object is set, otherwise to an
	 * empty string. The window title is set to the source's own window title.
	 * @param from The source SurveyTexts object containing the old texts
	 * @param uploadFiles not used
	 * @param uploadImages not used
	 * @param translatedText The text to be set to the target object (the object is set to empty string if it doesn't have text set)
	 */
	public void copyFrom(SurveyTexts from, boolean uploadFiles, boolean uploadImages, String translatedText) {
		// Each text below follows one template. If the source value is non-null and not "", the
		// target gets translatedText; otherwise it gets "". For example, a source cancel text
		// "Cancel" with translatedText "X" gives "X", while a source "" gives "". Because every
		// branch calls a setter, every text handled here ends up with its key in textKeys,
		// whatever the source holds.
		String oldCancelButton = from.getCancelButton();
		// A value made only of spaces passes this test and counts as set. compareAndKeepText, by
		// contrast, trims before testing, so it treats such a value as empty.
		if (oldCancelButton != null && !oldCancelButton.equals("")) {
			setCancelButton(translatedText);
		} else {
			setCancelButton("");
		}
		// The window title copies the source value itself, not translatedText. A copied instance
		// therefore shows the same title as its source, or "" when the source has none.
		String oldWindowTitle = from.getWindowTitle();
		if (oldWindowTitle != null && !oldWindowTitle.equals("")) {
			setWindowTitle(oldWindowTitle);
		} else {
			setWindowTitle("");
		}
		// The image-upload texts follow, in the same order as their fields. Each source text that
		// is set yields translatedText, and each null or "" yields "".
		String oldSurveyUploadDenied = from.getSurveyUploadDenied();
		if (oldSurveyUploadDenied != null && !oldSurveyUploadDenied.equals("")) {
			setSurveyUploadDenied(translatedText);
		} else {
			setSurveyUploadDenied("");
		}
		String oldSurveyUploadImageName = from.getSurveyUploadImageName();
		if (oldSurveyUploadImageName != null && !oldSurveyUploadImageName.equals("")) {
			setSurveyUploadImageName(translatedText);
		} else {
			setSurveyUploadImageName("");
		}
		String oldSurveyUploadFileNotFound = from.getSurveyUploadFileNotFound();
		if (oldSurveyUploadFileNotFound != null && !oldSurveyUploadFileNotFound.equals("")) {
			setSurveyUploadFileNotFound(translatedText);
		} else {
			setSurveyUploadFileNotFound("");
		}
		String oldSurveyUploadImagesOnly = from.getSurveyUploadImagesOnly();
		if (oldSurveyUploadImagesOnly != null && !oldSurveyUploadImagesOnly.equals("")) {
			setSurveyUploadImagesOnly(translatedText);
		} else {
			setSurveyUploadImagesOnly("");
		}
		String oldSurveyUploadTooBig = from.getSurveyUploadTooBig();
		if (oldSurveyUploadTooBig != null && !oldSurveyUploadTooBig.equals("")) {
			setSurveyUploadTooBig(translatedText);
		} else {
			setSurveyUploadTooBig("");
		}
		// The select-dialog texts (title, help, label) are handled independently. A source with
		// only the title set gives a target with the title set and the help and label empty.
		String oldSurveyUploadSelectTitle = from.getSurveyUploadSelectTitle();
		if (oldSurveyUploadSelectTitle != null && !oldSurveyUploadSelectTitle.equals("")) {
			setSurveyUploadSelectTitle(translatedText);
		} else {
			setSurveyUploadSelectTitle("");
		}
		String oldSurveyUploadSelectHelp = from.getSurveyUploadSelectHelp();
		if (oldSurveyUploadSelectHelp != null && !oldSurveyUploadSelectHelp.equals("")) {
			setSurveyUploadSelectHelp(translatedText);
		} else {
			setSurveyUploadSelectHelp("");
		}
		String oldSurveyUploadSelectLabel = from.getSurveyUploadSelectLabel();
		if (oldSurveyUploadSelectLabel != null && !oldSurveyUploadSelectLabel.equals("")) {
			setSurveyUploadSelectLabel(translatedText);
		} else {
			setSurveyUploadSelectLabel("");
		}
		// The button texts follow the same rule. Each button ends up holding translatedText or "",
		// never the source's own wording.
		String oldSurveyUploadButtonSelect = from.getSurveyUploadButtonSelect();
		if (oldSurveyUploadButtonSelect != null && !oldSurveyUploadButtonSelect.equals("")) {
			setSurveyUploadButtonSelect(translatedText);
		} else {
			setSurveyUploadButtonSelect("");
		}
		String oldSurveyUploadButtonUpload = from.getSurveyUploadButtonUpload();
		if (oldSurveyUploadButtonUpload != null && !oldSurveyUploadButtonUpload.equals("")) {
			setSurveyUploadButtonUpload(translatedText);
		} else {
			setSurveyUploadButtonUpload("");
		}
		String oldSurveyUploadButtonClose = from.getSurveyUploadButtonClose();
		if (oldSurveyUploadButtonClose != null && !oldSurveyUploadButtonClose.equals("")) {
			setSurveyUploadButtonClose(translatedText);
		} else {
			setSurveyUploadButtonClose("");
		}
		String oldSurveyUploadButtonStart = from.getSurveyUploadButtonStart();
		if (oldSurveyUploadButtonStart != null && !oldSurveyUploadButtonStart.equals("")) {
			setSurveyUploadButtonStart(translatedText);
		} else {
			setSurveyUploadButtonStart("");
		}
		String oldSurveyUploadButtonBack = from.getSurveyUploadButtonBack();
		if (oldSurveyUploadButtonBack != null && !oldSurveyUploadButtonBack.equals("")) {
			setSurveyUploadButtonBack(translatedText);
		} else {
			setSurveyUploadButtonBack("");
		}
		// The new-upload texts close the image group. After this point every image-upload key is
		// present in textKeys.
		String oldSurveyUploadNewTitle = from.getSurveyUploadNewTitle();
		if (oldSurveyUploadNewTitle != null && !oldSurveyUploadNewTitle.equals("")) {
			setSurveyUploadNewTitle(translatedText);
		} else {
			setSurveyUploadNewTitle("");
		}
		String oldSurveyUploadNewHelp = from.getSurveyUploadNewHelp();
		if (oldSurveyUploadNewHelp != null && !oldSurveyUploadNewHelp.equals("")) {
			setSurveyUploadNewHelp(translatedText);
		} else {
			setSurveyUploadNewHelp("");
		}
		String oldSurveyUploadNewImage = from.getSurveyUploadNewImage();
		if (oldSurveyUploadNewImage != null && !oldSurveyUploadNewImage.equals("")) {
			setSurveyUploadNewImage(translatedText);
		} else {
			setSurveyUploadNewImage("");
		}
		String oldSurveyUploadNewName = from.getSurveyUploadNewName();
		if (oldSurveyUploadNewName != null && !oldSurveyUploadNewName.equals("")) {
			setSurveyUploadNewName(translatedText);
		} else {
			setSurveyUploadNewName("");
		}
		// The file-upload texts each use one ternary. It picks "" when Utilities.isNullOrEmpty
		// reports the source text as empty, and translatedText otherwise. This group includes the
		// three texts the constructor leaves unregistered, so their keys exist after this call.
		setSurveyUploadIdle(Utilities.isNullOrEmpty(from.getSurveyUploadIdle()) ? "" : translatedText);
		setSurveyUploadInvalidField(Utilities.isNullOrEmpty(from.getSurveyUploadInvalidField()) ? "" : translatedText);
		setSurveyUploadFileWaitingForSize(Utilities.isNullOrEmpty(from.getSurveyUploadFileWaitingForSize()) ? "" : translatedText);
		setSurveyUploadFileSizeNotAvailable(Utilities.isNullOrEmpty(from.getSurveyUploadFileSizeNotAvailable()) ? "" : translatedText);
		setSurveyUploadFileLoading(Utilities.isNullOrEmpty(from.getSurveyUploadFileLoading()) ? "" : translatedText);
		setSurveyUploadFileLoadError(Utilities.isNullOrEmpty(from.getSurveyUploadFileLoadError()) ? "" : translatedText);
		setSurveyUploadFileProcessing(Utilities.isNullOrEmpty(from.getSurveyUploadFileProcessing()) ? "" : translatedText);
		setSurveyUploadFileProcessingComplete(Utilities.isNullOrEmpty(from.getSurveyUploadFileProcessingComplete()) ? "" : translatedText);
		setSurveyUploadFileProcessingAborted(Utilities.isNullOrEmpty(from.getSurveyUploadFileProcessingAborted()) ? "" : translatedText);
		setSurveyUploadFileProcessingError(Utilities.isNullOrEmpty(from.getSurveyUploadFileProcessingError()) ? "" : translatedText);
		setSurveyUploadFileProcessingRevertError(Utilities.isNullOrEmpty(from.getSurveyUploadFileProcessingRevertError()) ? "" : translatedText);
		setSurveyUploadFileRemoveError(Utilities.isNullOrEmpty(from.getSurveyUploadFileRemoveError()) ? "" : translatedText);
		setSurveyUploadTapToCancel(Utilities.isNullOrEmpty(from.getSurveyUploadTapToCancel()) ? "" : translatedText);
		setSurveyUploadTapToRetry(Utilities.isNullOrEmpty(from.getSurveyUploadTapToRetry()) ? "" : translatedText);
		setSurveyUploadTapToUndo(Utilities.isNullOrEmpty(from.getSurveyUploadTapToUndo()) ? "" : translatedText);
		setSurveyUploadFileTypeNotAllowed(Utilities.isNullOrEmpty(from.getSurveyUploadFileTypeNotAllowed()) ? "" : translatedText);
		setSurveyUploadMaxFileSizeExceeded(Utilities.isNullOrEmpty(from.getSurveyUploadMaxFileSizeExceeded()) ? "" : translatedText);
		setSurveyUploadMaxFileSize(Utilities.isNullOrEmpty(from.getSurveyUploadMaxFileSize()) ? "" : translatedText);

		//Save/Return
		String oldSurveyComebackHelp = from.getSurveyComebackHelp();
		// Save-and-return texts use the explicit null-or-"" test again. The email subject and body
		// become translatedText like the rest, so any text the body held is replaced.
		if (oldSurveyComebackHelp != null && !oldSurveyComebackHelp.equals("")) {
			setSurveyComebackHelp(translatedText);
		} else {
			setSurveyComebackHelp("");
		}
		String oldSurveyComebackEmail = from.getSurveyComebackEmail();
		if (oldSurveyComebackEmail != null && !oldSurveyComebackEmail.equals("")) {
			setSurveyComebackEmail(translatedText);
		} else {
			setSurveyComebackEmail("");
		}
		String oldSurveyComebackEmailSubject = from.getSurveyComebackEmailSubject();
		if (oldSurveyComebackEmailSubject != null && !oldSurveyComebackEmailSubject.equals("")) {
			setSurveyComebackEmailSubject(translatedText);
		} else {
			setSurveyComebackEmailSubject("");
		}
		String oldSurveyComebackEmailBody = from.getSurveyComebackEmailBody();
		if (oldSurveyComebackEmailBody != null && !oldSurveyComebackEmailBody.equals("")) {
			setSurveyComebackEmailBody(translatedText);
		} else {
			setSurveyComebackEmailBody("");
		}
		String oldSurveyComebackLinkSent = from.getSurveyComebackLinkSent();
		if (oldSurveyComebackLinkSent != null && !oldSurveyComebackLinkSent.equals("")) {
			setSurveyComebackLinkSent(translatedText);
		} else {
			setSurveyComebackLinkSent("");
		}
		String oldSurveyComebackSendButton = from.getSurveyComebackSendButton();
		if (oldSurveyComebackSendButton != null && !oldSurveyComebackSendButton.equals("")) {
			setSurveyComebackSendButton(translatedText);
		} else {
			setSurveyComebackSendButton("");
		}
		String oldSurveyComebackInvalidEmail = from.getSurveyComebackInvalidEmail();
		if (oldSurveyComebackInvalidEmail != null && !oldSurveyComebackInvalidEmail.equals("")) {
			setSurveyComebackInvalidEmail(translatedText);
		} else {
			setSurveyComebackInvalidEmail("");
		}
		
		//Login
		String oldSurveyLoginInviteeId = from.getSurveyLoginInviteeId();
		// Login texts come last. After this block every text field of the target has been
		// reassigned, and only windowTitle keeps a value taken from the source.
		if (oldSurveyLoginInviteeId != null && !oldSurveyLoginInviteeId.equals("")) {
			setSurveyLoginInviteeId(translatedText);
		} else {
			setSurveyLoginInviteeId("");
		}
		String oldSurveyLoginInviteeIdKey = from.getSurveyLoginInviteeIdKey();
		if (oldSurveyLoginInviteeIdKey != null && !oldSurveyLoginInviteeIdKey.equals("")) {
			setSurveyLoginInviteeIdKey(translatedText);
		} else {
			setSurveyLoginInviteeIdKey("");
		}
		String oldSurveyLoginPassword = from.getSurveyLoginPassword();
		if (oldSurveyLoginPassword != null && !oldSurveyLoginPassword.equals("")) {
			setSurveyLoginPassword(translatedText);
		} else {
			setSurveyLoginPassword("");
		}
		String oldSurveyLoginRespondentId = from.getSurveyLoginRespondentId();
		if (oldSurveyLoginRespondentId != null && !oldSurveyLoginRespondentId.equals("")) {
			setSurveyLoginRespondentId(translatedText);
		} else {
			setSurveyLoginRespondentId("");
		}
		String oldSurveyLoginTicket = from.getSurveyLoginTicket();
		if (oldSurveyLoginTicket != null && !oldSurveyLoginTicket.equals("")) {
			setSurveyLoginTicket(translatedText);
		} else {
			setSurveyLoginTicket("");
		}
		String oldSurveyLoginButton = from.getSurveyLoginButton();
		if (oldSurveyLoginButton != null && !oldSurveyLoginButton.equals("")) {
			setSurveyLoginButton(translatedText);
		} else {
			setSurveyLoginButton("");
		}
		String oldSurveyLoginReturnHelp = from.getSurveyLoginReturnHelp();
		if (oldSurveyLoginReturnHelp != null && !oldSurveyLoginReturnHelp.equals("")) {
			setSurveyLoginReturnHelp(translatedText);
		} else {
			setSurveyLoginReturnHelp("");
		}
		String oldSurveyLoginPasswordHelp = from.getSurveyLoginPasswordHelp();
		if (oldSurveyLoginPasswordHelp != null && !oldSurveyLoginPasswordHelp.equals("")) {
			setSurveyLoginPasswordHelp(translatedText);
		} else {
			setSurveyLoginPasswordHelp("");
		}
		String oldSurveyLoginInviteeHelp = from.getSurveyLoginInviteeHelp();
		if (oldSurveyLoginInviteeHelp != null && !oldSurveyLoginInviteeHelp.equals("")) {
			setSurveyLoginInviteeHelp(translatedText);
		} else {
			setSurveyLoginInviteeHelp("");
		}
	}
	
	/**
	 * Every setter works in the same order: it records the key, then replaces the field with
	 * PipingString.fromString of the argument. The key stays recorded even if the new value is "",
	 * so textKeys lists texts that were assigned, not texts that have content.
	 */
	public void setCancelButton(String cancelButton) {
		textKeys.put("cancelButton", trueValue);
		this.cancelButton = PipingString.fromString(cancelButton);
	}
	
	/**
	 * The only place the windowTitle key enters textKeys. copyFrom calls this with the source's
	 * title.
	 */
	public void setWindowTitle(String windowTitle) {
		textKeys.put("windowTitle", trueValue);
		this.windowTitle = PipingString.fromString(windowTitle);
	}
	
	/**
	 * Called by copyFrom with translatedText or "", and by compareAndKeepText on the result
	 * instance to write the empty marker. That marker later makes the image group fail in
	 * isTranslationUpToDate.
	 */
	public void setSurveyUploadDenied(String surveyUploadDenied) {
		textKeys.put("surveyUploadDenied", trueValue);
		this.surveyUploadDenied = PipingString.fromString(surveyUploadDenied);
	}
	/**
	 * Image group. The key matches the constructor's entry, so repeated calls keep a single
	 * textKeys entry.
	 */
	public void setSurveyUploadImageName(String surveyUploadImageName) {
		textKeys.put("surveyUploadImageName", trueValue);
		this.surveyUploadImageName = PipingString.fromString(surveyUploadImageName);
	}
	public void setSurveyUploadFileNotFound(String surveyUploadFileNotFound) {
		textKeys.put("surveyUploadFileNotFound", trueValue);
		this.surveyUploadFileNotFound = PipingString.fromString(surveyUploadFileNotFound);
	}
	public void setSurveyUploadImagesOnly(String surveyUploadImagesOnly) {
		textKeys.put("surveyUploadImagesOnly", trueValue);
		this.surveyUploadImagesOnly = PipingString.fromString(surveyUploadImagesOnly);
	}
	public void setSurveyUploadTooBig(String surveyUploadTooBig) {
		textKeys.put("surveyUploadTooBig", trueValue);
		this.surveyUploadTooBig = PipingString.fromString(surveyUploadTooBig);
	}
	/**
	 * The select title, help and label setters are independent. Setting one does not touch the
	 * other two fields or their keys.
	 */
	public void setSurveyUploadSelectTitle(String surveyUploadSelectTitle) {
		textKeys.put("surveyUploadSelectTitle", trueValue);
		this.surveyUploadSelectTitle = PipingString.fromString(surveyUploadSelectTitle);
	}
	public void setSurveyUploadSelectHelp(String surveyUploadSelectHelp) {
		textKeys.put("surveyUploadSelectHelp", trueValue);
		this.surveyUploadSelectHelp = PipingString.fromString(surveyUploadSelectHelp);
	}
	public void setSurveyUploadSelectLabel(String surveyUploadSelectLabel) {
		textKeys.put("surveyUploadSelectLabel", trueValue);
		this.surveyUploadSelectLabel = PipingString.fromString(surveyUploadSelectLabel);
	}
	/**
	 * The button setters for select, upload, close, start and back all write into the image group
	 * that uploadImages gates.
	 */
	public void setSurveyUploadButtonSelect(String surveyUploadButtonSelect) {
		textKeys.put("surveyUploadButtonSelect", trueValue);
		this.surveyUploadButtonSelect = PipingString.fromString(surveyUploadButtonSelect);
	}
	public void setSurveyUploadButtonUpload(String surveyUploadButtonUpload) {
		textKeys.put("surveyUploadButtonUpload", trueValue);
		this.surveyUploadButtonUpload = PipingString.fromString(surveyUploadButtonUpload);
	}
	public void setSurveyUploadButtonClose(String surveyUploadButtonClose) {
		textKeys.put("surveyUploadButtonClose", trueValue);
		this.surveyUploadButtonClose = PipingString.fromString(surveyUploadButtonClose);
	}
	public void setSurveyUploadButtonStart(String surveyUploadButtonStart) {
		textKeys.put("surveyUploadButtonStart", trueValue);
		this.surveyUploadButtonStart = PipingString.fromString(surveyUploadButtonStart);
	}
	public void setSurveyUploadButtonBack(String surveyUploadButtonBack) {
		textKeys.put("surveyUploadButtonBack", trueValue);
		this.surveyUploadButtonBack = PipingString.fromString(surveyUploadButtonBack);
	}
	/**
	 * The new-upload setters (title, help, image, name) end the image group. compareAndKeepText
	 * writes the marker through them when the translation lacks these texts.
	 */
	public void setSurveyUploadNewTitle(String surveyUploadNewTitle) {
		textKeys.put("surveyUploadNewTitle", trueValue);
		this.surveyUploadNewTitle = PipingString.fromString(surveyUploadNewTitle);
	}
	public void setSurveyUploadNewHelp(String surveyUploadNewHelp) {
		textKeys.put("surveyUploadNewHelp", trueValue);
		this.surveyUploadNewHelp = PipingString.fromString(surveyUploadNewHelp);
	}
	public void setSurveyUploadNewImage(String surveyUploadNewImage) {
		textKeys.put("surveyUploadNewImage", trueValue);
		this.surveyUploadNewImage = PipingString.fromString(surveyUploadNewImage);
	}
	public void setSurveyUploadNewName(String surveyUploadNewName) {
		textKeys.put("surveyUploadNewName", trueValue);
		this.surveyUploadNewName = PipingString.fromString(surveyUploadNewName);
	}
	/**
	 * File group, gated on uploadFiles in both checking methods. The key spelling equals the field
	 * name here.
	 */
	public void setSurveyUploadIdle(String surveyUploadIdle) {
		textKeys.put("surveyUploadIdle", trueValue);
		this.surveyUploadIdle = PipingString.fromString(surveyUploadIdle);
	}
	public void setSurveyUploadInvalidField(String surveyUploadInvalidField) {
		textKeys.put("surveyUploadInvalidField", trueValue);
		this.surveyUploadInvalidField = PipingString.fromString(surveyUploadInvalidField);
	}
	public void setSurveyUploadFileWaitingForSize(String surveyUploadFileWaitingForSize) {
		textKeys.put("surveyUploadFileWaitingForSize", trueValue);
		this.surveyUploadFileWaitingForSize = PipingString.fromString(surveyUploadFileWaitingForSize);
	}
	/**
	 * Writes the shortened key surveyUploadFileSizeNotAvail, the same one the constructor
	 * registers, rather than the full field name.
	 */
	public void setSurveyUploadFileSizeNotAvailable(String surveyUploadFileSizeNotAvailable) {
		textKeys.put("surveyUploadFileSizeNotAvail", trueValue);
		this.surveyUploadFileSizeNotAvailable = PipingString.fromString(surveyUploadFileSizeNotAvailable);
	}
	public void setSurveyUploadFileLoading(String surveyUploadFileLoading) {
		textKeys.put("surveyUploadFileLoading", trueValue);
		this.surveyUploadFileLoading = PipingString.fromString(surveyUploadFileLoading);
	}
	public void setSurveyUploadFileLoadError(String surveyUploadFileLoadError) {
		textKeys.put("surveyUploadFileLoadError", trueValue);
		this.surveyUploadFileLoadError = PipingString.fromString(surveyUploadFileLoadError);
	}
	/**
	 * Writes surveyUploadFileProc. This setter and the next three use abbreviated keys that must
	 * stay in step with the constructor's entries.
	 */
	public void setSurveyUploadFileProcessing(String surveyUploadFileProcessing) {
		textKeys.put("surveyUploadFileProc", trueValue);
		this.surveyUploadFileProcessing = PipingString.fromString(surveyUploadFileProcessing);
	}
	public void setSurveyUploadFileProcessingComplete(String surveyUploadFileProcessingComplete) {
		textKeys.put("surveyUploadFileProcComplete", trueValue);
		this.surveyUploadFileProcessingComplete = PipingString.fromString(surveyUploadFileProcessingComplete);
	}
	public void setSurveyUploadFileProcessingAborted(String surveyUploadFileProcessingAborted) {
		textKeys.put("surveyUploadFileProcAborted", trueValue);
		this.surveyUploadFileProcessingAborted = PipingString.fromString(surveyUploadFileProcessingAborted);
	}
	public void setSurveyUploadFileProcessingError(String surveyUploadFileProcessingError) {
		textKeys.put("surveyUploadFileProcError", trueValue);
		this.surveyUploadFileProcessingError = PipingString.fromString(surveyUploadFileProcessingError);
	}
	/**
	 * Writes surveyUploadFileProcRevertErr, the most shortened key of the group, matching the
	 * constructor.
	 */
	public void setSurveyUploadFileProcessingRevertError(String surveyUploadFileProcessingRevertError) {
		textKeys.put("surveyUploadFileProcRevertErr", trueValue);
		this.surveyUploadFileProcessingRevertError = PipingString.fromString(surveyUploadFileProcessingRevertError);
	}
	public void setSurveyUploadFileRemoveError(String surveyUploadFileRemoveError) {
		textKeys.put("surveyUploadFileRemoveError", trueValue);
		this.surveyUploadFileRemoveError = PipingString.fromString(surveyUploadFileRemoveError);
	}
	public void setSurveyUploadTapToCancel(String surveyUploadTapToCancel) {
		textKeys.put("surveyUploadTapToCancel", trueValue);
		this.surveyUploadTapToCancel = PipingString.fromString(surveyUploadTapToCancel);
	}
	public void setSurveyUploadTapToRetry(String surveyUploadTapToRetry) {
		textKeys.put("surveyUploadTapToRetry", trueValue);
		this.surveyUploadTapToRetry = PipingString.fromString(surveyUploadTapToRetry);
	}
	public void setSurveyUploadTapToUndo(String surveyUploadTapToUndo) {
		textKeys.put("surveyUploadTapToUndo", trueValue);
		this.surveyUploadTapToUndo = PipingString.fromString(surveyUploadTapToUndo);
	}
	/**
	 * This setter is the only source of the surveyUploadFileTypeNotAllowed key, because the
	 * constructor does not register it.
	 */
	public void setSurveyUploadFileTypeNotAllowed(String surveyUploadFileTypeNotAllowed) {
		textKeys.put("surveyUploadFileTypeNotAllowed", trueValue);
		this.surveyUploadFileTypeNotAllowed = PipingString.fromString(surveyUploadFileTypeNotAllowed);
	}
	/**
	 * Writes the shortened key surveyUploadMaxFileSizeExceed. The constructor registers no key for
	 * this text, so this setter is the key's only source.
	 */
	public void setSurveyUploadMaxFileSizeExceeded(String surveyUploadMaxFileSizeExceeded) {
		textKeys.put("surveyUploadMaxFileSizeExceed", trueValue);
		this.surveyUploadMaxFileSizeExceeded = PipingString.fromString(surveyUploadMaxFileSizeExceeded);
	}
	/**
	 * This setter is the only source of the surveyUploadMaxFileSize key, because the constructor
	 * does not register it.
	 */
	public void setSurveyUploadMaxFileSize(String surveyUploadMaxFileSize) {
		textKeys.put("surveyUploadMaxFileSize", trueValue);
		this.surveyUploadMaxFileSize = PipingString.fromString(surveyUploadMaxFileSize);
	}
	/**
	 * Save-and-return group, gated on comeback. compareAndKeepText writes the marker here when the
	 * translation's help text is blank.
	 */
	public void setSurveyComebackHelp(String surveyComebackHelp) {
		textKeys.put("surveyComebackHelp", trueValue);
		this.surveyComebackHelp = PipingString.fromString(surveyComebackHelp);
	}
	public void setSurveyComebackEmail(String surveyComebackEmail) {
		textKeys.put("surveyComebackEmail", trueValue);
		this.surveyComebackEmail = PipingString.fromString(surveyComebackEmail);
	}
	public void setSurveyComebackEmailSubject(String surveyComebackEmailSubject) {
		textKeys.put("surveyComebackEmailSubject", trueValue);
		this.surveyComebackEmailSubject = PipingString.fromString(surveyComebackEmailSubject);
	}
	/**
	 * The email body is handled like a short label. The whole value is replaced, and a marker
	 * written here makes the comeback group fail.
	 */
	public void setSurveyComebackEmailBody(String surveyComebackEmailBody) {
		textKeys.put("surveyComebackEmailBody", trueValue);
		this.surveyComebackEmailBody = PipingString.fromString(surveyComebackEmailBody);
	}
	public void setSurveyComebackLinkSent(String surveyComebackLinkSent) {
		textKeys.put("surveyComebackLinkSent", trueValue);
		this.surveyComebackLinkSent = PipingString.fromString(surveyComebackLinkSent);
	}
	public void setSurveyComebackSendButton(String surveyComebackSendButton) {
		textKeys.put("surveyComebackSendButton", trueValue);
		this.surveyComebackSendButton = PipingString.fromString(surveyComebackSendButton);
	}
	public void setSurveyComebackInvalidEmail(String surveyComebackInvalidEmail) {
		textKeys.put("surveyComebackInvalidEmail", trueValue);
		this.surveyComebackInvalidEmail = PipingString.fromString(surveyComebackInvalidEmail);
	}
	/**
	 * Login setters are also the path compareAndKeepText uses to mark missing login texts, with no
	 * flag involved.
	 */
	public void setSurveyLoginInviteeId(String surveyLoginInviteeId) {
		textKeys.put("surveyLoginInviteeId", trueValue);
		this.surveyLoginInviteeId = PipingString.fromString(surveyLoginInviteeId);
	}	
	/**
	 * The key matches the constructor's surveyLoginInviteeIdKey entry, distinct from the plain
	 * surveyLoginInviteeId key.
	 */
	public void setSurveyLoginInviteeIdKey(String surveyLoginInviteeIdKey) {
		textKeys.put("surveyLoginInviteeIdKey",trueValue);
		this.surveyLoginInviteeIdKey = PipingString.fromString(surveyLoginInviteeIdKey);
	}
	public void setSurveyLoginPassword(String surveyLoginPassword) {
		textKeys.put("surveyLoginPassword",trueValue);
		this.surveyLoginPassword = PipingString.fromString(surveyLoginPassword);
	}
	public void setSurveyLoginRespondentId(String surveyLoginRespondentId) {
		textKeys.put("surveyLoginRespondentId",trueValue);
		this.surveyLoginRespondentId = PipingString.fromString(surveyLoginRespondentId);
	}
	public void setSurveyLoginTicket(String surveyLoginTicket) {
		textKeys.put("surveyLoginTicket",trueValue);
		this.surveyLoginTicket = PipingString.fromString(surveyLoginTicket);
	}
	public void setSurveyLoginButton(String surveyLoginButton) {
		textKeys.put("surveyLoginButton",trueValue);
		this.surveyLoginButton = PipingString.fromString(surveyLoginButton);
	}
	public void setSurveyLoginReturnHelp(String surveyLoginReturnHelp) {
		textKeys.put("surveyLoginReturnHelp",trueValue);
		this.surveyLoginReturnHelp = PipingString.fromString(surveyLoginReturnHelp);
	}
	public void setSurveyLoginPasswordHelp(String surveyLoginPasswordHelp) {
		textKeys.put("surveyLoginPasswordHelp",trueValue);
		this.surveyLoginPasswordHelp = PipingString.fromString(surveyLoginPasswordHelp);
	}
	/**
	 * The last login setter. All nine login keys are already present from construction unless
	 * clear() has emptied the map since.
	 */
	public void setSurveyLoginInviteeHelp(String surveyLoginInviteeHelp) {
		textKeys.put("surveyLoginInviteeHelp",trueValue);
		this.surveyLoginInviteeHelp = PipingString.fromString(surveyLoginInviteeHelp);
	}

	
	
	/**
	 * Returns the live map, not a copy. Changes made by a caller, and a later clear(), are seen on
	 * both sides. getTextKeyMap returns this same object.
	 */
	public HashMap getTextKeys() {
		return this.textKeys;
	}
	
	/**
	 * String getters turn the stored PipingString into a String through PipingString.stringOf.
	 * copyFrom and compareAndKeepText read texts only through these getters, never through the
	 * fields of another instance.
	 */
	public String getCancelButton() {
		return PipingString.stringOf(this.cancelButton);
	}
	/**
	 * Reads the field without the this prefix, which gives the same result. copyFrom uses this
	 * getter to carry the title over.
	 */
	public String getWindowTitle() {
		return PipingString.stringOf(windowTitle);
	}
	
    /**
     * The image-group getters are what copyFrom tests on the source instance and what
     * compareAndKeepText tests on the result instance.
     */
    public String getSurveyUploadDenied() {
    	return PipingString.stringOf(this.surveyUploadDenied);
    }

	public String getSurveyUploadImageName() {
		return (PipingString.stringOf(this.surveyUploadImageName));
	}

    public String getSurveyUploadFileNotFound() {
    	return PipingString.stringOf(this.surveyUploadFileNotFound);
    }

	public String getSurveyUploadImagesOnly() {
		return (PipingString.stringOf(this.surveyUploadImagesOnly));
	}

    public String getSurveyUploadTooBig() {
    	return PipingString.stringOf(this.surveyUploadTooBig);
    }

    public String getSurveyUploadSelectTitle() {
    	return PipingString.stringOf(this.surveyUploadSelectTitle);
    }

    public String getSurveyUploadSelectHelp() {
    	return PipingString.stringOf(this.surveyUploadSelectHelp);
    }

    public String getSurveyUploadSelectLabel() {
    	return PipingString.stringOf(this.surveyUploadSelectLabel);
    }

    public String getSurveyUploadButtonSelect() {
    	return PipingString.stringOf(this.surveyUploadButtonSelect);
    }

    public String getSurveyUploadButtonUpload() {
    	return PipingString.stringOf(this.surveyUploadButtonUpload);
    }

	public String getSurveyUploadButtonClose() {
		return (PipingString.stringOf(this.surveyUploadButtonClose));
	}
	
    public String getSurveyUploadButtonStart() {
    	return PipingString.stringOf(this.surveyUploadButtonStart);
    }

    public String getSurveyUploadButtonBack() {
    	return PipingString.stringOf(this.surveyUploadButtonBack);
    }

    public String getSurveyUploadNewTitle() {
    	return PipingString.stringOf(this.surveyUploadNewTitle);
    }

	public String getSurveyUploadNewHelp() {
		return (PipingString.stringOf(this.surveyUploadNewHelp));
	}

    public String getSurveyUploadNewImage() {
    	return PipingString.stringOf(this.surveyUploadNewImage);
    }

    public String getSurveyUploadNewName() {
    	return PipingString.stringOf(this.surveyUploadNewName);
    }

	/**
	 * The file-group getters are read in copyFrom through Utilities.isNullOrEmpty, unlike the
	 * image and login getters, which are compared with equals("").
	 */
	public String getSurveyUploadIdle() {
		return (PipingString.stringOf(this.surveyUploadIdle));
	}

	public String getSurveyUploadInvalidField() {
		return (PipingString.stringOf(this.surveyUploadInvalidField));
	}

	public String getSurveyUploadFileWaitingForSize() {
		return (PipingString.stringOf(this.surveyUploadFileWaitingForSize));
	}

	public String getSurveyUploadFileSizeNotAvailable() {
		return (PipingString.stringOf(this.surveyUploadFileSizeNotAvailable));
	}

	public String getSurveyUploadFileLoading() {
		return (PipingString.stringOf(this.surveyUploadFileLoading));
	}

	public String getSurveyUploadFileLoadError() {
		return (PipingString.stringOf(this.surveyUploadFileLoadError));
	}

	public String getSurveyUploadFileProcessing() {
		return (PipingString.stringOf(this.surveyUploadFileProcessing));
	}

	public String getSurveyUploadFileProcessingComplete() {
		return (PipingString.stringOf(this.surveyUploadFileProcessingComplete));
	}

	public String getSurveyUploadFileProcessingAborted() {
		return (PipingString.stringOf(this.surveyUploadFileProcessingAborted));
	}

	public String getSurveyUploadFileProcessingError() {
		return (PipingString.stringOf(this.surveyUploadFileProcessingError));
	}

	public String getSurveyUploadFileProcessingRevertError() {
		return (PipingString.stringOf(this.surveyUploadFileProcessingRevertError));
	}

	public String getSurveyUploadFileRemoveError() {
		return (PipingString.stringOf(this.surveyUploadFileRemoveError));
	}

	public String getSurveyUploadTapToCancel() {
		return (PipingString.stringOf(this.surveyUploadTapToCancel));
	}

	public String getSurveyUploadTapToRetry() {
		return (PipingString.stringOf(this.surveyUploadTapToRetry));
	}

	public String getSurveyUploadTapToUndo() {
		return (PipingString.stringOf(this.surveyUploadTapToUndo));
	}

	public String getSurveyUploadFileTypeNotAllowed() {
		return (PipingString.stringOf(this.surveyUploadFileTypeNotAllowed));
	}

	/**
	 * Returns the maximum-size-exceeded text whose key is tracked under the shortened name
	 * surveyUploadMaxFileSizeExceed.
	 */
	public String getSurveyUploadMaxFileSizeExceeded() {
		return (PipingString.stringOf(this.surveyUploadMaxFileSizeExceeded));
	}
	
	public String getSurveyUploadMaxFileSize() {
		return (PipingString.stringOf(this.surveyUploadMaxFileSize));
	}

	/**
	 * The comeback getters feed copyFrom's and compareAndKeepText's tests. A getter can return the
	 * marker text itself after compareAndKeepText has run.
	 */
	public String getSurveyComebackHelp() {
		return (PipingString.stringOf(this.surveyComebackHelp));
	}

	public String getSurveyComebackEmail() {
		return (PipingString.stringOf(this.surveyComebackEmail));
	}

	public String getSurveyComebackEmailSubject() {
		return (PipingString.stringOf(this.surveyComebackEmailSubject));
	}

	public String getSurveyComebackEmailBody() {
		return (PipingString.stringOf(this.surveyComebackEmailBody));
	}

	public String getSurveyComebackLinkSent() {
		return (PipingString.stringOf(this.surveyComebackLinkSent));
	}

	public String getSurveyComebackSendButton() {
		return (PipingString.stringOf(this.surveyComebackSendButton));
	}

	public String getSurveyComebackInvalidEmail() {
		return (PipingString.stringOf(this.surveyComebackInvalidEmail));
	}
	
	/**
	 * The login getters are tested in compareAndKeepText without any flag, matching the
	 * unconditional login check in isTranslationUpToDate.
	 */
	public String getSurveyLoginInviteeId() {
		return (PipingString.stringOf(this.surveyLoginInviteeId));
	}

	public String getSurveyLoginInviteeIdKey() {
		return (PipingString.stringOf(this.surveyLoginInviteeIdKey));
	}
	
	public String getSurveyLoginPassword() {
		return (PipingString.stringOf(this.surveyLoginPassword));
	}

	public String getSurveyLoginRespondentId() {
		return (PipingString.stringOf(this.surveyLoginRespondentId));
	}

	public String getSurveyLoginTicket() {
		return (PipingString.stringOf(this.surveyLoginTicket));
	}

	public String getSurveyLoginButton() {
		return (PipingString.stringOf(this.surveyLoginButton));
	}

	public String getSurveyLoginReturnHelp() {
		return (PipingString.stringOf(this.surveyLoginReturnHelp));
	}

	public String getSurveyLoginPasswordHelp() {
		return (PipingString.stringOf(this.surveyLoginPasswordHelp));
	}

	/**
	 * The last String getter. The PipingString accessors further down return the fields themselves
	 * instead.
	 */
	public String getSurveyLoginInviteeHelp() {
		return (PipingString.stringOf(this.surveyLoginInviteeHelp));
	}

	/**
	 * Checks if all translated texts are up to date (there is no empty text marker in any of the translatable text attribute)
	 * @param uploadFiles <code>true</code> to include upload files texts, <code>false</code> to exclude upload files texts
	 * @param uploadImages <code>true</code> to include upload images texts, <code>false</code> to exclude upload images texts
	 * @param comeback <code>true</code> to include "come back later texts", <code>false</code> to exclude "come back later texts"
	 * @return <code>true</code> if all texts are up to date, <code>false</code> if at least one text is outdated
	 */
	public boolean isTranslationUpToDate(boolean uploadFiles, boolean uploadImages, boolean comeback) {
		// Groups are tested in a fixed order: images, files, save-and-return, then login. The
		// first group holding a marker ends the call with false, so later groups are neither
		// inspected nor logged. Example: with uploadImages false, uploadFiles true and
		// surveyUploadTapToRetry holding the marker, the call returns false at the files group,
		// however the login texts look.
		if (uploadImages && (containsEmptyMarker(this.surveyUploadDenied) || containsEmptyMarker(this.surveyUploadImageName) || 
							 containsEmptyMarker(this.surveyUploadFileNotFound) || containsEmptyMarker(this.surveyUploadImagesOnly) || 
							 containsEmptyMarker(this.surveyUploadTooBig) || containsEmptyMarker(this.surveyUploadSelectTitle) ||
						     containsEmptyMarker(this.surveyUploadSelectHelp) || containsEmptyMarker(this.surveyUploadSelectLabel) || 
						   	 containsEmptyMarker(this.surveyUploadButtonSelect) || containsEmptyMarker(this.surveyUploadButtonUpload) || 
							 containsEmptyMarker(this.surveyUploadButtonClose) ||containsEmptyMarker(this.surveyUploadButtonStart) || 
							 containsEmptyMarker(this.surveyUploadButtonBack) || containsEmptyMarker(this.surveyUploadNewTitle) ||
							 containsEmptyMarker(this.surveyUploadNewHelp) || containsEmptyMarker(this.surveyUploadNewImage) || 
							 containsEmptyMarker(this.surveyUploadNewName))) {
			// The log text names setTranslationStatus although it is written from this method.
			// Searching logs by this method's name will not find it.
			log.debug("SurveyTexts.setTranslationStatus(): Upload images text attributes are NOT up to date");
			return false;
		}
		// The file group covers eighteen texts, including the three the constructor does not
		// register in textKeys.
		if (uploadFiles &&
			(containsEmptyMarker(this.surveyUploadIdle) ||
			 containsEmptyMarker(this.surveyUploadInvalidField) ||
			 containsEmptyMarker(this.surveyUploadFileWaitingForSize) ||
			 containsEmptyMarker(this.surveyUploadFileSizeNotAvailable) ||
			 containsEmptyMarker(this.surveyUploadFileLoading) ||
			 containsEmptyMarker(this.surveyUploadFileLoadError) ||
			 containsEmptyMarker(this.surveyUploadFileProcessing) ||
			 containsEmptyMarker(this.surveyUploadFileProcessingComplete) ||
			 containsEmptyMarker(this.surveyUploadFileProcessingAborted) ||
			 containsEmptyMarker(this.surveyUploadFileProcessingError) ||
			 containsEmptyMarker(this.surveyUploadFileProcessingRevertError) ||
			 containsEmptyMarker(this.surveyUploadFileRemoveError) ||
			 containsEmptyMarker(this.surveyUploadTapToCancel) ||
			 containsEmptyMarker(this.surveyUploadTapToRetry) ||
			 containsEmptyMarker(this.surveyUploadTapToUndo) ||
			 containsEmptyMarker(this.surveyUploadFileTypeNotAllowed) ||
			 containsEmptyMarker(this.surveyUploadMaxFileSizeExceeded) ||
			 containsEmptyMarker(this.surveyUploadMaxFileSize))) {
			log.debug("SurveyTexts.setTranslationStatus(): Upload files text attributes are NOT up to date");
			return false;
		}
		// The save-and-return group is skipped entirely when comeback is false, even if its texts
		// hold the marker.
		if (comeback && (containsEmptyMarker(this.surveyComebackHelp) || containsEmptyMarker(this.surveyComebackEmail) || 
						 containsEmptyMarker(this.surveyComebackEmailSubject) || containsEmptyMarker(this.surveyComebackEmailBody) ||
						 containsEmptyMarker(this.surveyComebackLinkSent) || containsEmptyMarker(this.surveyComebackSendButton) ||
						 containsEmptyMarker(this.surveyComebackInvalidEmail))) {
			log.debug("SurveyTexts.setTranslationStatus(): Save/return text attributes are NOT up to date");
			return false;
		}

		// Login texts are checked whatever the flags. A marker in any of them makes the result
		// false even when all three flags are false.
		if ((containsEmptyMarker(this.surveyLoginInviteeId) || containsEmptyMarker(this.surveyLoginInviteeIdKey) || 
			 containsEmptyMarker(this.surveyLoginPassword) || containsEmptyMarker(this.surveyLoginRespondentId) || 
			 containsEmptyMarker(this.surveyLoginTicket) || containsEmptyMarker(this.surveyLoginButton) || 
			 containsEmptyMarker(this.surveyLoginReturnHelp) || containsEmptyMarker(this.surveyLoginPasswordHelp) || 
			 containsEmptyMarker(this.surveyLoginInviteeHelp))) {
			log.debug("SurveyTexts.setTranslationStatus(): Login text attributes are NOT up to date");
			return false;
			}
		// Reached only when no enabled group holds the marker. The cancel button and window title
		// are never inspected, so a marker in either does not change the result.
		log.debug("SurveyTexts.setTranslationStatus(): All text attributes are up to date");
		return true;
	}
	
	private boolean containsEmptyMarker(PipingString pipeString) {
		if (pipeString != null && pipeString.indexOf("<@empty@>") != -1) {
			return true;
		} else {
			return false;
		}
	}
	
	//sets the empty marker on each text of the given translation that is empty there but set in this object
	protected SurveyTexts compareAndKeepText(SurveyTexts result, boolean uploadFiles, boolean uploadImages, boolean comeback) {
		// Changes and returns the same result instance rather than a new one. A text of result is
		// marked only when three conditions hold: result's text is null or whitespace only, this
		// object's text is non-null and not empty, and the flag for its group is true. Texts that
		// already have content in result are never overwritten.
		log.debug("SurveyTexts.compareAndKeepText(): Compare and keep survey texts in translated survey");

		// Must stay identical to the literal searched for in containsEmptyMarker. That match is
		// how isTranslationUpToDate later finds the texts marked here.
		String emptyMarker = "<@empty@>";
		
		// Example: this object holds "Upload denied", result holds "   " and uploadImages is true,
		// so result gets the marker. With uploadImages false, or with this object's text empty,
		// result keeps "   ". Testing null first keeps trim from being called on null.
		String sTD = result.getSurveyUploadDenied();
		// This object's field is tested for null before toString is called on it, so a null field
		// simply skips the text instead of throwing.
		if ((sTD == null || (sTD.trim().equals(""))) && (surveyUploadDenied != null && !Utilities.isNullOrEmpty(surveyUploadDenied.toString())) && uploadImages) {
			result.setSurveyUploadDenied(emptyMarker);
		}
		String sTI = result.getSurveyUploadImageName();
		if ((sTI == null || (sTI.trim().equals(""))) && (surveyUploadImageName != null && !Utilities.isNullOrEmpty(surveyUploadImageName.toString())) && uploadImages) {
			result.setSurveyUploadImageName(emptyMarker);
		}
		String sTFN = result.getSurveyUploadFileNotFound();
		if ((sTFN == null || (sTFN.trim().equals(""))) && (surveyUploadFileNotFound != null && !Utilities.isNullOrEmpty(surveyUploadFileNotFound.toString())) && uploadImages) {
    		result.setSurveyUploadFileNotFound(emptyMarker);
		}
		String sTIM = result.getSurveyUploadImagesOnly();
		if ((sTIM == null || (sTIM.trim().equals(""))) && (surveyUploadImagesOnly != null && !Utilities.isNullOrEmpty(surveyUploadImagesOnly.toString())) && uploadImages) {
    		result.setSurveyUploadImagesOnly(emptyMarker);
		}
		String sTTB = result.getSurveyUploadTooBig();
		if ((sTTB == null || (sTTB.trim().equals(""))) && (surveyUploadTooBig != null && !Utilities.isNullOrEmpty(surveyUploadTooBig.toString())) && uploadImages) {
    		result.setSurveyUploadTooBig(emptyMarker);
		}
		String sTST = result.getSurveyUploadSelectTitle();
		if ((sTST == null || (sTST.trim().equals(""))) && (surveyUploadSelectTitle != null && !Utilities.isNullOrEmpty(surveyUploadSelectTitle.toString())) && uploadImages) {
    		result.setSurveyUploadSelectTitle(emptyMarker);
		}
		String sTSH = result.getSurveyUploadSelectHelp();
		if ((sTSH == null || (sTSH.trim().equals(""))) && (surveyUploadSelectHelp != null && !Utilities.isNullOrEmpty(surveyUploadSelectHelp.toString())) && uploadImages) {
    		result.setSurveyUploadSelectHelp(emptyMarker);
		}
		String sTSL = result.getSurveyUploadSelectLabel();
		if ((sTSL == null ||(sTSL.trim().equals(""))) && (surveyUploadSelectLabel != null && !Utilities.isNullOrEmpty(surveyUploadSelectLabel.toString())) && uploadImages) {
    		result.setSurveyUploadSelectLabel(emptyMarker);
		}
		String sTBS = result.getSurveyUploadButtonSelect();
		// This condition groups the last two checks in an extra pair of brackets. Since every part
		// is joined by AND, the meaning is the same as in the neighbouring blocks.
		if ((sTBS == null || (sTBS.trim().equals(""))) && ((surveyUploadButtonSelect != null && !Utilities.isNullOrEmpty(surveyUploadButtonSelect.toString())) && uploadImages)) {
    		result.setSurveyUploadButtonSelect(emptyMarker);
		}
		String sTBU = result.getSurveyUploadButtonUpload();
		if ((sTBU == null || (sTBU.trim().equals(""))) && (surveyUploadButtonUpload != null && !Utilities.isNullOrEmpty(surveyUploadButtonUpload.toString())) && uploadImages) {
    		result.setSurveyUploadButtonUpload(emptyMarker);
		}
		String sTBC = result.getSurveyUploadButtonClose();
		if ((sTBC == null || (sTBC.trim().equals(""))) && (surveyUploadButtonClose != null && !Utilities.isNullOrEmpty(surveyUploadButtonClose.toString())) && uploadImages) {
    		result.setSurveyUploadButtonClose(emptyMarker);
		}
		String sTBST = result.getSurveyUploadButtonStart();
		if ((sTBST == null || (sTBST.trim().equals(""))) && (surveyUploadButtonStart != null && !Utilities.isNullOrEmpty(surveyUploadButtonStart.toString())) && uploadImages) {
    		result.setSurveyUploadButtonStart(emptyMarker);
		}
		String sTBB = result.getSurveyUploadButtonBack();
		if ((sTBB == null || (sTBB.trim().equals(""))) && (surveyUploadButtonBack != null && !Utilities.isNullOrEmpty(surveyUploadButtonBack.toString())) && uploadImages) {
    		result.setSurveyUploadButtonBack(emptyMarker);
		}
		String sTNT = result.getSurveyUploadNewTitle();
		if ((sTNT == null || (sTNT.trim().equals(""))) && (surveyUploadNewTitle != null && !Utilities.isNullOrEmpty(surveyUploadNewTitle.toString())) && uploadImages) {
    		result.setSurveyUploadNewTitle(emptyMarker);
		}
		String sTIH = result.getSurveyUploadNewHelp();
		if ((sTIH == null || (sTIH.trim().equals(""))) && (surveyUploadNewHelp != null && !Utilities.isNullOrEmpty(surveyUploadNewHelp.toString())) && uploadImages) {
    		result.setSurveyUploadNewHelp(emptyMarker);
		}
		String sTIMG = result.getSurveyUploadNewImage();
		if ((sTIMG == null || (sTIMG.trim().equals(""))) && (surveyUploadNewImage != null && !Utilities.isNullOrEmpty(surveyUploadNewImage.toString())) && uploadImages) {
    		result.setSurveyUploadNewImage(emptyMarker);
		}
		String sTNM = result.getSurveyUploadNewName();
		if ((sTNM == null || (sTNM.trim().equals(""))) && (surveyUploadNewName != null && !Utilities.isNullOrEmpty(surveyUploadNewName.toString())) && uploadImages) {
    		result.setSurveyUploadNewName(emptyMarker);
		}
		// The file-upload group starts here, gated on uploadFiles. It includes the maximum-size
		// and file-type texts, which isTranslationUpToDate also checks under the same flag.
		String sTIF = result.getSurveyUploadIdle();
		if ((sTIF == null || (sTIF.trim().equals(""))) && (surveyUploadIdle != null && !Utilities.isNullOrEmpty(surveyUploadIdle.toString())) && uploadFiles) {
    		result.setSurveyUploadIdle(emptyMarker);
		}
		String sTIV = result.getSurveyUploadInvalidField();
		if ((sTIV == null || (sTIV.trim().equals(""))) && (surveyUploadInvalidField != null && !Utilities.isNullOrEmpty(surveyUploadInvalidField.toString())) && uploadFiles) {
    		result.setSurveyUploadInvalidField(emptyMarker);
		}
		String sTFWFB = result.getSurveyUploadFileWaitingForSize();
		// Whitespace-only translations are treated as missing here because of trim. copyFrom would
		// have counted the same value as set.
		if ((sTFWFB == null || (sTFWFB.trim().equals(""))) && (surveyUploadFileWaitingForSize != null && !Utilities.isNullOrEmpty(surveyUploadFileWaitingForSize.toString())) && uploadFiles) {
    		result.setSurveyUploadFileWaitingForSize(emptyMarker);
		}
		String sTFSNA = result.getSurveyUploadFileSizeNotAvailable();
		if ((sTFSNA == null || (sTFSNA.trim().equals(""))) && (surveyUploadFileSizeNotAvailable != null && !Utilities.isNullOrEmpty(surveyUploadFileSizeNotAvailable.toString())) && uploadFiles) {
    		result.setSurveyUploadFileSizeNotAvailable(emptyMarker);
		}
		String sTFL = result.getSurveyUploadFileLoading();
		if ((sTFL == null || (sTFL.trim().equals(""))) && (surveyUploadFileLoading != null && !Utilities.isNullOrEmpty(surveyUploadFileLoading.toString())) && uploadFiles) {
    		result.setSurveyUploadFileLoading(emptyMarker);
		}
		String sTFLE = result.getSurveyUploadFileLoadError();
		if ((sTFLE == null || (sTFLE.trim().equals(""))) && (surveyUploadFileLoadError != null && !Utilities.isNullOrEmpty(surveyUploadFileLoadError.toString())) && uploadFiles) {
    		result.setSurveyUploadFileLoadError(emptyMarker);
		}
		String sTFP = result.getSurveyUploadFileProcessing();
		if ((sTFP == null || (sTFP.trim().equals(""))) && (surveyUploadFileProcessing != null && !Utilities.isNullOrEmpty(surveyUploadFileProcessing.toString())) && uploadFiles) {
    		result.setSurveyUploadFileProcessing(emptyMarker);
		}
		String sTFPC = result.getSurveyUploadFileProcessingComplete();
		if ((sTFPC == null || (sTFPC.trim().equals(""))) && (surveyUploadFileProcessingComplete != null && !Utilities.isNullOrEmpty(surveyUploadFileProcessingComplete.toString())) && uploadFiles) {
    		result.setSurveyUploadFileProcessingComplete(emptyMarker);
		}
		String sTFPA = result.getSurveyUploadFileProcessingAborted();
		if ((sTFPA == null || (sTFPA.trim().equals(""))) && (surveyUploadFileProcessingAborted != null && !Utilities.isNullOrEmpty(surveyUploadFileProcessingAborted.toString())) && uploadFiles) {
    		result.setSurveyUploadFileProcessingAborted(emptyMarker);
		}
		String sTFPE = result.getSurveyUploadFileProcessingError();
		if ((sTFPE == null || (sTFPE.trim().equals(""))) && (surveyUploadFileProcessingError != null && !Utilities.isNullOrEmpty(surveyUploadFileProcessingError.toString())) && uploadFiles) {
    		result.setSurveyUploadFileProcessingError(emptyMarker);
		}
		String sTFPRE = result.getSurveyUploadFileProcessingRevertError();
		if ((sTFPRE == null || (sTFPRE.trim().equals(""))) && (surveyUploadFileProcessingRevertError != null && !Utilities.isNullOrEmpty(surveyUploadFileProcessingRevertError.toString())) && uploadFiles) {
    		result.setSurveyUploadFileProcessingRevertError(emptyMarker);
		}
		String sTFRE = result.getSurveyUploadFileRemoveError();
		if ((sTFRE == null || (sTFRE.trim().equals(""))) && (surveyUploadFileRemoveError != null && !Utilities.isNullOrEmpty(surveyUploadFileRemoveError.toString())) && uploadFiles) {
    		result.setSurveyUploadFileRemoveError(emptyMarker);
		}
		String sTTC = result.getSurveyUploadTapToCancel();
		if ((sTTC == null || (sTTC.trim().equals(""))) && (surveyUploadTapToCancel != null && !Utilities.isNullOrEmpty(surveyUploadTapToCancel.toString())) && uploadFiles) {
    		result.setSurveyUploadTapToCancel(emptyMarker);
		}
		String sTTR = result.getSurveyUploadTapToRetry();
		if ((sTTR == null || (sTTR.trim().equals(""))) && (surveyUploadTapToRetry != null && !Utilities.isNullOrEmpty(surveyUploadTapToRetry.toString())) && uploadFiles) {
    		result.setSurveyUploadTapToRetry(emptyMarker);
		}
		String sTTU = result.getSurveyUploadTapToUndo();
		if ((sTTU == null || (sTTU.trim().equals(""))) && (surveyUploadTapToUndo != null && !Utilities.isNullOrEmpty(surveyUploadTapToUndo.toString())) && uploadFiles) {
    		result.setSurveyUploadTapToUndo(emptyMarker);
		}
		String sTFTNA = result.getSurveyUploadFileTypeNotAllowed();
		if ((sTFTNA == null || (sTFTNA.trim().equals(""))) && (surveyUploadFileTypeNotAllowed != null && !Utilities.isNullOrEmpty(surveyUploadFileTypeNotAllowed.toString())) && uploadFiles) {
    		result.setSurveyUploadFileTypeNotAllowed(emptyMarker);
		}
		String sTMFSE = result.getSurveyUploadMaxFileSizeExceeded();
		if ((sTMFSE == null || (sTMFSE.trim().equals(""))) && (surveyUploadMaxFileSizeExceeded != null && !Utilities.isNullOrEmpty(surveyUploadMaxFileSizeExceeded.toString())) && uploadFiles) {
    		result.setSurveyUploadMaxFileSizeExceeded(emptyMarker);
		}
		// The last file-group text. Marking it through its setter also creates its textKeys entry
		// in result if that entry was absent.
		String sTMFS = result.getSurveyUploadMaxFileSize();
		if ((sTMFS == null || (sTMFS.trim().equals(""))) && (surveyUploadMaxFileSize != null && !Utilities.isNullOrEmpty(surveyUploadMaxFileSize.toString())) && uploadFiles) {
    		result.setSurveyUploadMaxFileSize(emptyMarker);
		}
		//Save/Return
		String sTCH = result.getSurveyComebackHelp();
		// The save-and-return group is gated on comeback, the third flag, which copyFrom does not
		// take.
		if ((sTCH == null || (sTCH.trim().equals(""))) && (surveyComebackHelp != null && !Utilities.isNullOrEmpty(surveyComebackHelp.toString())) && comeback) {
			result.setSurveyComebackHelp(emptyMarker);
		}
		String sTCE = result.getSurveyComebackEmail();
		if ((sTCE == null || (sTCE.trim().equals(""))) && (surveyComebackEmail != null && !Utilities.isNullOrEmpty(surveyComebackEmail.toString())) && comeback) {
			result.setSurveyComebackEmail(emptyMarker);
		}
		String sTCES = result.getSurveyComebackEmailSubject();
		if ((sTCES == null || (sTCES.trim().equals(""))) && (surveyComebackEmailSubject != null && !Utilities.isNullOrEmpty(surveyComebackEmailSubject.toString())) && comeback) {
			result.setSurveyComebackEmailSubject(emptyMarker);
		}
		String sTCEB = result.getSurveyComebackEmailBody();
		// Marking the email body replaces the whole blank body with the marker. The comeback group
		// then fails in isTranslationUpToDate until a real body is set.
		if ((sTCEB == null || (sTCEB.trim().equals(""))) && (surveyComebackEmailBody != null && !Utilities.isNullOrEmpty(surveyComebackEmailBody.toString())) && comeback) {
			result.setSurveyComebackEmailBody(emptyMarker);
		}
		String sTCLS = result.getSurveyComebackLinkSent();
		if ((sTCLS == null || (sTCLS.trim().equals(""))) && (surveyComebackLinkSent != null && !Utilities.isNullOrEmpty(surveyComebackLinkSent.toString())) && comeback) {
			result.setSurveyComebackLinkSent(emptyMarker);
		}
		String sTCSB = result.getSurveyComebackSendButton();
		if ((sTCSB == null || (sTCSB.trim().equals(""))) && (surveyComebackSendButton != null && !Utilities.isNullOrEmpty(surveyComebackSendButton.toString())) && comeback) {
			result.setSurveyComebackSendButton(emptyMarker);
		}
		String sTCIE = result.getSurveyComebackInvalidEmail();
		if ((sTCIE == null || (sTCIE.trim().equals(""))) && (surveyComebackInvalidEmail != null && !Utilities.isNullOrEmpty(surveyComebackInvalidEmail.toString())) && comeback) {
			result.setSurveyComebackInvalidEmail(emptyMarker);
		}
		//Login
		String sTSLII = result.getSurveyLoginInviteeId();
		// Login texts have no flag in the condition, mirroring isTranslationUpToDate, which also
		// checks them unconditionally.
		if ((sTSLII == null || (sTSLII.trim().equals(""))) && (surveyLoginInviteeId != null && !Utilities.isNullOrEmpty(surveyLoginInviteeId.toString()))) {
			result.setSurveyLoginInviteeId(emptyMarker);
		}
		String sTSLIK = result.getSurveyLoginInviteeIdKey();
		if ((sTSLIK == null || (sTSLIK.trim().equals(""))) && (surveyLoginInviteeIdKey != null && !Utilities.isNullOrEmpty(surveyLoginInviteeIdKey.toString()))) {
			result.setSurveyLoginInviteeIdKey(emptyMarker);
		}
		String sTSLP = result.getSurveyLoginPassword();
		if ((sTSLP == null || (sTSLP.trim().equals(""))) && (surveyLoginPassword != null && !Utilities.isNullOrEmpty(surveyLoginPassword.toString()))) {
			result.setSurveyLoginPassword(emptyMarker);
		}
		String sTSLRI = result.getSurveyLoginRespondentId();
		if ((sTSLRI == null || (sTSLRI.trim().equals(""))) && (surveyLoginRespondentId != null && !Utilities.isNullOrEmpty(surveyLoginRespondentId.toString()))) {
			result.setSurveyLoginRespondentId(emptyMarker);
		}
		String sTSLT = result.getSurveyLoginTicket();
		if ((sTSLT == null || (sTSLT.trim().equals(""))) && (surveyLoginTicket != null && !Utilities.isNullOrEmpty(surveyLoginTicket.toString()))) {
			result.setSurveyLoginTicket(emptyMarker);
		}
		String sTSLB = result.getSurveyLoginButton();
		if ((sTSLB == null || (sTSLB.trim().equals(""))) && (surveyLoginButton != null && !Utilities.isNullOrEmpty(surveyLoginButton.toString()))) {
			result.setSurveyLoginButton(emptyMarker);
		}
		String sTSLRH = result.getSurveyLoginReturnHelp();
		if ((sTSLRH == null || (sTSLRH.trim().equals(""))) && (surveyLoginReturnHelp != null && !Utilities.isNullOrEmpty(surveyLoginReturnHelp.toString()))) {
			result.setSurveyLoginReturnHelp(emptyMarker);
		}
		String sTSLPH = result.getSurveyLoginPasswordHelp();
		if ((sTSLPH == null || (sTSLPH.trim().equals(""))) && (surveyLoginPasswordHelp != null && !Utilities.isNullOrEmpty(surveyLoginPasswordHelp.toString()))) {
			result.setSurveyLoginPasswordHelp(emptyMarker);
		}
		String sTSLIH = result.getSurveyLoginInviteeHelp();
		if ((sTSLIH == null || (sTSLIH.trim().equals(""))) && (surveyLoginInviteeHelp != null && !Utilities.isNullOrEmpty(surveyLoginInviteeHelp.toString()))) {
			result.setSurveyLoginInviteeHelp(emptyMarker);
		}
		// Because the same object is returned, a caller that ignores the return value still sees
		// the markers in the instance it passed in.
		return result;
	}
	
	/**
	 * Clears the map of text keys in this SurveyTexts object
	 */
	public void clear() {
		// Only the key map is emptied. Every text field keeps its value, so getters still return
		// the old texts while textKeys reports none assigned until setters run again.
		textKeys.clear();
	}
	
	/**
	 * Returns the same map object as getTextKeys, so changes through either are visible through
	 * both.
	 */
	public HashMap getTextKeyMap() {
		return this.textKeys;
	}
	
	/**
	 * Returns the stored PipingString itself instead of a String built by stringOf. There are no
	 * such accessors for the file-upload status texts, which are read only through their String
	 * getters.
	 */
	public PipingString getCancelButtonString() {
		return this.cancelButton;
	}

    /**
     * Image-group accessor. It returns whatever object the last setter or the constructor stored,
     * including one built from the marker.
     */
    public PipingString getSurveyUploadDeniedString() {
    	return this.surveyUploadDenied;
    }

	public PipingString getSurveyUploadImageNameString() {
		return this.surveyUploadImageName;
	}

    public PipingString getSurveyUploadFileNotFoundString() {
    	return this.surveyUploadFileNotFound;
    }

	public PipingString getSurveyUploadImagesOnlyString() {
		return this.surveyUploadImagesOnly;
	}

    public PipingString getSurveyUploadTooBigString() {
    	return this.surveyUploadTooBig;
    }

    public PipingString getSurveyUploadSelectTitleString() {
    	return this.surveyUploadSelectTitle;
    }

    public PipingString getSurveyUploadSelectHelpString() {
    	return this.surveyUploadSelectHelp;
    }

    public PipingString getSurveyUploadSelectLabelString() {
    	return this.surveyUploadSelectLabel;
    }

    public PipingString getSurveyUploadButtonSelectString() {
    	return this.surveyUploadButtonSelect;
    }

    public PipingString getSurveyUploadButtonUploadString() {
    	return this.surveyUploadButtonUpload;
    }

	public PipingString getSurveyUploadButtonCloseString() {
		return this.surveyUploadButtonClose;
	}
	
    public PipingString getSurveyUploadButtonStartString() {
    	return this.surveyUploadButtonStart;
    }
    
    public PipingString getSurveyUploadButtonBackString() {
    	return this.surveyUploadButtonBack;
    }

    public PipingString getSurveyUploadNewTitleString() {
    	return this.surveyUploadNewTitle;
    }

	public PipingString getSurveyUploadNewHelpString() {
		return this.surveyUploadNewHelp;
	}

    public PipingString getSurveyUploadNewImageString() {
    	return this.surveyUploadNewImage;
    }

    public PipingString getSurveyUploadNewNameString() {
    	return this.surveyUploadNewName;
    }

	/**
	 * Save-and-return accessors give the raw PipingString values that compareAndKeepText and
	 * isTranslationUpToDate work on directly.
	 */
	public PipingString getSurveyComebackHelpString() {
		return this.surveyComebackHelp;
	}

	public PipingString getSurveyComebackEmailString() {
		return this.surveyComebackEmail;
	}

	public PipingString getSurveyComebackEmailSubjectString() {
		return this.surveyComebackEmailSubject;
	}

	public PipingString getSurveyComebackEmailBodyString() {
		return this.surveyComebackEmailBody;
	}

	public PipingString getSurveyComebackLinkSentString() {
		return this.surveyComebackLinkSent;
	}

	public PipingString getSurveyComebackSendButtonString() {
		return this.surveyComebackSendButton;
	}

	public PipingString getSurveyComebackInvalidEmailString() {
		return this.surveyComebackInvalidEmail;
	}
	
	/**
	 * Login accessors return the stored objects, which containsEmptyMarker inspects by searching
	 * them for the marker.
	 */
	public PipingString getSurveyLoginInviteeIdString() {
		return this.surveyLoginInviteeId;
	}
	
	public PipingString getSurveyLoginInviteeIdKeyString() {
		return this.surveyLoginInviteeIdKey;
	}
	
	public PipingString getSurveyLoginPasswordString() {
		return this.surveyLoginPassword;
	}

	public PipingString getSurveyLoginRespondentIdString() {
		return this.surveyLoginRespondentId;
	}

	public PipingString getSurveyLoginTicketString() {
		return this.surveyLoginTicket;
	}

	public PipingString getSurveyLoginButtonString() {
		return this.surveyLoginButton;
	}

	public PipingString getSurveyLoginReturnHelpString() {
		return this.surveyLoginReturnHelp;
	}

	public PipingString getSurveyLoginPasswordHelpString() {
		return this.surveyLoginPasswordHelp;
	}

	public PipingString getSurveyLoginInviteeHelpString() {
		return this.surveyLoginInviteeHelp;
	}
	
	/**
	 * Window title accessor. The title takes part in no translation check, so this object is never
	 * marked.
	 */
	public PipingString getWindowTitleString() {
		return this.windowTitle;
	}
}
