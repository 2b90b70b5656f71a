<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Survey look and feel (SurveyLookFeelAction.viewSurveyLookFeel, forward "surveyLookFeel"):
     posts action=saveSurveyLookFeel to /admin/surveyLookFeel.do with surveyLookFeelForm's fields:
     a predefined template (isSimple or isOldThemes with templateName) or an own CSS file (isAdvanced
     with css), an HTML template file holding <survey>, font, form width, column count, question
     numbering and progress bar. --%>
<% String pageTitleKey = "survey.lookFeel.pageTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/surveyLookFeel">
<html:hidden property="action" value="saveSurveyLookFeel"/>
<html:hidden property="surveyId"/>
<table>
<tr><td><bean:message key="survey.lookFeel.template"/></td>
    <td><label><html:checkbox property="isSimple"/> <bean:message key="surveyadmin.lookFeel.simple"/></label>
    <label><html:checkbox property="isOldThemes"/> <bean:message key="surveyadmin.lookFeel.oldThemes"/></label>
    <html:text property="templateName" styleId="templateName" size="40"/>
    <logic:notEmpty name="surveyLookFeelForm" property="templates"><logic:iterate id="group" name="surveyLookFeelForm" property="templates">
      <logic:iterate id="t" name="group"><bean:write name="t" property="name" ignore="true"/> </logic:iterate>
    </logic:iterate></logic:notEmpty></td></tr>
<tr><td><label for="css"><bean:message key="survey.lookFeel.CSS_file"/></label></td>
    <td><label><html:checkbox property="isAdvanced"/> <bean:message key="surveyadmin.lookFeel.advanced"/></label>
    <html:text property="css" styleId="css" size="60"/></td></tr>
<tr><td><label for="template"><bean:message key="surveyadmin.lookFeel.htmlFile"/></label></td>
    <td><html:text property="template" styleId="template" size="60"/></td></tr>
<tr><td><label for="customFont"><bean:message key="survey.lookFeel.fontFamily"/></label></td>
    <td><html:text property="customFont" styleId="customFont" size="60"/></td></tr>
<tr><td><label for="customFontUrl"><bean:message key="surveyadmin.lookFeel.fontUrl"/></label></td>
    <td><html:text property="customFontUrl" styleId="customFontUrl" size="60"/></td></tr>
<tr><td><label for="formWidth"><bean:message key="survey.lookFeel.formWidth"/></label></td>
    <td><html:text property="formWidth" styleId="formWidth" size="6"/></td></tr>
<tr><td><label for="columnCount"><bean:message key="survey.lookFeel.columnCount"/></label></td>
    <td><html:text property="columnCount" styleId="columnCount" size="6"/></td></tr>
<tr><td><label for="questionNumberingType"><bean:message key="surveyadmin.lookFeel.questionNumbering"/></label></td>
    <td><html:text property="questionNumberingType" styleId="questionNumberingType" size="6"/></td></tr>
<tr><td><label for="progressBar"><bean:message key="surveyadmin.lookFeel.progressBar"/></label></td>
    <td><html:checkbox property="progressBar" styleId="progressBar"/>
    <html:select property="progressBarText"><html:optionsCollection property="progressBarOptions" value="value" label="label"/></html:select></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/surveyAdmin.do?action=viewSurveyAdmin" paramId="surveyId" paramName="surveyLookFeelForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
<p><html:link page="/admin/surveyTexts.do?action=viewSurveyTexts" paramId="surveyId" paramName="surveyLookFeelForm" paramProperty="surveyId"><bean:message key="survey.texts.mainTextsTitle"/></html:link> |
<html:link page="/admin/surveyButtons.do?action=viewSurveyButtons" paramId="surveyId" paramName="surveyLookFeelForm" paramProperty="surveyId"><bean:message key="survey.texts.mainButtonsTitle"/></html:link> |
<html:link page="/admin/surveyLoginTexts.do?action=viewSurveyLoginTexts" paramId="surveyId" paramName="surveyLookFeelForm" paramProperty="surveyId"><bean:message key="survey.texts.loginButtonsTexts"/></html:link> |
<html:link page="/admin/surveyUploadTexts.do?action=viewSurveyUploadTexts" paramId="surveyId" paramName="surveyLookFeelForm" paramProperty="surveyId"><bean:message key="survey.texts.surveyUploadTextsTitle"/></html:link> |
<html:link page="/admin/customQuestionNumbers.do?action=viewCustomQuestionNumbers" paramId="surveyId" paramName="surveyLookFeelForm" paramProperty="surveyId"><bean:message key="surveyadmin.customQuestionNumbers"/></html:link></p>
</html:form>
</body>
</html>
