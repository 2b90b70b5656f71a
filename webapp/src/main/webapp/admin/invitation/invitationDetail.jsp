<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- An invitation's details (InvitationAction.viewInvitationDetail, forward "invitationDetail"): task
     status with its activate/deactivate link (statusText, statusLink), send dates and the dates
     already sent, invitee counts, the survey's lock state (unlock) and the links to the invitation's
     other screens. --%>
<% String pageTitleKey = "invitation.title.detail"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="inv" name="invitationForm" type="com.bridalix.survey.view.admin.invitation.InvitationForm"/>
<% String q = "&surveyId=" + inv.getSurveyId() + "&invitationId=" + inv.getInvitationId(); %>
<p>
<html:link page="<%= \"/admin/invitation.do?action=viewEditInvitation\" + q %>"><bean:message key="invitation.title.edit"/></html:link> |
<html:link page="<%= \"/admin/invitation.do?action=viewRenameInvitation\" + q %>"><bean:message key="invitation.title.rename"/></html:link> |
<html:link page="<%= \"/admin/invitation.do?action=viewCopyInvitation\" + q %>"><bean:message key="invitation.title.copy"/></html:link> |
<html:link page="<%= \"/admin/invitee.do?action=viewInviteeList\" + q %>"><bean:message key="invitees.title"/></html:link> |
<html:link page="<%= \"/admin/invitee.do?action=viewAddInvitees\" + q %>"><bean:message key="invitees.title.add"/></html:link> |
<html:link page="<%= \"/admin/invitee.do?action=viewExportInvitees\" + q %>"><bean:message key="invitation.exportInvitees"/></html:link> |
<html:link page="<%= \"/admin/invitation.do?action=viewSendReminders\" + q %>"><bean:message key="invitation.title.sendReminders"/></html:link> |
<html:link page="<%= \"/admin/invitation.do?action=deleteInvitation\" + q %>"><bean:message key="button.delete"/></html:link> |
<html:link page="<%= \"/admin/invitation.do?action=viewListInvitations&surveyId=\" + inv.getSurveyId() %>"><bean:message key="invitations.title"/></html:link>
</p>
<table class="invitation">
<tr><td><bean:message key="invitation.name"/></td><td><bean:write name="inv" property="invitationName"/></td></tr>
<tr><td><bean:message key="invitation.status"/></td><td><bean:write name="inv" property="status"/>
<% if (inv.getStatusLink() != null && inv.getStatusLink().length() > 0) { %>
  <html:link page="<%= \"/admin/\" + inv.getStatusLink() %>"><bean:write name="inv" property="statusText"/></html:link>
<% } else { %> <bean:write name="inv" property="statusText" ignore="true"/><% } %></td></tr>
<%
  String[][] dates = {
    { "invitation.sendDate", inv.getInvitationDate(), inv.getInvitationSentDate(), inv.getInvitationDateInDateRangeMsg() },
    { "invitation.reminder1Date", inv.getReminder1Date(), inv.getReminder1SentDate(), inv.getReminder1DateInDateRangeMsg() },
    { "invitation.reminder2Date", inv.getReminder2Date(), inv.getReminder2SentDate(), inv.getReminder2DateInDateRangeMsg() },
    { "invitation.reminder3Date", inv.getReminder3Date(), inv.getReminder3SentDate(), inv.getReminder3DateInDateRangeMsg() },
    { "invitation.reminder4Date", inv.getReminder4Date(), inv.getReminder4SentDate(), inv.getReminder4DateInDateRangeMsg() },
    { "invitation.reminder5Date", inv.getReminder5Date(), inv.getReminder5SentDate(), inv.getReminder5DateInDateRangeMsg() } };
  for (int d = 0; d < dates.length; d++) {
    if (dates[d][1] == null) continue;
%>
<tr><td><bean:message key="<%= dates[d][0] %>"/></td><td><%= com.bridalix.survey.view.util.Util.htmlEncode(dates[d][1]) %>
<% if (dates[d][2] != null) { %> (<bean:message key="invitation.sent"/> <%= com.bridalix.survey.view.util.Util.htmlEncode(dates[d][2]) %>)<% } %>
<% if (dates[d][3] != null) { %> <span class="warning"><%= dates[d][3] %></span><% } %></td></tr>
<% } %>
<tr><td><bean:message key="invitation.invitees"/></td><td><bean:write name="inv" property="inviteesTotal"/></td></tr>
<tr><td><bean:message key="invitees.responded"/></td><td><bean:write name="inv" property="inviteesResponded"/></td></tr>
<tr><td><bean:message key="invitation.inviteesWithError"/></td><td><bean:write name="inv" property="inviteesWithError"/></td></tr>
<% if (inv.getImportThreadsActive() > 0) { %>
<tr><td><bean:message key="inviteeList.importing"/></td><td><bean:write name="inv" property="importThreadsActive"/></td></tr>
<% } %>
<% if (inv.getStatusLock() != null) { %>
<tr><td><bean:message key="invitation.surveyStatus"/></td><td><bean:write name="inv" property="statusLock"/>
  <bean:write name="inv" property="statusLockedBy" filter="false" ignore="true"/>
<% if (inv.getIsStatusUnlockEnabled()) { %> <html:link page="<%= \"/admin/invitation.do?action=unlock\" + q %>"><bean:message key="invitation.unlock"/></html:link><% } %></td></tr>
<% } %>
</table>
</body>
</html>
