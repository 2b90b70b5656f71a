/*
 * Holds a titled table as a list of rows, together with up to eleven column titles and four free
 * attribute strings. Rows are stored through the inherited ArrayList methods, and both search
 * methods cast every element to TableRowBean, so only TableRowBean objects should be added; any
 * other element makes a search throw ClassCastException when the loop reaches it. Column titles
 * can be set by number through setColumnTitle, and rows can be found by the value in one of their
 * first ten columns or five parameters.
 */
package com.bridalix.survey.view.util;

import java.util.ArrayList;

public class TableBean extends ArrayList{

	/**
	 * Starts as an empty string, so getTitle returns "" rather than null until setTitle is called;
	 * every other field here starts as null.
	 */
	private String title = "";
	
	/**
	 * Column titles live in eleven separate fields; setColumnTitle reaches them by number, while
	 * indexOfColumnValue searches row values only for columns 1 to 10.
	 */
	private String columnTitle1;
	private String columnTitle3;
	private String columnTitle2;
	private String columnTitle4;
	private String columnTitle5;
	private String columnTitle6;
	private String columnTitle7;
	private String columnTitle8;
	private String columnTitle9;
	private String columnTitle10;
	private String columnTitle11;
	private String attribute1;
	private String attribute2;
	private String attribute3;
	private String attribute4;

	public String getTitle(){
		return title;
	}
	
	public String getColumnTitle1() {
		return columnTitle1;
	}
	
	public void setColumnTitle1(String columnTitle1) {
		this.columnTitle1 = columnTitle1;
	}
	
	public String getColumnTitle10() {
		return columnTitle10;
	}
	
	public void setColumnTitle10(String columnTitle10) {
		this.columnTitle10 = columnTitle10;
	}
	
	public String getColumnTitle11() {
		return columnTitle11;
	}
	
	public void setColumnTitle11(String columnTitle11) {
		this.columnTitle11 = columnTitle11;
	}
	
	public String getColumnTitle2() {
		return columnTitle2;
	}
	
	public void setColumnTitle2(String columnTitle2) {
		this.columnTitle2 = columnTitle2;
	}
	
	public String getColumnTitle3() {
		return columnTitle3;
	}
	
	public void setColumnTitle3(String columnTitle3) {
		this.columnTitle3 = columnTitle3;
	}
	
	public String getColumnTitle4() {
		return columnTitle4;
	}
	
	public void setColumnTitle4(String columnTitle4) {
		this.columnTitle4 = columnTitle4;
	}
	
	public String getColumnTitle5() {
		return columnTitle5;
	}
	
	public void setColumnTitle5(String columnTitle5) {
		this.columnTitle5 = columnTitle5;
	}
	
	public String getColumnTitle6() {
		return columnTitle6;
	}
	
	public void setColumnTitle6(String columnTitle6) {
		this.columnTitle6 = columnTitle6;
	}
	
	public String getColumnTitle7() {
		return columnTitle7;
	}
	
	public void setColumnTitle7(String columnTitle7) {
		this.columnTitle7 = columnTitle7;
	}
	
	public String getColumnTitle8() {
		return columnTitle8;
	}
	
	public void setColumnTitle8(String columnTitle8) {
		this.columnTitle8 = columnTitle8;
	}
	
	public String getColumnTitle9() {
		return columnTitle9;
	}
	
	public void setColumnTitle9(String columnTitle9) {
		this.columnTitle9 = columnTitle9;
	}
	
	/**
	 * Routes the title to the matching setColumnTitleN for whichColumn 1 to 11; any other number
	 * falls to the default branch and changes nothing, with no error.
	 */
	public void setColumnTitle(String columnTitle , int whichColumn) {
		switch (whichColumn) {
		case 1:
			setColumnTitle1( columnTitle );
			break;
		case 2:
			setColumnTitle2( columnTitle );
			break;
		case 3:
			setColumnTitle3( columnTitle );
			break;
		case 4:
			setColumnTitle4( columnTitle );
			break;
		case 5:
			setColumnTitle5( columnTitle );
			break;
		case 6:
			setColumnTitle6( columnTitle );
			break;
		case 7:
			setColumnTitle7( columnTitle );
			break;
		case 8:
			setColumnTitle8( columnTitle );
			break;
		case 9:
			setColumnTitle9( columnTitle );
			break;
		case 10:
			setColumnTitle10( columnTitle );
			break;
		case 11:
			setColumnTitle11( columnTitle );
			break;
		default:
			break;
		}
	}
	

	public void setTitle(String titleValue){
		this.title = titleValue;
	}

	public String getAttribute1() {
		return attribute1;
	}
	
	public void setAttribute1(String attribute1) {
		this.attribute1 = attribute1;
	}
	
	public String getAttribute2() {
		return attribute2;
	}
	
	public void setAttribute2(String attribute2) {
		this.attribute2 = attribute2;
	}

	public String getAttribute3() {
		return attribute3;
	}
	
	public void setAttribute3(String attribute3) {
		this.attribute3 = attribute3;
	}
	
	public String getAttribute4() {
		return attribute4;
	}
	
	public void setAttribute4(String attribute4) {
		this.attribute4 = attribute4;
	}
	
	/**
	 * Returns the index of the first row whose column numbered whichColumn equals value, or -1
	 * when the number is outside 1 to 10 or no row matches. Rows are scanned from index 0 upward,
	 * so with column 2 values "a", null, "b", searching "b" gives 2 and searching null gives 1.
	 */
	public int indexOfColumnValue(String value, int whichColumn) {
		if( (whichColumn<1) || (whichColumn>10) ){
			return -1;
		}
		String cellValue=null;
		for(int x=0;x<this.size();x++){
			TableRowBean rowBean = (TableRowBean)get(x);
			// Cleared on each row so a value from the previous row can never carry into this
			// comparison.
			cellValue=null;
			switch (whichColumn) {
			case 1:
				cellValue = rowBean.getColumn1();
				break;
			case 2:
				cellValue = rowBean.getColumn2();
				break;
			case 3:
				cellValue = rowBean.getColumn3();
				break;
			case 4:
				cellValue = rowBean.getColumn4();
				break;
			case 5:
				cellValue = rowBean.getColumn5();
				break;
			case 6:
				cellValue = rowBean.getColumn6();
				break;
			case 7:
				cellValue = rowBean.getColumn7();
				break;
			case 8:
				cellValue = rowBean.getColumn8();
				break;
			case 9:
				cellValue = rowBean.getColumn9();
				break;
			case 10:
				cellValue = rowBean.getColumn10();
				break;
			default:
				break;
			}
			// A null search value matches a row whose cell is null; equals alone cannot do this,
			// and the null checks also keep equals from being called on null.
			if(value==null && cellValue==null){
				return x;
			}
			if(value!=null && cellValue!=null && value.equals(cellValue)){
				return x;
			}
		}
		return -1;
	}
	
	/**
	 * Works like indexOfColumnValue but compares parameter1 to parameter5, returning -1 for any
	 * number outside 1 to 5 or when no row matches.
	 */
	public int indexOfParameterValue(String value, int whichParameter) {
		if( (whichParameter<1) || (whichParameter>5) ){
			return -1;
		}
		String cellValue=null;
		for(int x=0;x<this.size();x++){
			TableRowBean rowBean = (TableRowBean)get(x);
			cellValue=null;
			switch (whichParameter) {
			case 1:
				cellValue = rowBean.getParameter1();
				break;
			case 2:
				cellValue = rowBean.getParameter2();
				break;
			case 3:
				cellValue = rowBean.getParameter3();
				break;
			case 4:
				cellValue = rowBean.getParameter4();
				break;
			case 5:
				cellValue = rowBean.getParameter5();
				break;
			default:
				break;
			}
			if(value==null && cellValue==null){
				return x;
			}
			if(value!=null && cellValue!=null && value.equals(cellValue)){
				return x;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the number of rows held by the inherited list, which the two search loops use as
	 * their bound.
	 */
	public int size() {
		return super.size();
	}
}
