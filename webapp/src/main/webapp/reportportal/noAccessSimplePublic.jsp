<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Report delivery /rpt.do (ReportForwardAction, forward "noAccessSimplePublic_def") and the report portal site /rptp.do (forward "portalNoAccess"): the report or portal is neither published nor open to this user. --%>
<html>
<head><title><bean:message key="reportportal.noAccess"/></title></head>
<body>
<h1><bean:message key="reportportal.noAccess"/></h1>
</body>
</html>
