/*
 * Holds the settings an InviteeExporter reads: the delimiter and whether a link column is written,
 * and whether the file is mailed, with the address, subject and message. The language, user id and
 * includeAll values are carried for other callers. The object is filled by setters before the
 * export runs.
 */
package com.bridalix.survey.business.invitation;

/**
 * How invitees are exported: the field delimiter, whether a column with each invitee's survey link
 * (the survey URL with its [ID], [KEY] and [REOPEN] placeholders filled) is written, and whether the
 * file is mailed, to which address (else to the exporting user), with which subject and message.
 */
public class InviteeExportOptions {
	/**
	 * The default is a comma; the exporter writes this string unchanged between fields, so a
	 * longer string such as "; " works as well.
	 */
	private String delimiter = ",";

	private boolean includeInviteeLink;

	/**
	 * The exporter fills its placeholders per invitee through InvitationUtil.replaceKeys, and
	 * reads it only when includeInviteeLink is set.
	 */
	private String surveyUrl;

	private String language;

	private boolean sendEmail;

	/**
	 * When this is null or empty, InviteeExporter.sendFile logs a warning and sends nothing, even
	 * if sendEmail is set.
	 */
	private String email;

	private String emailSubject;

	private String emailMessage;

	private long userId;

	/** Every invitee of the list (the invitee-list export sets it); the list reader hands the exporter all of them. */
	private boolean includeAll;

	public String getDelimiter() { return delimiter; }

	public void setDelimiter(String delimiter) { this.delimiter = delimiter; }

	public boolean getIncludeInviteeLink() { return includeInviteeLink; }

	public void setIncludeInviteeLink(boolean includeInviteeLink) { this.includeInviteeLink = includeInviteeLink; }

	public String getSurveyUrl() { return surveyUrl; }

	public void setSurveyUrl(String surveyUrl) { this.surveyUrl = surveyUrl; }

	public String getLanguage() { return language; }

	public void setLanguage(String language) { this.language = language; }

	public boolean getSendEmail() { return sendEmail; }

	public void setSendEmail(boolean sendEmail) { this.sendEmail = sendEmail; }

	/**
	 * Sets the same flag as setSendEmail, so either name switches on mailing.
	 */
	public void setExportToEmail(boolean exportToEmail) { this.sendEmail = exportToEmail; }

	public String getEmail() { return email; }

	public void setEmail(String email) { this.email = email; }

	public String getEmailSubject() { return emailSubject; }

	public void setEmailSubject(String emailSubject) { this.emailSubject = emailSubject; }

	public String getEmailMessage() { return emailMessage; }

	public void setEmailMessage(String emailMessage) { this.emailMessage = emailMessage; }

	public long getUserId() { return userId; }

	public void setUserId(long userId) { this.userId = userId; }

	public boolean getIncludeAll() { return includeAll; }

	public void setIncludeAll(boolean includeAll) { this.includeAll = includeAll; }
}
