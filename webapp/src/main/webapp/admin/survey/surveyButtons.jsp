<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Survey or poll buttons (SurveyButtonsAction.viewSurveyButtons, forward "surveyButtons"):
     posts action=saveSurveyButtons to /admin/surveyButtons.do with a label or an image for each
     button (a poll has only the start, i.e. vote, button) and the cancel label. --%>
<% String pageTitleKey = "survey.texts.mainButtonsTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/surveyButtons">
<html:hidden property="action" value="saveSurveyButtons"/>
<html:hidden property="surveyId"/>
<html:hidden property="isPoll"/>
<table>
<tr><th></th><th><bean:message key="surveyadmin.label"/></th><th><bean:message key="surveyadmin.image"/></th></tr>
<tr><td><bean:message key="survey.texts.startButtonTitle"/></td>
    <td><html:text property="startButtonLabel" size="30"/></td><td><html:text property="startButtonImage" size="50"/></td></tr>
<logic:equal name="surveyButtonsForm" property="isPoll" value="false">
<tr><td><bean:message key="survey.texts.nextButtonTitle"/></td>
    <td><html:text property="nextButtonLabel" size="30"/></td><td><html:text property="nextButtonImage" size="50"/></td></tr>
<tr><td><bean:message key="survey.texts.backButtonTitle"/></td>
    <td><html:text property="backButtonLabel" size="30"/></td><td><html:text property="backButtonImage" size="50"/></td></tr>
<tr><td><bean:message key="surveyadmin.finishButton"/></td>
    <td><html:text property="finishButtonLabel" size="30"/></td><td><html:text property="finishButtonImage" size="50"/></td></tr>
<tr><td><bean:message key="survey.texts.cancelButtonTitle"/></td>
    <td><html:text property="cancelButtonLabel" size="30"/></td><td></td></tr>
</logic:equal>
<tr><td></td><td colspan="2"><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/surveyAdmin.do?action=viewSurveyAdmin" paramId="surveyId" paramName="surveyButtonsForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
