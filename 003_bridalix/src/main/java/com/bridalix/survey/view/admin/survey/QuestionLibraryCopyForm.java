package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Form to copy questions from a survey to a question library
 * or from a question library to a survey
 *
 */

public class  QuestionLibraryCopyForm extends AdminActionForm {
	/**
	 * Ids and counts read as 0, and the name reads as null, until their setters are called.
	 */
	private long questionLibId;
	private String questionLibName;
	private int questionLibQuesCount;
	private int questionLibQuesNo;
	/**
	 * This flag is stored apart from questionLibQuesCount and is never derived from it. Whoever
	 * sets one must keep the other consistent.
	 */
	private boolean libraryIsEmpty;	
	private boolean accessedFromQuestionList;
	private ArrayList questionLibraries;
	private ArrayList questions;
	/**
	 * Nothing here keeps the copy-from and copy-to flags exclusive. Both default to false and may
	 * both be set.
	 */
	private boolean isCopyFromLibrary;
	private boolean isCopyToLibrary;
	private int[] selectedQuestionNo;

	public boolean getSurveyQuestReplace() {
		return surveyQuestReplace;
	}

	public void setSurveyQuestReplace(boolean surveyQuestReplace) {
		this.surveyQuestReplace = surveyQuestReplace;
	}

	/**
	 * These fields are declared after the accessors that use them. Java allows that, so moving
	 * them changes nothing.
	 */
	private long surveyId;
	private int surveyQuesNo;
	private int surveyQuesCount;
	private boolean surveyQuestReplace;

	/**
	 * Return the questionLibraryId
	 *
	 * @return the questionLibId
	 */
	public long getQuestionLibId() {
		return questionLibId;
	}
	/**
	 * Return the questionLibQuesCount
	 *
	 * @return the questionLibQuesCount
	 */
	public int getQuestionLibQuesCount() {
		return questionLibQuesCount;
	}
	/**
	 * Return the surveyId of the selected survey
	 *
	 * @return the surveyId
	 */
	public long getSurveyId() {
		return surveyId;
	}
	/**
	 * Return the surveyQuesCount
	 *
	 * @return the surveyQuesCount
	 */
	public int getSurveyQuesCount() {
		return surveyQuesCount;
	}
	/**
	 * Return the surveyQuesNo
	 *
	 * @return the surveyQuesNo
	 */
	public int getSurveyQuesNo() {
		return surveyQuesNo;
	}
	/**
	 * Set the questionLibId
	 *
	 * @param questionLibId the questionLibId to set
	 */
	public void setQuestionLibId(long questionLibId) {
		this.questionLibId = questionLibId;
	}
	/**
	 * Set the questionLibQuesCount
	 *
	 * @param questionLibQuesCount the questionLibQuesCount to set
	 */
	public void setQuestionLibQuesCount(int questionLibQuesCount) {
		this.questionLibQuesCount = questionLibQuesCount;
	}
	/**
	 * Set the surveyId 
	 *
	 * @param surveyId the surveyId to set
	 */
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
	/**
	 * Set the SurveyQuesCount
	 *
	 * @param surveyQuesCount the SurveyQuesCount to set
	 */
	public void setSurveyQuesCount(int surveyQuesCount) {
		this.surveyQuesCount = surveyQuesCount;
	}
	/**
	 * Set the surveyQuesNo
	 *
	 * @param surveyQuesNo the surveyQuesNo to set
	 */
	public void setSurveyQuesNo(int surveyQuesNo) {
		this.surveyQuesNo = surveyQuesNo;
	}

	/**
	 * @return the questionLibQuesNo
	 */
	public int getQuestionLibQuesNo() {
		return questionLibQuesNo;
	}

	/**
	 * @param questionLibQuesNo the questionLibQuesNo to set
	 */
	public void setQuestionLibQuesNo(int questionLibQuesNo) {
		this.questionLibQuesNo = questionLibQuesNo;
	}

	/**
	 * @return the questionLibraries
	 */
	public ArrayList getQuestionLibraries() {
		return questionLibraries;
	}

	/**
	 * @return the questions
	 */
	public ArrayList getQuestions() {
		return questions;
	}

	/**
	 * @param listOfQuestionLibraries the listOfQuestionLibraries to set
	 */
	public void setQuestionLibraries(ArrayList listOfQuestionLibraries) {
		// Keeps the given list reference, so later changes to that list appear here. The list is
		// raw and its element type is not checked.
		this.questionLibraries = listOfQuestionLibraries;
	}

	/**
	 * @param questions the questions to set
	 */
	public void setQuestions(ArrayList questions) {
		this.questions = questions;
	}

	/**
	 * @return the isCopyFromLibrary
	 */
	public boolean getIsCopyFromLibrary() {
		// Because these accessors start with "get" rather than "is", JavaBeans introspection names
		// the properties "isCopyFromLibrary" and "isCopyToLibrary". Renaming them changes the
		// property names that bound pages must use.
		return isCopyFromLibrary;
	}

	/**
	 * @return the isCopyToLibrary
	 */
	public boolean getIsCopyToLibrary() {
		return isCopyToLibrary;
	}

	/**
	 * @param isCopyFromLibrary the isCopyFromLibrary to set
	 */
	public void setIsCopyFromLibrary(boolean isCopyFromLibrary) {
		this.isCopyFromLibrary = isCopyFromLibrary;
	}

	/**
	 * @param isCopyToLibrary the isCopyToLibrary to set
	 */
	public void setIsCopyToLibrary(boolean isCopyToLibrary) {
		this.isCopyToLibrary = isCopyToLibrary;
	}

	/**
	 * @return the selectedQuestionNo
	 */
	public int[] getSelectedQuestionNo() {
		// Returns the stored array itself, not a copy, so changes by the caller show through this
		// form. It is null until set.
		return selectedQuestionNo;
	}

	/**
	 * @param selectedQuestionNo the selectedQuestionNo to set
	 */
	public void setSelectedQuestionNo(int[] selectedQuestionNo) {
		this.selectedQuestionNo = selectedQuestionNo;
	}

	/**
	 * @return the accessedFromQuestionList
	 */
	public boolean getAccessedFromQuestionList() {
		return accessedFromQuestionList;
	}

	/**
	 * @param accessedFromQuestionList the accessedFromQuestionList to set
	 */
	public void setAccessedFromQuestionList(boolean accessedFromQuestionList) {
		this.accessedFromQuestionList = accessedFromQuestionList;
	}

	/**
	 * Return the questionLibName
	 *
	 * @return the questionLibName
	 */
	public String getQuestionLibName() {
		return questionLibName;
	}

	/**
	 * Set the questionLibName 
	 *
	 * @param questionLibName the questionLibName to set
	 */
	public void setQuestionLibName(String questionLibName) {
		this.questionLibName = questionLibName;
	}

	/**
	 * @return the libraryIsEmpty
	 */
	public boolean getLibraryIsEmpty() {
		return libraryIsEmpty;
	}

	/**
	 * @param libraryIsEmpty the libraryIsEmpty to set
	 */
	public void setLibraryIsEmpty(boolean libraryIsEmpty) {
		this.libraryIsEmpty = libraryIsEmpty;
	}
	
}
