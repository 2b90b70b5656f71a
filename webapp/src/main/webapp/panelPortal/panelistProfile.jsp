<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The panelist's profile (PanelPortalAction.viewEditProfile, forward "panelistProfile"): the
     panel's sign-up survey taken as this panelist (s = profileSurveyId, p = profilePanelistId,
     ticket = profileTicket, w = profileKey, as RespondentHandler checks them). --%>
<% String pageTitleKey = "panel.profile"; %>
<html>
<%@ include file="/panelPortal/include/header.jspf" %>
<% StringBuffer profileUrl = new StringBuffer(request.getContextPath() + "/s?s=" + portalForm.getProfileSurveyId());
   com.bridalix.survey.view.util.Util.addUrlParameter(profileUrl, "p", portalForm.getProfilePanelistId() + "", false);
   com.bridalix.survey.view.util.Util.addUrlParameter(profileUrl, "ticket", portalForm.getProfileTicket(), false);
   com.bridalix.survey.view.util.Util.addUrlParameter(profileUrl, "w", portalForm.getProfileKey(), false); %>
<iframe id="profileSurvey" src="<%= com.bridalix.survey.view.util.Util.htmlEncode(profileUrl.toString()) %>" width="100%" height="600" frameborder="0"></iframe>
</body>
</html>
