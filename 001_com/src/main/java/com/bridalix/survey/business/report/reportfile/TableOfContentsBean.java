/*
 * Holds one table of contents entry: its content type, text, reference and page number. Equality
 * uses type, text and reference only, which lets a list's contains call treat the same entry on a
 * different page as a duplicate.
 */
package com.bridalix.survey.business.report.reportfile;

/*
 * Table of contents entry collected while filling a report.
 */

public class TableOfContentsBean {

	private String contentType = null;

	private String contentText = null;

	private String contentReference = null; 

	private Integer pageNumber = null;

	public TableOfContentsBean(String contentType, String contentText, String contentReference, Integer pageNumber) {
		this.contentType = contentType;
		this.contentText = contentText;
		this.contentReference = contentReference;
		this.pageNumber = pageNumber;
	}

	public String getContentText() {
		return contentText;
	}

	public String getContentType() {
		return contentType;
	}

	public Integer getContentPageNumber() {
		return this.pageNumber;
	}

	public String getContentReference() {
		return this.contentReference;
	}

	public void setContentText(String contentText) {
		this.contentText = contentText;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Writes pageNumber, the value getContentPageNumber returns.
	 */
	public void setPageIndex(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void setContentReference(String contentReference) {
		this.contentReference = contentReference;
	}

	/**
	 * Casts without a type check, so a non-bean argument throws ClassCastException and a null
	 * argument throws NullPointerException at the first getter call. This bean's three strings
	 * must be non-null, since equals is called on them; pageNumber is never compared.
	 */
	public boolean equals(Object objectToCompare) {
		TableOfContentsBean objectToCompareTo = (TableOfContentsBean) objectToCompare;

		// Get this object's field values into local variables.
		String classContentType = this.contentType;
		String classContentText = this.contentText;
		String classContentReference = this.contentReference;

		if (!classContentType.equals(objectToCompareTo.getContentType())) {
			return false;
		}

		if (!classContentText.equals(objectToCompareTo.getContentText())) {
			return false;
		}

		if (!classContentReference.equals(objectToCompareTo.getContentReference())) {
			return false;
		}

		return true;
	}
}
