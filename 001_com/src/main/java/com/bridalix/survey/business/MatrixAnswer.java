/*
 * Holds one answer to a matrix question as a rowCount by columnCount grid of AnswerItem cells, on
 * top of ItemContainer's index and timestamp. The cell accessors turn index errors into
 * IllegalArgumentException messages that name the row and column. Only setCell refreshes the
 * timestamp. Loading, saving and deleting go through a new ResponseMatrixStore, and isReady also
 * requires every filled cell to have a nonzero status and be valid.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.SystemClock;
import dataaccess.RecordItemsHolder;
import errors.SurveyException;
import app.survey.store.ResponseMatrixStore;

import java.sql.Connection;

public class MatrixAnswer extends ItemContainer implements RecordItemsHolder {

  private int rowCount;
  private int columnCount;
  private AnswerItem[][] cells;

  public MatrixAnswer(int index, int rowCount, int columnCount) {
    super(index);
    this.rowCount = rowCount;
    this.columnCount = columnCount;
    cells = new AnswerItem[rowCount][columnCount];
  }

  public MatrixAnswer(int index, int rowCount, int columnCount, long timestamp) {
    super(index, timestamp);
    this.rowCount = rowCount;
    this.columnCount = columnCount;
    cells = new AnswerItem[rowCount][columnCount];
  }

  public void setCell(int row, int col, AnswerItem item) 
    throws IllegalArgumentException {
    try {
      // The timestamp moves only after the store succeeds, so a bad index leaves it unchanged.
      cells[row][col] = item;
      this.setTimestamp(SystemClock.getCurrentTime());
    } catch (Exception ex) {
      throw new IllegalArgumentException(Localizer.MessageCatalog.getString(155543) +row +Localizer.MessageCatalog.getString(3042)+col);
    }
  }

  public void clear() {
    for (int i=0; i<cells.length; i++) {
      // cells[0].length stands for every row's width because the constructor allocates a
      // rectangular grid; with zero rows the outer loop never runs, so cells[0] is never read.
      for (int j=0; j<cells[0].length; j++) {
        cells[i][j] = null;
      }
    }
  }

  public AnswerItem getCell(int row, int col) 
     throws IllegalArgumentException {
    try {
      return cells[row][col];
    } catch (Exception ex) {
      throw new IllegalArgumentException(Localizer.MessageCatalog.getString(155493)+row +Localizer.MessageCatalog.getString(3042)+col);
    }
  }

  public int getRowCount() {
    return rowCount;
  }

  public int getColumnCount() {
    return columnCount;
  }

  /**
   * Returns the live grid, so writes through it skip the timestamp update.
   */
  public AnswerItem[][] getCells() {
    return cells;
  }

  /**
   * Unlike setCell, clearing a cell leaves the timestamp as it was.
   */
  public void clearCell(int row, int col) throws IllegalArgumentException {
    try {
      cells[row][col] = null;
    } catch (Exception ex) {
      throw new IllegalArgumentException(Localizer.MessageCatalog.getString(155440)+row +Localizer.MessageCatalog.getString(3042)+col);
    }
  }

 /**
  * Load answer items from enduring storage
  */
  @Override
  public void load(Connection con, Question question) 
      throws SurveyException
  {
    (new ResponseMatrixStore()).load(con,question, this);
  }

 /**
  * Save answer items to enduring storage
  */
  @Override
  public void save(Connection con, Question question) 
      throws SurveyException
  {
    (new ResponseMatrixStore()).save(con,question, this);
  }

 /**
  * Delete answer items from enduring storage
  */
  @Override
  public void delete(Connection con, long respondentId) 
      throws SurveyException
  {
    (new ResponseMatrixStore()).deleteResponses(con,respondentId, getVersion());
  }


  @Override
  public boolean isReady() {
    boolean ready = super.isReady();

    if (ready) {
      // Empty cells are ignored, and the first filled cell with status 0 or failing isValid ends
      // the check with false.
      for (int i=0; i<rowCount; i++) {
        for (int j=0; j<columnCount; j++) {
          AnswerItem answerItem = cells[i][j];
          if (answerItem != null) {
            if (answerItem.getStatus() == 0) {
              return false;
            }
            else if (!answerItem.isValid())
              return false;
          }
        }
      }
    }
    return ready;
  }

}
