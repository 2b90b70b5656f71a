/*
 * The response itself is the implementer, so its methods take only the connection and the
 * question, and delete takes just the question id; each may throw PersistenceException.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Question;

import java.sql.Connection;

/**
 * A response of a question type with values of its own (matrix, multiple, dropdown, numeric,
 * rating), which ResponseDB hands the question-type-specific part of load, store and delete.
 */
public interface QuestionTypeResponse {
	void load(Connection conn, Question question) throws PersistenceException;
	void store(Connection conn, Question question) throws PersistenceException;
	void delete(Connection conn, long questionId) throws PersistenceException;
}
