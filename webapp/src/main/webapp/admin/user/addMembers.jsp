<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Add members to a user group (UserGroupAction.viewAddMembers, forward "addMembers"): lists
     userGroupForm.possibleMembers (column1 login, parameter1 user id) and posts action=addMembers,
     userGroupId and add_<userId> for each user ticked to /admin/userGroup.do. --%>
<% String pageTitleKey = "userGroup.addMembers"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<p><bean:write name="userGroupForm" property="name"/></p>
<html:form action="/admin/userGroup">
<html:hidden property="action" value="addMembers"/>
<html:hidden property="userGroupId"/>
<table class="possibleMembers">
<logic:iterate id="m" name="userGroupForm" property="possibleMembers" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><% if (m.getParameter1() != null) { %><input type="checkbox" name="add_<%= m.getParameter1() %>" value="true"><% } %></td>
    <td><bean:write name="m" property="column1"/></td></tr>
</logic:iterate>
</table>
<p><html:submit><bean:message key="userGroup.addMembers"/></html:submit>
<html:link page="/admin/userGroup.do?action=viewUserGroupAdmin"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
