<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Copy a report (ReportListAction.viewCopyReport, forward "reportCopy"): posts action=copyReport,
     reportId, surveyId and newReportName to /admin/reportList.do. --%>
<% String pageTitleKey = "report.copyReport"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportList">
<html:hidden property="action" value="copyReport"/>
<html:hidden property="reportId"/>
<html:hidden property="surveyId"/>
<table>
<tr><td><label for="newReportName"><bean:message key="global.name"/></label></td>
    <td><html:text property="newReportName" styleId="newReportName" size="60"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.copy"/></html:submit>
    <html:link page="/admin/reportList.do?action=viewReportList" paramId="surveyId" paramName="reportListForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
