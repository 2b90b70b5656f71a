<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Send reminders now (InvitationAction.viewSendReminders, forward "sendReminders"): posts
     action=sendReminders, surveyId, invitationId, fromName, fromEmail, contentType, reminderSubject
     and reminderMessage to /admin/invitation.do. --%>
<% String pageTitleKey = "invitation.title.sendReminders"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/invitation">
<html:hidden property="action" value="sendReminders"/>
<html:hidden property="surveyId"/>
<html:hidden property="invitationId"/>
<table>
<tr><td><label for="fromName"><bean:message key="invitation.fromName"/></label></td>
    <td><html:text property="fromName" styleId="fromName" size="60"/></td></tr>
<tr><td><label for="fromEmail"><bean:message key="invitation.fromEmail"/></label></td>
    <td><html:text property="fromEmail" styleId="fromEmail" size="60"/></td></tr>
<tr><td><label for="contentType"><bean:message key="invitation.contentType"/></label></td>
    <td><html:select property="contentType" styleId="contentType"><html:optionsCollection property="contentTypeList" label="resourceName" value="resourceName"/></html:select></td></tr>
<tr><td><label for="reminderSubject"><bean:message key="invitation.reminder.subject"/></label></td>
    <td><html:text property="reminderSubject" styleId="reminderSubject" size="80"/></td></tr>
<tr><td><label for="reminderMessage"><bean:message key="invitation.reminder.message"/></label></td>
    <td><html:textarea property="reminderMessage" styleId="reminderMessage" cols="80" rows="8"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="invitation.send"/></html:submit>
    <bean:define id="sid" name="invitationForm" property="surveyId" type="java.lang.Long"/>
    <bean:define id="iid" name="invitationForm" property="invitationId" type="java.lang.Long"/>
    <html:link page="<%= \"/admin/invitation.do?action=viewInvitationDetail&surveyId=\" + sid + \"&invitationId=\" + iid %>"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
