/*
 * Holds the values of one drilldown filter: the main and parent report ids, a question id, a
 * target type, two long and two double values, two positions, a tag field position and a text
 * value. Every field is read and written only through plain getters and setters, with no checks,
 * so any value, including null text, is stored as given.
 */
package com.bridalix.survey.bean;

public class DrilldownBean {
	private long mainReportId;
	private long parentReportId;
	/**
	 * Starts at -1, as do both positions and the tag field position, while the report ids and
	 * target type start at zero.
	 */
	private long questionId=-1;
	private int targetType;
	
	private double doubleValue1;
	private double doubleValue2;
	private long longValue1;
	private long longValue2;
	private int position1=-1;
	private int position2=-1;
	
	private int tagFieldPosition=-1;
	private String textValue;
	
	/**
	 * Sets the long pair to the full long range; doubleValue1 gets Double.MIN_VALUE, the smallest
	 * positive double, not the most negative one.
	 */
	public DrilldownBean(){
		longValue1=Long.MIN_VALUE;
		longValue2=Long.MAX_VALUE;
		doubleValue1=Double.MIN_VALUE;
		doubleValue2=Double.MAX_VALUE;
	}
	
	public int getPosition1() {
		return position1;
	}
	public int getPosition2() {
		return position2;
	}
	public void setPosition1(int max) {
		position1 = max;
	}
	public void setPosition2(int min) {
		position2 = min;
	}
	public double getDoubleValue1() {
		return doubleValue1;
	}
	public double getDoubleValue2() {
		return doubleValue2;
	}
	public long getQuestionId() {
		return questionId;
	}
	public int getTagFieldPosition() {
		return tagFieldPosition;
	}
	public String getTextValue() {
		return textValue;
	}
	public void setDoubleValue1(double max) {
		doubleValue1 = max;
	}
	public void setDoubleValue2(double min) {
		doubleValue2 = min;
	}
	public void setQuestionId(long id) {
		questionId = id;
	}
	public void setTagFieldPosition(int i) {
		tagFieldPosition = i;
	}
	public void setTextValue(String string) {
		textValue = string;
	}
	
	/**
	 * @return Returns the targetType.
	 */
	public int getTargetType() {
		return targetType;
	}
	/**
	 * @param targetType The targetType to set.
	 */
	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}
	public long getLongValue1() {
		return longValue1;
	}
	public void setLongValue1(long longValue1) {
		this.longValue1 = longValue1;
	}
	public long getLongValue2() {
		return longValue2;
	}
	public void setLongValue2(long longValue2) {
		this.longValue2 = longValue2;
	}
	
	public long getMainReportId() {
		return mainReportId;
	}
	public void setMainReportId(long mainReportId) {
		this.mainReportId = mainReportId;
	}
	public long getParentReportId() {
		return parentReportId;
	}
	public void setParentReportId(long parentReportId) {
		this.parentReportId = parentReportId;
	}
	
	
	
}
