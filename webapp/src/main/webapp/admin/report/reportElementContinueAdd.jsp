<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New report element (ReportStructureAction.viewContinueReportElement, forward
     "reportElementContinueAdd"), second step: the report types, charts, options and plugins of the
     element. Posts action=saveElement (or back) with the first step's fields and the chosen questions
     as questionNo, which saveElement reads. --%>
<% String pageTitleKey = "reportElement.createTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportStructure">
<html:hidden property="action" value="saveElement"/>
<html:hidden property="reportId"/>
<html:hidden property="elementPos"/>
<html:hidden property="elementName"/>
<html:hidden property="heading"/>
<html:hidden property="description"/>
<logic:iterate id="qNo" name="reportStructureForm" property="selectedQuestionNos">
<input type="hidden" name="selectedQuestionNos" value="<%= qNo %>"><input type="hidden" name="questionNo" value="<%= qNo %>">
</logic:iterate>
<h2><bean:message key="report.reportTypes"/></h2>
<table class="reportTypes">
<tr><td><html:checkbox property="summary" styleId="summary"/></td><td><label for="summary"><bean:message key="report.type.summary"/></label></td></tr>
<tr><td><html:checkbox property="statistic" styleId="statistic"/></td><td><label for="statistic"><bean:message key="report.type.statistic"/></label></td></tr>
<tr><td><html:checkbox property="crossTab" styleId="crossTab" disabled="<%= ((com.bridalix.survey.view.admin.report.ReportStructureForm) request.getAttribute(\"reportStructureForm\")).getCrossTabDisabled() %>"/></td>
    <td><label for="crossTab"><bean:message key="report.type.crossTab"/></label>
    <logic:equal name="reportStructureForm" property="crossTabDisabled" value="true">(<bean:write name="reportStructureForm" property="crossTabDisabledMsg" ignore="true"/>)</logic:equal></td></tr>
<tr><td><html:checkbox property="freeTextComments" styleId="freeTextComments"/></td><td><label for="freeTextComments"><bean:message key="report.type.freeTextComments"/></label></td></tr>
<tr><td><html:checkbox property="multOtherComments" styleId="multOtherComments"/></td><td><label for="multOtherComments"><bean:message key="report.type.multOtherComments"/></label></td></tr>
<tr><td><html:checkbox property="essayTextComments" styleId="essayTextComments"/></td><td><label for="essayTextComments"><bean:message key="report.type.essayTextComments"/></label></td></tr>
<tr><td><html:checkbox property="matrixTextComments" styleId="matrixTextComments"/></td><td><label for="matrixTextComments"><bean:message key="report.type.matrixTextComments"/></label></td></tr>
<tr><td><html:checkbox property="matrixCount" styleId="matrixCount"/></td><td><label for="matrixCount"><bean:message key="report.type.matrixCount"/></label></td></tr>
<tr><td><html:checkbox property="matrixColPercent" styleId="matrixColPercent"/></td><td><label for="matrixColPercent"><bean:message key="report.text.relativeFrequencyColumn"/></label></td></tr>
<tr><td><html:checkbox property="matrixRowPercent" styleId="matrixRowPercent"/></td><td><label for="matrixRowPercent"><bean:message key="report.text.relativeFrequencyRow"/></label></td></tr>
<tr><td><html:checkbox property="matrixTotalPercent" styleId="matrixTotalPercent"/></td><td><label for="matrixTotalPercent"><bean:message key="report.type.matrixTotalPercent"/></label></td></tr>
<tr><td><html:checkbox property="matrixTotalAdjustedPercent" styleId="matrixTotalAdjustedPercent"/></td><td><label for="matrixTotalAdjustedPercent"><bean:message key="report.type.matrixTotalAdjustedPercent"/></label></td></tr>
</table>
<h2><bean:message key="reportElement.chartAttributes"/></h2>
<table class="charts">
<tr><td><html:checkbox property="piechart" styleId="piechart"/></td><td><label for="piechart"><bean:message key="reportElement.reporttype.piechart"/></label></td></tr>
<tr><td><html:checkbox property="barchartH" styleId="barchartH"/></td><td><label for="barchartH"><bean:message key="reportElement.reporttype.barchartHorizontal"/></label></td></tr>
<tr><td><html:checkbox property="barchartV" styleId="barchartV"/></td><td><label for="barchartV"><bean:message key="reportElement.reporttype.barchartVertical"/></label></td></tr>
<tr><td><html:checkbox property="barchartVBehind" styleId="barchartVBehind"/></td><td><label for="barchartVBehind"><bean:message key="report.type.barchartBehind"/></label></td></tr>
</table>
<h2><bean:message key="reportElement.advanced"/></h2>
<table class="options">
<tr><td><label for="numericPrecision"><bean:message key="report.numericPrecision"/></label></td><td><html:text property="numericPrecision" styleId="numericPrecision" size="3"/></td></tr>
<tr><td><html:checkbox property="includeNonSelectedItems" styleId="includeNonSelectedItems"/></td><td><label for="includeNonSelectedItems"><bean:message key="report.includeNonSelectedItems"/></label></td></tr>
<tr><td><html:checkbox property="startQuestionsFromNewPage" styleId="startQuestionsFromNewPage"/></td><td><label for="startQuestionsFromNewPage"><bean:message key="report.startQuestionsFromNewPage"/></label></td></tr>
<tr><td><html:checkbox property="showSectionTexts" styleId="showSectionTexts"/></td><td><label for="showSectionTexts"><bean:message key="report.showSectionTexts"/></label></td></tr>
<tr><td><html:checkbox property="showAverage" styleId="showAverage"/></td><td><label for="showAverage"><bean:message key="report.text.average"/></label></td></tr>
<tr><td><html:checkbox property="showAdjustedRelativeFrequency" styleId="showAdjustedRelativeFrequency"/></td><td><label for="showAdjustedRelativeFrequency"><bean:message key="report.text.adjustedRelativeFrequency"/></label></td></tr>
<tr><td><html:checkbox property="showCumulativeAdjustedRelativeFrequency" styleId="showCumulativeAdjustedRelativeFrequency"/></td><td><label for="showCumulativeAdjustedRelativeFrequency"><bean:message key="report.text.cumulativeAdjustedRelativeFrequency"/></label></td></tr>
<tr><td><html:checkbox property="collapseTextLists" styleId="collapseTextLists"/></td><td><label for="collapseTextLists"><bean:message key="report.collapseTextLists"/></label></td></tr>
</table>
<logic:notEmpty name="reportStructureForm" property="reportElementPlugins">
<table class="plugins">
<logic:iterate id="pl" name="reportStructureForm" property="reportElementPlugins" type="com.bridalix.survey.view.admin.surveyutil.PluginSelectBean">
<tr><td><html:multibox property="selectedPlugins" value="<%= pl.getPluginClassName() %>"/></td><td><bean:write name="pl" property="pluginTitle"/></td></tr>
</logic:iterate>
</table>
</logic:notEmpty>
<html:submit><bean:message key="button.save"/></html:submit>
<html:submit onclick="this.form.elements['action'].value='back'"><bean:message key="button.back"/></html:submit>
<html:link page="/admin/reportStructure.do?action=viewEditStructure" paramId="reportId" paramName="reportStructureForm" paramProperty="reportId"><bean:message key="button.cancel"/></html:link>
</html:form>
</body>
</html>
