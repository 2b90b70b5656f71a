<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- User list (UserAdminAction.viewUserAdmin, forward "userAdmin"): the users of userAdminForm
     (TableRowBean rows: column1 login, column2 name, parameter1 user id, parameter2 online).
     Searches with searchString/showOnline/from; deletes the users checked as delete_<id>
     (action=deleteUsers); the users ticked as newPermission_<id>=<login> go to the new permission
     screen (action=viewAddPermissions, a second form). The header shows the action's menu. --%>
<% String pageTitleKey = "userAdmin.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>

<html:form action="/admin/userAdmin">
<html:hidden property="action" value="viewUserAdmin"/>
<html:text property="searchString"/> <html:submit><bean:message key="view.search"/></html:submit>
</html:form>

<html:form action="/admin/userAdmin">
<html:hidden property="action" value="deleteUsers"/>
<html:hidden property="from"/>
<html:hidden property="range"/>
<html:hidden property="total"/>
<html:hidden property="showOnline"/>
<table class="users">
<tr><th></th><th><bean:message key="login.loginName"/></th><th><bean:message key="global.name"/></th><th><bean:message key="resourcePermission.newPermission"/></th></tr>
<logic:iterate id="u" name="userAdminForm" property="users" type="com.bridalix.survey.view.util.TableRowBean">
<tr>
<% if (u.getParameter1() != null) { %>
  <td><input type="checkbox" name="delete_<%= u.getParameter1() %>" value="true"></td>
  <td><html:link page="<%= \"/admin/user.do?action=viewEditUser&userId=\" + u.getParameter1() %>"><bean:write name="u" property="column1"/></html:link></td>
  <td><bean:write name="u" property="column2"/></td>
  <td><input type="checkbox" form="newPermissionForm" name="newPermission_<%= u.getParameter1() %>" value="<bean:write name="u" property="column1"/>"></td>
<% } else { %>
  <td></td><td colspan="2"><bean:write name="u" property="column1"/></td>
<% } %>
</tr>
</logic:iterate>
</table>
<html:submit><bean:message key="button.delete"/></html:submit>
</html:form>

<html:form action="/admin/userAdmin" styleId="newPermissionForm">
<html:hidden property="action" value="viewAddPermissions"/>
<html:hidden property="from"/>
<html:submit><bean:message key="resourcePermission.newPermission"/></html:submit>
</html:form>

<%-- Page links: the pagination menu's items carry the page number as resourceId (goToPage(n)). --%>
<p class="pages">
<bean:define id="pages" name="userAdminForm" property="pages" type="com.bridalix.survey.view.util.MenuList"/>
<bean:define id="range" name="userAdminForm" property="range" type="java.lang.Integer"/>
<% for (java.util.Iterator it = pages.iterator(); it.hasNext(); ) {
     com.bridalix.survey.view.util.MenuListItem pg = (com.bridalix.survey.view.util.MenuListItem) it.next(); %>
<html:link page="<%= \"/admin/userAdmin.do?action=viewUserAdmin&from=\" + ((pg.getResourceId() - 1) * range.intValue()) %>"><%= pg.getLabel() %></html:link>
<% } %>
</p>
</body>
</html>
