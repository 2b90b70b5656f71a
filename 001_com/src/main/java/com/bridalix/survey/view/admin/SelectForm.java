package com.bridalix.survey.view.admin;

/**
 * Used by SelectAction.
 */
public final class SelectForm extends AdminActionForm {

	/**
	 * This is the id of the tree node to open, and it stays null when the request does not set it.
	 */
	private String nid;
	//-
	//- FORM BEAN PROPERTIES -------------------------------------------
	//-
	
	private boolean reportSelectable;
	/**
	 * The flags are bean properties spelled getXxxSelectable, so request parameters must use that
	 * exact name or they are not bound.
	 */
	private boolean surveySelectable;
	private boolean folderSelectable;

	/**
	 * SelectAction sets this before every forward, and it is null before that.
	 */
	private String javaScriptString;

	// //-
	// //- PUBLIC GETS AND SETS FOR BEAN PROPERTIES
	// //-

	/**
	 * Gets whether to allow folder selection.
	 */
	public boolean isGetFolderSelectable() {
		return folderSelectable;
	}

	/**
	 * Gets whether to allow report selection.
	 */
	public boolean isGetReportSelectable() {
		return reportSelectable;
	}

	/**
	 * Gets whether to allow survey selection.
	 */
	public boolean isGetSurveySelectable() {
		return surveySelectable;
	}

	/**
	 * Gets the JavaScript string for configuring and operating the navigation
	 * tree.
	 */
	public String getJavaScriptString() {
		return this.javaScriptString;
	}

	/**
	 * Sets whether to allow folder selection.
	 */
	public void setGetFolderSelectable(boolean aGetFolderSelectable) {
		this.folderSelectable = aGetFolderSelectable;
	}

	/**
	 * Sets whether to allow report selection.
	 */
	public void setGetReportSelectable(boolean aGetReportSelectable) {
		this.reportSelectable = aGetReportSelectable;
	}

	/**
	 * Sets whether to allow survey selection.
	 */
	public void setGetSurveySelectable(boolean aGetSurveySelectable) {
		this.surveySelectable = aGetSurveySelectable;
	}

	/**
	 * Stores the JavaScript string to be used to configure the navigation tree.
	 */
	public void setJavaScriptString(String javaScriptString) {
		this.javaScriptString = javaScriptString;
	}

	public String getNid() {
		return nid;
	}

	public void setNid(String nid) {
		this.nid = nid;
	}

}
