<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The items of a report portal by zone (ReportPortalItemAction.viewPortalItems, forward
     "listPortalItems"): portalItemTable holds one TableBean per zone (title the zone number; rows:
     column1 text, parameter2 the item's position). Items are edited, moved or deleted by portalId
     and itemPos; a new item goes into a zone (viewAddPortalItem with zoneNo and itemPos, the
     position after the zone's items, attribute1). --%>
<% String pageTitleKey = "reportPortal.itemlist.pageTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="portalId" name="reportPortalItemForm" property="portalId" type="java.lang.Long"/>
<% String pid = "portalId=" + portalId; %>
<logic:present name="reportPortalItemForm" property="portalItemTable">
<logic:iterate id="zone" name="reportPortalItemForm" property="portalItemTable" type="com.bridalix.survey.view.util.TableBean">
<h2><bean:message key="reportPortal.zone"/> <%= zone.getTitle() %></h2>
<table class="items">
<logic:iterate id="item" name="zone" type="com.bridalix.survey.view.util.TableRowBean">
<% String p = pid + "&itemPos=" + item.getParameter2(); %>
<tr><td><html:link page="<%= \"/admin/reportPortalItem.do?action=viewEditPortalItem&\" + p %>"><bean:write name="item" property="column1" filter="false"/></html:link></td>
    <td><html:link page="<%= \"/admin/reportPortalItem.do?action=moveItemUp&\" + p %>"><bean:message key="report.moveUp"/></html:link></td>
    <td><html:link page="<%= \"/admin/reportPortalItem.do?action=moveItemDown&\" + p %>"><bean:message key="report.moveDown"/></html:link></td>
    <td><html:link page="<%= \"/admin/reportPortalItem.do?action=deleteItem&\" + p %>"><bean:message key="global.delete"/></html:link></td></tr>
</logic:iterate>
</table>
<p><html:link page="<%= \"/admin/reportPortalItem.do?action=viewAddPortalItem&\" + pid + \"&zoneNo=\" + zone.getAttribute2() + \"&itemPos=\" + zone.getAttribute1() %>"><bean:message key="reportPortal.itemAdd.pageTitle"/></html:link></p>
</logic:iterate>
</logic:present>
<p><html:link page="<%= \"/admin/reportPortal.do?action=viewPortalDetail&\" + pid %>"><bean:message key="reportPortal.viewDetail.pageTitle"/></html:link></p>
</body>
</html>
