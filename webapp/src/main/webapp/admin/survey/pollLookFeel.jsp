<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Poll look and feel (SurveyLookFeelAction.viewPollLookFeel / selectAdvancedPollStyle, forward
     "pollLookFeel"): posts action=savePollLookFeel to /admin/surveyLookFeel.do with form width,
     column count, question numbering and either a chart template (templateName) or an own style
     (isAdvanced with pollStyleCustom); action=selectAdvancedPollStyle loads the style of
     selectedStyleAdvanced into pollStyleCustom. --%>
<% String pageTitleKey = "survey.lookFeel.pageTitle.poll"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/surveyLookFeel">
<html:hidden property="surveyId"/>
<html:hidden property="isPoll"/>
<table>
<tr><td><label for="templateName"><bean:message key="survey.lookFeel.template"/></label></td>
    <td><html:select property="templateName" styleId="templateName">
      <logic:notEmpty name="surveyLookFeelForm" property="templates"><logic:iterate id="group" name="surveyLookFeelForm" property="templates">
      <logic:iterate id="t" name="group"><bean:define id="tName" name="t" property="name" type="java.lang.String"/><html:option value="<%= tName %>"><%= tName %></html:option></logic:iterate>
      </logic:iterate></logic:notEmpty></html:select></td></tr>
<tr><td><label for="pollStyleCustom"><bean:message key="surveyadmin.lookFeel.advanced"/></label></td>
    <td><html:checkbox property="isAdvanced"/>
    <html:select property="selectedStyleAdvanced"><html:option value="">-</html:option>
      <logic:notEmpty name="surveyLookFeelForm" property="selectStyleAdvancedList"><html:optionsCollection property="selectStyleAdvancedList" value="name" label="name"/></logic:notEmpty></html:select>
    <button type="submit" name="action" value="selectAdvancedPollStyle"><bean:message key="surveyadmin.select"/></button><br/>
    <html:textarea property="pollStyleCustom" styleId="pollStyleCustom" rows="10" cols="80"/></td></tr>
<tr><td><label for="formWidth"><bean:message key="survey.lookFeel.formWidth"/></label></td>
    <td><html:text property="formWidth" styleId="formWidth" size="6"/></td></tr>
<tr><td><label for="columnCount"><bean:message key="survey.lookFeel.columnCount"/></label></td>
    <td><html:text property="columnCount" styleId="columnCount" size="6"/></td></tr>
<tr><td><label for="questionNumberingType"><bean:message key="surveyadmin.lookFeel.questionNumbering"/></label></td>
    <td><html:text property="questionNumberingType" styleId="questionNumberingType" size="6"/></td></tr>
<tr><td></td><td><button type="submit" name="action" value="savePollLookFeel"><bean:message key="button.save"/></button>
    <html:link page="/admin/surveyAdmin.do?action=viewSurveyAdmin" paramId="surveyId" paramName="surveyLookFeelForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
<p><html:link page="/admin/surveyTexts.do?action=viewSurveyTexts" paramId="surveyId" paramName="surveyLookFeelForm" paramProperty="surveyId"><bean:message key="survey.texts.mainTextsTitle.polls"/></html:link> |
<html:link page="/admin/surveyButtons.do?action=viewSurveyButtons" paramId="surveyId" paramName="surveyLookFeelForm" paramProperty="surveyId"><bean:message key="survey.texts.mainButtonsTitle.polls"/></html:link></p>
</html:form>
</body>
</html>
