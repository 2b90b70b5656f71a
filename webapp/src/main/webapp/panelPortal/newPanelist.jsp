<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Sign-up of a new panelist (PanelPortalAction.viewNewPanelist, forward "newPanelist"): posts
     action=newPanelist, panelId, name, email, password and confirmedPassword to /panelPortal.do,
     which mails the confirmation link. --%>
<% String pageTitleKey = "panelPortal.newPanelist"; %>
<html>
<%@ include file="/panelPortal/include/header.jspf" %>
<html:form action="/panelPortal">
<input type="hidden" name="action" value="newPanelist">
<html:hidden property="panelId"/>
<table>
<tr><td><label for="name"><bean:message key="global.name"/></label></td>
    <td><html:text property="name" styleId="name"/></td></tr>
<tr><td><label for="email"><bean:message key="global.email"/></label></td>
    <td><html:text property="email" styleId="email"/></td></tr>
<tr><td><label for="password"><bean:message key="login.password"/></label></td>
    <td><html:password property="password" styleId="password" redisplay="false"/></td></tr>
<tr><td><label for="confirmedPassword"><bean:message key="panel.confirmPassword"/></label></td>
    <td><html:password property="confirmedPassword" styleId="confirmedPassword" redisplay="false"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <a href="<%= request.getContextPath() %>/panelPortal.do?panelId=<%= portalForm.getPanelId() %>"><bean:message key="button.cancel"/></a></td></tr>
</table>
</html:form>
</body>
</html>
