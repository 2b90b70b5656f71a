/*
 * Stores a multiple choice answer as two parallel arrays of the option count: one of checked flags
 * and one of option texts, so an index means the same option in both. Loading, storing and
 * deleting go through ResponseMultipleDB with this object. Emptiness depends only on the flags, so
 * an option text whose box is unchecked still leaves the response empty when nothing else is
 * answered.
 */
package com.bridalix.survey.business;

import java.sql.Connection;

import com.bridalix.survey.database.ResponseMultipleDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.QuestionTypeResponse;

/**
 * The answer to a multiple choice question: a checked flag per option, and the text of an option's
 * own field (for example the "other" option) per option.
 */
public class MultipleResponse extends Response implements QuestionTypeResponse {
	private boolean[] optionValues;

	private ResponseValue[] optionTextValues;

	public MultipleResponse(int tagFieldCount, int optionCount) {
		super(tagFieldCount);
		optionValues = new boolean[optionCount];
		// Both arrays get the same length here, and clearOptionValues relies on that when it walks
		// optionTextValues with the bounds of optionValues.
		optionTextValues = new ResponseValue[optionCount];
	}

	public MultipleResponse(int tagFieldCount, int optionCount, long respondentId) {
		this(tagFieldCount, optionCount);
		// The sizing constructor leaves the respondent id at 0, so it is set afterwards.
		setRespondentId(respondentId);
	}

	public int getOptionCount() { return optionValues.length; }

	/** The live array of the checked flags. */
	public boolean[] getOptionValues() { return optionValues; }

	/** Copies the flags; their count must be the option count. */
	public void setOptionValues(boolean[] values) {
		if (values.length != optionValues.length)
			throw new IllegalArgumentException("MultipleResponse.setOptionValues(): " + values.length + " values for " + optionValues.length + " options");
		// Cloned so that a later change to the caller's array does not reach this response,
		// whereas getOptionValues hands out the live array. For 3 options, passing 4 flags throws
		// before anything changes.
		optionValues = values.clone();
	}

	public boolean getOptionValue(int index) { return optionValues[index]; }

	public void setOptionValue(int index, boolean checked) { optionValues[index] = checked; }

	/** Unchecks every option and drops the option texts. */
	public void clearOptionValues() {
		for (int i = 0; i < optionValues.length; i++) {
			optionValues[i] = false;
			optionTextValues[i] = null;
		}
	}

	/**
	 * Every getter from here to getValueAt reads the same option text slot, and the setters below
	 * all write that slot.
	 */
	public ResponseValue getOptionTextValue(int index) { return optionTextValues[index]; }

	public ResponseValue getOptionFieldValue(int index) { return optionTextValues[index]; }

	public ResponseValue getOptionResponseValue(int index) { return optionTextValues[index]; }

	public ResponseValue getChoiceResponseValue(int index) { return optionTextValues[index]; }

	public ResponseValue getChoiceValue(int index) { return optionTextValues[index]; }

	public ResponseValue getOtherValue(int index) { return optionTextValues[index]; }

	public ResponseValue getValueAt(int index) { return optionTextValues[index]; }

	public void setOptionTextValue(int index, ResponseValue value) { optionTextValues[index] = value; }

	public void setOptionFieldValue(int index, ResponseValue value) { optionTextValues[index] = value; }

	public void setOtherValue(int index, ResponseValue value) { optionTextValues[index] = value; }

	public void setOtherOptionValue(int index, ResponseValue value) { optionTextValues[index] = value; }

	/** Empty while no option is checked (and Response.isEmpty holds). */
	public boolean isEmpty() {
		if (!super.isEmpty())
			return false;
		for (int i = 0; i < optionValues.length; i++) {
			// Only the flags count here: option 2 with the text "blue" but unchecked still lets
			// this loop finish and return true.
			if (optionValues[i])
				return false;
		}
		return true;
	}

	public void load(Connection conn, Question question) throws PersistenceException {
		new ResponseMultipleDB().load(conn, question, this);
	}

	public void store(Connection conn, Question question) throws PersistenceException {
		new ResponseMultipleDB().store(conn, question, this);
	}

	public void delete(Connection conn, long questionId) throws PersistenceException {
		new ResponseMultipleDB().delete(conn, questionId, getRespondentId());
	}
}
