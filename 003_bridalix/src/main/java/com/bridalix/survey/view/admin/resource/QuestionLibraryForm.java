/*
 * Struts form bean for a question library screen. It carries the library's id, name and emptiness
 * flag, and the survey and question position an admin is working on. It also holds the settings
 * for importing a library from an uploaded file or a URL, and the encoding for exporting one.
 * Every method only reads or writes one field without checks, so any validation or conversion is
 * left to the code that fills or reads the form.
 */
package com.bridalix.survey.view.admin.resource;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

import org.apache.struts.upload.FormFile;

public class QuestionLibraryForm extends AdminActionForm 
{
    /**
     * Each constant's value is the name of a property of this form; for instance "importFile"
     * matches importFile, so callers can name a field without repeating the literal.
     */
    public static final String 	FIELD_QUESTION_LIB_NAME = "questionLibName";
    public static final String 	FIELD_IMPORT_FILE = "importFile";
    public static final String 	FIELD_IMPORT_URL = "importURL";
    public static final String 	FIELD_IMPORT_NEW_LIBRARY_NAME = "importNewLibraryName";	

	private long questionLibId;
	private String questionLibName;
	/**
	 * A plain flag set from outside; nothing here computes it from the library's contents.
	 */
	private boolean questionLibIsEmpty;

	private int currentQuestionNo;
	private String surveyAction;
	private long surveyId;
	private int questionNo;
	private String moveDirection;
	/**
	 * Raw list with no element type, so callers must cast the elements they take out.
	 */
	private ArrayList iteratorBeans;
	/**
	 * Kept beside importNewLibraryName; the form does not check the two against each other.
	 */
	private boolean importNewLibraryNameSelected;
	private String importNewLibraryName;
	private int importType;
	/**
	 * Struts upload holder for a file sent with a multipart request; it stays null until something
	 * sets it.
	 */
	private FormFile importFile;
	private String importURL;
	private String exportEncoding;
	public String getExportEncoding()
	{
	    return exportEncoding;
	}
	public void setExportEncoding(String encoding)
	{
	    exportEncoding = encoding;
	}
	public int getCurrentQuestionNo() 
	{
		return currentQuestionNo;
	}

	public long getQuestionLibId() {
		return questionLibId;
	}

	public String getQuestionLibName() {
		return questionLibName;
	}

	public int getQuestionNo() {
		return questionNo;
	}

	public String getSurveyAction() {
		return surveyAction;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setCurrentQuestionNo(int i) {
		currentQuestionNo = i;
	}

	public void setQuestionLibId(long l) {
		questionLibId = l;
	}

	public void setQuestionLibName(String string) {
		questionLibName = string;
	}

	public void setQuestionNo(int i) {
		questionNo = i;
	}

	public void setSurveyAction(String string) {
		surveyAction = string;
	}

	public void setSurveyId(long l) {
		surveyId = l;
	}

	/**
	 * @return Returns the importFile.
	 */
	public FormFile getImportFile() {
		return importFile;
	}
	/**
	 * @return Returns the importNewLibraryName.
	 */
	public String getImportNewLibraryName() {
		return importNewLibraryName;
	}
	/**
	 * @return Returns the importNewLibraryNameSelected.
	 */
	public boolean getImportNewLibraryNameSelected() {
		return importNewLibraryNameSelected;
	}
	/**
	 * @return Returns the importType.
	 */
	public int getImportType() {
		return importType;
	}
	
	
	/**
	 * @return Returns the importURL.
	 */
	public String getImportURL() {
		return importURL;
	}
	/**
	 * @param importFile The importFile to set.
	 */
	public void setImportFile(FormFile importFile) {
		this.importFile = importFile;
	}
	/**
	 * @param importNewLibraryName The importNewLibraryName to set.
	 */
	public void setImportNewLibraryName(String importNewLibraryName) {
		this.importNewLibraryName = importNewLibraryName;
	}
	/**
	 * @param importNewLibraryNameSelected The importNewLibraryNameSelected to set.
	 */
	public void setImportNewLibraryNameSelected(boolean importNewLibraryNameSelected) {
		this.importNewLibraryNameSelected = importNewLibraryNameSelected;
	}
	/**
	 * @param importType The importType to set.
	 */
	public void setImportType(int importType) {
		this.importType = importType;
	}
	
	
	/**
	 * @param importURL The importURL to set.
	 */
	public void setImportURL(String importURL) {
		this.importURL = importURL;
	}
	public ArrayList getIteratorBeans() {
		return iteratorBeans;
	}

	public void setIteratorBeans(ArrayList iteratorBeans) {
		this.iteratorBeans = iteratorBeans;
	}

	public String getMoveDirection() {
		return moveDirection;
	}

	public void setMoveDirection(String moveDirection) {
		this.moveDirection = moveDirection;
	}
	public boolean getQuestionLibIsEmpty() {
		return questionLibIsEmpty;
	}
	public void setQuestionLibIsEmpty(boolean questionLibIsEmpty) {
		this.questionLibIsEmpty = questionLibIsEmpty;
	}

}
