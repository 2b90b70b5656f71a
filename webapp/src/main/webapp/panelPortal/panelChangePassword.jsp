<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New password by the mailed link (PanelPortalAction.viewChangePassword, forward
     "panelChangePassword"): posts action=changePassword, panelId, pid, pwChangeRequestKey, password
     and confirmedPassword to /panelPortal.do. --%>
<% String pageTitleKey = "changePassword.title"; %>
<html>
<%@ include file="/panelPortal/include/header.jspf" %>
<html:form action="/panelPortal">
<input type="hidden" name="action" value="changePassword">
<html:hidden property="panelId"/>
<html:hidden property="pid"/>
<html:hidden property="pwChangeRequestKey"/>
<p><bean:write name="panelPortalForm" property="login"/></p>
<table>
<tr><td><label for="password"><bean:message key="changePassword.newPassword"/></label></td>
    <td><html:password property="password" styleId="password" redisplay="false"/></td></tr>
<tr><td><label for="confirmedPassword"><bean:message key="changePassword.confirmNewPassword"/></label></td>
    <td><html:password property="confirmedPassword" styleId="confirmedPassword" redisplay="false"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit></td></tr>
</table>
</html:form>
</body>
</html>
