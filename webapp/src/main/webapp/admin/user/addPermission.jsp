<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New permission, first step (PermissionAction.viewAddPermissions, forward "addPermission"): the
     users chosen (permissionForm.users, ListItems) go on as forUsers_<id>=<name>; the resource type
     is one of allResourceTypes. Posts action=viewContinueAddPermissions to /admin/permission.do. --%>
<% String pageTitleKey = "resourcePermission.newPermission"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/permission">
<html:hidden property="action" value="viewContinueAddPermissions"/>
<html:hidden property="isSingleUserAction"/>
<html:hidden property="userToShowId"/>
<html:hidden property="from"/>
<ul class="users">
<logic:iterate id="u" name="permissionForm" property="users" type="com.bridalix.survey.business.ListItem">
<li><bean:write name="u" property="listItemName"/><input type="hidden" name="forUsers_<%= u.getListItemId() %>" value="<bean:write name="u" property="listItemName"/>"></li>
</logic:iterate>
</ul>
<p><label for="resourceType"><bean:message key="resourcePermission.resourceType"/></label>
<html:select property="resourceType" styleId="resourceType"><html:optionsCollection property="allResourceTypes" label="label" value="value"/></html:select></p>
<p><html:submit><bean:message key="button.next"/></html:submit>
<html:link page="/admin/userAdmin.do?action=viewUserAdmin"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
