<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Report portal site /rptp.do (ReportPortalSiteAction.checkLogin, forward "portalLogin"): a
     portal behind a password (or a login plugin: requireLoginUsername) posts p, loginPassword and
     loginUsername back to the portal's URL (reportPortalSiteForm.loginUrl). --%>
<html>
<head><title><bean:message key="reportportal.portal"/></title></head>
<body>
<h1><bean:message key="reportportal.portal"/></h1>
<logic:equal name="reportPortalSiteForm" property="loginFailed" value="true">
<p class="errors"><bean:message key="login.error.loginFailed"/></p>
</logic:equal>
<form method="post" action="<bean:write name="reportPortalSiteForm" property="loginUrl"/>">
<html:hidden name="reportPortalSiteForm" property="p"/>
<table>
<logic:equal name="reportPortalSiteForm" property="requireLoginUsername" value="true">
<tr><td><label for="loginUsername"><bean:message key="login.loginName"/></label></td>
    <td><html:text name="reportPortalSiteForm" property="loginUsername" styleId="loginUsername"/></td></tr>
</logic:equal>
<tr><td><label for="loginPassword"><bean:message key="login.password"/></label></td>
    <td><html:password name="reportPortalSiteForm" property="loginPassword" styleId="loginPassword" redisplay="false"/></td></tr>
<tr><td></td><td><input type="submit" value="<bean:message key="login.submit"/>"></td></tr>
</table>
</form>
</body>
</html>
