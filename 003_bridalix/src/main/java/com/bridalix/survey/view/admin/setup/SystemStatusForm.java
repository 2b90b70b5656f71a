/*
 * Holds the figures for the system status page as a Struts form bean: live activity counts as
 * ints, totals and formatted sizes or durations as strings, and a list of the most active surveys.
 * Each field is reached only through a plain getter and setter pair, with no validation or
 * conversion. Values must therefore arrive already in the form the page displays, and reads return
 * exactly what was last stored.
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public final class SystemStatusForm extends AdminActionForm {
   
   /**
    * The live counters start at 0, so a form that was never filled shows zeros rather than blanks.
    */
   private int onlineUserCount = 0;
   /**
    * Unlike the other live counts this is a String, with a default of "0" so that it also reads as
    * zero before it is set.
    */
   private String runningSurveys = "0";
   private int ongoingRespondents = 0;
   private int respondentsStartedLastHour = 0;
   private int respondentsCompletedLastHour = 0;
   /**
    * The per-minute rates are ints, so any fractional average must be rounded or cut to a whole
    * number before it is stored.
    */
   private int respondentsStartedPerMinute = 0;
   private int respondentsCompletedPerMinute = 0;
   private int totalRunningInvitations = 0;
   /**
    * Empty until set. It holds display text, so a formatted date or a placeholder is stored as is.
    */
   private String nextScheduledInvitation = "";
   private int onlinePanelists = 0;
   /**
    * Has no initial value, so getMostActiveSurveys returns null until the setter runs. The setter
    * stores the caller's list itself, so later changes to that list show through the getter.
    */
   private ArrayList mostActiveSurveys;
   /**
    * The totals start as empty strings, so a form that was never filled shows blanks here rather
    * than zeros.
    */
   private String totalSurveyCount = "";
   private String totalRespondentCount = "";
   private String totalUserCount = "";
   private String totalFolderCount = "";
   private String totalReportPortalCount = "";
   private String totalPanelistCount = "";
   private String totalInvitationCount = "";
   /**
    * Memory, disk and uptime hold text already formatted for display; nothing here converts raw
    * bytes or milliseconds.
    */
   private String memoryUsage = "";
   private String diskUsage = "";
   private String upTime = "";
   
   /**
    * The no-argument constructor lets the framework create the bean by reflection; every default
    * comes from the field initializers above.
    */
   public SystemStatusForm() {
   }
   
   public void setOnlineUserCount(int onlineUserCount) {
      this.onlineUserCount = onlineUserCount;
   }

   public String getTotalRespondentCount() {
      return totalRespondentCount;
   }

   public void setTotalRespondentCount(String totalRespondentCount) {
      this.totalRespondentCount = totalRespondentCount;
   }

   public String getTotalUserCount() {
      return totalUserCount;
   }

   public void setTotalUserCount(String totalUserCount) {
      this.totalUserCount = totalUserCount;
   }

   public String getTotalFolderCount() {
      return totalFolderCount;
   }

   public void setTotalFolderCount(String totalFolderCount) {
      this.totalFolderCount = totalFolderCount;
   }

   public String getTotalReportPortalCount() {
      return totalReportPortalCount;
   }

   public void setTotalReportPortalCount(String totalReportPortalCount) {
      this.totalReportPortalCount = totalReportPortalCount;
   }

   public String getTotalPanelistCount() {
      return totalPanelistCount;
   }

   public void setTotalPanelistCount(String totalPanelistCount) {
      this.totalPanelistCount = totalPanelistCount;
   }

   public String getTotalInvitationCount() {
      return totalInvitationCount;
   }

   public void setTotalInvitationCount(String totalInvitationCount) {
      this.totalInvitationCount = totalInvitationCount;
   }

   public String getMemoryUsage() {
      return memoryUsage;
   }

   public void setMemoryUsage(String memoryUsage) {
      this.memoryUsage = memoryUsage;
   }

   public String getDiskUsage() {
      return diskUsage;
   }

   public void setDiskUsage(String diskUsage) {
      this.diskUsage = diskUsage;
   }

   public String getUpTime() {
      return upTime;
   }

   public void setUpTime(String upTime) {
      this.upTime = upTime;
   }

   public int getOnlineUserCount() {
      return onlineUserCount;
   }

   public void setRunningSurveys(String runningSurveys) {
      this.runningSurveys = runningSurveys;
   }

   public String getRunningSurveys() {
      return runningSurveys;
   }

   public void setOngoingRespondents(int ongoingRespondents) {
      this.ongoingRespondents = ongoingRespondents;
   }

   public int getOngoingRespondents() {
      return ongoingRespondents;
   }

   public void setTotalRunningInvitations(int totalRunningInvitations) {
      this.totalRunningInvitations = totalRunningInvitations;
   }

   public int getTotalRunningInvitations() {
      return totalRunningInvitations;
   }

   public void setNextScheduledInvitation(String nextScheduledInvitation) {
      this.nextScheduledInvitation = nextScheduledInvitation;
   }

   public String getNextScheduledInvitation() {
      return nextScheduledInvitation;
   }

   public void setOnlinePanelists(int onlinePanelists) {
      this.onlinePanelists = onlinePanelists;
   }

   public int getOnlinePanelists() {
      return onlinePanelists;
   }

   /**
    * Keeps the given reference rather than a copy, and accepts null.
    */
   public void setMostActiveSurveys(ArrayList mostActiveSurveys) {
      this.mostActiveSurveys = mostActiveSurveys;
   }

   public ArrayList getMostActiveSurveys() {
      return mostActiveSurveys;
   }

   public void setTotalSurveyCount(String totalSurveyCount) {
      this.totalSurveyCount = totalSurveyCount;
   }

   public String getTotalSurveyCount() {
      return totalSurveyCount;
   }

   public void setRespondentsStartedLastHour(int respondentsStartedLastHour) {
      this.respondentsStartedLastHour = respondentsStartedLastHour;
   }

   public int getRespondentsStartedLastHour() {
      return respondentsStartedLastHour;
   }

   public void setRespondentsCompletedLastHour(int respondentsCompletedLastHour) {
      this.respondentsCompletedLastHour = respondentsCompletedLastHour;
   }

   public int getRespondentsCompletedLastHour() {
      return respondentsCompletedLastHour;
   }

   /**
    * Takes an int, so a value such as 1.5 per minute cannot be held exactly.
    */
   public void setRespondentsStartedPerMinute(int respondentsStartedPerMinute) {
      this.respondentsStartedPerMinute = respondentsStartedPerMinute;
   }

   public int getRespondentsStartedPerMinute() {
      return respondentsStartedPerMinute;
   }

   public void setRespondentsCompletedPerMinute(int respondentsCompletedPerMinute) {
      this.respondentsCompletedPerMinute = respondentsCompletedPerMinute;
   }

   public int getRespondentsCompletedPerMinute() {
      return respondentsCompletedPerMinute;
   }
}
