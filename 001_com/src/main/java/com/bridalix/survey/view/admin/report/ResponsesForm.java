/*
 * Struts form bean shared by the list, detail, delete and reopen actions. It holds the survey
 * identity, the paging window and respondent rows for the list, and the formatted fields of a
 * single response for the detail page. Delete and reopen read back surveyId, from, range and total
 * from it, so those values posted with the page steer the next listing.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.MenuList;

import java.util.ArrayList;

public class ResponsesForm extends AdminActionForm
{

	/**
	 * New forms start at page start 1 with 50 rows, the same values as DEFAULT_FROM and
	 * DEFAULT_RANGE.
	 */
	public ResponsesForm()
	{
		from = 1;
		range = 50;
	}

	public long getSurveyId()
	{
		return surveyId;
	}

	public void setSurveyId(long surveyId)
	{
		this.surveyId = surveyId;
	}

	public ArrayList getRespondents() {
		return respondents;
	}

	public void setRespondents(ArrayList respondents) {
		this.respondents = respondents;
	}

	public String getDeleteMessage() {
		return deleteMessage;
	}

	public void setDeleteMessage(String deleteMessage) {
		this.deleteMessage = deleteMessage;
	}

	public int getFrom() {
		return from;
	}

	public int getRange() {
		return range;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public void setRange(int range) {
		this.range = range;
	}

	public String getInviteeEmail() {
		return inviteeEmail;
	}

	public String getInviteeName() {
		return inviteeName;
	}

	public void setInviteeEmail(String inviteeEmail) {
		this.inviteeEmail = inviteeEmail;
	}

	public void setInviteeName(String inviteeName) {
		this.inviteeName = inviteeName;
	}

	public long getRespondentId() {
		return respondentId;
	}

	public void setRespondentId(long respondentId) {
		this.respondentId = respondentId;
	}

	public String getResponseLanguage() {
		return responseLanguage;
	}

	public void setResponseLanguage(String responseLanguage) {
		this.responseLanguage = responseLanguage;
	}

	public String getSurveyName() {
		return surveyName;
	}

	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}

	public String getCompletedDate() {
		return completedDate;
	}

	public String getStartDate() {
		return startDate;
	}

	/**
	 * The argument is stored as the completed date, despite its name; callers pass either a
	 * formatted date or the no-date table entry.
	 */
	public void setCompletedDate(String startDate)
	{
		completedDate = startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public ArrayList getRespondentAttributes() {
		return respondentAttributes;
	}

	public void setRespondentAttributes(ArrayList surveyResponseAttributes) {
		respondentAttributes = surveyResponseAttributes;
	}

	public ArrayList getResponseHtml() {
		return responseHtml;
	}

	public void setResponseHtml(ArrayList htmlLabelValues) {
		responseHtml = htmlLabelValues;
	}

	public long getCompletedResponsesCount() {
		return completedResponsesCount;
	}

	public long getStoredResponsesCount() {
		return storedResponsesCount;
	}

	public void setCompletedResponsesCount(long i) {
		completedResponsesCount = i;
	}

	public void setStoredResponsesCount(long i) {
		storedResponsesCount = i;
	}

	public long getOngoingResponsesCount() {
		return ongoingResponsesCount;
	}

	public void setOngoingResponsesCount(long i) {
		ongoingResponsesCount = i;
	}

	public MenuList getPagesBefore() {
		return pagesBefore;
	}

	public void setPagesBefore(MenuList buildPagination) {
		pagesBefore = buildPagination;
	}

	public int getLastPageIndex() {
		return lastPageIndex;
	}

	/**
	 * Index of the last pagination entry, or -1 when the pagination list is empty.
	 */
	public void setLastPageIndex(int pagesBefore) {
		lastPageIndex = pagesBefore;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long l) {
		total = l;
	}

	private static final int DEFAULT_FROM = 1;
	private static final int DEFAULT_RANGE = 50;
	private long surveyId;
	private String surveyName;
	/**
	 * RespondentBeans for the current page, with date strings already formatted by the action.
	 */
	private ArrayList respondents;
	private String deleteMessage;
	/**
	 * Start of the shown page. It is written by populatePaging and posted back on delete and
	 * reopen, which may step it back one range when it passes the total.
	 */
	private int from;
	private int range;
	/**
	 * Paging total saved by populatePaging, reused when reopen re-renders the list without
	 * reloading the survey.
	 */
	private long total;
	private MenuList pagesBefore;
	private int lastPageIndex;
	private long completedResponsesCount;
	private long storedResponsesCount;
	private long ongoingResponsesCount;
	private String inviteeName;
	private String inviteeEmail;
	private long respondentId;
	private String responseLanguage;
	private String startDate;
	private String completedDate;
	private ArrayList respondentAttributes;
	/**
	 * Label and value pairs built by ReportRenderer for the detail page.
	 */
	private ArrayList responseHtml;
	protected static final String RESPONDENT_REOPEN_EMAIL_START = "reopenRespondentEmail_";

}
