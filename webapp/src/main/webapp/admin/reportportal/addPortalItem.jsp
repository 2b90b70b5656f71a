<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New portal item (ReportPortalItemAction.viewAddPortalItem, forward "addPortalItem"): a text (isText, linkText) or a link (isLink: linkLabel, reportURL, a report's
     rpt.do address or any other, linkTitle, linkIconUrl). Posts action=addPortalItem with portalId, itemPos,
     zoneNo and reportId. --%>
<% String pageTitleKey = "reportPortal.itemAdd.pageTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportPortalItem">
<html:hidden property="action" value="addPortalItem"/>
<html:hidden property="portalId"/>
<html:hidden property="portalItemId"/>
<html:hidden property="itemPos"/>
<html:hidden property="zoneNo"/>
<html:hidden property="reportId"/>
<table>
<tr><td><html:checkbox property="isText" styleId="isText"/><label for="isText"><bean:message key="global.text"/></label></td>
    <td><html:textarea property="linkText" rows="4" cols="60"/></td></tr>
<tr><td><html:checkbox property="isLink" styleId="isLink"/><label for="isLink"><bean:message key="reportPortal.item.Report"/></label></td>
    <td><table>
    <tr><td><label for="linkLabel"><bean:message key="global.label"/></label></td><td><html:text property="linkLabel" styleId="linkLabel" size="50"/></td></tr>
    <tr><td><label for="reportURL"><bean:message key="reportPortal.url"/></label></td><td><html:text property="reportURL" styleId="reportURL" size="60"/></td></tr>
    <tr><td><label for="linkTitle"><bean:message key="reportPortal.linkTitle"/></label></td><td><html:text property="linkTitle" styleId="linkTitle" size="50"/></td></tr>
    <tr><td><label for="linkIconUrl"><bean:message key="global.image"/></label></td><td><html:text property="linkIconUrl" styleId="linkIconUrl" size="50"/></td></tr>
    </table></td></tr>
</table>
<html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/reportPortalItem.do?action=viewPortalItems" paramId="portalId" paramName="reportPortalItemForm" paramProperty="portalId"><bean:message key="button.cancel"/></html:link>
</html:form>
</body>
</html>
