<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- System settings (SetupAction.viewSystemSettings, forward "viewSystemSettings"): what setupForm
     holds about the system, mail servers, database and search index (passwords masked); the
     header shows the action's menu of setup actions. --%>
<% String pageTitleKey = "global.setup"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<table class="settings">
<tr><td><bean:message key="view.setup.version"/></td><td><bean:write name="setupForm" property="version" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.edition"/></td><td><bean:write name="setupForm" property="edition" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.isLite"/></td><td><bean:write name="setupForm" property="isLite" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.isCorporate"/></td><td><bean:write name="setupForm" property="isCorporate" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.language"/></td><td><bean:write name="setupForm" property="language" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.systemBaseUrl"/></td><td><bean:write name="setupForm" property="systemBaseUrl" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.preferredIP"/></td><td><bean:write name="setupForm" property="preferredIP" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.hostId"/></td><td><bean:write name="setupForm" property="hostId" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.characterEncoding"/></td><td><bean:write name="setupForm" property="characterEncoding" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.cache_size"/></td><td><bean:write name="setupForm" property="cache_size" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.errorVisibility"/></td><td><bean:write name="setupForm" property="errorVisibility" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.emailForErrors"/></td><td><bean:write name="setupForm" property="emailForErrors" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.maxStoreAttempt"/></td><td><bean:write name="setupForm" property="maxStoreAttempt" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.hideSurveysIfNoAccess"/></td><td><bean:write name="setupForm" property="hideSurveysIfNoAccess" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.fromName"/></td><td><bean:write name="setupForm" property="fromName" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.fromEmail"/></td><td><bean:write name="setupForm" property="fromEmail" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.mainMailServer"/></td><td><bean:write name="setupForm" property="mainMailServer" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.mainMailServerPort"/></td><td><bean:write name="setupForm" property="mainMailServerPort" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.mainMailServerUserName"/></td><td><bean:write name="setupForm" property="mainMailServerUserName" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.mainMailServerPassword"/></td><td><bean:write name="setupForm" property="mainMailServerPassword" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.mainMailServerEncryptionMethod"/></td><td><bean:write name="setupForm" property="mainMailServerEncryptionMethod" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.secondMailServer"/></td><td><bean:write name="setupForm" property="secondMailServer" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.secondMailServerPort"/></td><td><bean:write name="setupForm" property="secondMailServerPort" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.secondMailServerUserName"/></td><td><bean:write name="setupForm" property="secondMailServerUserName" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.secondMailServerPassword"/></td><td><bean:write name="setupForm" property="secondMailServerPassword" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.secondMailServerEncryptionMethod"/></td><td><bean:write name="setupForm" property="secondMailServerEncryptionMethod" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.databaseProductName"/></td><td><bean:write name="setupForm" property="databaseProductName" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.databaseProductVersion"/></td><td><bean:write name="setupForm" property="databaseProductVersion" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.databaseURL"/></td><td><bean:write name="setupForm" property="databaseURL" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.driverName"/></td><td><bean:write name="setupForm" property="driverName" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.driverVersion"/></td><td><bean:write name="setupForm" property="driverVersion" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.openConnections"/></td><td><bean:write name="setupForm" property="openConnections" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.javaVersion"/></td><td><bean:write name="setupForm" property="javaVersion" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.javaVendor"/></td><td><bean:write name="setupForm" property="javaVendor" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.searchIndexPath"/></td><td><bean:write name="setupForm" property="searchIndexPath" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.resourcesIndexed"/></td><td><bean:write name="setupForm" property="resourcesIndexed" ignore="true"/></td></tr>
</table>
</body>
</html>
