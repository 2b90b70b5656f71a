/*
 * Matrix question details. load, store and delete use the caller's connection, while setCell and
 * swapCell take no connection. Cells are addressed by x and y.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.Survey2;
import java.sql.Connection;

/**
 * The store operations that QuestionMatrixDB implements.
 */
public interface QuestionStorage {
	void setCell(long matrixId, long questionId, QuestionMatrixCell cell, int x, int y) throws PersistenceException;
	void load(Survey2 survey, QuestionMatrix matrixQuestion, Connection connection) throws PersistenceException;
	void store(QuestionMatrix matrixQuestion, Connection connection) throws PersistenceException;
	void delete(long matrixId, long questionId, Connection connection) throws PersistenceException;
	/**
	 * Receives the from position (fx, fy), the to position (tx, ty), and the ids of both cells.
	 */
	void swapCell(int fx, int fy, int tx, int ty, long fromCellId, long toCellId) throws PersistenceException;
}
