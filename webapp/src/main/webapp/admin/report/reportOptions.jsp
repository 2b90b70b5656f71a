<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Report options (ReportOptionsAction.viewEditOptions, forward "reportOptions"): description,
     whether incomplete responses count, the table of contents, public or private (securityStatus),
     the cache and its recalculating period, drilldowns (with the note when the licence has none).
     Posts action=saveOptions and reportId to /admin/reportOptions.do. --%>
<% String pageTitleKey = "report.options.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportOptions">
<html:hidden property="action" value="saveOptions"/>
<html:hidden property="reportId"/>
<table>
<tr><td><label for="description"><bean:message key="global.description"/></label></td>
    <td><html:textarea property="description" styleId="description" rows="3" cols="60"/></td></tr>
<tr><td><label for="includeIncomplete"><bean:message key="report.includeIncomplete"/></label></td>
    <td><html:checkbox property="includeIncomplete" styleId="includeIncomplete"/></td></tr>
<tr><td><label for="showTOC"><bean:message key="report.text.tableOfContents"/></label></td>
    <td><html:checkbox property="showTOC" styleId="showTOC"/></td></tr>
<tr><td><bean:message key="report.security"/></td>
    <td><label><html:radio property="securityStatus" value="public"/><bean:message key="report.public"/></label>
        <label><html:radio property="securityStatus" value="private"/><bean:message key="global.private"/></label></td></tr>
<tr><td><label for="cacheOn"><bean:message key="report.cacheOn"/></label></td>
    <td><html:checkbox property="cacheOn" styleId="cacheOn"/>
        <label for="recalculatingPeriode"><bean:message key="report.recalculatingPeriode"/></label>
        <html:text property="recalculatingPeriode" styleId="recalculatingPeriode" size="4"/></td></tr>
<tr><td><label for="enableDrilldowns"><bean:message key="report.drilldown"/></label></td>
    <td><html:checkbox property="enableDrilldowns" styleId="enableDrilldowns"/>
        <bean:write name="reportOptionsForm" property="drilldownDisabledText" ignore="true"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/report.do?action=viewReport" paramId="reportId" paramName="reportOptionsForm" paramProperty="reportId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
