/*
 * Keeps one ResponseValue per matrix cell in a [column][row] array sized at construction, and
 * passes itself to ResponseMatrixDB to load, store or delete one respondent's rows. The many
 * getters and setters are aliases for the same array slot, so a change made through one is seen by
 * all the others. Validation records one failing cell range through addErrorRange.
 */
package com.bridalix.survey.business;

import java.sql.Connection;

import com.bridalix.survey.database.ResponseMatrixDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.QuestionTypeResponse;

/**
 * The answer to a matrix question: a value per cell, indexed [column][row]. A cell that is not null
 * is answered (a checked box holds a value with nothing set).
 */
public class MatrixResponse extends Response implements QuestionTypeResponse {
	private ResponseValue[][] cellValues;

	private MatrixCellRange invalidCells;

	public MatrixResponse(int tagFieldCount, int columnCount, int rowCount) {
		super(tagFieldCount);
		// The sizes are fixed here, and an index outside them throws
		// ArrayIndexOutOfBoundsException in every accessor.
		cellValues = new ResponseValue[columnCount][rowCount];
	}

	public MatrixResponse(int tagFieldCount, int columnCount, int rowCount, long respondentId) {
		this(tagFieldCount, columnCount, rowCount);
		// The sizing constructor calls the one-argument Response constructor, so the respondent id
		// stays 0 until it is set here.
		setRespondentId(respondentId);
	}

	public int getColumnCount() { return cellValues.length; }

	/**
	 * The row count is read from the first column, so a matrix built with 0 columns reports 0 rows
	 * even if rowCount was 5.
	 */
	public int getRowCount() { return cellValues.length == 0 ? 0 : cellValues[0].length; }

	/** The live array of the cells, [column][row]. */
	public ResponseValue[][] getCellValues() { return cellValues; }

	public ResponseValue[][] getMatrixValues() { return cellValues; }

	public ResponseValue[][] getValues() { return cellValues; }

	public ResponseValue getCellValue(int column, int row) { return cellValues[column][row]; }

	public ResponseValue getValue(int column, int row) { return cellValues[column][row]; }

	public ResponseValue getMatrixValue(int column, int row) { return cellValues[column][row]; }

	public ResponseValue getMatrixResponseValue(int column, int row) { return cellValues[column][row]; }

	public ResponseValue getCell(int column, int row) { return cellValues[column][row]; }

	public ResponseValue getCellAnswer(int column, int row) { return cellValues[column][row]; }

	public void setCellValue(int column, int row, ResponseValue value) { cellValues[column][row] = value; }

	public void setValue(int column, int row, ResponseValue value) { cellValues[column][row] = value; }

	/**
	 * Sets every cell back to null instead of allocating a new array, so an array obtained earlier
	 * from getCellValues also sees the reset.
	 */
	public void clearCellValues() {
		for (int x = 0; x < cellValues.length; x++) {
			for (int y = 0; y < cellValues[x].length; y++)
				cellValues[x][y] = null;
		}
	}

	/** The cells a failed group check names; the last range added wins. */
	public MatrixCellRange getInvalidCells() { return invalidCells; }

	public void addErrorRange(MatrixCellRange range) { invalidCells = range; }

	/** Empty while no cell holds an answer (and Response.isEmpty holds). */
	public boolean isEmpty() {
		if (!super.isEmpty())
			return false;
		for (int x = 0; x < cellValues.length; x++) {
			for (int y = 0; y < cellValues[x].length; y++) {
				// A cell holding a ResponseValue of type 0 counts as answered here, because
				// ResponseValue.isEmpty returns false for that type.
				if (cellValues[x][y] != null && !cellValues[x][y].isEmpty())
					return false;
			}
		}
		return true;
	}

	public void load(Connection conn, Question question) throws PersistenceException {
		new ResponseMatrixDB().load(conn, question, this);
	}

	public void store(Connection conn, Question question) throws PersistenceException {
		new ResponseMatrixDB().store(conn, question, this);
	}

	public void delete(Connection conn, long questionId) throws PersistenceException {
		new ResponseMatrixDB().delete(conn, questionId, getRespondentId());
	}
}
