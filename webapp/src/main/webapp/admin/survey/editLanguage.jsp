<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit a translation (LanguageListAction.viewEditLanguage, forward "editLanguage"): posts
     action=editLanguage with languageCode (the translation's language), selectLanguage and the
     translator fields of addLanguage.jsp to /admin/languageList.do. --%>
<% String pageTitleKey = "surveyadmin.translations.edit"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<p><bean:message key="surveyadmin.translations.translatorUrl"/>: <bean:write name="languageListForm" property="translatorUrl" ignore="true"/></p>
<html:form action="/admin/languageList">
<html:hidden property="action" value="editLanguage"/>
<html:hidden property="surveyId"/>
<html:hidden property="languageCode"/>
<html:hidden property="subjectHidden"/>
<html:hidden property="messageHidden"/>
<table>
<tr><td><label for="selectLanguage"><bean:message key="surveyadmin.translations.language"/></label></td>
    <td><html:text property="selectLanguage" styleId="selectLanguage" size="10"/> <bean:message key="surveyadmin.translations.languageHelp"/></td></tr>
<tr><td><label for="translatorName"><bean:message key="surveyadmin.translations.translatorName"/></label></td>
    <td><html:text property="translatorName" styleId="translatorName" size="40"/></td></tr>
<tr><td><label for="translatorEmail"><bean:message key="surveyadmin.translations.translatorEmail"/></label></td>
    <td><html:text property="translatorEmail" styleId="translatorEmail" size="40"/></td></tr>
<tr><td><label for="translationCSS"><bean:message key="surveyadmin.translations.css"/></label></td>
    <td><html:text property="translationCSS" styleId="translationCSS" size="60"/></td></tr>
<tr><td><label for="emailMessageOn"><bean:message key="surveyadmin.translations.sendMail"/></label></td>
    <td><html:checkbox property="emailMessageOn" styleId="emailMessageOn"/></td></tr>
<tr><td><label for="subject"><bean:message key="surveyadmin.translations.subject"/></label></td>
    <td><html:text property="subject" styleId="subject" size="60"/></td></tr>
<tr><td><label for="emailMessage"><bean:message key="surveyadmin.translations.message"/></label></td>
    <td><html:textarea property="emailMessage" styleId="emailMessage" rows="8" cols="80"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/languageList.do?action=viewLanguageList" paramId="surveyId" paramName="languageListForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
