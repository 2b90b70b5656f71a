/*
 * Numeric answers of one respondent, on the caller's connection. load writes into the response
 * passed in rather than returning one, and delete takes only the two ids.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.Question;
import java.sql.Connection;

/**
 * The store operations that ResponseNumericDB implements.
 */
public interface NumericResponsePersistence {
	void load(Connection con, Question question, NumericResponse response) throws PersistenceException;
	void store(Connection con, Question question, NumericResponse response) throws PersistenceException;
	void delete(Connection con, long questionId, long respondentId) throws PersistenceException;
}
