<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ page import="com.bridalix.survey.view.admin.user.PermissionForm" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New permission, resources of one type (PermissionAction.viewContinueAddPermissions, forward
     "continueAddPermission"): the permission matrix of permissionForm.resourceList; posts
     action=addPermissions, resourceType, the users and resId<id>=<permission> to /admin/permission.do. --%>
<% String pageTitleKey = "resourcePermission.newPermission"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<% PermissionForm pf = (PermissionForm) request.getAttribute("permissionForm");
   java.util.List matrixRows = pf.getResourceList();
   String[] matrixNames = pf.getAccessTypesNames(), matrixValues = pf.getAccessTypesValues();
   String matrixPrefix = "resId", matrixLink = null; %>
<html:form action="/admin/permission">
<html:hidden property="action" value="addPermissions"/>
<html:hidden property="resourceType"/>
<%@ include file="/admin/user/permissionUsers.jspf" %>
<%@ include file="/admin/user/permissionMatrix.jspf" %>
<%@ include file="/admin/user/permissionExplanations.jspf" %>
<p><html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/userAdmin.do?action=viewUserAdmin"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
