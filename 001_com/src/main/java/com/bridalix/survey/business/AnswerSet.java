/*
 * Keeps per-answer flags and piping values in two parallel arrays on top of ItemSlots, and stores
 * its text through MultipleOptionStore. The second constructor argument sizes both arrays and
 * becomes getSize(), while the first goes to ItemSlots. isComplete combines the ItemSlots result
 * with the flags, and the three QuestionDeleteDao methods each open a new MultipleOptionStore on
 * the caller's connection.
 */
package com.bridalix.survey.business;

import errors.SurveyException;
import errors.QuestionDeleteDao;
import app.survey.store.MultipleOptionStore;
import strings.StringTable;

import java.sql.Connection;

public class AnswerSet extends ItemSlots implements QuestionDeleteDao
{
  private int size;
  private boolean[] answerFlags;
  private PipingValue[] answers;

  /**
   * A negative id makes the array allocation throw NegativeArraySizeException; zero gives empty
   * arrays, so every indexed accessor then throws IllegalArgumentException.
   */
  public AnswerSet(int size, int id) {
    super(size);
    this.size = id;
    answers = new PipingValue[id];
    answerFlags = new boolean[id];
  }

  public AnswerSet(int size, int id, long sortOrder) {
    super(size, sortOrder);
    this.size = id;
    answers = new PipingValue[id];
    answerFlags = new boolean[id];
  }

  public void setFlag(int id, boolean newValue) throws IllegalArgumentException {
    try {
      // An out-of-range id raises ArrayIndexOutOfBoundsException, which is rethrown as
      // IllegalArgumentException with a message from StringTable.
      answerFlags[id] = newValue;
    } catch (Exception e) {
      throw new IllegalArgumentException(StringTable.get(132648));
    }
  }

  public void setAnswer(int id, PipingValue v) throws IllegalArgumentException {
    try {
      answers[id] = v;
    } catch (Exception e) {
      throw new IllegalArgumentException(StringTable.get(132595));
    }
  }

  public boolean getFlag(int id) throws IllegalArgumentException {
    try {
      return answerFlags[id];
    } catch (Exception e) {
      throw new IllegalArgumentException(StringTable.get(132545));
    }
  }

  public void clearAnswers() {
    // Resets every slot in place rather than reallocating, so an array returned earlier by
    // getFlags sees the cleared values.
    for (int idx = 0; idx < answerFlags.length; idx++) {
      answerFlags[idx] = false;
      answers[idx] = null;
    }
  }

  public boolean[] getFlags() {
    return answerFlags;
  }

  public PipingValue getAnswer(int id) throws IllegalArgumentException {
    try {
      return answers[id];
    } catch (Exception e) {
      // The failing id is appended to the message.
      throw new IllegalArgumentException(
          StringTable.get(132493) + id);
    }
  }

  public boolean isComplete() {
    // Only a complete ItemSlots result is checked further, and one raised flag is enough to give
    // false; e.g. flags {false, true} return false.
    boolean complete = super.isComplete();

    // Any set flag clears the complete flag
    if (complete) {
      for (int i = 0; i < size; i++) {
        if (answerFlags[i]) {
          complete = false;
        }
      }
    }

    return complete;
  }

  public int getSize() {
    return size;
  }

  /** Insert the text of this answer set. */
  public void removeQuestion(Connection c, Question parent) throws SurveyException {
    new MultipleOptionStore().insertText(c, parent, this);
  }

  /** Update the text of this answer set. */
  public void updateQuestionState(Connection c, Question parent) throws SurveyException {
    new MultipleOptionStore().updateText(c, parent, this);
  }

  /** Delete the text of this answer set. */
  public void deleteQuestionById(Connection c, long qid) throws SurveyException {
    new MultipleOptionStore().deleteText(c, qid, getSortOrder());
  }

}
