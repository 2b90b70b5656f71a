/*
 * Generic response load, store and delete on the caller's connection. Unlike the typed response
 * interfaces, delete receives the whole Question and Response rather than ids.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Response;
import java.sql.Connection;

/**
 * The store operations that ResponseDB implements.
 */
public interface PersistenceStrategy {
	void load(Connection dbConn, Question question, Response response) throws PersistenceException;
	void store(Connection dbConn, Question question, Response response) throws PersistenceException;
	void delete(Connection dbConn, Question question, Response response) throws PersistenceException;
}
