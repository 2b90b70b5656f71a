<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- Survey preview (PreviewAction.previewSurvey, forward "surveyPreview"): the survey's preview URL
     (previewForm.surveyUrl) in a frame, with a link to open it on its own. --%>
<html>
<head><title><bean:message key="global.preview"/></title></head>
<body>
<bean:define id="surveyUrl" name="previewForm" property="surveyUrl" type="java.lang.String"/>
<p><a href="<%= com.bridalix.survey.view.util.Util.htmlEncode(surveyUrl) %>" target="_blank"><bean:write name="previewForm" property="surveyUrl"/></a></p>
<iframe src="<%= com.bridalix.survey.view.util.Util.htmlEncode(surveyUrl) %>" width="100%" height="600"></iframe>
</body>
</html>
