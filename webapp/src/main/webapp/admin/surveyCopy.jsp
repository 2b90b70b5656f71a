<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Copy a survey (FolderSurveyAction.viewCopySurvey, forward "surveyCopy"): posts action=copySurvey, surveyId, folderId and newSurveyName to /admin/folderSurvey.do. --%>
<% String pageTitleKey = "folder.copySurvey"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/folderSurvey">
<html:hidden property="action"/>
<html:hidden property="surveyId"/>
<html:hidden property="folderId"/>
<table>
<tr><td><bean:message key="global.name"/></td><td><bean:write name="folderSurveyForm" property="surveyName"/></td></tr>
<tr><td><label for="newSurveyName"><bean:message key="view.survey.newName"/></label></td>
    <td><html:text property="newSurveyName" styleId="newSurveyName" size="60"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/index.do"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
