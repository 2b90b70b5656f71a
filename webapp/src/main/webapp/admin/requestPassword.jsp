<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Request a password change (ChangePasswordAction.viewRequestPassword, forward "requestPassword"):
     posts changePasswordAction=requestPassword, the saved token and loginName to
     /admin/changePassword.do; a link to change the password is mailed to the user's address. --%>
<html>
<head>
<title><bean:message key="changePassword.request.title"/></title>
</head>
<body>
<h1><bean:message key="changePassword.request.title"/></h1>
<html:messages id="msg" message="true">
<p class="messages"><bean:write name="msg"/></p>
</html:messages>
<html:messages id="err">
<p class="errors"><bean:write name="err"/></p>
</html:messages>
<html:form action="/admin/changePassword" focus="loginName">
<input type="hidden" name="changePasswordAction" value="requestPassword">
<p><label for="loginName"><bean:message key="login.loginName"/></label>
<html:text property="loginName" styleId="loginName"/></p>
<p><html:submit><bean:message key="changePassword.request.submit"/></html:submit>
<html:link page="/admin/login.do"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
