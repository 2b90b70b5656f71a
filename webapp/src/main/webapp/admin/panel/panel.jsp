<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The user's panel (PanelAction.viewPanel, forward "panel"): name, panelist count, the panel
     portal address where panelists sign up, the sign-up (profile) survey and its state. --%>
<% String pageTitleKey = "panel.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<%@ include file="/admin/panel/panelLinks.jspf" %>
<bean:define id="p" name="panelForm" type="com.bridalix.survey.view.admin.panel.PanelForm"/>
<table class="panel">
<tr><td><bean:message key="global.name"/></td><td><bean:write name="p" property="resourceName" ignore="true"/></td></tr>
<tr><td><bean:message key="panel.panelists"/></td><td><bean:write name="p" property="noOfPanelists"/></td></tr>
<tr><td><bean:message key="panel.portalUrl"/></td><td><a href="<bean:write name="p" property="panelPortalUrl" ignore="true"/>"><bean:write name="p" property="panelPortalUrl" ignore="true"/></a></td></tr>
<tr><td><bean:message key="panel.signUpSurvey"/></td><td>
<% if (p.getProfileSurveyId() <= 0) { %><bean:message key="panel.signUpSurveyStatusMessage.notCreated"/>
<% } else { %><html:link page="<%= \"/admin/surveyAdmin.do?action=viewSurveyAdmin&surveyId=\" + p.getProfileSurveyId() %>"><%= p.getProfileSurveyId() %></html:link>
<% if (!p.getIsSignUpSurveyValid()) { %> <bean:message key="panel.signUpSurveyStatusMessage.invalid"/><% } } %></td></tr>
</table>
</body>
</html>
