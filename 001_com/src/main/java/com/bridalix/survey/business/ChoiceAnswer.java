/*
 * Holds one answer to a choice question on top of ItemContainer's index and timestamp, using two
 * parallel arrays with one boolean flag and one optional AnswerItem per option. Index errors in
 * the accessors come back as IllegalArgumentException with a catalog message. Only setFlag
 * refreshes the timestamp. Loading, saving and deleting each hand this object to a new
 * MultipleOptionResponseStore, and isReady reports not ready while any flag is set.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import dataaccess.RecordItemsHolder;
import errors.SurveyException;

import app.survey.store.MultipleOptionResponseStore;

import java.sql.Connection;

public class ChoiceAnswer extends ItemContainer implements RecordItemsHolder {
  
  /**
   * flags, items and size stay the same length, because setFlags rejects any non-null array of
   * another length.
   */
  private boolean[] flags;
  private AnswerItem[] items;
  private int size;

  public ChoiceAnswer(int index, int size) {
    super(index);
    this.size = size;
    items = new AnswerItem[size];
    flags = new boolean[size];
  }

  public ChoiceAnswer(int index, int size, long timestamp) {
    super(index, timestamp);
    this.size = size;
    items = new AnswerItem[size];
    flags = new boolean[size];
  }

  /**
   * An out-of-range i becomes an IllegalArgumentException, and the timestamp moves to the current
   * time only after the store succeeds.
   */
  public void setFlag(int i, boolean flag) throws IllegalArgumentException {
    try {
      flags[i] = flag;
      this.setTimestamp(SystemClock.getCurrentTime());
    } catch (Exception cause) {
      throw new IllegalArgumentException(Localizer.MessageCatalog.getString(153996));
    }
  }

  public void setFlags(boolean[] flags) {
    if(flags != null && flags.length != this.flags.length)
      throw new IllegalArgumentException(Localizer.MessageCatalog.getString(153906));

    // Stores a copy, so later changes to the caller's array do not reach this object; unlike
    // setFlag, this leaves the timestamp as it was.
    this.flags = Utilities.copyArray(flags, flags.length);
  }

  public void setItem2(int i, AnswerItem item)
     throws IllegalArgumentException {
    try {
      items[i] = item;
    } catch (Exception cause) {
      throw new IllegalArgumentException(Localizer.MessageCatalog.getString(153853));
    }
  }

  public boolean getFlag(int i)
     throws IllegalArgumentException {
    try {
      return flags[i];
    } catch (Exception cause) {
      throw new IllegalArgumentException(Localizer.MessageCatalog.getString(153803));
    }
  }

  public void clear() {
    for (int i = 0; i < flags.length; i++) {
      flags[i] = false;
      items[i] = null;
    }
  }

  /**
   * Returns the live array, so writes through it change the flags without touching the timestamp.
   */
  public boolean[] getFlags() {
    return flags;
  }

  public AnswerItem getItem2(int i)
     throws IllegalArgumentException {
    try {
      return items[i];
    } catch (Exception cause) {
      throw new IllegalArgumentException(Localizer.MessageCatalog.getString(153751)+ i);
    }
  }

  @Override
  public boolean isReady() {
    boolean ready = super.isReady();

    if(ready) {
      // With three options and only the second flag set, ready turns false here; it stays true
      // only when the superclass reports ready and no flag is set.
      for (int i = 0; i < size; i++) {
        if(flags[i])
          ready = false;
      }
    }

    return ready;
  }

  public int getSize() {
    return size;
  }

 /**
  * Load choice items from enduring storage
  */
  @Override
  public void load(Connection con, Question question)
          throws SurveyException {

     (new MultipleOptionResponseStore()).loadResponses(con,question, this);
  }

 /**
  * Save choice items to enduring storage
  */
  @Override
  public void save(Connection con, Question question)
          throws SurveyException {

     (new MultipleOptionResponseStore()).saveResponses(con,question, this);
  }

 /**
  * Delete choice items from enduring storage
  */
  @Override
  public void delete(Connection con, long respondentId)
          throws SurveyException {

     (new MultipleOptionResponseStore()).deleteResponses(con,respondentId, getVersion());
  }
}
