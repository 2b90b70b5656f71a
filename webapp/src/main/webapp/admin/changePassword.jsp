<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Change the password from the mailed link (ChangePasswordAction.viewChangePassword, forward
     "changePassword"; the link carries userName and key): posts changePasswordAction=changePassword,
     userName, key, newPassword and confirmNewPassword to /admin/changePassword.do. --%>
<html>
<head>
<title><bean:message key="changePassword.title"/></title>
</head>
<body>
<h1><bean:message key="changePassword.title"/></h1>
<html:messages id="msg" message="true">
<p class="messages"><bean:write name="msg"/></p>
</html:messages>
<html:messages id="err">
<p class="errors"><bean:write name="err"/></p>
</html:messages>
<html:form action="/admin/changePassword" focus="newPassword">
<input type="hidden" name="changePasswordAction" value="changePassword">
<html:hidden property="userName"/>
<html:hidden property="key"/>
<p><bean:write name="changePasswordForm" property="userName" ignore="true"/></p>
<table>
<tr><td><label for="newPassword"><bean:message key="changePassword.newPassword"/></label></td>
    <td><html:password property="newPassword" styleId="newPassword" redisplay="false"/></td></tr>
<tr><td><label for="confirmNewPassword"><bean:message key="changePassword.confirmNewPassword"/></label></td>
    <td><html:password property="confirmNewPassword" styleId="confirmNewPassword" redisplay="false"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit></td></tr>
</table>
</html:form>
</body>
</html>
