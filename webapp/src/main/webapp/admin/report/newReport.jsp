<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New report (ReportAction.viewCreateReport, forward "newReport"): posts action=createReport,
     surveyId, reportName and description to /admin/report.do; the report takes the survey's
     language. --%>
<% String pageTitleKey = "report.newTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/report">
<html:hidden property="action" value="createReport"/>
<html:hidden property="surveyId"/>
<table>
<tr><td><label for="reportName"><bean:message key="global.name"/></label></td>
    <td><html:text property="reportName" styleId="reportName" size="60"/></td></tr>
<tr><td><label for="description"><bean:message key="global.description"/></label></td>
    <td><html:textarea property="description" styleId="description" rows="4" cols="60"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/reportList.do?action=viewReportList" paramId="surveyId" paramName="reportForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
