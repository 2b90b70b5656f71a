<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The surveys a panelist was invited to (PanelistAction.viewPanelistSurveys, forward
     "panelistSurveyInfo"): surveyListIncompleted and surveyListCompleted rows (TableRowBean: column1
     survey, column2 started, column3 completed, column4 expires, column5 view caption, parameter2
     the panelist's survey address). --%>
<% String pageTitleKey = "panel.panelistSurveys"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<%@ include file="/admin/panel/panelLinks.jspf" %>
<% String[] lists = { "surveyListIncompleted", "surveyListCompleted" }; String[] titles = { "panel.surveysIncompleted", "panel.surveysCompleted" };
   for (int l = 0; l < lists.length; l++) { %>
<h2><bean:message key="<%= titles[l] %>"/></h2>
<table class="surveys">
<tr><th><bean:message key="global.surveys"/></th><th><bean:message key="panel.started"/></th><th><bean:message key="invitees.completed"/></th><th><bean:message key="panel.expires"/></th></tr>
<logic:present name="panelistForm" property="<%= lists[l] %>">
<logic:iterate id="row" name="panelistForm" property="<%= lists[l] %>" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><a href="<%= com.bridalix.survey.view.util.Util.htmlEncode(row.getParameter2()) %>"><bean:write name="row" property="column1"/></a></td>
  <td><bean:write name="row" property="column2"/></td><td><bean:write name="row" property="column3"/></td><td><bean:write name="row" property="column4"/></td></tr>
</logic:iterate>
</logic:present>
</table>
<% } %>
<p><bean:message key="invitees.completed"/>: <bean:write name="panelistForm" property="completedCount" ignore="true"/></p>
</body>
</html>
