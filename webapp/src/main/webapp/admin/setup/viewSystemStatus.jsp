<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- System status (SystemStatusAction.viewSystemStatus, forward "viewSystemStatus"): the counts
     and usage figures of systemStatusForm; the figures the action leaves "loading" come from
     /admin/systemStatusAjax.do (items of label and value, the label naming the cell). --%>
<% String pageTitleKey = "systemInfo.boxtitle.viewSystemStatus"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<table class="status">
<tr><td><bean:message key="view.status.onlineUserCount"/></td><td id="online_user_count"><bean:write name="systemStatusForm" property="onlineUserCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.runningSurveys"/></td><td id="runningSurveys"><bean:write name="systemStatusForm" property="runningSurveys" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.ongoingRespondents"/></td><td id="online_ongoing_respondents"><bean:write name="systemStatusForm" property="ongoingRespondents" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.respondentsStartedLastHour"/></td><td id="respondents_started_last_hour"><bean:write name="systemStatusForm" property="respondentsStartedLastHour" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.respondentsCompletedLastHour"/></td><td id="respondents_completed_last_hour"><bean:write name="systemStatusForm" property="respondentsCompletedLastHour" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.respondentsStartedPerMinute"/></td><td id="respondents_started_last_hour_per_minute"><bean:write name="systemStatusForm" property="respondentsStartedPerMinute" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.respondentsCompletedPerMinute"/></td><td id="respondents_completed_last_hour_per_minute"><bean:write name="systemStatusForm" property="respondentsCompletedPerMinute" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalSurveyCount"/></td><td id="total_survey_count"><bean:write name="systemStatusForm" property="totalSurveyCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalRespondentCount"/></td><td id="total_respondent_count"><bean:write name="systemStatusForm" property="totalRespondentCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalUserCount"/></td><td id="total_user_count"><bean:write name="systemStatusForm" property="totalUserCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalFolderCount"/></td><td id="total_folder_count"><bean:write name="systemStatusForm" property="totalFolderCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalReportPortalCount"/></td><td id="total_report_portal_count"><bean:write name="systemStatusForm" property="totalReportPortalCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalPanelistCount"/></td><td id="total_panelist_count"><bean:write name="systemStatusForm" property="totalPanelistCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalInvitationCount"/></td><td id="total_invitation_count"><bean:write name="systemStatusForm" property="totalInvitationCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalRunningInvitations"/></td><td id="total_running_invitations"><bean:write name="systemStatusForm" property="totalRunningInvitations" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.nextScheduledInvitation"/></td><td id="next_scheduled_invitation"><bean:write name="systemStatusForm" property="nextScheduledInvitation" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.onlinePanelists"/></td><td id="online_panelists"><bean:write name="systemStatusForm" property="onlinePanelists" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.memoryUsage"/></td><td id="memory_usage"><bean:write name="systemStatusForm" property="memoryUsage" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.diskUsage"/></td><td id="disk_usage"><bean:write name="systemStatusForm" property="diskUsage" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.upTime"/></td><td id="uptime"><bean:write name="systemStatusForm" property="upTime" ignore="true"/></td></tr>
</table>
<script>
["getCurrentActivity", "getRunningSurveys", "getResourceCounts", "getSystemResourceStatus"].forEach(function (a) {
  fetch("<%= request.getContextPath() %>/admin/systemStatusAjax.do?action=" + a, { credentials: "same-origin" })
    .then(function (r) { return r.text(); })
    .then(function (t) {
      var items = new DOMParser().parseFromString(t, "application/xml").getElementsByTagName("item");
      for (var i = 0; i < items.length; i++) {
        var cell = document.getElementById(items[i].getElementsByTagName("label")[0].textContent);
        if (cell) cell.textContent = items[i].getElementsByTagName("value")[0].textContent;
      }
    });
});
</script>
</body>
</html>
