package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.ValidatorConfig;

import java.util.ArrayList;

/**
 * Provides methods for navigating between different questions in a survey.
 *
 */

public class QuestionNavigator {

	/**
	 * Scans backwards from the current question for the previous strict match
	 * and returns the 1-based index of the question following it, 1 for the
	 * first question, or -1 if no index can be found.
	 */	
	protected static int findPreviousQuestion(Survey survey, int currentQuestion) {
		// Question numbers are 1-based, and question 1 always goes back to 1. Example: from
		// question 5, with index 1 as the nearest strict match behind it, the walk starts at index
		// 3, stops at 1 and returns 3. With no strict match it falls to index -1 and returns 1. A
		// number past the end gives -1.
		if(currentQuestion < 1) {
			return -1;
		}
		int testQuestion = currentQuestion - 1;
		if(testQuestion <= 0) {
			return 1;
		}
		int result = -1;

		int currentQuestionIndex = testQuestion;
		ArrayList questions = survey.getQuestions();

		if (currentQuestionIndex >= 0 && currentQuestionIndex < questions.size()) {
			if (currentQuestionIndex == 0) {
				result = 1;
				return result;
			}
			
			int previousQuestionIndex = currentQuestionIndex - 1;
			ValidatorConfig bConfig = (ValidatorConfig) questions.get(previousQuestionIndex);
			while (!bConfig.isStrictMatch()) {
				previousQuestionIndex--;
				if (previousQuestionIndex <= -1) {
					break;
				}
				bConfig = (ValidatorConfig) questions.get(previousQuestionIndex);
			}
			
			// Moves from the match, or from -1, to the question after it.
			previousQuestionIndex++;
			if (previousQuestionIndex < questions.size()) {
				result = previousQuestionIndex + 1;
			}
		}
		
		return result;
	}

	/**
	 *	Returns the next question index for this survey that needs to be displayed
	 *
	 * @param 		survey
	 * @param 		currentQuestion
	 * @return 		Integer value 
	 */
	protected static int findNextQuestion(Survey survey, int currentQuestion) {
		// Starts at the current question itself, so a strict current question returns its own
		// number; otherwise it moves forward to the next strict one. Example: from 2, with index 1
		// not strict and index 2 strict, it returns 3.
		if(currentQuestion < 1) {
			return -1;
		}
		int testQuestion = currentQuestion - 1;
		int result = -1;	

		int currentQuestionIndex = testQuestion;
		ArrayList questions = survey.getQuestions();

		// be sure this is not already the last question
		if (currentQuestionIndex >= (questions.size() - 1)) {
			return currentQuestion;
		}

		if (currentQuestionIndex < questions.size()) {
			ValidatorConfig bConfig = (ValidatorConfig) questions.get(currentQuestionIndex);
			// Stops at the last question even if it is not strict, so the result never passes the
			// end.
			while (!bConfig.isStrictMatch() && currentQuestionIndex < (questions.size() - 1)) {
				currentQuestionIndex++;
				if (currentQuestionIndex >= questions.size()) {
					break;
				}
				bConfig = (ValidatorConfig) questions.get(currentQuestionIndex);
			}
			
			int nextQuestionIndex = currentQuestionIndex;
			if (bConfig != null) {
				result = nextQuestionIndex + 1;
			}
		}

		return result;
	}

	/**
	 * Checks if specified cell is an empty one: either null or of cell type 1 or 8.
	 * 
	 * @param cell
	 *            Question, cell of a matrix question.
	 * 
	 * @return <code>true</code> if the cell is empty, otherwise <code>false</code>.
	 */
    static boolean isEmptyCell(QuestionMatrixCell cell) {
        if (cell == null) {
            return true;
        }
        
        if (cell.getType() == 1 || cell.getType() == 8) { 
            return true;
        }
        
        return false;
	}
}
