<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit a user (UserAction.viewEditUser, forward "user"): posts action=editUser, userId, from, userLogin, userName, email, password, confirmPassword, language, timezone, memo and canCreateLibrary to /admin/user.do. --%>
<% String pageTitleKey = "userForm.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<p><html:link page="/admin/user.do?action=viewMembership" paramId="userId" paramName="userForm" paramProperty="userId"><bean:message key="userForm.membership"/></html:link></p>
<html:form action="/admin/user">
<html:hidden property="action" value="editUser"/>
<html:hidden property="userId"/>
<html:hidden property="from"/>
<table>
<tr><td><label for="userLogin"><bean:message key="login.loginName"/></label></td>
    <td><html:text property="userLogin" styleId="userLogin" size="60"/></td></tr>
<tr><td><label for="userName"><bean:message key="global.name"/></label></td>
    <td><html:text property="userName" styleId="userName" size="60"/></td></tr>
<tr><td><label for="email"><bean:message key="global.email"/></label></td>
    <td><html:text property="email" styleId="email" size="60"/></td></tr>
<tr><td><label for="password"><bean:message key="login.password"/></label></td>
    <td><html:password property="password" styleId="password" redisplay="false"/></td></tr>
<tr><td><label for="confirmPassword"><bean:message key="view.user.confirmPassword"/></label></td>
    <td><html:password property="confirmPassword" styleId="confirmPassword" redisplay="false"/></td></tr>
<tr><td><label for="language"><bean:message key="view.user.language"/></label></td>
    <td><html:text property="language" styleId="language" size="60"/></td></tr>
<tr><td><label for="timezone"><bean:message key="view.user.timezone"/></label></td>
    <td><html:select property="timezone" styleId="timezone"><html:optionsCollection property="timezones" label="label" value="value"/></html:select></td></tr>
<tr><td><label for="memo"><bean:message key="view.user.memo"/></label></td>
    <td><html:textarea property="memo" styleId="memo" rows="4" cols="60"/></td></tr>
<tr><td><label for="canCreateLibrary"><bean:message key="view.user.canCreateLibrary"/></label></td>
    <td><html:checkbox property="canCreateLibrary" styleId="canCreateLibrary" value="true"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/userAdmin.do"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
