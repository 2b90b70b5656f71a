<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- Poll preview (PreviewAction.previewPoll, forward "pollPreview"): the poll's source as a page
     includes it (previewForm.previewHtml), previewWidth wide. --%>
<html>
<head><title><bean:message key="global.preview"/></title></head>
<body>
<div style="width:<bean:write name="previewForm" property="previewWidth"/>px">
<bean:write name="previewForm" property="previewHtml" filter="false" ignore="true"/>
</div>
</body>
</html>
