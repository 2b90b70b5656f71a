<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Raw data export settings of a report (RawDataExportSettingsAction, forward "rawDataExportSettings"):
     posts action=saveRawDataExportSettings (or getFactorySettings), reportId and the settings of
     RawDataExportSettingsForm to /admin/rawDataExportSettings.do. The invitee columns are offered only
     when the survey's invitations are not anonymous; the text enclosure is stored only with texts included. --%>
<% String pageTitleKey = "report.rawDataExportSettings.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/rawDataExportSettings">
<html:hidden property="reportId"/>
<table>
<tr><td><label for="includeAttributes"><bean:message key="rawDataExport.includeAttributes"/></label></td>
    <td><html:checkbox property="includeAttributes" styleId="includeAttributes" value="true"/></td></tr>
<tr><td><label for="includeMissing"><bean:message key="rawDataExport.includeMissing"/></label></td>
    <td><html:checkbox property="includeMissing" styleId="includeMissing" value="true"/></td></tr>
<logic:equal name="rawDataExportSettingsForm" property="invitationsAnonymityOff" value="true">
<tr><td><label for="includeInviteeId"><bean:message key="delimitedExport.heading.InviteeId"/></label></td>
    <td><html:checkbox property="includeInviteeId" styleId="includeInviteeId" value="true"/></td></tr>
<tr><td><label for="includeInviteeEmail"><bean:message key="delimitedExport.heading.InviteeEmail"/></label></td>
    <td><html:checkbox property="includeInviteeEmail" styleId="includeInviteeEmail" value="true"/></td></tr>
<tr><td><label for="includeInviteeName"><bean:message key="delimitedExport.heading.InviteeName"/></label></td>
    <td><html:checkbox property="includeInviteeName" styleId="includeInviteeName" value="true"/></td></tr>
</logic:equal>
<tr><td><label for="encoding"><bean:message key="view.survey.encoding"/></label></td>
    <td><html:text property="encoding" styleId="encoding"/></td></tr>
<tr><td><label for="dataDelimiter"><bean:message key="rawDataExport.dataDelimiter"/></label></td>
    <td><html:text property="dataDelimiter" styleId="dataDelimiter" size="5"/></td></tr>
<tr><td><label for="replacementDataDelimiter"><bean:message key="rawDataExport.replacementDataDelimiter"/></label></td>
    <td><html:text property="replacementDataDelimiter" styleId="replacementDataDelimiter" size="5"/></td></tr>
<tr><td><label for="respondentDelimiter"><bean:message key="rawDataExport.respondentDelimiter"/></label></td>
    <td><html:text property="respondentDelimiter" styleId="respondentDelimiter" size="5"/></td></tr>
<tr><td><label for="replacementRespondentDelimiter"><bean:message key="rawDataExport.replacementRespondentDelimiter"/></label></td>
    <td><html:text property="replacementRespondentDelimiter" styleId="replacementRespondentDelimiter" size="5"/></td></tr>
<tr><td><label for="newLineAfterRespondent"><bean:message key="rawDataExport.newLineAfterRespondent"/></label></td>
    <td><html:checkbox property="newLineAfterRespondent" styleId="newLineAfterRespondent" value="true"/></td></tr>
<tr><td><label for="includeTexts"><bean:message key="rawDataExport.includeTexts"/></label></td>
    <td><html:checkbox property="includeTexts" styleId="includeTexts" value="true"/></td></tr>
<tr><td><label for="textEnclosedBy"><bean:message key="rawDataExport.textEnclosedBy"/></label></td>
    <td><html:text property="textEnclosedBy" styleId="textEnclosedBy" size="5"/></td></tr>
<tr><td><label for="textEnclosedByReplace"><bean:message key="rawDataExport.textEnclosedByReplace"/></label></td>
    <td><html:text property="textEnclosedByReplace" styleId="textEnclosedByReplace" size="5"/></td></tr>
<tr><td><label for="multipleChoiceColumnType"><bean:message key="rawDataExport.multipleChoiceColumnType"/></label></td>
    <td><html:select property="multipleChoiceColumnType" styleId="multipleChoiceColumnType">
      <html:option value="1"><bean:message key="rawDataExport.columnType.labels"/></html:option>
      <html:option value="2"><bean:message key="rawDataExport.columnType.values"/></html:option>
    </html:select></td></tr>
<tr><td><label for="valueHeadingMaxLength"><bean:message key="rawDataExport.valueHeadingMaxLength"/></label></td>
    <td><html:text property="valueHeadingMaxLength" styleId="valueHeadingMaxLength" size="5"/></td></tr>
<tr><td><label for="headingRespondentId"><bean:message key="delimitedExport.heading.RespondentId"/></label></td>
    <td><html:text property="headingRespondentId" styleId="headingRespondentId"/></td></tr>
<tr><td><label for="headingStartDate"><bean:message key="delimitedExport.heading.StartDate"/></label></td>
    <td><html:text property="headingStartDate" styleId="headingStartDate"/></td></tr>
<tr><td><label for="headingCompletedDate"><bean:message key="delimitedExport.heading.CompletedDate"/></label></td>
    <td><html:text property="headingCompletedDate" styleId="headingCompletedDate"/></td></tr>
<tr><td><label for="headingLanguageCode"><bean:message key="delimitedExport.heading.LanguageCode"/></label></td>
    <td><html:text property="headingLanguageCode" styleId="headingLanguageCode"/></td></tr>
<logic:equal name="rawDataExportSettingsForm" property="invitationsAnonymityOff" value="true">
<tr><td><label for="headingInviteeId"><bean:message key="delimitedExport.heading.InviteeId"/></label></td>
    <td><html:text property="headingInviteeId" styleId="headingInviteeId"/></td></tr>
<tr><td><label for="headingInviteeEmail"><bean:message key="delimitedExport.heading.InviteeEmail"/></label></td>
    <td><html:text property="headingInviteeEmail" styleId="headingInviteeEmail"/></td></tr>
<tr><td><label for="headingInviteeName"><bean:message key="delimitedExport.heading.InviteeName"/></label></td>
    <td><html:text property="headingInviteeName" styleId="headingInviteeName"/></td></tr>
</logic:equal>
<tr><td><label for="headingQuestion"><bean:message key="delimitedExport.heading.Question"/></label></td>
    <td><html:text property="headingQuestion" styleId="headingQuestion"/></td></tr>
<tr><td><label for="headingUseQuestionText"><bean:message key="delimitedExport.heading.UseQuestionText"/></label></td>
    <td><html:checkbox property="headingUseQuestionText" styleId="headingUseQuestionText" value="true"/></td></tr>
<tr><td><label for="headingQuestionTextOnFirstColumnOnly"><bean:message key="delimitedExport.heading.QuestionTextOnFirstColumnOnly"/></label></td>
    <td><html:checkbox property="headingQuestionTextOnFirstColumnOnly" styleId="headingQuestionTextOnFirstColumnOnly" value="true"/></td></tr>
<tr><td><label for="headingInText"><bean:message key="delimitedExport.heading.InText"/></label></td>
    <td><html:text property="headingInText" styleId="headingInText"/></td></tr>
<tr><td><label for="headingOption"><bean:message key="delimitedExport.heading.Choice"/></label></td>
    <td><html:text property="headingOption" styleId="headingOption"/></td></tr>
<tr><td><label for="headingOther"><bean:message key="delimitedExport.heading.Other"/></label></td>
    <td><html:text property="headingOther" styleId="headingOther"/></td></tr>
<tr><td><label for="headingRow"><bean:message key="delimitedExport.heading.Row"/></label></td>
    <td><html:text property="headingRow" styleId="headingRow"/></td></tr>
<tr><td><label for="headingCol"><bean:message key="delimitedExport.heading.Col"/></label></td>
    <td><html:text property="headingCol" styleId="headingCol"/></td></tr>
<tr><td><label for="headingFreeText"><bean:message key="delimitedExport.heading.FreeText"/></label></td>
    <td><html:text property="headingFreeText" styleId="headingFreeText"/></td></tr>
<tr><td></td><td><button type="submit" name="action" value="saveRawDataExportSettings"><bean:message key="button.save"/></button>
    <button type="submit" name="action" value="getFactorySettings"><bean:message key="rawDataExport.factorySettings"/></button>
    <html:link page="/admin/report.do?action=viewReport" paramId="reportId" paramName="rawDataExportSettingsForm" paramProperty="reportId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
