<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Poll behavior (SurveyBehaviorAction.viewPollBehavior, forward "pollBehavior"): posts
     action=saveSurveyBehavior to /admin/surveyBehavior.do with the poll's settings (custom id,
     how results show, language, maximum responses, multiple submissions). --%>
<% String pageTitleKey = "survey.behavior.poll"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/surveyBehavior">
<html:hidden property="action" value="saveSurveyBehavior"/>
<html:hidden property="surveyId"/>
<table>
<tr><td><label for="customId"><bean:message key="surveyadmin.behavior.customId"/></label></td>
    <td><html:text property="customId" styleId="customId" size="40"/></td></tr>
<tr><td><label for="pollActionType"><bean:message key="surveyadmin.behavior.pollAction"/></label></td>
    <td><html:select property="pollActionType" styleId="pollActionType"><html:optionsCollection property="pollActions" value="value" label="label"/></html:select></td></tr>
<tr><td><label for="pollResultType"><bean:message key="surveyadmin.behavior.pollResult"/></label></td>
    <td><html:select property="pollResultType" styleId="pollResultType"><html:optionsCollection property="pollResultTypes" value="value" label="label"/></html:select></td></tr>
<tr><td><label for="languageCode"><bean:message key="surveyadmin.behavior.languageCode"/></label></td>
    <td><html:text property="languageCode" styleId="languageCode" size="10"/>
    <html:select property="languageSwitchType"><html:optionsCollection property="languageSwitchOptions" value="value" label="label"/></html:select></td></tr>
<tr><td><label for="maxResponses"><bean:message key="survey.behavior.maxResponses.poll"/></label></td>
    <td><html:text property="maxResponses" styleId="maxResponses" size="10"/></td></tr>
<tr><td><label for="multipleSubmissions"><bean:message key="surveyadmin.behavior.multipleSubmissions"/></label></td>
    <td><html:checkbox property="multipleSubmissions" styleId="multipleSubmissions"/>
    <html:select property="multipleSubmissionsCheckType"><html:optionsCollection property="multipleSubmissionCheckOptions" value="value" label="label"/></html:select></td></tr>
<tr><td><bean:message key="survey.behavior.preventMultipleSubmissionsText"/></td>
    <td><label><html:checkbox property="preventMethodIP"/> <bean:message key="survey.behavior.preventWithIP"/></label>
    <label><html:checkbox property="preventMethodCookie"/> <bean:message key="survey.behavior.preventWithCookies"/></label>
    <label><html:checkbox property="preventMethodInvitee"/> <bean:message key="survey.behavior.preventWithInvitation"/></label></td></tr>
<tr><td><label for="storeOPDataOn"><bean:message key="surveyadmin.behavior.storeOPData"/></label></td>
    <td><html:checkbox property="storeOPDataOn" styleId="storeOPDataOn"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/surveyAdmin.do?action=viewSurveyAdmin" paramId="surveyId" paramName="surveyBehaviorForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
