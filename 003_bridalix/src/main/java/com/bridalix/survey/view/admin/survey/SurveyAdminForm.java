package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * Carries data that the Survey Admin screen operates with.
 *
 */
public class SurveyAdminForm
extends AdminActionForm {
    
   
   /****
   *
   * Private Fields
   *
   ****/
   private String surveyName;
   
   // Folder and survey IDs
   private long folderId;
   /**
    * surveyId is 0 until setSurveyId runs. requestSurveyId holds a survey id as text and is never
    * converted into surveyId by this class.
    */
   private long surveyId;
   
   /**
    * Boolean properties use a getIs prefix, so JavaBeans introspection names them isPoll,
    * isLockedByAnotherUser and so on. Renaming an accessor renames the property.
    */
   private boolean isPoll;
   // request survey parameters
   private String requestSurveyId;
   
   // Start and Stop Dates
   private String startDate;
   private String stopDate;
   /**
    * datePattern is stored as given. This class never uses it to format or parse startDate or
    * stopDate.
    */
   private String datePattern;
   /**
    * Dates are held twice: as text in startDate and stopDate, and as epoch milliseconds here. No
    * setter derives one from the other, so whoever fills the form sets both.
    */
   private long localStartDateMillisec;
   private long localStopDateMillisec;
   
   /**
    * questionCount and translationCount accept any int, including negatives. Both are 0 before a
    * setter runs.
    */
   private int questionCount;
   /**
    * translationCountNeedsUpdate is a long while translationCount is an int. No check keeps the
    * first at or below the second.
    */
   private int translationCount;
   
   // Basic survey URL
   private String surveyUrl;
   
   /**
    * calendarDateFormat is kept apart from datePattern, and nothing here checks that the two
    * agree.
    */
   private String calendarDateFormat;
   
   // Basic system URL
   private String systemUrl;
   
   // Status Panel - Status Image 
   private String statusImage;
   
   /**
    * contentType accepts any int, and no range is checked here.
    */
   private int contentType;
   
   /**
    * These flags are set independently of the status texts below. Setting isLockedByAnotherUser
    * does not fill statusLockedBy, and the reverse holds too.
    */
   private boolean isLockedByAnotherUser;
   private boolean isStatusUnlockEnabled;
   private boolean isStatusLockEnabled;
   private boolean isClusterMember;
   private boolean isCommentsAvailable;
   // Status Panel
   // Status Textual Representation
   private String statusLockedBy;
   /**
    * Status texts are strings ready to show and stay null until set. A getter returns null for any
    * status that was never filled.
    */
   private String statusLock;
   private String statusMaxResponses;
   private String statusSchedule;
   private String statusHasErrors;
   private String statusQuotasReached;
   private String statusAvailable;
   
   // translation status
   private long translationCountNeedsUpdate;
   
   // Access Control Panel
   // Announcement messages
   private String maxResponsesMessage;
   private String authenticationMessage;
   private String multipleSubmissionsMessage;
   private String anonymityMessage;
   
   
   /**
    * invitationId is text and stays null until set.
    */
   private String invitationId;
   /**************************************************************
    * 
    *                   Constants 
    * 
    **************************************************************/
   protected static final String FIELD_START_DATE = "startDate"; 
   /**
    * These constants equal the property names of startDate and stopDate. Keep them in step if
    * those properties are renamed.
    */
   protected static final String FIELD_STOP_DATE = "stopDate";
   
   
   /**
    *                    Invitation ID
    */
   public String getInvitationId() {
      return invitationId;
   }
   
   public void setInvitationId( String invitationId ){
      this.invitationId = invitationId;
   }
   
   /**************************************************************
    * 
    *                        Survey URL
    * 
    **************************************************************/
   /**
    * Returns survey URL. 
    */
   public String getSurveyUrl(){
      return surveyUrl;
   }
   
   /**
    * Sets the survey URL.
    */
   public void setSurveyUrl( String surveyUrl ){
      this.surveyUrl = surveyUrl;
   }
   
   
   /**************************************************************
    * 
    *                    Clustering support
    * 
    **************************************************************/
   /**
    * If true, then cluster feature is enabled.
    */
   public boolean getIsClusterMember(){
      return isClusterMember;
   }
   
   /**
    * If true, then comments are available.
    */
   public boolean getIsCommentsAvailable(){
      return isCommentsAvailable;
   }
   
   /**
    * If true, then locked survey can be unlocked by survey owner.
    */
   public boolean getIsStatusUnlockEnabled(){
      return isStatusUnlockEnabled;
   }
   
   /**
    * Number of questions in this survey.
    */
   public int getQuestionCount(){
      return questionCount;
   }
   
   
   /**
    * Sets whether this survey is a member of the cluster.
    */
   public void setIsClusterMember( boolean isClusterMember ){
      this.isClusterMember = isClusterMember;
   }
   
   
   /**
    * Sets whether this survey has comments available.
    */
   public void setIsCommentsAvailable( boolean isCommentsAvailable ){
      this.isCommentsAvailable = isCommentsAvailable;
   }
   
   /**
    * Sets whether locked survey can be unlocked by survey owner.
    */
   public void setIsStatusUnlockEnabled( boolean isStatusUnlockEnabled ){
      this.isStatusUnlockEnabled = isStatusUnlockEnabled;
   }
   
   
   /**
    * Sets number of questions in this survey.
    */
   public void setQuestionCount( int questionCount ){
      this.questionCount = questionCount;
   }
   
   
   
   /**************************************************************
    * 
    *                    Auto-Generated Getters 
    * 
    **************************************************************/
   
   public long getFolderId() {
      return folderId;
   }
   
   public String getStartDate(){
      return startDate;
   }
   
   public String getStatusImage(){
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
   
   
   
   /**************************************************************
    * 
    *                    Auto-Generated Setters 
    * 
    **************************************************************/
   
   public void setFolderId( long folderId ) {
      this.folderId = folderId;
   }
   
   public void setStartDate( String startDate ){
      this.startDate = startDate;
   }


   
   public void setStatusImage( String statusImage ){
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
   
   
   /**************************************************************
    * 
    *                     Translation Status
    * 
    **************************************************************/
   /**
    * Returns how many translations need to be updated.
    */
   public long getTranstlationCountNeedsUpdate(){
      return translationCountNeedsUpdate;
   }
   
   /**
    * Sets how many translations need to be updated.
    */
   public void setTranslationCountNeedsUpdate( long translationCountNeedsUpdate ){
      this.translationCountNeedsUpdate = translationCountNeedsUpdate;
   }
   
   /****
    *
    *                         Survey Status
    *  Survey status texts shown in this section:
    *  
    *   * statusLock
    *   * statusAvailable
    *   * statusHasErrors
    *   * statusLockedBy
    *   * statusMaxResponses
    *   * statusSchedule
    *   * statusQuotasReached
    *   
    ****/
   public String getStatusLock(){
      return statusLock;
   }
   
   public void setStatusLock( String statusLock ){
      this.statusLock = statusLock;
   }
   
   public String getStatusAvailable(){
      return statusAvailable;
   }
   
   public String getStatusHasErrors(){
      return statusHasErrors;
   }
   
   public String getStatusLockedBy(){
      return statusLockedBy;
   }
   
   public String getStatusMaxResponses(){
      return statusMaxResponses;
   }
   
   public String getStatusSchedule(){
      return statusSchedule;
   }
   
   public String getStatusQuotasReached(){
      return statusQuotasReached;
   }
   
   public void setStatusAvailable( String statusAvailable ){
      this.statusAvailable = statusAvailable;
   }
   
   public void setStatusHasErrors( String statusHasErrors ){
      this.statusHasErrors = statusHasErrors;
   }
   
   public void setStatusLockedBy( String statusLockedBy ){
      this.statusLockedBy = statusLockedBy;
   }
   
   public void setStatusMaxResponses( String statusMaxResponses ){
      this.statusMaxResponses = statusMaxResponses;
   }
   
   public void setStatusSchedule( String statusSchedule ){
      this.statusSchedule = statusSchedule;
   }
   
   public void setStatusQuotasReached( String statusQuotasReached ){
      this.statusQuotasReached = statusQuotasReached;
   }
   
   /****
    * 
    *                  Access Controls Panel Messages
    ****/
   public String getAnonymityMessage(){
      return anonymityMessage;
   }
   
   
   public String getAuthenticationMessage(){
      return authenticationMessage;
   }
   
   public String getMaxResponsesMessage(){
      return maxResponsesMessage;
   }
   
   public String getMultipleSubmissionsMessage(){
      return multipleSubmissionsMessage;
   }
   
   public void setAnonymityMessage( String anonymityMessage ){
      this.anonymityMessage = anonymityMessage;
   }
   
   public void setAuthenticationMessage( String authenticationMessage ){
      this.authenticationMessage = authenticationMessage;
   }
   
   public void setMaxResponsesMessage( String maxResponsesMessage ){
      this.maxResponsesMessage = maxResponsesMessage;
   }
   
   public void setMultipleSubmissionsMessage( String multipleSubmissionsMessage ){
      this.multipleSubmissionsMessage = multipleSubmissionsMessage;
   }
   
   public String getDatePattern(){
      return datePattern;
   }
   
   public void setDatePattern( String datePattern ){
      this.datePattern = datePattern;
   }
   
   public boolean getIsLockedByAnotherUser(){
      return isLockedByAnotherUser;
   }
   
   public void setIsLockedByAnotherUser( boolean isLockedByAnotherUser ){
      this.isLockedByAnotherUser = isLockedByAnotherUser;
   }
   
   /**
    * Returns the date format used by the calendar widget.
    */
   public String getCalendarDateFormat(){
      return calendarDateFormat;
   }
   
   
   public void setCalendarDateFormat( String calendarDateFormat ){
      this.calendarDateFormat = calendarDateFormat;
   }
   
   
   public String getRequestSurveyId(){
      return requestSurveyId;
   }
   
   public void setRequestSurveyId( String requestSurveyId ){
      this.requestSurveyId = requestSurveyId;
   }
   
   public String getSystemUrl(){
      return systemUrl;
   }
   
   public void setSystemUrl( String systemUrl ){
      this.systemUrl = systemUrl;
   }
   
   public int getContentType(){
      return contentType;
   }
   
   public void setContentType( int contentType ){
      this.contentType = contentType;
   }
   
   /**
    * @return <code>true</code> if SurveyProxy is a poll.
    */
   public boolean getIsPoll(){
      return isPoll;
   }
   
   /**
    * @param isPoll <code>true</code> if SurveyProxy is a poll.
    */
   public void setIsPoll( boolean isPoll ){
      this.isPoll = isPoll;
   }
   
   /**
    * If single survey lock is enabled, 
    * then editing survey will not be allowed to multiple
    * users simultaneously.
    */
   public boolean getIsStatusLockEnabled(){
      // This is only a stored flag; the form does not enforce the lock itself.
      return isStatusLockEnabled;
   }
   
   /**
    * Sets whether single survey lock feature is enabled.
    */
   public void setIsStatusLockEnabled( boolean isStatusLockEnabled ){
      
      this.isStatusLockEnabled = isStatusLockEnabled;
   }
   
   /**
    * Translation count detects integer which when equals 0 indicates that there are no
    * translations. If greater than 0, then at least one translation is available.
    */
   public int getTranslationCount(){
      return translationCount;
   }
   
   
   
   /**
    * @param translationCount the number of translation that this survey has. 
    */
   public void setTranslationCount( int translationCount ){
      this.translationCount = translationCount;
   }
   
   
   
   /**
    * Epoch (milliseconds since base year) 
    */
   public long getLocalStartDateMillisec(){
      // Returns 0 when never set, which cannot be told apart from a start at the epoch itself.
      return localStartDateMillisec;
   }
   
   /**
    * Epoch (milliseconds since base year) 
    */
   public void setLocalStartDateMillisec( long localDateMillisecStart ){

      // The parameter name differs from the field, but the value is stored unchanged, so it must
      // already be in milliseconds.
      this.localStartDateMillisec = localDateMillisecStart;
   }
   
   

   /**
    * Epoch (milliseconds since base year) 
    */
   public long getLocalStopDateMillisec(){
      // As with the start value, 0 means either never set or the epoch itself.
      return localStopDateMillisec;
   }
   
   /**
    * Epoch (milliseconds since base year) 
    */
   public void setLocalStopDateMillisec( long localDateMillisecStop ){

      this.localStopDateMillisec = localDateMillisecStop;
   }
   
}
