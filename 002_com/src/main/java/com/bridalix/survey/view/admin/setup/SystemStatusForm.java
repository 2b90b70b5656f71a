/*
 * Holds the values shown on the system status page as a plain bean with getters and setters and no
 * logic. Setters store what they get without checks, and getters return it unchanged. Some counts
 * are kept as int and others as preformatted String text.
 */
package com.bridalix.survey.view.admin.setup;

import strings.StringTable;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Form for system status page.
 */
public final class SystemStatusForm extends AdminActionForm {

    /**
     * Int fields start at 0 and keep that value until their setter is called.
     */
    private int onlineUserCount = 0;
    /**
     * Unlike the other text fields, this one starts with string-table text rather than an empty
     * string.
     */
    private String runningSurveys = StringTable.get(434587);
    private int ongoingRespondents = 0;
    private int respondentsStartedLastHour = 0;
    private int respondentsCompletedLastHour = 0;
    /**
     * The per-minute rates are int, so they can hold only whole numbers.
     */
    private int respondentsStartedPerMinute = 0;
    private int respondentsCompletedPerMinute = 0;
    private int totalRunningInvitations = 0;
    /**
     * Holds an already formatted time text and starts empty.
     */
    private String nextScheduledInvitation = "";
    private int onlinePanelists = 0;
    /**
     * Stays null until setMostActiveSurveys is called, so readers must expect null.
     */
    private ArrayList mostActiveSurveys;
    /**
     * The totals are kept as text and start empty, so an unset total shows as blank rather than 0.
     */
    private String totalSurveyCount = "";
    private String totalRespondentCount = "";
    private String totalUserCount = "";
    private String totalFolderCount = "";
    private String totalReportPortalCount = "";
    private String totalPanelistCount = "";
    private String totalInvitationCount = "";
    /**
     * Memory, disk and up-time values are stored as ready-formatted text.
     */
    private String memoryUsage = "";
    private String diskUsage = "";
    private String upTime = "";

    public void setOnlineUserCount(int c) {
        onlineUserCount = c;
    }

    public String getTotalRespondentCount() {
        return totalRespondentCount;
    }

    public void setTotalRespondentCount(String c) {
        totalRespondentCount = c;
    }

    public String getTotalUserCount() {
        return totalUserCount;
    }

    public void setTotalUserCount(String c) {
        totalUserCount = c;
    }

    public String getTotalFolderCount() {
        return totalFolderCount;
    }

    public void setTotalFolderCount(String c) {
        totalFolderCount = c;
    }

    public String getTotalReportPortalCount() {
        return totalReportPortalCount;
    }

    public void setTotalReportPortalCount(String c) {
        totalReportPortalCount = c;
    }

    public String getTotalPanelistCount() {
        return totalPanelistCount;
    }

    public void setTotalPanelistCount(String c) {
        totalPanelistCount = c;
    }

    public String getTotalInvitationCount() {
        return totalInvitationCount;
    }

    public void setTotalInvitationCount(String c) {
        totalInvitationCount = c;
    }

    public String getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsage(String m) {
        memoryUsage = m;
    }

    public String getDiskUsage() {
        return diskUsage;
    }

    public void setDiskUsage(String m) {
        diskUsage = m;
    }

    public String getUpTime() {
        return upTime;
    }

    public void setUpTime(String u) {
        upTime = u;
    }

    public int getOnlineUserCount() {
        return onlineUserCount;
    }

    public void setRunningSurveys(String r) {
        runningSurveys = r;
    }

    public String getRunningSurveys() {
        return runningSurveys;
    }

    public void setOngoingRespondents(int o) {
        ongoingRespondents = o;
    }

    public int getOngoingRespondents() {
        return ongoingRespondents;
    }

    public void setTotalRunningInvitations(int t) {
        totalRunningInvitations = t;
    }

    public int getTotalRunningInvitations() {
        return totalRunningInvitations;
    }

    public void setNextScheduledInvitation(String n) {
        nextScheduledInvitation = n;
    }

    public String getNextScheduledInvitation() {
        return nextScheduledInvitation;
    }

    public void setOnlinePanelists(int o) {
        onlinePanelists = o;
    }

    public int getOnlinePanelists() {
        return onlinePanelists;
    }

    /**
     * Stores the given list reference itself. Later changes made through that reference show up in
     * getMostActiveSurveys.
     */
    public void setMostActiveSurveys(ArrayList mostActive) {
        mostActiveSurveys = mostActive;
    }

    public ArrayList getMostActiveSurveys() {
        return mostActiveSurveys;
    }

    public void setTotalSurveyCount(String c) {
        totalSurveyCount = c;
    }

    public String getTotalSurveyCount() {
        return totalSurveyCount;
    }

    public void setRespondentsStartedLastHour(int c) {
        respondentsStartedLastHour = c;
    }

    public int getRespondentsStartedLastHour() {
        return respondentsStartedLastHour;
    }

    public void setRespondentsCompletedLastHour(int c) {
        respondentsCompletedLastHour = c;
    }

    public int getRespondentsCompletedLastHour() {
        return respondentsCompletedLastHour;
    }

    public void setRespondentsStartedPerMinute(int c) {
        respondentsStartedPerMinute = c;
    }

    public int getRespondentsStartedPerMinute() {
        return respondentsStartedPerMinute;
    }

    public void setRespondentsCompletedPerMinute(int c) {
        respondentsCompletedPerMinute = c;
    }

    public int getRespondentsCompletedPerMinute() {
        return respondentsCompletedPerMinute;
    }
}
