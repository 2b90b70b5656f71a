<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit the system settings (SetupAction.viewEditSystemSettings, forward "editSystemSettings"): posts action=editSystemSettings with systemBaseUrl, preferredIP, language, characterEncoding, cache_size, errorVisibility, emailForErrors, maxStoreAttempt, hideSurveysIfNoAccess, fromName, fromEmail, mainMailServer, mainMailServerPort, mainMailServerUserName, mainMailServerPassword, mainMailServerEncryptionMethod, secondMailServer, secondMailServerPort, secondMailServerUserName, secondMailServerPassword, secondMailServerEncryptionMethod, surveyToBeIndexed, folderToBeIndexed, userToBeIndexed to /admin/setup.do. --%>
<% String pageTitleKey = "view.setup.edit"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/setup">
<html:hidden property="action" value="editSystemSettings"/>
<table>
<tr><td><label for="systemBaseUrl"><bean:message key="view.setup.systemBaseUrl"/></label></td>
    <td><html:text property="systemBaseUrl" styleId="systemBaseUrl" size="60"/></td></tr>
<tr><td><label for="preferredIP"><bean:message key="view.setup.preferredIP"/></label></td>
    <td><html:text property="preferredIP" styleId="preferredIP" size="60"/></td></tr>
<tr><td><label for="language"><bean:message key="view.setup.language"/></label></td>
    <td><html:text property="language" styleId="language" size="60"/></td></tr>
<tr><td><label for="characterEncoding"><bean:message key="view.setup.characterEncoding"/></label></td>
    <td><html:text property="characterEncoding" styleId="characterEncoding" size="60"/></td></tr>
<tr><td><label for="cache_size"><bean:message key="view.setup.cache_size"/></label></td>
    <td><html:text property="cache_size" styleId="cache_size" size="60"/></td></tr>
<tr><td><label for="errorVisibility"><bean:message key="view.setup.errorVisibility"/></label></td>
    <td><html:text property="errorVisibility" styleId="errorVisibility" size="60"/></td></tr>
<tr><td><label for="emailForErrors"><bean:message key="view.setup.emailForErrors"/></label></td>
    <td><html:text property="emailForErrors" styleId="emailForErrors" size="60"/></td></tr>
<tr><td><label for="maxStoreAttempt"><bean:message key="view.setup.maxStoreAttempt"/></label></td>
    <td><html:text property="maxStoreAttempt" styleId="maxStoreAttempt" size="60"/></td></tr>
<tr><td><label for="hideSurveysIfNoAccess"><bean:message key="view.setup.hideSurveysIfNoAccess"/></label></td>
    <td><html:checkbox property="hideSurveysIfNoAccess" styleId="hideSurveysIfNoAccess" value="true"/></td></tr>
<tr><td><label for="fromName"><bean:message key="view.setup.fromName"/></label></td>
    <td><html:text property="fromName" styleId="fromName" size="60"/></td></tr>
<tr><td><label for="fromEmail"><bean:message key="view.setup.fromEmail"/></label></td>
    <td><html:text property="fromEmail" styleId="fromEmail" size="60"/></td></tr>
<tr><td><label for="mainMailServer"><bean:message key="view.setup.mainMailServer"/></label></td>
    <td><html:text property="mainMailServer" styleId="mainMailServer" size="60"/></td></tr>
<tr><td><label for="mainMailServerPort"><bean:message key="view.setup.mainMailServerPort"/></label></td>
    <td><html:text property="mainMailServerPort" styleId="mainMailServerPort" size="60"/></td></tr>
<tr><td><label for="mainMailServerUserName"><bean:message key="view.setup.mainMailServerUserName"/></label></td>
    <td><html:text property="mainMailServerUserName" styleId="mainMailServerUserName" size="60"/></td></tr>
<tr><td><label for="mainMailServerPassword"><bean:message key="view.setup.mainMailServerPassword"/></label></td>
    <td><html:password property="mainMailServerPassword" styleId="mainMailServerPassword" redisplay="false"/></td></tr>
<tr><td><label for="mainMailServerEncryptionMethod"><bean:message key="view.setup.mainMailServerEncryptionMethod"/></label></td>
    <td><html:text property="mainMailServerEncryptionMethod" styleId="mainMailServerEncryptionMethod" size="60"/></td></tr>
<tr><td><label for="secondMailServer"><bean:message key="view.setup.secondMailServer"/></label></td>
    <td><html:text property="secondMailServer" styleId="secondMailServer" size="60"/></td></tr>
<tr><td><label for="secondMailServerPort"><bean:message key="view.setup.secondMailServerPort"/></label></td>
    <td><html:text property="secondMailServerPort" styleId="secondMailServerPort" size="60"/></td></tr>
<tr><td><label for="secondMailServerUserName"><bean:message key="view.setup.secondMailServerUserName"/></label></td>
    <td><html:text property="secondMailServerUserName" styleId="secondMailServerUserName" size="60"/></td></tr>
<tr><td><label for="secondMailServerPassword"><bean:message key="view.setup.secondMailServerPassword"/></label></td>
    <td><html:password property="secondMailServerPassword" styleId="secondMailServerPassword" redisplay="false"/></td></tr>
<tr><td><label for="secondMailServerEncryptionMethod"><bean:message key="view.setup.secondMailServerEncryptionMethod"/></label></td>
    <td><html:text property="secondMailServerEncryptionMethod" styleId="secondMailServerEncryptionMethod" size="60"/></td></tr>
<tr><td><label for="surveyToBeIndexed"><bean:message key="view.setup.surveyToBeIndexed"/></label></td>
    <td><html:checkbox property="surveyToBeIndexed" styleId="surveyToBeIndexed" value="true"/></td></tr>
<tr><td><label for="folderToBeIndexed"><bean:message key="view.setup.folderToBeIndexed"/></label></td>
    <td><html:checkbox property="folderToBeIndexed" styleId="folderToBeIndexed" value="true"/></td></tr>
<tr><td><label for="userToBeIndexed"><bean:message key="view.setup.userToBeIndexed"/></label></td>
    <td><html:checkbox property="userToBeIndexed" styleId="userToBeIndexed" value="true"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/setup.do?action=viewSystemSettings"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
