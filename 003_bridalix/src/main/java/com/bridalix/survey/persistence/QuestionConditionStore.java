/*
 * delete and getCondition address a condition by a long named conditionValue, while create and
 * update take the condition object; all four run on the caller's connection.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.QuestionCondition;
import java.sql.Connection;

/**
 * The store operations that QuestionConditionDB implements.
 */
public interface QuestionConditionStore {
	void create(QuestionCondition condition, Connection conn) throws PersistenceException;
	void delete(long conditionValue, Connection conn) throws PersistenceException;
	QuestionCondition getCondition(long conditionValue, Connection conn) throws PersistenceException;
	void update(QuestionCondition condition, Connection conn) throws PersistenceException;
}
