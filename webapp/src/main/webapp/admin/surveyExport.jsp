<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Export a survey (FolderSurveyAction.viewExportSurvey, forward "surveyExport"): posts action=exportSurvey, surveyId, folderId, isPoll, surveyName, exportIncludeReports, exportIncludeResponseData, email and encoding to /admin/folderSurvey.do. --%>
<% String pageTitleKey = "folder.exportSurvey"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/folderSurvey">
<html:hidden property="action" value="exportSurvey"/>
<html:hidden property="surveyId"/>
<html:hidden property="folderId"/>
<html:hidden property="isPoll"/>
<html:hidden property="surveyName"/>
<table>
<tr><td><bean:message key="global.name"/></td><td><bean:write name="folderSurveyForm" property="surveyName"/></td></tr>
<tr><td><label for="exportIncludeReports"><bean:message key="view.survey.exportIncludeReports"/></label></td>
    <td><html:checkbox property="exportIncludeReports" styleId="exportIncludeReports" value="true"/></td></tr>
<tr><td><label for="exportIncludeResponseData"><bean:message key="view.survey.exportIncludeResponseData"/></label></td>
    <td><html:checkbox property="exportIncludeResponseData" styleId="exportIncludeResponseData" value="true"/></td></tr>
<tr><td><label for="email"><bean:message key="global.email"/></label></td>
    <td><html:text property="email" styleId="email" size="60"/></td></tr>
<tr><td><label for="encoding"><bean:message key="view.survey.encoding"/></label></td>
    <td><html:text property="encoding" styleId="encoding" size="60"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/index.do"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
