<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Panel portal login (PanelPortalAction.viewLogin, forward "panelPortalLogin"): posts
     action=loginPanelist, panelId, login and password to /panelPortal.do; links to the sign-up
     (unless hideNewPanelistLink) and to the forgotten password page. --%>
<% String pageTitleKey = "login.title"; %>
<html>
<%@ include file="/panelPortal/include/header.jspf" %>
<html:form action="/panelPortal">
<input type="hidden" name="action" value="loginPanelist">
<html:hidden property="panelId"/>
<table>
<tr><td><label for="login"><bean:message key="global.email"/></label></td>
    <td><html:text property="login" styleId="login"/></td></tr>
<tr><td><label for="password"><bean:message key="login.password"/></label></td>
    <td><html:password property="password" styleId="password" redisplay="false"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="login.submit"/></html:submit></td></tr>
</table>
</html:form>
<logic:notEqual name="panelPortalForm" property="hideNewPanelistLink" value="true">
<p><a href="<%= request.getContextPath() %>/panelPortal.do?action=viewNewPanelist&amp;panelId=<%= portalForm.getPanelId() %>"><bean:message key="panelPortal.newPanelist"/></a></p>
</logic:notEqual>
<p><a href="<%= request.getContextPath() %>/panelPortal.do?action=viewForgotPassword&amp;panelId=<%= portalForm.getPanelId() %>"><bean:message key="login.forgotPassword"/></a></p>
</body>
</html>
