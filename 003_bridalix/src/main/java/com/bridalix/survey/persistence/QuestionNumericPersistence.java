/*
 * Numeric question details on the caller's connection. load writes into the question passed in,
 * and delete takes the numeric id together with the question id.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.QuestionNumeric;
import java.sql.Connection;

/**
 * The store operations that QuestionNumericDB implements.
 */
public interface QuestionNumericPersistence {
	void load(QuestionNumeric question, Connection con) throws PersistenceException;
	void store(QuestionNumeric question, Connection con) throws PersistenceException;
	void delete(long numericId, long questionId, Connection con) throws PersistenceException;
}
