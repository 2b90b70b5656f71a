<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Who may open a report portal (ReportPortalAction.viewPortalSecurity, forward "portalSecurity"):
     authenticationType 1 anyone, 0 users with access, 2 a password (authenticationPassword), 3 a login
     plugin (authPluginClass of reportPortalLoginPluginList); posts action=savePortalSecurity and
     portalId. --%>
<% String pageTitleKey = "reportPortal.security.pageTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportPortal">
<html:hidden property="action" value="savePortalSecurity"/>
<html:hidden property="portalId"/>
<p><label><html:radio property="authenticationType" value="1"/><bean:message key="reportPortal.security.public"/></label></p>
<p><label><html:radio property="authenticationType" value="0"/><bean:message key="reportPortal.security.users"/></label></p>
<p><label><html:radio property="authenticationType" value="2"/><bean:message key="reportPortal.security.password"/></label>
   <html:password property="authenticationPassword" redisplay="true" size="20"/></p>
<logic:equal name="reportPortalForm" property="authPluginsExists" value="true">
<p><label><html:radio property="authenticationType" value="3"/><bean:message key="reportPortal.security.plugin"/></label>
   <html:select property="authPluginClass"><html:optionsCollection property="reportPortalLoginPluginList" label="pluginTitle" value="pluginClassName"/></html:select></p>
</logic:equal>
<html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/reportPortal.do?action=viewPortalDetail" paramId="portalId" paramName="reportPortalForm" paramProperty="portalId"><bean:message key="button.cancel"/></html:link>
</html:form>
</body>
</html>
