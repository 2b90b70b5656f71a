/*
 * Dropdown question details: load fills the question passed in, store writes it, and delete needs
 * both the record id and the question id; all three run on the caller's connection.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.QuestionDropdown;
import java.sql.Connection;

/**
 * The store operations that QuestionDropdownDB implements.
 */
public interface Persistence {
	void load(QuestionDropdown question, Connection con) throws PersistenceException;
	void store(QuestionDropdown question, Connection con) throws PersistenceException;
	void delete(long id, long questionId, Connection con) throws PersistenceException;
}
