/*
 * Keeps the chosen rating as one int beside the inherited values; all the getters and setters are
 * aliases of that field, and persistence goes to ResponseRatingDB. The field starts at
 * Integer.MIN_VALUE, which is below -1, so a new response is unanswered until a rating is set.
 */
package com.bridalix.survey.business;

import java.sql.Connection;

import com.bridalix.survey.database.ResponseRatingDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.QuestionTypeResponse;

/**
 * The answer to a rating question. The rating is the chosen scale value; -1 is the "not
 * applicable" answer and any value below -1 means nothing is chosen.
 */
public class RatingResponse extends Response implements QuestionTypeResponse {
	private int rating = Integer.MIN_VALUE;

	public RatingResponse(int tagFieldCount) {
		super(tagFieldCount);
	}

	public RatingResponse(int tagFieldCount, long respondentId) {
		super(tagFieldCount, respondentId);
	}

	public int getRating() { return rating; }

	public int getRatingValue() { return rating; }

	public int getValue() { return rating; }

	public int getSelectedPosition() { return rating; }

	public void setRating(int rating) { this.rating = rating; }

	public void setRatingValue(int rating) { this.rating = rating; }

	public void setValue(int rating) { this.rating = rating; }

	public boolean isEmpty() {
		// A rating of -1 (not applicable), or of 0 and above, makes the response non-empty. A
		// rating of -2 or Integer.MIN_VALUE leaves it empty if nothing else is answered.
		return super.isEmpty() && rating < -1;
	}

	public void load(Connection conn, Question question) throws PersistenceException {
		new ResponseRatingDB().load(conn, question, this);
	}

	public void store(Connection conn, Question question) throws PersistenceException {
		new ResponseRatingDB().store(conn, question, this);
	}

	public void delete(Connection conn, long questionId) throws PersistenceException {
		new ResponseRatingDB().delete(conn, questionId, getRespondentId());
	}
}
