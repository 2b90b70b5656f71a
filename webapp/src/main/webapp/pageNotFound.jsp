<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Page not found (/pageNotFound.do; AdminViewDispatchAction.prepareNotFoundPage). --%>
<html>
<head><title><bean:message key="view.pageNotFound"/></title></head>
<body>
<h1><bean:message key="view.pageNotFound"/></h1>
<p><html:link page="/admin/index.do"><bean:message key="view.back"/></html:link></p>
</body>
</html>
