<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A plugin's report (ReportPluginAction.viewReportPlugin, forward "reportPlugin"): the HTML the
     plugin returned (reportPluginForm.pluginHtml), as it is. --%>
<% String pageTitleKey = "report.main"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:write name="reportPluginForm" property="pluginHtml" filter="false" ignore="true"/>
<p><html:link page="/admin/reportList.do?action=viewReportList" paramId="surveyId" paramName="reportPluginForm" paramProperty="surveyId"><bean:message key="reportList.title"/></html:link></p>
</body>
</html>
