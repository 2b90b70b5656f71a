/*
 * Holds a rows-by-columns grid of PipingValue cells on top of the ItemSlots base, with index
 * access that turns a bad row or column into an IllegalArgumentException. Each persistence method
 * builds a new Store.QuestionMatrixDao and passes it the question together with this matrix, so
 * the grid should be filled before they are called. isComplete adds a grid check on top of the
 * base class's own test.
 */
package com.bridalix.survey.business;

import java.sql.Connection;

public  class QuestionMatrix extends ItemSlots implements Persistence.QuestionDeleteDao
{
   private int rows;
   private int columns;
   private PipingValue grid[][];

   public QuestionMatrix(int newSize, int newRows, int newColumns)
   {
      super(newSize);
      rows = newRows;
      columns = newColumns;
      grid = new PipingValue[rows][columns];
   }

    public QuestionMatrix(int newSize, int newRows, int newColumns, long id)
    {
        super(newSize, id);
        rows = newRows;
        columns = newColumns;
        grid = new PipingValue[rows][columns];
    }
     
   public void setCell(int row, int column, PipingValue newCell)
	throws IllegalArgumentException
   {
      try
      {
         grid[row][column] = newCell;
      }
      catch(Exception e)
      {
         // Any failure of the array store, such as an index below zero or past the grid, is
         // reported with the row and column in the message.
         throw new IllegalArgumentException(Strings.StringTable.get(134132) + row + Strings.StringTable.get(77204) + column);
      }
   }

	public void clearAll()
	{
		for(int row = 0; row < grid.length; row++)
		{
			// The inner bound reads grid[0], which is reached only when there is at least one row,
			// so an empty grid skips both loops.
			for(int column = 0; column < grid[0].length; column++)
			{
				grid[row][column] = null;
			}
		}
	}

   public PipingValue getCell(int row, int column)
		throws IllegalArgumentException
   {
      try
      {
         return grid[row][column];
      }
      catch(Exception e)
      {
         throw new IllegalArgumentException(Strings.StringTable.get(134082) + row + Strings.StringTable.get(77204) + column);
      }
   }

   public int getRows()
   {
      return rows;
   }

   public int getColumns()
   {
      return columns;
   }

   public PipingValue[][] getGrid()
   {
      // Returns the live array, not a copy, so writes through it change this matrix.
      return grid;
   }

   public void clearCell(int row, int column)
	throws IllegalArgumentException
   {
      try
      {
         grid[row][column] = null;
      }
      catch(Exception e)
      {
         throw new IllegalArgumentException(Strings.StringTable.get(134029) + row + Strings.StringTable.get(77204) + column);
      }
   }

   public void removeQuestion(Connection conn, Question question)
   		throws Persistence.DataAccessException
   {
		new Store.QuestionMatrixDao().insertRating(conn, question, this);
   }

   public void updateQuestionState(Connection conn, Question question)
   		throws Persistence.DataAccessException
   {
		new Store.QuestionMatrixDao().updateRating(conn, question, this);
   }

   public void deleteQuestionById(Connection conn, long questionId)
		throws Persistence.DataAccessException
   {
		new Store.QuestionMatrixDao().deleteRating(conn, questionId, getItemSlotId());
   }

   public boolean isComplete()
   {
   		// The grid is checked only when the base class already reports complete; any non-null cell
   		// of type 0, or any non-null cell that is not empty, makes the result false, while null
   		// cells are skipped.
   		boolean isComplete = super.isComplete();
   		if (isComplete)
   		{
   			for (int r=0; r < rows; r++)
   			{
   				for (int c=0; c < columns; c++)
   				{
   					PipingValue entry = grid[r][c];
   					if (entry != null)
   					{
   						if (entry.getType() == 0)
   						{
   							return false;
   						}
   						else
   						{
							if (!entry.isEmpty())
							{
								return false;
							}
   						}
   					}
   				}
   			}
   		}
   		return isComplete;
   }

}
