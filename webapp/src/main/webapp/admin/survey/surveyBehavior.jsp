<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Survey behavior (SurveyBehaviorAction.viewSurveyBehavior, forward "surveyBehavior"): posts
     action=saveSurveyBehavior to /admin/surveyBehavior.do with surveyBehaviorForm's settings
     (back button, custom id, sender, redirect, save and return, storing, validation, upload size,
     language, maximum responses, multiple submissions and how they are prevented). --%>
<% String pageTitleKey = "survey.behavior.pageTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/surveyBehavior">
<html:hidden property="action" value="saveSurveyBehavior"/>
<html:hidden property="surveyId"/>
<table>
<tr><td><label for="backButtonOn"><bean:message key="survey.texts.backButtonTitle"/></label></td>
    <td><html:checkbox property="backButtonOn" styleId="backButtonOn"/></td></tr>
<tr><td><label for="saveAndBack"><bean:message key="surveyadmin.behavior.saveAndBack"/></label></td>
    <td><html:checkbox property="saveAndBack" styleId="saveAndBack"/></td></tr>
<tr><td><label for="customId"><bean:message key="surveyadmin.behavior.customId"/></label></td>
    <td><html:text property="customId" styleId="customId" size="40"/></td></tr>
<tr><td><label for="fromEmail"><bean:message key="surveyadmin.behavior.fromEmail"/></label></td>
    <td><html:text property="fromEmail" styleId="fromEmail" size="40"/></td></tr>
<tr><td><label for="fromName"><bean:message key="surveyadmin.behavior.fromName"/></label></td>
    <td><html:text property="fromName" styleId="fromName" size="40"/></td></tr>
<tr><td><label for="redirectAddress"><bean:message key="surveyadmin.behavior.redirectAddress"/></label></td>
    <td><html:text property="redirectAddress" styleId="redirectAddress" size="60"/>
    <html:select property="redirectAfter"><html:optionsCollection property="redirectOptions" value="value" label="label"/></html:select>
    <bean:message key="surveyadmin.behavior.redirectType"/> <html:text property="redirectType" size="3"/></td></tr>
<tr><td><label for="storePageResponseOn"><bean:message key="surveyadmin.behavior.storeResponses"/></label></td>
    <td><html:select property="storePageResponseOn" styleId="storePageResponseOn"><html:optionsCollection property="storeResponsesOptions" value="value" label="label"/></html:select></td></tr>
<tr><td><label for="storeOPDataOn"><bean:message key="surveyadmin.behavior.storeOPData"/></label></td>
    <td><html:checkbox property="storeOPDataOn" styleId="storeOPDataOn"/></td></tr>
<tr><td><label for="validationType"><bean:message key="surveyadmin.behavior.validationType"/></label></td>
    <td><html:select property="validationType" styleId="validationType"><html:optionsCollection property="validationOptions" value="value" label="label"/></html:select></td></tr>
<tr><td><label for="maxUploadSize"><bean:message key="survey.behavior.maxUploadSize"/></label></td>
    <td><html:text property="maxUploadSize" styleId="maxUploadSize" size="10"/> KB</td></tr>
<tr><td><label for="languageCode"><bean:message key="surveyadmin.behavior.languageCode"/></label></td>
    <td><html:text property="languageCode" styleId="languageCode" size="10"/>
    <html:select property="languageSwitchType"><html:optionsCollection property="languageSwitchOptions" value="value" label="label"/></html:select></td></tr>
<tr><td><label for="maxResponses"><bean:message key="survey.behavior.maxResponses"/></label></td>
    <td><html:text property="maxResponses" styleId="maxResponses" size="10"/></td></tr>
<tr><td><label for="multipleSubmissions"><bean:message key="surveyadmin.behavior.multipleSubmissions"/></label></td>
    <td><html:checkbox property="multipleSubmissions" styleId="multipleSubmissions"/>
    <html:select property="multipleSubmissionsCheckType"><html:optionsCollection property="multipleSubmissionCheckOptions" value="value" label="label"/></html:select></td></tr>
<tr><td><bean:message key="survey.behavior.preventMultipleSubmissionsText"/></td>
    <td><label><html:checkbox property="preventMethodIP"/> <bean:message key="survey.behavior.preventWithIP"/></label>
    <label><html:checkbox property="preventMethodCookie"/> <bean:message key="survey.behavior.preventWithCookies"/></label>
    <label><html:checkbox property="preventMethodInvitee"/> <bean:message key="survey.behavior.preventWithInvitation"/></label></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/surveyAdmin.do?action=viewSurveyAdmin" paramId="surveyId" paramName="surveyBehaviorForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
