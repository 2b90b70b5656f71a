package com.bridalix.survey.view.admin.resource;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

import org.apache.struts.upload.FormFile;

/**
 * Form class for the Question Library administration.
 */
public class QuestionLibraryForm extends AdminActionForm {
	/**
	 * Each constant equals the name of the bean property it refers to, so renaming a field or
	 * property means updating the matching constant.
	 */
	public static final String FIELD_QUESTION_LIB_NAME = "questionLibName";
	public static final String FIELD_IMPORT_FILE = "importFile";
	public static final String FIELD_IMPORT_URL = "importURL";
	public static final String FIELD_IMPORT_NEW_LIBRARY_NAME = "importNewLibraryName";

	/**
	 * Struts fills these through the setters below. Primitive fields stay 0 or false until their
	 * setter runs.
	 */
	private long						questionLibId;
	private String						questionLibName;
	private boolean						questionLibIsEmpty;
	private int							currentQuestionNo;
	private String						surveyAction;
	private long						surveyId;
	private int							questionNo;
	private String						moveDirection;
	/**
	 * This is a raw list, so its element type is not fixed here. It stays null until
	 * setIteratorBeans is called.
	 */
	private ArrayList					iteratorBeans;

	//Import entries
	private boolean						importNewLibraryNameSelected;
	/**
	 * This only matters when importNewLibraryNameSelected is true. The form does not enforce that
	 * pairing itself.
	 */
	private String						importNewLibraryName;
	private int							importType;
	/**
	 * The uploaded import file. Struts only binds it when the request is submitted as multipart.
	 */
	private FormFile					importFile;
	private String						importURL;
	/**
	 * Kept as text exactly as submitted. This form does not check it against any list of known
	 * encodings.
	 */
	private String						exportEncoding;

	/**
	 * Gets the exportEncoding.
	 * @return Returns a String
	 */
	public String getExportEncoding() {
		return exportEncoding;
	}
	/**
	 * Sets the exportEncoding.
	 * @param exportEncoding The exportEncoding to set
	 */
	public void setExportEncoding(String exportEncoding) {
		this.exportEncoding = exportEncoding;
	}









	/**
	 * Returns the currentQuestionNo.
	 * @return int
	 */
	public int getCurrentQuestionNo() {
		return currentQuestionNo;
	}

	/**
	 * Returns the questionLibId.
	 * @return long
	 */
	public long getQuestionLibId() {
		return questionLibId;
	}

	/**
	 * Returns the questionLibName.
	 * @return String
	 */
	public String getQuestionLibName() {
		return questionLibName;
	}

	/**
	 * Returns the questionNo.
	 * @return int
	 */
	public int getQuestionNo() {
		return questionNo;
	}

	/**
	 * Returns the surveyAction.
	 * @return String
	 */
	public String getSurveyAction() {
		return surveyAction;
	}

	/**
	 * Returns the surveyId.
	 * @return long
	 */
	public long getSurveyId() {
		return surveyId;
	}

	/**
	 * Sets the currentQuestionNo.
	 * @param currentQuestionNo The currentQuestionNo to set
	 */
	public void setCurrentQuestionNo(int currentQuestionNo) {
		this.currentQuestionNo = currentQuestionNo;
	}

	/**
	 * Sets the questionLibId.
	 * @param questionLibId The questionLibId to set
	 */
	public void setQuestionLibId(long questionLibId) {
		this.questionLibId = questionLibId;
	}

	/**
	 * Sets the questionLibName.
	 * @param questionLibName The questionLibName to set
	 */
	public void setQuestionLibName(String questionLibName) {
		this.questionLibName = questionLibName;
	}

	/**
	 * Sets the questionNo.
	 * @param questionNo The questionNo to set
	 */
	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}

	/**
	 * Sets the surveyAction.
	 * @param surveyAction The surveyAction to set
	 */
	public void setSurveyAction(String surveyAction) {
		this.surveyAction = surveyAction;
	}

	/**
	 * Sets the surveyId.
	 * @param surveyId The surveyId to set
	 */
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	/**
	 * Gets the importFile.
	 * @return Returns a FormFile
	 */
	public FormFile getImportFile() {
		// Returns null when no file was uploaded or the request was not multipart.
		return importFile;
	}
	/**
	 * Gets the importNewLibraryName.
	 * @return Returns a String
	 */
	public String getImportNewLibraryName() {
		return importNewLibraryName;
	}
	/**
	 * Gets the importNewLibraryNameSelected.
	 * @return Returns a boolean
	 */
	public boolean getImportNewLibraryNameSelected() {
		// Uses the get prefix rather than is, which JavaBeans also accepts for boolean properties.
		return importNewLibraryNameSelected;
	}
	/**
	 * Gets the importType.
	 * @return Returns a int
	 */
	public int getImportType() {
		// Plain int with no range check here; 0 until set.
		return importType;
	}
	/**
	 * Gets the importURL.
	 * @return Returns a String
	 */
	public String getImportURL() {
		return importURL;
	}
	/**
	 * Sets the importFile.
	 * @param importFile The importFile to set
	 */
	public void setImportFile(FormFile importFile) {
		this.importFile = importFile;
	}
	/**
	 * Sets the importNewLibraryName.
	 * @param importNewLibraryName The importNewLibraryName to set
	 */
	public void setImportNewLibraryName(String importNewLibraryName) {
		this.importNewLibraryName = importNewLibraryName;
	}
	/**
	 * Sets the importNewLibraryNameSelected.
	 * @param importNewLibraryNameSelected The importNewLibraryNameSelected to set
	 */
	public void setImportNewLibraryNameSelected(boolean importNewLibraryNameSelected) {
		this.importNewLibraryNameSelected = importNewLibraryNameSelected;
	}
	/**
	 * Sets the importType.
	 * @param importType The importType to set
	 */
	public void setImportType(int importType) {
		this.importType = importType;
	}
	/** 
	 * Sets the importURL.
	 * @param importURL The importURL to set
	 */
	public void setImportURL(String importURL) {
		this.importURL = importURL;
	}
	/**
	 * @return Returns the iteratorBeans.
	 */
	public ArrayList getIteratorBeans() {
		// Returns the stored list itself, so changes made by the caller show up in this form.
		return iteratorBeans;
	}
	/**
	 * @param iteratorBeans The iteratorBeans to set.
	 */
	public void setIteratorBeans(ArrayList iteratorBeans) {
		// Stores the reference passed in without copying it; null is accepted.
		this.iteratorBeans = iteratorBeans;
	}
	/**
	 * @return Returns the moveDirection.
	 */
	public String getMoveDirection() {
		return moveDirection;
	}
	/**
	 * @param moveDirection The moveDirection to set.
	 */
	public void setMoveDirection(String moveDirection) {
		this.moveDirection = moveDirection;
	}
	/**
	 * @return Returns the questionLibIsEmpty.
	 */
	public boolean getQuestionLibIsEmpty() {
		// A flag set by whoever fills the form. It is not computed from iteratorBeans or any other
		// field here.
		return questionLibIsEmpty;
	}
	/**
	 * @param questionLibIsEmpty The questionLibIsEmpty to set.
	 */
	public void setQuestionLibIsEmpty(boolean questionLibIsEmpty) {
		this.questionLibIsEmpty = questionLibIsEmpty;
	}
}
