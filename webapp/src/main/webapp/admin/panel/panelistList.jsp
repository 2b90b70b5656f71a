<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The panel's panelists (PanelistAction.viewPanelistList, forward "panelistList"): panelistList
     rows (TableRowBean: column1 name, column2 e-mail, column3 subscribed or not, column4 change
     password, column5 delete, parameter1 panelist id); page links carry fromRow. --%>
<% String pageTitleKey = "panel.panelists"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<%@ include file="/admin/panel/panelLinks.jspf" %>
<bean:define id="pl" name="panelistForm" type="com.bridalix.survey.view.admin.panel.PanelistForm"/>
<table class="panelists">
<tr><th><bean:message key="global.name"/></th><th><bean:message key="global.email"/></th><th><bean:message key="panel.panelistStatus"/></th><th></th><th></th><th></th></tr>
<logic:iterate id="row" name="panelistForm" property="panelistList" type="com.bridalix.survey.view.util.TableRowBean">
<% String q = "&panelId=" + pl.getPanelId() + "&panelistId=" + row.getParameter1(); %>
<tr>
  <td><html:link page="<%= \"/admin/panelist.do?action=viewPanelist\" + q %>"><bean:write name="row" property="column1"/></html:link></td>
  <td><bean:write name="row" property="column2"/></td>
  <td><bean:write name="row" property="column3"/></td>
  <td><html:link page="<%= \"/admin/panelist.do?action=viewPanelistSurveys\" + q %>"><bean:message key="panel.panelistSurveys"/></html:link></td>
  <td><html:link page="<%= \"/admin/panelist.do?action=viewChangePassword\" + q %>"><bean:write name="row" property="column4"/></html:link></td>
  <td><html:link page="<%= \"/admin/panelist.do?action=deletePanelist\" + q %>"><bean:write name="row" property="column5"/></html:link></td>
</tr>
</logic:iterate>
</table>
<p class="pages">
<% if (pl.getPages() != null) for (java.util.Iterator it = pl.getPages().iterator(); it.hasNext(); ) {
     com.bridalix.survey.view.util.MenuListItem pg = (com.bridalix.survey.view.util.MenuListItem) it.next(); %>
<html:link page="<%= \"/admin/panelist.do?action=viewPanelistList&fromRow=\" + ((pg.getResourceId() - 1) * 50 + 1) %>"><%= pg.getLabel() %></html:link>
<% } %>
</p>
</body>
</html>
