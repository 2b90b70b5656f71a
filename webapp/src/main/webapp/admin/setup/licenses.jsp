<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Licences (SetupAction.viewEditLicenses, forward "licenses"): this host's ID, base URL, licence key
     and status from setupForm, and with a valid clustering licence the other hosts (hosts: column1
     host ID, column2 base URL, column3 key, column4 edition, column5 days left, column6 users,
     column7 status). Posts action=editLicenses, ipBasedSystemUrl, licenseCode and hostId_<n>,
     baseUrl_<n>, license_<n> for each host row (and one empty row) to /admin/setup.do. --%>
<% String pageTitleKey = "systemInfo.menu.administrateLicenses"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/setup">
<html:hidden property="action" value="editLicenses"/>
<table class="license">
<tr><td><bean:message key="view.setup.hostId"/></td><td><bean:write name="setupForm" property="hostId" ignore="true"/></td></tr>
<tr><td><label for="ipBasedSystemUrl"><bean:message key="view.setup.systemBaseUrl"/></label></td>
    <td><html:text property="ipBasedSystemUrl" styleId="ipBasedSystemUrl" size="60"/></td></tr>
<tr><td><label for="licenseCode"><bean:message key="view.setup.licenseCode"/></label></td>
    <td><html:textarea property="licenseCode" styleId="licenseCode" rows="4" cols="60"/></td></tr>
<tr><td><bean:message key="view.setup.licenseStatus"/></td><td><bean:write name="setupForm" property="licenseStatusMessage" ignore="true"/>
    <bean:write name="setupForm" property="daysUntilExpirationMsg" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.maxNoOfUsers"/></td><td><bean:write name="setupForm" property="maxNoOfUsers" ignore="true"/></td></tr>
</table>
<logic:equal name="setupForm" property="isClustering" value="true">
<h2><bean:message key="view.setup.hosts"/></h2>
<table class="hosts">
<% int n = 0; %>
<logic:iterate id="h" name="setupForm" property="hosts" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><input type="text" name="hostId_<%= n %>" value="<bean:write name="h" property="column1" ignore="true"/>"></td>
    <td><input type="text" name="baseUrl_<%= n %>" value="<bean:write name="h" property="column2" ignore="true"/>" size="40"></td>
    <td><input type="text" name="license_<%= n %>" value="<bean:write name="h" property="column3" ignore="true"/>" size="40"></td>
    <td><bean:write name="h" property="column4" ignore="true"/></td><td><bean:write name="h" property="column5" ignore="true"/></td>
    <td><bean:write name="h" property="column6" ignore="true"/></td><td><bean:write name="h" property="column7" ignore="true" filter="false"/></td></tr>
<% n++; %>
</logic:iterate>
<tr><td><input type="text" name="hostId_<%= n %>"></td><td><input type="text" name="baseUrl_<%= n %>" size="40"></td><td><input type="text" name="license_<%= n %>" size="40"></td></tr>
</table>
</logic:equal>
<p><html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/setup.do?action=viewSystemSettings"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
