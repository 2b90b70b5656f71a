<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- System status (SystemStatusAction.viewSystemStatus, forward "viewSystemStatus"): the counts
     and usage figures of systemStatusForm. --%>
<% String pageTitleKey = "systemInfo.boxtitle.viewSystemStatus"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<table class="status">
<tr><td><bean:message key="view.status.onlineUserCount"/></td><td><bean:write name="systemStatusForm" property="onlineUserCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.runningSurveys"/></td><td><bean:write name="systemStatusForm" property="runningSurveys" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.ongoingRespondents"/></td><td><bean:write name="systemStatusForm" property="ongoingRespondents" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.respondentsStartedLastHour"/></td><td><bean:write name="systemStatusForm" property="respondentsStartedLastHour" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.respondentsCompletedLastHour"/></td><td><bean:write name="systemStatusForm" property="respondentsCompletedLastHour" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.respondentsStartedPerMinute"/></td><td><bean:write name="systemStatusForm" property="respondentsStartedPerMinute" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.respondentsCompletedPerMinute"/></td><td><bean:write name="systemStatusForm" property="respondentsCompletedPerMinute" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalSurveyCount"/></td><td><bean:write name="systemStatusForm" property="totalSurveyCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalRespondentCount"/></td><td><bean:write name="systemStatusForm" property="totalRespondentCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalUserCount"/></td><td><bean:write name="systemStatusForm" property="totalUserCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalFolderCount"/></td><td><bean:write name="systemStatusForm" property="totalFolderCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalReportPortalCount"/></td><td><bean:write name="systemStatusForm" property="totalReportPortalCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalPanelistCount"/></td><td><bean:write name="systemStatusForm" property="totalPanelistCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalInvitationCount"/></td><td><bean:write name="systemStatusForm" property="totalInvitationCount" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.totalRunningInvitations"/></td><td><bean:write name="systemStatusForm" property="totalRunningInvitations" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.nextScheduledInvitation"/></td><td><bean:write name="systemStatusForm" property="nextScheduledInvitation" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.onlinePanelists"/></td><td><bean:write name="systemStatusForm" property="onlinePanelists" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.memoryUsage"/></td><td><bean:write name="systemStatusForm" property="memoryUsage" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.diskUsage"/></td><td><bean:write name="systemStatusForm" property="diskUsage" ignore="true"/></td></tr>
<tr><td><bean:message key="view.status.upTime"/></td><td><bean:write name="systemStatusForm" property="upTime" ignore="true"/></td></tr>
</table>
<p><html:link page="/admin/setup.do?action=viewSystemSettings"><bean:message key="global.setup"/></html:link></p>
</body>
</html>
