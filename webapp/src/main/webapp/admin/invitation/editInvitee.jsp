<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit an invitee (InviteeAction.viewEditInvitee, forward "editInvitee"): posts action=editInvitee,
     surveyId, invitationId, inviteeId, inviteeEmail, inviteeName and inviteeAttributes (one
     name=value line each) to /admin/invitee.do. --%>
<% String pageTitleKey = "invitees.title.edit"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/invitee">
<html:hidden property="action" value="editInvitee"/>
<html:hidden property="surveyId"/>
<html:hidden property="invitationId"/>
<html:hidden property="inviteeId"/>
<table>
<tr><td><label for="inviteeEmail"><bean:message key="global.email"/></label></td>
    <td><html:text property="inviteeEmail" styleId="inviteeEmail" size="60"/></td></tr>
<tr><td><label for="inviteeName"><bean:message key="global.name"/></label></td>
    <td><html:text property="inviteeName" styleId="inviteeName" size="60"/></td></tr>
<tr><td><label for="inviteeAttributes"><bean:message key="invitees.attributes"/></label></td>
    <td><html:textarea property="inviteeAttributes" styleId="inviteeAttributes" cols="60" rows="6"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <bean:define id="sid" name="inviteeForm" property="surveyId" type="java.lang.Long"/>
    <bean:define id="iid" name="inviteeForm" property="invitationId" type="java.lang.Long"/>
    <html:link page="<%= \"/admin/invitee.do?action=viewInviteeList&surveyId=\" + sid + \"&invitationId=\" + iid %>"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
