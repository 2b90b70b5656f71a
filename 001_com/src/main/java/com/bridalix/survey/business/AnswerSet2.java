/*
 * Adds an optional piping value to ItemSlots that can make a set incomplete, and handles each
 * QuestionDeleteDao operation by passing the caller's connection to a new NumericResponseDao.
 */
package com.bridalix.survey.business;

import app.survey.store.NumericResponseDao;

import java.sql.Connection;
import errors.SurveyException;
import errors.QuestionDeleteDao;

public class AnswerSet2 extends ItemSlots implements QuestionDeleteDao {

    private PipingValue pipingValue;
    public AnswerSet2(int questionType) {
        super(questionType);
    }

    public AnswerSet2(int startReserveSize, long questionId) {
        super(startReserveSize, questionId);
    }

    public void setPipingValue(PipingValue value) {
        pipingValue = value;
    }

    public PipingValue getPipingValue() {
        return pipingValue;
    }

    /**
     * Returns true only when the superclass reports complete and no piping value with content is
     * set. A non-empty piping value turns true into false, while a null or empty one leaves the
     * result unchanged.
     */
    public boolean isComplete() {
        boolean complete = super.isComplete();
        if (complete) {
            if (pipingValue != null && !pipingValue.isEmpty())
                complete = false;
        }
        return complete;
    }

    public void removeQuestion(Connection con, Question q) throws SurveyException {
        new NumericResponseDao().insertUpload(con, q, this);
    }

    public void updateQuestionState(Connection con, Question q) throws SurveyException {
        new NumericResponseDao().updateUpload(con, q, this);
    }

    public void deleteQuestionById(Connection con, long questionId) throws SurveyException {
       // Deletes by the question ID plus this set's getSortOrder() value.
       new NumericResponseDao().deleteUpload(con, questionId, getSortOrder());
    }
}
