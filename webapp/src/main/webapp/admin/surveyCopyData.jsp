<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Copy response data between two surveys (FolderSurveyAction.viewCopyData, forward
     "surveyCopyData"): posts to /admin/surveyFolderAjax.do (SurveyFolderActionAjax.copyData, a JSON
     answer) action=copyData, surveyId (the source), surveyId2 (the target), isDirectionToTarget and
     the question numbers to match as JSON arrays sourceQuestions and targetQuestions. --%>
<% String pageTitleKey = "folder.copyData"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="surveyId" name="folderSurveyForm" property="surveyId" type="java.lang.Long"/>
<form method="post" action="<html:rewrite page="/admin/surveyFolderAjax.do"/>">
<input type="hidden" name="action" value="copyData"/>
<input type="hidden" name="surveyId" value="<%= surveyId %>"/>
<table>
<tr><td><bean:message key="global.name"/></td><td><bean:write name="folderSurveyForm" property="surveyName" ignore="true"/></td></tr>
<tr><td><label for="surveyId2"><bean:message key="surveyadmin.copyData.target"/></label></td>
    <td><input type="text" name="surveyId2" id="surveyId2" size="10"/></td></tr>
<tr><td><label for="sourceQuestions"><bean:message key="surveyadmin.copyData.sourceQuestions"/></label></td>
    <td><input type="text" name="sourceQuestions" id="sourceQuestions" size="40" value="[]"/></td></tr>
<tr><td><label for="targetQuestions"><bean:message key="surveyadmin.copyData.targetQuestions"/></label></td>
    <td><input type="text" name="targetQuestions" id="targetQuestions" size="40" value="[]"/></td></tr>
<tr><td><label for="isDirectionToTarget"><bean:message key="surveyadmin.copyData.toTarget"/></label></td>
    <td><input type="checkbox" name="isDirectionToTarget" id="isDirectionToTarget" value="true" checked="checked"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.copy"/></html:submit>
    <html:link page="/admin/index.do"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</form>
</body>
</html>
