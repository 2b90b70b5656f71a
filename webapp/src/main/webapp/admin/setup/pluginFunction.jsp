<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Plugin function (PluginAction.viewPluginFunction, forward "pluginFunction"): the function's form
     (pluginForm.html, from Plugin.getFunctionHTML) posted with action=processFunction,
     pluginClassName, functionNo, origQueryString and the original request parameters (request
     attribute hiddenFields) to /admin/plugin.do (Plugin.processFunctionHTML); multipart when
     pluginForm.isMultipartForm. --%>
<% String pageTitleKey = "systemInfo.plugin.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<logic:equal name="pluginForm" property="isMultipartForm" value="true">
<html:form action="/admin/plugin" enctype="multipart/form-data">
<html:hidden property="action"/>
<html:hidden property="pluginClassName"/>
<html:hidden property="functionNo"/>
<html:hidden property="origQueryString"/>
<html:hidden property="isMultipartForm"/>
<%= request.getAttribute("hiddenFields") == null ? "" : request.getAttribute("hiddenFields") %>
<bean:write name="pluginForm" property="html" filter="false"/>
</html:form>
</logic:equal>
<logic:notEqual name="pluginForm" property="isMultipartForm" value="true">
<html:form action="/admin/plugin">
<html:hidden property="action"/>
<html:hidden property="pluginClassName"/>
<html:hidden property="functionNo"/>
<html:hidden property="origQueryString"/>
<%= request.getAttribute("hiddenFields") == null ? "" : request.getAttribute("hiddenFields") %>
<bean:write name="pluginForm" property="html" filter="false"/>
</html:form>
</logic:notEqual>
</body>
</html>
