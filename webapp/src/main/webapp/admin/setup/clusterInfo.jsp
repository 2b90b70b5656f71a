<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Cluster information (SetupAction.viewClusterInfo, forward "clusterInfo"): local and cluster time,
     the cluster members (hosts: column1 address, column2 member, column3 response time), the
     scheduled tasks (column1 id, column2 name, column3 status, column4 executor) and the cached
     respondents (column1 id, column2 started, column3 last update) of setupForm. --%>
<% String pageTitleKey = "systemInfo.clusterInfo.action"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<table class="times">
<tr><td><bean:message key="view.setup.localSystemTime"/></td><td><bean:write name="setupForm" property="localSystemTime" ignore="true"/></td></tr>
<tr><td><bean:message key="view.setup.clusterTime"/></td><td><bean:write name="setupForm" property="clusterTime" ignore="true"/></td></tr>
</table>
<h2><bean:message key="view.setup.hosts"/></h2>
<table class="hosts">
<logic:notEmpty name="setupForm" property="hosts">
<logic:iterate id="h" name="setupForm" property="hosts" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><bean:write name="h" property="column1" ignore="true"/></td><td><bean:write name="h" property="column2" ignore="true"/></td><td><bean:write name="h" property="column3" ignore="true"/></td></tr>
</logic:iterate>
</logic:notEmpty>
</table>
<h2><bean:message key="view.setup.scheduledTasks"/></h2>
<table class="tasks">
<logic:notEmpty name="setupForm" property="scheduledTasks">
<logic:iterate id="t" name="setupForm" property="scheduledTasks" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><bean:write name="t" property="column1" ignore="true"/></td><td><bean:write name="t" property="column2" ignore="true"/></td><td><bean:write name="t" property="column3" ignore="true"/></td><td><bean:write name="t" property="column4" ignore="true"/></td></tr>
</logic:iterate>
</logic:notEmpty>
</table>
<h2><bean:message key="view.setup.cachedRespondents"/></h2>
<table class="respondents">
<logic:notEmpty name="setupForm" property="cachedRespondents">
<logic:iterate id="r" name="setupForm" property="cachedRespondents" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><bean:write name="r" property="column1" ignore="true"/></td><td><bean:write name="r" property="column2" ignore="true"/></td><td><bean:write name="r" property="column3" ignore="true"/></td></tr>
</logic:iterate>
</logic:notEmpty>
</table>
</body>
</html>
