<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The poll's result chart (PollAction.viewQuickChartEdit, forward "quickChartEdit"): posts
     action=saveQuickChartEdit with reportHeading, chartType (one of chartTypes), chartWidth and
     chartHeight to /admin/poll.do. --%>
<% String pageTitleKey = "poll.quickChartEdit"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/poll">
<html:hidden property="action" value="saveQuickChartEdit"/>
<html:hidden property="surveyId"/>
<table>
<tr><td><label for="reportHeading"><bean:message key="surveyadmin.poll.heading"/></label></td>
    <td><html:text property="reportHeading" styleId="reportHeading" size="60"/></td></tr>
<tr><td><label for="chartType"><bean:message key="surveyadmin.poll.chartType"/></label></td>
    <td><html:select property="chartType" styleId="chartType"><logic:notEmpty name="pollForm" property="chartTypes"><html:optionsCollection property="chartTypes" value="value" label="label"/></logic:notEmpty></html:select></td></tr>
<tr><td><label for="chartWidth"><bean:message key="poll.chart.width"/></label></td>
    <td><html:text property="chartWidth" styleId="chartWidth" size="6"/></td></tr>
<tr><td><label for="chartHeight"><bean:message key="poll.chart.height"/></label></td>
    <td><html:text property="chartHeight" styleId="chartHeight" size="6"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/surveyLookFeel.do?action=viewPollLookFeel" paramId="surveyId" paramName="pollForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
