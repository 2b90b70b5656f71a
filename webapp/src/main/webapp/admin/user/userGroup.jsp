<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A user group (UserGroupAction.viewUserGroup, forward "userGroup"): posts action=editUserGroup,
     userGroupId, name, description and delete_<userId> for each member to remove to /admin/userGroup.do;
     members are userGroupForm.users (column1 login, parameter1 user id). --%>
<% String pageTitleKey = "userGroup.editTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/userGroup">
<html:hidden property="action" value="editUserGroup"/>
<html:hidden property="userGroupId"/>
<table>
<tr><td><label for="name"><bean:message key="global.name"/></label></td><td><html:text property="name" styleId="name" size="60"/></td></tr>
<tr><td><label for="description"><bean:message key="global.description"/></label></td><td><html:textarea property="description" styleId="description" rows="4" cols="60"/></td></tr>
</table>
<h2><bean:message key="view.userGroup.members"/></h2>
<bean:define id="groupId" name="userGroupForm" property="userGroupId" type="java.lang.Long"/>
<bean:define id="groupName" name="userGroupForm" property="name" type="java.lang.String"/>
<p><html:link page="<%= \"/admin/userGroup.do?action=viewAddMembers&userGroupId=\" + groupId + \"&name=\" + java.net.URLEncoder.encode(groupName, \"UTF-8\") %>"><bean:message key="userGroup.addMembers"/></html:link></p>
<table class="members">
<logic:notEmpty name="userGroupForm" property="users">
<logic:iterate id="m" name="userGroupForm" property="users" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><% if (m.getParameter1() != null) { %><input type="checkbox" name="delete_<%= m.getParameter1() %>" value="true"><% } %></td>
    <td><bean:write name="m" property="column1"/></td></tr>
</logic:iterate>
</logic:notEmpty>
</table>
<p><html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/userGroup.do?action=viewUserGroupAdmin"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
