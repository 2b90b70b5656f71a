<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Test of the system URLs (SetupAction.viewTestSystemUrls, forward "testBaseUrl"): each host's base
     URL and whether it answered (setupForm.hosts: column1 URL, column2 status, HTML). --%>
<% String pageTitleKey = "systemInfo.hosts.testBaseUrl.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<table class="hosts">
<logic:iterate id="h" name="setupForm" property="hosts" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><bean:write name="h" property="column1" ignore="true"/></td><td><bean:write name="h" property="column2" ignore="true" filter="false"/></td></tr>
</logic:iterate>
</table>
</body>
</html>
