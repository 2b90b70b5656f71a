<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The panelist's account (PanelPortalAction.viewEditAccountSettings, forward "panelistAccount"):
     posts action=editAccountSettings, panelId, pid, newName, login (the e-mail), password and
     confirmedPassword (empty keeps the password) to /panelPortal.do. --%>
<% String pageTitleKey = "panelPortal.account"; %>
<html>
<%@ include file="/panelPortal/include/header.jspf" %>
<html:form action="/panelPortal">
<input type="hidden" name="action" value="editAccountSettings">
<html:hidden property="panelId"/>
<html:hidden property="pid"/>
<table>
<tr><td><label for="newName"><bean:message key="global.name"/></label></td>
    <td><html:text property="newName" styleId="newName"/></td></tr>
<tr><td><label for="login"><bean:message key="global.email"/></label></td>
    <td><html:text property="login" styleId="login"/>
    <logic:notEmpty name="panelPortalForm" property="requestedEmail">(<bean:write name="panelPortalForm" property="requestedEmail"/>)</logic:notEmpty></td></tr>
<tr><td><label for="password"><bean:message key="changePassword.newPassword"/></label></td>
    <td><html:password property="password" styleId="password" redisplay="false"/></td></tr>
<tr><td><label for="confirmedPassword"><bean:message key="changePassword.confirmNewPassword"/></label></td>
    <td><html:password property="confirmedPassword" styleId="confirmedPassword" redisplay="false"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <a href="<%= portalUrl %>viewPanelistPortal"><bean:message key="button.cancel"/></a></td></tr>
</table>
</html:form>
</body>
</html>
