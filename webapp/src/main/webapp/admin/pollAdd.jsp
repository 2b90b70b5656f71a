<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New poll (FolderSurveyAction.viewAddSurvey, forward "pollAdd"): posts action=addSurvey, folderId, isPoll and surveyName to /admin/folderSurvey.do. --%>
<% String pageTitleKey = "survey.new.title.poll"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/folderSurvey">
<html:hidden property="action"/>
<html:hidden property="folderId"/>
<html:hidden property="isPoll"/>
<table>
<tr><td><label for="surveyName"><bean:message key="global.name"/></label></td>
    <td><html:text property="surveyName" styleId="surveyName" size="60"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/index.do"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
