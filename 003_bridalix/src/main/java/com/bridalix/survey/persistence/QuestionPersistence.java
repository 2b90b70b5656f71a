/*
 * Question records ordered by question number within a survey: create, insert, remove and move
 * take numbers and the survey id. Only createWithDetails and getQuestions declare
 * PersistenceException, and getQuestions also receives an errors list.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Survey2;
import java.util.ArrayList;

/**
 * The store operations that QuestionDB implements.
 */
public interface QuestionPersistence {
	void create(Question question, int questionNo, long surveyId);
	void createWithDetails(Question question, int questionNo, long surveyId) throws PersistenceException;
	Question loadQuestionByNo(Survey2 survey, int questionNo);
	void delete(Question question);
	void update(Question oldQuestion, Question newQuestion);
	/**
	 * Both positions are question numbers within the survey given.
	 */
	void moveQuestion(int fromNo, int toNo, long surveyId);
	ArrayList getQuestions(Survey2 survey, ArrayList errors) throws PersistenceException;
	void removeQuestion(Question question, int questionNo, long surveyId);
	void insertQuestion(Question q, int questionNo, long surveyId);
	boolean hasQuestionComments(long surveyId);
	/**
	 * Attributes are written and deleted by name on the given question.
	 */
	void updateAttribute(Question question, String attrName);
	void deleteAttribute(Question question, String attrName);
}
