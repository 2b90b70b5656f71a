<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Statistic labels of a report (ReportTextsAction.viewEditStatisticLabels, forward "statisticLabels"): the labels of the frequency tables, intervals and statistics; posts action=saveStatisticLabels and reportId. --%>
<% String pageTitleKey = "report.text.statisticLabels"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportTexts">
<html:hidden property="action" value="saveStatisticLabels"/>
<html:hidden property="reportId"/>
<table>
<tr><td><label for="frequencyTableLabel"><bean:message key="report.text.frequencyTable"/></label></td><td><html:text property="frequencyTableLabel" styleId="frequencyTableLabel" size="50"/></td></tr>
<tr><td><label for="checkboxCheckedLabel"><bean:message key="report.text.checkboxChecked"/></label></td><td><html:text property="checkboxCheckedLabel" styleId="checkboxCheckedLabel" size="50"/></td></tr>
<tr><td><label for="checkboxNotCheckedLabel"><bean:message key="report.text.checkboxNotChecked"/></label></td><td><html:text property="checkboxNotCheckedLabel" styleId="checkboxNotCheckedLabel" size="50"/></td></tr>
<tr><td><label for="weightLabel"><bean:message key="report.text.weight"/></label></td><td><html:text property="weightLabel" styleId="weightLabel" size="50"/></td></tr>
<tr><td><label for="codeLabel"><bean:message key="report.text.code"/></label></td><td><html:text property="codeLabel" styleId="codeLabel" size="50"/></td></tr>
<tr><td><label for="absoluteFrequencyLabel"><bean:message key="report.text.absoluteFrequency"/></label></td><td><html:text property="absoluteFrequencyLabel" styleId="absoluteFrequencyLabel" size="50"/></td></tr>
<tr><td><label for="cumulativeAbsoluteFrequencyLabel"><bean:message key="report.text.cumulativeAbsoluteFrequency"/></label></td><td><html:text property="cumulativeAbsoluteFrequencyLabel" styleId="cumulativeAbsoluteFrequencyLabel" size="50"/></td></tr>
<tr><td><label for="relativeFrequencyLabel"><bean:message key="report.text.relativeFrequency"/></label></td><td><html:text property="relativeFrequencyLabel" styleId="relativeFrequencyLabel" size="50"/></td></tr>
<tr><td><label for="cumulativeRelativeFrequencyLabel"><bean:message key="report.text.cumulativeRelativeFrequency"/></label></td><td><html:text property="cumulativeRelativeFrequencyLabel" styleId="cumulativeRelativeFrequencyLabel" size="50"/></td></tr>
<tr><td><label for="adjustedRelativeFrequencyLabel"><bean:message key="report.text.adjustedRelativeFrequency"/></label></td><td><html:text property="adjustedRelativeFrequencyLabel" styleId="adjustedRelativeFrequencyLabel" size="50"/></td></tr>
<tr><td><label for="cumulativeAdjustedRelativeFrequencyLabel"><bean:message key="report.text.cumulativeAdjustedRelativeFrequency"/></label></td><td><html:text property="cumulativeAdjustedRelativeFrequencyLabel" styleId="cumulativeAdjustedRelativeFrequencyLabel" size="50"/></td></tr>
<tr><td><label for="relativeFrequencyColumnLabel"><bean:message key="report.text.relativeFrequencyColumn"/></label></td><td><html:text property="relativeFrequencyColumnLabel" styleId="relativeFrequencyColumnLabel" size="50"/></td></tr>
<tr><td><label for="relativeFrequencyRowLabel"><bean:message key="report.text.relativeFrequencyRow"/></label></td><td><html:text property="relativeFrequencyRowLabel" styleId="relativeFrequencyRowLabel" size="50"/></td></tr>
<tr><td><label for="notAnsweredLabel"><bean:message key="report.text.notAnswered"/></label></td><td><html:text property="notAnsweredLabel" styleId="notAnsweredLabel" size="50"/></td></tr>
<tr><td><label for="totalAnsweredLabel"><bean:message key="report.text.totalAnswered"/></label></td><td><html:text property="totalAnsweredLabel" styleId="totalAnsweredLabel" size="50"/></td></tr>
<tr><td><label for="sumLabel"><bean:message key="report.text.sum"/></label></td><td><html:text property="sumLabel" styleId="sumLabel" size="50"/></td></tr>
<tr><td><label for="intervalUnder"><bean:message key="report.text.intervalUnder"/></label></td><td><html:text property="intervalUnder" styleId="intervalUnder" size="50"/></td></tr>
<tr><td><label for="intervalBetween"><bean:message key="report.text.intervalBetween"/></label></td><td><html:text property="intervalBetween" styleId="intervalBetween" size="50"/></td></tr>
<tr><td><label for="intervalOver"><bean:message key="report.text.intervalOver"/></label></td><td><html:text property="intervalOver" styleId="intervalOver" size="50"/></td></tr>
<tr><td><label for="intervalInclusive"><bean:message key="report.text.intervalInclusive"/></label></td><td><html:text property="intervalInclusive" styleId="intervalInclusive" size="50"/></td></tr>
<tr><td><label for="intervalExclusive"><bean:message key="report.text.intervalExclusive"/></label></td><td><html:text property="intervalExclusive" styleId="intervalExclusive" size="50"/></td></tr>
<tr><td><label for="average"><bean:message key="report.text.average"/></label></td><td><html:text property="average" styleId="average" size="50"/></td></tr>
<tr><td><label for="median"><bean:message key="report.text.median"/></label></td><td><html:text property="median" styleId="median" size="50"/></td></tr>
<tr><td><label for="minimum"><bean:message key="report.text.minimum"/></label></td><td><html:text property="minimum" styleId="minimum" size="50"/></td></tr>
<tr><td><label for="maximum"><bean:message key="report.text.maximum"/></label></td><td><html:text property="maximum" styleId="maximum" size="50"/></td></tr>
<tr><td><label for="variance"><bean:message key="report.text.variance"/></label></td><td><html:text property="variance" styleId="variance" size="50"/></td></tr>
<tr><td><label for="stdDeviation"><bean:message key="report.text.stdDeviation"/></label></td><td><html:text property="stdDeviation" styleId="stdDeviation" size="50"/></td></tr>
<tr><td><label for="numberSequence"><bean:message key="report.text.numberSequence"/></label></td><td><html:text property="numberSequence" styleId="numberSequence" size="50"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
  <html:link page="/admin/report.do?action=viewReport" paramId="reportId" paramName="reportTextsForm" paramProperty="reportId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
