<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- Question preview (PreviewAction.previewQuestion, forward "questionPreview"): the survey's style
     (previewForm.previewStyle) and the question as respondents see it (previewHtml), previewWidth wide. --%>
<html>
<head><title><bean:message key="global.preview"/></title>
<bean:write name="previewForm" property="previewStyle" filter="false" ignore="true"/>
</head>
<body>
<div style="width:<bean:write name="previewForm" property="previewWidth"/>px">
<bean:write name="previewForm" property="previewHtml" filter="false" ignore="true"/>
</div>
</body>
</html>
