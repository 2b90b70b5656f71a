<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- User groups (UserGroupAction.viewUserGroupAdmin, forward "userGroupAdmin"): the groups of
     userGroupForm.userGroups (column1 name, parameter1 id), with links to edit and delete them. --%>
<% String pageTitleKey = "userAdmin.userGroups"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<p><html:link page="/admin/userGroup.do?action=viewAddUserGroup"><bean:message key="userGroup.newTitle"/></html:link></p>
<table class="userGroups">
<logic:iterate id="g" name="userGroupForm" property="userGroups" type="com.bridalix.survey.view.util.TableRowBean">
<tr>
<% if (g.getParameter1() != null) { %>
  <td><html:link page="<%= \"/admin/userGroup.do?action=viewUserGroup&userGroupId=\" + g.getParameter1() %>"><bean:write name="g" property="column1"/></html:link></td>
  <td><html:link page="<%= \"/admin/userGroup.do?action=deleteUserGroup&userGroupId=\" + g.getParameter1() %>"><bean:message key="button.delete"/></html:link></td>
<% } else { %>
  <td><bean:write name="g" property="column1"/></td>
<% } %>
</tr>
</logic:iterate>
</table>
</body>
</html>
