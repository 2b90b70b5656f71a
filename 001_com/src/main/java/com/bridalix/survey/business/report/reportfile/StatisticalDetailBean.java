/*
 * Holds one label and value pair as plain strings, set by the constructor and replaceable through
 * setters; nothing is parsed or checked.
 */
package com.bridalix.survey.business.report.reportfile;

public class StatisticalDetailBean {
	
	private String label;
	
	private String value;
	
	public StatisticalDetailBean(String label, String value) {
		this.label = label;
		this.value = value;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

}
