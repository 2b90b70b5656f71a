/*
 * Holds the values of one table row: sixteen string columns, five string parameters and two
 * boolean flags. Each value has its own getter and setter, and getColumn and setColumn also reach
 * the columns by number 1 to 16, so callers can loop over columns instead of naming each accessor.
 * TableBean keeps these rows in its list and searches them by column or parameter value.
 */
package com.bridalix.survey.view.util;

public class TableRowBean {

	/**
	 * Columns start as null until set; TableBean.indexOfColumnValue treats a null cell as matching
	 * a null search value.
	 */
	private String column1;
	private String column2;
	private String column3;
	private String column4;
	private String column5;
	private String column6;
	private String column7;
	private String column8;
	private String column9;
	private String column10;
	private String column11;
	private String column12;
	private String column13;
	private String column14;
	private String column15;
	private String column16;
	
	/**
	 * Parameters also start as null and are the fields TableBean.indexOfParameterValue compares;
	 * they have no numbered accessor like getColumn.
	 */
	private String parameter1;
	private String parameter2;
	private String parameter3;
	private String parameter4;
	private String parameter5;

	/**
	 * Both flags start false and are read or written only through their getters and setters.
	 */
	private boolean rowSwitch;
	private boolean rowSwitch2;

	public String getColumn1() {
		return column1;
	}

	public String getColumn2() {
		return column2;
	}

	public String getColumn3() {
		return column3;
	}

	public String getColumn4() {
		return column4;
	}

	public String getColumn5() {
		return column5;
	}

	public String getColumn6() {
		return column6;
	}

	public String getColumn7() {
		return column7;
	}

	public String getColumn8() {
		return column8;
	}

	public String getColumn9() {
		return column9;
	}

	public String getColumn10() {
		return column10;
	}

	public String getColumn11() {
		return column11;
	}

	public String getColumn12() {
		return column12;
	}

	public String getColumn13() {
		return column13;
	}

	public String getColumn14() {
		return column14;
	}

	public String getColumn15() {
		return column15;
	}

	public String getColumn16() {
		return column16;
	}

	/**
	 * a method that automates the function of the
	 * getColumn methods.
	 */
	public String getColumn(int columnNumber){
		// Maps 1 to 16 onto the matching getter, so getColumn(3) returns the same as getColumn3().
		// Any other number, including 0 or 17, returns null, which looks the same as a column that
		// was never set, so a caller cannot tell a bad number from an empty cell.
		switch (columnNumber) {
		case 1:
			return getColumn1();
		case 2:
			return getColumn2();
		case 3:
			return getColumn3();
		case 4:
			return getColumn4();
		case 5:
			return getColumn5();
		case 6:
			return getColumn6();
		case 7:
			return getColumn7();
		case 8:
			return getColumn8();
		case 9:
			return getColumn9();
		case 10:
			return getColumn10();
		case 11:
			return getColumn11();
		case 12:
			return getColumn12();
		case 13:
			return getColumn13();
		case 14:
			return getColumn14();
		case 15:
			return getColumn15();
		case 16:
			return getColumn16();	
		default:
			return null;
		}
	}

	public String getParameter1() {
		return parameter1;
	}

	public String getParameter2() {
		return parameter2;
	}

	public String getParameter3() {
		return parameter3;
	}

	public String getParameter4() {
		return parameter4;
	}

	public String getParameter5() {
		return parameter5;
	}
	
	/**
	 * Uses a get prefix rather than is for a boolean; JavaBeans introspection accepts get-prefixed
	 * boolean getters too, so the property is still exposed as rowSwitch.
	 */
	public boolean getRowSwitch(){
		return rowSwitch;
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

	/**
	 * a method that automates the function of the
	 * setColumn methods.
	 */
	public void setColumn(String column , int columnNumber){
		// Maps 1 to 16 onto the matching setter, so setColumn("x", 16) sets column16; numbers
		// outside that range fall to the default branch and the value is dropped without error.
		switch (columnNumber) {
		case 1:
			setColumn1( column );
			break;
		case 2:
			setColumn2( column );
			break;
		case 3:
			setColumn3( column );
			break;
		case 4:
			setColumn4( column );
			break;
		case 5:
			setColumn5( column );
			break;
		case 6:
			setColumn6( column );
			break;
		case 7:
			setColumn7( column );
			break;
		case 8:
			setColumn8( column );
			break;
		case 9:
			setColumn9( column );
			break;
		case 10:
			setColumn10( column );
			break;
		case 11:
			setColumn11( column );
			break;
		case 12:
			setColumn12( column );
			break;
		case 13:
			setColumn13( column );
			break;
		case 14:
			setColumn14( column );
			break;
		case 15:
			setColumn15( column );
			break;
		case 16:
			setColumn16( column );
			break;
		default:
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
	
	public void setRowSwitch(boolean switchValue){
		this.rowSwitch = switchValue;
	}

	public boolean getRowSwitch2() {
		return rowSwitch2;
	}

	public void setRowSwitch2(boolean rowSwitch2) {
		this.rowSwitch2 = rowSwitch2;
	}
	
}
