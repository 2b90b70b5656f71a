/*
 * Decides whether a matrix answer satisfies a branch condition by comparing a grid of flagged
 * cells, indexed column then row, with a grid of answer values in which a non-null entry counts as
 * answered. The inherited index field picks one of three modes, and matches walks only the part of
 * the two grids that overlaps. The value field is carried alongside the grid and is cleared on
 * clone.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

import strings.StringTable;

public class BranchMatrix extends ChoiceSelection {
	Logger log = Logger.getLogger(StringTable.get(1698));
	public static final int AT_LEAST_ONE = 0;
	public static final int NONE = 1;
	public static final int ALL = 2;
	
	private boolean[][] cells;
	private long value;
	
	public BranchMatrix () {
		// Default size is 5x5 cells
		cells = new boolean[5][5];
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		BranchMatrix cloned = (BranchMatrix) super.clone();
		// The copy's value is reset to 0 and must be set again by the caller.
		cloned.value = 0;
		return cloned;
	}

	/**
	 * The first dimension is columns and the second is rows, the same order matches uses when it
	 * reads cells[col][row].
	 */
	public BranchMatrix(int maxColumns, int maxRows) {
		cells = new boolean[maxColumns][maxRows];
	}
	
	public void setCells(boolean[][] values) {
		cells = values;
	}
	
	public void setValue(long value) {
		this.value = value;
	}
	
	public boolean[][] getCells() {
		return cells;
	}
	
	public long getValue() {
		return value;
	}
	
	/**
	 * Both grids need at least one column, because row counts are read from index 0. A size
	 * mismatch is only logged: 3 answer columns against 5 flagged columns checks columns 0 to 2
	 * and ignores the rest. With no overlap, AT_LEAST_ONE yields false while NONE and ALL yield
	 * true.
	 */
	public boolean matches(PipingValue[][] rowCols) throws InvalidBranchException {
		int numAnsColumns = rowCols.length;
		int numBranchColumns = cells.length;
		int numAnsRows = rowCols[0].length;
		int numBranchRows = cells[0].length;
		
		if (numAnsColumns != numBranchColumns)
			log.warn(StringTable.get(161528) + numAnsColumns + StringTable.get(161587) + numBranchColumns + StringTable.get(161640) + value + 
					StringTable.get(68806));
		
		if (numAnsRows != numBranchRows)
			log.warn(StringTable.get(161661) + numAnsRows + StringTable.get(161717) + numBranchRows + StringTable.get(161640) + value + 
					StringTable.get(68806));
		
		int maxColumns = (numAnsColumns < numBranchColumns ? numAnsColumns : numBranchColumns);
		int maxRows = (numAnsRows < numBranchRows ? numAnsRows : numBranchRows);
		
		switch (index) {
		case AT_LEAST_ONE: {
			for (int col =0; col < maxColumns; col++) {
				for (int row = 0; row < maxRows; row++) {
					if (cells[col][row] == true && rowCols[col][row] != null)
						return true;
				}
			}
			
			return false;
		}
				
		case NONE: {
			for (int col =0; col < maxColumns; col++) {
				for (int row = 0; row < maxRows; row++) {
					if (cells[col][row] == true && rowCols[col][row] != null)
						return false;
				}
			}
			
			return true;
		}
				
		// ALL fails on the first flagged cell whose answer is null; unflagged cells are ignored.
		case ALL: {
			for (int col =0; col < maxColumns; col++) {
				for (int row = 0; row < maxRows; row++) {
		
					if (cells[col][row] == true && rowCols[col][row] == null)
						return false;
				}
			}

			return true;
		}
				
			// Any other index is rejected with an exception instead of a result.
			default:
			throw new InvalidBranchException(StringTable.get(161766) + index);
		}
	}
}
