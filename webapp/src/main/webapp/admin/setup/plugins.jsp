<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ page import="com.bridalix.survey.plugin.Plugin, com.bridalix.survey.plugin.PluginManager" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Plugin list (PluginAction.viewPlugins, forward "plugins"): the rows of pluginForm.plugins
     (TableListGenerator.getPluginList: column1 name, with the loading error notice when the plugin
     is broken, column2 version and build, parameter1 class name), each plugin's loaded/broken state
     and a link to its settings (action=viewPluginSetup&pluginClassName=). --%>
<% String pageTitleKey = "systemInfo.plugin.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<table class="plugins">
<tr><th><bean:message key="global.name"/></th><th><bean:message key="plugins.version"/></th><th><bean:message key="plugins.status"/></th><th></th></tr>
<logic:iterate id="p" name="pluginForm" property="plugins" type="com.bridalix.survey.view.util.TableRowBean">
<% Plugin plugin = PluginManager.getPlugin(p.getParameter1()); %>
<tr>
  <td><bean:write name="p" property="column1" filter="false"/></td>
  <td><bean:write name="p" property="column2"/></td>
  <td><% if (plugin != null && plugin.getFailedToLoad()) { %><bean:message key="plugins.broken"/><% } else { %><bean:message key="plugins.loaded"/><% } %></td>
  <td><html:link page="/admin/plugin.do?action=viewPluginSetup" paramId="pluginClassName" paramName="p" paramProperty="parameter1"><bean:message key="plugins.settings"/></html:link></td>
</tr>
</logic:iterate>
</table>
</body>
</html>
