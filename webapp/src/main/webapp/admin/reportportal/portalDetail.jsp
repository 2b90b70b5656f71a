<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A report portal (ReportPortalAction.viewPortalDetail, forward "portalDetail"): name (HTML-encoded
     by the action), public address, creator, date; links to its items, edit, security, rename and
     copy screens with portalId. --%>
<% String pageTitleKey = "reportPortal.viewDetail.pageTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="portalId" name="reportPortalForm" property="portalId" type="java.lang.Long"/>
<% String pid = "portalId=" + portalId; %>
<table>
<tr><td><bean:message key="global.name"/></td><td><bean:write name="reportPortalForm" property="portalName" filter="false" ignore="true"/></td></tr>
<tr><td><bean:message key="reportPortal.url"/></td><td><a href="<bean:write name="reportPortalForm" property="portalUrl" ignore="true"/>"><bean:write name="reportPortalForm" property="portalUrl" ignore="true"/></a></td></tr>
<tr><td><bean:message key="report.createdBy"/></td><td><bean:write name="reportPortalForm" property="createdBy" ignore="true"/></td></tr>
<tr><td><bean:message key="report.createdDate"/></td><td><bean:write name="reportPortalForm" property="createdDate" ignore="true"/></td></tr>
</table>
<ul class="screens">
<li><html:link page="<%= \"/admin/reportPortalItem.do?action=viewPortalItems&\" + pid %>"><bean:message key="reportPortal.itemlist.pageTitle"/></html:link></li>
<li><html:link page="<%= \"/admin/reportPortal.do?action=viewEditPortal&\" + pid %>"><bean:message key="reportPortal.edit.pageTitle"/></html:link></li>
<li><html:link page="<%= \"/admin/reportPortal.do?action=viewPortalSecurity&\" + pid %>"><bean:message key="reportPortal.security.pageTitle"/></html:link></li>
<li><html:link page="<%= \"/admin/reportPortal.do?action=viewRenamePortal&\" + pid %>"><bean:message key="reportPortal.rename.pageTitle"/></html:link></li>
<li><html:link page="<%= \"/admin/reportPortal.do?action=viewCopyPortal&\" + pid %>"><bean:message key="reportPortal.copy.pageTitle"/></html:link></li>
<li><html:link page="/admin/reportPortal.do?action=listPortals"><bean:message key="reportPortal.list.pageTitle"/></html:link></li>
</ul>
</body>
</html>
