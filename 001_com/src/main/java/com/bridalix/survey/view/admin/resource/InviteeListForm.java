/*
 * Struts form bean carrying the state of the invitee list pages: the list's id and name, the
 * invitees as text, the import source, and the export email and delimiter. InviteeListAction fills
 * it before showing a page and reads it back when the page is submitted.
 */
package com.bridalix.survey.view.admin.resource;

import com.bridalix.survey.view.admin.AdminActionForm;

import org.apache.struts.upload.FormFile;

public class InviteeListForm extends AdminActionForm {
	public static final String INVITEE_LIST_NAME = "inviteeListName";

	public static final String FIELD_NAME_INVITEES = "invitees";

	public static final String FIELD_NAME_EMAIL = "email";

	public static final String FIELD_NAME_DELIMITER = "delimiter";

	private String inviteeListName;

	private long inviteeListId;

	/**
	 * Selects typed invitee text as the source; the action checks this flag before
	 * isInviteeImport, so this one wins if both are set.
	 */
	private boolean isInviteeManual;

	private boolean isInviteeImport;

	/**
	 * Holds the invitees as one text block, both for manual entry and when viewEditInvitees fills
	 * it from the current list.
	 */
	private String invitees;

	private FormFile importFile;

	private String importURL;

	/**
	 * Passed to ImportHelper together with importFile and importURL; the action only tells type 0
	 * apart from every other value when it labels errors.
	 */
	private int importType;

	/**
	 * Used to parse and import invitee text; viewExportInvitees sets a default value before the
	 * export page is shown.
	 */
	private String delimiter;

	private String email;

	public String getDelimiter() {

		return delimiter;
	}

	public void setDelimiter(String delimiter) {

		this.delimiter = delimiter;
	}

	public FormFile getImportFile() {

		return importFile;
	}

	public void setImportFile(FormFile importFile) {

		this.importFile = importFile;
	}

	public int getImportType() {

		return importType;
	}

	public void setImportType(int importType) {

		this.importType = importType;
	}

	public String getImportURL() {

		return importURL;
	}

	public void setImportURL(String importURL) {

		this.importURL = importURL;
	}

	public String getInvitees() {

		return invitees;
	}

	public void setInvitees(String invitees) {

		this.invitees = invitees;
	}

	public boolean getIsInviteeImport() {

		return isInviteeImport;
	}

	public void setIsInviteeImport(boolean isInviteeImport) {

		this.isInviteeImport = isInviteeImport;
	}

	public boolean getIsInviteeManual() {

		return isInviteeManual;
	}

	public void setIsInviteeManual(boolean isInviteeManual) {

		this.isInviteeManual = isInviteeManual;
	}

	public long getInviteeListId() {

		return inviteeListId;
	}

	public void setInviteeListId(long inviteeListId) {

		this.inviteeListId = inviteeListId;
	}

	public String getInviteeListName() {

		return inviteeListName;
	}

	public void setInviteeListName(String inviteeListName) {

		this.inviteeListName = inviteeListName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
