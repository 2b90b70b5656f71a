<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Folder content, the start page (FolderAction.viewFolderContent, forward "folderContent"):
     the folder's sub-folders, surveys and polls from folderForm (TableRowBean rows: column1 name,
     parameter1 id, rowSwitch access); the header shows the action's menus (new folder, edit, import,
     default folder, delete; new survey, poll and folder). --%>
<% String pageTitleKey = "folder.content.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>

<logic:notEmpty name="folderForm" property="description">
<p class="description"><bean:write name="folderForm" property="description" filter="false"/></p>
</logic:notEmpty>

<bean:define id="folderId" name="folderForm" property="folderId" type="java.lang.Long"/>

<h2><bean:message key="global.folders"/></h2>
<table class="folders">
<logic:iterate id="row" name="folderForm" property="subFolders" type="com.bridalix.survey.view.util.TableRowBean">
<tr>
<% if (row.getParameter1() == null) { %>
  <td><bean:write name="row" property="column1"/></td>
<% } else if (row.getRowSwitch()) { %>
  <td><html:link page="<%= \"/admin/index.do?action=viewFolderContent&folderId=\" + row.getParameter1() %>"><bean:write name="row" property="column1"/></html:link></td>
  <td><html:link page="<%= \"/admin/index.do?action=deleteFolder&folderId=\" + row.getParameter1() %>"><bean:write name="row" property="column2"/></html:link></td>
<% } else { %>
  <td><bean:write name="row" property="column1"/></td>
<% } %>
</tr>
</logic:iterate>
</table>

<h2><bean:message key="global.surveys"/></h2>
<table class="surveys">
<logic:iterate id="srow" name="folderForm" property="surveys" type="com.bridalix.survey.view.util.TableRowBean">
<tr>
<% if (!srow.getRowSwitch()) { %>
  <td><bean:write name="srow" property="column1"/></td>
<% } else { String sid = srow.getParameter1(); %>
  <td><html:link page="<%= \"/admin/surveyAdmin.do?action=viewSurveyAdmin&surveyId=\" + sid %>"><bean:write name="srow" property="column1"/></html:link></td>
  <td><html:link page="<%= \"/admin/folderSurvey.do?action=viewCopySurvey&folderId=\" + folderId + \"&surveyId=\" + sid %>"><bean:write name="srow" property="column2"/></html:link></td>
  <td><html:link page="<%= \"/admin/folderSurvey.do?action=viewExportSurvey&folderId=\" + folderId + \"&surveyId=\" + sid %>"><bean:write name="srow" property="column3"/></html:link></td>
  <td><html:link page="<%= \"/admin/folderSurvey.do?action=viewRenameSurvey&folderId=\" + folderId + \"&surveyId=\" + sid %>"><bean:write name="srow" property="column4"/></html:link></td>
  <td><html:link page="<%= \"/admin/folder.do?action=deleteSurvey&surveyId=\" + sid %>"><bean:write name="srow" property="column5"/></html:link></td>
<% } %>
</tr>
</logic:iterate>
</table>

<h2><bean:message key="global.polls"/></h2>
<table class="surveys">
<logic:iterate id="prow" name="folderForm" property="polls" type="com.bridalix.survey.view.util.TableRowBean">
<tr>
<% if (!prow.getRowSwitch()) { %>
  <td><bean:write name="prow" property="column1"/></td>
<% } else { String sid = prow.getParameter1(); %>
  <td><html:link page="<%= \"/admin/surveyAdmin.do?action=viewSurveyAdmin&surveyId=\" + sid %>"><bean:write name="prow" property="column1"/></html:link></td>
  <td><html:link page="<%= \"/admin/folderSurvey.do?action=viewCopySurvey&folderId=\" + folderId + \"&surveyId=\" + sid %>"><bean:write name="prow" property="column2"/></html:link></td>
  <td><html:link page="<%= \"/admin/folderSurvey.do?action=viewExportSurvey&folderId=\" + folderId + \"&surveyId=\" + sid %>"><bean:write name="prow" property="column3"/></html:link></td>
  <td><html:link page="<%= \"/admin/folderSurvey.do?action=viewRenameSurvey&folderId=\" + folderId + \"&surveyId=\" + sid %>"><bean:write name="prow" property="column4"/></html:link></td>
  <td><html:link page="<%= \"/admin/folder.do?action=deleteSurvey&surveyId=\" + sid %>"><bean:write name="prow" property="column5"/></html:link></td>
<% } %>
</tr>
</logic:iterate>
</table>
</body>
</html>
