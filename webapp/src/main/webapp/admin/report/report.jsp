<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A report (ReportAction.viewReport, forward "report"): what reportForm holds about it, its files
     (reportFileTable rows: column1 file kind, parameter2 file type for rpt.do's rft, parameter4 the
     public address of HTML and PDF) and links to the report's settings screens, all with reportId. --%>
<% String pageTitleKey = "report.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="reportId" name="reportForm" property="reportId" type="java.lang.Long"/>
<bean:define id="surveyId" name="reportForm" property="surveyId" type="java.lang.Long"/>
<% String r = "reportId=" + reportId; %>
<table class="reportInfo">
<tr><td><bean:message key="global.name"/></td><td><bean:write name="reportForm" property="reportName"/></td></tr>
<tr><td><bean:message key="global.description"/></td><td><bean:write name="reportForm" property="description" ignore="true"/></td></tr>
<tr><td><bean:message key="report.template.default.name"/></td><td><bean:write name="reportForm" property="templateName" ignore="true"/></td></tr>
<tr><td><bean:message key="report.language"/></td><td><bean:write name="reportForm" property="reportLanguage" ignore="true"/></td></tr>
<tr><td><bean:message key="report.createdDate"/></td><td><bean:write name="reportForm" property="createdDate"/></td></tr>
<tr><td><bean:message key="report.createdBy"/></td><td><bean:write name="reportForm" property="createdBy"/></td></tr>
</table>

<h2><bean:message key="report.files"/></h2>
<table class="reportFiles">
<logic:iterate id="f" name="reportForm" property="reportFileTable" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><html:link page="<%= \"/rpt.do?a=rpt&\" + \"rid=\" + reportId + \"&rft=\" + f.getParameter2() %>"><bean:write name="f" property="column1"/></html:link></td>
    <td><bean:write name="f" property="parameter4"/></td></tr>
</logic:iterate>
</table>

<h2><bean:message key="report.settings"/></h2>
<ul class="screens">
<li><html:link page="<%= \"/admin/reportStructure.do?action=viewEditStructure&\" + r %>"><bean:message key="report.structure.title"/></html:link></li>
<li><html:link page="<%= \"/admin/reportFilter.do?action=viewReportFilterList&\" + r %>"><bean:message key="reportFilter.title"/></html:link></li>
<li><html:link page="<%= \"/admin/reportOptions.do?action=viewEditOptions&\" + r %>"><bean:message key="report.options.title"/></html:link></li>
<li><html:link page="<%= \"/admin/reportLookAndFeel.do?action=viewEditLookAndFeel&\" + r %>"><bean:message key="report.lookAndFeel.title"/></html:link></li>
<li><html:link page="<%= \"/admin/reportTexts.do?action=viewEditGeneralReportTexts&\" + r %>"><bean:message key="report.text.generalTexts"/></html:link></li>
<li><html:link page="<%= \"/admin/reportTexts.do?action=viewEditGeneralReportLabels&\" + r %>"><bean:message key="report.text.generalLabels"/></html:link></li>
<li><html:link page="<%= \"/admin/reportTexts.do?action=viewEditStatisticLabels&\" + r %>"><bean:message key="report.text.statisticLabels"/></html:link></li>
<li><html:link page="<%= \"/admin/reportTexts.do?action=viewEditResponseValueLabels&\" + r %>"><bean:message key="report.text.responseValueCustomizedLabels"/></html:link></li>
<li><html:link page="<%= \"/admin/reportList.do?action=viewReportList&surveyId=\" + surveyId %>"><bean:message key="reportList.title"/></html:link></li>
</ul>
</body>
</html>
