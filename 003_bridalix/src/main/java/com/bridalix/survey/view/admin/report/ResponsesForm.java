/*
 * Carries the state of a survey responses screen. It holds a page of respondents with its paging
 * and filter settings, response counts by status, and the details of one chosen respondent,
 * including attributes and formatted responses. Every member only stores and returns what a caller
 * sets. Nothing here computes, checks or links these values, so the code that fills the form must
 * keep values such as from, range, total and lastPageIndex consistent.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.MenuList;

import java.util.ArrayList;

public class ResponsesForm extends AdminActionForm {

    /**
     * Protected and static, so subclasses and other classes in this package can read it without an
     * instance.
     */
    protected static final String RESPONDENT_REOPEN_EMAIL_START = "reopenRespondentEmail_";
    private long surveyId;
    private String surveyName;
    /**
     * The setter stores the caller's list reference itself. Later changes to that list show
     * through getRespondents, and the raw type lets the list hold elements of any type.
     */
    private ArrayList respondents;

    private String deleteMessage;
    
    // FILTER OPTIONS
    private static final int DEFAULT_FROM = 1;
    /**
     * These defaults apply only to a newly built form: from starts at 1 and range at 50. setFrom
     * and setRange accept any int afterwards, including zero or negative values.
     */
    private static final int DEFAULT_RANGE = 50;
    
    private int from = DEFAULT_FROM;
    private int range = DEFAULT_RANGE;
    /**
     * Kept as a long while from and range are ints, so a total can exceed what one page offset
     * holds. The form does not compare it with from or range.
     */
    private long total;
    private String filter;
    /**
     * Starts as an empty list, so getFilterTypes returns an empty list rather than null on a new
     * form. This holds only until setFilterTypes is called, since that call replaces the list with
     * the caller's list, which may be null.
     */
    private ArrayList filterTypes = new ArrayList();
    private String searchType;
    /**
     * Both date format strings are only stored here. startDate and completedDate are already
     * strings, so neither format is applied to them inside this class.
     */
    private String datePattern;
    private String calendarDateFormat;
    private MenuList pagesBefore;
    private int lastPageIndex;

    /**
     * The three counts are set separately. Nothing checks that they add up to total or to one
     * another.
     */
    private long completedResponsesCount;
    private long storedResponsesCount;
    private long ongoingResponsesCount;

    // RESPONDENT INFO
    private String inviteeName;
    private String inviteeEmail;
    /**
     * Stays 0 until setRespondentId is called, so a form whose respondent was never set reports id
     * 0.
     */
    private long respondentId;
    private String responseLanguage;
    private String startDate;
    private String completedDate;
    private ArrayList respondentAttributes;
    private ArrayList responseHtml;  // contains html-formatted responses
    

    public long getSurveyId() {
        return this.surveyId;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    public ArrayList getRespondents() {
        return this.respondents;
    }

    public void setRespondents(ArrayList respondents) {
        this.respondents = respondents;
    }

    public String getDeleteMessage() {
        return this.deleteMessage;
    }

    public void setDeleteMessage(String deleteMessage) {
        this.deleteMessage = deleteMessage;
    }

    public int getFrom() {
        return this.from;
    }

    public int getRange() {
        return this.range;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public ArrayList getFilterTypes() {
        return filterTypes;
    }

    public void setFilterTypes(ArrayList filterTypes) {
        this.filterTypes = filterTypes;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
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

    public void setCompletedDate(String completedDate) {
        this.completedDate = completedDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public ArrayList getRespondentAttributes() {
        return respondentAttributes;
    }

    public void setRespondentAttributes(ArrayList respondentAttributes) {
        this.respondentAttributes = respondentAttributes;
    }

    public ArrayList getResponseHtml() {
        return responseHtml;
    }

    public void setResponseHtml(ArrayList responseHtml) {
        this.responseHtml = responseHtml;
    }

    public long getCompletedResponsesCount() {
        return this.completedResponsesCount;
    }

    public long getStoredResponsesCount() {
        return this.storedResponsesCount;
    }
    
    public void setCompletedResponsesCount(long completedResponsesCount) {
        this.completedResponsesCount = completedResponsesCount;
    }

    public void setStoredResponsesCount(long storedResponsesCount) {
        this.storedResponsesCount = storedResponsesCount;
    }

    public long getOngoingResponsesCount() {
        return ongoingResponsesCount;
    }

    public void setOngoingResponsesCount(long ongoingResponsesCount) {
        this.ongoingResponsesCount = ongoingResponsesCount;
    }

    public MenuList getPagesBefore() {
        return pagesBefore;
    }

    public void setPagesBefore(MenuList pagesBefore) {
        this.pagesBefore = pagesBefore;
    }

    public int getLastPageIndex() {
        return lastPageIndex;
    }

    public void setLastPageIndex(int lastPageIndex) {
        this.lastPageIndex = lastPageIndex;
    }

    public long getTotal() {
        return total;
    }
    
    public void setTotal(long total) {
        this.total = total;
    }

    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }

    public String getCalendarDateFormat() {
        return calendarDateFormat;
    }

    public void setCalendarDateFormat(String calendarDateFormat) {
        this.calendarDateFormat = calendarDateFormat;
    }
}
