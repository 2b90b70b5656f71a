/*
 * Loads, stores and deletes one respondent's dropdown answer on the connection the caller passes;
 * load fills the given response rather than returning one.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.Question;
import java.sql.Connection;

/**
 * The store operations that ResponseDropdownDB implements.
 */
public interface DropdownResponseStorage {
	void load(Connection connection, Question question, DropdownResponse response) throws PersistenceException;
	void store(Connection connection, Question question, DropdownResponse response) throws PersistenceException;
	/**
	 * The answer is picked by question id and respondent id alone.
	 */
	void delete(Connection connection, long questionId, long respondentId) throws PersistenceException;
}
