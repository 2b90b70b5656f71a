<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New report filter (ReportFilterAction.viewAddReportFilter and viewAddReusableFilter, forward "reportFilterAdd"), first step: the filter's name, its type (0 keeps the respondents that meet it, 1 leaves
     them out) and which kinds of conditions it has; the next step shows those. A reusable filter
     (reusableFilters, key "<report id>_<position>") fills the kinds in (action=viewAddReusableFilter). --%>
<% String pageTitleKey = "reportFilter.createTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportFilter">
<logic:empty name="reportFilterForm" property="reusableFilter"><html:hidden property="action" value="viewAddReportFilterContinue"/></logic:empty>
<logic:notEmpty name="reportFilterForm" property="reusableFilter"><html:hidden property="action" value="viewAddReusableFilterContinue"/><html:hidden property="reusableFilter"/></logic:notEmpty>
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
<logic:notEmpty name="reportFilterForm" property="reusableFilters">
<html:form action="/admin/reportFilter">
<html:hidden property="action" value="viewAddReusableFilter"/>
<html:hidden property="reportId"/>
<html:select property="reusableFilter"><html:optionsCollection property="reusableFilters" label="label" value="value"/></html:select>
<html:submit><bean:message key="reportFilter.reusable"/></html:submit>
</html:form>
</logic:notEmpty>
</body>
</html>
