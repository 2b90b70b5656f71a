/*
 * Carries the quick edit request: the survey and question, the inclusive column and row range to
 * edit, the bean grid built for that range, and the dropdown choices together with the label shown
 * when there are none.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class QuestionMatrixQuickEditForm extends AdminActionForm {

	/**
	 * Prefixes of the per-cell request parameters; the action appends col_row, for example dd_1_4.
	 */
	public static final String FIELD_NAME_NAME                    = "name_";
	public static final String FIELD_NAME_TYPE                    = "type_";
	public static final String FIELD_NAME_LABEL                   = "label_";
	public static final String FIELD_NAME_IMAGE                   = "image_";
	public static final String FIELD_NAME_DROPDOWN                = "dd_";
	public static final String FIELD_NAME_SIZE                    = "size_";
	public static final String FIELD_NAME_BG_COLOR                = "bg_color_";
	public static final String FIELD_NAME_HELP_TEXT               = "helpText_";

	private long surveyId;
	private int questionNo;
	
	/**
	 * Inclusive range bounds; the action clamps them to the matrix, so out-of-range values are
	 * accepted.
	 */
	private int fromCol;
	private int fromRow;
	private int toCol;
	private int toRow;
	
	private ArrayList dropdownList;
	private String dropdownListLabel;
	
	/**
	 * Indexed by offset within the range, column first and then row; each bean holds its own
	 * absolute position.
	 */
	private QuestionMatrixQuickEditBean[][] cellRows;


  public int getQuestionNo() {
		return questionNo;
	}
	
	
  
	public long getSurveyId() {
		return surveyId;
	}
	
	
	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}
	
	
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
	
	
	
	public int getFromCol() {
		return fromCol;
	}
	

	public int getFromRow() {
		return fromRow;
	}
	

	public int getToCol() {
		return toCol;
	}
	

	public int getToRow() {
		return toRow;
	}
	
	
	public void setFromCol(int fromCol) {
		this.fromCol = fromCol;
	}
	
	
	public void setFromRow(int fromRow) {
		this.fromRow = fromRow;
	}

	
	public void setToCol(int toCol) {
		this.toCol  = toCol;
	}
	
	
	public void setToRow(int toRow) {
		this.toRow = toRow;
	}
	
	
	public QuestionMatrixQuickEditBean[][] getCellRows() {
		return cellRows;
	}

	
	public void setCellRows(QuestionMatrixQuickEditBean[][] cellRows) {
		this.cellRows = cellRows;
	}
	
	

	public ArrayList getDropdownList() {
		return dropdownList;
	}

	
	public String getDropdownListLabel() {
		return dropdownListLabel;
	}
	
	
	public void setDropdownList(ArrayList dropdownList) {
		this.dropdownList = dropdownList;
	}


	public void setDropdownListLabel(String dropdownListLabel) {
		this.dropdownListLabel = dropdownListLabel;
	}
	
}
