<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ page import="com.bridalix.survey.view.admin.user.PermissionForm" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit a user's permission on one resource (PermissionAction.viewEditPermission, forward
     "permission"): the one-row matrix of permissionForm.resourceList; posts action=editPermission,
     userId, resourceId, resourceType and resId<resourceId>=<permission> to /admin/permission.do. --%>
<% String pageTitleKey = "resourcePermission.editPermission"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<% PermissionForm pf = (PermissionForm) request.getAttribute("permissionForm");
   java.util.List matrixRows = pf.getResourceList();
   String[] matrixNames = pf.getAccessTypesNames(), matrixValues = pf.getAccessTypesValues();
   String matrixPrefix = "resId", matrixLink = null; %>
<p><bean:write name="permissionForm" property="userToShowName"/></p>
<html:form action="/admin/permission">
<html:hidden property="action" value="editPermission"/>
<input type="hidden" name="userId" value="<%= pf.getUserToShowId() %>">
<html:hidden property="isSingleUserAction"/>
<html:hidden property="userToShowId"/>
<html:hidden property="resourceId"/>
<html:hidden property="resourceType"/>
<html:hidden property="from"/>
<%@ include file="/admin/user/permissionMatrix.jspf" %>
<%@ include file="/admin/user/permissionExplanations.jspf" %>
<p><html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/userAdmin.do?action=viewUserAdmin"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
