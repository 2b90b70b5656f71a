<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Set a panelist's password (PanelistAction.viewChangePassword, forward "panelistChangePassword"):
     posts action=changePanelistPassword, panelId, panelistId, panelistNewPassword and
     confirmedPassword to /admin/panelist.do. --%>
<% String pageTitleKey = "panel.changePassword"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/panelist">
<html:hidden property="action" value="changePanelistPassword"/>
<html:hidden property="panelId"/>
<html:hidden property="panelistId"/>
<table>
<tr><td><bean:message key="global.email"/></td><td><bean:write name="panelistForm" property="panelistLogin" ignore="true"/></td></tr>
<tr><td><label for="panelistNewPassword"><bean:message key="login.password"/></label></td>
    <td><html:password property="panelistNewPassword" styleId="panelistNewPassword" redisplay="false"/></td></tr>
<tr><td><label for="confirmedPassword"><bean:message key="panel.confirmPassword"/></label></td>
    <td><html:password property="confirmedPassword" styleId="confirmedPassword" redisplay="false"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/panelist.do?action=viewPanelistList"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
