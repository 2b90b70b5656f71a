/*
 * Holds a cross tabulation: row and column labels as ListItem arrays, a two-dimensional grid of
 * ReportCountBean cells, respondent totals and display flags. The cell accessors index the grid as
 * [row][column], but the row and column counts come from the label arrays. Callers must therefore
 * set the labels and the grid with matching sizes. Its clone copies labels and cells one by one,
 * so the copy can be edited without changing the original.
 */
package com.bridalix.survey.business.report.databean;

import com.bridalix.survey.business.ListItem;

import strings.StringTable;

public class ReportCrossTabBean extends ReportBean implements Cloneable
{
	private ListItem[] columnNames;
	private ListItem[] rowNames;
	private boolean firstQuestionColumn = true;
	/**
	 * Set as a whole through setCrossTabArray, or one cell at a time through setCrossTabCell,
	 * which needs the grid to exist already.
	 */
	private ReportCountBean[][] crossTabCells;
	
	private long totalRespondentCountQuestion;
	// for multiple be counted only once
	private long totalRespondentCountSurvey;
    /**
     * A flag of this bean alone, separate from any cell's getMultipleOn; false until setMultipleOn
     * is called.
     */
    private boolean multipleOn = false;
    
    private boolean hideColumnsAllowed;

	public Object clone() throws CloneNotSupportedException
	{
	    ReportCrossTabBean tb=(ReportCrossTabBean) super.clone();
	    if(this.columnNames!=null) {
	        tb.columnNames=new ListItem[this.columnNames.length];
	        for(int i=0; i<this.columnNames.length; i++) {
	            tb.columnNames[i]=(ListItem) columnNames[i].clone();
	        }
	    }
	    if(this.rowNames!=null) {
	        tb.rowNames=new ListItem[this.rowNames.length];
	        for(int i=0; i<this.rowNames.length; i++) {
	            tb.rowNames[i]=(ListItem) rowNames[i].clone();
	        }
	    }
	    // The copy gives every row the first row's length and clones every cell, so the grid must
	    // have at least one row, be rectangular and contain no null cells.
	    if(this.crossTabCells!=null) {
	        tb.crossTabCells=new ReportCountBean[crossTabCells.length][crossTabCells[0].length];
	        for(int i=0; i<crossTabCells.length; i++) {
	            for(int j=0; j<crossTabCells[0].length; j++) {
	                tb.crossTabCells[i][j]=(ReportCountBean) crossTabCells[i][j].clone();
	            }
	        }
	    }
	    return tb;
	}

	public void setColumnNames(ListItem[] v)
	{
		columnNames = v;
	}
	
	public void setRowNames(ListItem[] v)
	{
		rowNames = v;
	}
	
	public boolean isHideColumnsAllowed()
	{
		return hideColumnsAllowed;
	}

	public void setHideColumnsAllowed(boolean hideColumnsAllowed)
	{
		this.hideColumnsAllowed = hideColumnsAllowed;
	}

	public void setCrossTabArray(ReportCountBean[][] reportRadioBeans)
	{
		crossTabCells = reportRadioBeans;
	}

	public void setFirstQuestionColumn(boolean v)
	{
		firstQuestionColumn = v;
	}
	
	public void setCrossTabCell(int row, int column, ReportCountBean rrb) throws IllegalArgumentException
	{
		// A null grid, or an index equal to or beyond the array length, raises an
		// IllegalArgumentException whose message is looked up in StringTable.
		if(crossTabCells==null || !(crossTabCells.length>row) || !(crossTabCells[row].length>column) )
			throw new IllegalArgumentException(StringTable.getString(322888));

		crossTabCells[row][column] = rrb;
	}
	
	public ListItem[] getColumnNames()
	{
		return columnNames;
	}

	public ListItem[] getRowNames()
	{
		return rowNames;
	}

	public boolean getFirstQuestionColumn()
	{
		return firstQuestionColumn;
	}
	
	public ReportCountBean[][] getCrossTabArray()
	{
		return crossTabCells;
	}
	
	/**
	 * Uses the same check as setCrossTabCell, so asking for row 3 of a grid with 3 rows throws
	 * instead of returning a cell.
	 */
	public ReportCountBean getCrossTabCell(int row, int column) throws IllegalArgumentException
	{
		if(crossTabCells==null || !(crossTabCells.length>row) || !(crossTabCells[row].length>column) )
			throw new IllegalArgumentException(StringTable.getString(322888));

		return crossTabCells[row][column];
	}
	
	/**
	 * Counts rowNames, not the grid, and throws NullPointerException if rowNames was never set.
	 */
	public int getCrossTabRowCount()
	{
		return rowNames.length;
	}

	public int getCrossTabColumnCount()
	{
		return columnNames.length;
	}

	public long getTotalRespondentCountQuestion() 
	{
		return totalRespondentCountQuestion;
	}
	
	public long getTotalRespondentCountSurvey() 
	{
		return totalRespondentCountSurvey;
	}
	
	public void setTotalRespondentCountQuestion(long v)
	{
		totalRespondentCountQuestion = v;
	}

	public void setTotalRespondentCountSurvey(long v)
	{
		totalRespondentCountSurvey = v;
	}
	
	public boolean getMultipleOn() 
	{
		return multipleOn;
	}
	
	public void setMultipleOn(boolean v) 
	{
		multipleOn = v;
	}
	
	
}
