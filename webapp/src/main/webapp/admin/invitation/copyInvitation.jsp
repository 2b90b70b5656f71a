<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Copy an invitation (InvitationAction.viewCopyInvitation, forward "copyInvitation"): posts
     action=copyInvitation, surveyId, invitationId (the one copied) and invitationName (of the copy) to /admin/invitation.do. --%>
<% String pageTitleKey = "invitation.title.copy"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/invitation">
<html:hidden property="action" value="copyInvitation"/>
<html:hidden property="surveyId"/>
<html:hidden property="invitationId"/>
<table>
<tr><td><label for="invitationName"><bean:message key="invitation.name"/></label></td>
    <td><html:text property="invitationName" styleId="invitationName" size="60"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.copy"/></html:submit>
    <html:link page="/admin/invitation.do?action=viewListInvitations" paramId="surveyId" paramName="invitationForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
