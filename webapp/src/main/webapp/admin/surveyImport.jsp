<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Import a survey (FolderSurveyAction.viewImportSurvey, forward "surveyImport"): posts action=importSurvey, folderId, importType (0 file, else URL), importFile or importURL, importNewSurveyNameSelected and newSurveyName to /admin/folderSurvey.do. --%>
<% String pageTitleKey = "view.folder.importSurvey"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/folderSurvey" enctype="multipart/form-data">
<html:hidden property="action"/>
<html:hidden property="folderId"/>
<table>
<tr><td><bean:message key="global.folder"/></td><td><bean:write name="folderSurveyForm" property="folderTitle"/></td></tr>
<tr><td><label for="importType"><bean:message key="view.survey.importType"/></label></td>
    <td><label><html:radio property="importType" value="0"/> <bean:message key="view.survey.importFile"/></label> <label><html:radio property="importType" value="1"/> <bean:message key="view.survey.importURL"/></label></td></tr>
<tr><td><label for="importFile"><bean:message key="view.survey.importFile"/></label></td>
    <td><html:file property="importFile" styleId="importFile"/></td></tr>
<tr><td><label for="importURL"><bean:message key="view.survey.importURL"/></label></td>
    <td><html:text property="importURL" styleId="importURL" size="60"/></td></tr>
<tr><td><label for="importNewSurveyNameSelected"><bean:message key="view.survey.importNewName"/></label></td>
    <td><html:checkbox property="importNewSurveyNameSelected" styleId="importNewSurveyNameSelected" value="true"/></td></tr>
<tr><td><label for="newSurveyName"><bean:message key="view.survey.newName"/></label></td>
    <td><html:text property="newSurveyName" styleId="newSurveyName" size="60"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/index.do"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
