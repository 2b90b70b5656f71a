<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The panelist's page (PanelPortalAction.viewPanelistPortal, forward "panelistSurveys"): the
     surveys not completed and completed (TableListGenerator.getPanelResponseRows: name, started,
     completed, expires; parameter2 is the survey link). --%>
<% String pageTitleKey = "panelPortal.title"; %>
<html>
<%@ include file="/panelPortal/include/header.jspf" %>
<% String[] listTitles = { "panel.surveysIncompleted", "panel.surveysCompleted" };
   java.util.List[] lists = { portalForm.getSurveyListIncompleted(), portalForm.getSurveyListCompleted() };
   for (int l = 0; l < lists.length; l++) { %>
<h2><bean:message key="<%= listTitles[l] %>"/></h2>
<table class="surveys">
<tr><th><bean:message key="global.name"/></th><th><bean:message key="panel.started"/></th>
    <th><bean:message key="panelPortal.completed"/></th><th><bean:message key="panel.expires"/></th></tr>
<%   for (Object o : lists[l] == null ? java.util.Collections.emptyList() : lists[l]) {
       com.bridalix.survey.view.util.TableRowBean row = (com.bridalix.survey.view.util.TableRowBean) o; %>
<tr><td><a href="<%= com.bridalix.survey.view.util.Util.htmlEncode(row.getParameter2()) %>"><%= com.bridalix.survey.view.util.Util.htmlEncode(row.getColumn1()) %></a></td>
    <td><%= row.getColumn2() %></td><td><%= row.getColumn3() %></td><td><%= row.getColumn4() %></td></tr>
<%   } %>
</table>
<% } %>
</body>
</html>
