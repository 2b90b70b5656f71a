<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Invitations of a survey (InvitationAction.viewListInvitations, forward "listInvitations"):
     invitationTable rows (TableRowBean: column1 name, column2 status, column3 invitee count,
     column4 next send date, column5/parameter3 the status action, column6-8 copy, rename, delete,
     parameter1 invitation id, parameter2 survey id). --%>
<% String pageTitleKey = "invitations.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="surveyId" name="invitationForm" property="surveyId" type="java.lang.Long"/>
<p><html:link page="<%= \"/admin/invitation.do?action=viewAddInvitation&surveyId=\" + surveyId %>"><bean:message key="invitation.title.add"/></html:link></p>
<table class="invitations">
<tr><th><bean:message key="global.name"/></th><th><bean:message key="invitation.status"/></th><th><bean:message key="invitation.invitees"/></th><th><bean:message key="invitation.sendDate"/></th><th></th><th></th><th></th><th></th></tr>
<logic:iterate id="row" name="invitationForm" property="invitationTable" type="com.bridalix.survey.view.util.TableRowBean">
<% String q = "&surveyId=" + row.getParameter2() + "&invitationId=" + row.getParameter1(); %>
<tr>
  <td><html:link page="<%= \"/admin/invitation.do?action=viewInvitationDetail\" + q %>"><bean:write name="row" property="column1"/></html:link></td>
  <td><bean:write name="row" property="column2"/></td>
  <td><bean:write name="row" property="column3"/></td>
  <td><bean:write name="row" property="column4"/></td>
  <td><% if (row.getParameter3() != null && row.getParameter3().length() > 0) { %><html:link page="<%= \"/admin/invitation.do?action=\" + row.getParameter3() + q %>"><bean:write name="row" property="column5"/></html:link><% } %></td>
  <td><html:link page="<%= \"/admin/invitation.do?action=viewCopyInvitation\" + q %>"><bean:write name="row" property="column6"/></html:link></td>
  <td><html:link page="<%= \"/admin/invitation.do?action=viewRenameInvitation\" + q %>"><bean:write name="row" property="column7"/></html:link></td>
  <td><html:link page="<%= \"/admin/invitation.do?action=deleteInvitation\" + q %>"><bean:write name="row" property="column8"/></html:link></td>
</tr>
</logic:iterate>
</table>
</body>
</html>
