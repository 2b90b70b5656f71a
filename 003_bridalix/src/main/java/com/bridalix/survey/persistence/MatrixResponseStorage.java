/*
 * Matrix answers of one respondent, on the caller's connection. load fills the response passed in,
 * store writes it, and delete needs only the question and respondent ids.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.Question;
import java.sql.Connection;

/**
 * The store operations that ResponseMatrixDB implements.
 */
public interface MatrixResponseStorage {
	void load(Connection conn, Question question, MatrixResponse response) throws PersistenceException;
	void store(Connection conn, Question question, MatrixResponse response) throws PersistenceException;
	void delete(Connection conn, long questionId, long respondentId) throws PersistenceException;
}
