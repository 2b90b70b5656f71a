<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New user group (UserGroupAction.viewAddUserGroup, forward "userGroupAdd"): posts
     action=addUserGroup, name and description to /admin/userGroup.do. --%>
<% String pageTitleKey = "userGroup.newTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/userGroup">
<html:hidden property="action" value="addUserGroup"/>
<html:hidden property="userGroupId"/>
<table>
<tr><td><label for="name"><bean:message key="global.name"/></label></td><td><html:text property="name" styleId="name" size="60"/></td></tr>
<tr><td><label for="description"><bean:message key="global.description"/></label></td><td><html:textarea property="description" styleId="description" rows="4" cols="60"/></td></tr>
</table>
<p><html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/userGroup.do?action=viewUserGroupAdmin"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
