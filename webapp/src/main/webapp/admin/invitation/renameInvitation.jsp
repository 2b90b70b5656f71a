<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Rename an invitation (InvitationAction.viewRenameInvitation, forward "renameInvitation"): posts
     action=renameInvitation, surveyId, invitationId and invitationName to /admin/invitation.do. --%>
<% String pageTitleKey = "invitation.title.rename"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/invitation">
<html:hidden property="action" value="renameInvitation"/>
<html:hidden property="surveyId"/>
<html:hidden property="invitationId"/>
<table>
<tr><td><label for="invitationName"><bean:message key="invitation.name"/></label></td>
    <td><html:text property="invitationName" styleId="invitationName" size="60"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.rename"/></html:submit>
    <html:link page="/admin/invitation.do?action=viewListInvitations" paramId="surveyId" paramName="invitationForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
