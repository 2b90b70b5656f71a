/*
 * Holds one row of a frequency table: a text first column, four Integer columns, four Double
 * columns and a drill-down url.
 */
package com.bridalix.survey.business.report.reportfile;

public class FrequencyTableRowBean {
	private String column1;
	/**
	 * Columns 2 to 9 are boxed, so each is null until set and a getter can return null; unboxing
	 * such a value into an int or double throws NullPointerException.
	 */
	private Integer column2;
	private Integer column3;
	private Integer column4;

	private Integer column5;
	private Double column6;
	private Double column7;
	private Double column8;
	private Double column9;	
	
	/**
	 * Null until setDrilldownUrl is called.
	 */
	private String drilldownUrl;
	
	public String getDrilldownUrl() {
		return drilldownUrl;
	}

	public void setDrilldownUrl(String drilldownUrl) {
		this.drilldownUrl = drilldownUrl;
	}

	public String getColumn1() {
		return column1;
	}
	public Integer getColumn2() {
		return column2;
	}

	public Integer getColumn3() {
		return column3;
	}

	public Integer getColumn4() {
		return column4;
	}

	public Integer getColumn5() {
		return column5;
	}

	public Double getColumn6() {
		return column6;
	}

	public Double getColumn7() {
		return column7;
	}

	public Double getColumn8() {
		return column8;
	}

	public Double getColumn9() {
		return column9;
	}

	public void setColumn1(String column1) {
		this.column1 = column1;
	}

	public void setColumn2(Integer column2) {
		this.column2 = column2;
	}

	public void setColumn3(Integer column3) {
		this.column3 = column3;
	}

	public void setColumn4(Integer column4) {
		this.column4 = column4;
	}

	public void setColumn5(Integer column5) {
		this.column5 = column5;
	}

	public void setColumn6(Double column6) {
		this.column6 = column6;
	}

	public void setColumn7(Double column7) {
		this.column7 = column7;
	}

	public void setColumn8(Double column8) {
		this.column8 = column8;
	}

	public void setColumn9(Double column9) {
		this.column9 = column9;
	}

}
