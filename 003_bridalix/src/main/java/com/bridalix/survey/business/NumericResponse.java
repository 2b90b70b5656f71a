/*
 * Adds a single numeric ResponseValue to the inherited free text, in-text and file values, and
 * lets ResponseNumericDB load, store or delete it using this object. getValue and setValue are
 * aliases of the numeric accessors.
 */
package com.bridalix.survey.business;

import java.sql.Connection;

import com.bridalix.survey.database.ResponseNumericDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.QuestionTypeResponse;

/**
 * The answer to a numeric question: one number, with the free text and in-text values of Response.
 */
public class NumericResponse extends Response implements QuestionTypeResponse {
	/**
	 * Null until it is set; isEmpty treats null the same as a value holding its no-number marker.
	 */
	private ResponseValue numericValue;

	public NumericResponse(int tagFieldCount) {
		super(tagFieldCount);
	}

	public NumericResponse(int tagFieldCount, long respondentId) {
		super(tagFieldCount, respondentId);
	}

	public ResponseValue getNumericValue() { return numericValue; }

	public ResponseValue getValue() { return numericValue; }

	public void setNumericValue(ResponseValue value) { numericValue = value; }

	public void setValue(ResponseValue value) { numericValue = value; }

	public boolean isEmpty() {
		// A number of 0 makes the response non-empty, because only the Long.MIN_VALUE and
		// Double.MIN_VALUE markers count as no number.
		return super.isEmpty() && (numericValue == null || numericValue.isEmpty());
	}

	public void load(Connection conn, Question question) throws PersistenceException {
		new ResponseNumericDB().load(conn, question, this);
	}

	public void store(Connection conn, Question question) throws PersistenceException {
		new ResponseNumericDB().store(conn, question, this);
	}

	public void delete(Connection conn, long questionId) throws PersistenceException {
		new ResponseNumericDB().delete(conn, questionId, getRespondentId());
	}
}
