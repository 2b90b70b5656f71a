<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Survey or poll texts (SurveyTextsAction.viewSurveyTexts / viewSurveyTextsRefreshed, forward
     "surveyTexts"): posts action=saveSurveyTexts with the texts of surveyTextsForm to
     /admin/surveyTexts.do; a stored header or footer chosen in a list is added with
     action=viewSurveyTextsRefreshed; a header or footer name stores the text as a new one. --%>
<% String pageTitleKey = "survey.texts.mainTextsTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/surveyTexts">
<html:hidden property="surveyId"/>
<html:hidden property="isPoll"/>
<table>
<tr><td><label for="surveyHeading"><bean:message key="survey.texts.header"/></label></td>
    <td><html:text property="surveyHeading" styleId="surveyHeading" size="80"/></td></tr>
<logic:equal name="surveyTextsForm" property="isPoll" value="false">
<tr><td><label for="surveyWindowTitle"><bean:message key="surveyadmin.windowTitle"/></label></td>
    <td><html:text property="surveyWindowTitle" styleId="surveyWindowTitle" size="80"/></td></tr>
</logic:equal>
<tr><td><label for="surveyIntro"><bean:message key="survey.texts.introduction"/></label></td>
    <td><html:textarea property="surveyIntro" styleId="surveyIntro" rows="5" cols="80"/></td></tr>
<tr><td><label for="thankYouNote"><bean:message key="surveyadmin.thankYouNote"/></label></td>
    <td><html:textarea property="thankYouNote" styleId="thankYouNote" rows="5" cols="80"/></td></tr>
<logic:equal name="surveyTextsForm" property="isPoll" value="true">
<tr><td><label for="pollSeeResultLabel"><bean:message key="surveyadmin.pollSeeResultLabel"/></label></td>
    <td><html:text property="pollSeeResultLabel" styleId="pollSeeResultLabel" size="80"/></td></tr>
<tr><td><label for="pollTotalCountLabel"><bean:message key="surveyadmin.pollTotalCountLabel"/></label></td>
    <td><html:text property="pollTotalCountLabel" styleId="pollTotalCountLabel" size="80"/></td></tr>
</logic:equal>
<tr><td><a name="headerAnchor"></a><label for="header"><bean:message key="surveyadmin.header"/></label></td>
    <td><html:textarea property="header" styleId="header" rows="5" cols="80"/><br/>
    <html:select property="headerId"><html:option value="0">-</html:option>
      <html:optionsCollection property="headerList" value="listItemId" label="listItemName"/></html:select>
    <bean:message key="surveyadmin.saveAsName"/> <html:text property="headerName" size="30"/></td></tr>
<tr><td><a name="tabletHeaderAnchor"></a><label for="tabletHeader"><bean:message key="survey.texts.tabletHeader"/></label></td>
    <td><html:textarea property="tabletHeader" styleId="tabletHeader" rows="5" cols="80"/><br/>
    <html:select property="tabletHeaderId"><html:option value="0">-</html:option>
      <html:optionsCollection property="tabletHeaderList" value="listItemId" label="listItemName"/></html:select>
    <bean:message key="surveyadmin.saveAsName"/> <html:text property="tabletHeaderName" size="30"/></td></tr>
<tr><td><a name="mobileHeaderAnchor"></a><label for="mobileHeader"><bean:message key="survey.texts.mobileHeader"/></label></td>
    <td><html:textarea property="mobileHeader" styleId="mobileHeader" rows="5" cols="80"/><br/>
    <html:select property="mobileHeaderId"><html:option value="0">-</html:option>
      <html:optionsCollection property="mobileHeaderList" value="listItemId" label="listItemName"/></html:select>
    <bean:message key="surveyadmin.saveAsName"/> <html:text property="mobileHeaderName" size="30"/></td></tr>
<tr><td><a name="footerAnchor"></a><label for="footer"><bean:message key="survey.texts.footer"/></label></td>
    <td><html:textarea property="footer" styleId="footer" rows="5" cols="80"/><br/>
    <html:select property="footerId"><html:option value="0">-</html:option>
      <html:optionsCollection property="footerList" value="listItemId" label="listItemName"/></html:select>
    <bean:message key="surveyadmin.saveAsName"/> <html:text property="footerName" size="30"/></td></tr>
<tr><td></td><td>
    <button type="submit" name="action" value="saveSurveyTexts"><bean:message key="button.save"/></button>
    <button type="submit" name="action" value="viewSurveyTextsRefreshed"><bean:message key="surveyadmin.addChosen"/></button>
    <html:link page="/admin/surveyAdmin.do?action=viewSurveyAdmin" paramId="surveyId" paramName="surveyTextsForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
