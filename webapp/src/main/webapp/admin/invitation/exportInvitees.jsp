<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Export invitees (InviteeAction.viewExportInvitees, forward "exportInvitees"): posts
     action=exportInvitees, surveyId, invitationId, exportType (0 all, 1 responded, 2 not responded,
     3 with errors), exportIncludeInviteeLink, delimiterEntered and exportEmail (the file is mailed). --%>
<% String pageTitleKey = "invitation.exportInvitees"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/invitee">
<html:hidden property="action" value="exportInvitees"/>
<html:hidden property="surveyId"/>
<html:hidden property="invitationId"/>
<table>
<tr><td><bean:message key="invitation.invitees"/></td><td><bean:write name="inviteeForm" property="inviteeCount"/></td></tr>
<tr><td><bean:message key="invitation.exportInvitees.type"/></td>
    <td><html:radio property="exportType" value="0"/> <bean:message key="invitation.exportInvitees.all"/><br>
    <html:radio property="exportType" value="1"/> <bean:message key="invitation.exportInvitees.responded"/><br>
    <html:radio property="exportType" value="2"/> <bean:message key="invitation.exportInvitees.notResponded"/><br>
    <html:radio property="exportType" value="3"/> <bean:message key="invitation.exportInvitees.error"/></td></tr>
<tr><td><label for="exportIncludeInviteeLink"><bean:message key="invitees.includeInviteeLink"/></label></td>
    <td><html:checkbox property="exportIncludeInviteeLink" styleId="exportIncludeInviteeLink" value="true"/></td></tr>
<tr><td><label for="delimiterEntered"><bean:message key="global.delimiter"/></label></td>
    <td><html:text property="delimiterEntered" styleId="delimiterEntered" size="2"/></td></tr>
<tr><td><label for="exportEmail"><bean:message key="global.email"/></label></td>
    <td><html:text property="exportEmail" styleId="exportEmail" size="60"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="global.export"/></html:submit>
    <bean:define id="sid" name="inviteeForm" property="surveyId" type="java.lang.Long"/>
    <bean:define id="iid" name="inviteeForm" property="invitationId" type="java.lang.Long"/>
    <html:link page="<%= \"/admin/invitation.do?action=viewInvitationDetail&surveyId=\" + sid + \"&invitationId=\" + iid %>"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
