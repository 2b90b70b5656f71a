/*
 * Holds a cross-tabulation: column and row headers as ListItem arrays, a grid of ReportCountBean
 * cells indexed [row][column], respondent totals for the question and for the survey, and display
 * flags. Row and column counts are read from the header arrays, so the grid is expected to match
 * them in size. clone deep-copies headers and cells, so a copy can be changed without touching the
 * original.
 */
package com.bridalix.survey.business.report.databean;

import com.bridalix.survey.business.ListItem;

public class ReportCrossTabBean extends ReportBean implements Cloneable {
	
	
	
	
	public Object clone() throws CloneNotSupportedException {
		ReportCrossTabBean bean = (ReportCrossTabBean) super.clone();
		
		if (columnNames != null) {
			bean.columnNames = new ListItem[columnNames.length];
			for (int i=0; i<columnNames.length; i++) {
				bean.columnNames[i] = (ListItem)(columnNames[i].clone());
			}
		}
		
		if (rowNames != null) {
			bean.rowNames = new ListItem[rowNames.length];
			for (int i=0; i<rowNames.length; i++) {
				bean.rowNames[i] = (ListItem)(rowNames[i].clone());
			}
		}
		
		if (crossTabArray != null) {
			// The copy takes its width from row 0, so the grid must be non-empty, rectangular and
			// free of null cells; an empty grid or a null cell throws.
			bean.crossTabArray = new ReportCountBean[crossTabArray.length][crossTabArray[0].length];
			for (int i=0; i<crossTabArray.length; i++) {
				for (int j=0; j<crossTabArray[0].length; j++) {
					bean.crossTabArray[i][j] = (ReportCountBean)(crossTabArray[i][j].clone());
				}
			}
		}
		
		return bean;
	}
	
	private ListItem[] columnNames;
	private ListItem[] rowNames;
	/**
	 * Starts true, while multipleOn starts false, until set.
	 */
	private boolean firstQuestionColumn = true;
	private ReportCountBean[][] crossTabArray;
	private long totalRespondentCountQuestion;
	private long totalRespondentCountSurvey;
	private boolean multipleOn = false;
	private boolean hideColumnsAllowed;

	public void setColumnNames(ListItem[] columnNames) {
		this.columnNames = columnNames;
	}

	public void setRowNames(ListItem[] rowNames) {
		this.rowNames = rowNames;
	}

	public boolean isHideColumnsAllowed() {
		return hideColumnsAllowed;
	}

	public void setHideColumnsAllowed(boolean hideColumnsAllowed) {
		this.hideColumnsAllowed = hideColumnsAllowed;
	}

	public void setCrossTabArray(ReportCountBean[][] crossTabArray) {
		this.crossTabArray = crossTabArray;
	}
	
	

	public void setFirstQuestionColumn(boolean firstQuestionColumn) {
		this.firstQuestionColumn = firstQuestionColumn;
	}

	/**
	 * Row and column are checked against the upper bounds only. A missing grid or an index that is
	 * too large throws IllegalArgumentException, while a negative index throws
	 * ArrayIndexOutOfBoundsException from the array access.
	 */
	public void setCrossTabCell(int row, int column, ReportCountBean bean) {
		if (crossTabArray == null || crossTabArray.length <= row || crossTabArray[row].length <= column) {
			throw new IllegalArgumentException(
					"ReportCrossTabBean.getCrossTabCell(): "
							+ "crossTabArray is null or col/row out of bounds.");
		}
		crossTabArray[row][column] = bean;
	}

	public ListItem[] getColumnNames() {
		return columnNames;
	}

	public ListItem[] getRowNames() {
		return rowNames;
	}

	public boolean getFirstQuestionColumn() {
		return firstQuestionColumn;
	}

	public ReportCountBean[][] getCrossTabArray() {
		return crossTabArray;
	}

	/**
	 * Uses the same bounds rule as setCrossTabCell; the returned cell may still be null.
	 */
	public ReportCountBean getCrossTabCell(int row, int column) {
		if (crossTabArray == null || crossTabArray.length <= row || crossTabArray[row].length <= column) {
			throw new IllegalArgumentException("ReportCrossTabBean.getCrossTabCell(): "
					+ "crossTabArray is null or col/row out of bounds.");
		}
		return crossTabArray[row][column];
	}

	/**
	 * Counted from the row headers, not the grid, so this throws NullPointerException if no
	 * headers were set.
	 */
	public int getCrossTabRowCount() {
		return rowNames.length;
	}

	public int getCrossTabColumnCount() {
		return columnNames.length;
	}

	public long getTotalRespondentCountQuestion() {
		return totalRespondentCountQuestion;
	}

	public long getTotalRespondentCountSurvey() {
		return totalRespondentCountSurvey;
	}
	
	public void setTotalRespondentCountQuestion(long totalRespondentCountQuestion) {
		this.totalRespondentCountQuestion = totalRespondentCountQuestion;
	}
 
	public void setTotalRespondentCountSurvey(long totalRespondentCountSurvey) {
		this.totalRespondentCountSurvey = totalRespondentCountSurvey;
	}

	public boolean getMultipleOn() {
		return multipleOn;
	}

	public void setMultipleOn(boolean multipleOn) {
		this.multipleOn = multipleOn;
	}
}
