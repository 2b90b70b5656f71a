<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Add an invitation (InvitationAction.viewAddInvitation, forward "addInvitation"): posts action=addInvitation,
     surveyId and the settings of invitationFields.jspf to /admin/invitation.do. --%>
<% String pageTitleKey = "invitation.title.add"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/invitation">
<html:hidden property="action" value="addInvitation"/>
<html:hidden property="surveyId"/>
<%@ include file="/admin/invitation/invitationFields.jspf" %>
<p><html:submit><bean:message key="button.save"/></html:submit>
<bean:define id="sid" name="invitationForm" property="surveyId" type="java.lang.Long"/>
<bean:define id="iid" name="invitationForm" property="invitationId" type="java.lang.Long"/>
<html:link page="<%= \"/admin/invitation.do?action=viewListInvitations&surveyId=\" + sid + \"&invitationId=\" + iid %>"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
