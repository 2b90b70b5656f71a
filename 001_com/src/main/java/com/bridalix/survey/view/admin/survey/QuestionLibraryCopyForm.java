/*
 * Struts form bean holding the state of the library copy screens: library and survey ids, question
 * positions, the library list, the rendered question beans and the two direction flags.
 * QuestionLibraryCopyAction reads the ids and positions from it and writes the lists, counts and
 * flags back for the views.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class QuestionLibraryCopyForm extends AdminActionForm
{
	private long questionLibId;
	private String questionLibName;
	private int questionLibQuesCount;
	/**
	 * Target position in the library when adding; addToLibrary turns zero, negative or too large
	 * values into count + 1.
	 */
	private int questionLibQuesNo;
	/**
	 * Set only when the viewed library has no questions; in that case the action leaves the
	 * questions list as it was.
	 */
	private boolean libraryIsEmpty;
	private boolean accessedFromQuestionList;

	private ArrayList questionLibraries;
	/**
	 * Display beans built by the action, one per library question, numbered from 1.
	 */
	private ArrayList questions;

	/**
	 * The view methods set this and isCopyToLibrary to opposite values; isCopyToLibrary then picks
	 * the access check for the question list.
	 */
	private boolean isCopyFromLibrary;
	private boolean isCopyToLibrary;
	private int[] selectedQuestionNo;

	private long surveyId;
	/**
	 * Insertion position in the survey when copying from a library, or the number of the question
	 * to copy when adding to one.
	 */
	private int surveyQuesNo;
	private int surveyQuesCount;

	// needed in copyFrom case
	private boolean surveyQuestReplace;


	/**
	 * When true, only the first question that copyFromLibrary writes replaces the one at the
	 * position.
	 */
	public boolean getSurveyQuestReplace()
	{
		return surveyQuestReplace;
	}

	public void setSurveyQuestReplace(boolean surveyQuestReplace)
	{
		this.surveyQuestReplace = surveyQuestReplace;
	}
	
	public long getQuestionLibId(){return questionLibId;}
	public int getQuestionLibQuesCount(){return questionLibQuesCount;}
	public long getSurveyId(){return surveyId;}
	public int getSurveyQuesCount(){return surveyQuesCount;}
	public int getSurveyQuesNo(){return surveyQuesNo;}

	public void setQuestionLibId(long questionLibId){this.questionLibId= questionLibId;}
	public void setQuestionLibQuesCount(int questionLibQuesCount){this.questionLibQuesCount = questionLibQuesCount;}
	public void setSurveyId(long surveyId){this.surveyId = surveyId;}
	public void setSurveyQuesCount(int surveyQuesCount){this.surveyQuesCount = surveyQuesCount;}
	public void setSurveyQuesNo(int surveyQuesNo){this.surveyQuesNo = surveyQuesNo;}

	public int getQuestionLibQuesNo(){return questionLibQuesNo;}
	public void setQuestionLibQuesNo(int questionLibQuesNo){this.questionLibQuesNo = questionLibQuesNo;}
	public ArrayList getQuestionLibraries(){return questionLibraries;}
	public ArrayList getQuestions(){return questions;}
	public void setQuestionLibraries(ArrayList questionLibraries){this.questionLibraries = questionLibraries;}
	public void setQuestions(ArrayList questions){this.questions = questions;}
	public boolean getIsCopyFromLibrary(){return isCopyFromLibrary;}
	public boolean getIsCopyToLibrary(){return isCopyToLibrary;}
	public void setIsCopyFromLibrary(boolean isCopyFromLibrary){this.isCopyFromLibrary = isCopyFromLibrary;}
	public void setIsCopyToLibrary(boolean isCopyToLibrary){this.isCopyToLibrary = isCopyToLibrary;}
	public int[] getSelectedQuestionNo(){return selectedQuestionNo;}
	public void setSelectedQuestionNo(int[] selectedQuestionNo){this.selectedQuestionNo = selectedQuestionNo;}
	public boolean getAccessedFromQuestionList(){return accessedFromQuestionList;}
	public void setAccessedFromQuestionList(boolean accessedFromQuestionList){this.accessedFromQuestionList = accessedFromQuestionList;}
	public String getQuestionLibName(){return questionLibName;}
	public void setQuestionLibName(String questionLibName){this.questionLibName = questionLibName;}
	public boolean getLibraryIsEmpty() {return libraryIsEmpty;}
	public void setLibraryIsEmpty(boolean libraryIsEmpty) {this.libraryIsEmpty = libraryIsEmpty;}
}
