/*
 * Declares load, store and delete of a question's rating response, each on a java.sql.Connection
 * the caller passes in; delete identifies its rows by question id and respondent id.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.RatingResponse;
import java.sql.Connection;

/**
 * The store operations that ResponseRatingDB implements.
 */
public interface ResponseRatingPersistence {
	void load(Connection con, Question question, RatingResponse response) throws PersistenceException;
	void store(Connection con, Question question, RatingResponse response) throws PersistenceException;
	void delete(Connection con, long questionId, long respondentId) throws PersistenceException;
}
