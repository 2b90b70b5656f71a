<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Reports of a survey (ReportListAction.viewReportList, forward "reportList"): reportListForm's
     reportTable (TableRowBean rows: column1 name, parameter1 report id, parameter2 survey id; a plugin
     report has rowSwitch2 and its plugin class in parameter1). Links to the report, copy, rename and
     delete (deleteReport reads reportId and surveyId), new report, auto reports and the responses. --%>
<% String pageTitleKey = "reportList.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="surveyId" name="reportListForm" property="surveyId" type="java.lang.Long"/>
<% String s = "surveyId=" + surveyId; %>
<table class="reports">
<tr><th><bean:message key="global.name"/></th><th></th><th></th><th></th></tr>
<logic:iterate id="r" name="reportListForm" property="reportTable" type="com.bridalix.survey.view.util.TableRowBean">
<tr>
<% if (r.getRowSwitch2()) { %>
  <td colspan="4"><html:link page="<%= \"/admin/reportPlugin.do?action=viewReportPlugin&\" + s + \"&plugin=\" + r.getParameter1() %>"><bean:write name="r" property="column1"/></html:link></td>
<% } else { String rid = "reportId=" + r.getParameter1(); %>
  <td><html:link page="<%= \"/admin/report.do?action=viewReport&\" + rid %>"><bean:write name="r" property="column1"/></html:link></td>
  <td><html:link page="<%= \"/admin/reportList.do?action=viewCopyReport&\" + rid %>"><bean:write name="r" property="column2"/></html:link></td>
  <td><html:link page="<%= \"/admin/reportList.do?action=viewRenameReport&\" + rid %>"><bean:write name="r" property="column3"/></html:link></td>
  <td><html:link page="<%= \"/admin/reportList.do?action=deleteReport&\" + rid + \"&\" + s %>"><bean:write name="r" property="column4"/></html:link></td>
<% } %>
</tr>
</logic:iterate>
</table>
<p>
<html:link page="<%= \"/admin/report.do?action=viewCreateReport&\" + s %>"><bean:message key="report.newReport"/></html:link> |
<html:link page="<%= \"/admin/reportList.do?action=viewAutoCreateReports&\" + s %>"><bean:message key="report.autoReports.title"/></html:link> |
<html:link page="<%= \"/admin/responses.do?action=viewManageResponses&\" + s %>"><bean:message key="survey.responses"/></html:link> |
<html:link page="<%= \"/admin/deleteResponses.do?action=viewDeleteResponses&\" + s %>"><bean:message key="reportData.DeleteResponses"/></html:link> |
<html:link page="<%= \"/admin/dataVariables.do?action=viewEditDataVariables&\" + s %>"><bean:message key="dataVariables.DataVariables"/></html:link>
</p>
</body>
</html>
