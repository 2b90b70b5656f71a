<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- General labels of a report (ReportTextsAction.viewEditGeneralReportLabels, forward "reportLabels"): the labels of the report information, contents, sections and question parts; posts action=saveGeneralReportLabels and reportId. --%>
<% String pageTitleKey = "report.text.generalLabels"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportTexts">
<html:hidden property="action" value="saveGeneralReportLabels"/>
<html:hidden property="reportId"/>
<table>
<tr><td><label for="reportDateLabel"><bean:message key="report.text.date"/></label></td><td><html:text property="reportDateLabel" styleId="reportDateLabel" size="50"/></td></tr>
<tr><td><label for="startDateLabel"><bean:message key="report.text.startDate"/></label></td><td><html:text property="startDateLabel" styleId="startDateLabel" size="50"/></td></tr>
<tr><td><label for="stopDateLabel"><bean:message key="report.text.stopDate"/></label></td><td><html:text property="stopDateLabel" styleId="stopDateLabel" size="50"/></td></tr>
<tr><td><label for="storedRespondentsLabel"><bean:message key="report.text.stored"/></label></td><td><html:text property="storedRespondentsLabel" styleId="storedRespondentsLabel" size="50"/></td></tr>
<tr><td><label for="completedRespondentsLabel"><bean:message key="report.text.completed"/></label></td><td><html:text property="completedRespondentsLabel" styleId="completedRespondentsLabel" size="50"/></td></tr>
<tr><td><label for="inviteeCountLabel"><bean:message key="report.text.invitees"/></label></td><td><html:text property="inviteeCountLabel" styleId="inviteeCountLabel" size="50"/></td></tr>
<tr><td><label for="inviteeCountRespondedLabel"><bean:message key="report.text.inviteesResponded"/></label></td><td><html:text property="inviteeCountRespondedLabel" styleId="inviteeCountRespondedLabel" size="50"/></td></tr>
<tr><td><label for="responseRateLabel"><bean:message key="report.text.responseRate"/></label></td><td><html:text property="responseRateLabel" styleId="responseRateLabel" size="50"/></td></tr>
<tr><td><label for="tableOfContents"><bean:message key="report.text.tableOfContents"/></label></td><td><html:text property="tableOfContents" styleId="tableOfContents" size="50"/></td></tr>
<tr><td><label for="drilldownInfo"><bean:message key="report.text.drilldownInfo"/></label></td><td><html:text property="drilldownInfo" styleId="drilldownInfo" size="50"/></td></tr>
<tr><td><label for="reportInfo"><bean:message key="report.text.reportInfo"/></label></td><td><html:text property="reportInfo" styleId="reportInfo" size="50"/></td></tr>
<tr><td><label for="reportSummary"><bean:message key="report.text.reportSummary"/></label></td><td><html:text property="reportSummary" styleId="reportSummary" size="50"/></td></tr>
<tr><td><label for="executiveSummaryTitle"><bean:message key="report.text.executiveSummaryTitle"/></label></td><td><html:text property="executiveSummaryTitle" styleId="executiveSummaryTitle" size="50"/></td></tr>
<tr><td><label for="introductionTitle"><bean:message key="report.text.introductionTitle"/></label></td><td><html:text property="introductionTitle" styleId="introductionTitle" size="50"/></td></tr>
<tr><td><label for="preliminaryResearchReviewTitle"><bean:message key="report.text.preliminaryResearchReviewTitle"/></label></td><td><html:text property="preliminaryResearchReviewTitle" styleId="preliminaryResearchReviewTitle" size="50"/></td></tr>
<tr><td><label for="methodOfResearchTitle"><bean:message key="report.text.methodOfResearchTitle"/></label></td><td><html:text property="methodOfResearchTitle" styleId="methodOfResearchTitle" size="50"/></td></tr>
<tr><td><label for="surveyResearchFindingsTitle"><bean:message key="report.text.surveyResearchFindingsTitle"/></label></td><td><html:text property="surveyResearchFindingsTitle" styleId="surveyResearchFindingsTitle" size="50"/></td></tr>
<tr><td><label for="conclusionTitle"><bean:message key="report.text.conclusionTitle"/></label></td><td><html:text property="conclusionTitle" styleId="conclusionTitle" size="50"/></td></tr>
<tr><td><label for="questionTitle"><bean:message key="global.question"/></label></td><td><html:text property="questionTitle" styleId="questionTitle" size="50"/></td></tr>
<tr><td><label for="intextElementTitle"><bean:message key="global.inTextElement"/></label></td><td><html:text property="intextElementTitle" styleId="intextElementTitle" size="50"/></td></tr>
<tr><td><label for="numericCellElementTitle"><bean:message key="report.text.numericCellElementTitle"/></label></td><td><html:text property="numericCellElementTitle" styleId="numericCellElementTitle" size="50"/></td></tr>
<tr><td><label for="dropdownCellElementTitle"><bean:message key="report.text.dropdownCellElementTitle"/></label></td><td><html:text property="dropdownCellElementTitle" styleId="dropdownCellElementTitle" size="50"/></td></tr>
<tr><td><label for="checkboxCellElementTitle"><bean:message key="report.text.checkboxCellElementTitle"/></label></td><td><html:text property="checkboxCellElementTitle" styleId="checkboxCellElementTitle" size="50"/></td></tr>
<tr><td><label for="textInputCellElementTitle"><bean:message key="report.text.textInputCellElementTitle"/></label></td><td><html:text property="textInputCellElementTitle" styleId="textInputCellElementTitle" size="50"/></td></tr>
<tr><td><label for="textInputLabel"><bean:message key="report.text.textInput"/></label></td><td><html:text property="textInputLabel" styleId="textInputLabel" size="50"/></td></tr>
<tr><td><label for="textInputLabelLastChoice"><bean:message key="report.text.textInputLastChoice"/></label></td><td><html:text property="textInputLabelLastChoice" styleId="textInputLabelLastChoice" size="50"/></td></tr>
<tr><td><label for="row"><bean:message key="global.row"/></label></td><td><html:text property="row" styleId="row" size="50"/></td></tr>
<tr><td><label for="column"><bean:message key="global.column"/></label></td><td><html:text property="column" styleId="column" size="50"/></td></tr>
<tr><td><label for="noDataToReport"><bean:message key="report.text.noDataToReport"/></label></td><td><html:text property="noDataToReport" styleId="noDataToReport" size="50"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
  <html:link page="/admin/report.do?action=viewReport" paramId="reportId" paramName="reportTextsForm" paramProperty="reportId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
