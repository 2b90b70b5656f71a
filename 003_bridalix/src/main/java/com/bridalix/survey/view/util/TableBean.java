/*
 * Represents a table for display. The list itself holds the rows, which the lookup methods expect
 * to be TableRowBean objects, and extra fields hold a title, eleven column headings and four
 * free-form attributes. setColumnTitle picks a heading by number. indexOfColumnValue and
 * indexOfParameterValue scan the rows in order for the first one whose chosen column or parameter
 * equals a given string. Rows are added and read through the inherited ArrayList methods.
 */
package com.bridalix.survey.view.util;

import java.util.ArrayList;

public class TableBean extends ArrayList {

	/**
	 * title starts as an empty string, so getTitle returns "" rather than null until setTitle is
	 * called. The column titles and attributes start as null.
	 */
	private String title = "", columnTitle1, columnTitle2, columnTitle3, 
				columnTitle4, columnTitle5, columnTitle6, columnTitle7, columnTitle8, columnTitle9,
				columnTitle10, columnTitle11, attribute1, attribute2, attribute3, attribute4;

	public TableBean() {
		super();
	}

	public String getTitle() {
		return title;
	}

	public String getColumnTitle1() {
		return this.columnTitle1;
	}
	public void setColumnTitle1(String columnTitle1) {
		this.columnTitle1 = columnTitle1;
	}

	public String getColumnTitle10() {
		return this.columnTitle10;
	}
	public void setColumnTitle10(String columnTitle10) {
		this.columnTitle10 = columnTitle10;
	}

	public String getColumnTitle11() {
		return this.columnTitle11;
	}
	public void setColumnTitle11(String columnTitle11) {
		this.columnTitle11 = columnTitle11;
	}

	public String getColumnTitle2() {
		return this.columnTitle2;
	}	
	public void setColumnTitle2(String columnTitle2) {
		this.columnTitle2 = columnTitle2;
	}

	public String getColumnTitle3() {
		return this.columnTitle3;
	}	
	public void setColumnTitle3(String columnTitle3) {
		this.columnTitle3 = columnTitle3;
	}

	public String getColumnTitle4() {
		return this.columnTitle4;
	}	
	public void setColumnTitle4(String columnTitle4) {
		this.columnTitle4 = columnTitle4;
	}

	public String getColumnTitle5() {
		return this.columnTitle5;
	}	
	public void setColumnTitle5(String columnTitle5) {
		this.columnTitle5 = columnTitle5;
	}

	public String getColumnTitle6() {
		return this.columnTitle6;
	}	
	public void setColumnTitle6(String columnTitle6) {
		this.columnTitle6 = columnTitle6;
	}

	public String getColumnTitle7() {
		return this.columnTitle7;
	}	
	public void setColumnTitle7(String columnTitle7) {
		this.columnTitle7 = columnTitle7;
	}

	public String getColumnTitle8() {
		return this.columnTitle8;
	}	
	public void setColumnTitle8(String columnTitle8) {
		this.columnTitle8 = columnTitle8;
	}

	public String getColumnTitle9() {
		return this.columnTitle9;
	}	
	public void setColumnTitle9(String columnTitle9) {
		this.columnTitle9 = columnTitle9;
	}	
	
	public void setColumnTitle(String columnVal, int columnNo) {
		
		// Numbers 1 to 11 select a heading. Any other number falls through the switch and changes
		// nothing, with no error.
		switch(columnNo) {
		
			case 1: setColumnTitle1(columnVal);
					break;
			case 2: setColumnTitle2(columnVal);
					break;
			case 3: setColumnTitle3(columnVal);
					break;
			case 4: setColumnTitle4(columnVal);
					break;
			case 5: setColumnTitle5(columnVal);
					break;
			case 6: setColumnTitle6(columnVal);
					break;
			case 7: setColumnTitle7(columnVal);
					break;
			case 8: setColumnTitle8(columnVal);
					break;
			case 9: setColumnTitle9(columnVal);
					break;
			case 10: setColumnTitle10(columnVal);
					break;
			case 11: setColumnTitle11(columnVal);
					break;
		}			
	}
			
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return Returns the attribute1.
	 */
	public String getAttribute1() {
		return attribute1;
	}

	/**
	 * @param attribute1 The attribute1 to set.
	 */
	public void setAttribute1(String attribute1) {
		this.attribute1 = attribute1;
	}

	/**
	 * @return Returns the attribute2.
	 */
	public String getAttribute2() {
		return attribute2;
	}

	/**
	 * @param attribute2 The attribute2 to set.
	 */
	public void setAttribute2(String attribute2) {
		this.attribute2 = attribute2;
	}

	/**
	 * @return Returns the attribute3.
	 */
	public String getAttribute3() {
		return attribute3;
	}

	/**
	 * @param attribute3 The attribute3 to set.
	 */
	public void setAttribute3(String attribute3) {
		this.attribute3 = attribute3;
	}

	/**
	 * @return the attribute4
	 */
	public String getAttribute4() {
		return attribute4;
	}

	/**
	 * @param attribute4 the attribute4 to set
	 */
	public void setAttribute4(String attribute4) {
		this.attribute4 = attribute4;
	}

	public int indexOfColumnValue(String value, int columnIndex) {
		// Only columns 1 to 10 can be searched. Any other index, including 11, returns -1 at once
		// without looking at the rows.
		if (columnIndex < 1 || columnIndex > 10) {
			return -1;
		}
		
		for (int i = 0; i < this.size(); i++) {
			// Each row must be a TableRowBean, or this cast throws ClassCastException.
			TableRowBean tr = (TableRowBean) this.get(i);
			String columnValue = null;
			switch(columnIndex) {
				case 1: columnValue = tr.getColumn1(); break;
				case 2: columnValue = tr.getColumn2(); break;
				case 3: columnValue = tr.getColumn3(); break;
				case 4: columnValue = tr.getColumn4(); break;
				case 5: columnValue = tr.getColumn5(); break;
				case 6: columnValue = tr.getColumn6(); break;
				case 7: columnValue = tr.getColumn7(); break;
				case 8: columnValue = tr.getColumn8(); break;
				case 9: columnValue = tr.getColumn9(); break;
				case 10: columnValue = tr.getColumn10(); break;
			}
			// Null matches null, and a non-null value matches only an equal string, so searching
			// for null finds the first row where that column is unset. Example: if column 2 of the
			// rows holds "a", null and "b", searching for "b" returns 2 and searching for null
			// returns 1.
			if (value == null && columnValue == null) {
				return i;
			}
			else if (value != null && columnValue != null && value.equals(columnValue)) {
				return i;
			}
		}
		
		// Reached when no row matches, including when the table is empty.
		return -1;
	}
	
	public int indexOfParameterValue(String value, int paramIndex) {
		// Parameters 1 to 5 are searchable; any other index returns -1 without scanning.
		if (paramIndex < 1 || paramIndex > 5) {
			return -1;
		}
		
		for (int i = 0; i < this.size(); i++) {
			TableRowBean tr = (TableRowBean) this.get(i);
			String paramValue = null;
			switch(paramIndex) {
				case 1: paramValue = tr.getParameter1(); break;
				case 2: paramValue = tr.getParameter2(); break;
				case 3: paramValue = tr.getParameter3(); break;
				case 4: paramValue = tr.getParameter4(); break;
				case 5: paramValue = tr.getParameter5(); break;
			}
			// Uses the same matching rule as the column search: null equals null, and otherwise
			// String.equals decides.
			if (value == null && paramValue == null) {
				return i;
			}
			else if (value != null && paramValue != null && value.equals(paramValue)) {
				return i;
			}
		}
		
		return -1;
	}
	
	@Override
	public int size() {
		return super.size();
	}	
}
