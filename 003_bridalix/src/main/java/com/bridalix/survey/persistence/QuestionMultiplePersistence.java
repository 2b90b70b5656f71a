/*
 * Multiple-choice question details on the caller's connection. load fills the question given, and
 * delete needs both the QuestionMultiple id and the question id.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.QuestionMultiple;
import java.sql.Connection;

/**
 * The store operations that QuestionMultipleDB implements.
 */
public interface QuestionMultiplePersistence {
	void load(QuestionMultiple question, Connection con) throws PersistenceException;
	void store(QuestionMultiple question, Connection con) throws PersistenceException;
	void delete(long questionMultipleId, long questionId, Connection con) throws PersistenceException;
}
