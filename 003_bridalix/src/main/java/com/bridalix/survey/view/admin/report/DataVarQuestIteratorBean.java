/*
 * Carries one question's data for a report iteration: its heading, text, type and data variable
 * name, plus lists of row, cell and field data variables and flags for multiple answers and free
 * text. The setters only store values, except that the two data-variable setters replace null with
 * an empty string.
 */
package com.bridalix.survey.view.admin.report;

import java.util.ArrayList;

public class DataVarQuestIteratorBean 
{

	private String questionHeading;
	private String questionText;
	private int questionType;
	private String dataVar;
	/**
	 * This list and the other two are raw ArrayLists stored by reference; their element type is
	 * not fixed in this class.
	 */
	private ArrayList rowDataVariables;
	private boolean multipleOn;
	
	/** Free text feedback is included in iterated row or not.*/ 
	private boolean freeTextOn;

	private ArrayList cellDataVariables;
	
	private ArrayList fieldDataVariables;
	
	private String freeTextDataVar;
    
	public DataVarQuestIteratorBean() {
		super();
	}
	
	public String getQuestionHeading() {
		return questionHeading;
	}
	public void setQuestionHeading(String questionHeading) {
		this.questionHeading = questionHeading;
	}
	public String getQuestionText() {
		return questionText;
	}
	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}
	public int getQuestionType() {
		return questionType;
	}
	public void setQuestionType(int questionType) {
		this.questionType = questionType;
	}
	public String getDataVar() {
		return dataVar;
	}
	public void setDataVar(String dataVar) {
		// Null becomes "", so readers get a string once this setter has run; before any call,
		// getDataVar still returns null.
		if(dataVar == null){ this.dataVar = ""; } else { this.dataVar = dataVar; }
	}
	public ArrayList getRowDataVariables() { return rowDataVariables;}
	public void setRowDataVariables(ArrayList rowDataVariables) { this.rowDataVariables = rowDataVariables;}
    public boolean isMultipleOn() { return this.multipleOn; }
    public void setMultipleOn(boolean multipleOn) { this.multipleOn = multipleOn; }
    public String getFreeTextDataVar() { return this.freeTextDataVar; }
    public void setFreeTextDataVar(String freeTextDataVar) { 
		// Follows the same null-to-empty rule as setDataVar.
		if(freeTextDataVar == null){ this.freeTextDataVar = ""; } else { this.freeTextDataVar = freeTextDataVar; }
    }
    public ArrayList getFieldDataVariables() { return this.fieldDataVariables;}
    public void setFieldDataVariables(ArrayList fieldDataVariables) { this.fieldDataVariables = fieldDataVariables;}
    public ArrayList getCellDataVariables() {
		return this.cellDataVariables;
	}
	public void setCellDataVariables(ArrayList cellDataVariables) {
		this.cellDataVariables = cellDataVariables;
	}
	public boolean isFreeTextOn() { return this.freeTextOn; }
    public void setFreeTextOn(boolean b) { this.freeTextOn = b; }

}
