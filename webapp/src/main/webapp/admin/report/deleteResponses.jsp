<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Delete a survey's responses (DeleteResponsesAction.viewDeleteResponses, forward
     "deleteResponses"): all of them or only the incomplete ones (deleteStatus deleteAll or
     deleteIncomplete); posts action=deleteResponses and surveyId to /admin/deleteResponses.do. --%>
<% String pageTitleKey = "reportData.DeleteResponses"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/deleteResponses">
<html:hidden property="action" value="deleteResponses"/>
<html:hidden property="surveyId"/>
<p><label><html:radio property="deleteStatus" value="deleteIncomplete"/><bean:write name="deleteResponsesForm" property="deleteIncompleteMessage" ignore="true"/></label></p>
<p><label><html:radio property="deleteStatus" value="deleteAll"/><bean:write name="deleteResponsesForm" property="deleteAllMessage" ignore="true"/></label></p>
<html:submit><bean:message key="button.delete"/></html:submit>
<html:link page="/admin/reportList.do?action=viewReportList" paramId="surveyId" paramName="deleteResponsesForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link>
</html:form>
</body>
</html>
