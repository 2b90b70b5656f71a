<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The survey's translations (LanguageListAction.viewLanguageList, forward "languageList"): the
     survey's own language and a row per translation (languages: language, translator name and
     e-mail) with links to translate it (/admin/editSurveyText.do?action=viewTranslate), edit and
     delete it; links to add a translation and to mark all translations up to date. --%>
<% String pageTitleKey = "surveyadmin.translations.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="surveyId" name="languageListForm" property="surveyId" type="java.lang.Long"/>
<% String s = "surveyId=" + surveyId; %>
<p><bean:message key="surveyadmin.translations.surveyLanguage"/>: <bean:write name="languageListForm" property="surveyLanguage" ignore="true"/></p>
<p><html:link page="<%= \"/admin/languageList.do?action=viewAddLanguage&\" + s %>"><bean:message key="surveyadmin.translations.add"/></html:link> |
<html:link page="<%= \"/admin/languageList.do?action=setAllUpToDate&\" + s %>"><bean:message key="surveyadmin.translations.setAllUpToDate"/></html:link> |
<html:link page="<%= \"/admin/editSurveyText.do?action=viewEditQuestionAndSectionTexts&\" + s %>"><bean:message key="surveyadmin.translations.editTexts"/></html:link> |
<html:link page="<%= \"/admin/surveyAdmin.do?action=viewSurveyAdmin&\" + s %>"><bean:message key="survey.admin.title"/></html:link></p>
<table>
<tr><th><bean:message key="surveyadmin.translations.language"/></th><th><bean:message key="surveyadmin.translations.translator"/></th><th></th><th></th></tr>
<logic:notEmpty name="languageListForm" property="languages">
<logic:iterate id="row" name="languageListForm" property="languages" type="com.bridalix.survey.view.util.TableRowBean">
<% String l = s + "&langCo=" + row.getParameter3(); %>
<tr><td><bean:write name="row" property="column1"/></td>
    <td><bean:write name="row" property="column2" ignore="true"/> <bean:write name="row" property="column3" ignore="true"/></td>
    <td><html:link page="<%= \"/admin/editSurveyText.do?action=viewTranslate&\" + l %>"><bean:message key="surveyadmin.translations.translate"/></html:link></td>
    <td><html:link page="<%= \"/admin/languageList.do?action=viewEditLanguage&\" + l %>"><bean:message key="surveyadmin.edit"/></html:link> |
    <html:link page="<%= \"/admin/languageList.do?action=deleteLanguage&\" + l %>"><bean:message key="button.delete"/></html:link></td></tr>
</logic:iterate>
</logic:notEmpty>
</table>
</body>
</html>
