/*
 * Multiple-choice answers of one respondent, on the caller's connection. load fills the given
 * response in place, and delete is addressed by question id and respondent id.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.Question;
import java.sql.Connection;

/**
 * The store operations that ResponseMultipleDB implements.
 */
public interface MultipleResponsePersistence {
	void load(Connection con, Question question, MultipleResponse response) throws PersistenceException;
	void store(Connection con, Question question, MultipleResponse response) throws PersistenceException;
	void delete(Connection con, long questionId, long respondentId) throws PersistenceException;
}
