<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Preview of the sign-up survey for the panel's owner (PanelPortalAction.previewProfileForm,
     forward "panelistProfilePreview"): the survey as the administrators' preview (/admin/s) with the
     survey label as tr (profileTicket) and action=previewProfileForm. --%>
<% String pageTitleKey = "panel.profile"; %>
<html>
<%@ include file="/panelPortal/include/header.jspf" %>
<% StringBuffer previewUrl = new StringBuffer(request.getContextPath() + "/admin/s?s=" + portalForm.getProfileSurveyId());
   com.bridalix.survey.view.util.Util.addUrlParameter(previewUrl, "tr", portalForm.getProfileTicket(), false);
   com.bridalix.survey.view.util.Util.addUrlParameter(previewUrl, "action", "previewProfileForm", false); %>
<iframe id="profileSurvey" src="<%= com.bridalix.survey.view.util.Util.htmlEncode(previewUrl.toString()) %>" width="100%" height="600" frameborder="0"></iframe>
</body>
</html>
