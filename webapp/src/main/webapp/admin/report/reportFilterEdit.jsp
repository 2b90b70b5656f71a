<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit a report filter (ReportFilterAction.viewEditReportFilter, forward "reportFilterEdit"), first step: the filter's name, its type (0 keeps the respondents that meet it, 1 leaves
     them out) and which kinds of conditions it has; the next step shows those.  --%>
<% String pageTitleKey = "reportFilter.editTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportFilter">
<html:hidden property="action" value="viewEditReportFilterContinue"/>
<html:hidden property="reportId"/>
<html:hidden property="filterPos"/>
<table>
<tr><td><label for="filterName"><bean:message key="global.name"/></label></td>
    <td><html:text property="filterName" styleId="filterName" size="60"/></td></tr>
<tr><td><bean:message key="reportFilter.type"/></td>
    <td><label><html:radio property="filterType" value="0"/><bean:message key="reportFilter.type.include"/></label>
        <label><html:radio property="filterType" value="1"/><bean:message key="reportFilter.type.exclude"/></label></td></tr>
<tr><td><html:checkbox property="questionResponses" styleId="questionResponses"/></td><td><label for="questionResponses"><bean:message key="reportFilter.questionResponses"/></label></td></tr>
<tr><td><html:checkbox property="dateRange" styleId="dateRange"/></td><td><label for="dateRange"><bean:message key="reportFilter.dateRange"/></label></td></tr>
<tr><td><html:checkbox property="lastNDays" styleId="lastNDays"/></td><td><label for="lastNDays"><bean:message key="reportFilter.lastNDays"/></label></td></tr>
<tr><td><html:checkbox property="responseLanguage" styleId="responseLanguage"/></td><td><label for="responseLanguage"><bean:message key="reportFilter.responseLanguage"/></label></td></tr>
</table>
<html:submit><bean:message key="button.next"/></html:submit>
<html:link page="/admin/reportFilter.do?action=viewReportFilterList" paramId="reportId" paramName="reportFilterForm" paramProperty="reportId"><bean:message key="button.cancel"/></html:link>
</html:form>

</body>
</html>
