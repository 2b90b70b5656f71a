<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Report portals (ReportPortalAction.listPortals, forward "listPortals"): reportPortalForm's
     portalTable (TableRowBean rows: column1 name, already HTML-encoded, column2 creator, column3-5
     copy, rename, delete, parameter1 portal id); each opens its detail (viewPortalDetail), copy,
     rename or delete screen with portalId. --%>
<% String pageTitleKey = "reportPortal.list.pageTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<table class="portals">
<logic:present name="reportPortalForm" property="portalTable">
<logic:iterate id="p" name="reportPortalForm" property="portalTable" type="com.bridalix.survey.view.util.TableRowBean">
<% String pid = "portalId=" + p.getParameter1(); %>
<tr><td><html:link page="<%= \"/admin/reportPortal.do?action=viewPortalDetail&\" + pid %>"><bean:write name="p" property="column1" filter="false"/></html:link></td>
    <td><bean:write name="p" property="column2" ignore="true"/></td>
    <td><html:link page="<%= \"/admin/reportPortal.do?action=viewCopyPortal&\" + pid %>"><bean:write name="p" property="column3"/></html:link></td>
    <td><html:link page="<%= \"/admin/reportPortal.do?action=viewRenamePortal&\" + pid %>"><bean:write name="p" property="column4"/></html:link></td>
    <td><html:link page="<%= \"/admin/reportPortal.do?action=deletePortal&\" + pid %>"><bean:write name="p" property="column5"/></html:link></td></tr>
</logic:iterate>
</logic:present>
</table>
<p><html:link page="/admin/reportPortal.do?action=viewAddPortal"><bean:message key="reportPortal.add.pageTitle"/></html:link></p>
</body>
</html>
