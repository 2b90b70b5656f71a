<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Plugin settings of the older plugin API (PluginAction.viewPluginSetup, forward "pluginSetupOld"):
     pluginForm.html (Plugin.getSetupHTML()) posted with action=process, pluginClassName and
     isOldProcessSetup=true to /admin/plugin.do (Plugin.processSetup(parameters)). --%>
<% String pageTitleKey = "systemInfo.plugin.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/plugin">
<html:hidden property="action"/>
<html:hidden property="pluginClassName"/>
<input type="hidden" name="isOldProcessSetup" value="true">
<bean:write name="pluginForm" property="html" filter="false"/>
</html:form>
<p><html:link page="/admin/plugin.do?action=viewPlugins"><bean:message key="systemInfo.plugin.title"/></html:link></p>
</body>
</html>
