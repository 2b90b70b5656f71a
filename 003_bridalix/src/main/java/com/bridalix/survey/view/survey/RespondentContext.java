package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-respondent state for one pass through a survey: position, answers, identity and display
 * flags. Only the constructor arguments are set at construction. The survey, the ids other than
 * respondentId, the variables and the resources stay at zero or null until their setters are
 * called.
 */
public class RespondentContext {

   private Map variables;

   /**
    * -1 means no page yet. The constructor always overwrites it.
    */
   private int pageIndex = -1;

   /**
    * finished and completed are independent flags, and nothing here keeps them consistent.
    */
   private boolean finished = false;

   /**
    * This initial map is always replaced by the constructor argument, which may be null.
    */
   private HashMap responseMap = new HashMap();

   private int status;

   private Respondent respondentData;

   private long respondentId = 0;

   private long inviteeId;

   private String ipAddress;

   private long panelistId;

   private boolean preview = false;

   private boolean completed = false;

   private String redirectUrl;

   private String clientName;

   private long surveyId;

   /**
    * The "en" default is always replaced by the constructor argument, even when that is null.
    */
   private String languageCode = "en"; //$NON-NLS-1$

   private SurveyProxy survey;

   private String surveyUrl;

   private User2 persistenceContext;

   /**
    * -1 means no view yet. The constructor always overwrites it.
    */
   private int viewIndex = -1;

   private boolean displayEnabled = true;

   private boolean debugMode = false;

   private HashMap resources;

   private String surveyTitle;

   private ParameterStore pageRenderer;

   /**
    * Stores the given maps by reference and does not copy them, so later changes made by the
    * caller are visible here.
    */
   public RespondentContext(int pageIndex, HashMap responseMap, long respondentId, boolean preview, boolean completed, String languageCode, int viewIndex,
         boolean displayEnabled, boolean debugMode) {

      this.pageIndex = pageIndex;
      this.responseMap = responseMap;
      this.respondentId = respondentId;
      this.preview = preview;
      this.completed = completed;
      this.languageCode = languageCode;
      this.viewIndex = viewIndex;
      this.displayEnabled = displayEnabled;
      this.debugMode = debugMode;

   }

   /**
    * @return Returns the variables.
    */
   public Map getVariables() {
      return variables;
   }

   /**
    * @param variables The variables to set.
    */
   public void setVariables(Map variables) {
      this.variables = variables;
   }

   /**
    * @return Returns the pageIndex.
    */
   public int getPageIndex() {
      return pageIndex;
   }

   /**
    * @param pageIndex The pageIndex to set.
    */
   public void setPageIndex(int pageIndex) {
      this.pageIndex = pageIndex;
   }

   /**
    * @return Returns the responseMap.
    */
   public HashMap getResponseMap() {
      // Returns the stored map itself. Changes made through it alter this context's answers.
      return responseMap;
   }

   /**
    * @param responseMap The responseMap to set.
    */
   public void setResponseMap(HashMap responseMap) {
      this.responseMap = responseMap;
   }

   /**
    * @return Returns the status (one of RespondentHandler's STATUS_ values).
    */
   public int getStatus() {
      return status;
   }

   /**
    * @param status The status to set.
    */
   public void setStatus(int status) {
      this.status = status;
   }

   /**
    * @return Returns the respondentData.
    */
   public Respondent getRespondentData() {
      return respondentData;
   }

   public Respondent getRespondent() {
      return respondentData;
   }

   /**
    * @param respondentData The respondentData to set.
    */
   public void setRespondentData(Respondent respondentData) {
      this.respondentData = respondentData;
   }

   /**
    * @return Returns the respondentId.
    */
   public long getRespondentId() {
      return respondentId;
   }

   /**
    * @param respondentId The respondentId to set.
    */
   public void setRespondentId(long respondentId) {
      this.respondentId = respondentId;
   }

   /**
    * @return Returns the inviteeId.
    */
   public long getInviteeId() {
      return inviteeId;
   }

   /**
    * @param inviteeId The inviteeId to set.
    */
   public void setInviteeId(long inviteeId) {
      this.inviteeId = inviteeId;
   }

   /**
    * @return Returns the ipAddress.
    */
   public String getIpAddress() {
      return ipAddress;
   }

   /**
    * @param ipAddress The ipAddress to set.
    */
   public void setIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
   }

   /**
    * @return Returns the panelistId.
    */
   public long getPanelistId() {
      return panelistId;
   }

   /**
    * @param panelistId The panelistId to set.
    */
   public void setPanelistId(long panelistId) {
      this.panelistId = panelistId;
   }

   /**
    * @return Returns the preview.
    */
   public boolean isPreview() {
      return preview;
   }

   /**
    * @param preview The preview to set.
    */
   public void setPreview(boolean preview) {
      this.preview = preview;
   }

   /**
    * @return Returns the completed.
    */
   public boolean isCompleted() {
      return completed;
   }

   /**
    * @param completed The completed to set.
    */
   public void setCompleted(boolean completed) {
      this.completed = completed;
   }

   /**
    * @return Returns the redirectUrl.
    */
   public String getRedirectUrl() {
      return redirectUrl;
   }

   /**
    * @param redirectUrl The redirectUrl to set.
    */
   public void setRedirectUrl(String redirectUrl) {
      this.redirectUrl = redirectUrl;
   }

   /**
    * @return Returns the clientName.
    */
   public String getClientName() {
      return clientName;
   }

   /**
    * @param clientName The clientName to set.
    */
   public void setClientName(String clientName) {
      this.clientName = clientName;
   }

   /**
    * @return Returns the surveyId.
    */
   public long getSurveyId() {
      return surveyId;
   }

   /**
    * @param surveyId The surveyId to set.
    */
   public void setSurveyId(long surveyId) {
      this.surveyId = surveyId;
   }

   /**
    * @return Returns the languageCode.
    */
   public String getLanguageCode() {
      return languageCode;
   }

   /**
    * @param languageCode The languageCode to set.
    */
   public void setLanguageCode(String languageCode) {
      this.languageCode = languageCode;
   }

   /**
    * @return Returns the survey.
    */
   public SurveyProxy getSurvey() {
      return survey;
   }

   /**
    * @param survey The survey to set.
    */
   public void setSurvey(SurveyProxy survey) {
      this.survey = survey;
   }

   /**
    * @return Returns the surveyUrl.
    */
   public String getSurveyUrl() {
      return surveyUrl;
   }

   /**
    * @param surveyUrl The surveyUrl to set.
    */
   public void setSurveyUrl(String surveyUrl) {
      this.surveyUrl = surveyUrl;
   }

   /**
    * @return Returns the persistenceContext.
    */
   public User2 getPersistenceContext() {
      return persistenceContext;
   }

   /**
    * @param persistenceContext The persistenceContext to set.
    */
   public void setPersistenceContext(User2 persistenceContext) {
      this.persistenceContext = persistenceContext;
   }

   /**
    * @return Returns the viewIndex.
    */
   public int getViewIndex() {
      return viewIndex;
   }

   /**
    * @param viewIndex The viewIndex to set.
    */
   public void setViewIndex(int viewIndex) {
      this.viewIndex = viewIndex;
   }

   /**
    * @return Returns the displayEnabled.
    */
   public boolean isDisplayEnabled() {
      return displayEnabled;
   }

   /**
    * @param displayEnabled The displayEnabled to set.
    */
   public void setDisplayEnabled(boolean displayEnabled) {
      this.displayEnabled = displayEnabled;
   }

   /**
    * @return Returns the debugMode.
    */
   public boolean isDebugMode() {
      return debugMode;
   }

   /**
    * @param debugMode The debugMode to set.
    */
   public void setDebugMode(boolean debugMode) {
      this.debugMode = debugMode;
   }

   /**
    * @return Returns the resources.
    */
   public HashMap getResources() {
      return resources;
   }

   /**
    * @param resources The resources to set.
    */
   public void setResources(HashMap resources) {
      this.resources = resources;
   }

   /**
    * @return Returns the surveyTitle.
    */
   public String getSurveyTitle() {
      return surveyTitle;
   }

   /**
    * @param surveyTitle The surveyTitle to set.
    */
   public void setSurveyTitle(String surveyTitle) {
      this.surveyTitle = surveyTitle;
   }

   /**
    * @return Returns the pageRenderer.
    */
   public ParameterStore getPageRenderer() {
      return pageRenderer;
   }

   /**
    * @param pageRenderer The pageRenderer to set.
    */
   public void setPageRenderer(ParameterStore pageRenderer) {
      this.pageRenderer = pageRenderer;
   }

   public void setFinished(boolean finished) {
      this.finished = finished;
   }

   public boolean isFinished() {
      return finished;
   }

}
