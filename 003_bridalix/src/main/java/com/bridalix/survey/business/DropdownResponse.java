/*
 * Holds the selected item values of a dropdown answer in one list, and hands loading, storing and
 * deleting to ResponseDropdownDB, passing itself so that class fills or reads that list and the
 * inherited values. Adding checks for an exact duplicate, but deleting matches without regard to
 * case, so the two operations do not mirror each other.
 */
package com.bridalix.survey.business;

import java.sql.Connection;
import java.util.ArrayList;

import com.bridalix.survey.database.ResponseDropdownDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.QuestionTypeResponse;

/**
 * The answer to a dropdown question: the selected item values (several for a multiple-select
 * dropdown).
 */
public class DropdownResponse extends Response implements QuestionTypeResponse {
	/**
	 * Starts empty, so a new response has no selection until setSelectedValue or a load fills it.
	 */
	private ArrayList<String> selectedValues = new ArrayList<String>();

	public DropdownResponse(int tagFieldCount) {
		super(tagFieldCount);
	}

	public DropdownResponse(int tagFieldCount, long respondentId) {
		super(tagFieldCount, respondentId);
	}

	/** The live list of the selected values. */
	public ArrayList<String> getSelectedValues() { return selectedValues; }

	/** Selects the value; a value already selected is not added twice. */
	public void setSelectedValue(String value) {
		if (!selectedValues.contains(value))
			selectedValues.add(value);
	}

	/** Matching is case-sensitive. */
	public boolean isSelected(String value) { return selectedValues.contains(value); }

	/** Removes every selected value equal to value, ignoring case. */
	public void deleteSelectedValue(String value) {
		// Walks backward so that removing an element does not shift an unvisited one into the
		// current index. If "Red" and "red" are both selected, deleteSelectedValue("RED") removes
		// both.
		for (int i = selectedValues.size() - 1; i >= 0; i--) {
			if (selectedValues.get(i).equalsIgnoreCase(value))
				selectedValues.remove(i);
		}
	}

	public void clearSelectedValue() { selectedValues.clear(); }

	public boolean isEmpty() {
		// Both parts must be empty: a single selected value makes the response answered even with
		// no free text.
		return super.isEmpty() && selectedValues.isEmpty();
	}

	public void load(Connection conn, Question question) throws PersistenceException {
		new ResponseDropdownDB().load(conn, question, this);
	}

	public void store(Connection conn, Question question) throws PersistenceException {
		new ResponseDropdownDB().store(conn, question, this);
	}

	public void delete(Connection conn, long questionId) throws PersistenceException {
		new ResponseDropdownDB().delete(conn, questionId, getRespondentId());
	}
}
