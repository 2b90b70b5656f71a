/*
 * Adds an active or inactive state to ItemSlots and does question persistence by passing itself to
 * a new ResponseRatingStore on the caller's connection. The state starts at STATE_UNSET (-1) and
 * affects isComplete, which reports false whenever the state is zero or more.
 */
package com.bridalix.survey.business;

import java.sql.Connection;
import errors.SurveyException;
import errors.QuestionDeleteDao;
import app.survey.store.ResponseRatingStore;

/**
 * Tila kysymykselle.
 */
public class QuestionState extends ItemSlots implements QuestionDeleteDao {

   public static final int STATE_UNSET = -1;

   public static final int STATE_ACTIVE = 0;

   public static final int STATE_INACTIVE = 1;

   private int state = STATE_UNSET;

/**
 * Constructor for QuestionState.
 * @param dataType
 */
public QuestionState(int dataType) {
    super(dataType);
}

/**
 * Constructor for QuestionState.
 * @param dataType
 * @param id
 */
public QuestionState(int dataType, long id) {
    super(dataType, id);
}

/** Asettaa tilan. */
public void setState(int state) {
    this.state = state;
}

/** Palauttaa tilan. */
public int getState() {
    return this.state;
}

/**
 * @see ItemSlots#isComplete()
 */
public boolean isComplete() {
    boolean b;
    b = super.isComplete();
    // Example: a slot the parent calls complete but whose state is STATE_ACTIVE (0) or
    // STATE_INACTIVE (1) reports false; only negative states let the parent's true through.
    if (b && this.state >= 0) {
        b = false;
    }
    return b;
}

public void removeQuestion(Connection conn, Question q) throws SurveyException {
    ResponseRatingStore store = new ResponseRatingStore();
    store.insertScale(conn, q, this);
}

public void updateQuestionState(Connection conn, Question q) throws SurveyException {
    ResponseRatingStore store = new ResponseRatingStore();
    store.updateScale(conn, q, this);
}

public void deleteQuestionById(Connection conn, long detail) throws SurveyException {
    ResponseRatingStore store = new ResponseRatingStore();
    // Rows are picked by the given detail value together with this item's sort order.
    store.deleteScale(conn, detail, this.getSortOrder());

}
}
