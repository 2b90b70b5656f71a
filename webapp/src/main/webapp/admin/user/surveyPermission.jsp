<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ page import="com.bridalix.survey.view.admin.user.PermissionForm, com.bridalix.survey.business.ListItem" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New permission on folders, surveys and polls or on reports (PermissionAction.viewContinueAddPermissions,
     forward "surveyPermission"). Resource type 3: the folders of the folder folderId (resIdFolder<id>;
     a folder's name opens it), its surveys (resIdSurvey<id>) and polls (resIdPoll<id>); type 4: the
     reports of survey surveyId (resId<id>). Posts action=addPermissions to /admin/permission.do. --%>
<% String pageTitleKey = "resourcePermission.newPermission"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<% PermissionForm pf = (PermissionForm) request.getAttribute("permissionForm");
   StringBuilder open = new StringBuilder("/admin/permission.do?action=viewContinueAddPermissions&resourceType=" + pf.getResourceType()
       + "&isSingleUserAction=" + pf.getIsSingleUserAction() + "&userToShowId=" + pf.getUserToShowId() + "&from=" + pf.getFrom());
   if (pf.getUsers() != null)
     for (Object o : pf.getUsers())
       open.append("&forUsers_").append(((ListItem) o).getListItemId()).append('=').append(java.net.URLEncoder.encode(((ListItem) o).getListItemName(), "UTF-8"));
   open.append(pf.getResourceType() == 4 ? "&surveyId=" : "&folderId=");
   java.util.List matrixRows;
   String[] matrixNames, matrixValues;
   String matrixPrefix, matrixLink; %>
<% if (pf.getSubCrumbs() != null && !pf.getSubCrumbs().isEmpty()) { %>
<p class="subCrumbs">
<% for (java.util.Iterator sc = pf.getSubCrumbs().iterator(); sc.hasNext(); ) { %><%= com.bridalix.survey.view.util.Util.htmlEncode(((com.bridalix.survey.view.util.MenuListItem) sc.next()).getLabel()) %> &gt; <% } %>
</p>
<% } %>
<html:form action="/admin/permission">
<html:hidden property="action" value="addPermissions"/>
<html:hidden property="resourceType"/>
<html:hidden property="folderId"/>
<html:hidden property="surveyId"/>
<%@ include file="/admin/user/permissionUsers.jspf" %>
<% if (pf.getResourceType() == 3) { %>
<h2><bean:message key="global.folders"/></h2>
<% matrixRows = pf.getResourceList(); matrixNames = pf.getAccessTypesNames(); matrixValues = pf.getAccessTypesValues();
   matrixPrefix = "resIdFolder"; matrixLink = open.toString(); %>
<%@ include file="/admin/user/permissionMatrix.jspf" %>
<h2><bean:message key="global.surveys"/></h2>
<% matrixRows = pf.getResourceList2(); matrixNames = pf.getAccessTypesNames2(); matrixValues = pf.getAccessTypesValues2();
   matrixPrefix = "resIdSurvey"; matrixLink = null; %>
<%@ include file="/admin/user/permissionMatrix.jspf" %>
<h2><bean:message key="global.polls"/></h2>
<% matrixRows = pf.getResourceList3(); matrixNames = pf.getAccessTypesNames3(); matrixValues = pf.getAccessTypesValues3(); %>
<% matrixPrefix = "resIdPoll"; %>
<%@ include file="/admin/user/permissionMatrix.jspf" %>
<% } else { %>
<h2><bean:message key="global.reports"/></h2>
<% matrixRows = pf.getResourceList(); matrixNames = pf.getAccessTypesNames(); matrixValues = pf.getAccessTypesValues();
   matrixPrefix = "resId"; matrixLink = null; %>
<%@ include file="/admin/user/permissionMatrix.jspf" %>
<% } %>
<%@ include file="/admin/user/permissionExplanations.jspf" %>
<p><html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/userAdmin.do?action=viewUserAdmin"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
