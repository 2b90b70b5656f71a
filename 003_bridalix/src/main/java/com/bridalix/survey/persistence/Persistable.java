/*
 * Only load receives the Survey2. store and delete act on the question alone, and all three may
 * throw PersistenceException.
 */
package com.bridalix.survey.persistence;

import java.sql.Connection;

import com.bridalix.survey.business.Survey2;

/**
 * A question type that loads, stores and deletes its own type-specific data on the caller's
 * connection (QuestionDB calls these after the common question row).
 */
public interface Persistable {
	void load(Survey2 survey, Connection conn) throws PersistenceException;

	void store(Connection conn) throws PersistenceException;

	void delete(Connection conn) throws PersistenceException;
}
