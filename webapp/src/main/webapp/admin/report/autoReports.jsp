<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Reports made per question from a base report (ReportListAction.viewAutoCreateReports, forward
     "autoReports"): the base report (reportBeans), a name prefix and the questions (selectQuestions
     rows: column1 text, parameter2 " checked " or "", parameter4 question number; rowSwitch marks a
     question type no report is made for). Posts action=autoCreateReports, surveyId, baseReportId,
     autoReportPrefix and selectedQuestionNos. --%>
<% String pageTitleKey = "report.autoReports.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportList">
<html:hidden property="action" value="autoCreateReports"/>
<html:hidden property="surveyId"/>
<table>
<tr><td><label for="baseReportId"><bean:message key="report.main"/></label></td>
    <td><html:select property="baseReportId" styleId="baseReportId">
    <logic:present name="reportListForm" property="reportBeans"><html:optionsCollection property="reportBeans" label="label" value="value"/></logic:present>
    </html:select></td></tr>
<tr><td><label for="autoReportPrefix"><bean:message key="report.autoReports.prefix"/></label></td>
    <td><html:text property="autoReportPrefix" styleId="autoReportPrefix" size="40"/></td></tr>
</table>
<table class="questions">
<logic:present name="reportListForm" property="selectQuestions">
<logic:iterate id="q" name="reportListForm" property="selectQuestions" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><% if (!q.getRowSwitch()) { %><input type="checkbox" name="selectedQuestionNos" value="<%= q.getParameter4() %>"<%= q.getParameter2() %>><% } %></td>
    <td><%= q.getColumn1() %></td></tr>
</logic:iterate>
</logic:present>
</table>
<html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/reportList.do?action=viewReportList" paramId="surveyId" paramName="reportListForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link>
</html:form>
</body>
</html>
