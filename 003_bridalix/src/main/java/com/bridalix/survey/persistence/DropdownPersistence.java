/*
 * There are two create forms: one takes only the dropdown, the other ties it to a question id and
 * dropdown type on the caller's connection. Every other operation also takes the caller's
 * connection, and all may throw PersistenceException.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Dropdown;
import java.sql.Connection;

/**
 * The store operations that DropdownDB implements.
 */
public interface DropdownPersistence {
	void create(Dropdown dropdown) throws PersistenceException;
	void create(Dropdown dropdown, long questionId, int dropdownType, Connection connection) throws PersistenceException;
	Dropdown load(long dropdownId, Connection connection) throws PersistenceException;
	/**
	 * Removes the dropdowns of one type for a question, matched by the same pair the four-argument
	 * create uses.
	 */
	void deleteByQuestionId(long questionId, int dropdownType, Connection connection) throws PersistenceException;
	void delete(long dropdownId, Connection connection) throws PersistenceException;
	void update(Dropdown dropdown, Connection connection) throws PersistenceException;
}
