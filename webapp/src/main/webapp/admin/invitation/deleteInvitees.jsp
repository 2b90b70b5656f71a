<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Delete all invitees of an invitation (InviteeAction.viewDeleteInvitees, forward "deleteInvitees"):
     posts action=deleteAllInvitees, surveyId and invitationId to /admin/invitee.do. --%>
<% String pageTitleKey = "invitees.title.delete"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/invitee">
<html:hidden property="action" value="deleteAllInvitees"/>
<html:hidden property="surveyId"/>
<html:hidden property="invitationId"/>
<p><bean:message key="invitees.confirm.deleteAll"/></p>
<p><html:submit><bean:message key="button.delete"/></html:submit>
<bean:define id="sid" name="inviteeForm" property="surveyId" type="java.lang.Long"/>
<bean:define id="iid" name="inviteeForm" property="invitationId" type="java.lang.Long"/>
<html:link page="<%= \"/admin/invitee.do?action=viewInviteeList&surveyId=\" + sid + \"&invitationId=\" + iid %>"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
