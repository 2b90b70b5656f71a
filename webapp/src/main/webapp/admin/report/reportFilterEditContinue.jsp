<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit a report filter (ReportFilterAction, forward "reportFilterEditContinue"), second step: the
     conditions of the kinds chosen on the first step: the number of days (noOfDays), the date range
     (startDate, stopDate in datePattern), the response languages (selectedLanguages of
     surveyLanguages) and the answers (questionConditionHTML, fields q<n>, q<n>_type, q<n>_min,
     q<n>_max as ReportFilterRenderer names them). Posts action=saveReportFilter with the first
     step's fields. --%>
<% String pageTitleKey = "reportFilter.editTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportFilter">
<html:hidden property="action" value="saveReportFilter"/>
<html:hidden property="reportId"/>
<html:hidden property="filterPos"/>
<html:hidden property="filterName"/>
<html:hidden property="filterType"/>
<logic:equal name="reportFilterForm" property="lastNDays" value="true"><input type="hidden" name="lastNDays" value="true">
<p><label for="noOfDays"><bean:message key="reportFilter.lastNDays"/></label> <html:text property="noOfDays" styleId="noOfDays" size="4"/></p>
</logic:equal>
<logic:equal name="reportFilterForm" property="dateRange" value="true"><input type="hidden" name="dateRange" value="true">
<p><label for="startDate"><bean:message key="report.text.startDate"/></label> <html:text property="startDate" styleId="startDate" size="12"/>
<label for="stopDate"><bean:message key="report.text.stopDate"/></label> <html:text property="stopDate" styleId="stopDate" size="12"/>
(<bean:write name="reportFilterForm" property="datePattern" ignore="true"/>)</p>
</logic:equal>
<logic:equal name="reportFilterForm" property="responseLanguage" value="true"><input type="hidden" name="responseLanguage" value="true">
<p><bean:message key="reportFilter.responseLanguage"/>:
<logic:iterate id="lang" name="reportFilterForm" property="surveyLanguages" type="com.bridalix.survey.view.util.OptionBean">
<label><html:multibox property="selectedLanguages" value="<%= lang.getValue() %>"/><bean:write name="lang" property="label"/></label>
</logic:iterate></p>
</logic:equal>
<logic:equal name="reportFilterForm" property="questionResponses" value="true"><input type="hidden" name="questionResponses" value="true">
<table class="conditions">
<bean:write name="reportFilterForm" property="questionConditionHTML" filter="false" ignore="true"/>
</table>
</logic:equal>
<p><bean:write name="reportFilterForm" property="saveWarning" ignore="true"/></p>
<html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/reportFilter.do?action=viewReportFilterList" paramId="reportId" paramName="reportFilterForm" paramProperty="reportId"><bean:message key="button.cancel"/></html:link>
</html:form>
</body>
</html>
