/*
 * Holds one table row as sixteen string columns, five string parameters, a long sort value and two
 * boolean flags. Columns can be read or written by fixed name, or by number through getColumn and
 * setColumn, which both accept 1 to 16. TableBean's searches read columns 1 to 10 and parameters 1
 * to 5 of each row. Nothing in this class uses the sort value or the flags itself.
 */
package com.bridalix.survey.view.util;

public class TableRowBean {

	/**
	 * All fields start as null, so an unset column reads as null both through its getter and
	 * through getColumn.
	 */
	private String column1, column2, column3, column4, column5,
					column6, column7, column8, column9, column10,
					column11, column12, column13, column14, column15,
					column16, parameter1, parameter2, parameter3,
					parameter4, parameter5;
	/**
	 * Stored only for callers; no method here compares rows by it.
	 */
	private long sortValueLong;
	/**
	 * These are two independent flags with plain getters and setters, and nothing here derives
	 * them from the column values.
	 */
	private boolean rowSwitch, rowSwitch2;

	public TableRowBean() {
	}
	
	public String getColumn1() {
		return this.column1;
	}
	
	public String getColumn2() {
		return this.column2;
	}
	
	public String getColumn3() {
		return this.column3;
	}
	
	public String getColumn4() {
		return this.column4;
	}
	
	public String getColumn5() {
		return this.column5;
	}
	
	public String getColumn6() {
		return this.column6;
	}
	
	public String getColumn7() {
		return this.column7;
	}
	
	public String getColumn8() {
		return this.column8;
	}
	
	public String getColumn9() {
		return this.column9;
	}
	
	public String getColumn10() {
		return this.column10;
	}
	
	public String getColumn11() {
		return this.column11;
	}
	
	public String getColumn12() {
		return this.column12;
	}
	
	public String getColumn13() {
		return this.column13;
	}
	
	public String getColumn14() {
		return this.column14;
	}
	
	public String getColumn15() {
		return this.column15;
	}
	
	public String getColumn16() {
		return this.column16;
	}
	
	public String getColumn(int index) {

		// Numbers 1 to 16 map to the matching column, and any other number returns null. Callers
		// cannot tell that null apart from a column that is set to null or never set. Example:
		// getColumn(3) returns column3, while getColumn(0) and getColumn(17) both return null.
		switch(index) {			
		case 1: return getColumn1();
		case 2:	return getColumn2();
		case 3:	return getColumn3();
		case 4:	return getColumn4();
		case 5:	return getColumn5();
		case 6:	return getColumn6();
		case 7:	return getColumn7();
		case 8:	return getColumn8();
		case 9:	return getColumn9();
		case 10: return getColumn10();
		case 11: return getColumn11();
		case 12: return getColumn12();
		case 13: return getColumn13();
		case 14: return getColumn14();
		case 15: return getColumn15();
		case 16: return getColumn16();
		default: return null;			
		}		
	}

	/**
	 * Parameters have no numbered accessor here; the only access by number is
	 * TableBean.indexOfParameterValue, which switches over these five getters.
	 */
	public String getParameter1() {
		return this.parameter1;
	}
	
	public String getParameter2() {
		return this.parameter2;
	}
	
	public String getParameter3() {
		return this.parameter3;
	}
	
	public String getParameter4() {
		return this.parameter4;
	}
	
	public String getParameter5() {
		return this.parameter5;
	}
	
	public boolean getRowSwitch() {
		return this.rowSwitch;
	}
	
	public void setColumn1(String column1) {
		this.column1 = column1;
	}
	
	public void setColumn2(String column2) {
		this.column2 = column2;
	}
	
	public void setColumn3(String column3) {
		this.column3 = column3;
	}
	
	public void setColumn4(String column4) {
		this.column4 = column4;
	}
	
	public void setColumn5(String column5) {
		this.column5 = column5;
	}
	
	public void setColumn6(String column6) {
		this.column6 = column6;
	}
	
	public void setColumn7(String column7) {
		this.column7 = column7;
	}
	
	public void setColumn8(String column8) {
		this.column8 = column8;
	}
	
	public void setColumn9(String column9) {
		this.column9 = column9;
	}
	
	public void setColumn10(String column10) {
		this.column10 = column10;
	}
	
	public void setColumn11(String column11) {
		this.column11 = column11;
	}
	
	public void setColumn12(String column12) {
		this.column12 = column12;
	}
	
	public void setColumn13(String column13) {
		this.column13 = column13;
	}
	
	public void setColumn14(String column14) {
		this.column14 = column14;
	}
	
	public void setColumn15(String column15) {
		this.column15 = column15;
	}
	
	public void setColumn16(String column16) {
		this.column16 = column16;
	}
	
	public void setColumn(String columnValue, int columnNo) {
		
		// Numbers outside 1 to 16 match no case, so the value is dropped without an error, and
		// getColumn for the same number then returns null.
		switch(columnNo) {
			case 1:	setColumn1(columnValue);
					break;
			case 2:	setColumn2(columnValue);
					break;
			case 3:	setColumn3(columnValue);
					break;
			case 4:	setColumn4(columnValue);
					break;
			case 5:	setColumn5(columnValue);
					break;
			case 6:	setColumn6(columnValue);
					break;
			case 7:	setColumn7(columnValue);
					break;
			case 8:	setColumn8(columnValue);
					break;
			case 9:	setColumn9(columnValue);
					break;
			case 10:	setColumn10(columnValue);
					break;		
			case 11:	setColumn11(columnValue);
					break;			
			case 12:	setColumn12(columnValue);
					break;
			case 13:	setColumn13(columnValue);
					break;
			case 14:	setColumn14(columnValue);
					break;
			case 15:	setColumn15(columnValue);
						break;
			case 16:	setColumn16(columnValue);
						break;	
		}			
	}
	
	public void setParameter1(String parameter1) {
		this.parameter1 = parameter1;
	}
	
	public void setParameter2(String parameter2) {
		this.parameter2 = parameter2;
	}
	
	public void setParameter3(String parameter3) {
		this.parameter3 = parameter3;
	}
	
	public void setParameter4(String parameter4) {
		this.parameter4 = parameter4;
	}
	
	public void setParameter5(String parameter5) {
		this.parameter5 = parameter5;
	}
	
	public void setRowSwitch(boolean rowSwitch) {
		this.rowSwitch = rowSwitch;
	}

	public boolean getRowSwitch2() {
		return rowSwitch2;
	}
	
	public void setRowSwitch2(boolean rowSwitch2) {
		this.rowSwitch2 = rowSwitch2;
	}
	
	public void setSortValueLong(long sortValueLong) {
		this.sortValueLong = sortValueLong;
	}
	
	public long getSortValueLong() {
		return this.sortValueLong;
	}
}
