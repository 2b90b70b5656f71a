<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- Preview not available (PreviewAction.notSupported, forward "notSupported"). --%>
<html>
<head><title><bean:message key="global.preview"/></title></head>
<body>
<p class="message"><bean:message key="preview.notSupported"/></p>
</body>
</html>
