package com.bridalix.survey.business.report.databean;

/**
 * A labelled answer option of a report question, with the link (drill-down URL) its count points to,
 * if any.
 */
public class ReportOption implements Cloneable {

	private String label;

	private String url;

	public ReportOption(String label) {
		this(label, null);
	}

	public ReportOption(String label, String url) {
		this.label = label;
		this.url = url;
	}

	public String getLabel() {
		return label;
	}

	public String getUrl() {
		return url;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
