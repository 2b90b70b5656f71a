<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Forgotten password (PanelPortalAction.viewForgotPassword, forward "forgotPassword"): posts
     action=sendPasswordRequest, panelId and login to /panelPortal.do, which mails the change link. --%>
<% String pageTitleKey = "changePassword.request.title"; %>
<html>
<%@ include file="/panelPortal/include/header.jspf" %>
<html:form action="/panelPortal">
<input type="hidden" name="action" value="sendPasswordRequest">
<html:hidden property="panelId"/>
<table>
<tr><td><label for="login"><bean:message key="global.email"/></label></td>
    <td><html:text property="login" styleId="login"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="changePassword.request.submit"/></html:submit>
    <a href="<%= request.getContextPath() %>/panelPortal.do?panelId=<%= portalForm.getPanelId() %>"><bean:message key="button.cancel"/></a></td></tr>
</table>
</html:form>
</body>
</html>
