/*
 * Holds the system status figures as plain bean properties on an AdminActionForm: activity counts,
 * last-hour and per-minute respondent figures, the next scheduled invitation, the most active
 * surveys, and resource totals and usage text. Each property is only a field with a getter and
 * setter, with no validation or derived values. The text totals start as empty strings and
 * mostActiveSurveys stays null until it is set.
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * The class is final, so it cannot be subclassed. As an ActionForm, Struts can fill it through
 * these setters by matching property names to request parameters.
 */
public final class SystemStatusForm extends AdminActionForm 
{
	/**
	 * The numeric figures default to 0 and hold whole numbers only, including the per-minute
	 * rates, so a value such as 2.1 cannot be stored as it is.
	 */
	private int onlineUserCount = 0;
	/**
	 * runningSurveys is text, unlike the other activity figures, and it starts from a string-table
	 * entry rather than from empty.
	 */
	private String runningSurveys = Strings.StringTable.get(500381);
	private int ongoingRespondents = 0;
	private int respondentsStartedLastHour = 0;
	private int respondentsCompletedLastHour = 0;
	private int respondentsStartedPerMinute = 0;
	private int respondentsCompletedPerMinute = 0;
	private int totalRunningInvitations = 0;
	private String nextScheduledInvitation = "";
	private int onlinePanelists = 0;
	
	/**
	 * This is a raw list with no element type. It stays null until setMostActiveSurveys is called,
	 * so code that reads it must allow for null.
	 */
	private ArrayList mostActiveSurveys;
	
	/**
	 * The totals and the memory, disk and up-time values are strings, so they carry text that is
	 * already formatted, and each starts empty rather than null.
	 */
	private String totalSurveyCount = "";
	private String totalRespondentCount = "";
	private String totalUserCount = "";
	private String totalFolderCount = "";
	private String totalReportPortalCount = "";
	private String totalPanelistCount = "";
	private String totalInvitationCount = "";
	private String memoryUsage = "";
	private String diskUsage = "";
	private String upTime = "";
	
	/**
	 * Setters only assign the field. Passing null to a String setter stores null, which replaces
	 * the empty-string default.
	 */
	public void setOnlineUserCount(int count) {
		onlineUserCount = count;
	}
	
	public String getTotalRespondentCount() {
		return totalRespondentCount;
	}
	
	public void setTotalRespondentCount(String count) {
		totalRespondentCount = count;
	}
	
	public String getTotalUserCount() {
		return totalUserCount;
	}
	
	public void setTotalUserCount(String count) {
		totalUserCount = count;
	}
	
	public String getTotalFolderCount() {
		return totalFolderCount;
	}
	
	public void setTotalFolderCount(String count) {
		totalFolderCount = count;
	}
	
	public String getTotalReportPortalCount() {
		return totalReportPortalCount;
	}
	
	public void setTotalReportPortalCount(String count) {
		totalReportPortalCount = count;
	}
	
	public String getTotalPanelistCount() {
		return totalPanelistCount;
	}
	
	public void setTotalPanelistCount(String count) {
		totalPanelistCount = count;
	}
	
	public String getTotalInvitationCount() {
		return totalInvitationCount;
	}
	
	public void setTotalInvitationCount(String count) {
		totalInvitationCount = count;
	}
	
	public String getMemoryUsage() {
		return memoryUsage;
	}
	
	public void setMemoryUsage(String usage) {
		memoryUsage = usage;
	}
	
	public String getDiskUsage() {
		return diskUsage;
	}
	
	public void setDiskUsage(String usage) {
		diskUsage = usage;
	}
	
	public String getUpTime() {
		return upTime;
	}
	
	public void setUpTime(String time) {
		upTime = time;
	}
	
	public int getOnlineUserCount() {
		return onlineUserCount;
	}
	
	public void setRunningSurveys(String count) {
		runningSurveys = count;
	}
	
	public String getRunningSurveys() {
		return runningSurveys;
	}
	
	public void setOngoingRespondents(int count) {
		ongoingRespondents = count;
	}
	
	public int getOngoingRespondents() {
		return ongoingRespondents;
	}
	
	public void setTotalRunningInvitations(int count) {
		totalRunningInvitations = count;
	}
	
	public int getTotalRunningInvitations() {
		return totalRunningInvitations;
	}
	
	public void setNextScheduledInvitation(String invitation) {
		nextScheduledInvitation = invitation;
	}
	
	public String getNextScheduledInvitation() {
		return nextScheduledInvitation;
	}
	
	public void setOnlinePanelists(int panelists) {
		onlinePanelists = panelists;
	}
	
	public int getOnlinePanelists() {
		return onlinePanelists;
	}
	
	/**
	 * Stores the caller's list reference itself, so later changes to that list show through
	 * getMostActiveSurveys.
	 */
	public void setMostActiveSurveys(ArrayList surveys) {
		mostActiveSurveys = surveys;
	}
	
	public ArrayList getMostActiveSurveys() {
		return mostActiveSurveys;
	}
	
	public void setTotalSurveyCount(String surveyCount) {
		totalSurveyCount = surveyCount;
	}
	
	public String getTotalSurveyCount() {
		return totalSurveyCount;
	}
	
	/**
	 * The last-hour counts and the per-minute rates are separate properties. Nothing here derives
	 * one from the other, so callers must set both.
	 */
	public void setRespondentsStartedLastHour(int respondents) {
		respondentsStartedLastHour = respondents;
	}
	
	public int getRespondentsStartedLastHour() {
		return respondentsStartedLastHour;
	}
	
	public void setRespondentsCompletedLastHour(int respondents) {
		respondentsCompletedLastHour = respondents;
	}
	
	public int getRespondentsCompletedLastHour() {
		return respondentsCompletedLastHour;
	}
	
	public void setRespondentsStartedPerMinute(int respondents) {
		respondentsStartedPerMinute = respondents;
	}
	
	public int getRespondentsStartedPerMinute() {
		return respondentsStartedPerMinute;
	}
	
	public void setRespondentsCompletedPerMinute(int respondents) {
		respondentsCompletedPerMinute = respondents;
	}
	
	public int getRespondentsCompletedPerMinute() {
		return respondentsCompletedPerMinute;
	}
}
