<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A panelist's profile (PanelistAction.viewPanelist, forward "panelist"): the panelist's answers
     are the profile (sign-up) survey profileSurveyId, opened for the panelist (p) with the profile
     ticket (k). --%>
<% String pageTitleKey = "panel.panelist"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<%@ include file="/admin/panel/panelLinks.jspf" %>
<bean:define id="pf" name="panelistForm" type="com.bridalix.survey.view.admin.panel.PanelistForm"/>
<p><a href="<%= request.getContextPath() + "/s?s=" + pf.getProfileSurveyId() + "&p=" + pf.getProfilePanelistId() + "&k=" + java.net.URLEncoder.encode(String.valueOf(pf.getProfileTicket()), "UTF-8") %>"><bean:message key="panel.profile"/></a></p>
</body>
</html>
