/*
 * Holds, as plain JavaBean properties, the values the survey admin screens show or submit: name,
 * ids and content type, the survey period as text plus a pattern and local millisecond values,
 * question and translation counts, response counts, lock and status flags and texts, and several
 * messages. Every accessor only reads or writes its field, with no checks, parsing or conversion.
 * Whoever fills the form must therefore keep related fields in step, such as the text dates and
 * their millisecond values. Subclasses can reuse the protected field-name constants when they
 * refer to the two date properties.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * Action form holding the common survey attributes shown on the survey admin screens.
 */
public class SurveyAdminForm extends AdminActionForm {

    /**
     * Equal to the bean property names that getStartDate/getStopDate expose, so code naming those
     * fields by string stays in step with the accessors.
     */
    protected static final String FIELD_START_DATE = "startDate";
    protected static final String FIELD_STOP_DATE = "stopDate";

    /**
     * Default to null, 0 or false until a setter runs; nothing here derives one field from
     * another.
     */
    private String surveyName;
    private int contentType;
    private long folderId;
    /**
     * Numeric id, 0 until set; requestSurveyId below keeps the raw parameter text separately and
     * stays null until set.
     */
    private long surveyId;
    private boolean isPoll;

    /**
     * String of surveyId provided as request parameter
     */
    private String requestSurveyId;

    // survey period
    private String startDate;
    private String stopDate;
    /**
     * Stored next to the two date strings, but the form itself never uses it to parse or format
     * them.
     */
    private String datePattern;
    /**
     * Kept apart from startDate/stopDate: setting either text date never updates these, so callers
     * set both.
     */
    private long localStartDateMillisec;
    private long localStopDateMillisec;

    /**
     * An int, while the response counts below are longs.
     */
    private int questionCount;

    private int translationCount;

    private String surveyUrl;
    private String calendarDateFormat;
    private String systemUrl;

    // status
    private long responsesStored;
    private long responsesOngoing;
    private long responsesComplete;
    /**
     * Boolean fields are prefixed with "is" and use getIs/setIs accessors. JavaBeans introspection
     * therefore names the property "isLockedByAnotherUser" rather than "lockedByAnotherUser".
     */
    private boolean isLockedByAnotherUser;
    private boolean isStatusUnlockEnabled;
    private boolean isStatusLockEnabled;

    private boolean isClusterMember;
    private boolean isCommentsAvailable;

    /**
     * Plain text for the status display; no value is checked or looked up here.
     */
    private String statusImage;

    /**
     * Status texts are held as ready-made strings, each set and read independently of the boolean
     * status flags above.
     */
    private String statusLockedBy;
    private String statusLock;
    private String statusMaxResponses;
    private String statusSchedule;
    private String statusHasErrors;
    private String statusAvailable;

    /**
     * A long, although translationCount is an int; both are only stored and returned.
     */
    private long translationCountNeedsUpdate;

    private String maxResponsesMessage;
    private String authenticationMessage;
    private String multipleSubmissionsMessage;
    private String anonymityMessage;

    private String confirmLockMessage;

    public String getConfirmLockMessage() {
        return confirmLockMessage;
    }

    public void setConfirmLockMessage( String confirmLockMessage ) {
        this.confirmLockMessage = confirmLockMessage;
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }

    public void setSurveyUrl( String surveyUrl ) {
        this.surveyUrl = surveyUrl;
    }

    /**
     * Named getIsClusterMember rather than isClusterMember, so the bean property is
     * "isClusterMember", the same name the setter setIsClusterMember implies.
     */
    public boolean getIsClusterMember() {
        return isClusterMember;
    }

    public boolean getIsCommentsAvailable() {
        return isCommentsAvailable;
    }

    public boolean getIsStatusUnlockEnabled() {
        return isStatusUnlockEnabled;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    public long getResponsesComplete() {
        return responsesComplete;
    }

    public long getResponsesOngoing() {
        return responsesOngoing;
    }

    public long getResponsesStored() {
        return responsesStored;
    }

    public void setIsClusterMember( boolean isClusterMember ) {
        this.isClusterMember = isClusterMember;
    }

    public void setIsCommentsAvailable( boolean isCommentsAvailable ) {
        this.isCommentsAvailable = isCommentsAvailable;
    }

    public void setIsStatusUnlockEnabled( boolean isStatusUnlockEnabled ) {
        this.isStatusUnlockEnabled = isStatusUnlockEnabled;
    }

    public void setQuestionCount( int questionCount ) {
        this.questionCount = questionCount;
    }

    public void setResponsesComplete( long responsesComplete ) {
        this.responsesComplete = responsesComplete;
    }

    public void setResponsesOngoing( long responsesOngoing ) {
        this.responsesOngoing = responsesOngoing;
    }

    public void setResponsesStored( long responsesStored ) {
        this.responsesStored = responsesStored;
    }

    public long getFolderId() {
        return folderId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStatusImage() {
        return statusImage;
    }

    public String getStopDate() {
        return stopDate;
    }

    public long getSurveyId() {
        return surveyId;
    }

    public String getSurveyName() {
        return surveyName;
    }

    public void setFolderId( long folderId ) {
        this.folderId = folderId;
    }

    public void setStartDate( String startDate ) {
        this.startDate = startDate;
    }

    public void setStatusImage( String statusImage ) {
        this.statusImage = statusImage;
    }

    public void setStopDate( String stopDate ) {
        this.stopDate = stopDate;
    }

    public void setSurveyId( long surveyId ) {
        this.surveyId = surveyId;
    }

    public void setSurveyName( String surveyName ) {
        this.surveyName = surveyName;
    }

    public long getTranstlationCountNeedsUpdate() {
        return translationCountNeedsUpdate;
    }

    public void setTranslationCountNeedsUpdate( long translationCountNeedsUpdate ) {
        this.translationCountNeedsUpdate = translationCountNeedsUpdate;
    }

    public String getStatusLock() {
        return statusLock;
    }

    public void setStatusLock( String statusLock ) {
        this.statusLock = statusLock;
    }

    public String getStatusAvailable() {
        return statusAvailable;
    }

    public String getStatusHasErrors() {
        return statusHasErrors;
    }

    public String getStatusLockedBy() {
        return statusLockedBy;
    }

    public String getStatusMaxResponses() {
        return statusMaxResponses;
    }

    public String getStatusSchedule() {
        return statusSchedule;
    }

    public void setStatusAvailable( String statusAvailable ) {
        this.statusAvailable = statusAvailable;
    }

    public void setStatusHasErrors( String statusHasErrors ) {
        this.statusHasErrors = statusHasErrors;
    }

    public void setStatusLockedBy( String statusLockedBy ) {
        this.statusLockedBy = statusLockedBy;
    }

    public void setStatusMaxResponses( String statusMaxResponses ) {
        this.statusMaxResponses = statusMaxResponses;
    }

    public void setStatusSchedule( String statusSchedule ) {
        this.statusSchedule = statusSchedule;
    }

    public String getAnonymityMessage() {
        return anonymityMessage;
    }

    public String getAuthenticationMessage() {
        return authenticationMessage;
    }

    public String getMaxResponsesMessage() {
        return maxResponsesMessage;
    }

    public String getMultipleSubmissionsMessage() {
        return multipleSubmissionsMessage;
    }

    public void setAnonymityMessage( String anonymityMessage ) {
        this.anonymityMessage = anonymityMessage;
    }

    public void setAuthenticationMessage( String authenticationMessage ) {
        this.authenticationMessage = authenticationMessage;
    }

    public void setMaxResponsesMessage( String maxResponsesMessage ) {
        this.maxResponsesMessage = maxResponsesMessage;
    }

    public void setMultipleSubmissionsMessage( String multipleSubmissionsMessage ) {
        this.multipleSubmissionsMessage = multipleSubmissionsMessage;
    }

    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern( String datePattern ) {
        this.datePattern = datePattern;
    }

    public boolean getIsLockedByAnotherUser() {
        return isLockedByAnotherUser;
    }

    public void setIsLockedByAnotherUser( boolean isLockedByAnotherUser ) {
        this.isLockedByAnotherUser = isLockedByAnotherUser;
    }

    public String getCalendarDateFormat() {
        return calendarDateFormat;
    }

    public void setCalendarDateFormat( String calendarDateFormat ) {
        this.calendarDateFormat = calendarDateFormat;
    }

    public String getRequestSurveyId() {
        return requestSurveyId;
    }

    public void setRequestSurveyId( String requestSurveyId ) {
        this.requestSurveyId = requestSurveyId;
    }

    public String getSystemUrl() {
        return systemUrl;
    }

    public void setSystemUrl( String systemUrl ) {
        this.systemUrl = systemUrl;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType( int contentType ) {
        this.contentType = contentType;
    }

    /**
     * Same getIs pattern as the other flags, giving the bean property "isPoll".
     */
    public boolean getIsPoll() {
        return isPoll;
    }

    public void setIsPoll( boolean isPoll ) {
        this.isPoll = isPoll;
    }

    public boolean getIsStatusLockEnabled() {
        return isStatusLockEnabled;
    }

    public void setIsStatusLockEnabled( boolean isStatusLockEnabled ) {
        this.isStatusLockEnabled = isStatusLockEnabled;
    }

    public int getTranslationCount() {
        return translationCount;
    }

    public void setTranslationCount( int translationCount ) {
        this.translationCount = translationCount;
    }

    public long getLocalStartDateMillisec() {
        return localStartDateMillisec;
    }

    public void setLocalStartDateMillisec( long localStartDateMillisec ) {
        this.localStartDateMillisec = localStartDateMillisec;
    }

    public long getLocalStopDateMillisec() {
        return localStopDateMillisec;
    }

    public void setLocalStopDateMillisec( long localStopDateMillisec ) {
        this.localStopDateMillisec = localStopDateMillisec;
    }
}
