<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Survey login texts (SurveyLoginTextsAction.viewSurveyLoginTexts, forward "surveyLoginTexts"):
     posts action=saveSurveyLoginTexts to /admin/surveyLoginTexts.do with the nine texts of the
     survey's login page. --%>
<% String pageTitleKey = "survey.texts.loginButtonsTexts"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/surveyLoginTexts">
<html:hidden property="action" value="saveSurveyLoginTexts"/>
<html:hidden property="surveyId"/>
<table>
<tr><td><label for="surveyLoginInviteeId"><bean:message key="survey.texts.loginInviteeIdLabel"/></label></td>
    <td><html:text property="surveyLoginInviteeId" styleId="surveyLoginInviteeId" size="80"/></td></tr>
<tr><td><label for="surveyLoginInviteeKey"><bean:message key="survey.texts.loginInviteeKeyLabel"/></label></td>
    <td><html:text property="surveyLoginInviteeKey" styleId="surveyLoginInviteeKey" size="80"/></td></tr>
<tr><td><label for="surveyLoginInviteeHelp"><bean:message key="survey.texts.loginInviteeHelpLabel"/></label></td>
    <td><html:text property="surveyLoginInviteeHelp" styleId="surveyLoginInviteeHelp" size="80"/></td></tr>
<tr><td><label for="surveyLoginPassword"><bean:message key="survey.texts.loginPasswordLabel"/></label></td>
    <td><html:text property="surveyLoginPassword" styleId="surveyLoginPassword" size="80"/></td></tr>
<tr><td><label for="surveyLoginPasswordHelp"><bean:message key="survey.texts.loginPasswordHelpLabel"/></label></td>
    <td><html:text property="surveyLoginPasswordHelp" styleId="surveyLoginPasswordHelp" size="80"/></td></tr>
<tr><td><label for="surveyLoginRespondentId"><bean:message key="survey.texts.loginRespondentIdLabel"/></label></td>
    <td><html:text property="surveyLoginRespondentId" styleId="surveyLoginRespondentId" size="80"/></td></tr>
<tr><td><label for="surveyLoginTicket"><bean:message key="survey.texts.loginTicketLabel"/></label></td>
    <td><html:text property="surveyLoginTicket" styleId="surveyLoginTicket" size="80"/></td></tr>
<tr><td><label for="surveyLoginReturnHelp"><bean:message key="survey.texts.loginReturnHelpLabel"/></label></td>
    <td><html:text property="surveyLoginReturnHelp" styleId="surveyLoginReturnHelp" size="80"/></td></tr>
<tr><td><label for="surveyLoginButton"><bean:message key="survey.texts.loginButtonLabel"/></label></td>
    <td><html:text property="surveyLoginButton" styleId="surveyLoginButton" size="80"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/surveyLookFeel.do?action=viewSurveyLookFeel" paramId="surveyId" paramName="surveyLoginTextsForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
