<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Invitees of an invitation (InviteeAction.viewInviteeList, forward "listInvitees"): inviteeTable
     rows (TableRowBean: column1 e-mail, column2 name, column3 status, column4 sent date, column5
     reminders, column6 respondent (markup), parameter3 invitee id). The ticked delete_<id> rows go
     to deleteInvitees, the ticked resend_<id> rows to viewResendInvitations; page links carry from. --%>
<% String pageTitleKey = "invitees.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="inv" name="inviteeForm" type="com.bridalix.survey.view.admin.invitation.InviteeForm"/>
<% String q = "&surveyId=" + inv.getSurveyId() + "&invitationId=" + inv.getInvitationId(); %>
<p>
<html:link page="<%= \"/admin/invitee.do?action=viewAddInvitees\" + q %>"><bean:message key="invitees.title.add"/></html:link> |
<html:link page="<%= \"/admin/invitee.do?action=viewExportInvitees\" + q %>"><bean:message key="invitation.exportInvitees"/></html:link> |
<html:link page="<%= \"/admin/invitee.do?action=viewDeleteInvitees\" + q %>"><bean:message key="invitees.title.delete"/></html:link> |
<html:link page="<%= \"/admin/invitation.do?action=viewInvitationDetail\" + q %>"><bean:message key="invitation.title.detail"/></html:link>
</p>
<% if (inv.getShowSendToNewInviteesMsg()) { %>
<p class="messages"><html:link page="<%= \"/admin/invitee.do?action=sendInvitationNewInvitees\" + q %>"><bean:message key="invitees.sendToNewInvitees"/></html:link></p>
<% } %>
<% if (inv.getShowWaitForRemdMsg()) { %>
<p class="messages"><bean:message key="invitees.waitForReminders"/></p>
<% } %>
<html:form action="/admin/invitee">
<html:hidden property="surveyId"/>
<html:hidden property="invitationId"/>
<table class="invitees">
<tr><th><bean:message key="button.delete"/></th><th><bean:message key="invitees.title.resend"/></th><th><bean:message key="global.email"/></th><th><bean:message key="global.name"/></th>
  <th><bean:message key="invitation.status"/></th><th><bean:message key="invitees.sentDate"/></th><th><bean:message key="invitees.reminderCount"/></th><th><bean:message key="global.respondent"/></th></tr>
<logic:iterate id="row" name="inviteeForm" property="inviteeTable" type="com.bridalix.survey.view.util.TableRowBean">
<tr>
  <td><input type="checkbox" name="delete_<%= row.getParameter3() %>" value="true"></td>
  <td><input type="checkbox" name="resend_<%= row.getParameter3() %>" value="true"></td>
  <td><html:link page="<%= \"/admin/invitee.do?action=viewEditInvitee&inviteeId=\" + row.getParameter3() + q %>"><bean:write name="row" property="column1"/></html:link></td>
  <td><bean:write name="row" property="column2"/></td>
  <td><bean:write name="row" property="column3"/></td>
  <td><bean:write name="row" property="column4"/></td>
  <td><bean:write name="row" property="column5"/></td>
  <td><bean:write name="row" property="column6" filter="false"/></td>
</tr>
</logic:iterate>
</table>
<button type="submit" name="action" value="deleteInvitees"><bean:message key="button.delete"/></button>
<% if (inv.getShowResendButton()) { %><button type="submit" name="action" value="viewResendInvitations"><bean:message key="invitees.title.resend"/></button><% } %>
</html:form>
<p class="pages">
<% if (inv.getPages() != null) for (java.util.Iterator it = inv.getPages().iterator(); it.hasNext(); ) {
     com.bridalix.survey.view.util.MenuListItem pg = (com.bridalix.survey.view.util.MenuListItem) it.next(); %>
<html:link page="<%= \"/admin/invitee.do?action=viewInviteeList\" + q + \"&from=\" + ((pg.getResourceId() - 1) * inv.getRange() + 1) %>"><%= pg.getLabel() %></html:link>
<% } %>
</p>
</body>
</html>
